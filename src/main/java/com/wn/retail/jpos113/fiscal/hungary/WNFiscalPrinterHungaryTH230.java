/*
 * Binds WNFiscalPrinterHungaryAEE to the FFC_TH230 printer type and reports a fixed JavaPOS
 * capability set. Every getter returns a constant. The model is described as a receipt-only
 * printer with cover, receipt-empty and receipt-near-end sensing. The getters report no journal
 * station, no slip station and no validation on either. No device access takes place, so the
 * answers are the same before and after the device is opened.
 */
package com.wn.retail.jpos113.fiscal.hungary;

import com.wn.retail.jpos113.fiscal.FirmwareVersion;
import com.wn.retail.jpos113.fiscal.PrinterType;

import jpos.JposException;

public final class WNFiscalPrinterHungaryTH230 extends WNFiscalPrinterHungaryAEE {
    
    /**
     * The printer type passed to the superclass is always FFC_TH230; only the firmware version
     * varies.
     */
    public WNFiscalPrinterHungaryTH230(FirmwareVersion autodetectedFirmwareVersion, String loggerBaseName) {
        super(autodetectedFirmwareVersion, PrinterType.FFC_TH230, loggerBaseName);
    }


    /**
     * Uses FirmwareVersion.DefaultHungaryFirmwareVersion when no version was detected.
     */
    public WNFiscalPrinterHungaryTH230(String loggerBaseName) {
        this(FirmwareVersion.DefaultHungaryFirmwareVersion, loggerBaseName);
    }


    /**
     * These getters are final and never throw, although JposException is declared.
     */
    @Override
    public final boolean getCapCoverSensor() throws JposException {
        return true;
    }

    
    @Override
    public final boolean getCapJrnEmptySensor() throws JposException {
        return false;
    }

    
    @Override
    public final boolean getCapJrnNearEndSensor() throws JposException {
        return false;
    }

    
    /**
     * Journal presence is false, consistent with both journal sensor getters above.
     */
    @Override
    public final boolean getCapJrnPresent() throws JposException {
        return false;
    }

    
    @Override
    public final boolean getCapRecEmptySensor() throws JposException {
        return true;
    }

    
    @Override
    public final boolean getCapRecNearEndSensor() throws JposException {
        return true;
    }

    
    @Override
    public final boolean getCapRecPresent() throws JposException {
        return true;
    }

    
    /**
     * All slip capabilities from here down are false because no slip station is reported.
     */
    @Override
    public final boolean getCapSlpEmptySensor() throws JposException {
        return false;
    }

    
    @Override
    public final boolean getCapSlpFullSlip() throws JposException {
        return false;
    }

    
    @Override
    public final boolean getCapSlpNearEndSensor() throws JposException {
        return false;
    }

    @Override
    public final boolean getCapSlpPresent() throws JposException {
        return false;
    }

    @Override
    public final boolean getCapSlpValidation() throws JposException {
        return false;
    }

    /**
     * Journal validation stays false because there is no journal.
     */
    @Override
    public final boolean getCapValidateJournal() throws JposException {
        return false;
    }
}
