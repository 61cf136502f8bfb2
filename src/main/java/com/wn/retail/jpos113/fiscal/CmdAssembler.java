package com.wn.retail.jpos113.fiscal;

import java.util.regex.PatternSyntaxException;

/** <p>
 * The assembler uses the command pattern (from FP command set) and a set of insertParameter
 * methods to build a command sequence.<br> 
 * The assembling starts with the method start() and is ended with end() which delivers the complete byte sequence of the command.
 * Between start() and end() any combination of insert... or skip... methods can be applied.
 * These method calls have to reflect the structure of the command pattern (except for optional parts).
 * Any mismatch between the call order of insert... / skip... methods and the structure of the command pattern will lead to a
 * {@link java.util.regex.PatternSyntaxException}.
 * (Only the syntax of ambiguous optional parts can not be checked (see below) ).
 * 
 * </p><p>
 * Each character of the generated command sequence is converted to a single byte by keeping its lower 8 bits.
 * </p>
 * 
 * 
 * <h2>Using</h2> 
 * <ol>
 * <li>Create the assembler object with the pattern-string of the command</li>
 * <li>Call start() on the object</li>
 * <li>Call any of the insertParameter(...) an skip(optional)... methods in order corresponding to
 * the command pattern. That means, any occurrence of <...> and [...] in the command pattern
 * have to be mapped to insertParameter(...) and skipOptional() calls.
 * See the interface description below for more details.<br>
 * All occurrences of <...> and [...] in the command pattern must be consumed by calling these
 * methods exactly one.</li>
 * <li>At last call end(), which returns the complete byte sequence ready for transmission and
 * disables the assembler object again.</li>
 * </ol>
 * 
 * Because of the sequence of processing events the assembler can be used for only one command at a time.
 * 
 * 
 * <h2>Interface</h2>
 * 
 * <table cellspacing="2" border="0" style="font-family: Arial; font-size:9pt; vertical-align: top;" >
 * 
 *    <tr><td style="text-decoration:underline;" >{@link #start}</td> 
 *        <td></td> 
 *        <td>Mandatory method call to initialize the assembler object.</td>
 *    </tr>
 *    
 *    <tr><td style="text-decoration:underline;" >{@link #end}</td> 
 *        <td>Returns byte stream</td> 
 *        <td>Returns the byte stream corresponding to the created command and releases the assembler object
 *            for the generation of the next command.</td>
 *    </tr>
 *    
 *    <tr>
 *        <td colspan="2" style="text-decoration:underline; color:blue; padding-top: 25px;" >
 *        insertParameter(String name, String content)
 *        </td> 
 *        <td style="padding-top: 25px;" >Inserts one parameter encoded in the content
 *            string as byte sequence into the command sequence.<BR>
 *            The name has to be the same as the name that appears in the command pattern,
 *            delivered to the constructor.</td>
 *    </tr>
 *    
 *    <tr>
 *        <td colspan="2" style="text-decoration:underline; color:blue; padding-top: 25px;" >
 *        enterOptional(String name, String content)
 *        </td> 
 *        <td style="padding-top: 25px;" >Subsequently calling this method allows the insertion
 *        of one or more parameters which are enclosed in square brackets <em>[...]</em> in the
 *        command pattern.<br>
 *        Multiple nested or succeeding parameters are supported by subsequently calling insertParameter().
 *        Excessive calls to insertParameter() lead to a PatternSyntaxException. See the note below.</td>
 *    </tr>
 *    
 *    <tr>
 *        <td colspan="2" style="text-decoration:underline; color:blue; padding-top: 25px;" >
 *        enterOptional()<BR>
 *        insertParameter(String name, String content)</td> 
 *        <td style="padding-top: 25px;" >Similar to enterOptional(String name, String content)
 *        this alternative method sequence allows to handle ambiguities in the command pattern,
 *        where it is not possible to determine from the parameter input if an optional part
 *        has to be entered. The closing square bracket is consumed automatically.
 *        Calling enterOptional() without the corresponding insertParameter() calls for the
 *        parameters of the optional part will lead to a PatternSyntaxException.
 *        </td>
 *    </tr>
 *    
 *    <tr>
 *        <td colspan="2" style="text-decoration:underline; color:blue; padding-top: 25px;" >
 *        skipOptional()</td> 
 *        <td style="padding-top: 25px;" >By subsequently calling this method the assembler will
 *        skip any optional parameters enclosed in square brackets <em>[...]</em> in the
 *        command pattern (if any). All occurrences of such optional fields must be completely skipped.</td>
 *    </tr>
 *    
 *    <tr style="height:10px;" ><td> </td><td> </td></tr>
 *    <tr><td colspan="2" style="padding-top: 25px;" ><h3>Exception handling</h3></td></tr>
 *    
 *    <tr><td>{@link java.lang.IllegalStateException}</td> 
 *        <td></td> 
 *        <td>The assembler object was not properly initialized by calling start() or is already in use.</td>
 *    </tr>
 *    
 *    <tr><td>{@link java.util.regex.PatternSyntaxException}</td> 
 *        <td></td> 
 *        <td>Misuse of the assembler method calls.<br>
 *            NOTE: Working with optional command parameters it is <em>not</em> mandatory to call
 *            the insertParameter() method if no parameter is given. But it is mandatory to call
 *            skipOptional() - otherwise a PatternSyntaxException will be thrown at end() at the latest.</td>
 *    </tr>
 *    
 * </table>
 * 
 * 
 */
