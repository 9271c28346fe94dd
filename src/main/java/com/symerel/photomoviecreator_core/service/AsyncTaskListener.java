package com.symerel.photomoviecreator_core.service;

import com.symerel.photomoviecreator_core.models.Result;

/**
 * Interface for task asynchronous.
 *
 */
public interface AsyncTaskListener {
    /**
     * handle task complete notification
     * @param result - result of task
     */
    void onNotify(Result result);
}
