package com.wn.retail.jpos113.fiscal;

import com.wn.log.WNLogger;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;

import jpos.JposException;
import jpos.events.ErrorEvent;
import jpos.services.FiscalPrinterService113;

public abstract class WNFiscalPrinter implements FiscalPrinterService113, FiscalPrinterEventListener
{
  // The state of this service instance
  private MFC                     mfc              = null;
  private CmdProcessor            cmdProcessor     = null;
  private final WNLogger          logger;

  /** empty command sequence list */
  public static final List<EscSequence> EMPTY_CMD_LIST   = new ArrayList<EscSequence>( 0 );
  private boolean             printRecVoidHasBeenCalledBefore = false;
  
  private boolean             claimed                         = false;
  private boolean             deviceEnabled                   = false;
  private int                 powerNotify                     = 0;
  private int                 powerState                      = 2000;
  private int                 printerState                    = 1;
  private String              additionalHeader                = null;
  private int                 contractorId                    = 3;
  private boolean             checkTotal                      = true;
  private int                 fiscalReceiptStation            = 1;
  private int                 fiscalReceiptType               = 4;
  /**
   * Fields initialise in declaration order, so this starts at the value of fiscalReceiptType, 4.
   */
  private int                 lastFiscalReceiptType           = fiscalReceiptType;
  private boolean             duplicateReceipt                = false;
  private String              postLine                        = null;
  private String              preLine                         = null;
  private int                 slipSelection                   = 1;
  private String              predefinedPaymentLines          = "";
  private AsyncErrorStatus    asyncError                      = AsyncErrorStatus.NO_ASYNC_ERROR;
  private boolean             trainingModeActive              = false;
  private FiscalHeader        fiscalHeader                    = null;
  private FiscalTrailer       fiscalTrailer                   = null;
  private long                currentReceiptTotal             = 0;
  private int                 fiscalStateBeforeFiscalDocument;
  /**
   * Volatile so that a value written on another thread is seen here; reset to 0 in
   * clearMFCErrorStates.
   */
  private volatile int        mfError                         = 0;

  /**
   * Cleared in clearError.
   */
  HashMap<Long, Deque<long[]>> prevAdjustments = new HashMap<Long, java.util.Deque<long[]>>();

  
  //---------------------------------------------------------------------------

  public abstract boolean getCapPercentAdjustment() throws JposException;

  public abstract boolean getCapPositiveAdjustment() throws JposException;

  public final boolean    getCapPowerLossReport()
                            throws JposException
  {
    return false;
  }
  
  public abstract int     getCapPowerReporting() throws JposException;

  public final boolean    getCapPredefinedPaymentLines()
                            throws JposException
  {
    return false;
  }

  public abstract boolean   getCapReceiptNotPaid() throws JposException;

  public abstract boolean getCapRecEmptySensor() throws JposException;

  public abstract boolean getCapRecNearEndSensor() throws JposException;

  public abstract boolean getCapRecPresent() throws JposException;

  public abstract boolean getCapRemainingFiscalMemory() throws JposException;

  public abstract boolean getCapReservedWord() throws JposException;

  public abstract boolean getCapSetHeader() throws JposException;

  public abstract boolean getCapSetPOSID() throws JposException;

  public abstract boolean getCapSetStoreFiscalID() throws JposException;

  public boolean getCapSetTrailer() throws JposException
  {
    return false;
  }

  public abstract boolean getCapSetVatTable() throws JposException;

  public abstract boolean getCapSlpEmptySensor() throws JposException;

  public final boolean getCapSlpFiscalDocument() throws JposException
  {
    // Fiscal documents are available only where a slip station exists.
    return getCapSlpPresent();
  }

  public abstract boolean getCapSlpFullSlip() throws JposException;

  public abstract boolean getCapSlpNearEndSensor() throws JposException;

  public abstract boolean getCapSlpPresent() throws JposException;

  public abstract boolean getCapSlpValidation() throws JposException;

  public abstract boolean getCapSubAmountAdjustment()
                            throws JposException;

  public abstract boolean   getCapSubPercentAdjustment()
                            throws JposException;

  public abstract boolean getCapSubtotal() throws JposException;

  public boolean          getCapTrainingMode()
                            throws JposException
  {
    return false;
  }
  
  public abstract boolean  getCapValidateJournal()
                             throws JposException;

  public abstract boolean getCapXReport() throws JposException;

