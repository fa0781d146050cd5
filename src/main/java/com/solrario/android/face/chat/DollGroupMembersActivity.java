/*
 * Shows the members of the doll group tied to a chat room and lets the user remove one. On create
 * it reads the room, splits the group's comma-separated member list, and starts one background
 * HTTP request per owner entry (entries not starting with "toy"), plus one request for invitees.
 * Worker threads never touch the displayed list; they post results to mHandler, which builds
 * mDollGroupList on the main thread. The member section appears once the owner counter
 * mOwnerNumber reaches zero, and the invitee section waits for it, retrying every 500 ms. Removal
 * runs through a long press, a button dialog, a confirmation, a network check, and then
 * MESSAGE_REMOVE_MEMBER, which edits the list and member string, stores them, and sends delete and
 * sync messages plus a server update.
 */
package com.solrario.android.face.chat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.solrario.android.Manifest;
import com.solrario.android.R;
import com.solrario.android.adapter.DollGroupMemberAdapter;
import com.solrario.android.data.D;
import com.solrario.android.face.friends.FriendsSearchActivity;
import com.solrario.android.model.DollGroupItem;
import com.solrario.android.service.AccountService;
import com.solrario.android.service.SolrarioService;
import com.solrario.android.sqlite.model.ChatRoom;
import com.solrario.android.sqlite.model.DollGroup;
import com.solrario.android.sqlite.model.Roster;
import com.solrario.android.utility.ConnectionState;
import com.solrario.android.utility.Log;
import com.solrario.android.utility.Utilities;
import com.solrario.android.view.DialogButtonsFragment;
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

/**
 * Acts as the list's long-click listener so each row can open the removal menu.
 */
