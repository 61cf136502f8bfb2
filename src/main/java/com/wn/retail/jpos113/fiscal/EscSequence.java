package com.wn.retail.jpos113.fiscal;

/**
 * Provides a byte sequence of command to request an answer of the fiscal printer MF. The class provides also the 
 * information if a request of the given byte sequence expects an answer.
 */
public class EscSequence {

    /**
     * The array is stored and returned by sequence() without copying, so changes by a caller alter
     * this command.
     */
    private final byte[] sequence;
    private final String name;
    private final boolean answerExpected;
    private final int unresponsivenessTime;
    private final int protocolTimeout;


    /**
     * A timeout of 0 means "not set". See mayBeUnresponsive() and hasSpecialProtocolTimeout().
     */
    private EscSequence(String name,
                        byte[] sequence, 
                        boolean answerExpected, 
                        int unresponsivenessTimeout,
                        int protocolTimeout) {
        this.name = name;
        this.sequence = sequence;
        this.answerExpected = answerExpected;
        this.unresponsivenessTime = unresponsivenessTimeout;
        this.protocolTimeout = protocolTimeout;
    }


    /**
     * Creates an EscSequence instance for the given command.
     */
    public EscSequence(CmdSet.Cmd ffCmd) {
        // The command name becomes toString(), which the error messages quote.
        this(ffCmd.toString(), 
             ffCmd.escapeSequence(), 
             ffCmd.answerExpected(),
             ffCmd.unresponsivenessTime(),
             ffCmd.protocolTimeout());
    }


    /**
     * Creates an EscSequence for the given command but with the given escapeSequence instead of that of ffCmd.
     * 
     * Used to create printer model specific command which is adjusted to the basis command in the sequence.
     */
    public EscSequence(CmdSet.Cmd ffCmd, byte[] escapeSequence) {
        this(ffCmd.toString(), 
                escapeSequence, 
                ffCmd.answerExpected(),
                ffCmd.unresponsivenessTime(),
                ffCmd.protocolTimeout());
    }


    /**
     * Creates an EscSequence instance for the given command.
     */
    EscSequence(String ffCommandName, byte[] escapeSequence, boolean answerExpected) {
        // Both timeouts are 0, so these commands are never checked for unresponsiveness and use
        // the default protocol timeout.
        this(ffCommandName, escapeSequence, answerExpected, 0, 0);
    }


    /**
     * Creates an EscSequence instance for the given command.
     */
    public static EscSequence createEscSequence(String ffCommandName, 
                                                byte[] escapeSequence, 
                                                boolean answerExpected) {
        return new EscSequence(ffCommandName, escapeSequence, answerExpected);
    }


    /**
     * Provides the byte sequence of the instance. 
     * 
     * @return the byte sequence. 
     */
    byte[] sequence() {
        return sequence;
    }


    /**
     * Provides the string value of the instance's byte sequence. String contains char values for all bytes.
     * 
     * @return the string value of the byte sequence.
     */
    public String sequenceString() {
        StringBuilder strBuf = new StringBuilder(sequence.length);
        for (int i = 0; i < sequence.length; i++) {
            // The mask maps negative bytes to chars 0x80 to 0xFF instead of sign-extending them,
            // so each char holds exactly one byte.
            strBuf.append((char)(sequence[i] & 0xFF));
        }
        return strBuf.toString();
    }


    /**
     * Checks if a request of the fiscal printer MF with this instance expects an answer.
     *
     * @return true if the request has to provide an answer.
     */
    public boolean answerExpected() {
        return answerExpected;
    }


    /**
     * Provides a name of the instance's byte sequence.
     * 
     * @return the name.
     */
    public String toString() {
        return name;
    }
    
    
    /**
     * Checks if the user may see unresponsiveness messages of the printer after processing the command.
     *
     * @return true if an unresponsiveness time is set for the command.
     */
    public boolean mayBeUnresponsive() {
        // Negative values also count as not set.
        return unresponsivenessTime > 0;   
    }
    
    
    /**
     * The used time to collect unresponsiveness messages after processing the command.
     * 
     * @return the timeout or 0 if command has not to be checked for unresponsiveness.
     */
    public int unresponsivenessTime() {
        return unresponsivenessTime;
    }
    
    
    /**
     * Checks if the user has specified a special protocol timeout for the command.
     *
     * @return true if a special protocol timeout is set.
     */
    public boolean hasSpecialProtocolTimeout() {
        return protocolTimeout > 0;
    }
    
    
    /**
     * The protocol timeout to be used for the escape sequence.
     * 
     * @return the timeout or 0 if command has no protocol timeout specialties.
     */
    public int protocolTimeout() {
        return protocolTimeout;
    }
}
