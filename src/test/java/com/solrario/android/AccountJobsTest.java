/*
 * Drives the whole app through the Phone helper against StubServer to check start-up and account
 * flows. Covered are the welcome screen, password login, auto-login from a stored password,
 * registration by passcode, logout, being signed in elsewhere, and push notifications. Each test
 * sets up server accounts or stored state, moves through screens by clicking view ids, and then
 * asserts on the top activity, on visible texts and croutons, or on the server's copy of the
 * account. The helpers at the end hold the flows shared by several tests.
 */
package com.solrario.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.solrario.android.face.HomeActivity;
import com.solrario.android.face.LoginActivity;
import com.solrario.android.face.WelcomeActivity;
import com.solrario.android.face.chat.ChatRoomActivity;
import com.solrario.android.face.register.RegisterActivity;
import com.solrario.android.face.register.RegisterPasscodeActivity;
import com.solrario.android.face.register.RegisterPersonalDataActivity;
import com.solrario.android.face.register.RegisteredActivity;
import com.solrario.android.service.AccountService;
import com.solrario.android.service.MessagingService;
import com.solrario.android.utility.Utilities;
import com.solrario.stubs.server.StubServer;
import com.solrario.stubs.start.Phone;

import org.junit.Test;

import java.time.Duration;

/** Start-up and account: welcome, login, auto-login, registration, logout, conflict, push notifications. */
public class AccountJobsTest extends AppTest {

	@Test
	public void welcomeOpensLoginAndRegistration() {
		Phone phone = Phone.start();
		assertNotNull(phone.waitFor(WelcomeActivity.class, WAIT));
		phone.click(R.id.register);
		assertTrue(phone.top() instanceof RegisterActivity);
		// Back returns to the welcome screen, so its login button can be tested next.
		phone.back();
		phone.click(R.id.login);
		assertTrue(phone.top() instanceof LoginActivity);
	}

	@Test
	public void loginWithEmptyFieldAndWrongPassword() {
		StubServer.addAccount(CC, PHONE, PASSWORD, "Alice");
		Phone phone = Phone.start();
		phone.waitFor(WelcomeActivity.class, WAIT);
		phone.click(R.id.login);
		type(phone, R.id.account_edittext, PHONE);
		// With only the account filled in, the login button stays disabled.
		assertFalse(phone.view(R.id.login_button).isEnabled());
		type(phone, R.id.password_edittext, "wrong1");
		phone.click(R.id.login_button);
		crouton(phone, R.string.login_error_login_authentication_fail);
		type(phone, R.id.password_edittext, PASSWORD);
		phone.click(R.id.login_button);
		assertNotNull(phone.waitFor(HomeActivity.class, WAIT));
	}

	@Test
	public void storedPasswordLogsInAndARefusedOneIsCleared() {
		storedAccount();
		Phone phone = startSlowly(null);
		assertNotNull(phone.waitFor(HomeActivity.class, WAIT));
		StubServer.account(ME).password = "changed";
		// The server password no longer matches the stored one, so the automatic login is refused
		// and the app lands on the welcome screen.
		Phone again = startSlowly(phone);
		assertNotNull(again.waitFor(WelcomeActivity.class, WAIT));
		synchronized (StubServer.class) { // no password left: the next start asks the server nothing
			assertNotNull(again.restart().waitFor(WelcomeActivity.class, 5000));
		}
	}

	@Test
	public void aStoredPasswordOfSixteenOrMoreCharactersLogsIn() {
		storedAccount();
		// "a much longer secret1" has 21 characters; server and stored password are set to the
		// same value, and home() must still log in with it.
		StubServer.account(ME).password = "a much longer secret1";
		AccountService.setPassword(app, "a much longer secret1");
		home();
	}

