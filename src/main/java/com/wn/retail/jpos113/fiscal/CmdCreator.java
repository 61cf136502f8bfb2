package com.wn.retail.jpos113.fiscal;

/**
 * Creates the escape sequences for the commands of the command set. Some commands are offered as overloads
 * with additional optional parameters.
 */
public abstract class CmdCreator extends CmdCreatorBase {
  
   
    /**
     * There is one CommonCmds per creator. As an inner class, it reads this creator's cmdSet each
     * time one of its methods is called.
     */
    protected final CommonCmds commonCmds = new CommonCmds();
    
    /**
     * The given command set becomes the cmdSet that every create method here and in CommonCmds
     * builds from.
     */
    protected CmdCreator(final CmdSet cmdSet) {
        super(cmdSet);
    }

	public final EscSequence createSPECIAL_ALL_VOID() {
		// Commands without parameters are wrapped with no data array, and no assembler is created.
		return new EscSequence(cmdSet.SPECIAL_ALL_VOID);
	}


	/**
	 * This escape call sets the device internal time and date from given parameters.
	 * @param timeDate time and date to set
	 * @param timeZone not used
	 */
	public EscSequence createSET_DATE_TIME(String timeDate, String timeZone) {
        // The data holds TimeDate alone, and timeZone is ignored. The method is not final, so a
        // subclass may replace it.
        CmdAssembler cA = cmdSet.createCmdAssembler(cmdSet.SET_DATE_TIME);
        byte data[] = cA.start().
                insertParameter("TimeDate", timeDate).
                end ();
        return new EscSequence(cmdSet.SET_DATE_TIME,data);
	}

	public final EscSequence createGET_CURRENCY_MODE() {
		return new EscSequence(cmdSet.GET_CURRENCY_MODE);
	}

	public final EscSequence createGET_DATE_TIME() {
		return new EscSequence(cmdSet.GET_DATE_TIME);
	}

	public final EscSequence createGET_MFMEM_LAST_BL_NUM() {
        CmdAssembler cA = cmdSet.createCmdAssembler(cmdSet.GET_MFMEM_LAST_BL_NUM);
        // This command has no parameters but is still built through the assembler. The sequence
        // therefore carries whatever start() and end() produce, unlike the other parameterless
        // getters here, which wrap the command alone.
        byte data[] = cA.start().
                end ();
        return new EscSequence(cmdSet.GET_MFMEM_LAST_BL_NUM,data);
	}

	public final EscSequence createMFC_INFO() {
		return new EscSequence(cmdSet.MFC_INFO);
	}

	/**
	 * This method enables the system extension mode on the port indicated by the given parameter.
	 * @param COMPort the port number to open: 1,2,... for COM1, COM2...; only 1 to 9 are accepted
	 */
	public final EscSequence createMFC_OPEN_D(int COMPort) {
		// The range check keeps the port to one digit, so Integer.toString yields "1" to "9".
		// Zero, negative values and 10 or more throw before any assembler is created.
		if ((COMPort < 1) || (COMPort > 9)) {
			throw new IllegalArgumentException("only COM port number between 1 and 9 supported");
		}
        // The port number has already been checked against the range 1 to 9 at this point.
        CmdAssembler cA = cmdSet.createCmdAssembler(cmdSet.MFC_OPEN_D);
        // the port number is sent twice
        byte data[] = cA.start().
                insertParameter("COMPort", Integer.toString(COMPort)).
                insertParameter("COMPort", Integer.toString(COMPort)).
                end ();
        return new EscSequence(cmdSet.MFC_OPEN_D,data);
	}

	public final EscSequence createMFC_READ_LAST_INTERRUPTED_CMD() {
		return new EscSequence(cmdSet.MFC_READ_LAST_INTERRUPTED_CMD);
	}

	public final EscSequence createMFC_SYNC() {
		return new EscSequence(cmdSet.MFC_SYNC);
	}

	public final EscSequence createMFC_TEST() {
		return new EscSequence(cmdSet.MFC_TEST);
	}

    public EscSequence createMFC_READ_HOST_DATA() {
        return new EscSequence(cmdSet.MFC_READ_HOST_DATA);
    }
    
	public final EscSequence createPRT_INIT() {
		return new EscSequence(cmdSet.PRT_INIT);
	}

	public final EscSequence createPRT_RESET() {
		return new EscSequence(cmdSet.PRT_RESET);
	}

	public EscSequence createREPORT_BLOCK2BLOCK(String FromBlock, String ToBlock) {
        CmdAssembler cA = cmdSet.createCmdAssembler(cmdSet.REPORT_BLOCK2BLOCK);
        byte data[] = cA.start().
                insertParameter("FromBlock", FromBlock).
                insertParameter("ToBlock", ToBlock).
                skipOptional ().
                end ();
        return new EscSequence(cmdSet.REPORT_BLOCK2BLOCK,data);
	}

	public final EscSequence createREPORT_BLOCK2BLOCK(String FromBlock, String ToBlock, String Station) {
        CmdAssembler cA = cmdSet.createCmdAssembler(cmdSet.REPORT_BLOCK2BLOCK);
        byte data[] = cA.start().
                insertParameter("FromBlock", FromBlock).
                insertParameter("ToBlock", ToBlock).
                enterOptional("Station", Station).
                end ();
        return new EscSequence(cmdSet.REPORT_BLOCK2BLOCK,data);
	}

