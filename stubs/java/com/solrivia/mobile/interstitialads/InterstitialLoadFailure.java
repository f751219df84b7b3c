/* Stand-in for the Solrivia Mobile SDK (see README): only the members this project calls. */
package com.solrivia.mobile.interstitialads;

public final class InterstitialLoadFailure extends InterstitialLoadResult {
    private final String error;

    public InterstitialLoadFailure(String error) {
        this.error = error;
    }

    public String getError() {
        return error;
    }
}
