/*
 * Shared base for the app's activities. Each onCreate replaces the service instance held
 * statically in the application class, creates a process-wide toast once, and parses the functions
 * asset only when the subclass is exactly MainActivity. It then applies the stored orientation
 * preference, except that PlayerActivity is always landscape. onResume sends the user back to
 * MainActivity when external storage is not mounted. onDestroy calls the subclass's releaseMemory,
 * then closes the tracked progress dialog and the toast, and helper methods cover the network
 * check and the confirm-then-move-data flow.
 */
package com.symerel.photomoviecreator_core.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.application.PhotoMovieApplication;
import com.symerel.photomoviecreator_core.models.Constants;
import com.symerel.photomoviecreator_core.models.Result;
import com.symerel.photomoviecreator_core.service.AsyncTaskListener;
import com.symerel.photomoviecreator_core.service.PiCsService;
import com.symerel.photomoviecreator_core.utils.CommonUtils;
import com.symerel.photomoviecreator_core.utils.PreferenceUtils;
import com.symerel.photomoviecreator_core.xmlparser.SettingFileParser;

import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;

public abstract class BaseActivity extends Activity {
    private ProgressDialog mProgressDialog;
    /**
     * Static, so every activity instance reuses one toast; it is built from the first activity's
     * base context and never rebuilt.
     */
    protected static Toast mToast;
    
    /**
     * These match the values stored by the orientation preference; any other stored value leaves
     * the requested orientation unchanged.
     */
    private final static int LANDSCAPE_MODE = 0;
    private final static int BOTH_MODE = 1;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(PhotoMovieApplication.mPiCsService != null){
        	PhotoMovieApplication.mPiCsService = null;
        }
        // Every activity creation overwrites the shared service, so getPiCsService returns the
        // instance made by the most recently created activity.
        PhotoMovieApplication.mPiCsService = new PiCsService(getApplicationContext());

        if(mToast == null) {
        	mToast = Toast.makeText(getBaseContext(), "", Toast.LENGTH_LONG);
        }
        
        // The class check is exact, so a subclass of MainActivity would not parse the settings
        // asset.
        if(MainActivity.class.equals(getClass())) {
        	try{
	        	InputStream inputStream = getAssets().open("pmcfunctions.xml");
				SettingFileParser settingParser = new SettingFileParser(this);
				settingParser.parse(inputStream);
	        }catch(Exception e){
	        	CommonUtils.logError("MainActivity", "[onCreate] Can't get setting file.");
	        	// finish() does not end this method, so the orientation code below still runs.
	        	finish();
	        }
        }
        int iPresetOrient = PreferenceUtils.getOrientSetting(this);
        if(!PlayerActivity.class.equals(getClass())) {
	        switch(iPresetOrient) {
	        case LANDSCAPE_MODE:
	        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	        	break;
	        case BOTH_MODE:
	        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	        	break;
	        default:
	        	break;
	        }
        }
        else{
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        System.gc();
        Runtime.getRuntime().gc();
    }

    protected void onResume() {
        super.onResume();
        String sStCardStatus = Environment.getExternalStorageState();
        // Any state other than mounted, such as removed or read-only, triggers the redirect.
        if(!sStCardStatus.equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(getBaseContext(), R.string.MSG_005, Toast.LENGTH_LONG).show();
            Intent it = new Intent(this, MainActivity.class);
            // CLEAR_TOP brings an existing MainActivity to the front and clears the activities
            // above it; the intent is also tagged with the unmounted action.
            it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            it.setAction(Intent.ACTION_MEDIA_UNMOUNTED);
            startActivity(it);
            
            // MainActivity stays open because it is the redirect target; every other activity
            // closes itself.
            if(!MainActivity.class.equals(getClass())) {
                finish();
            }
            
        }
    }

    /*
     * 通信接続を確認する.
     * 接続がある場合にはtrue、無ければfalseを返す. 
     */
    public final boolean isNetworkConnected() {
        boolean isNetworkConnected = true;
        ConnectivityManager cm = (ConnectivityManager) getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();

        // Only a missing active network counts as "no connection"; any non-null network info
        // returns true without further checks.
        if (ni == null) {
            showToastMessage(R.string.MSGC_001);
            isNetworkConnected = false;
        }
        return isNetworkConnected;
    }
    