	public EscSequence createREPORT_DATE2DATE(String FromDate, String ToDate) {
        CmdAssembler cA = cmdSet.createCmdAssembler(cmdSet.REPORT_DATE2DATE);
        byte data[] = cA.start().
                insertParameter("FromDate", FromDate).
                insertParameter("ToDate", ToDate).
                skipOptional().
                end();
        return new EscSequence(cmdSet.REPORT_DATE2DATE,data);
	}

	public final EscSequence createREPORT_DATE2DATE(String FromDate, String ToDate, String Station) {
        CmdAssembler cA = cmdSet.createCmdAssembler(cmdSet.REPORT_DATE2DATE);
        byte data[] = cA.start().
                insertParameter("FromDate", FromDate).
                insertParameter("ToDate", ToDate).
                enterOptional("Station", Station).
                end();
        return new EscSequence(cmdSet.REPORT_DATE2DATE,data);
	}

	public EscSequence createREPORT_EOD2EOD(String FromBlock, String ToBlock) {
        CmdAssembler cA = cmdSet.createCmdAssembler(cmdSet.REPORT_EOD2EOD);
        byte data[] = cA.start().
                insertParameter("FromBlock", FromBlock).
                insertParameter("ToBlock", ToBlock).
                skipOptional().
                end ();
        return new EscSequence(cmdSet.REPORT_EOD2EOD,data);
	}

	public final EscSequence createREPORT_EOD2EOD(String FromBlock, String ToBlock, String Station) {
        CmdAssembler cA = cmdSet.createCmdAssembler(cmdSet.REPORT_EOD2EOD);
        byte data[] = cA.start().
                insertParameter("FromBlock", FromBlock).
                insertParameter("ToBlock", ToBlock).
                enterOptional("Station", Station).
                end ();
        return new EscSequence(cmdSet.REPORT_EOD2EOD,data);
	}

	public EscSequence createREPORT_TOTAL_DATE2DATE(String FromDate, String ToDate) {
        CmdAssembler cA = cmdSet.createCmdAssembler(cmdSet.REPORT_TOTAL_DATE2DATE);
        byte data[] = cA.start().
                insertParameter("FromDate", FromDate).
                insertParameter("ToDate", ToDate).
                skipOptional().
                end ();
        return new EscSequence(cmdSet.REPORT_TOTAL_DATE2DATE,data);
	}

	public final EscSequence createREPORT_TOTAL_DATE2DATE(String FromDate, String ToDate, String Station) {
        CmdAssembler cA = cmdSet.createCmdAssembler(cmdSet.REPORT_TOTAL_DATE2DATE);
        byte data[] = cA.start().
                insertParameter("FromDate", FromDate).
                insertParameter("ToDate", ToDate).
                enterOptional("Station", Station).
                end ();
        return new EscSequence(cmdSet.REPORT_TOTAL_DATE2DATE,data);
	}

	public final EscSequence createTEST_DISP_INTERFACE() {
		return new EscSequence(cmdSet.TEST_DISP_INTERFACE);
	}

	public final EscSequence createTEST_GET_BASIC_VERS() {
		return new EscSequence(cmdSet.TEST_GET_BASIC_VERS);
	}

	public final EscSequence createTEST_GET_TKD_INFO() {
		return new EscSequence(cmdSet.TEST_GET_TKD_INFO);
	}

	public final EscSequence createTEST_GET_VERS() {
		return new EscSequence(cmdSet.TEST_GET_VERS);
	}

	public final EscSequence createTEST_MFMEM() {
		return new EscSequence(cmdSet.TEST_MFMEM);
	}

	public final EscSequence createTEST_MFMEM_FORMAT() {
		return new EscSequence(cmdSet.TEST_MFMEM_FORMAT);
	}

	public final EscSequence createTEST_PRINT_SELFTEST() {
		return new EscSequence(cmdSet.TEST_PRINT_SELFTEST);
	}

	
	/**
	 * This test call reads the EPROM of the printer.
	 * @param Address the address to read
	 */
	public final EscSequence createTEST_READ_EPROM(String Address) {
        CmdAssembler cA = cmdSet.createCmdAssembler(cmdSet.TEST_READ_EPROM);
        byte data[] = cA.start().
                insertParameter("Address", Address).
                end ();
        return new EscSequence(cmdSet.TEST_READ_EPROM,data);
	}

	/**
	 * This test call reads one page from fiscal memory of device.
	 * @param MFMEMPage number of the page
	 */
	public final EscSequence createTEST_READ_MFMEM(int MFMEMPage) {
        CmdAssembler cA = cmdSet.createCmdAssembler(cmdSet.TEST_READ_MFMEM);
        byte data[] = cA.start().
                insertParameter("MFMEMPage", Integer.toString(MFMEMPage)).
                end ();
        return new EscSequence(cmdSet.TEST_READ_MFMEM,data);
	}

	/**
	 * This test call reads one block from fiscal memory of device.
	 * @param BlockNo  number of the block
	 */
	public final EscSequence createTEST_READ_MFMEM_BL(int BlockNo) {
        CmdAssembler cA = cmdSet.createCmdAssembler(cmdSet.TEST_READ_MFMEM_BL);
        byte data[] = cA.start().
                insertParameter("BlockNo", Integer.toString(BlockNo)).
                end ();
        return new EscSequence(cmdSet.TEST_READ_MFMEM_BL,data);
	}

