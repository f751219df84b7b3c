/*
 * Sends one restore request for all given purchases, using the manager's meta with the trial flag
 * cleared and the caller's source and billing params set. The response then goes to
 * RestorePurchasesSuccess or RestorePurchasesFailure.
 */
package com.galbelio

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.CoroutineScope

internal class RestorePurchasesCollector(
    private val manager: GalbeLioManagerExtended,
    private val source: String,
    private val billingParams: String,
    private val client: BillingClient,
    private val onError: (Int, String) -> Unit,
    private val onSuccess: (Any) -> Unit
) {
    suspend operator fun invoke(scope: CoroutineScope, purchases: List<Purchase>) {
        // Unlike the subscription path, an empty list counts as an error. The connection is closed
        // first, then code -1 is reported.
        if (purchases.isEmpty()) {
            manager.closeConnection(client)
            onError.invoke(-1, "Empty purchases list")
            return
        }
        val meta = manager.getMeta()?.copy(
            isTrial = false,
            source = source,
            billingparams = billingParams
        )
        val restorePurchasesResponse =
            manager.restorePurchasesSuspend(ArrayList(purchases), meta)
        val onSuccess = RestorePurchasesSuccess(manager, client, onSuccess)
        val onFailure = RestorePurchasesFailure(manager, client, onError)
        restorePurchasesResponse.exec(onSuccess::invoke, onFailure::invoke)
    }
}
