/*
 * Maps one-byte firmware country codes to a fixed set of Country constants and maps each
 * constant's code back to a two-letter abbreviation. Codes outside the known set resolve to
 * Unknown or "??". Equality and hashing use only the name, so two instances with the same name are
 * equal whatever their codes.
 */
package com.wn.retail.jpos113.fiscal;

public final class Country {

    private final String name;

    public final short code;

    @Override
    public boolean equals(Object that) {
        if (!(that instanceof Country)) {
            return false;
        }
        // The other side's name is read through toString, which returns it unchanged, and code is
        // never compared.
        return this.name.equals(((Country) that).toString());
    }

    @Override
    public int hashCode() {
        return this.name.hashCode();
    }

    private Country(String name, int countryCodeFW) {
        this.name = name;
        // The int is narrowed to short; AutoDetect's -1 stays -1 and so matches no abbreviation
        // case.
        this.code = (short) countryCodeFW;
    }

    @Override
    public String toString() {
        return name;
    }

    static Country getCountryFromFWCountryCode(byte countryCode) {
        // Masking with 0xFF reads the byte as unsigned 0..255, so for example (byte)0x95 becomes
        // 149 rather than a negative value and falls through to Unknown.
        switch (countryCode&0xFF) {
            case 0x01:
                return Italy;
            case 0x02:
                return Greece;
            case 0x03:
                return Hungary;
            case 0x04:
                return Turkey;
            case 0x05:
                return Poland;
            case 0x11:
                return Czech;
            case 0x12:
                return Slovakia;
            case 0x13:
                return Russia;
            case 0x14:
                return Romania;
            case 0x15:
                return Bulgaria;
            case 0x16:
                return Ukraina;
        }
        return Unknown;
    }

    /**
     * @return ISO 3166 abbreviation.
     */
    public String toAbbreviationString() {
        // Unknown (0) and AutoDetect (-1) match no case here and both give "??".
        switch (code) {
            case 0x01:
                return "IT";
            case 0x02:
                return "GR";
            case 0x03:
                return "HU";
            case 0x04:
                return "TR";
            case 0x05:
                return "PL";
            case 0x11:
                return "CZ";
            case 0x12:
                return "SK";
            case 0x13:
                return "RU";
            case 0x14:
                return "RO";
            case 0x15:
                return "BG";
            case 0x16:
                return "UA";
        }
        return "??";
    }

    /**
     * getCountryFromFWCountryCode never returns this constant, and it is package-private rather
     * than public.
     */
    static final Country AutoDetect = new Country("AutoDetect",-1);

    public static final Country Unknown = new Country("Unkown",0x00);
    public static final Country Italy   = new Country("Italy",0x01);
    public static final Country Greece  = new Country("Greece",0x02);
    public static final Country Hungary = new Country("Hungary",0x03);
    public static final Country Turkey  = new Country("Turkey",0x04);
    public static final Country Poland  = new Country("Poland",0x05);
    public static final Country Czech   = new Country("Czech",0x11);
    public static final Country Slovakia  = new Country("Slovakia",0x12);
    public static final Country Russia  = new Country("Russia",0x13);
    public static final Country Romania = new Country("Romania",0x14);
    public static final Country Bulgaria= new Country("Bulgaria",0x15);
    public static final Country Ukraina = new Country("Ukraina",0x16);
}