  public final int getOutputID() throws JposException
  {
    return cmdProcessor.getOutputID();
  }
  
  public final int getPowerNotify() throws JposException
  {
    return powerNotify;
  }
  
  public final void setPowerNotify( int notification ) throws JposException
  {
    // PowerNotify may only change while the device is disabled.
    if( deviceEnabled )
    {
      throw new JposException( 106, "device enabled" );
    }
    // PN_ENABLED is refused without power reporting before the value range is checked.
    if( getCapPowerReporting() == 0 && notification == 1 )
    {
      throw new JposException( 106, "CapPowerReporting is false" );
    }
    if( notification != 1 && notification != 0 )
    {
      throw new JposException( 106, "invalid PowerNotify value; PN_ENABLED/PN_DISABLED allowed" );
    }
    powerNotify = notification;
  }

  public final int    getPowerState() throws JposException
  {
    return powerState;
  }
  
  public final int getAmountDecimalPlace()
                          throws JposException
  {
    checkGlobalPropertyConstraint( 3 );
    return amountDecimalPlaces();
  }

  public int getAmountDecimalPlaces()
          throws JposException
  {
    // Delegates so that the property constraint check always applies.
    return getAmountDecimalPlace();
  }

  protected abstract int amountDecimalPlaces();


  public final boolean    getAsyncMode() throws JposException
  {
    return cmdProcessor.getAsyncMode();
  }
  
  public final void setAsyncMode( boolean asyncMode ) throws JposException
  {
    cmdProcessor.setAsyncMode( asyncMode );
  }

  public final boolean    getCheckTotal()
                            throws JposException
  {
    if( !getCapCheckTotal() ) 
    { 
      throw new JposException( 106, "CapCheckTotal is false" );
    } 
    return checkTotal;
  }
  
  public final void       setCheckTotal( boolean check_total_value )
                                    throws JposException
  {
    if( !getCapCheckTotal() ) 
    { 
      throw new JposException( 106, "CapCheckTotal is false" );
    } 
    this.checkTotal = check_total_value;
  }

  public abstract int getCountryCode() throws JposException;

  public final boolean getCoverOpen() throws JposException
  {
    // Without a cover sensor, false is returned before the property constraint is checked.
    if( !getCapCoverSensor() ) { return false; }
    checkGlobalPropertyConstraint( 3 );
    return mfc.printerStatus().coverOpened();
  }

  public final boolean    getDayOpened() throws JposException
  {
    checkGlobalPropertyConstraint( 3 );
    return fiscalDayOpened();
  }

  public abstract int getDescriptionLength() throws JposException;

  public final boolean getDuplicateReceipt()
                            throws JposException
  {
    if( !getCapDuplicateReceipt() ) 
    { 
      throw new JposException( 106, "CapDuplicateReceipt is false" );
    }
    return duplicateReceipt;
  }
  
  public final int        getErrorLevel() throws JposException
  {
    return asyncError.errorLevel();
  }
  
  public final int        getErrorOutID() throws JposException
  {
    return asyncError.errorOutputID();
  }
  
  public final int        getErrorState() throws JposException
  {
    return asyncError.errorState();
  }
  
  public final int        getErrorStation() throws JposException
  {
    return asyncError.errorStation();
  }
  
  public final String     getErrorString() throws JposException
  {
    return asyncError.errorString();
  }
  
  public final boolean    getFlagWhenIdle() throws JposException
  {
    return cmdProcessor.getFlagWhenIdle();
  }
  
  public final void       setFlagWhenIdle( boolean flag )
                            throws JposException
  {
    // In command processor state 2, the flag stays false and status update 1001 is fired instead.
    if( flag == true && cmdProcessor().getState().is( 2 ) )
    {
      // do not set flag true if busy
      cmdProcessor.setFlagWhenIdle( false );
      cmdProcessor.fireStatusUpdateEvent( 1001 );
    }
    else
    {
      cmdProcessor.setFlagWhenIdle( flag );
    }
  }

  public final boolean    getJrnEmpty()
                            throws JposException
  {
    checkGlobalPropertyConstraint( 3 );
    // The constraint is checked before the capability here, unlike getCoverOpen.
    if( !getCapJrnPresent() ) { return false; }
    return mfc.printerStatus().journalEnd();
  }
  
