/*
 * Shows a doll's firmware version and drives an over-the-air firmware update for it. On each
 * resume it asks the doll for its OTA status through the messaging service and arms a 20-second
 * error timeout. A broadcast receiver takes the status reply and posts UI changes to mHandler. If
 * no update details are held yet, it also starts a background HTTP request for the latest
 * firmware. When the server version is newer the button is enabled; a click fetches the doll's
 * voice languages, asks the user to confirm or pick one, then sends an OTAUPDATE command whose
 * progress arrives as further broadcasts and ends in a success or failure dialog.
 */
package com.solrario.android.face.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.solrario.android.Manifest;
import com.solrario.android.R;
import com.solrario.android.adapter.SettingsViewAdapter;
import com.solrario.android.data.D;
import com.solrario.android.service.SolrarioService;
import com.solrario.android.sqlite.model.Doll;
import com.solrario.android.utility.Log;
import com.solrario.android.utility.Utilities;
import com.solrario.android.view.DialogButtonsFragment;
import com.solrario.android.view.SolrarioDialog;
import com.solrario.android.view.ProgressView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class DollOTAActivity extends SherlockFragmentActivity implements View.OnClickListener{
	/**
	 * Message codes handled by mHandler; the worker threads post them so that every view change
	 * runs on the thread that owns the views.
	 */
	private final int MESSAGE_ERR				= 0x900;
	private final int MESSAGE_GOT_DOLL_FW_VERSION 	= 0x901;
	private final int MESSAGE_REFRESH_FW_VERSION 	= 0x902;
	private final int MESSAGE_REFRESH_PROGRESS	= 0x903;
	private final int MESSAGE_OTA_UPDATE_TIMEOUT = 0x904;
	private final int MESSAGE_GOT_LANGUAGE = 0x905;
	private final int MESSAGE_GOT_MODEL = 0x906;
	
	/**
	 * Delay in milliseconds (20 s) for the MESSAGE_ERR posted in onResume; it is cancelled when a
	 * status reply reaches MESSAGE_REFRESH_FW_VERSION.
	 */
	private final int FETCHING_TIMEOUT_DURATION	= 20000;

	
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it only delivers while the activity
	 * exists.
	 */
	private XMPPBroadcastReceiver mXMPPBroadcastReceiver = new XMPPBroadcastReceiver();
	
	private ListView mListView = null;
	private TextView mTextViewModel = null;
	
	private TextView mTextViewDollVersion = null;
	private TextView mTextViewNewVersionTitle = null;
	private TextView mTextViewNewVersion = null;
	
	private TextView mTextViewFileSize = null;
	private TextView mTextViewFileSizeTitle = null;
	private TextView mTextViewLatestUpdate = null;
	private ProgressView mProgress = null;
	private Button mButtonOTA = null;
	
	private SolrarioDialog mDialog = null;
	private DialogButtonsFragment mButtonsDialog = null;
	private ArrayList<View> mSettingItems = null;
	private SettingsViewAdapter mAdapter = null;

	/**
	 * Latest firmware details from the server; stays null until getDollFWVersion succeeds, and
	 * while null every status reply starts another fetch.
	 */
	private OTAInfo mInfo = null;
	/**
	 * Refilled by getVoiceLanguages on a worker thread and read by the two confirmation dialogs;
	 * it is cleared before each refill.
	 */
	private ArrayList<VoiceLanguageInfo> mVoiceLanguageInfoItems = new ArrayList<VoiceLanguageInfo>();
	private Doll mDoll = null;
	private String mJID = "";
	/**
	 * Reported by the doll's status reply; sent as the "hw" parameter of the firmware request.
	 */
	private String mHWVersion = "";
	/**
	 * Also from the status reply; compared with the server version to decide whether an update is
	 * offered.
	 */
	private String mFWVersion = "";
	private String mLanguage = "";
	
	/**
	 * Both sizes come from "downloading<done>/<total>" status strings and feed the horizontal
	 * progress bar.
	 */
	private int downloadedSize = 0;
	private int fileSize = 0; 
	
	/**
	 * Set by the update button and reset only by a cancel or failure path; while true, clicks are
	 * ignored and back or home asks before leaving.
	 */
	private boolean actLock = false;
	/**
	 * Chooses which branch of MESSAGE_REFRESH_PROGRESS runs; each status reply overwrites it, and
	 * sending OTAUPDATE sets it.
	 */
	private boolean isInProgress = false;
	
	/**
     * Initializing activity
     * */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Get doll's JID
        mJID = getIntent().getExtras().getString("com.solrario.android.extra.JID", "");
        // The doll must be loaded before initView, which fills the version and date rows from it.
        mDoll = getDoll();
        initView();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrario.android.action.XMPP_DOLL_OTA_STATUS");
        filter.addAction("com.solrario.android.action.XMPP_DOLL_OTA_UPDATE");
        filter.addAction("com.solrario.android.action.XMPP_STATE");
        // Only broadcasts from senders holding this permission are delivered to the receiver.
        registerReceiver(mXMPPBroadcastReceiver, filter, Manifest.permission.C2D_MESSAGE, null);
    }
    
    @Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the foreground, so the status request and its timeout are
		// re-sent each time.
		if (SolrarioService.isConnectedToServer()) {
			// The reply comes back as an XMPP_DOLL_OTA_STATUS broadcast handled by the receiver.
			SolrarioService.message_send(mJID + "@chatserver.example", "OTASTATUS " + mJID);
			Message message = mHandler.obtainMessage(MESSAGE_ERR);
			message.arg1 = D.SERVICE_RESULT_INTERNAL_ERR_TIMEOUT;
			// If no reply cancels this within 20 s, the handler shows the generic cannot-fetch
			// error, whose button closes the screen.
			mHandler.sendMessageDelayed(message, FETCHING_TIMEOUT_DURATION);
			
			if (null != mDoll) {
				getModel(mDoll.getMacAddress()); // Get doll's model from cloud server.
			}
		} else {
			// Without a server connection the disconnected error is shown at once.
			Message message = mHandler.obtainMessage(MESSAGE_ERR);
			message.arg1 = D.SERVICE_RESULT_INTERNAL_ERR_DISCONNECTED;
			mHandler.sendMessage(message);
		}
	}

	@Override
	protected void onDestroy() {
		// Pending messages are dropped so none fires against views of a finished activity.
		mHandler.removeMessages(MESSAGE_REFRESH_PROGRESS);
		mHandler.removeMessages(MESSAGE_ERR);
		mHandler.removeMessages(MESSAGE_OTA_UPDATE_TIMEOUT);
		unregisterReceiver(mXMPPBroadcastReceiver);
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// While locked, home opens the exit confirmation and every other item is consumed without
		// action.
		if (actLock) {
			if (android.R.id.home == item.getItemId()) {
				showExitDialog();
			}
			
			return true;
		}
		
		if (item.getItemId() == android.R.id.home) {
			finish();
			overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
			return true;
		}
		
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While locked, all keys are consumed; only back opens the exit confirmation.
		if (actLock) {
			if (KeyEvent.KEYCODE_BACK == keyCode) {
				showExitDialog();
			}
			
			return true;
		}
		
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			finish();
			overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onClick(View v) {
		// Ignoring clicks while locked stops a second tap from starting another language request.
		if (actLock) {
			return;
		}

		if (v.getId() == R.id.button) {
			// The lock is set before the asynchronous language request so that navigation asks
			// first from this point on.
			actLock = true;

			// Any dialog still open is closed so that mDialog can hold the confirmation dialog
			// that follows.
			if (null != mDialog) {
				mDialog.dismiss();
				mDialog = null;
			}
			
			getVoiceLanguages(mJID);
		}
	}
	
    /**
     * Returns null when no doll with this JID is stored; callers check for that.
     */
    private Doll getDoll() {
		return SolrarioService.getDB(getApplicationContext()).getDollByJid(mJID);
	}
    
    private void initView() {
    	// Display metrics are handed to the language setup before any layout is inflated.
    	DisplayMetrics dm = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(dm);    	
    	Utilities.initLanguage(getApplicationContext(), dm);

    	setTitle(R.string.settings_doll_setting_version);
    	setContentView(R.layout.settings_list);
    	
    	// Rows in display order: current version, new version, file size, latest update, OTA
    	// button, progress; the adapter shows them as built.
    	mSettingItems = new ArrayList<View>();

    	LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	View convertview = null;
    	
    	// Current version of doll
    	convertview = inflater.inflate(R.layout.common_list_single_row_item, mListView);
		((TextView) convertview.findViewById(R.id.item)).setText(R.string.doll_ota_field_current_version);		
		mTextViewDollVersion = (TextView) convertview.findViewById(R.id.info);
		
		if (null != mDoll) {
			// The stored firmware version is shown until a status reply replaces it through
			// MESSAGE_REFRESH_FW_VERSION.
			mTextViewDollVersion.setText(mDoll.getFirmwareVersion());
		}

		mSettingItems.add(convertview);
		
		// Available new version
		convertview = inflater.inflate(R.layout.common_list_single_row_item, mListView);
		mTextViewNewVersionTitle = ((TextView) convertview.findViewById(R.id.item));
		mTextViewNewVersion = ((TextView) convertview.findViewById(R.id.info));
		
		mTextViewNewVersionTitle.setText(R.string.doll_ota_field_new_version);
		
		// The titles start gray; updateOTAView darkens them once a newer version is known.
		mTextViewNewVersionTitle.setTextColor(getResources().getColor(R.color.md_gray));
		
		mSettingItems.add(convertview);
		
		// Size of image
		convertview = inflater.inflate(R.layout.common_list_single_row_item, mListView);
		mTextViewFileSizeTitle = ((TextView) convertview.findViewById(R.id.item));
		mTextViewFileSizeTitle.setText(R.string.doll_ota_field_file_size);
		mTextViewFileSizeTitle.setTextColor(getResources().getColor(R.color.md_gray));
		mTextViewFileSize = ((TextView) convertview.findViewById(R.id.info));
		
		mSettingItems.add(convertview);
		
		// Latest update
		convertview = inflater.inflate(R.layout.common_list_single_row_item, mListView);
		((TextView) convertview.findViewById(R.id.item)).setText(R.string.doll_ota_field_date);
		
		mTextViewLatestUpdate = (TextView) convertview.findViewById(R.id.info);
		if (null != mDoll) {
			mTextViewLatestUpdate.setText(mDoll.getLatestUpdate());
		}
		
		mSettingItems.add(convertview);
		
		convertview = inflater.inflate(R.layout.common_list_button, mListView);
		mButtonOTA = (Button) convertview.findViewById(R.id.button);
		// The button stays disabled until MESSAGE_GOT_DOLL_FW_VERSION finds a newer server
		// version.
		mButtonOTA.setEnabled(false);
		mButtonOTA.setText(getString(R.string.doll_ota_updated_button_text));
		mButtonOTA.setOnClickListener(this);
		mSettingItems.add(convertview);
		
		convertview = inflater.inflate(R.layout.common_list_progress, mListView);
		mProgress = (ProgressView) convertview.findViewById(R.id.progress);
		mProgress.setProgressType(R.id.progress_circle);
		mProgress.setHintText(getString(R.string.doll_ota_hint_fetching_info));
		// The spinner stays visible while fetching; it is hidden on error, when no newer version
		// exists, or when the update is ready to start.
		mProgress.setVisibility(View.VISIBLE);
		mSettingItems.add(convertview);
		
		// The adapter serves the prebuilt row views in the order they were added.
		mAdapter = new SettingsViewAdapter(mSettingItems);
		mListView = (ListView)this.findViewById(R.id.list);
		mListView.setDivider(null);
		mListView.setAdapter(mAdapter);

		// Doll model
		mTextViewModel = (TextView) this.findViewById(R.id.hint);
		// The model text is filled in later by MESSAGE_GOT_MODEL.
		mTextViewModel.setVisibility(View.VISIBLE);
		
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_bg));  
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
    }
    
    /**
     * Called only after a newer server version is found, so mInfo is non-null here.
     */
    private void updateOTAView() {
    	mTextViewNewVersionTitle.setTextColor(getResources().getColor(R.color.md_darkgray));
		mTextViewFileSizeTitle.setTextColor(getResources().getColor(R.color.md_darkgray));
    	mTextViewNewVersion.setTextColor(getResources().getColor(R.color.app_main));
    	mTextViewFileSize.setText(Utilities.setNumberFormat(mInfo.size) + " " + getString(R.string.common_bytes));
    	
		// If a status reply already reported a running update, the button stays disabled and the
		// progress view is left to the progress handler.
		if (!isInProgress) {
			// Ready for update
			mButtonOTA.setText(getString(R.string.doll_ota_update_button_text));
			mButtonOTA.setEnabled(true); 
			mProgress.setVisibility(View.GONE);
		} else {
			// Show progress status
			mButtonOTA.setText(getString(R.string.doll_ota_updated_button_text));
			mButtonOTA.setEnabled(false);
		}
    }
    
    /**
     * Show languages selector for user. 
     */
    private void showLanguagesDialog() {
    	// One button per language plus a trailing Cancel, so with two languages indices 0 and 1
    	// choose a language and index 2 cancels.
    	ArrayList<String> langItems = new ArrayList<String>();

    	for (VoiceLanguageInfo info : mVoiceLanguageInfoItems) {
    		langItems.add(info.getDisplayName());
    	}
    	
		langItems.add(getString(R.string.common_cancel));
		
    	mButtonsDialog = new DialogButtonsFragment(this, "", getString(R.string.doll_ota_dialog_starting_language_desc), langItems) {
			@Override
			public void onButtonClick(int index) {
				// Any index at or past the list size is Cancel: close the dialog and unlock the
				// screen.
				if (mVoiceLanguageInfoItems.size() <= index) {
					dismiss();
					mButtonsDialog = null;
					actLock = false;
					
					return;
				}
				
				mLanguage = mVoiceLanguageInfoItems.get(index).getCode();
				
				dismiss();
				mButtonsDialog = null;
				
				if (SolrarioService.isConnectedToServer()) {
					// Command fields are space-separated in this order: JID, hardware version,
					// size, md5, ip, url, language code; progress then arrives as
					// XMPP_DOLL_OTA_UPDATE broadcasts.
					SolrarioService.message_send(
							mJID + "@chatserver.example", "OTAUPDATE " + mJID
									+ " " + mInfo.hwver + " " + mInfo.size + " " + mInfo.md5 +
									" " + mInfo.ip + " " + mInfo.url + " " + mLanguage);
					
					// Progress broadcasts now take the in-progress branch; actLock stays set for
					// the rest of the update.
					isInProgress = true;
				} else {
					// The disconnected error dialog closes the screen when acknowledged.
					Message message = mHandler.obtainMessage(MESSAGE_ERR);
					message.arg1 = D.SERVICE_RESULT_INTERNAL_ERR_DISCONNECTED;
					mHandler.sendMessage(message);
				}
			}
    	};
    	mButtonsDialog.setCancelable(false);
    	mButtonsDialog.show();
    }
    
    /**
     * Show yes, no dialog for user. 
     * 
     * Used when only one language is available, so no selection is needed.
     */
    private void showYesNODialog() {
    	String msg = getString(R.string.doll_ota_dialog_starting_desc);
    	// Shown only when exactly one language exists; the right button starts the update with it,
    	// and the left button cancels and unlocks.
    	mDialog = new SolrarioDialog(this, 4, getString(R.string.doll_ota_dialog_starting_title), msg) {
			@Override
			public void onLeftButtonClick() {
				dismiss();
				mDialog = null;
				actLock = false;
			}
			
			@Override
			public void onRightButtonClick() {
				dismiss();
				mDialog = null;

				// Index 0 is the single entry, guaranteed by the size check in
				// MESSAGE_GOT_LANGUAGE.
				mLanguage = mVoiceLanguageInfoItems.get(0).getCode();

				if (SolrarioService.isConnectedToServer()) {
					SolrarioService.message_send(mJID + "@chatserver.example", "OTAUPDATE " + mJID
							+ " " + mInfo.hwver + " " + mInfo.size + " " + mInfo.md5 +
							" " + mInfo.ip + " " + mInfo.url + " " + mLanguage);
					
					isInProgress = true;
				} else {
					Message message = mHandler.obtainMessage(MESSAGE_ERR);
					message.arg1 = D.SERVICE_RESULT_INTERNAL_ERR_DISCONNECTED;
					mHandler.sendMessage(message);
				}
			}
		};
		mDialog.setCancelable(false);
		mDialog.show();
    }
    
	/**
	 * Asks before leaving during a locked flow: the left button stays, the right finishes; any
	 * open dialog is closed first because mDialog holds one at a time.
	 */
	private void showExitDialog() {
		if (null != mDialog) {
			mDialog.dismiss();
			mDialog = null;
		}
		
		mDialog = new SolrarioDialog(this, 4,
				getString(R.string.doll_ota_dialog_exit_title),
				getString(R.string.doll_ota_dialog_exit_desc)) {
			@Override
			public void onLeftButtonClick() {
				dismiss();
				mDialog = null;
			}
			
			@Override
			public void onRightButtonClick() {
				dismiss();
				mDialog = null;
				finish();
				overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
			}
		};
		mDialog.setCancelable(false);
		mDialog.show();
	}

	
    /**
     * It is registered without a scheduler, so onReceive runs on the main thread; doll-specific
     * actions are filtered by JID.
     */
    private class XMPPBroadcastReceiver extends BroadcastReceiver {
    	@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle extras = intent.getExtras();
			
			// Broadcasts without extras carry nothing usable and are ignored.
			if (null == extras) return;
			
			String jid = extras.getString("com.solrario.android.extra.JID", "");

			if ("com.solrario.android.action.XMPP_DOLL_OTA_STATUS".equals(action)) {
				// Replies for another doll, or without a JID, are ignored.
				if (!jid.equals(mJID) || "".equals(jid)) return;
				
				mHWVersion = extras.getString("com.solrario.android.extra.HW_VERSION", "");
				mFWVersion = extras.getString("com.solrario.android.extra.FW_VERSION", "");
				isInProgress = extras.getBoolean("com.solrario.android.extra.IS_OTA", false);
				boolean isOtaSE = extras.getBoolean("com.solrario.android.extra.IS_OTA_SE", false);
				// A missing OTA status defaults to "initial".
				String otastatus = extras.getString("com.solrario.android.extra.OTA_STATUS", "initial");
				String progress = extras.getString("com.solrario.android.extra.PROGRESS", "");
				
				getDoll();
				
				// This cancels the 20 s fetch timeout and shows the version the doll reported.
				mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_REFRESH_FW_VERSION));
				
				// Status "B" is reported as a completed update; the "success" text reaches the
				// success dialog in either handler branch.
				if ("B".equals(otastatus)) {
					mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_REFRESH_PROGRESS, "success"));
				} else if (isInProgress) { // To resume on-going update
					// With this flag set the status is passed as empty, which the handler treats
					// as nothing to show while still hiding the button.
					if (isOtaSE) {
						mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_REFRESH_PROGRESS, ""));
					} else {
						mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_REFRESH_PROGRESS, progress));
					}
				} else if (!"".equals(progress)) {
					isInProgress = true;
					mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_REFRESH_PROGRESS, progress));
				}

				// Update details are fetched only while none are held.
				if (null == mInfo) {
					// To fetch the detail of OTA info. If need.
					getDollFWVersion();
				}
			} else if ("com.solrario.android.action.XMPP_DOLL_OTA_UPDATE".equals(action)) {
				if (!jid.equals(mJID) || "".equals(jid)) return;
				
				// A missing status becomes "initial", which the handler shows as a failed update
				// in either branch.
				String status = extras.getString("com.solrario.android.extra.OTA_STATUS", "initial"); 
				mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_REFRESH_PROGRESS, status));
			} else if ("com.solrario.android.action.XMPP_STATE".equals(action)) {
				String status = extras.getString("com.solrario.android.extra.ONLINE_STATUS");
				if ("disconnected".equals(status)) {
					String reason = extras.getString("com.solrario.android.extra.REASON", "");
					// Only a disconnect with reason "conflict" closes this screen; other
					// connection states are ignored here.
					if ("conflict".equals(reason)) {
						finish();
					}
				}
			}
    	}
    }
    
    /**
     * Created during construction on the UI thread, so it handles messages on the main looper.
     */
    private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_GOT_DOLL_FW_VERSION:
				if (null != mFWVersion && null != mInfo && null != mInfo.fwver) {
					mTextViewNewVersion.setText(mInfo.fwver);
					
					// When Utilities.isNewerVersion(mFWVersion, server version) is true the update
					// controls are enabled; otherwise the screen shows the already-updated state.
					if (Utilities.isNewerVersion(mFWVersion, mInfo.fwver)) {
						updateOTAView();
					} else {
						mProgress.setVisibility(View.GONE);
						mButtonOTA.setEnabled(false);
						mButtonOTA.setText(getString(R.string.doll_ota_updated_button_text));
						mButtonOTA.setVisibility(View.VISIBLE);
					}
				}

				break;
			case MESSAGE_REFRESH_FW_VERSION:
				// A status reply has arrived, so the pending fetch timeout is cancelled.
				removeMessages(MESSAGE_ERR);
				mTextViewDollVersion.setText(mFWVersion);
				break;
			case MESSAGE_REFRESH_PROGRESS:
				// Any other progress refresh still queued is dropped before this one is applied.
				mHandler.removeMessages(MESSAGE_REFRESH_PROGRESS);
				Log.e("DollOTAActivity", "MESSAGE_REFRESH_PROGRESS isInProgress=" + isInProgress);
				String status = (String)msg.obj;
				// The running branch handles every stage; the other branch only reacts to a final
				// "success" or "initial".
				if (isInProgress) {
					Log.e("DollOTAActivity", "MESSAGE_REFRESH_PROGRESS status=" + status);
					mButtonOTA.setVisibility(View.GONE);
					// Status strings are matched by substring in this order, and the first match
					// wins.
					if (status.contains("start")) { 
						mProgress.setProgressType(R.id.progress_circle);
						mProgress.setHintText(getString(R.string.doll_ota_hint_update_status_start));
						mProgress.setVisibility(View.VISIBLE);
					} else if (status.contains("downloading")) {
						mProgress.setProgressType(R.id.progress_horizontal_common);
						
			    		// For example "downloading2048/8192" becomes "2048/8192", giving
			    		// downloadedSize 2048 and fileSize 8192, a bar of 2048 out of 8192 and a
			    		// hint ending "2048 / 8192".
			    		status = status.replace("downloading", "");
			    		downloadedSize = Integer.parseInt(status.substring(0, status.indexOf("/")));
			    		fileSize = Integer.parseInt(status.substring(status.indexOf("/") + 1));
			    		
			    		String text = "";
			    		
			    		// A total of zero or less is shown as just started, and a negative done
			    		// count shows the restart hint with an empty bar.
			    		if (fileSize > 0) {
							if (downloadedSize >= 0) {
								mProgress.setProgressMax(fileSize);
								mProgress.setProgress(downloadedSize);
				        		text = getString(R.string.doll_ota_hint_update_status_progress) + 
				        				downloadedSize + " / " + fileSize; 
							} else {
								text = getString(R.string.doll_ota_hint_update_status_restart); 
								mProgress.setProgress(0);
							}
			    		} else {
							text = getString(R.string.doll_ota_hint_update_status_start);
							mProgress.setProgress(0);
			    		}
			    		
			    		mProgress.setHintText(text);	
					} else if (status.contains("verification")) {
						mProgress.setProgressType(R.id.progress_circle);
						mProgress.setHintText(getString(R.string.doll_ota_hint_update_status_verification));
					} else if (status.contains("refreshing")) {
						mProgress.setProgressType(R.id.progress_circle);
						mProgress.setHintText(getString(R.string.doll_ota_hint_update_status_refreshing));
					} else if ("".equals(status)) {
						// No status to show yet
					} else if (status.contains("success")) {
						// Success hides the progress view and shows a dialog whose button closes
						// the screen.
						mProgress.setVisibility(View.GONE);

						if (null != mDialog) {
							mDialog.dismiss();
							mDialog = null;
						}
						
						mDialog = new SolrarioDialog(DollOTAActivity.this, 3,
								getString(R.string.doll_ota_dialog_success_title),
								getString(R.string.doll_ota_dialog_success_desc)) {
							@Override
							public void onLeftButtonClick() {
								dismiss();
								mDialog = null;
								finish();
								overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
							}
							
							@Override
							public void onRightButtonClick() {
								
							}
						};
						mDialog.setCancelable(false);
						mDialog.show();
					} else {
						// Any other status during an update counts as failure; acknowledging it
						// unlocks the screen and shows the OTA button again.
						mProgress.setVisibility(View.GONE);

						if (null != mDialog) {
							mDialog.dismiss();
							mDialog = null;
						}

						mDialog = new SolrarioDialog(DollOTAActivity.this, 3,
								getString(R.string.doll_ota_dialog_fail_title),
								getString(R.string.doll_ota_dialog_fail_desc)) {
							@Override
							public void onLeftButtonClick() {
								dismiss();
								mDialog = null;
								actLock = false;
								// Ready for update again
								mButtonOTA.setVisibility(View.VISIBLE);
							}
							
							@Override
							public void onRightButtonClick() {
								
							}
						};
						mDialog.setCancelable(false);
						mDialog.show();
					}
				} else {
					// Outside a running update, "success" shows the success dialog, "initial"
					// shows the failure dialog, and other statuses are ignored.
					if (status.contains("success")) {
						mProgress.setVisibility(View.GONE);
						
						if (null != mDialog) {
							mDialog.dismiss();
							mDialog = null;
						}
						
						mDialog = new SolrarioDialog(DollOTAActivity.this, 3,
								getString(R.string.doll_ota_dialog_success_title),
								getString(R.string.doll_ota_dialog_success_desc)) {
							@Override
							public void onLeftButtonClick() {
								dismiss();
								mDialog = null;
								finish();
								overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
							}
							
							@Override
							public void onRightButtonClick() {
								
							}
						};
						mDialog.setCancelable(false);
						mDialog.show();
					} else if (status.contains("initial")) {
						mProgress.setVisibility(View.GONE);
						
						if (null != mDialog) {
							mDialog.dismiss();
							mDialog = null;
						}

						mDialog = new SolrarioDialog(DollOTAActivity.this, 3,
								getString(R.string.doll_ota_dialog_fail_title),
								getString(R.string.doll_ota_dialog_fail_desc)) {
							@Override
							public void onLeftButtonClick() {
								dismiss();
								mDialog = null;
								actLock = false;
								// Ready for update again
								mButtonOTA.setVisibility(View.VISIBLE);
							}
							
							@Override
							public void onRightButtonClick() {
								
							}
						};
						mDialog.setCancelable(false);
						mDialog.show();
					}
				}
				
				break;
			case MESSAGE_ERR:
				// Clears other pending errors, such as the 20 s timeout, so only one error dialog
				// appears.
				removeMessages(MESSAGE_ERR);
				
				String msgText = getString(R.string.doll_ota_err_cannot_fetch_info);
				
				// Only the disconnected code has its own text; the timeout, -1 and nonzero server
				// result codes all get the generic text.
				switch (msg.arg1) {
				case D.SERVICE_RESULT_INTERNAL_ERR_DISCONNECTED:
					msgText = getString(R.string.doll_ota_err_disconnected);
					break;
				default:
					break;
				}
				
				mProgress.setVisibility(View.GONE);

				if (null != mDialog) {
					mDialog.dismiss();
					mDialog = null;
				}
				
				// Every error dialog closes the screen when acknowledged.
				mDialog = new SolrarioDialog(DollOTAActivity.this, 3,
						getString(R.string.doll_ota_dialog_doll_err_title),
						msgText) {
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
			case MESSAGE_OTA_UPDATE_TIMEOUT:
				// Re-sends the status request when connected; otherwise shows the disconnected
				// error.
				removeMessages(MESSAGE_OTA_UPDATE_TIMEOUT);
				if (SolrarioService.isConnectedToServer()) {
					SolrarioService.message_send(mJID + "@chatserver.example", "OTASTATUS " + mJID);
				} else {
					Message message = mHandler.obtainMessage(MESSAGE_ERR);
					message.arg1 = D.SERVICE_RESULT_INTERNAL_ERR_DISCONNECTED;
					mHandler.sendMessage(message);
				}
				break;
			case MESSAGE_GOT_LANGUAGE:
				if (null != mVoiceLanguageInfoItems) {
					// One language gets a yes/no confirmation, several get a picker, and an empty
					// list shows nothing.
					if (1 == mVoiceLanguageInfoItems.size()) {
						showYesNODialog();
					} else if (1 < mVoiceLanguageInfoItems.size()) {
						showLanguagesDialog();
					}
				}
				break;
			case MESSAGE_GOT_MODEL:
				// The text is the model, with "-factory" appended when the server gave a factory.
				mTextViewModel.setText((String) msg.obj);
				break;
			}
		}
	};
	
	/**
	 * Pairs the code sent in OTAUPDATE with the name shown in the picker; a null argument leaves
	 * the empty default.
	 */
	private class VoiceLanguageInfo {
		private String mCode = "";
		private String mDisplayName = "";
		
		public VoiceLanguageInfo(String code, String displayName) {
			mCode = code == null ? mCode : code;
			mDisplayName = displayName == null ? mDisplayName : displayName;
		}
		
		public String getCode() {
			return mCode;
		}

		public String getDisplayName() {
			return mDisplayName;
		}
	}
	
	/**
	 * Filled from the server's firmware response; hwver, size, md5, ip and url go into the
	 * OTAUPDATE command, and fwver is compared with the doll's version.
	 */
	private class OTAInfo {
		String hwver;
		String fwver;
		String md5;
		String ip;
		String url;
		String note;
		long size;
		
		public OTAInfo(String hwver, String fwver, String md5, String ip, String url, String note, long size) {
			this.hwver = hwver;
			this.fwver = fwver;
			this.md5 = md5;
			this.ip = ip;
			this.url = url;
			this.note = note;
			this.size = size;
		}
	}
	
	/**
	 * To fetch OTA info from cloud server.
	 */
	private void getDollFWVersion() {
		// Runs the HTTP request off the main thread and reports back only through mHandler
		// messages.
		new Thread() {

			@Override
			public void run() {
				List<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
				postParams.add(new BasicNameValuePair("type", "ota"));
				postParams.add(new BasicNameValuePair("secret", "SERVICE_SECRET_PLACEHOLDER"));
				postParams.add(new BasicNameValuePair("hw", mHWVersion));
				postParams.add(new BasicNameValuePair("jid", mJID));
				
				// Stays -1 when there is no response or the JSON cannot be parsed; otherwise the
				// server's nonzero result becomes the error code.
				int result = -1;
				
				String html = Utilities.requestHttp(D.SERVICE_URL, postParams);
				if (null != html) {
					try {
						JSONObject json = new JSONObject(html);
						
						result = json.getInt("result");
						// Result 0 means success; every field must be present, or
						// getString/getLong throws and the error path runs.
						if (0 == result) {
							mInfo = new OTAInfo(json.getString("hw"), 
									json.getString("version"), json.getString("md5"),
									json.getString("ip"), json.getString("url"),
									json.getString("note"), json.getLong("size"));
							
							Message message = mHandler.obtainMessage(MESSAGE_GOT_DOLL_FW_VERSION);
							mHandler.sendMessage(message);
							
							return;
						}
					} catch (JSONException e) {
						
						e.printStackTrace();
					}
				}
				
				// All failure paths end here and show the error dialog, which closes the screen.
				Message message = mHandler.obtainMessage(MESSAGE_ERR);
				message.arg1 = result;
				mHandler.sendMessage(message);
			};
		}.start();
		
	}
	
	private void getVoiceLanguages(final String jid) {
		new Thread() {
			@Override
			public void run() {
				List<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
				postParams.add(new BasicNameValuePair("type", "getToyLanguagesByJid"));
				postParams.add(new BasicNameValuePair("secret", "SERVICE_SECRET_PLACEHOLDER"));
				postParams.add(new BasicNameValuePair("jid", jid));
				
				String html = Utilities.requestHttp(D.SERVICE_URL, postParams);
				if (null != html) {
					try {
						JSONObject json = new JSONObject(html);
						
						// Languages are read only on result 0 with a non-empty "languages" object;
						// anything else falls through to the error.
						if (0 == json.getInt("result")) {
							JSONObject info = json.getJSONObject("languages");
							
							if (info.length() > 0) {
								// Two comma-separated parallel lists: item i of "languages" pairs
								// with item i of "display", so "en,fr" and "English,French" give
								// two entries.
								String[] langItems = info.getString("languages").split(",");
								String[] displayItems = info.getString("display").split(",");
								mVoiceLanguageInfoItems.clear();
								
								for (int i = 0; i < langItems.length; i++) {
									mVoiceLanguageInfoItems.add(
											new VoiceLanguageInfo(
													langItems[i], displayItems[i]));
								}
								
								mHandler.sendEmptyMessage(MESSAGE_GOT_LANGUAGE);
								return;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				// Any failure shows the generic error dialog, which closes the screen.
				Message message = mHandler.obtainMessage(MESSAGE_ERR);
				message.arg1 = -1;
				mHandler.sendMessage(message);
			}
		}.start();
	}
	
	/**
	 * Failures here post nothing, so the model line just stays blank.
	 */
	private void getModel(final String mac) {
		new Thread() {
			@Override
			public void run() {
				List<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
				postParams.add(new BasicNameValuePair("type", "getModel"));
				postParams.add(new BasicNameValuePair("secret", "SERVICE_SECRET_PLACEHOLDER"));
				postParams.add(new BasicNameValuePair("mac", mac));
				
				String html = Utilities.requestHttp(D.SERVICE_URL, postParams);
				if (null != html) {
					try {
						JSONObject json = new JSONObject(html);
						
						if (0 == json.getInt("result")) {
							JSONObject info = json.getJSONObject("toy");
							
							String model = info.getString("model");
							String factory = info.getString("factory");
							// For example, model "X1" with factory "A" shows "X1-A"; a JSON null
							// factory, read by org.json as the text "null", shows just "X1".
							mHandler.sendMessage(mHandler.obtainMessage(
									MESSAGE_GOT_MODEL, model + (null == factory || "null".equals(factory) ? "" :  "-" + factory)));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}
}
