/* Stand-in for the Yandex Mobile Ads SDK (see README): only the members this project calls. */
package com.yandex.mobile.ads.nativeads;

public interface NativeAd {
    NativeAdType getAdType();

    NativeAdAssets getAdAssets();

    void setNativeAdEventListener(NativeAdEventListener listener);

    void bindNativeAd(NativeAdViewBinder binder) throws NativeAdException;
}
