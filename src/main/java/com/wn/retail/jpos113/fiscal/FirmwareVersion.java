/*
 * Holds a fiscal printer firmware version as a major number, a minor number and a Country, and
 * orders versions by major then minor. Public constructors accept only 0x00 to 0x99 for each
 * number. Internal constants use values outside that range as markers: 0xDD for the per-country
 * defaults, and 0/0 and 0xFF/0xFF as bounds below and above every public version. toString()
 * renders the "MM/CC/mm" hex form that the String constructor parses, and it caches the result
 * after the first call.
 */
package com.wn.retail.jpos113.fiscal;

/**
 * Represents the firmware version of the fiscal printer.
 * <p/>
 * Note: The {@link #majorVersion()} and {@link #minorVersion()} elements of
 * public firmware versions are restricted to the range 0x00 to 0x99.
 * Values above that are used by the internal default firmware versions such as {@link #AutoDetect}.
 */
public class FirmwareVersion implements Comparable<FirmwareVersion> {
  /**
   * Stored as short so values up to 0xFF from the byte constructor stay non-negative.
   */
  private final short majorVersion;
  private final short minorVersion;
  private final Country country;

  /**
   * Lazily filled cache for toString(); it stays valid because every other field is final.
   */
  private String representation = null;

  public FirmwareVersion(int majorVersion, int minorVersion, Country country) {
    // The bound is 0x99 (153), not 99, so a value such as 0x5A still passes.
    if (majorVersion < 0x00 || majorVersion > 0x99) {
      throw new IllegalArgumentException("Firmware major version not allowed: " + majorVersion);
    }

    if (minorVersion < 0x00 || minorVersion > 0x99) {
      throw new IllegalArgumentException("Firmware minor version not allowed: " + minorVersion);
    }

    this.majorVersion = (short) majorVersion;
    this.minorVersion = (short) minorVersion;
    this.country = country;
  }

  /**
   * Construct FirmwareVersion from string like '7F/18/76'
   *
   * @param firmwareRepresentation The firmware version as string in the form '7F/18/76'
   */
  public FirmwareVersion(String firmwareRepresentation) {
    // The input must have at least 8 characters in the "MM/CC/mm" layout; characters at indexes 2
    // and 5 are skipped unchecked.
    try {
      this.majorVersion = Short.parseShort(firmwareRepresentation.substring(0, 2), 16);
      this.minorVersion = Short.parseShort(firmwareRepresentation.substring(6, 8), 16);
      // Byte.parseByte with radix 16 accepts at most "7F", so a country field from "80" to "FF"
      // fails here and is reported as wrong format.
      this.country = Country.getCountryFromFWCountryCode(Byte.parseByte(firmwareRepresentation.substring(3, 5), 16));

      if (majorVersion < 0x00 || majorVersion > 0x99) {
        throw new IllegalArgumentException("Firmware major version not allowed: " + majorVersion);
      }

      if (minorVersion < 0x00 || minorVersion > 0x99) {
        throw new IllegalArgumentException("Firmware minor version not allowed: " + minorVersion);
      }

    } catch (NumberFormatException e) {
      // Only NumberFormatException is translated; range failures above are thrown directly from
      // inside the try.
      throw new IllegalArgumentException("Provided firmware representation is in wrong format: " + firmwareRepresentation);
    }
  }

  /*package private*/ FirmwareVersion(byte majorVersion, byte minorVersion, byte countryCode) {
    // Masking turns a signed byte such as (byte) 0xDD (-35) into 221. No range check is made here.
    this.majorVersion = (short) (majorVersion & 0xFF);
    this.minorVersion = (short) (minorVersion & 0xFF);
    this.country = Country.getCountryFromFWCountryCode(countryCode);
  }

  /**
   * Creates the default firmware version of the given country.
   *
   * @param country The country which the returned object should represent.
   * @see #DefaultCzechFirmwareVersion
   * @see #DefaultGreeceFirmwareVersion
   * @see #DefaultHungaryFirmwareVersion
   */
  private FirmwareVersion(Country country) {
    // 0xDD lies above 0x99, so no public constructor can create a version equal to a default.
    this.majorVersion = 0xDD;
    this.minorVersion = 0xDD;
    this.country = country;
  }

  /**
   * Has no range check and always uses Country.AutoDetect; only the two bound constants use it.
   */
  private FirmwareVersion(int majorVersion, int minorVersion) {
    this.majorVersion = (short)majorVersion;
    this.minorVersion = (short)minorVersion;
    this.country = Country.AutoDetect;
  }

