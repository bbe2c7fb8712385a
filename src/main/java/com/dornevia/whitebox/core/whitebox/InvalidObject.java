/*
 * Checked exception whose constructors pass an optional message and cause straight to Exception.
 */
package com.dornevia.whitebox.core.whitebox;

public class InvalidObject extends Exception {
    public InvalidObject() {
        super();
    }

    public InvalidObject(String message) {
        super(message);
    }

    public InvalidObject(Throwable throwable) {
        super(throwable);
    }

    public InvalidObject(String message, Throwable throwable) {
        super(message, throwable);
    }
}
