/*
 * Runs electronic-journal commands for the EJ*THF TCP/IP printers. The Italian base class builds
 * its common commands with the creator returned here. A reprint by date range goes out as one
 * synchronous command. The session lookup sends one query and turns the printer's last ESCs answer
 * into an array of end-of-day numbers.
 */
package com.wn.retail.jpos113.fiscal.italy;

import com.wn.log.WNLogger;
import com.wn.retail.jpos113.fiscal.CmdProcessor;
import com.wn.retail.jpos113.fiscal.EscSequence;
import com.wn.retail.jpos113.fiscal.MFC;
import com.wn.retail.jpos113.fiscal.WNFiscalPrinter;

import java.util.List;

import jpos.JposConst;
import jpos.JposException;

/**
 * Provides specific electronic journal commands for the EJ*THF fiscal TCP/IP printers.
 */
public class ElectronicJournalItalyEJTHF extends ElectronicJournalItaly {

    private final EJCmdCreatorEJTHFItaly ejCmdCreator;

	ElectronicJournalItalyEJTHF(final CmdProcessor cmdProcessor, final EJCmdCreatorEJTHFItaly ejCmdCreator, final WNLogger logger) {
		super(cmdProcessor, logger);
		this.ejCmdCreator = ejCmdCreator;
	}

	@Override
    protected final EJCmdCreatorTHItaly ejCmdCreatorTHItaly() {
	    return this.ejCmdCreator;
	}

	void reprintTicketsByDateTime(String dayDate, int prnBasket, String nightDate, int frmBasket, int docLeng)
            throws JposException {
        // Only the first eight characters of each date string are mapped, so any time part is
        // dropped. A string shorter than eight characters throws StringIndexOutOfBoundsException
        // before anything is sent.
        final EscSequence ejSequence = ejCmdCreator.createEJ_REPRINT_TICKET2TICKET_BY_DATE(
                mapDateTimeStr(dayDate.substring(0,8)), prnBasket, mapDateTimeStr(nightDate.substring(0,8)), frmBasket, docLeng);
        cmdProcessor.processSynchron(ejSequence);
    }

	@Override
	public String[] sessionNumbersForDate(final String zDateFiscal) throws JposException {
	    // The error check is skipped so the answers can be read here. MF error 101 becomes
	    // JPOS_E_NOEXIST, while other errors go on to the ESCs answer parsing.
	    final List<MFC.Answer> allAnswers = cmdProcessor.processSynchronWithoutErrorCheck(
	                ejCmdCreatorTH().createEJ_GET_EOD_NUMBER_BY_DATE(mapDateTimeStr(zDateFiscal)));
	    final MFC.ESCmAnswer errorByDate = WNFiscalPrinter.extractMFErrorFrom(allAnswers);
        if (null != errorByDate && errorByDate.mfError() == 101) {
            throw new JposException(JposConst.JPOS_E_NOEXIST, "sessionNumbersForDate(): there is no session for the " +
                    "requested date " + zDateFiscal);
        }
        MFC.ESCsAnswer escsAnswer = CmdProcessor.lastESCsAnswer(allAnswers, "sessionNumbersForDate(): no ESCs answer received");

        // Each parameter becomes one number, in order, so an answer with three parameters gives a
        // three-element array. An answer with no parameters ends in JPOS_E_FAILURE.
        if (escsAnswer.hasParameters()
                && escsAnswer.parameterCount() >= 1) {
            final String[] eodNumbers = new String[escsAnswer.parameterCount()];
            for (int i = 0; i < eodNumbers.length; i++) {
                eodNumbers[i] = escsAnswer.parameter(i);
            }
            return eodNumbers;
        }
        throw new JposException(JposConst.JPOS_E_FAILURE, "sessionNumbersForDate() invalid ESCs answer received");
	}

}
