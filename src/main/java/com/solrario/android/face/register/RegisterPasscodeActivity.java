/*
 * A phone-number verification screen where the user types an SMS passcode, which is checked with a
 * remote service on a background thread, with a button that can ask for the code to be sent again
 * after a 60-second countdown. Worker threads report back only through mHandler, which runs on the
 * main thread and updates every view. The actLock flag blocks clicks, back and home while a check
 * is running. It is cleared by an error crouton's removal or by a dialog button. startAs picks one
 * of two flows: registration, which moves on to RegisterPersonalDataActivity, or a settings-driven
 * number change, which stores the new number and returns RESULT_OK.
 */
package com.solrario.android.face.register;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.solrario.android.Manifest;
import com.solrario.android.R;
import com.solrario.android.data.D;
import com.solrario.android.data.G;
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
import org.json.JSONObject;

/**
 * Confirm your phone number or change account
 */
public class RegisterPasscodeActivity extends SherlockFragmentActivity implements TextWatcher, View.OnClickListener {

	// ticks the resend countdown once per second
	private static final int MESSAGE_COUNTDOWN = 82;

	/**
	 * What codes mHandler handles; for MESSAGE_ERR, arg1 carries the service result code, or -1
	 * when there was none.
	 */
	private static final int MESSAGE_ERR = 0x0900;
	private static final int MESSAGE_START_VERIFICATION = 0x0901;
	private static final int MESSAGE_PASSED_PASSCODE = 0x0902;
	private static final int MESSAGE_RESENT_PASSCODE = 0x0903;
	
	/**
	 * onActivityResult never checks this code, so any result from a child activity is relayed the
	 * same way.
	 */
	private static final int REQUEST_PERSONAL_DATA_ACTIVITY = 0x0A04;
	
	/**
	 * Read from the START_AS extra, defaulting to START_AS_REGISTER.
	 * START_AS_REGISTER_AFTER_SETTINGS changes the request parameters, lets back and home leave
	 * without confirmation, and saves the number on success.
	 */
	private static final int START_AS_REGISTER = 2817;
	private static final int START_AS_REGISTER_AFTER_SETTINGS = 2818;
	
	/**
	 * Seconds before resend is enabled: ticks show 60s down to 1s, and the tick that finds counter
	 * at 0 enables the button, about 60 seconds after the first tick.
	 */
	private static final int RESEND_SMS_DURATION = 60;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it lives exactly as long as the
	 * activity.
	 */
	private XMPPBroadcastReceiver mXMPPBroadcastReceiver = new XMPPBroadcastReceiver();
	
	private Button mBtnOK = null;
	private Button mBtnResend = null;
	private EditText mEditTextPasscode = null;
	
	private ProgressView mProgress = null;
	private SolrarioDialog mDialog = null;
	
	private String countryCode = "";
	private String cellphone = "";
	private String passcode = "";
	private int counter = RESEND_SMS_DURATION;
	private int startAs = START_AS_REGISTER;
	/**
	 * True from an accepted OK click until an error crouton is removed or a result dialog button
	 * is pressed; while set, clicks, back and home are swallowed.
	 */
	private boolean actLock = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		if (null != intent) {
			// The number shown and sent in every request comes only from these extras.
			startAs = intent.getIntExtra("com.solrario.android.extra.START_AS", START_AS_REGISTER);
			countryCode = intent.getStringExtra("com.solrario.android.extra.COUNTRY_CODE");
			cellphone = intent.getStringExtra("com.solrario.android.extra.PHONE");
		}
		
		initView();
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction("com.solrario.android.action.XMPP_STATE");
		// Passing a permission means only senders holding it can deliver XMPP_STATE broadcasts
		// here.
		registerReceiver(mXMPPBroadcastReceiver, iFilter, Manifest.permission.C2D_MESSAGE, null);
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(mXMPPBroadcastReceiver);
		// Drops the queued tick so the one-second countdown loop stops with the activity.
		mHandler.removeMessages(MESSAGE_COUNTDOWN);
		
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Whatever the personal-data screen returns is passed up unchanged, and this screen closes
		// with it.
		if (Activity.RESULT_OK == resultCode) {
			setResult(Activity.RESULT_OK);
		} else {
			setResult(Activity.RESULT_CANCELED);
		}
		finish();
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (actLock) return true;
		
