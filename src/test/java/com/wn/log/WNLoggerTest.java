/*
 * Checks how WNLogger formats printf-style messages and hands them to java.util.logging. The
 * constructor adds a handler to the JUL logger "FiscalPrinter.Test.DS", the name made from the two
 * factory arguments. Every record that logger publishes lands in records, and the tests inspect
 * each record's message, level and thrown exception.
 */
package com.wn.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

/**
 * printf-style messages as the services log them, handed on to java.util.logging.
 */
public class WNLoggerTest {

    private final List<LogRecord> records = new ArrayList<LogRecord>();
    private final WNLogger logger = WNLoggerFactory.getLogger("FiscalPrinter.Test", "DS");

    public WNLoggerTest() {
        Logger julLogger = Logger.getLogger("FiscalPrinter.Test.DS");
        // FINE lets info, debug and warn through but not trace, so the four calls below leave 3
        // records.
        julLogger.setLevel(Level.FINE);
        julLogger.addHandler(new Handler() {
            public void publish(LogRecord record) { records.add(record); }
            public void flush() { }
            public void close() { }
        });
    }

    @Test
    public void messagesAreFormattedAtTheirLevel() {
        // An Object[] is taken as the argument list itself, so both placeholders are filled.
        logger.info("%s is configured to %d", new Object[] {"printerTimeout", 3000});
        // With no arguments the text is not formatted, so "%%" stays as two characters (see the
        // assertion on the second record).
        logger.debug("100%% done");
        // An argument that does not fit its placeholder does not throw: the pattern is kept and
        // the arguments are appended in brackets.
        logger.warn("total %d", "no number");
        logger.trace("not logged at FINE");
        assertEquals(3, records.size());
        assertEquals("printerTimeout is configured to 3000", records.get(0).getMessage());
        assertEquals(Level.INFO, records.get(0).getLevel());
        assertEquals("100%% done", records.get(1).getMessage());
        assertEquals("total %d [no number]", records.get(2).getMessage());
    }

    @Test
    public void trailingThrowableWithoutPlaceholderIsTheException() {
        IllegalStateException e = new IllegalStateException("cause");
        // A Throwable left over after all placeholders are filled becomes the record's thrown
        // exception and is not part of the text.
        logger.error("failed on %s", "COM1", e);
        // Here %s takes the exception, so its toString is put into the message and no thrown
        // exception is set.
        logger.error("failed: %s", e);
        assertEquals("failed on COM1", records.get(0).getMessage());
        assertSame(e, records.get(0).getThrown());
        assertEquals("failed: java.lang.IllegalStateException: cause", records.get(1).getMessage());
        assertNull(records.get(1).getThrown());
    }
}
