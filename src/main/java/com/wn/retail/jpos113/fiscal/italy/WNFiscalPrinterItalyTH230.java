package com.wn.retail.jpos113.fiscal.italy;

import com.wn.log.WNLogger;
import com.wn.log.WNLoggerFactory;
import com.wn.retail.jpos113.fiscal.CmdProcessor;
import com.wn.retail.jpos113.fiscal.CmdSet;
import com.wn.retail.jpos113.fiscal.ElectronicJournal;
import com.wn.retail.jpos113.fiscal.EscSequence;
import com.wn.retail.jpos113.fiscal.FirmwareVersion;
import com.wn.retail.jpos113.fiscal.MFC;
import com.wn.retail.jpos113.fiscal.PrinterSeqCreatorTH230;

import java.util.ArrayList;
import java.util.List;

import jpos.JposException;

/**
 * JavaPOS fiscal printer service implementation for the Italy specific TH230 printer
 * with electronic journal.
 *
 * This class contains functionality for TH230 printer specific properties and electronic
 * journal actions.
 * Concrete country specific details are implemented by the superclass WNFiscalPrinterItaly.
 */
public class WNFiscalPrinterItalyTH230 extends WNFiscalPrinterItaly {

	/**
	 * Maximum line width for printing.
	 */
	static final int PRINT_LINE_WIDTH = 44;
	/**
	 * Line width for "free print" content when fiscal memory usage is restricted.
	 */
	static final int FREEPRINT_RESTRICTED_LINE_WIDTH = 41;

	private final CmdSetItalyTH230 cmdSet;
	private final CmdCreatorItalyTH230 cmdCreator;
	private final EJCmdCreatorTH230Italy ejCmdCreator;

	/**
	 * Instance of the TH230 electronic journal implementation,
	 * initialized/created on first use.
	 */
	private ElectronicJournalTH230Italy electronicJournal = null;

	/**
	 * Caches the last <code>FiscalStatus</code> for detecting changes for DirectIO events
	 */
	private MFC.FiscalStatus lastFiscalStatus = new MFC.FiscalStatus((byte)0,(byte)0);
	
	/**
	 * Set if a negative ticket was requested for the actual fiscal receipt.
	 */
	private boolean negativeTicketRequested;
	
	private final WNLogger logger;

	
	/** 
	 * Creates a <code>WNFiscalPrinterItalyTH230</code> object.
	 * @param autodetectedFirmwareVersion The firmware version auto-detected for
	 * the device configured for this logical device service instance.
	 * @param loggerBaseName The log device name for this port driver instance 
	 */
	public WNFiscalPrinterItalyTH230(final FirmwareVersion autodetectedFirmwareVersion, final String loggerBaseName) { 
		this( new CmdSetItalyTH230( autodetectedFirmwareVersion ), loggerBaseName); 
	}
	
	/**
	 * Creates a <code>WNFiscalPrinterItalyTH230</code> object.
	 */
	public WNFiscalPrinterItalyTH230(final String loggerBaseName) { 
		// Used when no firmware version was detected; the default Italy firmware version decides
		// the command set.
		this( FirmwareVersion.DefaultItalyFirmwareVersion, loggerBaseName);
	}
	
	/**
	 * Internal used constructor (especially to override method {@link #cmdSet()}
	 * returning the appropriate command set).
	 */
	WNFiscalPrinterItalyTH230(final CmdSetItalyTH230 cmdSet, final String loggerBaseName) {
		super(loggerBaseName);
		this.logger = WNLoggerFactory.getLogger(loggerBaseName, WNFiscalPrinterItalyTH230.class.getSimpleName());
		this.cmdSet = cmdSet;
		this.cmdCreator = new CmdCreatorItalyTH230(this.cmdSet);
		this.ejCmdCreator = new EJCmdCreatorTH230Italy( this.cmdSet );
		
	}

	
	@Override
	protected CmdSet cmdSet() {
		return cmdSet;
	}
	
	@Override
	protected CmdCreatorItaly cmdCreatorItaly() {
		return cmdCreator;
	}

