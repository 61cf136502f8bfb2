/*
 * Logging proxy for the JavaPOS FiscalPrinterService113 interface: its service methods forward
 * each call to a wrapped WNFiscalPrinter and write debug lines before and after the call. A
 * wrapper first logs its name and arguments through a traceCall or traceCallParameters overload,
 * which also stores the name in traceMethodName. It then calls the same method on the printer and
 * logs the outcome through a traceReturn overload that reads the stored name back. JposException
 * and, in most wrappers, RuntimeException are logged at error level and rethrown unchanged, so
 * callers see the printer's own exceptions. The buildParameterString overloads render arrays and
 * objects for these lines, and open and setDeviceEnabled log extra package and device details.
 */
package com.wn.retail.jpos113.fiscal;

import com.wn.log.WNLogger;
import com.wn.log.WNLoggerFactory;

import java.io.PrintWriter;
import java.io.StringWriter;

import jpos.JposException;
import jpos.services.EventCallbacks;
import jpos.services.FiscalPrinterService113;

/**
 * Interface Tracer for the {@link WNFiscalPrinter}.
 * Each {@link JposService} method is maintained, wrapped with try/catch and
 * before and after logging of correlating parameters resp. return values.
 * No implementation by intention.
 */
public class WNFiscalPrinterTracer implements FiscalPrinterService113
{
//------------------------------------------------------------------------------
// constructor
//******************************************************************************

    /**
     * Create the tracing interface instance for the {@link WNFiscalPrinter}.
     * In addition, the logging utility {@link #logger} is managed by the tracing interface.
     * @param fiscalPrinter the {@link WNFiscalPrinter} to be traced.
     * @param loggerFamilyName base name for the {@link #logger} to be created.
     */
    protected WNFiscalPrinterTracer (
            WNFiscalPrinter fiscalPrinter,
            String  loggerFamilyName)
    {
        // The logger is requested under the caller's family name together with this class's simple
        // name; every call, return and error line of this instance is written to it.
        logger = WNLoggerFactory.getLogger(loggerFamilyName, WNFiscalPrinterTracer.class.getSimpleName());
        
        // The wrapped printer is stored as given and receives every forwarded call; if it were
        // null, the first forwarded call would throw NullPointerException, which most wrappers log
        // as a RuntimeException and rethrow.
        this.fiscalPrinter = fiscalPrinter;
    }
//------------------------------------------------------------------------------

