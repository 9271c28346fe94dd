/*
 * Shows a full-screen logout prompt for the stored Facebook account. Touching anywhere outside the
 * central panel closes the prompt, and Cancel returns RESULT_CANCELED. Logout clears web cookies
 * and the saved account before returning RESULT_OK. Once the window's focus changes, both buttons
 * are given the larger of their text-based widths.
 */
package com.symerel.photomoviecreator_core.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.utils.CommonUtils;
import com.symerel.photomoviecreator_core.utils.PreferenceUtils;
import com.symerel.photomoviecreator_core.utils.ServerConnectionUtils;
import com.symerel.photomoviecreator_core.view.PMCButton;

public class FacebookLogoutActivity extends BaseActivity {

	/*
	 * Button
	 */
	private PMCButton mBtLogout;
	private PMCButton mBtCancel;

	/*
	 * TextView
	 */
	private TextView mTvFacebookAccount;

	/*
	 * Linear Layout
	 */
	private LinearLayout mLnMainLayout;

	/*
	 * Frame Layout
	 */
	private FrameLayout mParent;

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Window window=getWindow();
		window.setLayout(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		// requestFeature has to come before setContentView, as Android requires.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.logout_facebook);

		mBtLogout = (PMCButton) findViewById(R.id.picasa_btn_logout);
		mBtCancel = (PMCButton) findViewById(R.id.picasa_btn_cancel);
		mTvFacebookAccount = (TextView) findViewById(R.id.tv_PicasaAccount);

		mParent = (FrameLayout) findViewById(R.id.fr_parent_logout);
		mLnMainLayout = (LinearLayout) findViewById(R.id.ln_mainLayout_logout);

		// set text
		mBtLogout.setText(this.getText(R.string.string_102));
		mBtCancel.setText(this.getText(R.string.string_68));
		// Expects a Facebook account to be stored already; its user name is shown as the account
		// label.
		mTvFacebookAccount.setText(PreferenceUtils.getFacebookAccount(
																      getBaseContext()).getUser());

		mParent.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				// A touch outside any edge of the panel closes the screen; for example, a touch at
				// x 10 with the panel's left edge at 40 finishes the activity.
				if (event.getX() < mLnMainLayout.getLeft()
						|| event.getX() > mLnMainLayout.getRight()
						|| event.getY() < mLnMainLayout.getTop()
						|| event.getY() > mLnMainLayout.getBottom()) {
					finish();
				}
				// Returns false so the touch is not consumed and the parent's own touch handling
				// still runs.
				return false;
			}
		});

		mBtLogout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				showProgressDialog(FacebookLogoutActivity.this, R.string.MSG_003);
				// Both clears happen before finish, so the stored account is already gone when the
				// caller handles RESULT_OK.
				ServerConnectionUtils.clearCookies(getBaseContext());
				PreferenceUtils.clearFacebookAccount(getBaseContext());

				FacebookLogoutActivity.this.setResult(Activity.RESULT_OK);
				FacebookLogoutActivity.this.finish();
			}
		});

		mBtCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				FacebookLogoutActivity.this.setResult(Activity.RESULT_CANCELED);
				FacebookLogoutActivity.this.finish();
			}
		});
	}

	/* (non-Javadoc)
	 * @see com.symerel.photomoviecreator_core.activity.BaseActivity#releaseMemory()
	 */
	@Override
	void releaseMemory() {
		
	}
	
	/*
	 * (non-Javadoc)
	 * @see
	 * com.symerel.photomoviecreator_core.activity.BaseActivity#onWindowFocusChanged
	 * (boolean)
	 */
	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Widths are changed here, after onCreate has set the button texts. Both buttons get the
		// wider of their text-based widths; for example, 90 and 130 both become 130.
		LinearLayout.LayoutParams btCancelParam = (android.widget.LinearLayout.LayoutParams) mBtCancel
				.getLayoutParams();
		LinearLayout.LayoutParams btLogoutParam = (android.widget.LinearLayout.LayoutParams) mBtLogout
				.getLayoutParams();

		int iWidthCancel = CommonUtils.getButtonWidthByTextContent(mBtCancel);
		int iWidthLogout = CommonUtils.getButtonWidthByTextContent(mBtLogout);
		int iMaxWidth = Math.max(iWidthCancel, iWidthLogout);

		btCancelParam.width = iMaxWidth;
		btLogoutParam.width = iMaxWidth;

	}

}
