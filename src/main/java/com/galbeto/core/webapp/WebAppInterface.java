package com.galbeto.core.webapp;

import android.webkit.JavascriptInterface;

import com.galbeto.core.ui.webview.WebViewListener;
import com.galbeto.core.webapp.pndtracker.PndTrackerMethod;
import com.galbeto.core.webapp.sign.SignMethod;
import com.google.gson.JsonParser;

/**
 * The JavaScript bridge of the web page: each method takes the page's callback id and its request
 * as JSON, and answers through {@link #JS_TEMPLATE}.
 */
public class WebAppInterface {

    /**
     * Calls the page's callback: the callback id (0 for none), then the response.
     */
    public static final String JS_TEMPLATE = "window.onAppResponse(%d, %s);";

    private final WebViewListener mListener;

    public WebAppInterface(WebViewListener listener) {
        mListener = listener;
    }

    @JavascriptInterface
    public void sign(int callbackId, String json) {
        mListener.evaluateJavascript(SignMethod.getInstance().sign(JsonParser.parseString(json).getAsJsonObject(), callbackId));
    }

    @JavascriptInterface
    public void pndTracker(int callbackId, String json) {
        new PndTrackerMethod(mListener, callbackId, json);
    }
}
