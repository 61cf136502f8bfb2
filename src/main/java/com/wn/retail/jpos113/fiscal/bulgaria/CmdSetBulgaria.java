/*
 * Fills in the Bulgarian definitions for the command fields inherited from CmdSet, right after the
 * base constructor has received the detected firmware version and printer type. Each command is
 * assigned with either assignCmd or assignCmdPattern. Pattern commands are the ones later turned
 * into concrete sequences through createCmdAssembler, as EJCmdCreatorTH230Bulgaria does for two EJ
 * commands. The class is abstract, and CmdSetBulgariaTH230 is the subclass shown; it passes its
 * own fixed printer type.
 */
package com.wn.retail.jpos113.fiscal.bulgaria;

import com.wn.retail.jpos113.fiscal.CmdSet;
import com.wn.retail.jpos113.fiscal.FirmwareVersion;
import com.wn.retail.jpos113.fiscal.PrinterType;

abstract class CmdSetBulgaria
         extends CmdSet
{

	public CmdSetBulgaria( final FirmwareVersion autodetectedFirmwareVersion, final PrinterType printerType ) {
    	
        // Java requires the base constructor to run first; only then do the blocks below assign
        // each inherited command.
        super( autodetectedFirmwareVersion, printerType );

        // declare own commands
        {
            // generic commands
            PRT_INIT.assignCmd( ""); 
            // PRT_INIT and PRT_RESET use assignCmd. The same split between assignCmd and
            // assignCmdPattern runs through every group below, and callers must match it.
            PRT_RESET.assignCmd( ""); 
        }

        {
            // device setup
            SET_VATRATES.assignCmdPattern( "");
            // Every device setup command, including the service company one, is assigned as a
            // pattern.
            SET_HEADER.assignCmdPattern( "");
            SET_ARTICLE_LIST.assignCmdPattern( "");
            SET_ARTICLE_LIST_VOID.assignCmdPattern( "");
            SET_ARTICLE_LIST_PRICE.assignCmdPattern( "");
            SET_DEPARTMENT_LIST.assignCmdPattern( "");
            SET_DEPARTMENT_LIST_VOID.assignCmdPattern( "");
            SET_INVRANGE.assignCmdPattern( "");
            SET_SNO_DESIGNATOR.assignCmdPattern( "");
            
            // Service company
            SET_SERVICE_COMPANY.assignCmdPattern( "");
        }
        
        {
            // reports
            DAY_BEGIN.assignCmd( "");
            // DAY_BEGIN is a plain command, while DAY_END and DAY_REPORTX are assigned as
            // patterns.
            DAY_END.assignCmdPattern( "");
            DAY_REPORTX.assignCmdPattern( "");
        }
        
        {
            // receipt begin / end
            RECEIPT_BEGIN.assignCmdPattern( "");
            // RECEIPT_END is a plain command, while RECEIPT_BEGIN and RECEIPT_END_INVOICE are
            // patterns.
            RECEIPT_END.assignCmd( "");
            RECEIPT_END_INVOICE.assignCmdPattern( "");
        }

        {
            // article sales
            ARTICLE_SELL.assignCmdPattern( "");
            // Every sale, return, list-sale, subtotal, total, payment, free-print and special cash
            // command in this block is assigned as a pattern.
            ARTICLE_VOID.assignCmdPattern( "");
            ARTICLE_DISCOUNT.assignCmdPattern( "");
            ARTICLE_DISCOUNT_VOID.assignCmdPattern( "");
            ARTICLE_SURCHARGE.assignCmdPattern( "");
            ARTICLE_SURCHARGE_VOID.assignCmdPattern( "");
            
            // returns
            ARTICLE_RETURN.assignCmdPattern( "");
            ARTICLE_RETURN_VOID.assignCmdPattern( "");
            
            // List sales
            ARTICLE_LIST_SELL.assignCmdPattern( "");
            ARTICLE_LIST_VOID.assignCmdPattern( "");
            
            SUBTOTAL_LINE.assignCmdPattern( "");
            SUBTOTAL_DISCOUNT.assignCmdPattern( "");
            SUBTOTAL_DISCOUNT_VOID.assignCmdPattern( "");
            SUBTOTAL_SURCHARGE.assignCmdPattern( "");
            SUBTOTAL_SURCHARGE_VOID.assignCmdPattern( "");
            
            TOTAL_LINE.assignCmdPattern( "");
            PAYMENT_IN.assignCmdPattern( "");
            PAYMENT_IN_VOID.assignCmdPattern( "");
            PAYMENT_OUT.assignCmdPattern( "");
            FREEPRINT_RESTRICTED.assignCmdPattern( "");
            FREEPRINT_NORMAL.assignCmdPattern( "");
            SPECIAL_CASH_IN.assignCmdPattern( "");
            SPECIAL_CASH_OUT.assignCmdPattern( "");
        }
        
        {
            // NonFiscal printout
            NONFISCAL_BEGIN.assignCmd( "");
            // Only NONFISCAL_PRINT is a pattern; the begin and end commands that bracket it are
            // plain.
            NONFISCAL_PRINT.assignCmdPattern( "");
            NONFISCAL_END.assignCmd( "");
        }
        
        {
            // training mode
            TRAINING_BEGIN.assignCmd( "");
            // Both training commands are plain, with no pattern.
            TRAINING_END.assignCmd( "");
        }
        
        {
            // status commands
            GET_RECEIPT_VAT_AMOUNT.assignCmd( "");
            GET_RECEIPT_PAYMENT.assignCmd( "");

            GET_DAY_BRUTTO_SALES.assignCmd( "");
            GET_DAY_VAT_AMOUNT.assignCmd( "");
            GET_DAY_PAYMENT.assignCmd( "");
            GET_GRAND_BRUTTO_SALES.assignCmd( "");
            GET_GRAND_VAT_AMOUNT.assignCmd( "");
            GET_GRAND_FISCAL_CNT.assignCmd( "");
            
            GET_MFMEM_LAST_BL_DATE.assignCmd( "");
            GET_MFMEM_LAST_BLOCK_ADDRESS.assignCmd( "");

            GET_VAT_RATES.assignCmd( "");
            GET_CURRENCY_MODE.assignCmd( "");
            // Among the status queries, only GET_ARTICLE_LIST and GET_DEPARTMENT_LIST are
            // patterns; the rest use assignCmd.
            GET_ARTICLE_LIST.assignCmdPattern( "");
            GET_DEPARTMENT_LIST.assignCmdPattern( "");
            GET_INVRANGE.assignCmd( "");
            GET_ERROR_LIST.assignCmd( "");
            GET_VERSION.assignCmd( "");
            GET_TKD_INFO.assignCmd( "");
            GET_HEADER.assignCmd( "");
        }
        
        {
            // EJ commands
            EJ_INIT_MEDIUM.assignCmdPattern( "");
            // EJCmdCreatorTH230Bulgaria fills EJ_SESSION_SIGNATURE_REPORT with FromSession and
            // ToSession, and EJ_REPRINT_LAST_TRACK with an optional TicketType, through an
            // assembler built from these patterns.
            EJ_REPRINT_TICKET2TICKET_BY_SESSION.assignCmdPattern( "");
            EJ_REPRINT_TICKET2TICKET_BY_DATE.assignCmdPattern( "");
            EJ_REPRINT_LAST_TRACK.assignCmdPattern( "");
            EJ_REPRINT_EOD.assignCmdPattern( "");
            EJ_SESSION_SIGNATURE_REPORT.assignCmdPattern( "");
            
            EJ_GET_STATUS.assignCmd( "");
            EJ_GET_SIZE.assignCmd( "");
            EJ_GET_FREE_SPACE.assignCmd( "");
            EJ_GET_INIT_INFO.assignCmd( "");
            EJ_GET_MEDIUM_INFO.assignCmd( "");
            EJ_GET_LAST_MEDIUM_INFO.assignCmd( "");

            EJ_GET_EOD_ENTRY.assignCmdPattern( "");
            EJ_GET_NUMBER_OF_EOD.assignCmd( "");
            EJ_GET_EOD_RANGE.assignCmd( "");
            // EJ_GET_DATE_RANGE is plain, and createEJ_GET_DATE_RANGE wraps it in an EscSequence
            // without an assembler.
            EJ_GET_DATE_RANGE.assignCmd( "");

            EJ_GET_DATA.assignCmdPattern( "");
            EJ_GET_EOD_NUMBER_BY_DATE.assignCmdPattern( "");
            
        }
        
        {
            // test commands
            TEST_MFMEM_FORMAT.assignCmd( "");
            TEST_MFMEM.assignCmd( "");
            TEST_READ_RTC.assignCmd( "");
            // In the test group, TEST_READ_MFMEM_BL, TEST_READ_MFMEM and TEST_EJ_SESSION_SIGNATURE
            // are patterns; the others use assignCmd.
            TEST_READ_MFMEM_BL.assignCmdPattern( "");
            TEST_READ_MFMEM.assignCmdPattern( "");
            TEST_PRINT_SELFTEST.assignCmd( "");
            TEST_EJ_SESSION_SIGNATURE.assignCmdPattern( "");
            TEST_GET_VERS.assignCmd( "");
        }
        
    }
	
}
