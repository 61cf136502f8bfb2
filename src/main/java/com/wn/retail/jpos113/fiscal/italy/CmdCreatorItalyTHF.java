/*
 * Builds THF command sequences on top of CmdCreatorItalyOld, supplying only the receipt start, the
 * total line and a barcode-filtering sequence creator. Each builder follows the CmdAssembler
 * start(), parameter, end() chain and tags the resulting EscSequence with its command.
 */
package com.wn.retail.jpos113.fiscal.italy;

import com.wn.retail.jpos113.fiscal.CmdAssembler;
import com.wn.retail.jpos113.fiscal.EscSequence;
import com.wn.retail.jpos113.fiscal.UPOSEscapeSeqReplacer;

/**
 * Render fiscal printer THF commands.
 */
class CmdCreatorItalyTHF extends CmdCreatorItalyOld
{

	public CmdCreatorItalyTHF( final CmdSetItalyTHF cmdSet )
	{
		super( cmdSet );
	}


	EscSequence createRECEIPT_BEGIN()
	{
		final CmdAssembler ca = cmdSet().createCmdAssembler( cmdSet().RECEIPT_BEGIN );
		// The receipt start carries no parameters.
		return new EscSequence( cmdSet().RECEIPT_BEGIN, ca.start()
				.end() );
	}


	@Override
	EscSequence createTOTAL_LINE( final String TotalValue )
	{
		// The one-argument form takes no refund ID and inserts TotalValue exactly as given.
		final CmdAssembler ca = cmdSet().createCmdAssembler( cmdSet().TOTAL_LINE );
		return new EscSequence( cmdSet().TOTAL_LINE,
				ca.start()
						.insertParameter( "TotalValue", TotalValue )
						.end() );
	}


	@Override
	protected UPOSEscapeSeqReplacer.PrinterSeqCreator buildPrinterSeqCreator()
	{
		return new PrinterSeqCreatorTHF();
	}


	private class PrinterSeqCreatorTHF extends PrinterSeqCreatorItalyOld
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

			// only symbology 104 is supported
			switch( symbology )
			{
			case 104:
				// The accepted case is built by the inherited creator, with its arguments passed
				// through unchanged.
				return super.createPrintInlineBarcode( symbology, height, width, alignment, textPosition, code );

			default:
				return null;
			}
		}

	}

}
