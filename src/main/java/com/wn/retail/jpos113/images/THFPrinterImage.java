package com.wn.retail.jpos113.images;

import com.wn.log.WNLogger;

import java.io.IOException;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;

/**
 * THF specific printer image that is loaded, printed and erased with the ESC/POS command GS ( L.
 * <p>The image is identified in the printer by the key code pair (key1, key2). Each key code must be in the
 * range from &lt;space&gt; (0x20) to &lt;~&gt; (0x7e).</p>
 * <p><b>Load command:</b></p>
 * <dl>
 * <dd>ASCII: GS ( L pL pH cc fn c key1 key2 p1 xL xH yL yH m &lt;image data&gt;</dd>
 * <dd>Hex: 1D 28 4C pL pH cc fn c key1 key2 p1 xL xH yL yH m &lt;image data&gt;</dd>
 * </dl>
 * <ul>
 * <li>pL + pH&times;256 = 11 + number of image data bytes</li>
 * <li>cc = 0x30</li>
 * <li>fn = 0x43</li>
 * <li>c = 0x30</li>
 * <li>key1, key2: image key codes</li>
 * <li>p1 = 1</li>
 * <li>xL + xH&times;256 = image width in dots</li>
 * <li>yL + yH&times;256 = image height in dots</li>
 * <li>m = 0x31</li>
 * </ul>
 * <p><b>Reference print command:</b></p>
 * <dl>
 * <dd>ASCII: GS ( L pL pH cc fn key1 key2 mx my</dd>
 * <dd>Hex: 1D 28 4C pL pH cc fn key1 key2 mx my</dd>
 * </dl>
 * <ul>
 * <li>pL = 6, pH = 0</li>
 * <li>cc = 0x30</li>
 * <li>fn = 0x45</li>
 * <li>key1, key2: image key codes</li>
 * <li>mx = 1, my = 1</li>
 * </ul>
 * <p><b>Erase command:</b></p>
 * <dl>
 * <dd>ASCII: GS ( L pL pH cc fn key1 key2</dd>
 * <dd>Hex: 1D 28 4C pL pH cc fn key1 key2</dd>
 * </dl>
 * <ul>
 * <li>pL = 4, pH = 0</li>
 * <li>cc = 0x30</li>
 * <li>fn = 0x42</li>
 * <li>key1, key2: image key codes</li>
 * </ul>
 * <p>Direct image printing is not supported.</p>
 */
public class THFPrinterImage implements POSPrinterImage {

	/**
	 * The version control revision.
	 */
	public static final String SVN_REVISION = "$Revision: 7699 $";

	/**
	 * The version control last changed date.
	 */
	public static final String SVN_DATE = "$LastChangedDate:: 2012-01-02 13:51:03#$";

	// ESC/POS key code constants
	/**
	 * Defines valid printer image keys
	 */
	public static final short KEYCODE_MIN = 0x20; // space
	/**
	 * Both bounds are inclusive.
	 */
	public static final short KEYCODE_MAX = 0x7e; // ~

	/**
	 * Key code left side.
	 */
	private final short keyCode1;
	/**
	 * Key code right side.
	 */
	private final short keyCode2;
	/**
	 * The ImageReader used to retrieve image information.
	 */
	private final ImageReader imageReader;
	/**
	 * Stored download command (lazy initialization).
	 */
	private byte[] loadCmd = null;
	/**
	 * Stored reference print command (lazy initialization).
	 */
	private byte[] referencePrintCmd = null;
	/**
	 * Stored erase image command (lazy initialization).
	 */
	private byte[] eraseCmd = null;
	/**
	 * The logger to write log entries to.
	 */
	private final WNLogger logger;

