package com.solrario.android;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.solrario.android.face.HomeActivity;
import com.solrario.android.service.AccountService;
import com.solrario.android.utility.Utilities;
import com.solrario.stubs.server.StubServer;
import com.solrario.stubs.start.Phone;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

/** Jobs run from the app's start against the stub server, on a phone that grants what it asks. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static final String CC = "886", PHONE = "912345678", PASSWORD = "secret1", ME = "886.912345678";
	protected static final String BOB = "886.987654321", BOB_PW = "secret2", FAMILY = "1700000000001." + BOB, MEMBERS = BOB + "," + ME + ",toy0022";
	protected static final long WAIT = 30000;

	protected Application app;

	@Before
	public void server() {
		StubServer.start();
		StubServer.reset();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** This phone's account on the server, its password stored as an earlier login left it. */
	protected void storedAccount() {
		StubServer.addAccount(CC, PHONE, PASSWORD, "Alice");
		AccountService.setCountryCode(app, CC);
		AccountService.setPhone(app, PHONE);
		AccountService.setPassword(app, PASSWORD);
		Utilities.setValueToSharedPreferences(app, "ACCOUNT_INFORMATION", "jid", ME);
	}

	/** Bob, this phone's friend, on the server. */
	protected static void bob() {
		StubServer.addAccount(CC, "987654321", BOB_PW, "Bob");
		StubServer.befriend(ME, BOB);
	}

	/** This phone's account with its doll Teddy; her friend Bob, whose doll Bunny is in his family group with her. */
	protected void family() {
		storedAccount();
		bob();
		StubServer.addDoll("toy0011", ME, "Teddy", "AA:BB:CC:00:00:11");
		StubServer.addDoll("toy0022", BOB, "Bunny", "AA:BB:CC:00:00:22");
		StubServer.addGroup(FAMILY, MEMBERS, "Bob family");
	}

	/** Starts the app with the stored account and waits for Home. */
	protected Phone home() {
		Phone phone = Phone.start();
		if (phone.waitFor(HomeActivity.class, WAIT) == null) {
			throw new AssertionError("Home did not come; on screen: " + phone.top() + " " + phone.texts());
		}
		return phone;
	}

	protected List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	protected static void type(Phone phone, int id, String text) {
		((EditText) phone.view(id)).setText(text);
		phone.pump();
	}

	/** Taps the text view showing that text, in the dialog first, then on the screen. */
	protected static void tap(Phone phone, String text) {
		TextView v = find(phone, text);
		assertNotNull(text + " not in " + phone.texts(), v);
		v.performClick();
		phone.pump();
	}

	protected static void tap(Phone phone, int text) {
		tap(phone, phone.top().getString(text));
	}

	/** The shown text view with that text, in the dialog first, then on the screen; or null. */
	protected static TextView find(Phone phone, String text) {
		Dialog d = phone.dialog();
		TextView v = d != null ? find(d.getWindow().getDecorView(), text) : null;
		return v != null ? v : find(phone.top().getWindow().getDecorView(), text);
	}

	protected static TextView find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return (TextView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** A small picture as a camera or a vCard holds it. */
	protected static byte[] jpeg() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}
}