public class CmdAssembler {

    /**
     * Shared zero-length result that end() returns when nothing was assembled; being empty, no
     * caller can alter its contents.
     */
    static final byte[] EMPTY_SEQUENCE = new byte[0];

    private final String cmdPattern;
    private final String startPrefixString; // static here, contained inside the cmd pattern
    private int position = 0;               // position denotes the next character to be processed
    private StringBuilder commandSeq;
    private boolean isInUse = false;
    private int nesting; // number of non-closed optional parts denoted by [

    public CmdAssembler (String cmdPattern) {
        this.cmdPattern = cmdPattern;
        // The prefix is the constant text before the first '<' or '['; for "AB<x>" it is "AB". A
        // pattern without any token becomes the prefix in full, so start() followed directly by
        // end() yields the whole pattern.
        startPrefixString = cmdPattern.substring(0, firstTokenIndex(cmdPattern));
    }

    /**
     * Returns the index of whichever of '<' and '[' comes first, or the pattern length if neither
     * occurs.
     */
    private static int firstTokenIndex (String cmdPattern) {
        int firstLessThan = cmdPattern.indexOf('<');
        int firstBracket = cmdPattern.indexOf('[');
        if (firstBracket < 0) {
            if (firstLessThan < 0) {
                return cmdPattern.length();
            }
            return firstLessThan;
        }
        else {
            if (firstLessThan < 0  ||  firstBracket < firstLessThan) {
                return firstBracket;
            }
            else {
                return firstLessThan;
            }
        }
    }

    /**
     * Copies constant text from position up to the next '<' or '[' or the pattern end, and leaves
     * position there. A ']' is not copied: it closes an optional part opened by enterOptional(),
     * so nesting drops by one. Returns "" when position is already at the end.
     */
    private  String processCmdPatternUntilNextToken() {
        if (position >= cmdPattern.length()) return "";
        StringBuilder result = new StringBuilder(cmdPattern.length() - position + 1);
        int start = position;
        char c = cmdPattern.charAt(position);

        while (c != '['  &&  c != '<') {
            if (c == ']') {
                nesting--;
            }
            else {
                result.append(c);
            }
            position++;
            if (position >= cmdPattern.length()) break;
            c = cmdPattern.charAt(position);
        }
        // A ']' with no matching enterOptional() drives nesting below zero.
        if (nesting < 0) {
            throw new PatternSyntaxException("Syntax error on pattern: too many closing brackets", cmdPattern, start);
        }
        return result.toString();
    }

    /** Provide a new, empty assembled command sequence and initialize the static prefix part of the command pattern. */
    public CmdAssembler start () {
        // isInUse is cleared only by a successful end(); after any exception the object stays in
        // use and start() keeps throwing.
        if (isInUse) {
            throw new IllegalStateException("Assembler object is already in use");
        }
        isInUse = true;
        commandSeq = new StringBuilder(startPrefixString);
        // Processing resumes at the first token, because the prefix has already been copied.
        position = startPrefixString.length();
        return this;
    }

    /** Inserts the string representing the parameter data as byte sequence and incorporates the constant part
     * (static prefix or intermediate constant part) of the command pattern.
     * The parameter must directly follow at the current position of the command pattern. 
     * 
     * @return the assembler object
     * @throws java.lang.IllegalStateException if the assembler was not initialized with start(). 
     * @throws java.util.regex.PatternSyntaxException if the parameter is tokenized, but not at the current position,
     * or it is tokenized as optional (in square brackets)  and mandatory should be assembled,
     * or the current position is at the end of the command pattern.
     */
    public CmdAssembler insertParameter (String parameterName, String parameterContent) {
        if (!isInUse) {
            throw new IllegalStateException(getClass() +".start() has to be called at first.");
        }
        // The name must match exactly, up to the closing '>'. A '[' at position means the
        // parameter lies in an optional part, so enterOptional() has to come first.
        if ( position<cmdPattern.length()  &&  cmdPattern.charAt(position) == '<'
                && cmdPattern.startsWith(parameterName+">", position+1)
           ) {
            commandSeq.append(parameterContent);
            // Skips "<name>": for "amt" that is 3 + 2 = 5 characters.
            position += parameterName.length() + 2;

            // Also appends the constant text after the parameter and consumes any ']' reached,
            // which ends the optional part when this was its last parameter.
            commandSeq.append(processCmdPatternUntilNextToken());
            // position of next token is reached now
            return this;
        }
        else {
            throw new PatternSyntaxException(
                    "Using error: requested mandatory parameter '"
                            + parameterName + "' does not follow in the command pattern (may be the parameter is optional?)", 
                            cmdPattern, position
                            );
        }
    }

