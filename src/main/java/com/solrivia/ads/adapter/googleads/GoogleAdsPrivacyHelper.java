/*
 * Translates the child-directed and under-age-of-consent tags from a Google Mobile Ads request
 * configuration into a PrivacyParams value. The no-argument method reads the global configuration
 * from MobileAds and hands it to the method that takes a configuration.
 */
package com.solrivia.ads.adapter.googleads;

import com.solrivia.mobile.PrivacyParams;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

class GoogleAdsPrivacyHelper {

    static PrivacyParams buildPrivacyParamsFromGoogleAds() {
        return buildPrivacyParams(MobileAds.getRequestConfiguration());
    }

    static PrivacyParams buildPrivacyParams(RequestConfiguration config) {
        // This stays null when the tag is unspecified or holds anything other than the TRUE or
        // FALSE constant, so an unset tag is kept apart from false.
        Boolean coppa = null;
        int tagForChild = config.getTagForChildDirectedTreatment();
        if (tagForChild == RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE) {
            coppa = true;
        } else if (tagForChild == RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE) {
            coppa = false;
        }

        Boolean underAgeOfConsent = null;
        int tagForUnderAge = config.getTagForUnderAgeOfConsent();
        if (tagForUnderAge == RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE) {
            underAgeOfConsent = true;
        } else if (tagForUnderAge == RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE) {
            underAgeOfConsent = false;
        }

        // The first argument collapses coppa to a plain boolean, so null becomes false, while the
        // third keeps it nullable. The remaining fields are left null.
        return new PrivacyParams(
                Boolean.TRUE.equals(coppa),
                underAgeOfConsent,
                coppa,
                null,
                null,
                null,
                null,
                null
        );
    }
}
