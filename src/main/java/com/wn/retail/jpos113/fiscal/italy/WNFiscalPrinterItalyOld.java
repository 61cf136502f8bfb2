/*
 * Serves as the abstract base for older Italian fiscal printer services. It fixes their
 * capabilities: no additional header, receipt-not-paid supported, no trailer lines, quantity
 * length 20, message type 24 only and totalizer types 2 to 4. It builds command lists for day
 * begin, receipt end, the not-paid tender and printer reset. It reads counters and totalizers by
 * sending a query and decoding the answer bytes from offset 5 as text. Subclasses supply
 * cmdCreatorItalyOld, which also backs cmdCreatorItaly, so every command here comes from that one
 * creator.
 */
package com.wn.retail.jpos113.fiscal.italy;

import com.wn.log.WNLogger;
import com.wn.log.WNLoggerFactory;
import com.wn.retail.jpos113.fiscal.CmdProcessor;
import com.wn.retail.jpos113.fiscal.EscSequence;
import com.wn.retail.jpos113.fiscal.MFC;
import com.wn.retail.jpos113.fiscal.WNFiscalPrinter;

import java.util.ArrayList;
import java.util.List;

import jpos.JposConst;
import jpos.JposException;

abstract class WNFiscalPrinterItalyOld extends WNFiscalPrinterItaly {
    
    static final int PRINT_LINE_WIDTH = 40;
    /**
     * Returned by freePrintRestrictedLineWidth, three characters narrower than PRINT_LINE_WIDTH.
     */
    static final int FREEPRINT_RESTRICTED_LINE_WIDTH = 37;
    
    

    private final WNLogger logger; 
    
    protected WNFiscalPrinterItalyOld(String loggerBaseName) {
        super(loggerBaseName);
        logger = WNLoggerFactory.getLogger(loggerBaseName, WNFiscalPrinterItalyOld.class.getSimpleName());
    }
    
    @Override
    protected final CmdCreatorItaly cmdCreatorItaly() {
        // Final, so subclasses provide the creator only through cmdCreatorItalyOld.
        return cmdCreatorItalyOld();
    }
    
    protected abstract CmdCreatorItalyOld cmdCreatorItalyOld();
    
       
    
    

    @Override
    public final boolean getCapAdditionalHeader() throws JposException {
        return false;
    }
    
    @Override
    public final boolean getCapReceiptNotPaid() throws JposException {
        return true;
    }

    @Override
    public final int getNumTrailerLines() throws JposException {
        return 0;
    }
    
    @Override
    public final int getQuantityLength() throws JposException {
        return 20;
    }

    @Override
    protected final boolean isSupportedMessageType(int messageType) {
        // Only message type 24 is accepted.
        if (messageType == 24) {
            return true;
        } else {
            return false;
        }
    }
    
    @Override
    protected final boolean isSupportedTotalizerType(int totalizerType) {
        // Types 2, 3 and 4 match the cases that readTotalizer can answer.
        switch (totalizerType) {
            case 2:
            case 3:
            case 4:
                return true;
            default:
                return false;
        }
    }

        
    @Override
    protected List<EscSequence> prepareBeginDayCmds(boolean printHeader, WNFiscalPrinter.FiscalHeader fiscalHeader, WNFiscalPrinter.FiscalTrailer fiscalTrailer) {
        List<EscSequence> cmdList = new ArrayList<EscSequence>();
        
        final StringBuilder header = new StringBuilder();
        
        if (fiscalHeader.hasBeenSet()) {
            String headerLine;
            for (int i = 0; i < 5; i++) {
                headerLine = fiscalHeader.getHeaderLine(i);
                if (headerLine != null) {
                    // Replaces UPOS escape sequences in the header line. The replacer's state
                    // queried right after this call describes this line only, so those queries
                    // must stay directly after it.
                    header.append(cmdCreator().uposEscapeSeqReplacer().replace(headerLine));
                    // A line whose graphic was replaced gets no newline; only text lines are
                    // newline-terminated.
                    if (!cmdCreator().uposEscapeSeqReplacer().graphicHasBeenReplaced()) {
                        header.append("\n");
                    } else {
                        // only one graphic per header line should be used
                        if (cmdCreator().uposEscapeSeqReplacer().successfullReplacementCount() > 1 ) {
                            logger.warn("WARNING: more than one graphic per header line" 
                                    + "may let fail the begin of fiscal day");   
                        }
                    }
                } else {
                    header.append("\n");
                }
            }
        } else {
            header.append("\n");
        }
        
        cmdList.add(cmdCreatorItalyOld().createDAY_BEGIN(header.toString()));
        return cmdList;
    }
    
