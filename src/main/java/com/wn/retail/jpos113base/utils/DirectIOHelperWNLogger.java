/*
 * Checks the data and object arguments of a directIO command before the command does any work.
 * Each check that fails builds one message naming the command and the expected parameter, writes
 * it to the caller's logger at error level and throws a JposException with JPOS_E_ILLEGAL. A check
 * that passes returns with no other effect.
 */
package com.wn.retail.jpos113base.utils;

import com.wn.log.WNLogger;

import java.lang.reflect.Array;

import jpos.JposConst;
import jpos.JposException;

/**
 * Checks of the directIO arguments; a wrong argument is logged and refused with JPOS_E_ILLEGAL.
 */
public final class DirectIOHelperWNLogger {

    private DirectIOHelperWNLogger() {
    }

    /**
     * @param expected an array type and its least length, e.g. "String[1]"
     */
    public static void checkDirectIOObjectParameter(int command, Object object, String expected, WNLogger logger)
            throws JposException {
        // expected must have the form Name[n]; for "String[1]" componentName becomes "String" and
        // minLength becomes 1.
        final int bracket = expected.indexOf('[');
        final String componentName = expected.substring(0, bracket);
        final int minLength = Integer.parseInt(expected.substring(bracket + 1, expected.indexOf(']')));
        // The component type is compared by simple name, so an Object[] that holds strings fails a
        // "String[1]" check; an array longer than minLength passes.
        if (object == null || !object.getClass().isArray()
                || !object.getClass().getComponentType().getSimpleName().equals(componentName)
                || Array.getLength(object) < minLength) {
            final String msg = "directIO(" + command + "): for parameter 'object' a " + expected + " is expected";
            logger.error(msg);
            throw new JposException(JposConst.JPOS_E_ILLEGAL, msg);
        }
    }

    public static void checkDirectIODataParameter(int command, int[] data, int minLength, WNLogger logger)
            throws JposException {
        // A null array is refused even when minLength is 0.
        if (data == null || data.length < minLength) {
            final String msg = "directIO(" + command + "): for parameter 'data' an int[] of at least " + minLength
                    + " elements is expected";
            logger.error(msg);
            throw new JposException(JposConst.JPOS_E_ILLEGAL, msg);
        }
    }
}
