package com.symerel.photomoviecreator_core.service;

/**
 * Status holder of an asynchronous task.
 *
 */
public class AsyncTaskStatus {
    /** Stop flag */
    public boolean mStop = false;
}
