/*
 * Turns UPOS escape sequences in a print string (ESC, '|', an optional decimal number, then a
 * command code) into printer-specific sequences, and maps the plain text between them to the OEM
 * codepage through CmdSet. replace() scans the input with a regular expression and hands each
 * recognized command to exactly one PrinterSeqCreator method. Whatever that method returns is
 * inserted in place of the sequence, and a null return drops the sequence. PrinterSeqCreatorBase
 * returns null for every command except embedded data, so a subclass overrides only what its
 * printer supports, and it adds a UPC-E to UPC-A helper. Matchers, counters and flags are instance
 * fields that each replace() call overwrites, so the query methods report only the most recent
 * call.
 */
package com.wn.retail.jpos113.fiscal;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handles the escape sequence replacement.
 */
public final class UPOSEscapeSeqReplacer {

    /**
     * Base implementation of {@link PrinterSeqCreator} which creates no sequences for the commands; embedded data is passed
     * through unchanged. Subclasses override the commands they support.
     */
    public abstract static class PrinterSeqCreatorBase implements PrinterSeqCreator {
        /**
         * Default implementation does nothing.
         */
        public void reset() {
        }

        /**
         * Returning null here, as in every create method of this base class except pass-through,
         * makes replace() remove the escape sequence from the output without a trace.
         */
        public String createPaperCut(final int cutType) {
            return null;
        }

        public String createFeedAndPaperCut(final int lines) {
            return null;
        }

        public String createFeedPaperCutAndStamp(final int lprOnly) {
            return null;
        }

        public String createFireStamp() {
            return null;
        }

        public String createPrintBitmap(final int graphMNumber) {
            return null;
        }

        public String createPrintTopLogo() {
            return null;
        }

        public String createPrintBottomLogo() {
            return null;
        }

        public String createFeedLines(final int lines) {
            return null;
        }

        public String createFeedUnits(final int units) {
            return null;
        }

        public String createFeedReverse(final int units) {
            return null;
        }

        /**
         * The embedded characters are returned as they are, and replace() appends created
         * sequences without codepage mapping, so this data reaches the output byte-for-byte.
         */
        public String createPassThroughEmbeddedData(final String embeddedSequence) {
            return embeddedSequence;
        }

        public String createFontTypeSelection(final int fontTypeNumerb) {
            return null;
        }

        public String createBoldModeSelection() {
            return null;
        }

        public String createUnderlineModeSelection(final int thickness) {
            return null;
        }

        public String createItalicModeSelection() {
            return null;
        }

        public String createAlternateColorModeSelection(final int alternateColorNumber) {
            return null;
        }

        public String createReverseVideoModeSelection() {
            return null;
        }


        public String createShadingModeSelection(final int shadeNumber) {
            return null;
        }

        public String createSingleHighAndWideModeSelection() {
            return null;
        }

        public String createDoubleWideModeSelection() {
            return null;
        }

        public String createDoubleHighModeSelection() {
            return null;
        }

        public String createDoubleHighAndWideModeSelection() {
            return null;
        }

        public String createScaleHorizontallyModeSelection(final int magnificationNumber) {
            return null;
        }

        public String createScaleVerticallyModeSelection(final int magnificationNumber) {
            return null;
        }

        public String createColorModeSelection(final int colorNumber) {
            return null;
        }

        public String createSubscriptModeSelection() {
            return null;
        }

        public String createSuperScriptModeSelection() {
            return null;
        }

        public String createCenterModeSelection() {
            return null;
        }

        public String createRightJustifyModeSelection() {
            return null;
        }

        // normal resets to e.g. 0 rc, 0hc,0vc, fonttype=default, all modes (bold,subscript etc) off
        public String createNormalModeSelection() {
            return null;
        }

        public String createPrintInlineBarcode(
                final int symbology, final int height, final int width, final int hri, final int hriFont, final String text) {
            return null;
        }

