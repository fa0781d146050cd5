/*
 * A row's position in the list built from language_setting_items selects a fixed language and
 * country pair. The pair is stored through AccountService, and the country is saved only if the
 * language was saved. While actLock is true, the back key and the home button are consumed and the
 * screen stays open. A receiver registered from onCreate to onDestroy closes the screen when the
 * connection drops with reason "conflict".
 */
package com.solrario.android.face.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.solrario.android.Manifest;
import com.solrario.android.R;
import com.solrario.android.SolrarioManager;
import com.solrario.android.adapter.SettingsAdapter;
import com.solrario.android.model.SettingsItem;
import com.solrario.android.service.AccountService;
import com.solrario.android.utility.Utilities;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Saves the chosen language and country, applies them to this activity's resources, and returns
 * RESULT_RESTART_ACTIVITY to the caller.
 */
public class LanguageSettingActivity extends SherlockFragmentActivity implements AdapterView.OnItemClickListener {
	/**
	 * These positions must match the row order of language_setting_items; a position outside 0 to
	 * 5 leaves key null, and the click is ignored.
	 */
	private final int MENU_ITEM_INDEX_ZH_TW = 0;
	private final int MENU_ITEM_INDEX_ZH_CN = 1;
	private final int MENU_ITEM_INDEX_JA_JP = 2;
	private final int MENU_ITEM_INDEX_EN_US = 3;
	private final int MENU_ITEM_INDEX_KO_KR = 4;
	private final int MENU_ITEM_INDEX_RU_RU = 5;
	/**
	 * When true, onOptionsItemSelected and onKeyDown consume their events without leaving the
	 * screen.
	 */
	private boolean actLock = false ;

	public static final String LANGUAGE_ZH = "zh";
	public static final String COUNTRY_TW = "TW";
	public static final String COUNTRY_CN = "CN";
	public static final String LANGUAGE_JA = "ja";
	public static final String COUNTRY_JP = "JP";
	public static final String LANGUAGE_EN = "en";
	public static final String COUNTRY_US = "US";
	public static final String LANGUAGE_KO = "ko";
	public static final String COUNTRY_KR = "KR";
	public static final String LANGUAGE_RU = "ru";
	public static final String COUNTRY_RU = "RU";

	private XMPPBroadcastReceiver mXMPPBroadcastReceiver = new XMPPBroadcastReceiver() ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Utilities.initLanguage(getApplicationContext(), dm);

		setTitle(R.string.settings_language);
		setContentView(R.layout.settings_list);
		String[] items = getResources()
				.getStringArray(R.array.language_setting_items);
		ArrayList<SettingsItem> settingItems = new ArrayList<SettingsItem>();
		for (String item : items) {
			settingItems.add(new SettingsItem(item));
		}
		SettingsAdapter adapter = new SettingsAdapter(getApplicationContext(),
				settingItems);
		ListView lv = (ListView) findViewById(R.id.list);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.actionbar_bg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		IntentFilter disconnectedFilter = new IntentFilter();
		disconnectedFilter
				.addAction("com.solrario.android.action.XMPP_STATE");
		// The C2D_MESSAGE permission limits which senders can deliver this broadcast; the receiver
		// is unregistered in onDestroy.
		registerReceiver(mXMPPBroadcastReceiver, disconnectedFilter, Manifest.permission.C2D_MESSAGE, null);
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(mXMPPBroadcastReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(actLock) return true ;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
			return true;
		}
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		String key = null, value = null;
		switch (position) {
		case MENU_ITEM_INDEX_ZH_TW:
			key = LANGUAGE_ZH;
			value = COUNTRY_TW;
			break;
		case MENU_ITEM_INDEX_ZH_CN:
			key = LANGUAGE_ZH;
			value = COUNTRY_CN;
			break;
		case MENU_ITEM_INDEX_JA_JP:
			key = LANGUAGE_JA;
			value = COUNTRY_JP;
			break;
		case MENU_ITEM_INDEX_EN_US:
			key = LANGUAGE_EN;
			value = COUNTRY_US;
			break;
		case MENU_ITEM_INDEX_KO_KR:
			key = LANGUAGE_KO;
			value = COUNTRY_KR;
			break;
		case MENU_ITEM_INDEX_RU_RU:
			key = LANGUAGE_RU;
			value = COUNTRY_RU;
			break;
		}
		if (null == key)
			return;
		// If the language save fails, the country is not saved; if either save fails, the screen
		// stays open and no result is set, though a language already saved stays stored.
		boolean isDone = AccountService.setLanguage(this, key);
		if (isDone) {
			isDone &= AccountService.setCountry(this, value);
			if (isDone) {
				// Works on a copy of the current configuration; e.g. position 1 builds
				// Locale("zh", "CN", "") before it is applied with fresh display metrics.
				Configuration config = new Configuration(getResources()
						.getConfiguration());
				config.locale = new Locale(key, value, "");
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				getResources().updateConfiguration(config, dm);
				// The caller sees RESULT_RESTART_ACTIVITY only after both values are saved and the
				// locale has been applied.
				setResult(SolrarioManager.RESULT_RESTART_ACTIVITY);
				finish();
				overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Same lock as onOptionsItemSelected: while actLock is set, every key press is consumed
		// here, not only back.
		if(actLock) return true ;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Closes the screen only when the connection is reported disconnected with reason "conflict";
	 * other states and reasons are ignored.
	 */
	private class XMPPBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle extras = intent.getExtras();
			if ("com.solrario.android.action.XMPP_STATE".equals(action)) {
				String online_status = extras
						.getString("com.solrario.android.extra.ONLINE_STATUS");
				if ("disconnected".equals(online_status)) {
					String reason = extras
							.getString("com.solrario.android.extra.REASON",
									"");
					if ("conflict".equals(reason)) {
						finish();
					}
				}
			}
		}

	}
}
