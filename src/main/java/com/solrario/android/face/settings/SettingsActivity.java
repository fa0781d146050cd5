/*
 * Builds the settings screen as a ListView of pre-inflated rows with spacer rows between them.
 * Taps are routed by list position: to the personal, language and about screens, to a notification
 * switch kept in shared preferences, or to a feedback mail chooser. onCreate builds the view and
 * then registers a receiver for XMPP state broadcasts, and onDestroy unregisters it; the receiver
 * closes the screen on a disconnect whose reason is "conflict". The language screen is started for
 * a result, so a language change also closes this screen and passes RESULT_RESTART_ACTIVITY back.
 */
package com.solrario.android.face.settings;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.solrario.android.Manifest;
import com.solrario.android.R;
import com.solrario.android.SolrarioManager;
import com.solrario.android.adapter.SettingsViewAdapter;
import com.solrario.android.utility.Utilities;

import java.util.ArrayList;

public class SettingsActivity extends SherlockFragmentActivity {

	/**
	 * Request code that onActivityResult matches to recognise the reply from
	 * LanguageSettingActivity.
	 */
	private final int REQUEST_LANGUAGE_SETTING_ACTIVITY = 2561;

	/**
	 * List positions of the tappable rows, counting the spacer rows that initView adds between
	 * them: 0 spacer, 1 personal, 2 spacer, 3 notification, 4 spacer, 5 language, 6 spacer, 7
	 * feedback, 8 thin spacer, 9 about. Adding or removing any row in initView shifts these
	 * positions, and the constants must be changed to match.
	 */
	private final int MENU_ITEM_INDEX_PERSONAL = 1;
	private final int MENU_ITEM_INDEX_NOTIFICATION = 3;
	private final int MENU_ITEM_INDEX_LANGUAGE = 5;
	private final int MENU_ITEM_INDEX_FEEDBACK = 7;
	private final int MENU_ITEM_INDEX_ABOUT = 9;

	/**
	 * Created with the activity so that the same instance is registered in onCreate and
	 * unregistered in onDestroy.
	 */
	private XMPPBroadcastReceiver mXMPPBroadcastReceiver = new XMPPBroadcastReceiver();

