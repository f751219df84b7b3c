/*
 * Adapts a Solrivia InterstitialAd to the Google Mobile Ads mediation interstitial contract in two
 * phases. load() creates the ad on the UI thread from the application context, attaches load-time
 * failure and loaded listeners, and requests a load. Success passes through
 * OptimisticMediationLoad and stores the MediationInterstitialAdCallback returned by onSuccess,
 * while load failures go to onFailure and call destroy(). showAd() later posts showOnMain(), which
 * attaches display, click, close and failure listeners that forward to the stored callback, then
 * shows the ad. destroy() clears both the shared ad and the callback fields after a close or any
 * failure.
 */
package com.solrivia.ads.adapter.googleads;

import android.content.Context;
import android.util.Log;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solrivia.mobile.LoadParams;
import com.solrivia.mobile.SdkPlugin;
import com.solrivia.mobile.interstitialads.InterstitialAd;
import com.solrivia.mobile.interstitialads.InterstitialLoadFailure;
import com.solrivia.mobile.interstitialads.InterstitialLoadResult;
import com.solrivia.mobile.interstitialads.InterstitialLoadSuccess;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;

import kotlin.Unit;

/**
 * Google Mobile Ads mediation interstitial backed by a Solrivia InterstitialAd. Error codes: 1 for
 * load failure, 2 for show before load or after destroy, 3 for failure during show.
 */
class SolriviaGoogleAdsAdapterInterstitial implements MediationInterstitialAd {

    private static final String TAG = "SolriviaGoogleAdsAdapterInterstitial";
    /**
     * Message reported when showOnMain finds no ad, either because load() has not created one yet
     * or because destroy() has cleared it.
     */
    private static final String ERROR_AD_NOT_LOADED = "Interstitial ad not loaded";

    @NonNull
    private final MediationInterstitialAdConfiguration configuration;

    @NonNull
    private final MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> callback;

    /**
     * Solrivia plugin handle; it tags adapter log calls, derives errorDomain and decides whether
     * optimistic load applies.
     */
    @NonNull
    private final SdkPlugin mediation;

    /**
     * Domain attached to every AdError from this interstitial, computed once in the constructor.
     */
    @NonNull
    private final String errorDomain;

    /**
     * Set by the UI-thread task in load() and nulled by destroy(); showOnMain copies it to a local
     * so one value is used for the whole show.
     */
    @Nullable
    private volatile InterstitialAd interstitialAd;

    /**
     * Non-null only after onSuccess has run and until destroy(); every show-time listener checks
     * it before forwarding.
     */
    @Nullable
    private volatile MediationInterstitialAdCallback interstitialAdCallback;

