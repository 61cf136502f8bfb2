/*
 * Turns high-level receipt operations into EscSequence command objects for the command set passed
 * to the constructor. Most builders follow one path. They ask cmdSet() for a CmdAssembler tied to
 * a command constant, call start(), and insert the required parameters in fixed order. Each
 * optional field then gets one enter or skip call in slot order, end() closes the data, and the
 * command constant plus that data are wrapped in an EscSequence. Free-text fields pass through
 * mapToOEMCodepage first, while amounts and codes go in unchanged. Short overloads fill the
 * missing arguments and funnel into the fullest builder, a few commands are handed to commonCmds,
 * and an inner class supplies printer escape strings by delegating to PrinterSeqCreatorEJ210.
 */
package com.wn.retail.jpos113.fiscal.hungary;

import com.wn.retail.jpos113.fiscal.CmdAssembler;
import com.wn.retail.jpos113.fiscal.EscSequence;
import com.wn.retail.jpos113.fiscal.FfcCommons;
import com.wn.retail.jpos113.fiscal.PrinterSeqCreatorEJ210;
import com.wn.retail.jpos113.fiscal.UPOSEscapeSeqReplacer;

final class CmdCreatorHungaryAEE extends CmdCreatorHungary implements FfcCommons.FFCmdCreator {
  
  /**
   * Fallback unit text, used only by the two return builders when a quantity arrives with a null
   * or empty unit. The sell and void weight builders skip the unit slot instead of defaulting it.
   */
  private static final String DEFAULT_UNIT_NAME = "pcs";
  
  /**
   * Every later cmdSet() call draws its command constants, assemblers and codepage mapping from
   * the set given here via the superclass.
   */
  CmdCreatorHungaryAEE(final CmdSetHungaryAEE cmdSet) {
    super(cmdSet);
  }

  
  /**
   * Delegated as is to the shared commonCmds builder, so its layout is defined there and not here.
   */
  public final EscSequence createGET_SNO_NUMBER() {
	return commonCmds.createGET_SNO_NUMBER();
  }  
  
  /**
   * Takes no parameters, so the EscSequence holds only the GET_VERSION constant and no assembler
   * is created.
   */
  final EscSequence createGET_FIRMWARE_VERSION() {
    return new EscSequence(cmdSet().GET_VERSION);
  }
  
  /**
   * Parameterless query, built the same way as the firmware version request.
   */
  public final EscSequence createGET_MFMEM_LAST_BL_DATE() {
  	return new EscSequence(cmdSet().GET_MFMEM_LAST_BL_DATE);
  }
  
  /**
   * Delegated to commonCmds, as are the serial-number, device-connected and receipt-end commands.
   */
  final EscSequence createMFC_STATUS() {
  	return commonCmds.createMFC_STATUS();
  }  
  
  /**
   * deviceIndex is forwarded untouched, and any range check happens in commonCmds.
   */
  public final EscSequence createGET_DEVICE_CONNECTED(int deviceIndex) {
      return commonCmds.createGET_DEVICE_CONNECTED(deviceIndex);
  }    
  
  /**
   * All three values are required parameters inserted in this order. None is codepage-mapped,
   * since they are date, zone and mode codes rather than printed text.
   */
  EscSequence createSET_DATE_TIME(String DateTime, String TimeZone, String SetDateTimeMode) {
    final CmdAssembler cmd = cmdSet().createCmdAssembler(cmdSet().SET_DATE_TIME);
    return new EscSequence(cmdSet().SET_DATE_TIME, 
        cmd.start()
          .insertParameter("TimeDate", DateTime)
          .insertParameter("TimeZone", TimeZone)
          .insertParameter("SetDateTimeMode", SetDateTimeMode)
          .end()
        );
  }    

  /**
   * The two-argument form from the superclass always sends the fixed mode value "3" through the
   * three-argument builder.
   */
  @Override
  public EscSequence createSET_DATE_TIME(String DateTime, String TimeZone) {
    return createSET_DATE_TIME(DateTime, TimeZone, "3");
  }    
  
  /**
   * ARTICLE_SELL has six optional slots after the three required fields: PrintLinePre,
   * PrintLinePost, EntrepreneurID, Quantity, QuantityUnit and UnitPrice. This overload fills at
   * most the first two and skips the remaining four, keeping one call per slot.
   */
  @Override
  EscSequence createARTICLE_SELL(String ArticleName, String SinglePrice, String VATCategory, String PrintLinePre,
      String PrintLinePost) {
    final CmdAssembler cmd = cmdSet().createCmdAssembler(cmdSet().ARTICLE_SELL);
    cmd
      .start()
        .insertParameter("ArticleName", cmdSet().mapToOEMCodepage(ArticleName))
        .insertParameter("SinglePrice", SinglePrice)
        .insertParameter("VATCategory", VATCategory)
      ;
    
    // A null line is skipped rather than entered, so the slot count stays at six whatever the
    // caller passes. Non-null text is mapped to the printer codepage first.
    if (PrintLinePre != null)
        cmd.enterOptional("PrintLinePre", cmdSet().mapToOEMCodepage(PrintLinePre));
    else
      cmd.skipOptional();
    if (PrintLinePost != null)
    	cmd.enterOptional("PrintLinePost", cmdSet().mapToOEMCodepage(PrintLinePost));
    else
      cmd.skipOptional();
    // EntrepreneurID, Quantity, QuantityUnit and UnitPrice are not used
    cmd.skipOptional();
   // These four skips line up with the four trailing slots. Removing one would leave the assembler
   // short of slots when end() is called.
   cmd.skipOptional();
    cmd.skipOptional();
    cmd.skipOptional();

    // end() is called only after all six optional slots are accounted for.
    return new EscSequence(cmdSet().ARTICLE_SELL, 
        cmd.end()
        );
  }
  
  
  /**
   * Same layout as the five-argument sell, but the third optional slot carries EntrepreneurID, and
   * only Quantity, QuantityUnit and UnitPrice are skipped.
   */
  @Override
  EscSequence createARTICLE_SELL(String ArticleName, String SinglePrice, String VATCategory, String PrintLinePre,
      String PrintLinePost, String EntrepreneurID) {
    final CmdAssembler cmd = cmdSet().createCmdAssembler(cmdSet().ARTICLE_SELL);
    cmd
      .start()
        .insertParameter("ArticleName", cmdSet().mapToOEMCodepage(ArticleName))
        .insertParameter("SinglePrice", SinglePrice)
        .insertParameter("VATCategory", VATCategory)
      ;
    
    if (PrintLinePre != null)
        cmd.enterOptional("PrintLinePre", cmdSet().mapToOEMCodepage(PrintLinePre));
    else
      cmd.skipOptional();
    if (PrintLinePost != null)
    	cmd.enterOptional("PrintLinePost", cmdSet().mapToOEMCodepage(PrintLinePost));
    else
      cmd.skipOptional();
    
  		// Unlike the two print lines, EntrepreneurID is entered with no null check, so whatever
  		// the caller passes, null included, reaches enterOptional.
  		cmd.enterOptional("EntrepreneurID", EntrepreneurID);

	// Quantity, QuantityUnit and UnitPrice are not used
	cmd.skipOptional();
	cmd.skipOptional();
    cmd.skipOptional();

    return new EscSequence(cmdSet().ARTICLE_SELL, 
        cmd.end()
        );
  }

