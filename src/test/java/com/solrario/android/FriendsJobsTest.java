/*
 * Robolectric tests for friend search, family groups, doll groups and invitation notices, with
 * Alice on this phone and Bob and Carol as stub server accounts. accounts() seeds the server. A
 * test then goes from a Home card into its chat and members screen with openMembers(), and from
 * there to the search screen with friendsSearch(). Steps are confirmed by polling phone.until() on
 * the screen, or on the StubServer's groups, invitations and received messages. The view helpers
 * walk the top window's view tree depth-first, finding views by contained text or by id and tag,
 * and rowWith() climbs from a text to its list row.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.solrario.android.face.NoticesActivity;
import com.solrario.android.face.chat.ChatRoomActivity;
import com.solrario.android.face.chat.DollGroupInvitationActivity;
import com.solrario.android.face.chat.DollGroupMembersActivity;
import com.solrario.android.face.chat.GroupMembersActivity;
import com.solrario.android.face.friends.FriendsSearchActivity;
import com.solrario.stubs.server.ChatClient;
import com.solrario.stubs.server.StubServer;
import com.solrario.stubs.start.Phone;

import org.junit.Test;

/** Friends, family groups, doll groups and notices, between this phone's Alice (doll Teddy) and Bob (doll Bunny). */
public class FriendsJobsTest extends AppTest {
	/**
	 * Carol's jid, used only with the account added below under number 933333333.
	 */
	private static final String CAROL = "886.933333333";

	private void accounts() {
		storedAccount();
		// Bob is registered under 987654321, the number the tests search to find him.
		StubServer.addAccount(CC, "987654321", BOB_PW, "Bob");
		StubServer.addDoll("toy0001", ME, "Teddy", "AA:00:00:00:00:01");
		StubServer.addDoll("toy0002", BOB, "Bunny", "AA:00:00:00:00:02");
	}

	@Test
	public void findUserByPhone() {
		accounts();
		Phone phone = friendsSearch(home(), R.id.family_btn, null, GroupMembersActivity.class, R.id.add_members);
		search(phone, "0911111111");
		// An unknown number shows the no-such-id error; the left button dismisses it.
		assertTrue(phone.texts().contains(app.getString(R.string.friends_search_err_no_such_id)));
		phone.click(R.id.left);
		search(phone, PHONE);
		// Searching this phone's own number finds Alice, but the add button stays disabled because
		// she cannot invite herself.
		assertTrue(phone.texts().contains("Alice"));
		assertFalse(phone.view(R.id.add_button).isEnabled());
		phone.back();
		menu(phone, R.id.add_members);
		search(phone, "987654321");
		assertTrue(phone.texts().contains("Bob"));
		assertTrue(phone.view(R.id.add_button).isEnabled());
		// signed in elsewhere: this screen closes like every other
		StubServer.login(ME, PASSWORD);
		// Another login as ME must close the search screen.
		assertTrue(phone.until(() -> !(phone.top() instanceof FriendsSearchActivity), WAIT));
	}

	@Test
	public void addMembersTappedWhileLoadingWaitsForTheGroup() {
		accounts();
		Phone phone = home();
		assertTrue(phone.until(() -> find(phone, R.id.family_btn, null) != null, WAIT));
		find(phone, R.id.family_btn, null).performClick();
		assertNotNull(phone.waitFor(ChatRoomActivity.class, WAIT));
		// Gives the chat a second before opening its menu.
		phone.run(1000);
		menu(phone, R.id.more);
		assertNotNull(phone.waitFor(GroupMembersActivity.class, WAIT));
		menu(phone, R.id.add_members);
		// Tapped while the group is still loading, the button leaves the members screen open
		// instead of starting a search.
		assertTrue(phone.top() instanceof GroupMembersActivity);
		// After 1.5 s the group has loaded, so the same tap opens the search.
		phone.run(1500);
		menu(phone, R.id.add_members);
		assertNotNull(phone.waitFor(FriendsSearchActivity.class, WAIT));
	}

