/* Stand-in for the Solrivia Mobile SDK (see README): only the members this project calls. */
package com.solrivia.mobile.bannerads;

public final class BannerLoadFailure extends BannerLoadResult {
    private final String error;

    public BannerLoadFailure(String error) {
        this.error = error;
    }

    public String getError() {
        return error;
    }
}
