/*
 * Runs the app's home screen: four menu buttons that open other screens, an optional background
 * auto-play movie, an upload progress banner and ad banners. onCreate checks the package and
 * device, external storage and the EULA, wires views and listeners, and starts photo sync.
 * onResume, the screen-on receiver and the unlock handler all lead to playAutoMovie when auto-play
 * is enabled and playback was stopped or paused. playAutoMovie asks the shared service for a movie
 * and passes the result to startFromTimeLine or startFromPhoto, which create or reuse a single
 * RenderingEngine that reports back through the listener methods. The counter
 * mCurrentIdMovieCreate and the flag mIsPause let each asynchronous step drop results that belong
 * to an older request or arrive after onPause.
 */
package com.symerel.photomoviecreator_core.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.application.PhotoMovieApplication;
import com.symerel.photomoviecreator_core.downloader.MovieUploader;
import com.symerel.photomoviecreator_core.downloader.UploadListener;
import com.symerel.photomoviecreator_core.engine.RenderingEngine;
import com.symerel.photomoviecreator_core.models.Constants;
import com.symerel.photomoviecreator_core.models.DatabaseMoviePhotoData;
import com.symerel.photomoviecreator_core.models.Filter;
import com.symerel.photomoviecreator_core.models.Photo;
import com.symerel.photomoviecreator_core.models.Result;
import com.symerel.photomoviecreator_core.models.Template;
import com.symerel.photomoviecreator_core.service.AsyncTaskListener;
import com.symerel.photomoviecreator_core.service.AsyncTaskStatus;
import com.symerel.photomoviecreator_core.utils.CommonUtils;
import com.symerel.photomoviecreator_core.utils.PreferenceUtils;
import com.symerel.photomoviecreator_core.view.UploadFrameView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import jp.co.cyberagent.amoadview.AMoAdView;

/**
 * Acts as the RenderingEngine's UI notifier: the engine calls createMoviePhoto, startPlay,
 * setPlayerFrame and saveTimelineComplete on this activity while it plays the auto movie.
 */
public class MainActivity extends BaseActivity implements RenderingEngine.RenderingEngineListener {
	/**
	 * MainActivity name
	 */
	@SuppressWarnings("hiding")
	private static final String TAG = "MainActivity";

	/**
	 * Request codes that onActivityResult uses to tell the finish-upload screen's result from the
	 * EULA screen's result.
	 */
	private static final int FINISH_UPLOADING_REQUEST = 100;
	private static final int EULA_REQUEST = 101;

	// group layout: button group , button list movies
	private LinearLayout mButtonGroup;
	private LinearLayout mButtonMovieList;
	private LinearLayout mButtonSetting;
	private LinearLayout mButtonPublic;

	/**
	 * Holds the auto-movie photo cursor handed to the engine; onDestroy releases it and sets it to
	 * null in auto-play mode.
	 */
	private DatabaseMoviePhotoData mItems = new DatabaseMoviePhotoData();
	private Cursor mPhotoData = null;
	private RenderingEngine mRenderingEngine = null;
	// layout of the Player
	private FrameLayout mMovieLayout = null;
	private FrameLayout mFrPlayer = null;
	private FrameLayout mMainLayout = null;
	private FrameLayout mProgressBar = null;

	private LinearLayout mLnMainMenu = null;
	private LinearLayout mLnMainContainer = null;

	private BroadcastReceiver mSleepScreenReceiver;
	/**
	 * True from the moment the user taps the auto movie until onPause or onResume; while true, the
	 * menu buttons and the back key are ignored so only one screen is launched.
	 */
	private boolean mIsAutoMovieClicked = false;

	/**
	 * Timeline file of the auto movie that is playing; onPause sets it to "" after pausing the
	 * engine, so the next tap asks the engine to save a new timeline instead of reusing this one.
	 */
	private String mLatestMovieTimelinePath = null;
	private FrameLayout mFrPlayerFrame = null;
	/**
	 * mIsStop and mIsPause record that the activity left the foreground; auto-play restarts only
	 * when at least one of them is true, and both are cleared before playAutoMovie runs.
	 */
	private boolean mIsStop = false;
	private boolean mIsPause = false;
	/**
	 * Generation number of the current auto-movie request; each playAutoMovie call increments it,
	 * and every callback that carries an older number returns without doing anything.
	 */
	private int mCurrentIdMovieCreate = 0;
	/**
	 * Status object given to the running service task; onPause sets its mStop field so that task
	 * can stop.
	 */
	private AsyncTaskStatus mCurrentAsyncTaskStatus = null;

	/**
	 * determine whether the screen has been locked by user or the screen is
	 * turning off
	 */
	private boolean mIsLockScreen = false;
	/**
	 * Auto-play preference read once in onCreate; isHasAutoMovie treats only the string "true", in
	 * any case, as enabled.
	 */
	private String mHasAutoMovie = "";
	private boolean mAgreedEula = false;
	private boolean mPlaySampleMovie = false;

	/**
	 * Set in onCreate when the ad banner is shown, so changeOrientation knows whether to reload
	 * it.
	 */
	private boolean m_IsShowAdMob = false; /* Show Admob */
	private AdView m_AdMobView; /* The Admob animation objects */

	/**
	 * receiver to start the auto-play process when phone has been unlocked
	 */
	private BroadcastReceiver mLockScreenReceiver;

	/**
	 * Save the movie name that is being currently played
	 */
	private String mAutoMovieName;

	private FrameLayout mMainMainLayout = null;

	// **********************Upload movie
	/**
	 * Show the progress of the uploading process
	 */
	private UploadFrameView mUploadingView;

	/**
	 * Handle the uploading process for all movies
	 */
	private MovieUploader mMovieUploader;