	@Test
	public void inviteIntoNewFamilyGroup() throws Exception {
		accounts();
		// Teddy's voice message, waiting for the login, leaves its chat without a family group
		StubServer.sendFile("toy0001", ME, "hello.mp3", new byte[] {1, 2, 3});
		// Bob is logged in so the test can check that the invitation notice reaches him.
		ChatClient bob = StubServer.login(BOB, BOB_PW);
		Phone phone = friendsSearch(home(), R.id.family_btn, null, GroupMembersActivity.class, R.id.add_members);
		search(phone, "987654321");
		phone.click(R.id.add_button);
		assertTrue(phone.until(() -> phone.texts().contains(app.getString(R.string.friends_search_invite_sent)), WAIT));
		phone.click(R.id.left);
		assertNotNull(phone.waitFor(ChatRoomActivity.class, WAIT));
		assertEquals(1, StubServer.invitations.size());
		String[] invitation = StubServer.invitations.get(0);
		// The invitation lists the invitee, a generated group id, the inviter and the doll.
		assertArrayEquals(new String[] {BOB, invitation[1], ME, "toy0001"}, invitation);
		// Home's group for Teddy, and the one made for the chat
		assertTrue(phone.until(() -> StubServer.groups.size() == 2, WAIT));
		// The new group holds only Alice and Teddy; Bob joins only after he accepts.
		assertTrue(phone.until(() -> (ME + ",toy0001").equals(StubServer.groups.get(invitation[1])[0]), WAIT));
		// Element 1 of Bob's received message is its body, the invitation-sync notice.
		assertEquals("*sync_group_invite", bob.await("message_recv", WAIT)[1]);
	}

	@Test
	public void acceptOneInvitationIgnoreAnother() {
		accounts();
		StubServer.addAccount(CC, "933333333", "secret3", "Carol");
		StubServer.addDoll("toy0003", CAROL, "Kitty", "AA:00:00:00:00:03");
		String bobs = "1000." + BOB, carols = "2000." + CAROL;
		StubServer.addGroup(bobs, BOB + ",toy0002," + ME + "9", ""); // a member whose number starts with this phone's
		StubServer.addGroup(carols, CAROL + ",toy0003", "");
		// Bob's invitation exists before Home starts, while Carol's arrives later with a sync
		// message, so both paths to the notices list are covered.
		StubServer.invite(ME, bobs, BOB, "toy0002");
		Phone phone = home();
		// Carol's app invites while this phone is on
		StubServer.invite(ME, carols, CAROL, "toy0003");
		StubServer.send(CAROL, ME, "*sync_group_invite");
		// Gives the app two seconds to fetch the invitation that the sync message announced.
		phone.run(2000);
		phone.click(R.id.noti);
		assertNotNull(phone.waitFor(NoticesActivity.class, WAIT));
		assertTrue(phone.until(() -> phone.texts().toString().contains("Carol"), WAIT));
		// Accepting Bob's invitation removes his row; Carol's is then declined.
		rowWith(phone, "Bob").findViewById(R.id.ok).performClick();
		assertTrue(phone.until(() -> !phone.texts().toString().contains("Bob"), WAIT));
		rowWith(phone, "Carol").findViewById(R.id.cancel).performClick();
		assertTrue(phone.until(() -> phone.texts().contains(app.getString(R.string.notices_no_message)), WAIT));
		assertTrue(StubServer.invitations.isEmpty());
		// Alice is appended after the member whose jid starts with hers; a containment check on
		// her jid alone would match that member as well.
		assertTrue(phone.until(() -> (BOB + ",toy0002," + ME + "9," + ME).equals(StubServer.groups.get(bobs)[0]), WAIT));
		// Declining leaves Carol's group as it was.
		assertEquals(CAROL + ",toy0003", StubServer.groups.get(carols)[0]);
		phone.back();
		assertTrue(phone.until(() -> find(phone, R.id.family_btn, bobs) != null, WAIT));
		// Only the accepted group gets a card on Home.
		assertNull(find(phone, R.id.family_btn, carols));
	}

	@Test
	public void removeFamilyMember() {
		accounts();
		String mine = "1000." + ME, bobs = "2000." + BOB;
		// Each of them owns a family group that includes the other.
		StubServer.addGroup(mine, ME + ",toy0001," + BOB, "");
		StubServer.addGroup(bobs, BOB + ",toy0002," + ME, "");
		ChatClient bob = StubServer.login(BOB, BOB_PW);
		Phone phone = openMembers(home(), R.id.family_btn, mine, GroupMembersActivity.class);
		assertTrue(phone.until(() -> text(phone.top().getWindow().getDecorView(), "Bob") != null, WAIT));
		// Long-clicking a member opens a dialog; removing and then confirming with the right
		// button removes him.
		rowWith(phone, "Bob").performLongClick();
		assertTrue(phone.until(() -> phone.dialog() != null, WAIT));
		tap(phone, R.string.group_remove_item);
		assertTrue(phone.until(() -> phone.view(R.id.right) != null, WAIT));
		phone.click(R.id.right);
		// Two members remain, Alice and Teddy.
		assertTrue(phone.until(() -> phone.texts().contains(app.getString(R.string.common_members) + " 2"), WAIT));
		assertTrue(phone.until(() -> (ME + ",toy0001").equals(StubServer.groups.get(mine)[0]), WAIT));
		// Bob is told through a group-del-event message for Alice's group.
		assertTrue(phone.until(() -> StubServer.received(BOB).contains(new StubServer.Msg(ME, "*group-del-event gid=" + mine)), WAIT));
		// Bob removes Alice from his group: its card leaves her Home
		phone.back();
		phone.back();
		assertNotNull(find(phone, R.id.family_btn, bobs));
		// Bob sends his group without Alice, then the delete event, and her card for that group
		// must vanish.
		bob.send("group", bobs, BOB + ",toy0002", "");
		bob.send("msg", ME + StubServer.DOMAIN, "*group-del-event gid=" + bobs);
		assertTrue(phone.until(() -> find(phone, R.id.family_btn, bobs) == null, WAIT));
	}

