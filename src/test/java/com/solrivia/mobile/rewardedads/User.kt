/*
 * Acts as the user of a rewarded ad, watching it to the end.
 */
package com.solrivia.mobile.rewardedads

internal object User {
    fun watchesToTheEnd() = RewardedAd.userWatchesToTheEnd()
}