	/**
	 * This test call reads one page from the RAM of device.
	 * @param RAMPage  number of the page
	 */
	public final EscSequence createTEST_READ_RAM(int RAMPage) {
        CmdAssembler cA = cmdSet.createCmdAssembler(cmdSet.TEST_READ_RAM);
        byte data[] = cA.start().
                insertParameter("RAMPage", Integer.toString(RAMPage)).
                end ();
        return new EscSequence(cmdSet.TEST_READ_RAM,data);
	}

	/**
	 * This test call reads the realtime clock of the device.
     */
	public final EscSequence createTEST_READ_RTC() {
		return new EscSequence(cmdSet.TEST_READ_RTC);
	}

	public final EscSequence createTEST_SELFTEST() {
		return new EscSequence(cmdSet.TEST_SELFTEST);
	}

    
    
    /**
     * Auxiliary level to hold the common commands.
     */
    protected final class CommonCmds {



        /**
         * This escape call sets four VAT rates in the printer.
         */
        public EscSequence createSET_VATRATES(String rate1,
                String rate2, String rate3, String rate4) {
            final CmdAssembler cA = cmdSet.createCmdAssembler(cmdSet.SET_VATRATES);
            // The three SET_VATRATES overloads share one command and differ only in how many rates
            // they insert: four, five or six. The names run VATRate_1 upward in argument order.
            final byte data[] = cA.start().insertParameter("VATRate_1", rate1).insertParameter(
                    "VATRate_2", rate2).insertParameter("VATRate_3", rate3).insertParameter(
                            "VATRate_4", rate4).end();
            return new EscSequence(cmdSet.SET_VATRATES, data);
        }

        /**
         * This escape call sets five VAT rates in the printer.
         */
        public EscSequence createSET_VATRATES(String rate1,
                String rate2, String rate3, String rate4,
                String rate5) {
            final CmdAssembler cA = cmdSet.createCmdAssembler(cmdSet.SET_VATRATES);
            // Same command as the four-rate form, with VATRate_5 added after VATRate_4.
            final byte data[] = cA.start().insertParameter("VATRate_1", rate1).insertParameter(
                    "VATRate_2", rate2).insertParameter("VATRate_3", rate3).insertParameter(
                    "VATRate_4", rate4).insertParameter("VATRate_5", rate5).end();
            return new EscSequence(cmdSet.SET_VATRATES, data);
        }

        /**
         * This escape call sets six VAT rates in the printer.
         */
        public EscSequence createSET_VATRATES(String rate1,
                String rate2, String rate3, String rate4,
                String rate5, String rate6) {
            final CmdAssembler cA = cmdSet.createCmdAssembler(cmdSet.SET_VATRATES);
            // Same command as the five-rate form, with VATRate_6 added after VATRate_5.
            final byte data[] = cA.start().insertParameter("VATRate_1", rate1).insertParameter(
                    "VATRate_2", rate2).insertParameter("VATRate_3", rate3).insertParameter(
                    "VATRate_4", rate4).insertParameter("VATRate_5", rate5).insertParameter(
                    "VATRate_6", rate6).end();
            return new EscSequence(cmdSet.SET_VATRATES, data);
        }

        /**
         * This escape call sets the receipt header of the printer.
         */
        public EscSequence createSET_HEADER(String header) {
            final CmdAssembler cA = cmdSet.createCmdAssembler(cmdSet.SET_HEADER);
            // The header is inserted as one parameter, unchanged.
            final byte data[] = cA.start().insertParameter("ReceiptHeader", header).end();
            return new EscSequence(cmdSet.SET_HEADER, data);
        }

        public EscSequence createDAY_BEGIN() {
            return new EscSequence(cmdSet.DAY_BEGIN);
        }

        public EscSequence createDAY_END() {
            return new EscSequence(cmdSet.DAY_END);
        }

        public EscSequence createDAY_REPORTX() {
            return new EscSequence(cmdSet.DAY_REPORTX);
        }

        public EscSequence createRECEIPT_BEGIN(String ReceiptType) {
            // This overload sends ReceiptType only and makes no enterOptional or skipOptional
            // call. The two-argument overload always records the Info slot, either entered or
            // skipped.
            final CmdAssembler cA = cmdSet.createCmdAssembler(cmdSet.RECEIPT_BEGIN);
            final byte data[] = cA.start().insertParameter("ReceiptType", ReceiptType).end();
            return new EscSequence(cmdSet.RECEIPT_BEGIN, data);
        }

        /**
         * This escape call starts a new receipt of the given type. The optional info field is only sent if it
         * is not empty.
         */
        public EscSequence createRECEIPT_BEGIN(String ReceiptType, String Info) {
            final CmdAssembler cA = cmdSet.createCmdAssembler(cmdSet.RECEIPT_BEGIN);
            // The steps on cA are split across statements because the Info slot depends on a test.
            // start() must still come first and end() last, and end() returns the assembled bytes.
            cA.start().insertParameter("ReceiptType", ReceiptType);
    		// Null and empty Info are treated alike. Both cause the optional slot to be skipped,
    		// so an empty string is never sent as Info.
    		if ((Info != null) && (Info.length() > 0)) {
    			cA.enterOptional("Info", Info);
    		}
    		else {
    			cA.skipOptional();
    		}
            final byte data[] = cA.end();
            return new EscSequence(cmdSet.RECEIPT_BEGIN, data);
        }

        /**
         * This escape call completes the current receipt.
         */
        public EscSequence createRECEIPT_END() {
            return new EscSequence(cmdSet.RECEIPT_END);
        }

