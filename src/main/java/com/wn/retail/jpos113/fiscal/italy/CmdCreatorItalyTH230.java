/*
 * Builds the command sequences for the TH230 Italian fiscal printer, with one factory method per
 * command. Each method gets a CmdAssembler for its command from the command set. It fills the
 * command's slots in a start(), parameter, end() chain and wraps the result in an EscSequence
 * tagged with the same command. Free text takes one of two paths: code-page mapping through the
 * command set, or UPOS escape replacement through uposEscapeSeqReplacer(). The inner sequence
 * creator decides which inline barcodes are passed on to printerSeqCreatorTH230.
 */
package com.wn.retail.jpos113.fiscal.italy;

import com.wn.retail.jpos113.fiscal.CmdAssembler;
import com.wn.retail.jpos113.fiscal.EscSequence;
import com.wn.retail.jpos113.fiscal.UPOSEscapeSeqReplacer;

class CmdCreatorItalyTH230 extends CmdCreatorItaly
{

	CmdCreatorItalyTH230( CmdSetItalyTH230 cmdSet )
	{
		super( cmdSet );
	}


	/**
	 * Unlike the other builders here, the receipt start is taken unchanged from commonCmds instead
	 * of being assembled in this class.
	 */
	EscSequence createRECEIPT_BEGIN( final String ReceiptType )
	{
		return commonCmds.createRECEIPT_BEGIN( ReceiptType );
	}


	/**
	 * CutType fills the optional slot, which is addressed by an empty name; the no-argument
	 * overload below skips that slot instead.
	 */
	final EscSequence createRECEIPT_END( final String CutType )
	{
		final CmdAssembler ca = cmdSet().createCmdAssembler( cmdSet().RECEIPT_END );
		return new EscSequence( cmdSet().RECEIPT_END,
				ca.start()
						.enterOptional( "", CutType )
						.end() );
	}


	@Override
	final EscSequence createRECEIPT_END()
	{
		// Same command as above, but the optional slot is left empty for callers that give no cut
		// type.
		final CmdAssembler ca = cmdSet().createCmdAssembler( cmdSet().RECEIPT_END );
		return new EscSequence( cmdSet().RECEIPT_END,
				ca.start()
						.skipOptional()
						.end() );
	}


	/**
	 * TotalValue goes in as given, while the refund ID is first passed through the command set's
	 * code-page mapping.
	 */
	final EscSequence createTOTAL_LINE( final String TotalValue, final String RefundTransactionID )
	{
		final CmdAssembler ca = cmdSet().createCmdAssembler( cmdSet().TOTAL_LINE );
		return new EscSequence( cmdSet().TOTAL_LINE,
				ca.start()
						.insertParameter( "TotalValue", TotalValue )
						.enterOptional( "RefundTransactionID", cmdSet().mapToOEMCodepage( RefundTransactionID ) )
						.end() );
	}


	/**
	 * The restricted print line is code-page mapped before insertion, and Station fills the
	 * optional slot.
	 */
	final EscSequence createFREEPRINT_RESTRICTED( final String PrintLine, final String Station )
	{
		final CmdAssembler ca = cmdSet().createCmdAssembler( cmdSet().FREEPRINT_RESTRICTED );
		return new EscSequence( cmdSet().FREEPRINT_RESTRICTED,
				ca.start()
						.insertParameter( "PrintLine", cmdSet().mapToOEMCodepage( PrintLine ) )
						.enterOptional( "Station", Station )
						.end() );
	}


	@Override
	EscSequence createFREEPRINT_RESTRICTED( final String message )
	{
		// In the one-argument form, the message fills PrintLine and the Station slot is skipped.
		final CmdAssembler ca = cmdSet().createCmdAssembler( cmdSet().FREEPRINT_RESTRICTED );
		return new EscSequence( cmdSet().FREEPRINT_RESTRICTED,
				ca.start()
						.insertParameter( "PrintLine", cmdSet().mapToOEMCodepage( message ) )
						.skipOptional()
						.end() );
	}


	@Override
	final EscSequence createFREEPRINT_NORMAL( final String PrintLine, final String Station )
	{
		// Normal free print goes through the UPOS escape replacer instead of code-page mapping, so
		// the text may carry UPOS escape sequences.
		final CmdAssembler ca = cmdSet().createCmdAssembler( cmdSet().FREEPRINT_NORMAL );
		return new EscSequence( cmdSet().FREEPRINT_NORMAL,
				ca.start()
						.insertParameter( "PrintLine", uposEscapeSeqReplacer().replace( PrintLine ) )
						.enterOptional( "Station", Station )
						.end() );
	}


	final EscSequence createSPECIAL_CUT( final String CutType )
	{
		final CmdAssembler ca = cmdSet().createCmdAssembler( cmdSet().SPECIAL_CUT );
		// This follows the same optional-slot pattern as RECEIPT_END: CutType fills the unnamed
		// slot.
		return new EscSequence( cmdSet().SPECIAL_CUT,
				ca.start()
						.enterOptional( "", CutType )
						.end() );
	}


