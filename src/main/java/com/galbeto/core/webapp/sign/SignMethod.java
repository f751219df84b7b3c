/*
 * Turns a request description from the web page into a signed token wrapped in a JavaScript
 * callback string. sign flattens every param to a string and puts the params and the url into
 * key-sorted maps. It serializes them and hands the text to CoreApp.getPndSign().getToken. The
 * token comes back as a JSON object with double quotes swapped for single quotes, formatted into
 * WebAppInterface.JS_TEMPLATE with the callback id.
 */
package com.galbeto.core.webapp.sign;

import android.text.TextUtils;

import com.galbeto.core.application.CoreApp;
import com.galbeto.core.webapp.WebAppInterface;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TreeMap;

/**
 * Builds signed request tokens for the web application.
 *
 * @see com.galbeto.core.webapp.WebAppInterface
 */
public class SignMethod {

    /**
     * Created lazily on the first getInstance call.
     */
    private static SignMethod instance;

    public static SignMethod getInstance() {
        if (instance == null) {
            instance = new SignMethod();
        }
        return instance;
    }

    public String sign(JsonObject json, int callbackId) {

        // The input must contain a "params" object and a "url" value, or these lookups fail.
        JsonObject params = json.getAsJsonObject("params");
        String uri = json.get("url").getAsString();
        // HTML escaping is off, so characters such as < and & stay literal in the signed text.
        Gson gson = new Gson().newBuilder().disableHtmlEscaping().create();
        // TreeMap sorts keys, so the serialized text doesn't depend on the input's key order.
        TreeMap<String, String> paramsSign = new TreeMap<>();
        for (String key : params.keySet()) {
            if (params.get(key).isJsonArray()) {
                if (params.getAsJsonArray(key).size() == 0) {
                    paramsSign.put(key, "");
                } else {
                    Type listType = new TypeToken<ArrayList<String>>() {
                    }.getType();
                    ArrayList<String> arrayList = gson.fromJson(params.get(key).getAsJsonArray(), listType);
                    // ["a","b"] becomes "a,b"; an empty array, like a null, becomes "".
                    paramsSign.put(key, TextUtils.join(",", arrayList));
                }
            } else if (params.get(key).isJsonObject()) {
                paramsSign.put(key, String.valueOf(params.get(key)));
            } else if (params.get(key).isJsonNull()) {
                paramsSign.put(key, "");
            } else {
                // Primitives use getAsString, so 5 becomes "5".
                paramsSign.put(key, params.get(key).getAsString());
            }
        }

        TreeMap<String, Object> requestSign = new TreeMap<>();
        requestSign.put("uri", uri);
        requestSign.put("params", paramsSign);
        JsonObject resultJson = new JsonObject();
        resultJson.addProperty("token", CoreApp.getPndSign().getToken(gson.toJson(requestSign)));

        // {"token":"x"} becomes {'token':'x'}.
        String result = new Gson().toJson(resultJson).replace("\"", "'");

        return String.format(Locale.ENGLISH, WebAppInterface.JS_TEMPLATE, callbackId, result);
    }
}
