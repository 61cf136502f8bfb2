/*
 * Device control for an Italian fiscal printer that has a receipt station and an electronic
 * journal, but no journal or slip station. It is built on WNFiscalPrinterItalyOld. The constructor
 * builds one command set for the detected firmware and two command creators that share it. The
 * journal object is created on demand once a command processor exists. directIO handles journal
 * commands by number; its string-based variants parse their input and then call the numeric
 * commands again. Some features need a minimum firmware version. directIO 401 sets a
 * negative-receipt flag, which begin, total, refund and refund-void preparation read and which
 * end-of-receipt and reset clear.
 */
package com.wn.retail.jpos113.fiscal.italy;

import com.wn.log.WNLogger;
import com.wn.log.WNLoggerFactory;
import com.wn.retail.jpos113.fiscal.CmdProcessor;
import com.wn.retail.jpos113.fiscal.CmdSet;
import com.wn.retail.jpos113.fiscal.Country;
import com.wn.retail.jpos113.fiscal.ElectronicJournal;
import com.wn.retail.jpos113.fiscal.EscSequence;
import com.wn.retail.jpos113.fiscal.FirmwareVersion;
import com.wn.retail.jpos113.fiscal.MFC;

import java.util.ArrayList;
import java.util.List;

import jpos.JposConst;
import jpos.JposException;

/** JavaPOS device control for Italian fiscal printers with electronic journal.
*/
public final class WNFiscalPrinterItalyEJTHF extends WNFiscalPrinterItalyOld
{
    /**
     * Built once from the firmware version and handed to both creators, so every command they
     * produce targets the same firmware.
     */
    private final CmdSetItalyEJTHF cmdSet;
    private final CmdCreatorItalyEJTHF cmdCreator;
    /**
     * Kept only to be passed to the electronic journal when electronicJournal() creates it.
     */
    private final EJCmdCreatorEJTHFItaly ejCmdCreator;

    /* Electronic Journal */
    /** Instance for electronic journal within this fiscal printer device.*/
    private ElectronicJournalItalyEJTHF electronicJournal = null;

    /* events */
    /**
    * Last known MFC status.
    * This instance is initialized with the default status and updated in
    * <code>processDirectIOEvent(MFC.FiscalStatus newFiscalStatus)</code>.
    * @see #processDirectIOEvent(MFC.FiscalStatus)
    */
    private MFC.FiscalStatus lastFiscalStatus = new MFC.FiscalStatus((byte)0,(byte)0);

    /** flag if negative receipt requested */
    private boolean negativeTicketRequested;

    //---------------------------------------------------------------------
    // Method c'tor d'tor.
    //---------------------------------------------------------------------
    private final WNLogger logger;

    /** Creates a new instance using the given logger name. */
    public WNFiscalPrinterItalyEJTHF(FirmwareVersion autodetectedFirmwareVersion, String loggerBaseName)
    {
        // The parent constructor runs first; the logger and command objects below are set only
        // after it returns.
        super(loggerBaseName);
        logger = WNLoggerFactory.getLogger(loggerBaseName, WNFiscalPrinterItalyEJTHF.class.getSimpleName());

        // The command set must exist before the two creators, because each creator is constructed
        // from it.
        cmdSet = new CmdSetItalyEJTHF(autodetectedFirmwareVersion);
        cmdCreator = new CmdCreatorItalyEJTHF(cmdSet);
        ejCmdCreator = new EJCmdCreatorEJTHFItaly(cmdSet);
    }

    /** Creates a new instance using the given logger name. */
    public WNFiscalPrinterItalyEJTHF(String loggerBaseName)
    {
        // Falls back to the default Italian firmware version when none was detected.
        this(FirmwareVersion.DefaultItalyFirmwareVersion, loggerBaseName);
    }

    /** internal method to get the command set */
    @Override protected CmdSet cmdSet() {return cmdSet;}
    
    /**
     * Returns the EJTHF creator, so parent-class code that asks for the old creator's commands
     * gets this printer's variants.
     */
    @Override protected CmdCreatorItalyOld cmdCreatorItalyOld() { return cmdCreator; } 

    //---------------------------------------------------------------------
    //----- Class specific open / close methods
    //---------------------------------------------------------------------
    @Override public void deleteInstance()
        throws JposException
    {
        // nothing to do
    }

