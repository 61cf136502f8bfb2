/*
 * Sends TH230 electronic-journal commands. One reprints tickets between two mapped date-times,
 * with the method number sent as decimal text. The other reads the journal status and returns a
 * 16-bit active-device value built from two answer bytes. The same creator serves these commands
 * and the Italian base class.
 */
package com.wn.retail.jpos113.fiscal.italy;

import com.wn.log.WNLogger;
import com.wn.retail.jpos113.fiscal.CmdProcessor;
import com.wn.retail.jpos113.fiscal.MFC;

import java.util.List;

import jpos.JposConst;
import jpos.JposException;

/**
 * Provides specific electronic journal commands for the TH230 fiscal printers.
 */
final class ElectronicJournalTH230Italy extends ElectronicJournalItaly {
    private final EJCmdCreatorTH230Italy ejCmdCreator;

    public ElectronicJournalTH230Italy(final CmdProcessor cmdProcessor, final EJCmdCreatorTH230Italy ejCmdCreator, final WNLogger logger) {
        super(cmdProcessor, logger);
        this.ejCmdCreator = ejCmdCreator;
    }

    @Override
    protected final EJCmdCreatorTHItaly ejCmdCreatorTHItaly() {
        return this.ejCmdCreator;
    }
    
    /**
     * The method number goes out as decimal text, so 3 is sent as "3".
     */
    final void reprintTicketsByDateTime(String begDateTime, String endDateTime, int methodByte) throws JposException {
        cmdProcessor.processSynchron(
                ejCmdCreator.createEJ_REPRINT_TICKET2TICKET_BY_DATE(
                        mapDateTimeStr(begDateTime), mapDateTimeStr(endDateTime), Integer.toString(methodByte)));
    }

    final int fetchEJStatus() throws JposException {
        final List<MFC.Answer> allAnswers = cmdProcessor.processSynchron(
                ejCmdCreator.createEJ_GET_STATUS());
        final MFC.ESCsAnswer escsAnswer = CmdProcessor.lastESCsAnswer(allAnswers, "fetchEJStatus() failed: no ESCs " +
                "answer received for EJ_GET_STATUS");

        // The answer is accepted only when its first parameter has exactly two characters. Raw
        // bytes 7 and 8 are then combined high byte first, so 0x01 and 0x02 give 258. The 0xFF
        // mask keeps bytes above 0x7F positive, so 0xFF counts as 255, not -1.
        if (escsAnswer.hasParameters() && escsAnswer.parameterCount() >= 1 && escsAnswer.parameter(0).length() == 2) {
            final int sts1 = escsAnswer.answerByte(7) & 0xFF;
            final int sts2 = escsAnswer.answerByte(8) & 0xFF;
            final int activeDevice = sts1 * 256 + sts2;
            return activeDevice;
        } else {
            // A missing parameter or a first parameter of any other length ends here with
            // JPOS_E_FAILURE.
            throw new JposException(JposConst.JPOS_E_FAILURE, "fetchEJStatus failed: wrong ESCs answer received for " +
                    "EJ_GET_STATUS");
        }
    }
}
