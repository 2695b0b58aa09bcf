// Stand-in for a printer, which can't be had here: one printer per port name, in memory, that
// StarIOPort talks to. Whoever plays the printer (tests, an example) switches it on and off,
// changes the fields of its panel, attaches a barcode reader and hands it scans.
package com.starmicronics.stario;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class EmulatedPrinter {
    private static final Map<String, EmulatedPrinter> printers = new HashMap<>();

    private static final int STATUS_REQUEST = 0x1b1d4231;      // ESC GS 'B' '1'
    private static final int SCAN_REQUEST   = 0x1b1d4232;      // ESC GS 'B' '2'

    /** What the printer reports; rawLength is filled in by each status read. */
    public final StarPrinterStatus panel = new StarPrinterStatus();

    public volatile boolean barcodeReaderAttached;

    /** This many of the coming scan-length requests get no reply, as on a line that drops it. */
    public volatile int scanRepliesToLose;

    private boolean on;
    private StarIOPort holder;
    private byte[] scan;
    private int lastBytes;
    private final ByteArrayOutputStream reply = new ByteArrayOutputStream();

    /** Switches on the printer under portName, making it first if there is none. */
    public static EmulatedPrinter switchOn(String portName) {
        EmulatedPrinter printer;
        synchronized (printers) {
            printer = printers.computeIfAbsent(portName, name -> new EmulatedPrinter());
        }
        synchronized (printer) {
            printer.on = true;
        }
        return printer;
    }

    /** Ports open on it fail from now on, and stay failed after it is switched on again. */
    public synchronized void switchOff() {
        on = false;
        holder = null;
        reply.reset();
    }

    /** The reader hands the printer a scan, kept until the manager asks for it. */
    public synchronized void scan(byte[] data) {
        scan = data.clone();
    }

    static EmulatedPrinter find(String portName) {
        synchronized (printers) {
            return printers.get(portName);
        }
    }

    synchronized void open(StarIOPort port) throws StarIOPortException {
        if (!on) {
            throw new StarIOPortException("No printer on " + port.getPortName());
        }
        if (holder != null) {
            throw new StarIOPortException("Port is in use", -100);
        }
        holder = port;
        lastBytes = 0;
        reply.reset();
    }

    synchronized void release(StarIOPort port) {
        if (holder == port) {
            holder = null;
        }
    }

    synchronized StarPrinterStatus status(StarIOPort port) throws StarIOPortException {
        check(port);
        StarPrinterStatus status = new StarPrinterStatus();
        status.offline = panel.offline;
        status.coverOpen = panel.coverOpen;
        status.receiptPaperEmpty = panel.receiptPaperEmpty;
        status.receiptPaperNearEmptyInner = panel.receiptPaperNearEmptyInner;
        status.receiptPaperNearEmptyOuter = panel.receiptPaperNearEmptyOuter;
        status.compulsionSwitch = panel.compulsionSwitch;
        status.rawLength = 9;
        return status;
    }

    /** Answers the barcode-reader requests; other bytes are taken and ignored. */
    synchronized void receive(StarIOPort port, byte[] data, int offset, int size) throws StarIOPortException {
        check(port);
        for (int i = offset; i < offset + size; i++) {
            lastBytes = (lastBytes << 8) | (data[i] & 0xff);
            if (lastBytes == STATUS_REQUEST) {
                reply.write(new byte[] {0x1b, 0x1d, 'B', '1'}, 0, 4);
                reply.write((barcodeReaderAttached ? 0x02 : 0) | (scan != null ? 0x01 : 0));
            } else if (lastBytes == SCAN_REQUEST && scanRepliesToLose > 0) {
                scanRepliesToLose--;
            } else if (lastBytes == SCAN_REQUEST) {
                byte[] sent = scan != null ? scan : new byte[0];
                reply.write(new byte[] {0x1b, 0x1d, 'B', '2', (byte) sent.length, (byte) (sent.length >> 8)}, 0, 6);
                reply.write(sent, 0, sent.length);
                scan = null;
            }
        }
    }

    synchronized int send(StarIOPort port, byte[] data, int offset, int size) throws StarIOPortException {
        check(port);
        byte[] waiting = reply.toByteArray();
        int count = Math.min(size, waiting.length);
        System.arraycopy(waiting, 0, data, offset, count);
        reply.reset();
        reply.write(waiting, count, waiting.length - count);
        return count;
    }

    private void check(StarIOPort port) throws StarIOPortException {
        if (!on || holder != port) {
            throw new StarIOPortException("Printer is not answering");
        }
    }
}
