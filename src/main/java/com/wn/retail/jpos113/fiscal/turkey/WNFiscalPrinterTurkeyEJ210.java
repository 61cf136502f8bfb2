/*
 * Implements a UnifiedPOS fiscal printer service for a Turkish device model that has an electronic
 * journal but no journal or slip station, building on WNFiscalPrinterTurkey. The constructors
 * create one command set and derive the plain and journal command creators from it. The journal
 * object is created lazily from the inherited command processor. Capability getters report fixed
 * values, directIO handles a set of journal and image codes and passes the rest to the base class,
 * and the reset and date hooks adapt inherited behavior to this device's status flags and date
 * types.
 */
package com.wn.retail.jpos113.fiscal.turkey;

import com.wn.log.WNLogger;
import com.wn.log.WNLoggerFactory;
import com.wn.retail.jpos113.fiscal.CmdSet;
import com.wn.retail.jpos113.fiscal.ElectronicJournal;
import com.wn.retail.jpos113.fiscal.EscSequence;
import com.wn.retail.jpos113.fiscal.FirmwareVersion;
import com.wn.retail.jpos113.fiscal.PrinterSeqCreatorEJ210;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jpos.JposConst;
import jpos.JposException;

/**
 * Implementation for the FiscalPrinterTurkeyEJ210.
 */
public class WNFiscalPrinterTurkeyEJ210 extends WNFiscalPrinterTurkey {

   /**
    * Both command creators are built from this set, and cmdSet() hands it to the base class, so
    * all of them work from the same firmware-specific set.
    */
   private final CmdSetTurkeyEJ210 cmdSet;
   private final CmdCreatorTurkeyEJ210 cmdCreator;
   private final EJCmdCreatorEJ210Turkey ejCmdCreator;
   /**
    * Stays null until electronicJournal() runs while a command processor exists; directIO() reads
    * this field directly rather than through the method.
    */
   private ElectronicJournalEJ210Turkey electronicJournal = null;
   /**
    * A dedicated logger for this class
    */
   private final WNLogger logger;

   /**
    * @param fwVersion the firmware version
    * @param baseLoggerName outmost name in class hierarchy, used with {@link WNLoggerFactory#getLogger(String, String)}
    */
   public WNFiscalPrinterTurkeyEJ210(FirmwareVersion fwVersion, String baseLoggerName) {
      // Wraps the firmware version in a new command set and continues in the command-set
      // constructor.
      this(new CmdSetTurkeyEJ210(fwVersion), baseLoggerName);
   }

   /**
    * @param baseLoggerName outmost name in class hierarchy, used with {@link WNLoggerFactory#getLogger(String, String)}
    */
   public WNFiscalPrinterTurkeyEJ210(String baseLoggerName) {
      // Falls back to the default Turkey firmware version when none is given.
      this(FirmwareVersion.DefaultTurkeyFirmwareVersion, baseLoggerName);
   }

   public WNFiscalPrinterTurkeyEJ210(CmdSetTurkeyEJ210 cmdSet, String baseLoggerName) {
      super(baseLoggerName);
      logger = WNLoggerFactory.getLogger(baseLoggerName, WNFiscalPrinterTurkeyEJ210.class.getSimpleName());
      this.cmdSet = cmdSet;
      // Both creators receive the same command set passed in, so a subclass that supplies its own
      // set changes the commands of both.
      ejCmdCreator = new EJCmdCreatorEJ210Turkey(cmdSet);
      cmdCreator = new CmdCreatorTurkeyEJ210(cmdSet);
   }


   @Override
   protected ElectronicJournal electronicJournal() {
      // The journal is created at most once, and only after the base class has a command
      // processor; until then this returns null and later calls try again.
      if ((electronicJournal == null) && (cmdProcessor() != null)) {
         electronicJournal = new ElectronicJournalEJ210Turkey(cmdProcessor(), ejCmdCreator, logger);
      }
      return electronicJournal;
   }

