/*
 * Declares the callbacks through which Drawer reads the playback timeline and play state, and
 * through which it reports waiting, finished animations and surface creation back to the player.
 */
package com.symerel.photomoviecreator_core.engine;

import java.util.ArrayList;

public interface EngineListener {

    void onStartNewActivity(int play);

    void addState(int playState);

    void removeState(int loadstate);

    long getDuration();

    long getCurrentOffset();

    void onPlay();

    void onPause();

    void onHoldController(boolean isHold);

    void onRestart();

    boolean isPlaying();

    long getStartPlayTime();

    long getStartPauseTime();

    void releaseBitmap(String path);

    void onWaittingDownload();

    void onWaittingDecode();

    void onFinishAnimation(Integer object);

    boolean isWaitingDownload();

    boolean isWaitingDecode();

    void onNotWaitDownloadOrDecode();

    /**
     * Indexed by animation position; values of zero or more index the download status list, and
     * Drawer handles -3 and -4 specially.
     */
    ArrayList<Integer> getPhotoIndex();

    boolean isFinish();

    boolean getPreviousState();

    void onDrawerCreated(boolean firstCreated);

    boolean isSeeking();

    void onChangeNormalMode();

    boolean isNotWaitingDownloadOrDecode();

    void continueDownload();

    void onStartTracking();

    void onStopTracking(long offset);

    void setCurrentOffset(long currentOffset);

}
