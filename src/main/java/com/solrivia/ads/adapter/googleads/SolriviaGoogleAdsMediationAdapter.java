/*
 * A Google Mobile Ads mediation adapter that starts the Solrivia SDK and serves banner,
 * interstitial and rewarded loads, by default for AdMob or for another plugin through the
 * protected constructor. setInitParams must store params before the framework calls initialize,
 * otherwise initialization fails at once. initialize starts the SDK, reads the plugin's
 * optimistic-load flag into a static field, and reports the outcome on the main thread. Each load
 * first pushes merged privacy settings to the SDK. It then destroys any earlier ad held under the
 * same placement key, replaces it with a new one and starts that load.
 */
package com.solrivia.ads.adapter.googleads;

import android.content.Context;
import android.util.Log;

import com.solrivia.mobile.SolriviaMobile;
import com.solrivia.mobile.InitFailure;
import com.solrivia.mobile.InitParams;
import com.solrivia.mobile.InitResult;
import com.solrivia.mobile.InitSuccess;
import com.solrivia.mobile.PrivacyParams;
import com.solrivia.mobile.SdkPlugin;
import com.google.android.gms.ads.VersionInfo;
import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdConfiguration;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

public class SolriviaGoogleAdsMediationAdapter extends Adapter {
    /**
     * The adapter reports the SDK's own version string, so getVersionInfo and getSDKVersionInfo
     * parse the same value.
     */
    public static final String ADAPTER_VERSION = SolriviaMobile.getVERSION();

    private static final String TAG = SolriviaGoogleAdsMediationAdapter.class.getSimpleName();
    /**
     * Flag keys resolved via {@link SolriviaMobile#getFlag}.
     */
    static final String FLAG_ADMOB_OPTIMISTIC_LOAD = "admob_optimistic_load";
    static final String FLAG_GAM_OPTIMISTIC_LOAD = "gam_optimistic_load";

    /**
     * These are static and volatile because the flag callback writes them and
     * isOptimisticLoadEnabled reads them, across all adapter instances. Each stays false until its
     * flag arrives.
     */
    private static volatile boolean admobOptimisticLoad = false;
    private static volatile boolean gamOptimisticLoad = false;

    private static final String ERROR_SDK_INIT_FAILED = "Solrivia SDK initialization failed";
    /**
     * This is the map key when the server parameters carry neither placement_id nor parameter, so
     * all such requests share one slot per format.
     */
    private static final String DEFAULT_KEY = "<default>";
    /**
     * Static, so the value set through setInitParams before the framework creates any adapter
     * instance is seen by every instance.
     */
    private static volatile InitParams initParams;
    /**
     * Each format keeps its own map from placement key to ad, with at most one entry per key,
     * because each load destroys and replaces the previous one.
     */
    private final Map<String, SolriviaGoogleAdsAdapterBanner> bannerAdMap = new HashMap<>();
    private final Map<String, SolriviaGoogleAdsAdapterInterstitial> interstitialAdMap = new HashMap<>();
    private final Map<String, SolriviaGoogleAdsAdapterRewarded> rewardedAdMap = new HashMap<>();
    // Mediation plugin on whose behalf this adapter runs.
    protected final SdkPlugin mediation;

    protected SolriviaGoogleAdsMediationAdapter(SdkPlugin mediation) {
        this.mediation = mediation;
    }

    public SolriviaGoogleAdsMediationAdapter() {
        this(SdkPlugin.ADMOB);
    }

    public static void setInitParams(InitParams params) {
        // Trimming happens before the empty check, so a whitespace-only key is rejected: "  "
        // becomes "" and throws.
        String key = params.getKey().trim();
        if (key.isEmpty()) {
            throw new IllegalArgumentException(
                    "App key is missing or empty. Provide it via "
                            + "InitParams(key, ...). You can find your app_key "
                            + "in your seller account at monetize.example.");
        }
        // The stored copy carries the trimmed key together with the caller's privacy params and
        // custom props.
        SolriviaGoogleAdsMediationAdapter.initParams = new InitParams(key, params.getPrivacyParams(), params.getCustomProps());
    }

