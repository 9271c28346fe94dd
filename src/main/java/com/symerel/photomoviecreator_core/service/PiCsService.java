/*
 * Keeps the app's local SQLite data for photos, movies, music and timeline files, and runs the
 * longer jobs on that data away from the calling thread. One DatabaseConnection sits in a static
 * field, so every instance and the static photo sync share it, and opening or closing it anywhere
 * affects them all. Katamary grouping and the photo syncs run on named Threads coordinated by
 * static AtomicBoolean flags, which serve both as state and as wait/notify monitors. Most other
 * jobs run on BaseAsyncTask subclasses whose onPostExecute passes a Result to an
 * AsyncTaskListener. Timeline files are named from a movie's original name plus a bracketed
 * external number, and helpers parse those names to pick free ones and to mirror files between the
 * app files directory and the Constants folders.
 */
package com.symerel.photomoviecreator_core.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.text.TextUtils;
import android.util.Log;

import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.connection.AzureConnection;
import com.symerel.photomoviecreator_core.connection.DatabaseConnection;
import com.symerel.photomoviecreator_core.connection.FacebookConnection;
import com.symerel.photomoviecreator_core.connection.MixiConnection;
import com.symerel.photomoviecreator_core.connection.PicasaConnection;
import com.symerel.photomoviecreator_core.downloader.MovieUploader;
import com.symerel.photomoviecreator_core.dto.LoginInfo;
import com.symerel.photomoviecreator_core.exception.ConnectException;
import com.symerel.photomoviecreator_core.exception.ServerException;
import com.symerel.photomoviecreator_core.exception.UnexpectedException;
import com.symerel.photomoviecreator_core.models.Account;
import com.symerel.photomoviecreator_core.models.Album;
import com.symerel.photomoviecreator_core.models.Constants;
import com.symerel.photomoviecreator_core.models.EntrySchema;
import com.symerel.photomoviecreator_core.models.Error;
import com.symerel.photomoviecreator_core.models.Filter;
import com.symerel.photomoviecreator_core.models.ImageOptions;
import com.symerel.photomoviecreator_core.models.Katamary;
import com.symerel.photomoviecreator_core.models.Movie;
import com.symerel.photomoviecreator_core.models.Music;
import com.symerel.photomoviecreator_core.models.Photo;
import com.symerel.photomoviecreator_core.models.Result;
import com.symerel.photomoviecreator_core.sco.LoginCondition;
import com.symerel.photomoviecreator_core.sco.PopularMovieSearchCondition;
import com.symerel.photomoviecreator_core.utils.CommonUtils;
import com.symerel.photomoviecreator_core.utils.ImageUtils;
import com.symerel.photomoviecreator_core.utils.PreferenceUtils;
import com.symerel.photomoviecreator_core.xmlparser.LocalTimelineParser;
import com.symerel.photomoviecreator_core.xmlparser.TemplateBGMParser;
import com.symerel.photomoviecreator_core.xmlparser.TemplatePaser;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Data service for photos, movies, music and timelines backed by the local database.
 */
public class PiCsService {
	private static final String TAG = "PiCsService";

	/**
	 * One day in milliseconds, 24*3600*1000 = 86,400,000, which still fits in an int before
	 * widening to long. Cases B and C step their day windows back by this amount.
	 */
	private final long mDayInMiliSeconds = 24*3600*1000;
	/**
	 * One hour, 3,600,000 ms. Case A builds its 1-, 2-, 3- and 12-hour windows from multiples of
	 * this value.
	 */
	private final long mHourInMiliSeconds = 1*3600*1000;
	/**
	 * Static, so every PiCsService and the static performSyncPhoto share one connection. The first
	 * constructor creates it, and nothing in this class sets it back to null.
	 */
	private static DatabaseConnection mDataConnection;
	private Context mContext;
	
	//Performing sync local photos
	public static AtomicBoolean sLocalPending = new AtomicBoolean(false);
	//Performing sync Picasa photos
	public static AtomicBoolean sPicasaPending = new AtomicBoolean(false);
	//Performing create katamary
	public static AtomicBoolean sKatamaryPending = new AtomicBoolean(false);
	/**
	 * Set to true when a katamary thread starts its photo query. It is cleared, and waiters on
	 * this object are notified, once the latest thread's query has finished.
	 */
	public static AtomicBoolean sNofityPending = new AtomicBoolean(false);
	
	/**
	 * Id of the katamary thread started most recently, or -1 before the first start. Each katamary
	 * thread compares its own id with this value to learn whether a newer request has replaced it.
	 */
	private long mKatamaryThreadId = -1;
	
	/**
	 * Creates the shared connection on first use. Later instances reuse it, so the context stored
	 * in it is the context of the first caller.
	 */
	public PiCsService(Context context) {
		mContext = context;
		if (null == mDataConnection) {
			mDataConnection = new DatabaseConnection(mContext);
		}
		
		// The connection is opened only while it has no database, so an instance built while the
		// shared connection is already open leaves it as it is.
		if (mDataConnection.getDatabase() == null) {
			mDataConnection.open();
			if (DatabaseConnection.mIsNeededInnit) {
			}
		}
	}
	
	/**
	 * Works on the shared static connection, so reopening here also serves every other instance
	 * and background thread.
	 */
	public void openDatabase() {
		if (null != mDataConnection) {
			mDataConnection.open();
		}
	}
	
	/**
	 * Closes the shared connection for every instance, including background threads or tasks that
	 * are still using it.
	 */
	public void closeDatabase() {
		if (null != mDataConnection) {
			mDataConnection.close();
		}
	}
	/**
	 * Exposes the shared data connection.
	 * 
	 * @return the shared data connection.
	 */
	public static DatabaseConnection getDatabaseConnection() {
		return mDataConnection;
	}
	/**
	 * @return the context of this service.
	 */
	public Context getContext() {
		return mContext;
	}
	
	/**
	 * Create filter for katamary base on the filer kind
	 * 
	 * @param context
	 * @param filterKind 1: area, 2: album folder, otherwise date
	 * @param stepValue
	 * @return
	 */
	public final Filter.Type createFilter(Context context, int filterKind, int stepValue) {
		// Chooses the grouping rule. filterKind 1 gives an AreaFilter, 2 an AlbumFolderFilter, and
		// any other value, including 0 or a negative number, a DateFilter. stepValue is passed on
		// unchanged, and the inner classes use a fresh Filter as their outer instance.
		Filter filterType = new Filter();
		Filter.FilterSet priorFilter;
		
		switch (filterKind) {
		case 1: 
			priorFilter = filterType.new AreaFilter(context, stepValue);
			break;
		case 2:
			priorFilter = filterType.new AlbumFolderFilter(context, stepValue);
			break;
		default:
			priorFilter = filterType.new DateFilter(context, stepValue);
			break;
		}
		
		// The FilterSet is returned as the declared Filter.Type, so it can be passed straight to
		// createKatamary.
		return priorFilter;
	}
	
	/**
	 * Create katamary from the photo cursor follow filter.
	 * @param photo the cursor that referring to the list of photos.
	 * @param filterType the type of katamary
	 * @return all active katamaries on the selected photos.
	 */
	public final ArrayList<Katamary> createKatamary(Cursor photo, Filter.Type filterType) {
		// Returns an empty list rather than null when the cursor or the filter is missing.
		ArrayList<Katamary> arrKat = new ArrayList<Katamary>();
		if (photo == null || filterType == null) {
			return arrKat;
		}
		
		// Only consecutive rows can share a group: each outer pass opens a group at row i and
		// extends it while the following rows match. Equal values that are not adjacent therefore
		// form separate groups, so the cursor should already be ordered by the filter's key.
		int totalPhotos = photo.getCount();
		for (int i = 0; i < totalPhotos; i++) {
			int beginIndex = i;
			photo.moveToPosition(i);
			Object valueBegin = filterType.getValue(photo);
			Object valueEnd = valueBegin;
			
			// The inner loop moves the cursor past the group. When it breaks, the cursor rests on
			// the next group's first row; the outer loop's i++ and moveToPosition return to that
			// row as the next beginIndex.
			while (photo.moveToNext()) {
				Object value = filterType.getValue(photo);
				// Each row is compared with the group's first value, not with the row just before
				// it.
				if (!filterType.isSameGroup(value, valueBegin)) {
					//stop at the first photo of another group
					break;
				}
				valueEnd = value;
				i++;
			}
			// endIndex is inclusive. Example: values A, A, B in rows 0..2 give groups [0,1] and
			// [2,2].
			int endIndex = i;
			
			// getName gets the last value first and the first value second. With one-row groups
			// both are the same value. The fourth constructor argument is passed as null.
			Katamary kat = new Katamary(filterType.getName(valueEnd, valueBegin), beginIndex, endIndex, null);
			arrKat.add(kat);
		}
		
		return arrKat;
	}
	
	/**
	 * Create the auto movie name.
	 */
	public final String creatAutomovieName(Boolean bool, Filter.Type filterType){
		// Returns null when the cursor or the filter is missing. Otherwise it returns the name of
		// the first date group in the auto-movie table.
		String rez = null;
		Cursor autoMoviePhoto = null;
		// true reads every auto-movie row, false only rows with selected=1. Both are ordered by
		// date_created, so the first row holds the earliest date.
		if(bool){
			autoMoviePhoto = DatabaseConnection.AUTO_MOVIEPHOTO_SCHEMA.query(mDataConnection.getDatabase(), null, "date_created");
		}else{
			StringBuffer where = new StringBuffer();
    		where.append("selected").append("=1");
    		autoMoviePhoto =  DatabaseConnection.AUTO_MOVIEPHOTO_SCHEMA.query(mDataConnection.getDatabase(), where.toString(), "date_created");
		}
		if(autoMoviePhoto == null || filterType == null) return rez;
		// The earliest date opens the group. labelEnd moves forward while later dates belong to
		// the same group as the earliest, and the loop stops at the first date that does not.
		autoMoviePhoto.moveToFirst();
		int indexDate = autoMoviePhoto.getColumnIndex("date_created");
		String labelBegin = autoMoviePhoto.getString(indexDate);
		String labelEnd = labelBegin;
		while(autoMoviePhoto.moveToNext()){ 
			String labelMiddle = autoMoviePhoto.getString(indexDate);
			if(filterType.isSameGroup(labelMiddle,labelBegin)){
				labelEnd = labelMiddle;
			}else break;
		}
		// Passes (first, last), which is the reverse of the (last, first) order createKatamary
		// uses for getName.
		rez = filterType.getName(labelBegin,labelEnd);
		return rez;
	}

	/**
	 * create katamaries base on the filter
	 * @param userId
	 * @param filterType
	 * @param completeListener this listener will be called when 
	 * all active katamaries were ready, if this thread is still the latest one. 
	 */
	public void createKatamary(final String userId, 
			final Filter.Type filterType, 
			final AsyncTaskListener completeListener) {
		// Each call starts a new thread and records it as the latest. Only the latest thread's
		// result reaches the listener, so rapid repeated calls deliver at most the newest
		// grouping.
		Thread createThread = new Thread("KatamaryThread") {
			@Override
			public void run() {
				super.run();
				//Wait the previous creation existed.
				synchronized (sKatamaryPending) {
					// Waits while another creation is running. A waiter that is no longer the
					// latest returns at once, so only the newest queued request goes on. An
					// interrupt ends the wait, and the thread then proceeds.
					while (sKatamaryPending.get()) {
						if (getId() != mKatamaryThreadId) {
							//someone else enters and is next to get out
							return;
						}
						try {
							// wait releases the monitor. The notifyAll at the end of a running
							// creation wakes every waiter, and each one rechecks the flag and its
							// own id.
							sKatamaryPending.wait();
						} catch (InterruptedException e) {
							break;
						}
					}
				}
				
				CommonUtils.logDebug(TAG, "createKatamary()..BEGIN");
				
				// Marks a creation as running so that later threads wait, and raises
				// sNofityPending while the photo query is in progress.
				sKatamaryPending.set(true);
				sNofityPending.set(true);
				long timeBegin = System.currentTimeMillis();
				// The cursor comes from the shared connection for this user and filter, and its
				// row order decides how createKatamary forms groups.
				Cursor photo = mDataConnection.getPhotos(userId, filterType);
				CommonUtils.logDebug(TAG, "createKatamary().. query photos finished");
				// The id is rechecked after the possibly slow query. A request that was replaced
				// in the meantime releases the flag and wakes the waiters before it returns, so
				// the newer thread can start.
				if (getId() != mKatamaryThreadId) {
					//a newer creation was requested, stop this one
					sKatamaryPending.set(false);
					// notifyAll must be called while holding the object's monitor, hence the
					// synchronized block. Without the notify, waiting threads would stay blocked
					// until some other creation ended.
					synchronized (sKatamaryPending) {
						sKatamaryPending.notifyAll();
					}
					CommonUtils.logInfo(TAG, "createKatamary()..END cause current thread not at top");
					return;
				}
				//inform: the query finished and the katamaries will be created.
				sNofityPending.set(false);
				// Wakes anything blocked on sNofityPending now that the latest query has finished
				// and grouping is about to start.
				synchronized (sNofityPending) {
					sNofityPending.notifyAll();
				}
				
				long timeAfterPhoto = System.currentTimeMillis();
				ArrayList<Katamary> arrKat = createKatamary(photo, filterType);
				long timeAfterKatamary = System.currentTimeMillis();
				// The Result's map holds key 0 for the open photo Cursor and key 1 for the
				// katamary list. The cursor is not closed here; the receiver owns it and reads the
				// katamaries' row ranges from it.
				Result rez = new Result();
				HashMap<Integer, Object> hashTypeValue = new HashMap<Integer, Object>();
				hashTypeValue.put(0, photo);
				hashTypeValue.put(1, arrKat);
				rez.setResult(hashTypeValue); 
				long timeComplete = System.currentTimeMillis();
				CommonUtils.logDebug(TAG, "createKatamary().. query photos: " + (timeAfterPhoto - timeBegin) 
						+ ", create katamary: " + (timeAfterKatamary - timeAfterPhoto) 
						+ ", create returned values: " + (timeComplete - timeAfterKatamary)
						+ ", total time: " + (timeComplete - timeBegin) 
						);
				CommonUtils.logDebug(TAG, "createKatamary()..END");
				
				// Checked again because a newer request may have started during grouping, in which
				// case this result is dropped. The listener runs on this worker thread, not on the
				// UI thread.
				if (getId() == mKatamaryThreadId) {
					completeListener.onNotify(rez);
				} 
				// Releases the flag and wakes the waiters after every run that got this far,
				// whether or not its result was delivered.
				sKatamaryPending.set(false);
				synchronized (sKatamaryPending) {
					sKatamaryPending.notifyAll();
				}
			}
		};
		
		// The id is stored before start(), so when the new thread runs it normally finds its own
		// id as the latest.
		mKatamaryThreadId = createThread.getId();
		createThread.start();
	}
	
	/**
	 * To avoid performing more than one sync task at a time.
	 */
	public final boolean performSyncLocal() {
		//only one local sync thread runs at a time
		if (sLocalPending.compareAndSet(false, true)) {
			// compareAndSet lets only the caller that flips the flag from false to true start a
			// thread; any other caller gets false at once. The thread clears the flag when it
			// ends.
			Thread thread = new Thread("LocalSyncThread") {
				@Override
				public void run() {
					super.run();
					CommonUtils.logDebug(TAG, "performSyncLocal()..BEGIN");
					// Reads from the platform's external images content URI and writes into the
					// shared database.
					LocalDataSource localDataSource = new LocalDataSource(mContext, mDataConnection.getDatabase(), 
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString());
					try {
						long startAlbum = System.currentTimeMillis();
						// Albums are synced before photos. The ReverseGeocoder starts only if both
						// succeed; if either throws one of the caught exceptions, geocoding is
						// skipped and the error is only logged.
						localDataSource.syncUserAlbums();
						long startPhoto = System.currentTimeMillis();
						localDataSource.syncUserPhotos();
						long end = System.currentTimeMillis();
						CommonUtils.logDebug(TAG, localDataSource.getIdPrefix() + "_syncUserAlbums(): " + (startPhoto - startAlbum)
			        	+ ", syncUserPhotos(): " + (end - startPhoto)
			        	+ ", total time: " + (end - startAlbum)
			        	);
						//reverse geocoding
			            ReverseGeocoder geoCoder = new ReverseGeocoder(mContext);
			            geoCoder.start();
					} catch (UnexpectedException e) {
						CommonUtils.logError(TAG, " performSyncLocal: unexpected exception occurs");
					} catch(ConnectException ex) {
						CommonUtils.logError(TAG, " performSyncLocal: unexpected exception occurs");
					}
					// Reached after success or after a caught failure. Clearing the flag and
					// notifying releases a Picasa sync that is waiting on sLocalPending.
					sLocalPending.set(false);
					synchronized (sLocalPending) {
						sLocalPending.notifyAll();
					}
					CommonUtils.logDebug(TAG, "performSyncLocal()..END");
				}
			};
			thread.start();
			return true;
		}
		
		return false;
	}

