/*
 * Binds rows of a public movie list, using the adapter position directly as the ListData index.
 * Movie thumbnails are read from the ListPublicMovieDownloader cache: a cache hit shows the
 * bitmap, and a miss shows a progress bar until a caller rebinds the row through updateView.
 * Template frame bitmaps come from the FrameDecoder keyed by template path, and updateFrameBitmap
 * refreshes only that frame. Ranking badges are drawn when enabled, and stop makes the list report
 * no rows.
 */
package com.symerel.photomoviecreator_core.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.decoder.FrameDecoder;
import com.symerel.photomoviecreator_core.downloader.BitmapValue;
import com.symerel.photomoviecreator_core.downloader.Downloader;
import com.symerel.photomoviecreator_core.downloader.ListPublicMovieDownloader;
import com.symerel.photomoviecreator_core.models.ListData;
import com.symerel.photomoviecreator_core.utils.CommonUtils;

/**
 * Movies adapter
 *
 */
public class PublicMovieAdapter extends PiCsAdapter {

	private static final String TAG = "PublicMovieAdapter";
	/**
	 * When true, the first 20 rows get a numbered badge image.
	 */
	private boolean             mIsHasRanking = false;
	/**
	 * Set by stop; nothing in this class clears it.
	 */
	private boolean             mIsStop      = false;
    private FrameDecoder        mFrameDecoder;

    /**
     * Constructor
     * 
     * @param context
     *            the context
     * @param items
     *            list items
     */
    public PublicMovieAdapter(final Context context, final ListData items,
    		boolean isHasRanking, final ListPublicMovieDownloader downloader, FrameDecoder frameDecoder) {
        super(context, items, downloader);
        
        this.mIsHasRanking = isHasRanking;
        
        this.mFrameDecoder = frameDecoder;
    }

    @Override
    public final int getCount() {
    	CommonUtils.logDebug(TAG, "getCount = " + mItems.getNumberItems());
    	// Once stopped, the list reports zero rows, so the list view shows none.
    	return mIsStop? 0 : mItems.getNumberItems();
    }

	@Override
	public final void freeMemoryView(View v) {
		
		CommonUtils.logDebug(TAG, "freeMemoryView");

	}
	
    @Override
	public final View getView(final int position, View convertView, final ViewGroup parent) {

			CommonUtils.logDebug(TAG, "[getView] position = " + position );

			ViewHolder viewHolder;
	        // Inflate only when no recycled view is offered; the holder in the tag lets later
	        // binds skip findViewById.
	        if (convertView == null) {
	            viewHolder = new ViewHolder();
	            convertView = mInflater.inflate(R.layout.list_public_movies_item, null);

	            viewHolder.mMovieRankingImage = (ImageView) convertView.findViewById(R.id.movie_iv_ranking);
	            viewHolder.mMovieThumb = (ImageView) convertView.findViewById(R.id.movie_iv_thumb);
	            viewHolder.mTemplateThumbFrame = (ImageView)convertView.findViewById(R.id.movie_template_frame);
	            viewHolder.mMovieName = (TextView) convertView.findViewById(R.id.movie_tv_name);
	            viewHolder.mOwnerName = (TextView) convertView.findViewById(R.id.movie_tv_owner_name);
	            viewHolder.mMovieThumbProgressBar = (ProgressBar) convertView.findViewById(R.id.movie_iv_thumb_progress_bar);

	            convertView.setTag(viewHolder);
	        } else {
	            viewHolder = (ViewHolder) convertView.getTag();
	        }
           
	        updateView(viewHolder, position);

	        return convertView;
		}
	    
    @Override
    public void freeMemory() {

    	CommonUtils.logDebug(TAG, "freeMemory");
    	super.freeMemory();
    	// With the decoder gone, both frame update paths skip setting the frame.
    	mFrameDecoder = null;
    }

