package com.galbeto.core.application;

import android.app.Application;
import android.content.Context;

import cloud.itpub.api.PNDSigner;

import com.galbeto.core.R;

import io.appmetrica.analytics.AppMetrica;
import io.appmetrica.analytics.AppMetricaConfig;

/**
 * The app's Application: gives the app's context and its settings (res/values/settings.xml) to
 * code that has no Context of its own.
 */
public class CoreApp extends Application {

    private static CoreApp instance;
    private PNDSigner pndSign;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppMetrica.activate(this, AppMetricaConfig.newConfigBuilder(getString(R.string.appmetrica_api_key)).build());
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static String getAppId() {
        return instance.getString(R.string.app_id);
    }

    /**
     * Signs the web page's requests with the app's key.
     */
    public static PNDSigner getPndSign() {
        if (instance.pndSign == null) {
            instance.pndSign = new PNDSigner(instance.getString(R.string.pnd_sign_key));
        }
        return instance.pndSign;
    }
}
