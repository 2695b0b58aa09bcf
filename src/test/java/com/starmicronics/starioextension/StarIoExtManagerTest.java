/*
 * Drives StarIoExtManager against printers from EmulatedPrinter under Robolectric. Each test
 * switches on a printer by port name, connects a manager, then changes the printer's panel or
 * reader and waits for the listener events that must follow. Callbacks arrive through the main
 * looper, which Robolectric runs only when idle is called, so every wait sleeps to let the
 * manager's threads work and then idles the looper. Events are kept as strings and await consumes
 * them, so each wait sees only events that came after the previous one.
 */
package com.starmicronics.starioextension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.starmicronics.stario.EmulatedPrinter;
import com.starmicronics.stario.StarIOPort;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class StarIoExtManagerTest {
    /**
     * Each listener call appends a short name, and onBarcodeDataReceive and onStatusUpdate append
     * their data too, so await can match exact strings.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Every manager made here, so that disconnectAll can disconnect each one after every test.
     */
    private final List<StarIoExtManager> managers = new ArrayList<>();

    private final StarIoExtManagerListener listener = new StarIoExtManagerListener() {
        @Override public void onPrinterImpossible() { events.add("PrinterImpossible"); }
        @Override public void onPrinterOnline() { events.add("Online"); }
        @Override public void onPrinterOffline() { events.add("Offline"); }
        @Override public void onPrinterPaperReady() { events.add("PaperReady"); }
        @Override public void onPrinterPaperNearEmpty() { events.add("PaperNearEmpty"); }
        @Override public void onPrinterPaperEmpty() { events.add("PaperEmpty"); }
        @Override public void onPrinterCoverOpen() { events.add("CoverOpen"); }
        @Override public void onPrinterCoverClose() { events.add("CoverClose"); }
        @Override public void onCashDrawerOpen() { events.add("DrawerOpen"); }
        @Override public void onCashDrawerClose() { events.add("DrawerClose"); }
        @Override public void onBarcodeReaderImpossible() { events.add("ReaderImpossible"); }
        @Override public void onBarcodeReaderConnect() { events.add("ReaderConnect"); }
        @Override public void onBarcodeReaderDisconnect() { events.add("ReaderDisconnect"); }
        @Override public void onBarcodeDataReceive(byte[] data) { events.add("Data " + new String(data)); }
        @Override public void onStatusUpdate(String status) { events.add("Status " + status); }
        @Override public void onAccessoryConnectSuccess() { events.add("AccessoryConnectSuccess"); }
        @Override public void onAccessoryDisconnect() { events.add("AccessoryDisconnect"); }
    };

    @After
    public void disconnectAll() {
        for (StarIoExtManager manager : managers) {
            // The cast picks the ConnectionCallback overload, since a bare null would match both
            // callback types.
            manager.disconnect((ConnectionCallback) null);
        }
        // Gives the disconnects time to finish, and their callbacks time to run, before the next
        // test.
        idle(300);
    }

    private StarIoExtManager manager(StarIoExtManager.Type type, String portName) {
        StarIoExtManager manager = new StarIoExtManager(type, portName, "", 10000, RuntimeEnvironment.getApplication());
        manager.setListener(listener);
        managers.add(manager);
        return manager;
    }

    /**
     * Set by callback on the main looper. connect resets result to null so that a stale value
     * can't end its wait early.
     */
    private IConnectionCallback.ConnectResult result;
    private boolean disconnected;

    private final IConnectionCallback callback = new IConnectionCallback() {
        @Override public void onConnected(ConnectResult connectResult) { result = connectResult; }
        @Override public void onDisconnected() { disconnected = true; }
    };

    /**
     * Returns the first ConnectResult delivered after this call, failing after 5 seconds.
     */
    private IConnectionCallback.ConnectResult connect(StarIoExtManager manager) {
        result = null;
        manager.connect(callback);
        idleUntil(() -> result != null);
        return result;
    }

    private void idleUntil(BooleanSupplier done) {
        // Polls every 10 ms; the assertion fails the test once 5 seconds have passed.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end);
            idle(10);
        }
    }

    private void idle(long millis) {
        try {
            // Sleeping lets the manager's background work run before the looper is drained.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Runs every task posted to the main looper so far, which is where the callbacks and
        // listener events of a manager made on this thread are delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until every expected event has arrived, then forgets the events. */
    private void await(String... expected) {
        // One 15-second deadline covers all the expected events together.
        long end = System.currentTimeMillis() + 15000;
        for (String event : expected) {
            // The order of the expected events doesn't matter and extra events are allowed; the
            // clear afterwards drops both kinds.
            while (!events.contains(event)) {
                assertTrue("no " + event + " in " + events, System.currentTimeMillis() < end);
                idle(20);
            }
        }
        events.clear();
    }

    @Test
    public void connectsAndDisconnects() {
        EmulatedPrinter.switchOn("TCP:connect");
        StarIoExtManager manager = manager(StarIoExtManager.Type.Standard, "TCP:connect");

        boolean[] connected = new boolean[1];
        boolean[] closed = new boolean[1];
        ConnectionCallback booleanCallback = new ConnectionCallback() {
            @Override public void onConnected(boolean result) { connected[0] = result; }
            @Override public void onDisconnected() { closed[0] = true; }
        };
        manager.connect(booleanCallback);
        await("Status 00000000");
        assertTrue(connected[0]);
        assertEquals(StarIoExtManager.PrinterStatus.Online, manager.getPrinterOnlineStatus());

        // A second connect while connected is expected to fail with FailureInProcess, not to
        // reconnect.
        assertEquals(IConnectionCallback.ConnectResult.FailureInProcess, connect(manager));

        manager.disconnect(booleanCallback);
        idleUntil(() -> closed[0]);
        // After disconnect the statuses read Invalid rather than keeping their last values.
        assertEquals(StarIoExtManager.PrinterStatus.Invalid, manager.getPrinterOnlineStatus());
        assertEquals(StarIoExtManager.CashDrawerStatus.Invalid, manager.getCashDrawerOpenStatus());

        // The same manager can connect again after a disconnect.
        assertEquals(IConnectionCallback.ConnectResult.Success, connect(manager));
        manager.disconnect(callback);
        idleUntil(() -> disconnected);
    }

    @Test
    public void connectFailsWithoutPrinterOrWhilePortIsHeld() throws Exception {
        // No printer was switched on under this port name, so the connect fails.
        assertEquals(IConnectionCallback.ConnectResult.Failure, connect(manager(StarIoExtManager.Type.Standard, "TCP:nothing")));

        EmulatedPrinter.switchOn("TCP:held");
        // A second port holds the printer, so the manager's connect gets FailureInUse until that
        // port is released.
        StarIOPort other = StarIOPort.getPort("TCP:held", "", 10000, null);
        StarIoExtManager manager = manager(StarIoExtManager.Type.Standard, "TCP:held");
        assertEquals(IConnectionCallback.ConnectResult.FailureInUse, connect(manager));

        StarIOPort.releasePort(other);
        assertEquals(IConnectionCallback.ConnectResult.Success, connect(manager));
    }

    @Test
    public void reportsPrinterStatus() {
        EmulatedPrinter printer = EmulatedPrinter.switchOn("TCP:status");
        StarIoExtManager manager = manager(StarIoExtManager.Type.Standard, "TCP:status");
        connect(manager);
        // The first status after connecting is expected to raise one event each for printer,
        // paper, cover and drawer.
        await("Online", "PaperReady", "CoverClose", "DrawerClose", "Status 00000000");

        printer.panel.offline = true;
        printer.panel.receiptPaperEmpty = true;
        await("Offline", "PaperEmpty", "Status 0800000c");
        assertEquals(StarIoExtManager.PrinterStatus.Offline, manager.getPrinterOnlineStatus());
        assertEquals(StarIoExtManager.PrinterPaperStatus.Empty, manager.getPrinterPaperReadyStatus());

        printer.panel.offline = false;
        printer.panel.receiptPaperEmpty = false;
        printer.panel.receiptPaperNearEmptyOuter = true;
        printer.panel.coverOpen = true;
        // With the default setting, compulsionSwitch true is reported as DrawerOpen; the next test
        // inverts this.
        printer.panel.compulsionSwitch = true;
        await("Online", "PaperNearEmpty", "CoverOpen", "DrawerOpen", "Status 24000004");
        assertEquals(StarIoExtManager.PrinterCoverStatus.Open, manager.getPrinterCoverOpenStatus());
        assertEquals(StarIoExtManager.CashDrawerStatus.Open, manager.getCashDrawerOpenStatus());
    }

    @Test
    public void drawerReadingInvertsWhenOpenIsActiveLow() {
        EmulatedPrinter.switchOn("TCP:drawer");
        StarIoExtManager manager = manager(StarIoExtManager.Type.Standard, "TCP:drawer");
        // This is set before connect so that the very first reading is inverted: the switch is
        // off, yet the drawer reads Open.
        manager.setCashDrawerOpenActiveHigh(false);
        connect(manager);
        await("DrawerOpen", "Status 04000000");
        assertEquals(StarIoExtManager.CashDrawerStatus.Open, manager.getCashDrawerOpenStatus());
    }

    @Test
    public void passesOnBarcodeReaderAndScans() {
        EmulatedPrinter printer = EmulatedPrinter.switchOn("USB:reader");
        // WithBarcodeReader also watches the reader, which starts detached, hence
        // ReaderDisconnect.
        StarIoExtManager manager = manager(StarIoExtManager.Type.WithBarcodeReader, "USB:reader");
        connect(manager);
        await("Online", "ReaderDisconnect");

        // Attaching the reader is picked up without any call on the manager.
        printer.barcodeReaderAttached = true;
        await("ReaderConnect");
        assertEquals(StarIoExtManager.BarcodeReaderStatus.Connect, manager.getBarcodeReaderConnectStatus());

        // 200 bytes, so the length's low byte is above 127.
        String scan = "4901234567894".repeat(16).substring(0, 200);
        printer.scan(scan.getBytes());
        await("Data " + scan);

        // The length reply to the first request is lost; the scan comes with the next one.
        printer.scanRepliesToLose = 1;
        printer.scan("4901234567894".getBytes());
        await("Data 4901234567894");

        printer.barcodeReaderAttached = false;
        await("ReaderDisconnect");
    }

    @Test
    public void reportsLostPrinterAndReconnects() {
        EmulatedPrinter printer = EmulatedPrinter.switchOn("BT:lost");
        StarIoExtManager manager = manager(StarIoExtManager.Type.WithBarcodeReader, "BT:lost");
        connect(manager);
        await("Online", "ReaderDisconnect", "Status 00000000");

        // Switching off fails the open port, so the manager reports printer and reader impossible,
        // a status, and the accessory disconnect.
        printer.switchOff();
        await("PrinterImpossible", "ReaderImpossible", "Status 08000000", "AccessoryDisconnect");

        // No connect call follows: the manager is expected to reopen the port by itself once the
        // printer is back.
        EmulatedPrinter.switchOn("BT:lost");
        await("AccessoryConnectSuccess", "Online", "ReaderDisconnect", "Status 00000000");
        assertEquals(StarIoExtManager.PrinterStatus.Online, manager.getPrinterOnlineStatus());
    }

    @Test
    public void barcodeReaderAloneNoticesLostPrinter() {
        EmulatedPrinter printer = EmulatedPrinter.switchOn("TCP:readeronly");
        // With OnlyBarcodeReader the test waits only for reader events.
        StarIoExtManager manager = manager(StarIoExtManager.Type.OnlyBarcodeReader, "TCP:readeronly");
        connect(manager);
        await("ReaderDisconnect");

        printer.switchOff();
        await("ReaderImpossible");

        // The reader is attached before the printer comes back, so the reconnect is expected to
        // report ReaderConnect.
        printer.barcodeReaderAttached = true;
        EmulatedPrinter.switchOn("TCP:readeronly");
        await("ReaderConnect");
    }
}
