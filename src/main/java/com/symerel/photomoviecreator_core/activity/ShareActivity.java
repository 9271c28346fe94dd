/*
 * Shows the share screen for a finished movie: a framed thumbnail, the title, and rows for
 * Facebook, Mixi, server upload, local save and a system share sheet. Each upload route ends in
 * checkCurrentUploading with a save/share type of 0 for the server, 1 for Facebook or 2 for Mixi.
 * That call happens at once when a stored token exists, or after a login activity returns
 * RESULT_OK to onActivityResult. Every route works on the one MovieUploader from getInstance, so
 * the privacy type, save/share type and timeline data set here stay on that shared object. Save
 * shows the overwrite/save-as-new dialog or returns to MainActivity, depending on a static flag in
 * Constants.
 */
package com.symerel.photomoviecreator_core.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.application.PhotoMovieApplication;
import com.symerel.photomoviecreator_core.downloader.MovieUploader;
import com.symerel.photomoviecreator_core.models.Account;
import com.symerel.photomoviecreator_core.models.Constants;
import com.symerel.photomoviecreator_core.models.ImageOptions;
import com.symerel.photomoviecreator_core.models.Photo;
import com.symerel.photomoviecreator_core.models.Result;
import com.symerel.photomoviecreator_core.service.AsyncTaskListener;
import com.symerel.photomoviecreator_core.service.PiCsService;
import com.symerel.photomoviecreator_core.utils.CommonUtils;
import com.symerel.photomoviecreator_core.utils.PreferenceUtils;
import com.symerel.photomoviecreator_core.view.UploadFrameView;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Share Screen
 */
public class ShareActivity extends BaseActivity {

    /** Error Message In Log File */
    private static final String TAG = "ShareActivity";

    /**
     * Request code for the Facebook login started from the Facebook route; onActivityResult maps
     * it to save/share type 1.
     */
    private static final int FACEBOOK_LOGIN_REQUEST = 10;

    /**
     * Request code for the Facebook login that the server route needs when mHasLocalPhoto is true;
     * a successful return maps to save/share type 0, not 1.
     */
    private static final int FACEBOOK_LOGIN_SERVER_REQUEST = 11;

    /**
     * Request code for MixiLoginActivity; a successful return maps to save/share type 2.
     */
    private static final int MIXI_LOGIN_REQUEST = 12;

    /**
     * Shows the title passed in the "share_name" extra.
     */
    private TextView mTvMovieName;

    /** ImageView thumbnail */
    private ImageView mIvThumbnail;

    /** Account Object of Facebook */
    private Account mFacebookAccount;

    /** Account Object of Mixi */
    private Account mMixiAccount;

    /**
     * Taken from hasPicasaPhotos() in initialize. When true, a server upload first needs a
     * Facebook token; when false, it goes straight to type 0.
     */
    private boolean mHasLocalPhoto;

    /** Music Type of Movie */
    private int mMusicType;

    /** TextView general public */
    private TextView mTvGeneralPublic;

    /** TextView limited public */
    private TextView mTvLimitedPublic;

    /** Progress shown while the thumbnail loads */
    private ProgressBar mWaitingView = null;

    /**
     * Id for the managed overwrite/save-as-new dialog; showDialog passes it to onCreateDialog.
     */
    private static final int CONFIRM_DIALOG = 1000;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtils.logError(TAG, "[onCreate] starts...");

        // Static flag on PlayerActivity that is set each time this screen is created.
        PlayerActivity.mIsFromEditMode = true;

        // Must run before setContentView; Android rejects window features requested after content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.share01);

        mIvThumbnail = (ImageView) findViewById(R.id.sh_iv_timeline_thumbnail);
        mTvMovieName = (TextView) findViewById(R.id.sh_tv_movie_name);

        final LinearLayout llFacebook = (LinearLayout) findViewById(R.id.sh_ll_facebook);
        final LinearLayout llMixi = (LinearLayout) findViewById(R.id.sh_ll_mixi);
        final LinearLayout llServer = (LinearLayout) findViewById(R.id.sh_ll_server);
        final LinearLayout llSave = (LinearLayout) findViewById(R.id.sh_ll_save);

        final LinearLayout llShare = (LinearLayout) findViewById(R.id.sh_ll_share);

