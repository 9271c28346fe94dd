/*
 * Shows the thumbnail and title of the movie held by the shared MovieUploader once an upload is
 * done, and offers two exits. Share passes the movie's thumbnail, title, public level, id and a
 * share link built from the id to NotifyScreenActivity. OK just leaves. Both buttons end the
 * uploader, cancel its upload notification and finish with RESULT_OK. The button handlers read
 * fields that are only filled later in onCreate, which works because clicks are dispatched only
 * after onCreate returns.
 */
package com.symerel.photomoviecreator_core.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.downloader.MovieUploader;
import com.symerel.photomoviecreator_core.models.ImageOptions;
import com.symerel.photomoviecreator_core.models.Movie;
import com.symerel.photomoviecreator_core.utils.ImageUtils;

public class FinishUploadingActivity extends BaseActivity {
  
    private MovieUploader mUploader;

    private String mMovieThumb;

    private String mPublicLevel;

    private String mMovieTitle;

    @Override
    void releaseMemory() {
    }

    @Override
    final protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.share06);

        // Get controls
        final ImageView ivMovieThumb = (ImageView) this
                .findViewById(R.id.sh_iv_movie_thumb);
        final TextView tvMovieTitle = (TextView) this
                .findViewById(R.id.sh_tv_movie_title);
        final Button btnShare = (Button) this.findViewById(R.id.sh_btn_share);
        final Button btnOK = (Button) this.findViewById(R.id.sh_btn_OK);

        // Handle click event of "Share" button
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(
                    final View v) {
                final Intent i = new Intent(
                        FinishUploadingActivity.this, NotifyScreenActivity.class);

                // The link and the movie_id extra both use this id, so the receiving screen gets
                // the same value in both.
                final String movieId = mUploader.getMovieId();
                i.putExtra("share_thumbnail", mMovieThumb);
                i.putExtra("share_name", mMovieTitle);
                i.putExtra("share_link", "http://movies.example/?id=" + movieId);
                i.putExtra("public", mPublicLevel);
                i.putExtra("movie_id", movieId);
                i.putExtra("TemplateThumbnailFrame", mUploader.getMovie().getTemplate().getThumbnailFrame());
                // The uploader is ended and its notification removed before this screen closes, so
                // no upload notice is left once the user moves on.
                mUploader.setEnd();
                mUploader.cancelUploadNotification();

                // Go back
                FinishUploadingActivity.this.startActivity(i);
                FinishUploadingActivity.this.setResult(RESULT_OK);
                FinishUploadingActivity.this.finish();
            }
        });

        // Handle click event of "OK" button
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(
                    final View v) {
                mUploader.setEnd();
                mUploader.cancelUploadNotification();

                // Go back
                FinishUploadingActivity.this.setResult(RESULT_OK);
                FinishUploadingActivity.this.finish();
            }
        });

        // This assigns mUploader, which the handlers above depend on. A click can only arrive
        // after onCreate returns, and by then the field is set.
        mUploader = MovieUploader
                .getInstance(this.getApplicationContext());
        final Movie movie = mUploader.getMovie();
        mMovieThumb = movie.getLocalThumbnail();
        mPublicLevel = movie.getPublicLevel();
        mMovieTitle = movie.getTitle();

        
        // Show thumbnail
        final ImageOptions options = new ImageOptions();
        // These options pick a 100-pixel-wide thumbnail variant for the movie's public level. The
        // same options are used both to look up an existing file and to create a new one.
        options.setThumb(true);
        options.setWidth(100);
        options.setPulicLevel(this.mPublicLevel);
        // With no local thumbnail path, the image view keeps whatever its layout gives it and only
        // the title is filled in.
        if (!TextUtils.isEmpty(this.mMovieThumb)) {
            String path = ImageUtils.getLocalPath(
                    getBaseContext(), mMovieThumb, options);
            // If no stored thumbnail matches the options, one is created from the movie's local
            // image, and its path is used instead.
            if (TextUtils.isEmpty(path)) {
                path = ImageUtils.createThumbnail(
                        this.mMovieThumb, 0, options);
            }
            // BitmapFactory.decodeFile returns null for a file it cannot read, and
            // setImageBitmap(null) then leaves the view empty.
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            ivMovieThumb.setImageBitmap(bitmap);
        }
        // Show movie title
        tvMovieTitle.setText(mMovieTitle);
    }
}
