/*
 * Screen that finds another account by phone number and then invites it, either into a group built
 * around a doll or by adding one of its dolls to a doll group, depending on the START_AS extra
 * read in onCreate. Control runs from the search button through a network check to searchFriend.
 * searchFriend queries the web service on a worker thread and posts the result to mHandler.
 * mHandler either uses the local roster or asks for a vCard, whose reply comes back through
 * XMPPBroadcastReceiver. The add button then calls performInvitation, which ends in inviteGroup or
 * addMember and finally MESSAGE_SENT_INVITATION. The handler, the receiver and the worker threads
 * share the plain String fields below, so the order of these steps decides what each field holds.
 * The static checkInvitation and updateInvitation report to a handler supplied by their caller
 * instead of this screen's.
 */
package com.solrario.android.face.friends;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.solrario.android.Manifest;
import com.solrario.android.R;
import com.solrario.android.data.D;
import com.solrario.android.model.DollGroupItem;
import com.solrario.android.service.AccountService;
import com.solrario.android.service.SolrarioService;
import com.solrario.android.sqlite.model.ChatGroup;
import com.solrario.android.sqlite.model.ChatRoom;
import com.solrario.android.sqlite.model.DollGroup;
import com.solrario.android.sqlite.model.Roster;
import com.solrario.android.utility.ConnectionState;
import com.solrario.android.utility.CountryCode;
import com.solrario.android.utility.Log;
import com.solrario.android.utility.Utilities;
import com.solrario.android.view.SolrarioDialog;
import com.solrario.android.view.ProgressView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the search and add buttons and as the text watcher of the
 * phone field, so both callbacks below switch on the view or read mEditTextPhone directly.
 */
public class FriendsSearchActivity extends SherlockFragmentActivity implements View.OnClickListener, TextWatcher {

	/**
	 * Local message codes for mHandler; the same switch also handles shared D.* codes, so these
	 * values must not collide with them.
	 */
	private final int MESSAGE_ERR 					= 2305;
	private final int MESSAGE_SEARCHED_FRIENDS 		= 2306;
	private final int MESSAGE_GOT_VCARD				= 2307;
	private final int MESSAGE_SHOW_SELF				= 2308;
	private final int MESSAGE_SHOW_DOLLS			= 2309;
	private final int MESSAGE_SHOW_DOLL_NOT_FOUND	= 2310;
	private final int MESSAGE_UPDATE_MEMBER_INFO	= 2311;
	private final int MESSAGE_INVITE_FRIENDS_SUCCESS= 2312;
	private final int MESSAGE_SENT_INVITATION		= 2313;
	
	/**
	 * Runs the network check started by the search button; its answer arrives in onCheckListener,
	 * not as a return value.
	 */
	private ConnectionState mConnectionState 			= new ConnectionState();
	/**
	 * Registered in onCreate and unregistered in onDestroy, so vCard and state broadcasts are
	 * still handled while the screen is stopped.
	 */
	private XMPPBroadcastReceiver mXMPPBroadcastReceiver= new XMPPBroadcastReceiver();	
	
	/**
	 * Maps a doll JID to its inflated row, so a tap or a late vCard can restyle the right row;
	 * cleared and refilled on each showDolls call.
	 */
	private HashMap<String, View> mHashDollViews		= new HashMap<String, View>();
	
	/**
	 * Dolls of the found user, replaced as a whole by perform on a worker thread and read on the
	 * main thread by showDolls and the member-info update.
	 */
	private ArrayList<DollGroupItem> mChildrenList	= new ArrayList<DollGroupItem>();
	
	/**
	 * Every entry has the form "+<code> <country name>", which getCountryCode relies on when it
	 * cuts the code back out.
	 */
	private ArrayList<String> mCountries	= null;
	private LinearLayout mLayoutDolls		= null;	
	private Spinner mSpinner				= null;
	private EditText mEditTextPhone			= null;
	private Button mButtonSearch			= null;
	private Button mButtonAdd				= null;
	private ImageView mImageViewPicture		= null;
	private TextView mTextViewName			= null;
	private ProgressView mProgress			= null;
	private SolrarioDialog mDialog			= null;
	
	/**
	 * Account whose profile is shown; MESSAGE_SENT_INVITATION compares it with the own account to
	 * choose between finishing at once and showing a confirmation dialog.
	 */
	private String mJID				= "";
	/**
	 * JID returned by the last search, or null or empty when none was found; the receiver matches
	 * incoming vCards against it.
	 */
	private String mParentID		= "";
	private String mPhoneNumber		= "";
	private String mFriendPhotoPath	= "";
	private String mFriendName		= "";
	/**
	 * The next three fields come from the extras in mode 3; in mode 4 mToy is later taken from the
	 * chat room owner instead.
	 */
	private String mInviter			= "";
	/**
	 * An empty value makes performInvitation create a new group and store its id here, so a second
	 * tap on add skips creation.
	 */
	private String mGID				= "";
	private String mToy				= "";
	/**
	 * Comma-separated members of the doll group, filled in MESSAGE_GOT_VCARD before perform tests
	 * each owner against it.
	 */
	private String mMembers			= "";
	/**
	 * JID of the tapped doll row; stays empty until a row is tapped, and the add button stays
	 * disabled until then.
	 */
	private String mSelectedDoll	= "";
	
	/**
	 * Defaults to 2 when the extra is absent; only 3 and 4 have their own branches in
	 * performInvitation and in the handler.
	 */
	private int	mType				= 2;
	/**
	 * Read only in mode 4, with -1 when the extra is missing; MESSAGE_GOT_VCARD uses it to find
	 * the chat room whose owner is the doll group.
	 */
	private int mChatRoomID			= 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before the extras are read because the views and the country spinner must exist
		// before any message can reach mHandler.
		initView();
		
		Bundle extras = getIntent().getExtras();
		
		if (extras != null) {
			mType = extras.getInt("com.solrario.android.extra.START_AS", 2);
			
			if (3 == mType) {
				mInviter 	= extras.getString("com.solrario.android.extra.JID", "");
				mGID		= extras.getString("com.solrario.android.extra.GROUP_ID", "");
				mToy		= extras.getString("com.solrario.android.extra.DOLL_ID", "");
			} else if (4 == mType){
				mChatRoomID	= extras.getInt("com.solrario.android.extra.CHATROOM_ID", -1);
			}		
		}
		
