/*
 * Lets the user pick a track from the device's external audio library and returns its content URI
 * as the activity result. load reads every track from MediaStore, sorted by title, into MusicData,
 * and BitmapAdapter shows them. The scroll listener keeps ThumbnailQueue told of the visible rows
 * and the scroll state, so art loads follow the screen. Tapping a row plays it as a preview and
 * enables OK; OK returns the selected URI with RESULT_OK, Cancel returns RESULT_CANCELED, and
 * pausing stops playback.
 */
package com.symerel.photomoviecreator_core.musicpicker;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;

import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.utils.CommonUtils;

import java.util.ArrayList;

public class MusicPickerActivity extends Activity {

	public ThumbnailQueue mThumbnailQueue;

	/**
	 * Row thumbnail size in pixels, 48.0 run through CommonUtils.applyDimension; BitmapAdapter
	 * sizes each ImageView with these.
	 */
	public static final int imageWidth = (int)CommonUtils.applyDimension(48.0);
	public static final int imageHeight = (int)CommonUtils.applyDimension(48.0);
	
	/**
	 * Set on each tapped row and returned as the result data when OK is pressed.
	 */
	Uri selectedUri = null;

	MediaPlayer mediaPlayer = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.music_picker);
		
		// Created before the adapter, whose getView enqueues load tasks on it.
		this.mThumbnailQueue = new ThumbnailQueue();

		// set listener
		OnScrollListener scrollListener = new OnScrollListener() {
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			    // Inclusive range: first row 10 with 7 visible gives 10..16.
			    mThumbnailQueue.setCurrentRange(firstVisibleItem, firstVisibleItem+visibleItemCount-1);
			}
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// While the list moves, the queue serves the newest requests first, which are the
				// rows just scrolled in. At rest it goes oldest first.
				switch (scrollState) {
				case OnScrollListener.SCROLL_STATE_IDLE:
					mThumbnailQueue.isReverse = false;
					break;
				case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				case OnScrollListener.SCROLL_STATE_FLING:
					mThumbnailQueue.isReverse = true;
					break;
				}
			}
		};

		OnItemClickListener itemClickListener = new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BitmapAdapter listAdapter = (BitmapAdapter) parent.getAdapter();
				MusicData item = listAdapter.getItem(position);
				try {
				    // The player must be back in idle before setDataSource can take the new track,
				    // and prepare blocks until it can play. Any failure is swallowed and leaves
				    // the OK button as it was.
				    resetMediaPlayer();
					selectedUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Long.toString(item.id));
					mediaPlayer.setDataSource(getApplicationContext(), selectedUri);
					mediaPlayer.prepare();
					mediaPlayer.start();
					Button button_ok = (Button) findViewById(R.id.button_ok);
					button_ok.setEnabled(true);
				} catch (Exception e) {
				}
			}
		};

		// load album info
		ArrayList<MusicData> list = load();
		// Until the first scroll callback, every row counts as visible; an empty list gives 0..-1,
		// which matches no index.
		mThumbnailQueue.setCurrentRange(0, list.size()-1);

		// set adapter
		BitmapAdapter adapter = new BitmapAdapter(
				getApplicationContext(),
				R.layout.music_picker_list_item,
				list, this);

		ListView listView = (ListView) findViewById(R.id.listView1);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(scrollListener);
		listView.setFastScrollEnabled(true);
		listView.setOnItemClickListener(itemClickListener);

		Button button1_ok = (Button)findViewById(R.id.button_ok);
		button1_ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setData(selectedUri);
				MusicPickerActivity.this.setResult(Activity.RESULT_OK,intent);

				MusicPickerActivity.this.finish();
			}
		});

		Button button1_cancel = (Button)findViewById(R.id.button_cancel);
		button1_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				MusicPickerActivity.this.setResult(Activity.RESULT_CANCELED);
			    MusicPickerActivity.this.finish();
			}
		});

		this.mediaPlayer = new MediaPlayer();
	}
	
	/**
	 * Queries with no projection, so all columns come back, and walks getCount rows by moving the
	 * cursor after each one. Art is not read here: coverArtPath is the albumart base URI with the
	 * row's ALBUM_ID appended (id 7 adds "/7"), which LoadImageTask opens later.
	 */
	private ArrayList<MusicData> load() {
		ArrayList<MusicData> list = new ArrayList<MusicData>();
		
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		Cursor c = getContentResolver().query(
				uri, null, null, null, "TITLE ASC");
		c.moveToFirst();
		
		int itemCount = c.getCount();
		
		int id_idx = c.getColumnIndexOrThrow(AudioColumns._ID);
		int title_idx = c.getColumnIndexOrThrow(AudioColumns.TITLE);
		int artist_idx = c.getColumnIndexOrThrow(AudioColumns.ARTIST);
		int album_idx = c.getColumnIndexOrThrow(AudioColumns.ALBUM);
		int duration_idx = c.getColumnIndexOrThrow(AudioColumns.DURATION);
		
		for (int i = 0; i < itemCount; i++) {
			MusicData item = new MusicData();
			item.id = c.getLong(id_idx);
			item.title = c.getString(title_idx);
			item.artist = c.getString(artist_idx);
			item.album = c.getString(album_idx);
			item.duration = c.getLong(duration_idx);
			Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
			Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, c.getLong(c.getColumnIndexOrThrow(AudioColumns.ALBUM_ID)));
			item.coverArtPath = albumArtUri.toString();
			list.add(item);
			c.moveToNext();
		}
		
		return list;
	}

	/**
	 * Stops only when playing, then reset returns the player to idle from any state so a new data
	 * source can be set.
	 */
	private void resetMediaPlayer() {
	    if (mediaPlayer.isPlaying()) {
	        mediaPlayer.stop();
	    }
	    mediaPlayer.reset();
	}

	@Override
	public void onPause() {
	    super.onPause();
	    // Stops the preview when the picker leaves the foreground.
	    resetMediaPlayer();
	}
}