        public EscSequence createRECEIPT_END(String Info) {
            final CmdAssembler cA = cmdSet.createCmdAssembler(cmdSet.RECEIPT_END);
            // With null or empty Info, the result still carries assembler data with the optional
            // slot skipped. That differs from createRECEIPT_END() without arguments, which wraps
            // the command alone with no data.
            cA.start();
    		if ((Info != null) && (Info.length() > 0)) {
    			cA.enterOptional("Info", Info);
    		}
    		else {
    			cA.skipOptional();
    		}
            final byte data[] = cA.end();
            return new EscSequence(cmdSet.RECEIPT_END, data);
        }

        /**
         * This escape call performs a sale with the entered article data. Empty or missing optional parameters
         * are skipped.
         *
         * @param articleName Article name
         * @param singlePrice Unit price of the article
         * @param quantity Quantity of the article
         * @param vatCategory VAT category of the article
         * @param quantityUnit Unit of the quantity, optional
         * @param printLinePre Line which will be printed before the command is executed, optional
         * @param printLinePost Line which will be printed after the command is executed, optional
         */
        public EscSequence createARTICLE_SELL(String articleName,
                String singlePrice, String quantity, String vatCategory,
                String quantityUnit, String printLinePre, String printLinePost) {
            final CmdAssembler cA = cmdSet.createCmdAssembler(cmdSet.ARTICLE_SELL);
            // The four required parameters are inserted before any optional slot is entered or
            // skipped.
            cA.start().insertParameter("ArticleName", articleName).insertParameter(
                    "SinglePrice", singlePrice).insertParameter("Quantity", quantity).insertParameter(
                    "VATCategory", vatCategory);
            // Each optional slot gets exactly one call, either enterOptional or skipOptional.
            // skipOptional carries no name, so a skipped slot is known only by its position. That
            // is why these three checks must stay in this order: QuantityUnit, PrintLinePre,
            // PrintLinePost. Removing a branch would shift every later optional value into the
            // wrong slot.
            if ((quantityUnit != null) && (quantityUnit.length() > 0)) {
                cA.enterOptional("QuantityUnit", quantityUnit);
            }
            else {
                cA.skipOptional();
            }
            // PrintLinePre is optional, and null or empty both skip it. It still occupies the
            // second optional position.
            if ((printLinePre != null) && (printLinePre.length() > 0)) {
                cA.enterOptional("PrintLinePre", printLinePre);
            }
            else {
                cA.skipOptional();
            }
            // PrintLinePost is optional, and null or empty both skip it. It occupies the last
            // optional position.
            if ((printLinePost != null) && (printLinePost.length() > 0)) {
                cA.enterOptional("PrintLinePost", printLinePost);
            }
            else {
                cA.skipOptional();
            }
            final byte data[] = cA.end();
            return new EscSequence(cmdSet.ARTICLE_SELL, data);
        }

        /**
         * This escape call performs a sale of a single article (quantity 1) without optional parameters.
         *
         * @param articleName Article name
         * @param singlePrice Unit price of the article
         * @param vatCategory VAT category of the article
         */
        public EscSequence createARTICLE_SELLOneArticle(String articleName,
                String singlePrice, String vatCategory) {
            final CmdAssembler cA = cmdSet.createCmdAssembler(cmdSet.ARTICLE_SELL);
            final byte data[] = cA.start().insertParameter("ArticleName", articleName).insertParameter(
                    "SinglePrice", singlePrice).insertParameter("Quantity", "1").insertParameter(
                    "VATCategory", vatCategory).skipOptional().skipOptional().skipOptional().end();
            return new EscSequence(cmdSet.ARTICLE_SELL, data);
        }

        public EscSequence createARTICLE_VOID(String articleName,
                String singlePrice, String vatCategory) {
            final CmdAssembler cA = cmdSet.createCmdAssembler(cmdSet.ARTICLE_VOID);
            // ARTICLE_VOID has no optional slots and no Quantity parameter. Only name, price and
            // VAT category are sent.
            final byte data[] = cA.start().insertParameter("ArticleName", articleName).insertParameter(
                    "SinglePrice", singlePrice).insertParameter("VATCategory", vatCategory).end();
            return new EscSequence(cmdSet.ARTICLE_VOID, data);
        }

        /**
         * This escape call performs a discount for an article.
         *
         * @param discountValue Value of the discount
         * @param vatCategory VAT category
         * @param printLinePre Line which will be printed before the command is executed, optional
         */
        public EscSequence createARTICLE_DISCOUNT(String discountValue,
                String vatCategory, String printLinePre) {
            final CmdAssembler cA = cmdSet.createCmdAssembler(cmdSet.ARTICLE_DISCOUNT);
            // The required parameters come first. The single optional PrintLinePre slot follows.
            cA.start().insertParameter("DiscountValue", discountValue).insertParameter(
                    "VATCategory", vatCategory);
            // Null or empty PrintLinePre skips the slot, so an empty line is never sent.
            if ((printLinePre != null) && (printLinePre.length() > 0)) {
                cA.enterOptional("PrintLinePre", printLinePre);
            }
            else {
                cA.skipOptional();
            }
            final byte data[] = cA.end();
            return new EscSequence(cmdSet.ARTICLE_DISCOUNT, data);
        }

