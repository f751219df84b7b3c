/*
 * Adapts a Solrivia BannerView to the Google Mobile Ads mediation banner contract. load() first
 * checks that the configuration's context is an Activity and works out the size and placement ID.
 * It then, in one UI-thread task, builds the view, wires its display, click, close, failure and
 * loaded listeners, and starts the load. On success, the load callback's onSuccess returns a
 * MediationBannerAdCallback, which is stored and then receives impression, click and close
 * reports. Failures go to onFailure and tear the view down through destroy(), while getView()
 * hands Google Mobile Ads whatever view currently exists.
 */
package com.solrivia.ads.adapter.googleads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solrivia.mobile.LoadParams;
import com.solrivia.mobile.SdkPlugin;
import com.solrivia.mobile.bannerads.BannerLoadFailure;
import com.solrivia.mobile.bannerads.BannerLoadResult;
import com.solrivia.mobile.bannerads.BannerLoadSuccess;
import com.solrivia.mobile.bannerads.BannerView;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;

import kotlin.Unit;

/**
 * Google Mobile Ads mediation banner backed by a Solrivia BannerView. A single instance handles one
 * load. destroy() releases the view, after which getView() returns only a placeholder.
 */
class SolriviaGoogleAdsAdapterBanner
        implements MediationBannerAd {

    private static final String TAG = "SolriviaGoogleAdsAdapterBanner";

    @NonNull
    private final MediationBannerAdConfiguration configuration;

    @NonNull
    private final MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> callback;

    /**
     * Solrivia plugin handle for this load; it tags the adapter log calls, derives errorDomain and
     * answers whether optimistic load is enabled.
     */
    @NonNull
    private final SdkPlugin mediation;

    /**
     * Domain attached to every AdError this banner reports, computed once in the constructor from
     * the plugin.
     */
    @NonNull
    private final String errorDomain;

    /**
     * Written by the UI-thread task in load() and by destroy(); volatile so a write made on one
     * thread is seen by reads on any other, such as getView().
     */
    @Nullable
    private volatile BannerView bannerView;

    /**
     * Holds the value returned by onSuccess; it is null before success is reported and again after
     * destroy(), so display, click and close events outside that window are only logged.
     */
    @Nullable
    private volatile MediationBannerAdCallback bannerAdCallback;

    /**
     * Starts one load and delivers every outcome through the constructor's callback. Only the
     * non-Activity case fails before anything is posted to the UI thread.
     */
    void load() {
        Log.i(
                TAG,
                "SolriviaAdapterGoogleAds Banner bid start"
        );
        GoogleAdsAdapterConstants.logAdapterCall(
                "adapter-load",
                mediation,
                GoogleAdsAdapterConstants.FORMAT_BANNER
        );

        final Context appContext = configuration.getContext();

        // BannerView is constructed from an Activity, so any other context type fails at once with
        // ERROR_CODE_CONTEXT and no view is created.
        if (!(appContext instanceof Activity)) {
            callback.onFailure(
                    new AdError(
                            GoogleAdsAdapterConstants.ERROR_CODE_CONTEXT,
                            GoogleAdsAdapterConstants.ERROR_REQUIRES_ACTIVITY_CONTEXT,
                            errorDomain
                    )
            );

            return;
        }

        final Activity activity = (Activity) appContext;

        final AdSize adSize = configuration.getAdSize();
        // Only width and height carry over, so a 320 x 50 slot becomes a Solrivia size of 320 x 50.
        final com.solrivia.mobile.ads.AdSize solriviaAdSize = new com.solrivia.mobile.ads.AdSize(adSize.getWidth(), adSize.getHeight());
        // PLACEMENT_ID_KEY wins when present and PARAMETER_KEY is the fallback; if neither key
        // exists, the null value is passed on to LoadParamsBuilder unchanged.
        final String placementIdParameter = configuration.getServerParameters().getString(GoogleAdsAdapterConstants.PLACEMENT_ID_KEY);
        final String placementId = placementIdParameter
                != null
                ? placementIdParameter
                : configuration.getServerParameters().getString(GoogleAdsAdapterConstants.PARAMETER_KEY);

        // View creation, every listener and the load request share one UI-thread task, so all
        // listeners are attached before bannerView.load can raise any event.
        UIThread.runOnUiThread(
                () -> {
                    bannerView = new BannerView(
                            activity
                    );

                    final LoadParams loadParams = LoadParamsBuilder.build(placementId);

                    bannerView.setOnDisplayed(
                            () -> {
                                Log.i(
                                        TAG,
                                        "SolriviaAdapterGoogleAds Banner displayed"
                                );
                                GoogleAdsAdapterConstants.logAdapterCall(
                                        "adapter-show",
                                        mediation,
                                        GoogleAdsAdapterConstants.FORMAT_BANNER
                                );

                                // An impression is forwarded only once onSuccess has produced a
                                // callback; a display seen before that is logged and dropped.
                                if (bannerAdCallback != null) {
                                    UIThread.runOnUiThread(
                                            () -> bannerAdCallback.reportAdImpression()
                                    );
                                }

                                return Unit.INSTANCE;
                            }
                    );

                    bannerView.setOnClicked(
                            () -> {
                                Log.i(
                                        TAG,
                                        "SolriviaAdapterGoogleAds Banner clicked"
                                );

                                if (bannerAdCallback != null) {
                                    UIThread.runOnUiThread(
                                            () -> bannerAdCallback.reportAdClicked()
                                    );
                                }

                                return Unit.INSTANCE;
                            }
                    );

                    bannerView.setOnClosed(
                            () -> {
                                Log.i(
                                        TAG,
                                        "SolriviaAdapterGoogleAds Banner closed"
                                );

                                if (bannerAdCallback != null) {
                                    UIThread.runOnUiThread(
                                            () -> bannerAdCallback.onAdClosed()
                                    );
                                }

                                // Closing tears the banner down through destroy(), which also
                                // drops the Google callback so later events are no longer
                                // forwarded.
                                destroy();

                                return Unit.INSTANCE;
                            }
                    );

                    bannerView.setOnFailed(
                            (String error) -> {
                                Log.i(
                                        TAG,
                                        "SolriviaAdapterGoogleAds Banner failure " + error
                                );

                                // A failure raised by the view itself is reported with the
                                // load-failed code and the view's own error text, then the view is
                                // destroyed.
                                callback.onFailure(
                                        new AdError(
                                                GoogleAdsAdapterConstants.ERROR_CODE_LOAD_FAILED,
                                                error,
                                                errorDomain
                                        )
                                );

                                destroy();

                                return Unit.INSTANCE;
                            }
                    );

                    // Read once per load and captured by both the loaded listener and the load
                    // result below, so both paths see the same mode.
                    final boolean optimisticLoad = SolriviaGoogleAdsMediationAdapter.isOptimisticLoadEnabled(mediation);

                    bannerView.setOnLoaded(
                            () -> {
                                // The creative-loaded event and the bid-success result each pass
                                // the same success action to OptimisticMediationLoad along with
                                // the flag. Which of the two actually calls onSuccess is decided
                                // there, not here.
                                OptimisticMediationLoad.onCreativeLoaded(
                                        optimisticLoad,
                                        () -> {
                                            Log.i(
                                                    TAG,
                                                    "SolriviaAdapterGoogleAds Banner loaded"
                                            );

                                            // onSuccess runs on the UI thread, and its return
                                            // value becomes bannerAdCallback, which turns on
                                            // impression, click and close forwarding.
                                            UIThread.runOnUiThread(
                                                    () -> bannerAdCallback = callback.onSuccess(
                                                            SolriviaGoogleAdsAdapterBanner.this
                                                    )
                                            );
                                        }
                                );

                                return Unit.INSTANCE;
                            }
                    );

                    bannerView.load(
                            solriviaAdSize,
                            loadParams,
                            (BannerLoadResult bannerLoadResult) -> {
                                // Any result other than BannerLoadSuccess counts as a failed bid.
                                // A BannerLoadFailure supplies its own message; any other result
                                // type falls back to ERROR_UNKNOWN.
                                if (bannerLoadResult instanceof BannerLoadSuccess) {
                                    Log.i(
                                            TAG,
                                            "SolriviaAdapterGoogleAds Banner bid success optimistic_load=" + optimisticLoad
                                    );

                                    OptimisticMediationLoad.onBidSuccess(
                                            optimisticLoad,
                                            () -> UIThread.runOnUiThread(
                                                    () -> bannerAdCallback = callback.onSuccess(
                                                            SolriviaGoogleAdsAdapterBanner.this
                                                    )
                                            )
                                    );
                                } else {
                                    UIThread.runOnUiThread(
                                            () -> {
                                                final String error = bannerLoadResult instanceof BannerLoadFailure
                                                        ? ((BannerLoadFailure) bannerLoadResult).getError()
                                                        : GoogleAdsAdapterConstants.ERROR_UNKNOWN;

                                                Log.i(
                                                        TAG,
                                                        "SolriviaAdapterGoogleAds Banner bid failure " + error
                                                );

                                                callback.onFailure(
                                                        new AdError(
                                                                GoogleAdsAdapterConstants.ERROR_CODE_LOAD_FAILED,
                                                                error,
                                                                errorDomain
                                                        )
                                                );

                                                // The failure is reported before destroy() releases
                                                // the view and clears the callback.
                                                destroy();
                                            }
                                    );
                                }

                                return Unit.INSTANCE;
                            }
                    );
                }
        );
    }

    @NonNull
    @Override
    public View getView() {
        // The volatile field is copied once so the null check and the return use the same view.
        // While no banner exists, each call builds a new empty View on the configuration's
        // context.
        final View view = bannerView;
        return view == null ? new View(
                configuration.getContext()
        ) : view;
    }

    /**
     * Called from the close, view-failure and bid-failure paths. It destroys the BannerView before
     * dropping the reference, then clears the Google callback; on a second call the view is
     * already null, so only the callback is cleared again.
     */
    void destroy() {
        if (bannerView != null) {
            bannerView.destroy();
            bannerView = null;
        }

        bannerAdCallback = null;
    }

    /**
     * Only stores its arguments and derives errorDomain; nothing is loaded until load() is called.
     */
    SolriviaGoogleAdsAdapterBanner(
            @NonNull MediationBannerAdConfiguration configuration,
            @NonNull MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> callback,
            @NonNull SdkPlugin mediation
    ) {
        this.configuration = configuration;
        this.callback = callback;
        this.mediation = mediation;
        this.errorDomain = GoogleAdsAdapterConstants.errorDomainFor(mediation);
    }
}
