/*
 * Provides the fiscal printer service for the Italian TH230 printer running FFC firmware, built on
 * the TH230 service. The constructor builds one command set from the firmware version, and both
 * command creators share it; the parent reaches these through the overridden accessors. Date and
 * time conversions go to FFCDateTimeFormatter. The serial number query, the date queries and the
 * extended health check go through a lazily created FfcCommons helper, which calls back into this
 * class to map dates. A paper-near-end receipt counter comes from configuration or directIO 404
 * and is sent with the day-begin command when it is positive.
 */
package com.wn.retail.jpos113.fiscal.italy;

import com.wn.log.WNLogger;
import com.wn.log.WNLoggerFactory;
import com.wn.retail.jpos113.OSServiceConfiguration;
import com.wn.retail.jpos113.fiscal.CmdSet;
import com.wn.retail.jpos113.fiscal.ElectronicJournal;
import com.wn.retail.jpos113.fiscal.EscSequence;
import com.wn.retail.jpos113.fiscal.FFCDateTimeFormatter;
import com.wn.retail.jpos113.fiscal.FfcCommons;
import com.wn.retail.jpos113.fiscal.FirmwareVersion;
import com.wn.retail.jpos113.fiscal.MFC;
import com.wn.retail.jpos113.fiscal.WNFiscalPrinter;

import java.util.ArrayList;
import java.util.List;

import jpos.JposConst;
import jpos.JposException;

@SuppressWarnings("OverridableMethodCallInConstructor")
public final class WNFiscalPrinterItalyFFCTH230 extends WNFiscalPrinterItalyTH230 {
    
    /**
     * Exact width of an amount free-print line: the description is padded or cut so that
     * description plus amount fill this many characters.
     */
    private static final int FREEPRINT_RESTRICTED_LINE_WIDTH = 43;
    
    private static final String CONF_KEY_PaperNearEndReceiptCounter = "paperNearEndReceiptCounter";

    private final CmdSetItalyFFCTH230 cmdSet;
    private final CmdCreatorItalyFFCTH230 cmdCreator;
    private final EJCmdCreatorFFCTH230Italy ejCmdCreator;
    private ElectronicJournalFFCTH230Italy electronicJournal;
    
    /**
     * -1 means not configured; only a value above 0 is sent with the day-begin command. Set by
     * loadConfiguration and by directIO 404.
     */
    private int paperNearEndReceiptCounter = -1;
    

    private final WNLogger logger;
    
    
    
    /**
     * 
     * @param autodetectedFirmwareVersion The firmware version which has been read at startup.
     * @param loggerBaseName base name for the logger
     */
    public WNFiscalPrinterItalyFFCTH230(FirmwareVersion autodetectedFirmwareVersion, String loggerBaseName) {
        super(loggerBaseName);
        logger = WNLoggerFactory.getLogger(loggerBaseName, WNFiscalPrinterItalyFFCTH230.class.getSimpleName());
        // The command set must exist before the two creators, since both are built on it.
        cmdSet = new CmdSetItalyFFCTH230(autodetectedFirmwareVersion);
        cmdCreator = new CmdCreatorItalyFFCTH230(cmdSet);
        ejCmdCreator = new EJCmdCreatorFFCTH230Italy(cmdSet);
    }

    public WNFiscalPrinterItalyFFCTH230(String loggerBaseName) {
        // Uses the default Italian firmware version when none was detected.
        this(FirmwareVersion.DefaultItalyFirmwareVersion, loggerBaseName);
    }

    @Override
    protected void loadConfiguration(OSServiceConfiguration serviceConfiguration) {
        super.loadConfiguration(serviceConfiguration);
        // A missing key yields -1, which leaves the counter out of the day-begin command.
        paperNearEndReceiptCounter = serviceConfiguration.getOptionalValue(CONF_KEY_PaperNearEndReceiptCounter, -1);
        logger.info("%s is configured to %d" , CONF_KEY_PaperNearEndReceiptCounter, paperNearEndReceiptCounter);
    }

    @Override
    protected CmdSet cmdSet() {
        return cmdSet;
    }
    
    @Override
    protected CmdCreatorItaly cmdCreatorItaly() {
        return cmdCreator;
    }
    
