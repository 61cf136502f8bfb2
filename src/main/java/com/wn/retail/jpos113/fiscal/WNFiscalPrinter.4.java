package com.wn.retail.jpos113.fiscal;

import com.wn.log.WNLogger;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;

import jpos.JposException;
import jpos.services.FiscalPrinterService113;

/**
 * Abstract base for the fiscal printer services. The public methods are final and follow one
 * order: capability checks, checkGlobalConstraints, checkState, sending commands, checking the
 * device's fiscal status, and only then the printer state transition. Subclasses supply the
 * command lists and the price, quantity and date mappings.
 */
public abstract class WNFiscalPrinter implements FiscalPrinterService113, FiscalPrinterEventListener
{
  /** a reference to the <code>MFC</code> instance which is used for accessing
    * the MFMate Board */
  private MFC mfc = null;

  private CmdProcessor cmdProcessor = null;

  private final WNLogger logger;

  /** the file name for the softcopy */
  protected String softCopyFileName = null;

  /** an Flag for perform SoftCopy or not for Fiscal report */
  protected boolean performSoftCopy = false;

  /** a constant for an empty command list - just saves instantiating one */
  public static final List<EscSequence> EMPTY_CMD_LIST =
    new ArrayList<EscSequence>( 0 );

  /** Safety flag which prevents the printer from performing a printRecVoid twice
    * in a sequence. */
  private boolean printRecVoidHasBeenCalledBefore = false;

  /** The date type used in {@link #getDate(String[])}. */
  private int dateType = 4;

  /** The printer state - one of the FiscalPrinterConst.FPTR_PS_* values. */
  private int printerState = 1;

  /** the an additional trailer, which will be printed on the end fiscal
    * receipt  */
  private String additionalTrailer = null;

  /** The contractor ID used in readData and readTotalizer. */
  private int contractorId = 3;

  /** The totalizer type used in {@link #getTotalizer(int, int, String[])}. */
  private int totalizerType = 2;

  /** The last used fiscal receipt type. */
  private int fiscalReceiptType = 4;

  /**
   * Kept so a duplicate receipt is reprinted with the type of the receipt that was actually
   * printed.
   */
  private int lastFiscalReceiptType = fiscalReceiptType;

  /** If <code>duplicateReceipt</code> is true,  the duplicate contents is already
    * buffered and available for printing on request. It can still be printed
    * until the next fiscal transaction has finished, but only once.
    * If <code>duplicateReceipt</code> is false then there is no buffered
    * transaction to print.
    * This attribute gets initialized with <code>false</code>. */
  private boolean duplicateReceipt = false;

  /** Indicates whether the training mode is active. */
  private boolean trainingModeActive = false;

  /** Flag for normalization of price based totalizers returned by
    * {@link #getTotalizer(int, int, String[])} respectively
    * {@link #getData(int, int[], String[])}. */
  private boolean configuredNormalizeTotalizers = true;

  /** The fiscal state is preserved, when beginning a fiscal document and
    * restored on end fiscal document.
    */
  private int fiscalStateBeforeFiscalDocument;

  /**
   * Cleared whenever a fiscal receipt or fiscal document is ended, so entries never carry over
   * into the next one.
   */
  HashMap<Long, Deque<long[]>> prevAdjustments = new HashMap<>();

  @Override
  public final void endFiscalDocument()
    throws JposException
  {
    // Capability checks run before checkGlobalConstraints, so their JPOS_E_ILLEGAL takes
    // precedence.
    if ( !getCapSlpFiscalDocument() )
    {
      throw new JposException( 106,
        "endFiscalDocument(): CapSlpFiscalDocument is false" );
    }
    if ( !hasDocStationSupport() )
    {
      throw new JposException( 106,
        "endFiscalDocument(): document station functionality is not supported" );
    }
    if ( !getCapSlpPresent() )
    {
      throw new JposException( 106,
        "endFiscalDocument(): CapSlpPresent is false" );
    }
    checkGlobalConstraints();
    checkState( 5 );
    // Cleared before the document station call, so the entries are gone even if that call throws.
    prevAdjustments.clear();
    docStation().endFiscalDocument();

    // The state is restored only when the device reports the document closed. On failure the
    // printer stays in FPTR_PS_FISCAL_DOCUMENT.
    if ( !mfc.fiscalStatus().documentOpened() )
    {
      // going back to the state before the fiscal document
      makePrinterStateTransition( fiscalStateBeforeFiscalDocument );
    }
    else
    {
      throw new JposException( 111,
        "endFiscalDocument(): fiscal document state has not been disabled - fiscal document could not be closed" );
    }
  }

