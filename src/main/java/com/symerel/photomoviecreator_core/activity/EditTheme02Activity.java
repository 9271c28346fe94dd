/*
 * Shows one template's details and plays its background music in a loop, then returns the user's
 * choice to the caller. The template comes from the "template" extra and fills the thumbnail,
 * title, description, duration and photo count. The music row opens EditBGMActivity with request
 * code 3, and onActivityResult stores the returned path in the template and restarts playback. The
 * select button stops the music and updates the selected music in the service. It then returns a
 * result at once, or after an asynchronous caption reset, or after a dialog asking whether to save
 * the current timeline. The player is released in onPause and onDestroy and restarted from
 * onStart, from onActivityResult and from two screen broadcast receivers gated by mIsStop.
 */
package com.symerel.photomoviecreator_core.activity;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.application.PhotoMovieApplication;
import com.symerel.photomoviecreator_core.engine.RenderingEngine;
import com.symerel.photomoviecreator_core.exception.UnexpectedException;
import com.symerel.photomoviecreator_core.models.Result;
import com.symerel.photomoviecreator_core.models.Template;
import com.symerel.photomoviecreator_core.service.AsyncTaskListener;
import com.symerel.photomoviecreator_core.utils.CommonUtils;
import com.symerel.photomoviecreator_core.utils.PreferenceUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Theme detail activity
 */
public class EditTheme02Activity extends BaseActivity {

    /**
     * This is the result code which indicates
     * the background music has changed.
     */
    public static final int IS_BGM_CHANGE_RESULT = 123;

    /**
     * reference to current template.
     */
    private Template mTemplate = null;

    /**
     * reference to image view which displays selected
     * template's thumbnail.
     */
    private ImageView mIvTemplateThumb = null;

    /**
     * a button which User should press when a template
     * is choosen.
     */
    private Button mBtnSelect = null;

    /**
     * reference to text view which shows template's
     * description text.
     */
    private TextView mTvTemplateDes = null;

    /**
     * reference to text view which shows template's duration.
     */
    private TextView mTvTemplateDuration = null;

    /**
     * reference to text view which shows number of photos that the
     * template accepts.
     */
    private TextView mTvTemplatePhotosNum = null;

    /**
     * reference to text view which shows tempalte's title.
     */
    private TextView mTvTemplateTitle = null;

    /**
     * reference to a layout which describes information
     * of current template's back ground music information.
     */
    private LinearLayout mFrBGM = null;

    /**
     * reference to text view which shows current background
     * music's title.
     */
    private TextView mTvBGMTitle = null;

    /**
     * Reference to a media player instance for playing the back
     * ground music.
     */
    private MediaPlayer mAudio = null;

    /**
     * Indication whether background music is changed or not.
     */
    private boolean mIsChangeBGM = false;

    /**
     * Frames for the thumbnail area and the detail area; onConfigurationChanged lays them side by
     * side in landscape and stacks them in portrait, so both must be looked up before that first
     * call at the end of onCreate.
     */
    private FrameLayout mImg_Fr = null;
    private FrameLayout mDetail_Fr = null;

    /**
     * Flag to indicate whether activity is stop
     */
    private boolean mIsStop = false;

    /**
     * Indicates whether movie is uploaded.
     */
    private boolean mIsUploadedMovie = false;
    
    /**
     * The order of steps matters: mTemplate is read before any use of it, and mTvBGMTitle, mImg_Fr
     * and mDetail_Fr are looked up before playMusic (which writes the music title) and before
     * onConfigurationChanged(null) (which resizes the frames).
     */
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView, because the platform rejects
        // feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.edit_theme_02);

        // Set flag when go into edit mode.
        PlayerActivity.mIsFromEditMode = true;

        // Get parameters
        Intent intent = getIntent();