    /*-------------------------------------------------------------------*\
    |			 JPOS directIO Commands									|
    \*-------------------------------------------------------------------*/

    @Override
    public void directIO(int command, int[] data, Object object) throws JposException
    {
        // Journal commands are checked here; any number not listed below, and the image commands
        // once they pass the firmware check, go to the parent.
        switch (command)
        {
            // Reprint by session needs firmware 1.1 or newer. The firmware check runs before the
            // argument checks, so older firmware is rejected even when the arguments are valid.
            case 1105:                                                              // EJ_REPRINT_TICKET2TICKET_BY_SESSION
                FirmwareVersion neededFirmwareVersion = new FirmwareVersion(1, 1, Country.Italy);
                if (firmwareVersion().isOlderThan(neededFirmwareVersion))
                    throw createJposException(firmwareVersion(), neededFirmwareVersion, "directIO(EJ_REPRINT_TICKET2TICKET_BY_SESSION)");

                // data[4] is the ticket type (0 or 1)
                    if (data == null || data.length < 5)
                        throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command + "): for parameter 'data' an array size of 5 is expected");
                    // data[0] to data[3] are passed on unchecked; only the ticket type in data[4]
                    // is limited to 0 or 1.
                    if (data[4] < 0 || data[4] > 1)
                        throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command + "): for parameter data[4] 'tickettype' must be 0 or 1");

