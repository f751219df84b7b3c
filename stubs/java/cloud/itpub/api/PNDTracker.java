/* Stand-in for the PND analytics SDK (see README): only the members this project calls. */
package cloud.itpub.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Keeps the user's global properties and records each event with its name and params. */
public class PNDTracker {
    private static PNDTracker instance;

    final List<JSONObject> events = new ArrayList<>();
    final JSONObject userProperties = new JSONObject();

    public static synchronized PNDTracker getInstance() {
        if (instance == null) {
            instance = new PNDTracker();
        }
        return instance;
    }

    public void logEvent(String name, JSONObject params) {
        try {
            events.add(new JSONObject().put("event", name).put("params", params));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void logSignIn(String userId) {
        logEvent("signin", user(userId, new JSONObject()));
    }

    public void logSignUp(String userId, JSONObject params) {
        logEvent("signup", user(userId, params));
    }

    public JSONObject getUserProperties() {
        return userProperties;
    }

    public void updateUserProperties(JSONObject properties) {
        try {
            for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
                String key = keys.next();
                userProperties.put(key, properties.get(key));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void logAttributionTrial() {
        logEvent("attribution_trial", new JSONObject());
    }

    public void logAttributionAds5() {
        logEvent("attribution_ads_5", new JSONObject());
    }

    public void logAttributionAds10() {
        logEvent("attribution_ads_10", new JSONObject());
    }

    public void logAttributionAds40() {
        logEvent("attribution_ads_40", new JSONObject());
    }

    public void logAttributionAds80() {
        logEvent("attribution_ads_80", new JSONObject());
    }

    public void logAttributionAds120() {
        logEvent("attribution_ads_120", new JSONObject());
    }

    public void logAttributionAds150() {
        logEvent("attribution_ads_150", new JSONObject());
    }

    private static JSONObject user(String userId, JSONObject params) {
        try {
            return new JSONObject(params.toString()).put("user_id", userId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