	/**
	 * Static, so it can run before any PiCsService exists. It has no pending flag, so several
	 * photo syncs can run at the same time.
	 */
	public static void performSyncPhoto(final Context context, final String uri) {
		Thread thread = new Thread("PhotoSyncThread") {
			@Override
			public void run() {
				super.run();
				CommonUtils.logDebug(TAG, "performSyncPhoto()..BEGIN-Uri: " + uri);
				DatabaseConnection dBConnection;
				// Uses the shared connection when one exists. Otherwise it opens a new connection
				// for this run only and does not store it in the static field.
				if (mDataConnection != null) {
					dBConnection = mDataConnection;
				} else {
					dBConnection = new DatabaseConnection(context);
					dBConnection.open();
				}
				// Syncs the single item at the given uri, instead of the whole external images
				// collection.
				LocalDataSource localDataSource = new LocalDataSource(context, 
						dBConnection.getDatabase(), uri);
				try {
					long startPhoto = System.currentTimeMillis();
					localDataSource.syncPhoto();
					long end = System.currentTimeMillis();
					CommonUtils.logDebug(TAG, localDataSource.getIdPrefix() + "_syncPhotos(): " + (end - startPhoto));
				} catch(Exception ex) {
					CommonUtils.logError(TAG+" performSyncPhoto",ex.getMessage());
				}
				CommonUtils.logDebug(TAG, "performSyncPhoto()..END");
			}
		};
		thread.start();
	}
	
	/**
	 * @param picasaAccount
	 * @param arr to sync a couple of selected albums
	 * @return
	 */
	public final boolean performSyncPicasa(final Account picasaAccount, final ArrayList<Album> arr) {
		// Uses the same single-run guard as the local sync, but on sPicasaPending. This overload
		// returns false without logging when a Picasa sync is already running.
		if (sPicasaPending.compareAndSet(false, true)) {
			Thread thread = new Thread("PicasaSyncThread") {
				@Override
				public void run() {
					super.run();
					//local sync will influence this so wait it completed.
					synchronized (sLocalPending) {
						// Waits for a running local sync to finish. performSyncLocal's notifyAll
						// wakes it, and an interrupt makes it stop waiting and carry on.
						while (sLocalPending.get()) {
							try {
								sLocalPending.wait();
							} catch (InterruptedException e) {
								//just expect as the wait finished.
								break;
							}
						}
					}
					
					CommonUtils.logDebug(TAG, "performSyncPicasa()..BEGIN");
					PicasaDataSource picasaDataService = new PicasaDataSource(mContext, 
							mDataConnection.getDatabase(), picasaAccount);
					try {
						long startAlbum = System.currentTimeMillis();
						// Syncs only the albums in arr. The overload without a list calls
						// syncUserAlbums() with no arguments.
						picasaDataService.syncUserAlbums(arr);
						long startPhoto = System.currentTimeMillis();
						picasaDataService.syncUserPhotos();
						long end = System.currentTimeMillis();
						CommonUtils.logDebug(TAG, picasaDataService.getIdPrefix() + "_syncUserAlbums(): " + (startPhoto - startAlbum)
			        	+ ", syncUserPhotos(): " + (end - startPhoto)
			        	+ ", total time: " + (end - startAlbum)
			        	);
						//reverse geocoding
						ReverseGeocoder geoCoder = new ReverseGeocoder(mContext);
			            geoCoder.start();
					} catch (UnexpectedException e) {
						CommonUtils.logError(TAG+" performSyncPicasa",e.getMessage());
					} catch(ConnectException ce){
						CommonUtils.logError(TAG+" performSyncPicasa",ce.getMessage());
					}
					// Cleared after success or a caught failure, and waiters on sPicasaPending are
					// woken.
					sPicasaPending.set(false);
					synchronized (sPicasaPending) {
						sPicasaPending.notifyAll();
					}
					CommonUtils.logDebug(TAG, "performSyncPicasa()..END");
				}
			};
			
			thread.start();
			return true;
		}
		
		return false;
	}
	
	/**
	 * @param picasaAccount
	 * @return
	 */
	public final boolean performSyncPicasa(final Account picasaAccount) {
		// Same flow as the overload above, except that the account's albums are synced via
		// syncUserAlbums() and a refused start is logged.
		if (sPicasaPending.compareAndSet(false, true)) {
			Thread thread = new Thread("PicasaSyncThread") {
				@Override
				public void run() {
					super.run();
					//local sync will influence this so wait it completed.
					synchronized (sLocalPending) {
						while (sLocalPending.get()) {
							try {
								sLocalPending.wait();
							} catch (InterruptedException e) {
								//just expect as the wait finished.
								break;
							}
						}
					}
					
					CommonUtils.logDebug(TAG, "performSyncPicasa()..BEGIN");
					PicasaDataSource picasaDataService = new PicasaDataSource(mContext, 
							mDataConnection.getDatabase(), picasaAccount);
					try {
						long startAlbum = System.currentTimeMillis();
						// With no album list, which albums are synced is left to PicasaDataSource.
						picasaDataService.syncUserAlbums();
						long startPhoto = System.currentTimeMillis();
						picasaDataService.syncUserPhotos();
						long end = System.currentTimeMillis();
						CommonUtils.logDebug(TAG, picasaDataService.getIdPrefix() + "_syncUserAlbums(): " + (startPhoto - startAlbum)
			        	+ ", syncUserPhotos(): " + (end - startPhoto)
			        	+ ", total time: " + (end - startAlbum)
			        	);
						//reverse geocoding
						ReverseGeocoder geoCoder = new ReverseGeocoder(mContext);
			            geoCoder.start();
					} catch (UnexpectedException e) {
						CommonUtils.logError(TAG+" performSyncPicasa",
								"Unexpected expected exception occurs");
					} catch(ConnectException ce) {
						CommonUtils.logError(TAG+" performSyncPicasa: ",
								"Unexpected expected exception occurs");
					}
					sPicasaPending.set(false);
					synchronized (sPicasaPending) {
						sPicasaPending.notifyAll();
					}
					CommonUtils.logDebug(TAG, "performSyncPicasa()..END");
				}
			};
			
			thread.start();
			return true;
		}
		// Only this overload logs when it refuses to start.
		CommonUtils.logError(TAG, "[performSyncPicasa] another sync Picasa photo is pending");
		return false;
	}

	
	/**
	 * save All BGM of Template to Database
	 */
	public final void performSaveBGMOfTemplate(){
		// Runs in the background. It clears the template music rows, then for each file under the
		// BGM asset folder saves a type-1 Music row described by the matching PCTX template and
		// copies the audio into a folder of its own.
		BaseAsyncTask<Void, Void, Void> synsBGM = new BaseAsyncTask<Void,Void,Void>() {
			@Override
			protected Void doInBackground(Void[] arg0) {
				//delete all template BGM (type=1)
				deleteAllTemplateBGM();
				//get all file bgm from Asset Folder BGM
				
				InputStream tempFileIS = null;
				FileOutputStream out = null;
				// Deleting first keeps a rerun from adding a second set of type-1 rows, since
				// saveMusic only inserts.
				AssetManager asset = mContext.getAssets();
				Music bgm;
				String[] listBGM = null;
				try {
					listBGM = asset.list("BGM");
				} catch (IOException e) {
					CommonUtils.logError(TAG, "Can't read BGM in Assets folder");
				}
				// Example: asset 'song.m4a' gets url 'song.m4a', id 'song', template
				// 'PCTX/song.pctx', source 'BGM/song.m4a' and destination THEME_SDCARD_PATH +
				// 'song/song', a copy without the extension.
				for(int k = 0; k < listBGM.length; k++){
					String file = listBGM[k];
					bgm = new Music();
					bgm.setSelected(0);
					bgm.setUrl(file);
					
					//get id
					if(file!=null && file.contains(".m4a"))
						file = file.substring(0, file.indexOf(".m4a"));
					// Only the part before the first '.m4a' becomes the id. A name without it is
					// used whole, and the copy below then looks for '<name>.m4a'.
					bgm.setId(file);
					
					CommonUtils.logError(TAG, "file bgm = " + file);
					bgm.setType(1);
					//read name of BGM in template in PCTX file
					String templatePath =  "PCTX/" + file + ".pctx";
					CommonUtils.logError(TAG, "templatePath = " + templatePath);
					// A missing or unreadable template is only logged, and the row is still saved
					// without the values the parser would have added.
					try {
						InputStream templateIS = asset.open(templatePath);
						TemplateBGMParser templateBGM = new TemplateBGMParser();
						templateBGM.parseTemplateToBGM(templateIS,bgm);
					} catch (IOException e) {
						CommonUtils.logError(TAG, "Can't read template in Assets folder");
					}
					//save music to db with type = 1
					saveMusic(bgm);
					//copy bgm file to sdcard
					try{
						// read BGM from resources
						CommonUtils.logError(TAG + "[PerformSaveBGM]",
								"on start read BGM file from resource. bgmfile = " + file);
						// The row is already inserted at this point, so a failed copy leaves a
						// music row whose file was not written; the loop then moves on to the next
						// asset.
						tempFileIS = asset.open("BGM/" + file + ".m4a");
						CommonUtils.logError(TAG + "[PerformSaveBGM]",
								"on open BGM file from resource.");
						String themePath = file + "/";
						CommonUtils.logError(TAG + "[PerformSaveBGM]",
								"theme Path = " + themePath);
						
						//create the theme folder if it does not exist.
						File folder = new File(Constants.THEME_SDCARD_PATH + themePath);
						// mkdirs also creates missing parent folders. Its result is not checked,
						// so a failure shows up as the exception from FileOutputStream below.
						if (!folder.exists()) {
							//create all require folder path
							folder.mkdirs();
						}
						// write BGM from resource to theme in sdcard.
						out = new FileOutputStream(Constants.THEME_SDCARD_PATH + themePath + file);
						// Copies in 1 KB chunks until read returns -1. A read of 0 bytes writes
						// nothing and loops again.
						byte [] buffer = new byte[1024];
						int read = 0;
						while (read >= 0){
							read = tempFileIS.read(buffer, 0, buffer.length);
							if (read > 0)
								out.write(buffer, 0, read);
					   }
					}catch (IOException e) {
						CommonUtils.logError(TAG + "[PerformSaveBGM]",
								"don't read BGM file from resource.");
						// continue still runs the finally block first, so the streams are closed
						// before the next asset.
						continue;
					}finally{
						// The two streams are closed separately, so a failure closing one does not
						// skip the other.
						if(tempFileIS!=null)
							try {
								tempFileIS.close();
							} catch (IOException e) {
							}
						if(out!= null)
							try {
								out.close();
							} catch (IOException e) {
							}
					}
				}
				return null;
			}
		};
		synsBGM.execute();
	}
	