	@Test
	public void registerNewNumberThroughPasscodeAndPersonalData() {
		String number = "987654321", jid = CC + "." + number;
		Phone phone = Phone.start();
		phone.waitFor(WelcomeActivity.class, WAIT);
		register(phone, number);
		// Leaving the passcode screen by the up arrow raises a dialog; its right button confirms
		// the exit back to welcome.
		shadowOf(phone.waitFor(RegisterPasscodeActivity.class, WAIT)).clickMenuItem(android.R.id.home);
		phone.click(R.id.right);
		assertNotNull(phone.waitFor(WelcomeActivity.class, WAIT));

		register(phone, number);
		assertNotNull(phone.waitFor(RegisterPasscodeActivity.class, WAIT));
		assertFalse(phone.view(R.id.resend).isEnabled());
		// The resend button unlocks only after simulated time passes; 61 seconds is enough here.
		phone.skip(Duration.ofSeconds(61));
		assertTrue(phone.view(R.id.resend).isEnabled());
		phone.click(R.id.resend);
		crouton(phone, R.string.register_resent_passcode);
		String code = StubServer.passcode(CC, number);
		// Picks a code that is always wrong: when the real passcode is "000000" it types "111111",
		// otherwise "000000".
		type(phone, R.id.passcode, "000000".equals(code) ? "111111" : "000000");
		phone.click(R.id.ok);
		crouton(phone, R.string.register_err_passcode_auth_fail);
		// A non-numeric, four-character code gives the internal-error crouton rather than the
		// authentication failure.
		type(phone, R.id.passcode, "12a4");
		phone.click(R.id.ok);
		crouton(phone, R.string.error_internal_please_retry);
		type(phone, R.id.passcode, code);
		phone.click(R.id.ok);

		assertNotNull(phone.waitFor(RegisterPersonalDataActivity.class, WAIT));
		type(phone, R.id.name, "Bob");
		// "abc" breaks the password length rule; then "secret2" against the still-"abc"
		// confirmation fails the match check.
		type(phone, R.id.password, "abc");
		type(phone, R.id.password_confirm, "abc");
		phone.click(R.id.ok_button);
		crouton(phone, R.string.register_err_password_length_rule);
		type(phone, R.id.password, "secret2");
		phone.click(R.id.ok_button);
		crouton(phone, R.string.register_err_password_not_match_confirm);
		type(phone, R.id.password_confirm, "secret2");
		phone.click(R.id.ok_button);
		HomeActivity home = phone.waitFor(HomeActivity.class, WAIT);
		assertNotNull(home);
		assertEquals("Bob", ((TextView) home.findViewById(R.id.drawer).findViewById(R.id.name)).getText().toString());
		// The name reaches the server asynchronously, so the test polls for it instead of reading
		// it once.
		assertTrue(phone.until(() -> "Bob".equals(StubServer.account(jid).name), WAIT));
		assertEquals("secret2", StubServer.account(jid).password);
	}

	@Test
	public void registerNumberThatHasAnAccount() {
		StubServer.addAccount(CC, PHONE, PASSWORD, "Alice");
		Phone phone = Phone.start();
		phone.waitFor(WelcomeActivity.class, WAIT);
		register(phone, PHONE);
		assertNotNull(phone.waitFor(RegisteredActivity.class, WAIT));
		phone.click(R.id.login_button);
		assertNotNull(phone.waitFor(LoginActivity.class, WAIT));
		assertEquals(PHONE, ((EditText) phone.view(R.id.account_edittext)).getText().toString());
		// Coming from RegisteredActivity, the login screen has the number filled in and the
		// reset-account link hidden.
		assertEquals(View.GONE, phone.view(R.id.reset_account).getVisibility());
		phone.back();

		phone.click(R.id.register_button);
		// Registering again over an existing account asks for confirmation first; after the
		// passcode step, the new password replaces the old one on the server.
		phone.click(R.id.right);
		assertNotNull(phone.waitFor(RegisterPasscodeActivity.class, WAIT));
		type(phone, R.id.passcode, StubServer.passcode(CC, PHONE));
		phone.click(R.id.ok);
		assertNotNull(phone.waitFor(RegisterPersonalDataActivity.class, WAIT));
		type(phone, R.id.name, "Alice");
		type(phone, R.id.password, "secret9");
		type(phone, R.id.password_confirm, "secret9");
		phone.click(R.id.ok_button);
		assertNotNull(phone.waitFor(HomeActivity.class, WAIT));
		assertEquals("secret9", StubServer.account(ME).password);
	}

