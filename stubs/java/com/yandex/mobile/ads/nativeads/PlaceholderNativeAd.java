/* Stand-in for the Yandex Mobile Ads SDK (see README): only the members this project calls. */
package com.yandex.mobile.ads.nativeads;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The placeholder network's native ad of a type: plain texts and a solid blue image. Binding fills
 * the bound views and counts an impression; a click on them opens the advertiser's site, which
 * leaves the app.
 */
public class PlaceholderNativeAd implements NativeAd, NativeAdAssets {
    private static final String SITE = "https://example.com/";

    private final NativeAdType type;
    private final NativeAdImage image;
    private NativeAdEventListener listener;

    public PlaceholderNativeAd(NativeAdType type) {
        this.type = type;
        this.image = new NativeAdImage(solid(Color.rgb(33, 99, 201)));
    }

    @Override
    public NativeAdType getAdType() {
        return type;
    }

    @Override
    public NativeAdAssets getAdAssets() {
        return this;
    }

    @Override
    public NativeAdImage getFavicon() {
        return null;
    }

    @Override
    public NativeAdImage getIcon() {
        return type == NativeAdType.MEDIA ? null : image;
    }

    @Override
    public void setNativeAdEventListener(NativeAdEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void bindNativeAd(NativeAdViewBinder binder) throws NativeAdException {
        if (binder.mediaView == null || (type != NativeAdType.MEDIA && binder.titleView == null)) {
            throw new NativeAdException("A required view of the " + type + " ad is not bound");
        }
        fill(binder.titleView, "Placeholder ad");
        fill(binder.bodyView, "An ad of the placeholder network.");
        fill(binder.domainView, "example.com");
        fill(binder.sponsoredView, "Ad");
        fill(binder.ageView, "18+");
        fill(binder.warningView, null);
        fill(binder.callToActionView, "Open");
        if (binder.iconView != null) {
            binder.iconView.setImageBitmap(image.getBitmap());
            binder.iconView.setOnClickListener(this::click);
        }
        ImageView media = new ImageView(binder.mediaView.getContext());
        media.setImageBitmap(image.getBitmap());
        binder.mediaView.removeAllViews();
        binder.mediaView.addView(media);
        binder.mediaView.setOnClickListener(this::click);
        if (listener != null) {
            // Unlike the real SDK, this stub reports the impression as soon as binding succeeds,
            // whether or not the ad is ever shown on screen; the real SDK registers an impression
            // only once the ad is actually displayed.
            listener.onImpression(() -> "{\"network\":\"placeholder\"}");
        }
    }

    private void fill(TextView view, String text) {
        if (view != null) {
            view.setText(text);
            view.setVisibility(text == null ? View.GONE : View.VISIBLE);
            view.setOnClickListener(this::click);
        }
    }

    private void click(View view) {
        if (listener != null) {
            listener.onAdClicked();
        }
        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(SITE)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        if (listener != null) {
            listener.onLeftApplication();
        }
    }

    private static Bitmap solid(int color) {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }
}