  public final boolean getJrnNearEnd()
                            throws JposException
  {
    checkGlobalPropertyConstraint( 3 );
    if( !getCapJrnPresent() ) { return false; }
    return mfc.printerStatus().journalNearEnd();
  }
  
  public final int getMessageLength()
                          throws JposException
  {
    return prepareMessageLength( printerState );
  }
  
  protected abstract int prepareMessageLength( int state );

  public abstract int getNumHeaderLines() throws JposException;

  public abstract int getNumTrailerLines() throws JposException;

  public abstract int getNumVatRates() throws JposException;

  public final String     getPredefinedPaymentLines()
                            throws JposException
  {
    if( !getCapPredefinedPaymentLines() ) 
    { 
      throw new JposException( 106, "not supported due to getCapPredefinedPaymentLines()" );
    }
    return predefinedPaymentLines ;
  }
  
  public final int getPrinterState() throws JposException 
  {
    return printerState;
  }

  public abstract int getQuantityDecimalPlaces() throws JposException;

  public abstract int getQuantityLength() throws JposException;

  
  public final boolean getRecEmpty() throws JposException
  {
    checkGlobalPropertyConstraint( 3 );
    if( !getCapRecPresent() ) { return false; }
    return mfc.printerStatus().receiptEnd();
  }
  
  public final boolean getRecNearEnd()
                            throws JposException 
  {
    checkGlobalPropertyConstraint( 3 );
    if( !getCapRecPresent() ) { return false; }
    return mfc.printerStatus().receiptNearEnd();
  }
  
  public final int        getRemainingFiscalMemory() throws JposException
  {
    checkGlobalPropertyConstraint( 3 );
    List<MFC.Answer> answerList = cmdProcessor.processSynchronWithoutErrorCheck( cmdCreator().createTEST_MFMEM() );
    MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer( answerList, "no answer received from MFC" );
		// The free block count arrives as two bytes, high byte 5 and low byte 6, each masked to
		// 0..255. For example, 0x01 and 0x2C give 256 + 44 = 300, so the result is always in
		// 0..65535.
		int freeBlocks = (int)answer.answerByte( 6 ) & 0xff;
		freeBlocks += ((int)answer.answerByte( 5 ) & 0xff) * 256;
		return freeBlocks;
  }

  public abstract String getReservedWord() throws JposException;

  public final boolean getSlpEmpty() throws JposException
  {
    checkGlobalPropertyConstraint( 3 );
    if( !getCapSlpEmptySensor() ) { return false; }
    // Empty means no document is inserted.
    return !mfc.printerStatus().docInserted();
  }

  public final boolean getSlpNearEnd() throws JposException
  {
    checkGlobalPropertyConstraint( 3 );
    if( !getCapSlpNearEndSensor() ) { return false; }
    // Near end means the inserted document cannot be printed on.
    return !mfc.printerStatus().docPossibleToPrint();
  }
  
  public final int getSlipSelection() throws JposException
  {
    checkGlobalPropertyConstraint( 3 );
    return slipSelection;
  }

  public final void setSlipSelection( int slipKindDocument )
                        throws JposException
  {
    checkGlobalPropertyConstraint( 3 );
    if( !isSupportedSlipKindDocument( slipKindDocument ) )
    {
      throw new JposException( 106, "document kind is not supported: " + slipKindDocument );
    }
    slipSelection = slipKindDocument;
  }

  protected abstract boolean isSupportedSlipKindDocument( int slipKind );

  public final boolean    getTrainingModeActive()
                            throws JposException
  {
    checkGlobalPropertyConstraint( 3 );
    return trainingModeActive;
  }

  public final void beginFiscalDocument( int documentAmount )
                        throws JposException
  {
    if( !getCapSlpFiscalDocument() )
    {
      throw new JposException( 106, "beginFiscalDocument(): CapSlpFiscalDocument is false" );
    } 
    if( !hasDocStationSupport() ) 
    {
      throw new JposException( 106, "beginFiscalDocument(): document station functionality is not supported" );
    }
    if( !getCapSlpPresent() ) 
    {
      throw new JposException( 106, "beginFiscalDocument(): CapSlpPresent is false" );
    }
    checkGlobalConstraints();
    checkNotState( 5 );
    // The fiscal day is opened without printing a header when a document is begun outside an open
    // day.
    if( !fiscalDayOpened() ) { openFiscalDay( false ); } // open day automatically
    docStation().beginFiscalDocument( mapUPOSPriceToMFCPrice( documentAmount ), fiscalReceiptType );
    if( mfc.fiscalStatus().documentOpened() )
    {
      // The state before the document is saved just before switching to fiscal document state.
      fiscalStateBeforeFiscalDocument = printerState;
      makePrinterStateTransition( 5 );
      // Lines set before the document do not carry into it.
      preLine = null;
      postLine = null;
    } 
    else
    {
      throw new JposException( 111, "fiscal document state has not been enabled - fiscal document could not be opened" );
    }
  }
  
