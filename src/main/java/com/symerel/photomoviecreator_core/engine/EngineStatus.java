/*
 * Keeps the playback state of the photo movie engine: a bit mask of play, download-wait, seek and
 * decode-wait flags, the current time offset, and the wall-clock marks used to rebuild that offset
 * after pauses. Callers pair the methods, e.g. startTracking before stopTracking and forcePause
 * before restartAfterForcePause, because each second call reads a flag the first one saved. Times
 * come from AnimationUtils.currentAnimationTimeMillis, and the start time is kept as "now minus
 * offset" so that elapsed time equals the offset again after resuming. init must run before quit,
 * since quit clears the index list it creates.
 */
package com.symerel.photomoviecreator_core.engine;

import android.view.animation.AnimationUtils;

import java.util.ArrayList;

public class EngineStatus {
	private ArrayList<Integer> mPhotosIndex;
	/**
	 * Bit mask of the states listed above isPlaying; the helper methods set and clear single bits
	 * so that the flags combine independently.
	 */
	private int mPlayState = 0;
	private boolean mIsEnd = false;
	private long mCurrentOffset = 0;
	private boolean mIsFinish = false;
	private long mDuration = 0;
	private boolean mIsRepeat = false;
	/**
	 * -1 means no pause is being timed.
	 */
	private long mStartPauseTime = -1;
	/**
	 * -1 means playback has not started, so play takes the current time as the start instead of
	 * subtracting the offset.
	 */
	private long mStartPlayTime = -1;
	private boolean mIsPlayStateBeforeSeek = false;
	/**
	 * Starts true, so without an earlier forcePause a reset after a template or photo change
	 * leaves the movie playing.
	 */
	private boolean mPreviousPlayState = true;
	private boolean mValidTemplate = false;
	private boolean mIsForcePause = false;
	private boolean mIsFinishParsingTemplate = false;
	private boolean mIsFinishCreatedMovie = false;
	private boolean mCanStartNewEngine = true;
	private boolean mIsCreatePhotoMovieFinish = false;

	public boolean isFinishCreatedMovie() {
		return mIsFinishCreatedMovie;
	}

	public void setIsFinishCreatedMovie(boolean mIsFinishCreatedMovie) {
		this.mIsFinishCreatedMovie = mIsFinishCreatedMovie;
	}

	public boolean isIsFinishParsingTemplate() {
		return mIsFinishParsingTemplate;
	}

	public void setIsFinishParsingTemplate(boolean mIsFinishParsingTemplate) {
		this.mIsFinishParsingTemplate = mIsFinishParsingTemplate;
	}

	public boolean isCreatePhotoMovieFinish() {
		return mIsCreatePhotoMovieFinish;
	}

	public void setIsCreatePhotoMovieFinish(boolean mIsCreatePhotoMovieFinish) {
		this.mIsCreatePhotoMovieFinish = mIsCreatePhotoMovieFinish;
	}

	public boolean isIsForcePause() {
		return mIsForcePause;
	}

	public void setIsForcePause(boolean mIsForcePause) {
		this.mIsForcePause = mIsForcePause;
	}

	public boolean isValidTemplate() {
		return mValidTemplate;
	}

	public void setValidTemplate(boolean valid) {
		this.mValidTemplate = valid;
	}

	public ArrayList<Integer> getPhotosIndex() {
		return mPhotosIndex;
	}

	public void setPhotosIndex(ArrayList<Integer> mPhotosIndex) {
		this.mPhotosIndex = mPhotosIndex;
	}

	public int getPlayState() {
		return mPlayState;
	}

	public void setPlayState(int mPlayState) {
		this.mPlayState = mPlayState;
	}

	public boolean isEnd() {
		return mIsEnd;
	}

	public void setIsEnd(boolean mIsEnd) {
		this.mIsEnd = mIsEnd;
	}

	public long getCurrentOffset() {
		return mCurrentOffset;
	}

	public void setCurrentOffset(long mTimesLoop) {
		this.mCurrentOffset = mTimesLoop;
	}

	public boolean isIsFinish() {
		return mIsFinish;
	}

	public void setIsFinish(boolean mIsFinish) {
		this.mIsFinish = mIsFinish;
	}

	public long getDuration() {
		return mDuration;
	}

	public void setDuration(long mDuration) {
		this.mDuration = mDuration;
	}

