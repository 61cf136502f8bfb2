package com.wn.retail.jpos113.fiscal;

/**
 * Maps MFC date-time values to UPOS date-time string values.
 */
public final class FFCDateTimeFormatter {

    private FFCDateTimeFormatter() {
    }


    /**
     * Maps the UPOS date-time string in format DDMMYYYYhhmmss to a MFC date string in format DD.MM.YYYY hh:mm:ss.
     * Additionally, for DDMMYYYYhhmm format is missing seconds part and in such case, 00 is appended.
     * 
     * @param uposDateTime the UPOS date-time string in format DDMMYYYYhhmmss.
     * @return the MFC date string in format DD.MM.YYYY hh:mm:ss.
     */
    public static final String mapUPOSDateTimeToMFCDateTime(String uposDateTime) {
        // Reads fixed positions of DDMMYYYYhhmmss. With 12 characters the seconds become "00";
        // with fewer than 12, substring throws.
        StringBuilder mfcDateTime = new StringBuilder(); 
        mfcDateTime
            .append(uposDateTime.substring(0, 2)).append(".")
            .append(uposDateTime.substring(2, 4)).append(".")
            .append(uposDateTime.substring(4, 8)).append(" ")
            .append(uposDateTime.substring(8, 10)).append(":")
            .append(uposDateTime.substring(10, 12)).append(":");
        if(uposDateTime.length() >= 14) {
            mfcDateTime.append(uposDateTime.substring(12, 14));
        } else {
            mfcDateTime.append("00");
        }
        return mfcDateTime.toString();
    }


    /**
     * Maps the MFC date string in format DD.MM.YYYY hh:mm:ss to a UPOS date-time string in format DDMMYYYYhhmmss.
     * 
     * @param mfcDateTime the MFC date string in format DD.MM.YYYY hh:mm:ss.
     * @return the UPOS date-time string in format DDMMYYYYhhmmss.
     */
    public static final String mapMfcDateTimeToUPOSDateTime(String mfcDateTime) {
        // An all-blank MFC value with separators maps to all zeros. Any other input must have at
        // least 19 characters, with the fields at positions 0-1, 3-4, 6-9, 11-12, 14-15 and 17-18.
        if(mfcDateTime.equals("  .  .       :  :  ")) {
            return "00000000000000";
        } else {
            StringBuilder uposDateTime = new StringBuilder(); 
            uposDateTime
                .append(mfcDateTime.substring(0, 2))
                .append(mfcDateTime.substring(3, 5))
                .append(mfcDateTime.substring(6, 10))
                .append(mfcDateTime.substring(11, 13))
                .append(mfcDateTime.substring(14, 16))
                .append(mfcDateTime.substring(17, 19));
            return uposDateTime.toString();        
        }
    }


    /**
     * Constructs a valid text part of a file name containing a MFC date-time also after removing all invalid characters.
     * 
     * @param mfcDateTime the MFC date-time represented by the file name.
     * @return the date-time part of the file name valid for the operating system.
     */
    public static String buildValidFileNamePart(String mfcDateTime) {
        // "DD.MM.YYYY hh:mm:ss" becomes "DD-MM-YYYY-hh-mm-ss".
        return mfcDateTime.replace('.', '-').replace(':', '-').replace(' ', '-');
    }


    /**
     * Returns the UPOS date-time string of a MFC ESCs answer for the MF memory block commands. The answer 
     * has a date in bytes 6-9: day of month (6), month (7), Year (LSB 8, MSB 9), 
     * time in hours (10), time in minutes (11), time in seconds (12)   
     *
     * @param answer the MFC ESCs answer for the MF memory block command. 
     * @return date time in UPOS format DDMMYYYYhhmmss.
     */
    public static String extractMFMEMBlockUPOSDateTime(MFC.ESCsAnswer answer) {
        StringBuilder uposDateTime = new StringBuilder();
        
        int day = answer.answerByte(6) & 0xFF;
        // The year is stored low byte first. For example, byte 8 = 0xD0 and byte 9 = 0x07 give 7 *
        // 256 + 208 = 2000.
        int year = 256 * (answer.answerByte(9) & 0xFF)  +  (answer.answerByte(8) & 0xFF);
        int month = answer.answerByte(7) & 0xFF;
        int hour = answer.answerByte(10) & 0xFF;
        int minute = answer.answerByte(11) & 0xFF;
        int seconds = answer.answerByte(12) & 0xFF;

        // Day, month and time fields are padded to two digits. The year is appended unpadded, so a
        // year below 1000 gives a shorter string.
        if(day < 10) uposDateTime.append("0");
        uposDateTime.append(day);
        
        if(month < 10) uposDateTime.append("0");
        uposDateTime.append(month).append(year);
        
        if(hour < 10) uposDateTime.append("0");
        uposDateTime.append(hour);
        
        if(minute < 10) uposDateTime.append("0");
        uposDateTime.append(minute);
        
        if(seconds < 10) uposDateTime.append("0");
        uposDateTime.append(seconds);
        
        return uposDateTime.toString();
    }

}