	/* (non-Javadoc)
	 * @see jpos.SimpleDeviceService#deleteInstance()
	 */
	@Override
	public void deleteInstance() throws JposException {
	}
	
	
	/* (non-Javadoc)
	 * @see jpos.FiscalPrinterControl114#directIO(int, int[], java.lang.Object)
	 */
	@Override
	public void directIO(int command, int[] data, Object object)
			throws JposException {

		// Commands 11103, 11105 and 11106 take comma separated strings, convert them and call this
		// method again with 1103, 1105 or 1106, so all checks live in those cases.
		switch (command) {
		case 401: // override next price sign
			// Only a flag; it takes effect when the next receipt is begun and is cleared when a
			// receipt ends or the printer is reset, so it has to be sent before
			// beginFiscalReceipt.
			negativeTicketRequested = true;
			break;
		case 1101: { // EJ get size
			if ( data == null || data.length < 1 ) {
				throw new JposException(
						JPOS_E_ILLEGAL, 
						"directIO(" + command	+ "): for parameter 'data' an array size of 1 is expected"
						);
			}
			// Without a usable String[] a temporary array is created, so the storage size unit
			// written into it never reaches the caller.
			if( object == null || !(object instanceof String[]) || ((String[])object).length < 1 ) {
				logger.warn("WARNING: directIO(%d/EJ_GET_SIZE): no String object provided for parameter 'obj' - storage size unit can not be returned; may be Bytes or KBytes",command);
				object = new String[1];
			}
			final String[] objAsStringArray = (String[])object;
			// A null journal (no command processor yet) is not handled here, so the device has to
			// be open before any EJ command.
			data[0] = convert2KByteIfExceedingInt( electronicJournalTH230Italy().getMediumSize(), objAsStringArray); 
			}
			break;
		case 1102:{ // EJ get free space
			if ( data == null || data.length < 1 ) {
				throw new JposException(
						JPOS_E_ILLEGAL, 
						"directIO(" + command	+ "): for parameter 'data' an array size of 1 is expected"
						);
			}
			if( object == null || !(object instanceof String[]) || ((String[])object).length < 1 ) {
				logger.warn("WARNING: directIO(%d/EJ_GET_FREE_SPACE): no String object provided for parameter 'obj' - storage size unit can not be returned; may be Bytes or KBytes",command);
				object = new String[1];
			}
			final String[] objAsStringArray = (String[])object;
			data[0] = convert2KByteIfExceedingInt( electronicJournalTH230Italy().getFreeSpace(), objAsStringArray); 
			}
			break;
		case 1103: { // EJ reprint ticket to ticket by date
			if ( !(object instanceof String[]) ) {
				throw new JposException(
						JPOS_E_ILLEGAL, 
						"directIO(" + command	+ "/REPRINT_TICKET2TICKET_BY_DATE): type String[] expected for parameter <object>"
						);
			}
			final String[] param = (String[])object;
			// Element 0 and element 1 are the two date/time limits passed to
			// reprintTicketsByDateTime; extra elements are ignored.
			if ( param.length < 2 ) {
				throw new JposException(
						JPOS_E_ILLEGAL, 
						"directIO(" + command	+ "/REPRINT_TICKET2TICKET_BY_DATE): type String[1] expected for parameter <object>"
						);
			}
			if ( param[0] == null || param[1] == null ) {
				throw new JposException(
						JPOS_E_ILLEGAL, 
						"directIO(" + command	+ "/REPRINT_TICKET2TICKET_BY_DATE): String array elements must not be null for parameter <object>"
					);
			}
			if ( data == null || data.length < 1 ) {
				throw new JposException(
						JPOS_E_ILLEGAL, 
						"directIO(" + command	+ "): for parameter 'data' an array size of 1 is expected"
						);
			}
			// Only an upper bound of 9999 is checked for the ticket count; zero and negative
			// values are passed on.
			if ( data[0] > 9999 ) {
				throw new JposException(
						JPOS_E_ILLEGAL, 
						"directIO(" + command	+ "): for parameter 'data[0]' out of range, (9999 <= value > 0) is expected"
						);
			}
			electronicJournalTH230Italy().reprintTicketsByDateTime(param[0], param[1], data[0]);  
			break;
		}
		case 1105: { // EJ reprint ticket to ticket by session
			if ( data == null || data.length < 5 ) {
				throw new JposException(
						JPOS_E_ILLEGAL, 
						"directIO(" + command	+ "): for parameter 'data' an array size of 5 is expected"
						);
			}
			// data[0] to data[3] go to reprintTicketsBySession unchecked; only the count in
			// data[4] is limited to 9999.
			if ( data[4] > 9999 ) {
				throw new JposException(
						JPOS_E_ILLEGAL, 
						"directIO(" + command	+ "): for parameter 'data[4]' out of range, (9999 <= value > 0) is expected"
						);
			}
			electronicJournalTH230Italy().reprintTicketsBySession(data[0], data[1], data[2], data[3], data[4]);
			break; 
			}
		case 1106: { // EJ get end of day numbers by date
			
			// At least 2 elements are needed because both session numbers are written back into
			// param[0] and param[1], replacing the date in param[0].
			if (	object instanceof String[] && ((String[])object).length >= 2 
				 ) { 
				final String[] param = (String[])object;
				if( param.length < 1 || param[0] == null ){
					throw new JposException(
							JPOS_E_ILLEGAL, 
							"directIO(" + command	+ "/DIRECTIO_EJ_GET_EOD_NUMBER_BY_DATE): type String[1], not null value expected for parameter <object>"
							);
				}
				String date = param[0];
				if ( date.length() > 8 ) {
					date = date.substring( 0, 8);
				}
				final String[] sessionNumbers = electronicJournalTH230Italy().sessionNumbersForDate(date);
				param[0] = sessionNumbers[0];
				param[1] = sessionNumbers[1];
			} else {
				throw new JposException(
						JPOS_E_ILLEGAL,
						"directIO(" + command + "/DIRECTIO_EJ_GET_EOD_NUMBER_BY_DATE): type String[] expected for parameter <object> with at least 2 elements"
						);
			}
			break; 
			}
		case 1104: { // EJ medium initialization
			// Initialization of the EJ medium is refused while a fiscal day is open.
			if ( getDayOpened() ) {
				throw new JposException(
						JPOS_E_EXTENDED,
						JPOS_EFPTR_WRONG_STATE,
						"directIO(" + command + "/DIRECTIO_EJ_INIT): EJ medium initialization not allowed if day is open"
					);
			}
			electronicJournalTH230Italy().initMedium(); 
		} break; 
		case 1107:{ // EJ reprint session
			if ( data == null || data.length < 1 ) {
				throw new JposException(
						JPOS_E_ILLEGAL, 
						"directIO(" + command	+ "): for parameter 'data' an array size of 1 is expected"
						);
			}
			electronicJournalTH230Italy().reprintSession(data[0]);
			break;
			}
		case 1112: { // EJ get status
			if ( data == null || data.length < 1 ) {
				throw new JposException(
						JPOS_E_ILLEGAL, 
						"directIO(" + command	+ "): for parameter 'data' an array size of 1 is expected"
						);
			}
			data[0] = electronicJournalTH230Italy().fetchEJStatus();
			break;
			}
		case 1203: { // map key code
			if ( ! (object instanceof String) ) {
				throw new JposException(
						JPOS_E_ILLEGAL,
						"directIO(MAP_KEY_CODE/" + command + "): type String expected for parameter <object> in MAP_IMAGE_KEY"
						);
			}
			final String keyCodes = (String)object;
			if ( keyCodes.length() < 2 ) {
				throw new JposException(
						JPOS_E_ILLEGAL, 
						"directIO(MAP_KEY_CODE/" + command + "): at least 2 characters expected for parameter <object> in MAP_IMAGE_KEY"
					);
			}
			// Both key code characters must be in 0x20..0x7f inclusive; characters after the
			// second are ignored.
			if (	keyCodes.charAt(0) < 0x20 || 
					keyCodes.charAt(0) > 0x7f ||
					keyCodes.charAt(1) < 0x20 || 
					keyCodes.charAt(1) > 0x7f
			   ){
				throw new JposException(
						JPOS_E_ILLEGAL, 
						"directIO(MAP_KEY_CODE/" + command + "): key code characters must be between 0x20 and 0x7f"
					);
			}
			if ( data == null || data.length < 1 ) {
				throw new JposException(
						JPOS_E_ILLEGAL,
						"directIO: type int[1] expected for parameter <data> in MAP_IMAGE_KEY"
						);
			}
			data[0] = PrinterSeqCreatorTH230.bitmapNumber(keyCodes.charAt(0), keyCodes.charAt(1));
			}
			break;
		//extended (UDM) commands
		case 11103: { // reprint ticket to ticket by date, dates as one comma separated string
			if (	object instanceof String[]	&& ((String[])object).length >= 1	&& 
					((String[])object)[0] != null
				) {
				// The single string is split on commas, e.g. "A,B" becomes {"A","B"}; a string
				// without a comma gives one element and is then rejected by 1103.
				final String[] dateRange = ((String[])object)[0].split(",");
				directIO(1103, data, dateRange );
			} else {
				throw new JposException(
						JPOS_E_ILLEGAL,
						"directIO(" + command + "/REPRINT_TICKET2TICKET_BY_DATE): type String[] expected for parameter <object> w/ one element"
						);
			}
			break;
		}
		case 11105:{ // reprint ticket to ticket by session
			//expects a String[1] object instance with the 5 comma separated values
			if (	object != null &&
					object instanceof String[]	&& ((String[])object).length >= 1	&& 
					((String[])object)[0] != null
				) {
				// e.g. "1, 2, 3, 4, 5" becomes {1,2,3,4,5}; elements are trimmed, an empty element
				// fails parsing, and fewer than 5 values are rejected by 1105.
				final String[] dataArray = ((String[])object)[0].split(",");
				final int[] dataElements = new int[dataArray.length] ;
				try {
					for( int i=0; i<dataArray.length; i++ ) {
						dataElements[i] = Integer.parseInt(dataArray[i].trim());
					}
				} catch(NumberFormatException e) {
					throw new JposException(
							JPOS_E_ILLEGAL, 
							"directIO(" + command + "/EJ_REPRINT_TICKET2TICKET_BY_SESSION_UDM): type String[] with at least 5 comma seperated elements of integer expected for parameter <object>"
							);
				}
				// The original object is passed on unchanged; case 1105 does not read it.
				directIO(1105, dataElements, object );
			} else {
				throw new JposException(
						JPOS_E_ILLEGAL, 
						"directIO(" + command	+ "/EJ_REPRINT_TICKET2TICKET_BY_SESSION_UDM): for parameter 'object' a String array of length 1 with 5 comma seperated integer is expected"
						);
			}
		break;
		}
		case 11106: { // get end of day numbers by date, result as one comma separated string
			
			if (	object instanceof String[] && ((String[])object).length >= 1 
				 ) { 
				// A fresh 2-element array lets 1106 pass its length check even when the caller
				// supplied only one element.
				final String[] sessionNumberArray = new String[2],
						       param = (String[])object;
				sessionNumberArray[0] = param[0];
				directIO(1106, data, (Object)sessionNumberArray );
				final StringBuilder sessionNumbers = new StringBuilder();
				sessionNumbers
					.append(sessionNumberArray[0])
					.append(",")
					.append(sessionNumberArray[1])
					;
				// The two session numbers replace the date as one string, e.g. "12,15".
				param[0] = sessionNumbers.toString();

				break; 
			} else {
				throw new JposException(
						JPOS_E_ILLEGAL, 
						"directIO(" + command	+ "/EJ_GET_EOD_NUMBER_BY_DATE_UDM): type String[] expected for parameter <object> with at least one element"
						);
			}
		}
		default:
			super.directIO( command, data, object );
		}		
	}	