	public boolean isRepeat() {
		return mIsRepeat;
	}

	public void setIsRepeat(boolean mIsRepeat) {
		this.mIsRepeat = mIsRepeat;
	}

	public long getStartPauseTime() {
		return mStartPauseTime;
	}

	public void setStartPauseTime(long mStartPauseTime) {
		this.mStartPauseTime = mStartPauseTime;
	}

	public long getStartPlayTime() {
		return mStartPlayTime;
	}

	public void setStartPlayTime(long mStartPlayTime) {
		this.mStartPlayTime = mStartPlayTime;
	}

	public boolean isPlayStateBeforeSeek() {
		return mIsPlayStateBeforeSeek;
	}

	public void setIsPlayStateBeforeSeek(boolean mIsPlayStateBeforeSeek) {
		this.mIsPlayStateBeforeSeek = mIsPlayStateBeforeSeek;
	}

	public boolean isPreviousPlayState() {
		return mPreviousPlayState;
	}

	public void setPreviousPlayState(boolean mPreviousPlayState) {
		this.mPreviousPlayState = mPreviousPlayState;
	}

	public boolean canStartNewEngine() {
		return mCanStartNewEngine;
	}

	public void setCanStartNewEngine(boolean canStartNewEngine) {
		this.mCanStartNewEngine = canStartNewEngine;
	}

	// play state bits: 1 = playing, 2 = waiting download, 4 = seeking, 8 = waiting decode
	public boolean isPlaying() {
		return ((mPlayState & 1) == 1);
	}

	public boolean isSeeking() {
		return ((mPlayState & 4) == 4);
	}

	public boolean isWaitingDownload() {
		return ((mPlayState & 2) == 2);
	}

	public boolean isWaitingDecode() {
		return ((mPlayState & 8) == 8);
	}

	/**
	 * True only while the play bit is set and the offset has reached the duration, so a paused
	 * movie at its end does not count as finished.
	 */
	public boolean isFinish() {
		return mCurrentOffset >= mDuration && isPlaying();
	}

	/**
	 * Rewinds to zero; without repeat it stops and clears the start time, with repeat it keeps
	 * playing from the current time, since the offset is already 0.
	 */
	public void restart() {
		mCurrentOffset = 0;
		mStartPauseTime = -1;
		if (!mIsRepeat) {
			mPlayState = mPlayState
					& (~1);
			mStartPlayTime = -1;
			mIsEnd = false;
		} else {
			mPlayState = mPlayState | 1;
			mStartPlayTime = AnimationUtils.currentAnimationTimeMillis()
					- mCurrentOffset;
			mIsFinish = false;
		}
	}
	/**
	 * Restores the play bit saved by forcePause and rewinds to the start with no pause or start
	 * time recorded.
	 */
	public void resetAfterChangeTemplateOrPhoto(){
		mValidTemplate = true;
		mIsFinishCreatedMovie = true;
		if (mPreviousPlayState) {
			mPlayState = (mPlayState | 1);
		} else {
			mPlayState = mPlayState
					& (~1);
		}
		mCurrentOffset = 0;
		mStartPlayTime = -1;
		mStartPauseTime = -1;
		mIsEnd = false;
	}

	public void init() {
		mPhotosIndex = new ArrayList<Integer>();
		mPlayState = 0;
		mIsEnd = false;
		mCurrentOffset = 0;
		mIsFinish = false;
		mDuration = 0;
		mStartPauseTime = -1;
		mStartPlayTime = -1;
		mIsPlayStateBeforeSeek = false;
	}

	/**
	 * Begins from offset 0 and blocks a new engine from starting until forcePause sets the flag
	 * again.
	 */
	public void startPlay() {
		mPlayState |= 1;
		mCurrentOffset = 0;
		mIsEnd = false;
		mStartPlayTime = AnimationUtils.currentAnimationTimeMillis();
		mStartPauseTime = -1;
		setCanStartNewEngine(false);
		setIsForcePause(false);
		setIsFinishCreatedMovie(true);
	}

	public void quit() {
		mPhotosIndex.clear();
	}

	/**
	 * Rebases the start time so that now minus start equals the stored offset, e.g. offset 3000 at
	 * time 10000 gives start 7000.
	 */
	public void play() {
		if (mStartPlayTime == -1) {
			mStartPlayTime = AnimationUtils.currentAnimationTimeMillis();
		} else {
			mStartPlayTime = AnimationUtils.currentAnimationTimeMillis()
					- mCurrentOffset;
		}
		mPlayState |= 1;
		mIsFinish = false;
	}