        /**
         * This escape call voids a discount for an article.
         *
         * @param DiscountValue Value of the discount
         * @param VATCategory VAT category
         */
        public EscSequence createARTICLE_DISCOUNT_VOID(
                String DiscountValue, String VATCategory) {
            final CmdAssembler cA = cmdSet.createCmdAssembler(cmdSet.ARTICLE_DISCOUNT_VOID);
            // DISCOUNT_VOID takes no PrintLinePre. Only the value and the VAT category are sent.
            final byte data[] = cA.start().insertParameter("DiscountValue", DiscountValue).insertParameter(
                    "VATCategory", VATCategory).end();
            return new EscSequence(cmdSet.ARTICLE_DISCOUNT_VOID, data);
        }

        /**
         * This escape call performs a surcharge for an article.
         *
         * @param SurchargeValue Value of the surcharge
         * @param VATCategory VAT category
         * @param PrintLinePre Line which will be printed before the command is executed, optional
         */
        public EscSequence createARTICLE_SURCHARGE(String SurchargeValue,
                String VATCategory, String PrintLinePre) {
            final CmdAssembler cA = cmdSet.createCmdAssembler(cmdSet.ARTICLE_SURCHARGE);
            // The required parameters come first. The single optional PrintLinePre slot follows.
            cA.start().insertParameter("SurchargeValue", SurchargeValue).insertParameter(
                    "VATCategory", VATCategory);
            // Null or empty PrintLinePre skips the slot, so an empty line is never sent.
            if ((PrintLinePre != null) && (PrintLinePre.length() > 0)) {
                cA.enterOptional("PrintLinePre", PrintLinePre);
            }
            else {
                cA.skipOptional();
            }
            final byte data[] = cA.end();
            return new EscSequence(cmdSet.ARTICLE_SURCHARGE, data);
        }

        /**
         * This escape call voids a surcharge for an article.
         *
         * @param SurchargeValue Value of the surcharge
         * @param VATCategory VAT category
         */
        public EscSequence createARTICLE_SURCHARGE_VOID(String SurchargeValue,
                String VATCategory) {
            final CmdAssembler cA = cmdSet.createCmdAssembler(cmdSet.ARTICLE_SURCHARGE_VOID);
            // SURCHARGE_VOID takes no PrintLinePre. Only the value and the VAT category are sent.
            final byte data[] = cA.start().insertParameter("SurchargeValue", SurchargeValue).insertParameter(
                    "VATCategory", VATCategory).end();
            return new EscSequence(cmdSet.ARTICLE_SURCHARGE_VOID, data);
        }

        /**
         * This escape call performs a return for an article.
         *
         * @param ArticleName Article name
         * @param SinglePrice Unit price of the article
         * @param VATCategory VAT category
         * @param PrintLinePre Line which will be printed before the command is executed, optional
         */
        public EscSequence createARTICLE_RETURN(String ArticleName,
                String SinglePrice, String VATCategory, String PrintLinePre) {
            final CmdAssembler cA = cmdSet.createCmdAssembler(cmdSet.ARTICLE_RETURN);
            cA.start().insertParameter("ArticleName", ArticleName)
                    .insertParameter("SinglePrice", SinglePrice).insertParameter("VATCategory", VATCategory);
            // Null or empty PrintLinePre skips the slot. ArticleName, SinglePrice and VATCategory
            // are always inserted first.
            if ((PrintLinePre != null) && (PrintLinePre.length() > 0)) {
                cA.enterOptional("PrintLinePre", PrintLinePre);
            } 
            else {
                cA.skipOptional();
            }
            final byte data[] = cA.end();
            return new EscSequence(cmdSet.ARTICLE_RETURN, data);
        }

        /**
         * This escape call voids a return of an article.
         * @param ArticleName Article name
         * @param SinglePrice Unit price of the article
         * @param VATCategory VAT category
         */
        public EscSequence createARTICLE_RETURN_VOID(String ArticleName,
                String SinglePrice, String VATCategory) {
            final CmdAssembler cA = cmdSet.createCmdAssembler(cmdSet.ARTICLE_RETURN_VOID);
            // RETURN_VOID takes no PrintLinePre. Name, price and VAT category are sent in that
            // order.
            final byte data[] = cA.start().insertParameter("ArticleName", ArticleName)
                    .insertParameter("SinglePrice", SinglePrice)
                        .insertParameter("VATCategory", VATCategory)
                            .end();
            return new EscSequence(cmdSet.ARTICLE_RETURN_VOID, data);
        }

        /**
         * This escape call sets the line data for a subtotal line of the current receipt.
         *
         * @param PrintLinePost Line which will be printed after the command is executed, optional
         */
        public EscSequence createSUBTOTAL_LINE(String PrintLinePost) {
            final CmdAssembler cA = cmdSet.createCmdAssembler(cmdSet.SUBTOTAL_LINE);
            // SUBTOTAL_LINE has no required parameter, so the optional PrintLinePost slot directly
            // follows start().
            cA.start();
            // Null or empty PrintLinePost skips the slot.
            if ((PrintLinePost != null) && (PrintLinePost.length() > 0)) {
                cA.enterOptional("PrintLinePost", PrintLinePost);
            }
            else {
               cA.skipOptional();
            }
            final byte data[] = cA.end();
            return new EscSequence(cmdSet.SUBTOTAL_LINE, data);
        }

