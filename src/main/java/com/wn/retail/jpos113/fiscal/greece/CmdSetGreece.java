/*
 * Base command table for the Greece fiscal printers. Its constructor hands the firmware version
 * and printer type to CmdSet, then assigns the commands shared by the model sets. Each command is
 * stored by either assignCmd or assignCmdPattern. FREEPRINT_RESTRICTED, set by pattern here, is
 * later filled with named Station and PrintLine parameters through a CmdAssembler by the ND77
 * document station creator. Model sets add or replace entries after this constructor returns.
 */
package com.wn.retail.jpos113.fiscal.greece;

import com.wn.retail.jpos113.fiscal.CmdSet;
import com.wn.retail.jpos113.fiscal.FirmwareVersion;
import com.wn.retail.jpos113.fiscal.PrinterType;

/**
 * Command set shared by the Greece fiscal printers. Printer model specific command sets extend this class.
 * <p>
 * The command names in here are used from the CmdSet and EscSequence classes to call the corresponding Esc Code Sequence.
 */
abstract class CmdSetGreece extends CmdSet {

    /**
     * Called from the model constructors, each passing its own PrinterType on to CmdSet.
     */
    CmdSetGreece( FirmwareVersion autodetectedFirmwareVersion, PrinterType printertype ) {
        super( autodetectedFirmwareVersion, printertype );

        // These assignments run before any subclass assignment, so a model set that assigns the
        // same command again replaces the value set here, as the ND77 set does for PRT_INIT and
        // PRT_RESET.
        PRT_INIT.assignCmd( "" );
        PRT_RESET.assignCmd( "" );
        SET_VATRATES.assignCmdPattern( "" );
        SET_HEADER.assignCmdPattern( "" );
        SET_CASHIERID.assignCmd( "" );

        DAY_BEGIN.assignCmd( "" );
        DAY_END.assignCmd( "" );
        DAY_REPORTX.assignCmd( "" );

        ARTICLE_SELL.assignCmdPattern( "" );
        ARTICLE_VOID.assignCmdPattern( "" );

        ARTICLE_DISCOUNT.assignCmdPattern( "" );
        ARTICLE_DISCOUNT_VOID.assignCmdPattern( "" );
        ARTICLE_SURCHARGE.assignCmdPattern( "" );
        ARTICLE_SURCHARGE_VOID.assignCmdPattern( "" );
        ARTICLE_RETURN.assignCmdPattern( "" );
        ARTICLE_RETURN_VOID.assignCmdPattern( "" );
        ARTICLE_COUPON.assignCmd( "" );
        ARTICLE_COUPON_VOID.assignCmd( "" );

        SUBTOTAL_LINE.assignCmdPattern( "" );

        SUBTOTAL_DISCOUNT.assignCmdPattern( "" );
        SUBTOTAL_DISCOUNT_VOID.assignCmdPattern( "" );
        SUBTOTAL_SURCHARGE.assignCmdPattern( "" );
        SUBTOTAL_SURCHARGE_VOID.assignCmdPattern( "" );
        TOTAL_LINE.assignCmdPattern( "" );

        TENDER_LINE.assignCmdPattern( "" );
        TENDER_VOID.assignCmdPattern( "" );

        FREEPRINT_RESTRICTED.assignCmdPattern( "" );

        SPECIAL_CASH_IN.assignCmd( "" );
        SPECIAL_CASH_OUT.assignCmd( "" );

        GET_DAY_VAT_AMOUNT.assignCmd( "" );
        GET_DAY_NETTO_SALES.assignCmd( "" );
        GET_GRAND_VAT_AMOUNT.assignCmd( "" );
        GET_GRAND_NETTO_SALES.assignCmd( "" );
        GET_GRAND_FISCAL_CNT.assignCmd( "" );
        GET_VAT_RATES.assignCmd( "" );

    }

}