  /**
   * Fills all six ARTICLE_SELL optional slots, each entered when its argument is non-null and
   * skipped otherwise. Example: quantity "2.5", quantityUnit null and unitPrice "400" enter
   * Quantity, skip QuantityUnit and enter UnitPrice. No default unit is applied here, unlike the
   * return builders.
   */
  EscSequence createARTICLE_SELL_WeightItem(final String name, final String price, 
      final String vat, final String preLine, final String postLine, final String itemTypeID,
      final String quantity, final String quantityUnit, final String unitPrice) {
    final CmdAssembler cmd = cmdSet().createCmdAssembler(cmdSet().ARTICLE_SELL);
    cmd.start()
        .insertParameter("ArticleName", cmdSet().mapToOEMCodepage(name))
        .insertParameter("SinglePrice", price)
        .insertParameter("VATCategory", vat);
    
    if (preLine != null)
      cmd.enterOptional("PrintLinePre", cmdSet().mapToOEMCodepage(preLine));
    else
      cmd.skipOptional();
    if (postLine != null)
      cmd.enterOptional("PrintLinePost", cmdSet().mapToOEMCodepage(postLine));
    else
      cmd.skipOptional();
    
    // The itemTypeID argument is written into the EntrepreneurID slot, the third optional field of
    // ARTICLE_SELL.
    if (itemTypeID != null)
      cmd.enterOptional("EntrepreneurID", itemTypeID);
    else
      cmd.skipOptional();

    if (quantity != null)
      cmd.enterOptional("Quantity", quantity);
    else
      cmd.skipOptional();
    
    // Only the unit text is codepage-mapped; Quantity and UnitPrice are passed through as given.
    if (quantityUnit != null)
      cmd.enterOptional("QuantityUnit", cmdSet().mapToOEMCodepage(quantityUnit));
    else
      cmd.skipOptional();
    
    if (unitPrice != null)
      cmd.enterOptional("UnitPrice", unitPrice);
    else
      cmd.skipOptional();
    
    // Reaches end() after exactly six optional calls, one per branch above.
    return new EscSequence(cmdSet().ARTICLE_SELL, cmd.end());
  }


  /**
   * Mirrors the five-argument sell with the ARTICLE_VOID constant: the same six-slot layout, the
   * two print lines optional and the four trailing slots skipped.
   */
  @Override
  EscSequence createARTICLE_VOID(String ArticleName, String SinglePrice, String VATCategory, String PrintLinePre,
      String PrintLinePost) {
    final CmdAssembler cmd = cmdSet().createCmdAssembler(cmdSet().ARTICLE_VOID);
    cmd
      .start()
        .insertParameter("ArticleName", cmdSet().mapToOEMCodepage(ArticleName))
        .insertParameter("SinglePrice", SinglePrice)
        .insertParameter("VATCategory", VATCategory)
      ;
    
    if (PrintLinePre != null)
        cmd.enterOptional("PrintLinePre", cmdSet().mapToOEMCodepage(PrintLinePre));
    else
      cmd.skipOptional();
    if (PrintLinePost != null)
    	cmd.enterOptional("PrintLinePost", cmdSet().mapToOEMCodepage(PrintLinePost));
    else
      cmd.skipOptional();
    // EntrepreneurID, Quantity, QuantityUnit and UnitPrice are not used
    cmd.skipOptional();
   cmd.skipOptional();
    cmd.skipOptional();
    // Fourth skip, for UnitPrice, closing the six-slot sequence.
    cmd.skipOptional();

    return new EscSequence(cmdSet().ARTICLE_VOID, 
        cmd.end()
        );
  }  

  
  /**
   * Mirrors the six-argument sell for ARTICLE_VOID: EntrepreneurID is entered in the third slot
   * and the last three slots are skipped.
   */
  @Override
  EscSequence createARTICLE_VOID(String ArticleName, String SinglePrice, String VATCategory, String PrintLinePre,
  		String PrintLinePost, String EntrepreneurID) {
  	final CmdAssembler cmd = cmdSet().createCmdAssembler(cmdSet().ARTICLE_VOID);
  	cmd
  	.start()
  	.insertParameter("ArticleName", cmdSet().mapToOEMCodepage(ArticleName))
  	.insertParameter("SinglePrice", SinglePrice)
  	.insertParameter("VATCategory", VATCategory)
  	;
  	
  	if (PrintLinePre != null)
  		cmd.enterOptional("PrintLinePre", cmdSet().mapToOEMCodepage(PrintLinePre));
  	else
  		cmd.skipOptional();
  	if (PrintLinePost != null)
  		cmd.enterOptional("PrintLinePost", cmdSet().mapToOEMCodepage(PrintLinePost));
  	else
  		cmd.skipOptional();
  	
	// Entered unconditionally, as in the matching sell overload.
	cmd.enterOptional("EntrepreneurID", EntrepreneurID);
	
		// Quantity, QuantityUnit and UnitPrice are not used
		cmd.skipOptional();
		cmd.skipOptional();
  	cmd.skipOptional();
  	
  	return new EscSequence(cmdSet().ARTICLE_VOID, 
  			cmd.end()
  			);
  }    
  
  
  /**
   * Mirrors createARTICLE_SELL_WeightItem for ARTICLE_VOID, with the same null-means-skip rule for
   * all six optional slots and no default unit.
   */
  EscSequence createARTICLE_VOID_WeightItem(final String name, final String price, 
      final String vat, final String preLine, final String postLine, final String itemTypeID,
      final String quantity, final String quantityUnit, final String unitPrice) { 
    
    final CmdAssembler cmd = cmdSet().createCmdAssembler(cmdSet().ARTICLE_VOID);
    cmd.start()
        .insertParameter("ArticleName", cmdSet().mapToOEMCodepage(name))
        .insertParameter("SinglePrice", price)
        .insertParameter("VATCategory", vat);
    
    if (preLine != null) 
      cmd.enterOptional("PrintLinePre", cmdSet().mapToOEMCodepage(preLine));
    else
      cmd.skipOptional();
    if (postLine != null)
      cmd.enterOptional("PrintLinePost", cmdSet().mapToOEMCodepage(postLine));
    else
      cmd.skipOptional();
    
    if (itemTypeID != null)
      cmd.enterOptional("EntrepreneurID", itemTypeID);
    else
      cmd.skipOptional();

    if (quantity != null)
      cmd.enterOptional("Quantity", quantity);
    else
      cmd.skipOptional();
    
    if (quantityUnit != null)
      cmd.enterOptional("QuantityUnit", cmdSet().mapToOEMCodepage(quantityUnit));
    else
      cmd.skipOptional();
    
    if (unitPrice != null)
      cmd.enterOptional("UnitPrice", unitPrice);
    else
      cmd.skipOptional();
    
    // The void is sent with the same field values as the sale it reverses only if the caller
    // passes them. Nothing here looks up the original sale.
    return new EscSequence(cmdSet().ARTICLE_VOID, cmd.end());
  }