        final ImageView ivFacebook = (ImageView) findViewById(R.id.sh_iv_facebook);
        final ImageView ivMixi = (ImageView) findViewById(R.id.sh_iv_mixi);
        final ImageView ivServer = (ImageView) findViewById(R.id.sh_iv_server);
        final ImageView ivSave = (ImageView) findViewById(R.id.sh_iv_save);

        mWaitingView = (ProgressBar) findViewById(R.id.waitingView);
        // Divider views that are hidden together with the Facebook and Mixi rows, so no stray
        // separator is left behind.
        View vFacebook_Mixi = findViewById(R.id.v_share_01_facebook_mixi);
        View vMixi_LocalSave = findViewById(R.id.v_share_01_mixi_localsave);

        /*
         * Display or Hidden facebook & Mixi accounts. based on the preference
         * screen settings
         */
        String str_prefSettingFB = PreferenceUtils.getFaceBookSetting(ShareActivity.this);
        // If Facebook checkbox is not checked
        if (!str_prefSettingFB.equalsIgnoreCase("true")) {
            // The preference is kept as a string and compared to "true" ignoring case; any other
            // value hides the row and its divider.
            llFacebook.setVisibility(View.GONE);
            vFacebook_Mixi.setVisibility(View.GONE);
        }

        String str_prefSettingMx = PreferenceUtils.getMixiSetting(ShareActivity.this);
        // If Mixi checkbox is not checked
        if (!str_prefSettingMx.equalsIgnoreCase("true")) {
            llMixi.setVisibility(View.GONE);
            vMixi_LocalSave.setVisibility(View.GONE);
        }

        boolean isFriendMovie = getIntent().getBooleanExtra(Constants.IS_FRIEND_MOVIE, false);
        // A friend's movie never offers Facebook or Mixi, even when the preferences would show
        // them; only server, save and share stay visible.
        if (isFriendMovie) {
            llFacebook.setVisibility(View.GONE);
            vFacebook_Mixi.setVisibility(View.GONE);
            llMixi.setVisibility(View.GONE);
            vMixi_LocalSave.setVisibility(View.GONE);
        }

