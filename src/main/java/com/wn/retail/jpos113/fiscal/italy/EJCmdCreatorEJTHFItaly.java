package com.wn.retail.jpos113.fiscal.italy;

import com.wn.retail.jpos113.fiscal.CmdAssembler;
import com.wn.retail.jpos113.fiscal.CmdSet;
import com.wn.retail.jpos113.fiscal.EscSequence;

/**
 * Class for creating the CmdSequence for all EJ commands of the Italian thermal fiscal memory station.
 * Package local visibility.
 */
final class EJCmdCreatorEJTHFItaly extends EJCmdCreatorTHItaly
{
  /**
   * Constructor
   *
   * @param cmdSet    specific command set
   */
  EJCmdCreatorEJTHFItaly (final CmdSet cmdSet)
  {
    super(cmdSet);
  }

  /**
   * Create the CmdSequence for the EJ reprint ticket to ticket by date command.
   */
  final EscSequence createEJ_REPRINT_TICKET2TICKET_BY_DATE(
      final String FromDate, final int FromTicket,
      final String ToDate, final int ToTicket,
      final int TicketType)
  {
    CmdAssembler assembler = cmdSet.createCmdAssembler(cmdSet.EJ_REPRINT_TICKET2TICKET_BY_DATE);

    return new EscSequence(
        cmdSet.EJ_REPRINT_TICKET2TICKET_BY_DATE,
        assembler.start()
            .enterOptional("FromDate", FromDate)
            .insertParameter("FromTicket", Integer.toString(FromTicket))
            .enterOptional("ToDate", ToDate)
            .insertParameter("ToTicket", Integer.toString(ToTicket))
            .enterOptional("TicketType", Integer.toString(TicketType))
            .end());
  }

  /**
   * Create the CmdSequence for the EJ reprint ticket to ticket command without dates;
   * the ticket type is submitted as a character.
   */
  final EscSequence createEJ_REPRINT_TICKET2TICKET_BY_DATE(
      final int FromTicket, final int ToTicket, final byte TicketType)
  {
    CmdAssembler assembler = cmdSet.createCmdAssembler(cmdSet.EJ_REPRINT_TICKET2TICKET_BY_DATE);

    return new EscSequence(
        cmdSet.EJ_REPRINT_TICKET2TICKET_BY_DATE,
        assembler.start()
            .skipOptional()
            .insertParameter("FromTicket", Integer.toString(FromTicket))
            .skipOptional()
            .insertParameter("ToTicket", Integer.toString(ToTicket))
            .enterOptional("TicketType", Character.toString((char) TicketType))
            .end());
  }

  /**
   * Create the CmdSequence for the EJ get EOD info command.
   */
  final EscSequence createEJ_GET_EOD_INFO(final String EODBlock)
  {
    CmdAssembler assembler = cmdSet.createCmdAssembler(cmdSet.EJ_GET_EOD_INFO);

    return new EscSequence(
        cmdSet.EJ_GET_EOD_INFO,
        assembler.start()
            .insertParameter("EODBlock", EODBlock)
            .end());
  }
}// end of class EJCmdCreatorEJTHFItaly
