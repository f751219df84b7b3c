package com.galbeto.core.mediation.base;

import com.galbeto.core.mediation.model.AdsProviderUnit;

/**
 * The mediation context of one ad place: it hears what its adapter's ads do.
 */
public interface AdsMediationBase {

    void onStartLoad();

    void onSuccessLoad(String providerTitle, String blockId);

    void onErrorLoad();

    void onShown();

    void onClose();

    void onDisplayFailed();

    void onClicked(String providerTitle, String blockId, boolean fromAdapter);

    /**
     * A paid impression: the unit carries its revenue and precision.
     */
    void onWatched(AdsProviderUnit unit);

    int getPlaceId();

    /**
     * The placement's name on the web page.
     */
    String getPlaceNamed();

    /**
     * In milliseconds.
     */
    int getMaxTimeForInterstitialsMisclick();
}
