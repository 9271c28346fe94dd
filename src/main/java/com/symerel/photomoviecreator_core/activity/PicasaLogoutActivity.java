/*
 * Shows the user name of the saved Picasa account in a dialog-style screen and lets the user sign
 * out. Logout clears the stored account and finishes with RESULT_OK. Cancel finishes with
 * RESULT_CANCELED, and a touch outside the main panel finishes without calling setResult. On each
 * window focus change, both buttons are given the width of the wider one.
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
import com.symerel.photomoviecreator_core.view.PMCButton;

/********************************************************************
 * 
 * This class displays the Picasa logout Dialog
 * 
 * *******************************************************************
 */
public class PicasaLogoutActivity extends BaseActivity {

    private PMCButton mBtLogout;
    private PMCButton mBtCancel;
    private TextView mTvPicasaAccount;
    private LinearLayout mLnMainLayout;
    private FrameLayout mParent;

    /*
     * (non-Javadoc)
     * @see
     * com.symerel.photomoviecreator_core.activity.BaseActivity#onCreate(android
     * .os.Bundle)
     */
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // get windows activity
        Window window = this.getWindow();
        window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // request no title
        window.requestFeature(Window.FEATURE_NO_TITLE);
        // request full screen
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // set content layout
        this.setContentView(R.layout.logout_picasa);

        // get views
        mBtLogout = (PMCButton) this.findViewById(R.id.picasa_btn_logout);
        mBtCancel = (PMCButton) this.findViewById(R.id.picasa_btn_cancel);
        mTvPicasaAccount = (TextView) this.findViewById(R.id.tv_PicasaAccount);
        mParent = (FrameLayout) this.findViewById(R.id.fr_parent_logout);
        mLnMainLayout = (LinearLayout) this.findViewById(R.id.ln_mainLayout_logout);

        // Reads the stored account each time the screen is created, so it shows the user that the
        // login screen saved on success.
        mTvPicasaAccount.setText(PreferenceUtils.getPicasaAccount(this.getBaseContext()).getUser());

        // The labels are set in code here, before any focus change, because the width calculation
        // below measures the button text.
        mBtLogout.setText(getText(R.string.string_102));
        mBtCancel.setText(getText(R.string.string_68));

        mParent.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // close when touched outside the main layout
                if ((event.getX() < mLnMainLayout.getLeft()) || (event.getX() > mLnMainLayout.getRight())
                        || (event.getY() < mLnMainLayout.getTop()) || (event.getY() > mLnMainLayout.getBottom())) {
                    // Edges are the panel's positions within its parent. A touch at x 10 beside a
                    // panel that starts at x 40 closes the screen, and returning false lets the
                    // event continue.
                    finish();
                }

                return false;
            }
        });

        mBtLogout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // clear Picasa Account
                PreferenceUtils.clearPicasaAccount(getBaseContext());
                // The account is cleared before finishing, so no saved account remains by the time
                // the caller receives RESULT_OK.
                setResult(Activity.RESULT_OK);
                finish();
            }
        });

        mBtCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs on every focus change, whether focus is gained or lost, so the widths are
        // recomputed each time. The buttons have been laid out by then, unlike in onCreate.
        super.onWindowFocusChanged(hasFocus);

        // set same width for 2 buttons
        LinearLayout.LayoutParams btCancelParam = (LinearLayout.LayoutParams) mBtCancel.getLayoutParams();
        LinearLayout.LayoutParams btLogoutParam = (LinearLayout.LayoutParams) mBtLogout.getLayoutParams();
        int btCancelWidth = CommonUtils.getButtonWidthByTextContent(mBtCancel);
        int btLogoutWidth = CommonUtils.getButtonWidthByTextContent(mBtLogout);
        // Both buttons take the larger text-based width; widths of 120 and 180 both become 180.
        int maxWidth = Math.max(btCancelWidth, btLogoutWidth);
        btCancelParam.width = maxWidth;
        btLogoutParam.width = maxWidth;
    }

    /**
     * Nothing to release; this screen holds only views.
     */
    @Override
    void releaseMemory() {
    }
}
