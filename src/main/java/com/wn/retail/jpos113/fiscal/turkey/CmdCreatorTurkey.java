/*
 * Builds the EscSequence command objects a fiscal printer driver sends, mostly one final factory
 * method per command constant read through cmdSet(). Commands with parameters ask cmdSet() for a
 * CmdAssembler tied to the same constant. They call start(), feed each value by name in a fixed
 * order, then wrap the result of end() together with that constant. Parameterless commands are
 * wrapped directly, and several shared ones are handed to the inherited commonCmds.
 * createAdditionalLines is the only method returning a String: it rewrites caller lines through
 * the inherited escape-sequence replacer.
 */
package com.wn.retail.jpos113.fiscal.turkey;

import com.wn.retail.jpos113.fiscal.CmdAssembler;
import com.wn.retail.jpos113.fiscal.CmdCreator;
import com.wn.retail.jpos113.fiscal.CmdSet;
import com.wn.retail.jpos113.fiscal.EscSequence;

/**
 * Abstract and package-private, so only concrete subclasses in this package can be created. Every
 * method here is final, so subclasses add behaviour but cannot change how these commands are
 * assembled.
 */
abstract class CmdCreatorTurkey extends CmdCreator {
	
	/**
	 * The CmdSet is passed straight to CmdCreator; all later lookups of command constants and
	 * assemblers go through the inherited cmdSet() accessor.
	 */
	CmdCreatorTurkey(CmdSet cmdSet) {
		
		super(cmdSet);
	}
	
	/**
	 * Eight VAT rate slots, A to H, are all mandatory here. Each is inserted with insertParameter
	 * in letter order, so a caller with fewer rates must still pass a value for every slot.
	 */
	final EscSequence createSET_VATRATES(String VATRate_A,
										 String VATRate_B,
										 String VATRate_C,
										 String VATRate_D,
										 String VATRate_E,
										 String VATRate_F,
										 String VATRate_G,
										 String VATRate_H)
	{
		// The assembler and the EscSequence below are created from the same constant. This keeps
		// the wrapped bytes and the command identity matched; mixing two constants would label one
		// command's bytes as another.
		CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().SET_VATRATES);

