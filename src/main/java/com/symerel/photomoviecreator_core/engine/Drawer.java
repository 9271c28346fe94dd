/*
 * Plays a photo movie on an Android surface by drawing the movie's list of animations against a
 * timeline supplied by an EngineListener. startPlay creates a DrawerThread, which on each pass
 * calls checkToDraw, then updatePhysics, then onDraw. checkToDraw holds drawing back until the
 * photos of the active animations are downloaded and decoded. Once they are, it updates a window
 * of animation positions, from mFirstInvisiblePos to mLastInvisiblePos, by retiring finished
 * animations and starting those that reach the current offset. Seeking, reset and restart rebuild
 * that window, and the listener's photo index list maps each animation position to a photo index
 * checked against the shared download status list.
 */
package com.symerel.photomoviecreator_core.engine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.symerel.photomoviecreator_core.engine.animation.Animation;
import com.symerel.photomoviecreator_core.models.DatabaseMoviePhotoData;
import com.symerel.photomoviecreator_core.models.Movie;
import com.symerel.photomoviecreator_core.utils.CommonUtils;

import java.util.ArrayList;

public class Drawer extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "Drawer";
    /**
     * Cleared after the first surfaceCreated, so the listener can tell the first creation from
     * later ones.
     */
    private boolean mIsTheFirstCreated = true;
    /**
     * Together with mLastInvisiblePos, bounds the inclusive range of animation positions that are
     * updated, drawn and checked; seekMovie can store -1 here, which the loops guard against with
     * their i >= 0 checks.
     */
    private int mFirstInvisiblePos = 0;
    private int mLastInvisiblePos = 0;
    private EngineListener mCommunicator;
    /**
     * Read by DrawerThread on each pass; setting it false ends that thread's loop.
     */
    private boolean mIsRunning = false;
    private Movie mMovie;
    /**
     * Download flags indexed by photo index, not by animation position; the list passed to the
     * constructor is kept by reference.
     */
    private ArrayList<Boolean> mStatus;
    /**
     * Created by startPlay only when null, and set back to null on surface creation, pause or quit
     * so that the next startPlay starts a new thread.
     */
    private DrawerThread mDrawerThread;

    public Drawer(Context context, DatabaseMoviePhotoData moviePhotoData, Movie movie,
            ArrayList<Boolean> status, EngineListener communicator) {
        super(context);
        CommonUtils.logInfo(TAG, "create Drawer");
        // Registers this view for the surface lifecycle callbacks below.
        getHolder().addCallback(this);
        setFocusable(true);

        mCommunicator = communicator;
        mStatus = status;
        mMovie = movie;

    }

    public DrawerThread getDrawerThread() {
        return mDrawerThread;
    }

    public void setDrawerThread(DrawerThread drawerThread) {
        mDrawerThread = drawerThread;
    }

    public void setRunning(boolean run) {
        mIsRunning = run;
    }

    /**
     * DrawerThread calls this directly with a canvas it has locked; it clears to black and draws
     * only running animations, so later positions in the window paint over earlier ones.
     */
    @Override
    final protected void onDraw(Canvas canvas) {
        if (isDraw()) {
            canvas.drawColor(Color.BLACK);
            // Draw the animations whose photo index is -4 first, then the remaining visible ones
            for (int i = 0; i <= mLastInvisiblePos; i++) {
                if ((i < 0) || (i > mCommunicator.getPhotoIndex().size() - 1)) {
                    return;
                } else {
                    int index = mCommunicator.getPhotoIndex().get(i);
                    if (index == -4) {
                        Animation animation = mMovie.getAnimations()
                                .get(i);
                        if (animation.isRunning()) {
                            animation.draw(canvas, this);
                        }
                    }
                }
            }
            // Bounds are rechecked in the loop condition because after a seek the window can hold
            // -1 or reach past the photo index list.
            for (int i = mFirstInvisiblePos; i <= mLastInvisiblePos && i >= 0
                    && i <= mCommunicator.getPhotoIndex().size() - 1; i++) {
                if (mCommunicator.getPhotoIndex().get(i) != -4) {
                    Animation animation = mMovie.getAnimations().get(
                            i);
                    if (animation.isRunning()) {
                        animation.draw(canvas, this);
                    }
                }
            }
        } else {
            CommonUtils.logInfo(TAG, "[isDraw] = " + isDraw());
        }
    }

    /**
     * Advances each running animation in the window to its local time, the current offset minus
     * its own start; e.g. offset 4500 and an animation starting at 3000 gets 1500.
     */
    final public void updatePhysics() {
        if (isDraw()) {
            for (int i = mFirstInvisiblePos; i <= mLastInvisiblePos && i >= 0
                    && i <= mCommunicator.getPhotoIndex().size() - 1; i++) {
                Animation transitionAnim = mMovie.getAnimations().get(
                        i);

                if (transitionAnim.isRunning()) {
                    transitionAnim.updateGraphics(this,
                            mCommunicator.getCurrentOffset()
                                    - transitionAnim
                                            .getOffsetStart());
                }
            }
        }
    }

    /**
     * Scans from startIndex and stops at the first animation whose inclusive span contains offset;
     * until one is found it keeps the first animation starting after offset, and returns -1 if the
     * list is null or nothing qualifies. E.g. spans 0–3000 and 3000–6000 with offset 4000:
     * position 0 ends too early, so position 1 is returned.
     */
    final public int findFirstVisiblePosition(int startIndex, long offset) {
        int position = -1;
        if (mMovie.getAnimations() != null) {
            for (int i = startIndex; i < mMovie.getAnimations().size(); i++) {
                Animation anim = mMovie.getAnimations().get(i);
                if (anim.getOffsetStart() <= offset) {
                    if (anim.getOffsetStart() + anim.getDuration() >= offset) {
                        position = i;
                        break;
                    }
                } else if (position == -1) {
                    position = i;
                }
            }
        }
        return position;
    }

    /**
     * Walks forward from start + 1 while animations begin strictly before offset, steps back one,
     * and returns that position if its span still reaches offset, else -1. E.g. starts 0, 3000 and
     * 6000, each lasting 3500, with start 0 and offset 3200: the walk stops at 2, steps back to 1,
     * and 6500 >= 3200 returns 1. When start is the last position it is returned without checking
     * its span; a null list or start past the end gives -1.
     */
    final public int findLastVisiblePosition(int start, long offset) {
        int position = -1;
        if ((mMovie.getAnimations() != null)
                && (mMovie.getAnimations().size() > start)) {
            if (start == mMovie.getAnimations().size() - 1) {
                return start;
            } else {
                int index = start + 1;
                Animation anim = mMovie.getAnimations().get(index);

                while ((index < mMovie.getAnimations().size())
                        && (anim.getOffsetStart() < offset)) {
                    index++;
                    if (index < mMovie.getAnimations().size()) {
                        anim = mMovie.getAnimations().get(index);
                    }
                }
                index--;
                anim = mMovie.getAnimations().get(index);
                if (anim.getOffsetStart() + anim.getDuration() >= offset) {
                    return index;
                }
            }
        }
        return position;
    }

    /**
     * Extends the window to the right with each later animation that now covers the current
     * offset, growing mLastInvisiblePos by one for each.
     */
    private void checkStartAnimations() {
        if (mMovie.getAnimations() != null) {
            // The scan below begins at mLastInvisiblePos + 1, so at the very start of playback
            // position 0 has to be checked on its own.
            if ((mFirstInvisiblePos == 0) && (mLastInvisiblePos == 0)
                    && (mCommunicator.getCurrentOffset() == 0)) {
                checkStartAnimation(0, mMovie.getAnimations().get(0),
                        mCommunicator.getCurrentOffset());
            }
            for (int i = mLastInvisiblePos + 1; (i < mMovie.getAnimations().size())
                    && (i >= 0) && (i <= mMovie.getAnimations().size()); i++) {
                Animation anim = mMovie.getAnimations().get(i);
                if (checkStartAnimation(i, anim, mCommunicator.getCurrentOffset())) {
                    mLastInvisiblePos++;
                }
            }

        }
    }

    /**
     * Sets the ready flag once offset reaches getReadyStart and the running flag once it reaches
     * getOffsetStart, in both cases only up to the inclusive end and only for animations not yet
     * finished. Returns true whenever offset lies inside the span, even for an animation already
     * finished.
     */
    private boolean checkStartAnimation(int index, Animation anim, long offset) {
        boolean isFirstVisible = false;

        if (anim == null) {
            return isFirstVisible;
        }

        if ((anim.getReadyStart() <= offset)
                && (anim.getOffsetStart() + anim.getDuration()) >= offset) {
            if (!anim.isReadyStart() && !anim.isFinish()) {
                anim.setIsReadySart(true);
            }
        }

        // If the current draw time is in this range of this animation
        if ((anim.getOffsetStart() <= offset)
                && (anim.getOffsetStart() + anim.getDuration() >= offset)) {
            if (!anim.isRunning() && !anim.isFinish()) {
                anim.setRunning(true);
            }
            isFirstVisible = true;
        }

        return isFirstVisible;
    }

    /**
     * Retires finished animations from the window: each is stopped, and when its photo index is
     * zero or more, or -3, the listener gets onFinishAnimation with its position.
     */
    private void checkFinishAnimations() {
        if (mMovie.getAnimations() != null) {
            int i = mFirstInvisiblePos;
            // Only a leading run of finished animations moves mFirstInvisiblePos forward, and the
            // last animation of the movie never advances it, so the window stays non-empty at the
            // end.
            for (i = mFirstInvisiblePos; i <= mLastInvisiblePos; i++) {
                if ((i < 0) || (i > mCommunicator.getPhotoIndex().size() - 1)) {
                    return;
                }
                Animation anim = mMovie.getAnimations().get(i);
                if (anim.isFinish()) {
                    if ((mCommunicator.getPhotoIndex().get(i) >= 0)
                            || (mCommunicator.getPhotoIndex().get(i) == -3)) {
                        mCommunicator.onFinishAnimation(i);
                    }
                    if (anim.isRunning()) {
                        anim.setRunning(false);
                        if (i < mMovie.getAnimations().size() - 1) {
                            mFirstInvisiblePos++;
                        }
                    }
                } else {
                    break;
                }
            }

            // Finished animations behind an unfinished one are still stopped and reported here,
            // but the window start stays on the unfinished one.
            if (i < mLastInvisiblePos) {
                int temp = i;
                for (i = temp; i <= mLastInvisiblePos && i >= 0
                        && i <= mCommunicator.getPhotoIndex().size() - 1; i++) {
                    Animation anim = mMovie.getAnimations().get(i);
                    if (anim.isFinish()) {
                        if ((mCommunicator.getPhotoIndex().get(i) >= 0)
                                || (mCommunicator.getPhotoIndex().get(i) == -3)) {
                            mCommunicator.onFinishAnimation(i);
                        }
                        if (anim.isRunning()) {
                            anim.setRunning(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Finishing runs first so the window start moves before new animations are appended to its
     * end.
     */
    public void checkStartAndFinishAnimations() {
        if (mMovie.getAnimations() != null) {
            checkFinishAnimations();
            checkStartAnimations();
        }
    }

    /**
     * Returns true only when the listener is set, the photo index list is non-empty, playback is
     * on and every active photo is downloaded and decoded. While waiting it reports the cause
     * through onWaittingDownload or onWaittingDecode and skips the window update, so no animation
     * starts or finishes until both checks pass.
     */
    final protected boolean checkToDraw() {
        boolean isCheckToDraw = false;
        if (mCommunicator != null) {
            if ((mCommunicator.getPhotoIndex() != null)
                    && (mCommunicator.getPhotoIndex().size() != 0)
                    // If is waiting download or wait decode, thread will not draw
                    && (mCommunicator.isPlaying())) {
                if (!isFinishDownload()) {
                    mCommunicator.onWaittingDownload();
                } else if (!isFinishDecode()) {
                    mCommunicator.onWaittingDecode();
                } else {
                    checkStartAndFinishAnimations();
                    mCommunicator.onNotWaitDownloadOrDecode();
                    isCheckToDraw = true;
                }
            }
        }

        return isCheckToDraw;
    }

    /**
     * Decoding counts as unfinished when any running, unfinished animation in the window with a
     * photo index of zero or more, or -3, has no content yet.
     */
    private boolean isFinishDecode() {
        boolean isFinishDecode = true;

        for (int i = mFirstInvisiblePos; i <= mLastInvisiblePos && i >= 0
                && i <= mCommunicator.getPhotoIndex().size() - 1; i++) {
            int index = mCommunicator.getPhotoIndex().get(i);
            Animation anim = mMovie.getAnimations().get(i);
            if (((index >= 0) || (index == -3)) && !anim.isFinish()
                    && anim.isRunning() && !anim.hasContent()) {
                isFinishDecode = false;
                break;
            }
        }

        return isFinishDecode;
    }

    /**
     * Check if all the photos in current frame are downloaded
     * 
     * @return a boolean return true if all the photos in current frame are downloaded else return false
     */
    private boolean isFinishDownload() {
        // Only non-negative photo indices are looked up, and an index outside mStatus counts as
        // downloaded.
        boolean isFinishDownload = true;
        for (int i = mFirstInvisiblePos; i <= mLastInvisiblePos && i >= 0
                && i <= mCommunicator.getPhotoIndex().size() - 1; i++) {
            int index = mCommunicator.getPhotoIndex().get(i);
            Animation anim = mMovie.getAnimations().get(i);
            if ((index >= 0) && !anim.isFinish() && anim.isRunning()) {
                if ((index < mStatus.size()) && (mStatus.get(index) == false)) {
                    isFinishDownload = false;
                    break;
                }
            }
        }
        return isFinishDownload;
    }

    /**
     * Drawing and physics updates run only while the listener reports playing and not waiting for
     * a download or a decode.
     */
    private boolean isDraw() {
        return mCommunicator.isPlaying() && !mCommunicator.isWaitingDownload()
                && !mCommunicator.isWaitingDecode();
    }

    protected final boolean isRunning() {
        return mIsRunning;
    }

    final public void reset() {
        mFirstInvisiblePos = 0;
        mLastInvisiblePos = 0;
        for (int i = 0; i < mMovie.getAnimations().size(); i++) {
            mMovie.getAnimations().get(i).reset();
        }
    }

    /**
     * Same as reset, then repositions the animations at the current offset through seekMovie when
     * playing.
     */
    final public void restart() {
        mFirstInvisiblePos = 0;
        mLastInvisiblePos = 0;
        for (int i = 0; i < mMovie.getAnimations().size(); i++) {
            mMovie.getAnimations().get(i).reset();
        }
        if (mCommunicator.isPlaying()) {
            seekMovie();
        }

    }

    /**
     * Does nothing while a thread reference exists; surfaceCreated, forcePause and quit clear it
     * so a later startPlay can start another thread.
     */
    private void createDrawerThread() {

        if (mDrawerThread == null) {
            CommonUtils.logInfo(TAG, "[createDrawerThread] starts");
            mDrawerThread = new DrawerThread(getHolder(), this);
            mDrawerThread.start();
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {


    }

    /**
     * Marks the drawer running and tells the listener whether this is the first surface created
     * for this view; the thread reference is cleared so the next startPlay creates a new thread.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        CommonUtils.logError(TAG, "xxxxx: [surfaceCreated]!!");
        mIsRunning = true;
        if (mCommunicator != null) {
            mCommunicator.onDrawerCreated(mIsTheFirstCreated);
        }
        if (mIsTheFirstCreated) {
            mIsTheFirstCreated = false;
        }
        mDrawerThread = null;
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        CommonUtils.logError(TAG, "****************surfaceDestroyed");
    }

    /**
     * Recycles every animation and stops the drawing loop, which exits on its next check of
     * isRunning.
     */
    public void forcePause() {
        if ((mMovie != null) && (mMovie.getAnimations() != null)) {
            for (int i = 0; i < mMovie.getAnimations().size(); i++) {
                if (mMovie.getAnimations().get(i) != null) {
                    mMovie.getAnimations().get(i).recycle();
                }
            }
        }
        mIsRunning = false;
        if (mDrawerThread != null) {
            mDrawerThread = null;
        }
    }

    /**
     * Releases the same resources as forcePause and stops the loop the same way.
     */
    public void quit() {
        if ((mMovie != null) && (mMovie.getAnimations() != null)) {
            for (int i = 0; i < mMovie.getAnimations().size(); i++) {
                if (mMovie.getAnimations().get(i) != null) {
                    mMovie.getAnimations().get(i).recycle();
                }
            }
        }
        if (mStatus != null) {
        }

        mIsRunning = false;
        if (mDrawerThread != null) {
            mDrawerThread = null;
        }
    }

    /**
     * Sums durations from position 0 rather than using offset starts: returns the first position
     * whose cumulative end exceeds the current offset, or the last position if none does, and -1
     * for a null or empty list. E.g. durations 3000, 4000 and 5000 with offset 5000: 3000 is not
     * past 5000 but 7000 is, giving 1.
     */
    final public int getAnimationIndex() {
        int index = -1;
        if ((mMovie.getAnimations() != null)
                && (mMovie.getAnimations().size() != 0)) {
            long startTime = mMovie.getAnimations().get(0).getDuration();
            for (int i = 1; i < mMovie.getAnimations().size(); i++) {
                if (startTime > mCommunicator.getCurrentOffset()) {
                    index = i - 1;
                    break;
                }
                startTime += mMovie.getAnimations().get(i).getDuration();
            }
            if (index == -1) {
                index = mMovie.getAnimations().size() - 1;
            }
        }
        return index;
    }

    /**
     * Get the position of a photo that need to download to play movie smoothly
     * 
     * @return the position of a photo that need to download to play movie smoothly
     */
    final public int getPhotoNeedToDownload() {
        // Returns the photo index of the first animation with a non-negative photo index whose
        // span holds the current offset, start excluded and end included. With no match, the value
        // left is the photo index of the last animation, which can be negative; an empty list
        // gives 0.
        int position = 0;

        if (mMovie.getAnimations() != null
                && (mMovie.getAnimations().size() != 0)) {
            mMovie.getAnimations().get(0).getOffsetStart();

            // Check with all animations
            for (int i = 0; i < mMovie.getAnimations().size(); i++) {
                long offsetStart = mMovie.getAnimations().get(i)
                        .getOffsetStart();
                long offsetEnd = offsetStart + mMovie.getAnimations().get(i).getDuration();
                position = mCommunicator.getPhotoIndex().get(i);
                if ((position >= 0) && (offsetStart < mCommunicator.getCurrentOffset())
                        && (offsetEnd >= mCommunicator.getCurrentOffset())) {
                    // Stop at the first photo playing at the current offset
                    break;
                }
            }
        }

        return position;
    }

    /**
     * Get the item need to decode. The item in first visible position is not always has current
     * offset between offset start and offset end. So check with all animations
     * 
     * @return int the item need to decode
     */
    final public int getItemNeedDecodeNow(long startOffsetTimeline) {
        // Unlike getPhotoNeedToDownload, this returns an animation position and also counts photo
        // index -3; if no animation spans startOffsetTimeline, the loop ends at the list size, one
        // past the last position.
        int position = 0;

        if ((mMovie.getAnimations() != null)
                && (mMovie.getAnimations().size() != 0)) {
            mMovie.getAnimations().get(0).getOffsetStart();

            int i;
            for (i = 0; i < mMovie.getAnimations().size(); i++) {
                long offsetStart = mMovie.getAnimations().get(i)
                        .getOffsetStart();
                long offsetEnd = offsetStart + mMovie.getAnimations().get(i).getDuration();
                int index = mCommunicator.getPhotoIndex().get(i);
                if (((index >= 0) || (index == -3))
                        && (offsetStart < startOffsetTimeline) && (offsetEnd >= startOffsetTimeline)) {
                    break;
                }
            }
            position = i;
        }

        return position;

    }

    /**
     * Get the number of photo appear in the movie
     * 
     * @return number of photo appear in the movie
     */
    final public int getNumberPhotos() {

        return (mMovie.getAnimations() != null) ? mMovie.getAnimations().size() : 0;
    }

    /**
     * Get the downloading state of a photo
     * 
     * @param id: the id of photo.
     * @return Downloading state of the corresponding photo is mark the right position
     */
    final public boolean getDownloadState(int id) {
        // An id outside the photo index list reads as not downloaded, while a position whose photo
        // index is negative or beyond mStatus reads as downloaded.
        boolean downloadState = false;

        if ((mCommunicator.getPhotoIndex() != null) && (id >= 0)
                && (id < mCommunicator.getPhotoIndex().size())) {
            int index = mCommunicator.getPhotoIndex().get(id);
            if ((index >= 0) && (index < mStatus.size())) {
                downloadState = mStatus.get(index);
            } else {
                downloadState = true;
            }
        }
        return downloadState;
    }

    /**
     * Use this method to pass to right seek time to reset some animation parameters.
     */
    final public void seekMovie() {
        CommonUtils.logInfo(TAG, "Method [seekMovie] stars");

        if ((mMovie.getAnimations() == null)
                || (mMovie.getAnimations().size() == 0)) {
            CommonUtils.logDebug(TAG,
                    "mMovie.getAnimations() == null || mMovie.getAnimations().size() == 0");
            return;
        }
        // Every animation is reset first so those outside the new window keep no state from before
        // the seek.
        for (int i = 0; i < mMovie.getAnimations().size(); i++) {
            mMovie.getAnimations().get(i).reset();
        }

        CommonUtils.logDebug(
                TAG + "[seekMovie]",
                "Current: " + mCommunicator.getCurrentOffset() + ", Duration:"
                        + mCommunicator.getDuration());

        CommonUtils.logDebug(TAG, "[seekMovie]: currentOffset ="
                + mCommunicator.getCurrentOffset());
        // Rebuilds the window at the current offset; if no position is found, -1 is stored and
        // mLastInvisiblePos and the seek loop are left untouched.
        mFirstInvisiblePos = findFirstVisiblePosition(0,
                mCommunicator.getCurrentOffset());
        CommonUtils.logDebug(TAG, "[seekMovie]: mFirstInvisiblePos = "
                + mFirstInvisiblePos);
        if (mFirstInvisiblePos >= 0) {
            mLastInvisiblePos = findLastVisiblePosition(mFirstInvisiblePos,
                    mCommunicator.getCurrentOffset());
            CommonUtils.logDebug(TAG, "[seekMovie]: mLastInvisiblePos = "
                    + mLastInvisiblePos);
            for (int i = mFirstInvisiblePos; i <= mLastInvisiblePos; i++) {
                Animation animation = mMovie.getAnimations().get(i);
                // Each animation in the window is moved to its local time, the current offset
                // minus its start.
                animation.seekToTimeOffset(mCommunicator.getCurrentOffset()
                        - animation.getOffsetStart(), this);
            }
            CommonUtils.logInfo(TAG, "Method [seekMovie] ends");
        }

    }

    /**
     * Get the last offset has photo is downloaded start from currentPos
     * 
     * @param currentPos
     * @return the offset time last downloaded start from currentPos
     */
    final public long getLastOffsetDownloaded(int currentPos) {
        // Extends from currentPos through consecutive downloaded positions, keeping the latest end
        // time seen, then clamps it to the start of the first position not downloaded. If every
        // remaining position is downloaded, the full movie duration is returned, and invalid input
        // returns 0. E.g. spans 0–3500, 3000–6500 and 6000–9000 with only the last missing: the
        // latest end, 6500, is cut back to 6000.
        long lastOffsetDownloaded = 0;

        if ((mMovie == null) || (mMovie.getAnimations() == null) || (currentPos >= mMovie.getAnimations().size())
                || currentPos < 0) {
            return lastOffsetDownloaded;
        }

        lastOffsetDownloaded = mMovie.getAnimations().get(currentPos)
                .getOffsetStart();

        int i = currentPos;

        for (i = currentPos; (i < mMovie.getAnimations().size())
                & getDownloadState(i); i++) {
            Animation animation = mMovie.getAnimations().get(i);
            if (animation.getOffsetStart() + animation.getDuration() > lastOffsetDownloaded) {
                lastOffsetDownloaded = animation.getOffsetStart() + animation.getDuration();
            }
        }

        if (i < mMovie.getAnimations().size()) {
            long offsetStartCurrentI = mMovie.getAnimations().get(i)
                    .getOffsetStart();
            if (lastOffsetDownloaded > offsetStartCurrentI) {
                lastOffsetDownloaded = offsetStartCurrentI;
            }
        } else {
            lastOffsetDownloaded = mCommunicator.getDuration();
        }
        return lastOffsetDownloaded;
    }

    public final void startPlay() {

        CommonUtils.logInfo(TAG, "[Drawer] Method [startPlay] starts");
        createDrawerThread();
    }

    /**
     * Clamps the -1 that seekMovie can store to 0.
     */
    public int getFirstVisiblePosition() {
        return (mFirstInvisiblePos >= 0) ? mFirstInvisiblePos : 0;
    }

    /**
     * photoIndex is used directly as an animation position, not looked up through the photo index
     * list.
     */
    public void releaseBitmap(Integer photoIndex) {
        if ((mMovie != null) && (mMovie.getAnimations().get(photoIndex) != null)) {
            mMovie.getAnimations().get(photoIndex).recycle();
        }
    }

}
