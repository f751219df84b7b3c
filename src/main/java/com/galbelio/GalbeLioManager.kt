/*
 * Wraps the billing library's asynchronous calls behind Result callbacks. initConnection connects
 * a new BillingClient and hands it to onResult only on an OK setup, so callers wait for that
 * Success before passing the client to the fetch methods. Purchase updates from flows on that
 * client skip Result and reach the same callback's onPurchasesUpdated. Queries map ContentType
 * through getType and turn each answer into Success or Error with toResult.
 */
package com.galbelio

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchaseHistoryParams
import com.android.billingclient.api.QueryPurchasesParams
import com.galbelio.callback.GalbeLioCallback

/**
 * Opens billing connections and runs the store queries that GalbeLioManagerExtended builds on.
 */
open class GalbeLioManager(private val context: Context) {

    fun initConnection(callback: GalbeLioCallback) {
        // Each update, null list included, is forwarded unchanged.
        val client = BillingClient.newBuilder(context)
            .setListener { billingResult, purchases -> callback.onPurchasesUpdated(billingResult, purchases) }
            .enablePendingPurchases()
            .build()
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Any code other than OK gives Error with the code and debug message, and the
                // client is not handed out.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    callback.onResult(Success(client))
                } else {
                    callback.onResult(Error(billingResult.responseCode, billingResult.debugMessage))
                }
            }

            override fun onBillingServiceDisconnected() {
            }
        })
    }

    fun fetchPurchases(client: BillingClient, contentType: ContentType, callback: (Result<List<Purchase>>) -> Unit) {
        val params = QueryPurchasesParams.newBuilder().setProductType(getType(contentType)).build()
        client.queryPurchasesAsync(params) { billingResult, purchases ->
            callback(toResult(billingResult, purchases))
        }
    }

    fun fetchProducts(
        client: BillingClient,
        contentType: ContentType,
        skus: ArrayList<String>,
        callback: (Result<List<ProductDetails>>) -> Unit
    ) {
        // One entry per sku, all of one type, so in-app and subscription ids need separate calls.
        val products = skus.map {
            QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(getType(contentType)).build()
        }
        val params = QueryProductDetailsParams.newBuilder().setProductList(products).build()
        client.queryProductDetailsAsync(params) { billingResult, details ->
            callback(toResult(billingResult, details))
        }
    }

    /**
     * Takes a raw product type string, and the listener gets the library's answer without
     * toResult.
     */
    fun getPurchaseHistory(client: BillingClient, productType: String, listener: PurchaseHistoryResponseListener) {
        client.queryPurchaseHistoryAsync(QueryPurchaseHistoryParams.newBuilder().setProductType(productType).build(), listener)
    }

    /**
     * The when is exhaustive, so a new ContentType fails to compile until it is mapped here.
     */
    fun getType(contentType: ContentType): String = when (contentType) {
        ContentType.INAPP -> BillingClient.ProductType.INAPP
        ContentType.SUBS -> BillingClient.ProductType.SUBS
    }

    /**
     * Data passes through on OK even when it is empty; on any other code it is dropped.
     */
    private fun <T> toResult(billingResult: BillingResult, data: List<T>): Result<List<T>> =
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            Success(data)
        } else {
            Error(billingResult.responseCode, billingResult.debugMessage)
        }

    companion object {
        const val TAG = "GalbeLioManager"
    }
}