	@Override
	public boolean getCapAdditionalHeader() throws JposException {
		return false;
	}

	/**
	 * Returns constant <code>true</code>: The TH230 printer provides a cover sensor.
	 * 
	 * @throws JposException for Jpos specific errors
	 * @return always <code>true</code>
	 */
	@Override
	public boolean getCapCoverSensor() throws JposException {
		return true;
	}

	/**
	 * Returns constant <code>true</code>: double width printing is supported.
	 * 
	 * @throws JposException for Jpos specific errors
	 * @return always <code>true</code>
	 */
	@Override
	public boolean getCapDoubleWidth() throws JposException {
		return true;
	}

	@Override
	public boolean getCapIndependentHeader() throws JposException {
		return false;
	}

	/**
	 * The function returns Journal Empty Sensor capability.
	 * Journal Empty Sensor capability has data type boolean. 
	 * The Property is constant in Italy - currently no journal supported.
	 * @return return value for the TH230 printer by definition.
	 * @throws JposException error code set to JposConst.
	 */
	@Override
	public boolean getCapJrnEmptySensor() throws JposException {
		return false;
	}

	/**
	 * The function returns Journal NearEnd Sensor capability.
	 * Journal Near End Sensor capability has data type boolean. 
	 * The Property is constant in Italy - currently no journal supported.
	 * @return return value for the TH230 printer by definition.
	 * @throws JposException error code set to JposConst.
	 */
	@Override
	public boolean getCapJrnNearEndSensor() throws JposException {
		return false;
	}

