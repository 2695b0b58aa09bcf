/*
 * Adapts one connect result to whichever callback was given. The boolean form gets true only for
 * Success, so FailureInUse and FailureInProcess both arrive as false. A null callback leaves both
 * fields null, and every call then does nothing.
 */
package com.starmicronics.starioextension;

/**
 * Holds either form of connection callback and hands a result to the one it holds.
 */
class CallbackWrapper {
    private ConnectionCallback connectionCallback = null;
    private IConnectionCallback iConnectionCallback = null;

    CallbackWrapper(ConnectionCallback callback) {
        this.connectionCallback = callback;
    }

    CallbackWrapper(IConnectionCallback callback) {
        this.iConnectionCallback = callback;
    }

    void onConnected(IConnectionCallback.ConnectResult connectResult) {
        if (connectionCallback != null) {
            connectionCallback.onConnected(connectResult == IConnectionCallback.ConnectResult.Success);
        }
        if (iConnectionCallback != null) {
            iConnectionCallback.onConnected(connectResult);
        }
    }

    void onDisconnected() {
        if (connectionCallback != null) {
            connectionCallback.onDisconnected();
        }
        if (iConnectionCallback != null) {
            iConnectionCallback.onDisconnected();
        }
    }
}
