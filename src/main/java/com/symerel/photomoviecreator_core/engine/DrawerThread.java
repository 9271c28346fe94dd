/*
 * Runs the render loop for a Drawer on its own thread. While the drawer is running, each pass asks
 * checkToDraw whether drawing may proceed; if so, it locks the surface canvas, updates animation
 * physics, draws and posts the frame. isFinish reports once the loop has ended.
 */
package com.symerel.photomoviecreator_core.engine;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

import com.symerel.photomoviecreator_core.utils.CommonUtils;

class DrawerThread extends Thread {
    private static final String TAG = "DrawerThread";
    private boolean mFinish = false;
    private Drawer mDrawer;
    private SurfaceHolder mSurfaceHolder;

    public DrawerThread(SurfaceHolder holder, Drawer drawer) {
        super("DrawerThread");
        mDrawer = drawer;
        mSurfaceHolder = holder;
    }

    public void run() {
        while ((mDrawer != null) && (mDrawer.isRunning())) {
            Canvas c = null;
            // When checkToDraw returns false, the loop goes straight back to check again without
            // locking the canvas.
            if(mDrawer!= null && mDrawer.checkToDraw()) {
                try {
                    // lockCanvas returns null when the surface is not available; the frame is then
                    // skipped but the loop continues.
                    c = mSurfaceHolder.lockCanvas();
                    synchronized (mSurfaceHolder) {
                        if (mDrawer != null) {
                            mDrawer.updatePhysics();
                        }
                        if (mDrawer != null) {
                            if (c != null) {
                                mDrawer.onDraw(c);
                            }
                        }
                    }
                } finally {
                    if (c != null) {
                        // Don't leave the surface in an inconsistent state
                        mSurfaceHolder.unlockCanvasAndPost(c);
                    }
                }
            }

        }
        mFinish = true;
        CommonUtils.logError(TAG, "Method [run] ends");
    }

    public SurfaceHolder getSurfaceHolder() {
        return mSurfaceHolder;
    }

    public boolean isFinish() {
        return mFinish;
    }
}