  /**
   * Marker class for the default firmware version constants.
   */
  final static class DefaultFirmwareVersion extends FirmwareVersion {
    /**
     * Subclassing lets callers detect a default with instanceof. equals still treats it like any
     * FirmwareVersion with the same fields.
     */
    private DefaultFirmwareVersion(Country country) {
      super(country);
    }
  }

  final static FirmwareVersion AutoDetect = new DefaultFirmwareVersion(Country.AutoDetect);
  /**
   * Compares below or equal to every version, because neither number can be negative.
   */
  final static FirmwareVersion OldestFirmwareVersionAtAll = new FirmwareVersion(0, 0);
  /**
   * Compares above or equal to every version, because stored numbers never exceed 0xFF.
   */
  final static FirmwareVersion YoungestFirmwareVersionAtAll = new FirmwareVersion(0xFF, 0xFF);

  public final static FirmwareVersion DefaultCzechFirmwareVersion = new DefaultFirmwareVersion(Country.Czech);
  public final static FirmwareVersion DefaultGreeceFirmwareVersion = new DefaultFirmwareVersion(Country.Greece);
  public final static FirmwareVersion DefaultHungaryFirmwareVersion = new DefaultFirmwareVersion(Country.Hungary);
  public final static FirmwareVersion DefaultItalyFirmwareVersion = new DefaultFirmwareVersion(Country.Italy);
  public final static FirmwareVersion DefaultBulgariaFirmwareVersion = new DefaultFirmwareVersion(Country.Bulgaria);
  public final static FirmwareVersion DefaultRomaniaFirmwareVersion = new DefaultFirmwareVersion(Country.Romania);
  public final static FirmwareVersion DefaultTurkeyFirmwareVersion = new DefaultFirmwareVersion(Country.Turkey);

  public short majorVersion() {
    return majorVersion;
  }

  public short minorVersion() {
    return minorVersion;
  }

  public Country country() {
    return country;
  }

  /**
   * Country is ignored here, so versions of different countries can compare as 0 while equals()
   * returns false.
   */
  public int compareTo(FirmwareVersion otherFirmwareVersion) {
    if (majorVersion > otherFirmwareVersion.majorVersion()) {
      return 1;
    } else if (majorVersion == otherFirmwareVersion.majorVersion()) {
      if (minorVersion > otherFirmwareVersion.minorVersion()) {
        return 1;
      } else if (minorVersion == otherFirmwareVersion.minorVersion()) {
        return 0;
      } else { // minorVersion() < otherFirmwareVersion.minorVersion()
        return -1;
      }
    } else { // majorVersion() < otherFirmwareVersion.majorVersion()
      return -1;
    }
  }

  public boolean isYoungerThan(FirmwareVersion otherFirmwareVersion) {
    return compareTo(otherFirmwareVersion) > 0;
  }

  public boolean isOlderThan(FirmwareVersion otherFirmwareVersion) {
    return compareTo(otherFirmwareVersion) < 0;
  }

  /**
   * Each part is padded to two hex digits, e.g. major 0x7, country code 0x5 and minor 0x30 give
   * "07/05/30".
   */
  public String toString() {
    if (representation == null) {
      final StringBuilder reprBuf = new StringBuilder(8);

      final String major = Integer.toHexString(this.majorVersion());
      final String countryCode = Integer.toHexString(this.country.code);
      final String minor = Integer.toHexString(this.minorVersion());

      if (major.length() < 2) reprBuf.append("0");
      reprBuf.append(major).append("/");
      if (countryCode.length() < 2) reprBuf.append("0");
      reprBuf.append(countryCode).append("/");
      if (minor.length() < 2) reprBuf.append("0");
      reprBuf.append(minor);

      representation = reprBuf.toString();
    }
    return representation;
  }

  public boolean equals(Object obj) {
    if (!(obj instanceof FirmwareVersion)) {
      return false;
    }
    FirmwareVersion otherFirmwareVersion = (FirmwareVersion) obj;
    // Country is compared by reference, so equal versions must share the same Country instance.
    return (majorVersion == otherFirmwareVersion.majorVersion)
        && (minorVersion == otherFirmwareVersion.minorVersion)
        && (country == otherFirmwareVersion.country);
  }

  public int hashCode() {
    return java.util.Objects.hash(majorVersion, minorVersion, country);
  }
}
