/*
 * Reports each unacknowledged subscription purchase to the backend through the manager, paired
 * with the fetched details of its first product id. It then closes the billing connection. Finally
 * it hands every purchase, acknowledged or not, to the success callback.
 */
package com.galbelio

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase as BillingClientPurchase
import com.galbelio.pojo.InApp
import com.galbelio.pojo.Purchase
import com.galbelio.pojo.RequestResponse
import com.galbelio.utils.introductoryPrice
import kotlinx.coroutines.CoroutineScope

internal class SubsPurchaseSender(
    private val manager: GalbeLioManagerExtended,
    private val purchases: List<BillingClientPurchase>,
    private val onSendPurchaseResult: (RequestResponse) -> Unit,
    private val client: BillingClient,
    private val onSuccess: (List<Purchase>) -> Unit
) {
    suspend operator fun invoke(scope: CoroutineScope, productDetails: List<ProductDetails>) {
        // Only unacknowledged purchases are reported, once per matching product details entry
        purchases.forEach { purchase ->
            if (!purchase.isAcknowledged) {
                productDetails.forEach subDetails@{ details ->
                    if (details.productId != purchase.products[0]) {
                        return@subDetails
                    }
                    // The trial flag is true when the details give a non-empty introductory price.
                    // If getMeta() returns null, the safe call leaves meta null and it is sent
                    // that way.
                    val meta = manager.getMeta()?.copy(
                        isTrial = details.introductoryPrice().isNotEmpty()
                    )
                    val response = manager.sendPurchaseData(
                        Purchase(purchase),
                        InApp(purchase.products[0], details),
                        meta
                    )
                    onSendPurchaseResult.invoke(response)
                }
            }
        }
        manager.closeConnection(client)
        onSuccess.invoke(purchases.map { Purchase(it) })
    }
}
