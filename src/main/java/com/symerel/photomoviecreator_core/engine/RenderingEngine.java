/*
 * Drives playback of a photo movie on Android. It parses a bundled template or a saved timeline
 * into mMovie, then coordinates four parts: a Drawer view that renders the animations, an
 * EngineDownloader and a Decoder that fill shared path and ready-flag lists, a Music player for
 * background audio, and the Controller and share bar overlays. EngineStatus holds the shared play
 * state that every callback reads and updates: per-slot photo indexes, offsets and waiting flags.
 * Position i of photosIndex pairs with animation i; non-negative values are item positions, and -1
 * and -2 mark text slots. setService and setUiNotifier must be called before onDrawerCreated runs,
 * since it uses both; it parses on a worker thread and then either starts playback or hands
 * timeline photos to the UI. forcePause and restartAfterForcePause bracket leaving and returning
 * to the screen, and the save methods turn the current slots into timeline info, writing it on
 * background threads.
 */
package com.symerel.photomoviecreator_core.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.activity.EditCaptionActivity;
import com.symerel.photomoviecreator_core.activity.EditTheme01Activity;
import com.symerel.photomoviecreator_core.activity.EditTitleActivity;
import com.symerel.photomoviecreator_core.activity.NotifyScreenActivity;
import com.symerel.photomoviecreator_core.activity.ShareActivity;
import com.symerel.photomoviecreator_core.connection.AzureConnection;
import com.symerel.photomoviecreator_core.downloader.DownloadListener;
import com.symerel.photomoviecreator_core.downloader.EngineDownloader;
import com.symerel.photomoviecreator_core.downloader.ListPublicMovieDownloader;
import com.symerel.photomoviecreator_core.downloader.MovieUploader;
import com.symerel.photomoviecreator_core.exception.UnexpectedException;
import com.symerel.photomoviecreator_core.models.Account;
import com.symerel.photomoviecreator_core.models.Constants;
import com.symerel.photomoviecreator_core.models.DatabaseMoviePhotoData;
import com.symerel.photomoviecreator_core.models.Movie;
import com.symerel.photomoviecreator_core.models.Music;
import com.symerel.photomoviecreator_core.models.Photo;
import com.symerel.photomoviecreator_core.models.Template;
import com.symerel.photomoviecreator_core.service.PiCsService;
import com.symerel.photomoviecreator_core.utils.CommonUtils;
import com.symerel.photomoviecreator_core.utils.PreferenceUtils;
import com.symerel.photomoviecreator_core.xmlparser.EngineParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Random;

public class RenderingEngine implements DownloadListener, EngineListener{

	private static final String TAG = "RenderingEngine";
	private Drawer mDrawer;
	/**
	 * Drawer size cached the first time a parse or the decoder needs it; 0 means not read yet, so
	 * those paths keep re-reading mDrawer's size until both values are non-zero.
	 */
	private int DRAWER_WIDTH = 0;
	private int DRAWER_HEIGHT = 0;

	private Music mMusic;
	/**
	 * Worker objects; null means not running, which startDecoderAndDownloader checks before
	 * creating new ones and stopDecoderAndDownloader restores.
	 */
	private Decoder mDecoder;
	private EngineDownloader mDownloader;
	private Activity mActivity;
	/**
	 * Loading indicator; its visibility is only changed on the UI thread, by showProgressBar or at
	 * the end of startPlay.
	 */
	private ViewGroup mProgressBar;
	/**
	 * Bottom playback controller, the view that slides in and out with mControlerShowAni and
	 * mControlerHideAni.
	 */
	private Controller mControllerModify;
	/**
	 * Top bar inflated from controller_share with the movie title and the share button; shown and
	 * hidden together with mControllerModify.
	 */
	private FrameLayout mControllerShare;
	/**
	 * Photo data for the movie; non-negative photosIndex values are positions in it.
	 */
	private DatabaseMoviePhotoData mItems;
	/**
	 * Name given at construction; resetTitleAndDes restores the title to it, and onDrawerCreated
	 * replaces it with a date title for photos from another app.
	 */
	private String mKamaryName;
	/**
	 * True while the controller is shown; set by showController, cleared by hideController, and
	 * onHoldController only allows a hold while it is true.
	 */
	private boolean mIsDisplayController = false;
	/**
	 * Last visibility applied by showProgressBar, so UI work is only posted when the wanted state
	 * changes.
	 */
	private boolean mIsShowProgressBar = false;

	private EngineStatus mEngineStatus;

	/**
	 * One Movie instance reused across template and timeline changes; the Drawer holds the same
	 * reference, so it is updated in place rather than replaced.
	 */
	private Movie mMovie = new Movie();

	/**
	 * Static, so a single flag is shared by every engine instance; the resume branch of
	 * onDrawerCreated reads it to decide whether to restart playback and then clears it.
	 */
	public static boolean mIsPlaying = false;

	/**
	 * Parallel lists indexed by item position: local file path and ready flag per photo. The same
	 * list objects are handed to Drawer (mStatus), EngineDownloader and Decoder, so they are
	 * cleared and refilled in place, never replaced.
	 */
	private ArrayList<String> mLocalPaths;
	private ArrayList<Boolean> mStatus;
	// caption id -> position of its material
	private HashMap<String, Integer> mCapitonMaterial;		
	
	// determine to hold controller or not in while tracking seek bar
	private boolean mIsHoldController = false;
	
	/**
	 * Path of the saved timeline being played; empty or null means a fresh movie built from a
	 * randomly picked bundled template.
	 */
	private String mTimeLinePath = null;
	
	// is true if resume not form other app
	private boolean mIsAlreadyResume = false;
	
	/**
	 * Set when onStartNewActivity opens another screen; on the next non-first drawer creation it
	 * makes onDrawerCreated restart playback, and restartAfterForcePause clears it.
	 */
	private boolean mIsStartOtherActivity = false;
	
	private PiCsService mPiCsService;
	private TextView mTvMovieTitle = null;
	private RenderingEngineListener mUiNotifier;
	/**
	 * When true, showOrHideController never shows the controller, restartAfterForcePause restarts
	 * from offset 0 and showBrowserMode does not push details to the controller.
	 */
	private boolean mIsAutoMovie = false;
	private boolean mIsFromOtherApp;
	/**
	 * Set by the host when only the background music changed; the resume branch of onDrawerCreated
	 * then restarts and immediately pauses, and clears it.
	 */
	private boolean mIsOnlyChangeBgm;
	/**
	 * A stopped engine skips template parsing only when this is above zero; with zero or less,
	 * parsing still runs.
	 */
	private int mIdCreateMovie = Constants.INVALID_VALUE;
	// change style when touch share
	private Button mBtSave;
	