  /**
   * Both fields are required. The line number goes in raw and only the printed text is
   * codepage-mapped.
   */
  EscSequence createSPECIAL_PRINT_INFO(String LineNumber, String PrintLine) {
    final CmdAssembler cmd = cmdSet().createCmdAssembler(cmdSet().SPECIAL_PRINT_INFO);
    return new EscSequence(cmdSet().SPECIAL_PRINT_INFO, 
        cmd
        .start()
          .insertParameter("LineNumber", LineNumber)
          .insertParameter("PrintLine", cmdSet().mapToOEMCodepage(PrintLine))
          .end()
        );
  }

  
  /**
   * Parameterless query wrapping just the GET_AEE_STATUS constant.
   */
  EscSequence createGET_AEE_STATUS() {
    return new EscSequence(cmdSet().GET_AEE_STATUS);
  }

  /**
   * The host password is inserted exactly as given, with no codepage mapping, as the single
   * required parameter.
   */
  EscSequence createGET_AEE_PUBLIC_KEY(String hostPassword) {
    final CmdAssembler cmd = cmdSet().createCmdAssembler(cmdSet().GET_AEE_PUBLIC_KEY);
    return new EscSequence(cmdSet().GET_AEE_PUBLIC_KEY, 
        cmd
            .start()
              .insertParameter("HostPassword", hostPassword)
              .end()
        );
  }
  
  
  /**
   * Four required range bounds are followed by one optional ContentIndex. Because of the
   * defaulting below, ContentIndex is always inserted, never skipped.
   */
  EscSequence createSPECIAL_SAVE_AEE_OPERATIONAL_LOG_FILES(final String fromFileSerialNo, final String toFileSerialNo, final String fromDateTime, final String toDateTime, String contentIndex) {
    // A null or empty contentIndex becomes "0". For example, an empty string from the caller is
    // sent as ContentIndex "0".
    if (contentIndex == null || contentIndex.length()==0) {
      contentIndex = "0";
    }
    
    final CmdAssembler cmd = cmdSet().createCmdAssembler(cmdSet().SPECIAL_SAVE_AEE_OPERATIONAL_LOG_FILES);
    return new EscSequence(cmdSet().SPECIAL_SAVE_AEE_OPERATIONAL_LOG_FILES, 
        cmd.start()
          .insertParameter("FromFileSerialNo", fromFileSerialNo)
          .insertParameter("ToFileSerialNo", toFileSerialNo)
          .insertParameter("FromDateTime", fromDateTime)
          .insertParameter("ToDateTime", toDateTime)
          .insertOptionalParameter("ContentIndex", contentIndex)
          .end()
    );
  }

  /**
   * Here ContentIndex is a required parameter with no default, unlike the save command above, so
   * the caller must supply it.
   */
  EscSequence createSPECIAL_PRINT_AEE_OPERATIONAL_LOG_FILES(final String contentIndex) { 
    final CmdAssembler cmd = cmdSet().createCmdAssembler(cmdSet().SPECIAL_PRINT_AEE_OPERATIONAL_LOG_FILES);
    return new EscSequence(cmdSet().SPECIAL_PRINT_AEE_OPERATIONAL_LOG_FILES, 
        cmd.start()
        .insertParameter("ContentIndex", contentIndex)
        .end()
    );
  }
  
  /**
   * GetIndex and SectorNumber are required; FileInfo goes through insertOptionalParameter as
   * given.
   */
  EscSequence createGET_AEE_INFO_FILE_DATA(String GetIndex, String SectorNumber, String FileInfo) { 
    final CmdAssembler cmd = cmdSet().createCmdAssembler(cmdSet().GET_AEE_INFO_FILE_DATA);
    return new EscSequence(cmdSet().GET_AEE_INFO_FILE_DATA, 
        cmd.start()
        .insertParameter("GetIndex", GetIndex)
        .insertParameter("SectorNumber", SectorNumber)
        .insertOptionalParameter("FileInfo", FileInfo)
        .end()
        );
  }   
  
  
  
