package com.solrario.android.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solrario.android.data.D;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Runs a reachability check on a new thread and reports the result once through the listener. The
 * callback runs on that worker thread, not on the UI thread.
 */
public class ConnectionState {
	public static OnCheckListener mConnectionState = null;
	private static Context mContext = null;

	public static abstract class OnCheckListener {
		public abstract void onCheckedConnection(boolean isInternetConnected);
	}

	/**
	 * The listener and context are stored in static fields. A second call replaces the stored
	 * listener; an earlier check, if still running, still reports to the listener it was given.
	 */
	public void checkNetWorkConnection(final Context context, final OnCheckListener listener) {
		mConnectionState = listener;
		mContext = context;

		new Thread() {
			public void run() {
				final OnCheckListener mConnectionState = listener;
				final Context mContext = context;
				final ConnectivityManager connMgr = (ConnectivityManager) mContext
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				final NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

				// If there is no active network, or it is not connected, the result is false and
				// no request is made.
				if ((networkInfo == null) || !networkInfo.isConnected()) {
					if (mConnectionState != null) {
						mConnectionState.onCheckedConnection(false);
					}
					return;
				} else {
					/**
					 * using a http client with a few seconds timeout to check
					 * if the network is really available. The status code is
					 * the indicator.
					 */
					DefaultHttpClient httpClient = Utilities.getMyHttpClient(8 * 1000);
					try {
						HttpGet req = new HttpGet("http://" + D.SERVER_IP + ":9090");
						int statusCode = httpClient.execute(req).getStatusLine()
								.getStatusCode();

						// Only HTTP 200 counts as connected. Any other status, a timeout or an
						// exception reports false.
						if (statusCode == HttpStatus.SC_OK) {
							Log.e("Kaiiiiiii",
									"checkNetWorkConnection SC_OK mConnectionState="
											+ mConnectionState);
							if (mConnectionState != null) {
								mConnectionState.onCheckedConnection(true);
							}
						} else {
							Log.e("Kaiiiiiii",
									"checkNetWorkConnection Others mConnectionState="
											+ mConnectionState);
							if (mConnectionState != null) {
								mConnectionState.onCheckedConnection(false);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						if (mConnectionState != null) {
							mConnectionState.onCheckedConnection(false);
							Log.e("Kaiiiiiii",
									"checkNetWorkConnection mConnectionState.onCheckedConnection(false)");
						}
					}
				}
			}
		}.start();
	}
}