    @Override
    public void initialize(Context context, InitializationCompleteCallback initializationCompleteCallback, List<MediationConfiguration> list) {
        // The volatile field is read once into a local, so the null check and SDK initialization
        // see the same value.
        InitParams initParams = SolriviaGoogleAdsMediationAdapter.initParams;

        if (initParams == null) {
            // Explicit InitParams set via SolriviaGoogleAdsMediationAdapter.setInitParams
            // is required.
            String errorMessage = "InitParams are missing. Set them via " +
                    "SolriviaMediationAdapter.setInitParams(InitParams(...)) " +
                    "before mediation setup.";
            Log.w(TAG, errorMessage);
            initializationCompleteCallback.onInitializationFailed(errorMessage);
            return;
        }

        // Registers the plugin this adapter runs for before the SDK is initialized.
        SolriviaMobile.setSdkPlugin(mediation);
        SolriviaMobile.initialize(context, initParams, (InitResult result) -> {
            if (result instanceof InitSuccess) {
                String flagKey = mediation == SdkPlugin.GAM
                        ? FLAG_GAM_OPTIMISTIC_LOAD
                        : FLAG_ADMOB_OPTIMISTIC_LOAD;
                // Success is reported only from inside the flag callback, so the flag is already
                // stored when onInitializationSucceeded is posted. Both the flag key and the
                // target field follow the plugin: GAM, or AdMob for every other plugin.
                SolriviaMobile.getFlag(flagKey, (String flagValue) -> {
                    // For example, " On " is trimmed and lowercased to "on" and enables the flag,
                    // while null or "0" leaves it false.
                    boolean enabled = OptimisticMediationLoad.isFlagEnabled(flagValue);
                    if (mediation == SdkPlugin.GAM) {
                        gamOptimisticLoad = enabled;
                    } else {
                        admobOptimisticLoad = enabled;
                    }
                    Log.i(TAG, flagKey + "=" + enabled);
                    // UIThread runs this inline when already on the main thread and posts it
                    // otherwise.
                    UIThread.runOnUiThread(initializationCompleteCallback::onInitializationSucceeded);
                    return Unit.INSTANCE;
                });
            } else {
                // Any result other than InitSuccess counts as failure. The message keeps the
                // generic text unless the result is an InitFailure with a non-null error.
                UIThread.runOnUiThread(() -> {
                    String errorMessage = ERROR_SDK_INIT_FAILED;
                    if (result instanceof InitFailure) {
                        InitFailure failure = (InitFailure) result;
                        if (failure.getError() != null) {
                            errorMessage = failure.getError();
                        }
                    }
                    initializationCompleteCallback.onInitializationFailed(errorMessage);
                });
            }
            // A Kotlin function type written as a Java lambda must return Unit.INSTANCE.
            return Unit.INSTANCE;
        });
    }

    /**
     * Returns false for a plugin until its flag has been fetched after a successful initialize.
     * Every non-GAM plugin shares the AdMob field.
     */
    static boolean isOptimisticLoadEnabled(SdkPlugin plugin) {
        return plugin == SdkPlugin.GAM ? gamOptimisticLoad : admobOptimisticLoad;
    }

    @Override
    public VersionInfo getVersionInfo() {
        String[] versionParts = ADAPTER_VERSION.split("\\.");
        if (versionParts.length >= 3) {
            int major = Integer.parseInt(versionParts[0]);
            int minor = Integer.parseInt(versionParts[1]);
            int micro = Integer.parseInt(versionParts[2]);
            return new VersionInfo(major, minor, micro);
        }
        return new VersionInfo(0, 0, 0);
    }

    @Override
    public VersionInfo getSDKVersionInfo() {
        // Same parsing as getVersionInfo, applied to the SDK version string read again.
        String[] versionParts = SolriviaMobile.getVERSION().split("\\.");
        if (versionParts.length >= 3) {
            int major = Integer.parseInt(versionParts[0]);
            int minor = Integer.parseInt(versionParts[1]);
            int micro = Integer.parseInt(versionParts[2]);
            return new VersionInfo(major, minor, micro);
        }
        return new VersionInfo(0, 0, 0);
    }

