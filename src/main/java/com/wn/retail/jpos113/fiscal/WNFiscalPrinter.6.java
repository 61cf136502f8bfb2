package com.wn.retail.jpos113.fiscal;

import com.wn.log.WNLogger;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;

import jpos.JposException;
import jpos.services.FiscalPrinterService113;

 public abstract class WNFiscalPrinter implements FiscalPrinterService113,FiscalPrinterEventListener{

   private MFC mfc = null;
   private CmdProcessor cmdProcessor = null;
   protected String softCopyFileName = null;
   protected boolean performSoftCopy = false;
   private String configuredXsltFilePath = null;
   protected int currentTimeZone = 1;

   public final void setDate(String date) throws JposException {
      if (date == null) {
         throw new JposException(JPOS_E_ILLEGAL,"parameter is a null string");
      }

      checkGlobalConstraints();
      if(fiscalDayOpened()) {
          throw new JposException(JPOS_E_ILLEGAL,"setDate() is not allowed if fiscal day is opened");
      }
      if(!supportedDateTimeLength(date)){
         throw new JposException(JPOS_E_EXTENDED, 219, "setDate(): date parameter is not in ddmmyyyyhhmm format");
      }
      try{
         Long.parseLong(date);
      }
      catch(NumberFormatException e){
         throw new JposException(JPOS_E_EXTENDED, 219, "setDate(): date parameter is not in ddmmyyyyhhmm format");
      }
      cmdProcessor.processSynchron(cmdCreator().createSET_DATE_TIME(mapUPOSDateTimeToMFCDateTime(date),
                                                                    mapToMfcTimeZone(currentTimeZone)));
   }

   protected boolean supportedDateTimeLength(String uposDateTime){
       return (uposDateTime.length() == 12); // "ddmmyyyyhhmm"
   }

   protected String mapToMfcTimeZone(int currentTimeZone){
      return Integer.toString(currentTimeZone);
   }

   protected String mapUPOSDateTimeToMFCDateTime(String date){
      /* UPOS format is ddmmyyyyhhmm while MFC format is ss,mm,hh;dd,mm,yy
       */
      StringBuilder dateBuffer = new StringBuilder(17);
      dateBuffer.append("00"); // seconds
      dateBuffer.append(",");
      dateBuffer.append(date.substring(10, 12)); // minutes
      dateBuffer.append(",");
      dateBuffer.append(date.substring(8, 10)); // hours
      dateBuffer.append(";");
      dateBuffer.append(date.substring(0, 2)); // day of month
      dateBuffer.append(",");
      dateBuffer.append(date.substring(2, 4)); // month
      dateBuffer.append(",");
      dateBuffer.append(date.substring(6, 8)); // year
      return dateBuffer.toString();
   }

   public final void printReport(final int reportType, final String startNum, String endNum) throws JposException{
      EscSequence cmd = null;
     if(startNum == null || endNum == null){
        throw new JposException(JPOS_E_ILLEGAL,"parameter is a null string");
     }
     if(!isSupportedReportType(reportType)){
        throw new JposException(JPOS_E_ILLEGAL,"printReport(): report type not supported: " + reportType);
     }
     checkGlobalConstraints();
     checkState(FPTR_PS_MONITOR);

     makePrinterStateTransition(FPTR_PS_REPORT);
     switch(reportType){
         case 1:
            int startNumber = Integer.parseInt(startNum);
            int endNumber = Integer.parseInt(endNum);

            // special case: end number 0 is treated as 9999
            if(endNumber == 0){
                endNum = "9999";
                endNumber = 9999;
            }

            if(startNumber > endNumber){
                throw new JposException(JPOS_E_ILLEGAL, "printReport(): startNum > endNum");
            }
            if(performSoftCopy){
                cmd = cmdCreator().createREPORT_BLOCK2BLOCK(startNum, endNum, "16");
            }
            else{
                cmd = cmdCreator().createREPORT_BLOCK2BLOCK(startNum, endNum);
            }
            break;
         case 2:
            // we need the date in format dd/MM/yy
            StringBuilder startDate = new StringBuilder(8);
            StringBuilder endDate = new StringBuilder(8);

            // building startDate
            startDate.append(startNum.substring(0, 2));
            startDate.append("/");
            startDate.append(startNum.substring(2, 4));
            startDate.append("/");
            startDate.append(startNum.substring(6, 8));

            // building endDate
            endDate.append(endNum.substring(0, 2));
            endDate.append("/");
            endDate.append(endNum.substring(2, 4));
            endDate.append("/");
            endDate.append(endNum.substring(6, 8));

            if(performSoftCopy){
                cmd = cmdCreator().createREPORT_DATE2DATE(startDate.toString(), endDate.toString(), "16");
            }
            else{
                cmd = cmdCreator().createREPORT_DATE2DATE(startDate.toString(), endDate.toString());
            }
            break;
         case 3:
            int startReportTypeNumber = Integer.parseInt(startNum);
            int endReportTypeNumber = Integer.parseInt(endNum);

            // special case: end number 0 is treated as 9999
            if(endReportTypeNumber == 0){
                endNum = "9999";
                endReportTypeNumber = 9999;
            }

            if(startReportTypeNumber > endReportTypeNumber){
                throw new JposException(JPOS_E_ILLEGAL, "printReport(): startNum > endNum");
            }
            if(performSoftCopy){
                cmd = cmdCreator().createREPORT_EOD2EOD(startNum, endNum, "16");
            }
            else{
                cmd = cmdCreator().createREPORT_EOD2EOD(startNum, endNum);
            }
            break;
         default: throw new JposException(JPOS_E_ILLEGAL, "printReport(): unknown reportType: " + reportType);
     }
     final List<MFC.Answer> answerList = cmdProcessor.processSynchronWithoutErrorCheck(cmd);
     if (!mfc.fiscalStatus().reportOpened()) {
        makePrinterStateTransition(FPTR_PS_MONITOR);
     }
     JposException pe = createJposExceptionFrom(answerList);
     if (pe != null) {
         throw pe;
     }
     checkSpecialErrorSituations();

     if(performSoftCopy){
         writeSoftCopyFile(softCopyFileName);
     }
   }

    protected void writeSoftCopyFile(String softCopyFileName)throws JposException{
        OutputStream ejWriter = null;
        try{
            ejWriter = new BufferedOutputStream(new FileOutputStream(softCopyFileName));
            DataOutputStream headerWriter = null;
            try{
                if(softCopyFileName.endsWith(".xml")){
                    headerWriter = new DataOutputStream(ejWriter);
                    final String xmlHeader;
                    if(configuredXsltFilePath != null) {
                        xmlHeader = xmlSoftCopyHeader(configuredXsltFilePath);
                    }
                    else{
                        xmlHeader = xmlSoftCopyHeader("mfSoftCopy.xslt");
                    }
                    headerWriter.writeBytes(xmlHeader);
                }
                // read out until a block shorter than 510 bytes arrives
                while(true){
                    final byte[] readout = readSoftCopyContent();
                    if(readout == null){
                        logger.warn("writeSoftCopyFile(): soft copy content read out failed");
                        break;
                    }
                    ejWriter.write(readout);
                    if(logger.isTraceEnabled()){
                        logger.trace("writeSoftCopyFile(): %d bytes written to %s", readout.length, softCopyFileName);
                    }
                    if(readout.length < 510){
                        break;
                    }
                }
            }
            finally{
                if(headerWriter != null){
                    headerWriter.close();
                }
            }
        }
        catch(IOException e){
            throw new JposException(JPOS_E_FAILURE,
                                    "writeSoftCopyFile(): file IO exception during read out - " + e.getMessage());
        }
        finally{
            if(ejWriter != null){
                try{
                    ejWriter.close();
                }
                catch(IOException e){
                    logger.error("writeSoftCopyFile(): unexpected excpeption on closing file '%s' - %s",
                                 softCopyFileName, e.getMessage());
                }
            }
        }
        // write xslt resource to file
        try{
            if (softCopyFileName.endsWith(".xml") && (configuredXsltFilePath == null)) {
                final File softCopyFile = new File(softCopyFileName);
                final File xsltFile = new File(softCopyFile.getAbsoluteFile().getParentFile().getAbsolutePath() + File.separator + "mfSoftCopy.xslt");
                final OutputStream xsltWriter = new BufferedOutputStream(new FileOutputStream(xsltFile));
                final InputStream xsltReader = getClass().getClassLoader().getResourceAsStream("com/wn/retail/jpos113/fiscal/mfSoftCopy.xslt");
                try {
                    if (xsltReader == null) {
                        throw new IOException("can not open stream for resource " + xsltFile);
                    }
                    final byte[] buffer = new byte[1024];
                    while (true) {
                        final int readBytes = xsltReader.read(buffer);
                        if (readBytes < 0) {
                            break;
                        }
                        xsltWriter.write(buffer, 0, readBytes);
                    }
                }
                finally {
                    if (xsltReader != null) {
                        xsltReader.close();
                    }
                    xsltWriter.close();
                }
                logger.debug("writeSoftCopyFile(): xslt file written to %s", xsltFile);
            }
        }
        catch(IOException e){
            logger.warn("writeSoftCopyFile(): WARNING: xslt file could not be written - %s", e.getMessage());
        }
   }

    protected String xmlSoftCopyHeader(String xsltFilePath){
        return "";
    }

   private EscSequence mfcReadHostDataCmd = null;
   private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
   private byte[] readSoftCopyContent() throws JposException{
      if(mfcReadHostDataCmd == null){
        mfcReadHostDataCmd = cmdCreator().createMFC_READ_HOST_DATA();
      }
      List<MFC.Answer> answerList = cmdProcessor.processWithoutSynchonization(mfcReadHostDataCmd);
      MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList,
                                                          "readSoftCopyContent(): no ESCs answer received for MFC_READ_HOST_DATA");

      if(answer.answerLength() == 5){
         return EMPTY_BYTE_ARRAY;
      }
      
      int length = (answer.answerByte(3) & 0xFF) + (answer.answerByte(2) & 0xFF) * 0x100 - 3;
      if((length + 7)  != answer.answerLength()){
          logger.warn("WARNING: ESC length tag %d is not equal to data length %d", (length + 7), answer.answerLength());
      }
      return answer.answerPart(7, answer.answerLength() - 1);
   }

    protected abstract boolean isSupportedReportType(int reportType);

   public final void printXReport() throws JposException{
     checkGlobalConstraints();
     checkState(FPTR_PS_MONITOR);
     if(!getCapXReport()){
         throw new JposException(JPOS_E_ILLEGAL, "printXReport(): CapXReport is false");
     }

     makePrinterStateTransition(FPTR_PS_REPORT);
     final List<MFC.Answer> answerList = cmdProcessor.processSynchronWithoutErrorCheck(preparePrintXReportCmds());

     if (!mfc.fiscalStatus().reportOpened()) {
       makePrinterStateTransition(FPTR_PS_MONITOR);
     }
     JposException pe = createJposExceptionFrom(answerList);
     if (pe != null) {
       throw pe;
     }
     checkSpecialErrorSituations();

     if(performSoftCopy){
         writeSoftCopyFile(softCopyFileName);
     }
   }

   protected abstract List<EscSequence> preparePrintXReportCmds();

   private boolean configRetrySynchronizationOnPrintZReportTimeout = false;

    public final void printZReport() throws JposException{
      checkGlobalConstraints();
      checkState(new int[]{FPTR_PS_MONITOR, FPTR_PS_REPORT});

      if(!fiscalDayOpened()){
          throw new JposException(JPOS_E_EXTENDED, 207,
                                  "fiscal day is not opened");
      }
      checkDayClosingConstraints();

      makePrinterStateTransition(FPTR_PS_REPORT);

      fiscalHeader.reset();
      fiscalTrailer.reset();

      List<MFC.Answer> answerList = new ArrayList<MFC.Answer>();
      try{
          answerList = cmdProcessor.processSynchronWithoutErrorCheck(prepareEndDayCmds());
      }
      catch(JposException jpe){
         if(jpe.getErrorCode() == JPOS_E_TIMEOUT && configRetrySynchronizationOnPrintZReportTimeout){
             logger.warn("timout encountered during printZReport, going to retry synchronization due to '%s' configuration",
                         "resyncOnPrintZReportTimeout");
             mfc.performSynchronization();
         }
         else{
             throw jpe;
         }
      }
      if(mfc.fiscalStatus().dayOpened()) {
          JposException pe = createJposExceptionFrom(answerList);
          if (pe != null) {
            throw pe;
          }
      }
      else if(answerList.size() > 1){
          traceMFErrorsFrom(answerList);
      }

      checkSpecialErrorSituations();

      if(hasEJ()){
          electronicJournal().endFiscalDay();
      }

      if(!fiscalDayOpened()){
        makePrinterStateTransition(FPTR_PS_MONITOR);
      }

      checkSpecialErrorSituations();
   }

   protected abstract List<EscSequence> prepareEndDayCmds();

    protected void checkDayClosingConstraints() throws JposException{
        // do nothing
    }

   public final void resetPrinter() throws JposException{
     checkGlobalConstraints();

     resetProperties();
     prevAdjustments.clear();
     printRecVoidHasBeenCalledBefore = false;

     cmdProcessor.resetProcessor();

     mfc.reset();
     resetMFC();

     clearMFCErrorStates();

     updatePrinterState();

     if (printerState != FPTR_PS_MONITOR) {
       throw new JposException(JPOS_E_EXTENDED, 207,
                               "resetPrinter(): transition to monitor state not possible due to MFC fiscal states:"
                               + mfc.fiscalStatus());
     }
   }

   protected abstract List<EscSequence> prepareResetPrinterCmds();

    private static class AsyncErrorStatus{
        private static final AsyncErrorStatus NO_ASYNC_ERROR = new AsyncErrorStatus();

        private final JposException exception;
        private final int errorLevel;
        private final int errorOutputID;
        private final int errorState;
        private final int errorStation;
        private final String errorString;

        private AsyncErrorStatus(){
            exception = null;
            errorLevel = 1; // no error occurred
            errorOutputID = -1;
            errorState = 1;
            errorStation = 3; // pick this as default if not set explicitly
            errorString = ""; // empty string
        }

        private AsyncErrorStatus(final JposException e,
                                 final int errorOutputID,
                                 final int errorState,
                                 final int errorStation,
                                 final String errorString){
            this.exception = e;
            this.errorLevel = determineErrorLevel(e.getErrorCode(), e.getErrorCodeExtended());
            this.errorOutputID = errorOutputID;
            this.errorState = errorState;
            this.errorStation = errorStation;
            this.errorString = errorString;
        }

        private JposException exception() { return exception; }

        private int errorLevel() { return errorLevel; }

        private int errorOutputID() { return errorOutputID; }

        private int errorState() { return errorState; }

        private int errorStation() { return errorStation; }

        private String errorString() { return errorString; }

        // maps an error code to the error level: 2 recoverable, 3 fatal, 4 blocked
        private static int determineErrorLevel(int errorCode, int errorCodeExtended){
            switch(errorCode){
                case JPOS_E_CLOSED:
                case JPOS_E_CLAIMED:
                case JPOS_E_NOTCLAIMED:
                case JPOS_E_NOSERVICE:
                case JPOS_E_DISABLED:
                case JPOS_E_ILLEGAL:
                case JPOS_E_NOHARDWARE:
                case JPOS_E_OFFLINE:
                case JPOS_E_NOEXIST:
                case JPOS_E_EXISTS:
                case JPOS_E_TIMEOUT:
                case JPOS_E_BUSY:
                    return 2;
                case JPOS_E_FAILURE:
                    return 3;
                case JPOS_E_EXTENDED:
                    if((errorCodeExtended != 208)
                       && (errorCodeExtended != 211)
                       && (errorCodeExtended != 210)){
                        return 2;
                    }
                    else{
                        return 4;
                    }
            }
            return 2;
        }
    }

    protected final class FiscalHeader{
        private final String[][] headerLines;
        private final boolean doubleWidthSupported;
        private final boolean[] hasBeenSet = {false, false};

        private FiscalHeader(boolean multiContractorDevice, int numHeaderLines, boolean doubleWidthSupported){
            if(multiContractorDevice){
                headerLines = new String[2][numHeaderLines];
            }
            else{
                headerLines = new String[1][numHeaderLines];
            }
            this.doubleWidthSupported = doubleWidthSupported;
        }

        private int contractorIndex(int contractorID){
            switch(contractorID){
                case 1:
                case 3:
                    return 0;
                case 2:
                    return 1;
                default:
                    logger.warn("unknown contractor ID: %d use CID_SINGLE instead", contractorID);
                    return 0;
            }
        }

        // lineNumber must have a valid value ([1, numberHeaderLines])
        private void setHeaderLine(int contractorID, int lineNumber, String headerLine, boolean doubleWidth){
            final int contractorIndex = contractorIndex(contractorID);
            hasBeenSet[contractorIndex] = true;
            headerLines[contractorIndex][lineNumber - 1] = buildHeaderLine(headerLine, doubleWidth);
        }

        private String buildHeaderLine(String headerLine, boolean doubleWidth){
            if(doubleWidth && doubleWidthSupported){
                return "\u001b! " + headerLine + "\u001b!\u0000";
            }
            else{
                return headerLine;
            }
        }

        public String getHeaderLine(int contractorID, int lineNumber){
            return headerLines[contractorIndex(contractorID)][lineNumber];
        }

        public String getHeaderLine(int lineNumber){
            return getHeaderLine(3, lineNumber);
        }

        public boolean hasBeenSet(){
            return hasBeenSet[contractorIndex(3)];
        }

        public boolean hasBeenSet(int contractorID){
            return hasBeenSet[contractorIndex(contractorID)];
        }

        public void reset(){
            hasBeenSet[0] = false;
            hasBeenSet[1] = false;
            for(int contractorID = 0; contractorID < headerLines.length; contractorID++){
                for(int i = 0; i < headerLines[contractorID].length; i++){
                    headerLines[contractorID][i] = null;
                }
            }
        }

    } // end FiscalHeader

    public final void setHeaderLine(int lineNumber, String text, boolean doubleWidth) throws JposException{
        if(text == null){
            throw new JposException(JPOS_E_ILLEGAL, "parameter is a null string");
        }

        checkGlobalConstraints();
        if(fiscalDayOpened()){
            throw new JposException(JPOS_E_ILLEGAL,
                                    "setHeaderLine() not allowed if fiscal day is opened");
        }
        if(!getCapSetHeader()){
        throw new JposException(JPOS_E_ILLEGAL,"CapSetHeader is false");
        }

        if(lineNumber > getNumHeaderLines()){
            throw new JposException(JPOS_E_ILLEGAL,
                                    "header line number exceeds NumHeaderLines: " + lineNumber);
        }
        if(lineNumber < 1){
            throw new JposException(JPOS_E_ILLEGAL,
                                    "header line number is less than 1 and not supported: " + lineNumber);
        }

        if(!isSupportedHeaderLineLength(lineNumber, text.length())){
            throw new JposException(JPOS_E_EXTENDED, 215, "header line exceeds allowed length");
        }

        fiscalHeader.setHeaderLine(contractorId, lineNumber, text, doubleWidth);
    }

    protected abstract boolean isSupportedHeaderLineLength(int lineNumber, int textLength);

    private FiscalHeader fiscalHeader = null;
    private FiscalTrailer fiscalTrailer = null;
    public final static List<EscSequence> EMPTY_CMD_LIST = new ArrayList<EscSequence>(0);
    private int contractorId = 3; // default value

    protected FiscalTrailer createFiscalTrailer(int numTrailerLines, boolean doubleWidthSupported){
        return new FiscalTrailer(numTrailerLines, doubleWidthSupported){
            protected String buildTrailerLine(String trailerLine, boolean doubleWidth){
                return trailerLine;
            }

            protected String buildEmptyTrailerLine(int lineNumber){
                return "";
            }
        };
    }

    private String posID = null;
    private String cashierID = null;

    public final void setPOSID(String POSID, String cashierID) throws JposException {
        if((POSID == null) || (cashierID == null)){
            throw new JposException(JPOS_E_ILLEGAL,"parameter is a null string");
        }

        checkGlobalConstraints();
        if(fiscalDayOpened() && !supportsPOSCashierIDSettingDuringFiscalDay()) {
            throw new JposException(JPOS_E_ILLEGAL,
                                    "setPOSID() not allowed if fiscal day is opened");
        }
        if (!getCapSetPOSID()) {
            throw new JposException(JPOS_E_ILLEGAL,"CapSetPOSID is false");
        }

        if (!supportedPOSID (POSID)) {
            throw new JposException(JPOS_E_ILLEGAL, "passed POSID '" + POSID + "' not allowed");
        }
        if (!supportedCashierID (cashierID)) {
            throw new JposException(JPOS_E_ILLEGAL, "passed cahshier ID '" + cashierID + "' not allowed");
        }

        this.posID = POSID;
        this.cashierID = cashierID;
        List<EscSequence> cmdList = prepareSetPOSCashierIDCmds (POSID, cashierID);
        if (!cmdList.isEmpty()) {
            cmdProcessor().processSynchron(cmdList);
        }
     }

    protected boolean supportsPOSCashierIDSettingDuringFiscalDay() {
        return false;
    }

    protected List<EscSequence> prepareSetPOSCashierIDCmds (String posID, String cashierID) {
        return EMPTY_CMD_LIST;
    }

    protected boolean supportedPOSID (String posid) {
        return true;
    }

    protected boolean supportedCashierID (String cashierID) {
        return true;
    }

    protected String POSID() {
        return posID;
    }

    protected String cashierID() {
        return cashierID;
    }

    private String storeFiscalID = null;
    public final void setStoreFiscalID(String ID) throws JposException {
        if (ID == null) {
            throw new JposException(JPOS_E_ILLEGAL,"parameter is a null string");
        }

        checkGlobalConstraints();
        if (fiscalDayOpened()) {
            throw new JposException(JPOS_E_ILLEGAL,
                                    "setStoreFiscalID() not allowed if fiscal day is opened");
        }
        if (!getCapSetStoreFiscalID()) {
            throw new JposException(JPOS_E_ILLEGAL,"CapSetStoreFiscalID is false");
        }

        if (!validFiscalID(ID)) {
            throw new JposException(JPOS_E_ILLEGAL, "setStoreFiscalID(): this fiscal ID is not allowed: " + ID);
        }

        this.storeFiscalID = ID;
    }

    protected boolean validFiscalID(String id) {
        return true;
    }

    protected String storeFiscalID() {
        return storeFiscalID;
    }

   private boolean printRecVoidHasBeenCalledBefore = false;

   private int printerState = FPTR_PS_MONITOR; // internal state

    HashMap<Long, Deque<long[]>> prevAdjustments = new HashMap<Long, Deque<long[]>>();

    private final WNLogger logger;
}
