/*
 * Runs the home screen for a signed-in account, showing one card per owned doll and per doll-less
 * chat group the account belongs to, plus a navigation drawer, a first-run guide and a notice
 * button. Card data is rebuilt on the main thread by mRunnable from the local database, stored in
 * mCardItems and mHashMapDollStatus, and then drawn by refreshView when MESSAGE_REFRESH_VIEW
 * reaches mHandler. Refreshes are triggered by onStart through updateDollStatus, by XMPP
 * broadcasts, and by returning from doll settings, and delayedRefresh collapses bursts of these
 * triggers into one rebuild. Card buttons carry tags that onClick uses to find or create the
 * matching chat room before opening it.
 */
package com.solrario.android.face;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.solrario.android.Manifest;
import com.solrario.android.R;
import com.solrario.android.SolrarioManager;
import com.solrario.android.adapter.CardViewAdapter;
import com.solrario.android.adapter.DrawerListAdapter;
import com.solrario.android.data.D;
import com.solrario.android.face.chat.ChatRoomActivity;
import com.solrario.android.face.doll.DollAddingProcess1SCActivity;
import com.solrario.android.face.settings.DollSettingsActivity;
import com.solrario.android.face.settings.PersonalSettingsActivity;
import com.solrario.android.face.settings.SettingsActivity;
import com.solrario.android.model.DrawerItem;
import com.solrario.android.model.HomeCardItem;
import com.solrario.android.service.AccountService;
import com.solrario.android.service.SolrarioService;
import com.solrario.android.sqlite.model.ChatGroup;
import com.solrario.android.sqlite.model.ChatRoom;
import com.solrario.android.sqlite.model.DollGroup;
import com.solrario.android.sqlite.model.Notice;
import com.solrario.android.sqlite.model.Roster;
import com.solrario.android.utility.ConnectionState;
import com.solrario.android.utility.Log;
import com.solrario.android.utility.Utilities;
import com.solrario.android.view.AnimateView;
import com.solrario.android.view.DrawerView;
import com.solrario.android.view.SolrarioDialog;
import com.solrario.android.view.NoticeFriendInvitationView;
import com.solrario.android.view.OOBEQuestionView;
import com.solrario.android.view.OOBEView1;
import com.solrario.android.view.OOBEView2;
import com.solrario.android.view.ProgressView;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 主頁面
 */
public class HomeActivity extends SherlockFragmentActivity implements View.OnClickListener, NoticeFriendInvitationView.IOnNotificationConfirmClickListener {
	/**
	 * Log tag for this activity's warnings.
	 */
	private final String TAG = "HomeActivity";
	
	/**
	 * Message codes for mHandler's callback; the D.MESSAGE_* codes it also handles are defined
	 * elsewhere.
	 */
	private final int MESSAGE_ERR = 0x0900;
	private final int MESSAGE_REFRESH_VIEW = 0x0901;
	private final int MESSAGE_CONFLICT = 0x0902;
	private final int MESSAGE_GET_VCARD = 0x0904;

	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private final int REQUEST_SETTINGS_ACTIVITY = 0x0A01;
	private final int REQUEST_DOLL_SETTINGS_ACTIVITY = 0x0A02;
	
	/**
	 * Debounce delay for delayedRefresh, in milliseconds.
	 */
	private final int DELAY_MILLIS = 500;
	
	/**
	 * Crouton configuration that keeps the alert on screen until it is hidden explicitly.
	 * showCrouton uses it when asked for an infinite alert.
	 */
	private final Configuration CONFIGURATION_INFINITE = new Configuration.Builder().setDuration(Configuration.DURATION_INFINITE).build();
	/**
	 * Registered in onCreate and unregistered in onDestroy, so broadcasts reach it only between
	 * those two calls.
	 */
	private XMPPBroadcastReceiver mXMPPBroadcastReceiver = null;
	
	private ConnectionState mConnectionState = null;
	/**
	 * Receives the result of the network check started in onResume and raises the disconnected
	 * alert.
	 */
	private ConnectionState.OnCheckListener mOnCheckListener = null;
	
	private Context mContext = null;
	/**
	 * Created in onCreate on the main thread, so every message and posted runnable runs there. It
	 * is set to null in onDestroy, and delayedRefresh and mRunnable check for null before posting.
	 */
	private Handler mHandler = null;
	/**
	 * Opens the doll-adding flow 2400 ms after the add button starts its rocket animation.
	 */
	private Runnable mActivationRunnable = null;

	/**
	 * Card models rebuilt by mRunnable. refreshView and checkGuide read them, so a plain
	 * MESSAGE_REFRESH_VIEW redraws the last list without reloading it.
	 */
	private ArrayList<HomeCardItem> mCardItems = new ArrayList<HomeCardItem>();
	/**
	 * Maps each owned doll's roster name to its online status. Cards for doll-less groups usually
	 * have no entry here.
	 */
	private HashMap<String, Integer> mHashMapDollStatus = new HashMap<String, Integer>();
	
	private DrawerLayout mDrawerLayout = null;
	private DrawerView mDrawerView = null;
	private ListView mList = null;
	private ImageButton mBtnNoti = null;
	private ImageButton mBtnAdd = null;
	private ImageButton mBtnInfo = null;
	private ImageView mImgRocket = null;
	private ImageView mImgCloud = null;
	private View mOOBE1 = null;
	private View mOOBE2 = null;
	private View mOOBEQuestion = null;
	private ProgressView mProgress = null;
	
	private Crouton crouton = null;
	private AnimateView m_anim_view = null;
	
	private SolrarioDialog mDialog = null;
	/**
	 * Views handed to CardViewAdapter. The list is cleared and refilled on each refreshView.
	 */
	private ArrayList<View> mCardViews = null;
	/**
	 * Chat room to open on the next onResume; -1 means none.
	 */
	private int mChatRoomId = -1;
	/**
	 * True while the guide is being replayed from the info button rather than shown on first run.
	 * It changes which step follows the first guide page.
	 */
	private boolean isGuidePressed = false;
	/**
	 * Blocks a second launch of the add-doll flow from the menu until onResume clears it.
	 */
	private boolean actLock = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;