    @Override
    public void loadBannerAd(MediationBannerAdConfiguration mediationBannerAdConfiguration, MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> mediationAdLoadCallback) {
        // Privacy is rebuilt on every load, so the latest Google request configuration reaches the
        // SDK before the ad is requested.
        applyGoogleAdsPrivacy();
        String key = getPlacementKey(mediationBannerAdConfiguration);
        // The older banner for this placement is destroyed and removed before the new one is
        // stored, so only the newest stays tracked.
        SolriviaGoogleAdsAdapterBanner banner = this.bannerAdMap.get(key);
        if (banner != null) {
            banner.destroy();
            this.bannerAdMap.remove(key);
        }
        SolriviaGoogleAdsAdapterBanner newBanner = new SolriviaGoogleAdsAdapterBanner(mediationBannerAdConfiguration, mediationAdLoadCallback, mediation);
        this.bannerAdMap.put(key, newBanner);
        newBanner.load();
    }

    @Override
    public void loadInterstitialAd(MediationInterstitialAdConfiguration mediationInterstitialAdConfiguration, MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> mediationAdLoadCallback) {
        // Same refresh, replace and load sequence as banners, using the interstitial map.
        applyGoogleAdsPrivacy();
        String key = getPlacementKey(mediationInterstitialAdConfiguration);
        SolriviaGoogleAdsAdapterInterstitial ad = this.interstitialAdMap.get(key);
        if (ad != null) {
            ad.destroy();
            this.interstitialAdMap.remove(key);
        }
        SolriviaGoogleAdsAdapterInterstitial newAd = new SolriviaGoogleAdsAdapterInterstitial(mediationInterstitialAdConfiguration, mediationAdLoadCallback, mediation);
        this.interstitialAdMap.put(key, newAd);
        newAd.load();
    }

    @Override
    public void loadRewardedAd(MediationRewardedAdConfiguration mediationRewardedAdConfiguration, MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> mediationAdLoadCallback) {
        // Same sequence again for rewarded ads, with their own map, so keys never collide across
        // formats.
        applyGoogleAdsPrivacy();
        String key = getPlacementKey(mediationRewardedAdConfiguration);
        SolriviaGoogleAdsAdapterRewarded ad = this.rewardedAdMap.get(key);
        if (ad != null) {
            ad.destroy();
            this.rewardedAdMap.remove(key);
        }
        SolriviaGoogleAdsAdapterRewarded newAd = new SolriviaGoogleAdsAdapterRewarded(mediationRewardedAdConfiguration, mediationAdLoadCallback, mediation);
        this.rewardedAdMap.put(key, newAd);
        newAd.load();
    }

    /**
     * The key is resolved in this order: placement_id, then parameter, then "<default>". For
     * example, with only parameter="abc" set the key is "abc".
     */
    private static String getPlacementKey(MediationAdConfiguration config) {
        String placementKey = config.getServerParameters().getString(GoogleAdsAdapterConstants.PLACEMENT_ID_KEY);
        if (placementKey == null) placementKey = config.getServerParameters().getString(GoogleAdsAdapterConstants.PARAMETER_KEY);
        if (placementKey == null) placementKey = DEFAULT_KEY;
        return placementKey;
    }

    private static void applyGoogleAdsPrivacy() {
        // Loads that arrive before the SDK reports initialized go ahead without a privacy update.
        if (!SolriviaMobile.isInitialized()) {
            Log.w(TAG, "Privacy update skipped: SolriviaMobile is not initialized.");
            return;
        }
        InitParams params = SolriviaGoogleAdsMediationAdapter.initParams;
        // Starts from the tags in Google's global configuration and passes the privacy params from
        // setInitParams to withOverlay. With no InitParams the overlay is null.
        PrivacyParams googleAdsPrivacy = GoogleAdsPrivacyHelper.buildPrivacyParamsFromGoogleAds();
        PrivacyParams overlay = params != null ? params.getPrivacyParams() : null;
        PrivacyParams merged = googleAdsPrivacy.withOverlay(overlay);
        SolriviaMobile.setPrivacyParams(merged);
    }
}
