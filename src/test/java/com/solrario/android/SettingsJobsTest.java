/*
 * Walks the personal settings and the Settings screen with a stored account and a second account,
 * BOB, whose received messages show each profile update. Private helpers open the screens:
 * personalSettings goes from Home through the drawer header, settingsFromHome clicks the drawer's
 * second row, and row clicks a list row by position and pumps the phone. Photo flows stay inside
 * the test: external gives the last intent the app sent to another app, and answer returns a
 * result to the top activity as that app would. The phone field is reassigned on restart, and
 * every helper reads that field, so they act on the current phone.
 */
package com.solrario.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.solrario.android.face.HomeActivity;
import com.solrario.android.face.WelcomeActivity;
import com.solrario.android.face.register.RegisterActivity;
import com.solrario.android.face.register.RegisterPasscodeActivity;
import com.solrario.android.face.settings.AboutActivity;
import com.solrario.android.face.settings.DisplayNameActivity;
import com.solrario.android.face.settings.LanguageSettingActivity;
import com.solrario.android.face.settings.PersonalChangePasswordActivity;
import com.solrario.android.face.settings.PersonalSettingsActivity;
import com.solrario.android.face.settings.SettingsActivity;
import com.solrario.android.service.AccountService;
import com.solrario.android.utility.WebviewActivity;
import com.solrario.stubs.server.StubServer;
import com.solrario.stubs.start.Phone;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;

/**
 * Personal settings from the Home drawer's personal area (photo, number, name, password) and the drawer's
 * Settings (notifications, language, feedback, about).
 */
public class SettingsJobsTest extends AppTest {
	/**
	 * Set by each test through home() or a restart and read by the helpers below.
	 */
	private Phone phone;

	@Before
	public void accounts() {
		storedAccount();
		bob();
	}

	/** Home with the account's name in, then the drawer's personal area. */
	private void personalSettings() {
		phone = home();
		// Waits for the account's display name to be loaded, so the personal screen opens showing
		// Alice.
		assertTrue(phone.until(() -> "Alice".equals(AccountService.getDisplayName(app)), WAIT));
		phone.click(R.id.header);
		assertNotNull(phone.waitFor(PersonalSettingsActivity.class, WAIT));
	}

	/** The drawer's Settings row on the Home that is (or comes) on screen; returns that Home. */
	private Activity settingsFromHome() {
		Activity home = phone.waitFor(HomeActivity.class, WAIT);
		// Position 1 of the drawer list is Settings; Home is returned so language changes can tell
		// a new Home from this one.
		row(home.findViewById(R.id.drawer).findViewById(R.id.list), 1);
		assertNotNull(phone.waitFor(SettingsActivity.class, WAIT));
		return home;
	}

	private void row(int position) {
		row(phone.view(R.id.list), position);
	}

	private void row(ListView list, int position) {
		// The clicked view is a row freshly made by the adapter for that position, and the id
		// passed equals the position.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		phone.pump();
	}

	private boolean shows(String text) {
		return phone.until(() -> phone.texts().contains(text), WAIT);
	}

	private boolean profileUpdateReachedBob(int count) {
		// The count is cumulative over a test: a second update waits for 2 messages, not for a new
		// one.
		return phone.until(() -> StubServer.received(BOB).stream().filter(m -> "*profile-update".equals(m.text())).count() >= count, WAIT);
	}

	private boolean showsDefaultPhoto() {
		ImageView picture = phone.view(R.id.picture);
		// A photo decoded from server bytes is not made from that resource, so it reads as not
		// default.
		return shadowOf(picture.getDrawable()).getCreatedFromResId() == R.drawable.dficon_user;
	}

	/** The intent the app last sent to another app. */
	private Intent external() {
		return phone.external.get(phone.external.size() - 1);
	}

	/** Answers the other app's intent as that app would, through the activity's onActivityResult. */
	private void answer(Intent request, int result, Intent data) {
		// Robolectric looks up the request code the activity used when it started this intent for
		// a result, so only intents started that way can be answered.
		shadowOf(phone.top()).receiveResult(request, result, data);
		phone.pump();
	}

	@Test
	public void personalSettingsShowNumberNameAndPhoto() throws IOException {
		// Set before the screen opens, so the picture must come from the server and not the
		// default icon.
		StubServer.account(ME).photo = jpeg();
		personalSettings();
		assertTrue(phone.texts().contains("+886 912345678"));
		assertTrue(phone.texts().contains("Alice"));
		assertFalse(showsDefaultPhoto());
	}

	@Test
	public void changePhotoAndGoBackToDefault() throws IOException {
		personalSettings();
		assertTrue(showsDefaultPhoto());
		// Stands in for the crop app's output, handed back in the data extra.
		Bitmap cropped = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888);

