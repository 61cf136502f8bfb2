/*
 * Gives the TH230 Bulgarian command creator its escape-sequence creator, which turns UPOS
 * print-control requests into printer strings. The nested creator forwards reset and each
 * formatting, line-feed and bitmap call unchanged to the PrinterSeqCreatorTH230 it owns, and
 * returns that delegate's string. Inline barcodes are the only filtered case: a fixed list of
 * symbology ids is forwarded, and any other id gets null.
 */
package com.wn.retail.jpos113.fiscal.bulgaria;

import com.wn.retail.jpos113.fiscal.PrinterSeqCreatorTH230;
import com.wn.retail.jpos113.fiscal.UPOSEscapeSeqReplacer;

final class CmdCreatorBulgariaTH230 extends CmdCreatorBulgaria {
	
	public CmdCreatorBulgariaTH230( final CmdSetBulgariaTH230 cmdSet ) {
		super( cmdSet );
	}
	
	@Override
	protected UPOSEscapeSeqReplacer.PrinterSeqCreator buildPrinterSeqCreator() {
	    // A new creator is built on each call, and with it a new delegate, so the creators
	    // returned here never share a delegate.
	    return new PrinterSeqCreatorBulgariaTH230();
	}

	
	private static class PrinterSeqCreatorBulgariaTH230 extends UPOSEscapeSeqReplacer.PrinterSeqCreatorBase {
		
	    /**
	     * Created once per PrinterSeqCreatorBulgariaTH230 and never reassigned, so reset acts on
	     * the same instance that every other forwarding call uses.
	     */
	    protected final PrinterSeqCreatorTH230 printerSeqCreatorTH230 = new PrinterSeqCreatorTH230();
	    
	    @Override
	    public void reset() {
	        printerSeqCreatorTH230.reset();
	    }
	    
	    @Override
	    public String createCenterModeSelection() {
	        return printerSeqCreatorTH230.createCenterModeSelection();
	    }
	    @Override
	    public String createRightJustifyModeSelection() {
	        return printerSeqCreatorTH230.createRightJustifyModeSelection();
	    }
	    @Override
	    public String createBoldModeSelection() {
	        return printerSeqCreatorTH230.createBoldModeSelection();
	    }
	    @Override
	    public String createDoubleHighAndWideModeSelection() {
	        return printerSeqCreatorTH230.createDoubleHighAndWideModeSelection();
	    }
	    @Override
	    public String createDoubleWideModeSelection() {
	        return printerSeqCreatorTH230.createDoubleWideModeSelection();
	    }
	    @Override
	    public String createDoubleHighModeSelection() {
	        return printerSeqCreatorTH230.createDoubleHighModeSelection();
	    }
	    @Override
	    public String createFeedLines( final int numberOfLines ) {
	        return printerSeqCreatorTH230.createFeedLines( numberOfLines );
	    }
	    @Override
	    public String createNormalModeSelection() {
	        return printerSeqCreatorTH230.createNormalModeSelection();
	    }
	    @Override
	    public String createSingleHighAndWideModeSelection() {
	        return printerSeqCreatorTH230.createSingleHighAndWideModeSelection();
	    }
	    @Override
	    public String createUnderlineModeSelection( final int thickness ) {
	        return printerSeqCreatorTH230.createUnderlineModeSelection( thickness );
	    }
	    @Override
	    public String createItalicModeSelection() {
	        return printerSeqCreatorTH230.createItalicModeSelection();
	    }
	    
	    @Override
	    public String createPrintBitmap(final int bitmapNumber) {
	        return printerSeqCreatorTH230.createPrintBitmap( bitmapNumber );
	    }
	    @Override
	    public String createPrintInlineBarcode( final int symbology, final int height, final int width, final int alignment, final int textPosition, final String code ) { 

	        // only these UPOS symbology ids are passed on to the printer, others yield null
	        switch (symbology) {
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
	                // Listed ids pass all six arguments through unchanged; for example, symbology
	                // 104 with code "123" reaches the delegate as is.
	                return printerSeqCreatorTH230.createPrintInlineBarcode( symbology, height, width, alignment, textPosition, code );
	            default:
	                // Ids not in the list, such as 105 or 200, return null without calling the
	                // delegate, so height, width, alignment, text position and code are then
	                // ignored.
	                return null;
	        }
	    }
	    
	}
	
}
