/*
 * Tests FPTRCommDevice over a pseudo-terminal pair. Once per class, entries are registered whose
 * port is a link in a temp directory. Before each test, socat creates the pair, and the test opens
 * the other end as the printer. Devices come from TraceRetailDevice.instanciateRetailDevice.
 * printerReads and printerSends play the printer's side, and a Recorder collects what the device
 * hands to its listener. After each test, any opened devices are closed, then the printer port,
 * then socat.
 */
package com.wn.retail.jpos113.dcal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fazecast.jSerialComm.SerialPort;
import com.wn.retail.jpos113.OSServiceConfiguration;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntryRegistry;
import jpos.config.simple.SimpleEntry;
import jpos.loader.JposServiceLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The serial line of the fiscal printer on a pseudo-terminal pair made by socat: the service's
 * side is opened through jSerialComm as a printer's port would be, the test plays the printer on
 * the other side.
 */
public class FPTRCommDeviceTest {

    private static final byte ESC = 0x1B;
    private static File dir;
    /**
     * A new socat runs for each test, so each test gets a fresh pair; the port-failure test kills
     * it on purpose.
     */
    private Process socat;
    private SerialPort printer;

    private IRetailDevice device;
    private IRetailDevice drawer;

    @BeforeClass
    public static void entries() throws Exception {
        // A single directory for the whole class; each socat recreates the links "port" and
        // "printer" in it.
        dir = Files.createTempDirectory("fptr").toFile();
        String port = new File(dir, "port").getPath();
        JposEntryRegistry registry = JposServiceLoader.getManager().getEntryRegistry();
        OSServiceConfiguration.setEntryRegistry(registry);
        registry.addJposEntry(entry("PtyPort"));
        // Printer and drawer both use PtyPort with the same port path, so they share one port;
        // they differ only in the part of dcalClass after the comma.
        registry.addJposEntry(entry("PtyPrinter", "dcalClass", "FPTRCommDevice,FPTR", "uses", "PtyPort", "port", port));
        registry.addJposEntry(entry("PtyDrawer", "dcalClass", "FPTRCommDevice,CD1", "uses", "PtyPort", "port", port,
                "pulseOnTime", "100", "pulseOffTime", "200"));
        // Names a class that does not exist, for the JPOS_E_NOSERVICE test.
        registry.addJposEntry(entry("NoDcal", "dcalClass", "NoSuchDevice,FPTR", "port", port));
    }