  /**
   * Ends a fiscal receipt that has been started with <code>beginFiscalReceipt()</code>.
   * 
   * @throws JposException with any of the following jpos error codes:
   * <ul>
   * <li>JPOS_E_ILLEGAL: The current printer state does not allow ending the receipt.</li>
   * <li>JPOS_E_FAILURE: The receipt could not be closed by the fiscal printer.</li>
   * </ul>
   * @see #beginFiscalReceipt
   */
  public final void endFiscalReceipt( final boolean printHeader )
    throws JposException
  {
    checkGlobalConstraints();
    // also allows FPTR_RT_GENERIC, FPTR_RT_CASH_IN or FPTR_RT_CASH_OUT
    checkEndFiscalReceiptState();
    prevAdjustments.clear();

    // After printRecVoid no end commands are sent. The state returns to FPTR_PS_MONITOR and the
    // flag is reset so the next receipt starts unvoided.
    if ( printRecVoidHasBeenCalledBefore )
    {
      // receipt voided - nothing else to do
      makePrinterStateTransition( 1 );
      printRecVoidHasBeenCalledBefore = false;
      return;
    }

    // Errors are not thrown while processing. Success is judged afterwards from the device's
    // fiscal status, and the answers are used only to build the exception.
    List<MFC.Answer> answerList =
      cmdProcessor.processSynchronWithoutErrorCheck(
        prepareEndFiscalReceiptCmds( printHeader, separateLines( additionalTrailer ) ) );

    // A receipt that is still open means the close failed. The device's own error from the answers
    // is preferred; otherwise a generic JPOS_E_FAILURE is thrown.
    if ( mfc.fiscalStatus().receiptOpended() )
    {
      JposException e = createJposExceptionFrom( answerList );
      if ( e != null )
      {
        throw e;
      }
      else
      {
        throw new JposException( 111, "receipt not closed" );
      }
    }

    // With more than one answer, device errors are traced even though the receipt closed.
    if ( answerList.size() > 1 )
    {
      // inform about possible errors
      traceMFErrorsFrom( answerList );
    }
    checkSpecialErrorSituations();

    if ( hasEJ() )
    {
      electronicJournal().updateEJContent();
    }
    // The transition comes last, so any exception above leaves the receipt state unchanged.
    makePrinterStateTransition( 1 );
  }

  protected void checkEndFiscalReceiptState()
    throws JposException
  {
    // Generic, cash-in and cash-out receipts may be ended straight from FPTR_PS_FISCAL_RECEIPT.
    // Any other type, or any voided receipt, must first reach FPTR_PS_FISCAL_RECEIPT_ENDING.
    if ( ( fiscalReceiptType == 3 || fiscalReceiptType == 1
      || fiscalReceiptType == 2 )
      && !printRecVoidHasBeenCalledBefore )
    {
      // ok, may be executed
      checkState( 2 );
    }
    else
    {
      checkState( 4 );
    }
  }

  /**
   * Creates and returns the command list that must be
   * sent to the <code>FiscalPrinter</code> for endFiscalReceipt.
   * 
   * @param printHeader
   *            a <code>boolean</code>
   * @param trailerLines
   *            the trailer lines
   * @see #endFiscalReceipt(boolean)
   */
  protected abstract List<EscSequence> prepareEndFiscalReceiptCmds( boolean printHeader,
    String[] trailerLines );

  /**
   * Here the state is checked before the capability, so an illegal state is reported ahead of a
   * missing CapFixedOutput.
   */
  public final void endFixedOutput()
    throws JposException
  {
    checkGlobalConstraints();
    checkState( 6 );

    if ( !getCapFixedOutput() )
    {
      throw new JposException( 106,
        "not supported as CapFixedOutput is false" );
    }

    List<MFC.Answer> answerList =
      cmdProcessor.processSynchronWithoutErrorCheck( prepareEndFixedOutputCmds() );

    if ( mfc.fiscalStatus().receiptOpended() )
    {
      // look for an error
      JposException e = createJposExceptionFrom( answerList );
      if ( e != null )
      {
        throw e; // found an error
      }
      else
      {
        throw new JposException( 111,
          "receipt could not be closed, but no error received from fiscal device" );
      }
    }
    if ( answerList.size() > 1 )
    {
      // inform about possible errors
      traceMFErrorsFrom( answerList );
    }
    checkSpecialErrorSituations();

    makePrinterStateTransition( 1 );
  }

  /**
   * Sends nothing by default. Subclasses with CapFixedOutput override it.
   */
  protected List<EscSequence> prepareEndFixedOutputCmds()
  {
    return EMPTY_CMD_LIST;
  }

