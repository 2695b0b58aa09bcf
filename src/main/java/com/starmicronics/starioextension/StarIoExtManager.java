/*
 * Keeps a printer and/or barcode reader port open and reports state changes to a listener, posting
 * every notification through an Android Handler. connect makes one open attempt on a worker
 * thread. A successful open starts a printer status polling thread, a barcode polling thread, or
 * both, depending on Type. When polling fails, a DisconnectThread runs closePort(false, ...) with
 * the field callbackWrapper, whose onDisconnected override starts a ConnectThread that retries
 * openPort(true) until it succeeds or connected goes false. Port access is serialized on the
 * manager's own monitor, and listener calls and setListener are serialized on lock.
 */
package com.starmicronics.starioextension;

import android.content.Context;
import android.os.Handler;

import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;

import java.util.Locale;

public class StarIoExtManager {
    /**
     * Set true as soon as a connect is requested, and cleared only by a user disconnect or a
     * failed first open, so it also means "connect in progress" and a second connect is refused.
     * Every worker's isRunning ANDs with it, so clearing it stops all loops, and EventNotifier
     * drops queued events while it is false.
     */
    private boolean connected = false;

    /**
     * Null while closed. openPort sets it under synchronized(this) and closePort clears it under
     * the same monitor; both polling threads read it only while holding that monitor.
     */
    private StarIOPort port = null;

    /**
     * Each thread reference is replaced only when it is null or its thread reports not running, so
     * a new worker is not started beside a live one through these checks.
     */
    private ConnectThread connectThread = null;
    private PrinterStatusThread printerStatusThread = null;
    private BarcodeReaderThread barcodeReaderThread = null;
    /**
     * Unlike the others, this one is tested with isAlive, since DisconnectThread has no running
     * flag.
     */
    private DisconnectThread disconnectThread = null;

    /**
     * Assigned in setListener and read in EventNotifier.run, both under lock; while null, every
     * event is dropped.
     */
    private StarIoExtManagerListener listener = null;
    /**
     * Serializes listener callbacks against setListener, and is handed to every ResultNotifier.
     */
    final private Object lock = new Object();

    /**
     * Used only by DisconnectThread, for closes the manager starts itself after a failure; the
     * connect and disconnect methods build their own local wrappers with the same name. Its
     * onDisconnected starts a reconnect thread unless one is already running.
     */
    private CallbackWrapper callbackWrapper = new CallbackWrapper(new ConnectionCallback() {
        @Override
        public void onDisconnected() {
            // If connected is already false, the new thread's loop exits at once, so no reconnect
            // happens after a user disconnect.
            if (connectThread == null || !connectThread.isRunning()) {
                connectThread = new ConnectThread();
                connectThread.start();
            }
        }
    });

    /**
     * Compared against the lower-cased port name; only ports with these prefixes get the Accessory
     * connect, failure and disconnect events.
     */
    private static final String USB_PREFIX = "usb:";
    private static final String BLUETOOTH_PREFIX = "bt:";

    /**
     * Selects the workers openPort starts: Standard gets printer status polling only,
     * WithBarcodeReader gets both, OnlyBarcodeReader gets barcode polling only. Only
     * OnlyBarcodeReader closes the port on a barcode failure.
     */
    public static enum Type {
        Standard,
        WithBarcodeReader,
        OnlyBarcodeReader,
    }

    /**
     * In these status enums, Invalid means no poll result yet or the port was closed, and
     * Impossible means the last communication failed.
     */
    public static enum PrinterStatus {
        Invalid,
        Impossible,
        Online,
        Offline,
    }

    public static enum PrinterPaperStatus {
        Invalid,
        Impossible,
        Ready,
        NearEmpty,
        Empty,
    }

    public static enum PrinterCoverStatus {
        Invalid,
        Impossible,
        Open,
        Close,
    }

    public static enum CashDrawerStatus {
        Invalid,
        Impossible,
        Open,
        Close,
    }

    public static enum BarcodeReaderStatus {
        Invalid,
        Impossible,
        Connect,
        Disconnect,
    }

    /**
     * Internal event kinds, one per listener callback dispatched in EventNotifier.run; Updated
     * carries hex text and BarcodeDataReceive carries bytes.
     */
    private enum Event {
        PrinterImpossible,

        AccessoryConnectSuccess,
        AccessoryConnectFailure,
        AccessoryDisconnect,

        PrinterOnline,
        PrinterOffline,

        PrinterPaperReady,
        PrinterPaperNearEmpty,
        PrinterPaperEmpty,

        PrinterCoverOpen,
        PrinterCoverClose,

        CashDrawerOpen,
        CashDrawerClose,

        BarcodeReaderImpossible,
        BarcodeReaderConnect,
        BarcodeReaderDisconnect,

        BarcodeDataReceive,

        Updated,
    }

    private Type type;
    private String portName;
    private String portSettings;
    private int timeout;
    private Context context;

    /**
     * Only stores settings; no I/O happens until connect is called.
     */
    public StarIoExtManager(Type type, String portName, String portSettings, int timeout, Context context) {
        this.type         = type;
        this.portName     = portName;
        this.portSettings = portSettings;
        this.timeout      = timeout;
        this.context      = context;
    }

