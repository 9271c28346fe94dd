/*
 * Shows the user's photos as groups in three switchable grids: by term, by event and by location.
 * Each grid is wrapped in a PhotoGroupHolder. The holder asks the application service to build its
 * groups, then runs a per-grid KatamaryDownloader thread and a KatamaryBitmap decoder, whose
 * callbacks return to the UI thread to paint only on-screen cells. mCurrentViewIndex picks the
 * active holder and the matching slot of mDownloaders, and the lifecycle methods pause, resume and
 * tear down those threads around it. Tapping a group, or opening the activity with shared images,
 * starts PlayerActivity and asks the service to create the movie photos, broadcasting
 * MOVIE_PHOTO_ACTION when that finishes.
 */
package com.symerel.photomoviecreator_core.activity;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.adapter.KatamaryAdapter;
import com.symerel.photomoviecreator_core.application.PhotoMovieApplication;
import com.symerel.photomoviecreator_core.downloader.DownloadListener;
import com.symerel.photomoviecreator_core.downloader.KatamaryBitmap;
import com.symerel.photomoviecreator_core.downloader.KatamaryDownloader;
import com.symerel.photomoviecreator_core.downloader.ListPublicMovieDownloader;
import com.symerel.photomoviecreator_core.downloader.MovieUploader;
import com.symerel.photomoviecreator_core.models.Constants;
import com.symerel.photomoviecreator_core.models.Filter;
import com.symerel.photomoviecreator_core.models.Katamary;
import com.symerel.photomoviecreator_core.models.Result;
import com.symerel.photomoviecreator_core.service.AsyncTaskListener;
import com.symerel.photomoviecreator_core.utils.CommonUtils;
import com.symerel.photomoviecreator_core.utils.PreferenceUtils;
import com.symerel.photomoviecreator_core.view.PMCButton;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * 
 * Tab activity contain 3 tab  
 * 1.1 Group catamary
 * 1.2 Event  
 * 1.3 Location
 *
 */
public class GroupActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        AbsListView.OnScrollListener {
    /**
     * Log tag passed to CommonUtils.logDebug in this activity.
     */
    private static final String TAG = "GroupActivity";
    
    // Wrap the loading stuff of Catamary
    private class PhotoGroupHolder {
        /**
         * Tab index of this holder; the same number indexes mDownloaders and is compared with
         * mCurrentViewIndex, so callbacks only touch the grid that is shown.
         */
        protected int viewIndex;
        /**Grid view of this group*/
        protected GridView gvContent;
        /**
         * Group cursor from the service; the previous one is deactivated on each rebuild, it is
         * closed in onDestroy, and onItemClick passes it to createMoviePhoto.
         */
        protected Cursor cursor;
        /**
         * Groups that back both the adapter and the decoder; cleared and dropped in onDestroy.
         */
        protected ArrayList<Katamary> katamaries;
        protected KatamaryAdapter adapter;
        /**
         * Decoder started in the constructor; tab switches, scrolling and lifecycle calls pause
         * it, resume it, release its cache or destroy it.
         */
        protected KatamaryBitmap katamaryBitmap;
        /**
         * Grouping filter whose current unit follows the seek bar and is saved to preferences in
         * onPause.
         */
        protected Filter.Type filterType;
        /**
         * Set true once the service delivers groups; false makes changeView rebuild the groups and
         * makes updateDisplayView show the loading view instead of the grid.
         */
        protected boolean isKatamaryCreated = false;
        /**handler message*/
        protected Handler mHandler = new Handler() 
        {
                // The no-argument Handler binds to the looper of the creating thread; holders are
                // built from onCreate, so this runs on the UI thread and may touch views.
                @Override
                public void handleMessage(Message msg) 
                {
                    switch (msg.what) {
                    case UPDATE_UI_AFTER_DECODED_MSG:
                        KatamaryBitmap.BitmapValue bitmapValue = (KatamaryBitmap.BitmapValue) msg.obj;
                        if (bitmapValue != null )
                        {
                            // A cell is painted only if this holder's tab is shown and the
                            // position is on screen; getChildAt takes an offset, e.g. first 12 and
                            // pos 15 give child 3.
                            int first = gvContent.getFirstVisiblePosition();
                            int last = gvContent.getLastVisiblePosition();
                            int pos = bitmapValue.postion;
                            if (viewIndex == mCurrentViewIndex
                                && first <= pos && pos <= last)
                            {
                                View updateView = gvContent.getChildAt(pos - first);
                                KatamaryAdapter.ViewHolder holder =
                                    (KatamaryAdapter.ViewHolder) updateView.getTag();
                                // Recycled bitmaps are skipped, since Android cannot draw a
                                // recycled bitmap.
                                if (bitmapValue.bitmap != null
                                    && !bitmapValue.bitmap.isRecycled()) {
                                    // align picks the slot: 2 paints imageViews[0], 1 paints
                                    // imageViews[1], and any other value paints imageViews[2].
                                    if (bitmapValue.align == 2)
                                        holder.imageViews[0].setImageBitmap(bitmapValue.bitmap);
                                    else if (bitmapValue.align == 1)
                                        holder.imageViews[1].setImageBitmap(bitmapValue.bitmap);
                                    else
                                        holder.imageViews[2].setImageBitmap(bitmapValue.bitmap);
                                }
                            }
                        }
                        break;
                    }
                }
        };
        
        /**
         * The decoder's decoded callback is not tied to the UI thread here, so each result is
         * wrapped in an UPDATE_UI_AFTER_DECODED_MSG and queued on mHandler. The decoder is started
         * at once, so every holder owns a running decoder from construction until onDestroy calls
         * destroy.
         */
        public PhotoGroupHolder(int viewIndex, GridView gv, Filter.Type filterType) {
            this.viewIndex = viewIndex;
            this.gvContent = gv;
            this.filterType = filterType;
            this.katamaryBitmap = new KatamaryBitmap(getApplicationContext(),
                new KatamaryBitmap.DecodeHandler() {
                    @Override
                    public void decoded(KatamaryBitmap.BitmapKey bitmapKey, KatamaryBitmap.BitmapValue bitmapValue) {
                        // obtainMessage takes a pooled Message already targeted at mHandler; the
                        // bitmap value rides in obj and is unpacked in handleMessage.
                        Message msg = mHandler.obtainMessage(UPDATE_UI_AFTER_DECODED_MSG);
                        msg.obj = bitmapValue;
                        mHandler.sendMessage(msg);
                    }
                }
            );
            this.katamaryBitmap.start();
        }

