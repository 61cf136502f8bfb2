package com.wn.retail.jpos113.fiscal;

import com.wn.log.WNLogger;
import com.wn.retail.jpos113.OSServiceConfiguration;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import jpos.JposConst;
import jpos.JposException;

/**
 * The electronic journal device service class for all Thai fiscal printer model families. 
 */
public abstract class ElectronicJournalTH extends ElectronicJournalBase {

    /**
     * The OS service configuration key for the reading out of the EJ file ON or OFF.
     */
    private static final String CONF_KEY_EJ_READ_OUT = "EJReadOut";


    /**
     * Reading out the EJ file during processing a session ON or OFF.
     */
    private boolean configuredEJReadOutOff = false;


    /**
     * The number of the last ticket which is written to the EJ file. 
     */
    private int lastWrittenTicketNumber = 0;


    /**
     * Creates a new electronic journal builder object.
     * 
     * @param cmdProcessor the command processor used for communication with the fiscal module
     * @param logger the logger
     */
    public ElectronicJournalTH(CmdProcessor cmdProcessor, WNLogger logger) {
        super(cmdProcessor, logger);
    }


    /* (non-Javadoc)
     * @see com.wn.retail.jpos113.fiscal.ElectronicJournalBase#ejCmdCreator()
     */
    protected final EJCmdCreator ejCmdCreator() {
        return ejCmdCreatorTH();
    }


    /**
     * Provides the Cmd creator for the Thai fiscal printer models for communication with the fiscal module.
     * 
     * @return the Cmd creator.
     */
    protected abstract EJCmdCreatorTH ejCmdCreatorTH();


    /**
     * Read-out is on only when EJReadOut equals "ON" in any letter case. A missing key or any
     * other value turns it off, and every EJ file method then returns early.
     */
    public void loadConfiguration(OSServiceConfiguration serviceConfiguration) {
        super.loadConfiguration(serviceConfiguration);

        String configValue = serviceConfiguration.getValue(CONF_KEY_EJ_READ_OUT);
        if (null == configValue) {
            configuredEJReadOutOff = true;
        } else {
            if (configValue.compareToIgnoreCase("ON") == 0) {
                configuredEJReadOutOff = false;
            } else {
                configuredEJReadOutOff = true;
            }
        }

        if (configuredEJReadOutOff) {
            logger.info("%s is configured to OFF", CONF_KEY_EJ_READ_OUT);
        } else {
            logger.info("%s is configured to ON", CONF_KEY_EJ_READ_OUT);
        }
    }


    /**
     * Setting the counter to 0 makes the next completeEJFile overwrite the file instead of
     * appending to it.
     */
    protected void resetEJFileReading() {
        lastWrittenTicketNumber = 0;
        logger.debug("resetReadOut(): EJ file will be read beginning from ticket 1");
    }


    /* (non-Javadoc)
     * 
     * The tickets are read until the ticket corresponding to the value returned by an ejCmdCreator().createEJ_GET_EOD_ENTRY() 
     * command are written to the EJ file.
     */
    protected final void completeEJFile(File ejFile) throws JposException {
        if (configuredEJReadOutOff) {
            logger.debug("EJ read out disabled - skip completeEJFile()");
            return;
        }
        try {
            int lastTicketNumber = queryTicketCount(currentEODNumber);

            // The file is appended to only when tickets were already written in this run.
            // Otherwise it is overwritten and read-out starts again at ticket 1.
            boolean append = (lastWrittenTicketNumber > 0);
            OutputStream ejWriter = new BufferedOutputStream(new FileOutputStream(ejFile, append));
            try {
                // Reads only tickets not yet written. For example, with 3 tickets already written
                // and a count of 7, tickets 4 to 7 are fetched. If the count is not above the last
                // written number, nothing is read, but the file is still opened.
                for (int ticketNumber = lastWrittenTicketNumber + 1; ticketNumber <= lastTicketNumber; ticketNumber++) {
                    String content = queryTicketContent(currentEODNumber, ticketNumber);
                    writeToEJFile(ejWriter, content, ticketNumber, ejFile);
                    // Advanced per ticket, so after an IO failure the next call resumes after the
                    // last ticket passed to the writer.
                    lastWrittenTicketNumber = ticketNumber;
                }
            } catch (IOException e) {
                throw new JposException(JposConst.JPOS_E_FAILURE, 
                        "completeEJFile(): file IO exception during EJ read out - " + e.getMessage());
            } finally {
                // Closing flushes the buffer. An IOException from close goes to the outer catch
                // and is reported as an open-or-close failure.
                ejWriter.close();
            }
        } catch (IOException e) {
            throw new JposException(JposConst.JPOS_E_FAILURE, 
                    "completeEJFile(): file IO exception during EJ file open or close - " + e.getMessage());
        } catch (SecurityException e) {
            throw new JposException(JposConst.JPOS_E_FAILURE, 
                    "completeEJFile(): file security exception during EJ file open or close - " + e.getMessage());
        }
    }