    @Override
    protected ElectronicJournal electronicJournal() {
        // Created once, and only after a command processor exists; until then this returns null
        // and tries again on the next call.
        if (electronicJournal == null && cmdProcessor() != null) {
            electronicJournal = new ElectronicJournalFFCTH230Italy(cmdProcessor(), ejCmdCreator, logger);
        }
        
        return electronicJournal;
    }
    
    @Override
    protected String mapUPOSDateTimeToMFCDateTime(String uposDateTime) {
        return FFCDateTimeFormatter.mapUPOSDateTimeToMFCDateTime(uposDateTime);
    }

    @Override
    protected final boolean supportedDateTimeLength(String uposDateTime) {
        // Accepts only 14- or 12-character UPOS date strings; any other length is rejected.
        return (uposDateTime.length() == 14 
                || uposDateTime.length() == 12);
    }
    
    @Override
    protected String mapMfcDateTimeToUPOSDateTime(String mfcDateTime) {
        return FFCDateTimeFormatter.mapMfcDateTimeToUPOSDateTime(mfcDateTime);
    }
    
    @Override
    protected String extractMFMEMBlockUPOSDateTime(MFC.ESCsAnswer answer) {
        // Keeps only the first 12 characters of the extracted date-time string.
        return FFCDateTimeFormatter.extractMFMEMBlockUPOSDateTime(answer).substring(0, 12);
    }
    
    @Override
    protected final String readData(int dataItems, int[] optArgs, int contractorID) throws JposException {
        switch (dataItems) {
            // Data item 9 is answered by the FfcCommons serial number query; every other item goes
            // to the parent.
            case 9:
                return ffcCommons().queryFiscalSerialNumber();
            default:
                return super.readData(dataItems, optArgs, contractorID);
        }
    }
    
    private FfcCommons ffcCommons = null; 
    private FfcCommons ffcCommons() {
        if (ffcCommons == null) {
            // The helper needs the creator as an FFCmdCreator. With assertions disabled, a
            // mismatch shows up instead as a ClassCastException on the cast below.
            assert cmdCreator  instanceof FfcCommons.FFCmdCreator : getClass().getName() + " must implement " + (FfcCommons.FFCmdCreator.class.getName() );
            ffcCommons = new FfcCommons(cmdProcessor(), (FfcCommons.FFCmdCreator) cmdCreator) {
                @Override
                protected String extractMFMEMBlockUPOSDateTime(MFC.ESCsAnswer answer, int dateType) {
                    // Date types 1, 2 and 3 map answer parameters 0, 1 and 2 from MFC to UPOS
                    // format; any other type yields twelve zeros.
                    switch (dateType) {
                        case 1 :
                            return WNFiscalPrinterItalyFFCTH230.this.mapMfcDateTimeToUPOSDateTime(answer.parameter(0));
                        case 2 :
                            return WNFiscalPrinterItalyFFCTH230.this.mapMfcDateTimeToUPOSDateTime(answer.parameter(1));
                        case 3 :
                            return WNFiscalPrinterItalyFFCTH230.this.mapMfcDateTimeToUPOSDateTime(answer.parameter(2));
                        default:
                            return "000000000000";
                    }
                }
            };
            
        }
        return ffcCommons;
    }
    
    @Override
    protected final void performExtendCheckHealthTest(int level) throws JposException {
        FfcCommons.CheckHealthResult result = ffcCommons().performExtendCheckHealthTest(0);
        // Only a failed check overwrites checkHealthResult; on success the previous text stays.
        if (result.checkFailed) {
            checkHealthResult = result.resultMsg;
        }
    }

    @Override
    protected String queryDateTimeFromMFMEMBlocks(int dateType) throws JposException {
        return ffcCommons().queryDateTimeFromMFMEMBlocks(dateType);
    }

    
    
