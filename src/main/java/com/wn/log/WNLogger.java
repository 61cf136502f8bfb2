package com.wn.log;

import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logger of the device services, handing on to java.util.logging. Messages are printf-style
 * formats; trace, debug, info, warn and error are FINEST, FINE, INFO, WARNING and SEVERE.
 */
public final class WNLogger {

    private final Logger logger;

    WNLogger(Logger logger) {
        this.logger = logger;
    }

    public void trace(String format, Object... args) { log(Level.FINEST, format, args); }
    public void debug(String format, Object... args) { log(Level.FINE, format, args); }
    public void info(String format, Object... args)  { log(Level.INFO, format, args); }
    public void warn(String format, Object... args)  { log(Level.WARNING, format, args); }
    public void error(String format, Object... args) { log(Level.SEVERE, format, args); }

    public boolean isTraceEnabled() { return logger.isLoggable(Level.FINEST); }
    public boolean isDebugEnabled() { return logger.isLoggable(Level.FINE); }
    public boolean isInfoEnabled()  { return logger.isLoggable(Level.INFO); }
    public boolean isWarnEnabled()  { return logger.isLoggable(Level.WARNING); }
    public boolean isErrorEnabled() { return logger.isLoggable(Level.SEVERE); }

    /**
     * Without arguments the text is logged as it is. A trailing Throwable that the format has no
     * placeholder for is logged as the exception; a format that fails is logged with its arguments.
     */
    private void log(Level level, String format, Object[] args) {
        if (!logger.isLoggable(level)) {
            return;
        }
        if (args == null || args.length == 0) {
            logger.logp(level, logger.getName(), null, format);
            return;
        }
        Throwable thrown = null;
        String text;
        try {
            Object last = args[args.length - 1];
            if (last instanceof Throwable) {
                try {
                    text = String.format(format, Arrays.copyOf(args, args.length - 1));
                    thrown = (Throwable) last;
                } catch (IllegalFormatException e) {
                    text = String.format(format, args);
                }
            } else {
                text = String.format(format, args);
            }
        } catch (IllegalFormatException e) {
            text = format + " " + Arrays.toString(args);
        }
        logger.logp(level, logger.getName(), null, text, thrown);
    }
}
