package com.wn.retail.jpos113.fiscal;

import com.wn.log.WNLogger;

import java.util.List;

import jpos.JposConst;
import jpos.JposException;

/**
 * Base class to implement EJ support as requested by the {@link ElectronicJournal} interface for FFC devices.
 * <p>
 * This class derives from {@link ElectronicJournalTH} and adds reprinting by date/time, medium initialization
 * and EJ status queries.
 */
public abstract class ElectronicJournalFFC extends ElectronicJournalTH
{
  /// status bit: EJ medium is initialized
  public static final int MEDIUM_INITIALIZED = 1;    
  /// status bit: EJ medium is present
  public static final int MEDIUM_PRESENT     = 2048;
  /// status bit: EJ medium is valid
  public static final int MEDIUM_VALID       = 16384;
  /// status bit: EJ medium is authorized
  public static final int MEDIUM_AUTHORIZED  = 32768;

  
  
  /**
   * Create a new EJ controlling class and assigns it to the given MFC command processor.
   *
   * @param cmdProcessor a running MFC command processor instance (not null checked)
   * @param logger logger for this EJ usage (not null checked)
   */
  public ElectronicJournalFFC( final CmdProcessor cmdProcessor, final WNLogger logger )
  {
    super( cmdProcessor, logger );
  }

  
  
  /**
   * Creates and returns the needed EJ command creator for this device.
   *
   * @return EJ command creator
   */
  @Override
  protected final EJCmdCreatorTH ejCmdCreatorTH()
  {
    return ejCmdCreatorTH230();
  }
  
  
  /**
   * Creates and returns a new EJCmdCreatorTH230 instance.
   * This method is for ease of derivations to implement different EJCmdCreatorTH230 instances
   *
   * @return EJ command creator EJCmdCreatorTH230 for this device
   */
  protected abstract EJCmdCreatorTH230 ejCmdCreatorTH230() ;
  
  
  
  /**
   * Reprints the tickets between two UPOS date/time values.
   *
   * @param startDateIn UPOS date/time to start the reprint from
   * @param endDateIn UPOS date/time to end the reprint at
   * @param ticketTypeIn ticket types to be reprinted
   * @throws JposException in case of communication failures or wrong parameters
   */
  public final void reprintTicketsByDateTime( final String  startDateIn,
                                              final String  endDateIn,
                                              final int     ticketTypeIn ) 
    throws JposException
  {  
    cmdProcessor.processSynchron
    (
     ejCmdCreatorTH230().createEJ_REPRINT_TICKET2TICKET_BY_DATE
     (
      FFCDateTimeFormatter.mapUPOSDateTimeToMFCDateTime(startDateIn),
      FFCDateTimeFormatter.mapUPOSDateTimeToMFCDateTime(endDateIn), 
      mapTicketType(ticketTypeIn)
     )
    );
  }

  
  @Override
  protected String mapTicketType( final int ticketTypeIn ) 
  {
    // The ticket type is sent as lower-case hex without padding, for example 10 becomes "a" and
    // 255 becomes "ff".
    return Integer.toHexString( ticketTypeIn );
  }


  
  /**
   * Initializes the EJ medium.
   *
   * @throws JposException EJ protocol related failure
   */
  public final void initMedium()
    throws JposException 
  {
    cmdProcessor.processSynchron
    (
     ejCmdCreatorTH230().createEJ_INIT_MEDIUM() 
    );
  }


  
  /**
   * Initializes the EJ medium with the given free space value.
   *
   * @param sizeIn free space value passed to the device
   * @throws JposException EJ protocol related failure
   */
  public final void initMedium( final int  sizeIn )
    throws JposException 
  {
    cmdProcessor.processSynchron
    (
     ejCmdCreatorTH230().createEJ_INIT_MEDIUM( Integer.toString(sizeIn) ) 
    );
  }


  
  /**
   * Queries the EJ status.
   * The result is a 16 bit word built from the answer bytes 7 (high byte) and 8 (low byte);
   * see the MEDIUM_... constants for its bits.
   *
   * @return the EJ status word
   * @throws JposException EJ protocol related failure
   */
  public final int fetchEJStatus()
    throws JposException 
  {
    final List<MFC.Answer> answerList = cmdProcessor.processSynchron
    (
     ejCmdCreatorTH230().createEJ_GET_STATUS()
    );

    final MFC.ESCsAnswer escsAnswer = CmdProcessor.lastESCsAnswer( answerList, "fetchEJStatus() failed: no ESCs answer received for EJ_GET_STATUS" );    
    if( (escsAnswer.hasParameters()) && (escsAnswer.parameterCount() >= 1) )
    {
      // A first parameter that is not exactly 2 characters long is treated as a wrong answer.
      if( escsAnswer.parameter(0).length() == 2 )
      {
        // Masking with 0xff stops negative bytes from being sign-extended. For example, bytes 0x88
        // and 0x01 give 34817, which is MEDIUM_AUTHORIZED plus MEDIUM_PRESENT plus
        // MEDIUM_INITIALIZED.
        final int   medium  =  (escsAnswer.answerByte(7) & 0xff) * 256 + (escsAnswer.answerByte(8) & 0xff); 
        return medium;
      }
    }
    throw new JposException( JposConst.JPOS_E_FAILURE,
        "fetchEJStatus failed: wrong ESCs answer received for EJ_GET_STATUS" );    
  }
  
  
}  // end of class
