package com.solrario.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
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
import android.widget.TextView;
import android.widget.TimePicker;

import com.solrario.android.face.chat.AudioBookActivity;
import com.solrario.android.face.chat.AudioBookChooserActivity;
import com.solrario.android.face.chat.ChatRoomActivity;
import com.solrario.android.face.chat.DateTimePickerActivity;
import com.solrario.android.face.chat.MusicChooserActivity;
import com.solrario.stubs.server.StubServer;
import com.solrario.stubs.start.Phone;

import org.junit.Before;
import org.robolectric.shadows.ShadowToast;
import org.junit.Test;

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
	static final String BOB = HomeJobsTest.BOB, FAMILY = HomeJobsTest.FAMILY, MEMBERS = BOB + "," + ME + ",toy0022";

	@Before
	public void dollsAndFamily() {
		storedAccount();
		StubServer.addAccount("886", "987654321", "secret2", "Bob");
		StubServer.befriend(ME, BOB);
		StubServer.addDoll("toy0011", ME, "Teddy", "AA:BB:CC:00:00:11").functions = "001,002,003,004";
		StubServer.addDoll("toy0022", BOB, "Bunny", "AA:BB:CC:00:00:22");
		StubServer.addGroup(FAMILY, MEMBERS, "Bob family");
	}

	/** Home, then the chat a card's button opens. */
	Phone chat(String card, int button) {
		Phone phone = HomeJobsTest.homeWith(Phone.start(), card);
		HomeJobsTest.card(phone.top(), card).findViewById(button).performClick();
		assertNotNull(phone.waitFor(ChatRoomActivity.class, WAIT));
		phone.run(1000);
		return phone;
	}

	/** The row of the chat list whose bubble shows the text, or null. */
	static View bubble(Phone phone, String text) {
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
		return ((ListView) phone.view(R.id.chat_list)).getChildAt(i);
	}

	static boolean shown(View row, int id) {
		return row != null && row.findViewById(id).getVisibility() == View.VISIBLE;
	}

	List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** The last message the user or doll got that starts so, or "". */
	static String last(String jid, String start) {
		String text = "";
		for (StubServer.Msg m : StubServer.received(jid)) {
			text = m.text().startsWith(start) ? m.text() : text;
		}
		return text;
	}

	static String last(String jid) {
		return last(jid, "");
	}

	@Test
	public void textsToAFamilyGroupAndBack() {
		Phone phone = chat("Bunny", R.id.family_btn);
		((EditText) phone.view(R.id.input)).setText("Hello Bob");
		phone.click(R.id.submit);
		// Bob's app gets the text; the server's echo ticks it delivered (its time shows)
		assertTrue(phone.until(() -> last(BOB).startsWith("*text-event fromwho=" + ME + " groupid=" + FAMILY + "{" + MEMBERS + "} sid=sid_" + ME + "_"), WAIT));
		assertTrue(last(BOB).endsWith(" content=Hello%20Bob"));
		assertTrue(phone.until(() -> shown(bubble(phone, "Hello Bob"), R.id.time), WAIT));
		assertTrue(!shown(bubble(phone, "Hello Bob"), R.id.read));
		String sid = last(BOB).split(" ")[3].substring("sid=".length());
		StubServer.send(BOB, ME, "*message-event event=read sid=" + sid);
		assertTrue(phone.until(() -> shown(bubble(phone, "Hello Bob"), R.id.read), WAIT));
		assertEquals(app.getString(R.string.msg_status_read_by) + 1, ((TextView) bubble(phone, "Hello Bob").findViewById(R.id.read)).getText().toString());

		// Bob answers while Alice is on Home: a notification and the card's badge
		phone.back();
		StubServer.send(BOB, ME, "*text-event fromwho=" + BOB + " groupid=" + FAMILY + "{" + MEMBERS + "} sid=sid_" + BOB + "_1 content=Hi%20Alice");
		View card = HomeJobsTest.card(phone.top(), "Bunny");
		assertTrue(phone.until(() -> "1".equals(((TextView) HomeJobsTest.card(phone.top(), "Bunny").findViewById(R.id.family_unread_quantity)).getText().toString()), WAIT));
		assertEquals(1, notifications().size());
		assertEquals("Bob: Hi Alice", String.valueOf(notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT)));
		HomeJobsTest.card(phone.top(), "Bunny").findViewById(R.id.family_btn).performClick();
		phone.pump();
		assertTrue(phone.until(() -> bubble(phone, "Hi Alice") != null, WAIT));
		assertTrue(phone.until(() -> last(BOB).equals("*message-event event=read sid=sid_" + BOB + "_1"), WAIT));
		assertTrue(notifications().isEmpty());
		phone.back();
		assertTrue(phone.until(() -> HomeJobsTest.card(phone.top(), "Bunny").findViewById(R.id.family_unread).getVisibility() == View.GONE, WAIT));
	}

	/** Taps the shown row of a mode chooser (or any shown text) on the screen on top. */
	static void tap(Phone phone, int text) {
		tap(phone, phone.top().getString(text));
	}

	static void tap(Phone phone, String t) {
		View v = find(phone.top().getWindow().getDecorView(), t);
		assertNotNull(t, v);
		v.performClick();
		phone.pump();
	}

	static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), text);
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	/** Holds the record button for the time, then lets go on it or beside it. */
	static void hold(Phone phone, long ms, boolean onButton) {
		View button = phone.view(R.id.voice_btn);
		long t = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		phone.run(ms);
		float off = onButton ? 1 : -50;
		button.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, off, off, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, off, off, 0));
		phone.pump();
	}

	/** The pitch in Hz of the mp3 a received "file <name> <url>" message points to (zero crossings of the decoded sound). */
	static double pitch(String fileMessage) throws Exception {
		Bitstream in = new Bitstream(new URL(fileMessage.substring(fileMessage.lastIndexOf(' ') + 1)).openStream());
		Decoder decoder = new Decoder();
		long samples = 0, crossings = 0;
		int rate = 0, channels = 1;
		short previous = 0;
		for (Header h; (h = in.readFrame()) != null; in.closeFrame()) {
			SampleBuffer out = (SampleBuffer) decoder.decodeFrame(h, in);
			rate = out.getSampleFrequency();
			channels = out.getChannelCount();
			for (int i = 0; i < out.getBufferLength(); i++, samples++) {
				short x = out.getBuffer()[i];
				crossings += (previous < 0) != (x < 0) ? 1 : 0;
				previous = x;
			}
		}
		return crossings / 2.0 / samples * channels * rate;
	}

	static String hint(Phone phone) {
		return ((TextView) phone.view(R.id.voice_view).findViewById(R.id.hint)).getText().toString();
	}

	@Test
	public void recordsAndSendsVoice() throws Exception {
		Phone phone = chat("Teddy", R.id.family_btn);
		phone.click(R.id.btnVoice);
		phone.click(R.id.play_helper);
		tap(phone, R.string.msg_voice_led);
		phone.click(R.id.voice_changer);
		tap(phone, R.string.msg_voice_change_cute);
		hold(phone, 2000, true);
		// the doll gets an mp3 named with the play mode (#send#notify#play#), in the cute (higher) voice
		assertTrue(phone.until(() -> last("toy0011", "file recordto_").contains("#0#1#1#"), WAIT));
		assertTrue(pitch(last("toy0011", "file ")) > 550);
		// uploaded (its time shows), then read by the doll
		assertTrue(phone.until(() -> shown(row(phone, 0), R.id.time) && shown(row(phone, 0), R.id.read), WAIT));

		// too short, and slid off the button: nothing is sent
		String sent = last("toy0011", "file ");
		phone.run(1000);
		hold(phone, 500, true);
		assertEquals(app.getString(R.string.msg_voice_hint_too_short), hint(phone));
		phone.run(1000);
		hold(phone, 1500, false);
		assertEquals(app.getString(R.string.msg_voice_hint_cancelled), hint(phone));
		phone.run(3000);
		assertEquals(sent, last("toy0011", "file "));

		// scheduled, in the normal voice: not before now today, then tomorrow
		phone.click(R.id.play_helper);
		tap(phone, R.string.msg_voice_schedule);
		phone.click(R.id.voice_changer);
		tap(phone, R.string.msg_voice_change_normal);
		hold(phone, 1500, true);
		assertNotNull(phone.waitFor(DateTimePickerActivity.class, WAIT));
		TimePicker time = phone.view(R.id.time_picker);
		time.setHour(0);
		time.setMinute(0);
		tap(phone, R.string.common_ok);
		assertTrue(phone.top() instanceof DateTimePickerActivity);
		NumberPicker date = phone.view(R.id.date_picker); // a day on
		date.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
		HomeJobsTest.draw(phone, 1000);
		tap(phone, R.string.common_ok);
		assertTrue(phone.top() instanceof ChatRoomActivity);
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		tomorrow.set(Calendar.HOUR_OF_DAY, 0);
		tomorrow.set(Calendar.MINUTE, 0);
		String utc = new SimpleDateFormat("yy#M#d#H#m#").format(new Date(tomorrow.getTimeInMillis() - TimeZone.getDefault().getRawOffset()));
		assertTrue(phone.until(() -> last("toy0011", "file ").contains("#0#0#2#" + utc), WAIT));
		assertTrue(pitch(last("toy0011", "file ")) < 550);
	}

	/** The item of a list or grid on screen that shows the text, or null. */
	static View item(Phone phone, String text) {
		return item(phone.top().getWindow().getDecorView(), text);
	}

	static View item(View v, String text) {
		for (int i = 0; v.getVisibility() == View.VISIBLE && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View child = ((ViewGroup) v).getChildAt(i);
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
		AdapterView<?> list = (AdapterView<?>) v.getParent();
		list.performItemClick(v, list.getPositionForView(v), 0);
		phone.run(300);
	}

	@Test
	public void sendsAnMp3() throws Exception {
		File music = new File(Environment.getExternalStorageDirectory(), "Music");
		music.mkdirs();
		Files.write(new File(music, "Song.mp3").toPath(), tone());
		Phone phone = chat("Teddy", R.id.family_btn);
		phone.click(R.id.btnMusic);
		assertNotNull(phone.waitFor(MusicChooserActivity.class, WAIT));
		phone.run(500);
		choose(phone, "Music");
		System.out.println("LIST " + phone.texts());
		item(phone, "Song.mp3").findViewById(R.id.play_pause).performClick();
		phone.run(300);
		System.out.println("PLAY " + shadowOf(((ImageView) item(phone, "Song.mp3").findViewById(R.id.play_pause)).getDrawable()).getCreatedFromResId() + " " + R.drawable.music_stop);
		tap(phone, R.string.file_chooser_menu_title_submit);
		System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
		choose(phone, "Song.mp3");
		phone.click(R.id.play_helper);
		tap(phone, R.string.msg_mp3_led);
		tap(phone, R.string.file_chooser_menu_title_submit);
		assertNotNull(phone.waitFor(ChatRoomActivity.class, WAIT));
		assertTrue(phone.until(() -> !last("toy0011", "file ").isEmpty(), WAIT));
		System.out.println("DOLL " + last("toy0011", "file ") + " " + pitch(last("toy0011", "file ")) + phone.texts());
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
		long t = SystemClock.uptimeMillis();
		java.lang.reflect.Field f0 = albums.getClass().getDeclaredField("mSelectedPosition"); f0.setAccessible(true);
		System.out.println("S0 " + f0.get(albums));
		albums.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 50, 0));
		System.out.println("S1 " + f0.get(albums));
		System.out.println("D " + albums.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 60, 50, 0)));
		System.out.println("S2 " + f0.get(albums));
		java.lang.reflect.Field dy = albums.getClass().getDeclaredField("downY"); dy.setAccessible(true);
		java.lang.reflect.Field uy = albums.getClass().getDeclaredField("upY"); uy.setAccessible(true);
		java.lang.reflect.Field cp = albums.getClass().getDeclaredField("mClickPosition"); cp.setAccessible(true);
		java.lang.reflect.Field k0 = albums.getClass().getDeclaredField("mAlbumView"); k0.setAccessible(true);
		java.lang.reflect.Field g0 = albums.getClass().getDeclaredField("mItemAmount"); g0.setAccessible(true);
		System.out.println("V " + g0.get(albums) + java.util.Arrays.toString((Object[]) k0.get(albums)));
		System.out.println("Y " + dy.get(albums) + " " + uy.get(albums) + " " + cp.get(albums));
		try { java.lang.reflect.Method m = albums.getClass().getDeclaredMethod("setSelected", int.class); m.invoke(albums, 2); } catch (Exception e) { e.printStackTrace(System.out); }
		System.out.println("S3 " + f0.get(albums));
		phone.run(3000);
		java.lang.reflect.Field f = albums.getClass().getDeclaredField("mSelectedPosition"); f.setAccessible(true);
		java.lang.reflect.Field g = albums.getClass().getDeclaredField("mItemAmount"); g.setAccessible(true);
		java.lang.reflect.Field h = albums.getClass().getDeclaredField("downX"); h.setAccessible(true);
		java.lang.reflect.Field k = albums.getClass().getDeclaredField("mAlbumView"); k.setAccessible(true);
		System.out.println("VIEWS " + java.util.Arrays.toString((Object[]) k.get(albums)) + ((ViewGroup) ((ViewGroup) albums).getChildAt(0)).getChildCount());
		java.lang.reflect.Field u = albums.getClass().getDeclaredField("upX"); u.setAccessible(true);
		System.out.println("UPX " + u.get(albums));
		System.out.println("SWIPED " + f.get(albums) + " " + g.get(albums) + " " + h.get(albums) + phone.texts());
		assertTrue(phone.until(() -> item(phone, "小紅帽") != null, WAIT));
		choose(phone, "小紅帽");
		tap(phone, "Send");
		assertNotNull(phone.waitFor(ChatRoomActivity.class, WAIT));
		phone.run(3000);
		System.out.println("DOLL " + StubServer.received("toy0011"));
		System.out.println("CHAT " + phone.texts());
	}

	/** A second of a 440 Hz tone as an mp3, as a phone's music folder holds. */
	static byte[] tone() {
		LameEncoder lame = new LameEncoder(new AudioFormat(22050, 16, 1, true, false));
		byte[] pcm = new byte[22050 * 2];
		for (int i = 0; i < 22050; i++) {
			short x = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 22050));
			pcm[2 * i] = (byte) x;
			pcm[2 * i + 1] = (byte) (x >> 8);
		}
		byte[] mp3 = new byte[pcm.length + 8192], end = new byte[8192];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(mp3, 0, lame.encodeBuffer(pcm, 0, pcm.length, mp3));
		out.write(end, 0, lame.encodeFinish(end));
		return out.toByteArray();
	}
}
