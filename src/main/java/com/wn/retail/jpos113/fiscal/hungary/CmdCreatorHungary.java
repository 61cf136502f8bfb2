package com.wn.retail.jpos113.fiscal.hungary;

import com.wn.retail.jpos113.fiscal.CmdAssembler;
import com.wn.retail.jpos113.fiscal.CmdCreator;
import com.wn.retail.jpos113.fiscal.CmdSet;
import com.wn.retail.jpos113.fiscal.EscSequence;

/**
 * Class is responsible for creating the command string.
 * The class hides some details of the command byte format for the automation layer.
 */

abstract class CmdCreatorHungary extends CmdCreator 
{
	/**
	 * Protected constructor, only subclasses create instances.
	 * 
	 * @param hungaryCmdSet
	 */
	protected CmdCreatorHungary  (final CmdSet hungaryCmdSet)
	{
		// The methods below take command constants, assemblers and the code-page mapping from
		// cmdSet().
		super (hungaryCmdSet);
	}

	
	/**
	 *  Begins a receipt of the given type for the given entrepreneur.
	 *  
	 *  @return Returns an {@link EscSequence} object containing a document for transmit to the fiscal printer. 
	 */
	EscSequence createRECEIPT_BEGIN (final String ReceiptType,
			final String EntrepreneurId)
	{
		// The same command constant must go to both createCmdAssembler and EscSequence. Mixing two
		// constants would build parameters for one command and tag the sequence as another.
		final CmdAssembler ca = cmdSet().createCmdAssembler(cmdSet().RECEIPT_BEGIN);
		// The single optional EntrepreneurId follows the required ReceiptType.
		return new EscSequence (cmdSet().RECEIPT_BEGIN, ca.start().insertParameter("ReceiptType", ReceiptType).enterOptional("EntrepreneurId", EntrepreneurId).end());
	}

	EscSequence createRECEIPT_BEGIN (final String ReceiptType)
	{
		final CmdAssembler ca = cmdSet().createCmdAssembler(cmdSet().RECEIPT_BEGIN);
		// Without an entrepreneur, the slot is skipped rather than left out, so both overloads
		// produce the same parameter layout.
		return new EscSequence (cmdSet().RECEIPT_BEGIN, ca.start().insertParameter("ReceiptType", ReceiptType).skipOptional().end());
	}


	/**
	 *  Creates the special restart command.
	 *
	 *  @return Returns an {@link EscSequence} object containing a document for transmit to the fiscal printer. 
	 */
	EscSequence createSPECIAL_CMD_RESTART()
	{
		// Restart is built by commonCmds rather than assembled here from cmdSet() constants. The
		// other commonCmds delegations below work the same way.
		return commonCmds.createSPECIAL_CMD_RESTART();
	}
	
	/**
	 *  Prints the subtotal line with the subtotal value.
	 *      
	 *  @return Returns an {@link EscSequence} object containing a document for transmit to the fiscal printer. 
	 */
	EscSequence createSUBTOTAL_LINE (final String SubtotalValue)
	{
		final CmdAssembler ca = cmdSet().createCmdAssembler(cmdSet().SUBTOTAL_LINE);
		return new EscSequence(cmdSet().SUBTOTAL_LINE, ca.start().insertParameter("SubtotalValue", SubtotalValue).end());
	}

	/**
	 *  Allows a subtotal discount to be given to a receipt.
	 *      
	 *  @return Returns an {@link EscSequence} object containing a document for transmit to the fiscal printer. 
	 */
	EscSequence createSUBTOTAL_DISCOUNT (final String DiscountValue,
			final String SubtotalValue,
			final String PrintLine)
	{
		final CmdAssembler ca = cmdSet().createCmdAssembler(cmdSet().SUBTOTAL_DISCOUNT);
		// Only the PrintLine text is mapped to the printer code page. DiscountValue and
		// SubtotalValue are inserted unchanged.
		return new EscSequence(cmdSet().SUBTOTAL_DISCOUNT, ca.start().insertParameter("DiscountValue", DiscountValue).insertParameter("SubtotalValue", SubtotalValue).insertParameter("PrintLine", cmdSet().mapToOEMCodepage(PrintLine)).end());
	}

