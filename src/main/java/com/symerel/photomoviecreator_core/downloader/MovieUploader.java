/*
 * Runs a single background pipeline that saves an edited photo movie as a timeline file, uploads
 * the movie's photos to the service chosen by mSaveShareType, then uploads the timeline file
 * through AzureConnection, reporting progress to a listener and a status-bar notification. One
 * static instance holds a list of TimeLineInfo entries. start spawns a worker thread that waits on
 * the static sUploadPending gate while another worker is active, flags the first entry as
 * uploading with status bit 1, saves it, and then calls uploadPhotos and uploadTimeline in that
 * order. The byte and file counters, the two photo lists and the timeline list are plain fields
 * shared by the worker, stop, and the save and overwrite threads. stop flags the newest worker as
 * stopped and sets the cancel flags that the connections read, then either restarts with the
 * remaining entries or drops them all.
 */
package com.symerel.photomoviecreator_core.downloader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.activity.FinishUploadingActivity;
import com.symerel.photomoviecreator_core.activity.MainActivity;
import com.symerel.photomoviecreator_core.connection.AzureConnection;
import com.symerel.photomoviecreator_core.connection.FacebookConnection;
import com.symerel.photomoviecreator_core.connection.MixiConnection;
import com.symerel.photomoviecreator_core.connection.PiCsServerConnection;
import com.symerel.photomoviecreator_core.dto.FileResgistrationInfo;
import com.symerel.photomoviecreator_core.exception.ConnectException;
import com.symerel.photomoviecreator_core.exception.UnexpectedException;
import com.symerel.photomoviecreator_core.models.Account;
import com.symerel.photomoviecreator_core.models.Album;
import com.symerel.photomoviecreator_core.models.Constants;
import com.symerel.photomoviecreator_core.models.Movie;
import com.symerel.photomoviecreator_core.models.Music;
import com.symerel.photomoviecreator_core.models.Photo;
import com.symerel.photomoviecreator_core.sco.ContentSearchCondition;
import com.symerel.photomoviecreator_core.service.PiCsService;
import com.symerel.photomoviecreator_core.utils.CommonUtils;
import com.symerel.photomoviecreator_core.utils.ImageUtils;
import com.symerel.photomoviecreator_core.utils.PreferenceUtils;
import com.symerel.photomoviecreator_core.view.UploadFrameView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class MovieUploader {
    private static final String TAG = "MovieUploader";
    /**
     * The progress notification and the result notification use separate ids, so the result can
     * stay in the bar after the ongoing progress entry is cancelled.
     */
    private static final int NOTIFY_UPLOADING_ID = 100;
    private static final int NOTITY_UPLOADED_ID = 101;

    private static MovieUploader sUploader;
    private Context mContext;
    private PiCsService mPiCsService;
    private NotificationManager mNotificationManager;
    private Notification mNotification;

    /**
     * Bits combined in mUploadingState: the worker sets STARTED when it begins, ORs in FINISHED
     * when it is done, and setEnd ORs in ENDED; the is* methods below test them independently.
     */
    private static final int STARTED  = 0x01;
    private static final int FINISHED = 0x02;
    private static final int ENDED    = 0x04;

    /**
     * Scale of the notification progress bar; both updateUploadingProgress overloads clamp to it,
     * so 100 means complete.
     */
    private static final int MAX_UPLOADING_PROGRESS = 100;

    /**
     * Process-wide gate: true while a worker is uploading. Later workers wait on this object's
     * monitor until the active one sets it false and calls notifyAll.
     */
    private static final AtomicBoolean sUploadPending = new AtomicBoolean(false);
    /**
     * Only numbers the worker threads' names, e.g. the first is "MovieUploader-0" and the next
     * "MovieUploader-1".
     */
    private static final AtomicInteger sThreadNumber = new AtomicInteger(0);

    private Thread mUploadThread;
    /**
     * Created once by initData and reused afterwards; its isStop, isCancel and isFinish flags are
     * shared between stop, the worker and the connection calls that receive it.
     */
    private PiCsServerConnection.UploadInfo mUploadInfo;
    public UploadListener mUploadListener;// Sent to UI.
    /**
     * mPhotosUpload is filled by the worker from getMoviePhoto; mPhotosSave is filled by
     * saveTimeline, and uploadPhotos may copy it into mPhotosUpload when the upload list runs
     * short.
     */
    private ArrayList<Photo> mPhotosUpload = new ArrayList<Photo>();
    private ArrayList<Photo> mPhotosSave = new ArrayList<Photo>();
    /**
     * Selects which photo list saveToTimeLineFileAndDatabase parses: true only while the worker
     * saves its own timeline, false for saveTimeline.
     */
    private boolean isSaveFromUpload = false;

    /**
     * Totals are recomputed per run: mTotalBytes is summed in uploadPhotos and adjusted per
     * encoded photo, and mUploadedBytes grows as each write begins, in the UploadInfo listener.
     */
    private long mTotalBytes = 0L;
    private int mTotalFiles = 0;
    private long mUploadedBytes = 0L;
    private int mUploadedFiles = 0;
    /**
     * Queue of movies: entry 0 is the one the worker uploads, while saveTimeline,
     * overwriteTimeline and resetToDefaultBGM act on the last entry.
     */
    private ArrayList<TimeLineInfo> mTimelineInfo = new ArrayList<TimeLineInfo>();

    /**
     * Stays -1 until setSaveShareType is called; with -1, uploadPhotos takes its default branch
     * and the upload fails.
     */
    private int mSaveShareType = -1;
    private int mUploadingState = 0x00;
    private boolean mUploadResut = false;
    private String mMovieId = "";
    /**
     * Gets one false entry per start call; stop, isCanceled and the waiting worker read only the
     * last entry, which belongs to the most recently started thread.
     */
    private static final ArrayList<Boolean> sThreadStopped = new ArrayList<Boolean>();

    private MovieUploader(Context context) {
        mContext = context;
        mPiCsService = new PiCsService(context);
        mNotificationManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Lazily creates the shared instance; only the first caller's context is kept, and the
     * contexts passed later are ignored.
     */
    public static MovieUploader getInstance(Context context) {
        if (sUploader == null) {
            sUploader = new MovieUploader(context);
        }
        return sUploader;
    }

    /**
     * Prepares a run: clears the state bits and either builds the UploadInfo with its adapter
     * listener on the first run or resets its three flags on later runs.
     */
    private void initData()
    {
        mUploadingState = 0x00;

        if (mUploadInfo == null)
        {
            // The listener handed to the connections turns their per-request callbacks into
            // whole-run figures before forwarding them to mUploadListener, so the UI always sees
            // the overall counters instead of one request's numbers.
            mUploadInfo = new PiCsServerConnection.UploadInfo(false,
                    new UploadListener() {
                        public void onGetInputStreamFinish() {
                            if (mUploadListener != null) {
                                mUploadListener.onGetInputStreamFinish();
                            }
                        }

                        // Each request's byte count is added when its write begins, not as it
                        // progresses; e.g. two photos of 400 and 600 bytes leave mUploadedBytes at
                        // 1000 once both writes have started. The UI receives the run total, not
                        // the request size.
                        public void onWriteOutputStreamBegin(long totalBytes) {
                            mUploadedBytes += totalBytes;
                            if (mUploadListener != null) {
                                mUploadListener.onWriteOutputStreamBegin(mTotalBytes);
                            }
                        }

                        public void onWriteOutputStreamFinish() {
                            if (mUploadListener != null) {
                                mUploadListener.onWriteOutputStreamFinish();
                            }
                        }

                        // The per-request arguments are ignored; the UI gets the accumulated
                        // mUploadedBytes against mTotalBytes.
                        public void onProgressUpdate(long uploadedBytes, long totalBytes) {
                            if (mUploadListener != null) {
                                mUploadListener.onProgressUpdate(mUploadedBytes, mTotalBytes);
                            }
                        }

                        // Clears the shared flags at the start of each request, so a stop must set
                        // them again after this point to take effect.
                        public void onPreUpload() {
                            mUploadInfo.isFinish = false;
                            mUploadInfo.isStop = false;
                            mUploadInfo.isCancel = false;
                        }

                        public void onItemPostUpload(long uploadedBytes, long totalBytes,
                                boolean result) {
                        }

                        // Counts one finished file per request, whatever its result, and refreshes
                        // the notification from the byte counters.
                        public void onPostUpload(boolean result) {
                            mUploadInfo.isFinish = true;
                            mUploadedFiles++;
                            if (mUploadListener != null) {
                                CommonUtils.logError(TAG, "New photo has been uploaded: total " + mTotalBytes + ", uploaded " + mUploadedBytes);
                                mUploadListener.onItemPostUpload(mUploadedBytes, mTotalBytes, result);
                            }
                            updateUploadingProgress(mUploadedBytes, mTotalBytes);
                        }

                        public void onCancelled() {
                        }

                        // Once the timeline upload completes, every entry flagged as uploading is
                        // removed from the queue.
                        public void uploadTimelineComplete() {
                            clearUploadingTimelineData();
                        }
            });
        }
        else
        {
            // Reused UploadInfo: the flags left by the previous run or by stop are cleared so the
            // new run is not seen as cancelled.
            mUploadInfo.isCancel = false;
            mUploadInfo.isFinish = false;
            mUploadInfo.isStop = false;
        }
    }

    /**
     * Returns the movie of the first queued entry; the list must not be empty, or get(0) throws
     * IndexOutOfBoundsException.
     */
    public Movie getMovie() {
        return mTimelineInfo.get(0).movie;
    }

    public void setUploadListener(UploadListener listener) {
        mUploadListener = listener;
    }

    public int getTotalFiles() {
        return mTotalFiles;
    }

    public int getUploadedFiles() {
        return mUploadedFiles;
    }

    public void setSaveShareType(int type) {
        mSaveShareType = type;
    }

    public int getSaveShareType() {
        return mSaveShareType;
    }

    public boolean isStarted() {
        return (mUploadingState & STARTED) == STARTED;
    }

    public boolean isFinished() {
        return (mUploadingState & FINISHED) == FINISHED;
    }

    /**
     * Running means STARTED is set and FINISHED is not yet set, i.e. the worker has passed
     * initData but has not reached its end.
     */
    public boolean isRunning() {
        return isStarted() && (!isFinished());
    }

    public boolean isEnded() {
        return (mUploadingState & ENDED) == ENDED;
    }

    public void setEnd() {
        mUploadingState |= ENDED;
    }

    /**
     * Reflects only the newest start call's flag; false when start has never been called.
     */
    public final boolean isCanceled() {
        return (sThreadStopped.size() > 0) ? sThreadStopped.get(sThreadStopped.size() - 1) : false;
    }

    public final boolean getUploadResult() {
        return mUploadResut;
    }

    public final long getUploadedBytes() {
        return mUploadedBytes;
    }

    public final long getTotalBytes() {
        return mTotalBytes;
    }

    public final void cancelUploadNotification() {
        mNotificationManager.cancel(NOTIFY_UPLOADING_ID);
        mNotificationManager.cancel(NOTITY_UPLOADED_ID);
    }

    /**
     * Appends to the end of the queue, so the entry is uploaded only after those before it; the
     * loop only logs every entry's title and status.
     */
    public final void addMovieInfo(TimeLineInfo timeline) {
        CommonUtils.logDebug(TAG, "addMovieInfo()..BEGIN");
        mTimelineInfo.add(timeline);
        for (int i = 0; i < mTimelineInfo.size(); i++) {
            CommonUtils.logError(TAG, "[addMovieInfo] movie title = "
                    + mTimelineInfo.get(i).movie.getTitle() + "; status = "
                    + mTimelineInfo.get(i).status);
        }
        CommonUtils.logDebug(TAG, "addMovieInfo()..END");
    }

    /**
     * Each call creates and starts a new worker and appends a fresh stop flag. Concurrent workers
     * are serialised by sUploadPending, not by this method's lock, which only covers thread
     * creation.
     */
    public synchronized void start()
    {
        mUploadThread = new Thread("MovieUploader-" + sThreadNumber.getAndIncrement()) {

            @Override
            public void run() {
                super.run();

                // With nothing queued the thread exits before touching the gate, so no other
                // worker is blocked or woken.
                if ((mTimelineInfo == null) || (mTimelineInfo.size() == 0))
                {
                    return;
                }

                // The counters are reset before the wait, so a second worker clears them while an
                // earlier run may still be updating them.
                mTotalBytes = 0L;
                mTotalFiles = 0;
                mUploadedBytes = 0L;
                mUploadedFiles = 0;
                mMovieId = "";
                mUploadResut = false;

                // The progress notification is built only once and then reused, so this is a no-op
                // on later runs.
                showUploadingNotification();
                if (null != mUploadInfo) {
                    // Waits while another worker holds the gate. A stop call sets the newest flag
                    // and calls notifyAll, so a queued worker that wakes with that flag true
                    // cancels its notifications and exits; an interrupt does the same.
                    synchronized (sUploadPending)
                    {
                        while (sUploadPending.get())
                        {
                            if (sThreadStopped.get(sThreadStopped.size() - 1))
                            {
                                cancelUploadNotification();
                                return;
                            }
                            try {
                                sUploadPending.wait();
                            } catch (InterruptedException e) {
                                cancelUploadNotification();
                                return;
                            }
                        }
                    }
                }
                // Claims the gate for this worker; it is released only at the end of run, after
                // the result notification.
                sUploadPending.set(true);

                // Cancel uploaded notification if it is before start upload.
                if (isStarted() && isFinished()) {
                    // A finished earlier run leaves both STARTED and FINISHED set, so its result
                    // notification is removed before the new run starts. This check has to come
                    // before initData, which clears the bits.
                    mNotificationManager.cancel(NOTITY_UPLOADED_ID);
                }

                initData();
                // Assigning STARTED, rather than ORing it in, also drops any FINISHED or ENDED
                // bit.
                mUploadingState = STARTED;
                if (mUploadListener != null) {
                    mUploadListener.onPreUpload();
                }

                // Loads the movie's photos into mPhotosUpload; the cursor is closed right after
                // conversion.
                final Cursor c = mPiCsService.getMoviePhoto(false);
                CommonUtils.convertCursorToPhotos(c, mPhotosUpload);
                c.close();

                // Mark the first timeline as the one being uploaded.
                clearUploadingTimelineData();
                // clearUploadingTimelineData has just removed entries still flagged from an
                // earlier run, so index 0 is now the next movie. Status bit 1 is what
                // isUploadingMovie, getUploadingMovie and the clear methods test.
                TimeLineInfo timeline =  mTimelineInfo.get(0);
                int status = timeline.status;
                status |= 1;

                timeline = mTimelineInfo.get(0);
                timeline.status = status;
                isSaveFromUpload = true;

                String pathName = "";
                // With this flag set, the fixed upload path is used and the local save step is
                // skipped; otherwise pathName stays empty and the movie is saved first.
                if (Constants.FLAG_IS_UPLOAD_NO_NEED_SAVE) {
                    CommonUtils.logInfo(TAG, "Use local file");
                    pathName = Constants.UPLOAD_MOVIE_PATH_NAME;
                }

                if (TextUtils.isEmpty(pathName)) {
                    CommonUtils.logInfo(TAG, "Before save movie to local when upload");
                    logMovieInfo();
                    // Saves the timeline while isSaveFromUpload is true, so it is parsed from
                    // mPhotosUpload; a null or empty path makes uploadTimeline return false later.
                    pathName = saveToTimeLineFileAndDatabase(timeline, false, mSaveShareType);
                    CommonUtils.logInfo(TAG, "After save movie to local when upload");
                    CommonUtils.logInfo("copy", "pathName " + pathName);
                    logMovieInfo();
                }
                isSaveFromUpload = false;

                // The timeline is uploaded only after every photo upload succeeds. On failure the
                // uploading entry is dropped from the queue, so the next run moves on to the
                // following movie.
                mUploadResut = uploadPhotos();
                if (mUploadResut) {
                    mUploadResut = uploadTimeline(pathName);
                } else {
                    clearUploadingTimelineData();
                }

                // Send UI upload finished status.
                if (mUploadListener != null && mUploadInfo.isStop == false) {
                    // The UI result callback is skipped when stop set isStop, since stop has
                    // already sent onCancelled.
                    mUploadListener.onPostUpload(mUploadResut);
                }
                // FINISHED is set before the result notification, so isRunning becomes false even
                // if showing it throws.
                mUploadingState |= FINISHED;
                // Cancel uploading notification.
                mNotificationManager.cancel(NOTIFY_UPLOADING_ID);
                // Update uploaded notification status.
                if (!mUploadInfo.isCancel) {
                    // A cancelled run shows no result notification; any other run shows success or
                    // failure depending on mUploadResut.
                    showUploadedNotification(mUploadResut);
                }
                // Let a waiting upload thread continue.
                sUploadPending.set(false);
                // Releases the gate and wakes every waiting worker; each rechecks the flag and its
                // stop state in the loop above.
                synchronized (sUploadPending) {
                    sUploadPending.notifyAll();
                }
            }
        };

        sThreadStopped.add(false);
        mUploadThread.start();
    }

    /**
     * Needs a prior start whose worker has reached initData, since mUploadInfo and mUploadThread
     * are used without null checks. It marks the newest worker as stopped and wakes queued workers
     * so they can exit. With startNew true it restarts with the entries left after the uploading
     * one is removed; with false it discards the whole queue. It always returns true.
     */
    public final boolean stop(boolean startNew)
    {
        sThreadStopped.set(sThreadStopped.size() - 1, true);
        synchronized (sUploadPending) {
            sUploadPending.notifyAll();
        }

        // Both flags are set: isStop makes uploadPhoto and the UI result callback bail out, and
        // isCancel suppresses the result notification.
        mUploadInfo.isStop = true;
        mUploadInfo.isCancel = true;
        mNotificationManager.cancel(NOTIFY_UPLOADING_ID);
        if (mUploadListener != null) {
            mUploadListener.onCancelled();
        }
        // Emptying the photo lists makes an in-progress uploadPhotos loop find its index past the
        // end and fail on its next pass.
        mPhotosSave.clear();
        mPhotosUpload.clear();

        clearUploadingTimelineData();

        // Interrupt ends a worker blocked in sUploadPending.wait; a worker already uploading
        // relies on the flags above.
        mUploadThread.interrupt();

        // Resets the shared floor that updateUploadingProgress uses, so the next run's percentage
        // can start again from zero.
        UploadFrameView.mUploadPercent = 0;

        if (startNew)
        {
            for (int i = 0 ; i < mTimelineInfo.size() ; i ++)
            {
                CommonUtils.logError(TAG, "[stop] movie title = "+mTimelineInfo.get(i).movie.getTitle()+"; status = "+mTimelineInfo.get(i).status);
            }
            // The byte counters and state bits are cleared before restarting, so the new worker
            // begins from a clean state.
            mUploadedBytes = 0L;
            mTotalBytes = 0L;
            mUploadingState = 0;
            start();
        }
        else
        {
            CommonUtils.logError(TAG, "XXXXXX: clear all movies");
            mTimelineInfo.clear();
        }

        return true;
    }

    /**
     * Uploads every photo of the movie to the service chosen by mSaveShareType: types 0 and 1 use
     * FacebookConnection with albums capped at 200 photos, type 2 uses MixiConnection with one new
     * album. Returns false on an unknown type, on any connection or server error, or on a failed
     * photo; true otherwise.
     */
    private boolean uploadPhotos()
    {
        FileResgistrationInfo info = null;
        PiCsServerConnection connection = null;

        // Types 0 and 1 build the same request, a Facebook account and the file name "Upload.jpg";
        // type 2 uses the Mixi account. Any other type, including the default -1, fails
        // immediately.
        switch (mSaveShareType)
        {
            case 0:
                connection = new FacebookConnection();
                info = new FileResgistrationInfo();
                info.setAccount(PreferenceUtils.getFacebookAccount(mContext));
                info.setFileName("Upload.jpg");
                break;

            case 1:
                connection = new FacebookConnection();
                info = new FileResgistrationInfo();
                info.setAccount(PreferenceUtils.getFacebookAccount(mContext));
                info.setFileName("Upload.jpg");
                break;

            case 2:
                connection = new MixiConnection();
                info = new FileResgistrationInfo();
                info.setAccount(PreferenceUtils.getMixiAccount(mContext));
                info.setFileName("Upload.jpg");
                break;

            default:
                return false;
        }

        final int numPhotos = mPhotosUpload.size();

        HashMap<String, Long> originalSize = new HashMap<String, Long>();
        if (info != null)
        {
            mTotalBytes = 0;
            // Only local files, those whose content is not a valid URL, count toward the byte and
            // file totals; their original sizes are kept so uploadPhoto can swap in the size of
            // the encoded data.
            for (int i = 0 ; i < numPhotos ; i ++)
            {
                String url = mPhotosUpload.get(i).getContent();
                if (!CommonUtils.isValidURL(url))
                {
                    File photo = new File(url);
                    originalSize.put(url, photo.length());
                    mTotalBytes += photo.length();
                    mTotalFiles ++;
                }
            }
            // One file is counted beyond the local photos; e.g. three local photos and one remote
            // photo give mTotalFiles 4.
            mTotalFiles ++;

            if (mUploadListener != null) {
                mUploadListener.onWriteOutputStreamBegin(mTotalBytes);
            }
        }
        // Type 1 always goes through the album logic; type 0 only when at least one photo is
        // local. Type 0 with only remote photos skips to returning true.
        if(1 == mSaveShareType || (0 == mSaveShareType && !originalSize.isEmpty())) {
            String uploadAlbumId = "";
            int photoNumOfCurrentFBUploadAlbum = 0;
            int nameNum = 0;

            // Without a stored Facebook account there is no token, so the upload fails.
            if(null == PreferenceUtils.getFacebookAccount(mContext)) {
                return false;
            }

            String fbToken = PreferenceUtils.getFacebookAccount(mContext).getToken();
            // Picks the album to fill from the newest locally recorded upload album, then
            // reconciles it with the server: create one if there is none, replace it if the server
            // no longer has it, open the next one if it holds 200 photos, else keep filling it.
            Album latestUploadAlbum = mPiCsService.getLatestFBUploadAlbum();
            try {
                // First upload: creates the base album and records it with count 0 and sequence
                // number 0.
                if(null == latestUploadAlbum) {
                    Album album = new Album();
                    album.setTitle("photo movie creator");
                    uploadAlbumId = connection.createAlbum(album, fbToken);
                    nameNum = 0;
                    mPiCsService.insertFBAlbum(uploadAlbumId, photoNumOfCurrentFBUploadAlbum, nameNum);
                } else {
                    ContentSearchCondition sco = new ContentSearchCondition();
                    sco.setAlbumId(latestUploadAlbum.getId());
                    sco.setToken(PreferenceUtils.getFacebookAccount(mContext).getToken());
                    Album latestFBUploadAlbumInService = connection.getAlbum(sco);
                    // The server no longer returns the recorded album, so its record is deleted
                    // and a new album takes the same sequence number, e.g. a record titled "2"
                    // gives the title "photo movie creator(2)" and nameNum 2.
                    if(null == latestFBUploadAlbumInService) { //user delete album
                        mPiCsService.deleteFBUploadAlbum(latestUploadAlbum.getId());
                        Album album = new Album();
                        album.setTitle("photo movie creator"+"("+latestUploadAlbum.getTitle()+")");
                        uploadAlbumId = connection.createAlbum(album, fbToken);
                        // The local record's title is read as the album's sequence number; a
                        // non-numeric title throws NumberFormatException, which the catch blocks
                        // here do not handle.
                        nameNum = Integer.valueOf(latestUploadAlbum.getTitle());
                        mPiCsService.insertFBAlbum(uploadAlbumId, photoNumOfCurrentFBUploadAlbum, nameNum);
                    } else if(TextUtils.equals(latestFBUploadAlbumInService.getNumberPhoto(),
                            String.valueOf(200))) {
                        // The server reports exactly 200 photos, so the next sequence number is
                        // used; e.g. record 2 yields "photo movie creator(3)" with nameNum 3.
                        Album album = new Album();
                        nameNum = Integer.valueOf(latestUploadAlbum.getTitle());
                        nameNum++;
                        album.setTitle("photo movie creator"+"("+nameNum+")");
                        uploadAlbumId = connection.createAlbum(album, fbToken);
                        mPiCsService.insertFBAlbum(uploadAlbumId, photoNumOfCurrentFBUploadAlbum, nameNum);
                    } else {
                        // Keeps filling the existing album from the server's count; e.g. a count
                        // of 150 leaves room for 50 uploads before the loop opens a new album.
                        photoNumOfCurrentFBUploadAlbum = Integer.parseInt(latestFBUploadAlbumInService.getNumberPhoto());
                        uploadAlbumId = latestFBUploadAlbumInService.getId();
                        nameNum = Integer.valueOf(latestUploadAlbum.getTitle());
                    }
                }
            } catch (UnexpectedException e) {
                return false;
            } catch (ConnectException e) {
                return false;
            }

            for (int i = 0 ; i < numPhotos; i++) {
                // Once the running count reaches 200, the current album is marked as full in the
                // database and a new numbered album starts at 0. Only photos actually uploaded
                // advance the count.
                if( photoNumOfCurrentFBUploadAlbum == 200) {
                    mPiCsService.updateOverFbAlbum(uploadAlbumId);
                    Album album = new Album();
                    nameNum++;
                    album.setTitle("photo movie creator"+"("+nameNum+")");
                    try {
                        uploadAlbumId = connection.createAlbum(album, fbToken);
                    } catch (UnexpectedException e) {
                        return false;
                    } catch (ConnectException e) {
                        return false;
                    }
                    mPiCsService.insertFBAlbum(uploadAlbumId, 0, nameNum);
                    photoNumOfCurrentFBUploadAlbum = 0;
                }

                // check photo is valid or not
                Photo p = null;
                // If the upload list is shorter than the index, the photos loaded by saveTimeline
                // replace it, but only when that list has more than i entries; otherwise the
                // upload fails. numPhotos was fixed before the loop, so the lists can change size
                // underneath it.
                if (i >= mPhotosUpload.size())
                {
                    if (mPhotosSave.size() <= i)
                    {
                        return false;
                    }
                    mPhotosUpload.clear();
                    for (int j = 0 ; j < mPhotosSave.size() ; j ++)
                    {
                        mPhotosUpload.add(mPhotosSave.get(j));
                    }
                    mPhotosSave.clear();
                }
                if ((mPhotosUpload != null) && (mPhotosUpload.size() > 0 ))
                {
                    p = mPhotosUpload.get(i);
                    p.setAlbumId(uploadAlbumId);
                }
                // For a local photo, the database is asked for a Facebook id matching its local
                // path; the returned value is stored as the photo's Facebook id.
                if(p!=null && CommonUtils.isValidURL(p.getContent()) == false){
                    String localPath = mPiCsService.getFacebookIdByLocalContent(p.getContent());
                    p.setFacebookId(localPath);
                }

                Photo photoInfo = null;
                if (i < mPhotosUpload.size())
                {
                    // A photo that already has a Facebook id is not uploaded again; its remote
                    // details are fetched instead. Progress here is counted in photos, e.g. index
                    // 2 of 8 shows 25%.
                    if ((p!=null)&&(p.getFacebookId()!= null) && (!(p.getFacebookId().isEmpty())))
                    {
                        ContentSearchCondition confition = new ContentSearchCondition();
                        confition.setPhotoId(p.getFacebookId());
                        confition.setAccount(PreferenceUtils.getFacebookAccount(mContext));

                        try {
                            if (mUploadListener != null)
                            {
                                mUploadListener.onItemPostUpload(i, numPhotos, true);
                                updateUploadingProgress(i, numPhotos);
                            }
                            photoInfo = new FacebookConnection().getPhoto(confition);
                        } catch (ConnectException e) {
                            return false;
                        } catch (UnexpectedException e) {
                            return false;
                        }
                    }
                }

                String photoUrl = "";
                // When the remote photo was found, the local path is kept in localContent and
                // content now points to the remote copy. Otherwise the photo is uploaded and only
                // then counted toward the album limit.
                if (photoInfo != null)
                {
                    photoUrl = photoInfo.getContent();
                    if ((mPhotosUpload != null) && (mPhotosUpload.size()>0))
                    {
                        mPhotosUpload.get(i).setLocalContent(mPhotosUpload.get(i).getContent());
                        mPhotosUpload.get(i).setContent(photoUrl);
                    }
                }
                else if (p != null)
                {
                    if (!uploadPhoto(p, info, originalSize, connection)) {
                        return false;
                    }
                    photoNumOfCurrentFBUploadAlbum++;
                }
            }
            // Writes the final album, count and sequence number back to the database so the next
            // run continues from here.
            mPiCsService.updateFBAlbum(uploadAlbumId, photoNumOfCurrentFBUploadAlbum, nameNum);
        } else if (2 == mSaveShareType) {
            Album album = new Album();
            album.setTitle("photo movie creator");
            try {
                // Type 2 creates one new album per run and uploads each photo into it, stopping at
                // the first failure.
                String uploadAlbumId = connection.createAlbum(album, info.getAccount().getToken());
                for (Photo p : mPhotosUpload) {
                    p.setAlbumId(uploadAlbumId);
                    if (!uploadPhoto(p, info, originalSize, connection)) {
                        return false;
                    }
                }
            } catch (UnexpectedException e) {
                return false;
            } catch (ConnectException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uploads one photo when both its content and its Facebook URL are local paths, and returns
     * true without doing anything otherwise. The data is re-encoded by preparePhotoByteArray and
     * mTotalBytes is adjusted to the encoded size. On success the photo's ids and content are
     * replaced with the server's values, and for types other than 2 the Facebook fields are saved
     * to the database.
     */
    private boolean uploadPhoto(Photo photo, FileResgistrationInfo info,
            HashMap<String, Long> originalSize, PiCsServerConnection connection) {
        // A caught server or connection error on any attempt but the last continues to the next
        // attempt. Every other path either returns or reaches the index jump at the end of the
        // body, which pushes index past the limit so the loop ends after that pass.
        for (int index = 0; index < Constants.UPLOAD_DUPLICATE_COUNT; index++) {
            if (info != null) {
                String url = photo.getContent();
                String facebookUrl = photo.getFacebookUrl();
                if (!CommonUtils.isValidURL(url)
                        && !CommonUtils.isValidURL(facebookUrl)) {
                    info.setAlbumId(photo.getAlbumId());
                    byte[] bMapArray = null;
                    try {
                        bMapArray = preparePhotoByteArray(url);
                        info.setByteArray(bMapArray);
                    } catch (IOException e) {
                        CommonUtils.logError(TAG, "message: " + e.getMessage());
                        return false;
                    }
                    // mTotalBytes is corrected to the encoded size; e.g. a total of 5,000,000 with
                    // a 3,000,000-byte original re-encoded to 1,200,000 becomes 3,200,000. A null
                    // encoding for a tracked file fails the photo.
                    Long orgSize = originalSize.get(url);
                    if (orgSize != null) {
                        if (bMapArray != null)
                            mTotalBytes = mTotalBytes - orgSize
                                    + bMapArray.length;
                        else
                            return false;
                    }
                    // Checked just before the network call so that a stop made during encoding
                    // skips the request.
                    if (mUploadInfo.isStop) {
                        return false;
                    }
                    Photo photoInfo = null;
                    try {
                        photoInfo = connection.upload(info, mUploadInfo);
                    } catch (UnexpectedException e) {
                        if (index == Constants.UPLOAD_DUPLICATE_COUNT - 1) {
                            return false;
                        } else {
                            continue;
                        }
                    } catch (ConnectException e) {
                        if (index == Constants.UPLOAD_DUPLICATE_COUNT - 1) {
                            return false;
                        } else {
                            continue;
                        }
                    }
                    // A result arriving after stop is treated as failure, so the photo record is
                    // not updated with it.
                    if (photoInfo != null && !mUploadInfo.isStop) {
                        if (2 != mSaveShareType) {
                            photo.setFacebookId(photoInfo.getId());
                            photo.setFacebookAlbumId(photo.getAlbumId());
                            photo.setFacebookUrl(photoInfo.getContent());
                            mPiCsService.updateFacebookInfoOfPhoto(photo);
                        }

                        // The server's id, thumbnail and content replace the local values, and the
                        // original path moves into localContent.
                        photo.setId(photoInfo.getId());
                        photo.setThumbnail(photoInfo.getThumbnail());
                        photo.setLocalContent(photo.getContent());
                        photo.setContent(photoInfo.getContent());
                    } else {
                        return false;
                    }
                }
            }
            index = index + Constants.UPLOAD_DUPLICATE_COUNT;
        }
        return true;
    }

    /**
     * Decodes the file at the largest power-of-two sample size that keeps its longer side at or
     * below 2048, rotates it by the orientation stored for that path, and returns it as a JPEG at
     * quality 100. Returns null when the file cannot be decoded or memory runs out.
     */
    public byte[] preparePhotoByteArray(String pathName) throws IOException {
        Bitmap bm = null;
        BitmapFactory.Options btmapOptions = new BitmapFactory.Options();
        btmapOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, btmapOptions);
        // The first decode above reads only the dimensions. Each halving doubles the sample size;
        // e.g. a 5000-pixel side goes 5000, 2500, 1250, giving inSampleSize 4 and a decoded size
        // of about 1250 pixels.
        int maxSize = Math.max(btmapOptions.outWidth, btmapOptions.outHeight);
        int inSampleSize = 1;
        double decodeMaxSize = 2048.0;

        while (maxSize > decodeMaxSize)
        {
            inSampleSize *= 2;
            maxSize /= 2;
        }
        btmapOptions.inSampleSize = inSampleSize;
        btmapOptions.inJustDecodeBounds = false;
        CommonUtils.logDebug(TAG, "preparePhotoStream()..Decode photo "
                + btmapOptions.outWidth + ", " + btmapOptions.outHeight);

        try
        {
            bm = BitmapFactory.decodeFile(pathName, btmapOptions);
            if (bm != null)
            {
                //Save rotate picture.
                int angle = mPiCsService.getPhotoOrientationByLocalPath(pathName);
                bm = ImageUtils.rotatePortraitPhoto(bm, angle);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The rotated bitmap is compressed in memory and recycled once its bytes are
                // copied out, so its pixel memory is freed before return.
                bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                byte[] bMapArray = baos.toByteArray();
                baos.close();
                baos = null;
                if(bm!=null)
                {
                    bm.recycle();
                    bm = null;
                }

                return bMapArray;
            }
        }
        catch (OutOfMemoryError e)
        {
            // An out-of-memory decode returns null rather than propagating the error; uploadPhoto
            // then fails the photo.
            return null;
        }

        return null;
    }
    /**
     * Returns a stream for uploading a photo: images whose longer side is 1200 or less are
     * streamed from the original file. Larger ones are downsampled as in preparePhotoByteArray,
     * rotated, and written as a quality-60 JPEG to a temp file named by the current time in
     * milliseconds, e.g. 1500 pixels keeps inSampleSize 1 but is still re-encoded. It falls back
     * to the original file if decoding runs out of memory, and returns null if the image cannot be
     * decoded.
     */
    private FileInputStream preparePhotoStream(String pathName) throws IOException
    {
        FileInputStream fis = null;

        BitmapFactory.Options btmapOptions = new BitmapFactory.Options();
        btmapOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, btmapOptions);

        int maxSize = Math.max(btmapOptions.outWidth, btmapOptions.outHeight);
        if (maxSize <= 1200)
        {
            fis = new FileInputStream(pathName);
        }
        else
        {
            int inSampleSize = 1;
            double decodeMaxSize = 2048.0;
            while (maxSize > decodeMaxSize)
            {
                inSampleSize *= 2;
                maxSize /= 2;
            }
            btmapOptions.inSampleSize = inSampleSize;
            btmapOptions.inJustDecodeBounds = false;
            CommonUtils.logDebug(TAG, "preparePhotoStream()..Decode photo "
                    + btmapOptions.outWidth + ", " + btmapOptions.outHeight);

            Bitmap bm = null;
            try
            {
                bm = BitmapFactory.decodeFile(pathName, btmapOptions);
                if (bm != null)
                {
                    File uploadTempDir = new File(Constants.UPLOAD_TEMP_PATH);
                    if (uploadTempDir != null && !uploadTempDir.exists()) {
                        uploadTempDir.mkdir();
                    }

                    //Save rotate picture.
                    int angle = mPiCsService.getPhotoOrientationByLocalPath(pathName);
                    bm = ImageUtils.rotatePortraitPhoto(bm, angle);

                    String newPathName = Constants.UPLOAD_TEMP_PATH + System.currentTimeMillis();
                    FileOutputStream fOut = new FileOutputStream(newPathName);
                    bm.compress(Bitmap.CompressFormat.JPEG, 60, fOut);
                    fOut.flush();
                    fOut.close();
                    fOut = null;
                    if (bm != null) {
                        bm.recycle();
                        bm = null;
                    }
                    fis = new FileInputStream(newPathName);
                }
            }
            catch (OutOfMemoryError e)
            {
                CommonUtils.logDebug(TAG,"preparePhotoStream()..OutOfMemoryError. Use original bitmap.");
                fis = new FileInputStream(pathName);
            }
        }

        return fis;
    }

    /**
     * Uploads the first queued movie's timeline file through AzureConnection with an account
     * chosen by share type, then records the returned movie and edit ids in the database. It
     * returns true only when the server replies with an id pair; on connection or server errors it
     * counts the file as done and returns false.
     */
    private boolean uploadTimeline(String filePath)
    {
        CommonUtils.logDebug(TAG, "uploadTimeline filePath = "+filePath);
        if ((mTimelineInfo == null) || (mTimelineInfo.size() == 0)) {
            return false;
        }
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }

        TimeLineInfo timeline = mTimelineInfo.get(0);
        AzureConnection azuConnection = new AzureConnection();

        try
        {
            if ((mPhotosUpload == null) || (mPhotosUpload.size() == 0))
            {
                return false;
            }

            if ((mPhotosUpload != null) && (mPhotosUpload.size()>0))
            {
                // The movie's thumbnail is taken from the first photo, which after uploadPhotos
                // holds the server's thumbnail when that photo was uploaded.
                timeline.movie.setThumbnail(mPhotosUpload.get(0).getThumbnail());
            }
            String thumb = timeline.movie.getThumbnail();
            CommonUtils.logDebug(TAG, "thumbnail movie = " + thumb);
            Account account = new Account();

            // Types 1, 2 and 3 use the stored account for their service. Type 0 builds an account
            // from the device's Wi-Fi MAC address as id and the Facebook user name, if one is
            // stored.
            if(1 == mSaveShareType) {
                account = PreferenceUtils.getFacebookAccount(mContext);
            } else if (2 == mSaveShareType) {
                account = PreferenceUtils.getMixiAccount(mContext);
            } else if (3 == mSaveShareType) {
                account = PreferenceUtils.getPicasaAccount(mContext);
            } else if (0 == mSaveShareType) {
                WifiManager m = (WifiManager) mContext.getSystemService(
                        Context.WIFI_SERVICE);
                WifiInfo info = m.getConnectionInfo();
                if (info != null) {
                    account.setId(info.getMacAddress());
                }

                Account facebook = PreferenceUtils.getFacebookAccount(mContext);
                if (facebook != null) {
                    account.setUser(facebook.getUser());
                }
            }

            // The timeline is parsed again with mPhotosUpload, whose content now holds remote
            // URLs, so the file written before the upload refers to the uploaded photos.
            mPiCsService.parseToTimeLine(mPhotosUpload, timeline, filePath, mSaveShareType);

            File file = new File(filePath);
            if (file != null && file.exists()) {
                InputStream is = new FileInputStream(file);

                String result = azuConnection.uploadMovie(timeline.movie,
                    is, mUploadInfo, account, mSaveShareType);
                if (!TextUtils.isEmpty(result)) {
                    // The reply is split at the first colon into movie id and edit id, e.g.
                    // "m1:e1" gives "m1" and "e1". A reply starting with a colon or without one
                    // falls through as a failure.
                    int i = result.indexOf(':');
                    if (i > 0) {
                        mMovieId = result.substring(0, i);
                        String editId = result.substring(i + 1);

                        CommonUtils.logDebug(TAG, "++ After uploade => update timeline path = "+filePath);
                        mPiCsService.updateMovie(filePath, mMovieId, editId, timeline.movie);
                        return true;
                    }
                } else {
                    // An empty reply drops the uploading entry from the queue before returning
                    // false.
                    clearUploadingTimelineData();
                }
            }

        } catch (ConnectException e) {
            CommonUtils.logError(TAG, "uploadTimeline()..Can not upload timeline file: " + timeline.movie.getTitle() + ". ConnectException: " + e.getMessage());
        } catch (UnexpectedException e) {
            CommonUtils.logError(TAG, "uploadTimeline()..Can not upload timeline file: " + timeline.movie.getTitle() + ". UnexpectedException: " + e.getMessage());
        } catch (FileNotFoundException e) {
            CommonUtils.logError(TAG, "Can't read from file:" + filePath);
            return false;
        }
        // Reached after a caught server or connection error, or a reply without a usable id pair;
        // the early returns above skip this count.
        ++mUploadedFiles;
        return false;
    }

    /**
     * Saves the last queued movie on a new thread and calls the listener from that thread when
     * done, so the listener must be non-null. A friend movie is saved by its content id; otherwise
     * the photos, from the auto-movie query or the normal one, are loaded into mPhotosSave and the
     * timeline is written through saveToTimeLineFileAndDatabase, then the list is cleared.
     */
    public void saveTimeline(final boolean isAutomovie, final SaveTimeLineListener listener) {
        Thread saveThread = new Thread("SaveTimeline") {
            @Override
            public void run()
            {
                super.run();
                TimeLineInfo timeLineInfo = mTimelineInfo.get(mTimelineInfo.size() - 1);
                boolean isFriendMovie = (timeLineInfo == null) ? false : timeLineInfo.movie.isIsFriendMovie();
                if (isFriendMovie)
                {
                    mPiCsService.saveFriendMovieByContentID(timeLineInfo.movie.getId());
                }
                else
                {
                    Cursor c = null;
                    if (isAutomovie)
                    {
                        c = mPiCsService.getAutoMoviePhoto(false);
                    }
                    else
                    {
                        c = mPiCsService.getMoviePhoto(false);
                    }
                    CommonUtils.convertCursorToPhotos(c, mPhotosSave);
                    c.close();
                    c = null;
                    String thumb = timeLineInfo.movie.getThumbnail();
                    CommonUtils.logDebug(TAG, "thumb = " + thumb);

                    // Forces the save to parse mPhotosSave; the worker resets this flag to false
                    // after its own save, but both threads share it.
                    isSaveFromUpload = false;
                    saveToTimeLineFileAndDatabase(timeLineInfo, false, mSaveShareType);

                    CommonUtils.logInfo(TAG, "[saveTimeline]: before ****");
                    for (int i = 0 ; i < mTimelineInfo.size() ; i ++)
                    {
                        CommonUtils.logError(TAG, "[saveTimeline]: title = "+mTimelineInfo.get(i).movie.getTitle()+"; status = "+mTimelineInfo.get(i).status);
                    }


                    CommonUtils.logInfo(TAG, "[saveTimeline]: after ****");
                    for (int i = 0 ; i < mTimelineInfo.size() ; i ++)
                    {
                        CommonUtils.logError(TAG, "[saveTimeline]: title = "+mTimelineInfo.get(i).movie.getTitle()+"; status = "+mTimelineInfo.get(i).status);
                    }
                    mPhotosSave.clear();
                }
                listener.onSaveTimeLineComplele();
           }
        };
        saveThread.start();
    }

    public static interface SaveTimeLineListener {
        void onSaveTimeLineComplele();
    }

    public static interface OverwriteTimeLineListener {
        void overWriteTimelineComplete();
    }

    /**
     * One queued movie with its music, texts and material photos; status bit 1 marks the entry the
     * worker is uploading.
     */
    public static final class TimeLineInfo {

        public HashMap<String, Integer> materialPhotos;

        public Music music;

        public Movie movie;

        public HashMap<String, String> textIdValues;

        public int status;

        public String musicUrl;

        public int musicType;

        public String mGroupType;

        public TimeLineInfo() {
            status = 0;
        }
    }

    /**
     * Builds the ongoing progress notification once, at 0%, tapping it brings MainActivity to the
     * front, and afterwards the same object is only updated by updateUploadingProgress.
     */
    private void showUploadingNotification() {
        if (mNotification == null) {
            mNotification = new Notification(R.drawable.icon, "", System.currentTimeMillis());
            mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
            mNotification.contentView = new RemoteViews(mContext.getPackageName(),
                    R.layout.notify_uploading);
            Intent notificationIntent = new Intent(mContext, MainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(mContext.getApplicationContext(), 0, notificationIntent, 0);
            mNotification.contentIntent = contentIntent;
            mNotification.contentView.setTextViewText(R.id.nf_tv_percent, "0%");
            mNotification.contentView.setProgressBar(R.id.nf_status_progress, MAX_UPLOADING_PROGRESS, 0, false);
            mNotificationManager.notify(NOTIFY_UPLOADING_ID, mNotification);
        }
    }

    /**
     * Posts an auto-cancelling result notification with a success or failure text. Only a
     * successful type 0 upload opens FinishUploadingActivity with the "from_notification" extra;
     * other results carry an intent with no target.
     */
    private void showUploadedNotification(boolean isSuccess) {
        CharSequence text = null;

        if (isSuccess) {
                text = mContext.getText(R.string.string_153);
        } else {
                text = mContext.getText(R.string.string_195);
        }

        Notification uploadedNotification = new Notification(
                R.drawable.icon, text, System.currentTimeMillis());
        uploadedNotification.flags |= Notification.FLAG_AUTO_CANCEL;
        Intent notificationIntent = new Intent();
        if(isSuccess && mSaveShareType == 0) {
            notificationIntent = new Intent(mContext, FinishUploadingActivity.class);
            notificationIntent.setFlags(notificationIntent.getFlags() | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            notificationIntent.putExtra("from_notification", true);
        }

        PendingIntent contentIntent = PendingIntent.getActivity(mContext.getApplicationContext(),
                0, notificationIntent, 0);
        uploadedNotification.contentIntent = contentIntent;
        uploadedNotification.setLatestEventInfo(mContext.getApplicationContext(), mContext.getText(R.string.string_1), text, contentIntent);
        mNotificationManager.notify(NOTITY_UPLOADED_ID, uploadedNotification);
    }

    /**
     * Converts byte counts to a clamped percentage, e.g. 1,500,000 of 6,000,000 gives 25%. A
     * positive UploadFrameView.mUploadPercent acts as a floor, so with 40 stored the bar shows
     * 40%. mNotification must already exist, which showUploadingNotification ensures at the start
     * of each run.
     */
    public void updateUploadingProgress(long uploadedBytes, long totalBytes) {
        float percent = 0.0f;
        // A zero or negative total leaves the percentage at 0 instead of dividing by zero.
        if (totalBytes > 0) {
            percent = ((float) uploadedBytes / totalBytes) * MAX_UPLOADING_PROGRESS;
            if (percent > MAX_UPLOADING_PROGRESS) {
                percent = MAX_UPLOADING_PROGRESS;
            }
        }
        if (UploadFrameView.mUploadPercent > 0 && percent < UploadFrameView.mUploadPercent){
            percent = UploadFrameView.mUploadPercent;
        }
        mNotification.contentView.setTextViewText(R.id.nf_tv_percent, (int) percent + "%");
        mNotification.contentView.setProgressBar(R.id.nf_status_progress, MAX_UPLOADING_PROGRESS, (int) percent, false);
        mNotificationManager.notify(NOTIFY_UPLOADING_ID, mNotification);
    }

    /**
     * Clamps a ready-made percentage into 0..100, e.g. -5 shows 0% and 130 shows 100%, without the
     * UploadFrameView floor used by the byte-based overload.
     */
    public void updateUploadingProgress(int percent) {
        if (percent < 0) {
            percent = 0;
        }
        if (percent > MAX_UPLOADING_PROGRESS) {
            percent = MAX_UPLOADING_PROGRESS;
        }
        mNotification.contentView.setTextViewText(R.id.nf_tv_percent, percent + "%");
        mNotification.contentView.setProgressBar(R.id.nf_status_progress, MAX_UPLOADING_PROGRESS,
                percent, false);
        mNotificationManager.notify(NOTIFY_UPLOADING_ID, mNotification);
    }

    /**
     * Inserts the movie into the database, which returns the path of its timeline file, parses the
     * timeline into that file from the list chosen by isSaveFromUpload, and copies the file to the
     * SD-card timeline folder. Returns null if the insert gives no path. Copy errors are only
     * logged, and the internal path is returned anyway.
     */
    private String saveToTimeLineFileAndDatabase(TimeLineInfo timeline, boolean isUploaded, int serviceType) {
        CommonUtils.logDebug(TAG, "saveToTimeLineFileAndDatabase ");
        String fileName = mPiCsService.insertMovie(timeline.movie, isUploaded, "0", serviceType);
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }

        if (isSaveFromUpload) {
            CommonUtils.logDebug(TAG, "Start From Upload");
            mPiCsService.parseToTimeLine(mPhotosUpload, timeline, fileName, -1);
        } else {
            CommonUtils.logDebug(TAG, "Start From Save");
            mPiCsService.parseToTimeLine(mPhotosSave, timeline, fileName, -1);
        }

        String strInsidePath = mContext.getFilesDir().getAbsolutePath();
        // The copy keeps the file's path relative to the app files directory, so fileName must lie
        // under getFilesDir or the substring is wrong or throws.
        String strSDName = fileName.substring(strInsidePath.length() + 1);
        strSDName = Constants.SAVED_TIME_LINE_SDCARD_PATH + strSDName;

        InputStream inputTempl = null;
        FileOutputStream outputTempl = null;
        int bufferSize = 1024 * 4;
        try {
            inputTempl = new FileInputStream(new File(fileName));
            outputTempl = new FileOutputStream(new File(strSDName));
            byte[] buffer = new byte[bufferSize];
            int len = inputTempl.read(buffer, 0, bufferSize);
            // Copies 4 KB at a time; read returns -1 at end of file, which ends the loop.
            while (len > 0) {
                outputTempl.write(buffer, 0, len);
                len = inputTempl.read(buffer, 0, bufferSize);
                outputTempl.flush();
            }
            outputTempl.close();
            outputTempl = null;
            inputTempl.close();
            inputTempl = null;
        } catch (IOException e) {
            CommonUtils.logError(TAG + "[saveToTimeLineFile]", "write timeline error!");
        } finally {
            // Closes whichever stream is still open after an exception; on the normal path both
            // were already closed and set to null.
            if (outputTempl != null) {
                try {
                    outputTempl.close();
                } catch (IOException e) {
                }
                outputTempl = null;
            }
            if (inputTempl != null) {
                try {
                    inputTempl.close();
                } catch (IOException e) {
                }
                inputTempl = null;
            }
        }

        CommonUtils.logDebug(TAG, "+++++ timeline path = "+fileName);
        return fileName;
    }

    /**
     * Points the last queued movie's music at its template's embedded background track and sets
     * musicType to 1; the queue must not be empty.
     */
    public void resetToDefaultBGM(){
        int num = getTimeLineInfos().size() - 1;
        TimeLineInfo info = getTimeLineInfos().get(num);
        info.musicUrl = info.movie.getTemplate().getBGMEmbededPath();

        info.musicType = 1;
    }

    public final ArrayList<TimeLineInfo> getTimeLineInfos() {
        return mTimelineInfo;
    }

    public final String getMovieId() {
        return mMovieId;
    }

    /**
     * Removes every queued entry not flagged as uploading, clearing its maps and movie fields
     * first; the entry being uploaded stays.
     */
    public void clearSavedTimelineData()
    {
        CommonUtils.logInfo(TAG, "Before clear saved movie");
        for (int i = 0 ; i < mTimelineInfo.size() ; i ++)
        {
            CommonUtils.logDebug(TAG, "[clearSavedTimelineData]: title = "+mTimelineInfo.get(i).movie.getTitle()+"; status = "+mTimelineInfo.get(i).status);
        }
        for (int pos = 0; pos < mTimelineInfo.size();)
        {
            if (!isUploadingMovie(mTimelineInfo.get(pos)))
            {
                clearTimelineInfoAtIndex(pos);
                // Scanning restarts from 0 after each removal, since remove shifts later entries
                // down.
                pos = 0;
            }
            else
            {
                pos ++;
            }
        }
        CommonUtils.logInfo(TAG, "after clear saved movie");
        for (int i = 0 ; i < mTimelineInfo .size() ; i ++)
        {
            CommonUtils.logDebug(TAG, "[clearSavedTimelineData]: title = "+mTimelineInfo.get(i).movie.getTitle()+"; status = "+mTimelineInfo.get(i).status);
        }
    }

    /**
     * Empties the entry's maps and the movie's fields before removing it, so other holders of the
     * same objects also see them cleared.
     */
    private void clearTimelineInfoAtIndex(int pos)
    {
        if (mTimelineInfo.get(pos).materialPhotos != null)
        {
            mTimelineInfo.get(pos).materialPhotos.clear();
        }
        if (mTimelineInfo.get(pos).textIdValues != null)
        {
            mTimelineInfo.get(pos).textIdValues.clear();
        }
        if (mTimelineInfo.get(pos).movie != null)
        {
            clearMovie(mTimelineInfo.get(pos).movie);
        }

        mTimelineInfo.remove(pos);
    }

    private void clearMovie(Movie movie)
    {
        if (movie != null)
        {
            if (movie.getAnimations() != null)
            {
                movie.getAnimations().clear();
            }
            movie.setDescription(null);
            movie.setDuration(null);
            movie.setEditId(null);
            movie.setLocalThumbnail(null);
            movie.setOwner(null);
            movie.setPublicLevel(null);
            movie.setPublishDate(null);
            movie.setLastViewedDate(null);
            movie.setUpdateDate(null);
            movie.setThumbnail(null);
            movie.setTemplate(null);
            movie.setTimeLineContent(null);
            movie.setTitle(null);
            movie.setTitleJp(null);
            movie.setUpdateDate(null);
            if (movie.getTrackIds() != null)
            {
                movie.getTrackIds().clear();
            }
        }
    }

    /**
     * Status bit 1 marks the entry being uploaded; start sets it on entry 0.
     */
    private boolean isUploadingMovie(TimeLineInfo timeLineInfo) {
        return ((timeLineInfo.status & 1) == 1);
    }

    /**
     * Removes every entry flagged as uploading, restarting the scan after each removal; an empty
     * or null queue is left as is.
     */
    public void clearUploadingTimelineData()
    {
        if ((mTimelineInfo == null) || (mTimelineInfo.size() == 0))
        {
            return;
        }

        for (int pos = 0; pos < mTimelineInfo.size();) {
            if (isUploadingMovie(mTimelineInfo.get(pos))) {
                clearTimelineInfoAtIndex(pos);
                pos = 0;
            } else {
                pos++;
            }
        }
    }

    /**
     * Returns the movie of the first entry flagged as uploading, or null when none is flagged or
     * the queue is empty.
     */
    public Movie getUploadingMovie()
    {
        Movie retMovie = null;

        if ((mTimelineInfo!= null) && (mTimelineInfo.size() > 0))
        {
            for (int i = 0 ; i < mTimelineInfo.size() ; i ++)
            {
                CommonUtils.logDebug(TAG, "[getUploadingMovie] movie title = "+mTimelineInfo.get(i).movie.getTitle()+";movie status = "+mTimelineInfo.get(i).status);
                if (isUploadingMovie(mTimelineInfo.get(i)))
                {
                    retMovie = mTimelineInfo.get(i).movie;
                    break;
                }
            }
        }

        return retMovie;
    }

    public void logMovieInfo()
    {
        if(mTimelineInfo!=null)
        {
            for(int pos =0; pos < mTimelineInfo.size(); pos++)
            {
                Movie movie = mTimelineInfo.get(pos).movie;
                CommonUtils.logDebug(TAG, "pos = " + pos +"; title = " + movie.getTitle() + "; is uploading = " + isUploadingMovie(mTimelineInfo.get(pos)));
            }
        }
    }

    /**
     * Only type 1 is checked: the token counts as valid if the current-account request completes;
     * any exception, including a missing account, gives false, and every other type also returns
     * false.
     */
    public boolean isAccessTokenValid(){
        boolean bRet = false;
        if(1 == mSaveShareType) {
            try{
                FacebookConnection connection = new FacebookConnection();
                connection.getCurrentAccount(PreferenceUtils.getFacebookAccount(mContext).getToken());
                bRet = true;
            }  catch (Exception ex){
                bRet = false;
            }
        }

        return bRet;
    }

    /**
     * Rewrites an existing timeline file for the last queued movie on a new thread: the database
     * record and file are overwritten from the current movie photos, and when the movie was
     * uploaded, the file is sent again through AzureConnection with the Facebook account and type
     * 0. Errors are only logged, and the listener is always called from that thread.
     */
    public final void overwriteTimeline(final String fileName, final boolean uploaded, final OverwriteTimeLineListener listener) {
        Thread thread = new Thread("OverwriteTimeline") {
            @Override
            public void run() {
                super.run();
                TimeLineInfo timeline = mTimelineInfo.get(mTimelineInfo.size() - 1);

                final Cursor c = mPiCsService.getMoviePhoto(false);
                ArrayList<Photo> photos = new ArrayList<Photo>();
                CommonUtils.convertCursorToPhotos(c, photos);
                c.close();

                // The database record is overwritten before parsing, so the file and record end up
                // describing the same movie.
                mPiCsService.overwriteMovieByLocalPath(timeline.movie,fileName);
                mPiCsService.parseToTimeLine(photos, timeline, fileName, -1);
                if (uploaded) {
                    try {
                        InputStream is = new FileInputStream(fileName);
                        Account account = PreferenceUtils.getFacebookAccount(mContext);
                        new AzureConnection().updateMovie(timeline.movie, is, account, 0);
                    } catch (FileNotFoundException e) {
                        CommonUtils.logError(TAG, "[overwriteTimeline]: Error happens when read current timeline from local...");
                    } catch (UnexpectedException e) {
                        CommonUtils.logError(TAG, "[overwriteTimeline]: Error happens when update movie to SNS back-end...");
                    }
                }

                listener.overWriteTimelineComplete();
            }
        };

        thread.start();
    }
};
