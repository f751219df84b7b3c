/*
 * Holder with one int field zze and a presence mask zzd, set through the zzfe builder; its single
 * default instance is built at class load and passed to zzcb.zzo.
 */
package com.google.android.gms.internal.play_billing;

public final class zzff extends zzcb implements zzdg {
    static final zzff zzb;
    int zzd;
    int zze;

    static {
        zzff defaultInstance = new zzff();
        zzb = defaultInstance;
        zzcb.zzo(zzff.class, defaultInstance);
    }

    private zzff() {
    }

    public static zzfe zzu() {
        return (zzfe) zzb.zze();
    }

    @Override // com.google.android.gms.internal.play_billing.zzcb
    protected final Object zzt(int i, Object argument, Object secondArgument) {
        // Uses the same dispatch as zzfb: 0 returns byte 1, 3 and 4 make a new instance or
        // builder, 5 returns the default, and any other value gives null.
        int operation = i - 1;
        if (operation == 0) {
            return (byte) 1;
        }
        if (operation == 2) {
            return zzcb.zzl(zzb, "", new Object[]{"", "", zzfc.zza});
        }
        if (operation == 3) {
            return new zzff();
        }
        if (operation == 4) {
            return new zzfe(null);
        }
        if (operation == 5) {
            return zzb;
        }
        return null;
    }
}
