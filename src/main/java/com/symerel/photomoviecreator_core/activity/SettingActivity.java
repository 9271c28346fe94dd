/*
 * Builds the app's settings screen: it looks up the layout's views, hides rows based on the
 * free-version flag and on per-service preference strings, and wires click handlers that start
 * login or logout screens, open web pages, toggle a stored preference or move data. The view
 * fields assigned in onCreate are shared with initialize and onActivityResult, so onCreate must
 * run before either of them. The account labels are refreshed by initialize from onCreate and
 * onResume, and also by onActivityResult after a successful login. Visibility is decided in
 * layers: free version first, then service flags, then the package-name check in hideLinkForAu,
 * which runs last and wins.
 */
package com.symerel.photomoviecreator_core.activity;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.models.Account;
import com.symerel.photomoviecreator_core.utils.CommonUtils;
import com.symerel.photomoviecreator_core.utils.PreferenceUtils;

/**
 * The request codes below come back as requestCode in onActivityResult, which acts only on the
 * three login codes; results for the logout and about box codes fall through to the default
 * branch.
 */
public class SettingActivity extends BaseActivity {
	// Log tag.
	private static final String TAG = "SettingActivity";
	// Code request picasaLogin.
	private static final int MSG_REQUEST_LOGIN_PICASA = 0;
	// Code request picasaLogout.
	private static final int MSG_REQUEST_LOGOUT_PICASA = 1;
	// Code request facebookLogin.
	private static final int MSG_REQUEST_LOGIN_FACEBOOK = 2;
	// Code request AboutBox.
	private static final int MSG_REQUEST_ABOUT_BOX = 3;
	// Code request facebookLogout.
	private static final int MSG_REQUEST_LOGOUT_FACEBOOK = 5;
	// Code request mixiLogin.
	private static final int MSG_REQUEST_LOGIN_MIXI = 6;
	// Code request mixiLogout.
	private static final int MSG_REQUEST_LOGOUT_MIXI = 7;
	// Linear picasa.
	private LinearLayout mLnPicasaAccount;
	// Linear facebook.
	private LinearLayout mLnFacebookAccount;
	// Linear mixi.
	private LinearLayout mLnMixiAccount;
	// Linear question.
	private LinearLayout mLnQuestion;
	// Linear form.
	private LinearLayout mLnForm;
	// Linear version.
	private LinearLayout mLnVersion;
	// TextView picasa.
	private TextView mTvPicasaAccount;
	// TextView faceBook.
	private TextView mTvFacebookAccount;
	// TextView mixi.
	private TextView mTvMixiAccount;
	// TextView restartApp;
	private TextView mTvRestartApp;
	// CheckBox play auto - automovie.
	private CheckBox mCbPlayAutomovie;
	// TextView version name.
	private TextView tvVersionName;

	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The platform requires requestWindowFeature before setContentView; called afterwards it
		// throws instead of removing the title.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting);
		// These lookups depend on setContentView having inflated R.layout.setting first, because
		// findViewById only searches the current content.
		mLnPicasaAccount = (LinearLayout) findViewById(R.id.ln_PicasaWebAlbum);
		mLnFacebookAccount = (LinearLayout) findViewById(R.id.ln_faceBookShare);
		mLnMixiAccount = (LinearLayout) findViewById(R.id.ln_mixiShare);
		mLnQuestion = (LinearLayout) findViewById(R.id.ln_question);
		mLnForm = (LinearLayout) findViewById(R.id.ln_form);
		mLnVersion = (LinearLayout) findViewById(R.id.ln_version);
		mTvPicasaAccount = (TextView) findViewById(R.id.tv_picasaAccount);
		mTvFacebookAccount = (TextView) findViewById(R.id.tv_fbAccount);
		mTvMixiAccount = (TextView) findViewById(R.id.tv_mixiAccount);
		mTvRestartApp = (TextView) findViewById(R.id.tv_restartApp);
		mCbPlayAutomovie = (CheckBox) findViewById(R.id.cb_automovie);
		View vBetweenFBAndMixi = findViewById(R.id.v_setting_faceBook_Mixi);
		TextView tvWebAlbum = (TextView) findViewById(R.id.tv_webalbum);
		TextView tvShareWeb = (TextView) findViewById(R.id.tv_shareWeb);
		tvVersionName = (TextView) findViewById(R.id.tv_versionName);

