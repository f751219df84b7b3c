/*
 * Wraps the Play Billing client in coroutine-based operations for querying prices, owned
 * purchases, purchase history and trial status, and for launching subscription and one-time
 * purchase flows. Each public method launches in a caller-supplied scope, opens a connection
 * through initConnectionSuspend, runs one or two store queries, and reports through onSuccess or
 * onError, mostly after switching to Dispatchers.Main. Purchases take a second path: buySub and
 * buyIAP register a listener when connecting, and when the store reports a purchase the listener
 * passes it to sendPurchaseDataSuspend. That method calls the injected sendPurchaseData and then
 * consumes, acknowledges or simply returns the server body. The connected client and fetched
 * ProductDetails are held in local variables shared between the flow-launching coroutine and that
 * listener.
 */
package com.galbelio

import android.app.Activity
import android.content.Context
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.galbelio.callback.GalbeLioCallback
import com.galbelio.pojo.InApp
import com.galbelio.pojo.Meta
import com.galbelio.pojo.Product
import com.galbelio.pojo.Purchase
import com.galbelio.pojo.RequestResponse
import com.galbelio.pojo.Subscription
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume

/**
 * getMeta is read each time purchase data is sent or restored, so it should return current
 * metadata. The default sendPurchaseData returns success with the purchase uid and token, and the
 * default restorePurchases returns success with every token, neither doing any network work.
 * onGotTrialStatus is only ever called with false, at the start of getHistory and
 * isTrialAvailable. acknowledgeSubscriptionOnClient decides whether a subscription accepted by the
 * server is then acknowledged on the device.
 */
