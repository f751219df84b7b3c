/*
 * Turns one JSON command from the web page into calls on the PNDTracker singleton. The constructor
 * stores the listener and callback id and lets Gson fill a PndTrackerJson from the text. It then
 * runs execEvent at once, so building an instance performs the command. execEvent picks a handler
 * by the command string, and most handlers read the parsed params, make one tracker call and then
 * call destroy, which drops the listener. The destroy path can also send a reply through the
 * listener's evaluateJavascript, but only when it is given a response and a nonzero callback id.
 */
package com.galbeto.core.webapp.pndtracker;

import cloud.itpub.api.PNDTracker;

import com.galbeto.core.ui.webview.WebViewListener;
import com.galbeto.core.webapp.WebAppInterface;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PndTrackerMethod {

    /**
     * Set once by parseJson; its fields stay null for keys missing from the JSON.
     */
    private PndTrackerJson mEvent;
    private WebViewListener mListener;
    /**
     * Zero means the page expects no reply; destroy(String) checks this before sending anything.
     */
    private int mCallbackId;

    public PndTrackerMethod(WebViewListener listener, int callbackId, String json){
        mListener = listener;
        mCallbackId = callbackId;
        // parseJson must run before execEvent, which reads mEvent.
        parseJson(json);
        execEvent();
    }

    public void execEvent() {
        // The command must be non-null, since a switch on a null String throws
        // NullPointerException.
        switch (mEvent.getCommand()) {

            case "log_event":
                sendLogEvent();
                break;
            case "set_user_properties":
                setUserProperties();
                break;
            case "update_user_properties":
                updateUserProperties();
                break;

            case "signup":
                sendLogSignUp();
                break;
            case "signin":
                sendLogSignIn();
                break;

            // The attribution cases take no params and call the tracker method directly.
            case "log_attribution_trial":
                PNDTracker.getInstance().logAttributionTrial();
                break;
            case "log_attribution_ads_5":
                PNDTracker.getInstance().logAttributionAds5();
                break;
            case "log_attribution_ads_10":
                PNDTracker.getInstance().logAttributionAds10();
                break;
            case "log_attribution_ads_40":
                PNDTracker.getInstance().logAttributionAds40();
                break;
            case "log_attribution_ads_80":
                PNDTracker.getInstance().logAttributionAds80();
                break;
            case "log_attribution_ads_120":
                PNDTracker.getInstance().logAttributionAds120();
                break;
            case "log_attribution_ads_150":
                PNDTracker.getInstance().logAttributionAds150();
                break;

            // An unknown command makes no tracker call and only releases the listener.
            default:
                destroy();
        }
    }

    private void sendLogSignIn() {
        if (mEvent != null) {
            // userId comes straight from the JSON and is null when the key is absent.
            PNDTracker.getInstance().logSignIn(mEvent.getUserId());
        }
        destroy();
    }

    private void sendLogSignUp() {
        if (mEvent != null) {
            // Starts from the fs_ properties built from this command's params, then copies in the
            // tracker's stored user properties.
            JSONObject params = collectUserProperties();
            JSONObject globalParams = PNDTracker.getInstance().getUserProperties();
            if (globalParams != null) {
                Iterator<String> iterator = globalParams.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    try {
                        // put replaces an existing key, so a stored value wins over the one from
                        // params: a local fs_age of 25 and a stored fs_age of 30 send 30. A key
                        // whose value can't be read is skipped.
                        params.put(key, globalParams.get(key));
                    } catch (JSONException ignored) {

                    }
                }
            }
            PNDTracker.getInstance().logSignUp(mEvent.getUserId(), params);
        }
        destroy();
    }

    private void setUserProperties() {
        if (mEvent != null) {
            // Params must be present, because size() is called on them; an empty map sends
            // nothing.
            if (mEvent.getParams().size() > 0) {
                PNDTracker.getInstance().updateUserProperties(collectUserProperties());
            }
        }
        destroy();
    }

    private void updateUserProperties() {
        if (mEvent != null) {
            // Does the same as setUserProperties; both merge the properties through
            // updateUserProperties.
            if (mEvent.getParams().size() > 0) {
                PNDTracker.getInstance().updateUserProperties(collectUserProperties());
            }
        }
        destroy();
    }

    /**
     * Every entry except event_name becomes a string value, so Gson's Double 3 arrives as "3.0":
     * {"event_name":"open","count":3} logs "open" with {"count":"3.0"}.
     */
    private void sendLogEvent() {
        if (mEvent != null) {
            HashMap<String, Object> params = mEvent.getParams();
            String eventName = null;
            JSONObject jsonValues = new JSONObject();
            if (params.size() > 0) {
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    String key = entry.getKey();
                    String value = String.valueOf(entry.getValue());
                    if (key.equals("event_name")) {
                        eventName = value;
                    } else {
                        try {
                            jsonValues.put(key, value);
                        } catch (JSONException ignored) {

                        }
                    }
                }
                // Without an event_name entry nothing is logged.
                if (eventName != null) {
                    PNDTracker.getInstance().logEvent(eventName, jsonValues);
                }
            }
        }
        destroy();
    }

    /**
     * Maps the four known param keys to fs_-prefixed properties and leaves out all others; mEvent
     * and its params must be non-null.
     */
    private JSONObject collectUserProperties() {
        String gender = null;
        int age = 0;
        int photo = -1;
        String target = null;
        JSONObject jsonValues = new JSONObject();
        HashMap<String, Object> params = mEvent.getParams();

        if (params.get("gender") != null) {
            gender = String.valueOf(params.get("gender"));
        }
        if (params.get("age") != null) {
            // Gson reads JSON numbers into Object as Double, so the value goes through a string
            // and Double.parseDouble: 25 becomes "25.0", then 25, and 31.9 truncates to 31. Text
            // that is not a number throws NumberFormatException, which is not caught here.
            age = (int) Double.parseDouble(String.valueOf(params.get("age")));
        }
        if (params.get("photo") != null) {
            photo = (int) Double.parseDouble(String.valueOf(params.get("photo")));
        }
        if (params.get("install_target") != null) {
            target = String.valueOf(params.get("install_target"));
        }
        try {
            if (gender != null) {
                jsonValues.put("fs_gender", gender);
            }
            // 0 stands for "no age", so an explicit age of 0 is also left out.
            if (age != 0) {
                jsonValues.put("fs_age", age);
            }
            // -1 stands for "no photo", so a photo value of 0 is still kept.
            if (photo != -1) {
                jsonValues.put("fs_photo", photo);
            }
            if (target != null) {
                jsonValues.put("fs_install_target", target);
            }
        } catch (JSONException ignored) {

        }
        return jsonValues;
    }


    private void parseJson(String jsonString){
        // Gson fills the private fields of PndTrackerJson by reflection from the keys command,
        // userId and params.
        Gson gson = new Gson();
        mEvent = gson.fromJson(jsonString, PndTrackerJson.class);
    }

    /**
     * Releases the listener without sending a response.
     */
    private void destroy() {
        destroy(null);
    }

    /**
     * Sends the response to the JS callback, if there is one, and releases the listener.
     */
    private void destroy(String response) {
        if (response != null && mCallbackId != 0) {
            // Must run before mListener is cleared, because removeCallback sends only while a
            // listener is set.
            removeCallback(mCallbackId, response);
        }
        mListener = null;
    }


    /**
     * Remove callback from JavaScript interface
     *
     * @param callbackId JS callback's id
     * @param response   response of method
     */
    private void removeCallback(int callbackId, String response) {
        if (mListener != null) {
            // Locale.ENGLISH keeps the formatted id the same whatever the device locale is.
            String execJs = String.format(Locale.ENGLISH, WebAppInterface.JS_TEMPLATE, callbackId, response);
            mListener.evaluateJavascript(execJs);
        }
    }


    /**
     * Gson target for the incoming command; params holds the remaining values as Gson decoded
     * them.
     */
    class PndTrackerJson {
        private String command;
        private String userId;
        private HashMap<String, Object> params;

        String getCommand() {
            return command;
        }

        String getUserId(){
            return userId;
        }

        HashMap<String, Object> getParams(){ return this.params; }
    }
}
