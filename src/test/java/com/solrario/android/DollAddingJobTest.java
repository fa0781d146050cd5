/*
 * Walks the add-a-doll flow from Home's add button through the Wi-Fi step, the sound-based sending
 * and the result screen, with Wi-Fi, connectivity, location and audio faked through Robolectric
 * shadows. A paired stub doll lets success be checked against the server, while its absence lets
 * two minutes pass into the failure screen. Other tests check that leaving Home at once opens
 * nothing, that cancelling restores Wi-Fi's earlier off state, and that a denied location
 * permission shows its dialog and leads to the app's settings. Each test stores the account before
 * starting the app.
 */
package com.solrario.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import com.solrario.android.face.HomeActivity;
import com.solrario.android.face.doll.DollAddingProcess1SCActivity;
import com.solrario.android.face.doll.DollAddingProcess2SCActivity;
import com.solrario.android.face.doll.DollAddingProcess3Activity;
import com.solrario.android.face.settings.DollSettingsActivity;
import com.solrario.android.service.SolrarioService;
import com.solrario.stubs.server.Doll;
import com.solrario.stubs.server.StubServer;
import com.solrario.stubs.start.Phone;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.Arrays;

import androidx.test.platform.app.InstrumentationRegistry;

public class DollAddingJobTest extends AppTest {
	/**
	 * Set by onHomeWifi or directly by the cancelling test before it is read.
	 */
	private WifiManager wifi;

	/** The phone on its home Wi-Fi (GPS on), with an old doll network still saved. */
	private void onHomeWifi() {
		wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Home AP");
		shadowOf(info).setBSSID("00:11:22:33:44:55");
		shadowOf(wifi).setConnectionInfo(info);
		ScanResult ap = new ScanResult();
		ap.SSID = "Home AP";
		shadowOf(wifi).setScanResults(Arrays.asList(ap));
		// Saves the home network and an old doll network; success must remove the latter.
		for (String ssid : new String[] {"Home AP", "MDAP1A2B"}) {
			WifiConfiguration c = new WifiConfiguration();
			// Saved SSIDs are stored within double quotes.
			c.SSID = "\"" + ssid + "\"";
			wifi.addNetwork(c);
		}
		// Reports a connected Wi-Fi network so the app sees the phone as on Wi-Fi.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// GPS on, as the Wi-Fi name is read only with location available.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	/** From Home's add button to step 2, the tuid fetched. */
	private DollAddingProcess2SCActivity toStep2(Phone phone) {
		phone.click(R.id.add);
		assertNotNull(phone.waitFor(DollAddingProcess1SCActivity.class, 5000));
		// The right button on step 1 goes on to step 2.
		phone.click(R.id.right);
		DollAddingProcess2SCActivity step2 = phone.waitFor(DollAddingProcess2SCActivity.class, WAIT);
		assertNotNull("no step 2: " + phone.texts(), step2);
		return step2;
	}

	/**
	 * Enters the Wi-Fi password and presses the right button twice, which in addsADollFromHome
	 * starts the sound counted by the audio listener.
	 */
	private void confirmWifi(Phone phone, String password) {
		type(phone, R.id.wifi_password, password);
		phone.click(R.id.right);
		phone.click(R.id.right);
	}

	@Test
	public void addsADollFromHome() {
		storedAccount();
		// The stub doll waits to be paired by this MAC; its fields are then checked after success.
		Doll doll = StubServer.pairDoll("00:E0:4C:87:00:01");
		doll.name = "Bobo";
		onHomeWifi();
		Phone phone = home();
		toStep2(phone);
		EditText ssid = phone.view(R.id.ssid);
		assertTrue(phone.until(() -> "Home AP".equals(ssid.getText().toString()), 5000));
		// An array so the listener lambda can count into it.
		int[] frames = {0};
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> frames[0]++);
		confirmWifi(phone, "roof7#Door");
		// The ultrasound: owner, SSID and password, six rounds
		assertTrue(phone.until(() -> frames[0] > 0, 5000));
		// Skips past the whole sending so every round has played.
		phone.skip(Duration.ofSeconds(30));
		// Three parts in each of six rounds, so 18 writes to the audio track.
		assertEquals(18, frames[0]);

		assertNotNull("no success: " + phone.texts(), phone.waitFor(DollAddingProcess3Activity.class, WAIT));
		// Pairing assigned the doll its jid and this phone as owner, with the home Wi-Fi stored
		// first.
		assertEquals("toy0001", doll.jid);
		assertEquals(ME, doll.owner);
		assertEquals("Home AP", doll.ssids[0]);
		assertEquals("roof7#Door", doll.passwords[0]);
		for (WifiConfiguration c : wifi.getConfiguredNetworks()) {
			assertFalse("old doll network kept", c.SSID.contains("MDAP"));
		}

		phone.click(R.id.right);
		assertNotNull("no doll settings: " + phone.texts(), phone.waitFor(DollSettingsActivity.class, 15000));
		assertTrue(phone.until(() -> phone.texts().contains("Bobo"), 5000));
		phone.back();
		assertNotNull(phone.waitFor(HomeActivity.class, 5000));
		assertTrue("no card: " + phone.texts(), phone.until(() -> phone.texts().contains("Bobo"), 10000));
		assertEquals(View.VISIBLE, phone.view(R.id.friend_layout).getVisibility());
		// Adding the doll also created its chat rooms in the local database.
		assertNotNull(SolrarioService.getDB(app).getChatRoomsByDollGroup("toy0001"));
	}