	/**
	 * The function returns Journal Present capability.
	 * Journal Present capability has data type boolean. 
	 * The Property is constant in Italy - currently no journal supported.
	 * @return value for the TH230 printer by definition.
	 * @throws JposException error code set to JposConst.
	 */
	@Override
	public boolean getCapJrnPresent() throws JposException {
		return false;
	}

	/**
	 * The function returns Receipt Empty Sensor capability.
	 * Receipt Empty Sensor capability has data type boolean.
	 * @return value for the TH230 printer by definition.
	 * @throws JposException error code set to JposConst.
	 */
	@Override
	public boolean getCapRecEmptySensor() throws JposException {
		return true;
	}

	/**
	 * The function returns Receipt NearEnd Sensor capability.
	 * Receipt Near End Sensor capability has data type boolean.
	 * @return value for the TH230 printer by definition.
	 * @throws JposException error code set to JposConst.
	 */
	@Override
	public boolean getCapRecNearEndSensor() throws JposException {
		return true;
	}

	/**
	 * The function returns Receipt Present sensor capability.
	 * The Receipt Present sensor capability has data type boolean.
	 * @return value for the TH230 printer by definition.
	 * @throws JposException error code set to JposConst.
	 */
	@Override
	public boolean getCapRecPresent() throws JposException {
		return true;
	}

	@Override
	public boolean getCapReceiptNotPaid() throws JposException {
		return true;
	}

	/**
	 * The function returns Slip Empty Sensor capability.
	 * Slip Empty Sensor capability has data type boolean. 
	 * The Property is constant in Italy - currently no slip supported.
	 * @return return value for the TH230 printer by definition.
	 * @throws JposException error code set to JposConst.
	 */
	@Override
	public boolean getCapSlpEmptySensor() throws JposException {
		return false;
	}

	/**
	 * The function returns Slip FullSlip Sensor capability.
	 * Slip FullSlip Sensor capability has data type boolean. 
	 * The Property is constant in Italy - currently no slip supported.
	 * @return return value for the TH230 printer by definition.
	 * @throws JposException error code set to JposConst.
	 */
	@Override
	public boolean getCapSlpFullSlip() throws JposException {
		return false;
	}

	/**
	 * The function returns Slip NearEnd Sensor capability.
	 * Slip NearEnd Sensor capability has data type boolean. 
	 * The Property is constant in Italy - currently no slip supported.
	 * @return return value for the TH230 printer by definition.
	 * @throws JposException error code set to JposConst.
	 */
	@Override
	public boolean getCapSlpNearEndSensor() throws JposException {
		return false;
	}

