package com.wn.retail.jpos113.fiscal.romania;

import static com.wn.retail.jpos113.fiscal.DirectIOAssert.assertIllegal;

import org.junit.Test;

/**
 * The argument checks of the Romanian TH230 directIO commands, which run before any printer I/O.
 */
public class WNFiscalPrinterRomaniaTH230Test {

    private final WNFiscalPrinterRomaniaTH230 service = new WNFiscalPrinterRomaniaTH230("FiscalPrinter.Test.DS");

    @Test
    public void paymentListArgumentsAreChecked() {
        // SET_PAYMENT_LIST wants a String[1] object and one data element
        assertIllegal(service, 111, new int[] {1}, new Object[] {"Card,2"});
        assertIllegal(service, 111, new int[] {1}, new String[0]);
        assertIllegal(service, 111, new int[0], new String[] {"Card,2"});
        assertIllegal(service, 112, null, null);
    }
}
