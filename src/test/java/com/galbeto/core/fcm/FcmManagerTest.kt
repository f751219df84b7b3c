/*
 * Robolectric tests drive FcmManager's register, unregister and renewToken against an
 * ApiServerProcess and check three things: the token kept in SharedPrefs, the request lines the
 * server printed, and the messaging token and topics read through DeviceMessaging. Each test
 * starts from a reset singleton, cleared messaging state, an installed Play services package and a
 * fixed time zone, and its server is closed afterwards. The work finishes asynchronously, so tests
 * poll with waitUntil, which also drains the main looper.
 */
package com.galbeto.core.fcm

import android.app.Activity
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.galbeto.core.utils.SharedPrefs
import com.google.firebase.messaging.DeviceMessaging
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class FcmManagerTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private var server: ApiServerProcess? = null

    @Before
    fun freshDeviceWithPlayServices() {
        // Nulls the private static singleton field by reflection, so getInstance builds a new
        // manager instead of reusing one that holds the previous test's state.
        FcmManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        DeviceMessaging.reset()
        // Installing a package named com.google.android.gms makes the shadow package manager
        // report Play services as present; the last test deletes it again.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
        // Moscow is fixed at UTC+3 with no daylight saving, so the subscribe request carries gmt=3
        // whatever zone the build machine uses.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow"))
    }

    @After
    fun stopServer() {
        server?.close()
    }

    /**
     * Polls until done() holds or timeoutMs passes, idling the main looper between 20 ms sleeps so
     * that posted callbacks can run. On timeout it returns without failing, so callers assert
     * afterwards, and a condition of { false } turns it into a fixed wait.
     */
    private fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun registered() = SharedPrefs.getInstance().registrationId

    private fun register() {
        // Counting the requests heard so far means the wait ends only once a new request has
        // arrived, not merely once a token is stored.
        val heard = server!!.requests.size
        FcmManager.getInstance().register(activity)
        waitUntil { registered() != null && server!!.requests.size > heard }
    }

    @Test
    fun registerSendsTheTokenStoresItAndSubscribesTopics() {
        server = ApiServerProcess("galbeto")
        register()
        val token = DeviceMessaging.token()!!
        assertEquals(token, registered())
        // An exact list: one registration produces exactly one subscribe line.
        assertEquals(listOf("push.subscribe {app_id=galbeto, push_token=$token, mask=0, gmt=3}"), server!!.requests)
        assertEquals(setOf("global"), DeviceMessaging.topics())
    }

    @Test
    fun theSameStoredTokenIsNotSentAgain() {
        server = ApiServerProcess("galbeto")
        register()
        FcmManager.getInstance().register(activity)
        // Here reaching the two-second timeout is the expected path, because no second request
        // should arrive.
        waitUntil(2_000) { server!!.requests.size > 1 }
        assertEquals(1, server!!.requests.size)
    }

    @Test
    fun aTokenTheServerRefusesIsNotStored() {
        // Started with no app ids, the server is expected to refuse the subscribe; the token then
        // stays unstored while the global topic is still subscribed.
        server = ApiServerProcess()
        FcmManager.getInstance().register(activity)
        waitUntil(2_000) { false }
        assertNull(registered())
        assertEquals(setOf("global"), DeviceMessaging.topics())
    }

    @Test
    fun unregisterUnsubscribesAndClearsTheToken() {
        server = ApiServerProcess("galbeto")
        register()
        FcmManager.getInstance().unregister()
        // Two requests in total: the subscribe from register followed by the unsubscribe.
        waitUntil { registered() == null && server!!.requests.size == 2 }
        assertNull(registered())
        // The prefix check pins only the app id and token, leaving any later fields free.
        assertTrue(server!!.requests.last().startsWith("push.unsubscribe {app_id=galbeto, push_token=${DeviceMessaging.token()}"))
    }

    @Test
    fun renewTokenRegistersANewTokenAndIgnoresCallsWithin20Seconds() {
        server = ApiServerProcess("galbeto")
        register()
        val first = registered()
        FcmManager.getInstance().renewToken()
        waitUntil { registered() != first }
        val renewed = registered()
        assertNotEquals(first, renewed)
        assertEquals(DeviceMessaging.token(), renewed)
        // This call comes straight after the renewal, inside the 20-second window, so after the
        // looper is drained the messaging token must still be the renewed one.
        FcmManager.getInstance().renewToken()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(renewed, DeviceMessaging.token())
    }

    @Test
    fun withoutPlayServicesNothingIsSentAndTheResolutionDialogShows() {
        // No server is started here, so server stays null and stopServer's safe call skips close.
        shadowOf(context.packageManager).deletePackage("com.google.android.gms")
        FcmManager.getInstance().register(activity)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(DeviceMessaging.token())
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }
}
