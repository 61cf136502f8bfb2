/*
 * Drives a Greek fiscal printer with an electronic journal by overriding the hooks of
 * WNFiscalPrinterGreece. It gives fixed capability answers and range checks, builds EscSequence
 * command lists for receipts, items, day end and reset, and takes readings from parameter
 * positions of the printer's ESCs answers. directIO handles device command codes; its universal
 * codes parse comma-separated strings and call directIO again with a lower code. Two private flags
 * link calls: directIO sets the special receipt type and service-article mode, the receipt and
 * item preparers read them, and receipt begin or printer reset clears them. processDirectIOEvent
 * compares each new fiscal status with the stored last one and fires journal events only on
 * changes.
 */
package com.wn.retail.jpos113.fiscal.greece;

import com.wn.log.WNLogger;
import com.wn.log.WNLoggerFactory;
import com.wn.retail.jpos113.fiscal.CmdProcessor;
import com.wn.retail.jpos113.fiscal.CmdSet;
import com.wn.retail.jpos113.fiscal.ElectronicJournal;
import com.wn.retail.jpos113.fiscal.EscSequence;
import com.wn.retail.jpos113.fiscal.FirmwareVersion;
import com.wn.retail.jpos113.fiscal.MFC;
import com.wn.retail.jpos113.fiscal.PrinterSeqCreatorEJ210;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jpos.JposException;

/**
 * Fiscal printer implementation class for the Greek EJ210 code base.
 *
 */
public class WNFiscalPrinterGreeceEJ210 extends WNFiscalPrinterGreece {


    /**
     * Longest free-print line in characters. It caps header lines and normal-print lines, and it
     * is the line length readData reports. Pre and post lines get 9 characters less, so at most
     * 31.
     */
    private static final int MAX_FREEPRINT_LINE_LENGTH = 40;
    /**
     * Command set chosen at construction; the EJ command creator and the receipt command creator
     * are both built from this same instance.
     */
    private final CmdSetGreeceEJ210 cmdSet;

    /**
     * Builds the receipt, report and special commands; cmdCreatorGreece() returns this object, so
     * both ways of reaching it use the same creator.
     */
    protected final CmdCreatorGreeceEJ210 cmdCreator;

    /**
     * Builds the electronic journal commands: EOD-range and date-range journal reports, journal
     * size and free space queries, and ticket reprints.
     */
    private final EJCmdCreatorEJ210Greece ejCmdCreator;

    /**
     * Created lazily by electronicJournal() once a command processor exists; it stays null before
     * that.
     */
    private ElectronicJournal electronicJournal = null;

    /**
     * Fiscal status seen by the previous processDirectIOEvent call. It is updated in place after
     * each comparison, so only transitions raise events.
     */
    private final MFC.FiscalStatus lastFiscalStatus = new MFC.FiscalStatus((byte) 0, (byte) 0);

    /**
     * Set to 8 only by directIO 401. mapFiscalReceiptType reads it for receipt type 4. Beginning a
     * receipt or resetting the printer puts it back to 0, so one request covers one receipt.
     */
    private int specialReceiptType = 0;

    /**
     * Set by directIO 502 and cleared only when prepareResetPrinterCmds gets past its blocked
     * check. While it is true, every item sell and item void is built as a service article
     * command.
     */
    private boolean serviceArticleSellRequested = false;

    private final WNLogger logger;


    /**
     * Create instance and set class version to the <code>autodetectedFirmwareVersion</code>.
     *
     * @param loggerBaseName base name of the logger
     */
    public WNFiscalPrinterGreeceEJ210(final FirmwareVersion autodetectedFirmwareVersion,
                                      final String loggerBaseName) {
        super(loggerBaseName);
        // The logger is named with the simple class name; the package-private constructor uses the
        // fully qualified name instead.
        logger = WNLoggerFactory.getLogger(loggerBaseName, WNFiscalPrinterGreeceEJ210.class.getSimpleName());
        // The command set must exist before the two creators, which are both built from it.
        cmdSet = new CmdSetGreeceEJ210(autodetectedFirmwareVersion);
        ejCmdCreator = new EJCmdCreatorEJ210Greece(cmdSet);
        cmdCreator = new CmdCreatorGreeceEJ210(cmdSet);
    }


    /**
     * Create instance and set class version to
     * <code>FirmwareVersion.DefaultGreeceFirmwareVersion</code>.
     *
     * @param loggerBaseName base name of the logger
     * @see FirmwareVersion#DefaultGreeceFirmwareVersion
     */
    public WNFiscalPrinterGreeceEJ210(final String loggerBaseName) {
        this(FirmwareVersion.DefaultGreeceFirmwareVersion, loggerBaseName);
    }


    /**
     * Create instance using the given command set.
     *
     * @param cmdSetGreeceEJ320 the command set to use
     * @param loggerBaseName base name of the logger
     */
    WNFiscalPrinterGreeceEJ210(final CmdSetGreeceEJ210 cmdSetGreeceEJ320,
                               final String loggerBaseName) {
        // Uses the given command set as is instead of building one from a firmware version; both
        // creators share it.
        super(loggerBaseName);
        logger = WNLoggerFactory.getLogger(loggerBaseName, WNFiscalPrinterGreeceEJ210.class.getName());
        cmdSet = cmdSetGreeceEJ320;
        ejCmdCreator = new EJCmdCreatorEJ210Greece(cmdSetGreeceEJ320);
        cmdCreator = new CmdCreatorGreeceEJ210(cmdSetGreeceEJ320);
    }




    @Override
    protected CmdSet cmdSet() {
        return cmdSet;
    }


    @Override
    protected CmdCreatorGreece cmdCreatorGreece() {
        return cmdCreator;
    }

    @Override
    public void deleteInstance() throws JposException {
    }


