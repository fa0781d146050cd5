/*
 * Drives the chat screens from Home's doll cards against the stub server and checks what reaches
 * the other side: texts and their read ticks, recorded and scheduled voice, chosen mp3s,
 * audiobooks, received voice, member lists and the firmware prompt. Each test starts on Home,
 * opens a chat through a card button, acts on the screen, then reads back what Bob or the doll
 * received. Helpers find list rows and items by their shown text, simulate touches on the record
 * button and measure the pitch of sent mp3s by decoding them. Voice and mp3 checks depend on
 * tone() and pitch() agreeing on a 440 Hz sine.
 */
package com.solrario.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.solrario.android.face.chat.AudioBookActivity;
import com.solrario.android.face.chat.AudioBookChooserActivity;
import com.solrario.android.face.chat.ChatRoomActivity;
import com.solrario.android.face.chat.DateTimePickerActivity;
import com.solrario.android.face.chat.DollGroupMembersActivity;
import com.solrario.android.face.chat.GroupMembersActivity;
import com.solrario.android.face.chat.MusicChooserActivity;
import com.solrario.android.face.settings.DollOTAActivity;
import com.solrario.stubs.server.StubServer;
import com.solrario.stubs.start.Phone;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.sound.sampled.AudioFormat;

import de.sciss.jump3r.lowlevel.LameEncoder;
import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

/** The chat jobs, from Home's cards. */
public class ChatJobsTest extends AppTest {
	@Before
	public void dollsAndFamily() {
		// Builds the family setup first, so both dolls and the family group exist before the
		// function list is set on Teddy's stub entry.
		family();
		StubServer.doll("toy0011").functions = "001,002,003,004";
	}

	@Test
	public void textsToAFriendAndAFamilyGroup() throws Exception {
		// Bob writes to Alice alone: a notification, which opens his chat, where the text shows and is read
		Phone phone = HomeJobsTest.homeWith(Phone.start(), "Bunny");
		// A one-to-one text has an empty groupid; the content is URL-encoded, so %20 shows as a
		// space in the bubble and the notification.
		StubServer.send(BOB, ME, "*text-event fromwho=" + BOB + " groupid= sid=sid_" + BOB + "_1 content=Hi%20Alice");
		assertTrue(phone.until(() -> notifications().size() == 1, WAIT));
		assertEquals("Bob: Hi Alice", String.valueOf(notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT)));
		notifications().get(0).contentIntent.send();
		phone.pump();
		assertNotNull(phone.waitFor(ChatRoomActivity.class, WAIT));
		assertTrue(phone.until(() -> bubble(phone, "Hi Alice") != null, WAIT));
		// Opening the chat makes the app send Bob a read event for that sid; with an empty prefix
		// last() returns the very last message Bob got.
		assertTrue(phone.until(() -> last(BOB, "").equals("*message-event event=read sid=sid_" + BOB + "_1"), WAIT));
		// Reading the message in its chat also clears its notification.
		assertTrue(notifications().isEmpty());
		send(phone, "Hello Bob", "");
		assertEquals(app.getString(R.string.chat_right_item_read), ((TextView) bubble(phone, "Hello Bob").findViewById(R.id.read)).getText().toString());