    /**
     * Starts one load. No context type check is made, because the ad is built from the application
     * context rather than an Activity.
     */
    void load() {
        Log.i(
                TAG,
                "SolriviaAdapterGoogleAds Interstitial bid start"
        );
        GoogleAdsAdapterConstants.logAdapterCall(
                "adapter-load",
                mediation,
                GoogleAdsAdapterConstants.FORMAT_INTERSTITIAL
        );

        // PLACEMENT_ID_KEY is preferred and PARAMETER_KEY is the fallback; a missing pair leaves
        // placementId null for LoadParamsBuilder.
        final String placementIdParameter = configuration.getServerParameters().getString(GoogleAdsAdapterConstants.PLACEMENT_ID_KEY);
        final String placementId = placementIdParameter
                != null
                ? placementIdParameter
                : configuration.getServerParameters().getString(GoogleAdsAdapterConstants.PARAMETER_KEY);

        UIThread.runOnUiThread(
                () -> {
                    // The application context is passed, so the Activity the configuration may
                    // hold is not handed to the ad.
                    interstitialAd = new InterstitialAd(
                            configuration.getContext().getApplicationContext()
                    );

                    final LoadParams loadParams = LoadParamsBuilder.build(placementId);

                    // The load-time failure listener reports through the load callback with
                    // ERROR_CODE_LOAD_FAILED and then destroys the ad.
                    interstitialAd.setOnFailed(
                            (String error) -> {
                                Log.i(
                                        TAG,
                                        "SolriviaAdapterGoogleAds Interstitial failure " + error
                                );

                                UIThread.runOnUiThread(
                                        () -> callback.onFailure(
                                                new AdError(
                                                        GoogleAdsAdapterConstants.ERROR_CODE_LOAD_FAILED,
                                                        error,
                                                        errorDomain
                                                )
                                        )
                                );

                                destroy();

                                return Unit.INSTANCE;
                            }
                    );

                    // Read once and captured by both the loaded listener and the load result, so
                    // the two paths agree on the mode.
                    final boolean optimisticLoad = SolriviaGoogleAdsMediationAdapter.isOptimisticLoadEnabled(mediation);

                    interstitialAd.setOnLoaded(
                            () -> {
                                // The creative-loaded event gives OptimisticMediationLoad the same
                                // kind of success action as the bid result below. The flag decides
                                // there which event ends up calling onSuccess.
                                OptimisticMediationLoad.onCreativeLoaded(
                                        optimisticLoad,
                                        () -> {
                                            Log.i(
                                                    TAG,
                                                    "SolriviaAdapterGoogleAds Interstitial loaded"
                                            );

                                            UIThread.runOnUiThread(
                                                    () -> interstitialAdCallback = callback.onSuccess(
                                                            SolriviaGoogleAdsAdapterInterstitial.this
                                                    )
                                            );
                                        }
                                );

                                return Unit.INSTANCE;
                            }
                    );

                    interstitialAd.load(
                            loadParams,
                            (InterstitialLoadResult interstitialLoadResult) -> {
                                // The whole load result is handled inside one UI-thread task, so
                                // the success action here calls onSuccess directly without another
                                // post.
                                UIThread.runOnUiThread(
                                        () -> {
                                            if (interstitialLoadResult instanceof InterstitialLoadSuccess) {
                                                Log.i(
                                                        TAG,
                                                        "SolriviaAdapterGoogleAds Interstitial bid success optimistic_load=" + optimisticLoad
                                                );

                                                OptimisticMediationLoad.onBidSuccess(
                                                        optimisticLoad,
                                                        () -> interstitialAdCallback = callback.onSuccess(
                                                                SolriviaGoogleAdsAdapterInterstitial.this
                                                        )
                                                );
                                            } else {
                                                // Any result other than InterstitialLoadSuccess
                                                // fails the load. A failure object supplies its
                                                // message; an unknown result type uses
                                                // ERROR_UNKNOWN.
                                                final String error = interstitialLoadResult instanceof InterstitialLoadFailure
                                                        ? ((InterstitialLoadFailure) interstitialLoadResult).getError()
                                                        : GoogleAdsAdapterConstants.ERROR_UNKNOWN;

                                                Log.i(
                                                        TAG,
                                                        "SolriviaAdapterGoogleAds Interstitial bid failure " + error
                                                );

                                                callback.onFailure(
                                                        new AdError(
                                                                GoogleAdsAdapterConstants.ERROR_CODE_LOAD_FAILED,
                                                                error,
                                                                errorDomain
                                                        )
                                                );

                                                // The failure is reported first, then destroy()
                                                // releases the ad, so a later showAd() takes the
                                                // not-loaded branch.
                                                destroy();
                                            }
                                        }
                                );

                                return Unit.INSTANCE;
                            }
                    );
                }
        );
    }

    @Override
    public void showAd(@NonNull Context context) {
        // Logs the show request, then moves the work to the UI thread, where showOnMain reads the
        // shared fields.
        GoogleAdsAdapterConstants.logAdapterCall(
                "adapter-show",
                mediation,
                GoogleAdsAdapterConstants.FORMAT_INTERSTITIAL
        );

        UIThread.runOnUiThread(
                this::showOnMain
        );
    }

