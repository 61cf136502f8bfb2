/*
 * Extends the shared Greece command table with the commands of the MF-EJ210 and of printers built
 * on it. The two-argument constructor first lets CmdSetGreece fill the shared commands. It then
 * adds article list, receipt, service, report, test and EJ_ commands, and last sets a separate
 * protocol timeout on one command. CmdSetGreeceEJ320 reuses that constructor with its own
 * PrinterType and adds DOCUMENT_BEGIN and DOCUMENT_END.
 */
package com.wn.retail.jpos113.fiscal.greece;

import com.wn.retail.jpos113.fiscal.FirmwareVersion;
import com.wn.retail.jpos113.fiscal.PrinterType;

/**
 * This class defines fiscal printer model specific commands of MF-EJ210.
 */
class CmdSetGreeceEJ210 extends CmdSetGreece {

    /**
     * Plain EJ210 case, which delegates with PrinterType.MF_EJ210 so both constructors share one
     * assignment path.
     */
    CmdSetGreeceEJ210(FirmwareVersion autodetectedFirmwareVersion) {
        this( autodetectedFirmwareVersion, PrinterType.MF_EJ210 );
    }

    // may be used by variants of the EJ210
    CmdSetGreeceEJ210(FirmwareVersion autodetectedFirmwareVersion, final PrinterType type) {
        super( autodetectedFirmwareVersion, type );

        MFC_READ_HOST_DATA.assignCmd( "" );

        SET_ARTICLE_LIST.assignCmd( "" );
        SET_ARTICLE_LIST_VOID.assignCmd( "" );
        SET_ARTICLE_LIST_PRICE.assignCmd( "" );

        RECEIPT_BEGIN.assignCmdPattern( "" );
        RECEIPT_END.assignCmdPattern( "" );

        ARTICLE_LIST_SELL.assignCmd( "" );
        ARTICLE_LIST_VOID.assignCmd( "" );

        ARTICLE_SERVICE.assignCmdPattern( "" );
        ARTICLE_SERVICE_VOID.assignCmdPattern( "" );

        FREEPRINT_NORMAL.assignCmdPattern( "" );

        SPECIAL_CMD_RESTART.assignCmd( "" );
        SPECIAL_TECHNICAL_INTERVENTION.assignCmdPattern( "" );

        REPORT_MD_DATE2DATE.assignCmdPattern( "" );
        REPORT_MD_EOD2EOD.assignCmdPattern( "" );

        GET_DATE_FIRST_RECEIPT.assignCmd( "" );
        GET_ARTICLE_LIST.assignCmd( "" );

        TEST_CF_INTERFACE.assignCmd( "" );
        TEST_CF_READ.assignCmdPattern( "" );
        TEST_CF_WRITE.assignCmdPattern( "" );
        TEST_CF_GET_INTERFACE_ERROR.assignCmd( "" );
        TEST_GET_MD.assignCmd( "" );

        EJ_INIT_MEDIUM.assignCmd( "" );
        EJ_SET_LIMITS.assignCmdPattern( "" );
        EJ_CONFIRM_EJMEM_DATA_TRANSFERRED.assignCmd( "" );

        EJ_REPRINT_TICKET2TICKET_BY_DATE.assignCmd( "" );
        EJ_GET_SIZE.assignCmd( "" );
        EJ_GET_FREE_SPACE.assignCmd( "" );
        EJ_GET_EOD_ENTRY.assignCmdPattern( "" );
        EJ_GET_EOD_RANGE.assignCmd( "" );
        EJ_GET_DATA.assignCmd( "" );
        EJ_GET_MEDIUM_ERROR.assignCmd( "" );

        // Comes after EJ_CONFIRM_EJMEM_DATA_TRANSFERRED is assigned and gives only that command a
        // protocol timeout of 30000.
        EJ_CONFIRM_EJMEM_DATA_TRANSFERRED.setProtocolTimeout( 30000 );

    }

    /**
     * The ND77 set overrides this to throw UnsupportedOperationException, while the EJ320 set
     * inherits this version.
     */
    @Override
    public String oemPrinterCodePage() {
        return "";
    }

}
