/* Stand-in for the Yandex Mobile Ads SDK (see README): only the members this project calls. */
package com.yandex.mobile.ads.nativeads;

import android.widget.ImageView;
import android.widget.TextView;

/** The views of a NativeAdView that a native ad fills in. */
public final class NativeAdViewBinder {
    final NativeAdView nativeAdView;
    final TextView ageView;
    final TextView warningView;
    final TextView bodyView;
    final TextView domainView;
    final ImageView iconView;
    final TextView sponsoredView;
    final TextView titleView;
    final MediaView mediaView;
    final TextView callToActionView;
    final ImageView feedbackView;

    private NativeAdViewBinder(Builder builder) {
        nativeAdView = builder.nativeAdView;
        ageView = builder.ageView;
        warningView = builder.warningView;
        bodyView = builder.bodyView;
        domainView = builder.domainView;
        iconView = builder.iconView;
        sponsoredView = builder.sponsoredView;
        titleView = builder.titleView;
        mediaView = builder.mediaView;
        callToActionView = builder.callToActionView;
        feedbackView = builder.feedbackView;
    }

    public static final class Builder {
        private final NativeAdView nativeAdView;
        private TextView ageView;
        private TextView warningView;
        private TextView bodyView;
        private TextView domainView;
        private ImageView iconView;
        private TextView sponsoredView;
        private TextView titleView;
        private MediaView mediaView;
        private TextView callToActionView;
        private ImageView feedbackView;

        public Builder(NativeAdView nativeAdView) {
            this.nativeAdView = nativeAdView;
        }

        public Builder setAgeView(TextView view) {
            ageView = view;
            return this;
        }

        public Builder setWarningView(TextView view) {
            warningView = view;
            return this;
        }

        public Builder setBodyView(TextView view) {
            bodyView = view;
            return this;
        }

        public Builder setDomainView(TextView view) {
            domainView = view;
            return this;
        }

        public Builder setIconView(ImageView view) {
            iconView = view;
            return this;
        }

        public Builder setSponsoredView(TextView view) {
            sponsoredView = view;
            return this;
        }

        public Builder setTitleView(TextView view) {
            titleView = view;
            return this;
        }

        public Builder setMediaView(MediaView view) {
            mediaView = view;
            return this;
        }

        public Builder setCallToActionView(TextView view) {
            callToActionView = view;
            return this;
        }

        public Builder setFeedbackView(ImageView view) {
            feedbackView = view;
            return this;
        }

        public NativeAdViewBinder build() {
            return new NativeAdViewBinder(this);
        }
    }
}
