/*
 * Shows the signed-in mixi user name in a full-screen panel and lets the user sign out or dismiss
 * it. Logout clears cookies and the saved mixi account before finishing. Cancel finishes with
 * RESULT_CANCELED, and a touch outside the inner layout finishes without setting a result.
 */
package com.symerel.photomoviecreator_core.activity;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.utils.PreferenceUtils;
import com.symerel.photomoviecreator_core.utils.ServerConnectionUtils;

public class MixiLogoutActivity extends BaseActivity {
        
	private FrameLayout mParent;
	private LinearLayout mLnMainLayout;
    private Button mBtCancel, mBtLogout;
    private TextView mTvMixiAccount;
	
	@Override
	final public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window win = getWindow();
		win.setLayout(FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT);
		// requestFeature must run before setContentView, which is why the window is configured
		// first.
		win.requestFeature(Window.FEATURE_NO_TITLE);
		win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.logout_mixi);
		        	
		 mBtLogout = (Button) findViewById(R.id.mixi_btn_logout);
		 mBtCancel = (Button) findViewById(R.id.mixi_btn_cancel);
		 mTvMixiAccount = (TextView) findViewById(R.id.tv_mixiAccount);
		 mParent = (FrameLayout) findViewById(R.id.fr_parent_logout);
		 mLnMainLayout = (LinearLayout) findViewById(R.id.ln_mainLayout_logout);
				 
		// get mixi account login
		 mTvMixiAccount.setText(PreferenceUtils.getMixiAccount(getBaseContext()).getUser());
		 
		 mParent.setOnTouchListener(new View.OnTouchListener() {
			 
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A touch left, right, above or below the main layout's edges counts as outside.
				// Returning false lets the event continue to other handlers.
				if (event.getX() < mLnMainLayout.getLeft() || event.getX() > mLnMainLayout.getRight() || event.getY() < mLnMainLayout.getTop() || event.getY() > mLnMainLayout.getBottom()) {
					finish();
				}
				return false;
			}

		 });
		 
		 mBtLogout.setOnClickListener(new View.OnClickListener() {
				
            @Override
            public void onClick(View v) {
            
            ServerConnectionUtils.clearCookies(getBaseContext());
    		// Logout sets no result, so the caller gets the platform default, RESULT_CANCELED.
    		PreferenceUtils.clearMixiAccount(getBaseContext());
            finish();
            }
        });
		 mBtCancel.setOnClickListener(new View.OnClickListener() {
				
            @Override
            public void onClick(View v) { 
            setResult(RESULT_CANCELED);
            finish();
            }
        });
	}

    @Override
    void releaseMemory() {
        
    }
}