        /**
         * Rebuilds this holder's groups: optionally shows the loading view, stops this tab's
         * downloader, pauses every decoder and asks the service for groups under filterType. The
         * listener then swaps in the new cursor and list, builds a fresh adapter and downloader,
         * resumes this holder's decoder and sets the adapter on the UI thread.
         */
        public void createKatamary(boolean showLoading) {
            CommonUtils.logDebug(TAG, "createKatamary()..BEGIN");
            final long begin = System.currentTimeMillis();
            if (showLoading) {
                mLoadingView.setVisibility(View.VISIBLE);
                gvContent.setVisibility(View.GONE);
            }
            // Stop the downloader of this group
            if (mDownloaders[viewIndex] != null) {
                mDownloaders[viewIndex].setPause(true);
                mDownloaders[viewIndex].setFinish(true);
            }
            // Decoders of all three holders are paused, not just this one; only this holder's
            // decoder is resumed at the end of the callback.
            for (PhotoGroupHolder holder : mGroupHoders) {
                holder.katamaryBitmap.pauseDecoding();
            }
            // The listener's thread is not fixed by this code, which is why the adapter is applied
            // through runOnUiThread at the end instead of directly.
            PhotoMovieApplication.mPiCsService.createKatamary("%",
                filterType, new AsyncTaskListener() {

                    @Override
                    public void onNotify(Result result) {
                        // The result map holds the cursor under key 0 and the group list under key
                        // 1.
                        HashMap<Integer, Object> value = (HashMap<Integer, Object>) result.getResult();
                        if (cursor != null) {
                            cursor.deactivate();
                        }
                        // The flag is set before the adapter is attached, so an updateDisplayView
                        // running in between shows an empty grid rather than the loading view.
                        isKatamaryCreated = true;
                        cursor = (Cursor) value.get(0);
                        katamaries = (ArrayList<Katamary>) value.get(1);
                        katamaryBitmap.setDataSource(katamaries);
                        katamaryBitmap.resetPosition();
                        adapter = new KatamaryAdapter(GroupActivity.this, katamaries, katamaryBitmap);
                        // The event grid gets setReserve(false); the term and location grids get
                        // true.
                        if (viewIndex == EVENT_VIEW_INDEX)
                            adapter.setReserve(false);
                        else
                            adapter.setReserve(true);

                        // This is checked again because another createKatamary call may have put a
                        // new downloader in this slot while the service was working.
                        if (mDownloaders[viewIndex] != null) {
                            mDownloaders[viewIndex].setPause(true);
                            mDownloaders[viewIndex].setFinish(true);
                        }

                        // When the activity is finishing, the new data is stored but no downloader
                        // is started and no adapter is set.
                        if (!GroupActivity.this.isFinishing()) {
                            mDownloaders[viewIndex] = new KatamaryDownloader(GroupActivity.this,
                                cursor, adapter, new DownloadListener() {
                                    @Override
                                    public void onFinishDownload(Integer[] values) {
                                        // value[0] is position, value[1] is imageId, value[2] is align
                                        int pos = values[0];
                                        int index = values[1];
                                        int align = values[2];
                                        // Completed downloads only trigger a decode when still
                                        // visible; see updateUIAfterDownloaded.
                                        updateUIAfterDownloaded(pos, index, align);

                                    }

                                    @Override
                                    public void onFinishDownload(ListPublicMovieDownloader.DownloadResult result) {
                                        
                                    }
                
                                }
                            );
                            // The thread name carries the tab index, e.g. "KatamaryDownloader-2"
                            // for location, so threads can be told apart.
                            mDownloaders[viewIndex].setName("KatamaryDownloader-" + viewIndex);
                            // Local paths are refreshed before start so the thread begins with
                            // current data.
                            mDownloaders[viewIndex].updateLocalPaths();
                            mDownloaders[viewIndex].start();
                            // This passes the shown tab's index, not this holder's, so it resumes
                            // the downloader of whichever grid is visible.
                            updateDownloadProcess(mCurrentViewIndex);
                            katamaryBitmap.resumeDecoding();

                            // Also decides the empty-photo text and the grid visibility; see
                            // setAdapter.
                            runOnUiThread(setAdapter);
                        }
                        final long end = System.currentTimeMillis();
                        CommonUtils.logDebug(TAG, "createKatamary()..END. Total time: " + (end - begin));
                    }

                }
            );
        }

        /**
         * Applies the same tab and visible-range test as handleMessage; a hit asks the decoder to
         * build the thumbnail, which comes back through the decoded callback and mHandler.
         */
        private void updateUIAfterDownloaded(int pos, int index, int align) {
            int firstVisible = gvContent.getFirstVisiblePosition();
            int lastVisible = gvContent.getLastVisiblePosition();
            // viewIndex: current view, index: correcsponding thumbnail
            // number, align: positon of thumbnail.
            if (viewIndex == mCurrentViewIndex && firstVisible <= pos
                && pos <= lastVisible)
                katamaryBitmap.createKatamaryBitmap(pos, index, align);
        }

