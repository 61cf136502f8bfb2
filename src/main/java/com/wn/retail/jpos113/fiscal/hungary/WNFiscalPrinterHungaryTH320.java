/*
 * Configures the Hungarian TH320 variant, which adds document-station support to
 * WNFiscalPrinterHungaryAEE. It builds its command set from CmdSetHungaryTH320 for the given
 * firmware, hands that set to a DocStationCmdCreatorEJ320Hungary, and creates a
 * DocStationTH320Hungary the first time it is requested once a command processor exists. On reset,
 * it appends commands that void and close an open document according to the fiscal status. The
 * capability getters report receipt and slip stations but no journal.
 */
package com.wn.retail.jpos113.fiscal.hungary;

import com.wn.log.WNLogger;
import com.wn.log.WNLoggerFactory;
import com.wn.retail.jpos113.fiscal.DocStation;
import com.wn.retail.jpos113.fiscal.EscSequence;
import com.wn.retail.jpos113.fiscal.FirmwareVersion;

import java.util.List;

import jpos.JposException;

public final class WNFiscalPrinterHungaryTH320 extends WNFiscalPrinterHungaryAEE {
    
    /**
     * Stays null until docStation() is called while a command processor exists, and is then reused
     * on every later call.
     */
    private DocStationTH320Hungary docStation = null;
    /**
     * Built from the printer's own command set, so document commands come from the same set as the
     * other commands.
     */
    private DocStationCmdCreatorEJ320Hungary docStationCmdCreator;
    private final WNLogger logger;
    
    
    public WNFiscalPrinterHungaryTH320(FirmwareVersion autodetectedFirmwareVersion, String loggerBaseName) {
        
        super(new CmdSetHungaryTH320(autodetectedFirmwareVersion), loggerBaseName);
        this.logger = WNLoggerFactory.getLogger(loggerBaseName, 
                WNFiscalPrinterHungaryTH320.class.getSimpleName());
        
        // cmdCreatorHungary() is read after the superclass constructor has run, so the document
        // creator shares the command set made from CmdSetHungaryTH320.
        this.docStationCmdCreator = new DocStationCmdCreatorEJ320Hungary(cmdCreatorHungary().cmdSet());
    }


    public WNFiscalPrinterHungaryTH320(String loggerBaseName) {
        this(FirmwareVersion.DefaultHungaryFirmwareVersion, loggerBaseName);
    }


    @Override
    protected boolean hasDocStationSupport() {
        return true;
    }


    @Override
    protected DocStation docStation() {
        // Without a command processor, this returns null and caches nothing, so a later call can
        // still create the station.
        if (docStation == null && cmdProcessor() != null) {
            docStation = new DocStationTH320Hungary(cmdProcessor(), docStationCmdCreator, logger);
        }
        return docStation;
    }


    @Override
    protected List<EscSequence> prepareResetPrinterCmds() {
        
        // The superclass list is extended in place, so its reset commands come before the ones
        // added here.
        List<EscSequence> cmdList = super.prepareResetPrinterCmds();
        
        // The void is added only for a plain open document, meaning one with no interrupted
        // printout and no open receipt or report. For example, an open document together with an
        // open receipt gets DOCUMENT_END only.
        if (cmdProcessor().mfc().fiscalStatus().documentOpened() 
                && !cmdProcessor().mfc().fiscalStatus().printoutInterrupted()
                && !cmdProcessor().mfc().fiscalStatus().receiptOpended()
                && !cmdProcessor().mfc().fiscalStatus().reportOpened()) {
            cmdList.add(cmdCreator.createSPECIAL_ALL_VOID());
        }
        // DOCUMENT_END is added whenever a document is open, whether or not the void was added, so
        // an interrupted document is closed without being voided.
        if (cmdProcessor().mfc().fiscalStatus().documentOpened()) {
            cmdList.add(docStationCmdCreator.createDOCUMENT_END());
        }
        
        return cmdList;
    }

    
    /**
     * Unlike the TH210 and TH230 classes, these getters are not final, and they report a slip
     * station with empty-sensor and full-slip support.
     */
    @Override
    public boolean getCapSlpEmptySensor() throws JposException {
        return true;
    }
    
    
    @Override
    public boolean getCapSlpFullSlip() throws JposException {
        return true;
    }
    
    
    /**
     * Slip near-end sensing and slip validation stay unsupported even though the slip station is
     * present.
     */
    @Override
    public boolean getCapSlpNearEndSensor() throws JposException {
        return false;
    }

    
    @Override
    public boolean getCapSlpPresent() throws JposException {
        return true;
    }
    

    @Override
    public boolean getCapSlpValidation() throws JposException {
        return false;
    }
    

    @Override
    public boolean getCapCoverSensor() throws JposException {
        return true;
    }
    

    @Override
    public boolean getCapJrnEmptySensor() throws JposException {
        return false;
    }
    

    @Override
    public boolean getCapJrnNearEndSensor() throws JposException {
        return false;
    }

    
    /**
     * The journal capabilities are false, as on the other Hungarian models.
     */
    @Override
    public boolean getCapJrnPresent() throws JposException {
        return false;
    }


    @Override
    public boolean getCapRecEmptySensor() throws JposException {
        return true;
    }
    

    @Override
    public boolean getCapRecNearEndSensor() throws JposException {
        return true;
    }

    
    @Override
    public boolean getCapRecPresent() throws JposException {
        return true;
    }


    @Override
    public boolean getCapValidateJournal() throws JposException {
        return false;
    }
}