    @Override
    protected List<EscSequence> prepareEndFiscalReceiptCmds(boolean printHeader,
            String[] additionalTrailerLines) {
        List<EscSequence> cmdList = new ArrayList<>();
        // With trailer lines, the receipt is closed with the MFLINE end, the lines are printed,
        // and then a cut-and-print-header command follows. Without them, a plain RECEIPT_END is
        // used.
        if (additionalTrailerLines != null && additionalTrailerLines.length > 0) {
            cmdList.add(cmdCreatorItaly().createRECEIPT_END_MFLINE());
            cmdList.addAll(preparePrintNormalCmds(4, 4, 3, additionalTrailerLines));
            cmdList.add(cmdCreatorItalyOld().createSPECIAL_CUT_PRINT_HEADER());

        } else {
            cmdList.add(cmdCreatorItalyOld().createRECEIPT_END());
        }
        return cmdList;
    }

        
    @Override
    protected final List<EscSequence> preparePrintRecNotPaidCmds(String description, long mfcAmount) {
        List<EscSequence> cmdList = new ArrayList<EscSequence>(1);
        // The amount is sent as its decimal string.
        cmdList.add(cmdCreatorItalyOld().createTENDER_NOT_PAID(description, Long.toString(mfcAmount)));
        return cmdList;
    }
    
    @Override
    protected List<EscSequence> prepareResetPrinterCmds() {
        List<EscSequence> cmdList = new ArrayList<EscSequence>();

        // A blocked printer gets an empty list, so no reset commands are sent.
        if (cmdProcessor().mfc().fiscalStatus().blocked()) {
            // printer is blocked: nothing to reset
            return cmdList;
        }

        // The order matters: an open receipt, open report or interrupted printout is voided first,
        // then non-fiscal mode is ended, then training mode is left.
        if (cmdProcessor().mfc().fiscalStatus().printoutInterrupted() ||
                cmdProcessor().mfc().fiscalStatus().receiptOpended() ||
                cmdProcessor().mfc().fiscalStatus().reportOpened()) {
                cmdList.add(cmdCreatorItalyOld().createSPECIAL_ALL_VOID());
        }

        if (!cmdProcessor().mfc().fiscalStatus().fiscalMode()) {
            cmdList.addAll(prepareEndNonFiscalCmds());
        }
        
        if (cmdProcessor().mfc().fiscalStatus().trainingMode()) {
            // goto fiscal mode
            cmdList.add(cmdCreatorItalyOld().createTRAINING_END());
        }

        return cmdList;
    }
    
    

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getData(int, int[], java.lang.String[])
     */
    @Override
    public void getData(int dataItems, int[] optArgs, String[] data) throws JposException {
        // Delegates unchanged; the model-specific items are answered in readData.
        super.getData(dataItems, optArgs, data);
    }
    