    /**
     * Dispatches device command codes. Codes from 10201 up check and parse a String[] argument,
     * then call this method again with the matching lower code, so both paths share the same
     * checks and printer commands. Unknown codes go to the superclass. Each branch runs its
     * printer commands synchronously and returns only after they finish or fail.
     */
    @Override
    public void directIO(final int command,
                         final int[] data,
                         final Object obj) throws JposException {
        switch (command) {
            // Stores the soft-copy target file and turns soft copy on. From then on, codes 902,
            // 903 and 904 request their report with an extra '16' argument and write the file
            // afterwards. This class never sets the flag back to false.
            case 3:
                softCopyFileName = checkAndExtractStringFromDirectIOArgument(command, obj);
                performSoftCopy = true;
                break;
            // Writes the date and time of the first fiscal receipt into obj[0], which must be a
            // Calendar[] with at least one slot. The value is the current time when the printer
            // reports a blank date.
            case 201: {
                if (!(obj instanceof Calendar[])) {
                    throw new JposException(JPOS_E_ILLEGAL, "directIO(" + command
                                                 + "): type Calendar[] is expected for paramater 'obj'");
                }
                final Calendar[] dates = (Calendar[]) obj;
                if (dates.length < 1) {
                    throw new JposException(JPOS_E_ILLEGAL, "directIO(" + command
                                                 + "): for parameter 'obj' an Calendar[] array size of 1 is expected");
                }
                dates[0] = queryFirstFiscalReceiptDateTime();
                break;
            }
            case 401: {
                // Only data[0] of 8 is accepted and stored. A null or empty array, or any other
                // value, throws JPOS_E_ILLEGAL and leaves the stored type unchanged.
                if ((data != null) && (data.length >= 1) && (data[0] == 8)) {
                    specialReceiptType = data[0];
                    logger
                            .debug(
                                    "directIO(%d/RECEIPT_TYPE_REQUEST): special receipt type set to %d",
                                    command, specialReceiptType);
                } else {
                    throw new JposException(JPOS_E_ILLEGAL, "directIO(" + command
                                                 + "): only value 8 is allowed for parameter 'data[0]'");
                }
                break;
            }
            // Requests a journal report between the two EOD numbers in data[0] and data[1], sent
            // as decimal text; for example data {12, 15} sends '12' and '15'.
            case 904:
                if ((data == null) || (data.length < 2)) {
                    throw new JposException(JPOS_E_ILLEGAL, "directIO(" + command
                                                 + "): for parameter 'data' an array size of 2 is expected");
                }
                // With soft copy on, the report command gets the extra '16' argument, and the
                // soft-copy file is written only after the synchronous command has completed.
                if (performSoftCopy) {
                    cmdProcessor().processSynchron(
                            ejCmdCreator.createREPORT_MD_EOD2EOD(Integer.toString(data[0]),
                                    Integer.toString(data[1]), "16"));
                    writeSoftCopyFile(softCopyFileName);
                } else {
                    cmdProcessor().processSynchron(
                            ejCmdCreator.createREPORT_MD_EOD2EOD(Integer.toString(data[0]),
                                    Integer.toString(data[1])));
                }
                break;

            // Requests the total report between the two EOD numbers in data[0] and data[1]. Both
            // branches use the same creator object, one through the field and one through
            // cmdCreatorGreece().
            case 902:
                if ((data == null) || (data.length < 2)) {
                    throw new JposException(JPOS_E_ILLEGAL, "directIO(" + command
                                                 + "): for parameter 'data' an array size of 2 is expected");
                }

                if (performSoftCopy) {
                    cmdProcessor().processSynchron(
                            cmdCreator.createREPORT_TOTAL_EOD2EOD(Integer.toString(data[0]),
                                    Integer.toString(data[1]), "16"));
                    writeSoftCopyFile(softCopyFileName);
                } else {
                    cmdProcessor().processSynchron(
                            cmdCreatorGreece().createREPORT_TOTAL_EOD2EOD(Integer.toString(data[0]),
                                    Integer.toString(data[1])));
                }
                break;

            // Turns on service-article mode for all later item sells and voids until the printer
            // is reset; no printer command is sent here.
            case 502:
                serviceArticleSellRequested = true;
                logger.debug("directIO(%d/DIRECTIO_ARTICLE_SERVICE_TOGGELING): service article sell requested",
                        command);
                break;

            // Requests the journal report between the dates in obj[0] and obj[1]. Each date is
            // turned into dd/MM/yy text by createDate, so the time of day is dropped.
            case 903: {
                if (!(obj instanceof Calendar[])) {
                    throw new JposException(JPOS_E_ILLEGAL, "directIO(" + command
                                                 + "): type Calendar[] is expected for paramater 'obj'");
                }
                final Calendar[] dates = (Calendar[]) obj;
                if (dates.length < 2) {
                    throw new JposException(JPOS_E_ILLEGAL, "directIO(" + command
                                                 + "): for parameter 'obj' an Calendar[] array size of 2 is expected");
                }
                if (performSoftCopy) {
                    cmdProcessor().processSynchron(
                            ejCmdCreator.createREPORT_MD_DATE2DATE(createDate(dates[0]),
                                    createDate(dates[1]), "16"));
                    writeSoftCopyFile(softCopyFileName);
                } else {
                    cmdProcessor().processSynchron(
                            ejCmdCreator.createREPORT_MD_DATE2DATE(createDate(dates[0]),
                                    createDate(dates[1])));
                }
                break;
            }
            // Reads the journal size into data[0], parsed as an int from the first parameter of
            // the last ESCs answer. A missing parameter or a non-numeric one both give
            // JPOS_E_FAILURE.
            case 1101:
                if ((data == null) || (data.length < 1)) {
                    throw new JposException(JPOS_E_ILLEGAL, "directIO(" + command
                                                 + "): an array size of 1 for parameter 'data' is expected to host the return value");
                }
                List<MFC.Answer> answerList = cmdProcessor().processSynchron(ejCmdCreator.createEJ_GET_SIZE());
                final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "directIO(" + command + "): no ESCs answer received");
                try {
                    if (answer.hasParameters() && (answer.parameterCount() >= 1)) {
                        data[0] = Integer.parseInt(answer.parameter(0));
                    } else {
                        throw new JposException(JPOS_E_FAILURE, "directIO(" + command
                                                     + "): wrong ESCs answer received");
                    }
                } catch (final NumberFormatException e) {
                    throw new JposException(JPOS_E_FAILURE, "directIO(" + command + "): wrong ESCs answer received");
                }
                break;
            // Same reading pattern as code 1101, but for the journal free space query.
            case 1102:
                if ((data == null) || (data.length < 1)) {
                    throw new JposException(JPOS_E_ILLEGAL, "directIO(" + command
                                                 + "): an array size of 1 for parameter 'data' is expected to host the return value");
                }
                answerList = cmdProcessor().processSynchron(ejCmdCreator.createEJ_GET_FREE_SPACE());
                final MFC.ESCsAnswer ejGetSpaceAnswer =
                        CmdProcessor.lastESCsAnswer(answerList, "directIO(" + command + "): no ESCs answer received");
                try {
                    if (ejGetSpaceAnswer.hasParameters() && (ejGetSpaceAnswer.parameterCount() >= 1)) {
                        data[0] = Integer.parseInt(ejGetSpaceAnswer.parameter(0));
                    } else {
                        throw new JposException(JPOS_E_FAILURE, "directIO(" + command
                                                     + "): wrong ESCs answer received");
                    }
                } catch (final NumberFormatException e) {
                    throw new JposException(JPOS_E_FAILURE, "directIO(" + command + "): wrong ESCs answer received");
                }
                break;
            // Reprints tickets for the two numbers in data[0] and data[1]; unlike the reports,
            // this code has no soft-copy branch.
            case 1103:
                if ((data == null) || (data.length < 2)) {
                    throw new JposException(JPOS_E_ILLEGAL, "directIO(" + command
                                                 + "): for parameter 'data' an array size of 2 is expected");
                }
                cmdProcessor().processSynchron(
                        ejCmdCreator.createEJ_REPRINT_TICKET2TICKET_BY_DATE(Integer.toString(data[0]),
                                Integer.toString(data[1])));
                break;

            // Erases the stored image after raising the MFC's GS/ENQ answer wait to 11000. The
            // finally block restores the default wait whether the erase succeeds or throws.
            case 1201:
                try {
                    cmdProcessor().mfc().setWaitTimeForGSENQAnswer(11000);
                    cmdProcessor().processSynchron(PrinterSeqCreatorEJ210.createIMAGE_ERASE());
                } catch (final JposException e) {
                    throw e;
                } finally {
                    // restore default timeout waiting for GS/ENQ answer
                    cmdProcessor().mfc().resetWaitTimeForGSENQAnswer();
                }
                break;

            // Loads the image file named in obj after checking that it exists; data[0] is passed
            // as the second argument of the load sequence. An IOException while building the
            // sequence becomes JPOS_E_FAILURE.
            case 1202:
                final String imageName = checkAndExtractStringFromDirectIOArgument(command, obj);
                final File imageFile = checkFileExists(imageName);
                try {
                    cmdProcessor().processSynchron(PrinterSeqCreatorEJ210.createIMAGE_LOAD(imageFile, data[0]));
                } catch (final IOException e) {
                    throw new JposException(JPOS_E_FAILURE, "directIO(" + command + "): IO error: " + e.getMessage());
                }
                break;

            // Universal DirectIOs
            case 10201: {
                // Needs a String[] with at least one slot; the result of code 201 is converted to
                // UPOS date-time text and stored in obj[0].
                if ((obj == null) || !(obj instanceof String[]) || ((String[]) obj).length < 1) {
                    throw new JposException(JPOS_E_ILLEGAL,
                            "directIO(" + command + "/GET_DATE_FIRST_RECEIPT_UDM): type String[] is expected for paramater 'obj'");
                }
                // A local one-slot Calendar array receives the result, because code 201 rejects
                // anything but a Calendar[] in obj.
                final Calendar[] result = new Calendar[1];
                directIO(201, data, result);
                ((String[]) obj)[0] = mapCalendar2UPOSDateTime(result[0]);
                break;
            }
            // Parses obj[0] as comma-separated EOD numbers, trimming spaces, and forwards them as
            // data to code 902; for example ' 3, 9' becomes {3, 9}. A single number passes parsing
            // but is then rejected by 902's size check, and numbers after the second are ignored.
            case 10902:
                if (obj == null || !(obj instanceof String[])
                    || (((String[]) obj).length < 1)
                    || (((String[]) obj)[0] == null)) {
                    throw new JposException(JPOS_E_ILLEGAL,
                            "directIO(" + command + "/REPORT_TOTAL_EOD2EOD_UDM): type String[] is expected for paramater 'obj'");
                }
                final String[] eodNumberList = ((String[]) obj)[0].split(",");
                final int[] eodNumbers = new int[eodNumberList.length];
                try {
                    for (int i = 0; i < eodNumbers.length; i++) {
                        eodNumbers[i] = Integer.parseInt(eodNumberList[i].trim());
                    }
                } catch (final NumberFormatException e) {
                    throw new JposException(JPOS_E_ILLEGAL,
                            "directIO(" + command + "/REPORT_TOTAL_EOD2EOD_UDM): type String[] with at least two elements of converted integer, separated with ',' expected for parameter <obj>");
                }
                directIO(902, eodNumbers, obj);
                break;
            // Splits obj[0] at commas into two UPOS date-time strings, converts each to a
            // Calendar, and forwards the pair to code 903. Fewer than two parts, or a part that
            // cannot be converted, throws JPOS_E_ILLEGAL naming the bad text. Parts after the
            // second are ignored.
            case 10903: {
                if (obj == null || !(obj instanceof String[])
                    || (((String[]) obj).length < 1)
                    || (((String[]) obj)[0] == null)) {
                    throw new JposException(JPOS_E_ILLEGAL,
                            "directIO(" + command + "/REPORT_MD_DATE2DATE_UDM): type String[] is expected for paramater 'obj'");
                }
                final String[] dateTimeStrings = ((String[]) obj)[0].split(",");
                if (dateTimeStrings.length < 2) {
                    throw new JposException(JPOS_E_ILLEGAL, "date format is wrong: " + ((String[]) obj)[0]);
                }
                final Calendar[] date2dateCal = new Calendar[2];
                date2dateCal[0] = mapUPOSDateTime2CalendarDate(dateTimeStrings[0]);
                date2dateCal[1] = mapUPOSDateTime2CalendarDate(dateTimeStrings[1]);
                if (date2dateCal[0] == null) {
                    throw new JposException(JPOS_E_ILLEGAL, "date format is wrong: " + dateTimeStrings[0]);
                }
                if (date2dateCal[1] == null) {
                    throw new JposException(JPOS_E_ILLEGAL, "date format is wrong: " + dateTimeStrings[1]);
                }

                // data is null because code 903 reads only obj.
                directIO(903, null, date2dateCal);
                break;
            }
            // Same parsing as code 10902, forwarded to the journal report code 904 together with
            // obj, which 904 does not read.
            case 10904:
                if ((obj == null) || !(obj instanceof String[])
                    || (((String[]) obj).length < 1)
                    || (((String[]) obj)[0] == null)) {
                    throw new JposException(JPOS_E_ILLEGAL,
                            "directIO(" + command + "/REPORT_MD_EOD2EOD_UDM): type String[] is expected for paramater 'obj'");
                }
                final String[] eodNumberStrings = ((String[]) obj)[0].split(",");
                final int[] numbers = new int[eodNumberStrings.length];
                try {
                    for (int i = 0; i < numbers.length; i++) {
                        numbers[i] = Integer.parseInt(eodNumberStrings[i].trim());
                    }
                } catch (final NumberFormatException e) {
                    throw new JposException(JPOS_E_ILLEGAL, "directIO(" + command
                                                 + "/REPORT_MD_EOD2EOD_UDM): type String[] with at least two elements of converted integer, separated with ',' expected for parameter <obj>");
                }
                directIO(904, numbers, obj);
                break;
            // Same parsing as code 10902, forwarded to the ticket reprint code 1103, which uses
            // the first two numbers.
            case 11103:
                if ((obj == null) || !(obj instanceof String[])
                    || (((String[]) obj).length < 1)
                    || (((String[]) obj)[0] == null)) {
                    throw new JposException(JPOS_E_ILLEGAL, "directIO(" + command
                                                 + "/EJ_REPRINT_TICKET2TICKET_BY_DATE_UDM): type String[] is expected for paramater 'obj'");
                }
                final String[] dateRange = ((String[]) obj)[0].split(",");
                final int[] ticketNumbers = new int[dateRange.length];
                try {
                    for (int i = 0; i < ticketNumbers.length; i++) {
                        ticketNumbers[i] = Integer.parseInt(dateRange[i].trim());
                    }
                } catch (final NumberFormatException e) {
                    throw new JposException(JPOS_E_ILLEGAL, "directIO(" + command
                                                 + "/EJ_REPRINT_TICKET2TICKET_BY_DATE_UDM): type String[] with at least two elements of converted integer, separated with ',' expected for parameter <obj>");
                }
                directIO(1103, ticketNumbers, obj);
                break;

            // Any code not handled here is passed to the superclass.
            default:
                super.directIO(command, data, obj);
                break;

        }
    }


    /**
     * Starts the soft-copy XML with the windows-1253 encoding declaration and a stylesheet
     * instruction pointing at the given XSLT path.
     */
    @Override
    protected String xmlSoftCopyHeader(final String xsltFilePath) {
        return "<?xml version=\"1.0\" encoding=\"windows-1253\"?><?xml-stylesheet type=\"text/xsl\" href=\"" + xsltFilePath + "\" ?>";
    }


    /**
     * Parses printer date-time text by fixed positions: day at 0-1, month at 3-4, two-digit year
     * at 6-7, hour at 9-10, and minute from 12 to the end. The separator characters are not
     * checked. Returns null when a field is not a number, which the caller turns into
     * JPOS_E_ILLEGAL.
     */
    private Calendar createCalendar(final String dateTimeStr) {
        try {
            final Calendar result = Calendar.getInstance();
            final int date = Integer.parseInt(dateTimeStr.substring(0, 2));
            final int month = Integer.parseInt(dateTimeStr.substring(3, 5));
            // Adds 2000 to the two-digit year field, so only years in the 2000s can result.
            final int year = Integer.parseInt(dateTimeStr.substring(6, 8)) + 2000;
            final int hour = Integer.parseInt(dateTimeStr.substring(9, 11));
            final int minute = Integer.parseInt(dateTimeStr.substring(12));

            // Calendar months are zero-based, so month field 12 becomes index 11. Seconds and
            // milliseconds keep the values from getInstance, because set() with five fields leaves
            // them untouched.
            result.set(year, month - 1, date, hour, minute);
            return result;
        } catch (final NumberFormatException e) {
            return null;
        }
    }


    /**
     * Formats a Calendar as dd/MM/yy with two-digit fields, the form the date-range journal report
     * takes. For example, day 4 of Calendar month index 0 gives '04/01/' followed by the last two
     * year digits.
     */
    private String createDate(final Calendar calendarDate) {
        final StringBuilder date = new StringBuilder(12);
        // format as dd/MM/yy with leading zeros
        if (calendarDate.get(Calendar.DAY_OF_MONTH) < 10) {
            date.append("0").append(calendarDate.get(Calendar.DAY_OF_MONTH));
        } else {
            date.append(calendarDate.get(Calendar.DAY_OF_MONTH));
        }
        date.append("/");
        // Converts the zero-based Calendar month back to the range 1 to 12.
        final int month = calendarDate.get(Calendar.MONTH) + 1;
        if (month < 10) {
            date.append("0").append(month);
        } else {
            date.append(month);
        }
        date.append("/");
        // Keeps the last two digits of the year and pads a value below 10 with a zero.
        final int year = calendarDate.get(Calendar.YEAR) % 100;
        if (year < 10) {
            date.append("0").append(year);
        } else {
            date.append(year);
        }
        return date.toString();
    }


    /**
     * The capability getters answer fixed values without asking the device. Receipt presence and
     * its empty and near-end sensors, the cover sensor, double width and remaining fiscal memory
     * report true. Fiscal receipt station, independent header, journal, slip and non-fiscal mode
     * report false.
     */
    @Override
    public boolean getCapCoverSensor() throws JposException {
        return true;
    }


    @Override
    public boolean getCapDoubleWidth() throws JposException {
        return true;
    }


    @Override
    public boolean getCapFiscalReceiptStation() throws JposException {
        return false;
    }


    @Override
    public boolean getCapIndependentHeader() throws JposException {
        return false;
    }


    @Override
    public boolean getCapJrnEmptySensor() throws JposException {
        return false;
    }


    @Override
    public boolean getCapJrnNearEndSensor() throws JposException {
        return false;
    }


    @Override
    public boolean getCapJrnPresent() throws JposException {
        return false;
    }


    @Override
    public boolean getCapNonFiscalMode() throws JposException {
        return false;
    }


    @Override
    public boolean getCapRecEmptySensor() throws JposException {
        return true;
    }


    @Override
    public boolean getCapRecNearEndSensor() throws JposException {
        return true;
    }


    @Override
    public boolean getCapRecPresent() throws JposException {
        return true;
    }


    @Override
    public boolean getCapRemainingFiscalMemory() throws JposException {
        return true;
    }


    @Override
    public boolean getCapSlpEmptySensor() throws JposException {
        return false;
    }


    @Override
    public boolean getCapSlpFullSlip() throws JposException {
        return false;
    }


    @Override
    public boolean getCapSlpNearEndSensor() throws JposException {
        return false;
    }


    @Override
    public boolean getCapSlpPresent() throws JposException {
        return false;
    }


    @Override
    public boolean getCapSlpValidation() throws JposException {
        return false;
    }


    /**
     * Fixed item description length of 22 characters, shorter than the 40-character free-print
     * line.
     */
    @Override
    public int getDescriptionLength() throws JposException {
        return 22;
    }


    /**
     * Tells the superclass the device has an electronic journal, which electronicJournal()
     * supplies.
     */
    @Override
    protected boolean hasEJ() {
        return true;
    }


    /**
     * Creates the journal helper on first use with the command processor, EJ command creator and
     * logger. It returns null while no processor exists, and the same instance on every later
     * call.
     */
    @Override
    protected ElectronicJournal electronicJournal() {
        if ((electronicJournal == null) && (cmdProcessor() != null)) {
            electronicJournal = new ElectronicJournalEJ210Greece(cmdProcessor(), ejCmdCreator, logger);
        }
        return electronicJournal;
    }


    /**
     * Accepts only positive adjustments below 100000000; zero, negative values and 100000000
     * itself are rejected.
     */
    @Override
    protected boolean isSupportedAdjustmentAmount(final long mfcAdjustment) {
        return (mfcAdjustment > 0) && (mfcAdjustment < 100000000L);
    }


    /**
     * Accepts receipt types 1 to 4; mapFiscalReceiptType turns them into printer codes.
     */
    @Override
    protected boolean isSupportedFiscalReceiptType(final int fiscalReceiptType) {
        switch (fiscalReceiptType) {
            case 1:
            case 2:
            case 3:
            case 4:
                return true;
        }
        return false;
    }


    /**
     * Only the length counts; every header line number gets the same 40-character limit.
     */
    @Override
    protected boolean isSupportedHeaderLineLength(final int lineNumber, final int headerLineLength) {
        return (headerLineLength <= MAX_FREEPRINT_LINE_LENGTH);
    }


    /**
     * Item amounts must be at least 1 and at most 99999999.
     */
    @Override
    protected boolean isSupportedItemAmount(final long mfcAmount) {
        return (mfcAmount > 0) && (mfcAmount < 100000000L);
    }


    /**
     * Message type 24 is the only one accepted.
     */
    @Override
    protected boolean isSupportedMessageType(final int messageType) {
        if (messageType == 24) {
            return true;
        }
        return false;
    }


    /**
     * Payments may be negative; the accepted range runs from -999999999 to 999999999.
     */
    @Override
    protected boolean isSupportedPayment(final long mfcPayment) {
        return (mfcPayment > (-1000000000L)) && (mfcPayment < 1000000000L);
    }


    /**
     * Report types 1, 2 and 3 are accepted.
     */
    @Override
    protected boolean isSupportedReportType(final int reportType) {
        switch (reportType) {
            case 1:
            case 2:
            case 3:
                return true;
        }
        return false;
    }


    @Override
    protected boolean isSupportedSlipKindDocument(final int slipKindDocument) {
        return false;
    }


    /**
     * Unlike item amounts, a total of zero is allowed; the upper limit is 99999999.
     */
    @Override
    protected boolean isSupportedTotalAmount(final long mfcTotal) {
        return (mfcTotal >= 0) && (mfcTotal < 100000000L);
    }


    /**
     * Every totalizer type except 1 is accepted. readTotalizer handles types 2 and 3 itself and
     * leaves the others to the superclass.
     */
    @Override
    protected boolean isSupportedTotalizerType(final int totalizerType) {
        if (totalizerType == 1) {
            return false;
        }
        return true;
    }


    /**
     * Builds a single receipt-begin command with the mapped printer receipt type and, when given,
     * the additional header lines. printHeader, the station and contractorID play no part.
     */
    @Override
    protected List<EscSequence> prepareBeginReceiptCmds(final boolean printHeader,
                                                        final int fiscalReceiptStation,
                                                        final int fiscalReceiptType,
                                                        final String[] additionalHeaderLines,
                                                        final int contractorID) {
        final List<EscSequence> cmdList = new ArrayList<>(1);
        if (additionalHeaderLines != null) {
            cmdList.add(
                    cmdCreator.createRECEIPT_BEGIN(
                            mapFiscalReceiptType(fiscalReceiptType),
                            cmdCreator.createAdditionalLines(additionalHeaderLines)));
        } else {
            cmdList.add(cmdCreator.createRECEIPT_BEGIN(mapFiscalReceiptType(fiscalReceiptType), null));
        }
        // Clears the special type after it has been mapped, so a later receipt of type 4 maps to
        // '1' unless directIO 401 is called again.
        specialReceiptType = 0;
        return cmdList;
    }


    /**
     * Sends nothing unless the fiscal day is open. An interrupted command is answered with the
     * restart command instead of the day-end command, so in that case this call does not include a
     * day end.
     */
    @Override
    protected List<EscSequence> prepareEndDayCmds() {
        final List<EscSequence> cmdList = new ArrayList<>();
        if (cmdProcessor().mfc().fiscalStatus().dayOpened()) {
            if (cmdProcessor().mfc().fiscalStatus().cmdInterrupted()) {
                cmdList.add(cmdCreator.createSPECIAL_CMD_RESTART());
            } else {
                cmdList.add(cmdCreator.createDAY_END());
            }
        }
        return cmdList;
    }


    /**
     * Builds one receipt-end command, carrying the additional trailer lines when the array is not
     * null; printHeader is not used.
     */
    @Override
    protected List<EscSequence> prepareEndFiscalReceiptCmds(final boolean printHeader,
                                                            final String[] additionalTrailerLines) {
        final List<EscSequence> cmdList = new ArrayList<>();
        if (additionalTrailerLines != null) {
            cmdList.add(cmdCreator.createRECEIPT_END(cmdCreator.createAdditionalLines(additionalTrailerLines)));
        } else {
            cmdList.add(cmdCreator.createRECEIPT_END(null));
        }
        return cmdList;
    }


    /**
     * Station code '3' is sent for every free-print line, whatever station the caller named.
     */
    @Override
    protected String prepareFiscalReceiptStation() {
        return "3";
    }


    @Override
    protected int prepareMessageLength(final int printerState) {
        return MAX_FREEPRINT_LINE_LENGTH;
    }


    /**
     * Pre and post lines may use 31 characters, 9 fewer than a free-print line; printerState plays
     * no part.
     */
    @Override
    protected boolean isSupportedPreLineLength(final String preLine, final int printerState) {
        return preLine.length() <= (MAX_FREEPRINT_LINE_LENGTH - 9);
    }


    @Override
    protected boolean isSupportedPostLineLength(final String postLine, final int printerState) {
        return postLine.length() <= (MAX_FREEPRINT_LINE_LENGTH - 9);
    }


    /**
     * An unexpected state, receipt type or station only produces a warning; the lines are printed
     * on station '3' anyway.
     */
    @Override
    protected List<EscSequence> preparePrintNormalCmds(final int fiscalState,
                                                       final int fiscalReceiptType,
                                                       final int station,
                                                       final String[] printDataLines) {
        final List<EscSequence> cmdList = new ArrayList<>();

        if ((fiscalState != 9) && (fiscalState != 2)) {
            logger.warn("preparePrintNormalCmds(): unexpected state: %d - continue", fiscalState);
        }
        if ((fiscalReceiptType != 3) && (fiscalReceiptType != 1)
            && (fiscalReceiptType != 2)) {
            logger.warn(
                    "preparePrintNormalCmds(): unexpected receipt type: %d - continue", fiscalReceiptType);
        }
        if ((station != 2) && (station != 3)) {
            logger.warn(
                    "preparePrintNormalCmds(): unexpected print station: %d - is ignored", station);
        }

        for (int i = 0; i < printDataLines.length; i++) {
            // Replaces UPOS escape sequences in the line. The replacer's success count is read
            // before the next line is replaced, because it is taken as the result for this line.
            String line = cmdCreator.uposEscapeSeqReplacer().replace(printDataLines[i]);
            final boolean somthingReplaced = cmdCreator.uposEscapeSeqReplacer().successfullReplacementCount() > 0;
            // Only a line with no replaced sequence is cut to 40 characters; for example, a
            // 45-character plain line loses its last 5 characters. A line with replacements is
            // sent at full length with the Code2 command, and a plain line with the Code1 command.
            if ((line.length() > MAX_FREEPRINT_LINE_LENGTH) && !somthingReplaced) {
                line = line.substring(0, MAX_FREEPRINT_LINE_LENGTH); // just truncation
            }
            if (somthingReplaced) {
                cmdList.add(cmdCreator.createFREEPRINT_NORMALCode2(prepareFiscalReceiptStation(),line));
            } else {
                cmdList.add(cmdCreator.createFREEPRINT_NORMALCode1(prepareFiscalReceiptStation(), line));
            }
        }

        return cmdList;
    }


    /**
     * While service-article mode is on, the item is sent as one service article command with the
     * price, VAT info, pre line and post line; quantity, unit price and unit name are then not
     * used. Otherwise the superclass builds the sale. The method is final, so subclasses cannot
     * change this choice.
     */
    @Override
    protected final List<EscSequence> preparePrintRecItemCmds(final String description,
                                                              final long price,
                                                              final int quantity,
                                                              final int vatInfo,
                                                              final long unitPrice,
                                                              final String unitName,
                                                              final String preLine,
                                                              final String postLine) {
        if (serviceArticleSellRequested) {
            final List<EscSequence> cmdList = new ArrayList<>(1);
            cmdList.add(
                    cmdCreator.createARTICLE_SERVICE(
                            description, Long.toString(price), Integer.toString(vatInfo), preLine, postLine));
            return cmdList;
        } else {
            return super.preparePrintRecItemCmds(description, price, quantity, vatInfo, unitPrice, unitName, preLine, postLine);
        }
    }


    /**
     * In service-article mode, a void is built in this order: free-print of a non-empty preLine,
     * the service article void with amount and VAT info, then free-print of a non-empty postLine.
     * Otherwise the superclass builds it.
     */
    @Override
    protected List<EscSequence> preparePrintRecItemVoidCmds(final String description,
                                                            final long mfcAmount,
                                                            final int mfcQuantity,
                                                            final int vatInfo,
                                                            final long mfcUnitPrice,
                                                            final String unitName,
                                                            final String preLine,
                                                            final String postLine) {
        if (serviceArticleSellRequested) {
            final List<EscSequence> cmdList = new ArrayList<>();
            if ((preLine != null) && (preLine.length() > 0)) {
                cmdList.addAll(prepareFreePrintBeforeTotal(preLine));
            }
            cmdList.add(
                    cmdCreator.createARTICLE_SERVICE_VOID(
                            description, Long.toString(mfcAmount), Integer.toString(vatInfo)));
            if ((postLine != null) && (postLine.length() > 0)) {
                cmdList.addAll(prepareFreePrintBeforeTotal(postLine));
            }
            return cmdList;
        } else {
            return super.preparePrintRecItemVoidCmds(description, mfcAmount, mfcQuantity, vatInfo, mfcUnitPrice, unitName, preLine, postLine);
        }
    }


    /**
     * A blocked printer gets an empty list and keeps both flags. Otherwise an interrupted command
     * is restarted first, and then any interrupted printout, open receipt or open report is
     * voided, with the restart ahead of the void in the list.
     */
    @Override
    protected List<EscSequence> prepareResetPrinterCmds() {
        final List<EscSequence> cmdList = new ArrayList<>();
        if (cmdProcessor().mfc().fiscalStatus().blocked()) {
            return cmdList; // leave blocked printer alone
        }
        if (cmdProcessor().mfc().fiscalStatus().cmdInterrupted()) {
            cmdList.add(cmdCreator.createSPECIAL_CMD_RESTART());
        }
        if (cmdProcessor().mfc().fiscalStatus().printoutInterrupted()
            || cmdProcessor().mfc().fiscalStatus().receiptOpended()
            || cmdProcessor().mfc().fiscalStatus().reportOpened()) {
            cmdList.add(cmdCreator.createSPECIAL_ALL_VOID());
        }

        // Reset ends both the one-receipt special type and service-article mode, so the next item
        // sell goes through the superclass again.
        specialReceiptType = 0;
        serviceArticleSellRequested = false;

        return cmdList;
    }


    /**
     * Raises journal events on edges: 1101 when nearly-full becomes set, 1102 when full becomes
     * set, and a single 1100 when either clears, even if both clear at once. For example,
     * nearly-full going from set to clear while full stays unchanged fires only 1100.
     */
    @Override
    protected void processDirectIOEvent(final MFC.FiscalStatus newFiscalStatus) {
        boolean fireEJOKNeeded = false;

        if (lastFiscalStatus.ejNearlyFull() != newFiscalStatus.ejNearlyFull()) {
            if (newFiscalStatus.ejNearlyFull()) { // electronic journal nearly full
                cmdProcessor().fireDirectIOEvent(1101, 0, null);
            } else {
                fireEJOKNeeded = true; // electronic journal no longer nearly full
            }
        }
        if (lastFiscalStatus.ejFull() != newFiscalStatus.ejFull()) {
            if (newFiscalStatus.ejFull()) { // electronic journal full
                cmdProcessor().fireDirectIOEvent(1102, 0, null);
            } else {
                fireEJOKNeeded = true; // electronic journal no longer full
            }
        }
        if (fireEJOKNeeded) {
            cmdProcessor().fireDirectIOEvent(1100, 0, null);
        }

        // Updated after the comparisons; updating first would hide every change from the checks
        // above.
        lastFiscalStatus.updateMFStatus(newFiscalStatus);
    }


    @Override
    protected void processDirectIOEvent(final MFC.PrinterStatus newPrinterStatus) {
        // no interpretation needed
    }




    /**
     * Delegates unchanged; readData supplies the device-specific values.
     */
    @Override
    public void getData(final int dataItems,
                        final int[] optArgs,
                        final String[] data) throws JposException {
        super.getData(dataItems, optArgs, data);
    }


    /**
     * Answers some data items from the device: items 18, 19 and 22 are always '0', items 20, 21
     * and 24 come from the daily fiscal counter query, and item 12 comes from the receipt
     * totalizer query. Item 28 with optArgs[0] of 11 gives the 40-character line length. Other
     * items go to the superclass.
     */
    @Override
    protected String readData(final int dataItems,
                              final int[] optArgs,
                              final int contractorID) throws JposException {
        switch (dataItems) {
            case 18:
            case 19:
            case 22:
                return "0";

            // One counter query serves three items. The answer must hold at least 16 parameters;
            // item 20 reads parameter 0, item 21 reads parameter 10, and item 24 reads parameter
            // 12.
            case 20:
            case 21:
            case 24:
                List<MFC.Answer> answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorGreece().createGET_DAY_FISCAL_CNT());
                final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "getData(FISCAL_REC*) failed");
                if (answer.hasParameters() && (answer.parameterCount() >= 16)) {
                    switch (dataItems) {
                        case 20:
                            return answer.parameter(0);
                        case 21:
                            return answer.parameter(10);
                        case 24:
                            return answer.parameter(12);
                        default:
                            throw new JposException(JPOS_E_FAILURE, "Programming Error: missed switch case: " + dataItems);
                    }
                } else {
                    throw new JposException(JPOS_E_FAILURE, "getData(FISCAL_REC*) failed - wrong ESC s answer");
                }

            // For item 28, optArgs must hold at least one value; only the value 11 is answered
            // here.
            case 28:
                // data send to MFC should be limited to 40
                switch (optArgs[0]) {
                    case 11:
                        return Integer.toString(MAX_FREEPRINT_LINE_LENGTH);
                    default:
                        return super.readData(dataItems, optArgs, contractorID);
                }

            // Item 12 is parameter 15 of the receipt totalizer answer, which must have at least 16
            // parameters.
            case 12:
                answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorGreece().createGET_RECEIPT_TOTALIZER());
                final MFC.ESCsAnswer answer2 = CmdProcessor.lastESCsAnswer(answerList, "getData(CURRENT_TOTAL) failed");
                if (answer2.hasParameters() && (answer2.parameterCount() >= 16)) {
                    return answer2.parameter(15);
                } else {
                    throw new JposException(JPOS_E_FAILURE, "getData(CURRENT_TOTAL) failed - wrong ESC s answer");
                }

            default:
                return super.readData(dataItems, optArgs, contractorID);
        }
    }


    @Override
    public void getTotalizer(final int vatID,
                             final int optArg,
                             final String[] data) throws JposException {
        super.getTotalizer(vatID, optArg, data);
    }


    /**
     * Reads day totalizers (type 2) and receipt totalizers (type 3), each with one query. optArg
     * 4, 9, 10, 12 and 15 read parameters 14, 15, 9, 10 and 13 in both answers. optArg 6 reads
     * parameter 7 of the day answer but parameter 6 of the receipt answer. Other types and optArg
     * values go to the superclass.
     */
    @Override
    protected String readTotalizer(final int vatID,
                                   final int optArg,
                                   final int totalizerType,
                                   final int contractorID) throws JposException {
        if (totalizerType == 2) {
            switch (optArg) {
                case 4:
                case 6:
                case 9:
                case 10:
                case 12:
                case 15:
                    final List<MFC.Answer> answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorGreece().createGET_DAY_TOTALIZER());
                    final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "readTotalizer(): getting day totalizers failed");
                    // At least 16 parameters are required, enough for the highest position read,
                    // 15.
                    if (answer.hasParameters() && (answer.parameterCount() >= 16)) {
                        switch (optArg) {
                            case 4:
                                return answer.parameter(14);
                            case 6:
                                return answer.parameter(7);
                            case 9:
                                return answer.parameter(15);
                            case 10:
                                return answer.parameter(9);
                            case 12:
                                return answer.parameter(10);
                            case 15:
                                return answer.parameter(13);
                            default:
                                throw new JposException(JPOS_E_FAILURE, "Programming Error: missed switch case: " + optArg);
                        }
                    } else {
                        throw new JposException(JPOS_E_FAILURE, "readTotalizer(): wrong ESCs answer received");
                    }
                default:
                    return super.readTotalizer(vatID, optArg, totalizerType, contractorID);
            }
        } else if (totalizerType == 3) {
            switch (optArg) {
                case 4:
                case 6:
                case 9:
                case 10:
                case 12:
                case 15:
                    final List<MFC.Answer> answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorGreece().createGET_RECEIPT_TOTALIZER());
                    final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "readTotalizer(): getting day totalizers failed");
                    if (answer.hasParameters() && (answer.parameterCount() >= 16)) {
                        switch (optArg) {
                            case 4:
                                return answer.parameter(14);
                            case 6:
                                return answer.parameter(6);
                            case 9:
                                return answer.parameter(15);
                            case 10:
                                return answer.parameter(9);
                            case 12:
                                return answer.parameter(10);
                            case 15:
                                return answer.parameter(13);
                            default:
                                throw new JposException(JPOS_E_FAILURE, "Programming Error: missed switch case: " + optArg);
                        }
                    } else {
                        throw new JposException(JPOS_E_FAILURE, "readTotalizer(): wrong ESCs answer received");
                    }
                default:
                    return super.readTotalizer(vatID, optArg, totalizerType, contractorID);
            }
        } else {
            return super.readTotalizer(vatID, optArg, totalizerType, contractorID);
        }
    }


    /**
     * Maps receipt types to printer codes: 1 to '6', 2 to '7', 3 to '4', 5 to '2', and any other
     * value to '0'. Type 4 maps to '8' when directIO 401 stored 8, and to '1' otherwise.
     */
    private String mapFiscalReceiptType(final int fiscalReceiptType) {
        switch (fiscalReceiptType) {
            case 1:
                return "6";
            case 2:
                return "7";
            case 3:
                return "4";
            case 4:
                switch (specialReceiptType) {
                    case 8:
                        return "8";
                    default:
                        return "1";
                }
            case 5:
                return "2";
            default:
                return "0";
        }
    }


    /**
     * Counts the day as open also when the journal memory still has pending data, even if the
     * day-open flag is clear.
     */
    @Override
    protected boolean fiscalDayOpened() {
        return cmdProcessor().mfc().fiscalStatus().dayOpened() || cmdProcessor().mfc().fiscalStatus().ejmemDataPending();
    }


    @Override
    public final boolean getCapAdditionalLines() throws JposException {
        return true;
    }


    @Override
    protected boolean hasDocStationSupport() {
        return false;
    }


    /**
     * Date types 1 to 6 are accepted.
     */
    @Override
    protected boolean isSupportedDateType(final int dateType) {
        switch (dateType) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                return true;
            default:
                return false;
        }
    }


    /**
     * The day start is taken as the first fiscal receipt time, in UPOS date-time text; with a
     * blank printer date this is the current time.
     */
    @Override
    protected String queryFiscalDayStartDateTime() throws JposException {
        return mapCalendar2UPOSDateTime(queryFirstFiscalReceiptDateTime());
    }


    /**
     * Asks the printer for the first receipt date and reads parameter 0 of the last ESCs answer.
     * An answer without parameters, or a date whose fields are not numbers, throws JPOS_E_ILLEGAL.
     */
    private Calendar queryFirstFiscalReceiptDateTime() throws JposException {
        final List<MFC.Answer> answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreator.createGET_DATE_FIRST_RECEIPT());
        final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "queryFirstFiscalReceiptDateTime(): no ESC s answer received");
        if (answer.hasParameters()) {
            final String firstDateStr = answer.parameter(0);
            final Calendar result;
            if ("  /  /  ;  :  ".equalsIgnoreCase(firstDateStr)) { // empty date received: use current time
                result = Calendar.getInstance();
                result.setTimeInMillis(System.currentTimeMillis());
            } else {
                // Any other text is parsed by position in createCalendar; null from there means a
                // field was not numeric.
                result = createCalendar(firstDateStr);
                if (result == null) {
                    throw new JposException(JPOS_E_ILLEGAL,
                            "queryFirstFiscalReceiptDateTime(): wrong ESC s answer received, time format wrong");
                }
            }
            return result;
        } else {
            throw new JposException(JPOS_E_ILLEGAL,
                    "queryFirstFiscalReceiptDateTime(): wrong ESC s answer received");
        }
    }

}
