/*
 * Shows one Yandex native ad full screen, taking the ad object from the AdMediationProvider
 * singleton and binding it into one of three layout containers chosen by the ad's type. onCreate
 * hides the control wrapper, wires the close button, starts the unlock timers and then mounts the
 * ad, finishing at once if no native ad is found. For about three seconds back presses are ignored
 * and the close and refuse controls stay hidden or inert, while a separate overlay is hidden after
 * a delay read from SharedPrefs. Mounting and destruction send "update_ad_status" events for the
 * placement, and the refuse control sends "disable_ads" before finishing.
 */
package com.galbeto.core.ui.ads;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.cardview.widget.CardView;

import butterknife.BindView;

import com.galbeto.core.R;
import com.galbeto.core.mediation.base.AdMediationProvider;
import com.galbeto.core.ui.base.BaseActivity;
import com.galbeto.core.utils.SharedPrefs;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.nativeads.NativeAd;
import com.yandex.mobile.ads.nativeads.NativeAdAssets;
import com.yandex.mobile.ads.nativeads.NativeAdEventListener;
import com.yandex.mobile.ads.nativeads.NativeAdException;
import com.yandex.mobile.ads.nativeads.NativeAdImage;
import com.yandex.mobile.ads.nativeads.NativeAdType;
import com.yandex.mobile.ads.nativeads.NativeAdView;
import com.yandex.mobile.ads.nativeads.NativeAdViewBinder;

public class YandexNativeAdActivity extends BaseActivity {

    /**
     * Filled by the generated binding class, where only this overlay is looked up as required, so
     * every other bound view may be null and is checked before use.
     */
    @BindView(R.id.ad_misclick_overlay)
    RelativeLayout mMisclickOverlay;

    @BindView(R.id.ad_control_wrapper)
    CardView mAdControlWrapper;

    @BindView(R.id.ad_closer)
    ImageView mAdCloser;

    @BindView(R.id.refuse_advert)
    TextView mRefuseCloser;

    @BindView(R.id.native_appinstall_ad_container)
    NativeAdView mAppInstallAdView;

    @BindView(R.id.native_content_ad_container)
    NativeAdView mContentAdView;

    @BindView(R.id.native_image_ad_container)
    NativeAdView mImageAdView;

    private String keyInStore;
    private String mPlacement;
    private boolean mExtraMaxMediation;
    /**
     * Key into the provider's customMaxAdObjects map, tried before mPlacement, which is both the
     * fallback lookup key and the placement named in every event sent from here.
     */
    private String mPlacementId;
    private String mProviderTitle;
    private String mBlockId;
    private String mPredicatedRevenue;
    private String mPredicatedPrecision;