		// start() must come before any insertParameter and end() last. The chained form keeps that
		// order and hands the finished output of end() to the EscSequence constructor.
		return new EscSequence(cmdSet().SET_VATRATES,
				assembler
				  .start()
				  .insertParameter("VATRate_A", VATRate_A)
				  .insertParameter("VATRate_B", VATRate_B)
				  .insertParameter("VATRate_C", VATRate_C)
				  .insertParameter("VATRate_D", VATRate_D)
				  .insertParameter("VATRate_E", VATRate_E)
				  .insertParameter("VATRate_F", VATRate_F)
				  .insertParameter("VATRate_G", VATRate_G)
				  .insertParameter("VATRate_H", VATRate_H)
				  .end());
	}
	
	/**
	 * Single mandatory parameter, so the whole assembly fits in one chained expression.
	 */
	final EscSequence createSET_HEADER(String ReceiptHeader)
	{
		CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().SET_HEADER);
		
		return new EscSequence(cmdSet().SET_HEADER,
				assembler
				  .start()
				  .insertParameter("ReceiptHeader", ReceiptHeader)
				  .end());
	}
	
	/**
	 * Mixes mandatory and optional parameters, so the calls are split into statements rather than
	 * one chain. This lets the optional slot be chosen at run time.
	 */
	final EscSequence createSET_PAYMENT_LIST(String PaymentType,
			 								 String PaymentName,
										     String PaymentCategory,
										     String PaymentDecimals)
	{
		CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().SET_PAYMENT_LIST);
		
		// start() is chained onto the first insert; the following calls reuse the same assembler
		// instance, so the three mandatory values land in the order type, name, category.
		assembler.start().insertParameter("PaymentType", PaymentType);
		assembler.insertParameter("PaymentName", PaymentName);
		assembler.insertParameter("PaymentCategory", PaymentCategory);
		// A null PaymentDecimals calls skipOptional instead of enterOptional, so the optional slot
		// is still visited once. For example, ("1", "CASH", "0", null) gives three insertParameter
		// calls followed by one skipOptional.
		if (PaymentDecimals != null)
			assembler.enterOptional("PaymentDecimals", PaymentDecimals);
		else
			assembler.skipOptional();

		// end() is called only after the optional slot has been handled. Moving it above the if
		// would close the command before the last slot is visited.
		return new EscSequence(cmdSet().SET_PAYMENT_LIST, assembler.end());
	}

	/**
	 * Same single-parameter shape as the header command, keyed by PaymentType.
	 */
	final EscSequence createSET_PAYMENT_LIST_VOID(String PaymentType)
	{
		CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().SET_PAYMENT_LIST_VOID);

		return new EscSequence(cmdSet().SET_PAYMENT_LIST_VOID,
				assembler
				  .start()
				  .insertParameter("PaymentType", PaymentType)
				  .end());
	}

	/**
	 * DocumentType is mandatory and FeaturesOption is optional. Passing null for FeaturesOption
	 * skips that slot rather than inserting an empty value.
	 */
	final EscSequence createSET_CONFIGURATION_OPTIONS(String DocumentType,
													  String FeaturesOption)
	{
		CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().SET_CONFIGURATION_OPTIONS);
		
		assembler.start().insertParameter("DocumentType", DocumentType);
		if (FeaturesOption != null)
			assembler.enterOptional("FeaturesOption", FeaturesOption);
		else
			assembler.skipOptional();

		return new EscSequence(cmdSet().SET_CONFIGURATION_OPTIONS, assembler.end());
	}

	/**
	 * Delegates to the inherited commonCmds instead of assembling locally, so this command's bytes
	 * are defined outside this class.
	 */
	final EscSequence createDAY_BEGIN() {
		
		return commonCmds.createDAY_BEGIN();
	}
	
	final EscSequence createDAY_END()
	{
		return commonCmds.createDAY_END();
	}

	/**
	 * DAY_REPORTX has no mandatory parameters, only an optional Station, so start() is called on
	 * its own before the optional decision.
	 */
	final EscSequence createDAY_XREPORT(String Station)
	{
		CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().DAY_REPORTX);
		// start() has to be a separate statement here because the next call is chosen by the if
		// below, not chained.
		assembler.start();
		// With Station null the assembler gets start(), skipOptional(), end(); with Station "1" it
		// gets start(), enterOptional("Station", "1"), end().
		if (Station != null)
			assembler.enterOptional("Station", Station);
		else
			assembler.skipOptional();

		return new EscSequence(cmdSet().DAY_REPORTX, assembler.end());
	}

	/**
	 * Receipt opening is delegated to commonCmds with both arguments passed through unchanged.
	 */
	final EscSequence createRECEIPT_BEGIN(String ReceiptType,
										  String Info) {
		
		return commonCmds.createRECEIPT_BEGIN(ReceiptType, Info);
	}
	
	/**
	 * Turns each caller line into printer output and concatenates the results in array order. An
	 * empty array yields an empty string. A null array throws NullPointerException at the length
	 * check.
	 */
	final String createAdditionalLines(String[] additionalLines) {
		
		StringBuilder resultLines = new StringBuilder();
		
		// The replacer is fetched again on every iteration and queried right after replace. Its
		// success count therefore reflects only the current line.
		for (int i=0; i<additionalLines.length; i++) {
			
			// The replaced text is kept even if it turns out unused; the fallback branch below
			// works from the untouched original line, not from replacedLine.
			String replacedLine = uposEscapeSeqReplacer().replace(additionalLines[i]);
			
			// Only a count of exactly one takes the replaced text. Zero, or any count above one,
			// falls to the else branch.
			if (uposEscapeSeqReplacer().successfullReplacementCount() == 1) {

				//UPOS escape sequence was resolved
				//append the replaced line as it is
				resultLines.append(replacedLine);
			} else {

				//either UPOS escape sequence could not be resolved or none was found
				//(re)append the additional line escape command for this line on the Turkey device
				resultLines.append('\u001b').append("!00").append(cmdSet().mapToOEMCodepage(additionalLines[i])).append("\n");
			}
		}
		
		// For two lines where the first resolves and the second does not, the result is the first
		// replaced text followed by ESC, "!00", the code-page-mapped second line and a newline.
		// The replaced branch itself adds no newline.
		return resultLines.toString();
	}

	/**
	 * Receipt closing is delegated to commonCmds, mirroring createRECEIPT_BEGIN.
	 */
	final EscSequence createRECEIPT_END(String Info) {
		
		return commonCmds.createRECEIPT_END(Info);
	}

	/**
	 * Three mandatory values in the order name, price, VAT category. The assembler is given them
	 * by name, so the order of these calls is the order they are fed in.
	 */
	final EscSequence createARTICLE_SELL(String ArticleName,
										 String SinglePrice, 
										 String VATCategory)
	{
		CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().ARTICLE_SELL);

		return new EscSequence(cmdSet().ARTICLE_SELL,
				assembler
				  .start()
				  .insertParameter("ArticleName", ArticleName)
				  .insertParameter("SinglePrice", SinglePrice)
				  .insertParameter("VATCategory", VATCategory)
				  .end());
	}

	/**
	 * Same parameter list and order as createARTICLE_SELL, but built from the ARTICLE_VOID
	 * constant. Callers can therefore pass the sale's original values to reverse it.
	 */
	final EscSequence createARTICLE_VOID(String ArticleName,
										 String SinglePrice, 
										 String VATCategory)
	{
		CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().ARTICLE_VOID);

		return new EscSequence(cmdSet().ARTICLE_VOID,
				assembler
				  .start()
				  .insertParameter("ArticleName", ArticleName)
				  .insertParameter("SinglePrice", SinglePrice)
				  .insertParameter("VATCategory", VATCategory)
				  .end());
	}

	/**
	 * Takes a print line instead of an article name, followed by the discount value and the VAT
	 * category it applies to.
	 */
	final EscSequence createARTICLE_DISCOUNT(String PrintLine,
											 String DiscountValue, 
											 String VATCategory)
	{
		CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().ARTICLE_DISCOUNT);

		return new EscSequence(cmdSet().ARTICLE_DISCOUNT,
				assembler
				  .start()
				  .insertParameter("PrintLine", PrintLine)
				  .insertParameter("DiscountValue", DiscountValue)
				  .insertParameter("VATCategory", VATCategory)
				  .end());
	}

	/**
	 * Mirrors createARTICLE_DISCOUNT parameter for parameter, differing only in the
	 * ARTICLE_DISCOUNT_VOID constant.
	 */
	final EscSequence createARTICLE_DISCOUNT_VOID(String PrintLine, 
												  String DiscountValue, 
												  String VATCategory)
	{
		CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().ARTICLE_DISCOUNT_VOID);

		return new EscSequence(cmdSet().ARTICLE_DISCOUNT_VOID,
				assembler
				  .start()
				  .insertParameter("PrintLine", PrintLine)
				  .insertParameter("DiscountValue", DiscountValue)
				  .insertParameter("VATCategory", VATCategory)
				  .end());
	}

	/**
	 * One mandatory value, inserted under the name SubtotalValue.
	 */
	final EscSequence createSUBTOTAL_LINE(String SubtotalValue)
	{
		CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().SUBTOTAL_LINE);

		return new EscSequence(cmdSet().SUBTOTAL_LINE,
				assembler
				  .start()
				  .insertParameter("SubtotalValue", SubtotalValue)
				  .end());
	}

	/**
	 * Two mandatory values with no VAT category, unlike the article-level discount.
	 */
	final EscSequence createSUBTOTAL_DISCOUNT(String PrintLine, String DiscountValue)
	{
		CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().SUBTOTAL_DISCOUNT);

		return new EscSequence(cmdSet().SUBTOTAL_DISCOUNT,
				assembler
				  .start()
				  .insertParameter("PrintLine", PrintLine)
				  .insertParameter("DiscountValue", DiscountValue)
				  .end());
	}

	/**
	 * Same two parameters as createSUBTOTAL_DISCOUNT under the SUBTOTAL_DISCOUNT_VOID constant.
	 */
	final EscSequence createSUBTOTAL_DISCOUNT_VOID(String PrintLine, String DiscountValue)
	{
		CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().SUBTOTAL_DISCOUNT_VOID);

		return new EscSequence(cmdSet().SUBTOTAL_DISCOUNT_VOID,
				assembler
				  .start()
				  .insertParameter("PrintLine", PrintLine)
				  .insertParameter("DiscountValue", DiscountValue)
				  .end());
	}

	/**
	 * The second value is named SurchargeValue, not DiscountValue. The name string must match what
	 * the assembler for this constant expects.
	 */
	final EscSequence createSUBTOTAL_SURCHARGE(String PrintLine, String SurchargeValue)
	{
		CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().SUBTOTAL_SURCHARGE);

		return new EscSequence(cmdSet().SUBTOTAL_SURCHARGE,
				assembler
				  .start()
				  .insertParameter("PrintLine", PrintLine)
				  .insertParameter("SurchargeValue", SurchargeValue)
				  .end());
	}

	/**
	 * Void counterpart of createSUBTOTAL_SURCHARGE with identical parameter names and order.
	 */
	final EscSequence createSUBTOTAL_SURCHARGE_VOID(String PrintLine, String SurchargeValue)
	{
		CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().SUBTOTAL_SURCHARGE_VOID);

		return new EscSequence(cmdSet().SUBTOTAL_SURCHARGE_VOID,
				assembler
				  .start()
				  .insertParameter("PrintLine", PrintLine)
				  .insertParameter("SurchargeValue", SurchargeValue)
				  .end());
	}

	/**
	 * Total line building is delegated to commonCmds.
	 */
	final EscSequence createTOTAL_LINE(String TotalValue) {
		
		return commonCmds.createTOTAL_LINE(TotalValue);
	}

	/**
	 * Alternates mandatory and optional slots: PaymentType, optional MovementType, PaymentValue,
	 * optional RealPaymentValue. The four calls happen in that order whichever values are null.
	 */
	final EscSequence createPAYMENT_IN(String PaymentType,
									   String MovementType,
									   String PaymentValue,
									   String RealPaymentValue)
	{
		CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().PAYMENT_IN);
				
		assembler.start().insertParameter("PaymentType", PaymentType);
		// For ("2", null, "100", "50") the calls are insertParameter, skipOptional,
		// insertParameter, enterOptional. The skip keeps PaymentValue from being fed as the second
		// call.
		if (MovementType != null)
			assembler.enterOptional("MovementType", MovementType);
		else
			assembler.skipOptional();
		// This mandatory insert sits between the two optional decisions. Moving it would change
		// the order in which the assembler receives the values.
		assembler.insertParameter("PaymentValue", PaymentValue);
		// Null RealPaymentValue skips the last slot, so only PaymentValue is supplied for the
		// amount.
		if (RealPaymentValue != null)
			assembler.enterOptional("RealPaymentValue", RealPaymentValue);
		else
			assembler.skipOptional();

		return new EscSequence(cmdSet().PAYMENT_IN, assembler.end());
	}

	/**
	 * Same four-slot sequence as createPAYMENT_IN, built from the PAYMENT_IN_VOID constant.
	 */
	final EscSequence createPAYMENT_IN_VOID(String PaymentType,
										    String MovementType,
											String PaymentValue,
											String RealPaymentValue)
	{
		CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().PAYMENT_IN_VOID);
				
		assembler.start().insertParameter("PaymentType", PaymentType);
		if (MovementType != null)
			assembler.enterOptional("MovementType", MovementType);
		else
			assembler.skipOptional();
		assembler.insertParameter("PaymentValue", PaymentValue);
		if (RealPaymentValue != null)
			assembler.enterOptional("RealPaymentValue", RealPaymentValue);
		else
			assembler.skipOptional();

		return new EscSequence(cmdSet().PAYMENT_IN_VOID, assembler.end());
	}

	/**
	 * Same four-slot sequence as createPAYMENT_IN under the PAYMENT_OUT constant. The null rules
	 * for MovementType and RealPaymentValue are identical.
	 */
	final EscSequence createPAYMENT_OUT(String PaymentType,
									    String MovementType,
										String PaymentValue,
										String RealPaymentValue)
	{
		CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().PAYMENT_OUT);
				
		assembler.start().insertParameter("PaymentType", PaymentType);
		if (MovementType != null)
			assembler.enterOptional("MovementType", MovementType);
		else
			assembler.skipOptional();
		assembler.insertParameter("PaymentValue", PaymentValue);
		if (RealPaymentValue != null)
			assembler.enterOptional("RealPaymentValue", RealPaymentValue);
		else
			assembler.skipOptional();

		return new EscSequence(cmdSet().PAYMENT_OUT, assembler.end());
	}

	/**
	 * Same four-slot sequence again under PAYMENT_OUT_VOID.
	 */
	final EscSequence createPAYMENT_OUT_VOID(String PaymentType,
						    			     String MovementType,
											 String PaymentValue,
											 String RealPaymentValue)
	{
		CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().PAYMENT_OUT_VOID);
				
		assembler.start().insertParameter("PaymentType", PaymentType);
		if (MovementType != null)
			assembler.enterOptional("MovementType", MovementType);
		else
			assembler.skipOptional();
		assembler.insertParameter("PaymentValue", PaymentValue);
		if (RealPaymentValue != null)
			assembler.enterOptional("RealPaymentValue", RealPaymentValue);
		else
			assembler.skipOptional();

		return new EscSequence(cmdSet().PAYMENT_OUT_VOID, assembler.end());
	}

	/**
	 * Both FREEPRINT_NORMAL builders use the same constant and parameter names. This one feeds
	 * text as PrintLine.
	 */
	final EscSequence createFREEPRINT_NORMALCode1(String Station, String PrintLine)
	{
		CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().FREEPRINT_NORMAL);

		return new EscSequence(cmdSet().FREEPRINT_NORMAL,
				assembler
				  .start()
				  .insertParameter("Station", Station)
				  .insertParameter("PrintLine", PrintLine)
				  .end());
	}

	/**
	 * The Graphic argument is inserted under the name "PrintLine", so the result has the same
	 * shape as createFREEPRINT_NORMALCode1 with different content in the second slot.
	 */
	final EscSequence createFREEPRINT_NORMALCode2(String Station, String Graphic)
	{
		CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().FREEPRINT_NORMAL);

		return new EscSequence(cmdSet().FREEPRINT_NORMAL,
				assembler
				  .start()
				  .insertParameter("Station", Station)
				  .insertParameter("PrintLine", Graphic)
				  .end());
	}

	/**
	 * Takes no arguments and wraps SPECIAL_ALL_VOID directly, without an assembler.
	 */
	final EscSequence createcommand() {
		
		return new EscSequence(cmdSet().SPECIAL_ALL_VOID); 
	}
	
	/**
	 * Restart is delegated to commonCmds.
	 */
	final EscSequence createSPECIAL_CMD_RESTART() {
		
		return commonCmds.createSPECIAL_CMD_RESTART();
	}

	/**
	 * One mandatory DocumentType; the matching close is createDOCUMENT_END, which carries no
	 * parameters.
	 */
	final EscSequence createDOCUMENT_BEGIN(String DocumentType)
	{
		CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().DOCUMENT_BEGIN);

		return new EscSequence(cmdSet().DOCUMENT_BEGIN, assembler
				  .start()
				  .insertParameter("DocumentType", DocumentType)
				  .end());
	}

	/**
	 * The single-argument EscSequence constructor is used for commands with no parameters, so no
	 * assembler is created.
	 */
	final EscSequence createDOCUMENT_END()
	{
		return new EscSequence(cmdSet().DOCUMENT_END);
	}

	/**
	 * Value then VAT category, both mandatory, in the order the assembler receives them.
	 */
	final EscSequence createDOCUMENT_VALUE(String DocumentValue, String VATCategory)
	{
		CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().DOCUMENT_VALUE);
				
		return new EscSequence(cmdSet().DOCUMENT_VALUE,
					assembler
					  .start()
					  .insertParameter("DocumentValue", DocumentValue)
					  .insertParameter("VATCategory", VATCategory)
					  .end());
	}

	/**
	 * Reuses the parameter name DocumentValue, as in createDOCUMENT_VALUE, for the total amount.
	 */
	final EscSequence createDOCUMENT_TOTAL(String DocumentValue)
	{
		CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().DOCUMENT_TOTAL);

		return new EscSequence(cmdSet().DOCUMENT_TOTAL,
				assembler
				  .start()
				  .insertParameter("DocumentValue", DocumentValue)
				  .end());
	}

	/**
	 * FromDate and ToDate are mandatory; Station is optional and skipped when null. The range is
	 * passed as given without checking that FromDate precedes ToDate.
	 */
	final EscSequence createREPORT_MD_DATE2DATE(String FromDate,
												String ToDate,
												String Station)
	{
		CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().REPORT_MD_DATE2DATE);
				
		assembler.start().insertParameter("FromDate", FromDate);
		assembler.insertParameter("ToDate", ToDate);
		// The optional Station slot comes last, after both range bounds have been inserted.
		if (Station != null)
			assembler.enterOptional("Station", Station);
		else
			assembler.skipOptional();

		return new EscSequence(cmdSet().REPORT_MD_DATE2DATE, assembler.end());
	}

	/**
	 * Same shape as the date-range report, but the bounds are named FromEOD and ToEOD.
	 */
	final EscSequence createREPORT_MD_EOD2EOD(String FromEOD,
											  String ToEOD,
											  String Station)
	{
		CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().REPORT_MD_EOD2EOD);

		assembler.start().insertParameter("FromEOD", FromEOD);
		assembler.insertParameter("ToEOD", ToEOD);
		if (Station != null)
			assembler.enterOptional("Station", Station);
		else
			assembler.skipOptional();

		return new EscSequence(cmdSet().REPORT_MD_EOD2EOD, assembler.end());
	}

	/**
	 * Training begin and end are both parameterless and wrapped directly.
	 */
	final EscSequence createTRAINING_BEGIN()
	{
		return new EscSequence(cmdSet().TRAINING_BEGIN);
	}

	final EscSequence createTRAINING_END()
	{
		return new EscSequence(cmdSet().TRAINING_END);
	}

	/**
	 * The read commands from here on mostly carry no parameters, so each is a direct wrap of its
	 * constant.
	 */
	final EscSequence createGET_RECEIPT_TOTALIZER()
	{
		return new EscSequence(cmdSet().GET_RECEIPT_TOTALIZER);
	}

	final EscSequence createGET_RECEIPT_PAYMENT()
	{
		return new EscSequence(cmdSet().GET_RECEIPT_PAYMENT);
	}

	/**
	 * Some read commands go through commonCmds while neighbouring ones are wrapped locally; which
	 * path a command takes is fixed per method.
	 */
	final EscSequence createGET_RECEIPT_BRUTTO_SALES() {
		
		return commonCmds.createGET_RECEIPT_BRUTTO_SALES();
	}

	final EscSequence createGET_RECEIPT_VAT_AMOUNT() {
		
		return commonCmds.createGET_RECEIPT_VAT_AMOUNT();
	}

 	final EscSequence createGET_DAY_TOTALIZER() {
 		
 		return commonCmds.createGET_DAY_TOTALIZER();
 	}

	/**
	 * Local direct wrap of GET_DAY_PAYMENT; the DOCU, IN and OUT variants below follow the same
	 * pattern.
	 */
	final EscSequence createGET_DAY_PAYMENT()
	{
		return new EscSequence(cmdSet().GET_DAY_PAYMENT);
	}

	final EscSequence createGET_DAY_PAYMENT_DOCU()
	{
		return new EscSequence(cmdSet().GET_DAY_PAYMENT_DOCU);
	}

	final EscSequence createGET_DAY_PAYMENT_IN()
	{
		return new EscSequence(cmdSet().GET_DAY_PAYMENT_IN);
	}

	final EscSequence createGET_DAY_PAYMENT_OUT()
	{
		return new EscSequence(cmdSet().GET_DAY_PAYMENT_OUT);
	}

	final EscSequence createGET_DAY_DRAWER_CONTENT()
	{
		return new EscSequence(cmdSet().GET_DAY_DRAWER_CONTENT);
	}

	final EscSequence createGET_DAY_BRUTTO_SALES() {
		
		return commonCmds.createGET_DAY_BRUTTO_SALES();
	}

	final EscSequence createGET_DAY_VAT_AMOUNT() {
		
		return commonCmds.createGET_DAY_VAT_AMOUNT();
	}

	/**
	 * The DOCU variants of brutto sales and VAT amount are built locally, while the plain versions
	 * above go through commonCmds.
	 */
	final EscSequence createGET_DAY_BRUTTO_SALES_DOCU()
	{
		return new EscSequence(cmdSet().GET_DAY_BRUTTO_SALES_DOCU);
	}

	final EscSequence createGET_DAY_VAT_AMOUNT_DOCU()
	{
		return new EscSequence(cmdSet().GET_DAY_VAT_AMOUNT_DOCU);
	}

	/**
	 * Fiscal counter read is delegated to commonCmds.
	 */
	final EscSequence createGET_DAY_FISCAL_CNT() {
	
			return commonCmds.createGET_DAY_FISCAL_CNT();
	}

	/**
	 * Direct wrap with no parameters.
	 */
	final EscSequence createGET_GRAND_TOTALIZER()
	{
		return new EscSequence(cmdSet().GET_GRAND_TOTALIZER);
	}

	final EscSequence createGET_MFMEM_CNT() {
		
		return commonCmds.createGET_MFMEM_CNT();
	}

	final EscSequence createGET_VAT_RATES() {
		
		return commonCmds.createGET_VAT_RATES();
	}

	/**
	 * One mandatory GetIndex, passed as a string and inserted as given.
	 */
	final EscSequence createGET_BUTTON(String GetIndex)
	{
		CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().GET_BUTTON);

		return new EscSequence(cmdSet().GET_BUTTON,
				assembler
				  .start()
				  .insertParameter("GetIndex", GetIndex)
				  .end());
	}

	/**
	 * Delegated to commonCmds.
	 */
	final EscSequence createGET_MFMEM_LAST_BL_DATE() {
		
		return commonCmds.createGET_MFMEM_LAST_BL_DATE();
	}

	/**
	 * The three payment-list getters differ only in the constant; each takes a single mandatory
	 * PaymentType.
	 */
	final EscSequence createGET_PAYMENT_LIST_DAY(String PaymentType)
	{
		CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().GET_PAYMENT_LIST_DAY);

		return new EscSequence(cmdSet().GET_PAYMENT_LIST_DAY,
				assembler
				  .start()
				  .insertParameter("PaymentType", PaymentType)
				  .end());
	}

	final EscSequence createGET_PAYMENT_LIST_RECEIPT(String PaymentType)
	{
		CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().GET_PAYMENT_LIST_RECEIPT);

		return new EscSequence(cmdSet().GET_PAYMENT_LIST_RECEIPT,
				assembler
				  .start()
				  .insertParameter("PaymentType", PaymentType)
				  .end());
	}

	final EscSequence createGET_PAYMENT_LIST_SESSION(String PaymentType)
	{
		CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().GET_PAYMENT_LIST_SESSION);

		return new EscSequence(cmdSet().GET_PAYMENT_LIST_SESSION,
				assembler
				  .start()
				  .insertParameter("PaymentType", PaymentType)
				  .end());
	}

	/**
	 * Read counterpart of createSET_CONFIGURATION_OPTIONS, which takes no parameters.
	 */
	final EscSequence createGET_CONFIGURATION_OPTIONS()
	{
		return new EscSequence(cmdSet().GET_CONFIGURATION_OPTIONS);
	}

	/**
	 * The TEST_ builders are parameterless direct wraps, except createTEST_READ_MFMEM, which needs
	 * a page.
	 */
	final EscSequence createTEST_READ_MFMEM_BL()
	{
		return new EscSequence(cmdSet().TEST_READ_MFMEM_BL);
	}

	final EscSequence createTEST_READ_EPROM()
	{
		return new EscSequence(cmdSet().TEST_READ_EPROM);
	}

	/**
	 * MFMEMPage is mandatory and inserted as the only parameter.
	 */
	final EscSequence createTEST_READ_MFMEM(String MFMEMPage)
	{
		CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().TEST_READ_MFMEM);

		return new EscSequence(cmdSet().TEST_READ_MFMEM,
				assembler
				  .start()
				  .insertParameter("MFMEMPage", MFMEMPage)
				  .end());
	}

	/**
	 * Direct wraps of test constants continue through createTEST_GET_MD.
	 */
	final EscSequence createTEST_READ_RAM()
	{
		return new EscSequence(cmdSet().TEST_READ_RAM);
	}

	final EscSequence createTEST_PRINTER()
	{
		return new EscSequence(cmdSet().TEST_PRINTER);
	}

	final EscSequence createTEST_CF_INTERFACE()
	{
		return new EscSequence(cmdSet().TEST_CF_INTERFACE);
	}

	final EscSequence createTEST_CF_READ()
	{
		return new EscSequence(cmdSet().TEST_CF_READ);
	}

	final EscSequence createTEST_CF_WRITE()
	{
		return new EscSequence(cmdSet().TEST_CF_WRITE);
	}

	final EscSequence createTEST_CF_GET_INTERFACE_ERROR()
	{
		return new EscSequence(cmdSet().TEST_CF_GET_INTERFACE_ERROR);
	}

	final EscSequence createTEST_SMART_CARD_RESET()
	{
		return new EscSequence(cmdSet().TEST_SMART_CARD_RESET);
	}

	final EscSequence createTEST_SMART_CARD_APDU()
	{
		return new EscSequence(cmdSet().TEST_SMART_CARD_APDU);
	}

	final EscSequence createTEST_GET_SMART_CARD_ERROR()
	{
		return new EscSequence(cmdSet().TEST_GET_SMART_CARD_ERROR);
	}

	final EscSequence createTEST_GET_MD()
	{
		return new EscSequence(cmdSet().TEST_GET_MD);
	}

	/**
	 * One mandatory EJMEMReservedClusters value.
	 */
	final EscSequence createEJ_SET_LIMITS(String EJMEMReservedClusters)
	{
		CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().EJ_SET_LIMITS);

		return new EscSequence(cmdSet().EJ_SET_LIMITS,
				assembler
				  .start()
				  .insertParameter("EJMEMReservedClusters", EJMEMReservedClusters)
				  .end());
	}

	/**
	 * Parameterless EJ reads are direct wraps.
	 */
	final EscSequence createEJ_GET_FREE_SPACE()
	{
		return new EscSequence(cmdSet().EJ_GET_FREE_SPACE);
	}

	/**
	 * The method name says EJMEM_ERROR, but the sequence is built from the EJ_GET_MEDIUM_ERROR
	 * constant.
	 */
	final EscSequence createEJ_GET_EJMEM_ERROR()
	{
		return new EscSequence(cmdSet().EJ_GET_MEDIUM_ERROR);
	}

	final EscSequence createEJ_GET_SIZE()
	{
		return new EscSequence(cmdSet().EJ_GET_SIZE);
	}

	final EscSequence createEJ_GET_MEDIUM_INFO()
	{
		return new EscSequence(cmdSet().EJ_GET_MEDIUM_INFO);
	}

	final EscSequence createEJ_GET_LAST_MEDIUM_INFO()
	{
		return new EscSequence(cmdSet().EJ_GET_LAST_MEDIUM_INFO);
	}

	/**
	 * Single mandatory FromEOD.
	 */
	final EscSequence createEJ_GET_EOD_ENTRY(String FromEOD)
	{
		CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().EJ_GET_EOD_ENTRY);

		return new EscSequence(cmdSet().EJ_GET_EOD_ENTRY,
				assembler
				  .start()
				  .insertParameter("FromEOD", FromEOD)
				  .end());
	}

	/**
	 * Range and access-mode reads take no parameters.
	 */
	final EscSequence createEJ_GET_EOD_RANGE()
	{
		return new EscSequence(cmdSet().EJ_GET_EOD_RANGE);
	}

	final EscSequence createEJ_GET_ACCESS_MODE()
	{
		return new EscSequence(cmdSet().EJ_GET_ACCESS_MODE);
	}

	/**
	 * Three mandatory values in the order type, EOD, ticket number. Here FromEOD is mandatory,
	 * unlike in the selection-criteria builder.
	 */
	final EscSequence createEJ_GET_TICKET_NUMBER(String TicketType,
												 String FromEOD,
												 String FiskalTicketNumber)
	{
		CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().EJ_GET_TICKET_NUMBER);

		return new EscSequence(cmdSet().EJ_GET_TICKET_NUMBER,
				assembler
				  .start()
				  .insertParameter("TicketType", TicketType)
				  .insertParameter("FromEOD", FromEOD)
				  .insertParameter("FiskalTicketNumber", FiskalTicketNumber)
				  .end());
	}

	/**
	 * FromEOD and SectorNumber are both mandatory.
	 */
	final EscSequence createEJ_GET_DATA(String FromEOD,
									    String SectorNumber)
	{
		CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().EJ_GET_DATA);

		return new EscSequence(cmdSet().EJ_GET_DATA,
				assembler
				  .start()
				  .insertParameter("FromEOD", FromEOD)
				  .insertParameter("SectorNumber", SectorNumber)
				  .end());
	}

	/**
	 * All seven parameters are optional, so each one gets its own enter-or-skip decision in
	 * declaration order.
	 */
	final EscSequence createEJ_SET_TICKET_SELECTION_CRITERIA(String EJMEMLabel,
															 String FromEOD,
															 String FromTicket,
															 String TicketStatus,
															 String TicketType,
															 String FromTicketTypeSeqNo,
															 String FromDateTime)
	{
		CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().EJ_SET_TICKET_SELECTION_CRITERIA);
		
		// start() is issued alone because the first slot is already optional.
		assembler.start();
		if (EJMEMLabel != null)
			assembler.enterOptional("EJMEMLabel", EJMEMLabel);
		else
			assembler.skipOptional();
		if (FromEOD != null)
			assembler.enterOptional("FromEOD", FromEOD);
		else
			assembler.skipOptional();
		if (FromTicket != null)
			assembler.enterOptional("FromTicket", FromTicket);
		else
			assembler.skipOptional();
		if (TicketStatus != null)
			assembler.enterOptional("TicketStatus", TicketStatus);
		else
			assembler.skipOptional();
		if (TicketType != null)
			assembler.enterOptional("TicketType", TicketType);
		else
			assembler.skipOptional();
		if (FromTicketTypeSeqNo != null)
			assembler.enterOptional("FromTicketTypeSeqNo", FromTicketTypeSeqNo);
		else
			assembler.skipOptional();
		// If only FromEOD is non-null, the assembler sees skip, enter, then five skips: seven
		// optional calls, one per slot.
		if (FromDateTime != null)
			assembler.enterOptional("FromDateTime", FromDateTime);
		else
			assembler.skipOptional();

		// end() follows the seventh slot decision, so every slot has been visited before the
		// command is closed.
		return new EscSequence(cmdSet().EJ_SET_TICKET_SELECTION_CRITERIA, assembler.end());
	}

	/**
	 * Reads the next selection result after criteria were set with the builder above; this method
	 * itself takes no parameters.
	 */
	final EscSequence createEJ_GET_NEXT_TICKET_SELECTION()
	{
		return new EscSequence(cmdSet().EJ_GET_NEXT_TICKET_SELECTION);
	}

	final EscSequence createEJ_REPRINT_EJMEM_SUMMARY()
	{
		return new EscSequence(cmdSet().EJ_REPRINT_EJMEM_SUMMARY);
	}

	/**
	 * FromEOD and ToEOD are both mandatory.
	 */
	final EscSequence createEJ_REPRINT_CONTENT_EOD2EOD(String FromEOD,
													   String ToEOD)
	{
		CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().EJ_REPRINT_CONTENT_EOD2EOD);

		return new EscSequence(cmdSet().EJ_REPRINT_CONTENT_EOD2EOD,
				assembler
				  .start()
				  .insertParameter("FromEOD", FromEOD)
				  .insertParameter("ToEOD", ToEOD)
				  .end());
	}

	/**
	 * Ten optional slots, each entered or skipped in declaration order. A call with every argument
	 * null still produces ten skipOptional calls between start() and end().
	 */
	final EscSequence createEJ_REPRINT_TICKET2TICKET_BY_DATE(String EJMEMLabel,
															 String FromEOD,
															 String FromTicket,
															 String ToTicket,
															 String FromDateTime,
															 String ToDateTime,
															 String TicketType,
															 String FromTicketTypeSeqNo,
															 String ToTicketTypeSeqNo,
															 String TicketStatus)
	{
		CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().EJ_REPRINT_TICKET2TICKET_BY_DATE);
		
		// As in the selection-criteria builder, start() stands alone because the first slot is
		// optional.
		assembler.start();
		if (EJMEMLabel != null)
			assembler.enterOptional("EJMEMLabel", EJMEMLabel);
		else
			assembler.skipOptional();
		if (FromEOD != null)
			assembler.enterOptional("FromEOD", FromEOD);
		else
			assembler.skipOptional();
		if (FromTicket != null)
			assembler.enterOptional("FromTicket", FromTicket);
		else
			assembler.skipOptional();
		if (ToTicket != null)
			assembler.enterOptional("ToTicket", ToTicket);
		else
			assembler.skipOptional();
		if (FromDateTime != null)
			assembler.enterOptional("FromDateTime", FromDateTime);
		else
			assembler.skipOptional();
		if (ToDateTime != null)
			assembler.enterOptional("ToDateTime", ToDateTime);
		else
			assembler.skipOptional();
		if (TicketType != null)
			assembler.enterOptional("TicketType", TicketType);
		else
			assembler.skipOptional();
		if (FromTicketTypeSeqNo != null)
			assembler.enterOptional("FromTicketTypeSeqNo", FromTicketTypeSeqNo);
		else
			assembler.skipOptional();
		if (ToTicketTypeSeqNo != null)
			assembler.enterOptional("ToTicketTypeSeqNo", ToTicketTypeSeqNo);
		else
			assembler.skipOptional();
		if (TicketStatus != null)
			assembler.enterOptional("TicketStatus", TicketStatus);
		else
			assembler.skipOptional();

		// The command closes only after the tenth slot, TicketStatus, has been decided.
		return new EscSequence(cmdSet().EJ_REPRINT_TICKET2TICKET_BY_DATE, assembler.end());
	}

	/**
	 * Both parameters are optional; with both null the assembler receives start(), two
	 * skipOptional calls and end().
	 */
	final EscSequence createEJ_FILE_VERIFY(String EJMEMLabel,
										   String FromBlock)
	{
		CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().EJ_FILE_VERIFY);
		
		assembler.start();
		if (EJMEMLabel != null)
			assembler.enterOptional("EJMEMLabel", EJMEMLabel);
		else
			assembler.skipOptional();
		if (FromBlock != null)
			assembler.enterOptional("FromBlock", FromBlock);
		else
			assembler.skipOptional();

		// Built from the EJ_FILE_VERIFY constant, the same one that was used to create the
		// assembler.
		return new EscSequence(cmdSet().EJ_FILE_VERIFY, assembler.end());
	}
}
