/*
 * Checks that OSServiceConfiguration finds the JavaPOS entry named by the part of the key after
 * its prefix, in the registry that JposServiceLoader loads from example/jpos.xml. It also checks
 * how that class reads string, int and boolean properties, including the defaults it uses for
 * absent ones.
 */
package com.wn.retail.jpos113;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import jpos.JposException;
import jpos.loader.JposServiceLoader;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Configuration values read from the "FiscalPrinterTHF" entry of example/jpos.xml.
 */
public class OSServiceConfigurationTest {

    @BeforeClass
    public static void registry() {
        // The registry must be set before any configuration is built, so this runs once before all
        // tests.
        OSServiceConfiguration.setEntryRegistry(JposServiceLoader.getManager().getEntryRegistry());
    }

    @Test
    public void valuesOfTheEntryAfterTheKeyPrefix() throws JposException {
        OSServiceConfiguration configuration = new OSServiceConfiguration("FiscalPrinter.FiscalPrinterTHF");
        assertEquals("FiscalPrinterTHF", configuration.getJposEntry().getLogicalName());
        assertEquals("FPTRCommDevice,FPTR", configuration.getValue("dcalClass"));
        // When the property is present, the int overload returns the parsed value and ignores the
        // default.
        assertEquals(3000, configuration.getOptionalValue("printerTimeout", 0));
        // For an absent property, getValue returns null and getOptionalValue returns the caller's
        // default.
        assertNull(configuration.getValue("partialCutPercentage"));
        assertEquals(100, configuration.getOptionalValue("partialCutPercentage", 100));
        assertFalse(configuration.getOptionalValue("resyncOnPrintZReportTimeout", false));
    }

    @Test(expected = JposException.class)
    public void keyWithoutEntryIsRefused() throws JposException {
        // The constructor throws when the registry has no entry for the key.
        new OSServiceConfiguration("WN.Ports.COM1");
    }
}
