/*
 * Confirmation screen for a phone number received through intent extras, letting the user either
 * register that number or go to login with it. Registering runs as a chain: the confirm dialog
 * posts MESSAGE_START_REGISTRATION to mHandler, a worker thread fetches a token into the shared
 * G.tokenRegister, a second thread submits the registration with that token, and on success the
 * passcode screen opens. Each network step runs off the UI thread and reports back only through
 * mHandler messages, so view changes stay on the main thread. The actLock flag blocks input while
 * a step is pending and is cleared by a crouton's removal or by a successful step.
 */
package com.solrario.android.face.register;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.solrario.android.R;
import com.solrario.android.data.D;
import com.solrario.android.data.G;
import com.solrario.android.face.LoginActivity;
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

public class RegisteredActivity extends SherlockFragmentActivity implements View.OnClickListener {
	/**
	 * Message codes for mHandler; worker threads post the last three on success and MESSAGE_ERR on
	 * any failure.
	 */
	private final int MESSAGE_ERR = 0x900;
	private final int MESSAGE_START_REGISTRATION = 0x901;
	private final int MESSAGE_GOT_TOKEN = 0x902;
	private final int MESSAGE_PASSED_INFORMATION = 0x903;
	private final int MESSAGE_RESENT_PASSCODE = 0x904;

	/**
	 * Checked in the error switch next to D.SERVICE_RESULT_INTERNAL_ERR_INIT; both show the retry
	 * message.
	 */
	private final int RESULT_RESPONSE_ERR = 1;

	/**
	 * Request codes that let onActivityResult tell the passcode screen's result from the login
	 * screen's.
	 */
	private final int REQUEST_PASSCODE_ACTIVITY = 0xA01;
	private final int REQUEST_LOGIN_ACTIVITY = 0xA02;

	private Button mBtnRegister = null;
	private Button mBtnLogin = null;
	private ProgressView mProgress = null;

	/**
	 * Holds whichever dialog is showing; each button handler dismisses it and sets it back to
	 * null.
	 */
	private SolrarioDialog mDialog = null;

	/**
	 * Filled from the intent extras in onCreate and passed unchanged to the server, AccountService
	 * and the passcode screen.
	 */
	private String countryCode = "";
	private String cellphone = "";

	/**
	 * Set while a confirm dialog or network step is pending; the menu, back key and click handlers
	 * all return early while it is true.
	 */
	private boolean actLock = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		countryCode = extras.getString("com.solrario.android.extra.COUNTRY_CODE", "");
		cellphone = extras.getString("com.solrario.android.extra.PHONE", "");

		initView();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A passcode result always ends this screen, passing on OK or CANCELED; a login result
		// ends it only on OK, so a canceled login brings the user back here.
		switch (requestCode) {
		case REQUEST_PASSCODE_ACTIVITY:
			if (RESULT_OK == resultCode) {
				setResult(RESULT_OK);
			} else {
				setResult(RESULT_CANCELED);
			}
			finish();
			break;
		case REQUEST_LOGIN_ACTIVITY:
			if (RESULT_OK == resultCode) {
				setResult(RESULT_OK);
				finish();
			}
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning true marks the item as handled, so nothing else reacts while locked.
		if (actLock) {
			return true;
		}

		switch (item.getItemId()) {
		case android.R.id.home:
			showExitDialog();
			return true;
		}

		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (actLock) {
			return true;
		}

		// Back asks for confirmation instead of closing at once.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			showExitDialog();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		if (actLock) {
			return;
		}

