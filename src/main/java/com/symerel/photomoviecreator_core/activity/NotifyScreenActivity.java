/*
 * Presents the share screen for a finished movie: its name, a link built from the movie id, a
 * framed thumbnail, and share rows whose visibility follows the saved settings. onCreate looks up
 * the views and wires the listeners. initialize then reads the intent extras and asks the
 * application's shared service for the thumbnail bitmap. The mixi path posts the title and link as
 * a voice, going through MixiLoginActivity first when no token is stored and resuming in
 * onActivityResult. The mail path picks an email app, using a chooser dialog when more than one
 * matches. mMovieId, set in initialize, feeds both the link text and the mail body.
 */
package com.symerel.photomoviecreator_core.activity;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.application.PhotoMovieApplication;
import com.symerel.photomoviecreator_core.models.Account;
import com.symerel.photomoviecreator_core.models.Constants;
import com.symerel.photomoviecreator_core.models.ImageOptions;
import com.symerel.photomoviecreator_core.models.Result;
import com.symerel.photomoviecreator_core.service.AsyncTaskListener;
import com.symerel.photomoviecreator_core.utils.CommonUtils;
import com.symerel.photomoviecreator_core.utils.PreferenceUtils;

import java.io.IOException;
import java.util.List;

public class NotifyScreenActivity extends BaseActivity {

    /**
     * Ties the MixiLoginActivity result back to onActivityResult; the value only needs to differ
     * from this activity's other request codes.
     */
    private static final int MIXI_LOGIN_REQUEST = 12;

    private ImageView mIvThumbnail;

    private TextView mTvMovieName, mTvMovieLink;

    private ProgressBar mWaitingView = null;

    /**
     * Both are filled from the launching intent's extras in initialize and stay null when there
     * are none.
     */
    private String  mThumbnailPath, mMovieId;