    private PrinterStatus printerOnlineStatus = PrinterStatus.Invalid;
    private PrinterPaperStatus printerPaperStatus = PrinterPaperStatus.Invalid;
    private PrinterCoverStatus printerCoverStatus = PrinterCoverStatus.Invalid;
    private CashDrawerStatus cashDrawerStatus = CashDrawerStatus.Invalid;
    private BarcodeReaderStatus barcodeReaderStatus = BarcodeReaderStatus.Invalid;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the manager, so
     * construction must happen on a Looper thread; every notifier then runs on that thread.
     */
    private Handler handler = new Handler();

    /**
     * Compared with status.compulsionSwitch on each poll: when they are equal the drawer is
     * reported Open, otherwise Close.
     */
    private boolean cashDrawerOpenActiveHigh = true;

    public StarIOPort getPort() {
        return port;
    }

    /**
     * Takes effect on the next status poll; the setter itself raises no event.
     */
    public void setCashDrawerOpenActiveHigh(boolean cashDrawerOpenActiveHigh) {
        this.cashDrawerOpenActiveHigh = cashDrawerOpenActiveHigh;
    }

    public boolean getCashDrawerOpenActiveHigh() {
        return cashDrawerOpenActiveHigh;
    }

    /**
     * These getters return the values cached by the polling threads without doing I/O, so they
     * read Invalid before the first poll and after any close.
     */
    public PrinterStatus getPrinterOnlineStatus() {
        return printerOnlineStatus;
    }

    public PrinterPaperStatus getPrinterPaperReadyStatus() {
        return printerPaperStatus;
    }

    public PrinterCoverStatus getPrinterCoverOpenStatus() {
        return printerCoverStatus;
    }

    public CashDrawerStatus getCashDrawerOpenStatus() {
        return cashDrawerStatus;
    }

    public BarcodeReaderStatus getBarcodeReaderConnectStatus() {
        return barcodeReaderStatus;
    }

    /**
     * Both connect overloads wrap their callback and share startConnect; the result arrives later
     * on the handler thread.
     */
    public void connect(ConnectionCallback callback) {
        CallbackWrapper callbackWrapper = new CallbackWrapper(callback);

        startConnect(callbackWrapper);
    }

    public void connect(IConnectionCallback callback) {
        CallbackWrapper callbackWrapper = new CallbackWrapper(callback);

        startConnect(callbackWrapper);
    }

    /**
     * Both disconnect overloads pass user = true, so connected is cleared on the caller's thread
     * before the close thread starts, and any events already queued are dropped.
     */
    public void disconnect(ConnectionCallback callback) {
        CallbackWrapper callbackWrapper = new CallbackWrapper(callback);

        closePort(true, callbackWrapper);
    }

    public void disconnect(IConnectionCallback callback) {
        CallbackWrapper callbackWrapper = new CallbackWrapper(callback);

        closePort(true, callbackWrapper);
    }

    /**
     * Refuses with ConnectFailureInProcess when connected is already true, which covers a connect
     * in progress, an open port, and a reconnect after a drop. Otherwise it sets connected before
     * spawning the worker, so a second call is refused immediately.
     */
    private void startConnect(final CallbackWrapper callbackWrapper) {
        if (connected) {
            ResultNotifier resultNotifier = new ResultNotifier(ResultNotifier.Result.ConnectFailureInProcess, callbackWrapper, lock);
            handler.post(resultNotifier);
            return; // already connecting or connected.
        }

        connected = true;

        new Thread() {
            @Override
            public void run() {
                int retVal;

                // openPort(false) posts no Accessory events, and a failure here is not retried. On
                // failure connected is reset so a later connect may try again. For example, error
                // code -100 maps to ConnectFailureInUse and -1 maps to ConnectFailure.
                retVal = openPort(false);
                if (retVal == 0) {
                    ResultNotifier resultNotifier = new ResultNotifier(ResultNotifier.Result.ConnectSuccess, callbackWrapper, lock);
                    handler.post(resultNotifier);
                } else {
                    if (retVal == STAR_IO_PORT_EXCEPTION_ERROR_PORT_IN_USE) {
                        ResultNotifier resultNotifier = new ResultNotifier(ResultNotifier.Result.ConnectFailureInUse, callbackWrapper, lock);
                        handler.post(resultNotifier);
                    } else {
                        ResultNotifier resultNotifier = new ResultNotifier(ResultNotifier.Result.ConnectFailure, callbackWrapper, lock);
                        handler.post(resultNotifier);
                    }

                    connected = false;
                }
            }
        }.start();
    }

