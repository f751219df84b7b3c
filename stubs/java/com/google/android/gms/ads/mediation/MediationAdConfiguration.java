/* Stand-in for the Google Mobile Ads SDK (see README): only the members this project calls. */
package com.google.android.gms.ads.mediation;

import android.content.Context;
import android.os.Bundle;

/** What the host asks the adapter to load: the context and the ad source's server parameters. */
public class MediationAdConfiguration {
    private final Context context;
    private final Bundle serverParameters;

    public MediationAdConfiguration(Context context, Bundle serverParameters) {
        this.context = context;
        this.serverParameters = serverParameters;
    }

    public Context getContext() {
        return context;
    }

    public Bundle getServerParameters() {
        return serverParameters;
    }
}
