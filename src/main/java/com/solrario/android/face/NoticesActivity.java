/*
 * Shows the stored notices in a list and lets the user accept or ignore invitations. Every reload
 * goes through delayedRefresh, which posts mRunnable. The handler then runs refreshData on a
 * worker thread and swaps the result into mNoticeList on the UI thread. Accepting an invitation
 * takes one of two paths. If the third intent field starts with "toy", it updates a doll group
 * through chat messages and the HTTP service. Otherwise it fetches the group members first. Both
 * paths end in deleteInvitation, whose success removes the local notice and reloads. The broadcast
 * receiver closes the screen on a "conflict" disconnect and reloads on group invitations.
 */
package com.solrario.android.face;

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
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.solrario.android.Manifest;
import com.solrario.android.R;
import com.solrario.android.SolrarioManager;
import com.solrario.android.adapter.HomeNoticesFragmentAdapter;
import com.solrario.android.data.D;
import com.solrario.android.service.AccountService;
import com.solrario.android.service.SolrarioService;
import com.solrario.android.sqlite.model.ChatGroup;
import com.solrario.android.sqlite.model.ChatRoom;
import com.solrario.android.sqlite.model.Notice;
import com.solrario.android.sqlite.model.Roster;
import com.solrario.android.utility.Log;
import com.solrario.android.utility.Utilities;
import com.solrario.android.view.NoticeFriendInvitationView;
import com.solrario.android.view.ProgressView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for notice invitation views. Both click handlers show the progress
 * view, and the handler hides it again after a reload or an error.
 */
public class NoticesActivity extends SherlockFragmentActivity implements NoticeFriendInvitationView.IOnNotificationConfirmClickListener {

	/**
	 * These codes share one handler switch with the D.MESSAGE_* codes, so their values must differ
	 * from those. REFRESH_DATA starts the background load, and REFRESH_VIEW carries the loaded
	 * list back.
	 */
	private final int MESSAGE_REFRESH_DATA = 2305;
	private final int MESSAGE_REFRESH_VIEW = 2306;
	
	private final int REQUEST_LANGUAGE_SETTING_ACTIVITY = 2561;
	
	/**
	 * Number of 150 ms re-reads that refreshData makes while an invitation's roster entries are
	 * missing.
	 */
	private final int RETRY_LIMIT = 20;
	
	private HomeNoticesFragmentAdapter mAdapter;
	
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it keeps receiving while the
	 * activity is stopped.
	 */
	private XMPPBroadcastReceiver mXMPPBroadcastReceiver = new XMPPBroadcastReceiver();
	
	private ListView mListView = null;
	private ProgressView mProgress = null;
	
