/*
 * Shows the result of the doll-adding flow, using the outcome and JID passed in the intent. On
 * success, Right asks SolrarioService through its Messenger to send a roster request. It then
 * waits up to ten seconds for an XMPP_VCARD broadcast carrying the same JID; a match goes through
 * mHandler to open DollSettingsActivity, while the timeout drops the doll connection and closes.
 * On failure, Left cancels and Right restarts the flow at step one. Both services are bound in
 * onCreate and released in onDestroy, and a disconnect broadcast with reason "conflict" closes the
 * screen.
 */
package com.solrario.android.face.doll;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.solrario.android.Manifest;
import com.solrario.android.R;
import com.solrario.android.data.D;
import com.solrario.android.face.settings.DollSettingsActivity;
import com.solrario.android.service.SolrarioService;
import com.solrario.android.service.WiFiService;
import com.solrario.android.utility.Utilities;
import com.solrario.android.view.ProgressView;

public class DollAddingProcess3Activity extends SherlockFragmentActivity implements View.OnClickListener {
	/**
	 * Codes for mHandler: the receiver posts the editing message, and onClick posts the timeout
	 * with a delay of 10 * 1000 = 10000 ms.
	 */
	private final int MESSAGE_START_DOLL_EDITING = 0x901;
	private final int MESSAGE_TIMEOUT = 0x902;
	private final int TIMEOUT_DURATION = 10 * 1000;
	private LinearLayout topLayout = null;
	private ImageView steps = null;
	private Button btnLeft = null;
	private Button btnRight = null;
	private View line = null;
	private ProgressView progress = null;

