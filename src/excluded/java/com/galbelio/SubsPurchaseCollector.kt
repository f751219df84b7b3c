/*
 * Handles a batch of subscription purchases. It gathers every product id they hold and fetches the
 * matching subscription details through the manager. It then passes the fetch result either to
 * SubsPurchaseSender, which reports and finishes, or to SubsPurchaseFailure.
 */
package com.galbelio

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase as BillingClientPurchase
import com.galbelio.pojo.Purchase
import com.galbelio.pojo.RequestResponse
import kotlinx.coroutines.CoroutineScope

internal class SubsPurchaseCollector(
    private val manager: GalbeLioManagerExtended,
    private val client: BillingClient,
    private val onSuccess: (List<Purchase>) -> Unit,
    private val onSendPurchaseResult: (RequestResponse) -> Unit,
    private val onError: (Int, String) -> Unit
) {
    suspend operator fun invoke(scope: CoroutineScope, purchases: List<BillingClientPurchase>) {
        // An empty batch skips the fetch. It closes the client connection and reports an empty
        // list as success.
        if (purchases.isEmpty()) {
            manager.closeConnection(client)
            onSuccess.invoke(emptyList())
            return
        }
        // A purchase can list several product ids, so all of them are added to one list for a
        // single fetch; repeats are kept.
        val skusPurchases = arrayListOf<String>()
        purchases.forEach {
            skusPurchases.addAll(it.products)
        }
        val fetchedProductsResult =
            manager.fetchProductsSuspend(client, skusPurchases, ContentType.SUBS)

        val onSuccess = SubsPurchaseSender(
            manager,
            purchases,
            onSendPurchaseResult,
            client,
            onSuccess
        )
        val onFailure = SubsPurchaseFailure(manager, client, onError)
        fetchedProductsResult.exec(onSuccess::invoke, onFailure::invoke)
    }
}
