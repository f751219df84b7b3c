/*
 * Builder for zzfj; each setter calls zzg, writes one field and sets a bit in zzd: zzj sets bit 1,
 * zzi sets bit 2 and zzk sets bit 4.
 */
package com.google.android.gms.internal.play_billing;

public final class zzfh extends zzbx implements zzdg {
    zzfh(zzfg marker) {
        super(zzfj.zzb);
    }

    public final zzfh zzi(String str) {
        zzg();
        // getClass() throws NullPointerException for a null str before anything is written.
        str.getClass();
        ((zzfj) this.zza).zzd |= 2;
        ((zzfj) this.zza).zzf = str;
        return this;
    }

    public final zzfh zzj(int i) {
        zzg();
        ((zzfj) this.zza).zzd |= 1;
        ((zzfj) this.zza).zze = i;
        return this;
    }

    public final zzfh zzk(int i) {
        // zzk(5) stores 4, while zzj stores its argument unchanged.
        zzg();
        ((zzfj) this.zza).zzg = i - 1;
        ((zzfj) this.zza).zzd |= 4;
        return this;
    }

    private zzfh() {
        super(zzfj.zzb);
    }
}
