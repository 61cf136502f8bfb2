package com.wn.retail.jpos113;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.config.JposEntryRegistry;

/**
 * The configuration of one service, read from the JavaPOS entry registry. A key is a prefix and
 * the JavaPOS logical name, e.g. "FiscalPrinter.MyPrinter", "service.MyPrinter" or
 * "WN.Ports.COM1"; the part after the first '.' names the entry.
 */
public class OSServiceConfiguration {

    private static volatile JposEntryRegistry entryRegistry = null;

    private final String keyName;
    private final JposEntry jposEntry;

    public static void setEntryRegistry(JposEntryRegistry registry) {
        entryRegistry = registry;
    }

    /**
     * @throws JposException JPOS_E_NOSERVICE when no entry has that key
     */
    public OSServiceConfiguration(String keyName) throws JposException {
        this.keyName = keyName;
        final JposEntryRegistry registry = entryRegistry;
        final String logicalName = keyName.substring(keyName.indexOf('.') + 1);
        jposEntry = (registry == null) ? null : registry.getJposEntry(logicalName);
        if (jposEntry == null) {
            throw new JposException(JposConst.JPOS_E_NOSERVICE, "no configuration entry for '" + keyName + "'");
        }
    }

    public String getKeyName() {
        return keyName;
    }

    public JposEntry getJposEntry() {
        return jposEntry;
    }

    /**
     * @return the property as text, or null when it is absent
     */
    public String getValue(String name) {
        final Object value = jposEntry.getPropertyValue(name);
        return (value == null) ? null : value.toString().trim();
    }

    /**
     * @return the property as a number, or the default when it is absent or no number
     */
    public int getOptionalValue(String name, int defaultValue) {
        final String value = getValue(name);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * @return true for "true" in any case, the default when the property is absent
     */
    public boolean getOptionalValue(String name, boolean defaultValue) {
        final String value = getValue(name);
        return (value == null) ? defaultValue : Boolean.parseBoolean(value);
    }
}
