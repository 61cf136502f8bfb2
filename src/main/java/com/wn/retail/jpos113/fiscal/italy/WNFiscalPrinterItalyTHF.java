package com.wn.retail.jpos113.fiscal.italy;

import com.wn.retail.jpos113.fiscal.CmdSet;
import com.wn.retail.jpos113.fiscal.EscSequence;
import com.wn.retail.jpos113.fiscal.FirmwareVersion;
import com.wn.retail.jpos113.fiscal.MFC;

import java.util.ArrayList;
import java.util.List;

import jpos.JposException;

/**
 * Driver for Italy printer THF.
 */
public final class WNFiscalPrinterItalyTHF extends WNFiscalPrinterItalyOld {

    private CmdSetItalyTHF cmdSet;
    private final CmdCreatorItalyTHF cmdCreator;

    /**
     * Instantiates a new WN fiscal printer Italy THF.
     * 
     * @param autodetectedFirmwareVersion the autodetected firmware version, not null
     * @param loggerBaseName the logger base name, not null
     */
    public WNFiscalPrinterItalyTHF(final FirmwareVersion autodetectedFirmwareVersion, final String loggerBaseName) {
        super(loggerBaseName);
        // cmdSet must be assigned before the creator is built, because the creator is constructed
        // from it and would otherwise receive null.
        this.cmdSet = new CmdSetItalyTHF(autodetectedFirmwareVersion);
        // The creator and cmdSet() share one command set, so the commands built and the set the
        // base class reads always match.
        this.cmdCreator = new CmdCreatorItalyTHF(cmdSet);
    }

    /**
     * Instantiates a new WN fiscal printer Italy THF.
     * 
     * @param loggerBaseName the logger base name, not null
     */
    public WNFiscalPrinterItalyTHF(final String loggerBaseName) {
        // Used when no firmware version was autodetected; the default Italy version then selects
        // the command set.
        this(FirmwareVersion.DefaultItalyFirmwareVersion, loggerBaseName);
    }

    @Override
    protected CmdSet cmdSet() {
        return cmdSet;
    }

    @Override
    protected CmdCreatorItalyOld cmdCreatorItalyOld() {
        // The THF creator is handed to the base class, so the inherited Italy code builds its
        // commands through the THF command set.
        return cmdCreator;
    }

    @Override
    public void deleteInstance() throws JposException {
    }

    /**
     * Reports if the printer has the ability to report if the cover is open.
     * 
     * @return true, always
     */
    @Override
    public boolean getCapCoverSensor() throws JposException {
        return true;
    }

    /**
     * Reports whether double-wide printing is supported.
     * 
     * @return true, always
     */
    @Override
    public boolean getCapDoubleWidth() throws JposException {
        return true;
    }

    /**
     * Reports whether the printer can print a header separately from a journal or receipt print.
     * 
     * @return true, always
     */
    @Override
    public boolean getCapIndependentHeader() throws JposException {
        return true;
    }

    /**
     * Reports if the printer can detect an empty journal.
     * 
     * @return true, always
     */
    @Override
    public boolean getCapJrnEmptySensor() throws JposException {
        return true;
    }

    /**
     * Reports whether the printer can detect if the journal is nearly empty.
     * 
     * @return true, always
     */
    @Override
    public boolean getCapJrnNearEndSensor() throws JposException {
        return true;
    }

    /**
     * Reports if the printer has the ability to do journal printing.
     * 
     * @return true, always
     */
    @Override
    public boolean getCapJrnPresent() throws JposException {
        return true;
    }

    /**
     * Reports whether the printer can detect if the receipt paper is empty.
     * 
     * @return true, always
     */
    @Override
    public boolean getCapRecEmptySensor() throws JposException {
        return true;
    }

    /**
     * Reports whether the printer can detect if the cash receipt paper roll is nearly empty.
     * 
     * @return false, always
     */
    @Override
    public boolean getCapRecNearEndSensor() throws JposException {
        // Receipt paper reports only empty, never near end, although the journal reports both.
        return false;
    }

    /**
     * Reports whether the printer supports printing on receipts.
     * 
     * @return true, always
     */
    @Override
    public boolean getCapRecPresent() throws JposException {
        return true;
    }

    /** Reports whether the printer can detect if the slip receipt paper is empty. */
    @Override
    public boolean getCapSlpEmptySensor() throws JposException {
        return false;
    }

    /** Reports if the printer supports full-length slip printing. */
    @Override
    public boolean getCapSlpFullSlip() throws JposException {
        return false;
    }

    /** Reports whether the printer can detect if the slip receipt paper is nearly empty. */
    @Override
    public boolean getCapSlpNearEndSensor() throws JposException {
        return false;
    }

