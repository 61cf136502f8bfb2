package com.wn.retail.jpos113.fiscal.romania;

import static org.junit.Assert.assertEquals;

import com.wn.retail.jpos113.fiscal.FirmwareVersion;

import org.junit.Test;

/**
 * The document station's FEED_MULTIPLE_LINES (ESC d n) as the Romanian ND77 service builds it.
 */
public class DocStationCmdCreatorND77RomaniaTest {

    @Test
    public void feedMultipleLinesCarriesTheCountAsOneByte() {
        DocStationCmdCreatorND77Romania creator = new DocStationCmdCreatorND77Romania(
                new CmdSetRomaniaND77(FirmwareVersion.DefaultRomaniaFirmwareVersion));
        assertEquals("\u001bd\u0005", creator.createFEED_MULTIPLE_LINES(5).sequenceString());
        // only the low 8 bits of the count are sent
        assertEquals("\u001bd\u0001", creator.createFEED_MULTIPLE_LINES(257).sequenceString());
    }
}
