/*
 * Keeps process-wide state for the app: when Android creates it, it stores the application
 * context, display density and default movie text size in static fields that any code can read
 * through static getters. It also holds a synchronized registry that maps names to weak references
 * of contexts, and a single shared Toast that is reused for messages. The static getters and
 * makeToastMessage rely on onCreate having run first, since until then the static fields hold
 * their defaults.
 */
package com.symerel.photomoviecreator_core.application;

import android.app.Application;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.service.PiCsService;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class PhotoMovieApplication extends Application {

    private final String TAG = "App";
    /**
     * A single Toast shared by all callers, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private static Toast mToast;
    private static Context sContext = null;
    private static float sDensity;
    private static int sDefaultMovieFontSize;
    public static PiCsService mPiCsService;

    /**
     * Maintains a map of active objects.
     */
    private HashMap<String, WeakReference<Context>> contextObjects;

    public PhotoMovieApplication() {
        super();

        contextObjects = new HashMap<String, WeakReference<Context>>();
    }

    /**
     * Throws instead of returning null when called before onCreate has stored the application
     * context.
     */
    public static Context getPopupCameraAppContext() {
        if (sContext == null) {
            throw new NullPointerException("The context of our application is null!");
        } else {
            return sContext;
        }
    }

    public static float getDensity() {
        return sDensity;
    }

    public static int getDefaultMovieFontSize() {
        return sDefaultMovieFontSize;
    }

    /**
     * An entry whose context has been garbage collected is removed here, so later lookups for that
     * name return null, the same as for a name that was never registered.
     */
    public synchronized Context getActiveContext(String name) {
        WeakReference<Context> weakRef = contextObjects.get(name);

        if (weakRef == null) {
            return null;
        }

        Context context = weakRef.get();

        if (context == null) {
            contextObjects.remove(name);
        }

        return context;
    }

    /**
     * Replaces any earlier entry under the same name; the weak reference lets the context be
     * collected while still registered.
     */
    public synchronized void setActiveContext(String name, Context context) {
        WeakReference<Context> weakRef = new WeakReference<Context>(context);
        contextObjects.put(name, weakRef);
    }

    public synchronized void resetActiveContext(String name) {
        contextObjects.remove(name);
    }

    @Override
    public void onCreate() {
        Log.d(TAG, ">>> [APP] going to Create!");

        super.onCreate();

        // Until this line runs, sContext is null, so getPopupCameraAppContext throws and
        // makeToastMessage has no context to build a Toast with.
        sContext = getApplicationContext();
        sDensity = getResources().getDisplayMetrics().density;
        sDefaultMovieFontSize = getResources().getDimensionPixelSize(
                R.dimen.default_movie_text_size);
    }

    @Override
    public void onTerminate() {
        Log.d(TAG, ">>> [APP] going to Terminate!");

        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        Log.w(TAG, ">>> [APP] low in memory attend!");
        super.onLowMemory();
    }

    public void clearMemory() {

    }

    /**
     * The first call creates and shows the Toast; later calls change its text, cancel it and show
     * it again, so the newest message appears at once.
     */
    public static void makeToastMessage(String message) {
        if (mToast == null) {
            mToast = Toast.makeText(sContext, message, Toast.LENGTH_SHORT);
            mToast.show();
        } else {
            mToast.setText(message);
            mToast.cancel();
            mToast.show();
        }
    }
}
