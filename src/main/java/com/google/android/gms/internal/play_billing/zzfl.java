/*
 * Builder for zzfm: zzj stores a non-null string in zze and sets bit 1 of zzd, and zzi stores one
 * in zzf and sets bit 2; both return the builder.
 */
package com.google.android.gms.internal.play_billing;

public final class zzfl extends zzbx implements zzdg {
    zzfl(zzfk marker) {
        super(zzfm.zzb);
    }

    public final zzfl zzi(String str) {
        zzg();
        str.getClass();
        ((zzfm) this.zza).zzd |= 2;
        ((zzfm) this.zza).zzf = str;
        return this;
    }

    public final zzfl zzj(String str) {
        zzg();
        str.getClass();
        ((zzfm) this.zza).zzd |= 1;
        ((zzfm) this.zza).zze = str;
        return this;
    }

    private zzfl() {
        super(zzfm.zzb);
    }
}
