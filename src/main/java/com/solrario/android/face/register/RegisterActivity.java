/*
 * Lets the user enter a phone number with a country dialing code, either to sign up or to move an
 * account to a new number, and drives a chain of background HTTP posts that ends on the passcode
 * screen. Each post runs on its own thread and reports only by sending a message to mHandler.
 * mHandler's handleMessage runs on the UI thread and starts the next request or screen: search,
 * then a confirm dialog, then token and add (or bind), then passcode. The actLock flag and
 * lockAllView stop the chain being restarted or left while it runs.
 */
package com.solrario.android.face.register;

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
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.solrario.android.Manifest;
import com.solrario.android.R;
import com.solrario.android.data.D;
import com.solrario.android.data.G;
import com.solrario.android.service.AccountService;
import com.solrario.android.utility.CountryCode;
import com.solrario.android.utility.Utilities;
import com.solrario.android.utility.WebviewActivity;
import com.solrario.android.view.SolrarioDialog;
import com.solrario.android.view.ProgressView;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.LifecycleCallback;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends SherlockFragmentActivity implements OnClickListener, TextWatcher {
	
	/**
	 * Values for the start-mode intent extra read in onCreate. Change-account mode hides the
	 * agreement, relabels the button and sends a bind request instead of token and add.
	 */
	public static final int START_AS_REGISTER = 2817;
	public static final int START_AS_CHANGE_ACCOUNT = 2818;
	
	/**
	 * What codes for mHandler. Each background request ends by sending exactly one of these,
	 * either its success code or MESSAGE_ERR.
	 */
	private final int MESSAGE_ERR = 2304;
	private final int MESSAGE_START_REGISTRATION = 2305;
	private final int MESSAGE_CHECKED_PHONE = 2306;
	private final int MESSAGE_GOT_TOKEN = 2307;
	private final int MESSAGE_PASSED_INFORMATION = 2308;
	private final int MESSAGE_RESENT_PASSCODE = 2309;
	private final int MESSAGE_SENT_PASSCODE = 2310;
	
	/**
	 * Compared with MESSAGE_ERR's arg1, which carries either this local validation code, the
	 * server's nonzero "result" field, or -1 when there was no response or it failed to parse.
	 */
	private final int RESULT_ERR_NOT_NUMERIC = -2;
	private final int RESULT_RESPONSE_ERR = 1;
	private final int RESULT_RESPONSE_ERR_REGISTERED = 3;
	private final int RESULT_RESPONSE_ERR_REGISTERED_INACTIVATED = 4;
	
	/**
	 * Passed to startActivityForResult, but onActivityResult treats every request code alike.
	 */
	private final int REQUEST_PASSCODE_ACTIVITY = 2561;
	private final int REQUEST_REGISTERED_ACTIVITY = 162;
	
	/**
	 * Raw typed length, counted before dashes and spaces are stripped, at which the register
	 * button becomes enabled.
	 */
	private final int PHONE_MIN_COUNT = 4;
	
	private XMPPBroadcastReceiver mXMPPBroadcastReceiver = new XMPPBroadcastReceiver();

	private Spinner mSpinner = null;
	private EditText mEditTextCellphone = null;
	private Button mBtnRegister = null;
	private TextView mTextViewAgreement = null;
	private ProgressView mProgress = null;
	private SolrarioDialog mDialog = null;
	
	/**
	 * The number as last read from the field. Dashes and spaces are removed only once the raw text
	 * reaches PHONE_MIN_COUNT characters. Every request reads it, so it must not change while a
	 * chain runs, which lockAllView ensures by disabling the field.
	 */
	private String cellphone = "";
	/**
	 * True from a register click until the chain ends in an error crouton being removed, the
	 * confirm dialog being declined, or the passcode screen starting. While true, clicks, back and
	 * home are ignored.
	 */
	private boolean actLock = false;

	private int startAs = START_AS_REGISTER;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults to register mode when the extra is absent.
        Intent intent = getIntent();
        if (null != intent) {
        	startAs = intent.getIntExtra("com.solrario.android.extra.START_AS", START_AS_REGISTER);
        }
        
        // initView reads startAs, so the mode must be set before it runs.
        initView();
        
        IntentFilter filter = new IntentFilter();
		filter.addAction("com.solrario.android.action.XMPP_STATE");
		// Only senders holding the given permission can deliver to this receiver. It stays
		// registered until onDestroy, so it can close the screen even while a child activity is on
		// top.
		registerReceiver(mXMPPBroadcastReceiver, filter, Manifest.permission.C2D_MESSAGE, null);
    }
    
    @Override
    protected void onDestroy() {
    	unregisterReceiver(mXMPPBroadcastReceiver);
    	
    	super.onDestroy();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Any child result (passcode or already-registered screen) ends this screen too, passing
    	// on only whether it was OK.
    	if (RESULT_OK == resultCode) setResult(RESULT_OK);
    	else setResult(RESULT_CANCELED);
    	
    	finish();
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	// Consumes every menu item while a request chain is running, so the user cannot back out
    	// mid-request.
    	if (actLock) return true;
    	
    	switch (item.getItemId()) {
		// The action bar home arrow behaves like the back key below, using the same cancel result
		// and slide-right animation.
		case android.R.id.home:
			setResult(RESULT_CANCELED);
			finish();
			overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
			return true;
		}
		
		return false;
	}
    
    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Swallows all keys, not just back, while locked.
    	if (actLock) return true;
    	
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			setResult(RESULT_CANCELED);
			finish();
			overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register_button:
			// Guards against a second tap before the button is disabled by
			// MESSAGE_START_REGISTRATION.
			if (actLock) return;
			
			actLock = true;
			
			// A non-numeric number never reaches the network. It goes straight to the error path,
			// whose crouton removal later clears actLock.
			if (!Utilities.isNumeric(cellphone)) {
				Message message = mHandler.obtainMessage(MESSAGE_ERR);
				message.arg1 = RESULT_ERR_NOT_NUMERIC;
				mHandler.sendMessage(message);
			} else {
				mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_START_REGISTRATION));
			}
			break;
			
		case R.id.service_agreement:
			// Language wins over country, so a Korean, Japanese or Russian locale gets its page
			// whatever the region. Only other languages with country CN get the CN page; for
			// example zh_TW falls to the default page.
			String language = getResources().getConfiguration().locale.getLanguage();
			String country = getResources().getConfiguration().locale.getCountry();
			String url = "http://www.app.example/M_Service.aspx";
			if ("ko".equals(language)) {
				url = "http://www.app.example/M_Service_ko.aspx";
			} else if ("ja".equals(language)) {
				url = "http://www.app.example/M_Service_ja.aspx";
			} else if ("ru".equals(language)) {
				url = "http://www.app.example/M_Service_ru.aspx";
			} else if ("CN".equals(country)) {
				url = "http://www.app.example/M_Service_cn.aspx";
			}

			Intent intent = new Intent(RegisterActivity.this, WebviewActivity.class);
			intent.putExtra("webpath", url);
			// Reuses the start-mode extra key to pass the terms-of-service title string id to the
			// web view screen.
			intent.putExtra("com.solrario.android.extra.START_AS", R.string.about_term_of_service);
			startActivity(intent);
			overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
			break;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	@Override
	public void afterTextChanged(Editable s) {
		// Example: "12-3" has four raw characters, so it becomes "123" and the button is enabled.
		// "12" keeps its text and disables the button.
		cellphone = mEditTextCellphone.getText().toString();
		if (PHONE_MIN_COUNT <= cellphone.length()) {
			cellphone = cellphone.replace("-", "");
			cellphone = cellphone.replace(" ", "");
			mBtnRegister.setEnabled(true);
		} else {
			mBtnRegister.setEnabled(false);
		}
	}

	private void initView() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Applies the app's language setting before the layout and title strings are loaded below.
		Utilities.initLanguage(getApplicationContext(), metrics);
		
		setTitle(R.string.register_title_text);
		setContentView(R.layout.register_activity);
		
		initCountryCode();
		
		mEditTextCellphone = (EditText) findViewById(R.id.cellphone);
		mBtnRegister = (Button) findViewById(R.id.register_button);
		mTextViewAgreement = (TextView) findViewById(R.id.service_agreement);
		mProgress = (ProgressView) findViewById(R.id.progress);
		
		mEditTextCellphone.addTextChangedListener(this);
		mBtnRegister.setOnClickListener(this);
	    if (START_AS_CHANGE_ACCOUNT == startAs) {
	    	TextView appendix = ((TextView) findViewById(R.id.appendix));
			appendix.setVisibility(View.GONE);
			
	    	mTextViewAgreement.setVisibility(View.GONE);
	    	mBtnRegister.setText(R.string.common_next);
	    	getSupportActionBar().setTitle(R.string.settings_change_account_title);
	    } else {
	    	mTextViewAgreement.setOnClickListener(this);
	    }
	    
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_bg));
	}
	
	private void initCountryCode() {
		// Sets the process-wide default locale to the configured one, so getDisplayCountry below
		// names countries in the app's language.
		Locale.setDefault(getResources().getConfiguration().locale);
		Locale[] locales = Locale.getAvailableLocales();

		CountryCode countryCode = new CountryCode(this);
		// The SIM code is tried first, then the network country code, and if both are empty a
		// fixed default is used. The result is only used to choose the initial spinner selection.
		String ccCurrentSIM = countryCode.getCurrentSimCountryCode();
		if (null == ccCurrentSIM || "".equals(ccCurrentSIM)) ccCurrentSIM = countryCode.getCurrentSimCountryCode();
		if (null == ccCurrentSIM || "".equals(ccCurrentSIM)) ccCurrentSIM = countryCode.getCurrentNetworkCountryCode();
		if (null == ccCurrentSIM || "".equals(ccCurrentSIM)) ccCurrentSIM = "886"; // default: 886 TW

		List<String> list = new ArrayList<String>();
		String current = "";
		// Builds entries like "+44 United Kingdom" from every available locale, trying the variant
		// when the country field gives no dialing code. Locales with no code are skipped.
		for (Locale locale : locales) {
			String country = null;
			String variant = null;
			try {
				country = locale.getCountry();
				variant = locale.getVariant();
			} catch (Exception e) {
				e.printStackTrace();
			}

			String cc = countryCode.getCountryCode(country);
			if (null == cc || "".equals(cc)) cc = countryCode.getCountryCode(variant);
			if (null == cc || "".equals(cc)) continue;

			boolean isCurSim = cc.equals(ccCurrentSIM);

			// +86 China
			String data = "+" + cc + " " + locale.getDisplayCountry();
			// Duplicates are dropped by exact text. Several entries can share one dialing code,
			// and then the last one added with the SIM's code becomes the selection.
			if (0 < data.length() && !list.contains(data)) {
				list.add(data);
				if (isCurSim) current = data;
			}
		}

		// Adds countries from a resource array whose items are "key,name". The key is looked up
		// for a dialing code and the name is shown as given.
		String[] missedCountryCodes = getResources().getStringArray(R.array.MissedCountryCodes);
		for (String missedCountryCode : missedCountryCodes) {
			String[] cInfo = missedCountryCode.split(",");

			String cc = countryCode.getCountryCode(cInfo[0]);
			if (null == cc || "".equals(cc)) continue;

			boolean isCurSim = cc.equals(ccCurrentSIM);

			String data = "+" + cc + " " + cInfo[1];
			if (0 < data.length() && !list.contains(data)) {
				list.add(data);
				if (isCurSim) current = data;
			}
		}

		// Sorting makes the "+" prefix and digit order decide the order, so entries are grouped by
		// dialing code rather than by country name.
		Collections.sort(list, String.CASE_INSENSITIVE_ORDER);

		mSpinner = (Spinner) findViewById(R.id.countries_spinner);
		ArrayAdapter<String> adptCountries = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, list);
		mSpinner.setAdapter(adptCountries);
		// Selects the entry matched to the SIM's code. If none matched, current stays empty and
		// indexOf returns -1.
		mSpinner.setSelection(list.indexOf(current), true);
	}
	
	/**
	 * Disables the number field as well as the button, so cellphone and the spinner-based country
	 * code stay fixed while requests read them.
	 */
	private void lockAllView(boolean lock) {
		if (lock) {
			mEditTextCellphone.setEnabled(false);
			mBtnRegister.setEnabled(false);
		} else {
			mEditTextCellphone.setEnabled(true);
			mBtnRegister.setEnabled(true);
		}
	}
	
	private void showCrouton(int resId, String msg, Style style, Configuration config, Boolean hasViewGroup, Boolean hasActivity) {
		Crouton crouton = null;
		// With hasActivity true the crouton attaches to the activity and resId is ignored;
		// otherwise it is placed in the view group with id resId.
		if (hasActivity) crouton = Crouton.makeText(this, msg, style).setConfiguration(config);
		else crouton = Crouton.makeText(this, msg, style, resId).setConfiguration(config);
		
		crouton.setLifecycleCallback(new LifecycleCallback() {
            @Override
            public void onDisplayed() {}

            @Override
            public void onRemoved() {
            	// For errors, the lock is released only once the alert has gone away, so taps
            	// during the alert are ignored.
            	actLock = false;
            }
        });
		
		crouton.show();
	}
	
	/**
	 * Go to the passcode activity
	 */
	private void startPasscodeActivity() {
		Intent intent = new Intent(RegisterActivity.this, RegisterPasscodeActivity.class);
		intent.putExtra("com.solrario.android.extra.START_AS", startAs);
		intent.putExtra("com.solrario.android.extra.COUNTRY_CODE", getCountryCode());
		intent.putExtra("com.solrario.android.extra.PHONE", cellphone);
		startActivityForResult(intent, REQUEST_PASSCODE_ACTIVITY);
		overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
	}
	
	/**
	 * get country code
	 * @return country code
	 */
	private String getCountryCode() {
		// Parses the text between "+" and the first space. For example, "+44 United Kingdom" has
		// "+" at 0 and the space at 3, giving "44". It needs a selected spinner item.
		String data = mSpinner.getSelectedItem().toString();
		String code = data.substring(data.indexOf("+") + 1, data.indexOf(" "));
		return code;
	}
	
	/**
	 * check the phone number is existed
	 */
	private void checkPhoneIsExisted() {
		// Asks the service which users hold this number, sending it in the combined
		// country-and-phone form built by AccountService. A zero result reports the number of
		// matching users; any other outcome goes to MESSAGE_ERR.
		new Thread() {
			public void run() {
				List<NameValuePair> postForms = new ArrayList<NameValuePair>();
				postForms.add(new BasicNameValuePair("type", "search"));
				postForms.add(new BasicNameValuePair("secret", "YOUR_SERVICE_SECRET"));
				postForms.add(new BasicNameValuePair("phones", AccountService.getUniPhoneNumber(getCountryCode(), cellphone)));

				int result = -1;
				String response = Utilities.requestHttp(D.SERVICE_URL, postForms);
				if (null != response) {
					JSONObject jResponse = null;
					try {
						jResponse = new JSONObject(response);
						result = jResponse.getInt("result");

						if (0 == result) {
							int size = 0;
							JSONArray jUsers = jResponse.getJSONArray("user");
							// An empty array gives a size of 0, which the handler treats as an
							// unused number.
							if (null != jUsers) size = jUsers.length();

							Message message = mHandler.obtainMessage(MESSAGE_CHECKED_PHONE);
							message.arg1 = size;
							mHandler.sendMessage(message);
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				Message message = mHandler.obtainMessage(MESSAGE_ERR);
				message.arg1 = result;
				mHandler.sendMessage(message);
			}
		}.start();
	}
	
	/**
	 * get token
	 */
	private void getToken() {
		// Cleared before the request so a failed request leaves no token from an earlier attempt
		// for sendRegistration or resendSMS to use.
		G.tokenRegister = null;
		
		new Thread() {
			public void run() {
				List<NameValuePair> postForms = new ArrayList<NameValuePair>();
				postForms.add(new BasicNameValuePair("type", "token"));
				postForms.add(new BasicNameValuePair("secret", "YOUR_SERVICE_SECRET"));
				// The device id is wrapped in fixed markers. sendRegistration sends the same
				// value, so both requests identify the device alike.
				postForms.add(new BasicNameValuePair("mac", "MO" + Utilities.getUniqueID(getApplicationContext()) + "OR"));

				int result = -1;
				String response = Utilities.requestHttp(D.SERVICE_URL, postForms);
				if (null != response) {
					JSONObject jResponse = null;
					try {
						jResponse = new JSONObject(response);
						result = jResponse.getInt("result");

						if (0 == result) {
							// Stored in a shared global because later requests, and possibly the
							// passcode screen, read it rather than getting it as a parameter.
							G.tokenRegister = jResponse.getString("token");
							
							mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_GOT_TOKEN));
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				Message message = mHandler.obtainMessage(MESSAGE_ERR);
				message.arg1 = result;
				mHandler.sendMessage(message);
			}
		}.start();
	}
	
	/**
	 * send registration information to server
	 */
	private void sendRegistration() {
		new Thread() {
			public void run() {
				List<NameValuePair> postForms = new ArrayList<NameValuePair>();
				// Runs only after MESSAGE_GOT_TOKEN, so G.tokenRegister holds the token just
				// fetched. A server result meaning registered but not activated leads the handler
				// to resendSMS instead of an alert.
				postForms.add(new BasicNameValuePair("type", "add"));
				postForms.add(new BasicNameValuePair("kind", "1"));
				postForms.add(new BasicNameValuePair("secret", "YOUR_SERVICE_SECRET"));
				postForms.add(new BasicNameValuePair("countryCode", getCountryCode()));
				postForms.add(new BasicNameValuePair("phone", cellphone));
				postForms.add(new BasicNameValuePair("mac", "MO" + Utilities.getUniqueID(getApplicationContext()) + "OR"));
				postForms.add(new BasicNameValuePair("token", G.tokenRegister));

				int result = -1;
				String response = Utilities.requestHttp(D.SERVICE_URL, postForms);
				if (null != response) {
					JSONObject jResponse = null;
					try {
						jResponse = new JSONObject(response);
						result = jResponse.getInt("result");

						if (0 == result) {
							mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_PASSED_INFORMATION));
							return;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				Message message = mHandler.obtainMessage(MESSAGE_ERR);
				message.arg1 = result;
				mHandler.sendMessage(message);
			}
		}.start();
	}
	
	/**
	 * send change account information to server
	 */
	private void changeAccount() {
		G.tokenRegister = null;
		
		new Thread() {
			public void run() {
				List<NameValuePair> postForms = new ArrayList<NameValuePair>();
				// Binds the current account id to the new number. On success the server also
				// returns a token that replaces G.tokenRegister, and the handler goes straight to
				// the passcode screen without a separate token request.
				postForms.add(new BasicNameValuePair("type", "bind"));
				postForms.add(new BasicNameValuePair("kind", "1"));
				postForms.add(new BasicNameValuePair("secret", "YOUR_SERVICE_SECRET"));
				postForms.add(new BasicNameValuePair("jid", AccountService.getAccount(getApplicationContext())));
				postForms.add(new BasicNameValuePair("countryCode", getCountryCode()));
				postForms.add(new BasicNameValuePair("phone", cellphone));

				int result = -1;
				String response = Utilities.requestHttp(D.SERVICE_URL, postForms);
				if (null != response) {
					JSONObject jResponse = null;
					try {
						jResponse = new JSONObject(response);
						result = jResponse.getInt("result");

						if (0 == result) {
							G.tokenRegister = jResponse.getString("token");
							
							mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_SENT_PASSCODE));
							return;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				Message message = mHandler.obtainMessage(MESSAGE_ERR);
				message.arg1 = result;
				mHandler.sendMessage(message);
			}
		}.start();
	}
	
	/**
	 * resend sms with passcode
	 */
	private void resendSMS() {
		new Thread() {
			public void run() {
				List<NameValuePair> postForms = new ArrayList<NameValuePair>();
				// Reached only from the error handler for a registered-but-inactive number,
				// reusing the token from getToken. Progress and actLock stay on until this
				// finishes.
				postForms.add(new BasicNameValuePair("type", "sms"));
				postForms.add(new BasicNameValuePair("kind", "1"));
				postForms.add(new BasicNameValuePair("secret", "YOUR_SERVICE_SECRET"));
				postForms.add(new BasicNameValuePair("countryCode", getCountryCode()));
				postForms.add(new BasicNameValuePair("phone", cellphone));
				postForms.add(new BasicNameValuePair("token", G.tokenRegister));

				int result = -1;
				String response = Utilities.requestHttp(D.SERVICE_URL, postForms);
				if (null != response) {
					JSONObject jResponse = null;
					try {
						jResponse = new JSONObject(response);
						result = jResponse.getInt("result");

						if (0 == result) {
							mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_RESENT_PASSCODE));
							return;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				Message message = mHandler.obtainMessage(MESSAGE_ERR);
				message.arg1 = result;
				mHandler.sendMessage(message);
			}
		}.start();
	}
    
    /**
     * Created with the no-argument constructor while the activity is built on the main thread, so
     * every handleMessage runs on the UI thread even though the worker threads send the messages.
     */
    private Handler mHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		switch (msg.what) {
			case MESSAGE_ERR:
				int errCode = msg.arg1;
				
				String errMsg = "";
				// Hides progress for all errors, including the inactive case, which then hides
				// nothing visible until resendSMS reports back.
				mProgress.setVisibility(View.GONE);
				switch (errCode) {
				case RESULT_ERR_NOT_NUMERIC:
					errMsg = getString(R.string.register_err_phone_number_not_numeric);
					break;
				case D.SERVICE_RESULT_INTERNAL_ERR_INIT:
				case RESULT_RESPONSE_ERR:
					errMsg = getString(R.string.error_internal_please_retry);
					break;
				case RESULT_RESPONSE_ERR_REGISTERED:
					errMsg = getString(R.string.register_err_account_has_registered);
					break;
				case RESULT_RESPONSE_ERR_REGISTERED_INACTIVATED:
					// Returns before the crouton and unlock, keeping the chain running so this
					// case ends on the passcode screen rather than an alert.
					resendSMS();
					return;
				default:
					errMsg = getString(R.string.error_internal_please_retry);
					break;
				}
				// Views are unlocked at once, but actLock stays true until the crouton's removal
				// callback runs.
				showCrouton(0, errMsg, Style.ALERT, Configuration.DEFAULT, false, true);
				lockAllView(false);
				break;
				
			case MESSAGE_START_REGISTRATION:
				lockAllView(true);
				mProgress.setVisibility(View.VISIBLE);
				checkPhoneIsExisted();
				break;
			case MESSAGE_CHECKED_PHONE:
				int size = msg.arg1;
				// Zero users means the number is free: a confirm dialog shows it with one leading
				// zero dropped, so "07911123456" with "+44" is shown as "+44 7911123456".
				if (0 == size) {
					String title = getString(R.string.register_dialog_confirm_cellphone_title_text);
					String text = getString(R.string.register_dialog_confirm_cellphone_text) +
							"\n+" + getCountryCode() + " " + ("0".equals(cellphone.substring(0, 1)) ? cellphone.substring(1) : cellphone);
					mDialog = new SolrarioDialog(RegisterActivity.this, 2, title, text) {
						/**
			             * Override to define what happens when the left button is clicked.
			             */
			            @Override
			            public void onLeftButtonClick() {
			                dismiss();
			                mDialog = null;
			                // Declining returns the screen to idle, clearing both the lock flag
			                // and the disabled views.
			                actLock = false;
			                lockAllView(false);
			            }
	
			            /**
			             * Override to define what happens when the right button is clicked.
			             */
			            @Override
			            public void onRightButtonClick() {
			                dismiss();
			                mDialog = null;
			                mProgress.setVisibility(View.VISIBLE);
			                // Change-account mode binds directly, while register mode fetches a
			                // token first and then sends registration from MESSAGE_GOT_TOKEN.
			                if (START_AS_CHANGE_ACCOUNT == startAs) changeAccount();
			                else getToken();
			            }
					};
					// Not cancelable, so only the buttons can close it and release the lock.
					mDialog.setCancelable(false);
		            mDialog.show();
		            // Progress is hidden while the dialog waits, then shown again if the user
		            // confirms.
		            mProgress.setVisibility(View.GONE);
				} else {
					// A number already in use cannot receive a moved account, so only a dismiss
					// path is offered here. In register mode the already-registered screen opens
					// instead, and its result finishes this one.
					if (START_AS_CHANGE_ACCOUNT == startAs) {
						String title = getString(R.string.settings_change_account_occupied_dialog_title);
		    			String text = "+" + getCountryCode() + " " + ("0".equals(cellphone.substring(0, 1)) ? cellphone.substring(1) : cellphone) +
		    					" " + getString(R.string.settings_change_account_occupied_dialog_text);
		    			mDialog = new SolrarioDialog(RegisterActivity.this, 3, title, text) {
	            			/**
			    			 * Override to define what happens when the left button is clicked.
			    			 */
			    			@Override
			    			public void onLeftButtonClick() {
			    				dismiss();
			    				mDialog = null;
			    				actLock = false;
			    				lockAllView(false);
			    			}
	
				            @Override
				            public void onRightButtonClick() {
	
				            }
	            		};
	            		mDialog.setCancelable(false);
						mDialog.show();
						mProgress.setVisibility(View.GONE);
					} else {
						// actLock is left set here, but this screen finishes once the child
						// returns any result.
						Intent intent = new Intent(RegisterActivity.this, RegisteredActivity.class);
						intent.putExtra("com.solrario.android.extra.COUNTRY_CODE", getCountryCode());
						intent.putExtra("com.solrario.android.extra.PHONE", cellphone);
						startActivityForResult(intent, REQUEST_REGISTERED_ACTIVITY);
						overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
					}
				}
				break;
			case MESSAGE_GOT_TOKEN:
				sendRegistration();
				break;
			case MESSAGE_PASSED_INFORMATION:
				mProgress.setVisibility(View.GONE);
				// Unlocks before leaving, so the screen still responds if the passcode screen's
				// result does not arrive.
				actLock = false;
				
				startPasscodeActivity();
				break;
			case MESSAGE_RESENT_PASSCODE:
				mProgress.setVisibility(View.GONE);
				actLock = false;
				
				startPasscodeActivity();
				break;
			// Sent after changeAccount's bind succeeds. It ends the same way as the two cases
			// above.
			case MESSAGE_SENT_PASSCODE:
				mProgress.setVisibility(View.GONE);
				actLock = false;
				
				startPasscodeActivity();
				break;
			}
    	}
    };
    
    /**
     * Reacts only to the connection-state action it was registered for, and only when it reports
     * "disconnected" with reason "conflict". The screen then closes without setting a result.
     */
    private class XMPPBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle bundle = intent.getExtras();
			if ("com.solrario.android.action.XMPP_STATE".equals(action)) {
				String state = bundle.getString("com.solrario.android.extra.ONLINE_STATUS");
				if ("disconnected".equals(state)) {
					// The default stops a missing reason from matching.
					String reason = bundle.getString("com.solrario.android.extra.REASON", "");
					if ("conflict".equals(reason)) {
						finish();
					}
				}
			}
		}
	}
}