	@Test
	public void logoutFromTheDrawer() {
		storedAccount();
		Phone phone = home();
		phone.click(R.id.menu);
		// Drawer list positions start at 0 with the first menu item, so the loop index is both the
		// position and the id passed to performItemClick.
		ListView drawer = phone.top().findViewById(R.id.drawer).findViewById(R.id.list);
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			View item = drawer.getAdapter().getView(i, null, drawer);
			if ("Sign out".equals(((TextView) item.findViewById(R.id.title)).getText().toString())) {
				drawer.performItemClick(item, i, i);
			}
		}
		phone.pump();
		// The right button confirms the sign-out dialog.
		phone.click(R.id.right);
		assertNotNull(phone.waitFor(WelcomeActivity.class, WAIT));
		// After logout a fresh start also stops at welcome, so no stored login survived.
		assertNotNull(phone.restart().waitFor(WelcomeActivity.class, WAIT));
	}

	@Test
	public void signedInElsewhereShowsItsDialog() {
		storedAccount();
		Phone phone = home();
		// A second login of the same account on the server triggers the signed-in-elsewhere dialog
		// on this phone.
		StubServer.login(ME, PASSWORD);
		String title = app.getString(R.string.error_signed_in_by_others);
		assertTrue(phone.until(() -> phone.dialog() != null && phone.texts().contains(title), WAIT));
		// The dialog's left button leaves the app, so no activity remains on top.
		phone.click(R.id.left);
		assertNull(phone.top());
	}

	@Test
	public void pushInfoCarriesTokenAndNotificationSetting() {
		storedAccount();
		// The notification setting stored as false must reach the server as "off", together with
		// the push token.
		Utilities.setValueToSharedPreferences(app, "APP_SETTINGS", "notification", false);
		Phone phone = home();
		String token = FirebaseInstanceId.getInstance().getToken();
		StubServer.Account me = StubServer.account(ME);
		assertTrue(phone.until(() -> token.equals(me.devicetoken) && "off".equals(me.notify), WAIT));
	}

	@Test
	public void pushWhileTheChatLinkIsDownPostsANotification() {
		Phone phone = Phone.start();
		phone.waitFor(WelcomeActivity.class, WAIT);
		// The display text is percent-encoded; the notification shows it decoded, with the sender
		// prefixed.
		push("sid_1", "hello%20there");
		assertTrue(phone.until(() -> notifications().size() == 1, WAIT));
		assertEquals("Bob: hello there", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// A second push for the same sid adds no notification; two seconds of running confirm the
		// count stays at one.
		push("sid_1", "again");
		phone.run(2000);
		assertEquals(1, notifications().size());
	}

	@Test
	public void chatNotificationOpensThatChat() throws Exception {
		storedAccount();
		String bob = StubServer.addAccount(CC, "911111111", "pw1", "Bob").jid;
		String carol = StubServer.addAccount(CC, "922222222", "pw2", "Carol").jid;
		StubServer.befriend(ME, bob);
		StubServer.befriend(ME, carol);
		Phone phone = home();
		// Two chats arrive as text events with different senders and sids, each giving its own
		// notification.
		StubServer.send(bob, ME, "*text-event fromwho=" + bob + " groupid= sid=s1 content=hello%20from%20Bob");
		assertTrue(phone.until(() -> notifications().size() == 1, WAIT));
		StubServer.send(carol, ME, "*text-event fromwho=" + carol + " groupid= sid=s2 content=hi%20from%20Carol");
		assertTrue(phone.until(() -> notifications().size() == 2, WAIT));
		for (Notification n : notifications()) {
			if (n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("hello from Bob")) {
				// Fires only the notification whose text ends with Bob's message; that chat must
				// open and must not show Carol's.
				n.contentIntent.send();
			}
		}
		phone.pump();
		assertNotNull(phone.waitFor(ChatRoomActivity.class, WAIT));
		assertTrue(phone.until(() -> phone.texts().contains("hello from Bob"), WAIT));
		assertFalse(phone.texts().contains("hi from Carol"));
	}

	/** Starts the app (again) while the server is slow to answer, so the splash shows first. */
	private static Phone startSlowly(Phone running) {
		// The lock is held only while the app starts and until the version view exists; it is
		// released when the method returns.
		synchronized (StubServer.class) {
			Phone phone = running == null ? Phone.start() : running.restart();
			assertTrue(phone.until(() -> phone.view(R.id.version) != null, WAIT));
			return phone;
		}
	}

	/** Waits for the crouton with that text and for it to go, which unlocks the screen. */
	private void crouton(Phone phone, int res) {
		String text = app.getString(res);
		assertTrue(text, phone.until(() -> phone.texts().contains(text), WAIT));
		// Simulated time lets the crouton expire, and the test then waits until its text is gone.
		phone.skip(Duration.ofSeconds(5));
		assertTrue(phone.until(() -> !phone.texts().contains(text), WAIT));
	}

	/** From Welcome: the number in the registration screen, confirmed in its dialog when it is free. */
	private static void register(Phone phone, String number) {
		phone.click(R.id.register);
		type(phone, R.id.cellphone, number);
		phone.click(R.id.register_button);
		// A free number brings a confirmation dialog and a taken one opens RegisteredActivity; the
		// right button is clicked only in the dialog case.
		phone.until(() -> phone.dialog() != null || phone.top() instanceof RegisteredActivity, WAIT);
		if (phone.dialog() != null) {
			phone.click(R.id.right);
		}
	}

	/** A text message pushed by the push service to MessagingService, from Bob. */
	private void push(String sid, String text) {
		// Starts MessagingService directly with the push-message action and extras, without going
		// through the push service.
		app.startService(new Intent("com.google.firebase.MESSAGING_EVENT").setClass(app, MessagingService.class)
				.putExtra("type", "3").putExtra("sid", sid).putExtra("user", "Bob").putExtra("display", text));
	}
}
