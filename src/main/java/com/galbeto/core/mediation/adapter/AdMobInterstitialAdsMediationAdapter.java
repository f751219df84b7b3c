/*
 * Wraps one AdMob interstitial as a mediation adapter. init stores the context, activity, provider
 * unit and mediation context; loadAd then requests an ad on the main thread and reports start,
 * success or failure to the mediation context. A loaded ad gets this object as its paid-event
 * listener and an AdmobCallback for full-screen events. AdmobCallback relays shown, clicked,
 * closed and failed-to-show back to the mediation context and sends open and close status events
 * through AdMediationProvider. onPaidEvent turns the ad's value into revenue and precision
 * strings, writes them onto the provider unit and passes the unit on via onWatched.
 */
package com.galbeto.core.mediation.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galbeto.core.mediation.AdmobPaidEventsHelper;
import com.galbeto.core.mediation.base.AdMediationProvider;
import com.galbeto.core.mediation.base.AdsMediationAdapter;
import com.galbeto.core.mediation.base.AdsMediationBase;
import com.galbeto.core.mediation.model.AdsProviderUnit;
import com.galbeto.core.utils.AdvertLogHelper;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class AdMobInterstitialAdsMediationAdapter implements AdsMediationAdapter, OnPaidEventListener {

    private Context mContext;
    private Activity mActivity;
    private AdsProviderUnit mProviderUnit;
    private AdsMediationBase mMediationContext;
    private InterstitialAd mAdmobInterstitialAd;
    private boolean isLeftFromApplication = false;
    private long mOnLeftTimestamp;

    private int mMisclickMaxTime;

    /**
     * Network name resolved in onAdLoaded and logged by onPaidEvent. It is set only when a load
     * succeeds while a mediation context is present; otherwise it stays null and is logged as
     * "null".
     */
    private String providerTitle;

    @Override
    public InterstitialAd getAd() {
        // Returns the latest loaded ad, or null until onAdLoaded has run.
        return mAdmobInterstitialAd;
    }

    @Override
    public Object getAd(String id) {
        // The id is ignored; this returns the same single ad as getAd().
        return mAdmobInterstitialAd;
    }

    @Override
    public void loadAd() {
        if (mMediationContext != null) {
            // onStartLoad is reported synchronously, before the load request is even posted.
            mMediationContext.onStartLoad();
        }

        // InterstitialAd.load is posted to the main thread
        new Handler(Looper.getMainLooper()).post(() -> {
            // Load InterstitialAd
            InterstitialAd.load(mContext,
                    mProviderUnit.getBlockId(), new AdRequest.Builder().build(),
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd interstitialAd) {
                            super.onAdLoaded(interstitialAd);
                            mAdmobInterstitialAd = interstitialAd;
                            // The listeners are attached before the mediation-context check, so
                            // paid and full-screen events are still handled when no context is
                            // set.
                            mAdmobInterstitialAd.setOnPaidEventListener(AdMobInterstitialAdsMediationAdapter.this);
                            mAdmobInterstitialAd.setFullScreenContentCallback(new AdmobCallback());

                            if (mMediationContext == null) {
                                return;
                            }
                            // The network name comes from the mediation adapter class:
                            // IronSourceAdapter maps to "is/admob", and unknown class names pass
                            // through unchanged. Without response info, the unit's configured
                            // provider title is used.
                            if (mAdmobInterstitialAd.getResponseInfo() != null && mAdmobInterstitialAd.getResponseInfo().getMediationAdapterClassName() != null) {
                                providerTitle = AdmobPaidEventsHelper.getNetworkNameByAdapter(mAdmobInterstitialAd.getResponseInfo().getMediationAdapterClassName());
                            } else {
                                providerTitle = mProviderUnit.getProviderTitle();
                            }
                            mMediationContext.onSuccessLoad(providerTitle, mProviderUnit.getBlockId());

                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            // Handle the error
                            super.onAdFailedToLoad(loadAdError);
                            if (loadAdError != null) {
                                // The error is logged even without a mediation context, with a
                                // null place id in that case.
                                AdvertLogHelper.sendAdvertErrorsToMetrica(mMediationContext != null ? mMediationContext.getPlaceId() : null, mProviderUnit, loadAdError.getMessage(), loadAdError.getCode());
                            }
                            if (mMediationContext == null) {
                                return;
                            }
                            mMediationContext.onErrorLoad();
                        }
                    });
        });
    }

    @Override
    public void init(Context context, Activity activity, AdsProviderUnit providerUnit, AdsMediationBase ctx) {
        this.mMediationContext = ctx;
        this.mProviderUnit = providerUnit;
        this.mActivity = activity;
        this.mContext = context;

        // MobileAds.initialize runs on every init, including the re-run from init().
        MobileAds.initialize(activity);

        if (ctx != null) {
            mMisclickMaxTime = ctx.getMaxTimeForInterstitialsMisclick();
        }
    }

    @Override
    public void init() {
        // Re-initializes with the stored values only when all four are set, so it does nothing
        // before the four-argument init has run with a non-null mediation context.
        if (mContext != null
                && mActivity != null
                && mProviderUnit != null
                && mMediationContext != null
        ) {
            init(mContext, mActivity, mProviderUnit, mMediationContext);
        }
    }

    class AdmobCallback extends FullScreenContentCallback {

        @Override
        public void onAdClicked() {
            super.onAdClicked();
            if (mMediationContext == null) {
                return;
            }

            // Clicks report the unit's configured provider title, not the providerTitle resolved
            // on load.
            mMediationContext.onClicked(mProviderUnit.getProviderTitle(), mProviderUnit.getBlockId(), true);
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            super.onAdDismissedFullScreenContent();

            if (mMediationContext == null) {
                return;
            }
            mMediationContext.onClose();
            // The status event goes out only after onClose has been delivered to the mediation
            // context.
            AdMediationProvider.getInstance().sendEvent("update_ad_status", mMediationContext.getPlaceNamed(), "closed");
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            super.onAdFailedToShowFullScreenContent(adError);
            if (adError != null) {
                AdvertLogHelper.sendAdvertErrorsToMetrica(mMediationContext != null ? mMediationContext.getPlaceId() : null, mProviderUnit, adError.getMessage(), adError.getCode());
            }
            if (mMediationContext == null) {
                return;
            }
            // A failed show is reported both as a display failure and as a load error, in that
            // order.
            mMediationContext.onDisplayFailed();
            mMediationContext.onErrorLoad();
        }

        @Override
        public void onAdImpression() {
            super.onAdImpression();
        }

        @Override
        public void onAdShowedFullScreenContent() {
            super.onAdShowedFullScreenContent();
            if (mMediationContext == null) {
                return;
            }
            mMediationContext.onShown();
            AdMediationProvider.getInstance().sendEvent("update_ad_status", mMediationContext.getPlaceNamed(), "opened");
        }
    }


    @Override
    public void onPaidEvent(AdValue adValue) {
        // placeId falls back to 0. "123" gives 123, while a non-numeric or null placement id
        // throws inside parseInt and is swallowed, leaving 0.
        int placeId = 0;
        try {
            placeId = Integer.parseInt(mProviderUnit.getPlacementId());
        } catch (Exception ignore) {
        }
        // Converts micros to currency units, so 2500 micros gives 0.0025.
        float revenue = AdmobPaidEventsHelper.convertRevenue(adValue.getValueMicros());
        // Precision type 1 gives "admob/estimated", and an unlisted 7 gives "admob/unmapped[7]".
        String precisionStringType = AdmobPaidEventsHelper.getPrecisionStringByType(adValue.getPrecisionType());
        Log.i("ADMOB::int::placeId", "" + placeId);
        Log.i("ADMOB::int::nwn", "" + providerTitle);
        Log.i("ADMOB::int::nwpid", "" + mProviderUnit.getBlockId());
        Log.i("ADMOB::int::rev", "" + revenue);
        Log.i("ADMOB::int::prec", "" + precisionStringType);
        // The AppEventsLogger AdImpression event is logged only when the package name contains
        // "ihappy", with the revenue as its value and USD as currency.
        if (mContext.getPackageName().contains("ihappy")){
            Bundle params = new Bundle();
            params.putString("fb_currency", "USD");
            params.putString("ad_type", "interstitial");
            AppEventsLogger logger = AppEventsLogger.newLogger(mContext);
            logger.logEvent("AdImpression", revenue, params);
        }

        // Revenue is stored in string form, for example "0.0025", and the unit's earlier values
        // are overwritten before onWatched hands it on.
        mProviderUnit.setPredicatedRevenue(String.valueOf(revenue));
        mProviderUnit.setPredicatedPrecision(precisionStringType);

        // Передача данных
        if (mMediationContext != null) {
            mMediationContext.onWatched(mProviderUnit);
        }
    }
}