	/**
	 *  Voids a subtotal discount on a receipt.
	 *      
	 *  @return Returns an {@link EscSequence} object containing a document for transmit to the fiscal printer. 
	 */
	EscSequence createSUBTOTAL_DISCOUNT_VOID (final String DiscountValue,
			final String SubtotalValue,
			final String PrintLine)
	{
		final CmdAssembler ca = cmdSet().createCmdAssembler(cmdSet().SUBTOTAL_DISCOUNT_VOID);
		// Takes the same three parameters as the discount itself, with the print line mapped the
		// same way.
		return new EscSequence(cmdSet().SUBTOTAL_DISCOUNT_VOID, ca.start().insertParameter("DiscountValue", DiscountValue).insertParameter("SubtotalValue", SubtotalValue).insertParameter("PrintLine", cmdSet().mapToOEMCodepage(PrintLine)).end());
	}

	/**
	 *  Allows a subtotal surcharge to be given to a receipt.
	 *      
	 *  @return Returns an {@link EscSequence} object containing a document for transmit to the fiscal printer. 
	 */
	EscSequence createSUBTOTAL_SURCHARGE (final String SurchargeValue,
			final String SubtotalValue,
			final String PrintLine)
	{
		final CmdAssembler ca = cmdSet().createCmdAssembler(cmdSet().SUBTOTAL_SURCHARGE);
		// Same parameter shape as the subtotal discount, with SurchargeValue in the first
		// position.
		return new EscSequence(cmdSet().SUBTOTAL_SURCHARGE, ca.start().insertParameter("SurchargeValue", SurchargeValue).insertParameter("SubtotalValue", SubtotalValue).insertParameter("PrintLine", cmdSet().mapToOEMCodepage(PrintLine)).end());
	}

	/**
	 *  Voids a subtotal surcharge on a receipt.
	 *      
	 *  @return Returns an {@link EscSequence} object containing a document for transmit to the fiscal printer. 
	 */
	EscSequence createSUBTOTAL_SURCHARGE_VOID (final String SurchargeValue,
			final String SubtotalValue,
			final String PrintLine)
	{
		final CmdAssembler ca = cmdSet().createCmdAssembler(cmdSet().SUBTOTAL_SURCHARGE_VOID);
		return new EscSequence(cmdSet().SUBTOTAL_SURCHARGE_VOID, ca.start().insertParameter("SurchargeValue", SurchargeValue).insertParameter("SubtotalValue", SubtotalValue).insertParameter("PrintLine", cmdSet().mapToOEMCodepage(PrintLine)).end());
	}
	
	/**
	 *  Prints the total line of the receipt.
	 *      
	 *  @return Returns an {@link EscSequence} object containing a document for transmit to the fiscal printer. 
	 */
	EscSequence createTOTAL_LINE (final String TotalValue)
	{
		final CmdAssembler ca = cmdSet().createCmdAssembler(cmdSet().TOTAL_LINE);
		return new EscSequence(cmdSet().TOTAL_LINE, ca.start().insertParameter("TotalValue", TotalValue).end());
	}
	
	/**
	 *  Sells a single article contained in the receipt.
	 * 
	 * @param ArticleName
	 * @param SinglePrice
	 * @param VATCategory
	 * 			The VAT category. 
	 * @param PrintLinePre
	 * @param PrintLinePost
	 * @param EntrepreneurID
	 *  
	 *  @return Returns an {@link EscSequence} object containing a document for transmit to the fiscal printer. 
	 */
	EscSequence createARTICLE_SELL (final String ArticleName,
			final String SinglePrice,
			final String VATCategory,
			final String PrintLinePre,
			final String PrintLinePost,
			final String EntrepreneurID)
	{
		final CmdAssembler ca = cmdSet().createCmdAssembler(cmdSet().ARTICLE_SELL);
		// Only free text, the article name and the print lines, goes through mapToOEMCodepage. The
		// price and VAT category are inserted as given.
		ca.start().insertParameter("ArticleName", cmdSet().mapToOEMCodepage(ArticleName)).insertParameter("SinglePrice", SinglePrice).insertParameter("VATCategory",
				VATCategory);
		// Optional parameters are positional. Each one must be entered or skipped, in order, so
		// the later EntrepreneurID lands in its own slot. A null PrintLinePre skips its slot
		// instead of dropping it, and PrintLinePost and EntrepreneurID keep their positions.
		if (PrintLinePre != null) {
			ca.enterOptional("PrintLinePre", cmdSet().mapToOEMCodepage(PrintLinePre));
		} else {
			ca.skipOptional();
		}
		// Same rule for the second print line. With both print lines null, the command still
		// carries two skipped slots before EntrepreneurID.
		if (PrintLinePost != null) {
			ca.enterOptional("PrintLinePost", cmdSet().mapToOEMCodepage(PrintLinePost));
		} else {
			ca.skipOptional();
		}
		// Unlike the two print lines, EntrepreneurID is entered with no null check, so this
		// overload always fills the third optional slot. Callers without an ID use the
		// five-argument form.
		ca.enterOptional("EntrepreneurID",EntrepreneurID);
		return new EscSequence(cmdSet().ARTICLE_SELL, ca.end());
	}
	
