/* Stand-in for the Google Mobile Ads SDK (see README): only the members this project calls. */
package com.google.android.gms.ads.nativead;

import android.os.Bundle;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.Placeholder;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

/**
 * A placeholder native ad, drawn by the app. Its impression is paid; a click opens its landing
 * page, which the user leaves at once.
 */
public class NativeAd {
    private final AdListener adListener;
    private OnPaidEventListener paidListener;

    public NativeAd(AdListener adListener) {
        this.adListener = adListener;
    }

    public ResponseInfo getResponseInfo() {
        return Placeholder.responseInfo();
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        paidListener = listener;
    }

    public boolean recordImpression(Bundle clickData) {
        adListener.onAdImpression();
        if (paidListener != null) {
            paidListener.onPaidEvent(Placeholder.value());
        }
        return true;
    }

    public void performClick(Bundle clickData) {
        adListener.onAdClicked();
        adListener.onAdOpened();
        adListener.onAdClosed();
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
