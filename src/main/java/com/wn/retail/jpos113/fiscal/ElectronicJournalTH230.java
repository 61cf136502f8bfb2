/*
 * Abstract Thai electronic journal subtype that inherits all ElectronicJournalTH behavior and adds
 * nothing.
 */
package com.wn.retail.jpos113.fiscal;

import com.wn.log.WNLogger;

public abstract class ElectronicJournalTH230 extends ElectronicJournalTH {
	
	/**
	 * Subclasses must still supply ejCmdCreatorTH().
	 */
	public ElectronicJournalTH230(CmdProcessor cmdProcessor, WNLogger logger) {
		super(cmdProcessor, logger);
	}
}