    abstract void releaseMemory();
    
    public final void showProgressDialog(Context context, String sText) {
        // Only the latest dialog is tracked, so cancelProgressDialog dismisses just the one shown
        // by the most recent call.
        mProgressDialog = ProgressDialog.show(context, "", sText);
    }
    
    public final void showProgressDialog(Context context, int iTextId) {
        mProgressDialog = ProgressDialog.show(context, "", getText(iTextId));
    }

    public final void cancelProgressDialog() {
        // Does nothing when no dialog has been shown yet.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The subclass frees its resources first, then the dialog and the shared toast are closed.
        releaseMemory();
        cancelProgressDialog();
        cancelToast();
    }
    
    public final void showToastMessage(CharSequence sText) {
        if (mToast != null) {
            // A toast already on screen is cancelled before the new text is set, so the new
            // message is shown afresh rather than changing the visible one.
            if (mToast.getView().isShown()) {
            	mToast.cancel();
            }
            mToast.setText(sText);
            mToast.show();
        }
    }
    
    public final void showToastMessage(int iStrId) {
        if (mToast != null) {
            if(mToast.getView().isShown()) {
            	mToast.cancel();
            }
            mToast.setText(getText(iStrId));
            mToast.show();
        }
    }
    
    public final void cancelToast() {
        if (mToast != null) {
            if(mToast.getView().isShown()) {
            	mToast.cancel();
            }
        }
    }

    
    protected void showMovingDataConfirmDialog(final Context context, final boolean isInvokedWhenFirstRun){
    	AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this);
    	confirmDialog.setTitle(getResources().getString(R.string.dlg_title_move_data));
    	confirmDialog.setMessage(getResources().getString(R.string.dlg_msg_move_data));
    	confirmDialog.setPositiveButton(R.string.string_21, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				moveData(context, isInvokedWhenFirstRun);
			}
		});
    	confirmDialog.setNegativeButton(R.string.string_22, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Declining is recorded only in the first-run case; a later manual prompt leaves
				// the stored flag alone.
				if (isInvokedWhenFirstRun) {
					PreferenceUtils.setIsMovingDataFromTrialConfirmed(getApplicationContext(), true);
				}
			}
		});
    	// On first run the dialog cannot be dismissed without pressing a button, so the user must
    	// choose.
    	if (isInvokedWhenFirstRun) {
    		confirmDialog.setCancelable(false);
    	}
    	confirmDialog.show();
    }

    
    public final PiCsService getPiCsService() {
            return  PhotoMovieApplication.mPiCsService;
    }
    
    protected boolean isPmcExistsAndNotEmpty() {
    	File mMovieDataDir = new File(Constants.SAVED_TIME_LINE_SDCARD_PATH);
        FilenameFilter mFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // Only names ending in ".pctx" count: a folder holding a.pctx and b.txt returns
                // true, and one holding only b.txt returns false.
                return filename.endsWith(".pctx");
            }
        };
        return mMovieDataDir.exists() && mMovieDataDir.listFiles(mFilter).length > 0;
    }

    protected void moveData(final Context context, final boolean isInvokedWhenFirstRun) {

    	// The dialog stays open until the service calls back through onNotify below.
    	showProgressDialog(context, getResources().getString(R.string.progress_dlg_msg_move_data));
    	
        PhotoMovieApplication.mPiCsService.moveDataFromTrialVersion(new AsyncTaskListener() {

			@Override
			public void onNotify(Result result) {
				
				// On first run the confirmation is stored whether or not the move succeeded.
				if(isInvokedWhenFirstRun){
					PreferenceUtils.setIsMovingDataFromTrialConfirmed(getApplicationContext(), true);
				}

				cancelProgressDialog();
				
				com.symerel.photomoviecreator_core.models.Error error = result.getError();
				// Only the no-file error code gets its own message; success and every other error
				// show the finished-moving toast.
				if (error != null && error.getCode().equals(Constants.MOVING_DATA_NO_FILE)) {
					showToastMessage(getResources().getString(R.string.toast_no_file_move));
				} else {
					showToastMessage(getResources().getString(R.string.toast_finish_move_file));
				}
			}
		});
    }
}
