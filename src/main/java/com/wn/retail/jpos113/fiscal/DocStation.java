package com.wn.retail.jpos113.fiscal;

import com.wn.retail.jpos113.OSServiceConfiguration;

import jpos.JposException;

/**
 * Common interface for all POS documents handling.
 */
public interface DocStation {

    /**
     * loads data from serviceConfiguration object into this object
     */
    void loadConfiguration(OSServiceConfiguration serviceConfiguration);


    /** Begin an insertion operation to insert a single POS form. */
    void beginInsertion(int timeout) throws JposException;

    /** End an insertion operation. */
    void endInsertion() throws JposException;

    /** Begin a removal operation. */
    void beginRemoval(int timeout) throws JposException;

    /** End removal operation. */
    void endRemoval() throws JposException;

    /**
     * @return true if device supports fiscal documents.
     */
    boolean supportsFiscalDocuments();

    /**
     * Device option.
     * Start a fiscal document.
     * @param total total amount
     * @param opType operation type
     *
     * @throws JposException
     */
    void beginFiscalDocument(long total, int opType) throws JposException;

    /**
     * Device option.
     * Ends any fiscal document operation.
     *
     * @throws JposException
     */
    void endFiscalDocument() throws JposException;

    /**
     * Resets this docstation, if supported.
     */
    void reset();

    /**
     * Adds lines to the current fiscal document.
     *
     * @throws JposException
     */
    void printFiscalDocumentLine(String data) throws JposException;

    /**
     * The version the implementation holds, as passed to setFirmwareVersion; the interface itself
     * puts no rule on when it is set.
     */
    FirmwareVersion firmwareVersion();

    /**
     * The interface gives no order for this call relative to loadConfiguration or the fiscal
     * document methods.
     */
    void setFirmwareVersion(FirmwareVersion firmwareVersion);
}