   @Override
   protected CmdSet cmdSet() {
      return cmdSet;
   }

   /** {@inheritDoc} */
   @Override
   public boolean getCapAdditionalHeader() throws JposException {
      return true;
   }

   /** {@inheritDoc} */
   @Override
   public boolean getCapAdditionalLines() throws JposException {
      return true;
   }

   /** {@inheritDoc} */
   @Override
   public boolean getCapAdditionalTrailer() throws JposException {
      return false;
   }

   /** {@inheritDoc} */
   @Override
   public boolean getCapIndependentHeader() throws JposException {
      return false;
   }

   /** {@inheritDoc} */
   @Override
   public boolean getCapJrnEmptySensor() throws JposException {
      return false;//The device does not have a journal printer
   }

   /** {@inheritDoc} */
   @Override
   public boolean getCapJrnNearEndSensor() throws JposException {
      return false;//The device does not have a journal printer
   }

   /** {@inheritDoc} */
   @Override
   public boolean getCapJrnPresent() throws JposException {
      return false;//The device does not have the journal printer
   }

   /** {@inheritDoc} */
   @Override
   public boolean getCapPostPreLine() throws JposException {
      return true;
   }

   /** {@inheritDoc} */
   @Override
   public int getCapPowerReporting() throws JposException {
      return 0;//PR_NONE=0
   }

   /** {@inheritDoc} */
   @Override
   public boolean getCapRecEmptySensor() throws JposException {
      return true;
   }

   /** {@inheritDoc} */
   @Override
   public boolean getCapRecNearEndSensor() throws JposException {
      return true;
   }

   /** {@inheritDoc} */
   @Override
   public boolean getCapRecPresent() throws JposException {
      return true;
   }

   /** {@inheritDoc} */
   @Override
   public boolean getCapSlpEmptySensor() throws JposException {
      return false;
   }

   /** {@inheritDoc} */
   @Override
   public boolean getCapSlpFullSlip() throws JposException {
      return false;
   }

   /** {@inheritDoc} */
   @Override
   public boolean getCapSlpNearEndSensor() throws JposException {
      return false;
   }

   /** {@inheritDoc} */
   @Override
   public boolean getCapSlpPresent() throws JposException {
      return false;//The device does not have the slip printer
   }

   /** {@inheritDoc} */
   @Override
   public boolean getCapSlpValidation() throws JposException {
      return false;//The device does not have the slip printer
   }

   /** {@inheritDoc} */
   @Override
   public boolean getCapValidateJournal() throws JposException {
      return false;//The device does not have the slip printer
   }

   /** {@inheritDoc} */
   @Override
   public int getNumHeaderLines() throws JposException {
      return 6;
   }

   /** {@inheritDoc} */
   @Override
   public int getNumTrailerLines() throws JposException {
      // 0 lines as CapAdditionalTrailer = false
      return 0;
   }

   /** {@inheritDoc} */
   @Override
   protected boolean hasDocStationSupport() {
      return false;
   }

   /** {@inheritDoc} */
   @Override
   protected boolean hasEJ() {
      return true;
   }

   @Override
   protected CmdCreatorTurkey cmdCreatorTurkey() {
      return cmdCreator;
   }

