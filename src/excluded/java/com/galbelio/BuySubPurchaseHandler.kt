/*
 * Handles the result of a subscription (SUBS) purchase flow. It follows the same gate as the
 * in-app case: a non-OK response or no purchases closes the connection and reports -1. On success
 * the first purchase is sent through sendPurchaseDataSuspend with the product details from the
 * shared Ref. BuySubSuccessHandler gets the product Ref, productId, the full purchase list and
 * onError, so it can build the subscription result or still report a failure.
 */
package com.galbelio

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.galbelio.pojo.Meta
import com.galbelio.pojo.Product
import kotlin.jvm.internal.Ref

internal class BuySubPurchaseHandler(
    private val billingResult: BillingResult,
    private val purchases: List<Purchase>?,
    private val billingClient: Ref.ObjectRef<BillingClient?>,
    private val manager: GalbeLioManagerExtended,
    private val product: Ref.ObjectRef<ProductDetails?>,
    private val meta: Meta?,
    private val onError: (Int, String) -> Unit,
    private val onSuccess: (subscription: Product, purchases: List<com.galbelio.pojo.Purchase>, purchasedStatuses: Any) -> Unit,
    private val productId: String
) {
    suspend fun run() {
        // Any non-OK code, not just a user cancellation, produces the same -1 message.
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK || purchases.isNullOrEmpty()) {
            billingClient.element?.let { bcl -> manager.closeConnection(billingClient = bcl) }
            onError(-1, "User canceled purchase")
            return
        }
        // A null client ends run silently, and no callback fires.
        val client = billingClient.element ?: return
        // Only purchases[0] is sent; the complete list is handed to the success handler.
        manager.sendPurchaseDataSuspend(
            billingClient = client,
            contentType = ContentType.SUBS,
            purchase = purchases[0],
            productDetails = product.element,
            meta = meta
        ).exec(
            successCallback = BuySubSuccessHandler(billingClient, manager, product, onSuccess, productId, purchases, onError),
            failureCallback = BuySubErrorHandler(billingClient, manager, onError)
        )
    }
}