	/**
	 *  Same as above, but the optional EntrepreneurID is skipped.
	 *
	 */
	EscSequence createARTICLE_SELL (final String ArticleName,
			final String SinglePrice,
			final String VATCategory,
			final String PrintLinePre,
			final String PrintLinePost)
	{
		final CmdAssembler ca = cmdSet().createCmdAssembler(cmdSet().ARTICLE_SELL);
		ca.start().insertParameter("ArticleName", cmdSet().mapToOEMCodepage(ArticleName)).insertParameter("SinglePrice", SinglePrice).insertParameter("VATCategory",
				VATCategory);
		if (PrintLinePre != null) {
			ca.enterOptional("PrintLinePre", cmdSet().mapToOEMCodepage(PrintLinePre));
		} else {
			ca.skipOptional();
		}
		if (PrintLinePost != null) {
			ca.enterOptional("PrintLinePost", cmdSet().mapToOEMCodepage(PrintLinePost));
		} else {
			ca.skipOptional();
		}
		// This third skip stands for the absent EntrepreneurID. It gives the command the same
		// three optional slots as the six-argument form, with the last one empty.
		ca.skipOptional();
		return new EscSequence(cmdSet().ARTICLE_SELL, ca.end());
	}

	/**
	 *  Allows the voiding of an article contained in a receipt.
	 * 
	 * @param ArticleName
	 * @param SinglePrice
	 * @param VATCategory
	 * 			The VAT category. 
	 * @param PrintLinePre
	 * @param PrintLinePost
	 * @param EntrepreneurID
	 *  
	 *  @return Returns an {@link EscSequence} object containing a document for transmit to the fiscal printer.
	 */
	EscSequence createARTICLE_VOID (final String ArticleName,
			final String SinglePrice,
			final String VATCategory,
			final String PrintLinePre,
			final String PrintLinePost,
			final String EntrepreneurID)
	{
		// Same optional layout as ARTICLE_SELL: two print-line slots, each entered or skipped on
		// null, then the EntrepreneurID slot.
		final CmdAssembler ca = cmdSet().createCmdAssembler(cmdSet().ARTICLE_VOID);
		ca.start().insertParameter("ArticleName", cmdSet().mapToOEMCodepage(ArticleName)).insertParameter("SinglePrice", SinglePrice).insertParameter("VATCategory",
				VATCategory);
		if (PrintLinePre != null) {
			ca.enterOptional("PrintLinePre", cmdSet().mapToOEMCodepage(PrintLinePre));
		} else {
			ca.skipOptional();
		}
		if (PrintLinePost != null) {
			ca.enterOptional("PrintLinePost", cmdSet().mapToOEMCodepage(PrintLinePost));
		} else {
			ca.skipOptional();
		}
		// As in the sell command, EntrepreneurID is entered without a null check.
		ca.enterOptional("EntrepreneurID",EntrepreneurID);
		return new EscSequence(cmdSet().ARTICLE_VOID, ca.end());
	}
	
	EscSequence createARTICLE_VOID (final String ArticleName,
			final String SinglePrice,
			final String VATCategory,
			final String PrintLinePre,
			final String PrintLinePost)
	{
		final CmdAssembler ca = cmdSet().createCmdAssembler(cmdSet().ARTICLE_VOID);
		ca.start().insertParameter("ArticleName", cmdSet().mapToOEMCodepage(ArticleName)).insertParameter("SinglePrice", SinglePrice).insertParameter("VATCategory",
				VATCategory);
		if (PrintLinePre != null) {
			ca.enterOptional("PrintLinePre", cmdSet().mapToOEMCodepage(PrintLinePre));
		} else {
			ca.skipOptional();
		}
		if (PrintLinePost != null) {
			ca.enterOptional("PrintLinePost", cmdSet().mapToOEMCodepage(PrintLinePost));
		} else {
			ca.skipOptional();
		}
		// Skips the EntrepreneurID slot so the void command matches the layout of the six-argument
		// form.
		ca.skipOptional();
		return new EscSequence(cmdSet().ARTICLE_VOID, ca.end());
	}