public class DollGroupMembersActivity extends SherlockFragmentActivity
								   implements AdapterView.OnItemLongClickListener {
	
	/**
	 * Request code for both child screens started from the menu; a RESULT_OK from either one also
	 * closes this screen.
	 */
	private final int REQUEST_MEMBERS_ACTIVITY = 0xA01;
	
	/**
	 * Handler message codes; workers, dialogs and the broadcast receiver all reach mHandler with
	 * these.
	 */
	private final int MESSAGE_ADD_MEMBER_INFO = 0x901;
	private final int MESSAGE_UPDATE_MEMBER_INFO = 0x902;
	private final int MESSAGE_CHECK_DATA_READY = 0x903;
	private final int MESSAGE_REMOVE_MEMBER = 0x904;
	private final int MESSAGE_PARSED_INVITEES = 0x905;
	
	/**
	 * Button positions in the remove/cancel dialog, matching the order the texts are added in the
	 * handler.
	 */
	private final int MENU_INDEX_DELETE = 0;
	private final int MENU_INDEX_CANCEL = 1;
	
	/**
	 * Passed as arg1 of D.MESSAGE_SHOW_DIALOG to pick which step of the removal dialog to show.
	 */
	private final int DIALOG_TYPE_BUTTONS = 0xB01;
	private final int DIALOG_TYPE_CONFIRMATION = 0xB02;
	
	private ConnectionState mConnectionState = new ConnectionState();
	/**
	 * Maps each invitee JID to that invitee's doll rows in response order; replaced by the map
	 * delivered in MESSAGE_PARSED_INVITEES.
	 */
	private HashMap<String, ArrayList<DollGroupItem>> mHashInvitees = new HashMap<String, ArrayList<DollGroupItem>>();
	
	private ListView mListView = null;
	private ProgressView mProgress = null;
	
	/**
	 * Owner and doll rows collected from perform() as they arrive; copied into mDollGroupList once
	 * every owner request has finished.
	 */
	private ArrayList<DollGroupItem> mMemberList = new ArrayList<DollGroupItem>();
	/**
	 * Rows the adapter shows: a header with the member doll count and the member rows, then
	 * optionally a header with the invitee count and each invitee followed by its dolls.
	 */
	private ArrayList<DollGroupItem> mDollGroupList = new ArrayList<DollGroupItem>();
	private DollGroupMemberAdapter mAdapter = null;
	
	/**
	 * Row chosen for removal, held between the confirmation dialog and MESSAGE_REMOVE_MEMBER;
	 * cleared when removal finishes.
	 */
	private DollGroupItem mTargetGroupItem = null;
	
	private SolrarioDialog mDialog = null;
	private DialogButtonsFragment mButtonsDialog = null;
	
	private ChatRoom mRoom = null;
	/**
	 * Group member JIDs with spaces removed, comma-separated; rewritten on removal and sent back
	 * out as the new group.
	 */
	private String mMembers = "";
	private int mChatRoomId = -1;
	
	/**
	 * Owner requests still outstanding; each finished perform() decrements it, and the member
	 * section is built when it reaches zero.
	 */
	private int mOwnerNumber = 0;
	/**
	 * mMemberDollsCount counts doll rows found across owners, and mInviteeDollsCount is the length
	 * of the invitee array; both become header counts.
	 */
	private int mMemberDollsCount = 0;
	private int mInviteeDollsCount = 0;
	/**
	 * isMemberParsed lets the invitee section append after the members, and isInviteeParsed lets
	 * vCard updates refresh the view.
	 */
	private boolean isMemberParsed = false;
	private boolean isInviteeParsed = false;
	
	private XMPPBroadcastReceiver mXMPPBroadcastReceiver = new XMPPBroadcastReceiver();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		if (null != intent) {
			mChatRoomId = intent.getIntExtra("com.solrario.android.extra.CHATROOM_ID", -1);
		}
		
		// The view and adapter must exist before refreshData, because worker results are posted to
		// the handler that uses them.
		initView();
		refreshData();
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.solrario.android.action.XMPP_STATE");
		intentFilter.addAction("com.solrario.android.action.XMPP_VCARD");
		intentFilter.addAction("com.solrario.android.action.XMPP_DOLLGROUP_SYNC");
		// Only senders holding the C2D_MESSAGE permission can deliver these broadcasts here.
		registerReceiver(mXMPPBroadcastReceiver, intentFilter, Manifest.permission.C2D_MESSAGE, null);
	}
	
	@Override
	protected void onDestroy() {
		// Drops a pending delayed invitee retry so it cannot run against a finished screen; the
		// receiver is unregistered to match onCreate.
		mHandler.removeMessages(MESSAGE_PARSED_INVITEES);
		unregisterReceiver(mXMPPBroadcastReceiver);
		
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A successful result from either child screen is passed unchanged to this screen's
		// caller, and this screen then closes.
		if ((REQUEST_MEMBERS_ACTIVITY == requestCode)
		 && Activity.RESULT_OK == resultCode) {
			setResult(Activity.RESULT_OK, data);
			finish();
		}
	};
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.dollgroup_members, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.member:
			// Opens friend search with a start-mode extra and the room id; its result comes back
			// through onActivityResult.
			Intent intent = new Intent(this, FriendsSearchActivity.class);
			
			intent.putExtra("com.solrario.android.extra.START_AS", 4);
			intent.putExtra("com.solrario.android.extra.CHATROOM_ID", mChatRoomId);
			startActivityForResult(intent, REQUEST_MEMBERS_ACTIVITY);
			
			overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
			return true;
			
		case R.id.add_members:
			startActivityForResult(new Intent(this, DollGroupInvitationActivity.class).putExtra("com.solrario.android.extra.CHATROOM_ID", mChatRoomId), REQUEST_MEMBERS_ACTIVITY);
			return true;
			
		case android.R.id.home:
			finish();
			// Uses the right-hand animations, mirroring the left-hand ones used when opening
			// friend search.
			overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
			return true;
			
		}
		
		return false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes directly, without the slide animation used by the Up button.
		if ((KeyEvent.KEYCODE_BACK == keyCode)) {
			finish();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		if (null != view) {
			DollGroupItem item = (DollGroupItem)view.getTag();
			// Rows without a tag are ignored, and so is the row whose JID equals the room's group
			// name; arg2 is always 2 from here.
			if ((null != item) && (null != mRoom) && !item.getJID().equals(mRoom.getWhose())) {
				mHandler.sendMessage(mHandler.obtainMessage(D.MESSAGE_SHOW_DIALOG, DIALOG_TYPE_BUTTONS, 2, item));
			}
		}
		// Returns false, so the long click is not consumed.
		return false;
	}
	
	private void initView() {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// Applies the app language using the display metrics before the layout is set.
		Utilities.initLanguage(getApplicationContext(), displayMetrics);
		
		setContentView(R.layout.settings_list);
		
		mListView = (ListView) findViewById(R.id.list);
		mProgress = (ProgressView) findViewById(R.id.progress);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_bg));
		
		// The adapter is given mDollGroupList; the handler changes that list and then calls
		// notifyDataSetChanged.
		mAdapter = new DollGroupMemberAdapter(DollGroupMembersActivity.this, getSupportFragmentManager(), mDollGroupList);
		mListView.setDividerHeight(0);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemLongClickListener(this);
		
		// The loading indicator stays up until MESSAGE_CHECK_DATA_READY has seen every owner
		// request finish.
		mProgress.setVisibility(View.VISIBLE);
		mProgress.setHintText(getString(R.string.common_loading));
	}
	
	private void refreshData() {
		// If the room is not found, nothing loads and the progress indicator stays visible.
		mRoom = SolrarioService.getDB(getApplicationContext()).getChatRoom(mChatRoomId);
		
		if (null != mRoom) {
			DollGroup dgt = SolrarioService.getDB(getApplicationContext()).getDollGroupByName(mRoom.getWhose());
			
			// Spaces are stripped so that split and the comma-wrapped contains checks compare
			// exact JIDs.
			mMembers = dgt.getMember().replace(" ", "");
			String[] arrayMember = mMembers.split(",");
			
			for (String strMember : arrayMember) {
				// Entries without the "toy" prefix are owners, and each gets its own request.
				// mOwnerNumber is incremented before the thread starts so that its decrement
				// cannot come first.
				if (!strMember.startsWith("toy")) {
					mOwnerNumber++;
					getDolls(strMember);
				}
			}
			
			// The invitee request runs in parallel with the owner requests.
			getInvitees(mRoom.getWhose());
		}
	}
	
	/**
	 * Starts a new thread per owner; because perform is synchronized on the activity, these
	 * requests run one after another.
	 */
	private void getDolls(final String JID) {
		new Thread() {
			@Override
			public void run() {
				perform(JID);
			}
		}.start();
	}
	
	/**
	 * Fetches the dolls owned by jid from the service, then posts one owner row and one doll row
	 * for each of that owner's dolls that is also in mMembers.
	 */
	private synchronized void perform(String jid) {
		String doll = "";
		String ownerJID = "";
		boolean isFirst = true;
		
		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		nameValuePair.add(new BasicNameValuePair("type", "getOwnersToyByJid"));
		nameValuePair.add(new BasicNameValuePair("secret", "YOUR_SERVICE_SECRET"));
		nameValuePair.add(new BasicNameValuePair("jid", jid));
		
		String strJson = Utilities.requestHttp(D.SERVICE_URL, nameValuePair);
		if (null != strJson) {
			try {
				JSONObject json = new JSONObject(strJson);
				
				// A result of 0 is treated as success; any other value or a parse error adds no
				// rows.
				if (0 == json.getInt("result")) {
					JSONArray arrayJsonDoll = json.getJSONArray("owners");
					
					final int count = arrayJsonDoll.length();
					for (int i = 0; i < count; i++) {
						JSONObject jsonDoll = (JSONObject) arrayJsonDoll.get(i);
						ownerJID = jsonDoll.getString("jid");
						
						// Wrapping both sides in commas matches whole entries: for mMembers
						// "a,toy1", the string ",a,toy1," contains ",toy1," but not ",toy,".
						if (("," + mMembers + ",").contains("," + ownerJID + ",")) {
							// Add owner
							String name = "";
							String photo = "";
							
							// The owner row is posted once, just before its first matching doll,
							// so an owner with no doll in the group gets no row.
							if (isFirst) {
								isFirst = false;
								Roster ownerRoster = SolrarioService.getDB(getApplicationContext()).getRosterByName(jid);
								if (null != ownerRoster) {
									name = ownerRoster.getDisplayName();
									photo = ownerRoster.getPhotoPath();
								} else {
									// The signed-in account is not looked up in the roster, so its
									// own profile name and picture are used instead.
									if (jid.equals(AccountService.getAccount(getApplicationContext()))) {
										name = AccountService.getDisplayName(getApplicationContext());
										photo = AccountService.getPersonalPicturePath(getApplicationContext());
									} else {
										// Unknown owners keep an empty name and photo, and a vCard
										// is requested; XMPP_VCARD broadcasts update rows by JID.
										SolrarioService.vcard_get(jid + "@xmpp.example");
									}
								}
								
								Message owner = mHandler.obtainMessage(MESSAGE_ADD_MEMBER_INFO);
								owner.obj = new DollGroupItem(jid, name, photo, 2);
								mHandler.sendMessage(owner);
							}
							
							// Add doll
							doll = ownerJID;
							name = photo = "";
							Roster memberRoster = SolrarioService.getDB(getApplicationContext()).getRosterByName(doll);
							if (null != memberRoster) {
								name = memberRoster.getDisplayName();
								photo = memberRoster.getPhotoPath();
							} else {
								SolrarioService.vcard_get(doll + "@xmpp.example");
							}
							
							// This count is changed on the worker thread, and the handler reads it
							// only after CHECK_DATA_READY messages.
							mMemberDollsCount++;
							Message member = mHandler.obtainMessage(MESSAGE_ADD_MEMBER_INFO);
							member.obj = new DollGroupItem(doll, jid, name, photo, 1);
							mHandler.sendMessage(member);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Sent on every path, including failures, so mOwnerNumber still reaches zero and the
		// progress indicator is hidden.
		mHandler.sendEmptyMessage(MESSAGE_CHECK_DATA_READY);
	}
	
	/**
	 * Fetches pending invitations for the group on a background thread and groups the invited
	 * dolls by invitee.
	 */
	private synchronized void getInvitees(final String Toy) {
		new Thread() {
			@Override
			public void run() {
				List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
				nameValuePair.add(new BasicNameValuePair("type", "getDollInvitees"));
				nameValuePair.add(new BasicNameValuePair("secret", "YOUR_SERVICE_SECRET"));
				nameValuePair.add(new BasicNameValuePair("toy", Toy));
				// A fresh map for each request; on any failure it stays empty and is still
				// delivered.
				final HashMap<String, ArrayList<DollGroupItem>> hashInvitees = new HashMap<String, ArrayList<DollGroupItem>>();
				
				String strJson = Utilities.requestHttp(D.SERVICE_URL, nameValuePair);
				if (null != strJson) {
					try {
						JSONObject json = new JSONObject(strJson);
						
						if (0 == json.getInt("result")) {
							JSONArray arrayJsonDoll = json.getJSONArray("invitees");
							
							final int count = arrayJsonDoll.length();
							// Becomes the invitee header count; it is set from this worker before
							// the map is posted.
							mInviteeDollsCount = count;
							
							if (count > 0) {
								hashInvitees.clear();
								
								for (int i = 0; i < count; i++) {
									JSONObject jInvitees = arrayJsonDoll.getJSONObject(i);
									
									final String invitee = jInvitees.getString("invitee");
									final String doll = jInvitees.getString("toy");
									// A vCard is requested for an invitee only when it is neither
									// in the roster nor the signed-in account; the invitee's own
									// row is built later in the handler.
									if ((null == SolrarioService.getDB(getApplicationContext()).getRosterByName(invitee))
										 && !invitee.equals(AccountService.getAccount(getApplicationContext()))) {
										SolrarioService.vcard_get(invitee + "@xmpp.example");
									}
									
									String name = "";
									String photo = "";
									Roster memberRoster = SolrarioService.getDB(getApplicationContext()).getRosterByName(doll);
									if (null != memberRoster) {
										name = memberRoster.getDisplayName();
										photo = memberRoster.getPhotoPath();
									} else {
										SolrarioService.vcard_get(doll + "@xmpp.example");
									}
									Log.e("Bennnnnn", "name=" + name + ", path=" + photo);
									
									ArrayList<DollGroupItem> listDoll = null;
									
									// Each invitee's list keeps response order; for example,
									// entries (u1,t1), (u2,t2), (u1,t3) give u1 → [t1, t3] and u2
									// → [t2].
									if (hashInvitees.containsKey(invitee)) {
										listDoll = hashInvitees.get(invitee);
									} else {
										listDoll = new ArrayList<DollGroupItem>();
										hashInvitees.put(invitee, listDoll);
									}
									
									listDoll.add(new DollGroupItem(doll, invitee, name, photo, 1));
								}
							}
							
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Always posted, even after an error, so the handler still sets isInviteeParsed.
				mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_PARSED_INVITEES, hashInvitees));
			}
		}.start();
	}
	
	/**
	 * Posts the new member list to the service on a background thread, with the same timestamp
	 * used for the local store and the sync message.
	 */
	private synchronized void updateDollGroup(final String mjid, final String mMembers, final long mTimestamp) {
		new Thread() {
			@Override
			public void run() {
				List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
				nameValuePair.add(new BasicNameValuePair("type", "updateToyGroup"));
				nameValuePair.add(new BasicNameValuePair("secret", "YOUR_SERVICE_SECRET"));
				nameValuePair.add(new BasicNameValuePair("jid", mjid));
				nameValuePair.add(new BasicNameValuePair("group", mMembers));
				nameValuePair.add(new BasicNameValuePair("timestamp", String.valueOf(mTimestamp)));
				
				String strJson = Utilities.requestHttp(D.SERVICE_URL, nameValuePair);
				if (null != strJson) {
					try {
						JSONObject jsonObj = new JSONObject(strJson);
						jsonObj.getInt("result");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}
	
	/**
	 * Splits on commas, drops exact matches and rejoins the rest; for example, ("a,toy1,toy2",
	 * "toy1") gives "a,toy2", and "toy10" is not matched by "toy1".
	 */
	private String removeMemberId(String members, String jid) {
		StringBuilder result = new StringBuilder();
		for (String member : members.split(",")) {
			if (!member.equals(jid)) {
				if (result.length() > 0) {
					result.append(",");
				}
				result.append(member);
			}
		}
		return result.toString();
	}
	
	/**
	 * Created on the main thread, so every case runs there; worker threads and the receiver only
	 * post messages to it.
	 */
	Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_ADD_MEMBER_INFO:
				DollGroupItem item = (DollGroupItem)msg.obj;
				// Rows are only collected here; they appear once CHECK_DATA_READY has counted down
				// every owner.
				mMemberList.add(item);
				break;
				
			case MESSAGE_UPDATE_MEMBER_INFO:
				MemberInfo mi = (MemberInfo)msg.obj;
				boolean isFound = false;
				
				for (DollGroupItem dgi : mDollGroupList) {
					// Only the first row with a matching JID is updated, and rows with empty JIDs
					// are skipped.
					if (!"".equals(dgi.getJID()) && dgi.getJID().equals(mi.getJid())) {
						dgi.setDisplayName(mi.getDisplayName());
						dgi.setPhotoPath(mi.getPhotoPath());
						isFound = true;
						break;
					}
				}
				
				// The view is refreshed only once the invitee section has been handled.
				if (isInviteeParsed && isFound) {
					mAdapter.notifyDataSetChanged();
				}
				break;
				
			case MESSAGE_CHECK_DATA_READY:
				// With two owners, the first finished request brings the count from 2 to 1 and the
				// second from 1 to 0. That second step builds the header with mMemberDollsCount
				// followed by mMemberList in arrival order.
				mOwnerNumber--;
				if (0 == mOwnerNumber) {
					mProgress.setVisibility(View.GONE);
					mDollGroupList.clear();
					
					// Add title — Doll
					mDollGroupList.add(new DollGroupItem(0, mMemberDollsCount));
					
					// Add all members (owner's dolls)
					for (DollGroupItem dgi : mMemberList) {
						mDollGroupList.add(dgi);
					}
					
					isMemberParsed = true;
				}
				break;
				
			// Shows the remove menu (arg1) for the item in obj; arg2 is the item type
			case D.MESSAGE_SHOW_DIALOG:
				// arg2 carries the item type through both dialog steps.
				final int type = msg.arg2;
				final DollGroupItem removeItem = (DollGroupItem)msg.obj;
				
				switch (msg.arg1) {
				case DIALOG_TYPE_BUTTONS:
					ArrayList<String> texts = new ArrayList<String>();
					texts.add(getString(R.string.doll_group_remove_item));
					texts.add(getString(R.string.common_cancel));
					
					mButtonsDialog = new DialogButtonsFragment(getApplicationContext(), texts) {
						@Override
						public void onButtonClick(int clickId) {
							switch (clickId) {
							case MENU_INDEX_DELETE:
								dismiss();
								mButtonsDialog = null;
								// Reposts to this same case with DIALOG_TYPE_CONFIRMATION, keeping
								// the type and the item.
								Message message = obtainMessage(D.MESSAGE_SHOW_DIALOG, DIALOG_TYPE_CONFIRMATION, type, removeItem);
								sendMessage(message);
								break;
								
							case MENU_INDEX_CANCEL:
								dismiss();
								mButtonsDialog = null;
								break;
								
							}
						}
					};
					mButtonsDialog.setCancelable(false);
					mButtonsDialog.show();
					break;
					
				case DIALOG_TYPE_CONFIRMATION:
					String title = getString(R.string.doll_group_dialog_remove_title);
					// The confirmation text includes the row's display name.
					String desc = String.format(getString(R.string.doll_group_dialog_remove_desc), removeItem.getDisplayName());
					
					mDialog = new SolrarioDialog(DollGroupMembersActivity.this, 4, title, desc) {
						@Override
						public void onLeftButtonClick() {
							dismiss();
							mDialog = null;
						}
						
						@Override
						public void onRightButtonClick() {
							dismiss();
							mDialog = null;
							
							// Types 1 and 2 start the network check; the item is kept in
							// mTargetGroupItem until onCheckListener posts the result.
							switch (type) {
							case 1:
							case 2:
								mTargetGroupItem = removeItem;
								mConnectionState.checkNetWorkConnection(DollGroupMembersActivity.this.getApplicationContext(), onCheckListener);
								break;
							}
						}
					};
					mDialog.setCancelable(false);
					mDialog.show();
					
					break;
					
				}
				break;
				
			case MESSAGE_REMOVE_MEMBER:
				// Ignores a removal message when no row is selected.
				if (null == mTargetGroupItem) {
					break;
				}
				
				ChatRoom room = SolrarioService.getDB(getApplicationContext()).getChatRoom(mChatRoomId);
				// The room's group name is used as the group JID in the delete and sync messages.
				String fullDollGroupName = room.getWhose();
				
				String header = "*dollgroup-del-event jid=" + fullDollGroupName + " owner=";
				String jidMe = AccountService.getAccount(getApplicationContext());
				
				boolean needLeaveDollGroup = true;
				int dollGroupIndex = -1;
				
				int count = mDollGroupList.size();
				// The index is not advanced after a removal, so the next row shifts into i and
				// every row with the target JID is removed. Other rows record whether a sibling
				// with the same parent remains and where the parent row is.
				for (int i = 0; i < count;) {
					DollGroupItem dgi = mDollGroupList.get(i);
					
					if (dgi.getJID().equals(mTargetGroupItem.getJID())) {
						mDollGroupList.remove(i);
						count--;
						continue;
					}
					
					if (dgi.getParentID().equals(mTargetGroupItem.getParentID())) {
						needLeaveDollGroup = false;
					}
					
					if (dgi.getJID().equals(mTargetGroupItem.getParentID())) {
						dollGroupIndex = i;
					}
					
					i++;
				}
				
				mMembers = removeMemberId(mMembers, mTargetGroupItem.getJID());
				// Collapses an empty slot left by an empty entry.
				mMembers = mMembers.replace(",,", ",");
				
				// When no sibling is left, the parent goes too; for example, "a,toy1,b,toy2" with
				// toy1 as a's only doll becomes "b,toy2".
				if (needLeaveDollGroup) {
					mDollGroupList.remove(dollGroupIndex);
					mMembers = removeMemberId(mMembers, mTargetGroupItem.getParentID());
					mMembers = mMembers.replace(",,", ",");
				}
				
				// Trims a leading or trailing comma so the stored list starts and ends with a JID.
				if (mMembers.startsWith(",")) {
					mMembers = mMembers.substring(1);
				}
				
				if (mMembers.endsWith(",")) {
					mMembers = mMembers.substring(0, mMembers.length() - 1);
				}
				
				count = mDollGroupList.size();
				if (count > 0) {
					// A header (type 0) left at the end has no rows under it, so it is dropped.
					if (mDollGroupList.get(count - 1).getType() == 0) {
						mDollGroupList.remove(count - 1);
					}
				}
				// Remove DOLL GROUP DONE
				
				// Store the new doll group and notify the members and the server
				final long timestamp = System.currentTimeMillis();
				// The store gets the new list and the same timestamp that the sync message and the
				// server update use.
				SolrarioService.getDB(getApplicationContext()).updateDollGroupMembers(room.getWhose(), mMembers);
				SolrarioService.getDB(getApplicationContext()).updateDollGroupSyncTime(room.getWhose(), timestamp);
				
				String syncGroupJID = fullDollGroupName;
				boolean isExistInOtherDollGroups = false;
				List<DollGroup> listDollGroup = SolrarioService.getDB(getApplicationContext()).getAllDollGroups();
				
				for (DollGroup dollGroup : listDollGroup) {
					// Uses the same comma-wrapped whole-entry check as perform, reading the groups
					// after this group was updated above.
					if (("," + dollGroup.getMember().replace(" ", "") + ",").contains("," + mTargetGroupItem.getJID() + ",")) {
						isExistInOtherDollGroups = true;
						break;
					}
				}
				
				String jidTarget = mTargetGroupItem.getJID();
				
				// The own account JID is added as owner only when the removed JID is no longer in
				// any stored group.
				if (!isExistInOtherDollGroups) {
					header += jidMe;
				}
				
				// Reset
				SolrarioService.message_send(jidTarget + "@xmpp.example", header);
				
				// Sync
				String content = "*dollgroup-sync-event time=" + timestamp + " gid=" + "toy{" + mMembers + "}";
				SolrarioService.message_send(syncGroupJID + "@xmpp.example", content);
				
				updateDollGroup(syncGroupJID, mMembers, timestamp);
				
				mAdapter.notifyDataSetChanged();
				mListView.invalidate();
				
				mTargetGroupItem = null;
				break;
				
			case MESSAGE_PARSED_INVITEES:
				// Drops any queued retry so that only one delayed check is pending.
				removeMessages(MESSAGE_PARSED_INVITEES);
				if (null != msg.obj) {
					// Delayed retries carry no object, so the map from the first delivery is kept.
					mHashInvitees = (HashMap<String, ArrayList<DollGroupItem>>) msg.obj;
				}
				
				// Invitee rows are appended only after the member section exists; until then this
				// case retries every 500 ms.
				if (isMemberParsed) {
					// Find all invitees' "members"
					if (mInviteeDollsCount > 0) {
						// The header counts invitation entries from the response, not distinct
						// invitees.
						mDollGroupList.add(new DollGroupItem(0, mInviteeDollsCount));
						for (String strInvitee : mHashInvitees.keySet()) {
							String inviteeName = "";
							String inviteePhoto = "";
							Roster memberRoster = SolrarioService.getDB(getApplicationContext()).getRosterByName(strInvitee);
							if (null != memberRoster) {
								inviteeName = memberRoster.getDisplayName();
								inviteePhoto = memberRoster.getPhotoPath();
							} else if (strInvitee.equals(AccountService.getAccount(getApplicationContext()))) {
								inviteeName = AccountService.getDisplayName(getApplicationContext());
								inviteePhoto = AccountService.getPersonalPicturePath(getApplicationContext());
							}
							
							mDollGroupList.add(new DollGroupItem(strInvitee, inviteeName, inviteePhoto, 2));
							
							for (DollGroupItem inviteeDoll : mHashInvitees.get(strInvitee)) {
								mDollGroupList.add(inviteeDoll);
							}
						}
					}
					isInviteeParsed = true;
					mAdapter.notifyDataSetChanged();
				} else {
					sendEmptyMessageDelayed(MESSAGE_PARSED_INVITEES, 500);
				}
				break;
				
			// No network connection
			case D.MESSAGE_NETWORK_DISCONNECTED:
				// Shown when the network check fails; no removal is done, and mTargetGroupItem
				// keeps the selected row.
				String dialogTitle = getString(R.string.common_dialog_disconnected_title);
				String dialogDesc = getString(R.string.common_dialog_network_back_quality);
				
				mDialog = new SolrarioDialog(DollGroupMembersActivity.this, 3, dialogTitle, dialogDesc) {
					@Override
					public void onLeftButtonClick() {
						dismiss();
						mDialog = null;
					}
					
					@Override
					public void onRightButtonClick() {
					}
				};
				
				mDialog.setCancelable(false);
				mDialog.show();
				break;
				
			}
			
		}
		
	};
	
	/**
	 * Turns the network check result into either a removal or a disconnected dialog, posting
	 * through the handler so both run on the main thread.
	 */
	private ConnectionState.OnCheckListener onCheckListener = new ConnectionState.OnCheckListener() {
		@Override
		public void onCheckedConnection(boolean isConnected) {
			try {
				if (isConnected) {
					mHandler.sendEmptyMessage(MESSAGE_REMOVE_MEMBER);
				} else {
					mHandler.sendEmptyMessage(D.MESSAGE_NETWORK_DISCONNECTED);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Registered in onCreate for three actions without a scheduler, so onReceive runs on the main
	 * thread.
	 */
	private class XMPPBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle data = intent.getExtras();
			
			// Only a disconnect whose reason is "conflict" closes the screen.
			if ("com.solrario.android.action.XMPP_STATE".equals(action)) {
				String state = data.getString("com.solrario.android.extra.ONLINE_STATUS");
				
				if ("disconnected".equals(state)) {
					String reason = data.getString("com.solrario.android.extra.REASON", "");
					if ("conflict".equals(reason)) {
						finish();
					}
				}
				
			} else if ("com.solrario.android.action.XMPP_VCARD".equals(action)) {
				String displayName = data.getString("com.solrario.android.extra.DISPLAY_NAME", "");
				String photoPath = data.getString("com.solrario.android.extra.PHOTO_PATH", "");
				String jid = data.getString("com.solrario.android.extra.JID", "");
				// vCard results go through the handler so the row update is queued with the other
				// list changes.
				MemberInfo mi = new MemberInfo(displayName, photoPath, jid);
				
				Message updateMemberInfo = mHandler.obtainMessage(MESSAGE_UPDATE_MEMBER_INFO);
				updateMemberInfo.obj = mi;
				mHandler.sendMessage(updateMemberInfo);
				
			} else if ("com.solrario.android.action.XMPP_DOLLGROUP_SYNC".equals(action)) {
				// Clears the parsed state so the rebuild starts from scratch; refreshData then
				// counts the owners again from mOwnerNumber's current value.
				mMemberList.clear();
				mMemberDollsCount = 0;
				mDollGroupList.clear();
				mInviteeDollsCount = 0;
				isMemberParsed = false;
				isInviteeParsed = false;
				
				refreshData();
			}
		}
	}
	
	/**
	 * Carries one vCard result from the receiver to MESSAGE_UPDATE_MEMBER_INFO.
	 */
	private class MemberInfo {
		
		private String displayname = "";
		private String photopath = "";
		private String jid = "";
		
		public MemberInfo(String displayname, String photopath, String jid) {
			this.displayname = displayname;
			this.photopath = photopath;
			this.jid = jid;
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
	
}
