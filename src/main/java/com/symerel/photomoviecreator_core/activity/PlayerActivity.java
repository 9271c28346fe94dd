/*
 * Plays a photo movie full screen through a RenderingEngine, which is built from one of several
 * launch paths. A custom view action carries a content id in its URI, a public-list selection is
 * fetched by movie id, and plain extras can name a timeline path; with none of these, the engine
 * is built later when a "MOVIE_PHOTO_ACTION" broadcast arrives. The activity is also the engine's
 * listener, updating the title, owner and frame views and finishing once saves complete. Lifecycle
 * callbacks, screen-on and user-present receivers, and a delayed handler message share boolean
 * flags to pause the engine and ask whether to resume. The back key picks a save, overwrite or
 * discard dialog from the launch source and edit state.
 */
package com.symerel.photomoviecreator_core.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.application.PhotoMovieApplication;
import com.symerel.photomoviecreator_core.downloader.MovieUploader;
import com.symerel.photomoviecreator_core.engine.RenderingEngine;
import com.symerel.photomoviecreator_core.models.Constants;
import com.symerel.photomoviecreator_core.models.DatabaseMoviePhotoData;
import com.symerel.photomoviecreator_core.models.Movie;
import com.symerel.photomoviecreator_core.models.Photo;
import com.symerel.photomoviecreator_core.models.Result;
import com.symerel.photomoviecreator_core.models.Template;
import com.symerel.photomoviecreator_core.service.AsyncTaskListener;
import com.symerel.photomoviecreator_core.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as the RenderingEngine's UI notifier, so engine callbacks such as createMoviePhoto,
 * saveTimelineComplete and setPlayerFrame land in this activity.
 */
public class  PlayerActivity extends BaseActivity implements RenderingEngine.RenderingEngineListener {
    /**
     * Message code posted by the user-present receiver; mHandler matches it as case 0.
     */
    private static final int UNLOCK_SCREEN = 0;
    /**
     * Delay in milliseconds between the user-present broadcast and the resume prompt, which gives
     * a screen-on broadcast time to clear mIsWaitUnlockScreen first.
     */
    private static final int WAIT_UNLOCK_SCREEN = 700;
    private static final String LOG_TAG = "PlayerActivity";
    // flag to handle in onResume
    private boolean mIsTheFirstCreated = true;
    /**
     * Set in onStop and cleared in onResume; while it is true both screen receivers ignore their
     * broadcasts.
     */
    private boolean mIsStop = false;
    private boolean mIsDestroy = false;
    /**
     * True while the resume dialog is showing, so the handler and onRestart do not stack a second
     * one; it also makes isNeedToSaveCurrentState return false.
     */
    private boolean mIsConfirmResume = false;
    /**
     * Set by the user-present receiver and cleared by the screen-on receiver, the handler and
     * onPause; while it is true, a confirmed resume does not restart playback.
     */
    private boolean mIsWaitUnlockScreen = false;
    /**
     * Raised by onActivityResult when the template, title, captions or BGM change; it picks the
     * back-key dialog and feeds the upload flag set in onStop.
     */
    private boolean mIsModified = false;
    private boolean mIsFromOtherShareApp = false; // Flag check user share from share intent of other apps
    /**
     * Set only by overwriteAndChangeTemplateComplete; after that, a back press from the movie list
     * offers plain save-or-discard, and later template changes skip the overwrite branch.
     */
    private boolean mIsRefreshMovieAfterChangeTemplate = false;
    private boolean mIsFromMovieList = false; 
    /**
     * Set when a back-key save dialog opens; it switches off the resume handling in onResume,
     * onRestart, onPause and both receivers, and lets saveTimelineComplete finish the activity.
     */
    private boolean mIsConfirmSaveTimeLine = false;
    /**
     * Set by startFromTimeLine so PlayerReceiver does not build a second engine over the timeline
     * one.
     */
    private boolean mIsTimeLine;
    /**
     * Static, so its value outlives this instance; onRestart clears it, and while it is false
     * onRestart always shows the resume dialog.
     */
    public static boolean mIsFromEditMode = true;
    private TextView mTitleSlideShow;
    /**
     * When this is still false in onPause for launches that are not from the movie list, the
     * engine is quit and the activity finishes with result 10.
     */
    public boolean mIsInsertPhotoToDatabaseFinish = false;// set once movie photos are inserted into the database
    /**
     * Movie title shown in the player, cut to its first 20 characters on every path that reads it
     * from an intent or a server result.
     */
    private String mKatamaryName;
    private FrameLayout mMainLayout ;
    private FrameLayout mMovieLayout;
    private LinearLayout mProgressBar;
    private FrameLayout mFrPlayerFrame;
    private TextView mOwnerSlideShow;
    private BroadcastReceiver mLockScreenReceiver;
    private BroadcastReceiver mSleepScreenReceiver;
    private PlayerReceiver mReceiver;
    private RenderingEngine mRenderingEngine;
    /**
     * Wraps the movie-photo cursor from the service; onActivityResult and createMoviePhoto requery
     * it, and onDestroy releases it.
     */
    private DatabaseMoviePhotoData mItems;
    private boolean mIsFRromPublicList;
    private String mSelectedMovieSNSId;
    /**
     * Set first thing in onDestroy so a public-list fetch that completes late does not start an
     * engine.
     */
    private boolean mIsForceStop = false;

