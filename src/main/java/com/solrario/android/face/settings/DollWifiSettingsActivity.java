/*
 * Reads and writes the Wi-Fi settings of three slots on a remote peer whose id comes from the
 * launching intent. initView builds three identical rows, locks every control behind a progress
 * view and sends a get request; GetWifiSettingsBroadcastReceiver fills the rows from the reply and
 * unlocks them. OK runs checkToSet, which packs the rows into one command and asks for
 * confirmation. mHandler then sends the command on a worker thread and schedules a timeout error
 * dialog. A set acknowledgement cancels that timeout and closes the screen. A separate receiver
 * closes the screen when the connection drops with reason "conflict".
 */
package com.solrario.android.face.settings;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.solrario.android.Manifest;
import com.solrario.android.R;
import com.solrario.android.service.SolrarioService;
import com.solrario.android.utility.Log;
import com.solrario.android.utility.Utilities;
import com.solrario.android.view.SolrarioDialog;
import com.solrario.android.view.ProgressView;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class DollWifiSettingsActivity extends SherlockFragmentActivity implements
        TextWatcher {
	private Button mBtnOK, mBtnCancel;
	private ViewGroup mContainer;
	private ProgressView mProgress;
	/**
	 * Exactly three inflated rows, index 0 to 2, in the same order they are added to mContainer;
	 * the receiver and checkToSet address slots by these indexes.
	 */
	private ArrayList<View> mWifiSetting;
	/**
	 * What codes for mHandler; arg1 and arg2 of MESSAGE_SHOW_ERR_DIALOG carry string resource ids.
	 */
	private final int MESSAGE_SHOW_ERR_DIALOG = 2305;
	private final int MESSAGE_SEND_COMMAND = 2306;
	private final int MESSAGE_SHOW_PROGRESS = 2307;
	/**
	 * Milliseconds to wait for a set acknowledgement before the no-ack error dialog appears.
	 */
	private final int CHECK_TIMEOUT_DURATION = 30000;
	private String mJID = "";
	private String[] mTitles, mSecurities;
	private SolrarioDialog mDialog = null;
	private String mCommand = "";
	/**
	 * Becomes true only after the worker thread has sent the set command; set acknowledgements
	 * that arrive earlier are ignored.
	 */
	private boolean isSent = false;
	/**
	 * mReceiver is registered only between onResume and onPause, while mXMPPBroadcastReceiver
	 * lives from onCreate to onDestroy.
	 */
	private GetWifiSettingsBroadcastReceiver mReceiver = new GetWifiSettingsBroadcastReceiver();
	private XMPPBroadcastReceiver mXMPPBroadcastReceiver = new XMPPBroadcastReceiver();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = this.getIntent();
		if (null != intent) {
			mJID = intent
					.getStringExtra("com.solrario.android.extra.JID");
		}
		initView();

		IntentFilter disconnectedFilter = new IntentFilter();
		disconnectedFilter
				.addAction("com.solrario.android.action.XMPP_STATE");
		// Passing C2D_MESSAGE as the broadcast permission means only senders holding that
		// permission reach this receiver.
		registerReceiver(mXMPPBroadcastReceiver, disconnectedFilter, Manifest.permission.C2D_MESSAGE, null);
	}

	@Override
	protected void onPause() {
		unregisterReceiver(mReceiver);
		super.onPause();
	}

	@Override
	protected void onResume() {
		IntentFilter updateFilter = new IntentFilter();
		updateFilter.addAction("com.solrario.android.action.XMPP_WIFISETTINGS_GET");
		updateFilter.addAction("com.solrario.android.action.XMPP_WIFISETTINGS_SET");
		registerReceiver(mReceiver, updateFilter, Manifest.permission.C2D_MESSAGE, null);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mXMPPBroadcastReceiver);
		// Drops any pending timeout message so no error dialog is built after the activity is
		// gone.
		mHandler.removeMessages(MESSAGE_SHOW_ERR_DIALOG);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
			return true;
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Created on the main thread, so every case here runs there and may touch views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_SHOW_ERR_DIALOG:
				String _title = getString(msg.arg1);
				String _desc = getString(msg.arg2);
				mDialog = new SolrarioDialog(DollWifiSettingsActivity.this,
						3, _title, _desc) {

					@Override
					public void onLeftButtonClick() {
						dismiss();
						mDialog = null;
						// Closing the error dialog hides the progress and re-enables OK so the
						// user can try sending again.
						mProgress.setVisibility(View.GONE);
						mBtnOK.setEnabled(true);
					}

					@Override
					public void onRightButtonClick() {
					}
				};
				mDialog.setCancelable(false);
				mDialog.show();
				break;
			case MESSAGE_SEND_COMMAND:
				mCommand = (String) msg.obj;
				// OK stays disabled while a send is pending, so a second command cannot be queued
				// until the error dialog is dismissed or the screen closes.
				mBtnOK.setEnabled(false);
				Log.e("DebugTag", "mCommand length=" + mCommand.length());
				// message_send runs off the main thread; the view change it needs is posted back
				// through the handler at the end.
				Thread send = new Thread(new Runnable() {

					@Override
					public void run() {
						SolrarioService.message_send(mJID + "@chat-host.example", mCommand);
						// Set before the timeout is posted, so an acknowledgement arriving right
						// after the send is already accepted.
						isSent = true;
						// Report a timeout if no acknowledgement arrives in time
						Message message = mHandler
								.obtainMessage(MESSAGE_SHOW_ERR_DIALOG);
						message.arg1 = R.string.settings_doll_setting_wifi_illegal_title;
						message.arg2 = R.string.settings_doll_setting_wifi_illegal_desc_no_ack;
						// Fires 30000 ms later unless the SET branch of the receiver or onDestroy
						// removes it first.
						mHandler.sendMessageDelayed(message,
								CHECK_TIMEOUT_DURATION);
						mHandler.sendEmptyMessage(MESSAGE_SHOW_PROGRESS);
					}
				});
				send.start();
				break;
			case MESSAGE_SHOW_PROGRESS:
				mProgress.setVisibility(View.VISIBLE);
				mProgress.setHintText(getString(R.string.settings_dialog_confirm_progress_title));
				break;
			}
		}
	};

	private class GetWifiSettingsBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle bundle = intent.getExtras();
			if ("com.solrario.android.action.XMPP_WIFISETTINGS_GET".equals(action)) {
				String[] values = (bundle == null) ? null : bundle
						.getStringArray("com.solrario.android.extra.VALUE");
				// Replies with fewer than three non-null values are dropped, leaving the progress
				// visible and every control disabled.
				if (values == null || values.length < 3 || values[0] == null
						|| values[1] == null || values[2] == null) {
					return;
				}
				mProgress.setVisibility(View.GONE);
				disableEnableControls(true, mContainer);
				disableEnableControls(true,
						(ViewGroup) findViewById(R.id.buttons_layout));
				String ssids[] = new String[3];
				String passwords[] = new String[3];
				String securities[] = new String[3];
				// Two reply formats: if any value contains ":*:_W:", each value is split on it
				// into at most three parts, e.g. "home:*:_W:!:*:_W:office" gives home, !, office;
				// otherwise each is split on ":" with no limit.
				if (values[0].contains(":*:_W:") || values[1].contains(":*:_W:") || values[2].contains(":*:_W:")) {
					ssids = values[0].split(Pattern.quote(":*:_W:"), 3);
					passwords = values[1].split(Pattern.quote(":*:_W:"), 3);
					securities = values[2].split(Pattern.quote(":*:_W:"), 3);
					Log.e("DebugTag", "ssids[0]=" +fieldAt(ssids, 0));
					Log.e("DebugTag", "ssids[1]=" +fieldAt(ssids, 1));
					Log.e("DebugTag", "ssids[2]=" +fieldAt(ssids, 2));
					Log.e("DebugTag", "securities[0]=" +fieldAt(securities, 0));
					Log.e("DebugTag", "securities[1]=" +fieldAt(securities, 1));
					Log.e("DebugTag", "securities[2]=" +fieldAt(securities, 2));
				} else {
					ssids = values[0].split(":");
					passwords = values[1].split(":");
					securities = values[2].split(":");
				}
				// Only as many parts as there are rows are used; fieldAt turns a missing part into
				// "!", and "!" is shown as an empty field, matching how checkToSet encodes empty
				// values.
				for (int i = 0; i < mWifiSetting.size(); i++) {
					String ssid = fieldAt(ssids, i);
					String password = fieldAt(passwords, i);
					((TextView) mWifiSetting.get(i).findViewById(
							R.id.wifi_ssid))
							.setText(("!".equals(ssid)) ? "" : ssid);
					((TextView) mWifiSetting.get(i).findViewById(
							R.id.wifi_password))
							.setText(("!".equals(password)) ? "" : password);
				}
			} else if ("com.solrario.android.action.XMPP_WIFISETTINGS_SET".equals(action)) {
				// An acknowledgement counts only after this screen sent a command; it cancels the
				// timeout dialog and closes the screen.
				if (isSent == true) {
					mHandler.removeMessages(MESSAGE_SHOW_ERR_DIALOG);
					mProgress.setVisibility(View.GONE);
					finish();
					overridePendingTransition(R.anim.fadein_right,
							R.anim.fadeout_right);
				}
			}
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Listens only to the first row's SSID, so this toggles OK from that field alone; the
		// other rows never change the button.
		if (s != null && s.toString().length() > 0)
			mBtnOK.setEnabled(true);
		else
			mBtnOK.setEnabled(false);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Returns "!" for a null array, an index past its end or a null element, the same placeholder
	 * used for empty values.
	 */
	private static String fieldAt(String[] fields, int i) {
		return (fields != null && i < fields.length && fields[i] != null) ? fields[i] : "!";
	}

	/**
	 * Recursive, so nested groups are reached too; vg itself keeps its own enabled state.
	 */
	private void disableEnableControls(boolean enable, ViewGroup vg) {
		for (int i = 0; i < vg.getChildCount(); i++) {
			View child = vg.getChildAt(i);
			child.setEnabled(enable);
			if (child instanceof ViewGroup) {
				disableEnableControls(enable, (ViewGroup) child);
			}
		}
	}

	private void initView() {

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Utilities.initLanguage(getApplicationContext(), dm);

		setTitle(R.string.settings_doll_setting_wifisettings);
		setContentView(R.layout.doll_wifi_setting);
		mWifiSetting = new ArrayList<View>();
		mBtnOK = (Button) findViewById(R.id.ok);
		mBtnOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				checkToSet();
			}
		});
		mBtnCancel = (Button) findViewById(R.id.cancel);
		mBtnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.fadein_right,
						R.anim.fadeout_right);
			}
		});
		ArrayList<String> mSecurityTyp = new ArrayList<String>();

		mSecurities = getResources().getStringArray(R.array.wifi_secure_type);
		for (String type : mSecurities) {
			mSecurityTyp.add(type);
		}

		mContainer = (ViewGroup) findViewById(R.id.indicator_layout);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated with attachToRoot false so the rows can be kept in mWifiSetting first and added
		// to mContainer afterwards.
		mWifiSetting.add(inflater.inflate(
				R.layout.doll_wifi_settings_item, mContainer, false));
		mWifiSetting.add(inflater.inflate(
				R.layout.doll_wifi_settings_item, mContainer, false));
		mWifiSetting.add(inflater.inflate(
				R.layout.doll_wifi_settings_item, mContainer, false));
		mTitles = getResources().getStringArray(R.array.doll_wifi_setting_items);
		((TextView) mWifiSetting.get(0).findViewById(R.id.ssid_number))
				.setText(mTitles[0]);
		((TextView) mWifiSetting.get(1).findViewById(R.id.ssid_number))
				.setText(mTitles[1]);
		((TextView) mWifiSetting.get(2).findViewById(R.id.ssid_number))
				.setText(mTitles[2]);
		((TextView) mWifiSetting.get(0).findViewById(R.id.wifi_ssid)).addTextChangedListener(this);
		mContainer.addView(mWifiSetting.get(0));
		mContainer.addView(mWifiSetting.get(1));
		mContainer.addView(mWifiSetting.get(2));


		mProgress = (ProgressView) findViewById(R.id.progress);
		mProgress.setHintText(getString(R.string.settings_doll_setting_not_obtained));
		mProgress.setVisibility(View.VISIBLE);
		// Everything stays disabled with the "not obtained" hint until a complete get reply
		// arrives in the receiver.
		disableEnableControls(false, mContainer);
		disableEnableControls(false,
				(ViewGroup) findViewById(R.id.buttons_layout));
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.actionbar_bg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		// Sent on the main thread; the reply is handled by the GET branch of mReceiver, which is
		// registered in onResume.
		SolrarioService.message_send(mJID + "@chat-host.example",
				"*remote-getwifisetting");
	}

	private void checkToSet() {
		String SSID1 = ((TextView) mWifiSetting.get(0).findViewById(R.id.wifi_ssid)).getText().toString();
		String SSID2 = ((TextView) mWifiSetting.get(1).findViewById(R.id.wifi_ssid)).getText().toString();
		String SSID3 = ((TextView) mWifiSetting.get(2).findViewById(R.id.wifi_ssid)).getText().toString();
		String PASSWORD1 = ((TextView) mWifiSetting.get(0).findViewById(R.id.wifi_password)).getText().toString();
		String PASSWORD2 = ((TextView) mWifiSetting.get(1).findViewById(R.id.wifi_password)).getText().toString();
		String PASSWORD3 = ((TextView) mWifiSetting.get(2).findViewById(R.id.wifi_password)).getText().toString();
		// A slot's security value is 3 when both its SSID and password are non-empty, otherwise 0;
		// the same number indexes mSecurities for the confirmation text.
		int SECURITY1=0, SECURITY2=0, SECURITY3=0;
		if(!"".equals(SSID1) && !"".equals(PASSWORD1)) {
			SECURITY1 = 3;
		}
		if(!"".equals(SSID2) && !"".equals(PASSWORD2)) {
			SECURITY2 = 3;
		}
		if(!"".equals(SSID3) && !"".equals(PASSWORD3)) {
			SECURITY3 = 3;
		}
		// Fields are joined with ":*:_W:"; empty values are sent as "!"
		String SSID = ("".equals(SSID1) ? "!":SSID1)+":*:_W:"+("".equals(SSID2) ? "!":SSID2)+":*:_W:"+("".equals(SSID3) ? "!":SSID3);
		String PASSWORD = ("".equals(PASSWORD1) ? "!":PASSWORD1)+":*:_W:"+("".equals(PASSWORD2) ? "!":PASSWORD2)+":*:_W:"+("".equals(PASSWORD3) ? "!":PASSWORD3);
		String SECURITY = SECURITY1+":*:_W:"+SECURITY2+":*:_W:"+SECURITY3;
		// Example: SSIDs home, empty, empty and passwords pw, empty, empty give
		// "*remote-setwifisetting#home:*:_W:!:*:_W:!#*#_W#pw:*:_W:!:*:_W:!#*#_W#3:*:_W:0:*:_W:0".
		final String command = "*remote-setwifisetting#"+SSID+"#*#_W#"+PASSWORD+"#*#_W#"+SECURITY;
		String template = getString(R.string.settings_doll_setting_wifi_confirmation);
		String ssid_title = getString(R.string.settings_doll_setting_wifi_ssid_field);
		String password_title = getString(R.string.settings_doll_setting_wifi_password_field);
		String unset = getString(R.string.common_unset);

		// A slot with an empty SSID shows the unset string; any other slot shows its SSID,
		// security label and password under its title.
		String message = String.format(template, 
				mTitles[0]+"\n"+("".equals(SSID1) ? unset : ssid_title+SSID1+"\n"+mSecurities[SECURITY1]+"\n"+password_title+PASSWORD1)
				+"\n\n"
				+mTitles[1]+"\n"+("".equals(SSID2) ? unset : ssid_title+SSID2+"\n"+mSecurities[SECURITY2]+"\n"+password_title+PASSWORD2)
				+"\n\n"
				+mTitles[2]+"\n"+("".equals(SSID3) ? unset : ssid_title+SSID3+"\n"+mSecurities[SECURITY3]+"\n"+password_title+PASSWORD3));

		// The right button closes the dialog and hands the finished command to mHandler; the left
		// button only closes it, and nothing is sent.
		mDialog = new SolrarioDialog(this,2,getString(R.string.doll_adding_process_wifi_setting_title_text),message) {
			@Override
			public void onRightButtonClick() {
				dismiss();
				mDialog = null ;
				mHandler.sendMessage(mHandler.obtainMessage(
						MESSAGE_SEND_COMMAND, command));
			}

			@Override
			public void onLeftButtonClick() {
				dismiss();
				mDialog = null ;
			}
		};
		// Not cancelable, so the dialog closes only through one of its buttons.
		mDialog.setCancelable(false);
		mDialog.show();
	}

	/**
	 * Finishes the screen only for a disconnect whose reason is "conflict"; other states and
	 * reasons are ignored.
	 */
	private class XMPPBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle extras = intent.getExtras();
			if ("com.solrario.android.action.XMPP_STATE".equals(action)) {
				String online_status = extras
						.getString("com.solrario.android.extra.ONLINE_STATUS");
				if ("disconnected".equals(online_status)) {
					String reason = extras
							.getString("com.solrario.android.extra.REASON",
									"");
					if ("conflict".equals(reason)) {
						finish();
					}
				}
			}
		}

	}
}
