/*
 * Lists locally stored movies from the service's cursor and lets the user play or delete them.
 * Four parallel lists hold the per-row data. Three of them are indexed by cursor row, while
 * mIndexes maps each visible list position to a cursor row. The adapter and a background
 * MovieDownloader share these same list objects. The downloader is started on resume and stopped
 * on pause, and it reports finished rows through onFinishDownload so that on-screen rows can be
 * redrawn. A busy flag keeps clicks and delete dialogs from overlapping. When the activity opens
 * with the view action, it starts the player first and builds the list only after the player
 * returns cancelled.
 */
package com.symerel.photomoviecreator_core.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.adapter.ListMoviesAdapter;
import com.symerel.photomoviecreator_core.application.PhotoMovieApplication;
import com.symerel.photomoviecreator_core.downloader.DownloadListener;
import com.symerel.photomoviecreator_core.downloader.ListPublicMovieDownloader;
import com.symerel.photomoviecreator_core.downloader.MovieDownloader;
import com.symerel.photomoviecreator_core.models.Constants;
import com.symerel.photomoviecreator_core.models.DatabaseMoviesData;
import com.symerel.photomoviecreator_core.models.Result;
import com.symerel.photomoviecreator_core.service.AsyncTaskListener;
import com.symerel.photomoviecreator_core.utils.CommonUtils;

import java.util.ArrayList;