	/**
	 * Filter type built in setAutoMovieName from the stored filter units and used to name a newly
	 * generated auto movie.
	 */
	private Filter.Type filterType;

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On a package that fails the manufacturer check, only the blocking dialog is shown and
		// all other setup is skipped; onResume repeats the check for the same reason.
		if (isInvalidManifactureForPrivilege()) {
			showDialog(INVALID_MANUFACTURE_DIALOG);
		} else {
			mHasAutoMovie = PreferenceUtils.getAutoPlaySetting(getBaseContext());
			// A launch carrying isFinishApplication=true, or a media-unmounted action, closes the
			// activity at once without building the UI.
			boolean existApp = getIntent().getBooleanExtra("isFinishApplication", false);
			if (existApp == true) {
				finish();
			} else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(getIntent().getAction())) {
				finish();
			} else {
				// Photo and theme data live on external storage, so without it mounted the
				// activity shows a message and stops; the return keeps the layout code below from
				// running.
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					Toast.makeText(getBaseContext(), R.string.MSG_005, Toast.LENGTH_LONG).show();
					finish();
					return;
				}

				CommonUtils.createAppFolders();

				/**
				 * Synchronize the number of templates in PMC folder vs. assets
				 * folder
				 **/
				File file = new File(Constants.THEME_SDCARD_PATH);
				String[] bgmList = null;
				// The theme folder must exist before file.list() is called on it below.
				if (!file.exists()) {
					file.mkdirs();
				}