        /**
         * A hidden tab's grid is always gone; the shown tab gets either the loading view or its
         * grid, depending on isKatamaryCreated. mLoadingView is shared by all holders, so only the
         * shown holder changes it.
         */
        public void updateDisplayView(int currentViewIndex) {
            if (viewIndex != currentViewIndex) {
                gvContent.setVisibility(View.GONE);
            } else {
                if (!isKatamaryCreated) {
                    mLoadingView.setVisibility(View.VISIBLE);
                    gvContent.setVisibility(View.GONE);
                } else {
                    mLoadingView.setVisibility(View.GONE);
                    gvContent.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * mTextNoPhoto is shared by the three holders, so the holder whose runnable runs last
         * decides whether the "no photos" text is visible.
         */
        private Runnable setAdapter = new Runnable() {

            @Override
            public void run() {
                if (cursor == null || cursor.getCount() == 0)
                    mTextNoPhoto.setVisibility(View.VISIBLE);
                else
                    mTextNoPhoto.setVisibility(View.GONE);
                gvContent.setAdapter(adapter);
                // Display/not display the view
                updateDisplayView(mCurrentViewIndex);
            }

        };
    }
    
    /**
     * Broadcast action sent once the service finishes saving movie photos, from the onItemClick
     * and shared-movie listeners and again from onStop.
     */
    public static final String MOVIE_PHOTO_ACTION = "MOVIE_PHOTO_ACTION";

    /**
     * Intent extra key read by the update receiver: a missing extra, read as -1, rebuilds the
     * shown tab; TYPE_GEOCODER rebuilds only when the location tab is shown.
     */
    public static final String ACTION_TYPE = "action_type";
    
    /**
     * Action the update receiver registered in onCreate listens for.
     */
    public static final String KATAMARY_UPDATE_UI_ACTION = "katamary_update_ui_action";

    /**
     * The only what-code mHandler handles: a decoded thumbnail ready to paint.
     */
    private static final int UPDATE_UI_AFTER_DECODED_MSG = 100;
    
    public static final int TYPE_GEOCODER = 1;
    /** The static boolean variable presents for this activity is running in
     * the foreground
     */
    public static boolean sIsForeground = false;

    /**
     * Tab indices, also the positions in mGroupHoders and mDownloaders; initilize builds term with
     * filter kind 0, event with 2 and location with 1.
     */
    private static final int TERM_VIEW_INDEX = 0;
    private static final int EVENT_VIEW_INDEX = 1;
    private static final int LOCATION_VIEW_INDEX = 2;
    /**private buttons and layouts*/
    private PMCButton mBtnTerm = null;
    private PMCButton mBtnEvent = null;
    private PMCButton mBtnLocation = null;
    private PMCButton mBtnDecreaseUnit = null;
    private PMCButton mBtnIncreaseUnit = null;
    /**
     * Progress is the current unit index, ranging from 0 to getNumUnits() minus 1 of the shown
     * tab's filter.
     */
    private SeekBar mSbUnit = null;

    private TextView mTvUnit = null;
    
    private GridView mGvTerm = null;
    private GridView mGvEvent = null;
    private GridView mGvLocation = null;

    /**
     * Top and bottom banners per orientation; updateView shows one pair, and changeView hides the
     * bottom one for the event tab.
     */
    private View mBannerLandView = null;
    private View mBannerPortView = null;
    private View mBotBannerLandView = null;
    private View mBotBannerPortView = null;

    /**
     * Built in initilize in index order; onDestroy sets each slot to null.
     */
    private PhotoGroupHolder mGroupHoders[] = null;
    /**
     * Starts at -1, so the first changeView always counts as a change and loads the first tab.
     */
    private int mCurrentViewIndex = -1;
    /**
     * Slot most recently resumed by updateDownloadProcess; a matching index resumes that
     * downloader without scanning.
     */
    private int mCurrentDownloadIndex = 0;

    /**
     * Three slots, each null until its tab's first load finishes.
     */
    private KatamaryDownloader mDownloaders[] = null;
    private BroadcastReceiver mUpdateUIReceiver = null;
    /**
     * Set when an update broadcast arrives while paused, so onResume does the rebuild instead.
     */
    private boolean mHasUpdateUI = false;
    
    private TextView mTextNoPhoto = null;
    
    private View mLoadingView = null;
    private TextView titleBar;
    /**
     * True between onPause and onResume; the update receiver checks it to defer work.
     */
    public boolean mIsPaused = false;
    /**
     * Tells changeView which bottom banner to show or hide.
     */
    private boolean mIsLanscape = true;
    /**
     * Set by onConfigurationChanged and cleared in onPause; when true, updateView restores the
     * current tab on the new buttons.
     */
    private boolean mIsChangeOri = false;
    /**
     * Blocks a second tap from starting another player until onResume clears it.
     */
    private boolean mIsItemClicked = false;
    /**
     * Set when the service has saved movie photos; onStop sends the broadcast again and clears it,
     * and onResume clears it too.
     */
    private boolean mFinishCreateMoviePhotos = false;
    protected boolean mIsBtnInUnitChangeSize;
    /**(non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        
        // Android requires requestWindowFeature before setContentView, so the title-less window
        // must be requested first.
        super.onCreate(savedInstanceState);
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.photo_group);
        // Initialize views for portrait and landscape mode
        mTextNoPhoto = (TextView)findViewById(R.id.pg_photos_empty);
        mBannerLandView = findViewById(R.id.pg_banner_land);
        mBannerPortView = findViewById(R.id.pg_banner_port);
        mBotBannerLandView = findViewById(R.id.pg_fl_unit_land);
        mBotBannerPortView = findViewById(R.id.pg_fl_unit_port);
        
        mGvTerm = (GridView)findViewById(R.id.pg_gv_term);
        mGvEvent = (GridView)findViewById(R.id.pg_gv_event);
        mGvLocation = (GridView)findViewById(R.id.pg_gv_location);
        
        mLoadingView = findViewById(R.id.pg_ll_loading);

        mGvTerm.setOnItemClickListener(this);
        mGvTerm.setOnScrollListener(this);
        // GRID FOR EVENTS
        mGvEvent.setOnItemClickListener(this);
        mGvEvent.setOnScrollListener(this);
        
        mGvLocation.setOnItemClickListener(this);
        mGvLocation.setOnScrollListener(this);
        // updateView must run before initilize, which styles the buttons and sets the seek bar
        // that updateView looks up.
        updateView();
        mUpdateUIReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
            	// A finishing activity ignores updates; a paused one only records them.
            	if (isFinishing()) {
            		return;
            	}
            	if (mIsPaused) 
            	{
            	    mHasUpdateUI = true;
            	}
            	else {
            	    mHasUpdateUI = false;
            	    // The action type picks the rebuild; any value other than -1 or TYPE_GEOCODER
            	    // is ignored.
            	    int actionType = intent.getIntExtra(ACTION_TYPE, -1);
            	    if (actionType == -1) {
            	        updateKatamaryUI(mCurrentViewIndex);
            	    }
            	    else if (actionType == TYPE_GEOCODER) {
            	        if (mCurrentViewIndex == LOCATION_VIEW_INDEX) {
            	            updateKatamaryUI(mCurrentViewIndex);
            	        }
            	    }
            	  
            	}
            }
        };
        // The receiver stays registered for the activity's lifetime and is unregistered in
        // onDestroy.
        IntentFilter filter = new IntentFilter(KATAMARY_UPDATE_UI_ACTION);
        registerReceiver(mUpdateUIReceiver, filter);
        initilize();
        Intent intent = getIntent();
        // Opened with shared images: the cursors are collected, a group named by the date is
        // built, and createSharedMovie starts the player and finishes this activity.
        if (intent != null && intent.getExtras() != null && intent.getBooleanExtra("share_intent_string", false)) {
            ArrayList<Cursor> shareImageCursors = getSharedImageCursors(intent);
            Katamary katamary = createSharedKatamary(shareImageCursors);
            createSharedMovie(katamary, shareImageCursors);
        }
    }

    /**
     * Returns early when the seek bar already matches the filter's unit, so repeated taps at a
     * limit do nothing; otherwise it switches the unit, updates the label and rebuilds with the
     * loading view shown.
     */
    private void updateKatamaryUnit()
    {
        PhotoGroupHolder holder = mGroupHoders[mCurrentViewIndex];
        if (holder.filterType.getCurrentUnit() == mSbUnit.getProgress()) {
            return;
        }
        holder.filterType.toFilter(mSbUnit.getProgress());
        mTvUnit.setText(holder.filterType.getFilterName());
        holder.isKatamaryCreated = false;
        holder.createKatamary(true);
    }

    /**
     * All three holders are marked stale but only the requested one is rebuilt now; the others are
     * rebuilt when changeView next selects them.
     */
    private void updateKatamaryUI(int viewIndex) {
        CommonUtils.logDebug(TAG, "updateKatamaryUI()..Update for view index " + viewIndex);
        final PhotoGroupHolder holder = mGroupHoders[viewIndex];
        for (int i = 0; i < mGroupHoders.length; i++) {
            mGroupHoders[i].isKatamaryCreated = false;
        }
        holder.createKatamary(false);
    }

    /**(non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public final void onClick(final View v) {
        // Each tab button restyles all three buttons and calls changeView; the event branch leaves
        // the unit button labels alone, since changeView hides its unit bar.
        if (v.equals(mBtnTerm)) {
            mBtnTerm.setBackgroundResource(R.drawable.group_01_select_left);
            mBtnEvent.setBackgroundResource(R.drawable.group_01_normal_mid);
            mBtnLocation.setBackgroundResource(R.drawable.group_01_normal_right);
            mBtnTerm.setTextColor(Color.WHITE);
            mBtnEvent.setTextColor(Color.BLACK);
            mBtnLocation.setTextColor(Color.BLACK);
            mBtnDecreaseUnit.setText(getText(R.string.string_17));
            mBtnIncreaseUnit.setText(getText(R.string.string_18));
            changeView(TERM_VIEW_INDEX);
        }
        else if (v.equals(mBtnEvent)) {
            mBtnTerm.setBackgroundResource(R.drawable.group_01_normal_left);
            mBtnEvent.setBackgroundResource(R.drawable.group_01_select_center);
            mBtnLocation.setBackgroundResource(R.drawable.group_01_normal_right);
            mBtnTerm.setTextColor(Color.BLACK);
            mBtnEvent.setTextColor(Color.WHITE);
            mBtnLocation.setTextColor(Color.BLACK);
            changeView(EVENT_VIEW_INDEX);
        }
        else if (v.equals(mBtnLocation)) {
            mBtnTerm.setBackgroundResource(R.drawable.group_01_normal_left);
            mBtnEvent.setBackgroundResource(R.drawable.group_01_normal_mid);
            mBtnLocation.setBackgroundResource(R.drawable.group_01_select_right);
            mBtnTerm.setTextColor(Color.BLACK);
            mBtnEvent.setTextColor(Color.BLACK);
            mBtnLocation.setTextColor(Color.WHITE);
            mBtnDecreaseUnit.setText(getText(R.string.string_17_1));
            mBtnIncreaseUnit.setText(getText(R.string.string_18_1));
            changeView(LOCATION_VIEW_INDEX);
        }
    }

    /**
     * Handles a tap on a group. Every decoder is paused and its cache released before
     * PlayerActivity starts, and the service is asked to create the movie photos from the shown
     * tab's cursor.
     */
    @Override
    public final void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        if (!mIsItemClicked) {
            
            // Release all decoding thread and pause loading
            for (PhotoGroupHolder holder : mGroupHoders) {
                holder.katamaryBitmap.pauseDecoding();
                holder.katamaryBitmap.releaseCache();
            }
            GridView gv = (GridView) parent;
            Katamary katamary = (Katamary) gv.getItemAtPosition(position);
            Intent intent = new Intent(this, PlayerActivity.class);
            intent.putExtra(Constants.KATAMARY_NAME, katamary.getName());
            startActivity(intent);
            // The flag is cleared here, before the player reads it.
            Constants.FLAG_IS_FROM_MOVIE_LIST_BUTTON = false;
            PhotoMovieApplication.mPiCsService.createMoviePhoto(
                mGroupHoders[mCurrentViewIndex].cursor, katamary, new AsyncTaskListener() {

                    @Override
                    public void onNotify(Result result) {
                        // When saving the movie photo completes, send a broadcast
                        CommonUtils.logDebug(TAG, "onItemClick()..Saved moviePhoto");
                        Intent intent = new Intent();
                        intent.setAction(MOVIE_PHOTO_ACTION);
                        sendBroadcast(intent);
                        // Recorded so that onStop broadcasts the same action again if the activity
                        // stops afterwards.
                        mFinishCreateMoviePhotos = true;
                    }
                });
            // Set after the work is queued; it stays set until onResume, so further taps are
            // ignored while the player is opening.
            mIsItemClicked = true;
        }
    }

    /**
     * Each scroll event hands the shown tab's decoder its visible range, as a first item and a
     * count.
     */
    @Override
    public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
        int totalItemCount) {
        if (mGroupHoders != null && mGroupHoders[mCurrentViewIndex] != null
            && mGroupHoders[mCurrentViewIndex].katamaryBitmap != null) {
            mGroupHoders[mCurrentViewIndex].katamaryBitmap.setVisibleItem(firstVisibleItem, visibleItemCount);
        }
    }

