package com.wn.retail.jpos113.fiscal.turkey;

import com.wn.log.WNLogger;
import com.wn.log.WNLoggerFactory;
import com.wn.retail.jpos113.fiscal.EscSequence;
import com.wn.retail.jpos113.fiscal.FirmwareVersion;

import java.util.ArrayList;
import java.util.List;

import jpos.JposConst;
import jpos.JposException;

/**
 * Implementation for the FiscalPrinterTurkeyEJ320.
 * <p>
 * This customized {@link WNFiscalPrinterTurkeyEJ210} is derived with a DocStation for document printing.
 *
 * @see com.wn.retail.jpos113.fiscal.turkey.WNFiscalPrinterTurkey
 */
public final class WNFiscalPrinterTurkeyEJ320 extends WNFiscalPrinterTurkeyEJ210 {

   private final DocStationCmdCreatorEJ320Turkey docStationCmdCreator;
   private DocStationEJ320Turkey docStation;
   private long accumulatedPayment = 0;
   /**
    * A dedicated logger for this class
    */
   private final WNLogger logger;

   /**
    * @param fwVersion the firmware version
    * @param baseLoggerName outmost name in class hierarchy, used with {@link WNLoggerFactory#getLogger(String, String)}
    */
   public WNFiscalPrinterTurkeyEJ320(FirmwareVersion fwVersion, String baseLoggerName) {
      // The EJ320 cmd set goes up to the EJ210 constructor, so the inherited cmd creators are
      // built from it.
      super(new CmdSetTurkeyEJ320(fwVersion), baseLoggerName);
      logger = WNLoggerFactory.getLogger(baseLoggerName, WNFiscalPrinterTurkeyEJ320.class.getSimpleName());
      // This relies on the super constructor having already created the cmd creator.
      docStationCmdCreator = new DocStationCmdCreatorEJ320Turkey(cmdCreatorTurkey().cmdSet());
      // This overrides the inherited minimum firmware version for this model.
      youngestSupportedFirmwareVersion = new FirmwareVersion("01-04-38");
   }

   /**
    * @param baseLoggerName outmost name in class hierarchy, used with {@link WNLoggerFactory#getLogger(String, String)}
    */
   public WNFiscalPrinterTurkeyEJ320(String baseLoggerName) {
      this(FirmwareVersion.DefaultTurkeyFirmwareVersion, baseLoggerName);
   }

   /**
    * Item printing is also allowed while a fiscal document is open.
    */
   @Override
   protected void checkPrintRecItemState(int mappedState) throws JposException {
      // In the fiscal document state the inherited item state check is skipped entirely.
      if (mappedState != jpos.FiscalPrinterConst.FPTR_PS_FISCAL_DOCUMENT) {
         super.checkPrintRecItemState(mappedState);
      }
   }

   /**
    * Generates the commands for printing and returns them as list.<br>
    *
    * @return list with the DOCUMENT_VALUE cmd while a fiscal document is open, otherwise the inherited cmds.
    */
   @Override
   protected List<EscSequence> preparePrintRecItemCmds(String description, long unitPrice, int quantity, int vatInfo, long totalPrice, String unitName, String purcBarCode, String vatPat) {
      // Only unitPrice and vatInfo reach the DOCUMENT_VALUE cmd. Description, quantity, unit name
      // and the other arguments are not sent in this state.
      if (printerState() == jpos.FiscalPrinterConst.FPTR_PS_FISCAL_DOCUMENT) {//DOCUMENT_VALUE cmd exist
         List<EscSequence> cmdList = new ArrayList<EscSequence>(1);
         cmdList.add(docStationCmdCreator.createDOCUMENT_VALUE(Long.toString(unitPrice), Integer.toString(vatInfo)));
         return cmdList;
      }
      return super.preparePrintRecItemCmds(description, unitPrice, quantity, vatInfo, totalPrice, unitName, purcBarCode, vatPat);
   }

   /**
    * {@inheritDoc}
    *
    * @return true
    */
   @Override
   public boolean getCapSlpEmptySensor() throws JposException {
      return true;
   }

   /**
    *{@inheritDoc}
    *
    * @return true
    */
   @Override
   protected boolean hasDocStationSupport() {
      return true;
   }

   /**
    * Creates the docStation once a cmd processor is available.<br>
    * The DOCUMENT_VALUE cmd is under the {@link DocStationEJ320Turkey} class.
    *
    * @return the docStation object or null if not available
    */
   @Override
   protected DocStationEJ320Turkey docStation() {
      // The docStation is created lazily and only once a cmd processor exists. It uses this
      // class's logger.
      if ((docStation == null) && (cmdProcessor() != null)) {
         docStation = new DocStationEJ320Turkey(cmdProcessor(), docStationCmdCreator, logger);
      }
      return docStation;
   }

   /** {@inheritDoc}
    *
    * @return true
    */
   @Override
   public boolean getCapSlpFullSlip() throws JposException {
      return true;
   }

   /** {@inheritDoc}
    *
    * @return true
    */
   @Override
   public boolean getCapSlpNearEndSensor() throws JposException {
      return true;
   }

   /** {@inheritDoc}
    *
    * @return true as the DocStation is present
    */
   @Override
   public boolean getCapSlpPresent() throws JposException {
      return true;
   }

   @Override
   public boolean getCapSlpValidation() throws JposException {
      return false;
   }

