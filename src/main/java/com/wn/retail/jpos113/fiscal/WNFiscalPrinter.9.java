package com.wn.retail.jpos113.fiscal;

import com.wn.log.WNLogger;
import com.wn.retail.jpos113.OSServiceConfiguration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jpos.JposException;
import jpos.services.FiscalPrinterService113;

/**
 * Abstract base class of the fiscal printer services. <br/>
 * It provides generic functions which can be used for all fiscal printers.
 */
public abstract class WNFiscalPrinter implements FiscalPrinterService113, FiscalPrinterEventListener {

    private MFC mfc = null;

    /**
     * Logger instance
     */
    private final WNLogger logger;

    /**
     * release() requires this and clears it.
     */
    private boolean claimed = false;

    private boolean deviceEnabled = false;

    /**
     * command set which may be device specific
     */
    protected abstract CmdSet cmdSet();

    /**
     * assign specified protocol timeouts to FP command types
     * @param serviceConfiguration configuration for this fiscal service instance
     */

    private void loadProtocolTimeouts(OSServiceConfiguration serviceConfiguration) {
        // Expected format is comma-separated "name:timeout" pairs; when the key is absent the
        // default "" means no timeout is changed.
        String confProtocolTimeout = loadStringConfigurationProperty("specificProtocolTimeouts", "",
                serviceConfiguration);
        if (confProtocolTimeout.length() > 0) {
            // String.split drops trailing empty entries, so a trailing comma is ignored; an empty
            // entry between commas has one part and is warned about.
            String[] protocolTimeoutList = confProtocolTimeout.split(",");
            for (int i = 0; i < protocolTimeoutList.length; i++) {
                // "name:" splits to one part and extra colons give three; either way the pair is
                // skipped with a warning and the remaining pairs are still processed.
                String[] cmdProtocolTimeout = protocolTimeoutList[i].split(":");
                if (cmdProtocolTimeout.length != 2) {
                    logger.warn("illegal protocol timeout configuration pair detected and ignore: %s", protocolTimeoutList[i]);
                } else {
                    // NumberFormatException is a subclass of IllegalArgumentException, so its
                    // catch has to stay first; the second catch only sees rejections from
                    // setProtocolTimeout.
                    try {
                        // parseInt does not trim, so " 500" counts as non-numeric; the command
                        // name is not trimmed either.
                        int protocolTimeout = Integer.parseInt(cmdProtocolTimeout[1]);
                        String cmdName = cmdProtocolTimeout[0];
                        cmdSet().setProtocolTimeout(cmdName, protocolTimeout);
                        logger.info("protocol timeout for command '%s' set to %d", new Object[]{cmdName, Integer.valueOf(protocolTimeout)});
                    } catch (NumberFormatException e) {
                        logger.warn("illegal non-numeric protocol timeout configuration detected and ignore: %s", cmdProtocolTimeout[1]);
                    } catch (IllegalArgumentException e) {
                        logger.error("protocol timeout setting failed: %s", e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * getValue returning null tells an absent key apart from an empty value.
     */
    private void traceProperty(OSServiceConfiguration serviceConfiguration, String propertyName) {
        String property = serviceConfiguration.getValue(propertyName);
        if(property != null) logger.info("%s configured to '%s'", new Object[]{propertyName, property});
        else logger.info("%s not configured", propertyName);
    }

    /**
     * JavaPOS release function.
     *
     * @throws JposException See jpos release document for details.
     * @see jpos.services.BaseService113#release()
     */
    @Override
    public final void release() throws JposException {
        // 103 is JposConst.JPOS_E_NOTCLAIMED.
        if (!getClaimed())
            throw new JposException(103, "device has to be claimed before");
        // The device is disabled before the MFC is released.
        if (deviceEnabled)
            setDeviceEnabled(false);
        mfc.release();
        // Cleared only after mfc.release() returns; if it throws, the service stays claimed.
        claimed = false;
    }

    private String configuredScaleLinePattern = "";
    protected abstract CmdCreator cmdCreator();

    private Matcher linePatternMatcher = null;

    /**
     * separate string into several lines by simpilfied regex matching engine
     * @param lines to be separated
     * @return array of lines, null if lines is null
     */
    protected final String[] separateLines(String lines) {
        // null in, null out.
        if( lines == null )
            return null;

        // add a terminating new line if not present
        if( lines.length() == 0 || (lines.charAt(lines.length()-1) != '\n' && lines.charAt(lines.length()-1) != '\r') )
            lines += "\n";

        // The matcher is kept in a field and reused, so calls on the same instance must not
        // overlap.
        if (linePatternMatcher == null)
            linePatternMatcher = Pattern.compile("(.*)(\r?\n)|\r").matcher(lines);
        else linePatternMatcher.reset(lines.subSequence(0, lines.length()));

        List<String> list = new ArrayList<String>();
        // CR LF counts as one terminator. A CR without a following LF matches the second
        // alternative, where group(1) is null. '.' does not match CR or LF, so returned lines
        // never contain them.
        while (linePatternMatcher.find()) {
            // group(1) excludes line terminator characters, group(2) is a LF with an optional preceding CR
            String line = linePatternMatcher.group(1);
            list.add(line);
        }

        // convert to compatible array return value
        String[] resultLines = new String[list.size()];

        int i=0;
        for (String line: list) {
            // The null from a lone-CR match becomes an empty line.
            if( line == null )
                resultLines[i++] = "";
            else resultLines[i++] = line;
        }

        return resultLines;
    }
    
    /**
     * build a line assigning the parameters from weight scale to a custom string
     * format of selectors is '\w+' e.g. 'quantity', 'unitPrice' and 'unitName'
     * format is '{selector;places}' e.g. '{quantity;5,3}'
     * @param quantity to be embedded into the line
     * @param unitPrice to be printed, with 4 implicit decimal places
     * @param unitName to be printed
     * 
     * @return the built line; the configured pattern with its place holders substituted
     */
    private Matcher scaleLinePatternMatcher = null;

    private String buildScaleLine(int quantity, long unitPrice, String unitName) {
        // The matcher is bound to configuredScaleLinePattern on the first call, and later calls
        // only reset() it onto that same input, so assigning the field after the first call has no
        // effect.
        if (scaleLinePatternMatcher == null) {
            // fieldname : group 2
            // alignment if group 3 is not set, alignment is to left
            // whole length of place holder : group 4
            // separator when fraction is set
            // decimal place count to be printed: group 6 or if not set the quantityDecimalPlaces
            scaleLinePatternMatcher = Pattern.compile("(\\{\\s*(\\w+)\\s*;\\s*(L|R)?(\\d+)(.|,)?(\\d)?\\s*\\})").matcher(configuredScaleLinePattern);
        } else scaleLinePatternMatcher.reset();
    
        StringBuffer sb = new StringBuffer();
        // Placeholders named other than quantity, unitPrice or unitName are matched but not
        // replaced; the next appendReplacement or appendTail copies them to the output verbatim.
        while (scaleLinePatternMatcher.find()) {
            String pattern = scaleLinePatternMatcher.group(1);
            String placeHolderName = scaleLinePatternMatcher.group(2);
            String placeHolderAlignment = scaleLinePatternMatcher.group(3);
            String placeHolderWholePlacesGroup = scaleLinePatternMatcher.group(4);
            // The '.' in group 5 is unescaped, so any single character is accepted as the decimal
            // sign, not only '.' or ','.
            String placeHolderDecimalSign = scaleLinePatternMatcher.group(5);
            String placeHolderDecimalPlacesGroup = scaleLinePatternMatcher.group(6);
            
            if (placeHolderAlignment == null) placeHolderAlignment = "L";
            int placeHolderWholePlaces;
            int placeHolderDecimalPlaces;
            
            try {
                // Group 4 is '\d+', so parsing fails only when the digits exceed the int range.
                placeHolderWholePlaces = Integer.parseInt(placeHolderWholePlacesGroup);
            } catch (NumberFormatException e) {
                placeHolderWholePlaces = 0;                                                                                        
                logger.warn("buildScaleLine(): zero length for places holder is assumed due to wrong weight line pattern syntax in pattern '%s'", pattern);
            }
            
            // Numeric fields need a non-null sign because the substitution concatenates it, which
            // would otherwise print "null"; unitName never prints a sign.
            if (placeHolderDecimalSign == null && !placeHolderName.equals("unitName")) placeHolderDecimalSign = "";
            if (placeHolderDecimalPlacesGroup != null && !placeHolderName.equals("unitName")) {
                try {
                    // Group 6 is a single digit, so the value is always 0 to 9.
                    placeHolderDecimalPlaces = Integer.parseInt(placeHolderDecimalPlacesGroup);
                } catch (NumberFormatException e) {
                    placeHolderDecimalPlaces = 0;                                                                                        
                    logger.warn("buildScaleLine(): zero decimal places are assumed for unit price due to wrong weight line pattern syntax in pattern '%s'", pattern);
                }
            } else placeHolderDecimalPlaces = 0;
            
            int quantityDecimalPlaces;
            try {
                // Read again for every placeholder; if it fails, 3 places are assumed.
                quantityDecimalPlaces = getQuantityDecimalPlaces();
            } catch (JposException e) {
                quantityDecimalPlaces = 3;
                logger.warn("buildScaleLine(): 3 quantity decimal places are assumed because getDecimalPlaces() failed: %s", e.getMessage());
            }
            
            if (placeHolderName.equals("quantity")) {
                boolean isMetricUnitName = isMetricUnit(unitName);
                int decimalPlaces;
                
                // Metric units print at least all implicit decimals and are never trimmed; others
                // get a minimum of 0 places, so all trailing zeros are trimmed.
                if (isMetricUnitName) decimalPlaces = Math.max(placeHolderDecimalPlaces, quantityDecimalPlaces);
                else decimalPlaces = 0;    // trailing zeros of the fraction are trimmed in buildScaleLinePlaceHolderSubstitution()
                
                // Example: quantity 1500, 3 quantity decimals, metric unit, '{quantity;5,2}' gives
                // max(2,3)=3 places and "    1,500"; non-metric 2500 gives "    2,5" and 2000
                // gives "    2".
                scaleLinePatternMatcher.appendReplacement(sb, buildScaleLinePlaceHolderSubstitution(quantity,
                                                                                                    quantityDecimalPlaces,
                                                                                                    placeHolderWholePlaces,
                                                                                                    placeHolderDecimalSign,
                                                                                                    decimalPlaces,
                                                                                                    isMetricUnitName));
            }
            else if (placeHolderName.equals("unitPrice")) {
                // Example: '{unitPrice;6,2}' with 12300 gives "     1,23", with 10000 gives "
                // 1,00", and with 12345 keeps every digit: "     1,2345".
                scaleLinePatternMatcher.appendReplacement(sb, buildScaleLinePlaceHolderSubstitution(unitPrice, 4 /* implicit decimal places of the unit price */,
                                                                                                    placeHolderWholePlaces,
                                                                                                    placeHolderDecimalSign,
                                                                                                    placeHolderDecimalPlaces));
            }
            else if (placeHolderName.equals("unitName")) {
                // Only unitName honours the L/R flag; numbers are always right-aligned.
                // appendReplacement treats '$' and '\' in the substitution as group references and
                // escapes, so a unit name containing them is not copied literally.
                if (placeHolderAlignment.equals("R"))
                    scaleLinePatternMatcher.appendReplacement(sb, rightAlign(unitName, placeHolderWholePlaces, ' '));
                else scaleLinePatternMatcher.appendReplacement(sb, leftAlign(unitName, placeHolderWholePlaces, ' '));
            }
        }

        scaleLinePatternMatcher.appendTail(sb);

        return sb.toString();
    }
    
    /**
     * right align string by padding it on the left
     * @param str string to be aligned
     * @param alignmentLength measured in chars
     * @param aligmentChar to be attached
     * @return the right aligned string
     */
    protected static String rightAlign(String str, int alignmentLength, char aligmentChar) {
        
        // A longer string is returned unchanged, never truncated; a negative length also returns
        // it unchanged. Example: "7" with length 3 and '0' gives "007".
        if (str.length() > alignmentLength)
            return str;

        StringBuilder sb = new StringBuilder(alignmentLength > str.length()? alignmentLength : str.length());

        for (int i=alignmentLength-str.length(); i>0; i--)
            sb.append(aligmentChar);

        sb.append(str);
        return sb.toString();
    }
    
    /**
     * left align string by padding it on the right
     * @param str string to be aligned
     * @param alignmentLength measured in chars
     * @param aligmentChar to be attached
     * @return the left aligned string
     */
    protected static String leftAlign(String str, int alignmentLength, char aligmentChar) {
        
        // A longer string is returned unchanged, never truncated. Example: "05" with length 4 and
        // '0' gives "0500".
        if (str.length() > alignmentLength)
            return str;

        StringBuilder sb = new StringBuilder(str);
        for (int i=alignmentLength-str.length(); i>0; i--)
            sb.append(aligmentChar);

        return sb.toString();
    }

    /**
     * alignment option
     * @param value number to print
     * @param valueImplicitDecimalPlaces implicit decimal places of the value
     * @param placeHolderWholeNumberPlaces required
     * @param placeHolderDecimalSign string to print after the whole number part of the value
     * @param placeHolderDecimalPlaces to print (if provided value contains lesser decimal places, zeros are added)
     * @return the formatted number string
     */
    private String buildScaleLinePlaceHolderSubstitution(long value,
                                                         int valueImplicitDecimalPlaces,
                                                         int placeHolderWholeNumberPlaces,
                                                         String placeHolderDecimalSign,
                                                         int placeHolderDecimalPlaces) {
        return buildScaleLinePlaceHolderSubstitution(value,
                                                     valueImplicitDecimalPlaces,
                                                     placeHolderWholeNumberPlaces,
                                                     placeHolderDecimalSign,
                                                     placeHolderDecimalPlaces,
                                                     false);
    }
    
    /**
     * alignment option
     * @param value number to print
     * @param valueImplicitDecimalPlaces implicit decimal places of the value
     * @param placeHolderWholeNumberPlaces output is at right margin, left is padded
     * @param placeHolderDecimalSign string to print after the whole number part of the value
     * @param placeHolderDecimalPlaces to print
     * @param isMetricUnitName true: print all existing decimal places from valueImplicitDecimalPlaces, false: trim trailing zeroes up to placeHolderDecimalPlaces
     * @return the formatted number string
     */
    private String buildScaleLinePlaceHolderSubstitution(long value,
                                                         int valueImplicitDecimalPlaces,
                                                         int placeHolderWholeNumberPlaces,
                                                         String placeHolderDecimalSign,
                                                         int placeHolderDecimalPlaces,
                                                         boolean isMetricUnitName) {
        // Math.pow returns a double; rounding yields the exact power, e.g. 4 gives 10000.
        long decimalPower = Math.round(Math.pow(10, valueImplicitDecimalPlaces));
        String WholeValuePart = Long.toString(value/decimalPower);
        // Left-padding keeps the fraction's leading zeros: 1050 with 3 places leaves remainder 50,
        // padded to "050", so it prints as 1,050 rather than 1,50.
        String FractionalPart = rightAlign(Long.toString(value % decimalPower), valueImplicitDecimalPlaces, '0');

        if (WholeValuePart.length() < placeHolderWholeNumberPlaces) WholeValuePart = rightAlign(WholeValuePart, placeHolderWholeNumberPlaces, ' ');
        // A shorter fraction is right-padded with zeros, e.g. "050" for 5 places becomes "05000";
        // a longer one is trimmed only for non-metric values, dropping trailing zeros but never
        // nonzero digits.
        if (FractionalPart.length() < placeHolderDecimalPlaces) {
            FractionalPart = leftAlign(FractionalPart, placeHolderDecimalPlaces, '0');
        } else if (FractionalPart.length() > placeHolderDecimalPlaces && !isMetricUnitName) {
            FractionalPart = trimFractionalPart(FractionalPart, placeHolderDecimalPlaces);
        }
        
        // Capacity is only an initial size; the result may be longer because aligned parts are
        // never truncated.
        StringBuilder sb = new StringBuilder(placeHolderWholeNumberPlaces + placeHolderDecimalPlaces + 1);
        // The sign is left out only when trimming removed every fraction digit, e.g. 2000 with 3
        // implicit and 0 required places gives "2".
        sb.
            append(WholeValuePart).
            // avoid printing separator when no fraction follows anyway
            append(FractionalPart.length() > 0? placeHolderDecimalSign + FractionalPart : "");
                
        return sb.toString();
    }

    /**
     * trim trailing zeros of the fractional part, keeping at least the decimal places required
     * @param fractionalPart to be modified
     * @param placeHolderDecimalPlaces minimum number of places to keep
     */
    private String trimFractionalPart(String fractionalPart, int placeHolderDecimalPlaces) {

        // Walks back over trailing '0' characters; "2500" leaves 2 places.
        int nonZeroCharPlaces = fractionalPart.length();
        for (;nonZeroCharPlaces>0 && fractionalPart.charAt(nonZeroCharPlaces-1)=='0'; nonZeroCharPlaces--)
            ;
        
        // The result is never shorter than the required places: "2300" keeping 2 gives "23",
        // "0000" keeping 2 gives "00". The caller only calls this when fractionalPart is longer
        // than placeHolderDecimalPlaces; otherwise substring would throw.
        int trimmedPlaces = nonZeroCharPlaces > placeHolderDecimalPlaces? nonZeroCharPlaces : placeHolderDecimalPlaces;
        return fractionalPart.substring(0, trimmedPlaces);
    }
    
    /*
     * map MF error codes to readable strings
     */
    protected static String mfErrorString(int errorCode) {
        // Only the low byte counts: 0x181 maps to the text for 0x81.
        return mfErrorString((byte)(errorCode & 0xFF));
    }

    protected static String mfErrorString(byte errorCode) {

        // Case labels are cast to byte because a byte switch compares signed values; 0x81 is -127
        // as a byte and would not compile uncast.
        switch (errorCode) {

        case (byte)0x81:
            return "(0x81) EM_RECEIPT_TOTAL_WRONG - program error";
        case (byte)0x82:
            return "(0x82) EM_BUTTON1_PRESSED - button pressed during selftest";
        case (byte)0x83:
            return "(0x83) EM_BUTTON2_PRESSED - button pressed during selftest";
        case (byte)0x84:
            return "(0x84) EM_TKD_JUMPER_IN_RESET position";
        case (byte)0x85:
            return "(0x85) EM_PASSWORD_REQUIRED - a password is required to perform the requested operation";
        case (byte)0x86:
            return "(0x86) EM_DAY_END_REQUIRED - close fiscal day; 24 h exceeded";
        case (byte)0x87:
            return "(0x87) EM_PASSWORD_WRONG";
        case (byte)0x88:
            return "(0x88) EM_TKD_RESET_REQUIRED";
        case (byte)0x89:
            return "(0x89) EM_INVOICE_RANGE - no invoice range defined";
            
        case (byte)0x8A:
            return "(0x8A) EM_UPDATE_JUMPER_SET - firmware update jumper is closed, fiscal printer is not operable";
        
        case (byte)0x8F:
            return "(0x8F) EM_PROGRAM_ERROR in fiscal firmware";

        case (byte)0x91:
            return "(0x91) EM_TEXT_NOT_ALLOWED - forbidden word has been used";
        
        case (byte)0x10:
            return "(0x10) EM_POWER_FAIL - power on ASB detected";
        case (byte)0x11:
            return "(0x11) EM_CPU_DEFECT - MFC blocked";
        case (byte)0x12:
            return "(0x12) EM_RAM_DEFECT - MFC blocked";
        case (byte)0x13:
            return "(0x13) EM_EPROM_CHECKSUM_ERROR - MFC blocked";
        case (byte)0x14:
            return "(0x14) EM_RTC_BATTERY_EMPTY - MFC blocked";
        case (byte)0x15:
            return "(0x15) EM_RAM_CHECKSUM_ERROR - MFC blocked";
        case (byte)0x16:
            return "(0x16) EM_RTC_RAM_ERROR - MFC blocked";
        case (byte)0x17:
            return "(0x17) EM_FW_CHANGE_WHILE_DAY_OPEN - MFC blocked";

        case (byte)0x21:
            return "(0x21) EM_MFMEM_NOT_CONNECTED - MFC blocked";
        case (byte)0x22:
            return "(0x22) EM_MFMEM_BYTE_NOT_BURNED - MFC blocked";
        case (byte)0x23:
            return "(0x23) EM_TKD_RESET_LIMIT_OVERRUN - MFC blocked";
        case (byte)0x24:
            return "(0x24) EM_MFMEM_DEFECT - MFC blocked";
        case (byte)0x25:
            return "(0x25) EM_MFMEM_BL_CHECKSUM_ERROR - MFC blocked";
        case (byte)0x26:
            return "(0x26) EM_MFMEM_FULL - MFC blocked";
        case (byte)0x27:
            return "(0x27) EM_MFMEM_PTR_ERROR - MFC blocked";
        case (byte)0x28:
            return "(0x28) EM_SNO_COMPARE_ERROR - MFC blocked";
        case (byte)0x29:
            return "(0x29) EM_HWDATA_CHECKSUM_ERROR - MFC blocked";
        case (byte)0x2A:
            return "(0x2A) EM_MFMEM_BL_NOT_BURNED - MFC blocked";
        case (byte)0x2B:
            return "(0x2B) EM_MFMEM_BL_LIMIT_OVERRUN - maximum number of header or VAT rate settings exceeded";
        case (byte)0x2C:
            return "(0x2C) EM_MFMEM_BL_READ_ERROR - MFC blocked";

        case (byte)0x2D:
            return "(0x2D) EM_EJ_DEFECT - MFC blocked";
        case (byte)0x2E:
            return "(0x2E) EM_SC_DEFECT - MFC blocked";
        case (byte)0x2F:
            return "(0x2F) EM_EJMEM_DATA_CORRUPTED - MFC blocked";

        case (byte)0x30:
            return "(0x30) EM_MFMEM_BL_NOT_EXIST";
            
        case (byte)0x31:
            return "(0x31) EM_PRT_TIMEOUT - POS printer does not answer";
        case (byte)0x33:
            return "(0x33) EM_PRT_ERROR - unrecoverable error on POS printer";
        case (byte)0x36:
            return "(0x36) EM_PRT_PAPER - paper end on one of the fiscal stations";
            
        case (byte)0x38:
            return "(0x38) EM_EJ_NOT_PRESENT";
        case (byte)0x39:
            return "(0x39) EM_EJ_NOT_THE_SAME";
        case (byte)0x3A:
            return "(0x3A) EM_EJ_NOT_EMPTY";

        case (byte)0x3C:
            return "(0x3C) EM_EJ_SESSION_STILL_OPEN - a session is still opened at the EJ";
        case (byte)0x3D:
            return "(0x3D) EM_EJ_SESSION_NOT_OPEN - there is no session opened at the EJ";
        case (byte)0x3E:
            return "(0x3E) EM_EJ_TRACK_STILL_OPEN - there is still a track opened at the EJ";
        case (byte)0x3F:
            return "(0x3F) EM_EJ_TRACK_NOT_OPEN - there is no track opened at the EJ";

        case (byte)0x40:
            return "(0x40) EM_DISP_CONFIG_UNDEFINED - wrong display configuration";
        case (byte)0x41:
            return "(0x41) EM_INT_OPERATOR_DISP_NOT_PRESENT - operator display missing";
        case (byte)0x42:
            return "(0x42) EM_INT_CUSTOMER_DISP_NOT_PRESENT - customer display missing";
        case (byte)0x43:
            return "(0x43) EM_EXT_CUSTOMER_DISP_NOT_PRESENT - customer display missing";
        case (byte)0x44:
            return "(0x44) EM_EXT_OPERATOR_DISP_NOT_PRESENT - operator display missing";
        case (byte)0x45:
            return "(0x45) EM_MFC_CUSTOMER_DISP_NOT_PRESENT - customer display on MFC display port missing";
        case (byte)0x46:
            return "(0x46) EM_PRT_CUSTOMER_DISP_NOT_PRESENT - customer display on printer display port missing";
        case (byte)0x47:
            return "(0x47) EM_KEYBOARD_NOT_PRESENT - keyboard directly connected to fisal printer not present; attach keyboard";
        case (byte)0x48:
            return "(0x48) EM_TAX_TERMINAL_NOT_PRESENT - TAX terminal not present; attach TAX terminal";
        case (byte)0x49:
            return "(0x49) EM_TAX_TERMINAL_WRONG - wrong TAX terminal conneted; attach right one";

        case (byte)0x4A:
            return "(0x4A) EM_RECEIPT_ALREADY_PRINTED - duplicate fiscal receitp already printed, can be done only one time";
        case (byte)0x4B:
            return "(0x4B) EM_LAST_RECEIPT_NOT_FISCAL - no duplicate ticket can be printed as last ticket was non fiscal";

        case (byte)0x4C:
            return "(0x4C) EM_USB_DISPLAY_OVER_CURRENT - current for USB line display is overloaded; replace line display";

        case (byte)0x50:
            return "(0x50) EM_SNO_NOT_PRESENT - serial number missing";
        
        case (byte)0x51:
            return "(0x51) EM_CMD_WRONG_FORMAT - interrupted MF command";
        case (byte)0x52:
            return "(0x52) EM_CMD_WRONG_ORDER - command not allowed in the current fiscal status";
        case (byte)0x53:
            return "(0x53) EM_CMD_TOO_LONG - MF command too long";

        case (byte)0x54:
            return "(0x54) EM_PARA_MFB1_MISSING - internal error";
        case (byte)0x55:
            return "(0x55) EM_PARA_MFB2_MISSING - internal error";
        case (byte)0x56:
            return "(0x56) EM_TH_NOT_PRESENT - fiscal header not set";
        case (byte)0x57:
            return "(0x57) EM_PARA_DATE_WRONG_FORMAT - wrong date format";
        case (byte)0x58:
            return "(0x58) EM_HWDATA_NOT_PRESENT - MFC not initialized";
        case (byte)0x59:
            return "(0x59) EM_MFMEM_NOT_FORMATTED - MFC not initialized";
        case (byte)0x5A:
            return "(0x5A) EM_CMD_UNKNOWN - internal error";

        case (byte)0x5B:
            return "(0x5B) EM_PARA_RANGE_ERROR - argument value exceeds valid range";
        case (byte)0x5C:
            return "(0x5C) EM_PARA_WRONG - argument passed is invalid";
        case (byte)0x5D:
            return "(0x5D) EM_PARA_WRONG_FORMAT - argument content too long or in wrong format";
        case (byte)0x5E:
            return "(0x5E) EM_PARA_MISSING - internal error";
        case (byte)0x5F:
            return "(0x5F) EM_PARA_UNKNOWN - internal error";

        case (byte)0x61:
            return "(0x61) EM_DATE_NOT_PRESENT - date has to be set on MFC";
        case (byte)0x62:
            return "(0x62) EM_DATE_NOT_ALLOWED - given date is older than allowed";
        case (byte)0x63:
            return "(0x63) EM_CRY_CHANGE_DATE_NOT_PRESENT - currency change date has to be set on MFC";

        case (byte)0x64:
            return "(0x64) EM_EJ_FULL - EJ medium must be exchanged";
        case (byte)0x65:
            return "(0x65) EM_EJ_FILE_NOT_FOUND - program error";
        case (byte)0x66:
            return "(0x66) EM_EJ_FILE_OFFSET_WRONG - program error";
        case (byte)0x67:
            return "(0x67) EM_EJ_NOT_INITIALIZED - initialize EJ memory";
        case (byte)0x68:
            return "(0x68) EM_SC_NOT_INITIALIZED - MFC not correctly fiscalized";
        case (byte)0x69:
            return "(0x69) EM_SC_READER_ERROR - hardware error";
        case (byte)0x6A:
            return "(0x6A) EM_EJ_INTERFACE_ERROR - hardware error";
        case (byte)0x6B:
            return "(0x6B) EM_EJ_FILE_CHECKSUM_WRONG - program error";

        case (byte)0x6F:
            return "(0x6F) EM_EJ_WRITE_ERROR - general error during write to the EJ medium";

        case (byte)0x71:
            return "(0x71) EM_RECEIPT_TOT_OVERFLOW - program error";
        case (byte)0x73:
            return "(0x73) EM_RECEIPT_TOT_UNDERFLOW - program error";
        case (byte)0x74:
            return "(0x74) EM_DAY_TOT_OVERFLOW - program error";
        case (byte)0x75:
            return "(0x75) EM_GRAND_TOT_OVERFLOW - program error";
        
        case (byte)0x76:
            return "(0x76) EM_CURRENCY_CHANGE_IN_RANGE - issueing report over time range with currency change inside is not allowed";

        case (byte)0x77:
            return "(0x77) EM_ITEM_BLOCKED_BY_DATABASE - item properties can not be changed because blocked by fiscal printer internal database";
        case (byte)0x78:
            return "(0x78) EM_EJ_PRINTER_SPOOL_FULL";
        case (byte)0x79:
            return "(0x79) EM_PAYMENT_TYPE_NOT_PRESENT - requested payment type is not available";
        }

        // Masking avoids sign extension: (byte)0x9A prints "9a", not "ffffff9a". There is no zero
        // padding, so 0x05 prints "5".
        return "unknown error: 0x" + Integer.toHexString(errorCode & 0xFF);

    }

}
