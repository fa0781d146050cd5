/*
 * Lets the user choose the voice language of a doll whose JID arrives in the launching intent. On
 * creation it runs two HTTP lookups, blocking until both finish: one maps language codes to
 * descriptions, the other lists the doll's available codes, and each code becomes one checkable
 * row. It then asks the doll over chat for its current language. The broadcast receiver turns each
 * reply into a message for the main-thread handler, which enables the list or shows a result
 * dialog. After confirm, actLock freezes the screen until two success replies, a timeout broadcast
 * or a 60-second delayed message arrives.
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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.solrario.android.Manifest;
import com.solrario.android.R;
import com.solrario.android.adapter.SettingsViewAdapter;
import com.solrario.android.data.D;
import com.solrario.android.service.SolrarioService;
import com.solrario.android.utility.Log;
import com.solrario.android.utility.Utilities;
import com.solrario.android.view.SolrarioDialog;
import com.solrario.android.view.ProgressView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DollVoiceSettingsActivity extends SherlockFragmentActivity {
	/**
	 * Codes in server order, so index i is also row i of mSettingsItems and entry i of
	 * mVoiceInfoItems; null until getVoice parses a non-empty response.
	 */
	private String[] mVoiceCode;
	/**
	 * Serves both as the item id and as the index passed to getItem, which works because it is the
	 * only item added, at index 0.
	 */
	private final int MENU_ITEM_CONFIRM_ID = 0;
	private final int MSG_VOICE_GETTING_SUCCESS = 1;
	private final int MSG_VOICE_SETTING_SUCCESS = 17;
	private final int MSG_VOICE_SETTING_FAILED = 18;
	private final int WAIT_VOICE_SETTING_TIMEOUT = 60000; // ms 

	private ProgressView mProgressView;
	private XMPPBroadcastReceiver mXMPPBroadcastReceiver = new XMPPBroadcastReceiver();
	private ListView mListView = null;
	private ArrayList<View> mSettingsItems = new ArrayList<View>();
	/**
	 * Code to description, filled by getVoiceDesc before getVoice reads it to name each row.
	 */
	private HashMap<String, String> mVoiceMap = new HashMap<String, String>();
	private ArrayList<VoiceInfo> mVoiceInfoItems = new ArrayList<VoiceInfo>();
	private SettingsViewAdapter mAdapter = null;
	private String mJid = "";
	private Menu mMenu = null;
	/**
	 * Row the user has picked, or -1 before any pick or reply.
	 */
	private int mSettingsItemPosition = -1;
	/**
	 * Row of the language the doll reports as active, or -1 if unknown.
	 */
	private int mCurrentVoicePosition = -1;
	/**
	 * Set once a change is sent; list clicks and menu actions are then ignored and back or home
	 * open the exit dialog.
	 */
	private boolean actLock = false;
	private SolrarioDialog mDialog = null;
	/**
	 * Counts "md5success" broadcasts for the current attempt; two complete it.
	 */
	private int mVoiceChangeSuccessCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get the data from last activity
		Intent intentMedia = getIntent();
		mJid = intentMedia.getStringExtra("com.solrario.android.extra.JID");

		// Both HTTP lookups run synchronously here, so the rows exist before any reply from the
		// doll can be handled.
		initView();

		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction("com.solrario.android.action.XMPP_STATE");
		mFilter.addAction("com.solrario.android.action.XMPP_DOLL_VOICE_SETTING");
		mFilter.addAction("com.solrario.android.action.XMPP_DOLL_VOICE_GETTING");
		// Only senders holding this permission can deliver these broadcasts.
		registerReceiver(mXMPPBroadcastReceiver, mFilter, Manifest.permission.C2D_MESSAGE, null);
		// The non-cancelable reminder stays up until the current-language reply dismisses it in
		// the handler; its cancel button leaves the screen.
		showReminderDialog();
		
		// The answer comes back as an XMPP_DOLL_VOICE_GETTING broadcast.
		SolrarioService.message_send(mJid + "@chat.example", "*remote-getlanguagesetting");
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mXMPPBroadcastReceiver);
		// Drops a pending timeout so no dialog is built after the activity is gone.
		mHandler.removeMessages(MSG_VOICE_SETTING_FAILED);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mMenu = menu;
		MenuItem item = menu.add(0, MENU_ITEM_CONFIRM_ID, 0, getResources().getString(R.string.common_ok));
		// Stays disabled until the user picks a row other than the doll's current one.
		item.setEnabled(false);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (actLock) {
			if (android.R.id.home == item.getItemId()) {
				showExitDialog();
			}
			return true;
		}

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
			return true;
		case MENU_ITEM_CONFIRM_ID:
			Log.d("Tomas", "click MENU_ITEM_CONFIRM_ID");
			mVoiceChangeSuccessCount = 0;
			// The confirm item is only enabled after a row click, so the position is a valid
			// index; with codes "x,y" and row 1 picked, the command ends in " y".
			String languageCommand = "*remote-setlanguagesetting " + mVoiceInfoItems.get(mSettingsItemPosition).getCode();

			SolrarioService.message_send(mJid + "@chat.example", languageCommand);
			item.setEnabled(false);
			mListView.setEnabled(false);
			actLock = true;

			mProgressView.setVisibility(ProgressView.VISIBLE);
			mProgressView.setHintText(getString(R.string.settings_doll_setting_voice_progress_hint));
			// Ends the wait after 60000 ms with the timeout message if no replies arrive.
			mHandler.sendEmptyMessageDelayed(MSG_VOICE_SETTING_FAILED, WAIT_VOICE_SETTING_TIMEOUT);
			return true;
		}
		return false;
	}

	@Override
	public void onBackPressed() {
        if (actLock) {
        	showExitDialog();
        	return;
        }
        finish();
        overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
		super.onBackPressed();
	}

	private void initView() {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// Initialize the language
		Utilities.initLanguage(getApplicationContext(), displayMetrics);
		this.setTitle(R.string.settings_doll_setting_voice);
		this.setContentView(R.layout.settings_list);
		
		/* Add voice data */
		getVoice(mJid);

		LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// One row per language; the label is empty when the server gave no description for that
		// code.
		for(VoiceInfo mVoiceInfo : mVoiceInfoItems){
			View layout = mLayoutInflater.inflate(R.layout.doll_language_list_item, mListView);
			CheckedTextView textview = (CheckedTextView) layout.findViewById(R.id.text1);
			textview.setText(mVoiceInfo.getDisplayName());
			mSettingsItems.add(layout);
		}

		// The adapter serves the prebuilt views in list order, matching indexes in mVoiceCode.
		mAdapter = new SettingsViewAdapter(mSettingsItems);
		mListView = (ListView) findViewById(R.id.list);

		mListView.setAdapter(mAdapter); 
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (actLock) {
					return;
				}
				// Re-tapping the selected row changes nothing.
				if (position == mSettingsItemPosition) {
					return;
				}
				mSettingsItemPosition = position;
				if (null != mMenu) {
					// For example, if the doll reports row 2 and the user taps row 2 again after
					// tapping row 0, confirm is disabled again.
					mMenu.getItem(MENU_ITEM_CONFIRM_ID).setEnabled(position != mCurrentVoicePosition);
				}
			}
		});
		// Disabled until the current-language reply enables it, so no choice can be made before
		// the active row is known.
		mListView.setEnabled(false);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_bg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		mProgressView = (ProgressView) findViewById(R.id.progress);
	}
	
	/**
	 * Runs the request on a worker thread and joins it, so the caller waits for the map; on a null
	 * response, a non-zero result or bad JSON the map is left as it was.
	 */
	private void getVoiceDesc() {
		Thread mThread = new Thread() {
			public void run() {
				List<NameValuePair> params1 = new ArrayList<NameValuePair>();
				params1.add(new BasicNameValuePair("type", "getToyLanguagesList"));
				params1.add(new BasicNameValuePair("secret", "SERVICE_SECRET"));
				String jsonText = Utilities.requestHttp(D.SERVICE_URL, params1);
				if (null != jsonText) {
					try {
						JSONObject jsonObject = new JSONObject(jsonText);
						if (jsonObject.getInt("result") == 0) {
							JSONArray _jsonArray = jsonObject.getJSONArray("functions");
							for (int i = 0; i < _jsonArray.length(); ++i) {
								// A repeated languageId overwrites the earlier description.
								mVoiceMap.put(_jsonArray.getJSONObject(i).getString("languageId"), _jsonArray.getJSONObject(i).getString("languageDesc")); 
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
		        }
				
			}
		};
		mThread.start();		
		try {
			mThread.join();
		} catch (InterruptedException ie) {
			ie.printStackTrace();
		}
	}
	
	/**
	 * Calls getVoiceDesc first so each code can be given its description; the response nests a
	 * comma-separated string under languages.languages, e.g. "x,y" yields two items.
	 */
	private void getVoice(final String _jid) {
		getVoiceDesc();
		Thread mThread = new Thread() {
			public void run() {
				List<NameValuePair> params1 = new ArrayList<NameValuePair>();
				params1.add(new BasicNameValuePair("type", "getToyLanguagesByJid"));
				params1.add(new BasicNameValuePair("secret", "SERVICE_SECRET"));
				params1.add(new BasicNameValuePair("jid", _jid));
				String jsonText = Utilities.requestHttp(D.SERVICE_URL, params1);
				if (null != jsonText) {
					try {
						JSONObject jsonObject = new JSONObject(jsonText);
						if (jsonObject.getInt("result") == 0) {
							JSONObject _jsonObject = jsonObject.getJSONObject("languages");
							if (_jsonObject.length() > 0) {
								mVoiceCode = _jsonObject.getString("languages").split(",");
								// Clearing first keeps a repeated call from duplicating rows.
								mVoiceInfoItems.clear();
								for (int i=0; i<mVoiceCode.length; ++i) {
									// A code with no description gives null here, which VoiceInfo
									// turns into an empty name.
									mVoiceInfoItems.add(new VoiceInfo(mVoiceCode[i], mVoiceMap.get(mVoiceCode[i])));
								}
							} 
							
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
		        }
			}
		};
		mThread.start();		
		try {
			mThread.join();
		} catch (InterruptedException ie) {
			ie.printStackTrace();
		}
	}
	
	/**
	 * Linear search for the code's index, which is also its row; returns -1 when no codes were
	 * loaded or the code is absent.
	 */
	private int getCurrentVoicePosition(String code) {
		if (null == mVoiceCode) {
			return -1;
		}
		for (int i=0; i<mVoiceCode.length; ++i) {
			if (mVoiceCode[i].equals(code)) {
				return i;
			}
		}
		return -1;
	}

	private void showReminderDialog() {
		// Shows only a cancel action; the empty string is the right button text.
		mDialog = new SolrarioDialog(DollVoiceSettingsActivity.this, 3, getString(R.string.settings_doll_setting_voice_reminder_title), getString(R.string.settings_doll_setting_voice_reminder_desc), getString(R.string.common_cancel), "") {
			@Override
			public void onLeftButtonClick() {
				dismiss();
				mDialog = null;
				finish();
				overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
			}

			@Override
			public void onRightButtonClick() {}
		};
		mDialog.setCancelable(false);
		mDialog.show();
	}

	private void showExitDialog() {
		// Closes any open dialog, such as the reminder, so only one is shown.
		if (null != mDialog) {
			mDialog.dismiss();
			mDialog = null;
		}

		mDialog = new SolrarioDialog(DollVoiceSettingsActivity.this, 4, getString(R.string.settings_doll_setting_voice_exit_title), getString(R.string.settings_doll_setting_voice_exit_desc)) {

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
	 * Created with the activity on the main thread, so broadcasts and the delayed timeout are
	 * handled there and may touch views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_VOICE_GETTING_SUCCESS:
				mListView.setEnabled(true);
				// Checks the doll's current row, as set by the receiver just before this message.
				mListView.setItemChecked(mSettingsItemPosition, true);
				// Closes the reminder dialog opened in onCreate.
				mDialog.dismiss();
				break;
			case MSG_VOICE_SETTING_SUCCESS: {
				// Removes the pending timeout, so the result dialog opens only once per attempt.
				removeMessages(MSG_VOICE_SETTING_FAILED);
				mProgressView.setVisibility(ProgressView.GONE);
				String desc = getString(R.string.settings_doll_setting_voice_exit_desc);
				mDialog = new SolrarioDialog(DollVoiceSettingsActivity.this, 1, desc) {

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
				break;
			}
			case MSG_VOICE_SETTING_FAILED: {
				// Clears any other queued timeout so the failure dialog is built only once.
				removeMessages(MSG_VOICE_SETTING_FAILED);
				mProgressView.setVisibility(ProgressView.GONE);
				String desc = getString(R.string.settings_doll_setting_voice_timeout_desc);
				mDialog = new SolrarioDialog(DollVoiceSettingsActivity.this, 1, desc) {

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
				break;
			}
			}
		}
	};

	private class XMPPBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle extras = intent.getExtras();
			if ("com.solrario.android.action.XMPP_STATE".equals(action)) {
				String state = extras.getString("com.solrario.android.extra.ONLINE_STATUS");
				// A "conflict" disconnect closes the screen; other disconnect reasons are ignored.
				if ("disconnected".equals(state)) {
					String reason = extras.getString("com.solrario.android.extra.REASON", "");
					if ("conflict".equals(reason)) {
						finish();
					}
				}
			} else if ("com.solrario.android.action.XMPP_DOLL_VOICE_SETTING".equals(action)) {
				String state = extras.getString("com.solrario.android.extra.OTA_STATUS");
				if ("md5success".equals(state)) {
					Log.d("Tomas", "mVoiceChangeSuccessCount++");
					mVoiceChangeSuccessCount++;
					// On the second success the count resets and the success dialog is queued;
					// later ones start a new count.
					if (2 == mVoiceChangeSuccessCount) {
						mVoiceChangeSuccessCount = 0;
						mHandler.sendEmptyMessage(MSG_VOICE_SETTING_SUCCESS);
					}
				} else if ("timeout".equals(state)) {
					// A timeout reported by the doll fails at once, without waiting for the
					// delayed message.
					mHandler.sendEmptyMessage(MSG_VOICE_SETTING_FAILED);
				}
			} else if ("com.solrario.android.action.XMPP_DOLL_VOICE_GETTING".equals(action)) {
				String state = extras.getString("com.solrario.android.extra.DOLL_LANGUAGE", "");
				if (state.equals(null)) {
					return;
				}

				mCurrentVoicePosition = getCurrentVoicePosition(state);
				// The current row also becomes the selection, so confirm needs a different row.
				mSettingsItemPosition = mCurrentVoicePosition;
				mHandler.sendEmptyMessage(MSG_VOICE_GETTING_SUCCESS);
			}
		}
	};
	
	/**
	 * Pairs a language code with its label; a null argument keeps the empty-string default.
	 */
	private class VoiceInfo{
		private String mCode = "";
		private String mDisplayName = "";
		
		public VoiceInfo(String _code, String _displayname){
			mCode = (_code == null ? mCode : _code);
			mDisplayName = (_displayname == null ? mDisplayName : _displayname);
		}
		
		public String getCode(){
			return mCode;
		}
		
		public String getDisplayName(){
			return mDisplayName;
		}
	}
}