	/**
	 *  Allows a discount on an article.
	 * 
	 * @param DiscountValue
	 * @param VATCategory
	 * @param PrintLine
	 * @param EntrepreneurID
	 * 
	 *  @return Returns an {@link EscSequence} object containing a document for transmit to the fiscal printer.
	 */
	EscSequence createARTICLE_DISCOUNT (final String DiscountValue,
			final String VATCategory,
			final String PrintLine,
			final String EntrepreneurID)
	{
		final CmdAssembler ca = cmdSet().createCmdAssembler(cmdSet().ARTICLE_DISCOUNT);
		// The four-argument discount form always enters EntrepreneurID. The three-argument form
		// skips that slot instead.
		return new EscSequence(cmdSet().ARTICLE_DISCOUNT, ca.start().insertParameter("DiscountValue", DiscountValue).insertParameter("VATCategory", VATCategory).insertParameter("PrintLine", cmdSet().mapToOEMCodepage(PrintLine)).enterOptional("EntrepreneurID", EntrepreneurID).end());
	}
	
	EscSequence createARTICLE_DISCOUNT (final String DiscountValue,
			final String VATCategory,
			final String PrintLine)
	{
		final CmdAssembler ca = cmdSet().createCmdAssembler(cmdSet().ARTICLE_DISCOUNT);
		// Skips the EntrepreneurID slot that the four-argument form fills.
		return new EscSequence(cmdSet().ARTICLE_DISCOUNT, ca.start().insertParameter("DiscountValue", DiscountValue).insertParameter("VATCategory", VATCategory).insertParameter("PrintLine", cmdSet().mapToOEMCodepage(PrintLine)).skipOptional().end());
	}

	/**
	 *  Allows the voiding of a discount on a receipt.
	 *      
	 *  @return Returns an {@link EscSequence} object containing a document for transmit to the fiscal printer. 
	 */
	EscSequence createARTICLE_DISCOUNT_VOID (final String DiscountValue,
			final String VATCategory,
			final String PrintLine,
			final String EntrepreneurID)
	{
		final CmdAssembler ca = cmdSet().createCmdAssembler(cmdSet().ARTICLE_DISCOUNT_VOID);
		// Same layout as the article discount: three required parameters, then the EntrepreneurID
		// slot.
		return new EscSequence(cmdSet().ARTICLE_DISCOUNT_VOID, ca.start().insertParameter("DiscountValue", DiscountValue).insertParameter("VATCategory", VATCategory).insertParameter("PrintLine", cmdSet().mapToOEMCodepage(PrintLine)).enterOptional("EntrepreneurID", EntrepreneurID).end());
	}
	
	EscSequence createARTICLE_DISCOUNT_VOID (final String DiscountValue,
			final String VATCategory,
			final String PrintLine)
	{
		final CmdAssembler ca = cmdSet().createCmdAssembler(cmdSet().ARTICLE_DISCOUNT_VOID);
		return new EscSequence(cmdSet().ARTICLE_DISCOUNT_VOID, ca.start().insertParameter("DiscountValue", DiscountValue).insertParameter("VATCategory", VATCategory).insertParameter("PrintLine", cmdSet().mapToOEMCodepage(PrintLine)).skipOptional().end());
	}

	/**
	 *  Allows a surcharge on an article.
	 * 
	 * @param SurchargeValue
	 * @param VATCategory
	 * @param PrintLine
	 * @param EntrepreneurID
	 * 
	 *  @return Returns an {@link EscSequence} object containing a document for transmit to the fiscal printer.
	 */
	EscSequence createARTICLE_SURCHARGE (final String SurchargeValue,
			final String VATCategory,
			final String PrintLine,
			final String EntrepreneurID)
	{
		final CmdAssembler ca = cmdSet().createCmdAssembler(cmdSet().ARTICLE_SURCHARGE);
		// The surcharge commands follow the discount pattern. Only PrintLine is mapped, and
		// EntrepreneurID is the trailing optional slot.
		return new EscSequence(cmdSet().ARTICLE_SURCHARGE, ca.start().insertParameter("SurchargeValue", SurchargeValue).insertParameter("VATCategory", VATCategory).insertParameter("PrintLine", cmdSet().mapToOEMCodepage(PrintLine)).enterOptional("EntrepreneurID", EntrepreneurID).end());
	}
	
