/*
 * Groups the events into pairs or triples of opposite states for printer, paper, cover, drawer,
 * barcode reader and accessory. On top of these, onBarcodeDataReceive carries scanned bytes and
 * onStatusUpdate carries a status string.
 */
package com.starmicronics.starioextension;

/**
 * Receives the events of a StarIoExtManager on the thread that created the manager. Every
 * callback is empty, so a subclass overrides only those it needs.
 */
public abstract class StarIoExtManagerListener {
    public void onPrinterImpossible() {
    }

    public void onPrinterOnline() {
    }

    public void onPrinterOffline() {
    }

    public void onPrinterPaperReady() {
    }

    public void onPrinterPaperNearEmpty() {
    }

    public void onPrinterPaperEmpty() {
    }

    public void onPrinterCoverOpen() {
    }

    public void onPrinterCoverClose() {
    }

    public void onCashDrawerOpen() {
    }

    public void onCashDrawerClose() {
    }

    public void onBarcodeReaderImpossible() {
    }

    public void onBarcodeReaderConnect() {
    }

    public void onBarcodeReaderDisconnect() {
    }

    /**
     * In the tests, a whole 200-byte scan arrives in one call.
     */
    public void onBarcodeDataReceive(byte[] data) {
    }

    public void onStatusUpdate(String status) {
    }

    /**
     * In the tests, the accessory events follow a BT: port's printer being lost and coming back.
     */
    public void onAccessoryConnectSuccess() {
    }

    public void onAccessoryConnectFailure() {
    }

    public void onAccessoryDisconnect() {
    }
}