    private void updateView(ViewHolder viewHolder, final int position) {
    	
    	CommonUtils.logDebug(TAG, "updateView : pos = " + position);

		// The badge drawable is looked up by name: position 4 resolves "ranking_5", and positions
		// 0 to 19 cover "ranking_1" to "ranking_20". Later rows clear the image so a recycled view
		// drops its old badge.
		if(this.mIsHasRanking){
			
			// ranking badges exist for the first 20 positions only
			if(position < 20){
				viewHolder.mMovieRankingImage.setImageResource(mContext.getResources().getIdentifier( "ranking_" + (position + 1), "drawable", mContext.getPackageName() ));
			} else {
				viewHolder.mMovieRankingImage.setImageDrawable(null);
			}
		}
		
		viewHolder.mMovieName.setText(mItems.getTitle(position));
        viewHolder.mOwnerName.setText(mItems.getOwnerName(position));
		CommonUtils.logDebug(TAG, "updateView : tTemplateThumbFrame = " + mItems.getTemplateThumbFrame(position));
		// The frame is set only for a non-empty path, so a recycled row with no path keeps the
		// frame it last showed.
		if(!TextUtils.isEmpty(mItems.getTemplateThumbFrame(position)))
		{			
            String templatePath = mItems.getTemplateThumbFrame(position);

            CommonUtils.logDebug(TAG, "updateView : templatePath = " + templatePath);
            
            if(mFrameDecoder != null)
            {
            	Bitmap bitmap = mFrameDecoder.getBitmap(templatePath);
            	
            	viewHolder.mTemplateThumbFrame.setImageBitmap(bitmap);
            }
		}

        // On a cache miss the thumbnail is cleared and the spinner shown, so a recycled row never
        // shows another movie's image.
        if (mDownloader != null) {
            BitmapValue value = mDownloader.getBitmapFromCache(position);
            
            if (value != null) {
                viewHolder.mMovieThumb.setImageBitmap(value.bitmap);
                viewHolder.mMovieThumbProgressBar.setVisibility(View.GONE);
                
            } else {
                viewHolder.mMovieThumb.setImageBitmap(null);
                viewHolder.mMovieThumbProgressBar.setVisibility(View.VISIBLE);
            }
        }
        
        if (mDownloader != null) {
            // The value returned here is not used.
            mDownloader.getOwnerBitmapFromCache(position);
        }
    }
    

	/**
	 * Clears only the movie thumbnail and leaves the frame in place; the view's tag must be this
	 * adapter's ViewHolder.
	 */
	public void resetMovieAndOwnerBitmaps(View v){
		
		CommonUtils.logDebug(TAG, "resetMovieAndOwnerBitmaps");
		
        if(v != null){
            ViewHolder viewHolder = (ViewHolder) v.getTag();
            if(viewHolder != null){
            	
                if(viewHolder.mMovieThumb != null)
                	viewHolder.mMovieThumb.setImageBitmap(null);
            }
        }
	}
	
	/**
	 * Clears both the thumbnail and the frame bitmap of a row built by this adapter.
	 */
	public void resetAllBitmaps(View v){
		
		CommonUtils.logDebug(TAG, "resetAllBitmaps");
		
        if(v != null){
            ViewHolder viewHolder = (ViewHolder) v.getTag();
            if(viewHolder != null){
            	
                if(viewHolder.mMovieThumb != null)
                    viewHolder.mMovieThumb.setImageBitmap(null);
                if(viewHolder.mTemplateThumbFrame != null)
                	viewHolder.mTemplateThumbFrame.setImageBitmap(null);
            }
        }
	}
	
    /**
     * Rebinds a visible row so it picks up a thumbnail that has since reached the downloader
     * cache.
     */
    public void updateView(final View updatedView, final int pos) {
    	
    	CommonUtils.logDebug(TAG, "updateView : pos = " + pos);
    	
        ViewHolder holder = (ViewHolder) updatedView.getTag();
        updateView(holder, pos);
    }
    
    /**
     * Refreshes only the frame bitmap. It skips a null view or freed items, and unlike updateView
     * it does not check for an empty path.
     */
    public void updateFrameBitmap(final View updatedView, final int pos)
    {
    	CommonUtils.logDebug(TAG, "updateFrameBitmap : pos = " + pos);
        if(updatedView != null && mItems != null)
    	{
	        ViewHolder viewHolder = (ViewHolder) updatedView.getTag();       
	        if(viewHolder != null)
	        {
	            String templatePath = mItems.getTemplateThumbFrame(pos);
	            if(mFrameDecoder != null)
	            {
	            	Bitmap bitmap = mFrameDecoder.getBitmap(templatePath);
	            	
	            	viewHolder.mTemplateThumbFrame.setImageBitmap(bitmap);
	            }
	        }
    	}
    }
    
    /**
     * Exposes the downloader typed as the base Downloader.
     */
    public Downloader getDownloader() {
        return mDownloader;
    }

    /**
     * Sets the downloader
     * 
     * @param downloader
     *            the downloader
     */
    public void setDownloader(final ListPublicMovieDownloader downloader) {
        this.mDownloader = downloader;
    }
    
    
    /**
     * One-way switch: after this, getCount returns 0.
     */
    public void stop(){
    	
    	mIsStop = true;
    }
    

    /**
     * View holder for movie list item
     */
    static class ViewHolder {

		protected ImageView mMovieRankingImage;
        protected ImageView mMovieThumb;
        protected ImageView mTemplateThumbFrame; 
        protected TextView mMovieName;
        protected TextView mOwnerName;

        protected ImageView mOwnerThumb;

        protected ProgressBar mMovieThumbProgressBar;
    	protected ProgressBar mOwnerThumbProgressBar;
    }
}
