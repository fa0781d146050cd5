/*
 * A bound Android service that uses Wi-Fi scans and network-state broadcasts to find and join an
 * open access point whose SSID is one of two prefixes followed by hex digits, called the doll
 * here. onCreate registers two receivers. Scan results pass through findWifiScanResult, which
 * stores the list and records the first doll SSID. The network-state receiver compares the joined
 * SSID with dollSSID to keep isDollConnected current. Callers bind through ServiceBinder, set a
 * listener, call startScan, then connectDoll and removeDollConnection; connect2WiFi snapshots
 * enabled networks that removeNetwork later re-enables.
 */
package com.solrario.android.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import com.solrario.android.utility.Log;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class WiFiService extends Service {

	/**
	 * Doll SSIDs start with one of these prefixes; since "MD_AP" does not start with "MDAP", the
	 * check order in isDollSSID cannot misclassify either.
	 */
	public static final String HOTSPOT_AP_SSID_PREFIX_1 = "MDAP";
	public static final String HOTSPOT_AP_SSID_PREFIX_2 = "MD_AP";

	/**
	 * Codes accepted by connect2WiFi and returned by getSecurity; any other value takes
	 * connect2WiFi's default branch, which sets key management NONE.
	 */
	public static final int WIFI_SECURE_ENCRYPTION_TYPE_NONE = 0;
	public static final int WIFI_SECURE_ENCRYPTION_TYPE_WPA_PSK = 1;
	public static final int WIFI_SECURE_ENCRYPTION_TYPE_WPA_EAP = 2;
	public static final int WIFI_SECURE_ENCRYPTION_TYPE_WEP = 3;

	private final IBinder mBinder = new ServiceBinder();
	private WifiManager mWifiManager = null;
	private WifiScanReceiver mWifiReceiver = null;
	private ConnectionChangeReceiver mWifiWatcher = null;

	private OnWiFiEventListener mListener = null;

	/**
	 * Latest scan list, null until findWifiScanResult first runs; getSSIDs hands out this same
	 * reference.
	 */
	private List<ScanResult> ssidList = null;
	/**
	 * Static, so the saved on/off state is shared by every instance of the service in the process.
	 */
	private static boolean isRecoveryWiFiEnabled;
	/**
	 * Quoted SSIDs of saved networks that were not disabled when connect2WiFi last ran;
	 * removeNetwork re-enables them and clears the list.
	 */
	private ArrayList<String> mEnabledConfigurations;
	/**
	 * Set from scan results; WifiScanReceiver resets it and isDollInLan when a scan finds no doll,
	 * but the startScan path leaves them unchanged.
	 */
	private String dollSSID = null;
	private boolean isDollInLan = false;
	private boolean isDollConnected = false;

	public WiFiService() {
	}

	public class ServiceBinder extends Binder {
		public WiFiService getService() {
			return WiFiService.this;
		}
	}

	/**
	 * onAPScanned fires on every processed scan, onDollScanned only for the first matching AP,
	 * onConnectionChanged on every network-state broadcast.
	 */
	public static abstract class OnWiFiEventListener {
		public abstract void onDollScanned(ScanResult doll);

		public abstract void onDollConnected();

		public abstract void onDollDisconnected();

		public abstract void onConnectionChanged();

		public abstract void onAPScanned(List<ScanResult> results);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		
		super.onCreate();
		
		initiateService();
	}

	@Override
	public void onDestroy() {
		// Fields are nulled after unregistering so a repeated onDestroy skips unregisterReceiver,
		// which throws for a receiver that is not registered.
		if (mWifiReceiver != null) {
			unregisterReceiver(mWifiReceiver);
			mWifiReceiver = null;
		}
		if (mWifiWatcher != null) {
			unregisterReceiver(mWifiWatcher);
			mWifiWatcher = null;
		}
		super.onDestroy();
	}

	private void initiateService() {
		mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		mWifiReceiver = new WifiScanReceiver();
		registerReceiver(mWifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		
		mWifiWatcher = new ConnectionChangeReceiver();
		IntentFilter intentFilter =new IntentFilter();
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		registerReceiver(mWifiWatcher,intentFilter);			
	}

	/**
	 * Returns false only when Wi-Fi is already in the requested state. Example: flag true, Wi-Fi
	 * off, hotspot on: the hotspot is switched off through the hidden setWifiApEnabled, Wi-Fi is
	 * enabled, and true is returned. Reflection failures are swallowed, leaving isWifiApEnabled
	 * false so the hotspot step is skipped.
	 */
	public boolean setWiFiEnabled(boolean flag) {
		
		boolean result = true;
		if (mWifiManager.isWifiEnabled() && !flag) {
			mWifiManager.setWifiEnabled(flag);
		} else if (!mWifiManager.isWifiEnabled() && flag) {
			// Hidden hotspot methods are located by name among the runtime class's declared
			// methods, since they are not callable directly.
			Method[] methods = mWifiManager.getClass().getDeclaredMethods();
			Boolean isWifiApEnabled = false;
			for (Method method : methods) {
				if (method.getName().equals("isWifiApEnabled")) {
					try {
						isWifiApEnabled = (Boolean) method.invoke(mWifiManager);
					} catch (Exception e) {
					}
				}
			}
			for (Method method : methods) {
				if (isWifiApEnabled) {					
					if (method.getName().equals("setWifiApEnabled")) {						
						try {
							// turn the hotspot off before enabling Wi-Fi
							method.invoke(mWifiManager, null, false);
						} catch (Exception e) {
						}
						break;
					}
				} else {
					// When the first read found the hotspot off, the status is read again as the
					// loop goes, so a later setWifiApEnabled entry can still switch it off.
					if (method.getName().equals("isWifiApEnabled")) {
						try {
							isWifiApEnabled = (Boolean) method.invoke(mWifiManager);
						} catch (Exception e) {
						}
					}
				}
			}
			mWifiManager.setWifiEnabled(flag);
		} else {
			result = false;
		}
		return result;
	}

	public boolean isWiFiEnabled() {
		if (mWifiManager != null) {
			return mWifiManager.isWifiEnabled();
		}
		return false;
	}

	/**
	 * findWifiScanResult runs at once on the cached results; the fresh results arrive later
	 * through WifiScanReceiver.
	 */
	public boolean startScan() {
		boolean result = mWifiManager.startScan();
		Log.d("!!!!! Kim !!!!!", "WiFiService startScan, " + result);
		findWifiScanResult();
		return result;
	}

	public List<ScanResult> getSSIDs() {
		return ssidList;
	}

	public String getDollSSID() {
		return dollSSID;
	}

	/**
	 * Depends on the last scan having set dollSSID; the doll is always joined as an open network
	 * with an empty password.
	 */
	public boolean connectDoll() {
		boolean result = isDollFound();
		if (result) {
			connect2WiFi(dollSSID, "", WIFI_SECURE_ENCRYPTION_TYPE_NONE);
		}
		return result;
	}

	public void saveRecoveryState() {
		isRecoveryWiFiEnabled = mWifiManager.isWifiEnabled();
	}

	public boolean setRecoveryState() {
		return setWiFiEnabled(isRecoveryWiFiEnabled);
	}

	/**
	 * Saved configurations are matched by quoted SSID, so networkSSID "Home" matches a config SSID
	 * of "\"Home\"". Returns false when the saved list is unavailable or the network cannot be
	 * found after adding it.
	 */
	public boolean connect2WiFi(String networkSSID, String password, int encrypionType) {
		List<WifiConfiguration> list = mWifiManager.getConfiguredNetworks();

		if (list == null)
			return false;

		// remember the networks that were not disabled so removeNetwork can re-enable them
		mEnabledConfigurations = new ArrayList<String>();

		for (WifiConfiguration i : list) {

			if (i.status != WifiConfiguration.Status.DISABLED) {
				mEnabledConfigurations.add(i.SSID);
			}

			if (i.SSID != null && ("\"" + networkSSID + "\"").equals(i.SSID)) {
				i.status = WifiConfiguration.Status.ENABLED;

				switch (encrypionType) {
				case WIFI_SECURE_ENCRYPTION_TYPE_WPA_PSK: {
					// Wrapping the password in quotes marks it as an ASCII passphrase rather than
					// a hex key.
					i.preSharedKey = "\"" + password + "\"";
					i.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
					i.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
					i.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
					i.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
					i.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
					i.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
					break;
				}
				case WIFI_SECURE_ENCRYPTION_TYPE_WPA_EAP: {
					i.preSharedKey = "\"" + password + "\"";
					i.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
					i.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
					break;
				}
				case WIFI_SECURE_ENCRYPTION_TYPE_WEP: {
					i.wepKeys[0] = "\"" + password + "\"";
					i.wepTxKeyIndex = 0;

					i.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
					i.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
					break;
				}
				default: {
					i.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
					break;
				}
				}
				// Order matters: save the changes, drop the current link, enable this network
				// while disabling the others, then reconnect.
				mWifiManager.updateNetwork(i);
				mWifiManager.disconnect();
				mWifiManager.enableNetwork(i.networkId, true);
				mWifiManager.reconnect();

				return true;
			}
		}

		// An unsaved network is always added as open, whatever password and encryption type were
		// passed.
		WifiConfiguration conf = new WifiConfiguration();
		conf.SSID = "\"" + networkSSID + "\"";
		conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

		mWifiManager.addNetwork(conf);

		// The list is read again to find the networkId of the config just added, matched by SSID.
		List<WifiConfiguration> list2 = mWifiManager.getConfiguredNetworks();
		for (WifiConfiguration i : list2) {
			if (i.SSID != null && ("\"" + networkSSID + "\"").equals(i.SSID)) {
				mWifiManager.disconnect();
				mWifiManager.enableNetwork(i.networkId, true);
				mWifiManager.reconnect();

				return true;
			}
		}
		return false;
	}

	/**
	 * Maps key-management bits to the codes above, checking PSK, then EAP; an IEEE8021X bit maps
	 * to the WEP code.
	 */
	private int getSecurity(WifiConfiguration config) {
		if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
			return WIFI_SECURE_ENCRYPTION_TYPE_WPA_PSK;
		}
		if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)) {
			return WIFI_SECURE_ENCRYPTION_TYPE_WPA_EAP;
		}
		return config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X) ? WIFI_SECURE_ENCRYPTION_TYPE_WEP : WIFI_SECURE_ENCRYPTION_TYPE_NONE;
	}

	/**
	 * Before removing the target, the snapshot's networks are re-enabled with disableOthers false,
	 * undoing connect2WiFi's exclusive enable; returns false if the SSID is not saved.
	 */
	public boolean removeNetwork(String networkSSID) {

		if (mWifiManager == null)
			return false;

		List<WifiConfiguration> list = mWifiManager.getConfiguredNetworks();

		if (list == null)
			return false;

		for (WifiConfiguration i : list) {
			if (i.SSID != null && ("\"" + networkSSID + "\"").equals(i.SSID)) {

				if (mEnabledConfigurations != null) {
					for (String ssid : mEnabledConfigurations) {
						for (WifiConfiguration j : list) {
							if (ssid.equals(j.SSID)) {
								mWifiManager.enableNetwork(j.networkId, false);
							}
						}
					}
					mEnabledConfigurations.clear();
				}

				return mWifiManager.removeNetwork(i.networkId);
			}
		}
		return false;
	}

	public boolean removeDollConnection() {
		Log.d("!!!!! Kim !!!!!", "removeDollConnection");
		// Null or empty dollSSID returns false without touching saved networks.
		return (dollSSID != null && !"".equals(dollSSID)) ? removeNetwork(dollSSID) : false;
	}

	public boolean isDollConnected() {
		return isDollConnected;
	}

	public boolean isDollFound() {
		return isDollInLan;
	}

	/**
	 * Expects an unquoted SSID of at least 8 characters whose text after the prefix parses as hex.
	 * Example: "MDAP1A2B" gives suffix "1A2B", parsed, true; "MD_APxyz" fails to parse and the
	 * exception leaves b false.
	 */
	private boolean isDollSSID(String ssid) {
		boolean b = false;
		if (ssid != null && !"".equals(ssid) && 8 <= ssid.length()) {
			try {
				if (ssid.startsWith(HOTSPOT_AP_SSID_PREFIX_1)) {
					new BigInteger((ssid.substring(HOTSPOT_AP_SSID_PREFIX_1.length())), 16);
					b = true;
				} else if (ssid.startsWith(HOTSPOT_AP_SSID_PREFIX_2)) {
					new BigInteger((ssid.substring(HOTSPOT_AP_SSID_PREFIX_2.length())), 16);
					b = true;
				}
			} catch (Exception e) {
				// Not an BigInteger
			}
		}
		return b;
	}

	/**
	 * The platform reports the SSID in quotes, so they are stripped; returns null when Wi-Fi is
	 * not connected or the SSID is empty.
	 */
	public static String getCurrentSsid(Context context) {
		String ssid = null;
		ConnectivityManager connManager;
		connManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
		NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (networkInfo.isConnected()) {
			final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
			if (connectionInfo != null && !TextUtils.isEmpty(connectionInfo.getSSID())) {
				ssid = connectionInfo.getSSID();
				ssid = ssid.replace("\"", "");
			}
		}
		return ssid;
	}

	/**
	 * Unlike the SSID, the BSSID is returned as reported, with no quote stripping.
	 */
	public static String getCurrentBssid(Context context) {
		String bssid = null;
		ConnectivityManager connManager;
		connManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
		NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (networkInfo.isConnected()) {
			final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
			if (connectionInfo != null && !TextUtils.isEmpty(connectionInfo.getBSSID())) {
				bssid = connectionInfo.getBSSID();
			}
		}
		return bssid;
	}

	private boolean findWifiScanResult() {

		if (mWifiManager == null)
			return false;

		// Remove all old DOLL SSID
		List<WifiConfiguration> list = mWifiManager.getConfiguredNetworks();

		if (list != null) {
			for (WifiConfiguration i : list) {
				Log.d("!!!!! Kim !!!!!", "WifiConfiguration - i.SSID==" + i.SSID);
				// Saved doll configs are removed only while the doll is not connected, so stale
				// entries go but the live link stays.
				if (!isDollConnected && i.SSID != null && isDollSSID(i.SSID.replace("\"", ""))) {
					Log.d("!!!!! Kim !!!!!", "-> remove");
					mWifiManager.removeNetwork(i.networkId);
				}
			}
		}

		// Collect all SSID
		ssidList = mWifiManager.getScanResults();

		if (mListener != null) {
			mListener.onAPScanned(ssidList);
		}

		// Report the first DOLL SSID found
		for (ScanResult ap : ssidList) {
			if (isDollSSID(ap.SSID)) {
				dollSSID = ap.SSID;
				isDollInLan = true;
				if (mListener != null) {
					mListener.onDollScanned(ap);
				}
				return true;
			}
		}
		return false;
	}

	public void setOnWiFiEventListener(OnWiFiEventListener listener) {
		mListener = listener;
	}

	private class WifiScanReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context c, Intent intent) {
			Log.d("!!!!! Kim !!!!!", "WifiScanReceiver - onReceive");

			// A scan without a doll resets the doll state so isDollFound and connectDoll stop
			// using an AP that left range.
			if (!findWifiScanResult()) {
				dollSSID = null;
				isDollInLan = false;
			}
		}
	}


	private class ConnectionChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context c, Intent intent) {
            if (mListener != null) {
                mListener.onConnectionChanged();
            }

            // onConnectionChanged has already fired regardless of the action or content.
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {

                NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                WifiInfo wifiInfo = (WifiInfo) intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);

                // Both raw and quoted forms are compared because WifiInfo usually reports the SSID
                // in quotes while dollSSID holds the unquoted scan value.
                if (networkInfo != null && wifiInfo != null && networkInfo.isConnected() && dollSSID != null && (dollSSID.equals(wifiInfo.getSSID()) || ("\"" + dollSSID + "\"").equals(wifiInfo.getSSID()))) {
                    isDollConnected = true;
                    if (mListener != null) {
                        mListener.onDollConnected();
                    }
                } else if (isDollConnected) {
                    isDollConnected = false;
                    if (mListener != null) {
                        mListener.onDollDisconnected();
                    }
                }
            }
        }
    }

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system will not recreate the service after killing it.
        return START_NOT_STICKY;
    }
}
