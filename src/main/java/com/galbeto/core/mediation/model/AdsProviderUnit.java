/*
 * Carries one ad unit's block id, provider title and placement id, fixed at construction, plus a
 * revenue and precision that stay null until the setters run. onWatched hands the filled unit on,
 * and AdvertLogHelper reads its provider and block id.
 */
package com.galbeto.core.mediation.model;

/**
 * One ad unit of a provider for a placement, with the revenue of its last paid impression.
 */
public class AdsProviderUnit {

    private final String blockId;
    private final String providerTitle;
    private final String placementId;
    /**
     * Kept as the strings given; nothing here parses or checks them.
     */
    private String predicatedRevenue;
    private String predicatedPrecision;

    public AdsProviderUnit(String blockId, String providerTitle, String placementId) {
        this.blockId = blockId;
        this.providerTitle = providerTitle;
        this.placementId = placementId;
    }

    public String getBlockId() {
        return blockId;
    }

    public String getProviderTitle() {
        return providerTitle;
    }

    public String getPlacementId() {
        return placementId;
    }

    public String getPredicatedRevenue() {
        return predicatedRevenue;
    }

    public void setPredicatedRevenue(String predicatedRevenue) {
        this.predicatedRevenue = predicatedRevenue;
    }

    public String getPredicatedPrecision() {
        return predicatedPrecision;
    }

    public void setPredicatedPrecision(String predicatedPrecision) {
        this.predicatedPrecision = predicatedPrecision;
    }
}
