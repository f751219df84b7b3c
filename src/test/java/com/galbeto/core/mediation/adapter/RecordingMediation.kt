/*
 * Implements AdsMediationBase by turning each callback into a short text line in events, adding
 * the provider title and block id for loads and clicks. Each unit passed to onWatched is kept in
 * watched, so tests can compare whole sequences. The place id and place name are constructor
 * defaults, 12 and main, which the adapters read back.
 */
package com.galbeto.core.mediation.adapter

import com.galbeto.core.mediation.base.AdsMediationBase
import com.galbeto.core.mediation.model.AdsProviderUnit

/** A mediation context as the app hands it to an adapter: it records what it hears. */
class RecordingMediation(private val placeId: Int = 12, private val placeNamed: String = "main") : AdsMediationBase {
    val events = mutableListOf<String>()
    val watched = mutableListOf<AdsProviderUnit>()

    override fun onStartLoad() {
        events += "start"
    }

    override fun onSuccessLoad(providerTitle: String?, blockId: String?) {
        events += "loaded $providerTitle $blockId"
    }

    override fun onErrorLoad() {
        events += "error"
    }

    override fun onShown() {
        events += "shown"
    }

    override fun onClose() {
        events += "closed"
    }

    override fun onDisplayFailed() {
        events += "display failed"
    }

    /**
     * fromAdapter is dropped, so a click from either source records the same line.
     */
    override fun onClicked(providerTitle: String?, blockId: String?, fromAdapter: Boolean) {
        events += "clicked $providerTitle $blockId"
    }

    override fun onWatched(unit: AdsProviderUnit) {
        watched += unit
    }

    override fun getPlaceId() = placeId

    override fun getPlaceNamed() = placeNamed

    /**
     * Returns a fixed 500 whenever an adapter asks.
     */
    override fun getMaxTimeForInterstitialsMisclick() = 500
}