  public final void endInsertion()
    throws JposException
  {
    if ( !hasDocStationSupport() )
    {
      throw new JposException( 106,
        "endInsertion(): document station functionality is not supported" );
    }
    if ( !getCapSlpPresent() )
    {
      throw new JposException( 106,
        "endInsertion(): CapSlpPresent is false" );
    }
    checkGlobalConstraints();
    docStation().endInsertion();
  }

  /**
   * Always rejected; item lists are not supported.
   */
  public final void endItemList()
    throws JposException
  {
    throw new JposException( 106,
      "endItemList() method is not supportet due to CapItemList is false" );
  }

  /**
   * Ends non-fiscal printing by closing the non-fiscal receipt or report.
   * 
   * @throws JposException with any of the following jpos error codes:
   * <ul>
   * <li>JPOS_E_ILLEGAL: Function not supported by the physical device. CapNonFiscalMode is false.
   * <li>JPOS_E_ILLEGAL: The current printer state is not FPTR_PS_NONFISCAL.
   * <li>JPOS_E_FAILURE: The printer is unable to perform this function due to a mechanical
   * problem (for example, a paper feed failure).
   * </ul>
   * @see #beginNonFiscal
   * @see #printNormal
   */
  public final void endNonFiscal()
    throws JposException
  {
    if ( !getCapNonFiscalMode() )
    {
      throw new JposException( 106, "CapNonFiscalMode is false" );
    }

    checkGlobalConstraints();
    checkState( 9 );

    List<MFC.Answer> answerList =
      cmdProcessor.processSynchronWithoutErrorCheck( prepareEndNonFiscalCmds() );

    // Success is judged by the subclass's nonFiscalTicketOpened, not by the receipt status used in
    // the other end methods.
    if ( nonFiscalTicketOpened() )
    {
      // look for an error
      JposException e = createJposExceptionFrom( answerList );
      if ( e != null )
      {
        throw e; // found an error
      }
      else
      {
        throw new JposException( 111, "closing non fisal ticket failed" );
      }
    }
    if ( answerList.size() > 1 )
    {
      // inform about possible errors
      traceMFErrorsFrom( answerList );
    }
    checkSpecialErrorSituations();

    makePrinterStateTransition( 1 );
  }

  /**
   * This method returns a list of <code>EscSequences</code> that are to be used to end non-fiscal
   * printing.
   * 
   * @return list of <code>EscSequences</code>.
   */
  protected abstract List<EscSequence> prepareEndNonFiscalCmds();

  public final void endRemoval()
    throws JposException
  {
    if ( !hasDocStationSupport() )
    {
      throw new JposException( 106,
        "endRemoval(): document station functionality is not supported" );
    }
    if ( !getCapSlpPresent() )
    {
      throw new JposException( 106,
        "endRemoval(): CapSlpPresent is false" );
    }
    checkGlobalConstraints();
    docStation().endRemoval();
  }

  /**
   * Ends a training mode transaction. <code>beginTraining</code> must have been previously called.
   * 
   * @see #beginTraining
   * 
   * @throws JposException
   */
  public final void endTraining()
    throws JposException
  {
    if ( !getCapTrainingMode() )
    {
      throw new JposException( 106,
        "endTraining() method is not supported due to CapTrainingMode is false" );
    }
    checkGlobalConstraints();

    cmdProcessor().processSynchron(
      prepareEndTrainingCmds() );

    // The flag always mirrors the device's status, even when the exception below is thrown.
    trainingModeActive = mfc.fiscalStatus().trainingMode();

    if ( trainingModeActive )
    {
      throw new JposException( 111,
        "endTraining(): training mode could not be deactivated" );
    }
  }

  protected List<EscSequence> prepareEndTrainingCmds()
  {
    return EMPTY_CMD_LIST;
  }

  // ========================== Getter / Setter =========================