  /**
   * ARTICLE_DISCOUNT carries two optional slots after DiscountValue, VATCategory and PrintLine:
   * EntrepreneurID, then PrintLinePost.
   */
  EscSequence createARTICLE_DISCOUNT(String DiscountValue, String VATCategory, String PrintLine, 
		  String EntrepreneurID, String PrintLinePost) {
    final CmdAssembler cmd = cmdSet().createCmdAssembler(cmdSet().ARTICLE_DISCOUNT);
    cmd.start()
        .insertParameter("DiscountValue", DiscountValue)
        .insertParameter("VATCategory", VATCategory)
        .insertParameter("PrintLine", cmdSet().mapToOEMCodepage(PrintLine))
        ;
    
    // EntrepreneurID is entered with no null check.
    cmd.enterOptional("EntrepreneurID", EntrepreneurID);
    // Only null skips the post line here, so an empty string is entered as an empty PrintLinePost.
    // The void and surcharge builders also skip empty strings.
    if ( PrintLinePost != null )
    	cmd.enterOptional("PrintLinePost", cmdSet().mapToOEMCodepage(PrintLinePost));
    else
        cmd.skipOptional();
    
    return new EscSequence(cmdSet().ARTICLE_DISCOUNT, cmd.end());
  }
  
  
  /**
   * Same as the five-argument discount, but the EntrepreneurID slot is always skipped so that
   * PrintLinePost still lands in the second optional slot.
   */
  @Override
  EscSequence createARTICLE_DISCOUNT(String DiscountValue, String VATCategory, String PrintLine, String PrintLinePost) {
	  final CmdAssembler cmd = cmdSet().createCmdAssembler(cmdSet().ARTICLE_DISCOUNT);
	  cmd.start()
	  .insertParameter("DiscountValue", DiscountValue)
	  .insertParameter("VATCategory", VATCategory)
	  .insertParameter("PrintLine", cmdSet().mapToOEMCodepage(PrintLine))
	  ;
	  // no EntrepreneurID
	  cmd.skipOptional();
	  // The null-only test again: "" is entered rather than skipped.
	  if ( PrintLinePost != null )
		  cmd.enterOptional("PrintLinePost", cmdSet().mapToOEMCodepage(PrintLinePost));
	  else
		  cmd.skipOptional();
	  
	  return new EscSequence(cmdSet().ARTICLE_DISCOUNT, cmd.end());
  }
  
  /**
   * Same two-slot layout as ARTICLE_DISCOUNT under the ARTICLE_DISCOUNT_VOID constant, with
   * EntrepreneurID entered unconditionally.
   */
  EscSequence createARTICLE_DISCOUNT_VOID(String DiscountValue, String VATCategory, String PrintLine, 
		    String EntrepreneurID, String PrintLinePost) {
	    final CmdAssembler cmd = cmdSet().createCmdAssembler(cmdSet().ARTICLE_DISCOUNT_VOID);
	    cmd.start()
	        .insertParameter("DiscountValue", DiscountValue)
	        .insertParameter("VATCategory", VATCategory)
	        .insertParameter("PrintLine", cmdSet().mapToOEMCodepage(PrintLine))
	        ;
	    
	    cmd.enterOptional("EntrepreneurID", EntrepreneurID);
	    // Null-only check, matching the five-argument discount builder.
	    if ( PrintLinePost != null )
	    	cmd.enterOptional("PrintLinePost", cmdSet().mapToOEMCodepage(PrintLinePost));
	    else
	        cmd.skipOptional();
	    
	    return new EscSequence(cmdSet().ARTICLE_DISCOUNT_VOID, cmd.end());
	  }
  
  /**
   * Skips the EntrepreneurID slot, then handles PrintLinePost.
   */
  @Override  
  EscSequence createARTICLE_DISCOUNT_VOID(String DiscountValue, String VATCategory, String PrintLine, String PrintLinePost) {
	    final CmdAssembler cmd = cmdSet().createCmdAssembler(cmdSet().ARTICLE_DISCOUNT_VOID);
	    cmd.start()
	        .insertParameter("DiscountValue", DiscountValue)
	        .insertParameter("VATCategory", VATCategory)
	        .insertParameter("PrintLine", cmdSet().mapToOEMCodepage(PrintLine))
	        ;
	    
	    // no EntrepreneurID
	    cmd.skipOptional();
	    // Both null and empty skip the post line. For example, PrintLinePost "" is skipped here
	    // but entered by the four-argument createARTICLE_DISCOUNT.
	    if ( PrintLinePost != null && PrintLinePost.length()>0)
	    	cmd.enterOptional("PrintLinePost", cmdSet().mapToOEMCodepage(PrintLinePost));
	    else
	        cmd.skipOptional();
	    
	    return new EscSequence(cmdSet().ARTICLE_DISCOUNT_VOID, cmd.end());
	  }  
  
  /**
   * Surcharge twin of the five-argument discount: required SurchargeValue, VATCategory and
   * PrintLine, then EntrepreneurID and PrintLinePost.
   */
  EscSequence createARTICLE_SURCHARGE(String SurchargeValue, String VATCategory, String PrintLine, 
		  String EntrepreneurID, String PrintLinePost) {
	  final CmdAssembler cmd = cmdSet().createCmdAssembler(cmdSet().ARTICLE_SURCHARGE);
	  cmd.start()
	  .insertParameter("SurchargeValue", SurchargeValue)
	  .insertParameter("VATCategory", VATCategory)
	  .insertParameter("PrintLine", cmdSet().mapToOEMCodepage(PrintLine))
	  ;
	  
	  cmd.enterOptional("EntrepreneurID", EntrepreneurID);
	  // An empty post line counts as absent and is skipped.
	  if ( PrintLinePost != null && PrintLinePost.length()>0)
		  cmd.enterOptional("PrintLinePost", cmdSet().mapToOEMCodepage(PrintLinePost));
	  else
		  cmd.skipOptional();
	  return new EscSequence(cmdSet().ARTICLE_SURCHARGE, cmd.end());
  }
  
  /**
   * Skips EntrepreneurID so that PrintLinePost keeps its position as the second optional slot.
   */
  @Override
  EscSequence createARTICLE_SURCHARGE(String SurchargeValue, String VATCategory, String PrintLine, String PrintLinePost) {
	  final CmdAssembler cmd = cmdSet().createCmdAssembler(cmdSet().ARTICLE_SURCHARGE);
	  cmd.start()
	  .insertParameter("SurchargeValue", SurchargeValue)
	  .insertParameter("VATCategory", VATCategory)
	  .insertParameter("PrintLine", cmdSet().mapToOEMCodepage(PrintLine))
	  ;
	  
	  // no EntrepreneurID
	  cmd.skipOptional();
	  if ( PrintLinePost != null && PrintLinePost.length()>0)
		  cmd.enterOptional("PrintLinePost", cmdSet().mapToOEMCodepage(PrintLinePost));
	  else
		  cmd.skipOptional();
	  return new EscSequence(cmdSet().ARTICLE_SURCHARGE, cmd.end());
  }
  
  /**
   * Same layout as the five-argument surcharge under ARTICLE_SURCHARGE_VOID.
   */
  EscSequence createARTICLE_SURCHARGE_VOID(String SurchargeValue, String VATCategory, String PrintLine,
		   String EntrepreneurID, String PrintLinePost) {
	    final CmdAssembler cmd = cmdSet().createCmdAssembler(cmdSet().ARTICLE_SURCHARGE_VOID);
	    cmd.start()
	        .insertParameter("SurchargeValue", SurchargeValue)
	        .insertParameter("VATCategory", VATCategory)
	        .insertParameter("PrintLine", cmdSet().mapToOEMCodepage(PrintLine))
	        ;
	    
	    cmd.enterOptional("EntrepreneurID", EntrepreneurID);
	    if ( PrintLinePost != null && PrintLinePost.length()>0)
	    	cmd.enterOptional("PrintLinePost", cmdSet().mapToOEMCodepage(PrintLinePost));
	    else
	        cmd.skipOptional();
	    
	    return new EscSequence(cmdSet().ARTICLE_SURCHARGE_VOID, cmd.end());
	  }
  
