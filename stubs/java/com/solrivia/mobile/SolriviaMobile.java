/* Stand-in for the Solrivia Mobile SDK (see README): only the members this project calls. */
package com.solrivia.mobile;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.solrivia.mobile.logger.LogSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The SDK: it initializes for an app key when the app may use the network, takes its flags from
 * InitParams' custom properties, and answers on the main thread.
 */
public final class SolriviaMobile {
    private static final String VERSION = "3.2.1";
    private static final Handler main = new Handler(Looper.getMainLooper());

    static SdkPlugin sdkPlugin;
    static InitParams initParams;
    static PrivacyParams privacyParams;
    static final List<String> events = new ArrayList<>();

    private SolriviaMobile() {
    }

    public static String getVERSION() {
        return VERSION;
    }

    public static void setSdkPlugin(SdkPlugin plugin) {
        sdkPlugin = plugin;
    }

    public static void initialize(Context context, InitParams params, Function1<InitResult, Unit> onResult) {
        String error = null;
        if (params.getKey() == null || params.getKey().trim().isEmpty()) {
            error = "App key is empty";
        } else if (context.checkSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            error = "The app may not use the network (INTERNET permission)";
        }
        InitResult result = error == null ? new InitSuccess() : new InitFailure(error);
        if (error == null) {
            initParams = params;
        }
        main.post(() -> onResult.invoke(result));
    }

    public static boolean isInitialized() {
        return initParams != null;
    }

    /** The flag's value, null when it is not set. */
    public static void getFlag(String key, Function1<String, Unit> onValue) {
        Map<String, String> props = initParams != null ? initParams.getCustomProps() : null;
        String value = props != null ? props.get(key) : null;
        main.post(() -> onValue.invoke(value));
    }

    public static void sendEvent(String name, Map<String, String> params, LogSource source) {
        events.add(name + " " + source + " " + params);
    }

    public static void setPrivacyParams(PrivacyParams params) {
        privacyParams = params;
    }
}
