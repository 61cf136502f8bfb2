/*
 * Builds the escape sequence that initialises the electronic-journal medium, either with its
 * optional FreeSpace field skipped or filled in. Both overloads take an assembler for the same
 * command from the shared command set and call start, the optional step, then end, in that order.
 */
package com.wn.retail.jpos113.fiscal.italy;

import com.wn.retail.jpos113.fiscal.CmdAssembler;
import com.wn.retail.jpos113.fiscal.CmdSet;
import com.wn.retail.jpos113.fiscal.EJCmdCreatorTH;
import com.wn.retail.jpos113.fiscal.EscSequence;

abstract class EJCmdCreatorTHItaly extends EJCmdCreatorTH {
	
	EJCmdCreatorTHItaly(CmdSet cmdSet) {
		super(cmdSet);
	}

    final EscSequence createEJ_INIT_MEDIUM() {
        final CmdAssembler assembler = cmdSet.createCmdAssembler(cmdSet.EJ_INIT_MEDIUM);
        return new EscSequence(cmdSet.EJ_INIT_MEDIUM, assembler
                .start()
                .skipOptional()
                .end());
    }

    /**
     * FreeSpace is sent as its decimal text, so 512 becomes "512" and a negative value keeps its
     * minus sign.
     */
    final EscSequence createEJ_INIT_MEDIUM(int FreeSpace) {
        final CmdAssembler assembler = cmdSet.createCmdAssembler(cmdSet.EJ_INIT_MEDIUM);
        return new EscSequence(cmdSet.EJ_INIT_MEDIUM, assembler
                .start()
                .enterOptional("FreeSpace", Integer.toString(FreeSpace))
                .end());
    }

}
