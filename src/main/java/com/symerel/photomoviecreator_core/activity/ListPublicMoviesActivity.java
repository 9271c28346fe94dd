/*
 * Shows two lists of public movies, a ranking list and a new-arrival list, and switches between
 * them with two buttons, of which only one is visible at a time. Showing a list whose data is
 * still needed sends a request to the application's service tagged with an integer key, and
 * onNotify routes the reply by that key into createRankingListView or createNewArrivalListView.
 * Each builder wraps the movies in an ArrayListPublicMovieData, starts a
 * ListPublicMovieDownloader, attaches a PublicMovieAdapter and hands every thumbnail frame path to
 * the FrameDecoder that both lists share. Completed downloads and decoded frames come back through
 * onFinishDownload and onFinishDecodeFrame, which refresh only the rows on screen. onStop tears
 * the downloaders and decoder down and restores the flags, so the next onStart requests the data
 * again.
 */
package com.symerel.photomoviecreator_core.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.adapter.PublicMovieAdapter;
import com.symerel.photomoviecreator_core.application.PhotoMovieApplication;
import com.symerel.photomoviecreator_core.decoder.FrameDecoder;
import com.symerel.photomoviecreator_core.decoder.FrameDecoderListener;
import com.symerel.photomoviecreator_core.downloader.DownloadListener;
import com.symerel.photomoviecreator_core.downloader.ListPublicMovieDownloader;
import com.symerel.photomoviecreator_core.models.ArrayListPublicMovieData;
import com.symerel.photomoviecreator_core.models.Movie;
import com.symerel.photomoviecreator_core.models.Result;
import com.symerel.photomoviecreator_core.sco.PopularMovieSearchCondition;
import com.symerel.photomoviecreator_core.service.AsyncTaskListener;
import com.symerel.photomoviecreator_core.utils.CommonUtils;
import com.symerel.photomoviecreator_core.view.PMCButton;

import java.util.ArrayList;

/**
 * Acts as the listener for the frame decoder, for the service requests and for both list
 * downloaders, so every result comes back through methods of this activity.
 */
