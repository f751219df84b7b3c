/*
 * Runs callbacks on Android's main thread through one lazily created Handler. Each action is
 * wrapped by guard, so a thrown Throwable is sent as an "adapter-callback-failed" event instead of
 * escaping to the caller or the looper.
 */
package com.solrivia.ads.adapter.googleads;

import android.os.Handler;
import android.os.Looper;

import com.solrivia.mobile.SolriviaMobile;
import com.solrivia.mobile.logger.LogSource;

import java.util.HashMap;
import java.util.Map;

public class UIThread {

    private static Handler handler = null;

    /**
     * Synchronized, so concurrent first calls create only one Handler.
     */
    private static synchronized Handler mainHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    /**
     * Runs the action on the main thread, directly if already on it. Exceptions thrown by the
     * action are reported as an event instead of being propagated.
     */
    public static void runOnUiThread(final Runnable action) {
        final Runnable safe = guard(action);
        // On the main thread the action runs inline and synchronously, while other threads post it
        // to run later.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            safe.run();
        }
        else {
            final Handler handler = mainHandler();
            handler.post(safe);
        }
    }

    /**
     * This always posts, even from the main thread, so the action runs after the current message
     * finishes.
     */
    public static void runOnUiThreadAsync(final Runnable action) {
        mainHandler().post(guard(action));
    }

    static Runnable guard(final Runnable action) {
        return () -> {
            try { action.run(); }
            catch (Throwable t) {
                try {
                    Map<String, String> params = new HashMap<>();
                    params.put("adapter", "googleads");
                    params.put("error", t.toString());
                    // Only the top stack frame is recorded, when one exists. The outer catch drops
                    // any failure while reporting, so the guarded runnable never throws.
                    if (t.getStackTrace().length > 0) {
                        params.put("at", t.getStackTrace()[0].toString());
                    }
                    SolriviaMobile.sendEvent("adapter-callback-failed", params, LogSource.KOTLIN);
                } catch (Throwable ignored) {}
            }
        };
    }
}
