// Stand-in for Realtek's SimpleConfig library: sends the Wi-Fi profile to the doll stand-in on UDP 127.0.0.1:11002,
// its fields URL-encoded so that a network name or password may hold any character, '#' too.
package com.realtek.simpleconfiglib;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

public class SCLibrary {
	private static final String TAG = "SCLibrary";
	private static final int DOLL_PORT = 11002;
	private static final int SEND_INTERVAL_MS = 500;
	// 127.0.0.1 in WifiInfo.getIpAddress() byte order (first octet in the low byte).
	private static final int LOOPBACK_IP_INT = 0x0100007F;

	public static int TotalConfigTimeMs;
	/**
	 * Only TotalConfigTimeMs is read in this stub, so this and the other timing fields below have
	 * no effect, unlike the Realtek library, which paces its sending by them.
	 */
	public static int OldModeConfigTimeMs;
	public static int ProfileSendRounds;
	public static int ProfileSendTimeIntervalMs;
	public static int PacketSendTimeIntervalMs;
	public static int EachPacketSendCounts;

	public Handler TreadMsgHandler;

	private WifiManager mWifiManager;
	private String mPin, mBssid, mSsid, mPassword, mProfile;
	private int mIp;
	private String mStaMac, mStaIp;
	private DatagramSocket mSocket;

	public void rtk_sc_init() {
		rtk_sc_reset();
	}

	public void rtk_sc_exit() {
		rtk_sc_stop();
	}

	public void WifiInit(Context context) {
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public void WifiStartScan() {
		mWifiManager.startScan();
	}

	public int WifiGetIpInt() {
		int ip = mWifiManager.getConnectionInfo().getIpAddress();
		// When the Wi-Fi connection reports address 0, this stub gives loopback rather than the 0
		// that WifiInfo returns.
		return (0 == ip) ? LOOPBACK_IP_INT : ip;
	}

	public void rtk_sc_reset() {
		mPin = mBssid = mSsid = mPassword = mProfile = null;
		mIp = 0;
		mStaMac = mStaIp = null;
	}

	public void rtk_sc_set_pin(String pin) {
		mPin = pin;
	}

	public void rtk_sc_set_bssid(String bssid) {
		mBssid = bssid;
	}

	public void rtk_sc_set_ssid(String ssid) {
		mSsid = ssid;
	}

	public void rtk_sc_set_password(String password) {
		mPassword = password;
	}

	public void rtk_sc_set_ip(int ip) {
		mIp = ip;
	}

	public void rtk_sc_build_profile() {
		String ip = (mIp & 0xff) + "." + ((mIp >> 8) & 0xff) + "." + ((mIp >> 16) & 0xff) + "." + ((mIp >>> 24) & 0xff);
		mProfile = "simpleconfig#" + field(mSsid) + "#" + field(mPassword) + "#" + field(mPin) + "#" + ip;
	}

	private static String field(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	public synchronized void rtk_sc_start() {
		rtk_sc_stop();
		final DatagramSocket socket;
		try {
			socket = new DatagramSocket();
			socket.setSoTimeout(SEND_INTERVAL_MS);
		} catch (IOException e) {
			Log.w(TAG, "rtk_sc_start: " + e.getMessage());
			return;
		}
		mSocket = socket;
		final byte[] profile = mProfile.getBytes(StandardCharsets.UTF_8);
		final long end = System.currentTimeMillis() + TotalConfigTimeMs;
		new Thread() {
			@Override
			public void run() {
				byte[] buf = new byte[512];
				DatagramPacket reply = new DatagramPacket(buf, buf.length);
				try {
					InetAddress doll = InetAddress.getByName("127.0.0.1");
					while (System.currentTimeMillis() < end) {
						socket.send(new DatagramPacket(profile, profile.length, doll, DOLL_PORT));
						try {
							socket.receive(reply);
						} catch (SocketTimeoutException e) {
							continue;
						}
						String[] ack = new String(buf, 0, reply.getLength(), StandardCharsets.UTF_8).split("#");
						if (3 == ack.length && "simpleconfig-ack".equals(ack[0])) {
							mStaMac = ack[1];
							mStaIp = ack[2];
							TreadMsgHandler.sendEmptyMessage(0);
						}
						break;
					}
				} catch (IOException e) {
					// rtk_sc_stop closed the socket, or sending failed
				}
				socket.close();
			}
		}.start();
	}

	public synchronized void rtk_sc_stop() {
		if (null != mSocket) {
			mSocket.close();
			mSocket = null;
		}
	}

	public void rtk_sc_get_connected_sta_info(List<HashMap<String, Object>> info) {
		info.clear();
		if (null != mStaMac) {
			HashMap<String, Object> sta = new HashMap<String, Object>();
			sta.put("MAC", mStaMac);
			sta.put("IP", mStaIp);
			info.add(sta);
		}
	}
}
