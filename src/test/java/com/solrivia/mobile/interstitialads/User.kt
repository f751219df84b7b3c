/*
 * Acts as the user of interstitial ads: taps, or closes the one on screen.
 */
package com.solrivia.mobile.interstitialads

internal object User {
    fun taps() = InterstitialAd.userTaps()

    fun closes() = InterstitialAd.onScreen.userCloses()
}
