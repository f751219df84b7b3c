package com.galbelio.pojo

/**
 * A store purchase as the app sees it: uid is the store's order id, or the token while it has none.
 */
class Purchase(purchase: com.android.billingclient.api.Purchase) {
    val purchaseToken: String = purchase.purchaseToken
    val uid: String = purchase.orderId ?: purchase.purchaseToken
}
