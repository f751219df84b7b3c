/* Stand-in for the Play Billing client API (see README): only the members this project calls. */
package com.android.billingclient.api;

/** A past purchase, kept by the store after it is consumed. */
public class PurchaseHistoryRecord {
    private final String originalJson;
    private final String signature;

    public PurchaseHistoryRecord(String originalJson, String signature) {
        this.originalJson = originalJson;
        this.signature = signature;
    }
}