    /** Inserts the string representing the parameter data as byte sequence and incorporates the constant part
     * (static prefix or intermediate constant part) of the command pattern.
     * The parameter must be contained in an optional part of the command pattern.
     * If the content is null or empty, the optional part is skipped. 
     * 
     * @return the assembler object
     * @throws java.lang.IllegalStateException if the assembler was not initialized with start(). 
     * @throws java.util.regex.PatternSyntaxException if the parameter is tokenized, but not at the current position,
     * or it is tokenized as mandatory (not in square brackets) and optional should be assembled,
     * or the current position is at the end of the command pattern.
     */
    public CmdAssembler insertOptionalParameter (String parameterName, String parameterContent) {
        // Empty content counts as absent, so the whole optional part is dropped, including nested
        // parts and any constant text inside.
        if (parameterContent == null || parameterContent.length()<=0) { 
            skipOptional();
        }
        else {
            // Valid only when the parameter is the first token inside the brackets; otherwise
            // insertParameter() throws.
            enterOptional(parameterName, parameterContent);
        }
        return this;
    }
    
    /** Skips the optional part of the command pattern until the closing square bracket.
     * 
     * @return the assembler object
     * @throws java.lang.IllegalStateException if the assembler was not initialized with start(). 
     * @throws java.util.regex.PatternSyntaxException if the next token is not an optional part, or if there
     * is no closing square bracket in the command pattern.
     */
    public CmdAssembler skipOptional () {
        if (!isInUse) {
            throw new IllegalStateException(getClass() +".start() has to be called at first");
        }
        // skip the optional part, including nested ones, until its matching closing square bracket.
        if ( position<cmdPattern.length()  &&  cmdPattern.charAt(position) == '[' ) {
            // Counts brackets so that nested parts are skipped together with their outer one; for
            // "[a[b]c]x" the loop stops after the second ']' and "x" is appended next. nesting
            // stays unchanged because this loop, not processCmdPatternUntilNextToken(), consumes
            // the closing bracket.
            int nestingLevel = 0;
            do {
                if ( cmdPattern.charAt(position) == '[') nestingLevel++;
                if ( cmdPattern.charAt(position) == ']') nestingLevel--;
                position++;
            } while (nestingLevel > 0  &&  position<cmdPattern.length());
            if (nestingLevel > 0) {
                throw new PatternSyntaxException("Syntax error on pattern: closing bracket expected but not found",
                        cmdPattern, position);
            }
            commandSeq.append(processCmdPatternUntilNextToken());
            // position of next token is reached now
            return this;
        }
        else {
            throw new PatternSyntaxException(
                    "Using error: requested optional part does not follow in the command pattern", 
                    cmdPattern, position
                    );
        }
    }

    /**
     * Consumes the '[' and any constant text that follows inside the optional part; its ']' is
     * consumed only after the parameters inside it have been inserted.
     */
    public CmdAssembler enterOptional () {
        if (!isInUse) {
            throw new IllegalStateException(getClass() +".start() has to be called at first");
        }
        if ( position<cmdPattern.length()  &&  cmdPattern.charAt(position) == '[' ) {    
            position++;
            nesting++;
            commandSeq.append(processCmdPatternUntilNextToken());
            // position of next token is reached now
            return this;
        }
        else {
            throw new PatternSyntaxException(
                    "Using error: requested optional part does not follow in the command pattern", 
                    cmdPattern, position
                    );
        }
    }

    public CmdAssembler enterOptional (String parameterName, String parameterContent) {
        return enterOptional().insertParameter(parameterName, parameterContent);
    }

    public byte[] end () {
        if (!isInUse) {
            throw new IllegalStateException(getClass() +".start() has to be called at first.");
        }
        // Every token must have been consumed; trailing constant text was already appended by the
        // last insert or skip call.
        if (position == cmdPattern.length()) {
            if (commandSeq.length() == 0) {
                isInUse = false;
                return EMPTY_SEQUENCE; // TODO: exception/error?
            }
            byte[] commandSequence = new byte[commandSeq.length()];
            for (int i=0; i<commandSequence.length; i++) {
                commandSequence[i] = (byte)(commandSeq.charAt(i) & 0xFF);
            }
            isInUse = false;
            return commandSequence;
        }
        else {
            throw new PatternSyntaxException(
                    "Using error: parameter or optional parts remains in the command pattern and has to be consumed", 
                    cmdPattern, position
                    );
        }
    }

    public boolean isInUse () {
        return isInUse;
    }
}