    /** Reports if the printer has the ability to do slip printing. */
    @Override
    public boolean getCapSlpPresent() throws JposException {
        return false;
    }

    /** Reports if the printer has the ability to only print on the slip when it is handled using the method ExpectSlip. */
    @Override
    public boolean getCapSlpValidation() throws JposException {
        return false;
    }

    /**
     * Reports the maximum length allowed for a single line of descriptive text, in characters.
     * 
     * @return The maximum length
     */
    @Override
    public int getDescriptionLength() throws JposException {
        // Fixed at 21 characters whatever the station or printer state.
        return 21;
    }

    /**
     * Whether electronic journal is supported by the driver.
     * 
     * @return true if electronic journal is supported, false otherwise
     */
    @Override
    protected boolean hasEJ() {
        // With no electronic journal, journal capabilities above refer to the paper journal only.
        return false;
    }

    /**
     * Whether the amount value of an adjustment is supported by this printer.
     */
    @Override
    protected boolean isSupportedAdjustmentAmount(final long mfcAdjustment) {
        // TODO what are the real limits?
        return mfcAdjustment >= 0 && mfcAdjustment <= 99999999L;
    }

    /**
     * Whether a header line of the given line length is supported by this printer.
     */
    @Override
    protected boolean isSupportedHeaderLineLength(final int lineNumber, final int headerLineLength) {
        // Only the length is checked, up to 40 characters inclusive; lineNumber has no effect, so
        // every header line gets the same limit.
        return headerLineLength <= 40;// TODO what are the real limits?
    }

    /**
     * Whether the amount value of an item is supported by this printer.
     */
    @Override
    protected boolean isSupportedItemAmount(final long mfcAmount) {
        // TODO what are the real limits?
        return mfcAmount >= 0 && mfcAmount <= 99999999L;
    }

    /**
     * Whether the payment amount is supported by this printer.
     */
    @Override
    protected boolean isSupportedPayment(final long mfcPayment) {
        // TODO what are the real limits?
        return mfcPayment >= -1073741824L && mfcPayment <= 1073741824L;
    }

    /**
     * Whether a the given slip kind document parameter value is supported by this printer.
     */
    @Override
    protected boolean isSupportedSlipKindDocument(final int slipKindDocument) {
        // Every slip kind is rejected, matching the capabilities above that report no slip
        // station.
        return false;
    }

    /**
     * Whether the total amount value is supported for a total or a payment by this printer.
     * 
     * @param mfcTotal the total amount value
     * @return true if the given amount value is supported by this printer, false otherwise
     */
    @Override
    protected boolean isSupportedTotalAmount(final long mfcTotal) {
        // TODO what are the real limits?
        return mfcTotal >= 0 && mfcTotal <= 1073741824L;
    }

    @Override
    public boolean getCapFiscalReceiptType() throws JposException {
        // Reports no receipt type capability, yet the check below still accepts exactly one type.
        return false;
    }

    /**
     * Whether the fiscal receipt type can be handled by this printer.
     * 
     * @param fiscalReceiptType the fiscal receipt type to check
     * @return true if this printer supports the given fiscal receipt type
     */
    @Override
    protected boolean isSupportedFiscalReceiptType(final int fiscalReceiptType) {
        // Only type 4 is accepted; every other value, including negatives, returns false.
        switch (fiscalReceiptType) {
            case 4:
                return true;

            default:
                // reject other fiscal receipt types
                return false;
        }
    }

    @Override
    protected List<EscSequence> prepareBeginReceiptCmds(boolean printHeader, int fiscalReceiptStation, int fiscalReceiptType, String[] additionalHeaderLines,
            int contractorID) {
        List<EscSequence> cmdList = new ArrayList<EscSequence>();

        // The begin command takes no parameters, so printHeader, station, type, additional header
        // lines and contractorID are all ignored and the list always holds exactly this one
        // command.
        cmdList.add(cmdCreator.createRECEIPT_BEGIN());

        return cmdList;
    }

    @Override
    protected String prepareFiscalReceiptStation() {
        // The same station string is returned for every receipt; no state is consulted.
        return "3";
    }

    @Override
    protected int prepareMessageLength(int printerState) {
        // The message length is 37 for every printer state.
        return 37;
    }

    /**
     * DirectIOEvents reporting a new FiscalStatus are ignored by this printer.
     */
    @Override
    protected void processDirectIOEvent(final MFC.FiscalStatus newFiscalStatus) {
    }

    /**
     * DirectIOEvents reporting a new PrinterStatus are ignored by this printer.
     **/
    @Override
    protected void processDirectIOEvent(final MFC.PrinterStatus newPrinterStatus) {
    }

}