		row(0);
		tap(phone, R.string.take_photo);
		Intent camera = external();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		byte[] shot = jpeg();
		// The camera writes to the EXTRA_OUTPUT uri the app chose, so the shot goes there before
		// RESULT_OK is answered with no data.
		try (OutputStream out = app.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			out.write(shot);
		}
		answer(camera, Activity.RESULT_OK, null);
		Intent crop = external();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop request must point at a file holding exactly the bytes written.
		assertArrayEquals(shot, Files.readAllBytes(new File(crop.getData().getPath()).toPath()));
		// Uploading the cropped bitmap must set the account photo and send BOB his first profile
		// update.
		answer(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		assertTrue(phone.until(() -> StubServer.account(ME).photo != null, WAIT));
		assertTrue(profileUpdateReachedBob(1));
		assertTrue(phone.until(() -> !showsDefaultPhoto(), WAIT));

		// picked from the gallery, then the crop is given up: nothing changes
		row(0);
		tap(phone, R.string.pick_photo);
		Intent chooser = external();
		// The gallery request is wrapped in a chooser, so GET_CONTENT is the action of the inner
		// EXTRA_INTENT.
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		answer(chooser, Activity.RESULT_OK, new Intent().setData(picked));
		// The picked uri goes on unchanged as the data of a crop request.
		assertEquals(picked, external().getData());
		answer(external(), Activity.RESULT_CANCELED, null);

		row(0);
		tap(phone, R.string.common_use_default);
		// Use default clears the server photo and sends a second update, hence the count of 2.
		assertTrue(phone.until(() -> StubServer.account(ME).photo == null, WAIT));
		assertTrue(profileUpdateReachedBob(2));
		assertTrue(phone.until(this::showsDefaultPhoto, WAIT));

		row(0);
		// Asking for the default again, when it already is the default, gives a dialog instead.
		tap(phone, R.string.common_use_default);
		assertTrue(shows(app.getString(R.string.settings_picture_cannot_set_already_default_dialog_desc)));
	}

	@Test
	public void changeAccountPhoneNumber() {
		personalSettings();
		row(1);
		assertNotNull(phone.waitFor(RegisterActivity.class, WAIT));
		type(phone, R.id.cellphone, "987654321");
		phone.click(R.id.register_button);
		// 987654321 belongs to another account: the dialog text is the full number followed by the
		// occupied message, and left dismisses it.
		assertTrue(shows("+886 987654321 " + app.getString(R.string.settings_change_account_occupied_dialog_text)));
		phone.click(R.id.left);

		type(phone, R.id.cellphone, "955555555");
		phone.click(R.id.register_button);
		// For a free number a dialog comes up, and its right button leads to the passcode screen.
		assertTrue(phone.until(() -> phone.dialog() != null, WAIT));
		phone.click(R.id.right);
		assertNotNull(phone.waitFor(RegisterPasscodeActivity.class, WAIT));
		// The stub server hands out the passcode it holds for this country code and number.
		type(phone, R.id.passcode, StubServer.passcode(CC, "955555555"));
		phone.click(R.id.ok);
		assertTrue(shows(app.getString(R.string.settings_change_account_changed_dialog_title)));
		phone.click(R.id.left);
		assertNotNull(phone.waitFor(PersonalSettingsActivity.class, WAIT));
		assertTrue(shows("+886 955555555"));
		// The server keeps the number without its country code.
		assertEquals("955555555", StubServer.account(ME).phone);
	}

	@Test
	public void changeDisplayName() {
		personalSettings();
		row(2);
		assertNotNull(phone.waitFor(DisplayNameActivity.class, WAIT));
		assertEquals("Alice", ((EditText) phone.view(R.id.displayname_edittext)).getText().toString());
		type(phone, R.id.displayname_edittext, "");
		// An empty name keeps Save disabled.
		assertFalse(((Button) phone.view(R.id.save_button)).isEnabled());
		type(phone, R.id.displayname_edittext, "Alice Lin");
		phone.click(R.id.save_button);
		assertNotNull(phone.waitFor(PersonalSettingsActivity.class, WAIT));
		assertTrue(shows("Alice Lin"));
		// The server holds the name URL-encoded, the space as %20, while the screen shows it
		// plain.
		assertTrue(phone.until(() -> "Alice%20Lin".equals(StubServer.account(ME).name), WAIT));
		assertTrue(profileUpdateReachedBob(1));
	}

	@Test
	public void changePassword() {
		personalSettings();
		row(3);
		assertNotNull(phone.waitFor(PersonalChangePasswordActivity.class, WAIT));
		phone.click(R.id.cancel);
		assertNotNull(phone.waitFor(PersonalSettingsActivity.class, WAIT));
		row(3);
		assertNotNull(phone.waitFor(PersonalChangePasswordActivity.class, WAIT));
		// too short, not confirmed, the same as the old one
		String[][] rejected = {{"abc12", "abc12"}, {"abcdef", "abcdeg"}, {PASSWORD, PASSWORD}};
		int[] errors = {R.string.register_err_password_length_rule, R.string.register_err_password_not_match_confirm,
				R.string.settings_change_pwd_err_ori_new_same};
		// Each round fills all three fields and expects the error at the same index, then moves
		// the phone's clock 10 seconds on.
		for (int i = 0; i < errors.length; i++) {
			type(phone, R.id.original_pwd, PASSWORD);
			type(phone, R.id.new_pwd, rejected[i][0]);
			type(phone, R.id.confirm_new_pwd, rejected[i][1]);
			phone.click(R.id.ok);
			assertTrue(shows(app.getString(errors[i])));
			phone.skip(Duration.ofSeconds(10));
		}
		// No rejected attempt may reach the server.
		assertEquals(PASSWORD, StubServer.account(ME).password);
		type(phone, R.id.original_pwd, PASSWORD);
		type(phone, R.id.new_pwd, "newpass1");
		type(phone, R.id.confirm_new_pwd, "newpass1");
		phone.click(R.id.ok);
		assertTrue(phone.until(() -> phone.dialog() != null, WAIT));
		assertTrue(phone.texts().contains(app.getString(R.string.settings_change_pwd_confirm_dialog_text)));
		phone.click(R.id.left);
		assertNotNull(phone.waitFor(PersonalSettingsActivity.class, WAIT));
		// Saved on the server once the confirmation is closed; the restart must then still reach
		// Home rather than sign-in.
		assertEquals("newpass1", StubServer.account(ME).password);
		phone = phone.restart();
		assertNotNull(phone.waitFor(HomeActivity.class, WAIT));
	}