  /**
   * retrieves/requests a field of information from the device
   * 
   * @param dataItems
   *            one of the legal values of data item.
   * @param optArgs
   *            the optional arguments defined for data item. If no optional arguments are defined,
   *            then this array is empty (length = 0).
   * @param data
   *            the data
   * @throws JposException with any of the following jpos error codes:
   * <ul>
   * <li>JPOS_E_FAILURE: The printer is unable to perform this function due to a mechanical
   * problem (for example, a paper feed failure).</li>
   * </ul>
   */
  public void getData( final int dataItems, final int[] optArgs, String[] data )
    throws JposException
  {
    checkGlobalConstraints();
    // Only index 0 of data is written, so one element is enough.
    if ( data == null || data.length < 1 )
    {
      throw new JposException( 106,
        "getData(): an array of size 1 expected for parameter data" );
    }

    // declared throws JposException
    data[0] = readData( dataItems, optArgs, contractorId );

    switch ( dataItems )
    {
    case 1:
    case 2:
    case 4:
    case 5:
    case 8:
    case 12:
      {
        // Only the price-based data items are converted from MFC to UPOS price format. A value
        // that is not a number, including null, is returned as read and only logged.
        if ( configuredNormalizeTotalizers )
        {
          try
          {
            long totalizer = mapMFCPriceToUPOSPrice( Long.parseLong( data[0] ) );
            data[0] = Long.toString( totalizer );
          }
          catch ( NumberFormatException e )
          {
            logger.warn( "WARNING: returned totalizer is not an number literal - %s",
              e.getMessage() );
          }
        }
        break;
      }
    default:
      // nothing to normalize
    }
  }

  protected abstract String readData( final int dataItems, final int[] optArgs, int contractorId )
    throws JposException;

  /**
   * Retrieves the date from the device.
   * 
   * @param date
   *            receives the date; the format is per the Date Type
   * @throws JposException with any of the following jpos error codes:
   * <ul>
   * <li>JPOS_E_FAILURE: The printer is unable to perform this function due to a mechanical
   * problem (for example, a paper feed failure).</li>
   * </ul>
   */
  public void getDate( String[] date )
    throws JposException
  {
    checkGlobalConstraints();
    // Expects date to hold at least one element; only index 0 is written. Type 4 reads the current
    // clock, type 6 the fiscal day start, and other supported types read MFMEM blocks.
    if ( !isSupportedDateType( dateType ) )
    {
      throw new JposException( 106,
        "getDate(): requested DateType not supported: " + dateType );
    }

    // ok, handle requested dateType
    if ( dateType == 4 )
    {
      date[0] = queryCurrentDateTime();
    }
    else if ( dateType == 6 )
    {
      date[0] = queryFiscalDayStartDateTime();
    }
    else
    {
      date[0] = queryDateTimeFromMFMEMBlocks( dateType );
    }
  }

  private String queryCurrentDateTime()
    throws JposException
  {
    List<MFC.Answer> answerList = cmdProcessor.processSynchronWithoutErrorCheck(
      cmdCreator().createGET_DATE_TIME() );

    MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer( answerList,
      "queryCurrentDateTime() failed due to an communication problem" );

    // Only the first parameter carries the date and time. An answer without parameters is treated
    // as an error.
    if ( answer.hasParameters() )
    {
      return mapMfcDateTimeToUPOSDateTime( answer.parameter( 0 ) );
    }

    // need to extract and throw exception
    JposException e = createJposExceptionFrom( answerList );
    if ( e != null )
    {
      throw e;
    }
    // throw generic exception - no specific error found
    throw new JposException( 111,
      "queryCurrentDateTime() failed due to wrong ESCs answer" );
  }

  protected String queryDateTimeFromMFMEMBlocks( final int dateType )
    throws JposException
  {
    List<MFC.Answer> answerList = cmdProcessor.processSynchronWithoutErrorCheck(
      cmdCreator().createGET_MFMEM_LAST_BL_NUM() );

    MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer( answerList,
      "queryDateTimeFromMFMEMBlocks() failed due to an communication problem on GET_MFMEM_LAST_BL_NUM" );

    // try extracting the block number
    int blockNumber = -1;
    if ( answer.hasParameters() )
    {
      blockNumber = extractBlockNumber( dateType, answer );
    }
    // -1 is the sentinel both for missing parameters and for a block number that could not be
    // parsed.
    if ( blockNumber < 0 )
    {
      throw new JposException( 111,
        "extracting block number from GET_MFMEM_LAST_BL_NUM answer failed" );
    }
    // 0xFFFF (65535) means the memory holds no record. Twelve zeros keep the DDMMYYYYhhmm length.
    if ( blockNumber == 0xFFFF )
    {
      // no record in memory
      return "000000000000";
    }

    answerList = cmdProcessor
      .processSynchronWithoutErrorCheck( cmdCreator().createTEST_READ_MFMEM_BL( blockNumber ) );

    answer = CmdProcessor.lastESCsAnswer( answerList,
      "queryDateTimeFromMFMEMBlocks() failed due to an communication problem on TEST_READ_MFMEM_BL" );

    // Only the answer length is checked here, not its content, before the date bytes are read.
    if ( answer.answerLength() < 48 )
    {
      // at least bytes 06, 07 and 08 should be present
      throw new JposException( 111,
        "wrong answer received for GET_MFMEM_LAST_BL_NUM, too short" );
    }

    return extractMFMEMBlockUPOSDateTime( answer );
  }