                    // The four session values and the ticket type go to the journal in the same
                    // order they arrive in data.
                    electronicJournal.reprintTicketsBySession( data[0], data[1], data[2], data[3], data[4]);
                break;
            case 1106:                                                              // EJ_GET_EOD_NUMBER_BY_DATE
                // The caller's String array is both input and output: element 0 holds a date of at
                // least 8 characters going in and the session list coming out.
                if (!(object instanceof String[]))
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command + "/DIRECTIO_EJ_GET_EOD_NUMBER_BY_DATE): type String[] expected for parameter <object>");
                String[] param = (String[]) object;
                if (param.length < 1)
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command + "/DIRECTIO_EJ_GET_EOD_NUMBER_BY_DATE): at least one String array element expected for parameter <object>");
                if (param[0] == null || param[0].length() < 8)
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command + "/DIRECTIO_EJ_GET_EOD_NUMBER_BY_DATE): type String[1] expected for parameter is not an UPOS date");
                // The journal returns the session numbers for that date as strings.
                String[] sessionNumbers = electronicJournal.sessionNumbersForDate( param[0]);
                StringBuilder sessionNumberList = new StringBuilder();
                // Joins the numbers with commas and no spaces; for example {"3","4","5"} becomes
                // "3,4,5", and an empty result becomes "".
                for (int i=0; i<sessionNumbers.length; i++)
                {
                    if (i>0)
                        sessionNumberList.append(",");
                    sessionNumberList.append(sessionNumbers[i]);
                }
                // Overwrites the date in the caller's array with the joined list.
                param[0] = sessionNumberList.toString();
                break;
            // Reprint by date takes two strings from object and three ints from data; data[2] is
            // the ticket type, 0 or 1.
            case 1103:                                                              // EJ_REPRINT_TICKET2TICKET_BY_DATE
                if (!(object instanceof String[]))
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command + "/REPRINT_TICKET2TICKET_BY_DATE): type String[] expected for parameter <object>");
                param = (String[]) object;
                if (param.length < 2)
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command + "/REPRINT_TICKET2TICKET_BY_DATE): type String[2] expected for parameter <object>");
                if (data == null || data.length < 3)
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command + "/REPRINT_TICKET2TICKET_BY_DATE): for parameter 'data' an array size of 3 is expected");
                if (data[2] > 1 || data[2] < 0)
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command + "/REPRINT_TICKET2TICKET_BY_DATE): ticket type set must to 1 or 0");

                // Arguments are interleaved as param[0], data[0], param[1], data[1], then the
                // ticket type.
                electronicJournal.reprintTicketsByDateTime( param[0], data[0], param[1], data[1], data[2]);
                break;
            // String form of 1105: object[0] holds five comma-separated integers, for example " 1,
            // 2, 3, 4, 0", which becomes {1,2,3,4,0}.
            case 11105:                                                             // EJ_REPRINT_TICKET2TICKET_BY_SESSION_UDM
                if (null == object || !(object instanceof String[]) || ((String[]) object).length < 1 || ((String[]) object)[0] == null)
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command + "/EJ_REPRINT_TICKET2TICKET_BY_SESSION_UDM): for parameter 'object' a String array of length 1 with 5 comma seperated integer is expected");
                String dataArray[] = ((String[]) object)[0].split(",");

                // The array gets one slot per parsed element. With fewer than five elements, the
                // size check of 1105 rejects it; an empty or non-numeric element fails parsing
                // instead.
                int[] dataElements = new int[dataArray.length];
                try
                {
                    for (int i=0; i<dataArray.length; i++)
                        dataElements[i] = Integer.parseInt(dataArray[i].trim());
                }
                catch(NumberFormatException nfe)
                {
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command + "/EJ_REPRINT_TICKET2TICKET_BY_SESSION_UDM): type String[] with at least 5 comma seperated elements of integer expected for parameter <object>");
                }
                // Goes back through this same method, so the firmware and range checks of 1105
                // still apply.
                directIO(1105, dataElements, object);
                break;
            // String form of 1103: object[0] is "n1,n2,s1,s2" and data[0] is the ticket type.
            case 11103:                                                             // EJ_REPRINT_TICKET2TICKET_BY_DATE_UDM
                if (!(object instanceof String[]) || ((String[]) object).length < 1 || ((String[]) object)[0] == null)
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command + "/REPRINT_TICKET2TICKET_BY_DATE): type String[] expected for parameter <object> w/ one element");

                if (data == null || data.length < 1)
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command + "/REPRINT_TICKET2TICKET_BY_DATE): for parameter 'data' an array size of 1 is expected");

                // Matches the data layout 1103 expects: the first two ints are parsed from the
                // string, and the third is the ticket type.
                int[] filter= new int[3];
                filter[2] = data[0];
                                
                // Elements after the fourth are ignored; for example "10,20,A,B" gives filter
                // {10,20,data[0]} and the strings {"A","B"}.
                String[] dateArray = ((String[]) object)[0].split(",");
                if (dateArray.length < 4)
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command + "/REPRINT_TICKET2TICKET_BY_DATE): comma separated list with at least 4 elements expected for parameter 'obj'");

                try
                {
                    filter[0] = Integer.parseInt(dateArray[0].trim());
                    filter[1] = Integer.parseInt(dateArray[1].trim());
                    // The recursive call sits inside the try, but only a NumberFormatException is
                    // turned into an illegal-argument error here; a JposException from 1103 passes
                    // through unchanged.
                    directIO(1103, filter, new String[] {dateArray[2], dateArray[3]});
                }
                catch(NumberFormatException nfe)
                {
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command + "/REPRINT_TICKET2TICKET_BY_DATE): integer as first to elements expected " +
                        "for parameter <object> - " + nfe.getMessage());
                }
                break;
            // String form of 1106: the date is copied into a fresh two-element array, resolved by
            // 1106, and the result is copied back. A null element 0 is rejected by the check in
            // 1106.
            case 11106:                                                             // EJ_GET_EOD_NUMBER_BY_DATE_UDM
                if (!(object instanceof String[]) || ((String[]) object).length < 1)
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command + "/EJ_GET_EOD_NUMBER_BY_DATE_UDM): type String[] expected for parameter <object> with at least one element");

                String[] immediateDateString = new String[2];
                immediateDateString[0] = ((String[]) object)[0];
                // data is passed along as received; 1106 does not read it.
                directIO(1106, data, immediateDateString);

                // Puts the session list from 1106 into element 0 of the caller's array, replacing
                // the date.
                StringBuilder immediateSessionNumbers = new StringBuilder();
                immediateSessionNumbers.append(immediateDateString[0]);
                ((String[]) object)[0] = immediateSessionNumbers.toString();
                break;
            // Journal size is returned in data[0]; the caller's String array is handed to the
            // conversion helper along with the size.
            case 1101:                                                              // EJ_GET_SIZE
                if (data == null || data.length < 1)
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command + "): for parameter 'data' an array size of 1 is expected");
                if (object == null || !(object instanceof String[]) || ((String[]) object).length < 1)
                {
                    logger.warn("WARNING: directIO(%d/EJ_GET_SIZE): no String object provided for parameter 'obj' - storage size unit can not be returned; may be Bytes or KBytes", command);
                    // Without a usable String array, a throwaway one-element array is substituted
                    // so the conversion still has a target; a warning is logged because the size
                    // unit will not reach the caller.
                    object = new String[1];
                }
                String[] objAsStringArray = (String[]) object;

                // The long medium size goes through convert2KByteIfExceedingInt before being
                // stored in the int slot data[0].
                data[0] = convert2KByteIfExceedingInt(electronicJournal.getMediumSize(), objAsStringArray);
                break;
            // Same pattern as 1101, applied to the journal's free space.
            case 1102:                                                              // EJ_GET_FREE_SPACE
                if (data == null || data.length < 1)
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command + "): for parameter 'data' an array size of 1 is expected");
                if (object == null || !(object instanceof String[]) || ((String[]) object).length < 1)
                {
                    logger.warn("WARNING: directIO(%d/EJ_GET_FREE_SPACE): no String object provided for parameter 'obj' - storage size unit can not be returned; may be Bytes or KBytes", command);
                    object = new String[1];
                }
                objAsStringArray = (String[]) object;
                data[0] = convert2KByteIfExceedingInt(electronicJournal.getFreeSpace(), objAsStringArray);
                break;
            // Initializing the journal medium is refused with a wrong-state error while the fiscal
            // day is open.
            case 1104:                                                              // initialize EJ
                    if ( getDayOpened())
                        throw new JposException(JposConst.JPOS_E_EXTENDED, JPOS_EFPTR_WRONG_STATE, "directIO(" + command + "/DIRECTIO_EJ_INIT): EJ medium initialization not allowed if day is open");

                electronicJournal.initMedium();
                break;
            // data[0] is passed unchecked to reprintSession.
            case 1107:                                                              // reprint immediate session EOD report
                if (data == null || data.length < 1)
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command + "): for parameter 'data' an array size of 1 is expected");

                electronicJournal.reprintSession( data[0]);
                break;

            // Both image commands need firmware 1.2 or newer and are then handled by the parent.
            case 1201:                                                              // image handling
            case 1202:
                neededFirmwareVersion = new FirmwareVersion(1, 2, Country.Italy);
                if (firmwareVersion().isOlderThan(neededFirmwareVersion))
                    throw createJposException(firmwareVersion(), neededFirmwareVersion, "directIO's for image handling");
                    super.directIO(command, data, object);
                break;
            // Needs firmware 1.4 or newer. No printer command is sent here; the flag only changes
            // how the following receipt is begun, totaled and refunded, until the receipt ends or
            // the printer is reset.
            case 401:                                                               // negative receipt
                neededFirmwareVersion = new FirmwareVersion(1, 4, Country.Italy);
                if (firmwareVersion().isOlderThan(neededFirmwareVersion))
                    throw createJposException(firmwareVersion(), neededFirmwareVersion, "directIO(" + command + "): negative receipt");

                // refund / void of the next receipt are printed as return articles
                negativeTicketRequested = true;
                break;

            // Every command number not handled above is delegated unchanged.
            default:
                super.directIO(command, data, object);
        }
    }

    //---------------------------------------------------------------------
    //----- Class specific jpos property methods
    //---------------------------------------------------------------------
    @Override public boolean getCapCoverSensor() throws JposException {return true;}
    
    /** supported double width: yes */
    @Override public boolean getCapDoubleWidth() throws JposException {return true;}

    /** fiscal receipt station different to JOURNAL, RECEIPT, SLIP: no */
    @Override public boolean getCapFiscalReceiptStation() throws JposException {return false;}

     /** independent printing of header for fiscal receipts: yes */
    @Override public boolean getCapIndependentHeader() throws JposException {return true;}

    /* -- no JOURNAL support -- */
    /** Supports JrnEmptySensor: no */
    @Override public boolean getCapJrnEmptySensor() throws JposException {return false;}

    /** Supports JrnNearEndSensor: no */
    @Override public boolean getCapJrnNearEndSensor() throws JposException {return false;}

    /** Has a Journal printer: no */
    @Override public boolean getCapJrnPresent() throws JposException {return false;}

    /** Supports RecEmptySensor */
    @Override public boolean getCapRecEmptySensor() throws JposException {return true;}

    /** Supports RecNearEndSensor */
    @Override public boolean getCapRecNearEndSensor() throws JposException {return true;}
    
    /** Has a Receipt printer */
    @Override public boolean getCapRecPresent() throws JposException {return true;}

    /* -- no SLIP support -- */
    /** Supports SlpEmptySensor: no  */
    @Override public boolean getCapSlpEmptySensor() throws JposException {return false;}

    /** Supports full-length form: no  */
    @Override public boolean getCapSlpFullSlip() throws JposException {return false;}

    /** Supports NearEndSensor: no  */
    @Override public boolean getCapSlpNearEndSensor() throws JposException {return false;}

    /** Supports slip printer  */
    @Override public boolean getCapSlpPresent() throws JposException {return false;}

    /** Data can be validated on slip printer   */
    @Override public boolean getCapSlpValidation() throws JposException {return false;}
    
    
    /** column length of printable text */
    @Override public int getDescriptionLength() throws JposException {return 21;}

    /** Italy has EJ */
    @Override protected boolean hasEJ() {return true;}

    /**
     * Created on first call, and only if a command processor exists; until then this returns null.
     * After that, the same instance is returned each time.
     */
    @Override protected ElectronicJournal electronicJournal()
    {
        if (electronicJournal == null && cmdProcessor() != null)
            electronicJournal = new ElectronicJournalItalyEJTHF( cmdProcessor(), ejCmdCreator, logger);
        return electronicJournal;
    }

    @Override
    protected boolean isSupportedAdjustmentAmount( long mfcAdjustment)
    {
        // Accepts 0 to 99999999 inclusive, so at most eight digits, with no negative values.
        return mfcAdjustment >= 0 && mfcAdjustment <= 99999999;
    }

    @Override
    protected boolean isSupportedHeaderLineLength( int lineNumber, int headerLineLength)
    {
        // lineNumber is ignored; every header line may be up to 40 characters.
        return headerLineLength <= 40;
    }

    @Override
    protected boolean isSupportedItemAmount( long mfcAmount)
    {
        return mfcAmount >= 0 && mfcAmount <= 99999999;
    }

    @Override
    protected boolean isSupportedPayment( long mfcPayment)
    {
        // Unlike item and adjustment amounts, a payment may be negative, within the same
        // eight-digit bound.
        return mfcPayment >= -99999999 && mfcPayment <= 99999999;
    }

    @Override
    protected boolean isSupportedSlipKindDocument( int slipKindDocument)
    {
        // No slip document kind is accepted, in line with the missing slip station.
        return false;
    }

    @Override
    protected boolean isSupportedTotalAmount( long mfcTotal)
    {
        // 1024*1024*1024 is 1073741824, computed as an int and widened to long for the comparison.
        return mfcTotal >= 0 && mfcTotal <= 1024*1024*1024;
    }

    @Override
    protected final boolean isSupportedFiscalReceiptType( int fiscalReceiptType)
    {
        // Only receipt types 4 and 7 are accepted; type 7 is handled as a negative receipt by the
        // prepare methods below.
        switch (fiscalReceiptType)
        {
            case 4:
            case 7:
                return true;
            default:
                return false;
        }
    }

    
    @Override
    protected List<EscSequence> prepareBeginReceiptCmds(boolean printHeader, int fiscalReceiptStation, int fiscalReceiptType, String[] additionalHeaderLines, int contractorID)
    {
        // The header flag, station, extra header lines and contractor ID are not used; the list
        // always holds a single RECEIPT_BEGIN command.
        List<EscSequence> cmdList = new ArrayList<EscSequence>();

        // Either receipt type 7 or a pending directIO 401 request opens a negative receipt ("2");
        // any other case opens a normal one ("1").
        if (fiscalReceiptType == 7 || negativeTicketRequested)
        {
            cmdList.add( cmdCreator.createRECEIPT_BEGIN( "2")); // negative receipt
        }
        else
        {
            cmdList.add( cmdCreator.createRECEIPT_BEGIN( "1")); // open receipt
        }
        return cmdList ;
    }

    @Override
    protected List<EscSequence> prepareEndFiscalReceiptCmds(boolean printHeader, String[] additionalTrailerLines)
    {
        // Cleared before the parent builds the end commands, so the next receipt starts as normal
        // unless 401 is sent again.
        negativeTicketRequested = false;
        return super.prepareEndFiscalReceiptCmds(printHeader, additionalTrailerLines);
    }

    @Override
    protected String prepareFiscalReceiptStation()
    {
        // Always reports the receipt station as "2", the only one this printer has.
        return "2"; // RECEIPT
    }

    @Override
    protected int prepareMessageLength( int printerState)
    {
        // The message length is 37 whatever the printer state.
        return 37;
    }

    @Override
    protected List<EscSequence> prepareResetPrinterCmds()
    {
        // A reset also discards any pending negative-receipt request.
        negativeTicketRequested = false;
        return super.prepareResetPrinterCmds();
    }
    
    @Override
    protected List<EscSequence> preparePrintRecTotalCmds( long total, long actualPayment, String description)
    {
        // Normal receipts use the parent's total handling; only negative receipts take the path
        // below.
        if (fiscalReceiptType() != 7 && !negativeTicketRequested)
            return super.preparePrintRecTotalCmds(total, actualPayment, description);

        // negative receipt is only closed with a total line
        // payment amount may be printed in a free text line
        
        List<EscSequence> cmdList = new ArrayList<EscSequence>();

        // The total is sent as its plain decimal string, for example 1250 becomes "1250", along
        // with the caller's description.
        cmdList.add( cmdCreator.createTOTAL_LINE(Long.toString(total), description));
        // A zero payment produces only the total line; any other value, including a negative one,
        // adds a free-text amount line with an empty label.
        if( actualPayment != 0)
        {
            cmdList.addAll( prepareAmountFreePrintLine("", actualPayment));
        } // if paid amount entered
        return cmdList;
    }

    
    /**
     * Events fire only when a journal bit changes compared with the last stored status. A bit
     * turning on fires 1101 (nearly full) or 1102 (full); any bit turning off fires 1100 once,
     * after the other events, even if both bits clear together or one clears while the other sets.
     */
    @Override
    protected void processDirectIOEvent( MFC.FiscalStatus newFiscalStatus)
    {
        // Check and fire EJ_OK, EJ_NEARLYFULL and EJ_FULL events
        boolean fireEJOKNeeded = false;
        if (lastFiscalStatus.ejNearlyFull() != newFiscalStatus.ejNearlyFull())
        {
            if (newFiscalStatus.ejNearlyFull())
            {
                cmdProcessor().fireDirectIOEvent(1101, 0, null);
            }
            else
                fireEJOKNeeded = true;
        }
        if (lastFiscalStatus.ejFull() != newFiscalStatus.ejFull())
        {
            if (newFiscalStatus.ejFull())
            {
                cmdProcessor().fireDirectIOEvent(1102, 0, null);
            }
            else
                fireEJOKNeeded = true;
        }
        if (fireEJOKNeeded)
            cmdProcessor().fireDirectIOEvent(1100, 0, null);

        // The stored instance is updated in place, so the next call compares against this status.
        lastFiscalStatus.updateMFStatus( newFiscalStatus);  // remember status for next check
    }

    /**
     * Printer status changes raise no events for this device.
     */
    @Override protected void processDirectIOEvent( MFC.PrinterStatus printerStatus)
    {
        // do nothing
    }
    
    
    @Override
    protected String readTotalizer(int vatID, int optArg, int totalizerType, int contractorID) throws JposException
    {
        // Only optArg 8 is answered here; any other option, or a totalizer type other than 2, 3 or
        // 4, is left to the parent.
        if(optArg != 8){
            return super.readTotalizer(vatID, optArg, totalizerType, contractorID);
        }
        
        switch( totalizerType)
        {
            case 2:     // day totalizer
            {
                int index = 7;                    
                // The fixed index 7 is passed to the day totalizer request; the answer is read
                // without an error check at this step.
                List<MFC.Answer> answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorItalyOld().createGET_DAY_TOTALIZER(index));
                // Takes the last ESC answer of the exchange, supplying this message for the case
                // where none is usable.
                MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "readTotlizer(): getting day totalizer failed");
                StringBuilder answerStrBuf = new StringBuilder();
                // Skips the first five answer bytes and turns the rest into characters. Masking
                // with 0xff keeps bytes above 127 as chars 128 to 255 instead of sign-extending
                // them; a 12-byte answer yields 7 characters before trimming.
                for (int i=5; i < answer.answerLength(); i++)
                {
                    answerStrBuf.append((char)(answer.answerByte(i) & 0xff));
                }
                // Trimming removes leading and trailing spaces, so the caller gets the bare
                // totalizer text.
                return answerStrBuf.toString().trim();

            }
            case 3:     // receipt totalizer
            {
                int index = 7;                    
                // Same request pattern and index 7 as the day totalizer, applied to the receipt
                // totalizer.
                List<MFC.Answer> answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorItalyOld().createGET_RECEIPT_TOTALIZER(index));
                MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "readTotlizer(): getting receipt totalizer failed");
                StringBuilder answerStrBuf = new StringBuilder();
                for (int i=5; i < answer.answerLength(); i++)
                {
                    answerStrBuf.append((char)(answer.answerByte(i) & 0xff));
                }
                return answerStrBuf.toString().trim();

            }
            case 4:     // grand totalizer
            {
                int index = 1;                    
                // The grand totalizer is requested with index 1; its answer is decoded the same
                // way from byte 5 on.
                List<MFC.Answer> answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorItalyOld().createGET_GRAND_TOTALIZER(index));
                MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "readTotlizer(): getting grand totalizer failed");
                StringBuilder answerStrBuf = new StringBuilder();
                for (int i=5; i < answer.answerLength(); i++)
                {
                    answerStrBuf.append((char)(answer.answerByte(i) & 0xff));
                }
                return answerStrBuf.toString().trim();

            }
            default:
                return super.readTotalizer(vatID, optArg, totalizerType, contractorID);
        }

    }

    // negative values as sale      
    @Override
    protected final List<EscSequence> preparePrintRecRefundCmds( String description, long mfcAmount, int vatInfo, String preLine)
    {
        // An optional pre-line is printed first; vatInfo is not used, and the amount is sent as
        // its decimal string.
        List<EscSequence> cmdList = new ArrayList<EscSequence>();
        if (null != preLine && preLine.length() > 0)
            cmdList.addAll( prepareFreePrintBeforeTotal(preLine));//put freePrintLine in front of paymentLine

        // On a negative receipt a refund becomes an article return; on a normal receipt it becomes
        // an article credit.
        if (fiscalReceiptType() == 7 || negativeTicketRequested)
            // fiscal receipt storno
            cmdList.add( cmdCreatorItaly().createARTICLE_RETURN( description, Long.toString(mfcAmount)));
        else
            // fiscal receipt void
            cmdList.add( cmdCreatorItaly().createARTICLE_CREDIT( description, Long.toString(mfcAmount)));

        return cmdList;
    }

    // negative values as sale      
    @Override
    protected final List<EscSequence> preparePrintRecRefundVoidCmds( String description, long mfcAmount, int vatInfo, String preLine)
    {
        // Mirrors the refund method, with the same handling of the pre-line, vatInfo and amount.
        List<EscSequence> cmdList = new ArrayList<EscSequence>();
        if (null != preLine && preLine.length() > 0)
            cmdList.addAll( prepareFreePrintBeforeTotal(preLine));//put freePrintLine in front of paymentLine

        // On a negative receipt the refund void becomes a return void; on a normal receipt it
        // sells the amount again, which cancels the earlier credit line.
        if (fiscalReceiptType() == 7 || negativeTicketRequested)
            // fiscal receipt storno void
            cmdList.add( cmdCreatorItaly().createARTICLE_RETURN_VOID( description, Long.toString(mfcAmount)));
        else
            // fiscal receipt void
            cmdList.add( cmdCreatorItaly().createARTICLE_SELL( description, Long.toString(mfcAmount)));

        return cmdList;
    }
    
}  // class WNFiscalPrinterItalyEJTHF