    @Override
    final protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.share08);
        // Static flag on PlayerActivity, set each time this screen is created, whatever the extras
        // say.
        PlayerActivity.mIsFromEditMode = true;
        mIvThumbnail = (ImageView) findViewById(R.id.sh_iv_timeline_thumbnail);
        mTvMovieName = (TextView) findViewById(R.id.sh_tv_movie_name);
        mTvMovieLink = (TextView) findViewById(R.id.sh_tv_movie_link);
        LinearLayout llTwitter = (LinearLayout) findViewById(R.id.sh_ll_twitter);
        LinearLayout llFacebook = (LinearLayout) findViewById(R.id.sh_ll_facebook);
        LinearLayout llMixi = (LinearLayout) findViewById(R.id.sh_ll_mixi);
        LinearLayout llMail = (LinearLayout) findViewById(R.id.sh_ll_mail);
        ImageView ivTwitter = (ImageView) findViewById(R.id.sh_iv_twitter);
        ImageView ivFacebook = (ImageView) findViewById(R.id.sh_iv_facebook);
        ImageView ivMixi = (ImageView) findViewById(R.id.sh_iv_mixi);
        ImageView ivMail = (ImageView) findViewById(R.id.sh_iv_mail);
        // These text views separate neighbouring rows and are hidden together with the row on one
        // side of them.
        TextView vTwitter_Facebook = (TextView) findViewById(R.id.v_twitter_facebook);
        TextView vFacebook_mixiVoice = (TextView) findViewById(R.id.v_facebook_mixivoice);
        TextView vMixiVoice_Mail = (TextView) findViewById(R.id.v_mixiVoice_mail);
        mWaitingView = (ProgressBar) findViewById(R.id.notify_waitingView);

        // Each setting is a string compared case-insensitively with "true"; any other value, e.g.
        // "false", hides the row and its separator.
        if (!PreferenceUtils.getFaceBookSetting(this).equalsIgnoreCase("true")) {
            llFacebook.setVisibility(View.GONE);
            vTwitter_Facebook.setVisibility(View.GONE);
        }

        if (!PreferenceUtils.getMixiSetting(this).equalsIgnoreCase("true")) {
            llMixi.setVisibility(View.GONE);
            vFacebook_mixiVoice.setVisibility(View.GONE);
        }

        if (!PreferenceUtils.getMailSetting(this).equalsIgnoreCase("true")) {
            llMail.setVisibility(View.GONE);
            vMixiVoice_Mail.setVisibility(View.GONE);
        }
        // Always hide twitter and facebook buttons
        llTwitter.setVisibility(View.GONE);
        llFacebook.setVisibility(View.GONE);
        // Besides the twitter and facebook rows, both separators around the mixi row are hidden
        // unconditionally. vTwitter_Facebook still follows the facebook setting.
        vMixiVoice_Mail.setVisibility(View.GONE);
        vFacebook_mixiVoice.setVisibility(View.GONE);

        // For a friend's movie the mixi row is hidden as well, so only the mail row can remain
        // visible.
        boolean isFriendMovie = getIntent().getBooleanExtra(Constants.IS_FRIEND_MOVIE, false);
        if(isFriendMovie) {
            llFacebook.setVisibility(View.GONE);
            vTwitter_Facebook.setVisibility(View.GONE);
            llMixi.setVisibility(View.GONE);
            vFacebook_mixiVoice.setVisibility(View.GONE);
            llTwitter.setVisibility(View.GONE);
        }

        // The row and its icon call the same handler, so a tap anywhere on the row behaves alike.
        llTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickTwitter();
            }
        });
        ivTwitter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onClickTwitter();
            }
        });

        llFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickFacebook();
            }
        });
        ivFacebook.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onClickFacebook();
            }
        });

        llMixi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickMixi();
            }
        });
        ivMixi.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onClickMixi();
            }
        });

        llMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickMail();
            }
        });
        ivMail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onClickMail();
            }
        });
        // initialize runs last because it writes into mTvMovieName and mTvMovieLink, which must
        // already be looked up.
        initialize();
    }

    private void initialize() {
        // With no extras nothing is filled in: the waiting view keeps showing and mMovieId stays
        // null, so the mail row does nothing.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mThumbnailPath = bundle.getString("share_thumbnail");
            String movieTitle = bundle.getString("share_name");
            String publicLevel = bundle.getString("public");
            mMovieId = bundle.getString("movie_id");
            mTvMovieName.setText(movieTitle);

            // A missing "movie_id" extra concatenates as the text "null" at the end of the link.
            String movieLink = "http://cloud.photomovie.example/?id=" + mMovieId;
            mTvMovieLink.setText(movieLink);

            // Read through getIntent rather than the bundle, but it comes from the same extras.
            String templateThumbFrame = getIntent().getStringExtra("TemplateThumbnailFrame");

            try {
                Drawable templateThumbFrameDrawable;
                // The frame is loaded from the assets under ThumbnailFrame/ by file name. A
                // missing file raises IOException, which shows a toast and leaves the frame view
                // without a background.
                templateThumbFrameDrawable = Drawable.createFromStream(getAssets().open(
                    "ThumbnailFrame/" + templateThumbFrame), "");

                ImageView templateThumbIv = (ImageView) findViewById(R.id.iv_share08_templateThumb);
                templateThumbIv.setBackgroundDrawable(templateThumbFrameDrawable);
            } catch (IOException e) {
                showToastMessage(R.string.MSGC_002);
                CommonUtils.logError("EditTitleActivity",
                        "Can't get template thumbnail frame in Asset folder");
            }

            ImageOptions option = new ImageOptions();
            option.setThumb(true);
            option.setWidth(100);
            option.setWidth(100);
            // The visibility level sent with the thumbnail request falls back to "public" when the
            // extra is absent or empty.
            if (TextUtils.isEmpty(publicLevel)) {
                option.setPulicLevel("public");
            } else {
                option.setPulicLevel(publicLevel);
            }
            String originalImage = getIntent()
                    .getStringExtra("ORIGINAL_IMAGE");
            PhotoMovieApplication.mPiCsService.getMovieThumbnailBitmap(mThumbnailPath,
                    originalImage, option, new AsyncTaskListener() {

                        @Override
                        public void onNotify(Result result) {
                            // The progress bar is hidden first, so it disappears on success and on
                            // failure alike. On error the payload is still cast and set, so a null
                            // bitmap just clears the image.
                            mWaitingView.setVisibility(View.GONE);

                            if (result.getError() != null) {
                                showToastMessage(result.getError().getMessage());
                            }
                            Bitmap bmp = (Bitmap) result.getResult();
                           mIvThumbnail.setImageBitmap(bmp);
                        }

                    });
        }

    }

    private void onClickTwitter() {

    }

    private void onClickFacebook() {

    }

    private void onClickMixi() {
        // When isNetworkConnected returns false, the tap does nothing.
        if (isNetworkConnected()) {
            Account mixiAccount = PreferenceUtils.getMixiAccount(getBaseContext());
            // A missing account and an empty token both count as signed out. The post then happens
            // in onActivityResult once login returns RESULT_OK.
            if ((mixiAccount == null) || TextUtils.isEmpty(mixiAccount.getToken())) {
                Intent intent = new Intent(NotifyScreenActivity.this, MixiLoginActivity.class);
                startActivityForResult(intent, MIXI_LOGIN_REQUEST);
            } else {
                postMixiVoice(mixiAccount);
            }
        }
    }

    @Override
    protected final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // A cancelled or denied login does nothing. The account is re-read from preferences
        // because MixiLoginActivity saves it there before returning RESULT_OK.
        if (resultCode == RESULT_OK && requestCode == MIXI_LOGIN_REQUEST) {
            postMixiVoice(PreferenceUtils.getMixiAccount(getBaseContext()));
        }
    }

    /**
     * Tell the mixi friends about the movie: its title and its link as a mixi voice.
     */
    private void postMixiVoice(Account mixiAccount) {
        // The text is read back from the views, e.g. name "Trip" becomes "Trip " followed by the
        // link text, so it matches what the screen shows.
        String voice = mTvMovieName.getText() + " " + mTvMovieLink.getText();
        PhotoMovieApplication.mPiCsService.postMixiVoice(mixiAccount.getToken(), voice, new AsyncTaskListener() {

            @Override
            public void onNotify(Result result) {
                // Both outcomes end in a toast: the service's error message or the string_153
                // resource.
                if (result.getError() != null) {
                    showToastMessage(result.getError().getMessage());
                } else {
                    showToastMessage(R.string.string_153);
                }
            }
        });
    }

    private void onClickMail() {
        // Without a movie id there is no link to send, so the tap does nothing.
        if (!TextUtils.isEmpty(mMovieId)) {
            final Intent intentSendmail = new Intent(
                    android.content.Intent.ACTION_SEND);
            // The message/rfc822 type narrows the query to email-style handlers. The list is used
            // to pick an explicit target rather than to launch this intent as it is.
            intentSendmail.setType("message/rfc822");
            PackageManager pm = getPackageManager();
            final List<ResolveInfo> emailers = pm.queryIntentActivities(
                    intentSendmail, PackageManager.MATCH_DEFAULT_ONLY);

            // filter out typical bluetooth item
            if (emailers != null) {
                // Removing an entry shifts the next one into index i, so i steps back to check it.
                // E.g. with [A, Bluetooth, C], C moves to index 1 and is checked next.
                for (int i = 0; i < emailers.size(); i++) {
                    ResolveInfo info = emailers.get(i);
                    if (info.activityInfo.name.contains("Bluetooth")) {
                        emailers.remove(i);
                        i--;
                    }
                }
            }

            // Zero matches shows the no-mailer message, exactly one launches directly, and more
            // than one opens the chooser dialog.
            if (emailers.size() == 0) {
                showToastMessage(getText(R.string.MSG_012));
            } else if (emailers.size() == 1) {
                startEmail(intentSendmail, emailers.get(0).activityInfo.packageName,
                        emailers.get(0).activityInfo.name);
            } else {
                // names follows the order of emailers, so a list position picks the matching
                // ResolveInfo in the click handler.
                String[] names = new String[emailers.size()];
                for (int i = 0; i < emailers.size(); i++) {
                    names[i] = emailers.get(i).activityInfo.applicationInfo.loadLabel(pm)
                            .toString();
                }
                final Dialog dialog = new Dialog(this);
                dialog.setTitle("Send mail...");
                dialog.setContentView(R.layout.mail_chooser);
                ListView listEmail = (ListView) dialog.findViewById(R.id.list_email);
                // The adapter only shows labels and its getItem returns null, so clicks map
                // through the position into emailers.
                MailerAdapter adapter = new MailerAdapter(names, this.getBaseContext());
                listEmail.setAdapter(adapter);
                listEmail.setDividerHeight(0);
                listEmail.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {
                        ResolveInfo info = emailers.get(pos);
                        // start send email
                        startEmail(intentSendmail, info.activityInfo.packageName,
                                info.activityInfo.name);
                        // Closes the chooser once the chosen mail app has been started.
                        dialog.cancel();
                    }
                });
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (dialog != null) {
                            dialog.cancel();
                        }
                    }
                });
                // The chooser's own cancel button closes the dialog without sending.
                Button btCacel = (Button) dialog.findViewById(R.id.mail_chooser_buttoncancel);
                btCacel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dialog != null) {
                            dialog.cancel();
                        }
                    }
                });
                dialog.show();
            }
        }

    }

    /**
     * Puts the movie link in the body with an empty subject, then targets the chosen activity by
     * package and class name so no system chooser appears. A failed launch is logged and reported
     * with the same no-mailer message.
     */
    private void startEmail(final Intent intentSendmail, String packageName, String activityName) {
        String body = "http://cloud.photomovie.example/?id=" + mMovieId;
        intentSendmail.putExtra(android.content.Intent.EXTRA_TEXT, body);
        intentSendmail.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
        intentSendmail.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentSendmail.addCategory(Intent.CATEGORY_LAUNCHER);
        intentSendmail.setComponent(new ComponentName(packageName,
                activityName));
        try {
            startActivity(intentSendmail);
        } catch (Exception e) {
            CommonUtils.logError("NotifyScreenActivity", "There is an error happens when start mail...");
            showToastMessage(getText(R.string.MSG_012));
        }
    }

    /**
     * List adapter over the mailer labels; each row keeps its views in a ViewHolder stored in the
     * view tag.
     */
    class MailerAdapter extends BaseAdapter {

        LayoutInflater inflater;

         Context mContext;

         String[] mEmailerNames;

        public MailerAdapter(String[] names, Context ct) {
            mContext = ct;
            mEmailerNames = names;
            inflater = LayoutInflater.from(ct);
        }

        @Override
        public int getCount() {
            return mEmailerNames.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A recycled row already carries its ViewHolder, so only new rows are inflated and
            // looked up.
            if (convertView != null) {
                viewHolder = (ViewHolder) convertView.getTag();
            } else {
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.mail_chooser_item, null);
                viewHolder.mtvEmailName = (TextView) convertView.findViewById(R.id.mail_chooser_item_name);
                viewHolder.mDivider = convertView.findViewById(R.id.mail_chooser_item_devider);
                convertView.setTag(viewHolder);
            }
            viewHolder.mtvEmailName.setText(mEmailerNames[position]);
            // The last row hides its divider. The else branch is needed because a recycled row may
            // have had its divider hidden.
            if (position == getCount()-1) {
                viewHolder.mDivider.setVisibility(View.GONE);
            } else {
                viewHolder.mDivider.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

         class ViewHolder {
             TextView mtvEmailName;
             View mDivider;
        }
    }

    @Override
    void releaseMemory() {
        
    }
}
