package com.wn.retail.jpos113.fiscal.romania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import jpos.JposConst;
import jpos.JposException;

import org.junit.Test;

/**
 * The argument checks of the Romanian TH230 directIO commands, which run before any printer I/O.
 */
public class WNFiscalPrinterRomaniaTH230Test {

    private final WNFiscalPrinterRomaniaTH230 service = new WNFiscalPrinterRomaniaTH230("FiscalPrinter.Test.DS");

    private void assertIllegal(int command, int[] data, Object object) {
        try {
            service.directIO(command, data, object);
            fail("directIO(" + command + ") must refuse its arguments");
        } catch (JposException e) {
            assertEquals(JposConst.JPOS_E_ILLEGAL, e.getErrorCode());
        }
    }

    @Test
    public void paymentListArgumentsAreChecked() {
        // SET_PAYMENT_LIST wants a String[1] object and one data element
        assertIllegal(111, new int[] {1}, new Object[] {"Card,2"});
        assertIllegal(111, new int[] {1}, new String[0]);
        assertIllegal(111, new int[0], new String[] {"Card,2"});
        assertIllegal(112, null, null);
    }
}
