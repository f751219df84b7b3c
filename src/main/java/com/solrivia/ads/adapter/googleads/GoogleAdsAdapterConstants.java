package com.solrivia.ads.adapter.googleads;

import com.solrivia.mobile.SolriviaMobile;
import com.solrivia.mobile.SdkPlugin;
import com.solrivia.mobile.logger.LogSource;

import java.util.HashMap;
import java.util.Map;

public class GoogleAdsAdapterConstants {
    // Adapter-wide constants and logging helpers shared by AdMob and GAM.
    public static final String PLACEMENT_ID_KEY = "placement_id";
    /**
     * Fallback server-parameter key, read only when "placement_id" is absent.
     */
    public static final String PARAMETER_KEY = "parameter";
    static final String ERROR_REQUIRES_ACTIVITY_CONTEXT = "Solrivia requires Activity context";

    static final String ERROR_AD_TYPE_NOT_SUPPORTED = "Not supported";
    static final String ERROR_UNKNOWN = "Unknown error";
    static final int ERROR_CODE_AD_TYPE_NOT_SUPPORTED = 103;
    static final int ERROR_CODE_CONTEXT = 0;
    static final int ERROR_CODE_LOAD_FAILED = 1;
    static final int ERROR_CODE_NOT_LOADED = 2;
    static final int ERROR_CODE_SHOW_FAILED = 3;

    /**
     * Format strings are sent as the "format" value in logAdapterCall events.
     */
    static final String FORMAT_BANNER = "banner";
    static final String FORMAT_INTERSTITIAL = "interstitial";
    static final String FORMAT_REWARDED = "rewarded";

    static final String ERROR_DOMAIN_GAM = "Solrivia-GAM";

    static final String ERROR_DOMAIN_ADMOB = "Solrivia-AdMob";

    /** Default reward fields. */
    static final int REWARD_AMOUNT_DEFAULT = 1;
    static final String REWARD_TYPE_DEFAULT = "";

    private GoogleAdsAdapterConstants() {}

    /**
     * Sends an adapter event to the SDK logger, tagged with the mediation plugin name and the
     * ad format. GAM events use the GAM adapter log source, everything else the AdMob one.
     */
    static void logAdapterCall(String eventName, SdkPlugin plugin, String format) {
        // The plugin must be non-null. Its plugin name and the format string are the only event
        // parameters.
        Map<String, String> params = new HashMap<>();
        params.put("mediation", plugin.getPluginName());
        params.put("format", format);
        SolriviaMobile.sendEvent(
                eventName,
                params,
                plugin == SdkPlugin.GAM ? LogSource.GAM_ADAPTER : LogSource.ADMOB_ADAPTER);
    }

    /**
     * Only GAM gets its own domain. Every other plugin, AdMob included, reports as
     * "Solrivia-AdMob".
     */
    static String errorDomainFor(SdkPlugin plugin) {
        return plugin == SdkPlugin.GAM ? ERROR_DOMAIN_GAM : ERROR_DOMAIN_ADMOB;
    }
}