	/**
	 * Ends a seek at the given offset, rebases the start time to it and restores the play bit that
	 * startTracking saved.
	 */
	public void stopTracking(long currentOffset) {
		mPlayState &= ~4;
		this.mCurrentOffset = currentOffset;
		mStartPlayTime = AnimationUtils.currentAnimationTimeMillis()
				- mCurrentOffset;
		mIsFinish = false;
		// check state befor seek
		if (!mIsPlayStateBeforeSeek) {
			mPlayState = mPlayState
					& (~1);
		} else {
			mPlayState |= 1;
		}
	}

	/**
	 * Records whether the movie was playing before it clears the play bit, so that stopTracking
	 * can resume it after the seek.
	 */
	public void startTracking() {
		mPlayState |= 4;
		mStartPauseTime = AnimationUtils.currentAnimationTimeMillis();
		if (isPlaying()) {
			mIsPlayStateBeforeSeek = true;
		} else {
			mIsPlayStateBeforeSeek = false;
		}
		mPlayState = mPlayState
				& (~1);
	}

	/**
	 * Saves the current play bit in mPreviousPlayState for restartAfterForcePause and starts pause
	 * timing if playback had started and no pause is running.
	 */
	public void forcePause() {
		mIsForcePause = true;
		mPreviousPlayState = isPlaying();
		mIsFinishCreatedMovie = false;
		if (mStartPauseTime == -1 && mStartPlayTime > 0) {
			mStartPauseTime = AnimationUtils.currentAnimationTimeMillis();
		}
		if (mPreviousPlayState) {
			mPlayState |= 1;
		} else {
			if (isPlaying() && mStartPauseTime == -1) {
				mStartPauseTime = AnimationUtils.currentAnimationTimeMillis();
			}
			mPlayState = mPlayState
					& (~1);
		}
		mCanStartNewEngine = true;
	}

	/**
	 * Restores the saved play bit, then play or pause rebases the timing to match it.
	 */
	public void restartAfterForcePause() {
		if (mPreviousPlayState) {
			mPlayState |= 1;
		} else {
			mPlayState = mPlayState
					& (~1);
		}
		if (isPlaying()) {
			play();
		} else {
			pause();
		}
		mCanStartNewEngine = false;
		mIsFinishCreatedMovie = true;

	}

	/**
	 * Switches from download wait to decode wait; the start time is rebased to the current offset
	 * and the pause mark ends up equal to the current time.
	 */
	public void waitingDecode() {
		if (mStartPauseTime == -1) {
			mStartPauseTime = AnimationUtils.currentAnimationTimeMillis();
		}
		mPlayState = mPlayState
				& (~2);

		mStartPlayTime = AnimationUtils.currentAnimationTimeMillis()
				- mCurrentOffset;
		mStartPauseTime = mStartPlayTime + mCurrentOffset;
		mPlayState |= 8;
	}

	/**
	 * Same timing rebase as waitingDecode, but it sets the download bit and leaves the decode bit
	 * unchanged.
	 */
	public void waittingDownload() {
		if (mStartPauseTime == -1) {
			mStartPauseTime = AnimationUtils.currentAnimationTimeMillis();
		}
		mStartPlayTime = AnimationUtils.currentAnimationTimeMillis()
				- mCurrentOffset;
		mStartPauseTime = mStartPlayTime + mCurrentOffset;
		mPlayState |= 2;
	}

	public void notWaitDownloadOrDecode() {
		mPlayState = mPlayState
				& ~8;
		mPlayState = mPlayState
				& ~2;
	}

	public void pause() {
		mStartPauseTime = AnimationUtils.currentAnimationTimeMillis();
		mPlayState = mPlayState
				& (~1);
	}

	public void removePlayState() {
		mPlayState = mPlayState
				& (~1);
	}

	public void removeState(int state) {
		mPlayState = mPlayState & (~state);
	}

	public void addState(int state) {
		mPlayState = mPlayState | state;
	}

	/**
	 * The engine must stop when the template is not valid or a forced pause is active.
	 */
	public boolean mustStopEngine() {
		return (!mValidTemplate) || mIsForcePause;
	}
}