	EscSequence createARTICLE_SURCHARGE (final String SurchargeValue,
			final String VATCategory,
			final String PrintLine)
	{
		final CmdAssembler ca = cmdSet().createCmdAssembler(cmdSet().ARTICLE_SURCHARGE);
		// Skips the EntrepreneurID slot that the four-argument form fills.
		return new EscSequence(cmdSet().ARTICLE_SURCHARGE, ca.start().insertParameter("SurchargeValue", SurchargeValue).insertParameter("VATCategory", VATCategory).insertParameter("PrintLine", cmdSet().mapToOEMCodepage(PrintLine)).skipOptional().end());
	}

	/**
	 *  Allows the voiding of a surcharge on a receipt.
	 *      
	 *  @return Returns an {@link EscSequence} object containing a document for transmit to the fiscal printer. 
	 */
	EscSequence createARTICLE_SURCHARGE_VOID (final String SurchargeValue,
			final String VATCategory,
			final String PrintLine,
			final String EntrepreneurID)
	{
		final CmdAssembler ca = cmdSet().createCmdAssembler(cmdSet().ARTICLE_SURCHARGE_VOID);
		return new EscSequence(cmdSet().ARTICLE_SURCHARGE_VOID, ca.start().insertParameter("SurchargeValue", SurchargeValue).insertParameter("VATCategory", VATCategory).insertParameter("PrintLine", cmdSet().mapToOEMCodepage(PrintLine)).enterOptional("EntrepreneurID", EntrepreneurID).end());
	}
	
	EscSequence createARTICLE_SURCHARGE_VOID (final String SurchargeValue,
			final String VATCategory,
			final String PrintLine)
	{
		final CmdAssembler ca = cmdSet().createCmdAssembler(cmdSet().ARTICLE_SURCHARGE_VOID);
		return new EscSequence(cmdSet().ARTICLE_SURCHARGE_VOID, ca.start().insertParameter("SurchargeValue", SurchargeValue).insertParameter("VATCategory", VATCategory).insertParameter("PrintLine", cmdSet().mapToOEMCodepage(PrintLine)).skipOptional().end());
	}
	
	/**
	 *  Allows returning a previously sold article.
	 * 
	 * @param ArticleName
	 * @param SinglePrice
	 * @param VATCategory
	 * 			The VAT category. 
	 * @param EntrepreneurID
	 *  
	 *  @return Returns an {@link EscSequence} object containing a document for transmit to the fiscal printer. 
	 */
	// String EntrepreneurID is opt!
	EscSequence createARTICLE_RETURN (final String ArticleName,
			final String SinglePrice,
			final String VATCategory,
			final String EntrepreneurID)
	{
		final CmdAssembler ca = cmdSet().createCmdAssembler(cmdSet().ARTICLE_RETURN);
		// EntrepreneurID fills the one optional slot after VATCategory. The three-argument
		// overload skips it.
		return new EscSequence(cmdSet().ARTICLE_RETURN, ca.start().insertParameter("ArticleName", cmdSet().mapToOEMCodepage(ArticleName)).insertParameter("SinglePrice", SinglePrice).insertParameter("VATCategory",
				VATCategory).enterOptional("EntrepreneurID",EntrepreneurID).end());
	}
	
	EscSequence createARTICLE_RETURN (final String ArticleName,
			final String SinglePrice,
			final String VATCategory)
	{
		final CmdAssembler ca = cmdSet().createCmdAssembler(cmdSet().ARTICLE_RETURN);
		// Without an ID, the optional slot is skipped so the layout still matches the
		// four-argument return.
		return new EscSequence(cmdSet().ARTICLE_RETURN, ca.start().insertParameter("ArticleName", cmdSet().mapToOEMCodepage(ArticleName)).insertParameter("SinglePrice", SinglePrice).insertParameter("VATCategory",
				VATCategory).skipOptional().end());
	}

