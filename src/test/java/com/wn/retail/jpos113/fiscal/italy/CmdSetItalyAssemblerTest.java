/*
 * Builds commands from the Italian NONFISCAL_PRINT pattern with CmdAssembler: start opens the
 * pattern, insertParameter fills each placeholder in the order the pattern has them, and end
 * returns the bytes. The tests cover the byte layout, that an assembler between start and end is
 * not handed out again, and the refusals for wrong order and for inserting before start.
 */
package com.wn.retail.jpos113.fiscal.italy;

import static org.junit.Assert.assertEquals;

import com.wn.retail.jpos113.fiscal.CmdAssembler;
import com.wn.retail.jpos113.fiscal.CmdSet;
import com.wn.retail.jpos113.fiscal.FirmwareVersion;

import org.junit.Test;

/**
 * The command assembler on the Italian NONFISCAL_PRINT pattern "ESC c 0 &lt;Station&gt;&lt;PrintLine&gt;".
 */
public class CmdSetItalyAssemblerTest {

    private final CmdSet cmdSet = new CmdSetItalyTHF(FirmwareVersion.DefaultItalyFirmwareVersion);

    @Test
    public void nonFiscalPrintInsertsTheParametersInPatternOrder() {
        // Each placeholder is replaced by its text: ESC c 0, then "2", then "HELLO".
        byte[] cmd = cmdSet.createCmdAssembler(cmdSet.NONFISCAL_PRINT).start()
                .insertParameter("Station", "2").insertParameter("PrintLine", "HELLO").end();
        // ISO-8859-1 maps each byte to one char, so the command's raw bytes are what is compared.
        assertEquals("\u001bc02HELLO", new String(cmd, java.nio.charset.StandardCharsets.ISO_8859_1));
    }

    @Test
    public void anAssemblerInUseIsNotHandedOutAgain() {
        cmdSet.createCmdAssembler(cmdSet.NONFISCAL_PRINT).start()
                .insertParameter("Station", "1").insertParameter("PrintLine", "FIRST").end();
        // outer stays between start and end while another command is built.
        CmdAssembler outer = cmdSet.createCmdAssembler(cmdSet.NONFISCAL_PRINT).start().insertParameter("Station", "2");
        // If outer were handed out again here, INNER would change its content; the result below
        // shows it unchanged.
        cmdSet.createCmdAssembler(cmdSet.NONFISCAL_PRINT).start()
                .insertParameter("Station", "1").insertParameter("PrintLine", "INNER").end();
        byte[] cmd = outer.insertParameter("PrintLine", "HELLO").end();
        assertEquals("\u001bc02HELLO", new String(cmd, java.nio.charset.StandardCharsets.ISO_8859_1));
    }

    @Test(expected = IllegalArgumentException.class)
    public void parameterOutOfPatternOrderIsRefused() {
        // PrintLine comes after Station in the pattern, so inserting it first throws
        // IllegalArgumentException.
        cmdSet.createCmdAssembler(cmdSet.NONFISCAL_PRINT).start().insertParameter("PrintLine", "HELLO");
    }

    @Test(expected = IllegalStateException.class)
    public void insertBeforeStartIsRefused() {
        // A new assembler that was never started throws IllegalStateException on insert.
        new CmdAssembler("\u001bc0<Station>").insertParameter("Station", "1");
    }
}
