/*
 * Builds EscSequence objects for electronic-journal commands of a command set. Each builder asks
 * the inherited cmdSet for a CmdAssembler bound to one command, chains the arguments in under
 * their parameter names between start() and end(), and wraps the assembled result together with
 * that command. Commands without arguments are wrapped straight from the cmdSet constant instead.
 * The builders are split between the nested CommonEJCmds, reached through the commonEJCmds field,
 * and final methods on the creator itself, which is abstract and so is used only through
 * subclasses.
 */
package com.wn.retail.jpos113.fiscal;

public abstract class EJCmdCreatorEJ210 extends EJCmdCreator {
  /**
   * Created while each creator is constructed, after the superclass constructor has returned;
   * CommonEJCmds is an inner class, so its methods read the enclosing creator's cmdSet whenever
   * they are called.
   */
  protected final CommonEJCmds commonEJCmds = new CommonEJCmds();

  public EJCmdCreatorEJ210(CmdSet cmdSet) {
    super(cmdSet);
  }

  /**
   * Final, so subclasses cannot replace these builders; every instance shares the enclosing
   * creator's cmdSet.
   */
  public final class CommonEJCmds {

    /**
     * Without a station the optional part is skipped via skipOptional(), whereas the
     * three-argument overload below enters it with the Station value; both build
     * REPORT_MD_DATE2DATE.
     */
    public EscSequence createREPORT_MD_DATE2DATE(String FromDate, String ToDate) {
      CmdAssembler assembler = cmdSet.createCmdAssembler(cmdSet.REPORT_MD_DATE2DATE);
      return new EscSequence(cmdSet.REPORT_MD_DATE2DATE,
                                 assembler.start()
                                     .insertParameter("FromDate", FromDate)
                                     .insertParameter("ToDate", ToDate)
                                     .skipOptional()
                                      .end());
    }

    public EscSequence createREPORT_MD_DATE2DATE(String FromDate, String ToDate, String Station) {
      CmdAssembler assembler = cmdSet.createCmdAssembler(cmdSet.REPORT_MD_DATE2DATE);
      return new EscSequence(cmdSet.REPORT_MD_DATE2DATE,
                                 assembler.start()
                                     .insertParameter("FromDate", FromDate)
                                     .insertParameter("ToDate", ToDate)
                                     .enterOptional("Station", Station)
                                     .end());
    }

    /**
     * Same pattern as the date report, keyed by FromBlock and ToBlock: the two-argument form skips
     * the optional Station part and the three-argument form fills it.
     */
    public EscSequence createREPORT_MD_EOD2EOD(String FromBlock, String ToBlock) {
      CmdAssembler assembler = cmdSet.createCmdAssembler(cmdSet.REPORT_MD_EOD2EOD);
      return new EscSequence(cmdSet.REPORT_MD_EOD2EOD,
                                 assembler.start()
                                     .insertParameter("FromBlock", FromBlock)
                                     .insertParameter("ToBlock", ToBlock)
                                     .skipOptional()
                                     .end());
    }

    public EscSequence createREPORT_MD_EOD2EOD(String FromBlock, String ToBlock, String Station) {
      CmdAssembler assembler = cmdSet.createCmdAssembler(cmdSet.REPORT_MD_EOD2EOD);
      return new EscSequence(cmdSet.REPORT_MD_EOD2EOD,
                                 assembler.start()
                                     .insertParameter("FromBlock", FromBlock)
                                     .insertParameter("ToBlock", ToBlock)
                                     .enterOptional("Station", Station)
                                     .end());
    }

    /**
     * Here the reprint-by-date command is given a ticket range (FromTicket, ToTicket) with no
     * optional part; EJCmdCreatorTH230 builds the same command from FromDateTime, ToDateTime and
     * an optional TicketType.
     */
    public EscSequence createEJ_REPRINT_TICKET2TICKET_BY_DATE(String FromTicket, String ToTicket) {
      CmdAssembler assembler = cmdSet.createCmdAssembler(cmdSet.EJ_REPRINT_TICKET2TICKET_BY_DATE);
      return new EscSequence(cmdSet.EJ_REPRINT_TICKET2TICKET_BY_DATE,
                                 assembler.start()
                                     .insertParameter("FromTicket",
                                                          FromTicket)
                                     .insertParameter("ToTicket", ToTicket)
                                     .end());
    }