	private ListView mListView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		initView();

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.solrario.android.action.XMPP_STATE");
		// Because the C2D_MESSAGE permission is passed, only senders holding it can deliver to
		// this receiver; the null handler runs onReceive on the main thread.
		registerReceiver(mXMPPBroadcastReceiver, filter, Manifest.permission.C2D_MESSAGE, null);
	}

	@Override
	protected void onDestroy() {

		// Balances the registration made in onCreate; a receiver left registered past onDestroy
		// would leak the activity.
		unregisterReceiver(mXMPPBroadcastReceiver);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only RESULT_RESTART_ACTIVITY from the language screen is acted on. Any other result
		// leaves this screen open.
		if (requestCode != REQUEST_LANGUAGE_SETTING_ACTIVITY || SolrarioManager.RESULT_RESTART_ACTIVITY != resultCode) {
			return;
		}

		// Language was updated: pass the result on and close
		setResult(SolrarioManager.RESULT_RESTART_ACTIVITY);
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				// The transition override must come right after finish to apply to this exit; the
				// right-side fades mirror the left-side fades used when sub-screens open.
				overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
				return true;
			default:
				return false;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
			// Back is consumed here, not passed to super, so it gets the same right-fade exit as
			// the home button; every other key falls through to the default handling.
			case KeyEvent.KEYCODE_BACK:
				finish();
				overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
				return true;
			default:
				return super.onKeyDown(keyCode, event);
		}
	}

	private void initView() {

		// Update the locale to current one
		DisplayMetrics metrics = new DisplayMetrics();
		// Display metrics are read from the window's display and passed to the locale setup, which
		// runs before setTitle and setContentView, the first resource lookups in this method.
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Utilities.initLanguage(this.getApplicationContext(), metrics);
		// Update the locale to current one

		setTitle(R.string.settings_title);
		setContentView(R.layout.settings);

		ArrayList<View> data = new ArrayList<View>();
		View view = null;
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// mListView is still null here, so inflate has no parent and returns the inflated row
		// itself, ready to hand to the adapter.
		view = layoutInflater.inflate(R.layout.common_list_setting_interval_40, mListView);
		View interval40 = view;
		view = layoutInflater.inflate(R.layout.common_list_setting_interval_1, mListView);
		View interval1 = view;
		// interval40 fills each gap between groups; interval1 is used only once, between Feedback
		// and About.
		data.add(interval40);

		// Personal
		view = layoutInflater.inflate(R.layout.common_list_single_row_item, mListView);
		((TextView) view.findViewById(R.id.item)).setText(R.string.settings_personal);
		// The go marker appears on rows that open another screen; the notification row shows its
		// switch instead.
		view.findViewById(R.id.go).setVisibility(View.VISIBLE);
		View personal = view;
		data.add(personal);
		// Personal

		data.add(interval40);

		// Notification
		view = layoutInflater.inflate(R.layout.common_list_single_row_item, mListView);
		((TextView) view.findViewById(R.id.item)).setText(R.string.settings_notification);
		view.findViewById(R.id.switch_button).setVisibility(View.VISIBLE);

		// The stored value is set on the switch before the listener is attached, so restoring the
		// state does not write it back to preferences.
		boolean isNotification = Utilities.getBooleanFromSharedPreferences(getApplicationContext(), "APP_SETTINGS",
				"notification");
		((Switch) view.findViewById(R.id.switch_button)).setChecked(isNotification);

		((Switch) view.findViewById(R.id.switch_button))
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				// Every toggle, whether by touch or through a row tap, is written straight to the
				// notification key in APP_SETTINGS.
				Utilities.setValueToSharedPreferences(getApplicationContext(), "APP_SETTINGS", "notification",
						isChecked);
			}
		});
		View notification = view;
		data.add(notification);

		// Notification

		data.add(interval40);

		// Language
		view = layoutInflater.inflate(R.layout.common_list_single_row_item, mListView);
		((TextView) view.findViewById(R.id.item)).setText(R.string.settings_language);
		view.findViewById(R.id.go).setVisibility(View.VISIBLE);
		View language = view;
		data.add(language);
		// Language

		data.add(interval40);

		// Feedback
		view = layoutInflater.inflate(R.layout.common_list_single_row_item, mListView);
		((TextView) view.findViewById(R.id.item)).setText(R.string.settings_feedback);
		view.findViewById(R.id.go).setVisibility(View.VISIBLE);
		View feedback = view;
		data.add(feedback);
		// Feedback

		data.add(interval1);

		// About
		view = layoutInflater.inflate(R.layout.common_list_single_row_item, mListView);
		((TextView) view.findViewById(R.id.item)).setText(R.string.settings_about);
		view.findViewById(R.id.go).setVisibility(View.VISIBLE);
		View about = view;
		data.add(about);
		// About

		SettingsViewAdapter view_adapter = new SettingsViewAdapter(data);
		mListView = (ListView) findViewById(R.id.list);
		mListView.setAdapter(view_adapter);
		// A zero divider height leaves the spacer rows as the only gaps between items.
		mListView.setDividerHeight(0);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// position is the index into data; spacer positions 0, 2, 4, 6 and 8 match no case
				// and do nothing. For example, the fourth row gives position 3, the notification
				// row.
				switch (position) {
					case MENU_ITEM_INDEX_PERSONAL:
						Intent intent = new Intent(SettingsActivity.this, PersonalSettingsActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
						break;
					case MENU_ITEM_INDEX_NOTIFICATION:
						// A tap anywhere on the notification row clicks its switch, which toggles
						// it and fires the listener that saves the value.
						view.findViewById(R.id.switch_button).performClick();
						break;
					case MENU_ITEM_INDEX_LANGUAGE:
						Intent languageSettingIntent = new Intent(SettingsActivity.this,
								LanguageSettingActivity.class);
						// Started for a result so that a language change (RESULT_RESTART_ACTIVITY) also
						// closes this screen.
						startActivityForResult(languageSettingIntent, REQUEST_LANGUAGE_SETTING_ACTIVITY);
						overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
						break;
					case MENU_ITEM_INDEX_FEEDBACK:
						sendEmail(getString(R.string.settings_feedback_subject),
								getString(R.string.settings_feedback_default_content));
						break;
					case MENU_ITEM_INDEX_ABOUT:
						Intent aboutIntent = new Intent(SettingsActivity.this, AboutActivity.class);
						startActivity(aboutIntent);
						overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
						break;
				}
			}
		});

		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_bg));
		// Home-as-up makes the action bar home button deliver android.R.id.home to
		// onOptionsItemSelected.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
	}

	private void sendEmail(String subject, String content) {

		// The recipient depends on the language of the resource configuration's locale: "ru" and
		// "ko" each get their own address, and any other language gets the default one.
		String language = this.getResources().getConfiguration().locale.getLanguage();
		// Only mail apps answer ACTION_SENDTO with a mailto URI; the subject and body go in as the
		// standard extras.
		Intent intent = new Intent(Intent.ACTION_SENDTO);

		if ("ru".equals(language)) {

			intent.setData(Uri.parse("mailto:service@partner-ru.example"));
		} else if ("ko".equals(language)) {

			intent.setData(Uri.parse("mailto:contact@partner-kr.example"));
		} else {

			intent.setData(Uri.parse("mailto:feedback@company.example"));
		}

		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, content);

		try {

			// A chooser is shown each time; when no app can handle the intent,
			// ActivityNotFoundException is caught and a short toast is shown instead.
			startActivity(Intent.createChooser(intent, getString(R.string.common_chooser_send_mail_title)));
		} catch (ActivityNotFoundException ex) {

			Toast.makeText(getApplicationContext(), getString(R.string.common_no_mail_client), Toast.LENGTH_SHORT)
					.show();
		}
	}

	private class XMPPBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			Bundle extra = intent.getExtras();

			// The screen closes only when all three match: the XMPP state action, an online status
			// of "disconnected", and a reason of "conflict". A missing reason defaults to "" and
			// so does not match.
			if ("com.solrario.android.action.XMPP_STATE".equals(action)
					&& "disconnected".equals(extra.getString("com.solrario.android.extra.ONLINE_STATUS"))
					&& "conflict".equals(extra.getString("com.solrario.android.extra.REASON", "")))
				finish();
		}
	}
}
