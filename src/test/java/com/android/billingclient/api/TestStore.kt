/*
 * Lets a test set what the billing client's store owns and how checkout answers, then read back
 * what the last billing flow asked for. own puts a purchase in both the owned list and the
 * history. pay makes checkout record the flow and return a purchase of the flow's first product.
 */
package com.android.billingclient.api

import org.json.JSONArray
import org.json.JSONObject

/** Test-only access to the billing stand-in's store: purchases owned, and a user who pays. */
object TestStore {
    var lastFlow: BillingFlowParams? = null

    fun reset() {
        BillingClient.owned.clear()
        BillingClient.history.clear()
        // A checkout that yields no purchase: without pay, a buy is expected to fail with code 1.
        BillingClient.checkout = BillingClient.Checkout { null }
        lastFlow = null
    }

    /**
     * orderId is GPA. plus the token, and purchaseState is 4 when pending, else 0.
     */
    fun purchase(productId: String, token: String, pending: Boolean = false): Purchase = Purchase(
        JSONObject().put("orderId", "GPA.$token").put("productIds", JSONArray().put(productId))
            .put("purchaseToken", token).put("purchaseState", if (pending) 4 else 0).toString(), ""
    )

    fun own(purchase: Purchase) {
        BillingClient.owned.add(purchase)
        BillingClient.history.add(purchase)
    }

    /** The user pays for what the flow shows; pending purchases stay unpaid at the bank. */
    fun pay(token: String, pending: Boolean = false) {
        BillingClient.checkout = BillingClient.Checkout { params ->
            lastFlow = params
            purchase(params.productDetailsParamsList[0].productDetails.productId, token, pending)
        }
    }

    fun ownedTokens(): List<String> = BillingClient.owned.map { it.purchaseToken }

    fun acknowledged(token: String) = BillingClient.owned.any { it.purchaseToken == token && JSONObject(it.originalJson).optBoolean("acknowledged") }

    fun offerToken() = lastFlow?.productDetailsParamsList?.get(0)?.offerToken

    fun update() = lastFlow?.subscriptionUpdateParams?.let { it.oldPurchaseToken to it.replacementMode }

    fun accountIds() = lastFlow?.let { it.obfuscatedAccountId to it.obfuscatedProfileId }
}
