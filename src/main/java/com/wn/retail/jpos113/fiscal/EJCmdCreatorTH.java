/*
 * Builds EscSequence objects for another family of electronic-journal commands. Each builder
 * requests a CmdAssembler for one command from the inherited cmdSet, feeds the arguments in under
 * their parameter names between start() and end(), and pairs the assembled result with that
 * command. Most builders are final; only createEJ_GET_DATA may be overridden, and
 * EJCmdCreatorTH230 extends this class with further commands.
 */
package com.wn.retail.jpos113.fiscal;

public class EJCmdCreatorTH extends EJCmdCreator {

  public EJCmdCreatorTH(CmdSet cmdSet) {
    super(cmdSet);
  }

  /**
   * The four range bounds are required; TicketType goes through insertOptionalParameter and is the
   * only optional argument here.
   */
  public final EscSequence createEJ_REPRINT_TICKET2TICKET_BY_SESSION(String FromBlock,
      String FromTicket, String ToBlock, String ToTicket, String TicketType) {
    CmdAssembler assembler = cmdSet.createCmdAssembler(cmdSet.EJ_REPRINT_TICKET2TICKET_BY_SESSION);
    return new EscSequence(cmdSet.EJ_REPRINT_TICKET2TICKET_BY_SESSION,
                               assembler.start()
                                   .insertParameter("FromBlock", FromBlock)
                                   .insertParameter("FromTicket", FromTicket)
                                   .insertParameter("ToBlock", ToBlock)
                                   .insertParameter("ToTicket", ToTicket)
                                   .insertOptionalParameter("TicketType", TicketType)
                                   .end());
  }

  /**
   * Each query builder from here through createEJ_GET_NUMBER_OF_EOD runs the assembler with no
   * parameters, start() then end().
   */
  public final EscSequence createEJ_GET_STATUS() {
    CmdAssembler assembler = cmdSet.createCmdAssembler(cmdSet.EJ_GET_STATUS);
    return new EscSequence(cmdSet.EJ_GET_STATUS,
                               assembler.start()
                                   .end());
  }

  public final EscSequence createEJ_GET_INIT_INFO() {
    CmdAssembler assembler = cmdSet.createCmdAssembler(cmdSet.EJ_GET_INIT_INFO);
    return new EscSequence(cmdSet.EJ_GET_INIT_INFO,
                               assembler.start()
                                   .end());
  }

  public final EscSequence createEJ_GET_MEDIUM_INFO() {
    CmdAssembler assembler = cmdSet.createCmdAssembler(cmdSet.EJ_GET_MEDIUM_INFO);
    return new EscSequence(cmdSet.EJ_GET_MEDIUM_INFO,
                               assembler.start()
                                   .end());
  }

  public final EscSequence createEJ_GET_LAST_MEDIUM_INFO() {
    CmdAssembler assembler = cmdSet.createCmdAssembler(cmdSet.EJ_GET_LAST_MEDIUM_INFO);
    return new EscSequence(cmdSet.EJ_GET_LAST_MEDIUM_INFO,
                               assembler.start()
                                   .end());
  }

  public final EscSequence createEJ_GET_NUMBER_OF_EOD() {
    CmdAssembler assembler = cmdSet.createCmdAssembler(cmdSet.EJ_GET_NUMBER_OF_EOD);
    return new EscSequence(cmdSet.EJ_GET_NUMBER_OF_EOD,
                               assembler.start()
                                   .end());
  }

  /**
   * Not final, so subclasses may change how the request is built; FromTicket sits between
   * FromBlock and SectorNumber, whereas the EJ210 creator sends only FromBlock and SectorNumber.
   */
  public EscSequence createEJ_GET_DATA(String FromBlock, String FromTicket, String SectorNumber) {
    CmdAssembler assembler = cmdSet.createCmdAssembler(cmdSet.EJ_GET_DATA);
    return new EscSequence(cmdSet.EJ_GET_DATA,
                               assembler.start()
                                   .insertParameter("FromBlock", FromBlock)
                                   .insertParameter("FromTicket", FromTicket)
                                   .insertParameter("SectorNumber", SectorNumber)
                                   .end());
  }

  /**
   * FromDate is passed through as given; its format is left to the caller and the command set.
   */
  public final EscSequence createEJ_GET_EOD_NUMBER_BY_DATE(String FromDate) {
    CmdAssembler assembler = cmdSet.createCmdAssembler(cmdSet.EJ_GET_EOD_NUMBER_BY_DATE);
    return new EscSequence(cmdSet.EJ_GET_EOD_NUMBER_BY_DATE,
                               assembler.start()
                                   .insertParameter("FromDate", FromDate)
                                   .end());
  }

  /**
   * Takes only FromBlock, with no range end.
   */
  public final EscSequence createEJ_REPRINT_EOD(String FromBlock) {
    CmdAssembler assembler = cmdSet.createCmdAssembler(cmdSet.EJ_REPRINT_EOD);
    return new EscSequence(cmdSet.EJ_REPRINT_EOD,
                               assembler.start()
                                   .insertParameter("FromBlock", FromBlock)
                                   .end());
  }
}