	@Test
	public void inviteDollIntoDollGroup() throws Exception {
		accounts();
		// Teddy's doll group, whose id is the doll's jid, starts with Teddy and Alice.
		StubServer.setDollGroup("toy0001", "toy0001," + ME);
		ChatClient bob = StubServer.login(BOB, BOB_PW);
		Phone phone = friendsSearch(home(), R.id.friend_btn, "toy0001", DollGroupMembersActivity.class, R.id.member);
		search(phone, "987654321");
		assertTrue(phone.until(() -> phone.texts().contains("Bunny"), WAIT));
		// Bob's dolls are tagged by jid and carry no id, so they are matched with NO_ID and the
		// tag.
		find(phone.view(R.id.dolls), View.NO_ID, "toy0002").performClick();
		phone.click(R.id.add_button);
		assertTrue(phone.until(() -> phone.texts().contains(app.getString(R.string.friends_search_invite_sent)), WAIT));
		// The invitation's group is Teddy's doll group and its doll is Bunny.
		assertArrayEquals(new String[] {BOB, "toy0001", ME, "toy0002"}, StubServer.invitations.get(0));
		assertEquals("*sync_group_invite", bob.await("message_recv", WAIT)[1]);
	}

	@Test
	public void acceptDollGroupInvitationThenRemoveDoll() {
		accounts();
		StubServer.setDollGroup("toy0001", "toy0001," + ME);
		StubServer.setDollGroup("toy0002", "toy0002," + BOB);
		StubServer.invite(ME, "toy0002", BOB, "toy0001"); // Bob asks Teddy into Bunny's group
		Phone phone = home();
		phone.click(R.id.noti);
		assertNotNull(phone.waitFor(NoticesActivity.class, WAIT));
		assertTrue(phone.until(() -> phone.texts().toString().contains("Bob"), WAIT));
		rowWith(phone, "Bob").findViewById(R.id.ok).performClick();
		assertTrue(phone.until(() -> phone.texts().contains(app.getString(R.string.notices_no_message)), WAIT));
		assertTrue(StubServer.invitations.isEmpty());
		// Accepting adds Bob and Bunny after Teddy and Alice, in that order.
		assertTrue(phone.until(() -> ("toy0001," + ME + "," + BOB + ",toy0002").equals(StubServer.doll("toy0001").toyGroup), WAIT));
		String added = "*dollgroup-add-event jid=toy0001 owner=" + ME;
		// Bunny receives an add event naming Teddy and Alice as its owner.
		assertTrue(phone.until(() -> StubServer.received("toy0002").contains(new StubServer.Msg(ME, added)), WAIT));
		phone.back();
		openMembers(phone, R.id.friend_btn, "toy0001", DollGroupMembersActivity.class);
		assertTrue(phone.until(() -> phone.texts().contains("Bunny"), WAIT));
		View row = rowWith(phone, "Bunny");
		AdapterView<?> list = (AdapterView<?>) row.getParent();
		// The list's long-click listener is called directly with the row's position, which is how
		// the removal dialog is reached.
		list.getOnItemLongClickListener().onItemLongClick(list, row, list.getPositionForView(row), 0);
		assertTrue(phone.until(() -> phone.dialog() != null, WAIT));
		tap(phone, R.string.doll_group_remove_item);
		assertTrue(phone.until(() -> phone.view(R.id.right) != null, WAIT));
		phone.click(R.id.right);
		assertTrue(phone.until(() -> !phone.texts().contains("Bunny"), WAIT));
		// Removing Bunny returns the doll group to Teddy and Alice.
		assertTrue(phone.until(() -> ("toy0001," + ME).equals(StubServer.doll("toy0001").toyGroup), WAIT));
		assertTrue(phone.until(() -> StubServer.received("toy0002").contains(new StubServer.Msg(ME, "*dollgroup-del-event jid=toy0001 owner=" + ME)), WAIT));
	}