        // Facebook
        llFacebook.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                showSetPrivacyTypeDialog();
            }
        });

        // The row and its icon get the same handler, so a tap on either does the same thing; the
        // other rows follow this pattern.
        ivFacebook.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                showSetPrivacyTypeDialog();
            }
        });

        // Mixi
        llMixi.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                onClickMixi();
            }
        });

        ivMixi.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                onClickMixi();
            }
        });

        // Server
        llServer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onClickServer();
            }
        });

        ivServer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onClickServer();
            }
        });

        // Save
        llSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                onClickSave();
            }
        });

        // Share
        llShare.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                onClickShare();
            }
        });

        ivSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                onClickSave();
            }
        });

        // Runs after the views are bound, because initialize writes to mTvMovieName, mWaitingView
        // and mIvThumbnail.
        initialize();
    }

    /**
     * The Activity calls this once for each managed dialog id and reuses the dialog it returns;
     * ids other than CONFIRM_DIALOG go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case CONFIRM_DIALOG:
                dialog = createConfirmDialog();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For initialize class member
     */
    private void initialize() {
        mHasLocalPhoto = PhotoMovieApplication.mPiCsService.hasPicasaPhotos();
        // A missing "Movie_music_type" extra defaults to 1; only the value 0 makes the Facebook,
        // Mixi and server routes show the UI_MSG_02_4 confirmation first.
        mMusicType = getIntent().getIntExtra("Movie_music_type", 1);

        String movieThumb = getIntent().getStringExtra("share_thumbnail");
        String publicLevel = getIntent().getStringExtra("public");
        String movieTitle = getIntent().getStringExtra("share_name");

        String templateThumbFrame = getIntent().getStringExtra("TemplateThumbnailFrame");
        // The frame image is loaded from the assets folder "ThumbnailFrame/" plus the extra's
        // value. If the open fails, a toast and a log entry are shown, and the rest of initialize
        // still runs.
        try {
            /*
             * Read the template thumbnail take a frame from assets folder
             */
            Drawable templateThumbFrameDrawable = Drawable
                    .createFromStream(getAssets().open("ThumbnailFrame/" + templateThumbFrame), "");

            ImageView templateThumbIv = (ImageView) findViewById(R.id.iv_share_templateThumb);
            templateThumbIv.setBackgroundDrawable(templateThumbFrameDrawable);
        } catch (IOException e) {
            showToastMessage(R.string.MSGC_002);
            CommonUtils.logError("EditTitleActivity", "Can't get template thumbnail frame in Asset folder");
        }

        mTvMovieName.setText(movieTitle);
        mFacebookAccount = PreferenceUtils.getFacebookAccount(ShareActivity.this);
        // Both accounts are read once here. A login finished later does not refresh these fields;
        // onActivityResult moves straight to the upload instead.
        mMixiAccount = PreferenceUtils.getMixiAccount(getBaseContext());

        // Asks the service for a 100 x 100 thumbnail. A missing or empty "public" extra falls back
        // to the level "public".
        ImageOptions options = new ImageOptions();
        options.setThumb(true);
        options.setWidth(100);
        options.setHeight(100);

        if (!TextUtils.isEmpty(publicLevel)) {
            options.setPulicLevel(publicLevel);
        } else {
            options.setPulicLevel("public");
        }

        String originalImage = getIntent().getStringExtra("ORIGINAL_IMAGE");

        // Runs asynchronously; the spinner stays visible until the listener is notified.
        PhotoMovieApplication.mPiCsService.getMovieThumbnailBitmap(movieThumb, originalImage, options, new AsyncTaskListener() {

            @Override
            public void onNotify(Result result) {
                // The spinner is hidden on success and on error alike. The result is then used as
                // a Bitmap even after an error toast.
                mWaitingView.setVisibility(View.GONE);
                if (result.getError() != null) {
                    showToastMessage(result.getError().getMessage());
                }
                Bitmap bitmap = (Bitmap) result.getResult();
                mIvThumbnail.setImageBitmap(bitmap);
            }
        });
    }

    /**
     * click facebook.
     */
    private void onClickFacebook() {

        // Only this route checks connectivity here; when isNetworkConnected() returns false, the
        // tap does nothing.
        if (isNetworkConnected()) {

            // Music type 0 puts a confirm/cancel dialog in front of the same login-or-upload
            // choice used in the else branch.
            if (mMusicType == 0) {
                AlertDialog.Builder confirmDialog = new AlertDialog.Builder(ShareActivity.this);

                confirmDialog.setMessage(R.string.UI_MSG_02_4);
                confirmDialog.setNegativeButton(R.string.string_22, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                confirmDialog.setPositiveButton(R.string.string_21, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        // Login is needed when there is no account, the token is empty, or the
                        // uploader reports the token invalid. The result comes back as
                        // FACEBOOK_LOGIN_REQUEST, and onActivityResult then starts type 1.
                        if (mFacebookAccount == null || TextUtils.isEmpty(mFacebookAccount.getToken()) || !isFBAccessTokenValid()) {

                            Intent intent = new Intent(ShareActivity.this,
                                    com.symerel.photomoviecreator_core.activity.FaceBookLoginActivity.class);
                            String fbUrl = "https://graph.facebook.com/oauth/authorize?type=user_agent&display=touch&scope=user_photos,user_about_me,publish_stream,read_stream&client_id=YOUR_FACEBOOK_APP_ID&redirect_uri=fbconnect://success";
                            intent.putExtra("URL", fbUrl);
                            startActivityForResult(intent, FACEBOOK_LOGIN_REQUEST);

                        } else {
                            checkCurrentUploading(1);
                        }
                    }
                });
                confirmDialog.show();

            } else {
                // Same test as in the dialog branch, without asking for confirmation first.
                if (mFacebookAccount == null || TextUtils.isEmpty(mFacebookAccount.getToken()) || !isFBAccessTokenValid()) {
                    Intent intent = new Intent(ShareActivity.this, FaceBookLoginActivity.class);
                    String fbUrl = "https://graph.facebook.com/oauth/authorize?type=user_agent&display=touch&scope=user_photos,user_about_me,publish_stream,read_stream&client_id=YOUR_FACEBOOK_APP_ID&redirect_uri=fbconnect://success";
                    intent.putExtra("URL", fbUrl);
                    startActivityForResult(intent, FACEBOOK_LOGIN_REQUEST);

                } else {
                    checkCurrentUploading(1);
                }
            }
        }
    }

    /**
     * Checking Current Facebook Access Token Valid
     */
    private boolean isFBAccessTokenValid() {
        // Works on the shared uploader and sets save/share type 1 before checking the token, so
        // that type stays set on the singleton whatever the answer is.
        MovieUploader uploader = MovieUploader.getInstance(getApplicationContext());
        uploader.setSaveShareType(1);
        return uploader.isAccessTokenValid();
    }

    /**
     * click mixi
     */
    private void onClickMixi() {

        // Same shape as the Facebook route, except that confirming also resets the uploader to its
        // default background music before login or upload. Only the token's presence is checked,
        // not its validity.
        if (mMusicType == 0) {
            AlertDialog.Builder confirmDialog = new AlertDialog.Builder(ShareActivity.this);

            confirmDialog.setMessage(R.string.UI_MSG_02_4);
            confirmDialog.setNegativeButton(R.string.string_22, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            confirmDialog.setPositiveButton(R.string.string_21, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                    MovieUploader uploader = MovieUploader.getInstance(getApplicationContext());
                    uploader.resetToDefaultBGM();
                    if (mMixiAccount == null || TextUtils.isEmpty(mMixiAccount.getToken())) {
                        Intent intent = new Intent(ShareActivity.this, MixiLoginActivity.class);
                        startActivityForResult(intent, MIXI_LOGIN_REQUEST);
                    } else {
                        checkCurrentUploading(2);
                    }

                }
            });
            confirmDialog.show();

        } else {
            if ((mMixiAccount == null) || TextUtils.isEmpty(mMixiAccount.getToken())) {
                Intent intent = new Intent(ShareActivity.this, MixiLoginActivity.class);
                startActivityForResult(intent, MIXI_LOGIN_REQUEST);
            } else {
                checkCurrentUploading(2);
            }
        }
    }

    /**
     * click server
     */
    private void onClickServer() {

        // The server upload only needs a Facebook token when mHasLocalPhoto is true. That login
        // uses FACEBOOK_LOGIN_SERVER_REQUEST, so its result leads to type 0. Here the token is
        // checked only for being present, unlike the Facebook route, which also asks
        // isFBAccessTokenValid.
        if (mMusicType == 0) {
            AlertDialog.Builder confirmDialog = new AlertDialog.Builder(ShareActivity.this);

            confirmDialog.setMessage(R.string.UI_MSG_02_4);
            confirmDialog.setNegativeButton(R.string.string_22, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            confirmDialog.setPositiveButton(R.string.string_21, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    if (!mHasLocalPhoto) {
                        checkCurrentUploading(0);
                    } else {
                        if ((mFacebookAccount == null) || TextUtils.isEmpty(mFacebookAccount.getToken())) {

                            Intent intent = new Intent(ShareActivity.this,
                                    com.symerel.photomoviecreator_core.activity.FaceBookLoginActivity.class);
                            String fbUrl = "https://graph.facebook.com/oauth/authorize?type=user_agent&display=touch&scope=user_photos,user_about_me,publish_stream,read_stream&client_id=YOUR_FACEBOOK_APP_ID&redirect_uri=fbconnect://success";
                            intent.putExtra("URL", fbUrl);
                            startActivityForResult(intent, FACEBOOK_LOGIN_SERVER_REQUEST);

                        } else {
                            checkCurrentUploading(0);
                        }
                    }
                }
            });
            confirmDialog.show();

        } else {
            if (!mHasLocalPhoto) {
                checkCurrentUploading(0);
            } else {
                if ((mFacebookAccount == null) || TextUtils.isEmpty(mFacebookAccount.getToken())) {
                    Intent intent = new Intent(ShareActivity.this, FaceBookLoginActivity.class);
                    String fbUrl = "https://graph.facebook.com/oauth/authorize?type=user_agent&display=touch&scope=user_photos,user_about_me,publish_stream,read_stream&client_id=YOUR_FACEBOOK_APP_ID&redirect_uri=fbconnect://success";
                    intent.putExtra("URL", fbUrl);
                    startActivityForResult(intent, FACEBOOK_LOGIN_SERVER_REQUEST);
                } else {
                    checkCurrentUploading(0);
                }
            }
        }
    }

    /**
     * click save.
     */
    private void onClickSave() {
        // Reads a static flag from Constants. When it is set, the overwrite/save-as-new dialog
        // decides the result. Otherwise static flags carrying the title are left set, and control
        // goes back to MainActivity.
        if (Constants.FLAG_IS_FROM_MOVIE_LIST_BUTTON) {
            showDialog(CONFIRM_DIALOG);
        } else {
            String movieTitle = getIntent().getStringExtra("share_name");

            Constants.FLAG_IS_RETURN_FROM_SHARE_ACTIVITY = true;
            Constants.RETURN_FROM_SHARE_ACTIVITY_MOVIE_TITLE = movieTitle;

            Intent intent = new Intent(ShareActivity.this, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings back the MainActivity already on the back stack,
            // finishing the activities above it, instead of stacking a new copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }

    /**
     * click share.
     */
    private void onClickShare() {
        ArrayList<Photo> photos = new ArrayList<Photo>();
        // A null cursor means nothing is shared. Otherwise the cursor is closed as soon as its
        // rows are copied into photos.
        Cursor cursor = new PiCsService(getApplicationContext()).getMoviePhoto(false);

        if (cursor != null) {
            CommonUtils.convertCursorToPhotos(cursor, photos);
            cursor.close();

            int numPhotos = photos.size();
            ArrayList<Uri> imageUris = new ArrayList<Uri>();

            for (int i = 0; i < numPhotos; i++) {
                String url = photos.get(i).getContent();
                imageUris.add(Uri.parse("file://" + url));
            }
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
            intent.setType("image/*");
            startActivity(intent);
        }
    }

    /**
     * called when the activity exits.
     */
    @Override
    protected final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // A cancelled or failed login does nothing, so the user stays on this screen. Each request
        // code picks the save/share type for the route that began the login.
        if (resultCode == RESULT_OK) {

            if (requestCode == FACEBOOK_LOGIN_REQUEST) {

                checkCurrentUploading(1);

            } else if (requestCode == FACEBOOK_LOGIN_SERVER_REQUEST) {

                checkCurrentUploading(0);

            } else if (requestCode == MIXI_LOGIN_REQUEST) {

                checkCurrentUploading(2);
            }
        }
    }

    /**
     * When another upload is running and not cancelled, the user confirms before it is replaced.
     * Yes sets the new type, calls stop(true) on the running upload and moves on; No keeps that
     * upload unchanged. With nothing running, the type is set and start() is called before moving
     * on.
     */
    private void checkCurrentUploading(int saveShareType) {
        MovieUploader uploader = MovieUploader.getInstance(getApplicationContext());
        if (uploader.isRunning() && !uploader.isCanceled()) {
            final int saveShareTypeFinal = saveShareType;
            final MovieUploader uploaderFinal = uploader;

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The title comes from the movie the uploader holds right now, which is the upload
            // about to be replaced.
            builder.setTitle(uploader.getMovie().getTitle());
            builder.setIcon(android.R.drawable.ic_dialog_info);
            builder.setMessage(R.string.string_167);
            builder.setPositiveButton(R.string.string_21, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    uploaderFinal.setSaveShareType(saveShareTypeFinal);
                    uploaderFinal.stop(true);
                    startUploading(uploaderFinal);
                }
            });
            builder.setNegativeButton(R.string.string_22, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.show();
        }
        else {
            uploader.setSaveShareType(saveShareType);
            uploader.start();
            startUploading(uploader);
        }
    }

    /**
     * Resets the shared progress value to -1 and pushes an initial 0-of-10 update to any
     * registered listener. It then shows a toast and returns to the MainActivity already on the
     * back stack.
     */
    private void startUploading(MovieUploader uploader) {
        UploadFrameView.mUploadPercent = -1;
        if (uploader.mUploadListener != null) {
            uploader.mUploadListener.onItemPostUpload(0L, 10L, true);
        }

        Toast.makeText(this, R.string.string_151, Toast.LENGTH_LONG).show();
        Intent intent = new Intent(ShareActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back clears the uploader's saved timeline data, then the default handling finishes this
        // screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            MovieUploader.getInstance(getApplicationContext()).clearSavedTimelineData();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    void releaseMemory() {

    }

    /**
     * Show A Dialog For Selecting Privacy Type
     */
    private void showSetPrivacyTypeDialog() {

        CommonUtils.logDebug(TAG, "showSetPrivacyTypeDialog()");

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View setPublicView = layoutInflater.inflate(R.layout.share_make_public_dialog, null, false);
        TextView view = (TextView) setPublicView.findViewById(R.id.tv_select_public);

        // These text views come from an inflated layout that is never passed to the builder. Their
        // listeners only fire if that view gets shown somewhere, and each one closes the privacy
        // dialog after setting the type.
        mTvGeneralPublic = (TextView) setPublicView.findViewById(R.id.tv_general_public);
        mTvLimitedPublic = (TextView) setPublicView.findViewById(R.id.tv_limited_public);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.string_185);
        // Item 0 sets privacy "2" and item 1 sets privacy "1"; both then continue into
        // onClickFacebook. The negative button only closes the dialog.
        CharSequence[] items = { getString(R.string.string_96), getString(R.string.string_98) };

        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int option) {
                switch (option) {
                    case 0:
                        setPublicPrivacyType();
                        break;

                    case 1:
                        setFriendPrivacyType();
                        break;
                    default:
                        break;
                }
            }
        });
        builder.setNegativeButton(R.string.string_68, null);
        final Dialog setPrivacyDialog = builder.create();
        setPrivacyDialog.show();

        mTvGeneralPublic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPublicPrivacyType();

                if (setPrivacyDialog.isShowing()) {
                    setPrivacyDialog.dismiss();
                }
            }
        });

        mTvLimitedPublic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFriendPrivacyType();

                if (setPrivacyDialog.isShowing()) {
                    setPrivacyDialog.dismiss();
                }
            }
        });
    }

    /**
     * Set Public permission for movie
     */
    private void setPublicPrivacyType() {

        CommonUtils.logDebug(TAG, "setPublicPrivacyType()");

        MovieUploader uploader = MovieUploader.getInstance(getApplicationContext());
        // Privacy type "2" is written onto the movie held by the shared uploader, so the Facebook
        // upload started afterwards reads it from there.
        uploader.getMovie().setPrivacyType("2");

        onClickFacebook();
    }

    /**
     * Set Friend permission for movie
     */
    private void setFriendPrivacyType() {

        CommonUtils.logDebug(TAG, "setFriendPrivacyType()");

        MovieUploader uploader = MovieUploader.getInstance(getApplicationContext());
        // Privacy type "1" is written the same way as the public case, before the same Facebook
        // route is entered.
        uploader.getMovie().setPrivacyType("1");

        onClickFacebook();
    }

    // OverWriteTimeLine Dialog
    private Dialog createConfirmDialog() {

        // Three choices: overwrite the timeline at the path from the intent, save as a new
        // timeline, or cancel. Because it is not cancelable, Back and outside taps do not close
        // it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.string_212);
        builder.setMessage(R.string.MSG_014);
        builder.setPositiveButton(R.string.string_70, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                // The progress dialog is shown before the asynchronous overwrite. The path and
                // uploaded flag come from this screen's launch intent.
                showProgressDialog(ShareActivity.this, R.string.MSG_010);

                MovieUploader uploader = MovieUploader.getInstance(getApplicationContext());

                // overwrite
                String timeLinePath = getIntent().getStringExtra("MOVIE_TIMELINE_PAHT");
                boolean isUploaded = getIntent().getBooleanExtra("MOVIE_IS_UPLOADED", false);

                uploader.overwriteTimeline(timeLinePath, isUploaded, new MovieUploader.OverwriteTimeLineListener() {

                    @Override
                    public void overWriteTimelineComplete() {
                        // Once the overwrite finishes, the saved timeline data is cleared before
                        // going to ListMoviesActivity with CLEAR_TOP.
                        uploader.clearSavedTimelineData();

                        // redirect List Movies Screen
                        Intent intent = new Intent(ShareActivity.this, ListMoviesActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                });

            }
        });

        builder.setNeutralButton(R.string.string_71, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                showProgressDialog(ShareActivity.this, R.string.MSG_010);

                MovieUploader uploader = MovieUploader.getInstance(getApplicationContext());

                // save new timeline
                uploader.saveTimeline(false, new MovieUploader.SaveTimeLineListener() {

                    @Override
                    public void onSaveTimeLineComplele() {
                        uploader.clearSavedTimelineData();
                        // redirect List Movies Screen
                        Intent intent = new Intent(ShareActivity.this, ListMoviesActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                });

            }
        });

        builder.setNegativeButton(R.string.string_22, null);
        builder.setCancelable(false);
        return builder.create();
    }

}
