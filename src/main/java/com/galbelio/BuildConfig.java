package com.galbelio;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
