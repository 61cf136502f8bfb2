/*
 * Calls WNFiscalPrinterFactory.createInstance on registry entries as the JavaPOS loader would. The
 * level of the JUL logger "FiscalPrinter.FiscalPrinterTHF.DS" decides whether the service comes
 * back bare or wrapped in WNFiscalPrinterTracer. Each test undoes the shared state it changes:
 * @After resets the level, and the service-class test restores the entry's property.
 */
package com.wn.retail.jpos113.fiscal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wn.retail.jpos113.fiscal.romania.WNFiscalPrinterRomaniaTHF;

import java.util.logging.Level;
import java.util.logging.Logger;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceLoader;

import org.junit.After;
import org.junit.Test;

/**
 * The start as the JavaPOS config loader does it: createInstance on the entries of example/jpos.xml.
 */
public class WNFiscalPrinterFactoryTest {

    private static final Logger SERVICE_LOGGERS = Logger.getLogger("FiscalPrinter.FiscalPrinterTHF.DS");

    /**
     * The entry comes from the registry the loader shares across tests, so any change made to it
     * is undone in the same test.
     */
    static JposEntry entry(String logicalName) {
        return JposServiceLoader.getManager().getEntryRegistry().getJposEntry(logicalName);
    }

    @After
    public void resetLevel() {
        // A null level makes the logger inherit its parent's level again.
        SERVICE_LOGGERS.setLevel(null);
    }

    @Test
    public void autoDetectionOffBuildsTheConfiguredService() throws JposException {
        // At INFO the factory returns the service class named in the entry without a tracer.
        SERVICE_LOGGERS.setLevel(Level.INFO);
        Object service = new WNFiscalPrinterFactory().createInstance("FiscalPrinterTHF", entry("FiscalPrinterTHF"));
        assertSame(WNFiscalPrinterRomaniaTHF.class, service.getClass());
    }

    @Test
    public void serviceLoggerAtFineWrapsTheServiceInTheTracer() throws JposException {
        SERVICE_LOGGERS.setLevel(Level.FINE);
        Object service = new WNFiscalPrinterFactory().createInstance("FiscalPrinterTHF", entry("FiscalPrinterTHF"));
        // At FINE the built service is wrapped in the tracer.
        assertTrue(service instanceof WNFiscalPrinterTracer);
    }

    @Test
    public void serviceClassThatDoesNotLoadIsNoService() {
        JposEntry entry = entry("FiscalPrinterTHF");
        Object serviceClass = entry.getPropertyValue(JposEntry.SERVICE_CLASS_PROP_NAME);
        // A class name that cannot be loaded must end in JPOS_E_NOSERVICE and must not start a
        // service.
        entry.modifyPropertyValue(JposEntry.SERVICE_CLASS_PROP_NAME, "com.wn.retail.jpos113.fiscal.NoSuchService");
        try {
            new WNFiscalPrinterFactory().createInstance("FiscalPrinterTHF", entry);
            fail("a service class that does not load must not start");
        } catch (JposException e) {
            assertEquals(JposConst.JPOS_E_NOSERVICE, e.getErrorCode());
        } finally {
            // Restored in finally so later tests see the original class even if this test fails.
            entry.modifyPropertyValue(JposEntry.SERVICE_CLASS_PROP_NAME, serviceClass);
        }
    }
}
