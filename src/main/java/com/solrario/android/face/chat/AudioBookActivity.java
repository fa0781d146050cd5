/*
 * Lets the user pick an audiobook, either from the tab fragment or from search results, and
 * returns two command strings to the calling activity as its result. onCreate reads the chat room
 * id and JID extras, registers the XMPP state receiver and shows AudioTabFragment. When the search
 * view gains focus, the search fragment is swapped in and mIsSearching makes the rebuilt menu
 * carry a disabled send item. Picking a book through onAudioSelect stores it and enables that
 * item, and pressing it runs submitFile, which sets RESULT_OK and finishes. Results coming back
 * from REQUEST_AUDIO_CHOOSER_ACTIVITY are passed through to the caller in the same two extras.
 */
package com.solrario.android.face.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.solrario.android.Manifest;
import com.solrario.android.R;
import com.solrario.android.data.D;
import com.solrario.android.model.AudioBook;
import com.solrario.android.utility.Utilities;
import com.solrario.android.view.fragment.audiobook.AudioBookSearchResultFragment;
import com.solrario.android.view.fragment.audiobook.AudioBooksFragment;
import com.solrario.android.view.fragment.audiobook.AudioTabFragment;

public class AudioBookActivity extends SherlockFragmentActivity
implements
	AudioBooksFragment.IOnSearchViewFocusListener,
	AudioBookSearchResultFragment.OnFragmentInteractionListener {
	
	/**
	 * Request code matched in onActivityResult; results with any other code, or not RESULT_OK, are
	 * ignored.
	 */
	public static final int REQUEST_AUDIO_CHOOSER_ACTIVITY = 2561;
	
	/**
	 * Created with the activity, registered in onCreate and unregistered in onDestroy; the two
	 * calls must stay paired, or unregister throws.
	 */
	private XMPPBroadcastReceiver mXMPPBroadcastReceiver = new XMPPBroadcastReceiver();
	
	/**
	 * Id of the send item, used when adding it, looking it up in setMenuItemEnable and matching it
	 * in onOptionsItemSelected.
	 */
	public static final int MENU_ITEM_ID_SEND = 0;
	
	/**
	 * Stays -1 when the caller passes no chat room id; the value is handed to AudioTabFragment.
	 */
	private int mChatRoomId = -1;
	private String mJid;
	
	/**
	 * Chooses between an empty menu and one with the send item; set in onSearchViewFocus and
	 * cleared in onSearchResultFragmentDetach, and each change is followed by
	 * invalidateOptionsMenu.
	 */
	private boolean mIsSearching = false;
	
	/**
	 * Only assigned while the search menu is built, which is the menu setMenuItemEnable looks the
	 * item up in.
	 */
	private Menu mMenu;
	
	/** 正要送出的有聲書 **/
	private AudioBook mNowChosenAudioBook;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mChatRoomId = extras.getInt("com.solrario.android.extra.CHATROOM_ID", mChatRoomId);
			mJid = getIntent().getStringExtra("com.solrario.android.extra.JID");
		}
		
		initView();
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.solrario.android.action.XMPP_STATE");
		// With a permission argument, only broadcasters holding that permission can deliver to
		// this receiver.
		registerReceiver(mXMPPBroadcastReceiver, intentFilter, Manifest.permission.C2D_MESSAGE, null);
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(mXMPPBroadcastReceiver);
		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();
		
		// Called after super.finish so this slide animation replaces the default one on every exit
		// path, including submitFile and the receiver.
		this.overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
	}

	@Override
	public void onBackPressed() {
		if (getFragmentManager().getBackStackEntryCount() > 0) {
			getFragmentManager().popBackStack();
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (mIsSearching) {
			MenuItem submit = menu.add(Menu.NONE,
					MENU_ITEM_ID_SEND,
					Menu.NONE,
					this.getResources().getString(R.string.file_chooser_menu_title_submit));
			// Starts disabled and is enabled by onAudioSelect once a book is chosen; because the
			// menu is rebuilt on each invalidate, a new search starts disabled again.
			submit.setEnabled(false);
			submit.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			
			mMenu = menu;
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_AUDIO_CHOOSER_ACTIVITY
				&& RESULT_OK == resultCode) {
			Bundle extras = data.getExtras();
			if (extras != null) {
				// Missing keys become empty strings, so the caller always receives both extras.
				String audioFile1 =
						extras.getString("com.solrario.android.extra.AUDIO_MESSAGE_1", "");
				String audioFile2 =
						extras.getString("com.solrario.android.extra.AUDIO_MESSAGE_2", "");
				
				Intent intent = new Intent();
				intent.putExtra("com.solrario.android.extra.AUDIO_MESSAGE_1", audioFile1);
				intent.putExtra("com.solrario.android.extra.AUDIO_MESSAGE_2", audioFile2);
				setResult(RESULT_OK, intent);
				// If the returned intent has no extras, no result is set and the activity stays
				// open.
				finish();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled = false;
		
		switch (item.getItemId()) {
		case MENU_ITEM_ID_SEND:
			// With no book chosen, the press does nothing but still counts as handled.
			if (mNowChosenAudioBook != null) {
				submitFile(mNowChosenAudioBook);
			}
			isHandled = true;
			break;
		case android.R.id.home:
			onBackPressed();
			isHandled = true;
			break;
		}
		
		return isHandled;
	}
	
	private void initView() {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		Utilities.initLanguage(getApplicationContext(), displayMetrics);
		
		setTitle(R.string.msg_bookcase);
		setContentView(R.layout.activity_tab);
		
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_bg));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
		
		// The tab fragment is placed without a back stack entry, so it is the base screen under
		// the search fragment.
		getSupportFragmentManager()
	        .beginTransaction()
	        .setCustomAnimations(
	        		android.R.anim.fade_in,
	        		android.R.anim.fade_out)
			.replace(R.id.frame_container,
					AudioTabFragment.newInstance(mChatRoomId),
					AudioTabFragment.TAG)
			.commit();
	}

	@Override
	public void onSearchViewFocus() {
		mIsSearching = true;
		// Added to the back stack so Back returns to the tab fragment; the JID reaches the search
		// fragment only through its arguments.
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		Fragment f = new AudioBookSearchResultFragment();
		Bundle bundle = new Bundle();
		bundle.putString("com.solrario.android.extra.JID", mJid);
		f.setArguments(bundle);
        transaction.replace(R.id.frame_container, f);
        transaction.addToBackStack(null);
        transaction.commit();
        
        /*
         * 透過對 actionbar 的 menu 的 invalidate，呼叫到 onCreateOptionsMenu，
         * 從而達到顯示 actionbar menu 的目的
         */
        invalidateOptionsMenu();
        
        setTitle(getString(R.string.audio_book_actionbar_title_search));
	}
	
	/**
	 * Closes the activity when the XMPP connection reports a disconnect caused by a conflict;
	 * other statuses and other disconnect reasons are ignored.
	 */
	private class XMPPBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.solrario.android.action.XMPP_STATE".equals(action)) {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					String status = extras.getString("com.solrario.android.extra.ONLINE_STATUS");
					if ("disconnected".equals(status)) {
						// 若原因為與別台裝置連線衝突
						if ("conflict"
								.equals(extras.getString("com.solrario.android.extra.REASON", ""))) {
							// 結束此 Activity
							finish();
						}
					}
				}
 			}
		}
		
	}

	@Override
	public void onAudioSelect(AudioBook selectedAudioBook) {
		mNowChosenAudioBook = selectedAudioBook;
		// Replaces any earlier choice, so only the most recent book is sent.
		setMenuItemEnable(MENU_ITEM_ID_SEND, true);
	}

	@Override
	public void onSearchResultFragmentDetach() {
		// Restores the menu and title that initView set up.
		mIsSearching = false;
		
		invalidateOptionsMenu();
		setTitle(getString(R.string.msg_bookcase));
	}
	
	public void setMenuItemEnable(int itemId, boolean isEnabled) {
		MenuItem submit = mMenu.findItem(itemId);
		submit.setEnabled(isEnabled);
	}
	
	/**
	 * 將選取的有聲書組成指令字串，回傳給呼叫端
	 */
	private void submitFile(AudioBook audioBook) {
		Intent intent = new Intent();
        
        String audioFile1 = "";
        if (audioBook.getAudioUrl().startsWith("file://")) {
        	audioFile1 = "*remote-audiobook-builtin "
        			+ audioBook.getAudioUrl().replace("file://", "");
        } else {
        	// Remote books get the server address constant plus the URL with its fixed host prefix
        	// stripped; a URL without that prefix is passed on unchanged.
        	audioFile1 = "*remote-audiobook "
    				+ D.SERVER_IP + " "
    				+ (audioBook.getAudioUrl().replace("http://xmpp.toyvoice.example/", ""));
        }
        
        // The second command carries the title and the photo URL, separated by one space.
        String audioFile2 = "*remote-audiobook"
        		+ audioBook.getTitle() + " "
        		+ audioBook.getPhotoUrl();
        
        intent.putExtra("com.solrario.android.extra.AUDIO_MESSAGE_1", audioFile1);
        intent.putExtra("com.solrario.android.extra.AUDIO_MESSAGE_2", audioFile2);
		// Uses the same extra keys that onActivityResult forwards, so the caller reads both paths
		// the same way.
		setResult(RESULT_OK, intent);
		finish();
	}
	
}