    /**
     * Picks the launch path, sizes the layout for the screen, and registers the three receivers
     * that remain registered until onDestroy.
     */
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
    	CommonUtils.logError(LOG_TAG, "[onCreate]");
        super.onCreate(savedInstanceState);
        // finish() does not return, so the setup below still runs before the activity closes.
        if (MainActivity.isIsClickBackKeyAlsoTapOnAutoMovie()) {
        	CommonUtils.logDebug(LOG_TAG, "[onCreate]: Because MainActivity is clicked back "
        			+ "key but also tap on Auto movie then PlayerActivity will finish.");
        	finish();
		}
        // requestWindowFeature must be called before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        					WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.player);

        mMainLayout = (FrameLayout) findViewById(R.id.player_mainlayout);
        mMovieLayout = (FrameLayout) findViewById(R.id.player_movie);
        mProgressBar = (LinearLayout) findViewById(R.id.player_progressbar);
        mTitleSlideShow = (TextView) findViewById(R.id.player_slideshowtitle);
        mOwnerSlideShow = (TextView)findViewById(R.id.player_owner);
        mFrPlayerFrame = (FrameLayout)findViewById(R.id.fr_player_frame);
        // check resolution of current screen.. if wide screen with low density.. increase the size of title and layout.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Low-density wide screens get margins and title size scaled by 2.2; for example, a 160
        // dpi, 1280-pixel-wide display turns a 10-pixel margin into 22.
        if (metrics.densityDpi < 200 && metrics.widthPixels > 800) {
        	MarginLayoutParams params = (MarginLayoutParams) mMovieLayout.getLayoutParams();
			params.leftMargin = (int) (params.leftMargin * 2.2);
			params.topMargin = (int) (params.topMargin * 2.2);
			params.rightMargin = (int) (params.rightMargin * 2.2);
			params.bottomMargin = (int) (params.bottomMargin * 2.2);
			mMovieLayout.setLayoutParams(params);
			
			MarginLayoutParams params2 = (MarginLayoutParams) mTitleSlideShow.getLayoutParams();
			params2.leftMargin = (int) (params2.leftMargin * 2.2);
			params2.bottomMargin = (int) (params2.bottomMargin * 2.2);
			mTitleSlideShow.setLayoutParams(params2);
			mTitleSlideShow.setTextSize(mTitleSlideShow.getTextSize() * 2.2f);
        }
        
        // check if user select item in From Public list screen 
        mSelectedMovieSNSId = getIntent().getStringExtra("movie_id");
        mIsFRromPublicList = getIntent().getBooleanExtra("IS_FROM_PUBLIC_LIST", false);

        Intent intent = getIntent();
		if ("com.symerel.photomoviecreator_core.MOVIE_ACTION_VIEW".equals(intent.getAction())) {
			Uri data = intent.getData();
            String contentID = null;
            if (data.toString().startsWith("photomoviecreator://?id=")) {
                contentID = data.toString().substring("photomoviecreator://?id=".length());
            }
            if (TextUtils.isEmpty(contentID)) {
                showToastMessage(getText(R.string.MSG_013));
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }
            }
            final String contentID2 = contentID;
            // On success the title is cut to 20 characters and the owner defaults to an empty
            // string. The movie then starts from its timeline content, marked as uploaded, with
            // the content id as its movie id. On a failed result with an error, the message is
            // shown and the progress bar hidden.
            PhotoMovieApplication.mPiCsService.getMovieFromSNS(contentID, new AsyncTaskListener() {
                @Override
                public void onNotify(Result result) {
                    if (result.getResult() != null) {
                        Movie movie = (Movie) result.getResult();
                        mKatamaryName = movie.getTitle();
                        // limit length of movie title
                    	if (mKatamaryName.length() > 20) {
    						mKatamaryName = mKatamaryName.substring(0, 20);
    					}
                        mTitleSlideShow.setText(mKatamaryName);

                        String ownerName = "";
                        if (movie.getOwner() != null) {
                            ownerName = movie.getOwner().getName();
                        }
                        startFromTimeLine(movie.getTimeLineContent(), movie.getDescription(), true, ownerName, contentID2);
                    } else {
                        com.symerel.photomoviecreator_core.models.Error error = result.getError();
                        if (error != null) {
                            showToastMessage(error.getMessage());
                            if (mProgressBar != null) {
                                mProgressBar.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            });
		} else if (mIsFRromPublicList) {// User selected a movie in Public list screen
			// Public-list path: the movie is fetched by the "movie_id" extra, and
			// initMovieDataFromServer starts it later.
			getMovieFromSNS();
		} else {
            // Extras path. With an empty timeline path no engine is built here, and the player
            // waits for PlayerReceiver to get the photo broadcast.
            mKatamaryName = intent.getStringExtra(Constants.KATAMARY_NAME);
            // limit length of movie title
        	if (mKatamaryName.length() > 20) {
				mKatamaryName = mKatamaryName.substring(0, 20);
			}
            String timeLinePath = intent.getStringExtra("time_line_path");
            if (!TextUtils.isEmpty(timeLinePath)) {
                boolean isUploaded = intent.getBooleanExtra("movie_uploaded", false);
                String ownerName = intent.getStringExtra("owner_name");
                String description = intent.getStringExtra("description");
                String movieId = intent.getStringExtra("movie_id");
                boolean isFromMovieList=intent.getBooleanExtra("from_ui_list_01",false);
                if(isFromMovieList){
                	this.mIsFromMovieList=true;
                }
                startFromTimeLine(timeLinePath, description, isUploaded, ownerName, movieId);
                // Stores the timeline path in a shared static for other screens to read.
                Constants.UPLOAD_MOVIE_PATH_NAME = timeLinePath;
            }
        }

        // PlayerReceiver to pass media item when begin show.
        mReceiver = new PlayerReceiver();
        registerReceiver(mReceiver, new IntentFilter("MOVIE_PHOTO_ACTION"));

        // Create receiver for case lock screen -->not lock movie progress bar
        mLockScreenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                    // Screen events are ignored while a save dialog is open, after onStop, or
                    // before an engine exists.
                    if ((!mIsConfirmSaveTimeLine) && (!mIsStop) && (mRenderingEngine != null)) {
                        CommonUtils.logDebug(LOG_TAG, "ACTION_USER_PRESENT");
                        mIsWaitUnlockScreen = true;
                        if (mRenderingEngine != null) {
                            if (mRenderingEngine.isPlaying()) {
                                // Records in the engine's static flag whether playback was
                                // running, so later resume logic knows whether to restart it.
                                RenderingEngine.mIsPlaying = true;
                            } else {
                                RenderingEngine.mIsPlaying = false;
                            }
                        }
                        // Defers the resume prompt; if ACTION_SCREEN_ON arrives within 700 ms it
                        // clears mIsWaitUnlockScreen, and the handler then does nothing.
                        mHandler.sendEmptyMessageDelayed(UNLOCK_SCREEN, WAIT_UNLOCK_SCREEN);
                    }
                }
            }
        };

        mSleepScreenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                    if ((!mIsConfirmSaveTimeLine) && (!mIsStop) && (mRenderingEngine != null)) {
                        CommonUtils.logDebug(LOG_TAG, "ACTION_SCREEN_ON");
                        // Clearing the wait flag first lets the restart check below pass and
                        // cancels the pending handler prompt.
                        mIsWaitUnlockScreen = false;
                        // The first screen-on after a pause only marks the engine as resumed;
                        // later ones restart playback when it had been playing.
                        if (mRenderingEngine.isAlreadyResume()) {
                            if ((!mIsWaitUnlockScreen) && RenderingEngine.mIsPlaying) {
                                mRenderingEngine.restartAfterForcePause();
                            }
                        } else {
                            mRenderingEngine.setIsAlreadyResume(true);
                        }
                        mIsConfirmResume = false;
                        mRenderingEngine.hideLayout(false);
                    }
                }
            }
        };
        // Register the above broadcast receiver
        IntentFilter filter = new IntentFilter();
        // The lock receiver's filter holds USER_PRESENT; SCREEN_ON is then added for the sleep
        // receiver, whose own action check makes it ignore USER_PRESENT.
        filter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(mLockScreenReceiver, filter);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(mSleepScreenReceiver, filter);
    }

    /**
     * Builds and configures the engine for a timeline movie using the current movie-photo cursor.
     * It sets mIsTimeLine so PlayerReceiver will not replace this engine. Public-list launches
     * take the title from the "moveTitle" extra and hide the share control. The uploaded mark is
     * only ever set to true here, never cleared.
     */
    private void startFromTimeLine(String timeLinePath, String description, boolean isUploaded, String ownerName, String movieId) {
        CommonUtils.logInfo(LOG_TAG, "[startFromTimeLine]: start movie from Timeline");
        this.mIsTimeLine = true;
        Cursor cursor = PhotoMovieApplication.mPiCsService.getMoviePhoto(true);
        mItems = new DatabaseMoviePhotoData();
        mItems.setContent(cursor);
        if (mIsFRromPublicList) {
        	mKatamaryName = getIntent().getStringExtra("moveTitle");
        }
        mRenderingEngine = new RenderingEngine(this, mKatamaryName, mMainLayout, mMovieLayout,
                mProgressBar, mItems, false);

        if (mIsFRromPublicList) {
        	mRenderingEngine.setControllerShareGone(true);
		}
        mRenderingEngine.setTimeLinePath(timeLinePath);
        String timelineThumb=getIntent().getStringExtra("timelineThumb");
        mRenderingEngine.setMovieThumbnail(timelineThumb);
        mRenderingEngine.setMovieTitle(mKatamaryName);
        mRenderingEngine.setMovieDescription(description);
        mRenderingEngine.setMovieId(movieId);
        mRenderingEngine.setMovieEditID(getIntent().getStringExtra("editID"));
        if (isUploaded) {
            mRenderingEngine.setIsUploaded(true);
        }
        mRenderingEngine.setMovieOwnerName(ownerName);
        mRenderingEngine.setIsFromMovieList(this.mIsFromMovieList);
        mRenderingEngine.setService(PhotoMovieApplication.mPiCsService);
        mRenderingEngine.setUiNotifier(this);
    }


    /**
     * Handles back-key release by checking these cases in order: a movie-list launch after a
     * template refresh, a modified movie-list launch, an unmodified movie-list launch, a share
     * from another app, and a modified launch outside edit mode. Anything else simply finishes.
     * Every dialog is non-cancelable, so the user must pick a button. Keys other than back go to
     * the superclass.
     */
    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
    	boolean result = true;
        AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this);
        confirmDialog.setTitle(R.string.string_212);

        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (this.mIsFromMovieList && this.mIsRefreshMovieAfterChangeTemplate) {
                // Set before the dialog shows so lifecycle resume logic stays off and
                // saveTimelineComplete will finish the activity.
                mIsConfirmSaveTimeLine = true;
                confirmDialog.setMessage(R.string.MSG_015);

                // Pauses playback and keeps its state while the user decides.
                mRenderingEngine.forcePause(true);
                confirmDialog.setPositiveButton(R.string.string_21, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // save Timeline without create movie
                        showProgressDialog(PlayerActivity.this, R.string.MSG_010);
                        // Finishing happens later in saveTimelineComplete, which checks
                        // mIsFromMovieList together with mIsConfirmSaveTimeLine.
                        mRenderingEngine.saveTimeline(false);
                    }
                });
                confirmDialog.setNegativeButton(R.string.string_22, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                confirmDialog.setCancelable(false);
                confirmDialog.show();
            } else if ((this.mIsModified) && (this.mIsFromMovieList)) {
                mIsConfirmSaveTimeLine = true;
                confirmDialog.setMessage(R.string.MSG_014);

                mRenderingEngine.forcePause(true);
                confirmDialog.setPositiveButton(R.string.string_70, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // uploaded movie will show alert dialog to confirm upload
                    	if(mRenderingEngine.getMovie().isUploaded()) {
                    		ConnectivityManager cm = (ConnectivityManager)getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                			NetworkInfo info = cm.getActiveNetworkInfo();
                			if(info == null) {
                				Toast.makeText(getBaseContext(), R.string.MSGC_001, Toast.LENGTH_LONG).show();
                				finish();
                			} else if(mRenderingEngine.getBGM().getType() == 0) {
                				showProgressDialog(PlayerActivity.this, R.string.MSG_010);
                				confirmOverwriteUploadedMovie();
                			} else {
                				showProgressDialog(PlayerActivity.this, R.string.MSG_010);
                				mRenderingEngine.overwriteTimeline();
                            }
                    	} else {
                    		showProgressDialog(PlayerActivity.this, R.string.MSG_010);
                            mRenderingEngine.overwriteTimeline();
                    	}
                    }
                });
                confirmDialog.setNegativeButton(R.string.string_22, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                confirmDialog.setCancelable(false);
                confirmDialog.setNeutralButton(R.string.string_71, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showProgressDialog(PlayerActivity.this, R.string.MSG_010);
                        // save Timeline with create movie
                        mRenderingEngine.prepareDataForSaveTimeline(false);
                        MovieUploader uploader = MovieUploader.getInstance(getApplicationContext());
                        uploader.saveTimeline(false, new MovieUploader.SaveTimeLineListener() {

                            @Override
                            public void onSaveTimeLineComplele() {
                                finish();
                            }
                        });
                    }
                });
                confirmDialog.show();
            } else if (this.mIsFromMovieList) {
                finish();
                result = super.onKeyDown(keyCode, event);
            } else if (this.mIsFromOtherShareApp) {
                mIsConfirmSaveTimeLine = true;
                confirmDialog.setMessage(R.string.MSG_015);

                mRenderingEngine.forcePause(true);
                confirmDialog.setPositiveButton(R.string.string_21, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // save Timeline without create movie
                        showProgressDialog(PlayerActivity.this, R.string.MSG_010);
                        mRenderingEngine.saveTimeline(false);
                    }
                });
                confirmDialog.setNegativeButton(R.string.string_22, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                confirmDialog.setCancelable(false);
                confirmDialog.show();
            } else if ((mIsModified) && (!mIsFromEditMode) && (!mIsFromMovieList) && (!mIsFromOtherShareApp)) {
                mRenderingEngine.forcePause(true);
                confirmDialog.setMessage(R.string.MSG_014);
                confirmDialog.setPositiveButton(R.string.string_21, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // save Timeline without create movie
                        mRenderingEngine.prepareDataForSaveTimeline(false);
                        Constants.FLAG_IS_RETURN_FROM_PLAYER_ACTIVITY = true;
                        Constants.RETURN_FROM_PLAYER_ACTIVITY_MOVIE_TITLE = (String) mTitleSlideShow.getText();
                        finish();
                    }
                });
                confirmDialog.setNegativeButton(R.string.string_22, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                       finish();
                    }
                });
                confirmDialog.setCancelable(false);
                confirmDialog.show();
            } else {
                finish();
                result = super.onKeyDown(keyCode, event);
            }
        } else {
        	result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
    
    /**
     * Reached only for an uploaded movie whose BGM type is 0. Confirming points the BGM at the
     * template's embedded track and overwrites the timeline, and declining finishes without
     * saving.
     */
    private void confirmOverwriteUploadedMovie() {
    	AlertDialog.Builder confirmSaveDialog = new AlertDialog.Builder(this);
    	confirmSaveDialog.setMessage(R.string.UI_MSG_02_4);
    	confirmSaveDialog.setNegativeButton(R.string.string_22, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                 finish();
            }
        });
    	
    	confirmSaveDialog.setPositiveButton(R.string.string_21, new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int whichButton) {
            	 // use the embedded BGM of the template
            	 String mPath = mRenderingEngine.getMovie().getTemplate().getBGMEmbededPath();
            	 mRenderingEngine.getBGM().setUrl(mPath);
            	 showProgressDialog(PlayerActivity.this, R.string.MSG_010);
                 mRenderingEngine.overwriteTimeline();
             }
         });
		confirmSaveDialog.show();
	}

	/**
	 * Runs before onKeyUp for every key event, so playback is already paused when the back-key
	 * dialog logic runs. The current state is saved only when no resume dialog is open and no
	 * unlock is pending.
	 */
	@Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        if ((event.getAction() == KeyEvent.ACTION_UP) && (event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (mRenderingEngine != null)) {
            mRenderingEngine.forcePause(isNeedToSaveCurrentState());
        }
        return super.dispatchKeyEvent(event);
    }

    // handler to ask for resume after the screen is unlocked:
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (mIsWaitUnlockScreen && mRenderingEngine != null) {
                        if (!mIsConfirmResume) {
                            showDialogConfirmResume();
                        }

                        mRenderingEngine.hideLayout(false);
                        mIsWaitUnlockScreen = false;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected final void onStart() {
        super.onStart();
    }

    /**
     * While no save dialog is open, keeps the screen on and, if the engine had been playing,
     * clears its force-pause status. The very first resume only clears mIsTheFirstCreated, and the
     * nested engine check only logs.
     */
    @Override
    protected final void onResume() {
       CommonUtils.logError(LOG_TAG, "onResume");
        super.onResume();
        if (!mIsConfirmSaveTimeLine) {
            // prevent device from sleeping for displaying the preview
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if ((!mIsTheFirstCreated) && (!mIsStop)) {
                if (mRenderingEngine != null) {
                    if (mRenderingEngine.isStartOtherActivity()) {
                    	CommonUtils.logError(LOG_TAG, "[hideLayout]");
                    }
                }
            }
            if (mRenderingEngine != null) {
                if (RenderingEngine.mIsPlaying) {
                    mRenderingEngine.getEngineStatus().setIsForcePause(false);
                }
            }
            mIsTheFirstCreated = false;
            mIsStop = false;
        }
    }

    /**
     * Quits the engine and finishes when loading is incomplete. For movie-list launches that means
     * the photo movie is not yet created; for others it means the photos are not yet inserted, and
     * the result is set to 10. Otherwise it records whether playback was running and pauses it,
     * saving state through isNeedToSaveCurrentState.
     */
    @Override
    protected final void onPause() {
        CommonUtils.logDebug(LOG_TAG, "onPause");
        super.onPause();
        if (mRenderingEngine == null) {
            finish();
        } else {
            if (this.mIsFromMovieList) {
                if(!mRenderingEngine.getEngineStatus().isCreatePhotoMovieFinish()) {
                    mRenderingEngine.forcePause(true);
                    mRenderingEngine.quit();
                    mRenderingEngine = null;
                    finish();
                    return;
                }
            } else {
                if (!mIsInsertPhotoToDatabaseFinish) {
                    mRenderingEngine.forcePause(true);
                    mRenderingEngine.quit();
                    mRenderingEngine = null;
                    setResult(10);
                    finish();
                    return;
                }
            }
            // Re-checks for null because the branches above can clear the engine before returning.
            if ((mRenderingEngine != null) && (!mIsConfirmSaveTimeLine)) {
                if (mRenderingEngine.isPlaying()) {
                    RenderingEngine.mIsPlaying = true;
                    mRenderingEngine.forcePause(isNeedToSaveCurrentState());
                } else {
                    RenderingEngine.mIsPlaying = false;
                }
            }
            mIsWaitUnlockScreen = false;
        }
    }
    
    /**
     * Returning to the activity shows the resume dialog if external storage is mounted and no save
     * dialog is open. It appears when the engine did not open another activity and no prompt is
     * showing, or whenever mIsFromEditMode is already false. It then clears the engine's
     * start-other-activity flag and, after the first restart, mIsFromEditMode.
     */
    @Override
	protected final void onRestart() {
		CommonUtils.logInfo(LOG_TAG, "onRestart");
		super.onRestart();
		if (mRenderingEngine != null && !mIsConfirmSaveTimeLine) {
			mRenderingEngine.hideLayout(false);
			String externalStorageState = Environment.getExternalStorageState();
			if (externalStorageState.equals(Environment.MEDIA_MOUNTED)) {
				CommonUtils.logError(LOG_TAG, "mRenderingEngine.isStartOtherActivity() = " + mRenderingEngine.isStartOtherActivity() 
						+ "; mIsConfirmResume = " + mIsConfirmResume + "; mIsFromEditMode = " + mIsFromEditMode);
				if ((mRenderingEngine != null && mRenderingEngine.isStartOtherActivity() == false && mIsConfirmResume == false) 
						|| mIsFromEditMode == false) {
					showDialogConfirmResume();
					mRenderingEngine.setIsStartOtherActivity(false);
				}
				if (this.mIsFromEditMode) {
					this.mIsFromEditMode = false;
				}
			}
		}
	}
    
    /**
     * The flag is set before the dialog shows so the handler and onRestart cannot open another. On
     * a yes, playback restarts only if the engine was already resumed, no unlock is pending and it
     * had been playing; otherwise the engine is just marked resumed. On a no, playback is paused
     * and MainActivity is brought forward with CLEAR_TOP and SINGLE_TOP.
     */
    private void showDialogConfirmResume() {
    	mIsConfirmResume = true;
    	AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getText(R.string.string_1));
        dialog.setMessage(getText(R.string.string_20));
        dialog.setPositiveButton(getText(R.string.string_21),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mRenderingEngine.isAlreadyResume()) {
                            if ((!mIsWaitUnlockScreen) && RenderingEngine.mIsPlaying) {
                                mRenderingEngine.restartAfterForcePause();
                            }
                        } else {
                            mRenderingEngine.setIsAlreadyResume(true);
                        }
                        mIsConfirmResume = false;
                    }
                });
        dialog.setNegativeButton(getText(R.string.string_22),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	// forcePause when user declines to resume, then go back to main screen
                    	if (mRenderingEngine != null) {        		
                    		mRenderingEngine.forcePause(true);
                    	}
                    	Intent intent = new Intent(PlayerActivity.this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    }
                });
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Resets the shared upload flag to false first, then sets it true only for an unmodified
     * movie-list launch with no template refresh, so a value left from an earlier player does not
     * carry over.
     */
    @Override
    protected final void onStop() {
    	CommonUtils.logInfo(LOG_TAG, "[onStop] start...");
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Constants.FLAG_IS_UPLOAD_NO_NEED_SAVE = false;
        if (this.mIsFromMovieList
                && (!this.mIsRefreshMovieAfterChangeTemplate)
                && (!this.mIsModified)) {
            Constants.FLAG_IS_UPLOAD_NO_NEED_SAVE = true;
        }
        super.onStop();
        mIsStop = true;
    }

    /**
     * mIsForceStop is set before anything else so pending public-list callbacks drop out. Then it
     * unselects every BGM, unregisters the three receivers, quits the engine and releases the
     * cursor data. mIsDestroy then blocks onActivityResult and PlayerReceiver.
     */
    @Override
    protected final void onDestroy() {
    	mIsForceStop = true;
        CommonUtils.logInfo(LOG_TAG, "[onDestroy] start...");
        super.onDestroy();
        PhotoMovieApplication.mPiCsService.unselectAllBgm();
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        if (mLockScreenReceiver != null) {
            unregisterReceiver(mLockScreenReceiver);
        }
        if (mSleepScreenReceiver != null) {
            unregisterReceiver(mSleepScreenReceiver);
        }
        if (mRenderingEngine != null) {
            mRenderingEngine.quit();
        }
        if (mItems != null) {
            mItems.releaseMemory();
        }
        mRenderingEngine = null;
        mIsDestroy = true;
        CommonUtils.logInfo("[PlayerActivity]", "[onDestroy] end...");
    }

    /**
     * Ignored after destruction. With RESULT_OK, request 0 changes the template, 1 changes title
     * and description, and 2 applies caption or order edits. Result code 123 with request 0
     * reports a BGM change. Playback is paused first unless the result comes back from
     * EditTitleActivity, whose static flag is then reset.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!mIsDestroy) {
            switch (resultCode) {
            case Activity.RESULT_OK:
                if (mRenderingEngine != null && !EditTitleActivity.isFromEditTitle) {
                    mRenderingEngine.forcePause(true);
                }
                if (EditTitleActivity.isFromEditTitle) {
                	EditTitleActivity.isFromEditTitle = false;
                }
                switch (requestCode) {
           		case 0:
           			Template newTemplate = (Template) data.getSerializableExtra("template");
					boolean isSaveCurrentTemplate = data.getBooleanExtra("save current timeline", false);
					boolean isChangeBGM = data.getBooleanExtra("isChangeMovieBGMExtra", false);
					CommonUtils.logDebug(LOG_TAG, "[onActivityResult] isChangeBGM = " + isChangeBGM);
					// change template
           			mIsModified = true;
           			// A movie-list movie not yet refreshed overwrites its own timeline; its
           			// completion callback sets mIsRefreshMovieAfterChangeTemplate, so later
           			// changes take the else branch.
           			if((this.mIsFromMovieList) && (!this.mIsRefreshMovieAfterChangeTemplate)) {
                   		if (isSaveCurrentTemplate) {
							mRenderingEngine.overwriteTimelineAndChangeTemplate(newTemplate);
						} else {
							mRenderingEngine.changeTemplate(newTemplate);
						}
           			} else {
	           			if (isSaveCurrentTemplate) {
							mRenderingEngine.saveTLAndChangeTemplate(newTemplate);
						} else {
							mRenderingEngine.changeTemplate(newTemplate);
						}
           			}
           			break;
           		case 1:
           			// change title and description
           			ArrayList<String> titleValues = data.getStringArrayListExtra("title_values");
                    String description = data.getStringExtra("title_description");
                    boolean isModifiedTitle = data.getBooleanExtra("isChangeMovieTitleExtra", false);
                    if (isModifiedTitle) {
                    	// only set flag mIsModified to true.. if before that is false.
                    	if (!mIsModified) {
                    		mIsModified = true;
						}
                    }
           			mRenderingEngine.changeTitleAndDes(titleValues, description);
           			break;
           		case 2:
           			// photo captions or order edited
           			boolean isModified = data.getBooleanExtra("edit_caption", false);
           			if (isModified) {
                    	if (!mIsModified) {
                    		mIsModified = true;
                    	}
                        Cursor c = (Cursor) mItems.getContent();
                        if (c != null) {
                            // The cursor is requeried before changePhotoOrder so the engine reads
                            // the edited captions and order.
                            c.requery();
                        }
                        mRenderingEngine.changePhotoOrder();
           			}
           			break;
           		}
                break;
            case 123:
                switch (requestCode) {
                case 0:
                    boolean isChangeBGM = data.getBooleanExtra("isChangeMovieBGMExtra", false);
                    CommonUtils.logDebug(LOG_TAG, "[onActivityResult] isChangeBGM = " + isChangeBGM);
                    // change BGM
                    if ((isChangeBGM) && (!mIsModified)) {
                        mIsModified = true;
                    }
                    // A BGM change made while stopped pauses the engine, clears its force-pause
                    // status and marks the change as BGM-only.
                    if(isChangeBGM && !RenderingEngine.mIsPlaying) {
                        mRenderingEngine.forcePause(true);
                        mRenderingEngine.getEngineStatus().setIsForcePause(false);
                        mRenderingEngine.setIsOnlyChangeBgm(true);
                    }
                    break;
                default:
                    break;
                }
                break;
                default:
                    break;
            }
        }
    }

    /**
     * Wrapped in runOnUiThread so the engine can call it from any thread.
     */
    @Override
    public final void setMovieTitle(String titleText) {
      final String title = titleText;
      runOnUiThread(new Runnable() {
          @Override
          public void run() {
              CommonUtils.logDebug(LOG_TAG, "Title is " + title);
              mTitleSlideShow.setText(title);
          }
      });
    }

    /**
     * Touches the view directly, so callers must already be on the UI thread.
     */
    @Override
    public final void showMovieTitle() {
        if (mTitleSlideShow != null) {
        	mTitleSlideShow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Acts only while the activity is alive and has no engine, so launches that built a timeline
     * engine ignore the broadcast. It records whether the photos came from another app's share,
     * then hides the progress bar. If the service returns a cursor, it builds the engine and marks
     * photo insertion finished, which keeps onPause from quitting it.
     */
    class PlayerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((!mIsDestroy) && (mRenderingEngine == null)) {
                if ("MOVIE_PHOTO_ACTION".equals(intent.getAction())) {
                	// check intent from share intent of other apps
                	if (intent.getExtras() != null) { 
                		boolean isFromOtherShareApp = intent.getBooleanExtra("share_intent_string", false);
                		if (isFromOtherShareApp) {
                			mIsFromOtherShareApp = true;
						}
    				}
                	
                    mProgressBar.setVisibility(View.GONE);
                    if (!mIsTimeLine) { // for case not launched from a timeline
                        Cursor cursor = PhotoMovieApplication.mPiCsService.getMoviePhoto(true);
                        if (cursor != null) {
                            mItems = new DatabaseMoviePhotoData();
                            mItems.setContent(cursor);
                            mIsInsertPhotoToDatabaseFinish = true;
                            if (mRenderingEngine == null) {
                            	CommonUtils.logInfo(LOG_TAG, "[PlayerReceiver] create renderingEngine");
                                mRenderingEngine = new RenderingEngine(PlayerActivity.this, mKatamaryName,
                                        mMainLayout, mMovieLayout,
                                        mProgressBar, mItems, false);
                                mRenderingEngine.setIsFromOtherApp(mIsFromOtherShareApp);
                                mRenderingEngine.setMovieTitle(mKatamaryName);
                                mRenderingEngine.setUiNotifier(PlayerActivity.this);
                                mRenderingEngine.setService(PhotoMovieApplication.mPiCsService);
                            }
                        }
                    }
                }
            }
        }
    }

    public final String getKatamaryName() {
        return mKatamaryName;
    }
    
	/**
	 * Engine callback. A non-empty photo list is inserted through the service asynchronously; on
	 * completion the cursor is requeried and playback starts, provided the data and engine still
	 * exist. A null or empty list starts playback immediately.
	 */
	@Override
	public final void createMoviePhoto(ArrayList<Photo> arrayList,
			HashMap<Integer, Integer> index, DatabaseMoviePhotoData items,
			int totalPhotoCreate, boolean isUploaded) {
		if (arrayList != null && arrayList.size() > 0) {
			PhotoMovieApplication.mPiCsService.createMoviePhoto(arrayList, index, isUploaded, new AsyncTaskListener() {
				@Override
                public void onNotify(Result result) {
					if (mItems != null && mItems.getContent() != null 
							&& mRenderingEngine != null) {
						PlayerActivity.this.mIsInsertPhotoToDatabaseFinish = true;
						((Cursor)mItems.getContent()).requery();
						mRenderingEngine.startPlay();
					}
		        }
			});
		} else {
			mRenderingEngine.startPlay();
		}
	}

	@Override
	public void startPlay() {}

	/**
	 * Finishes only after a back-key save dialog opened from the movie list or from another app's
	 * share; the share flag is cleared so that path runs once.
	 */
	@Override
	public final void saveTimelineComplete(String movieFile) {
		CommonUtils.logError(LOG_TAG, "[saveTimelineComplete]");
		if (this.mIsFromMovieList && this.mIsConfirmSaveTimeLine) {
			cancelProgressDialog();
			finish();
		} else if (this.mIsFromOtherShareApp && this.mIsConfirmSaveTimeLine) {
			this.mIsFromOtherShareApp = false;
			cancelProgressDialog();
			finish();
		}
	}

	/**
	 * Overwrites are only awaited for movie-list launches, so other launches stay open.
	 */
	@Override
	public final void overWriteTimelineComplete() {
		if(this.mIsFromMovieList) {
			cancelProgressDialog();
			finish();
		}
	}

	/**
	 * Marks the template as already written, which changes both the next back-key dialog and how
	 * later template changes are saved.
	 */
	@Override
	public final void overwriteAndChangeTemplateComplete() {
		cancelProgressDialog();
		this.mIsRefreshMovieAfterChangeTemplate = true;
	}

	public boolean isConfirmResume() {
		return mIsConfirmResume;
	}
	
	public boolean isWaitUnlockScreen(){
		return mIsWaitUnlockScreen;
	}
	
	/**
	 * For example, with the resume dialog open or an unlock pending it returns false, so
	 * forcePause is told not to save state.
	 */
	private boolean isNeedToSaveCurrentState() {
		return !mIsConfirmResume && !mIsWaitUnlockScreen;
	}

	/**
	 * Posts the frame and text updates to the UI thread. Color.parseColor throws
	 * IllegalArgumentException for strings it cannot parse, such as colours without a leading "#".
	 */
	@Override
	public void setPlayerFrame(final Drawable playerFrame, final String movieTitle, final String movieOwner, final String titleFontColor) {
		runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				mFrPlayerFrame.setBackgroundDrawable(playerFrame);
				mTitleSlideShow.setText(movieTitle);
				mOwnerSlideShow.setText(movieOwner);
				mTitleSlideShow.setTextColor(Color.parseColor(titleFontColor));
				mOwnerSlideShow.setTextColor(Color.parseColor(titleFontColor));
			}
		});
	}

	@Override
	void releaseMemory() {
	}

	/**
	 * get movie from public list server and init movie data
	 */
	private void getMovieFromSNS() {
		// The result is dropped once onDestroy has run; otherwise failures are shown as toasts and
		// a valid movie starts from its timeline.
		PhotoMovieApplication.mPiCsService.getMovieFromPublic(mSelectedMovieSNSId, new AsyncTaskListener() {

			@Override
			public void onNotify(Result result) {
				if (!mIsForceStop && !hasErrorInMovieLoadingResult(result, true)) {
					Movie movie =(Movie)result.getResult();
					initMovieDataFromServer(movie);
				}
			}
		});
	}
	
	/**
	 * check error in movie loading result
	 * @return is error in movie loading result
	 */
	private boolean hasErrorInMovieLoadingResult(Result result, boolean isShowMessage) {
		// Checks three cases in order: a null result, an error with a non-empty message, then a
		// missing movie. An error with an empty message falls through to the missing-movie check.
		// Each failing case hides the progress bar and returns true.
		boolean result2 = false;
		if (result == null) {
			if (isShowMessage) {
				showToastMessage(R.string.MSGC_005);
			}
			dimissProgressBar();
			result2 = true;
		} else if (result.getError() != null && !TextUtils.isEmpty(result.getError().getMessage())) {
			if (isShowMessage) {
				showToastMessage(result.getError().getMessage());
			}
			dimissProgressBar();
			result2 = true;
		} else if (result.getResult() == null) {
			if (isShowMessage) {
				showToastMessage(getText(R.string.ui_player_06_msg));
			}
			dimissProgressBar();
			result2 = true;
		}
		return result2;
	}
	
    private void dimissProgressBar() {
		mProgressBar.setVisibility(View.GONE);
	}

	/**
	 * init movie data from server
	 */
	private void initMovieDataFromServer(Movie movie) {
		// Starts a public-list movie from its timeline path as not uploaded, using the server's
		// owner name and id.
		if (movie != null) {
			startFromTimeLine(movie.getTimeLinePath(), movie.getDescription(), false, movie.getOwner().getName(), movie.getId());
		}
	}
}
