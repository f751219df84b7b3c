/* Stand-in for the Yandex Mobile Ads SDK (see README): only the members this project calls. */
package com.yandex.mobile.ads.nativeads;

public interface NativeAdAssets {
    NativeAdImage getFavicon();

    NativeAdImage getIcon();
}