  protected abstract String queryFiscalDayStartDateTime()
    throws JposException;

  /**
   * @param dateType a <code>int</code>
   * @return true if supported
   */
  protected abstract boolean isSupportedDateType( int dateType );

  protected String extractMFMEMBlockUPOSDateTime( MFC.ESCsAnswer answer )
  {
    // Bytes 6, 7 and 8 hold year, month and day as BCD.
    byte[] bcdCodedDate = new byte[3];
    for ( int i = 0; i < bcdCodedDate.length; i++ )
    {
      // date coded in byte 06 ( YY ), byte 07 ( MM ) and
      // 08 ( DD )
      bcdCodedDate[i] = answer.answerByte( i + 6 );
    }

    return convertBCDDateToUPOSDateTime( bcdCodedDate );
  }

  /**
   * Takes an array of byte elements, and converts them to string in UPOS Date Time format,
   * i.e. DDMMYYYYhhmm (day; month; year; hour; minute)
   * 
   * @param bcdCodedDateTime byte array of length 3 with the BCD values year; month; day
   * @return formated date string (UPOS format) or <code>null</code> if
   *         bcdCodedDateTime.length != 3
   */
  private String convertBCDDateToUPOSDateTime( final byte[] bcdCodedDateTime )
  {
    if ( bcdCodedDateTime.length != 3 )
    {
      return null;
    }

    // Output order is day, month, the literal "20", year, then "0000" for hhmm. That gives 12
    // characters when each byte is valid BCD.
    StringBuilder uposDateTimeStrBuf = new StringBuilder( 12 );
    uposDateTimeStrBuf
      .append( convertBCDCode( bcdCodedDateTime[2] ) ) // append the day
      .append( convertBCDCode( bcdCodedDateTime[1] ) )
      .append( "20" ) // assume always 20xx
      .append( convertBCDCode( bcdCodedDateTime[0] ) )
      .append( "0000" ); // 0 as hhmm is not available

    return uposDateTimeStrBuf.toString();
  }

  protected static final String convertBCDCode( final byte bcdCode )
  {
    // Masking keeps bytes above 0x7F positive. For example 0x99 is -103 as a byte, becomes 153,
    // and gives "9" and "9".
    final int code = ((int)bcdCode) & 0xff; // as unsigned byte value
    // Each nibble is written in decimal, so 0x59 gives "59". A nibble above 9 gives two digits, so
    // 0x3C gives "312" and lengthens the date string.
    return Integer.toString( code / 16 ) + Integer.toString( code % 16 );
  }

  /**
   * Extracts the block number blockNumber like defined in the dateType parameter
   * requested.
   * 
   * @param dateType one of the values defined in {@link #getDateType()};
   * the method assumes, that the dateType parameter was verified before!
   * @param answer the ESCs answer found for GET_MFMEM_LAST_BL_NUM
   * @return the found block number (2 bytes unsigned value; range(0, 65535));
   * a negative value is returned, if the blockNumber could not be evaluated successful
   * to indicate the error
   */
  protected int extractBlockNumber( final int dateType, MFC.ESCsAnswer answer )
  {
    /* Bytes 00-01 Start of the last filled record (0xffff = no record in memory)
       Bytes 02-03 End of the last filled record (0xffff = no record in memory)
       Bytes 04-05 Start of the last contingency record (for cycle 2)
       (0xffff = no record in memory)
       Bytes 06-07 End of the last contingency record (for cycle 2)
       (0xffff = no record in memory) */

    if ( answer.parameterCount() < 3 )
    {
      return -1;
    }

    try
    {
      // Maps dateType to an answer parameter: 1 to parameter 2, 2 to 0, 3 to 3, 5 to 1. Any other
      // type yields -1.
      switch ( dateType )
      {
      case 1:
        return Integer.parseInt( answer.parameter( 2 ) );
      case 2:
        return Integer.parseInt( answer.parameter( 0 ) );
      case 3:
        return Integer.parseInt( answer.parameter( 3 ) );
      case 5:
        return Integer.parseInt( answer.parameter( 1 ) );
      default:
        return -1;
      }
    }
    catch ( NumberFormatException e )
    {
      return -1; // error
    }
  }

  /**
   * Returns a UPOS DateTime representation of a MFC DateTime parameter.
   * 
   * @param mfcDateTime the MFC DateTime parameter
   * @return a UPOS DateTime representation of the given MFC DateTime parameter
   */
  protected abstract String mapMfcDateTimeToUPOSDateTime( String mfcDateTime );

