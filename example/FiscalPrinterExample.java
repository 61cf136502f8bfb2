/*
 * Runs one fiscal receipt and an X report against a JavaPOS fiscal printer service.
 * JposServiceLoader finds the service for a logical name and the connection builds it, and the
 * service is then driven directly, without a FiscalPrinter control object. Each call goes through
 * step, which prints its result or its exception and never lets one escape. Because of that, the
 * closing calls (disable, release, close, disconnect) still run after an earlier step has failed.
 */
import java.util.Arrays;

import jpos.BaseControl;
import jpos.JposException;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceConnection;
import jpos.loader.JposServiceLoader;
import jpos.services.EventCallbacks;
import jpos.services.FiscalPrinterService113;

/**
 * Starts a fiscal printer service the way a JavaPOS application does: the config loader reads
 * example/jpos.xml and builds the service through its factory; this example then does the part
 * of the FiscalPrinter control, calling the service for one fiscal receipt and an X report.
 * Each call is printed with its result, or the JposException, and the closing calls follow in
 * any case.
 */
public class FiscalPrinterExample {

    /**
     * Lets each step be a lambda that throws the checked JposException, which Supplier would not
     * allow.
     */
    interface Call {
        Object run() throws JposException;
    }

    /**
     * A null result prints "ok", and any other result prints its toString.
     */
    static void step(String name, Call call) {
        try {
            Object result = call.run();
            System.out.println(name + " -> " + (result == null ? "ok" : result));
        } catch (JposException e) {
            // The output shows the error code, the extended code, the message and the original
            // exception when there is one.
            System.out.println(name + " -> JposException " + e.getErrorCode() + "/" + e.getErrorCodeExtended() + ": " + e.getMessage()
                    + (e.getOrigException() != null ? " (cause: " + e.getOrigException() + ")" : ""));
        } catch (RuntimeException e) {
            // Runtime exceptions are caught too, so that a failure in one call does not stop the
            // calls that follow it.
            System.out.println(name + " -> " + e);
        }
    }

    public static void main(String[] args) throws Exception {
        // The simple XML populator and example/jpos.xml are set only when no populator file was
        // given, so a -D setting on the command line overrides both.
        if (System.getProperty("jpos.config.populatorFile") == null) {
            System.setProperty("jpos.config.regPopulatorClass", "jpos.config.simple.xml.SimpleXmlRegPopulator");
            System.setProperty("jpos.config.populatorFile", "example/jpos.xml");
        }
        String logicalName = args.length > 0 ? args[0] : "FiscalPrinterTHF";

        JposServiceConnection connection = JposServiceLoader.findService(logicalName);
        // Connecting inside step prints a connect failure instead of ending the run; on success
        // the step prints the service's class name.
        step("connect(" + logicalName + ")", () -> { connection.connect(); return connection.getService().getClass().getName(); });
        FiscalPrinterService113 fp = (FiscalPrinterService113) connection.getService();
        // No service means nothing to drive, so the run ends here.
        if (fp == null) {
            return;
        }
        // Each callback only prints its event; getEventSource returns null because no control
        // object exists here.
        EventCallbacks callbacks = new EventCallbacks() {
            public void fireDataEvent(DataEvent e) { System.out.println("  event: DataEvent " + e.getStatus()); }
            public void fireDirectIOEvent(DirectIOEvent e) { System.out.println("  event: DirectIOEvent " + e.getEventNumber() + " " + e.getData()); }
            public void fireErrorEvent(ErrorEvent e) { System.out.println("  event: ErrorEvent " + e.getErrorCode() + "/" + e.getErrorCodeExtended()); }
            public void fireOutputCompleteEvent(OutputCompleteEvent e) { System.out.println("  event: OutputCompleteEvent " + e.getOutputID()); }
            public void fireStatusUpdateEvent(StatusUpdateEvent e) { System.out.println("  event: StatusUpdateEvent " + e.getStatus()); }
            public BaseControl getEventSource() { return null; }
        };

        // open, claim and setDeviceEnabled must come before the receipt calls, and the closing
        // calls below undo them in reverse order.
        step("open", () -> { fp.open(logicalName, callbacks); return null; });
        step("claim(3000)", () -> { fp.claim(3000); return null; });
        step("setDeviceEnabled(true)", () -> { fp.setDeviceEnabled(true); return null; });
        step("beginFiscalReceipt(true)", () -> { fp.beginFiscalReceipt(true); return null; });
        // The two item prices, 15000 and 9900, add up to the total of 24900 given to
        // printRecTotal.
        step("printRecItem(Bread)", () -> { fp.printRecItem("Bread", 15000, 1000, 1, 15000, ""); return null; });
        step("printRecItem(Milk)", () -> { fp.printRecItem("Milk", 9900, 1000, 1, 9900, ""); return null; });
        // The payment of 30000 is more than the total of 24900.
        step("printRecTotal", () -> { fp.printRecTotal(24900, 30000, "CASH"); return null; });
        step("endFiscalReceipt(false)", () -> { fp.endFiscalReceipt(false); return null; });
        step("printXReport", () -> { fp.printXReport(); return null; });
        step("setDeviceEnabled(false)", () -> { fp.setDeviceEnabled(false); return null; });
        step("release", () -> { fp.release(); return null; });
        step("close", () -> { fp.close(); return null; });
        step("disconnect", () -> { connection.disconnect(); return null; });
        System.out.println("done: " + Arrays.toString(args));
    }
}
