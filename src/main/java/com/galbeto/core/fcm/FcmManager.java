/*
 * Registers this device for push messages. register checks Play services on an activity, fetches
 * the FCM token and passes it to handleGetTokenListener. That listener sends a push.subscribe
 * request only when the token differs from the stored registration id, then subscribes to the
 * fixed topics. renewToken deletes the token and, once deletion completes, fetches a fresh one
 * down the same path; a pending flag and a 20-second cooldown, held in fields of the one shared
 * instance, guard it. unregister sends push.unsubscribe with the stored id on a background thread
 * and then clears the stored id.
 */
package com.galbeto.core.fcm;

import android.app.Activity;
import android.content.Context;

import com.galbeto.core.application.CoreApp;
import com.galbeto.core.oapi.OapiRequest;
import com.galbeto.core.utils.DateTime;
import com.galbeto.core.utils.SharedPrefs;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonElement;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FcmManager {

    /**
     * Request code handed to getErrorDialog; the resolution activity reports its result back to
     * the activity under this code.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static FcmManager mInstance;

    private static final String[] TOPICS = {"global"};

    /**
     * Set by renewToken and cleared by the delete listeners, so a second renewToken call while
     * deletion is pending returns at once.
     */
    private boolean inRenewProcess;
    /**
     * Minimum gap in milliseconds between renewals. A call 5000 ms after the last completed
     * deletion gives 5000 < 20000 and is ignored; lastRenewTimestamp starts at 0, so the first
     * call passes.
     */
    private final int RENEW_TIMEOUT = 20 * 1000;
    private long lastRenewTimestamp = 0;

    private FcmManager() {
    }

    public static FcmManager getInstance() {
        if (mInstance == null) {
            mInstance = new FcmManager();
        }

        return mInstance;
    }

    public void register(Activity activity) {
        if (checkPlayServices(activity)) {
            // Without Play services nothing is fetched; checkPlayServices may have shown a
            // resolution dialog instead.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(this::handleGetTokenListener);
        }
    }

    // when we successfully get fcm token - need to register this device on our server for push broadcast
    private void handleGetTokenListener(Task<String> task) {
        if (!task.isSuccessful()) {
            // A failed fetch marks the token as not sent, and no registration or topic
            // subscription happens.
            SharedPrefs.getInstance().set("gcmSentToServer", false);
            return;
        }
        // Get the FCM token
        if (task.getResult() == null)
            return;
        final String token = task.getResult();
        // If the same token is already registered - no need to re-register this device
        String registeredToken = SharedPrefs.getInstance().getRegistrationId();
        // A null stored id counts as a mismatch, so a device with no stored id sends its token.
        if (registeredToken == null || !registeredToken.equals(token)) {
            sendRegistrationToServer(token);
        }

        //topics subscriptions
        subscribeTopics();
    }

    public void unregister() {
        // The request runs on its own thread, not the caller's; shutdown below lets the queued
        // task finish and then ends that thread.
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(() -> {
            String token = SharedPrefs.getInstance().getRegistrationId();
            OapiRequest.Parameters params = new OapiRequest.Parameters();
            params.put("app_id", CoreApp.getAppId());
            params.put("push_token", token);

            new OapiRequest("push.unsubscribe", params).send();
            // Cleared after send() returns; no callback is passed, so the request's outcome is not
            // checked here.
            SharedPrefs.getInstance().clearRegistrationId();
        });
        service.shutdown();
    }

    private void sendRegistrationToServer(final String token) {
        if (token != null) {
            OapiRequest.Parameters params = new OapiRequest.Parameters();
            params.put("app_id", CoreApp.getAppId());
            params.put("push_token", token);
            params.put("mask", 0);
            // The time-zone offset is divided by 3600 before sending, so an offset of 10800 gives
            // 3.
            params.put("gmt", DateTime.getTimeZoneOffset() / 3600);

            new OapiRequest("push.subscribe", params).send(new OapiRequest.OapiCallback() {
                @Override
                public void onSuccess(JsonElement response) {
                    // store the token only after a successful registration
                    SharedPrefs.getInstance().setRegistrationId(token);
                }

                @Override
                public void onError(OapiRequest.OapiError error) {
                }
            });
        }
    }

    // each broadcast recipient receives topic notifications, because it's subscribed via topic
    private void subscribeTopics() {
        for (String topic : TOPICS) {
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
        }
    }

    // when we need to renew token
    // after done - need to get token from Api and then register this device again on Core Api
    public void renewToken() {
        if (inRenewProcess || System.currentTimeMillis() - lastRenewTimestamp < RENEW_TIMEOUT) {
            return;
        }
        inRenewProcess = true;
        // The complete listener fires whether deletion succeeded or failed, and on failure the
        // failure listener also runs; both clear the pending flag.
        FirebaseMessaging.getInstance().deleteToken()
                .addOnCompleteListener(this::handleOnDeleteTokenListener)
                .addOnFailureListener(this::handleOnFailureTokenListener);
    }

    private void handleOnFailureTokenListener(Exception e) {
        inRenewProcess = false;
    }

    // get new token
    // then send it to Core Api
    private void handleOnDeleteTokenListener(Task<Void> task) {
        inRenewProcess = false;
        // The cooldown counts from when deletion finished, not from when renewToken was called.
        lastRenewTimestamp = System.currentTimeMillis();
        // No activity is at hand here, so availability is checked silently with the application
        // context instead of showing a dialog.
        if (isGoogleServicesAvailable(CoreApp.getAppContext())) {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(this::handleGetTokenListener);
        }
    }

    private static boolean checkPlayServices(Activity activity) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            // Only user-resolvable errors get a dialog; either way the method returns false.
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(activity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }

        return true;
    }

    private boolean isGoogleServicesAvailable(Context context) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        return apiAvailability.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }
}
