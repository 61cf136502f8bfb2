package com.wn.retail.jpos113.fiscal;

/**
 * Commons related to UPOS escape sequences, ESC-based escape sequences, and parameter values of a
 * class of creatable fiscal device commands.
 * 
 * 
 */
abstract class CmdCreatorBase {

	protected final CmdSet cmdSet;

	private UPOSEscapeSeqReplacer uposEscapeSeqReplacer = null;


	public CmdCreatorBase(CmdSet cmdSet) {
		this.cmdSet = cmdSet;
	}

	public CmdSet cmdSet() {
		return cmdSet;
	}


	/**
	 * Lazily build and return the UPOS escape sequence replacer.
	 * 
	 * @return the replacer
	 */
	public final UPOSEscapeSeqReplacer uposEscapeSeqReplacer() {
		// Created on first use and reused afterwards, so buildPrinterSeqCreator() runs at most
		// once per instance as long as access comes from a single thread.
		if (uposEscapeSeqReplacer == null) {
			uposEscapeSeqReplacer = new UPOSEscapeSeqReplacer(buildPrinterSeqCreator(), cmdSet());
		}
		return uposEscapeSeqReplacer;
	}

	/**
	 * Build a printer sequence creator.
	 * 
	 * @return the newly built printer sequence creator
	 */
	protected abstract UPOSEscapeSeqReplacer.PrinterSeqCreator buildPrinterSeqCreator();
}
