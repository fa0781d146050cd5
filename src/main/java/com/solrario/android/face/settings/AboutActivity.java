/*
 * Shows an About screen as a list of three rows: the app's version, Terms of Service and Privacy
 * Policy. Tapping either link row opens a web page in WebviewActivity, picking the page from the
 * device locale. The back key and the action bar's home item both finish the screen with a
 * slide-right transition. A receiver is registered in onCreate and unregistered in onDestroy, and
 * it closes the screen when the chat connection reports a conflict disconnect.
 */
package com.solrario.android.face.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.solrario.android.Manifest;
import com.solrario.android.R;
import com.solrario.android.adapter.SettingsViewAdapter;
import com.solrario.android.utility.Utilities;
import com.solrario.android.utility.WebviewActivity;

import java.util.ArrayList;

/**
 * The list positions handled in the click listener follow the order rows are added in initView: 0
 * is version, 1 is terms, 2 is privacy.
 */
public class AboutActivity extends SherlockFragmentActivity {
	private final int MENU_ITEM_TERM_OF_SERVICE = 1;
	private final int MENU_ITEM_PRIVACY_POLICY = 2;
	private final int MENU_ITEM_COPYRIGHT = 3;
	/**
	 * Created with the activity so the same instance can be passed to both registerReceiver and
	 * unregisterReceiver.
	 */
	private XMPPBroadcastReceiver mXMPPBroadcastReceiver = new XMPPBroadcastReceiver();
	private ListView mListView = null;
	private ArrayList<View> mListItems = null;
	private SettingsViewAdapter mAdapter = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initView();
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.solrario.android.action.XMPP_STATE");
		// Passing a permission means only senders holding it can deliver XMPP_STATE broadcasts to
		// this receiver.
		registerReceiver(mXMPPBroadcastReceiver, intentFilter, Manifest.permission.C2D_MESSAGE, null);
	}
	
	@Override
    protected void onDestroy() {
		// Must pair with the registration in onCreate; unregistering a receiver that was never
		// registered throws.
		unregisterReceiver(mXMPPBroadcastReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		//ActionBar back item id
		case android.R.id.home:
			finish();
			// Called right after finish() so the exit uses the slide-right animation instead of
			// the default one.
			overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
			return true;
		default:
			return false;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming the back key here keeps the exit animation the same as the action bar's home
		// item.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			finish();
			overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	private void initView() {
		//initial language
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm); 
		// Runs before setTitle and setContentView so the title and layout strings resolve in the
		// app's chosen language.
		Utilities.initLanguage(getApplicationContext(), dm);
		
		//set title
		this.setTitle(R.string.settings_about);

		this.setContentView(R.layout.settings_list);
        
		mListItems = new ArrayList<View>();
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Stays empty if the package lookup fails, so the row then shows only the "version" label
		// text.
		String versionName = "";
		// mListView is still null here, so each row is inflated with no parent and returned as its
		// own root view, ready for the adapter.
		View row = inflater.inflate(R.layout.about_version, mListView);
	    try{
	    	PackageManager pm = this.getPackageManager();
		    PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);
		    versionName = pi.versionName;
	    } catch (PackageManager.NameNotFoundException e){
	    }
	    ((TextView)row.findViewById(R.id.version)).setText(getString(R.string.version) + versionName);
		// Row order in mListItems fixes the click positions: this version row is position 0 and
		// has no click action.
		mListItems.add(row);

		row = inflater.inflate(R.layout.common_list_single_row_title_item, mListView);
		((TextView)row.findViewById(R.id.item)).setText(R.string.about_term_of_service);
		((ImageView) row.findViewById(R.id.go)).setVisibility(ImageView.VISIBLE);
		mListItems.add(row);
		
		row = inflater.inflate(R.layout.common_list_single_row_title_item, mListView);
		((TextView)row.findViewById(R.id.item)).setText(R.string.about_privacy_polities);
		((ImageView) row.findViewById(R.id.go)).setVisibility(ImageView.VISIBLE);
		mListItems.add(row);

		mAdapter = new SettingsViewAdapter(mListItems);

		// The ListView is looked up only after setContentView, and after the rows are built, so it
		// is assigned at this point.
		mListView = (ListView) findViewById(R.id.list);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final String mLanguage = getResources().getConfiguration().locale.getLanguage();
				final String mLocate = getResources().getConfiguration().locale.getCountry();
				String mURL = "";
				
				// For position 0, the version row, no case matches, so tapping it does nothing.
				switch (position) {
				case 1:
					// term of service
					mURL = "http://www.toycompany.example/M_Service.aspx";
					// The language is checked before the country. For example, a zh_CN locale
					// (language "zh", country "CN") gets the Chinese page, but a ko_CN locale gets
					// the Korean page. Any other locale keeps the default page.
					if ("ko".equals(mLanguage)) {
						mURL = "http://www.toycompany.example/M_Service_ko.aspx";
					}
					else if ("ja".equals(mLanguage)) {
						mURL = "http://www.toycompany.example/M_Service_ja.aspx";
					}
					else if ("ru".equals(mLanguage)) {
						mURL = "http://www.toycompany.example/M_Service_ru.aspx";
					}
					else if ("CN".equals(mLocate)) {
						mURL = "http://www.toycompany.example/M_Service_cn.aspx";
					}
					
					Intent intent = new Intent(AboutActivity.this, WebviewActivity.class);
					intent.putExtra("webpath", mURL);
					// Passes the title string resource so the web view can label itself with it.
					intent.putExtra("com.solrario.android.extra.START_AS", R.string.about_term_of_service);
					startActivity(intent);
					
					overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
					break;
				case 2:
					// privacy polities
					mURL = "http://www.toycompany.example/M_Privacy.aspx";
                    // Uses the same order as the terms page: language first, then the "CN" country
                    // code, then the default.
                    if("ko".equals(mLanguage)){
                        mURL= "http://www.toycompany.example/M_Privacy_ko.aspx";
                    }
                    else if("ja".equals(mLanguage)){
                        mURL= "http://www.toycompany.example/M_Privacy_ja.aspx";
                    }
					else if ("ru".equals(mLanguage)) {
						mURL = "http://www.toycompany.example/M_Privacy_ru.aspx";
					}
					else if ("CN".equals(mLocate)) {
						mURL = "http://www.toycompany.example/M_Privacy_cn.aspx";
					}
					
					Intent intent1 = new Intent(AboutActivity.this, WebviewActivity.class);
					intent1.putExtra("webpath", mURL);
					intent1.putExtra("com.solrario.android.extra.START_AS", R.string.about_privacy_polities);
					startActivity(intent1);
					
					overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
					break;
				case 3:
					mURL = "http://www.toycompany.example/copyright.html";
					
					Intent intent3 = new Intent(AboutActivity.this, WebviewActivity.class);
					intent3.putExtra("webpath", mURL);
					startActivity(intent3);
					
					overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
						
				default:
					break;
				}
			}
		});
		//ActionBar
		this.getSupportActionBar().setBackgroundDrawable(this.getResources().getDrawable(R.drawable.actionbar_bg));
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.getSupportActionBar().setHomeButtonEnabled(true);	 
	}
	
	private class XMPPBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle b = intent.getExtras();
			
			// Closes only on a "disconnected" status whose reason is "conflict". Other disconnects
			// leave the screen open.
			if("com.solrario.android.action.XMPP_STATE".equals(action)){
				if("disconnected".equals(b.getString("com.solrario.android.extra.ONLINE_STATUS"))){
					if("conflict".equals(b.getString("com.solrario.android.extra.REASON", ""))){
						AboutActivity.this.finish();
					}
				}
			}
		}
	}
}
