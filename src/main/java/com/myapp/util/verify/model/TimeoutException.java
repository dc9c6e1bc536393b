package com.myapp.util.verify.model;

/**
 * Reported by the Verifier for an item whose check did not finish within TIMEOUT.
 */
public class TimeoutException extends Exception {

    public TimeoutException(String message) {
        super(message);
    }

    public TimeoutException(String message, Throwable cause) {
        super(message, cause);
    }
}
