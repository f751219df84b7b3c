/*
 * Reads and writes the app's one private preferences file through the CoreApp context, so it works
 * only after CoreApp.onCreate has set that instance. getInstance creates the shared object lazily;
 * it holds no state, since each call looks the file up again.
 */
package com.galbeto.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.galbeto.core.application.CoreApp;

/**
 * The app's stored settings and state.
 */
public class SharedPrefs {

    private static final String PREFS_NAME = "core_prefs";
    private static final String KEY_REGISTRATION_ID = "registrationId";

    private static SharedPrefs mInstance;

    public static SharedPrefs getInstance() {
        if (mInstance == null) {
            mInstance = new SharedPrefs();
        }
        return mInstance;
    }

    private SharedPreferences prefs() {
        return CoreApp.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void set(String key, boolean value) {
        // apply updates memory at once and writes to disk in the background, so a read right after
        // sees the new value.
        prefs().edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return prefs().getInt(key, defaultValue);
    }

    /**
     * The push token that the API server accepted, or null.
     */
    public String getRegistrationId() {
        return prefs().getString(KEY_REGISTRATION_ID, null);
    }

    public void setRegistrationId(String token) {
        prefs().edit().putString(KEY_REGISTRATION_ID, token).apply();
    }

    public void clearRegistrationId() {
        prefs().edit().remove(KEY_REGISTRATION_ID).apply();
    }
}
