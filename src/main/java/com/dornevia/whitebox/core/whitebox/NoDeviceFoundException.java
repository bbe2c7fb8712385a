/*
 * Checked exception whose constructors pass an optional message and cause straight to Exception,
 * with no added state.
 */
package com.dornevia.whitebox.core.whitebox;

public class NoDeviceFoundException extends Exception {
    public NoDeviceFoundException() {
        super();
    }

    public NoDeviceFoundException(String message) {
        super(message);
    }

    public NoDeviceFoundException(Throwable throwable) {
        super(throwable);
    }

    public NoDeviceFoundException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