    /**
     * Matched against StarIOPortException.getErrorCode(), and returned unchanged by openPort so
     * startConnect can report the in-use case separately.
     */
    private static final int STAR_IO_PORT_EXCEPTION_ERROR_PORT_IN_USE             = -100;
    /**
     * Returns 0 on success or when a port is already open, and in the latter case returns early
     * without starting threads or posting events. It returns -100 when the port is in use and -1
     * for any other failure. watch is true only from ConnectThread, and it enables the Accessory
     * events.
     */
    private int openPort(boolean watch) {

        // This is the same monitor as StarIoExtManager.this, which the polling threads and
        // closePort use, so an open cannot interleave with a poll or a release.
        synchronized (this) {
            if (port != null) {
                return 0;
            }

            try {
                port = StarIOPort.getPort(portName, portSettings, timeout, context);

                // Reading status confirms that the device answers. A zero-length status counts as
                // a failure, so a port that opens but stays silent is released.
                StarPrinterStatus status = port.retreiveStatus();
                if (status.rawLength == 0) {
                    throw new StarIOPortException("Status Length is 0.");
                }

                // The barcode types send this fixed four-byte command once per successful open,
                // before the barcode thread starts.
                if (type == Type.WithBarcodeReader || type == Type.OnlyBarcodeReader) {
                    byte PBGD_A[] = {0x1b, 0x1d, 0x42, 0x33};
                    port.writePort(PBGD_A, 0, PBGD_A.length);
                }
            }
            catch (StarIOPortException e) {
                // Releases the partly opened port so port stays null and the next attempt starts
                // from scratch; errors from the release itself are ignored.
                if (port != null) {
                    try {
                        StarIOPort.releasePort(port);
                    }
                    catch (StarIOPortException exception) {}
                    port = null;
                }

                // During reconnects this fires on each failed attempt for usb: or bt: ports, about
                // every five seconds given ConnectThread's wait.
                if (watch == true) {
                    if (portName.toLowerCase(Locale.ENGLISH).startsWith(USB_PREFIX) ||
                        portName.toLowerCase(Locale.ENGLISH).startsWith(BLUETOOTH_PREFIX)) {
                        EventNotifier eventNotifier = new EventNotifier(Event.AccessoryConnectFailure);
                        handler.post(eventNotifier);
                    }
                }

                if (e.getErrorCode() == STAR_IO_PORT_EXCEPTION_ERROR_PORT_IN_USE) {
                    return STAR_IO_PORT_EXCEPTION_ERROR_PORT_IN_USE;
                }

                return -1;
            }
        }

        // Success events and worker starts happen after the synchronized block, once port is set.
        if (watch == true) {
            if (portName.toLowerCase(Locale.ENGLISH).startsWith(USB_PREFIX) ||
                portName.toLowerCase(Locale.ENGLISH).startsWith(BLUETOOTH_PREFIX)) {
                EventNotifier eventNotifier = new EventNotifier(Event.AccessoryConnectSuccess);
                handler.post(eventNotifier);
            }
        }

        // Standard and WithBarcodeReader poll printer status. A still-running thread from before
        // is kept rather than duplicated.
        if (type == Type.Standard || type == Type.WithBarcodeReader) {
            if (printerStatusThread == null || !printerStatusThread.isRunning()) {
                printerStatusThread = new PrinterStatusThread();
                printerStatusThread.start();
            }
        }

        // WithBarcodeReader and OnlyBarcodeReader poll the barcode reader.
        if (type == Type.WithBarcodeReader || type == Type.OnlyBarcodeReader) {
            if (barcodeReaderThread == null || !barcodeReaderThread.isRunning()) {
                barcodeReaderThread = new BarcodeReaderThread();
                barcodeReaderThread.start();
            }
        }

        return 0;
    }