    /**
     * No assembler is involved: the EscSequence is built from the command alone.
     */
    public EscSequence createEJ_INIT_MEDIUM() {
      return new EscSequence(cmdSet.EJ_INIT_MEDIUM);
    }

    public EscSequence createTEST_GET_MD() {
      return new EscSequence(cmdSet.TEST_GET_MD);
    }

    /**
     * Passes the caller's digest string unchanged as the single EJFileMessageDigest parameter; its
     * format is left to the caller.
     */
    public EscSequence createEJ_CONFIRM_EJMEM_DATA_TRANSFERRED(String EJFileMessageDigest) {
      CmdAssembler assembler = cmdSet.createCmdAssembler(cmdSet.EJ_CONFIRM_EJMEM_DATA_TRANSFERRED);
      return new EscSequence(cmdSet.EJ_CONFIRM_EJMEM_DATA_TRANSFERRED,
                                 assembler.start()
                                     .insertParameter("EJFileMessageDigest",
                                                          EJFileMessageDigest)
                                     .end());
    }

    /**
     * All seven criteria go in as required parameters, in the order of the signature; none is
     * optional.
     */
    public EscSequence createEJ_SET_TICKET_SELECTION_CRITERIA(String EJMEMLabel,
        String FromBlock, String FromTicket, String TicketStatus, String TicketType,
        String FromTicketTypeSeqNo, String FromDateTime) {
      CmdAssembler assembler = cmdSet.createCmdAssembler(cmdSet.EJ_SET_TICKET_SELECTION_CRITERIA);
      return new EscSequence(cmdSet.EJ_SET_TICKET_SELECTION_CRITERIA,
                                 assembler.start()
                                     .insertParameter("EJMEMLabel", EJMEMLabel)
                                     .insertParameter("FromBlock", FromBlock)
                                     .insertParameter("FromTicket", FromTicket)
                                     .insertParameter("TicketStatus", TicketStatus)
                                     .insertParameter("TicketType", TicketType)
                                     .insertParameter("FromTicketTypeSeqNo", FromTicketTypeSeqNo)
                                     .insertParameter("FromDateTime", FromDateTime)
                                     .end());
    }

    /**
     * Unlike the command-only constructor used for EJ_INIT_MEDIUM, this still runs the assembler,
     * with start() directly followed by end().
     */
    public EscSequence createEJ_GET_NEXT_TICKET_SELECTION() {
      CmdAssembler assembler = cmdSet.createCmdAssembler(cmdSet.EJ_GET_NEXT_TICKET_SELECTION);
      return new EscSequence(cmdSet.EJ_GET_NEXT_TICKET_SELECTION,
                                 assembler.start()
                                     .end());
    }
  }

  public final EscSequence createTEST_CF_INTERFACE() {
    return new EscSequence(cmdSet.TEST_CF_INTERFACE);
  }

  public final EscSequence createTEST_CF_GET_INTERFACE_ERROR() {
    return new EscSequence(cmdSet.TEST_CF_GET_INTERFACE_ERROR);
  }

  /**
   * The reserved cluster count is passed as a string, exactly as given.
   */
  public final EscSequence createEJ_SET_LIMITS(String EJMEMReservedClusters) {
    CmdAssembler assembler = cmdSet.createCmdAssembler(cmdSet.EJ_SET_LIMITS);
    return new EscSequence(cmdSet.EJ_SET_LIMITS,
                               assembler.start()
                                   .insertParameter("EJMEMReservedClusters",
                                                        EJMEMReservedClusters)
                                   .end());
  }

  /**
   * Final here and takes two parameters, while EJCmdCreatorTH declares an overridable
   * three-parameter variant that adds FromTicket.
   */
  public final EscSequence createEJ_GET_DATA(String FromBlock, String SectorNumber) {
    CmdAssembler assembler = cmdSet.createCmdAssembler(cmdSet.EJ_GET_DATA);
    return new EscSequence(cmdSet.EJ_GET_DATA,
                               assembler.start()
                                   .insertParameter("FromBlock", FromBlock)
                                   .insertParameter("SectorNumber", SectorNumber)
                                   .end());
  }

  public final EscSequence createEJ_GET_MEDIUM_ERROR() {
    return new EscSequence(cmdSet.EJ_GET_MEDIUM_ERROR);
  }
}
