/*
 * Reports and consumes in-app purchases that were already fetched, using their product details. A
 * purchase is handled only if it is in the PURCHASED state and a detail matches it. If it is
 * already acknowledged, it goes straight to consumeSuspend. Otherwise it is first sent through
 * sendPurchaseData and consumed only after a successful report, and every report result goes to
 * onSendPurchaseResult. After all purchases are handled, finish closes the connection and passes
 * every purchase to onSuccess.
 */
package com.galbelio

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.galbelio.pojo.InApp
import com.galbelio.pojo.RequestResponse

internal class InAppPurchaseProcessor(
    private val purchases: List<Purchase>,
    private val extended: GalbeLioManagerExtended,
    private val client: BillingClient,
    private val onSendPurchaseResult: ((RequestResponse) -> Unit),
    private val onSuccess: ((List<com.galbelio.pojo.Purchase>) -> Unit)) {
    suspend fun process(details: List<ProductDetails>) {
        if (purchases.isEmpty()) {
            finish()
            return
        }
        purchases.forEach { p ->
            val d = details.lastOrNull { it.productId == p.products[0] }
            // Pending or unmatched purchases are skipped here but still appear in the list given
            // to onSuccess.
            if (d != null && p.purchaseState == Purchase.PurchaseState.PURCHASED) {
                if (p.isAcknowledged) {
                    extended.consumeSuspend(client, p.purchaseToken)
                } else {
                    // Report the purchase first; consume it only once the report succeeded
                    val purchaseModel = com.galbelio.pojo.Purchase(p)
                    val inApp = InApp(p.products[0], d)
                    val res = extended.sendPurchaseData(purchaseModel, inApp, extended.getMeta())
                    if (res.success) {
                        extended.consumeSuspend(client, p.purchaseToken)
                    }
                    onSendPurchaseResult(res)
                }
            }
        }
        // Runs once, after every purchase has been handled, so the connection stays open for all
        // the consumes.
        finish()
    }

    private fun finish() {
        extended.closeConnection(client)
        onSuccess(purchases.map { com.galbelio.pojo.Purchase(it) })
    }
}