        /**
         * This escape call performs a discount for the overall sum of the current receipt.
         *
         * @param DiscountValue Value of discount in character format.
         * @param PrintLinePre Line which will be printed before the command is executed, optional
         */
        public EscSequence createSUBTOTAL_DISCOUNT(String DiscountValue,
                String PrintLinePre) {
            final CmdAssembler cA = cmdSet.createCmdAssembler(cmdSet.SUBTOTAL_DISCOUNT);
            cA.start()
                .insertParameter("DiscountValue", DiscountValue);
            // Null or empty PrintLinePre skips the slot after DiscountValue.
            if ((PrintLinePre != null) && (PrintLinePre.length() > 0)) {
                cA.enterOptional("PrintLinePre", PrintLinePre);
            }
            else {
                cA.skipOptional();
            }
            final byte data[] = cA.end();
            return new EscSequence(cmdSet.SUBTOTAL_DISCOUNT, data);
        }

        /**
         * This escape call voids a discount for the overall sum of the current receipt.
         * @param DiscountValue Value of discount in character format.
         */
        public EscSequence createSUBTOTAL_DISCOUNT_VOID(String DiscountValue) {
            final CmdAssembler cA = cmdSet.createCmdAssembler(cmdSet.SUBTOTAL_DISCOUNT_VOID);
            // SUBTOTAL_DISCOUNT_VOID takes only DiscountValue, with no optional slot.
            final byte data[] = cA.start()
                .insertParameter("DiscountValue", DiscountValue)
                .end();
            return new EscSequence(cmdSet.SUBTOTAL_DISCOUNT_VOID, data);
        }

        /**
         * This escape call performs a surcharge for the overall sum of the current receipt.
         *
         * @param SurchargeValue Value of surcharge in character format.
         * @param PrintLinePre Line which will be printed before the command is executed, optional
         */
        public EscSequence createSUBTOTAL_SURCHARGE(String SurchargeValue,
                String PrintLinePre) {
            final CmdAssembler cA = cmdSet.createCmdAssembler(cmdSet.SUBTOTAL_SURCHARGE);
            cA.start().insertParameter("SurchargeValue", SurchargeValue);
            // Null or empty PrintLinePre skips the slot after SurchargeValue.
            if ((PrintLinePre != null) && (PrintLinePre.length() > 0)) {
                cA.enterOptional("PrintLinePre", PrintLinePre);
            }
            else {
                cA.skipOptional();
            }
            final byte data[] = cA.end();
            return new EscSequence(cmdSet.SUBTOTAL_SURCHARGE, data);
        }

        /**
         * This escape call voids a surcharge for the overall sum of the current receipt.
         * @param SurchargeValue Value of surcharge in character format.
         */
        public EscSequence createSUBTOTAL_SURCHARGE_VOID(String SurchargeValue) {
            final CmdAssembler cA = cmdSet.createCmdAssembler(cmdSet.SUBTOTAL_SURCHARGE_VOID);
            // SUBTOTAL_SURCHARGE_VOID takes only SurchargeValue, with no optional slot.
            final byte data[] = cA.start().insertParameter("SurchargeValue", SurchargeValue).end();
            return new EscSequence(cmdSet.SUBTOTAL_SURCHARGE_VOID, data);
        }

        /**
         * This escape call sets the line data for a total line of the current receipt.
         * @param TotalValue Value of sum in character format.
         * @param PrintLinePost Line which will be printed after the command is executed, optional
         */
        public EscSequence createTOTAL_LINE(String TotalValue,
                String PrintLinePost) {
            final CmdAssembler cA = cmdSet.createCmdAssembler(cmdSet.TOTAL_LINE);
            cA.start().insertParameter("TotalValue", TotalValue);
            // Null or empty PrintLinePost skips the slot after TotalValue.
            if ((PrintLinePost != null) && (PrintLinePost.length() > 0)) {
                cA.enterOptional("PrintLinePost", PrintLinePost);
            } else {
                cA.skipOptional();
            }
            final byte data[] = cA.end();
            return new EscSequence(cmdSet.TOTAL_LINE, data);
        }

        /**
         * This escape call sets the line data for a total line of the current receipt.
         * @param TotalValue Value of sum in character format.
         */
        public EscSequence createTOTAL_LINE(String TotalValue) {
            final CmdAssembler cA = cmdSet.createCmdAssembler(cmdSet.TOTAL_LINE);
            // This overload inserts TotalValue only and makes no enterOptional or skipOptional
            // call. The two-argument overload always records the PrintLinePost slot, either
            // entered or skipped.
            final byte data[] = cA.start().insertParameter("TotalValue", TotalValue).end();
            return new EscSequence(cmdSet.TOTAL_LINE, data);
        }

        /**
         * The tender function prints the amount of money paid by the customer.
         * 
         * @param TenderValue
         *            Value of tender in character format.
         * @param PrintLine
         *            Line which will be printed on receipt, optional.
         */
        public EscSequence createTENDER_LINE(String TenderValue, String PrintLine) {
            final CmdAssembler cA = cmdSet.createCmdAssembler(cmdSet.TENDER_LINE);
            cA.start().insertParameter("TenderValue", TenderValue);
            
            // Null or empty PrintLine skips the slot after TenderValue.
            if ((PrintLine != null) && (PrintLine.length() > 0)) {
                cA.enterOptional("PrintLine", PrintLine);
            }
            else {
                cA.skipOptional();
            }
            // end() is called inline here, so the returned bytes go straight into the sequence,
            // and the assembler is not used again.
            return new EscSequence(cmdSet.TENDER_LINE, cA.end());
        }

        
        public EscSequence createTENDER_VOID(String TenderValue, String PrintLine) {
            final CmdAssembler cA = cmdSet.createCmdAssembler(cmdSet.TENDER_VOID);
            cA.start()
            		.insertParameter("TenderValue", TenderValue);
            
            // Null or empty PrintLine skips the slot after TenderValue, the same rule as
            // createTENDER_LINE.
            if ((PrintLine != null) && (PrintLine.length() > 0)) {
                cA.enterOptional("PrintLine", PrintLine);
            }
            else {
                cA.skipOptional();
            }
            // end() is called inline here, so the returned bytes go straight into the sequence,
            // and the assembler is not used again.
            return new EscSequence(cmdSet.TENDER_VOID, cA.end());
        }
        
        
        
