/*
 * Drives a Bulgarian fiscal printer model with a built-in electronic journal on top of the
 * Bulgarian base printer class. The constructor builds one command set from the firmware version
 * and shares it with both command creators, which the overridden accessors hand to the base class.
 * directIO handles printer- and journal-specific commands, mostly by checking the int[] and Object
 * arguments and passing the work to the command processor or the lazily created journal object;
 * every other command goes to the base class. Several commands ending in _UDM parse a comma
 * separated string and call directIO again with the matching numeric command. The remaining
 * overrides fix capabilities and value ranges, raise journal fill-level events on status changes
 * and read the printer id on older firmware.
 */
package com.wn.retail.jpos113.fiscal.bulgaria;

import com.wn.log.WNLogger;
import com.wn.log.WNLoggerFactory;
import com.wn.retail.jpos113.fiscal.CmdProcessor;
import com.wn.retail.jpos113.fiscal.CmdSet;
import com.wn.retail.jpos113.fiscal.Country;
import com.wn.retail.jpos113.fiscal.ElectronicJournal;
import com.wn.retail.jpos113.fiscal.EscSequence;
import com.wn.retail.jpos113.fiscal.FirmwareVersion;
import com.wn.retail.jpos113.fiscal.MFC;
import com.wn.retail.jpos113.fiscal.PrinterSeqCreatorTH230;
import com.wn.retail.jpos113.images.POSPrinterImage;
import com.wn.retail.jpos113.images.THFPrinterImage;

import java.util.ArrayList;
import java.util.List;

import jpos.JposConst;
import jpos.JposException;

/**
 * The class extends the functionality of {@link WNFiscalPrinterBulgaria}
 * by the functionality of the e-journal included in printer TH230.
 */
public class WNFiscalPrinterBulgariaTH230 extends WNFiscalPrinterBulgaria {
  /**
   * Firmware threshold checked in readData: for the printer id, firmware older than this reads raw
   * printer memory instead of using the base class query.
   */
  private static final FirmwareVersion FWVersion_MFC_INFO_Bug_Corrected = new FirmwareVersion("02-15-00");

  /** Command set used by class */
  private final CmdSetBulgariaTH230 cmdSet;

  /** Command creator used by class */
  private final CmdCreatorBulgariaTH230 cmdCreator;

  /** Command creator used for the e-journal */
  private final EJCmdCreatorTH230Bulgaria ejCmdCreator;

  /**
   * Created on the first call of electronicJournal() and reused afterwards; the journal cases of
   * directIO work through this field.
   */
  private ElectronicJournalTH230Bulgaria electronicJournal = null;

  /** Logger */
  private final WNLogger logger;


  /**
   * Constructor.
   * @param autodetectedFirmwareVersion firmware version reported by printer during auto detection
   * @param loggerBaseName name of device specific logger
   */
  public WNFiscalPrinterBulgariaTH230(final FirmwareVersion autodetectedFirmwareVersion, final String loggerBaseName) {
    super(loggerBaseName);
    this.logger = WNLoggerFactory.getLogger(loggerBaseName, WNFiscalPrinterBulgariaTH230.class.getSimpleName());
    // The command set is built first because both command creators below take it, so all of them
    // share the same firmware-dependent set.
    this.cmdSet = new CmdSetBulgariaTH230(autodetectedFirmwareVersion);
    this.ejCmdCreator = new EJCmdCreatorTH230Bulgaria(cmdSet);
    this.cmdCreator = new CmdCreatorBulgariaTH230(cmdSet);
    // Sets the inherited oldest supported firmware version to 2.0 for Bulgaria.
    this.oldestSupportedFirmwareVersion = new FirmwareVersion(2,0, Country.Bulgaria);
  }

/**
 * Constructor using {@link FirmwareVersion#DefaultBulgariaFirmwareVersion} as firmware version.
 * */
public WNFiscalPrinterBulgariaTH230(final String loggerBaseName) {
  // Delegates so both constructors share one setup; only the firmware version differs.
  this(FirmwareVersion.DefaultBulgariaFirmwareVersion, loggerBaseName);
}