    @Before
    public void ptyPair() throws Exception {
        File port = new File(dir, "port");
        File peer = new File(dir, "printer");
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + peer).start();
        // Waits at most 100 × 50 ms = 5 s for both links; if they never appear, the openPort
        // assertion fails.
        for (int i = 0; i < 100 && !(port.exists() && peer.exists()); i++) {
            Thread.sleep(50);
        }
        printer = SerialPort.getCommPort(peer.getPath());
        assertTrue("socat pty pair", printer.openPort());
        // Semi-blocking: readBytes returns once any bytes are there, or 0 after 2000 ms, which
        // ends printerReads.
        printer.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 2000, 0);
    }

    private static SimpleEntry entry(String logicalName, String... properties) {
        SimpleEntry entry = new SimpleEntry(logicalName, null);
        // properties are name, value pairs, so their count must be even.
        for (int i = 0; i < properties.length; i += 2) {
            entry.addProperty(properties[i], properties[i + 1]);
        }
        return entry;
    }

    @After
    public void closeDevices() throws Exception {
        for (IRetailDevice d : new IRetailDevice[] {device, drawer}) {
            // The cast expects the bare FPTRCommDevice, not the tracer; devices a test already
            // closed are skipped.
            if (d != null && ((FPTRCommDevice) d).isOpened()) {
                d.close();
            }
        }
        printer.closePort();
        socat.destroy();
        socat.waitFor();
    }

    /** Records what a sub device hands on to its listener. */
    static final class Recorder implements DCALEventListener {
        final BlockingQueue<byte[]> input = new LinkedBlockingQueue<byte[]>();
        /**
         * Keeps exactly the len bytes reported, not the rest of the device's array.
         */
        public void inputAvailable(byte[] data, int len) { input.add(Arrays.copyOf(data, len)); }
        /**
         * An error is recorded as an empty array, which the port-failure test looks for.
         */
        public void errorOccurred(int errorCode, int errorCodeExtended, String errorText) { input.add(new byte[0]); }
        public void statusUpdateOccurred(int status) { }
        /**
         * Gives null after 3 s, so a missing frame fails the assertion instead of hanging.
         */
        byte[] next() throws InterruptedException { return input.poll(3, TimeUnit.SECONDS); }
    }

    private byte[] printerReads(int count) {
        byte[] buffer = new byte[count];
        int read = 0;
        while (read < count) {
            // Reads into buffer at offset read; a return of 0 or less means the timeout passed,
            // and the shorter result then fails the caller's assertion.
            int n = printer.readBytes(buffer, count - read, read);
            if (n <= 0) {
                break;
            }
            read += n;
        }
        return Arrays.copyOf(buffer, read);
    }

    private void printerSends(int... data) {
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // Only the low 8 bits are kept, so callers can pass 0xFF and chars without casts.
            bytes[i] = (byte) data[i];
        }
        printer.writeBytes(bytes, bytes.length);
    }

    private Recorder open(IRetailDevice d) throws JposException {
        Recorder recorder = new Recorder();
        d.addEventListener(recorder);
        // Claim comes before enable; enable is what sends the six bytes each test reads first.
        d.claim(1000);
        d.enable();
        return recorder;
    }

    @Test
    public void instanciateRetailDeviceBuildsTheConfiguredDcalClass() throws JposException {
        // At the trace logger's default level, the bare device class is returned.
        device = TraceRetailDevice.instanciateRetailDevice("FiscalPrinter.FiscalPrinterTHF", "DS-WNFiscalPrinter");
        assertSame(FPTRCommDevice.class, device.getClass());
        assertEquals("FiscalPrinter.FiscalPrinterTHF", device.getOSServiceConfiguration().getKeyName());

        Logger trace = Logger.getLogger("DS-WNFiscalPrinter.FiscalPrinter.FiscalPrinterTHF");
        // The logger named "DS-WNFiscalPrinter." plus the key, set to FINE, makes the factory
        // return a TraceRetailDevice; finally restores inheritance so later tests get bare
        // devices.
        trace.setLevel(Level.FINE);
        try {
            drawer = TraceRetailDevice.instanciateRetailDevice("FiscalPrinter.FiscalPrinterTHF", "DS-WNFiscalPrinter");
        } finally {
            trace.setLevel(null);
        }
        assertSame(FPTRCommDevice.class, ((TraceRetailDevice) drawer).getWrappedDcal().getClass());
        // The unwrapped device is stored so @After's cast to FPTRCommDevice holds.
        drawer = ((TraceRetailDevice) drawer).getWrappedDcal();
    }

    @Test
    public void dcalClassThatNamesNoClassIsNoService() {
        try {
            TraceRetailDevice.instanciateRetailDevice("FiscalPrinter.NoDcal", "DS-WNFiscalPrinter");
            fail("NoSuchDevice must not be built");
        } catch (JposException e) {
            // A dcalClass whose class cannot be built is reported as JPOS_E_NOSERVICE.
            assertEquals(JposConst.JPOS_E_NOSERVICE, e.getErrorCode());
        }
    }

    @Test
    public void receivedBytesAreSplitIntoAnswersStatusAndData() throws Exception {
        device = TraceRetailDevice.instanciateRetailDevice("FiscalPrinter.PtyPrinter", "DS-WNFiscalPrinter");
        Recorder recorder = open(device);
        // enable selects the printer (ESC = 1) and switches on its status messages (GS a 0xff)
        assertArrayEquals(new byte[] {ESC, '=', 1, 0x1D, 'a', (byte) 0xff}, printerReads(6));

        printerSends(ESC, 'a', 0, 1, 2, 3, 4,                  // ESC answer: 7 bytes
                ESC, 's', 0, 5, 'v', 'w', 'x', 'y', 'z',          // ESC s answer: length 5 after 4 header bytes
                0x14, 0, 0, 0,                                    // status message
                'O', 'K');                                        // plain data
        // The two answers and the status message reach the listener as three separate frames in
        // the order sent; plain data is not passed to the listener and is taken with read.
        assertArrayEquals(new byte[] {ESC, 'a', 0, 1, 2, 3, 4}, recorder.next());
        assertArrayEquals(new byte[] {ESC, 's', 0, 5, 'v', 'w', 'x', 'y', 'z'}, recorder.next());
        assertArrayEquals(new byte[] {0x14, 0, 0, 0}, recorder.next());
        byte[] data = new byte[2];
        // read returns how many bytes arrived within the 3000 ms timeout.
        assertEquals(2, device.read(data, 0, 2, 3000));
        assertArrayEquals(new byte[] {'O', 'K'}, data);
    }

    @Test
    public void bytesWithTheEscBitsAreDataAndAnOverlongAnswerIsCutToItsBuffer() throws Exception {
        device = TraceRetailDevice.instanciateRetailDevice("FiscalPrinter.PtyPrinter", "DS-WNFiscalPrinter");
        Recorder recorder = open(device);
        printerReads(6);

        // 0xFF between data bytes starts no frame; all three bytes come back through read.
        printerSends('O', 0xFF, 'K');
        byte[] data = new byte[3];
        assertEquals(3, device.read(data, 0, 3, 3000));
        assertArrayEquals(new byte[] {'O', (byte) 0xFF, 'K'}, data);

        int[] answer = new int[4 + 600];                      // ESC s announcing 600 bytes
        Arrays.fill(answer, 'a');
        answer[0] = ESC;
        answer[1] = 's';
        // The length goes high byte first: 600 >> 8 = 2 and 600 & 0xFF = 88, so the frame is 4 +
        // 600 = 604 bytes.
        answer[2] = 600 >> 8;
        answer[3] = 600 & 0xFF;
        printerSends(answer);
        byte[] cut = recorder.next();
        // The listener gets exactly INPUT_BUFFER_SIZE bytes, and the cut falls inside the payload
        // of 'a's.
        assertEquals(FPTRCommDevice.INPUT_BUFFER_SIZE, cut.length);
        assertEquals('a', cut[cut.length - 1]);
    }

    @Test
    public void printerIsSelectedAgainAfterAnAnswerThatDeselectsIt() throws Exception {
        device = TraceRetailDevice.instanciateRetailDevice("FiscalPrinter.PtyPrinter", "DS-WNFiscalPrinter");
        Recorder recorder = open(device);
        printerReads(6);

        // While the printer is selected, write sends the bytes unchanged.
        assertTrue(device.write(new byte[] {ESC, 'X'}, 0, 2, 1000));
        assertArrayEquals(new byte[] {ESC, 'X'}, printerReads(2));

        // This answer has 0x10 in its third byte; the next write is then preceded by ESC = 1.
        printerSends(ESC, 'a', 0x10, 0, 0, 0, 0);
        recorder.next();
        assertTrue(device.write(new byte[] {ESC, 'X'}, 0, 2, 1000));
        assertArrayEquals(new byte[] {ESC, '=', 1, ESC, 'X'}, printerReads(5));
    }

    @Test
    public void subDevicesShareOnePortUntilTheLastCloses() throws Exception {
        device = TraceRetailDevice.instanciateRetailDevice("FiscalPrinter.PtyPrinter", "DS-WNFiscalPrinter");
        drawer = TraceRetailDevice.instanciateRetailDevice("FiscalPrinter.PtyDrawer", "DS-WNFiscalPrinter");
        // The shared port is registered under "service." plus the uses name, and both sub devices
        // return its configuration object.
        SharedCommDevice port = SharedCommDevice.portExists("service.PtyPort");
        assertSame(port.getOSServiceConfiguration(), device.getOSServiceConfiguration());
        assertSame(port.getOSServiceConfiguration(), drawer.getOSServiceConfiguration());

        Recorder printerInput = open(device);
        printerReads(6);
        Recorder drawerInput = open(drawer);
        printerReads(3);                                     // GS a 0xff, the printer is selected already

        // the drawer's pulse: ESC p '0' with the times in units of 50 ms
        assertTrue(drawer.write(new byte[0], 0, 0, 1000));
        // The pulse times from the entry: 100 / 50 = 2 and 200 / 50 = 4.
        assertArrayEquals(new byte[] {ESC, 'p', '0', 2, 4}, printerReads(5));

        // one status message reaches both: the drawer gets its state only
        printerSends(0x14, 0, 0, 0);
        assertArrayEquals(new byte[] {0x14, 0, 0, 0}, printerInput.next());
        assertArrayEquals(new byte[] {0}, drawerInput.next());

        device.close();
        // Closing one sub device keeps the port registered and usable by the other.
        assertSame(port, SharedCommDevice.portExists("service.PtyPort"));
        assertTrue(drawer.write(new byte[0], 0, 0, 1000));
        assertEquals(5, printerReads(5).length);

        drawer.close();
        // After the last close, the port is unregistered and its serial port is closed.
        assertNull(SharedCommDevice.portExists("service.PtyPort"));
        assertFalse(((SimpleCommDevice) port).COM.port.isOpen());
    }

    @Test
    public void portFailureIsReportedToTheListener() throws Exception {
        device = TraceRetailDevice.instanciateRetailDevice("FiscalPrinter.PtyPrinter", "DS-WNFiscalPrinter");
        Recorder recorder = open(device);
        printerReads(6);
        // Killing socat ends the pty; the device reports this through errorOccurred, recorded as
        // an empty array.
        socat.destroy();
        assertArrayEquals(new byte[0], recorder.next());
    }
}