	/**
	 *  Allows a returned article to be voided on a receipt.
	 * 
	 * @param ArticleName
	 * @param SinglePrice
	 * @param VATCategory
	 * 			The VAT category. 
	 * @param EntrepreneurID
	 *  
	 *  @return Returns an {@link EscSequence} object containing a document for transmit to the fiscal printer. 
	 */
	// EntrepreneurId is opt!
	EscSequence createARTICLE_RETURN_VOID (final String ArticleName,
			final String SinglePrice,
			final String VATCategory,
			final String EntrepreneurID)
	{
		final CmdAssembler ca = cmdSet().createCmdAssembler(cmdSet().ARTICLE_RETURN_VOID);
		// Same layout as the article return: the name is mapped, then the price and VAT category,
		// then the optional EntrepreneurID.
		return new EscSequence(cmdSet().ARTICLE_RETURN_VOID, ca.start().insertParameter("ArticleName", cmdSet().mapToOEMCodepage(ArticleName)).insertParameter("SinglePrice", SinglePrice).insertParameter("VATCategory",VATCategory).enterOptional("EntrepreneurID",EntrepreneurID).end());
	}
	
	EscSequence createARTICLE_RETURN_VOID (final String ArticleName,
			final String SinglePrice,
			final String VATCategory)
	{
		final CmdAssembler ca = cmdSet().createCmdAssembler(cmdSet().ARTICLE_RETURN_VOID);
		return new EscSequence(cmdSet().ARTICLE_RETURN_VOID, ca.start().insertParameter("ArticleName", cmdSet().mapToOEMCodepage(ArticleName)).insertParameter("SinglePrice", SinglePrice).insertParameter("VATCategory",VATCategory).skipOptional().end());
	}
	
	/**
	 * Create the command string for setting the VAT rates.
	 * 
	 * @param rate1
	 * @param rate2
	 * @param rate3
	 * @param rate4
	 * @param rate5
	 * @param rate6
	 * 
	 * @return Returns an {@link EscSequence} object for transmit to the fiscal printer.
	 */
	EscSequence createSET_VATRATES (final String rate1,
			final String rate2,
			final String rate3,
			final String rate4,
			final String rate5,
			final String rate6) 
	{
		return commonCmds.createSET_VATRATES(rate1, rate2, rate3, rate4, rate5, rate6);
	}
	
	/**
	 * Allows you to set the name on the receipt header.
	 * 
	 * @param ReceiptHeader
	 * @param EntrepreneurId
	 * 
	 * @return Returns an {@link EscSequence} object for transmit to the fiscal printer.
	 */
	// String EntrepreneurId is opt!
	EscSequence createSET_HEADER (final String ReceiptHeader,
			final String EntrepreneurId)
	{
		final CmdAssembler ca = cmdSet().createCmdAssembler(cmdSet().SET_HEADER);
		// The header text is mapped to the OEM code page, and the EntrepreneurId is entered
		// unchanged into the optional slot.
		return new EscSequence(cmdSet().SET_HEADER, ca.start().insertParameter("ReceiptHeader", cmdSet().mapToOEMCodepage(ReceiptHeader)).enterOptional("EntrepreneurId",EntrepreneurId).end());
	}
	
	EscSequence createSET_HEADER (final String ReceiptHeader)
	{
		final CmdAssembler ca = cmdSet().createCmdAssembler(cmdSet().SET_HEADER);
		// Skips the EntrepreneurId slot that the two-argument form fills.
		return new EscSequence(cmdSet().SET_HEADER, ca.start().insertParameter("ReceiptHeader", cmdSet().mapToOEMCodepage(ReceiptHeader)).skipOptional().end());
	}

	EscSequence createSET_CURRENCY_EURO ()
	{
		final CmdAssembler ca = cmdSet().createCmdAssembler(cmdSet().SET_CURRENCY_EURO);
		// Commands without parameters still go through start() and end(); only the parameter calls
		// are left out.
		return new EscSequence(cmdSet().SET_CURRENCY_EURO, ca.start().end());
	}

	EscSequence createSET_CURRENCY_CHANGE_DATE (final String Date)
	{
		final CmdAssembler ca = cmdSet().createCmdAssembler(cmdSet().SET_CURRENCY_CHANGE_DATE);
		// Date is inserted as given, with no code-page mapping.
		return new EscSequence(cmdSet().SET_CURRENCY_CHANGE_DATE, ca.start().insertParameter("Date", Date).end());
	}

	EscSequence createFREEPRINT_RESTRICTED (final String PrintLine)
	{
		final CmdAssembler ca = cmdSet().createCmdAssembler(cmdSet().FREEPRINT_RESTRICTED);
		return new EscSequence(cmdSet().FREEPRINT_RESTRICTED, ca.start().insertParameter("PrintLine", PrintLine).end());
	}

