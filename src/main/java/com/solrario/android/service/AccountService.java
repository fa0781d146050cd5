/*
 * Manages the signed-in account of an XMPP chat client. It keeps country code, phone, jid, display
 * name, language and an encoded password in one shared-preferences file, and it starts sign-in by
 * broadcasting a sign-in intent once a network check passes. The inner receiver reads
 * connection-state broadcasts and updates the static state. After a successful connection it
 * stores the password, looks up the jid over HTTP and requests the vCard. When the network check
 * fails, or an established session finishes, a background thread retries automatic login with a
 * growing delay until a connect broadcast or logout clears the retry flag. All state is static, so
 * logins depend on mContext having been set by onCreate or onStartCommand.
 */
package com.solrario.android.service;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import com.solrario.android.Manifest;
import com.solrario.android.data.D;
import com.solrario.android.utility.ConnectionState;
import com.solrario.android.utility.Utilities;
import com.solrario.android.utility.libxclient;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountService extends Service {
	/**
	 * mState takes one of these values. isLogin treats only STATE_SIGNED as logged in, and the
	 * receiver sets STATE_UNSIGNED_CONFLICT when the server reports a conflict disconnect.
	 */
	public final static int STATE_UNSIGNED_CONFLICT = -1;
	public final static int STATE_UNSIGNED = 0;
	public final static int STATE_SIGNING = 1;
	public final static int STATE_SIGNED = 2;
	public final static int STATE_RESIGNING = 3;

	public final static int RESULT_UNKNOWN = 0;
	public final static int RESULT_SUCCESS = 1;
	public final static int RESULT_FAILURE = -1;
	public final static int RESULT_DISCONNECTED = -2;
	public final static int RESULT_DISCONNECTED_CONFLICT = -3;
	public final static int RESULT_ROSTER_GOTTEN = 2;

	private static ConnectionState mConnectionState = new ConnectionState();

	/**
	 * Credentials of the pending login, read by onCheckListener when it builds the sign-in
	 * broadcast. mPWD is cleared once it has been persisted after a connect.
	 */
	private static String mAccount = "";
	private static String mPWD = "";

	/**
	 * The listener and the retry thread both call methods on this context, so it must be set
	 * before a login's network check calls back.
	 */
	private static Context mContext = null;
	private static int mState = STATE_UNSIGNED;
	/**
	 * Volatile because the retry thread reads it while the receiver and logout write it from other
	 * threads. It is true while a retry thread is running and also stops a second thread from
	 * starting.
	 */
	private static volatile boolean isNeedToRetry = false;

	/**
	 * If the network check passes, this broadcasts a sign-in request restricted to this package.
	 * If it fails, it falls back to the retry loop.
	 */
	private static ConnectionState.OnCheckListener onCheckListener = new ConnectionState.OnCheckListener() {
		@Override
		public void onCheckedConnection(boolean result) {
			if (result) {
				Intent intent = new Intent("com.solrario.android.acion.SIGN_IN");
				intent.setPackage(mContext.getPackageName());
				intent.putExtra("serverip", D.SERVER_IP);
				// The bare account gets the fixed server domain and the "/appclient" resource
				// appended, e.g. "44.7700900123" becomes that number followed by the domain and
				// "/appclient".
				intent.putExtra("account", mAccount + "@xmpp-server.example/" + "appclient");
				intent.putExtra("password", mPWD);
				mContext.sendBroadcast(intent);
			} else {
				retryLogin();
			}
		}
	};

	/**
	 * Every value below lives in this single preferences file, and logout deletes the whole file
	 * at once.
	 */
	private static final String SP_ACCOUNT_INFORMATION = "ACCOUNT_INFORMATION";

	private static final String ACCOUNT_INFORMATION_COUNTRY_CODE = "country_code";

	/**
	 * The encoded password is spread over these five keys. See setPassword for the layout.
	 */
	private static final String ACCOUNT_INFORMATION_PASSWORD_1 = "password1";
	private static final String ACCOUNT_INFORMATION_PASSWORD_2 = "password2";
	private static final String ACCOUNT_INFORMATION_PASSWORD_3 = "password3";
	private static final String ACCOUNT_INFORMATION_PASSWORD_4 = "password4";
	private static final String ACCOUNT_INFORMATION_PASSWORD_5 = "password5";
	private static final String ACCOUNT_INFORMATION_DISPLAY_NAME = "name";
	private static final String ACCOUNT_INFORMATION_PHONE = "phone";
	private static final String ACCOUNT_INFORMATION_COUNTRY = "country";
	private static final String ACCOUNT_INFORMATION_JID = "jid";
	private static final String ACCOUNT_INFORMATION_LANGUAGE = "language";

	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.solrario.android.action.XMPP_STATE");
		filter.addAction("com.solrario.android.action.XMPP_VCARD");
		// Requiring this permission means only senders that hold it can deliver the state and
		// vCard broadcasts.
		registerReceiver(mXMPPBroadcastReceiver, filter, Manifest.permission.C2D_MESSAGE, null);

		// The service signs in by itself on creation only when a stored password decodes to
		// non-empty text and no session is already signed.
		String password = getPassword(getApplicationContext());
		if (password != null && !"".equals(password) && !isLogin()) {
			loginAutomatically(getApplicationContext());
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (mContext == null) {
			mContext = this;
		}
		// With START_NOT_STICKY the system does not recreate the service after killing it.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Pairs with the registration in onCreate.
		unregisterReceiver(mXMPPBroadcastReceiver);
		super.onDestroy();
	}

	/**
	 * Country code and phone are stored first so that loginAutomatically can rebuild the account
	 * later. They are then joined by getUniPhoneNumber.
	 */
	public static void login(Context context, String countryCode, String phone, String password) {
		setCountryCode(context, countryCode);
		setPhone(context, phone);
		login(context, getUniPhoneNumber(countryCode, phone), password);
	}

	/**
	 * Only records the credentials and starts a network check. The sign-in itself happens
	 * asynchronously in onCheckListener, and the password is persisted only after a "connected"
	 * broadcast.
	 */
	public static void login(Context context, String account, String password) {

		mAccount = account;
		mPWD = password;
		mConnectionState.checkNetWorkConnection(context, onCheckListener);
	}

	/**
	 * A numeric stored phone means a phone login; otherwise the stored jid is used. Returns true
	 * when a login was started, not when it succeeded.
	 */
	public static boolean loginAutomatically(Context context) {
		String countryCode = getCountryCode(context);
		String phone = getPhone(context);
		String password = getPassword(context);
		if (Utilities.isNumeric(phone)) {
			if (countryCode != null && phone != null && password != null) {
				login(context, countryCode, phone, password);
				return true;
			}
		} else {
			String account = getAccount(context);
			if (account != null && password != null) {
				login(context, account, password);
				return true;
			}
		}
		return false;
	}

	private static boolean isNetworkAvailable() {
		ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		if (info == null || info.isConnected() == false) {
			return false;
		}
		return true;
	}

	/**
	 * The retry delay is count * 2500 ms, with count kept between 1 and 15, so the wait ranges
	 * from 2.5 s to 37.5 s.
	 */
	private final static int RETRY_INCREASE_UNIT = 2500;
	private final static int RETRY_INCREASE_LIMIT = 15;

	private static void retryLogin() {

		if (isNeedToRetry) {
			return;
		}

		isNeedToRetry = true;
		Thread thread = new Thread() {
			private int count = 1;

			@Override
			public void run() {
				while (isNeedToRetry) {
					// While libxclient.bInside is set, the loop only sleeps and repeats, without
					// trying to log in or changing count.
					if (libxclient.bInside) {
						try {
							sleep(count * RETRY_INCREASE_UNIT);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					} else {
						try {
							sleep(count * RETRY_INCREASE_UNIT);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					// loginAutomatically runs its own network check. If that check fails, the
					// resulting retryLogin call returns at once because the flag is already set.
					if (isNetworkAvailable()) {
						AccountService.loginAutomatically(mContext);
					}

					// Retry quickly while the app is in the foreground, otherwise back off
					ActivityManager am = (ActivityManager) mContext.getSystemService(ACTIVITY_SERVICE);
					// getRunningTasks(1) returns at most the top task. If its top activity belongs
					// to this package, count drops back to 1; otherwise it rises by one per pass
					// up to 15, so after 14 background passes the delay is 37.5 s.
					List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
					for (ActivityManager.RunningTaskInfo info : tasks) {
						if (info.topActivity != null) {
							if (mContext.getPackageName().equals(info.topActivity.getPackageName())) {
								count = 1;
								// Skips the increment below for this task.
								continue;
							}
						}

						if (RETRY_INCREASE_LIMIT > count) {
							++count;
						}
					}
				}
			}
		};
		thread.start();
	}

	public static boolean isLogin() {
		return STATE_SIGNED == mState;
	}

	/**
	 * Sends the sign-out broadcast, marks the state unsigned, and makes the retry thread exit at
	 * its next loop check. It then deletes all stored account data, password included. The return
	 * value reflects only the deletion.
	 */
	public static boolean logout(Context context) {
		Intent intent = new Intent("com.solrario.android.acion.SIGN_OUT");
		context.sendBroadcast(intent);

		boolean result = false;
		try {
			mState = STATE_UNSIGNED;
			isNeedToRetry = false;
			result = Utilities.deleteSharedPreferences(context, SP_ACCOUNT_INFORMATION);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return result;
	}

	public static boolean setCountryCode(Context context, String countryCode) {
		return Utilities.setValueToSharedPreferences(context, SP_ACCOUNT_INFORMATION, ACCOUNT_INFORMATION_COUNTRY_CODE, countryCode);
	}

	/**
	 * This getter and the ones below return null when reading the preference throws.
	 */
	public static String getCountryCode(Context context) {
		String countryCode = null;
		try {
			countryCode = Utilities.getStringFromSharedPreferences(context, SP_ACCOUNT_INFORMATION, ACCOUNT_INFORMATION_COUNTRY_CODE);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return countryCode;
	}

	public static boolean setPhone(Context context, String phone) {
		return Utilities.setValueToSharedPreferences(context, SP_ACCOUNT_INFORMATION, ACCOUNT_INFORMATION_PHONE, phone);
	}

	public static String getPhone(Context context) {
		String phone = null;
		try {
			phone = Utilities.getStringFromSharedPreferences(context, SP_ACCOUNT_INFORMATION, ACCOUNT_INFORMATION_PHONE);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return phone;
	}

	/**
	 * An instance method because it uses the service itself as the context. It is called from
	 * getJID's thread.
	 */
	private boolean setAccount(String account) {
		return Utilities.setValueToSharedPreferences(this, SP_ACCOUNT_INFORMATION, ACCOUNT_INFORMATION_JID, account);
	}

	/**
	 * Starts from "" but returns whatever the preference read yields when no exception occurs.
	 */
	public static String getAccount(Context context) {
		String account = "";
		try {
			account = Utilities.getStringFromSharedPreferences(context, SP_ACCOUNT_INFORMATION, ACCOUNT_INFORMATION_JID);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return account;
	}

	/**
	 * The password bytes are XORed with the device's unique-id bytes and then encrypted. The split
	 * below expects encrypt to return at least sixteen bytes. For example, 24 encrypted bytes
	 * become four ints plus the last 8 bytes as 12 Base64 characters.
	 */
	public static boolean setPassword(Context context, String password) {
		boolean result = true;
		// The encrypted password is stored as four int values, and any bytes past the first sixteen
		// as Base64 text
		if (password != null && !"".equals(password)) {
			byte[] bytesId = Utilities.getUniqueIDAsBytes(context);
			// getBytes uses the platform default charset, which is UTF-8 on Android and matches
			// the UTF-8 decoding in getPassword.
			byte[] bytes = Utilities.xorByteArrays(password.getBytes(), bytesId);
			bytes = Utilities.encrypt(bytes);
			byte[] password1 = Arrays.copyOfRange(bytes, 0, 4);
			byte[] password2 = Arrays.copyOfRange(bytes, 4, 8);
			byte[] password3 = Arrays.copyOfRange(bytes, 8, 12);
			byte[] password4 = Arrays.copyOfRange(bytes, 12, 16);
			result = Utilities.setValueToSharedPreferences(context, SP_ACCOUNT_INFORMATION, ACCOUNT_INFORMATION_PASSWORD_1, Utilities.byteArrayToInt(password1));
			result = result && Utilities.setValueToSharedPreferences(context, SP_ACCOUNT_INFORMATION, ACCOUNT_INFORMATION_PASSWORD_2, Utilities.byteArrayToInt(password2));
			result = result && Utilities.setValueToSharedPreferences(context, SP_ACCOUNT_INFORMATION, ACCOUNT_INFORMATION_PASSWORD_3, Utilities.byteArrayToInt(password3));
			result = result && Utilities.setValueToSharedPreferences(context, SP_ACCOUNT_INFORMATION, ACCOUNT_INFORMATION_PASSWORD_4, Utilities.byteArrayToInt(password4));
			result = result && Utilities.setValueToSharedPreferences(context, SP_ACCOUNT_INFORMATION, ACCOUNT_INFORMATION_PASSWORD_5, Base64.encodeToString(Arrays.copyOfRange(bytes, 16, bytes.length), Base64.NO_WRAP));
		} else {
			// A null or empty password clears all five keys to zero and "".
			result = Utilities.setValueToSharedPreferences(context, SP_ACCOUNT_INFORMATION, ACCOUNT_INFORMATION_PASSWORD_1, 0);
			result = result && Utilities.setValueToSharedPreferences(context, SP_ACCOUNT_INFORMATION, ACCOUNT_INFORMATION_PASSWORD_2, 0);
			result = result && Utilities.setValueToSharedPreferences(context, SP_ACCOUNT_INFORMATION, ACCOUNT_INFORMATION_PASSWORD_3, 0);
			result = result && Utilities.setValueToSharedPreferences(context, SP_ACCOUNT_INFORMATION, ACCOUNT_INFORMATION_PASSWORD_4, 0);
			result = result && Utilities.setValueToSharedPreferences(context, SP_ACCOUNT_INFORMATION, ACCOUNT_INFORMATION_PASSWORD_5, "");
		}
		return result;
	}

	/**
	 * Reverses setPassword: the parts are joined in stored order, decrypted, XORed again with the
	 * device id and decoded as UTF-8. The second XOR undoes the first only if the id is unchanged.
	 * Any exception, such as failed decryption, yields null.
	 */
	public static String getPassword(Context context) {
		String password = null;
		try {
			byte[] password1 = Utilities.intToByteArray(Utilities.getIntFromSharedPreferences(context, SP_ACCOUNT_INFORMATION, ACCOUNT_INFORMATION_PASSWORD_1));
			byte[] password2 = Utilities.intToByteArray(Utilities.getIntFromSharedPreferences(context, SP_ACCOUNT_INFORMATION, ACCOUNT_INFORMATION_PASSWORD_2));
			byte[] password3 = Utilities.intToByteArray(Utilities.getIntFromSharedPreferences(context, SP_ACCOUNT_INFORMATION, ACCOUNT_INFORMATION_PASSWORD_3));
			byte[] password4 = Utilities.intToByteArray(Utilities.getIntFromSharedPreferences(context, SP_ACCOUNT_INFORMATION, ACCOUNT_INFORMATION_PASSWORD_4));
			// Read directly with a default of "", so a missing key decodes to an empty array and
			// adds no bytes.
			byte[] password5 = Base64.decode(context.getSharedPreferences(SP_ACCOUNT_INFORMATION, Context.MODE_PRIVATE).getString(ACCOUNT_INFORMATION_PASSWORD_5, ""), Base64.NO_WRAP);
			byte[] bytesEncrypt = new byte[password1.length + password2.length + password3.length + password4.length + password5.length];

			System.arraycopy(password1, 0, bytesEncrypt, 0, password1.length);
			System.arraycopy(password2, 0, bytesEncrypt, password1.length + 0, password2.length);
			System.arraycopy(password3, 0, bytesEncrypt, password1.length + password2.length, password3.length);
			System.arraycopy(password4, 0, bytesEncrypt, password1.length + password2.length + password3.length, password4.length);
			System.arraycopy(password5, 0, bytesEncrypt, password1.length + password2.length + password3.length + password4.length, password5.length);

			byte[] bytes = Utilities.decrypt(bytesEncrypt);
			byte[] bytesId = Utilities.getUniqueIDAsBytes(context);
			bytes = Utilities.xorByteArrays(bytes, bytesId);
			password = new String(bytes, "UTF-8");
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return password;
	}

	public static boolean setCountry(Context context, String country) {
		return Utilities.setValueToSharedPreferences(context, SP_ACCOUNT_INFORMATION, ACCOUNT_INFORMATION_COUNTRY, country);
	}

	public static String getCountry(Context context) {
		String country = null;
		try {
			country = Utilities.getStringFromSharedPreferences(context, SP_ACCOUNT_INFORMATION, ACCOUNT_INFORMATION_COUNTRY);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return country;
	}

	public static boolean setLanguage(Context context, String language) {
		return Utilities.setValueToSharedPreferences(context, SP_ACCOUNT_INFORMATION, ACCOUNT_INFORMATION_LANGUAGE, language);
	}

	public static String getLanguage(Context context) {
		String language = null;
		try {
			language = Utilities.getStringFromSharedPreferences(context, SP_ACCOUNT_INFORMATION, ACCOUNT_INFORMATION_LANGUAGE);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return language;
	}

	/**
	 * Writes the bitmap as JPEG at quality 90 to the account's picture path. Returns true only
	 * when the write and close finish without an exception; a null bitmap returns false.
	 */
	public static boolean savePersonalPicture(Context context, Bitmap bitmap) {
		boolean result = false;
		if (bitmap == null) {
			return result;
		}
		String path = getPersonalPicturePath(context);
		File file = new File(path);
		try {
			BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file));
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bufferedOutputStream);
				bufferedOutputStream.flush();
			} finally {
				// Closing in finally releases the file even when compress or flush throws.
				bufferedOutputStream.close();
			}
			result = true;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns the stored picture cropped to a circle by Utilities, or null when no file exists.
	 */
	public static Bitmap getPersonalPicture(Context context) {
		String path = getPersonalPicturePath(context);
		File file = new File(path);
		if (file.exists()) {
			return Utilities.getCircleImage(path);
		}
		return null;
	}

	/**
	 * Named from the stored account, e.g. account "abc" gives "md_photo_abc.jpg" in the app's
	 * internal files directory.
	 */
	public static String getPersonalPicturePath(Context context) {
		return context.getFilesDir().getAbsolutePath() + "/" + String.format("md_photo_%s.jpg", getAccount(context));
	}

	/**
	 * Never returns null; a missing name comes back as "".
	 */
	public static String getDisplayName(Context context) {
		String displayName = "";
		try {
			displayName = Utilities.getStringFromSharedPreferences(context, SP_ACCOUNT_INFORMATION, ACCOUNT_INFORMATION_DISPLAY_NAME);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return displayName == null ? "" : displayName;
	}

	/**
	 * The picture is saved first so the path given to vcard_set_withpath points at the new file. A
	 * null display name returns false even after the picture has been saved. True means the name
	 * was stored locally.
	 */
	public static boolean setVcard(Context context, String displayName, Bitmap bitmap) {
		boolean result = false;
		try {
			if (bitmap != null) {
				savePersonalPicture(context, bitmap);
			}
			if (displayName == null) {
				return result;
			}
			String jid = "";
			String path = getPersonalPicturePath(context);
			SolrarioService.vcard_set_withpath(jid, displayName, path);

			result = Utilities.setValueToSharedPreferences(context, SP_ACCOUNT_INFORMATION, ACCOUNT_INFORMATION_DISPLAY_NAME, displayName);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return result;
	}

	/**
	 * Joins code and number with a dot and strips one leading zero, e.g. ("44", "07700900123")
	 * gives "44.7700900123" and phone "0" gives "44.". A null code or a null or empty phone gives
	 * "".
	 */
	public static String getUniPhoneNumber(String countryCode, String phone) {
		if (countryCode != null && phone != null && !"".equals(phone)) {
			return countryCode + '.' + ("0".equals(phone.subSequence(0, 1)) ? phone.substring(1) : phone);
		}
		return "";
	}

	public static String getUniPhoneNumber(Context context) {
		return getUniPhoneNumber(getCountryCode(context), getPhone(context));
	}

	/**
	 * On a background thread, posts a search for the current phone number to the service URL. When
	 * "result" is 0, each returned jid is stored as the account and its vCard is requested.
	 */
	private void getJID() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("type", "search"));
				params.add(new BasicNameValuePair("secret", "SECRET_PLACEHOLDER"));
				params.add(new BasicNameValuePair("phones", getUniPhoneNumber(getApplicationContext())));
				String response = Utilities.requestHttp(D.SERVICE_URL, params);
				if (response != null) {
					try {
						JSONObject jsonObject = new JSONObject(response);
						// A missing key throws JSONException, which the catch below absorbs.
						int result = jsonObject.getInt("result");
						if (0 == result) {
							JSONArray jsonArrayUser = jsonObject.getJSONArray("user");
							int userCount = jsonArrayUser.length();
							String jidTemp = "";
							for (int i = 0; i < userCount; ++i) {
								JSONObject jsonObjectUser = (JSONObject) jsonArrayUser.get(i);
								jidTemp = jsonObjectUser.getString("jid");
								// With several users, each pass overwrites the stored account, so
								// the last jid wins. getVCard reads the value just stored.
								setAccount(jidTemp);
								if (mContext != null) {
									getVCard(mContext);
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};
		thread.start();
	}

	/**
	 * Appends the fixed server domain to the stored account before asking SolrarioService for that
	 * vCard.
	 */
	private static void getVCard(Context context) {
		String account = getAccount(context) + "@xmpp-server.example";
		SolrarioService.vcard_get(account);
	}

	/**
	 * Bound clients receive this binder and call getService for the running instance.
	 */
	private IBinder mBinder = new ServiceBinder();

	public class ServiceBinder extends Binder {
		public AccountService getService() {
			return AccountService.this;
		}
	}

	/**
	 * Handles the state and vCard actions and ignores any intent without extras.
	 */
	private class XMPPBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle bundle = intent.getExtras();
			if (bundle == null) {
				return;
			}
			if ("com.solrario.android.action.XMPP_STATE".equals(action)) {
				String status = bundle.getString("com.solrario.android.extra.ONLINE_STATUS");
				if ("connecting".equals(status)) {
					mState = STATE_SIGNING;
				} else if ("connected".equals(status)) {
					mState = STATE_SIGNED;
					isNeedToRetry = false;
					if (mPWD != null && !"".equals(mPWD)) {
						setPassword(getApplicationContext(), mPWD);
						mPWD = "";
					}
					getJID();
				} else if ("finish".equals(status)) {
					if (STATE_SIGNED == mState) {
						retryLogin();
					}
					mState = STATE_UNSIGNED;
				} else if ("disconnected".equals(status)) {
					String reason = bundle.getString("com.solrario.android.extra.REASON", "");
					if ("conflict".equals(reason)) {
						mState = STATE_UNSIGNED_CONFLICT;
						logout(getApplicationContext());
						NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
						notificationManager.cancelAll();
					}
				}
			} else if ("com.solrario.android.action.XMPP_VCARD".equals(action)) {
				// The display name is stored only when the jid contains the stored account and the
				// name is non-empty, e.g. account "abc" matches a jid starting "abc@".
				String jid = bundle.getString("com.solrario.android.extra.JID", "");
				String displayName = bundle.getString("com.solrario.android.extra.DISPLAY_NAME", "");
				String account = getAccount(getApplicationContext());
				if (jid != null && account != null && jid.contains(account)) {
					if (displayName != null && !"".equals(displayName)) {
						try {
							Utilities.setValueToSharedPreferences(getApplicationContext(), SP_ACCOUNT_INFORMATION, ACCOUNT_INFORMATION_DISPLAY_NAME, displayName);
						} catch (Exception exception) {
							exception.printStackTrace();
						}
					}
				}
			}
		}
	}

	/**
	 * The single receiver instance that onCreate registers and onDestroy unregisters.
	 */
	private XMPPBroadcastReceiver mXMPPBroadcastReceiver = new XMPPBroadcastReceiver();
}