	final EscSequence createSPECIAL_CUT()
	{
		final CmdAssembler ca = cmdSet().createCmdAssembler( cmdSet().SPECIAL_CUT );
		return new EscSequence( cmdSet().SPECIAL_CUT,
				ca.start()
						.skipOptional()
						.end() );
	}


	final EscSequence createGET_ERROR_LIST()
	{
		// Query commands such as this one have no parameters, so the chain is only start()
		// followed by end().
		final CmdAssembler ca = cmdSet().createCmdAssembler( cmdSet().GET_ERROR_LIST );
		return new EscSequence( cmdSet().GET_ERROR_LIST,
				ca.start()
						.end() );
	}


	final EscSequence createGET_VERSION()
	{
		final CmdAssembler ca = cmdSet().createCmdAssembler( cmdSet().GET_VERSION );
		return new EscSequence( cmdSet().GET_VERSION,
				ca.start()
						.end() );
	}


	final EscSequence createGET_TKD_INFO()
	{
		final CmdAssembler ca = cmdSet().createCmdAssembler( cmdSet().GET_TKD_INFO );
		return new EscSequence( cmdSet().GET_TKD_INFO,
				ca.start()
						.end() );
	}


	final EscSequence createGET_GRAND_TOTALIZER()
	{
		final CmdAssembler ca = cmdSet().createCmdAssembler( cmdSet().GET_GRAND_TOTALIZER );
		return new EscSequence( cmdSet().GET_GRAND_TOTALIZER,
				ca.start()
						.end() );
	}


	EscSequence createGET_RECEIPT_TOTALIZER()
	{
		final CmdAssembler ca = cmdSet().createCmdAssembler( cmdSet().GET_RECEIPT_TOTALIZER );
		return new EscSequence( cmdSet().GET_RECEIPT_TOTALIZER,
				ca.start()
						.end() );
	}


	final EscSequence createTENDER_LINE( final String ArticleName, final String TenderValue )
	{
		final CmdAssembler ca = cmdSet().createCmdAssembler( cmdSet().TENDER_LINE );
		// Both slots are mandatory; only the article name is code-page mapped, and the tender
		// value is inserted unchanged.
		return new EscSequence( cmdSet().TENDER_LINE,
				ca.start()
						.insertParameter( "ArticleName", cmdSet().mapToOEMCodepage( ArticleName ) )
						.insertParameter( "TenderValue", TenderValue )
						.end() );
	}


	EscSequence createGET_DAY_TOTALIZER()
	{
		final CmdAssembler ca = cmdSet().createCmdAssembler( cmdSet().GET_DAY_TOTALIZER );
		return new EscSequence( cmdSet().GET_DAY_TOTALIZER,
				ca.start()
						.end() );
	}


	EscSequence createGET_MFMEM_CNT()
	{
		final CmdAssembler ca = cmdSet().createCmdAssembler( cmdSet().GET_MFMEM_CNT );
		return new EscSequence( cmdSet().GET_MFMEM_CNT,
				ca.start()
						.end() );
	}


	EscSequence createGET_DAY_FISCAL_CNT()
	{
		final CmdAssembler ca = cmdSet().createCmdAssembler( cmdSet().GET_DAY_FISCAL_CNT );
		return new EscSequence( cmdSet().GET_DAY_FISCAL_CNT,
				ca.start()
						.end() );
	}


	@Override
	final EscSequence createNONFISCAL_PRINT( final String Station, final String PrintLine )
	{
		// As in createFREEPRINT_NORMAL, the print line is escape-replaced rather than code-page
		// mapped.
		final CmdAssembler ca = cmdSet().createCmdAssembler( cmdSet().NONFISCAL_PRINT );
		return new EscSequence( cmdSet().NONFISCAL_PRINT,
				ca.start()
						.insertParameter( "PrintLine", uposEscapeSeqReplacer().replace( PrintLine ) )
						.end() );
	}


	/**
	 * Overrides the hook so that this model uses its own sequence creator, which filters inline
	 * barcode requests.
	 */
	@Override
	protected UPOSEscapeSeqReplacer.PrinterSeqCreator buildPrinterSeqCreator()
	{
		return new PrinterSeqCreatorItalyTH230();
	}

	/**
	 * As a non-static inner class, it can reach printerSeqCreatorTH230 through the enclosing
	 * creator.
	 */
	private class PrinterSeqCreatorItalyTH230 extends PrinterSeqCreatorItaly
	{

		@Override
		public String createPrintInlineBarcode(
				final int symbology,
				final int height,
				final int width,
				final int alignment,
				final int textPosition,
				final String code )
		{

			// only these symbologies are delegated to the TH230 sequence creator, all others are unsupported
			switch( symbology )
			{
			case 101:
			case 102:
			case 103:
			case 104:
			case 106:
			case 107:
			case 108:
			case 109:
			case 110:
			case 201:
				// Accepted symbologies are handed on with every argument unchanged.
				return printerSeqCreatorTH230.createPrintInlineBarcode( symbology, height, width, alignment,
						textPosition, code );

			default:
				// A null result is how this creator reports a barcode it does not build.
				return null;
			}
		}

	}
}
