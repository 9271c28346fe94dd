package com.symerel.photomoviecreator_core.exception;

/**
 * Thrown when a server answers with an error. The message is the one given by the server.
 */
public class ServerException extends Exception {

    public ServerException() {
        super();
    }

    public ServerException(String message) {
        super(message);
    }
}
