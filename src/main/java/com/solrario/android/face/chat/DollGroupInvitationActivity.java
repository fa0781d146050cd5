/*
 * Shows an expandable list of invitable items for the chat room named by the launching intent, and
 * adds the checked ones to that room's doll group. Group rows are the signed-in account plus
 * roster contacts whose names do not start with "toy". Opening a group starts a background thread
 * (perform) that fetches that group's children over HTTP and posts them to mHandler; mHandler owns
 * all list and view updates and caches children in mChildrenMap by parent JID. A broadcast
 * receiver closes the screen on a conflict disconnect and routes vCard updates through mHandler to
 * rename rows. Confirming the selection runs a network check; on success MESSAGE_ADD_MEMBER
 * extends the member string, sends XMPP events, saves the list and posts it to the service, then
 * finishes with RESULT_OK.
 */
package com.solrario.android.face.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.solrario.android.Manifest;
import com.solrario.android.R;
import com.solrario.android.adapter.DollGroupInvitationAdapter;
import com.solrario.android.data.D;
import com.solrario.android.model.DollGroupItem;
import com.solrario.android.service.AccountService;
import com.solrario.android.service.SolrarioService;
import com.solrario.android.sqlite.model.ChatRoom;
import com.solrario.android.sqlite.model.Roster;
import com.solrario.android.utility.ConnectionState;
import com.solrario.android.utility.Log;
import com.solrario.android.utility.Utilities;
import com.solrario.android.view.InertCheckBox;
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

public class DollGroupInvitationActivity extends SherlockFragmentActivity implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {
	/**
	 * What codes for mHandler, posted from the fetch thread, the broadcast receiver and the
	 * network-check callback.
	 */
	private final int MESSAGE_ADD_CHILD_MAP = 2305;
	private final int MESSAGE_UPDATE_MEMBER_INFO = 2306;
	private final int MESSAGE_CHECK_DATA_READY = 2307;
	private final int MESSAGE_ADD_MEMBER = 2308;
	/**
	 * Expand-indicator offsets in dp from the right screen edge, scaled by density in initView.
	 */
	private final int INDICATOR_LEFT_BASE = 25;
	private final int INDICATOR_RIGHT_BASE = 5;
	
	/**
	 * Runs the network check whose answer arrives in onCheckListener.
	 */
	private ConnectionState mConnectionState = new ConnectionState();

	private ExpandableListView mList = null;
	private ProgressView mProgress = null;
	private Menu mMenu = null;
	private SolrarioDialog mDialog = null;
	
	/**
	 * The adapter is built on this list and map, so they are changed in place and never replaced.
	 * mChildrenMap has no key for a group until a fetch for it returns at least one child.
	 * mSelectedList holds checked children in the order they were checked.
	 */
	private ArrayList<DollGroupItem> mParentsList = null;
	private ArrayList<DollGroupItem> mSelectedList = null; 
	private HashMap<String, ArrayList<DollGroupItem>> mChildrenMap = null;
		
	private DollGroupInvitationAdapter mAdapter = null;
	
	public static final int MENU_ITEM_ID_SELECT  = 0;
	
	/**
	 * Comma-joined member JIDs loaded by refreshData and extended by MESSAGE_ADD_MEMBER; it may
	 * contain spaces, which every membership test strips first.
	 */
	private String mMembers = "";
	private int mChatRoomId = -1;
	/**
	 * mGroupIndex is the last group opened and is expanded when data arrives; isParsed becomes
	 * true after the first fetch ends, and before that vCard updates change items without
	 * refreshing the list.
	 */
	private int mGroupIndex = -1;
	private boolean isParsed = false;
	

	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		Intent intent = getIntent();
		if(intent != null) {
			// Stays -1 when the extra is absent.
			mChatRoomId = intent.getIntExtra("com.solrario.android.extra.CHATROOM_ID", -1);
		}
		
