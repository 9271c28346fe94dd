/*
 * Lets the user review the photos of the current movie. They can edit each caption, choose which
 * photos are used up to a limit passed in the launching intent, drag rows to reorder them, and
 * shuffle or sort by date with an animated transition. On creation the photos are read from a
 * cursor into mPhotos and wrapped in mItems for the list adapter. A downloader fills mLocalPaths
 * with thumbnail paths and reports each finished position to onFinishDownload, which redraws that
 * row if it is visible. Edits set mIsModified, and the OK button renumbers the photos in list
 * order, saves them through the application service and returns RESULT_OK only when something
 * changed. The shuffle and date buttons share one confirmation dialog and the mIsShuffled guard.
 */
package com.symerel.photomoviecreator_core.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.adapter.PiCsAdapter;
import com.symerel.photomoviecreator_core.application.PhotoMovieApplication;
import com.symerel.photomoviecreator_core.downloader.DownloadListener;
import com.symerel.photomoviecreator_core.downloader.ListPublicMovieDownloader;
import com.symerel.photomoviecreator_core.downloader.PhotoMovieDownloader;
import com.symerel.photomoviecreator_core.engine.RenderingEngine;
import com.symerel.photomoviecreator_core.models.ArrayListPhotoMovieData;
import com.symerel.photomoviecreator_core.models.ListData;
import com.symerel.photomoviecreator_core.models.Photo;
import com.symerel.photomoviecreator_core.utils.CommonUtils;
import com.symerel.photomoviecreator_core.view.DragDropListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

/**
 * <p>
 * This class is to display details of a photomovie in a list.
 * </p>
 */

