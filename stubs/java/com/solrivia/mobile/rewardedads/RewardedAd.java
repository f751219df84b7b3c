/* Stand-in for the Solrivia Mobile SDK (see README): only the members this project calls. */
package com.solrivia.mobile.rewardedads;

import android.content.Context;

import com.solrivia.mobile.interstitialads.InterstitialAd;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** A placeholder rewarded ad: a full-screen ad whose user earns the reward by watching it to its end. */
public class RewardedAd extends InterstitialAd {
    private Function0<Unit> onRewarded;

    public RewardedAd(Context context) {
        super(context);
    }

    public void setOnRewarded(Function0<Unit> listener) {
        onRewarded = listener;
    }

    /** The user of the rewarded ad on screen watches it to the end, then closes it. */
    static void userWatchesToTheEnd() {
        RewardedAd ad = (RewardedAd) onScreen;
        ad.onRewarded.invoke();
        ad.userCloses();
    }
}
