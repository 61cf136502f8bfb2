package com.wn.retail.jpos113.images;

import com.wn.log.WNLogger;

import javax.imageio.ImageIO;

/**
 * Chooses the image reader for an image file by the file's suffix.
 */
public final class ImageReaderFactory {

	private ImageReaderFactory() {
	}

	/**
	 * @return the reader for the file, or null when no reader reads its format
	 */
	public static ImageReader createImageReaderFor(String imageFile, WNLogger logger) {
		final int dot = imageFile.lastIndexOf('.');
		final String suffix = (dot < 0) ? "" : imageFile.substring(dot + 1);
		if (!ImageIO.getImageReadersBySuffix(suffix).hasNext()) {
			logger.error("ImageReaderFactory: no image reader for %s", imageFile);
			return null;
		}
		return new ImageReader(imageFile, logger);
	}
}