    /**
     * user true means a disconnect call: it clears connected and also stops ConnectThread. user
     * false means an automatic close after a failure: it leaves connected true and any
     * ConnectThread alone, so the reconnect can go ahead. The order is to signal the workers, join
     * them, then release the port.
     */
    private void closePort(final boolean user, final CallbackWrapper callbackWrapper) {

        if (user == true) {
            connected = false;
        }

        new Thread() {
            @Override
            public void run() {
                // Records which workers exist before signalling them, so the join phase acts on
                // the same set.
                boolean stopConnectThread = user == true && connectThread != null;
                boolean stopBarcodeReaderThread = barcodeReaderThread != null;
                boolean stopPrinterStatusThread = printerStatusThread != null;

                // Signalling every worker before joining any lets them wind down concurrently;
                // their wait loops check the flag every 10 ms.
                if (stopConnectThread) {
                    connectThread.setRunning(false);
                }
                if (stopBarcodeReaderThread) {
                    barcodeReaderThread.setRunning(false);
                }
                if (stopPrinterStatusThread) {
                    printerStatusThread.setRunning(false);
                }

                if (stopConnectThread) {
                    try {
                        connectThread.join();
                    }
                    catch (InterruptedException interruptedException) {}
                    connectThread = null;
                }
                if (stopBarcodeReaderThread) {
                    try {
                        barcodeReaderThread.join();
                    }
                    catch (InterruptedException interruptedException) {}
                    barcodeReaderThread = null;
                }
                if (stopPrinterStatusThread) {
                    printerStatusThread.setRunning(false);
                    try {
                        printerStatusThread.join();
                    }
                    catch (InterruptedException interruptedException) {}
                    printerStatusThread = null;
                }

                // The release takes the manager's monitor, so it cannot overlap openPort or a poll
                // that is still inside its synchronized block.
                synchronized (StarIoExtManager.this) {
                    if (port != null) {
                        try {
                            StarIOPort.releasePort(port);
                        }
                        catch (StarIOPortException e) {}
                        port = null;
                    }
                }

                // Only an automatic close marks the printer Impossible. When PrinterStatusThread
                // triggered the close, it has already set Impossible and posted the event, so this
                // guard prevents a duplicate.
                if (type == Type.Standard || type == Type.WithBarcodeReader) {
                    if (user == false) {
                        if (printerOnlineStatus != PrinterStatus.Impossible) {
                            printerOnlineStatus = PrinterStatus.Impossible;
                            printerPaperStatus = PrinterPaperStatus.Impossible;
                            printerCoverStatus = PrinterCoverStatus.Impossible;
                            cashDrawerStatus = CashDrawerStatus.Impossible;

                            EventNotifier eventNotifier = new EventNotifier(Event.PrinterImpossible);
                            handler.post(eventNotifier);

                            postStatusUpdate();
                        }
                    }
                }
                // The same guard applies to the reader: handleBarcodeReaderFailure sets Impossible
                // before it starts a DisconnectThread.
                if (type == Type.WithBarcodeReader || type == Type.OnlyBarcodeReader) {
                    if (user == false) {
                        if (barcodeReaderStatus != BarcodeReaderStatus.Impossible) {
                            barcodeReaderStatus = BarcodeReaderStatus.Impossible;

                            EventNotifier eventNotifier = new EventNotifier(Event.BarcodeReaderImpossible);
                            handler.post(eventNotifier);
                        }
                    }
                }

                // After any events above, every cached status resets to Invalid, so the getters
                // read Invalid while the port is closed or reconnecting.
                printerOnlineStatus = PrinterStatus.Invalid;
                printerPaperStatus = PrinterPaperStatus.Invalid;
                printerCoverStatus = PrinterCoverStatus.Invalid;
                cashDrawerStatus = CashDrawerStatus.Invalid;
                barcodeReaderStatus = BarcodeReaderStatus.Invalid;

                // AccessoryDisconnect is posted only for automatic closes of usb: or bt: ports.
                if (portName.toLowerCase(Locale.ENGLISH).startsWith(USB_PREFIX) ||
                    portName.toLowerCase(Locale.ENGLISH).startsWith(BLUETOOTH_PREFIX)) {
                    if (user == false) {
                        EventNotifier eventNotifier = new EventNotifier(Event.AccessoryDisconnect);
                        handler.post(eventNotifier);
                    }
                }

                // Posted for both kinds of close; for an automatic close it goes to the field
                // callbackWrapper.
                ResultNotifier resultNotifier = new ResultNotifier(ResultNotifier.Result.Disconnect, callbackWrapper, lock);
                handler.post(resultNotifier);
            }
        }.start();
    }

    /**
     * Packs the cached state into an int and posts it as eight lowercase hex digits. Example:
     * Offline with paper Empty sets bits 27, 3 and 2, giving "0800000c". Online, Ready, Close and
     * Close gives "00000000", and Impossible gives "08000000". Invalid fields add no bits.
     */
    private void postStatusUpdate() {
        int status = 0;
        if (printerOnlineStatus != PrinterStatus.Impossible) {
            if (printerOnlineStatus == PrinterStatus.Offline) {
                status |= (1 << 27);
            }
            if (printerPaperStatus == PrinterPaperStatus.Ready) {
                // no problem.
            } else if (printerPaperStatus == PrinterPaperStatus.NearEmpty) {
                status |= (1 << 2);
            } else if (printerPaperStatus == PrinterPaperStatus.Empty) {
                status |= (1 << 3) | (1 << 2);
            } else {
                // no problem.
            }
            if (printerCoverStatus == PrinterCoverStatus.Close) {
                // no problem.
            } else if (printerCoverStatus == PrinterCoverStatus.Open) {
                status |= (1 << 29);
            } else {
                // no problem.
            }
            if (cashDrawerStatus == CashDrawerStatus.Close) {
                // no problem.
            } else if (cashDrawerStatus == CashDrawerStatus.Open) {
                status |= (1 << 26);
            } else {
                // no problem.
            }
        } else {
            status |= (1 << 27);
        }
        // %08x zero-pads to eight digits; the highest bit used is 29 (cover open, 0x20000000), so
        // the value stays positive.
        String statusString = String.format("%08x", status);

        EventNotifier statusUpdate = new EventNotifier(Event.Updated);
        statusUpdate.setText(statusString);
        handler.post(statusUpdate);
    }

    /**
     * Ignores failures once the thread has been told to stop, so closing generates no Impossible
     * event. Only the first failure posts BarcodeReaderImpossible. For WithBarcodeReader the port
     * stays open and the printer status thread keeps polling.
     */
    private void handleBarcodeReaderFailure(BarcodeReaderThread barcodeReaderThread) {
        if (barcodeReaderThread.isRunning()) {
            if (barcodeReaderStatus != BarcodeReaderStatus.Impossible) {
                barcodeReaderStatus = BarcodeReaderStatus.Impossible;

                EventNotifier eventNotifier = new EventNotifier(Event.BarcodeReaderImpossible);
                handler.post(eventNotifier);

                if (type == Type.OnlyBarcodeReader) {
                    // isAlive keeps a second close from starting while one is still in progress.
                    if (disconnectThread == null || !disconnectThread.isAlive()) {
                        disconnectThread = new DisconnectThread();
                        disconnectThread.start();
                    }
                }
            }
        }
    }

