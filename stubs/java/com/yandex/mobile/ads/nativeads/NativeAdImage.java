/* Stand-in for the Yandex Mobile Ads SDK (see README): only the members this project calls. */
package com.yandex.mobile.ads.nativeads;

import android.graphics.Bitmap;

public final class NativeAdImage {
    private final Bitmap bitmap;

    NativeAdImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
