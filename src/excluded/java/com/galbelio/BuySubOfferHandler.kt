/*
 * Prepares and launches the billing flow for one subscription offer once its product details have
 * been queried. It first marks on meta whether an introductory price applies and whether it is
 * still unused. It then stores the product in the shared Ref and builds flow params with the offer
 * token. Replacement params and encoded account/profile ids are added when supplied. Finally it
 * launches the flow on the given activity.
 */
package com.galbelio

import android.app.Activity
import android.util.Base64
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ProductDetails
import com.galbelio.pojo.Meta
import com.galbelio.utils.introductoryPrice
import kotlin.jvm.internal.Ref
import kotlin.text.Charsets

internal class BuySubOfferHandler(
    private val manager: GalbeLioManagerExtended,
    private val productId: String,
    private val meta: Meta?,
    private val product: Ref.ObjectRef<ProductDetails?>,
    private val offerToken: String,
    private val oldPurchaseToken: String?,
    private val prorationMode: Int?,
    private val accountId: String?,
    private val profileId: String?,
    private val activity: Activity?,
    private val onError: (Int, String) -> Unit,
    private val client: BillingClient
) {
    /**
     * list[0] is read without a size check, so an empty list throws IndexOutOfBoundsException.
     */
    operator fun invoke(list: List<ProductDetails>) {
        // -1: no introductory price, 1: eligible, 0: already used
        val isEligibleForIntroductoryOffer = if (introductoryPrice(list[0]).isNotEmpty()) {
            // Any entry for productId in introductoryMap, whatever its value, counts as already
            // used and yields 0.
            if (manager.introductoryMap[productId] == null) 1 else 0
        } else {
            -1
        }
        // Meta is mutated in place: 1 becomes true, 0 becomes false and -1 becomes null. For
        // example, a product with no introductory price leaves introductory null.
        meta?.let { mt ->
            mt.introductory = when (isEligibleForIntroductoryOffer) {
                1 -> true
                0 -> false
                else -> null
            }
        }

        // Written into the caller's Ref so code holding it can read the chosen product after the
        // flow returns.
        product.element = list[0]
        val params = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(list[0])
            .setOfferToken(offerToken)
            .build()
        val billingParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(params))
        // Subscription replacement params are added only when both the old token and the proration
        // mode are present; either one alone gives a plain purchase flow.
        if (oldPurchaseToken != null && prorationMode != null) {
            billingParams.setSubscriptionUpdateParams(
                BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                    .setOldPurchaseToken(oldPurchaseToken)
                    .setReplaceProrationMode(prorationMode)
                    .build()
            )
        }
        if (accountId != null) {
            // The id is turned into UTF-8 bytes and encoded with Base64.DEFAULT, which appends a
            // line break to the encoded text.
            billingParams.setObfuscatedAccountId(accountId.toByteArray(Charsets.UTF_8).let { array -> Base64.encodeToString(array, Base64.DEFAULT) })
        }
        if (profileId != null) {
            billingParams.setObfuscatedProfileId(profileId.toByteArray(Charsets.UTF_8).let { array -> Base64.encodeToString(array, Base64.DEFAULT) })
        }
        // A null activity reports error 0 and no flow is launched, but the meta and Ref updates
        // above remain.
        if (activity == null) onError(0, "Empty activity")
        activity?.let {
            client.launchBillingFlow(it, billingParams.build())
        }
    }
}