		switch (item.getItemId()) {
		case android.R.id.home:
			// A number change exits straight away; registration asks first through the abort
			// dialog.
			if (START_AS_REGISTER_AFTER_SETTINGS == startAs) {
				setResult(Activity.RESULT_CANCELED);
				finish();
				overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
			} else {
				showExitDialog();
			}
			return true;
		default:
			return false;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While a check is running the back key is consumed and does nothing.
		if (actLock) return true;
		
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (START_AS_REGISTER_AFTER_SETTINGS == startAs) {
				setResult(Activity.RESULT_CANCELED);
				finish();
				overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
			} else {
				showExitDialog();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		// The field text is copied into passcode, which sendPasscode later sends; OK stays
		// disabled while the field is empty.
		passcode = mEditTextPasscode.getText().toString();
		if (passcode.length() > 0) {
			mBtnOK.setEnabled(true);
		} else {
			mBtnOK.setEnabled(false);
		}
	}
	
	@Override
	public void onClick(View view) {
		if (actLock) return;
		
		switch (view.getId()) {
		case R.id.ok:
			// A non-numeric passcode never reaches the service, and actLock is not set on this
			// path.
			if (!Utilities.isNumeric(passcode)) {
				Message msg = mHandler.obtainMessage(MESSAGE_ERR);
				// This code matches none of the server codes, so it falls to the generic internal error
				// crouton.
				msg.arg1 = D.SERVICE_RESULT_INTERNAL_ERR_NOT_NUMERIC;
				mHandler.sendMessage(msg);
				return;
			}
			// The message is queued on this main-thread handler, so the progress view and request
			// start only after this click has set the lock and disabled the field.
			mHandler.sendEmptyMessage(MESSAGE_START_VERIFICATION);
			actLock = true;
			mEditTextPasscode.setEnabled(false);
			break;
		case R.id.resend:
			// Each resend restarts the counter at 60 and starts a new tick chain, disabling the
			// button until it reaches zero again.
			resendSMS();
			counter = RESEND_SMS_DURATION;
			mBtnResend.setEnabled(false);
			mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_COUNTDOWN));
			break;
		}
	}
		
	/**
	 * Created on the main thread, so this handler runs there, and the worker threads in
	 * sendPasscode and resendSMS hand their results to it.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			switch (message.what) {
			case MESSAGE_COUNTDOWN:
				// With countryCode "81" and cellphone "0901234567", the label ends in "+81
				// 901234567", because one leading zero is dropped.
				if (counter <= 0) {
					mBtnResend.setEnabled(true);
					mBtnResend.setText(getString(R.string.register_resend_passcode_to) + 
							"+" + countryCode + " " + (("0".equals(cellphone.substring(0, 1)))?cellphone.substring(1):cellphone));
				} else {
					mBtnResend.setText(getString(R.string.register_resend_passcode) + " (" + counter + "s)");
					counter--;
					// Re-posts itself every 1000 ms until the counter runs out.
					mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_COUNTDOWN), 1000L);
				}
				break;
				
			case MESSAGE_ERR:
				// The progress view is hidden first, because showCrouton's onRemoved releases
				// actLock only when it is not visible.
				mProgress.setVisibility(View.GONE);
				String content = null;
				String title = getString(R.string.register_err_dialog_title);
				// These codes come from the server's "result" field. Any other value,
				// including -1 when there is no response or parsing fails, shows the generic
				// error.
				switch (message.arg1) {
				case D.SERVICE_RESULT_ERR_SMS_AUTHENTICATION:
					content = getString(R.string.register_err_passcode_auth_fail);
					mEditTextPasscode.setText("");
					showCrouton(0, content, Style.ALERT, Configuration.DEFAULT, false, true);
					break;
					
				// This and the next two cases show a dialog that cannot be cancelled; its single
				// button ends the activity with RESULT_CANCELED.
				case D.SERVICE_RESULT_ERR_SMS_AUTHENTICATION_3:
					content = getString(R.string.register_err_passcode_auth_3_fail);
					mDialog = new SolrarioDialog(RegisterPasscodeActivity.this, 
							3, title, content) {
						@Override
						public void onLeftButtonClick() {
							dismiss();
							mDialog = null;
							actLock = false;
							setResult(Activity.RESULT_CANCELED);
							finish();
							overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
						}
						@Override
						public void onRightButtonClick() {
							// n/a
						}
					};
					mDialog.setCancelable(false);
					mDialog.show();
					break;
					
				case D.SERVICE_RESULT_ERR_SMS_REFUSE:
					content = getString(R.string.register_err_sms_refuse);
					mDialog = new SolrarioDialog(RegisterPasscodeActivity.this, 
							3, title, content) {
						@Override
						public void onLeftButtonClick() {
							dismiss();
							mDialog = null;
							actLock = false;
							setResult(Activity.RESULT_CANCELED);
							finish();
							overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
						}
						@Override
						public void onRightButtonClick() {
							// n/a
						}
					};
					mDialog.setCancelable(false);
					mDialog.show();
					break;
					
				case D.SERVICE_RESULT_ERR_SMS_TOKEN_TIME_OUT:
					content = getString(R.string.register_err_token_timeout);
					mDialog = new SolrarioDialog(RegisterPasscodeActivity.this, 
							3, title, content) {
						@Override
						public void onLeftButtonClick() {
							dismiss();
							mDialog = null;
							actLock = false;
							setResult(Activity.RESULT_CANCELED);
							finish();
							overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
						}
						@Override
						public void onRightButtonClick() {
							// n/a
						}
					};
					mDialog.setCancelable(false);
					mDialog.show();
					break;
					
				default:
					content = getString(R.string.error_internal_please_retry);
					showCrouton(0, content, Style.ALERT, Configuration.DEFAULT, false, true);
					break;
				}
				// Re-enables the field disabled by the OK click, so the user can try another code
				// after an error.
				mEditTextPasscode.setEnabled(true);
				
				// A running countdown keeps resend disabled even after an error.
				if (counter > 0) {
					mBtnResend.setEnabled(false);
				}
				break;
				
			case MESSAGE_START_VERIFICATION:
				mProgress.setVisibility(View.VISIBLE);
				sendPasscode();
				break;

			case MESSAGE_PASSED_PASSCODE:
				mProgress.setVisibility(View.GONE);
				// Clears the token that resendSMS sends with each resend request.
				G.tokenRegister = "";
				
				if (START_AS_REGISTER_AFTER_SETTINGS == startAs) {
					// In a number change, the new number is saved before the confirmation dialog,
					// whose text joins the two with "-" instead of a space.
					AccountService.setCountryCode(getApplicationContext(), countryCode);
					AccountService.setPhone(getApplicationContext(), cellphone);
					
					String dialogTitle = getString(R.string.settings_change_account_changed_dialog_title);
					String dialogContent = getString(R.string.settings_change_account_changed_dialog_text) + 
							"+" + countryCode + "-" + (("0".equals(cellphone.substring(0, 1)))?cellphone.substring(1):cellphone);
					mDialog = new SolrarioDialog(RegisterPasscodeActivity.this, 3, dialogTitle, dialogContent) {
						@Override
						public void onLeftButtonClick() {
							dismiss();
							mDialog = null;
							actLock = false;
							
							setResult(Activity.RESULT_OK);
							finish();
							overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
						}
						@Override
						public void onRightButtonClick() {
							//n/a
						}
					};
					mDialog.setCancelable(false);
					mDialog.show();
				} else {
					// In registration the number is passed on, and this activity waits;
					// onActivityResult then finishes it.
					Intent intent = new Intent(RegisterPasscodeActivity.this, RegisterPersonalDataActivity.class);
					intent.putExtra("com.solrario.android.extra.COUNTRY_CODE", countryCode);
					intent.putExtra("com.solrario.android.extra.PHONE", cellphone);
					startActivityForResult(intent, REQUEST_PERSONAL_DATA_ACTIVITY);
					overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
				}
				// Same as break: the method's result is true in every case.
				return true;
			
			case MESSAGE_RESENT_PASSCODE:
				// Shown only when the resend request returned result 0.
				showCrouton(0, getString(R.string.register_resent_passcode), Style.ALERT, Configuration.DEFAULT, false, true);
				break;
			}
			
			return true;
		}
	});
	
	private class XMPPBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The activity closes only for a "disconnected" status whose reason is "conflict"; any
			// other status or reason is ignored.
			final String action = intent.getAction();
			final Bundle bundle = intent.getExtras();
			
			if ("com.solrario.android.action.XMPP_STATE".equals(action)) {
				if ("disconnected".equals(bundle.getString("com.solrario.android.extra.ONLINE_STATUS"))) {
					String reason = bundle.getString("com.solrario.android.extra.REASON", "");
					if ("conflict".equals(reason)) {
						finish();
					}
				}
			}
		}
	}
	
	/**
	 * Sets up the views and listeners, then starts the first countdown tick, so resend begins
	 * disabled for 60 seconds.
	 */
	private void initView() {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// Runs before setContentView and setTitle, so it takes effect before any layout or title
		// text is loaded.
		Utilities.initLanguage(getApplicationContext(), displayMetrics);
		
		setTitle(R.string.register_passcode_title_text);
		setContentView(R.layout.register_passcode_activity);
		
		mEditTextPasscode = (EditText)findViewById(R.id.passcode);
		mBtnOK = (Button)findViewById(R.id.ok);
		mBtnResend = (Button)findViewById(R.id.resend);
		mProgress = (ProgressView)findViewById(R.id.progress);
		
		mEditTextPasscode.addTextChangedListener(this);
		mBtnOK.setOnClickListener(this);
		mBtnResend.setOnClickListener(this);
		
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_bg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
        
		mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_COUNTDOWN));
	}
	
	/**
	 * The left button only closes the dialog; the right one aborts the activity with
	 * RESULT_CANCELED.
	 */
	private void showExitDialog() {
		mDialog = new SolrarioDialog(RegisterPasscodeActivity.this, 
				getString(R.string.register_dialog_confirm_abort_title_text), 
				getString(R.string.register_dialog_confirm_abort_text), 
				getString(R.string.common_cancel), 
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
				setResult(Activity.RESULT_CANCELED);
				finish();
				overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
			}
		};
		mDialog.setCancelable(false);
		mDialog.show();
	}
	
	/**
	 * When bShowTimeOut is true the crouton is built without iResId; every call here passes true,
	 * so the 0 passed as iResId is never used.
	 */
	private void showCrouton(int iResId, String sMessage, Style style, Configuration config, 
			Boolean bWithCallback, Boolean bShowTimeOut) {
		Crouton crouton = null;
        if (bShowTimeOut) {
        	crouton = Crouton.makeText(this, sMessage, style).setConfiguration(config);
        } else {
        	crouton = Crouton.makeText(this, sMessage, style, iResId).setConfiguration(config);
        }
		crouton.setLifecycleCallback(new LifecycleCallback() {
			@Override
			public void onDisplayed() {
			}
        	@Override
            public void onRemoved() {
        		// This is how the lock set by an OK click is released after an error crouton. It
        		// runs for every crouton, including the resend notice, but leaves the lock in
        		// place while a verification is still in progress.
        		if (View.VISIBLE != mProgress.getVisibility()) {
        			actLock = false;
        		}
        	}
        });
        crouton.show();
	}
	
	private void sendPasscode() {
		new Thread() {
			public void run() {
				// Stays -1 when there is no response or the JSON cannot be read; any value other
				// than 0 is passed to MESSAGE_ERR as arg1.
				int result = -1;
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// A number change sends type "bind" with the current account's jid; registration
				// sends type "enable" without one.
				if (START_AS_REGISTER_AFTER_SETTINGS == startAs) {
					params.add(new BasicNameValuePair("type", "bind"));
					params.add(new BasicNameValuePair("kind", "9"));
					params.add(new BasicNameValuePair("jid", AccountService.getAccount(RegisterPasscodeActivity.this.getApplicationContext())));
				} else {
					params.add(new BasicNameValuePair("type", "enable"));
				}
				params.add(new BasicNameValuePair("secret", "YOUR_SERVICE_SECRET"));
				params.add(new BasicNameValuePair("countryCode", countryCode));
				params.add(new BasicNameValuePair("phone", cellphone));
				params.add(new BasicNameValuePair("sms", passcode));
				
				// A blocking network call, which is why it runs on this worker thread and never on
				// the main thread.
				String response = Utilities.requestHttp(D.SERVICE_URL, params);
				try {
					if (null != response) {
						// A response that is not JSON, or has no "result", throws here and is
						// caught below, so result stays -1.
						result = (new JSONObject(response)).getInt("result");
						if (0 == result) {
							mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_PASSED_PASSCODE));
							return;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				Message msg = mHandler.obtainMessage(MESSAGE_ERR);
				msg.arg1 = result;
				mHandler.sendMessage(msg);
			}
		}.start();
	}
	
	private void resendSMS() {
		new Thread() {
			public void run() {
				int result = -1;
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// The kind value and the jid depend on the flow, the same way as in sendPasscode.
				if (START_AS_REGISTER_AFTER_SETTINGS == startAs) {
					params.add(new BasicNameValuePair("kind", "5"));
					params.add(new BasicNameValuePair("jid", AccountService.getAccount(RegisterPasscodeActivity.this.getApplicationContext())));
				} else {
					params.add(new BasicNameValuePair("kind", "1"));
				}
				params.add(new BasicNameValuePair("type", "sms"));
				params.add(new BasicNameValuePair("secret", "YOUR_SERVICE_SECRET"));
				params.add(new BasicNameValuePair("countryCode", countryCode));
				params.add(new BasicNameValuePair("phone", cellphone));
				// Takes whatever token is current in G.tokenRegister; after a successful check it
				// has been set to an empty string.
				params.add(new BasicNameValuePair("token", G.tokenRegister));
				
				String response = Utilities.requestHttp(D.SERVICE_URL, params);
				try {
					if (null != response) {
						result = (new JSONObject(response)).getInt("result");
						if (0 == result) {
							mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_RESENT_PASSCODE));
							return;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// A failed resend goes through the same MESSAGE_ERR switch, so, for example, a
				// token time-out code shows the dialog that ends the activity.
				Message msg = mHandler.obtainMessage(MESSAGE_ERR);
				msg.arg1 = result;
				mHandler.sendMessage(msg);
			}
		}.start();
	}
}
