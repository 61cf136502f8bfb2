/*
 * Drives a Romanian fiscal printer model that prints receipts only, with no slip or document
 * station. Its command creator works from a command set built for the detected firmware version.
 * directIO adds three commands: erase all stored images, load an image file, and map two key-code
 * characters to a bitmap number. Ending a receipt can print extra trailer lines followed by a
 * header-and-cut. Free print splits a replaced barcode prefix off into its own sequence. readData
 * takes the receipt number and two counters from a two-value daily-counter answer.
 */
package com.wn.retail.jpos113.fiscal.romania;

import com.wn.log.WNLogger;
import com.wn.log.WNLoggerFactory;
import com.wn.retail.jpos113.fiscal.CmdProcessor;
import com.wn.retail.jpos113.fiscal.CmdSet;
import com.wn.retail.jpos113.fiscal.Country;
import com.wn.retail.jpos113.fiscal.EscSequence;
import com.wn.retail.jpos113.fiscal.FirmwareVersion;
import com.wn.retail.jpos113.fiscal.MFC;
import com.wn.retail.jpos113.fiscal.PrinterSeqCreatorTH230;
import com.wn.retail.jpos113.fiscal.UPOSEscapeSeqReplacer;
import com.wn.retail.jpos113.images.POSPrinterImage;
import com.wn.retail.jpos113.images.THFPrinterImage;

import java.util.ArrayList;
import java.util.List;

import jpos.JposConst;
import jpos.JposException;

public final class WNFiscalPrinterRomaniaTHF extends WNFiscalPrinterRomania {
  private final CmdSetRomaniaTHF cmdSet;
  private final CmdCreatorRomaniaTHF cmdCreator;
  private final WNLogger logger;
  
  public WNFiscalPrinterRomaniaTHF(FirmwareVersion autodetectedFirmwareVersion, String loggerBaseName) {
    super(loggerBaseName);
    logger = WNLoggerFactory.getLogger(loggerBaseName, WNFiscalPrinterRomaniaTHF.class.getSimpleName());
    cmdSet = new CmdSetRomaniaTHF(autodetectedFirmwareVersion);
    cmdCreator = new CmdCreatorRomaniaTHF(cmdSet);
    // The supported firmware range is a single version: 2.5 for Romania.
    oldestSupportedFirmwareVersion  = new FirmwareVersion(2, 5, Country.Romania);
    oldestSupportedFirmwareVersion = new FirmwareVersion(2, 5, Country.Romania);
    youngestSupportedFirmwareVersion  = new FirmwareVersion(2, 5, Country.Romania);
  }

  /**
   * Creates the printer with the default Romania firmware version and prepares the logger
   * @param loggerBaseName base name of the logger
   */
  public WNFiscalPrinterRomaniaTHF(String loggerBaseName) {
    this(FirmwareVersion.DefaultRomaniaFirmwareVersion, loggerBaseName);
  }

  @Override
  protected CmdSet cmdSet() {
    return cmdSet;
  }

  @Override
  protected CmdCreatorRomania cmdCreatorRomania() {
    return cmdCreator;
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
    // The receipt is the only fiscal station, so prepareFiscalReceiptStation always returns "3".
    return false;
  }

  @Override
  public boolean getCapJrnEmptySensor() throws JposException {
    return true;
  }

  @Override
  public boolean getCapJrnNearEndSensor() throws JposException {
    return true;
  }

  @Override
  public boolean getCapJrnPresent() throws JposException {
    return true;
  }

  @Override
  public boolean getCapRecEmptySensor() throws JposException {
    return true;
  }

  @Override
  public boolean getCapRecNearEndSensor() throws JposException {
    return false;
  }

  @Override
  public boolean getCapRecPresent() throws JposException {
    return true;
  }