		// Registered with a permission and a null scheduler, so only senders holding C2D_MESSAGE
		// can deliver here and onReceive runs on the main thread, the same thread as mHandler.
		IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrario.android.action.XMPP_VCARD");
        filter.addAction("com.solrario.android.action.XMPP_STATE");
        registerReceiver(mXMPPBroadcastReceiver, filter, Manifest.permission.C2D_MESSAGE, null);
        
	}

	@Override
	protected void onStart() {		
		super.onStart();
	}

	@Override
	protected void onStop() {
		
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		// Pairs with the registration in onCreate; leaving it out would leak the receiver after
		// the activity is gone.
		unregisterReceiver(mXMPPBroadcastReceiver); 
		super.onDestroy();		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
	    // The action bar home button closes the screen with the same slide animation as the back
	    // key; any other item is left unhandled by returning false.
	    switch (item.getItemId()) {	    
	    	case android.R.id.home:	    		
	    		finish();
	    		overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
	            break;	            
	        default:
	            return false;
	    }
	    
        return true;
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
		// Back is consumed here so the custom exit animation is used; every other key goes to the
		// default handling.
		if(KeyEvent.KEYCODE_BACK == keyCode){
			finish();
			overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.search_button:			
			// Show progress bar; prevent the duplication of network connections
			mProgress.setVisibility(View.VISIBLE);
			mSpinner.setEnabled(false);
			mEditTextPhone.setEnabled(false);
			mButtonSearch.setEnabled(false);			
			// The check is asynchronous: onCheckListener either starts searchFriend or posts
			// D.MESSAGE_NETWORK_DISCONNECTED, and every failure path re-enables the three inputs
			// disabled above.
			mConnectionState.checkNetWorkConnection(getApplicationContext(), onCheckListener);
			
			break;
		// By this point the search button is already hidden by the profile or dolls view, so only
		// the country and phone inputs need locking while the invitation runs.
		case R.id.add_button:
			mProgress.setVisibility(View.VISIBLE);
			mSpinner.setEnabled(false);
			mEditTextPhone.setEnabled(false);
			performInvitation();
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
		
	}

	/**
	 * Keeps mPhoneNumber in step with the field and allows a search only while it holds at least
	 * one character; an empty field disables the button again.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		mPhoneNumber = mEditTextPhone.getText().toString();
		
		if (mPhoneNumber.length() > 0) {
			mButtonSearch.setEnabled(true);
		} else {
			mButtonSearch.setEnabled(false);
		}
	}
	
	/**
	 * Binds the views, wires the listeners and fills the country spinner; initCountryCode must
	 * come after findViewById because it fills mSpinner.
	 */
	private void initView() {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		Utilities.initLanguage(getApplicationContext(), displayMetrics);
		setTitle(R.string.chat_more_item_invitation);
		setContentView(R.layout.friend_search_activity);
		
		mLayoutDolls		= (LinearLayout)findViewById(R.id.dolls);
		mSpinner			= (Spinner)findViewById(R.id.countries_spinner);
		mEditTextPhone		= (EditText)findViewById(R.id.phone_edittext);
		mButtonSearch		= (Button)findViewById(R.id.search_button);
		mButtonAdd			= (Button)findViewById(R.id.add_button);
		mImageViewPicture	= (ImageView)findViewById(R.id.photo);
		mTextViewName		= (TextView)findViewById(R.id.name);
		mProgress			= (ProgressView)findViewById(R.id.progress);
		
		mEditTextPhone.addTextChangedListener(this);
		mButtonSearch.setOnClickListener(this);	
		mButtonAdd.setOnClickListener(this);
		initCountryCode();
		
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_bg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    getSupportActionBar().setHomeButtonEnabled(true);
	}
	
	/**
	 * Builds the country list for the spinner and preselects the entry whose dialing code matches
	 * the SIM or network code. The fixed code 886 is the fallback when neither yields one. Labels
	 * come from the available Java locales and then from the MissedCountryCodes resource, are
	 * de-duplicated and sorted, and each label carries its code for getCountryCode.
	 */
	private void initCountryCode() {
		Locale localeDefault = getResources().getConfiguration().locale;
		// Makes the configured resource locale the JVM default, so getDisplayCountry() in the loop
		// names countries in that language.
		Locale.setDefault(localeDefault);
		Locale[] locales = Locale.getAvailableLocales();
		CountryCode countryCode = new CountryCode(this);
		String defaultValue = countryCode.getCurrentSimCountryCode();
		
		if (null == defaultValue || "".equals(defaultValue)) {
			defaultValue = countryCode.getCurrentSimCountryCode();
			
			if (null == defaultValue || "".equals(defaultValue)) {
				defaultValue = countryCode.getCurrentNetworkCountryCode();
				
				if (null == defaultValue || "".equals(defaultValue)) {
					defaultValue = "886";
				}			
			}
		}
		
		mCountries = new ArrayList<String>();
		String strItem			= "";
		String defaultCountry	= "";
		String variant 			= null;
		
		// Each locale is mapped to a dialing code through CountryCode; locales whose country and
		// variant both map to nothing are skipped.
		for (Locale locale : locales) {
			// Reset at each pass, so if reading the locale throws, the lookup below sees null
			// rather than the previous locale's value.
			strItem			= null;
			variant			= null;
			
			try {
				strItem 		= locale.getCountry();
				variant			= locale.getVariant();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// The ISO country is tried first and the variant only when that gives null or empty,
			// so the variant matters only for locales without a usable country.
			strItem = countryCode.getCountryCode(strItem);
			boolean defaultCountryCode = false;
			
			if (null == strItem || "".equals(strItem)) {
				strItem = countryCode.getCountryCode(variant);
				
				if (null == strItem || "".equals(strItem)) {
					
					continue;
				}
			}
			
			// Compares the bare code before it is wrapped into a label, because defaultValue holds
			// just the digits.
			defaultCountryCode = strItem.equals(defaultValue);
			strItem = "+" + strItem + " " +  locale.getDisplayCountry();
			
			// Several locales can share one country, such as two languages for the same region,
			// and they give identical labels, so only the first is kept; the same code with
			// different country names yields separate entries.
			if (strItem.length() > 0 && !mCountries.contains(strItem)) {
				mCountries.add(strItem);
				
				// If several new labels carry the default code, the last one added wins, judged by
				// insertion order rather than the sorted order.
				if (defaultCountryCode) {
					defaultCountry = strItem;
				}
			}
			
		}
		
		// Each entry must hold a comma: the part before it is looked up like a locale country and
		// the part after it becomes the display name, so an entry without a comma would throw on
		// details[1].
		String[] missedCountries = getResources().getStringArray(R.array.MissedCountryCodes);
		
		for (String country : missedCountries) {
			String[] details = country.split(",");
			strItem = details[0];
			strItem = countryCode.getCountryCode(strItem);
			boolean defaultCountryCode = false;
			
			if (null == strItem || "".equals(strItem)) {
				continue;
			}
			
			defaultCountryCode = strItem.equals(defaultValue);
			strItem = "+" + strItem + " " +  details[1];
			
			if (strItem.length() > 0 && !mCountries.contains(strItem)) {
				mCountries.add(strItem);
				
				if (defaultCountryCode) {
					defaultCountry = strItem;
				}
			}
		}		
		
		// Labels all start with "+", so the order is by code digits as text, e.g. "+1 ..." before
		// "+44 ..." before "+886 ...", and "+1 X" before "+12..." because a space sorts before a
		// digit.
		Collections.sort(mCountries, String.CASE_INSENSITIVE_ORDER);		
		mSpinner = (Spinner)findViewById(R.id.countries_spinner);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, mCountries);
		mSpinner.setAdapter(adapter);
		// When no label matched defaultValue, defaultCountry stays empty and indexOf returns -1.
		mSpinner.setSelection(mCountries.indexOf(defaultCountry), true);		
	}
	
	/**
	 * Cuts the digits between the "+" and the first space, e.g. "+44 United Kingdom" gives "44". A
	 * selected item is required, and searchFriend calls this from its worker thread.
	 */
	private String getCountryCode() {
		String strCountryCode	= mSpinner.getSelectedItem().toString();
		return strCountryCode.substring(strCountryCode.indexOf("+") + 1, strCountryCode.indexOf(" "));
	}
	
	/**
	 * Shows the found user with their dolls and keeps add disabled until a row is tapped. Rows are
	 * rebuilt from mChildrenList: enabled dolls are tappable with a single selection, and the
	 * others get a mask over their selected look (already a member) or their deselected look, with
	 * no click listener.
	 */
	private void showDolls() {
		mImageViewPicture.setVisibility(View.VISIBLE);
		mTextViewName.setVisibility(View.VISIBLE);
		mLayoutDolls.setVisibility(View.VISIBLE);
		mButtonAdd.setVisibility(View.VISIBLE);
		mButtonAdd.setEnabled(false);
		mButtonSearch.setVisibility(View.GONE);
		mProgress.setVisibility(View.GONE);
		
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = null;
		
		mHashDollViews.clear();
		mLayoutDolls.removeAllViews();
		
		for (DollGroupItem item:mChildrenList) {
			view = inflater.inflate(R.layout.dollgroup_doll, null);
			
			// Verify if the doll item is available
			if (item.isEnabled()) {
				view.setTag(item.getJID());
				view.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						View viewClicked = null;
						
						// Turns the previously selected row back to its deselected look unless the
						// same row was tapped again, so at most one row shows as selected.
						if (null != mSelectedDoll && !"".equals(mSelectedDoll)) {
							viewClicked = mHashDollViews.get(mSelectedDoll);

							if (!viewClicked.equals(v)) {
								viewClicked.findViewById(R.id.deselected).setVisibility(View.VISIBLE);
								viewClicked.findViewById(R.id.selected).setVisibility(View.GONE);
							}
						}
						
						mSelectedDoll = (String)v.getTag();
						viewClicked = v;
						
						viewClicked.findViewById(R.id.deselected).setVisibility(View.GONE);
						viewClicked.findViewById(R.id.selected).setVisibility(View.VISIBLE);
						mButtonAdd.setEnabled(true);
					}
				});
				view.findViewById(R.id.dmask).setVisibility(View.GONE);
				view.findViewById(R.id.smask).setVisibility(View.GONE);
				view.findViewById(R.id.selected).setVisibility(View.GONE);
				view.findViewById(R.id.deselected).setVisibility(View.VISIBLE);
			} else {
				
				if (item.isChecked()) {
					view.findViewById(R.id.deselected).setVisibility(View.GONE);
					view.findViewById(R.id.selected).setVisibility(View.VISIBLE);
					view.findViewById(R.id.smask).setVisibility(View.VISIBLE);
				} else {
					view.findViewById(R.id.selected).setVisibility(View.GONE);
					view.findViewById(R.id.deselected).setVisibility(View.VISIBLE);
					view.findViewById(R.id.dmask).setVisibility(View.VISIBLE);
				}
				
			}
			
			// An empty or null name falls back to the default doll label and a missing photo to
			// the default icon, on both the selected and deselected halves of the row.
			if (null == item.getDisplayName() || "".equals(item.getDisplayName())) {
				((TextView)view.findViewById(R.id.dname)).setText(R.string.default_doll);
				((TextView)view.findViewById(R.id.sname)).setText(R.string.default_doll);
			} else {
				((TextView)view.findViewById(R.id.dname)).setText(item.getDisplayName());
				((TextView)view.findViewById(R.id.sname)).setText(item.getDisplayName());
			}
			
			if (null == item.getPhotoPath() || "".equals(item.getPhotoPath())) {
				((ImageView)view.findViewById(R.id.dimage)).setImageResource(R.drawable.dficon_modo);
				((ImageView)view.findViewById(R.id.simage)).setImageResource(R.drawable.dficon_modo);
			} else {
				((ImageView)view.findViewById(R.id.dimage)).setImageBitmap(Utilities.getCircleImage(item.getPhotoPath()));
				((ImageView)view.findViewById(R.id.simage)).setImageBitmap(Utilities.getCircleImage(item.getPhotoPath()));
			}
			
			// Keyed by JID, so a duplicate JID in the list would leave only its last row reachable
			// through the map, although both rows are added to the layout.
			mHashDollViews.put(item.getJID(), view);
			mLayoutDolls.addView(view);
		}
	}
	
	/**
	 * Sends the search on a new thread, building the phone parameter from the selected country
	 * code and the raw field text. Result 0 posts MESSAGE_SEARCHED_FRIENDS with a JID, or with
	 * null when the user array is empty. Anything else posts MESSAGE_ERR whose arg1 is the server
	 * result, or -1 when there was no response or getInt itself failed.
	 */
	private void searchFriend() {
		
		new Thread() {
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("type", "search"));
				params.add(new BasicNameValuePair("secret", "YOUR_SERVICE_SECRET"));
				params.add(new BasicNameValuePair("phones", AccountService.getUniPhoneNumber(getCountryCode(),
                																			mEditTextPhone.getText().toString())));				
				String strResponse = Utilities.requestHttp(D.SERVICE_URL, params);
				int result = -1;
				
				if (null != strResponse) {
					try {
						JSONObject jResponse = new JSONObject(strResponse);
						result = jResponse.getInt("result");
						
						if (0 == result) {
							JSONArray jArray = jResponse.getJSONArray("user");
							JSONObject jObj = null;
							String jid = null;
							int length = jArray.length();
							
							// Only the first match is used; an empty array leaves jid null, which
							// the handler turns into the no-such-id dialog.
							if (length > 0) { // Just get the first user now
								jObj = (JSONObject) jArray.get(0);
								jid = jObj.getString("jid");
							}
							
							mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_SEARCHED_FRIENDS, jid));
							return;
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				Message message = mHandler.obtainMessage(MESSAGE_ERR);
				message.arg1 = result;
				mHandler.sendMessage(message);
			};
			
		}.start();		
		
	}
	
	/**
	 * Moves perform off the main thread; since perform is synchronized on the activity,
	 * overlapping requests run one after another rather than together.
	 */
	private void getDolls(final String jid) {
		new Thread() {
			public void run() {				
				perform(jid);
			}
			
		}.start();
	}
	
	/**
	 * Fetches the dolls owned by jid and derives each row's state. Names and photos come from the
	 * local roster when known; otherwise a vCard is requested, and its later reply updates the row
	 * through MESSAGE_UPDATE_MEMBER_INFO. It ends by posting either the show-dolls or the
	 * not-found message.
	 */
	private synchronized void perform(final String jid) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("type", "getOwnersToyByJid"));
		params.add(new BasicNameValuePair("secret", "YOUR_SERVICE_SECRET"));
		params.add(new BasicNameValuePair("jid", jid));
		String strResponse = Utilities.requestHttp(D.SERVICE_URL, params);
		
		if (null != strResponse) {
			try {
				JSONObject jResponse = new JSONObject(strResponse);
				int result = jResponse.getInt("result");
				
				if (0 == result) {
					JSONArray jArray = jResponse.getJSONArray("owners");
					Roster rosterEntity = null;
					String displayName	= null;
					String photoPath	= null;
					JSONObject jObj = null;
					String owner = null;
					String functions = null;
					int length = jArray.length();
					ArrayList<DollGroupItem> list = new ArrayList<DollGroupItem>();
					
					for (int i = 0; i < length; i++) {
						jObj 		= (JSONObject) jArray.get(i);
						owner 		= jObj.getString("jid");
						functions	= jObj.getString("functions");
						rosterEntity= SolrarioService.getDB(getApplicationContext()).getRosterByName(owner);
						
						// An unknown owner starts with an empty name and photo, so showDolls draws
						// the defaults until the vCard reply arrives.
						if (null == rosterEntity) {
							displayName	= "";
							photoPath	= "";
							SolrarioService.vcard_get(owner + "@chatserver.example");
						} else {
							displayName	= rosterEntity.getDisplayName();
							photoPath	= rosterEntity.getPhotoPath();
						}
						
						// Verify if the doll had already been member of the dollgroup
						boolean isMember = ("," + mMembers.replace(" ", "") + ",").contains("," + owner + ",");
						boolean isAdmin = functions.contains("001");
						// A doll can be picked only when its functions string contains "001"
						// (isAdmin) and it is not already a member; every other doll is shown
						// masked.
						boolean isEnabled = isAdmin && !isMember;
						list.add(new DollGroupItem(owner, jid, displayName, photoPath, 1, isEnabled, isMember, isAdmin));
					}
					// When the response is null or result is non-zero, the list is left as it was,
					// so the size check below decides on its previous content, which is empty on a
					// first search.
					mChildrenList = list;
					
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(MESSAGE_ERR);
				return;
			}					
		}
		
		
		if (mChildrenList.size() > 0) {
			mHandler.sendEmptyMessage(MESSAGE_SHOW_DOLLS);
		} else {
			mHandler.sendEmptyMessage(MESSAGE_SHOW_DOLL_NOT_FOUND);
		}
		
	}
	
	/**
	 * Asks the service to invite invitee into group gid on behalf of jid with doll toy. Mode 3
	 * passes (found user, group, inviter, doll), and mode 4 passes (found user, doll group JID,
	 * own account, selected doll). Success posts MESSAGE_SENT_INVITATION; failure posts
	 * MESSAGE_ERR with the result or -1.
	 */
	private void inviteGroup(final String invitee, 
							final String gid,
							final String jid,
							final String toy) {
		
		new Thread() {
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("type", "inviteFamilyGroup"));
				params.add(new BasicNameValuePair("secret", "YOUR_SERVICE_SECRET"));
				params.add(new BasicNameValuePair("invitee", invitee));
				params.add(new BasicNameValuePair("gid", gid));
				params.add(new BasicNameValuePair("jid", jid));
				params.add(new BasicNameValuePair("toy", toy));
				String strResponse = Utilities.requestHttp(D.SERVICE_URL, params);
				int result = -1;
				
				if (null != strResponse) {
					try {
						JSONObject jResponse = new JSONObject(strResponse);
						result = jResponse.getInt("result");
						
						if (0 == result) {
							mHandler.sendEmptyMessage(MESSAGE_SENT_INVITATION);
							return;
						}							
					} catch (Exception e) {
						e.printStackTrace();
					}					
				}
				
				Message message = mHandler.obtainMessage(MESSAGE_ERR);
				message.arg1 = result;
				mHandler.sendMessage(message);
			};
			
		}.start();		
	}
	
	/**
	 * Static so other screens can poll pending invitations for jid. The list of Invitation objects
	 * goes to the caller's handler with D.MESSAGE_CHECK_INVITATION_SUCCESS. A null response, a
	 * non-zero result or a JSONException sends D.MESSAGE_INVITE_FRIEND_ERROR instead.
	 */
	public static void checkInvitation(final String jid, final Handler mHandler) {
		
		new Thread() {
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("type", "getInviters"));
				params.add(new BasicNameValuePair("secret", "YOUR_SERVICE_SECRET"));
				params.add(new BasicNameValuePair("jid", jid));
				String strResponse = Utilities.requestHttp(D.SERVICE_URL, params);
				
				if (null != strResponse) {
					
					try {
						JSONObject jResponse = new JSONObject(strResponse);
						int result = jResponse.getInt("result");
						
						if (0 == result) {
							JSONArray jArray = jResponse.getJSONArray("inviters");
							JSONObject jObj = null;
							int length = jArray.length();
							ArrayList<Invitation> listInvitations = new ArrayList<Invitation>();
							
							for (int i = 0; i < length; i++) {
								jObj = jArray.getJSONObject(i);
								String inviter = jObj.getString("jid");
								String gid = jObj.getString("gid");
								String toy = jObj.getString("toy");
								listInvitations.add(new Invitation(inviter, gid, toy));
							}						
							// Notify listener						
							mHandler.sendMessage(mHandler.obtainMessage(D.MESSAGE_CHECK_INVITATION_SUCCESS, listInvitations));
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}					
				}
				
				mHandler.sendEmptyMessage(D.MESSAGE_INVITE_FRIEND_ERROR);
			}
			
		}.start();
		
	}
	
	/**
	 * Immutable holder for one pending invitation; the constructor is package-private, and
	 * checkInvitation is the place in this class that creates instances.
	 */
	public static class Invitation {
		private String inviter	= "";
		private String gid		= "";
		private String toy		= "";
		
		Invitation(final String inviter, final String gid, final String toy) {
			this.inviter	= inviter;
			this.gid		= gid;
			this.toy		= toy;
		}
		
		public String getInviter() {
			return inviter;
		}
		
		public String getGid() {
			return gid;
		}
		
		public String getToyJid() {
			return toy;
		}
	}
	
	/**
	 * Mode 3 makes sure a group exists before inviting. An empty mGID creates the group locally as
	 * "<current millis>.<own account>", e.g. "1000.acct", with members "inviter,doll", links or
	 * creates the doll's chat room and syncs the group. Mode 4 adds the selected doll directly
	 * when the found account is the user's own, and sends an invitation otherwise.
	 */
	private void performInvitation() {
		
		if (3 == mType) {
			
			if (null == mGID || "".equals(mGID)) {
				
				// Create group
				String strMembers = mInviter + "," + mToy;
				Log.e("DebugLog", "mTarMembers=" + strMembers);
				mGID 					= System.currentTimeMillis() + "." + AccountService.getAccount(getApplicationContext());
				Log.e("DebugLog", "mGID=" + mGID);
				Log.e("DebugLog", "mToy=" + mToy);
				Roster inviterRoster 	= SolrarioService.getDB(getApplicationContext()).getMyRosterByName(mInviter, mToy);
				ChatRoom chatroomEntity	= null;
				
				// chatroomEntity is looked up only when the inviter is in the roster, so with an
				// unknown inviter the code below always creates a new chat room.
				if (null == inviterRoster) {
					SolrarioService.getDB(getApplicationContext()).createGroup(new ChatGroup(mGID, getString(R.string.default_group), strMembers, mToy, false));

				} else {
					SolrarioService.getDB(getApplicationContext()).createGroup(new ChatGroup(mGID, inviterRoster.getDisplayName(), inviterRoster.getPhotoPath(), strMembers, mToy, true));
					chatroomEntity	= SolrarioService.getDB(getApplicationContext()).getChatRoomsByWhose(mToy);
					
					// Points the doll's existing chat room at the new group when it belonged to
					// another one.
					if (null != chatroomEntity && !mGID.equals(chatroomEntity.getGroup())) {
						SolrarioService.getDB(getApplicationContext()).updateChatRoomGroup(mToy, mGID);
					}
					
				}
				
				// Reads the group back from the database so the sync below sends the stored name
				// and member list.
				ChatGroup groupEntity = SolrarioService.getDB(getApplicationContext()).getGroupByName(mGID);
				// Create a chat room for the doll when none exists yet
				int roomID = (null == chatroomEntity)
						? (int) SolrarioService.getDB(getApplicationContext()).createChatRoom(new ChatRoom(mToy, mGID))
						: chatroomEntity.getId();
				
				// Pushes the new group and its members out before the invitation request is sent.
				SolrarioService.group_sync_send(groupEntity.getName(), groupEntity.getMembers(), "");
				Log.e("DebugLog", "group_sync_send gid=" + groupEntity.getName());
				Log.e("DebugLog", "group_sync_send member=" + groupEntity.getMembers());
				Log.e("DebugLog", "group_sync_send displayName=" + groupEntity.getDisplayName());
				Log.e("DebugLog", "group_sync_send roomId=" + roomID);				
			}
			
			// Runs on every mode 3 tap, whether or not a group was just created.
			inviteGroup(mJID, mGID, mInviter, mToy);
		
		} else if (4 == mType) {
			
			if (mParentID.equals(AccountService.getAccount(getApplicationContext()))) {
				addMember(mToy, mSelectedDoll);
			} else {
				inviteGroup(mParentID, mToy, AccountService.getAccount(getApplicationContext()), mSelectedDoll);
			}
			
		}
	}
	
	/**
	 * Adds toyJid to doll group gid on this device and announces it. A doll not yet listed is
	 * appended, e.g. "toyA" becomes "toyA,toyB", and receives an add event. The member list and
	 * one timestamp are then saved, sent as a sync event to the group and pushed to the service.
	 * Success is reported at once without waiting for the service.
	 */
	private void addMember(String gid, String toyJid) {
		DollGroup dollgroupEntity	= SolrarioService.getDB(getApplicationContext()).getDollGroupByName(gid);
		String strMembers 			= dollgroupEntity.getMember();
		String strMessage			= "";
		
		// Uses the same comma-wrapped whole-entry test as perform, so an existing member is
		// neither appended twice nor sent a second add event.
		if (!("," + strMembers.replace(" ", "") + ",").contains("," + toyJid + ",")) {
			strMembers 	+= "," + toyJid;
			strMessage 	= "*dollgroup-add-event" + " jid=" + gid + " owner=" + AccountService.getAccount(getApplicationContext());
			SolrarioService.message_send(toyJid + "@chatserver.example", strMessage);
		}
		
		// One timestamp is written locally, placed in the sync message and sent to the service, so
		// all three copies carry the same value.
		long time = System.currentTimeMillis();
		SolrarioService.getDB(getApplicationContext()).updateDollGroupMembers(gid, strMembers);
		SolrarioService.getDB(getApplicationContext()).updateDollGroupSyncTime(gid, time);
		
		strMessage = "*dollgroup-sync-event" + " time=" + time + " gid=toy{" + strMembers + "}";
		SolrarioService.message_send(gid + "@chatserver.example", strMessage);
		updateDollGroup(gid, strMembers, time);
		
		mHandler.sendEmptyMessage(MESSAGE_SENT_INVITATION);
	}
	
	/**
	 * Fire-and-forget push of the member list; the response is parsed but its result is not acted
	 * on, and the synchronized lock is held only while the thread is started.
	 */
	private synchronized void updateDollGroup(final String jid, final String members, final long timestamp) {
		
		new Thread() {
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("type", "updateToyGroup"));
				params.add(new BasicNameValuePair("secret", "YOUR_SERVICE_SECRET"));
				params.add(new BasicNameValuePair("jid", jid));
				params.add(new BasicNameValuePair("group", members));
				params.add(new BasicNameValuePair("timestamp", String.valueOf(timestamp)));
				String strResponse = Utilities.requestHttp(D.SERVICE_URL, params);
				if (null != strResponse) {
					try {
						JSONObject jResponse = new JSONObject(strResponse);
						jResponse.getInt("result");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};
			
		}.start();		
	}
	
	/**
	 * Static counterpart for family groups that reports to the caller's handler:
	 * D.MESSAGE_UPDATED_INVITATION_LIST on result 0, D.MESSAGE_INVITE_FRIEND_ERROR otherwise,
	 * including a null response.
	 */
	public static void updateInvitation(final String jid, final String member, final long time, final Handler mHandler) {
		
		new Thread() {
			public void run() {					
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("type", "updateFamilyGroup"));
				params.add(new BasicNameValuePair("secret", "YOUR_SERVICE_SECRET"));
				params.add(new BasicNameValuePair("jid", jid));
				params.add(new BasicNameValuePair("group", member));
				params.add(new BasicNameValuePair("timestamp", String.valueOf(time)));
				String strResponse = Utilities.requestHttp(D.SERVICE_URL, params);
				
				if (null != strResponse) {
					try {
						JSONObject jResponse = new JSONObject(strResponse);
						int result = jResponse.getInt("result");
						
						if (0 == result) {
							mHandler.sendEmptyMessage(D.MESSAGE_UPDATED_INVITATION_LIST);
							return;
						}							
					} catch (JSONException e) {
						e.printStackTrace();
					}					
					
				}
				
				mHandler.sendEmptyMessage(D.MESSAGE_INVITE_FRIEND_ERROR);
			};
			
		}.start();
		
	}
	
	/**
	 * Created while the activity is built on the main thread, so this no-argument Handler runs
	 * handleMessage there; worker threads and the receiver post here to touch views.
	 */
	private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	switch (msg.what) {
        		// Both buttons re-enable the inputs locked by the search click; the left one also
        		// opens the system settings screen.
        		case D.MESSAGE_NETWORK_DISCONNECTED:
        			mDialog = new SolrarioDialog(FriendsSearchActivity.this, 0, getString(R.string.common_dialog_disconnected_title), getString(R.string.common_dialog_disconnected_desc), getString(R.string.common_settings), getString(R.string.common_ok)) {
        				
        				@Override
        				public void onLeftButtonClick() {					
        					dismiss();
        					mDialog = null;				
        					mSpinner.setEnabled(true);
        					mEditTextPhone.setEnabled(true);
        					mButtonSearch.setEnabled(true);
        					startActivity(new Intent(Settings.ACTION_SETTINGS));
        				}

        				@Override
        				public void onRightButtonClick() {
        					dismiss();
        					mDialog = null;						
        					mSpinner.setEnabled(true);
        					mEditTextPhone.setEnabled(true);
        					mButtonSearch.setEnabled(true);
        				}
        				
        			};
        			
        			mDialog.setCancelable(false);
        			mDialog.show();
        			mProgress.setVisibility(View.GONE);				
        			break;
        		
        		// Unlocks the inputs and logs the code but shows no dialog, so a failed search or
        		// invitation just returns the screen to its editable state.
        		case MESSAGE_ERR:
        			mProgress.setVisibility(View.GONE);
        			mSpinner.setEnabled(true);
        			mEditTextPhone.setEnabled(true);
        			mButtonSearch.setEnabled(true);
        			Log.e("DebugLog", "MESSAGE_ERR code=" + msg.arg1);
        			break;
        			
        		// Routes the search result. A null or empty JID shows the no-such-id dialog. A
        		// roster hit shows the profile through MESSAGE_GOT_VCARD unless that user is
        		// already in mGID. No roster entry means the own account (MESSAGE_SHOW_SELF) or a
        		// vCard request whose reply arrives in the receiver.
        		case MESSAGE_SEARCHED_FRIENDS:
        			mParentID	= (String)msg.obj;
        			
        			if (null != mParentID && !"".equals(mParentID)) {
        				Roster rosterEntity = SolrarioService.getDB(getApplicationContext()).getRosterByName(mParentID);
        				
        				if (null == rosterEntity) {
        					
        					if (mParentID.equals(AccountService.getAccount(getApplicationContext()))) {
    							mFriendName 		= AccountService.getDisplayName(getApplicationContext());
    							mFriendPhotoPath	= AccountService.getPersonalPicturePath(getApplicationContext());
    							mJID				= AccountService.getAccount(getApplicationContext());
    							mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_SHOW_SELF));
    						} else {
    							// The progress bar stays visible until the vCard broadcast for
    							// this JID triggers MESSAGE_GOT_VCARD.
    							SolrarioService.vcard_get(mParentID + "@chatserver.example");
    						}
        					
        				} else {
        					
        					if (null != mGID && !"".equals(mGID)) {
        						ChatGroup groupEntity = SolrarioService.getDB(getApplicationContext()).getGroupByName(mGID);
        						
        						// A plain substring test on the member string, unlike the
        						// comma-wrapped test in perform.
        						if (null != groupEntity && groupEntity.getMembers().contains(mParentID)) {
        							mProgress.setVisibility(View.GONE);
        				        	String strMessage = rosterEntity.getDisplayName() +  getString(R.string.group_err_member_already_exist);
        				        	mDialog	= new SolrarioDialog(FriendsSearchActivity.this, 3, strMessage, "") {
        								
        								@Override
        								public void onLeftButtonClick() {					
        									dismiss();
        									mDialog = null;
        									mSpinner.setEnabled(true);
        		        					mEditTextPhone.setEnabled(true);
        		        					mButtonSearch.setEnabled(true);				
        								}

        								@Override
        								public void onRightButtonClick() {
        																	
        								}
        								
        							};
        							
        				        	mDialog.setCancelable(false);
        				        	mDialog.show();
        				        	// Returns rather than breaks, so none of the profile fields
        				        	// below are set for an existing member.
        				        	return;
        						}
        						
        					}
        					
        					mFriendName 		= rosterEntity.getDisplayName();	
        					mFriendPhotoPath	= rosterEntity.getPhotoPath();
        					mJID				= mParentID;
        					
        					// Show the found user's picture and name
        					mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_GOT_VCARD));
        				}
        					
        			} else {
        				
        				mProgress.setVisibility(View.GONE);
        				String strMessage = getString(R.string.friends_search_err_no_such_id);
        				mDialog = new SolrarioDialog(FriendsSearchActivity.this, 3, strMessage, "") {
							
							@Override
							public void onLeftButtonClick() {
								dismiss();
								mDialog = null;
								mSpinner.setEnabled(true);
	        					mEditTextPhone.setEnabled(true);
	        					mButtonSearch.setEnabled(true);								
							}

							@Override
							public void onRightButtonClick() {
										
							}
						};
						
						mDialog.setCancelable(false);
						mDialog.show();
        			}
        			
        			break;
        			
        		// Draws the found profile, using the user's own stored picture when the JID is the
        		// user's account. Mode 3 reveals the add button, enabled. Mode 4 takes the doll
        		// group from the chat room and loads the found user's dolls, leaving the progress
        		// bar up until perform answers, or for good if the chat room is missing.
        		case MESSAGE_GOT_VCARD:
        			if (AccountService.getAccount(getApplicationContext()).equals(mJID)) {
        				Bitmap personalPicture = AccountService.getPersonalPicture(getApplicationContext());
	                	
	                	if (null != personalPicture) {
	                		mImageViewPicture.setImageBitmap(Utilities.getCircleImage(personalPicture));
	                	} else {
	                		mImageViewPicture.setImageResource(R.drawable.dficon_user);
	                	}
        			} else {
        				
        				if (null != mFriendPhotoPath && !"".equals(mFriendPhotoPath)) {
        					mImageViewPicture.setImageBitmap(Utilities.getCircleImage(mFriendPhotoPath));
                    	} else {
                    		mImageViewPicture.setImageResource(R.drawable.dficon_user);
                    	}
        			}
        			
        			if (null != mFriendName && !"".equals(mFriendName)) {        				
        				mTextViewName.setText(mFriendName);        				
        			}
        			
        			if (3 == mType) {
        				mImageViewPicture.setVisibility(View.VISIBLE);
        				mTextViewName.setVisibility(View.VISIBLE);
        				mButtonAdd.setVisibility(View.VISIBLE);
        				mButtonAdd.setEnabled(true);
        				mButtonSearch.setVisibility(View.GONE);
        				mProgress.setVisibility(View.GONE);
        			} else if (4 == mType) {
        				ChatRoom chatroomEntity	= SolrarioService.getDB(getApplicationContext()).getChatRoom(mChatRoomID);
        				
        				if (null != chatroomEntity) {
        					// The chat room owner is the doll group JID later passed to addMember
        					// or inviteGroup, and its member list feeds the isMember test in
        					// perform.
        					mToy = chatroomEntity.getWhose();
        					DollGroup dollgroupEntity = SolrarioService.getDB(getApplicationContext()).getDollGroupByName(chatroomEntity.getWhose());
        					mMembers = dollgroupEntity.getMember();        				
            				// Load the dolls owned by the found user
            				getDolls(mParentID);
        				}    				
        			}
        				       			
        			break;
        			
        		// Mode 3 shows the own profile with add disabled, so the user cannot invite
        		// themselves into the group. Mode 4 falls through to MESSAGE_GOT_VCARD, which
        		// loads the user's own dolls for a direct addMember.
        		case MESSAGE_SHOW_SELF:
        			
        			if (3 == mType) {
        				Bitmap personalPicture = AccountService.getPersonalPicture(getApplicationContext());
    	            	
    	            	if (null != personalPicture) {
    	            		mImageViewPicture.setImageBitmap(Utilities.getCircleImage(personalPicture));
    	            	} else {
    	            		mImageViewPicture.setImageResource(R.drawable.dficon_user);
    	            	}
    					
    					if (null != mFriendName && !"".equals(mFriendName)) {        				
    						mTextViewName.setText(mFriendName);        				
    					}
        				mImageViewPicture.setVisibility(View.VISIBLE);
        				mTextViewName.setVisibility(View.VISIBLE);
        				mButtonAdd.setVisibility(View.VISIBLE);
        				mButtonAdd.setEnabled(false);
        				mButtonSearch.setVisibility(View.GONE);
        				mProgress.setVisibility(View.GONE);
        			} else if (4 == mType) {
        				// This is the handler's own sendMessage, since the code runs inside the
        				// anonymous Handler.
        				sendMessage(mHandler.obtainMessage(MESSAGE_GOT_VCARD));
        			}
        			
        			break;
        			
        		case MESSAGE_SHOW_DOLLS:
        			showDolls();
        			break;
        			
        		// Names the user from the roster when possible, otherwise the default user label,
        		// and unlocks the inputs once the dialog is dismissed.
        		case MESSAGE_SHOW_DOLL_NOT_FOUND:        			
        			Roster rosterEntity = SolrarioService.getDB(getApplicationContext()).getRosterByName(mParentID);
        			mProgress.setVisibility(View.GONE);
        			String strMessage = String.format(getString(R.string.friends_err_has_no_dolls), 
        										((null != rosterEntity) && !"".equals(rosterEntity.getDisplayName()))? rosterEntity.getDisplayName():getString(R.string.default_user));
        			mDialog	= new SolrarioDialog(FriendsSearchActivity.this, 3, strMessage, "") {
						
						@Override
						public void onLeftButtonClick() {					
							dismiss();
							mDialog = null;
							mSpinner.setEnabled(true);
        					mEditTextPhone.setEnabled(true);
        					mButtonSearch.setEnabled(true);				
						}

						@Override
						public void onRightButtonClick() {
													
						}
						
					};
					
		        	mDialog.setCancelable(false);
		        	mDialog.show();
        			break;
        			
        		// Applies a late vCard to the matching doll: the stored item is updated so a
        		// rebuild keeps the data, and its row is redrawn, falling back to the default name
        		// and icon when the vCard has none.
        		case MESSAGE_UPDATE_MEMBER_INFO:
        			MemberInfo memberInfo = (MemberInfo) msg.obj;
        			        		
            		View view = null;
            		
            		for (DollGroupItem item:mChildrenList) {
            			if (item.getJID().equals(memberInfo.getJid())) {
            				
            				item.setDisplayName(memberInfo.getDisplayName());
            				item.setPhotoPath(memberInfo.getPhotoPath());
            				view = mHashDollViews.get(item.getJID());            				
            		            			            				
        					if (null != memberInfo.getDisplayName() && !"".equals(memberInfo.getDisplayName())) {
        						((TextView)view.findViewById(R.id.dname)).setText(memberInfo.getDisplayName());
        						((TextView)view.findViewById(R.id.sname)).setText(memberInfo.getDisplayName());
        					} else {
        						((TextView)view.findViewById(R.id.dname)).setText(R.string.default_doll);
        						((TextView)view.findViewById(R.id.sname)).setText(R.string.default_doll);
        					}
        					
            				
        					if (null != memberInfo.getPhotoPath() && !"".equals(memberInfo.getPhotoPath())) {
        						((ImageView)view.findViewById(R.id.dimage)).setImageBitmap(Utilities.getCircleImage(memberInfo.getPhotoPath()));
        						((ImageView)view.findViewById(R.id.simage)).setImageBitmap(Utilities.getCircleImage(memberInfo.getPhotoPath()));
        					} else {
        						((ImageView)view.findViewById(R.id.dimage)).setImageResource(R.drawable.dficon_modo);
        						((ImageView)view.findViewById(R.id.simage)).setImageResource(R.drawable.dficon_modo);
        					}            				
            			}
            			
            		}
            		
        			break;
        			
        		// Adding to the user's own doll group finishes at once with RESULT_OK. Otherwise
        		// the invitee is messaged to sync group invites, and the screen closes with
        		// RESULT_OK once the confirmation dialog is acknowledged.
        		case MESSAGE_SENT_INVITATION:
        			mProgress.setVisibility(View.GONE);
        			
        			if (mJID.equals(AccountService.getAccount(getApplicationContext()))) {
        				setResult(Activity.RESULT_OK);      				
        				finish();
        				overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
        				
        			} else {
        				SolrarioService.message_send(mParentID + "@chatserver.example", "*sync_group_invite");
        				strMessage		= getString(R.string.friends_search_invite_sent);
            			mDialog			= new SolrarioDialog(FriendsSearchActivity.this, 3, strMessage, "") {
            				
            				@Override
            				public void onLeftButtonClick() {					
            					dismiss();
            					mDialog = null;
            					setResult(Activity.RESULT_OK);        					
            					finish();
                				overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
            				}

            				@Override
            				public void onRightButtonClick() {
            					
            				}
            				
            			};
            			
            			mDialog.setCancelable(false);
            			mDialog.show();
        			}
        			break;
        			
        		// Shows the same sent message but finishes without setting a result, unlike
        		// MESSAGE_SENT_INVITATION.
        		case MESSAGE_INVITE_FRIENDS_SUCCESS:
        			mProgress.setVisibility(View.GONE);
        			strMessage		= getString(R.string.friends_search_invite_sent);
        			mDialog			= new SolrarioDialog(FriendsSearchActivity.this, 3, strMessage) {
        				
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
        			break;
        			
                default:
                    break;
            }
        }
    };
    
    /**
     * Bridges the network check back to this screen: a working connection starts searchFriend,
     * which makes its own thread, and a failure goes through mHandler so the dialog is built on
     * the main thread.
     */
    private ConnectionState.OnCheckListener onCheckListener = new ConnectionState.OnCheckListener() {
		
		@Override
		public void onCheckedConnection(boolean ok) {
			if (ok) {								
				searchFriend();
			} else {
				try {
					mHandler.sendMessage(mHandler.obtainMessage(D.MESSAGE_NETWORK_DISCONNECTED));
				} catch (Exception ex) {
					ex.printStackTrace();
				}				
			}
		}
	};
	
	/**
	 * Handles vCard replies and connection state for this screen. Doll JIDs, those starting with
	 * "toy", update a dolls row. The JID of the current search result completes the profile. Other
	 * vCards are ignored.
	 */
	private class XMPPBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	if (null == intent) {
        		return;
        	}
        	
            String action = intent.getAction();
            Bundle extras = intent.getExtras();            
        	
            if ("com.solrario.android.action.XMPP_VCARD".equals(action) && null != extras) {
            	String jid 			= extras.getString("com.solrario.android.extra.JID", "");
            	String name 		= extras.getString("com.solrario.android.extra.DISPLAY_NAME", "");
                String photo 		= extras.getString("com.solrario.android.extra.PHOTO_PATH", "");
                Log.e("DebugLog", "onReceive INTENT_ACTION_XMPP_VCARD jid=" + jid);
                
                if (jid.startsWith("toy")) {
                	mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_UPDATE_MEMBER_INFO, new MemberInfo(name, photo, jid)));
                } else if (jid.equals(mParentID)) {
                	mJID 				= jid;
                	mFriendName 		= name;
                	mFriendPhotoPath 	= photo;
                	mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_GOT_VCARD));
                }
             
        	} else if ("com.solrario.android.action.XMPP_STATE".equals(action)) {
            	// Only a disconnect whose reason is "conflict" closes the screen; other reasons
            	// and states leave it open.
            	String onlineStatus = extras.getString("com.solrario.android.extra.ONLINE_STATUS");

        		if("disconnected".equals(onlineStatus)){
                String reason = extras.getString("com.solrario.android.extra.REASON", "");

	            	if ("conflict".equals(reason)) {
	            		FriendsSearchActivity.this.finish();
	            	}	            	
	            }            	
            }
        }
    }
	
	/**
	 * Carries one vCard reply from the receiver to MESSAGE_UPDATE_MEMBER_INFO; the constructor
	 * takes name, photo, then JID, in that order.
	 */
	private class MemberInfo{
		
		private String displayname	= "";
		private String photopath	= "";
		private String jid			= "";
		
		public MemberInfo(final String name, final String photo, final String jid){
			this.displayname	= name;
			this.photopath	= photo;
			this.jid		= jid;
		}
		
		public String getJid(){
			return jid;
		}
		
		public String getDisplayName(){
			return displayname;
		}
		
		public String getPhotoPath(){
			return photopath;
		}
	}
}
