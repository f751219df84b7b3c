/* Stand-in for the Google Mobile Ads SDK (see README): only the members this project calls. */
package com.google.android.gms.ads.mediation;

/** The set-up of one ad format of the adapter in the host's mediation. */
public class MediationConfiguration {
}
