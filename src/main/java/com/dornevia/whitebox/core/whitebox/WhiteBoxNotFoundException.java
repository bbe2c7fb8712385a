/*
 * Checked exception offering the four standard constructors: empty, message, cause, or message
 * with cause.
 */
package com.dornevia.whitebox.core.whitebox;

public class WhiteBoxNotFoundException extends Exception {
    public WhiteBoxNotFoundException() {
    }

    public WhiteBoxNotFoundException(String message) {
        super(message);
    }

    public WhiteBoxNotFoundException(Throwable cause) {
        super(cause);
    }

    public WhiteBoxNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
