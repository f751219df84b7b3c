/* Stand-in for the Solrivia Mobile SDK (see README): only the members this project calls. */
package com.solrivia.mobile;

/** What an ad load asks for: the placement. */
public final class LoadParams {
    private final String placementId;

    public LoadParams(String placementId) {
        this.placementId = placementId;
    }

    public String getPlacementId() {
        return placementId;
    }
}
