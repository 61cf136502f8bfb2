/*
 * Serves the FFC-connected TH230 journal. It keeps its own creator for the common Italian commands
 * and passes reprint and status requests to an inner TH230 journal built on the same processor,
 * creator and logger. File name parts are formatted with the FFC date-time formatter.
 */
package com.wn.retail.jpos113.fiscal.italy;

import com.wn.log.WNLogger;
import com.wn.retail.jpos113.fiscal.CmdProcessor;
import com.wn.retail.jpos113.fiscal.FFCDateTimeFormatter;

import jpos.JposException;

/**
 * Provides specific electronic journal commands for the TH230 fiscal ffc series
 * and fiscal cash registers connected via FFC interface.
 */
final class ElectronicJournalFFCTH230Italy extends ElectronicJournalItaly {

    private final EJCmdCreatorFFCTH230Italy ejCmdCreator;
    private final ElectronicJournalTH230Italy electronicJournalTH230;

    public ElectronicJournalFFCTH230Italy(final CmdProcessor cmdProcessor, final EJCmdCreatorFFCTH230Italy ejCmdCreator, final WNLogger logger) {
        super(cmdProcessor, logger);
        this.ejCmdCreator = ejCmdCreator;
        // The inner journal gets this same creator, so commands from either journal are assembled
        // by one creator object.
        this.electronicJournalTH230 = new ElectronicJournalTH230Italy(cmdProcessor, ejCmdCreator, logger);
    }

    @Override
    protected EJCmdCreatorTHItaly ejCmdCreatorTHItaly() {
        return this.ejCmdCreator;
    }

    /**
     * The byte widens to the inner int parameter with its sign kept, so (byte)0x81 is passed as
     * -127 and then sent as the text "-127".
     */
    final void reprintTicketsByDateTime(String begDateTime, String endDateTime, byte methodByte) throws JposException {
        electronicJournalTH230.reprintTicketsByDateTime(begDateTime, endDateTime, methodByte);
    }

    final int fetchEJStatus() throws JposException {
        return electronicJournalTH230.fetchEJStatus();
    }

    @Override
    protected String buildValidFileNamePart(final String dateTimeStr) {
        return FFCDateTimeFormatter.buildValidFileNamePart(dateTimeStr);
    }
}
