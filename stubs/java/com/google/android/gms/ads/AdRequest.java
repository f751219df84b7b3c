/* Stand-in for the Google Mobile Ads SDK (see README): only the members this project calls. */
package com.google.android.gms.ads;

public class AdRequest {
    /** The code of a load that names no ad unit. */
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
