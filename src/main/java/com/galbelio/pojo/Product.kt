package com.galbelio.pojo

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails

/**
 * A store product with its price; code is its product id.
 */
abstract class Product(val code: String) {
    abstract val price: String
    abstract val priceMicros: Long
    abstract val currency: String

    companion object {
        fun fromProductDetailsArray(products: List<ProductDetails>): ArrayList<Product> =
            products.mapTo(arrayListOf()) {
                if (it.productType == BillingClient.ProductType.SUBS) {
                    Subscription(it.productId, it, Subscription.trialOffer(it) != null)
                } else {
                    InApp(it.productId, it)
                }
            }

        /**
         * The options of the first subscription: without and with its free trial (mock ones when
         * there is none).
         */
        fun getAllSubscriptionOptions(products: List<ProductDetails>): Pair<Product, Product> {
            val details = products.firstOrNull() ?: return Pair(Subscription.mock(), Subscription.mock())
            return Pair(Subscription(details.productId, details, false), Subscription(details.productId, details, true))
        }
    }
}

class InApp(productId: String, details: ProductDetails?) : Product(productId) {
    override val price: String = details?.oneTimePurchaseOfferDetails?.formattedPrice ?: ""
    override val priceMicros: Long = details?.oneTimePurchaseOfferDetails?.priceAmountMicros ?: 0L
    override val currency: String = details?.oneTimePurchaseOfferDetails?.priceCurrencyCode ?: ""

    companion object {
        fun mock() = InApp("", null)

        /** The product that a purchase names, without its details. */
        fun mock(purchase: com.android.billingclient.api.Purchase) = InApp(purchase.products[0], null)
    }
}

/**
 * A subscription; its preferred offer is the free-trial one when freeTrial is set and the product
 * has one, else the base plan.
 */
class Subscription(productId: String, details: ProductDetails?, val freeTrial: Boolean) : Product(productId) {
    val preferredOffer: Offer = details?.let { offerOf(it, freeTrial) } ?: Offer("", "", 0L, false)
    override val price: String = preferredOffer.price
    override val priceMicros: Long = preferredOffer.priceMicros
    override val currency: String =
        details?.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.lastOrNull()?.priceCurrencyCode ?: ""

    /** An offer to buy: its price is the recurring one, after a trial phase if it has one. */
    class Offer(val token: String, val price: String, val priceMicros: Long, val trial: Boolean)

    companion object {
        fun mock() = Subscription("", null, false)

        internal fun trialOffer(details: ProductDetails): ProductDetails.SubscriptionOfferDetails? =
            details.subscriptionOfferDetails?.firstOrNull { it.pricingPhases.pricingPhaseList.first().priceAmountMicros == 0L }

        private fun offerOf(details: ProductDetails, freeTrial: Boolean): Offer? {
            val offer = (if (freeTrial) trialOffer(details) else null)
                ?: details.subscriptionOfferDetails?.firstOrNull { it != trialOffer(details) }
                ?: return null
            val recurring = offer.pricingPhases.pricingPhaseList.last()
            return Offer(offer.offerToken, recurring.formattedPrice, recurring.priceAmountMicros, offer == trialOffer(details))
        }
    }
}
