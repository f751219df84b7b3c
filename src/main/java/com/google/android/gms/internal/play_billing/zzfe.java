/*
 * Builder for zzff whose one setter zzi stores i - 1 in zze and sets bit 1 of zzd.
 */
package com.google.android.gms.internal.play_billing;

public final class zzfe extends zzbx implements zzdg {
    zzfe(zzfd marker) {
        super(zzff.zzb);
    }

    public final zzfe zzi(int i) {
        zzg();
        ((zzff) this.zza).zze = i - 1;
        ((zzff) this.zza).zzd |= 1;
        return this;
    }

    private zzfe() {
        super(zzff.zzb);
    }
}
