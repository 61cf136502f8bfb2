package com.wn.retail.jpos113.fiscal.greece;

import com.wn.log.WNLogger;
import com.wn.retail.jpos113.fiscal.CmdProcessor;
import com.wn.retail.jpos113.fiscal.EJCmdCreatorEJ210;
import com.wn.retail.jpos113.fiscal.ElectronicJournalEJ210MD;
import com.wn.retail.jpos113.fiscal.EscSequence;
import com.wn.retail.jpos113.fiscal.MFC;
import com.wn.retail.jpos113.fiscal.WNFiscalPrinter;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import jpos.JposException;

/**
 * Methods to operate EJ with Greek specific data format.<br>
 * This achieves the backup of fiscal data and storing them in files.
 *
 * <h3>EJ file</h3>
 *
 * Filename ends with _a.txt
 *
 * <h3>MD file</h3>
 *
 * Filename ends with _b.txt
 */
final class ElectronicJournalEJ210Greece extends ElectronicJournalEJ210MD {

    /**
     * Kept with the narrower Greek type so createEJ_GET_EOD_ENTRY and
     * createEJ_CONFIRM_EJMEM_DATA_TRANSFERRED can be called.
     */
    private final EJCmdCreatorEJ210Greece ejCmdCreator;

    /**
     * Creates an implementation of the interface ElectronicJournal, with Greek
     * specific EJ format.
     *
     * @param cmdProcessor
     *            the command processor (synchronous command processing) to use
     *            internally
     * @param ejCmdCreator
     *            provides the command sequences to control the FP
     */
    public ElectronicJournalEJ210Greece(CmdProcessor cmdProcessor,
            EJCmdCreatorEJ210Greece ejCmdCreator, WNLogger logger) {
        super(cmdProcessor, logger);
        this.ejCmdCreator = ejCmdCreator;
    }

    @Override
    protected final EJCmdCreatorEJ210 ejCmdCreatorEJ210() {
        return ejCmdCreator;
    }

    @Override
    protected File buildEJFile(String eodNumber) {
        // buildMDFile depends on this suffix to derive the MD file name.
        String EJ_FILE_EXTENSION = "_a.txt";
        try {
            StringBuilder fileName = null;
            try {
                // A communication failure is caught below, so the name falls back to a timestamp
                // instead of failing.
                List<MFC.Answer> answerList = cmdProcessor.processSynchron(ejCmdCreator.createEJ_GET_EOD_ENTRY(eodNumber));
                MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "no ESCs answer received for EJ_GET_EOD_ENTRY");
                // At least four parameters are required, although only 0 to 2 are used. Name = p0
                // + p1 + p2 without its first two characters, e.g. "A","B","1234" gives "AB34"; p2
                // must be at least two characters long.
                if (answer.hasParameters() && answer.parameterCount() >= 4) {
                    fileName = new StringBuilder();
                    fileName.append(answer.parameter(0)).append(answer.parameter(1))
                        .append(answer.parameter(2).substring(2));
                }
            } catch (JposException e) {
                logger.error("buildEJFile(): EJ file could not be built due to communication error: %s",e.getMessage());
            }

            if(fileName != null) {
                // The configured directory is used only if it exists as a directory; otherwise the
                // system temp directory is used.
                if (this.configuredEJFilesDirectory != null && this.configuredEJFilesDirectory.isDirectory()) {
                    // No file is created here; the same EOD entry always maps to the same path.
                    return new File(this.configuredEJFilesDirectory, fileName + EJ_FILE_EXTENSION);
                } else {
                    // createTempFile inserts a random part between prefix and suffix, so the name
                    // still ends with _a.txt.
                    return File.createTempFile(fileName.toString(), EJ_FILE_EXTENSION);
                }
            } else {
                // Fallback prefix of 14 digits: day, month, year, hour, minute and second.
                SimpleDateFormat formatter = new SimpleDateFormat("ddMMyyyyHHmmss");
                Date date = new Date(System.currentTimeMillis());
                String tmpFileName = formatter.format(date);
                if (this.configuredEJFilesDirectory != null && this.configuredEJFilesDirectory.isDirectory()) {
                    return File.createTempFile(tmpFileName, EJ_FILE_EXTENSION,this.configuredEJFilesDirectory);
                } else {
                    return File.createTempFile(tmpFileName, EJ_FILE_EXTENSION);
                }
            }
        } catch (IOException e) {
            // On an IO error the caller gets null.
            logger.error("buildEJFile(): EJ file could not be built due to IO error: %s",e.getMessage());
            return null;
        }
    }

    @Override
    protected File buildMDFile(File ejFile) {
        // Same path with the first "_a.txt" swapped for "_b.txt", e.g. X_a.txt becomes X_b.txt.
        String mdFileName = ejFile.getAbsolutePath().replaceFirst("_a\\.txt","_b.txt" );
        File mdFile = new File(mdFileName);
        return mdFile;
    }

    @Override
    protected void confirmEJTransfer(String messageDigest) throws JposException {
        final EscSequence confirmCmd = ejCmdCreator.createEJ_CONFIRM_EJMEM_DATA_TRANSFERRED(messageDigest);
        // Errors are not checked here, so they are judged only after the status check below.
        final List<MFC.Answer> answerList = cmdProcessor.processSynchronWithoutErrorCheck(confirmCmd);

        // Only if the EJ data pending flag is still set after the confirmation,
        // an error from the answers is reported.
        if (cmdProcessor.mfc().fiscalStatus().ejmemDataPending()) {
            // null if the answers contain no error:
            final JposException e = WNFiscalPrinter.createJposExceptionFrom(answerList);
            if (e != null) {
                throw e;
            }
        }
    }

}