  @Override
  public boolean getCapSlpEmptySensor() throws JposException {
    // No slip station exists, so every slip capability reports false.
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
  public int getDescriptionLength() throws JposException {
    return 26;
  }

  @Override
  protected boolean hasDocStationSupport() {
    return false;
  }

  @Override
  protected boolean hasEJ() {
    return false;
  }

  @Override
  protected boolean isSupportedHeaderLineLength(int lineNumber, int headerLineLength) {
    return headerLineLength <= 40;
  }

  @Override
  protected boolean isSupportedSlipKindDocument(int slipKindDocument) {
    // With no slip station, no slip document kind is accepted.
    return false;
  }

  @Override
  protected boolean isSupportedTotalizerType(int totalizerType) {
    // Totalizer types 2 to 4 are accepted; type 1 and any other value are rejected.
    switch(totalizerType){
      case 2:
      case 3:
      case 4:
        return true;
    }
    return false;
  }

  @Override
  protected String prepareFiscalReceiptStation() {
    return "3";
  }

  @Override
  protected int prepareMessageLength(int printerState) {
    return 40;
  }

  @Override
  public String getReservedWord() throws JposException {
    // With pattern mode on, the regex matches TOTAL in any letter case, with optional whitespace
    // between letters and a zero allowed in place of O. For example, "t 0 T a L" matches.
    if(configuredReservedWordAsPattern){
      return "[Tt]\\s*[Oo0]\\s*[Tt]\\s*[Aa]\\s*[Ll]";
    }
    else{
      return "TOTAL";
    }
  }

  @Override
  public void directIO(int command, int[] data, Object object) throws JposException {
    String cmdEsc;
    // Commands 1201 to 1203 are handled here; any other command goes to the superclass.
    switch(command){
      case 1201:
        // Erase all images
        cmdProcessor().processSynchron(PrinterSeqCreatorTH230.createIMAGE_ERASE_ALL());
        break;

      case 1202:
        // Load a file at the printer
        String imageName = checkAndExtractStringFromDirectIOArgument(command, object);
        checkFileExists(imageName);
        // data must hold at least one element. data[0] is the image number, and it must pass
        // isValidBitmapNumber.
        if(data == null || data.length < 1)
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO: type int[1] expected for parameter <data> in LOAD_IMAGE");
        if(!PrinterSeqCreatorTH230.isValidBitmapNumber(data[0])){
          throw new JposException(JposConst.JPOS_E_ILLEGAL,
            "directIO: LOAD_IMAGE: image number " + data[0] + " is too small or too big");
        }
        // The image number is turned into the key-code pair under which THFPrinterImage builds its
        // commands.
        short[] keyCodePair = PrinterSeqCreatorTH230.keyCode( data[0] );

        // create an instance to handle the image manipulations
        POSPrinterImage printerImage = new THFPrinterImage( imageName, keyCodePair[0], keyCodePair[1], logger );
        // byte-commands for printer, created from the image built above
        byte[] eraseCmd = printerImage.buildImageEraseCmd();
        byte[] loadCmd = printerImage.buildImageLoadCmd();
        // The print command is never sent; it is used only for the warning-level comparison below.
        byte[] printCmd = printerImage.buildImageReferencePrintCmd();

        // at warning level compare the generated print command against the one
        // produced from the UPOS image escape sequence
        if( logger.isWarnEnabled() ){
          // The ESC|<number>B sequence is passed through the escape replacer and compared byte by
          // byte, over the shorter of the two lengths. Each differing position logs its own
          // warning.
          cmdEsc = "\u001B|"+data[0]+"B";
          cmdEsc = cmdCreator().uposEscapeSeqReplacer().replace(cmdEsc);
          for( int i = 0; i < printCmd.length && i < cmdEsc.length(); ++i ){
            if( (printCmd[ i ] & 0xFF) != (cmdEsc.charAt( i ) & 0xFF) ){
              logger.warn( "WARNING: created image print command differ from native image print command at position%d", Integer.valueOf( i ) );
            }
          }
        }

        // sent commands to load the image to the printer
        List<EscSequence> cmdList = new ArrayList<EscSequence>( 2 );
        // Erase comes before load in one list, so both are sent together in a single synchronous
        // call.
        cmdList.add( PrinterSeqCreatorTH230.createIMAGE_ERASE( eraseCmd ) );
        cmdList.add( PrinterSeqCreatorTH230.createIMAGE_LOAD( loadCmd ) );
        // send the create load image commands to the printer
        cmdProcessor().processSynchron( cmdList );
        break;

      case 1203:
        // directIO allows to get the final bitmap number for a keyCodePair
        if( !(object instanceof String) )
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO: type String expected for parameter <object> in MAP_IMAGE_KEY");
        String keyCodes = (String)object;
        if( keyCodes.length() < 2 )
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO: at least 2 characters expected for parameter <object> in MAP_IMAGE_KEY");
        // Each of the first two characters must lie between 0x20 and 0x7F; extra characters are
        // ignored.
        if( keyCodes.charAt( 0 ) < 0x20 || keyCodes.charAt( 0 ) > 0x7F || keyCodes.charAt( 1 ) < 0x20 || keyCodes.charAt( 1 ) > 0x7F )
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(MAP_KEY_CODE/" + command + "): key code characters must be between 0x20 and 0x7f");
        if( data.length < 1 )
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO: type int[1] expected for parameter <data> in MAP_IMAGE_KEY");
        // The result goes back to the caller through data[0].
        data[ 0 ] = PrinterSeqCreatorTH230.bitmapNumber( keyCodes.charAt( 0 ), keyCodes.charAt( 1 ) );
      break;

      default:
        super.directIO(command, data, object);
        break;
    }
  }

  @Override
  protected List<EscSequence> prepareEndFiscalReceiptCmds(boolean printHeader, String[] additionalTrailerLines) {
    List<EscSequence> cmbList = new ArrayList<EscSequence>();
    // With trailer lines the receipt ends without a cut. Each line is printed after escape
    // replacement, and then the header is printed and the paper cut. Two lines, for example, give
    // four commands. A null or empty array gives a plain RECEIPT_END.
    if( additionalTrailerLines != null && additionalTrailerLines.length > 0 ){
      // end receipt, the cut follows after the additional lines
      cmbList.add( cmdCreatorRomania().createRECEIPT_END_MFLINE() );
      // add additional text lines
      for(int i=0; i<additionalTrailerLines.length; ++i){
        cmbList.add( cmdCreatorRomania().createFREEPRINT_NORMAL(mfcStation(3), cmdCreatorRomania().uposEscapeSeqReplacer().replace(additionalTrailerLines[i]) ) );
      }
      // cut and print fiscal header
      cmbList.add( cmdCreatorRomania().createSPECIAL_PRINT_HEADER_CUT() );
    }
    else{
      // simply end receipt
      cmbList.add( cmdCreatorRomania().createRECEIPT_END() );
    }
    return cmbList;
  }

  @Override
  public boolean getCapAdditionalTrailer() throws JposException {
    return true;
  }

  @Override
  protected List<EscSequence> prepareFreePrintOnFiscalReceipt(String message, int fiscalState) {
    List<EscSequence> cmbList = new ArrayList<EscSequence>(1);
    switch(fiscalState){
      case 2:
        if(fiscalReceiptType() != 3){
          cmbList.add(cmdCreatorRomania().createFREEPRINT_RESTRICTED(mfcStation(3), message));
          break;
        }
        // receipt type 3 falls through to the normal free print
      case 3:
      case 4:
        // In states 3 and 4, and in state 2 for receipt type 3, UPOS escape sequences are replaced
        // first.
        UPOSEscapeSeqReplacer uposEscapeSeqReplacer = cmdCreatorRomania().uposEscapeSeqReplacer();
        String printLine = uposEscapeSeqReplacer.replace(message);
        if( uposEscapeSeqReplacer.barcodeHasBeenReplaced() ){
          // a barcode was found: the first 3 characters are sent as separate sequence
          byte[] barcodeSeq = new byte[ 3 ];
          for( int i =0; i<barcodeSeq.length; ++i)
            barcodeSeq[i] = (byte)(printLine.charAt( i ) & 0xFF);
          cmbList.add(EscSequence.createEscSequence("SET_BARCODE_HIGH", barcodeSeq, false));
          cmbList.add(cmdCreatorRomania().createFREEPRINT_NORMAL(mfcStation(3), printLine.substring( 3 )));
        }
        else{
          cmbList.add(cmdCreatorRomania().createFREEPRINT_NORMAL(mfcStation(3), printLine));
        }
        break;
    }
    return cmbList;
  }

  @Override
  public void getData(int dataItems, int[] optArgs, String[] data) throws JposException {
    super.getData(dataItems, optArgs, data);
  }

  /**
   * Get daily counters and compute from it the requested value.
   */
  @Override
  protected String readData(int dataItems, int[] optArgs, int contractorID) throws JposException {
    // Items 3, 20 and 24 come from the daily counters, and at least two values are needed. For
    // example, counters "10" and "5" give "15" for item 3, "10" for item 20 and "5" for item 24.
    switch(dataItems){
      case 3:
      case 20:
      case 24:
        final List<MFC.Answer> answerList = cmdProcessor().processSynchronWithoutErrorCheck( cmdCreatorRomania().createGET_DAY_FISCAL_CNT() );
        final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "getData(counters) failed");
        if(answer.hasParameters() && answer.parameterCount() >= 2){
          switch(dataItems){
            case 3:
              // return the sum of the first two counters
              try{
                return Long.toString(  Long.parseLong(answer.parameter(0)) + Long.parseLong(answer.parameter(1)) );
              }
              catch(NumberFormatException e){
                throw new JposException(JposConst.JPOS_E_FAILURE, "getData(RECEIP_NUMBER): wrong number format: "+ e.getMessage());
              }
            case 20:
              return answer.parameter(0);
            case 24:
              return answer.parameter(1);
            default:
              // cannot happen, because check done above
              throw new JposException(JposConst.JPOS_E_FAILURE, "Programming Error: missed switch case: "+dataItems);
          }
        }
        else{
          throw new JposException(JposConst.JPOS_E_FAILURE, "getData(counters): wrong answer");
        }

      case 18:
        // Item 18 is always refused with JPOS_E_ILLEGAL, and no printer request is made.
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "not supported");

      default:
        return super.readData(dataItems, optArgs, contractorID);
    }
  }

}
