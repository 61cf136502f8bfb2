package com.wn.retail.jpos113.fiscal.turkey;

import com.wn.retail.jpos113.fiscal.CmdAssembler;
import com.wn.retail.jpos113.fiscal.CmdSet;
import com.wn.retail.jpos113.fiscal.DocStationCmdCreatorEJ320;
import com.wn.retail.jpos113.fiscal.EscSequence;
import com.wn.retail.jpos113.fiscal.PrinterSeqCreatorEJ210;
import com.wn.retail.jpos113.fiscal.UPOSEscapeSeqReplacer;

/**
 * Creates the DocStation escape- or control-sequences to print within the EJ320 as specified for the
 * <code>UPOSEscapeSeqReplacer.PrinterSeqCreator</code> interface.
 * It is specific for the Turkey printers.
 */
final class DocStationCmdCreatorEJ320Turkey extends DocStationCmdCreatorEJ320 {

    DocStationCmdCreatorEJ320Turkey(CmdSet _cmdSet) {
        super(_cmdSet);
    }

//   MF_EJ320 - DocStation specific
    /**
     * This method creates new command data starting the document receipt
     * printing
     *
     * @param DocumentType of the new document
     *
     * @return command
     */
    final EscSequence createDOCUMENT_BEGIN(String DocumentType) {
        CmdAssembler assembler;

        assembler = cmdSet().createCmdAssembler(cmdSet().DOCUMENT_BEGIN);

        // assemble dynamic parameter into pattern and compile the escape sequence
        return new EscSequence(
                cmdSet().DOCUMENT_BEGIN,
                assembler.start()
                .insertParameter("DocumentType", DocumentType)
                .end());
    }

    /**
     * This method creates new command data ending the document receipt
     *
     * @return command
     */
    final EscSequence createDOCUMENT_END() {
        return commonCmds.createDOCUMENT_END();
    }

    /**
     * This method creates new command data to print a
     * document station value line.
     *
     * @param DocumentValue to print
     * @param VATCategory of the value
     *
     * @return command
     */
    final EscSequence createDOCUMENT_VALUE(String DocumentValue, String VATCategory) {
        CmdAssembler assembler;
        assembler = cmdSet().createCmdAssembler(cmdSet().DOCUMENT_VALUE);
        return new EscSequence(
                cmdSet().DOCUMENT_VALUE,
                assembler
                .start()
                .insertParameter("DocumentValue", DocumentValue)
                .insertParameter("VATCategory", VATCategory)
                .end());
    }

    /**
     * This method creates new command data to print the
     * document station's value of the document total.
     *
     * @param DocumentValue to print
     *
     * @return command
     */
    final EscSequence createDOCUMENT_TOTAL(String DocumentValue) {
        CmdAssembler assembler;
        assembler = cmdSet().createCmdAssembler(cmdSet().DOCUMENT_TOTAL);
        return new EscSequence(
                cmdSet().DOCUMENT_TOTAL,
                assembler
                .start()
                .insertParameter("DocumentValue", DocumentValue)
                .end());
    }

    @Override
    protected final UPOSEscapeSeqReplacer.PrinterSeqCreator buildPrinterSeqCreator() {
        return new DocPrinterSeqCreatorEJ320Turkey();
    }

    /**
     * Implementation of <code>PrinterSeqCreatorBase</code> for Turkey printer models.
     * It delegates the bold mode selection to the <code>PrinterSeqCreatorEJ210</code>.
     */
    private class DocPrinterSeqCreatorEJ320Turkey extends UPOSEscapeSeqReplacer.PrinterSeqCreatorBase {
        private final PrinterSeqCreatorEJ210 printerSeqCreatorEJ210 = new PrinterSeqCreatorEJ210();

        @Override
        public String createBoldModeSelection() {
            return printerSeqCreatorEJ210.createBoldModeSelection();
        }
    }

    /**
     * This method creates new command data to print the received line
     * on the document station.
     *
     * @param documentLine text to print
     *
     * @return command
     */
    public EscSequence createFREEPRINT_NORMAL_DOC(String documentLine) {
        CmdAssembler assembl;

        assembl = cmdSet().createCmdAssembler(cmdSet().FREEPRINT_NORMAL);

        return new EscSequence(cmdSet().FREEPRINT_NORMAL, // station 4: document station
                assembl.start().insertParameter("Station", "4").insertParameter("PrintLine", documentLine).end());
    }

    /**
     * This method creates new command data to void one line of receipt printing
     * on the document station.
     *
     * @param PrintLine text to print
     *
     * @return command
     */
    final EscSequence createFREEPRINT_VOID_LINE_DOC(String PrintLine) {
        CmdAssembler assembl;

        assembl = cmdSet().createCmdAssembler(cmdSet().FREEPRINT_VOID_LINE);
        return new EscSequence(// station 4: document station
                cmdSet().FREEPRINT_VOID_LINE,
                assembl.start().insertParameter("Station", "4").insertParameter("PrintLine", PrintLine).end());

    }
}
