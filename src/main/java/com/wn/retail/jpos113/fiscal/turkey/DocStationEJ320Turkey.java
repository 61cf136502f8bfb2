/*
 * Drives the document station for fiscal documents: the begin command carries the current document
 * type, and each document line is sent either as a normal free-print line or, while the fiscal
 * status reports an interrupted printout, as a void line. A line counter, reset by beginInsertion,
 * decides how far the paper is fed before the first void line, so cancellation lines are printed
 * below the lines already printed plus a configured spacing. loadConfiguration reads that spacing,
 * and setNumberOfLineFeedsBeforeCancellationLines can replace the counter directly.
 */
package com.wn.retail.jpos113.fiscal.turkey;

import com.wn.log.WNLogger;
import com.wn.retail.jpos113.OSServiceConfiguration;
import com.wn.retail.jpos113.fiscal.CmdProcessor;
import com.wn.retail.jpos113.fiscal.DocStationCmdCreatorEJ320;
import com.wn.retail.jpos113.fiscal.DocStationEJ320;
import com.wn.retail.jpos113.fiscal.EscSequence;
import com.wn.retail.jpos113.fiscal.MFC;
import com.wn.retail.jpos113.fiscal.WNFiscalPrinter;

import java.util.ArrayList;
import java.util.List;

import jpos.JposException;

/**
 * The DocStationEJ320Turkey class provides DocStation specific behavior for devices of type EJ320TURKEY.
 */
final class DocStationEJ320Turkey extends DocStationEJ320 {

    /**
     * Held with its Turkey type so the station-select, feed and void-line commands are reachable;
     * the override below also hands it to the base class.
     */
    private final DocStationCmdCreatorEJ320Turkey docStationCmdCreator;
    /**
     * Sent as decimal text in DOCUMENT_BEGIN; it stays 1 until setDocumentType is called.
     */
    private int fiscalDocumentType = 1;
    /**
     * Document lines printed since the last beginInsertion, counting void lines as well; it sets
     * the feed distance before the first cancellation line.
     */
    private int documentLineCounter;
    private static final String CONF_KEY_DOC_CANCEL_LINES_SPACE = "DocCancelLinesSpace";
    private static final int DEFAULT_DOC_CANCEL_LINES_SPACE = 0;
    /**
     * Extra line feeds added before the first cancellation line; it is 0 when the key is missing
     * or not an integer.
     */
    private int configuredDocCancelLinesSpace = DEFAULT_DOC_CANCEL_LINES_SPACE;
    /**
     * True until the first cancellation line of the current insertion has been prepared, so the
     * select-and-feed step happens once per insertion.
     */
    private boolean firstCancellationLine = true;

    /**
     * No range check; the value is only read by the next prepareBeginFiscalDocCmds call.
     */
    final void setDocumentType(final int documentType) {
        this.fiscalDocumentType = documentType;
    }

    DocStationEJ320Turkey(final CmdProcessor cmdProcessor, final DocStationCmdCreatorEJ320Turkey docStationCmdCreatorEJ320Turkey, final WNLogger logger) {
        super(cmdProcessor, logger);
        this.docStationCmdCreator = docStationCmdCreatorEJ320Turkey;
    }

    @Override
    final protected DocStationCmdCreatorEJ320 docStationCmdCreatorEJ320() {
        return this.docStationCmdCreator;
    }

    /**
     * Amount and receipt type are ignored; only the stored document type goes into the begin
     * command.
     */
    @Override
    final protected List<EscSequence> prepareBeginFiscalDocCmds(final long mfcDocumentAmount, final int fiscalReceiptType) {
        final List<EscSequence> cmdList = new ArrayList<>(1);
        cmdList.add(this.docStationCmdCreator.createDOCUMENT_BEGIN(Integer.toString(this.fiscalDocumentType)));
        return cmdList;
    }

    @Override
    final protected List<EscSequence> prepareEndFiscalDocCmds() {
        final List<EscSequence> cmdList = new ArrayList<>(1);
        cmdList.add(this.docStationCmdCreator.createDOCUMENT_END());
        return cmdList;
    }

    @Override
    final protected List<EscSequence> preparePrintFiscalDocumentLineCmds(final String documentLine) {
        final List<EscSequence> cmdList = new ArrayList<>(1);
        // The station is selected only when a document is present but not selected; otherwise only
        // the print command is queued.
        if (!this.cmdProcessor.mfc().printerStatus().docSelected() && this.cmdProcessor.mfc().printerStatus().docPresent()) {
            cmdList.add(this.docStationCmdCreator.createDOC_SELECT_STATION());
        }
        cmdList.add(this.docStationCmdCreator.createFREEPRINT_NORMAL_DOC(documentLine));
        return cmdList;
    }

