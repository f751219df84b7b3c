/*
 * Collects the product ids of the given purchases, fetches their in-app details, and hands
 * purchases and details to InAppPurchaseProcessor, which closes the connection and calls
 * onSuccess. If the fetch fails, the connection is closed here and onError gets the code and
 * message.
 */
package com.galbelio

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.galbelio.pojo.RequestResponse

internal class InAppsFetcher(
    private val extended: GalbeLioManagerExtended,
    private val client: BillingClient,
    private val onSuccess: ((List<com.galbelio.pojo.Purchase>) -> Unit),
    private val onSendPurchaseResult: ((RequestResponse) -> Unit),
    private val onError: ((code: Int, message: String?) -> Unit)) {
    suspend fun fetch(purchases: List<Purchase>) {
        // With no purchases the fetch is skipped, and onSuccess receives an empty list.
        if (purchases.isEmpty()) {
            extended.closeConnection(client)
            onSuccess(emptyList())
            return
        }
        val productIds = arrayListOf<String>()
        // Every product id of each purchase is added, and repeated ids are kept.
        purchases.forEach { productIds.addAll(it.products) }
        val result = extended.fetchProductsSuspend(client, productIds, ContentType.INAPP)
        result.exec(
            { details ->
                InAppPurchaseProcessor(purchases, extended, client, onSendPurchaseResult, onSuccess).process(details)
            },
            { code, message ->
                extended.closeConnection(client)
                onError(code, message)
            })
    }
}