  /**
   * EntrepreneurID skipped, with PrintLinePost skipped when null or empty.
   */
  @Override  
  EscSequence createARTICLE_SURCHARGE_VOID(String SurchargeValue, String VATCategory, String PrintLine, String PrintLinePost) {
	    final CmdAssembler cmd = cmdSet().createCmdAssembler(cmdSet().ARTICLE_SURCHARGE_VOID);
	    cmd.start()
	        .insertParameter("SurchargeValue", SurchargeValue)
	        .insertParameter("VATCategory", VATCategory)
	        .insertParameter("PrintLine", cmdSet().mapToOEMCodepage(PrintLine))
	        ;
	    
	    // no EntrepreneurID
	    cmd.skipOptional();
	    if ( PrintLinePost != null && PrintLinePost.length()>0)
	    	cmd.enterOptional("PrintLinePost", cmdSet().mapToOEMCodepage(PrintLinePost));
	    else
	        cmd.skipOptional();
	    
	    return new EscSequence(cmdSet().ARTICLE_SURCHARGE_VOID, cmd.end());
	  }  
  
  /**
   * The three-argument discount skips both optional slots, EntrepreneurID and PrintLinePost,
   * matching the two-slot layout of the longer overloads.
   */
  @Override
  EscSequence createARTICLE_DISCOUNT(String DiscountValue, String VATCategory, String PrintLine) {
    final CmdAssembler cmd = cmdSet().createCmdAssembler(cmdSet().ARTICLE_DISCOUNT);
    return new EscSequence(cmdSet().ARTICLE_DISCOUNT, 
        cmd
            .start()
            .insertParameter("DiscountValue", DiscountValue)
            .insertParameter("VATCategory", VATCategory)
            .insertParameter("PrintLine", cmdSet().mapToOEMCodepage(PrintLine))
            .skipOptional()
            .skipOptional()
            .end()
        );
  }
  
  /**
   * Same two skips for the discount void.
   */
  @Override
  EscSequence createARTICLE_DISCOUNT_VOID(String DiscountValue, String VATCategory, String PrintLine) {
    final CmdAssembler cmd = cmdSet().createCmdAssembler(cmdSet().ARTICLE_DISCOUNT_VOID);
    return new EscSequence(cmdSet().ARTICLE_DISCOUNT_VOID, 
        cmd
            .start()
            .insertParameter("DiscountValue", DiscountValue)
            .insertParameter("VATCategory", VATCategory)
            .insertParameter("PrintLine", cmdSet().mapToOEMCodepage(PrintLine))
            .skipOptional()
            .skipOptional()
            .end()
        );
  }
  
  /**
   * Surcharge with both optional slots skipped.
   */
  @Override
  EscSequence createARTICLE_SURCHARGE(String SurchargeValue, String VATCategory, String PrintLine) {
    final CmdAssembler cmd = cmdSet().createCmdAssembler(cmdSet().ARTICLE_SURCHARGE);
    return new EscSequence(cmdSet().ARTICLE_SURCHARGE, 
        cmd
            .start()
            .insertParameter("SurchargeValue", SurchargeValue)
            .insertParameter("VATCategory", VATCategory)
            .insertParameter("PrintLine", cmdSet().mapToOEMCodepage(PrintLine))
            .skipOptional()
            .skipOptional()
            .end()
        );
  }
  
  /**
   * Surcharge void with both optional slots skipped.
   */
  @Override
  EscSequence createARTICLE_SURCHARGE_VOID(String SurchargeValue, String VATCategory, String PrintLine) {
    final CmdAssembler cmd = cmdSet().createCmdAssembler(cmdSet().ARTICLE_SURCHARGE_VOID);
    return new EscSequence(cmdSet().ARTICLE_SURCHARGE_VOID, 
        cmd
            .start()
            .insertParameter("SurchargeValue", SurchargeValue)
            .insertParameter("VATCategory", VATCategory)
            .insertParameter("PrintLine", cmdSet().mapToOEMCodepage(PrintLine))
            .skipOptional()
            .skipOptional()
            .end()
        );
  }
  
  /**
   * SUBTOTAL_DISCOUNT has a single optional slot, PrintLinePost, after DiscountValue,
   * SubtotalValue and PrintLine; null or empty skips it.
   */
  EscSequence createSUBTOTAL_DISCOUNT(String DiscountValue, String SubtotalValue, String PrintLine, String PrintLinePost) {
    final CmdAssembler cmd = cmdSet().createCmdAssembler(cmdSet().SUBTOTAL_DISCOUNT);
    cmd.start()
    .insertParameter("DiscountValue", DiscountValue)
    .insertParameter("SubtotalValue", SubtotalValue)
    .insertParameter("PrintLine", cmdSet().mapToOEMCodepage(PrintLine))
    ;
    
    if ( PrintLinePost != null && PrintLinePost.length()>0)
    	cmd.enterOptional("PrintLinePost", cmdSet().mapToOEMCodepage(PrintLinePost));
    else
      cmd.skipOptional();
    return new EscSequence(cmdSet().SUBTOTAL_DISCOUNT, cmd.end());
  }
  
  /**
   * Surcharge twin of the subtotal discount, with the same single optional PrintLinePost slot.
   */
  EscSequence createSUBTOTAL_SURCHARGE(String SurchargeValue, String SubtotalValue, String PrintLine, String PrintLinePost) {
    final CmdAssembler cmd = cmdSet().createCmdAssembler(cmdSet().SUBTOTAL_SURCHARGE);
    cmd.start()
    .insertParameter("SurchargeValue", SurchargeValue)
    .insertParameter("SubtotalValue", SubtotalValue)
    .insertParameter("PrintLine", cmdSet().mapToOEMCodepage(PrintLine))
    ;
    
    if ( PrintLinePost != null && PrintLinePost.length()>0)
    	cmd.enterOptional("PrintLinePost", cmdSet().mapToOEMCodepage(PrintLinePost));
    else
      cmd.skipOptional();
    return new EscSequence(cmdSet().SUBTOTAL_SURCHARGE, cmd.end());
  }
  