	/**
	 * Creates a THF printer image with the specified image file name.
	 *
	 * @param imageFile image file name
	 * @param keyCode1  left side key code for the printer image command
	 * @param keyCode2  right side key for the printer image command
	 * @param logger    the logger to write log entries to
	 * @throws JposException if the image resource could not be read or contains an unsupported image format
	 */
	public THFPrinterImage(String imageFile, short keyCode1, short keyCode2, WNLogger logger)
			throws JposException {
		// This is checked first because every later validation failure is logged through this
		// logger.
		if (logger == null) {
			throw new IllegalArgumentException("logger object must not be null");
		}
		this.logger = logger;
		logger.trace("THFPrinterImage: constructor called");

		// ESC/POS specific check ...
		if (!(KEYCODE_MIN <= keyCode1 && keyCode1 <= KEYCODE_MAX)) {
			logger.error("THFPrinterImage: argument keyCode1 to exceeds valid range");
			throw new IllegalArgumentException("argument keyCode1 to exceeds valid range");
		}
		if (!(KEYCODE_MIN <= keyCode2 && keyCode2 <= KEYCODE_MAX)) {
			logger.error("THFPrinterImage: argument keyCode2 to exceeds valid range");
			throw new IllegalArgumentException("argument keyCode2 to exceeds valid range");
		}

		// remember parameters
		this.keyCode1 = keyCode1;
		this.keyCode2 = keyCode2;

		// to be on the safe side:
		loadCmd = null;
		referencePrintCmd = null;

		imageReader = ImageReaderFactory.createImageReaderFor(imageFile, this.logger);
		// A null reader means no reader exists for this file's format. It is reported as a bad
		// format and not as an I/O failure.
		if (imageReader == null) {
			throw new JposException(JposConst.JPOS_E_EXTENDED, POSPrinterConst.JPOS_EPTR_BADFORMAT,
					"unsupported image format in " + imageFile);
		}

		// The image is loaded at construction, so a missing or unreadable file fails here and not
		// at the first command build.
		loadImage();
	}

	public void reloadImage() throws JposException {
		logger.debug("THFPrinterImage: reloadImage()");
		// to ensure next command generation is from new image data also!
		loadCmd = null;
		referencePrintCmd = null;
		loadImage();
	}

	public byte[] buildImageLoadCmd() {
		logger.debug("THFPrinterImage: buildESCLoadCmd()");
		// The built array is cached and the same instance is returned on every call, so callers
		// share it.
		if (loadCmd == null) {

			logger.debug("THFPrinterImage: lasy initialization of loadCmd");

			int imageWidth = imageReader.imageWidth();
			int imageHeight = imageReader.imageHeight();
			byte[][] imageArray = imageReader.buildImage();
			// Calculate image data byte size
			int length = 11 + imageArray.length * imageArray[0].length;
			loadCmd = new byte[5 + length];

			loadCmd[0] = 0x1D;    // GS
			loadCmd[1] = 0x28;    // (
			loadCmd[2] = 0x4C;    // L
			loadCmd[3] = (byte) (length % 256); // pL
			// pH is cast to a byte, so length must stay below 65536 to be encoded correctly.
			loadCmd[4] = (byte) (length / 256); // pH
			loadCmd[5] = 0x30;    // 'cc' is 0x30
			loadCmd[6] = 0x43;    // 'fn' is 0x43
			loadCmd[7] = 0x30;    // THF specific color code is 0x30
			loadCmd[8] = (byte) keyCode1; // key1
			loadCmd[9] = (byte) keyCode2; // key2
			loadCmd[10] = 0x01; // p1
			loadCmd[11] = (byte) (imageWidth % 256);  // xL
			loadCmd[12] = (byte) (imageWidth / 256);  // xH
			loadCmd[13] = (byte) (imageHeight % 256); // yL
			loadCmd[14] = (byte) (imageHeight / 256); // yH
			loadCmd[15] = 0x31; // m is 0x31

			// do the image filling
			final int bytesPerLine = imageReader.bytesPerLine();
			int offset = 16;  // start writing image at this offset
			// The copy relies on imageHeight rows of at least bytesPerLine bytes each, matching
			// the size computed above from imageArray.
			for (int line = 0; line < imageHeight; line++) {
				System.arraycopy(imageArray[line], 0, loadCmd, offset, bytesPerLine);
				offset += bytesPerLine;
			}
		}
		return loadCmd;
	}