  /**
   * Returns the creator built in the constructor, so base class code and directIO issue commands
   * through the same instance.
   */
  @Override
  protected CmdCreatorBulgaria cmdCreatorBulgaria() {
    return cmdCreator;
  }

  @Override
  protected CmdSet cmdSet() {
    return cmdSet;
  }


  @Override
  public void deleteInstance() throws JposException {
    // nothing to do
  }


  /**
   * Commands are told apart by number; most cases check their arguments and throw JPOS_E_ILLEGAL
   * before anything is sent, and results reach the caller by being written into data or into the
   * String array passed as object.
   */
  @Override
  public void directIO(final int command, final int[] data, Object object) throws JposException {
    List<MFC.Answer> answerList;
    switch( command ) {
    	
    case 108:  // SET_SERVICE_COMPANY
    {
      // The service company may only be set while the fiscal day is closed; this check runs before
      // any argument parsing.
      if( fiscalDayOpened() ) {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
            "directIO(" + command + "/DIRECTIO_SET_SERVICE_COMPANY): directIO " +
                "is not applicable when fiscal day is open");
      }
      if( ! (object instanceof String[]) && ! (object instanceof String) ) {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
            "directIO(" + command + "/DIRECTIO_SET_SERVICE_COMPANY): " +
                "type String[] or String expected for parameter <object>");
      }
      String[] param;
      // A single String such as "D,ID" is split at commas here; a String[] is taken as given.
      if( object instanceof String ) {
        param = ((String) object).split(",");
      }
      else {
        param = (String[]) object;
      }
      // Only one or two elements pass; a lone element is split again below, so both the String
      // "D,ID" and String[]{"D,ID"} end up as two parameters, while a String with three comma
      // parts is rejected here.
      if( param.length < 1 || param.length > 2 ) {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
            "directIO(" + command + "/DIRECTIO_SET_SERVICE_COMPANY): " +
                "two parameters - expiration date and service company id - expected for parameter <object>");
      }
      if( param.length == 1 ) {
        param = param[0].split(",");
      }
      // After splitting, at least two parts are required; any part beyond the second is ignored.
      if( param.length < 2 ) {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
            "directIO(" + command + "/DIRECTIO_SET_SERVICE_COMPANY): " +
                "two parameters - expiration date and service company id - expected for parameter <object> as comma separated list");
      }
      // the expiration date is given as ddmmyyyy and passed on to the printer as DD,MM,YY
      final String expirationDate = param[0];
      final String serviceCompanyId = param[1];
      // Exactly eight digits are required, so separators or a two-digit year fail here.
      if (!expirationDate.matches("\\d{8}") ) {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
            "directIO(" + command + "/DIRECTIO_SET_SERVICE_COMPANY): expiration date '"+expirationDate+" does not match pattern ddmmyyy");
      }
      // Characters 0-1 and 2-3 are kept as they are and only the last two of the four year digits,
      // from index 6, are used, giving an eight-character value shaped dd,mm,yy.
      final StringBuilder expirationDateBuf = new StringBuilder(8);
      expirationDateBuf.append(expirationDate.substring(0,2)).append(",")
                       .append(expirationDate.substring(2,4)).append(",")
                       .append(expirationDate.substring(6));

      // The converted date and the id go out as one command; nothing is written back to the
      // caller.
      cmdProcessor().processSynchron( cmdCreator.createSET_SERVICE_COMPANY( expirationDateBuf.toString(), serviceCompanyId ) );
      break;
	}

    case 206:  // GET_HEADER
    {
      // The caller's array is both the length selector and the output: one element receives all
      // header lines joined, six elements receive one line each.
      if( ! (object instanceof String[]) ) {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
            "directIO(" + command + "/DIRECTIO_GET_HEADER): " +
                "type String[] expected for parameter <object>");
      }
      final String[] param = (String[]) object;
      if( param.length!=1 && param.length!=6 ) {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
            "directIO(" + command + "/DIRECTIO_GET_HEADER): "+
                "either a String array of length one or more than 6 is expected for parameter <object>");
      }
      answerList = cmdProcessor().processSynchron(cmdCreator.createGET_HEADER());
      MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "no ESCs answer received for GET_HEADER command");
      // A count other than six is only logged; the loops below use the count actually received.
      if( answer.parameterCount() != 6 ) {
        logger.warn("WARNING: answer with 6 paramter expected for GET_HEADER but got %d - continue",answer.parameterCount());
      }
      if( param.length == 1 ) {
        //merge all header strings    
      	StringBuilder allHeaders = new StringBuilder();
        // Each line is mapped from the printer's OEM code page and followed by a newline, so three
        // lines a, b and c give "a\nb\nc\n" including the final newline.
        for( int i=0; i<answer.parameterCount(); ++i ) {
        	allHeaders.append(cmdSet().mapFromOEMCodepage(answer.parameter(i))).append("\n");
        }
        param[0] = allHeaders.toString();
      }
      else { 
        //take single header strings
      	for( int i=0; i<answer.parameterCount(); ++i ) {
      		param[i] = cmdSet().mapFromOEMCodepage(answer.parameter(i));
      	}
      }
      break;
    }

  case 902:  // REPORT_TOTAL_EOD2EOD
      // Only data[0] and data[1] are used, sent as decimal strings; further elements are ignored.
      if( data!=null && data.length >= 2 )
        cmdProcessor().processSynchron(cmdCreator.createREPORT_TOTAL_EOD2EOD(Integer.toString(data[0]), Integer.toString(data[1])));
      else throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO("+command+"): for parameter 'data' an array size of 2 is expected");
      break;

    case 1101: // EJ_GET_SIZE
      if( data!=null && data.length >= 1 ) {
        // Without a usable String[] a temporary one-element array is substituted so the conversion
        // still runs, but as the warning says the caller then gets no storage unit back.
        if( object==null || !(object instanceof String[]) || ((String[]) object).length<1 ){
          logger.warn("WARNING: directIO(%d/EJ_GET_SIZE): no String object provided for parameter 'obj' - storage size unit can not be returned; may be Bytes or KBytes",command);
          object = new String[1];
        }
        String[] objAsStringArray = (String[]) object;
        // The journal's medium size goes through convert2KByteIfExceedingInt together with the
        // String array before it lands in data[0].
        data[0] = convert2KByteIfExceedingInt(electronicJournal.getMediumSize(), objAsStringArray);
      }
      else throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO("+command+"): for parameter 'data' an array size of 1 is expected");
      break;

    case 1102: // EJ_GET_FREE_SPACE
      if( data!=null && data.length >= 1 ) {
        if( object==null || !(object instanceof String[]) || ((String[]) object).length<1 ){
          logger.warn("WARNING: directIO(%d/EJ_GET_FREE_SPACE): no String object provided for parameter 'obj' - storage size unit can not be returned; may be Bytes or KBytes",command);
          object = new String[1];
        }
        String[] objAsStringArray = (String[]) object;
        // Same unit handling as for the medium size, applied to the journal's free space.
        data[0] = convert2KByteIfExceedingInt(electronicJournal.getFreeSpace(), objAsStringArray );
      }
      else throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO("+command+"): for parameter 'data' an array size of 1 is expected");
      break;

    case 1103: // REPRINT_TICKET2TICKET_BY_DATE
    {
      // obj[0] is the start time, obj[1] the end time and data[0] the ticket type filter
      if( ! (object instanceof String[]) ) throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO("+command+"/REPRINT_TICKET2TICKET_BY_DATE): type String[] expected for parameter <object>");
      String[] param = (String[])object;
      // Two elements are needed: param[0] is the start and param[1] the end, both passed through
      // unchanged.
      if( param.length < 2 ) throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO("+command+"/REPRINT_TICKET2TICKET_BY_DATE): type String[1] expected for parameter <object>");
      if( data == null || data.length < 1 ) throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO("+command+"): for parameter 'data' an array size of 1 is expected");
      // A zero filter is rejected; otherwise only its low eight bits are used, so 0x101 becomes
      // byte 0x01 and 255 becomes byte -1.
      if( data[0] == 0 ) throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO("+command+"): value 0 for ticket type filter at parameter data[0] is not allowed");
      this.electronicJournal.reprintTicketsByDateTime(param[0], param[1], (byte)(data[0] & 0xFF) );
      break;
    }

    case 1104: // EJ_INIT
      // Initialization is refused with the extended code JPOS_EFPTR_WRONG_STATE while the day is
      // open; when data[0] is given it is passed to initMedium, otherwise the variant without
      // argument runs.
      if( getDayOpened() ) throw new JposException(JposConst.JPOS_E_EXTENDED, JPOS_EFPTR_WRONG_STATE, // Fiscal day already open.
          "directIO("+command+"/DIRECTIO_EJ_INIT): EJ medium initialization not allowed if day is open");
      if( data!=null && data.length >= 1)
        this.electronicJournal.initMedium(data[0]);
      else
        this.electronicJournal.initMedium();
      break;

    case 1105: // REPRINT_TICKET2TICKET_BY_SESSION
      // data must be provided as int[5]; data[4] is the ticket type filter
      if( data!=null && data.length >= 5 ) {
        // data[0] to data[3] go to the journal unchanged; the filter in data[4] is checked for
        // zero and cut to its low eight bits as in the date-based reprint.
        if( data[4] == 0 ) throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO("+command+"): value 0 for ticket type filter at parameter data[4] is not allowed");
        this.electronicJournal.reprintTicketsBySession(data[0], data[1], data[2], data[3], (byte)(data[4] & 0xFF));
      }
      else throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO("+command+"): for parameter 'data' an array size of 5 is expected");
      break;

    case 1106: // EJ_GET_EOD_NUMBER_BY_DATE
    {
      // the date is given at obj[0]; the two session numbers are returned at obj[0] and obj[1]
      if( ! (object instanceof String[]) ) throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO("+command+"/DIRECTIO_EJ_GET_EOD_NUMBER_BY_DATE): type String[] expected for parameter <object>");
      String[] param = (String[])object;
      if( param.length < 2 ) throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO("+command+"/DIRECTIO_EJ_GET_EOD_NUMBER_BY_DATE): type String[2] expected for parameter <object>");
      // The caller's array receives both numbers in place, overwriting the date in param[0]; the
      // returned array must hold at least two entries.
      final String[] sessionNumbers = this.electronicJournal.sessionNumbersForDate(param[0]);
      param[0] = sessionNumbers[0];
      param[1] = sessionNumbers[1];
      break;
    }

    // Only data[0] is read; missing data is rejected rather than falling back to any session.
    case 1107: // EJ_REPRINT_SESSION
      // first parameter (data[0]) = session to reprint
      if( data!=null && data.length >= 1 )
        this.electronicJournal.reprintSession(data[0]);
      else
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO("+command+"/EJ_REPRINT_SESSION): for parameter 'data' an array size of 1 is expected");
      break;

    case 1112: // EJ_GET_STATUS
      // The journal status is handed back as an int in data[0].
      if( data!=null && data.length >= 1 )
        data[0] = this.electronicJournal.fetchEJStatus();
      else
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO("+command+"/EJ_GET_STATUS): for parameter 'data' an array size of 1 is expected");
      break;

    case 1122:  // EJ_REPRINT_LAST_TRACK
      // data[0] is passed to the journal as a decimal string.
      if( data!=null && data.length >= 1 ) {
        this.electronicJournal.reprintLastTrack(Integer.toString(data[0]));
      }
      else throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO("+command+"/EJ_REPRINT_LAST_TRACK): for parameter 'data' an array size of 1 is expected");
      break;

    case 1201:  // IMAGE_ERASE_ALL
        // Erases all stored images; neither data nor object is checked.
        cmdProcessor().processSynchron(PrinterSeqCreatorTH230.createIMAGE_ERASE_ALL());
        break;

    case 1202:  // LOAD_IMAGE
        // The image name taken from object must name an existing file before data is looked at.
        String imageName = checkAndExtractStringFromDirectIOArgument(command, object);
        checkFileExists(imageName);

        if( data==null || data.length<1 ) throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO("+command+"/LOAD_IMGAE): type int[1] expected for parameter <data> in LOAD_IMAGE");
        // The image number is range-checked and then turned by keyCode into the two key values
        // THFPrinterImage is built with.
        if( ! PrinterSeqCreatorTH230.isValidBitmapNumber(data[0]) ) throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO("+command+"/LOAD_IMGAE): image number "+data[0]+" is too small or too big");

        final short[] keyCodePair= PrinterSeqCreatorTH230.keyCode(data[0]);
        final POSPrinterImage printerImage = new THFPrinterImage(imageName, keyCodePair[0], keyCodePair[1], logger);

        final byte[] eraseCmd= printerImage.buildImageEraseCmd();
        final byte[] loadCmd= printerImage.buildImageLoadCmd();
        // The print command is never sent; it is built only for the comparison below.
        final byte[] printCmd = printerImage.buildImageReferencePrintCmd();

        // Runs only when warnings are logged: the UPOS escape sequence ESC|nB for this image
        // number is replaced by native bytes and compared with the built print command position by
        // position up to the shorter length.
        if(logger.isWarnEnabled()){
            // compare the created print command with the native UPOS image print sequence
            final String cmdPrint= cmdCreator().uposEscapeSeqReplacer().replace("\u001b|" + data[0] + "B");
            for(int i=0;i<printCmd.length && i<cmdPrint.length();++i){
                // Compares the unsigned values on both sides, because the Java bytes
                // are signed.
                if( (printCmd[i] & 0xFF) != (cmdPrint.charAt(i) & 0xFF ) ) {
                    // One warning is logged per differing position; a mismatch does not stop the
                    // load.
                    logger.warn("directIO(%d/LOAD_IMGAE): WARNING: created image print command differ from native image print command at position%d",command, i);
                }
            }
        }

        // Erase and load are sent in this order within one processSynchron call.
        final List<EscSequence> cmdList= new ArrayList<>(2);
        cmdList.add( PrinterSeqCreatorTH230.createIMAGE_ERASE(eraseCmd) );
        cmdList.add( PrinterSeqCreatorTH230.createIMAGE_LOAD(loadCmd)   );
        cmdProcessor().processSynchron(cmdList);
        break;

    case 10902:  // REPORT_TOTAL_EOD2EOD_UDM
      //obj must be provided as obj[0] with the EOD numbers as comma separated list
      if( object == null || !(object instanceof  String[]) || ((String[])object).length<1 || ((String[])object)[0]==null )
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO("+command+"/REPORT_TOTAL_EOD2EOD_UDM): type String[] is expected for paramater 'obj'");
      // Each comma part is trimmed and parsed, so "12, 15" yields {12, 15}; any part that is not
      // an integer ends in JPOS_E_ILLEGAL.
      String[] eodNumberList = ((String[])object)[0].split(",");
      int[] eodNumbers = new int[eodNumberList.length];
      try {
        for(int i=0; i<eodNumbers.length; ++i)
          eodNumbers[i] = Integer.parseInt(eodNumberList[i].trim());
      } catch (NumberFormatException e) {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO("+command+"/REPORT_TOTAL_EOD2EOD_UDM): type String[] with at least two elements of converted integer, separated with ',' expected for parameter <obj>");
      }
      // The parsed array becomes data for command 902, which needs at least two numbers and uses
      // only the first two; a single number fails there.
      directIO(902, eodNumbers, object);
      break;

    case 11103: // REPRINT_TICKET2TICKET_BY_DATE_UDM
        // obj must be provided as obj[0] with start and end time as comma separated list;
        // the ticket type filter is passed on in data[0]
      if( object instanceof String[] && ((String[])object).length >= 1 && ((String[])object)[0]!=null) {
          // "a,b" becomes {"a","b"} and is passed as object to 1103 with the caller's data
          // untouched, so the length and filter checks of 1103 apply.
          String[] dateRange = ((String[])object)[0].split(",");
          directIO(1103, data, dateRange);
      } else throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO("+command+"/REPRINT_TICKET2TICKET_BY_DATE): type String[] expected for parameter <object> w/ one element");
      break;

    case 11105: // EJ_REPRINT_TICKET2TICKET_BY_SESSION_UDM
      // String obj[0] with the five integer values of 1105 as comma separated list
      if( object != null && object instanceof String[] && ((String[])object).length >= 1 && ((String[])object)[0]!=null ){
        // "1,2,3,4,5" parses to {1,2,3,4,5}; command 1105 then checks that five values are present
        // and rejects a zero filter.
        String[] dataArray = ((String[])object)[0].split(",");
        int[] dataElements = new int[dataArray.length];
        try {
          for(int i=0; i<dataArray.length; ++i) {
            dataElements[i] = Integer.parseInt(dataArray[i].trim());
          }
        } catch(NumberFormatException e) {
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO("+command+"/EJ_REPRINT_TICKET2TICKET_BY_SESSION_UDM): type String[] with at least 5 comma seperated elements of integer expected for parameter <object> - "+e.getMessage());
        }
        directIO(1105, dataElements, object);
      }
      else throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO("+command+"/EJ_REPRINT_TICKET2TICKET_BY_SESSION_UDM): for parameter 'object' a String array of length 1 with 5 comma seperated integer is expected");
      break;

    case 11106: // EJ_GET_EOD_NUMBER_BY_DATE_UDM
      if( ! (object instanceof String[]) || ((String[])object).length < 1)
          throw new JposException( JposConst.JPOS_E_ILLEGAL, "directIO("+command+"/EJ_GET_EOD_NUMBER_BY_DATE_UDM): type String[] expected for parameter <object> with at least one element");
      // A fresh two-element array carries the date to 1106 and receives both session numbers,
      // which are then joined into the caller's object[0], for example "7,9"; only object[0]
      // changes.
      String[] sessionNrArray = new String[2];
      sessionNrArray[0] = ((String[])object)[0];
      directIO(1106, data, sessionNrArray);
      // both session numbers are returned at obj[0] as comma separated list
      final StringBuilder sessionNumbers = new StringBuilder();
      sessionNumbers.append(sessionNrArray[0]).append(",").append(sessionNrArray[1]);
      ((String[])object)[0] = sessionNumbers.toString();
      break;

    default:  // handle common capabilities
      super.directIO(command,data,object);
      break;
    }
  }


  /**
   * Capability answers are constant: receipt station present with empty and near-end sensors,
   * cover sensor and double width supported; journal, slip, validation, percent adjustments and
   * additional header or trailer are not.
   */
  @Override
  public boolean getCapAdditionalHeader() throws JposException {
    return false;
  }

  @Override
  public boolean getCapAdditionalTrailer() throws JposException {
    return false;
  }

  @Override
  public boolean getCapCoverSensor() throws JposException {
    return true;
  }

  @Override  
  public boolean getCapDoubleWidth() throws JposException {
    return true;
  }

  @Override
  public boolean getCapFiscalReceiptStation() throws JposException {
    return false;
  }

  @Override
  public boolean getCapIndependentHeader() throws JposException {
    return false;
  }

  @Override
  public boolean getCapJrnEmptySensor() throws JposException {
    return false;
  }

  @Override
  public boolean getCapJrnNearEndSensor() throws JposException {
    return false;
  }

  @Override
  public boolean getCapJrnPresent() throws JposException {
    return false;
  }
  
  @Override
  public boolean getCapPercentAdjustment() throws JposException {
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
  public boolean getCapSlpEmptySensor() throws JposException {
    return false;
  }

  @Override
  public boolean getCapSlpFullSlip() throws JposException {
    return false;
  }
  
  
  @Override
  public boolean getCapSlpNearEndSensor() throws JposException {
    return false;
  }

  @Override
  public boolean getCapSlpPresent() throws JposException {
    return false;
  }

  @Override
  public boolean getCapSlpValidation() throws JposException {
    return false;
  }

  @Override
  public boolean getCapSubPercentAdjustment() throws JposException {
    return false;
  }

  @Override
  public boolean getCapValidateJournal() throws JposException {
    return false;
  }
 
  @Override  
  public int getDescriptionLength() throws JposException {
    // Item descriptions are limited to 30 characters.
    return 30;
  }

  @Override
  public int getNumTrailerLines() throws JposException {
    return 0;
  }

  /**
   * No document station, while an electronic journal is always reported.
   */
  @Override
  protected boolean hasDocStationSupport() { return false; }

  @Override
  protected boolean hasEJ() {
    return true;
  }

  @Override
  protected ElectronicJournal electronicJournal(){
    // Created lazily once a command processor exists; before that null is returned and creation is
    // tried again on the next call.
    if( electronicJournal == null && cmdProcessor()!=null ){
      electronicJournal = new ElectronicJournalTH230Bulgaria(cmdProcessor(), ejCmdCreator, logger);
    }
    return electronicJournal;
  }

  /**
   * Adjustments accept 0 through 999999999 inclusive, so zero is allowed.
   */
  @Override
  protected boolean isSupportedAdjustmentAmount(long mfcAdjustment) {
    return (mfcAdjustment>=0) && (mfcAdjustment<=999999999);
  }

  @Override
  protected boolean isSupportedHeaderLineLength(int lineNo, final int lineLength) {
    // lineNo is ignored; every header line may hold 0 to 44 characters.
    return (lineLength>=0) && (lineLength<=44);
  }

  @Override
  protected boolean isSupportedItemAmount(long mfcAmount) {
    // An item amount must be above zero, unlike adjustments and totals.
    return (mfcAmount > 0) && (mfcAmount <= 999999999);
  }

  @Override
  protected boolean isSupportedPayment(long amount) {
    // Payments may be negative, from -999999999 to 999999999.
    return (amount>=-999999999) && (amount<=999999999);
  }
  
  @Override
  protected boolean isSupportedQuantity(int mfcQuantity) {
    // Quantities accept 0 through 999999999.
    return (mfcQuantity >= 0) && (mfcQuantity <= 999999999);
  }

  @Override
  protected boolean isSupportedSlipKindDocument(int slipKind) {
    // Every slip kind is rejected, matching the missing slip station.
    return false;
  }

  /**
   * Check the total range of the fiscal printer device <code>[0 .. 999999999]</code>
   */  
  @Override  
  protected boolean isSupportedTotalAmount(long mfcTotal) {
    return (mfcTotal>=0) && (mfcTotal<=999999999);
  }

  @Override
  protected String prepareFiscalReceiptStation() {
    return "3";
  }

  @Override
  protected int prepareMessageLength(int hdrLineLength) {
    // hdrLineLength is ignored; 42 is returned for every input.
    return 42;
  }

  /**
   * Events fire only on changes between lastFiscalStatus and the new status: a rise of nearly-full
   * fires 1101, a rise of full fires 1102, and any fall of either flag sets fireEJOKNeeded.
   */
  @Override
  protected void processDirectIOEvent(MFC.FiscalStatus newFiscalStatus) {
    //compare new information with last
    boolean fireEJOKNeeded=false;
    if( lastFiscalStatus.ejNearlyFull() != newFiscalStatus.ejNearlyFull() ) {
      //EJ nearly-full changed
      if( newFiscalStatus.ejNearlyFull() ) {
        //  - nearly-full: generate fired event if raised from last status information
        cmdProcessor().fireDirectIOEvent(1101,0,null);
      } else {
        //  - EJ-OK: generate fire event if lowered from last status information
        fireEJOKNeeded = true;
      }
    }
    if( lastFiscalStatus.ejFull() != newFiscalStatus.ejFull() ) {
      //EJ full changed
      if( newFiscalStatus.ejFull() ) {
        //  - full: generate fired event if raised from last status information 
        cmdProcessor().fireDirectIOEvent(1102,0,null);
      } else {
        //  - EJ-OK: generate fired event if lowered from last status information
        fireEJOKNeeded=true;
      }
    }
    // The OK event 1100 fires at most once per call and after any 1101 or 1102; nearly-full and
    // full both falling produce a single 1100.
    if( fireEJOKNeeded ) { //generate finally the OK event
      cmdProcessor().fireDirectIOEvent(1100,0,null);
    }
    // The new status is handed to lastFiscalStatus.updateMFStatus last, so the comparisons above
    // still see the previous values.
    lastFiscalStatus.updateMFStatus(newFiscalStatus);
  }

  @Override
  protected String readData(final int dataItems, final int[] optArgs, final int contractorID) throws JposException {
    switch(dataItems){
    case 9:  // printer id
      // Only the printer id, item 9, on firmware older than FWVersion_MFC_INFO_Bug_Corrected is
      // read here; every other case goes to the base class.
      if( firmwareVersion().isOlderThan( FWVersion_MFC_INFO_Bug_Corrected ) ){
        // querying native memory
        List<MFC.Answer> answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreator().createTEST_READ_MFMEM_BL(0));
	    MFC.ESCsAnswer answer= CmdProcessor.lastESCsAnswer(answerList, "getData(PRINTER_ID) failed");

	    // At least 48 bytes are required before indices 17 to 32 are read.
	    if( answer.answerLength() < 48 )
	      throw new JposException(JposConst.JPOS_E_FAILURE,"wrong answer for TEST_READ_MFMEM_BL (too small)");
	    // the id is taken from bytes 17 .. 32 of the answer
	    StringBuilder result = new StringBuilder(16);
	    // Indices 17 to 32 give 16 characters; each byte is masked to 0..255, so byte 0xC0 becomes
	    // char U+00C0 instead of a negative value.
	    for(int i=17; i < 33; ++i ) {
	      result.append( (char)(answer.answerByte(i) & 0xFF) );
	    }
	    return result.toString();
      } else {
        return super.readData(dataItems, optArgs, contractorID);
      }
    default:
      return super.readData(dataItems, optArgs, contractorID);
    }
  }


  @Override
  protected boolean isSupportedDateType(final int dateType) {
    // Date types 1 to 5 are accepted; any other value returns false.
    switch( dateType ) {
    case 1:  // configuration date
    case 2:  // date of last EOD
    case 3:  // reset date
    case 4:  // real time clock
    case 5:  // date of current VAT table
      return true;
    }
    return false;
  }


  /**
   * No printer command is sent; the start date-time is always twelve zeros.
   */
  @Override
  protected String queryFiscalDayStartDateTime() throws JposException{
    // the fiscal day start date-time is not queried from the printer
    return  "000000000000";
  }

}