        /**
         * Converts an UPC-E code to an UPC-A code without check digit; may be useful for all converters which do not support
         * UPC-E codes. Accepted are 6 digit codes, 7 digit codes and 8 digit codes starting with number system '0'; any other
         * code is returned unchanged.
         * <pre>
         * if X6=0,1,2 UPC-E 12345X => UPC-A 012X0000345
         * if X6=3     UPC-E 12345X => UPC-A 0123000004 5
         * if X6=4     UPC-E 12345X => UPC-A 0123400000 5
         * if X6=5-9   UPC-E 12345X => UPC-A 0123450000 X
         * </pre>
         */
        @SuppressWarnings("SameReturnValue")
        protected static String convertUPCE2UPCA(final String barcode) {
            // X1..X6 are the six UPC-E digits, read at indices ofs+1..ofs+6. With 6 digits, ofs is
            // -1, so X1 is index 0. With a leading number-system '0' (7 or 8 digits), ofs is 0 and
            // that digit is skipped. A 7-digit code not starting with '0' is read like a 6-digit
            // one, and its last character is ignored.
            final StringBuilder res = new StringBuilder(11);
            final int ofs;
            if (barcode.length() == 6) {
                ofs = -1;
            } else if (barcode.length() == 7) {
                if (barcode.charAt(0) == '0') {
                    ofs = 0;
                } else {
                    ofs = -1;
                }
            } else if (barcode.length() == 8 && barcode.charAt(0) == '0') {
                ofs = 0;
            } else {
                return barcode;    // don't convert this type of code
            }

            // The UPC-A result always starts with number system '0' and has 11 characters, because
            // the check digit is not computed.
            res.append('0');
            // X6 decides where the zeros go. Example: "123450" gives X6='0', so the result is "0"
            // + "12" + "0" + "0000" + "345" = "01200000345".
            switch (barcode.charAt(ofs + 6)) {
                case '0':
                case '1':
                case '2':
                    res.
                            append(barcode.charAt(ofs + 1))
                            .append(barcode.charAt(ofs + 2))
                            .append(barcode.charAt(ofs + 6))
                            .append("0000")
                            .append(barcode.charAt(ofs + 3)).
                            append(barcode.charAt(ofs + 4))
                            .append(barcode.charAt(ofs + 5));
                    break;

                // Example: "123453" gives "0" + "123" + "00000" + "45" = "01230000045".
                case '3':
                    res.
                            append(barcode.charAt(ofs + 1))
                            .append(barcode.charAt(ofs + 2))
                            .append(barcode.charAt(ofs + 3))
                            .append("00000")
                            .append(barcode.charAt(ofs + 4))
                            .append(barcode.charAt(ofs + 5));
                    break;

                // Example: "123454" gives "0" + "1234" + "00000" + "5" = "01234000005".
                case '4':
                    res.append(barcode.charAt(ofs + 1))
                            .append(barcode.charAt(ofs + 2))
                            .append(barcode.charAt(ofs + 3))
                            .append(barcode.charAt(ofs + 4))
                            .append("00000")
                            .append(barcode.charAt(ofs + 5));
                    break;

                // Example: "123457" gives "0" + "12345" + "0000" + "7" = "01234500007".
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    res.append(barcode.charAt(ofs + 1))
                            .append(barcode.charAt(ofs + 2))
                            .append(barcode.charAt(ofs + 3))
                            .append(barcode.charAt(ofs + 4))
                            .append(barcode.charAt(ofs + 5))
                            .append("0000")
                            .append(barcode.charAt(ofs + 6));
                    break;

                // A non-digit in the X6 position leaves the code unchanged instead of failing.
                default:    // full verify of code not intended!
                    return barcode;
            }

            return res.toString();

        }
    }

    /**
     * Each method returns the printer sequence that replaces one UPOS command, or null to drop
     * that command from the output. reset() is called once at the start of every replace() run,
     * before any create method.
     */
    public interface PrinterSeqCreator {
        /**
         * Called at the start of each replacement run.
         */
        void reset();

        String createPaperCut(int cutType);

        String createFeedAndPaperCut(int lines);

        String createFeedPaperCutAndStamp(int lprOnly);

        String createFireStamp();

        String createPrintBitmap(int graphMNumber);

        String createPrintTopLogo();

        String createPrintBottomLogo();

        String createFeedLines(int lines);

        String createFeedUnits(int units);

        String createFeedReverse(int units);

        String createPassThroughEmbeddedData(String embeddedSequence);