    /**
     * Retries openPort(true) about every five seconds until it succeeds, disconnect clears
     * connected, or closePort stops it.
     */
    private class ConnectThread extends Thread {
        private boolean running;

        private final int pollInterval = 100;
        private final int retryCount = 50;

        private ConnectThread() {
            super();

            running = true;
        }

        /**
         * Sleeps in 10 ms steps up to timeout and returns early once isRunning turns false, so a
         * stop request is seen within about 10 ms. Interrupts are swallowed.
         */
        private void waitWhileRunning(int timeout) {
            long startTime = System.currentTimeMillis();
            while (isRunning()) {
                if (System.currentTimeMillis() - startTime < timeout) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException interruptedException) {
                    }
                } else {
                    break;
                }
            }
        }

        synchronized void setRunning(boolean running) {
            this.running = running;
        }

        /**
         * Also false once connected is cleared, so a user disconnect stops the thread without
         * calling setRunning.
         */
        synchronized boolean isRunning() {
            return running && connected;
        }

        @Override
        public void run() {
            int retVal;

            while (isRunning()) {
                // openPort locks this same monitor again; Java monitors are reentrant, so this
                // does not deadlock.
                synchronized (StarIoExtManager.this) {
                    retVal = openPort(true);
                }
                // On success openPort has already started the polling threads, so this thread
                // ends.
                if (retVal == 0) {
                    setRunning(false);
                    break;
                }

                // Fifty waits of 100 ms give about five seconds between attempts, split up so a
                // disconnect is noticed quickly.
                for (int i = 0; i < retryCount; ++i) {
                    if (isRunning()) {
                        waitWhileRunning(pollInterval);
                    } else {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Polls status about once a second and posts one event per field that changed. It posts a
     * status update when anything changed, or at least every five minutes.
     */
    private class PrinterStatusThread extends Thread {
        private boolean running;

        private final int pollInterval = 1000;
        private final int statusIntervalMs = 300000; // 5 minute.

        private PrinterStatusThread() {
            super();

            running = true;
        }

        private void waitWhileRunning(int timeout) {
            long startTime = System.currentTimeMillis();
            while (isRunning()) {
                if (System.currentTimeMillis() - startTime < timeout) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException interruptedException) {
                    }
                } else {
                    break;
                }
            }
        }

        synchronized void setRunning(boolean running) {
            this.running = running;
        }

        synchronized boolean isRunning() {
            return running && connected;
        }

        @Override
        public void run() {
            // Marks when the last status update was posted, for the five-minute heartbeat.
            long startTime = System.currentTimeMillis();
            while (isRunning()) {
                // Holds the manager's monitor for the whole poll, so closePort cannot release the
                // port mid-read.
                synchronized (StarIoExtManager.this) {
                    boolean changed = false;
                    try {
                        // With no port nothing is read, but the heartbeat below can still post an
                        // update.
                        if (port != null) {
                            StarPrinterStatus status = port.retreiveStatus();

                            if (status.rawLength == 0) {
                                throw new StarIOPortException("Status Length is 0.");
                            }

                            // Events fire only on transitions. Because the cache starts at
                            // Invalid, the first poll after an open raises one event for each
                            // field.
                            if (!status.offline) {
                                if (printerOnlineStatus != PrinterStatus.Online) {
                                    printerOnlineStatus = PrinterStatus.Online;

                                    EventNotifier eventNotifier = new EventNotifier(Event.PrinterOnline);
                                    handler.post(eventNotifier);

                                    changed = true;
                                }
                            } else {
                                if (printerOnlineStatus != PrinterStatus.Offline) {
                                    printerOnlineStatus = PrinterStatus.Offline;

                                    EventNotifier eventNotifier = new EventNotifier(Event.PrinterOffline);
                                    handler.post(eventNotifier);

                                    changed = true;
                                }
                            }

                            // Always true here, since a zero length threw above.
                            if (status.rawLength != 0) {
                                // Empty wins over near-empty; either the inner or the outer
                                // near-empty flag yields NearEmpty.
                                if (status.receiptPaperEmpty) {
                                    if (printerPaperStatus != PrinterPaperStatus.Empty) {
                                        printerPaperStatus  = PrinterPaperStatus.Empty;

                                        EventNotifier eventNotifier = new EventNotifier(Event.PrinterPaperEmpty);
                                        handler.post(eventNotifier);

                                        changed = true;
                                    }
                                } else if (status.receiptPaperNearEmptyInner ||
                                           status.receiptPaperNearEmptyOuter) {
                                    if (printerPaperStatus != PrinterPaperStatus.NearEmpty) {
                                        printerPaperStatus = PrinterPaperStatus.NearEmpty;

                                        EventNotifier eventNotifier = new EventNotifier(Event.PrinterPaperNearEmpty);
                                        handler.post(eventNotifier);

                                        changed = true;
                                    }
                                } else {
                                    if (printerPaperStatus != PrinterPaperStatus.Ready) {
                                        printerPaperStatus = PrinterPaperStatus.Ready;

                                        EventNotifier eventNotifier = new EventNotifier(Event.PrinterPaperReady);
                                        handler.post(eventNotifier);

                                        changed = true;
                                    }
                                }

                                if (status.coverOpen) {
                                    if (printerCoverStatus != PrinterCoverStatus.Open) {
                                        printerCoverStatus = PrinterCoverStatus.Open;

                                        EventNotifier eventNotifier = new EventNotifier(Event.PrinterCoverOpen);
                                        handler.post(eventNotifier);

                                        changed = true;
                                    }
                                } else {
                                    if (printerCoverStatus != PrinterCoverStatus.Close) {
                                        printerCoverStatus = PrinterCoverStatus.Close;

                                        EventNotifier eventNotifier = new EventNotifier(Event.PrinterCoverClose);
                                        handler.post(eventNotifier);

                                        changed = true;
                                    }
                                }

                                // Example: with the default true, compulsionSwitch true reports
                                // Open; after setCashDrawerOpenActiveHigh(false), compulsionSwitch
                                // false reports Open.
                                if (status.compulsionSwitch == cashDrawerOpenActiveHigh) {
                                    if (cashDrawerStatus != CashDrawerStatus.Open) {
                                        cashDrawerStatus = CashDrawerStatus.Open;

                                        EventNotifier eventNotifier = new EventNotifier(Event.CashDrawerOpen);
                                        handler.post(eventNotifier);

                                        changed = true;
                                    }
                                } else {
                                    if (cashDrawerStatus != CashDrawerStatus.Close) {
                                        cashDrawerStatus = CashDrawerStatus.Close;

                                        EventNotifier eventNotifier = new EventNotifier(Event.CashDrawerClose);
                                        handler.post(eventNotifier);

                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                    catch (StarIOPortException e) {
                        // Reports only while still running, so errors caused by a close in
                        // progress are ignored. The first failure marks all four fields Impossible
                        // and starts an automatic close, after which ConnectThread retries.
                        if (isRunning()) {
                            if (printerOnlineStatus != PrinterStatus.Impossible) {
                                printerOnlineStatus = PrinterStatus.Impossible;
                                printerPaperStatus = PrinterPaperStatus.Impossible;
                                printerCoverStatus = PrinterCoverStatus.Impossible;
                                cashDrawerStatus = CashDrawerStatus.Impossible;

                                EventNotifier eventNotifier = new EventNotifier(Event.PrinterImpossible);
                                handler.post(eventNotifier);

                                // The close runs on another thread because closePort joins this
                                // one. That close waits for the monitor until this poll finishes.
                                if (disconnectThread == null || !disconnectThread.isAlive()) {
                                    disconnectThread = new DisconnectThread();
                                    disconnectThread.start();
                                }

                                changed = true;
                            }
                        }
                    }
                    // Forces an update every 300000 ms even when nothing changed.
                    if (System.currentTimeMillis() - startTime >= statusIntervalMs) {
                        changed = true;
                    }
                    if (changed) {
                        postStatusUpdate();
                        startTime = System.currentTimeMillis();
                    }
                }
                // Waits outside the monitor so openPort, closePort and the barcode thread can take
                // it between polls.
                waitWhileRunning(pollInterval);
            }
        }
    }

    /**
     * About every 200 ms it asks the reader for its status. When the status says data is waiting,
     * it requests the data length, reads that many bytes, and posts them as BarcodeDataReceive.
     */
    private class BarcodeReaderThread extends Thread {
        private boolean running;

        private final int pollInterval = 200;
        private final int readTimeout = 1000;
        /**
         * Replies longer than 64 KiB are not read; the buffer has 8 spare bytes beyond this cap.
         */
        private final int maxBufferSize = 64 * 1024;

        private BarcodeReaderThread() {
            super();

            running = true;
        }

        private void waitWhileRunning(int timeout) {
            long startTime = System.currentTimeMillis();
            while (isRunning()) {
                if (System.currentTimeMillis() - startTime < timeout) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException interruptedException) {
                    }
                } else {
                    break;
                }
            }
        }

        synchronized void setRunning(boolean running) {
            this.running = running;
        }

        synchronized boolean isRunning() {
            return running && connected;
        }

        @Override
        public void run() {
            // After a StarIOPortException the outer loop starts again with a fresh buffer while
            // still running; for OnlyBarcodeReader the failure also triggers a close, which ends
            // it.
            while (isRunning()) {
                byte buffer[] = new byte[maxBufferSize + 8];
                try {
                    while (true) {
                        // Waits outside the monitor, then holds it for one full request/response
                        // exchange.
                        waitWhileRunning(pollInterval);
                        if (!isRunning()) {
                            break;
                        }

                        synchronized (StarIoExtManager.this) {
                            // With no open port the inner loop ends, and the outer loop starts it
                            // again while still running.
                            if (port == null) {
                                break;
                            }

                            long startTime1 = System.currentTimeMillis();
                            // USB ports only: writes the ping, then drains replies until 100 ms
                            // pass with no new data. If draining runs past 5 s since startTime1,
                            // it throws, which reaches handleBarcodeReaderFailure.
                            if (port.getPortName().toLowerCase(Locale.ENGLISH).startsWith(USB_PREFIX)) {

                                // Ping command  0x1b 0x1e 'a' 0x00
                                byte pingCommand[] = new byte[]{0x1b, 0x1e, 'a', 0x00};
                                port.writePort(pingCommand, 0, pingCommand.length);

                                long startTime2 = System.currentTimeMillis();
                                while (true) {
                                    int numBytesRead = port.readPort(buffer, 0, buffer.length);
                                    if (numBytesRead != 0) {
                                        // Keep draining until no data arrives for 100 ms.
                                        try {
                                            Thread.sleep(10);
                                        } catch (InterruptedException interruptedException) {}
                                        startTime2 = System.currentTimeMillis();
                                    }
                                    if (100 < System.currentTimeMillis() - startTime2) {
                                        break;
                                    }
                                    if (5000 < System.currentTimeMillis() - startTime1) {
                                        throw new StarIOPortException("Error");
                                    }
                                }
                            }

                            // Discards stale input before sending the request, so the search below
                            // matches only the new reply.
                            port.readPort(buffer, 0, buffer.length);
                            byte command[] = new byte[]{0x1b, 0x1d, 'B', '1'}; // Request barcode reader status.
                            port.writePort(command, 0, command.length);

                            // The reply is the four-byte echo plus one status byte, so at least 5
                            // bytes are needed. Every offset is scanned to skip leading bytes; for
                            // example, position 7 tries offsets 0 to 2.
                            boolean found = false;
                            byte statusByte = 0;
                            int position = 0;
                            startTime1 = System.currentTimeMillis();
                            while (isRunning()) {
                                int numBytesRead = port.readPort(buffer, position, buffer.length - position);
                                position += numBytesRead;

                                if (5 <= position) {
                                    int offset;
                                    boolean matched = false;
                                    for (offset = 0; offset <= position - 5; ++offset) {
                                        if (buffer[offset] == 0x1b && buffer[offset + 1] == 0x1d && buffer[offset + 2] == 'B' && buffer[offset + 3] == 0x31) {
                                            matched = true;
                                            break;
                                        }
                                    }
                                    if (matched) {
                                        found = true;
                                        statusByte = buffer[offset + 4];
                                        break;
                                    }
                                }
                                if (found) {
                                    break;
                                }
                                // No matching reply within readTimeout (1000 ms) leaves found
                                // false, which counts as a reader failure.
                                if (System.currentTimeMillis() - startTime1 > readTimeout) {
                                    break;
                                }
                            }

                            if (found) {
                                // Bit 0x02 of the status byte selects Connect or Disconnect. Bit
                                // 0x01, tested below, triggers the data fetch.
                                if ((statusByte & 0x02) != 0) {
                                    if (barcodeReaderStatus != BarcodeReaderStatus.Connect) {
                                        barcodeReaderStatus = BarcodeReaderStatus.Connect;

                                        EventNotifier eventNotifier = new EventNotifier(Event.BarcodeReaderConnect);
                                        handler.post(eventNotifier);
                                    }
                                } else {
                                    if (barcodeReaderStatus != BarcodeReaderStatus.Disconnect) {
                                        barcodeReaderStatus = BarcodeReaderStatus.Disconnect;

                                        EventNotifier eventNotifier = new EventNotifier(Event.BarcodeReaderDisconnect);
                                        handler.post(eventNotifier);
                                    }
                                }

                                if ((statusByte & 0x01) != 0) {
                                    port.readPort(buffer, 0, buffer.length);
                                    byte command2[] = new byte[]{0x1b, 0x1d, 'B', '2'}; // Request barcode data length.
                                    port.writePort(command2, 0, command2.length);

                                    int responseLength = 0;
                                    position = 0;
                                    boolean foundStart = false;
                                    startTime1 = System.currentTimeMillis();
                                    while (isRunning()) {
                                        int numBytesRead = port.readPort(buffer, position, buffer.length - position);
                                        position += numBytesRead;
                                        // This reply is a 4-byte header followed by a 2-byte
                                        // length, so at least 6 bytes are needed. The search
                                        // gives up after readTimeout, and the next poll asks again.
                                        if (6 <= position) {
                                            int offset;
                                            boolean matched = false;
                                            for (offset = 0; offset <= position - 6; ++offset) {
                                                if (buffer[offset] == 0x1b && buffer[offset + 1] == 0x1d && buffer[offset + 2] == 'B' && buffer[offset + 3] == 0x32) {
                                                    matched = true;
                                                    break;
                                                }
                                            }
                                            if (matched) {
                                                foundStart = true;
                                                int index = offset + 4;
                                                // The length is little-endian. Example: bytes 0x0a
                                                // 0x01 give 10 + 1 × 256 = 266. The data bytes
                                                // already received then move to the buffer start; a
                                                // match at offset 0 with position 20 moves 14 bytes
                                                // and leaves position 14.
                                                responseLength = ByteUtils.toUnsignedInt(buffer[index]) + ByteUtils.toUnsignedInt(buffer[index + 1]) * 256; // Max 65535
                                                System.arraycopy(buffer, index + 2, buffer, 0, position -= (index + 2));
                                                break;
                                            }
                                        }
                                        if (foundStart) {
                                            break;
                                        }
                                        if (System.currentTimeMillis() - startTime1 > readTimeout) {
                                            break;
                                        }
                                    }
                                    // Reads until position reaches responseLength or readTimeout
                                    // passes since the header was found.
                                    if (foundStart && responseLength <= maxBufferSize) {
                                        startTime1 = System.currentTimeMillis();
                                        while (!isInterrupted()) {
                                            if (responseLength <= position) {
                                                break;
                                            } else {
                                                int numBytesRead = port.readPort(buffer, position, buffer.length - position);
                                                position += numBytesRead;
                                            }
                                            if (System.currentTimeMillis() - startTime1 > readTimeout) {
                                                break;
                                            }
                                        }

                                        // Posts the first position bytes as a fresh array.
                                        // Example: responseLength 266 with 266 bytes read posts
                                        // 266 bytes; if more than responseLength arrived, nothing
                                        // is posted.
                                        if (position <= responseLength) {
                                            byte data[] = new byte[position];
                                            System.arraycopy(buffer, 0, data, 0, data.length);

                                            EventNotifier eventNotifier = new EventNotifier(Event.BarcodeDataReceive);
                                            eventNotifier.setData(data);
                                            handler.post(eventNotifier);
                                        }
                                    }
                                }
                            } else {
                                // No status reply counts as a reader failure.
                                handleBarcodeReaderFailure(this);
                            }
                        }
                    }
                } catch (StarIOPortException e) {
                    handleBarcodeReaderFailure(this);
                }
            }
        }
    }

    /**
     * Runnable posted to the handler; it carries one Event and, for some events, a byte or text
     * payload.
     */
    private class EventNotifier implements Runnable {

        private Event event;
        private byte[] data = null;
        private String text;

        EventNotifier(Event event) {
            this.event = event;
        }

        synchronized void setData(byte[] data ) {
            // The notifier keeps its own copy, so the array it delivers is separate from the
            // caller's.
            this.data = data.clone();
        }

        synchronized byte[] getData() {
            return data;
        }

        synchronized void setText(String text ) {
            this.text = text;
        }

        synchronized String getText() {
            return text;
        }

        @Override
        public void run() {
            // Drops events once connected is false, including those queued just before a user
            // disconnect.
            if (connected == false) {
                return;
            }
            if (listener == null) {
                return;
            }

            // Holding lock keeps setListener from swapping the listener mid-call; callbacks run on
            // the handler's thread.
            synchronized (lock) {
                switch (event) {
                    case PrinterImpossible:
                        listener.onPrinterImpossible();
                        break;

                    case PrinterOnline:
                        listener.onPrinterOnline();
                        break;

                    case PrinterOffline:
                        listener.onPrinterOffline();
                        break;

                    case PrinterPaperReady:
                        listener.onPrinterPaperReady();
                        break;

                    case PrinterPaperNearEmpty:
                        listener.onPrinterPaperNearEmpty();
                        break;

                    case PrinterPaperEmpty:
                        listener.onPrinterPaperEmpty();
                        break;

                    case PrinterCoverOpen:
                        listener.onPrinterCoverOpen();
                        break;

                    case PrinterCoverClose:
                        listener.onPrinterCoverClose();
                        break;

                    case CashDrawerOpen:
                        listener.onCashDrawerOpen();
                        break;

                    case CashDrawerClose:
                        listener.onCashDrawerClose();
                        break;

                    case BarcodeReaderImpossible:
                        listener.onBarcodeReaderImpossible();
                        break;

                    case BarcodeReaderConnect:
                        listener.onBarcodeReaderConnect();
                        break;

                    case BarcodeReaderDisconnect:
                        listener.onBarcodeReaderDisconnect();
                        break;

                    // Data and status events without a payload are skipped.
                    case BarcodeDataReceive:
                        if (data != null) {
                            listener.onBarcodeDataReceive(getData());
                        }
                        break;

                    case Updated:
                        if (text != null) {
                            listener.onStatusUpdate(getText());
                        }
                        break;

                    case AccessoryConnectSuccess:
                        listener.onAccessoryConnectSuccess();
                        break;

                    case AccessoryConnectFailure:
                        listener.onAccessoryConnectFailure();
                        break;

                    case AccessoryDisconnect:
                        listener.onAccessoryDisconnect();
                        break;
                }
            }
        }
    }

    /**
     * Runs an automatic close (user false) unless a user disconnect has already cleared connected.
     */
    private class DisconnectThread extends Thread{
        @Override
        public void run() {
            if (connected == false) {
                return;
            }

            closePort(false, callbackWrapper);
        }
    }

    /**
     * May be called at any time; passing null silences all events.
     */
    public void setListener(StarIoExtManagerListener listener) {
        synchronized(lock) {
            this.listener = listener;
        }
    }
}
