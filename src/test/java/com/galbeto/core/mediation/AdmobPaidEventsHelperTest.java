/*
 * Checks three static helpers of AdmobPaidEventsHelper as pure functions: the precision label for
 * a type code, the network name for an adapter class name, and the conversion of a micros amount
 * into currency units.
 */
package com.galbeto.core.mediation;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AdmobPaidEventsHelperTest {

    @Test
    public void precisionTypesHaveNamesAndUnknownOnesAreUnmapped() {
        assertEquals("admob/exact", AdmobPaidEventsHelper.getPrecisionStringByType(3));
        assertEquals("admob/unknown", AdmobPaidEventsHelper.getPrecisionStringByType(0));
        // A code with no label keeps its number in brackets, so 7 gives admob/unmapped[7].
        assertEquals("admob/unmapped[7]", AdmobPaidEventsHelper.getPrecisionStringByType(7));
    }

    @Test
    public void knownAdaptersGiveTheirNetworkNameAndOthersPassThrough() {
        assertEquals("fb/admob", AdmobPaidEventsHelper.getNetworkNameByAdapter("com.google.ads.mediation.facebook.FacebookAdapter"));
        assertEquals("com.example.Other", AdmobPaidEventsHelper.getNetworkNameByAdapter("com.example.Other"));
    }

    @Test
    public void microsBecomeCurrencyUnits() {
        // 1,500,000 micros divided by one million is 1.5, and the zero delta demands an exact
        // float.
        assertEquals(1.5f, AdmobPaidEventsHelper.convertRevenue(1_500_000), 0f);
    }
}