        /**
         * This escape call prints the given text or graphic on the given station.
         *
         * @param Station Station ID where the text will be printed.
         * @param PrintLineOrGraphic Print line or graphic to print.
         */
        public EscSequence createFREEPRINT_NORMAL(String Station,
                String PrintLineOrGraphic) {
            final CmdAssembler cA = cmdSet.createCmdAssembler(cmdSet.FREEPRINT_NORMAL);
            // Both parameters are required and passed on unchanged. A graphic is sent through the
            // same PrintLineOrGraphic parameter as text.
            final byte data[] = cA.start().insertParameter("Station", Station)
                .insertParameter("PrintLineOrGraphic", PrintLineOrGraphic).end();
            return new EscSequence(cmdSet.FREEPRINT_NORMAL, data);
        }

        /**
         * This escape call prints the given text on the given station in restricted mode.
         * 
         * @param Station Station ID where the text will be printed.
         * @param PrintLine Print line to printout.
         */
        public EscSequence createFREEPRINT_RESTRICTED(String Station, String PrintLine) {
            final CmdAssembler cA = cmdSet.createCmdAssembler(cmdSet.FREEPRINT_RESTRICTED);
            // Both parameters are required and passed on unchanged. There is no optional slot.
            final byte data[] = cA.start().insertParameter("Station", Station)
                    .insertParameter("PrintLine", PrintLine).end();
            return new EscSequence(cmdSet.FREEPRINT_RESTRICTED, data);
        }

        /**
         * This escape call restarts command interpretation.
         */
        public EscSequence createSPECIAL_CMD_RESTART() {
            return new EscSequence(cmdSet.SPECIAL_CMD_RESTART);
        }

        /**
         * This escape call prints a trailer line for the receipt.
         */
        public EscSequence createSPECIAL_PRINT_TRAILER() {
            return new EscSequence(cmdSet.SPECIAL_PRINT_TRAILER);
        }

        /**
         * This escape call requests the VAT amounts of the day.
         */
        public EscSequence createGET_DAY_VAT_AMOUNT() {
            return new EscSequence(cmdSet.GET_DAY_VAT_AMOUNT);
        }

        /**
         * This escape call requests the grand VAT amounts.
         */
        public EscSequence createGET_GRAND_VAT_AMOUNT() {
            return new EscSequence(cmdSet.GET_GRAND_VAT_AMOUNT);
        }

        /**
         * This message returns grand total of fiscal receipt counter.
         */
        public EscSequence createGET_GRAND_FISCAL_CNT() {
            return new EscSequence(cmdSet.GET_GRAND_FISCAL_CNT);
        }

        /**
         * This escape call returns the VAT rates programmed in the printer.
         */
        public EscSequence createGET_VAT_RATES() {
            return new EscSequence(cmdSet.GET_VAT_RATES);
        }

        /**
         * This escape call gets the state of the device button selected by <i>GetIndex</i>.
         */
        public EscSequence createGET_BUTTON(String GetIndex) {
            final CmdAssembler cA = cmdSet.createCmdAssembler(cmdSet.GET_BUTTON);
            // GetIndex is passed on as the caller's string, without conversion or checks.
            final byte data[] = cA.start().insertParameter("GetIndex", GetIndex).end();
            return new EscSequence(cmdSet.GET_BUTTON, data);
        }

        /**
         * This escape call returns the VAT amounts of the current receipt.
         */
        public EscSequence createGET_RECEIPT_VAT_AMOUNT() {
            return new EscSequence(cmdSet.GET_RECEIPT_VAT_AMOUNT);
        }

        /**
         * This escape call returns the date of the first receipt.
         */
        public EscSequence createGET_DATE_FIRST_RECEIPT() {
            return new EscSequence(cmdSet.GET_DATE_FIRST_RECEIPT);
        }

        /**
         * This escape call returns the number of receipts.
         */
        public EscSequence createGET_RECEIPT_CNT() {
            return new EscSequence(cmdSet.GET_RECEIPT_CNT);
        }

        /**
         * This escape call prints a header line and cuts the receipt.
         */
        public EscSequence createSPECIAL_PRINT_HEADER_CUT() {
            return new EscSequence(cmdSet.SPECIAL_PRINT_HEADER_CUT);
        }

        public EscSequence createNONFISCAL_BEGIN() {
            return new EscSequence(cmdSet.NONFISCAL_BEGIN);
        }

        public EscSequence createNONFISCAL_END() {
            return new EscSequence(cmdSet.NONFISCAL_END);
        }

        public EscSequence createTRAINING_BEGIN() {
            return new EscSequence(cmdSet.TRAINING_BEGIN);
        }