    @Override
    protected String readData(int dataItems, int[] optArgs, int contractorID) throws JposException {
        // Stays 0 for non-block items; the block cases below raise it before the counter query.
        int index = 0;
        switch (dataItems) {
            case 3:
            // Items 3 and 20 both read day fiscal counter 3.
            case 20: {
                List<MFC.Answer> answerList = cmdProcessor().processSynchronWithoutErrorCheck(
                        cmdCreatorItalyOld().createGET_DAY_FISCAL_CNT(3));
                MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "getData(RECEIPT_NUMBER) failed");
                StringBuilder answerStrBuf = new StringBuilder();
                // Skips the first five answer bytes and turns each remaining byte into one char,
                // masked with 0xFF so that high bytes do not become negative.
                for (int i = 5; i < answer.answerLength(); i++) {
                    answerStrBuf.append((char) (answer.answerByte(i) & 0xFF));
                }
                return answerStrBuf.toString().trim();
            }
            
            // block counters: the falling through cases build the MFMEM counter index
            case 14:
                index = 2;
            case 7:
                index++;
            case 16:
                index++;
            case 13:
                index++;
                break;
            case 17:
                break;

            // Item 24 reads day fiscal counter 1 and is decoded like items 3 and 20.
            case 24: {
                List<MFC.Answer> answerList = cmdProcessor().processSynchronWithoutErrorCheck(
                        cmdCreatorItalyOld().createGET_DAY_FISCAL_CNT(1));
                MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "getData(RECEIPT_NUMBER) failed");
                StringBuilder answerStrBuf = new StringBuilder();
                for (int i = 5; i < answer.answerLength(); i++) {
                    answerStrBuf.append((char) (answer.answerByte(i) & 0xFF));
                }
                return answerStrBuf.toString().trim();
            }

            case 28: {
                // Item 28 returns fixed numbers per optArgs[0] without asking the printer; an
                // unknown value raises JPOS_E_FAILURE.
                switch (optArgs[0]) {
                    case 1:
                        return "28";
                    case 2:
                    case 9:
                        return "21";
                    case 3:
                    case 4:
                    case 6:
                        return "0";
                    case 5:
                        return "14";
                    case 7:
                    case 8:
                        return "28";
                    case 10:
                    case 11:
                        return "37";
                    case 12:
                        return "21";
                    default:
                        throw new JposException(JposConst.JPOS_E_FAILURE, "getData(): unknown optArgs constant: " + optArgs[0]);
                }
            }

