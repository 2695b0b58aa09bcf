/*
 * Both methods do nothing by default, so a subclass overrides only the one it needs.
 */
package com.starmicronics.starioextension;

/**
 * Receives the result of StarIoExtManager.connect (true on success) and disconnect.
 */
public abstract class ConnectionCallback {
    public void onConnected(boolean result) {
    }

    public void onDisconnected() {
    }
}