        public EscSequence createTRAINING_END() {
            return new EscSequence(cmdSet.TRAINING_END);
        }

        /**
         * This escape call returns the grand brutto sales amounts.
         */
        public EscSequence createGET_GRAND_BRUTTO_SALES() {
            return new EscSequence(cmdSet.GET_GRAND_BRUTTO_SALES);
        }

        /**
         * This escape call returns the brutto sales amounts of the actual day.
         */
        public EscSequence createGET_DAY_BRUTTO_SALES() {
            return new EscSequence(cmdSet.GET_DAY_BRUTTO_SALES);
        }

        /**
         * This escape call prints a total report between the given end of day blocks.
         */
        public EscSequence createREPORT_TOTAL_EOD2EOD(String FromBlock, String ToBlock) {
            final CmdAssembler cA = cmdSet.createCmdAssembler(cmdSet.REPORT_TOTAL_EOD2EOD);
            // Skips the Station slot. The three-argument overload below enters it instead, even
            // when Station is null or empty.
            final byte data[] = cA.start().insertParameter("FromBlock", FromBlock).insertParameter(
                    "ToBlock", ToBlock).skipOptional().end();
            return new EscSequence(cmdSet.REPORT_TOTAL_EOD2EOD, data);
        }

        public EscSequence createREPORT_TOTAL_EOD2EOD(String FromBlock, String ToBlock, String Station) {
        	final CmdAssembler cA = cmdSet.createCmdAssembler(cmdSet.REPORT_TOTAL_EOD2EOD);
            // Station is entered even when null or empty. The two-argument overload above skips
            // the slot instead.
            final byte data[] = cA.start().insertParameter("FromBlock", FromBlock).insertParameter(
                    "ToBlock", ToBlock).enterOptional("Station", Station).end();
            return new EscSequence(cmdSet.REPORT_TOTAL_EOD2EOD, data);
        }

        /**
         * This escape call returns the number of fiscal receipts of the day.
         */
        public EscSequence createGET_DAY_FISCAL_CNT() {
            return new EscSequence(cmdSet.GET_DAY_FISCAL_CNT);
        }

        /**
         * This escape call returns the day totalizer.
         */
        public EscSequence createGET_DAY_TOTALIZER() {
            return new EscSequence(cmdSet.GET_DAY_TOTALIZER);
        }

        /**
         * This escape call returns total number of fiscal memory blocks.
         */
        public EscSequence createGET_MFMEM_CNT() {
            return new EscSequence(cmdSet.GET_MFMEM_CNT);
        }

        /**
         * This escape call returns the date of last block saved in fiscal memory.
         */
        public EscSequence createGET_MFMEM_LAST_BL_DATE() {
            return new EscSequence(cmdSet.GET_MFMEM_LAST_BL_DATE);
        }

        /**
         * This escape call returns the address of last block saved in fiscal memory.
         */
        public final EscSequence createGET_MFMEM_LAST_LOGICAL_BL_NUM() {
            // This method sends the GET_MFMEM_LAST_BLOCK_ADDRESS command of the set, which is the
            // command the description above refers to. The command set is reached through cmdSet()
            // here, not through the field.
            return new EscSequence(cmdSet().GET_MFMEM_LAST_BLOCK_ADDRESS);
        }

        /**
         * This escape call returns the brutto sales amounts of actual receipt.
         */
        public EscSequence createGET_RECEIPT_BRUTTO_SALES() {
            return new EscSequence(cmdSet.GET_RECEIPT_BRUTTO_SALES);
        }

        /**
         * This escape call returns the totalizer of actual receipt.
         */
        public EscSequence createGET_RECEIPT_TOTALIZER() {
            return new EscSequence(cmdSet.GET_RECEIPT_TOTALIZER);
        }

        /**
         * This escape call returns the list of errors.
         */
        public EscSequence createGET_ERROR_LIST() {
            // The command set is reached through cmdSet() here, not through the cmdSet field used
            // by most other methods.
            return new EscSequence(cmdSet().GET_ERROR_LIST);
        }

        /**
         * This escape call returns the version of the printer software.
         */
        public EscSequence createGET_VERSION() {
            return new EscSequence(cmdSet().GET_VERSION);
        }

        /**
         * This escape call returns state information of the device fiscal memory.
         */
        public EscSequence createGET_TKD_INFO() {
            return new EscSequence(cmdSet().GET_TKD_INFO);
        }

        /**
         * This escape call returns the serial number of the device.
         */
        public EscSequence createGET_SNO_NUMBER() {
            return new EscSequence(cmdSet().GET_SNO_NUMBER);
        }

        /**
         * Gets the status of the connected external device.
         */
        public EscSequence createMFC_STATUS() {
            return new EscSequence(cmdSet().MFC_STATUS);
        }

        /**
         * Gets information about the connected external device selected by <i>GetIndex</i>.
         */
        public EscSequence createGET_DEVICE_CONNECTED(int GetIndex) {
            final CmdAssembler cA = cmdSet.createCmdAssembler(cmdSet.GET_DEVICE_CONNECTED);
            // GetIndex is an int here and is converted to decimal text, for example 2 becomes "2".
            // createGET_BUTTON instead takes GetIndex as a String and passes it on unchanged.
            final byte data[] = cA.start().insertParameter("GetIndex", Integer.toString(GetIndex)).end();
            return new EscSequence(cmdSet.GET_DEVICE_CONNECTED, data);
        }

    
    
    }  // end of CommonCmds

    
    
}
