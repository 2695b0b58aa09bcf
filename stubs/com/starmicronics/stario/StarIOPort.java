// Stand-in for the printer maker's port library, which can't be had here: a port to one of the
// printers that EmulatedPrinter keeps in memory, with the members StarIoExtManager calls.
package com.starmicronics.stario;

import android.content.Context;

public class StarIOPort {
    private final String portName;
    private final EmulatedPrinter printer;

    private StarIOPort(String portName, EmulatedPrinter printer) {
        this.portName = portName;
        this.printer = printer;
    }

    /** Throws when no printer is on under portName, with error code -100 while another holds it. */
    public static StarIOPort getPort(String portName, String portSettings, int timeout, Context context) throws StarIOPortException {
        // The portSettings, timeout and context arguments are ignored in this stub, whereas the
        // real library uses the settings string and timeout when it opens the port.
        EmulatedPrinter printer = EmulatedPrinter.find(portName);
        if (printer == null) {
            throw new StarIOPortException("No printer on " + portName);
        }
        StarIOPort port = new StarIOPort(portName, printer);
        printer.open(port);
        return port;
    }

    public static void releasePort(StarIOPort port) throws StarIOPortException {
        port.printer.release(port);
    }

    public StarPrinterStatus retreiveStatus() throws StarIOPortException {
        return printer.status(this);
    }

    public void writePort(byte[] data, int offset, int size) throws StarIOPortException {
        printer.receive(this, data, offset, size);
    }

    /** Returns what the printer has sent, 0 when nothing waits; never blocks. */
    public int readPort(byte[] data, int offset, int size) throws StarIOPortException {
        return printer.send(this, data, offset, size);
    }

    public String getPortName() {
        return portName;
    }
}
