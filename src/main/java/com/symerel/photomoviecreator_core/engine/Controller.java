/*
 * Overlay playback controller: a frame layout with a seek bar, play button, time label and editor
 * buttons that forwards each user action to an EngineListener, which owns playback and supplies
 * duration, current offset and play status. Seek bar values are offsets divided by 10, and the
 * secondary progress marks how far downloaded content reaches. View updates from the public
 * methods are posted as messages to one Handler, so they run on the looper of the thread that
 * created the controller. Browser-mode and normal-mode panels are swapped with chained slide and
 * fade animations, and browser mode is shown first after inflation.
 */
package com.symerel.photomoviecreator_core.engine;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.utils.CommonUtils;

public class Controller extends FrameLayout implements SeekBar.OnSeekBarChangeListener,
		View.OnTouchListener {
	private static final long ANIMATION_DURATION = 400;
	/**
	 * Message codes for the four play-button backgrounds; each differs from SET_UPDATE_PROGRESS
	 * (0) and SET_DISPLAY_TIME (100), so the handler's switch can tell them apart.
	 */
	private static final int P_007 = 222;
	private static final int P_007_BROWSER_MODE = 111;
	private static final int P_008 = 444;
	private static final int P_008_BROWSER_MODE = 333;
	private static final int SET_DISPLAY_TIME = 100;
	private SeekBar mSeekBar;
	private ImageButton mBtnPlay;
	private TextView mTvDisplayTime;
	private EngineListener mCommunicator;
	private String mDurationString;
	/**
	 * Chooses which of each background pair displayPlayButton posts; it is set before the panel
	 * animations start, so an icon update issued mid-transition already uses the new mode.
	 */
	private boolean mIsBrowserMode = false;
	private FrameLayout mController;
	/**
	 * Taken from the isAutomovie constructor flag; when false, clicking the browser-mode edit
	 * button does nothing.
	 */
	private boolean mCanShowController = false;
	private FrameLayout mBrowserMode;
	private FrameLayout mNormalMode;
	private AnimationSet mBrowerModeOut;
	private AnimationSet mBrowerModeIn;
	private AnimationSet mNormalModeIn;

	public Controller(Context context, EngineListener communicator,
			boolean isAutomovie) {
		super(context);
		mCanShowController = isAutomovie;
		mCommunicator = communicator;
		inflateLayout();
	}

	private void inflateLayout() {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.controller, this, true);
		mController = (FrameLayout) findViewById(R.id.controller);
		mBrowserMode = (FrameLayout) findViewById(R.id.controller_browsermode);
		mNormalMode = (FrameLayout) findViewById(R.id.controller_normalmode);
		// Browser mode is visible and normal mode gone right after inflation; showNormalMode
		// reverses this through the animation listeners.
		mBrowserMode.setVisibility(View.VISIBLE);
		mNormalMode.setVisibility(View.GONE);

		mBtnPlay = (ImageButton) findViewById(R.id.pb_btn_play);
		mTvDisplayTime = (TextView) findViewById(R.id.pb_tv_time);
		mSeekBar = (SeekBar) findViewById(R.id.pb_seek_bar);

		// The play button uses this class's onTouch, which toggles playback on release.
		mBtnPlay.setOnTouchListener(this);
		mSeekBar.setOnSeekBarChangeListener(this);

		ImageButton editTheme = (ImageButton) findViewById(R.id.btn_edit_theme);
		// The editor buttons hold the controller on press and release the hold only on cancel; on
		// release they pass an editor index to onStartNewActivity: 0 here, 1 for the title button,
		// 2 for the photos button.
		editTheme.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mCommunicator.onHoldController(true);
					break;
				case MotionEvent.ACTION_UP:
					// theme editor
					mCommunicator
							.onStartNewActivity(0);
					break;
				case MotionEvent.ACTION_CANCEL:
					mCommunicator.onHoldController(false);
					break;
				default:
					break;
				}
				// Returning false leaves the event unconsumed, so the button's own press handling
				// still runs.
				return false;
			}
		});

		ImageButton editTitle = (ImageButton) findViewById(R.id.btn_edit_title);
		editTitle.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mCommunicator.onHoldController(true);
					break;
				case MotionEvent.ACTION_UP:
					// title editor
					mCommunicator
							.onStartNewActivity(1);
					break;
				case MotionEvent.ACTION_CANCEL:
					mCommunicator.onHoldController(false);
					break;
				default:
					break;
				}
				return false;
			}
		});

		ImageButton editPhotos = (ImageButton) findViewById(R.id.btn_edit_photos);
		editPhotos.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mCommunicator.onHoldController(true);
					break;
				case MotionEvent.ACTION_UP:
					// photo editor
					mCommunicator
							.onStartNewActivity(2);
					break;
				case MotionEvent.ACTION_CANCEL:
					mCommunicator.onHoldController(false);
					break;
				default:
					break;
				}
				return false;
			}
		});

		initControllerAnimation();
	}

	private void initControllerAnimation() {
		// Slides the panel up from one of its own heights below into place over ANIMATION_DURATION
		// (400 ms); the browser slide-in uses the same path plus a fade from 0.2 to full opacity.
		Animation normalModeTranIn = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
				0f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF,
				0f);

		Animation browerModeTranIn = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
				0f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF,
				0f);
		Animation browerModeFadeIn = new AlphaAnimation(0.2f, 1.0f);

		// Slides the panel down by its own height while fading it out; fill-after keeps the slide
		// at its end position once finished.
		Animation browerModeTranOut = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
				0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
				1f);
		Animation browerModeFadeOut = new AlphaAnimation(1f, 0);

		normalModeTranIn.setDuration(ANIMATION_DURATION);
		browerModeTranOut.setDuration(ANIMATION_DURATION);
		browerModeTranIn.setDuration(ANIMATION_DURATION);
		browerModeFadeIn.setDuration(ANIMATION_DURATION);
		browerModeFadeOut.setDuration(ANIMATION_DURATION);

		normalModeTranIn.setFillAfter(true);
		browerModeTranOut.setFillAfter(true);
		browerModeTranIn.setFillAfter(true);

		mBrowerModeOut = new AnimationSet(true);
		mBrowerModeOut.addAnimation(browerModeTranOut);
		mBrowerModeOut.addAnimation(browerModeFadeOut);

		mBrowerModeIn = new AnimationSet(true);
		mBrowerModeIn.addAnimation(browerModeTranIn);
		mBrowerModeIn.addAnimation(browerModeFadeIn);

		mNormalModeIn = new AnimationSet(true);
		mNormalModeIn.addAnimation(normalModeTranIn);

		browerModeTranOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Chains the swap: once the browser panel has slid out it is hidden and the normal
				// panel slides in, so showNormalMode completes about 400 ms after it starts.
				mBrowserMode.setVisibility(View.GONE);
				mController.startAnimation(mNormalModeIn);
			}
		});

		normalModeTranIn.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// The normal panel becomes visible only when its slide-in starts, so it is never
				// seen before the browser panel has left.
				mNormalMode.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});

		browerModeTranIn.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// Re-shows the browser panel at the start of its slide-in, undoing the GONE set
				// when it last slid out.
				mBrowserMode.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});

	}

	private static final int SET_UPDATE_PROGRESS = 0;

	/**
	 * Handler() binds to the looper of the constructing thread, so every message below updates
	 * views on that thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SET_UPDATE_PROGRESS:
				// Once the listener reports the movie finished, the update is dropped and the seek
				// bar stays where it was.
				if (mCommunicator.isFinish()) {
					return;
				} else {
					updateSeekBarProcess();
					// This message does not re-post itself: each progress step needs a new post,
					// such as setUpdateSeekBarProgress, and removing queued copies turns a burst
					// of posts into a single update.
					removeMessages(SET_UPDATE_PROGRESS);
				}
				break;
			case SET_DISPLAY_TIME:
				// The current offset is read when the message is handled, not when it was posted,
				// so the label shows the latest position.
				mTvDisplayTime.setText(CommonUtils.formatTime(mCommunicator
						.getCurrentOffset()) + "/" + mDurationString);
				break;
			case P_007_BROWSER_MODE:
				mBtnPlay.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.p_007_browser_mode));
				break;
			case P_007:
				mBtnPlay.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.p_007));
				break;
			case P_008_BROWSER_MODE:
				mBtnPlay.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.p_008_browser_mode));
				break;
			case P_008:
				mBtnPlay.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.p_008));
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Init the controller for playing movie
	 */
	public final void startPlay() {
		// Needs the listener's duration to be known: the maximum becomes duration / 10 (65000
		// gives 6500), progress and buffer restart at 0, the pause icon is shown and the first
		// progress update runs 10 ms later.
		CommonUtils.logInfo("Controller",
				"[initialize]: init controller starts...");
		mSeekBar.setMax(normalizedProgress(mCommunicator.getDuration()));
		mSeekBar.setProgress(0);
		mSeekBar.setSecondaryProgress(0);
		mDurationString = CommonUtils.formatTime(mCommunicator.getDuration());
		updateDisplayTime();
		displayPlayButton(false);
		Message msg = mHandler.obtainMessage(SET_UPDATE_PROGRESS);
		mHandler.sendMessageDelayed(msg, 10);
		CommonUtils.logInfo("Controller",
				"[initialize]: init controller ends...");
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Only progress set by code counts as reaching the end; dragging the thumb to the maximum
		// does not clear the state.
		if ((progress >= seekBar.getMax()) && !fromUser) {
			// clear the playing state flag
			mCommunicator.removeState(1);
		}

		if (fromUser) {
			// Maps progress back to an offset: with max 6500, progress 3250 and duration 65000 the
			// offset is 32500, applied at once so the label follows the drag.
			long time = (long) (progress * 1f / seekBar.getMax() * mCommunicator
					.getDuration());
			mCommunicator.setCurrentOffset(time);

			updateDisplayTime();
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
		// Cancels queued progress updates so they cannot move the thumb while the user drags it.
		mHandler.removeMessages(SET_UPDATE_PROGRESS);
		if (mCommunicator != null) {
			mCommunicator.onStartTracking();
		}
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
		// Recomputes the offset from the final thumb position, as onProgressChanged does, and
		// hands it to the listener, which decides how playback resumes.
		long time = (long) (seekBar.getProgress() * 1f / seekBar.getMax() * mCommunicator
				.getDuration());
		CommonUtils.logDebug("Controller",
				"[onStopTrackingTouch] mCurrentTimeOffset = "
						+ mCommunicator.getCurrentOffset());
		mCommunicator.onStopTracking(time);
	}

	/**
	 * From the new duration, update the seek bar and display time
	 * 
	 * */
	public final void updateDuration() {
		// Unlike startPlay, this keeps the current progress and buffer values and only rescales
		// the maximum.
		mSeekBar.setMax(normalizedProgress(mCommunicator.getDuration()));
		mDurationString = CommonUtils.formatTime(mCommunicator.getDuration());
		updateDisplayTime();
	}

	/**
	 * Update new time to TimeCode
	 */
	private void updateDisplayTime() {
		// The duration string is rebuilt on every call, so a changed duration appears even without
		// updateDuration; the label itself is set later by the handler.
		mDurationString = CommonUtils.formatTime(mCommunicator.getDuration());
		mHandler.sendEmptyMessage(SET_DISPLAY_TIME);
	}

	/**
	 * Converts a time offset to a seek bar progress value.
	 */
	private int normalizedProgress(long time) {
		// Divides after the cast to int: an offset of 65000 gives 6500, and 9 gives 0.
		int newValue = ((int) time) / 10;
		return newValue;
	}

	/**
	 * Updates the download buffer shown on the seek bar and continues
	 * downloading
	 * 
	 * @param photoIndex
	 *            the index of the current downloaded image
	 * @param lastOffsetDownloaded
	 *            the offset point to the time that the photo downloaded finished
	 */
	public final void updateDownloadProgress(int photoIndex,
			long lastOffsetDownloaded) {
		// Each reported download moves the buffer mark and then asks the listener for the next
		// one, so downloading proceeds one report at a time.
		mSeekBar.setSecondaryProgress(normalizedProgress(lastOffsetDownloaded));
		mCommunicator.continueDownload();
	}

	private void play() {
		// Shows the pause icon first, then posts a progress update 10 ms later so the bar starts
		// moving.
		displayPlayButton(false);
		CommonUtils.logDebug("Controller", "[play]: status = "
				+ mCommunicator.isPlaying());

		CommonUtils.logError("Controller", "[play] mSeekBar.getProgress() = " + mSeekBar.getProgress()
				+ "; mSeekBar.getSecondaryProgress() =" +mSeekBar.getSecondaryProgress());
		
		if (mCommunicator != null) {
			mCommunicator.onPlay();
		}
		Message msg = mHandler.obtainMessage(SET_UPDATE_PROGRESS);
		mHandler.sendMessageDelayed(msg, 10);
	}

	public void pause() {
		CommonUtils.logInfo("Controller", "[pause]: starts");
		// Pausing only changes the icon and notifies the listener; progress updates stop because
		// nothing posts a new one.
		displayPlayButton(true);
		mCommunicator.onPause();
		CommonUtils.logInfo("Controller", "[pause]: ends");
	}

	public final void restart() {
		CommonUtils.logInfo("Controller", "[restart] starts...");
		mSeekBar.setProgress(0);
		updateDisplayTime();
		// When not playing, queued updates are cancelled so the bar stays at 0 under the play
		// icon; when playing, updates are scheduled again from the restarted position.
		if (!mCommunicator.isPlaying()) {
			CommonUtils.logInfo("Controller",
					"[updateSeekBarProcess] Set seekbar to 0");
			mHandler.removeMessages(SET_UPDATE_PROGRESS);
			displayPlayButton(true);
		} else {

			CommonUtils.logInfo("Controller",
					"[restart] restart with pause state");

			Message msg = mHandler.obtainMessage(SET_UPDATE_PROGRESS);
			mHandler.sendMessageDelayed(msg, 10);
			displayPlayButton(false);
			updateDisplayTime();
		}
		CommonUtils.logInfo("Controller", "[restart] ends...");
	}

	public final void changePlayState() {
		if (mCommunicator.isPlaying()) {
			pause();
		} else {
			play();
		}
	}

	public void updateSeekBarProcess() {
		// Offset over duration gives the fraction played: 16250 of 65000 is 0.25, which with max
		// 6500 sets progress 1625.
		float normalizedTime = mCommunicator.getCurrentOffset()
				/ (float) mCommunicator.getDuration();

		// A zero duration yields NaN or infinity, and both fail this range check along with any
		// fraction outside 0..1, so the bar never moves past its ends.
		if (!(normalizedTime >= 0 && normalizedTime <= 1)) {
			return;
		}

		updateDisplayTime();
		int newProcess = (int) (mSeekBar.getMax() * normalizedTime);
		mSeekBar.setProgress(newProcess);
	}

	/**
	 * 
	 * @param listener
	 */
	public final void setCommunicator(EngineListener listener) {
		mCommunicator = listener;
	}

	public final void waittingDecodeOrDownload() {
		// Only cancels queued progress updates; they resume when another method posts
		// SET_UPDATE_PROGRESS.
		mHandler.removeMessages(SET_UPDATE_PROGRESS);
	}

	public final void showBrowserMode(String title, String description,
			String owner, Drawable detailFrameDrawable, String titleFontColor,
			String descriptionFontColor, boolean isFriendMovie) {
		// The flag is set before the icon is chosen at the end, so the browser-mode backgrounds
		// are used.
		mIsBrowserMode = true;
		mController.startAnimation(mBrowerModeIn);
		// Color.parseColor throws IllegalArgumentException for a string it cannot parse, so both
		// color arguments must be valid color strings.
		mTvDisplayTime.setTextColor(Color.parseColor(titleFontColor));
		mNormalMode.setVisibility(View.GONE);

		TextView tvTitle = (TextView) findViewById(R.id.controller_movietitle);
		tvTitle.setText(title);

		TextView tvDescripton = (TextView) findViewById(R.id.controller_moviedescription);
		tvDescripton.setText(description);

		TextView tvOwner = (TextView) findViewById(R.id.controller_owner);
		tvOwner.setText(owner);

		Button buttonEdit = (Button) findViewById(R.id.controller_btn_edit);
		mBrowserMode.setBackgroundDrawable(detailFrameDrawable);
		tvTitle.setTextColor(Color.parseColor(titleFontColor));
		tvDescripton.setTextColor(Color.parseColor(descriptionFontColor));
		tvOwner.setTextColor(Color.parseColor(titleFontColor));
		// Friend movies hide the edit button; otherwise a click switches to normal mode and
		// notifies the listener, but only when mCanShowController is true.
		if (isFriendMovie) {
			buttonEdit.setVisibility(View.GONE);
		} else {
			buttonEdit.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mCanShowController) {
						showNormalMode();
						mCommunicator.onChangeNormalMode();
					}
				}
			});
		}
		if (mCommunicator.isPlaying()) {
			displayPlayButton(false);
		} else {
			displayPlayButton(true);
		}
	}

	public final void showNormalMode() {
		mIsBrowserMode = false;
		// Only the browser panel's slide-out starts here; its listener hides that panel and starts
		// the normal panel's slide-in.
		mController.startAnimation(mBrowerModeOut);
		// Normal mode resets the time label to white, whereas browser mode gives it the title
		// color.
		mTvDisplayTime.setTextColor(Color.WHITE);
		if (mCommunicator.isPlaying()) {
			displayPlayButton(false);
		} else {
			displayPlayButton(true);
		}
	}

	/**
	 * 
	 * @param isIconPlay
	 */
	private void displayPlayButton(boolean isIconPlay) {
		// Picks one of four backgrounds from the icon kind and the current mode, e.g. the play
		// icon in browser mode posts P_007_BROWSER_MODE; the handler then applies it.
		if (isIconPlay) {
			if (mIsBrowserMode) {
				mHandler.sendEmptyMessage(P_007_BROWSER_MODE);
			} else {
				mHandler.sendEmptyMessage(P_007);
			}
		} else {
			if (mIsBrowserMode) {
				mHandler.sendEmptyMessage(P_008_BROWSER_MODE);
			} else {
				mHandler.sendEmptyMessage(P_008);
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Press holds the controller and release or cancel frees it; only a release on the
			// play button toggles playback.
			mCommunicator.onHoldController(true);
			break;
		case MotionEvent.ACTION_UP:
			mCommunicator.onHoldController(false);
			if (v.equals(mBtnPlay)) {
				changePlayState();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			mCommunicator.onHoldController(false);
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * 
	 * @param controllerDrawable
	 */
	public void setNormalModeBackGround(Drawable controllerDrawable) {
		mNormalMode.setBackgroundDrawable(controllerDrawable);
	}

	/**
	 * Clear the pending controller messages and release the handler
	 */
	public void quit() {
		CommonUtils.logInfo("Controller", "[quit] starts...");
		// All six message codes are removed before the handler is dropped; after quit, no method
		// that posts or removes messages may be called, because mHandler is null.
		mHandler.removeMessages(SET_UPDATE_PROGRESS);
		mHandler.removeMessages(P_007);
		mHandler.removeMessages(P_007_BROWSER_MODE);
		mHandler.removeMessages(P_008);
		mHandler.removeMessages(P_008_BROWSER_MODE);
		mHandler.removeMessages(SET_DISPLAY_TIME);
		mHandler = null;
	}

	/**
	 * Restore the play button and the progress updates when playing resumes
	 */
	public void resumePlaying() {
		CommonUtils.logInfo("Controller", "[resumePlaying] starts...");
		// An offset of 0 means playback starts over, so the bar and label are reset first.
		if (mCommunicator.getCurrentOffset() == 0) {
			CommonUtils.logInfo("Controller", "Restart seekbar...");
			mSeekBar.setProgress(0);
			updateDisplayTime();
		}

		// The listener's previous state decides between resuming progress updates under the pause
		// icon and stopping them under the play icon.
		if (mCommunicator.getPreviousState()) {
			CommonUtils.logInfo("Controller",
					"[resumePlaying] movie not finish...");
			displayPlayButton(false);
			Message msg = mHandler.obtainMessage(SET_UPDATE_PROGRESS);
			mHandler.sendMessageDelayed(msg, 10);
		} else {
			displayPlayButton(true);
			mHandler.removeMessages(SET_UPDATE_PROGRESS);
			CommonUtils.logInfo("Controller",
					"[resumePlaying] ends...");
		}
		CommonUtils.logInfo("Controller", "[resumePlaying] ends...");
	}

	public void setUpdateSeekBarProgress() {
		// Posts one progress update after 10 ms; since the handler does not re-post, callers
		// repeat this to keep the bar moving.
		Message msg = mHandler.obtainMessage(SET_UPDATE_PROGRESS);
		mHandler.sendMessageDelayed(msg, 10);
	}

	public void updateDownloadFull() {
		// Fills the buffer mark to the end once all content is available; the check avoids setting
		// an unchanged value.
		if (mSeekBar.getSecondaryProgress() != mSeekBar.getMax()) {
			mSeekBar.setSecondaryProgress(mSeekBar.getMax());
		}
	}
}