		// A launching intent may name a chat room, which onResume opens over this screen.
		Bundle bundle = getIntent().getExtras();
		if (null != bundle) {
			mChatRoomId = bundle.getInt("com.solrario.android.extra.CHATROOM_ID", -1);
		}
		
		// Reads the notification switch with a default of true and writes it back, so the key is
		// stored explicitly from the first run onward.
		final SharedPreferences preferences = getApplicationContext().getSharedPreferences("APP_SETTINGS", Context.MODE_PRIVATE);
		final boolean notification = preferences.getBoolean("notification", true);
		Utilities.setValueToSharedPreferences(getApplicationContext(), "APP_SETTINGS", "notification", notification);			
		

		// The listener and handler must exist before initView and before onResume starts the
		// connection check.
		mConnectionState = new ConnectionState();
		initOnCheckListener();
		initHandler();

		initActivationRunnable();
		
		initView();
		        
        // The receiver is registered with the app's C2D_MESSAGE permission, so only senders
        // holding that permission can deliver these actions.
        mXMPPBroadcastReceiver = new XMPPBroadcastReceiver();
        IntentFilter pushIntentFilter = new IntentFilter();
        pushIntentFilter.addAction("com.solrario.android.action.REFRESH_UI");
		pushIntentFilter.addAction("com.solrario.android.action.XMPP_STATE");
        pushIntentFilter.addAction("com.solrario.android.action.XMPP_FILE");
        pushIntentFilter.addAction("com.solrario.android.action.XMPP_MESSAGE_RECEIVED");
        pushIntentFilter.addAction("com.solrario.android.action.XMPP_FRIEND_REQUEST");
        pushIntentFilter.addAction("com.solrario.android.action.XMPP_DOLL_STATE");
        pushIntentFilter.addAction("com.solrario.android.action.XMPP_NOTIFY");
        pushIntentFilter.addAction("com.solrario.android.action.XMPP_DOLLGROUP_SYNC");
        pushIntentFilter.addAction("com.solrario.android.action.XMPP_VCARD");
        pushIntentFilter.addAction("com.solrario.android.action.XMPP_GROUP");
		pushIntentFilter.addAction("com.solrario.android.action.XMPP_GROUP_INVITATION");
		pushIntentFilter.addAction("com.solrario.android.action.XMPP_GROUP_DELETE");
        registerReceiver(mXMPPBroadcastReceiver, pushIntentFilter, Manifest.permission.C2D_MESSAGE, null);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// The status request runs on a worker thread and then schedules a card rebuild. The notice
		// dot is updated at once from the database.
		updateDollStatus();
		checkNotices();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Restores the add button that onClick hid when it started the rocket animation.
		mBtnAdd.setVisibility(View.VISIBLE);
		mImgRocket.setVisibility(View.GONE);
		mImgCloud.setVisibility(View.GONE);
		m_anim_view.setVisibility(View.GONE);
		
		actLock = false;
		
