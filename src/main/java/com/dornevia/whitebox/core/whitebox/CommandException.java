package com.dornevia.whitebox.core.whitebox;

/**
 * Raised when a command sent to the WhiteBox fails or is answered with an error
 */
public class CommandException extends Exception {

    public CommandException() {
        super();
    }

    public CommandException(String message) {
        super(message);
    }

    public CommandException(Throwable cause) {
        super(cause);
    }
}
