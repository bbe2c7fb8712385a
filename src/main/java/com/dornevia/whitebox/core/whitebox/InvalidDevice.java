/*
 * Checked exception whose constructors pass an optional message and cause straight to Exception.
 */
package com.dornevia.whitebox.core.whitebox;

public class InvalidDevice extends Exception {
    public InvalidDevice() {
        super();
    }

    public InvalidDevice(String message) {
        super(message);
    }

    public InvalidDevice(Throwable throwable) {
        super(throwable);
    }

    public InvalidDevice(String message, Throwable throwable) {
        super(message, throwable);
    }
}