   /**
    * Handle the DocStation.
    */
   @Override
   public void directIO(int command, int[] data, Object obj) throws JposException {

      switch (command) {
         case 109://DIO_DS_LINEFEEDSBEFORECANCELLING: the amount of line feeds needed before cancelling the document
            if ((data == null) || (data.length < 1)) {
               throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command + "): " + "an array size of 1 for parameter 'data' is expected to host the return value");
            }
            // The value is applied through docStation(), which creates the docStation on demand, and
            // data[0] must be present.
            docStation().setNumberOfLineFeedsBeforeCancellationLines(data[0]);
            break;
         case 1401://sets the document type of the DocStation
            if ((data == null) || (data.length < 1)) {
               throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command + "): " + "an array size of 1 for parameter 'data' is expected to host the return value");
            }
            docStation().setDocumentType(data[0]);
            break;
         default:
            super.directIO(command, data, obj);
            break;
      }
   }

   /**
    * Optionally restart and void pending commands, all transactions, reports and documents.
    *
    * @return a list of cmds depending on printer state.
    */
   @Override
   protected List<EscSequence> prepareResetPrinterCmds() {
      List<EscSequence> cmdList = new ArrayList<EscSequence>();
      if (cmdProcessor().mfc().fiscalStatus().blocked()) {
         return cmdList;
      }
      if (cmdProcessor().mfc().fiscalStatus().cmdInterrupted()) {
         cmdList.add(cmdCreatorTurkey().createSPECIAL_CMD_RESTART());
      }
      // Unlike the EJ210 version, an open document also triggers the ALL_VOID.
      if (cmdProcessor().mfc().fiscalStatus().printoutInterrupted() || cmdProcessor().mfc().fiscalStatus().receiptOpended() || cmdProcessor().mfc().fiscalStatus().reportOpened()
            || cmdProcessor().mfc().fiscalStatus().documentOpened()) {
         cmdList.add(cmdCreatorTurkey().createSPECIAL_ALL_VOID());
      }
      if (cmdProcessor().mfc().fiscalStatus().trainingMode()) {
         cmdList.add(cmdCreatorTurkey().createTRAINING_END());
      }
      return cmdList;
   }

   /**
    * While a fiscal document is open, sends the 'DOCUMENT_TOTAL' cmd with the first payment
    * and a payment cmd for each payment; otherwise the inherited receipt handling is used.
    *
    * @param totalAmount the amount to be paid
    * @param payment can be positive or negative
    * @param description Payment descriptor
    */
   @Override
   public final void printRecTotal(long totalAmount, long payment, String description) throws JposException {
      if (printerState() == jpos.FiscalPrinterConst.FPTR_PS_FISCAL_DOCUMENT) {
         if (description == null) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "parameter is a null string");
         }
         checkGlobalConstraints();
         long mfcTotal = mapUPOSPriceToMFCPrice(totalAmount);
         long mfcPayment = mapUPOSPriceToMFCPrice(payment);
         if (!isSupportedTotalAmount(mfcTotal)) {
            // Only the total's sign chooses between the two extended error codes.
            if (totalAmount < 0) {
               throw new JposException(JposConst.JPOS_E_EXTENDED, JPOS_EFPTR_NEGATIVE_TOTAL, "printRecTotal(): negative total amount value not supported: " + totalAmount);
            } else {
               throw new JposException(JposConst.JPOS_E_EXTENDED, JPOS_EFPTR_BAD_ITEM_AMOUNT, "printRecTotal(): total amount value not supported: " + totalAmount);
            }
         }
         if (!isSupportedPayment(mfcPayment)) {
            throw new JposException(JposConst.JPOS_E_EXTENDED, JPOS_EFPTR_BAD_ITEM_AMOUNT, "printRecTotal(): payment amount value not supported: " + payment);
         }
         List<EscSequence> cmdList = new ArrayList<EscSequence>();
         // A zero accumulated payment marks the first call, which sends DOCUMENT_TOTAL before the
         // payment. If the first payment is 0, or earlier payments sum to 0, the next call sends
         // DOCUMENT_TOTAL again.
         if (0 == accumulatedPayment) {//first time
            // The accumulated value is kept in UPOS units, while the cmds carry the mapped MFC
            // amounts.
            accumulatedPayment = payment;
            cmdList.add(docStationCmdCreator.createDOCUMENT_TOTAL(Long.toString(mfcTotal)));
            cmdList.add(preparePaymentIn(mfcPayment));
         } else {//subsequent payments
            accumulatedPayment += payment;
            cmdList.add(preparePaymentIn(mfcPayment));
         }
         // DOCUMENT_TOTAL and the payment are handed over together as one list.
         cmdProcessor().process(cmdList);
         if (accumulatedPayment >= totalAmount) {//document fully paid
            accumulatedPayment = 0;
         }
      } else {
         super.printRecTotal(totalAmount, payment, description);
      }
   }

   private EscSequence preparePaymentIn(long mfcPayment) {
      EscSequence cmd;
      // A negative payment becomes a PAYMENT_IN_VOID with the positive amount, for example -500 is
      // sent as "500".
      if (mfcPayment < 0) {
         cmd = cmdCreatorTurkey().createPAYMENT_IN_VOID(paymentType, "0", Long.toString(-mfcPayment), realPaymentValue);
      } else {
         cmd = cmdCreatorTurkey().createPAYMENT_IN(paymentType, "0", Long.toString(mfcPayment), realPaymentValue);
      }
      // The payment info is reset only after the cmd has been built from paymentType and
      // realPaymentValue, so each value is used for exactly one cmd.
      resetPaymentInfo();
      return cmd;
   }
}
