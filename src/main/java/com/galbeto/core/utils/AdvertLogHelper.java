/*
 * Reports ad failures to AppMetrica, one event per call with the place, the unit's provider and
 * block id, the message and the code.
 */
package com.galbeto.core.utils;

import com.galbeto.core.mediation.model.AdsProviderUnit;

import java.util.HashMap;
import java.util.Map;

import io.appmetrica.analytics.AppMetrica;

public class AdvertLogHelper {

    /**
     * Reports an ad's load or show error to AppMetrica as an "advert_error" event.
     */
    public static void sendAdvertErrorsToMetrica(Integer placeId, AdsProviderUnit unit, String message, int code) {
        // unit must not be null, since its getters run unguarded; placeId may be null.
        Map<String, Object> params = new HashMap<>();
        params.put("place_id", placeId);
        params.put("provider", unit.getProviderTitle());
        params.put("block_id", unit.getBlockId());
        params.put("message", message);
        params.put("code", code);
        AppMetrica.reportEvent("advert_error", params);
    }
}
