/* Stand-in for the Solrivia Mobile SDK (see README): only the members this project calls. */
package com.solrivia.mobile.interstitialads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.solrivia.mobile.LoadParams;
import com.solrivia.mobile.SolriviaMobile;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * A placeholder full-screen ad: it loads for a placement once the SDK is initialized and can be
 * shown once. While it is on screen the user may tap it or close it.
 */
public class InterstitialAd {
    /** The ad on screen. */
    protected static InterstitialAd onScreen;

    private final Handler main = new Handler(Looper.getMainLooper());
    private Function0<Unit> onLoaded;
    private Function0<Unit> onDisplayed;
    private Function0<Unit> onClicked;
    private Function0<Unit> onClosed;
    private Function1<String, Unit> onFailed;
    private boolean loaded;
    private boolean shown;
    private boolean destroyed;

    public InterstitialAd(Context context) {
    }

    public void setOnLoaded(Function0<Unit> listener) {
        onLoaded = listener;
    }

    public void setOnDisplayed(Function0<Unit> listener) {
        onDisplayed = listener;
    }

    public void setOnClicked(Function0<Unit> listener) {
        onClicked = listener;
    }

    public void setOnClosed(Function0<Unit> listener) {
        onClosed = listener;
    }

    public void setOnFailed(Function1<String, Unit> listener) {
        onFailed = listener;
    }

    public void load(LoadParams params, Function1<InterstitialLoadResult, Unit> onResult) {
        String error = !SolriviaMobile.isInitialized() ? "SDK is not initialized"
                : params.getPlacementId() == null || params.getPlacementId().trim().isEmpty() ? "No placement id" : null;
        main.post(() -> {
            if (destroyed) {
                return;
            }
            if (error != null) {
                onResult.invoke(new InterstitialLoadFailure(error));
                return;
            }
            onResult.invoke(new InterstitialLoadSuccess());
            main.post(() -> {
                if (!destroyed) {
                    loaded = true;
                    onLoaded.invoke();
                }
            });
        });
    }

    public void show() {
        if (!loaded || shown) {
            onFailed.invoke(shown ? "The ad was already shown" : "The ad is not loaded");
            return;
        }
        shown = true;
        onScreen = this;
        onDisplayed.invoke();
    }

    /** The user taps the ad on screen. */
    static void userTaps() {
        onScreen.onClicked.invoke();
    }

    protected void userCloses() {
        onScreen = null;
        onClosed.invoke();
    }

    public void destroy() {
        destroyed = true;
        if (onScreen == this) {
            onScreen = null;
        }
    }
}