        // Captured by the screen-on receiver below, so music only restarts there when no keyguard
        // is showing.
        KeyguardManager keyguardManager = 
                (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        
        // There is no null check here, so the intent must carry a Template under "template"; every
        // later step dereferences mTemplate.
        mTemplate = (Template) intent.getSerializableExtra("template");

        // Final so the select listener can read it; it only leads to the save-timeline dialog when
        // the app is not the free version.
        final boolean isConfirmSaveTimeLine = intent.getBooleanExtra(
                "save current timeline", false);
        // Passed on to EditBGMActivity and checked in the dialog's positive button, together with
        // the network state.
        mIsUploadedMovie = intent.getBooleanExtra(
                "movie_uploaded", false);

        // In the free version, a template rejected by isAllowedTemplate gets an underlined link to
        // the store listing, and its music row and select button are hidden; the select listener
        // repeats the same check and returns early.
        if (PreferenceUtils.isFreeVersion(this)) {

            String lTemplateId = mTemplate.getId();

            if (!CommonUtils.isAllowedTemplate(getBaseContext(), lTemplateId)) {
                TextView tvwToFullVersionLink = 
                        (TextView) findViewById(R.id.edit_theme02_to_full_version_link);
                String lText =
                        getResources().getString(R.string.string_502);

                SpannableString lContent = new SpannableString(lText);
                lContent.setSpan(
                        new UnderlineSpan(), 0, lContent.length(), 0); // 下劃線
                tvwToFullVersionLink.setText(lContent);

                tvwToFullVersionLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View pView) {
                        // The market: scheme with ACTION_VIEW opens the app's store listing rather
                        // than a web page.
                        String lAppUrl = 
                                "market://details?id=com.symerel.photomoviecreator";
                        Intent lBrowserIntent = new Intent(
                                Intent.ACTION_VIEW, Uri.parse(lAppUrl));
                        startActivity(lBrowserIntent);
                    }
                });

                LinearLayout lBgmTitle = (LinearLayout) findViewById(
                        R.id.edit_theme02_fr_BGMtitle);
                Button lButtonSelect = (Button) findViewById(
                        R.id.edit_theme02_buttonselect);
                
