package com.galbeto.core.mediation;

import java.util.Locale;

public class AdmobPaidEventsHelper {

    /**
     * Возвращает строку названия precision типа.
     * Если значение неизвестно,
     * то вернет admob/unmapped[значение].
     * <p>
     * Перечесление типов можно посмотреть
     * здесь: https://developers.google.com/android/reference/com/google/android/gms/ads/AdValue.Precision
     *
     * @param precisionType
     */
    public static String getPrecisionStringByType(int precisionType) {
        // Codes follow AdValue.PrecisionType: 0 unknown, 1 estimated, 2 publisher provided, 3
        // precise.
        switch (precisionType) {
            case 3:
                return "admob/exact";
            case 2:
                return "admob/publisher_defined";
            case 1:
                return "admob/estimated";
            case 0:
                return "admob/unknown";
        }

        String unmappedTemplate = "admob/unmapped[%d]";
        // Locale.ENGLISH keeps the number in ASCII digits on any device, e.g. 7 gives
        // "admob/unmapped[7]".
        return String.format(Locale.ENGLISH, unmappedTemplate, precisionType);
    }

    /**
     * По полю getMediationAdapterClassName() из ResponseInfo
     * возвращает имя источника aka networkName
     * <p>
     * В случае, если адаптера нет у нас в списке
     * то возвращается исходное значение
     *
     * @param mediatorAdapterClassName - getMediationAdapterClassName() из ResponseInfo
     */
    public static String getNetworkNameByAdapter(String mediatorAdapterClassName) {
        // A switch on a null String throws NullPointerException, so callers pass only non-null
        // names.
        switch (mediatorAdapterClassName) {
            case "com.google.ads.mediation.admob.AdMobAdapter":
                return "admob_native";
            case "com.google.ads.mediation.facebook.FacebookMediationAdapter":
            case "com.google.ads.mediation.facebook.FacebookAdapter":
                return "fb/admob";
            case "com.google.ads.mediation.ironsource.IronSourceAdapter":
                return "is/admob";
        }
        return mediatorAdapterClassName;
    }

    /**
     * Micros to whole currency units, e.g. 1_500_000 gives 1.5; a float keeps about 7 significant
     * digits.
     */
    public static float convertRevenue(long micros) {
        final float MICROS = 1_000_000;
        return micros / MICROS;
    }

}
