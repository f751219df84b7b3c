/*
 * Hears initConnection's outcome, the connected client or its setup error, and each later purchase
 * update, whose list may be null.
 */
package com.galbelio.callback

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.galbelio.Result

interface GalbeLioCallback {
    fun onResult(result: Result<BillingClient>)

    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}
