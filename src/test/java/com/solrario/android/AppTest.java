package com.solrario.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.solrario.android.face.HomeActivity;
import com.solrario.android.service.AccountService;
import com.solrario.android.utility.Utilities;
import com.solrario.stubs.server.StubServer;
import com.solrario.stubs.start.Phone;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs run from the app's start against the stub server, on a phone that grants what it asks. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static final String CC = "886", PHONE = "912345678", PASSWORD = "secret1", ME = "886.912345678";
	protected static final long WAIT = 30000;

	protected Application app;

	@Before
	public void server() {
		StubServer.start();
		StubServer.reset();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
	}

	/** This phone's account on the server, its password stored as an earlier login left it. */
	protected void storedAccount() {
		StubServer.addAccount(CC, PHONE, PASSWORD, "Alice");
		AccountService.setCountryCode(app, CC);
		AccountService.setPhone(app, PHONE);
		AccountService.setPassword(app, PASSWORD);
		Utilities.setValueToSharedPreferences(app, "ACCOUNT_INFORMATION", "jid", ME);
	}

	/** Starts the app with the stored account and waits for Home. */
	protected Phone home() {
		Phone phone = Phone.start();
		if (phone.waitFor(HomeActivity.class, WAIT) == null) {
			throw new AssertionError("Home did not come; on screen: " + phone.top() + " " + phone.texts());
		}
		return phone;
	}
}
