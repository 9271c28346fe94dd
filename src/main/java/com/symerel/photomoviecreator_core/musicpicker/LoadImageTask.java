/*
 * Decodes one album-art bitmap off the UI thread for a list row and hands control back to
 * ThumbnailQueue when done. The ImageView's tag holds the id of the row it currently shows. The
 * task checks that tag before decoding and again before drawing, so rows recycled in the meantime
 * are left alone. setDelegate must be called before execution, since onPostExecute always calls
 * the delegate's nextQueue.
 */
package com.symerel.photomoviecreator_core.musicpicker;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.symerel.photomoviecreator_core.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class LoadImageTask extends AsyncTask<Long, Integer, Bitmap> {
	
	private Activity activity;
	public ImageView imageView;
	public long id;
	public String filepath;
	public int index;
	private ThumbnailQueue delegate;

	public LoadImageTask(ImageView imageview, long id, String filepath, int w, int h, Activity activity, int index) {
		this.imageView = imageview;
		this.activity = activity;
		this.id = id;
		this.filepath = filepath;
		this.index = index;
	}
	
	public void setDelegate(ThumbnailQueue delegate){
		this.delegate = delegate;
	}
	
	public void execute(){
		execute(Long.valueOf(this.id));
	}
	
	@Override
	protected void onPreExecute() {
		
	}
	
	@Override
	protected Bitmap doInBackground(final Long... params) {
		try {
			Bitmap bm = null;
			// Skips the decode when the view has been rebound. Any exception here, such as a
			// missing tag, ends in the outer catch and yields null.
			if (this.id != ((Long)imageView.getTag()).longValue()) {
				return null;
			}

			Uri myUri = Uri.parse(filepath);
			InputStream myIS = null;
			ContentResolver myCR = activity.getApplicationContext().getContentResolver();
			try { 
				myIS = myCR.openInputStream(myUri);
				if (myIS != null)
					bm = BitmapFactory.decodeStream(myIS);
			} catch(FileNotFoundException exception) {
			} catch (OutOfMemoryError outOfMemoryError) {
			} finally {
				if (myIS != null) {
					try {
						myIS.close();
					} catch (IOException ioException) {
					}
				}
			}

			// Tracks without readable art fall back to the bundled default drawable.
			if (bm == null) {
				bm = BitmapFactory.decodeResource(activity.getResources(), R.drawable.b002_bgm);
			}
			return bm;
		} catch (Exception e) {
		}
		return null;
	}

	@Override
	protected void onPostExecute(final Bitmap result) {
		if ((result != null) && (this.id == ((Long)imageView.getTag()).longValue())) {
			this.imageView.setImageBitmap(result);
		}
		// Runs for null results too, so each finished task frees one slot in the queue.
		this.delegate.nextQueue();
	}
	}
