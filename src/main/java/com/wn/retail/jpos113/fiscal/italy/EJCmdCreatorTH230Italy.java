package com.wn.retail.jpos113.fiscal.italy;

import com.wn.retail.jpos113.fiscal.CmdAssembler;
import com.wn.retail.jpos113.fiscal.CmdSet;
import com.wn.retail.jpos113.fiscal.EscSequence;

/**
 * Class for creating the CmdSequence for all EJ commands of the Italian thermal fiscal memory station.
 * Package local visibility.
 */
class EJCmdCreatorTH230Italy extends EJCmdCreatorTHItaly
{
  /**
   * Constructor
   *
   * @param cmdSet specific command set
   */
  EJCmdCreatorTH230Italy (final CmdSet cmdSet)
  {
    super(cmdSet);
  }

  /**
   * Create the CmdSequence for "EJ REPRINT TICKET BY DATE/TIME" command.
   * <p>
   * Datetime as well as other parameters of type string are submitted without any
   * plausibility check.
   */
  EscSequence createEJ_REPRINT_TICKET2TICKET_BY_DATE(
      final String FromDateTime, final String ToDateTime, final String TicketType)
  {
    final CmdAssembler assembler = cmdSet.createCmdAssembler(cmdSet.EJ_REPRINT_TICKET2TICKET_BY_DATE);
    return new EscSequence(
        cmdSet.EJ_REPRINT_TICKET2TICKET_BY_DATE,
        assembler.start()
            .insertParameter("FromDateTime", FromDateTime)
            .insertParameter("ToDateTime", ToDateTime)
            .enterOptional("TicketType", TicketType)
            .end());
  }
}