	@Test
	public void turnMessageNotificationsOffAndOn() {
		phone = home();
		// Row 3 toggles notifications: after the click the row shows the switch off in the first
		// pass and on in the second, and after each restart the server holds that same state.
		for (String state : new String[] {"off", "on"}) {
			settingsFromHome();
			row(3);
			ListView list = phone.view(R.id.list);
			// getView with no recycled view builds the row from current state, so the switch shows
			// the effect of the click.
			Switch notifications = list.getAdapter().getView(3, null, list).findViewById(R.id.switch_button);
			assertEquals("on".equals(state), notifications.isChecked());
			phone = phone.restart();
			assertTrue(phone.until(() -> state.equals(StubServer.account(ME).notify), WAIT));
		}
	}

	/** From Settings, picks the language at that row; returns the Home that comes back. */
	private Activity language(int position, Activity home) {
		row(5);
		assertNotNull(phone.waitFor(LanguageSettingActivity.class, WAIT));
		row(position);
		// A language change gives a new Home; comparing with the old one waits for it instead of
		// stopping at the Home already there.
		assertTrue(phone.until(() -> phone.top() instanceof HomeActivity && phone.top() != home, WAIT));
		return phone.top();
	}

	@Test
	public void changeLanguage() {
		phone = home();
		// Row 5 of the language list must be Russian, as the locale check shows.
		Activity home = language(5, settingsFromHome());
		Locale russian = new Locale("ru", "RU");
		assertEquals(russian, home.getResources().getConfiguration().locale);
		settingsFromHome();
		// The locale holds on a Settings screen opened afterwards, whose text is Russian too.
		assertEquals(russian, phone.top().getResources().getConfiguration().locale);
		assertTrue(phone.texts().contains("Личные настройки"));
		// Japanese: the drawer holds Settings and Sign out, and its second row signs out
		ListView drawer = language(2, home).findViewById(R.id.drawer).findViewById(R.id.list);
		assertEquals(2, drawer.getAdapter().getCount());
		assertEquals("ログアウト", ((TextView) drawer.getAdapter().getView(1, null, drawer).findViewById(R.id.title)).getText().toString());
		row(drawer, 1);
		assertTrue(shows("このアカウントからログアウトしますか？"));
		// right confirms signing out, which must end on the Welcome screen.
		phone.click(R.id.right);
		assertNotNull(phone.waitFor(WelcomeActivity.class, WAIT));
	}

	@Test
	public void feedbackOpensMailChooser() {
		phone = home();
		settingsFromHome();
		row(7);
		// The mail intent is the chooser's EXTRA_INTENT; its subject comes from a string resource.
		Intent mail = external().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, external().getAction());
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:feedback@company.example", mail.getDataString());
		assertEquals(app.getString(R.string.settings_feedback_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));

		// With activity checks on, Robolectric fails to start an intent nothing resolves, so the
		// second tap finds no mail app and the app must show a toast.
		shadowOf(app).checkActivities(true);
		row(7);
		assertEquals(app.getString(R.string.common_no_mail_client), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aboutShowsVersionTermsAndPrivacy() {
		phone = home();
		settingsFromHome();
		// Row 9 opens About; its rows 1 and 2 open the terms and privacy pages in the app's web
		// view, titled from string resources.
		row(9);
		assertNotNull(phone.waitFor(AboutActivity.class, WAIT));
		assertTrue(phone.texts().contains("Version 1.0"));
		String[] pages = {"http://www.toycompany.example/M_Service.aspx", "http://www.toycompany.example/M_Privacy.aspx"};
		int[] titles = {R.string.about_term_of_service, R.string.about_privacy_polities};
		for (int i = 0; i < 2; i++) {
			row(i + 1);
			WebviewActivity web = phone.waitFor(WebviewActivity.class, WAIT);
			// Robolectric's WebView shadow records the last URL loaded instead of fetching a page.
			assertEquals(pages[i], shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
			assertEquals(app.getString(titles[i]), web.getActionBar().getTitle());
			phone.back();
			assertNotNull(phone.waitFor(AboutActivity.class, WAIT));
		}
	}
}