  protected abstract List<EscSequence> prepareBeginDayCmds( boolean printHeader, FiscalHeader fiscalHeader, FiscalTrailer fiscalTrailer );

  protected abstract List<EscSequence> prepareBeginReceiptCmds( boolean printHeader
                                                              , int station
                                                              , int theFiscalReceiptType
                                                              , String[] additionalHeaderLines 
                                                              , int theContractorId );

  public final void beginFiscalReceipt( boolean printHeader )
                        throws JposException
  {
    checkGlobalConstraints();
    checkState( 1 );
    // The total is reset before the day is opened, so it is zero even if opening the day or
    // receipt fails.
    currentReceiptTotal = 0;
    if( !fiscalDayOpened() )
    {
      checkDayBeginConstraints();
      openFiscalDay( printHeader );
    }
    checkReceiptBeginConstraints();
    List<MFC.Answer> answerList = cmdProcessor.processSynchronWithoutErrorCheck( 
                                                       prepareBeginReceiptCmds( printHeader, fiscalReceiptStation, fiscalReceiptType, separateLines( additionalHeader ), contractorId ) );
    // This is recorded before the open is verified, so it changes even when the receipt could not
    // be opened.
    lastFiscalReceiptType = fiscalReceiptType;
    // Success is judged from the MFC fiscal status, not from the answers; the answers only supply
    // a more specific exception when there is one.
    if( !mfc.fiscalStatus().receiptOpended() )
    {
      JposException e = createJposExceptionFrom( answerList );
      if( e != null ) { throw e; }
      throw new JposException( 111, "receipt could not be opened" );
    }
    // Lines set before this receipt do not carry into it.
    preLine = null;
    postLine = null;
    // Errors are traced only when more than one answer came back.
    if( answerList.size() > 1 ) { traceMFErrorsFrom( answerList ); }
    checkSpecialErrorSituations();
    makePrinterStateTransition( 2 );
    // This is reset only after the receipt is open and the state has changed.
    printRecVoidHasBeenCalledBefore = false;
  }

  protected void checkReceiptBeginConstraints() throws JposException
  {
    // empty
  }

  protected void checkDayBeginConstraints() throws JposException
  {
    // empty
  }

  private void openFiscalDay( boolean printHeader ) throws JposException
  {
    List<MFC.Answer> answerList = cmdProcessor.processSynchronWithoutErrorCheck( prepareBeginDayCmds( printHeader, fiscalHeader, fiscalTrailer ) );
    if( !mfc.fiscalStatus().dayOpened() ) 
    { 
      JposException e = createJposExceptionFrom( answerList );
      if( e != null ) { throw e; }
      throw new JposException( 111, "fiscal day could not be opened" ); 
    }
    if( answerList.size() > 1 ) { traceMFErrorsFrom( answerList ); }
    // The electronic journal starts its day only after the subclass also reports the day as open.
    if( fiscalDayOpened() && hasEJ() )
    {
      electronicJournal().beginFiscalDay();
    }
  }
  
  protected abstract boolean fiscalDayOpened();

