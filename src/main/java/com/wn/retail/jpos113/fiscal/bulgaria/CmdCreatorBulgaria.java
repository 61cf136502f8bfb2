/*
 * Builds the EscSequence objects sent to a Bulgarian fiscal printer, with one factory method per
 * command. Each method with parameters asks cmdSet() for a CmdAssembler bound to the command id
 * and calls start(). It then feeds the values in the fixed order the method lists them, and wraps
 * the result of end() with the same id in a new EscSequence. Optional values go through
 * enterOptional when present and skipOptional when absent, so each optional slot gets exactly one
 * call whichever branch runs. Commands without arguments wrap the bare id, and many query and mode
 * commands are handed to the inherited commonCmds builder. Free text passes through
 * mapToOEMCodepage or the UPOS escape replacer first, while indexes, amounts and categories go in
 * unchanged.
 */
package com.wn.retail.jpos113.fiscal.bulgaria;

import com.wn.retail.jpos113.fiscal.CmdAssembler;
import com.wn.retail.jpos113.fiscal.CmdCreator;
import com.wn.retail.jpos113.fiscal.EscSequence;

/**
 * Command creator for Bulgaria fiscal printer commands.
 *
 */
abstract class CmdCreatorBulgaria extends CmdCreator {


	/**
	 * The command set handed up to CmdCreator is what cmdSet() returns throughout this class. It
	 * supplies every command id, the assemblers and the OEM code page mapping, so all commands
	 * built here come from that one set.
	 */
	public CmdCreatorBulgaria (final CmdSetBulgaria cmdSet) {
		super(cmdSet);
	}