  public void getTotalizer( final int vatID, final int optArg, String[] data )
    throws JposException
  {
    checkGlobalConstraints();

    if ( data == null || data.length < 1 )
    {
      throw new JposException( 106,
        "an array of size 1 expected for parameter 'data'" );
    }

    // declared throws JposException
    data[0] = readTotalizer( vatID, optArg, totalizerType, contractorId );
    // if not an number - simply return what the printer had returned
    if ( configuredNormalizeTotalizers )
    {
      try
      {
        long totalizer = mapMFCPriceToUPOSPrice( Long.parseLong( data[0] ) );
        data[0] = Long.toString( totalizer );
      }
      catch ( NumberFormatException e )
      {
        logger.warn( "WARNING: returned totalizer is not an number literal - %s",
          e.getMessage() );
      }
    }

  }

  protected abstract String readTotalizer( int vatId, int optArg, int totalizerType, int contractorId )
    throws JposException;

  /**
   * Retrieves the VAT rate affiliated with the VAT number held in <code>vatID</code>.
   * 
   * @param vatID
   *            the VAT item for which the rate is to be retrieved.
   * @param optArgs
   *            the optional argument defined for the VAT item.
   * @param vatRate
   *            the <code>vatRate</code> is the VAT rate in 100's of a percent.
   * @throws JposException with any of the following jpos error codes:
   * <ul>
   * <li>JPOS_E_ILLEGAL: Function not supported by the physical device. No VAT table loaded, as
   * CapHasVatTable is false.</li>
   * <li>JPOS_E_EXTENDED: ErrorCodeExtended = JPOS_EFPTR_BAD_VAT: Invalid VAT item.</li>
   * <li>JPOS_E_FAILURE: The printer is unable to perform this function due to a mechanical
   * problem (for example, a paper feed failure).</li>
   * </ul>
   */
  public final void getVatEntry( final int vatID, final int optArgs, int[] vatRate )
    throws JposException
  {
    checkGlobalConstraints();
    if ( !getCapHasVatTable() )
    {
      // TODO: check when this is returned JPOS_E_NOSERVICE vs.
      // JPOS_E_ILLEGAL
      throw new JposException( 106,
        "getVatEntry() not supported due to CapHasVatTable" );
    }
    if ( !isSupportedVATCategory( vatID ) )
    {
      // JPOS_E_EXTENDED with extended code 217 for a VAT ID the subclass rejects.
      throw new JposException( 114,
        217, "getVatEntry(): not supported VAT ID: " + vatID );
    }

    vatRate[0] = readVatRate( vatID );
  }

  /**
   * reads the rate of the VAT(Value Added Taxes) defined by the given <code>vatID</code>. For
   * access conditions see documentation for <code>{@link #getVatEntry(int, int, int[])}</code>.
   * 
   * @param vatID
   *            the VAT category to be read
   * @return the rate of the VAT
   * @throws JposException
   *             a {@link JposException} with the JPOS/RCS codes
   *             <ul>
   *             <li>JPOS_E_FAILURE: If reading the VAT category was rejected by the fiscal printer
   *             </ul>
   */
  protected abstract int readVatRate( int vatID )
    throws JposException;

  /**
   * Prints a copy of the receipt for the last completed transaction.
   * 
   * @throws JposException
   *             if the CheckState() method indicates failure.
   */
  public final void printDuplicateReceipt()
    throws JposException
  {
    if ( !getCapDuplicateReceipt() )
    {
      throw new JposException( 106,
        "printDuplicateReceipt(): CapDuplicateReceipt is false" );
    }
    checkGlobalConstraints();
    checkState( 1 );

    if ( !duplicateReceipt )
    {
      throw new JposException( 106,
        "printDuplicateReceipt(): DuplicateReceipt is false - there is no buffered transaction to print; set it before performing orgin fiscal receipt." );
    }

    // The reprint happens only when an electronic journal supports it. Otherwise nothing is
    // printed, but the flag is still cleared below.
    if ( hasEJ() && electronicJournal().supportsLastReceiptReprinting() )
    {
      electronicJournal().reprintLastReceipt( lastFiscalReceiptType );
    }

    // reset flag
    duplicateReceipt = false;
  }

  /**
   * Creates and returns a command list containing the <code>EscSequences</code> that must be sent
   * to the <code>FiscalPrinter</code> for printDuplicateReceipt().
   * 
   * @see #printDuplicateReceipt()
   */
  protected List<EscSequence> preparePrintDuplicateReceipt()
  {
    return EMPTY_CMD_LIST;
  }

