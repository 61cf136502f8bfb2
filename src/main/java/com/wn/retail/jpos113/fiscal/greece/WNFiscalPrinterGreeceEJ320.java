package com.wn.retail.jpos113.fiscal.greece;

import com.wn.log.WNLogger;
import com.wn.log.WNLoggerFactory;
import com.wn.retail.jpos113.fiscal.DocStation;
import com.wn.retail.jpos113.fiscal.EscSequence;
import com.wn.retail.jpos113.fiscal.FirmwareVersion;

import java.util.ArrayList;
import java.util.List;

import jpos.JposException;

/**
 * FiscalPrinter implementation for the Greece/EJ320 and extended profile.
 * <p>
 * The implementation is based on {@link WNFiscalPrinterGreeceEJ210} with
 * additional DocStation support.
 */
public final class WNFiscalPrinterGreeceEJ320 extends WNFiscalPrinterGreeceEJ210 {

	/**
	 * Created lazily in docStation(), only once cmdProcessor() is available.
	 */
	private DocStationEJ320Greece docStation = null;
	private final DocStationCmdCreatorEJ320Greece docStationCmdCreator;
	private final WNLogger logger;

	/**
	 * Create an instance.
	 * 
	 * @param autodetectedFirmwareVersion
	 *            Autodetected firmware version of connected device.
	 * @param loggerBaseName
	 *            As provided to the JAVA FP implementation class instance.
	 */
	public WNFiscalPrinterGreeceEJ320(FirmwareVersion autodetectedFirmwareVersion, String loggerBaseName) {
		super(new CmdSetGreeceEJ320(autodetectedFirmwareVersion), loggerBaseName);
		// A separate logger for this class under the same base name.
		this.logger = WNLoggerFactory.getLogger(loggerBaseName, WNFiscalPrinterGreeceEJ320.class.getSimpleName());
		// Built from the same command set as the base Greek creator, so both target the same
		// firmware version.
		this.docStationCmdCreator = new DocStationCmdCreatorEJ320Greece(cmdCreatorGreece().cmdSet());
	}

	/**
	 * Create an instance with default firmware version (value of
	 * {@link FirmwareVersion#DefaultGreeceFirmwareVersion}).
	 * 
	 * @param loggerBaseName
	 *            As provided to the JAVA FP implementation class instance.
	 */
	public WNFiscalPrinterGreeceEJ320(String loggerBaseName) {
		this(FirmwareVersion.DefaultGreeceFirmwareVersion, loggerBaseName);
	}

	@Override
	protected boolean hasDocStationSupport() {
		return true;
	}

	@Override
	protected DocStation docStation() {
		// Returns null while cmdProcessor() is null; after that, one instance is created and
		// reused.
		if (docStation == null && cmdProcessor() != null) {
			docStation = new DocStationEJ320Greece(cmdProcessor(), docStationCmdCreator, logger);
		}
		return docStation;
	}

	@Override
	protected List<EscSequence> prepareResetPrinterCmds() {

		List<EscSequence> cmdList = new ArrayList<EscSequence>();

		// no reset commands while the fiscal printer is blocked
		if (cmdProcessor().mfc().fiscalStatus().blocked()) {
			return cmdList;
		}

		// The restart is listed before the void.
		if (cmdProcessor().mfc().fiscalStatus().cmdInterrupted()) {
			cmdList.add(cmdCreator.createSPECIAL_CMD_RESTART());
		}
		// One ALL_VOID covers an interrupted printout or any open receipt, report or document; if
		// no flag is set, the list stays empty.
		if (cmdProcessor().mfc().fiscalStatus().printoutInterrupted() || cmdProcessor().mfc().fiscalStatus().receiptOpended()
				|| cmdProcessor().mfc().fiscalStatus().reportOpened() || cmdProcessor().mfc().fiscalStatus().documentOpened()) {
			cmdList.add(cmdCreator.createSPECIAL_ALL_VOID());
		}

		return cmdList;
	}

	/**
	 * The slip capabilities are fixed regardless of device state: present, empty sensor and full
	 * slip, but no near-end sensor and no validation.
	 */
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

}
