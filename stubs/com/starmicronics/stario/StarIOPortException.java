// Stand-in for the printer maker's port library, which can't be had here: the port error.
package com.starmicronics.stario;

public class StarIOPortException extends Exception {
    private final int errorCode;

    public StarIOPortException(String message) {
        this(message, 0);
    }

    public StarIOPortException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    /** -100 when another holder has the port, else 0. */
    public int getErrorCode() {
        return errorCode;
    }
}
