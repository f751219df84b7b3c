/* Stand-in for the Solrivia Mobile SDK (see README): only the members this project calls. */
package com.solrivia.mobile;

/** The user's privacy signals; null is not set. */
public final class PrivacyParams {
    final boolean ageRestrictedUser;
    final Boolean underAgeOfConsent;
    final Boolean coppa;
    final Boolean gdprApplies;
    final String gdprConsent;
    final Boolean doNotSell;
    final String usPrivacy;
    final String gpp;

    public PrivacyParams(boolean ageRestrictedUser, Boolean underAgeOfConsent, Boolean coppa, Boolean gdprApplies,
                         String gdprConsent, Boolean doNotSell, String usPrivacy, String gpp) {
        this.ageRestrictedUser = ageRestrictedUser;
        this.underAgeOfConsent = underAgeOfConsent;
        this.coppa = coppa;
        this.gdprApplies = gdprApplies;
        this.gdprConsent = gdprConsent;
        this.doNotSell = doNotSell;
        this.usPrivacy = usPrivacy;
        this.gpp = gpp;
    }

    /** These signals with the overlay's set ones on top; the user is age-restricted if either says so. */
    public PrivacyParams withOverlay(PrivacyParams overlay) {
        if (overlay == null) {
            return this;
        }
        return new PrivacyParams(
                ageRestrictedUser || overlay.ageRestrictedUser,
                overlay.underAgeOfConsent != null ? overlay.underAgeOfConsent : underAgeOfConsent,
                overlay.coppa != null ? overlay.coppa : coppa,
                overlay.gdprApplies != null ? overlay.gdprApplies : gdprApplies,
                overlay.gdprConsent != null ? overlay.gdprConsent : gdprConsent,
                overlay.doNotSell != null ? overlay.doNotSell : doNotSell,
                overlay.usPrivacy != null ? overlay.usPrivacy : usPrivacy,
                overlay.gpp != null ? overlay.gpp : gpp);
    }
}
