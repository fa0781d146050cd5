/*
 * Drives a phone-and-password login screen. It builds the form and a country-code spinner, checks
 * network connectivity when login is tapped, then asks AccountService to sign in and waits for
 * XMPP state and roster broadcasts. All UI work goes through mHandler, which gets messages from
 * onCreate, the connectivity listener and the broadcast receiver. actLock blocks repeated taps and
 * back navigation during an attempt; it is released when an error crouton is removed or a dialog
 * button is pressed. A delayed message shows a process-killing dialog unless something removes it
 * first, such as the roster arriving.
 */
package com.solrario.android.face;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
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
import com.solrario.android.service.AccountService;
import com.solrario.android.utility.ConnectionState;
import com.solrario.android.utility.CountryCode;
import com.solrario.android.utility.Utilities;
import com.solrario.android.view.SolrarioDialog;
import com.solrario.android.view.ProgressView;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.LifecycleCallback;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class LoginActivity extends SherlockFragmentActivity implements android.view.View.OnClickListener, TextWatcher{
	private final int MESSAGE_START_LOGIN = 0x00000901;
	private final int MESSAGE_FORCE_KILL_PROCESS = 0x00000902;
	private final int REQUEST_SETTINGS_ACTIVITY = 0x00000A01;
	/**
	 * 30 000 ms; the delay after a connected check before MESSAGE_FORCE_KILL_PROCESS fires.
	 */
	private final int TIMEOUT_DURATION = 1000 * 30;
	
	private ConnectionState mConnectionState = new ConnectionState();
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it only delivers while the activity
	 * exists.
	 */
	private XMPPBroadcastReceiver mXMPPBroadcastReceiver = new XMPPBroadcastReceiver();  

	private ArrayList<String> mCountries = null;
	private Spinner mSpinner = null;
	private EditText mEditTextCellphone = null;
	private EditText mEditTextPassword = null;
	private Button mButtonLogin = null;
	private TextView mTextViewAppendix = null;
	private TextView mTextViewResetAccount = null;
	private ProgressView mProgress = null;
	private SolrarioDialog mDialog = null;
	
	/**
	 * Snapshot of the account field, refreshed by afterTextChanged and read by
	 * MESSAGE_START_LOGIN.
	 */
	private String cellphone = "";
	private String password = "";
	public static final int EXTRA_START_FROM_WELCOME = 0x00000800;
	public static final int EXTRA_START_FROM_REGISTERED = 0x00000801;
	/**
	 * Chooses in initView whether the appendix and reset links get click listeners or are hidden.
	 */
	private int launchFrom = EXTRA_START_FROM_WELCOME;
	
	/**
	 * Counts down appendix taps: 3 → 2 → 1 → 0 on the third tap, which reveals the IP field; later
	 * taps go negative and never match zero again.
	 */
	private int imageClickCount = 3;
	/**
	 * True while a login attempt or its result is pending; back, home and repeated login taps are
	 * swallowed until it is cleared.
	 */
	private boolean actLock = false;
	/**
	 * Set once a login request has been sent; failure broadcasts are ignored while it is false, so
	 * a disconnect reported before any attempt shows no error.
	 */
	private boolean isPressed = false;
	/**
	 * Set when the timeout dialog could not be shown; onStart then retries it.
	 */
	private boolean isNeedToShowDialog = false;
	private EditText mEditTextIP = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Without the extra the screen behaves as if launched from the welcome flow.
    	launchFrom = getIntent().getExtras().getInt("com.solrario.android.extra.START_AS", EXTRA_START_FROM_WELCOME);

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.solrario.android.action.XMPP_STATE");
		filter.addAction("com.solrario.android.action.XMPP_ROSTER");
    	// Only senders holding this permission can deliver to the receiver.
    	registerReceiver(mXMPPBroadcastReceiver, filter, Manifest.permission.C2D_MESSAGE, null);

		// View setup is posted to the handler, so it runs on a later pass of the main loop rather
		// than inside onCreate.
		mHandler.sendMessage(mHandler.obtainMessage(D.MESSAGE_INITIATE_VIEW));
    }
    
	@Override
	protected void onStart() {
		super.onStart();
		if (isNeedToShowDialog) {
			// Re-posts the timeout dialog shortly after the activity becomes visible again.
			mHandler.sendEmptyMessageDelayed(MESSAGE_FORCE_KILL_PROCESS, 800);
			isNeedToShowDialog = false;
		}
	}

	@Override
	protected void onDestroy() {
		// Drops any pending timeout so the dialog is not built for a destroyed activity.
		mHandler.removeMessages(MESSAGE_FORCE_KILL_PROCESS);
		unregisterReceiver(mXMPPBroadcastReceiver);
		super.onDestroy();
	}
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(actLock) return true;
		
		switch(item.getItemId()){
		case android.R.id.home:
			finish();
			overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
			return true;
		}
		return false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(actLock) return true;
		
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:
			finish();
			overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_button:
			if(!actLock){
				actLock = true;
				mProgress.setVisibility(View.VISIBLE);
				mProgress.setHintText(getString(R.string.common_connecting)); 
				enabledAllViews(false);
				// The outcome arrives asynchronously in onCheckListener, which either starts the
				// login or reports no network.
				mConnectionState.checkNetWorkConnection(getApplicationContext(), onCheckListener);
			}
			break;
		case R.id.reset_account:
			// Hands the result back to the caller so it can start registration instead.
			setResult(WelcomeActivity.RESULT_START_REGISTER_FROM_LOGIN);
			finish();
			break;
		case R.id.appendix:
			// hidden switch: after enough taps, prefill a test password and reveal the server IP field
			imageClickCount--;
			if(imageClickCount == 0){
				mEditTextPassword.setText("password-placeholder");
				mEditTextIP.setVisibility(View.VISIBLE);
			}
			break;
		}
	}

	@Override 
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}
	
	@Override
	public void afterTextChanged(Editable s) {
		// Both fields are reread whatever field changed. When both are non-empty, dashes and
		// spaces are stripped, e.g. "0912-345 678" becomes "0912345678".
		cellphone = mEditTextCellphone.getText().toString();
		password = mEditTextPassword.getText().toString();
		if(cellphone.length() > 0 && password.length() > 0){
			cellphone = cellphone.replace("-", "");
			cellphone = cellphone.replace(" ", "");
			mButtonLogin.setEnabled(true); 
		}else {
			mButtonLogin.setEnabled(false);
		}
	}
	
	@Override
	public boolean bindService(Intent service, ServiceConnection conn, int flags) {
		// Starting the service before binding keeps it running after this activity unbinds.
		startService(service);
		return super.bindService(service, conn, flags);
	}
	
	private void initView() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Utilities.initLanguage(getApplicationContext(), dm);
		
		setTitle(R.string.login_title_text);
		setContentView(R.layout.login_activity);
		
		mEditTextCellphone = (EditText) findViewById(R.id.account_edittext);
		mEditTextPassword = (EditText) findViewById(R.id.password_edittext);
		mEditTextIP = (EditText) findViewById(R.id.ip_edittext);
		mButtonLogin = (Button) findViewById(R.id.login_button);
		mTextViewAppendix = (TextView) findViewById(R.id.appendix);
		mTextViewResetAccount = (TextView) findViewById(R.id.reset_account);
		mProgress = (ProgressView) findViewById(R.id.progress);
		mEditTextPassword.setTypeface(Typeface.DEFAULT);
		
		mButtonLogin.setOnClickListener(this);
		mEditTextCellphone.addTextChangedListener(this);
		mEditTextPassword.addTextChangedListener(this);
		// For launch values other than these two constants the links stay visible but have no
		// listeners.
		if(launchFrom == EXTRA_START_FROM_WELCOME){
			mTextViewAppendix.setOnClickListener(this);
			mTextViewResetAccount.setOnClickListener(this);
		}else if(launchFrom == EXTRA_START_FROM_REGISTERED){
			mTextViewAppendix.setVisibility(View.GONE);
			mTextViewResetAccount.setVisibility(View.GONE);
		}
		
		cellphone = AccountService.getPhone(this);
		if(cellphone != null && !"".equals(cellphone)){
			mEditTextCellphone.setText(cellphone);
		}
		// The field shows the current server address; MESSAGE_START_LOGIN writes its text back to
		// D.SERVER_IP.
		mEditTextIP.setText(D.SERVER_IP);

		initCountryCode();
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_bg));
	}
	
	private void initCountryCode() {
		Locale.setDefault(getResources().getConfiguration().locale);
		Locale[] locales = Locale.getAvailableLocales();
		CountryCode countryCode = new CountryCode(this);
		String defaultCountry = "";
		// Code lookup order: stored account value, then SIM, then network, then a fixed fallback.
		String currentCountryCode = AccountService.getCountryCode(getApplicationContext());
		if(currentCountryCode == null || "".equals(currentCountryCode)){
			if( (currentCountryCode = countryCode.getCurrentSimCountryCode()) == null || "".equals(currentCountryCode) ){
				if( (currentCountryCode = countryCode.getCurrentNetworkCountryCode()) == null || "".equals(currentCountryCode) ){
					currentCountryCode = "886";
				}
			}
		}
		mCountries = new ArrayList<String>(); 
		for (Locale locale : locales) {
			String country = null;
			String variant = null;
			try {
				country = locale.getCountry(); 
				variant = locale.getVariant();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Tries the locale's country first and its variant second; locales that map through
			// neither are left out.
			String countryId = countryCode.getCountryCode(country);
			if(countryId == null || "".equals(countryId)){
				countryId = countryCode.getCountryCode(variant);
				if(countryId == null || "".equals(countryId)){
					continue;
				}
			}
			boolean matchCountryCode = countryId.equals(currentCountryCode);
			// Entries read "+<code> <name>", e.g. id "1" with display name "Canada" gives "+1
			// Canada"; getCountryCode relies on this format.
			country = "+"+countryId+" "+locale.getDisplayCountry();
			// Many locales share one country, so identical entries are added once.
			if(country.length()>0 && !mCountries.contains(country)){
				mCountries.add(country);
				if(matchCountryCode) defaultCountry = country;
			}
		}
		
		final String FILTER = ",";
		String[] missedCountryCodes = getResources().getStringArray(R.array.MissedCountryCodes);
		for (String elements : missedCountryCodes) {
			// Each resource item is "<key>,<name>"; the key goes through the same code lookup and
			// the name is used as the label.
			String[] strs = elements.split(FILTER);
			String countryId = countryCode.getCountryCode(strs[0]);
			if(countryId == null || "".equals(countryId)) continue;
			boolean matchCountryCode = countryId.equals(currentCountryCode);
			String country = "+"+countryId+" "+strs[1];
			if(country.length()>0 && !mCountries.contains(country)){
				mCountries.add(country);
				if(matchCountryCode) defaultCountry = country;
			}
		}
		
		// Sorting is by text, so codes order lexically: "+1 …" precedes "+20 …", which precedes
		// "+3 …".
		Collections.sort(mCountries, String.CASE_INSENSITIVE_ORDER);
		mSpinner = (Spinner)findViewById(R.id.countries_spinner);
		ArrayAdapter<String> simpleAdapter = new ArrayAdapter<String>(this, 
				android.R.layout.simple_spinner_dropdown_item, mCountries);
		mSpinner.setAdapter(simpleAdapter);
		// The selection is looked up after sorting, so the index matches the sorted list; with no
		// match the spinner keeps its first entry.
		if(!"".equals(defaultCountry)) mSpinner.setSelection(mCountries.indexOf(defaultCountry), true);
		
	}
	
	private void enabledAllViews(boolean enabled) {
		mSpinner.setEnabled(enabled);
		mEditTextCellphone.setEnabled(enabled);
		mEditTextPassword.setEnabled(enabled);
		mButtonLogin.setEnabled(enabled);
		mTextViewResetAccount.setEnabled(enabled);
		mTextViewAppendix.setEnabled(enabled);
	}
	
	/**
	 * With isNotGroup true the crouton attaches to the activity, otherwise to the viewGroupId
	 * container; every call here passes true.
	 */
	private void showCrouton(int viewGroupId, String msg, Style style, Configuration configuration, Boolean isStartTimeOut, Boolean isNotGroup) {
		final Crouton crouton ; 
		if(isNotGroup){
			crouton = Crouton.makeText(LoginActivity.this, msg, style)
			.setConfiguration(configuration);
		}else{
			crouton = Crouton.makeText(LoginActivity.this, msg, style, viewGroupId)
			.setConfiguration(configuration);
		}
		crouton.setLifecycleCallback(new LifecycleCallback() { 
			@Override
			public void onRemoved() {
				// Removing the crouton is what unlocks the screen after an error message.
				actLock = false;	
			}
			@Override
			public void onDisplayed() {}
		});
		crouton.show();
	}
	
	private String getCountryCode() {
		String result = mSpinner.getSelectedItem().toString();
		// For "+33 France", '+' is at 0 and the first space at 3, so substring(1, 3) returns "33".
		return result.substring(result.indexOf("+")+1, result.indexOf(" ")); 
	}
	
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) { 
			case D.MESSAGE_INITIATE_VIEW:
				initView();
				break;
			case D.MESSAGE_FINISH_ACTIVITY:
				finish();
				break;
			case D.MESSAGE_ACCOUNT_SIGNED_IN:
				mProgress.setHintText(getString(R.string.login_hint_fetching_friends_info));
				break;
			case D.MESSAGE_ACCOUNT_GOT_ROSTER:
				// A received roster means success, so the pending timeout is cancelled before
				// returning RESULT_OK.
				removeMessages(MESSAGE_FORCE_KILL_PROCESS);
				isNeedToShowDialog = false;
				mProgress.setVisibility(View.GONE);
				setResult(RESULT_OK); 
				finish();
				break;
				
			case D.MESSAGE_ACCOUNT_SIGN_IN_UNSUCCESSFULLY:
				// Failures before a login was actually sent are ignored and leave the timeout
				// pending.
				if(!isPressed) break;
				mHandler.removeMessages(MESSAGE_FORCE_KILL_PROCESS);
				mProgress.setVisibility(View.GONE);
				enabledAllViews(true);
				String reason = getString(R.string.login_error_login_unsuccessfully);
			    
			    // This exact server reason text gets the dedicated authentication message; any
			    // other reason gets the generic one.
			    if("Legacy client authentication failed.".equals(msg.obj)){
			    	reason = getString(R.string.login_error_login_authentication_fail);
			    }
				showCrouton(0, reason, Style.ALERT, Configuration.DEFAULT, false, true);
				isPressed = false;
				break;
				
			case MESSAGE_START_LOGIN:
				if(!"".equals(cellphone)){
					if(!"".equals(password)){
						mProgress.setVisibility(View.VISIBLE);
						mProgress.setHintText(getString(R.string.common_connecting));
						enabledAllViews(false);
						// The IP field is copied into the shared server address before each login.
						D.SERVER_IP = mEditTextIP.getText().toString();
						// An all-digit account is sent with the selected country code; anything
						// else is sent as typed and saved as the stored phone.
						if(Utilities.isNumeric(cellphone)){
							AccountService.login(getApplicationContext(), getCountryCode(), cellphone, password);
						}else{
							AccountService.login(getApplicationContext(), cellphone, password);
							AccountService.setPhone(getApplicationContext(), cellphone);
						}
						isPressed = true;
					} else {
						// Nothing was sent on this path, so the timeout posted with this message
						// is removed; actLock clears when the crouton goes away.
						final String cellphone = getResources().getString(R.string.login_password_crouton_empty_text);
						showCrouton(0, cellphone, Style.ALERT, Configuration.DEFAULT, false, true);
						mHandler.removeMessages(MESSAGE_FORCE_KILL_PROCESS);
					}
				}else{
					final String cellphone = getResources().getString(R.string.login_account_crouton_empty_text);
					showCrouton(0, cellphone, Style.ALERT, Configuration.DEFAULT, false, true);
					mHandler.removeMessages(MESSAGE_FORCE_KILL_PROCESS);
				}
				break;
				
			case MESSAGE_FORCE_KILL_PROCESS:
				try {
					// If building or showing the dialog throws, the flag makes onStart retry it.
					mDialog = new SolrarioDialog(LoginActivity.this, 3, 
							getString(R.string.common_dialog_disconnected_title), 
							getString(R.string.common_dialog_network_back_quality)) {
						@Override
						public void onRightButtonClick() {}
						@Override
						public void onLeftButtonClick() {
							this.dismiss();
							mDialog = null;
							actLock = false;
							// The only way out of this dialog is ending the whole process.
							android.os.Process.killProcess(android.os.Process.myPid());
						}
					};
					mDialog.setCancelable(false);
					mDialog.show();
				} catch (Exception e) {
					isNeedToShowDialog = true;
				}
				mProgress.setVisibility(View.GONE);
				break;
				
			case D.MESSAGE_NETWORK_DISCONNECTED:
				// Both buttons dismiss, unlock and re-enable the form; the left one also opens
				// system settings.
				mDialog = new SolrarioDialog(LoginActivity.this, 0, 
						getString(R.string.common_dialog_disconnected_title), 
						getString(R.string.common_dialog_disconnected_desc),
						getString(R.string.common_settings),
						getString(R.string.common_ok)) {
					@Override
					public void onLeftButtonClick() {
						this.dismiss();
						mDialog = null;
						actLock = false;
						startActivityForResult(new Intent(android.provider.Settings.ACTION_SETTINGS), REQUEST_SETTINGS_ACTIVITY);
						enabledAllViews(true);
					}
					@Override
					public void onRightButtonClick() {
						this.dismiss();
						mDialog = null;
						actLock = false;
						enabledAllViews(true);
					}
				};
				mDialog.setCancelable(false);
				mDialog.show();
				mProgress.setVisibility(View.GONE);
				break;
				
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};
	
	private class XMPPBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String sAction = intent.getAction();
			Bundle bundle = intent.getExtras();
			// Broadcasts without extras are dropped.
			if(bundle == null) return;
			
			if ("com.solrario.android.action.XMPP_STATE".equals(sAction)) {
				String connectionState = bundle.getString("com.solrario.android.extra.ONLINE_STATUS");
				if ("disconnected".equals(connectionState)) {
					// The server's reason string travels as msg.obj and is matched in the failure
					// case.
					mHandler.sendMessage(mHandler.obtainMessage(D.MESSAGE_ACCOUNT_SIGN_IN_UNSUCCESSFULLY, 
								bundle.getString("com.solrario.android.extra.REASON")));
				} else if ("connected".equals(connectionState)) {
					mHandler.sendMessage(mHandler.obtainMessage(D.MESSAGE_ACCOUNT_SIGNED_IN));
				} 
			}else if("com.solrario.android.action.XMPP_ROSTER".equals(sAction)){
				mHandler.sendMessage(mHandler.obtainMessage(D.MESSAGE_ACCOUNT_GOT_ROSTER));
			}
		}
	}
	
	private ConnectionState.OnCheckListener onCheckListener = new ConnectionState.OnCheckListener() {
		@Override
		public void onCheckedConnection(boolean isConnected) {
			try {
				if(isConnected){
					mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_START_LOGIN));
					// The login message and its timeout are posted together, so the timeout must
					// be removed by a later result or it fires after 30 seconds.
					mHandler.sendEmptyMessageDelayed(MESSAGE_FORCE_KILL_PROCESS, TIMEOUT_DURATION);
				}else{
					mHandler.sendMessage(mHandler.obtainMessage(D.MESSAGE_NETWORK_DISCONNECTED));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}
