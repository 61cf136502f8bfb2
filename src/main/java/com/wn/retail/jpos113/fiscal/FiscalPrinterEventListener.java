package com.wn.retail.jpos113.fiscal;

/**
 * <p>
 * This interface is implemented by classes which want to be
 * notified about MFC events.
 * </p>
 */
interface FiscalPrinterEventListener {
  /**
   * Requests processing of a change
   * of the printer status.
   *
   * @param printerStatus
   *        The new printer status.
   */
  void printerStatusChanged(MFC.PrinterStatus printerStatus);

  /**
   * Requests processing of a change
   * of the fiscal status.
   *
   * @param fiscalStatus
   *        The current fiscal status of the fiscal printer.
   */
  void fiscalStatusChanged(MFC.FiscalStatus fiscalStatus);

  /**
   * Requests processing of errors occurred
   * while operation of the fiscal printer.
   *
   * @param errorCode
   *        An error code indicating the error cause.
   */
  void fiscalErrorOccured(int errorCode);
}
