package com.wn.retail.jpos113.fiscal;

import com.wn.retail.jpos113.OSServiceConfiguration;

import java.io.File;

import jpos.JposException;

/**
 * Access to the electronic journal (EJ) of the fiscal device, whose contents are written to host files.
 */
public interface ElectronicJournal {

  void loadConfiguration(OSServiceConfiguration serviceConfiguration);

  /**
   * Intended for initializing fields in the enabled state.
   */
  void initializePropertiesOnDeviceEnable();

  /**
   * Starts a new fiscal day. ElectronicJournalBase drops the previous day's EJ file and deferral
   * state here.
   */
  void beginFiscalDay();

  /**
   * Completes the EJ file of the ending fiscal day; failures are raised as JposException.
   */
  void endFiscalDay() throws JposException;

  /**
   * Try to process new EJ content. Is NOT allowed to raise a JposException.
   */
  void updateEJContent();

  FirmwareVersion firmwareVersion();

  void setFirmwareVersion(FirmwareVersion firmwareVersion);

  /**
   * Build the EJ file.
   */
  File actualEJFile() throws JposException;

  /**
   * Callers check this before reprintLastReceipt. ElectronicJournalBase returns false here, and
   * its reprintLastReceipt always throws.
   */
  boolean supportsLastReceiptReprinting();

  /**
   * @param lastFiscalReceiptType JposFiscalConst.JPOS_RT_*
   */
  void reprintLastReceipt(int lastFiscalReceiptType) throws JposException;
}
