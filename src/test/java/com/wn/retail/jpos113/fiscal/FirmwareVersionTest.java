/*
 * Parses the firmware version text "major/country/minor", whose fields are hex, and checks the
 * country lookup, the version comparison, equality with an instance built from numbers, and the
 * refusal of text that is not a version.
 */
package com.wn.retail.jpos113.fiscal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The firmware version text "major/country/minor" that the printer answers, in hex.
 */
public class FirmwareVersionTest {

    @Test
    public void countryAndVersionComeFromTheirOwnFields() {
        FirmwareVersion version = new FirmwareVersion("02/14/05");
        // The middle field 14 gives Country.Romania, and the outer fields give 2 and 5.
        assertEquals(Country.Romania, version.country());
        assertEquals(2, version.majorVersion());
        assertEquals(5, version.minorVersion());
        // Same major version and country, so the minor versions 5 and 4 decide.
        assertTrue(version.isYoungerThan(new FirmwareVersion(2, 4, Country.Romania)));
    }

    @Test
    public void equalVersionsFindEachOtherInAHashSet() {
        java.util.Set<FirmwareVersion> versions = new java.util.HashSet<>();
        versions.add(new FirmwareVersion("02/14/05"));
        // Text "02/14/05" and the numbers (2, 5, Romania) must agree in both equals and hashCode
        // for the set to find the element.
        assertTrue(versions.contains(new FirmwareVersion(2, 5, Country.Romania)));
    }

    @Test
    public void unknownCountryCodeGivesUnknown() {
        // An unknown country code gives Country.Unknown instead of an exception; only fields that
        // are not hex are refused.
        assertEquals(Country.Unknown, new FirmwareVersion("02/7F/05").country());
    }

    @Test(expected = IllegalArgumentException.class)
    public void textThatIsNoVersionIsRefused() {
        new FirmwareVersion("XX/14/05");
    }
}
