/*
 * Runs the first step of adding a doll. Pressing Next checks the network, then a background thread
 * asks the service URL for a tuid, and on success the screen opens DollAddingProcess2SCActivity
 * with that tuid and closes. Every step meets in mHandler on the main thread, which is fed by the
 * connection-check listener, the request thread and its own delayed messages. The fields actLock,
 * counter, isCheckingNetwork and mDialog are shared across those messages. Binding WiFiService
 * saves a Wi-Fi recovery state, which the back key, the left button and the abort dialog ask the
 * service to restore before leaving.
 */
package com.solrario.android.face.doll;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.solrario.android.Manifest;
import com.solrario.android.R;
import com.solrario.android.data.D;
import com.solrario.android.service.AccountService;
import com.solrario.android.service.WiFiService;
import com.solrario.android.utility.ConnectionState;
import com.solrario.android.utility.Log;
import com.solrario.android.utility.Utilities;
import com.solrario.android.view.HintView;
import com.solrario.android.view.SolrarioDialog;
import com.solrario.android.view.ProgressView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class DollAddingProcess1SCActivity extends SherlockFragmentActivity implements View.OnClickListener {
	/**
	 * Codes handled in mHandler's switch next to D's codes, so they must differ from those, since
	 * duplicate case labels do not compile.
	 */
	private final int MESSAGE_ERR 						= 0x0900;
	private final int MESSAGE_START_ADDING_DOLL 		= 0x0901;
	private final int MESSAGE_REQUESTED_TUID 			= 0x0902;
	private final int MESSAGE_CONNECTION_CHECKING 		= 0x0904;
	private final int MESSAGE_DOLL_INFO_GOT 			= 0x0906;
	
	/**
	 * Request code used when an error dialog opens the system settings.
	 */
	private final int REQUEST_SETTINGS_ACTIVITY			= 0x0a01;
	
	/**
	 * MESSAGE_ERR carries one of these in arg1, but arg1 may also hold the server's own nonzero
	 * result; only -2 gets the not-found text, and every other value gets the cannot-connect text.
	 */
	private final int RESULT_ERR_CANNOT_CONNECT_TO_DOLL = -3;
	private final int RESULT_ERR_DOLL_NOT_FOUND 		= -2;
	private final int RESULT_ERR_START_FAIL 			= -1;
	
	/**
	 * Start values for counter, one for the network-retry budget and one for the connection
	 * countdown.
	 */
	private final int SCAN_DOLL_TIMEOUT_LIMITATION 		= 20;
	private final int CONNECT_DOLL_TIMEOUT_LIMITATION 	= 20;
	
	/**
	 * 12,000 ms, the time a network check gets before MESSAGE_START_ADDING_DOLL's timeout posts
	 * MESSAGE_NETWORK_DISCONNECTED.
	 */
	private final int TIMEOUT_DURATION = 3000 * 4;
	
	private XMPPBroadcastReceiver mXMPPBroadcastReceiver = new XMPPBroadcastReceiver();
	
	private WiFiService mWiFiService = null;
	private ConnectionState mConnectionState = new ConnectionState();

	private LinearLayout mTopLayout = null;
	private Button mButtonLeft = null;
	private Button mButtonRight = null;
	private Button mButtonHint = null;
	private HintView mHintView = null;
	private ImageView mImageViewSteps = null;
	private View mViewLine = null;
	private ProgressView mProgress = null;
	
	private SolrarioDialog mDialog = null;
	
	/**
	 * Set by MESSAGE_REQUESTED_TUID and passed to the next step as the TUID extra.
	 */
	private String tuid = null;
	
	/**
	 * Shared countdown: network retries and MESSAGE_CONNECTION_CHECKING polls both spend it, and a
	 * confirmed check or a received tuid resets it to 20.
	 */
	private int counter = SCAN_DOLL_TIMEOUT_LIMITATION;
	
	/**
	 * True from a Next click until the attempt moves on or a dialog button ends it; while it is
	 * true, leaving asks first, and the tuid and doll-info messages open the next step.
	 */
	private boolean actLock = false;
	/**
	 * Cleared by the XMPP "finish" state, and only when it is already true.
	 */
	private boolean isCheckingFinish = false;
	/**
	 * Set true by a failed check and false by a confirmed one; a DISCONNECTED message retries only
	 * while it is true.
	 */
	private boolean isCheckingNetwork = false;

	/**
	 * The service is started before it is bound with flags 0, so the bind does not create it, and
	 * it keeps running after this screen unbinds. The receiver is registered with C2D_MESSAGE, so
	 * only broadcasts from senders holding that permission arrive.
	 */
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);

		initView();

		// Keeps the display on through checks and requests that can take many seconds.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Intent intent = new Intent(this, WiFiService.class);
		startService(intent);
		bindService(intent, mWiFiServiceConnection, 0);
		
		IntentFilter intfilter = new IntentFilter();
		intfilter.addAction("com.solrario.android.action.XMPP_STATE");
		registerReceiver(mXMPPBroadcastReceiver, intfilter, Manifest.permission.C2D_MESSAGE, null);
	}

	/**
	 * Removes queued self-driving messages so no retry, poll or timeout runs after closing; a late
	 * MESSAGE_ERR is still dropped by its isFinishing check. Nulling the connection makes a second
	 * pass skip unbindService.
	 */
	protected void onDestroy() {
		mHandler.removeMessages(MESSAGE_START_ADDING_DOLL);
		mHandler.removeMessages(MESSAGE_CONNECTION_CHECKING);
		mHandler.removeMessages(D.MESSAGE_NETWORK_CONNECTED);
		mHandler.removeMessages(D.MESSAGE_NETWORK_DISCONNECTED);
		
		unregisterReceiver(mXMPPBroadcastReceiver);
		
		onCheckListener = null;
		
		if (mWiFiServiceConnection != null) {
			unbindService(mWiFiServiceConnection);
			mWiFiServiceConnection = null;
			mWiFiService = null;
		}
		
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While an attempt runs, every key is consumed, and back opens the abort dialog instead of
		// leaving.
		if (actLock) {
			// ask before aborting the running process
			if (KeyEvent.KEYCODE_BACK == keyCode) mHandler.sendEmptyMessage(D.MESSAGE_SHOW_DIALOG);
			return true;
		} else {
			if (KeyEvent.KEYCODE_BACK == keyCode) {
				// Restores the Wi-Fi state saved when the service was bound.
				if (mWiFiService != null) mWiFiService.setRecoveryState();
				finish();
				overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
				return true;
			}
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			if (actLock) {
				// ask before aborting the running process
				mHandler.sendEmptyMessage(D.MESSAGE_SHOW_DIALOG);
				return;
			}

			if (mWiFiService != null) mWiFiService.setRecoveryState();
			finish();
			overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
			break;
		// The progress view is shown and the button disabled so repeated taps cannot start a
		// second attempt; the queued message runs on a later loop pass, so actLock is already true
		// by then.
		case R.id.right: // next
			mProgress.setVisibility(View.VISIBLE);
			
			mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_START_ADDING_DOLL));
			actLock = true;
			
			v.setEnabled(false);
			break;
		case R.id.add_hint:
			mHintView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Built on the main thread when the activity is constructed, so every case runs there and may
	 * touch views; the request thread and the check listener reach the UI only through it.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			Message msgInactive = null;

			switch (msg.what) {
			case D.MESSAGE_SHOW_DIALOG: // show the abort confirmation
				showExitDialog();
				break;
			// Polls every 1.5 s. Starting from 20, the messages at 20 down to 0 each reschedule
			// and decrement, and the one at -1 posts the cannot-connect error, resets counter and
			// drops the doll connection: about 21 × 1.5 = 31.5 s after the first poll.
			case MESSAGE_CONNECTION_CHECKING:
				Log.d("!!!!! Alex !!!!!", "MESSAGE_CONNECTION_CHECKING (" + counter + ")");
				
				if (counter < 0) {
					msgInactive = obtainMessage(MESSAGE_ERR);
					msgInactive.arg1 = RESULT_ERR_CANNOT_CONNECT_TO_DOLL;
					sendMessage(msgInactive);
					counter = CONNECT_DOLL_TIMEOUT_LIMITATION;

					if (mWiFiService != null) mWiFiService.removeDollConnection();
				} else {
					msgInactive = obtainMessage(MESSAGE_CONNECTION_CHECKING);
					sendMessageDelayed(msgInactive, 1500);
					
					counter--;
				}
				break;
			case MESSAGE_ERR:
				// An error that arrives after the screen has closed is not shown.
				if (isFinishing()) break;
				String errMsg = null;
				
				// From getTuid, -1 (failed request or unparsable body) and 0 (result 0 but no tuid
				// field) both reach the last branch.
				if (msg.arg1 == RESULT_ERR_DOLL_NOT_FOUND) {
					errMsg = getString(R.string.doll_adding_err_doll_not_found);
				} else if (msg.arg1 == RESULT_ERR_CANNOT_CONNECT_TO_DOLL) {
					errMsg = getString(R.string.doll_adding_err_doll_cannot_be_connected);
				} else {
					errMsg = getString(R.string.doll_adding_err_doll_cannot_be_connected);
				}
				
				// Dismisses any earlier dialog so two never stack.
				if (mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
				}
				
				mDialog = new SolrarioDialog(DollAddingProcess1SCActivity.this, 
						getString(R.string.doll_adding_dialog_err_title),
						errMsg,
						getString(R.string.common_settings),									
						getString(R.string.common_ok)) {
					
					// Both buttons end the attempt and re-enable Next so the user can retry; the
					// left one also opens the system settings.
					@Override
					public void onLeftButtonClick() {
						dismiss();
						mDialog = null;
						actLock = false;
						mButtonRight.setEnabled(true);
						
						startActivityForResult(new Intent(Settings.ACTION_SETTINGS), REQUEST_SETTINGS_ACTIVITY);
					}
					
					@Override
					public void onRightButtonClick() {
						dismiss();
						mDialog = null;
						actLock = false;
						mButtonRight.setEnabled(true);
					}
				};
				
				mDialog.setCancelable(false);
				mDialog.show();
				
				// After any error the progress view is hidden and any doll Wi-Fi connection is
				// dropped.
				mProgress.setVisibility(View.GONE);
				if (mWiFiService != null) mWiFiService.removeDollConnection();
				break;
			// Posted by getTuid only on result 0. The tuid is stored and counter refilled even
			// when actLock is already false, but only a running attempt opens the next step;
			// finish() follows startActivity so back does not return here.
			case MESSAGE_REQUESTED_TUID: {
				Log.d("!!!!! Alex !!!!!", "MESSAGE_REQUESTED_TUID (" + counter + ")");
				
				mProgress.setHintText(getString(R.string.doll_adding_hint_connect_doll));
				tuid = (String) msg.obj;
				
				counter = SCAN_DOLL_TIMEOUT_LIMITATION;
				
				if (actLock) {
					removeMessages(MESSAGE_CONNECTION_CHECKING);
					
					mProgress.setVisibility(View.GONE);
					mButtonRight.setEnabled(true);
					actLock = false;
					
					Intent intent = new Intent(DollAddingProcess1SCActivity.this, DollAddingProcess2SCActivity.class);
					intent.putExtra("com.solrario.android.extra.TUID", tuid);
					
					startActivity(intent);
					overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
					finish();
				}
				break;
			}
			// Each round starts a check plus a 12 s timeout. If the listener has not answered by
			// then, MESSAGE_NETWORK_DISCONNECTED runs with isCheckingNetwork as the last answer
			// left it.
			case MESSAGE_START_ADDING_DOLL:
				mConnectionState.checkNetWorkConnection(getApplicationContext(), onCheckListener);
				// give up on the network check after the timeout
				mHandler.sendEmptyMessageDelayed(D.MESSAGE_NETWORK_DISCONNECTED, TIMEOUT_DURATION);
				break;
			// Same move as MESSAGE_REQUESTED_TUID, but it uses the stored tuid and adds the doll
			// SSID read from the bound WiFiService.
			case MESSAGE_DOLL_INFO_GOT: {
				Log.d("!!!!! Alex !!!!!", "MESSAGE_DOLL_INFO_GOT (" + counter + ")");
				
				if (actLock) {
					removeMessages(MESSAGE_CONNECTION_CHECKING);
					
					mProgress.setVisibility(View.GONE);
					mButtonRight.setEnabled(true);
					actLock = false;
					
					Intent intent = new Intent(DollAddingProcess1SCActivity.this, DollAddingProcess2SCActivity.class);
					intent.putExtra("com.solrario.android.extra.TUID", tuid);
					intent.putExtra("com.solrario.android.extra.SSID", mWiFiService.getDollSSID());
					
					startActivity(intent);
					overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
					finish();
				}
				break;
			}
			case D.MESSAGE_NETWORK_CONNECTED: // network connection confirmed
				// Cancels the pending timeout message so a late timeout cannot show the disconnected
				// dialog after success.
				removeMessages(D.MESSAGE_NETWORK_CONNECTED);
				removeMessages(D.MESSAGE_NETWORK_DISCONNECTED);
				
				// The second text replaces the first at once, so the get-tuid hint is what shows.
				mProgress.setHintText(getString(R.string.doll_adding_hint_scan_doll));
				mProgress.setHintText(getString(R.string.doll_adding_hint_get_tuid));
				getTuid();
				break;
			case D.MESSAGE_NETWORK_DISCONNECTED: // network connection not available or check timed out
				// Drops any other queued one, such as the pending timeout, so one round shows at
				// most one dialog.
				removeMessages(D.MESSAGE_NETWORK_DISCONNECTED);
				
				// Retries only after the check has reported a failure. counter starts at 20, so
				// there are at most 20 retries, 3 s apart. One from the 12 s timeout, with no
				// failure reported yet, shows the dialog at once.
				if (isCheckingNetwork && counter > 0) {
					//re-confirm connection
					counter--;
					mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_START_ADDING_DOLL), 3000);
				} else {
					if (mDialog != null) {
						mDialog.dismiss();
						mDialog = null;
					}
					
					// Same button behavior as the error dialog, except that no doll connection is
					// removed here.
					mDialog = new SolrarioDialog(DollAddingProcess1SCActivity.this, 
							getString(R.string.common_dialog_disconnected_title), 
							getString(R.string.common_dialog_disconnected_desc), 
							getString(R.string.common_settings),									
							getString(R.string.common_ok)) {
						
						@Override
						public void onLeftButtonClick() {
							dismiss();
							mDialog = null;
							actLock = false;
							mButtonRight.setEnabled(true);

							startActivityForResult(new Intent(Settings.ACTION_SETTINGS), REQUEST_SETTINGS_ACTIVITY);
						}
						
						@Override
						public void onRightButtonClick() {
							dismiss();
							mDialog = null;
							actLock = false;
							mButtonRight.setEnabled(true);
						}
					};
					
					mDialog.setCancelable(false);
					mDialog.show();
					
					mProgress.setVisibility(View.GONE);
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * initLanguage runs with the display metrics before setContentView. The step's own layout is
	 * inflated into top_layout of the shared doll_adding_activity layout.
	 */
	private void initView() {
		final DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		Utilities.initLanguage(getApplicationContext(), dm);
		
		setContentView(R.layout.doll_adding_activity);
		
		mTopLayout = (LinearLayout)findViewById(R.id.top_layout);
		
		mImageViewSteps = (ImageView)findViewById(R.id.steps);
		mButtonLeft = (Button)findViewById(R.id.left);
		mButtonRight = (Button)findViewById(R.id.right);
		mButtonHint = (Button)findViewById(R.id.add_hint);
		mHintView = (HintView)findViewById(R.id.hintview);
		mProgress = (ProgressView)findViewById(R.id.progress);
		mViewLine = (View)findViewById(R.id.middle_line);

		findViewById(R.id.add_icon).setVisibility(View.VISIBLE);
		findViewById(R.id.add_space).setVisibility(View.VISIBLE);
		
		mImageViewSteps.setImageResource(R.drawable.stp1);
		mProgress.setProgressType(R.id.progress_circle);
		mProgress.setHintText(this.getString(R.string.common_connection_checking));
		
		LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.doll_adding_process1, mTopLayout);
		
		mButtonLeft.setVisibility(View.VISIBLE);
		mButtonLeft.setOnClickListener(this);
		
		mButtonRight.setText(R.string.common_next);
		mButtonRight.setEnabled(true);
		mButtonRight.setOnClickListener(this);
		
		mButtonHint.setVisibility(View.VISIBLE);
		mButtonHint.setOnClickListener(this);
		
		mViewLine.setVisibility(View.VISIBLE);
		
		String fullText = this.getResources().getString(R.string.doll_adding_process_no_welcome_text);
		SpannableString span = new SpannableString(fullText);
		Drawable dr = getResources().getDrawable(R.drawable.ck_chatroom_icon_play);
		// ImageSpan draws the drawable at its bounds, so without this it would have no size.
		dr.setBounds(0, 0, dr.getIntrinsicWidth(), dr.getIntrinsicHeight());
		
		// replace the first two "@*?123" placeholders with the icon
		ImageSpan image = new ImageSpan(dr, ImageSpan.ALIGN_BASELINE);
		// The description must hold the marker "@*?123" at least twice; otherwise indexOf gives -1
		// and setSpan gets a negative start. Example: in "Tap @*?123 or @*?123" the first marker
		// is at 4 (span 4..10), and searching from 10 finds the second at 14 (span 14..20).
		int startIndex = fullText.indexOf("@*?123");
		int length = 6;
		span.setSpan(image, startIndex, startIndex + length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		
		// A fresh span object is needed because setting the same object again on a Spannable moves
		// it instead of adding a second.
		image = new ImageSpan(dr, ImageSpan.ALIGN_BASELINE);
		startIndex = fullText.indexOf("@*?123", startIndex + length);
		length = 6;
		span.setSpan(image, startIndex, startIndex + length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		
		mHintView.setTitle(this.getString(R.string.doll_adding_process_no_welcome_title));
		mHintView.setDesc(span);
	}
	
	/**
	 * Not cancelable, so one button must be pressed. The left button only closes it, and the
	 * attempt goes on; the right one drops the doll connection, restores Wi-Fi and closes the
	 * screen.
	 */
	private void showExitDialog() {
		mDialog = new SolrarioDialog(this,
				this.getString(R.string.doll_adding_dialog_confirm_abort_title_text),
				this.getString(R.string.doll_adding_dialog_confirm_abort_text),
				this.getString(R.string.common_cancel),				
				this.getString(R.string.doll_adding_dialog_confirm_abort_button)) {
			
			@Override
			public void onLeftButtonClick() {
				dismiss();
				mDialog = null;
			}
			
			@Override
			public void onRightButtonClick() {
				if (mWiFiService != null) {
					mWiFiService.removeDollConnection();
					mWiFiService.setRecoveryState();
				}
				
				dismiss();
				mDialog = null;
				actLock = false;
				
				finish();
				overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
			}
		};
		
		mDialog.setCancelable(false);
		mDialog.show();
	}
	
	/**
	 * The binder cast requires the service to run in this process and return
	 * WiFiService.ServiceBinder.
	 */
	private ServiceConnection mWiFiServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d("!!!!! Alex !!!!!", "DollAddingProcess1Activity onServiceConnected");
			
			WiFiService.ServiceBinder binder = (WiFiService.ServiceBinder) service;
			mWiFiService = binder.getService();
			mWiFiService.setOnWiFiEventListener(onWiFiEventListener);
			// The recovery state is saved before Wi-Fi is switched on, so the saved state is the
			// one from before this call.
			mWiFiService.saveRecoveryState();
			mWiFiService.setWiFiEnabled(true);
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d("!!!!! Alex !!!!!", "DollAddingProcess1Activity onServiceDisconnected");
			
			unbindService(this);
		}
	};

	/**
	 * Registered on bind; every callback is empty, so Wi-Fi events change nothing on this screen.
	 */
	WiFiService.OnWiFiEventListener onWiFiEventListener = new WiFiService.OnWiFiEventListener() {
		@Override
		public void onDollScanned(ScanResult doll) {
		}

		@Override
		public void onDollConnected() {
		}

		@Override
		public void onDollDisconnected() {
		}
		
		@Override
		public void onAPScanned(List<ScanResult> results) {
		}
		
		@Override
		public void onConnectionChanged() {
		}
	};
	
	/**
	 * Handles XMPP_STATE only: "disconnected" with reason "conflict" closes the screen at once,
	 * and "finish" clears isCheckingFinish.
	 */
	private class XMPPBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle bundle = intent.getExtras();
			
			if ("com.solrario.android.action.XMPP_STATE".equals(action)) {
				String state = bundle.getString("com.solrario.android.extra.ONLINE_STATUS");
				
				if ("disconnected".equals(state)) {
					String reason = bundle.getString("com.solrario.android.extra.REASON", "");
					
					if ("conflict".equals(reason)) {
						finish();
						return;
					}
				} else if (true == isCheckingFinish && "finish".equals(state)) {
					Log.d("!!!ALEX!!!", "DollAddingProcess1Activity xmpp finished");
					
					isCheckingFinish = false;
				}
			}
		}
	}

	/**
	 * Called by ConnectionState with the check result and passes it to mHandler as a message, so
	 * views are touched only on the main thread; a confirmed check also refills the retry budget.
	 */
	private ConnectionState.OnCheckListener onCheckListener = new ConnectionState.OnCheckListener() {
		@Override
		public void onCheckedConnection(boolean confirm) {
			if (confirm) {
				counter = 20;
				isCheckingNetwork = false;
				
				try {
					mHandler.sendMessage(mHandler.obtainMessage(D.MESSAGE_NETWORK_CONNECTED));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				isCheckingNetwork = true;
				
	    		try {
	    			// Removes a queued one before sending one, so one failure yields one message.
	    			mHandler.removeMessages(D.MESSAGE_NETWORK_DISCONNECTED);
	    			mHandler.sendMessage(mHandler.obtainMessage(D.MESSAGE_NETWORK_DISCONNECTED));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	/**
	 * The HTTP request runs on a new thread, and each run posts exactly one message:
	 * MESSAGE_REQUESTED_TUID with the tuid when the result is 0, otherwise MESSAGE_ERR with the
	 * result. result stays -1 when requestHttp returns null or the body is not JSON, and stays 0
	 * when "tuid" is missing.
	 */
	private void getTuid() {
		Thread th = new Thread() {
			@Override
			public void run() {
				String serviceURL = D.SERVICE_URL;
				List<NameValuePair> params1 = new ArrayList<NameValuePair>();
				params1.add(new BasicNameValuePair("category", "1"));
				params1.add(new BasicNameValuePair("type", "add"));
				params1.add(new BasicNameValuePair("secret", "YOUR_SERVICE_SECRET"));
				params1.add(new BasicNameValuePair("username", AccountService.getUniPhoneNumber(getApplicationContext())));
				params1.add(new BasicNameValuePair("password", AccountService.getPassword(getApplicationContext())));
				
				JSONObject jObject = null;
				int result = -1;
				String newTuid = "";
				String content = Utilities.requestHttp(serviceURL, params1);
				if (content != null) {
					try {
						jObject = new JSONObject(content);
						result = jObject.getInt("result");
						if (0 == result) {
							newTuid = jObject.getString("tuid");
							
							Message msg = mHandler.obtainMessage(MESSAGE_REQUESTED_TUID);
							msg.obj = newTuid;
							mHandler.sendMessage(msg);
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				Message msg = mHandler.obtainMessage(MESSAGE_ERR);
				msg.arg1 = result;
				mHandler.sendMessage(msg);
			}
		};
		th.start();
	}
}