class GalbeLioManagerExtended(
    context: Context,
    val getMeta: () -> Meta?,
    val sendPurchaseData: suspend (Purchase, Product, Meta?) -> RequestResponse = { it, _, _ -> RequestResponse(it.uid, it.uid, it.purchaseToken, true) },
    val restorePurchases: suspend (List<Purchase>, Meta?) -> RequestResponse = { purchases, _ ->
        RequestResponse("", "", purchases.map { it.purchaseToken }, true)
    },
    val onGotTrialStatus: (Boolean) -> Unit = {},
    val acknowledgeSubscriptionOnClient: Boolean = false
) : GalbeLioManager(context) {

    // Turns the callback-based fetchPurchases into a suspend call by resuming the continuation
    // from the callback. Success and Error are rebuilt rather than passed through, so callers get
    // a Result holding only the data, or the code and message.
    private suspend fun fetchPurchasesSuspend(
        client: BillingClient,
        contentType: ContentType
    ): Result<List<com.android.billingclient.api.Purchase>> = suspendCancellableCoroutine { continuation ->
        fetchPurchases(client, contentType) {
            when (it) {
                is Success -> continuation.resume(Success(it.data))
                is Error -> continuation.resume(Error(it.code, it.message))
            }
        }
    }

    // Same bridge as fetchPurchasesSuspend, for product details of the given ids and content type.
    private suspend fun fetchProductsSuspend(
        client: BillingClient,
        skusList: ArrayList<String>,
        contentType: ContentType,
    ): Result<List<ProductDetails>> = suspendCancellableCoroutine { continuation ->
        fetchProducts(client, contentType, skusList) {
            when (it) {
                is Success -> continuation.resume(Success(it.data))
                is Error -> continuation.resume(Error(it.code, it.message))
            }
        }
    }

    // Suspends until the connection callback reports a client or an error. purchaseListener stays
    // attached to the callback after this returns, so purchase updates arriving later in the
    // connection's life still reach it. The default listener ignores them, which is what the
    // query-only methods rely on.
    private suspend fun initConnectionSuspend(
        purchaseListener: (BillingResult, List<com.android.billingclient.api.Purchase>?) -> Unit = { _, _ -> }
    ): Result<BillingClient> = suspendCancellableCoroutine { continuation ->
        initConnection(object : GalbeLioCallback {
            override fun onResult(result: Result<BillingClient>) {
                when (result) {
                    is Success -> continuation.resume(Success(result.data))
                    is Error -> continuation.resume(Error(result.code, result.message))
                }
            }

            override fun onPurchasesUpdated(
                billingResult: BillingResult,
                purchases: List<com.android.billingclient.api.Purchase>?
            ) {
                // Forwards store purchase updates; buySub and buyIAP use this to learn when a
                // purchase completes.
                purchaseListener(billingResult, purchases)
            }
        })
    }

    // Consumes a one-time purchase so it can be bought again. OK resumes with Success holding the
    // token given back by the listener; any other code resumes with Error carrying the code and
    // the library's debug message.
    private suspend fun consumeSuspend(client: BillingClient, token: String): Result<String> = suspendCancellableCoroutine { continuation ->
        val consumeParams = ConsumeParams.newBuilder().setPurchaseToken(token).build()
        client.consumeAsync(consumeParams, ConsumeResponseListener { billingResult, token ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                continuation.resume(Success(token))
            } else {
                continuation.resume(Error(billingResult.responseCode, billingResult.debugMessage))
            }
        })
    }

    // Sends a completed purchase to the injected sendPurchaseData and then finishes it on the
    // store side. Error codes: 11 when purchase or product is missing, 0 for any exception, 12 for
    // a pending in-app purchase, 1 when the server reports failure. Every failure path after the
    // null check consumes the token before returning the error, and the consume result is
    // discarded. For example, an in-app purchase the server accepts returns the consume result,
    // Success(token), rather than the server body.
    private suspend fun sendPurchaseDataSuspend(
        client: BillingClient,
        contentType: ContentType,
        purchase: com.android.billingclient.api.Purchase?,
        product: ProductDetails?,
        meta: Meta?
    ): Result<out Any?> {
        var result: RequestResponse
        if (purchase == null || product == null) {
            // product is null when the purchase listener fires before the product details fetch
            // has stored them.
            return Error(11, "Purchase not sent (purchase or product is empty)")
        }
        try {
            val _purchase = com.galbelio.pojo.Purchase(purchase)
            // Only the first product id of the purchase is used; an empty products list throws
            // here and lands in the catch below.
            val purchaseProdId = purchase.products[0]
            // Any content type other than INAPP is wrapped as a Subscription.
            val _product = when (contentType) {
                ContentType.INAPP -> {
                    InApp(purchaseProdId, product)
                }
                else -> {
                    Subscription(purchaseProdId, product, false)
                }
            }
            // Exceptions from the injected sender are caught below, so a network failure still
            // consumes the token and returns code 0.
            result = sendPurchaseData(_purchase, _product, meta)
        } catch (e: Exception) {
            consumeSuspend(client, purchase.purchaseToken)
            return Error(0, e.toString())
        }
        try {
            return if (result.success) {
                var token = purchase.purchaseToken
                // Pending in-app purchases are not consumed, so the purchase is kept until it
                // completes; the token is returned as the error message.
                if (contentType == ContentType.INAPP) {
                    if (purchase.purchaseState == com.android.billingclient.api.Purchase.PurchaseState.PENDING)
                        Error(12, token)
                    else
                        consumeSuspend(client, token)
                } else if (acknowledgeSubscriptionOnClient) {
                    // For subscriptions with client acknowledgement on, the acknowledge result
                    // replaces the server body as the returned value.
                    acknowledge(client, token)
                } else {
                    Success(result.body)
                }
            } else {
                // A server response with success false is treated like an exception: token
                // consumed, code 1 returned.
                consumeSuspend(client, purchase.purchaseToken)
                Error(1, "Wrong server response")
            }
        } catch (e: Exception) {
            consumeSuspend(client, purchase.purchaseToken)
            return Error(0, e.toString())
        }
    }

    // Queries purchase history for one content type. getType is given a ContentType here, so it is
    // not the String overload below. A null record list with an OK code becomes an empty list.
    private suspend fun getPurchaseHistorySuspend(
        client: BillingClient,
        contentType: ContentType
    ): Result<List<PurchaseHistoryRecord>> = suspendCancellableCoroutine { continuation ->
        getPurchaseHistory(client, getType(contentType), PurchaseHistoryResponseListener { billingResult, records ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                continuation.resume(Success(records.orEmpty()))
            } else {
                continuation.resume(Error(billingResult.responseCode, billingResult.debugMessage))
            }
        })
    }

    // Reads both in-app and subscription history and delivers them as one JSON string with keys
    // "inapp" and "subs". onGotTrialStatus(false) is called before connecting, whatever the
    // outcome.
    fun getHistory(coroutineScope: CoroutineScope,
                   onSuccess: (String) -> Unit,
                   onError: (Int, String) -> Unit) {
        coroutineScope.launch {
            onGotTrialStatus(false)
            val clientTask = initConnectionSuspend()
            clientTask.exec ({ client ->
                launch {
                    //getting history of inapp and subs purchases
                    val resultInApp = getPurchaseHistorySuspend(client, ContentType.INAPP)
                    // The two queries run one after the other on the same client; the subscription
                    // query still runs when the in-app query failed.
                    val resultSubs = getPurchaseHistorySuspend(client, ContentType.SUBS)
                    withContext(Dispatchers.Main) {
                        // In-app errors take precedence: if both queries failed, only the in-app
                        // code and message are reported.
                        when {
                            resultInApp is Success && resultSubs is Success -> {
                                val result = JsonObject().apply {
                                    // Gson serializes the PurchaseHistoryRecord lists directly, so
                                    // the JSON shape follows that class's fields.
                                    add("inapp", Gson().toJsonTree(resultInApp.data))
                                    add("subs", Gson().toJsonTree(resultSubs.data))
                                }.toString()
                                onSuccess.invoke(result)
                            }
                            resultInApp is Error -> onError.invoke(resultInApp.code, resultInApp.message)
                            resultSubs is Error -> onError.invoke(resultSubs.code, resultSubs.message)
                            else -> onError.invoke(-1, "Unknown error")
                        }
                    }
                }
            }, { code, message ->
                onError.invoke(code, message)
            })
        }
    }

    // Only the exact string "subs" selects subscriptions; "inapp", "SUBS" or any other value maps
    // to INAPP.
    private fun getType(type: String): ContentType {
        return when (type) {
            "subs" -> ContentType.SUBS
            "inapp" -> ContentType.INAPP
            else -> ContentType.INAPP
        }
    }

    // Converts raw purchases to the pojo type and hands them to the injected restorePurchases.
    // Exceptions from the conversion or the call become code 0; an unsuccessful response also
    // becomes code 0.
    private suspend fun restorePurchasesSuspend(
        purchases: ArrayList<com.android.billingclient.api.Purchase>,
        devMeta: Meta?
    ): Result<out Any?> {
        var result: RequestResponse
        try {
            var _purchases = purchases.map { com.galbelio.pojo.Purchase(it) }
            result = restorePurchases(_purchases, devMeta)
        } catch (e: Exception) {
            return Error(0, e.toString())
        }
        try {
            return if (result.success) {
                Success(result.body)
            } else {
                Error(0, "")
            }
        } catch (e: Exception) {
            return Error(0, e.toString())
        }
    }

    // String entry point; the type string is mapped with getType, so unknown values are treated as
    // in-app.
    fun getPrices(
        coroutineScope: CoroutineScope,
        productIds: ArrayList<String>,
        contentType: String,
        onSuccess: (ArrayList<Product>) -> Unit,
        onError: (Int, String) -> Unit
    ) {
        getPrices(coroutineScope, productIds, getType(contentType), onSuccess, onError)
    }

    // Fetches product details for the ids and converts them with Product.fromProductDetailsArray
    // before reporting.
    private fun getPrices(
        coroutineScope: CoroutineScope,
        productIds: ArrayList<String>,
        contentType: ContentType,
        onSuccess: (ArrayList<Product>) -> Unit,
        onError: (Int, String) -> Unit
    ) {
        coroutineScope.launch {
            val clientTask = initConnectionSuspend()
            clientTask.exec ({ client ->
                launch {
                    val productsTask = fetchProductsSuspend(client, productIds, contentType)
                    productsTask.exec({ products ->
                        val productsJson = Product.fromProductDetailsArray(products)
                        // The count check applies only to in-app products. For example, asking for
                        // 3 in-app ids and receiving 2 gives error 10; the same mismatch for
                        // subscriptions still succeeds.
                        if (products.size != productIds.size && contentType == ContentType.INAPP) {
                            val productString = StringBuilder()
                            productString.append("\nThe number of products from market (").append(products.size)
                                .append(") is not equal to the required (").append(productIds.size).append("). Please check each productId there got it");
                            // The success and count-mismatch callbacks use withContext, so they
                            // finish before endConnection below runs.
                            withContext(Dispatchers.Main) {
                                onError.invoke(10, "$productString")
                            }
                        } else {
                            withContext(Dispatchers.Main) {
                                onSuccess.invoke(productsJson)
                            }
                        }
                    }, { code, message ->
                        launch (Dispatchers.Main) {
                            onError.invoke(code, message)
                        }
                    })
                    client.endConnection()
                }
            }, { code, message ->
                launch (Dispatchers.Main) {
                    onError.invoke(code, message)
                }
            })
        }
    }

    // Fetches product details and splits them into two groups with
    // Product.getAllSubscriptionOptions. onSuccess receives a two-element list built from the
    // pair's first and second values, plus a flag that is true when the store returned no
    // products.
    fun getAllSubscriptionOptions(
        coroutineScope: CoroutineScope,
        productIds: ArrayList<String>,
        contentType: ContentType,
        onSuccess: (List<Product>, Boolean) -> Unit,
        onError: (Int, String) -> Unit
    ) {
        coroutineScope.launch {
            val clientTask = initConnectionSuspend()
            clientTask.exec ({ client ->
                launch {
                    val productsTask = fetchProductsSuspend(client, productIds, contentType)
                    productsTask.exec({ products ->
                        val subscriptionOptionsOfProducts =
                            Product.getAllSubscriptionOptions(products)
                        // The order of the list follows the pair: index 0 is first, index 1 is
                        // second.
                        val result = listOf(subscriptionOptionsOfProducts.first, subscriptionOptionsOfProducts.second)
                        withContext(Dispatchers.Main) {
                            onSuccess(result, products.isNullOrEmpty())
                        }
                    }, { code, message ->
                        launch (Dispatchers.Main) {
                            onError.invoke(code, message)
                        }
                    })
                    client.endConnection()
                }
            }, { code, message ->
                launch (Dispatchers.Main) {
                    onError.invoke(code, message)
                }
            })
        }
    }

    // Reports all owned in-app purchases, then sends only the first one through sendPurchaseData
    // with InApp.mock() as its product and the current getMeta(). An empty list and a fetch error
    // both become code -1, so the store's own error code is not passed on.
    fun getInApps(
        coroutineScope: CoroutineScope,
        onSuccess: (List<Purchase>) -> Unit,
        onError: (Int, String) -> Unit,
        onSendPurchaseResult: (RequestResponse?) -> Unit = { _ -> },
    ) {
        coroutineScope.launch {
            val clientTask = initConnectionSuspend()
            clientTask.exec ({ client ->
                launch {
                    val itemsTask = fetchPurchasesSuspend(client, ContentType.INAPP)
                    if (itemsTask is Success && !itemsTask.data.isNullOrEmpty()) {
                        withContext(Dispatchers.Main) {
                            onSuccess(itemsTask.data.map { Purchase(it) })
                        }
                        // This runs after onSuccess returns, on the scope's own dispatcher rather
                        // than Main, and its result is passed to onSendPurchaseResult as is.
                        onSendPurchaseResult.invoke(sendPurchaseData(Purchase(itemsTask.data[0]), InApp.mock(), getMeta()))
                    } else {
                        withContext(Dispatchers.Main) {
                            onError.invoke(-1, "InApps was null")
                        }
                    }
                    client.endConnection()
                }
            }, { code, message ->
                launch (Dispatchers.Main) {
                    onError.invoke(code, message)
                }
            })
        }
    }

    // Subscription counterpart of getInApps: the first owned subscription is sent with
    // Subscription.mock() as its product, and an empty list or fetch error becomes code -1.
    fun getSubs(
        coroutineScope: CoroutineScope,
        onSuccess: (List<Purchase>) -> Unit,
        onError: (Int, String) -> Unit,
        onSendPurchaseResult: (RequestResponse?) -> Unit = { _ -> },
    ) {
        coroutineScope.launch {
            val clientTask = initConnectionSuspend()
            clientTask.exec ({ client ->
                launch {
                    val itemsTask = fetchPurchasesSuspend(client, ContentType.SUBS)
                    if (itemsTask is Success && !itemsTask.data.isNullOrEmpty()) {
                        withContext(Dispatchers.Main) {
                            onSuccess(itemsTask.data.map { Purchase(it) })
                        }
                        onSendPurchaseResult.invoke(sendPurchaseData(Purchase(itemsTask.data[0]), Subscription.mock(), getMeta()))
                    } else {
                        withContext(Dispatchers.Main) {
                            onError.invoke(-1, "Subs was null")
                        }
                    }
                    client.endConnection()
                }
            }, { code, message ->
                launch (Dispatchers.Main) {
                    onError.invoke(code, message)
                }
            })
        }
    }

    // Decides trial availability from owned purchases: subscriptions are fetched first, then
    // in-app purchases, and either fetch error is reported with its own code.
    fun isTrialAvailable(
        coroutineScope: CoroutineScope,
        onSuccess: (Boolean) -> Unit,
        onError: (Int, String) -> Unit
    ) {
        coroutineScope.launch {
            onGotTrialStatus(false)
            val clientTask = initConnectionSuspend()
            clientTask.exec ({ client ->
                launch {
                    val subsTask = fetchPurchasesSuspend(client, ContentType.SUBS)
                    if (subsTask is Success) {
                        val inappsTask = fetchPurchasesSuspend(client, ContentType.INAPP)
                        if (inappsTask is Success) {
                            withContext(Dispatchers.Main) {
                                var isAvailable = false
                                // Any subscription whose InApp.mock code is "trial" marks the
                                // trial as available.
                                for (sub in subsTask.data) {
                                    val purchasedInApp = InApp.mock(purchase = sub)
                                    if (purchasedInApp.code == "trial") {
                                        isAvailable = true
                                    }
                                }
                                // Any in-app purchase with the "trial" code then clears it, so
                                // in-app purchases win. For example, one trial subscription and
                                // one trial in-app gives false; no purchases at all gives false.
                                for (inapp in inappsTask.data) {
                                    val purchasedInApp = InApp.mock(purchase = inapp)
                                    if (purchasedInApp.code == "trial") {
                                        isAvailable = false
                                    }
                                }
                                onSuccess(isAvailable)
                            }
                        } else if (inappsTask is Error) {
                            withContext(Dispatchers.Main) {
                                onError.invoke(inappsTask.code, inappsTask.message)
                            }
                        }
                    } else if (subsTask is Error) {
                        withContext(Dispatchers.Main) {
                            onError.invoke(subsTask.code, subsTask.message)
                        }
                    }
                    client.endConnection()
                }
            }, { code, message ->
                launch (Dispatchers.Main) {
                    onError.invoke(code, message)
                }
            })
        }
    }

    fun getPurchases(
        coroutineScope: CoroutineScope,
        contentType: String,
        onSuccess: (List<Purchase>) -> Unit,
        onError: (Int, String) -> Unit
    ) {
        getPurchases(coroutineScope, getType(contentType), onSuccess, onError)
    }

    // Unlike getInApps and getSubs, an empty purchase list is a success here and onSuccess
    // receives an empty list.
    fun getPurchases(
        coroutineScope: CoroutineScope,
        contentType: ContentType,
        onSuccess: (List<Purchase>) -> Unit,
        onError: (Int, String) -> Unit
    ) {
        coroutineScope.launch {
            val clientTask = initConnectionSuspend()
            clientTask.exec ({ client ->
                launch {
                    val itemsTask = fetchPurchasesSuspend(client, contentType)
                    if (itemsTask is Success) {
                        withContext(Dispatchers.Main) {
                            onSuccess(itemsTask.data.map { Purchase(it) })
                        }
                    } else if (itemsTask is Error) {
                        withContext(Dispatchers.Main) {
                            onError.invoke(itemsTask.code, itemsTask.message)
                        }
                    }
                    client.endConnection()
                }
            }, { code, message ->
                launch (Dispatchers.Main) {
                    onError.invoke(code, message)
                }
            })
        }
    }

    // Fetches owned purchases of the given type and, when there are any, passes them all with the
    // current getMeta() to restorePurchasesSuspend. onSuccess receives the server response body.
    fun restorePurchases(
        coroutineScope: CoroutineScope,
        contentType: ContentType,
        source: String,
        billingParams: String,
        onSuccess: (Any?) -> Unit,
        onError: (Int, String) -> Unit
    ) {
        coroutineScope.launch {
            val clientTask = initConnectionSuspend()
            clientTask.exec ({ client ->
                launch {
                    val itemsTask = fetchPurchasesSuspend(client, contentType)
                    if (itemsTask is Success && itemsTask.data.isNotEmpty()) {
                        // ArrayList copies the list because restorePurchasesSuspend takes an
                        // ArrayList.
                        val result = restorePurchasesSuspend(ArrayList(itemsTask.data), getMeta())
                        if (result is Success<*>) {
                            withContext(Dispatchers.Main) {
                                onSuccess.invoke(result.data)
                            }
                            client.endConnection()
                        } else if (result is Error<*>) {
                            withContext(Dispatchers.Main) {
                                onError.invoke(result.code, result.message)
                            }
                        }
                    }
                }
            }, { code, message ->
                launch (Dispatchers.Main) {
                    onError.invoke(code, message)
                }
            })
        }
    }

    // Convenience overload without metadata or account and profile ids.
    fun buySub(
        coroutineContext: CoroutineContext = MainScope().coroutineContext,
        activity: Activity?,
        productId: String,
        offerToken: String?,
        onSuccess: (Product?, List<Purchase>?, Any?) -> Unit,
        onError: (Int, String) -> Unit
    ) {
        // Passes null for meta, accountId and profileId.
        buySub(coroutineContext, activity, productId, offerToken, null, null, null, onSuccess, onError)
    }

    fun buySub(
        coroutineContext: CoroutineContext = MainScope().coroutineContext,
        activity: Activity?,
        productId: String,
        offerToken: String?,
        meta: Meta?,
        onSuccess: (Product?, List<Purchase>?, Any?) -> Unit,
        onError: (Int, String) -> Unit
    ) {
        // Passes null for accountId and profileId.
        buySub(coroutineContext, activity, productId, offerToken, meta, null, null, onSuccess, onError)
    }

    // Resolves the offer token when none is given, then delegates to the full overload.
    fun buySub(
        coroutineContext: CoroutineContext = MainScope().coroutineContext,
        activity: Activity?,
        productId: String,
        offerToken: String?,
        meta: Meta?,
        accountId: String?,
        profileId: String?,
        onSuccess: (Product?, List<Purchase>?, Any?) -> Unit,
        onError: (Int, String) -> Unit
    ) {
        if (offerToken == null) {
            // getPrices with "subs" looks the product up; its callbacks run on Main, and this
            // overload is called again with the found token, which then takes the else branch.
            getPrices(CoroutineScope(coroutineContext), arrayListOf(productId), "subs",
                { products ->
                    if (products.size > 0 && products[0] is Subscription) {
                        // The product's preferredOffer token is used. A result that is not a
                        // Subscription, or no result at all, gives -1 "Cannot find offer".
                        val subscription = products[0] as Subscription
                        buySub(coroutineContext, activity, productId, subscription.preferredOffer.token, meta, accountId, profileId, onSuccess, onError)
                    } else {
                        onError.invoke(-1, "Cannot find offer")
                    }
                },
                { code, message ->
                    onError.invoke(code, message)
                })
        } else {
            // Old purchase token and replacement mode are null here, so no subscription update
            // parameters are built.
            buySub(coroutineContext, activity, productId, offerToken, null, null, meta, accountId, profileId, onSuccess, onError)
        }
    }

    // Runs the subscription purchase flow. billingClient and product are filled in by the
    // connection and product-fetch steps and read by the purchase listener, which is created
    // first. The listener sends the first reported purchase through sendPurchaseDataSuspend with
    // the same meta. On Success, onSuccess receives the Subscription built from the stored
    // details, all purchases and the server data.
    fun buySub(
        coroutineContext: CoroutineContext = MainScope().coroutineContext,
        activity: Activity?,
        productId: String,
        offerToken: String,
        oldPurchaseToken: String?,
        @BillingFlowParams.ProrationMode prorationMode: Int?,
        meta: Meta?,
        accountId: String?,
        profileId: String?,
        onSuccess: (Product?, List<Purchase>?, Any?) -> Unit,
        onError: (Int, String) -> Unit
    ) {
        var billingClient: BillingClient? = null
        var product: ProductDetails? = null
        CoroutineScope(coroutineContext).launch {
            val clientTask = initConnectionSuspend { billingResult, purchases ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && !purchases.isNullOrEmpty()) {
                    CoroutineScope(coroutineContext).launch {
                        // Updates that arrive before the client has been stored are dropped.
                        val client = billingClient ?: return@launch
                        when (val sendResult = sendPurchaseDataSuspend(client, ContentType.SUBS, purchases[0], product, meta)) {
                            is Success<*> -> onSuccess.invoke(
                                product?.let { Subscription(productId, it, false) },
                                purchases.map { Purchase(it) },
                                sendResult.data
                            )
                            is Error<*> -> onError.invoke(sendResult.code, sendResult.message)
                        }
                    }
                } else {
                    onError.invoke(billingResult.responseCode, billingResult.debugMessage)
                }
            }
            clientTask.exec ({ client ->
                billingClient = client
                // The flow is only started when the client reports itself ready.
                if (client.isReady) {
                    launch {
                        val productTask = fetchProductsSuspend(client, arrayListOf(productId), ContentType.SUBS)

                        productTask.exec ({ skuDetailsList ->
                            val details = skuDetailsList.firstOrNull()!!
                            product = details
                            val productDetailsParamsList = listOf(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(details)
                                    .setOfferToken(offerToken)
                                    .build()
                            )
                            // Upgrade or downgrade parameters are added only when there is a
                            // non-empty old token and a replacement mode; prorationMode is passed
                            // to setSubscriptionReplacementMode as an int.
                            val subscriptionUpdateParams = if(!oldPurchaseToken.isNullOrEmpty() && prorationMode != null) {
                                BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                    .setOldPurchaseToken(oldPurchaseToken)
                                    .setSubscriptionReplacementMode(prorationMode)
                                    .build()
                            } else {
                                null
                            }

                            // meta is the same object later passed to sendPurchaseDataSuspend, so
                            // the time the flow was prepared travels with the purchase data.
                            val loadtime = System.currentTimeMillis()
                            meta?.loadTime = loadtime
                            // Here the ids are checked with != null, so an empty string still
                            // takes this branch; buyIAP checks them with isNullOrEmpty instead.
                            var billingFlowParams = if(accountId != null || profileId != null) {
                                val obfuscatedParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList)
                                subscriptionUpdateParams?.let { obfuscatedParams.setSubscriptionUpdateParams(it) }

                                accountId?.let { obfuscatedParams.setObfuscatedAccountId(it) }

                                profileId?.let { obfuscatedParams.setObfuscatedProfileId(it) }

                                obfuscatedParams.build()
                            } else {
                                val regularParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList)
                                subscriptionUpdateParams?.let { regularParams.setSubscriptionUpdateParams(it) }

                                regularParams.build()
                            }
                            // launchBillingFlow runs on the activity's UI thread; a null activity
                            // means the flow is never shown and no callback follows from here.
                            activity?.runOnUiThread {
                                val responseCodeClient = client.launchBillingFlow(activity, billingFlowParams)
                                // A failed launch is only logged in debug builds and does not
                                // reach onError; purchase results come back through the listener.
                                if (BuildConfig.DEBUG) {
                                    responseCodeClient.let {
                                        if (it?.responseCode != BillingClient.BillingResponseCode.OK) {
                                            it?.debugMessage?.let { it1 -> Log.e(TAG, it1) }
                                        }
                                    }
                                }
                            }
                        }, { code, message ->
                            launch(Dispatchers.Main) {
                                onError.invoke(code, message)
                            }
                        })
                    }
                }
            }, { code, message ->
                onError.invoke(code, message)
            })
        }
    }

    /* For INAPP purchases */
    fun buyIAP(coroutineContext: CoroutineContext = MainScope().coroutineContext,
               activity: Activity?,
               productId: String,
               meta: Meta?,
               accountId: String?,
               profileId: String?,
               onSuccess: (List<Purchase>?, Any?) -> Unit,
               onError: (Int, String) -> Unit) {
        // One-time purchase counterpart of the full buySub, with no offer token and no update
        // parameters. The listener sends the first reported purchase as INAPP, so a purchase
        // accepted by the server is then consumed, or reported as error 12 while pending.
        // onSuccess receives the purchases and the result data, with no product object.
        var billingClient: BillingClient? = null
        var product: ProductDetails? = null
        CoroutineScope(coroutineContext).launch {
            val clientTask = initConnectionSuspend { billingResult, purchases ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && !purchases.isNullOrEmpty()) {
                    CoroutineScope(coroutineContext).launch {
                        // As in buySub, updates that arrive before the client has been stored are
                        // dropped.
                        val client = billingClient ?: return@launch
                        when (val sendResult = sendPurchaseDataSuspend(client, ContentType.INAPP, purchases[0], product, meta)) {
                            is Success<*> -> onSuccess.invoke(purchases.map { Purchase(it) }, sendResult.data)
                            is Error<*> -> onError.invoke(sendResult.code, sendResult.message)
                        }
                    }
                } else {
                    onError.invoke(billingResult.responseCode, billingResult.debugMessage)
                }
            }
            clientTask.exec ({ client ->
                billingClient = client
                if (client.isReady) {
                    launch {
                        val productTask = fetchProductsSuspend(client, arrayListOf(productId), ContentType.INAPP)
                        productTask.exec ({ skuDetailsList ->
                            val details = skuDetailsList.firstOrNull()!!
                            product = details
                            val productList = arrayListOf(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(details)
                                    .build()
                            )
                            // Account and profile ids are set only when at least one is non-empty;
                            // a null id is skipped with let.
                            var billingFlowParams = if(!accountId.isNullOrEmpty() || !profileId.isNullOrEmpty()) {
                                val obfuscatedParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productList)
                                accountId?.let { obfuscatedParams.setObfuscatedAccountId(it) }
                                profileId?.let { obfuscatedParams.setObfuscatedProfileId(it) }
                                obfuscatedParams.build()
                            } else {
                                BillingFlowParams.newBuilder().setProductDetailsParamsList(productList).build()
                            }
                            activity?.runOnUiThread {
                                val responseCode = client.launchBillingFlow(activity, billingFlowParams)
                                // Logs the whole BillingResult returned by the launch, in every
                                // build type.
                                Log.d(TAG, "BILLING responseCode2 $responseCode")

                                if (BuildConfig.DEBUG) {
                                    responseCode.let {
                                        if (it?.responseCode != BillingClient.BillingResponseCode.OK) {
                                            it?.debugMessage.let {
                                                it1 -> Log.e(TAG, it1!!)
                                            }
                                        }
                                    }
                                }
                            }
                        }, { code, message ->
                            launch(Dispatchers.Main) {
                                onError.invoke(code, message)
                            }
                        })
                    }
                }
            }, { code, message ->
                onError.invoke(code, message)
            })
        }
    }

    // Acknowledges a purchase and maps each known response code to a fixed message. OK resumes
    // with Success holding the code; any code not listed uses the library's debug message.
    private suspend fun acknowledgeSuspend(client: BillingClient, purchaseParams: AcknowledgePurchaseParams): Result<Int> = suspendCancellableCoroutine { continuation ->
        client.acknowledgePurchase(purchaseParams) { responseCode ->
            when (responseCode.responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    continuation.resume(Success(responseCode.responseCode))
                }
                BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> {
                    continuation.resume(Error(responseCode.responseCode, "Acknowledgement not supported"))
                }
                BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                    continuation.resume(Error(responseCode.responseCode, "Billing unavailable"))
                }
                BillingClient.BillingResponseCode.DEVELOPER_ERROR -> {
                    continuation.resume(Error(responseCode.responseCode, "Developer error"))
                }
                BillingClient.BillingResponseCode.ERROR -> {
                    continuation.resume(Error(responseCode.responseCode, "Error in acknowledgement"))
                }
                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                    continuation.resume(Error(responseCode.responseCode, "Item already owned"))
                }
                BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> {
                    continuation.resume(Error(responseCode.responseCode, "Item not owned"))
                }
                BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> {
                    continuation.resume(Error(responseCode.responseCode, "Item unavailable"))
                }
                BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                    continuation.resume(Error(responseCode.responseCode, "Service disconnected"))
                }
                BillingClient.BillingResponseCode.SERVICE_TIMEOUT -> {
                    continuation.resume(Error(responseCode.responseCode, "Service timeout"))
                }
                BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> {
                    continuation.resume(Error(responseCode.responseCode, "Service unavailable"))
                }
                BillingClient.BillingResponseCode.USER_CANCELED -> {
                    continuation.resume(Error(responseCode.responseCode, "User canceled"))
                }
                else -> {
                    continuation.resume(Error(responseCode.responseCode, responseCode.debugMessage))
                }
            }
        }
    }

    // Acknowledges a purchase by token; used by sendPurchaseDataSuspend for subscriptions when
    // acknowledgeSubscriptionOnClient is on.
    private suspend fun acknowledge(client: BillingClient, purchaseToken: String): Result<Any> =
        suspendCancellableCoroutine { continuation ->
            val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseToken)

            client.acknowledgePurchase(acknowledgePurchaseParams.build()) {
                when (it.responseCode) {
                    // OK, ERROR and ITEM_ALREADY_OWNED all resume with Success carrying the
                    // response code, so the caller gets that code rather than the server body.
                    BillingClient.BillingResponseCode.OK -> continuation.resume(Success(it.responseCode))
                    BillingClient.BillingResponseCode.ERROR -> continuation.resume(Success(it.responseCode))
                    BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> continuation.resume(Success(it.responseCode))
                    else -> {
                        // Any other code becomes an Error with the library's debug message.
                        continuation.resume(Error(it.responseCode, it.debugMessage))
                    }
                }
            }
        }
}