		switch (v.getId()) {
		case R.id.register_button:
			// Set before the dialog is built so a second tap cannot open another one.
			actLock = true;

			// The leading 0 is dropped only for display: code 886 and phone 0912345678 show as
			// +886 912345678, while cellphone itself keeps the 0.
			mDialog = new SolrarioDialog(RegisteredActivity.this, 2,
					getString(R.string.register_dialog_confirm_cellphone_title_text),
					getString(R.string.register_dialog_confirm_cellphone_text) + "\n" + "+" + this.countryCode + " "
							+ ("0".equals(cellphone.substring(0, 1)) ? cellphone.substring(1) : cellphone)) {
				@Override
				public void onLeftButtonClick() {
					dismiss();
					mDialog = null;

					// Declining releases the lock, since no request was started.
					actLock = false;
				}

				@Override
				public void onRightButtonClick() {
					dismiss();
					mDialog = null;

					// The lock stays set; from here it is released only by a crouton's removal or
					// by a successful step.
					mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_START_REGISTRATION));
				}
			};
			mDialog.setCancelable(false);
			mDialog.show();
			break;
		case R.id.login_button:
			// The number is saved through AccountService before login opens; START_AS tells the
			// login screen it came from here, and no lock is taken.
			AccountService.setCountryCode(getApplicationContext(), this.countryCode);
			AccountService.setPhone(getApplicationContext(), this.cellphone);

			Intent intent = new Intent(RegisteredActivity.this, LoginActivity.class);
			intent.putExtra("com.solrario.android.extra.START_AS", LoginActivity.EXTRA_START_FROM_REGISTERED);
			startActivityForResult(intent, REQUEST_LOGIN_ACTIVITY);
			overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
			break;
		}
	}

	private void initView() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Language is applied before setContentView so the title and layout strings use it.
		Utilities.initLanguage(getApplicationContext(), dm);

		setTitle(R.string.register_title_text);
		setContentView(R.layout.registered_activity);

		((TextView) findViewById(R.id.registered_title)).setText(String.format(
				getString(R.string.registered_title), this.cellphone));

		mBtnRegister = (Button) findViewById(R.id.register_button);
		mBtnLogin = (Button) findViewById(R.id.login_button);
		mProgress = (ProgressView) findViewById(R.id.progress);
		mBtnRegister.setOnClickListener(this);
		mBtnLogin.setOnClickListener(this);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_bg));
	}

	/**
	 * Left button keeps the user here; right button returns CANCELED and closes with the
	 * right-side fade animation.
	 */
	private void showExitDialog() {
		mDialog = new SolrarioDialog(RegisteredActivity.this,
				getString(R.string.register_dialog_confirm_abort_title_text),
				getString(R.string.register_dialog_confirm_abort_text), getString(R.string.common_cancel),
				getString(R.string.register_dialog_confirm_abort_button)) {
			@Override
			public void onLeftButtonClick() {
				dismiss();
				mDialog = null;
			}

			@Override
			public void onRightButtonClick() {
				dismiss();
				mDialog = null;

				setResult(RESULT_CANCELED);
				RegisteredActivity.this.finish();
				overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
			}
		};
		mDialog.setCancelable(false);
		mDialog.show();
	}

	/**
	 * Uses the default crouton target when useDefaultViewGroup is true, in which case id is
	 * ignored, otherwise the view with that id. Its removal callback clears actLock, so an error
	 * banner keeps input blocked until it disappears.
	 */
	private void showCrouton(int id, String text, Style style, Configuration config, Boolean willReplace,
			Boolean useDefaultViewGroup) {
		Crouton crouton = (useDefaultViewGroup ? Crouton.makeText(this, text, style).setConfiguration(config) : Crouton
				.makeText(this, text, style, id).setConfiguration(config));
		crouton.setLifecycleCallback(new LifecycleCallback() {
			@Override
			public void onDisplayed() {
			}

			@Override
			public void onRemoved() {
				actLock = false;
			}
		});
		crouton.show();
	}

	/**
	 * Passes the same country code and phone on; the result comes back to onActivityResult under
	 * REQUEST_PASSCODE_ACTIVITY.
	 */
	private void startPasscodeActivity() {
		Intent intent = new Intent(RegisteredActivity.this, RegisterPasscodeActivity.class);
		intent.putExtra("com.solrario.android.extra.COUNTRY_CODE", this.countryCode);
		intent.putExtra("com.solrario.android.extra.PHONE", this.cellphone);
		startActivityForResult(intent, REQUEST_PASSCODE_ACTIVITY);
		overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
	}

	private void getToken() {
		// Cleared first so a token from an earlier attempt is not left in G while a new one is
		// fetched.
		G.tokenRegister = null;

		new Thread() {
			@Override
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("type", "token"));
				params.add(new BasicNameValuePair("secret", "YOUR_SERVICE_SECRET"));
				params.add(new BasicNameValuePair("mac", "MO"
						+ Utilities.getUniqueID(getApplicationContext()) + "OR"));

				String response = Utilities.requestHttp(D.SERVICE_URL, params);
				// Stays -1 when the response is null or cannot be parsed, and reaches the handler
				// unchanged as arg1 of MESSAGE_ERR.
				int result = -1;

				if (response != null) {
					try {
						JSONObject json = new JSONObject(response);

						result = json.getInt("result");
						if (0 == result) {
							// Stored before the message is sent, so sendRegistration can read it
							// on the next step.
							G.tokenRegister = json.getString("token");
							mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_GOT_TOKEN));
							return;
						}
					} catch (JSONException ex) {
						ex.printStackTrace();
					}
				}

				Message msg = mHandler.obtainMessage(MESSAGE_ERR);
				msg.arg1 = result;
				mHandler.sendMessage(msg);
			}
		}.start();
	}

	private void sendRegistration() {
		new Thread() {
			@Override
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("type", "add"));
				params.add(new BasicNameValuePair("kind", "1"));
				params.add(new BasicNameValuePair("secret", "YOUR_SERVICE_SECRET"));
				params.add(new BasicNameValuePair("countryCode", countryCode));
				params.add(new BasicNameValuePair("phone", cellphone));
				params.add(new BasicNameValuePair("force", "Y"));
				params.add(new BasicNameValuePair("mac", "MO"
						+ Utilities.getUniqueID(getApplicationContext()) + "OR"));
				// Reads the token getToken stored; this thread starts only after
				// MESSAGE_GOT_TOKEN.
				params.add(new BasicNameValuePair("token", G.tokenRegister));

				String response = Utilities.requestHttp(D.SERVICE_URL, params);
				int result = -1;

				if (response != null) {
					try {
						JSONObject json = new JSONObject(response);

						result = json.getInt("result");
						if (0 == result) {
							mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_PASSED_INFORMATION));
							return;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				Message msg = mHandler.obtainMessage(MESSAGE_ERR);
				msg.arg1 = result;
				mHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Reached when the server reports the number as registered but inactive; it reuses the current
	 * token and, on success, leads to the passcode screen like a fresh registration.
	 */
	private void resendSMS() {
		new Thread() {
			@Override
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("type", "sms"));
				params.add(new BasicNameValuePair("kind", "1"));
				params.add(new BasicNameValuePair("secret", "YOUR_SERVICE_SECRET"));
				params.add(new BasicNameValuePair("countryCode", countryCode));
				params.add(new BasicNameValuePair("phone", cellphone));
				params.add(new BasicNameValuePair("token", G.tokenRegister));

				String response = Utilities.requestHttp(D.SERVICE_URL, params);
				int result = -1;

				if (response != null) {
					try {
						JSONObject json = new JSONObject(response);

						result = json.getInt("result");
						if (0 == result) {
							mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_RESENT_PASSCODE));
							return;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				Message msg = mHandler.obtainMessage(MESSAGE_ERR);
				msg.arg1 = result;
				mHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Created on the thread that builds the activity, so every message is handled on the main
	 * thread where views may be touched.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_ERR:
				// The server's nonzero result, or -1 for a missing or unreadable response, picks
				// the error text below.
				int result = msg.arg1;
				mProgress.setVisibility(View.GONE);

				String error = "";

				switch (result) {
				case D.SERVICE_RESULT_INTERNAL_ERR_INIT:
				case RESULT_RESPONSE_ERR:
					error = getString(R.string.error_internal_please_retry);
					break;
				case D.SERVICE_RESULT_ERR_REGISTERED_INACTIVATED:
					// Server reports the SMS must be sent again
					resendSMS();
					// Returns before any crouton is shown, so actLock stays set while the SMS
					// request runs.
					return;
				case D.SERVICE_RESULT_ERR_REGISTERED:
					error = getString(R.string.register_err_account_has_registered);
					break;
				default:
					error = getString(R.string.error_internal_please_retry);
					break;
				}

				// The lock stays set until this crouton is removed.
				showCrouton(0, error, Style.ALERT, Configuration.DEFAULT, false, true);

				break;
			case MESSAGE_START_REGISTRATION:
				mProgress.setVisibility(View.VISIBLE);
				getToken();
				break;
			case MESSAGE_GOT_TOKEN:
				sendRegistration();
				break;
			case MESSAGE_PASSED_INFORMATION:
				mProgress.setVisibility(View.GONE);
				// Lock released before leaving, so the screen responds again if the user comes
				// back to it.
				actLock = false;
				startPasscodeActivity();
				break;
			case MESSAGE_RESENT_PASSCODE:
				mProgress.setVisibility(View.GONE);
				actLock = false;
				startPasscodeActivity();
				break;
			}
		}
	};
}