        String createFontTypeSelection(int fontTypeNumerb);

        String createBoldModeSelection();

        String createUnderlineModeSelection(int thickness);

        String createItalicModeSelection();

        String createAlternateColorModeSelection(int AlternateColorNumber);

        String createReverseVideoModeSelection();

        String createShadingModeSelection(int shadeNumber);

        String createSingleHighAndWideModeSelection();

        String createDoubleWideModeSelection();

        String createDoubleHighModeSelection();

        String createDoubleHighAndWideModeSelection();

        String createScaleHorizontallyModeSelection(int scale);

        String createScaleVerticallyModeSelection(int scale);

        String createColorModeSelection(int colorNunmer);

        String createSubscriptModeSelection();

        String createSuperScriptModeSelection();

        String createCenterModeSelection();

        String createRightJustifyModeSelection();

        String createNormalModeSelection();

        String createPrintInlineBarcode(int symbology, int height, int width, int hri, int hriFont, String text);
    }

    /**
     * Used on every replace() call, so it must be non-null before replace() runs.
     */
    private final UPOSEscapeSeqReplacer.PrinterSeqCreator printerSeqCreator;
    /**
     * Supplies mapToOEMCodepage for the plain text around escape sequences, but not for the
     * sequences produced by the creator.
     */
    private final CmdSet cmdSet;

    public UPOSEscapeSeqReplacer(final UPOSEscapeSeqReplacer.PrinterSeqCreator psc, final CmdSet cmdSet) {
        printerSeqCreator = psc;
        this.cmdSet = cmdSet;
    }

    /**
     * Both matchers are built on the first use and then reset with new input, so each pattern is
     * compiled only once per instance.
     */
    private Matcher escSeqMatcher = null;
    private Matcher barcodeEscapeSeqMatcher = null;

    /**
     * Counts every escape sequence the pattern matched in the last replace() call, including those
     * whose creator returned null and were dropped.
     */
    private int successfullReplacements;

    private boolean graphicHasBeenReplaced;
    private boolean barcodeHasBeenReplaced;

