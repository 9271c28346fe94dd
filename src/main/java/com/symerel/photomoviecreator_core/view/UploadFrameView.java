/*
 * Shows the progress and the final result of a MovieUploader's upload in an inflated panel.
 * Progress and result updates are posted to a Handler rather than applied directly.
 * updateCompletedPercent turns byte counts into a percent and passes it to updateUploadProcess
 * until the uploader reports it has finished; after that it calls updateView, which shows success
 * or failure. For share types 1 or 2, a successful upload also schedules CLOSE_VIEW five seconds
 * later. setMovieUploader must be called before any update or result method, because those methods
 * dereference the uploader.
 */
package com.symerel.photomoviecreator_core.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.downloader.MovieUploader;
import com.symerel.photomoviecreator_core.utils.CommonUtils;

public class UploadFrameView extends LinearLayout
{
	private static final int DELAY_TIME = 5000;
	
	private static final int UPDATE_UPLOADING_PERCENT = 100;
	private static final int UPDATE_UPLOADING_RESULT = 101;
	private static final int CLOSE_VIEW = 102;
	
	private static final int MIN_HEIGHT = 50;

	private LinearLayout mMainLayout;
	private ProgressBar mProgressBar;
	private TextView mTvUploadStatus;
	private TextView mTvUploadPercent;
	private Button mBtnStopUploading;
	private LinearLayout mTimeRemainlLayout;
	private boolean mUploadResult;
	private ImageView mIvUploadResult;
	private boolean mIsShowed = false;
	/**
	 * Static, so every instance shares the last percent shown. CLOSE_VIEW resets it to 0, and a
	 * stored value of -1 makes the next progress update show 0.
	 */
	public static int mUploadPercent = 0;

	private MovieUploader mMovieUploader;
	private int mSaveShareType;

	/**
	 * Created without a Looper, so it is bound to the thread that constructs the view, and
	 * handleMessage runs there.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case UPDATE_UPLOADING_PERCENT:
					mIvUploadResult.setVisibility(View.GONE);
					mProgressBar.setVisibility(View.VISIBLE);
					mTvUploadPercent.setVisibility(View.VISIBLE);
					mTimeRemainlLayout.setVisibility(View.GONE);
					mTvUploadStatus.setText(R.string.string_152);
					
					// msg.obj is the boxed int passed by updateUploadProcess; parsing its string
					// form gives the percent back.
					int value = Integer.parseInt(msg.obj.toString());
					
					// never let the shown value drop below the previous one
					if (mUploadPercent > 0 && value < mUploadPercent)
					{
						// For example, if 40 was shown and 35 arrives, 40 stays. A stored value of
						// 0 or -1 skips this clamp.
						value = mUploadPercent;
					}
					
					if (mUploadPercent == -1)
					{
						value = 0;
						mUploadPercent = value;
					}
					
					mTvUploadPercent.setText(value + "%");
					
					// Progress rows use wrap-content height, while the result case sets a fixed
					// height.
					mMainLayout.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
					
					UploadFrameView.this.setClickable(true);
					
					mUploadPercent = value;
					
					break;
				case UPDATE_UPLOADING_RESULT:
					mIvUploadResult.setVisibility(View.VISIBLE);
					mProgressBar.setVisibility(View.GONE);
					mTvUploadPercent.setVisibility(View.GONE);
					mTimeRemainlLayout.setVisibility(View.GONE);
					
					mIsShowed = false;
					mBtnStopUploading.setVisibility(View.GONE);
					
					if (mUploadResult)
					{
						mIvUploadResult.setImageDrawable(getResources().getDrawable(R.drawable.success_icon));
						
						mTvUploadStatus.setText(R.string.string_153);
					}
					else
					{
						mIvUploadResult.setImageDrawable(getResources().getDrawable(R.drawable.fail_icon));
						
						mTvUploadStatus.setText(R.string.string_195);
					}
					
					mMainLayout.getLayoutParams().height = CommonUtils.applyDimension((MIN_HEIGHT));
					
					break;
				case CLOSE_VIEW:
					// If a new upload is running when the delayed close arrives, the view stays
					// visible; the shared percent is reset in both cases.
					if (!mMovieUploader.isRunning())
					{
						UploadFrameView.this.setVisibility(View.GONE);
						mMovieUploader.setEnd();
					}
					
					mUploadPercent = 0;
					
					break;
				default:
					break;
			}
		}
	};
	
	public UploadFrameView(final Context context)
	{
		super(context);
		
		inflateLayout();
	}
	
	public UploadFrameView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);

		inflateLayout();
	}
	
	private void inflateLayout()
	{
		inflate(getContext(), R.layout.upload_frame, this);
		
		mMainLayout = (LinearLayout) findViewById(R.id.up_ll_main_layout);
		mProgressBar = (ProgressBar) findViewById(R.id.up_progress_upload);
		mTvUploadStatus = (TextView) findViewById(R.id.up_tv_upload_status);
		mTvUploadPercent = (TextView) findViewById(R.id.up_tv_upload_percent);
		mTimeRemainlLayout = (LinearLayout) findViewById(R.id.up_ll_time_remain_layout);
		mBtnStopUploading = (Button) findViewById(R.id.up_btn_stop_uploading);
		mIvUploadResult = (ImageView) findViewById(R.id.up_iv_result);
		
		UploadFrameView.this.setClickable(true);
	}
	
	public void setMovieUploader(final MovieUploader movieUploader)
	{
		mMovieUploader = movieUploader;
	}
	
	public void setOnStopClickListener(final OnClickListener onClickListener)
	{
		mBtnStopUploading.setOnClickListener(onClickListener);
	}
	
	public boolean getUploadResult()
	{
		return mUploadResult;
	}
	
	public void setSaveShareType(final int savesharetype)
	{
		mSaveShareType = savesharetype;
	}

	/**
	 * mIsShowed tracks whether the stop button is visible, and the result case also clears it.
	 */
	public void showHideDetail()
	{
		if (mIsShowed)
		{
			mIsShowed = false;
			mBtnStopUploading.setVisibility(View.GONE);
		}
		else
		{
			mIsShowed = true;
			mBtnStopUploading.setVisibility(View.VISIBLE);
		}
	}
	