    /**
     * Gives the shown tab's downloader the first and last visible positions and its decoder the
     * new scroll state.
     */
    @Override
    public final void onScrollStateChanged(AbsListView view, int scrollState) {
        int firstVisibleItem = view.getFirstVisiblePosition();
        int lastVisibleItem = view.getLastVisiblePosition();
        KatamaryDownloader downloader = mDownloaders[mCurrentViewIndex];
        if (downloader != null) {
            downloader.setVisiblePos(firstVisibleItem, lastVisibleItem);
        }
        if (mGroupHoders != null && mGroupHoders[mCurrentViewIndex] != null
            && mGroupHoders[mCurrentViewIndex].katamaryBitmap != null) {
            mGroupHoders[mCurrentViewIndex].katamaryBitmap.setScrollState(scrollState);
        }
    }

    /**(non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected final void onResume() {
        // Every resume starts a sync and clears the tap guard, the paused flag and the
        // pending-broadcast flag.
        super.onResume();
        // Synchronize mediastore
        startSyncData();
        // Unprotect UI
        mIsItemClicked = false;
        mIsPaused = false;
        // Set foreground
        GroupActivity.sIsForeground = true;
        mFinishCreateMoviePhotos = false;
        // UI has changed while paused. We should react on changes.
        if (mHasUpdateUI) {
            mHasUpdateUI = false;
            updateKatamaryUI(mCurrentViewIndex);
        }

        // Only the shown tab's downloader and decoder are resumed; the others stay paused from
        // onPause.
        if (mDownloaders[mCurrentViewIndex] != null) {
            mDownloaders[mCurrentViewIndex].setPause(false);
        }
        // Resume decode
        if (mGroupHoders != null && mGroupHoders[mCurrentViewIndex] != null
            && mGroupHoders[mCurrentViewIndex].katamaryBitmap != null) {
            mGroupHoders[mCurrentViewIndex].katamaryBitmap.resumeDecoding();
        }
        // Runs only when Constants.FLAG_IS_RETURN_FROM_PLAYER_ACTIVITY is set; see
        // saveCurrentTimeLine.
        saveCurrentTimeLine();
    }

    /**(non-Javadoc)
     * @see com.symerel.photomoviecreator_core.activity.BaseActivity#onPause()
     */
    @Override
    protected final void onPause() {
        // Saves the shown tab and all three filter units, which initilize reads back in the next
        // onCreate.
        super.onPause();
        mIsPaused = true;
        mIsChangeOri = false;
        // Save the index of the group view in to shared preference
        PreferenceUtils.setFilterType(this, mCurrentViewIndex);
        // Save the current units of all filters
        PreferenceUtils.setFilterUnits(this, "date_unit",
            mGroupHoders[TERM_VIEW_INDEX].filterType.getCurrentUnit());
        PreferenceUtils.setFilterUnits(this, "album_unit",
            mGroupHoders[EVENT_VIEW_INDEX].filterType.getCurrentUnit());
        PreferenceUtils.setFilterUnits(this, "area_unit",
            mGroupHoders[LOCATION_VIEW_INDEX].filterType.getCurrentUnit());
        
        // Pause downloader threads and bitmap decoders
        for (int i = 0; i < mDownloaders.length; i++) 
        {
            if (mDownloaders[i] != null) 
            {
                mDownloaders[i].setPause(true);
            }
            
        }
        // Release media bitmaps caches
        
        for (int i = 0; i < mGroupHoders.length; i++) 
        {
            PhotoGroupHolder holder = mGroupHoders[i];
            // Every holder's bitmap cache is released while the activity is hidden.
            holder.katamaryBitmap.releaseCache();
            holder.katamaryBitmap.pauseDecoding();
        }
    }

