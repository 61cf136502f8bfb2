package com.wn.retail.jpos113.fiscal.bulgaria;

import com.wn.log.WNLogger;
import com.wn.retail.jpos113.fiscal.CmdProcessor;
import com.wn.retail.jpos113.fiscal.EJCmdCreatorTH;
import com.wn.retail.jpos113.fiscal.EJCmdCreatorTH230;
import com.wn.retail.jpos113.fiscal.ElectronicJournalTH;
import com.wn.retail.jpos113.fiscal.MFC;

import java.io.File;
import java.util.List;

import jpos.JposConst;
import jpos.JposException;

/**
 * EJ class of fiscal printer TH230 Bulgaria.
 */
final class ElectronicJournalTH230Bulgaria extends ElectronicJournalTH
{
    // status bits
    /**
     * Mask initialized (true) or not initialized (false)
     */
    public static final int MEDIUM_INITIALIZED = 0x00000001;

    /**
     * Mask medium present (true) or medium missing (false)
     */
    public static final int MEDIUM_PRESENT = 0x00000800;

    /**
     * Mask medium valid (true) or medium invalid (false)
     */
    public static final int MEDIUM_VALID = 0x00004000;

    /**
     * Mask medium authorized (true) or medium not authorized (false)
     */
    public static final int MEDIUM_AUTHORIZED = 0x00008000;

    // ESCp command creator
    private final EJCmdCreatorTH230Bulgaria ejCmdCreator;

    ElectronicJournalTH230Bulgaria(CmdProcessor cmdProcessor, EJCmdCreatorTH230Bulgaria ejCmdCreator, WNLogger logger)
    {
        super(cmdProcessor, logger);
        this.ejCmdCreator = ejCmdCreator;
    }

    protected EJCmdCreatorTH230 ejCmdCreatorTH230()
    {
        return ejCmdCreator;
    }

    @Override
    protected void verifyEJFile(File ejFile) throws JposException
    {
        // nothing to verify
    }

    /**
     * Initializes the EJ medium.
     *
     * @throws JposException
     */
    void initMedium() throws JposException
    {
        cmdProcessor.processSynchron(ejCmdCreator.createEJ_INIT_MEDIUM());
    }

    /**
     * Initializes the EJ medium with the given free space.
     *
     * @throws JposException
     */
    void initMedium(int freeSpace) throws JposException
    {
        // Free space is sent as a decimal string, so 500 becomes "500".
        cmdProcessor.processSynchron(ejCmdCreator.createEJ_INIT_MEDIUM(Integer.toString(freeSpace)));
    }

    /**
     * Reprints the tickets in the given session/ticket range.
     *
     * @param start_session
     * @param start_number
     * @param end_session
     * @param end_number
     * @param type
     * @throws JposException
     */
    public final void reprintTicketsBySession(int start_session, int start_number, int end_session, int end_number,
            byte type) throws JposException
    {
        // Masking with 0xff stops sign extension, so a negative byte such as -1 is sent as char
        // 0xFF rather than 0xFFFF.
        cmdProcessor.processSynchron(ejCmdCreatorTH()
                .createEJ_REPRINT_TICKET2TICKET_BY_SESSION(
                        Integer.toString(start_session),
                        Integer.toString(start_number),
                        Integer.toString(end_session),
                        Integer.toString(end_number),
                        Character.toString((char) (type & 0x000000ff))));
    }

    @Override
    public boolean supportsLastReceiptReprinting()
    {
        return true;
    }

    @Override
    public void reprintLastReceipt(int lastFiscalReceiptType) throws JposException
    {
        reprintLastTrack(mapFiscalReceiptType2LastTrackTicketType(lastFiscalReceiptType));
    }

    /**
     * Maps the fiscal receipt type to the ticket type of the reprint last track command.
     *
     * @param lastFiscalReceiptType
     * @return
     */
    private String mapFiscalReceiptType2LastTrackTicketType(int lastFiscalReceiptType)
    {
        // Receipt types 1, 2 and 5 select last-track ticket type "1". Every other value, including
        // unknown ones, falls back to "0".
        switch (lastFiscalReceiptType)
        {
        case 1:
        case 2:
        case 5:
            return "1";
        default:
            return "0";
        }
    }

    /**
     * Reprints the last track of the given document type.
     *
     * @param type Document type
     * @throws JposException
     */
    public void reprintLastTrack(String type) throws JposException
    {
        cmdProcessor.processSynchron(ejCmdCreator.createEJ_REPRINT_LAST_TRACK(type));
    }

    @Override
    protected final EJCmdCreatorTH ejCmdCreatorTH()
    {
        // Both creator getters resolve to the same Bulgaria creator, so the session reprint and
        // the date reprint build their commands from one instance.
        return ejCmdCreatorTH230();
    }

    public final void reprintTicketsByDateTime(String datetimeStart, String datetimeEnd, byte type) throws JposException
    {
        // Both date-time bounds go through mapDateTimeStr before sending. The type byte is masked
        // the same way as in the session reprint.
        cmdProcessor.processSynchron(ejCmdCreatorTH230()
                .createEJ_REPRINT_TICKET2TICKET_BY_DATE(
                        mapDateTimeStr(datetimeStart),
                        mapDateTimeStr(datetimeEnd),
                        Character.toString((char) (type & 0x000000ff))));
    }

    public final int fetchEJStatus() throws JposException
    {
        final List<MFC.Answer> answerList = cmdProcessor.processSynchron(ejCmdCreatorTH230().createEJ_GET_STATUS());
        final MFC.ESCsAnswer ans = CmdProcessor.lastESCsAnswer(answerList, "fetchEJStatus() failed: " + "no ESCs answer received for EJ_GET_STATUS");
        // The answer must carry at least one parameter exactly two characters long, or
        // JPOS_E_FAILURE is thrown before bytes 7 and 8 are read. Masking each byte with 0xff
        // keeps the word within 0 to 0xFFFF. For example, bytes 0x48 and 0x01 give 0x4801, which
        // has MEDIUM_VALID, MEDIUM_PRESENT and MEDIUM_INITIALIZED set and MEDIUM_AUTHORIZED clear.
        if (!ans.hasParameters() || ans.parameterCount() < 1 || ans.parameter(0).length() != 2)
            throw new JposException(JposConst.JPOS_E_FAILURE, "fetchEJStatus failed: wrong ESCs answer received for EJ_GET_STATUS");

        // status word is built from answer bytes 7 (high) and 8 (low)
        return (ans.answerByte(7) & 0xff) * 0x100 + (ans.answerByte(8) & 0xff);
    }
}
