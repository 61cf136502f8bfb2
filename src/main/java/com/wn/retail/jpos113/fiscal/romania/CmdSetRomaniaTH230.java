/*
 * Fills in the command table of the Romanian command set for the TH230 printer type. The
 * constructor passes the firmware version and PrinterType.FFC_TH230 to the CmdSetRomania
 * superclass, then replaces each inherited command entry with this printer's own command string or
 * pattern. The entries cover printer init and reset, receipt and article handling, payments,
 * counter and memory queries, electronic journal access, and test commands. Because every
 * assignment runs in the constructor, the table is complete before any creator builds commands
 * from it.
 */
package com.wn.retail.jpos113.fiscal.romania;

import com.wn.retail.jpos113.fiscal.FirmwareVersion;
import com.wn.retail.jpos113.fiscal.PrinterType;

/**
 * Holds no state of its own; everything it defines lives in the command entries it inherits.
 */
final class CmdSetRomaniaTH230 extends CmdSetRomania {


	public CmdSetRomaniaTH230( FirmwareVersion version ) {
		super( version, PrinterType.FFC_TH230 );
		
		// Entries that are later built through a CmdAssembler with inserted parameters, such as
		// EJ_INIT_MEDIUM and EJ_GET_DATA, get assignCmdPattern. Entries sent unchanged get
		// assignCmd, so changing an entry's kind must match how its creator builds it.
		PRT_INIT.assignCmd( "" );
		PRT_RESET.assignCmd( "" );
		SET_DATE_TIME.assignCmdPattern( "" );
		SET_VATRATES.assignCmdPattern( "" );
		SET_HEADER.assignCmdPattern( "" );
		SET_CURRENCY_COUNTRY.assignCmdPattern( "" );
		SET_PAYMENT_LIST.assignCmdPattern( "" );
		SET_PAYMENT_LIST_VOID.assignCmdPattern( "" );
		RECEIPT_END.assignCmdPattern( "" );
		RECEIPT_END_MFLINE.assignCmdPattern( "" );
		ARTICLE_SELL.assignCmdPattern( "" );
		ARTICLE_FUEL_SELL.assignCmdPattern( "" );
		ARTICLE_VOID.assignCmdPattern( "" );
		ARTICLE_FUEL_VOID.assignCmd( "" );
		ARTICLE_DISCOUNT.assignCmdPattern( "" );
		ARTICLE_DISCOUNT_VOID.assignCmdPattern( "" );
		ARTICLE_SURCHARGE.assignCmdPattern( "" );
		ARTICLE_SURCHARGE_VOID.assignCmdPattern( "" );
		ARTICLE_RETURN.assignCmdPattern( "" );
		ARTICLE_RETURN_VOID.assignCmdPattern( "" );
		PAYMENT_IN.assignCmdPattern( "" );
		PAYMENT_IN_VOID.assignCmdPattern( "" );
		PAYMENT_OUT.assignCmdPattern( "" );
		SPECIAL_CASH_IN.assignCmdPattern( "" );
		SPECIAL_CASH_OUT.assignCmdPattern( "" );
		SPECIAL_CUT.assignCmdPattern( "" );
		SPECIAL_CMD_RESTART.assignCmd( "" );
		TRAINING_BEGIN.assignCmd( "" );
		TRAINING_END.assignCmd( "" );
		GET_RECEIPT_PAYMENT.assignCmd( "" );
		GET_DAY_PAYMENT.assignCmd( "" );
		GET_DAY_DRAWER_CONTENT.assignCmd( "" );
		GET_DAY_RECEIPT_TYPE_CNT.assignCmd( "" );
		GET_DAY_FISCAL_CNT.assignCmd( "" );
		GET_DAY_RECEIPT_GROUP_CNT.assignCmd( "" );
		GET_DAY_EVENT_CNT.assignCmd( "" );
		GET_MFMEM_LAST_BL_DATE.assignCmd( "" );
		GET_MFMEM_LAST_BL_NUM.assignCmd( "" );
		GET_MFMEM_LAST_BLOCK_ADDRESS.assignCmd( "" );
		GET_DATE_TIME.assignCmd( "" );
		GET_PAYMENT_LIST.assignCmdPattern( "" );
		GET_ERROR_LIST.assignCmd( "" );
		GET_VERSION.assignCmd( "" );
		TEST_GET_VERS.assignCmd( "" );
		GET_TKD_INFO.assignCmd( "" );
		GET_HEADER.assignCmd( "" );
		GET_SNO_NUMBER.assignCmd( "" );
		GET_DATE_FIRST_RECEIPT.assignCmd( "" );
		EJ_INIT_MEDIUM.assignCmdPattern( "" );
		EJ_REPRINT_TICKET2TICKET_BY_SESSION.assignCmdPattern( "" );
		EJ_REPRINT_TICKET2TICKET_BY_DATE.assignCmdPattern( "" );
		EJ_GET_STATUS.assignCmd( "" );
		EJ_GET_SIZE.assignCmd( "" );
		EJ_GET_FREE_SPACE.assignCmd( "" );
		EJ_GET_INIT_INFO.assignCmd( "" );
		EJ_GET_MEDIUM_INFO.assignCmd( "" );
		EJ_GET_LAST_MEDIUM_INFO.assignCmd( "" );
		EJ_GET_EOD_ENTRY.assignCmdPattern( "" );
		EJ_GET_NUMBER_OF_EOD.assignCmd( "" );
		EJ_GET_EOD_RANGE.assignCmd( "" );
		EJ_GET_DATE_RANGE.assignCmd( "" );
		EJ_GET_DATA.assignCmdPattern( "" );
		EJ_GET_EOD_NUMBER_BY_DATE.assignCmdPattern( "" );
		TEST_MFMEM_FORMAT.assignCmd( "" );
		TEST_MFMEM.assignCmd( "" );
		TEST_READ_RTC.assignCmd( "" );
		TEST_READ_MFMEM_BL.assignCmdPattern( "" );
		TEST_READ_MFMEM.assignCmdPattern( "" );
		TEST_PRINT_SELFTEST.assignCmd( "" );

		// In this constructor, GET_VERSION is the only entry set to expect an answer from the
		// printer.
		GET_VERSION.setAnswerExpected( true );
	}

}
