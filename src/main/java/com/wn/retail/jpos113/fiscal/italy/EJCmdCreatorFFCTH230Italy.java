package com.wn.retail.jpos113.fiscal.italy;

import com.wn.retail.jpos113.fiscal.CmdSet;

/**
 * Class for creating the CmdSequence for all EJ commands of the FFC TH230 devices.
 * Package local visibility.
 */
final class EJCmdCreatorFFCTH230Italy extends EJCmdCreatorTH230Italy
{
  /**
   * Constructor
   *
   * @param cmdSet specific command set
   */
  EJCmdCreatorFFCTH230Italy (final CmdSet cmdSet) {super(cmdSet);}

}