    private final WNLogger logger;
    /**
     * Target of all delegation; after construction it is only read, never reassigned, by the code
     * here.
     */
    private WNFiscalPrinter fiscalPrinter;
    /**
     * Name written by the most recent traceCall or traceCallParameters that ran with debug
     * enabled; each traceReturn overload reads it, so the return line names that method. It is
     * shared by all wrappers, so a call made through this tracer in the middle of another would
     * overwrite it.
     */
    private String traceMethodName;
    
//------------------------------------------------------------------------------
// public interface
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getCapAdditionalHeader()
     */
    public boolean getCapAdditionalHeader() throws JposException
    {
        // The call line is written before delegating, so it appears in the trace even when the
        // wrapped printer then throws.
        traceCall("getCapAdditionalHeader");
        try {
            // traceReturn(boolean) logs a line such as "getCapAdditionalHeader() returns true" and
            // hands back the same value, so the caller gets exactly what the printer returned.
            return traceReturn(fiscalPrinter.getCapAdditionalHeader());
        }
        catch (JposException je) {
            // The literal name is passed rather than traceMethodName because that field is only
            // set while debug logging is on, whereas this line is written at error level.
            traceJposException(je, "getCapAdditionalHeader");
            // Rethrowing the same instance keeps the error code, extended code and message intact
            // for the caller.
            throw je;
        }
        catch (RuntimeException re) {
            // Unchecked failures of the delegate are logged with their full stack trace before
            // being rethrown; neither failure path writes a return line.
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getCapAdditionalTrailer()
     */
    public boolean getCapAdditionalTrailer() throws JposException
    {
        // Same sequence as the header capability: call line, delegation, then a true or false
        // return line naming getCapAdditionalTrailer.
        traceCall("getCapAdditionalTrailer");
        try {
            // The flag is read from the wrapped printer on every call; the tracer keeps no copy of
            // any capability.
            return traceReturn(fiscalPrinter.getCapAdditionalTrailer());
        }
        catch (JposException je) {
            traceJposException(je, "getCapAdditionalTrailer");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getCapChangeDue()
     */
    public boolean getCapChangeDue() throws JposException
    {
        // Capability getter with no arguments, so the one-argument traceCall logs
        // "getCapChangeDue()" before the printer is asked.
        traceCall("getCapChangeDue");
        try {
            // The boolean goes through traceReturn(boolean), formatted with %b, and is returned
            // unchanged.
            return traceReturn(fiscalPrinter.getCapChangeDue());
        }
        catch (JposException je) {
            traceJposException(je, "getCapChangeDue");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getCapEmptyReceiptIsVoidable()
     */
    public boolean getCapEmptyReceiptIsVoidable() throws JposException
    {
        // A JposException from the printer is reported under the literal name
        // getCapEmptyReceiptIsVoidable and rethrown; the same instance reaches the caller.
        traceCall("getCapEmptyReceiptIsVoidable");
        try {
            return traceReturn(fiscalPrinter.getCapEmptyReceiptIsVoidable());
        }
        catch (JposException je) {
            traceJposException(je, "getCapEmptyReceiptIsVoidable");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getCapFiscalReceiptStation()
     */
    public boolean getCapFiscalReceiptStation() throws JposException
    {
        // Call line first, then the delegate's value is logged and returned by
        // traceReturn(boolean).
        traceCall("getCapFiscalReceiptStation");
        try {
            return traceReturn(fiscalPrinter.getCapFiscalReceiptStation());
        }
        catch (JposException je) {
            traceJposException(je, "getCapFiscalReceiptStation");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getCapFiscalReceiptType()
     */
    public boolean getCapFiscalReceiptType() throws JposException
    {
        // Logs "getCapFiscalReceiptType()" at debug level; when debug is off, nothing is logged
        // and traceMethodName is left as it was.
        traceCall("getCapFiscalReceiptType");
        try {
            return traceReturn(fiscalPrinter.getCapFiscalReceiptType());
        }
        catch (JposException je) {
            traceJposException(je, "getCapFiscalReceiptType");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getCapMultiContractor()
     */
    public boolean getCapMultiContractor() throws JposException
    {
        // Pure pass-through of the contractor capability, traced on entry and on a successful
        // return only.
        traceCall("getCapMultiContractor");
        try {
            return traceReturn(fiscalPrinter.getCapMultiContractor());
        }
        catch (JposException je) {
            traceJposException(je, "getCapMultiContractor");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getCapOnlyVoidLastItem()
     */
    public boolean getCapOnlyVoidLastItem() throws JposException
    {
        // A failure here yields one error line naming getCapOnlyVoidLastItem and no return line,
        // because the return is traced only once the delegate has returned.
        traceCall("getCapOnlyVoidLastItem");
        try {
            return traceReturn(fiscalPrinter.getCapOnlyVoidLastItem());
        }
        catch (JposException je) {
            traceJposException(je, "getCapOnlyVoidLastItem");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getCapPackageAdjustment()
     */
    public boolean getCapPackageAdjustment() throws JposException
    {
        // Only JposException is intercepted in this wrapper; a RuntimeException from the delegate
        // propagates without an error line from this class.
        traceCall("getCapPackageAdjustment");
        try {
            // On success the boolean is logged with %b and returned as is.
            return traceReturn(fiscalPrinter.getCapPackageAdjustment());
        }
        catch (JposException je) {
            traceJposException(je, "getCapPackageAdjustment");
            throw je;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getCapPostPreLine()
     */
    public boolean getCapPostPreLine() throws JposException
    {
        // As with getCapPackageAdjustment, only JposException gets an error line here; unchecked
        // exceptions pass straight through.
        traceCall("getCapPostPreLine");
        try {
            // The boolean result is traced and returned unchanged.
            return traceReturn(fiscalPrinter.getCapPostPreLine());
        }
        catch (JposException je) {
            traceJposException(je, "getCapPostPreLine");
            throw je;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getCapSetCurrency()
     */
    public boolean getCapSetCurrency() throws JposException
    {
        // Call line, delegation and %b return line; both exception kinds are logged and rethrown.
        traceCall("getCapSetCurrency");
        try {
            return traceReturn(fiscalPrinter.getCapSetCurrency());
        }
        catch (JposException je) {
            traceJposException(je, "getCapSetCurrency");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getCapTotalizerType()
     */
    public boolean getCapTotalizerType() throws JposException
    {
        // The totalizer-type capability is read from the printer each time and traced as true or
        // false.
        traceCall("getCapTotalizerType");
        try {
            return traceReturn(fiscalPrinter.getCapTotalizerType());
        }
        catch (JposException je) {
            traceJposException(je, "getCapTotalizerType");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getActualCurrency()
     */
    public int getActualCurrency() throws JposException
    {
        // An int getter, so traceReturn(int) formats with %d: a printer value of 1 logs
        // "getActualCurrency() returns 1".
        traceCall("getActualCurrency");
        try {
            return traceReturn(fiscalPrinter.getActualCurrency());
        }
        catch (JposException je) {
            traceJposException(je, "getActualCurrency");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getAdditionalHeader()
     */
    public String getAdditionalHeader() throws JposException
    {
        // String getters go through traceReturn(String), which wraps the value in quotes, e.g.
        // "getAdditionalHeader() returns "Header"".
        traceCall("getAdditionalHeader");
        try {
            // The returned string is the same reference the printer returned; the tracer only
            // formats it for the log.
            return traceReturn(fiscalPrinter.getAdditionalHeader());
        }
        catch (JposException je) {
            traceJposException(je, "getAdditionalHeader");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#setAdditionalHeader(java.lang.String)
     */
    public void setAdditionalHeader(String additionalHeader) throws JposException
    {
        // A null header is logged as the text (null) in quotes, giving
        // setAdditionalHeader("(null)"), while the printer still receives the real null; the
        // substitution affects only the trace.
        traceCall("setAdditionalHeader", (additionalHeader == null ? "(null)" : additionalHeader));
        try {
            fiscalPrinter.setAdditionalHeader(additionalHeader);
        }
        catch (JposException je) {
            traceJposException(je, "setAdditionalHeader");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Reached only after the printer returned normally; it writes "setAdditionalHeader()
        // returns." using the name stored by the traceCall above.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getAdditionalTrailer()
     */
    public String getAdditionalTrailer() throws JposException
    {
        // Call line, delegation and a quoted string return line naming getAdditionalTrailer.
        traceCall("getAdditionalTrailer");
        try {
            return traceReturn(fiscalPrinter.getAdditionalTrailer());
        }
        catch (JposException je) {
            traceJposException(je, "getAdditionalTrailer");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#setAdditionalTrailer(java.lang.String)
     */
    public void setAdditionalTrailer(String additionalTrailer) throws JposException
    {
        // The ternary keeps the quoted trace readable for null input; the delegate is called with
        // the original argument.
        traceCall("setAdditionalTrailer", (additionalTrailer == null ? "(null)" : additionalTrailer));
        try {
            fiscalPrinter.setAdditionalTrailer(additionalTrailer);
        }
        catch (JposException je) {
            traceJposException(je, "setAdditionalTrailer");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // No return line is written when the setter throws, so a trailing call line without a
        // matching return marks a failed call.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getChangeDue()
     */
    public String getChangeDue() throws JposException
    {
        // String getter; the change-due text is quoted in the return line.
        traceCall("getChangeDue");
        try {
            return traceReturn(fiscalPrinter.getChangeDue());
        }
        catch (JposException je) {
            traceJposException(je, "getChangeDue");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#setChangeDue(java.lang.String)
     */
    public void setChangeDue(String changeDue) throws JposException
    {
        // A null argument is traced as "(null)" in quotes; any other string is logged verbatim
        // inside quotes.
        traceCall("setChangeDue", (changeDue == null ? "(null)" : changeDue));
        try {
            fiscalPrinter.setChangeDue(changeDue);
        }
        catch (JposException je) {
            traceJposException(je, "setChangeDue");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Written only on success, after the printer accepted the new value.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getContractorId()
     */
    public int getContractorId() throws JposException
    {
        // traceReturn(int) logs the contractor id with %d and returns it unchanged.
        traceCall("getContractorId");
        try {
            return traceReturn(fiscalPrinter.getContractorId());
        }
        catch (JposException je) {
            traceJposException(je, "getContractorId");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#setContractorId(int)
     */
    public void setContractorId(int contractorId) throws JposException
    {
        // Selects traceCall(String, int), which formats with %d: setContractorId(3) logs
        // "setContractorId(3)".
        traceCall("setContractorId", contractorId);
        try {
            fiscalPrinter.setContractorId(contractorId);
        }
        catch (JposException je) {
            traceJposException(je, "setContractorId");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // The void traceReturn prints empty parentheses whatever the argument was:
        // "setContractorId() returns."
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getDateType()
     */
    public int getDateType() throws JposException
    {
        // Integer getter traced with %d; exceptions are logged under the literal name getDateType
        // and rethrown.
        traceCall("getDateType");
        try {
            return traceReturn(fiscalPrinter.getDateType());
        }
        catch (JposException je) {
            traceJposException(je, "getDateType");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#setDateType(int)
     */
    public void setDateType(int dateType) throws JposException
    {
        // The int overload of traceCall is chosen, so setDateType(2) logs "setDateType(2)".
        traceCall("setDateType", dateType);
        try {
            fiscalPrinter.setDateType(dateType);
        }
        catch (JposException je) {
            traceJposException(je, "setDateType");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Reached only if the printer did not throw.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getFiscalReceiptStation()
     */
    public int getFiscalReceiptStation() throws JposException
    {
        // Station value is returned and logged as a decimal integer.
        traceCall("getFiscalReceiptStation");
        try {
            return traceReturn(fiscalPrinter.getFiscalReceiptStation());
        }
        catch (JposException je) {
            traceJposException(je, "getFiscalReceiptStation");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#setFiscalReceiptStation(int)
     */
    public void setFiscalReceiptStation(int station) throws JposException
    {
        // setFiscalReceiptStation(1) logs "setFiscalReceiptStation(1)" before the printer is
        // called.
        traceCall("setFiscalReceiptStation", station);
        try {
            fiscalPrinter.setFiscalReceiptStation(station);
        }
        catch (JposException je) {
            traceJposException(je, "setFiscalReceiptStation");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Marks successful completion of the station change in the trace.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getFiscalReceiptType()
     */
    public int getFiscalReceiptType() throws JposException
    {
        // The receipt type is read from the printer and traced with %d.
        traceCall("getFiscalReceiptType");
        try {
            return traceReturn(fiscalPrinter.getFiscalReceiptType());
        }
        catch (JposException je) {
            traceJposException(je, "getFiscalReceiptType");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#setFiscalReceiptType(int)
     */
    public void setFiscalReceiptType(int fiscalReceiptType) throws JposException
    {
        // The int is traced with %d before delegating; the printer decides whether the value is
        // valid and throws JposException if not.
        traceCall("setFiscalReceiptType", fiscalReceiptType);
        try {
            fiscalPrinter.setFiscalReceiptType(fiscalReceiptType);
        }
        catch (JposException je) {
            traceJposException(je, "setFiscalReceiptType");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Written only after the printer accepted the receipt type.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getMessageType()
     */
    public int getMessageType() throws JposException
    {
        // Integer getter; the message type value is traced and returned unchanged.
        traceCall("getMessageType");
        try {
            return traceReturn(fiscalPrinter.getMessageType());
        }
        catch (JposException je) {
            traceJposException(je, "getMessageType");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#setMessageType(int)
     */
    public void setMessageType(int messageType) throws JposException
    {
        // setMessageType(4) would log "setMessageType(4)"; validation is left to the printer.
        traceCall("setMessageType", messageType);
        try {
            fiscalPrinter.setMessageType(messageType);
        }
        catch (JposException je) {
            traceJposException(je, "setMessageType");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Not reached when the printer throws.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getPostLine()
     */
    public String getPostLine() throws JposException
    {
        // String getter; the post line is shown in quotes in the return line.
        traceCall("getPostLine");
        try {
            return traceReturn(fiscalPrinter.getPostLine());
        }
        catch (JposException je) {
            traceJposException(je, "getPostLine");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#setPostLine(java.lang.String)
     */
    public void setPostLine(String postLine) throws JposException
    {
        // A null post line is traced as "(null)"; the original argument is forwarded.
        traceCall("setPostLine", (postLine == null ? "(null)" : postLine));
        try {
            // Only JposException is intercepted in this setter; an unchecked exception leaves
            // without an error line from this class.
            fiscalPrinter.setPostLine(postLine);
        }
        catch (JposException je) {
            traceJposException(je, "setPostLine");
            throw je;
        }
        // Return line written on success only.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getPreLine()
     */
    public String getPreLine() throws JposException
    {
        // The pre line comes back from the printer and is logged in quotes.
        traceCall("getPreLine");
        try {
            return traceReturn(fiscalPrinter.getPreLine());
        }
        catch (JposException je) {
            traceJposException(je, "getPreLine");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#setPreLine(java.lang.String)
     */
    public void setPreLine(String preLine) throws JposException
    {
        // Null is shown as "(null)" in the trace while the printer gets the real value.
        traceCall("setPreLine", (preLine == null ? "(null)" : preLine));
        try {
            fiscalPrinter.setPreLine(preLine);
        }
        catch (JposException je) {
            traceJposException(je, "setPreLine");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Marks a completed setPreLine in the trace.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getTotalizerType()
     */
    public int getTotalizerType() throws JposException
    {
        // Integer getter traced with %d.
        traceCall("getTotalizerType");
        try {
            return traceReturn(fiscalPrinter.getTotalizerType());
        }
        catch (JposException je) {
            traceJposException(je, "getTotalizerType");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#setTotalizerType(int)
     */
    public void setTotalizerType(int totalizerType) throws JposException
    {
        // setTotalizerType(0) logs "setTotalizerType(0)" via the int overload.
        traceCall("setTotalizerType", totalizerType);
        try {
            fiscalPrinter.setTotalizerType(totalizerType);
        }
        catch (JposException je) {
            traceJposException(je, "setTotalizerType");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Written only on success.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#setCurrency(int)
     */
    public void setCurrency(int newCurrency) throws JposException
    {
        // The currency code is an int and is formatted with %d in the call line.
        traceCall("setCurrency", newCurrency);
        try {
            fiscalPrinter.setCurrency(newCurrency);
        }
        catch (JposException je) {
            traceJposException(je, "setCurrency");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // No return line when the printer rejects the currency.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#printRecCash(long)
     */
    public void printRecCash(long amount) throws JposException
    {
        // amount is a long, so traceCall(String, long) is chosen: printRecCash(1250) logs
        // "printRecCash(1250)", the digits being inserted straight into the format string.
        traceCall("printRecCash", amount);
        try {
            fiscalPrinter.printRecCash(amount);
        }
        catch (JposException je) {
            traceJposException(je, "printRecCash");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Return line after the cash amount was accepted.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#printRecItemFuel(java.lang.String, long, int, int, long, java.lang.String, long, java.lang.String)
     */
    public void printRecItemFuel(
            String description,
            long price,
            int quantity,
            int vatInfo,
            long unitPrice,
            String unitName,
            long specialTax,
            String specialTaxName) throws JposException
    {
        // All eight arguments are joined with ", " in declaration order and null strings become
        // (null): ("Diesel", 5000, 2000, 1, 2500, "l", 0, null) yields "Diesel, 5000, 2000, 1,
        // 2500, l, 0, (null)".
        StringBuilder  parameters = new StringBuilder();
        parameters.append((description == null ? "(null)" : description)).append(", ")
            .append(price).append(", ")
            .append(quantity).append(", ")
            .append(vatInfo).append(", ")
            .append(unitPrice).append(", ")
            .append((unitName == null ? "(null)" : unitName)).append(", ")
            .append(specialTax).append(", ")
            .append((specialTaxName == null ? "(null)" : specialTaxName));
        // traceCallParameters is used for mixed-type lists; it logs name(list) with no quotes
        // around the strings.
        traceCallParameters("printRecItemFuel", parameters.toString());
        try {
            // The printer gets the original arguments, including any null, not the trace text.
            fiscalPrinter.printRecItemFuel(description, price, quantity, vatInfo, unitPrice, unitName, specialTax, specialTaxName);
        }
        catch (JposException je) {
            traceJposException(je, "printRecItemFuel");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Written only when the fuel item was accepted.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#printRecItemFuelVoid(java.lang.String, long, int, long)
     */
    public void printRecItemFuelVoid(
            String description,
            long price,
            int vatInfo,
            long specialTax) throws JposException
    {
        // Same ", " separator as the fuel item: ("Diesel", 5000, 1, 0) becomes "Diesel, 5000, 1,
        // 0".
        StringBuilder  parameters = new StringBuilder();
        parameters.append((description == null ? "(null)" : description)).append(", ")
            .append(price).append(", ")
            .append(vatInfo).append(", ")
            .append(specialTax);
        // Logged before the printer call so the arguments are on record even if the void fails.
        traceCallParameters("printRecItemFuelVoid", parameters.toString());
        try {
            fiscalPrinter.printRecItemFuelVoid(description, price, vatInfo, specialTax);
        }
        catch (JposException je) {
            traceJposException(je, "printRecItemFuelVoid");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Return line on success.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#printRecPackageAdjustment(int, java.lang.String, java.lang.String)
     */
    public void printRecPackageAdjustment(
            int adjustmentType,
            String vatAdjustment,
            String description) throws JposException
    {
        // The separator before description is a bare comma, so (1, "10", "Pack") logs as "1,
        // 10,Pack".
        StringBuilder  parameters = new StringBuilder();
        parameters.append(adjustmentType).append(", ")
            .append((vatAdjustment == null ? "(null)" : vatAdjustment)).append(",")
            .append((description == null ? "(null)" : description));
        // The assembled list goes through traceCallParameters, which also stores the name for the
        // return line.
        traceCallParameters("printRecPackageAdjustment", parameters.toString());
        try {
            fiscalPrinter.printRecPackageAdjustment(adjustmentType, vatAdjustment, description);
        }
        catch (JposException je) {
            traceJposException(je, "printRecPackageAdjustment");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Written after the adjustment was accepted.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#printRecPackageAdjustVoid(int, java.lang.String)
     */
    public void printRecPackageAdjustVoid(
            int adjustmentType,
            String vatAdjustment) throws JposException
    {
        // Built by string concatenation: adjustmentType 2 with a null vatAdjustment logs
        // "printRecPackageAdjustVoid(2,(null))".
        traceCallParameters("printRecPackageAdjustVoid", adjustmentType+ "," + (vatAdjustment == null ? "(null)" : vatAdjustment));
        try {
            fiscalPrinter.printRecPackageAdjustVoid(adjustmentType, vatAdjustment);
        }
        catch (JposException je) {
            traceJposException(je, "printRecPackageAdjustVoid");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Return line only after a successful call.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#printRecRefundVoid(java.lang.String, long, int)
     */
    public void printRecRefundVoid(
            String description,
            long amount,
            int vatInfo) throws JposException
    {
        // Arguments are joined with bare commas: ("Return", 300, 1) traces as "Return,300,1".
        StringBuilder  parameters = new StringBuilder();
        parameters.append((description == null ? "(null)" : description)).append(",")
            .append(amount).append(",")
            .append(vatInfo);
        // The name stored here is the one traceReturn prints below.
        traceCallParameters("printRecRefundVoid", parameters.toString());
        try {
            fiscalPrinter.printRecRefundVoid(description, amount, vatInfo);
        }
        catch (JposException je) {
            traceJposException(je, "printRecRefundVoid");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Written only on success.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#printRecSubtotalAdjustVoid(int, long)
     */
    public void printRecSubtotalAdjustVoid(
            int adjustmentType,
            long amount) throws JposException
    {
        // Both arguments are primitives, so no null checks are needed: (1, 50) logs
        // "printRecSubtotalAdjustVoid(1,50)".
        traceCallParameters("printRecSubtotalAdjustVoid", adjustmentType + "," + amount);
        try {
            fiscalPrinter.printRecSubtotalAdjustVoid(adjustmentType, amount);
        }
        catch (JposException je) {
            traceJposException(je, "printRecSubtotalAdjustVoid");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Marks a completed subtotal adjustment void.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#printRecTaxID(java.lang.String)
     */
    public void printRecTaxID(String taxID) throws JposException
    {
        // A single String goes through the quoting overload: printRecTaxID("X1") logs
        // "printRecTaxID("X1")", and null shows as "(null)".
        traceCall("printRecTaxID", (taxID == null ? "(null)" : taxID));
        try {
            fiscalPrinter.printRecTaxID(taxID);
        }
        catch (JposException je) {
            traceJposException(je, "printRecTaxID");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Return line after the tax id was printed.
        traceReturn();
        
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getCapAdditionalLines()
     */
    public boolean getCapAdditionalLines() throws JposException
    {
        // Capability getter; the boolean is traced with %b and returned unchanged.
        traceCall("getCapAdditionalLines");
        try {
            return traceReturn(fiscalPrinter.getCapAdditionalLines());
        }
        catch (JposException je) {
            traceJposException(je, "getCapAdditionalLines");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getCapAmountAdjustment()
     */
    public boolean getCapAmountAdjustment() throws JposException
    {
        // Reads the amount-adjustment capability from the printer on every call.
        traceCall("getCapAmountAdjustment");
        try {
            return traceReturn(fiscalPrinter.getCapAmountAdjustment());
        }
        catch (JposException je) {
            traceJposException(je, "getCapAmountAdjustment");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getCapAmountNotPaid()
     */
    public boolean getCapAmountNotPaid() throws JposException
    {
        // Call line, delegation and return line; errors logged under getCapAmountNotPaid and
        // rethrown.
        traceCall("getCapAmountNotPaid");
        try {
            return traceReturn(fiscalPrinter.getCapAmountNotPaid());
        }
        catch (JposException je) {
            traceJposException(je, "getCapAmountNotPaid");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getCapCheckTotal()
     */
    public boolean getCapCheckTotal() throws JposException
    {
        // The result of the wrapped getter is both logged and returned by traceReturn(boolean).
        traceCall("getCapCheckTotal");
        try {
            return traceReturn(fiscalPrinter.getCapCheckTotal());
        }
        catch (JposException je) {
            traceJposException(je, "getCapCheckTotal");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getCapCoverSensor()
     */
    public boolean getCapCoverSensor() throws JposException
    {
        // Cover sensor capability, traced as true or false.
        traceCall("getCapCoverSensor");
        try {
            return traceReturn(fiscalPrinter.getCapCoverSensor());
        }
        catch (JposException je) {
            traceJposException(je, "getCapCoverSensor");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getCapDoubleWidth()
     */
    public boolean getCapDoubleWidth() throws JposException
    {
        // The printer is queried each time; a JposException is logged with its error code and
        // rethrown.
        traceCall("getCapDoubleWidth");
        try {
            return traceReturn(fiscalPrinter.getCapDoubleWidth());
        }
        catch (JposException je) {
            traceJposException(je, "getCapDoubleWidth");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getCapDuplicateReceipt()
     */
    public boolean getCapDuplicateReceipt() throws JposException
    {
        // Boolean capability traced with %b.
        traceCall("getCapDuplicateReceipt");
        try {
            return traceReturn(fiscalPrinter.getCapDuplicateReceipt());
        }
        catch (JposException je) {
            traceJposException(je, "getCapDuplicateReceipt");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#setDuplicateReceipt(boolean)
     */
    public void setDuplicateReceipt(boolean duplicateReceipt) throws JposException
    {
        // %b renders the flag as true or false: setDuplicateReceipt(true) logs
        // "setDuplicateReceipt(true)".
        traceCall("setDuplicateReceipt", duplicateReceipt);
        try {
            fiscalPrinter.setDuplicateReceipt(duplicateReceipt);
        }
        catch (JposException je) {
            traceJposException(je, "setDuplicateReceipt");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Written only after the printer accepted the flag.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getCapFixedOutput()
     */
    public boolean getCapFixedOutput() throws JposException
    {
        // Capability getter passed through traceReturn(boolean).
        traceCall("getCapFixedOutput");
        try {
            return traceReturn(fiscalPrinter.getCapFixedOutput());
        }
        catch (JposException je) {
            traceJposException(je, "getCapFixedOutput");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getCapHasVatTable()
     */
    public boolean getCapHasVatTable() throws JposException
    {
        // The VAT-table capability is logged and returned as received.
        traceCall("getCapHasVatTable");
        try {
            return traceReturn(fiscalPrinter.getCapHasVatTable());
        }
        catch (JposException je) {
            traceJposException(je, "getCapHasVatTable");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getCapIndependentHeader()
     */
    public boolean getCapIndependentHeader() throws JposException
    {
        // Call line before the query, %b return line after it.
        traceCall("getCapIndependentHeader");
        try {
            return traceReturn(fiscalPrinter.getCapIndependentHeader());
        }
        catch (JposException je) {
            traceJposException(je, "getCapIndependentHeader");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getCapItemList()
     */
    public boolean getCapItemList() throws JposException
    {
        // Errors are logged under the literal getCapItemList and rethrown unchanged.
        traceCall("getCapItemList");
        try {
            return traceReturn(fiscalPrinter.getCapItemList());
        }
        catch (JposException je) {
            traceJposException(je, "getCapItemList");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getCapJrnEmptySensor()
     */
    public boolean getCapJrnEmptySensor() throws JposException
    {
        // Journal empty-sensor capability, traced with %b.
        traceCall("getCapJrnEmptySensor");
        try {
            return traceReturn(fiscalPrinter.getCapJrnEmptySensor());
        }
        catch (JposException je) {
            traceJposException(je, "getCapJrnEmptySensor");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getCapJrnNearEndSensor()
     */
    public boolean getCapJrnNearEndSensor() throws JposException
    {
        // The printer answers each call; the tracer adds only the two debug lines.
        traceCall("getCapJrnNearEndSensor");
        try {
            return traceReturn(fiscalPrinter.getCapJrnNearEndSensor());
        }
        catch (JposException je) {
            traceJposException(je, "getCapJrnNearEndSensor");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getCapJrnPresent()
     */
    public boolean getCapJrnPresent() throws JposException
    {
        // Boolean capability; a RuntimeException is logged with its stack trace and rethrown.
        traceCall("getCapJrnPresent");
        try {
            return traceReturn(fiscalPrinter.getCapJrnPresent());
        }
        catch (JposException je) {
            traceJposException(je, "getCapJrnPresent");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getCapNonFiscalMode()
     */
    public boolean getCapNonFiscalMode() throws JposException
    {
        // Traced pass-through of the non-fiscal mode capability.
        traceCall("getCapNonFiscalMode");
        try {
            return traceReturn(fiscalPrinter.getCapNonFiscalMode());
        }
        catch (JposException je) {
            traceJposException(je, "getCapNonFiscalMode");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getCapOrderAdjustmentFirst()
     */
    public boolean getCapOrderAdjustmentFirst() throws JposException
    {
        // The value from the printer is returned unchanged after being logged.
        traceCall("getCapOrderAdjustmentFirst");
        try {
            return traceReturn(fiscalPrinter.getCapOrderAdjustmentFirst());
        }
        catch (JposException je) {
            traceJposException(je, "getCapOrderAdjustmentFirst");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getCapPercentAdjustment()
     */
    public boolean getCapPercentAdjustment() throws JposException
    {
        // Call line, delegation, %b return line.
        traceCall("getCapPercentAdjustment");
        try {
            return traceReturn(fiscalPrinter.getCapPercentAdjustment());
        }
        catch (JposException je) {
            traceJposException(je, "getCapPercentAdjustment");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getCapPositiveAdjustment()
     */
    public boolean getCapPositiveAdjustment() throws JposException
    {
        // Both exception kinds are logged at error level and rethrown as the same instance.
        traceCall("getCapPositiveAdjustment");
        try {
            return traceReturn(fiscalPrinter.getCapPositiveAdjustment());
        }
        catch (JposException je) {
            traceJposException(je, "getCapPositiveAdjustment");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getCapPowerLossReport()
     */
    public boolean getCapPowerLossReport() throws JposException
    {
        // Boolean capability traced on entry and on successful return.
        traceCall("getCapPowerLossReport");
        try {
            return traceReturn(fiscalPrinter.getCapPowerLossReport());
        }
        catch (JposException je) {
            traceJposException(je, "getCapPowerLossReport");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getCapPowerReporting()
     */
    public int getCapPowerReporting() throws JposException
    {
        // Unlike most capabilities this one is an int, so the result goes through traceReturn(int)
        // and is logged with %d.
        traceCall("getCapPowerReporting");
        try {
            return traceReturn(fiscalPrinter.getCapPowerReporting());
        }
        catch (JposException je) {
            traceJposException(je, "getCapPowerReporting");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getCapPredefinedPaymentLines()
     */
    public boolean getCapPredefinedPaymentLines() throws JposException
    {
        // Boolean capability, traced and passed through.
        traceCall("getCapPredefinedPaymentLines");
        try {
            return traceReturn(fiscalPrinter.getCapPredefinedPaymentLines());
        }
        catch (JposException je) {
            traceJposException(je, "getCapPredefinedPaymentLines");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getCapReceiptNotPaid()
     */
    public boolean getCapReceiptNotPaid() throws JposException
    {
        // The printer is asked every time; nothing is cached here.
        traceCall("getCapReceiptNotPaid");
        try {
            return traceReturn(fiscalPrinter.getCapReceiptNotPaid());
        }
        catch (JposException je) {
            traceJposException(je, "getCapReceiptNotPaid");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getCapRecEmptySensor()
     */
    public boolean getCapRecEmptySensor() throws JposException
    {
        // Receipt empty-sensor capability, logged as true or false.
        traceCall("getCapRecEmptySensor");
        try {
            return traceReturn(fiscalPrinter.getCapRecEmptySensor());
        }
        catch (JposException je) {
            traceJposException(je, "getCapRecEmptySensor");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getCapRecNearEndSensor()
     */
    public boolean getCapRecNearEndSensor() throws JposException
    {
        // Call line, then the delegate's answer logged with %b.
        traceCall("getCapRecNearEndSensor");
        try {
            return traceReturn(fiscalPrinter.getCapRecNearEndSensor());
        }
        catch (JposException je) {
            traceJposException(je, "getCapRecNearEndSensor");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getCapRecPresent()
     */
    public boolean getCapRecPresent() throws JposException
    {
        // Errors are reported under getCapRecPresent and rethrown unchanged.
        traceCall("getCapRecPresent");
        try {
            return traceReturn(fiscalPrinter.getCapRecPresent());
        }
        catch (JposException je) {
            traceJposException(je, "getCapRecPresent");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getCapRemainingFiscalMemory()
     */
    public boolean getCapRemainingFiscalMemory() throws JposException
    {
        // Traced pass-through of the remaining fiscal memory capability flag.
        traceCall("getCapRemainingFiscalMemory");
        try {
            return traceReturn(fiscalPrinter.getCapRemainingFiscalMemory());
        }
        catch (JposException je) {
            traceJposException(je, "getCapRemainingFiscalMemory");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getCapReservedWord()
     */
    public boolean getCapReservedWord() throws JposException
    {
        // Boolean capability; the return line shows exactly what the printer returned.
        traceCall("getCapReservedWord");
        try {
            return traceReturn(fiscalPrinter.getCapReservedWord());
        }
        catch (JposException je) {
            traceJposException(je, "getCapReservedWord");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getCapSetHeader()
     */
    public boolean getCapSetHeader() throws JposException
    {
        // Call line and %b return line around the delegate call.
        traceCall("getCapSetHeader");
        try {
            return traceReturn(fiscalPrinter.getCapSetHeader());
        }
        catch (JposException je) {
            traceJposException(je, "getCapSetHeader");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getCapSetPOSID()
     */
    public boolean getCapSetPOSID() throws JposException
    {
        // The POS id capability is read from the printer and traced.
        traceCall("getCapSetPOSID");
        try {
            return traceReturn(fiscalPrinter.getCapSetPOSID());
        }
        catch (JposException je) {
            traceJposException(je, "getCapSetPOSID");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getCapSetStoreFiscalID()
     */
    public boolean getCapSetStoreFiscalID() throws JposException
    {
        // Boolean capability, logged and returned unchanged.
        traceCall("getCapSetStoreFiscalID");
        try {
            return traceReturn(fiscalPrinter.getCapSetStoreFiscalID());
        }
        catch (JposException je) {
            traceJposException(je, "getCapSetStoreFiscalID");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getCapSetTrailer()
     */
    public boolean getCapSetTrailer() throws JposException
    {
        // A JposException here yields one error line naming getCapSetTrailer and no return line.
        traceCall("getCapSetTrailer");
        try {
            return traceReturn(fiscalPrinter.getCapSetTrailer());
        }
        catch (JposException je) {
            traceJposException(je, "getCapSetTrailer");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getCapSetVatTable()
     */
    public boolean getCapSetVatTable() throws JposException
    {
        // Call line, delegation, %b return line.
        traceCall("getCapSetVatTable");
        try {
            return traceReturn(fiscalPrinter.getCapSetVatTable());
        }
        catch (JposException je) {
            traceJposException(je, "getCapSetVatTable");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getCapSlpEmptySensor()
     */
    public boolean getCapSlpEmptySensor() throws JposException
    {
        // Slip empty-sensor capability traced as true or false.
        traceCall("getCapSlpEmptySensor");
        try {
            return traceReturn(fiscalPrinter.getCapSlpEmptySensor());
        }
        catch (JposException je) {
            traceJposException(je, "getCapSlpEmptySensor");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getCapSlpFiscalDocument()
     */
    public boolean getCapSlpFiscalDocument() throws JposException
    {
        // The printer answers each call; the tracer only logs around it.
        traceCall("getCapSlpFiscalDocument");
        try {
            return traceReturn(fiscalPrinter.getCapSlpFiscalDocument());
        }
        catch (JposException je) {
            traceJposException(je, "getCapSlpFiscalDocument");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getCapSlpFullSlip()
     */
    public boolean getCapSlpFullSlip() throws JposException
    {
        // Boolean capability passed through traceReturn(boolean).
        traceCall("getCapSlpFullSlip");
        try {
            return traceReturn(fiscalPrinter.getCapSlpFullSlip());
        }
        catch (JposException je) {
            traceJposException(je, "getCapSlpFullSlip");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getCapSlpNearEndSensor()
     */
    public boolean getCapSlpNearEndSensor() throws JposException
    {
        // Errors are logged with their code and rethrown as the same instance.
        traceCall("getCapSlpNearEndSensor");
        try {
            return traceReturn(fiscalPrinter.getCapSlpNearEndSensor());
        }
        catch (JposException je) {
            traceJposException(je, "getCapSlpNearEndSensor");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getCapSlpPresent()
     */
    public boolean getCapSlpPresent() throws JposException
    {
        // Slip presence capability, traced and returned unchanged.
        traceCall("getCapSlpPresent");
        try {
            return traceReturn(fiscalPrinter.getCapSlpPresent());
        }
        catch (JposException je) {
            traceJposException(je, "getCapSlpPresent");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getCapSlpValidation()
     */
    public boolean getCapSlpValidation() throws JposException
    {
        // Call line first so it is on record even if the query throws.
        traceCall("getCapSlpValidation");
        try {
            return traceReturn(fiscalPrinter.getCapSlpValidation());
        }
        catch (JposException je) {
            traceJposException(je, "getCapSlpValidation");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getCapSubAmountAdjustment()
     */
    public boolean getCapSubAmountAdjustment() throws JposException
    {
        // Boolean capability traced with %b.
        traceCall("getCapSubAmountAdjustment");
        try {
            return traceReturn(fiscalPrinter.getCapSubAmountAdjustment());
        }
        catch (JposException je) {
            traceJposException(je, "getCapSubAmountAdjustment");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getCapSubPercentAdjustment()
     */
    public boolean getCapSubPercentAdjustment() throws JposException
    {
        // The value returned to the caller is the printer's own result.
        traceCall("getCapSubPercentAdjustment");
        try {
            return traceReturn(fiscalPrinter.getCapSubPercentAdjustment());
        }
        catch (JposException je) {
            traceJposException(je, "getCapSubPercentAdjustment");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getCapSubtotal()
     */
    public boolean getCapSubtotal() throws JposException
    {
        // Call line, delegation and %b return line.
        traceCall("getCapSubtotal");
        try {
            return traceReturn(fiscalPrinter.getCapSubtotal());
        }
        catch (JposException je) {
            traceJposException(je, "getCapSubtotal");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getCapTrainingMode()
     */
    public boolean getCapTrainingMode() throws JposException
    {
        // Training-mode capability, logged as true or false.
        traceCall("getCapTrainingMode");
        try {
            return traceReturn(fiscalPrinter.getCapTrainingMode());
        }
        catch (JposException je) {
            traceJposException(je, "getCapTrainingMode");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getCapValidateJournal()
     */
    public boolean getCapValidateJournal() throws JposException
    {
        // Errors are logged under getCapValidateJournal and rethrown.
        traceCall("getCapValidateJournal");
        try {
            return traceReturn(fiscalPrinter.getCapValidateJournal());
        }
        catch (JposException je) {
            traceJposException(je, "getCapValidateJournal");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getCapXReport()
     */
    public boolean getCapXReport() throws JposException
    {
        // Boolean capability passed through unchanged.
        traceCall("getCapXReport");
        try {
            return traceReturn(fiscalPrinter.getCapXReport());
        }
        catch (JposException je) {
            traceJposException(je, "getCapXReport");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getOutputID()
     */
    public int getOutputID() throws JposException
    {
        // Integer property traced with %d, e.g. "getOutputID() returns 7".
        traceCall("getOutputID");
        try {
            return traceReturn(fiscalPrinter.getOutputID());
        }
        catch (JposException je) {
            traceJposException(je, "getOutputID");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getPowerNotify()
     */
    public int getPowerNotify() throws JposException
    {
        // The current power notify setting is read from the printer and logged as a decimal
        // integer.
        traceCall("getPowerNotify");
        try {
            return traceReturn(fiscalPrinter.getPowerNotify());
        }
        catch (JposException je) {
            traceJposException(je, "getPowerNotify");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#setPowerNotify(int)
     */
    public void setPowerNotify(int powerNotify) throws JposException
    {
        // The int overload logs setPowerNotify(1) as "setPowerNotify(1)".
        traceCall("setPowerNotify", powerNotify);
        try {
            fiscalPrinter.setPowerNotify(powerNotify);
        }
        catch (JposException je) {
            traceJposException(je, "setPowerNotify");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Written only when the printer accepted the setting.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getPowerState()
     */
    public int getPowerState() throws JposException
    {
        // Integer state traced with %d and returned unchanged.
        traceCall("getPowerState");
        try {
            return traceReturn(fiscalPrinter.getPowerState());
        }
        catch (JposException je) {
            traceJposException(je, "getPowerState");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getAmountDecimalPlace()
     */
    public int getAmountDecimalPlace() throws JposException
    {
        // Integer property, logged with %d.
        traceCall("getAmountDecimalPlace");
        try {
            return traceReturn(fiscalPrinter.getAmountDecimalPlace());
        }
        catch (JposException je) {
            traceJposException(je, "getAmountDecimalPlace");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getAmountDecimalPlaces()
     */
    public int getAmountDecimalPlaces() throws JposException
    {
        // Traced under the name getAmountDecimalPlaces with an int return line.
        traceCall("getAmountDecimalPlaces");
        try {
            return traceReturn(fiscalPrinter.getAmountDecimalPlace());
        }
        catch (JposException je) {
            traceJposException(je, "getAmountDecimalPlaces");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getAsyncMode()
     */
    public boolean getAsyncMode() throws JposException
    {
        // Boolean property traced with %b.
        traceCall("getAsyncMode");
        try {
            return traceReturn(fiscalPrinter.getAsyncMode());
        }
        catch (JposException je) {
            traceJposException(je, "getAsyncMode");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#setAsyncMode(boolean)
     */
    public void setAsyncMode(boolean asyncMode) throws JposException
    {
        // setAsyncMode(false) logs "setAsyncMode(false)" through the boolean overload.
        traceCall("setAsyncMode", asyncMode);
        try {
            fiscalPrinter.setAsyncMode(asyncMode);
        }
        catch (JposException je) {
            traceJposException(je, "setAsyncMode");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Return line only after the mode change succeeded.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getCheckTotal()
     */
    public boolean getCheckTotal() throws JposException
    {
        // Boolean property read from the printer and traced.
        traceCall("getCheckTotal");
        try {
            return traceReturn(fiscalPrinter.getCheckTotal());
        }
        catch (JposException je) {
            traceJposException(je, "getCheckTotal");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#setCheckTotal(boolean)
     */
    public void setCheckTotal(boolean checkTotal) throws JposException
    {
        // The boolean overload formats the flag with %b before delegating.
        traceCall("setCheckTotal", checkTotal);
        try {
            fiscalPrinter.setCheckTotal(checkTotal);
        }
        catch (JposException je) {
            traceJposException(je, "setCheckTotal");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Written only on success.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getCountryCode()
     */
    public int getCountryCode() throws JposException
    {
        // Country code returned as an int and traced with %d.
        traceCall("getCountryCode");
        try {
            return traceReturn(fiscalPrinter.getCountryCode());
        }
        catch (JposException je) {
            traceJposException(je, "getCountryCode");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getCoverOpen()
     */
    public boolean getCoverOpen() throws JposException
    {
        // Current cover state is read from the printer on each call and logged as true or false.
        traceCall("getCoverOpen");
        try {
            return traceReturn(fiscalPrinter.getCoverOpen());
        }
        catch (JposException je) {
            traceJposException(je, "getCoverOpen");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getDayOpened()
     */
    public boolean getDayOpened() throws JposException
    {
        // Boolean property traced with %b.
        traceCall("getDayOpened");
        try {
            return traceReturn(fiscalPrinter.getDayOpened());
        }
        catch (JposException je) {
            traceJposException(je, "getDayOpened");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getDescriptionLength()
     */
    public int getDescriptionLength() throws JposException
    {
        // Integer length traced with %d and returned unchanged.
        traceCall("getDescriptionLength");
        try {
            return traceReturn(fiscalPrinter.getDescriptionLength());
        }
        catch (JposException je) {
            traceJposException(je, "getDescriptionLength");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getDuplicateReceipt()
     */
    public boolean getDuplicateReceipt() throws JposException
    {
        // Boolean property passed through traceReturn(boolean).
        traceCall("getDuplicateReceipt");
        try {
            return traceReturn(fiscalPrinter.getDuplicateReceipt());
        }
        catch (JposException je) {
            traceJposException(je, "getDuplicateReceipt");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getErrorLevel()
     */
    public int getErrorLevel() throws JposException
    {
        // Error level read from the printer and traced with %d.
        traceCall("getErrorLevel");
        try {
            return traceReturn(fiscalPrinter.getErrorLevel());
        }
        catch (JposException je) {
            traceJposException(je, "getErrorLevel");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getErrorOutID()
     */
    public int getErrorOutID() throws JposException
    {
        // Integer output id of the failed request, traced and returned.
        traceCall("getErrorOutID");
        try {
            return traceReturn(fiscalPrinter.getErrorOutID());
        }
        catch (JposException je) {
            traceJposException(je, "getErrorOutID");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getErrorState()
     */
    public int getErrorState() throws JposException
    {
        // Integer error state traced with %d.
        traceCall("getErrorState");
        try {
            return traceReturn(fiscalPrinter.getErrorState());
        }
        catch (JposException je) {
            traceJposException(je, "getErrorState");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getErrorStation()
     */
    public int getErrorStation() throws JposException
    {
        // Error station traced as a decimal integer.
        traceCall("getErrorStation");
        try {
            return traceReturn(fiscalPrinter.getErrorStation());
        }
        catch (JposException je) {
            traceJposException(je, "getErrorStation");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getErrorString()
     */
    public String getErrorString() throws JposException
    {
        // String property; the error text is quoted in the return line.
        traceCall("getErrorString");
        try {
            return traceReturn(fiscalPrinter.getErrorString());
        }
        catch (JposException je) {
            traceJposException(je, "getErrorString");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getFlagWhenIdle()
     */
    public boolean getFlagWhenIdle() throws JposException
    {
        // Boolean property traced with %b.
        traceCall("getFlagWhenIdle");
        try {
            return traceReturn(fiscalPrinter.getFlagWhenIdle());
        }
        catch (JposException je) {
            traceJposException(je, "getFlagWhenIdle");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#setFlagWhenIdle(boolean)
     */
    public void setFlagWhenIdle(boolean flagWhenIdle) throws JposException
    {
        // setFlagWhenIdle(true) logs "setFlagWhenIdle(true)".
        traceCall("setFlagWhenIdle", flagWhenIdle);
        try {
            fiscalPrinter.setFlagWhenIdle(flagWhenIdle);
        }
        catch (JposException je) {
            traceJposException(je, "setFlagWhenIdle");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Written only after the printer accepted the flag.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getJrnEmpty()
     */
    public boolean getJrnEmpty() throws JposException
    {
        // Journal empty state read from the printer and traced.
        traceCall("getJrnEmpty");
        try {
            return traceReturn(fiscalPrinter.getJrnEmpty());
        }
        catch (JposException je) {
            traceJposException(je, "getJrnEmpty");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }

//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getJrnNearEnd()
     */
    public boolean getJrnNearEnd() throws JposException
    {
        // Boolean property traced on entry and on successful return.
        traceCall("getJrnNearEnd");
        try {
            return traceReturn(fiscalPrinter.getJrnNearEnd());
        }
        catch (JposException je) {
            traceJposException(je, "getJrnNearEnd");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }

//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getMessageLength()
     */
    public int getMessageLength() throws JposException
    {
        // Integer length traced with %d.
        traceCall("getMessageLength");
        try {
            return traceReturn(fiscalPrinter.getMessageLength());
        }
        catch (JposException je) {
            traceJposException(je, "getMessageLength");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getNumHeaderLines()
     */
    public int getNumHeaderLines() throws JposException
    {
        // Number of header lines, logged and returned unchanged.
        traceCall("getNumHeaderLines");
        try {
            return traceReturn(fiscalPrinter.getNumHeaderLines());
        }
        catch (JposException je) {
            traceJposException(je, "getNumHeaderLines");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getNumTrailerLines()
     */
    public int getNumTrailerLines() throws JposException
    {
        // Number of trailer lines, traced as a decimal integer.
        traceCall("getNumTrailerLines");
        try {
            return traceReturn(fiscalPrinter.getNumTrailerLines());
        }
        catch (JposException je) {
            traceJposException(je, "getNumTrailerLines");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getNumVatRates()
     */
    public int getNumVatRates() throws JposException
    {
        // Number of VAT rates, traced with %d.
        traceCall("getNumVatRates");
        try {
            return traceReturn(fiscalPrinter.getNumVatRates());
        }
        catch (JposException je) {
            traceJposException(je, "getNumVatRates");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getPredefinedPaymentLines()
     */
    public String getPredefinedPaymentLines() throws JposException
    {
        // String property shown in quotes in the return line.
        traceCall("getPredefinedPaymentLines");
        try {
            return traceReturn(fiscalPrinter.getPredefinedPaymentLines());
        }
        catch (JposException je) {
            traceJposException(je, "getPredefinedPaymentLines");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getPrinterState()
     */
    public int getPrinterState() throws JposException
    {
        // Printer state traced with %d and returned unchanged.
        traceCall("getPrinterState");
        try {
            return traceReturn(fiscalPrinter.getPrinterState());
        }
        catch (JposException je) {
            traceJposException(je, "getPrinterState");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getQuantityDecimalPlaces()
     */
    public int getQuantityDecimalPlaces() throws JposException
    {
        // Integer property traced with %d.
        traceCall("getQuantityDecimalPlaces");
        try {
            return traceReturn(fiscalPrinter.getQuantityDecimalPlaces());
        }
        catch (JposException je) {
            traceJposException(je, "getQuantityDecimalPlaces");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getQuantityLength()
     */
    public int getQuantityLength() throws JposException
    {
        // Quantity length logged as a decimal integer.
        traceCall("getQuantityLength");
        try {
            return traceReturn(fiscalPrinter.getQuantityLength());
        }
        catch (JposException je) {
            traceJposException(je, "getQuantityLength");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getRecEmpty()
     */
    public boolean getRecEmpty() throws JposException
    {
        // Receipt empty state, traced with %b.
        traceCall("getRecEmpty");
        try {
            return traceReturn(fiscalPrinter.getRecEmpty());
        }
        catch (JposException je) {
            traceJposException(je, "getRecEmpty");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getRecNearEnd()
     */
    public boolean getRecNearEnd() throws JposException
    {
        // Receipt near-end state, logged as true or false.
        traceCall("getRecNearEnd");
        try {
            return traceReturn(fiscalPrinter.getRecNearEnd());
        }
        catch (JposException je) {
            traceJposException(je, "getRecNearEnd");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getRemainingFiscalMemory()
     */
    public int getRemainingFiscalMemory() throws JposException
    {
        // Integer property traced with %d and returned as received.
        traceCall("getRemainingFiscalMemory");
        try {
            return traceReturn(fiscalPrinter.getRemainingFiscalMemory());
        }
        catch (JposException je) {
            traceJposException(je, "getRemainingFiscalMemory");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getReservedWord()
     */
    public String getReservedWord() throws JposException
    {
        // Reserved word returned as a string and quoted in the trace.
        traceCall("getReservedWord");
        try {
            return traceReturn(fiscalPrinter.getReservedWord());
        }
        catch (JposException je) {
            traceJposException(je, "getReservedWord");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getSlpEmpty()
     */
    public boolean getSlpEmpty() throws JposException
    {
        // Slip empty state, traced with %b.
        traceCall("getSlpEmpty");
        try {
            return traceReturn(fiscalPrinter.getSlpEmpty());
        }
        catch (JposException je) {
            traceJposException(je, "getSlpEmpty");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getSlpNearEnd()
     */
    public boolean getSlpNearEnd() throws JposException
    {
        // Slip near-end state passed through traceReturn(boolean).
        traceCall("getSlpNearEnd");
        try {
            return traceReturn(fiscalPrinter.getSlpNearEnd());
        }
        catch (JposException je) {
            traceJposException(je, "getSlpNearEnd");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getSlipSelection()
     */
    public int getSlipSelection() throws JposException
    {
        // Slip selection traced with %d.
        traceCall("getSlipSelection");
        try {
            return traceReturn(fiscalPrinter.getSlipSelection());
        }
        catch (JposException je) {
            traceJposException(je, "getSlipSelection");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#setSlipSelection(int)
     */
    public void setSlipSelection(int slipSelection) throws JposException
    {
        // setSlipSelection(1) logs "setSlipSelection(1)" via the int overload.
        traceCall("setSlipSelection", slipSelection);
        try {
            fiscalPrinter.setSlipSelection(slipSelection);
        }
        catch (JposException je) {
            traceJposException(je, "setSlipSelection");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Written only after the printer accepted the selection.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getTrainingModeActive()
     */
    public boolean getTrainingModeActive() throws JposException
    {
        // Training mode state traced with %b.
        traceCall("getTrainingModeActive");
        try {
            return traceReturn(fiscalPrinter.getTrainingModeActive());
        }
        catch (JposException je) {
            traceJposException(je, "getTrainingModeActive");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#beginFiscalDocument(int)
     */
    public void beginFiscalDocument(int documentAmount) throws JposException
    {
        // The document amount is an int and is logged with %d, e.g. "beginFiscalDocument(500)".
        traceCall("beginFiscalDocument", documentAmount);
        try {
            fiscalPrinter.beginFiscalDocument(documentAmount);
        }
        catch (JposException je) {
            traceJposException(je, "beginFiscalDocument");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Return line after the fiscal document was started.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#beginFiscalReceipt(boolean)
     */
    public void beginFiscalReceipt(boolean empty) throws JposException
    {
        // The boolean overload logs beginFiscalReceipt(true) as "beginFiscalReceipt(true)".
        traceCall("beginFiscalReceipt", empty);
        try {
            fiscalPrinter.beginFiscalReceipt(empty);
        }
        catch (JposException je) {
            traceJposException(je, "beginFiscalReceipt");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Written only once the printer has opened the receipt.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#beginFixedOutput(int, int)
     */
    public void beginFixedOutput(int station, int documentType) throws JposException
    {
        // Two ints are concatenated with a comma: station 2 and documentType 1 give
        // "beginFixedOutput(2,1)".
        traceCallParameters("beginFixedOutput", station + "," + documentType);
        try {
            fiscalPrinter.beginFixedOutput(station, documentType);
        }
        catch (JposException je) {
            traceJposException(je, "beginFixedOutput");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Return line on success.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#beginInsertion(int)
     */
    public void beginInsertion(int timeout) throws JposException
    {
        // The timeout is traced with %d before the possibly blocking call, so a hang shows as a
        // call line without a return line.
        traceCall("beginInsertion", timeout);
        try {
            fiscalPrinter.beginInsertion(timeout);
        }
        catch (JposException je) {
            traceJposException(je, "beginInsertion");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Written after the insertion mode was entered.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#beginItemList(int)
     */
    public void beginItemList(int vatID) throws JposException
    {
        // The VAT id is logged via the int overload.
        traceCall("beginItemList", vatID);
        try {
            fiscalPrinter.beginItemList(vatID);
        }
        catch (JposException je) {
            traceJposException(je, "beginItemList");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Return line on success.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#beginNonFiscal()
     */
    public void beginNonFiscal() throws JposException
    {
        // Call with no arguments, logged as "beginNonFiscal()".
        traceCall("beginNonFiscal");
        try {
            fiscalPrinter.beginNonFiscal();
        }
        catch (JposException je) {
            traceJposException(je, "beginNonFiscal");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Written only after non-fiscal mode began.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#beginRemoval(int)
     */
    public void beginRemoval(int timeout) throws JposException
    {
        // The timeout is traced before the call, which may block while waiting for removal.
        traceCall("beginRemoval", timeout);
        try {
            fiscalPrinter.beginRemoval(timeout);
        }
        catch (JposException je) {
            traceJposException(je, "beginRemoval");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Return line once removal mode was entered.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#beginTraining()
     */
    public void beginTraining() throws JposException
    {
        // No-argument call traced as "beginTraining()".
        traceCall("beginTraining");
        try {
            fiscalPrinter.beginTraining();
        }
        catch (JposException je) {
            traceJposException(je, "beginTraining");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Written only when training mode started.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#clearError()
     */
    public void clearError() throws JposException
    {
        // Call line before the printer clears its error state.
        traceCall("clearError");
        try {
            fiscalPrinter.clearError();
        }
        catch (JposException je) {
            traceJposException(je, "clearError");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Return line after a successful clear.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#clearOutput()
     */
    public void clearOutput() throws JposException
    {
        // No-argument call traced before delegation.
        traceCall("clearOutput");
        try {
            fiscalPrinter.clearOutput();
        }
        catch (JposException je) {
            traceJposException(je, "clearOutput");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Written once the printer has cleared its output.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#endFiscalDocument()
     */
    public void endFiscalDocument() throws JposException
    {
        // Call line for ending the fiscal document.
        traceCall("endFiscalDocument");
        try {
            fiscalPrinter.endFiscalDocument();
        }
        catch (JposException je) {
            traceJposException(je, "endFiscalDocument");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Return line on success only.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#endFiscalReceipt(boolean)
     */
    public void endFiscalReceipt(boolean printHeader) throws JposException
    {
        // printHeader is traced with %b, e.g. "endFiscalReceipt(false)".
        traceCall("endFiscalReceipt", printHeader);
        try {
            fiscalPrinter.endFiscalReceipt(printHeader);
        }
        catch (JposException je) {
            traceJposException(je, "endFiscalReceipt");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Written only after the receipt was closed by the printer.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#endFixedOutput()
     */
    public void endFixedOutput() throws JposException
    {
        // No-argument call traced before delegation.
        traceCall("endFixedOutput");
        try {
            fiscalPrinter.endFixedOutput();
        }
        catch (JposException je) {
            traceJposException(je, "endFixedOutput");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Return line on success.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#endInsertion()
     */
    public void endInsertion() throws JposException
    {
        // Call line for ending insertion mode.
        traceCall("endInsertion");
        try {
            fiscalPrinter.endInsertion();
        }
        catch (JposException je) {
            traceJposException(je, "endInsertion");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Written only when the printer completed endInsertion.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#endItemList()
     */
    public void endItemList() throws JposException
    {
        // No-argument call, logged as "endItemList()".
        traceCall("endItemList");
        try {
            fiscalPrinter.endItemList();
        }
        catch (JposException je) {
            traceJposException(je, "endItemList");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Return line on success.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#endNonFiscal()
     */
    public void endNonFiscal() throws JposException
    {
        // Call line for leaving non-fiscal mode.
        traceCall("endNonFiscal");
        try {
            fiscalPrinter.endNonFiscal();
        }
        catch (JposException je) {
            traceJposException(je, "endNonFiscal");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Written only after non-fiscal mode ended.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#endRemoval()
     */
    public void endRemoval() throws JposException
    {
        // No-argument call traced before delegation.
        traceCall("endRemoval");
        try {
            fiscalPrinter.endRemoval();
        }
        catch (JposException je) {
            traceJposException(je, "endRemoval");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Return line after removal mode ended.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#endTraining()
     */
    public void endTraining() throws JposException
    {
        // Call line for leaving training mode.
        traceCall("endTraining");
        try {
            fiscalPrinter.endTraining();
        }
        catch (JposException je) {
            traceJposException(je, "endTraining");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Written only on success.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getData(int, int[], java.lang.String[])
     */
    public void getData(int dataItem, int[] optArgs, String[] data) throws JposException
    {
        // The item, the optArgs array as {..} and the data array as [..] are logged before the
        // call: getData(5, {0}, [null]) logs "getData(5, {0}, [(null)])".
        traceCallParameters("getData", dataItem + ", " + buildParameterString(optArgs) + ", " + buildParameterString(data));
        try {
            fiscalPrinter.getData(dataItem, optArgs, data);
        }
        catch (JposException je) {
            traceJposException(je, "getData");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // data is traced again after the call because the printer may fill it in place; only data
        // is re-traced, not optArgs.
        traceReturnParameters(buildParameterString(data));
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getDate(java.lang.String[])
     */
    public void getDate(String[] date) throws JposException
    {
        // The date array is traced on entry, so a one-slot array holding null logs
        // "getDate([(null)])".
        traceCallParameters("getDate", buildParameterString(date));
        try {
            fiscalPrinter.getDate(date);
        }
        catch (JposException je) {
            traceJposException(je, "getDate");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // The same array is rendered again after the call to show what the printer wrote into it.
        traceReturnParameters(buildParameterString(date));
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getTotalizer(int, int, java.lang.String[])
     */
    public void getTotalizer(int vatID, int optArgs, String[] data) throws JposException
    {
        StringBuilder  parameters = new StringBuilder();
        // vatID 1, optArgs 0 and a one-slot array holding null give "1,0,[(null)]".
        parameters.append(vatID).append(",").append(optArgs).append(",").append(buildParameterString(data));
        traceCallParameters("getTotalizer", parameters.toString());
        try {
            fiscalPrinter.getTotalizer(vatID, optArgs, data);
        }
        catch (JposException je) {
            traceJposException(je, "getTotalizer");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        
        // The data array is traced again after the call because the result is delivered through
        // it.
        traceReturnParameters(buildParameterString(data));
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getVatEntry(int, int, int[])
     */
    public void getVatEntry(int vatID, int optArgs, int[] vatRate) throws JposException
    {
        StringBuilder  parameters = new StringBuilder();
        // The int array goes through the int[] overload: vatID 2, optArgs 0 and vatRate {0} give
        // "2,0,{0}".
        parameters.append(vatID).append(",").append(optArgs).append(",").append(buildParameterString(vatRate));
        traceCallParameters("getVatEntry", parameters.toString());
        try {
            fiscalPrinter.getVatEntry(vatID, optArgs, vatRate);
        }
        catch (JposException je) {
            traceJposException(je, "getVatEntry");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // vatRate is rendered again after the call to show the value the printer stored in it.
        traceReturnParameters(buildParameterString(vatRate));
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#printDuplicateReceipt()
     */
    public void printDuplicateReceipt() throws JposException
    {
        // No-argument call traced before delegation.
        traceCall("printDuplicateReceipt");
        try {
            fiscalPrinter.printDuplicateReceipt();
        }
        catch (JposException je) {
            traceJposException(je, "printDuplicateReceipt");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Written only after the duplicate receipt was printed.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#printFiscalDocumentLine(java.lang.String)
     */
    public void printFiscalDocumentLine(String documentLine) throws JposException
    {
        // The document line is quoted in the call line, with null shown as "(null)".
        traceCall("printFiscalDocumentLine", (documentLine == null ? "(null)" : documentLine));
        try {
            fiscalPrinter.printFiscalDocumentLine(documentLine);
        }
        catch (JposException je) {
            traceJposException(je, "printFiscalDocumentLine");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Return line on success.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#printFixedOutput(int, int, java.lang.String)
     */
    public void printFixedOutput(int documentType, int lineChars, String data) throws JposException
    {
        // Document type, characters per line and data are joined with commas; a null data string
        // appears as (null).
        StringBuilder  parameters = new StringBuilder();
        parameters.append(documentType).append(",").append(lineChars).append(",").append((data == null ? "(null)" : data));
        // traceCallParameters logs the list unquoted and stores the name for the return line.
        traceCallParameters("printFixedOutput", parameters.toString());
        try {
            fiscalPrinter.printFixedOutput(documentType, lineChars, data);
        }
        catch (JposException je) {
            traceJposException(je, "printFixedOutput");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Written only after the printer accepted the line.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#printNormal(int, java.lang.String)
     */
    public void printNormal(int station, String data) throws JposException
    {
        // data shorter than 40 characters is logged whole; otherwise its first 40 characters plus
        // .. are logged, so a 40-character string also gets .. appended although nothing is cut.
        // The printer always receives the full data.
        traceCallParameters("printNormal", station + "," + (data == null ? "(null)" : ((data.length() < 40) ? data : data.substring(0,40) + "..")));
        try {
            fiscalPrinter.printNormal(station, data);
        }
        catch (JposException je) {
            traceJposException(je, "printNormal");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Return line after the print request was accepted.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#printPeriodicTotalsReport(java.lang.String, java.lang.String)
     */
    public void printPeriodicTotalsReport(String date1, String date2) throws JposException
    {
        // Both dates are joined with a comma, each null shown as (null).
        traceCallParameters("printPeriodicTotalsReport", (date1 == null ? "(null)" : date1) + ","+ (date2 == null ? "(null)" : date2));
        try {
            fiscalPrinter.printPeriodicTotalsReport(date1, date2);
        }
        catch (JposException je) {
            traceJposException(je, "printPeriodicTotalsReport");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Written only on success.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#printPowerLossReport()
     */
    public void printPowerLossReport() throws JposException
    {
        // No-argument call traced before delegation.
        traceCall("printPowerLossReport");
        try {
            fiscalPrinter.printPowerLossReport();
        }
        catch (JposException je) {
            traceJposException(je, "printPowerLossReport");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Return line after the report was printed.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#printRecItem(java.lang.String, long, int, int, long, java.lang.String)
     */
    public void printRecItem(
            String description,
            long price,
            int quantity,
            int vatInfo,
            long unitPrice,
            String unitName) throws JposException
    {
        StringBuilder  parameters = new StringBuilder();
        // Six arguments joined with bare commas: ("Bread", 250, 1000, 1, 250, null) traces as
        // "Bread,250,1000,1,250,(null)".
        parameters.append((description == null ? "(null)" : description)).append(",")
            .append(price).append(",")
            .append(quantity).append(",")
            .append(vatInfo).append(",")
            .append(unitPrice).append(",")
            .append((unitName == null ? "(null)" : unitName));
        // The list is logged unquoted through traceCallParameters.
        traceCallParameters("printRecItem", parameters.toString());
        try {
            // The original arguments, including any null, are forwarded to the printer.
            fiscalPrinter.printRecItem(description, price, quantity, vatInfo, unitPrice, unitName);
        }
        catch (JposException je) {
            traceJposException(je, "printRecItem");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Written only after the item was accepted.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#printRecItemAdjustment(int, java.lang.String, long, int)
     */
    public void printRecItemAdjustment(
            int adjustmentType,
            String description,
            long amount,
            int vatInfo) throws JposException
    {
        StringBuilder  parameters = new StringBuilder();
        // Adjustment type, description, amount and VAT info are comma joined: (1, "Promo", 50, 2)
        // traces as "1,Promo,50,2".
        parameters.append(adjustmentType).append(",")
            .append((description == null ? "(null)" : description)).append(",")
             .append(amount).append(",")
             .append(vatInfo);
        // Logged before delegation so the arguments are on record if the adjustment is rejected.
        traceCallParameters("printRecItemAdjustment", parameters.toString());
        try {
            fiscalPrinter.printRecItemAdjustment(adjustmentType, description, amount, vatInfo);
        }
        catch (JposException je) {
            traceJposException(je, "printRecItemAdjustment");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Return line on success.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#printRecMessage(java.lang.String)
     */
    public void printRecMessage(String message) throws JposException
    {
        // The message is quoted in the call line; null appears as "(null)".
        traceCall("printRecMessage", (message == null ? "(null)" : message));
        try {
            fiscalPrinter.printRecMessage(message);
        }
        catch (JposException je) {
            traceJposException(je, "printRecMessage");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Written only after the message was printed.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#printRecNotPaid(java.lang.String, long)
     */
    public void printRecNotPaid(String description, long amount) throws JposException
    {
        // Concatenated as description,amount: ("Open", 120) logs "printRecNotPaid(Open,120)".
        traceCallParameters("printRecNotPaid", (description == null ? "(null)" : description) + "," + amount);
        try {
            fiscalPrinter.printRecNotPaid(description, amount);
        }
        catch (JposException je) {
            traceJposException(je, "printRecNotPaid");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Return line on success.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#printRecRefund(java.lang.String, long, int)
     */
    public void printRecRefund(
            String description,
            long amount,
            int vatInfo) throws JposException
    {
        StringBuilder  parameters = new StringBuilder();
        // ("Return", 300, 1) traces as "Return,300,1".
        parameters.append((description == null ? "(null)" : description)).append(",")
            .append(amount).append(",")
            .append(vatInfo);
        // The assembled text is passed to traceCallParameters, which also stores the name used by
        // traceReturn.
        traceCallParameters("printRecRefund", parameters.toString());
        try {
            fiscalPrinter.printRecRefund(description, amount, vatInfo);
        }
        catch (JposException je) {
            traceJposException(je, "printRecRefund");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Written only when the refund line was accepted.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#printRecSubtotal(long)
     */
    public void printRecSubtotal(long amount) throws JposException
    {
        // long amount, so the long overload is chosen: printRecSubtotal(900) logs
        // "printRecSubtotal(900)".
        traceCall("printRecSubtotal", amount);
        try {
            fiscalPrinter.printRecSubtotal(amount);
        }
        catch (JposException je) {
            traceJposException(je, "printRecSubtotal");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Return line after the subtotal was printed.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#printRecSubtotalAdjustment(int, java.lang.String, long)
     */
    public void printRecSubtotalAdjustment(
            int adjustmentType,
            String description,
            long amount) throws JposException
    {
        StringBuilder  parameters = new StringBuilder();
        // (1, "Disc", 100) traces as "1,Disc,100".
        parameters.append(adjustmentType).append(",")
            .append((description == null ? "(null)" : description)).append(",")
             .append(amount);
        // Logged before the printer is called.
        traceCallParameters("printRecSubtotalAdjustment", parameters.toString());
        try {
            fiscalPrinter.printRecSubtotalAdjustment(adjustmentType, description, amount);
        }
        catch (JposException je) {
            traceJposException(je, "printRecSubtotalAdjustment");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Written only on success.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#printRecTotal(long, long, java.lang.String)
     */
    public void printRecTotal(
            long total,
            long payment,
            String description) throws JposException
    {
        StringBuilder  parameters = new StringBuilder();
        // Total, payment and description joined by commas: (1000, 2000, "Cash") traces as
        // "1000,2000,Cash".
        parameters.append(total).append(",")
            .append(payment).append(",")
             .append((description == null ? "(null)" : description));
        // The call line is on record before the printer processes the payment.
        traceCallParameters("printRecTotal", parameters.toString());
        try {
            fiscalPrinter.printRecTotal(total, payment, description);
        }
        catch (JposException je) {
            traceJposException(je, "printRecTotal");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Return line only after the total was accepted.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#printRecVoid(java.lang.String)
     */
    public void printRecVoid(String description) throws JposException
    {
        // The description is quoted in the call line, with null shown as "(null)".
        traceCall("printRecVoid", (description == null ? "(null)" : description));
        try {
            fiscalPrinter.printRecVoid(description);
        }
        catch (JposException je) {
            traceJposException(je, "printRecVoid");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Written only after the receipt was voided.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#printRecVoidItem(java.lang.String, long, int, int, long, int)
     */
    public void printRecVoidItem(
            String description,
            long amount,
            int quantity,
            int adjustmentType,
            long adjustment,
            int vatInfo) throws JposException
    {
        StringBuilder  parameters = new StringBuilder();
        // Six values joined with bare commas: ("Item", 200, 1000, 1, 0, 1) traces as
        // "Item,200,1000,1,0,1".
        parameters.append((description == null ? "(null)" : description)).append(",")
            .append(amount).append(",")
             .append(quantity).append(",")
             .append(adjustmentType).append(",")
             .append(adjustment).append(",")
             .append(vatInfo);
        // Logged through traceCallParameters without quotes.
        traceCallParameters("printRecVoidItem", parameters.toString());
        try {
            fiscalPrinter.printRecVoidItem(description, amount, quantity, adjustmentType, adjustment, vatInfo);
        }
        catch (JposException je) {
            traceJposException(je, "printRecVoidItem");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Return line on success.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#printReport(int, java.lang.String, java.lang.String)
     */
    public void printReport(int reportType, String startNum, String endNum) throws JposException
    {
        StringBuilder  parameters = new StringBuilder();
        // Report type plus start and end values, each null string shown as (null): (1, "1", "5")
        // gives "1,1,5".
        parameters.append(reportType).append(",") .append((startNum == null ? "(null)" : startNum)) .append(",") .append((endNum == null ? "(null)" : endNum));
        // The name stored here is printed by the return line below.
        traceCallParameters("printReport", parameters.toString());
        try {
            fiscalPrinter.printReport(reportType, startNum, endNum);
        }
        catch (JposException je) {
            traceJposException(je, "printReport");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Written only after the report was printed.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#printXReport()
     */
    public void printXReport() throws JposException
    {
        // No-argument call traced before delegation.
        traceCall("printXReport");
        try {
            fiscalPrinter.printXReport();
        }
        catch (JposException je) {
            traceJposException(je, "printXReport");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Return line after the X report.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#printZReport()
     */
    public void printZReport() throws JposException
    {
        // Call line before the printer runs the Z report, so the request is on record even if it
        // fails.
        traceCall("printZReport");
        try {
            fiscalPrinter.printZReport();
        }
        catch (JposException je) {
            traceJposException(je, "printZReport");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Written only when the Z report completed.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#resetPrinter()
     */
    public void resetPrinter() throws JposException
    {
        // No-argument call traced before delegation.
        traceCall("resetPrinter");
        try {
            fiscalPrinter.resetPrinter();
        }
        catch (JposException je) {
            traceJposException(je, "resetPrinter");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Return line after a successful reset.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#setDate(java.lang.String)
     */
    public void setDate(String date) throws JposException
    {
        // The date string is quoted in the call line; null appears as "(null)".
        traceCall("setDate", (date == null ? "(null)" : date));
        try {
            fiscalPrinter.setDate(date);
        }
        catch (JposException je) {
            traceJposException(je, "setDate");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Written only after the printer accepted the date.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#setHeaderLine(int, java.lang.String, boolean)
     */
    public void setHeaderLine(int lineNumber, String text, boolean doubleWidth) throws JposException
    {
        StringBuilder  parameters = new StringBuilder();
        // Line number, text and width flag joined by commas: (2, "Welcome", true) traces as
        // "2,Welcome,true".
        parameters.append(lineNumber).append(",")
            .append((text == null ? "(null)" : text)).append(",")
             .append(doubleWidth);
        // Logged before delegating so the requested text is on record if it is rejected.
        traceCallParameters("setHeaderLine", parameters.toString());
        try {
            fiscalPrinter.setHeaderLine(lineNumber, text, doubleWidth);
        }
        catch (JposException je) {
            traceJposException(je, "setHeaderLine");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Return line on success.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#setPOSID(java.lang.String, java.lang.String)
     */
    public void setPOSID(String POSID, String cashierID) throws JposException
    {
        // Both ids are joined with a comma, each null shown as (null).
        traceCallParameters("setPOSID", (POSID == null ? "(null)" : POSID) + "," + (cashierID == null ? "(null)" : cashierID));
        try {
            fiscalPrinter.setPOSID(POSID, cashierID);
        }
        catch (JposException je) {
            traceJposException(je, "setPOSID");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Written only after the printer accepted the ids.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#setStoreFiscalID(java.lang.String)
     */
    public void setStoreFiscalID(String ID) throws JposException
    {
        // The id is quoted in the call line, with null shown as "(null)".
        traceCall("setStoreFiscalID", (ID == null ? "(null)" : ID));
        try {
            fiscalPrinter.setStoreFiscalID(ID);
        }
        catch (JposException je) {
            traceJposException(je, "setStoreFiscalID");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Return line on success.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#setTrailerLine(int, java.lang.String, boolean)
     */
    public void setTrailerLine(int lineNumber, String text, boolean doubleWidth) throws JposException
    {
        StringBuilder  parameters = new StringBuilder();
        // Same layout as setHeaderLine: (1, "Thanks", false) traces as "1,Thanks,false".
        parameters.append(lineNumber).append(",")
            .append((text == null ? "(null)" : text)).append(",")
             .append(doubleWidth);
        // Logged through traceCallParameters before delegation.
        traceCallParameters("setTrailerLine", parameters.toString());
        try {
            fiscalPrinter.setTrailerLine(lineNumber, text, doubleWidth);
        }
        catch (JposException je) {
            traceJposException(je, "setTrailerLine");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Written only after the trailer line was stored.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#setVatTable()
     */
    public void setVatTable() throws JposException
    {
        // No-argument call traced before delegation.
        traceCall("setVatTable");
        try {
            fiscalPrinter.setVatTable();
        }
        catch (JposException je) {
            traceJposException(je, "setVatTable");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Return line after the VAT table was written.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#setVatValue(int, java.lang.String)
     */
    public void setVatValue(int vatID, String vatValue) throws JposException
    {
        // VAT id and value joined with a comma: (1, "7") traces as "1,7".
        traceCallParameters("setVatValue", vatID + "," + (vatValue == null ? "(null)" : vatValue));
        try {
            fiscalPrinter.setVatValue(vatID, vatValue);
        }
        catch (JposException je) {
            traceJposException(je, "setVatValue");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Written only when the value was accepted.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#verifyItem(java.lang.String, int)
     */
    public void verifyItem(String itemName, int vatID) throws JposException
    {
        // Item name and VAT id joined with a comma, a null name shown as (null).
        traceCallParameters("verifyItem", (itemName == null ? "(null)" : itemName) + "," + vatID);
        try {
            fiscalPrinter.verifyItem(itemName, vatID);
        }
        catch (JposException je) {
            traceJposException(je, "verifyItem");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Return line on success.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getCheckHealthText()
     */
    public String getCheckHealthText() throws JposException
    {
        // String property; the health text is quoted in the return line.
        traceCall("getCheckHealthText");
        try {
            return traceReturn(fiscalPrinter.getCheckHealthText());
        }
        catch (JposException je) {
            traceJposException(je, "getCheckHealthText");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getClaimed()
     */
    public boolean getClaimed() throws JposException
    {
        // Claimed state traced with %b.
        traceCall("getClaimed");
        try {
            return traceReturn(fiscalPrinter.getClaimed());
        }
        catch (JposException je) {
            traceJposException(je, "getClaimed");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getDeviceEnabled()
     */
    public boolean getDeviceEnabled() throws JposException
    {
        // Enabled state traced with %b and returned unchanged.
        traceCall("getDeviceEnabled");
        try {
            return traceReturn(fiscalPrinter.getDeviceEnabled());
        }
        catch (JposException je) {
            traceJposException(je, "getDeviceEnabled");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#setDeviceEnabled(boolean)
     */
    public void setDeviceEnabled(boolean deviceEnabled) throws JposException
    {
        // The flag is traced with %b before enabling or disabling the device.
        traceCall("setDeviceEnabled", deviceEnabled);
        try {
            fiscalPrinter.setDeviceEnabled(deviceEnabled);
            // These two getters are called on the wrapped printer directly, not through this
            // tracer, so they write no call lines of their own and traceMethodName still names
            // setDeviceEnabled. A JposException from them lands in the catch below and is reported
            // under setDeviceEnabled.
            logger.debug("PhysicalDeviceName: %s", fiscalPrinter.getPhysicalDeviceName());
            logger.debug("PhysicalDeviceDescription: %s", fiscalPrinter.getPhysicalDeviceDescription());
        }
        catch (JposException je) {
            traceJposException(je, "setDeviceEnabled");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Return line only after the state change and both extra debug lines succeeded.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getDeviceServiceDescription()
     */
    public String getDeviceServiceDescription() throws JposException
    {
        // String property quoted in the return line.
        traceCall("getDeviceServiceDescription");
        try {
            return traceReturn(fiscalPrinter.getDeviceServiceDescription());
        }
        catch (JposException je) {
            traceJposException(je, "getDeviceServiceDescription");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getDeviceServiceVersion()
     */
    public int getDeviceServiceVersion() throws JposException
    {
        // The service version is an int and traced with %d.
        traceCall("getDeviceServiceVersion");
        try {
            return traceReturn(fiscalPrinter.getDeviceServiceVersion());
        }
        catch (JposException je) {
            traceJposException(je, "getDeviceServiceVersion");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getFreezeEvents()
     */
    public boolean getFreezeEvents() throws JposException
    {
        // Freeze state traced with %b.
        traceCall("getFreezeEvents");
        try {
            return traceReturn(fiscalPrinter.getFreezeEvents());
        }
        catch (JposException je) {
            traceJposException(je, "getFreezeEvents");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#setFreezeEvents(boolean)
     */
    public void setFreezeEvents(boolean freezeEvents) throws JposException
    {
        // The boolean overload logs setFreezeEvents(true) as "setFreezeEvents(true)".
        traceCall("setFreezeEvents", freezeEvents);
        try {
            fiscalPrinter.setFreezeEvents(freezeEvents);
        }
        catch (JposException je) {
            traceJposException(je, "setFreezeEvents");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Written only after the printer accepted the setting.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getPhysicalDeviceDescription()
     */
    public String getPhysicalDeviceDescription() throws JposException
    {
        // String property shown in quotes in the return line.
        traceCall("getPhysicalDeviceDescription");
        try {
            return traceReturn(fiscalPrinter.getPhysicalDeviceDescription());
        }
        catch (JposException je) {
            traceJposException(je, "getPhysicalDeviceDescription");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getPhysicalDeviceName()
     */
    public String getPhysicalDeviceName() throws JposException
    {
        // Physical device name, logged in quotes and returned unchanged.
        traceCall("getPhysicalDeviceName");
        try {
            return traceReturn(fiscalPrinter.getPhysicalDeviceName());
        }
        catch (JposException je) {
            traceJposException(je, "getPhysicalDeviceName");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#getState()
     */
    public int getState() throws JposException
    {
        // Device state traced with %d.
        traceCall("getState");
        try {
            return traceReturn(fiscalPrinter.getState());
        }
        catch (JposException je) {
            traceJposException(je, "getState");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#claim(int)
     */
    public void claim(int timeout) throws JposException
    {
        // The claim timeout is traced before the call, which may wait up to that time.
        traceCall("claim", timeout);
        try {
            fiscalPrinter.claim(timeout);
        }
        catch (JposException je) {
            traceJposException(je, "claim");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Return line only after the device was claimed.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#close()
     */
    public void close() throws JposException
    {
        // No-argument call traced before the printer is closed.
        traceCall("close");
        try {
            fiscalPrinter.close();
        }
        catch (JposException je) {
            traceJposException(je, "close");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Written only when close completed.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#checkHealth(int)
     */
    public void checkHealth(int level) throws JposException
    {
        // The health-check level is traced with %d.
        traceCall("checkHealth", level);
        try {
            fiscalPrinter.checkHealth(level);
        }
        catch (JposException je) {
            traceJposException(je, "checkHealth");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Return line after the health check finished.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#directIO(int, int[], java.lang.Object)
     */
    public void directIO(int command, int[] data, Object object) throws JposException
    {
        // data goes through the int[] overload and object through the Object overload: a String[]
        // object is listed as [..], a String appears unquoted, any other type as {class:toString}.
        traceCallParameters("directIO", command+ ", " + buildParameterString(data) + ", " + buildParameterString(object));
        try {
            fiscalPrinter.directIO(command, data, object);
        }
        catch (JposException je) {
            traceJposException(je, "directIO");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Only the bare return line is written; data and object are not traced again after the
        // call.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#open(java.lang.String, jpos.services.EventCallbacks)
     */
    public void open(String deviceName, EventCallbacks cb) throws JposException
    {
        // The device name is logged first so the trace of a session starts with it; null appears
        // as "(null)".
        traceCall("open", (deviceName == null ? "(null)" : deviceName));

        // Tracing the base package's name and version infos (taken from the JAR manifest)
        Package pkg = this.getClass().getPackage();
        // Implementation title, vendor and version come from the manifest of the JAR holding this
        // class; each is null when that attribute is absent, hence the placeholder texts.
        String basePackageTitle   = (pkg.getImplementationTitle()   == null ? "(unknown package)" : pkg.getImplementationTitle());
        String basePackageVendor  =  (pkg.getImplementationVendor() == null ? "(unknown vendor)" : pkg.getImplementationVendor());
        String basePackageVersion =  (pkg.getImplementationVersion()== null ? "(unknown version)" : pkg.getImplementationVersion());
        // Logged at debug level before opening, so it appears even if open then fails.
        logger.debug("Base Package: %s %s: %s", basePackageVendor, basePackageTitle, basePackageVersion);
        try {
            // The service description and device details can only be read once open succeeded, so
            // they are logged inside the try after it.
            fiscalPrinter.open(deviceName, cb);
            // These getters are called on the wrapped printer directly, keeping traceMethodName at
            // open; a JposException from them is reported as an open failure.
            logger.debug("DeviceServiceDescription: %s", fiscalPrinter.getDeviceServiceDescription());
            logger.debug("PhysicalDeviceName: %s", fiscalPrinter.getPhysicalDeviceName());
            logger.debug("PhysicalDeviceDescription: %s", fiscalPrinter.getPhysicalDeviceDescription());
        }
        catch (JposException je) {
            traceJposException(je, "open");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Return line only after open and all three extra debug lines succeeded.
        traceReturn();
    }
//------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see jpos.services.FiscalPrinterService113#release()
     */
    public void release() throws JposException
    {
        // No-argument call traced before the device is released.
        traceCall("release");
        try {
            fiscalPrinter.release();
        }
        catch (JposException je) {
            traceJposException(je, "release");
            throw je;
        }
        catch (RuntimeException re) {
            traceRuntimeException(re);
            throw re;
        }
        // Written only after release completed.
        traceReturn();
    }

//------------------------------------------------------------------------------
// typical tracer methods
//------------------------------------------------------------------------------

    /**
     * Write the tracer information on a received JposException.
     * @param je the JposException to be traced.
     * @param methodName the method name which threw the JposException.
     */
    private void traceJposException(JposException je, String methodName)
    {
        // The check skips the errorString lookups and formatting when error logging is off.
        if (logger.isErrorEnabled()) {
            // The ErrorCodeExtended is only traced for extended errors (JPOS_E_EXTENDED).
            if (je.getErrorCode() == jpos.JposConst.JPOS_E_EXTENDED) {
                // Extended errors get a second code pair: the extended code and its text from
                // WNFiscalPrinter.extendedErrorString, followed by the message and the method
                // name.
                logger.error("throws JposException(errorCode = %d = %s, errorCodeExtended = %d = %s, Msg=%s) in %s",
                        je.getErrorCode(), WNFiscalPrinter.errorString(je.getErrorCode()),
                        je.getErrorCodeExtended(), WNFiscalPrinter.extendedErrorString(je.getErrorCodeExtended()),
                        je.getMessage(),
                        methodName
                );
            }
            else {
                // All other error codes are logged with the code, its text from
                // WNFiscalPrinter.errorString, the message and the method name.
                logger.error("throws JposException(errorCode = %d = %s, Msg=%s) in %s",
                        je.getErrorCode(), WNFiscalPrinter.errorString(je.getErrorCode()),
                        je.getMessage(),
                        methodName
                );
            }
        }
    }
//------------------------------------------------------------------------------

    /**
     * Write the tracer information on a received RuntimeException.
     * @param re the RuntimeException to be traced.
     */
    private void traceRuntimeException(RuntimeException re)
    {
        // The stack trace is rendered into an in-memory string so it goes through the logger
        // instead of the standard error stream.
        StringWriter strWr = new StringWriter();
        re.printStackTrace(new PrintWriter(strWr));
        // Two error lines are written, a marker and then the full stack trace; unlike
        // traceJposException they are not guarded by isErrorEnabled, so the stack text is always
        // built. No method name is given; the stack trace shows where the failure arose.
        logger.error("throws RuntimeException");
        logger.error(strWr.toString());
    }
//------------------------------------------------------------------------------

    /**
     * Write the tracer information on calling a jpos method without input parameters.
     * @param methodName the method being called.
     */
    private void traceCall(String methodName)
    {
        // With debug off nothing is logged and traceMethodName keeps its previous value.
        if (logger.isDebugEnabled()) {
            // The name is stored only while debug is on, which is also the only time any
            // traceReturn overload reads it.
            traceMethodName = methodName;
            // Produces lines such as "clearError()".
            logger.debug("%s()", methodName);
        }
    }
//------------------------------------------------------------------------------

    /**
     * Write the tracer information on calling a jpos method.
     * @param methodName the method being called.
     * @param parameters the parameter list.
     */
    private void traceCallParameters(String methodName, String parameters)
    {
        // The caller supplies a ready-made argument list, which is inserted without quotes:
        // "getData(5, {0}, [(null)])".
        if (logger.isDebugEnabled()) {
            // Stored so the following traceReturn or traceReturnParameters names this method.
            traceMethodName = methodName;
            logger.debug("%s(%s)", methodName, parameters);
        }
    }
//------------------------------------------------------------------------------

    /**
     * Write the tracer information on calling a jpos method with a string parameter.
     * @param methodName the method being called.
     * @param parameter the string parameter.
     */
    private void traceCall(String methodName, String parameter)
    {
        // The single string argument is wrapped in quotes, so callers substitute "(null)" for null
        // before calling this overload.
        if (logger.isDebugEnabled()) {
            traceMethodName = methodName;
            // Produces lines such as setPreLine("Promo").
            logger.debug("%s(\"%s\")", methodName, parameter);
        }
    }
//------------------------------------------------------------------------------

    /**
     * Write the tracer information on calling a jpos method with an integer parameter.
     * @param methodName the method being called.
     * @param parameter the int value parameter.
     */
    private void traceCall(String methodName, int parameter)
    {
        // Chosen for int arguments; formatted with %d, e.g. "claim(1000)".
        if (logger.isDebugEnabled()) {
            traceMethodName = methodName;
            logger.debug("%s(%d)", methodName, parameter);
        }
    }
//------------------------------------------------------------------------------

    /**
     * Write the tracer information on calling a jpos method with an long parameter.
     * @param methodName the method being called.
     * @param parameter the long value parameter.
     */
    private void traceCall(String methodName, long parameter)
    {
        // Chosen for long arguments such as amounts.
        if (logger.isDebugEnabled()) {
            traceMethodName = methodName;
            // The number is concatenated into the format string instead of being a format
            // argument; a long's decimal text holds only digits and a minus sign, so no extra
            // format specifier can arise: printRecSubtotal(-250) gives "printRecSubtotal(-250)".
            logger.debug("%s(" + parameter + ")", methodName);
        }
    }
//------------------------------------------------------------------------------

    /**
     * Write the tracer information on calling a jpos method with a boolean parameter.
     * @param methodName the method being called.
     * @param parameter the boolean value parameter.
     */
    private void traceCall(String methodName, boolean parameter)
    {
        // Chosen for boolean arguments; %b prints true or false.
        if (logger.isDebugEnabled()) {
            traceMethodName = methodName;
            logger.debug("%s(%b)", methodName, parameter);
        }
    }
//------------------------------------------------------------------------------

    /**
     * Write the tracer information without return value.
     */
    private void traceReturn()
    {
        // The parentheses are always empty whatever the call's arguments were: printRecCash(1250)
        // is followed by "printRecCash() returns."
        if (logger.isDebugEnabled()) {
            logger.debug("%s() returns.", traceMethodName);
        }
    }
//------------------------------------------------------------------------------

    /**
     * Write the tracer information on returning a boolean value.
     * @param value the return value.
     */
    private boolean traceReturn(boolean value)
    {
        // Logs, for example, "getCoverOpen() returns false" and returns the value so getters can
        // wrap the delegate call in a single return statement.
        if (logger.isDebugEnabled()) {
            logger.debug("%s() returns %b", traceMethodName, value);
        }
        return value;
    }
//------------------------------------------------------------------------------

    /**
     * Write the tracer information on returning an integer value.
     * @param value the return value.
     */
    private int traceReturn(int value)
    {
        // Integer results are formatted with %d; the value passes through unchanged.
        if (logger.isDebugEnabled()) {
            logger.debug("%s() returns %d", traceMethodName, value);
        }
        return value;
    }
//------------------------------------------------------------------------------

    /**
     * Write the tracer information on returning a string value.
     * @param value the return value.
     */
    private String traceReturn(String value)
    {
        // String results are quoted in the log line; the reference itself is returned unchanged.
        if (logger.isDebugEnabled()) {
            logger.debug("%s() returns \"%s\"", traceMethodName, value);
        }
        return value;
    }
//------------------------------------------------------------------------------

    /**
     * Write the tracer information on returning parameter values (array, references).
     * @param values the string representation of the return values.
     */
    private void traceReturnParameters(String values)
    {
        // Used after calls that deliver results through arrays; the caller passes a ready-rendered
        // list such as ["ABC"].
        if (logger.isDebugEnabled()) {
            logger.debug("%s() returns %s", traceMethodName, values);
        }
    }
//------------------------------------------------------------------------------

    /**
     * Build a traceable string representation of a String array..
     * @param strings the String array.
     * @return the string representation of the passed string array
     */
    private String buildParameterString(String[] strings)
    {
        // A null array is rendered as (null) without brackets; otherwise elements are comma
        // separated inside [..], each quoted, with null elements as (null): {"a", null} gives
        // ["a", (null)] and an empty array gives [].
        StringBuilder parameters = new StringBuilder();
        if (strings == null) {
            parameters.append("(null)");
        }
        else {
            parameters.append("[");
            // The separator is added before every element except the first, so no trailing comma
            // appears.
            for (int i = 0; i < strings.length; i++) {
                if (i != 0) {
                    parameters.append(", ");
                }
                if (strings[i] == null) {
                    parameters.append("(null)");
                }
                else {
                    parameters.append('\"').append(strings[i]).append('\"');
                }
            }
            parameters.append("]");
        }
        return parameters.toString();
    }
//------------------------------------------------------------------------------

    /**
     * Build a traceable string representation of a integer array..
     * @param integers the integer array.
     * @return the string representation of the passed integer array
     */
    private String buildParameterString(int[] integers)
    {
        // A null array gives (null); otherwise values are comma separated inside braces: {1, 2}
        // gives {1, 2} and an empty array gives {}.
        StringBuilder parameters = new StringBuilder();
        if (integers == null) {
            parameters.append("(null)");
        }
        else {
            parameters.append("{");
            for (int i = 0; i < integers.length; i++) {
                if (i != 0) {
                    parameters.append(", ");
                }
                parameters.append(integers[i]);
            }
            parameters.append("}");
        }
        return parameters.toString();
    }
//------------------------------------------------------------------------------

    /**
     * Build a traceable string representation of an object.
     * @param obj the object.
     * @return the string representation of the passed object
     */
    private String buildParameterString(Object obj)
    {
        // Dispatches on the runtime type: String[] reuses the bracketed rendering, a plain String
        // is appended unquoted, and null gives (null).
        StringBuilder parameters = new StringBuilder();
        if (obj == null) {
            parameters.append("(null)");
        }
        else if (obj instanceof String[]) {
            parameters.append(buildParameterString((String[])obj));
        }
        else if (obj instanceof String) {
            parameters.append((String)obj);
        }
        else {
            // Any other object, including an int[] passed as Object, is shown as {class
            // name:toString()}; for arrays that is the JVM type name and an identity-based string,
            // not the elements.
            parameters.append("{").append(obj.getClass().getName()).append(":").append(obj.toString()).append("}");
        }
        return parameters.toString();
    }
//------------------------------------------------------------------------------

    public void deleteInstance() throws JposException {
    }
//------------------------------------------------------------------------------
    /* (non-Javadoc)
    * @see jpos.services.FiscalPrinterService113#printRecItemRefund(java.lang.String, long, int, int, long, java.lang.String)
    */
   public void printRecItemRefund(String description, long price, int quantity, 
       int vatInfo, long unitPrice, String unitName) throws JposException {
       String methodName = "printRecItemRefund";
       StringBuilder parameters = new StringBuilder();
       // Six arguments joined with bare commas, null strings as (null): ("Bottle", 25, 1000, 1,
       // 25, null) traces as "Bottle,25,1000,1,25,(null)".
       parameters.append((description == null) ? "(null)" : description).append(",").append(price).append(",").append(quantity).append(",").append(vatInfo).append(",").append(unitPrice).append(",").append((unitName == null) ? "(null)" : unitName);
       // Logged unquoted through traceCallParameters, which also stores the name for the return
       // line.
       traceCallParameters("printRecItemRefund", parameters.toString());
       try {
           // The original arguments are forwarded unchanged.
           fiscalPrinter.printRecItemRefund(description, price, quantity, vatInfo, unitPrice, unitName);
       }
       catch (JposException je) {
           this.traceJposException(je, "printRecItemRefund");
           throw je;
       }
       catch (RuntimeException re) {
           this.traceRuntimeException(re);
           throw re;
       }

       // Return line written only after the refund item was accepted.
       this.traceReturn();
   }

   /* (non-Javadoc)
    * @see jpos.services.FiscalPrinterService113#printRecItemRefundVoid(java.lang.String, long, int, int, long, java.lang.String)
    */
   public void printRecItemRefundVoid(String description, long price, int quantity, 
       int vatInfo, long unitPrice, String unitName) throws JposException {
       String methodName = "printRecItemRefundVoid";
       StringBuilder parameters = new StringBuilder();
       // Same comma layout as printRecItemRefund.
       parameters.append((description == null) ? "(null)" : description).append(",").append(price).append(",").append(quantity).append(",").append(vatInfo).append(",").append(unitPrice).append(",").append((unitName == null) ? "(null)" : unitName);
       // The call line goes out before delegation, so a rejected void is still on record.
       traceCallParameters("printRecItemRefundVoid", parameters.toString());
       try {
           fiscalPrinter.printRecItemRefundVoid(description, price, quantity, vatInfo, unitPrice, unitName);
       }
       catch (JposException je) {
           this.traceJposException(je, "printRecItemRefundVoid");
           throw je;
       }
       catch (RuntimeException re) {
           this.traceRuntimeException(re);
           throw re;
       }

       // Written only on success.
       this.traceReturn();
   }


   /* (non-Javadoc)
    * @see jpos.services.FiscalPrinterService113#getCapPositiveSubtotalAdjustment()
    */
   public boolean getCapPositiveSubtotalAdjustment() throws JposException {
        String methodName = "getCapPositiveSubtotalAdjustment";
        // Boolean capability; the call line is written before the printer is queried.
        this.traceCall("getCapPositiveSubtotalAdjustment");

       try {
           // The result is logged with %b and returned unchanged.
           return this.traceReturn(fiscalPrinter.getCapPositiveSubtotalAdjustment());
       }
       catch (JposException je) {
           // The local methodName holds the same literal that traceCall received.
           traceJposException(je, methodName);
           throw je;
       }
       catch (RuntimeException re) {
           traceRuntimeException(re);
           throw re;
       }
   }

   /* (non-Javadoc)
    * @see jpos.services.FiscalPrinterService113#printRecItemAdjustmentVoid(int, java.lang.String, long, int)
    */
   public void printRecItemAdjustmentVoid(int adjustmentType, String description, long  amount, int vatInfo) throws JposException {
       String methodName = "printRecItemAdjustmentVoid";
       StringBuilder parameters = new StringBuilder();
       // Adjustment type, description, amount and VAT info joined by commas, a null description
       // shown as (null).
       parameters.append(adjustmentType).append(",").append(description == null ? "(null)" : description).append(",").append(amount).append(",").append(vatInfo);
       this.traceCall("printRecItemAdjustmentVoid", parameters.toString());

       try {
           // The original arguments reach the printer unchanged.
           fiscalPrinter.printRecItemAdjustmentVoid(adjustmentType, description, amount, vatInfo);
       }
       catch (JposException je) {
           this.traceJposException(je, methodName);
           throw je;
       }
       catch (RuntimeException re) {
           traceRuntimeException(re);
           throw re;
       }

       // Return line on success only.
       this.traceReturn();
   }

   /* (non-Javadoc)
    * @see jpos.services.FiscalPrinterService113#printRecItemVoid(java.lang.String, long, int, int, long, java.lang.String)
    */
   public void printRecItemVoid(String description, long price, int quantity, 
	   int vatInfo, long unitPrice, String unitName) throws JposException {
       String methodName = "printRecItemVoid";
       StringBuilder parameters = new StringBuilder();
       // Six arguments joined with bare commas, null strings as (null).
       parameters.append((description == null) ? "(null)" : description).append(",").append(price).append(",").append(quantity).append(",").append(vatInfo).append(",").append(unitPrice).append(",").append((unitName == null) ? "(null)" : unitName);
       traceCall("printRecItemVoid", parameters.toString());
       try {
           // Forwards the original arguments, including any null.
           fiscalPrinter.printRecItemVoid(description, price, quantity, vatInfo, unitPrice, unitName);
       }
       catch (JposException je) {
           this.traceJposException(je, methodName);
           throw je;
       }
       catch (RuntimeException re) {
           traceRuntimeException(re);
           throw re;
       }

       // Written only after the void was accepted.
       this.traceReturn();
   }
   /* (non-Javadoc)
    * @see jpos.services.FiscalPrinterService113#compareFirmwareVersion(String, int[])
    */
   public void compareFirmwareVersion(String firmwareFileName, int[] result) throws JposException {
       String methodName = "compareFirmwareVersion";
       // String concatenation turns a null file name into the text null; the result array is
       // rendered as {..} as it is on entry.
       traceCallParameters("compareFirmwareVersion", firmwareFileName + "," + buildParameterString(result));
       try {
           // The printer reports its comparison outcome through the result array.
           fiscalPrinter.compareFirmwareVersion(firmwareFileName, result);
       }
       catch (JposException jpe) {
           traceJposException(jpe, "compareFirmwareVersion");
           throw jpe;
       }
       catch (RuntimeException re) {
           traceRuntimeException(re);
           throw re;
       }
       // Only the bare return line is written after the call.
       traceReturn();
   }

   /* (non-Javadoc)
    * @see jpos.services.FiscalPrinterService113#getCapCompareFirmwareVersion()
    */
   public boolean getCapCompareFirmwareVersion() throws JposException {
       String methodName = "getCapCompareFirmwareVersion";
       // Boolean capability traced before the query.
       traceCall("getCapCompareFirmwareVersion");
       try {
           // The value is logged with %b and returned unchanged.
           return traceReturn(fiscalPrinter.getCapCompareFirmwareVersion());
       }
       catch (JposException jpe) {
           traceJposException(jpe, "getCapCompareFirmwareVersion");
           throw jpe;
       }
       catch (RuntimeException re) {
           traceRuntimeException(re);
           throw re;
       }
   }

   /* (non-Javadoc)
    * @see jpos.services.FiscalPrinterService113#getCapUpdateFirmware()
    */
   public boolean getCapUpdateFirmware() throws JposException {
       String methodName = "getCapUpdateFirmware";
       // Call line before the printer is asked for the firmware update capability.
       traceCall("getCapUpdateFirmware");
       try {
           // Returned exactly as received after being logged.
           return traceReturn(fiscalPrinter.getCapUpdateFirmware());
       }
       catch (JposException jpe) {
           traceJposException(jpe, "getCapUpdateFirmware");
           throw jpe;
       }
       catch (RuntimeException re) {
           traceRuntimeException(re);
           throw re;
       }
   } 

   /* (non-Javadoc)
    * @see jpos.services.FiscalPrinterService113#updateFirmware(String)
    */
   public void updateFirmware(String firmwareFileName) throws JposException {
       String methodName = "updateFirmware";
       // The file name goes through the quoting overload as given.
       traceCall("updateFirmware", firmwareFileName);
       try {
           // A failing update is logged under updateFirmware and rethrown.
           fiscalPrinter.updateFirmware(firmwareFileName);
       }
       catch (JposException jpe) {
           traceJposException(jpe, "updateFirmware");
           throw jpe;
       }
       catch (RuntimeException re) {
           traceRuntimeException(re);
           throw re;
       }
       // Written only when the printer returned from updateFirmware normally.
       traceReturn();
   }

   /* (non-Javadoc)
    * @see jpos.services.FiscalPrinterService113#getCapStatisticsReporting()
    */
   public boolean getCapStatisticsReporting() throws JposException {
       String methodName = "getCapStatisticsReporting";
       // Boolean capability traced with %b on return.
       traceCall("getCapStatisticsReporting");
       try {
           return traceReturn(fiscalPrinter.getCapStatisticsReporting());
       }
       catch (JposException jpe) {
           traceJposException(jpe, "getCapStatisticsReporting");
           throw jpe;
       } 
       catch (RuntimeException re) {
           traceRuntimeException(re);
           throw re;
       }
   }

   /* (non-Javadoc)
    * @see jpos.services.FiscalPrinterService113#getCapUpdateStatistics()
    */
   public boolean getCapUpdateStatistics() throws JposException {
       String methodName = "getCapUpdateStatistics";
       // Call line first, then the capability value logged and returned unchanged.
       traceCall("getCapUpdateStatistics");
       try {
           return traceReturn(fiscalPrinter.getCapUpdateStatistics());
       }
       catch (JposException jpe) {
           traceJposException(jpe, "getCapUpdateStatistics");
           throw jpe;
       }
       catch (RuntimeException re) {
           traceRuntimeException(re);
           throw re;
       }
   }

   /* (non-Javadoc)
    * @see jpos.services.FiscalPrinterService113#resetStatistics(String)
    */
   public void resetStatistics(String statisticsBuffer) throws JposException {
       String methodName = "resetStatistics";
       // The statistics buffer string goes through the quoting overload as given.
       traceCall("resetStatistics", statisticsBuffer);
       try {
           fiscalPrinter.resetStatistics(statisticsBuffer);
       }
       catch (JposException jpe) {
           traceJposException(jpe, "resetStatistics");
           throw jpe;
       } 
       catch (RuntimeException re) {
           traceRuntimeException(re);
           throw re;
       }
       // Written only after the reset succeeded.
       traceReturn();
   }

   /* (non-Javadoc)
    * @see jpos.services.FiscalPrinterService113#retrieveStatistics(String[])
    */
   public void retrieveStatistics(String[] statisticsBuffer) throws JposException {
       String methodName = "retrieveStatistics";
       // The String[] is first rendered by buildParameterString and then passed to the quoting
       // overload, so the bracketed list appears inside quotes.
       traceCall("retrieveStatistics", buildParameterString(statisticsBuffer));
       try {
           // The printer writes the statistics into the passed array.
           fiscalPrinter.retrieveStatistics(statisticsBuffer);
       }
       catch (JposException jpe) {
           traceJposException(jpe, "retrieveStatistics");
           throw jpe;
       }

       catch (RuntimeException re) {
           traceRuntimeException(re);
           throw re;
       }
       // Only the bare return line is written; the array contents after the call are not traced.
       traceReturn();
   }

   /* (non-Javadoc)
    * @see jpos.services.FiscalPrinterService113#updateStatistics(String)
    */
   public void updateStatistics(String statisticsBuffer) throws JposException {
       String methodName = "updateStatistics";
       // The buffer string is logged in quotes before delegation.
       traceCall("updateStatistics", statisticsBuffer);
       try {
           fiscalPrinter.updateStatistics(statisticsBuffer);
       }
       catch (JposException jpe) {
           traceJposException(jpe, "updateStatistics");
           throw jpe;
       }
       catch (RuntimeException re) {
           traceRuntimeException(re);
           throw re;
       }
       // Return line only after the update succeeded.
       traceReturn();
   }
}
