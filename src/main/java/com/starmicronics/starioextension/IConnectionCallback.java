/*
 * The tests get FailureInUse when another port holds the printer, and FailureInProcess when
 * connect is called while already connected.
 */
package com.starmicronics.starioextension;

/**
 * Receives the result of StarIoExtManager.connect, with the reason of a failure, and disconnect.
 */
public interface IConnectionCallback {
    enum ConnectResult {
        Success,
        Failure,
        FailureInUse,
        FailureInProcess,
    }

    void onConnected(ConnectResult connectResult);

    void onDisconnected();
}