	/**
	 * Builds SET_VATRATES with all eight rate strings as mandatory parameters, inserted in order
	 * from rate 1 to rate 8. There is no optional handling, so every one of the eight arguments is
	 * inserted, whatever its value.
	 */
	EscSequence createSET_VATRATES(final String VATRate1, final String VATRate2, final String VATRate3, final String VATRate4,
			final String VATRate5, final String VATRate6, final String VATRate7, final String VATRate8) {
		final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().SET_VATRATES);
		return new EscSequence(cmdSet().SET_VATRATES,
				assembler.start()
						.insertParameter("VATRate1", VATRate1)
						.insertParameter("VATRate2", VATRate2)
						.insertParameter("VATRate3", VATRate3)
						.insertParameter("VATRate4", VATRate4)
						.insertParameter("VATRate5", VATRate5)
						.insertParameter("VATRate6", VATRate6)
						.insertParameter("VATRate7", VATRate7)
						.insertParameter("VATRate8", VATRate8)
						.end()
		);
	}

	
	EscSequence createSET_HEADER(final String ReceiptHeaderLine1, final String ReceiptHeaderLine2, final String ReceiptHeaderLine4,
			final String ReceiptHeaderLine5, final String ReceiptHeaderLine6) {
		final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().SET_HEADER);
		assembler.start()
				.insertParameter("ReceiptHeaderLine1", uposEscapeSeqReplacer().replace(ReceiptHeaderLine1))
				.insertParameter("ReceiptHeaderLine2", uposEscapeSeqReplacer().replace(ReceiptHeaderLine2));
		if (ReceiptHeaderLine4 != null) {
			assembler.enterOptional("ReceiptHeaderLine4", uposEscapeSeqReplacer().replace(ReceiptHeaderLine4));
		} else {
			assembler.skipOptional();
		}
		if (ReceiptHeaderLine5 != null) {
			assembler.enterOptional("ReceiptHeaderLine5", uposEscapeSeqReplacer().replace(ReceiptHeaderLine5));
		} else {
			assembler.skipOptional();
		}
		if (ReceiptHeaderLine6 != null) {
			assembler.enterOptional("ReceiptHeaderLine6", uposEscapeSeqReplacer().replace(ReceiptHeaderLine6));
		} else {
			assembler.skipOptional();
		}
		// end() runs only after all three optional decisions, so the finished payload reflects
		// every slot choice made above.
		return new EscSequence(cmdSet().SET_HEADER, assembler.end());
	}

	
	/**
	 * Inserts an article entry at ArticleListIndex. Only ArticleName is mapped to the OEM code
	 * page; the price and the VAT category go in exactly as passed.
	 */
	EscSequence createSET_ARTICLE_LIST(final String ArticleListIndex, final String ArticleName, final String SinglePrice, final String VATCategory) {
		final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().SET_ARTICLE_LIST);
		return new EscSequence(cmdSet().SET_ARTICLE_LIST,
				assembler.start()
						.insertParameter("ArticleListIndex", ArticleListIndex)
						.insertParameter("ArticleName", cmdSet().mapToOEMCodepage(ArticleName))
						.insertParameter("SinglePrice", SinglePrice)
						.insertParameter("VATCategory", VATCategory)
						.end()
		);
	}

	
	/**
	 * The void command for the article list is addressed by the list index alone, with no name,
	 * price or category.
	 */
	EscSequence createSET_ARTICLE_LIST_VOID(final String ArticleListIndex) {
		final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().SET_ARTICLE_LIST_VOID);
		return new EscSequence(cmdSet().SET_ARTICLE_LIST_VOID,
				assembler.start()
						.insertParameter("ArticleListIndex", ArticleListIndex)
						.end()
		);
	}

	
	/**
	 * Carries just the index and a new SinglePrice. Unlike createSET_ARTICLE_LIST, it has no name
	 * or VAT category.
	 */
	EscSequence createSET_ARTICLE_LIST_PRICE(final String ArticleListIndex, final String SinglePrice) {
		final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().SET_ARTICLE_LIST_PRICE);
		return new EscSequence(cmdSet().SET_ARTICLE_LIST_PRICE,
				assembler.start()
						.insertParameter("ArticleListIndex", ArticleListIndex)
						.insertParameter("SinglePrice", SinglePrice)
						.end()
		);
	}

	
	/**
	 * The department's name is inserted under the key ArticleName, the same key the article list
	 * uses, and is OEM-mapped in the same way.
	 */
	EscSequence createSET_DEPARTMENT_LIST(final String DepartmentListIndex, final String ArticleName, final String VATCategory) {
		final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().SET_DEPARTMENT_LIST);
		return new EscSequence(cmdSet().SET_DEPARTMENT_LIST,
				assembler.start()
						.insertParameter("DepartmentListIndex", DepartmentListIndex)
						.insertParameter("ArticleName", cmdSet().mapToOEMCodepage(ArticleName))
						.insertParameter("VATCategory", VATCategory)
						.end()
		);
	}

	
	/**
	 * The department void command is addressed by its list index alone.
	 */
	EscSequence createSET_DEPARTMENT_LIST_VOID(final String DepartmentListIndex) {
		final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().SET_DEPARTMENT_LIST_VOID);
		return new EscSequence(cmdSet().SET_DEPARTMENT_LIST_VOID,
				assembler.start()
						.insertParameter("DepartmentListIndex", DepartmentListIndex)
						.end()
		);
	}

	
	/**
	 * RangeStart and RangeEnd are inserted as passed, and this method makes no check on how the
	 * two relate.
	 */
	EscSequence createSET_INVRANGE(final String RangeStart, final String RangeEnd) {
		final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().SET_INVRANGE);
		return new EscSequence(cmdSet().SET_INVRANGE,
				assembler.start()
						.insertParameter("RangeStart", RangeStart)
						.insertParameter("RangeEnd", RangeEnd)
						.end()
		);
	}

	
	/**
	 * Commands without parameters skip the assembler entirely: the EscSequence is built from the
	 * command id alone.
	 */
	EscSequence createGET_INVRANGE() {
		return new EscSequence(cmdSet().GET_INVRANGE);
	}

	
	/**
	 * The article list query takes the index as its only mandatory parameter.
	 */
	EscSequence createGET_ARTICLE_LIST(final String ArticleListIndex) {
		final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().GET_ARTICLE_LIST);
		return new EscSequence(cmdSet().GET_ARTICLE_LIST,
				assembler.start()
						.insertParameter("ArticleListIndex", ArticleListIndex)
						.end()
		);
	}

	
	/**
	 * The department list query takes the department index as its only mandatory parameter.
	 */
	EscSequence createGET_DEPARTMENT_LIST(final String DepartmentListIndex) {
		final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().GET_DEPARTMENT_LIST);
		return new EscSequence(cmdSet().GET_DEPARTMENT_LIST,
				assembler.start()
						.insertParameter("DepartmentListIndex", DepartmentListIndex)
						.end()
		);
	}

	
	/**
	 * The designator text is OEM-mapped before insertion, like the other name fields in this
	 * class.
	 */
	EscSequence createSET_SNO_DESIGNATOR(final String SNODesignator) {
		final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().SET_SNO_DESIGNATOR);
		return new EscSequence(cmdSet().SET_SNO_DESIGNATOR,
				assembler.start()
						.insertParameter("SNODesignator", cmdSet().mapToOEMCodepage(SNODesignator))
						.end()
		);
	}

	
	/**
	 * DAY_BEGIN carries no parameters, so only its id is wrapped.
	 */
	EscSequence createDAY_BEGIN() {
		return new EscSequence(cmdSet().DAY_BEGIN);
	}

	
	/**
	 * ReportType is the only slot, and it is optional. Null gives start, skipOptional, end, so
	 * DAY_END is sent with no report type. A non-null value, even an empty one, is entered
	 * unmapped.
	 */
	EscSequence createDAY_END(final String ReportType) {
		final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().DAY_END);
		assembler.start();
		if (ReportType != null) {
			assembler.enterOptional("ReportType", ReportType);
		} else {
			assembler.skipOptional();
		}
		return new EscSequence(cmdSet().DAY_END, assembler.end());
	}

	
	/**
	 * Built on the DAY_REPORTX id, with the same optional ReportType handling as createDAY_END.
	 */
	EscSequence createDAY_XREPORT(final String ReportType) {
		final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().DAY_REPORTX);
		assembler.start();
		if (ReportType != null) {
			assembler.enterOptional("ReportType", ReportType);
		} else {
			assembler.skipOptional();
		}
		return new EscSequence(cmdSet().DAY_REPORTX, assembler.end());
	}

	
	/**
	 * ReceiptType is mandatory and is inserted without any mapping.
	 */
	EscSequence createRECEIPT_BEGIN (final String ReceiptType) {
		final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().RECEIPT_BEGIN);
		return new EscSequence(cmdSet().RECEIPT_BEGIN,
				assembler.start()
						.insertParameter("ReceiptType", ReceiptType)
						.end()
		);
	}

	
	/**
	 * This parameterless overload sends RECEIPT_END, while the six-argument overload below sends
	 * RECEIPT_END_INVOICE. The overload a caller picks therefore decides which command id goes
	 * out.
	 */
	EscSequence createRECEIPT_END () {
		return new EscSequence(cmdSet().RECEIPT_END);
	}

	
	/**
	 * Builds RECEIPT_END_INVOICE with Name, Address, City and IDNumber first, then the optional
	 * VATNumber slot, then ResponsiblePerson as a mandatory value. None of these customer fields
	 * is OEM-mapped or escape-replaced.
	 */
	EscSequence createRECEIPT_END (final String Name, final String Address, final String City,
			final String IDNumber, final String VATNumber, final String ResponsiblePerson) {
		final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().RECEIPT_END_INVOICE);
		assembler.start()
				.insertParameter("Name", Name)
				.insertParameter("Address", Address)
				.insertParameter("City", City)
				.insertParameter("IDNumber", IDNumber);
		// VATNumber is the one optional value in this class that is also skipped when empty. Both
		// null and "" lead to skipOptional, while "123456789" is entered.
		if (VATNumber == null || VATNumber.length() <= 0) {
			assembler.skipOptional();
		} else {
			assembler.enterOptional("VATNumber", VATNumber);
		}
		// ResponsiblePerson is inserted only after the optional decision, so it always follows the
		// VATNumber slot whichever branch ran.
		assembler.insertParameter("ResponsiblePerson", ResponsiblePerson);
		return new EscSequence(cmdSet().RECEIPT_END_INVOICE, assembler.end());
	}

	
	/**
	 * Builds ARTICLE_SELL from four mandatory values (name, price, VAT category, quantity)
	 * followed by three optional slots: PrintLinePre, PrintLinePost and DepartmentListIndex.
	 */
	EscSequence createARTICLE_SELL (final String ArticleName, final String SinglePrice, final String VATCategory,
			final String Quantity, final String PrintLinePre, final String PrintLinePost,
			final String DepartmentListIndex) {
		final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().ARTICLE_SELL);
		assembler.start()
				.insertParameter("ArticleName", cmdSet().mapToOEMCodepage(ArticleName))
				.insertParameter("SinglePrice", SinglePrice)
				.insertParameter("VATCategory", VATCategory)
				.insertParameter("Quantity", Quantity);
		// With PrintLinePre null, PrintLinePost "Promo" and DepartmentListIndex null, the calls
		// are skip, enter PrintLinePost, skip. Present print lines are OEM-mapped; the department
		// index never is.
		if (PrintLinePre != null) {
			assembler.enterOptional("PrintLinePre", cmdSet().mapToOEMCodepage(PrintLinePre));
		} else {
			assembler.skipOptional();
		}
		if (PrintLinePost != null) {
			assembler.enterOptional("PrintLinePost", cmdSet().mapToOEMCodepage(PrintLinePost));
		} else {
			assembler.skipOptional();
		}
		if (DepartmentListIndex != null) {
			assembler.enterOptional("DepartmentListIndex", DepartmentListIndex);
		} else {
			assembler.skipOptional();
		}
		return new EscSequence(cmdSet().ARTICLE_SELL, assembler.end());
	}

	
	/**
	 * The mandatory order here is name, price, Quantity, then VATCategory, whereas
	 * createARTICLE_SELL inserts VATCategory before Quantity. Callers must pass arguments in this
	 * method's own order.
	 */
	EscSequence createARTICLE_VOID (final String ArticleName, final String SinglePrice, final String Quantity,
			final String VATCategory, final String DepartmentListIndex) {
		final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().ARTICLE_VOID);
		assembler.start()
				.insertParameter("ArticleName", cmdSet().mapToOEMCodepage(ArticleName))
				.insertParameter("SinglePrice", SinglePrice)
				.insertParameter("Quantity", Quantity)
				.insertParameter("VATCategory", VATCategory);
		if (DepartmentListIndex != null) {
			assembler.enterOptional("DepartmentListIndex", DepartmentListIndex);
		} else {
			assembler.skipOptional();
		}
		return new EscSequence(cmdSet().ARTICLE_VOID, assembler.end());
	}

	
	/**
	 * DiscountValue and VATCategory are mandatory. The optional slots are PrintLinePre and then
	 * DepartmentListIndex, with no PrintLinePost slot.
	 */
	EscSequence createARTICLE_DISCOUNT (final String DiscountValue, final String VATCategory, final String PrintLinePre,
			final String DepartmentListIndex) {
		final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().ARTICLE_DISCOUNT);
		assembler.start()
				.insertParameter("DiscountValue", DiscountValue)
				.insertParameter("VATCategory", VATCategory);
		if (PrintLinePre != null) {
			assembler.enterOptional("PrintLinePre", cmdSet().mapToOEMCodepage(PrintLinePre));
		} else {
			assembler.skipOptional();
		}
		if (DepartmentListIndex != null) {
			assembler.enterOptional("DepartmentListIndex", DepartmentListIndex);
		} else {
			assembler.skipOptional();
		}
		return new EscSequence(cmdSet().ARTICLE_DISCOUNT, assembler.end());
	}

	
	/**
	 * Only DepartmentListIndex is optional here; the void variant has no print line slot.
	 */
	EscSequence createARTICLE_DISCOUNT_VOID (final String DiscountValue, final String VATCategory,
			final String DepartmentListIndex) {
		final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().ARTICLE_DISCOUNT_VOID);
		assembler.start()
				.insertParameter("DiscountValue", DiscountValue)
				.insertParameter("VATCategory", VATCategory);
		if (DepartmentListIndex != null) {
			assembler.enterOptional("DepartmentListIndex", DepartmentListIndex);
		} else {
			assembler.skipOptional();
		}
		return new EscSequence(cmdSet().ARTICLE_DISCOUNT_VOID, assembler.end());
	}

	
	/**
	 * Mirrors createARTICLE_DISCOUNT slot for slot, but the amount is keyed SurchargeValue and the
	 * command id differs.
	 */
	EscSequence createARTICLE_SURCHARGE (final String SurchargeValue, final String VATCategory, final String PrintLinePre,
			final String DepartmentListIndex) {
		final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().ARTICLE_SURCHARGE);
		assembler.start()
				.insertParameter("SurchargeValue", SurchargeValue)
				.insertParameter("VATCategory", VATCategory);
		if (PrintLinePre != null) {
			assembler.enterOptional("PrintLinePre", cmdSet().mapToOEMCodepage(PrintLinePre));
		} else {
			assembler.skipOptional();
		}
		if (DepartmentListIndex != null) {
			assembler.enterOptional("DepartmentListIndex", DepartmentListIndex);
		} else {
			assembler.skipOptional();
		}
		return new EscSequence(cmdSet().ARTICLE_SURCHARGE, assembler.end());
	}

	
	/**
	 * Mirrors createARTICLE_DISCOUNT_VOID, with the amount keyed SurchargeValue.
	 */
	EscSequence createARTICLE_SURCHARGE_VOID (final String SurchargeValue, final String VATCategory,
			final String DepartmentListIndex) {
		final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().ARTICLE_SURCHARGE_VOID);
		assembler.start()
				.insertParameter("SurchargeValue", SurchargeValue)
				.insertParameter("VATCategory", VATCategory);
		if (DepartmentListIndex != null) {
			assembler.enterOptional("DepartmentListIndex", DepartmentListIndex);
		} else {
			assembler.skipOptional();
		}
		return new EscSequence(cmdSet().ARTICLE_SURCHARGE_VOID, assembler.end());
	}

	
	/**
	 * The mandatory order matches createARTICLE_VOID, with Quantity before VATCategory. The
	 * optional slots are PrintLinePre and then DepartmentListIndex.
	 */
	EscSequence createARTICLE_RETURN (final String ArticleName, final String SinglePrice, final String Quantity,
			final String VATCategory, final String PrintLinePre, final String DepartmentListIndex) {
		final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().ARTICLE_RETURN);
		assembler.start()
				.insertParameter("ArticleName", cmdSet().mapToOEMCodepage(ArticleName))
				.insertParameter("SinglePrice", SinglePrice)
				.insertParameter("Quantity", Quantity)
				.insertParameter("VATCategory", VATCategory);
		if (PrintLinePre != null) {
			assembler.enterOptional("PrintLinePre", cmdSet().mapToOEMCodepage(PrintLinePre));
		} else {
			assembler.skipOptional();
		}
		if (DepartmentListIndex != null) {
			assembler.enterOptional("DepartmentListIndex", DepartmentListIndex);
		} else {
			assembler.skipOptional();
		}
		return new EscSequence(cmdSet().ARTICLE_RETURN, assembler.end());
	}

	
	/**
	 * The Qunatity argument is inserted under the key Quantity. DepartmentListIndex is the only
	 * optional slot.
	 */
	EscSequence createARTICLE_RETURN_VOID (final String ArticleName, final String SinglePrice, final String Qunatity,
			final String VATCategory, final String DepartmentListIndex) {
		final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().ARTICLE_RETURN_VOID);
		assembler.start()
				.insertParameter("ArticleName", cmdSet().mapToOEMCodepage(ArticleName))
				.insertParameter("SinglePrice", SinglePrice)
				.insertParameter("Quantity", Qunatity)
				.insertParameter("VATCategory", VATCategory);
		if (DepartmentListIndex != null) {
			assembler.enterOptional("DepartmentListIndex", DepartmentListIndex);
		} else {
			assembler.skipOptional();
		}
		return new EscSequence(cmdSet().ARTICLE_RETURN_VOID, assembler.end());
	}

	
	/**
	 * Sells by list index rather than by inline name and price, so only Quantity travels with it.
	 * The same three optional slots then follow as in createARTICLE_SELL.
	 */
	EscSequence createARTICLE_LIST_SELL (final String ArticleListIndex, final String Quantity,
			final String PrintLinePre, final String PrintLinePost, final String DepartmentListIndex) {
		final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().ARTICLE_LIST_SELL);
		assembler.start()
				.insertParameter("ArticleListIndex", ArticleListIndex)
				.insertParameter("Quantity", Quantity);
		if (PrintLinePre != null) {
			assembler.enterOptional("PrintLinePre", cmdSet().mapToOEMCodepage(PrintLinePre));
		} else {
			assembler.skipOptional();
		}
		if (PrintLinePost != null) {
			assembler.enterOptional("PrintLinePost", cmdSet().mapToOEMCodepage(PrintLinePost));
		} else {
			assembler.skipOptional();
		}
		if (DepartmentListIndex != null) {
			assembler.enterOptional("DepartmentListIndex", DepartmentListIndex);
		} else {
			assembler.skipOptional();
		}
		return new EscSequence(cmdSet().ARTICLE_LIST_SELL, assembler.end());
	}

	
	/**
	 * This void has a PrintLinePost slot but no PrintLinePre slot, followed by the optional
	 * DepartmentListIndex.
	 */
	EscSequence createARTICLE_LIST_VOID (final String ArticleListIndex, final String Quantity,
			final String PrintLinePost, final String DepartmentListIndex) {
		final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().ARTICLE_LIST_VOID);
		assembler.start()
				.insertParameter("ArticleListIndex", ArticleListIndex)
				.insertParameter("Quantity", Quantity);
		if (PrintLinePost != null) {
			assembler.enterOptional("PrintLinePost", cmdSet().mapToOEMCodepage(PrintLinePost));
		} else {
			assembler.skipOptional();
		}
		if (DepartmentListIndex != null) {
			assembler.enterOptional("DepartmentListIndex", DepartmentListIndex);
		} else {
			assembler.skipOptional();
		}
		return new EscSequence(cmdSet().ARTICLE_LIST_VOID, assembler.end());
	}

	
	/**
	 * Delegated to the commonCmds builder inherited from CmdCreator, so this command's parameter
	 * layout is not defined in this class.
	 */
	EscSequence createSUBTOTAL_LINE (final String PrintLinePost) {
		return commonCmds.createSUBTOTAL_LINE(PrintLinePost);
	}

	
	/**
	 * Same slots as createARTICLE_DISCOUNT (amount, category, optional PrintLinePre and
	 * DepartmentListIndex), but built on the SUBTOTAL_DISCOUNT id.
	 */
	EscSequence createSUBTOTAL_DISCOUNT (final String DiscountValue, final String VATCategory, final String PrintLinePre,
			final String DepartmentListIndex) {
		final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().SUBTOTAL_DISCOUNT);
		assembler.start()
				.insertParameter("DiscountValue", DiscountValue)
				.insertParameter("VATCategory", VATCategory);
		if (PrintLinePre != null) {
			assembler.enterOptional("PrintLinePre", cmdSet().mapToOEMCodepage(PrintLinePre));
		} else {
			assembler.skipOptional();
		}
		if (DepartmentListIndex != null) {
			assembler.enterOptional("DepartmentListIndex", DepartmentListIndex);
		} else {
			assembler.skipOptional();
		}
		return new EscSequence(cmdSet().SUBTOTAL_DISCOUNT, assembler.end());
	}

	
	/**
	 * Only DepartmentListIndex is optional; this matches createARTICLE_DISCOUNT_VOID apart from
	 * the command id.
	 */
	EscSequence createSUBTOTAL_DISCOUNT_VOID (final String DiscountValue, final String VATCategory,
			final String DepartmentListIndex) {
		final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().SUBTOTAL_DISCOUNT_VOID);
		assembler.start()
				.insertParameter("DiscountValue", DiscountValue)
				.insertParameter("VATCategory", VATCategory);
		if (DepartmentListIndex != null) {
			assembler.enterOptional("DepartmentListIndex", DepartmentListIndex);
		} else {
			assembler.skipOptional();
		}
		return new EscSequence(cmdSet().SUBTOTAL_DISCOUNT_VOID, assembler.end());
	}

	
	/**
	 * Same layout as createSUBTOTAL_DISCOUNT, with the amount keyed SurchargeValue.
	 */
	EscSequence createSUBTOTAL_SURCHARGE (final String SurchargeValue, final String VATCategory, final String PrintLinePre,
			final String DepartmentListIndex) {
		final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().SUBTOTAL_SURCHARGE);
		assembler.start()
				.insertParameter("SurchargeValue", SurchargeValue)
				.insertParameter("VATCategory", VATCategory);
		if (PrintLinePre != null) {
			assembler.enterOptional("PrintLinePre", cmdSet().mapToOEMCodepage(PrintLinePre));
		} else {
			assembler.skipOptional();
		}
		if (DepartmentListIndex != null) {
			assembler.enterOptional("DepartmentListIndex", DepartmentListIndex);
		} else {
			assembler.skipOptional();
		}
		return new EscSequence(cmdSet().SUBTOTAL_SURCHARGE, assembler.end());
	}

	
	/**
	 * Same layout as createSUBTOTAL_DISCOUNT_VOID, with the amount keyed SurchargeValue.
	 */
	EscSequence createSUBTOTAL_SURCHARGE_VOID (final String SurchargeValue, final String VATCategory,
			final String DepartmentListIndex) {
		final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().SUBTOTAL_SURCHARGE_VOID);
		assembler.start()
				.insertParameter("SurchargeValue", SurchargeValue)
				.insertParameter("VATCategory", VATCategory);
		if (DepartmentListIndex != null) {
			assembler.enterOptional("DepartmentListIndex", DepartmentListIndex);
		} else {
			assembler.skipOptional();
		}
		return new EscSequence(cmdSet().SUBTOTAL_SURCHARGE_VOID, assembler.end());
	}

	
	/**
	 * TotalValue is passed straight to commonCmds, which builds the command.
	 */
	EscSequence createTOTAL_LINE (final String TotalValue) {
		return commonCmds.createTOTAL_LINE(TotalValue);
	}

	
	/**
	 * PaymentType and PaymentValue are both mandatory, inserted in that order and unchanged.
	 */
	EscSequence createPAYMENT_IN (final String PaymentType, final String PaymentValue) {
		final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().PAYMENT_IN);
		return new EscSequence(cmdSet().PAYMENT_IN,
				assembler.start()
						.insertParameter("PaymentType", PaymentType)
						.insertParameter("PaymentValue", PaymentValue)
						.end()
		);
	}

	
	/**
	 * Same two parameters as createPAYMENT_IN; only the command id differs.
	 */
	EscSequence createPAYMENT_IN_VOID (final String PaymentType, final String PaymentValue) {
		final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().PAYMENT_IN_VOID);
		return new EscSequence(cmdSet().PAYMENT_IN_VOID,
				assembler.start()
						.insertParameter("PaymentType", PaymentType)
						.insertParameter("PaymentValue", PaymentValue)
						.end()
		);
	}

	
	/**
	 * Same two parameters as createPAYMENT_IN; only the command id differs.
	 */
	EscSequence createPAYMENT_OUT (final String PaymentType, final String PaymentValue) {
		final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().PAYMENT_OUT);
		return new EscSequence(cmdSet().PAYMENT_OUT,
				assembler.start()
						.insertParameter("PaymentType", PaymentType)
						.insertParameter("PaymentValue", PaymentValue)
						.end()
		);
	}

	
	/**
	 * Station is inserted before PrintLine here, the reverse of createFREEPRINT_NORMAL, even
	 * though both methods take PrintLine as their first argument.
	 */
	EscSequence createFREEPRINT_RESTRICTED (final String PrintLine, final String Station) {
		final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().FREEPRINT_RESTRICTED);
		return new EscSequence(cmdSet().FREEPRINT_RESTRICTED,
				assembler.start()
						.insertParameter("Station", Station)
						.insertParameter("PrintLine", uposEscapeSeqReplacer().replace(PrintLine))
						.end()
		);
	}

	
	/**
	 * PrintLine goes first, after UPOS escape replacement, and Station second.
	 */
	EscSequence createFREEPRINT_NORMAL (final String PrintLine, final String Station) {
		final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().FREEPRINT_NORMAL);
		return new EscSequence(cmdSet().FREEPRINT_NORMAL,
				assembler.start()
						.insertParameter("PrintLine", uposEscapeSeqReplacer().replace(PrintLine))
						.insertParameter("Station", Station)
						.end()
		);
	}

	
	/**
	 * CashValue is the only parameter and is inserted unchanged.
	 */
	EscSequence createSPECIAL_CASH_IN (final String CashValue) {
		final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().SPECIAL_CASH_IN);
		return new EscSequence(cmdSet().SPECIAL_CASH_IN,
				assembler.start()
						.insertParameter("CashValue", CashValue)
						.end()
		);
	}

	
	/**
	 * Same single CashValue layout as createSPECIAL_CASH_IN, built on the SPECIAL_CASH_OUT id.
	 */
	EscSequence createSPECIAL_CASH_OUT (final String CashValue) {
		final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().SPECIAL_CASH_OUT);
		return new EscSequence(cmdSet().SPECIAL_CASH_OUT,
				assembler.start()
						.insertParameter("CashValue", CashValue)
						.end()
		);
	}

	
	/**
	 * This and the following mode and counter methods only forward to commonCmds. Their payloads
	 * are defined there, not by this class's assemblers.
	 */
	EscSequence createNONFISCAL_BEGIN () {
		return commonCmds.createNONFISCAL_BEGIN();
	}

	
	EscSequence createNONFISCAL_END () {
		return commonCmds.createNONFISCAL_END();
	}

	
	EscSequence createTRAINING_BEGIN() {
		return commonCmds.createTRAINING_BEGIN();
	}

	
	EscSequence createTRAINING_END() {
		return commonCmds.createTRAINING_END();
	}

	
	EscSequence createGET_RECEIPT_TOTALIZER() {
		return commonCmds.createGET_RECEIPT_TOTALIZER();
	}

	
	EscSequence createGET_RECEIPT_BRUTTO_SALES() {
		return commonCmds.createGET_RECEIPT_BRUTTO_SALES();
	}

	
	EscSequence createGET_RECEIPT_VAT_AMOUNT() {
		return commonCmds.createGET_RECEIPT_VAT_AMOUNT();
	}

	
	/**
	 * Unlike the neighbouring receipt queries, this one is not delegated to commonCmds; it is
	 * wrapped here from the id alone.
	 */
	EscSequence createGET_RECEIPT_PAYMENT() {
		return new EscSequence(cmdSet().GET_RECEIPT_PAYMENT);
	}

	
	EscSequence createGET_DAY_TOTALIZER() {
		return commonCmds.createGET_DAY_TOTALIZER();
	}

	
	EscSequence createGET_DAY_FISCAL_CNT() {
		return commonCmds.createGET_DAY_FISCAL_CNT();
	}

	
	EscSequence createGET_DAY_BRUTTO_SALES() {
		return commonCmds.createGET_DAY_BRUTTO_SALES();
	}

	
	EscSequence createGET_DAY_VAT_AMOUNT() {
		return commonCmds.createGET_DAY_VAT_AMOUNT();
	}

	
	EscSequence createGET_GRAND_BRUTTO_SALES() {
		return commonCmds.createGET_GRAND_BRUTTO_SALES();
	}

	
	EscSequence createGET_GRAND_VAT_AMOUNT() {
		return commonCmds.createGET_GRAND_VAT_AMOUNT();
	}

	
	EscSequence createGET_GRAND_FISCAL_CNT() {
		return commonCmds.createGET_GRAND_FISCAL_CNT();
	}

	
	EscSequence createGET_MFMEM_CNT() {
		return commonCmds.createGET_MFMEM_CNT();
	}

	
	EscSequence createGET_MFMEM_LAST_BL_DATE() {
		return commonCmds.createGET_MFMEM_LAST_BL_DATE();
	}

	
	EscSequence createGET_MFMEM_LAST_LOGICAL_BL_NUM() {
		return commonCmds.createGET_MFMEM_LAST_LOGICAL_BL_NUM();
	}

	
	EscSequence createGET_VAT_RATES() {
		return commonCmds.createGET_VAT_RATES();
	}

	
	EscSequence createGET_ERROR_LIST() {
		return commonCmds.createGET_ERROR_LIST();
	}

	
	EscSequence createGET_VERSION() {
		return commonCmds.createGET_VERSION();
	}

	
	EscSequence createGET_TKD_INFO() {
		return commonCmds.createGET_TKD_INFO();
	}

	
	/**
	 * FromSession is the only parameter and is mandatory.
	 */
	EscSequence createTEST_EJ_SESSION_SIGNATURE (final String FromSession) {
		final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().TEST_EJ_SESSION_SIGNATURE);
		return new EscSequence(cmdSet().TEST_EJ_SESSION_SIGNATURE,
				assembler.start()
						.insertParameter("FromSession", FromSession)
						.end()
		);
	}

	
	/**
	 * The line text goes through the UPOS escape replacer, as the header and free-print lines do,
	 * rather than through mapToOEMCodepage.
	 */
	EscSequence createNONFISCAL_PRINT (final String PrintLine) {
		final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().NONFISCAL_PRINT);
		return new EscSequence(cmdSet().NONFISCAL_PRINT,
				assembler.start()
						.insertParameter("PrintLine", uposEscapeSeqReplacer().replace(PrintLine))
						.end()
		);
	}

	

	/**
	 * Creates set service company command.
	 * @param expirationDate - date when validity of data is expired.
	 */
	EscSequence createSET_SERVICE_COMPANY(final String expirationDate, final String serviceCompanyId) {
		// The id is inserted first under the key IDNumber and the date second under Date, the
		// reverse of the argument order. Swapping the arguments at a call site would put the date
		// into the IDNumber slot.
		final CmdAssembler assember = cmdSet().createCmdAssembler(cmdSet().SET_SERVICE_COMPANY);
		return new EscSequence(cmdSet().SET_SERVICE_COMPANY, assember.start()
				.insertParameter("IDNumber", serviceCompanyId)
				.insertParameter("Date", expirationDate)
				.end());
	}

	
	/**
	 * The header query takes no parameters, so only its id is wrapped.
	 */
	EscSequence createGET_HEADER() {
		return new EscSequence(cmdSet().GET_HEADER);
	}

	
	/**
	 * FromBlock and ToBlock are passed through unchanged to commonCmds, which assembles the
	 * command.
	 */
	EscSequence createREPORT_TOTAL_EOD2EOD (final String FromBlock, final String ToBlock) {
		return commonCmds.createREPORT_TOTAL_EOD2EOD(FromBlock, ToBlock);
	}
}
