/*
 * Holder with int zze, string zzf and int zzg, whose presence bits 1, 2 and 4 in zzd are set by
 * the zzfh builder. Its string fields start non-null. One default instance is built at class load
 * and passed to zzcb.zzo.
 */
package com.google.android.gms.internal.play_billing;

public final class zzfj extends zzcb implements zzdg {
    static final zzfj zzb;
    int zzd;
    int zze;
    String zzf = "";
    int zzg;
    private String zzh = "";

    static {
        zzfj defaultInstance = new zzfj();
        zzb = defaultInstance;
        zzcb.zzo(zzfj.class, defaultInstance);
    }

    private zzfj() {
    }

    public static zzfh zzu() {
        return (zzfh) zzb.zze();
    }

    @Override // com.google.android.gms.internal.play_billing.zzcb
    protected final Object zzt(int i, Object argument, Object secondArgument) {
        // Operation 0 returns byte 1, 3 returns a new zzfj, 4 a new zzfh and 5 the shared default;
        // unlisted values give null.
        int operation = i - 1;
        if (operation == 0) {
            return (byte) 1;
        }
        if (operation == 2) {
            return zzcb.zzl(zzb, "", new Object[]{"", "", "", "", zzfi.zza, ""});
        }
        if (operation == 3) {
            return new zzfj();
        }
        if (operation == 4) {
            return new zzfh(null);
        }
        if (operation == 5) {
            return zzb;
        }
        return null;
    }
}
