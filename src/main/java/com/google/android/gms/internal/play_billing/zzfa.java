/*
 * Builder for zzfb: each setter calls zzg, writes one field on the wrapped zzfb, sets that field's
 * bit in zzd and returns itself for chaining.
 */
package com.google.android.gms.internal.play_billing;

public final class zzfa extends zzbx implements zzdg {
    zzfa(zzez marker) {
        super(zzfb.zzb);
    }

    public final zzfa zzi(zzfh builder) {
        zzg();
        zzfj value = (zzfj) builder.zzc();
        value.getClass();
        ((zzfb) this.zza).zzf = value;
        ((zzfb) this.zza).zzd |= 2;
        return this;
    }

    public final zzfa zzj(int i) {
        // zzj(3) stores 2 in zze and sets bit 1.
        zzg();
        ((zzfb) this.zza).zze = i - 1;
        ((zzfb) this.zza).zzd |= 1;
        return this;
    }

    private zzfa() {
        super(zzfb.zzb);
    }
}
