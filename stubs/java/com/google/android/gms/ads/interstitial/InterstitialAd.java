/* Stand-in for the Google Mobile Ads SDK (see README): only the members this project calls. */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.Placeholder;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

/**
 * A placeholder interstitial: a full-screen dialog that says "Ad". A tap on it is a click, and
 * dismissing it closes the ad. It can be shown once.
 */
public class InterstitialAd {
    private FullScreenContentCallback callback = new FullScreenContentCallback() {
    };
    private OnPaidEventListener paidListener;
    private boolean shown;

    private InterstitialAd() {
    }

    /**
     * Context and request are ignored. The result is posted to the main looper and fails only for
     * a null or empty ad unit id, whereas the real SDK fetches an ad and can fail for no fill or
     * network errors.
     */
    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback loadCallback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            LoadAdError error = Placeholder.check(adUnitId);
            if (error != null) {
                loadCallback.onAdFailedToLoad(error);
            } else {
                loadCallback.onAdLoaded(new InterstitialAd());
            }
        });
    }

    public ResponseInfo getResponseInfo() {
        return Placeholder.responseInfo();
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        paidListener = listener;
    }

    public void show(Activity activity) {
        if (shown) {
            callback.onAdFailedToShowFullScreenContent(new AdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "The ad has already been shown.", "com.google.android.gms.ads"));
            return;
        }
        shown = true;
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        TextView ad = new TextView(activity);
        ad.setText("Ad");
        ad.setOnClickListener(view -> callback.onAdClicked());
        dialog.setContentView(ad);
        dialog.setOnDismissListener(d -> callback.onAdDismissedFullScreenContent());
        dialog.show();
        callback.onAdShowedFullScreenContent();
        callback.onAdImpression();
        // Each show reports the same fixed AdValue from Placeholder. The real SDK reports the
        // value the ad network gives for that impression.
        if (paidListener != null) {
            paidListener.onPaidEvent(Placeholder.value());
        }
    }
}
