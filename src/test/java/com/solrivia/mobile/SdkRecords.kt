package com.solrivia.mobile

/** Test-only access to the Solrivia SDK stand-in's state, and the user of its full-screen ads. */
object SdkRecords {
    fun reset() {
        SolriviaMobile.initParams = null
        SolriviaMobile.privacyParams = null
        SolriviaMobile.events.clear()
    }

    fun events(): List<String> = SolriviaMobile.events.toList()

    fun privacy() = SolriviaMobile.privacyParams?.let { listOf(it.ageRestrictedUser, it.underAgeOfConsent, it.coppa) }

    fun userTaps() = com.solrivia.mobile.interstitialads.User.taps()

    fun userCloses() = com.solrivia.mobile.interstitialads.User.closes()

    fun userWatchesToTheEnd() = com.solrivia.mobile.rewardedads.User.watchesToTheEnd()
}