  /**
   * The three-argument form skips the one PrintLinePost slot.
   */
  @Override
  EscSequence createSUBTOTAL_DISCOUNT(String DiscountValue, String SubtotalValue, String PrintLine) {
    final CmdAssembler cmd = cmdSet().createCmdAssembler(cmdSet().SUBTOTAL_DISCOUNT);
    return new EscSequence(cmdSet().SUBTOTAL_DISCOUNT, 
        cmd
            .start()
            .insertParameter("DiscountValue", DiscountValue)
            .insertParameter("SubtotalValue", SubtotalValue)
            .insertParameter("PrintLine", cmdSet().mapToOEMCodepage(PrintLine))
            .skipOptional()
            .end()
        );
  }

  /**
   * Ends directly after PrintLine with no optional call, unlike the subtotal discount, which skips
   * one slot.
   */
  @Override
  EscSequence createSUBTOTAL_DISCOUNT_VOID(String DiscountValue, String SubtotalValue, String PrintLine) {
    final CmdAssembler cmd = cmdSet().createCmdAssembler(cmdSet().SUBTOTAL_DISCOUNT_VOID);
    return new EscSequence(cmdSet().SUBTOTAL_DISCOUNT_VOID, 
        cmd
            .start()
            .insertParameter("DiscountValue", DiscountValue)
            .insertParameter("SubtotalValue", SubtotalValue)
            .insertParameter("PrintLine", cmdSet().mapToOEMCodepage(PrintLine))
            .end()
        );
  }  
  
  
  /**
   * Skips the single PrintLinePost slot.
   */
  @Override
  EscSequence createSUBTOTAL_SURCHARGE(String SurchargeValue, String SubtotalValue, String PrintLine) {
    final CmdAssembler cmd = cmdSet().createCmdAssembler(cmdSet().SUBTOTAL_SURCHARGE);
    return new EscSequence(cmdSet().SUBTOTAL_SURCHARGE, 
        cmd
            .start()
            .insertParameter("SurchargeValue", SurchargeValue)
            .insertParameter("SubtotalValue", SubtotalValue)
            .insertParameter("PrintLine", cmdSet().mapToOEMCodepage(PrintLine))
            .skipOptional()
            .end()
        );
  }
  
  /**
   * Like the subtotal discount void, this makes no optional call before end().
   */
  @Override
  EscSequence createSUBTOTAL_SURCHARGE_VOID(String SurchargeValue, String SubtotalValue, String PrintLine) {
    final CmdAssembler cmd = cmdSet().createCmdAssembler(cmdSet().SUBTOTAL_SURCHARGE_VOID);
    return new EscSequence(cmdSet().SUBTOTAL_SURCHARGE_VOID, 
        cmd
            .start()
            .insertParameter("SurchargeValue", SurchargeValue)
            .insertParameter("SubtotalValue", SubtotalValue)
            .insertParameter("PrintLine", cmdSet().mapToOEMCodepage(PrintLine))
            .end()
        );
  }  
  
  
  /**
   * Receipt end comes from commonCmds rather than being assembled here.
   */
  @Override
  EscSequence createRECEIPT_END() {
    return commonCmds.createRECEIPT_END();
  }

  /**
   * The assembler is started and ended with nothing in between, so the sequence carries an empty
   * parameter list for SPECIAL_PRINT_TRAILER.
   */
  EscSequence createSPECIAL_PRINT_TRAILER() {
    final CmdAssembler cmd = cmdSet().createCmdAssembler(cmdSet().SPECIAL_PRINT_TRAILER);
    return new EscSequence(cmdSet().SPECIAL_PRINT_TRAILER, 
        cmd
            .start()
            .end()
        );
  }
  
  /**
   * One required trailer line, mapped to the printer codepage.
   */
  EscSequence createSET_TRAILER(String TrailerLine) {
    final CmdAssembler cmd = cmdSet().createCmdAssembler(cmdSet().SET_TRAILER);
    return new EscSequence(cmdSet().SET_TRAILER, 
        cmd
            .start()
            .insertParameter("TrailerLine", cmdSet().mapToOEMCodepage(TrailerLine))
            .end()
        );
  }  
  
  
  /**
   * PrintLine is sent without mapToOEMCodepage, unlike most text fields in this class, and the
   * Station slot is skipped.
   */
  EscSequence createFREEPRINT_NORMAL(String PrintLine) {
    final CmdAssembler cmd = cmdSet().createCmdAssembler(cmdSet().FREEPRINT_NORMAL);
    return new EscSequence(cmdSet().FREEPRINT_NORMAL, 
        cmd
            .start()
            .insertParameter("PrintLine", PrintLine)
            .skipOptional()
            .end()
        );
  }
  
  /**
   * Same as the one-argument form, but Station is entered in the optional slot.
   */
  EscSequence createFREEPRINT_NORMAL(String PrintLine, String Station) {
    final CmdAssembler cmd = cmdSet().createCmdAssembler(cmdSet().FREEPRINT_NORMAL);
    return new EscSequence(cmdSet().FREEPRINT_NORMAL, 
        cmd
            .start()
            .insertParameter("PrintLine", PrintLine)
            .enterOptional("Station", Station)
            .end()
        );
  }  
  
  
  /**
   * The three payment fields are required, with PaymentName mapped as text. The four currency
   * fields go through insertOptionalParameter in the order CurrencyType, CurrencyValue,
   * ExchangeRate, RateDecimals.
   */
  EscSequence createPAYMENT_IN(String PaymentType, String PaymentName, String PaymentValue, 
      String CurrencyType, String CurrencyValue, String ExchangeRate, String RateDecimals) {
    final CmdAssembler cmd = cmdSet().createCmdAssembler(cmdSet().PAYMENT_IN);
    return new EscSequence(cmdSet().PAYMENT_IN, 
        cmd
            .start()
            .insertParameter("PaymentType", PaymentType)
            .insertParameter("PaymentName", cmdSet().mapToOEMCodepage(PaymentName))
            .insertParameter("PaymentValue", PaymentValue)

            .insertOptionalParameter("CurrencyType", CurrencyType)
            .insertOptionalParameter("CurrencyValue", CurrencyValue)
            .insertOptionalParameter("ExchangeRate", ExchangeRate)
            .insertOptionalParameter("RateDecimals", RateDecimals)
            .end()
        );
  }
  