		LinearLayout lnMoveData = (LinearLayout) findViewById(R.id.ln_moveData);

		TextView tvwToFullVersionLink = (TextView) findViewById(R.id.textview_share01_to_full_version_link);
		ImageView ivwToFullVersionLink = (ImageView) findViewById(R.id.share01_to_full_version_link);
		// In the free version the upgrade image is shown and linked to the store listing, and the
		// move-data and auto-play rows are hidden, so their listeners set further down can never
		// be clicked. Otherwise both upgrade link views are hidden.
		if (PreferenceUtils.isFreeVersion(this)) {
			ivwToFullVersionLink.setVisibility(View.VISIBLE);
			ivwToFullVersionLink.setVisibility(View.VISIBLE);
			ivwToFullVersionLink.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// A VIEW intent with a market: URI is resolved by whatever app handles that
					// scheme, normally the store app.
					Intent browserIntent = new Intent(
							"android.intent.action.VIEW",
							Uri.parse("market://details?id="
									+ "com.symerel.photomoviecreator"));
					startActivity(browserIntent);
				}
			});
			lnMoveData.setVisibility(View.GONE);
			findViewById(R.id.ln_playautomovie).setVisibility(View.GONE);
		} else {
			tvwToFullVersionLink.setVisibility(View.GONE);
			ivwToFullVersionLink.setVisibility(View.GONE);
		}
		// The label becomes string_253, a space and versionName. If the package lookup fails, the
		// label keeps its layout text and a toast is shown instead.
		try {
			String versionName = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionName;
			tvVersionName.setText(getResources().getText(
					R.string.string_253)
					+ " " + versionName);
		} catch (NameNotFoundException e) {
			showToastMessage(R.string.MSGC_002);
		}
		// Service flags are stored as strings. Only a case-insensitive "true" enables a service,
		// so "TRUE" counts as on, while an empty or any other value counts as off.
		boolean hasFacebook = PreferenceUtils.getFaceBookSetting(this)
				.equalsIgnoreCase("true");
		boolean hasMixi = PreferenceUtils.getMixiSetting(this)
				.equalsIgnoreCase("true");
		boolean hasPicasa = PreferenceUtils.getPicasaSetting(this)
				.equalsIgnoreCase("true");
		// Example: Facebook off and mixi on hides the Facebook row and the separator below it,
		// while the mixi row and the share header stay. The block at 139 hides the share header
		// only when both are off; the rows it hides were already hidden above.
		if (!hasFacebook) {
			mLnFacebookAccount.setVisibility(View.GONE);
			vBetweenFBAndMixi.setVisibility(View.GONE);
		}
		if (!hasMixi) {
			mLnMixiAccount.setVisibility(View.GONE);
		}
		if (!hasPicasa) {
			mLnPicasaAccount.setVisibility(View.GONE);
			tvWebAlbum.setVisibility(View.GONE);
		}
		if (!hasFacebook && !hasMixi) {
			mLnFacebookAccount.setVisibility(View.GONE);
			vBetweenFBAndMixi.setVisibility(View.GONE);
			mLnMixiAccount.setVisibility(View.GONE);
			tvShareWeb.setVisibility(View.GONE);
		}
		// Login or logout is chosen when the row is clicked, by reading the stored account again;
		// the label's current state plays no part.
		mLnPicasaAccount.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				Account picasaAccount = PreferenceUtils
						.getPicasaAccount(getBaseContext());
				if (picasaAccount == null) {
					Intent intent = new Intent(getBaseContext(),
							PicasaLoginActivity.class);
					startActivityForResult(intent, MSG_REQUEST_LOGIN_PICASA);
				} else {
					Intent intent = new Intent(getBaseContext(),
							PicasaLogoutActivity.class);
					startActivityForResult(intent, MSG_REQUEST_LOGOUT_PICASA);
				}

			}
		});
		mLnFacebookAccount.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				Account facebookAccount = PreferenceUtils
						.getFacebookAccount(getBaseContext());
				if (facebookAccount == null) {
					Intent intent = new Intent(getBaseContext(),
							FaceBookLoginActivity.class);
					// The authorization URL is passed in the "URL" extra. It asks for a
					// touch-display user_agent flow with the listed scopes and redirects to the
					// fbconnect scheme.
					intent.putExtra(
							"URL",
							"https://graph.facebook.com/oauth/authorize?type=user_agent&display=touch"
									+ "&scope=user_photos,user_about_me,publish_stream,read_stream"
									+ "&client_id=YOUR_FACEBOOK_APP_ID"
									+ "&redirect_uri=fbconnect://success");
					startActivityForResult(intent, MSG_REQUEST_LOGIN_FACEBOOK);
				} else {
					Intent intent = new Intent(getBaseContext(),
							FacebookLogoutActivity.class);
					startActivityForResult(intent, MSG_REQUEST_LOGOUT_FACEBOOK);

				}
			}
		});
		mLnMixiAccount.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				Account mixiAccount = PreferenceUtils
						.getMixiAccount(getBaseContext());
				if (mixiAccount == null) {
					Intent intent = new Intent(getBaseContext(),
							MixiLoginActivity.class);
					startActivityForResult(intent, MSG_REQUEST_LOGIN_MIXI);
				} else {
					Intent intent = new Intent(getBaseContext(),
							MixiLogoutActivity.class);
					startActivityForResult(intent, MSG_REQUEST_LOGOUT_MIXI);
				}
			}
		});
		mTvRestartApp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Started with plain startActivity, so no result comes back; the only extra is the
				// boolean "fromUISet01" set to true.
				Intent intent = new Intent(getBaseContext(), EulaActivity.class);
				intent.putExtra("fromUISet01", true);
				startActivity(intent);
			}
		});

		mLnQuestion.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// TextUtils.equals is null-safe. Only the language code "ja" selects the first FAQ
				// page, and every other language gets the second.
				String languageCode = getResources().getConfiguration().locale
						.getLanguage();
				if (TextUtils.equals("ja", languageCode)) {
					Intent browserIntent = new Intent(
							"android.intent.action.VIEW", Uri.parse("http://www.vendor.example/products/photomoviecreator/faq/"));
					startActivity(browserIntent);
				} else {
					Intent browserIntent = new Intent(
							"android.intent.action.VIEW", Uri.parse("http://www.vendor.example/products/e/photomoviecreator/faq/"));
					startActivity(browserIntent);
				}
			}
		});


		mLnForm.setOnClickListener(new OnClickListener() {
			
			/*
			 * contents form
			 */
			@Override
			public void onClick(View v) {

				// Builds an inquiry URL whose query holds recTypeName, lang, uosver, uspmn, uappn
				// and uappver. Each device value is passed through parseDot and then
				// parseEmptySpace before it is appended.
				String recTypeName = null;
				try {
					  recTypeName = "sdna2";
					  // The language is lowercased and then collapsed to one of two values, so for
					  // example "fr" becomes "en". The check at 283 therefore only ever sees "ja"
					  // or "en".
					  String languageCode = SettingActivity.this.getResources().getConfiguration().locale.getLanguage().toLowerCase();
					  CommonUtils.logDebug(TAG, "languageCode before=" + languageCode);
					  if (!"ja".equals(languageCode)) {
						  languageCode = "en";
					  }
					  CommonUtils.logDebug(TAG, "languageCode=" + languageCode);
				
					  // "%20" is a percent-encoded space, so uosver decodes as "Android", a space,
					  // and the processed release string.
					  String osName = "Android" + "%20";
					  
					  String osVersion = android.os.Build.VERSION.RELEASE;
					  
					  CommonUtils.logDebug(TAG, "osVersion before==" + osVersion);
					  
					  osVersion = CommonUtils.parseEmptySpace(CommonUtils.parseDot(osVersion));
					  
					  CommonUtils.logDebug(TAG, "osVersion==" + osVersion);

					  String modelNameString = android.os.Build.MODEL;

						  CommonUtils.logDebug(TAG, "modelNameString before=="
										  + modelNameString);
						  modelNameString = CommonUtils.parseEmptySpace(CommonUtils
										  .parseDot(modelNameString));
						  CommonUtils.logDebug(TAG, "modelNameString==" + modelNameString);
					  
					  // getApplicationLabel returns a CharSequence, hence toString.
					  String appName = getPackageManager().getApplicationLabel(SettingActivity.this.getApplicationInfo()).toString();  
					  CommonUtils.logDebug(
										  TAG,
										  "appName"
														  + " before=="
														  + appName);
					  appName = CommonUtils.parseEmptySpace(CommonUtils
														  .parseDot(appName));
					  CommonUtils.logDebug(TAG, "appName==" + appName);
					  
					  // This is the only call in the try block declared to throw
					  // NameNotFoundException. If it throws, no browser is opened and only the
					  // error is logged.
					  String uappverValue = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
					  CommonUtils.logDebug(TAG, "uappverValue before=="
														  + uappverValue);
					  uappverValue = CommonUtils.parseEmptySpace(CommonUtils
														  .parseDot(uappverValue));
					  CommonUtils.logDebug(TAG, "uappverValue==" + uappverValue);
					  // Result shape:
					  // base?recTypeName=sdna2&lang=en&uosver=Android%20<release>&uspmn=<model>&uappn=<label>&uappver=<version>.
					  // Every pair except the last is followed by "&", so the URL has no trailing
					  // separator.
					  StringBuilder formStringBuilder = new StringBuilder();
						if (languageCode.equals("ja")) {
							formStringBuilder.append("https://www.vendor.example/products/m/inquiry.html?");
						} else {
							formStringBuilder.append("https://www.vendor.example/e/products/m/inquiry.html?");
						}
						formStringBuilder
								.append("recTypeName" + "=");
						formStringBuilder.append(recTypeName);
						formStringBuilder.append("&");
						
						formStringBuilder.append("lang" + "=");
						formStringBuilder.append(languageCode);
						formStringBuilder.append("&");
						
						formStringBuilder
								.append("uosver" + "=");
						formStringBuilder.append(osName);
						formStringBuilder.append(osVersion);
						formStringBuilder.append("&");
						
						formStringBuilder.append("uspmn" + "=");
						formStringBuilder.append(modelNameString);
						formStringBuilder.append("&");
						
						formStringBuilder.append("uappn" + "=");
						formStringBuilder.append(appName);
						formStringBuilder.append("&");
						
						formStringBuilder.append("uappver" + "=");
						formStringBuilder.append(uappverValue);
					  
						String formUrl = formStringBuilder.toString();
						CommonUtils.logDebug(TAG, "formUrl=="
								  + formUrl);
						Intent browserIntent = new Intent(
								"android.intent.action.VIEW", Uri.parse(formUrl));
						startActivity(browserIntent);
				  } catch (NameNotFoundException e) {
					  CommonUtils.logError(TAG, "error:" + e.getMessage());
					  e.printStackTrace();
				  }
			}
		});

		mLnVersion.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				Intent intent = new Intent(getBaseContext(),
						AboutBoxActivity.class);
				// Started for a result, but onActivityResult takes no action for
				// MSG_REQUEST_ABOUT_BOX.
				startActivityForResult(intent, MSG_REQUEST_ABOUT_BOX);

			}
		});
		// The box is set from the stored value before the listener is attached. An OnClickListener
		// never fires on setChecked; it fires only on a user click.
		boolean shouldPlayAutomovie = PreferenceUtils
				.getShouldPlayAutoMovie(this);
		mCbPlayAutomovie.setChecked(shouldPlayAutomovie);
		mCbPlayAutomovie.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// By the time onClick runs the CheckBox has already toggled, so isChecked is the
				// new state that gets saved.
				PreferenceUtils.setShouldPlayAutoMovie(SettingActivity.this,
						((CheckBox) v).isChecked());
			}
		});
		lnMoveData.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// isPmcExistsAndNotEmpty and moveData are inherited from BaseActivity. When there
				// is no data, only the informational dialog is shown.
				if (isPmcExistsAndNotEmpty()) {
					moveData(SettingActivity.this, false);
				} else {
					showNoDataToMoveDilaog(SettingActivity.this);
				}
			}
		});
		initialize();
		// Runs last so that its hiding overrides any visibility set earlier in onCreate.
		this.hideLinkForAu();
	}

	/**
	 * Returning from a child activity calls onActivityResult before onResume, so this refresh also
	 * picks up logouts, whose results onActivityResult ignores.
	 */
	@Override
	protected final void onResume() {
		super.onResume();
		initialize();
	}

	/**
	 * Initialize and set data to view.
	 */
	private void initialize() {
		Account picasaAccount = PreferenceUtils
				.getPicasaAccount(getBaseContext());
		if (picasaAccount != null
				&& !TextUtils.isEmpty(picasaAccount.getUser())) {
			mTvPicasaAccount.setText(picasaAccount.getUser());
			mTvPicasaAccount.setVisibility(View.VISIBLE);
		} else {
			mTvPicasaAccount.setVisibility(View.GONE);
		}
		Account facebookAccount = PreferenceUtils
				.getFacebookAccount(getBaseContext());
		if (facebookAccount != null
				&& !TextUtils.isEmpty(facebookAccount.getUser())) {
			mTvFacebookAccount.setText(facebookAccount.getUser());
			mTvFacebookAccount.setVisibility(View.VISIBLE);
		} else {
			mTvFacebookAccount.setVisibility(View.GONE);
		}
		Account mixiAccount = PreferenceUtils.getMixiAccount(getBaseContext());
		if (mixiAccount != null && !TextUtils.isEmpty(mixiAccount.getUser())) {
			mTvMixiAccount.setText(mixiAccount.getUser());
			mTvMixiAccount.setVisibility(View.VISIBLE);
		} else {
			mTvMixiAccount.setVisibility(View.GONE);
		}
	}

	/**
	 * Only RESULT_OK for a login request code updates a label, using the same rule as initialize;
	 * cancellations, logouts and the about box leave the labels untouched here.
	 */
	@Override
	protected final void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case MSG_REQUEST_LOGIN_PICASA:
			switch (resultCode) {
			case RESULT_OK:
				Account picasaAccount = PreferenceUtils
						.getPicasaAccount(getBaseContext());
				if (picasaAccount != null
						&& !TextUtils.isEmpty(picasaAccount.getUser())) {
					mTvPicasaAccount.setText(picasaAccount.getUser());
					mTvPicasaAccount.setVisibility(View.VISIBLE);
				} else {
					mTvPicasaAccount.setVisibility(View.GONE);
				}
				break;
			default:
				break;
			}
			break;
		case MSG_REQUEST_LOGIN_FACEBOOK:
			switch (resultCode) {
			case RESULT_OK:
				Account facebookAccount = PreferenceUtils
						.getFacebookAccount(getBaseContext());
				if (facebookAccount != null
						&& !TextUtils.isEmpty(facebookAccount.getUser())) {
					mTvFacebookAccount.setText(facebookAccount.getUser());
					mTvFacebookAccount.setVisibility(View.VISIBLE);
				} else {
					mTvFacebookAccount.setVisibility(View.GONE);
				}
				break;
			default:
				break;
			}
			break;
		case MSG_REQUEST_LOGIN_MIXI:
			switch (resultCode) {
			case RESULT_OK:
				// Logged only for mixi; the other two login branches do not log.
				CommonUtils.logInfo(TAG, "Login mixi success!");
				Account mixiAccount = PreferenceUtils
						.getMixiAccount(getBaseContext());
				if (mixiAccount != null
						&& !TextUtils.isEmpty(mixiAccount.getUser())) {
					mTvMixiAccount.setText(mixiAccount.getUser());
					mTvMixiAccount.setVisibility(View.VISIBLE);
				} else {
					mTvMixiAccount.setVisibility(View.GONE);
				}
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Overrides the BaseActivity hook with an empty body, so nothing is released for this screen.
	 */
	@Override
	void releaseMemory() {
	}

	/**
	 * The negative button has a null listener, so clicking it only dismisses the dialog, which
	 * AlertDialog does by default.
	 */
	private void showNoDataToMoveDilaog(Context c) {
		Builder builder = new AlertDialog.Builder(c);
		builder.setTitle(getResources().getString(R.string.dlg_title_no_data));
		builder.setMessage(getResources().getString(R.string.dlg_msg_no_data));
		builder.setNegativeButton(getResources().getString(R.string.string_29),
				null);
		builder.create().show();
	}

	private void hideLinkForAu() {
		// Compares the running package name with one fixed name. On a match, the question and form
		// rows and their separators are hidden, looked up by ID even though the same rows are also
		// held in mLnQuestion and mLnForm.
		boolean isAu = TextUtils.equals("com.symerel.photomoviecreator_mkau", this.getPackageName());
			if (isAu) {
				findViewById(R.id.ln_question).setVisibility(View.GONE);
				findViewById(R.id.v_question_separator).setVisibility(View.GONE);
				findViewById(R.id.ln_form).setVisibility(View.GONE);
				findViewById(R.id.v_form_separator).setVisibility(View.GONE);
			}
	}
}