   @Override
   public void directIO(int command, int[] data, Object obj) throws JposException {
      // Tracing only: a String[] whose first entry is a non-empty string is logged in full, and a
      // String[] whose first entry is empty logs nothing. Any other obj, including null, an empty
      // array or a null first entry, logs obj[0] as null.
      if (logger.isDebugEnabled()) {
         if ((obj instanceof String[]) && (((String[]) obj).length > 0) && (((String[]) obj)[0] != null)) {
            if (((String[])obj)[0].length() > 0) {
                logger.debug("trace incoming parameter command=[%s] data[]=[%s] obj[0]=[%s]", Integer.toString(command), parameterToString(data), parameterToString((String[]) obj));
              }
         } else {
            logger.debug("trace incoming parameter command=[%s] data[]=[%s] obj[0]=[null]", Integer.toString(command), parameterToString(data));
        }
      }

      // Codes not listed here fall through to the base class directIO().
      switch (command) {
         case 1101://EJ_GET_SIZE: Returns the total size (size between start and end cursor) of the selected area 'Current EOD' or 'Memory block'. The unit is modified if the size is a huge value.
            // data[0] receives the size, so a missing or empty array is rejected before the
            // journal is queried.
            if ((data == null) || (data.length < 1)) {
               throw new JposException(JposConst.JPOS_E_ILLEGAL,
                     "directIO(" + command + "): an array size of 1 for parameter 'data' is expected to host the return value");
            }
            // Without a usable String[] the call still succeeds: obj becomes a local one-element
            // array so the helper has somewhere to store the unit, but the caller never sees it.
            if ((obj == null) || (!(obj instanceof String[])) || (((String[]) obj).length < 1)) {
               logger.warn("WARNING: directIO(%d/EJ_GET_SIZE): no String object provided for parameter 'obj' - storage size unit can not be returned; may be Bytes or KBytes", command);
               obj = new String[1];
            }
            String[] size2 = (String[]) obj;
            // The raw size and the unit array go to convert2KByteIfExceedingInt, and its int
            // result becomes the return value in data[0].
            data[0] = convert2KByteIfExceedingInt(electronicJournal.getMediumSize(), size2);
            break;
         case 1102://EJ_GET_FREE_SPACE: Returns the total free space (size between cursor of the last content of Memory block to the end of the selected area) of the selected area 'Current EOD' or 'Memory block'. The unit is modified if the size is a huge value.
            if ((data == null) || (data.length < 1)) {
               throw new JposException(JposConst.JPOS_E_ILLEGAL,
                     "directIO(" + command + "): an array size of 1 for parameter 'data' is expected to host the return value");
            }
            // Same unit fallback as for the size query above.
            if ((obj == null) || (!(obj instanceof String[])) || (((String[]) obj).length < 1)) {
               logger.warn("WARNING: directIO(%d/EJ_GET_FREE_SPACE): no String object provided for parameter 'obj' - storage size unit can not be returned; may be Bytes or KBytes", command);
               obj = new String[1];
            }
            String[] size = (String[]) obj;
            data[0] = convert2KByteIfExceedingInt(electronicJournal.getFreeSpace(), size);
            break;
         case 1103://EJ_REPRINT_TICKET2TICKET_BY_DATE: Format: EJMEM label,EOD no. from,ticket no. from,ticket no. to,from date,to date,Z type,Z no. from,Z no. to,status
            // The journal is asked for its current memory label and EOD number before obj is
            // checked, so these can fill empty fields later.
            String defaultEJMEMLabel = electronicJournal.queryMemoryLabel();
            String defaultFromEOD = electronicJournal.queryCurrentEODNumber();
            String defaultFromTicket = "0";
            String defaultToTicket = "65535";
            String defaultFromDateTime = "";
            String defaultToDateTime = "";
            String defaultTicketType = "0";//Sales
            String defaultFromTicketTypeSeqNo = "0";
            String defaultToTicketTypeSeqNo = "0";
            String defaultTicketStatus = "0";//closed only
           if ((obj == null) || !(obj instanceof String[]) || (((String[]) obj).length < 1) || (((String[]) obj)[0] == null)) {
               throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command + "/EJ_REPRINT_TICKET2TICKET_BY_DATE): type String[] is expected for paramater 'obj'");
            }
            // Splitting "A,,B" yields three entries with an empty middle one, which the checks
            // below then replace with defaults.
            String[] param = ((String[]) obj)[0].split(",", -10);//the '-10'=keep all entries even the empty ones
            // Padding to ten entries with nulls lets a short list such as "A,1" pass the checks
            // below. Entries beyond the tenth are kept but never sent.
            param = Arrays.copyOf(param, Math.max(param.length, 10));
            // A label of any length other than 14 characters is silently replaced by the journal's
            // current label instead of being rejected.
            if ((param[0] == null) || (param[0].length() != 14)) {
               param[0] = defaultEJMEMLabel;
            }
            if ((param[1] == null) || (param[1].length() < 1)) {
               param[1] = defaultFromEOD;
            }
            if ((param[2] == null) || (param[2].length() < 1)) {
               param[2] = "0";
            }
            if ((param[3] == null) || (param[3].length() < 1)) {
               param[3] = "65535";
            }
            // An empty date stays empty, and fewer than 12 characters is an error. Twelve or more
            // characters are converted using only the first 12.
            if ((param[4] == null) || (param[4].length() < 1)) {
               param[4] = "";
            } else if (param[4].length() < 12) {
               throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command + "/EJ_REPRINT_TICKET2TICKET_BY_DATE): parameter 5 (DateTime) is expected in the format[ddmmyyyyhhmm]");
            } else {
               String date = param[4];
               param[4] = convertUposDateTimeToFiscalDateTime(date);
            }
            if ((param[5] == null) || (param[5].length() < 1)) {
               param[5] = "";
            } else if (param[5].length() < 12) {
               throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command + "/EJ_REPRINT_TICKET2TICKET_BY_DATE): parameter 6 (DateTime) is expected in the format[ddmmyyyyhhmm]");
            } else {
               String date = param[5];
               param[5] = convertUposDateTimeToFiscalDateTime(date);
            }
            if ((param[6] == null) || (param[6].length() < 1)) {
               param[6] = "0";
            }
            if ((param[7] == null) || (param[7].length() < 1)) {
               param[7] = "0";
            }
            if ((param[8] == null) || (param[8].length() < 1)) {
               param[8] = "0";
            }
            if ((param[9] == null) || (param[9].length() < 1)) {
               param[9] = "0";
            }
            // At this point all ten fields are non-null, and they are passed in their original
            // order.
            electronicJournal.reprintEjTicket2TicketByDate(param[0], param[1], param[2], param[3], param[4], param[5], param[6], param[7], param[8], param[9]);
            break;
         case 1110://EJ_VERIFY_FILE: Format: EJMEM label,EOD no.[from]
             boolean parameterEJMEMLabelExist = true;
             boolean parameterFromBLockExist = true;
            // An empty label string counts as missing, the same as a null or wrong-typed obj.
            if ((obj == null) || !(obj instanceof String[]) || (((String[]) obj).length < 1) || (((String[]) obj)[0] == null) || (((String[]) obj)[0].length() < 1)) {
               parameterEJMEMLabelExist = false;
            }
            if ((data == null) || (data.length < 1)) {
               parameterFromBLockExist = false;
            }
            // missing label or block number: fall back to the current memory label and EOD number
            if (parameterEJMEMLabelExist && parameterFromBLockExist) {
               // data[0] is sent as decimal text, so a block number of 7 becomes "7".
               electronicJournal.verifyEJFile(((String[]) obj)[0], Integer.toString(data[0]));
            } else if (!parameterEJMEMLabelExist && parameterFromBLockExist) {
               electronicJournal.verifyEJFile(electronicJournal.queryMemoryLabel(), Integer.toString(data[0]));
            } else if (parameterEJMEMLabelExist && !parameterFromBLockExist) {
               electronicJournal.verifyEJFile(((String[]) obj)[0], electronicJournal.queryCurrentEODNumber());
            } else if (!parameterEJMEMLabelExist && !parameterFromBLockExist) {
               electronicJournal.verifyEJFile(electronicJournal.queryMemoryLabel(), electronicJournal.queryCurrentEODNumber());
            }
            break;
         case 1115://EJ_QUERY_CURRENT_EJMEMLABEL_READ_MODE: The current EJMEM label name and its weight is returned in a string: <name>_<weight>
            // obj is only a result holder here, and its first entry is overwritten with the label
            // text.
            if ((obj == null) || (!(obj instanceof String[])) || (((String[]) obj).length < 1)) {
               throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command + "): an array size of 1 for parameter 'obj' is expected to host the return value");
            }
            ((String[]) obj)[0] = electronicJournal.queryMemoryLabel();
            break;
         case 1116://EJ_QUERY_LAST_EJMEM_LABEL: Obtains the name and weight of the EJMEM label of the last EJ (memory block) of the EJ disk(s) and their status separated by the character ',': MEMNAME_num1_num2,x
            if ((obj == null) || (!(obj instanceof String[])) || (((String[]) obj).length < 1)) {
               throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command + "): an array size of 1 for parameter 'data' is expected to host the return value");
            }
            ((String[]) obj)[0] = electronicJournal.queryLastEjMemoryLabel();
            break;
         case 1117://EJ_GET_READ_MODE: Modus: "STD" or "ADV"
            if ((obj == null) || (!(obj instanceof String[])) || (((String[]) obj).length < 1)) {
               throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command + "): an array size of 1 for parameter 'obj' is expected to host the return value");
            }
            ((String[]) obj)[0] = electronicJournal.queryAccessMode();
            break;
         case 1118://EJ_GET_TICKET_NUMBER: Zählt die Anzahl der Tickets vom angegebenen EJ Medium, EOD und Ticket-Typ
            // obj[0], obj[1] and obj[2] are the three query inputs, and obj[0] is then overwritten
            // with the count, so the caller loses its first input.
            if ((obj == null) || (!(obj instanceof String[])) || (((String[]) obj).length < 3)) {
               throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command + "): an array size of 3 for parameter 'obj' is expected to host the parameters and the return value");
            }
            ((String[]) obj)[0] = electronicJournal.queryEjTicketNumber(((String[]) obj)[0], ((String[]) obj)[1], ((String[]) obj)[2]);
            break;
         case 1120://EJ_REPRINT_MEMORY_SUMMARY: Druckt den EJ Summary aller verfügbaren Medien, Nummer und Datum der P-Berichte und Z-Berichte 
            // Takes no parameters, so data and obj are ignored.
            electronicJournal.reprintEJMemorySummary();
            break;
         case 1121://EJ_REPRINT_MEMORY
            if ((obj == null) || !(obj instanceof String[]) || (((String[]) obj).length < 1) || (((String[]) obj)[0] == null) || (((String[]) obj)[0].length() < 1)) {
               throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command + "): an array size of 1 for parameter 'obj' is expected to host the return value");
            }
            // The first two comma-separated values are the from and to EOD. For example, "3,5"
            // passes "3" and "5", and any further values are ignored.
            String[] param1 = ((String[]) obj)[0].split(",");
            electronicJournal.reprintEjContentEOD2EOD(param1[0], param1[1]);
            break;
         case 1201:
            try {
               // The wait for the GSENQ answer is raised to 11000 for the erase. The finally block
               // restores the default whether the erase succeeds or throws, so later commands keep
               // their normal wait.
               cmdProcessor().mfc().setWaitTimeForGSENQAnswer(11000);
               cmdProcessor().processSynchron(PrinterSeqCreatorEJ210.createIMAGE_ERASE());
            } catch (JposException je) {
               throw je;
            } finally {
               cmdProcessor().mfc().resetWaitTimeForGSENQAnswer();
            }
            break;
         case 1202:
            // The name taken from obj must refer to an existing file before anything is sent, and
            // data[0] is passed along with the file to the load sequence.
            String imageName = checkAndExtractStringFromDirectIOArgument(command, obj);
            File imageFile = checkFileExists(imageName);
            try {
               cmdProcessor().processSynchron(PrinterSeqCreatorEJ210.createIMAGE_LOAD(imageFile, data[0]));
            } catch (IOException e) {
               // An IOException from building or sending the load is reported as JPOS_E_FAILURE
               // carrying its message.
               throw new JposException(JposConst.JPOS_E_FAILURE, "directIO(" + command + "): IO error: " + e.getMessage());
            }
            break;
         default://handle here the generic directIO():
            super.directIO(command, data, obj);
      }
   }

   /**
    * Joins the entries with commas for tracing, and null entries print as "null". For example,
    * {"a", null} gives "a,null", an empty array gives "" and a null array gives "null".
    */
   protected String parameterToString(String[] obj) {
      StringBuilder dataParameter = new StringBuilder();
      if (obj instanceof String[]) {
         int length = obj.length;
         if (length > 0) {
            for (int i = 0;length > i; ++i) {
               if (i != 0) {
                  dataParameter.append(",");
               }
               dataParameter.append(obj[i]);
            }
         }
         return dataParameter.toString();
      }
      return "null";
   }

   /**
    * Same joining for ints: {3, 0, 12} gives "3,0,12", and a null array gives "null".
    */
   protected String parameterToString(int[] obj) {
      StringBuilder dataParameter = new StringBuilder();
      if (obj instanceof int[]) {
         int length = obj.length;
         if (length > 0) {
            for (int i = 0;length > i; ++i) {
               if (i != 0) {
                  dataParameter.append(",");
               }
               dataParameter.append(Integer.toString(obj[i]));
            }
         }
         return dataParameter.toString();
      }
      return "null";
   }

   /**
    * Expects at least 12 characters in DDMMYYYYhhmm order, which directIO checks before calling,
    * and rebuilds them as "00,mm,hh;DD/MM/YY". The seconds are always "00" and the century digits
    * at positions 4 and 5 are dropped.
    */
   protected String convertUposDateTimeToFiscalDateTime(String date) {
      StringBuilder dateBuffer = new StringBuilder(17);
      dateBuffer.append("00").append(",")
                      .append(date.substring(10, 12)).append(",")//minutes
                      .append(date.substring(8, 10)).append(";")//hour
                      .append(date.substring(0, 2)).append("/")//day
                      .append(date.substring(2, 4)).append("/")//month
                      .append(date.substring(6, 8));//year
      return dateBuffer.toString();
   }

   /**
    * Optionally restart and void pending commands, all transactions and reports.
    *
    * @return a list of cmds depending on printer state.
    */
   @Override
   protected List<EscSequence> prepareResetPrinterCmds() {
      List<EscSequence> cmdList = new ArrayList<EscSequence>();
      // A blocked printer gets no reset commands at all, because the empty list is returned before
      // any other flag is looked at.
      if (cmdProcessor().mfc().fiscalStatus().blocked()) {
         return cmdList;
      }
      // The list is built in a fixed order: a restart for an interrupted command first, then a
      // single void covering interrupted printouts and open receipts or reports, then leaving
      // training mode.
      if (cmdProcessor().mfc().fiscalStatus().cmdInterrupted()) {
         cmdList.add(cmdCreatorTurkey().createSPECIAL_CMD_RESTART());
      }
      if (cmdProcessor().mfc().fiscalStatus().printoutInterrupted() || cmdProcessor().mfc().fiscalStatus().receiptOpended() || cmdProcessor().mfc().fiscalStatus().reportOpened()) {
         cmdList.add(cmdCreatorTurkey().createSPECIAL_ALL_VOID());
      }
      if (cmdProcessor().mfc().fiscalStatus().trainingMode()) {
         cmdList.add(cmdCreatorTurkey().createTRAINING_END());
      }
      return cmdList;
   }

   @Override
   protected boolean isSupportedDateType(int dateType) {
      // Only date types 1 to 5 are accepted; 0, 6 or any other value returns false.
      switch (dateType) {
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
            return true;
         default:
            return false;
      }
   }

   /**
    * {@inheritDoc}
    *
    * @return an empty string.
    */
   @Override
   protected String queryFiscalDayStartDateTime() throws JposException {
      return "";
   }
}
