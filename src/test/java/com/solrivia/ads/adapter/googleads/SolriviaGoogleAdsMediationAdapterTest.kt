/*
 * Robolectric tests call SolriviaGoogleAdsMediationAdapter as the Google Mobile Ads host would.
 * HostRecorder plays every host callback role at once, logging each call as a text line and
 * keeping the last loaded ad, while SdkRecords shows what the SDK itself saw. Before each test the
 * SDK records are reset, the adapter's static initParams is cleared by reflection, the global
 * request configuration is reset, and INTERNET is granted. A test must call setInitParams before
 * adapter.initialize, which the initialize helper does, and idle the main looper before reading
 * results.
 */
package com.solrivia.ads.adapter.googleads

import android.Manifest
import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.mediation.InitializationCompleteCallback
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationBannerAdCallback
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration
import com.google.android.gms.ads.mediation.MediationInterstitialAd
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration
import com.google.android.gms.ads.rewarded.RewardItem
import com.solrivia.mobile.InitParams
import com.solrivia.mobile.PrivacyParams
import com.solrivia.mobile.SdkRecords
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** What the host hears from the adapter's callbacks. */
class HostRecorder : MediationBannerAdCallback, MediationInterstitialAdCallback, MediationRewardedAdCallback, InitializationCompleteCallback {
    val events = mutableListOf<String>()
    var ad: Any? = null
    var throwOnSuccess = false

    /**
     * One load callback serves every ad type; onSuccess returns the recorder itself cast to the
     * callback type C, which works because HostRecorder implements the banner, interstitial and
     * rewarded callback interfaces.
     */
    fun <A, C> load(): MediationAdLoadCallback<A, C> = object : MediationAdLoadCallback<A, C> {
        @Suppress("UNCHECKED_CAST")
        override fun onSuccess(ad: A): C {
            // Set by the last test to see how the adapter deals with a host callback that throws.
            if (throwOnSuccess) throw IllegalStateException("host failed")
            events += "loaded"
            this@HostRecorder.ad = ad
            return this@HostRecorder as C
        }

        override fun onFailure(adError: AdError) {
            // A failure is recorded with its code and domain, for example the code 1 line that a
            // load without a placement produces.
            events += "failed ${adError.code} ${adError.domain}"
        }
    }

    override fun reportAdImpression() { events += "impression" }
    override fun reportAdClicked() { events += "clicked" }
    override fun onAdOpened() { events += "opened" }
    override fun onAdClosed() { events += "closed" }
    override fun onAdFailedToShow(adError: AdError) { events += "show failed ${adError.code}" }
    override fun onUserEarnedReward(rewardItem: RewardItem) { events += "reward ${rewardItem.amount}" }
    override fun onInitializationSucceeded() { events += "initialized" }
    override fun onInitializationFailed(error: String) { events += "init failed: $error" }
}

