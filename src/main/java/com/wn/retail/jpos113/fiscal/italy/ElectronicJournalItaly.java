package com.wn.retail.jpos113.fiscal.italy;

import com.wn.log.WNLogger;
import com.wn.retail.jpos113.fiscal.CmdProcessor;
import com.wn.retail.jpos113.fiscal.EJCmdCreatorTH;
import com.wn.retail.jpos113.fiscal.ElectronicJournalTH;

import java.io.File;

import jpos.JposException;

/**
 * Provides common electronic journal commands for the fiscal cash registers
 * connected via FFC interface and directly via TCP/IP.
 */
abstract class ElectronicJournalItaly extends ElectronicJournalTH {

	public ElectronicJournalItaly(final CmdProcessor cmdProcessor, final WNLogger logger) {
		super(cmdProcessor, logger);
	}
	
	/**
	 * This is final, so subclasses supply only the Italy-specific creator and cannot return a
	 * different one here.
	 */
	@Override
	protected final EJCmdCreatorTH ejCmdCreatorTH() {
		return ejCmdCreatorTHItaly();
	}

	protected abstract EJCmdCreatorTHItaly ejCmdCreatorTHItaly();

    /**
     * A read-out failure is only logged and never reaches the caller, so the fiscal day end still
     * counts as done.
     */
    @Override
    public void endFiscalDay() throws JposException {
        try {
            super.endFiscalDay();
            
        } catch (final JposException e) {
            logger.error("endFiscalDay(): read out failed: %s", e.getMessage());
        }
    }

    void initMedium() throws JposException {
        cmdProcessor.processSynchron(ejCmdCreatorTHItaly().createEJ_INIT_MEDIUM());
    }

    @Override
    protected final void verifyEJFile(File ejFile) throws JposException {
        // no verification is done for these devices
    }
}
