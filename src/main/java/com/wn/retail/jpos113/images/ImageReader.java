package com.wn.retail.jpos113.images;

import com.wn.log.WNLogger;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Reads an image file with javax.imageio and gives it as dot lines of 1-bit pixels.
 */
public class ImageReader {

	private final String imageName;
	private final WNLogger logger;
	private BufferedImage image = null;

	ImageReader(String imageName, WNLogger logger) {
		this.imageName = imageName;
		this.logger = logger;
	}

	public void loadImage() throws IOException {
		logger.debug("ImageReader: loadImage(%s)", imageName);
		final BufferedImage loaded = ImageIO.read(new File(imageName));
		if (loaded == null) {
			throw new IOException("no readable image in " + imageName);
		}
		image = loaded;
	}

	public String imageName() {
		return imageName;
	}

	public int imageWidth() {
		return image.getWidth();
	}

	public int imageHeight() {
		return image.getHeight();
	}

	public int bytesPerLine() {
		return (imageWidth() + 7) / 8;
	}

	/**
	 * @return one row per dot line; the most significant bit is the leftmost dot, 1 is black
	 */
	public byte[][] buildImage() {
		final byte[][] lines = new byte[imageHeight()][bytesPerLine()];
		for (int y = 0; y < imageHeight(); y++) {
			for (int x = 0; x < imageWidth(); x++) {
				final int rgb = image.getRGB(x, y);
				final int brightness = ((rgb >> 16 & 0xff) + (rgb >> 8 & 0xff) + (rgb & 0xff)) / 3;
				if (brightness < 128) {
					lines[y][x / 8] |= (byte) (0x80 >> (x % 8));
				}
			}
		}
		return lines;
	}
}
