package com.dornevia.whitebox.core.whitebox;

/**
 * Raised when the WhiteBox connection is not configured (no address, no registration)
 */
public class ConfigurationException extends Exception {

    public ConfigurationException() {
        super();
    }

    public ConfigurationException(String message) {
        super(message);
    }
}