            default:
                return super.readData(dataItems, optArgs, contractorID);
        }
        // Only reached through the break of the block cases, which turns the index into the MFMEM
        // counter number.
        index++;
        List<MFC.Answer> answerList = cmdProcessor().processSynchronWithoutErrorCheck(
                cmdCreatorItalyOld().createGET_MFMEM_CNT(index));
        MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "getData(NUMB_*_BLOCK) failed");
        StringBuilder answerStrBuf = new StringBuilder();
        for (int i = 5; i < answer.answerLength(); i++) {
            answerStrBuf.append((char) (answer.answerByte(i) & 0xFF));
        }
        // Item 7 returns the stored number plus one, e.g. " 41" gives "42". If the text is not
        // numeric, the trimmed raw text is returned after a warning.
        if (dataItems == 7) {
            try {
                return Integer.toString(Integer.parseInt(answerStrBuf.toString().trim()) + 1);
            } catch (NumberFormatException e) {
                logger.warn("getData(Z_REPORT): WARNING: number format exception for returned Z report number - %s",  e.getMessage());
                return answerStrBuf.toString().trim();
            }
        } else {
            return answerStrBuf.toString().trim();
        }
    }


    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getTotalizer(int, int, java.lang.String[])
     */
    @Override
    public void getTotalizer(int vatID, int optArg, String[] data) throws JposException {
        // Delegates unchanged; the totalizers are read in readTotalizer.
        super.getTotalizer(vatID, optArg, data);
    }
    
    @Override
    protected String readTotalizer(int vatID, int optArg, int totalizerType, int contractorID) throws JposException {
       
        List<MFC.Answer> answerList;
        switch (totalizerType) {
            // For day totalizers, optArg 1, 6, 3, 7 and 4 map to indices 0, 1, 2, 4 and 5. The
            // other listed constants are unsupported and anything else is unknown; both raise
            // JPOS_E_ILLEGAL with different messages.
            case 2:{
                int index;
                switch (optArg) {
                    case 1:               index = 0; break;
                    case 3:               index = 2; break;
                    case 4:               index = 5; break;
                    case 6:               index = 1; break;
                    case 7:               index = 4; break;

                    case 2:
                    case 5:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 16:
                    case 17:

                        throw new JposException(JposConst.JPOS_E_ILLEGAL, "unsupported getTotalizer constant in parameter optArg: " + optArg); 
                    default:
                        throw new JposException(JposConst.JPOS_E_ILLEGAL, "unknown getTotalizer constant in parameter optArg: " + optArg); 
                }
                        
                answerList = cmdProcessor().processSynchronWithoutErrorCheck(
                        cmdCreatorItalyOld().createGET_DAY_TOTALIZER(index));
                MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "readTotlizer(): getting day totalizer failed");
                StringBuilder answerStrBuf = new StringBuilder();
                for (int i = 5; i < answer.answerLength(); i++) {
                    answerStrBuf.append((char) (answer.answerByte(i) & 0xFF));
                }
                return answerStrBuf.toString().trim();
            }
            
            // Receipt totalizers use the same optArg-to-index mapping as day totalizers but send
            // GET_RECEIPT_TOTALIZER.
            case 3: {
                int index;
                switch (optArg) {
                    case 1:               index = 0; break;
                    case 3:               index = 2; break;
                    case 4:               index = 5; break;
                    case 6:               index = 1; break;
                    case 7:               index = 4; break;

                    case 2:
                    case 5:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 16:
                    case 17:

                       throw new JposException(JposConst.JPOS_E_ILLEGAL, "unsupported getTotalizer constant in parameter optArg: " + optArg); 
                    default:
                        throw new JposException(JposConst.JPOS_E_ILLEGAL, "unknown getTotalizer constant in parameter optArg: " + optArg); 
                }
                
                answerList = cmdProcessor().processSynchronWithoutErrorCheck(
                        cmdCreatorItalyOld().createGET_RECEIPT_TOTALIZER(index));
                MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "readTotlizer(): getting receipt totalizer failed");
                StringBuilder answerStrBuf = new StringBuilder();
                for (int i = 5; i < answer.answerLength(); i++) {
                    answerStrBuf.append((char) (answer.answerByte(i) & 0xFF));
                }
                return answerStrBuf.toString().trim();
            }

            // For grand totalizers, only optArg 1 is answered, always with index 0.
            case 4: {
                switch (optArg) {
                    case 1: {
                        int index = 0;
                        answerList = cmdProcessor().processSynchronWithoutErrorCheck(
                                    cmdCreatorItalyOld().createGET_GRAND_TOTALIZER(index));
                        MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "readTotlizer(): getting grand totalizer failed");
                        StringBuilder answerStrBuf = new StringBuilder();
                        for (int i = 5; i < answer.answerLength(); i++) {
                            answerStrBuf.append((char) (answer.answerByte(i) & 0xFF));
                        }
                        return answerStrBuf.toString().trim();
                    }

                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7: 
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 16:
                    case 17:
                        throw new JposException(JposConst.JPOS_E_ILLEGAL, "unsupported getTotalizer constant in parameter optArg: " + optArg); 
                    default:
                        throw new JposException(JposConst.JPOS_E_ILLEGAL, "unknown getTotalizer constant in parameter optArg: " + optArg); 
                }
            }
            
            default:
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "unknown totalizer type: " + totalizerType); 
        }
    }
    
    @Override
    int freePrintRestrictedLineWidth() {
        return FREEPRINT_RESTRICTED_LINE_WIDTH;
    }

    /**
     * Extracts a block number from the provided MFC answer.
     *
     * @param dateType The date type whose block number is required.
     * @param answer   The MFC returned answer to read from.
     * @return The number found in the MFC answer, or -1 if the answer is too short, not numeric or the date type is unknown.
     */
    @Override
    protected int extractBlockNumber(int dateType, MFC.ESCsAnswer answer) {
        if (answer.parameterCount() < 5) {
            // unexpected
            return -1;
        }

        try {
            // Date type 1 reads parameter 2, type 2 reads parameter 4 and type 3 reads parameter
            // 3. Any other type leaves the switch and reaches the final return.
            switch (dateType) {
                case 1:
                    return Integer.parseInt(answer.parameter(2));
                case 2:
                    return Integer.parseInt(answer.parameter(4));
                case 3:
                    return Integer.parseInt(answer.parameter(3));
            }
        } catch (NumberFormatException e) {
            return -1; //unexpected -1 is taken as indicator for an exception
        }
        return -1;
    }

}