	// if isRepeat is true, play repeatly
	public RenderingEngine(Activity activity, String kamaryName,
			ViewGroup parentView, ViewGroup movieView,
			ViewGroup progressBar, DatabaseMoviePhotoData items,
			boolean isRepeat) {
		
		// Builds the views. The Drawer goes into movieView, and the controller and share bar go
		// into parentView, both hidden at first. isRepeat is stored in EngineStatus, and while it
		// is true the keep-screen-on flag is never added.
		mActivity = activity;
		mItems = items;
		// Starts empty; EngineParser fills it with one entry per animation when a template is
		// parsed.
		mEngineStatus = new EngineStatus();
		mEngineStatus.setPhotosIndex(new ArrayList<Integer>());
		mEngineStatus.setIsRepeat(isRepeat);

		// get progressBar
		mProgressBar = progressBar;

		mLocalPaths = new ArrayList<String>();

		// initialize localpath array list and status array list
		mStatus = new ArrayList<Boolean>();

		// The Drawer gets mStatus by reference, so it sees the ready flags that the downloader and
		// decoder set.
		mDrawer = new Drawer(mActivity.getBaseContext(), mItems, mMovie, mStatus, this);
		mDrawer.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		movieView.addView(mDrawer);

		if (mIsAutoMovie) {
			mControllerModify = new Controller(
					mActivity.getBaseContext(), this, false);
		} else {
			mControllerModify = new Controller(
					mActivity.getBaseContext(), this, true);
		}
		mControllerModify.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.BOTTOM));

		// Inserting at childCount - 1 places the controller just below the parent's last child, so
		// that child stays drawn on top.
		parentView.addView(mControllerModify, parentView.getChildCount() - 1);

		// Touches only act once the movie has been created. DOWN holds the controller; UP releases
		// it, drops any pending fade and toggles visibility. Returning false leaves the event
		// unconsumed.
		parentView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mEngineStatus != null && mEngineStatus.isCreatePhotoMovieFinish()) {

					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						onHoldController(true);
						break;
					case MotionEvent.ACTION_CANCEL:
						onHoldController(false);
						break;
					case MotionEvent.ACTION_UP:
						onHoldController(false);
						mHandler.removeMessages(FADE_OUT);
						showOrHideController();

						break;
					}
				}

				return false;
			}

		});

		// Both overlay bars start gone; showController reveals them.
		mControllerModify.setVisibility(View.GONE);

		mControllerShare = (FrameLayout) LayoutInflater.from(mActivity).inflate(R.layout.controller_share, null);
		mTvMovieTitle = (TextView) mControllerShare.findViewById(R.id.controller_tv_movie_title);
	    mKamaryName = kamaryName;
		mTvMovieTitle.setText(kamaryName);

		mControllerShare.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
		parentView.addView(mControllerShare, parentView.getChildCount() - 1);

		mControllerShare.setVisibility(View.GONE);

		// The label of this button decides what case 4 of onStartNewActivity opens; see
		// showBrowserMode and onChangeNormalMode.
		mBtSave = (Button) mControllerShare.findViewById(R.id.controller_btn_share);
		mBtSave.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// display error message if current version is free and expired. Otherwise, continue.
				if (PreferenceUtils.isFreeVersion(mActivity) && PreferenceUtils.didExpired(mActivity)) {
					// The toast is created with empty text and then given the resource string.
					Toast toast = Toast.makeText(mActivity.getBaseContext(), "", Toast.LENGTH_LONG);
					toast.setText(R.string.string_504);
					toast.show();
				} else {
					onStartNewActivity(4);
				}
			}
		});
		// A long press holds the controller so it does not fade; returning false leaves the press
		// unconsumed.
		mBtSave.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				onHoldController(true);
				return false;
			}
		});

		// The slide animations are only built for non-auto movies; showController and
		// hideController use them.
		if (!mIsAutoMovie) {
			initControllerAni();
		}
	}

	/**
	 * The show animation slides the controller up from one own height below its place (Y from 1 to
	 * 0); the hide animation slides it back down (0 to 1). Both run for
	 * SHOW_HIDE_CONTROLER_DURATION ms, and the listeners switch visibility at show start and hide
	 * end, so the view stays visible for the whole slide.
	 */
	private void initControllerAni() {
		Animation tranIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f,
				Animation.RELATIVE_TO_SELF, 0f);
		Animation tranOut = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 1f);

		tranIn.setDuration(SHOW_HIDE_CONTROLER_DURATION);
		tranOut.setDuration(SHOW_HIDE_CONTROLER_DURATION);
		// init animations
		mControlerHideAni = new AnimationSet(true);
		mControlerShowAni = new AnimationSet(true);
		mControlerShowAni.addAnimation(tranIn);
		mControlerHideAni.addAnimation(tranOut);

		mControlerShowAni.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				mControllerModify.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		
		mControlerHideAni.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				mControllerModify.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public final void onFinishDownload(Integer[] result) {
		
		// Each download callback pauses the downloader; continueDownload clears mIsPause again.
		if (mDownloader != null)
			mDownloader.mIsPause = true;
		
		if (mEngineStatus == null)
			mEngineStatus = new EngineStatus();
		
		// Progress is only pushed once the template is valid and the views exist.
		if(mEngineStatus.isValidTemplate() && mControllerModify != null && mDrawer != null)
		{
			if (result != null && result.length >0) {
				if (result[0] == -5) {

				}
				
				// Takes the last slot whose photo index equals this value; timePosition stays 0
				// when none match. Example: slots [4, -2, 7, 4] with value 4 give timePosition 3.
				int lPhotoNeedDownload = mDrawer.getPhotoNeedToDownload();
				
				int timePosition = 0;
				for(int i = 0; i < mEngineStatus.getPhotosIndex().size(); i++)
				{
					if(lPhotoNeedDownload == mEngineStatus.getPhotosIndex().get(i))
					{
						timePosition = i;
					}
				}
				
				long lastOffsetDownloaded;
				// A full download reports the whole duration as the downloaded offset; otherwise
				// the Drawer gives the offset reached at that slot.
				if ((mDownloader != null) && mDownloader.isFullDownload())
					lastOffsetDownloaded = mEngineStatus.getDuration();
				else
					lastOffsetDownloaded = mDrawer.getLastOffsetDownloaded(timePosition);
				
				CommonUtils.logError(TAG, "lastOffsetDownloaded = " + lastOffsetDownloaded);
				if (mControllerModify != null)
					mControllerModify.updateDownloadProgress(timePosition, lastOffsetDownloaded);
				
			}
		}
	}

	/**
	 * Drawer has been Created
	 * Init capture movie and display movie info view: name and description
	 */
	@Override
	public final void onDrawerCreated(final boolean isTheFirst) {

		// The work runs on a new thread; view changes inside are posted with runOnUiThread or
		// passed to mUiNotifier.
		CommonUtils.logInfo(TAG, "[onDrawerCreated]: starts...");
		Thread createCaptureThread = new Thread("onDrawerCreated") {

			@Override
			public void run() {
				super.run();
				InputStream inputStream = null;

				try {
					// Clears the parser's force-pause flag set by forcePause so parsing runs
					// normally.
					EngineParser.setForcePauseStatus(false);
					// TEMPLATE CREATED IN THE FIRST TIME
					if(isTheFirst)
					{
						AssetManager assetManager = mActivity.getBaseContext().getAssets();

						String nameOfTemplate = null;
						// get timeline for case edit
						// if timepath is invalid get default template
						// invalid in case free version or err
						ArrayList<Photo> mMoviePolls = null;
						// With no timeline, one template is picked at random: the comma list from
						// preferences in the free version, otherwise every entry of the PCTX asset
						// folder. Example: "a,b,c" gives three ids, nextInt(3) returns 0 to 2, and
						// 1 opens "PCTX/b".
						if (TextUtils.isEmpty(mTimeLinePath)) {
							CommonUtils.logError(TAG, "[onDrawCreated] start from photo");

							String[] templateId = null;
							if (PreferenceUtils.isFreeVersion(mActivity.getBaseContext())) {
								String templates = PreferenceUtils.getAllowedTemplates(mActivity.getBaseContext());
								if (!TextUtils.isEmpty(templates)) {
									templateId = templates.split(",");
								}
							} else {
								templateId = assetManager.list("PCTX");
							}
							Random ran = new Random();
							int index = ran.nextInt(templateId.length);
							nameOfTemplate = "PCTX/" + templateId[index];
							inputStream = assetManager.open(nameOfTemplate);
						} else {
							// A timeline file is parsed instead, and its photos are collected into
							// mMoviePolls, which later routes to the createMoviePhoto path instead
							// of direct play.
							File mTimeLineFile = new File(mTimeLinePath);
							nameOfTemplate = mTimeLinePath;
							inputStream = new FileInputStream(mTimeLineFile);

							mMoviePolls = new ArrayList<Photo>();
						}

						// Marked valid before parsing; each catch at the end resets it to false.
						mEngineStatus.setValidTemplate(true);
						// avoid parse template when stop engine
						
						if (mIdCreateMovie > 0 && mustStopEngine()) {
							// do nothing
						} else {
							try {
								mEngineStatus.setIsFinishParsingTemplate(false);
								// parseTemplate fills mMovie's animations, one photosIndex entry
								// per animation and the caption map, laid out for the Drawer's
								// current size.
								if (mDrawer != null && mEngineStatus != null && mItems != null && inputStream != null) {

									// set change image if create file is timeline
									if (!TextUtils.isEmpty(mTimeLinePath))
										EngineParser.setIsTimeline(true);
									
									// parse template to create new movie
									mCapitonMaterial = EngineParser.parseTemplate(inputStream, mMovie,
											mEngineStatus.getPhotosIndex(), mItems.getNumberItems(), mDrawer.getWidth(),
											mDrawer.getHeight(), mMoviePolls, mIsAutoMovie);
									
									if (mEngineStatus != null)
										mEngineStatus.setIsFinishParsingTemplate(true);
									inputStream.close();
								}

							} catch (IndexOutOfBoundsException ex) {
								// app exit suddenly
								mEngineStatus.setIsFinishParsingTemplate(true);
								// The finish flag is set before returning so it is not left false
								// after an interrupted parse.
								CommonUtils.logDebug("PlayerActivity", "Stop suddenly by back key");
								return;
							}

							CommonUtils.logError(TAG, "[onDrawCreated] Finish parsing template");
							if (mMovie != null) {
								CommonUtils.logDebug(TAG, "[onDrawerCreated] movie = " + mMovie);
								// Records which template or timeline file was used, which
								// isChangeTemplate later compares against, and makes the
								// template's embedded BGM the selected music.
								mMovie.getTemplate().setFileName(nameOfTemplate);
								// update selected music
								mPiCsService.updateSelectedMusicByUrl(mMovie.getTemplate().getBGMEmbededPath());
							}
							
							if (mEngineStatus != null && mMovie != null) {
								try {
									// The stored duration is the parsed value times 1000 divided
									// by 30 in integer arithmetic: "90" gives 3000 and "91" gives
									// 3033. A non-numeric value gives 0.
									mEngineStatus.setDuration(Long.parseLong(mMovie.getDuration()) * 1000 / 30);
								} catch (NumberFormatException e) {
									mEngineStatus.setDuration(0);
								}
							}

							if (mMovie != null && mMovie.getTemplate() != null
									&& !TextUtils.isEmpty(mMovie.getTemplate().getPlayerFrame())) {
								
								//set title if photos is coming from other application
								if(mIsFromOtherApp)
								{
									// For photos from another app, the first slot holding a photo
									// supplies a formatted taken date that becomes the title and
									// replaces mKamaryName; the flag is cleared so this runs once.
									for(int i = 0; i < mEngineStatus.getPhotosIndex().size(); i++)
									{
										int photoIndex = mEngineStatus.getPhotosIndex().get(i);
										if(photoIndex >= 0)
										{
											String title = CommonUtils.formatDateTaken(mActivity,
													mItems.getDateCreated(photoIndex), false);
											mMovie.setTitle(title);
											ArrayList<String> mTitle = new ArrayList<String>();
											mTitle.add(title);
											changeTitleAndDes(mTitle, null);
											mIsFromOtherApp = false;
											mKamaryName =  title;
											break;
										}
									}
									
								}
								
								// Passing true also shows browser mode on the UI thread.
								setFramePlayer(true);
							}
							
							if (mMoviePolls != null && mMoviePolls.size() > 0) {
								
								// change photo index
								HashMap<Integer, Integer> map = new HashMap<>();
								// Renumbers photo slots so each distinct item gets the next index
								// in first-appearance order; text slots keep their negative
								// values. Example: [5, -2, 5, 9] becomes [0, -2, 0, 1] with map
								// {5:0, 9:1}.
								int index = 0;
								for (int i = 0; mEngineStatus != null && mEngineStatus.getPhotosIndex() != null && i < mEngineStatus.getPhotosIndex().size(); i++) {
									int photoIndex = mEngineStatus.getPhotosIndex().get(i);
									if (photoIndex >= 0) {
										if (!map.containsKey(photoIndex)) {
										map.put(photoIndex, index);
										mEngineStatus.getPhotosIndex().set(i, index);
										index++;
										} else
										mEngineStatus.getPhotosIndex().set(i, map.get(photoIndex));
									}
								}
								
								// Timeline movies hand the photos and the map to the UI; playback
								// is not started here.
								if (mUiNotifier != null)
									mUiNotifier.createMoviePhoto(mMoviePolls, map, mItems, mIdCreateMovie, mMovie.isUploaded());
								
							} else {
								// Fresh movies notify the UI and start playing at once, unless the
								// engine was stopped in the meantime.
								if (mUiNotifier != null) {
									mUiNotifier.startPlay();
								}					
								
								if (!mustStopEngine())
									startPlay();
							}
							
							CommonUtils.logInfo(TAG, "[onDrawCreated] finish create movie in the first time!");
						}
					} else {
						// editing in the resume time
						if (mIsStartOtherActivity || mIsAlreadyResume) {
							// Later drawer creations (returning to the screen) restart playback
							// only after another activity was opened or a previous resume was
							// recorded. A music-only change restarts and then pauses at once. A
							// first plain resume only records mIsAlreadyResume.
							if (mIsPlaying) {
								restartAfterForcePause();
								mIsPlaying = false;
							} else if (mIsOnlyChangeBgm && !mIsPlaying) {
								restartAfterForcePause();
								mControllerModify.pause();
								mIsOnlyChangeBgm = false;
								mIsPlaying = false;
							}
						} else {
							mIsAlreadyResume = true;
						}
					}
				} catch (IOException ex) {
					// Every failure marks the template invalid, which disables showController and
					// download progress updates, and then task() reports it.
					mEngineStatus.setValidTemplate(false);
					CommonUtils.logError("RenderingEngine", "Error in reading template in resouce");
					task();
				} catch (UnexpectedException e) {
					mEngineStatus.setValidTemplate(false);
					// Notify an unexpected message
					CommonUtils.logError("RenderingEngine", e.getMessage());
					task();
				} catch (Exception e) {
					mEngineStatus.setValidTemplate(false);
					// Notify an unexpected message
					CommonUtils.logError("RenderingEngine", e.getMessage());
					task();
				}
			}

			// Error path: updates the progress bar for the current state, shows MSGC_002 through
			// mUiNotifier and hides the controller.
			private void task() {
				showProgressBar();
				mUiNotifier.showToastMessage(R.string.MSGC_002);
				
				// Invalid template can't show controller
				hideController();							

			}
		};

		createCaptureThread.start();
	}
	
	/**
	 * change timeline src
	 */
	public void changeTimeline(String timelinePath) {
		// set status
		mEngineStatus.setIsCreatePhotoMovieFinish(false);
		// not set from forcePause to resume
		EngineParser.setForcePauseStatus(false);
		// set path
		File mTimeLineFile = new File(timelinePath);
		// Runs on the caller's thread, unlike onDrawerCreated, and reparses into the same mMovie.
		mTimeLinePath = timelinePath;
		InputStream inputStream = null;

		try {
			inputStream = new FileInputStream(mTimeLineFile);
		} catch (FileNotFoundException e) {
		}
		
		ArrayList<Photo> mMoviePolls = new ArrayList<Photo>();
		if (mIdCreateMovie > 0 && mustStopEngine()) {
			// do nothing
		} else {
			// Clears the previous animations, slots and drawer state before reparsing;
			// setRunning(true) keeps the drawer active.
			mMovie.getAnimations().clear();
			mEngineStatus.getPhotosIndex().clear();
			mDrawer.reset();

			mDrawer.setRunning(true);
			mEngineStatus.setIsFinishParsingTemplate(false);
			if (mDrawer != null && mEngineStatus != null && mItems != null) {
			
				if (DRAWER_WIDTH == 0 || DRAWER_HEIGHT == 0) {
					DRAWER_WIDTH = mDrawer.getWidth();
					DRAWER_HEIGHT = mDrawer.getHeight();
				}

				// parse template
				try {
					// The last argument is true here, where onDrawerCreated passes mIsAutoMovie.
					mCapitonMaterial = EngineParser.parseTemplate(inputStream, mMovie, mEngineStatus.getPhotosIndex(),
							mItems.getNumberItems(), DRAWER_WIDTH, DRAWER_HEIGHT, mMoviePolls, true);

					mEngineStatus.setIsFinishParsingTemplate(true);
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException e) {
						}
					}
				} catch (UnexpectedException e) {
					CommonUtils.logError(TAG, "[changeTimeline] parse timeline fail! ");
				}
			}
			
			if (mIdCreateMovie > 0 && mustStopEngine()) {
				// do nothing
			} else {
				if (mMovie != null && mMovie.getTemplate() != null
						&& !TextUtils.isEmpty(mMovie.getTemplate().getPlayerFrame())) {
					// false: browser mode is not shown after a timeline change.
					setFramePlayer(false);
				}
				if (!mustStopEngine()) {

					if (mMovie != null) {
						mMovie.getTemplate().setFileName(timelinePath);
						mPiCsService.updateSelectedMusicByUrl(mMovie.getTemplate().getBGMEmbededPath());
					}

					if (mEngineStatus != null && mMovie != null) {
						try {
							mEngineStatus.setDuration(Long.parseLong(mMovie.getDuration()) * 1000 / 30);
						} catch (NumberFormatException e) {
							mEngineStatus.setDuration(0);
						}
					}
					CommonUtils.logDebug(TAG, "photo size = " + mMoviePolls.size());
					// After the same renumbering as onDrawerCreated, the photos are stored as
					// auto-movie photos and mItems is pointed at them before playing; playback
					// only starts when the timeline had photos.
					if (mMoviePolls != null && mMoviePolls.size() > 0) {
						// change photo index
						HashMap<Integer, Integer> map = new HashMap<>();
						int index = 0;
						for (int i = 0; mEngineStatus != null && mEngineStatus.getPhotosIndex() != null
								&& i < mEngineStatus.getPhotosIndex().size(); i++) {
							int photoIndex = mEngineStatus.getPhotosIndex().get(i);
							if (photoIndex >= 0) {
								if (!map.containsKey(photoIndex)) {
									map.put(photoIndex, index);
									mEngineStatus.getPhotosIndex().set(i, index);
									index++;
								} else
									mEngineStatus.getPhotosIndex().set(i, map.get(photoIndex));
							}
						}
						mPiCsService.createAutoMoviePhoto(mMoviePolls, true);
						mItems.setContent(mPiCsService.getAutoMoviePhoto(true));

						startPlay();
					}
				}
			}
		}
	}

	private void setFramePlayer(boolean isShowBrowserMode) {

		// Loads "PlayerFrame/<name>" from assets and passes it to the UI with the title, owner and
		// title colour. On OutOfMemoryError it requests garbage collection and logs, leaving the
		// frame unset.
		if (!mustStopEngine()) {
			String playerFrameName = "PlayerFrame/" +mMovie.getTemplate().getPlayerFrame();
			String titleFontColor = mMovie.getTemplate().getTitleFontColor();
			Drawable drawable = null;
			try {

				InputStream stream = mActivity.getAssets().open(playerFrameName);
				drawable = Drawable.createFromStream(stream, "");
				mUiNotifier.setPlayerFrame(drawable, mMovie.getTitle(), mMovie.getOwner().getName(), titleFontColor);
				if (isShowBrowserMode) {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showBrowserMode(mMovie.getOwner().getName());
						}
					});
				}
			} catch (IOException ex) {
				CommonUtils.logError(TAG, "");
			} catch (OutOfMemoryError e) {
				System.gc();
				Runtime.getRuntime().gc();
				CommonUtils.logError(TAG, "Out off memory when decode frame");
			}

		}
	}

	/**
	 * After create movie ends, start capture movie and bgm
	 */
	public final void startPlay() {
		
		// Order of steps: status start, keep-screen-on, thumbnail, worker threads, then
		// controller, drawer and music; the progress bar is hidden last.
		CommonUtils.logInfo(TAG, "[startPlay] starts");
		if (!mustStopEngine()) {
			
			mEngineStatus.startPlay();
			
			// Print data
			for (int i = 0; i < mEngineStatus.getPhotosIndex().size(); i++) {
				// The debug dump pairs slot i with animation i, so it needs both lists to be the
				// same length.
				CommonUtils.logDebug(TAG, "[startPlay]: EngineState.mPhotosIndex[" + i + "] ="
						+ mEngineStatus.getPhotosIndex().get(i) + "; " + "start time: "
						+ mMovie.getAnimations().get(i).getOffsetStart() + "; " + "end time = "
						+ (mMovie.getAnimations().get(i).getOffsetStart() + mMovie.getAnimations().get(i).getDuration()));
			}

			// prevent screen from automatically locking
			if (mEngineStatus != null && !mEngineStatus.isRepeat()) {
				// In repeat mode the screen is never kept on.
				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
				});
			}

			// A thumbnail is chosen now so that share and save have one, then the workers start
			// filling mLocalPaths and mStatus.
			findThumbForMovie();
			
			// create decoder and downloader
			startDecoderAndDownloader();

			if (mEngineStatus != null && mControllerModify != null && mDrawer != null && mMovie != null) {

				
				mEngineStatus.startPlay();
				mControllerModify.startPlay();
				mDrawer.startPlay();

				// A new Music is built on each call from the template's embedded BGM, and
				// initAudio gets "<templateId>.m4a" as its file name.
				mMusic = new Music(mActivity.getBaseContext(), mMovie.getTemplate().getBGMEmbededPath(),
						CommonUtils.getMusicType(mMovie.getTemplate().getBGMEmbededPath()), mMovie.getTemplate().getBGMTitle(), this);
				String fileName = mMovie.getTemplate().getId() + ".m4a";
				mMusic.initAudio(fileName);
				
				// Set only here and cleared by changeTimeline; the touch listener ignores touches
				// until it is true.
				mEngineStatus.setIsCreatePhotoMovieFinish(true);
			}

			// Hide progress bar because progress bar is shown firstly
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Hide progress
					mProgressBar.setVisibility(View.GONE);
				}
			});
		}
	}
	
	@Override
	public final void onPause() {
		if (mEngineStatus == null || mEngineStatus.isValidTemplate()) {
			// save current position
			mEngineStatus.pause();
			showProgressBar();
			mMusic.pause();
		}
	}

	@Override
	public final void onPlay() {
		// The keep-screen-on flag is cleared and added again. Play resumes the clock and the
		// drawer seeks to the current offset.
		if (!mustStopEngine()) {
			if (mEngineStatus != null && !mEngineStatus.isRepeat()) {
				mActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						mActivity.getWindow().addFlags(
								WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
				});
			}
			CommonUtils.logDebug(TAG, "[onPlay]: currentTimeOffset = " + mEngineStatus.getCurrentOffset());
			if (mEngineStatus != null && mDrawer != null) {

				
				// Music starts only when the offset is below the duration, isWaitingDecode is
				// false and isWaitingDownload is true.
				mEngineStatus.play();
				mDrawer.seekMovie();
				// if total time greater than start play time and not waiting to decode and waiting to download -> start music
				if (mEngineStatus.getDuration() > mEngineStatus.getCurrentOffset()
						&& !mEngineStatus.isWaitingDecode() && mEngineStatus.isWaitingDownload()) {
					mMusic.start();
				}
			}
			
			if (mDecoder != null)
				mDecoder.setPause(false);
		}
	}
	
	/**
	 * A null status counts as stopped; each guarded entry point returns early when this is true.
	 */
	private boolean mustStopEngine() {
		return (mEngineStatus == null || mEngineStatus.mustStopEngine());
	}

	@Override
	public void onRestart() {
		
		// Rewinds to the start in a paused state. Status, drawer and controller restart, music
		// goes to 0 and pauses, and the decoder restarts paused. Each animation's bitmaps are
		// recycled so they are decoded again. onNotWaitDownloadOrDecode calls this when the offset
		// reaches the duration.
		CommonUtils.logInfo(TAG, "[onRestart] starts...");
		
		if (mEngineStatus != null && !mEngineStatus.isRepeat()) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			});
		}

		showProgressBar();
		mEngineStatus.restart();
		if (mDrawer != null)
			mDrawer.restart();
		if (mMusic != null) {
			mMusic.seekTo(0);
			mMusic.pause();
		}
		if (mControllerModify != null)
			mControllerModify.restart();
		
		if (mDecoder != null){
			mDecoder.restart();
			mDecoder.setPause(true);
		}
		
		// recycle the bitmaps of all animations
		if(mMovie != null)
		{
			for(com.symerel.photomoviecreator_core.engine.animation.Animation anim:mMovie.getAnimations())
			{
				anim.recycle();
			}
		}
		
		CommonUtils.logInfo(TAG, "[onRestart] ends...");
	}

	@Override
	public final void onStopTracking(long progress) {
		
		CommonUtils.logError(TAG, "Stop tracking seekbar");
		
		// Ends a seek. It releases the controller hold, applies the new progress, moves the drawer
		// there and tells the downloader to start from the slot now needed.
		if (!mustStopEngine()) {
			mIsHoldController = false;
			
			
			mEngineStatus.stopTracking(progress);
			mDrawer.seekMovie();
			
			setPriorityPositionToDownloadAndDecode();

		}
	}

	public void setPriorityPositionToDownloadAndDecode() {
		if (mDownloader != null && mDrawer != null) {
			// A negative index is treated as slot 0.
			int animationIndex = mDrawer.getPhotoNeedToDownload();
			if (animationIndex < 0) {
				animationIndex = 0;
			}
			mDownloader.setFirstVisiblePos(animationIndex);
		}

	}

	/**
	 * Slide duration in ms for both controller animations.
	 */
	private static final int SHOW_HIDE_CONTROLER_DURATION = 400;
	private AnimationSet mControlerHideAni;
	private AnimationSet mControlerShowAni;
	/**
	 * Hide controller after DEFAULT_TIMEOUT
	 */
	private static final int FADE_OUT = 0;
	/**
	 * The controller fades this many ms after it is shown, or after each rescheduling while held.
	 * FADE_OUT's value 0 is a Handler message what that mHandler tells apart from
	 * FLAG_KEEP_SCREEN_ON and the string ids.
	 */
	private static final int DEFAULT_TIMEOUT = 5000;

	@Override
	public final void onStartTracking() {

		CommonUtils.logInfo(TAG, "[onStartTracking] starts...");
		// Pauses the clock and music while the seek bar is dragged, and holds the controller so it
		// cannot fade mid-drag.
		if (!mustStopEngine()) {
			// pause others
			mEngineStatus.startTracking();
			mIsHoldController = true;
			// pause music
			mMusic.pause();
			
			CommonUtils.logInfo(TAG, "[onStartTracking] ends...");
		}
	}


	public final void forcePause(boolean saveCurrentPosOfEngine) {

		// Used when leaving the screen. It clears the resume flag, drops the hold, sets the
		// parser's force-pause flag and pauses the drawer. With saveCurrentPosOfEngine the offset
		// is kept and both workers are stopped and dropped, so restartAfterForcePause builds new
		// ones. Music is released, not paused; restartAfterForcePause calls initAudio again.
		// Everything after the parser flag is skipped when mDrawer is null.
		CommonUtils.logInfo(TAG, "[forcePause] starts");
		mIsAlreadyResume = false;
		
		// release the hold on the controller
		onHoldController(false);
	
		EngineParser.setForcePauseStatus(true);
		
		if (mDrawer != null) {

			mDrawer.forcePause();
			// save current time offset
			if (saveCurrentPosOfEngine) {
				CommonUtils.logDebug(TAG, "[forcePause] previous state = " + mEngineStatus.isPlaying());
				mEngineStatus.forcePause();
				stopDecoderAndDownloader();
			}
			// stop music
			if (mMusic != null)
				mMusic.release();
			
			CommonUtils.logInfo(TAG, "[forcePause] ends");
		}

	}

	public void hideLayout(boolean isHide) {
		// Hiding also drops the hold, so hideController really hides instead of rescheduling.
		if (isHide) {
			if (mDrawer != null)
				mDrawer.setVisibility(View.GONE);
			mIsHoldController = false;
			hideController();

		} else if (mDrawer != null)
			mDrawer.setVisibility(View.VISIBLE);
	}
	
	public final void restartAfterForcePause() {
		
		CommonUtils.logDebug(TAG, "restartAfterForcePause");
		
		// Returns early with an invalid template or no drawer.
		if(!mEngineStatus.isValidTemplate() || mDrawer == null)
		{
			return;
		}
		
		if (mIsDisplayController) {
			hideController();
		}
		EngineParser.setForcePauseStatus(false);
		mIsStartOtherActivity = false;
		mIsAlreadyResume = false;
		
		// Auto movies restart from offset 0; others keep the offset saved by forcePause.
		if (mIsAutoMovie)
			mEngineStatus.setCurrentOffset(0);

		mEngineStatus.restartAfterForcePause();
		
		if (mControllerModify != null)
			mControllerModify.resumePlaying();
		
		if (!mDrawer.isRunning())
			mDrawer.setRunning(true);
		mDrawer.startPlay();
		
		mEngineStatus.setPlayState(1);

		if (mEngineStatus.isPlaying()) {
			mDrawer.seekMovie();
		}
		
		// restart download and decode if photo is changed 
		startDecoderAndDownloader();
		
		// update music
		Cursor cursor = mPiCsService.getSelectedBGM();
		// Refreshes audio from the selected BGM row (url, title and type columns). An existing
		// player takes the new url only when it differs and is initialised again either way.
		// Without a player, a new one is built from the template's embedded BGM instead. Nothing
		// happens when no row is selected.
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			String musicPath = cursor.getString(cursor.getColumnIndex("url"));

			if (mMusic != null && !TextUtils.equals(musicPath, mMusic.getUrl())) {
				mMusic.setUrl(musicPath);
				mMusic.setTitle(cursor.getString(cursor.getColumnIndex("title")));
				mMusic.setType(cursor.getInt(cursor.getColumnIndex("type")));
			}

			String fileName = mMovie.getTemplate().getId() + ".m4a";
			if (mMusic != null) {
				mMusic.initAudio(fileName);
			} else {
				// create new music player
				mMusic = new Music(mActivity.getBaseContext(), mMovie.getTemplate().getBGMEmbededPath(), CommonUtils
						.getMusicType(mMovie.getTemplate().getBGMEmbededPath()), mMovie.getTemplate().getBGMTitle(),
						this);
				mMusic.initAudio(fileName);
			}

			cursor.close();
		}

	}

	@Override
	public final void onWaittingDecode() {

		// Marks a decode wait, shows the waiting state on the controller and progress bar, and
		// pauses music. Download progress is shown as full, or as the offset reached at the
		// drawer's current slot when not also waiting for download.
		mEngineStatus.waitingDecode();
		if (mControllerModify != null) {
			mControllerModify.waittingDecodeOrDownload();

			int timePosition = mDrawer.getAnimationIndex();
			long timeOffset = mDrawer.getLastOffsetDownloaded(timePosition);
			
			if (mControllerModify != null) {
				if (mDownloader != null && mDownloader.isFullDownload())
					mControllerModify.updateDownloadFull();
				else if (!mEngineStatus.isWaitingDownload())
					mControllerModify.updateDownloadProgress(
							timePosition, timeOffset);
			}
		}
		
		showProgressBar();
		
		if (mMusic != null)
			mMusic.pause();
	}

	@Override
	public final void onWaittingDownload() {
		// Same waiting state for downloads, without the progress update.
		mEngineStatus.waittingDownload();

		if (mControllerModify != null)
			mControllerModify.waittingDecodeOrDownload();

		showProgressBar();
		if (mMusic != null)
			mMusic.pause();

	}
	
	/**
	 * Start new activity: 0 designer, 1 title, 2 caption, 4 share
	 */
	@SuppressWarnings("unchecked")
	@Override
	public final void onStartNewActivity(int typeOfActivity) {

		// Expired free versions get a toast and nothing opens. Otherwise the hold is released and
		// mIsStartOtherActivity is set so the return path restarts playback. Request codes 0, 1
		// and 2 equal the type; share (4) uses startActivity, with no result.
		if (PreferenceUtils.isFreeVersion(mActivity) && PreferenceUtils.didExpired(mActivity)) {
			Toast toast = Toast.makeText(mActivity.getBaseContext(), "", Toast.LENGTH_LONG);
			toast.setText(R.string.string_504);
			toast.show();
			return;
		}
		
		// release the hold on the controller
		onHoldController(false);
		mIsStartOtherActivity = true;
		switch (typeOfActivity) {
		case 0:
			// The designer gets the template id, the current BGM url and the upload state.
			Intent designActivityIntent = new Intent(mActivity.getBaseContext(), EditTheme01Activity.class);
			Template template = mMovie.getTemplate();
			if (template != null) {
				designActivityIntent.putExtra("template id", template.getId());
				if (mMusic != null)
					designActivityIntent.putExtra("bgm_uri", mMusic.getUrl());
				designActivityIntent.putExtra("movie_uploaded", mMovie.isUploaded());
			}
			mActivity.startActivityForResult(designActivityIntent, 0);
			break;
		case 1:

			// The title screen gets each -2 slot's note and text as two parallel lists in slot
			// order, plus the original URL of the first photo slot.
			Intent titleActivityIntent = new Intent(mActivity.getBaseContext(), EditTitleActivity.class);
			titleActivityIntent.putExtra("title_thumbnail", mMovie.getThumbnail());
			titleActivityIntent.putExtra("public", mMovie.getPublicLevel());
			titleActivityIntent.putExtra("TemplateThumbnailFrame", mMovie.getTemplate().getThumbnailFrame());

			// get title and value
			ArrayList<String> mTitle = new ArrayList<String>();
			ArrayList<String> mTitleValue = new ArrayList<String>();
			for (int i = 0; i < mEngineStatus.getPhotosIndex().size(); i++) {
				if (mEngineStatus.getPhotosIndex().get(i) == -2) {
					com.symerel.photomoviecreator_core.engine.animation.Animation temp = mMovie.getAnimations().get(i);
					mTitle.add(temp.getNote());
					String content = "";
					if (temp.getContent() != null)
						content = (String) temp.getContent();
					mTitleValue.add(content);						
				}
			}
			titleActivityIntent.putExtra("title_names", mTitle);
			titleActivityIntent.putExtra("title_values", mTitleValue);
			titleActivityIntent.putExtra("title_description", mMovie.getDescription());

			for (int i = 0; i < mEngineStatus.getPhotosIndex().size(); i++) {
				if (mEngineStatus.getPhotosIndex().get(i).intValue() >= 0) {
					titleActivityIntent.putExtra("ORIGINAL_IMAGE",
							mItems.getOriginalUrl(mEngineStatus.getPhotosIndex().get(i).intValue()));
					break;
				}

			}

			mActivity.startActivityForResult(titleActivityIntent, 1);
			break;
		case 2:

			// Distinct photo ids, in first-appearance order, are written as selected movie photos
			// before the caption screen opens. Ids are kept as "[id]" tokens so one id is not
			// matched inside another: 1 then 12 give "[1][12]", and "[1]" is not found in "[12]".
			String columnIDstr = "";
			ArrayList<Photo> photos = new ArrayList<>();
			for (int i = 0; i < mEngineStatus.getPhotosIndex().size(); i++) {
				int index2 = mEngineStatus.getPhotosIndex().get(i);
				if (index2 < 0) {
					continue;
				}

				String columnID = mItems.getId(index2);
				if (columnIDstr.contains("[" + columnID + "]")) {
					continue;
				}
				columnIDstr += "[" + columnID + "]";

				Photo photo = new Photo();
				photo.setId(columnID);
				photo.setSelected(1);
				photos.add(photo);
			}

			mPiCsService.updateMoviePhoto(photos, true);
			
			Intent captionActivityIntent = new Intent(mActivity.getBaseContext(), EditCaptionActivity.class);
			captionActivityIntent.putExtra("number photos", mMovie.getTemplate().getNumberPhotos());
			mActivity.startActivityForResult(captionActivityIntent, 2);
			break;
		case 4:
			
			// The string_70 label opens the share screen after registering the timeline with
			// MovieUploader; any other label opens the notify screen with the existing movie id.
			if (TextUtils.equals(mBtSave.getText(), mActivity.getText(R.string.string_70))) {
				prepareDataForSaveTimeline(false);
				
				Intent shareIntent = new Intent(mActivity.getBaseContext(), ShareActivity.class);
				shareIntent.putExtra("share_name", mMovie.getTitle());
				
				findThumbForMovie();
				
				shareIntent.putExtra("share_thumbnail", mMovie.getThumbnail());
				shareIntent.putExtra("public", mMovie.getPublicLevel());
				shareIntent.putExtra("Movie_music_type", mMusic.getType());
				shareIntent.putExtra("TemplateThumbnailFrame", mMovie.getTemplate().getThumbnailFrame());
				shareIntent.putExtra("MOVIE_TIMELINE_PAHT", mTimeLinePath);
				shareIntent.putExtra("MOVIE_IS_UPLOADED", mMovie.isUploaded());
				if (isFriendTimeLine()) {
					shareIntent.putExtra(Constants.IS_FRIEND_MOVIE, true);
				}
				for (int i = 0; i < mEngineStatus.getPhotosIndex().size(); i++) {
					if (mEngineStatus.getPhotosIndex().get(i) >= 0) {
						shareIntent.putExtra("ORIGINAL_IMAGE",
								mItems.getOriginalUrl(mEngineStatus.getPhotosIndex().get(i)));
						break;
					}
				}

				mActivity.startActivity(shareIntent);
			} else {
				Intent notifyIntent = new Intent(mActivity.getBaseContext(), NotifyScreenActivity.class);

				notifyIntent.putExtra("share_thumbnail", mMovie.getThumbnail());
				notifyIntent.putExtra("share_name", mMovie.getTitle());
				notifyIntent.putExtra("share_link", "http://www.facebook.com");
				notifyIntent.putExtra("public", mMovie.getPublicLevel());
				notifyIntent.putExtra("movie_id", mMovie.getId());
				notifyIntent.putExtra("TemplateThumbnailFrame", mMovie.getTemplate().getThumbnailFrame());
				if (isFriendTimeLine() && mMovie.isIsFromMovieList()) {
					notifyIntent.putExtra(Constants.IS_FRIEND_MOVIE, true);
				}
				for (int i = 0; i < mEngineStatus.getPhotosIndex().size(); i++) {
					if (mEngineStatus.getPhotosIndex().get(i) >= 0) {
						notifyIntent.putExtra("ORIGINAL_IMAGE",
								mItems.getOriginalUrl(mEngineStatus.getPhotosIndex().get(i)));
						break;
					}
				}

				mActivity.startActivity(notifyIntent);
			}

			break;
		default:
			break;
		}

	}
	
	private void findThumbForMovie() {
		// A stored thumbnail keeps only the text after the marker string; everything up to and
		// including the marker is dropped.
		String urlOrLocalPath = mMovie.getThumbnail();
		// get thumb from already setted thumb
		if (!TextUtils.isEmpty(urlOrLocalPath)) {
			if (urlOrLocalPath.contains("*?*?*?***")) {
				urlOrLocalPath = urlOrLocalPath.substring(urlOrLocalPath.indexOf("*?*?*?***") +
						"*?*?*?***".length());
				mMovie.setThumbnail(urlOrLocalPath);
			}
		}
		// With no thumbnail, the first photo slot supplies one: its local file with public level
		// "public" when present, otherwise its thumb URL and that item's public level. With no
		// photo slot the thumbnail stays empty.
		if (TextUtils.isEmpty(urlOrLocalPath)) {
			// get thumb from items
			for (int i = 0; i < mEngineStatus.getPhotosIndex().size(); i++) {
				int index = mEngineStatus.getPhotosIndex().get(i);
				if (index >= 0) {
					String localPath = mItems.getLocalContent(index);
					if (!TextUtils.isEmpty(localPath)) {
						mMovie.setThumbnail(localPath);
						mMovie.setPublicLevel("public");
					} else {
						mMovie.setThumbnail(mItems.getThumbUrl(index));
						mMovie.setPublicLevel(mItems.getPublicLevel(index));
					}
					break;
				}
			}
		} 
		
		if (!TextUtils.isEmpty(urlOrLocalPath)) {
			if (urlOrLocalPath.contains("*?*?*?***")) {
				urlOrLocalPath = urlOrLocalPath.substring(urlOrLocalPath.indexOf("*?*?*?***") +
						"*?*?*?***".length());
				mMovie.setThumbnail(urlOrLocalPath);
			}
		}
		
	}

	public final void changeTitleAndDes(ArrayList<String> titleValue,
			String description) {
		
		// Values go to the -2 slots in slot order, and the loop stops when they run out. The slot
		// whose note equals "Main Title" (ignoring case) supplies the title, which stays "" if no
		// such slot got a value. Example: notes [Main Title, Sub] with values [Trip] set only the
		// first slot, and the title becomes Trip.
		mMovie.setDescription(description);

		int index = 0;
		String mainTitle = "";
		for (int i = 0; i < mEngineStatus.getPhotosIndex().size(); i++) {
			if (mEngineStatus.getPhotosIndex().get(i) == -2) {
				com.symerel.photomoviecreator_core.engine.animation.Animation temp = mMovie.getAnimations().get(
						i);
				String value = titleValue.get(index);
				temp.setContent(value);
				index++;
				if ("Main Title".equalsIgnoreCase(temp.getNote())) {
					mainTitle = value;
				}
				if (index >= titleValue.size()) {
					break;
				}
			}
		}
		if (mUiNotifier != null) {
			mUiNotifier.setMovieTitle(mainTitle);
		}
		// Copied into a final local for the UI-thread runnable.
		final String shownTitle = mainTitle;
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mTvMovieTitle.setText(shownTitle);
			}
		});
		mMovie.setTitle(mainTitle);
	}
	
	public final void changePhotoOrder() {
		// Refills photo slots from the current selection, recomputes the thumbnail, refreshes
		// captions, then rewinds the status and each animation. Captions come after the slot
		// update because they read the new item indexes.
		updatePhotosIndex();
		
		mMovie.setThumbnail("");
		findThumbForMovie();
		updateCaptions();

		mEngineStatus.resetAfterChangeTemplateOrPhoto();

		for (int i = 0; i < mMovie.getAnimations().size(); i++) {
			mMovie.getAnimations().get(i).reset();
		}

	}
	
	/**
	 * Change to new template
	 */
	public final void changeTemplate(Template newTemplate) {
		CommonUtils.logError(TAG, "[changeTemplate] starts...");

		// Clears the force-pause flags, then reparses only when isChangeTemplate finds a different
		// file name.
		mEngineStatus.setIsForcePause(false);

		EngineParser.setForcePauseStatus(false);
		if (isChangeTemplate(newTemplate)) {
			changeNewTemplate(newTemplate);
		}
	}

	private void changeNewTemplate(Template newTemplate) {
		CommonUtils.logDebug(TAG, "[changeNewTemplate] starts");
		// Title texts are emptied and the title restored first, so the new template starts without
		// old text.
		resetTitleAndDes();

		InputStream inputStream = null;
		if (DRAWER_WIDTH == 0 || DRAWER_HEIGHT == 0) {
			DRAWER_WIDTH = mDrawer.getWidth();
			DRAWER_HEIGHT = mDrawer.getHeight();
		}
		try {
			String fileName = newTemplate.getFileName();
			inputStream = mActivity.getAssets().open(fileName);

			CommonUtils.logDebug(TAG, "before change template: duration = " + mMovie.getDuration()
					+ "; photo used number = " + mMovie.getTemplate().getNumberPhotos());
			
			// Updates mMovie in place for the new template, reusing the existing photo slots and
			// the caption map.
			EngineParser.parseToUpdateNewTemplate(inputStream, mMovie, mEngineStatus.getPhotosIndex(),
						mItems.getNumberItems(), DRAWER_WIDTH, DRAWER_HEIGHT, mCapitonMaterial);
			
			CommonUtils.logDebug(TAG, "after change template: duration = " + mMovie.getDuration()
					+ "; photo used number = " + mMovie.getTemplate().getNumberPhotos());
			
		
			setFramePlayer(false);
			mMovie.getTemplate().setFileName(fileName);
			mMovie.getTemplate().setId(newTemplate.getId());
			CommonUtils.logDebug(TAG, "movie duration = " + mMovie.getDuration());
			mEngineStatus.setDuration(Long.parseLong(mMovie.getDuration()) * 1000 / 30);

			mEngineStatus.resetAfterChangeTemplateOrPhoto();

			for (int i = 0; i < mMovie.getAnimations().size(); i++) {
				mMovie.getAnimations().get(i).reset();
			}

			findThumbForMovie();

		} catch (UnexpectedException e) {
			CommonUtils.logDebug(TAG, "[changeNewTemplate] UnexpectedException");
			mEngineStatus.setValidTemplate(false);
			CommonUtils.logError("RenderingEngine", e.getMessage());
			showProgressBar();
			hideController();
			// The resource id is posted as the message what; the default branch of mHandler shows
			// it as a toast.
			mHandler.sendEmptyMessage(R.string.MSGC_002);
		} catch (IOException ex) {
			CommonUtils.logDebug(TAG, "[changeNewTemplate] IOException");
			mEngineStatus.setValidTemplate(false);
			CommonUtils.logError("RenderingEngine", String.valueOf(mActivity.getText(R.string.MSGC_002)));
			showProgressBar();
			hideController();
			mHandler.sendEmptyMessage(R.string.MSGC_002);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public final void changeTemplateAutomovie(Template newTemplate) {
		
		// Skips the file-name comparison, so it always reparses, and leaves the parser's
		// force-pause flag as it is.
		mEngineStatus.setIsForcePause(false);
		changeNewTemplate(newTemplate);
	}
	
	
	/**
	 * Check difference between current template with new template
	 */
	private boolean isChangeTemplate(Template newTemplate) {
		
		// True when there is no current file but the new template has one, or when the two names
		// differ; identical names, including both null, count as unchanged.
		return (TextUtils.isEmpty(mMovie.getTemplate().getFileName()) && !TextUtils.isEmpty(newTemplate.getFileName()))
				|| (newTemplate != null && !TextUtils.equals(newTemplate.getFileName(), mMovie.getTemplate().getFileName()));
	}

	private void resetTitleAndDes() {
		// Empties each -2 slot and restores mKamaryName as the title in the view, the UI notifier
		// and mMovie. It sets the TextView directly rather than through runOnUiThread, so callers
		// need to be on the UI thread.
		for (int i = 0; i < mEngineStatus.getPhotosIndex().size(); i++) {
			if (mEngineStatus.getPhotosIndex().get(i) == -2) {
				com.symerel.photomoviecreator_core.engine.animation.Animation temp = mMovie.getAnimations().get(
						i);
				temp.setContent("");
			}
		}
		mTvMovieTitle.setText(mKamaryName);
		if (mUiNotifier != null) {
			mUiNotifier.setMovieTitle(mKamaryName);
		}
		mMovie.setTitle(mKamaryName);
		mMovie.setDescription("");
	}

	/**
	 * Built with the no-argument Handler constructor, so it uses the Looper of the thread that
	 * creates the engine. It hides the controller on FADE_OUT, adds keep-screen-on for the
	 * FLAG_KEEP_SCREEN_ON what, and toasts MSGC_001 or MSGC_002 when the what is that resource id.
	 * Nothing runs once mControllerModify is null.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mControllerModify != null) {
				switch (msg.what) {
				case FADE_OUT:
					hideController();

					break;
				// prevent screen from automatically locking
				case WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON:
					if (mEngineStatus != null && !mEngineStatus.isRepeat()) {
						mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
					break;
				default:
					if (msg.what == R.string.MSGC_001) {
						Toast.makeText(mActivity.getBaseContext(), 
								R.string.MSGC_001, Toast.LENGTH_LONG).show();
					} else if (msg.what == R.string.MSGC_002) {
						Toast.makeText(mActivity.getBaseContext(), R.string.MSGC_002, Toast.LENGTH_LONG).show();
					}
					break;
				}
			}
		}
	};

	private void showOrHideController() {
		
		CommonUtils.logInfo(TAG, "[showOrHideController] starts...");
		// Toggle used on touch-up. A shown, held controller gets a fresh DEFAULT_TIMEOUT timer
		// instead of hiding; a shown, free one hides; a hidden one is shown unless this is an auto
		// movie.
		if (mControllerModify != null && mHandler != null) {
			
			if (mIsDisplayController) {
				
				CommonUtils.logDebug(TAG, "mIsDisplayController = " + mIsDisplayController);
				if(mIsHoldController)
				{
					CommonUtils.logDebug(TAG, "mIsTrackingController = " + mIsHoldController);
					// Remove all message in message queue and send empty message
					// again
					mHandler.removeMessages(FADE_OUT);
					Message msg = mHandler.obtainMessage(FADE_OUT);
					mHandler.sendMessageDelayed(msg, DEFAULT_TIMEOUT);
				}
				else
				{
					CommonUtils.logDebug(TAG, "Controller is hide");
					hideController();
				}
			} else {
				CommonUtils.logDebug(TAG, "Controller is shown");
				if (!mIsAutoMovie) {
					showController();
				}
			}
			CommonUtils.logInfo(TAG, "[showOrHideController] ends...");
		}

	}

	private void showController() {
		
		// Runs only with a valid template. Starting the show animation makes the controller
		// visible through its listener. The share bar appears, with its button gone after
		// setControllerShareGone(true), and a FADE_OUT is queued for DEFAULT_TIMEOUT.
		if(mEngineStatus.isValidTemplate())
		{
			// Remove all message from queue
			mHandler.removeMessages(FADE_OUT);
			mControllerModify.startAnimation(mControlerShowAni);
			mControllerShare.setVisibility(View.VISIBLE);
			Button bt = (Button) mControllerShare.findViewById(R.id.controller_btn_share);
			if (mIsControllerShareGone) {
				bt.setVisibility(View.GONE);
			} else {
				bt.setVisibility(View.VISIBLE);
			}
			mIsDisplayController = true;		
			Message msg = mHandler.obtainMessage(FADE_OUT);
			mHandler.sendMessageDelayed(msg, DEFAULT_TIMEOUT);
		}

	}

	private void hideController() {

		// Does nothing when not shown. While held it only pushes the fade back by DEFAULT_TIMEOUT.
		// Otherwise it posts the hide animation and share-bar hiding to the UI thread and clears
		// the shown flag at once, so it can be called from worker threads.
		if (mIsDisplayController) {
			if (mIsHoldController) {
				CommonUtils.logDebug(TAG, "mIsTrackingController = " + mIsHoldController);
				mHandler.removeMessages(FADE_OUT);
				Message msg = mHandler.obtainMessage(FADE_OUT);
				mHandler.sendMessageDelayed(msg, DEFAULT_TIMEOUT);
			} else {
				
				if (mControllerModify != null && mActivity != null) {
					
					mActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// hide controller view
							mControllerModify.startAnimation(mControlerHideAni);

						}
					});
				}
				if (mControllerShare != null) {
					mActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mControllerShare.setVisibility(View.GONE);
						}
					});
				}
				mIsDisplayController = false;				
			}
		}
	}

	private void startDecoderAndDownloader() {

		CommonUtils.logError(TAG, "[startDecoderAndDownloader] starts");
		
		// Resets each item to no path and not ready, in place, so the Drawer keeps the same lists.
		// Example: 3 items give ["", "", ""] and [false, false, false].
		if (mLocalPaths != null) {
			mLocalPaths.clear();
			mStatus.clear();
			for (int i = 0; i < mItems.getNumberItems(); i++) {
				mLocalPaths.add("");
				mStatus.add(false);
			}
		}
		
		// when a network is available, reset photos that failed for lack of connection
		if (mLocalPaths != null && mStatus != null) {
			ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null) {

				for (int i = 0; i < mLocalPaths.size(); i++) {
					if (TextUtils.equals(mLocalPaths.get(i), "PHOTO_NO_NETWORK_CONNECT")) {
						mLocalPaths.set(i, "");
						mStatus.set(i, false);
					}
				}

			}

		}

		// Each worker is built only when none exists, so repeated calls while they run keep the
		// current ones; stopDecoderAndDownloader nulls them to allow a fresh start. The downloader
		// gets the live photosIndex list and starts from slot 0.
		if (mDownloader == null) {
			mDownloader = new EngineDownloader(mActivity.getBaseContext(), mItems, mLocalPaths, mStatus, this);
			mDownloader.setPhotoIndex(mEngineStatus.getPhotosIndex());
			mDownloader.setFirstVisiblePos(0);
			mDownloader.execute();
		}

		if (mDecoder == null && mDrawer != null) {
			if (DRAWER_WIDTH == 0 || DRAWER_HEIGHT == 0) {
				DRAWER_WIDTH = mDrawer.getWidth();
				DRAWER_HEIGHT = mDrawer.getHeight();
			}
			// The decoder shares the animations, paths, slots and ready flags, and decodes at the
			// drawer's size.
			mDecoder = new Decoder(mActivity.getBaseContext(), mMovie.getAnimations(), mLocalPaths,
					mEngineStatus.getPhotosIndex(), mStatus, DRAWER_WIDTH, DRAWER_HEIGHT, this);
			mDecoder.setItem(mItems);
			mDecoder.setFirstVisiblePos(0);
			mDecoder.start();
		}
	}

	private void stopDecoderAndDownloader() {
		CommonUtils.logError(TAG ,"Stop Downloader + Decoder");
		// stop downloader
		if (mDownloader != null) {
			mDownloader.setStop(true);
			mDownloader = null;
		}
		// stop decoder
		if (mDecoder != null) {
			mDecoder.setStop(true);
			mDecoder.recycle();
			mDecoder = null;
		}
 	}

	private void showProgressBar() {
		// The bar should be shown only while playing and waiting for decode or download; UI work
		// is posted only when that differs from mIsShowProgressBar.
		if (mActivity == null || mProgressBar == null) {
			return;
		}
		
		final boolean isShow = (mEngineStatus.isPlaying()) && (mEngineStatus.isWaitingDecode() || mEngineStatus.isWaitingDownload());
		
		if (mIsShowProgressBar != isShow) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (isShow) {
						if (!mProgressBar.isShown()) {
							// A new show within 3000 ms of the previous attempt is suppressed, but
							// the timestamp is still updated. Attempts at 0 ms and 2000 ms leave
							// the bar hidden the second time, and one at 4500 ms is within 3000 ms
							// of 2000 and also stays hidden.
							if (mloadTickCount != -1) {
								// show loading only if it takes more than 3000ms since the last one
								if (System.currentTimeMillis() - mloadTickCount > 3000) {
									mProgressBar.setVisibility(View.VISIBLE);
								}
							} else {
								mProgressBar.setVisibility(View.VISIBLE);
							}
							mloadTickCount = System.currentTimeMillis();
						}
						mIsShowProgressBar = true;
					} else {
						mProgressBar.setVisibility(View.GONE);
						mIsShowProgressBar = false;
					}
				}
			});
		}
	}

	private void updatePhotosIndex() {
		// Refills photo slots with the selected items (status 1) in order, wrapping round; text
		// slots are left alone. Example: selected [1, 4] and slots [3, -2, 6, 8] give [1, -2, 4,
		// 1]. At least one item must be selected when any photo slot exists, since
		// selectedIndex.get(0) is read.
		int selectedNumber = 0;
		int numberItems = mItems.getNumberItems();
		ArrayList<Integer> selectedIndex = new ArrayList<>();
		for (int i = 0; i < numberItems; i++) {
			if (mItems.getStatus(i) == 1)
				selectedIndex.add(i);
		}

		selectedNumber = selectedIndex.size();
		int index = 0;
		for (int i = 0; i < mEngineStatus.getPhotosIndex().size(); i++) {
			int position = mEngineStatus.getPhotosIndex().get(i);
			if (position >= 0) {
				mEngineStatus.getPhotosIndex().set(i, selectedIndex.get(index));
				index++;
				if (index >= selectedNumber)
					index = 0;
			}
		}

		if (selectedIndex != null)
			selectedIndex.clear();
	}

	private void updateCaptions() {
		// Each caption slot (-1) looks up its animation id in mCapitonMaterial to get a slot
		// position; if that slot holds a photo, the item's caption becomes the text. Example:
		// caption id c maps to 0, and slot 0 holds item 5, so item 5's caption is used. Unmapped
		// ids keep their text, and a position past the animation list ends the pass.
		ArrayList<com.symerel.photomoviecreator_core.engine.animation.Animation> mOverlay = mMovie.getAnimations();

		if (mOverlay == null|| mOverlay.size() == 0) {
			return;
		}

		for (int i = 0; i < mEngineStatus.getPhotosIndex().size(); i++) {
			int photoPos = mEngineStatus.getPhotosIndex().get(i);

			if (photoPos != -1) {
				continue;
			}

			if (photoPos >= mOverlay.size()) {
				return;
			}
			String key = mOverlay.get(i).getID();
			if (mCapitonMaterial.containsKey(key)) {
				int pos = mCapitonMaterial.get(key);
				if (pos >= mOverlay.size()) {
					return;
				}
				photoPos = mEngineStatus.getPhotosIndex().get(pos);
				if (photoPos >= 0) {
					mOverlay.get(i).setContent(mItems.getCaption(photoPos));
				}
			}
		}

	}

	public final Movie getMovie() {
		return mMovie;
	}

	public final Music getBGM() {
		return mMusic;
	}

	public final void setMovieTitle(String title) {
		if (mMovie != null)
			mMovie.setTitle(title);
	}

	public final void saveTLAndChangeTemplate(Template template) {

		// saveTimeline builds its timeline info before returning and only the writing runs on a
		// thread, so the saved slot and text maps are those from before the template change.
		saveTimeline(false);
		changeTemplate(template);
	}

	public final void overwriteTimelineAndChangeTemplate(Template template) {
		// Captures the slot and text data before switching template, then on a worker thread
		// overwrites the movie row and the timeline file at mTimeLinePath with it and notifies the
		// UI.
		final MovieUploader.TimeLineInfo savedTimelineInfo = prepareTimelineInfoForSaving(false);
		changeTemplate(template);

		Thread saveThread = new Thread("OverwriteTimelineAndChangeTemplate") {

			@Override
			public void run() {
				super.run();
				Cursor photoCursor = mPiCsService.getMoviePhoto(false);
				ArrayList<Photo> polls = new ArrayList<>();

				CommonUtils.convertCursorToPhotos(photoCursor, polls);
				photoCursor.close();

				mPiCsService.overwriteMovieByLocalPath(savedTimelineInfo.movie, mTimeLinePath);
				mPiCsService.parseToTimeLine(polls, savedTimelineInfo, mTimeLinePath, -1);

				mUiNotifier.overwriteAndChangeTemplateComplete();
			}
		};

		saveThread.start();
	}

	public final void overwriteTimeline() {
		// Same overwrite without a template change. An uploaded movie also has the rewritten file
		// sent with the stored account through AzureConnection.updateMovie, with read or upload
		// errors only logged. The UI is notified in every case.
		final MovieUploader.TimeLineInfo timeLineInfo = prepareTimelineInfoForSaving(false);

		Thread saveThread = new Thread("OverwriteTimeline") {		
			
			@Override
			public void run() {
				super.run();
				Cursor photoCursor = mPiCsService.getMoviePhoto(false);
				ArrayList<Photo> polls = new ArrayList<>();

				CommonUtils.convertCursorToPhotos(photoCursor, polls);
				photoCursor.close();

				mPiCsService.overwriteMovieByLocalPath(timeLineInfo.movie, mTimeLinePath);
				mPiCsService.parseToTimeLine(polls, timeLineInfo, mTimeLinePath, -1);

				if (mMovie.isUploaded()) {
					try {
						InputStream is = new FileInputStream(mTimeLinePath);
						Account account = PreferenceUtils.getFacebookAccount(mActivity);

						new AzureConnection().updateMovie(timeLineInfo.movie, is, account, 0);
					} catch (FileNotFoundException e) {
						CommonUtils.logError(TAG,
								"[overwriteTimeline]: Error happens when read current timeline from local...");
					} catch (UnexpectedException e) {
						CommonUtils.logError(TAG,
								"[overwriteTimeline]: Error happens when update movie to SNS back-end...");
					}
				}

				mUiNotifier.overWriteTimelineComplete();
			}
		};

		saveThread.start();
	}

	public final void saveTimeline(final boolean isAutoMovie) {

		// Info is gathered on the caller's thread. The worker reads the photo rows, saves a new
		// movie and reports its path, null when not saved, to the UI.
		final MovieUploader.TimeLineInfo timeLineInfo = prepareTimelineInfoForSaving(isAutoMovie);

		Thread saveThread = new Thread("SaveTimeline") {

			@Override
			public void run() {
				super.run();
				Cursor photoCursor;
				if (isAutoMovie) {
					photoCursor = mPiCsService.getAutoMoviePhoto(false);
				} else {
					photoCursor = mPiCsService.getMoviePhoto(false);
				}

				ArrayList<Photo> polls = new ArrayList<>();
				CommonUtils.convertCursorToPhotos(photoCursor, polls);
				// Auto movies keep only the first getNumberPhotos() rows, then sort them by taken
				// date, earliest first. Example: 5 rows with a 3-photo template keep rows 0 to 2
				// before sorting.
				if (isAutoMovie) {
					// get correct photo paths for automovie
					int numberPhoto = mMovie.getTemplate().getNumberPhotos();
					if (polls.size() > numberPhoto) {
						while (polls.size() > numberPhoto) {
							polls.remove(polls.size() - 1);
						}
					}

					Collections.sort(polls, new Comparator<Photo>() {

						@Override
						public int compare(Photo object1, Photo object2) {
							return object1.getTakenDate().compareTo(object2.getTakenDate());
						}
					});
				}

				photoCursor.close();

				String savedTimeline = saveToTimeLineFileAndDatabase(polls, timeLineInfo, false);

				mUiNotifier.saveTimelineComplete(savedTimeline);
			}
		};

		saveThread.start();

	}

	/**
	 * Saves the movie into the database and writes its timeline file.
	 * @return path of the timeline file, or null if the movie was not saved
	 */
	private String saveToTimeLineFileAndDatabase(ArrayList<Photo> polls, MovieUploader.TimeLineInfo timeLineInfo, boolean isUpload) {
		
		String path = null;
		
		// Friend timelines are stored with local status "1", others "0". The name returned by
		// insertMovie is also the timeline path; when it is empty, no file is written and null is
		// returned.
		String localStatus = isFriendTimeLine() ? "1" : "0";
		// begin save
		String fileName = mPiCsService.insertMovie(timeLineInfo.movie, isUpload, localStatus, -1);

		// if create new and save -> parse to timeline (csv file)
		if (TextUtils.isEmpty(fileName)) {
			path = null;
		} else {
			path = fileName;

			mPiCsService.parseToTimeLine(polls, timeLineInfo, path, -1);
		}
		return path;
	}

	private boolean isFriendTimeLine() {
		// A movie counts as a friend's when it came from a timeline file, has no edit id and has a
		// non-empty owner name.
		return !TextUtils.isEmpty(mTimeLinePath) && TextUtils.isEmpty(mMovie.getEditId())
				&& !TextUtils.isEmpty(mMovie.getOwner().getName());
	}

	public final MovieUploader prepareDataForSaveTimeline(boolean isAutomovie) {
		// Builds the same TimeLineInfo as prepareTimelineInfoForSaving and also registers it with
		// the MovieUploader singleton, which it returns.
		ArrayList<Photo> selectedPolls = new ArrayList<>();
		HashMap<String, Integer> temporaryMap = new HashMap<>();
		HashMap<String, Integer> materialPhotos = new HashMap<>();
		HashMap<String, String> textIdValues = new HashMap<>();

		ArrayList<com.symerel.photomoviecreator_core.engine.animation.Animation> overlay = mMovie.getAnimations();

		Movie movie = new Movie();
		MovieUploader movieUploader = MovieUploader.getInstance(mActivity.getApplicationContext());

		// create MovieUploader.TimeLineInfo
		MovieUploader.TimeLineInfo timeLineInfo = new MovieUploader.TimeLineInfo();

		// if is friend timeline only set movie id and mIsFriendTimeLIne = true
		if (!isFriendTimeLine()) {
			// Photo slots get material numbers by first appearance of their item id: slots with
			// ids X, Y, X map to 0, 1, 0. Text slots (-1, -2) record their text, "" when unset;
			// other negative values are skipped.
			for (int i = 0; i < mEngineStatus.getPhotosIndex().size(); i++) {
				int index = mEngineStatus.getPhotosIndex().get(i);
				String idOfOverlay = overlay.get(i).getID();
				if (index >= 0) {
					String id = mItems.getId(index);
					if (!temporaryMap.containsKey(id)) {
						int material = selectedPolls.size();
						temporaryMap.put(id, material);
						materialPhotos.put(idOfOverlay, material);

						Photo photo = new Photo();
						photo.setId(id);
						photo.setSelected(1);
						selectedPolls.add(photo);
					} else {
						int material = temporaryMap.get(id);
						materialPhotos.put(idOfOverlay, material);
					}
				} else if (index == -1 || index == -2) {
					// set data for title and description for text element
					String content = "";
					if (overlay.get(i).getContent() != null)
						content = (String) overlay.get(i).getContent();
					textIdValues.put(idOfOverlay, content);
				}
			}

			// Distinct photos are written as selected movie photos before the local lists are
			// cleared; the maps stay in the info.
			mPiCsService.updateMoviePhoto(selectedPolls, true);
			temporaryMap.clear();
			selectedPolls.clear();

			movie.setDescription(mMovie.getDescription());
			if (isAutomovie) {
				// Auto movies are saved under a fixed title string instead of the current title.
				movie.setTitle("abddfagasdwq5yh378aafjkf");
			} else {
				movie.setTitle(mMovie.getTitle());
			}
			movie.setEditId(mMovie.getEditId());
			movie.setId(mMovie.getId());
			movie.setDuration(mMovie.getDuration());
			movie.setThumbnail(mMovie.getThumbnail());
			movie.setLocalThumbnail(mMovie.getThumbnail());
			movie.setPublicLevel(mMovie.getPublicLevel());
			movie.setTemplate(mMovie.getTemplate());

			timeLineInfo.movie = movie;
			timeLineInfo.materialPhotos = materialPhotos;
			timeLineInfo.textIdValues = textIdValues;

			if (mMusic != null) {
				timeLineInfo.musicUrl = mMusic.getUrl();
				timeLineInfo.musicType = mMusic.getType();
			}

			movieUploader.addMovieInfo(timeLineInfo);
		} else {
			// Friend movies carry only the id and the friend flag.
			movie.setId(mMovie.getId());
			movie.setIsFriendMovie(true);
			timeLineInfo.movie = movie;
			movieUploader.addMovieInfo(timeLineInfo);
		}

		return movieUploader;
	}

	public final MovieUploader.TimeLineInfo prepareTimelineInfoForSaving(boolean isAutomovie) {
		// Turns the current slots into a TimeLineInfo without registering it with MovieUploader.
		ArrayList<Photo> selectedPolls = new ArrayList<>();
		HashMap<String, Integer> temporaryMap = new HashMap<>();
		HashMap<String, Integer> materialPhotos = new HashMap<>();
		HashMap<String, String> textIdValues = new HashMap<>();

		ArrayList<com.symerel.photomoviecreator_core.engine.animation.Animation> overlay = mMovie.getAnimations();

		Movie movie = new Movie();
		// create MovieUploader.TimeLineInfo
		MovieUploader.TimeLineInfo timeLineInfo = new MovieUploader.TimeLineInfo();

		// if is friend timeline only set movie id and mIsFriendTimeLIne = true
		if (!isFriendTimeLine()) {
			// Example: slots [2, -2, 6, 2] whose items have ids A, B, A give materialPhotos
			// {anim0:0, anim2:1, anim3:0}, and the -2 slot's text goes into textIdValues.
			for (int i = 0; i < mEngineStatus.getPhotosIndex().size(); i++) {
				int index = mEngineStatus.getPhotosIndex().get(i);
				String idOfOverlay = overlay.get(i).getID();
				if (index >= 0) {
					String id = mItems.getId(index);
					if (!temporaryMap.containsKey(id)) {
						int material = selectedPolls.size();
						temporaryMap.put(id, material);
						materialPhotos.put(idOfOverlay, material);

						Photo photo = new Photo();
						photo.setId(id);
						photo.setSelected(1);
						selectedPolls.add(photo);
					} else {
						int material = temporaryMap.get(id);
						materialPhotos.put(idOfOverlay, material);
					}
				} else if (index == -1 || index == -2) {
					// set data for title and description for text element
					String content = "";
					if (overlay.get(i).getContent() != null)
						content = (String) overlay.get(i).getContent();
					textIdValues.put(idOfOverlay, content);
				}
			}

			mPiCsService.updateMoviePhoto(selectedPolls, true);
			temporaryMap.clear();
			selectedPolls.clear();

			movie.setDescription(mMovie.getDescription());
			if (isAutomovie) {
				movie.setTitle("abddfagasdwq5yh378aafjkf");
			} else {
				movie.setTitle(mMovie.getTitle());
			}
			movie.setEditId(mMovie.getEditId());
			movie.setId(mMovie.getId());
			movie.setDuration(mMovie.getDuration());
			movie.setThumbnail(mMovie.getThumbnail());
			movie.setLocalThumbnail(mMovie.getThumbnail());
			movie.setPublicLevel(mMovie.getPublicLevel());
			movie.setTemplate(mMovie.getTemplate());

			timeLineInfo.movie = movie;
			timeLineInfo.materialPhotos = materialPhotos;
			timeLineInfo.textIdValues = textIdValues;

			if (mMusic != null) {
				timeLineInfo.musicUrl = mMusic.getUrl();
				timeLineInfo.musicType = mMusic.getType();
			}
		} else {
			movie.setId(mMovie.getId());
			movie.setIsFriendMovie(true);
			timeLineInfo.movie = movie;
		}

		return timeLineInfo;
	}

	public void setTimeLinePath(String timeLimePath) {
		mTimeLinePath = timeLimePath;
	}

	public final void showBrowserMode(String ownerName) {

		if ((mControllerModify == null) || (mEngineStatus.mustStopEngine())) {
			return;
		}
		
		String frameName = mMovie.getTemplate().getDetailFrame();
		String titleFontColor = mMovie.getTemplate().getTitleFontColor();
		String desFontColor = mMovie.getTemplate().getDescriptionFontColor();

		Drawable drawable = null;
		try {
			// The detail frame comes from "DetailFrame/<name>"; on failure the drawable stays null
			// and is still passed on.
			drawable = Drawable.createFromStream(mActivity.getAssets().open("DetailFrame/" + frameName), "");
		} catch (IOException ex) {
			CommonUtils.logError(TAG, "Can't get detail frame from asset resource");
			mUiNotifier.showToastMessage(R.string.MSGC_002);
			
		} catch (OutOfMemoryError e) {
			System.gc();
			Runtime.getRuntime().gc();
			CommonUtils.logError(TAG, "Out off memory when decode frame");
		}

		// change action of share button
		if (isFriendTimeLine() && mMovie.isIsFromMovieList()) {
			// Share label: a friend timeline from the movie list gets string_184, any other friend
			// timeline string_70; otherwise an uploaded movie gets string_184 and a non-uploaded
			// one string_70.
			mBtSave.setText(mActivity.getText(R.string.string_184));
		} else if (isFriendTimeLine()) {
			mBtSave.setText(mActivity.getText(R.string.string_70));
		} else if (mMovie.isUploaded()) {
			mBtSave.setText(mActivity.getText(R.string.string_184));
		} else {
			mBtSave.setText(mActivity.getText(R.string.string_70));
		}
		
		if (mControllerModify != null && !mIsAutoMovie) {

			mControllerModify.showBrowserMode(mMovie.getTitle(), mMovie.getDescription(), ownerName, drawable, titleFontColor, desFontColor, isFriendTimeLine());
		}
		
	}

	@Override
	public final void onChangeNormalMode() {
		if (mUiNotifier != null) {
			mUiNotifier.showMovieTitle();
		}
		
		// Leaving browser mode resets the label, so the button opens the share screen again.
		mBtSave.setText(mActivity.getText(R.string.string_70));
	}

	public void setMovieDescription(String description) {
		mMovie.setDescription(description);
	}

	public boolean isAlreadyResume() {
		return mIsAlreadyResume;
	}

	public void setIsAlreadyResume(boolean mIsAlreadyResume) {
		this.mIsAlreadyResume = mIsAlreadyResume;
	}

	public boolean isStartOtherActivity() {
		return mIsStartOtherActivity;
	}

	public final void stopMusic() {
		if (mMusic != null)
			mMusic.stop();
	}
	
	public void setMovieId(String id) {
		mMovie.setId(id);
	}

	public final void setMoviePhotoData(DatabaseMoviePhotoData items) {
		mItems = items;
		
	}

	public final DatabaseMoviePhotoData getPhotoData() {
		return mItems;
	}

	public interface RenderingEngineListener {

		public void setPlayerFrame(Drawable drawable, String title, String ownerName, String color);

		public void showMovieTitle();

		public void showToastMessage(int msg);

		public void saveTimelineComplete(String savedTimeLine);

		public void overWriteTimelineComplete();

		public void overwriteAndChangeTemplateComplete();

		public void startPlay();

		public void createMoviePhoto(ArrayList<Photo> polls, HashMap<Integer, Integer> map, DatabaseMoviePhotoData items,
				int id, boolean isUploaded);

		public void setMovieTitle(String title);
	}

	public final void setUiNotifier(RenderingEngineListener listener) {
		this.mUiNotifier = listener;
	}

	public void setService(PiCsService mPiCsService) {
		this.mPiCsService = mPiCsService;
	}

	public void setIsUploaded(boolean uploaded) {
		if (mMovie != null)
			mMovie.setIsUploaded(uploaded);
	}
	
	public final void setMovieOwnerName(String name) {
		if (name != null)
			mMovie.getOwner().setName(name);
	}

	@Override
	public final void onHoldController(boolean isHold) {
		// Releasing always works; a hold only takes effect while the controller is displayed.
		if (!isHold) {
			mIsHoldController = false;
		} else if (mIsDisplayController) {
			mIsHoldController = true;
		}

	}

	public final void setMovieEditID(String movieEditID) {
		mMovie.setEditId(movieEditID);
	}

	public void setIdCreateMovie(int mIdCreateMovie) {
		this.mIdCreateMovie = mIdCreateMovie;
	}

	public final void setIsAutoMovie(boolean mIsAutomovie) {
		this.mIsAutoMovie = mIsAutomovie;
	}

	/**
	 * @param isFromMovieList the isFromMovieList to set
	 */
	public void setIsFromMovieList(boolean isFromMovieList) {
		if (mMovie != null)
			mMovie.setIsFromMovieList(isFromMovieList);
	}

	@Override
	public void continueDownload() {

		// Undoes the pause set in onFinishDownload.
		if (mDownloader != null)
			mDownloader.mIsPause = false;
	}

	/**
	 * Time in currentTimeMillis of the last attempt to show the progress bar; -1 until the first
	 * one.
	 */
	private long mloadTickCount = -1;
	@Override
	public void onNotWaitDownloadOrDecode() {
		// Called when waiting ends. While playing and before the end, the offset is rebuilt from
		// the animation clock, the seek bar and music resume, and download progress is refreshed.
		// At or past the duration, onRestart rewinds. When not playing, music is paused.
		if (!mEngineStatus.mustStopEngine()) {
			showProgressBar();
			mEngineStatus.notWaitDownloadOrDecode();
			
			if (mEngineStatus.isPlaying()) {
				if (mEngineStatus.getCurrentOffset() < mEngineStatus.getDuration()) {
					if (mControllerModify != null) {
						long currentTime = AnimationUtils.currentAnimationTimeMillis();
						// Example: a start play time of 10000 and an animation clock of 13500 give
						// an offset of 3500.
						mEngineStatus.setCurrentOffset(currentTime - mEngineStatus.getStartPlayTime());
						mControllerModify.setUpdateSeekBarProgress();
					}
					if (mMusic != null) {
						mMusic.start();
					}
					
					// update progress downloader
					int timePosition = mDrawer.getAnimationIndex();
					long timeOffset = mDrawer.getLastOffsetDownloaded(timePosition);
					
					if ((mDownloader != null) && mDownloader.isFullDownload()) {
						if (mControllerModify != null)
							mControllerModify.updateDownloadFull();
						// photo path done
						
					} else {
						if (mControllerModify != null)
							mControllerModify.updateDownloadProgress(timePosition, timeOffset);
					}
					
				} else {
					CommonUtils.logDebug(TAG, "mEngineStatus.getCurrentOffset() = " + mEngineStatus.getCurrentOffset() + "; mEngineStatus.getDuration()" + mEngineStatus.getDuration());
					onRestart();
				}
			} else {
				if (mMusic != null) {
					CommonUtils.logError(TAG, "[onNotWaitDownloadOrDecode] before pause music");
					mMusic.pause();
				}
			}

		}
	}
	
	
	/**
	 * Stops and drops the music, drawer and controller, quits the status and frees the photo data,
	 * leaving mItems null.
	 */
	public void quit() {		
		// Stop music and release
		stopMusic();
		mMusic = null;
		
		// Hide drawer
		if (mDrawer != null) {
			mDrawer.quit();
			mDrawer = null;
		}
		// Hide controller
		if (mControllerModify != null) {
			mControllerModify.quit();
			mControllerModify = null;
		}
				
		mEngineStatus.quit();
		
		if (mCapitonMaterial != null) {
		}
				
		if (mLocalPaths != null) {
		}

		if (mStatus != null) {
		}
		mItems.releaseMemory();
		mItems = null;
	}

	@Override
	public long getCurrentOffset() {
		// Listeners that hold this engine read the shared EngineStatus through these accessors.
		return mEngineStatus.getCurrentOffset();
	}

	@Override
	public long getDuration() {
		return mEngineStatus.getDuration();
	}

	@Override
	public boolean isFinish() {
		return false;
	}

	@Override
	public boolean isNotWaitingDownloadOrDecode() {
		return false;
	}

	@Override
	public boolean isPlaying() {
		return mEngineStatus.isPlaying();
	}

	@Override
	public boolean isWaitingDecode() {
		return false;
	}

	@Override
	public boolean isWaitingDownload() {
		return mEngineStatus.isWaitingDownload();
	}

	@Override
	public ArrayList<Integer> getPhotoIndex() {
		return mEngineStatus.getPhotosIndex();
	}

	@Override
	public void onFinishAnimation(Integer index) {
		if (mDecoder != null) {
		}
	}

	@Override
	public void removeState(int type) {
		mEngineStatus.removeState(type);
		
	}

	@Override
	public void setCurrentOffset(long value) {
		mEngineStatus.setCurrentOffset(value);
		
	}

	@Override
	public void addState(int type) {
		mEngineStatus.addState(type);
		
	}

	@Override
	public boolean isSeeking() {
		return mEngineStatus.isSeeking();
	}

	@Override
	public long getStartPlayTime() {
		return mEngineStatus.getStartPlayTime();
	}

	@Override
	public long getStartPauseTime() {
		return mEngineStatus.getStartPauseTime();
	}

	@Override
	public boolean getPreviousState() {
		return mEngineStatus.isPreviousPlayState();
	}
	
	public EngineStatus getEngineStatus() {
		return mEngineStatus;
	}

	@Override
	public void releaseBitmap(String index) {
		// The slot index arrives as a string; a non-numeric value makes Integer.valueOf throw
		// NumberFormatException.
		mDrawer.releaseBitmap(Integer.valueOf(index));
	}

	public void setActivity(Object activity) {
		mActivity = null;
	}

	public void changeToDefaultBGM() {
		// Only re-selects the template's embedded BGM in the service; the player picks it up on
		// the next restartAfterForcePause, which reads the selection.
		if (mMovie != null && mMovie.getTemplate() != null) {
			mPiCsService.updateSelectedMusicByUrl(mMovie.getTemplate().getBGMEmbededPath());
		}
	}

	public void goneController() {
		// The hold is dropped first so hideController hides instead of rescheduling.
		mIsHoldController = false;
		hideController();
	}

	public void setIsStartOtherActivity(boolean isStartOtherActivity) {
		mIsStartOtherActivity = isStartOtherActivity;
	}

	public void setMovieThumbnail(String absolutePath) {
		mMovie.setThumbnail(absolutePath);
		
	}

	public void setIsFromOtherApp(boolean b) {
		mIsFromOtherApp = b;
	}

	public void setIsOnlyChangeBgm(boolean isOnlyChangeBgm) {
		this.mIsOnlyChangeBgm = isOnlyChangeBgm;
		
	}

	@Override
	public void onFinishDownload(ListPublicMovieDownloader.DownloadResult result) {
	}

	/**
	 * Read by showController to hide the share button inside the share bar.
	 */
	private boolean mIsControllerShareGone;
	/**
	 * if param is true, the share button is hidden when the controller is shown
	 */
	public void setControllerShareGone(boolean param) {
		this.mIsControllerShareGone = param;
		
	}
}
