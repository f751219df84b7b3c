/*
 * Robolectric tests start YandexNativeAdActivity with placement feed and placementId 77. The ad
 * comes from the provider singleton's customMaxAdObjects under 77 or, when nothing is stored
 * there, from the adapter registered for feed. The tests check which layout container becomes
 * visible, the timed unlocking of the closer and refuse controls, when back presses and clicks
 * finish the activity, and the onAppResponse scripts sent to the WebViewListener. The map and
 * adapter are cleared before each test because the provider outlives a single test.
 */
package com.galbeto.core.ui.ads

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.galbeto.core.R
import com.galbeto.core.mediation.base.AdMediationProvider
import com.galbeto.core.mediation.base.AdsMediationAdapter
import com.galbeto.core.ui.webview.WebViewListener
import com.yandex.mobile.ads.nativeads.NativeAdType
import com.yandex.mobile.ads.nativeads.PlaceholderNativeAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class YandexNativeAdActivityTest {
    private val page = mutableListOf<String>()
    private val provider = AdMediationProvider.getInstance()

    @Before
    fun listenToTheWebPage() {
        provider.customMaxAdObjects.clear()
        provider.setAdapter("feed", null)
        provider.setWebViewListener(object : WebViewListener {
            override fun evaluateJavascript(script: String) {
                page += script
            }
        })
    }

    /**
     * Builds the expected script, leaving out the status key when status is null;
     * status("update_ad_status", "opened") ends with 'placement':'feed','status':'opened'}});.
     */
    private fun status(event: String, status: String?) =
        "window.onAppResponse(0, {'event':'$event','placement':'feed'${status?.let { ",'status':'$it'" } ?: ""}});"

    /**
     * The ad is stored before setup so that onCreate can find it; a null type stores nothing,
     * which leaves the activity to fall back to the adapter or to having no ad.
     */
    private fun open(type: NativeAdType? = NativeAdType.CONTENT) = Robolectric.buildActivity(
        YandexNativeAdActivity::class.java,
        Intent(ApplicationProvider.getApplicationContext(), YandexNativeAdActivity::class.java)
            .putExtra("placement", "feed").putExtra("placementId", "77")
    ).also { if (type != null) provider.customMaxAdObjects["77"] = PlaceholderNativeAd(type) }.setup()

    /**
     * Advances the main looper clock by ms and runs every task due by then, which is what drives
     * the activity's delayed unlock.
     */
    private fun pass(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun showsAContentAdFromTheStore() {
        val activity = open().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.native_content_ad_container).visibility)
        assertEquals("Placeholder ad", activity.findViewById<TextView>(R.id.ad_yandex_native_title).text)
        assertEquals(listOf(status("update_ad_status", "opened")), page)
    }

    @Test
    fun showsTheContainerOfEachTypeAndThePlacementsCachedAd() {
        val containers = mapOf(NativeAdType.APP_INSTALL to R.id.native_appinstall_ad_container, NativeAdType.MEDIA to R.id.native_image_ad_container)
        for ((type, container) in containers) {
            val activity = open(type).get()
            assertEquals(View.VISIBLE, activity.findViewById<View>(container).visibility)
        }
        // Emptying the map forces the activity to take the ad from the adapter registered for
        // feed.
        provider.customMaxAdObjects.clear()
        provider.setAdapter("feed", object : AdsMediationAdapter {
            override fun getAd() = PlaceholderNativeAd(NativeAdType.CONTENT)
            override fun getAd(id: String?) = getAd()
            override fun loadAd() {}
            override fun init(context: android.content.Context?, activity: android.app.Activity?, providerUnit: com.galbeto.core.mediation.model.AdsProviderUnit?, ctx: com.galbeto.core.mediation.base.AdsMediationBase?) {}
            override fun init() {}
        })
        val activity = open(null).get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.native_content_ad_container).visibility)
    }

    @Test
    fun theCloserAndRefuseControlUnlockAfter3010MsAndBackIsIgnoredUntilThen() {
        val activity = open().get()
        // At 500 ms the misclick overlay is already gone while the closer is still hidden.
        pass(500)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ad_misclick_overlay).visibility)
        // Before the unlock both back and refuse are ignored, so the activity is not finishing.
        activity.onBackPressedDispatcher.onBackPressed()
        activity.findViewById<View>(R.id.refuse_advert).performClick()
        assertFalse(activity.isFinishing)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ad_closer).visibility)
        // 500 plus 2510 makes the 3010 ms at which the closer and the control wrapper appear.
        pass(2510)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ad_closer).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ad_control_wrapper).visibility)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun refuseSendsDisableAdsAndCloses() {
        val activity = open().get()
        pass(3010)
        activity.findViewById<View>(R.id.refuse_advert).performClick()
        assertTrue(activity.isFinishing)
        // disable_ads carries no status key and is the last script sent before the activity
        // closes.
        assertEquals(status("disable_ads", null), page.last())
    }

    @Test
    fun leavingTheAppThroughTheAdCloses() {
        val activity = open().get()
        // A click on the ad's title counts as leaving the app through the ad, and the activity
        // finishes.
        activity.findViewById<View>(R.id.ad_yandex_native_title).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun noAdClosesAtOnceAndSendsClosed() {
        val controller = open(null)
        assertTrue(controller.get().isFinishing)
        controller.destroy()
        // With no ad the activity finishes during setup, and the page receives only the closed
        // status, never opened.
        assertEquals(listOf(status("update_ad_status", "closed")), page)
    }
}
