/*
 * Sends one form-encoded POST to the API server and unwraps its JSON answer. execute runs on the
 * calling thread and turns every failure into OapiError. send() returns null instead, for callers
 * already off the main thread, and send(callback) runs execute on a shared pool and posts the
 * outcome to the main thread.
 */
package com.galbeto.core.oapi;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galbeto.core.R;
import com.galbeto.core.application.CoreApp;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One call of a method of the app's API server (its address is the api_url setting): POST
 * /METHOD with form parameters, answered with {"response": ...} or {"error": {"code", "message"}}.
 */
public class OapiRequest {

    private static final String TAG = "OapiRequest";
    /**
     * A cached pool adds a thread per concurrent call and reuses idle ones, so calls are not
     * queued.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final String mMethod;
    private final Parameters mParams;

    public OapiRequest(String method, Parameters params) {
        mMethod = method;
        mParams = params;
    }

    /**
     * Blocking, for a background thread: the response, or null when the call failed.
     */
    public JsonElement send() {
        try {
            return execute();
        } catch (OapiError error) {
            Log.w(TAG, mMethod + ": " + error.getMessage());
            return null;
        }
    }

    /**
     * Calls in the background and answers the callback on the main thread.
     */
    public void send(OapiCallback callback) {
        // Bound to the main looper, so callbacks run on the main thread whichever thread called
        // send.
        Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            try {
                JsonElement response = execute();
                main.post(() -> callback.onSuccess(response));
            } catch (OapiError error) {
                main.post(() -> callback.onError(error));
            }
        });
    }

    private JsonElement execute() throws OapiError {
        Uri.Builder form = new Uri.Builder();
        for (Map.Entry<String, Object> param : mParams.mValues.entrySet()) {
            // A key put with null is left out of the body rather than sent empty.
            if (param.getValue() != null) {
                form.appendQueryParameter(param.getKey(), String.valueOf(param.getValue()));
            }
        }
        // For example, id=5 then name=a b give id=5&name=a%20b, in insertion order.
        byte[] body = String.valueOf(form.build().getEncodedQuery()).getBytes(StandardCharsets.UTF_8);
        try {
            // The method name is appended to api_url with no separator added.
            HttpURLConnection connection = (HttpURLConnection) new URL(CoreApp.getAppContext().getString(R.string.api_url) + mMethod).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            JsonObject answer;
            // An HTTP error status makes getInputStream throw IOException, so the body is not read
            // and OapiError carries the exception text.
            try (InputStream in = connection.getInputStream()) {
                answer = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            } finally {
                connection.disconnect();
            }
            if (answer.has("error")) {
                JsonObject error = answer.getAsJsonObject("error");
                // For example, code 5 and message bad become "5 bad"; being a checked exception,
                // this OapiError passes the catch below untouched.
                throw new OapiError(error.get("code").getAsInt() + " " + error.get("message").getAsString());
            }
            return answer.get("response");
        } catch (IOException | RuntimeException e) {
            throw new OapiError(e.toString());
        }
    }

    public static class Parameters {
        /**
         * Putting a key again replaces its value but keeps its first position.
         */
        private final Map<String, Object> mValues = new LinkedHashMap<>();

        public void put(String key, Object value) {
            mValues.put(key, value);
        }
    }

    public interface OapiCallback {
        void onSuccess(JsonElement response);

        void onError(OapiError error);
    }

    /**
     * A failed call: the server's error, or why the server was not reached.
     */
    public static class OapiError extends Exception {
        public OapiError(String message) {
            super(message);
        }
    }
}
