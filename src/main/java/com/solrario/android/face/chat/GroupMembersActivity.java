/*
 * Shows the members of one chat room and, in some rooms, lets the user remove a member from the
 * room's group. onStart shows a progress view and posts mRunnable after 500 ms. The runnable reads
 * the room and group from the local database, builds mRosterItems from a comma-separated member
 * string, may start a background fetch of pending invitees, and then queues MESSAGE_REFRESH_VIEW,
 * whose handler rebuilds the list. A long press on a removable row sets mTarget and mTargetName
 * and starts a chain of handler messages: a buttons dialog, a confirmation dialog, a network
 * check, and finally MESSAGE_REMOVE_MEMBER, which rewrites the member list, sends it out, stores
 * it and reloads.
 */
package com.solrario.android.face.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.solrario.android.Manifest;
import com.solrario.android.R;
import com.solrario.android.data.D;
import com.solrario.android.face.friends.FriendsSearchActivity;
import com.solrario.android.model.MemberItem;
import com.solrario.android.service.AccountService;
import com.solrario.android.service.SolrarioService;
import com.solrario.android.sqlite.model.ChatGroup;
import com.solrario.android.sqlite.model.ChatRoom;
import com.solrario.android.sqlite.model.Roster;
import com.solrario.android.utility.ConnectionState;
import com.solrario.android.utility.Utilities;
import com.solrario.android.view.DialogButtonsFragment;
import com.solrario.android.view.SolrarioDialog;
import com.solrario.android.view.ProgressView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class GroupMembersActivity extends SherlockFragmentActivity {		
		
		/**
		 * The two MENU_INDEX values are compared with the value passed to onButtonClick. They
		 * follow the order in which the remove and cancel labels are added to the buttons list, so
		 * that order must not change.
		 */
		private final int MENU_INDEX_DELETE                = 0;
		private final int MENU_INDEX_CANCEL                = 1;
		/**
		 * Request code for the friend search screen. Only a RESULT_OK reply with this code is
		 * acted on, in onActivityResult.
		 */
		private final int REQUEST_MEMBERS_ACTIVITY         = 0xA01;
		private final int MESSAGE_REFRESH_VIEW             = 0x902;
		private final int MESSAGE_REMOVE_MEMBER            = 0x903;
		private final int DIALOG_TYPE_BUTTONS              = 0xB01;
		private final int DIALOG_TYPE_CONFIRMATION         = 0xB02;
		
		private LinearLayout mLinearLayoutList = null;		
		private ProgressView mProgress         = null;
		private SolrarioDialog mDialog        = null;	
		private DialogButtonsFragment mButtonsDialog = null;
		
		/**
		 * Cleared and refilled by each run of mRunnable, and read by refreshView to build one row
		 * per item.
		 */
		private ArrayList<MemberItem> mRosterItems = new ArrayList<MemberItem>();
		
		
		private ChatRoom mChatRoom  = null;
		private ChatGroup mChatGroup  = null;
		/**
		 * Stays null until a getInvitees fetch returns at least one invitee. It is written on the
		 * fetch thread and read by refreshView.
		 */
		private String[] mInvitees = null;
		/**
		 * Comma-separated member JIDs. mRunnable fills it from the group, or from the account plus
		 * the room's whose value; MESSAGE_REMOVE_MEMBER rewrites it.
		 */
		private String mMembers = "";
		/**
		 * JID and name of the member picked by a long press. They are kept across the two dialogs
		 * for the confirmation text and the removal, and are cleared once the removal is done.
		 */
		private String mTarget = "";		
		private String mTargetName = "";
		/**
		 * Stays -1 if the starting intent carries no room id extra.
		 */
		private int mChatRoomId = -1;
		/**
		 * Set only to true, by mRunnable, when the room's whose value starts with "toy" or the
		 * group name contains the user's account. Only then are rows given the long-press removal.
		 */
		private boolean isMyRoom = false;
		
		private XMPPBroadcastReceiver mXMPPBroadcastReceiver = new XMPPBroadcastReceiver();
		
		private ConnectionState mConnectionState = new ConnectionState();
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);		
			
			mChatRoomId = getIntent().getIntExtra("com.solrario.android.extra.CHATROOM_ID",-1);
			
			// Must run first, because onStart and the handler use mLinearLayoutList and mProgress,
			// which are looked up here.
			initView();
			
		 	IntentFilter intentfilter = new IntentFilter();
	    intentfilter.addAction("com.solrario.android.action.XMPP_STATE");
	    intentfilter.addAction("com.solrario.android.action.XMPP_VCARD");

	    // The permission argument limits delivery to senders holding that permission. Registration
	    // stays active until the matching unregister in onDestroy.
	    registerReceiver(mXMPPBroadcastReceiver,intentfilter, Manifest.permission.C2D_MESSAGE, null);    
	    
		}
		
		@Override
		protected void onStart(){
			super.onStart();
			// Every start shows the loading hint and schedules a full reload, so coming back to
			// the screen, such as after the friend search, re-reads the database.
			mProgress.setHintText(getString(R.string.common_loading));
			mProgress.setVisibility(View.VISIBLE);
			delayedRefresh(500);
		}
		
		@Override
		protected void onStop(){
			// Drops any queued redraw and pending reload so neither runs while the screen is
			// stopped. onStart schedules a new reload.
			mHandler.removeMessages(MESSAGE_REFRESH_VIEW);
			mHandler.removeCallbacks(mRunnable);
			super.onStop();
		}
				
		@Override
		protected void onDestroy(){
			unregisterReceiver(mXMPPBroadcastReceiver); 
			super.onDestroy();
		}
		
		@Override
		protected void onActivityResult(int reqCode, int resultCode,Intent data) {
			// Passes the friend search result on to this screen's caller and closes, so the caller
			// sees the change directly.
			if(REQUEST_MEMBERS_ACTIVITY == reqCode && RESULT_OK == resultCode){			
				setResult(RESULT_OK,data);						
				finish();
			}
		}
		
		@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.message_members_menu, menu);
    		return super.onCreateOptionsMenu(menu);
    }   
		
		@Override
    public boolean onOptionsItemSelected(MenuItem item) {
			Intent intent = null;
			switch (item.getItemId()) {                  
          case R.id.add_members:              
              // Until mRunnable has loaded the room, the menu item does nothing but still consumes
              // the click.
              if(mChatRoom == null){
              	return true;
              }
              intent = new Intent(this, FriendsSearchActivity.class);
              intent.putExtra("com.solrario.android.extra.START_AS", 3);    
              intent.putExtra("com.solrario.android.extra.JID",AccountService.getAccount(getApplicationContext()));
              
              if(mChatGroup != null){
              	intent.putExtra("com.solrario.android.extra.GROUP_ID", mChatGroup.getName());
              	
              	// The group's stored doll id wins when it is non-empty. Otherwise the first member
              	// starting with "toy" is used: for "user1,toy12,user2" that is "toy12". With no
              	// such member an empty string is passed.
              	String doll = mChatGroup.getDoll();
              	if(doll != null && !"".equals(doll)){
              		intent.putExtra("com.solrario.android.extra.DOLL_ID", doll);	
              	}else{
              		intent.putExtra("com.solrario.android.extra.DOLL_ID", getDollWithinMember(mChatGroup.getMembers()));
              	}              
              }else{
              	intent.putExtra("com.solrario.android.extra.DOLL_ID", mChatRoom.getWhose());
              }
              
              startActivityForResult(intent,REQUEST_MEMBERS_ACTIVITY);   
              return true;
          case android.R.id.home:
             // The transition is overridden after finish so the exit uses these animations.
             finish();    
             overridePendingTransition(R.anim.fadein_right,R.anim.fadeout_right);
             return true;                    
          default:
          	break;
			}
      return false;
		}
		
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
		    switch (keyCode) {
		    // Back closes the screen directly, without the custom animation used by the home
		    // button.
		    case KeyEvent.KEYCODE_BACK:
		    {
		    	finish();
		        return true;
		    }
		    }
		    return super.onKeyDown(keyCode, event);
		}
		
		private void initView(){
			
			DisplayMetrics dm = new DisplayMetrics();
	  	getWindowManager().getDefaultDisplay().getMetrics(dm);    	  	
	  	Utilities.initLanguage(getApplicationContext(), dm);
	  	
	  	setTitle(R.string.common_members);
	  	setContentView(R.layout.group_member_list);        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_bg));
       
        mLinearLayoutList = (LinearLayout)findViewById(R.id.list);        
        mProgress = (ProgressView)findViewById(R.id.progress);       
		}
		
		
		
		/**
		 * Appends rows to mLinearLayoutList without clearing it, so callers must remove the old
		 * views first, as the MESSAGE_REFRESH_VIEW handler does. The order is a members header,
		 * member rows, an invitee header with rows when any exist, and a spacer at the bottom.
		 */
		private void refreshView(){					
									
				int memberCount = mRosterItems.size();
				View v;				
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);				       
        
	      v = vi.inflate(R.layout.home_contacts_list_header, null);
	      TextView textView = (TextView) v.findViewById(R.id.header);
	    	// The header shows the localized members label followed by the item count. With no
	    	// items, only this header and the spacer appear.
	    	textView.setText(getString(R.string.common_members) + " " + memberCount);  
	      
	    	View line =  v.findViewById(R.id.top_line);
	    	line.setVisibility(View.GONE);
	      
	      mLinearLayoutList.addView(v);  
	      
	    	if(memberCount >0){
	    		
						ImageView imageView;	
						int type = -1;
						for(MemberItem roster : mRosterItems){		
							v = vi.inflate(R.layout.chat_more_edit_item, null);
							
							type = roster.getType();
							
							imageView = (ImageView) v.findViewById(R.id.image);
		          // A null bitmap, such as for the empty photo paths given to members missing from
		          // the roster, selects a fallback icon by type.
		          Bitmap bitmap = Utilities.getCircleImage(roster.getPhotoPath());		   
		          if(bitmap == null){			     
		          	// Types ME and FRIEND get the user icon and types TOY and MY_TOY the doll icon.
		          	// Any other type keeps the layout's default image.
		          	switch(type){
			         case Roster.TYPE_ME:
			         case Roster.TYPE_FRIEND:		        	 
			          imageView.setImageResource(R.drawable.dficon_user);
			        	break;	        	
			         case Roster.TYPE_TOY:
			         case Roster.TYPE_MY_TOY:		        	 
			       		imageView.setImageResource(R.drawable.dficon_modo);
			        	break;
			        default:	        	
		          }		  
		        }else{
		        	imageView.setImageBitmap(bitmap);		        	
		        }	         									        
		        String name = roster.getDisplayName();			      
			      if(name == null || "".equals(name)){
			      	// A fallback name is set only for types FRIEND and TOY. The other types keep the
			      	// layout's default text when the name is empty.
			      	switch(type){
			         case Roster.TYPE_FRIEND:
			        	((TextView) v.findViewById(R.id.name)).setText(R.string.default_user);	
		        	break;
			         case Roster.TYPE_TOY:	 					      
					     ((TextView) v.findViewById(R.id.name)).setText(R.string.default_doll);	
	        	break;
			        default:
		        }
			      }else{
			      	((TextView) v.findViewById(R.id.name)).setText(roster.getDisplayName());
			      }
			       
			      // own account and the room's doll cannot be removed, nor anyone from a room without a group
			      if(isMyRoom && null != mChatGroup && ((type != Roster.TYPE_ME) && (Roster.TYPE_MY_TOY != type))){
			      	// The row's tag carries its MemberItem so the shared listener can read back
			      	// which member was pressed.
			      	v.setTag(roster);
			      	v.setOnLongClickListener(new View.OnLongClickListener(){
			      		@Override
			      		public boolean onLongClick(View view) {
			      			if(view != null){
			      				MemberItem member = (MemberItem)view.getTag();
					    			// Stored before the dialog is requested because the
					    			// confirmation text and the removal read these fields later.
					    			mTarget = member.getJID();
					    			mTargetName = member.getDisplayName();
					    			
		        			// MESSAGE_SHOW_DIALOG shows a dialog, and arg1 picks which one.
		        			Message msg = mHandler.obtainMessage(D.MESSAGE_SHOW_DIALOG);
		        			msg.arg1 = DIALOG_TYPE_BUTTONS;
		        			mHandler.sendMessage(msg);		        			
			      				return true;
			      			}			      		
			      			return false;
			      		}
			      	});
			      }
			      mLinearLayoutList.addView(v);			    
	      	}	
      }
	    
	    // Invitees are drawn only after the background fetch has set mInvitees. An earlier redraw
	    // simply leaves this section out.
	    if(mInvitees != null){
	    	int inviteeCount = mInvitees.length;
	    	if(inviteeCount > 0){
	    	
	    		v = vi.inflate(R.layout.home_contacts_list_header, null);
			    textView = (TextView) v.findViewById(R.id.header);
			    textView.setText(getString(R.string.common_inviting) + " " + inviteeCount);
			    
			    line =  v.findViewById(R.id.top_line);
			    line.setVisibility(View.GONE);
			     
			    mLinearLayoutList.addView(v);
		    
		    	ImageView imageView;			
		    	for(String invitee : mInvitees){
		    		v = vi.inflate(R.layout.chat_more_edit_item, null);
		        imageView = (ImageView) v.findViewById(R.id.image);
		        // Invitees are looked up in the roster on each redraw. One that is not there gets
		        // the user icon and keeps the layout's default name until a vCard arrives and a
		        // later redraw finds it.
		        Roster roster = SolrarioService.getDB(getApplicationContext()).getRosterByName(invitee);
		        if(roster == null){			     
		          imageView.setImageResource(R.drawable.dficon_user);
		        }else{
		        	Bitmap bitmap = Utilities.getCircleImage(roster.getPhotoPath());		          
		          if(bitmap == null){			     
		            imageView.setImageResource(R.drawable.dficon_user);
		          }else{
		            imageView.setImageBitmap(bitmap);		        	
		          }	  
				      String name = roster.getDisplayName();			      
				      if(name == null || "".equals(name)){			     
				        ((TextView) v.findViewById(R.id.name)).setText(R.string.default_user);	
				      }else{
				      	((TextView) v.findViewById(R.id.name)).setText(roster.getDisplayName());
				      }
		        }		      	     
		        mLinearLayoutList.addView(v);
		      }	
		    }
	    }
	    
	    v = vi.inflate(R.layout.common_list_setting_interval_80, null);
      mLinearLayoutList.addView(v);
		}		
		
		
		/**
		 * Removing the pending runnable first merges repeated calls into one reload. For example,
		 * two calls 100 ms apart give a single run, 500 ms after the second call.
		 */
		private void delayedRefresh(int delayedTime){
			mHandler.removeCallbacks(mRunnable);		
			mHandler.postDelayed(mRunnable,delayedTime);							
		}
		
		/**
		 * Created in a field initializer while the activity is constructed on the main thread, so
		 * every message runs there, including those sent from the getInvitees thread.
		 */
		Handler mHandler = new Handler() {
	    @Override
      public void handleMessage(Message msg) {
	      switch(msg.what){
	       	case MESSAGE_REFRESH_VIEW:
	       		// Old rows are cleared first because refreshView only appends.
	       		mLinearLayoutList.removeAllViews();
	       		refreshView();	        		
	       		mProgress.setVisibility(View.GONE);	       		
	       		break;
		    	case MESSAGE_REMOVE_MEMBER:
	       		mProgress.setHintText(getString(R.string.common_removing));
	       		mProgress.setVisibility(View.VISIBLE);
		    		// Every entry equal to the target JID is dropped and the rest re-joined with
		    		// commas. Any stray commas are then tidied up.
		    		StringBuilder kept = new StringBuilder();
		    		// Example: members "me,friend2,toy1" with target "friend2" become "me,toy1".
		    		// An empty entry in the middle, as in "a,,b", survives the filter, which is
		    		// why ",," is collapsed afterwards.
		    		for(String member : mMembers.split(",")){
		    			if(!member.equals(mTarget)){
		    				if(kept.length() > 0){
		    					kept.append(",");
		    				}
		    				kept.append(member);
		    			}
		    		}
		    		mMembers = kept.toString();
		    		mMembers = mMembers.replace(",,", ",");
		    		
		    		if(mMembers.startsWith(",")){
		    			mMembers = mMembers.substring(1);
		    		}
		    		if(mMembers.endsWith(",")){
		    			mMembers = mMembers.substring(0,mMembers.length()-1);
		    		}
		    		
		    		// Captured before any change, because for unnamed groups the stored display
		    		// name is edited below.
		    		String group_display_name = mChatGroup.getDisplayName();
		    		
		    		String group_new_name = "";
		    		// Only a named group sends its name. An unnamed group sends an empty string,
		    		// which is Uri-encoded like any name.
		    		if(mChatGroup.isNamed()){
		    			group_new_name = mChatGroup.getDisplayName();
		    		}
		    		
		    		group_new_name = Uri.encode(group_new_name);		    		
	    			// The new member list goes out first, then a group deletion event is sent only
	    			// to the removed member.
	    			SolrarioService.group_sync_send(mChatGroup.getName(),mMembers,group_new_name);	    			
	    			
	    			String xmlBody = "*group-del-event gid=" + mChatGroup.getName();
						SolrarioService.message_send(mTarget+"@chat.example",xmlBody);
						
	    			// For an unnamed group, the removed member's display name is cut out of the
	    			// stored group name. "Red, Blue, Green" minus "Blue" becomes "Red, , Green",
	    			// and the ", ," replacement gives "Red, Green". "Blue, Red" becomes " Red"
	    			// after the leading comma is dropped, then "Red". "Red, Blue" becomes "Red"
	    			// through the trailing ", " check.
	    			if(!mChatGroup.isNamed()){	    				
	    				
	    				Roster roster = SolrarioService.getDB(getApplicationContext()).getRosterByName(mTarget);
	    				// With no roster entry or no display name for the target, the stored group
	    				// name is left unchanged.
	    				if(roster != null && roster.getDisplayName() != null){
	    					 group_display_name = group_display_name.replace(roster.getDisplayName(), "");
		    				 group_display_name = group_display_name.replace(",,", ",");
		    				 group_display_name = group_display_name.replace(", ,", ",");	
		    				 
		    				 if(group_display_name.startsWith(",")){
		    					 group_display_name = group_display_name.substring(1);
		    				 }
		    				 if(group_display_name.startsWith(" ,")){
		    					 group_display_name = group_display_name.substring(2);
		    				 }
		    				 if(group_display_name.startsWith(" ")){
		    					 group_display_name = group_display_name.substring(1);
		    				 }
		    				 
		    				 if(group_display_name.endsWith(",")){
		    					 group_display_name = group_display_name.substring(0,group_display_name.length()-1);
		    				 }
		    				 if(group_display_name.endsWith(", ")){
		    					 group_display_name = group_display_name.substring(0,group_display_name.length()-2);
		    				 }
		    				
		    				 SolrarioService.getDB(getApplicationContext()).updateGroupDisplayName(mChatGroup.getName(), group_display_name);	    					
	    				}	    						    				
	    			}						
						
						// The database gets the new member list so the scheduled reload in
						// mRunnable reads it back.
						SolrarioService.getDB(getApplicationContext()).updateGroupMembers(mChatGroup.getName(), mMembers);
						
		    		mTarget = "";
		    		mTargetName = "";	
		    		// The progress view stays visible until the reload's MESSAGE_REFRESH_VIEW
		    		// hides it.
		    		delayedRefresh(500);
		    		
		    		// The caller is told membership changed, but the screen stays open so more
		    		// members can be removed.
		    		setResult(RESULT_OK);	    			    	
		    		break;
		    	case D.MESSAGE_SHOW_DIALOG: // show the dialog chosen by arg1
      			switch(msg.arg1){
	      			case DIALOG_TYPE_BUTTONS:	      				
				  			ArrayList<String> list = new ArrayList<String>();
				  			list.add(getString(R.string.group_remove_item));
				  			list.add(getString(R.string.common_cancel));
				  			
					  		mButtonsDialog = new DialogButtonsFragment(GroupMembersActivity.this,list){
					  			
					  			@Override
									public void onButtonClick(int type) {														
										switch(type){
											case MENU_INDEX_DELETE:
												dismiss();
									     	mButtonsDialog = null;
												Message msg = obtainMessage(D.MESSAGE_SHOW_DIALOG);								
	    		  					msg.arg1 = DIALOG_TYPE_CONFIRMATION;
	    		  					sendMessage(msg);	
												break;
											case MENU_INDEX_CANCEL:
												dismiss();
									     	mButtonsDialog = null;
												break;
											default:
												break;
										}
									}
							   };     
					    	// Not cancelable, so the dialog only closes through one of its two
					    	// buttons, and each clears mButtonsDialog.
					    	mButtonsDialog.setCancelable(false);
					    	mButtonsDialog.show();        				    		
	      				break;
	      			case DIALOG_TYPE_CONFIRMATION:	      				
	      				String title = getString(R.string.group_dialog_remove_title);
	      				// Uses mTargetName, stored by the long press, in the confirmation text.
	      				String message = String.format(getString(R.string.group_dialog_remove_desc), mTargetName);
				    		mDialog = new SolrarioDialog(GroupMembersActivity.this,4,title,message){							
									@Override
									public void onLeftButtonClick() {
										// The left button dismisses without any change; only the
										// right button goes on to the removal.
										dismiss();
										mDialog = null;		
									}
									
									@Override
									public void onRightButtonClick() {
										dismiss();
										mDialog = null;					
				          	// Removal only goes ahead after the network check. The listener then
				          	// sends either MESSAGE_REMOVE_MEMBER or MESSAGE_NETWORK_DISCONNECTED.
				          	mConnectionState.checkNetWorkConnection(GroupMembersActivity.this.getApplicationContext(),onCheckListener);
									}				
								};	
								mDialog.setCancelable(false);
				    		mDialog.show(); 							
	      				break;
	      			default:
	      				break;
      			}      			
      			break;		    		
			  	case D.MESSAGE_NETWORK_DISCONNECTED: // no network connection
			  	{			  		
			    	String title = getString(R.string.common_dialog_disconnected_title);
			    	String message = getString(R.string.common_dialog_network_back_quality);
							    	
			    	// Only the left button closes this dialog; the right button has an empty
			    	// handler.
			    	mDialog = new SolrarioDialog(GroupMembersActivity.this,3,title,message){							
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
			  	default:
			  		// Messages not handled above go to the default Handler handling.
			  		super.handleMessage(msg);
		    	}
	     }
		};	
		
		
		/**
		 * Posted to mHandler, so it runs on the main thread. It rebuilds mRosterItems from scratch
		 * on each run and then asks for a redraw.
		 */
		Runnable mRunnable = new Runnable() {
	    @Override
	    public void run() {
	    	 mRosterItems.clear();    	 
	    	 mChatRoom = SolrarioService.getDB(getApplicationContext()).getChatRoom(mChatRoomId);
	    	 mChatGroup = SolrarioService.getDB(getApplicationContext()).getGroupByName(mChatRoom.getGroup());

	    	 String doll_jid = mChatRoom.getWhose();
	    	 if(doll_jid.startsWith("toy")){//Doll Room
	    	 	isMyRoom = true;
	    	 }
	    	 
	    	 if(mChatGroup == null){
	    		 
	    		 // A room without a group is treated as two members: the user's account and the
	    		 // room's whose JID, joined with a comma.
	    		 mMembers = AccountService.getAccount(getApplicationContext()) + "," + doll_jid;
	    		 
	    	 }else{    		 
	    		 
	    		 mMembers = mChatGroup.getMembers();
	    		 
	    		 String gid = mChatGroup.getName();
	    		 if(gid.contains(AccountService.getAccount(getApplicationContext()))){
	    			 isMyRoom = true;
	    		 }		    		
	    		 
	    		 // Invitees are fetched only for rooms with a group. The fetch is asynchronous, so
	    		 // the first redraw may come before they arrive.
	    		 getInvitees();
	    	 }
	    	
		    int type = -1;	    	
				// A roster hit uses the roster's name and photo. A miss uses the default names and
				// an empty photo path. The user's own account is placed first only when it is
				// missing from the roster; with a roster entry it keeps its place in the member
				// order.
				for (String member: mMembers.split(",")) {
					Roster roster = SolrarioService.getDB(getApplicationContext()).getRosterByName(member);
			
					if(roster != null){
						// The room's own doll is always given type MY_TOY, whatever its roster type.
						// refreshView never offers types ME and MY_TOY for removal.
						if(member.startsWith("toy") && member.equals(doll_jid)){
							mRosterItems.add(new MemberItem(
									member,
									roster.getDisplayName(),
									roster.getPhotoPath(), 
									Roster.TYPE_MY_TOY));
						}else{
							mRosterItems.add(new MemberItem(
									member,
									roster.getDisplayName(),
									roster.getPhotoPath(), 
									roster.getType()));
						}					
					}else{						
						if(member.startsWith("toy")){
							// A "toy" member missing from the roster counts as MY_TOY only if it
							// is this room's whose JID, and as TOY otherwise.
							type = member.equals(doll_jid) ? Roster.TYPE_MY_TOY : Roster.TYPE_TOY;
							mRosterItems.add(new MemberItem(
									member,
									getString(R.string.default_doll),
									"", 
									type));
						}else{
							if(member.equals(AccountService.getAccount(getApplicationContext()))){
								type = Roster.TYPE_ME;						
								mRosterItems.add(0, new MemberItem(
										member,
										AccountService.getDisplayName(getApplicationContext()),
										AccountService.getPersonalPicturePath(getApplicationContext()),
										type));
							}else{
								type = Roster.TYPE_FRIEND;							
								mRosterItems.add(new MemberItem(
										member,
										getString(R.string.default_user),
										"", 
										type));
							}	
						}			
					}
				}				
		    
	    	// Replaces any queued redraw so only one happens, 500 ms after the latest load.
	    	mHandler.removeMessages(MESSAGE_REFRESH_VIEW);
				mHandler.sendEmptyMessageDelayed(MESSAGE_REFRESH_VIEW,500);
	    }
		};
		
		private ConnectionState.OnCheckListener onCheckListener = new ConnectionState.OnCheckListener(){

    @Override
		public void onCheckedConnection(boolean isWorked) {
			try{
      	if(isWorked){      		
      		mHandler.sendEmptyMessage(MESSAGE_REMOVE_MEMBER);         	        	
				}else{
					mHandler.sendEmptyMessage(D.MESSAGE_NETWORK_DISCONNECTED);        		    	        		
				}          
      }catch(Exception e){
      	e.printStackTrace();
      }
		}				
		};
		
		/**
		 * Returns the first comma-separated JID starting with "toy", or an empty string when none
		 * does.
		 */
		private String getDollWithinMember(String members){
			
			String doll_jid = "";
			
			String[] jid_string = members.split(",");		
			for (String jid: jid_string){
				
				if(jid.startsWith("toy")){
					doll_jid = jid;
					break;
				}	
			}
			
			return doll_jid;			
		}
		
		/**
		 * Runs the HTTP request on a new thread. The request names the group; the reply is JSON
		 * whose "result" must be 0 and whose "invitees" array holds JID strings.
		 */
		private void getInvitees(){
						
			Thread th = new Thread(){
				public void run(){				
					
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("type", "getInvitees"));
					nameValuePairs.add(new BasicNameValuePair("secret", "<SERVICE_SECRET>"));
					nameValuePairs.add(new BasicNameValuePair("gid", mChatGroup.getName()));
					
					String result = Utilities.requestHttp(D.SERVICE_URL, nameValuePairs);
					// A null reply, a non-zero result, or a parse failure leaves mInvitees as it
					// was and queues no redraw.
					if(result == null){
						return;
					}					
				
					JSONObject json;
					try {
						json = new JSONObject(result);
						if(json.getInt("result") != 0){
							return;
						}
						
						JSONArray jsonArray = json.getJSONArray("invitees");
						int inviteeCount = jsonArray.length();
						
						if(inviteeCount > 0){
							String[] invitees = new String[inviteeCount];
							
							for(int index = 0; index < inviteeCount; index++){
								String invitee = jsonArray.getString(index);
								invitees[index] = invitee;
								
								
								Roster roster = SolrarioService.getDB(getApplicationContext()).getRosterByName(invitee);
								if(roster == null){					
							  	// Invitees missing from the roster get a vCard request. Its
							  	// arrival raises XMPP_VCARD, which triggers another redraw that
							  	// can show the new name and photo.
							  	SolrarioService.vcard_get(invitee+"@chat.example");	
								}	
							}			
							
							// Set only when the array is non-empty. An empty reply keeps any
							// earlier list.
							mInvitees = invitees;
							
							mHandler.removeMessages(MESSAGE_REFRESH_VIEW);
							mHandler.sendEmptyMessageDelayed(MESSAGE_REFRESH_VIEW,500);
						}						
										
					} catch (Exception e) {
						e.printStackTrace();
					}			
				}
			};
			th.start();	
		}
		
		
		private class XMPPBroadcastReceiver extends BroadcastReceiver {

			@Override
	    public void onReceive(Context context, Intent intent) {	    		
				String action = intent.getAction();		  
	      Bundle extras = intent.getExtras();
	      
	      if("com.solrario.android.action.XMPP_STATE".equals(action)){            
          String state = extras.getString("com.solrario.android.extra.ONLINE_STATUS");        	  
          if("disconnected".equals(state)){            		  
          	
            String reason = extras.getString("com.solrario.android.extra.REASON","");
            // Only a disconnect with the reason "conflict" closes the screen. Other disconnects
            // are ignored.
            if("conflict".equals(reason)){
              finish();
            }     
          }  
          
	      }else if(extras != null && "com.solrario.android.action.XMPP_VCARD".equals(action)){   	      	
          // The redraw rebuilds the views from the current mRosterItems without reloading them.
          // Only the invitee rows re-read the roster, so new vCard data shows up there.
          mHandler.removeMessages(MESSAGE_REFRESH_VIEW);
          mHandler.sendEmptyMessageDelayed(MESSAGE_REFRESH_VIEW,500);          	    
	      } 
			}
		}
}
