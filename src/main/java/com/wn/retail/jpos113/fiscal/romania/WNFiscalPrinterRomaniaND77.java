/*
 * Drives a Romanian fiscal printer model that has a slip (document) station. The constructor
 * builds one command set from the detected firmware version, and both command creators share it.
 * The document station is created lazily on top of the command processor. Most methods give fixed
 * capability answers and limits. readData answers the receipt-number and three counter items from
 * the printer's daily fiscal counters and hands every other item to the superclass.
 */
package com.wn.retail.jpos113.fiscal.romania;

import com.wn.log.WNLogger;
import com.wn.log.WNLoggerFactory;
import com.wn.retail.jpos113.fiscal.CmdProcessor;
import com.wn.retail.jpos113.fiscal.CmdSet;
import com.wn.retail.jpos113.fiscal.Country;
import com.wn.retail.jpos113.fiscal.DocStation;
import com.wn.retail.jpos113.fiscal.EscSequence;
import com.wn.retail.jpos113.fiscal.FirmwareVersion;
import com.wn.retail.jpos113.fiscal.MFC;

import java.util.ArrayList;
import java.util.List;

import jpos.JposConst;
import jpos.JposException;

public final class WNFiscalPrinterRomaniaND77 extends WNFiscalPrinterRomania {
  /**
   * Shared by cmdCreator and docStationCmdCreator, so all commands follow the same
   * firmware-specific command set.
   */
  private final CmdSetRomaniaND77 cmdSet;
  private final CmdCreatorRomaniaND77 cmdCreator;
  private final DocStationCmdCreatorND77Romania docStationCmdCreator;
  /**
   * Stays null until docStation() is first called while a command processor exists.
   */
  private DocStationND77Romania docStation = null;
  private final WNLogger logger;

  public WNFiscalPrinterRomaniaND77(FirmwareVersion autodetectedFirmwareVersion, String loggerBaseName) {
    super(loggerBaseName);
    logger = WNLoggerFactory.getLogger(loggerBaseName, WNFiscalPrinterRomaniaND77.class.getSimpleName());
    // Must be built before the two creators below, because both are constructed from it.
    cmdSet = new CmdSetRomaniaND77(autodetectedFirmwareVersion);
    cmdCreator = new CmdCreatorRomaniaND77(cmdSet);
    docStationCmdCreator = new DocStationCmdCreatorND77Romania(cmdSet);
    // Both the oldest and youngest bounds are the same 3.5 Romania version.
    oldestSupportedFirmwareVersion  = new FirmwareVersion(3, 5, Country.Romania);
    youngestSupportedFirmwareVersion  = new FirmwareVersion(3, 5, Country.Romania);
  }

  /**
   * Creates the printer with the default Romania firmware version and prepares the logger
   * @param loggerBaseName base name of the logger
   */
  public WNFiscalPrinterRomaniaND77(String loggerBaseName) {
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
    return true;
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
    return true;
  }

  @Override
  public boolean getCapRecPresent() throws JposException {
    return true;
  }

  @Override
  public boolean getCapSlpEmptySensor() throws JposException {
    return true;
  }

  @Override
  public boolean getCapSlpFullSlip() throws JposException {
    return true;
  }

