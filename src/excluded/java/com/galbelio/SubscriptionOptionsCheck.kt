/*
 * Decides free-trial eligibility for a group of subscription products and passes the prepared
 * result list through unchanged. Eligibility starts true if any product has a free trial period.
 * It is forced to false when the purchase history holds any of the group's product ids.
 */
package com.galbelio

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.PurchaseHistoryRecord
import com.galbelio.pojo.Product
import com.galbelio.utils.freeTrialPeriod

internal class SubscriptionOptionsCheck(
    private val products: List<ProductDetails>,
    private val onSuccess: (products: List<Product>, isEligibleForFreeTrial: Boolean) -> Unit,
    private val result: List<Product>
) {
    operator fun invoke(purchases: List<PurchaseHistoryRecord>?) {
        var isEligibleForFreeTrial = products
            .any { freeTrialPeriod(it) != null }
        // A null history keeps the initial flag. For example, a record with products [a] against
        // group [a, b] sets it to false.
        purchases?.any { record ->
            record.products.any { purchaseProductId ->
                products.any { product ->
                    product.productId == purchaseProductId
                }
            }
        }?.let { purchasedAnyFromGroup ->
            if (purchasedAnyFromGroup) isEligibleForFreeTrial = false
        }
        onSuccess(result, isEligibleForFreeTrial)
    }
}
