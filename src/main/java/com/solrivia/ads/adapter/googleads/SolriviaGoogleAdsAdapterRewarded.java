/*
 * Adapts a Solrivia RewardedAd to the Google Mobile Ads mediation rewarded contract, in the same
 * load-then-show order as the interstitial. load() builds the ad on the UI thread from the
 * application context, attaches failure and loaded listeners, and requests a load whose result
 * arrives as an interstitial result type. Success passes through OptimisticMediationLoad and
 * stores the MediationRewardedAdCallback that onSuccess returns; failures go to onFailure and call
 * destroy(). showAd() posts showOnMain(), which attaches display, click, close, reward and failure
 * listeners that forward to that callback before calling show(). destroy() clears the shared ad
 * and callback fields after a close or any failure.
 */
package com.solrivia.ads.adapter.googleads;

import android.content.Context;
import android.util.Log;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solrivia.mobile.LoadParams;
import com.solrivia.mobile.SdkPlugin;
import com.solrivia.mobile.interstitialads.InterstitialLoadFailure;
import com.solrivia.mobile.interstitialads.InterstitialLoadResult;
import com.solrivia.mobile.interstitialads.InterstitialLoadSuccess;
import com.solrivia.mobile.rewardedads.RewardedAd;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.rewarded.RewardItem;

import kotlin.Unit;

/**
 * Google Mobile Ads mediation rewarded ad backed by a Solrivia RewardedAd. Error codes: 1 for load
 * failure, 2 for show before load or after destroy, 3 for failure during show.
 */
class SolriviaGoogleAdsAdapterRewarded implements MediationRewardedAd {

    private static final String TAG = "SolriviaGoogleAdsAdapterRewarded";
    /**
     * Message reported when showOnMain finds no ad, either before load() created one or after
     * destroy() cleared it.
     */
    private static final String ERROR_AD_NOT_LOADED = "Rewarded ad not loaded";

    @NonNull
    private final MediationRewardedAdConfiguration configuration;

    @NonNull
    private final MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> callback;

    /**
     * Solrivia plugin handle; it tags adapter log calls, derives errorDomain and supplies the
     * optimistic-load setting.
     */
    @NonNull
    private final SdkPlugin mediation;

    /**
     * Domain attached to every AdError from this rewarded ad, computed once in the constructor.
     */
    @NonNull
    private final String errorDomain;

    /**
     * Written by the UI-thread task in load() and by destroy(); volatile so writes on one thread
     * are seen by reads on another, and showOnMain copies it before use.
     */
    @Nullable
    private volatile RewardedAd rewardedAd;

    /**
     * Set only by onSuccess and cleared by destroy(); reward, impression, click, close and
     * show-failure forwarding all depend on it being non-null.
     */
    @Nullable
    private volatile MediationRewardedAdCallback rewardedAdCallback;