	@Test
	public void noDollAnsweringShowsTheFailureScreenThatStartsOver() {
		storedAccount();
		onHomeWifi();
		Phone phone = home();
		toStep2(phone);
		confirmWifi(phone, "wifi-pass");
		// Two minutes with no doll answering ends the wait in failure.
		phone.skip(Duration.ofMinutes(2));
		assertNotNull(phone.waitFor(DollAddingProcess3Activity.class, 5000));
		assertTrue(phone.texts().contains(app.getString(R.string.doll_adding_process_result_fail_title_text)));
		phone.click(R.id.right);
		assertNotNull(phone.waitFor(DollAddingProcess1SCActivity.class, 5000));
	}

	@Test
	public void leavingHomeRightAfterAddOpensNothing() {
		storedAccount();
		Phone phone = home();
		phone.click(R.id.add);
		// Back right after the add tap; three seconds later step 1 must not be on top.
		phone.back();
		phone.run(3000);
		assertFalse(phone.top() instanceof DollAddingProcess1SCActivity);
	}

	@Test
	public void cancellingRestoresTheWifiState() {
		storedAccount();
		wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false);
		Phone phone = home();
		phone.click(R.id.add);
		assertNotNull(phone.waitFor(DollAddingProcess1SCActivity.class, 5000));
		// Step 1 turns Wi-Fi on; cancelling with the left button turns it back off.
		assertTrue(phone.until(wifi::isWifiEnabled, 5000));
		phone.click(R.id.left);
		assertNotNull(phone.waitFor(HomeActivity.class, 5000));
		assertFalse(wifi.isWifiEnabled());
	}

	@Test
	public void deniedLocationPermissionShowsItsDialog() {
		storedAccount();
		onHomeWifi();
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		Phone phone = home();
		DollAddingProcess2SCActivity step2 = toStep2(phone);
		String[] asked = shadowOf(step2).getLastRequestedPermission().requestedPermissions;
		assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, asked[0]);
		// The system's permission dialog covers the screen; the user denies.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(step2);
		step2.onRequestPermissionsResult(0, asked, new int[] {PackageManager.PERMISSION_DENIED});
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(step2);
		phone.pump();
		assertTrue(phone.texts().contains(app.getString(R.string.doll_adding_dialog_setting_wifi_location_permission_denied)));
		// Without the permission the Wi-Fi name stays empty.
		assertEquals("", ((EditText) step2.findViewById(R.id.ssid)).getText().toString());
		phone.click(R.id.left);
		// The left button opens this app's details in the system settings, the last external
		// intent started.
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, phone.external.get(phone.external.size() - 1).getAction());
	}
}
