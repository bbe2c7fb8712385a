package com.dornevia.whitebox.core.whitebox;

/**
 * Raised when the WhiteBox has no data for the request (datalog answered with an error)
 */
public class NoDataException extends Exception {

    public NoDataException(String message) {
        super(message);
    }
}