    @Override
    public void directIO(int command, int[] data, Object object) throws JposException {
        switch (command) {
            // Command 404 replaces the paper-near-end counter with data[0] and rejects a null or
            // empty array.
            case 404: {
                if (data == null || data.length < 1) {
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command + "/" + "SET_PAPER_NEAR_END_RECEIPT_COUNTER" + "): for parameter 'data' an array with at least one element is expected");
                }
                paperNearEndReceiptCounter = data[0];
            } break;
            
            case 1112 : {
                try {
                    // Command 1112 goes to the parent first. Only printer error 0x38 is turned
                    // into a status written to data[0]; any other error is rethrown.
                    super.directIO(command, data, object);
                } catch (final JposException e) {
                    switch (lastMFError()) {
                        case 0x38 : 
                            // on printer error 0x38 report a status with the affected flags cleared
                            int status = 0;
                            status = disableBit(status, 2048);
                            status = disableBit(status, 16384);
                            status = disableBit(status, 32768);
                            data[0] = status;
                            break;
                        default : 
                            throw e;
                    }
                }
            } break;
            
            default : {
                super.directIO(command, data, object);
            }
        }
    }

    
    /**
     * Returns original with every bit of bitMask cleared, e.g. 0xFFFF with 2048 gives 0xF7FF.
     */
    private int disableBit(int original, int bitMask) {
        return original & ~bitMask;
    }


    @Override
    protected List<EscSequence> prepareAmountFreePrintLine(String description, long amount) {
        // Formats an amount in hundredths as units, comma, two-digit cents. For example, -1205
        // gives "-12,05" and -50 gives "-0,50", because the sign comes from amount itself rather
        // than from the units part.
        StringBuilder amountStrBuf = new StringBuilder();
        if (amount < 0) {
            amountStrBuf.append("-");
        }
        amountStrBuf.append(Math.abs(amount / 100)).append(",");
        long modulo = Math.abs(amount  % 100);
        if ( modulo == 0) {
            amountStrBuf.append("00"); 
        } else if (modulo < 10) {
            amountStrBuf.append("0").append(modulo); 
        } else {
            amountStrBuf.append(modulo);
        }
        StringBuilder printLine = new StringBuilder();
        // Spaces needed between description and amount to fill 43 characters.
        int paddingLen = freePrintRestrictedLineWidth() - (description.length() + amountStrBuf.length());
        if (paddingLen <= 0) {
            // One extra character is cut to make room for the separator space. For example, a
            // 40-character description with "12,05" gives -2, then -3, so 37 characters plus a
            // space plus 5 gives 43.
            paddingLen--;   // instead of padding cut then the description

            printLine.append(description.substring(0, description.length() + paddingLen))
                    .append(" ")    //separator after cutted description
                    .append(amountStrBuf);
        } else {
            printLine.append(description);
            for (int i = 0; i < paddingLen; i++) {
                printLine.append(" ");   // padding
            }
            printLine.append(amountStrBuf);
        }

        // A wrong length is only logged; the line is still sent.
        if (printLine.length() != freePrintRestrictedLineWidth()) {
            logger.warn("assertion (printLine.length() != PRINT_LINE_WIDTH) failed");
        }

        List<EscSequence> cmdList = new ArrayList<>(1);
        // The line goes out as a single FREEPRINT_NORMAL command on the fiscal receipt station.
        cmdList.add(cmdCreatorItaly().createFREEPRINT_NORMAL(printLine.toString(), prepareFiscalReceiptStation()));
        return cmdList;
    }

    @Override
    int freePrintRestrictedLineWidth() {
        return FREEPRINT_RESTRICTED_LINE_WIDTH;
    }

    
    @Override
    protected List<EscSequence> prepareBeginDayCmds(boolean printHeader, WNFiscalPrinter.FiscalHeader fiscalHeader, WNFiscalPrinter.FiscalTrailer fiscalTrailer) {
        List<EscSequence> cmdList = new ArrayList<EscSequence>();
        
        final StringBuilder header = new StringBuilder();
        
        // A set header becomes five newline-terminated lines, with null lines left empty; an unset
        // header is a single newline.
        if (fiscalHeader.hasBeenSet()) {
            String headerLine;
            for (int i = 0; i < 5; i++) {
                headerLine = fiscalHeader.getHeaderLine(i);
                if (headerLine != null) {
                    header.append(headerLine).append("\n");
                } else {
                    header.append("\n");
                }
            }
        } else {
            header.append("\n");
        }
        
        // A positive counter selects the FFC-specific DAY_BEGIN that carries it; otherwise the
        // generic Italian form is used.
        if (paperNearEndReceiptCounter > 0) {
            cmdList.add(cmdCreator.createDAY_BEGIN(header.toString(), paperNearEndReceiptCounter));    
        } else {
            cmdList.add(cmdCreatorItaly().createDAY_BEGIN(header.toString()));    
        }
        return cmdList;
    }

}
