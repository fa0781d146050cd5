/*
 * Edits one display name and saves it, either the user's own, a roster entry's (looked up by JID),
 * or a chat group's (looked up by group ID). The START_AS intent extra chooses which. Save first
 * runs an asynchronous connection check. If the device is online, the listener writes the name to
 * the server and the local database and posts DISPLAY_NAME_SET, which returns RESULT_OK and
 * finishes the screen. If offline, it posts MESSAGE_ERR to hide the progress view and re-enable
 * Save. The text watcher keeps mDisplayName in sync with the edit box and enables Save only while
 * the box is non-empty.
 */
package com.solrario.android.face.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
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
import com.solrario.android.service.AccountService;
import com.solrario.android.service.SolrarioService;
import com.solrario.android.sqlite.model.ChatGroup;
import com.solrario.android.sqlite.model.Roster;
import com.solrario.android.utility.ConnectionState;
import com.solrario.android.utility.Utilities;
import com.solrario.android.view.ProgressView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The EXTRA_VALUE constants are the values callers put in the START_AS extra. An unknown value
 * behaves like NONE: no prefill, no title change, and nothing is written on save.
 */
public class DisplayNameActivity extends SherlockFragmentActivity implements View.OnClickListener, TextWatcher{
	public static final int EXTRA_VALUE_NONE = 0;
	public static final int EXTRA_VALUE_PERSONAL_DISPLAY_NAME = 1;
	public static final int EXTRA_VALUE_DOLL_DISPLAY_NAME = 2;
	public static final int EXTRA_VALUE_GROUP_DISPLAY_NAME = 3;
	/**
	 * Codes used only between the connection callback and mHandler.
	 */
	private final int MESSAGE_ERR = 2304;
	private final int MESSAGE_DISPLAY_NAME_SET = 2305;
	private XMPPBroadcastReceiver mXMPPBroadcastReceiver = new XMPPBroadcastReceiver();
	private ConnectionState mConnectionState = new ConnectionState();
	private Button mButtonSave = null;
	private EditText mDisplayNameEditText = null;
	private ProgressView mProgress = null;
	private String mDisplayName = "";
	private String mJID = "", mGID = "";
	/**
	 * While true, the back key and the home item are swallowed. onResume resets it to false.
	 */
	private boolean actLock = false;
	private int mLaunchFor = EXTRA_VALUE_NONE;
	private String mLanguage = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		if (null != intent) {
			mLaunchFor = intent.getIntExtra("com.solrario.android.extra.START_AS", EXTRA_VALUE_NONE);
			mJID = intent.getStringExtra("com.solrario.android.extra.JID");
			mGID = intent.getStringExtra("com.solrario.android.extra.GROUP_ID");
			// Missing extras become "" so later equals() and database lookups never receive null.
			if (null == mJID) {
				mJID = "";
			}
			
			if (null == mGID) {
				mGID = "";
			}
		}
		
		initView();
	
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.solrario.android.action.XMPP_STATE");
		registerReceiver(mXMPPBroadcastReceiver, intentFilter, Manifest.permission.C2D_MESSAGE, null);
		
