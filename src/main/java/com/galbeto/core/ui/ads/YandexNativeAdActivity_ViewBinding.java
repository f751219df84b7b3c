/*
 * Butter Knife view binding that fills the activity's bound view fields from a view tree and
 * clears them again on unbind. The one-argument constructor uses the window's decor view as the
 * source. The overlay lookup is required and throws when the view is absent, while every other
 * view is optional and becomes null.
 */
package com.galbeto.core.ui.ads;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galbeto.core.R;
import com.yandex.mobile.ads.nativeads.NativeAdView;

public class YandexNativeAdActivity_ViewBinding implements Unbinder {
  private YandexNativeAdActivity target;

  public YandexNativeAdActivity_ViewBinding(YandexNativeAdActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public YandexNativeAdActivity_ViewBinding(YandexNativeAdActivity target, View source) {
    this.target = target;

    target.mMisclickOverlay = Utils.findRequiredViewAsType(source, R.id.ad_misclick_overlay, "field 'mMisclickOverlay'", RelativeLayout.class);
    target.mAdControlWrapper = Utils.findOptionalViewAsType(source, R.id.ad_control_wrapper, "field 'mAdControlWrapper'", CardView.class);
    target.mAdCloser = Utils.findOptionalViewAsType(source, R.id.ad_closer, "field 'mAdCloser'", ImageView.class);
    target.mRefuseCloser = Utils.findOptionalViewAsType(source, R.id.refuse_advert, "field 'mRefuseCloser'", TextView.class);
    target.mAppInstallAdView = Utils.findOptionalViewAsType(source, R.id.native_appinstall_ad_container, "field 'mAppInstallAdView'", NativeAdView.class);
    target.mContentAdView = Utils.findOptionalViewAsType(source, R.id.native_content_ad_container, "field 'mContentAdView'", NativeAdView.class);
    target.mImageAdView = Utils.findOptionalViewAsType(source, R.id.native_image_ad_container, "field 'mImageAdView'", NativeAdView.class);
  }

  @Override
  public void unbind() {
    YandexNativeAdActivity target = this.target;
    // Bindings can be cleared once; a second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mMisclickOverlay = null;
    target.mAdControlWrapper = null;
    target.mAdCloser = null;
    target.mRefuseCloser = null;
    target.mAppInstallAdView = null;
    target.mContentAdView = null;
    target.mImageAdView = null;
  }
}