    /**
     * Set while the close delay runs; the back callback consumes the press without finishing as
     * long as it is true.
     */
    private boolean mBackPressLocked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered with this activity as lifecycle owner and enabled, so it receives back
        // presses in place of the default finish for as long as the activity lives.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (mBackPressLocked) {
                    return;
                }
                finish();
            }
        });

        // Hidden here and shown again only by the timer's onFinish, so the wrapper stays out of
        // view for the first 3010 ms.
        if (mAdControlWrapper != null) mAdControlWrapper.setVisibility(View.GONE);
        // The close listener is attached at once, but the closer is only made visible by the
        // timer, so in practice it becomes usable after the delay.
        this.bindClicks();
        this.startDelayForUnlockCloser();
        this.mountAd();
    }

    /**
     * Берем задержку таймер чтоб закрывать рекламу и показываем кнопку закрыть и отказаться от рекламы
     */
    private void startDelayForUnlockCloser() {
        mBackPressLocked = true;
        // Created on the main thread in onCreate, so it uses the main looper and both posted
        // runnables below run on the UI thread.
        Handler handler = new Handler();

        // onTick is empty; only onFinish matters, clearing the back lock and showing the closer
        // and wrapper after 3010 ms.
        new CountDownTimer(3010L, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                mBackPressLocked = false;
                if (mAdCloser != null) mAdCloser.setVisibility(View.VISIBLE);
                if (mAdControlWrapper != null) mAdControlWrapper.setVisibility(View.VISIBLE);
            }

        }.start();

        // Кнопка отказа от рекламы начинает реагировать на нажатия после той же задержки
        handler.postDelayed(() -> {
            // Until this runs, taps on the refuse text do nothing, since no other listener is set
            // on it.
            if (mRefuseCloser != null) mRefuseCloser.setOnClickListener(view -> onDisableAdClick());
        }, 3010L);

        /*
         * Overlay защищает от случайных нажатий,
         * через заданное время он скрывается
         */
        final int timeForOverlay = SharedPrefs.getInstance().getInt("timeForMisclickAdOverlay", 300);
        // The delay defaults to 300 ms when the preference is absent; until it fires, the overlay
        // stays visible over the ad.
        if (mMisclickOverlay != null) {
            handler.postDelayed(() -> mMisclickOverlay.setVisibility(View.GONE), timeForOverlay);
        }
    }

    /**
     * Сделаем на кнопку закрытия выход из рекламы
     */
    private void bindClicks() {
        if (mAdCloser == null) return;

        mAdCloser.setOnClickListener(view -> finish());
    }

    /**
     * Достаем рекламу из медиации и привязываем ее к подходящему по типу view
     */
    private void mountAd() {
        // Lookup order: the entry in customMaxAdObjects for mPlacementId wins; only if it is
        // missing and the placement's ad is a NativeAd is that ad used. Example: no stored entry
        // and the placement holds a non-native ad, so both candidates are null and the activity
        // finishes.
        NativeAd nativeAd = null;
        Intent data = getIntent();

        if (data != null) {
            keyInStore = data.getStringExtra("keyAdInStore");
            mPlacement = data.getStringExtra("placement");
            mPlacementId = data.getStringExtra("placementId");
            mProviderTitle = data.getStringExtra("providerTitle");
            mBlockId = data.getStringExtra("blockId");
            mPredicatedRevenue = data.getStringExtra("predicatedRevenue");
            mPredicatedPrecision = data.getStringExtra("predicatedPrecision");
            mExtraMaxMediation = data.getBooleanExtra("extraMaxMediation", false);

            AdMediationProvider adMediationProvider = AdMediationProvider.getInstance();

            // The object stored under this id must be a NativeAd or null, otherwise this cast
            // throws ClassCastException.
            NativeAd nativeAdFromStore = (NativeAd) adMediationProvider.customMaxAdObjects.get(mPlacementId);
            NativeAd nativeAdFromPlacement;

            if (nativeAdFromStore == null && adMediationProvider.getAdFromPlacement(mPlacement) instanceof NativeAd) {
                nativeAdFromPlacement = (NativeAd) adMediationProvider.getAdFromPlacement(mPlacement);
            } else {
                nativeAdFromPlacement = null;
            }

            nativeAd = nativeAdFromStore != null ? nativeAdFromStore : nativeAdFromPlacement;
        }

        // Finishing here skips the "opened" event, but onDestroy still sends its "closed" event
        // for mPlacement.
        if (nativeAd == null) {
            finish();
            return;
        }

        AdMediationProvider.getInstance().sendEvent("update_ad_status", this.mPlacement, "opened");

        // Only onLeftApplication acts, closing this screen once the ad sends the user out of the
        // app.
        nativeAd.setNativeAdEventListener(new NativeAdEventListener() {
            public void onAdClicked() {
                // Called when a click is recorded for an ad.
            }

            public void onLeftApplication() {
                // Called when user is about to leave application (e.g., to go to the browser), as a result of clicking on the ad.
                finish();
            }

            public void onReturnedToApplication() {
                // Called when user returned to application after click.
            }

            public void onImpression(ImpressionData impressionData) {

            }
        });

        // Only these three types are handled; APP_INSTALL and CONTENT with a missing container do
        // nothing, and any other type mounts nothing, leaving the activity open with just the
        // close controls.
        if (nativeAd.getAdType() == NativeAdType.APP_INSTALL) {
            if (mAppInstallAdView != null) {
                // Each setter maps a view found anywhere in the activity to an ad asset, so these
                // ids must exist in the layout returned by getLayoutResource.
                NativeAdViewBinder adViewBinder = new NativeAdViewBinder.Builder(mAppInstallAdView)
                        .setAgeView(findViewById(R.id.appinstall_age))
                        .setWarningView(findViewById(R.id.appinstall_warning))
                        .setBodyView(findViewById(R.id.appinstall_body))
                        .setDomainView(findViewById(R.id.ad_yandex_appinstall_domain))
                        .setIconView(findViewById(R.id.appinstall_icon))
                        .setSponsoredView(findViewById(R.id.appinstall_sponsored))
                        .setTitleView(findViewById(R.id.appinstall_title))
                        .setMediaView(findViewById(R.id.appinstall_mediaview))
                        .setCallToActionView(findViewById(R.id.appinstall_call_to_action))
                        .setFeedbackView(findViewById(R.id.ad_feedback_view))
                        .build();

                NativeAdAssets adAssets = nativeAd.getAdAssets();
                NativeAdImage favicon = adAssets.getFavicon();
                NativeAdImage icon = adAssets.getIcon();

                if (favicon != null) {
                    ((ImageView) findViewById(R.id.appinstall_icon)).setImageBitmap(favicon.getBitmap());
                }

                // Set after the favicon, so when both are present the icon replaces it.
                if (icon != null) {
                    ((ImageView) findViewById(R.id.appinstall_icon)).setImageBitmap(icon.getBitmap());
                }

                // Taps on the call-to-action view are forwarded as a click on the body view, which
                // the binder maps to the ad's body asset.
                findViewById(R.id.appinstall_call_to_action).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        findViewById(R.id.appinstall_body).performClick();
                    }
                });

                if (mAppInstallAdView != null) {
                    mAppInstallAdView.setVisibility(View.VISIBLE);
                }

                // A binding failure is only logged; the container is already visible, so the
                // screen stays open and the close controls still appear after the delay.
                try {
                    nativeAd.bindNativeAd(adViewBinder);
                } catch (NativeAdException exception) {
                    Log.d("==ads", exception.getMessage());
                }
            }
        } else if (nativeAd.getAdType() == NativeAdType.CONTENT) {
            if (mContentAdView != null) {
                NativeAdViewBinder adViewBinder = new NativeAdViewBinder.Builder(mContentAdView)
                        .setAgeView(findViewById(R.id.ad_yandex_native_age))
                        .setWarningView(findViewById(R.id.ad_yandex_native_warning))
                        .setBodyView(findViewById(R.id.ad_yandex_native_desc))
                        .setDomainView(findViewById(R.id.ad_yandex_native_domain))
                        .setIconView(findViewById(R.id.ad_yandex_native_icon))
                        .setSponsoredView(findViewById(R.id.ad_yandex_native_sponsor))
                        .setTitleView(findViewById(R.id.ad_yandex_native_title))
                        .setMediaView(findViewById(R.id.ad_yandex_native_main_media))
                        .setFeedbackView(findViewById(R.id.ad_feedback_view))
                        .build();

                NativeAdAssets adAssets = nativeAd.getAdAssets();
                NativeAdImage favicon = adAssets.getFavicon();
                NativeAdImage icon = adAssets.getIcon();

                if (favicon != null) {
                    ((ImageView) findViewById(R.id.ad_yandex_native_icon)).setImageBitmap(favicon.getBitmap());
                }

                if (icon != null) {
                    ((ImageView) findViewById(R.id.ad_yandex_native_icon)).setImageBitmap(icon.getBitmap());
                }

                // This button is not given to the binder; its taps are forwarded to the
                // description view, which is bound as the body.
                findViewById(R.id.ad_yandex_native_main_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        findViewById(R.id.ad_yandex_native_desc).performClick();
                    }
                });

                mContentAdView.setVisibility(View.VISIBLE);

                try {
                    nativeAd.bindNativeAd(adViewBinder);
                } catch (NativeAdException exception) {
                    Log.d("==ads", exception.getMessage());
                }

                // After 1000 ms, taps anywhere on the content container are forwarded to the
                // description view; by then bindNativeAd above has already run.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.native_content_ad_container).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                findViewById(R.id.ad_yandex_native_desc).performClick();
                            }
                        });
                    }
                }, 1000);
            }
        } else if (nativeAd.getAdType() == NativeAdType.MEDIA) {
            if (mImageAdView != null) {
                NativeAdViewBinder adViewBinder = new NativeAdViewBinder.Builder(mImageAdView)
                        .setMediaView(findViewById(R.id.ad_yandex_native_image_main_media))
                        .build();

                mImageAdView.setVisibility(View.VISIBLE);

                try {
                    nativeAd.bindNativeAd(adViewBinder);
                } catch (NativeAdException exception) {
                    Log.d("==ads", exception.getMessage());
                }

                // Same 1000 ms forwarding as the content branch, sending container taps to the
                // bound media view.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.native_image_ad_container).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                findViewById(R.id.ad_yandex_native_image_main_media).performClick();
                            }
                        });
                    }
                }, 1000);
            } else {
                // Only the media branch finishes when its container is missing.
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Sent on every destroy, including when mountAd finished early, and paired with the
        // "opened" event sent once an ad was found.
        AdMediationProvider.getInstance().sendEvent("update_ad_status", this.mPlacement, "closed");
        super.onDestroy();
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_yandex_native_ad;
    }

    /**
     * Reached only through the refuse listener installed after the 3010 ms delay.
     */
    private void onDisableAdClick() {
        AdMediationProvider adMediationProvider = AdMediationProvider.getInstance();
        adMediationProvider.sendEvent("disable_ads", mPlacement);
        finish();
    }
}
