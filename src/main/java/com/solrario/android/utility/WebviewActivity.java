/*
 * Page viewer that loads the URL from the webpath extra into a WebView with JavaScript on and zoom
 * off, and titles the action bar from a string resource id extra. It closes with a right-fade
 * transition on Home or Back. While alive, it listens for XMPP state broadcasts and finishes
 * itself when the connection drops with a conflict reason. Registration in onCreate and
 * unregistration in onDestroy are paired through a flag.
 */
package com.solrario.android.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.solrario.android.Manifest;
import com.solrario.android.R;

public class WebviewActivity extends SherlockFragmentActivity {
	private XMPPBroadcastReceiver mXMPPBroadcastReceiver = new XMPPBroadcastReceiver();
	/**
	 * Stays false when onCreate returns early for missing extras, so onDestroy skips unregistering
	 * a receiver that was never registered.
	 */
	private boolean mReceiverRegistered = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Utilities.initLanguage(getApplicationContext(), dm);
		
		setContentView(R.layout.common_webview_activity);
		// get intent data
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Without extras there is no URL to show, so the activity closes before the WebView is
		// loaded or the receiver is registered.
		if (bundle == null) {
			finish();
			return;
		}
        // A missing extra falls back to an empty URL here and a title id of 0 below.
        String url = bundle.getString("webpath", "");
        int resID = bundle.getInt("com.solrario.android.extra.START_AS", 0);

		WebView webview = (WebView) findViewById(R.id.webview);
		webview.loadUrl(url);   	
		
		WebSettings webSettings = webview.getSettings();
		webSettings.setSupportZoom(false); // Disable zooming
		webSettings.setLoadWithOverviewMode(true); // Zoom out to fit the content
		webSettings.setJavaScriptEnabled(true);

		
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_bg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle(resID);
				
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.solrario.android.action.XMPP_STATE");
		// Only senders holding the C2D_MESSAGE permission can deliver this broadcast to the
		// receiver.
		registerReceiver(mXMPPBroadcastReceiver, filter, Manifest.permission.C2D_MESSAGE, null);
		mReceiverRegistered = true;
	}

	@Override
	protected void onDestroy() {
		if (mReceiverRegistered) {
			unregisterReceiver(mXMPPBroadcastReceiver);
			mReceiverRegistered = false;
		}
		super.onDestroy();
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
            return true;
        }
        return false;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here so that it uses the same fade transition as Home; other keys get
        // the default handling.
        if(KeyEvent.KEYCODE_BACK == keyCode) {
        	finish();
           overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
           return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private class XMPPBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final Bundle extras = intent.getExtras();

            if ("com.solrario.android.action.XMPP_STATE".equals(action)) {
                // Other disconnect reasons, including a missing reason read as an empty string,
                // leave the page open.
                if ("disconnected".equals(extras.getString("com.solrario.android.extra.ONLINE_STATUS"))) {
                	if ("conflict".equals(extras.getString("com.solrario.android.extra.REASON", ""))) {
	                    finish();
                	}
                }
            }
        }
    }	
}
