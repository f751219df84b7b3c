/*
 * Robolectric tests load the AdMob interstitial and native adapters with a RecordingMediation.
 * They check the callback lines it records, the units passed to onWatched, and the scripts that
 * reach a WebViewListener installed on the AdMediationProvider singleton. Each helper calls init,
 * then loadAd, then idles the main looper so that load callbacks posted there have run before
 * anything is asserted. An empty or null block id makes the load fail.
 */
package com.galbeto.core.mediation.adapter

import android.app.Activity
import android.os.Looper
import com.galbeto.core.mediation.base.AdMediationProvider
import com.galbeto.core.mediation.model.AdsProviderUnit
import com.galbeto.core.ui.webview.WebViewListener
import com.google.android.gms.ads.nativead.NativeAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AdMobAdaptersTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val mediation = RecordingMediation()
    /**
     * The third value, 12, is the key that native getAd looks up, and it matches
     * RecordingMediation's default place id.
     */
    private val unit = AdsProviderUnit("ca-app-pub-1/2", "admob", "12")
    private val page = mutableListOf<String>()

    @Before
    fun listenToTheWebPage() {
        // The provider is a shared singleton, so the listener is set again before each test to
        // append to that test's own page list.
        AdMediationProvider.getInstance().setWebViewListener(object : WebViewListener {
            override fun evaluateJavascript(script: String) {
                page += script
            }
        })
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun interstitial(unit: AdsProviderUnit = this.unit) = AdMobInterstitialAdsMediationAdapter().apply {
        init(activity, activity, unit, mediation)
        loadAd()
        idle()
    }

    private fun native(unit: AdsProviderUnit = this.unit, mediation: RecordingMediation = this.mediation) = AdMobNativeAdsMediationAdapter().apply {
        init(activity, activity, unit, mediation)
        loadAd()
        idle()
    }

    @Test
    fun interstitialLoadsWithTheNetworkOfItsResponse() {
        val adapter = interstitial()
        // The load line names admob_native, while the click line later names admob, so the load
        // event's title does not come from the unit's provider value.
        assertEquals(listOf("start", "loaded admob_native ca-app-pub-1/2"), mediation.events)
        // For an interstitial getAd ignores its key: any string returns the loaded ad.
        assertSame(adapter.ad, adapter.getAd("any"))
    }

    @Test
    fun interstitialLoadFailureReachesOnErrorLoad() {
        val adapter = interstitial(AdsProviderUnit("", "admob", "12"))
        assertEquals(listOf("start", "error"), mediation.events)
        assertNull(adapter.ad)
    }

    @Test
    fun interstitialShowClickCloseAndPaidEventsAreReported() {
        interstitial().ad.show(activity)
        val dialog = ShadowDialog.getLatestDialog()
        // Clicking the first child of the dialog's content view is what makes the adapter report a
        // click.
        dialog.findViewById<android.view.View>(android.R.id.content).let { (it as android.view.ViewGroup).getChildAt(0).performClick() }
        dialog.dismiss()
        idle()
        assertEquals(listOf("start", "loaded admob_native ca-app-pub-1/2", "shown", "clicked admob ca-app-pub-1/2", "closed"), mediation.events)
        // The placement is main because the page scripts use RecordingMediation's default place
        // name.
        assertEquals(
            listOf(
                "window.onAppResponse(0, {'event':'update_ad_status','placement':'main','status':'opened'});",
                "window.onAppResponse(0, {'event':'update_ad_status','placement':'main','status':'closed'});"
            ), page
        )
        // Exactly one unit reaches onWatched, carrying revenue 0.0125 and precision
        // admob/estimated.
        assertEquals("0.0125" to "admob/estimated", mediation.watched.single().let { it.predicatedRevenue to it.predicatedPrecision })
    }

    @Test
    fun interstitialWithoutAMediationContextIsClickedAndPaid() {
        val unit = AdsProviderUnit("ca-app-pub-1/2", "admob", "12")
        // With a null mediation context there is no one to receive callbacks, yet the paid values
        // are still written onto the unit itself.
        AdMobInterstitialAdsMediationAdapter().apply { init(activity, activity, unit, null); loadAd(); idle() }.ad.show(activity)
        (ShadowDialog.getLatestDialog().findViewById<android.view.View>(android.R.id.content) as android.view.ViewGroup).getChildAt(0).performClick()
        assertEquals("0.0125", unit.predicatedRevenue)
    }

    @Test
    fun interstitialShownTwiceFailsToDisplay() {
        val ad = interstitial().ad
        ad.show(activity)
        ad.show(activity)
        // Showing the same ad a second time yields display failed followed by error.
        assertEquals(listOf("display failed", "error"), mediation.events.takeLast(2))
    }

    @Test
    fun nativeAdIsKeptForItsPlaceAndReportsItsEvents() {
        val adapter = native()
        val ad = adapter.ad
        assertSame(ad, adapter.getAd("12"))
        ad.recordImpression(null)
        ad.performClick(null)
        assertEquals(listOf("start", "loaded admob_native ca-app-pub-1/2", "clicked admob ca-app-pub-1/2", "shown", "closed"), mediation.events)
        // The paid values are written onto the unit that was passed to init.
        assertEquals("0.0125" to "admob/estimated", unit.predicatedRevenue to unit.predicatedPrecision)
    }

    @Test
    fun aLaterNativeLoadReplacesTheAdOfItsPlace() {
        val adapter = native()
        val first = adapter.ad
        // A new load clears ad at once, before the new response arrives; only after idle does the
        // place hold a different ad.
        adapter.loadAd()
        assertNull(adapter.ad)
        idle()
        assertNotSame(first, adapter.getAd("12"))
        // destroy clears the current ad, and remove drops the ad kept under key 12.
        adapter.destroy()
        assertNull(adapter.ad)
        adapter.remove("12")
        assertNull(adapter.getAd("12"))
    }

    @Test
    fun aNativeAdPaidAfterDestroyIsStillReported() {
        val adapter = native()
        val ad = adapter.ad
        // The ad object taken before destroy still reports its paid event, and the mediation
        // receives the original unit.
        adapter.destroy()
        ad.recordImpression(null)
        assertEquals(listOf(unit), mediation.watched)
    }

    @Test
    fun nativeLoadFailureReachesOnErrorLoad() {
        val adapter = native(AdsProviderUnit(null, "admob", "12"))
        assertEquals(listOf("start", "error"), mediation.events)
        assertNull(adapter.ad as NativeAd?)
    }
}
