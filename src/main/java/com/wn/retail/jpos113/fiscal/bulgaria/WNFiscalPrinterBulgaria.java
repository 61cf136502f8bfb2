/*
 * Adapts the generic UPOS fiscal-printer base class to a device that is driven through a Bulgarian
 * command creator. Capability getters return fixed answers, and the many prepare* methods turn
 * UPOS calls into lists of EscSequence commands, built by cmdCreatorBulgaria() and handed back to
 * the base class. directIO adds device-specific operations for article and department lists,
 * invoice ranges and buyer data: some of these are sent at once through cmdProcessor(), and others
 * are only stored for later calls. That stored state (articleListIndex, departmentListIndex,
 * customerData) is set by directIO, used once by the next item, adjustment or receipt-end command,
 * and cleared by prepareResetPrinterCmds. readData, readTotalizer and readVatRate query the device
 * synchronously and take values from the positional parameters or raw bytes of the last ESCs
 * answer.
 */
package com.wn.retail.jpos113.fiscal.bulgaria;

import com.wn.log.WNLogger;
import com.wn.log.WNLoggerFactory;
import com.wn.retail.jpos113.OSServiceConfiguration;
import com.wn.retail.jpos113.fiscal.CmdCreator;
import com.wn.retail.jpos113.fiscal.CmdProcessor;
import com.wn.retail.jpos113.fiscal.EscSequence;
import com.wn.retail.jpos113.fiscal.MFC;
import com.wn.retail.jpos113.fiscal.WNFiscalPrinter;

import java.util.ArrayList;
import java.util.List;

import jpos.JposConst;
import jpos.JposException;

/**
 * Base implementation for the UPOS FiscalPrinter class for Bulgarian tax laws.
 *
 */
public abstract class WNFiscalPrinterBulgaria extends WNFiscalPrinter {

    /**
     * Number of decimal places in a UPOS quantity, reported through getQuantityDecimalPlaces; with
     * five places a quantity of one unit is written as 100000, which is the value the refund
     * commands send.
     */
    static final int QUANTITY_DECIMAL_PLACES = 5;

    /**
     * Size of the header array built in prepareBeginDayCmds; getNumHeaderLines returns the literal
     * 5 separately, so the two values must be changed together.
     */
    static final int NUMBER_HEADER_LINES = 5;

    /**
     * Number of VAT rates: it limits valid VAT categories to 0..7, sizes the subtotal
     * distribution, and fixes how many vatTable entries prepareVATTableSetCmd reads; it matches
     * the literal 8 used as the minimum parameter count in the per-VAT totalizer answers.
     */
    private static final int NUM_VAT_RATES = 8;

    protected MFC.FiscalStatus lastFiscalStatus = new MFC.FiscalStatus((byte) 0, (byte) 0);

    /**
     * Configuration key read in loadConfiguration; the value ON, in any letter case, selects
     * argument "1" instead of "2" for the day-end and X-report commands.
     */
    private static final String CONF_SHORT_REPORT = "ShortXZReport";
    /**
     * Result of the last loadConfiguration call; it stays false until configuration has been
     * loaded.
     */
    private boolean configuredShortReport = false;
    /**
     * Article list entry chosen by directIO 503 for the next sale or item void; -1 means none. The
     * method that uses it resets it, so one selection applies to one item only.
     * prepareResetPrinterCmds also clears it, except when the fiscal status is blocked.
     */
    private int articleListIndex = -1;
    /**
     * Department chosen by directIO 504; prepareDepartmentIndex hands it to the next command list
     * that asks for it and then resets it to -1. While it is -1, null is passed as the department
     * argument.
     */
    private int departmentListIndex = -1;

    private final WNLogger logger;

    /**
     * Passes the logger base name to the superclass and creates this class's own logger under the
     * same base name, tagged with the simple class name.
     */
    protected WNFiscalPrinterBulgaria(final String loggerBaseName) {
        super(loggerBaseName);
        this.logger = WNLoggerFactory.getLogger(loggerBaseName, WNFiscalPrinterBulgaria.class.getSimpleName());
    }

    /**
     * Immutable buyer data captured by directIO 403; prepareEndFiscalReceiptCmds prints it when a
     * receipt of type 6 ends.
     */
    private final static class CustomerData {
        protected CustomerData(final String name, final String address, final String city, final String idNumber, final String responsible, final String vatNumber) {
            this.name = name;
            this.address = address;
            this.city = city;
            this.idNumber = idNumber;
            this.responsible = responsible;
            this.vatNumber = vatNumber;
        }

        /**
         * The five-part form sets the VAT number to the empty string, so later code receives ""
         * rather than null for a buyer without one.
         */
        protected CustomerData(final String name, final String address, final String city, final String idNumber, final String responsible) {
            this.name = name;
            this.address = address;
            this.city = city;
            this.idNumber = idNumber;
            this.responsible = responsible;
            this.vatNumber = "";
        }

        String Name() {
            return name;
        }
        String Address() {
            return address;
        }
        String City() {
            return city;
        }
        String IdNumber() {
            return idNumber;
        }
        String Responsible() {
            return responsible;
        }
        String VatNumber() {
            return vatNumber;
        }

        private final String name;
        private final String address;
        private final String city;
        private final String idNumber;
        private final String responsible;
        private final String vatNumber;
        }

    /**
     * Buyer data for the current receipt. It is set by directIO 403 and cleared at the end of
     * every fiscal receipt, whether or not it was printed, and also on reset, so it must be
     * supplied again for each receipt.
     */
    protected CustomerData customerData = null;


    /* (non-Javadoc)
     * @see com.wn.retail.jpos113.fiscal.WNFiscalPrinter#cmdCreator()
     */
    @Override
    protected CmdCreator cmdCreator() {
        // Returns the Bulgarian creator, so base-class builders used in this class, such as
        // createREPORT_BLOCK2BLOCK, createTEST_MFMEM_FORMAT and createMFC_INFO, come from the same
        // object as the country-specific commands.
        return cmdCreatorBulgaria();
    }

    /**
     * Override for {@link #cmdCreator()}
     */
    protected abstract CmdCreatorBulgaria cmdCreatorBulgaria();

    /* (non-Javadoc)
     * @see com.wn.retail.jpos113.fiscal.WNFiscalPrinter#loadConfiguration(com.wn.retail.jpos113.OSServiceConfiguration)
     */
    @Override
    protected void loadConfiguration(final OSServiceConfiguration serviceConfiguration) {
        // The superclass reads its own settings first; this method then adds only the short-report
        // switch.
        super.loadConfiguration(serviceConfiguration);
        final String configValue = serviceConfiguration.getValue(CONF_SHORT_REPORT);
        // Reset before parsing, so a reload without the key, or with any value other than ON,
        // turns the short report off again.
        configuredShortReport = false;
        // A missing value (null) or any text other than ON, compared ignoring case, leaves the
        // switch off; "on" and "On" both turn it on.
        if (null != configValue && configValue.compareToIgnoreCase("ON") == 0) {
            configuredShortReport = true;
        }
        logger.info("%s is configured to %b", CONF_SHORT_REPORT, configuredShortReport);

    }

    /* (non-Javadoc)
     * @see com.wn.retail.jpos113.fiscal.WNFiscalPrinter#fiscalDayOpened()
     */
    @Override
    protected boolean fiscalDayOpened() {
        // Reads the day-opened flag from the fiscal status of the command processor's MFC object
        // on every call; nothing is cached here.
        return cmdProcessor().mfc().fiscalStatus().dayOpened();
    }

    /* (non-Javadoc)
     * @see com.wn.retail.jpos113.fiscal.WNFiscalPrinter#amountDecimalPlaces()
     */
    @Override
    protected final int amountDecimalPlaces() {
        // Amounts sent to the device carry two decimal places; mapUPOSPriceToMFCPrice and
        // mapMFCPriceToUPOSPrice scale by 100 to match.
        return 2;
    }

    /**
     * The capability getters below return fixed answers. Several of them mirror behaviour
     * implemented further down, for example getCapSetVatTable with prepareVATTableSetCmd, or
     * getCapTrainingMode with the training commands.
     */
    @Override
    public boolean getCapAdditionalLines() throws JposException {
        return true;
    }

    @Override
    public boolean getCapAmountAdjustment() throws JposException {
        return true;
    }

    @Override
    public boolean getCapChangeDue() throws JposException {
        return false;
    }

    @Override
    public boolean getCapCheckTotal() throws JposException {
        return false;
    }

    @Override
    public boolean getCapEmptyReceiptIsVoidable() throws JposException {
        return true;
    }

    @Override
    public boolean getCapFiscalReceiptType() throws JposException {
        return true;
    }

    @Override
    public boolean getCapFixedOutput() throws JposException {
        return false;
    }

    @Override
    public boolean getCapHasVatTable() throws JposException {
        return true;
    }

    @Override
    public boolean getCapMultiContractor() throws JposException {
        return false;
    }

    @Override
    public boolean getCapNonFiscalMode() throws JposException {
        return true;
    }

    @Override
    public boolean getCapOnlyVoidLastItem() throws JposException {
        return false;
    }

    @Override
    public boolean getCapOrderAdjustmentFirst() throws JposException {
        return false;
    }

    @Override
    public boolean getCapPositiveAdjustment() throws JposException {
        return true;
    }

    @Override
    public boolean getCapPostPreLine() throws JposException {
        return true;
    }

    @Override
    public int getCapPowerReporting() throws JposException {
        return 0;
    }

    /**
     * Reported as false, and preparePrintRecNotPaidCmds produces no commands.
     */
    @Override
    public boolean getCapReceiptNotPaid() throws JposException {
        return false;
    }

    @Override
    public boolean getCapRemainingFiscalMemory() throws JposException {
        return true;
    }

    @Override
    public boolean getCapReservedWord() throws JposException {
        return false;
    }

    /**
     * Reported as false; prepareSetCurrencyCmds sends nothing and isSupportedCurrency accepts only
     * code 2.
     */
    @Override
    public boolean getCapSetCurrency() throws JposException {
        return false;
    }

    @Override
    public boolean getCapSetHeader() throws JposException {
        return true;
    }

    @Override
    public boolean getCapSetPOSID() throws JposException {
        return false;
    }

    /**
     * Reported as true; validFiscalID checks the store fiscal ID, and prepareBeginDayCmds sends it
     * at the start of the day.
     */
    @Override
    public boolean getCapSetStoreFiscalID() throws JposException {
        return true;
    }

    @Override
    public boolean getCapSetVatTable() throws JposException {
        return true;
    }

    @Override
    public boolean getCapSubAmountAdjustment() throws JposException {
        return true;
    }

    @Override
    public boolean getCapSubtotal() throws JposException {
        return true;
    }

    @Override
    public boolean getCapTotalizerType() throws JposException {
        return true;
    }

    @Override
    public boolean getCapXReport() throws JposException {
        return true;
    }

    @Override
    public int getCountryCode() throws JposException {
        return 128;
    }

    @Override
    public int getNumHeaderLines() throws JposException {
        // Literal 5, the same value as NUMBER_HEADER_LINES.
        return 5;
    }

    /* (non-Javadoc)
     * @see com.wn.retail.jpos113.fiscal.WNFiscalPrinter#getNumVatRates()
     */
    @Override
    public int getNumVatRates() throws JposException {
        return NUM_VAT_RATES;
    }

    @Override
    public int getQuantityDecimalPlaces() throws JposException {
        return QUANTITY_DECIMAL_PLACES;
    }