	/**
	 * The adapter holds this same list object. Because it is changed only on the UI thread in
	 * MESSAGE_REFRESH_VIEW, the adapter never sees it half-filled.
	 */
	private ArrayList<Notice> mNoticeList = new ArrayList<Notice>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initView();
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.solrario.android.action.XMPP_STATE");
		intentFilter.addAction("com.solrario.android.action.XMPP_GROUP_INVITATION");
		// Only senders holding that permission reach the receiver. The null scheduler makes
		// onReceive run on the main thread, so calling finish and delayedRefresh there needs no
		// thread hop.
		registerReceiver(mXMPPBroadcastReceiver, intentFilter, Manifest.permission.C2D_MESSAGE, null);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Every return to the screen reloads. The 500 ms delay lets several triggers that arrive
		// close together merge into one load.
		delayedRefresh(500);
	}

	@Override
	protected void onPause() {
		// isFinishing tells leaving for good apart from being covered by another screen.
		// Made-friend notices are therefore deleted only when the user actually leaves, so each
		// one is shown for a single visit.
		if (isFinishing()) {
			SolrarioService.getDB(getApplicationContext()).deleteAllMadeFriendNotices();
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate. Unregistering a receiver that was never
		// registered throws IllegalArgumentException, so the two calls must stay matched.
		unregisterReceiver(mXMPPBroadcastReceiver);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case REQUEST_LANGUAGE_SETTING_ACTIVITY:
			// RESULT_RESTART_ACTIVITY is passed on unchanged to the caller, and this screen closes
			// with it.
			if (SolrarioManager.RESULT_RESTART_ACTIVITY == resultCode) {
				setResult(SolrarioManager.RESULT_RESTART_ACTIVITY);
				finish();
			}
			break;
		}
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	        // The Up button behaves like Back and uses the same right-fade exit animation.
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
		// Back is handled here so the exit gets the fade animation. Returning true stops the
		// default handling from running as well.
		case KeyEvent.KEYCODE_BACK:
			finish();
			overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	private void initView() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		// Runs before setContentView and before the title and hint strings are read.
		Utilities.initLanguage(getApplicationContext(), dm);
		
		setTitle(R.string.common_notices);
		
		setContentView(R.layout.home_notices_list);
		
		mProgress = (ProgressView) findViewById(R.id.progress);
		mProgress.setHintText(getString(R.string.common_loading));
		
		// The adapter wraps mNoticeList itself, so replacing the list's contents later is enough
		// to change what it shows.
		mAdapter = new HomeNoticesFragmentAdapter(this, mNoticeList);
		mListView = (ListView) findViewById(R.id.list);
		mListView.setAdapter(mAdapter);
	
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_bg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
	}
	
	private class XMPPBroadcastReceiver extends BroadcastReceiver {  
	    @Override  
	    public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();
	    	Bundle extras = intent.getExtras();
	    	
	        if ("com.solrario.android.action.XMPP_STATE".equals(action)) {
	        	String status = extras.getString("com.solrario.android.extra.ONLINE_STATUS");
	        	
	        	// Only a disconnect whose reason is "conflict" closes the screen. A missing reason
	        	// defaults to "", so it is ignored like any other reason.
	        	if ("disconnected".equals(status)) {
	        		String reason = extras.getString("com.solrario.android.extra.REASON", "");
	        		if ("conflict".equals(reason)) {
	        			finish();
	        		}
	        	}
	        } else if ("com.solrario.android.action.XMPP_GROUP_INVITATION".equals(action)) {
	        	// A new group invitation may have added a notice, so the list is reloaded.
	        	delayedRefresh(500);
	        }
	    }
	}
	
	/**
	 * Created without a Looper argument on the UI thread, so it is bound to the main looper.
	 * Messages sent from the worker threads below are therefore handled on the UI thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_REFRESH_DATA:
				// refreshData reads the database and may sleep up to 3 s, so it runs off the UI
				// thread. Its list comes back as the obj of MESSAGE_REFRESH_VIEW.
				new Thread() {
					@Override
					public void run() {
						mHandler.obtainMessage(MESSAGE_REFRESH_VIEW, refreshData()).sendToTarget();
					}
				}.start();
				break;
			case MESSAGE_REFRESH_VIEW:
				// The loaded notices replace the list here, on the UI thread, and setting the
				// adapter again makes the list redraw from them.
				mNoticeList.clear();
				mNoticeList.addAll((ArrayList<Notice>) msg.obj);
				mListView.setAdapter(mAdapter);
				
				mProgress.setVisibility(View.GONE);
				break;
			case D.MESSAGE_INVITE_FRIEND_ERROR: // http request failed
				mProgress.setVisibility(View.GONE);
				break;
			case D.MESSAGE_GOT_GROUP_MEMBERS: // group members received as "gid{members}"
				String member = (String) msg.obj;
				
				if (member != null) {
					// For "g1{alice, bob}", gid is "g1" and members is "alice, bob". The next
					// check tests ",alice,bob," for ",<account>,". The commas on both sides stop
					// "al" from matching "alice".
					String gid = member.substring(0, member.indexOf("{"));
					String members = member.substring(member.indexOf("{") + 1, member.indexOf("}"));
					
					if (!("," + members.replace(" ", "") + ",").contains("," + AccountService.getAccount(getApplicationContext()) + ",")) {
						// The current account joins the group only if it is absent, followed by a
						// local group, a chat room and a sync message. Either way the server
						// invitation is deleted, with the notice id taken from arg1.
						members += "," + AccountService.getAccount(getApplicationContext());
						
						SolrarioService.getDB(getApplicationContext()).createGroup(new ChatGroup(gid, "", members, "", true));
						SolrarioService.getDB(getApplicationContext()).createChatRoom(new ChatRoom("", gid));
						
						SolrarioService.group_sync_send(gid, members, "");
					}
					
					deleteInvitation(AccountService.getAccount(getApplicationContext()), gid, msg.arg1);
				}
				
				break;
			case D.MESSAGE_DELETED_INVITATION: // invitation deleted
				// The notice is removed locally only after the server has confirmed the deletion,
				// and then the list is reloaded.
				SolrarioService.getDB(getApplicationContext()).deleteNotice(msg.arg1);
				
           		delayedRefresh(500);
				break;
			}
		}
	};
	
	/**
	 * Builds the notice list from the database. Notice intent is comma-separated: invitor, invitee,
	 * group.
	 */
	private ArrayList<Notice> refreshData() {
		ArrayList<Notice> noticeList = new ArrayList<Notice>();
		
		List<Notice> notices = SolrarioService.getDB(getApplicationContext()).getAllVisibleNotices();
		
		for (Notice notice : notices) {
			// Notices that are null or not visible are skipped, even though the query asked for
			// visible ones only.
			if (notice == null || false == notice.getVisible()) {
				continue;
			}
			
			switch (notice.getType()) {
			case Notice.TYPE_FRIEND_INVITATION: // group invitation
				// The intent reads "invitor,invitee,group". Fewer than three fields drops the
				// notice from the list.
				String[] gi = notice.getIntent().split(",");
				
				if (gi == null || gi.length < 3) {
					continue;
				}
				
				Roster invitor = SolrarioService.getDB(getApplicationContext()).getRosterByName(gi[0]);
				Roster invitee = SolrarioService.getDB(getApplicationContext()).getRosterByName(gi[1]);
				Roster dollGroup = null;
				// A third field starting with "toy" marks a doll group. A non-null dollGroup later
				// selects the three-name title format.
				if (gi[2].startsWith("toy")) {
					dollGroup = SolrarioService.getDB(getApplicationContext()).getRosterByName(gi[2]);
				}
				
				// Waits up to RETRY_LIMIT x 150 ms = 3 s while either roster entry is null; a notice
				// whose entries are still missing then is skipped.
				int retryCount = RETRY_LIMIT;
				while ((null == invitor || null == invitee) && retryCount > 0) {
					try {
						Thread.sleep(150);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
    				
    				retryCount--;
					invitor = SolrarioService.getDB(getApplicationContext()).getRosterByName(gi[0]);
					invitee = SolrarioService.getDB(getApplicationContext()).getRosterByName(gi[1]);
				}
				
				// Only the invitor and invitee are required. A missing doll group roster falls
				// back to the two-name format.
				if (null == invitor || null == invitee) {
					continue;
				}
				
				// An empty display name falls back to a default string. For example, an invitor ""
				// and an invitee "Kit" give the default new-friend text plus "Kit".
				if (null == dollGroup) {
					notice.setTitle(
						String.format(
							getString(R.string.notices_friend_invitation), 
							("".equals(invitor.getDisplayName())) ? getString(R.string.default_new_friend) : invitor.getDisplayName(), 
							("".equals(invitee.getDisplayName())) ? getString(R.string.default_doll) : invitee.getDisplayName()
						)
					);
				} else {
					notice.setTitle(
						String.format(
							getString(R.string.notices_dollgroup_invitation),
							("".equals(invitor.getDisplayName())) ? getString(R.string.default_new_friend) : invitor.getDisplayName(),
							("".equals(invitee.getDisplayName())) ? getString(R.string.default_doll) : invitee.getDisplayName(),
							("".equals(dollGroup.getDisplayName())) ? getString(R.string.default_doll) : dollGroup.getDisplayName()
						)
					);
				}
				break;
			case Notice.TYPE_MADE_TOY_FRIEND: // made friend
				// The intent reads "user,friend". Unlike invitations, a missing roster entry does
				// not drop the notice; its name falls back to the default doll string.
				String[] fi = notice.getIntent().split(",");
				
				if (fi == null || fi.length < 2) {
					continue;
				}
				
				Roster user = SolrarioService.getDB(getApplicationContext()).getRosterByName(fi[0]);
				Roster friend = SolrarioService.getDB(getApplicationContext()).getRosterByName(fi[1]);
				
				notice.setTitle(
					String.format(
						getString(R.string.notices_made_doll_friend), 
						(null == user || "".equals(user.getDisplayName())) ? getString(R.string.default_doll) : user.getDisplayName(), 
						(null == friend || "".equals(friend.getDisplayName())) ? getString(R.string.default_doll) : friend.getDisplayName()
					)
				);
				break;
			// Other notice types are added with their stored title unchanged.
			default:
				break;
			}
			
			noticeList.add(notice);
		}
		
		// An empty result becomes one TYPE_TEXT placeholder notice, so the list always has at
		// least one row.
		if (0 == noticeList.size()) {
			noticeList.add(new Notice(getString(R.string.notices_no_message), Utilities.getDateTime(), Notice.TYPE_TEXT, "", true));
		}
		return noticeList;
	}
	
	private void delayedRefresh(int delay) {
		// Removing the pending runnable first merges a burst of calls. For example, calls at 0 ms
		// and 300 ms give a single load at 800 ms.
		mHandler.removeCallbacks(mRunnable);
		mHandler.postDelayed(mRunnable, delay);
	}
	
	/**
	 * Posts only REFRESH_DATA, so the load itself starts from handleMessage.
	 */
	Runnable mRunnable = new Runnable() {
		public void run() {
			mHandler.sendEmptyMessage(MESSAGE_REFRESH_DATA);
		}
	};

	@Override
	public void onNotificationConfirmClick(Notice n) {
		mProgress.setVisibility(View.VISIBLE);
		
		String[] gi = n.getIntent().split(",");
		
		// Only three-field intents start a request. A "toy" prefix selects the local doll-group
		// path, and anything else goes through the server member fetch.
		if (3 == gi.length) {
			if (gi[2].startsWith("toy")) { // dollgroup invitation
				addMember(n);
			} else { // group invitation
				getGroupMembers(n, mHandler);
			}
		}
		
		// Logs the notice intent at error level under the DevLog tag.
		Log.e("DevLog", "notice.getIntent()=" + n.getIntent());
	}

	@Override
	public void onNotificationIgnoreClick(Notice n) {
		mProgress.setVisibility(View.VISIBLE);
		
		deleteInvitation(n);
		
		Log.e("DevLog", "notice.getIntent()=" + n.getIntent());
	}

	/**
	 * Here the fields are read as invitee, doll group jid and target. The member list is padded
	 * with commas and stripped of spaces before each check. For example, "a,b" with invitee "b"
	 * and target "t" becomes "a,b,t", and an add-event is sent to "t".
	 */
	private void addMember(Notice n) {
		String[] gi = n.getIntent().split(",");
		String invitee = gi[0];
		String jid = gi[1];
		String target = gi[2];
		
		String dollGroupMember = SolrarioService.getDB(getApplicationContext()).getDollGroupByName(jid).getMember();
		
		if (!("," + dollGroupMember.replace(" ", "") + ",").contains("," + invitee + ",")) { // invitee not in yet
			dollGroupMember += "," + invitee;
		}
		
		if (!("," + dollGroupMember.replace(" ", "") + ",").contains("," + target + ",")) { // target not in yet
			dollGroupMember += "," + target;
			
			String eventMsg = "*dollgroup-add-event" + 
								" jid=" + jid +
								" owner=" + AccountService.getAccount(getApplicationContext());
			// The add-event goes only to a target that was newly added, so members already in the
			// group are not notified again.
			SolrarioService.message_send(target + "@chat.example", eventMsg);
		}
		
		// One timestamp feeds the local sync time, the sync event and the server update, so all
		// three carry the same value.
		long currentTime = System.currentTimeMillis();
		
		SolrarioService.getDB(getApplicationContext()).updateDollGroupMembers(jid, dollGroupMember);
		SolrarioService.getDB(getApplicationContext()).updateDollGroupSyncTime(jid, currentTime);
		
		String eventMsg = "*dollgroup-sync-event" + 
				" time=" + currentTime + 
				" gid=" + "toy" + "{" + dollGroupMember + "}";
		
		// The updated member list is sent to the group's chat address inside "toy{...}".
		SolrarioService.message_send(jid + "@chat.example", eventMsg);
		
		updateDollGroup(jid, dollGroupMember, currentTime);
		
		deleteInvitation(n);
	}

	/**
	 * Runs on a worker thread. Success sends MESSAGE_GOT_GROUP_MEMBERS with the notice id in arg1.
	 * A null response, non-zero result or bad JSON sends MESSAGE_INVITE_FRIEND_ERROR, which hides
	 * the progress view.
	 */
	private void getGroupMembers(final Notice n, final Handler handler) {
		new Thread() {
			@Override
			public void run() {
				String[] gi = n.getIntent().split(",");
				
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("type", "getGroupMembers"));
				params.add(new BasicNameValuePair("secret", "YOUR_SERVICE_SECRET"));
				params.add(new BasicNameValuePair("jid", gi[0]));
				params.add(new BasicNameValuePair("gid", gi[2]));
				
				String result = Utilities.requestHttp(D.SERVICE_URL, params);
				
				if (null != result) {
					try {
						JSONObject json = new JSONObject(result);
						
						if (0 == json.getInt("result")) {
							String member = json.getString("members");
							
							// The obj string "gid{members}" is the format the
							// MESSAGE_GOT_GROUP_MEMBERS case splits apart, and arg1 carries the
							// notice id.
							handler.sendMessage(handler.obtainMessage(D.MESSAGE_GOT_GROUP_MEMBERS, n.getId(), 0, gi[2] + "{" + member + "}"));
							
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				handler.sendEmptyMessage(D.MESSAGE_INVITE_FRIEND_ERROR);
			}
		}.start();
	}
	
	private void deleteInvitation(Notice notice) {
		String[] gi = notice.getIntent().split(",");
		// The invitee is the current account, and the group id is the third intent field.
		deleteInvitation(AccountService.getAccount(getApplicationContext()), gi[2], notice.getId());
	}
	
	/**
	 * Success sends MESSAGE_DELETED_INVITATION carrying the notice id; any other outcome sends
	 * MESSAGE_INVITE_FRIEND_ERROR.
	 */
	private void deleteInvitation(final String invitee, final String gid, final int id) {
		new Thread() {
			@Override
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("type", "deleteInvitation"));
				params.add(new BasicNameValuePair("secret", "YOUR_SERVICE_SECRET"));
				params.add(new BasicNameValuePair("invitee", invitee));
				params.add(new BasicNameValuePair("gid", gid));
				
				String result = Utilities.requestHttp(D.SERVICE_URL, params);
				
				if (null != result) {
					try {
						JSONObject json = new JSONObject(result);
						
						if (0 == json.getInt("result")) {
							mHandler.sendMessage(mHandler.obtainMessage(D.MESSAGE_DELETED_INVITATION, id, 0));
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
	 * Sends the member list and timestamp to the service on a worker thread. No message goes back
	 * to the handler, whatever the response.
	 */
	synchronized private void updateDollGroup(final String gid, final String members, final long timestamp) {
		new Thread() {
			@Override
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("type", "updateToyGroup"));
				params.add(new BasicNameValuePair("secret", "YOUR_SERVICE_SECRET"));
				params.add(new BasicNameValuePair("jid", gid));
				params.add(new BasicNameValuePair("group", members));
				params.add(new BasicNameValuePair("timestamp", String.valueOf(timestamp)));
				
				String result = Utilities.requestHttp(D.SERVICE_URL, params);
				
				if (null != result) {
					try {
						JSONObject json = new JSONObject(result);
						
						json.getInt("result");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}
}