  /**
   * Skips all four currency slots, giving the same layout as the seven-argument form without
   * currency data.
   */
  EscSequence createPAYMENT_IN(String PaymentType, String PaymentName, String PaymentValue) {
    final CmdAssembler cmd = cmdSet().createCmdAssembler(cmdSet().PAYMENT_IN);
    return new EscSequence(cmdSet().PAYMENT_IN, 
        cmd
            .start()
            .insertParameter("PaymentType", PaymentType)
            .insertParameter("PaymentName", cmdSet().mapToOEMCodepage(PaymentName))
            .insertParameter("PaymentValue", PaymentValue)

            .skipOptional()
            .skipOptional()
            .skipOptional()
            .skipOptional()
            .end()
        );
  }
  
  
  /**
   * Same layout as PAYMENT_IN under the PAYMENT_OUT constant.
   */
  EscSequence createPAYMENT_OUT(String PaymentType, String PaymentName, String PaymentValue, 
      String CurrencyType, String CurrencyValue, String ExchangeRate, String RateDecimals) {
    final CmdAssembler cmd = cmdSet().createCmdAssembler(cmdSet().PAYMENT_OUT);
    return new EscSequence(cmdSet().PAYMENT_OUT, 
        cmd
            .start()
            .insertParameter("PaymentType", PaymentType)
            .insertParameter("PaymentName", cmdSet().mapToOEMCodepage(PaymentName))
            .insertParameter("PaymentValue", PaymentValue)
            
            .insertOptionalParameter("CurrencyType", CurrencyType)
            .insertOptionalParameter("CurrencyValue", CurrencyValue)
            .insertOptionalParameter("ExchangeRate", ExchangeRate)
            .insertOptionalParameter("RateDecimals", RateDecimals)
            .end()
        );
  }
  
  /**
   * Skips all four currency slots for PAYMENT_OUT.
   */
  EscSequence createPAYMENT_OUT(String PaymentType, String PaymentName, String PaymentValue) {
    final CmdAssembler cmd = cmdSet().createCmdAssembler(cmdSet().PAYMENT_OUT);
    return new EscSequence(cmdSet().PAYMENT_OUT, 
        cmd
            .start()
            .insertParameter("PaymentType", PaymentType)
            .insertParameter("PaymentName", cmdSet().mapToOEMCodepage(PaymentName))
            .insertParameter("PaymentValue", PaymentValue)

            .skipOptional()
            .skipOptional()
            .skipOptional()
            .skipOptional()
            .end()
        );
  }

  /**
   * All four totals are required and inserted unmapped in this order, with no optional slots.
   */
  EscSequence createPAYMENT_SEQUENCE_END(String PaymentsTotal, String DocumentTotal, String Change, String Rounding) {
    final CmdAssembler cmd = cmdSet().createCmdAssembler(cmdSet().PAYMENT_SEQUENCE_END);
    return new EscSequence(cmdSet().PAYMENT_SEQUENCE_END, 
        cmd
            .start()
            .insertParameter("PaymentsTotal", PaymentsTotal)
            .insertParameter("DocumentTotal", DocumentTotal)
            .insertParameter("Change", Change)
            .insertParameter("Rounding", Rounding)
            .end()
        );
  }
  
  /**
   * ARTICLE_RETURN orders its optional slots differently from ARTICLE_SELL: EntrepreneurID,
   * PrintLinePreArticleCode, PrintLinePost, Quantity, QuantityUnit, UnitPrice. Each of the first
   * three is skipped when null.
   */
  EscSequence createARTICLE_RETURN_Weight(final String name, final String price, final String vat,
            final String entrepreneurID, final String preLine, final String postLine,
            final String quantity, String quantityUnit, final String unitPrice) {
    
    final CmdAssembler cmd = cmdSet().createCmdAssembler(cmdSet().ARTICLE_RETURN);
    cmd.start()
        .insertParameter("ArticleName", cmdSet().mapToOEMCodepage(name))
        .insertParameter("SinglePrice", price)
        .insertParameter("VATCategory", vat)
        ;
    
    // EntrepreneurID comes first here, whereas in ARTICLE_SELL it follows the two print lines.
    if (entrepreneurID == null)    cmd.skipOptional();
    else                           cmd.insertOptionalParameter("EntrepreneurID", entrepreneurID);
    if (preLine == null)           cmd.skipOptional();
    else                           cmd.insertOptionalParameter("PrintLinePreArticleCode", cmdSet().mapToOEMCodepage(preLine));
    if (postLine == null)          cmd.skipOptional();
    else                           cmd.insertOptionalParameter("PrintLinePost", cmdSet().mapToOEMCodepage(postLine));
    
    // Quantity governs the last three slots as a group: with no quantity, unit and unit price are
    // skipped even if given, so three skips keep the count at six.
    if (quantity == null) {
      cmd.skipOptional().skipOptional().skipOptional();
    }
    else {
      // A null or empty unit gets a default. For example, quantity "1.5" with unit "" sends
      // QuantityUnit "pcs". unitPrice is inserted as given, even when null.
      if (quantityUnit == null || quantityUnit.length() == 0) {
        quantityUnit = DEFAULT_UNIT_NAME;
      }
      cmd.insertOptionalParameter("Quantity", quantity)
          .insertOptionalParameter("QuantityUnit", cmdSet().mapToOEMCodepage(quantityUnit))
          .insertOptionalParameter("UnitPrice", unitPrice);
    }
    
    return new EscSequence(cmdSet().ARTICLE_RETURN, cmd.end());
  }
  
  
  /**
   * Non-weight return: forwards to the weight builder with quantity, unit and unit price all null,
   * so the last three slots are skipped.
   */
  EscSequence createARTICLE_RETURN(String ArticleName, String SinglePrice, String VATCategory, String EntrepreneurID,
      String PrintLinePreArticleCode, String PrintLinePost) {
    
    return createARTICLE_RETURN_Weight(ArticleName, SinglePrice, VATCategory, EntrepreneurID, PrintLinePreArticleCode,
        PrintLinePost, null, null, null);
  }
  
  /**
   * Same as the six-argument form with EntrepreneurID null, so that slot is skipped.
   */
  EscSequence createARTICLE_RETURN(String ArticleName, String SinglePrice, String VATCategory,
      String PrintLinePreArticleCode, String PrintLinePost) {
    
    return createARTICLE_RETURN_Weight(ArticleName, SinglePrice, VATCategory, null, PrintLinePreArticleCode,
        PrintLinePost, null, null, null);
  }

