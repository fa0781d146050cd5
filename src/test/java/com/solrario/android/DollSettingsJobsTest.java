/*
 * Robolectric tests that drive the doll's settings screens against a stub server, checking both
 * what the phone shows and what reaches the stub doll. Each test seeds the server (usually through
 * teddy()), reaches DollSettingsActivity from the doll's card on Home with settings(), and then
 * taps rows with open(). Most checks poll with await() until the screen or the stub's fields
 * match. The doll field is the shared state: tests set its values before a screen opens, which
 * shapes what the doll answers, and read them afterwards to see what the app sent. teddy() or
 * another seeding call has to run before settings(), because settings() waits for a card with the
 * given name.
 */
package com.solrario.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solrario.android.face.HomeActivity;
import com.solrario.android.face.settings.DisplayNameActivity;
import com.solrario.android.face.settings.DollGuideActivity;
import com.solrario.android.face.settings.DollOTAActivity;
import com.solrario.android.face.settings.DollSettingsActivity;
import com.solrario.android.face.settings.DollVoiceSettingsActivity;
import com.solrario.android.face.settings.DollWifiSettingsActivity;
import com.solrario.android.service.SolrarioService;
import com.solrario.stubs.server.ChatClient;
import com.solrario.stubs.server.Doll;
import com.solrario.stubs.server.StubServer;
import com.solrario.stubs.start.Phone;

import org.junit.Test;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The doll's settings, opened from its card on Home by its owner or by a family member. */
public class DollSettingsJobsTest extends AppTest {
	/**
	 * Teddy's jid; it appears in group member lists, in messages the doll receives, and in the
	 * saved photo's file name.
	 */
	private static final String DOLL = "toy0011";

	/**
	 * Set by teddy(). A test writes its fields to shape the doll's answers and reads them to check
	 * what the app sent.
	 */
	private Doll doll;

	/** Home, then the settings of the doll on its one card. */
	private Phone settings(String name) {
		return settings(home(), name);
	}

	private Phone settings(Phone phone, String name) {
		// Clicks only once the named card and its status view are on Home; clicking earlier would
		// find no card to open.
		await(phone, () -> phone.texts().contains(name) && phone.view(R.id.status) != null, "doll's card on Home");
		phone.click(R.id.status);
		assertNotNull(phone.waitFor(DollSettingsActivity.class, WAIT));
		return phone;
	}

	/** This phone's account and its doll Teddy. */
	private Doll teddy() {
		// The account is stored first, and then the doll is added with ME as owner, so Home lists
		// it as this phone's doll.
		storedAccount();
		// Assigns the field and returns it, so a test can chain a setting, as in teddy().languages
		// = "en".
		return doll = StubServer.addDoll(DOLL, ME, "Teddy", "AA:BB:CC:00:00:11");
	}

	private Phone ownDoll() {
		teddy();
		return settings("Teddy");
	}

	private static void await(Phone phone, BooleanSupplier condition, String what) {
		// Uses a fixed 15 s limit rather than WAIT; on failure the message names the top activity
		// and its texts, showing where the flow stalled.
		if (!phone.until(condition, 15000)) {
			throw new AssertionError(what + "; on screen: " + phone.top() + " " + phone.texts());
		}
	}

	private String s(int id) {
		// Resolves through the app's resources, so assertions compare against the same text the
		// screens display.
		return app.getString(id);
	}