    /**
     * Attaches the display, click, close and failure listeners just before show(), so events
     * forward to the callback stored at load success.
     */
    @MainThread
    void showOnMain() {
        final InterstitialAd localInterstitialAd = interstitialAd;

        // No ad means load() has not created one yet or destroy() has run. The not-loaded error
        // goes out only when a callback exists, so after destroy(), which clears both fields, only
        // the log line remains.
        if (localInterstitialAd == null) {
            Log.i(
                    TAG,
                    "SolriviaAdapterGoogleAds Interstitial failed to show " + ERROR_AD_NOT_LOADED
            );

            final MediationInterstitialAdCallback callbackSnapshot = interstitialAdCallback;

            if (callbackSnapshot != null) {
                callbackSnapshot.onAdFailedToShow(
                        new AdError(
                                GoogleAdsAdapterConstants.ERROR_CODE_NOT_LOADED,
                                ERROR_AD_NOT_LOADED,
                                errorDomain
                        )
                );
            }

            return;
        }

        localInterstitialAd.setOnDisplayed(
                () -> {
                    Log.i(
                            TAG,
                            "SolriviaAdapterGoogleAds Interstitial displayed"
                    );

                    // A display is forwarded as an impression and then as onAdOpened, in that
                    // order, within one UI-thread task.
                    if (interstitialAdCallback != null) {
                        UIThread.runOnUiThread(
                                () -> {
                                    interstitialAdCallback.reportAdImpression();
                                    interstitialAdCallback.onAdOpened();
                                }
                        );
                    }

                    return Unit.INSTANCE;
                }
        );

        localInterstitialAd.setOnClicked(
                () -> {
                    Log.i(
                            TAG,
                            "SolriviaAdapterGoogleAds Interstitial clicked"
                    );

                    if (interstitialAdCallback != null) {
                        UIThread.runOnUiThread(
                                () -> interstitialAdCallback.reportAdClicked()
                        );
                    }

                    return Unit.INSTANCE;
                }
        );

        localInterstitialAd.setOnClosed(
                () -> {
                    Log.i(
                            TAG,
                            "SolriviaAdapterGoogleAds Interstitial closed"
                    );

                    if (interstitialAdCallback != null) {
                        UIThread.runOnUiThread(
                                () -> interstitialAdCallback.onAdClosed()
                        );
                    }

                    // Closing ends this ad: destroy() releases it and clears the callback, so
                    // showing again reaches the not-loaded branch.
                    destroy();

                    return Unit.INSTANCE;
                }
        );

        // Failures raised at show time are reported through onAdFailedToShow with
        // ERROR_CODE_SHOW_FAILED rather than through the load callback.
        localInterstitialAd.setOnFailed(
                (String error) -> {
                    Log.i(
                            TAG,
                            "SolriviaAdapterGoogleAds Interstitial failed to show " + error
                    );

                    if (interstitialAdCallback != null) {
                        UIThread.runOnUiThread(
                                () -> interstitialAdCallback.onAdFailedToShow(
                                        new AdError(
                                                GoogleAdsAdapterConstants.ERROR_CODE_SHOW_FAILED,
                                                error,
                                                errorDomain
                                        )
                                )
                        );
                    }

                    destroy();

                    return Unit.INSTANCE;
                }
        );

        // show() comes last so every show-time listener is already attached when the first event
        // is raised.
        localInterstitialAd.show();
    }

    /**
     * Called after a close, a load failure or a show failure. It destroys the InterstitialAd
     * before dropping the reference and clears the Google callback; a repeated call finds the ad
     * already null and only clears the callback again.
     */
    void destroy() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }

        interstitialAdCallback = null;
    }

    /**
     * Only stores its arguments and derives errorDomain; loading waits for load().
     */
    SolriviaGoogleAdsAdapterInterstitial(
            @NonNull MediationInterstitialAdConfiguration configuration,
            @NonNull MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> callback,
            @NonNull SdkPlugin mediation
    ) {
        this.configuration = configuration;
        this.callback = callback;
        this.mediation = mediation;
        this.errorDomain = GoogleAdsAdapterConstants.errorDomainFor(mediation);
    }
}