  public final void beginFixedOutput( int station, int documentType )
                        throws JposException
  {
    checkGlobalConstraints();
    checkState( 1 );
    if( !getCapFixedOutput() ) 
    { 
      throw new JposException( 106, "not supported as CapFixedOutput is false" );
    } 
    // Stations 2 and 3 print on the receipt.
    if( !getCapRecPresent() && (station == 3 || station == 2) ) 
    { 
      throw new JposException( 106, "print on receipt station refused due to CapRecPresent is false" );
    }
    // Stations 1 and 3 print on the journal.
    if( !getCapJrnPresent() && (station == 3 || station == 1) ) 
    { 
      throw new JposException( 106, "print on journal station refused due to CapJrnPresent is false" );
    }
    if( !getCapSlpPresent() && station == 4 ) 
    { 
      throw new JposException( 106, "print on slip station refused due to CapSlpPresent is false" );
    }
    if( !supportedFixedOutputStation( station ) )
    {
      throw new JposException( 106, "station not supported for fixed outout: " + station );
    }
    if( !supportedFixedDocumentType( documentType) )
    {
      throw new JposException( 106, "document type not supported: " + documentType );
    }
    // The paper check asks the device, so it runs only after all capability and argument checks
    // have passed.
    if( station == 4 && !mfc.printerStatus().docPossibleToPrint() ) 
    { 
      throw new JposException( 114, 204, "slip paper is not inserted" );
    }
    checkBeginFixedOutputConstraint( station, documentType );
    List<MFC.Answer> answerList = cmdProcessor.processSynchronWithoutErrorCheck( 
        prepareBeginFixedOutputCmds( station, documentType ) );
    // Fixed output runs as an open receipt, so the receipt status confirms it began.
    if( !mfc.fiscalStatus().receiptOpended() )
    {
      JposException e = createJposExceptionFrom( answerList );
      if( e != null ) { throw e; }
      throw new JposException( 111, "receipt could not be opened" );
    }
    if( answerList.size() > 1 ) { traceMFErrorsFrom( answerList ); }
    checkSpecialErrorSituations();
    makePrinterStateTransition( 6 );
  }

  protected void checkBeginFixedOutputConstraint( int station, int documentType )
                  throws JposException
  {
    // empty
  }

  protected boolean supportedFixedOutputStation( int station )
  {
    // Fixed output is refused for every station unless a subclass overrides this.
    return false;
  }
  
  protected boolean supportedFixedDocumentType( int documentType )
  {
    // Fixed output is refused for every document type unless a subclass overrides this.
    return false;
  }
  
  protected List<EscSequence> prepareBeginFixedOutputCmds( int station, int documentType )
  {
    return EMPTY_CMD_LIST;
  }
  
  public final void beginInsertion( int timeout ) throws JposException
  {
    if( !hasDocStationSupport() ) 
    {
      throw new JposException( 106, "beginInsertion(): document station functionality is not supported" );
    }
    if( !getCapSlpPresent() ) 
    {
      throw new JposException( 106, "beginInsertion(): CapSlpPresent is false" );
    }
    // Negative values other than -1, the JavaPOS wait-forever value, are rejected; zero is
    // accepted.
    if( timeout < 0 && timeout != -1 )
    {
      throw new JposException( 106, "beginInsertion(): illegal timeout value: " + timeout );
    }
    checkGlobalConstraints();
    docStation().beginInsertion( timeout );
  }
  
  public final void beginItemList(int vatid)
                       throws JposException
  {
    // Item lists are never supported; this always throws.
    throw new JposException( 106, "beginItemList() method is not supported due to CapItemList is false" );
  }
  
  public final void beginNonFiscal() throws JposException
  {
    if( !getCapNonFiscalMode() )
    {
      throw new JposException( 106, "CapNonFiscalMode is false" );
    }
    checkGlobalConstraints();
    checkState( 1 );
    List<MFC.Answer> answerList = cmdProcessor.processSynchronWithoutErrorCheck( prepareBeginNonFiscalCmds() );
    // The subclass status, not the answers, decides whether the ticket opened.
    if( !nonFiscalTicketOpened() ) 
    { 
      JposException e = createJposExceptionFrom( answerList );
      if( e != null ) { throw e; }
      throw new JposException( 111, "starting non fiscal ticket failed" );
    }
    if( answerList.size() > 1 ) { traceMFErrorsFrom( answerList ); }
    checkSpecialErrorSituations();
    makePrinterStateTransition( 9 );
  }

  protected abstract List<EscSequence> prepareBeginNonFiscalCmds();

  protected abstract boolean nonFiscalTicketOpened();
  
  public final void beginRemoval( int timeout ) throws JposException
  {
    if( !hasDocStationSupport() ) 
    {
      throw new JposException( 106, "beginRemoval(): document station functionality is not supported" );
    }
    if( !getCapSlpPresent() ) 
    {
      throw new JposException( 106, "beginRemoval(): CapSlpPresent is false" );
    }
    // Negative values other than -1, the JavaPOS wait-forever value, are rejected; zero is
    // accepted.
    if( timeout < 0 && timeout != -1 )
    {
      throw new JposException( 106, "beginRemoval(): illegal timeout value: " + timeout );
    }
    checkGlobalConstraints();
    docStation().beginRemoval( timeout );
  }