    @Override
    public int getQuantityLength() throws JposException {
        return 9;
    }

    @Override
    public String getReservedWord() throws JposException {
        return "";
    }

    @Override
    public void directIO(final int command, final int[] data, final Object obj) throws JposException {
        // Handles the device-specific command codes. Each case checks its array arguments and
        // throws JPOS_E_ILLEGAL before any command is sent, and every code not listed goes to the
        // superclass. The 10xxx codes take text arguments and call directIO again with the numeric
        // codes 103, 105, 106, 204 and 205.
        switch (command) {
        case 103: // SET_ARTICLE_LIST
            // parameter: data[0] Index; data[1] single price; data[2] VAT Id, obj[0] String Article name
            if (data == null || data.length < 3) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command + "/SET_ARTICLE_LIST): "
                        + "for parameter 'data' an array with at least 3 elements is expected");
            }
            if (obj == null || !(obj instanceof String[]) || ((String[]) obj).length < 1) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command + "/SET_ARTICLE_LIST): "
                        + "for parameter 'obj' an String array with at least 1 element is expected");
            }
            // These locals are declared in the scope of the switch block, not inside a braced
            // case, so case 106 below assigns index and vatID without declaring them again;
            // wrapping this case in braces would break case 106.
            int index;
            int articlePrice;
            int vatID;
            String articleName;
            index = data[0];
            articlePrice = data[1];
            vatID = data[2];
            articleName = ((String[]) obj)[0];
            // Numbers are sent as decimal strings: data {3, 150, 2} becomes index "3", price "150"
            // and VAT "2". The answer list returned by processSynchron is not used here.
            cmdProcessor().processSynchron(cmdCreatorBulgaria().createSET_ARTICLE_LIST(Integer.toString(index),
                            articleName, Integer.toString(articlePrice), Integer.toString(vatID)));
            break;
        case 105: // SET_ARTICLE_LIST_PRICE
            // parameter: data[0] Index; data[1] new single price
            if (data == null || data.length < 2) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command + "/SET_ARTICLE_LIST_PRICE): "
                        + "for parameter 'data' an array with at least 2 elements is expected");
            }
            // Only data[0] and data[1] are read and obj is ignored, which lets case 10105 call
            // this case with obj set to null.
            cmdProcessor().processSynchron(cmdCreatorBulgaria().createSET_ARTICLE_LIST_PRICE(Integer.toString(data[0]),
                            Integer.toString(data[1])));
            break;
        case 104: // SET_ARTICLE_LIST_VOID
            // parameter: data[0] Index
            if (data == null || data.length < 1) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command + "/SET_ARTICLE_LIST_VOID): "
                        + "for parameter 'data' an array with at least one element is expected");
            }
            // Removes the article entry at data[0]; further array elements and obj are ignored.
            cmdProcessor().processSynchron(cmdCreatorBulgaria().createSET_ARTICLE_LIST_VOID(Integer.toString(data[0])));
            break;
        case 106: // SET_DEPARTMENT_LIST
            // parameter: data[0] Index, data[1] VAT Id, obj[0] department name
            if (data == null || data.length < 2) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command + "/SET_DEPARTMENT_LIST): "
                        + "for parameter 'data' an array with at least 2 elements is expected");
            }
            if (obj == null || !(obj instanceof String[]) || ((String[]) obj).length < 1) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command + "/SET_DEPARTMENT_LIST): "
                        + "for parameter 'obj' an String array with at least 1 element is expected");
            }
            // Here data[1] is the VAT id, not a price as in case 103: data {4, 1} with obj
            // {"Bakery"} sends index "4", the name and VAT "1".
            index = data[0];
            vatID = data[1];
            String departmentName = ((String[]) obj)[0];
            cmdProcessor().processSynchron(cmdCreatorBulgaria().createSET_DEPARTMENT_LIST(Integer.toString(index),
                            departmentName, Integer.toString(vatID)));
            break;
        case 107: // SET_DEPARTMENT_LIST_VOID
            // parameter: data[0] Index
            if (data == null || data.length < 1) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command + "/SET_DEPARTMENT_LIST_VOID): "
                        + "for parameter 'data' an array with at least one element is expected");
            }
            cmdProcessor().processSynchron(cmdCreatorBulgaria().createSET_DEPARTMENT_LIST_VOID(Integer.toString(data[0])));
            break;

        case 102: // SET_INVOICE_RANGE
            // parameter: obj[0] begin of invoice range, obj[1] end of invoice range or obj[0] CSV string with both parts
            if (obj == null || (!(obj instanceof String[]) && !(obj instanceof String))) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command + "/SET_INVOICE_RANGE): "
                        + "for parameter 'obj' an String array with at least 1 or 2 elements or a String object is expected");
            }
            // Accepts three shapes: a single "begin,end" string, a String[] holding such a string
            // in element 0, or a String[] with begin and end in elements 0 and 1.
            String[] invoiceRange;
            if (obj instanceof String) {
                final String invoiceRangeCSV = (String) obj;
                // Requires two runs of digits joined by one comma and nothing else, so "100,200"
                // passes while "100, 200" and "100" are rejected.
                if (!invoiceRangeCSV.matches("\\d+,\\d+")) {
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command + "/SET_INVOICE_RANGE): "
                            + "invoice range '" + invoiceRangeCSV + "' is not a comma separated list of numbers");
                }
                invoiceRange = invoiceRangeCSV.split(",");
            } else {
                // An array of two or more elements is used as it is; its elements are not matched
                // against the digit pattern, and any element after the second is ignored.
                invoiceRange = (String[]) obj;
                if (invoiceRange.length < 2) {
                    if (!invoiceRange[0].matches("\\d+,\\d+")) {
                        throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command + "/SET_INVOICE_RANGE): "
                                + "invoice range '" + invoiceRange[0] + "' is not a comma separated list of numbers");
                    }
                    invoiceRange = invoiceRange[0].split(",");
                }
            }

            // Sends the two range bounds as strings in the order given.
            cmdProcessor().processSynchron(cmdCreatorBulgaria().createSET_INVRANGE(invoiceRange[0], invoiceRange[1]));
            break;

        case 204: // GET_ARTICLE_LIST
            // parameter data[0] is Index
            // return data[1], data[2], data[3] as numbers; obj[0] is the article name, obj[1] and obj[2] the turn over values
            if (data == null || data.length < 4) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command + "/GET_ARTICLE_LIST): "
                        + "for parameter 'data' an array with at least 4 elements is expected");
            }
            if (obj == null || !(obj instanceof String[]) || ((String[]) obj).length < 3) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command + "/GET_ARTICLE_LIST): "
                        + "for parameter 'obj' an String array with at least 3 elements is expected");
            }
            // The caller's obj array receives the results: the name in element 0 and the two
            // turnover strings in elements 1 and 2, while data[1] to data[3] receive the numeric
            // fields.
            final String[] articelNameAndTurnOver = (String[]) obj;
            final List<MFC.Answer> answerList = cmdProcessor().processSynchron(
                            cmdCreatorBulgaria().createGET_ARTICLE_LIST(Integer.toString(data[0])));
            final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "no ESCs answer reqceived for GET_ARTICLE_LIST");
            // The answer must carry at least six positional parameters, numbered 0 to 5 below; an
            // answer with fewer, or with none, is reported as JPOS_E_FAILURE.
            if (!answer.hasParameters() || answer.parameterCount() < 6) {
                throw new JposException(JposConst.JPOS_E_FAILURE,
                                "directIO(" + command + "/GET_ARTICLE_LIST): wrong answer from MFC; no parameters found in the answer");
            }
            // Parameter 1 is the name, converted from the printer's OEM code page by the command
            // set; the turnover parameters 4 and 5 are copied as raw strings.
            articelNameAndTurnOver[0] = cmdSet().mapFromOEMCodepage(answer.parameter(1));
            articelNameAndTurnOver[1] = answer.parameter(4);
            articelNameAndTurnOver[2] = answer.parameter(5);
            // The string outputs are written before these parses. If a NumberFormatException
            // occurs, obj already holds new values and data may be partly updated, for example
            // data[1] set while data[2] is unchanged.
            try {
                data[1] = Integer.parseInt(answer.parameter(0));
                data[2] = Integer.parseInt(answer.parameter(2));
                data[3] = Integer.parseInt(answer.parameter(3));
            } catch (final NumberFormatException e) {
                throw new JposException(JposConst.JPOS_E_FAILURE,
                    "directIO(" + command + "/GET_ARTICLE_LIST): wrong answer from MFC; " + "integers expected but not found: " + e.getMessage());
            }
            break;
        case 205: // GET_DEPARTMENT_LIST
            // parameter data[0] is Index
            // return data[1] and data[2] as numbers; obj[0] is the department name; obj[1] and obj[2] the turn over values
            if (data == null || data.length < 3) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command + "/GET_DEPARTMENT_LIST): "
                        + "for parameter 'data' an array with at least 3 elements is expected");
            }
            if (obj == null || !(obj instanceof String[]) || ((String[]) obj).length < 3) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command + "/GET_DEPARTMENT_LIST): "
                        + "for parameter 'obj' an String array with at least 3 elements is expected");
            }
            // Same layout as GET_ARTICLE_LIST with one numeric field fewer: parameter 1 is the
            // name, parameters 3 and 4 go to obj[1] and obj[2], and parameters 0 and 2 are parsed
            // into data[1] and data[2].
            final String[] departmentNameAndTurnOver = (String[]) obj;
            final List<MFC.Answer> answerDepartmentList = cmdProcessor().processSynchron(cmdCreatorBulgaria()
                            .createGET_DEPARTMENT_LIST(Integer.toString(data[0])));
            final MFC.ESCsAnswer answerDepartment = CmdProcessor.lastESCsAnswer(answerDepartmentList,
                            "no ESCs answer reqceived for GET_DEPARTMENT_LIST");
            // At least five parameters are required here, compared with six for the article list.
            if (!answerDepartment.hasParameters() || answerDepartment.parameterCount() < 5) {
                throw new JposException(JposConst.JPOS_E_FAILURE,
                                "directIO(" + command + "/GET_DEPARTMENT_LIST): wrong answer from MFC; no parameters found in the answer");
            }
            departmentNameAndTurnOver[0] = cmdSet().mapFromOEMCodepage(answerDepartment.parameter(1));
            departmentNameAndTurnOver[1] = answerDepartment.parameter(3);
            departmentNameAndTurnOver[2] = answerDepartment.parameter(4);
            try {
                data[1] = Integer.parseInt(answerDepartment.parameter(0));
                data[2] = Integer.parseInt(answerDepartment.parameter(2));
            } catch (final NumberFormatException e) {
                throw new JposException(JposConst.JPOS_E_FAILURE,
                    "directIO(" + command + "/GET_DEPARTMENT_LIST): wrong answer from MFC; "
                                + "integers expected but not found: " + e.getMessage());
            }
            break;
        case 203: // GET_INVOICE_RANGE
            // return in obj[0]  is "valid" or "invalid"; the remaining parts are the three further values
            // as given by the MFC
            if (obj == null || !(obj instanceof String[]) || ((String[]) obj).length < 1) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command + "/GET_INVOICE_RANGE): "
                                + "for parameter 'obj' an String array with at least 1 element is expected");
            }
            // Only obj is used, so data may be null for this code.
            final String[] returnValue = (String[]) obj;
            final List<MFC.Answer> answerListInvoice = cmdProcessor().processSynchron(cmdCreatorBulgaria().createGET_INVRANGE());
            final MFC.ESCsAnswer answerInvoice = CmdProcessor.lastESCsAnswer(answerListInvoice, "no ESCs answer received for GET_INVRANGE");
            // Unlike the list reads, hasParameters is not checked; any answer with fewer than four
            // parameters throws JPOS_E_FAILURE.
            if (answerInvoice.parameterCount() < 4) {
                throw new JposException(JposConst.JPOS_E_FAILURE,
                                "directIO(" + command + "/GET_INVOICE_RANGE): received ESCs answer has not enough parameters");
            }
            // A caller array with fewer than four slots gets everything packed into obj[0] as
            // comma-separated text, for example "valid,p1,p2,p3" built from answer parameters 1 to
            // 3.
            if (returnValue.length < 4) {
                final StringBuilder returnList = new StringBuilder();
                if (answerInvoice.parameter(0).equals("0")) {
                    returnList.append("invalid");
                } else {
                    returnList.append("valid");
                }
                for (int i = 1; i < 4; i++) {
                    returnList.append(",").append(answerInvoice.parameter(i));
                }
                returnValue[0] = returnList.toString();
                break;
            }
            // With four or more slots, the status word goes to element 0 and parameters 1 to 3 go
            // to elements 1 to 3. A first parameter of exactly "0" gives "invalid", and any other
            // value gives "valid".
            if (answerInvoice.parameter(0).equals("0")) {
                returnValue[0] = "invalid";
            } else {
                returnValue[0] = "valid";
            }
            for (int i = 1; i < 4; i++) {
                returnValue[i] = answerInvoice.parameter(i);
            }

            break;
        case 403: // DIRECTIO_INVOICE_CUSTOMER_DATA
            // parameter: obj[0]..obj[4] address data for the buyer, optional in obj[5] the buyer VAT number or
            // obj[0] semicolon separated string with all expected parts
            if (obj == null || (!(obj instanceof String[]) && !(obj instanceof String))) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command + "/DIRECTIO_INVOICE_CUSTOMER_DATA): "
                        + "for parameter 'obj' an String array with at least 1 or 2 elements or a String object is expected");
            }
            // Accepts the same three shapes as SET_INVOICE_RANGE, but with semicolons: a string, a
            // String[] holding such a string in element 0, or a String[] of five or more parts.
            String[] customerDataArray;
            if (obj instanceof String) {
                final String customerDataList = (String) obj;
                // Requires five or six non-empty parts separated by single semicolons:
                // "Name;Street 1;City;123;Manager" passes with five parts, while an empty part as
                // in "a;;c;d;e", or a seventh part, fails.
                if (!customerDataList.matches("[^;]+(;[^;]+){4,5}")) {
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command + "/DIRECTIO_INVOICE_CUSTOMER_DATA): "
                            + "customer data '" + customerDataList + "' is not a semicolon separated list, with 5 or 6 parts");
                }
                customerDataArray = customerDataList.split(";");
            } else {
                // An array of five or more elements is taken directly, without checking the
                // contents of its elements.
                customerDataArray = (String[]) obj;
                if (customerDataArray.length < 5) {
                    if (!customerDataArray[0].matches("[^;]+(;[^;]+){4,5}")) {
                        throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command + "/DIRECTIO_INVOICE_CUSTOMER_DATA): "
                                + "customer data '" + customerDataArray[0] + "' is not a semicolon separated list, with 5 or 6 parts");
                    }
                    customerDataArray = customerDataArray[0].split(";");
                }
            }
            // Five parts leave the VAT number empty; otherwise the sixth part becomes the VAT
            // number and any later parts are ignored. Nothing is sent to the device here: the data
            // waits in customerData until the fiscal receipt ends.
            if (customerDataArray.length == 5) {
                customerData = new CustomerData(customerDataArray[0], customerDataArray[1], customerDataArray[2], customerDataArray[3],
                                customerDataArray[4]);

            } else {
                customerData = new CustomerData(customerDataArray[0], customerDataArray[1], customerDataArray[2], customerDataArray[3],
                                customerDataArray[4], customerDataArray[5]);
            }
            break;

        case 503: // USE_ARTICLE_LIST_INDEX
            //parameter data[0] Index
            if (data == null || data.length < 1) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command + "/USE_ARTICLE_LIST_INDEX): "
                        + "for parameter 'data' an array with at least one element is expected");
            }
            // Only stores the index; the next preparePrintRecItemCmds or prepareVoidItemCmds then
            // uses the list entry instead of description, price and VAT. The value is not checked,
            // and a negative value simply means no selection.
            articleListIndex = data[0];
            break;

        case 504: // USE_DEPARTMENT_LIST_INDEX
            //parameter data[0] Index
            if (data == null || data.length < 1) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command + "/USE_DEPARTMENT_LIST_INDEX): "
                        + "for parameter 'data' an array with at least one element is expected");
            }
            // Only stores the index; prepareDepartmentIndex passes it to the next sale, void,
            // adjustment or refund command list that is built.
            departmentListIndex = data[0];
            break;

        case 901: // REPORT_BLOCK2BLOCK
            if (data == null || data.length < 2) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command + "/REPORT_BLOCK2BLOCK): "
                        + "for parameter 'data' an array size of 2 is expected");
            }
            // Built with cmdCreator(), which returns the Bulgarian creator; data[0] and data[1]
            // are sent as decimal strings.
            cmdProcessor().processSynchron(cmdCreator().createREPORT_BLOCK2BLOCK(Integer.toString(data[0]), Integer.toString(data[1])));
            break;

        case 10103: // SET_ARTICLE_LIST_UDM
            //parameter data[0] Index obj[0] price, VAT, name each separated by a comma
            if (data == null || data.length < 1) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command + "/SET_ARTICLE_LIST_UDM): "
                        + "for parameter 'data' an array with at least 1 element is expected");
            }
            if (obj == null || !(obj instanceof String[]) || ((String[]) obj).length < 1 || ((String[]) obj)[0] == null) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command + "/SET_ARTICLE_LIST_UDM): "
                        + "for parameter 'obj' an String array with at least 1 element is expected");
            }
            // obj[0] "150, 2,Milk" splits into "150", " 2" and "Milk". The numbers are trimmed
            // before parsing but the name is not, and any fourth part is ignored, so a name
            // containing a comma is cut at its first comma.
            final String[] parts = ((String[]) obj)[0].split(",");
            if (parts.length < 3) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command + "/SET_ARTICLE_LIST_UDM): "
                        + "for parameter obj[0] a comma separated list with at least 3 elements is expected");
            }
            // Only NumberFormatException is translated here; a JposException thrown by the nested
            // call to case 103 passes through unchanged.
            try {
                final int[] articleListEntry = new int[3];
                articleListEntry[0] = data[0];
                articleListEntry[1] = Integer.parseInt(parts[0].trim());
                articleListEntry[2] = Integer.parseInt(parts[1].trim());
                final String[] articleNames = {parts[2]};
                // Calls directIO again with the numeric layout, so the checks and the device call
                // happen in case 103.
                directIO(103, articleListEntry, articleNames);
            } catch (final NumberFormatException e) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL,
                    "directIO(" + command + "/SET_ARTICLE_LIST_UDM): integer number for price and VAT Id expected - " + e.getMessage());
            }
            break;

        case 10105: // SET_ARTICLE_LIST_PRICE_UDM
            //parameter data[0] Index obj[0] price
            if (data == null || data.length < 1) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command + "/SET_ARTICLE_LIST_PRICE_UDM): "
                        + "for parameter 'data' an array with at least 1 element is expected");
            }
            if (obj == null || !(obj instanceof String[]) || ((String[]) obj).length < 1 || ((String[]) obj)[0] == null) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command + "/SET_ARTICLE_LIST_PRICE_UDM): "
                        + "for parameter 'obj' an String array with at least 1 element is expected");
            }
            try {
                // obj[0] "250" becomes price 250 for the entry at data[0]; case 105 is called with
                // obj set to null because it reads only data.
                final int[] articleListChange = new int[2];
                articleListChange[0] = data[0];
                articleListChange[1] = Integer.parseInt(((String[]) obj)[0].trim());
                directIO(105, articleListChange, null);
            } catch (final NumberFormatException e) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL,
                    "directIO(" + command + "/SET_ARTICLE_LIST_PRICE_UDM): integer number for price expected - " + e.getMessage());
            }
            break;

        case 10106: // SET_DEPARTMENT_LIST_UDM
            //parameter data[0] Index obj[0] VAT Id, name separated by a comma
            if (data == null || data.length < 1) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command + "/SET_DEPARTMENT_LIST_UDM): "
                        + "for parameter 'data' an array with at least 1 element is expected");
            }
            if (obj == null || !(obj instanceof String[]) || ((String[]) obj).length < 1 || ((String[]) obj)[0] == null) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command + "/SET_DEPARTMENT_LIST_UDM): "
                        + "for parameter 'obj' an String array with at least 1 element is expected");
            }
            // obj[0] "1,Bakery" splits into VAT id 1 and the name "Bakery"; the name is not
            // trimmed and further parts are ignored. Case 106 then performs the device call.
            final String[] departmentParts = ((String[]) obj)[0].split(",");
            if (departmentParts.length < 2) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command + "/SET_DEPARTMENT_LIST_UDM): "
                        + "for parameter obj[0] a comma separated list with at least 2 elements is expected");
            }
            try {
                final int[] departmentListEntry = new int[2];
                departmentListEntry[0] = data[0];
                departmentListEntry[1] = Integer.parseInt(departmentParts[0].trim());
                final String[] departmentNames = {departmentParts[1]};
                directIO(106, departmentListEntry, departmentNames);
            } catch (final NumberFormatException e) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL,
                    "directIO(" + command + "/SET_DEPARTMENT_LIST_UDM): integer number for price expected - " + e.getMessage());
            }
            break;

        case 10204: // GET_ARTICLE_LIST_UDM
            // parameter data[0] is Index
            // return obj[0] are the article list values, name and turn over values, all separated by comma
            if (data == null || data.length < 1) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command + "/GET_ARTICLE_LIST_UDM): "
                        + "for parameter 'data' an array with at least 1 element is expected");
            }
            if (obj == null || !(obj instanceof String[]) || ((String[]) obj).length < 1) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command + "/GET_ARTICLE_LIST_UDM): "
                        + "for parameter 'obj' an String array with at least 1 element is expected");
            }
            // Local arrays sized exactly as case 204 requires (four ints and three strings) are
            // filled by the nested call, so the caller needs only one element in each array.
            final int[] articleListEntry = new int[4];
            articleListEntry[0] = data[0];
            final String[] articleNameAndTurnover = new String[3];
            directIO(204, articleListEntry, articleNameAndTurnover);

            final StringBuilder articleEntryAndTurnover = new StringBuilder();

            // The result joins the three numbers and the three strings in answer order; fields 12,
            // 2 and 3 with name Milk and turnovers 100 and 200 give "12,2,3,Milk,100,200".
            articleEntryAndTurnover.append(articleListEntry[1]).append(",")
                .append(articleListEntry[2]).append(",").append(articleListEntry[3])
                            .append(",").append(articleNameAndTurnover[0]).append(",") .append(articleNameAndTurnover[1])
                            .append(",").append(articleNameAndTurnover[2]);
            // data[0] is written back with the same index that was passed in.
            data[0] = articleListEntry[0];
            ((String[]) obj)[0] = articleEntryAndTurnover.toString();
            break;

        case 10205: // GET_DEPARTMENT_LIST_UDM
            // parameter data[0] is Index
            // return obj[0] are the department list values, name and turn over values, all separated by comma
            if (data == null || data.length < 1) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command + "/GET_DEPARTMENT_LIST_UDM): "
                        + "for parameter 'data' an array with at least 1 element is expected");
            }
            if (obj == null || !(obj instanceof String[]) || ((String[]) obj).length < 1) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command + "/GET_DEPARTMENT_LIST_UDM): "
                        + "for parameter 'obj' an String array with at least 1 element is expected");
            }
            // Local arrays of three ints and three strings pass case 205's size checks; the result
            // packs two numbers, the name and two turnovers, for example "5,1,Bakery,300,400".
            final int[] departmentListEntry = new int[3];
            departmentListEntry[0] = data[0];
            final String[] departmentNameAndTurnover = new String[3];
            directIO(205, departmentListEntry, departmentNameAndTurnover);
            final StringBuilder departmentEntryAndTurnover = new StringBuilder();
            departmentEntryAndTurnover.append(departmentListEntry[1]).append(",")
                    .append(departmentListEntry[2]).append(",").append(departmentNameAndTurnover[0])
                    .append(",").append(departmentNameAndTurnover[1]).append(",")
                    .append(departmentNameAndTurnover[2]);
            data[0] = departmentListEntry[0];
            ((String[]) obj)[0] = departmentEntryAndTurnover.toString();
            break;

        default:
            // Codes not handled above go to the superclass unchanged.
            super.directIO(command, data, obj);
            break;
        }
    }

    @Override
    protected boolean isSupportedCurrency(final int currency) {
        // Only currency code 2 is accepted.
        return currency == 2;
    }

    @Override
    protected boolean isSupportedFiscalReceiptType(final int fiscalReceiptType) {
        // Accepts exactly the types that mapFiscalReceiptType translates; any other type would map
        // to "0".
        switch (fiscalReceiptType) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 6:
            return true;
        default:
            return false;
        }
    }

    @Override
    protected boolean isSupportedMessageType(final int messageType) {
        // Only message type 24 is accepted.
        return messageType == 24;
    }

    @Override
    protected boolean isSupportedReportType(final int reportType) {
        // Every report type is accepted.
        return true;
    }

    @Override
    protected boolean isSupportedTotalizerType(final int totalizerType) {
        // Totalizer types 2, 3 and 4 are the ones readTotalizer answers; for any other type it
        // returns "".
        switch (totalizerType) {
        case 2:
        case 3:
        case 4:
            return true;
        default:
            return false;
        }
    }

    @Override
    protected boolean isSupportedVATCategory(final int vatCategory) {
        // VAT categories 0 to 7 are accepted, so 8 and -1 are rejected.
        return (vatCategory >= 0 && vatCategory < NUM_VAT_RATES);
    }

    @Override
    protected boolean nonFiscalTicketOpened() {
        // A non-fiscal ticket counts as open whenever the device is not in fiscal mode.
        return !cmdProcessor().mfc().fiscalStatus().fiscalMode();
    }

    @Override
    protected java.util.List<EscSequence> prepareBeginDayCmds(final boolean printHeader, final FiscalHeader fiscalHeader,
                    final FiscalTrailer fiscalTrailer) {
        final java.util.List<EscSequence> cmdList = new java.util.ArrayList<>();
        // 'printHeader' and 'fiscalTrailer' are ignored
        if (null != storeFiscalID()) {
            // The store fiscal ID, when one has been set, is queued first, ahead of the header and
            // the day-begin command.
            cmdList.add(cmdCreatorBulgaria().createSET_SNO_DESIGNATOR(storeFiscalID()));
        }
        // If no header has been set, no SET_HEADER command is queued.
        if (fiscalHeader.hasBeenSet()) {
            final String[] headerLines = new String[NUMBER_HEADER_LINES];
            for (int i = 0; i < NUMBER_HEADER_LINES; ++i) {
                final String headerLine = fiscalHeader.getHeaderLine(i);
                if (null == headerLine && i < 2) {
                    headerLines[i] = "";
                } else if (null != headerLine && headerLine.isEmpty() && i >= 2) {
                    headerLines[i] = null;
                } else {
                    headerLines[i] = headerLine;
                }
            }
            cmdList.add(cmdCreatorBulgaria().createSET_HEADER(headerLines[0], headerLines[1], headerLines[2], headerLines[3],
                            headerLines[4]));
        }
        // DAY_BEGIN is queued last, after the store ID and the header.
        cmdList.add(cmdCreatorBulgaria().createDAY_BEGIN());
        return cmdList;
    }

    @Override
    protected boolean validFiscalID(final String id) {
        // Accepts any non-null ID of at most 20 characters, including the empty string; a
        // 21-character ID is rejected.
        if (null == id) {
            return false;
        }
        if (id.length() > 20) {
            return false;
        }
        return true;
    }

    @Override
    protected java.util.List<EscSequence> prepareBeginNonFiscalCmds() {
        final java.util.List<EscSequence> cmdList = new java.util.ArrayList<>(1);
        // A single NONFISCAL_BEGIN command; prepareEndNonFiscalCmds issues the matching end.
        cmdList.add(cmdCreatorBulgaria().createNONFISCAL_BEGIN());
        return cmdList;
    }

    @Override
    protected java.util.List<EscSequence> prepareBeginReceiptCmds(final boolean printHeader, final int fiscalReceiptStation,
                    final int fiscalReceiptType, final String[] additionalHeaderLines, final int contractorID) {
        // 'printHeader', 'fiscalReceiptStation', 'additionalHeaderLines' and 'contractorID' are ignored
        final java.util.List<EscSequence> cmdList = new java.util.ArrayList<>(1);
        // The UPOS receipt type is translated to the device code as text; type 1, for example,
        // becomes "3".
        cmdList.add(cmdCreatorBulgaria().createRECEIPT_BEGIN(mapFiscalReceiptType(fiscalReceiptType)));
        return cmdList;
    }

    /**
     * Mapping for the fiscal receipt type.
     *
     * Translation between UPOS fiscal receipt type constants and MFC fiscal receipt type constants is done here.
     *
     * @param fiscalReceiptType
     *            UPOS fiscal receipt type
     * @return corresponding MFC fiscal receipt type
     */
    private String mapFiscalReceiptType(final int fiscalReceiptType) {
        // The UPOS and device numbering differ: 1 becomes "3", 3 becomes "2" and 4 becomes "1".
        // Only the five types accepted by isSupportedFiscalReceiptType have a mapping; everything
        // else becomes "0".
        switch (fiscalReceiptType) {
            case 1:
                return "3";
            case 2:
                return "4";
            case 3:
                return "2";
            case 4:
                return "1";
            case 6:
                return "5";
            default:
                return "0";
        }
    }

    @Override
    protected java.util.List<EscSequence> prepareEndDayCmds() {
        final java.util.List<EscSequence> cmdList = new java.util.ArrayList<>(1);
        // The same switch chooses "1" both here and for DAY_XREPORT in preparePrintXReportCmds;
        // otherwise "2" is sent.
        if (configuredShortReport) {
            cmdList.add(cmdCreatorBulgaria().createDAY_END("1"));
        } else {
            cmdList.add(cmdCreatorBulgaria().createDAY_END("2"));
        }
        return cmdList;
    }

    @Override
    protected java.util.List<EscSequence> prepareEndFiscalReceiptCmds(final boolean printHeader, final String[] additionalTrailerLines) {
        // 'printHeader', and 'additionalTrailerLines' are ignored
        final java.util.List<EscSequence> cmdList = new java.util.ArrayList<>(1);
        // Buyer data is printed only for receipt type 6, and only when directIO 403 has supplied
        // it; otherwise the plain RECEIPT_END is used. The creator receives the VAT number before
        // the responsible person, which is a different order from the CustomerData constructor.
        if (fiscalReceiptType() == 6 && customerData != null) {
            cmdList.add(cmdCreatorBulgaria().createRECEIPT_END(customerData.Name(), customerData.Address(), customerData.City(), customerData.IdNumber(),
                            customerData.VatNumber(), customerData.Responsible()));
        } else {
            cmdList.add(cmdCreatorBulgaria().createRECEIPT_END());
        }
        // Cleared after every receipt end, so buyer data supplied for one receipt does not carry
        // over to the next.
        customerData = null;
        return cmdList;
    }

    @Override
    protected java.util.List<EscSequence> prepareEndNonFiscalCmds() {
        final java.util.List<EscSequence> cmdList = new java.util.ArrayList<>(1);
        cmdList.add(cmdCreatorBulgaria().createNONFISCAL_END());
        return cmdList;
    }

    @Override
    protected java.util.List<EscSequence> prepareFreePrintOnFiscalReceipt(final String message, final int fiscalState) {
        final java.util.List<EscSequence> cmdList = new java.util.ArrayList<>(1);
        // State 2 uses restricted free print, except for receipt type 3, which falls through into
        // the normal free print used by states 3 and 4.
        switch (fiscalState) {
        case 2:
            if (fiscalReceiptType() != 3) {
                cmdList.add(cmdCreatorBulgaria().createFREEPRINT_RESTRICTED(message, prepareFiscalReceiptStation()));
                break;
            }
        // Reached both directly and by falling through from state 2 with receipt type 3.
        case 3:
        case 4:
            cmdList.add(cmdCreatorBulgaria().createFREEPRINT_NORMAL(message, prepareFiscalReceiptStation()));
            break;
        // In any other state the text produces no command, so nothing is printed.
        default:
            break;
        }
        return cmdList;
    }

    @Override
    protected String preparePredefinedChangeDueDescription() {
        return "";
    }

    @Override
    protected java.util.List<EscSequence> preparePrintNormalCmds(final int fiscalState, final int fiscalReceiptType,
                    final int station, final String[] printDataLines) {
        // 'fiscalReceiptType' and 'station' are ignored
        if (fiscalState == 9) {
            // In fiscal state 9 all lines are joined into one NONFISCAL_PRINT, each followed by a
            // newline: {"A", "B"} becomes "A\nB\n".
            final java.util.List<EscSequence> cmdList = new java.util.ArrayList<>();
            final StringBuilder printLine = new StringBuilder();
            for (int i = 0; i < printDataLines.length; ++i) {
                printLine.append(printDataLines[i]).append('\n');
            }
            cmdList.add(cmdCreatorBulgaria().createNONFISCAL_PRINT(printLine.toString()));
            return cmdList;
        }
        // fiscal printing
        final java.util.List<EscSequence> cmdList = new java.util.ArrayList<>();
        // Otherwise each line is treated like a free print in the current state, so lines given in
        // a state that free print does not cover are dropped without an error.
        for (int i = 0; i < printDataLines.length; ++i) {
            cmdList.addAll(prepareFreePrintOnFiscalReceipt(printDataLines[i], fiscalState));
        }
        return cmdList;
    }

    @Override
    protected java.util.List<EscSequence> preparePrintRecCashCmds(final long amount) {
        final java.util.List<EscSequence> cmdList = new java.util.ArrayList<>(1);
        // The sign chooses the command: -250 sends a cash-out of "250", while 250 and 0 send a
        // cash-in.
        if (amount < 0) {
            cmdList.add(cmdCreatorBulgaria().createSPECIAL_CASH_OUT(Long.toString(-amount)));
        } else {
            cmdList.add(cmdCreatorBulgaria().createSPECIAL_CASH_IN(Long.toString(amount)));
        }
        return cmdList;
    }

    @Override
    protected java.util.List<EscSequence> preparePrintRecItemAdjustmentCmds(final int adjustmentType, final String description,
                    final long adjustment, final int vatInfo, final String preLine) {
        // Taken before the list is built, so a pending department selection is used up even when
        // adjustmentType matches neither case.
        final String departmentListIndexString = prepareDepartmentIndex();
        final java.util.List<EscSequence> cmdList = new java.util.ArrayList<>();
        // A non-empty preLine is printed before the adjustment as restricted free print; null and
        // "" print nothing.
        if (null != preLine && preLine.length() > 0) {
            cmdList.add(cmdCreatorBulgaria().createFREEPRINT_RESTRICTED(preLine, prepareFiscalReceiptStation()));
        }
        // Type 1 is a discount and type 2 a surcharge; any other type leaves only the optional
        // preLine in the list.
        if (adjustmentType == 1) {
            cmdList.add(cmdCreatorBulgaria().createARTICLE_DISCOUNT(Long.toString(adjustment), mapVATInfo(vatInfo), description, departmentListIndexString));
        } else if (adjustmentType == 2) {
            cmdList.add(cmdCreatorBulgaria().createARTICLE_SURCHARGE(Long.toString(adjustment), mapVATInfo(vatInfo), description, departmentListIndexString));
        }
        return cmdList;
    }

    @Override
    protected java.util.List<EscSequence> preparePrintRecItemCmds(final String description, final long price,
                    final int quantity, final int vatInfo, final long unitPrice,
                    final String unitName, final String preLine, final String postLine) {
        // 'price' and 'unitName' are ignored
        final String departmentListIndexString = prepareDepartmentIndex();
        final java.util.List<EscSequence> cmdList = new java.util.ArrayList<>(1);

        // A pending article list selection sells that entry with only the quantity, ignoring
        // description, unitPrice and vatInfo. It is then cleared, so the following item is sold
        // normally.
        if (articleListIndex >= 0) {
            cmdList.add(cmdCreatorBulgaria().createARTICLE_LIST_SELL(Integer.toString(articleListIndex), Integer.toString(quantity),
                            preLine, postLine, departmentListIndexString));
            articleListIndex = -1;
        } else {
            // Free sale: unitPrice, not price, is sent together with the quantity and the VAT id.
            cmdList.add(cmdCreatorBulgaria().createARTICLE_SELL(description, Long.toString(unitPrice), mapVATInfo(vatInfo),
                            Integer.toString(quantity), preLine, postLine, departmentListIndexString));
        }
        return cmdList;
    }
    /**
     * VAT ids pass through unchanged as decimal text; 3 becomes "3".
     */
    private String mapVATInfo(final int vatInfo) {
        return Integer.toString(vatInfo);
    }

    @Override
    protected java.util.List<EscSequence> preparePrintRecSubtotalAdjustVoidCmds(final int adjustmentType, final long mfcAmount,
                    final String preLine) throws JposException {
        // Rejected with JPOS_E_BUSY while the command processor is in state 3, before any
        // distribution query is made.
        if (cmdProcessor().getState()
                        .is(3)) {
            throw new JposException(JposConst.JPOS_E_BUSY, "printRecSubtotalAdjustVoid can not be called asynchrony in Bulgaria");
        }
        // Splits mfcAmount over the eight VAT rates using receipt figures queried from the device;
        // the result has one element per rate, with 0 for rates that get no share.
        final long[] vatSpecificAmount = distributeSubtotalAdjustmentVoid(mfcAmount);
        final String departmentListIndexString = prepareDepartmentIndex();
        java.util.List<EscSequence> cmdList = new java.util.ArrayList<>();
        if (null != preLine && preLine.length() > 0) {
            cmdList.add(cmdCreatorBulgaria().createFREEPRINT_RESTRICTED(preLine, prepareFiscalReceiptStation()));
        }

        // One void command is built per VAT rate with a positive share, using the rate index
        // itself as the VAT id; the same department index goes on every command. Shares {0, 300,
        // 0, 120, 0, 0, 0, 0} produce two commands, for rates 1 and 3.
        for (int i = 0; i < vatSpecificAmount.length; ++i) {
            if (vatSpecificAmount[i] <= 0) {
                continue; // no share of the adjustment for this VAT rate
            }
            switch (adjustmentType) {
            case 1:
                cmdList.add(cmdCreatorBulgaria().createSUBTOTAL_DISCOUNT_VOID(Long.toString(vatSpecificAmount[i]), mapVATInfo(i),
                            departmentListIndexString));
                break;
            case 2:
                cmdList.add(cmdCreatorBulgaria().createSUBTOTAL_SURCHARGE_VOID(Long.toString(vatSpecificAmount[i]), mapVATInfo(i),
                            departmentListIndexString));
                break;
            default:
                break;
            }
        }
        return cmdList;
    }

    @Override
    protected java.util.List<EscSequence> preparePrintRecSubtotalAdjustmentCmds(final int adjustmentType,
                    final String description, final long mfcAmount, final String preLine) throws JposException {
        if (cmdProcessor().getState()
                        .is(3)) {
            throw new JposException(JposConst.JPOS_E_BUSY, "printRecSubtotalAdjustment can not be called asynchrony in Bulgaria");
        }
        final long[] vatSpecificAmount = distributeSubtotalAdjustment(mfcAmount);
        final String departmentListIndexString = prepareDepartmentIndex();
        java.util.List<EscSequence> cmdList = new java.util.ArrayList<>();
        if (null != preLine && preLine.length() > 0) {
            cmdList.add(cmdCreatorBulgaria().createFREEPRINT_RESTRICTED(preLine, prepareFiscalReceiptStation()));
        }
        // The description goes only with the first command generated and is then set to null, so a
        // discount split over two rates prints its text once.
        String descriptionAsPreLine = description;
        for (int i = 0; i < vatSpecificAmount.length; ++i) {
            if (vatSpecificAmount[i] <= 0) {
                continue; // no share of the adjustment for this VAT rate
            }
            switch (adjustmentType) {
            case 1:
                cmdList.add(cmdCreatorBulgaria().createSUBTOTAL_DISCOUNT(Long.toString(vatSpecificAmount[i]), mapVATInfo(i), descriptionAsPreLine,
                            departmentListIndexString));
                descriptionAsPreLine = null; // print text once
                break;
            case 2:
                cmdList.add(cmdCreatorBulgaria().createSUBTOTAL_SURCHARGE(Long.toString(vatSpecificAmount[i]), mapVATInfo(i),
                            descriptionAsPreLine, departmentListIndexString));
                descriptionAsPreLine = null; // print text once
                break;
            default:
                break;
            }
        }
        return cmdList;
    }

    @Override
    protected java.util.List<EscSequence> preparePrintRecTotalChangeDueCmds(final long totalValue,
                    final long accumulatedPayment, final String description) {
        // 'description' is ignored
        final java.util.List<EscSequence> cmdList = new java.util.ArrayList<>(1);
        // Change is paid out only when the payment exceeds the total: total 1000 and payment 1500
        // give PAYMENT_OUT("0", "500"). Otherwise the list stays empty.
        if (accumulatedPayment > totalValue) {
            cmdList.add(cmdCreatorBulgaria().createPAYMENT_OUT("0", Long.toString(accumulatedPayment - totalValue)));
        }
        return cmdList;
    }

    @Override
    protected java.util.List<EscSequence> preparePrintRecTotalCmds(final long total, final long payment, final String paymentDescription) {
        final java.util.List<EscSequence> cmdList = new java.util.ArrayList<>();
        // TOTAL_LINE is queued before any payment, so a payment passed together with printRecTotal
        // comes after the total.
        cmdList.add(cmdCreatorBulgaria().createTOTAL_LINE(Long.toString(total)));

        if (payment != 0) { // payment done?
            // payment == accumulated payment
            cmdList.addAll(preparePrintRecTotalPaymentCmds(total, payment, payment, paymentDescription));
        }
        return cmdList;
    }

    @Override
    protected java.util.List<EscSequence> preparePrintRecTotalPaymentCmds(final long total,
                    final long accumulatedPayment, final long actualPayment, final String paymentDescription) {
        // 'total' and 'accumulatedPayment' are ignored
        final java.util.List<EscSequence> cmdList = new java.util.ArrayList<>();
        // A negative payment voids an earlier payment: -500 sends PAYMENT_IN_VOID with "500". The
        // first character of paymentDescription is used as the payment code, so the description
        // must not be empty.
        if (actualPayment < 0) {
            cmdList.add(cmdCreatorBulgaria().createPAYMENT_IN_VOID(paymentDescription.substring(0, 1), Long.toString(-actualPayment)));
        } else {
            cmdList.add(cmdCreatorBulgaria().createPAYMENT_IN(paymentDescription.substring(0, 1), Long.toString(actualPayment)));
        }
        return cmdList;
    }

    @Override
    protected java.util.List<EscSequence> preparePrintRecVoidCmds(final String description) {
        final java.util.List<EscSequence> cmdList = new java.util.ArrayList<>(2);
        // The description is printed before SPECIAL_ALL_VOID cancels the whole receipt.
        cmdList.add(cmdCreatorBulgaria().createFREEPRINT_RESTRICTED(description, prepareFiscalReceiptStation()));
        cmdList.add(cmdCreatorBulgaria().createSPECIAL_ALL_VOID());
        return cmdList;
    }

    /**
     * Weight items take the same path as ordinary items: scaleLine and uposUnitPrice are not
     * passed on, and a pending article list selection applies here too.
     */
    @Override
    protected java.util.List<EscSequence> preparePrintRecWeightItemCmds(final String description, final long price,
                    final int quantity, final int vatInfo, final long unitPrice, final String unitName, final String scaleLine, final String preLine,
                    final String postLine, final long uposUnitPrice) {
        // 'scaleLine' is ignored.
        // for this printer a weight item is a normal item
        return preparePrintRecItemCmds(description, price, quantity, vatInfo, unitPrice, unitName, preLine, postLine);
    }

    @Override
    protected java.util.List<EscSequence> preparePrintXReportCmds() {
        final java.util.List<EscSequence> cmdList = new java.util.ArrayList<>(1);
        // Uses the same short-report switch as prepareEndDayCmds.
        if (configuredShortReport) {
            cmdList.add(cmdCreatorBulgaria().createDAY_XREPORT("1"));
        } else {
            cmdList.add(cmdCreatorBulgaria().createDAY_XREPORT("2"));
        }
        return cmdList;
    }

    @Override
    protected java.util.List<EscSequence> preparePrintRecNotPaidCmds(final String description, final long mfcAmount) {
        // Returns the base class's EMPTY_CMD_LIST, so no command is sent.
        return EMPTY_CMD_LIST;
    }

    @Override
    protected java.util.List<EscSequence> preparePrintRecRefundCmds(final String description, final long mfcAmount,
                    final int vatInfo, final String preLine) {
        // Unlike the other refund paths, preLine is handed to the creator rather than printed as a
        // separate free print, and a pending department selection is used up.
        final java.util.List<EscSequence> cmdList = new java.util.ArrayList<>(1);
        // quantity 1 (with 5 decimal places) and the whole amount as unit price
        cmdList.add(cmdCreatorBulgaria().createARTICLE_RETURN(description, Long.toString(mfcAmount),  "100000", mapVATInfo(vatInfo), preLine, prepareDepartmentIndex()));
        return cmdList;
    }

    @Override
    protected java.util.List<EscSequence> preparePrintRecRefundVoidCmds(final String description, final long mfcAmount,
                    final int vatInfo, final String preLine) {
        final java.util.List<EscSequence> cmdList = new java.util.ArrayList<>();
        if (null != preLine && preLine.length() > 0) {
            cmdList.add(cmdCreatorBulgaria().createFREEPRINT_RESTRICTED(preLine, prepareFiscalReceiptStation()));
        }

      // preLine is printed separately before the return void, which then uses the quantity
      // "100000", the same as preparePrintRecRefundCmds.
      cmdList.add(cmdCreatorBulgaria().createARTICLE_RETURN_VOID(description, Long.toString(mfcAmount), "100000", mapVATInfo(vatInfo), prepareDepartmentIndex()));
      return cmdList;
    }

    @Override
    protected java.util.List<EscSequence> prepareResetPrinterCmds() {
        final java.util.List<EscSequence> cmdList = new java.util.ArrayList<>();
        // A blocked fiscal status yields no commands, and the method returns before the pending
        // selections and buyer data are cleared.
        if (cmdProcessor().mfc().fiscalStatus().blocked()) {
            return cmdList; // return an empty list
        }
        // Any interrupted printout, open receipt or open report is cancelled first with
        // SPECIAL_ALL_VOID.
        if (cmdProcessor().mfc().fiscalStatus().printoutInterrupted() || cmdProcessor().mfc().fiscalStatus().receiptOpended() || cmdProcessor().mfc().fiscalStatus().reportOpened()) {
            cmdList.add(cmdCreatorBulgaria().createSPECIAL_ALL_VOID());
        }
        // Outside fiscal mode, the non-fiscal document is closed next.
        if (!cmdProcessor().mfc().fiscalStatus().fiscalMode()) {
            cmdList.addAll(prepareEndNonFiscalCmds());
        }

        // Training mode is ended last.
        if (cmdProcessor().mfc().fiscalStatus().trainingMode()) {
            cmdList.add(cmdCreatorBulgaria().createTRAINING_END());
        }

        // Pending article, department and buyer data are discarded, so nothing set before the
        // reset affects the next receipt.
        articleListIndex = -1;
        departmentListIndex = -1;
        customerData = null;
        return cmdList;
    }

    @Override
    protected java.util.List<EscSequence> prepareSetCurrencyCmds(final int newCurrency) {
        // Returns the shared empty list; no currency command is sent.
        return EMPTY_CMD_LIST;
    }

    @Override
    protected java.util.List<EscSequence> prepareSubtotalCommands(final long amount, final String postLine) {
        // Only postLine is passed to SUBTOTAL_LINE.
        final java.util.List<EscSequence> cmdList = new java.util.ArrayList<>(1);
        // the 'amount' is ignored
        cmdList.add(cmdCreatorBulgaria().createSUBTOTAL_LINE(postLine));
        return cmdList;
    }

    @Override
    protected EscSequence prepareVATTableSetCmd(final String[] vatTable) {
        // Reads eight entries, so vatTable must hold at least NUM_VAT_RATES elements; initVATTable
        // fills an array of the requested size with "0000".
        return cmdCreatorBulgaria().createSET_VATRATES(vatTable[0], vatTable[1], vatTable[2], vatTable[3], vatTable[4], vatTable[5], vatTable[6],
                        vatTable[7]);
    }

    /**
     * Not marked as an override. When adjustementVoidOnly is set, the description is printed first
     * as restricted free print; types other than 1 and 2 add no void command.
     */
    protected java.util.List<EscSequence> prepareVoidItemAdjustmentCmds(final String description, final int adjustmentType,
                    final long adjustment, final int vatInfo, final boolean adjustementVoidOnly) {
        final String departmentListIndexString = prepareDepartmentIndex();
        final java.util.List<EscSequence> cmdList = new java.util.ArrayList<>(1);
        if (adjustementVoidOnly) {
            cmdList.add(cmdCreatorBulgaria().createFREEPRINT_RESTRICTED(description, prepareFiscalReceiptStation()));
        }
        if (adjustmentType == 1) {
            cmdList.add(cmdCreatorBulgaria().createARTICLE_DISCOUNT_VOID(Long.toString(adjustment), mapVATInfo(vatInfo), departmentListIndexString));
        } else if (adjustmentType == 2) {
            cmdList.add(cmdCreatorBulgaria().createARTICLE_SURCHARGE_VOID(Long.toString(adjustment), mapVATInfo(vatInfo), departmentListIndexString));
        }
        return cmdList;
    }
    /**
     * Not marked as an override; it picks between an article list void and a free void in the same
     * way that preparePrintRecItemCmds picks a sale.
     */
    protected java.util.List<EscSequence> prepareVoidItemCmds(final String description, final long amount,
                    final int quantity, final int vatInfo, final boolean itemVoidOnly) {
        // 'itemVoidOnly' is ignored
            final String departmentListIndexString = prepareDepartmentIndex();
        final java.util.List<EscSequence> cmdList = new java.util.ArrayList<>();
        // With an article list selection pending, the description is printed and the list entry is
        // voided by index and quantity, after which the selection is cleared. Otherwise a free
        // void is built from description, amount, quantity and VAT id.
        if (articleListIndex >= 0) {
            cmdList.add(cmdCreatorBulgaria().createFREEPRINT_RESTRICTED(description, prepareFiscalReceiptStation()));
            cmdList.add(cmdCreatorBulgaria().createARTICLE_LIST_VOID(Integer.toString(articleListIndex), Integer.toString(quantity), null, departmentListIndexString));
            articleListIndex = -1;
        } else {
            cmdList.add(cmdCreatorBulgaria().createARTICLE_VOID(description, Long.toString(amount), Integer.toString(quantity), mapVATInfo(vatInfo), departmentListIndexString));
        }
        return cmdList;
    }

    /* (non-Javadoc)
     * @see com.wn.retail.jpos113.fiscal.WNFiscalPrinter#processDirectIOEvent(com.wn.retail.jpos113.fiscal.MFC.PrinterStatus)
     */
    @Override
    protected void processDirectIOEvent(final MFC.PrinterStatus newPrinterStatus) {
        // no direct IO events are fired here
    }

    /* (non-Javadoc)
     * @see com.wn.retail.jpos113.fiscal.WNFiscalPrinter#getData(int, int[], java.lang.String[])
     */
    @Override
    public void getData(final int dataItems, final int[] optArgs, final String[] data) throws JposException {
        // Delegates unchanged to the superclass.
        super.getData(dataItems, optArgs, data);
    }

    @Override
    protected String readData(final int dataItems, final int[] optArgs, final int contractorID)
                    throws JposException {

        // Each supported data item sends one query through processSynchronWithoutErrorCheck and
        // takes the last ESCs answer, so each case checks the answer's parameters or length
        // itself.
        switch (dataItems) {
        case 1:
        case 4: {
            // Items 1 and 4 share one receipt totalizer query and return parameters 0 and 4; at
            // least five parameters are required because item 4 reads parameter 4.
            final List<MFC.Answer> answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorBulgaria().createGET_RECEIPT_TOTALIZER());
            final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "getData(total amounts) failed");
            if (!answer.hasParameters() || answer.parameterCount() < 5) {
                throw new JposException(JposConst.JPOS_E_FAILURE, "getData(total amounts) failed - wrong ESC s answer");
            }
            switch (dataItems) {
            case 1:
                return answer.parameter(0);
            case 4:
                return answer.parameter(4);
            default:
                throw new JposException(JposConst.JPOS_E_FAILURE, "Programming Error: missed switch case: " + dataItems);
            }
        }
        case 2: {
            // Only the presence of parameters is checked, because parameter 0 is the only one
            // read.
            final List<MFC.Answer> answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorBulgaria().createGET_DAY_TOTALIZER());
            final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "getData(DAILY_TOTAL) failed");
            if (!answer.hasParameters()) {
                throw new JposException(JposConst.JPOS_E_FAILURE, "getData(DAILY_TOTAL) failed - wrong ESC s answer");
            }
            return answer.parameter(0);
        }
        case 3: {
            final List<MFC.Answer> answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorBulgaria().createGET_GRAND_FISCAL_CNT());
            final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "getData(fiscal receipt number) failed");
            // Unlike the other items, an answer without parameters gives "" instead of an
            // exception.
            if (!answer.hasParameters() || answer.parameterCount() < 1) {
                return "";
            }
            return answer.parameter(0);
        }
        // Items 5, 8 and 12 are rejected as unsupported.
        case 5:
        case 8:
        case 12:
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "not supported");
        case 6:
        case 20:
        case 24: {
            // Items 6, 20 and 24 read the day fiscal counters. Twelve parameters are required
            // because item 6 reads parameter 11; items 20 and 24 read parameters 1 and 2.
            final List<MFC.Answer> answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorBulgaria().createGET_DAY_FISCAL_CNT());
            final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "getData(fiscal counters) failed");
            if (!answer.hasParameters() || answer.parameterCount() < 12) {
                throw new JposException(JposConst.JPOS_E_FAILURE, "getData(fiscal counters) failed - wrong ESC s answer");
            }
            switch (dataItems) {
            case 6:
                return answer.parameter(11);
            case 20:
                return answer.parameter(1);
            case 24:
                return answer.parameter(2);
            default:
                throw new JposException(JposConst.JPOS_E_FAILURE, "Programming Error: missed switch case: " + dataItems);
            }
        }
        case 7:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
            {
                // These items read raw answer bytes, not parameters. Each value is a 16-bit number
                // built as high byte times 256 plus low byte, each masked with 0xff to avoid sign
                // extension. Items 14 and 15 return constants without using the answer.
                List<MFC.Answer> answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreator().createTEST_MFMEM_FORMAT());
                MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "getData(NUMB_*_BLOCK) failed");
                switch (dataItems) {
                case 7: {
                    // Item 7 adds 1 to the number in bytes 15 and 16: bytes 0x01 and 0x2C give 1 +
                    // 256 + 44 = 301.
                    final int value = (1 + ((answer.answerByte(15) & 0xff) * 256) + (answer.answerByte(16) & 0xff));
                    return Integer.toString(value);
                }
                case 13: {
                    // Bytes 19 and 20; bytes 0x00 and 0x0A give 10.
                    final int value = ((answer.answerByte(19) & 0xff) * 256) + (answer.answerByte(20) & 0xff);
                    return Integer.toString(value);
                }
                case 14: {
                    return "0";
                }
                case 15: {
                    return "1";
                }
                case 16: {
                    // Item 16 uses bytes 21 and 22, and item 17 below uses bytes 17 and 18, both
                    // without the added 1 of item 7.
                    final int value = ((answer.answerByte(21) & 0xff) * 256) + (answer.answerByte(22) & 0xff);
                    return Integer.toString(value);
                }
                case 17: {
                    final int value = ((answer.answerByte(17) & 0xff) * 256) + (answer.answerByte(18) & 0xff);
                    return Integer.toString(value);
                }
                default:
                    throw new JposException(JposConst.JPOS_E_FAILURE, "Programming Error: missed switch case: " + dataItems);
                }
            }
        case 9: {
            // The answer must be at least 70 bytes long. The result is built from the 29 bytes at
            // positions 42 to 70 inclusive, each masked to 0..255 and turned into one char.
            List<MFC.Answer> answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreator().createMFC_INFO());
            MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "getData(PRINTER_ID) failed");
            final int OFFSET = 5;
            // must be 70 bytes length at least
            if (answer.answerLength() < 70) {
                throw new JposException(JposConst.JPOS_E_FAILURE, "wrong answer for MFC_INFO (too small)");
            }
            final StringBuilder result = new StringBuilder(29);
            for (int i = 42; i <= 70; ++i) {
                result.append((char)(answer.answerByte(i) & 0xff));
            }
            return result.toString();
        }
        case 10:
            // Item 10 returns the firmware version as text, using its toString.
            return readFirmwareVersion().toString();
        case 11:
        case 18:
        case 19:
        case 21:
        case 22:
        case 23:
        case 25:
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "not supported");
        case 26:
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "due to CapPredefinedPaymentLines is false");
        case 27:
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "getData(GD_LINECOUNT) is not supported");
        case 28:
            // Item 28 returns fixed description lengths chosen by optArgs[0]: 1 gives "29", 2
            // gives "33", 10 gives "42", and 3 to 6 give "0". Unknown values are rejected, and
            // optArgs must have at least one element.
            switch (optArgs[0]) {
            case 1:
                return "29";
            case 2:
                return "33";
            case 3:
            case 4:
            case 5:
            case 6:
                return "0";
            case 7:
            case 8:
                return "29";
            case 9:
                return "33";
            case 10:
                return "42";
            case 11:
                return "42";
            case 12:
                return "29";
            default:
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "getData(GD_DESCRIPTION_LENGTH): unknown optArgs constant: " + optArgs[0]);
            }
        default:
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "getData(): unknown dataItem constant: " + dataItems);
        }
    }

    @Override
    public void getTotalizer(final int vatID, final int optArg, final String[] data) throws JposException {
        // Delegates unchanged to the superclass.
        super.getTotalizer(vatID, optArg, data);
    }

    @Override
    protected String readTotalizer(final int vatID, final int optArg, final int totalizerType,
                    final int contractorID) throws JposException {

        // Type 4 reads grand totals: optArg 1 gives per-VAT gross sales and optArg 16 or 17 gives
        // per-VAT VAT amounts, both taken from the answer parameter at position vatID.
        if (totalizerType == 4) { // grand totalizer
            java.util.List<MFC.Answer> answerList = null;
            switch (optArg) {
            case 1: {
                answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorBulgaria().createGET_GRAND_BRUTTO_SALES());
                final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "readTotlizer(): getting grand FPTR_GT_GROSS  totalizers failed");
                if (answer.hasParameters() && answer.parameterCount() >= 8) {
                    return answer.parameter(vatID);
                }
                // When the answer is short, createJposExceptionFrom builds an exception from the
                // answers received, and it is thrown if one is returned; otherwise a generic
                // JPOS_E_FAILURE is thrown. Every branch below repeats this pattern.
                final JposException e = createJposExceptionFrom(answerList);
                if (e != null) {
                    throw e;
                }
                throw new JposException(JposConst.JPOS_E_FAILURE, "readTotalizer(): wrong ESCs answer received");
            }
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "unsupported getTotalizer constant in parameter optArg: " + optArg);
            case 16:
            case 17: {
                answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorBulgaria().createGET_GRAND_VAT_AMOUNT());
                final MFC.ESCsAnswer answer3 = CmdProcessor.lastESCsAnswer(answerList,
                                        "readTotlizer(): getting grand FPTR_GT_VAT_CATEGORY  totalizers failed");
                if (answer3.hasParameters() && answer3.parameterCount() >= 8) {
                    return answer3.parameter(vatID);
                }
                final JposException e1 = createJposExceptionFrom(answerList);
                if (e1 != null) {
                    throw e1;
                }
                throw new JposException(JposConst.JPOS_E_FAILURE, "readTotalizer(): wrong ESCs answer received");
            }
            default:
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "unknown getTotalizer constant in parameter optArg: " + optArg);
            }
        } else if (totalizerType == 2) { // day totalizer
            java.util.List<MFC.Answer> answerList = null;
            switch (optArg) {
            case 1: {
                // VAT ids of 8 or more are rejected. A negative id asks for the day total
                // (parameter 0 of the day totalizer), and ids 0 to 7 pick that rate's gross sales
                // from an answer of at least eight parameters.
                if (vatID >= NUM_VAT_RATES) {
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "getTotalizer: invalid VAT Id: " + vatID);
                }
                if (vatID < 0) {
                    answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorBulgaria().createGET_DAY_TOTALIZER());
                    final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList,
                                            "readTotlizer(): getting day FPTR_GT_GROSS totalizers failed");
                    if (answer.hasParameters() && answer.parameterCount() >= 1) {
                        return answer.parameter(0);
                    }
                } else {
                    answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorBulgaria().createGET_DAY_BRUTTO_SALES());
                    final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList,
                                            "readTotlizer(): getting day FPTR_GT_GROSS totalizers failed");
                    if (answer.hasParameters() && answer.parameterCount() >= 8) {
                        return answer.parameter(vatID);
                    }
                }
                // Reached when either query returns too few parameters.
                final JposException e1 = createJposExceptionFrom(answerList);
                if (e1 != null) {
                    throw e1;
                }
                throw new JposException(JposConst.JPOS_E_FAILURE, "readTotalizer(): wrong ESCs answer received");
            }
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 15:
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "unsupported getTotalizer constant in parameter optArg: " + optArg);
            case 3:
            case 8:
            case 14: {
                // optArg 3, 8 and 14 read parameters 2, 4 and 3 of a single day totalizer answer,
                // which must have at least five parameters.
                answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorBulgaria().createGET_DAY_TOTALIZER());
                final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "readTotalizer(): getting day totalizers failed");
                if (answer.hasParameters() && answer.parameterCount() >= 5) {
                    switch (optArg) {
                    case 3:
                        return answer.parameter(2);
                    case 8:
                        return answer.parameter(4);
                    case 14:
                        return answer.parameter(3);
                    default:
                        throw new JposException(JposConst.JPOS_E_FAILURE, "Programming Error: missed switch case: " + optArg);
                    }
                }
                final JposException e2 = createJposExceptionFrom(answerList);
                if (e2 != null) {
                    throw e2;
                }
                throw new JposException(JposConst.JPOS_E_FAILURE, "readTotalizer(): wrong ESCs answer received");
            }
            case 16:
            case 17: {
                // VAT amounts need a specific rate, so negative ids are rejected here as well.
                if (vatID < 0  || vatID >= NUM_VAT_RATES) {
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "getTotalizer: invalid VAT Id: " + vatID);
                }
                answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorBulgaria().createGET_DAY_VAT_AMOUNT());
                final MFC.ESCsAnswer answer2 = CmdProcessor.lastESCsAnswer(answerList, "readTotalizer(): getting FPTR_GT_VAT day totalizers failed");
                if (answer2.hasParameters() && answer2.parameterCount() >= 8) {
                    return answer2.parameter(vatID);
                }
                final JposException e1 = createJposExceptionFrom(answerList);
                if (e1 != null) {
                    throw e1;
                }
                throw new JposException(JposConst.JPOS_E_FAILURE, "readTotalizer(): wrong ESCs answer received");
            }
            default:
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "unknown getTotalizer constant in parameter optArg: " + optArg);
            }
        } else if (totalizerType == 3) { // receipt totalizer
            java.util.List<MFC.Answer> answerList = null;
            switch (optArg) {
            // The receipt branch mirrors the day branch, using the receipt totalizer, receipt
            // gross-sales and receipt VAT-amount queries with the same parameter positions and VAT
            // id rules.
            case 1: {
                if (vatID >= NUM_VAT_RATES) {
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "getTotalizer: invalid VAT Id: " + vatID);
                }
                if (vatID < 0) {
                    answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorBulgaria().createGET_RECEIPT_TOTALIZER());
                    final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList,
                                            "readTotlizer(): getting receipt FPTR_GT_GROSS totalizers failed");
                    if (answer.hasParameters() && answer.parameterCount() >= 1) {
                        return answer.parameter(0);
                    }
                } else {
                    answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorBulgaria().createGET_RECEIPT_BRUTTO_SALES());
                    final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList,
                                            "readTotlizer(): getting receipt FPTR_GT_GROSS totalizers failed");
                    if (answer.hasParameters() && answer.parameterCount() >= 8) {
                        return answer.parameter(vatID);
                    }
                }
                final JposException e1 = createJposExceptionFrom(answerList);
                if (e1 != null) {
                    throw e1;
                }
                throw new JposException(JposConst.JPOS_E_FAILURE, "readTotalizer(): wrong ESCs answer received");
            }
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 15:
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "unsupported getTotalizer constant in parameter optArg: " + optArg);
            case 3:
            case 8:
            case 14: {
                answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorBulgaria().createGET_RECEIPT_TOTALIZER());
                final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "readTotalizer(): getting receipt totalizers failed");
                if (answer.hasParameters() && answer.parameterCount() >= 5) {
                    switch (optArg) {
                    case 3:
                        return answer.parameter(2);
                    case 8:
                        return answer.parameter(4);
                    case 14:
                        return answer.parameter(3);
                    default:
                        throw new JposException(JposConst.JPOS_E_FAILURE, "Programming Error: missed switch case: " + optArg);
                    }
                }
                final JposException e2 = createJposExceptionFrom(answerList);
                if (e2 != null) {
                    throw e2;
                }
                throw new JposException(JposConst.JPOS_E_FAILURE, "readTotalizer(): wrong ESCs answer received");
            }
            case 16:
            case 17: {
                if (vatID < 0 || vatID >= NUM_VAT_RATES) {
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "getTotalizer: invalid VAT Id: " + vatID);
                }
                answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorBulgaria().createGET_RECEIPT_VAT_AMOUNT());
                final MFC.ESCsAnswer answer2 = CmdProcessor.lastESCsAnswer(answerList, "readTotalizer(): getting FPTR_GT_VAT receipt totalizers failed");
                if (answer2.hasParameters() && answer2.parameterCount() >= 8) {
                    return answer2.parameter(vatID);
                }
                final JposException e1 = createJposExceptionFrom(answerList);
                if (e1 != null) {
                    throw e1;
                }
                throw new JposException(JposConst.JPOS_E_FAILURE, "readTotalizer(): wrong ESCs answer received");
            }
            default:
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "unknown getTotalizer constant in parameter optArg: " + optArg);
            }
        }
        // Any totalizer type other than 2, 3 or 4 returns an empty string.
        return "";
    }

    @Override
    protected int readVatRate(final int vatID) throws JposException {
        int vatRate = 0;
        try {
            final java.util.List<MFC.Answer> answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorBulgaria().createGET_VAT_RATES());
            final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "getVatEntry(): getting VAT rates failed");
            // The answer must have a parameter at position vatID; vatID 7, for example, needs
            // eight parameters.
            if (!answer.hasParameters() || answer.parameterCount() <= vatID) {
                final JposException e = createJposExceptionFrom(answerList);
                if (e != null) {
                    throw e;
                }
                throw new JposException(JposConst.JPOS_E_FAILURE, "getVatEntry(): wrong ESCs answer received, wrong parameter count");
            }
            // The device's whole-number rate is multiplied by 100, so "20" becomes 2000; a
            // non-numeric parameter becomes JPOS_E_FAILURE.
            vatRate = Integer.parseInt(answer.parameter(vatID)) * 100;
        } catch (final NumberFormatException e) {
            throw new JposException(JposConst.JPOS_E_FAILURE, "getVatEntry(): wrong ESCs answer received, VAT rate number format wrong: " + e.getMessage());
        }
        return vatRate;
    }

    @Override
    protected boolean scaleLineBuildingRequired() {
        // Returns false; preparePrintRecWeightItemCmds also ignores scaleLine.
        return false;
    }

    @Override
    protected long mapMFCPriceToUPOSPrice(final long mfcPrice) {
        // Multiplies a two-decimal device amount by 100, so 1234 becomes 123400.
        return mfcPrice * 100;
    }

    @Override
    protected String mapMfcDateTimeToUPOSDateTime(final String mfcDateTime) {
        // reorders the parts of the MFC date/time string into the UPOS date/time string
        final StringBuilder strBuf = new StringBuilder(12);
        // Rebuilds the string from fixed positions of an input of at least 15 characters. For
        // characters c0..c16 the result is c9c10, c12c13, "20", c15c16, c0c1, c3c4, c6c7, which is
        // 12 characters from a 17-character input; the characters at positions 2, 5, 8, 11 and 14
        // are dropped.
        strBuf.append(mfcDateTime.substring(9, 11));
        strBuf.append(mfcDateTime.substring(12, 14));
        strBuf.append("20").append(mfcDateTime.substring(15));
        strBuf.append(mfcDateTime.substring(0, 2)).append(mfcDateTime.substring(3, 5)).append(mfcDateTime.substring(6, 8));
        return strBuf.toString();
    }

    @Override
    protected long mapUPOSPriceToMFCPrice(final long price) {
        // Integer division truncates: 123456 becomes 1234 and the last two digits are lost;
        // negative values truncate toward zero.
        return price / 100;
    }

    @Override
    protected int mapUPOSQuantityToMFCQuantity(final int quantity) {
        // Quantities pass through unchanged; with QUANTITY_DECIMAL_PLACES at 5, 1.5 units arrive
        // and leave as 150000.
        return quantity;
    }

    /**
     * Computes the distributed subtotal adjustment accross the VAT rates for the MFC.
     *
     * @param mfcAmount is the total sum decided by the POS-Application that must be distributed
     * @return a long array when the total 'mfcAmount' is distributed accross the VAT rates. One element per VAT rate;
     *         the element value '0' means, no distribution on that VAT rate.
     *
     * @throws JposException in case of any error
     */
    long[] distributeSubtotalAdjustment(final long mfcAmount) throws JposException {
        // Delegates to the inherited four-argument form, passing eight rates and new receipt
        // totalizer and receipt gross-sales query commands.
        return distributeSubtotalAdjustment(mfcAmount,
                        NUM_VAT_RATES,
                        cmdCreatorBulgaria().createGET_RECEIPT_TOTALIZER(),
                        cmdCreatorBulgaria().createGET_RECEIPT_BRUTTO_SALES());
    }

    /**
     * Computes the distributed subtotal adjustment void accross the VAT rates for the MFC.
     *
     * @param mfcAmount is the total sum decided by the POS-Application that must be distributed
     * @return a long array when the total 'mfcAmount' is distributed accross the VAT rates. One element per VAT rate;
     *         the element value '0' means, no distribution on that VAT rate.
     *
     * @throws JposException in case of any error
     */
    long[] distributeSubtotalAdjustmentVoid(final long mfcAmount) throws JposException {
        // Takes the same inputs as distributeSubtotalAdjustment but calls the inherited void
        // variant.
        return distributeSubtotalAdjustmentVoid(mfcAmount,
                        NUM_VAT_RATES,
                        cmdCreatorBulgaria().createGET_RECEIPT_TOTALIZER(),
                        cmdCreatorBulgaria().createGET_RECEIPT_BRUTTO_SALES());
    }

    @Override
    protected String[] initVATTable(final int numVatRates) {
        final String[] vatTable = new String[numVatRates];
        for (int i = 0; i < vatTable.length; ++i) {
            // Every rate starts as the string "0000".
            vatTable[i] = "0000";
        }
        return vatTable;
    }

    @Override
    public boolean getCapPositiveSubtotalAdjustment() throws JposException {
        return true;
    }

    @Override
    protected java.util.List<EscSequence> preparePrintItemAdjustmentVoidCmds(final String description, final int adjustmentType,
                    final long adjustment, final int vatInfo, final String preLine) {
        final String departmentListIndexString = prepareDepartmentIndex();
        final java.util.List<EscSequence> cmdList = new java.util.ArrayList<>();

        // preLine and then the description are printed before the void; types other than 1 and 2
        // leave only the printed lines.
        if (null != preLine && preLine.length() > 0) {
            cmdList.add(cmdCreatorBulgaria().createFREEPRINT_RESTRICTED(preLine, prepareFiscalReceiptStation()));
        }
        cmdList.add(cmdCreatorBulgaria().createFREEPRINT_RESTRICTED(description, prepareFiscalReceiptStation()));
        if (adjustmentType == 1) {
            cmdList.add(cmdCreatorBulgaria().createARTICLE_DISCOUNT_VOID(Long.toString(adjustment), mapVATInfo(vatInfo), departmentListIndexString));
        } else if (adjustmentType == 2) {
            cmdList.add(cmdCreatorBulgaria().createARTICLE_SURCHARGE_VOID(Long.toString(adjustment), mapVATInfo(vatInfo), departmentListIndexString));
        }
        return cmdList;
    }

    /**
     * Only description, amount, VAT id and preLine are forwarded, so this refund is sent as one
     * unit priced at mfcAmount.
     */
    @Override
    protected java.util.List<EscSequence> preparePrintRecItemRefundCmds(final String description, final long mfcAmount,
                    final int mfcQuantity, final int vatInfo, final long mfcUnitAmount, final String unitName, final String preLine) {
        // "mfcQuantity", "mfcUnitAmount" and "unitName" are ignored
        return preparePrintRecRefundCmds(description, mfcAmount, vatInfo, preLine);
    }

    /**
     * Forwards with preLine set to null, so no free print comes before the return void.
     */
    @Override
    protected java.util.List<EscSequence> preparePrintRecItemRefundVoidCmds(final String description, final long mfcAmount,
                    final int mfcQuantity, final int vatInfo, final long mfcUnitAmount, final String unitName) {
        // "mfcQuantity", "mfcUnitAmount" and "unitName" are ignored
        return preparePrintRecRefundVoidCmds(description, mfcAmount, vatInfo, null);
    }

    @Override
    protected java.util.List<EscSequence> preparePrintRecItemVoidCmds(final String description, final long mfcAmount,
                    final int mfcQuantity, final int vatInfo, final long mfcUnitPrice, final String unitName, final String preLine,
                    final String postLine) {
        final java.util.List<EscSequence> cmdList = new java.util.ArrayList<>();
        if (null != preLine && preLine.length() > 0) {
            cmdList.add(cmdCreatorBulgaria().createFREEPRINT_RESTRICTED(preLine, prepareFiscalReceiptStation()));
        }
        // Unlike preparePrintRecItemCmds, no article list selection is checked; unit price,
        // quantity and VAT id are sent, with an optional preLine before and postLine after as
        // restricted free print.
        cmdList.add(cmdCreatorBulgaria().createARTICLE_VOID(description, Long.toString(mfcUnitPrice), Integer.toString(mfcQuantity), Integer.toString(vatInfo), prepareDepartmentIndex()));
        if (null != postLine && postLine.length() > 0) {
            cmdList.add(cmdCreatorBulgaria().createFREEPRINT_RESTRICTED(postLine, prepareFiscalReceiptStation()));
        }
        return cmdList;
    }

    @Override
    protected java.util.List<EscSequence> preparePrintRecWeightItemRefundCmds(
                    final String description, final long mfcAmount, final int mfcQuantity, final int vatInfo,
                    final long mfcUnitAmount, final String unitName, final String scaleLine, final String preLine) {
        // "unitName" is ignored
        final java.util.List<EscSequence> cmdList = new java.util.ArrayList<>();
        if (null != preLine && preLine.length() > 0) {
            cmdList.add(cmdCreatorBulgaria().createFREEPRINT_RESTRICTED(preLine, prepareFiscalReceiptStation()));
        }
        // The real quantity and unit amount are used here, and scaleLine takes the argument
        // position that preLine has in preparePrintRecRefundCmds, while preLine itself is printed
        // separately first.
        cmdList.add(cmdCreatorBulgaria().createARTICLE_RETURN(description, Long.toString(mfcUnitAmount), Integer.toString(mfcQuantity), Integer.toString(vatInfo), scaleLine, prepareDepartmentIndex()));
        return cmdList;

    }

    /**
     * Returns the pending department index as text and resets it to -1, or returns null when none
     * is pending. A selection is therefore used up by the first command list built after it, even
     * by builders that pass it to several commands.
     */
    private String prepareDepartmentIndex() {
        String departmentListIndexString = null;
        if (departmentListIndex >= 0) {
            departmentListIndexString = Integer.toString(departmentListIndex);
            departmentListIndex = -1;
        }
        return departmentListIndexString;
    }

    @Override
    protected java.util.List<EscSequence> preparePrintRecWeightItemRefundVoidCmds(
                    final String description, final long mfcAmount, final int mfcQuantity, final int vatInfo,
                    final long mfcUnitAmount, final String unitName, final String scaleLine) {
        final java.util.List<EscSequence> cmdList = new java.util.ArrayList<>();
        // Only the return void command is built; scaleLine and unitName are not used.
        cmdList.add(cmdCreatorBulgaria().createARTICLE_RETURN_VOID(description, Long.toString(mfcUnitAmount), Integer.toString(mfcQuantity), Integer.toString(vatInfo), prepareDepartmentIndex()));
        return cmdList;
    }

    @Override
    protected java.util.List<EscSequence> preparePrintRecWeightItemVoidCmds(final String description, final long mfcAmount,
                    final int mfcQuantity, final int vatInfo, final long mfcUnitPrice, final String unitName, final String scaleLine,
                    final String preLine, final String postLine, final long uposUnitPrice) {
        final java.util.List<EscSequence> cmdList = new java.util.ArrayList<>();
        // Works like preparePrintRecItemVoidCmds without a preLine; postLine follows the void.
        cmdList.add(cmdCreatorBulgaria().createARTICLE_VOID(description, Long.toString(mfcUnitPrice), Integer.toString(mfcQuantity), Integer.toString(vatInfo), prepareDepartmentIndex()));
        if (null != postLine && postLine.length() > 0) {
            cmdList.add(cmdCreatorBulgaria().createFREEPRINT_RESTRICTED(postLine, prepareFiscalReceiptStation()));
        }
        return cmdList;
    }

    @Override
    public boolean getCapTrainingMode() throws JposException {
        return true;
    }

    @Override
    protected java.util.List<EscSequence> prepareBeginTrainingCmds() {
        final java.util.List<EscSequence> cmds = new java.util.ArrayList<>(1);
        // A single TRAINING_BEGIN; prepareResetPrinterCmds also ends training when the fiscal
        // status shows training mode.
        cmds.add(cmdCreatorBulgaria().createTRAINING_BEGIN());
        return cmds;
    }

    @Override
    protected java.util.List<EscSequence> prepareEndTrainingCmds()  {
        final java.util.List<EscSequence> cmds = new java.util.ArrayList<>(1);
        cmds.add(cmdCreatorBulgaria().createTRAINING_END());
        return cmds;
    }
}