				// If the assets cannot be listed, the error is printed and bgmList stays null.
				try {
					bgmList = getAssets().list("BGM");
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Compares the number of entries in the theme folder with the number of BGM
				// assets, for example 3 against 5, and asks the service to save the template BGM
				// again whenever they differ.
				if (file.list().length != bgmList.length) {
					PhotoMovieApplication.mPiCsService.performSaveBGMOfTemplate();
				}

				// Remove title bar
				requestWindowFeature(Window.FEATURE_NO_TITLE);
				// requestWindowFeature must run before setContentView; Android throws an exception
				// if a window feature is requested after the content is set.
				setContentView(R.layout.main);

				// The full-version link is hidden by default and is shown only for an expired free
				// version.
				ImageView ivwToFullVersionLink = (ImageView) findViewById(R.id.share01_to_full_version_link);
				ivwToFullVersionLink.setVisibility(View.GONE);
				if (PreferenceUtils.isFreeVersion(this) == true) {
					// Free versions turn the auto-play preference off, so isHasAutoMovie is false
					// for the rest of this activity.
					PreferenceUtils.setShouldPlayAutoMovie(this, false);

					// Check Free App Expired
					if (PreferenceUtils.didExpired(this) == true) {
						ivwToFullVersionLink.setVisibility(View.VISIBLE);

						ivwToFullVersionLink.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Opens the store details page of the full app through the market
								// URI scheme.
								Intent browserIntent = new Intent(Intent.ACTION_VIEW,
										Uri.parse("market://details?id=com.symerel.photomoviecreator"));
								startActivity(browserIntent);
							}
						});
					} else // free but not expired
					{
						boolean isShowAdMob = false;
						// 1. Check if we should show admob
						String localLanguage = getResources().getConfiguration().locale.getLanguage().toLowerCase();
						if (PreferenceUtils.getAllowedAdMob(this).equalsIgnoreCase("true")) {
							String allowedLanguageList = PreferenceUtils.getAllowedLanguageListAdMob(getBaseContext())
									.trim();
							// Example: a stored list of " EN,ja " is trimmed, lowercased and split
							// into ["en","ja"], so locale "ja" shows ads and "fr" does not. An
							// empty stored string splits into one empty item, so the equals("")
							// test is what enables ads for every language.
							String[] allowedlanguageListArray = allowedLanguageList.toLowerCase().split(",");
							// If allowedlanguageListArray.length = 0 ==> show
							// ads for all languages
							if (allowedLanguageList.equals("") || allowedlanguageListArray == null
									|| allowedlanguageListArray.length == 0) {
								isShowAdMob = true;
							} else {
								isShowAdMob = Arrays.asList(allowedlanguageListArray).contains(localLanguage);
							}
						}

						if (isShowAdMob == true) {
							m_IsShowAdMob = true;
							// The banner view is created and added to PanelAdHost, aligned
							// bottom-right, only once; later passes just load a new ad into it.
							if (m_AdMobView == null) {
								final AdView adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
								LinearLayout layout = (LinearLayout) findViewById(R.id.PanelAdHost);
								LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
								lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
								layout.addView(adView, lp);
								m_AdMobView = adView;
							}
							m_AdMobView.loadAd(new AdRequest());
							m_AdMobView.setVisibility(View.VISIBLE);
						}
					}
				}

				// **********************Upload movie
				mUploadingView = (UploadFrameView) findViewById(R.id.main_upload_view);

				// mMainLayout and mMovieLayout both point to the fr_autoMovie view; the engine
				// receives mMainLayout, while visibility changes go through mMovieLayout.
				mMainLayout = (FrameLayout) findViewById(R.id.fr_autoMovie);
				mLnMainContainer = (LinearLayout) findViewById(R.id.mLnMainContainer);
				mLnMainMenu = (LinearLayout) findViewById(R.id.main_menu_layout);
				// Marking the activity as stopped makes the first onResume satisfy its restart
				// condition and start the auto movie.
				if (isHasAutoMovie()) {
					mIsStop = true;
				}
				mMovieLayout = (FrameLayout) findViewById(R.id.fr_autoMovie);
				mFrPlayer = (FrameLayout) findViewById(R.id.fr_player);
				mFrPlayerFrame = (FrameLayout) findViewById(R.id.fr_player_frame);
				mProgressBar = (FrameLayout) findViewById(R.id.fr_progress_bar);
				mMovieLayout.setVisibility(View.GONE);

				mButtonGroup = (LinearLayout) mLnMainMenu.findViewById(R.id.main_createslideshow);
				mButtonMovieList = (LinearLayout) mLnMainMenu.findViewById(R.id.main_slideshow);
				mButtonSetting = (LinearLayout) mLnMainMenu.findViewById(R.id.main_setting);
				mButtonPublic = (LinearLayout) mLnMainMenu.findViewById(R.id.main_public);

				// If user enables auto play setting
				if (isHasAutoMovie()) {
					// A tap on the auto movie hides the engine's controller. It opens the player
					// only once per resume, never for the sample movie, and only after the engine
					// reports the movie fully created. With a known timeline path the player
					// starts directly; otherwise the engine saves the timeline, and
					// saveTimelineComplete then opens the player.
					mMovieLayout.setOnClickListener(new View.OnClickListener() {
						public void onClick(View arg0) {
							if (mRenderingEngine != null) {
								if (mRenderingEngine != null) {
									mRenderingEngine.goneController();
								}
								CommonUtils.logInfo(TAG, "mIsAutoMovieClicked = " + mIsAutoMovieClicked);
								if (mIsAutoMovieClicked == false && mPlaySampleMovie == false
										&& mRenderingEngine.getEngineStatus() != null
										&& mRenderingEngine.getEngineStatus().isFinishCreatedMovie() == true) {
									mIsStop = true;
									mIsAutoMovieClicked = true;
									if (!TextUtils.isEmpty(mLatestMovieTimelinePath)) {
										Intent intent = new Intent(getBaseContext(), PlayerActivity.class);
										intent.putExtra(Constants.KATAMARY_NAME, mAutoMovieName);
										intent.putExtra("time_line_path", mLatestMovieTimelinePath);
										MainActivity.this.startActivity(intent);
									} else {
										if (mRenderingEngine != null)
											mRenderingEngine.saveTimeline(true);
									}
								}
							}
						}
					});
				}
				mButtonGroup.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Free version expires
						if (PreferenceUtils.isFreeVersion(MainActivity.this) == true /* Free */
								&& PreferenceUtils.didExpired(MainActivity.this) == true /* Expired */
						) {
							showToastMessage(R.string.string_504);
							return;
						}
						// Each menu button is ignored while an auto-movie tap is pending, and sets
						// mIsStop so that returning to this screen restarts auto-play.
						if (mIsAutoMovieClicked == false) {
							mIsStop = true;
							Intent intent = new Intent(getBaseContext(), GroupActivity.class);
							MainActivity.this.startActivity(intent);
						}
					}
				});
				mButtonMovieList.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mIsAutoMovieClicked == false) {
							mIsStop = true;
							Intent intent = new Intent(getBaseContext(), ListMoviesActivity.class);
							MainActivity.this.startActivity(intent);
						}
					}
				});
				mButtonPublic.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mIsAutoMovieClicked == false) {
							mIsStop = true;
							Intent intent = new Intent(getBaseContext(), ListPublicMoviesActivity.class);
							MainActivity.this.startActivity(intent);
						}
					}
				});
				mButtonSetting.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mIsAutoMovieClicked == false) {
							mIsStop = true;
							Intent intent = new Intent(getBaseContext(), SettingActivity.class);
							MainActivity.this.startActivity(intent);
						}
					}
				});

				// **********************Upload movie
				mMovieUploader = MovieUploader.getInstance(getApplicationContext());
				// The upload banner is bound to the uploader before registerUploadListener
				// installs click and progress listeners that use both.
				mUploadingView.setMovieUploader(mMovieUploader);
				registerUploadListener();

				// Without a stored agreement, sync still starts, the EULA screen opens for a
				// result, and onActivityResult under EULA_REQUEST completes the rest of this
				// setup.
				mAgreedEula = PreferenceUtils.getStatusAgree(getApplicationContext());

				// not agree yet
				if (mAgreedEula == false) {
					startSyncData();
					// show Eula Agreement Activity
					Intent intent = new Intent(this, EulaActivity.class);
					startActivityForResult(intent, EULA_REQUEST);
				}
				// if agreed before, just get photo contents
				else {
					// A launch with the movie-view action opens the movie list for the link
					// instead of starting a sync.
					if ("com.symerel.photomoviecreator_core.MOVIE_ACTION_VIEW".equals(getIntent().getAction()) == true) {
						startMovieListFromLink();
					} else {
						startSyncData();
					}

					Intent passInIntent = getIntent();
					// open group screen with the shared photos
					if (Intent.ACTION_SEND_MULTIPLE.equals(passInIntent.getAction())) {
						startGroupActivity(passInIntent);
						hideMainLayout();
					} else {
						// A paid version that has not confirmed the move yet and finds existing
						// app data offers to move the trial data.
						if (PreferenceUtils.isFreeVersion(this) == false
								&& PreferenceUtils.getIsMovingDataFromTrialConfirmed(getApplicationContext()) == false
								&& isPmcExistsAndNotEmpty() == true /* Data should not be empty */
						) {
							showMovingDataConfirmDialog(this, true);
						}
						// The confirmation flag is set to true here whether or not the dialog was
						// shown.
						if (PreferenceUtils.getIsMovingDataFromTrialConfirmed(getApplicationContext()) == false) {
							PreferenceUtils.setIsMovingDataFromTrialConfirmed(getApplicationContext(), true);
						}
					}
				}
				// Setup Auto Play feature
				if (isHasAutoMovie()) {
					/**
					 * sync photo data
					 */
					startSyncData();

					((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode();
					// Tracks the lock state: SCREEN_OFF marks the screen locked, and USER_PRESENT
					// clears the mark and, unless the activity is stopped, posts UNLOCK_SCREEN. It
					// is registered only in auto-play mode, and onDestroy unregisters it when it
					// exists.
					mLockScreenReceiver = new BroadcastReceiver() {
						public void onReceive(Context context, Intent intent) {
							if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
								mIsLockScreen = false;
								if (mIsStop == false) {
									mHandler.sendEmptyMessage(UNLOCK_SCREEN);
								}
							} else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
								mIsLockScreen = true;
							}
						}
					};
					IntentFilter intentFilter = new IntentFilter();
					intentFilter.addAction(Intent.ACTION_USER_PRESENT);
					intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
					registerReceiver(mLockScreenReceiver, intentFilter);
				}
				/******************************** Compatible change orientation ********************************/
				int configOrientation = getResources().getConfiguration().orientation;
				// Applies the current orientation to the layout at startup; onConfigurationChanged
				// repeats this on each rotation.
				changeOrientation(configOrientation);
				/******************************** End process change orientation ********************************/
				/* Reset Screen */
				mSleepScreenReceiver = new BroadcastReceiver() {
					// Registered in onStart and unregistered in onStop. When the screen turns on
					// with no keyguard input restriction, the lock mark is cleared and
					// UNLOCK_SCREEN is posted, which covers devices that return from screen-off
					// without a lock screen.
					public void onReceive(Context context, Intent intent) {
						if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
							KeyguardManager km = (KeyguardManager) MainActivity.this
									.getSystemService(Context.KEYGUARD_SERVICE);
							Boolean isrestricMode = km.inKeyguardRestrictedInputMode();

							CommonUtils.logError(TAG, " ACTION_SCREEN_ON mIsLockScreen = " + mIsLockScreen
									+ "isrestricMode = " + isrestricMode);

							if (isrestricMode == false) {
								mIsLockScreen = false;
								mHandler.sendEmptyMessage(UNLOCK_SCREEN);
							}
						}
					}
				};
			}
		}
	}

	/**
	 * Handler to track the process when screen has been locked.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			// UNLOCK_SCREEN restarts auto-play under the same condition that onResume uses:
			// auto-play enabled, EULA agreed, playback stopped or paused, and screen unlocked.
			// Both flags are cleared first because playAutoMovie does nothing while mIsPause is
			// true.
			switch (msg.what) {
			case UNLOCK_SCREEN:
				if (isHasAutoMovie() && mAgreedEula == true
						&& (mIsStop || mIsPause)
						/* Start the auto-play when screen has been unlocked by user or power button has been pressed */
						&& mIsLockScreen == false /* Screen has been unlocked */
				) {
					CommonUtils.logError(TAG, "Before playAutoMovie()mIsLockScreen = " + mIsLockScreen);
					mIsPause = false;
					mIsStop = false;
					playAutoMovie();
				}
				CommonUtils.logInfo(TAG, "unlock screen");
				break;
			}
		}
	};

	private void startGroupActivity(Intent intent) {

		// Copies the shared EXTRA_STREAM list into a new bundle under share_image and adds the
		// share_intent_string flag, so the group screen knows its photos came from a share.
		Bundle bundle = new Bundle();
		bundle.putBoolean("share_intent_string", true);
		ArrayList<Parcelable> parcebleList = (ArrayList<Parcelable>) intent.getExtras().getParcelableArrayList(
				Intent.EXTRA_STREAM);
		bundle.putParcelableArrayList("share_image", parcebleList);

		Intent imageIntent = new Intent();
		imageIntent.setClass(MainActivity.this, GroupActivity.class);
		imageIntent.putExtras(bundle);
		startActivity(imageIntent);
	}

	private void hideMainLayout() {
		// The view is kept in a field so onStop can make it visible again.
		mMainMainLayout = (FrameLayout) findViewById(R.id.main_mainlayout);
		// set visibility gone
		mMainMainLayout.setVisibility(View.GONE);

	}

	private void startSyncData() {
		// Local photos are always synced; the remote album sync runs only when an account is
		// stored in preferences.
		PhotoMovieApplication.mPiCsService.performSyncLocal();
		if (PreferenceUtils.getPicasaAccount(getBaseContext()) != null)
			PhotoMovieApplication.mPiCsService.performSyncPicasa(PreferenceUtils.getPicasaAccount(getBaseContext()));
	}

	private void startMovieListFromLink() {
		CommonUtils.logDebug(TAG, "startMovieListFromLink()..");
		// Forwards the link's data URI with the same action, so the movie list can handle the
		// link.
		Intent movieListIntent = new Intent(this, ListMoviesActivity.class);
		movieListIntent.setAction("com.symerel.photomoviecreator_core.MOVIE_ACTION_VIEW");
		movieListIntent.setData(getIntent().getData());
		startActivity(movieListIntent);
	}

	private boolean isHasAutoMovie() {
		// Both conditions must hold: the auto-play preference, read on each call, and the setting
		// string that onCreate read once.
		return PreferenceUtils.getShouldPlayAutoMovie(this) && "true".equalsIgnoreCase(mHasAutoMovie);
	}

	/**
	 * Play first auto generated movie
	 */
	private void playAutoMovie() {
		// Does nothing while paused. Each call starts a new generation: for example, calls that
		// produce ids 1 and then 2 mean a late callback for id 1 returns at once, and only id 2's
		// result is played.
		if (mIsPause == false) {
			CommonUtils.logError(TAG, "[playAutoMovie] starts...");
			mCurrentIdMovieCreate++;
			mCurrentAsyncTaskStatus = null;
			mCurrentAsyncTaskStatus = new AsyncTaskStatus();
			final int id = mCurrentIdMovieCreate;

			PhotoMovieApplication.mPiCsService.getAutoMovie(id, mCurrentAsyncTaskStatus, new AsyncTaskListener() {
				@Override
				public void onNotify(Result result) {
					if (id != mCurrentIdMovieCreate) {
						return;
					}

					// A result that arrives after onPause is dropped, because the auto movie must
					// not start behind another screen.
					if (mIsPause == true) {
						return;
					}

					if (result.getError() != null) {
						// The error message "playsamplemovie" is not shown as an error: it
						// switches to sample mode and hides the progress bar. Any other error
						// message is shown to the user as a toast.
						if (TextUtils.equals("playsamplemovie", result.getError().getMessage())) {
							mPlaySampleMovie = true;
							mProgressBar.setVisibility(View.GONE);
						} else {
							showToastMessage(result.getError().getMessage());
						}
						return;
					}

					mPlaySampleMovie = false;
					if (result.getResult() != null) {
						// remove the temporary movie
						PhotoMovieApplication.mPiCsService.deleteMoviesByName("abddfagasdwq5yh378aafjkf");

						// case 1: play auto generated movie
						Cursor movieCursor = ((Cursor) result.getResult());
						// The three columns are read before the cursor is closed, because the
						// values cannot be read after close.
						mLatestMovieTimelinePath = movieCursor.getString(movieCursor.getColumnIndex("file_path"));
						mAutoMovieName = movieCursor.getString(movieCursor.getColumnIndex("title"));
						int movie_id = movieCursor.getInt(movieCursor.getColumnIndex("_id"));
						movieCursor.deactivate();
						movieCursor.close();
						startFromTimeLine(id, mLatestMovieTimelinePath, String.valueOf(movie_id));
					} else {
						// case 2: no generated movie is available, so create
						// one
						startFromPhoto(id);
					}
				}
			});
		}
	}

	@Override
	protected final void onResume() {
		// Requests garbage collection before the native heap size is logged.
		System.gc();
		Runtime.getRuntime().gc();
		CommonUtils.logError(TAG, "[onResume] starts: memory used = " + android.os.Debug.getNativeHeapAllocatedSize());
		super.onResume();
		if (isInvalidManifactureForPrivilege() == false) {
			// Resets the global movie-list flag and records the time of this resume in shared
			// constants.
			Constants.FLAG_IS_FROM_MOVIE_LIST_BUTTON = false;
			Constants.APPLICATION_STARTED_TIME = System.currentTimeMillis();
			if (isHasAutoMovie()) {
				// Clears the pending-tap state left by a tap on the auto movie.
				mIsAutoMovieClicked = false;
				mIsClickBackKeyAlsoTapOnAutoMovie = false;
			}
			// The movie area stays hidden until startFromTimeLine or startFromPhoto shows it
			// again.
			mMovieLayout.setVisibility(View.GONE);
			// if onStop/onPause be called before, we start auto slide show
			if (isHasAutoMovie() && mAgreedEula == true && (mIsStop || mIsPause) && mIsLockScreen == false) {
				CommonUtils.logError(TAG, "Before playAutoMovie()mIsLockScreen = " + mIsLockScreen);
				mIsPause = false;
				mIsStop = false;
				playAutoMovie();
			}

			// **********************Upload movie
			int saveShareType = mMovieUploader.getSaveShareType();
			mUploadingView.setSaveShareType(saveShareType);
			mUploadingView.hideDetail();
			if (mMovieUploader.isEnded() || mMovieUploader.isCanceled()
					|| !(saveShareType == 1 || saveShareType == 2 || saveShareType == 0)) {
				mUploadingView.setVisibility(View.GONE);
			} else {
				mUploadingView.setVisibility(View.VISIBLE);
				mUploadingView.updateCompletedPercent();
				// When an upload is running and part of it is done, the current byte counts are
				// sent again so the banner shows the real progress.
				if (UploadFrameView.mUploadPercent > 0 && mMovieUploader.isRunning()) {
					mMovieUploader.updateUploadingProgress(mMovieUploader.getUploadedBytes(),
							mMovieUploader.getTotalBytes());
				}
			}

			// On return from the share screen, a progress dialog stays up while the uploader saves
			// the timeline. On completion the auto movie is reloaded if no engine exists or the
			// sample is playing, saved data is cleared, and a toast shows the movie title and
			// message. The flag is cleared so this runs once per return.
			if (Constants.FLAG_IS_RETURN_FROM_SHARE_ACTIVITY) {
				final MovieUploader uploader = MovieUploader.getInstance(getApplicationContext());

				showProgressDialog(this, R.string.MSG_010);
				// The toast is created here with empty text, and its text is set in the callback.
				final Toast toastMessage = Toast.makeText(getBaseContext(), "", Toast.LENGTH_LONG);
				final String msg = Constants.RETURN_FROM_SHARE_ACTIVITY_MOVIE_TITLE + " "
						+ getText(R.string.string_166);

				uploader.saveTimeline(false, new MovieUploader.SaveTimeLineListener() {
					
					@Override
					public void onSaveTimeLineComplele() {
						CommonUtils.logError(TAG, "mRenderingEngine = " + String.valueOf(mRenderingEngine));
						if (mRenderingEngine == null || mPlaySampleMovie == true) {
							// case 1: engine is not created
							// case 2: sample movie is playing
							// update auto movie
							playAutoMovie();
						}
						CommonUtils.logInfo(TAG, "[onSaveTimeLineComplele] starts...");
						uploader.clearSavedTimelineData();

						cancelProgressDialog();
						toastMessage.setText(msg);
						toastMessage.show();
					}
				});
				Constants.FLAG_IS_RETURN_FROM_SHARE_ACTIVITY = false;
			}

			CommonUtils.logError(TAG, "[onResume] ends: memory used = " + android.os.Debug.getNativeHeapAllocatedSize());
		}
	}

	private void startFromTimeLine(int idMovieCreate, String path, String id) {
		CommonUtils.logError(TAG, "[startFromTimeLine] start...");
		// Returns early for a stale request or while paused, so an outdated or backgrounded result
		// never touches the engine.
		if (mCurrentIdMovieCreate != idMovieCreate) {
			// create new movie -> stop
			return;
		}
		
		if (mIsPause == true) {
			return;
		}
		
		mMovieLayout.setVisibility(View.VISIBLE);

		// create Engine
		if (mRenderingEngine == null) {
			// The first time, the engine is built around the photo cursor and the saved timeline,
			// together with the title, notifier, service, request id and movie id.
			CommonUtils.logDebug(TAG, "+++ create new Engine");
			mPhotoData = PhotoMovieApplication.mPiCsService.getAutoMoviePhoto(true);

			mItems.setContent(mPhotoData);
			mRenderingEngine = new RenderingEngine(this, "", mMainLayout, mFrPlayer, mProgressBar, mItems, true);
			mRenderingEngine.setTimeLinePath(path);
			mRenderingEngine.setMovieTitle(mAutoMovieName);
			mRenderingEngine.setUiNotifier(this);
			mRenderingEngine.setService(PhotoMovieApplication.mPiCsService);
			mRenderingEngine.setIdCreateMovie(idMovieCreate);
			mRenderingEngine.setMovieId(id);
			mRenderingEngine.setIsAutoMovie(true);
			
		} else { // Engine already exists.
			// A live engine is reused: its force-pause flag is cleared and it switches to the new
			// timeline, so no second engine is created.
			CommonUtils.logDebug(TAG, "+++ restart Engine with new timeline");
			mRenderingEngine.setIsAutoMovie(true);
			mRenderingEngine.setMovieTitle(mAutoMovieName);
			mRenderingEngine.getEngineStatus().setIsForcePause(false);
			mRenderingEngine.changeTimeline(path);
			mProgressBar.setVisibility(View.GONE);			
		}
		
		// The request may have gone stale or the activity paused while the engine was being set
		// up; in that case the engine is paused and dropped, so the next request builds a fresh
		// one.
		if ((mCurrentIdMovieCreate != idMovieCreate) || (mIsPause == true)) {
			// create new movie -> stop
			mRenderingEngine.forcePause(false);
			mRenderingEngine = null;
		}
	}

	private void startFromPhoto(int idMovieCreate) {
		CommonUtils.logError(TAG, "[startFromPhoto] start...");
		// Same stale-request and pause checks as in startFromTimeLine.
		if (mCurrentIdMovieCreate != idMovieCreate) {
			// create new movie -> stop
			return;
		}

		if (mIsPause == true) {
			return;
		}

		mMovieLayout.setVisibility(View.VISIBLE);

		mPhotoData = PhotoMovieApplication.mPiCsService.getAutoMoviePhoto(true);
		// If the service returns no photo cursor, no engine is created or changed, although the
		// movie area has already been made visible.
		if (mPhotoData != null) {
			mItems.setContent(mPhotoData);

			// create Engine
			if (mRenderingEngine == null) {
				// A new engine needs a name for the generated movie, so one is built from the
				// current filter before the engine is created.
				setAutoMovieName(true);
				mRenderingEngine = new RenderingEngine(this, mAutoMovieName, mMainLayout, mFrPlayer, mProgressBar,
						mItems, true);
				mRenderingEngine.setMovieTitle(mAutoMovieName);
				mRenderingEngine.setUiNotifier(this);
				mRenderingEngine.setService(PhotoMovieApplication.mPiCsService);
				mRenderingEngine.setIdCreateMovie(idMovieCreate);
				mRenderingEngine.setIsAutoMovie(true);
			} else {
				// An existing engine keeps its photos and gets a random template instead of a new
				// engine.
				resumeEngineWithRandomTemplate();
			}
		}
		CommonUtils.logError(TAG, "[startFromPhoto] ends: memory used = " + android.os.Debug.getNativeHeapAllocatedSize());
	}

	private void setAutoMovieName(Boolean isSelectAll) {
		// Three filter units are read from preferences, but only the first is used to build the
		// filter.
		int units[] = PreferenceUtils.getFilterUnits(this, "date_unit", "album_unit", "area_unit");
		filterType = PhotoMovieApplication.mPiCsService.createFilter(this, 0, units[0]);
		mAutoMovieName = PhotoMovieApplication.mPiCsService.creatAutomovieName(isSelectAll, filterType);
	}

	private void resumeEngineWithRandomTemplate() {
		// Order matters: the template and default BGM are set while the engine is force-paused,
		// then the force-pause flag is cleared and the play state is set to 1 before
		// restartAfterForcePause is called.
		Template template = CommonUtils.randomTemplate(getBaseContext());

		CommonUtils.logError(TAG, "new template = " + template.getFileName());
		mRenderingEngine.changeTemplateAutomovie(template);
		mRenderingEngine.changeToDefaultBGM();
		mRenderingEngine.getEngineStatus().setIsForcePause(false);
		mRenderingEngine.getEngineStatus().setPlayState(1);
		mRenderingEngine.restartAfterForcePause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected final void onPause() {
		super.onPause();
		
		CommonUtils.logError(TAG, "[onPause] starts: memory used = " + android.os.Debug.getNativeHeapAllocatedSize());
		// Tells the running service task to stop. mIsPause makes every pending callback return
		// early.
		if (mCurrentAsyncTaskStatus != null) {
			mCurrentAsyncTaskStatus.mStop = true;
		}
		mIsPause = true;
		// In case auto played movie is clicked by user
		mIsAutoMovieClicked = false;

		// In auto-play mode the engine is force-paused rather than destroyed, so onResume can
		// restart it. The frame background is removed until setPlayerFrame sets it again.
		if (isHasAutoMovie()) {
			// forcePause Engine
			if (mRenderingEngine != null) {
				mRenderingEngine.forcePause(true);
				mLatestMovieTimelinePath = "";
			}

			if (mFrPlayerFrame != null) {
				mFrPlayerFrame.setBackgroundDrawable(null);
			}
		}

		CommonUtils.logError(TAG, "[onPause] ends: memory used = " + android.os.Debug.getNativeHeapAllocatedSize());
	}

	@Override
	protected final void onStop() {
		CommonUtils.logInfo(TAG, "[onStop] starts");
		// Restores the main layout that hideMainLayout hid for a share launch.
		if (mMainMainLayout != null && mMainMainLayout.getVisibility() == View.GONE) {
			mMainMainLayout.setVisibility(View.VISIBLE);
		}

		// Pairs with the registration in onStart, so the screen-on receiver is active only while
		// the activity is started.
		if (mSleepScreenReceiver != null) {
			unregisterReceiver(mSleepScreenReceiver);
		}
		// Marks the activity as stopped so onResume or an unlock restarts auto-play.
		mIsStop = true;

		super.onStop();
	}

	@Override
	protected final void onStart() {
		super.onStart();
		CommonUtils.logError(TAG, "[onStart] memory used = " + android.os.Debug.getNativeHeapAllocatedSize());
		// The screen-on receiver is registered on each start and unregistered in onStop.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(mSleepScreenReceiver, intentFilter);
	}

	@Override
	protected final void onDestroy() {
		super.onDestroy();
		CommonUtils.logError(TAG, "[onDestroy] starts memory used = " + android.os.Debug.getNativeHeapAllocatedSize());

		// Unregisters the lock receiver, which exists only in auto-play mode.
		if (mLockScreenReceiver != null) {
			unregisterReceiver(mLockScreenReceiver);
		}
		
		// Clears the listeners this activity installed on the banner and on the uploader, so they
		// no longer call back into this activity.
		if (mUploadingView != null) {
			mUploadingView.setOnStopClickListener(null);
			mUploadingView.setOnClickListener(null);
		}

		if (mMovieUploader != null) {
			mMovieUploader.setUploadListener(null);
		}

		// In auto-play mode the engine is shut down and the photo data is released; both fields
		// are set to null.
		if (isHasAutoMovie()) {
			if (mRenderingEngine != null) {
				mRenderingEngine.quit();
				mRenderingEngine = null;
			}
			if (mItems != null) {
				mItems.releaseMemory();
				mItems = null;
			}
		}
		CommonUtils.logError(TAG, "[onDestroy] ends memory used = " + android.os.Debug.getNativeHeapAllocatedSize());
	}

	@Override
	public final void setMovieTitle(String MovieTitle) {

	}

	@Override
	public final void showMovieTitle() {

	}

	// ******************** Upload movie
	private void registerUploadListener() {
		// Stop upload
		mUploadingView.setOnStopClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The stop button asks for confirmation under the uploading movie's title; the
				// positive button hides the banner and stops the upload with false, and the
				// negative button does nothing.
				AlertDialog.Builder builder;
				builder = new AlertDialog.Builder(MainActivity.this);
				builder.setTitle(mMovieUploader.getUploadingMovie().getTitle());
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.setMessage(R.string.string_159);
				builder.setPositiveButton(R.string.string_29, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mUploadingView.setVisibility(View.GONE);
						mMovieUploader.stop(false);
					}
				});
				builder.setNegativeButton(R.string.string_68, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.show();
			}

		});

		// A tap on the banner toggles its detail view while the upload runs. After a successful
		// upload with share type 0 it opens the finish screen for a result. After a failed upload
		// it shows an error dialog, hides the banner and marks the upload ended, which keeps
		// onResume from showing the banner again.
		mUploadingView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (mMovieUploader.isRunning()) {
					mUploadingView.showHideDetail();
				} else if (mMovieUploader.isFinished() && !mMovieUploader.isEnded()) {
					if (mMovieUploader.getUploadResult() == true) {
						if (mMovieUploader.getSaveShareType() == 0) {
							Intent intent = new Intent(MainActivity.this, FinishUploadingActivity.class);
							intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivityForResult(intent, FINISH_UPLOADING_REQUEST);
						}
					} else {
						AlertDialog.Builder builder;
						builder = new AlertDialog.Builder(MainActivity.this);
						builder.setTitle(R.string.string_1);
						builder.setMessage(R.string.string_196);
						builder.setIcon(android.R.drawable.ic_dialog_info);
						builder.setPositiveButton(R.string.string_29, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						builder.show();
						mUploadingView.setVisibility(View.GONE);
						mMovieUploader.setEnd();
					}
				}
			}
		});

		// Progress, completion and cancel events update the banner only while the activity is not
		// finishing. When the timeline upload completes, the uploader's timeline data is cleared.
		mMovieUploader.setUploadListener(new UploadListener() {
			@Override
			public void onPreUpload() {
			}

			@Override
			public void onItemPostUpload(long progress, long max, boolean status) {
				if (!isFinishing()) {
					mUploadingView.updateCompletedPercent(progress, max);
				}
			}

			@Override
			public void onPostUpload(boolean result) {
				// Update view
				if (!isFinishing()) {
					mUploadingView.updateView(result);
				}
			}

			@Override
			public void onProgressUpdate(long value, long max) {
			}

			@Override
			public void onCancelled() {
				if (!isFinishing()) {
					mUploadingView.setVisibility(View.GONE);
				}
			}

			@Override
			public void onGetInputStreamFinish() {
			}

			@Override
			public void onWriteOutputStreamBegin(long length) {
			}

			@Override
			public void onWriteOutputStreamFinish() {
			}

			@Override
			public void uploadTimelineComplete() {
				MovieUploader.getInstance(getBaseContext()).clearUploadingTimelineData();
			}

		});
	}

	@Override
	protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Closing the finish screen with OK hides the banner and marks the upload ended, so
		// onResume keeps it hidden.
		case FINISH_UPLOADING_REQUEST:
			if (resultCode == RESULT_OK) {
				mUploadingView.setVisibility(View.GONE);
				mMovieUploader.setEnd();
			}
			break;
		case EULA_REQUEST:
			if (resultCode == RESULT_OK) {
				// This result arrives before onResume, so setting mAgreedEula here lets that
				// onResume start auto-play. The share, data-move and link handling below repeats
				// what onCreate skipped before agreement. Declining the EULA closes the activity.
				mAgreedEula = true;
				PhotoMovieApplication.mPiCsService.performSaveBGMOfTemplate();
				Intent passInIntent = getIntent();
				// open group screen with the shared photos
				if (Intent.ACTION_SEND_MULTIPLE.equals(passInIntent.getAction())) {
					startGroupActivity(passInIntent);
					hideMainLayout();
				} else {
					if (PreferenceUtils.isFreeVersion(this) == false
							&& PreferenceUtils.getIsMovingDataFromTrialConfirmed(getApplicationContext()) == false
							&& isPmcExistsAndNotEmpty() == true /* Data should not be empty */
					) {
						showMovingDataConfirmDialog(this, true);
					}
					if (PreferenceUtils.getIsMovingDataFromTrialConfirmed(getApplicationContext()) == false) {
						PreferenceUtils.setIsMovingDataFromTrialConfirmed(getApplicationContext(), true);
					}
				}
				if ("com.symerel.photomoviecreator_core.MOVIE_ACTION_VIEW".equals(getIntent().getAction()) == true) {
					startMovieListFromLink();
				}
			} else {
				finish();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public final void createMoviePhoto(ArrayList<Photo> arrPhoto, HashMap<Integer, Integer> mapMateUtile,
			final DatabaseMoviePhotoData items, final int idMovieCreate, boolean isUploaded) {
		// Engine callback that asks for the auto-movie photos to be created; it is dropped if the
		// request is stale or the activity is paused.
		if (mCurrentIdMovieCreate != idMovieCreate) {
			return;
		}
		
		if (mIsPause == true) {
			return;
		}
		
		PhotoMovieApplication.mPiCsService.createAutoMoviePhoto(arrPhoto, new AsyncTaskListener() {
			@Override
			public void onNotify(Result result) {

				// After creation the cursor is requeried so the engine sees the new rows. Id and
				// pause are checked again because either may have changed while the task ran; then
				// playback starts, the progress bar hides, the movie area shows, and the passed
				// list and map are emptied.
				if (items.getContent() != null) {
					((Cursor) items.getContent()).requery();
					if (mCurrentIdMovieCreate != idMovieCreate) {
						return;
					}
					if (mIsPause == true) {
						return;
					}

					if (mRenderingEngine != null) {
						mRenderingEngine.startPlay();
					}
					if (mProgressBar != null) {
						CommonUtils.logDebug(TAG, "Gone progressbar");
						CommonUtils.logDebug(TAG, "mMovieLayout.getVisibility = " + mMovieLayout.getVisibility());
						if (mMovieLayout != null) {
							mMovieLayout.setVisibility(View.VISIBLE);
						}
						mProgressBar.setVisibility(View.GONE);
					}
					if (mMovieLayout != null) {
						mMovieLayout.setVisibility(View.VISIBLE);
					}

					if (arrPhoto != null) {
						arrPhoto.clear();
					}
					if (mapMateUtile != null) {
						mapMateUtile.clear();
					}
				}
			}
		});
	}

	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int orientation = newConfig.orientation;
		// Only the layout orientation and the ad reload run on rotation; the activity itself is
		// not rebuilt.
		changeOrientation(orientation);
	}

	@Override
	public final void saveTimelineComplete(String timelinePath) {
		// Completes the save that a tap on the auto movie requested: saved uploader data is
		// cleared and the player opens with the new timeline and the movie name.
		MovieUploader.getInstance(getApplicationContext()).clearSavedTimelineData();
		Intent intent = new Intent(this, PlayerActivity.class);
		intent.putExtra("time_line_path", timelinePath);
		intent.putExtra(Constants.KATAMARY_NAME, mAutoMovieName);
		startActivity(intent);
	}

	@Override
	public final void overWriteTimelineComplete() {

	}

	@Override
	public final void overwriteAndChangeTemplateComplete() {

	}

	/**
	 * Cancel Progressbar when the first frame of the movie has been displayed.
	 */
	@Override
	public final void startPlay() {
		if (isHasAutoMovie() && mProgressBar != null) {
			// runOnUiThread is needed because the engine may call this from another thread; on the
			// UI thread it runs at once.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mProgressBar.setVisibility(View.GONE);
				}
			});
		}
	}

	@Override
	public final void setPlayerFrame(final Drawable d, String movieTitle, String movieOwner, String colorFont) {
		CommonUtils.logDebug(TAG, "[setPlayerFrame] starts...");
		if (isHasAutoMovie()) {
			// Sets the frame drawable on the UI thread; onPause removes it again.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					CommonUtils.logDebug(TAG, "++++++ [setPlayerFrame] mFrPlayerFrame.width = " + mFrPlayerFrame.getWidth());
					mFrPlayerFrame.setBackgroundDrawable(d);
				}
			});
		}
	}

	/**
	 * To check if the back key has also been pressed when auto-play process is
	 * executing: true if the back key has also been clicked.
	 */
	private static boolean mIsClickBackKeyAlsoTapOnAutoMovie = false;

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		CommonUtils.logInfo(TAG, "[onKeyDown] starts");
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				// While an auto-movie tap is pending, Back is consumed and only recorded.
				// Otherwise the activity is marked stopped, the fixed-name movie is deleted, and
				// the engine is paused and dropped, so the next playAutoMovie builds a new engine
				// before default handling continues.
				if (mIsAutoMovieClicked) {
					mIsClickBackKeyAlsoTapOnAutoMovie = true;
					return true;
				} else {
					mIsStop = true;
					PhotoMovieApplication.mPiCsService.deleteMoviesByName("abddfagasdwq5yh378aafjkf");
					if (mRenderingEngine != null) {
						mRenderingEngine.forcePause(true);
						mRenderingEngine = null;
					}
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	public static boolean isIsClickBackKeyAlsoTapOnAutoMovie() {
		return mIsClickBackKeyAlsoTapOnAutoMovie;
	}

	@Override
	void releaseMemory() {

	}

	/**
	 * Dialog id for the manufacturer check; UNLOCK_SCREEN is the message code that mHandler
	 * handles.
	 */
	private static final int INVALID_MANUFACTURE_DIALOG = 1000;
	private static final int UNLOCK_SCREEN = 0;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Only the manufacturer dialog is built here; every other id falls through to the
		// superclass.
		switch (id) {
        case INVALID_MANUFACTURE_DIALOG:{
        	dialog = createInvalidManufactureDialog();
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	private Dialog createInvalidManufactureDialog() {
		// The dialog cannot be dismissed with Back, and its only button closes the activity.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.xperia_permit_msg));
		builder.setCancelable(false);
		builder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				finish();
			}
		});

		return builder.create();
	}

	private boolean isInvalidManifactureForPrivilege() {
		// True only when the package name equals the privileged name and the lowercased
		// manufacturer string does not contain the required substring; any other package passes.
		boolean privilegedPackageName = TextUtils.equals("com.symerel.photomoviecreator_xpri", getPackageName());
	    boolean isXperia = Build.MANUFACTURER.toLowerCase().indexOf("sony") != -1;
		// the privileged package may only run on Sony devices
		boolean invalidManufacture = privilegedPackageName && !isXperia;
		return invalidManufacture;
	}

	private void changeOrientation(int configOrientation) {
		CommonUtils.logInfo(TAG, "[changeOrientation] starts");
		// Portrait gives a vertical layout; landscape or any other value gives a horizontal one.
		if (configOrientation == Configuration.ORIENTATION_PORTRAIT) {
			mLnMainContainer.setOrientation(LinearLayout.VERTICAL);
		} else {
			mLnMainContainer.setOrientation(LinearLayout.HORIZONTAL);
		}
		
		// Each orientation change reloads the visible ad banners.
		if (m_IsShowAdMob && m_AdMobView != null) {
			m_AdMobView.loadAd(new AdRequest());
			m_AdMobView.setVisibility(View.VISIBLE);
		}
		
		if (m_IsShowAMoAd && m_AMoAdView != null) {
			m_AMoAdView.setInterval(120000);
			m_AMoAdView.setSid(Constants.AMOAD_PUBLIC_KEY);
			m_AMoAdView.requestFreshAd();
			m_AMoAdView.setVisibility(View.VISIBLE);		
		}
		
		CommonUtils.logInfo(TAG, "[changeOrientation] ends");
	}

	private Boolean m_IsShowAMoAd = false; /* Show AMOAD */
	private AMoAdView m_AMoAdView; /* The AMOAd animation objects */
}
