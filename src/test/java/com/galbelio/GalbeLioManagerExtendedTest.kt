/*
 * Drives GalbeLioManagerExtended under Robolectric against TestStore. Each test sets what the
 * store owns or how checkout pays, calls the manager, runs the main looper with idle() and then
 * checks the callbacks, error, the purchases recorded in sent and the store's state. The manager
 * reads meta through a lambda and reports each purchase with its product to a hook that records it
 * and answers with serverAccepts.
 */
package com.galbelio

import android.app.Activity
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.android.billingclient.api.TestStore
import com.galbelio.pojo.InApp
import com.galbelio.pojo.Meta
import com.galbelio.pojo.Product
import com.galbelio.pojo.Purchase
import com.galbelio.pojo.RequestResponse
import com.galbelio.pojo.Subscription
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GalbeLioManagerExtendedTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * Work launched on this scope waits for the main looper, so no result is seen until idle()
     * runs.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    private val sent = mutableListOf<Pair<Purchase, Product>>()
    /**
     * Set to false to make the hook answer not accepted; buyIapRejectedByTheServer then expects
     * code 1.
     */
    private var serverAccepts = true
    private val meta = Meta()
    /**
     * The response uses the purchase uid as id and uid and the token as body, which gives the
     * token list that restorePurchases is expected to hand back.
     */
    private val manager = GalbeLioManagerExtended(context, { meta }, { purchase, product, _ ->
        sent += purchase to product
        RequestResponse(purchase.uid, purchase.uid, purchase.purchaseToken, serverAccepts)
    })
    /**
     * Holds the last code and message passed to onError; null means none was reported.
     */
    private var error: Pair<Int, String>? = null
    private val onError: (Int, String) -> Unit = { code, message -> error = code to message }

    @Before
    fun installStore() {
        // Clears owned purchases, history and checkout, so tests do not see each other's
        // purchases.
        TestStore.reset()
        // Billing connections need the store package installed.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "com.android.vending" })
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun activity() = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun getPricesGivesInAppsAndSubscriptionsWithTheirPrices() {
        var inApps: List<Product>? = null
        var subs: List<Product>? = null
        // Both queries run before the single idle(); the type is passed as a string here.
        manager.getPrices(scope, arrayListOf("coins_100", "no_ads"), "inapp", { inApps = it }, onError)
        manager.getPrices(scope, arrayListOf("premium_month"), "subs", { subs = it }, onError)
        idle()
        assertEquals(listOf("coins_100" to "0.99 USD", "no_ads" to "2.99 USD"), inApps!!.map { it.code to it.price })
        val premium = subs!!.single() as Subscription
        // By Subscription.trialOffer, freeTrial means premium_month has an offer whose first phase
        // costs 0, so that trial offer is preferred.
        assertTrue(premium.freeTrial)
        assertEquals("premium_month:monthly:trial", premium.preferredOffer.token)
        // The price is the trial offer's last, recurring phase, not the free first one: 4.99 in
        // micros.
        assertEquals(4_990_000L, premium.priceMicros)
    }

    @Test
    fun getPricesReportsCode10WhenAnInAppIsMissing() {
        manager.getPrices(scope, arrayListOf("coins_100", "unknown"), "inapp", { }, onError)
        idle()
        // One unknown sku fails the whole call rather than returning the known product.
        assertEquals(10, error!!.first)
    }

    @Test
    fun getAllSubscriptionOptionsGivesTheOptionsWithoutAndWithTrial() {
        var options: List<Product>? = null
        var empty: Boolean? = null
        manager.getAllSubscriptionOptions(scope, arrayListOf("premium_month"), ContentType.SUBS, { list, isEmpty ->
            options = list
            empty = isEmpty
        }, onError)
        idle()
        // Base comes first, then trial; the base token is the first offer that is not the trial
        // one.
        assertEquals(listOf("premium_month:monthly:base", "premium_month:monthly:trial"), options!!.map { (it as Subscription).preferredOffer.token })
        assertFalse(empty!!)
    }

    @Test
    fun getInAppsAndGetSubsReportTheOwnedPurchasesToTheServer() {
        TestStore.own(TestStore.purchase("coins_100", "tok-inapp"))
        TestStore.own(TestStore.purchase("premium_month", "tok-sub"))
        var inApps: List<Purchase>? = null
        var subs: List<Purchase>? = null
        var sendResult: RequestResponse? = null
        manager.getInApps(scope, { inApps = it }, onError)
        manager.getSubs(scope, { subs = it }, onError, { sendResult = it })
        idle()
        assertEquals(listOf("tok-inapp"), inApps!!.map { it.purchaseToken })
        // uid is the order id, which TestStore builds as GPA. plus the token.
        assertEquals(listOf("GPA.tok-sub"), subs!!.map { it.uid })
        // Both owned purchases reach the hook, in-app first, in the order the calls were made.
        assertEquals(listOf("tok-inapp", "tok-sub"), sent.map { it.first.purchaseToken })
        assertTrue(sendResult!!.success)
    }

    @Test
    fun getSubsWithoutPurchasesReportsAnError() {
        manager.getSubs(scope, { }, onError)
        idle()
        // With nothing owned, getSubs reports -1 and this message instead of an empty list.
        assertEquals(-1 to "Subs was null", error)
    }

    @Test
    fun isTrialAvailableWhenATrialSubscriptionIsOwned() {
        val answers = mutableListOf<Boolean>()
        manager.isTrialAvailable(scope, { answers += it }, onError)
        idle()
        TestStore.own(TestStore.purchase("trial", "tok-trial"))
        manager.isTrialAvailable(scope, { answers += it }, onError)
        idle()
        assertEquals(listOf(false, true), answers)
    }

    @Test
    fun getPurchasesListsTheOwnedPurchasesOfAType() {
        TestStore.own(TestStore.purchase("premium_year", "tok-year"))
        TestStore.own(TestStore.purchase("coins_100", "tok-coins"))
        var byName: List<Purchase>? = null
        var byType: List<Purchase>? = null
        manager.getPurchases(scope, "subs", { byName = it }, onError)
        // The type may be given as a string or as ContentType; each list holds only that type's
        // purchase.
        manager.getPurchases(scope, ContentType.INAPP, { byType = it }, onError)
        idle()
        assertEquals(null, error)
        assertEquals(listOf("tok-year"), byName!!.map { it.purchaseToken })
        assertEquals(listOf("tok-coins"), byType!!.map { it.purchaseToken })
    }

    @Test
    fun restorePurchasesSendsTheOwnedPurchases() {
        TestStore.own(TestStore.purchase("premium_year", "tok-year"))
        var restored: Any? = null
        manager.restorePurchases(scope, ContentType.SUBS, "settings", "", { restored = it }, onError)
        idle()
        // The restored list is the tokens that the hook put in each response body.
        assertEquals(listOf("tok-year"), restored)
    }

    @Test
    fun getHistoryListsPastPurchasesOfBothTypes() {
        TestStore.own(TestStore.purchase("coins_100", "tok-coins"))
        var history: String? = null
        manager.getHistory(scope, { history = it }, onError)
        idle()
        val json = JsonParser.parseString(history).asJsonObject
        // The history is a JSON string with an inapp and a subs array; coins_100 counts under
        // inapp only.
        assertEquals(1, json.getAsJsonArray("inapp").size())
        assertEquals(0, json.getAsJsonArray("subs").size())
    }

    @Test
    fun buyIapReportsAndConsumesThePurchase() {
        TestStore.pay("tok-new")
        var bought: List<Purchase>? = null
        // Account id is given and profile id is null; the flow is expected to carry exactly that
        // pair.
        manager.buyIAP(Dispatchers.Main, activity(), "coins_100", meta, "account", null, { purchases, _ -> bought = purchases }, onError)
        idle()
        assertEquals(listOf("tok-new"), bought!!.map { it.purchaseToken })
        assertTrue(sent.single().second is InApp)
        // An empty owned list shows that the in-app purchase was consumed after the report.
        assertEquals(emptyList<String>(), TestStore.ownedTokens())
        assertEquals("account" to null, TestStore.accountIds())
    }

    @Test
    fun buyIapCancelledByTheUserReportsTheStoreCode() {
        // There is no pay() here, so checkout yields no purchase; code 1 comes back and nothing is
        // reported.
        manager.buyIAP(Dispatchers.Main, activity(), "coins_100", meta, null, null, { _, _ -> }, onError)
        idle()
        assertEquals(1, error!!.first)
        assertTrue(sent.isEmpty())
    }

    @Test
    fun buyIapPendingIsReportedWithCode12() {
        TestStore.pay("tok-pending", pending = true)
        manager.buyIAP(Dispatchers.Main, activity(), "coins_100", meta, null, null, { _, _ -> }, onError)
        idle()
        // A pending purchase reports code 12 with its token as the message, and it stays owned
        // rather than consumed.
        assertEquals(12 to "tok-pending", error)
        assertEquals(listOf("tok-pending"), TestStore.ownedTokens())
    }

    @Test
    fun buyIapRejectedByTheServerIsConsumedAndReportsCode1() {
        serverAccepts = false
        TestStore.pay("tok-rejected")
        manager.buyIAP(Dispatchers.Main, activity(), "coins_100", meta, null, null, { _, _ -> }, onError)
        idle()
        assertEquals(1 to "Wrong server response", error)
        assertEquals(emptyList<String>(), TestStore.ownedTokens())
    }

    @Test
    fun buySubWithAnOfferTokenBuysThatOffer() {
        TestStore.pay("tok-sub")
        var bought: Product? = null
        // This overload takes no meta; the given offer token is passed to the flow as is.
        manager.buySub(Dispatchers.Main, activity(), "premium_month", "premium_month:monthly:base", { product, _, _ -> bought = product }, onError)
        idle()
        assertEquals("premium_month", bought!!.code)
        assertEquals("premium_month:monthly:base", TestStore.offerToken())
        assertEquals(listOf("tok-sub"), TestStore.ownedTokens())
    }

    @Test
    fun buySubWithoutAnOfferTokenTakesThePreferredOffer() {
        TestStore.pay("tok-sub")
        // A null offer token falls back to the preferred offer, here the trial one; meta.loadTime
        // is expected to be set when the flow starts.
        manager.buySub(Dispatchers.Main, activity(), "premium_month", null, meta, "account", "profile", { _, _, _ -> }, onError)
        idle()
        assertEquals("premium_month:monthly:trial", TestStore.offerToken())
        assertEquals("account" to "profile", TestStore.accountIds())
        assertTrue(meta.loadTime > 0)
    }

    @Test
    fun buySubAsAnUpgradeReplacesTheOldSubscription() {
        TestStore.own(TestStore.purchase("premium_month", "tok-old"))
        TestStore.pay("tok-year")
        // The old token and replacement mode 2 are expected in the flow's subscription update
        // params.
        manager.buySub(Dispatchers.Main, activity(), "premium_year", "premium_year:yearly:base", "tok-old", 2, null, null, null, { _, _, _ -> }, onError)
        idle()
        assertEquals("tok-old" to 2, TestStore.update())
        assertEquals(listOf("tok-year"), TestStore.ownedTokens())
    }

    @Test
    fun buySubAcknowledgesOnTheClientWhenAsked() {
        // This manager has no server hook and null meta; with acknowledgeSubscriptionOnClient, the
        // purchase is acknowledged in the store and the data callback gets 0.
        val acknowledging = GalbeLioManagerExtended(context, { null }, acknowledgeSubscriptionOnClient = true)
        TestStore.pay("tok-sub")
        var answer: Any? = null
        acknowledging.buySub(Dispatchers.Main, activity(), "premium_year", "premium_year:yearly:base", { _, _, data -> answer = data }, onError)
        idle()
        assertEquals(0, answer)
        assertTrue(TestStore.acknowledged("tok-sub"))
    }

    @Test
    fun everyCallReportsARefusedConnection() {
        // Without the store package the connection fails, and the call is expected to report code
        // 3 through onError.
        shadowOf(context.packageManager).deletePackage("com.android.vending")
        manager.getPrices(scope, arrayListOf("coins_100"), "inapp", { }, onError)
        idle()
        assertEquals(3, error!!.first)
    }
}
