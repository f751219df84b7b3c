package com.galbeto.core.utils;

import java.util.TimeZone;

public class DateTime {

    /**
     * The device's current offset from UTC in seconds, e.g. 10800 for UTC+3.
     */
    public static int getTimeZoneOffset() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
    }
}