	EscSequence createGET_CURRENCY_CHANGE_DATE ()
	{
		final CmdAssembler ca = cmdSet().createCmdAssembler(cmdSet().GET_CURRENCY_CHANGE_DATE);
		return new EscSequence(cmdSet().GET_CURRENCY_CHANGE_DATE, ca.start().end());
	}

	EscSequence createGET_GRAND_TOTALIZER ()
	{
		final CmdAssembler ca = cmdSet().createCmdAssembler(cmdSet().GET_GRAND_TOTALIZER);
		return new EscSequence(cmdSet().GET_GRAND_TOTALIZER, ca.start().end());
	}

	EscSequence createGET_RECEIPT_VAT_AMOUNT ()
	{
		return commonCmds.createGET_RECEIPT_VAT_AMOUNT();
	}

	EscSequence createGET_RECEIPT_LINE_CNT ()
	{
		final CmdAssembler ca = cmdSet().createCmdAssembler(cmdSet().GET_RECEIPT_LINE_CNT);
		return new EscSequence(cmdSet().GET_RECEIPT_LINE_CNT, ca.start().end());
	}

	EscSequence createGET_DAY_LINE_CNT ()
	{
		final CmdAssembler ca = cmdSet().createCmdAssembler(cmdSet().GET_DAY_LINE_CNT);
		return new EscSequence(cmdSet().GET_DAY_LINE_CNT, ca.start().end());
	}

	EscSequence createGET_ENTREP_MODE ()
	{
		final CmdAssembler ca = cmdSet().createCmdAssembler(cmdSet().GET_ENTREP_MODE);
		return new EscSequence(cmdSet().GET_ENTREP_MODE, ca.start().end());
	}

	EscSequence createGET_DATE_FIRST_RECEIPT() 
	{
		return commonCmds.createGET_DATE_FIRST_RECEIPT();
	}
	
	EscSequence createGET_VAT_RATES() 
	{
		return commonCmds.createGET_VAT_RATES();
	}
	
	/**
	 *  Requests the day totalizer for the given entrepreneur.
	 *      
	 *  @return Returns an {@link EscSequence} object containing a document for transmit to the fiscal printer. 
	 */
	EscSequence createGET_DAY_TOTALIZER (final String EntrepreneurId)
	{
		final CmdAssembler ca = cmdSet().createCmdAssembler(cmdSet().GET_DAY_TOTALIZER);
		// The day totalizer has a single overload. EntrepreneurId always goes into the optional
		// slot, and there is no form that skips it.
		return new EscSequence(cmdSet().GET_DAY_TOTALIZER, ca.start().enterOptional("EntrepreneurId", EntrepreneurId).end());
	}

	EscSequence createGET_DAY_BRUTTO_SALES ()
	{
		return commonCmds.createGET_DAY_BRUTTO_SALES();
	}

	EscSequence createGET_DAY_FISCAL_CNT ()
	{
		return commonCmds.createGET_DAY_FISCAL_CNT();
	}

	EscSequence createGET_DAY_VAT_AMOUNT()
	{
		return commonCmds.createGET_DAY_VAT_AMOUNT();
	}

	/**
	 *  Requests the receipt totalizer for the given entrepreneur.
	 *      
	 *  @return Returns an {@link EscSequence} object containing a document for transmit to the fiscal printer. 
	 */
	EscSequence createGET_RECEIPT_TOTALIZER (final String EntrepreneurId)
	{
		final CmdAssembler ca = cmdSet().createCmdAssembler(cmdSet().GET_RECEIPT_TOTALIZER);
		// Like the day totalizer, this has no overload that skips the EntrepreneurId slot.
		return new EscSequence(cmdSet().GET_RECEIPT_TOTALIZER, ca.start().enterOptional("EntrepreneurId", EntrepreneurId).end());
	}

	EscSequence createGET_RECEIPT_BRUTTO_SALES ()
	{
		return commonCmds.createGET_RECEIPT_BRUTTO_SALES();
	}

	EscSequence createGET_MFMEM_CNT ()
	{
		return commonCmds.createGET_MFMEM_CNT();
	}

	// Provided by the concrete command creator
	abstract EscSequence createRECEIPT_END();

	EscSequence createDAY_END()
	{
		return commonCmds.createDAY_END();
	}

	EscSequence createDAY_BEGIN()
	{
		return commonCmds.createDAY_BEGIN();
	}

}
