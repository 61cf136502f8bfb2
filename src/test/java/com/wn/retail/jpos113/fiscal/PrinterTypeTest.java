package com.wn.retail.jpos113.fiscal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * The printer type that the printer reports in its fiscal memory, and the description it gives.
 */
public class PrinterTypeTest {

    @Test
    public void familyControllerTypeByteGivesTheFamilyControllerDescription() {
        PrinterType type = PrinterType.getPrinterTypeFromMFMEMByte((byte) 61);
        assertSame(PrinterType.FFC_TH230, type);
        assertEquals("Fiscal Family Controller with SD Based Electronic Journal controlling a TH230+ 1 Station Thermo Printer",
                type.toDescriptionString());
    }
}
