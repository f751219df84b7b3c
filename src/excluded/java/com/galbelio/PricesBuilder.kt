/*
 * Turns fetched product details into Product entries in the order of productIds. A detail with a
 * one-time offer becomes an InApp, and one with subscription offers becomes a Subscription, so a
 * single detail can yield both. All subscriptions share one free-trial flag. The connection is
 * closed before onSuccess gets the list.
 */
package com.galbelio

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.PurchaseHistoryRecord
import com.galbelio.pojo.InApp
import com.galbelio.pojo.Product
import com.galbelio.pojo.Subscription
import com.galbelio.utils.freeTrialPeriod

internal class PricesBuilder(
    private val products: List<ProductDetails>,
    private val productIds: ArrayList<String>,
    private val extended: GalbeLioManagerExtended,
    private val client: BillingClient,
    private val onSuccess: ((ArrayList<Product>) -> Unit)) {
    fun build(history: List<PurchaseHistoryRecord>?) {
        // True if any product has a free trial period, so one trial subscription among three
        // enables the flag for all three.
        var freeTrial = products.any { freeTrialPeriod(it) != null }
        // No free trial if any of these products was bought before
        if (history?.any { r -> r.products.any { p -> products.any { it.productId == p } } } == true) {
            freeTrial = false
        }
        val result = arrayListOf<Product>()
        productIds.forEach { id ->
            val d = products.firstOrNull { it.productId == id }
            // Ids with no matching detail produce no entry.
            if (d != null) {
                d.oneTimePurchaseOfferDetails?.let { result.add(InApp(id, d)) }
                d.subscriptionOfferDetails?.let { result.add(Subscription(id, d, freeTrial)) }
            }
        }
        extended.closeConnection(client)
        onSuccess(result)
    }
}