    /**
     * Returns null when read-out is off or on an IO error. A communication error only drops the
     * name parts that could not be read, so a file is still built.
     */
    protected File buildEJFile(String eod) {
        if (configuredEJReadOutOff) {
            logger.debug("EJ read out disabled - skip buildEJFile()");
            return null;
        }
        try {
            StringBuilder fileNameBuf = null;     // optional: starts with "<unit>-<guid>"
            try {
                EscSequence cmd = ejCmdCreatorTH().createEJ_GET_INIT_INFO();
                List<MFC.Answer> answerList = cmdProcessor.processSynchron(cmd);
                MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "no ESCs answer received for " + cmd);
                if (answer.hasParameters() && answer.parameterCount() >= 3) {
                    fileNameBuf = new StringBuilder();
                    fileNameBuf.append(answer.parameter(1)).append("-")
                    .append(answer.parameter(2));
                }
                // The same EJ_GET_EOD_ENTRY answer that gives the ticket count in parameter 0 is
                // used here for the session opening date.
                cmd = ejCmdCreator().createEJ_GET_EOD_ENTRY(eod);
                answerList = cmdProcessor.processSynchron(cmd);
                answer = CmdProcessor.lastESCsAnswer(answerList, "no ESCs answer received for " + cmd);
                if (answer.hasParameters() && answer.parameterCount() >= 4) {
                    String sessionOpeningDate = buildValidFileNamePart(answer.parameter(3));
                                // filename appended with "-<eodNumber>-<sessionOpeningDate>"
                    if (fileNameBuf == null) {
                        fileNameBuf = new StringBuilder();
                    } else {
                        fileNameBuf.append("-");
                    }      
                    fileNameBuf.append(eod).append("-").append(sessionOpeningDate);
                }
            } catch (JposException e) {
                // If this happens after the init info was read, the name keeps only the unit and
                // guid part.
                logger.error("buildEJFile(): EJ file could not be built due to communication error: %s", e.getMessage());
            }

            // Printer-derived names carry no random part, so building again for the same session
            // gives the same path. Separators are replaced so that the printer values cannot form
            // subdirectories.
            if(fileNameBuf != null) {
                        // filename is composed of "unitname-guid" or 
                        // of "unitname-guid-eodNumber-sessionOpeningDate"
                String fileName = fileNameBuf.toString().replace(File.separatorChar, '-'); 

                        // create EJ file with name "<fileName>.ej"
                if(configuredEJFilesDirectory != null && configuredEJFilesDirectory.isDirectory()) {
                            // configured EJ files directory is valid
                    return new File(configuredEJFilesDirectory, fileName + ".ej");
                } else {
                    // Falls back to the Java temporary directory when no valid EJ files directory
                    // is configured.
                    String tempDir = System.getProperty("java.io.tmpdir");
                    if(tempDir != null) {
                                // java temporary directory configured
                        return new File(tempDir, fileName + ".ej");
                    } else {
                                // no temporary directory property - 
                                // use the default temporary file creation
                        return File.createTempFile(fileName + "-" , ".ej");
                    }
                }
            } else {
                        // create EJ file with name "<eodnumber>-<now>.ej"

                //format date/time of now to "DDMMYYYYHHMMSS" - 14 characters, no separators
                SimpleDateFormat formatter = new SimpleDateFormat("ddMMyyyyHHmmss");
                Date date = new java.util.Date(System.currentTimeMillis());

                // The prefix is the EOD number, a dash and 14 time digits. createTempFile adds a
                // random part between this prefix and ".ej", which keeps the names unique.
                String tmpFileName = eod + "-" + formatter.format(date);
            if (configuredEJFilesDirectory != null && configuredEJFilesDirectory.isDirectory()) {
                return File.createTempFile(tmpFileName, ".ej", configuredEJFilesDirectory);
            } else {
                return File.createTempFile(tmpFileName, ".ej");
            }
            }
        } catch (IOException e) {
            logger.error("buildEJFile(): EJ file could not be built due to IO error: %s", e.getMessage());
            return null;
        }
    }


    /**
     * Builds a valid text part of EJ file name removes all invalid characters.
     * 
     * @param mfcDateTime the MFC date-time represented by the EJ file name.
     * @return the date-time part of EJ file name valid for the operating system.
     */
    protected String buildValidFileNamePart(String mfcDateTime) {
        // Only '/' is replaced. Subclasses override this for other printer date formats.
        return mfcDateTime.replace('/', '-');
    }


    /**
     * Writes only the ticket with the current ticket number. File failures are not thrown; they
     * are logged and defer the read-out to the Z report.
     */
    protected final void updateEJFile(File ejFile) throws JposException {
        if (configuredEJReadOutOff) {
            logger.debug("EJ read out disabled - skip updateEJFile()");
            return;
        }

        try {
            // For the Thai models the current ticket number is the ticket count of the session.
            int currentTicketNumber = queryCurrentTicketNumber(currentEODNumber);
            String content = queryTicketContent(currentEODNumber, currentTicketNumber);

            OutputStream ejWriter = new BufferedOutputStream(new FileOutputStream(ejFile, true));
            try {
                writeToEJFile(ejWriter, content, currentTicketNumber, ejFile);
            } catch (IOException e) {
                deferEJReadOutToZReport = true;
                logger.error("updateEJFile(): file IO exception during EJ read out - EJ read out deferred to ZReport %s", 
                                                                                                            e.getMessage());
            } finally {
                ejWriter.close();
            }
            lastWrittenTicketNumber = currentTicketNumber;
        } catch (IOException e) {
            deferEJReadOutToZReport = true;
            logger.error("updateEJFile(): file IO exception during EJ file open or close - " +
                                                "EJ read out deferred to ZReport %s", e.getMessage());
        } catch (SecurityException e) {
            deferEJReadOutToZReport = true;
            logger.error("updateEJFile(): file security exception during EJ file open or close - " +
                                                "EJ read out deferred to ZReport %s", e.getMessage());
        }
    }


    /**
     * Each char is written as its low byte only, so the content must hold one byte per char. The
     * logged count is the char count, which equals the number of bytes written.
     */
    private void writeToEJFile(OutputStream ejWriter, String ticketContent, int currentTicketNumber, File ejFile)
                                                                                                throws IOException {
        char[] contentChars = ticketContent.toCharArray();
        for (int i = 0; i < contentChars.length; i++) {
            ejWriter.write(contentChars[i] & 0xFF);
        }
        logger.debug("writeToEJFile(): EOD %s ticket %d - %d bytes written to " + ejFile, 
                        new Object[]{currentEODNumber, currentTicketNumber, ticketContent.length()});
    }


    /**
     * Queries for the content of a complete ticket by using the
     * {@link #queryEJSectorContent(String, int, int)} operation.
     * 
     * @param eodNumber the end of day number of the session.
     * @param ticketNumber the index of the ticket inside of the session.
     * @return the complete content of the ticket.
     */
    protected String queryTicketContent(String eodNumber, int ticketNumber) throws JposException {
        int currentSectorNo = 0;     // EJ sector numbers start with 0
        int sectorContentLength = 0;
        StringBuilder content = new StringBuilder();

        // Sectors are read until one is shorter than ejSectorSize(). For example, 512 + 512 + 100
        // characters come from sectors 0 to 2. A ticket whose length is an exact multiple of 512
        // needs one more, empty, sector to stop.
        do {
            String newSectorContent = queryEJSectorContent(eodNumber, ticketNumber, currentSectorNo);
            // A null sector stops the loop. The content gathered so far is returned, and the
            // read-out is deferred to the Z report.
            if(newSectorContent == null) {
                deferEJReadOutToZReport = true;
                logger.debug("queryTicketContent(): EJ read out deferred to ZReport");
                break;
            }
            sectorContentLength = newSectorContent.length();
            content.append(newSectorContent);
            currentSectorNo++;
        } while (sectorContentLength == ejSectorSize());
        
        return content.toString();
    }


    /**
     * Retrieves the content of a defined sector of a ticket by using the ESCs answer of the  
     * EJ_GET_DATA(EOD num, Receipt Num, Slip Num) command EJ-sector. 
     * 
     * @param eodNumber the end of day number of the session. 
     * @param ticketNumber the index of the ticket inside of the session.
     * @param sectorNo the sector number of the ticket - EJ sector numbers start with 0.
     * @return the content of the sector.
     */
    protected String queryEJSectorContent(String eodNumber, int ticketNumber, int sectorNo) throws JposException {
        EscSequence cmd = ejCmdCreatorTH().createEJ_GET_DATA(
                            eodNumber, Integer.toString(ticketNumber), Integer.toString(sectorNo));
        List<MFC.Answer> answerList = cmdProcessor.processSynchron(cmd);

        MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, 
                                    "queryEJSectorContent(): no ESCs answer received for " + cmd);        
        // Parameter 0 carries the sector text. An answer without parameters throws instead of
        // returning null.
        if (answer.hasParameters() && answer.parameterCount() >= 1) {
            return answer.parameter(0);
            } else {
                throw new JposException(JposConst.JPOS_E_FAILURE, 
                            "queryEJSectorContent(): wrong answer received for " + cmd);
            }
    }


    /**
     * Queries for the current EOD number using the ESCs answer of the EJ_GET_EOD_RANGE() command.
     * 
     * @return the current EOD number.
     */
    protected final String queryCurrentEODNumber() throws JposException {
        EscSequence cmd = ejCmdCreator().createEJ_GET_EOD_RANGE();
        List<MFC.Answer> answerList = cmdProcessor.processSynchron(cmd);

        // expect
        // <ESCs><Echo>EJ_GET_EOD_RANGE()</Echo><Answer><Num>3</Num><Par>1</Par><Par>3</Par><Par>Guid</Par></Answer></ESCs>

        MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList,
                                "queryCurrentEODNumber(): no ESCs answer received for " + cmd);        
        // The ending EOD number of the available sessions is taken as the current one.
        if (answer.hasParameters() && answer.parameterCount() >= 2) {
            // parameter 1: starting EOD number of all available sessions, not used
            // parameter 2: ending EOD number of all available sessions
            return answer.parameter(1);
            } else {
                throw new JposException(JposConst.JPOS_E_FAILURE, 
                            "queryCurrentEODNumber(): wrong answer received for " + cmd);
            }
    }


    /**
     * Queries for the current ticket number using the ESCs answer of the {@link #queryTicketCount(String)} operation.
     * 
     * @param eodNumber the EOD number of the current session.
     * @return the current ticket number inside the session.
     */
    protected int queryCurrentTicketNumber(String eodNumber) throws JposException {
        // the Thai fiscal printers deliver only a the total count of the tickets using the 
        // EJ_GET_EOD_ENTRY(EOD num) command
        return queryTicketCount(eodNumber);
    }


    /**
     * Queries the number of tickets of the given EOD number using the ESCs answer of the 
     * EJ_GET_EOD_ENTRY(EOD num) command.
     * 
     * @param eodNumber the EOD number of the current session.
     * @return the number of ticket of the given session.
     */
    protected int queryTicketCount(String eodNumber) throws JposException {
        EscSequence cmd = ejCmdCreator().createEJ_GET_EOD_ENTRY(eodNumber);
        List<MFC.Answer> answerList = cmdProcessor.processSynchron(cmd);

        MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, 
                                    "queryNumberOfTickets(): no ESCs answer received for " + cmd);
        if (answer.hasParameters() && answer.parameterCount() >= 1) {
                        // parameter 1: number of tickets in EOD
            try {
                // A non-numeric count falls through to the exception below.
                return Integer.parseInt(answer.parameter(0));
            } catch (NumberFormatException e) {
                // a non-numeric answer is treated as a wrong answer
            }
        }
        throw new JposException(JposConst.JPOS_E_FAILURE, "queryNumberOfTickets(): wrong answer received for " + cmd);
    }


    /**
     * Provides the size of the sectors of the model for building the complete content of a ticket with reading the 
     * EJ_GET_DATA(EOD num, Receipt Num, Slip Num) command sector by sector until the length of a sector is 
     * less than ejSectorSize().
     * 
     * @return the size of the sectors of the model.
     */
    protected int ejSectorSize() {
        // Must match the sector length of the model, otherwise the sector loop stops too early or
        // reads too far.
        return 512;
    }


    /**
     * Reprints the tickets of the given range of sessions on the Thai fiscal printer.
     */
    public final void reprintTicketsBySession(int fromEODNumber, int fromTicketNumber, 
                                            int toEODNumber, int toTicketNumber, int ticketType) throws JposException {
        // The ticket type goes through mapTicketType, so subclasses can translate UPOS values.
        cmdProcessor.processSynchron(ejCmdCreatorTH().createEJ_REPRINT_TICKET2TICKET_BY_SESSION(
                Integer.toString(fromEODNumber), Integer.toString(fromTicketNumber), Integer.toString(toEODNumber), 
                Integer.toString(toTicketNumber), mapTicketType(ticketType)));
    }


    /**
     * Maps the ticket type value to the Thai fiscal printer ticket type values.
     * The default implementation maps the type to the same value of the Thai fiscal printer. 
     * 
     * @param openDocumentType the ticket type value
     * @return the corresponding value for the Thai fiscal printer.
     */
    protected String mapTicketType(int openDocumentType) {
        // the default implementation maps the values one to one
        return Integer.toString(openDocumentType);
    }


    /**
     * Reprints the given session on the Thai fiscal printer.
     */
    public final void reprintSession(int eodNumber) throws JposException {
        cmdProcessor.processSynchron(ejCmdCreatorTH().createEJ_REPRINT_EOD(Integer.toString(eodNumber)));
    }


    /**
     * Provides the session numbers of the given date for the Thai fiscal printer models.
     */
    public String[] sessionNumbersForDate(String dateTime) throws JposException {
        // Sent without the error check so that MF error 101 can be reported as JPOS_E_NOEXIST
        // instead of a general failure.
        List<MFC.Answer> answerList = cmdProcessor.processSynchronWithoutErrorCheck(
                                    ejCmdCreatorTH().createEJ_GET_EOD_NUMBER_BY_DATE(mapDateTimeStr(dateTime)));
        MFC.ESCmAnswer error = WNFiscalPrinter.extractMFErrorFrom(answerList);
        if (error != null) {
            if (error.mfError() == 101) {
                throw new JposException(JposConst.JPOS_E_NOEXIST,
                        "sessionNumbersForDate(): there is no session for the requested date " + dateTime);
            } else {
                throw new JposException(JposConst.JPOS_E_FAILURE, 
                        "sessionNumbersForDate(): unexepected error happend - "
                        + WNFiscalPrinter.mfErrorString(error.mfError()));
            }
        }

        MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "sessionNumbersForDate(): no ESCs answer received");
        // All parameters are returned as session numbers; fewer than 2 counts as an invalid
        // answer.
        if (answer.hasParameters() && answer.parameterCount() >= 2) {
            String sessionNumbers[] = new String[answer.parameterCount()]; 
            for (int i = 0; i < sessionNumbers.length; i++) {
                sessionNumbers[i] = answer.parameter(i);
            }
            return sessionNumbers;
        } else {
            throw new JposException(JposConst.JPOS_E_FAILURE, 
                    "sessionNumbersForDate() invalid ESCs answer received");
        }
    }


    /**
     * Maps the UPOS specific date-time string format to printer specific format.
     * Default implementation maps string of following format:
     * MMDDYYYYHHMMSS to MM/DD/YY;HH:MM:SS string.
     * 
     * @param dateTime to be set
     * @return printer specific date-time string 
     */
    protected String mapDateTimeStr(String dateTime) {
        // Maps MMDDYYYYhhmmss to MM/DD/YY;hh:mm:ss, keeping only the last two year digits (indices
        // 6 to 8). With 12 characters the seconds become "00". With fewer than 12, only the date
        // is built. With fewer than 8, substring throws.
        StringBuilder printerDateTime = new StringBuilder();
        printerDateTime
        .append(dateTime.substring(0, 2))
        .append("/")
        .append(dateTime.substring(2, 4))
        .append("/")
        .append(dateTime.substring(6, 8));
        if(dateTime.length() >= 12) {
            printerDateTime
            .append(";")
            .append(dateTime.substring(8, 10))
            .append(":")
            .append(dateTime.substring(10, 12))
            .append(":");
            if(dateTime.length() >= 14) {
                printerDateTime
                .append(dateTime.substring(12, 14));
            } else {
                printerDateTime
                .append("00");
            }
        }
        return printerDateTime.toString();
    }


    /* (non-Javadoc)
     * 
     * Suppresses the reading out of the EJ file if the reading out of the EJ file is configured off.
     */
    public void endFiscalDay() throws JposException {
        // Ending the fiscal day does no EJ read-out when it is configured off.
        if (configuredEJReadOutOff) {
            logger.debug("EJ read out disabled - skip EJ read out on ending fiscal day");
        } else {
            super.endFiscalDay();
        }
    }

}
