package com.solrivia.ads.adapter.googleads;

import com.solrivia.mobile.LoadParams;

/**
 * Builds the SDK's load request for an ad source's placement.
 */
final class LoadParamsBuilder {
    private LoadParamsBuilder() {}

    static LoadParams build(String placementId) {
        return new LoadParams(placementId);
    }
}
