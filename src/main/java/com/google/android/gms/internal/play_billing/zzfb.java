/*
 * Holder with a presence mask zzd and the fields zze and zzf, which are filled through the zzfa
 * builder. One default instance is built at class load and passed to zzcb.zzo. zzu gets a builder
 * from that instance, and zzw parses bytes against it.
 */
package com.google.android.gms.internal.play_billing;

public final class zzfb extends zzcb implements zzdg {
    static final zzfb zzb;
    int zzd;
    int zze;
    zzfj zzf;
    private zzfs zzg;

    static {
        zzfb defaultInstance = new zzfb();
        zzb = defaultInstance;
        zzcb.zzo(zzfb.class, defaultInstance);
    }

    private zzfb() {
    }

    public static zzfa zzu() {
        return (zzfa) zzb.zze();
    }

    public static zzfb zzw(byte[] bytes, zzbn registry) throws zzci {
        return (zzfb) zzcb.zzi(zzb, bytes, registry);
    }

    @Override // com.google.android.gms.internal.play_billing.zzcb
    protected final Object zzt(int i, Object argument, Object secondArgument) {
        // Dispatches on i - 1: 0 gives byte 1, 2 gives zzcb.zzl's result, 3 a new instance, 4 a
        // new zzfa, 5 the shared default, and any other value gives null.
        int operation = i - 1;
        if (operation == 0) {
            return (byte) 1;
        }
        if (operation == 2) {
            return zzcb.zzl(zzb, "", new Object[]{"", "", zzfc.zza, "", ""});
        }
        if (operation == 3) {
            return new zzfb();
        }
        if (operation == 4) {
            return new zzfa(null);
        }
        if (operation == 5) {
            return zzb;
        }
        return null;
    }
}
