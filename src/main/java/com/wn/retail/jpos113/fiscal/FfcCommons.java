package com.wn.retail.jpos113.fiscal;

import java.util.List;

import jpos.JposConst;
import jpos.JposException;

/**
 * Holds queries shared by the fiscal printer families of different countries. Subclasses supply
 * the MF memory block date extraction.
 */
public abstract class FfcCommons {

    /**
     * Channel indexes passed to createGET_DEVICE_CONNECTED; other values only yield an "unknown
     * device index" message.
     */
    public static final int CH_POS_PRINTER = 0;
    
    public static final int CH_CUSTOMER_DISPLAY = 1;
    
    public static final int CH_TAX_MODULE = 2;
    
    private CmdProcessor cmdProcessor;
    
    private FFCmdCreator cmdCreator;
    
    
    public FfcCommons(CmdProcessor cmdProcessor, FFCmdCreator cmdCreator) {
        this.cmdProcessor = cmdProcessor;
        this.cmdCreator = cmdCreator;
    }
    
    
    public static final class CheckHealthResult {
        
        public final boolean checkFailed;
        
        public final String resultMsg;
        
        /**
         * 
         * @param checkFailed true if command failed
         * @param resultMsg the check result message
         */
        public CheckHealthResult(boolean checkFailed, String resultMsg) {
            this.checkFailed = checkFailed;
            this.resultMsg = resultMsg;
        }
    }
    
    
    /**
     * Defines command creator method for the common FiscalPrinter commands in the fiscal printers families 
     * in different countries.
     */
    public interface FFCmdCreator {
        
        /**
         * Provides a GET_DEVICE_CONNECTED command sequence object for the given printer.
         * 
         * @param index identifying the fiscal printers logical device.
         * @see FfcCommons#CH_POS_PRINTER
         * @see FfcCommons#CH_CUSTOMER_DISPLAY
         * @see FfcCommons#CH_TAX_MODULE
         * @return a description of the requested command sequence object
         */
        EscSequence createGET_DEVICE_CONNECTED(int index);
    
        
        /**
         * Provides a GET_SNO_NUMBER command sequence object
         * @return a description of the requested command sequence object
         */
        EscSequence createGET_SNO_NUMBER();
        
        /**
         * Provides a GET_MFMEM_LAST_BL_DATE command sequence object
         * @return a description of the requested command sequence object
         */
        EscSequence createGET_MFMEM_LAST_BL_DATE();
    }
    
    
    /**
     * Checks a logical device (POS printer, customer display or tax module) of the fiscal printer 
     * for being connected.
     * 
     * @param index identifying the fiscal printers logical device.
     * @return the test result as object containing a boolean flag and the result message
     */
    public final CheckHealthResult performExtendCheckHealthTest(int index) throws JposException {
        
        // Sent without the error check. Failures surface only through lastESCsAnswer or the
        // parameter check below.
        List<MFC.Answer> answerList = cmdProcessor.processSynchronWithoutErrorCheck(
                                cmdCreator.createGET_DEVICE_CONNECTED(index));

        MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, 
                                            "no answer received for GET_DEVICE_CONNECTED command");
        
        if (!answer.hasParameters() || answer.parameterCount() < 1) {
            throw new JposException(JposConst.JPOS_E_FAILURE,
                    "wrong answer received for GET_DEVICE_CONNECTED command");
        } 
        
        // Only "0" means not connected; any other value counts as connected.
        boolean checkFailed = answer.parameter(0).equals("0");
        String resultMsg;
        if (checkFailed) {
            switch (index) {
            case CH_POS_PRINTER:
                resultMsg = "POS printer not connected";
                break;
            case CH_CUSTOMER_DISPLAY:
                resultMsg = "customer display not connected";
                break;
            case CH_TAX_MODULE:
                resultMsg = "tax modul not connected";
                break;
            // For an unknown index, checkFailed still follows the printer answer.
            default:
                resultMsg = "unknown device index: " + index;
                break;
            }
        } else {
            switch (index) {
            case CH_POS_PRINTER:
                resultMsg = "POS printer connected";
                break;
            case CH_CUSTOMER_DISPLAY:
                resultMsg = "customer display connected";
                break;
            case CH_TAX_MODULE:
                resultMsg = "tax modul connected";
                break;
            default:
                resultMsg = "unknown device index: " + index;
                break;
            }
        }
        return new CheckHealthResult(checkFailed, resultMsg);
    }
        
    
    /**
     * Returns the serial number of the connected fiscal printer built from the first three parameters of the
     * MFC answer to the GET_SNO_NUMBER() command.
     *
     * @return the printers serial number.
     */
    public final String queryFiscalSerialNumber() throws JposException {

        List<MFC.Answer> answerList = cmdProcessor.processSynchronWithoutErrorCheck(
                                            cmdCreator.createGET_SNO_NUMBER());

        MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "getData(PRINTER_ID) failed");

        // Parameters 0 to 2 are joined without separators. The capacity of 11 is only an initial
        // size and does not limit the length.
        if (answer.hasParameters() && answer.parameterCount() >= 3) {
            StringBuilder result = new StringBuilder(11);
            result.append(answer.parameter(0)).append(answer.parameter(1)).append(answer.parameter(2));
            return result.toString();
        } else {
            throw new JposException(JposConst.JPOS_E_FAILURE, "wrong answer for GET_SNO_NUMBER");
        }
    }
    
        
    /**
     * Reads the MF memory block date via the GET_MFMEM_LAST_BL_DATE command and extracts the UPOS
     * date-time string.
     * 
     * @param dateType the type of the date to be extracted from the answer.
     * @return the UPOS data-time string read from the MFMEM.
     */
    public final String queryDateTimeFromMFMEMBlocks(int dateType) throws JposException {
    
        List<MFC.Answer> answerList = cmdProcessor.processSynchronWithoutErrorCheck(
                cmdCreator.createGET_MFMEM_LAST_BL_DATE());

        MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList,
        "queryDateTimeFromMFMEMBlocks() failed due to an communication problem on GET_MFMEM_LAST_BL_DATE");

        // dateType is passed through unchanged; its meaning is defined by the subclass.
        String dateTime = extractMFMEMBlockUPOSDateTime(answer, dateType);
        return dateTime;
    }


    protected abstract String extractMFMEMBlockUPOSDateTime(MFC.ESCsAnswer answer, int dateType);
}
