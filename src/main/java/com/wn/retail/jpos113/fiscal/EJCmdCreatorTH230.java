/*
 * Adds to EJCmdCreatorTH a medium-initialization command with an optional FreeSpace value and a
 * reprint-by-date command taking date-time bounds and an optional TicketType.
 */
package com.wn.retail.jpos113.fiscal;

public abstract class EJCmdCreatorTH230 extends EJCmdCreatorTH {

  protected EJCmdCreatorTH230(CmdSet cmdSet) {
    super(cmdSet);
  }

  /**
   * Enters the optional part with FreeSpace; the no-argument overload below sends the bare command
   * instead and, unlike this one, is not final.
   */
  public final EscSequence createEJ_INIT_MEDIUM(String FreeSpace) {
    CmdAssembler assembler = cmdSet.createCmdAssembler(cmdSet.EJ_INIT_MEDIUM);
    return new EscSequence(cmdSet.EJ_INIT_MEDIUM, assembler.start().enterOptional("FreeSpace", FreeSpace).end());
  }

  public EscSequence createEJ_INIT_MEDIUM() {
    return new EscSequence(cmdSet.EJ_INIT_MEDIUM);
  }

  public final EscSequence createEJ_REPRINT_TICKET2TICKET_BY_DATE(String FromDateTime, String ToDateTime,
                                                                  String TicketType) {
    CmdAssembler assembler = cmdSet.createCmdAssembler(cmdSet.EJ_REPRINT_TICKET2TICKET_BY_DATE);
    return new EscSequence(cmdSet.EJ_REPRINT_TICKET2TICKET_BY_DATE, assembler
        .start()
        .insertParameter("FromDateTime", FromDateTime)
        .insertParameter("ToDateTime", ToDateTime)
        .insertOptionalParameter("TicketType", TicketType)
        .end());
  }
}
