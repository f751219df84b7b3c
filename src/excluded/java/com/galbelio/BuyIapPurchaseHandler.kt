/*
 * Handles the result of a one-time (INAPP) purchase flow. A non-OK response or an empty purchase
 * list closes the billing connection and reports error -1. Otherwise the first purchase and the
 * product details held in the shared Ref go to the manager's sendPurchaseDataSuspend. The outcome
 * then goes to BuyIapSuccessHandler or BuyIapErrorHandler. The Ref holders let this handler read a
 * client and product that were set elsewhere.
 */
package com.galbelio

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.galbelio.pojo.Meta
import kotlin.jvm.internal.Ref

internal class BuyIapPurchaseHandler(
    private val billingResult: BillingResult,
    private val purchases: List<Purchase>?,
    private val billingClient: Ref.ObjectRef<BillingClient?>,
    private val manager: GalbeLioManagerExtended,
    private val product: Ref.ObjectRef<ProductDetails?>,
    private val meta: Meta?,
    private val onError: (Int, String) -> Unit,
    private val onSuccess: (purchases: List<com.galbelio.pojo.Purchase>, purchasedStatuses: Any) -> Unit
) {
    suspend fun run() {
        // A null or empty purchase list is treated like any non-OK code, so every such case
        // reports the same -1 cancel message.
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK || purchases.isNullOrEmpty()) {
            billingClient.element?.let { bcl -> manager.closeConnection(billingClient = bcl) }
            onError(-1, "User canceled purchase")
            return
        }
        // If the client Ref has been cleared by now, run returns without invoking either callback.
        val client = billingClient.element ?: return
        manager.sendPurchaseDataSuspend(
            billingClient = client,
            contentType = ContentType.INAPP,
            purchase = purchases[0],
            productDetails = product.element,
            meta = meta
        ).exec(
            successCallback = BuyIapSuccessHandler(billingClient, manager, onSuccess, purchases),
            failureCallback = BuyIapErrorHandler(billingClient, manager, onError)
        )
    }
}
