package com.symerel.photomoviecreator_core.exception;

/**
 * Thrown when an operation fails for an unexpected reason (bad data, I/O failure, ...).
 */
public class UnexpectedException extends Exception {

    public UnexpectedException() {
        super();
    }
}
