/*
 * Carries one outcome from connection work to a CallbackWrapper. The constructor fixes the result,
 * callback and lock, and run maps the result to a ConnectResult or to onDisconnected. Holding lock
 * keeps the callback from running at the same time as other code that synchronizes on the same
 * object.
 */
package com.starmicronics.starioextension;

/**
 * Runs on the manager's handler thread and hands a connect or disconnect result to the
 * callback, holding the given lock.
 */
class ResultNotifier implements Runnable {
    enum Result {
        ConnectSuccess,
        ConnectFailure,
        ConnectFailureInUse,
        ConnectFailureInProcess,
        Disconnect,
    }

    private final Result result;
    private final CallbackWrapper callbackWrapper;
    private final Object lock;

    ResultNotifier(Result result, CallbackWrapper callbackWrapper, Object lock) {
        this.result          = result;
        this.callbackWrapper = callbackWrapper;
        this.lock            = lock;
    }

    @Override
    public void run() {
        synchronized (lock) {
            // A null result makes this switch throw NullPointerException, so no callback runs.
            switch (result) {
                case ConnectSuccess:
                    callbackWrapper.onConnected(IConnectionCallback.ConnectResult.Success);
                    break;

                case ConnectFailure:
                    callbackWrapper.onConnected(IConnectionCallback.ConnectResult.Failure);
                    break;

                case ConnectFailureInUse:
                    callbackWrapper.onConnected(IConnectionCallback.ConnectResult.FailureInUse);
                    break;

                case ConnectFailureInProcess:
                    callbackWrapper.onConnected(IConnectionCallback.ConnectResult.FailureInProcess);
                    break;

                case Disconnect:
                    callbackWrapper.onDisconnected();
                    break;
            }
        }
    }
}
