package com.galbeto.core.mediation.base;

import com.galbeto.core.ui.webview.WebViewListener;
import com.galbeto.core.webapp.WebAppInterface;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The app's ad mediation: the adapter of each placement, the ads kept apart by id, and the ad
 * events sent to the web page.
 */
public class AdMediationProvider {

    private static AdMediationProvider mInstance;

    /**
     * Ads kept by placement id, ahead of the placement's own adapter.
     */
    public final Map<String, Object> customMaxAdObjects = new HashMap<>();

    private final Map<String, AdsMediationAdapter> mAdapters = new HashMap<>();
    private WebViewListener mListener;

    public static AdMediationProvider getInstance() {
        if (mInstance == null) {
            mInstance = new AdMediationProvider();
        }
        return mInstance;
    }

    /**
     * The web screen that hears the ad events; null when it is gone.
     */
    public void setWebViewListener(WebViewListener listener) {
        mListener = listener;
    }

    public void setAdapter(String placement, AdsMediationAdapter adapter) {
        mAdapters.put(placement, adapter);
    }

    /**
     * The ad that the placement's adapter holds, or null.
     */
    public Object getAdFromPlacement(String placement) {
        AdsMediationAdapter adapter = mAdapters.get(placement);
        return adapter != null ? adapter.getAd() : null;
    }

    public void sendEvent(String event, String placement) {
        sendEvent(event, placement, null);
    }

    /**
     * Tells the web page, e.g. {'event':'update_ad_status','placement':'main','status':'opened'}.
     */
    public void sendEvent(String event, String placement, String status) {
        if (mListener == null) {
            return;
        }
        JsonObject json = new JsonObject();
        json.addProperty("event", event);
        json.addProperty("placement", placement);
        json.addProperty("status", status);
        String response = new Gson().toJson(json).replace("\"", "'");
        mListener.evaluateJavascript(String.format(Locale.ENGLISH, WebAppInterface.JS_TEMPLATE, 0, response));
    }
}
