/* Stand-in for the Google Mobile Ads SDK (see README): only the members this project calls. */
package com.google.android.gms.ads;

/**
 * The placeholder ad network behind every format: an ad loads for any ad unit id and a load that
 * names none fails. Ads are served by AdMob itself, and each impression earns 12500 micros
 * (estimated).
 */
public final class Placeholder {
    private Placeholder() {
    }

    /** Why a load of the ad unit fails, or null when it is served. */
    public static LoadAdError check(String adUnitId) {
        return adUnitId == null || adUnitId.isEmpty()
                ? new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Missing ad unit ID.", "com.google.android.gms.ads")
                : null;
    }

    public static ResponseInfo responseInfo() {
        return new ResponseInfo("com.google.ads.mediation.admob.AdMobAdapter");
    }

    public static AdValue value() {
        return new AdValue(1, 12_500);
    }
}
