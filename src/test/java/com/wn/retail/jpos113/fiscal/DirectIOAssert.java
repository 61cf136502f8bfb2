/*
 * Calls a service's directIO and passes only if it throws a JposException with JPOS_E_ILLEGAL. A
 * normal return fails the test, and any other JPOS error code fails the assertEquals.
 */
package com.wn.retail.jpos113.fiscal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import jpos.JposConst;
import jpos.JposException;

/**
 * Checks that a service's directIO refuses its arguments with JPOS_E_ILLEGAL.
 */
public final class DirectIOAssert {

    private DirectIOAssert() {
    }

    public static void assertIllegal(WNFiscalPrinter service, int command, int[] data, Object object) {
        try {
            // Runtime exceptions are not caught; they propagate and fail the calling test.
            service.directIO(command, data, object);
            fail("directIO(" + command + ") must refuse its arguments");
        } catch (JposException e) {
            assertEquals(JposConst.JPOS_E_ILLEGAL, e.getErrorCode());
        }
    }
}
