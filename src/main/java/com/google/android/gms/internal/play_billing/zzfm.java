/*
 * Holder with two non-null string fields and a presence mask zzd, filled through zzfl. One default
 * instance is made at class load and passed to zzcb.zzo, and zzu gets a builder from it.
 */
package com.google.android.gms.internal.play_billing;

public final class zzfm extends zzcb implements zzdg {
    static final zzfm zzb;
    int zzd;
    String zze = "";
    String zzf = "";

    static {
        zzfm defaultInstance = new zzfm();
        zzb = defaultInstance;
        zzcb.zzo(zzfm.class, defaultInstance);
    }

    private zzfm() {
    }

    public static zzfl zzu() {
        return (zzfl) zzb.zze();
    }

    @Override // com.google.android.gms.internal.play_billing.zzcb
    protected final Object zzt(int i, Object argument, Object secondArgument) {
        // Operation 0 gives byte 1, 3 a new zzfm, 4 a new zzfl and 5 the default; unlisted values
        // give null.
        int operation = i - 1;
        if (operation == 0) {
            return (byte) 1;
        }
        if (operation == 2) {
            return zzcb.zzl(zzb, "", new Object[]{"", "", ""});
        }
        if (operation == 3) {
            return new zzfm();
        }
        if (operation == 4) {
            return new zzfl(null);
        }
        if (operation == 5) {
            return zzb;
        }
        return null;
    }
}
