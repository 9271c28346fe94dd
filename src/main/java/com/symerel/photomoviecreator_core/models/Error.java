package com.symerel.photomoviecreator_core.models;

/**
 * An error reported by a task: a code (see Constants) and a message.
 */
public class Error {

    private String mCode;
    private String mMessage;

    public String getCode() {
        return mCode;
    }

    public void setCode(String code) {
        mCode = code;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }
}
