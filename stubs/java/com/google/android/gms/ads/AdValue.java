/* Stand-in for the Google Mobile Ads SDK (see README): only the members this project calls. */
package com.google.android.gms.ads;

/** What an impression earned, in micros of its currency. */
public final class AdValue {
    private final int precisionType;
    private final long valueMicros;

    public AdValue(int precisionType, long valueMicros) {
        this.precisionType = precisionType;
        this.valueMicros = valueMicros;
    }

    public int getPrecisionType() {
        return precisionType;
    }

    public long getValueMicros() {
        return valueMicros;
    }
}