    public String replace(final String src) {
        successfullReplacements = 0;
        graphicHasBeenReplaced = false;
        barcodeHasBeenReplaced = false;

        // recognize UPOS SPEC escape sequences
        if (escSeqMatcher == null) {
            // The number group is greedy but backtracks to fit a command. "ESC|1C" becomes command
            // 1C with no number, and "ESC|21C" becomes number 2 with command 1C. Alternation order
            // matters only where codes share a prefix, and it is still correct here: for "rvC",
            // the alternative rC fails at 'v' before rvC is tried.
            escSeqMatcher = Pattern.compile("\\x1b\\|([0-9]*)(P|fp|sP|sL|B|tL|bL|lF|uF|rF|E|fT|R|bC|uC|iC|rC|rvC|sC|1C|2C|3C|4C|hC|vC|fC|tbC|tpC|cA|rA|N)")
                    .matcher(src);
        } else {
            escSeqMatcher.reset(src.subSequence(0, src.length()));
        }

        final StringBuilder replacementBuffer = new StringBuilder(src.length());
        // Lets the creator drop any state left over from the previous input before the first
        // command of this one.
        printerSeqCreator.reset();

        int lastGroupEnd = 0;
        // find(int) resets the matcher and searches from lastGroupEnd. Embedded data skipped by E
        // or R is therefore never scanned for escape sequences.
        while (escSeqMatcher.find(lastGroupEnd)) {
            // Only the text between sequences passes through the codepage mapping, and generated
            // sequences are appended unmapped below.
            replacementBuffer.append(cmdSet.mapToOEMCodepage(src.substring(lastGroupEnd, escSeqMatcher.start())));

            if (escSeqMatcher.groupCount() != 2) {
                break;
            }

            // Counted before dispatch, so an unsupported command still raises the count.
            successfullReplacements++;
            // two groups expected
            // first group is numer parameter - may be empty string
            // second group is command string - defines the command not the parameter count!
            int number;
            try {
                // An empty number group or a number beyond int range throws, and the number falls
                // back to 0. For example, "ESC|P" calls createPaperCut(0).
                number = Integer.parseInt(escSeqMatcher.group(1));
            } catch (final NumberFormatException nfe) {
                number = 0;
            }
            final String cmd = escSeqMatcher.group(2);
            // Plain text resumes right after the command, and E and R move this further past their
            // data.
            lastGroupEnd = escSeqMatcher.end();

            String createdSeq = null;

            if (cmd.equals("P")) {
                createdSeq = printerSeqCreator.createPaperCut(number);
            } else if (cmd.equals("fp")) {
                createdSeq = printerSeqCreator.createFeedAndPaperCut(number);
            } else if (cmd.equals("sP")) {
                createdSeq = printerSeqCreator.createFeedPaperCutAndStamp(number);
            } else if (cmd.equals("sL")) {
                createdSeq = printerSeqCreator.createFireStamp();
            } else if (cmd.equals("B")) {
                createdSeq = printerSeqCreator.createPrintBitmap(number);
                // Overwritten by each B command, so only the last bitmap command of the input
                // decides the flag.
                graphicHasBeenReplaced = (createdSeq != null);
            } else if (cmd.equals("tL")) {
                createdSeq = printerSeqCreator.createPrintTopLogo();
            } else if (cmd.equals("bL")) {
                createdSeq = printerSeqCreator.createPrintBottomLogo();
            } else if (cmd.equals("lF")) {
                createdSeq = printerSeqCreator.createFeedLines(number);
            } else if (cmd.equals("uF")) {
                createdSeq = printerSeqCreator.createFeedUnits(number);
            } else if (cmd.equals("rF")) {
                createdSeq = printerSeqCreator.createFeedReverse(number);
            } else if (cmd.equals("E")) {
                // The number is the count of characters after the command that form embedded data.
                // In "ESC|3Eabcxyz", "abc" is passed through and scanning resumes at "xyz".
                final int newLastGroupEnd = lastGroupEnd + number;
                if (newLastGroupEnd > src.length()) {
                    createdSeq = null;
                    // If fewer characters remain than announced, the rest of the input is
                    // discarded and the final codepage append receives an empty string.
                    lastGroupEnd = src.length();
                } else {
                    createdSeq = printerSeqCreator.createPassThroughEmbeddedData(src.substring(lastGroupEnd, newLastGroupEnd));
                    lastGroupEnd = newLastGroupEnd;
                }
            } else if (cmd.equals("fT")) {
                createdSeq = printerSeqCreator.createFontTypeSelection(number);
            } else if (cmd.equals("bC")) {
                createdSeq = printerSeqCreator.createBoldModeSelection();
            } else if (cmd.equals("uC")) {
                createdSeq = printerSeqCreator.createUnderlineModeSelection(number);
            } else if (cmd.equals("iC")) {
                createdSeq = printerSeqCreator.createItalicModeSelection();
            } else if (cmd.equals("rC")) {
                createdSeq = printerSeqCreator.createAlternateColorModeSelection(number);
            } else if (cmd.equals("rvC")) {
                createdSeq = printerSeqCreator.createReverseVideoModeSelection();
            } else if (cmd.equals("sC")) {
                createdSeq = printerSeqCreator.createShadingModeSelection(number);
            } else if (cmd.equals("1C")) {
                createdSeq = printerSeqCreator.createSingleHighAndWideModeSelection();
            } else if (cmd.equals("2C")) {
                createdSeq = printerSeqCreator.createDoubleWideModeSelection();
            } else if (cmd.equals("3C")) {
                createdSeq = printerSeqCreator.createDoubleHighModeSelection();
            } else if (cmd.equals("4C")) {
                createdSeq = printerSeqCreator.createDoubleHighAndWideModeSelection();
            } else if (cmd.equals("hC")) {
                createdSeq = printerSeqCreator.createScaleHorizontallyModeSelection(number);
            } else if (cmd.equals("vC")) {
                createdSeq = printerSeqCreator.createScaleVerticallyModeSelection(number);
            } else if (cmd.equals("fC")) {
                createdSeq = printerSeqCreator.createColorModeSelection(number);
            } else if (cmd.equals("tbC")) {
                createdSeq = printerSeqCreator.createSubscriptModeSelection();
            } else if (cmd.equals("tpC")) {
                createdSeq = printerSeqCreator.createSuperScriptModeSelection();
            } else if (cmd.equals("cA")) {
                createdSeq = printerSeqCreator.createCenterModeSelection();
            } else if (cmd.equals("rA")) {
                createdSeq = printerSeqCreator.createRightJustifyModeSelection();
            } else if (cmd.equals("N")) {
                createdSeq = printerSeqCreator.createNormalModeSelection();
            } else if (cmd.equals("R")) {
                // As with E, the number is the length of the barcode block that follows the
                // command.
                int newLastGroupEnd = lastGroupEnd + number;
                if (newLastGroupEnd > src.length()) {
                    // lastGroupEnd is not moved in this case. The following text stays in the
                    // output and is mapped and scanned like ordinary text, unlike the E overflow
                    // case.
                    newLastGroupEnd = src.length();        // end of command is unknown!
                    createdSeq = null;
                } else {
                    // the number parameter gives the length of the barcode data following the command:
                    // s<symbology>h<height>w<width>a<alignment>t<text position>d<data>e
                    if (barcodeEscapeSeqMatcher == null) {
                        // matches() must cover the whole block. (?s) lets the data contain line
                        // breaks, and the greedy data group runs to the block's final 'e'.
                        // Example: "s101h50w2a-2t-13d12345e" yields 101, 50, 2, -2, -13 and data
                        // "12345".
                        barcodeEscapeSeqMatcher = Pattern.compile("(?s)s(\\d+)h(\\d+)w(\\d+)a(-?\\d+)t(-?\\d+)d(.+)e")
                                .matcher(src.substring(lastGroupEnd, newLastGroupEnd));
                    } else {
                        barcodeEscapeSeqMatcher.reset(src.substring(lastGroupEnd, newLastGroupEnd));
                    }
                    try {
                        // A block that does not fit the pattern leaves createdSeq null, so the
                        // whole barcode is dropped.
                        if (barcodeEscapeSeqMatcher.matches() && (barcodeEscapeSeqMatcher.groupCount() == 6)) {
                            // barcode raw escape sequence is complete - therefore accept it as such
                            createdSeq = printerSeqCreator.createPrintInlineBarcode(
                                    Integer.parseInt(barcodeEscapeSeqMatcher.group(1)), // symbology
                                    Integer.parseInt(barcodeEscapeSeqMatcher.group(2)), // height
                                    Integer.parseInt(barcodeEscapeSeqMatcher.group(3)), // width
                                    Integer.parseInt(barcodeEscapeSeqMatcher.group(4)), // alignment
                                    Integer.parseInt(barcodeEscapeSeqMatcher.group(5)), // text position
                                    barcodeEscapeSeqMatcher.group(6));
                        }
                    }
                    catch (final NumberFormatException nfe) {
                        // Reached when a digit group exceeds int range, and the barcode is then
                        // dropped.
                        createdSeq = null;
                    }

                    // Skips the whole barcode block, whether it was converted or not.
                    lastGroupEnd = newLastGroupEnd;
                }
                // Like the bitmap flag, only the last R command of the input decides this value.
                barcodeHasBeenReplaced = (createdSeq != null);
            }

            // if command could not be handled just throw it away
            if (createdSeq != null) {
                // Appended unmapped, because the creator already produced printer bytes.
                replacementBuffer.append(createdSeq);
            }
        }
        // The text after the last sequence gets the same codepage mapping. For input with no
        // escape sequences, this single append is the entire result.
        replacementBuffer.append(cmdSet.mapToOEMCodepage(src.substring(lastGroupEnd)));

        return replacementBuffer.toString();
    }

    /**
     * Only meaningful after replace(), and it is reset at the start of each call.
     */
    public int successfullReplacementCount() {
        return successfullReplacements;
    }

    /**
     * True only if the last B command in the most recent replace() input produced a sequence.
     */
    public boolean graphicHasBeenReplaced() {
        return graphicHasBeenReplaced;
    }

    /**
     * True only if the last R command in the most recent replace() input produced a sequence.
     */
    public boolean barcodeHasBeenReplaced() {
        return barcodeHasBeenReplaced;
    }
}