	/**
	 * Type 1 marks rows added from bundled templates. Music of any other type is left alone.
	 */
	public void deleteAllTemplateBGM(){
		DatabaseConnection.MUSIC_SCHEMA.delete(mDataConnection.getDatabase(), "type='1'");
	}
	//-----------------------------------------------------------------------------------------------------------------------
	/**
	 * Fills the movie photo table with the photos of the given katamary, sorted by taken date.
	 * @param source The container of all photos from the selected katamary.
	 * @param katamary The selected katamary note that all within this source list. 
	 * @param listener Call it after finished the job.
	 */
	public void createMoviePhoto(
			final Cursor source, 
			final Katamary katamary, 
			final AsyncTaskListener listener) {
		// Returns without calling the listener when there is nothing to copy, so a callback cannot
		// be counted on in that case.
		if (source == null || katamary == null || source.isClosed() || source.getCount() == 0) {
			return;
		}
		BaseAsyncTask<Void, Void, Void> createMapPhoto = new BaseAsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void[] arg0) {
				long start = System.currentTimeMillis();
				CommonUtils.logDebug(TAG, "createMoviePhoto()..BEGIN");
				ContentValues values = new ContentValues();
				//Map the all selected katamary into movie photo table
				EntrySchema schema = DatabaseConnection.MOVIEPHOTO_SCHEMA;
				SQLiteDatabase db = mDataConnection.getDatabase();
				// The table is emptied first because it holds the photos of one movie at a time.
				schema.delete(db, null);
				
				//prepare data
				int numPhoto = katamary.getNumsPhoto();
				// The katamary's range indexes rows of this same cursor, so source must be the
				// cursor the katamaries were built from. Example: begin 4 with 3 photos reads rows
				// 4, 5 and 6.
				int beginIndex = katamary.getBeginIndex();
				int columnId = source.getColumnIndex("content_id");
				int columnDate = source.getColumnIndex("date_created");
				int columnThumbUrl = source.getColumnIndex("thumbnail_url");
				int columnOriginalUrl = source.getColumnIndex("content");
				int columnOrientation = source.getColumnIndex("orientation");
				int columnPublicLevel = source.getColumnIndex("public_level");
				int columnFacebookId = source.getColumnIndex("facebookId");
				int columnFacebookUrl = source.getColumnIndex("facebookUrl");
				Photo[] listPhoto = new Photo[numPhoto];
				for (int i = 0; i < listPhoto.length; i++) {
					listPhoto[i] = new Photo();
					source.moveToPosition(beginIndex + i);
					listPhoto[i].setId(source.getString(columnId));
					listPhoto[i].setTakenDate(source.getString(columnDate));
					listPhoto[i].setThumbnail(source.getString(columnThumbUrl));
					listPhoto[i].setContent(source.getString(columnOriginalUrl));
					// Orientation is read as text and parsed, so the column must hold a decimal
					// integer.
					listPhoto[i].setOrientation(Integer.parseInt(source.getString(columnOrientation)));
					listPhoto[i].setPublicLevel(source.getString(columnPublicLevel));
					listPhoto[i].setFacebookId(source.getString(columnFacebookId));
					listPhoto[i].setFacebookUrl(source.getString(columnFacebookUrl));
				}
				
				// Sorts by the taken-date strings, so the order is lexical. It matches time order
				// for fixed-width formats such as yyyy-MM-dd HH:mm:ss.
				Arrays.sort(listPhoto, new Comparator<Photo>(){
					@Override
					public int compare(Photo object1, Photo object2) {
						return object1.getTakenDate().compareTo(object2.getTakenDate());
					}});
				
				// All inserts share one transaction. If an exception escapes before
				// setTransactionSuccessful, endTransaction rolls every row back.
				db.beginTransaction();
				
				try{
					for (int i = 0; i < numPhoto; i++) {
						Photo photo = listPhoto[i];
						
						values.put("content_id", photo.getId());
						values.put("date_created", photo.getTakenDate());
						values.put("thumbnail_url", photo.getThumbnail());
						values.put("orginal_url", photo.getContent());
						values.put("selected", 1);
						values.put("caption", "");
						// position is the index after sorting, so positions follow taken date
						// starting at 0. values is reused, and every row sets the same keys, so
						// nothing carries over from the previous row.
						values.put("position", i);
						values.put("orientation", photo.getOrientation());
						values.put("public_level", photo.getPublicLevel());
						values.put("facebookId", photo.getFacebookId());
						values.put("facebookUrl", photo.getFacebookUrl());
						//The order of photo are list by taken dated 
						schema.insert(db, values);
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				
				long end = System.currentTimeMillis();
				CommonUtils.logDebug(TAG, "createMoviePhoto()..END. Insert MoviePhoto table time " + (end - start));
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// Runs on the UI thread after the inserts. The Result is empty and only signals
				// completion.
				if (listener != null) {
					Result rez = new Result();
					listener.onNotify(rez);
				}
			}
		};
		
		createMapPhoto.execute();
	}
	public void moveDataFromTrialVersion(final AsyncTaskListener listener){
		// Gathers .pctx files from the PICS folder and the saved-timeline folder and skips those
		// already in the app files directory. Each remaining file is moved into the saved-timeline
		// folder under a free name, recorded as a movie, and copied to the path chosen for that
		// movie.
		BaseAsyncTask<Void, Void, Result> baseProcessor = new BaseAsyncTask<Void, Void, Result>(){

			@Override
			protected Result doInBackground(Void[] Void) {
				long start = System.currentTimeMillis();
				Result result = new Result();
				Error error = new Error();
				CommonUtils.logDebug(TAG, "moveDataFromTrialVersion()..BEGIN");
				FilenameFilter fillter = new FilenameFilter() {
					@Override
					public boolean accept(File directory, String filename) {
						return filename.endsWith(".pctx");
					}
				};
				// listFiles returns null when a folder is missing or unreadable, which is why each
				// array is checked before copying.
				File pictFolder = new File(Constants.PICS_SDCARD_PATH);
				File[] picsfiles = pictFolder.listFiles(fillter);
				File pmcFolder = new File(Constants.SAVED_TIME_LINE_SDCARD_PATH);
				File[] pmcfiles = pmcFolder.listFiles(fillter);
				//get all .pctx files in the PICS folder and the saved timeline folder
				ArrayList<File> SourceTimelineFiles = new ArrayList<File>();
				if(picsfiles!=null){
					for(File f : picsfiles){
						SourceTimelineFiles.add(f);
					}
				}
				if(pmcfiles!=null){
					for(File f : pmcfiles){
						SourceTimelineFiles.add(f);
					}
				}
				
				// With no source files the Result carries MOVING_DATA_NO_FILE and nothing else
				// happens.
				if(SourceTimelineFiles==null || SourceTimelineFiles.size()==0){
					//error
					error.setCode(Constants.MOVING_DATA_NO_FILE);
					result.setError(error);
				}else{
					// Once isError is set it stays set for the rest of the loop. Later files are
					// still moved, but the save-and-copy step is skipped for them, and the Result
					// ends with MOVING_DATA_ERROR_OCCURRED.
					boolean isError = false;
					for(File inputFile : SourceTimelineFiles){
						// TO check if timelinefile is exists then do nothing; else
						// to check duplicate original name then create new name ; else no duplicate in original name then move on
						if(!isTimelineExists(inputFile)){
							// Reached only for files that do not match an existing timeline in the
							// files directory by original name and byte length.
							String originalNameInputFile = getTimeLineOriginalName(inputFile);
							String timelineFolderAddress = mContext.getFilesDir().getAbsolutePath();
							timelineFolderAddress = timelineFolderAddress  + "/";
							File timelineFolder = new File(timelineFolderAddress);
							fillter = new FilenameFilter() {
								@Override
								public boolean accept(File directory, String filename) {
									return filename.endsWith(".pctx");
								}
							};
							File[] timelineFiles = timelineFolder.listFiles(fillter);
							// Example: importing 'Trip.pctx' while the files directory holds
							// 'Trip.pctx' and 'Trip(3).pctx' gives 3, then 4, so the file becomes
							// 'Trip(4).pctx'. With no match the value is 0, then 1, and the file
							// keeps its own name.
							int maxExternalName = getMaxExternalNameInFiles(timelineFiles,originalNameInputFile);
							maxExternalName += 1;
							File outputFile = null;
							// The free number comes from the files directory, but the output file
							// is placed in the saved-timeline folder.
							if(maxExternalName>1){
								//create new outputfile with external_name>1
								outputFile = new File(Constants.SAVED_TIME_LINE_SDCARD_PATH + originalNameInputFile+"("+maxExternalName+")"+ ".pctx");
							}else{
								//keep the original file name
								outputFile = new File(Constants.SAVED_TIME_LINE_SDCARD_PATH + inputFile.getName());
							}
							
							// renameTo returns false instead of throwing when the move fails, for
							// example across file systems.
							if(!inputFile.renameTo(outputFile)) {
								isError = true;
							}
							
							if(!isError){
								//save timeline to database if success
								String timeLinePath = saveTimelineToDB(outputFile);
								// The returned path is where insertMovie placed the timeline in
								// the files directory, and the moved file is copied there. An
								// empty path means parsing or insertion failed, and only a log
								// entry is written.
								if(!TextUtils.isEmpty(timeLinePath)){
									//if have timeline then copy to to sdcard folder
									CommonUtils.copyTimelineFile(outputFile.getPath(), timeLinePath);
								}else{
									CommonUtils.logError(TAG, "error:timeLinePath=null");
								}
							}
						}
					}
					if(isError){
						//error
						error.setCode(Constants.MOVING_DATA_ERROR_OCCURRED);
						result.setError(error);
					}
					long end = System.currentTimeMillis();
					CommonUtils.logDebug(TAG, "moveDataFromTrialVersion()..END. time: " + (end - start));
				}
				return result;
			}
			
			@Override
			protected void onPostExecute(Result result){
				super.onPostExecute(result);
				if(listener!=null){
					listener.onNotify(result);
				}
			}
		};
		baseProcessor.execute();
	}
	public  String saveTimelineToDB(File fileTimeLine){
		Movie movie;
		CommonUtils.logDebug(TAG, "saveTimelineToDB...");
		String timeLinePath = null;
		// Returns null when the file is missing, cannot be opened or does not parse into a Movie.
		if(CommonUtils.isFileExist(fileTimeLine.getPath())){
			//parse timeline to movie
			movie = new Movie();
			try {
				InputStream inputStream = new FileInputStream(fileTimeLine);
				LocalTimelineParser timelineParser = new LocalTimelineParser();
				// The parser reports failure through the Result's error rather than by throwing,
				// so only a non-null result is inserted.
				Result result = timelineParser.parseToMovie(inputStream);
				if(result.getResult()!=null){
					movie = (Movie) result.getResult();
					String movieTitle = getTimeLineOriginalName(fileTimeLine);
					// Stored as a local movie: type '0', friend '0', no account (-1), and a title
					// equal to the file's base name with any (n) suffix removed.
					movie.setMovieType("0");
					CommonUtils.logDebug(TAG, "movieTitle==" + movieTitle);
					movie.setTitle(movieTitle);
					timeLinePath = insertMovie(movie, false,"0", -1);
					CommonUtils.logDebug(TAG, "timelinePath==" + timeLinePath);
				}else{
					if(result.getError()!=null){
						String error = result.getError().getMessage();
						CommonUtils.logDebug(TAG, "error:"+error);
					}
				}
			} catch (FileNotFoundException e) {
				CommonUtils.logDebug(TAG, "error:"+e.getMessage());
				e.printStackTrace();
			}
		}else{
			CommonUtils.logError(TAG, "file not exist");
		}
		return timeLinePath;
	}
	public String getTimeLineOriginalName(File file){
		String rez = null;
		// Returns null unless the file exists and ends with '.pctx'. Otherwise it strips the
		// extension and a trailing '(n)' whose n parses as an integer. Example: 'Trip(2).pctx'
		// gives 'Trip' and 'Trip(x).pctx' gives 'Trip(x)'.
		if(file.exists() && file.getName().endsWith(".pctx")){
			String name = file.getName();
			name = name.substring(0, name.length()-".pctx".length());
			if(name.endsWith(")")){
				// With no '(' the index is -1. The parse or the substring then throws, and the
				// catch keeps the name unchanged, so '12).pctx' gives '12)'.
				int index = name.lastIndexOf("(",name.length());
				try{
					String temp = name.substring(index+1, name.length()-1);
					Integer.valueOf(temp);
					name = name.substring(0, index);
				}catch(Exception e){

				}
			}
			rez = name;
		}
		return rez;
	}
	public int getTimeLineExternalName(File file){
		int rez = 0;
		// Returns the n of a trailing '(n)' before '.pctx', otherwise 0. Example: 'Trip(3).pctx'
		// gives 3, and both 'Trip.pctx' and 'Trip(x).pctx' give 0.
		if(file.exists() && file.getName().endsWith(".pctx")){
			String name = file.getName();
			name = name.substring(0, name.length() - ".pctx".length());
			if(name.endsWith(")")){
				int index = name.lastIndexOf("(",name.length());
				try{
					String temp = name.substring(index+1, name.length()-1);
					Integer integer = Integer.valueOf(temp);
					rez = integer;
				}catch(Exception e){
					rez = 0;
				}
			}
		}
		return rez;
	}
	public int getMaxExternalNameInFiles(File[] files, String originalName){
		int rez = 0;
		// Returns the highest suffix among files with the same original name. No files, a null
		// name or no match gives 0. Example: 'Trip.pctx' and 'Trip(2).pctx' give 2.
		if(files!=null && files.length!=0 && originalName!=null){
			boolean hasOriginalName = false;
			for(File f : files ){
				String gOriginalName = getTimeLineOriginalName(f);
				int g = -1;
				if(gOriginalName!=null && gOriginalName.equals(originalName)){
					hasOriginalName = true;
					g = getTimeLineExternalName(f);
					if(g > rez){
						rez = g;
					}
				}
			}
			// A match without a suffix counts as 1. Otherwise a lone 'Trip.pctx' would give 0, and
			// the caller's +1 would reuse the bare name.
			if(rez==0 && hasOriginalName){
				//a file without external number counts as number 1
				rez = 1;
			}
		}
		return rez;
	}
	//new movie view
	public void createMoviePhoto(final ArrayList<Photo> photos,
			final HashMap<Integer, Integer> photoPositions,
			final boolean isFromPublic,
			final AsyncTaskListener listener) {
		// Replaces the movie-photo table with already built Photo objects. Unlike the cursor
		// version, it keeps the list order and reads orientation from the photos table rather than
		// from the Photo. An empty list returns with no callback.
		if (photos == null || photos.size() == 0) {
			return;
		}
		BaseAsyncTask<Void, Void, Void> UpdateImage = new BaseAsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void[] arg0) {
				ContentValues values = new ContentValues();
				EntrySchema schema = DatabaseConnection.MOVIEPHOTO_SCHEMA;
				SQLiteDatabase db = mDataConnection.getDatabase();
				long start = System.currentTimeMillis();
				CommonUtils.logError(TAG, "createMoviePhoto() begin");
				schema.delete(db, null);
				
				// Positions are the list index, unless the first photo's id starts with '11011',
				// compared without case. In that case they come from photoPositions keyed by list
				// index, so the first id must be at least five characters long.
				boolean IsSorted = true;
				if(photos.size() == 0){
				}else{
					String photoId = photos.get(0).getId();
					if(photoId.substring(0, 5).equalsIgnoreCase("11011"))
						IsSorted = false;
				}
				db.beginTransaction();
				try{
					for (int i = 0; i < photos.size(); i++) {
						Photo photo = photos.get(i);
						values.put("content_id", photo.getId());
						values.put("date_created", photo.getTakenDate());
						values.put("thumbnail_url", photo.getThumbnail());
						values.put("orginal_url", photo.getContent());
						values.put("local_content", photo.getLocalContent());
						values.put("selected", 1);
						String caption = photo.getCaption();
						if (caption == null) {
							caption = "";
						}
						values.put("caption", caption);
						// In the photoPositions branch, each index needs an entry; a missing entry
						// is stored as a null position.
						if(IsSorted){
							values.put("position", i);
						}else{
							values.put("position", photoPositions.get(i));
						}
						
						// Public photos are looked up by their local copy path, and other photos
						// by their content path. When no photos row matches, the orientation is 0.
						int ori = 0;
						if(!isFromPublic){
							ori = getPhotoOrientationByLocalPath(photo.getContent());
						}else{
							ori = getPhotoOrientationByLocalPath(photo.getLocalContent());
						}
						values.put("orientation", ori);
						values.put("public_level", photo.getPublicLevel());
						values.put("facebookId", photo.getFacebookId());
						values.put("facebookUrl", photo.getFacebookUrl());
						schema.insert(db, values);
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				long end = System.currentTimeMillis();
				CommonUtils.logError(TAG, "createMoviePhoto() end " + (end - start));
				// Both caller collections are cleared on the worker thread after the insert, so
				// the caller must not read them afterwards.
				if(photos!=null){
					photos.clear();
				}
				if(photoPositions!=null){
					photoPositions.clear();
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				if (listener != null) {
					Result rez = new Result();
					listener.onNotify(rez);
				}
			}
		};
		
		UpdateImage.execute();
	}

	/**
	 * @description: create movie photo for shared movie photo by share movie photos of list katamary
	 */
	public void createSharedMoviePhoto(final ArrayList<Cursor> sources, 
			final Katamary katamary, 
			final AsyncTaskListener listener) {
		// Requires a katamary and a non-empty list of open cursors. Any null or closed cursor
		// stops the call without a callback.
		if (katamary == null) {
			return;
		}
		
		if (sources.size() <= 0){	
			return;
		}
		for (int i = 0; i < sources.size(); i++){
			Cursor source = sources.get(i);
			if (source == null || source.isClosed()) {
				return;
			}
		}
		
		BaseAsyncTask<Void, Void, Void> createMapPhoto = new BaseAsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void[] arg0) {
				long start = System.currentTimeMillis();
				ContentValues values = new ContentValues();
				//Map the all selected katamary into movie photo table
				EntrySchema schema = DatabaseConnection.MOVIEPHOTO_SCHEMA;
				SQLiteDatabase db = mDataConnection.getDatabase();
				schema.delete(db, null);
				//prepare data
				int numPhoto = katamary.getNumsPhoto();
				
				int currentPosition = 0;
				// The array is sized from the katamary's photo count but filled with one Photo per
				// cursor. The two counts must match, because the sort and the insert loop read
				// every slot.
				Photo[] listPhoto = new Photo[numPhoto];
				for (int i = 0; i < sources.size(); i++){
					Cursor source = sources.get(i);
					// currentPosition stays 0, so only the first row of each cursor is used. Each
					// cursor is closed right after, on the worker thread.
					listPhoto[i] = CommonUtils.cursorToPhoto(source, currentPosition);
					source.close();
				}
				
				// Same lexical taken-date sort as the cursor version, so positions follow date
				// order.
				Arrays.sort(listPhoto, new Comparator<Photo>(){
					@Override
					public int compare(Photo object1, Photo object2) {
						return object1.getTakenDate().compareTo(object2.getTakenDate());
					}
				});
				
				db.beginTransaction();
				try{
					for (int i = 0; i < numPhoto; i++) {
						Photo photo = listPhoto[i];
						
						values.put("content_id", photo.getId());
						values.put("date_created", photo.getTakenDate());
						values.put("thumbnail_url", photo.getThumbnail());
						values.put("orginal_url", photo.getContent());
						values.put("selected", 1);
						values.put("caption", "");
						values.put("position", i);
						values.put("orientation", photo.getOrientation());
						values.put("public_level", photo.getPublicLevel());
						values.put("facebookId", photo.getFacebookId());
						values.put("facebookUrl", photo.getFacebookUrl());
						//The order of photo are list by taken dated 
						schema.insert(db, values);
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				
				long end = System.currentTimeMillis();
				CommonUtils.logDebug(TAG, "createMoviePhoto()..END. Insert MoviePhoto table time " + (end - start));
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				if (listener != null) {
					Result rez = new Result();
					listener.onNotify(rez);
				}
			}
		};
		
		createMapPhoto.execute();
	}
    /**
     * Doubles every single quote so the value can be used inside an SQL string literal.
     * @param param
     */
    public String replaceQuoteString(String param) {
    	// A null input becomes the empty string.
    	if (param == null) return "";
    	// Splitting on the quote and rejoining with two quotes doubles each inner quote. Example:
    	// "it's" becomes ["it", "s"] and then "it''s". Input without a quote is returned
    	// unchanged.
    	String [] values = param.split("'");
    	String res = "";
    	if (values.length >= 2){
	    	for (int i = 0; i < values.length - 1; i++){
	    		String itemResult=values[i]+"''";
	    		res+=itemResult;
	    	}
	    	res += values[values.length - 1];
    	} else {
    		res = param;
    	}
    	CommonUtils.logDebug("AAAAAA", "replace " + res);
    	return res;
    }
	/**
	 * Return orientation of photo by local path
	 * @param localPath A photo path on the device referring to a row 
	 * on the table {@link DatabaseConnection#PHOTOS_SCHEMA}.
	 * @return The orientation of the photo.
	 */
	public final int getPhotoOrientationByLocalPath(String localPath) {
		int orientation = 0;
		String whereClause = "";
		// Quotes are doubled because the path goes inside a quoted SQL literal, so a path with an
		// apostrophe still matches its row.
		localPath = replaceQuoteString(localPath);
		whereClause += "content = '" + localPath + "' ";
		
		Cursor type = DatabaseConnection.PHOTOS_SCHEMA.query(mDataConnection.getDatabase(), 
				whereClause, null, null);
		// Returns 0 when no row matches, and the first row's value when several do. The cursor is
		// closed on both paths.
		if (type != null && type.getCount() > 0) {
			type.moveToFirst();
			orientation = type.getInt(type.getColumnIndex("orientation"));
		}
		if (type != null) {
			type.close();
		}
		return orientation;
	}

	/**
	 * The cursor not reset to move position before using.
	 * @return
	 */
	public final Cursor getMoviePhotoSortByDate() {
		// Orders by date_created, while getMoviePhoto orders by position. The caller owns the
		// cursor.
		return DatabaseConnection.MOVIEPHOTO_SCHEMA.query(mDataConnection.getDatabase(), "", "date_created");
	}
	public final Cursor getMoviePhoto(boolean getAll) {
		Cursor photo = null;
		// true returns every movie-photo row, false only rows with selected=1. Both are ordered by
		// position.
		if (getAll) {
			photo = DatabaseConnection.MOVIEPHOTO_SCHEMA.query(mDataConnection.getDatabase(), null, "position");
		} else {
			StringBuffer where = new StringBuffer();
    		where.append("selected").append("=1");
    		photo =  DatabaseConnection.MOVIEPHOTO_SCHEMA.query(mDataConnection.getDatabase(), where.toString(), "position");
		}
		return photo;
	}
	

	/**
	 * Get all saved movies except the auto movie and friends' movies.
	 * @return a cursor over the movies, newest modified first.
	 */
	public final Cursor getMovies() {
		// Excludes rows with the fixed title that insertMovie and deleteMoviesByName also handle,
		// and rows with friend '2', which getMovieFromSNS writes. Rows whose title or friend is
		// NULL are also left out, because a comparison with NULL is not true in SQL.
		return DatabaseConnection.MOVIES_SCHEMA.query(mDataConnection.getDatabase(), 
				"title <> 'abddfagasdwq5yh378aafjkf' and friend <> '2'", "date_modify desc");
	}
	
	/**
	 * Delete Movie by movie path.
	 * @param filePath file path is the primary key in the database table. 
	 * @param listener
	 */
	public final void deleteMovie(final String filePath, final AsyncTaskListener listener) {
		BaseAsyncTask<String, Void, Result> deleteMovie = new BaseAsyncTask<String, Void, Result>() {
			
			@Override
			protected Result doInBackground(String[] arg) {
				Result rez = new Result();
				// Deletes the row first, then the same-named copy in the saved-timeline folder,
				// and the file itself last. The copy is matched by byte length, so it must be
				// found while the file still exists.
				DatabaseConnection.MOVIES_SCHEMA.delete(mDataConnection.getDatabase(), 
						"file_path=?", 
						new String[]{filePath});
				
				File f = new File(filePath);
				//delete duplicated timeline in 'Saved_timelines' folder
				deleteDuplicateFileInSavedTimeline(f);
				if (f != null && f.exists()) {
					f.delete();
				}
				return rez;
			}
			
			@Override
		    protected void onPostExecute(Result result){
		    	super.onPostExecute(result);
		    	// The listener is called without a null check, so one must be given.
		    	listener.onNotify(result);
		    }
		};
		
		deleteMovie.execute(new String[]{filePath});
	}
	
	/**
	 * Delete the movie on the web, then locally or just mark it as not uploaded.
	 */
	public final void deleteMovieOnWeb(final String movieId, 
			final String userId, 
			final String filePath, 
			final int originalName,
			final int position, 
			final boolean isDeleteInLocal, 
			final AsyncTaskListener listener){
		// Does nothing, not even a callback, when filePath is empty.
		if(!TextUtils.isEmpty(filePath)){
			BaseAsyncTask<String, Void, Result> deleteMovie = new BaseAsyncTask<String, Void, Result>() {
				
				@Override
				protected Result doInBackground(String[] arg) {
					Result rez = new Result();
					Error error = new Error();
					AzureConnection azureConnection = new AzureConnection();
					try{
						Account acc = new Account();
						// originalName chooses the identity sent with the delete: 1 uses the
						// stored Facebook account, 0 an Account whose id is the Wi-Fi MAC address,
						// and any other value an empty Account.
						if(originalName == 1){
							acc = PreferenceUtils.getFacebookAccount(mContext);
						}else if(originalName == 0){
							WifiManager wifiMan = (WifiManager) mContext.getSystemService(
					                Context.WIFI_SERVICE);
					        WifiInfo wifiInf = wifiMan.getConnectionInfo();
					        if(wifiInf != null){
					        	acc.setId(wifiInf.getMacAddress());
					        }
						}
						// Local changes happen only after the remote delete returns without an
						// exception. On a ConnectException or UnexpectedException the row and
						// files stay as they were, and the result is -1.
						azureConnection.deleteMovie(movieId,userId,originalName,acc);
						// true removes the row and files the way deleteMovie does. false keeps
						// them and only clears the uploaded flag.
						if (isDeleteInLocal) {
							DatabaseConnection.MOVIES_SCHEMA.delete(mDataConnection.getDatabase(), 
									"file_path=?", new String[]{filePath});
							File f = new File(filePath);
							
							//delete duplicated timeline in 'Saved_timelines' folder
							deleteDuplicateFileInSavedTimeline(f);
							if (f != null && f.exists()) {
								f.delete();
							}
						}else{
							ContentValues values = new ContentValues();
					    	values.put("uploaded", false);
					        DatabaseConnection.MOVIES_SCHEMA.update(mDataConnection.getDatabase(), values,
									"file_path=?", 
									new String[]{filePath});
						}
						//update value when delete movie 
						rez.setResult(position);
					}catch(ConnectException ex){
						// Connection failures map to MSGC_005 and unexpected ones to MSGC_002. In
						// both cases the result is -1 instead of the position.
						error.setMessage(mContext.getText(R.string.MSGC_005)+"");
						rez.setError(error);
						rez.setResult(-1);
					}catch(UnexpectedException e){
						error.setMessage(mContext.getText(R.string.MSGC_002)+"");
						rez.setError(error);
						rez.setResult(-1);
					}
					return rez;
				}
				
				@Override
			    protected void onPostExecute(Result result){
			    	super.onPostExecute(result);
			    	listener.onNotify(result);
			    }
			};
			
			deleteMovie.execute(new String[0]);
		}
	}
	
	/**
	 * Download a friend's movie and save its timeline.
	 */
	public final void getMovieFromSNS(final String movieId, final AsyncTaskListener listener){
		
		if(!TextUtils.isEmpty(movieId)){			
			CommonUtils.logDebug(TAG+"[getMovieFromSNS]", movieId);
	        BaseAsyncTask<String, Void, Result> getMovie = new BaseAsyncTask<String, Void, Result>() {
				
				@Override
				protected Result doInBackground(String[] arg) {
					Result rez = new Result();
			        // Before downloading, every row with friend '2' is removed, but not its files.
			        // After a successful download only the new movie has that status.
			        deleteMovieByFriendStatus("2");
		        	AzureConnection azureConnection = new AzureConnection();
					Movie movie;
					try{
						// The timeline text is read before insertMovie. Once the row is inserted,
						// the movie's timeline content field is replaced by the file path.
						movie = azureConnection.getMovie(movieId);
						String timelineContent = movie.getTimeLineContent();
						// friend '2' makes insertMovie take the content id, publish date and owner
						// name from the downloaded movie.
						String path=insertMovie(movie, false, "2", -1);
						movie.setTimeLineContent(path);
						rez.setResult(movie);
						
						//save timeline
						try {				    		          			    	
					    	// FileWriter truncates an existing file at this path, so a reused name
					    	// gets the new timeline.
					    	File file = new File(path);	    	
					    	if (null != file) {
						    	FileWriter fstream = new FileWriter(file);
				    			BufferedWriter out = new BufferedWriter(fstream);
				    			out.write(timelineContent);
				    			out.close();
					    	}
				    	}catch (IOException ex) {
				    		CommonUtils.logError(TAG+"[saveToTimeLineFile]","write timeline error!");
				    	} 
						
						
						//also save timeline to the shared timeline folder on sdcard
						String sdcardPathName = path;
						String localPathName = mContext.getFilesDir().getAbsolutePath();
				    	// Strips the files directory and its '/' from the path. Example:
				    	// '<files>/Trip(2).pctx' becomes SHARED_TIME_LINE_SDCARD_PATH +
				    	// 'Trip(2).pctx'.
				    	sdcardPathName = sdcardPathName.substring(localPathName.length()+1);
				    	sdcardPathName = Constants.SHARED_TIME_LINE_SDCARD_PATH + sdcardPathName;
				    	try {				    		          			    	
					    	File file = new File(sdcardPathName);	    	
					    	if (null != file) {
						    	FileWriter fstream = new FileWriter(file);
				    			BufferedWriter out = new BufferedWriter(fstream);
				    			out.write(timelineContent.toString());
				    			out.close();
					    	}
				    	}catch (IOException ex) {
				    		CommonUtils.logError(TAG+"[saveToTimeLineFile]","write timeline error!");
				    	} 
				    	
					}catch(UnexpectedException ue){
						Error error = new Error();
						// Unexpected failures map to MSGC_002, while server errors pass their own
						// message through.
						error.setMessage(mContext.getText(R.string.MSGC_002)+"");
						rez.setError(error);
					}catch(ServerException se){
						Error error = new Error();
						error.setMessage(se.getMessage());
						rez.setError(error);
					}
					
					return rez;
				}
				
				@Override
			    protected void onPostExecute(Result result){
			    	super.onPostExecute(result);
			    	listener.onNotify(result);
			    }
			};
			
			getMovie.execute(new String[0]);
		}
	}
	
	private void deleteMovieByFriendStatus(String status){
    	// status is joined directly into the SQL text. The one call in this file passes '2'.
    	DatabaseConnection.MOVIES_SCHEMA.delete(mDataConnection.getDatabase(), "friend='"+status+"'");
    }
	
	public final int getMaxExternalName(String original_name){
		int maxExternalName = 0;
		// Returns the largest external_name among rows with this original_name, or 0 when there
		// are none. Example: rows numbered 1 and 3 give 3, so the next insert uses 4.
		SQLiteDatabase db = mDataConnection.getDatabase();
		//query the external names of movies with this original name
		Cursor cursor = db.query(
				DatabaseConnection.MOVIES_SCHEMA.getTableName(), 
				new String[] {"EXTERNAL_NAME"}, 
				"original_name=?", 
				new String[] {original_name}, 
				null, 
				null, 
				null, 
				null);
		if(cursor!=null && cursor.getCount()>0){
			for(int i = 0; i < cursor.getCount(); i++){
				cursor.moveToPosition(i);
				if(maxExternalName < cursor.getInt(0)){
					maxExternalName = cursor.getInt(0);
				}
			}
		}
		return maxExternalName;
	}
	/**
	 * Updates the saved movie at the given path with the movie's current data.
	 * @param movie
	 * @param filePath requirement. The path of moive updated. 
	 */
	public void overwriteMovieByLocalPath(Movie movie, String filePath) {
		// Updates template, title, thumbnail, description and date_modify on the row whose
		// file_path matches. The movie's template must be non-null.
		if (movie == null) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("template_id", movie.getTemplate().getId());
		values.put("title", movie.getTitle());
		values.put("thumbnail_url", movie.getThumbnail());
		values.put("description", movie.getDescription());
		// The frame name is built as '<templateId>_thumbnail_frame.png'. Unlike insertMovie, any
		// frame path the template already carries is ignored.
		values.put("template_thumb_frame_path", movie.getTemplate().getId() + "_thumbnail_frame.png");
		// Set date Modify 
		long currentTime = System.currentTimeMillis();
		Date date = new Date(currentTime);
		DateFormat formatter = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		// date_modify uses yyyy-MM-dd HH:mm:ss in the default time zone, the same format
		// insertMovie writes.
		String dateModify = formatter.format(date);
		values.put("date_modify", dateModify);
		
		DatabaseConnection.MOVIES_SCHEMA.update(mDataConnection.getDatabase(), values,  
				"file_path=?",
				new String[]{filePath});
	}
    /**
     * Inserts one movies row and returns the timeline path chosen for it, or null when movie is
     * null. The timeline file itself is not written here.
     */
    public final String insertMovie(Movie movie, boolean upload, String fromService, int originalName) {
    	String filePath=null;
    	
    	ContentValues values = new ContentValues();

    	if(movie != null){
    		
    		// fromService '1' or '2' marks a downloaded movie and is also stored as friend. Any
    		// other value, such as '0', is treated as a local movie.
    		if(TextUtils.equals("1",fromService)||TextUtils.equals("2",fromService)){
    			values.put("content_id", movie.getId());
			}
	    		    		    		
			if(movie.getTemplate() != null)
			{				
				values.put("template_id", movie.getTemplate().getId());
				// Uses the template's own frame path when it is set, and otherwise the
				// '<templateId>_thumbnail_frame.png' name.
				if (!TextUtils.isEmpty(movie.getTemplate().getThumbnailFrame())) {
					values.put("template_thumb_frame_path", movie.getTemplate().getThumbnailFrame());
					CommonUtils.logInfo(TAG, "[insertMovie]: template frame thumb is not null");
				} else {
					CommonUtils.logInfo(TAG, "[insertMovie]: template frame thumb is null, must create");
					values.put("template_thumb_frame_path", movie.getTemplate().getId() + "_thumbnail_frame.png");
				}				
				CommonUtils.logDebug(TAG, "[insertMovie]: movie.getTemplate().getThumbnailFrame():" + movie.getTemplate().getThumbnailFrame());
			}
			
						
			values.put("title", movie.getTitle());
			
			String thumURL = "";
			
			thumURL = movie.getThumbnail();
			values.put("thumbnail_url", thumURL);
			CommonUtils.logError(TAG, "[insertMovie]: thumbnail url = " + thumURL); //debug
			long currentTime = 0;
			String dateCreated = "";
			
			if(TextUtils.equals("1",fromService)||TextUtils.equals("2",fromService)){
				
				dateCreated = movie.getPublishDate();
				if(!TextUtils.isEmpty(dateCreated)){
					// Keeps the first 19 characters, the length of 'yyyy-MM-dd HH:mm:ss', and
					// turns the 'T' separator into a space. Example: 'yyyy-MM-ddTHH:mm:ss.fffZ'
					// becomes 'yyyy-MM-dd HH:mm:ss'.
					dateCreated = dateCreated.substring(0, "yyyy-MM-dd HH:mm:ss".length()).replaceAll("T", " ");
				}
			}else{
				currentTime = System.currentTimeMillis();
				Date date = new Date(currentTime);
				DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				dateCreated = formatter.format(date);
			}
			values.put("date_created", dateCreated);
			// date_modify starts out equal to date_created.
			values.put("date_modify", dateCreated);
			
			String userId = "";
			if(TextUtils.equals("1",fromService)||TextUtils.equals("2",fromService)){
				userId = movie.getOwner().getName();
			}else{
				// Local movies are owned by the stored Facebook account (originalName 1) or Mixi
				// account (originalName 2). Without such an account, or with any other value,
				// user_id stays empty.
				Account account = null;
				if(originalName == 1){
					account = PreferenceUtils.getFacebookAccount(mContext);
				}else if(originalName == 2){
	    			account = PreferenceUtils.getMixiAccount(mContext);
	    		}
	    		
					if(account != null) {
						userId = account.getUser();
					}
				
			}
			
			values.put("user_id", userId);
			int uploadFlag = 0;
			if (upload) {
				uploadFlag = 1;
			}
			
			values.put("uploaded", uploadFlag);
			
			values.put("friend", fromService);
			String originlaName = movie.getTitle();
			if(!TextUtils.isEmpty(originlaName)){
				// Slashes become underscores because the name becomes a file name in the files
				// directory; 'A/B' becomes 'A_B'.
				originlaName = originlaName.replaceAll("/", "_");
				values.put("original_name", originlaName);
			}else{
				values.put("original_name", originlaName);
			}
			// Example: original name 'Trip' with rows numbered 1 and 2 gives external_name 3 and
			// path '<files>/Trip(3).pctx'. The first 'Trip' gets 1 and '<files>/Trip.pctx'.
			int maxExternalName = getMaxExternalName(originlaName);
			CommonUtils.logError(TAG, "originalName = " + originlaName + "; externalName = " + maxExternalName );
			maxExternalName += 1;//next number
			values.put("external_name", maxExternalName);
			String path = mContext.getFilesDir().getAbsolutePath() + "/" + originlaName;
			
			if(maxExternalName>1){
				path = path + "(" + maxExternalName + ")";
			}
			
			path = path + ".pctx";
			
			CommonUtils.logDebug(TAG, "file path = " + path + "; externalName = " + maxExternalName);
			
			values.put("file_path", path);
			filePath=path;
			values.put("description", movie.getDescription());
			
			// A movie with this fixed title first removes any earlier row with the same title
			// before its own row is inserted.
			if(TextUtils.equals(movie.getTitle(),"abddfagasdwq5yh378aafjkf")){
				//delete default movie
				DatabaseConnection.MOVIES_SCHEMA.delete(mDataConnection.getDatabase(),"title = 'abddfagasdwq5yh378aafjkf'");
			}
			if(movie.getTemplate() != null) {
				values.put("bgm_default", movie.getTemplate().getBGMEmbededPath());
			}
			// file_path is the key that later updates and deletes match on.
			DatabaseConnection.MOVIES_SCHEMA.insert(mDataConnection.getDatabase(), values);
    	}
    	
    	return filePath;
    }	

   /**
    * 
    * @param filePath
    * @param contentId
    */
    public final void updateMovie(String filePath, String contentId, String editId, Movie movie) {
    	
    	// Marks the row at filePath as uploaded, stores the server's content and edit ids, and
    	// sets a new date_modify in the same format as insertMovie.
    	ContentValues values = new ContentValues();
    	values.put("content_id", contentId);
    	values.put("edit_id", editId);
    	values.put("uploaded", true);
		// Set date Modify 
		long currentTime = System.currentTimeMillis();
		Date date = new Date(currentTime);
		DateFormat formatter = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		String sDataCreated = formatter.format(date);
		values.put("date_modify", sDataCreated);
    	
        DatabaseConnection.MOVIES_SCHEMA.update(mDataConnection.getDatabase(), values, 
        		"file_path=?", 
        		new String[]{filePath});
    }
    
    /**
     * @param photos
     * @param isProcessAll
     */
    public final int updateMoviePhoto(ArrayList<Photo> photos, boolean isProcessAll) {
    	// Delegates to the shared connection and returns its count unchanged.
    	return mDataConnection.updateMoviePhoto(photos, isProcessAll);
    }
    
    public final void getPicasaAlbums(final Account picasaAccount, final AsyncTaskListener listener) {
		// Nothing runs, and the listener is never called, when the account is null. On success the
		// Result holds the album list; on failure it holds MSGC_002 or MSGC_005.
		if (picasaAccount != null) {
			BaseAsyncTask<Account, Void, Result> getAlbum = new BaseAsyncTask<Account, Void, Result>() {
				
				@Override
				protected final Result doInBackground(Account[] params) {
					Account picasa = params[0];
					Result rez = new Result();
					Error error = new Error();
					PicasaDataSource picasaDataService = 
						new PicasaDataSource(mContext, mDataConnection.getDatabase(), picasa);
					ArrayList<Album> arr = null;
					try {
						 arr = picasaDataService.getAllAlbums();
					} catch (UnexpectedException e) {
						error.setMessage(mContext.getText(R.string.MSGC_002)+"");
						rez.setError(error);
						return rez;
					} catch(ConnectException ex) {
						error.setMessage(mContext.getText(R.string.MSGC_005)+"");
						rez.setError(error);
						return rez;
					}
					
					rez.setResult(arr);
					return rez;
				}
				
				@Override
			    protected void onPostExecute(Result result){
			    	super.onPostExecute(result);
			    	listener.onNotify(result);
			    }
			};
			
			getAlbum.execute(new Account[] {picasaAccount});
		}
	}
	
	/**
	 * Get all added album from Picasa
	 *  
	 * @param picasaAccount
	 * @param listener
	 */
	public final void getPicasaAddedAlbums(final Account picasaAccount, final AsyncTaskListener listener) {
		if (picasaAccount != null) {
			BaseAsyncTask<Account, Void, Result> getAlbum = new BaseAsyncTask<Account, Void, Result>() {
				
				@Override
				protected final Result doInBackground(Account[] params) {
					Result rez = new Result();
					Cursor arr = mDataConnection.getPicasaAddedAlbum();
					// Calling getCount makes the cursor run its query on this worker thread, so
					// the UI thread receives an already filled cursor.
					arr.getCount();
					rez.setResult(arr);
					return rez;
				}
				
				@Override
			    protected void onPostExecute(Result result){
			    	super.onPostExecute(result);
			    	listener.onNotify(result);
			    }
			};
			
			getAlbum.execute(new Account[] {picasaAccount});
		}
	}
	
	/**
	 * Log out of facebook
	 * @param account
	 * @param listener
	 */
	public void logOutFacebook(final Account account, final AsyncTaskListener listener) {
		// A null account means no task and no callback. A successful logout returns a Result with
		// neither a value nor an error.
		if (account != null) {
			BaseAsyncTask<Account, Void, Result> logoutPicasa = new BaseAsyncTask<Account, Void, Result>() {
				
				@Override
				protected final Result doInBackground(Account[] params) {
					Account fb = params[0];
					Result rez = new Result();
					try {
						FacebookConnection fbC = new FacebookConnection();
						fbC.logout(fb);
					} catch(UnexpectedException ue) {
						Error error = new Error();
						error.setMessage(mContext.getText(R.string.MSGC_002)+"");
						rez.setError(error);
					}catch(ConnectException ce){
						Error error = new Error();
						error.setMessage(mContext.getText(R.string.MSGC_005)+"");
						rez.setError(error);
					}
					
					return rez;
				}
				
				@Override
			    protected void onPostExecute(Result result){
			    	super.onPostExecute(result);
			    	listener.onNotify(result);
			    }
			};
			
			logoutPicasa.execute(new Account[] {account});
		}
	}
	
	/**
	 * Login to Picasa with {@link PicasaConnection#login(LoginCondition)}.
	 * @param condition
	 * @param listener
	 */
	public final void loginPicasa(final LoginCondition condition, final AsyncTaskListener listener) {
		BaseAsyncTask<LoginCondition, Void, Result> loginPicasa = new BaseAsyncTask<LoginCondition, Void, Result>() {
			
			@Override
			protected final Result doInBackground(LoginCondition[] params) {
				LoginCondition temp = params[0];
				Result rez = new Result();
				
				LoginInfo result;
				// On success the Result holds the LoginInfo. Unexpected failures map to MSGC_002
				// and connection failures to MSGC_005.
				try {
					PicasaConnection pConn = new PicasaConnection();
					result = pConn.login(temp);
				} catch(UnexpectedException ue) {
					Error error = new Error();
					error.setMessage(mContext.getText(R.string.MSGC_002)+"");
					rez.setError(error);
					return rez;
				}catch(ConnectException ce){
					Error error = new Error();
					error.setMessage(mContext.getText(R.string.MSGC_005)+"");
					rez.setError(error);
					return rez;
				}
				
				
				rez.setResult(result);
				return rez;
			}
			
			@Override
		    protected void onPostExecute(Result result){
		    	super.onPostExecute(result);
		    	listener.onNotify(result);
		    }
		};
		
		loginPicasa.execute(new LoginCondition[] {condition});
	}
	
	/**
	 * Return cursor with all photo selected by user, Picasa and local photo.
	 * 
	 * @param userId
	 * @param filterType
	 * @return a {@link Cursor} over the photos, or null.
	 */
	public Cursor getPhotos(String userId, Filter.Type filterType) {
    	// Same query that createKatamary runs on its worker thread. The caller owns the cursor.
    	return mDataConnection.getPhotos(userId, filterType);
    }
	
	/*
	 * Get list music history
	 */
	public final ArrayList<Music> getBgmHisTory(){
		ArrayList<Music> musicHistorys = new ArrayList<Music>();
		// Ordering by type descending and then by title lists type-1 template music before type-0
		// music.
		Cursor currsorMusicTemp = DatabaseConnection.MUSIC_SCHEMA.query(mDataConnection.getDatabase(), 
				null, "type desc, title");
		if(currsorMusicTemp!=null && currsorMusicTemp.getCount()>0){
			for(int i=0; i < currsorMusicTemp.getCount(); i++){
				currsorMusicTemp.moveToPosition(i);
				Music musicTemp = new Music();
				musicTemp.setId(currsorMusicTemp.getString(currsorMusicTemp.getColumnIndex("content_id")));
				musicTemp.setArtist(currsorMusicTemp.getString(currsorMusicTemp.getColumnIndex("artist_name")));
				musicTemp.setTitle(currsorMusicTemp.getString(currsorMusicTemp.getColumnIndex("title")));
				
				musicTemp.setArtistJp(currsorMusicTemp.getString(currsorMusicTemp.getColumnIndex("artist_name_jp")));
				musicTemp.setTitleJp(currsorMusicTemp.getString(currsorMusicTemp.getColumnIndex("title_jp")));
				
				musicTemp.setUrl(currsorMusicTemp.getString(currsorMusicTemp.getColumnIndex("url")));
				musicTemp.setType(currsorMusicTemp.getInt(currsorMusicTemp.getColumnIndex("type")));
				musicHistorys.add(musicTemp);
			}
		}
		return  musicHistorys;
	}
	
	/*
	 * Get selected music.
	 */
	public final Cursor getSelectedBGM(){
		// Selects rows with selected='1', a quoted comparison. The caller owns the cursor.
		StringBuffer where = new StringBuffer();
    	where.append("selected").append("=")
		.append('\'').append(1).append('\'');
    	Cursor cursor =  DatabaseConnection.MUSIC_SCHEMA.query(mDataConnection.getDatabase(), where.toString(),"");
		return cursor;
	}
	
	/**
	 * Get bgm by url
	 */
	public final Cursor getBGM(String url){
		String[] PROJECTION_MUSIC = null;
		PROJECTION_MUSIC = new String[]{
			    MediaStore.Audio.Media._ID,
			    MediaStore.Audio.Media.TITLE,
			    MediaStore.Audio.Media.DATA,
			    MediaStore.Audio.Media.DATE_ADDED,
			    MediaStore.Audio.Media.DATE_MODIFIED,
			    MediaStore.Audio.Media.ALBUM,
			    MediaStore.Audio.Media.ARTIST,
			    MediaStore.Audio.Media.ARTIST_ID,
			    MediaStore.Audio.Media.IS_MUSIC};
        
		StringBuffer where = new StringBuffer();
    	where.append("url").append("=?");
    	Cursor currentBGMCursor =  DatabaseConnection.MUSIC_SCHEMA.query(mDataConnection.getDatabase(),
				where.toString(),
				new String[]{url},
				"");
    	// For type-0 rows the url is a content URI. If the content resolver no longer finds it,
    	// the row is deleted and null is returned, so null means either unknown or vanished music.
    	if(currentBGMCursor!=null && currentBGMCursor.getCount()>0){
    		currentBGMCursor.moveToFirst();
			
    		int musicType = currentBGMCursor.getInt(currentBGMCursor.getColumnIndex("type"));
    		if(musicType == 0){
    			Uri deleteUri = Uri.parse(url);
        	    Cursor currentMusic = mContext.getContentResolver().query(deleteUri, PROJECTION_MUSIC, null, null, null); 
        	    if (currentMusic == null || currentMusic.getCount() <= 0) {
        	    	deleteMusicByPath(url);
        	    	currentBGMCursor=null;
        	    }
    		}    		
    	}
    	
		return currentBGMCursor;
	}	
	
	/*
	 * Save bgm phone 
	 */
	public final void saveMusic(Music musicValues){			 			
			// A plain insert with no duplicate check. isExistMusic offers a check by url.
			if(musicValues != null){
				ContentValues values = new ContentValues();
				values.put("content_id", musicValues.getId());
				values.put("artist_name", musicValues.getArtist());
				
				values.put("artist_name_jp", musicValues.getArtistJp());
				
				values.put("title", musicValues.getTitle());
				
				values.put("title_jp", musicValues.getTitleJp());
				
				values.put("selected", musicValues.getSelected());
				values.put("url", musicValues.getUrl());
				values.put("type", musicValues.getType());
				DatabaseConnection.MUSIC_SCHEMA.insert(mDataConnection.getDatabase(), values);
			}		
	}
	 
	/*
	 * Check exit music
	 */
	public final boolean  isExistMusic(String url){
		StringBuffer where = new StringBuffer();
    	where.append("url").append("=?");
		Cursor musicSelected = DatabaseConnection.MUSIC_SCHEMA.query(mDataConnection.getDatabase(),
				where.toString(),
				new String[]{url},
				"");
		// Existence is decided by url alone, so any row with the same url counts.
		if(musicSelected!=null && musicSelected.getCount()>0){
			return true;
		}
		return false;
	}
	
	/**
	 * Checks if has a selected music
	 * @return true if has a selected music and false if not
	 */
	public final boolean hasSelectedMusic(){
		StringBuffer where = new StringBuffer();
    	where.append("selected").append("=")
		.append('\'').append(1).append('\'');
    	Cursor phone = DatabaseConnection.MUSIC_SCHEMA.query(mDataConnection.getDatabase(), where.toString(),"");
		// Uses the same selected='1' filter as getSelectedBGM.
		if(phone!=null && phone.getCount()>0){
			return true;
		}
		return false;
	}
	
	/*
	 * Update music
	 */
	public final void updateMusic(ArrayList<Music> musics){
		mDataConnection.updateMusics(musics);		
	}
	/**
	 * Update selected music by bgm url
	 */
	public final void updateSelectedMusicByUrl(String url){
		if(!TextUtils.isEmpty(url)){
			// Clearing every selection first keeps older selections from remaining. An empty url
			// changes nothing at all.
			mDataConnection.unselectedAllMusic();
			CommonUtils.logDebug("PiCsService", "[updateSelectedMusicByUrl]: music path is " + url);
			mDataConnection.updateSelectedMusicByUrl(url);	
		}		
	}
	/*
	 * Unselected all bgm	
	 */
	public final void unselectAllBgm(){		
		// A null where clause updates every music row.
		ContentValues values = new ContentValues();
		values.put("selected", 0);
		DatabaseConnection.MUSIC_SCHEMA.update(mDataConnection.getDatabase(),values,null);
	}
	
	/**
	 * Convert Movie photos to timeline and save 
	 * @param photos
	 * @param timeLineInfo
	 */	
	public void parseToTimeLine(final ArrayList<Photo> photos,final MovieUploader.TimeLineInfo timeLineInfo,String oldTimeLinePath, final int timeLineType){
		AssetManager asset = mContext.getAssets();
		String templatePath = null;
		if (timeLineInfo != null && timeLineInfo.movie != null && timeLineInfo.movie.getTemplate() != null) {
			templatePath = timeLineInfo.movie.getTemplate().getFileName();
		}
		
		// Without a template file name nothing is parsed or written.
		if (TextUtils.isEmpty(templatePath)) {
			CommonUtils.logDebug(TAG, "[parseToTimeLine]: template path is empty");
			return;
		}
		
		try {			
			// get template name
			CommonUtils.logDebug(TAG, "[parseToTimeLine]: template path is " + templatePath);
			InputStream templateIS = null;
			// Names starting with 'PCTX/' are bundled assets; any other name is a file path.
			if (templatePath.startsWith("PCTX/")) {
				templateIS = asset.open(templatePath);
			} else {
				File file = new File(templatePath);
				// When the template is the same file as the timeline being rewritten, it is first
				// renamed to temp.ptcx in the files directory and read from there. This lets the
				// parser write the destination while it reads the source.
				if (TextUtils.equals(templatePath, oldTimeLinePath)) {
					//can't open file of the source are same with destination
					String newDes = mContext.getFilesDir().getAbsolutePath()+"/"+"temp.ptcx";
					File newfile = new File(newDes);
					file.renameTo(newfile);
					templateIS = new FileInputStream(newfile);
				} else {
					templateIS = new FileInputStream(file);
				}
				
			}
			
			//parse template to timeline
			TemplatePaser.templateToTimeLineParse(mContext,templateIS, photos,timeLineInfo,oldTimeLinePath,timeLineType);
			
			CommonUtils.logInfo(TAG, "[parseToTimeLine]: write timeline data to memory finish!!!");
			// The copy of this timeline in the saved-timeline folder, if there is one, is then
			// replaced by the new file.
			overwriteSaveFile(oldTimeLinePath);		
		} catch (IOException e) {
			CommonUtils.logError(TAG + "[parseToTimeLine]", "Don't parse to TimeLine.");
		} catch(UnexpectedException ue){
			CommonUtils.logError(TAG + "[parseToTimeLine]", "Don't parse to TimeLine.");
		}
	}
	
	//------------------------------------------------------------------------------------------
	public final boolean hasPicasaPhotos() {
		return mDataConnection.hasLocalPhotos();
	}
	
	/**
	 * Get list photo locations, used by {@link ReverseGeocoder}.
	 * @return a {@link Cursor} over the photo locations.
	 */
	public final Cursor getPhotoLocations() {
		// Delegates to the shared connection; the caller owns the cursor.
		return mDataConnection.getPhotoLocations();
	}
	
	/**
	 * @return number locations updated.
	 */
	public final int updatePhotoLocation(double latitude, double longitude, ReverseGeocoder.PhotoLocation photoLocation) {
		// Delegates to the shared connection and returns its count unchanged.
		return mDataConnection.updatePhotoLocation(latitude, longitude, photoLocation);
	}
	
	/**
	 * Clear all caption data.
	 * @param listener
	 */
	public final void resetMoviePhotoCaption(final AsyncTaskListener listener) {
		BaseAsyncTask<Void, Void, Result> async = new BaseAsyncTask<Void, Void, Result>() {

			@Override
			protected Result doInBackground(Void[] arg0) {

				Result rez = new Result();
				// Any exception becomes MSGC_002. A success leaves the Result empty.
				try {
					mDataConnection.resetMoviePhotoCaption();
				} catch (Exception ex) {
					Error error = new Error();
					error.setMessage(mContext.getText(R.string.MSGC_002)
							+ "");
					rez.setError(error);
				}
				return rez;
			}

			@Override
			protected void onPostExecute(Result result) {
				super.onPostExecute(result);
				listener.onNotify(result);
			}
		};
		async.execute();
	}
	
	public final void loginMixi(final String mixiToken, final AsyncTaskListener listener) {
		BaseAsyncTask<String, Void, Result> getMixiToken = new BaseAsyncTask<String, Void, Result>(){

			@Override
			protected Result doInBackground(String[] params) {
				Result rez = new Result();
				
				try {
					// The given token is exchanged through login, and the account is then loaded
					// with the token that login returns. Any exception becomes MSGC_002.
					MixiConnection mixiCon = new MixiConnection();
					String mToken = mixiCon.login(params[0]);
					Account acc = mixiCon.getCurrentAccount(mToken);
					
					rez.setResult(acc);
				} catch(Exception e){
					Error error = new Error();
					error.setMessage(mContext.getText(R.string.MSGC_002)+"");
					rez.setError(error);
				}
				
				return rez;
			}
			
			protected void onPostExecute(Result result){
				super.onPostExecute(result);
				listener.onNotify(result);
			}
			
		};
		
		getMixiToken.execute(mixiToken);
	}
	
	public final void postMixiVoice(final String mixiToken, final String voice, final AsyncTaskListener listener) {
		BaseAsyncTask<String, Void, Result> postVoice = new BaseAsyncTask<String, Void, Result>(){

			@Override
			protected Result doInBackground(String[] params) {
				Result rez = new Result();
				
				try {
					// execute passes (token, voice), so params[1] is the voice and params[0] is
					// the token.
					rez.setResult(new MixiConnection().postVoice(params[1], params[0]));
				} catch(Exception e){
					Error error = new Error();
					error.setMessage(mContext.getText(R.string.MSGC_002)+"");
					rez.setError(error);
				}
				
				return rez;
			}
			
			protected void onPostExecute(Result result){
				super.onPostExecute(result);
				listener.onNotify(result);
			}
			
		};
		
		postVoice.execute(mixiToken, voice);
	}
	
	public final void getMusic(final Context context, final String url, final int type, final AsyncTaskListener listener){
    	
		BaseAsyncTask<Void,Void,Result> getMusic = new BaseAsyncTask<Void,Void,Result>(){

			@Override
			protected Result doInBackground(Void[] params) {
				Result rez = new Result();
				Error error = new Error();
				MediaPlayer media;
				try{
					media = CommonUtils.getMusic(context, url, type);
					// A null player and an UnexpectedException both produce MSGC_002.
					if(media == null){
						error.setMessage(mContext.getString(R.string.MSGC_002));
						rez.setError(error);
					}else{
						rez.setResult(media);
					}
				}catch(UnexpectedException e){
					error.setMessage(mContext.getString(R.string.MSGC_002));
					rez.setError(error);
				}
				
				return rez;
			}
			
			protected void onPostExecute(Result result){
				super.onPostExecute(result);
				listener.onNotify(result);
			}
			
		};
		
		getMusic.execute();
	}
	
	/**
	 * Get auto movie.
	 */
	public final void getAutoMovie(final int seedId, final AsyncTaskStatus status, final AsyncTaskListener listener){
		//Check Thread is STOP or NOT before retrieve all photos info
		 BaseAsyncTask<Void,Void,Result> baseProcessor = new BaseAsyncTask<Void,Void,Result>() {
			@Override
			protected Result doInBackground(Void[] arg0) {
				Result result = null;
				// A stop request that is already set when the task runs produces a null Result,
				// which the listener then receives.
				if (status.mStop) {
					result = null;
				} else {
					result = new Result();
					// Tries case A, then B, then C, and stops at the first that finds photos. It
					// then falls back to a random saved movie, and finally to an error whose
					// message is 'playsamplemovie'.
					Cursor photosCursor = getPhotosCursorTakenWithin12Hours();
					//case A: photos were taken shortly before the app started
					if((photosCursor!= null)&&(photosCursor.getCount()>0)){
						// gets auto movie photo from case a
						getPhotosCaseA(photosCursor);
						
						// Case A keeps the latest burst of photos up to the first gap of more than
						// two hours. createAutoMoviePhoto rewrites the auto-movie table
						// synchronously on this worker thread, and the listener gets a Result with
						// no value.
						ArrayList<Photo> photoList = getPhotosCaseA(photosCursor);
						//close cuursor
						photosCursor.close();
						//create auto movie photo
						createAutoMoviePhoto(photoList, false);
						photoList.clear();
					}else{//go to case B -> check if there exists a day (of the last 10 days) that contains at least 10 photos 
						//get cursor case B
						ArrayList<Cursor> listcursor = getPhotosCursorTakenWithin10Days();
						if(listcursor != null){
							// gets auto movie photo from case B
							getPhotosCaseB(listcursor);
							
							// Case B keeps every photo of one randomly chosen day that has at
							// least ten photos.
							ArrayList<Photo> photoList = getPhotosCaseB(listcursor);
							for(int i=0; i < listcursor.size(); i++){
								listcursor.get(i).close();
								// Each day cursor is closed once its photos have been copied into
								// Photo objects.
								listcursor.set(i, null);
							}
							//create auto movie photo
							createAutoMoviePhoto(photoList, false);
							photoList.clear();
						}else{//go to case C -> check if the last days cumulatively contain at least 10 photos
							//get cursor case C
							listcursor = getPhotosCursorUntilTotalMoreThan10Photos();
							if(listcursor != null){
								// gets auto movie photo from case C
								getPhotosCaseC(listcursor);
								// Case C merges every kept day, newest day first.
								// createAutoMoviePhoto sorts them afterwards.
								ArrayList<Photo> photoList = getPhotosCaseC(listcursor);
								for(int i=0; i < listcursor.size(); i++){
									listcursor.get(i).close();
								}
								listcursor.clear();
								//create auto movie photo
								createAutoMoviePhoto(photoList, false);
								photoList.clear();
							}else{
								Cursor movieList = getMovies();
								if(movieList!= null && movieList.getCount()>0){
									//case: there is no case A,B,C -> randomly play in saved movies in device
									CommonUtils.logDebug(TAG, "getAutoMovie::movieList.getCount() = " + movieList.getCount());
									Random random = new Random();
									// nextInt(count) picks an index from 0 to count-1. The cursor
									// is left on that row and handed to the listener, which owns
									// it.
									int selectedMovie = random.nextInt(movieList.getCount());
									CommonUtils.logDebug(TAG, "getAutoMovie::selectedMovie = movieList[" + selectedMovie+"]");
									movieList.moveToPosition(selectedMovie);
									CommonUtils.logDebug(TAG, "Play saved movie!");
									result.setResult(movieList);
								}else{// case: there is no movie to play -> play sample movie for user
									Error error = new Error();
									error.setMessage("playsamplemovie");
									result.setError(error);
									CommonUtils.logDebug(TAG, "getAutoMovie::There is no movie or photo in device! => do nothing!");
								}
							}
						}
					}
				}
				return result;
			}
			
			@Override
		    protected void onPostExecute(Result result){
		    	super.onPostExecute(result);
		    	listener.onNotify(result);
		    }
		};
		
		baseProcessor.execute();
	}
	
	/******************************************************************************
	 * Photos taken within 12 hours before the latest photo, if a photo was taken 
	 * within 1 hour before the app started and at least 5 photos within 3 hours before it.
	 * **** CASE A ****.
	 * @return photo cursor or null
	 */
	private Cursor getPhotosCursorTakenWithin12Hours(){
		CommonUtils.logDebug(TAG, "getPhotosCursorTakenWithin12Hours => Start");
		long latestPhotoTakenTime = -1;
		long appStartTime = Constants.APPLICATION_STARTED_TIME;
		Cursor photosCursont;
		String[] PROJECTION_PHOTO = new String[]{
			ImageColumns._ID,
			ImageColumns.TITLE,
			ImageColumns.DATA,
			ImageColumns.DATE_ADDED,
			ImageColumns.DATE_MODIFIED, 
			ImageColumns.DATE_TAKEN, 
			ImageColumns.ORIENTATION, 
			ImageColumns.LATITUDE,
			ImageColumns.LONGITUDE,
			ImageColumns.BUCKET_ID,
			ImageColumns.BUCKET_DISPLAY_NAME}; 
		
		CommonUtils.logDebug(TAG, "getPhotosCursorTakenWithin12Hours::APPLICATION_STARTED_TIME = " + Constants.APPLICATION_STARTED_TIME);
		// Step 1 looks for a photo taken within the hour before APPLICATION_STARTED_TIME. The
		// newest one, first in DESC order, anchors the later windows.
		long oneHourBefore = Constants.APPLICATION_STARTED_TIME - this.mHourInMiliSeconds;
		CommonUtils.logDebug(TAG, "getPhotosCursorTakenWithin12Hours::oneHourBeforeAppStarted = " + oneHourBefore);
		// check if any photo was taken within 1 hour before the app started
		photosCursont = mContext.getContentResolver().query(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()), 
				PROJECTION_PHOTO, 
				"datetaken >= ? and datetaken <= ? ", 
				new String[]{String.valueOf(oneHourBefore), String.valueOf(appStartTime)},
				ImageColumns.DATE_TAKEN+" DESC ");
		if((photosCursont != null)){
			int photosCursontNums = photosCursont.getCount();
			if(photosCursontNums<1){
				CommonUtils.logDebug(TAG, "getPhotosCursorTakenWithin12Hours::there is no photo takenwithin 1 hour before the app started! => Failed!");
				photosCursont.close();
				return null;
			}
			int indexTakenTime = photosCursont.getColumnIndex(ImageColumns.DATE_TAKEN);
			if(photosCursont.moveToFirst()){
				latestPhotoTakenTime = photosCursont.getLong(indexTakenTime);
				CommonUtils.logDebug(TAG, "getPhotosCursorTakenWithin12Hours::firstPhotoTakenTime = " + String.valueOf(latestPhotoTakenTime));
			}
		}
		// check if photos were taken within 3 hours before the latest photo
		appStartTime = latestPhotoTakenTime;
		// Step 2 uses the newest photo's time as the upper bound instead of the app start.
		// Example: a newest photo at 10:00 needs at least five photos between 07:00 and 10:00.
		photosCursont = mContext.getContentResolver().query(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()), 
				PROJECTION_PHOTO, 
				"datetaken >= ? and datetaken <= ? ", 
				new String[]{String.valueOf(latestPhotoTakenTime-(3*this.mHourInMiliSeconds)), String.valueOf(appStartTime)},
				ImageColumns.DATE_TAKEN+" DESC ");
		// With fewer than five photos the method returns null. Otherwise step 3 returns every
		// photo from the 12 hours up to the newest one, newest first, and the caller owns that
		// cursor.
		if((photosCursont != null)&&(photosCursont.getCount()<5)){
			CommonUtils.logDebug(TAG, "getPhotosCursorTakenWithin12Hours::the photos taken within 3 hours from the lastest photo = "+
					String.valueOf(photosCursont.getCount()) + " => Failed!");
			photosCursont.close();
			photosCursont = null;
		}else{
		 	// get the photos taken within 12 hours before the latest photo.
			photosCursont = mContext.getContentResolver().query(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()), 
					PROJECTION_PHOTO, 
					"datetaken >= ? and datetaken <= ? ", 
					new String[]{String.valueOf(latestPhotoTakenTime-(12*this.mHourInMiliSeconds)), String.valueOf(appStartTime)},
					ImageColumns.DATE_TAKEN+" DESC ");
			if(photosCursont != null){
				CommonUtils.logDebug(TAG, "getPhotosCursorTakenWithin12Hours::photos.getCount() = "+String.valueOf(photosCursont.getCount()));
			}
			CommonUtils.logDebug(TAG, "getPhotosCursorTakenWithin12Hours => End");
		}
		return photosCursont;
    }
    
	/******************************************************************************
	 *  Check if there exists a day (today and the 9 days before) that contains at least 10 photos 
	 *  
	 * **** CASE B ****
	 * @return photo cursors
	 */
	private ArrayList<Cursor> getPhotosCursorTakenWithin10Days(){
		CommonUtils.logDebug(TAG, "getPhotosCursorTakenWithin10Days => Start");
		ArrayList<Cursor> listPhotosCursors = new ArrayList<Cursor>();
		long appStartTime = Constants.APPLICATION_STARTED_TIME;
		Cursor photosCursont;
		 
		// search for today and the 9 days before it
		Calendar today = Calendar.getInstance();
		Date dateToday = today.getTime();
		CommonUtils.logDebug(TAG, "getPhotosCursorTakenWithin10Days::Time before reset = " + dateToday.getTime());
		// Moves the current time to 00:00:00 local time today. The millisecond part of the current
		// time is kept.
		dateToday.setHours(0);
		dateToday.setMinutes(0);
		dateToday.setSeconds(0);
		CommonUtils.logDebug(TAG, "getPhotosCursorTakenWithin10Days::Time after reset  = " + dateToday.getTime());
		long todayAtTimeO =  dateToday.getTime();
		
		String[] PROJECTION_PHOTO = new String[]{
			ImageColumns._ID,
			ImageColumns.TITLE,
			ImageColumns.DATA,
			ImageColumns.DATE_ADDED,
			ImageColumns.DATE_MODIFIED, 
			ImageColumns.DATE_TAKEN, 
			ImageColumns.ORIENTATION, 
			ImageColumns.LATITUDE,
			ImageColumns.LONGITUDE,
			ImageColumns.BUCKET_ID,
			ImageColumns.BUCKET_DISPLAY_NAME}; 
		
		// Time elapsed since midnight at app start. Taking it and nine days from the start time
		// gives midnight nine days earlier. Example: a start at 15:00 gives a window from that
		// midnight to 15:00 today, covering ten calendar days.
		long timeElapsedFromTimeO = Constants.APPLICATION_STARTED_TIME- todayAtTimeO;
		// check if any photo was taken within these 10 days
		long beforeApplicationStartingTenDays = Constants.APPLICATION_STARTED_TIME - (9*24*3600*1000 + timeElapsedFromTimeO);
		// The sort string carries 'limit 1', so this query only checks whether the ten-day range
		// holds any photo at all.
		photosCursont = mContext.getContentResolver().query(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()), 
				PROJECTION_PHOTO, 
				"datetaken >= ? and datetaken <= ? ", 
				new String[]{String.valueOf(beforeApplicationStartingTenDays), String.valueOf(appStartTime)},
				ImageColumns.DATE_TAKEN +" DESC  limit 1");
		if((photosCursont!=null) && (photosCursont.getCount()<1)){
			CommonUtils.logDebug(TAG, "getPhotosCursorTakenWithin10Days::there is no photo taken within 10 days before the app started! => Failed!");
			photosCursont.close();
			return null;
		}else{
			//////////////// now the normal case
			long dayStartTime = (Constants.APPLICATION_STARTED_TIME-timeElapsedFromTimeO);
			// dayStartTime is today's midnight, so the first pass covers midnight up to the app
			// start.
			listPhotosCursors.clear();
			//10 days, starting with today until the app started
			for (int i = 0; i < 10 ; i++){
				// Each later pass moves the upper bound to the previous lower bound and the lower
				// bound back 24 hours. Both bounds are inclusive, so a photo taken exactly on a
				// boundary appears in two adjacent days.
				photosCursont = mContext.getContentResolver().query(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()), 
						PROJECTION_PHOTO, 
						"datetaken >= ? and datetaken <= ? ", 
						new String[]{String.valueOf(dayStartTime), String.valueOf(appStartTime)},
						ImageColumns.DATE_TAKEN+" DESC ");		
				// Only days with ten or more photos keep their cursor, which stays open for the
				// caller.
				if((photosCursont != null) && (photosCursont.getCount() >= 10)){
					listPhotosCursors.add(photosCursont);
				}
				if(photosCursont != null){
					CommonUtils.logDebug(TAG, "getPhotosCursorTakenWithin10Days::day"+ (i+1) +"::photos.getCount() = "+
						String.valueOf(photosCursont.getCount())+" cursorList.size() = "+String.valueOf(listPhotosCursors.size()));
				}					
				appStartTime = dayStartTime;
				dayStartTime -= this.mDayInMiliSeconds;
					
			}//end 10 days
			// An empty list is turned into null, which is how getAutoMovie detects that case B did
			// not apply.
			if(listPhotosCursors.size() == 0){
				CommonUtils.logDebug(TAG, "getPhotosCursorTakenWithin10Days::there is no day (of 10 days) that contains more than 10 photos! => Failed!");
				listPhotosCursors = null;
				return listPhotosCursors;
			}
			CommonUtils.logDebug(TAG, "getPhotosCursorTakenWithin10Days::cursorList.size() = "+String.valueOf(listPhotosCursors.size()));
			CommonUtils.logDebug(TAG, "getPhotosCursorTakenWithin10Days => End");
		}
		return listPhotosCursors;
	}
	
	/******************************************************************************
	 *  Collect the days (from today backwards, at most 10) until they cumulatively contain at least 10 photos 
	 *  
	 * **** CASE C ****
	 * @return photo cursors
	 */
	private ArrayList<Cursor> getPhotosCursorUntilTotalMoreThan10Photos(){
		ArrayList<Cursor> cursorList = new ArrayList<Cursor>();
		long appStartTime = Constants.APPLICATION_STARTED_TIME;
		Cursor photosCursont;
		int limit = 0;
		// search for today and the 9 days before it
		Calendar today = Calendar.getInstance();
		Date dateToday = today.getTime();
		CommonUtils.logDebug(TAG, "getPhotosCursorTakenWithin10Days::Time before reset = " + dateToday.getTime());
		dateToday.setHours(0);
		dateToday.setMinutes(0);
		dateToday.setSeconds(0);
		CommonUtils.logDebug(TAG, "getPhotosCursorTakenWithin10Days::Time after reset  = " + dateToday.getTime());
		long todayAtTimeO =  dateToday.getTime();
		
		CommonUtils.logDebug(TAG, "getPhotosCursorUntilTotalMoreThan10Photos => Start");
		String[] PROJECTION_PHOTO = new String[]{
			ImageColumns._ID,
			ImageColumns.TITLE,
			ImageColumns.DATA,
			ImageColumns.DATE_ADDED,
			ImageColumns.DATE_MODIFIED, 
			ImageColumns.DATE_TAKEN, 
			ImageColumns.ORIENTATION, 
			ImageColumns.LATITUDE,
			ImageColumns.LONGITUDE,
			ImageColumns.BUCKET_ID,
			ImageColumns.BUCKET_DISPLAY_NAME}; 
		long timeElapsedFromTimeO = Constants.APPLICATION_STARTED_TIME - todayAtTimeO;
		// check if these 10 days contain at least 10 photos
		long beforeApplicationStartingTenDays = Constants.APPLICATION_STARTED_TIME - (9*24*3600*1000 + timeElapsedFromTimeO);
		// The 'limit 10' query first checks that the whole ten-day range holds at least ten photos
		// before the day-by-day pass.
		photosCursont = mContext.getContentResolver().query(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()), 
				PROJECTION_PHOTO, 
				"datetaken >= ? and datetaken <= ? ", 
				new String[]{String.valueOf(beforeApplicationStartingTenDays), String.valueOf(appStartTime)},
				ImageColumns.DATE_TAKEN +" DESC  limit 10");
		if((photosCursont!=null) && (photosCursont.getCount()<10)){
			CommonUtils.logDebug(TAG, "getPhotosCursorUntilTotalMoreThan10Photos::there is no photo taken within 10 days before the app started! => Failed!");
			if(photosCursont != null)
				photosCursont.close();
			return null;
		}else{
			//////////////// now the normal case
			long dayStartTime = (Constants.APPLICATION_STARTED_TIME-timeElapsedFromTimeO);
			cursorList.clear();
			//10 days, starting with today until the app started
			for (int i = 0; i < 10 ; i++){
				// Goes back day by day from today, using the same inclusive windows as case B.
				photosCursont = mContext.getContentResolver().query(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()), 
						PROJECTION_PHOTO, 
						"datetaken >= ? and datetaken <= ? ", 
						new String[]{String.valueOf(dayStartTime), String.valueOf(appStartTime)},
						ImageColumns.DATE_TAKEN+" DESC ");		
				if((photosCursont != null) && (photosCursont.getCount() > 0)){
					cursorList.add(photosCursont);
					// Every non-empty day is kept, and its count is added to the running total in
					// limit.
					limit+= photosCursont.getCount();
				}
				if(photosCursont != null){
					CommonUtils.logDebug(TAG, "getPhotosCursorUntilTotalMoreThan10Photos::day"+ (i+1) +"::photos.getCount() = "+
							String.valueOf(photosCursont.getCount())+" cursorList.size() = "+String.valueOf(cursorList.size()));
				}
					
				// Stops as soon as the total reaches ten. Example: days with 4, 0 and 7 photos
				// keep two cursors, with a total of 11, after three passes.
				if(limit >= 10){
					break;
				}	
				appStartTime = dayStartTime;
				dayStartTime -= this.mDayInMiliSeconds;	
			}//end 10 days
		
			// Falling short of ten photos after all ten days returns null.
			if(limit < 10){
				CommonUtils.logDebug(TAG, "getPhotosCursorUntilTotalMoreThan10Photos::the total of photos is smaller than 10 => Failed!");
				if(photosCursont != null)
					photosCursont.close();
				return null;
			}
			 
			CommonUtils.logDebug(TAG, "getPhotosCursorUntilTotalMoreThan10Photos::Total = "+limit);
			CommonUtils.logDebug(TAG, "getPhotosCursorUntilTotalMoreThan10Photos::cursorList.size() = "+String.valueOf(cursorList.size()));
			CommonUtils.logDebug(TAG, "getPhotosCursorUntilTotalMoreThan10Photos => End");
		}
		
		return cursorList;
	}
	
	/******************************************************************************
	 *  Converts photo cursors to the list of photos  for auto movie
	 *  stops at the first gap of more than two hours between photos
	 * @return photo list
	 */
	private ArrayList<Photo> getPhotosCaseA(Cursor photoCursors){
		CommonUtils.logDebug(TAG, "getPhotosCaseA => Start ");
		CommonUtils.logDebug(TAG, "getPhotosCaseA::photosCursor.getCount() = "+String.valueOf(photoCursors.getCount()));
		ArrayList<Photo> photoList = new ArrayList<Photo>();		
		int limit = 0;// position of the current photo
		long currentPhotoTakenTime =0, nextPhotoTakenTime =0;
		long twoHour = 2 * this.mHourInMiliSeconds;
		
		// The cursor is sorted newest first, so each step compares a photo with the next older
		// one. A gap larger than two hours (7,200,000 ms) ends the burst. Example: 10:00, 09:30
		// and 06:00 keep the first two.
		int indexTakenTime = photoCursors.getColumnIndex(ImageColumns.DATE_TAKEN);
		// get the first photo in the list
		photoCursors.moveToFirst();
		// cursorToPhoto is given the current row index, starting with 0 for the newest photo.
		photoList.add(CommonUtils.cursorToPhoto(photoCursors, limit));
		CommonUtils.logDebug(TAG, "getPhotosCaseA::two hours in milisecond = "+String.valueOf(twoHour));
		limit++;
		// At least one row must exist, since the first row is added without a check. getAutoMovie
		// calls this only for a non-empty cursor.
		while(limit < photoCursors.getCount()){
			currentPhotoTakenTime = photoCursors.getLong(indexTakenTime);
			//get the next photo in the list
			photoCursors.moveToNext();
			nextPhotoTakenTime = photoCursors.getLong(indexTakenTime);
			CommonUtils.logDebug(TAG, "getPhotosCaseA::currentPhotoTakenTime = "+String.valueOf(currentPhotoTakenTime));
			CommonUtils.logDebug(TAG, "getPhotosCaseA::nextPhotoTakenTime = "+String.valueOf(nextPhotoTakenTime));
			CommonUtils.logDebug(TAG, "getPhotosCaseA::currentPhotoTakenTime - nextPhotoTakenTime = "+String.valueOf(currentPhotoTakenTime-nextPhotoTakenTime));
			
			// A gap of exactly two hours still continues; only a larger gap stops the burst.
			if((currentPhotoTakenTime-nextPhotoTakenTime)>twoHour)
				break;
			photoList.add(CommonUtils.cursorToPhoto(photoCursors, limit));
			limit++;	
		}
		CommonUtils.logDebug(TAG, "getPhotosCaseA::photoListCaseA size = "+photoList.size());
		CommonUtils.logDebug(TAG, "getPhotosCaseA => End ");
		return photoList;		
	}
	
	/******************************************************************************
     *  Converts photos cursors to the list of photos  for auto movie
     *  returns the photos of one randomly chosen day
     * @return photo list
     */
     private ArrayList<Photo> getPhotosCaseB(ArrayList<Cursor> photoCursors){
    	CommonUtils.logDebug(TAG, "getPhotosCaseB => Start ");
		CommonUtils.logDebug(TAG, "getPhotosCaseB::cursorList size = "+photoCursors.size());
		ArrayList<Photo> photoListCaseB = new ArrayList<Photo>();

		// randomly get 1 day from the found days
		Random random = new Random();
		// nextInt needs a non-empty list, and getPhotosCursorTakenWithin10Days returns null rather
		// than an empty list.
		int randomIndex = random.nextInt(photoCursors.size());
		CommonUtils.logDebug(TAG, "getPhotosCaseB::randomIndex = "+randomIndex);	
		CommonUtils.convertToPhotoFromContentProvider(photoCursors.get(randomIndex), photoListCaseB);
		CommonUtils.logDebug(TAG, "getPhotosCaseB::photoListCaseB size = "+photoListCaseB.size());
		CommonUtils.logDebug(TAG, "getPhotosCaseB => End ");
		return photoListCaseB;		
     }
	      
     /******************************************************************************
      *  Converts photos cursors to the list of photos  for auto movie
      * @return photo list
      */
     private ArrayList<Photo> getPhotosCaseC(ArrayList<Cursor> photoCursors){
      	CommonUtils.logDebug(TAG, "getPhotosCaseC => Start ");
		CommonUtils.logDebug(TAG, "getPhotosCaseC::cursorList size = "+photoCursors.size());
		ArrayList<Photo> photoListCaseC = new ArrayList<Photo>();
		// Days are appended in list order, newest day first. createAutoMoviePhoto sorts the whole
		// list afterwards.
		for(int i = 0; i < photoCursors.size(); i++){
			CommonUtils.convertToPhotoFromContentProvider(photoCursors.get(i), photoListCaseC);
		}
		CommonUtils.logDebug(TAG, "getPhotosCaseC::photoListCaseC size = "+photoListCaseC.size());
		CommonUtils.logDebug(TAG, "getPhotosCaseC => End ");
		return photoListCaseC;		
     }
      
   /**
	 * Create automovie photo table from the given photos.
	 * 
	 * @param photos list photo for Auto Movie
	 * @param isFromLocal read the orientation from the photos table when true
	 */
	public final void createAutoMoviePhoto(final ArrayList<Photo> photos,final boolean isFromLocal) {
		
		// Runs on the calling thread; getAutoMovie calls it from its worker. An empty or null list
		// leaves the table untouched.
		if (photos == null || photos.size() == 0){
			return;
		}
		
		        				
		ContentValues values = new ContentValues();
		EntrySchema schema = DatabaseConnection.AUTO_MOVIEPHOTO_SCHEMA;
		SQLiteDatabase db = mDataConnection.getDatabase();
		long start = System.currentTimeMillis();
		// The table is emptied. The caller's list is then sorted in place by taken-date text, so
		// position 0 is the earliest photo.
		schema.delete(db, null);
		
		//Sort list of photos follow date
		Collections.sort(photos, new Comparator<Photo>(){
			@Override
			public int compare(Photo object1, Photo object2) {
				return object1.getTakenDate().compareTo(object2.getTakenDate());
			}});
		//loging
        for(int i =0; i < photos.size();i++){
             CommonUtils.logDebug(TAG, "createAutoMoviePhoto::photos["+i+"] = "+photos.get(i).getTakenDate());
        }
        
		db.beginTransaction();
		
		try{
			for (int i = 0; i < photos.size(); i++) {
				Photo photo = photos.get(i);
				
				values.put("content_id", photo.getId());
				values.put("date_created", photo.getTakenDate());
				values.put("thumbnail_url", photo.getThumbnail());
				values.put("orginal_url", photo.getContent());
				
				// true looks up orientation in the photos table by content path; false keeps the
				// Photo's own value.
				if(isFromLocal){
					values.put("orientation", getPhotoOrientationByLocalPath(photo.getContent()));
	            }else{
	            	values.put("orientation", photo.getOrientation());
	            }
				
				values.put("selected", 1);
				String caption = photo.getCaption();
				if (caption == null) {
					caption = "";
				}
				values.put("caption", caption);
				values.put("position", i);
				// Every auto-movie row is stored as public.
				values.put("public_level", "public");
				
				schema.insert(db, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		long end = System.currentTimeMillis();
		CommonUtils.logError(TAG, "createAutoMoviePhoto() end " + (end - start));
				
	}
	
	/**
	 * Create automovie photo table from the given photos in background.
	 * 
	 * @param photos list photo for Auto Movie
	 * @param listener
	 */
	public final void createAutoMoviePhoto(final ArrayList<Photo> photos, final AsyncTaskListener listener) {
		CommonUtils.logError(TAG, "[createAutoMoviePhoto2] starts...");
		// An empty or null list returns without a callback.
		if (photos == null || photos.size() == 0){
			return;
		}
				
		BaseAsyncTask<Void, Void, Void> createMapPhoto = new BaseAsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void[] arg0) {
				ContentValues values = new ContentValues();
				EntrySchema schema = DatabaseConnection.AUTO_MOVIEPHOTO_SCHEMA;
				SQLiteDatabase db = mDataConnection.getDatabase();
				long start = System.currentTimeMillis();
				CommonUtils.logError(TAG, "createAutoMoviePhoto() begin");
				schema.delete(db, null);
				
				//Sort list of photos follow date
				Collections.sort(photos, new Comparator<Photo>(){
					@Override
					public int compare(Photo object1, Photo object2) {
						return object1.getTakenDate().compareTo(object2.getTakenDate());
					}});
				
				db.beginTransaction();
				
				try{
					for (int i = 0; i < photos.size(); i++) {
						Photo photo = photos.get(i);
						
						values.put("content_id", photo.getId());
						values.put("date_created", photo.getTakenDate());
						values.put("thumbnail_url", photo.getThumbnail());
						values.put("orginal_url", photo.getContent());
						values.put("selected", 1);
						String caption = photo.getCaption();
						if (caption == null) {
							caption = "";
						}
						values.put("caption", caption);
						values.put("position", i);
						values.put("public_level", "public");
						// Unlike the synchronous version, this one always takes orientation from
						// the photos table, where a missing row gives 0.
						values.put("orientation", getPhotoOrientationByLocalPath(photo.getContent()));
						schema.insert(db, values);
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				long end = System.currentTimeMillis();
				CommonUtils.logError(TAG, "createAutoMoviePhoto() end " + (end - start));
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				if (listener != null) {
					Result rez = new Result();
					// Runs on the UI thread. The empty Result only signals completion.
					listener.onNotify(rez);
				}
			}
		};
		
		createMapPhoto.execute();
	}
	
	
	/**
	 * @return list of photos to build movie. 
	 */
	public final Cursor getAutoMoviePhoto(boolean allPhoto) {
		Cursor photo = null;
		// true returns every auto-movie row, false only rows with selected=1. Both are ordered by
		// position. The caller owns the cursor.
		if (allPhoto) {
			photo = DatabaseConnection.AUTO_MOVIEPHOTO_SCHEMA.query(mDataConnection.getDatabase(), null, "position");
		}else{
			StringBuffer where = new StringBuffer();
    		where.append("selected").append("=1");
    		photo =  DatabaseConnection.AUTO_MOVIEPHOTO_SCHEMA.query(mDataConnection.getDatabase(), where.toString(), "position");
		}
		return photo;
	}
	
	public final Cursor getMovieByTitle(String title){
		StringBuffer where = new StringBuffer();
		where.append("title").append("=?");
		
		// An exact title match through a bound argument. The caller owns the cursor.
		Cursor cursor = DatabaseConnection.MOVIES_SCHEMA.query(mDataConnection.getDatabase(), where.toString(), new String[]{title}, "");
		
		return cursor;
	}
	
	public final void deleteMoviesByName(String movieName){
    	
    	if(!TextUtils.isEmpty(movieName)){
			CommonUtils.logError(TAG, "deleteMoviesByName" + movieName);
    		if (!TextUtils.isEmpty(movieName)) {
	    		// LIKE still treats '%' and '_' inside movieName as wildcards, and SQLite's LIKE
	    		// ignores case for ASCII letters.
	    		DatabaseConnection.MOVIES_SCHEMA.delete(mDataConnection.getDatabase(), "title like ?",new String[]{movieName});
	    		//delete timelime
				if (movieName.contains("abddfagasdwq5yh378aafjkf")) {
					// For names containing the fixed title, every file in the files directory
					// whose name starts with that title is also deleted.
					FilenameFilter fillter = new FilenameFilter() {
						@Override
						public boolean accept(File directory, String filename) {
							return filename.startsWith("abddfagasdwq5yh378aafjkf");
						}
					};
					File[] jasonFiles = mContext.getFilesDir().listFiles(fillter);
					for (int i = 0; i < jasonFiles.length; i++) {
						File file = jasonFiles[i];
						if (file != null && file.exists()) {
							file.delete();
						}
					}

				}
			}
    	}
    }
	
	/**
	 * Get the path of default BGM by movie path.
	 * The movie must be inserted into DB before calling the method.
	 * 
	 * @param filePath
	 * @return
	 */
	public final String getDefaultBGM(String filePath) {
		StringBuffer where = new StringBuffer();
		where.append("file_path").append("=?");
		// Returns the bgm_default of the first row with this file path, or null when no row
		// matches.
		Cursor movie = DatabaseConnection.MOVIES_SCHEMA.query(mDataConnection.getDatabase(), 
				where.toString(), new String[]{filePath}, "");	
		String res = null;
		if (movie != null && movie.moveToFirst()) {
    		res = movie.getString(movie.getColumnIndex("bgm_default"));
    	}
		return res;
	}

	/**
	 * Load the bitmap of the movie thumbnail and pass it to the listener.
	 * @param url movie thumbnail path or url
	 * @param localPath not used
	 * @param opts image options
	 * @param listener
	 */
	public final void getMovieThumbnailBitmap(final String url, final String localPath, final ImageOptions opts, final AsyncTaskListener listener) {
						
		// No task and no callback when url is empty or opts is null.
		if (! TextUtils.isEmpty(url) && opts != null) {
			BaseAsyncTask<Void, Void, Result> executing = new BaseAsyncTask<Void, Void, Result>() {
	        	
	        	@Override
	            protected Result doInBackground(Void[] arg0) {
	        		
	        		Result rez = new Result();
	        		
	        		String bitmapPath = getMovieThumbnail(mContext, url, opts);
	        		if (!TextUtils.isEmpty(bitmapPath)) {
						// The listener gets an empty Result when no file could be produced or
						// decoded.
						Bitmap result = BitmapFactory.decodeFile(bitmapPath);
	        			if (result != null) {
	        				rez.setResult(result);
	        			}
	        		}
	        		
	                return rez;
	            }
	        	
	        	@Override
				protected void onPostExecute(Result rez) {
					super.onPostExecute(rez);
					if (listener != null) {
						listener.onNotify(rez);
					}
				}
			};
			executing.execute();
		}
	}
	
	/**
	 * Return local path of movie thumbnail on the device
	 * @param context
	 * @param url
	 * @param opts
	 * @return the local path of image thumbnail on the device
	 */
	public String getMovieThumbnail(Context context, String url, ImageOptions opts) {
		
		// Tries the already cached local file first.
		String bitmapPath = ImageUtils.getLocalPath(context, url, opts);
		
		if (TextUtils.isEmpty(bitmapPath)) {
			
			// On a cache miss, a value that is not a URL is treated as a device path and
			// thumbnailed with its orientation from the photos table. A URL is downloaded into the
			// cache instead.
			if (!CommonUtils.isValidURL(url)) {
				int orientation = getPhotoOrientationByLocalPath(url);
				bitmapPath = ImageUtils.createThumbnail(url,orientation ,opts);
			} else {
				
				// Cache the image from server
				try {
					// A ConnectException is only logged, and bitmapPath keeps the value it had.
					bitmapPath = ImageUtils.cacheImage(mContext, url, opts);
				}catch(ConnectException e){
					CommonUtils.logError("NotifyScreenActivity", "Can't decode movie thumbnail");
				}
			}					

		}
		
		return bitmapPath;
		
	}
	
	/**
	 * Delete AutoMoviePhoto
	 */
	public void deleteAutoMoviePhoto(){
		DatabaseConnection.AUTO_MOVIEPHOTO_SCHEMA.delete(mDataConnection.getDatabase(), null);
	}
	
	public final void saveFriendMovieByContentID(String contentID) {
    	ContentValues values = new ContentValues();
    	values.put("friend", "1");
    	// Sets friend '1' on rows with this content id, except local rows with friend '0'. Rows
    	// whose friend is NULL are not matched either.
    	DatabaseConnection.MOVIES_SCHEMA.update(mDataConnection.getDatabase(), values, 
				"content_id=? and friend<> ? ", 
				new String[]{ contentID, "0" });
	}
	

	//----------------------------------------------------------------------
	//  Begin  Facebook DB
	public final Album getLatestFBUploadAlbum(){
		// Orders by fb_upload_album_name and takes the last row. Returns null when there are no
		// rows.
		Cursor cur = DatabaseConnection.FB_UPLOAD_ALBUM_SCHEMA.query(mDataConnection.getDatabase(), "","fb_upload_album_name");
		Album album = new Album();
		if(cur!=null && cur.getCount()!=0){
			cur.moveToLast();
			// The name column is read as an int and turned back into text, which matches
			// insertFBAlbum storing an int name.
			album.setTitle(String.valueOf(cur.getInt(cur.getColumnIndex("fb_upload_album_name"))));
			album.setId(cur.getString(cur.getColumnIndex("fb_upload_album_id")));
			album.setNumberPhotos(String.valueOf(cur.getInt(cur.getColumnIndex("fb_upload_photo_num"))));
		}else{
			album=null;
		}
		return album;
	}
	
	public final ArrayList<Album> getFBUploadAlbums(){
		Cursor cur = DatabaseConnection.FB_UPLOAD_ALBUM_SCHEMA.query(mDataConnection.getDatabase(), "","fb_upload_album_name");
		ArrayList<Album> albumLst = new ArrayList<Album>();
		Album album;
		// Returns null, not an empty list, when there are no rows.
		if(cur!=null && cur.getCount()!=0){
			for(int i=0; i<cur.getCount(); i++){
				cur.moveToPosition(i);
				album = new Album();
				album.setTitle(cur.getString(cur.getColumnIndex("fb_upload_album_name")));
				album.setId(cur.getString(cur.getColumnIndex("fb_upload_album_id")));
				album.setNumberPhotos(cur.getString(cur.getColumnIndex("fb_upload_photo_num")));
				albumLst.add(album);
			}
		}else{
			albumLst=null;
		}
		return albumLst;
	}
	
	public final void deleteFBUploadAlbum(String albumId){
		// Deletes the rows whose fb_upload_album_id equals albumId.
		DatabaseConnection.FB_UPLOAD_ALBUM_SCHEMA.delete(mDataConnection.getDatabase(), "fb_upload_album_id=?", new String[] { albumId });
	}
	public final void updateOverFbAlbum(String name){
		ContentValues values = new ContentValues();
		// Sets the photo count to 200 on the row whose fb_upload_album_id equals the argument.
		values.put("fb_upload_photo_num", 200);
		DatabaseConnection.FB_UPLOAD_ALBUM_SCHEMA.update(mDataConnection.getDatabase(), values, "fb_upload_album_id=?", new String[] { name });
	}
	public final void insertFBAlbum(String id, int number, int name){
		ContentValues values = new ContentValues();
		// A plain insert, so calling it again with the same id adds a second row.
		values.put("fb_upload_album_id", id);
		values.put("fb_upload_photo_num", number);
		values.put("fb_upload_album_name", name);
		DatabaseConnection.FB_UPLOAD_ALBUM_SCHEMA.insert(mDataConnection.getDatabase(), values);
	}
	public final void updateFBAlbum(String name, int number, int albumName){
		ContentValues values = new ContentValues();
		// The first argument is compared with fb_upload_album_id, and albumName replaces the
		// stored name.
		values.put("fb_upload_photo_num", number);
		values.put("fb_upload_album_name", albumName);
		DatabaseConnection.FB_UPLOAD_ALBUM_SCHEMA.update(mDataConnection.getDatabase(), values, "fb_upload_album_id=?", new String[] { name });
	}
	
	// End Facebook DB
	
	//save facebook info of a photo uploaded to facebook
	public void updateFacebookInfoOfPhoto(Photo photo) {
            ContentValues values = new ContentValues();
            
            // Writes the three Facebook columns on the photos row with this photo's id.
            values.put("facebookId", photo.getFacebookId());
            values.put("facebookAlbumId", photo.getFacebookAlbumId());
            values.put("facebookUrl", photo.getFacebookUrl());            
            
            DatabaseConnection.PHOTOS_SCHEMA.update(mDataConnection.getDatabase(), values, "content_id=?", 
            		new String[] {photo.getId()});
	} 
	
	public  String getFacebookIdByLocalContent(String localContent){
		String facebookId ="";
		String where = "content='"+replaceQuoteString(localContent)+"'";
		Cursor photosCursor = DatabaseConnection.PHOTOS_SCHEMA.query(mDataConnection.getDatabase(), where, "");
		if(photosCursor!=null){
			int count = photosCursor.getCount();
			// Returns '' unless exactly one photos row has this content. With one row it returns
			// that row's facebookId, which may itself be null.
			if(count!=1){
				return facebookId;
			}
			
			photosCursor.moveToFirst();
			int indexFBId = photosCursor.getColumnIndex("facebookId");
			facebookId = photosCursor.getString(indexFBId);
		}
		return facebookId;
	}
	
	/** Check if the content exist in the photos table or not. 
	 *  @return true: if the path field correct 
	 *  		false: if the path dead
	 *  */
	public boolean isExistLocalPhoto(String localContent){
		boolean rez = false;
		if (!TextUtils.isEmpty(localContent)) {
			// Quotes are doubled before the path goes into the SQL literal. An empty path returns
			// false without a query.
			localContent = replaceQuoteString(localContent);
			Cursor photo = DatabaseConnection.PHOTOS_SCHEMA.query(mDataConnection.getDatabase(), 
					"content='"+localContent +"'" 
					,null);
			if(photo!=null && photo.getCount()>0){
				rez = true;
			}
		}
		return rez;
	}
	
	public void deleteMusicByPath(String localContent){
		if(!TextUtils.isEmpty(localContent)){
			// An empty path deletes nothing.
			DatabaseConnection.MUSIC_SCHEMA.delete(mDataConnection.getDatabase(), "url=?", new String[]{localContent});
		}
	}
	
	public Cursor getMovieByPath(String filePath){
		StringBuffer where = new StringBuffer();
		where.append("file_path").append("=?");
		
		// An exact file_path match. The caller owns the cursor.
		Cursor cursor = DatabaseConnection.MOVIES_SCHEMA.query(mDataConnection.getDatabase(), where.toString(), new String[]{filePath}, "");
		
		return cursor;
	}
	
	/**
	 * Get popular movie from azure
	 * @param id
	 */
	public void getAzurePopularMovies(final PopularMovieSearchCondition condition,
			final int id,
			final AsyncTaskListener asyncTaskListener) {
		Log.v("PiCsService", "getAzurePopularMovies");
		BaseAsyncTask<Void, Void, Result> executing = new BaseAsyncTask<Void, Void, Result>() {
			
			@Override
            protected Result doInBackground(Void[] arg0) {
				AzureConnection azureConnection = new AzureConnection();
				Result rez = new Result(); 
				rez.setKey(id); // set the id to return any listener
				Error error = new Error();
				try{
					// On success the Result holds the movie list. Server failures map to MSGC_005,
					// connection failures to MSGC_007, and everything else to MSGC_002.
					List<Movie> movies = azureConnection.getContents(condition);
					rez.setResult(movies);
				}catch(ServerException se){
					error.setMessage(mContext.getText(R.string.MSGC_005).toString());
				}catch(ConnectException ce){
					error.setMessage(mContext.getText(R.string.MSGC_007).toString());
				}catch(UnexpectedException ue){
					error.setMessage(mContext.getText(R.string.MSGC_002).toString());
				}catch(Exception e){
					error.setMessage(mContext.getText(R.string.MSGC_002).toString());
				}
				
				// setError runs on every path, including success, where the Error carries no
				// message. Listeners must check the message, not only whether an error is present.
				rez.setError(error);
				return rez;
			}
			
			@Override
			protected void onPostExecute(Result result) {
				super.onPostExecute(result);
				if (asyncTaskListener != null) {
					asyncTaskListener.onNotify(result);
				}
			}		
		
		};
		executing.execute();
	}
	
	//-----start facebook--------		
	public final void getMovieFromPublic(final String movieId, final AsyncTaskListener listener){
		if(!TextUtils.isEmpty(movieId)){	
			
			CommonUtils.logDebug(TAG+"[getMovieFromSNS]", movieId);
	        BaseAsyncTask<String, Void, Result> getMovie = new BaseAsyncTask<String, Void, Result>() {
				
				@Override
				protected Result doInBackground(String[] arg) {
					Result rez = new Result();
		        	AzureConnection azureConnection = new AzureConnection();
					String currentFBAccountID="";
					// The Facebook account id is sent with the request, or an empty string when no
					// account is stored.
					Account currentFBAccount = PreferenceUtils.getFacebookAccount(mContext);
					if (currentFBAccount != null)
						currentFBAccountID =  currentFBAccount.getId();
					try{	        	
						Movie movie = (Movie) azureConnection.getContent(movieId, currentFBAccountID);
						String timelineContent = movie.getTimeLineContent();
						movie.setMovieType("1");
						// saveMovie inserts the row and sets the timeline path on the movie. The
						// file is then written from the content read beforehand, and FileWriter
						// truncates any earlier file at that path.
						String path = saveMovie(movie,true);
						
						movie.setTimeLinePath(path);
						CommonUtils.logError(TAG, "timeline path = " + path); //debug
						CommonUtils.logError(TAG, "timeline content = " + timelineContent);//debug
						//save timeline
					try{				    		          			    	
					    File file = new File(path);	    	
					    if (null != file) {
					    	FileWriter fstream = new FileWriter(file);
						    BufferedWriter out = new BufferedWriter(fstream);
						    out.write(timelineContent);
						    out.close();
					    }
					 }catch (IOException ex) {
					    CommonUtils.logError(TAG+"[saveToTimeLineFile]","write timeline error!");
					 } 
						rez.setResult(movie);
					}catch(UnexpectedException ue){
						Error error = new Error();
						error.setMessage(mContext.getText(R.string.MSGC_002)+"");
						rez.setError(error);
					}catch(ServerException se){
						Error error = new Error();
						// A ServerException maps to ui_player_06_msg, unlike the MSGC codes used
						// for the other failures.
						error.setMessage(mContext.getText(R.string.ui_player_06_msg).toString());
						rez.setError(error);
					}catch(ConnectException ce){
						Error error = new Error();
						error.setMessage(mContext.getText(R.string.MSGC_007)+"");
						rez.setError(error);
					}catch(Exception ec){
						Error error = new Error();
						error.setMessage(mContext.getText(R.string.MSGC_002).toString());
						rez.setError(error);
					}
					
					return rez;
				}
				
				@Override
			    protected void onPostExecute(Result result){
			    	super.onPostExecute(result);
			    	listener.onNotify(result);
			    }
			};
			
			getMovie.execute(new String[0]);
		}
	}
	
	/**
	 * save new movie to database(include new default movie and public movie)
	 * @param movie
	 * @param isFromSNS
	 * @return the timeline file path of the movie
	 */
	public String saveMovie(Movie movie, boolean isFromSNS) throws UnexpectedException {
		String filePath="";
		
		// A null movie returns '' and inserts nothing. Otherwise the template, movie type and
		// owner must be non-null.
		if(movie == null) return filePath;	
    	ContentValues values = new ContentValues();    		    	   		    		    		
			//movie id
			values.put("content_id", movie.getId());
			// template id
			values.put("template_id", movie.getTemplate().getId());
			//thumbnail frame
			values.put("template_thumb_frame_path", movie.getTemplate().getId() + "_thumbnail_frame.png");
			
			//title
			values.put("title", movie.getTitle());
			
			//thumbnail url
			values.put("thumbnail_url", movie.getThumbnail());
			//local thumbnail path
			values.put("local_thumb_path", movie.getLocalPath());
			//movie type
			values.put("movie_status", movie.getMovieType().toString());
			//date created
			values.put("date_created", movie.getPublishDate());
			//date modified
			values.put("date_modify", movie.getUpdateDate());
			//userid
			values.put("user_id", movie.getOwner().getId());
			//uploaded
			int uploadFlag = 0;
			// Downloaded movies are stored as not uploaded, with movie_status taken from the movie
			// type and user_id from the owner id.
			values.put("uploaded", uploadFlag);
			//views
			values.put("view_num", movie.getViewingNum());
			//original name
			String originlaName = movie.getTitle();
			if(!TextUtils.isEmpty(originlaName)){
				originlaName = originlaName.replaceAll("/", "_");
				values.put("original_name", originlaName);
			}else{
				values.put("original_name", originlaName);
			}
			//description
			values.put("description", movie.getDescription());
			
			//bgm default path
			values.put("bgm_default", movie.getTemplate().getBGMEmbededPath());
			
			//privacy
			values.put("privacy", movie.getPrivacyType());
			//edit_id for update
			values.put("edit_id", movie.getEditId());
			
			// external name
			int maxExternalName = getMaxExternalName(originlaName);
			// The same rule as insertMovie: the highest stored number for this original name plus
			// one, giving 'Trip.pctx', then 'Trip(2).pctx', and so on.
			maxExternalName += 1;//next number
			values.put("external_name", maxExternalName);
			//file path
			String path = mContext.getFilesDir().getAbsolutePath() + "/" + originlaName;
			//path + external name
			if(maxExternalName>1){
				path = path + "(" + maxExternalName + ")";
			}			
			// The path is also set on the movie, so the caller can write or play the timeline
			// right away.
			path = path + ".pctx";
			values.put("file_path", path);
			filePath=path;
			//set file path for play movie
			movie.setTimeLinePath(filePath);
			
			DatabaseConnection.MOVIES_SCHEMA.insert(mDataConnection.getDatabase(), values);
    	
    	return filePath;
    }	
	
	private boolean isTimelineExists(File inputFile){
		FilenameFilter fileNameFilter = new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String filename) {
				return filename.endsWith(".pctx");
			}
		};
		// Two timelines count as the same when their original names match, suffix ignored, and
		// their byte lengths are equal. Example: a 1,024-byte 'Trip(2).pctx' matches a 1,024-byte
		// 'Trip.pctx'.
		File[] timelineFiles = mContext.getFilesDir().listFiles(fileNameFilter);
    	boolean isExist = false;
    	for(File file : timelineFiles){
    		String originalNameInDeviceFile = getTimeLineOriginalName(inputFile);
    		String originalFileName = getTimeLineOriginalName(file);
    		// The loop stops at the first match, so isExist stays true only when a match was
    		// found.
    		isExist = TextUtils.equals(originalNameInDeviceFile, originalFileName) && (file.length() == inputFile.length());
			if(isExist){
				break;
			}
    	}
    	return isExist;
	}
	
	private boolean deleteDuplicateFileInSavedTimeline(File inputFile) {
		boolean isDeleted = false;
		// Deletes the first saved-timeline file with exactly the same name and byte length as
		// inputFile and reports whether it was deleted. inputFile must still exist, because a
		// missing file reads as length 0.
		File savedTimelineFilesFolder = new File(Constants.SAVED_TIME_LINE_SDCARD_PATH);
		FilenameFilter fileNameFilter = new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String filename) {
				return filename.endsWith(".pctx");
			}
		};
		if (savedTimelineFilesFolder.exists()) {
			// The folder is only listed when it exists.
			File[] timelineFiles = savedTimelineFilesFolder.listFiles(fileNameFilter);
			boolean isExist = false;
			for(File file : timelineFiles){
				isExist = TextUtils.equals(file.getName(), inputFile.getName()) 
						&& (file.length() == inputFile.length());
				if(isExist){
					isDeleted = file.delete();
					break;
				}
			}
		}
		return isDeleted;
	}
	
	private void overwriteSaveFile(String fileName){
		// If the saved-timeline folder holds a file with the same name as fileName, that file is
		// replaced by a copy of fileName. Without such a file nothing is copied.
		File inputFile = new File(fileName);
		File savedFileFolder = new File(Constants.SAVED_TIME_LINE_SDCARD_PATH);
		FilenameFilter fileNameFilter = new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String filename) {
				return filename.endsWith(".pctx");
			}
		};
		File[] savedTimelineFiles = savedFileFolder.listFiles(fileNameFilter);
		boolean isExist = false;
		for(File file : savedTimelineFiles){
			isExist = TextUtils.equals(file.getName(), inputFile.getName());
			if(isExist){
				// The copy is written only after the old file was deleted. A failed delete leaves
				// the old copy in place.
				boolean isDeleted = file.delete();
				//overwrite
				if(isDeleted){
					File outputFile = new File(Constants.SAVED_TIME_LINE_SDCARD_PATH + inputFile.getName());
					InputStream in = null;
			        OutputStream out = null;
			        try {
			        	
			            in = new FileInputStream(inputFile);
			            out = new FileOutputStream(outputFile);

			            byte[] buffer = new byte[4096];
			            int n = 0;
			            // Copies in 4 KB chunks until read returns -1. Errors are printed, and
			            // both streams are closed in the finally block.
			            while (-1 != (n = in.read(buffer))) {
			                out.write(buffer, 0, n);
			            }
			            
			        } catch (FileNotFoundException fnfe1) {
			            fnfe1.printStackTrace();
			        }
			        catch (IOException ioe) {
			            ioe.printStackTrace();
			        }
			        finally {
			        	try {
			        		if (in != null) {
				        		in.close();
				            }
				            if (out != null) {
				            	out.close();
				            }
						} catch (IOException e) {
							e.printStackTrace();
						}
			        }
				}
				break;
			}
		}
	}
}