  /**
   * Prints one line of text in the document station printer.
   * 
   * @param documentLine
   *            A single text line that prints on the slip station.
   * @throws JposException
   *             a <code>JposException</code> with the following jpos error codes
   *             <ul>
   *             <li>JPOS_E_ILLEGAL - if the parameter <code>documentLine</code> is
   *             <code>null</code>, or the method is called at illegal times such as
   *             when the printer is not in FPTR_PS_FISCAL_DOCUMENT state, or if no
   *             document station is supported
   *             <li>JPOS_E_FAILURE - if the printer is unable to perform the function
   *             for some reason
   *             </ul>
   */
  public final void printFiscalDocumentLine( String documentLine )
    throws JposException
  {
    if ( !getCapSlpFiscalDocument() )
    {
      throw new JposException( 106,
        "printFiscalDocumentLine(): CapSlpFiscalDocument is false" );
    }
    if ( !hasDocStationSupport() )
    {
      throw new JposException( 106,
        "printFiscalDocumentLine(): document station functionality is not supported" );
    }
    if ( !getCapSlpPresent() )
    {
      throw new JposException( 106,
        "printFiscalDocumentLine(): CapSlpPresent is false" );
    }
    // The null check comes after the capability checks, so a missing capability is reported first.
    if ( documentLine == null )
    {
      throw new JposException( 106, "parameter is a null string" );
    }

    checkGlobalConstraints();
    checkState( 5 );
    docStation().printFiscalDocumentLine( documentLine );
  }

  /**
   * Prints one line of text in the printer. The printer must be in
   * FPTR_PS_FIXED_OUTPUT state or in one of the fiscal receipt states to print the text.
   * 
   * @param documentType
   *            the type of the document to print on.
   * @param lineNumber
   *            the line number (position) of the text when printed.
   * @param data
   *            the text to print.
   * @throws JposException if the checkstate() method indicates failure.
   */
  public final void printFixedOutput( final int documentType, final int lineNumber, String data )
    throws JposException
  {
    if ( data == null )
    {
      throw new JposException( 106, "parameter data is a null string" );
    }
    checkGlobalConstraints();
    // Allowed in fixed output and in any of the three fiscal receipt states.
    checkState( new int[] {
      6,
      2,
      3,
      4 } );

    List<EscSequence> cmdList = prepareFixedOutputCmds( documentType, lineNumber, data );

    // Sent without a following status check, unlike the end methods.
    cmdProcessor.process( cmdList );

  }

  /**
   * Creates the command list for printFixedOutput; empty by default.
   */
  protected List<EscSequence> prepareFixedOutputCmds( int documentType, int lineNumber, String data )
  {
    return EMPTY_CMD_LIST;
  }

  /**
   * Prints data on the specified stations(s). The printer must be in
   * FPTR_PS_NONFISCAL state, or in FPTR_PS_FISCAL_RECEIPT state with a generic,
   * cash-in or cash-out receipt.
   * 
   * @param station one of the following values: FPTR_S_JOURNAL - print on the journal
   *            FPTR_S_RECEIPT - print on the receipt station
   *            FPTR_S_JOURNAL_RECEIPT - print on both the journal and receipt
   *            stations
   *            FPTR_S_SLIP - print on the slip station
   * @param data text to print, as well as printer-specific control sequences
   * @throws JposException a <code>JposException</code> with the following codes:
   *           <ul>
   *           <li>JPOS_E_ILLEGAL - Function not supported by the physical device
   *           or the parameters are invalid.
   *           <li>JPOS_E_FAILURE - The printer is unable to perform this function
   *           due to a mechanical problem (for example, a paper feed failure).
   *           </ul>
   * @see #beginNonFiscal
   * @see #endNonFiscal
   */
  public final void printNormal( final int station, String data )
    throws JposException
  {
    // Station 3 prints on both journal and receipt, so it needs both CapRecPresent and
    // CapJrnPresent. Station 2 needs the receipt and 1 the journal.
    if ( !getCapRecPresent() && ( station == 3 ||
                                  station == 2 ) )
    {
      throw new JposException( 106,
        "print on receipt station refused due to CapRecPresent is false" );
    }
    if ( !getCapJrnPresent() && ( station == 3 ||
                                  station == 1 ) )
    {
      throw new JposException( 106,
        "print on journal station refused due to CapJrnPresent is false" );
    }
    // Station 4 is the slip.
    if ( !getCapSlpPresent() && ( station == 4 ) )
    {
      throw new JposException( 106,
        "print on slip station refused due to CapSlpPresent is false" );
    }

    if ( data == null )
    {
      throw new JposException( 106, "parameter is a null string" );
    }
    checkGlobalConstraints();
    // outside of non-fiscal mode printNormal is only allowed within
    // generic, cash-in and cash-out receipts
    if ( printerState != 9 )
    {
      checkState( 2 );

      if ( !( fiscalReceiptType == 3
        || fiscalReceiptType == 1
        || fiscalReceiptType == 2 ) )
      {
        throw new JposException( 106,
          "call printNormal() rejected due to fiscalReceiptType is not FPTR_RT_GENERIC or FPTR_RT_CASH_IN or FPTR_RT_CASH_OUT" );
      }
    }

    List<EscSequence> cmdList = preparePrintNormalCmds( printerState, fiscalReceiptType,
      station, separateLines( data ) );

    cmdProcessor.process( cmdList );
  }

