/*
 * Writes small 1-bit BMP files into a temporary folder and builds THFPrinterImage objects from
 * them with the keys 'A' and '1'. It checks the bytes of the GS ( L load command, and that the
 * constructor refuses files that cannot be read as images with JPOS_EPTR_BADFORMAT.
 */
package com.wn.retail.jpos113.images;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.wn.log.WNLoggerFactory;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import jpos.JposException;
import jpos.POSPrinterConst;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The THF logo load command (GS ( L) built from a 1-bit BMP.
 */
public class THFPrinterImageTest {

    /**
     * The folder and its files are removed after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private THFPrinterImage image(File file) throws JposException {
        // The two key values appear as bytes 8 and 9 of the load command.
        return new THFPrinterImage(file.getPath(), (short) 'A', (short) '1', WNLoggerFactory.getLogger("test", "image"));
    }

    @Test
    public void loadCommandCarriesSizeKeysAndDotLines() throws Exception {
        // 10 x 2 dots, white; row 0 has its leftmost and rightmost dot black, row 1 its second
        BufferedImage bmp = new BufferedImage(10, 2, BufferedImage.TYPE_BYTE_BINARY);
        bmp.setRGB(0, 0, 0xffffff);
        for (int x = 0; x < 10; x++) { bmp.setRGB(x, 0, 0xffffff); bmp.setRGB(x, 1, 0xffffff); }
        // Black dots at (0,0), (9,0) and (1,1); black dots become 1 bits.
        bmp.setRGB(0, 0, 0); bmp.setRGB(9, 0, 0); bmp.setRGB(1, 1, 0);
        File file = folder.newFile("logo.bmp");
        ImageIO.write(bmp, "bmp", file);

        // Two-byte values go low byte first: length 15 is 15, 0, width 10 is 10, 0 and height 2 is
        // 2, 0.
        byte[] cmd = image(file).buildImageLoadCmd();
        // 11 parameter bytes plus 2 lines of 2 bytes
        assertArrayEquals(new byte[] {0x1D, 0x28, 0x4C, 15, 0, 0x30, 0x43, 0x30, 'A', '1', 1, 10, 0, 2, 0, 0x31},
                Arrays.copyOf(cmd, 16));
        // Each 10-dot row takes 2 bytes, filled from the top bit: row 0 gives dot 0 = 0x80 and dot
        // 9 = 0x40 in the second byte; row 1 gives dot 1 = 0x40, then 0x00.
        assertArrayEquals(new byte[] {(byte) 0x80, 0x40, 0x40, 0x00}, Arrays.copyOfRange(cmd, 16, cmd.length));
    }

    @Test
    public void fileThatIsNoImageIsBadFormat() throws Exception {
        File file = folder.newFile("logo.bmp");
        // A .bmp name with text content is refused, and so is an empty .txt file.
        Files.write(file.toPath(), "no image".getBytes("US-ASCII"));
        assertBadFormat(file);
        assertBadFormat(folder.newFile("logo.txt"));
    }

    private void assertBadFormat(File file) {
        try {
            image(file);
            fail(file + " must be refused");
        } catch (JposException e) {
            // The reason is given as the extended error code.
            assertEquals(POSPrinterConst.JPOS_EPTR_BADFORMAT, e.getErrorCodeExtended());
        }
    }
}
