/*
 * Base for the list adapters, holding the inflater, context, ListData, a placeholder bitmap and
 * either a thumbnail downloader or a list of local thumbnail paths, depending on which constructor
 * runs. Row count comes from the ListData, getItem returns null and item ids equal positions.
 * Subclasses supply getView and freeMemoryView, and freeMemory drops the shared references.
 */
package com.symerel.photomoviecreator_core.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;

import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.downloader.ListPublicMovieDownloader;
import com.symerel.photomoviecreator_core.models.ListData;
import com.symerel.photomoviecreator_core.utils.CommonUtils;

import java.util.ArrayList;

public abstract class PiCsAdapter extends BaseAdapter {

	protected LayoutInflater mInflater;
	protected Context mContext;
	protected ListData mItems;
	protected Bitmap mBitmap;
	protected ListPublicMovieDownloader mDownloader;
	/**
	 * Set only by the local-path constructor; the downloader constructor leaves it null, and the
	 * local-path constructor leaves mDownloader null.
	 */
	protected ArrayList<String>         mLocalPaths;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            the context
	 * @param items
	 *            list items
	 * @param downloader
	 *            the downloader
	 */
	public PiCsAdapter(final Context context, final ListData items,
			final ListPublicMovieDownloader downloader) {

		CommonUtils.logDebug("PiCsAdapter", "constructor");

		mInflater = LayoutInflater.from(context);
		mContext = context;
		mItems = items;
		this.mDownloader = downloader;

		
		// An OutOfMemoryError while decoding is logged and leaves mBitmap null.
		try {
			mBitmap = BitmapFactory.decodeResource(mContext.getResources(),
					R.drawable.unknow_photo);
		
		} catch (OutOfMemoryError o) {
			CommonUtils.logError("PiCsAdapter", "[PiCsAdapter] OutOfMemoryError");
		}
	}

    /**
     * Unlike the downloader constructor, this one loads no placeholder bitmap.
     */
    public PiCsAdapter(final Context context, final ListData items, ArrayList<String> localPaths) {

        mInflater = LayoutInflater.from(context);
        mContext = context;
        mItems = items;
        this.mLocalPaths = localPaths;

    }
	
	@Override
	public int getCount() {
		// Returns 0 when items are null, including after freeMemory.
		return mItems != null ? mItems.getNumberItems() : 0;
	}

	@Override
	public Object getItem(final int position) {
		return null;
	}

	@Override
	public long getItemId(final int position) {
		// Ids equal positions, so they change whenever rows shift.
		return position;
	}

	/**
	 * free bitmap memory
	 * 
	 */
	public void freeMemory() {
		// After this, the base getCount returns 0, and any bind that reads the context or items
		// would fail.
		mItems = null;
		mBitmap = null;
		mInflater = null;
		mContext = null;
	}

	public abstract void freeMemoryView(View v);
}