	/**
	 * Registered in onCreate and unregistered in onDestroy, so it listens for the whole life of
	 * the activity.
	 */
	private XMPPBroadcastReceiver mXMPPBroadcastReceiver = new XMPPBroadcastReceiver();
	private ServiceConnection mWiFiServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// mWiFiService stays null until this callback runs, which is why every caller checks
			// it before use.
			WiFiService.ServiceBinder serviceBinder = (WiFiService.ServiceBinder) binder;
			mWiFiService = serviceBinder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			unbindService(this);
		}
	};
	private ServiceConnection mSolrarioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			SolrarioService.ServiceBinder serviceBinder = (SolrarioService.ServiceBinder) binder;
			// This messenger carries the roster request sent when Right is pressed on the success
			// screen.
			mSolrarioMessemger = serviceBinder.getMessenger();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			unbindService(this);
			mSolrarioMessemger = null;
		}
	};
	private Messenger mSolrarioMessemger = null;
	private WiFiService mWiFiService = null;
	private String mJid = "";
	private boolean isSuccess = false;
	private boolean actLock = false;

	// Called when the activity is first created.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// A missing extra defaults to false, so the failure screen is shown.
		isSuccess = intent.getBooleanExtra("com.solrario.android.extra.ADDING_DOLL_RESULT", false);
		// Can be null when the extra is absent; the vCard check in the receiver guards against
		// null and empty values.
		mJid = intent.getStringExtra("com.solrario.android.extra.JID");
		initView();
		// Keeps the display awake while the user waits for the result or the vCard.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Start and bind the WiFi service.
		Intent serviceIntent = new Intent(this, WiFiService.class);
		// WiFiService is started before binding because a bind with flags 0 does not create the
		// service.
		startService(serviceIntent);
		bindService(serviceIntent, mWiFiServiceConnection, 0);

		Intent solrarioServiceIntent = new Intent(this, SolrarioService.class);
		// With flags 0 this connects only if SolrarioService is already running. Until then
		// mSolrarioMessemger stays null.
		bindService(solrarioServiceIntent, mSolrarioServiceConnection, 0);

		// configure XMPP broadcast receiver.
		IntentFilter xmppBroadcastFilter = new IntentFilter();
		xmppBroadcastFilter.addAction("com.solrario.android.action.XMPP_STATE");
		xmppBroadcastFilter.addAction("com.solrario.android.action.XMPP_VCARD");
		// Broadcasts are delivered here only from senders that hold the C2D_MESSAGE permission.
		registerReceiver(mXMPPBroadcastReceiver, xmppBroadcastFilter, Manifest.permission.C2D_MESSAGE, null);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mXMPPBroadcastReceiver);

		// Each connection is set to null after unbinding, so it cannot be unbound a second time.
		if (mWiFiServiceConnection != null) {
			unbindService(mWiFiServiceConnection);
			mWiFiServiceConnection = null;
			mWiFiService = null;
		}

		if (mSolrarioServiceConnection != null) {
			unbindService(mSolrarioServiceConnection);
			mSolrarioServiceConnection = null;
			mSolrarioMessemger = null;
		}

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Don't handle the key event when the activity is locked.
		if (actLock == true)
			return true;
		// Back returns the WiFi service to recovery state but, unlike Left, keeps the doll
		// connection.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (mWiFiService != null) {
				mWiFiService.setRecoveryState();
			}
			finish();
			overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Left appears only on the failure screen; it drops the doll connection before leaving.
		case R.id.left:
			if (mWiFiService != null) {
				mWiFiService.removeDollConnection();
				mWiFiService.setRecoveryState();
			}
			finish();
			overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
			break;
		case R.id.right:
			if (isSuccess) {
				progress.setHintText(getString(R.string.doll_adding_hint_fetch_doll_vcard));
				progress.setVisibility(View.VISIBLE);
				// The timeout is armed before the request is sent, so the screen still closes if
				// no matching vCard ever arrives.
				mHandler.sendEmptyMessageDelayed(MESSAGE_TIMEOUT, TIMEOUT_DURATION);
				Message msg = new Message();
				// The reply is expected as an XMPP_VCARD broadcast handled by
				// XMPPBroadcastReceiver.
				msg.what = D.MESSAGE_CLIENT_SEND_ROSTER_REQUEST;
				try {
					mSolrarioMessemger.send(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				if (mWiFiService != null) {
					mWiFiService.removeDollConnection();
				}
				// On failure the flow restarts at step one; finish() removes this screen from the
				// back stack.
				Intent intent = new Intent(this, DollAddingProcess1SCActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
				finish();
			}
		default:
			break;
		}
	}

	/**
	 * Created when the activity is instantiated on the main thread, so both messages are handled
	 * on the UI thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_START_DOLL_EDITING:
				// Cancels the pending timeout so it cannot drop the doll connection after the
				// editing screen has opened.
				removeMessages(MESSAGE_TIMEOUT);
				startActivity((Intent) msg.obj);
				overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
				finish();
				break;
			case MESSAGE_TIMEOUT:
				// The timeout path matches the Left button: drop the connection, restore recovery
				// state, and close.
				if (mWiFiService != null) {
					mWiFiService.removeDollConnection();
					mWiFiService.setRecoveryState();
				}
				finish();
				overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
				break;
			default:
				break;
			}
		}
	};

	private void initView() {
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The language is set up from the display metrics before the layout is inflated.
		Utilities.initLanguage(getApplicationContext(), metrics);
		this.setContentView(R.layout.doll_adding_activity);
		topLayout = (LinearLayout) findViewById(R.id.top_layout);
		steps = (ImageView) findViewById(R.id.steps);
		btnLeft = (Button) findViewById(R.id.left);
		btnRight = (Button) findViewById(R.id.right);
		line = findViewById(R.id.middle_line);
		progress = (ProgressView) findViewById(R.id.progress);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a non-null root, inflate attaches the step layout to topLayout and returns
		// topLayout, so the later lookups search inside it.
		View v = inflater.inflate(R.layout.doll_adding_process3, topLayout);
		// Success keeps the default texts and shows Finish with the step-3 image; failure replaces
		// the texts and guide image, shows Left and the divider, and uses the step-2 image.
		if (isSuccess) {
			btnRight.setText(R.string.common_finish);
			steps.setImageResource(R.drawable.stp3);
		} else {
			TextView title = (TextView) v.findViewById(R.id.title);
			title.setText(getString(R.string.doll_adding_process_result_fail_title_text));
			TextView desc = (TextView) v.findViewById(R.id.desc);
			desc.setText(getString(R.string.doll_adding_process_result_fail_title_desc));
			ImageView guide = (ImageView) v.findViewById(R.id.guide);
			guide.setImageResource(R.drawable.dolllogo04);
			btnLeft.setText(R.string.doll_adding_process_left_btn);
			btnLeft.setVisibility(ViewGroup.VISIBLE);
			btnLeft.setOnClickListener(this);
			btnRight.setText(R.string.doll_adding_process_result_fail_right_btn);
			line.setVisibility(ViewGroup.VISIBLE);
			steps.setImageResource(R.drawable.stp2);
		}

		// Right is enabled and listened to in both outcomes.
		btnRight.setEnabled(true);
		btnRight.setOnClickListener(this);
	}

	private class XMPPBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle extras = intent.getExtras();

			if ("com.solrario.android.action.XMPP_VCARD".equals(action)) {
				// vCards for any other JID are ignored, and an empty mJid never matches.
				if (mJid != null && !"".equals(mJid) && mJid.equals(extras.getString("com.solrario.android.extra.JID", ""))) {
					Intent i = new Intent(DollAddingProcess3Activity.this, DollSettingsActivity.class);
					i.putExtra("com.solrario.android.extra.JID", mJid);
					// Starting the activity is handed to mHandler, which also cancels the timeout.
					mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_START_DOLL_EDITING, i));
				}
			} else if ("com.solrario.android.action.XMPP_STATE".equals(action)) {
				// A missing reason defaults to "", so only a disconnect explicitly marked
				// "conflict" closes the screen.
				if ("disconnected".equals(extras.getString("com.solrario.android.extra.ONLINE_STATUS"))
						&& "conflict".equals(extras.getString("com.solrario.android.extra.REASON", ""))) {
					finish();
				}
			}
		}
	}
}