                // INVISIBLE rather than GONE keeps the hidden views' space, so the rest of the
                // layout does not move.
                lBgmTitle.setVisibility(View.INVISIBLE);
                lButtonSelect.setVisibility(View.INVISIBLE);
            }
        }
        
        // Set preview photo of current template
        mIvTemplateThumb = (ImageView) findViewById(R.id.edit_theme02_thumb);
        // Loads the thumbnail from assets under "Thumbnail/midlle/"; for example a thumbnail named
        // "a.png" is opened as "Thumbnail/midlle/a.png".
        String lThemeThumnail = mTemplate.getThumbnail();
        Bitmap lBmpThumb = null;
        if (!TextUtils.isEmpty(lThemeThumnail)) {
            try {
                lThemeThumnail = "Thumbnail/midlle/" + lThemeThumnail;
                InputStream inputStream = getAssets().open(lThemeThumnail);
                lBmpThumb = BitmapFactory.decodeStream(inputStream);
            } catch (IOException e) {
                // A missing asset shows a toast and falls back to the placeholder drawable.
                showToastMessage(R.string.MSGC_002);
                lBmpThumb = BitmapFactory.decodeResource(getResources(),
                        R.drawable.unknow_photo);
            } catch (OutOfMemoryError e) {
                // On out-of-memory the garbage collector is requested before the smaller
                // placeholder is decoded.
                System.gc();
                Runtime.getRuntime().gc();
                lBmpThumb = BitmapFactory.decodeResource(getResources(),
                        R.drawable.unknow_photo);
            }
        }
        // Covers both an empty thumbnail name and a stream that decodeStream could not decode,
        // since decodeStream returns null in that case.
        if (lBmpThumb == null) {
            lBmpThumb = BitmapFactory.decodeResource(getResources(),
                    R.drawable.unknow_photo);
        }
        mIvTemplateThumb.setImageBitmap(lBmpThumb);

        // Set title of current template
        mTvTemplateTitle = (TextView) findViewById(R.id.edit_theme02_templatetitle);
        mTvTemplateTitle.setText(mTemplate.getTitle());

        // Set description of current template
        mTvTemplateDes = (TextView) findViewById(R.id.edit_theme02_templatedescription);
        mTvTemplateDes.setText(mTemplate.getDescription());

        // Set duration of current template
        mTvTemplateDuration = (TextView) findViewById(R.id.edit_theme02_duration);
        String lDuration = CommonUtils.formatDuration(mTemplate.getDuration());
        // The leading space separates the value from the label text in the layout; the photo count
        // below uses the same prefix.
        mTvTemplateDuration.setText(" " + lDuration);

        // Set number of photos
        mTvTemplatePhotosNum = (TextView) findViewById(R.id.edit_theme02_photos_number);
        mTvTemplatePhotosNum.setText(" "
                + String.valueOf(mTemplate.getNumberPhotos()));

        // Play current music

        mFrBGM = (LinearLayout) findViewById(R.id.edit_theme02_fr_BGMtitle);
        mTvBGMTitle = (TextView) findViewById(R.id.edit_theme02_tv_BGMtitle);
        mImg_Fr = (FrameLayout) findViewById(R.id.image_layout);
        mDetail_Fr = (FrameLayout) findViewById(R.id.detail_layout);

        // Starts the template's music and sets mTvBGMTitle, which is why the BGM views are looked
        // up just above.
        playMusic();

        // Change music event
        mFrBGM.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                Intent intent = new Intent(getBaseContext(),
                        EditBGMActivity.class);
                // The current music path goes out under "bgm_uri", and onActivityResult reads the
                // same key back from the result for request code 3.
                intent.putExtra("bgm_uri", mTemplate.getBGMEmbededPath());
                intent.putExtra("movie_uploaded",
                        mIsUploadedMovie);
                startActivityForResult(intent, 3);
            }
        });

        // Set button select event
        mBtnSelect = (Button) findViewById(R.id.edit_theme02_buttonselect);
        mBtnSelect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {

                // Repeats the free-version check from onCreate, so a template that is not allowed
                // never gets past this point.
                if (PreferenceUtils.isFreeVersion(EditTheme02Activity.this)) {

                    String lTemplateId = mTemplate.getId();

                    if (!CommonUtils.isAllowedTemplate(getBaseContext(), lTemplateId)) {
                        return;
                    }
                }

                Intent intent = new Intent(getBaseContext(),
                        EditTheme01Activity.class);
                intent.putExtra("template", mTemplate);
                // Only a player that is currently playing is released here; a player that exists
                // but is not playing is released by onPause, which frees any non-null player when
                // the activity leaves the foreground.
                if (mAudio != null && mAudio.isPlaying()) {
                    mAudio.stop();
                    mAudio.reset();
                    mAudio.release();
                    mAudio = null;
                }

                // Tells the service which music path is selected before any of the three result
                // paths below run.
                PhotoMovieApplication.mPiCsService.updateSelectedMusicByUrl(
                        mTemplate.getBGMEmbededPath());
                
                // Three outcomes: the free version resets captions and returns RESULT_OK without
                // saving the timeline; a paid version with isConfirmSaveTimeLine set asks first;
                // otherwise the activity returns IS_BGM_CHANGE_RESULT at once without resetting
                // captions.
                if (PreferenceUtils.isFreeVersion(EditTheme02Activity.this)) {
                    PhotoMovieApplication.mPiCsService.resetMoviePhotoCaption(new AsyncTaskListener() {
                        @Override
                        public void onNotify(Result pResult) {
                            applyNewTemplate(pResult, intent, false);
                        }
                    });
                } else if (isConfirmSaveTimeLine) {
                    AlertDialog.Builder aBuilder;
    
                    aBuilder = new AlertDialog.Builder(EditTheme02Activity.this);
                    aBuilder.setTitle(EditTheme02Activity.this
                            .getString(R.string.string_210));
                    aBuilder.setMessage(EditTheme02Activity.this.getString(
                            R.string.string_34));
                    aBuilder.setPositiveButton(
                            EditTheme02Activity.this.getText(
                                    R.string.string_21),
                                    new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog,
                                        final int which) {
                                    // The timeline is saved unless the movie was uploaded and
                                    // there is no network; in that case this button does nothing
                                    // further and the activity stays open.
                                    Boolean isSaveCurTheme = true;
                                    if (mIsUploadedMovie 
                                            && !isNetworkConnected()) {
                                        isSaveCurTheme = false;
                                    }
                                    if (isSaveCurTheme) {
                                        // The progress dialog is shown only on this path;
                                        // applyNewTemplate cancels it before it looks at the
                                        // result.
                                        showProgressDialog(
                                                EditTheme02Activity.this,
                                                R.string.MSG_010);
                                        PhotoMovieApplication
                                                .mPiCsService
                                                .resetMoviePhotoCaption(
                                                        new AsyncTaskListener() {
                                                            @Override
                                                            public void onNotify(
                                                                    final Result pResult) {
                                                                applyNewTemplate(pResult, intent, true);
                                                            }
                                                        });
                                    }
                                }
                            });
                    aBuilder.setNegativeButton(EditTheme02Activity.this
                            .getText(R.string.string_22),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog,
                                        final int which) {
                                    PhotoMovieApplication
                                            .mPiCsService
                                            .resetMoviePhotoCaption(
                                                    new AsyncTaskListener() {
                                                        @Override
                                                        public void onNotify(
                                                                final Result pResult) {
                                                            // Declining still resets captions and finishes, but
                                                            // the result carries "save current timeline" as
                                                            // false and no progress dialog is shown.
                                                            applyNewTemplate(pResult, intent, false);
                                                        }
                                                    });
                                }
                            });
                    aBuilder.show();
                    
                } else {
                    // This result code is returned whether or not the music changed; the
                    // "isChangeMovieBGMExtra" extra tells the caller which case applies.
                    CommonUtils.logDebug("EditTheme02Activity", "isChangeBGM = "
                            + mIsChangeBGM);
                    intent.putExtra("isChangeMovieBGMExtra", mIsChangeBGM);
                    intent.putExtra("save current timeline",
                            false);
                    setResult(IS_BGM_CHANGE_RESULT, intent);
                    finish();
                }
            }
        });
        // ACTION_USER_PRESENT arrives after the user unlocks the device; music restarts only while
        // mIsStop is false, and playMusic only logs if a player is already playing.
        mLockScreenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (Intent.ACTION_USER_PRESENT.equals(action) && !mIsStop) {
                    // Lock screen is opened
                    CommonUtils.logDebug("EditTheme02Activity", "ACTION_USER_PRESENT");
                    playMusic();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(mLockScreenReceiver, filter);
        
        // Restart music when the screen turns on without the keyguard
        mScreenOnReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // SCREEN_ON also arrives while the keyguard is still up;
                // inKeyguardRestrictedInputMode is true then, so this receiver only plays when
                // there is no keyguard and leaves the unlock case to the USER_PRESENT receiver.
                if (Intent.ACTION_SCREEN_ON.equals(action)
                        && !mIsStop
                        && !keyguardManager.inKeyguardRestrictedInputMode()) {
                    CommonUtils.logDebug("EditTheme02Activity", "ACTION_SCREEN_ON");
                    playMusic();

                }
            }
        };
        IntentFilter mfilter = new IntentFilter();
        mfilter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(mScreenOnReceiver, mfilter);

        // Passing null works because onConfigurationChanged reads the orientation from the current
        // resources, not from its argument; this applies the layout for the starting orientation.
        onConfigurationChanged(null);
    }


    /**
     * Apply current selected new template.
     * @param pResult result of applying new template.
     * @param pIntent intent of new template.
     * @param pShouldSave boolean whether should save current timeline or not
     */
    private void applyNewTemplate(
            final Result pResult, final Intent pIntent,
            final boolean pShouldSave) {

        // Cancelled first so the dialog closes on both the error path and the success path.
        cancelProgressDialog();

        // A null result counts as success; only a result carrying an error shows its message and
        // keeps the activity open.
        if (pResult != null && pResult.getError() != null) {
            showToastMessage(pResult.getError().getMessage());
        } else {
            RenderingEngine.mIsPlaying = true;
            // The caller reads this flag to decide whether the current timeline is saved.
            pIntent.putExtra("save current timeline",
                    pShouldSave);
            setResult(RESULT_OK, pIntent);
            finish();
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Pairs with the release in onPause, so music resumes whenever the activity becomes
        // visible again.
        playMusic();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared in onResume rather than onStart, so the broadcast receivers ignore events until
        // the activity is fully in the foreground.
        mIsStop = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        mIsStop = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Balances the two registerReceiver calls in onCreate.
        if (mLockScreenReceiver != null) {
            unregisterReceiver(mLockScreenReceiver);  
        }
        if (mScreenOnReceiver != null) {
            unregisterReceiver(mScreenOnReceiver);
        }
        // Covers a player still held at destruction; onPause has usually released it already.
        if (mAudio != null) {
            mAudio.stop();
            mAudio.reset();
            mAudio.release();
            mAudio = null;
        }
    }

    /**
     * Play current music
     */
    private void playMusic() {
        // If the player exists and is playing, this only logs; otherwise it queries the service
        // for the template's music path and builds a new looping player.
        if (mAudio != null && mAudio.isPlaying()) {
            CommonUtils.logInfo("EditTheme02Activity",
                    "play previous bgm...");
        } else {
            CommonUtils.logInfo("EditTheme02Activity",
                    "get music and play...");

            // The cursor's first row supplies a "type" and a "title"; type selects both how the
            // title is shown and how CommonUtils.getMusic loads the audio.
            Cursor musicCursor = PhotoMovieApplication.mPiCsService.getBGM(mTemplate.getBGMEmbededPath());
            // The language code of the current locale, used to pick the displayed title for
            // non-zero music types.
            String lDfLanguage = getResources().getConfiguration().locale.getLanguage();

            // getCount is checked before moveToFirst, so an empty result takes the fallback
            // branch.
            if (musicCursor != null && musicCursor.getCount() > 0) {

                musicCursor.moveToFirst();
                int lMusicType = musicCursor.getInt(musicCursor.getColumnIndex("type"));

                // Type 0 titles are shown as stored; every other type's title goes through
                // parseBGMInfoByLocale with the language.
                if(lMusicType == 0) {
                    mTvBGMTitle.setText(musicCursor.getString(musicCursor.getColumnIndex("title")));
                } else {

                    mTvBGMTitle.setText(CommonUtils.parseBGMInfoByLocale(musicCursor.getString(musicCursor.getColumnIndex("title")), 
                            lDfLanguage));
                }

                try {
                    // getMusic may return null, in which case nothing plays and no message is
                    // shown; setLooping keeps the track repeating until the player is released.
                    mAudio = CommonUtils.getMusic(
                            getBaseContext(), mTemplate.getBGMEmbededPath(), lMusicType);
                    if (mAudio != null) {
                        mAudio.setLooping(true);
                        mAudio.start();
                    }
                } catch (UnexpectedException e) {
                    showToastMessage(R.string.MSGC_002);
                }
                

            } else {
                // Fall back to the template's original music
                String orgBGMPath = mTemplate.getId() + ".m4a";
                // Fallback path built from the template id; for example id "T05" gives "T05.m4a".
                Cursor m_BgmCursor = PhotoMovieApplication.mPiCsService.getBGM(orgBGMPath);

                // moveToFirst returns false for an empty cursor, so the title is left unchanged
                // when no row exists.
                if (m_BgmCursor != null && m_BgmCursor.moveToFirst()) {
                    mTvBGMTitle.setText(CommonUtils.parseBGMInfoByLocale(m_BgmCursor.getString(m_BgmCursor.getColumnIndex("title")), 
                            lDfLanguage));
                }

                try {

                    // The fallback is always loaded as type 1, which matches its title being
                    // parsed by locale above.
                    mAudio = CommonUtils.getMusic(getBaseContext(), orgBGMPath, 1);
                    if (mAudio != null) {
                        mAudio.setLooping(true);
                        mAudio.start();
                    }

                } catch (UnexpectedException e) {
                    showToastMessage(R.string.MSGC_002);
                }

                if(m_BgmCursor != null) {
                    m_BgmCursor.close();
                }

                // Writing the fallback path back into the template means later playMusic calls,
                // the music editor and the select button all use it.
                mTemplate.setBGMEmbededPath(orgBGMPath);
            }
            // The first cursor is closed on both branches, and the fallback cursor is closed
            // inside its own branch.
            if(musicCursor != null) {
                musicCursor.close();
            }
        }
    }

    /**
     * This runs after onStart and before onResume, so onStart has already restarted the old track
     * when a new path arrives here.
     */
    @Override
    protected final void onActivityResult(final int requestCode,
            final int resultCode, final Intent data) {
        CommonUtils.logInfo("EditTheme02Activity",
                "[onActivityResult]: starts");
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
        case RESULT_OK:
            switch (requestCode) {
            case 3:
                boolean isChangeBGM = data.getBooleanExtra(
                        "isChangeMovieBGMExtra", false);
                // mIsChangeBGM is sticky: once an edit reports a change it stays true; for example
                // results of true then false still leave it true.
                if (isChangeBGM && !mIsChangeBGM) {
                    mIsChangeBGM = true;
                }

                CommonUtils.logDebug("EditTheme02Activity",
                        "[onActivityResult]: isChangeBGM = " + mIsChangeBGM);

                String url = data.getStringExtra("bgm_uri");
                mTemplate.setBGMEmbededPath(url);
                // The old player has to be released, because playMusic returns early while a
                // player is playing and would keep the old track.
                if (mAudio != null) {
                    mAudio.stop();
                    mAudio.reset();
                    mAudio.release();
                    mAudio = null;
                }

                playMusic();

                break;
            default:
                break;
            }
            break;

        case RESULT_CANCELED:
            // onStart has usually started playback already, so this call normally only logs; it
            // starts music only if that earlier attempt left nothing playing.
            playMusic();
            break;
        default:
            break;
        }
    }

    /**
     * Releasing and nulling mAudio here is what lets onStart and the receivers create a fresh
     * player later.
     */
    @Override 
    protected final void onPause() {

        super.onPause(); 
        CommonUtils.logInfo("EditTheme02Activity", "[onPause] starts");
        if (mAudio != null) {
            mAudio.stop();
            mAudio.reset();
            mAudio.release();
            mAudio = null;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // On back-key down the launching intent is reused as result data; IS_BGM_CHANGE_RESULT is
        // set only when the music changed, and otherwise any result set earlier stays in place
        // before super finishes the activity.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            getIntent().putExtra("isChangeMovieBGMExtra", mIsChangeBGM);
            if (mIsChangeBGM) {
                setResult(IS_BGM_CHANGE_RESULT, getIntent());
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Created and registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver mLockScreenReceiver;
    private BroadcastReceiver mScreenOnReceiver;
    
    /**
     * Landscape places a 250-wide image frame on the left with 15-pixel margins and a 250-wide
     * detail frame on the right; portrait puts a full-width image frame at the top with 25-pixel
     * margins and a 200-high detail frame at the bottom. Sizes pass through
     * CommonUtils.applyDimension, while the margins are raw pixels.
     */
    @Override
    public final void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

            FrameLayout.LayoutParams setParam = new FrameLayout.LayoutParams(CommonUtils.applyDimension(250),
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    Gravity.LEFT);
            setParam.setMargins(15, 15, 0, 15);
            mImg_Fr.setLayoutParams(setParam);

            mDetail_Fr.setLayoutParams(new FrameLayout.LayoutParams(CommonUtils
                    .applyDimension(250),
                    FrameLayout.LayoutParams.MATCH_PARENT, Gravity.RIGHT));
            // The description keeps a height of 100 in both orientations.
            mTvTemplateDes.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    CommonUtils.applyDimension(100), Gravity.RIGHT));
        } else {

            FrameLayout.LayoutParams setParam = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP);
            setParam.setMargins(25, 25, 25, 0);
            mImg_Fr.setLayoutParams(setParam);

            mDetail_Fr.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    CommonUtils.applyDimension(200),
                    Gravity.CENTER | Gravity.BOTTOM));
            mTvTemplateDes.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    CommonUtils.applyDimension(100), Gravity.RIGHT));
        }
    }

    /**
     * Left empty; this activity frees its player in onPause and onDestroy instead.
     */
    @Override
    void releaseMemory() {
    }

}