public class EditCaptionActivity extends BaseActivity implements
        DownloadListener {

    /**
     * Log tag used by every CommonUtils log call here, including those from the adapter and the
     * animation listeners.
     */
    private static final String TAG = "EditCaptionActivity";

    /**
     * Cursor over the movie's photos; initilize copies every row into mPhotos and closes it right
     * away, so it is not read afterwards.
     */
    private Cursor mCursorPhoto;

    /**
     * Set to null in onPause and replaced by a new downloader in onRestart, which is why the
     * scroll listener checks it for null before use.
     */
    private PhotoMovieDownloader mDownloader;

    private EditCaptionAdapter mAdapter;

    /**
     * List data shown by the adapter; the caption, selection status, thumbnail path and date are
     * read from it by position, and it receives mPhotos through setContent.
     */
    private ArrayListPhotoMovieData mItems;

    /**
     * Local thumbnail path per list position, seeded with empty strings and filled by the
     * downloader; shuffleRandom moves its entries together with mPhotos so index i still belongs
     * to photo i.
     */
    private ArrayList<String> mLocalPaths;

    /**
     * Photos as read from the cursor; their order in this list is the order saved when OK is
     * pressed.
     */
    private ArrayList<Photo> mPhotos;

    private DragDropListView mLvPhotos;

    /**
     * Shows the selection counter as "selected/limit", for example "3/10".
     */
    private TextView mPermitPhoto;

    // the number of photos will be shown in the movie
    private int mPhotosUsedNum;

    // the number of photos currently selected
    private int mPhotosUsingNum;

    /**
     * Each half of the shuffle transition lasts 2000 ms, so the out and in halves together take
     * about four seconds.
     */
    private static final long ANIMATION_OUT_DURATION = 2000;

    private static final long ANIMATION_IN_DURATION = 2000;

    private Button mBtnShuffle;

    private Button mBtnOrderByDate;

    private Button mBtnOk;

    /**
     * Set on the first OK tap so a second tap before finish() takes effect cannot save twice.
     */
    private boolean mIsOkClicked = false;

    /**
     * One builder shared by the shuffle and date buttons; each tap replaces its positive button
     * and cancel listener before showing it, so the dialog runs the action of the button tapped
     * last.
     */
    private AlertDialog.Builder mConfirmDialog = null;

    /**
     * Overlay shown while a reorder is waiting for confirmation or animating.
     */
    private View mShuffleView;

    /**
     * True from a shuffle or date tap until the dialog is refused or cancelled, or the
     * in-animation ends; while it is true both buttons ignore taps.
     */
    private boolean mIsShuffled;

    /**
     * Per-position flags handed to the downloader, all false at start; nothing else in this class
     * reads them.
     */
    private ArrayList<Boolean> mStatus;

    /**
     * Set by caption edits, selection toggles, drops and shuffle or date taps, and never reset; it
     * decides whether OK reports RESULT_OK.
     */
    boolean mIsModified = false;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets PlayerActivity's static flag each time this screen is created; nothing here clears
        // it.
        PlayerActivity.mIsFromEditMode = true;
        // requestWindowFeature has to run before setContentView, which is why it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.photo_caption);

        mIsShuffled = false;
        mConfirmDialog = new AlertDialog.Builder(this);
        // The negative button is bound once here; it clears the pending state and hides the
        // overlay, the same way the cancel listeners do.
        mConfirmDialog.setNegativeButton(R.string.string_22,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mIsShuffled = false;
                        mShuffleView.setVisibility(View.GONE);
                        dialog.cancel();

                    }
                });
        mConfirmDialog.setMessage(getText(R.string.UI_MSG_03_1));

        Intent intent = getIntent();
        // Maximum number of photos that can be selected; it defaults to 0 when the extra is
        // absent.
        mPhotosUsedNum = intent.getIntExtra("number photos", 0);
        // get UI
        mLvPhotos = (DragDropListView) findViewById(R.id.lv_photos);
        mBtnOrderByDate = (Button) findViewById(R.id.cap_btn_order_by_date);
        mBtnShuffle = (Button) findViewById(R.id.cap_btn_shuffle);
        mBtnOk = (Button) findViewById(R.id.btn_done);
        mPermitPhoto = (TextView) findViewById(R.id.permitPhotoNum);
        mShuffleView = findViewById(R.id.cap_shuffle_view);
        mShuffleView.setVisibility(View.GONE);
        mPhotos = new ArrayList<Photo>();
        mItems = new ArrayListPhotoMovieData();

        mBtnShuffle.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Ignored while a reorder is pending or animating. The edit is marked modified
                // before the dialog is answered, so cancelling still leaves mIsModified true.
                if (!mIsShuffled) {
                    if (!mIsModified) {
                        mIsModified = true;
                    }
                    mIsShuffled = true;
                    mShuffleView.setVisibility(View.VISIBLE);
                    // The confirmed shuffle does not hide the overlay itself; the end listener of
                    // the in-animation does that.
                    mConfirmDialog.setPositiveButton(R.string.string_21,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    shuffleRandom();
                                }
                            });

                    // Cancelling the dialog resets the same state as the negative button, so the
                    // buttons work again.
                    mConfirmDialog
                            .setOnCancelListener(new OnCancelListener() {

                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    mIsShuffled = false;
                                    mShuffleView.setVisibility(View.GONE);

                                }
                            });
                    mConfirmDialog.show();
                }
            }

        });

        mBtnOrderByDate.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Same guard and dialog flow as the shuffle button, but the confirmed action sorts
                // the photos by date.
                if (!mIsShuffled) {
                    if (!mIsModified) {
                        mIsModified = true;
                    }
                    mIsShuffled = true;
                    mShuffleView.setVisibility(View.VISIBLE);
                    mConfirmDialog.setPositiveButton(R.string.string_21,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    shuffleByCreateDate();
                                }
                            });

                    mConfirmDialog
                            .setOnCancelListener(new OnCancelListener() {

                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    mIsShuffled = false;
                                    mShuffleView.setVisibility(View.GONE);

                                }
                            });
                    mConfirmDialog.show();
                }

            }

        });

        mBtnOk.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // this flag to avoid user click on OK button two times.
                if (!mIsOkClicked) {
                    mIsOkClicked = true;
                    // If user didn't check any photos in caption screen,
                    // choose random photos sort by date.
                    boolean isUncheckAll = true;
                    // A status of 1 in mItems means selected; the scan stops at the first selected
                    // photo.
                    for (int i = 0; i < mItems.getNumberItems(); i++) {
                        if (mItems.getStatus(i) == 1) {
                            isUncheckAll = false;
                            break;
                        }
                    }
                    if (isUncheckAll) {
                        selectRandomPhotoSortByDate();
                    }

                    // Renumbers the photos 0, 1, 2... in their current list order, so [C, A, B]
                    // saves C as 0, A as 1 and B as 2; the order numbers read from the cursor are
                    // overwritten.
                    int orderNumber = 0;
                    for (int i = 0; i < mPhotos.size(); i++) {
                        mPhotos.get(i).setOrderNumber(orderNumber);
                        orderNumber++;
                    }
                    // Update movie photo
                    PhotoMovieApplication.mPiCsService.updateMoviePhoto(mPhotos,
                            false);

                    // Only a changed edit reports back. Otherwise no result is set and the caller
                    // receives the activity default, RESULT_CANCELED.
                    if (mIsModified) {
                        RenderingEngine.mIsPlaying = true;
                        Intent data = new Intent();
                        data.putExtra("edit_caption", mIsModified);
                        setResult(RESULT_OK, data);
                    }
                    finish();
                }
            }

            // Selects photos when the user left all of them unselected. If the limit covers the
            // whole list, every photo is selected; otherwise it marks mPhotosUsedNum distinct
            // random indices, rejecting repeats, and then sorts mPhotos by publish date. For
            // example, with 5 photos and a limit of 2, the draws 3, 3, 0 reject the second 3 and
            // mark indices 3 and 0.
            private void selectRandomPhotoSortByDate() {
                // This function will be called when you clicked on OK button
                // and there is no any photo is selected in the caption screen.
                Random random = new Random();
                int rand = -1;
                ArrayList<Integer> listSelected = new ArrayList<Integer>();
                // Make random until reach enough mPhotosUsedNum
                boolean loop = true;

                // For example, a limit of 10 with 6 photos marks all 6.
                if (mPhotosUsedNum >= mItems.getNumberItems()) {
                    for (int i = 0; i < mItems.getNumberItems(); i++) {
                        mItems.setStatus(1, i);
                    }
                } else {
                    for (int i = 0; i < mPhotosUsedNum; i++) {
                        // Draws again until the index is not yet in listSelected; loop is set back
                        // to true after each pick so the next photo also draws. The check unboxes
                        // the stored Integer before comparing it to rand.
                        while (loop) {
                            loop = false;
                            rand = random.nextInt(mPhotos.size());
                            if (listSelected.size() > 0) {
                                for (int j = 0; j < listSelected.size(); j++) {
                                    if (listSelected.get(j) == rand) {
                                        loop = true;
                                        break;
                                    }
                                }
                            }
                        }
                        // Statuses are set by index before the sort below, so they refer to
                        // positions in the list as it was before sorting.
                        mItems.setStatus(1, rand);
                        listSelected.add(rand);
                        loop = true;
                    }
                }
                // for sort by date
                Collections.sort(mPhotos, new Comparator<Photo>() {

                    @Override
                    public int compare(Photo object1, Photo object2) {

                        // Ascending by the publish date's own compareTo; Collections.sort is
                        // stable, so photos with equal dates keep their relative order.
                        return object1.getPublishDate().compareTo(
                                object2.getPublishDate());
                    }
                });

            }
        });

        // init list
        initilize();

        // On every scroll the downloader gets the first visible position and the adapter's total
        // item count.
        mLvPhotos.setOnScrollListener(new OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {

                // The downloader is null between onPause and onRestart.
                if (mDownloader != null && mLvPhotos != null) {
                    mDownloader.setVisiblePos(
                            mLvPhotos.getFirstVisiblePosition(),
                            mLvPhotos.getCount());
                }

            }
        });

    }

    /**
     * Builds one Photo per cursor row and appends it to mPhotos, so mPhotos keeps the cursor's row
     * order. Column indexes are looked up once, before the loop rather than for each row.
     */
    private void convertCursorToPhoto(Cursor cursor) {

        int contentIdindex = cursor.getColumnIndex("content_id");
        int thumbnailIndex = cursor.getColumnIndex("thumbnail_url");
        int orginalIndex = cursor.getColumnIndex("orginal_url");
        int localContentIndex = cursor.getColumnIndex("local_content");
        int positionIndex = cursor.getColumnIndex("position");
        int orientationIndex = cursor.getColumnIndex("orientation");
        int captionIndex = cursor.getColumnIndex("caption");
        int selectedIndex = cursor.getColumnIndex("selected");
        int puclicLevelIndex = cursor.getColumnIndex("public_level");
        int dateCreatedIndex = cursor.getColumnIndex("date_created");

        for (int i = 0; i < cursor.getCount(); i++) {

            Photo photo = new Photo();
            // Moving to each index directly means the cursor's starting position does not matter.
            cursor.moveToPosition(i);
            // String.valueOf turns a null content_id into the text "null" rather than null.
            photo.setId(String.valueOf(cursor.getString(contentIdindex)));
            photo.setThumbnail(cursor.getString(thumbnailIndex));
            photo.setContent(cursor.getString(orginalIndex));
            photo.setLocalContent(cursor.getString(localContentIndex));
            photo.setOrderNumber(cursor.getInt(positionIndex));
            photo.setCaption(cursor.getString(captionIndex));
            photo.setSelected(cursor.getInt(selectedIndex));
            photo.setPublicLevel(cursor.getString(puclicLevelIndex));
            photo.setPublishDate(cursor.getString(dateCreatedIndex));
            photo.setOrientation(cursor.getInt(orientationIndex));
            mPhotos.add(photo);
        }
    }

    /**
     * Adapter showing the movie's photos with their editable captions.
     */
    private class EditCaptionAdapter extends PiCsAdapter {

        private static final int IMAGE_THUMB_SIZE = 64;

        /**
         * An alpha of 150 out of 255 grays out unselected thumbnails; 255 keeps selected ones
         * fully opaque.
         */
        private static final int GRAY_OUT_ALPHA_COLOR = 150;

        private static final int ORIGINAL_ALPHA_COLOR = 255;

        private Bitmap mDefault = null;

        public EditCaptionAdapter(Context context, ListData items,
                ArrayList<String> localPaths) {
            super(context, items, localPaths);
            // The placeholder is decoded once for each adapter and reused for every row that has
            // no thumbnail or an unreadable one.
            mDefault = BitmapFactory.decodeResource(mContext.getResources(),
                    R.drawable.unknow_photo);
        }

        /**
         * Redraws one row in place without rebinding the whole list. The child index is the
         * adapter position minus the first visible position: position 7 with 5 first visible is
         * child 2. An off-screen row gives null and is skipped.
         */
        public void updateView(int pos) {
            View view = mLvPhotos.getChildAt(pos
                    - mLvPhotos.getFirstVisiblePosition());
            if (view != null) {
                ViewHolder updatedHolder = (ViewHolder) view.getTag();
                // Uses the thumbnail path stored on mPhotos, which onFinishDownload fills just
                // before calling this.
                setBitmapView(updatedHolder.ivPhoto,
                        mPhotos.get(pos).getLocalThumbnail(), mDefault, pos);
                updatedHolder.edCaption.setText(mItems.getCaption(pos));
                // Same selected and unselected styling as getView, so a redrawn row matches a
                // freshly bound one.
                if (mItems.getStatus(pos) == 1) {
                    updatedHolder.ivPhoto.setAlpha(ORIGINAL_ALPHA_COLOR);
                    updatedHolder.ivPhoto.setBackgroundColor(Color.WHITE);
                    updatedHolder.checkBox.setVisibility(View.VISIBLE);
                } else {
                    updatedHolder.checkBox.setVisibility(View.GONE);
                    updatedHolder.ivPhoto.setAlpha(GRAY_OUT_ALPHA_COLOR);
                    updatedHolder.ivPhoto.setBackgroundColor(Color.GRAY);
                }
            }
        }

        /**
         * Binds a row using the ViewHolder pattern: new rows are inflated once and their child
         * views cached, recycled rows are reused, and each call rebinds the position-dependent
         * listener, thumbnail, date, caption and selection styling.
         */
        @Override
        public final View getView(final int position, View convertView,
                ViewGroup parent) {

            final ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.photo_caption_item,
                        null);
                holder.frPhotoArea = (FrameLayout) convertView
                        .findViewById(R.id.fr_photoArea);
                holder.checkBox = convertView.findViewById(R.id.v_checkbox);
                holder.ivPhoto = (ImageView) convertView
                        .findViewById(R.id.cap_iv_photo);
                holder.tvDateTaken = (TextView) convertView
                        .findViewById(R.id.cap_tv_date_taken);
                holder.edCaption = (EditText) convertView
                        .findViewById(R.id.cap_ed_caption);

                final ViewHolder currentHolder = holder;

                // One watcher is attached for the lifetime of the inflated row; it reads
                // currentHolder.ref when the text changes, so after the row is recycled it writes
                // to the position currently bound to it.
                holder.edCaption.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void afterTextChanged(Editable s) {
                        CommonUtils.logDebug(TAG,
                                "Edit caption afterTextChanged");
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s,
                            int start,
                            int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start,
                            int before, int count) {

                        // Writing only when the text differs makes the caption set during binding
                        // a no-op, so rebinding a row neither changes mItems nor marks the edit
                        // modified.
                        if (!TextUtils.equals(
                                mItems.getCaption(currentHolder.ref),
                                s.toString())) {
                            mItems.setCaption(s.toString(),
                                    currentHolder.ref);
                            if (!mIsModified) {
                                mIsModified = true;
                            }
                        }
                    }

                });
                // Attach the holder to the view object so it can be recovered
                // next time this is passed to getView
                convertView.setTag(holder);
            } else {
                // Just cast our convertView's Tag object to a ViewHolder so we
                // have access to its fields again
                holder = (ViewHolder) convertView.getTag();
            }
            // ref has to be updated before the caption is set below; otherwise the watcher would
            // copy the new row's caption into the previously bound position.
            holder.ref = position;

            final ViewHolder currentHolder = holder;

            // A new listener is created on every bind so it captures this row's position.
            holder.frPhotoArea.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    CommonUtils.logDebug(TAG,
                            "Position is checked is " + position);

                    // Blocks selecting once the limit is reached: at "10/10", tapping an
                    // unselected photo does nothing, while tapping a selected one drops the count
                    // to "9/10". The current state is read from mPhotos, and the new state is
                    // written through getItem, which reads from mItems.
                    if (!((mPhotosUsingNum == mPhotosUsedNum) && (mPhotos
                            .get(position).getSelected() == 0))) {
                        if (!mIsModified) {
                            mIsModified = true;
                        }
                        if (mPhotos.get(position).getSelected() == 1) {
                            getItem(position).setSelected(0);
                            currentHolder.checkBox.setVisibility(View.GONE);

                            currentHolder.ivPhoto
                                    .setAlpha(GRAY_OUT_ALPHA_COLOR);
                            currentHolder.ivPhoto.setBackgroundColor(Color.GRAY);
                            mPhotosUsingNum--;
                            mPermitPhoto.setText(mPhotosUsingNum + "/"
                                    + mPhotosUsedNum);

                        } else {
                            getItem(position).setSelected(1);
                            currentHolder.checkBox.setVisibility(View.VISIBLE);
                            currentHolder.ivPhoto.setAlpha(ORIGINAL_ALPHA_COLOR);
                            currentHolder.ivPhoto.setBackgroundColor(Color.WHITE);
                            mPhotosUsingNum++;
                            mPermitPhoto.setText(mPhotosUsingNum + "/"
                                    + mPhotosUsedNum);
                        }

                    }
                }
            });
            setBitmapView(holder.ivPhoto, mItems.getLocalThumb(position),
                    mDefault, position);

            // A device language of "ja" sets isJapan, which formatDateTaken receives along with
            // the date.
            String userLanguage = mContext.getResources().getConfiguration().locale
                    .getLanguage();
            Boolean isJapan = false;
            if ("ja".equals(userLanguage)) {
                isJapan = true;
            }
            holder.tvDateTaken.setText(CommonUtils.formatDateTaken(mContext,
                    mItems.getDateCreated(position), isJapan));

            // Setting the caption fires the watcher above; see why ref is set first.
            holder.edCaption.setText(mItems.getCaption(position));

            if (mItems.getStatus(position) == 1) {
                holder.ivPhoto.setAlpha(ORIGINAL_ALPHA_COLOR);
                holder.ivPhoto.setBackgroundColor(Color.WHITE);
                holder.checkBox.setVisibility(View.VISIBLE);
            } else {
                holder.checkBox.setVisibility(View.GONE);
                holder.ivPhoto.setAlpha(GRAY_OUT_ALPHA_COLOR);
                holder.ivPhoto.setBackgroundColor(Color.GRAY);
            }

            return convertView;
        }

        /**
         * Returning false keeps the rows themselves from being selected or clicked in the list;
         * taps reach only the photo area and caption field listeners.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        /**
         * Shows the placeholder in three cases: the path is empty, the file cannot be decoded and
         * decodeFile returns null, or decoding throws OutOfMemoryError. The file is decoded at
         * full size, with no sampling.
         */
        private void setBitmapView(ImageView item, String localPath,
                Bitmap defaultBitmap,
                int position) {
            if (TextUtils.isEmpty(localPath)) {
                item.setImageBitmap(defaultBitmap);
            } else {
                try {
                    Bitmap bmSource = BitmapFactory.decodeFile(localPath);
                    if (bmSource != null) {
                        item.setImageBitmap(bmSource);
                    } else {
                        item.setImageBitmap(defaultBitmap);
                    }
                } catch (OutOfMemoryError e) {
                    CommonUtils.logError(TAG,
                            "Out off memory when decode large image");

                    item.setImageBitmap(defaultBitmap);
                }
            }
        }

        @Override
        public void freeMemoryView(View convertView) {

        }

        @Override
        public Photo getItem(int position) {
            // Items stored in mItems must be Photo objects, or this cast throws
            // ClassCastException.
            return (Photo) mItems.getItem(position);
        }

        public final void remove(int position) {
            mItems.remove(position);
        }

        public final void insert(Photo photo, int to) {
            mItems.setItem(photo, to);
        }
    }

    /**
     * Cached child views of one row, stored as the row's tag.
     */
    private class ViewHolder {

        protected View checkBox;

        protected ImageView ivPhoto;

        protected FrameLayout frPhotoArea;

        protected TextView tvDateTaken;

        protected EditText edCaption;

        // position of the item currently bound to this holder
        protected int ref;

    }

    /**
     * Shuffles by repeatedly taking a random index from what is left of mPhotos and moving that
     * photo, with the path at the same index, into new lists. For example, with [A,B,C] and
     * [a,b,c], a draw of 1 moves B and b, leaving [A,C] and [a,c]. It then animates each visible
     * row.
     */
    private void shuffleRandom() {

        ArrayList<Photo> shufflePhotos = new ArrayList<Photo>();
        ArrayList<String> shufflePaths = new ArrayList<String>();
        Random random = new Random();
        int rand;
        while (mPhotos.size() > 0) {
            if (mPhotos.size() > 0) {
                rand = random.nextInt(mPhotos.size());
                shufflePhotos.add(mPhotos.get(rand));
                mPhotos.remove(rand);
                // Taking the path at the same index keeps each photo paired with its downloaded
                // thumbnail path.
                shufflePaths.add(mLocalPaths.get(rand));
                mLocalPaths.remove(rand);
            }
        }

        // Refills the existing list objects instead of assigning new ones, so anything holding a
        // reference to them sees the new order.
        for (int i = 0; i < shufflePhotos.size(); i++) {
            mPhotos.add(shufflePhotos.get(i));
            mLocalPaths.add(shufflePaths.get(i));
        }

        int count = 0;
        // i walks adapter positions while count walks child indexes from 0; positions 4 to 7 map
        // to children 0 to 3. Each visible row runs its own animation and calls
        // notifyDataSetChanged when its out-half ends.
        for (int i = mLvPhotos.getFirstVisiblePosition(); i <= mLvPhotos
                .getLastVisiblePosition(); i++) {
            if (mLvPhotos.getChildAt(count) != null) {
                showAnimation(mLvPhotos.getChildAt(count));
            }
            count++;
        }
    }

    /**
     * Sorts mPhotos in place, ascending by publish date, logs the elapsed milliseconds, and then
     * animates the whole list as one view.
     */
    private void shuffleByCreateDate() {

        long startSort = System.currentTimeMillis();
        Collections.sort(mPhotos, new Comparator<Photo>() {

            @Override
            public int compare(Photo object1, Photo object2) {

                return object1.getPublishDate().compareTo(
                        object2.getPublishDate());
            }
        });

        long endSort = System.currentTimeMillis();

        CommonUtils.logDebug(TAG, " Total time for ordering by date = "
                + (endSort - startSort));
        showAnimation(mLvPhotos);
    }

    /**
     * Runs a random out-animation, then a random in-animation. The adapter is refreshed between
     * the two halves, so the new order appears as the view animates back in. Both sets are built
     * fresh for each call.
     */
    private void showAnimation(final View view) {

        final AnimationSet asTemp1 = (AnimationSet) createOutAnimation();
        final AnimationSet asTemp2 = (AnimationSet) createInAnimation();

        asTemp1.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The view is redrawn with the new data while it is still transformed, and the
                // in-half starts from there.
                mAdapter.notifyDataSetChanged();
                view.startAnimation(asTemp2);
            }
        });

        asTemp2.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                CommonUtils
                        .logDebug(TAG, "End shuffle");
                // The end of the in-half releases the guard and hides the overlay; when several
                // rows animate, the first one to finish does this.
                mIsShuffled = false;
                mShuffleView.setVisibility(View.GONE);

            }
        });

        view.startAnimation(asTemp1);
    }

    /**
     * Builds a 2000 ms set that brings the view back from a random state: fading from transparent,
     * growing from zero size, sliding in from a random offset and turning back from a random
     * angle.
     */
    private Animation createInAnimation() {

        // Passing true makes the child animations share the set's interpolator.
        AnimationSet setInAnimations = new AnimationSet(true);
        // Random
        Random random = new Random();
        Animation alpha, scale, translate, rotate;

        alpha = new AlphaAnimation(0.0f, 1.0f);
        // Scales from zero around the default pivot, which is the top-left corner.
        scale = new ScaleAnimation(0, 1, 0, 1);

        // Starts at a random fraction of the parent's width across and a random fraction of the
        // view's own height down, and ends at its normal place.
        translate = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
                random.nextFloat(), Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_SELF, random.nextFloat(),
                Animation.RELATIVE_TO_PARENT, 0.0f);

        // nextInt(360) gives 0 to 359 and nextBoolean picks the sign; true and 120 give -120
        // degrees.
        float fromDegress = random.nextBoolean() ? -random.nextInt(360) : random
                .nextInt(360);
        // The rotation pivot is a random point within the view.
        rotate = new RotateAnimation(fromDegress, 0f, Animation.RELATIVE_TO_SELF,
                random.nextFloat(), Animation.RELATIVE_TO_SELF,
                random.nextFloat());
        alpha.setDuration(ANIMATION_IN_DURATION);
        scale.setDuration(ANIMATION_IN_DURATION);
        translate.setDuration(ANIMATION_IN_DURATION);
        rotate.setDuration(ANIMATION_IN_DURATION);

        setInAnimations.addAnimation(alpha);
        setInAnimations.addAnimation(scale);
        setInAnimations.addAnimation(translate);
        setInAnimations.addAnimation(rotate);
        return setInAnimations;
    }

    /**
     * Mirror of createInAnimation: from the normal state it turns to a random angle around a
     * random pivot, fades to a random alpha, shrinks to random fractions on each axis and slides
     * to a random offset. The set does not keep its end state, so the view returns to normal
     * before the in-half starts.
     */
    private Animation createOutAnimation() {
        AnimationSet setOutAnimations = new AnimationSet(true);
        Random random = new Random();
        float toDegress = random.nextBoolean() ? -random.nextInt(360) : random
                .nextInt(360);
        Animation scale, translate, rotate, alpha;
        rotate = new RotateAnimation(0f, toDegress, Animation.RELATIVE_TO_SELF,
                random.nextFloat(), Animation.RELATIVE_TO_SELF,
                random.nextFloat());
        // nextFloat lies in [0, 1), so the view never becomes more opaque than it started.
        alpha = new AlphaAnimation(1.0f, random.nextFloat());
        scale = new ScaleAnimation(1, random.nextFloat(), 1, random.nextFloat());
        // The target offsets are random fractions of the parent's width and height.
        translate = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, random.nextFloat(),
                Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_PARENT, random.nextFloat());
        rotate.setDuration(ANIMATION_OUT_DURATION);
        scale.setDuration(ANIMATION_OUT_DURATION);
        translate.setDuration(ANIMATION_OUT_DURATION);
        alpha.setDuration(ANIMATION_OUT_DURATION);

        setOutAnimations.addAnimation(alpha);
        setOutAnimations.addAnimation(scale);
        setOutAnimations.addAnimation(translate);
        setOutAnimations.addAnimation(rotate);

        return setOutAnimations;
    }

    @Override
    public void onFinishDownload(ListPublicMovieDownloader.DownloadResult listPublicMovie) {

    }

    /**
     * Initilize view
     */
    private void initilize() {
        // Get all photos in SQLite
        mCursorPhoto = PhotoMovieApplication.mPiCsService.getMoviePhoto(true);
        // If have no photo, mCursorPhoto is null
        if (mCursorPhoto != null && !mCursorPhoto.isClosed()) {
            // Set divider empty after don't have shadow of second item
            if (mCursorPhoto.getCount() == 1) {
                // The existing comment is about a single row: with only one row, no divider is
                // drawn.
                mLvPhotos.setDivider(null);
            }

            convertCursorToPhoto(mCursorPhoto);
            mItems.setContent(mPhotos);
            // The count is read before the cursor is closed, because a closed cursor cannot be
            // queried.
            int count = mCursorPhoto.getCount();
            mCursorPhoto.close();
            // One empty path and one false flag per photo; an empty path makes setBitmapView show
            // the placeholder until the downloader fills it in.
            mLocalPaths = new ArrayList<String>();
            mStatus = new ArrayList<Boolean>();

            for (int i = 0; i < count; i++) {
                mLocalPaths.add("");
                mStatus.add(false);
            }

            mAdapter = new EditCaptionAdapter(this, mItems, mLocalPaths);
            mLvPhotos.setAdapter(mAdapter);
            mLvPhotos.setDropListener(mOnDrop);

            // mPhotosUsingNum starts at 0 and initilize runs only once, from onCreate, so the
            // count starts from the cursor's selected rows.
            for (int i = 0; i < mPhotos.size(); i++) {
                if (mPhotos.get(i).getSelected() == 1) {
                    mPhotosUsingNum += 1;
                }
            }
            mPermitPhoto.setText(mPhotosUsingNum + "/" + mPhotosUsedNum);

            // With zero or one photo, reordering changes nothing, so both buttons are hidden;
            // INVISIBLE keeps their layout space.
            if (mPhotos == null || mPhotos.size() <= 1) {
                mBtnOrderByDate.setVisibility(View.INVISIBLE);
                mBtnShuffle.setVisibility(View.INVISIBLE);
            }
            executeDownloader();
        }
    }

    @Override
    void releaseMemory() {
    }

    /**
     * Creates a downloader over the shared mItems, mLocalPaths and mStatus, with this activity as
     * listener, copies each known path onto its photo, and starts it. On the first run the paths
     * are empty; after onRestart they hold whatever was already downloaded. mPhotos is indexed by
     * the length of mLocalPaths, so both lists must be the same length.
     */
    private void executeDownloader() {
        mDownloader = new PhotoMovieDownloader(EditCaptionActivity.this,
                mItems,
                mLocalPaths, mStatus, this);

        int length = mLocalPaths.size();
        for (int i = 0; i < length; i++) {
            mPhotos.get(i).setLocalThumbnail(mLocalPaths.get(i));
        }

        mDownloader.execute();
    }

    @Override
    protected final void onPause() {
        // Stops the downloader and drops the reference; the next onRestart builds a new one.
        super.onPause();
        if (mDownloader != null) {
            mDownloader.setStop(true);
            mDownloader = null;
        }

    }

    @Override
    protected final void onRestart() {
        super.onRestart();
        // mLocalPaths is non-null only if initilize got past its cursor check, so no downloader
        // starts when there were no photos.
        if (mLocalPaths != null) {
            executeDownloader();
        }
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getKeyCode();
        if (action == KeyEvent.KEYCODE_BACK && event.getKeyCode() == 0) {
            this.setResult(Activity.RESULT_CANCELED);
            this.finish();
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Called when a download finishes. Only the first element is used as the position. A position
     * of -5, or an empty path at that index, is ignored; otherwise the path is stored on the photo
     * if it has none yet, and the row is redrawn when visible.
     */
    @Override
    public final void onFinishDownload(Integer[] pos) {

        if ((pos == null) || (pos.length == 0)) {
            return;
        }

        int position = pos[0];

        if (position != -5
                && !TextUtils.isEmpty(mLocalPaths.get(position))) {
            int firstVisible = mLvPhotos.getFirstVisiblePosition();
            int lastVisible = mLvPhotos.getLastVisiblePosition();
            // An existing thumbnail path on the photo is never overwritten.
            if (TextUtils.isEmpty(mPhotos.get(position).getLocalThumbnail())) {
                mPhotos.get(position).setLocalThumbnail(mLocalPaths.get(position));
            }
            // For example, with positions 3 to 8 visible, position 5 is redrawn through updateView
            // and position 12 is left until it is bound again.
            if ((position >= firstVisible) && (position <= lastVisible)) {
                mAdapter.updateView(position);

            }

        }
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();

        // Stops the downloader but keeps the reference, unlike onPause.
        if (mDownloader != null) {
            mDownloader.setStop(true);
        }

        if (mLvPhotos != null) {
        }

    }

    /**
     * A drag-and-drop move marks the edit as modified, then takes the photo at from out of mItems
     * and puts it back at to through the adapter.
     */
    private DragDropListView.DropListener mOnDrop = new DragDropListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            if (!mIsModified) {
                mIsModified = true;
            }
            Photo photo = mAdapter.getItem(from);
            mAdapter.remove(from);
            mAdapter.insert(photo, to);
        }
    };

}
