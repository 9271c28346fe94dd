/*
 * Shows a full-screen Picasa sign-in form and passes the entered credentials to the application's
 * shared Picasa service. Pressing login with a network and a non-empty email and password fills
 * the one reused LoginCondition, shows a cancelable progress dialog and starts the service call.
 * The service's listener closes the dialog and hands the Result to executeResult. Only error code
 * 1 stores the account, starts a Picasa sync and finishes with RESULT_OK. Cancel finishes with
 * RESULT_CANCELED, and a touch outside the form finishes without calling setResult.
 */
package com.symerel.photomoviecreator_core.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.application.PhotoMovieApplication;
import com.symerel.photomoviecreator_core.dto.LoginInfo;
import com.symerel.photomoviecreator_core.models.Result;
import com.symerel.photomoviecreator_core.sco.LoginCondition;
import com.symerel.photomoviecreator_core.service.AsyncTaskListener;
import com.symerel.photomoviecreator_core.utils.CommonUtils;
import com.symerel.photomoviecreator_core.utils.PreferenceUtils;

/********************************************************************
 * 
 * This class displays the Picasa login Window
 * 
 * *******************************************************************
 */
public class PicasaLoginActivity extends BaseActivity {
    private static final String TAG = "PicasaLoginActivity";
    private EditText mEtEmail;
    private EditText mEtPassword;
    private EditText mEtCaptcha;
    private Button mBtLogin;
    private Button mBtCancel;
    /**
     * Reused on every login press; its username, password and captcha are overwritten just before
     * each service call.
     */
    private LoginCondition mCondition = new LoginCondition();
    private ProgressDialog mProgressDialog;
    private FrameLayout mParent;
    private LinearLayout mLnMainLayout;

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
        // set content layout
        this.setContentView(R.layout.login_picasa);

        // get views
        mEtEmail = (EditText) this.findViewById(R.id.lg_et_email);
        mEtPassword = (EditText) this.findViewById(R.id.lg_et_pass);
        mEtCaptcha = (EditText) this.findViewById(R.id.lg_et_captcha);
        mBtLogin = (Button) this.findViewById(R.id.lg_bt_login);
        mBtCancel = (Button) this.findViewById(R.id.lg_bt_cancel);
        mParent = (FrameLayout) this.findViewById(R.id.fr_parent);
        mLnMainLayout = (LinearLayout) this.findViewById(R.id.ln_mainLayout);

        // set input type for email view
        mEtEmail.setInputType(InputType.TYPE_NULL);

        mEtEmail.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Switches to text input, then forwards the touch to the field's own handler so
                // focus and cursor placement still happen. Returning true stops the same event
                // from being dispatched to the field a second time.
                mEtEmail.setInputType(InputType.TYPE_CLASS_TEXT);
                mEtEmail.onTouchEvent(event);
                return true;
            }
        });

        mParent.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                CommonUtils.logDebug(TAG, "left = " + mLnMainLayout.getLeft());
                // Compares the touch point with the form's edges inside the parent. For a form
                // spanning x 40 to 680, a touch at x 20 closes the window. Returning false leaves
                // the event unconsumed either way.
                if ((event.getX() < mLnMainLayout.getLeft()) || (event.getX() > mLnMainLayout.getRight())
                        || (event.getY() < mLnMainLayout.getTop()) || (event.getY() > mLnMainLayout.getBottom())) {
                    finish();
                }

                return false;
            }
        });

        mBtLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isNetworkConnected()) {
                    // Only email and password are required; the captcha may be blank and is then
                    // sent as an empty string.
                    if (!TextUtils.isEmpty(mEtEmail.getText().toString())
                            && !TextUtils.isEmpty(mEtPassword.getText().toString())) {
                        // show the progress dialog
                        mProgressDialog = ProgressDialog.show(PicasaLoginActivity.this, "",
                                getBaseContext().getText(R.string.MSG_003), true, true,
                                new DialogInterface.OnCancelListener() {

                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        // The dialog is created cancelable, so the back key can
                                        // dismiss it. Nothing here stops the login call, so its
                                        // listener can still run executeResult afterwards.
                                        if (mProgressDialog.isShowing()) {
                                            mProgressDialog.cancel();
                                        }
                                    }
                                });

                        // set value for login condition
                        mCondition.setUsername(mEtEmail.getText().toString().trim());
                        // Values are trimmed only here, after the emptiness check on the raw text.
                        mCondition.setPassword(mEtPassword.getText().toString().trim());
                        mCondition.setCaptcha(mEtCaptcha.getText().toString().trim());

                        // do login picasa task
                        PhotoMovieApplication.mPiCsService.loginPicasa(mCondition, new AsyncTaskListener() {
                            @Override
                            public void onNotify(Result result) {
                                // close progress dialog
                                mProgressDialog.cancel();

                                // The dialog is already closed when the result is handled, so a
                                // toast or finish happens with no dialog on screen.
                                executeResult(result);
                            }
                        });
                    } else {
                        showToastMessage(R.string.MSG_001);
                    }
                }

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

    /**
     * Handles the result of the Picasa login task.
     * 
     * @param result
     */
    public final void executeResult(final Result result) {
        // The error's own message text is shown, and the form stays open for another try.
        if (result.getError() != null) {
            showToastMessage(result.getError().getMessage());
        } else {
            LoginInfo loginInfo = (LoginInfo) result.getResult();
            // Codes -1 and 2 show the same failure toast and keep the form open. Any code other
            // than -1, 1 and 2 falls to default and gives no feedback.
            switch (loginInfo.getErrorCode()) {
            case -1:
                showToastMessage(R.string.MSG_002);
                break;
            case 2:
                showToastMessage(R.string.MSG_002);
                break;
            case 1:
                // save Picasa account
                PreferenceUtils.savePicasaAccount(this.getBaseContext(), loginInfo.getAccount());
                // synchronize Picasa after authenticated
                PhotoMovieApplication.mPiCsService.performSyncPicasa(loginInfo.getAccount());
                // The account is saved and the sync started before RESULT_OK is set, so the caller
                // is told of success only after the account is stored.
                setResult(RESULT_OK);
                finish();
                break;
            default:
                break;
            }
        }
    }

    /**
     * Nothing to release; this screen holds only views and the dialog.
     */
    @Override
    void releaseMemory() {
    }
}