    /**(non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    protected final void onStop() {
        super.onStop();
        // Send a broadcast after creating movie photos
        if (mFinishCreateMoviePhotos) {
            Intent intent = new Intent();
            intent.setAction(MOVIE_PHOTO_ACTION);
            sendBroadcast(intent);
            mFinishCreateMoviePhotos = false;
        }
    }

    /**(non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected final void onDestroy() {
        // Teardown order: receiver, threads, decoders, listeners, then cursors and lists. Threads
        // are stopped before the cursors they were given are closed.
        super.onDestroy();
        // Set forceground to false
        GroupActivity.sIsForeground = false;
        // Unregister receiver
        
        if (mUpdateUIReceiver != null) 
        {
            unregisterReceiver(mUpdateUIReceiver);
        }
        for (int i = 0; i < mDownloaders.length; i++) 
        {
            if (mDownloaders[i] != null)
            {
                mDownloaders[i].setPause(true);
                mDownloaders[i].setFinish(true);
            }
        }

        for (PhotoGroupHolder holder : mGroupHoders)
        {
            holder.katamaryBitmap.destroy();
        }
        // Clear view listeners
        mBtnTerm.setOnClickListener(null);
        mBtnEvent.setOnClickListener(null);
        mBtnLocation.setOnClickListener(null);
        
        mGvTerm.setOnItemClickListener(null);
        mGvTerm.setOnScrollListener(null);
        
        mGvEvent.setOnItemClickListener(null);
        mGvEvent.setOnScrollListener(null);
        
        mGvLocation.setOnItemClickListener(null);
        mGvLocation.setOnScrollListener(null);
        
        // Cursors are closed and lists cleared, then each slot is nulled.
        for (int i = 0; i < mGroupHoders.length; i++)  
        {
            if (mGroupHoders[i] != null)
            {
                if (mGroupHoders[i].cursor != null)
                {
                    mGroupHoders[i].cursor.close();
                    mGroupHoders[i].cursor = null;
                }
                if (mGroupHoders[i].katamaries != null)
                {
                    mGroupHoders[i].katamaries.clear();
                    mGroupHoders[i].katamaries = null;
                    
                }
                mGroupHoders[i] = null;
                
            }
        }
    }

    /**
     * Any stored tab value other than TERM or LOCATION styles the event button and leaves the unit
     * button labels unchanged.
     */
    private void initilize() 
    {
        // Restore current selected group index
        int currentFilter = PreferenceUtils.getFilterType(this);
        // Restore all filters units
        int[] units = PreferenceUtils.getFilterUnits(this, "date_unit",
            "album_unit", "area_unit");
        // Update UI
        switch (currentFilter) {
        case TERM_VIEW_INDEX:
            mBtnTerm.setBackgroundResource(R.drawable.group_01_select_left);
            mBtnTerm.setTextColor(Color.WHITE);
            mBtnDecreaseUnit.setText(getText(R.string.string_17));
            mBtnIncreaseUnit.setText(getText(R.string.string_18));
            break;
        case LOCATION_VIEW_INDEX:
            mBtnLocation.setBackgroundResource(R.drawable.group_01_select_right);
            mBtnLocation.setTextColor(Color.WHITE);
            mBtnDecreaseUnit.setText(getText(R.string.string_17_1));
            mBtnIncreaseUnit.setText(getText(R.string.string_18_1));
            break;
        default:
            mBtnEvent.setBackgroundResource(R.drawable.group_01_select_center);
            mBtnEvent.setTextColor(Color.WHITE);
            break;
        }
        // Create the holder for group holder, it will initialize and update
        // holder when the view has changed.
        mGroupHoders = new PhotoGroupHolder[] {
            new PhotoGroupHolder(TERM_VIEW_INDEX, mGvTerm, PhotoMovieApplication.mPiCsService
                .createFilter(this, 0, units[0])),
            new PhotoGroupHolder(EVENT_VIEW_INDEX, mGvEvent, PhotoMovieApplication.mPiCsService
                .createFilter(this, 2, units[1])),
            new PhotoGroupHolder(LOCATION_VIEW_INDEX, mGvLocation, PhotoMovieApplication.mPiCsService
                .createFilter(this, 1, units[2])),
        };

        // Hidden until a holder's setAdapter finds an empty or missing cursor.
        mTextNoPhoto.setVisibility(View.GONE);

        // Downloaders for each group
        mDownloaders = new KatamaryDownloader[3];
        // Matching the restored tab lets updateDownloadProcess resume its downloader directly once
        // it exists.
        mCurrentDownloadIndex = currentFilter;
        // Reset so that changeView treats the restored tab as new and loads it.
        mCurrentViewIndex = -1;
        changeView(currentFilter);
    }