		mLanguage = getResources().getConfiguration().locale.getLanguage();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		actLock = false;
	}
	
	@Override
    protected void onDestroy() {
		unregisterReceiver(mXMPPBroadcastReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(actLock) {
			return true;
		}
		switch (item.getItemId()) {
		//ActionBar back item id
		case android.R.id.home:
			// Leaving by back or home reports RESULT_CANCELED. Only a completed save reports
			// RESULT_OK.
			setResult(RESULT_CANCELED);
			finish();
			overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
			return true;
		default:
			return false;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(actLock) {
			return true;
		}
		
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			setResult(RESULT_CANCELED);
			finish();
			overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()){
	      case R.id.save_button:
	    	  // Save is disabled until the check reports back, so repeated taps cannot start more
	    	  // than one save.
	    	  mProgress.setVisibility(View.VISIBLE);
				mButtonSave.setEnabled(false);
				mConnectionState.checkNetWorkConnection(getApplicationContext(), onCheckListener);
	    	  break;
	      default:
	         break;
	    }
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {		
		// The filter runs only for Russian. Calling setText inside the watcher fires it again, but
		// on that pass the text already equals its filtered form, so it does not loop. The cursor
		// is then moved to the end.
		if ("ru".equals(mLanguage)) {
			String name = mDisplayNameEditText.getText().toString();
			String filterName = Utilities.filterSpecialCharacters(name);
			
			if (!name.equals(filterName)) {
				mDisplayNameEditText.setText(filterName);
				mDisplayNameEditText.setSelection(filterName.length());
			}
		}
	}
	  
	@Override
	public void afterTextChanged(Editable s) {
		// Every edit updates mDisplayName, which the save listener later reads. For example,
		// clearing the box leaves "" and disables Save.
		mDisplayName = mDisplayNameEditText.getText().toString();
		
		if (mDisplayName.length() > 0) {
			mButtonSave.setEnabled(true);
		}
		else {
			mButtonSave.setEnabled(false);
		}
	}

	private void initView() {
		//initial language
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm); 
		Utilities.initLanguage(getApplicationContext(), dm);
		
		//set title
		this.setTitle(R.string.settings_display_name_title);

		this.setContentView(R.layout.display_name_activity);

		mDisplayNameEditText = (EditText) findViewById(R.id.displayname_edittext);
		mButtonSave = (Button) findViewById(R.id.save_button);
		mProgress = (ProgressView) findViewById(R.id.progress);
		
		switch (mLaunchFor) {
		case EXTRA_VALUE_PERSONAL_DISPLAY_NAME:
			mDisplayName = AccountService.getDisplayName(getApplicationContext());
			//set actionbar title
			getSupportActionBar().setTitle(R.string.settings_personal_setting_name);
			break;
		case EXTRA_VALUE_DOLL_DISPLAY_NAME:
			Roster roster = SolrarioService.getDB(getApplicationContext()).getRosterByName(mJID);
			if (null != roster) {
				mDisplayName = roster.getDisplayName();
			}
			//set actionbar title
			getSupportActionBar().setTitle(R.string.settings_doll_setting_name);
			break;
		case EXTRA_VALUE_GROUP_DISPLAY_NAME:
			ChatGroup group = SolrarioService.getDB(getApplicationContext()).getGroupByName(mGID);
			if (null != group) {
				// A group with no name set shows an empty box rather than its generated display
				// name.
				mDisplayName = group.isNamed() ? group.getDisplayName() : "";
			}
			//set actionbar title
			getSupportActionBar().setTitle(R.string.settings_group_setting_name);
			break;
		default:
			break;
		}
		
		// The watcher is attached before setText, so afterTextChanged runs for the prefilled name
		// and sets mDisplayName and the Save state.
		mDisplayNameEditText.addTextChangedListener(this);
		mDisplayNameEditText.setText(mDisplayName);
		mButtonSave.setOnClickListener(this);
		
		if (mDisplayName.length() > 0) {
			mButtonSave.setEnabled(true);
		}
		
		//ActionBar
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.getSupportActionBar().setHomeButtonEnabled(true);
		this.getSupportActionBar().setBackgroundDrawable(this.getResources().getDrawable(R.drawable.actionbar_bg));
	}
	
	/**
	 * The Handler binds to the thread that builds the activity, so the UI work below runs there
	 * whatever thread delivers the connection callback.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_ERR:
			    mProgress.setVisibility(View.GONE);
			    // Save is re-enabled only if the box still has text, matching the rule in
			    // afterTextChanged.
			    mButtonSave.setEnabled(mDisplayName.length() > 0);
			    break;
			case MESSAGE_DISPLAY_NAME_SET:
				setResult(RESULT_OK);
				finish();
				overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
				break;
			default:
				break;
			}
		}
	};
	
	private ConnectionState.OnCheckListener onCheckListener = new ConnectionState.OnCheckListener() {
		@Override
		public void onCheckedConnection(boolean result) {
			//On connected
			if(result) {
				ChatGroup group = null;
				switch (mLaunchFor) {
				case EXTRA_VALUE_PERSONAL_DISPLAY_NAME:
					// Besides updating the server profile, each roster entry of this account gets
					// a "*profile-update" chat message, so contacts can refresh the new name.
					AccountService.setVcard(getApplicationContext(), mDisplayName, null);
					
					List<Roster> rosterByUser = SolrarioService.getDB(getApplicationContext()).getRosterByUser(AccountService.getAccount(getApplicationContext()));
					for (Iterator<Roster> iterator = rosterByUser.iterator(); iterator.hasNext();) {
						Roster roster = iterator.next();						
						SolrarioService.message_send(roster.getName() + "@chathost.example", "*profile-update");
					}
					break;
				case EXTRA_VALUE_DOLL_DISPLAY_NAME:
					Roster mRoster = SolrarioService.getDB(getApplicationContext()).getRosterByName(mJID);
					if (null != mRoster) {
						// The vCard is sent and the roster row updated only when the name actually
						// changed.
						if (!mDisplayName.equals(mRoster.getDisplayName())) {
							String photoPath = mRoster.getPhotoPath();
							SolrarioService.vcard_set_withpath(mJID, mDisplayName, photoPath);
							
							mRoster.setDisplayName(mDisplayName);
							SolrarioService.getDB(getApplicationContext()).updateRoster(mRoster);
						}
					}
					
					// This mode also renames the group found by mGID when one exists.
					group = SolrarioService.getDB(getApplicationContext()).getGroupByName(mGID);
					if (null != group) {
						group.setDisplayName(mDisplayName);
						group.setNamed(true);
						
						SolrarioService.getDB(getApplicationContext()).updateGroup(group);
						
						// The URL-encoded name is sent as the path argument of the group sync; for
						// example, "My Group" becomes "My%20Group".
						String photoPath  = Uri.encode(mDisplayName);
						SolrarioService.group_sync_send(group.getName(), group.getMembers(), photoPath);
					}
					break;
				case EXTRA_VALUE_GROUP_DISPLAY_NAME:
					group = SolrarioService.getDB(getApplicationContext()).getGroupByName(mGID);
					if (null != group) {
						group.setDisplayName(mDisplayName);
						group.setNamed(true);
						
						SolrarioService.getDB(getApplicationContext()).updateGroup(group);
						
						String photoPath  = Uri.encode(mDisplayName);
						SolrarioService.group_sync_send(group.getName(), group.getMembers(), photoPath);
					}
					break;
				default:
					break;
				}
				
				try {
					// Success is posted after the switch even if no roster or group was found, so
					// the screen still closes with RESULT_OK.
					mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_DISPLAY_NAME_SET));
				} 
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			else {
				try {
					mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_ERR));
				} 
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	private class XMPPBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle b = intent.getExtras();
			
			if("com.solrario.android.action.XMPP_STATE".equals(action)){
				if("disconnected".equals(b.getString("com.solrario.android.extra.ONLINE_STATUS"))){
					// A missing reason defaults to "", so only an explicit "conflict" disconnect
					// closes the screen.
					if("conflict".equals(b.getString("com.solrario.android.extra.REASON", ""))){
						DisplayNameActivity.this.finish();
					}
				}
			}
		}
	}
}
