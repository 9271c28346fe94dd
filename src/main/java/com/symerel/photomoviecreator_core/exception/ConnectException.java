package com.symerel.photomoviecreator_core.exception;

/**
 * Thrown when a server can not be reached (no network, time out, ...).
 */
public class ConnectException extends Exception {

    public ConnectException() {
        super();
    }

    public ConnectException(String message) {
        super(message);
    }
}
