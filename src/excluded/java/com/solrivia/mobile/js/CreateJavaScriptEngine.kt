/*
 * Chooses the JavaScript engine: AndroidJavaScriptEngine on Android O or later when the WebView
 * method and engine class resolve, otherwise UnsupportedJavaScriptEngine.
 */
package com.solrivia.mobile.js

import android.content.Context
import android.os.Build
import android.webkit.WebView
import com.solrivia.mobile.logger.LogContext
import com.solrivia.mobile.logger.LogService

fun createJavaScriptEngine(
    context: Context,
    javaScriptModules: JavaScriptModules,
    bundleSource: JSBundleSource,
    logService: LogService,
    logContextProvider: () -> LogContext = { LogContext() },
): JavaScriptEngine {
    // Below Android O the engine is never built, so no WebView lookup runs.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        return UnsupportedJavaScriptEngine()
    }

    return try {
        // Make sure the WebView API and the engine class are available before constructing it
        WebView::class.java.getMethod("getCurrentWebViewPackage")
        Class.forName(
            "com.solrivia.mobile.js.AndroidJavaScriptEngine"
        )
        AndroidJavaScriptEngine(context, javaScriptModules, bundleSource, logService, logContextProvider)
    } catch (_: Throwable) {
        // Any Throwable, such as a missing class or method, falls back here instead of
        // propagating.
        UnsupportedJavaScriptEngine()
    }
}