    /**(non-Javadoc)
     * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public final void onConfigurationChanged(final Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);
        // Marks the change so that updateView restores the tab styling and seek bar on the newly
        // shown views.
        mIsChangeOri = true;
        updateView();

    }

    private void updateView() 
    {
        // Picks the landscape or portrait set of banners, buttons and seek bar and stores them in
        // the shared fields; listeners are attached to whichever set is now current.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            // landscape view
            mBannerLandView.setVisibility(View.VISIBLE);
            mBotBannerLandView.setVisibility(View.VISIBLE);
            mBannerPortView.setVisibility(View.GONE);
            mBotBannerPortView.setVisibility(View.GONE);
            mIsLanscape = true;
            titleBar = (TextView) findViewById(R.id.tv_mainTitlebar_land);
            mBtnTerm = (PMCButton)findViewById(R.id.pg_btn_term_land);
            mBtnEvent = (PMCButton)findViewById(R.id.pg_btn_event_land);
            mBtnLocation = (PMCButton)findViewById(R.id.pg_btn_location_land);
            mBtnDecreaseUnit = (PMCButton)findViewById(R.id.btnDecreaseUnit_land);
            mBtnIncreaseUnit = (PMCButton)findViewById(R.id.btnIncreaseUnit_land);
            
            mSbUnit = (SeekBar)findViewById(R.id.pg_sb_unit_land);
            mTvUnit = (TextView)findViewById(R.id.pg_tv_unit_land);
        }
        else 
        {
            // portrait view
            mBannerPortView.setVisibility(View.VISIBLE);
            mBotBannerPortView.setVisibility(View.VISIBLE);
            mBannerLandView.setVisibility(View.GONE);
            mBotBannerLandView.setVisibility(View.GONE);
            mIsLanscape = false;
            titleBar = (TextView) findViewById(R.id.tv_mainTitlebar_port);
		    mBtnTerm = (PMCButton)findViewById(R.id.pg_btn_term_port);
		    mBtnEvent = (PMCButton)findViewById(R.id.pg_btn_event_port);
		    mBtnLocation = (PMCButton)findViewById(R.id.pg_btn_location_port);
            mBtnDecreaseUnit = (PMCButton)findViewById(R.id.btnDecreaseUnit_port);
            mBtnIncreaseUnit = (PMCButton)findViewById(R.id.btnIncreaseUnit_port);
            
            mSbUnit = (SeekBar)findViewById(R.id.pg_sb_unit_port);
            mTvUnit = (TextView)findViewById(R.id.pg_tv_unit_port);
        }

        titleBar.setText(R.string.string_9);
        // Register listeners for the portrait and land views

        mBtnTerm.setOnClickListener(this); 
        mBtnEvent.setOnClickListener(this);
        mBtnLocation.setOnClickListener(this);
        // Register listeners to update slider unit
        mSbUnit.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
        {
            // The groups are rebuilt only when the finger lifts, not on every progress step.
            public void onStopTrackingTouch(SeekBar seekBar) {
            	GroupActivity.this.updateKatamaryUnit();
                
            }
       
            public void onStartTrackingTouch(SeekBar seekBar) {
                
            }
                    
            public void onProgressChanged(SeekBar seekBar, int progress,
            		boolean fromUser) {
                
            }
        });

        mBtnIncreaseUnit.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) 
        	{
        		// Progress stops at the maximum; updateKatamaryUnit is still called but returns
        		// early when the unit has not changed.
        		if (mSbUnit.getProgress() < mSbUnit.getMax()) 
        		{
        			mSbUnit.setProgress(mSbUnit.getProgress() + 1);
        		}
        		updateKatamaryUnit();
        	}
        });

        mBtnDecreaseUnit.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) 
        	{
        		// Progress stops at 0, with the same early return in updateKatamaryUnit.
        		if (mSbUnit.getProgress() > 0) 
        		{
        			mSbUnit.setProgress(mSbUnit.getProgress() - 1);
        		}
        		updateKatamaryUnit();
        	}
        });
        // Update keep the current state of the view
        if (mIsChangeOri) {
            // onClick restyles the new buttons; mCurrentViewIndex already equals the index, so
            // changeView only adjusts the bottom banner, and the seek bar is restored below.
            CommonUtils.logDebug(TAG, "updateView()..onClick is calling");
            switch (mCurrentViewIndex) {
            case TERM_VIEW_INDEX:
                onClick(mBtnTerm);
                break;
            case LOCATION_VIEW_INDEX:
                onClick(mBtnLocation);
                break;
            default:
                onClick(mBtnEvent);
                break;
            }
            PhotoGroupHolder holder = mGroupHoders[mCurrentViewIndex];
            // The seek bar counts from 0, e.g. a filter with 5 units gives a maximum of 4.
            mSbUnit.setMax(holder.filterType.getNumUnits() - 1);
            mSbUnit.setProgress(holder.filterType.getCurrentUnit());
            mTvUnit.setText(holder.filterType.getFilterName());
        }
    }

    /**
     * On a real tab change it resumes the chosen holder's decoder, releases and pauses the others,
     * then updates visibility and the seek bar. The groups are loaded if stale; otherwise the
     * downloader is resumed. The bottom banner is set on every call.
     */
    private void changeView(int index) 
    {
        if (index != mCurrentViewIndex) 
        {
            for (PhotoGroupHolder holder: mGroupHoders) 
            {
                if (holder.viewIndex == index) 
                {
                    // Visible count is last minus first plus 1, e.g. positions 0 to 8 give 9
                    // items.
                    int first = holder.gvContent.getFirstVisiblePosition();
                    int last = holder.gvContent.getLastVisiblePosition();
                    holder.katamaryBitmap.setVisibleItem(first, last - first + 1);
                    holder.katamaryBitmap.resumeDecoding();
                }
                else // Release physical memory the bitmap cache of other views
                {
                    holder.katamaryBitmap.releaseCache();
                    holder.katamaryBitmap.pauseDecoding();
                }
            }
            // Updated before updateDisplayView and the seek bar code, which both read the new
            // index.
            mCurrentViewIndex = index;
            // Update the view visibility
            for (int i = 0; i < mGroupHoders.length; i++) 
            {
                mGroupHoders[i].updateDisplayView(mCurrentViewIndex);
            }
            // Update unit seekbar
            PhotoGroupHolder holder = mGroupHoders[mCurrentViewIndex];
            mSbUnit.setMax(holder.filterType.getNumUnits() - 1);
            mSbUnit.setProgress(holder.filterType.getCurrentUnit());
            mTvUnit.setText(holder.filterType.getFilterName());
            // A stale tab is reloaded with the loading view; a loaded one only has its downloader
            // resumed.
            if (!holder.isKatamaryCreated) {
                holder.createKatamary(true);
            }
            else 
            {
                updateDownloadProcess(mCurrentViewIndex);
            }
        }
        
        // Hide or show panels contain unit
        if (index == EVENT_VIEW_INDEX) 
        {
            // The event tab has no unit control, so its bottom banner is hidden in the current
            // orientation.
            if (mIsLanscape) 
            {
                mBotBannerLandView.setVisibility(View.GONE);
            }
            else
            {
                mBotBannerPortView.setVisibility(View.GONE);
            }
        }
        else
        {
            if (mIsLanscape) {
                mBotBannerLandView.setVisibility(View.VISIBLE);
            }
            else
            {
                mBotBannerPortView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Resumes the given slot's downloader if it exists and is not finished; downloaders in other
     * slots are not changed here.
     */
    private void updateDownloadProcess(int newDownloadIndex)
    {
        // Special case for return to the screen: return and continute loading
        // at previous position
        if (newDownloadIndex == mCurrentDownloadIndex) 
        {
            KatamaryDownloader downloader = mDownloaders[newDownloadIndex];
            // Same slot as last time: the downloader simply continues from where it was paused.
            if (downloader != null && !downloader.isFinish() ) 
            {
                downloader.setPause(false);
                return;
            }
        }
        // Only one download running time
        for (int i = 0 ; i < mDownloaders.length; i ++) 
        {
            // The loop acts only on the slot equal to newDownloadIndex, and mCurrentDownloadIndex
            // changes only when that downloader is resumed.
            if (i != newDownloadIndex) 
            {
                continue;
            }
            KatamaryDownloader downloader = mDownloaders[i];
            if (downloader != null && !downloader.isFinish() ) 
            {
                downloader.setPause(false);
                mCurrentDownloadIndex = i;
                break;
            }
        }
    }
    

    @Override
    void releaseMemory()
    {
        
    }

    /**
     * Turns each shared Uri under "share_image" into a cursor. Content Uris are queried directly
     * and the file path is read from their DATA column. File Uris are looked up in MediaStore by
     * DATA equal to the path, first external storage and then internal if that returns null. Other
     * schemes give no path.
     */
    private ArrayList<Cursor>
        getSharedImageCursors(Intent intent)
    {
        ArrayList<Cursor> sharedImageCursors = new ArrayList<Cursor>();
        Bundle bundle = intent.getExtras();
        if (bundle.containsKey("share_image")) {
            ArrayList<Parcelable> parcebleList =
                bundle.getParcelableArrayList("share_image");
            for (Parcelable parcelable : parcebleList) {
                Uri uri = (Uri) parcelable;
                String scheme = uri.getScheme();
                ContentResolver cr = this.getContentResolver();
                Cursor cursor = null;
                String filePath = null;
                if (scheme.equals("content")) {
                    cursor = cr.query(uri, null, null, null, null);
                    filePath = getContentPath(cursor);
                } else if (scheme.equals("file")) {
                    String[] projection = new String[] {
                        "*"
                    };
                    String selection =
                        MediaStore.Images.Media.DATA + "=?";
                    String[] selectionArgs = new String[] {
                        String.valueOf(uri.getPath())
                    };
                    cursor =
                        cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            projection, selection, selectionArgs, null);
                    if (cursor == null) {
                        cursor =
                            cr.query(
                                MediaStore.Images.Media.INTERNAL_CONTENT_URI,
                                projection, selection, selectionArgs, null);
                    }
                    filePath = uri.getPath();
                }
                // A cursor is kept only if its path has an image extension, so entries with no
                // path are dropped.
                if (isImage(filePath)) {
                    sharedImageCursors.add(cursor);
                }
            }
        }
        return sharedImageCursors;
    }

    /**
     * Tests the extension of the part after the last '/', e.g. "/sdcard/DCIM/a.JPG" gives "a.JPG"
     * and true. A path with no '/' or only a leading '/' returns false, and mixed case such as
     * "Jpg" is not matched.
     */
    private boolean isImage(String filePath)
    {
        if (filePath != null) {
            String name = filePath;
            int posName = name.lastIndexOf('/');
            if (posName > 0) {
                name = filePath.substring(posName + 1);
                if (name.endsWith("jpg") || name.endsWith("gif")
                    || name.endsWith("jpeg") || name.endsWith("JPEG")
                    || name.endsWith("bmp") || name.endsWith("png")
                    || name.endsWith("webp") || name.endsWith("JPG")
                    || name.endsWith("BMP") || name.endsWith("GIF")
                    || name.endsWith("PNG") || name.endsWith("WEBP")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads the DATA column of the first row; the result is null for a null or empty cursor or
     * when the column is missing.
     */
    private String getContentPath(Cursor cursor)
    {
        String filePath = null;

        if (cursor != null) {

            try {
                if (cursor.moveToFirst()) {

                    int dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    if (dataIndex >= 0) {
                        filePath = cursor.getString(dataIndex);
                    }
                }
            } catch (Throwable e) {
                throw e;
            }
        }
        return filePath;
    }

    /**
     * The group is named with the current date as two-digit day, two-digit month and four-digit
     * year. It passes 0 and size minus 1, e.g. 3 cursors give 0 and 2, and an empty list gives 0
     * and -1.
     */
    private Katamary createSharedKatamary(ArrayList<Cursor> shareImageCursors) {
        long currentTime = System.currentTimeMillis();
        Date date = new Date(currentTime);
        DateFormat fmt = new SimpleDateFormat("dd/MM/yyyy");
        String strCurrentTime = fmt.format(date);

        Katamary katamary = new Katamary(strCurrentTime, 0, shareImageCursors.size() -1, null);
        return katamary;
    }

    /**
     * Starts the player, queues the shared movie and finishes this activity straight away. The
     * listener's broadcast carries share_intent_string set to true.
     */
    private void createSharedMovie(final Katamary katamary, final ArrayList<Cursor> sharedImageCursors) {
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra(Constants.KATAMARY_NAME, katamary.getName());
        startActivity(intent);
        PhotoMovieApplication.mPiCsService.createSharedMoviePhoto(
                sharedImageCursors, katamary,
            new AsyncTaskListener() {
                @Override
                public void onNotify(Result result) {
                    Intent intent = new Intent();
                    intent.setAction(MOVIE_PHOTO_ACTION);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("share_intent_string", true);
                    intent.putExtras(bundle);
                    sendBroadcast(intent);
                    mFinishCreateMoviePhotos = true;
                }
            });
        finish();
    }
    
    /**
     * Local media sync runs on every resume; the Picasa sync runs only when an account is stored
     * in preferences.
     */
    private void startSyncData() 
    {
        PhotoMovieApplication.mPiCsService.performSyncLocal();
        //sync picasa
        if (PreferenceUtils.getPicasaAccount(getBaseContext()) != null) {
            PhotoMovieApplication.mPiCsService.performSyncPicasa(PreferenceUtils.getPicasaAccount(getBaseContext()));
        }
    }
    /**
     * Shows a progress dialog and saves the timeline. On completion the saved data is cleared, the
     * dialog closed and a toast shown with the movie title. The flag is cleared right after the
     * call rather than in the callback, so a second resume before completion does not start
     * another save.
     */
    private void saveCurrentTimeLine() {
        if (Constants.FLAG_IS_RETURN_FROM_PLAYER_ACTIVITY) {
            final MovieUploader movieUploader = MovieUploader.getInstance(getApplicationContext());
            showProgressDialog(this, R.string.MSG_010);
            // The toast is built with empty text up front and filled in by the callback.
            final Toast toastMessage = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_LONG);
            final String msg = Constants.RETURN_FROM_PLAYER_ACTIVITY_MOVIE_TITLE + " " + getText(R.string.string_166);
            movieUploader.saveTimeline(false, new MovieUploader.SaveTimeLineListener() {
                
                @Override
                public void onSaveTimeLineComplele() {
                    movieUploader.clearSavedTimelineData();
                    cancelProgressDialog();
                    toastMessage.setText(msg);
                    toastMessage.show();
                }
            });
            
            Constants.FLAG_IS_RETURN_FROM_PLAYER_ACTIVITY = false;
        }
    }
}