public class ListPublicMoviesActivity extends BaseActivity implements
        FrameDecoderListener, AsyncTaskListener, DownloadListener {
    private static final String TAG = "ListPublicMoviesActivity";

    /**
     * Passed as the last constructor argument of both downloaders.
     */
    private static final int MOVIE_CACHE_CAPACITY = 30;

    private PMCButton mRankingButton;
    private PMCButton mNewButton;

    private ListView mRankingList;
    private ListView mNewArrivalList;

    /**
     * Set when onCreate receives saved state; onStart then runs resetAll once and clears it.
     */
    private boolean mReCcreated = false;
    /**
     * Checked by both start-downloader methods, so no new downloader is started while paused.
     */
    protected boolean mIsPause = false;
    /**
     * Set in onDestroy and cleared in onResume; onNotify drops any result while it is set.
     */
    protected boolean mIsDestroy = false;

    private TextView mTextNotify;
    private ProgressBar mProgressBar;

    /**
     * Sent with each service request and read back from Result.getKey in onNotify to choose the
     * list the result belongs to.
     */
    private static final int RANKING_MOVIES_KEY = 0;
    private static final int NEW_ARRIVAL_MOVIES_KEY = 1;
    /**
     * Handled in onNotify by merging a single newest movie into the top of the new-arrival list.
     */
    private static final int NEWEST_ARRIVAL_MOVIE_KEY = 2;

    /**
     * Need-to-load flags start true and are cleared in onNotify as soon as any reply arrives,
     * failed or not; resetAll sets them true again.
     */
    private boolean mIsNeedToLoadNewArrivalData = true;
    private boolean mIsNeedToLoadRankingData = true;
    /**
     * At most one of these two flags is true; they choose which list onStart and the button
     * handlers reveal.
     */
    protected boolean mIsRankingShowing = true;
    protected boolean mIsNewArrivalShowing = false;

    /**
     * Loading flags are true from the request until its reply, so toggling back to a list whose
     * request is in flight shows the spinner instead of sending a second request.
     */
    private boolean mIsRankingLoading = false;
    private boolean mIsNewArrivalLoading = false;

    /**
     * Raw movie lists from the service; the item click listeners index them directly by list
     * position.
     */
    private ArrayList<Movie> mRankingMovies;
    private ArrayList<Movie> mNewArrivalMovies;

    private PublicMovieAdapter mRankingMovieAdapter;
    private PublicMovieAdapter mNewArrivalMovieAdapter;

    /**
     * Wrappers read by the adapters, downloaders and decoder; a new one is built for every reply.
     */
    private ArrayListPublicMovieData mRankingMoviesData;
    private ArrayListPublicMovieData mNewArrivalMoviesData;

    /**
     * Shared by both adapters; a new one is created in each onStart and stopped in resetAll.
     */
    private FrameDecoder mFrameDecoder;

    private ListPublicMovieDownloader mRankingMoviesDownloader;
    private ListPublicMovieDownloader mNewArrivalMoviesDownloader;

    /**
     * Checked and set by startPublicMovie.
     */
    private boolean mIsMovieClicked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CommonUtils.logDebug(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // A non-null bundle means the activity is being recreated, so onStart must start from a
        // clean state.
        if (savedInstanceState != null) {
            mReCcreated = true;
        }
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.listpublic);

        mRankingList = (ListView) findViewById(R.id.list_public_ranking);
        mNewArrivalList = (ListView) findViewById(R.id.list_public_new);

        mRankingButton = (PMCButton) findViewById(R.id.btn_public_ranking);
        mNewButton = (PMCButton) findViewById(R.id.btn_public_new);

        mProgressBar = (ProgressBar) findViewById(R.id.list_public_progressbar1);
        mTextNotify = (TextView) findViewById(R.id.main_public_tv_notify1);

        // The ranking button hides itself and shows the new-arrival button, so the visible button
        // always offers the list that is not on screen.
        mRankingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRankingButton.setVisibility(View.GONE);
                mNewButton.setVisibility(View.VISIBLE);
                mTextNotify.setText(R.string.ui_main_public_01_msg);
                ((TextView) findViewById(R.id.view_title))
                        .setText(R.string.ui_main_public_01_str);

                onRankingBtnSelected();
            }
        });

        mNewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRankingButton.setVisibility(View.VISIBLE);
                mNewButton.setVisibility(View.GONE);
                mTextNotify.setText(R.string.ui_main_public_02_msg);

                ((TextView) findViewById(R.id.view_title))
                        .setText(R.string.ui_main_public_02_str);

                onNewArrivalBtnSelected();
            }
        });
        // resizeUnitButton has an empty body.
        resizeUnitButton();
    }

    @Override
    protected void onStart() {
        CommonUtils.logDebug(TAG, "onStart");
        // Old adapters are stopped and dropped; they are rebuilt only after fresh data comes back
        // through onNotify.
        if (mRankingMovieAdapter != null) {
            mRankingMovieAdapter.stop();
            mRankingMovieAdapter.notifyDataSetChanged();
            mRankingMovieAdapter = null;
        }
        if (mNewArrivalMovieAdapter != null) {
            mNewArrivalMovieAdapter.stop();
            mNewArrivalMovieAdapter.notifyDataSetChanged();
            mNewArrivalMovieAdapter = null;
        }

        // A recreated activity resets flags and views before anything is shown.
        if (mReCcreated) {
            resetAll();
            mReCcreated = false;
        }

        // The decoder is started before any list so that createXListView can attach it to the
        // adapters and give it frame paths.
        mFrameDecoder = new FrameDecoder(this, this, 18);
        mFrameDecoder.execute();

        // When returning to this screen while offline, disable the buttons
        // instead of requesting data
        if (isNetworkConnected()) {
            // Because onStop runs resetAll, a return after a stop has the ranking flag set and
            // both need-to-load flags true, so the ranking list is requested again.
            enableBtns(true);
            if (mIsRankingShowing) {
                showRankingList();
            } else if (mIsNewArrivalShowing) {
                showNewArrivalList();
            }
        } else {
            enableBtns(false);
            hideAllViews();
        }

        // The superclass onStart runs after this screen has been set up.
        super.onStart();
    }

    @Override
    protected void onStop() {
        CommonUtils.logDebug(TAG, "onStop");
        // Stopping the downloaders and decoder here keeps background work from touching views
        // while the screen is not visible.
        resetAll();
        super.onStop();
    }

    /**
     * Each worker is told to stop and then dropped, so the start methods create fresh ones instead
     * of reusing a stopped instance; the flags go back to their initial values, with ranking
     * showing and both lists needing a load.
     */
    private void resetAll() {
        CommonUtils.logDebug(TAG, "resetAll");
        if (mRankingMoviesDownloader != null) {
            mRankingMoviesDownloader.setStop(true);
            mRankingMoviesDownloader = null;
        }
        if (mNewArrivalMoviesDownloader != null) {
            mNewArrivalMoviesDownloader.setStop(true);
            mNewArrivalMoviesDownloader = null;
        }

        if (mFrameDecoder != null) {
            mFrameDecoder.setStop(true);
            mFrameDecoder = null;
        }

        mIsPause = false;
        mIsDestroy = false;
        mIsMovieClicked = false;
        mIsNeedToLoadNewArrivalData = true;
        mIsRankingShowing = true;
        mIsNewArrivalShowing = false;
        mIsRankingLoading = false;
        mIsNewArrivalLoading = false;
        mIsNeedToLoadRankingData = true;

        hideAllViews();
    }

    private void enableBtns(boolean isEnable) {
        CommonUtils.logDebug(TAG, "enableBtns : isEnable = " + isEnable);
        mRankingButton.setEnabled(isEnable);
        mNewButton.setEnabled(isEnable);
    }

    /**
     * Hides both lists as well as the progress bar and the message shared by both of them.
     */
    private void hideAllViews() {
        CommonUtils.logDebug(TAG, "hideAllViews");

        hideNewArrivalList();
        hideRankingList();

        mProgressBar.setVisibility(View.GONE);
        mTextNotify.setVisibility(View.GONE);
    }

    /**
     * The other list is hidden every time, but the flags flip and the ranking list is shown only
     * when ranking was not already showing; a second tap does no more than hide the other list.
     */
    protected void onRankingBtnSelected() {
        CommonUtils.logDebug(TAG, "onRankingBtnSelected");
        hideNewArrivalList();
        if (!mIsRankingShowing) {
            mIsRankingShowing = true;
            mIsNewArrivalShowing = false;
            showRankingList();
        }
    }

    /**
     * Mirrors onRankingBtnSelected for the new-arrival list.
     */
    protected void onNewArrivalBtnSelected() {
        CommonUtils.logDebug(TAG, "onNewBtnSelected");
        hideRankingList();
        if (!mIsNewArrivalShowing) {
            mIsRankingShowing = false;
            mIsNewArrivalShowing = true;
            showNewArrivalList();
        }
    }

    /**
     * The progress bar and notify text are shared by both lists, so hiding either list also hides
     * them.
     */
    private void hideRankingList() {
        CommonUtils.logDebug(TAG, "hideRankingList");

        mRankingList.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.GONE);
        mTextNotify.setVisibility(View.GONE);
    }

    private void hideNewArrivalList() {
        CommonUtils.logDebug(TAG, "hideNewList");

        mNewArrivalList.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.GONE);
        mTextNotify.setVisibility(View.GONE);
    }

    /**
     * Chooses one of three cases: data needed and no request in flight shows the spinner and sends
     * a request; a request in flight shows only the spinner, and onNotify finishes the job;
     * otherwise the data is already loaded and the list is revealed.
     */
    private void showNewArrivalList() {
        CommonUtils.logDebug(TAG, "showNewList");
        CommonUtils.logDebug(TAG, "isNeedToLoadNewData = " + isNeedToLoadNewData());
        CommonUtils.logDebug(TAG, "mIsNewArrivalLoading = " + mIsNewArrivalLoading);

        if (isNeedToLoadNewData() && !mIsNewArrivalLoading) {
            mProgressBar.setVisibility(View.VISIBLE);
            mNewArrivalList.setVisibility(View.GONE);
            mTextNotify.setVisibility(View.GONE);
            loadNewArrivalData();
        } else if (mIsNewArrivalLoading) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mNewArrivalList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same three-way choice as showNewArrivalList, for the ranking list.
     */
    private void showRankingList() {
        CommonUtils.logDebug(TAG, "showRankingList");
        CommonUtils.logDebug(TAG, "isNeedToLoadRankingData = "
                + isNeedToLoadRankingData());
        CommonUtils.logDebug(TAG, "mIsRankingLoading = " + mIsRankingLoading);
        if (isNeedToLoadRankingData() && !mIsRankingLoading) {
            mProgressBar.setVisibility(View.VISIBLE);
            mRankingList.setVisibility(View.GONE);
            mTextNotify.setVisibility(View.GONE);
            loadRankingData();
        } else if (mIsRankingLoading) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mRankingList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    void releaseMemory() {
        CommonUtils.logDebug(TAG, "releaseMemory");
    }

    private void resizeUnitButton() {
    }

    /**
     * The decoder reports through this method; empty input is ignored, only the first path is
     * used, and the refresh is posted to the UI thread because list views must be changed there.
     */
    @Override
    public void onFinishDecodeFrame(final String[] values) {
        CommonUtils.logDebug(TAG, "onFinishDecodeFrame");
        if (values == null || values.length == 0) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onFinishDecodeFrame(values[0]);
            }
        });
    }

    /**
     * Each list's visible positions are scanned for a row whose thumbnail path equals the decoded
     * path; a path that appears in both lists refreshes both.
     */
    public void onFinishDecodeFrame(String framePath) {
        CommonUtils.logDebug(TAG, "onFinishDecodeFrame");

        if (mNewArrivalList != null && mNewArrivalMovieAdapter != null) {
            for (int i = mNewArrivalList.getFirstVisiblePosition(); i <= mNewArrivalList
                    .getLastVisiblePosition(); i++) {
                String thumbnailFramePath = mNewArrivalMoviesData
                        .getTemplateThumbFrame(i);
                if (TextUtils.equals(framePath, thumbnailFramePath)) {
                    // Adapter positions are turned into child indexes: with first visible position
                    // 5, a match at position 7 is child 2.
                    int pos = i - mNewArrivalList.getFirstVisiblePosition();
                    mNewArrivalMovieAdapter.updateFrameBitmap(
                            mNewArrivalList.getChildAt(pos), i);
                }
            }
        }

        if (mRankingList != null && mRankingMovieAdapter != null) {
            for (int i = mRankingList.getFirstVisiblePosition(); i <= mRankingList
                    .getLastVisiblePosition(); i++) {
                String thumbnailFramePath = mRankingMoviesData
                        .getTemplateThumbFrame(i);
                if (TextUtils.equals(framePath, thumbnailFramePath)) {
                    int pos = i - mRankingList.getFirstVisiblePosition();
                    mRankingMovieAdapter.updateFrameBitmap(
                            mRankingList.getChildAt(pos), i);
                }
            }
        }
    }

    /**
     * Plain getter that also logs.
     */
    private boolean isNeedToLoadRankingData() {
        CommonUtils.logDebug(TAG, "isNeedToLoadRankingData");
        return mIsNeedToLoadRankingData;
    }

    private boolean isNeedToLoadNewData() {
        CommonUtils.logDebug(TAG, "isNeedToLoadNewData");
        return mIsNeedToLoadNewArrivalData;
    }

    /**
     * The loading flag is set before the request so a second showRankingList does not send a
     * duplicate.
     */
    private void loadRankingData() {
        CommonUtils.logDebug(TAG, "loadRankingData");
        mIsRankingLoading = true;

        PopularMovieSearchCondition condition = new PopularMovieSearchCondition();
        // The criteria type is the only field that differs from the new-arrival request; both
        // requests ask for 20 items starting at index 0.
        condition.setCriteriaType("0");
        condition.setServiceType(String
                .valueOf(1));
        condition.setStartIndex("0");
        condition.setMaxResult("20");
        condition.setType("popular");

        // The reply arrives in onNotify with RANKING_MOVIES_KEY.
        PhotoMovieApplication.mPiCsService.getAzurePopularMovies(condition,
                RANKING_MOVIES_KEY, this);
    }

    private void loadNewArrivalData() {
        CommonUtils.logDebug(TAG, "loadNewData");
        // Sets the loading flag first, for the same reason as loadRankingData.
        mIsNewArrivalLoading = true;

        PopularMovieSearchCondition newArrivalCondition = new PopularMovieSearchCondition();
        newArrivalCondition.setCriteriaType("1");
        newArrivalCondition.setServiceType(String
                .valueOf(1));
        newArrivalCondition.setStartIndex("0");
        newArrivalCondition.setMaxResult("20");
        newArrivalCondition.setType("popular");

        // The reply arrives in onNotify with NEW_ARRIVAL_MOVIES_KEY.
        PhotoMovieApplication.mPiCsService.getAzurePopularMovies(
                newArrivalCondition, NEW_ARRIVAL_MOVIES_KEY, this);
    }

    @Override
    public void onNotify(Result result) {

        CommonUtils.logDebug(TAG, "onNotify");

        // Ignore results that arrive after the activity has been destroyed
        if (mIsDestroy) {
            return;
        }

        switch (result.getKey()) {
        case RANKING_MOVIES_KEY:
            // The need flag is cleared even on failure, so a later showRankingList reveals the
            // list view and does not send the request again.
            mIsNeedToLoadRankingData = false;
            mIsRankingLoading = false;
            // A null result means no data: the spinner is replaced by the notify message.
            if (result.getResult() == null) {
                mProgressBar.setVisibility(View.GONE);
                mTextNotify.setVisibility(View.VISIBLE);
            } else {
                mProgressBar.setVisibility(View.GONE);
                // The list is revealed only if it is the current tab; otherwise it is built in the
                // background for a later switch.
                if (mIsRankingShowing) {
                    mRankingList.setVisibility(View.VISIBLE);
                }

                mRankingMovies = (ArrayList<Movie>) result.getResult();

                createRankingListView();
            }
            break;
        case NEW_ARRIVAL_MOVIES_KEY:
            mIsNeedToLoadNewArrivalData = false;
            mIsNewArrivalLoading = false;
            if (result.getResult() == null) {
                mProgressBar.setVisibility(View.GONE);
                mTextNotify.setVisibility(View.VISIBLE);
            } else {
                // The spinner is not hidden here; createNewArrivalListView clears it with
                // hideAllViews when this tab is showing.
                if (mIsNewArrivalShowing) {
                    mNewArrivalList.setVisibility(View.VISIBLE);
                }

                mNewArrivalMovies = (ArrayList<Movie>) result.getResult();

                createNewArrivalListView();
            }
            break;

        case NEWEST_ARRIVAL_MOVIE_KEY:
            CommonUtils.logError(TAG, "Finish download newest movie");
            if (result.getResult() != null) {
                // With no current new-arrival data, the whole result becomes the list.
                if (mNewArrivalMovies == null || mNewArrivalMovies.size() == 0) {
                    mNewArrivalList.setVisibility(View.VISIBLE);

                    mNewArrivalMovies = (ArrayList<Movie>) result.getResult();
                    createNewArrivalListView();
                } else {
                    ArrayList<Movie> tempArray = (ArrayList<Movie>) result
                            .getResult();

                    // Only the first movie of the result is used; it is prepended when its id
                    // differs from the current top movie's id, so repeated replies add no
                    // duplicate.
                    if (tempArray.size() > 0) {
                        Movie newestMovie = tempArray.get(0);
                        if (newestMovie != null
                                && !TextUtils.equals(newestMovie.getId(),
                                        mNewArrivalMovies.get(0).getId())) {

                            mNewArrivalMovies.add(0, newestMovie);

                            // remove old movie to control movie amount
                            if (mNewArrivalMovies.size() > 20) {
                                mNewArrivalMovies
                                        .remove(mNewArrivalMovies.size() - 1);
                            }

                            // Tells the running downloader that every item has moved down one
                            // place.
                            if (mNewArrivalMoviesDownloader != null) {
                                mNewArrivalMoviesDownloader
                                        .updateAfterAddAnItemToFirst();
                            }
                        }

                        // The adapter is refreshed even when no movie was added.
                        if (mNewArrivalMovieAdapter != null) {
                            mNewArrivalMovieAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }

            break;
        default:
            break;
        }

    }

    /**
     * Rebuilds the data wrapper from mNewArrivalMovies; a downloader is started only when there
     * are items, and the adapter is created only when a downloader exists, so an empty first
     * result with no earlier downloader leaves the list without a new adapter.
     */
    private void createNewArrivalListView() {
        CommonUtils.logDebug(TAG, "createNewArrivalListView");

        if (mIsNewArrivalShowing) {
            hideAllViews();
            mNewArrivalList.setVisibility(View.VISIBLE);
        }

        mNewArrivalMoviesData = new ArrayListPublicMovieData();
        mNewArrivalMoviesData.setContentData(mNewArrivalMovies);

        if (mNewArrivalMoviesData != null
                && mNewArrivalMoviesData.getNumberItems() > 0) {
            startDownloaderAndDecoderOfNewArrivalMovies();
        }
        if (mNewArrivalMoviesDownloader != null) {
            // Marks the whole list, from 0 to its size, as the downloader's visible range.
            mNewArrivalMoviesDownloader.setVisiblePos(0,
                    mNewArrivalMovies.size());

            mNewArrivalMovieAdapter = new PublicMovieAdapter(this,
                    mNewArrivalMoviesData, false, mNewArrivalMoviesDownloader,
                    mFrameDecoder);
            mNewArrivalList.setAdapter(mNewArrivalMovieAdapter);
            mNewArrivalList.setOnItemClickListener(onNewArrivalItemClickListener);

            // Runs after the adapter is set so the decoder receives the frame paths of both lists.
            updateFramesWantToDecode();
        }
    }

    /**
     * Same steps as createNewArrivalListView, with the adapter's third argument true for the
     * ranking list.
     */
    private void createRankingListView() {
        CommonUtils.logDebug(TAG, "createRankingListView");

        if (mIsRankingShowing) {
            hideAllViews();
            mRankingList.setVisibility(View.VISIBLE);
        }

        mRankingMoviesData = new ArrayListPublicMovieData();
        mRankingMoviesData.setContentData(mRankingMovies);

        if (mRankingMoviesData != null
                && mRankingMoviesData.getNumberItems() > 0) {
            startDownloaderAndDecoderOfRankingMovies();
        }

        if (mRankingMoviesDownloader != null) {
            mRankingMoviesDownloader
                    .setVisiblePos(0, mRankingMovies.size());

            mRankingMovieAdapter = new PublicMovieAdapter(this,
                    mRankingMoviesData, true, mRankingMoviesDownloader,
                    mFrameDecoder);
            mRankingList.setAdapter(mRankingMovieAdapter);
            mRankingList.setOnItemClickListener(onRankingItemClickListener);

            updateFramesWantToDecode();
        }
    }

    /**
     * Returns at once while paused; otherwise a running downloader is kept as it is, and a new one
     * with list key 0 is created only when none exists or the old one was stopped.
     */
    private void startDownloaderAndDecoderOfRankingMovies() {
        CommonUtils.logDebug(TAG, "startDownloaderAndDecoderOfRankingMovies");
        if (mIsPause) {
            return;
        }
        if (mRankingMoviesDownloader == null
                || mRankingMoviesDownloader.isStop()) {
            mRankingMoviesDownloader = new ListPublicMovieDownloader(this,
                    this, mRankingMoviesData, 0, MOVIE_CACHE_CAPACITY);
            mRankingMoviesDownloader.execute();
        }

        // Called even when the downloader was reused, so the adapter always points at the current
        // one.
        if (mRankingMovieAdapter != null) {
            mRankingMovieAdapter.setDownloader(mRankingMoviesDownloader);
        }
    }

    /**
     * Same rules as the ranking version with list key 1, except that a running downloader is told
     * to start again from the top, and the adapter is updated only when a new downloader was
     * created.
     */
    private void startDownloaderAndDecoderOfNewArrivalMovies() {
        CommonUtils.logDebug(TAG, "startDownloaderAndDecoderOfNewArrivalMovies");
        if (mIsPause) {
            return;
        }

        if (mNewArrivalMoviesDownloader == null
                || mNewArrivalMoviesDownloader.isStop()) {
            mNewArrivalMoviesDownloader = new ListPublicMovieDownloader(this,
                    this, mNewArrivalMoviesData, 1, MOVIE_CACHE_CAPACITY);
            mNewArrivalMoviesDownloader.execute();

            if (mNewArrivalMovieAdapter != null) {
                mNewArrivalMovieAdapter
                        .setDownloader(mNewArrivalMoviesDownloader);
            }
        } else {
            mNewArrivalMoviesDownloader.resetDownloadFromTop();
        }
    }

    /**
     * Collects every thumbnail path, new-arrival paths first and then ranking paths, and passes
     * them to the decoder with true; duplicates are kept, and nothing is sent when the list is
     * empty or the decoder has been cleared by resetAll.
     */
    private void updateFramesWantToDecode() {
        CommonUtils.logDebug(TAG, "updateFramesWantToDecode");
        ArrayList<String> frames = new ArrayList<String>();
        if (mNewArrivalList != null && mNewArrivalMoviesData != null) {
            for (int i = 0; i < mNewArrivalMoviesData.getNumberItems(); i++) {
                frames.add(mNewArrivalMoviesData.getTemplateThumbFrame(i));
            }
        }

        if (mRankingList != null && mRankingMoviesData != null) {
            for (int i = 0; i < mRankingMoviesData.getNumberItems(); i++) {
                CommonUtils.logDebug(TAG, "updateFramesWantToDecode : i = " + i);
                CommonUtils.logDebug(
                        TAG,
                        "updateFramesWantToDecode : (mRankingMoviesData.getTemplateThumbFrame(i) = "
                                + mRankingMoviesData.getTemplateThumbFrame(i));

                frames.add(mRankingMoviesData.getTemplateThumbFrame(i));
            }
        }

        if (frames.size() > 0 && mFrameDecoder != null) {
            mFrameDecoder.updateItems(frames, true);
        }

    }

    /**
     * The clicked position indexes mRankingMovies directly, the same list that backs the ranking
     * adapter's data.
     */
    final private AdapterView.OnItemClickListener onRankingItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                long arg3) {
            CommonUtils.logDebug(TAG,
                    "onRankingItemClickListener : onItemClick position = "
                            + position);
            mRankingList.setSelection(position);
            if (mNewArrivalList != null) {
                mNewArrivalList.setSelected(false);
            }
            String movieId = mRankingMovies.get(position).getId();
            String movieTitle = mRankingMovies.get(position).getTitle();
            startPublicMovie(movieId, movieTitle);
        }
    };

    /**
     * Same as the ranking listener, for the new-arrival list.
     */
    final private AdapterView.OnItemClickListener onNewArrivalItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                long arg3) {
            CommonUtils.logDebug(TAG,
                    "onNewArrivalItemClickListener : onItemClick position = "
                            + position);
            mNewArrivalList.setSelection(position);
            if (mNewArrivalList != null) {
                mNewArrivalList.setSelected(false);
            }
            String movieId = mNewArrivalMovies.get(position).getId();
            String movieTitle = mNewArrivalMovies.get(position).getTitle();
            startPublicMovie(movieId, movieTitle);
        }
    };

    /**
     * Does nothing while offline or while the click flag is set; otherwise opens PlayerActivity
     * with the movie's title, id, a from-public-list marker and movie type "1".
     */
    private void startPublicMovie(final String movieId, final String movieTitle) {
        CommonUtils.logDebug(TAG, "startPublicMovie : movieID = " + movieId);

        if (!isNetworkConnected() || mIsMovieClicked) {
            return;
        }

        mIsMovieClicked = true;
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("moveTitle", movieTitle);

        intent.putExtra("movie_id", movieId);
        intent.putExtra("IS_FROM_PUBLIC_LIST", true);
        intent.putExtra("movieType",
                "1");
        // The flag is cleared before startActivity is called.
        mIsMovieClicked = false;
        startActivity(intent);
    }

    @Override
    public void onFinishDownload(Integer[] values) {
        CommonUtils.logDebug(TAG, "onFinishDownload");
    }

    @Override
    public void onPause() {
        // Stops the start-downloader methods from creating workers while the screen is paused.
        mIsPause = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        // Clears both flags so results and downloader starts are accepted again.
        mIsPause = false;
        mIsDestroy = false;
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Any onNotify reply that arrives after this point is dropped.
        mIsDestroy = true;
        super.onDestroy();
    }

    @Override
    public synchronized void onFinishDownload(ListPublicMovieDownloader.DownloadResult result) {
        switch (result.getListKey()) {
        case 0:
            updateRankingListView(result.getCurrentPos());
            break;

        case 1:
            updateNewArrivalListView(result.getCurrentPos());
            break;
        default:
            break;
        }
    }

    /**
     * Updates a row only when its position is on screen and the adapter exists; the position is
     * turned into a child index the same way as in onFinishDecodeFrame.
     */
    private void updateRankingListView(int position) {
        if (position >= mRankingList
                .getFirstVisiblePosition()
                && position <= mRankingList
                        .getLastVisiblePosition() && mRankingMovieAdapter != null) {
            View updatedView = mRankingList.getChildAt(position
                    - mRankingList.getFirstVisiblePosition());
            mRankingMovieAdapter.updateView(updatedView, position);
        }
    }

    /**
     * Same as updateRankingListView, for the new-arrival list.
     */
    private void updateNewArrivalListView(int position) {

        if (position >= mNewArrivalList.getFirstVisiblePosition()
                && position <= mNewArrivalList.getLastVisiblePosition()
                && mNewArrivalMovieAdapter != null) {
            View updatedView = mNewArrivalList.getChildAt(position
                    - mNewArrivalList.getFirstVisiblePosition());
            mNewArrivalMovieAdapter.updateView(updatedView, position);
        }
    }
}