public class ListMoviesActivity extends BaseActivity implements
        DownloadListener, ListMoviesAdapter.ListMoviesListener {
    private static final String TAG = "ListMoviesActivity";

    private ListView mList;
    private ListMoviesAdapter mAdapter;
    private Cursor mCursor;
    /**
     * Holds one entry per cursor row, starting as "". It is handed to both the adapter and the
     * downloader, so the downloader's writes are visible to the adapter.
     */
    private ArrayList<String> mLocalPaths = new ArrayList<String>();
    /**
     * Holds one flag per cursor row. It is passed only to the downloader.
     */
    private ArrayList<Boolean> mStatus = new ArrayList<Boolean>();
    /**
     * Maps list position to cursor row. It starts as 0..n-1, and deletions remove entries from it
     * while cursor row numbers stay fixed. For example, rows [0,1,2,3] with position 1 deleted
     * become [0,2,3], so position 1 now shows row 2.
     */
    private ArrayList<Integer> mIndexes = new ArrayList<Integer>();
    /**
     * Indexed by cursor row, not by list position. It is true where the row's uploaded column is
     * "1".
     */
    private ArrayList<Boolean> mUploadStatus = new ArrayList<Boolean>();
    /**
     * Busy flag set while a play or delete action is in progress. It is cleared by dialog cancel,
     * the back key, a finished delete, or right after the player is launched.
     */
    private boolean mIsItemClick = false;
    private MovieDownloader mDownloader;
    private DatabaseMoviesData mData;
    private TextView mTvEmptyMovie;
    /**
     * Tells startListMovies whether to start the downloader itself. After the first call, onResume
     * takes over starting it.
     */
    private boolean mIsTheFirst = true;

    @Override
    void releaseMemory() {
    }

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.listmovies);
        mList = (ListView) findViewById(R.id.list_movies);
        mTvEmptyMovie = (TextView) findViewById(R.id.listmovies_empty);
        // On the view action the list is not built yet. It is built in onActivityResult when the
        // player (request 6) comes back cancelled.
        if ("com.symerel.photomoviecreator_core.MOVIE_ACTION_VIEW".equals(getIntent().getAction())) {
            startPlayerFromUrl();
            mIsTheFirst = false;
        } else {
            startListMovies();
            mIsTheFirst = true;
        }
    }

    private void startPlayerFromUrl() {
        if ("com.symerel.photomoviecreator_core.MOVIE_ACTION_VIEW".equals(getIntent().getAction())) {
            final Intent i = new Intent(this, PlayerActivity.class);
            i.setAction("com.symerel.photomoviecreator_core.MOVIE_ACTION_VIEW");
            i.setData(getIntent().getData());
            // Request code 6 marks the player opened from a view-action link. onActivityResult
            // answers it by building the list.
            startActivityForResult(i, 6);
        }
    }

    private void startListMovies() {
        CommonUtils.logError(TAG, "startListMovies()");
        mCursor = PhotoMovieApplication.mPiCsService.getMovies();
        // An empty or missing cursor shows the empty label and returns before any lists, mData or
        // the adapter are created.
        if (mCursor == null || mCursor.getCount() == 0) {
            mTvEmptyMovie.setVisibility(View.VISIBLE);
            return;
        }
        mTvEmptyMovie.setVisibility(View.GONE);

        mData = new DatabaseMoviesData();
        mData.setContent(mCursor);
        // Every list gets one entry per cursor row, so that indexing by cursor row stays in range
        // for all four lists.
        for (int i = 0; i < mCursor.getCount(); i++) {
            mLocalPaths.add("");
            mStatus.add(false);
            mIndexes.add(i);

            // Any value other than "1", including null, counts as not uploaded.
            final boolean isUploaded = "1".equals(getValue(i, "uploaded"));
            mUploadStatus.add(isUploaded);
        }
        mList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(
                    final AbsListView view, final int scrollState) {
                // ignore
            }

            @Override
            public void onScroll(
                    final AbsListView view, final int firstVisibleItem,
                    final int visibleItemCount, final int totalItemCount) {
                // Passes the half-open visible range to the downloader. For example, first visible
                // 3 with 5 visible items gives 3 and 8.
                if (firstVisibleItem >= 0 && mDownloader != null) {
                    mDownloader.setVisiblePos(
                            firstVisibleItem, firstVisibleItem
                                    + visibleItemCount);
                }
            }
        });
        mAdapter = new ListMoviesAdapter(getBaseContext(), mData,
                mLocalPaths, mIndexes, mUploadStatus, this);
        mList.setAdapter(mAdapter);
        // A cache colour hint of 0 makes it transparent, so the list does not paint a solid
        // background while scrolling.
        mList.setCacheColorHint(0);
        if (mIsTheFirst) {
            startDownloader();
            mIsTheFirst = false;
        }
    }

    private void startDownloader() {
        CommonUtils.logError(TAG, "Start downloader");
        // A new downloader is created only when there is none or the last one was stopped. This
        // way the onResume call right after onCreate does not start a second one.
        if (mDownloader == null || mDownloader.isStop()) {
            mDownloader = new MovieDownloader(getBaseContext(), mData,
                    mLocalPaths, mStatus, this, mIndexes);
            mDownloader.execute();
        }
    }

    private void stopDownloader() {
        CommonUtils.logError(TAG, "Stop downloader");
        if (mDownloader != null) {
            // The reference is dropped after stopping, so the next startDownloader always builds a
            // fresh instance over the current lists.
            mDownloader.setStop(true);
            mDownloader = null;
        }
    }

    @Override
    public final void onFinishDownload(
            final Integer[] values) {
        // values[0] is a list position, or -1 for none.
        if (values == null || values.length == 0) {
            return;
        }
        if (mList != null) {
            final int pos = values[0];
            // Only rows on screen are redrawn. getChildAt takes the offset from the first visible
            // row, so position 12 with first visible 10 maps to child 2.
            if (pos != -1 && pos >= mList.getFirstVisiblePosition()
                    && pos <= mList.getLastVisiblePosition()) {
                final View updatedView = mList.getChildAt(pos
                        - mList.getFirstVisiblePosition());
                mAdapter.updateView(updatedView, pos);
            }
        }
    }

    @Override
    protected void onActivityResult(
            final int requestCode, final int resultCode, final Intent data) {
        // Only cancelled results are handled. Other result codes leave the list as it is.
        if (resultCode == RESULT_CANCELED) {
            if (requestCode == 6) {
                startListMovies();
            } else if (requestCode == 7) {
                // The rows are re-read, and the lists are then cleared and refilled in place, not
                // replaced. The adapter and downloader hold these same list objects, so new lists
                // would go unseen. Refilling also restores mIndexes to 0..n-1.
                mCursor.requery();
                resetData();
                for (int i = 0; i < mCursor.getCount(); i++) {
                    mLocalPaths.add("");
                    mStatus.add(false);
                    mIndexes.add(i);

                    final boolean isUploaded = "1".equals(getValue(i, "uploaded"));
                    mUploadStatus.add(isUploaded);
                }
                for (int i = 0; i < mUploadStatus.size(); i++) {
                    CommonUtils.logError(TAG, "mUploadStatus[" + i + "]= "
                            + mUploadStatus.get(i));
                }

                // The adapter is told to redraw after all four lists are back in step with the
                // re-read cursor.
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Clears the per-row lists.
     */
    private void resetData() {
        // Null checks are needed because onDestroy sets some of these lists to null.
        if (mLocalPaths != null) {
            mLocalPaths.clear();
        }
        if (mStatus != null) {
            mStatus.clear();
        }
        if (mIndexes != null) {
            mIndexes.clear();
        }
        if (mUploadStatus != null) {
            mUploadStatus.clear();
        }
    }

    @Override
    protected void onRestart() {
        CommonUtils.logError(TAG, "Restart");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        CommonUtils.logError(TAG, "Resume");
        // Starting here and stopping in onPause keeps the background download running only while
        // the screen is in the foreground.
        startDownloader();
        super.onResume();
    }

    @Override
    protected void onStop() {
        CommonUtils.logError(TAG, "onPause");
        super.onStop();
    }

    @Override
    protected void onPause() {
        CommonUtils.logError(TAG, "onPause");
        stopDownloader();
        super.onPause();
    }

    @Override
    public boolean dispatchKeyEvent(
            final KeyEvent event) {
        // Pressing back clears the busy flag, so an action left pending does not lock the list for
        // good.
        if ((event.getAction() == KeyEvent.ACTION_DOWN)
                && (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
            mIsItemClick = false;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            mIsItemClick = false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onDeleteItem(final int pos) {
        CommonUtils.logDebug(TAG, "Delete position = " + pos);
        if (mIsItemClick) {
            return;
        }
        mIsItemClick = true;
        final int index = mIndexes.get(pos);
        final boolean isFriendTimeline = "1".equals(getValue(index, "friend"));
        final String title = getValue(index, "title")
                .toString();
        final String filePath = getValue(index, "file_path");
        CommonUtils.logDebug(TAG, "Delete position = filePath" + filePath);
        // A movie that is not uploaded gets a plain confirm dialog that deletes only the local
        // copy. An uploaded one gets a three-choice dialog: delete on the web and locally, delete
        // on the web only, or cancel.
        if (!mUploadStatus.get(index)) {
            final AlertDialog.Builder diaglog = new AlertDialog.Builder(this);
            diaglog.setTitle(title);
            String msg;
            // Friend-timeline rows show a different confirmation text.
            if (isFriendTimeline) {
                msg = getText(R.string.string_147).toString();
            } else {
                msg = getText(R.string.string_136).toString();
            }

            // Dismissing the dialog with back or an outside touch still clears the busy flag.
            diaglog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    mIsItemClick = false;
                }
            });
            diaglog.setMessage(msg);
            diaglog.setPositiveButton(
                    getText(R.string.string_29),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int whichButton) {
                            deleteMovieInLocal(filePath, pos);
                        }
                    });
            diaglog.setNegativeButton(
                    getText(R.string.string_68),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int whichButton) {
                            mIsItemClick = false;
                            dialog.cancel();
                        }
                    });
            diaglog.show();
        } else {
            final Dialog confirmDialog = new Dialog(
                    this);
            confirmDialog.setContentView(R.layout.confirm_delete_timeline);
            confirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    mIsItemClick = false;
                }
            });
            confirmDialog.setTitle(title);
            final FrameLayout btDeleteBothWebAndLocal = (FrameLayout) confirmDialog
                    .findViewById(R.id.confirm_delete_movie_bold);
            final FrameLayout btDeleteOnWeb = (FrameLayout) confirmDialog
                    .findViewById(R.id.confirm_delete_movie_onlylocal);
            final Button btCacel = (Button) confirmDialog
                    .findViewById(R.id.confirm_save_timeline_buttoncancel);
            final String id = getValue(index, "content_id");
            final String editId = getValue(index, "edit_id");
            final String type = getValue(index, "service_type");
            int tmpServiceType;
            // An empty or null service_type is passed on as -1.
            if (!TextUtils.isEmpty(type)) {
                tmpServiceType = Integer.parseInt(type);
            } else {
                tmpServiceType = -1;
            }
            final int serviceType = tmpServiceType;
            btDeleteBothWebAndLocal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(
                        final View v) {
                    // Without a network, the click does nothing and the dialog stays open.
                    if (isNetworkConnected()) {
                        confirmDialog.cancel();
                        showProgressDialog(
                                ListMoviesActivity.this, R.string.MSG_007);
                        PhotoMovieApplication.mPiCsService.deleteMovieOnWeb(
                                id, editId, filePath, serviceType, index,
                                true, new AsyncTaskListener() {
                                    @Override
                                    public void onNotify(
                                            final Result result) {
                                        cancelProgressDialog();
                                        // The result carries the deleted cursor row, or -1 on
                                        // failure. The loop looks for the list position that now
                                        // holds that row, because earlier deletions may have
                                        // shifted positions.
                                        final int index = (Integer) result
                                                .getResult();
                                        if (index != -1) {
                                            int pos = -1;
                                            for (int i = 0; i < mIndexes.size(); i++) {
                                                if (mIndexes.get(i) == index) {
                                                    pos = i;
                                                    break;
                                                }
                                            }
                                            if (pos != -1) {
                                                mIndexes.remove(pos);
                                                mAdapter.notifyDataSetChanged();
                                            }

                                            // The empty label is shown again once no rows are left
                                            // in the list.
                                            if (mIndexes.size() == 0) {
                                                mTvEmptyMovie
                                                        .setVisibility(View.VISIBLE);
                                            } else {
                                                mTvEmptyMovie
                                                        .setVisibility(View.GONE);
                                            }
                                            mIsItemClick = false;
                                        } else {
                                            showToastMessage(result.getError()
                                                    .getMessage());
                                        }
                                    }
                                });
                    }
                }
            });
            btDeleteOnWeb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(
                        final View v) {
                    if (isNetworkConnected()) {
                        confirmDialog.cancel();
                        showProgressDialog(
                                ListMoviesActivity.this, R.string.MSG_019);
                        PhotoMovieApplication.mPiCsService.deleteMovieOnWeb(
                                id, editId, filePath, serviceType, index,
                                false, new AsyncTaskListener() {
                                    @Override
                                    public void onNotify(
                                            final Result result) {
                                        cancelProgressDialog();
                                        // On success the row stays in the list but is marked as
                                        // not uploaded, so a later delete of it takes the
                                        // local-only dialog path.
                                        if (result.getError() != null) {
                                            showToastMessage(result
                                                    .getError().getMessage());
                                        } else {
                                            mIsItemClick = false;
                                            mUploadStatus.set(index, false);
                                            mAdapter.notifyDataSetChanged();
                                        }
                                    }
                                });
                    }
                }
            });
            btCacel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(
                        final View v) {
                    mIsItemClick = false;
                    confirmDialog.cancel();
                }
            });
            confirmDialog.show();
        }
    }

    /**
     * pos is the list position captured when the dialog opened. The row is removed only while that
     * position is still within mIndexes.
     */
    private void deleteMovieInLocal(
            final String filePath, final int pos) {
        showProgressDialog(this, R.string.MSG_007);
        PhotoMovieApplication.mPiCsService.deleteMovie(filePath,
                new AsyncTaskListener() {
                    @Override
                    public void onNotify(final Result result) {
                        if (mIndexes != null && mIndexes.size() > pos) {
                            mIndexes.remove(pos);
                            mAdapter.notifyDataSetChanged();
                            cancelProgressDialog();
                            if (mIndexes.size() == 0) {
                                mTvEmptyMovie.setVisibility(View.VISIBLE);
                            } else {
                                mTvEmptyMovie.setVisibility(View.GONE);
                            }
                            mIsItemClick = false;
                        }
                    }
                });
    }

    @Override
    public final void onItemClick(final int pos) {
        if (mIsItemClick) {
            return;
        }
        mIsItemClick = true;

        final int index = mIndexes.get(pos);
        final Intent intent = new Intent(getBaseContext(), PlayerActivity.class);
        intent.putExtra(Constants.KATAMARY_NAME,
                getValue(index, "title"));
        intent.putExtra("time_line_path",
                getValue(index, "file_path"));
        intent.putExtra("description",
                getValue(index, "description"));
        intent.putExtra("timelineThumb",
                getValue(index, "thumbnail_url"));
        intent.putExtra("from_ui_list_01", true);
        // An owner name is sent for uploaded rows and for friend rows. The uploaded flag is sent
        // only for uploaded rows.
        if (mUploadStatus.get(index)) {
            intent.putExtra("owner_name",
                    getValue(index, "user_id"));
            intent.putExtra("movie_uploaded",
                    mUploadStatus.get(index));
        } else {
            if (TextUtils.equals("1", getValue(index, "friend"))) {
                intent.putExtra("owner_name",
                        getValue(index, "user_id"));
            }
        }

        intent.putExtra("movie_id",
                getValue(index, "content_id"));
        intent.putExtra("editID",
                getValue(index, "edit_id"));
        intent.putExtra("1",
                getValue(index, "friend"));
        startActivityForResult(intent, 7);
        Constants.FLAG_IS_FROM_MOVIE_LIST_BUTTON = true;
        // The busy flag is cleared right after the launch, so it only guards against repeat clicks
        // while this method runs.
        mIsItemClick = false;
        CommonUtils.logInfo(TAG, "[onItemClick] method end");

    }

    /**
     * Returns "" when there is no open cursor and null when pos is past the last row. It also
     * moves the shared cursor to pos, so callers must not rely on the cursor position staying put
     * between calls.
     */
    private String getValue(final int pos, final String columnName) {
        String result = "";
        if (mCursor == null || mCursor.isClosed()) {
            return result;
        }

        result = null;
        if (mCursor != null && mCursor.getCount() > pos) {
            mCursor.moveToPosition(pos);
            final int column = mCursor.getColumnIndex(columnName);
            result = mCursor.getString(column);
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mLocalPaths != null) {
            mLocalPaths.clear();
            mLocalPaths = null;
        }
        if (mStatus != null) {
            mStatus.clear();
            mStatus = null;
        }
        if (mCursor != null) {
            // The cursor is closed here. After that, getValue returns "" for every column.
            mCursor.close();
            mCursor = null;
        }
        if (mIndexes != null) {
            mIndexes.clear();
            mIndexes = null;
        }

        if (mData != null) {
            mData.releaseMemory();
        }
    }

    @Override
    public void onFinishDownload(
            ListPublicMovieDownloader.DownloadResult result) {
    }
}
