package com.solrario.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solrario.android.face.chat.ChatRoomActivity;
import com.solrario.stubs.server.StubServer;
import com.solrario.stubs.start.Phone;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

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

	static boolean shown(View row, int id) {
		return row != null && row.findViewById(id).getVisibility() == View.VISIBLE;
	}

	List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** The last message the user or doll got, as text. */
	static String last(String jid) {
		List<StubServer.Msg> got = StubServer.received(jid);
		return got.isEmpty() ? "" : got.get(got.size() - 1).text();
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
}
