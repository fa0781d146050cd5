package com.solrario.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solrario.android.face.HomeActivity;
import com.solrario.android.face.NoticesActivity;
import com.solrario.android.face.chat.ChatRoomActivity;
import com.solrario.android.face.settings.SettingsActivity;
import com.solrario.stubs.server.StubServer;
import com.solrario.stubs.start.Phone;

import org.junit.Before;
import org.junit.Test;

/** Home: a card per doll and family group, the first-run guides, the drawer, the notices, and the chats the cards open. */
public class HomeJobsTest extends AppTest {
	@Before
	public void dollsAndFamily() {
		family();
		StubServer.setDollGroup("toy0011", "toy0011," + ME);
		// Offline from the start, so Bunny's status is checked once, without polling.
		StubServer.doll("toy0022").online = false;
	}

	/** The card on Home whose name is shown, or null. */
	static View card(Activity home, String name) {
		// The adapter's items are the card views themselves, hence the cast of getItem; a list
		// with no adapter yet counts as no cards, so polls through until get null rather than an
		// exception.
		ListAdapter cards = ((ListView) home.findViewById(R.id.list)).getAdapter();
		for (int i = 0; cards != null && i < cards.getCount(); i++) {
			View card = (View) cards.getItem(i);
			TextView t = card.findViewById(R.id.name);
			// Items without a name view are passed over; the match is on the exact shown text.
			if (t != null && name.equals(t.getText().toString())) {
				return card;
			}
		}
		return null;
	}

	static int status(View card) {
		// Robolectric records the resource id a drawable was made from, so callers compare this
		// with R.drawable ids.
		return shadowOf(((ImageView) card.findViewById(R.id.status)).getDrawable()).getCreatedFromResId();
	}

	/** Lets the screen draw for a while, as a display does; sliding views (the drawer) move while drawn. */
	static void draw(Phone phone, long ms) {
		Bitmap frame = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		// Each round draws the top activity's decor view and then runs the phone 16 ms, about one
		// frame at 60 Hz; 1000 ms gives about 63 draws. The loop ends only once SystemClock's
		// uptime reaches end, so it relies on phone.run moving that clock.
		for (long end = SystemClock.uptimeMillis() + ms; SystemClock.uptimeMillis() < end; phone.run(16)) {
			phone.top().getWindow().getDecorView().draw(new Canvas(frame));
		}
	}

	/** Home, with the cards of those names. */
	static Phone homeWith(Phone phone, String... names) {
		// Home must come up within WAIT; each name then gets a wait of its own, and a failure
		// names the missing card.
		assertNotNull(phone.waitFor(HomeActivity.class, WAIT));
		for (String name : names) {
			assertTrue(name + " card", phone.until(() -> card(phone.top(), name) != null, WAIT));
		}
		return phone;
	}

	@Test
	public void homeShowsCardsGuidesDrawerAndNotices() {
		Phone phone = homeWith(Phone.start(), "Teddy", "Bunny");
		HomeActivity home = (HomeActivity) phone.top();
		// Teddy's status is polled, as it may turn online only after the card first shows.
		assertTrue(phone.until(() -> status(card(home, "Teddy")) == R.drawable.status_online, WAIT));
		assertEquals(View.VISIBLE, card(home, "Teddy").findViewById(R.id.friend_layout).getVisibility());
		assertEquals(R.drawable.status_offline, status(card(home, "Bunny")));
		assertEquals(View.GONE, card(home, "Bunny").findViewById(R.id.friend_layout).getVisibility());

		// the guides, one after another, then the info button that brings them back
		assertEquals(View.VISIBLE, home.findViewById(R.id.oobe1).getVisibility());
		home.findViewById(R.id.oobe1).findViewById(R.id.check_bt).performClick();
		home.findViewById(R.id.oobe2).findViewById(R.id.check_bt).performClick();
		home.findViewById(R.id.oobe_question).findViewById(R.id.ok).performClick();
		assertEquals(View.VISIBLE, home.findViewById(R.id.info).getVisibility());

		// the drawer and its Settings row
		phone.click(R.id.menu);
		DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
		// The drawer moves only while frames are drawn, so it is checked open after a second of
		// drawing.
		draw(phone, 1000);
		assertTrue(drawer.isDrawerOpen(home.findViewById(R.id.drawer)));
		ListView items = home.findViewById(R.id.drawer).findViewById(R.id.list);
		// Position 1 of the drawer list is the Settings row; a null view is enough, as the click
		// goes straight to the list's item listener.
		items.performItemClick(null, 1, 1);
		phone.pump();
		assertTrue(phone.top() instanceof SettingsActivity);
		phone.back();
		draw(phone, 1000);
		assertFalse(drawer.isDrawerOpen(home.findViewById(R.id.drawer)));

		// the notices; coming back asks toyStatus again
		StubServer.doll("toy0011").online = false;
		phone.click(R.id.noti);
		assertTrue(phone.top() instanceof NoticesActivity);
		assertTrue(phone.until(() -> phone.texts().contains(app.getString(R.string.notices_no_message)), WAIT));
		phone.back();
		// One poll for both: Home must be back on top and Teddy's icon changed.
		assertTrue(phone.until(() -> phone.top() == home && status(card(home, "Teddy")) == R.drawable.status_offline, WAIT));

		// the guides show once
		Phone again = homeWith(phone.restart(), "Teddy");
		// A second of run time gives a guide the chance to show before the checks.
		again.run(1000);
		assertEquals(View.GONE, again.top().findViewById(R.id.oobe1).getVisibility());
		assertEquals(View.GONE, again.top().findViewById(R.id.oobe2).getVisibility());
		assertEquals(View.VISIBLE, again.top().findViewById(R.id.info).getVisibility());
	}

	@Test
	public void cardsOpenTheirChats() {
		Phone phone = homeWith(Phone.start(), "Teddy", "Bunny");
		card(phone.top(), "Teddy").findViewById(R.id.family_btn).performClick();
		assertTrue(phone.until(() -> titled(phone, "Teddy"), WAIT));
		phone.back();
		card(phone.top(), "Bunny").findViewById(R.id.family_btn).performClick();
		// the doll's name once its vCard is in, else the group's
		assertTrue(phone.until(() -> titled(phone, "Bunny") || titled(phone, "Bob family"), WAIT));
		phone.back();
		// Teddy's card, the one with a friend row, opens a chat room whose functions panel stays
		// hidden.
		card(phone.top(), "Teddy").findViewById(R.id.friend_btn).performClick();
		phone.pump();
		assertTrue(phone.top() instanceof ChatRoomActivity);
		assertEquals(View.GONE, phone.view(R.id.functions).getVisibility());
	}

	static boolean titled(Phone phone, String title) {
		// String.valueOf turns a missing title into the text null, so a room without a title fails
		// the match instead of throwing.
		return phone.top() instanceof ChatRoomActivity && title.equals(String.valueOf(phone.top().getActionBar().getTitle()));
	}
}