	/**
	 * The function returns Slip Present capability.
	 * Slip Present capability has data type boolean. 
	 * The Property is constant in Italy - currently no slip supported.
	 * @return return value for the TH230 printer by definition.
	 * @throws JposException error code set to JposConst.
	 */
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
		return 22;
	}

	/**
	 * Returns the number of receipt trailer lines that <b>always</b> are additionally printed on
	 * every fiscal receipt; there are none for this device.
	 * 
	 * @return always <code>0</code>
	 */
	@Override
	public int getNumTrailerLines() throws JposException {
		return 0;
	}
	
	@Override
	public int getQuantityLength() throws JposException {
		return 22;
	}
	
	@Override
	protected boolean hasEJ() {
		return true;
	}

	@Override
	protected ElectronicJournal electronicJournal() {
		return electronicJournalTH230Italy();
	}
	
	/**
	 * provides (and if necessary creates) the electronic journal
	 * @return usable instance for EJ usage, <code>null</code> if no command processor is available
	 */
	protected ElectronicJournalTH230Italy electronicJournalTH230Italy() {
	// check if not initialized
		if (	electronicJournal == null 
			 && cmdProcessor() != null 
		   ) {
			// Created lazily because the command processor only exists once the device is open;
			// until then null is returned and no instance is cached.
			electronicJournal = new ElectronicJournalTH230Italy( cmdProcessor(), ejCmdCreator, logger );
		}
		return electronicJournal;
	}

	/**
	 * Checks for availability of adjustment line support.<p>
	 * The adjustment amount is restricted to the following range:
	 * <code><pre>
	 * 	               0..99.999.999 
     * </pre></code>
	 * 
	 * @param mfcAdjustment the adjustment amount in MFC syntax
	 * @return if given adjustment amount is supported.
	 */
	@Override
	protected boolean isSupportedAdjustmentAmount(long mfcAdjustment) {
		// MFC amounts in the range 0..99999999 inclusive; negative adjustments are rejected.
		return    0 <= mfcAdjustment 
			  && 99999999 >= mfcAdjustment;
	}
	
	@Override
	protected boolean isSupportedFiscalReceiptType(int fiscalReceiptType) {
		return fiscalReceiptType == 4 // sales
			   || 
			   fiscalReceiptType == 7 // refund
			   ;
	}
	
	@Override
	protected boolean isSupportedHeaderLineLength(int lineNumber, int headerLineLength) {
	// note: size does not depend on double height or width!
		return headerLineLength <= PRINT_LINE_WIDTH;
	}

	
	@Override
	protected boolean isSupportedItemAmount(long mfcAmount) {
		return 0 <= mfcAmount && 99999999 >= mfcAmount;
	}

	@Override
	protected boolean isSupportedMessageType(int messageType) {
		return messageType == 24;
	}

	@Override
	protected boolean isSupportedPayment(long mfcPayment) {
		// The range is symmetric, so Integer.MIN_VALUE is excluded although it fits in an int.
		return -2147483647L <= mfcPayment && 2147483647L >= mfcPayment;
	}
	
	@Override
	protected boolean isSupportedSlipKindDocument(int slipKindDocument) {
	// slip not supported
		return false;
	}

	@Override
	protected boolean isSupportedTotalAmount(long mfcTotal) {
		return -2147483647L <= mfcTotal && 2147483647L >= mfcTotal;
	}
	
	@Override
	protected boolean isSupportedTotalizerType(int totalizerType) {
		switch( totalizerType ) {
			case 2: // day
			case 3: // receipt
			case 4: // grand
				return true;
			default:
				return false;
		}
	}

	/**
	 * Sends all necessary commands to begin a fiscal receipt.
	 * The <code>fiscalReceiptStation</code> parameter is ignored.</br>
	 * A return ticket is begun for refund receipts or if a negative ticket was requested.
	 *  
	 * @param printHeader printManager header flag
	 * @param fiscalReceiptStation is not necessary here!
	 * @param fiscalReceiptType fiscal receipt type
	 * @param additionalHeaderLines additional header lines array
	 * @param contractorID contractor ID (fiscal receipt type tax invoice)
	 * @return command sequence objects as list
	 */
	@Override
	protected List<EscSequence> prepareBeginReceiptCmds(final boolean printHeader, final int fiscalReceiptStation,
			final int fiscalReceiptType, final String[] additionalHeaderLines, final int contractorID) {
		
		final List<EscSequence> cmdList = new ArrayList<EscSequence>();
			// The same condition (refund type 7 or a requested negative ticket) selects the return
			// variant in the total, refund and refund void methods, so all of them must be changed
			// together.
			if (	fiscalReceiptType == 7
				    ||
					negativeTicketRequested 			
	   		) {
				cmdList.add( cmdCreator.createRECEIPT_BEGIN( "2" )); 		
			} else {
				cmdList.add( cmdCreator.createRECEIPT_BEGIN( "1" )); 			
			}
		return cmdList;
		
	}
	
	@Override
	protected List<EscSequence> prepareEndFiscalReceiptCmds(final boolean printHeader, final String[] additionalTrailerLines) {
		final List<EscSequence> cmdList = new ArrayList<EscSequence>();
		// With trailer lines the receipt is closed without a cut, the lines are printed on the
		// receipt, and only then is a separate cut sent; otherwise closing and cutting are one
		// command.
		if ( 		additionalTrailerLines != null 
				&&  additionalTrailerLines.length > 0
		   )  {
		    //a) complete fiscal receipt
			cmdList.add( cmdCreatorItaly().createRECEIPT_END_MFLINE() );
			
			//b) print the trailer lines, then cut
			cmdList.addAll(preparePrintNormalCmds(
					4
					, 4
					, 3
					, additionalTrailerLines
			));
			// Only values below 100 reach mapPartialCut here: 0 or less maps to "0" and 1..99 maps
			// to "2"; 100 and above use the command without a cut argument.
			if ( partialCutValue() < 100 ) {
				cmdList.add( cmdCreator.createSPECIAL_CUT( mapPartialCut(partialCutValue()) ) );
			}
			else {
				cmdList.add( cmdCreator.createSPECIAL_CUT() );
			}
			
		} else { // close receipt and cutter
		   if ( partialCutValue() < 100 ) {
			   cmdList.add( cmdCreator.createRECEIPT_END( mapPartialCut(partialCutValue()) ) );
		   } else {
			   cmdList.add( cmdCreator.createRECEIPT_END() );
		   }
		}
		// reset negative amount representation
		negativeTicketRequested = false;
		return cmdList;
	}
	
	private final String mapPartialCut( final int partialCutValue ) {
		if ( partialCutValue <= 0 ) return "0";
		if ( partialCutValue < 100 ) return "2";
		return "1";
	}
	
	@Override
	protected String prepareFiscalReceiptStation() {
		return "2";
	}
	
	@Override
	protected int prepareMessageLength(int printerState) {
		// The free print line width is 41 in every printer state.
		return FREEPRINT_RESTRICTED_LINE_WIDTH;
	}
	@Override
	protected List<EscSequence> preparePrintRecNotPaidCmds(final String description, final long mfcAmount) {
		final List<EscSequence> cmdList = new ArrayList<EscSequence>(1);
		cmdList.add( cmdCreator.createTENDER_LINE( description, Long.toString(mfcAmount)) );
		return cmdList;		
	}
	
	@Override
	protected List<EscSequence> prepareResetPrinterCmds() {
		final List<EscSequence> cmdList = new ArrayList<EscSequence>();
		// While the fiscal status is blocked no reset command is sent and negativeTicketRequested
		// stays set.
		if ( cmdProcessor().mfc().fiscalStatus().blocked() ) {
			return cmdList;
		}
		// Order matters: open or interrupted documents are voided first, then non-fiscal mode is
		// ended, then training mode.
		if ( 		cmdProcessor().mfc().fiscalStatus().printoutInterrupted() 
				||  cmdProcessor().mfc().fiscalStatus().receiptOpended() 
				||  cmdProcessor().mfc().fiscalStatus().reportOpened()
		) {
			cmdList.add( cmdCreator.createSPECIAL_ALL_VOID() );
		}
		if ( ! cmdProcessor().mfc().fiscalStatus().fiscalMode() ) {
			cmdList.addAll( prepareEndNonFiscalCmds() );
		}
		if ( cmdProcessor().mfc().fiscalStatus().trainingMode() ) {
			cmdList.add( cmdCreator.createTRAINING_END() );
		}
		negativeTicketRequested = false;
		return cmdList;
	}
	
	@Override
	protected List<EscSequence> preparePrintRecTotalCmds( final long total, final long actualPayment, final String description ) {
		// Return receipts print their own total line; a non-zero payment is added as a free print
		// line with an empty description.
		if( fiscalReceiptType() == 7
			||
			negativeTicketRequested
		) 
		{
			final List<EscSequence> cmdList = new ArrayList<EscSequence>();
			cmdList.add( cmdCreator.createTOTAL_LINE( Long.toString(total), description ) );
			if(actualPayment != 0){
				cmdList.addAll( prepareAmountFreePrintLine("", actualPayment));
			}				
			return cmdList;
		} else
			return super.preparePrintRecTotalCmds( total, actualPayment, description );	
	}
	
	@Override
	protected void processDirectIOEvent(MFC.FiscalStatus newFiscalStatus) {
		// The EJ normal event (1100) is fired at most once per update, even if both the nearly
		// full and full conditions clear together, and only after any 1101 or 1102 event.
		boolean	fireEJOKNeeded = false;
		if (lastFiscalStatus.ejNearlyFull() != newFiscalStatus.ejNearlyFull()) {
			if (newFiscalStatus.ejNearlyFull()){
				cmdProcessor().fireDirectIOEvent(1101, 0, null); // EJ nearly full
			} else {
				fireEJOKNeeded = true;
			}
		}
		if (lastFiscalStatus.ejFull() != newFiscalStatus.ejFull()) {
			if (newFiscalStatus.ejFull()){
				cmdProcessor().fireDirectIOEvent(1102, 0, null); // EJ full
			} else {
				fireEJOKNeeded = true;
			}
		}
		if (fireEJOKNeeded) {
			cmdProcessor().fireDirectIOEvent(1100, 0, null); // EJ normal
		}
		// The cached status has to be updated after the comparison; otherwise every later call
		// would report the same transition again.
		lastFiscalStatus.updateMFStatus(newFiscalStatus);
	}
	
	@Override
	protected void processDirectIOEvent(MFC.PrinterStatus newPrinterStatus) {
	}

	/**
	 * Reads fiscal data synchronously.<p>
	 * Counters are read from the fiscal memory counters or the day fiscal counters,
	 * all other data items are delegated to the superclass.
	 * 
	 * @param dataItems any data item constant
	 * @throws JposException if dataItems is unknown or not supported
	 * @return read fiscal data from the fiscal printer or fiscal memory unit
     */
	@Override
	protected String readData(final int dataItems, final int[] optArgs, int contractorID) throws JposException {
		// index selects the answer parameter through the case fall-through below: 13 reads
		// parameter 0, 7 reads 1 and 16 reads 2 of the fiscal memory counters; 3 reads 0, 24 reads
		// 1 and 20 reads 3 of the day fiscal counters.
		int index = 0;
		switch (dataItems) {
		case 3: // receipt number
			break;
		case 16:
			index++;
		case 7: // Z report
			index++;
		case 13: {
			// Needs at least 4 parameters in the answer; otherwise control falls through into case
			// 20, so 7, 13 and 16 then read parameter 3 of the day fiscal counters.
			List<MFC.Answer> mfAnswerList = this.cmdProcessor().processSynchronWithoutErrorCheck(
					cmdCreator.createGET_MFMEM_CNT()
				);				
			MFC.ESCsAnswer mfAnswer = CmdProcessor.lastESCsAnswer(mfAnswerList, "getData(NUMB_*_BLOCK) failed");
			if (mfAnswer.hasParameters() && mfAnswer.parameterCount() >= 4) {
				// The returned counter is the last Z report, so 1 is added, e.g. "41" gives "42".
				// If it does not parse, the warning is logged and the raw parameter is returned
				// below.
				if (dataItems == 7) {		
					try {
						// number of the next Z report: returned counter + 1
						return Integer.toString(Integer.parseInt( mfAnswer.parameter(index) ) + 1);
					} catch (NumberFormatException e) {
						logger.warn("getData(Z_REPORT): WARNING: number format exception for returned Z report number - %s",e.getMessage());
					}
										
				} 
				return mfAnswer.parameter(index);
			}
		}
		// no valid answer: continue with the day fiscal counters
		case 20:
			// Reached directly for 20 and by fall-through from 7, 13 and 16; with the increment in
			// case 24 the index ends up as 3.
			index = 2;
		case 24:
			index++;
			break;
		case 14:
		case 17:
			return "0";
		case 28:
			// optArgs must be non-null with at least one element, or this line throws a runtime
			// exception instead of a JposException.
			switch ( optArgs[0] ) {
			case 1:
				return "32";
			case 2:
			case 9:
				return "25";
			case 3:
			case 4:
			case 6:
				return "0";
			case 5:
				return "18";
			case 7:
			case 8:
				return "32";
			case 10:
			case 11:
				return "41";
			case 12:
				return "25";
			default:
           		throw new JposException( JPOS_E_FAILURE,
           				"getData(): unknown optArgs constant: " + optArgs[0] );
           	}
		default:
			return super.readData( dataItems, optArgs, contractorID);
		} //switch
		// Shared by 3, 20, 24 and the fall-through cases; 7 parameters are required even though
		// the highest index read is 3.
		List<MFC.Answer> answerList = 
			this.cmdProcessor().processSynchronWithoutErrorCheck(
					cmdCreator.createGET_DAY_FISCAL_CNT()
			);
		MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer( answerList,
					"getData(RECEIPT_NUMBER) failed"
				);
		if ( ! answer.hasParameters() || answer.parameterCount() < 7  ) {
			throw new JposException( JPOS_E_FAILURE, "getData(): failed due to wrong answer reecived from device!");
		}
		return answer.parameter(index);
	}
	
	@Override
	public void getTotalizer(int vatID, int optArg, String[] data)
			throws JposException {
		super.getTotalizer(vatID, optArg, data);
	};
	
	
	@Override
	protected String readTotalizer(int vatID, int optArg, int totalizerType, int contractorID) throws JposException {
		// NOTE: vatID is ignored
		int index;
		switch ( totalizerType ) { 
		case 2: { // day
			// optArg is mapped to the parameter position in the day totalizer answer; the highest
			// index, 7, matches the 8 parameters required below.
			switch( optArg ) { //translate optArg 
			case 1: 
				index = 0;	break;
			case 3:   
				index = 2;	break;
			case 4:   
				index = 5;	break;
			case 6:
				index = 1;	break;
			case 7:
				index = 4;	break;
			case 8:  
				index = 7;	break;
			case 2:  
			case 5: 
			case 9: 
			case 10: 
			case 11: 
			case 12: 
			case 13: 
			case 14: 
			case 15:
			case 16: 
			case 17: 
				throw new JposException( JPOS_E_ILLEGAL,	
						"getTotalizer(): unsupported getTotalizer constant in parameter optArg: " + optArg);
			default:
           		throw new JposException( JPOS_E_ILLEGAL,
           				"getTotalizer(): unknown getTotalizer constant in parameter optArg: " 
           				+ optArg );
			}
			List<MFC.Answer> answerList = 
				this.cmdProcessor().processSynchronWithoutErrorCheck(
					cmdCreator.createGET_DAY_TOTALIZER()
				);
			MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer( answerList, "getTotalizer(): no ESCs answer received)" );
			if ( ! answer.hasParameters() || answer.parameterCount() < 8  ) {
				throw new JposException( JPOS_E_FAILURE, "getTotalizer(): invalid ESCs answer received");
			}
			return answer.parameter(index);
		}
		case 3: { // receipt
			switch( optArg ) { //translate optArg 
			case 1: 
				index = 0;	break;
			case 3:   
				index = 2;	break;
			case 4:   
				index = 5;	break;
			case 6:
				index = 1;	break;
			case 7:
				index = 4;	break;
			case 8:  
				index = 7;	break;
			case 2:  
			case 5: 
			case 9: 
			case 10: 
			case 11: 
			case 12: 
			case 13: 
			case 14: 
			case 15:
			case 16: 
			case 17: 
				throw new JposException( JPOS_E_ILLEGAL,	
						"getTotalizer(): unsupported getTotalizer constant in parameter optArg: " + optArg);
			default:
           		throw new JposException( JPOS_E_ILLEGAL,
           				"getTotalizer(): unknown getTotalizer constant in parameter optArg: " 
           				+ optArg );
			}
			List<MFC.Answer> answerList = 
				this.cmdProcessor().processSynchronWithoutErrorCheck(
					cmdCreator.createGET_RECEIPT_TOTALIZER()
				);
			MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer( answerList, "getTotalizer(): no ESCs answer received)" );
			if ( ! answer.hasParameters() || answer.parameterCount() < 8  ) {
				throw new JposException( JPOS_E_FAILURE, "getTotalizer(): invalid ESCs answer received");
			}
			return answer.parameter(index);
		}
		case 4: { // grand
			// The grand totalizer answer has only two values: optArg 1 reads parameter 0 and 8
			// reads parameter 1.
			switch( optArg ) { //translate optArg 
			case 1: 
				index = 0;	break;
			case 8:
				index = 1;	break;
			case 2: 
			case 3: 
			case 4: 
			case 5: 
			case 6: 
			case 7: 
			case 9: 
			case 10: 
			case 11: 
			case 12: 
			case 13: 
			case 14: 
			case 15: 
			case 16: 
			case 17: 
				throw new JposException( JPOS_E_ILLEGAL,	
						"unsupported getTotalizer constant in parameter optArg: " + optArg);
			default:
           		throw new JposException( JPOS_E_ILLEGAL,
           				"unknown getTotalizer constant in parameter optArg: " 
           				+ optArg );
			}
			List<MFC.Answer> answerList = 
				this.cmdProcessor().processSynchronWithoutErrorCheck(
					cmdCreator.createGET_GRAND_TOTALIZER()
				);
			MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer( answerList, "getTotalizer(): no ESCs answer received)" );
			if ( ! answer.hasParameters() || answer.parameterCount() < 2  ) {
				throw new JposException( JPOS_E_FAILURE, "getTotalizer(): invalid ESCs answer received");
			}
			return answer.parameter(index);
		}
		default:
			throw new JposException( JPOS_E_ILLEGAL,	"getTotalizer(): unknown totalizer type: " + totalizerType );
		}
	}
	
	
	@Override
	int freePrintRestrictedLineWidth() {
		return FREEPRINT_RESTRICTED_LINE_WIDTH;
	}

	@Override
	public String getReservedWord() throws JposException {
		if ( configuredReservedWordAsPattern ) {
			// Accepts TOTALE in any letter case, with optional whitespace between the letters and
			// 0 in place of O, e.g. "T O T A L E" or "t0tale".
			return "[Tt]\\s*[Oo0]\\s*[Tt]\\s*[Aa]\\s*[Ll]\\s*[Ee]";
		} else {
			return "TOTALE";
		}
	}

	@Override
	protected int extractBlockNumber(final int dateType, final MFC.ESCsAnswer answer) {
		// Fewer than 3 parameters, a dateType other than 1..3 or a non-numeric value all give -1.
		if ( answer.parameterCount() < 3 ) {
			return -1;
		}
		try{
			switch( dateType ) {
			case 1:
				return Integer.parseInt( answer.parameter(0) );
			case 2:
				return Integer.parseInt( answer.parameter(1) );
			case 3:
				return Integer.parseInt( answer.parameter(2) );
			}
		} catch(NumberFormatException e) {
			//ignore and return invalid -1
		}
		return -1;
	}
	
	@Override
	protected final List<EscSequence> preparePrintRecRefundCmds(String description, long mfcAmount, int vatInfo, String preLine) {
		List<EscSequence> cmdList = new ArrayList<EscSequence>();
		if( preLine != null && preLine.length() > 0) {
			cmdList.addAll( prepareFreePrintBeforeTotal(preLine) );
		}
		if ( 	fiscalReceiptType() == 7
			 ||
				negativeTicketRequested
		   )
		{
		// return receipt: item is printed as return item
			cmdList.add( cmdCreatorItaly().createARTICLE_RETURN( description, Long.toString(mfcAmount) ) );
		} else { // sales receipt: item is printed as credit item
			// In a sales receipt the refunded item is printed as a credit item instead of a return
			// item.
			cmdList.add( cmdCreatorItaly().createARTICLE_CREDIT( description, Long.toString(mfcAmount) ) );
		}
		return cmdList;
	}
	
	@Override
	protected final List<EscSequence> preparePrintRecRefundVoidCmds(String description, long mfcAmount, int vatInfo, String preLine) {
		List<EscSequence> cmdList = new ArrayList<EscSequence>();
		if( preLine != null && preLine.length() > 0) {
			cmdList.addAll( prepareFreePrintBeforeTotal(preLine) );
		}
		if( fiscalReceiptType() == 7
			||			
			negativeTicketRequested
		) 
		{
			// return receipt: void of a return item
			cmdList.add( cmdCreatorItaly().createARTICLE_RETURN_VOID( description, Long.toString(mfcAmount) ) );
		} else {
			// sales receipt: the refund is voided by a sold item
			cmdList.add( cmdCreatorItaly().createARTICLE_SELL( description, Long.toString(mfcAmount) ) );
		}
		return cmdList;
	}

}