	public byte[] buildImageReferencePrintCmd() {
		logger.debug("THFPrinterImage: buildESCReferencePrintCmd()");
		if (referencePrintCmd == null) {
			referencePrintCmd = new byte[11];

			referencePrintCmd[0] = 0x1D;  // GS
			referencePrintCmd[1] = 0x28;  // (
			referencePrintCmd[2] = 0x4C;  // L
			referencePrintCmd[3] = 0x06;  // pL
			referencePrintCmd[4] = 0x00;  // pH
			referencePrintCmd[5] = 0x30;  // cc is 0x30
			referencePrintCmd[6] = 0x45;  // fn is 0x45
			referencePrintCmd[7] = (byte) keyCode1; // key1
			referencePrintCmd[8] = (byte) keyCode2; // key2
			referencePrintCmd[9] = 0x01;  // mx
			referencePrintCmd[10] = 0x01; // my
		}
		return referencePrintCmd;
	}

	public byte[] buildImageEraseCmd() {
		logger.debug("THFPrinterImage: buildESCEraseCmd()");
		if (eraseCmd == null) {
			eraseCmd = new byte[9];

			eraseCmd[0] = 0x1D;   // GS
			eraseCmd[1] = 0x28;   // (
			eraseCmd[2] = 0x4C;   // L
			eraseCmd[3] = 0x04;   // pL
			eraseCmd[4] = 0x00;   // pH
			eraseCmd[5] = 0x30;   // cc is 0x30
			eraseCmd[6] = 0x42;   // fn is 0x42
			eraseCmd[7] = (byte) keyCode1; // key1
			eraseCmd[8] = (byte) keyCode2; // key2
		}
		return eraseCmd;
	}

	public byte[] buildImageDirectPrintCmd() {
		logger.debug("THFPrinterImage: buildESCDirectPrintCmd()");
		// not supported by THF printers
		logger.error("THFPrinterImage: direct image printing is not supported");
		// This always throws. Only the load and reference print commands can print images on these
		// printers.
		throw new UnsupportedOperationException("direct image printing is not supported on THF printers");
	}

	/**
	 * Returns the starting index of the next printer image command within the specified string.
	 *
	 * @param s the print command string
	 * @return the starting index or -1 for no printer image command found
	 */
	public static int indexOfImageCmdIn(String s) {
		int lenS = s.length();
		for (int i = 0; i < lenS; i++) {
			if (0x1D == (byte) s.charAt(i)) {        // GS
				// A match needs all three prefix chars, so a GS within the last two positions is
				// never reported.
				if (i + 2 < lenS) {
					if ('(' == s.charAt(i + 1)) {      // (
						if ('L' == s.charAt(i + 2)) {    // L
							return i;
						}
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Calculates the end index of the printer image command starting at the specified index.
	 *
	 * @param s          the print command string
	 * @param startIndex the starting index
	 * @return the end index of the printer image command or -1 if no printer image command starts there
	 */
	public static int endIndexOfImageCmdIn(String s, int startIndex) {
		int i = startIndex;
		if (0x1D == (byte) s.charAt(i)) {        // GS
			i++;
			if ('(' == s.charAt(i)) {            // (
				i++;
				if ('L' == s.charAt(i)) {        // L
					i++;
					// Only the low 8 bits of each char are used, because the string carries raw
					// command bytes as chars. At least 5 chars must follow startIndex, or charAt
					// throws.
					final int pL = (byte) s.charAt(i) & 0xff;
					i++;
					final int pH = (byte) s.charAt(i) & 0xff;
					// The result is an inclusive end index: 5 header bytes (GS, (, L, pL, pH) plus
					// pL + pH*256 parameter bytes, minus one. For the 9-byte erase command with pL
					// = 4 it is startIndex + 8.
					return startIndex + (pL + (pH * 256) + 5 - 1); // end of image command
				}
			}
		}
		return -1;
	}

	//---------------------------------------------------------------------
	// Private helper methods
	//---------------------------------------------------------------------

	/**
	 * Loads the image data through the image reader.
	 */
	private void loadImage() throws JposException {
		try {
			imageReader.loadImage();
		} catch (IOException e) {
			String msg = "reading of image file " + imageReader.imageName() + " failed - " + e.getMessage();
			logger.error("THFPrinterImage: %s", msg);
			// I/O failures are also reported as JPOS_EPTR_BADFORMAT, and the cause's message is
			// kept in the text.
			throw new JposException(JposConst.JPOS_E_EXTENDED, POSPrinterConst.JPOS_EPTR_BADFORMAT, msg);
		}
	}
}
