package com.wn.retail.jpos113.images;

/**
 * A printer image that a printer keeps in its memory: the commands to load, print and erase it.
 */
public interface POSPrinterImage {

	byte[] buildImageLoadCmd();

	byte[] buildImageReferencePrintCmd();

	byte[] buildImageEraseCmd();
}
