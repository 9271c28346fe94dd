package com.symerel.photomoviecreator_core.service;

import android.os.AsyncTask;

/**
 * Base class of the background tasks run by the service.
 */
public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
