/*
 * Runs the change-password screen. The three text fields update cached strings through the shared
 * TextWatcher. Pressing OK checks them locally, then starts a worker thread that posts form
 * parameters to the service URL, and the result comes back to the main thread as mHandler
 * messages. The actLock flag ties these together: pressing OK sets it, and while it is set the
 * back key and action bar home are ignored. It is cleared when a crouton is removed, on resume, or
 * by the success dialog's button. A broadcast receiver, registered in onCreate and unregistered in
 * onDestroy, closes the screen when the XMPP connection drops because of a conflict.
 */
package com.solrario.android.face.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.solrario.android.Manifest;
import com.solrario.android.R;
import com.solrario.android.data.D;
import com.solrario.android.service.AccountService;
import com.solrario.android.utility.Utilities;
import com.solrario.android.view.SolrarioDialog;
import com.solrario.android.view.ProgressView;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.LifecycleCallback;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalChangePasswordActivity extends SherlockFragmentActivity implements OnClickListener, TextWatcher {

	/**
	 * Message codes for mHandler. MESSAGE_ERR carries the service result code in arg1.
	 */
	private final int MESSAGE_ERR					= 0x0900;
	private final int MESSAGE_CHANGED_PASSWORD		= 0x0901;

	/**
	 * Minimum length in characters: onClick rejects a 5-character new password and accepts a
	 * 6-character one.
	 */
	private final int MIN_PASSWORD_SIZE				= 6;

	/**
	 * Created with the activity so the same instance is registered in onCreate and unregistered in
	 * onDestroy.
	 */
	private XMPPBroadcastReceiver		mXMPPBroadcastReceiver	= new XMPPBroadcastReceiver();

	private Button						btnOK					= null;
	private EditText					oriPWDEditText			= null;
	private EditText					newPWDEditText			= null;
	private EditText					confirmPWDEditText		= null;

	private ProgressView				mProgress				= null;

	private SolrarioDialog				mDialog					= null;

	/**
	 * Copies of the field text, refreshed by afterTextChanged. The worker thread sends mOriPWD and
	 * mNewPWD, and the handler stores mNewPWD after a success.
	 */
	private String						mOriPWD					= null;
	private String						mNewPWD					= null;
	private String						mConfirmPWD				= null;

	private boolean						actLock					= false;

	/**
	 * Created while the activity is constructed, so it is bound to that thread's looper and the UI
	 * updates below run there rather than on the worker thread.
	 */
	private Handler						mHandler				= new Handler() {
																	public void handleMessage(Message msg) {
																		int iErr = 0;
																		String strErr = null;
																		switch (msg.what) {

																		case MESSAGE_ERR: {
																			iErr = msg.arg1;
																			mProgress.setVisibility(View.GONE);
																			// A result of -1, which the worker sends when there
																			// is no response or the JSON cannot be read, falls
																			// to the default case and gets the same retry text
																			// as an INIT error.
																			switch (iErr) {
																			case D.SERVICE_RESULT_INTERNAL_ERR_NOT_NUMERIC:
																				strErr = getString(R.string.register_err_phone_number_not_numeric);
																				break;

																			case D.SERVICE_RESULT_INTERNAL_ERR_INIT:
																				strErr = getString(R.string.error_internal_please_retry);
																				break;

																			default:
																				strErr = getString(R.string.error_internal_please_retry);
																				break;
																			}

																			// The crouton's removal callback clears actLock, so
																			// the user can press OK again.
																			showCrouton(0, strErr, Style.ALERT, Configuration.DEFAULT, false, true);

																			break;
																		}

																		case MESSAGE_CHANGED_PASSWORD: {
																			mProgress.setVisibility(View.GONE);
																			// The new password is saved locally before the
																			// finishing check, so it is stored even when no
																			// dialog is shown.
																			AccountService.setPassword(getApplicationContext(), mNewPWD);
																			// After Cancel the screen is closing, so no dialog is shown.
																			if (isFinishing()) {
																				break;
																			}
																			// The dialog cannot be cancelled, so its left button
																			// is the only way out. That path clears actLock and
																			// closes the screen, while the right button does
																			// nothing. Until then actLock stays set, blocking
																			// back and home.
																			mDialog = new SolrarioDialog(PersonalChangePasswordActivity.this,
																					3, getString(R.string.settings_change_pwd_confirm_dialog_title),
																					getString(R.string.settings_change_pwd_confirm_dialog_text)) {

																				@Override
																				public void onLeftButtonClick() {
																					dismiss();
																					mDialog = null;

																					actLock = false;

																					finish();
																					overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
																				}

																				@Override
																				public void onRightButtonClick() {
																				}
																			};
																			mDialog.setCancelable(false);
																			mDialog.show();

																			break;
																		}

																		default: {
																			break;
																		}

																		}

																		return;
																	}
																};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		initView();
		IntentFilter localIntentFilter = new IntentFilter();
		localIntentFilter.addAction("com.solrario.android.action.XMPP_STATE");
		// Only broadcasts from senders holding the C2D_MESSAGE permission are delivered to the
		// receiver.
		registerReceiver(mXMPPBroadcastReceiver, localIntentFilter, Manifest.permission.C2D_MESSAGE, null);
	}

	@Override
	protected void onResume() {

		super.onResume();
		// Clears a lock left over from before the pause so the screen accepts input again.
		actLock = false;
	}

	@Override
	protected void onDestroy() {

		unregisterReceiver(mXMPPBroadcastReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// While locked, the item is reported as handled so nothing else acts on it.
		if (actLock) {
			return true;
		}

		boolean isExecuted = false;
		switch (item.getItemId()) {
		case android.R.id.home: {
			isExecuted = true;

			finish();
			overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);

			break;
		}

		default: {
			break;
		}

		}

		// Returns false for unhandled items so the framework can process them.
		return isExecuted;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// While locked, every key is consumed, including back.
		if (actLock) {
			return true;
		}

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			finish();
			overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
			return true;
		}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		// Cancel is not gated by actLock, so it can close the screen while a request is running.
		// The handler then skips the dialog.
		case R.id.cancel: {
			finish();
			overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
			break;
		}

		case R.id.ok: {
			if (actLock) {
				return;
			}

			// The lock is taken before validation. Each failed check shows a crouton whose removal
			// releases the lock. If all checks pass, the lock stays until the request result
			// arrives.
			actLock = true;

			// test the length of the new password
			if (MIN_PASSWORD_SIZE > mNewPWD.length()) {
				showCrouton(0, getString(R.string.register_err_password_length_rule), Style.ALERT, Configuration.DEFAULT, false, true);
				return;
			}

			// test the sync of the new password and the confirm password
			if (!mNewPWD.equals(mConfirmPWD)) {
				showCrouton(0, getString(R.string.register_err_password_not_match_confirm), Style.ALERT, Configuration.DEFAULT, false, true);
				return;
			}

			// test the new password and the old password is the same or not
			if (mOriPWD.equals(mNewPWD)) {
				showCrouton(0, getString(R.string.settings_change_pwd_err_ori_new_same), Style.ALERT, Configuration.DEFAULT, false, true);
				return;
			}

			mProgress.setVisibility(View.VISIBLE);
			changePassword();

			break;
		}

		default: {
			break;
		}

		}

		return;
	}

	@Override
	public void afterTextChanged(Editable s) {

		// All three fields are re-read on every change because the same watcher serves each field
		// and s does not say which one changed.
		mOriPWD = oriPWDEditText.getText().toString();
		mNewPWD = newPWDEditText.getText().toString();
		mConfirmPWD = confirmPWDEditText.getText().toString();

		// This only checks that all three fields are non-empty. The length, match and difference
		// rules are checked when OK is clicked.
		if (0 < mOriPWD.length() && 0 < mNewPWD.length() && 0 < mConfirmPWD.length()) {
			btnOK.setEnabled(true);
		}
		else {
			btnOK.setEnabled(false);
		}

		return;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		return;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		return;
	}

	/**************************************** Private Methods ****************************************/

	private void initView() {

		// Runs before setContentView so that whatever Utilities.initLanguage sets up is in place
		// when the layout is inflated and strings are read.
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		Utilities.initLanguage(getApplicationContext(), displayMetrics);

		setTitle(R.string.settings_personal_setting_change_pwd);

		setContentView(R.layout.settings_change_password);

		oriPWDEditText = (EditText) findViewById(R.id.original_pwd);
		newPWDEditText = (EditText) findViewById(R.id.new_pwd);
		confirmPWDEditText = (EditText) findViewById(R.id.confirm_new_pwd);
		btnOK = (Button) findViewById(R.id.ok);
		mProgress = (ProgressView) findViewById(R.id.progress);

		oriPWDEditText.setTypeface(Typeface.DEFAULT);
		newPWDEditText.setTypeface(Typeface.DEFAULT);
		confirmPWDEditText.setTypeface(Typeface.DEFAULT);

		// The same watcher is attached to all three fields, so the OK button state follows any
		// edit.
		oriPWDEditText.addTextChangedListener(this);
		newPWDEditText.addTextChangedListener(this);
		confirmPWDEditText.addTextChangedListener(this);
		btnOK.setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);

		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_bg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		return;
	}

	// isDefaultContainer == true shows the crouton in the default container; actLock is released once it is removed
	private void showCrouton(int viewGroupId, String text, Style style, Configuration config, Boolean isUsingViewGroup, Boolean isDefaultContainer) {

		Crouton crouton;
		if (isDefaultContainer) {
			// viewGroupId is used only when isDefaultContainer is false.
			crouton = Crouton.makeText(this, text, style).setConfiguration(config);
		}
		else {
			crouton = Crouton.makeText(this, text, style, viewGroupId).setConfiguration(config);
		}
		crouton.setLifecycleCallback(new LifecycleCallback() {

			@Override
			public void onDisplayed() {

				return;
			}

			@Override
			public void onRemoved() {

				// This callback releases the lock on every validation and error path.
				actLock = false;

				return;
			}
		});

		crouton.show();
		return;
	}

	private void changePassword() {

		Thread thread = new Thread() {

			public void run() {

				// Stays -1 if the request returns null or the response cannot be parsed, and that
				// value then reaches MESSAGE_ERR.
				int iErrCode = -1;

				// start of param
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("type", "changepwd"));
				params.add(new BasicNameValuePair("secret", "YOUR_SERVICE_SECRET"));
				// The username sent is the phone number stored by AccountService.
				params.add(new BasicNameValuePair("username", AccountService.getUniPhoneNumber(getApplicationContext())));
				params.add(new BasicNameValuePair("oldpwd", mOriPWD));
				params.add(new BasicNameValuePair("newpwd", mNewPWD));

				// start to request
				String url = D.SERVICE_URL;
				String strResult = Utilities.requestHttp(url, params);
				// A null result skips parsing and goes straight to the error message with -1.
				if (null != strResult) {
					try {
						JSONObject jsonResponse = new JSONObject(strResult);
						// If "result" is missing, getInt throws before the assignment and iErrCode
						// keeps -1. A non-zero code falls through and is sent as arg1.
						iErrCode = jsonResponse.getInt("result");
						if (0 == iErrCode) {
							mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_CHANGED_PASSWORD));
							return;
						}
					}
					catch (JSONException e) {
						e.printStackTrace();
					}
				}

				Message msgFailed = mHandler.obtainMessage(MESSAGE_ERR);
				msgFailed.arg1 = iErrCode;
				mHandler.sendMessage(msgFailed);
			}
		};
		thread.start();

		return;
	}

	/***************************************** Inner Classes *****************************************/

	private class XMPPBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String strAction = intent.getAction();
			Bundle bundle = intent.getExtras();

			// The screen closes only when all three conditions hold. A missing REASON extra
			// defaults to an empty string and does not match "conflict".
			if ("com.solrario.android.action.XMPP_STATE".equals(strAction)
					&& "disconnected".equals(bundle.getString("com.solrario.android.extra.ONLINE_STATUS"))
					&& "conflict".equals(bundle.getString("com.solrario.android.extra.REASON", ""))) {
				finish();
			}

			return;
		}
	}
}
