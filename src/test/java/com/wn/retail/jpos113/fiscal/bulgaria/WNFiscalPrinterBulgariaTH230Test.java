package com.wn.retail.jpos113.fiscal.bulgaria;

import static com.wn.retail.jpos113.fiscal.DirectIOAssert.assertIllegal;

import java.io.File;

import org.junit.Test;

/**
 * The argument checks of the Bulgarian TH230 directIO commands, which run before any printer I/O.
 */
public class WNFiscalPrinterBulgariaTH230Test {

    private final WNFiscalPrinterBulgariaTH230 service = new WNFiscalPrinterBulgariaTH230("FiscalPrinter.Test.DS");

    @Test
    public void arraysTooSmallForTheAnswerAreRefused() throws Exception {
        // EJ_GET_EOD_NUMBER_BY_DATE returns two session numbers in the caller's array
        assertIllegal(service, 1106, null, new String[] {"12172026"});
        // LOAD_IMAGE takes the image number from data
        File image = File.createTempFile("logo", ".bmp");
        image.deleteOnExit();
        assertIllegal(service, 1202, null, image.getPath());
    }
}