		// Opens the requested chat room only once, since the id is reset to -1. The network check
		// is skipped on that pass.
		if (-1 != mChatRoomId) {
			Intent i = new Intent(this, ChatRoomActivity.class);
			i.putExtra("com.solrario.android.extra.CHATROOM_ID", mChatRoomId);
			startActivity(i);
			mChatRoomId = -1;
			
		} else {
			mConnectionState.checkNetWorkConnection(getApplicationContext(), mOnCheckListener);
		}
	}
	
	@Override
	protected void onPause() {
		// hide crouton
    	mHandler.sendMessage(mHandler.obtainMessage(D.MESSAGE_HIDE_CROUTON));
		
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// Pending alert messages and the activation runnable are removed before the handler is
		// dropped, so neither can fire after destruction.
		unregisterReceiver(mXMPPBroadcastReceiver);

		mXMPPBroadcastReceiver = null;
		
		mHandler.removeMessages(D.MESSAGE_SHOW_CROUTON);
		mHandler.removeCallbacks(mActivationRunnable);
		mHandler = null;
		mActivationRunnable = null;
		
		mConnectionState = null;
		mOnCheckListener = null;
		
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A restart request from settings is passed up to this activity's caller and the screen
		// closes. A successful doll-settings result redraws the cards from the current list.
		switch (requestCode) {
			case REQUEST_SETTINGS_ACTIVITY:
				if (SolrarioManager.RESULT_RESTART_ACTIVITY == resultCode) {
					setResult(SolrarioManager.RESULT_RESTART_ACTIVITY);
					finish();
				}
				break;
			case REQUEST_DOLL_SETTINGS_ACTIVITY:
				if (RESULT_OK == resultCode) {
					mHandler.sendEmptyMessage(MESSAGE_REFRESH_VIEW);	
				}		
	    		break;
			default:
				break;
		}
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.home_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home icon toggles the drawer, refreshing its content only when it is about to open.
		switch (item.getItemId()) {
			case android.R.id.home: {
				if (mDrawerLayout.isDrawerOpen(mDrawerView)) {
					mDrawerLayout.closeDrawer(mDrawerView);
				} else {
					mDrawerView.refreshView();
					mDrawerLayout.openDrawer(mDrawerView);
				}
				return true;
			}
			case R.id.add_doll: {
				// 新增布偶
				if (actLock == false){
					actLock = true;
					startActivity(new Intent(this, DollAddingProcess1SCActivity.class));
					overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);				
				}
				return true;			
			}
			default:
				break;
		}
		
		return false;
	}
	
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the home screen with RESULT_OK instead of the default behavior.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// 返回
			setResult(RESULT_OK);
            finish();

            return true;
		}
		return super.onKeyDown(keyCode, event);
	}	
	
	/**
	 * Forwards a drawer row tap to selectItem by its position.
	 */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			selectItem(position);
		}
	}
	
	/**
	 * Maps a drawer row to an action. The same position does different things depending on the
	 * device locale's language code, so any change to the drawer items must be matched here. For
	 * example, position 1 opens settings in most languages but logs out for "ja". Position 3 logs
	 * out except for "ru", where it opens a support page.
	 */
	private void selectItem(int position) {
	    Intent intent = new Intent(Intent.ACTION_VIEW);
	    // Only the two-letter language code is compared; the country part of the locale plays no
	    // role.
	    String strLanguage = this.getResources().getConfiguration().locale.getLanguage();
	    
		switch (position) {
			case 0:
			    // 官方網站
			    
			    if ("ru".equals(strLanguage)) {
			    	intent.setData(Uri.parse("http://www.ru-distributor.example"));
			    	startActivity(intent);
			    } else if ("ko".equals(strLanguage)) {
			    	intent.setData(Uri.parse("http://www.kr-distributor.example/"));
			    	startActivity(intent);
			    } else if ("ja".equals(strLanguage)) {
			    	// 設定
					Intent i = new Intent(mContext, SettingsActivity.class);			
					startActivityForResult(i, REQUEST_SETTINGS_ACTIVITY);
					overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
					return;
			    } else {
			    	// Languages other than "ru", "ko" and "ja" all fall through to this default
			    	// site.
			    	intent.setData(Uri.parse("http://www.doll-maker.example/"));
			    	startActivity(intent);
			    }
				
				break;
			case 1:
				if ("ja".equals(strLanguage)) {
					logout();
				} else {
					Intent i = new Intent(mContext, SettingsActivity.class);			
					startActivityForResult(i, REQUEST_SETTINGS_ACTIVITY);
					overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);					
				}

				break;
			case 2:		
				if ("ru".equals(strLanguage)) {
					intent.setData(Uri.parse("http://vk.com/club-example"));
			    	startActivity(intent);
			    } else if ("ko".equals(strLanguage)) {
			    	intent.setData(Uri.parse("https://www.facebook.com/kr-distributor.example"));
			    	startActivity(intent);
			    } else {
			    	intent.setData(Uri.parse("https://www.facebook.com/doll-maker.example"));
			    	startActivity(intent);
			    }
				
				break;
			case 3:
				if ("ru".equals(strLanguage)) {
					intent.setData(Uri.parse("https://support.ru-distributor.example/support/"));
					startActivity(intent);
				} else {
					logout();
				}				
				
				break;
			case 4:
				// 註銷				
				logout();
				
				break;
		}
		
		// Reached by every position except the early return for "ja" at position 0.
		mDrawerLayout.closeDrawer(mDrawerView);
	}
	
	/* The click listener for the personal area in the navigation drawer */
	private class PersonalAreaClickListener extends DrawerView.OnPersonalAreaClickListener {
		@Override
		public void onClick() {
			Intent i = new Intent(HomeActivity.this, PersonalSettingsActivity.class);
			startActivity(i);
			overridePendingTransition(0, 0);
			mDrawerLayout.closeDrawer(mDrawerView);
		}
	}
	
	/**
	 * All message handling for the screen runs in this callback. Returning true marks each message
	 * as handled, including unknown codes.
	 */
	private void initHandler() {
     
		mHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
					case MESSAGE_ERR:
		        		break;
					case MESSAGE_REFRESH_VIEW:
						refreshView();
						checkGuide();
						break;
					// A connection conflict reported by the receiver signs the account out, clears
					// all notifications and returns RESULT_CONFLICT to the caller.
					case MESSAGE_CONFLICT:
						AccountService.logout(getApplicationContext());
		
		                NotificationManager notificationManager = (NotificationManager) HomeActivity.this.getSystemService(Context.NOTIFICATION_SERVICE);
		                notificationManager.cancelAll();
		                
		                // 返回 Login
		        		setResult(SolrarioManager.RESULT_CONFLICT);
		                finish();
		                
		       			break;
		        	// msg.obj carries the text and arg1 == -1 requests an alert that stays up. A
		        	// null text shows nothing.
		        	case D.MESSAGE_SHOW_CROUTON:
		        		// show crouton
		        		String strMessage = (String) msg.obj;
		        		if (strMessage != null) {
			        		showCrouton(
									0, 
			        				strMessage, 
			        				Style.ALERT, 
			        				Configuration.DEFAULT, 
			        				(-1 == msg.arg1), 
			        				true
			        		);
		        		}
		        		break;
		        	case D.MESSAGE_HIDE_CROUTON:
		        		// hide crouton
		        		if (crouton != null) {
		        			crouton.hide();
		        			crouton = null;
		        		}
		        		break;
					// Signs out and closes with RESULT_OK, unlike the conflict path's result code.
					case D.MESSAGE_FINISH_ACTIVITY:
			    		AccountService.logout(getApplicationContext());
		                
		        		setResult(RESULT_OK);
		                finish();
						break;
					default:
						break;
				}
				
				return true;
			}
		});
	}
	
	/**
	 * Handles the toolbar buttons and the per-card buttons created in refreshView. Each card
	 * button's tag holds the key needed to reach its chat room.
	 */
	public void onClick(View v) {
		
		switch (v.getId()) {
			case R.id.menu:
				mDrawerLayout.openDrawer(mDrawerView);
				
				break;
			case R.id.noti:
				startActivity(new Intent(this, NoticesActivity.class));			
				overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
				
				break;
			// Hides the add button, plays the rocket animation and schedules the doll-adding flow
			// after 2400 ms. onResume restores the button state afterward.
			case R.id.add:
				mBtnAdd.setVisibility(View.GONE);
				mImgRocket.setVisibility(View.VISIBLE);
				mImgCloud.setVisibility(View.VISIBLE);
				m_anim_view.setVisibility(View.VISIBLE);
				LinearLayout animate_layout = (LinearLayout) findViewById (R.id.animate_layout);			
				animate_layout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rock_up));
				mHandler.postDelayed(mActivationRunnable, 2400);
				
				break;
			// Replays the guide from its first page; isGuidePressed makes the first page's close
			// handler continue the replay.
			case R.id.info:
				mBtnInfo.setVisibility(View.GONE);
				mOOBE1.setVisibility(View.VISIBLE);
				
				isGuidePressed = true;
				
				break;
			// The tag is the group name, or the doll's roster name when the card has no group. An
			// existing room for that key is reused; otherwise a room is created for the group.
			case R.id.family_btn:
				Log.e("HomeTrace", "family_btn");
				ChatRoom chatRoom = SolrarioService.getDB(getApplicationContext()).getChatRoomsByWhose((String) v.getTag());
				
				if (null == chatRoom) {
					if (R.id.friend_btn == v.getId()) {
						Roster roster = SolrarioService.getDB(getApplicationContext()).getRosterByName((String) v.getTag());
						ChatRoom room = new ChatRoom(roster.getName(), "toy");
						long retId = SolrarioService.getDB(getApplicationContext()).createChatRoomForDollGroup(room);
						if (-1 == retId) {
							chatRoom = SolrarioService.getDB(getApplicationContext()).getChatRoomsByDollGroup(roster.getName());
						} else {
							chatRoom = SolrarioService.getDB(getApplicationContext()).getChatRoom((int)retId);
						}
					} else {
						Roster roster = null;
						// Without a matching group there is no room to open, so the click is
						// ignored.
						ChatGroup group = SolrarioService.getDB(getApplicationContext()).getGroupByName((String) v.getTag());
						if (null != group) {
							roster = SolrarioService.getDB(getApplicationContext()).getRosterByName(group.getDoll());
						}
						if (null == group) {
							break;
						}
						// A group whose doll has no roster entry gets a room keyed by the group.
						ChatRoom room = new ChatRoom((null == roster) ? "" : roster.getName(), group.getName());
						// A -1 id is taken to mean the room could not be inserted. The existing
						// room is then looked up by the same key it would have been stored under.
						long retId = SolrarioService.getDB(getApplicationContext()).createChatRoom(room);
						if (-1 == retId) {
							chatRoom = SolrarioService.getDB(getApplicationContext()).getChatRoomsByWhose((null == roster) ? group.getName() : roster.getName());
						} else {
							chatRoom = SolrarioService.getDB(getApplicationContext()).getChatRoom((int)retId);
						}
					}
				}
				Intent intent = new Intent(this, ChatRoomActivity.class);
				intent.putExtra("com.solrario.android.extra.CHATROOM_ID", chatRoom.getId());
				startActivity(intent);
				overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
				
				break;
			// The tag is the doll group's id, since this button is wired only when that id is
			// non-empty. A missing room is created with the doll's roster name and "toy".
			case R.id.friend_btn:
				Log.e("HomeTrace", "friend_btn");
				ChatRoom doll_chatRoom = SolrarioService.getDB(getApplicationContext()).getChatRoomsByDollGroup((String) v.getTag());
				
				if (null == doll_chatRoom) {
					// Assumes a roster entry exists under the tag; the code does not check for
					// null here.
					Roster roster = SolrarioService.getDB(getApplicationContext()).getRosterByName((String) v.getTag());
					ChatRoom room = new ChatRoom(roster.getName(), "toy");
					long retId = SolrarioService.getDB(getApplicationContext()).createChatRoomForDollGroup(room);
					if (-1 == retId) {
						doll_chatRoom = SolrarioService.getDB(getApplicationContext()).getChatRoomsByDollGroup(roster.getName());
					} else {
						doll_chatRoom = SolrarioService.getDB(getApplicationContext()).getChatRoom((int)retId);
					}
				}
				
				Intent doll_intent = new Intent(this, ChatRoomActivity.class);
				doll_intent.putExtra("com.solrario.android.extra.CHATROOM_ID", doll_chatRoom.getId());
				startActivity(doll_intent);
				overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
				break;
			// The status icon's tag is the whole card item, so the doll's jid and group id are
			// passed to doll settings.
			case R.id.status:
				Intent i = new Intent(this, DollSettingsActivity.class);
				i.putExtra("com.solrario.android.extra.JID", ((HomeCardItem) v.getTag()).getJid());
				i.putExtra("com.solrario.android.extra.GROUP_ID", ((HomeCardItem) v.getTag()).getGid());
				startActivityForResult(i, REQUEST_DOLL_SETTINGS_ACTIVITY);
				overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
				
				break;
		}
	}
	
	/**
	 * Builds the drawer, the card list, the toolbar buttons and the three guide overlays, and
	 * wires their listeners. Must run after the handler exists, because the listeners it sets can
	 * post messages.
	 */
	private void initView() {
		DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics); 
        // Language setup runs before the layout is inflated.
        Utilities.initLanguage(getApplicationContext(), metrics);
        
		setContentView(R.layout.home);
		
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerView = (DrawerView) findViewById(R.id.drawer);
		
		String[] items = getResources().getStringArray(R.array.drawer_items);

		// Drawer labels and icons are paired by index; a label without an icon entry gets -1 as
		// its resource id.
		TypedArray typedArray = getResources().obtainTypedArray(R.array.drawer_icons);
		ArrayList<DrawerItem> drawerItems = new ArrayList<DrawerItem>();
		
		for (int i = 0, length = items.length; i < length; i++) {
			drawerItems.add(new DrawerItem(items[i], typedArray.getResourceId(i, -1)));
		}
		// TypedArray instances must be recycled after use.
		typedArray.recycle();
		
		DrawerListAdapter drawerListAdapter = new DrawerListAdapter(getApplicationContext(), drawerItems);
		mDrawerView.setAdapter(drawerListAdapter);
		
		mDrawerView.setOnItemClickListener(new DrawerItemClickListener());
		mDrawerView.setOnPersonalAreaClickListener(new PersonalAreaClickListener());

		mProgress = (ProgressView) findViewById(R.id.progress_view);

		mList = (ListView) findViewById(R.id.list);
		
		mList.setDivider(null);

		// CardViews
		mCardViews = new ArrayList<View>();

		findViewById(R.id.menu).setOnClickListener(this);

		mBtnNoti = (ImageButton) findViewById(R.id.noti);
		mBtnNoti.setOnClickListener(this);
		mBtnAdd = (ImageButton) findViewById(R.id.add);
		mBtnAdd.setOnClickListener(this);
		((AnimationDrawable) mBtnAdd.getDrawable()).start();
		
		mImgRocket = (ImageView) findViewById (R.id.rockup);
		mImgCloud = (ImageView) findViewById (R.id.rockcloud);
		
		m_anim_view = (AnimateView) findViewById (R.id.doll_process_view);		
		
		// First guide page. On first run its close handler moves on through checkGuide. On a
		// replay it goes to the second page if there are cards, otherwise to the question overlay
		// or back to the info button.
		mOOBE1 = findViewById(R.id.oobe1);
		((OOBEView1) mOOBE1).addListener(new OOBEView1.OOBEView1EventListener() {
			
			@Override
			public void ClickEvent() {		
				mOOBE1.setVisibility(View.GONE);
				Utilities.setValueToSharedPreferences(getApplicationContext(), "APP_SETTINGS", "guide_01", true);
				// A missing "guide_question" flag is detected by the exception the read throws,
				// not by a false value.
				if (isGuidePressed) {
					if (mCardItems.size() > 0) 
						mOOBE2.setVisibility(View.VISIBLE);
					else {						
						try {
							Utilities.getBooleanFromSharedPreferences(getApplicationContext(), "APP_SETTINGS", "guide_question");
							mBtnInfo.setVisibility(View.VISIBLE);														
						} catch (Exception e) {
							mOOBEQuestion.setVisibility(View.VISIBLE);
							return;
						}						
					}
					isGuidePressed = false;
				} else {
					checkGuide();
				}
			}
		});
		// Second guide page. Closing it leads to the question overlay until that has been
		// acknowledged once, then back to the info button.
		mOOBE2 = findViewById(R.id.oobe2);
		((OOBEView2) mOOBE2).addListener(new OOBEView2.OOBEView2EventListener() {
			
			@Override
			public void ClickEvent() {		
				mOOBE2.setVisibility(View.GONE);
				try {
					Utilities.getBooleanFromSharedPreferences(getApplicationContext(), "APP_SETTINGS", "guide_question");
					mBtnInfo.setVisibility(View.VISIBLE);				
				} catch (Exception e) {
					mOOBEQuestion.setVisibility(View.VISIBLE);
				}
				
				Utilities.setValueToSharedPreferences(getApplicationContext(), "APP_SETTINGS", "guide_02", true);
			}
		});
		// The question text marks where the info icon goes with a placeholder token, which is
		// replaced by an image span. The string resource must contain the token, since indexOf
		// would give -1 and setSpan would reject that range.
		mOOBEQuestion = findViewById(R.id.oobe_question);
		String question = getString(R.string.home_oobe_question_text);
	    SpannableString question_spannableString = new SpannableString(question);
	    Drawable info = getResources().getDrawable(R.drawable.ck_icon_info_s);
	    info.setBounds(0, 0, info.getIntrinsicWidth(), info.getIntrinsicHeight());
	    ImageSpan itemImageSpan = new ImageSpan(info, ImageSpan.ALIGN_BASELINE);
	    int itemImageIndex = question.indexOf("@*?123");
	    question_spannableString.setSpan(itemImageSpan, itemImageIndex, itemImageIndex + "@*?123".length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		((TextView) mOOBEQuestion.findViewById(R.id.txt_message)).setText(question_spannableString);
		((OOBEQuestionView) mOOBEQuestion).addListener(new OOBEQuestionView.OOBE_Interface() {
			@Override
			public void OkPressed() {
				Utilities.setValueToSharedPreferences(getApplicationContext(), "APP_SETTINGS", "guide_question", true);
				mOOBEQuestion.setVisibility(View.GONE);
				mBtnInfo.setVisibility(View.VISIBLE);
				
			}
		});
		// Assigned last, but the guide listeners above only read it when clicked, after initView
		// has finished.
		mBtnInfo = (ImageButton) findViewById(R.id.info);
		mBtnInfo.setOnClickListener(this);
	}
	
	/**
	 * Asks for confirmation in a dialog that cannot be cancelled. The left button only closes it;
	 * the right button signs out, clears notifications and returns RESULT_LOGOUT.
	 */
	private void logout() {
		mDialog = new SolrarioDialog(this, 2, getString(R.string.drawer_signout_dialog_title), getString(R.string.drawer_signout_dialog_desc)) {
		    @Override
		    public void onLeftButtonClick() {
		    	dismiss();
		    	HomeActivity.this.mDialog = null;
		    }
		
		    @Override
		    public void onRightButtonClick() {
		    	dismiss();
		    	HomeActivity.this.mDialog = null;
		    	
		    	AccountService.logout(getApplicationContext());

	            NotificationManager notificationManager = (NotificationManager) HomeActivity.this.getSystemService(Context.NOTIFICATION_SERVICE);
	            notificationManager.cancelAll();
	            
	            // 返回 Login
	    		setResult(SolrarioManager.RESULT_LOGOUT);
	            finish();
	            
	            overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
		    }
		};
		
		mDialog.setCancelable(false);
		mDialog.show();
	}
	
	/**
	 * Debounces rebuilds: each call cancels the pending mRunnable and posts it again. Three
	 * broadcasts 200 ms apart therefore cause one rebuild 500 ms after the last one. It does
	 * nothing once onDestroy has cleared the handler.
	 */
	private void delayedRefresh(int delayMillis) {
		if (mHandler != null) {
			mHandler.removeCallbacks(mRunnable);
			mHandler.postDelayed(mRunnable, delayMillis);
		}
	}
	
	/**
	 * Shows at most one alert at a time; while one is held in crouton, later requests are dropped
	 * until the hide message clears it.
	 */
	private void showCrouton(
			int delay, 
			String message, 
			Style style, 
			Configuration confuguration,
			Boolean infinite,
			Boolean useDefaultDuration) {
		if (crouton != null) {
			return;
		}
		
		// With useDefaultDuration set, as every call in this class does, the delay argument is not
		// passed to the library.
		if (useDefaultDuration) {
			crouton = Crouton.makeText(
					HomeActivity.this, 
					message, 
					style
			);			
		} else {
			crouton = Crouton.makeText(
					HomeActivity.this, 
					message, 
					style, 
					delay
			);
		}
		
		// infinite wins over the configuration argument. For example, arg1 == -1 from the
		// connection check selects CONFIGURATION_INFINITE.
		crouton
			.setConfiguration((infinite ? CONFIGURATION_INFINITE : confuguration))
			.show();
	}
	
	/**
	 * Rebuilds the card data from the database on the handler's thread and then asks for a redraw.
	 * If reading the account throws, nothing is redrawn. If the account is empty, the previous
	 * card list is redrawn unchanged.
	 */
	Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			String jid = null;
			try {
				jid = AccountService.getAccount(getApplicationContext());
			} catch (Exception e) {
				return;
			}
			
			if (jid == null || "".equals(jid)) {
				if (mHandler != null) {
					mHandler.sendEmptyMessage(MESSAGE_REFRESH_VIEW);
				}
				return;
			}
			
			// 取出布偶
			List<Roster> rosterList = SolrarioService.getDB(getApplicationContext()).getAllToyRostersByOwner(jid);
			// Groups
			List<ChatGroup> chatGroups = SolrarioService.getDB(getApplicationContext()).getAllGroupsWithoutDoll();
			// Drops groups whose member list does not contain the account and advances the index
			// only when a group is kept. For example, with account "userA", members "userB,toyA"
			// is removed. Members "userA" alone is kept and given the no-member display name.
			for (int i = 0, nSize = chatGroups.size(); i < nSize; ) {
				String members = chatGroups.get(i).getMembers();
				if (!members.contains(jid)) {
					chatGroups.remove(i);
					nSize = chatGroups.size();
				} else {
					if ("".equals(members) 
						|| jid.equals(members)
					) {
						chatGroups.get(i).setDisplayName(getString(R.string.home_chat_no_member));
					}
					i++;
				}
			}
			
			// Both collections are cleared only after all database reads, just before they are
			// refilled.
			mCardItems.clear();
			mHashMapDollStatus.clear();

			for (Roster roster : rosterList) {
				mHashMapDollStatus.put(roster.getName(), roster.getOnlineStatus());
			}

			// generateCardItems
			generateCardItems(mCardItems, rosterList, chatGroups);
			
			if (mHandler != null) {
				mHandler.sendEmptyMessage(MESSAGE_REFRESH_VIEW);		
			}
		}
	};
	
	/**
	 * Adds one card per owned doll and then one per doll-less group that has a doll member, in
	 * that order. A doll without a chat group gets a new group with members owner,doll and an id
	 * of the current time in milliseconds, a dot, and the owner. The new group is synced to the
	 * server at once, so the next rebuild finds it by doll.
	 */
	private void generateCardItems(ArrayList<HomeCardItem> items, List<Roster> rosterList, List<ChatGroup> chatGroups) {
		for (Roster roster : rosterList) {
	        ChatGroup group = 	SolrarioService.getDB(getApplicationContext()).getGroupByDoll(roster.getName());
	        DollGroup dollGroup = 	SolrarioService.getDB(getApplicationContext()).getDollGroupByName(roster.getName());
	        
	        String strGroupJidTemp = "";
	        int nUnreadQuantity = 0;
	        
	        String strGId = "";
	        if (null != group) {
	        	strGId = group.getName();
	        	ChatRoom gChatRoom = SolrarioService.getDB(getApplicationContext()).getChatRoomsByWhose(strGId);
		        // The family badge counts unread messages in the group's room; it stays 0 when no
		        // room exists yet.
		        if (null != gChatRoom) {
		        	nUnreadQuantity = gChatRoom.getNotify();
		        }
	        } else {
	        	String strOwner = AccountService.getAccount(getApplicationContext());
	        	strGroupJidTemp = strOwner + "," + roster.getName();
	        	strGId = System.currentTimeMillis() + "." + strOwner;
	        	
	        	SolrarioService.getDB(getApplicationContext()).createGroup(new ChatGroup(
	        			strGId, 
	        			roster.getDisplayName(), 
	        			roster.getPhotoPath(), 
	        			strGroupJidTemp, 
	        			roster.getName(), 
	        			true));
	        	SolrarioService.group_sync_send(strGId, strGroupJidTemp, "");
	        }
	        
	        String strDGId = "";
	        int nUnread = 0;
	        // The doll group id stays empty when the doll has no doll group, and refreshView then
	        // hides the friend button.
	        if (null != dollGroup) {
		        strDGId = dollGroup.getJid();
		        ChatRoom chatRoom = SolrarioService.getDB(getApplicationContext()).getChatRoomsByDollGroup(strDGId);
		        if (null != chatRoom) {
		        	nUnread = chatRoom.getNotify();
		        }
	        }

			HomeCardItem cardItem = new HomeCardItem(
					roster.getName(),
					strGId,
					strDGId,
					roster.getDisplayName(),
					roster.getPhotoPath(),
					roster.getOnlineStatus(),
					nUnreadQuantity,
					nUnread);
			items.add(cardItem);
		}
		
		for (ChatGroup group : chatGroups) {
			String strDollGroupName = getDollWithinMember(group.getMembers());
			
			if (!"".equals(strDollGroupName)) {
				// Doll names taken from a member list are cut to 20 characters before lookup.
				if (20 < strDollGroupName.length()) {
					strDollGroupName = strDollGroupName.substring(0, 20);
				}
				
				Roster dRoster = SolrarioService.getDB(getApplicationContext()).getRosterByName(strDollGroupName);
				String strDisplayName = "";
				String strImgPath = "";
				// For an unknown doll a vCard is requested and the card is shown without name or
				// photo. refreshView then displays the default doll name.
				if (null == dRoster) {
					SolrarioService.vcard_get(strDollGroupName + "@xmpp-server.example");
				} else {
					strDisplayName = dRoster.getDisplayName();
					strImgPath = dRoster.getPhotoPath();
				}
				
				ChatRoom gChatRoom = SolrarioService.getDB(getApplicationContext()).getChatRoomsByWhose(group.getName());

				HomeCardItem cardItem = new HomeCardItem(
						strDollGroupName,
						group.getName(),
						"",
						strDisplayName,
						strImgPath,
						D.TOY_ONLINE_STATUS_OFFLINE,
						(null != gChatRoom) ? gChatRoom.getNotify() : 0,
						0);
				items.add(cardItem);
			} 
		}
	}
	
	/**
	 * Returns the first comma-separated member that starts with "toy", or "" when none does. For
	 * example, "userA,toyB,toyC" gives "toyB".
	 */
	private String getDollWithinMember(String members) {
		String strDoll = "";
		
		String[] str = members.split(",");
		for (String item : str) {
			if (item.startsWith("toy")) {
				strDoll = item;
				break;
			}	
		}
		
		return strDoll;
	}
	
	/**
	 * Inflates a fresh view for every card item, plus a trailing spacer view, and installs a new
	 * adapter each time. The progress view is hidden only after the first successful redraw.
	 */
	private void refreshView() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mCardViews.clear();
		
		for (HomeCardItem item : mCardItems) {
			View cardView = null;

			cardView = inflater.inflate(R.layout.card_view, null);
		
			ImageView imgStatus = (ImageView) cardView.findViewById(R.id.status);
			
			// Picture
			String strImgPath = item.getImgPath();
			// Falls back to the default picture when the path is empty or the round image cannot
			// be built.
			if (null == strImgPath || "".equals(strImgPath)) {
				((ImageView) cardView.findViewById(R.id.pic)).setImageResource(R.drawable.dficon_modo);  
			} else {
				Bitmap bitmap = Utilities.getCircleImage(strImgPath);
				if (null != bitmap) {
					((ImageView) cardView.findViewById(R.id.pic)).setImageBitmap(bitmap);  					
				} else {
					((ImageView) cardView.findViewById(R.id.pic)).setImageResource(R.drawable.dficon_modo);
				}
			}
			// Name
			((TextView) cardView.findViewById(R.id.name)).setText(("".equals(item.getDisplayName()) ? getString(R.string.default_doll) : item.getDisplayName()));
			
			// intervals
			View interval = cardView.findViewById(R.id.interval);
			View interval_left = cardView.findViewById(R.id.interval_left);
			View interval_right = cardView.findViewById(R.id.interval_right);
			
			// friends
			View friendLayout = cardView.findViewById(R.id.friend_layout);
			View family_unread = cardView.findViewById(R.id.family_unread);
			View friend_unread = cardView.findViewById(R.id.friend_unread);
			
			// button
			Button friendButton = (Button) cardView.findViewById(R.id.friend_btn);
			Button familyButton = (Button) cardView.findViewById(R.id.family_btn);
			// Tags are read back by onClick: the status icon carries the item, the friend button
			// the doll group id, and the family button the group id, or the doll's roster name
			// when there is no group.
			imgStatus.setTag(item);
			friendButton.setTag(item.getDGid());
			if ("".equals(item.getGid())) {
				familyButton.setTag(item.getJid());
			} else {
				familyButton.setTag(item.getGid());
			}
			
			familyButton.setOnClickListener(this);
			// Chat Unread
			int familyUnreadQuantity = item.getFamilyUnreadQuantity();
			// Counts above 9 are shown as "9+". For example, 12 shows "9+" and 5 shows "5"; 0
			// hides the badge.
			if (familyUnreadQuantity > 0) {
				family_unread.setVisibility(View.VISIBLE);
				((TextView) cardView.findViewById(R.id.family_unread_quantity)).setText((9 < familyUnreadQuantity) ? "9+" : String.valueOf(familyUnreadQuantity));
			} else {
				family_unread.setVisibility(View.GONE);
			}
			
			// With no doll group the friend section is hidden and the side spacers are shown
			// instead of the middle one.
			if ("".equals(item.getDGid())) {
				interval.setVisibility(View.GONE);
				interval_left.setVisibility(View.VISIBLE);
				interval_right.setVisibility(View.VISIBLE);
				
				friendLayout.setVisibility(View.GONE);
			} else {
				interval.setVisibility(View.VISIBLE);
				interval_left.setVisibility(View.GONE);
				interval_right.setVisibility(View.GONE);
				
				friendLayout.setVisibility(View.VISIBLE);
				friendButton.setOnClickListener(this);
				
				int friendUnreadQuantity = item.getFriendUnreadQuantity();
				if (friendUnreadQuantity > 0) {
					friend_unread.setVisibility(View.VISIBLE);
					((TextView) cardView.findViewById(R.id.friend_unread_quantity)).setText((9 < friendUnreadQuantity) ? "9+" : String.valueOf(friendUnreadQuantity));
				} else {
					friend_unread.setVisibility(View.GONE);
				}
			}
			
			// Status
			imgStatus.setOnClickListener(this);
			// A doll with no status entry gives null, and unboxing it in the switch throws. The
			// catch then leaves the icon as set in the layout, which is the usual case for
			// group-only cards.
			try {
				switch (mHashMapDollStatus.get(item.getJid())) {
				case D.TOY_ONLINE_STATUS_STANDBY:
					imgStatus.setImageResource(R.drawable.status_online);
					break;
				case D.TOY_ONLINE_STATUS_PICKUP:
					imgStatus.setImageResource(R.drawable.status_actions);
					break;
				case D.TOY_ONLINE_STATUS_PLAYAPP:
					imgStatus.setImageResource(R.drawable.status_actions);
					break;
				case D.TOY_ONLINE_STATUS_OFFLINE:
				default:
					imgStatus.setImageResource(R.drawable.status_offline);
					break;
				}			
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			mCardViews.add(cardView);
		}
		View cardView = null;

		// A fixed spacer is appended after the last card.
		cardView = inflater.inflate(R.layout.common_list_setting_interval_80, null);
		mCardViews.add(cardView);
		
		mList.setAdapter(new CardViewAdapter(mCardViews));
		
		mProgress.setVisibility(View.GONE);
	}
	
	/**
	 * Turns XMPP broadcasts into UI work: a connection conflict signs out, a reconnect hides the
	 * alert, data changes schedule a debounced rebuild, and group invitations or doll group syncs
	 * refresh the notice dot and may play a sound.
	 */
	private class XMPPBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String strAction = intent.getAction();
			Bundle bundle = intent.getExtras();
			
			if ("com.solrario.android.action.XMPP_STATE".equals(strAction)) {
				String strOnlineStatus = bundle.getString("com.solrario.android.extra.ONLINE_STATUS", "");					

				// Only a disconnect with the reason "conflict" acts here; other disconnect reasons
				// are ignored.
				if ("disconnected".equals(strOnlineStatus)) {
					// Reason
					String strReason = bundle.getString("com.solrario.android.extra.REASON", "");
					
					if ("conflict".equals(strReason)) {
						mHandler.sendEmptyMessage(MESSAGE_CONFLICT);
					}
				} else if ("connected".equals(strOnlineStatus)) {
					// hide crouton
					mHandler.sendMessage(mHandler.obtainMessage(D.MESSAGE_HIDE_CROUTON));
				} 
			} else if ("com.solrario.android.action.XMPP_FILE".equals(strAction) || 
						"com.solrario.android.action.XMPP_MESSAGE_RECEIVED".equals(strAction) || 
						"com.solrario.android.action.XMPP_FRIEND_REQUEST".equals(strAction)||
						"com.solrario.android.action.XMPP_DOLL_STATE".equals(strAction) ||
						"com.solrario.android.action.XMPP_NOTIFY".equals(strAction) || 
						"com.solrario.android.action.XMPP_VCARD".equals(strAction) || 
						"com.solrario.android.action.XMPP_GROUP".equals(strAction) ||
						"com.solrario.android.action.XMPP_GROUP_DELETE".equals(strAction) ||
						"com.solrario.android.action.REFRESH_UI".equals(strAction)) {
				delayedRefresh(DELAY_MILLIS);
			} else if ("com.solrario.android.action.XMPP_GROUP_INVITATION".equals(strAction) ||
						"com.solrario.android.action.XMPP_DOLLGROUP_SYNC".equals(strAction)) {
				checkNotices();
				// The sound plays unless the stored notification switch reads false. A failed read
				// keeps the default of true.
				Boolean notification = true;
				try {
					notification = Utilities.getBooleanFromSharedPreferences(getApplicationContext(), "APP_SETTINGS", "notification");
				} catch (Exception e) {
					Log.w(TAG, "INTENT_ACTION_XMPP_GROUP_INVITATION getBooleanFromSharedPreferences exception message = " + e.getMessage());
				}
				if (notification) {
					ChatRoomActivity.playSound(getApplicationContext(), R.raw.limit);
				}
			}
		}
	}
	
	/**
	 * Only a failed check acts, by posting an alert that stays up until the connection broadcast
	 * or onPause hides it.
	 */
	private void initOnCheckListener() {
		mOnCheckListener = new ConnectionState.OnCheckListener() {
			@Override
			public void onCheckedConnection(boolean isConnected) {
				if (!isConnected) {
					try {
						// show crouton
						mHandler.sendMessage(mHandler.obtainMessage(D.MESSAGE_SHOW_CROUTON, -1, 0, getString(R.string.error_server_disconnected)));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
	}
	
	/**
	 * Switches the notice button to its dotted image when any visible notice is stored.
	 */
	private void checkNotices() {
		
		int notifyCounts = SolrarioService.getDB(getApplicationContext()).getAllVisibleNoticesCount(); 
		
		if (notifyCounts > 0) {
			mBtnNoti.setImageResource(R.drawable.noti_dot_selector);
		} else {
			mBtnNoti.setImageResource(R.drawable.noti_selector);
		}
	}
	
	/**
	 * Shows the first guide step whose flag is missing, using a thrown read as "not seen". The
	 * second page is skipped when there are no cards, and once every step is done, or skipped, the
	 * info button is shown.
	 */
	private void checkGuide() {
		
		try {
			Utilities.getBooleanFromSharedPreferences(getApplicationContext(), "APP_SETTINGS", "guide_01");					
		} catch (Exception e) {
			mOOBE1.setVisibility(View.VISIBLE);
			return;
		}
		
		try {
			Utilities.getBooleanFromSharedPreferences(getApplicationContext(), "APP_SETTINGS", "guide_02");
		} catch (Exception e) {
			if (mCardItems.size() > 0) {
				mOOBE2.setVisibility(View.VISIBLE);
				return;
			}
		}
		
		mBtnInfo.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Runs the status request on a worker thread and always schedules a rebuild at the end, even
	 * when the request fails.
	 */
	private void updateDollStatus() {
		Thread thread = new Thread() {
			public void run() {
				
				List<Roster> rosterList = SolrarioService.getDB(getApplicationContext()).getAllToyRostersByOwner(AccountService.getAccount(getApplicationContext()));
				
				// Stops without a rebuild when the roster query returns null.
				if (rosterList == null) {
					return;
				}
				
				
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				pairs.add(new BasicNameValuePair("type", "toyStatus"));
				pairs.add(new BasicNameValuePair("secret", "YOUR_SERVICE_SECRET"));
				pairs.add(new BasicNameValuePair("jid", AccountService.getAccount(getApplicationContext())));
				
				String result = Utilities.requestHttp(D.SERVICE_URL, pairs);
				if (result != null) {
					try {
						JSONObject jo = new JSONObject(result);
						// On result 0 every roster is first set offline, then each listed toy
						// marked "online" that has a roster entry is set to standby. For example,
						// toyA "online" and toyB "offline" leave toyA standby and toyB offline.
						if (0 == jo.getInt("result")) {
							JSONArray ja = jo.getJSONArray("toyStatus");
							
							int nLength = ja.length();
							
							SolrarioService.getDB(getApplicationContext()).updateRostersOnlineStatus(D.TOY_ONLINE_STATUS_OFFLINE);
							
							for (int i = 0; i < nLength; i++) {
								String toyName = ((JSONObject) ja.get(i)).getString("toy");
								String toyStatus = ((JSONObject) ja.get(i)).getString("status");
								if ("online".equals(toyStatus)) {
									Roster r = SolrarioService.getDB(getApplicationContext()).getRosterByName(toyName);
									if (null != r) {								
										SolrarioService.getDB(getApplicationContext()).updateRosterOnlineStatus(toyName, D.TOY_ONLINE_STATUS_STANDBY);
									}
								}
							}							
						}
					
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				delayedRefresh(DELAY_MILLIS);
			};
		};
		thread.start();
	}
	
	@Override
	public void onNotificationConfirmClick(Notice notice) {
	}

	/**
	 * Hides the ignored notice, stores that change, and broadcasts a refresh.
	 */
	@Override
	public void onNotificationIgnoreClick(Notice notice) {
		notice.setVisible(false);
		SolrarioService.getDB(getApplicationContext()).updateNotice(notice);
		
		refreshNotice();
	}
	public void refreshNotice(){
		// Sends the friend-request action, which this activity's receiver treats as a trigger for
		// a debounced rebuild.
		Intent intent = new Intent();
		intent.setAction("com.solrario.android.action.XMPP_FRIEND_REQUEST");
		sendBroadcast(intent);
	}
	
	/**
	 * Built once in onCreate so the same instance can be posted by onClick and removed in
	 * onDestroy.
	 */
	private void initActivationRunnable() {
		mActivationRunnable = new Runnable() {
			@Override
			public void run() {
				startActivity(new Intent(HomeActivity.this, DollAddingProcess1SCActivity.class));
				overridePendingTransition(0, 0);	
			}
		};
	}
}