  public final void beginTraining() throws JposException
  {
    if( !getCapTrainingMode() )
    {
      throw new JposException( 106, "beginTraining() method is not supported due to CapTrainingMode is false" );
    }
    checkGlobalConstraints();
    checkState( 1 );
    cmdProcessor().processSynchron( prepareBeginTrainingCmds() );
    // The flag comes from the device status, so it stays false when activation did not take
    // effect.
    trainingModeActive = mfc.fiscalStatus().trainingMode();
    if( !trainingModeActive )
    {  
      throw new JposException( 111,  "beginTraining(): training mode could not be activated" );
    }
  }

  protected List<EscSequence> prepareBeginTrainingCmds()
  {
    return EMPTY_CMD_LIST;
  }

  public final void clearError() throws JposException
  {
    checkGlobalConstraints();
    // Stored adjustments and the void flag are discarded before the device is reset.
    prevAdjustments.clear();
    printRecVoidHasBeenCalledBefore = false;
    mfc.reset();
    clearMFCErrorStates();
    updatePrinterState();
    // This runs after the reset, the error clearing and the state update, so adjustments and the
    // void flag are already cleared when the exception is thrown.
    if( mfc.fiscalStatus().cmdInterrupted()
      || mfc.fiscalStatus().printoutInterrupted()
      || mfc.fiscalStatus().blocked()
      || resetInProcess()
      )
    {
      throw new JposException( 111, "clearError(): transition to monitor state not possible due to MFC fiscal states:" + mfc.fiscalStatus() );
    }
  }  
  
  private void clearMFCErrorStates() throws JposException
  {
    // The MF error is cleared before the reset commands, so errors from them are not mixed with
    // older ones.
    mfError = 0;
    List<MFC.Answer> answerList = cmdProcessor.processSynchronWithoutErrorCheck( prepareResetPrinterCmds() );
    // refresh the EJ content after the reset while the fiscal day is open
    if( hasEJ() && mfc.fiscalStatus().dayOpened() ) 
    {
      electronicJournal().updateEJContent(); 
    }
    if( hasDocStationSupport() ) { docStation().reset(); }
    if( !mfc.fiscalStatus().cmdInterrupted()
      && !mfc.fiscalStatus().printoutInterrupted()
      && !mfc.fiscalStatus().blocked() 
      && !mfc.fiscalStatus().documentOpened() 
      && !ejmemDataPending()
      && !mfc.fiscalStatus().receiptOpended()
      && !mfc.fiscalStatus().reportOpened() 
      && !resetInProcess()
      ) 
    {
      // Monitor state is entered only when nothing is interrupted, blocked, open or pending;
      // otherwise the printer state is left unchanged.
      makePrinterStateTransition( 1 );
    }
    trainingModeActive = mfc.fiscalStatus().trainingMode();
    // The state transition and training flag above are already applied even if an MF error is
    // thrown below.
    if( answerList.size() > 0 ) 
    {
      // MF error 82 is only logged, every other MF error is thrown
      MFC.ESCmAnswer errorAnswer = extractMFErrorFrom( answerList );
      if( errorAnswer != null )
      {
        if( errorAnswer.mfError() != 82 ) 
        { 
          throw createJposException( errorAnswer ); 
        } 
        else
        {
          logger.warn( "MF error detected an ignored: %s", WNFiscalPrinter.mfErrorString( errorAnswer.mfError() ) );
        }
      }
    }
    checkSpecialErrorSituations();
    performResetPostOperations();
  }
  
  protected void performResetPostOperations()
  {
    // empty
  }
  
  protected boolean ejmemDataPending()
  {
    return mfc.fiscalStatus().ejmemDataPending();
  }
  
  public final void clearOutput() throws JposException 
  {
    // The closed check comes before the claimed check, so a closed device reports 101, not 103.
    if( cmdProcessor().getState().is( 1 ) )
    {
      throw new JposException( 101, "device closed" );
    }
    if( !claimed )
    {
      throw new JposException( 103, "device not claimed" );
    }
    cmdProcessor.clearCmdQueue();
    // Only ErrorEvents are dropped; other queued events are still delivered.
    cmdProcessor.clearEventQueue( new QueueBackgroundProcessor.Selector() {
      public boolean isSelected( Object obj )
      {
        return (obj instanceof ErrorEvent);
      }
    } );
  }
}