	public void hideDetail()
	{
		mIsShowed = false;
		mBtnStopUploading.setVisibility(View.GONE);
	}

	public void updateUploadProcess(final int completedpercent)
	{
		Message msg = mHandler.obtainMessage(UPDATE_UPLOADING_PERCENT, completedpercent);
		mHandler.sendMessage(msg);
	}
	
	public void updateView(final boolean uploadresult)
	{
		// With zero total files, no result is shown and no close is scheduled.
		if (mMovieUploader.getTotalFiles() > 0)
       	{
	    	mUploadResult = uploadresult;
	       	Message msg = mHandler.obtainMessage(UPDATE_UPLOADING_RESULT);
		    mHandler.sendMessage(msg);
		    
		    // share types 1 and 2 close the view automatically after a successful upload
	       	if (uploadresult && (mSaveShareType == 1 || mSaveShareType == 2))
	    	{
		    	// The view is unclickable while the delayed close is pending, and the next
		    	// progress update makes it clickable again.
		    	UploadFrameView.this.setClickable(false);
		    	
			    msg = mHandler.obtainMessage(CLOSE_VIEW);
		    	mHandler.sendMessageDelayed(msg, DELAY_TIME);
		    }
       	}
	}

	public void updateCompletedPercent()
	{
		updateCompletedPercent(mMovieUploader.getUploadedBytes(), mMovieUploader.getTotalBytes());
	}
	
	public void updateCompletedPercent(final long uploaded, final long uploadSize)
	{
		// Upload is ongoing
		if (!mMovieUploader.isFinished())
		{
			if (uploadSize > 0)
			{
				// For example, 512 of 2048 bytes gives 25.0, shown as 25. The int cast truncates,
				// so 99.9 shows 99, and anything above 100 is capped at 100.
				float percent = (float) uploaded / (float) uploadSize * 100f;
				
				if (percent > 100f)
				{
					percent = 100f;
				}
				
				updateUploadProcess((int) percent);
			}
			else
			{
				// A total size of 0 or less shows 0% instead of dividing.
				updateUploadProcess(0);
			}

		}
		// Upload has completed
		else
		{
			// Once the upload has finished, the uploader's own result is shown, subject to the
			// file-count check in updateView.
			updateView(mMovieUploader.getUploadResult());
		}
	}
}