@RunWith(RobolectricTestRunner::class)
class SolriviaGoogleAdsMediationAdapterTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val adapter = SolriviaGoogleAdsMediationAdapter()
    private val host = HostRecorder()
    /**
     * The placement_id key is what a load needs; an empty Bundle fails with code 1.
     */
    private val placement = Bundle().apply { putString("placement_id", "p-1") }

    @Before
    fun freshSdk() {
        SdkRecords.reset()
        // initParams is static, so without this a test could inherit the params set by an earlier
        // test.
        SolriviaGoogleAdsMediationAdapter::class.java.getDeclaredField("initParams").apply { isAccessible = true }.set(null, null)
        // The privacy test changes the global request configuration, so each test starts from an
        // empty one.
        MobileAds.setRequestConfiguration(RequestConfiguration.Builder().build())
        // Initialization fails without INTERNET, so the permission is granted up front and only
        // the init test denies it.
        shadowOf(activity.application).grantPermissions(Manifest.permission.INTERNET)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun initialize(props: Map<String, String> = emptyMap(), privacy: PrivacyParams? = null) {
        // The key " app-key " with spaces around it is accepted, since setInitParams rejects only
        // a blank key.
        SolriviaGoogleAdsMediationAdapter.setInitParams(InitParams(" app-key ", privacy, props))
        adapter.initialize(activity, host, emptyList())
        idle()
    }

    private fun loadInterstitial(params: Bundle = placement): MediationInterstitialAd? {
        adapter.loadInterstitialAd(MediationInterstitialAdConfiguration(activity, params), host.load())
        idle()
        // host.ad holds the most recent successful load, so a failed load returns whatever an
        // earlier load left there.
        return host.ad as MediationInterstitialAd?
    }

    @Test
    fun setInitParamsRejectsABlankKey() {
        // A key of only spaces throws IllegalArgumentException.
        val error = runCatching { SolriviaGoogleAdsMediationAdapter.setInitParams(InitParams("  ", null, null)) }.exceptionOrNull()
        assertTrue(error is IllegalArgumentException)
    }

    @Test
    fun initializeSucceedsAfterTheFlagIsReadAndFailsWithoutParamsOrWhenTheSdkFails() {
        // The reflection in freshSdk leaves no params, so this first call fails with a message
        // about missing InitParams.
        adapter.initialize(activity, host, emptyList())
        assertTrue(host.events.single().startsWith("init failed: InitParams are missing"))
        initialize()
        assertEquals("initialized", host.events.last())
        // Once INTERNET is denied, the second initialize reports the SDK's network failure as its
        // message.
        shadowOf(activity.application).denyPermissions(Manifest.permission.INTERNET)
        initialize()
        assertEquals("init failed: The app may not use the network (INTERNET permission)", host.events.last())
    }

    @Test
    fun versionsComeFromTheSdkVersion() {
        // versionInfo and sdkVersionInfo both report 3.2.1.
        assertEquals(listOf(3, 2, 1), adapter.versionInfo.let { listOf(it.majorVersion, it.minorVersion, it.microVersion) })
        assertEquals(listOf(3, 2, 1), adapter.sdkVersionInfo.let { listOf(it.majorVersion, it.minorVersion, it.microVersion) })
    }

    @Test
    fun bannerLoadsInAnActivityAndReportsItsEvents() {
        initialize()
        // The application context is not an activity, so the banner load fails at once with code
        // 0, with no idle needed.
        adapter.loadBannerAd(MediationBannerAdConfiguration(activity.application, placement, AdSize(320, 50)), host.load())
        assertEquals("failed 0 Solrivia-AdMob", host.events.last())
        adapter.loadBannerAd(MediationBannerAdConfiguration(activity, placement, AdSize(320, 50)), host.load())
        idle()
        val view = (host.ad as MediationBannerAd).view as ViewGroup
        // Once the view is attached to the activity the impression arrives; clicking the first
        // child reports a click and the second reports a close.
        activity.setContentView(FrameLayout(activity).apply { addView(view) })
        idle()
        view.getChildAt(0).performClick()
        view.getChildAt(1).performClick()
        idle()
        // drop(2) skips the initialized line and the failed banner load.
        assertEquals(listOf("loaded", "impression", "clicked", "closed"), host.events.drop(2))
    }

    @Test
    fun interstitialShowsAndReportsItsEventsThenFailsASecondShowWithCode3() {
        initialize()
        val ad = loadInterstitial()!!
        // The first show yields impression and opened; the simulated tap then adds clicked, and
        // showing the same ad again fails with code 3.
        ad.showAd(activity)
        SdkRecords.userTaps()
        ad.showAd(activity)
        idle()
        assertEquals(listOf("initialized", "loaded", "impression", "opened", "clicked", "show failed 3"), host.events)
    }

    @Test
    fun rewardedAdRewardsTheUserWhoWatchesToTheEnd() {
        initialize()
        adapter.loadRewardedAd(MediationRewardedAdConfiguration(activity, placement), host.load())
        idle()
        (host.ad as com.google.android.gms.ads.mediation.MediationRewardedAd).showAd(activity)
        // Watching to the end earns a reward of amount 1 before the close is reported.
        SdkRecords.userWatchesToTheEnd()
        idle()
        assertEquals(listOf("initialized", "loaded", "impression", "opened", "reward 1", "closed"), host.events)
    }

    @Test
    fun aLoadWithoutPlacementFailsWithCode1() {
        initialize()
        loadInterstitial(Bundle())
        assertEquals("failed 1 Solrivia-AdMob", host.events.last())
    }

    @Test
    fun aSecondLoadForThePlacementDestroysTheFirstWhichThenShowsNothing() {
        initialize()
        val first = loadInterstitial()!!
        val second = loadInterstitial()!!
        // The first ad was destroyed by the second load, so showing it adds no events.
        first.showAd(activity)
        assertEquals(listOf("initialized", "loaded", "loaded"), host.events)
        second.showAd(activity)
        SdkRecords.userCloses()
        idle()
        // drop(3) skips initialized and the two loaded lines.
        assertEquals(listOf("impression", "opened", "closed"), host.events.drop(3))
    }

    @Test
    fun withTheOptimisticFlagSuccessComesAtBidSuccess() {
        // The flag value " On ", with spaces and mixed case, still turns on optimistic loading.
        initialize(mapOf("admob_optimistic_load" to " On "))
        adapter.loadInterstitialAd(MediationInterstitialAdConfiguration(activity, placement), host.load())
        // Running only the first queued task already reports loaded; the later full idle must not
        // report it a second time.
        shadowOf(Looper.getMainLooper()).runOneTask()
        assertEquals("loaded", host.events.last())
        idle()
        assertEquals(1, host.events.count { it == "loaded" })
    }

    @Test
    fun eachLoadTakesGooglePrivacyUnderTheInitParamsPrivacy() {
        initialize(privacy = PrivacyParams(false, true, null, null, null, null, null, null))
        // The global configuration is set after initialize yet still reaches the SDK, so each load
        // reads it at load time and combines it with the init params' privacy.
        MobileAds.setRequestConfiguration(
            RequestConfiguration.Builder()
                .setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
                .setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE).build()
        )
        loadInterstitial()
        assertEquals(listOf(true, true, true), SdkRecords.privacy())
    }

    @Test
    fun aFailingHostCallbackIsReportedAsAnEvent() {
        initialize()
        host.throwOnSuccess = true
        loadInterstitial()
        // The exception thrown by the host's onSuccess is caught and logged to the SDK as an event
        // that carries its message.
        assertTrue(SdkRecords.events().any { it.startsWith("adapter-callback-failed KOTLIN") && it.contains("host failed") })
    }
}