    /**
     * Starts one load. No Activity is required, since the ad is built from the application
     * context.
     */
    void load() {
        Log.i(
                TAG,
                "SolriviaAdapterGoogleAds Rewarded bid start"
        );
        GoogleAdsAdapterConstants.logAdapterCall(
                "adapter-load",
                mediation,
                GoogleAdsAdapterConstants.FORMAT_REWARDED
        );

        // PLACEMENT_ID_KEY is preferred and PARAMETER_KEY is the fallback; with neither present,
        // null reaches LoadParamsBuilder unchanged.
        final String placementIdParameter = configuration.getServerParameters().getString(GoogleAdsAdapterConstants.PLACEMENT_ID_KEY);
        final String placementId = placementIdParameter
                != null
                ? placementIdParameter
                : configuration.getServerParameters().getString(GoogleAdsAdapterConstants.PARAMETER_KEY);

        UIThread.runOnUiThread(
                () -> {
                    // The application context is passed, so the Activity the configuration may
                    // hold is not handed to the ad.
                    rewardedAd = new RewardedAd(
                            configuration.getContext().getApplicationContext()
                    );

                    final LoadParams loadParams = LoadParamsBuilder.build(placementId);

                    // The load-time failure listener reports through the load callback with
                    // ERROR_CODE_LOAD_FAILED, then destroys the ad.
                    rewardedAd.setOnFailed(
                            (String error) -> {
                                Log.i(
                                        TAG,
                                        "SolriviaAdapterGoogleAds Rewarded failure " + error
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
                    // both paths use the same mode.
                    final boolean optimisticLoad = SolriviaGoogleAdsMediationAdapter.isOptimisticLoadEnabled(mediation);

                    rewardedAd.setOnLoaded(
                            () -> {
                                // The creative-loaded event and the bid result each give
                                // OptimisticMediationLoad a success action with the same flag; the
                                // choice of which one calls onSuccess is made there.
                                OptimisticMediationLoad.onCreativeLoaded(
                                        optimisticLoad,
                                        () -> {
                                            Log.i(
                                                    TAG,
                                                    "SolriviaAdapterGoogleAds Rewarded loaded"
                                            );

                                            UIThread.runOnUiThread(
                                                    () -> rewardedAdCallback = callback.onSuccess(
                                                            SolriviaGoogleAdsAdapterRewarded.this
                                                    )
                                            );
                                        }
                                );

                                return Unit.INSTANCE;
                            }
                    );

                    // RewardedAd.load reports through the interstitial result types, so success
                    // and failure are checked against InterstitialLoadSuccess and
                    // InterstitialLoadFailure.
                    rewardedAd.load(
                            loadParams,
                            (InterstitialLoadResult interstitialLoadResult) -> {
                                // The result is handled in a single UI-thread task, so the success
                                // action calls onSuccess directly with no further post.
                                UIThread.runOnUiThread(
                                        () -> {
                                            if (interstitialLoadResult instanceof InterstitialLoadSuccess) {
                                                Log.i(
                                                        TAG,
                                                        "SolriviaAdapterGoogleAds Rewarded bid success optimistic_load=" + optimisticLoad
                                                );

                                                OptimisticMediationLoad.onBidSuccess(
                                                        optimisticLoad,
                                                        () -> rewardedAdCallback = callback.onSuccess(
                                                                SolriviaGoogleAdsAdapterRewarded.this
                                                        )
                                                );
                                            } else {
                                                // Any result other than InterstitialLoadSuccess
                                                // fails the load. A failure object gives its
                                                // message; any other type falls back to
                                                // ERROR_UNKNOWN.
                                                final String error = interstitialLoadResult instanceof InterstitialLoadFailure
                                                        ? ((InterstitialLoadFailure) interstitialLoadResult).getError()
                                                        : GoogleAdsAdapterConstants.ERROR_UNKNOWN;

                                                Log.i(
                                                        TAG,
                                                        "SolriviaAdapterGoogleAds Rewarded bid failure " + error
                                                );

                                                callback.onFailure(
                                                        new AdError(
                                                                GoogleAdsAdapterConstants.ERROR_CODE_LOAD_FAILED,
                                                                error,
                                                                errorDomain
                                                        )
                                                );

                                                // The failure is reported first, then destroy()
                                                // releases the ad, so a later showAd() finds no ad.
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
        // Logs the show request, then runs showOnMain on the UI thread, where the shared fields
        // are read.
        GoogleAdsAdapterConstants.logAdapterCall(
                "adapter-show",
                mediation,
                GoogleAdsAdapterConstants.FORMAT_REWARDED
        );

        UIThread.runOnUiThread(
                this::showOnMain
        );
    }

    /**
     * Attaches every show-time listener just before show(), so events forward to the callback
     * stored at load success.
     */
    @MainThread
    void showOnMain() {
        final RewardedAd localRewardedAd = rewardedAd;

        // No ad means load() has not created one yet or destroy() has run. The not-loaded error is
        // sent only if a callback exists, so after destroy(), which clears both fields, the call
        // ends with the log line.
        if (localRewardedAd == null) {
            Log.i(
                    TAG,
                    "SolriviaAdapterGoogleAds Rewarded failed to show " + ERROR_AD_NOT_LOADED
            );

            final MediationRewardedAdCallback callbackSnapshot = rewardedAdCallback;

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

        localRewardedAd.setOnDisplayed(
                () -> {
                    Log.i(
                            TAG,
                            "SolriviaAdapterGoogleAds Rewarded displayed"
                    );

                    // A display is reported first as an impression and then as onAdOpened, both
                    // inside one UI-thread task.
                    if (rewardedAdCallback != null) {
                        UIThread.runOnUiThread(
                                () -> {
                                    rewardedAdCallback.reportAdImpression();
                                    rewardedAdCallback.onAdOpened();
                                }
                        );
                    }

                    return Unit.INSTANCE;
                }
        );

        localRewardedAd.setOnClicked(
                () -> {
                    Log.i(
                            TAG,
                            "SolriviaAdapterGoogleAds Rewarded clicked"
                    );

                    if (rewardedAdCallback != null) {
                        UIThread.runOnUiThread(
                                () -> rewardedAdCallback.reportAdClicked()
                        );
                    }

                    return Unit.INSTANCE;
                }
        );

        localRewardedAd.setOnClosed(
                () -> {
                    Log.i(
                            TAG,
                            "SolriviaAdapterGoogleAds Rewarded closed"
                    );

                    if (rewardedAdCallback != null) {
                        UIThread.runOnUiThread(
                                () -> rewardedAdCallback.onAdClosed()
                        );
                    }

                    // Closing ends this ad: destroy() releases it and clears the callback, so a
                    // later showAd() takes the not-loaded branch.
                    destroy();

                    return Unit.INSTANCE;
                }
        );

        // The reward event is forwarded only while a callback exists; a reward raised after
        // destroy() is logged and dropped.
        localRewardedAd.setOnRewarded(
                () -> {
                    Log.i(
                            TAG,
                            "SolriviaAdapterGoogleAds Rewarded rewarded"
                    );

                    if (rewardedAdCallback != null) {
                        UIThread.runOnUiThread(
                                () -> rewardedAdCallback.onUserEarnedReward(
                                        new RewardItem() {
                                            @NonNull
                                            @Override
                                            public String getType() {
                                                return GoogleAdsAdapterConstants.REWARD_TYPE_DEFAULT;
                                            }

                                            @Override
                                            public int getAmount() {
                                                return GoogleAdsAdapterConstants.REWARD_AMOUNT_DEFAULT;
                                            }
                                        }
                                )
                        );
                    }

                    return Unit.INSTANCE;
                }
        );

        // Failures at show time go to onAdFailedToShow with ERROR_CODE_SHOW_FAILED instead of the
        // load callback, and the ad is then destroyed.
        localRewardedAd.setOnFailed(
                (String error) -> {
                    Log.i(
                            TAG,
                            "SolriviaAdapterGoogleAds Rewarded failed to show " + error
                    );

                    if (rewardedAdCallback != null) {
                        UIThread.runOnUiThread(
                                () -> rewardedAdCallback.onAdFailedToShow(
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

        // show() is called last so that every listener above is already attached when the first
        // event is raised.
        localRewardedAd.show();
    }

    /**
     * Called after a close, a load failure or a show failure. It destroys the RewardedAd before
     * dropping the reference and clears the Google callback; a repeated call finds the ad already
     * null and only clears the callback again.
     */
    void destroy() {
        if (rewardedAd != null) {
            rewardedAd.destroy();
            rewardedAd = null;
        }

        rewardedAdCallback = null;
    }

    /**
     * Only stores its arguments and derives errorDomain; loading starts when load() is called.
     */
    SolriviaGoogleAdsAdapterRewarded(
            @NonNull MediationRewardedAdConfiguration configuration,
            @NonNull MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> callback,
            @NonNull SdkPlugin mediation
    ) {
        this.configuration = configuration;
        this.callback = callback;
        this.mediation = mediation;
        this.errorDomain = GoogleAdsAdapterConstants.errorDomainFor(mediation);
    }
}