  /**
   * Adds null print lines and passes on through the six-argument form.
   */
  @Override
  EscSequence createARTICLE_RETURN(String ArticleName, String SinglePrice, String VATCategory, String EntrepreneurID) {
    return createARTICLE_RETURN(ArticleName, SinglePrice, VATCategory, EntrepreneurID, null, null);
  }

  @Override
  EscSequence createARTICLE_RETURN(String ArticleName, String SinglePrice, String VATCategory) {
    // Everything optional is null, so all six optional slots end up skipped.
    return createARTICLE_RETURN(ArticleName, SinglePrice, VATCategory, null, null, null);
  }
  
  /**
   * Mirrors createARTICLE_RETURN_Weight for ARTICLE_RETURN_VOID, with the same slot order, the
   * same grouped quantity handling and the same "pcs" default.
   */
  EscSequence createARTICLE_RETURN_VOID_Weight(final String name, final String price, final String vat,
      final String entrepreneurID, final String preLine, final String postLine,
      final String quantity, String quantityUnit, final String unitPrice) {
    
    final CmdAssembler cmd = cmdSet().createCmdAssembler(cmdSet().ARTICLE_RETURN_VOID);
    cmd.start()
        .insertParameter("ArticleName", cmdSet().mapToOEMCodepage(name))
        .insertParameter("SinglePrice", price)
        .insertParameter("VATCategory", vat)
        ;
    
    if (entrepreneurID == null)   cmd.skipOptional();
    else                          cmd.insertOptionalParameter("EntrepreneurID", entrepreneurID);
    if (preLine == null)          cmd.skipOptional();
    else                          cmd.insertOptionalParameter("PrintLinePreArticleCode", cmdSet().mapToOEMCodepage(preLine));
    if (postLine == null)         cmd.skipOptional();
    else                          cmd.insertOptionalParameter("PrintLinePost", cmdSet().mapToOEMCodepage(postLine));
    
    // A null quantity skips Quantity, QuantityUnit and UnitPrice together.
    if (quantity == null) {
      cmd.skipOptional().skipOptional().skipOptional();
    }
    else {
      // The same defaulting as the return builder: an empty or null unit becomes
      // DEFAULT_UNIT_NAME.
      if (quantityUnit == null || quantityUnit.length() == 0) {
        quantityUnit = DEFAULT_UNIT_NAME;
      }
      cmd.insertOptionalParameter("Quantity", quantity)
          .insertOptionalParameter("QuantityUnit", cmdSet().mapToOEMCodepage(quantityUnit))
          .insertOptionalParameter("UnitPrice", unitPrice);
    }
    
    return new EscSequence(cmdSet().ARTICLE_RETURN_VOID, cmd.end());
  }  

  
  /**
   * Forwards to the void weight builder with the three quantity fields null.
   */
  EscSequence createARTICLE_RETURN_VOID(String ArticleName, String SinglePrice, String VATCategory,
      String EntrepreneurID, String PrintLinePreArticleCode, String PrintLinePost) {
    
    return createARTICLE_RETURN_VOID_Weight(ArticleName, SinglePrice, VATCategory, EntrepreneurID,
        PrintLinePreArticleCode, PrintLinePost, null, null, null);
  }

  /**
   * EntrepreneurID null, so that slot is skipped in the weight builder.
   */
  EscSequence createARTICLE_RETURN_VOID(String ArticleName, String SinglePrice, String VATCategory,
      String PrintLinePreArticleCode, String PrintLinePost) {
    
    return createARTICLE_RETURN_VOID_Weight(ArticleName, SinglePrice, VATCategory, null,
        PrintLinePreArticleCode, PrintLinePost, null, null, null);
  }
  
  /**
   * Chains through the six-argument void form with both print lines null.
   */
  @Override
  EscSequence createARTICLE_RETURN_VOID(String ArticleName, String SinglePrice, String VATCategory,
      String EntrepreneurID) {
    return createARTICLE_RETURN_VOID(ArticleName, SinglePrice, VATCategory, EntrepreneurID, null, null);
  }

  @Override
  EscSequence createARTICLE_RETURN_VOID(String ArticleName, String SinglePrice, String VATCategory) {
    // All optional fields are null, so every optional slot is skipped.
    return createARTICLE_RETURN_VOID(ArticleName, SinglePrice, VATCategory, null, null, null);
  }
  
  /**
   * Supplies the escape-sequence creator used by the superclass. Each call returns a new inner
   * instance, each owning its own PrinterSeqCreatorEJ210.
   */
  @Override
  protected final UPOSEscapeSeqReplacer.PrinterSeqCreator buildPrinterSeqCreator() {
    return new PrinterSeqCreatorEJ210Hungary();
  }
  
  /**
   * Inner class that forwards barcode and text-mode requests to a PrinterSeqCreatorEJ210, except
   * for normal mode, which it answers itself.
   */
  private final class PrinterSeqCreatorEJ210Hungary extends UPOSEscapeSeqReplacer.PrinterSeqCreatorBase {
    
    /**
     * The delegate instance lives as long as this creator, so any state it keeps carries over
     * between calls until reset is called.
     */
    private final PrinterSeqCreatorEJ210 printerSeqCreatorEJ210 = new PrinterSeqCreatorEJ210();
    
    @Override
    public final String createPrintInlineBarcode(int symbology, int height, int width, int alignment,
        int textPosition, String code) {
      // All barcode arguments pass through unchanged, so their ranges are checked, if at all, by
      // the delegate.
      return printerSeqCreatorEJ210.createPrintInlineBarcode(symbology, height, width, alignment, textPosition, code);
    }
  
    @Override
    public String createBoldModeSelection() {
      return printerSeqCreatorEJ210.createBoldModeSelection();
    }
    @Override
    public String createDoubleHighAndWideModeSelection() {
      return printerSeqCreatorEJ210.createDoubleHighAndWideModeSelection();
    }
    @Override
    public String createDoubleWideModeSelection() {
      return printerSeqCreatorEJ210.createDoubleWideModeSelection();
    }
    @Override
    public String createDoubleHighModeSelection() {
      return printerSeqCreatorEJ210.createDoubleHighModeSelection();
    }
    @Override
    public String createSingleHighAndWideModeSelection() {
      return printerSeqCreatorEJ210.createSingleHighAndWideModeSelection();
    }
    @Override
    public String createNormalModeSelection() {
      // Resets the delegate and then returns this class's own fixed escape string in place of the
      // delegate's normal-mode sequence. The reset happens before the string is produced.
      printerSeqCreatorEJ210.reset();
      return "\u001b!\0";
    }
    
  }    

}
