/*
 * Lets the user edit a movie's title texts and description, then returns them to the caller.
 * initialize reads the launching intent's extras and builds one row with a 20-character EditText
 * for each title name. It also fills the description, loads a frame overlay from assets and
 * requests a thumbnail asynchronously. onCreate then attaches watchers that set mIsModified on the
 * first real edit. The Done button checks that the main title is not empty before packing the
 * values into the result intent and finishing.
 */
package com.symerel.photomoviecreator_core.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.application.PhotoMovieApplication;
import com.symerel.photomoviecreator_core.models.ImageOptions;
import com.symerel.photomoviecreator_core.models.Result;
import com.symerel.photomoviecreator_core.service.AsyncTaskListener;
import com.symerel.photomoviecreator_core.utils.CommonUtils;

import java.io.IOException;
import java.util.ArrayList;

public class EditTitleActivity extends BaseActivity {

	/**
	 * One editor for each entry of mTitleNames, in the same order, so index i of this array,
	 * mTitleNames and mTitleValues all refer to the same title.
	 */
	private EditText[] mEdTitles;
	private EditText mEdDescription;
	private Button mBtnDone;
	private ImageView mIvThumbnail;
	private LinearLayout mLlTitles;
	private ArrayList<String> mTitleNames;
	/**
	 * Starts as the texts passed in by the caller and is overwritten in place with the trimmed
	 * edited texts when Done succeeds.
	 */
	private ArrayList<String> mTitleValues;
	/**
	 * Becomes true on the first keystroke that makes any field differ from its starting value and
	 * is never reset, so editing a field back to its old text still reports a change.
	 */
	private boolean mIsModified = false;
	private String mOldDescription = "";
	private ProgressBar mWaitingView = null;
	/**
	 * Static flag raised once a valid result is returned; nothing in this class lowers it again.
	 */
	public static boolean isFromEditTitle=false;

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView, as Android requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edit_title);
		PlayerActivity.mIsFromEditMode = true;

		mBtnDone = (Button) findViewById(R.id.btn_done);
		mIvThumbnail = (ImageView) findViewById(R.id.tt_iv_timeline_thumbnail);
		mLlTitles = (LinearLayout) findViewById(R.id.tt_ll_titles);
		mEdDescription = (EditText) findViewById(R.id.tt_ed_description);

		ScrollView sView = (ScrollView) findViewById(R.id.tt_sv_titles);
		sView.setVerticalScrollBarEnabled(false);

		mWaitingView=(ProgressBar) findViewById(R.id.editTitle_waitingView);
		
		// initialize creates mEdTitles, so it must run before the loop below attaches watchers to
		// those fields.
		initialize();

		mBtnDone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				/*
				 * Validate the input value. It must be not empty.
				 */
				int iLength = mTitleNames.size();

				int i = 0;
				// Stays empty when no name equals "Main Title" exactly, because this match is
				// case-sensitive, unlike the label matching in initialize. Example: names ["Main
				// Title", "Sub Title"] with the first field holding only spaces trims to empty and
				// shows MSG_017.
				String sMainTitle = "";
				while (i < iLength) {
					if (TextUtils.equals("Main Title", mTitleNames.get(i))) {
						sMainTitle = mEdTitles[i].getText().toString().trim();
						break;
					}
					i++;
				}

				if (TextUtils.isEmpty(sMainTitle)) {
					showToastMessage(R.string.MSG_017);
				} else {
					isFromEditTitle=true;
					Intent data = new Intent();					
					data.putExtra("title_description", mEdDescription.getText()
							.toString());

					// Copies the trimmed texts back by index, so the returned list keeps the same
					// order and size as title_names.
					int nLenght = mTitleNames.size();
					for (int j = 0; j < nLenght; j++) {
						mTitleValues
								.set(j, mEdTitles[j].getText().toString().trim());
					}

					data.putExtra("isChangeMovieTitleExtra", mIsModified);
					data.putExtra("title_values", mTitleValues);
					EditTitleActivity.this.setResult(RESULT_OK, data);
					EditTitleActivity.this.finish();
				}
			}
		});

		for (int i = 0; i < mEdTitles.length; i++) {
			final int position = i;
			mEdTitles[i].addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					// Once the flag is true the comparison is skipped, so later edits do no extra
					// work.
					if (!mIsModified) {
						if (!TextUtils.equals(mTitleValues.get(position),
								s.toString())) {
							mIsModified = true;
						}
					}
				}

				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1,
						int arg2, int arg3) {

				}

				@Override
				public void afterTextChanged(Editable arg0) {

				}
			});
		}

		mEdDescription.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (!mIsModified) {
					if (!TextUtils.equals(mOldDescription, s.toString())) {
						mIsModified = true;
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});
	}

	@Override
	void releaseMemory() {
	}

	private void initialize() {
		Bundle bundle = getIntent().getExtras();
		String sThumbPath = "";
		String sPublic = "";
		String sDescription = "";
		String sTemplateThumbnailFrame = "";

		if (bundle != null) {
			sThumbPath = bundle.getString("title_thumbnail");
			sPublic = bundle.getString("public");
			mTitleNames = bundle.getStringArrayList("title_names");
			mTitleValues = bundle.getStringArrayList("title_values");
			sDescription = bundle.getString("title_description");

			if (mTitleNames != null) {
				LayoutInflater inflater = LayoutInflater.from(this);
				final int iSize = mTitleNames.size();
				mEdTitles = new EditText[iSize];
				
				// One shared filter caps every title field at 20 characters.
				InputFilter titleFiter = new InputFilter.LengthFilter(20);
				for (int i = 0; i < iSize; i++) {
					// Each row comes from edit_title_item and is added at index i, so the rows
					// appear in title_names order.
					View v = inflater.inflate(R.layout.edit_title_item, null);
					TextView tvName = (TextView) v
							.findViewById(R.id.tt_tv_title_name);
					mEdTitles[i] = (EditText) v
							.findViewById(R.id.tt_ed_title_value);
					
					mEdTitles[i].setFilters(new InputFilter[]{titleFiter});

					String sName = mTitleNames.get(i);
					if (!TextUtils.isEmpty(sName)) {
						// Known names get a localized label; any other name keeps the layout's
						// default label text.
						if ("Main Title".equalsIgnoreCase(sName)) {
							tvName.setText(EditTitleActivity.this
									.getText(R.string.string_221));
						} else if ("Sub Title".equalsIgnoreCase(sName)) {
							tvName.setText(R.string.string_222);
						} else if ("End Title".equalsIgnoreCase(sName)) {
							tvName.setText(R.string.string_223);
						}
					}
					mEdTitles[i].setText(mTitleValues.get(i));
					mLlTitles.addView(v, i);
				}

			}
			// Kept before the field is filled so the description watcher can tell a real change
			// from the starting text.
			mOldDescription = sDescription;
			mEdDescription.setText(sDescription);
			sTemplateThumbnailFrame = bundle.getString("TemplateThumbnailFrame");
			try {
				Drawable templateThumbnailFrameOverlay = Drawable.createFromStream(
						EditTitleActivity.this.getAssets().open("ThumbnailFrame/" + sTemplateThumbnailFrame), "");
				ImageView thumbnailFrameIv = (ImageView) findViewById(R.id.iv_templateThumb);
				thumbnailFrameIv.setBackgroundDrawable(templateThumbnailFrameOverlay);
			} catch (IOException e) {
				EditTitleActivity.this
						.showToastMessage(R.string.MSGC_002);
				CommonUtils.logError("EditTitleActivity", "Can't get template thumbnail frame in Asset folder");
			}
		}

		// Requests a 100x100 thumbnail, and the public level falls back to "public" when the extra
		// is absent or empty.
		ImageOptions imageOptions = new ImageOptions();
		imageOptions.setThumb(true);
		imageOptions.setWidth(100);
		imageOptions.setHeight(100);
		if (!TextUtils.isEmpty(sPublic)) {
			imageOptions.setPulicLevel(sPublic);
		} else {
			imageOptions.setPulicLevel("public");
		}
		String sOriginalImagePath=getIntent().getStringExtra("ORIGINAL_IMAGE");
		// No request is made without a thumbnail path, and in that case the waiting view is not
		// hidden by this method.
		if (!TextUtils.isEmpty(sThumbPath)) {
			PhotoMovieApplication.mPiCsService.getMovieThumbnailBitmap(
					sThumbPath, sOriginalImagePath, imageOptions, new AsyncTaskListener() {

						@Override
						public void onNotify(Result result) {
							// Hides the spinner first, shows any error message, and still hands
							// whatever result object came back to the image view.
							mWaitingView.setVisibility(View.GONE);
							if (result.getError() != null) {
								showToastMessage(result
										.getError().getMessage());
							}
							Bitmap bitmap = (Bitmap) result.getResult();
							mIvThumbnail.setImageBitmap(bitmap);
						}
					});
		}
	}
}