		mParentsList = new ArrayList<DollGroupItem>();
		mSelectedList =  new ArrayList<DollGroupItem>();
		mChildrenMap = new HashMap<String, ArrayList<DollGroupItem>>();		
		
		// initView must run first because refreshData calls notifyDataSetChanged on the adapter
		// that initView creates.
		initView();	
		refreshData();
		
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.solrario.android.action.XMPP_STATE");
		intentFilter.addAction("com.solrario.android.action.XMPP_VCARD");
		// Only senders holding the given permission reach this receiver; it is unregistered in
		// onDestroy.
		registerReceiver(mXMPPBroadcastReceiver, intentFilter, Manifest.permission.C2D_MESSAGE, null);
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(mXMPPBroadcastReceiver);
		super.onDestroy();
	}
	
	/**
	 * The item starts disabled and onChildClick enables it once something is checked; mMenu is
	 * kept so the helper methods can find the item, and they do nothing before this runs.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item = null;
		item = menu.add(Menu.NONE, MENU_ITEM_ID_SELECT, Menu.NONE, getResources().getString(R.string.common_select));
		item.setEnabled(false);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		mMenu = menu;
		return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch(item.getItemId()) {
		case android.R.id.home:
			finish();
			overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
			result = true;
			break;
		case MENU_ITEM_ID_SELECT:
			// With nothing selected the click is consumed and nothing happens; otherwise the rest
			// of the work waits for onCheckListener.
			if(mSelectedList.size() > 0) {
				mConnectionState.checkNetWorkConnection(getApplicationContext(), onCheckListener);
			}
			result = true;
			break;
		default:
			break;
		}
		
		return result;
	}
	
	/**
	 * Back finishes without the slide animation that the home button plays.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		if(mParentsList.get(groupPosition).isChecked() == true) {
			mList.collapseGroup(groupPosition);
			
			mParentsList.get(groupPosition).setChecked(false);
		} else {		
			mGroupIndex = groupPosition;
			// A fetch that returned no children leaves no key, so such a group is fetched again
			// each time it is opened.
			if(mChildrenMap.get(mParentsList.get(groupPosition).getJID()) == null) {	
				mList.setEnabled(false);
				mProgress.setVisibility(View.VISIBLE);
				getDolls(mParentsList.get(groupPosition).getJID());
			} else {	
				mList.expandGroup(groupPosition);
			}
			
			// Marked open before the fetch ends, so a second click during loading collapses it.
			mParentsList.get(groupPosition).setChecked(true);
		}	
		
		return true;
	}	
	
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		DollGroupItem dollItem = mChildrenMap.get(mParentsList.get(groupPosition).getJID()).get(childPosition);
		InertCheckBox checkbox = null;

		if (dollItem.isChecked() == true) {
			dollItem.setChecked(false);	
			
			mSelectedList.remove(dollItem);
			
			checkbox = (InertCheckBox) v.findViewById(R.id.checkbox);
			checkbox.setChecked(false);
		} else {
			dollItem.setChecked(true);
			
			mSelectedList.add(dollItem);
			
			checkbox = (InertCheckBox) v.findViewById(R.id.checkbox);
			checkbox.setChecked(true);
		}
		// Example: checking a third child gives 3, so the item is enabled and titled with the
		// select text followed by "(3)".
		int dollSelected = mSelectedList.size();
		
		if (dollSelected <= 0) {
			setMenuItemEnable(MENU_ITEM_ID_SELECT, false);					
		} else {
			setMenuItemEnable(MENU_ITEM_ID_SELECT, true);
		}		
		
		showTotalNumberOfSelected(dollSelected);
		
		return true;
	}	
	
	@SuppressLint("NewApi")
	private void initView() {		
		// The indicator bounds are computed from the full screen width so the indicator sits near
		// the right edge; API 18 and later use the relative variant.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Utilities.initLanguage(getApplicationContext(), metrics);
		int width = metrics.widthPixels;
		float screenDensity = this.getResources().getDisplayMetrics().density;
		Log.e("DebugTag", "density=" + screenDensity);
		
		// Example: density 1.5 gives 37 and 7 px (the cast truncates 37.5); on a 720 px screen the
		// bounds are 683 to 713.
		int indicator_left = (int)(INDICATOR_LEFT_BASE * screenDensity);
		int indicator_right = (int)(INDICATOR_RIGHT_BASE * screenDensity);	
	
		setTitle(R.string.common_invite);
		setContentView(R.layout.dollgroup_member_list);
		mList = (ExpandableListView) findViewById(R.id.list);
		mProgress = (ProgressView) findViewById(R.id.progress);	
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_bg));
		
		mAdapter = new DollGroupInvitationAdapter(this, mParentsList, mChildrenMap);
		mList.setDividerHeight(0);
		mList.setClickable(true);
		mList.setAdapter(mAdapter);		
		mList.setOnGroupClickListener(this);
		mList.setOnChildClickListener(this);
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			mList.setIndicatorBounds(width - indicator_left, width - indicator_right);
        } else {
        	mList.setIndicatorBoundsRelative(width - indicator_left, width - indicator_right);
        }
		
		mProgress.setHintText(getString(R.string.common_loading));
	}
		
	/**
	 * Does nothing when the chat room is not found. Otherwise the own account is added as the
	 * first group, followed by roster entries not named "toy…". The member string comes from the
	 * doll group named by the room's getWhose().
	 */
	private void refreshData() {			
		ChatRoom chatroom = SolrarioService.getDB(getApplicationContext()).getChatRoom(mChatRoomId);
		if(chatroom != null) {
			List<Roster> list = SolrarioService.getDB(getApplicationContext()).getRosterByUser(AccountService.getAccount(getApplicationContext()));	
			mParentsList.add(new DollGroupItem(AccountService.getAccount(getApplicationContext()), AccountService.getDisplayName(getApplicationContext()), AccountService.getPersonalPicturePath(getApplicationContext()), 2));
			for(Roster oItem : list) {
				if(!oItem.getName().startsWith("toy")) {
					mParentsList.add(new DollGroupItem(oItem.getName(), oItem.getDisplayName(), oItem.getPhotoPath(), 2));
				}
			}
			mMembers = SolrarioService.getDB(getApplicationContext()).getDollGroupByName(chatroom.getWhose()).getMember();			
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Runs perform off the main thread; because perform is synchronized, fetches started by quick
	 * clicks run one at a time.
	 */
	private void getDolls(final String JID) {
		new Thread() {
		    public void run() {
		    	perform(JID);
		    }
		}.start();
	}
	
	/**
	 * Carries one vCard update from the receiver to mHandler.
	 */
	private class MemberInfo {	
		private String displayname = "";
		private String photopath = "";
		private String jid = "";
		
		public MemberInfo(String name, String photourl, String id) {
			displayname = name;
			photopath = photourl;
			jid = id;
		}
		
		public String getJid() {
			return jid;
		}
		
		public String getDisplayName() {
			return displayname;
		}
		
		public String getPhotoPath() {
			return photopath;
		}
	}
	
	/**
	 * Asks the service for the items of parentJid and, when the result field is 0, builds one
	 * child per entry of "owners". Names and photos come from the local roster when present;
	 * otherwise a vCard is requested, and its answer later fills the row through
	 * MESSAGE_UPDATE_MEMBER_INFO. MESSAGE_CHECK_DATA_READY is sent at the end even after a null
	 * response or a parse error, so the progress view always goes away.
	 */
	private synchronized void perform(String parentJid) {
		boolean isSelectable = false;
		boolean isCheckable = false;
		boolean isGroupExclude = false;
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("type", "getOwnersToyByJid"));
		params.add(new BasicNameValuePair("secret", "YOUR_SERVICE_SECRET"));
		params.add(new BasicNameValuePair("jid", parentJid));
		String result = Utilities.requestHttp(D.SERVICE_URL, params);
		
		if(result != null) {
			try {
				JSONObject jsonResults = new JSONObject(result);
				int resultValue = jsonResults.getInt("result");
				if (resultValue == 0) {	
					JSONArray jsonArray = jsonResults.getJSONArray("owners");
					int size = jsonArray.length();
					ArrayList<DollGroupItem> al = new ArrayList<DollGroupItem>();
										
					for(int index = 0; index < size; index++) {
						String childJid = ((JSONObject)jsonArray.get(index)).getString("jid");
						String childFunctions = ((JSONObject)jsonArray.get(index)).getString("functions");
						
						String childDispayName = "";
						String childPhotoPath = "";
						Roster roster = SolrarioService.getDB(getApplicationContext()).getRosterByName(childJid);
						if(roster == null) {
							SolrarioService.vcard_get(childJid + "@xmpp-server.example");
						} else {
							childDispayName = roster.getDisplayName();
							childPhotoPath = roster.getPhotoPath();
						}
						
						// Example: mMembers "toy1, toy12" becomes ",toy1,toy12,"; childJid toy1
						// matches ",toy1," while toy2 does not, and toy1 cannot match inside
						// toy12.
						isGroupExclude = false;					
						// Membership is a lookup of whole entries in the comma-joined member string.
						if(("," + mMembers.replace(" ", "") + ",").contains("," + childJid + ",")) {
							isGroupExclude = true;
						}
						
						isCheckable = false;
						// Checkable when the functions string contains "001" anywhere.
						if(childFunctions.contains("001")) {
							isCheckable = true;
						}
						
						isSelectable = false;
						// Example: a child whose functions contain "001" but who is already a
						// member is checkable and excluded, so it is not selectable.
						if(isCheckable == true && isGroupExclude == false) {
							isSelectable = true;
						}
						
						DollGroupItem item = new DollGroupItem(childJid, parentJid, childDispayName, childPhotoPath, 1, isSelectable, isGroupExclude, isCheckable);
						al.add(item);
					}
					
					// An empty list posts nothing, so the group keeps no key in mChildrenMap.
					if(al.size() > 0) {
						Message msg = mHandler.obtainMessage(MESSAGE_ADD_CHILD_MAP);
						msg.obj = al;
						mHandler.sendMessage(msg);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} 			
		}
		// Sent after MESSAGE_ADD_CHILD_MAP on the same handler, so the children are stored before
		// loading ends.
		mHandler.sendEmptyMessage(MESSAGE_CHECK_DATA_READY);
	}

	private XMPPBroadcastReceiver mXMPPBroadcastReceiver = new XMPPBroadcastReceiver();
	private class XMPPBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle bundle = intent.getExtras();
			
			// XMPP connection
			if("com.solrario.android.action.XMPP_STATE".equals(action)) {
				String online = bundle.getString("com.solrario.android.extra.ONLINE_STATUS");
				if("disconnected".equals(online)) {
					// The two-argument getString returns "" when the reason is missing.
					String reason = bundle.getString("com.solrario.android.extra.REASON", "");
					if("conflict".equals(reason)) {
						finish();
					}
				}
			} else if("com.solrario.android.action.XMPP_VCARD".equals(action)){
				String displayname = bundle.getString("com.solrario.android.extra.DISPLAY_NAME", "");
				String photopath = bundle.getString("com.solrario.android.extra.PHOTO_PATH", "");
				String jid = bundle.getString("com.solrario.android.extra.JID", "");
				Log.e("DebugTag","INTENT_ACTION_XMPP_VCARD " + "displayname=" + displayname + " photopath=" + photopath + " jid=" + jid);
				
				
				Message msg = mHandler.obtainMessage(MESSAGE_UPDATE_MEMBER_INFO);
				msg.obj = new MemberInfo(displayname, photopath, jid);
				mHandler.sendMessage(msg);
			} 
		}
	}
	
    @SuppressWarnings("unchecked")
	Handler mHandler = new Handler() {  
        public void handleMessage(Message msg) {  
           
            switch (msg.what) {  
                case MESSAGE_ADD_CHILD_MAP:
                	ArrayList<DollGroupItem> group =  (ArrayList<DollGroupItem>)msg.obj;

                	if(group.size() > 0) {
        				// All items from one perform call share the same parentJid, so the first
        				// item's parent ID keys the whole list.
        				String key = group.get(0).getParentID();
                		mChildrenMap.put(key, group);
                		mAdapter.notifyDataSetChanged();
    					mList.invalidate();	
                		if(mGroupIndex >= 0) {
            				mList.expandGroup(mGroupIndex);
            			}
                	}
                    break;
                case MESSAGE_UPDATE_MEMBER_INFO:
                	MemberInfo info  = (MemberInfo)msg.obj;
                	
                	// JIDs starting with "toy" update child rows. Other JIDs update parent rows.
                	String childJids = info.getJid();
                	// The same toy JID may appear under several groups, so every cached child list
                	// is scanned; a parent row is matched only once and the loop stops there.
                	if(childJids.startsWith("toy")) {
                		for(ArrayList<DollGroupItem> children : mChildrenMap.values()) {
                			for(DollGroupItem child : children) {
                				if(child.getJID().equals(childJids)) {
                					child.setDisplayName(info.getDisplayName());
                					child.setPhotoPath(info.getPhotoPath());
                				}
                			}
                		}
                		if(isParsed == true) {
                			mAdapter.notifyDataSetChanged();
                			mList.invalidate();
                		}
                		break;
                	}
                	
                	for(DollGroupItem item : mParentsList){
                		if(item.getJID().equals(childJids)) {
                			item.setDisplayName(info.getDisplayName());
                			item.setPhotoPath(info.getPhotoPath());
                			
                			if(isParsed == true) {
                				mAdapter.notifyDataSetChanged();
                				mList.invalidate();	
                			}
                			break;
                		}
                	}
                	
                	break;
                	
                case MESSAGE_CHECK_DATA_READY: 
                	// Ends the loading state begun in onGroupClick and opens the group that was
                	// clicked.
                	mList.setEnabled(true);
					mProgress.setVisibility(View.GONE);
					mAdapter.notifyDataSetChanged();
					mList.invalidate();	
					isParsed = true;
					
					if(mGroupIndex >= 0) {
        				mList.expandGroup(mGroupIndex);
        			}
					
					break;
                	
                // no network connection
                case D.MESSAGE_NETWORK_DISCONNECTED:
        			// The dialog only dismisses itself; the right button does nothing, and the
        			// selection is kept so the user can confirm again.
        			mDialog = new SolrarioDialog(DollGroupInvitationActivity.this, 3, 
        					getString(R.string.common_dialog_disconnected_title),
        					getString(R.string.common_dialog_network_back_quality)) {

        				@Override
        				public void onLeftButtonClick() {
        					this.dismiss();
        					mDialog = null;
        				}

        				@Override
        				public void onRightButtonClick() {

        				}
        			};
        			mDialog.setCancelable(false);
        			mDialog.show();
        			break;
                case MESSAGE_ADD_MEMBER:
                        // For each selected child, its parent and then the child are appended to
                        // mMembers when absent, using the same comma-wrapped test as perform. Only
                        // children newly appended get an add event. Example: mMembers "p1,toyA"
                        // with toyB under p2 selected becomes "p1,toyA,p2,toyB", and one event is
                        // sent to toyB.
                        ChatRoom chatroom = SolrarioService.getDB(getApplicationContext()).getChatRoom(mChatRoomId);
						for(DollGroupItem item: mSelectedList) {
    						String parentID = item.getParentID();
    						String member = item.getJID();	    						
    						
    						if(!("," + mMembers.replace(" ", "") + ",").contains("," + parentID + ",")) {
    							mMembers = mMembers + "," + parentID;
    						}
    						if(!("," + mMembers.replace(" ", "") + ",").contains("," + member + ",")) {
    							mMembers = mMembers + "," + member;
    							String addEvent = "*dollgroup-add-event" +	
    									" " + "jid" + "=" + chatroom.getWhose() +
    									" " + "owner" + "=" + AccountService.getAccount(getApplicationContext());
    							SolrarioService.message_send(member + "@xmpp-server.example", addEvent);
    						}
    					}
						
						// One timestamp is stored locally, sent in the sync event and posted to
						// the service.
						long timestamp = System.currentTimeMillis();						
						SolrarioService.getDB(getApplicationContext()).updateDollGroupMembers(chatroom.getWhose(), mMembers);
						SolrarioService.getDB(getApplicationContext()).updateDollGroupSyncTime(chatroom.getWhose(), timestamp);
						// The sync event wraps the full member string in "toy{...}".
						String syncEvent = "*dollgroup-sync-event" +
								" " + "time" + "=" + timestamp +
								" " + "gid" + "=" + "toy" + "{" + mMembers + "}";
						SolrarioService.message_send(chatroom.getWhose() + "@xmpp-server.example", syncEvent);
						
						// Runs on its own thread; the screen finishes without waiting for the
						// answer.
						updateDollGroup(chatroom.getWhose(), mMembers, timestamp);
						
						//finish after updated                	
						DollGroupInvitationActivity.this.setResult(Activity.RESULT_OK);
						finish();
						overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
	                    break;  
                default:  
                    break;  
            }  
        }  
    };
    
    /**
     * The parameter mMembers shadows the field, so the thread posts the string passed in. The
     * synchronized lock covers only starting the thread, not the request.
     */
    private synchronized void updateDollGroup(final String mjid, final String mMembers, final long mTimestamp) {
		
		new Thread() {
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("type", "updateToyGroup"));
				params.add(new BasicNameValuePair("secret", "YOUR_SERVICE_SECRET"));
				params.add(new BasicNameValuePair("jid", mjid));				
				params.add(new BasicNameValuePair("group", mMembers));
				params.add(new BasicNameValuePair("timestamp", String.valueOf(mTimestamp)));
				String result = Utilities.requestHttp(D.SERVICE_URL, params);
				
				if(result != null) {
					try {
						JSONObject jsonResults = new JSONObject(result);
						// The result value is read and discarded; a malformed response is only
						// printed.
						jsonResults.getInt("result");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			}
		}.start();
    }
    
	/**
	 * Does nothing before the menu exists or when the item is not found.
	 */
	private void setMenuItemEnable(int itemId, boolean enable) {	
		if(mMenu == null) {
			return;
		}
		
		MenuItem item = mMenu.findItem(itemId);	
		if(item == null) {
			return;
		}
		item.setEnabled(enable);		
	}
	
	private void showTotalNumberOfSelected(int dollSelected) {	
		if(mMenu == null) {
			return;
		}
		
		MenuItem item = mMenu.findItem(MENU_ITEM_ID_SELECT);
		if(item == null) {
			return;
		}	

		// With zero selected the plain select title is restored.
		if (dollSelected == 0) {
			item.setTitle(getResources().getString(R.string.common_select));
		} else {
			item.setTitle(getResources().getString(R.string.common_select) + "(" + dollSelected + ")");
		}
	}
	
	
	
	/**
	 * Puts both outcomes on mHandler, so the member update or the dialog runs on the main thread
	 * whichever thread calls back.
	 */
	private ConnectionState.OnCheckListener onCheckListener = new ConnectionState.OnCheckListener() {
		
		@Override
		public void onCheckedConnection(boolean isConnect) {
			try {
				if(isConnect) {				
					mHandler.sendEmptyMessage(MESSAGE_ADD_MEMBER);
				} else {
					mHandler.sendEmptyMessage(D.MESSAGE_NETWORK_DISCONNECTED);
				}
				
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	};
}
