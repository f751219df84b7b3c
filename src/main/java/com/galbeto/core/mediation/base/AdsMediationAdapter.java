package com.galbeto.core.mediation.base;

import android.app.Activity;
import android.content.Context;

import com.galbeto.core.mediation.model.AdsProviderUnit;

/**
 * One ad network's adapter in the mediation: it loads the unit's ads and reports their events to
 * the mediation context.
 */
public interface AdsMediationAdapter {

    Object getAd();

    Object getAd(String id);

    void loadAd();

    void init(Context context, Activity activity, AdsProviderUnit providerUnit, AdsMediationBase ctx);

    /**
     * Initializes again with the arguments of the last init.
     */
    void init();
}