    @Override
    public final void printFiscalDocumentLine(final String documentLine) throws JposException {
        String trimmedDocumentLine = null;
        // Only one trailing newline is removed, so "AB\n\n" is sent as "AB\n".
        if (documentLine.endsWith("\n")) {
            trimmedDocumentLine = documentLine.substring(0, documentLine.length() - 1);
        } else {
            trimmedDocumentLine = documentLine.substring(0, documentLine.length());
        }

        // An interrupted printout switches to void lines, which are processed without the
        // automatic error check, so an MF error found in the answers is turned into a
        // JposException here.
        if (this.cmdProcessor.mfc().fiscalStatus().printoutInterrupted()) {
            final List<MFC.Answer> answerList = this.cmdProcessor.processSynchronWithoutErrorCheck(preparePrintFiscalDocumentCancellationLineCmds(trimmedDocumentLine));
            if (answerList.size() > 0) {
                final MFC.ESCmAnswer errorAnswer = WNFiscalPrinter.extractMFErrorFrom(answerList);
                if (errorAnswer != null) {
                    throw WNFiscalPrinter.createJposException(errorAnswer);
                }
            }
            // The generic error check runs on the answers only when the fiscal status is blocked
            // or a command was interrupted.
            if (this.cmdProcessor.mfc().fiscalStatus().blocked() || this.cmdProcessor.mfc().fiscalStatus().cmdInterrupted()) {
                this.cmdProcessor.checkForError(answerList);

            }
        } else {
            this.cmdProcessor.process(preparePrintFiscalDocumentLineCmds(trimmedDocumentLine));
        }
        // Counted in both branches, but after the first void line the feed is not repeated, so
        // later increments only matter after the next beginInsertion resets it.
        this.documentLineCounter++;

    }

    private List<EscSequence> preparePrintFiscalDocumentCancellationLineCmds(final String documentLine) {
        final List<EscSequence> cmdList = new ArrayList<>(1);
        // With 3 lines printed and a spacing of 2, the feed is 3 + 1 + 2 = 6 lines, issued only
        // for the first cancellation line.
        if (this.firstCancellationLine) {
            this.firstCancellationLine = false;
            // moves to the correct position
            cmdList.add(this.docStationCmdCreator.createDOC_SELECT_STATION());
            cmdList.add(this.docStationCmdCreator.createFEED_MULTIPLE_LINES(this.documentLineCounter + 1 + this.configuredDocCancelLinesSpace));
        }
        cmdList.add(this.docStationCmdCreator.createFREEPRINT_VOID_LINE_DOC(documentLine));
        return cmdList;
    }

    @Override
    public void beginInsertion(final int timeout) throws JposException {
        // Both are reset before the base insertion so the next document counts from zero and feeds
        // again on its first cancellation line.
        this.documentLineCounter = 0;
        this.firstCancellationLine = true;
        super.beginInsertion(timeout);

    }

    @Override
    public void loadConfiguration(final OSServiceConfiguration serviceConfiguration) {

        final String configValue = serviceConfiguration.getValue(CONF_KEY_DOC_CANCEL_LINES_SPACE);
        // A null or non-integer value falls back to 0, while a negative integer is kept as it is.
        if (configValue != null) {
            try {
                this.configuredDocCancelLinesSpace = Integer.parseInt(configValue);
            } catch (final NumberFormatException e) {
                this.configuredDocCancelLinesSpace = DEFAULT_DOC_CANCEL_LINES_SPACE;
            }
        } else {
            this.configuredDocCancelLinesSpace = DEFAULT_DOC_CANCEL_LINES_SPACE;
        }
        this.logger.info("%s is configured to %d", CONF_KEY_DOC_CANCEL_LINES_SPACE, this.configuredDocCancelLinesSpace);

        // The own key is read before the base configuration is loaded.
        super.loadConfiguration(serviceConfiguration);
    }

    void setNumberOfLineFeedsBeforeCancellationLines(final int numberOfLines) {

        // One is subtracted because the feed adds 1 back: n = 5 gives a counter of 4 and a feed of
        // 5 plus the spacing, but a later beginInsertion resets it to 0.
        this.documentLineCounter = numberOfLines - 1;

    }
}
