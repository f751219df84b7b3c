/*
 * Loads AdMob native ads through an AdLoader, with this object as the AdListener that relays
 * closed, opened, clicked, loaded and failed events to the mediation context. Each loaded ad
 * becomes the current ad returned by getAd(). It is also kept in the ads map under the mediation
 * context's place id, where getAd(id) finds it until remove deletes it. Each ad's own paid-event
 * listener converts its value into revenue and precision strings, stores them on the provider unit
 * and reports the unit through onWatched. init must run before loadAd, which reads the stored
 * context and provider unit.
 */
package com.galbeto.core.mediation.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.galbeto.core.mediation.AdmobPaidEventsHelper;
import com.galbeto.core.mediation.base.AdsMediationAdapter;
import com.galbeto.core.mediation.base.AdsMediationBase;
import com.galbeto.core.mediation.model.AdsProviderUnit;
import com.galbeto.core.utils.AdvertLogHelper;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;

import java.util.HashMap;

public class AdMobNativeAdsMediationAdapter extends AdListener implements AdsMediationAdapter {

    /**
     * Maps a place id string to a loaded ad. saveAd and onNativeAdLoaded fill it; only remove
     * takes entries out.
     */
    protected HashMap<String, Object> ads = new HashMap<String, Object>();

    private Context mContext;
    private Activity mActivity;
    private AdsProviderUnit mProviderUnit;
    private AdsMediationBase mMediationContext;
    private NativeAd mNativeAd;
    /**
     * Gates getAd(). It is false from the start of each load until onNativeAdLoaded runs, and
     * again after destroy.
     */
    private boolean isLoaded = false;

    private String providerTitle;

    public void saveAd(String id, Object ad) {
        ads.put(id, ad);
    }

    @Override
    public Object getAd(String id) {
        return ads.get(id);
    }

    @Override
    public NativeAd getAd() {
        if (isLoaded) {
            return mNativeAd;
        }
        return null;
    }

    @Override
    public void loadAd() {
        // Reset first, so getAd() returns null while a new load is in flight, even if an older ad
        // is still referenced.
        isLoaded = false;
        if (mMediationContext != null) {
            mMediationContext.onStartLoad();
        }

        // The provider unit's block id is the ad unit id; mContext and mProviderUnit must already
        // be set by init.
        AdLoader adLoader = new AdLoader.Builder(mContext, mProviderUnit.getBlockId())
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {

                    // implementation of NativeAd.OnNativeAdLoadedListener
                    @Override
                    public void onNativeAdLoaded(NativeAd nativeAd) {
                        isLoaded = true;
                        mNativeAd = nativeAd;

                        // Same resolution as the interstitial adapter: the mediation adapter class
                        // is mapped to a network name, with the unit's provider title as fallback.
                        if (mNativeAd.getResponseInfo() != null && mNativeAd.getResponseInfo().getMediationAdapterClassName() != null) {
                            providerTitle = AdmobPaidEventsHelper.getNetworkNameByAdapter(mNativeAd.getResponseInfo().getMediationAdapterClassName());
                        } else {
                            providerTitle = mProviderUnit.getProviderTitle();
                        }

                        if (mMediationContext != null) {
                            // A later ad for the same place id replaces the earlier map entry.
                            ads.put(String.valueOf(mMediationContext.getPlaceId()), nativeAd);
                        }

                        nativeAd.setOnPaidEventListener(adValue -> {
                            // The placement id must be numeric: "12" gives 12, while anything else
                            // makes parseInt throw NumberFormatException inside this listener.
                            int placeId = Integer.parseInt(mProviderUnit.getPlacementId());
                            float revenue = AdmobPaidEventsHelper.convertRevenue(adValue.getValueMicros());
                            String precisionStringType = AdmobPaidEventsHelper.getPrecisionStringByType(adValue.getPrecisionType());

                            // Resolved from the ad that was paid for, not from the latest one.
                            String providerTitle = (nativeAd.getResponseInfo() != null && nativeAd.getResponseInfo().getMediationAdapterClassName() != null)
                                    ? AdmobPaidEventsHelper.getNetworkNameByAdapter(nativeAd.getResponseInfo().getMediationAdapterClassName())
                                    : mProviderUnit.getProviderTitle();
                            Log.i("ADMOB::nat::placeId", "" + placeId);
                            Log.i("ADMOB::nat::nwn", "" + providerTitle);
                            Log.i("ADMOB::nat::nwpid", "" + mProviderUnit.getBlockId());
                            Log.i("ADMOB::nat::rev", "" + revenue);
                            Log.i("ADMOB::nat::prec", "" + precisionStringType);

                            if (mContext.getPackageName().contains("ihappy")) {
                                Bundle params = new Bundle();
                                params.putString("fb_currency", "USD");
                                params.putString("ad_type", "native");
                                AppEventsLogger logger = AppEventsLogger.newLogger(mContext);
                                logger.logEvent("AdImpression", revenue, params);
                            }

                            // These values overwrite the unit's previous revenue and precision
                            // before onWatched hands the unit on.
                            mProviderUnit.setPredicatedRevenue(String.valueOf(revenue));
                            mProviderUnit.setPredicatedPrecision(precisionStringType);
                            if (mMediationContext != null) {
                                mMediationContext.onWatched(mProviderUnit);
                            }
                        });
                    }
                })
                .withAdListener(this)
                .build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public void init(Context context, Activity activity, AdsProviderUnit providerUnit, AdsMediationBase ctx) {
        this.mMediationContext = ctx;
        this.mActivity = activity;
        this.mContext = context;
        this.mProviderUnit = providerUnit;
    }

    @Override
    public void init() {
        // Re-runs init with the stored values only if all four are set; before the first
        // four-argument init it does nothing.
        if (mContext != null
                && mActivity != null
                && mProviderUnit != null
                && mMediationContext != null
        ) {
            init(mContext, mActivity, mProviderUnit, mMediationContext);
        }
    }

    @Override
    public void onAdClosed() {
        if (mMediationContext == null) {
            return;
        }
        mMediationContext.onClose();
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        if (loadAdError != null) {
            // The error is logged even without a mediation context, with a null place id in that
            // case.
            AdvertLogHelper.sendAdvertErrorsToMetrica(mMediationContext != null ? mMediationContext.getPlaceId() : null, mProviderUnit, loadAdError.getMessage(), loadAdError.getCode());
        }
        if (mMediationContext == null) {
            return;
        }
        mMediationContext.onErrorLoad();
    }

    @Override
    public void onAdOpened() {
        if (mMediationContext == null) {
            return;
        }
        mMediationContext.onShown();
    }

    @Override
    public void onAdLoaded() {
        if (mMediationContext == null) {
            return;
        }
        // Reports the providerTitle field set by onNativeAdLoaded; before any such call it is
        // null.
        mMediationContext.onSuccessLoad(providerTitle, mProviderUnit.getBlockId());
    }

    @Override
    public void onAdClicked() {
        if (mMediationContext == null) {
            return;
        }
        mMediationContext.onClicked(mProviderUnit.getProviderTitle(), mProviderUnit.getBlockId(), true);
    }

    @Override
    public void onAdImpression() {
    }

    public void destroy() {
        // Only the current-ad reference is dropped, so getAd() returns null. Entries in ads stay
        // until remove is called with their id.
        isLoaded = false;
        mNativeAd = null;
    }

    public void remove(String id) {
        if (ads != null) {
            ads.remove(id);
        }
    }
}
