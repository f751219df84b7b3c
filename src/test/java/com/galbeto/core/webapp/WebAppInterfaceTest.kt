/*
 * Tests call WebAppInterface's sign and pndTracker with JSON strings, as the web page would. They
 * check either the scripts returned through the WebViewListener or what TrackerRecords and the
 * PNDTracker singleton hold afterwards. TrackerRecords is reset before each test, so the events
 * list holds only that test's calls.
 */
package com.galbeto.core.webapp

import cloud.itpub.api.PNDTracker
import cloud.itpub.api.PNDSigner
import cloud.itpub.api.TrackerRecords
import com.galbeto.core.ui.webview.WebViewListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WebAppInterfaceTest {
    private val scripts = mutableListOf<String>()
    private val bridge = WebAppInterface(object : WebViewListener {
        override fun evaluateJavascript(script: String) {
            scripts += script
        }
    })

    @Before
    fun forgetRecords() = TrackerRecords.reset()

    private fun eventsAsText() = TrackerRecords.events().map { it.toString() }

    @Test
    fun signAnswersTheCallbackWithTheTokenOfTheSortedParams() {
        // The expected token is built by flattening the params: the array becomes "x,y", the empty
        // array becomes "", and the object becomes its JSON text. Keys are sorted, url is renamed
        // uri, and the answer goes to callback id 7.
        bridge.sign(7, """{"url": "/api/user", "params": {"b": "2", "a": ["x", "y"], "c": [], "d": {"k": 1}}}""")
        val token = PNDSigner("galbeto-sign-key").getToken("""{"params":{"a":"x,y","b":"2","c":"","d":"{\"k\":1}"},"uri":"/api/user"}""")
        assertEquals(listOf("window.onAppResponse(7, {'token':'$token'});"), scripts)
    }

    @Test
    fun logEventSendsTheEventNameWithTheOtherParams() {
        bridge.pndTracker(0, """{"command": "log_event", "params": {"event_name": "level_up", "level": 3}}""")
        // event_name becomes the event, and the other params become text, so the number 3 is sent
        // as "3.0".
        assertEquals(listOf("""{"event":"level_up","params":{"level":"3.0"}}"""), eventsAsText())
    }

    @Test
    fun userPropertiesAreSetAsFsPropertiesAndMergedIntoSignup() {
        // set_user_properties stores each key with an fs_ prefix and update overwrites age, 30
        // becoming 31. The signup event then carries the stored properties plus user_id, and its
        // own gender m does not replace the stored f.
        bridge.pndTracker(0, """{"command": "set_user_properties", "params": {"gender": "f", "age": "30", "photo": "1", "install_target": "dating"}}""")
        bridge.pndTracker(0, """{"command": "update_user_properties", "params": {"age": "31"}}""")
        bridge.pndTracker(0, """{"command": "signup", "userId": "u1", "params": {"gender": "m"}}""")
        assertEquals("""{"fs_gender":"f","fs_age":31,"fs_photo":1,"fs_install_target":"dating"}""", PNDTracker.getInstance().userProperties.toString())
        assertEquals(
            listOf("""{"event":"signup","params":{"fs_gender":"f","fs_age":31,"fs_photo":1,"fs_install_target":"dating","user_id":"u1"}}"""),
            eventsAsText()
        )
    }

    @Test
    fun numericAgeAndPhotoAreTakenAsWholeNumbers() {
        // Numbers sent as JSON numbers are kept as whole numbers too, 30 and 1, just like the
        // strings in the test above.
        bridge.pndTracker(0, """{"command": "set_user_properties", "params": {"age": 30, "photo": 1}}""")
        assertEquals("""{"fs_age":30,"fs_photo":1}""", PNDTracker.getInstance().userProperties.toString())
    }

    @Test
    fun signinAndAttributionCommandsAreLogged() {
        bridge.pndTracker(0, """{"command": "signin", "userId": "u1"}""")
        // Each command log_attribution_X is logged as the event attribution_X.
        listOf("trial", "ads_5", "ads_10", "ads_40", "ads_80", "ads_120", "ads_150").forEach {
            bridge.pndTracker(0, """{"command": "log_attribution_$it"}""")
        }
        assertEquals(
            listOf("signin", "attribution_trial", "attribution_ads_5", "attribution_ads_10", "attribution_ads_40", "attribution_ads_80", "attribution_ads_120", "attribution_ads_150"),
            TrackerRecords.events().map { it.getString("event") }
        )
    }

    @Test
    fun anUnknownCommandDoesNothing() {
        // An unknown command logs no event and sends no answer, even with callback id 5.
        bridge.pndTracker(5, """{"command": "fly", "params": {"event_name": "x"}}""")
        assertTrue(TrackerRecords.events().isEmpty())
        assertTrue(scripts.isEmpty())
    }
}