  /**
   * @param printerState
   *            the current printer state
   * @param fiscalReceiptType
   *            the current fiscal receipt type
   * @param station
   *            one of: FPTR_S_JOURNAL: printer journal; FPTR_S_RECEIPT: printer receipt;
   *            FPTR_S_JOURNAL_RECEIPT: journal and receipt; FPTR_S_SLIP: printer slip;
   * @param data
   *            an array of lines parsed by {@link #separateLines(String)}
   */
  protected abstract List<EscSequence> preparePrintNormalCmds( final int printerState,
    final int fiscalReceiptType, final int station, String[] data );

  /**
   * The Periodic Totals Report prints the totals accumulated for each VAT rate, within a date
   * interval.
   * 
   * @param date1
   *            the starting date for the periodic report; must not be <code>null</code>.
   * @param date2
   *            the ending date for the periodic report; must not be <code>null</code>.
   * @throws JposException if a parameter is <code>null</code>, the printer state does not
   *         allow the report or the report could not be printed
   */
  public final void printPeriodicTotalsReport( String date1, String date2 )
    throws JposException
  {
    if ( date1 == null || date2 == null )
    {
      throw new JposException( 106, "parameter is a null string" );
    }

    checkGlobalConstraints();
    checkState( 1 );
    // The state is set to FPTR_PS_REPORT before the command is sent. It returns to monitor only
    // when the device no longer reports an open report.
    makePrinterStateTransition( 10 );

    EscSequence cmd;

    StringBuilder startDate = new StringBuilder( 8 ), endDate = new StringBuilder( 8 );

    // dates in DD/MM/YY format
    startDate.append( date1.substring( 0, 2 ) ).append( "/" ).append( date1.substring( 2, 4 ) ).append( "/" ).append(
      date1.substring( 6, 8 ) );

    endDate.append( date2.substring( 0, 2 ) ).append( "/" ).append( date2.substring( 2, 4 ) ).append( "/" ).append(
      date2.substring( 6, 8 ) );

    if ( performSoftCopy )
    {

      cmd = cmdCreator().createREPORT_TOTAL_DATE2DATE( startDate.toString(),
        endDate.toString(), "16" );
    }
    else
    {
      cmd = cmdCreator().createREPORT_TOTAL_DATE2DATE( startDate.toString(), endDate.toString() );

    }

    List<MFC.Answer> answerList = cmdProcessor.processSynchronWithoutErrorCheck( cmd );

    if ( !mfc.fiscalStatus().reportOpened() )
    {
      makePrinterStateTransition( 1 );
    }
    // look for errors and inform about them
    JposException e = createJposExceptionFrom( answerList );
    if ( e != null )
    {
      throw e;
    }

    checkSpecialErrorSituations();

    // The soft copy file is written only when no error was found in the answers.
    if ( performSoftCopy )
    {
      // write soft copy file
      writeSoftCopyFile( softCopyFileName );
    }

  }

  /**
   * Always rejected; power loss reports are not supported.
   */
  public final void printPowerLossReport()
    throws JposException
  {
    throw new JposException( 106,
      "printPowerLossReport() method is not supported due to CapPowerLossReport is false" );
  }

  /**
   * Maps prices in UPOS format to prices in MFC format.
   * 
   * @param price a price formated as defined by UPOS
   * @return the supplied price formated as expected by MFC
   */
  protected abstract long mapUPOSPriceToMFCPrice( final long price );

  /**
   * Maps prices in MFC format to prices in UPOS format.
   * 
   * @param price a price formated as expected by MFC
   * @return the supplied price formated as defined by UPOS
   */
  protected abstract long mapMFCPriceToUPOSPrice( final long price );

  /**
   * Maps quantities in UPOS format to quantities in MFC format.
   * 
   * @param quantity a quantity formatted as defined by UPOS
   * @return the supplied quantity formated as expected by MFC
   */
  protected abstract int mapUPOSQuantityToMFCQuantity( final int quantity );

}
