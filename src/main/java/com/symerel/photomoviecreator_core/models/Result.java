package com.symerel.photomoviecreator_core.models;

/**
 * The result of an asynchronous task: a value, an error and the key of the request.
 */
public class Result {

    private Object mResult;
    private Error mError;
    private int mKey;

    public Object getResult() {
        return mResult;
    }

    public void setResult(Object result) {
        mResult = result;
    }

    public Error getError() {
        return mError;
    }

    public void setError(Error error) {
        mError = error;
    }

    public int getKey() {
        return mKey;
    }

    public void setKey(int key) {
        mKey = key;
    }
}