	@Test
	public void pickFriendsDollsForDollGroup() {
		accounts();
		// Friendship makes Bob appear on the doll-invitation screen.
		StubServer.befriend(ME, BOB);
		StubServer.setDollGroup("toy0001", "toy0001," + ME);
		Phone phone = openMembers(home(), R.id.friend_btn, "toy0001", DollGroupMembersActivity.class);
		menu(phone, R.id.add_members);
		assertNotNull(phone.waitFor(DollGroupInvitationActivity.class, WAIT));
		assertTrue(phone.until(() -> phone.texts().contains("Bob"), WAIT));
		View owner = rowWith(phone, "Bob");
		AdapterView<?> list = (AdapterView<?>) owner.getParent();
		// Clicking the owner lists his dolls in the same list, so Bunny can be picked from it.
		list.performItemClick(owner, list.getPositionForView(owner), 0);
		assertTrue(phone.until(() -> phone.texts().contains("Bunny"), WAIT));
		View doll = rowWith(phone, "Bunny");
		list.performItemClick(doll, list.getPositionForView(doll), 0);
		// The select menu item sends the invitation and returns to the chat.
		menu(phone, DollGroupInvitationActivity.MENU_ITEM_ID_SELECT);
		assertNotNull(phone.waitFor(ChatRoomActivity.class, WAIT));
		assertTrue(phone.until(() -> ("toy0001," + ME + "," + BOB + ",toy0002").equals(StubServer.doll("toy0001").toyGroup), WAIT));
		assertTrue(phone.until(() -> StubServer.received("toy0002").contains(new StubServer.Msg(ME, "*dollgroup-add-event jid=toy0001 owner=" + ME)), WAIT));
	}

	/** From Home: a card's button, the chat, its members screen. */
	private Phone openMembers(Phone phone, int button, Object tag, Class<? extends Activity> members) {
		// The card may be drawn late, so the helper waits for it before clicking.
		assertTrue(phone.until(() -> find(phone, button, tag) != null, WAIT));
		find(phone, button, tag).performClick();
		assertNotNull(phone.waitFor(ChatRoomActivity.class, WAIT));
		// A second in the chat, and 1.5 s on the members screen, let each screen load before the
		// next action.
		phone.run(1000);
		menu(phone, R.id.more);
		assertNotNull(phone.waitFor(members, WAIT));
		phone.run(1500);
		return phone;
	}

	private Phone friendsSearch(Phone phone, int button, Object tag, Class<? extends Activity> members, int invite) {
		// Opens the members screen, then the given menu item, which must lead to the search
		// screen.
		menu(openMembers(phone, button, tag, members), invite);
		assertNotNull(phone.waitFor(FriendsSearchActivity.class, WAIT));
		return phone;
	}

	private static void search(Phone phone, String number) {
		type(phone, R.id.phone_edittext, number);
		phone.click(R.id.search_button);
		// Waits for either an error dialog or a visible add button; the result is ignored, and a
		// further 500 ms lets the screen settle.
		phone.until(() -> phone.dialog() != null || phone.view(R.id.add_button).getVisibility() == View.VISIBLE, WAIT);
		phone.run(500);
	}

	private static void menu(Phone phone, int id) {
		// Clicks the menu item through the activity's shadow, then pumps so the action runs.
		shadowOf(phone.top()).clickMenuItem(id);
		phone.pump();
	}

	/** The row of a list that shows the text. */
	private static View rowWith(Phone phone, String text) {
		// The text must be on screen. The helper climbs from its view until the parent is an
		// AdapterView or the view whose id is list, and that child is the row.
		View v = text(phone.top().getWindow().getDecorView(), text);
		while (!(v.getParent() instanceof AdapterView) && ((View) v.getParent()).getId() != R.id.list) {
			v = (View) v.getParent();
		}
		return v;
	}

	private static View text(View root, String text) {
		// Depth-first search that returns the first TextView whose text contains the string, not
		// only equals it.
		if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) return root;
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View v = text(((ViewGroup) root).getChildAt(i), text);
			if (v != null) return v;
		}
		return null;
	}

	/** The view on screen with the id and, unless null, the tag. */
	private static View find(Phone phone, int id, Object tag) {
		return find(phone.top().getWindow().getDecorView(), id, tag);
	}

	private static View find(View root, int id, Object tag) {
		// A null tag matches any view with the id; otherwise the tag must be equal as well, which
		// tells apart buttons that share an id.
		if (root.getId() == id && (tag == null || tag.equals(root.getTag()))) return root;
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View v = find(((ViewGroup) root).getChildAt(i), id, tag);
			if (v != null) return v;
		}
		return null;
	}
}