	/** The row of the settings list that shows that text. */
	private View row(Phone phone, int text) {
		ViewGroup list = phone.top().findViewById(R.id.list);
		// Scans only the list's direct children, which are the rows currently laid out; a row
		// matches when any view inside it shows the text.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (find(list.getChildAt(i), s(text)) != null) return list.getChildAt(i);
		}
		// Fails with the visible texts when no row carries the label, rather than returning null.
		throw new AssertionError("no row " + s(text) + ": " + phone.texts());
	}

	/** Taps that row and waits for the screen it opens. */
	private <T extends Activity> T open(Phone phone, int text, Class<T> screen) {
		row(phone, text).performClick();
		// Pumps the looper so the click's start-activity intent is handled before waitFor looks
		// for the new screen.
		phone.pump();
		T t = phone.waitFor(screen, WAIT);
		assertNotNull(t);
		return t;
	}

	private static boolean isDefaultPhoto(Phone phone) {
		ImageView photo = phone.top().findViewById(R.id.picture);
		// A default photo is one created from the dficon_modo resource; a photo drawn from the
		// doll's image data is not created from that resource, so this returns false.
		return shadowOf(photo.getDrawable()).getCreatedFromResId() == R.drawable.dficon_modo;
	}

	@Test
	public void settingsShowTheDollsNamePhotoVolumeBatteryAndVoice() throws Exception {
		teddy();
		// These values are set before the screen opens, so they are what the doll reports when
		// settings asks.
		doll.photo = jpeg();
		doll.volume = 7;
		doll.battery = 64;
		Phone phone = settings("Teddy");
		SeekBar volume = row(phone, R.string.settings_doll_setting_volume).findViewById(R.id.seekbar);
		ProgressBar battery = row(phone, R.string.settings_doll_setting_battery).findViewById(R.id.progress);
		View voice = row(phone, R.string.settings_doll_setting_voice);
		// Enabled volume, battery at 64 and an enabled voice row together show that each answer
		// has arrived.
		await(phone, () -> volume.isEnabled() && battery.getProgress() == 64 && voice.isEnabled(), "doll's answers shown");
		assertEquals(7, volume.getProgress());
		// The not-obtained placeholder must be gone, meaning no value was left unanswered.
		assertFalse(phone.texts().contains(s(R.string.settings_doll_setting_not_obtained)));
		assertTrue(phone.texts().contains("Teddy"));
		assertFalse(isDefaultPhoto(phone));
	}

	@Test
	public void aDollWithOneLanguageKeepsTheVoiceRowDisabled() throws Exception {
		// With only "en", the voice row must stay disabled because there is no other language to
		// switch to.
		teddy().languages = "en";
		Phone phone = settings("Teddy");
		SeekBar volume = row(phone, R.string.settings_doll_setting_volume).findViewById(R.id.seekbar);
		await(phone, volume::isEnabled, "volume shown");
		// Runs one more second so that a late answer would have had time to enable the row.
		phone.run(1000);
		assertFalse(row(phone, R.string.settings_doll_setting_voice).isEnabled());
		assertTrue(isDefaultPhoto(phone));
	}

	@Test
	public void changingTheVolumeChangesTheDoll() {
		Phone phone = ownDoll();
		SeekBar volume = row(phone, R.string.settings_doll_setting_volume).findViewById(R.id.seekbar);
		await(phone, volume::isEnabled, "volume shown");
		volume.setProgress(9);
		// setProgress alone does not notify the listener, so the test calls its stop-tracking
		// callback, which is where a user's drag would end.
		shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
		await(phone, () -> doll.volume == 9, "doll's volume set");
	}

	@Test
	public void renamingTheDollRenamesItAndItsFamilyGroupForEveryMember() throws Exception {
		teddy();
		bob();
		Phone phone = home();
		// A one-element array lets the polling lambda store the group id that it finds.
		String[] gid = new String[1];
		// Home creates the doll's family group on the server; the poll captures its id.
		await(phone, () -> (gid[0] = dollsGroup()) != null, "the doll's family group made by Home");
		// Bob joins it, his phone sending the group with him in it
		ChatClient bob = StubServer.login(BOB, BOB_PW);
		assertNotNull(bob.await("roster", 10000));
		// Sends the group id, the member list with Bob added, and the name "Teddy".
		bob.send("group", gid[0], ME + "," + BOB + "," + DOLL, "Teddy");
		// Waits until the local database lists Bob, so the rename is made for a group that
		// includes him.
		await(phone, () -> SolrarioService.getDB(app).getGroupByName(gid[0]).getMembers().contains(BOB), "Bob in the group");
		settings(phone, "Teddy");
		open(phone, R.string.settings_doll_setting_name, DisplayNameActivity.class);
		TextView name = phone.view(R.id.displayname_edittext);
		assertEquals("Teddy", name.getText().toString());
		name.setText("Bruno");
		phone.click(R.id.save_button);
		assertNotNull(phone.waitFor(DollSettingsActivity.class, WAIT));
		await(phone, () -> phone.texts().contains("Bruno"), "new name shown");
		// The server group's element 1 holds its name, and element 0 its members; both the doll's
		// vCard name and the group name must change.
		await(phone, () -> "Bruno".equals(doll.name) && "Bruno".equals(StubServer.groups.get(gid[0])[1]), "vCard and group renamed on the server");
		String[] sync;
		// Bob may receive several group syncs, including some with the old name; the loop skips
		// them until element 5 reads "Bruno", and each wait of up to 10 s fails on null.
		do {
			sync = bob.await("group", 10000);
			assertNotNull("Bob got no group sync with the new name", sync);
		} while (sync.length < 6 || !"Bruno".equals(sync[5]));
		// Element 3 carries the group id followed by the members in braces, which shows the rename
		// kept all three members.
		assertEquals(gid[0] + "{" + ME + "," + BOB + "," + DOLL + "}", sync[3]);
	}

	/** The server's group that holds the doll, if any. */
	private static String dollsGroup() {
		synchronized (StubServer.class) {
			// Returns the first group whose member list (element 0) contains the doll's jid, or
			// null when there is none; the stream runs while holding the StubServer class lock.
			return StubServer.groups.entrySet().stream().filter(e -> e.getValue()[0].contains(DOLL)).map(Map.Entry::getKey).findFirst().orElse(null);
		}
	}

	@Test
	public void theDollsNewPhotoIsPickedCroppedSavedAndSent() throws Exception {
		Phone phone = ownDoll();
		assertTrue(isDefaultPhoto(phone));
		phone.click(R.id.picture);
		// Tapping the photo offers choices; picking a photo fires a chooser intent that the phone
		// records in external.
		tap(phone, R.string.pick_photo);
		Intent chooser = phone.external.get(phone.external.size() - 1);
		// The chooser wraps ACTION_GET_CONTENT, so the real picker would be the system's content
		// chooser.
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		Activity settings = phone.top();
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// Feeds a picked image URI back to the settings screen, as if the gallery had returned it.
		shadowOf(settings).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
		phone.pump();
		// The app next starts a crop intent; it must target the same URI that was picked.
		Intent crop = phone.external.get(phone.external.size() - 1);
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(picked, crop.getData());
		Bitmap cropped = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(Color.RED);
		// The crop result carries a 192×192 red bitmap in the "data" extra, which the app must
		// display, save and send.
		shadowOf(settings).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		await(phone, () -> !isDefaultPhoto(phone), "new photo shown");
		await(phone, () -> doll.photo != null, "photo sent as the doll's vCard");
		assertEquals("Teddy", doll.name);
		// The saved file is md_photo_toy0011.jpg in the app's files directory, and it must not be
		// empty.
		assertTrue(app.getFileStreamPath("md_photo_" + DOLL + ".jpg").length() > 0);
	}

	@Test
	public void theDollsVoiceIsChangedOrTheDollsTimeoutShown() {
		Phone phone = ownDoll();
		View voice = row(phone, R.string.settings_doll_setting_voice);
		// Three rounds: the doll answers success, answers with a timeout, or answers nothing at
		// all.
		for (String answer : new String[] {"md5success", "timeout", "none"}) {
			doll.timeout = "timeout".equals(answer);
			// Index 0 is English and index 1 is Chinese. The first round picks 1-current, which
			// sets "zh"; later rounds start at 1, pick English, and fail, so the doll stays "zh".
			int current = "en".equals(doll.voice) ? 0 : 1;
			await(phone, voice::isEnabled, "voice row enabled");
			open(phone, R.string.settings_doll_setting_voice, DollVoiceSettingsActivity.class);
			ListView list = phone.view(R.id.list);
			// The list is enabled and no progress dialog is shown only once the doll has reported
			// its current voice.
			await(phone, () -> list.isEnabled() && phone.dialog() == null, "doll's voice answered");
			assertTrue(phone.texts().containsAll(List.of("English", "中文")));
			assertEquals(current, list.getCheckedItemPosition());
			TextView ok = find(phone, s(R.string.common_ok));
			// OK stays disabled until a language other than the current one is checked.
			assertFalse(ok.isEnabled());
			list.performItemClick(list.getChildAt(1 - current), 1 - current, 1 - current);
			assertTrue(ok.isEnabled());
			if ("none".equals(answer)) {
				doll.jid = "toy-silent"; // the doll answers nothing more
			}
			tap(phone, R.string.common_ok);
			assertTrue(phone.texts().contains(s(R.string.settings_doll_setting_voice_progress_hint)));
			if ("none".equals(answer)) {
				// Moves the clock 61 seconds ahead so the wait for a silent doll lapses and the
				// timeout text appears.
				phone.skip(Duration.ofSeconds(61));
			}
			// Only success shows the exit text; both the timeout round and the silent round expect
			// the timeout description.
			int text = "md5success".equals(answer) ? R.string.settings_doll_setting_voice_exit_desc : R.string.settings_doll_setting_voice_timeout_desc;
			await(phone, () -> phone.texts().contains(s(text)), answer + " shown");
			assertEquals("zh", doll.voice);
			// Closing the result returns to settings, so the next round starts from the same
			// screen.
			phone.click(R.id.right);
			assertNotNull(phone.waitFor(DollSettingsActivity.class, WAIT));
		}
	}

	/** Opens the doll's Wi-Fi screen and waits for its three networks; first SSID expected as given. */
	private ViewGroup wifi(Phone phone, String ssid1) {
		open(phone, R.string.settings_doll_setting_wifisettings, DollWifiSettingsActivity.class);
		ViewGroup networks = phone.view(R.id.indicator_layout);
		// The first SSID field showing the expected name marks the end of loading; until then it
		// may still be empty.
		await(phone, () -> ssid1.equals(field(networks, 0, R.id.wifi_ssid).getText().toString()), "doll's networks loaded");
		return networks;
	}

	private static TextView field(ViewGroup networks, int i, int id) {
		return networks.getChildAt(i).findViewById(id);
	}

	@Test
	public void theDollsWifiNetworksAreLoadedChangedAndAcknowledged() {
		Phone phone = ownDoll();
		// "!" marks an empty slot: slot 2 shows as "" on screen, and the untouched slot 3 is sent
		// back as "!".
		doll.ssids = new String[] {"Home", "!", "!"};
		doll.passwords = new String[] {"pw1", "!", "!"};
		doll.types = new String[] {"3", "0", "0"};
		ViewGroup networks = wifi(phone, "Home");
		assertEquals("pw1", field(networks, 0, R.id.wifi_password).getText().toString());
		assertEquals("", field(networks, 1, R.id.wifi_ssid).getText().toString());
		field(networks, 1, R.id.wifi_ssid).setText("Office");
		field(networks, 1, R.id.wifi_password).setText("pw2");
		phone.click(R.id.ok);
		// The texts are joined because "Office" may sit inside a longer text, such as a
		// confirmation.
		assertTrue(String.join("\n", phone.texts()).contains("Office"));
		phone.click(R.id.right);
		assertNotNull("closed on the doll's acknowledgement", phone.waitFor(DollSettingsActivity.class, WAIT));
		assertArrayEquals(new String[] {"Home", "Office", "!"}, doll.ssids);
		assertArrayEquals(new String[] {"pw1", "pw2", "!"}, doll.passwords);
		// Slot 2 is saved with type "3", the same as slot 1, while the empty slot keeps "0".
		assertArrayEquals(new String[] {"3", "3", "0"}, doll.types);
		// Reopening shows the saved networks again, now with "Office" in slot 2.
		networks = wifi(phone, "Home");
		assertEquals("Office", field(networks, 1, R.id.wifi_ssid).getText().toString());
		assertTrue(phone.view(R.id.ok).isEnabled());
		field(networks, 0, R.id.wifi_ssid).setText("");
		// Clearing the first SSID disables OK, so a first network is required before saving.
		assertFalse(phone.view(R.id.ok).isEnabled());
	}

	@Test
	public void theFirmwareIsCheckedAndUpdatedToSuccess() {
		teddy();
		// Factory "F1" appears as the model "MD2-F1"; the screen must show the doll's 1.0.3 next
		// to the server's 1.0.5.
		doll.factory = "F1";
		StubServer.setFirmware(doll.hw, "1.0.5");
		Phone phone = settings("Teddy");
		open(phone, R.string.settings_doll_setting_version, DollOTAActivity.class);
		TextView button = phone.view(R.id.button);
		await(phone, button::isEnabled, "newer firmware offered");
		assertTrue(phone.texts().containsAll(List.of("MD2-F1", "1.0.3", "1.0.5", s(R.string.doll_ota_update_button_text))));
		// The size line must start with a non-zero digit, may contain commas, and ends with the
		// bytes label.
		assertTrue(phone.texts().stream().anyMatch(t -> t.matches("[1-9][0-9,]* " + s(R.string.common_bytes))));
		phone.click(R.id.button);
		await(phone, () -> find(phone, "English") != null, "language picker");
		tap(phone, "English");
		boolean[] downloading = {false};
		await(phone, () -> {
			// The flag is sticky: progress text may vanish before the success text appears, so
			// each poll ORs in what it sees.
			downloading[0] |= phone.texts().stream().anyMatch(t -> t.startsWith(s(R.string.doll_ota_hint_update_status_progress).trim()));
			return phone.texts().contains(s(R.string.doll_ota_dialog_success_desc));
		}, "update succeeded");
		assertTrue("download progress shown", downloading[0]);
		await(phone, () -> "1.0.5".equals(doll.fw), "doll's firmware 1.0.5");
	}

	@Test
	public void aDollWithOneLanguageIsUpdatedInIt() {
		teddy();
		// With one language, no language picker appears; the update is asked and confirmed
		// directly.
		doll.languages = "en";
		StubServer.setFirmware(doll.hw, "1.0.5");
		Phone phone = settings("Teddy");
		open(phone, R.string.settings_doll_setting_version, DollOTAActivity.class);
		TextView button = phone.view(R.id.button);
		await(phone, button::isEnabled, "newer firmware offered");
		phone.click(R.id.button);
		await(phone, () -> phone.texts().contains(s(R.string.doll_ota_dialog_starting_title)), "update asked");
		phone.click(R.id.right);
		// The command to the doll names its jid and ends with " en", the only language it has.
		await(phone, () -> StubServer.received(DOLL).stream().anyMatch(m -> m.text().startsWith("OTAUPDATE " + DOLL + " ") && m.text().endsWith(" en")), "update in English");
	}

	@Test
	public void theGuideButtonsSwapPictureAndText() {
		Phone phone = ownDoll();
		open(phone, R.string.settings_doll_setting_guide, DollGuideActivity.class);
		// The guide's buttons are disabled during its intro; the first one becoming enabled marks
		// the end.
		await(phone, () -> phone.view(R.id.lh_bt).isEnabled(), "intro over");
		// Each case lists a button, the picture it must show, and the text it must show.
		int[][] cases = {{R.id.lh_bt, R.drawable.ck_doll_family, R.string.setting_doll_info3}, {R.id.rh_bt, R.drawable.ck_doll_play, R.string.setting_doll_info2},
				{R.id.lf_bt, R.drawable.ck_doll_friends, R.string.setting_doll_info4}, {R.id.rf_bt, R.drawable.ck_doll_setting, R.string.setting_doll_info5},
				{R.id.norse_bt, R.drawable.ck_doll_light, R.string.setting_doll_info6}};
		for (int[] c : cases) {
			assertTrue(phone.view(c[0]).isEnabled());
			phone.click(c[0]);
			ImageView bear = phone.view(R.id.bear_image);
			assertEquals(c[1], shadowOf(bear.getDrawable()).getCreatedFromResId());
			assertTrue(phone.texts().contains(s(c[2])));
		}
		phone.click(R.id.back_bt);
		assertNotNull(phone.waitFor(DollSettingsActivity.class, WAIT));
	}

	@Test
	public void theOwnerRemovesTheDoll() {
		teddy();
		StubServer.addDoll("toy0022", BOB, "Bunny", "AA:BB:CC:00:00:22");
		// Teddy and Bunny share a doll group, so removing Teddy must notify toy0022.
		StubServer.setDollGroup(DOLL, DOLL + ",toy0022");
		Phone phone = settings("Teddy");
		tap(phone, R.string.common_remove_doll);
		// The right button confirms the removal dialog.
		phone.click(R.id.right);
		assertNotNull(phone.waitFor(HomeActivity.class, WAIT));
		await(phone, () -> !phone.texts().contains("Teddy"), "doll's card gone from Home");
		// The server clears the doll's owner.
		assertNull(doll.owner);
		// Removal sends the doll a Wi-Fi setting with the prefix shown and deletes its group on
		// the server.
		await(phone, () -> dollsGroup() == null && StubServer.received(DOLL).stream().anyMatch(m -> m.text().startsWith("*remote-setwifisetting#!:*:_W:!")), "doll's Wi-Fi wiped, group gone");
		await(phone, () -> StubServer.received("toy0022").stream().anyMatch(m -> m.text().equals("*dollgroup-del-event jid=" + DOLL + " owner=" + ME)), "Bunny told");
	}

	@Test
	public void aFamilyMemberLeavesTheGroup() {
		storedAccount();
		bob();
		StubServer.addDoll("toy0022", BOB, "Bunny", "AA:BB:CC:00:00:22");
		// Alice is only a member here: Bob owns Bunny, and the family group named Bunny is what
		// her Home shows.
		StubServer.addGroup(FAMILY, MEMBERS, "Bunny");
		Phone phone = settings("Bunny");
		assertTrue(phone.texts().contains("Bunny"));
		// A member is offered leaving the group, never removing the doll.
		assertFalse(phone.texts().contains(s(R.string.common_remove_doll)));
		tap(phone, R.string.common_leave_group);
		phone.click(R.id.right);
		assertNotNull(phone.waitFor(HomeActivity.class, WAIT));
		// After Alice leaves, the server's member list holds only Bob and his doll.
		await(phone, () -> (BOB + ",toy0022").equals(StubServer.groups.get(FAMILY)[0]), "left the group on the server");
		await(phone, () -> !phone.texts().contains("Bunny"), "group's card gone from Home");
	}
}