  @Override
  public boolean getCapSlpNearEndSensor() throws JposException {
    // This is the only slip sensor reported as missing; the other slip sensors and the full-slip
    // capability report true.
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
  public int getDescriptionLength() throws JposException {
    return 26;
  }

  @Override
  protected boolean hasDocStationSupport() {
    return true;
  }

  @Override
  protected DocStation docStation() {
    // Before a command processor exists this returns null and caches nothing. After that, the
    // instance built on the first call is reused.
    if(docStation == null && cmdProcessor() != null){
      docStation = new DocStationND77Romania(cmdProcessor(), docStationCmdCreator, logger);
    }
    return docStation;
  }

  @Override
  protected boolean hasEJ() {
    return false;
  }

  @Override
  protected boolean isSupportedHeaderLineLength(int lineNumber, int headerLineLength) {
    // lineNumber is ignored, so every header line gets the same 40-character limit.
    return headerLineLength <= 40;
  }

  @Override
  protected boolean isSupportedSlipKindDocument(int slipKindDocument) {
    // Slip kind 1 is the only slip document kind accepted.
    switch(slipKindDocument){
      case 1:
        return true;
    }
    return false;
  }

  @Override
  protected boolean isSupportedTotalizerType(int totalizerType) {
    // Totalizer types 1 to 4 are accepted; anything else is rejected.
    switch(totalizerType){
      case 1:
      case 2:
      case 3:
      case 4:
        return true;
    }
    return false;
  }

  @Override
  protected String prepareFiscalReceiptStation() {
    switch(fiscalReceiptStation()){
      case 2:
        /*
         * slip station
         */
        return "4";
      default:
        /*
         * by default all is printed on receipt
         */
        return "3";
    }
  }

  @Override
  protected int prepareMessageLength(int printerState) {
    // The message length is 40 whatever the printer state.
    return 40;
  }

  @Override
  public String getReservedWord() throws JposException {
    return "TOTAL";
  }

  @Override
  protected List<EscSequence> prepareEndFiscalReceiptCmds(boolean printHeader, String[] additionalTrailerLines) {
    List<EscSequence> cmbList = new ArrayList<EscSequence>(1);
    // trailer lines are ignored
    cmbList.add(cmdCreatorRomania().createRECEIPT_END());
    return cmbList;
  }

  @Override
  public boolean getCapAdditionalTrailer() throws JposException {
    return false;
  }

  @Override
  protected List<EscSequence> prepareFreePrintOnFiscalReceipt(String message, int fiscalState) {
    List<EscSequence> cmbList = new ArrayList<EscSequence>(1);
    // State 2 gets a restricted free print, and states 3 and 4 get a normal one, all on station
    // mfcStation(3). Any other state returns an empty list, so nothing is printed.
    switch(fiscalState){
      case 2:
        cmbList.add(cmdCreatorRomania().createFREEPRINT_RESTRICTED(mfcStation(3), message));
        break;
      case 3:
      case 4:
        cmbList.add(cmdCreatorRomania().createFREEPRINT_NORMAL(mfcStation(3), message));
        break;
    }
    return cmbList;
  }

  @Override
  public void getData(int dataItems, int[] optArgs, String[] data) throws JposException {
    super.getData(dataItems, optArgs, data);
  }

  @Override
  protected String readData(int dataItems, int[] optArgs, int contractorID) throws JposException {
    // Items 3, 18, 20 and 24 come from one daily-counter request. For example, counters "10", "2"
    // and "5" give "17" for item 3, "10" for item 18, "2" for item 20 and "5" for item 24.
    switch(dataItems){
      case 3:
      case 18:
      case 20:
      case 24:
        // The processor call does not check for errors; lastESCsAnswer picks the last ESC answer
        // from the list and is given the failure text for this request.
        final List<MFC.Answer> answerList = cmdProcessor().processSynchronWithoutErrorCheck( cmdCreatorRomania().createGET_DAY_FISCAL_CNT() );
        final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "getData(counters) failed");
        // At least three parameters are needed, because item 24 reads the third counter.
        if(answer.hasParameters() && answer.parameterCount() >= 3){
          switch(dataItems){
            case 3:
              // return the sum of the first three counters
              try{
                return Long.toString( Long.parseLong(answer.parameter(0)) + Long.parseLong(answer.parameter(1)) + Long.parseLong(answer.parameter(2)) );
              }
              catch(NumberFormatException e){
                // A counter that is not a number ends in JPOS_E_FAILURE instead of a
                // NumberFormatException.
                throw new JposException(JposConst.JPOS_E_FAILURE, "getData(RECEIP_NUMBER): wrong number format: "+ e.getMessage());
              }
            case 18:
              return answer.parameter(0);
            case 20:
              return answer.parameter(1);
            case 24:
              return answer.parameter(2);
            default:
              // cannot happen, because check done above
              throw new JposException(JposConst.JPOS_E_FAILURE, "Programming Error: missed switch case: "+dataItems);
          }
        }
        else{
          // An answer with no parameters, or fewer than three, is treated as a failure.
          throw new JposException(JposConst.JPOS_E_FAILURE, "getData(counters): wrong answer");
        }

      default:
        // Every other item, 18/20/24 excepted, is read by the superclass.
        return super.readData(dataItems, optArgs, contractorID);
    }
  }

}