		// Bob writes to his family group while Alice is on Home: the card's badge; she answers there
		phone.back();
		// A group text names the group id followed by its member list in braces; the same string
		// is passed as the group when answering there.
		StubServer.send(BOB, ME, "*text-event fromwho=" + BOB + " groupid=" + FAMILY + "{" + MEMBERS + "} sid=sid_" + BOB + "_2 content=Hi%20family");
		assertTrue(phone.until(() -> "1".equals(((TextView) HomeJobsTest.card(phone.top(), "Bunny").findViewById(R.id.family_unread_quantity)).getText().toString()), WAIT));
		HomeJobsTest.card(phone.top(), "Bunny").findViewById(R.id.family_btn).performClick();
		phone.pump();
		assertTrue(phone.until(() -> bubble(phone, "Hi family") != null, WAIT));
		send(phone, "Hello family", FAMILY + "{" + MEMBERS + "}");
		// The group bubble counts its readers; after Bob's read event it shows the read-by label
		// followed by 1.
		assertEquals(app.getString(R.string.msg_status_read_by) + 1, ((TextView) bubble(phone, "Hello family").findViewById(R.id.read)).getText().toString());
		phone.back();
		assertTrue(phone.until(() -> HomeJobsTest.card(phone.top(), "Bunny").findViewById(R.id.family_unread).getVisibility() == View.GONE, WAIT));
	}

	/** Types and sends a text in the chat on screen: Bob's app gets it, the server's echo ticks it delivered (its time shows), then Bob reads it. */
	void send(Phone phone, String text, String group) {
		((EditText) phone.view(R.id.input)).setText(text);
		phone.click(R.id.submit);
		// Waits for the app's text to reach Bob with this phone as sender, the given groupid and a
		// sid made from this phone's jid.
		assertTrue(phone.until(() -> last(BOB, "*text-event").startsWith("*text-event fromwho=" + ME + " groupid=" + group + " sid=sid_" + ME + "_"), WAIT));
		assertTrue(last(BOB, "*text-event").endsWith(" content=" + Uri.encode(text)));
		assertTrue(phone.until(() -> shown(bubble(phone, text), R.id.time), WAIT));
		assertFalse(shown(bubble(phone, text), R.id.read));
		// Token 3 of the space-split message is the sid field, even for a one-to-one text, since
		// an empty "groupid=" is still its own token: "*text-event fromwho=A groupid= sid=sid_A_7
		// content=x" gives "sid=sid_A_7", and the read event carries sid_A_7.
		StubServer.send(BOB, ME, "*message-event event=read sid=" + last(BOB, "*text-event").split(" ")[3].substring("sid=".length()));
		assertTrue(phone.until(() -> shown(bubble(phone, text), R.id.read), WAIT));
	}

	@Test
	public void recordsAndSendsVoice() throws Exception {
		Phone phone = chat("Teddy", R.id.family_btn);
		phone.click(R.id.btnVoice);
		phone.click(R.id.play_helper);
		tap(phone, R.string.msg_voice_led);
		phone.click(R.id.voice_changer);
		tap(phone, R.string.msg_voice_change_cute);
		// A two-second hold released on the button sends the recording.
		hold(phone, 2000, true);
		// the doll gets an mp3 named with the play mode (#send#notify#play#), in the cute (higher) voice
		assertTrue(phone.until(() -> last("toy0011", "file recordto_").contains("#0#1#1#"), WAIT));
		// The doll's copy must measure 660 Hz within 30 Hz; the normal voice later measures 440
		// Hz.
		assertEquals(660, pitch(last("toy0011", "file ")), 30);
		// uploaded (its time shows), then read by the doll
		assertTrue(phone.until(() -> shown(row(phone, 0), R.id.time) && shown(row(phone, 0), R.id.read), WAIT));

		// too short, and slid off the button: nothing is sent
		String sent = last("toy0011", "file ");
		// Each later hold starts after a pause, and both holds below leave the last file message
		// unchanged.
		phone.run(1000);
		hold(phone, 500, true);
		assertEquals(app.getString(R.string.msg_voice_hint_too_short), hint(phone));
		phone.run(1000);
		hold(phone, 1500, false);
		assertEquals(app.getString(R.string.msg_voice_hint_cancelled), hint(phone));
		// Gives any upload from the two short or cancelled holds time to happen before checking
		// that none did.
		phone.run(3000);
		assertEquals(sent, last("toy0011", "file "));

		// scheduled, in the normal voice: not before now today, then tomorrow, in a zone keeping daylight saving then
		TimeZone zone = TimeZone.getDefault();
		Date next = new Date(System.currentTimeMillis() + 86400000L);
		// Picks a zone that is in daylight saving time tomorrow, one northern and one southern, so
		// the conversion of the scheduled time to UTC crosses a summer offset in either season.
		TimeZone.setDefault(TimeZone.getTimeZone(TimeZone.getTimeZone("Europe/Berlin").inDaylightTime(next) ? "Europe/Berlin" : "Australia/Sydney"));
		try {
			phone.click(R.id.play_helper);
			tap(phone, R.string.msg_voice_schedule);
			phone.click(R.id.voice_changer);
			tap(phone, R.string.msg_voice_change_normal);
			hold(phone, 1500, true);
			assertNotNull(phone.waitFor(DateTimePickerActivity.class, WAIT));
			TimePicker time = phone.view(R.id.time_picker); // 0:00 today, whatever the time now
			time.setHour(0);
			// Moving the minute away and back makes the picker register a change even when it
			// already showed 0.
			time.setMinute(1);
			time.setMinute(0);
			tap(phone, R.string.common_ok);
			// 0:00 today is before now, so OK leaves the picker open.
			assertTrue(phone.top() instanceof DateTimePickerActivity);
			NumberPicker date = phone.view(R.id.date_picker); // a day on
			// One key step down moves the date picker a day on, to tomorrow.
			date.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
			HomeJobsTest.draw(phone, 1000);
			tap(phone, R.string.common_ok);
			assertTrue(phone.top() instanceof ChatRoomActivity);
			Calendar tomorrow = Calendar.getInstance();
			tomorrow.add(Calendar.DATE, 1);
			tomorrow.set(Calendar.HOUR_OF_DAY, 0);
			tomorrow.set(Calendar.MINUTE, 0);
			SimpleDateFormat format = new SimpleDateFormat("yy#M#d#H#m#");
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			// Expected is tomorrow's local midnight written in UTC; in a zone at UTC+2 a midnight
			// on the 15th becomes "#14#22#0#" at the end, the day before at 22:00.
			String utc = format.format(tomorrow.getTime());
			assertTrue(phone.until(() -> last("toy0011", "file ").contains("#0#0#2#" + utc), WAIT));
		} finally {
			// Restores the default zone so later tests compute times in their usual zone.
			TimeZone.setDefault(zone);
		}
		assertEquals(440, pitch(last("toy0011", "file ")), 30);
	}

	@Test
	public void sendsAnMp3() throws Exception {
		File music = new File(Environment.getExternalStorageDirectory(), "Music");
		music.mkdirs();
		// Puts a one-second tone mp3 into the shared music folder for the chooser to list.
		Files.write(new File(music, "Song.mp3").toPath(), tone());
		Phone phone = chat("Teddy", R.id.family_btn);
		phone.click(R.id.btnMusic);
		assertNotNull(phone.waitFor(MusicChooserActivity.class, WAIT));
		assertTrue(phone.until(() -> item(phone, "Music") != null, WAIT));
		choose(phone, "Music");
		item(phone, "Song.mp3").findViewById(R.id.play_pause).performClick();
		assertEquals(R.drawable.music_stop, shadowOf(((ImageView) item(phone, "Song.mp3").findViewById(R.id.play_pause)).getDrawable()).getCreatedFromResId());
		// Submitting with nothing chosen shows a toast and stays in the chooser.
		tap(phone, R.string.file_chooser_menu_title_submit);
		assertEquals(app.getString(R.string.file_chooser_no_item_select_error_message), ShadowToast.getTextOfLatestToast());
		assertTrue(phone.top() instanceof MusicChooserActivity);
		choose(phone, "Song.mp3");
		phone.click(R.id.play_helper);
		tap(phone, R.string.msg_mp3_led);
		tap(phone, R.string.file_chooser_menu_title_submit);
		// re-encoded and sent: the doll gets the tone, named with the play mode (#send#notify#play#)
		assertNotNull(phone.waitFor(ChatRoomActivity.class, WAIT));
		// The sent file's name begins with this phone's jid and carries the mp3 play mode.
		assertTrue(phone.until(() -> last("toy0011", "file " + ME + "_").contains("#1#1#1#"), WAIT));
		// Re-encoding keeps the tone's pitch, so 440 Hz within 30 Hz.
		assertEquals(440, pitch(last("toy0011", "file ")), 30);
		assertTrue(phone.until(() -> shown(row(phone, 0), R.id.time), WAIT));
	}

	@Test
	public void sendsAnAudiobook() throws Exception {
		Phone phone = chat("Teddy", R.id.family_btn);
		phone.click(R.id.btnAudiobook);
		assertNotNull(phone.waitFor(AudioBookActivity.class, WAIT));
		tap(phone, "Cloud audiobooks");
		assertTrue(phone.until(() -> item(phone, "童話故事") != null, WAIT));
		choose(phone, "童話故事");
		assertNotNull(phone.waitFor(AudioBookChooserActivity.class, WAIT));
		assertTrue(phone.until(() -> item(phone, "第二集") != null, WAIT));
		// the next album, by a swipe, and its track
		View albums = phone.view(R.id.h_list);
		assertTrue(phone.until(() -> find(albums, "小紅帽") != null, WAIT));
		long t = SystemClock.uptimeMillis();
		// A left swipe on the album strip, from x 200 to x 60 within 100 ms, brings the next album
		// into view.
		albums.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 50, 0));
		albums.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 60, 50, 0));
		assertTrue(phone.until(() -> item(phone, "小紅帽") != null, WAIT));
		choose(phone, "小紅帽");
		tap(phone, R.string.file_chooser_menu_title_submit);
		// the doll is told to play it; the chat shows the album bubble with the album's picture
		assertNotNull(phone.waitFor(ChatRoomActivity.class, WAIT));
		assertTrue(phone.until(() -> last("toy0011", "*remote").startsWith("*remote-audiobook chat-server.example:9090 files/store/1003.mp3 sid_" + ME + "_"), WAIT));
		// The album bubble's text is the title followed by a space; it passes once its picture is
		// no longer the placeholder.
		assertTrue(phone.until(() -> album(bubble(phone, "小紅帽 ")) != R.drawable.dialog_iconsong, WAIT));

		// found by a search instead
		phone.click(R.id.btnAudiobook);
		assertNotNull(phone.waitFor(AudioBookActivity.class, WAIT));
		// Focuses the search view's inner text field, found by its framework id, before the query
		// is set and submitted.
		phone.view(R.id.search).findViewById(app.getResources().getIdentifier("android:id/search_src_text", null, null)).requestFocus();
		phone.run(500);
		((SearchView) phone.view(R.id.search)).setQuery("星", true);
		assertTrue(phone.until(() -> item(phone, "小星星") != null, WAIT));
		choose(phone, "小星星");
		tap(phone, R.string.file_chooser_menu_title_submit);
		assertNotNull(phone.waitFor(ChatRoomActivity.class, WAIT));
		// The regex accepts any port and path prefix before the stored file.
		assertTrue(phone.until(() -> last("toy0011", "*remote").matches("\\*remote-audiobook chat-server.example \\S+/files/store/2001.mp3 sid_\\S+"), WAIT));
		assertTrue(phone.until(() -> album(bubble(phone, "小星星 ")) != R.drawable.dialog_iconsong, WAIT));
	}

	@Test
	public void playsAndDeletesAReceivedVoice() {
		Phone phone = HomeJobsTest.homeWith(Phone.start(), "Bunny");
		// Bob sends a recorded voice file to the family group; its name holds a timestamp and
		// play-mode fields.
		StubServer.sendFile(BOB, FAMILY + "{" + MEMBERS + "}", "recordto_24-5-1-3_10-20-30#0#0#0#0#0#0#0#0#0#1#0#.mp3", tone());
		assertTrue(phone.until(() -> "1".equals(((TextView) HomeJobsTest.card(phone.top(), "Bunny").findViewById(R.id.family_unread_quantity)).getText().toString()), WAIT));
		HomeJobsTest.card(phone.top(), "Bunny").findViewById(R.id.family_btn).performClick();
		assertNotNull(phone.waitFor(ChatRoomActivity.class, WAIT));
		// downloaded (its time shows) and not played yet ("New")
		assertTrue(phone.until(() -> shown(row(phone, 0), R.id.time) && shown(row(phone, 0), R.id.read), WAIT));
		row(phone, 0).findViewById(R.id.chat).performClick();
		// Tapping the bubble plays it; its play icon turns into the stop icon and its unread mark
		// goes away.
		assertTrue(phone.until(() -> shadowOf(((ImageView) row(phone, 0).findViewById(R.id.play)).getDrawable()).getCreatedFromResId() == R.drawable.dialog_iconstop, WAIT));
		assertTrue(phone.until(() -> !shown(row(phone, 0), R.id.read), WAIT));

		// Repeats the long click, since one made while the voice plays is ignored, until the
		// delete dialog shows.
		assertTrue(phone.until(() -> {
			row(phone, 0).findViewById(R.id.chat).performLongClick(); // ignored while it plays
			return phone.texts().contains(app.getString(R.string.home_chat_dialog_delete_desc));
		}, WAIT));
		phone.click(R.id.right);
		assertEquals(0, ((ListView) phone.view(R.id.chat_list)).getCount());
		phone.back();
		HomeJobsTest.card(phone.top(), "Bunny").findViewById(R.id.family_btn).performClick();
		assertNotNull(phone.waitFor(ChatRoomActivity.class, WAIT));
		// Reopening the chat after a pause still shows an empty list, so the deletion persisted.
		phone.run(1000);
		assertEquals(0, ((ListView) phone.view(R.id.chat_list)).getCount());
	}

	@Test
	public void showsMembersAndComesBack() {
		// Gives Teddy a doll group holding itself and this phone.
		StubServer.setDollGroup("toy0011", "toy0011," + ME);
		Phone phone = chat("Bunny", R.id.family_btn);
		tap(phone, R.string.common_members);
		assertNotNull(phone.waitFor(GroupMembersActivity.class, WAIT));
		// Bunny's family chat lists its group's members by name.
		assertTrue(phone.until(() -> phone.texts().containsAll(List.of("Bob", "Bunny")), WAIT));
		phone.back();
		assertTrue(phone.top() instanceof ChatRoomActivity);
		phone.back();
		// Teddy's friend button opens a doll-group chat, whose members screen is a different
		// activity.
		HomeJobsTest.card(phone.top(), "Teddy").findViewById(R.id.friend_btn).performClick();
		assertNotNull(phone.waitFor(ChatRoomActivity.class, WAIT));
		phone.run(1000);
		tap(phone, R.string.common_members);
		assertNotNull(phone.waitFor(DollGroupMembersActivity.class, WAIT));
		assertTrue(phone.until(() -> phone.texts().contains("Teddy"), WAIT));
		phone.back();
		assertTrue(phone.top() instanceof ChatRoomActivity);
	}

	@Test
	public void olderFirmwarePromptsForUpdate() {
		// The stub reports this version for that model; the chat then offers an update.
		StubServer.setFirmware("MD2HW01", "1.0.4");
		Phone phone = chat("Teddy", R.id.family_btn);
		assertTrue(phone.until(() -> phone.texts().contains(app.getString(R.string.doll_ota_dialog_gostarting_title)), WAIT));
		tap(phone, R.string.doll_ota_goupdate_button_text);
		assertNotNull(phone.waitFor(DollOTAActivity.class, WAIT));
	}

	/** Home, then the chat a card's button opens. */
	Phone chat(String card, int button) {
		Phone phone = HomeJobsTest.homeWith(Phone.start(), card);
		HomeJobsTest.card(phone.top(), card).findViewById(button).performClick();
		assertNotNull(phone.waitFor(ChatRoomActivity.class, WAIT));
		// Lets the chat load its history before the caller acts.
		phone.run(1000);
		return phone;
	}

	/** The row of the chat list whose bubble shows the text, or null. */
	static View bubble(Phone phone, String text) {
		// Searches only the rows the list has laid out, not every adapter item, so an off-screen
		// message is not found.
		ListView list = phone.top().findViewById(R.id.chat_list);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView msg = list.getChildAt(i).findViewById(R.id.text_msg);
			if (msg != null && msg.getVisibility() == View.VISIBLE && text.equals(msg.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	static View row(Phone phone, int i) {
		// Index counts laid-out rows from the top; a missing row gives null.
		return ((ListView) phone.view(R.id.chat_list)).getChildAt(i);
	}

	static boolean shown(View row, int id) {
		// Null row counts as not shown; the id must exist in the row.
		return row != null && row.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The last message the user or doll got that starts so, or "". */
	static String last(String jid, String start) {
		String text = "";
		for (StubServer.Msg m : StubServer.received(jid)) {
			// Keeps the latest match, so the result is the last of all matching messages; with no
			// match it stays "".
			text = m.text().startsWith(start) ? m.text() : text;
		}
		return text;
	}

	/** Holds the record button for the time, then lets go on it or beside it. */
	static void hold(Phone phone, long ms, boolean onButton) {
		View button = phone.view(R.id.voice_btn);
		long t = SystemClock.uptimeMillis();
		// Coordinates are relative to the button, since events go straight to it; (1,1) is inside.
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		phone.run(ms);
		// Moving to (-50,-50) puts the finger above and left of the button, which cancels instead
		// of sending.
		float off = onButton ? 1 : -50;
		button.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, off, off, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, off, off, 0));
		phone.pump();
	}

	/** The pitch in Hz of the mp3 a received "file <name> <url>" message points to (rises of the decoded sound). */
	static double pitch(String fileMessage) throws Exception {
		// The URL is the last space-separated token of the file message.
		Bitstream in = new Bitstream(new URL(fileMessage.substring(fileMessage.lastIndexOf(' ') + 1)).openStream());
		Decoder decoder = new Decoder();
		long frame = 0, rises = 0, first = 0, last = 0;
		int rate = 0;
		boolean high = false;
		for (Header h; (h = in.readFrame()) != null; in.closeFrame()) {
			SampleBuffer out = (SampleBuffer) decoder.decodeFrame(h, in);
			rate = out.getSampleFrequency();
			// Steps by the channel count, so only the first channel of each frame is read and
			// frame counts frames, not samples.
			for (int i = 0; i < out.getBufferLength(); i += out.getChannelCount(), frame++) {
				short x = out.getBuffer()[i];
				// A rise is counted on crossing above 500 from the low state; first and last
				// record the frames of the first and latest rise.
				if (!high && x > 500) {
					first = rises++ == 0 ? frame : first;
					last = frame;
				}
				// Hysteresis: the high state holds until the sample drops below -500, so noise
				// near zero does not add rises.
				high = x > 500 || (high && x > -500);
			}
		}
		// Rises minus one full periods span first to last; for 440 Hz at 22050 Hz, 440 rises over
		// about 21945 frames give 439 × 22050 / 21945 ≈ 441.
		return (rises - 1) * (double) rate / (last - first);
	}

	static String hint(Phone phone) {
		return ((TextView) phone.view(R.id.voice_view).findViewById(R.id.hint)).getText().toString();
	}

	/** The item of a list or grid on screen that shows the text, or null. */
	static View item(Phone phone, String text) {
		return item(phone.top().getWindow().getDecorView(), text);
	}

	static View item(View v, String text) {
		// Only visible groups are searched; invisible branches yield null.
		for (int i = 0; v.getVisibility() == View.VISIBLE && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View child = ((ViewGroup) v).getChildAt(i);
			// Children of an AdapterView are its items, matched by any visible text inside them;
			// other groups are descended further.
			View found = v instanceof AdapterView ? find(child, text) != null ? child : null : item(child, text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Taps the item of a list or grid that shows the text. */
	static void choose(Phone phone, String text) {
		View v = item(phone, text);
		assertNotNull(text + " in " + phone.texts(), v);
		// item() returns a direct child of the AdapterView, so its parent is the list to click
		// through.
		AdapterView<?> list = (AdapterView<?>) v.getParent();
		list.performItemClick(v, list.getPositionForView(v), 0);
		phone.run(300);
	}

	/** The picture an album bubble shows (its resource, or 0 for a downloaded one). */
	static int album(View bubble) {
		// A missing bubble maps to the placeholder, so until() keeps waiting until the bubble
		// appears with a real picture.
		return bubble == null ? R.drawable.dialog_iconsong : shadowOf(((ImageView) bubble.findViewById(R.id.album)).getDrawable()).getCreatedFromResId();
	}

	/** A second of a 440 Hz tone as an mp3, as a phone's music folder holds. */
	static byte[] tone() {
		// 22050 Hz, 16-bit, mono, signed, little-endian PCM, matching the byte order written
		// below.
		LameEncoder lame = new LameEncoder(new AudioFormat(22050, 16, 1, true, false));
		byte[] pcm = new byte[22050 * 2];
		for (int i = 0; i < 22050; i++) {
			// Amplitude 8000 clears pitch()'s ±500 thresholds on every cycle.
			short x = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 22050));
			pcm[2 * i] = (byte) x;
			pcm[2 * i + 1] = (byte) (x >> 8);
		}
		// The output buffer leaves room beyond the input size; encodeFinish flushes the encoder's
		// remaining frames into the second buffer.
		byte[] mp3 = new byte[pcm.length + 8192], end = new byte[8192];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(mp3, 0, lame.encodeBuffer(pcm, 0, pcm.length, mp3));
		out.write(end, 0, lame.encodeFinish(end));
		return out.toByteArray();
	}
}
