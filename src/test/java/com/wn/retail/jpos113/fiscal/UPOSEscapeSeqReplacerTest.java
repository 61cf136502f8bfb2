package com.wn.retail.jpos113.fiscal;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * UPOS escape sequences in print lines, replaced with the ESC/POS sequence creator of the
 * auto-detect command set that the factory uses.
 */
public class UPOSEscapeSeqReplacerTest {

    private final UPOSEscapeSeqReplacer replacer =
            new UPOSEscapeSeqReplacer(new PrinterSeqCreatorESCPOS(), CmdSet.createAutoDetectCmdSet());

    @Test
    public void knownEscapesAreReplacedAndTheTextBetweenKept() {
        // 3lF feeds 3 lines; 2E passes the next two characters through; 9Q is no UPOS command
        assertEquals("\u0003AB" + "XY" + "Z\u001b|9Q", replacer.replace("\u001b|3lFAB\u001b|2EXYZ\u001b|9Q"));
        assertEquals(2, replacer.successfullReplacementCount());
    }

    @Test
    public void embeddedDataLongerThanTheLineDropsTheRest() {
        assertEquals("AB", replacer.replace("AB\u001b|9EXYZ"));
    }

    @Test
    public void anEscapeInsideEmbeddedDataIsPassedThrough() {
        assertEquals("A\u001b|bC" + "\u0003", replacer.replace("A\u001b|4E\u001b|bC\u001b|3lF"));
    }

    @Test
    public void boldIsSentOnlyWhenThePrintModeChanges() {
        assertEquals("\u0008A" + "B", replacer.replace("\u001b|bCA\u001b|bCB"));
    }
}
