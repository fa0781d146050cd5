/*
 * Runs the app's background messaging service. It connects a native XMPP client (libxclient) to
 * the local SQLite store, the UI and nearby toys. A SIGN_IN broadcast posts a login message to
 * mHandler, which starts the native client with a callback that feeds every client event into
 * ui_event. ui_event parses each event by type, updates the static DatabaseHelper shared with the
 * rest of the app, and sends intent broadcasts; it also starts worker threads for roster merging,
 * delayed message inserts, MP3 downloads and HTTP calls to D.SERVICE_URL. mHandler runs login,
 * logout, downloads and invitation replies one at a time, and a 200-second watchdog restarts the
 * client when events stop arriving.
 */
package com.solrario.android.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.widget.Toast;

import com.solrario.android.Manifest;
import com.solrario.android.R;
import com.solrario.android.data.D;
import com.solrario.android.data.G;
import com.solrario.android.face.friends.FriendsSearchActivity;
import com.solrario.android.sqlite.helpter.DatabaseHelper;
import com.solrario.android.sqlite.model.ChatGroup;
import com.solrario.android.sqlite.model.ChatMessage;
import com.solrario.android.sqlite.model.ChatRoom;
import com.solrario.android.sqlite.model.Doll;
import com.solrario.android.sqlite.model.DollGroup;
import com.solrario.android.sqlite.model.Notice;
import com.solrario.android.sqlite.model.Roster;
import com.solrario.android.utility.Log;
import com.solrario.android.utility.Utilities;
import com.solrario.android.utility.libxclient;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A bound service: onBind returns the ServiceBinder, and onCreate does all setup, so the native
 * client starts only after a SIGN_IN broadcast reaches the receiver registered there.
 */
public class SolrarioService extends Service {

    private static final String TAG = SolrarioService.class.getSimpleName();

    /**
     * Records which invitation check is in flight, so the MESSAGE_CHECK_INVITATION_SUCCESS reply
     * is routed correctly. ui_event sets it on a "connected" state, on "*sync_group_invite" and on
     * "*add_friend_event". The handler, syncFriendInvitation and MESSAGE_INVITE_FRIEND_ERROR set
     * it back to NONE.
     */
    private enum Event {
        NONE,
        INIT_INVITATION_CHECK,
        RECEIVED_FRIEND_INVITATION,
        RECEIVE_ADD_FRIEND
    }

    /**
     * Carries a finished download from MP3DownloadThread back to mHandler. size is the value
     * returned by Utilities.downloadFile, and the handler stores it as both the handled size and
     * the file size.
     */
    private class MP3Info {
        int size = 0;
        String gid = "";
        String jid = "";
        String sid = "";
        String path = "";

        /**
         * The parameter order (jid, gid, sid, path, size) differs from the field order, so callers
         * must pass arguments positionally in this order.
         */
        MP3Info(String jid, String gid, String sid, String path, int size) {
            this.jid = jid;
            this.gid = gid;
            this.size = size;
            this.sid = sid;
            this.path = path;
        }
    }

    /**
     * Downloads one received voice or MP3 file off the main thread. The thread is built by the
     * url_recv_link workers but started by mHandler on MESSAGE_DOWNLOAD_FILE. When it finishes, it
     * posts MESSAGE_DOWNLOADED_FILE so all database writes for the result happen on the handler
     * thread.
     */
    private class MP3DownloadThread extends Thread {

        private String strJid;
        private String strGid;
        private String strSid;
        private String strURL;
        private String strPath;
        private String strName;

        MP3DownloadThread(String jid, String gid, String sid, String url, String path, String name) {
            strJid = jid;
            strGid = gid;
            strSid = sid;
            strURL = url;
            strPath = path;
            strName = name;
        }

        /**
         * A malformed URL or a target outside the receive folder ends the thread without posting
         * anything, so the chat message keeps whatever handled state and sizes it had before.
         */
        public void run() {
            URL url;
            try {
                url = new URL(strURL);
            } catch (MalformedURLException eMUE) {
                Log.w(TAG, "MalformedURLException message = " + eMUE.getMessage());
                return;
            }
            // The file name is built from the remote sid, so the joined path is checked after
            // canonical resolution. A name with ".." segments that leaves files/receive is refused
            // before any bytes are written.
            if (!isWithinReceiveDir(strPath, strName)) {
                Log.w(TAG, "download path outside receive folder: " + strPath + strName);
                return;
            }
            // Utilities.downloadFile runs to completion on this worker thread before the message
            // is built. Its int result becomes MP3Info.size, and the joined path strPath + strName
            // becomes MP3Info.path.
            Message message = mHandler.obtainMessage(MESSAGE_DOWNLOADED_FILE, new MP3Info(strJid, strGid, strSid, strPath + strName, Utilities.downloadFile(url, strPath, strName)));
            mHandler.sendMessage(message);
        }
    }

    /**
     * Handed to in-process clients by onBind. getService returns this instance for direct calls,
     * and getMessenger returns a Messenger whose messages land in the same mHandler switch as the
     * service's own messages.
     */
    public class ServiceBinder extends Binder {
        public SolrarioService getService() {
            return SolrarioService.this;
        }

        public Messenger getMessenger() {
            return serviceMessager;
        }
    }

    /**
     * Receives every event that ui_event has finished processing, with the same type and six
     * values. Entries are kept in mXMPPEventListenerList, and one whose onEvent throws is removed
     * from that list.
     */
    abstract static class XMPPEventListener {
        abstract void onEvent(String type, String value1, String value2, String value3, String value4, String value5, String value6);
    }

    /**
     * Action of the broadcast that reports the result of sendRegisterToyBroadcast. Its "result"
     * extra is either "success" or "fail".
     */
    public static final String MD_ACTION_SOCKET_UDPREGISTERTOY = "md_socket_udpregistertoy";

    /**
     * Private message codes share the handler switch with the D.MESSAGE_* codes. Case labels must
     * be distinct constants, so a value equal to one of those codes would stop the switch from
     * compiling.
     */
    private final int MESSAGE_CALLBACK_CHECK = 0x0d01;
    private final int MESSAGE_RETRY_SIGN_IN = 0x0d02;
    private final int MESSAGE_DOWNLOAD_FILE = 0x0d03;
    private final int MESSAGE_DOWNLOADED_FILE = 0x0d04;
    private final int MESSAGE_ADD_FRIEND_SUCCESS = 0x0d05;

    /**
     * 400 * 500 = 200000 milliseconds, the longest gap between native client events before the
     * watchdog restarts the client.
     */
    private final int CALLBACK_CHECK_DURATION = 400 * 500;        // 200 seconds

    /**
     * Rebuilt on every login message. It forwards each native event array to ui_event, and the
     * native side receives it through xclient_event_task.
     */
    private libxclient.callback my_callback = null;

    /**
     * Holds the socket of the latest UDP exchange. Both sender threads assign this one field, and
     * the register-toy thread closes it in its finally block.
     */
    private DatagramSocket sendsocket_udpbroadcast;

    /**
     * Static, so isConnectedToServer can answer without a service instance. Only "state" events
     * change it: true on "connected", false on every other state.
     */
    private static boolean isConnected;
    /**
     * Static and shared by the whole app through getDB. Logout closes it and sets it to null,
     * which is why many paths below create a new DatabaseHelper first when they find it null.
     */
    private static DatabaseHelper db;

    /**
     * Gates only part of the debug logging. Many log calls in this class ignore it.
     */
    private Boolean bLog = true;
    /**
     * Comma-joined toy jids from the latest roster, for example "toy01,toy02". The roster thread
     * writes it, and getDollMac's thread reads it when that thread runs.
     */
    String dollsJID = "";

    /**
     * False while a roster merge is running and true once it ends. The "sync*" group thread polls
     * this flag and starts its work only after it becomes true, so member names can be resolved
     * from the roster.
     */
    private boolean isGotRoster = false;
    private final IBinder mBinder = new ServiceBinder();

    /**
     * Both lists are replaced, not cleared, on each roster pass. getDollMac reads gottenDollList
     * to find the Doll object for a MAC the database does not know yet.
     */
    private ArrayList<Roster> gottenRosterList = null;
    private ArrayList<Doll> gottenDollList = null;

    private ArrayList<XMPPEventListener> mXMPPEventListenerList = null;
    /**
     * The jid most recently passed to removeInvitationList. It is written here, and the
     * RECEIVE_ADD_FRIEND branch compares each invitation with it.
     */
    private String mQuasiFriendJid = "";

    private Event mEvent = Event.NONE;

    /**
     * The handler is created without an explicit Looper, so it binds to the thread that builds the
     * service (the main thread for an Android Service). Every case therefore runs one at a time
     * there. This includes messages from the native callback path, from worker threads and from
     * bound clients through serviceMessager.
     */
    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message pMessage) {
            // Message.getData creates an empty Bundle when none was set, so keys that were never
            // put read as null instead of failing.
            Bundle data = pMessage.getData();

            switch (pMessage.what) {
                case D.MESSAGE_SHOW_TOAST:
                    Toast.makeText(getApplicationContext(), (String) pMessage.obj, Toast.LENGTH_SHORT).show();
                    break;

                // Sends the "cmd" string as a UDP broadcast on a new thread. The outcome arrives
                // later as an MD_ACTION_SOCKET_UDPREGISTERTOY broadcast.
                case D.MESSAGE_CLIENT_SEND_REGISTERTOY:
                    if (data != null) {
                        Log.d("SolrarioActivity", "SEND_REGISTERTOY");
                        sendRegisterToyBroadcast(data.getString("cmd"));
                    }
                    break;

                // Same UDP path as registration, but it waits only 3 seconds. A broadcast is sent
                // only when a device answers with an OTA status line.
                case D.MESSAGE_CLIENT_SEND_OTA_STATUS_REQUEST:
                    if (data != null) {
                        Log.e("DevLog", "SEND_OTA_STATUS_REQUEST");
                        sendOTAStatusRequest(data.getString("cmd"));
                    }
                    break;

                case D.MESSAGE_CLIENT_RECEIVE_PING:
                    Log.e("DevLog", "RECEIVE_PING");

                    if (data != null) {
                        String receivedbuf = data.getString("receivedbuf");
                        String receivedData[] = receivedbuf.split("\\#");
                    }
                    break;

                // Watchdog expiry: no native event has reset the timer for 200 seconds. The client
                // is shut down with xclient_fin, and a sign-in retry is scheduled 5 seconds later.
                // The first line drops any duplicate check still queued.
                case MESSAGE_CALLBACK_CHECK:
                    mHandler.removeMessages(MESSAGE_CALLBACK_CHECK);
                    Log.e("DevLog", "MESSAGE_CALLBACK_CHECK my_callback=" + my_callback);
                    libxclient.xclient_fin();
                    Log.e("DevLog", "MESSAGE_CALLBACK_CHECK my_callback=" + my_callback);
                    mHandler.sendEmptyMessageDelayed(MESSAGE_RETRY_SIGN_IN, 5 * 1000);  // 5 seconds
                    break;

                // AccountService.loginAutomatically is expected to bring about a new login. Any
                // event the restarted client produces then re-arms the watchdog in ui_event.
                case MESSAGE_RETRY_SIGN_IN:
                    AccountService.loginAutomatically(getApplicationContext());
                    break;

                // These four codes are accepted and deliberately do nothing. The switch still
                // returns true, so the messages count as handled.
                case D.MESSAGE_CLIENT_RECEIVE_SETSERVERIP:
                    break;

                case D.MESSAGE_CLIENT_RECEIVE_SETACCOUNT:
                    break;

                case D.MESSAGE_CLIENT_RECEIVE_SETALARM:
                    break;

                case D.MESSAGE_CLIENT_RECEIVE_SETWIFI:
                    break;

                // Asks the native client for the roster. The reply comes back later as a "roster"
                // event in ui_event, which merges it into the database on a worker thread.
                case D.MESSAGE_CLIENT_SEND_ROSTER_REQUEST:
                    libxclient.xclient_iq_get_roster_send();
                    break;

                // A fresh callback is made on every login. It reaches the native side only inside
                // the !libxclient.bInside block below, so a login while the client is already
                // inside just replaces the field.
                case D.MESSAGE_CLIENT_LOGIN_CONNECT2SERVER:
                    my_callback = new libxclient.callback() {
                        public void event(String[] tv) {
                            ui_event(tv);
                        }
                    };

                    if (data != null) {
                        String server_ip = data.getString("serverip");
                        String acc_name = data.getString("account");
                        String acc_pass = data.getString("password");

                        // For example "<external storage>/Android/data/<package>/record/". mkdirs
                        // returns false when the folder already exists, and that result is
                        // ignored.
                        String pathRecord = Environment.getExternalStorageDirectory().getPath()
                                + "/Android/data/" + getApplicationContext().getPackageName() + "/record/";
                        File mRecordDir = new File(pathRecord);
                        mRecordDir.mkdirs();

                        // This external receive folder is the last argument to xclient_init. It is
                        // a different folder from getFilesDir()/receive, which MP3DownloadThread
                        // writes to.
                        String receiveDir = Environment.getExternalStorageDirectory().getPath()
                                + "/Android/data/" + getApplicationContext().getPackageName() + "/receive/";
                        File mReceiveDir = new File(receiveDir);
                        mReceiveDir.mkdirs();

                        // The event task is registered before xclient_init, so events raised
                        // during initialization already have a callback.
                        if (!libxclient.bInside) {
                            libxclient.xclient_event_task(my_callback);
                            libxclient.xclient_init(
                                    server_ip,
                                    acc_name,
                                    acc_pass,
                                    receiveDir);
                        }
                    }
                    break;

                // Logout: the helper is created first if needed so close() always has a target,
                // then the static is set to null so the next user reopens the database. The
                // database file is deleted only after it is closed, and the native client is shut
                // down last.
                case D.MESSAGE_CLIENT_LOGOUT_UNREGISTER_CALLBACK:
                    if (db == null) {
                        db = new DatabaseHelper(getApplicationContext());
                    }
                    db.close();
                    db = null;

                    // "contactsManager" is the database file name this code deletes. It has to
                    // match the name DatabaseHelper opens, or the delete misses the real file.
                    File mDBFile = getDatabasePath("contactsManager");
                    if (mDBFile.exists()) {
                        mDBFile.delete();
                    }
                    File mFileDir = getFilesDir();
                    if (mFileDir.exists()) {
                        mFileDir.delete();
                    }

                    libxclient.xclient_fin();
                    break;

                // The thread object was built on a url_recv_link worker. Starting it here keeps
                // every download start on the handler thread.
                case MESSAGE_DOWNLOAD_FILE:
                    ((MP3DownloadThread)pMessage.obj).start();
                    break;

                // Finishes a download. It stores the local path, sets handled and total size to
                // the downloaded count, and marks the message received. It then raises the unread
                // count of the matching room and broadcasts url_recv_end. For a 5120-byte file the
                // PROGRESS extra is "5120/5120".
                case MESSAGE_DOWNLOADED_FILE: {
                    if (db == null) {
                        db = new DatabaseHelper(getApplicationContext());
                    }

                    MP3Info info = (MP3Info)pMessage.obj;
                    db.updateChatMessageFilePath(info.sid, info.path);
                    db.updateChatMessageHandledSizeAndFileSize(info.sid, info.size, info.size);
                    db.updateChatMessageHandled(info.sid, ChatMessage.HANDLE_RECEIVED);

                    String tv_jid = info.jid;
                    String tv_gid = info.gid;
                    ChatRoom room;
                    // Room choice: an empty gid means a direct chat keyed by the sender, "toy"
                    // means the doll-group room keyed by the sender jid, and anything else is a
                    // group room keyed by the gid.
                    if ("".equals(tv_gid)) {
                         room = db.getChatRoomsByWhose(tv_jid);
                    }
                    else if (tv_gid.equals("toy")) {
                        room = db.getChatRoomsByDollGroup(tv_jid);
                    }
                    else {
                         room = db.getChatRoomsByWhose(tv_gid);
                    }

                    if (room != null) {
                        db.updateChatRoomNotifies(room.getId(), room.getNotify() + 1);
                    }

                    Intent broadcast = new Intent("com.solrario.android.action.XMPP_FILE");
                    broadcast.putExtra("com.solrario.android.extra.EVENT_TYPE", "url_recv_end");
                    broadcast.putExtra("com.solrario.android.extra.PROGRESS", info.size + "/" + info.size);
                    broadcast.putExtra("com.solrario.android.extra.FROMWHO", tv_jid);
                    broadcast.putExtra("com.solrario.android.extra.SID", info.sid);

                    // Download names are always "<sid>.mp3", so FILE_PATH is normally filled. Any
                    // other path is sent as an empty string, never as null.
                    if (info.path.endsWith(".mp3")) {
                        broadcast.putExtra("com.solrario.android.extra.FILE_PATH", info.path);
                    } else {
                        broadcast.putExtra("com.solrario.android.extra.FILE_PATH", "");
                    }

                    broadcast.putExtra("com.solrario.android.extra.TOWHO", tv_gid);

                    sendBroadcast(broadcast);
                    break;
                }

                // Posted by addFriend's thread after the HTTP add succeeds. It runs after the
                // roster request queued just before it, then checks invitations again for this
                // account.
                case MESSAGE_ADD_FRIEND_SUCCESS:
                    String jid = String.valueOf(pMessage.obj);
                    removeInvitationList(AccountService.getAccount(getApplicationContext()), jid);
                    break;

                // Reply to FriendsSearchActivity.checkInvitation. An empty list returns at once
                // and leaves mEvent unchanged. Otherwise the list is routed by mEvent, and mEvent
                // goes back to NONE afterwards. The INIT case returns early because
                // syncFriendInvitation resets mEvent itself.
                case D.MESSAGE_CHECK_INVITATION_SUCCESS:
                    if (pMessage.obj != null) {
                        ArrayList<FriendsSearchActivity.Invitation> friendsList = (ArrayList<FriendsSearchActivity.Invitation>) pMessage.obj;
                        if (friendsList.size() == 0) {
                            return true;
                        }
                        switch (mEvent) {
                            case INIT_INVITATION_CHECK:
                                syncFriendInvitation(friendsList);
                                return true;

                            case RECEIVE_ADD_FRIEND:
                                int size = friendsList.size();
                                for (int i = 0; i < size; i++) {
                                    FriendsSearchActivity.Invitation invitation = friendsList.get(i);
                                    invitation.equals(mQuasiFriendJid);
                                }

                                // After an accepted friend request, the invitation record is
                                // updated with this account, an empty gid and the current time in
                                // milliseconds. FriendsSearchActivity receives mHandler for its
                                // reply.
                                String whose = AccountService.getAccount(getApplicationContext());
                                String gid = "";
                                long nowDate = System.currentTimeMillis();
                                FriendsSearchActivity.updateInvitation(whose, gid, nowDate, mHandler);
                                break;

                            // Stores the fresh invitations as notices, then tells the UI through
                            // XMPP_GROUP_INVITATION that the list may have changed.
                            case RECEIVED_FRIEND_INVITATION:
                                syncFriendInvitation(friendsList);
                                Intent broadcast = new Intent("com.solrario.android.action.XMPP_GROUP_INVITATION");
                                sendBroadcast(broadcast);
                                break;

                            default:
                                break;
                        }
                        mEvent = Event.NONE;
                    }
                    break;

                // A failed invitation call clears the pending event, so a later reply is not
                // routed to the wrong branch.
                case D.MESSAGE_INVITE_FRIEND_ERROR:
                    mEvent = Event.NONE;
                    break;

                default:
                    break;
            }
            return true;
        }
    });

    /**
     * Instance fields are initialized in source order, so this Messenger must be declared after
     * mHandler. In the other order it would be built around a null handler.
     */
    private final Messenger serviceMessager = new Messenger(mHandler);

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initiateService();

        IntentFilter infilter = new IntentFilter();
        // The action strings must match the sending side character for character, and the
        // SignInOutReceiver comparisons must match them too.
        infilter.addAction("com.solrario.android.acion.SIGN_IN");
        infilter.addAction("com.solrario.android.acion.SIGN_OUT");

        SignInOutReceiver signInoutService = new SignInOutReceiver();
        // Only senders holding the app's C2D_MESSAGE permission can deliver these broadcasts to
        // this receiver.
        registerReceiver(signInoutService, infilter, Manifest.permission.C2D_MESSAGE, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        // The start intent is ignored. If the process is killed, the system does not recreate the
        // service until it is explicitly started or bound again.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Creates the listener list before any event can be delivered, opens the database, starts the
     * Wi-Fi watcher, and passes the pair "state", "idle" to the native client's xclient_event.
     */
    private void initiateService() {
        mXMPPEventListenerList = new ArrayList<XMPPEventListener>();
        databaseInitial();
        initToyOperation();

        String strTmp[] = {"state", "idle"};
        libxclient.xclient_event(strTmp);
    }

    /**
     * Always replaces the static helper, including one that getDB may already have created.
     */
    private void databaseInitial() {
        db = new DatabaseHelper(getApplicationContext());
    }

    ConnectionChangeReceiver mWifiWatcher;

    /**
     * Listens for four Wi-Fi state and supplicant actions. The receiver only works out whether a
     * Wi-Fi network is connected and logs it.
     */
    void initToyOperation() {
        mWifiWatcher = new ConnectionChangeReceiver();

        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction("android.net.wifi.STATE_CHANGE");
        localIntentFilter.addAction("android.net.wifi.supplicant.CONNECTION_CHANGE");
        localIntentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        localIntentFilter.addAction("android.net.wifi.supplicant.STATE_CHANGE");

        registerReceiver(mWifiWatcher, localIntentFilter);
    }

    public static boolean isConnectedToServer() {
        return isConnected;
    }

    /**
     * Runs on a new thread. It broadcasts sendStr over UDP to port 11000 on the local subnet's
     * broadcast address, then waits up to 15 seconds for one reply of at most 1024 bytes. Any
     * reply counts as success; a timeout or any exception sends "fail". Either way,
     * MD_ACTION_SOCKET_UDPREGISTERTOY carries the outcome.
     */
    public void sendRegisterToyBroadcast(final String sendStr) {
        final int SOCKET_TIMEOUT = 15000;
        new Thread() {
            public void run() {
                if (bLog) {
                    Log.d("--sendRegisterToyBroadcast--", "Thread is running." + sendStr);
                }

                try {
                    sendsocket_udpbroadcast = new DatagramSocket();
                    sendsocket_udpbroadcast.setBroadcast(true);

                    // getBytes uses the platform default charset, which is UTF-8 on Android, so
                    // the device side must decode the same way.
                    byte buffer[] = sendStr.getBytes();
                    // When no wlan or eth0 address exists, getIpAddress returns null.
                    // NetworkInterface.getByInetAddress then throws NullPointerException, which
                    // the final catch (Exception) turns into a "fail" broadcast.
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length, getBroadcast(getIpAddress()), 11000);
                    sendsocket_udpbroadcast.send(packet);

                    // The timeout is set after sending, so it applies only to the receive below.
                    sendsocket_udpbroadcast.setSoTimeout(SOCKET_TIMEOUT);
                    try {
                        byte getbuf[] = new byte[1024];
                        DatagramPacket getPacket = new DatagramPacket(getbuf, getbuf.length);
                        // Takes the first datagram from any sender on this socket.
                        sendsocket_udpbroadcast.receive(getPacket);

                        String str = new String(getPacket.getData(), 0, getPacket.getLength());

                        Bundle bundle = new Bundle();
                        bundle.putString("receivedbuf", str);

                        Intent broadcast1 = new Intent();
                        broadcast1.setAction(MD_ACTION_SOCKET_UDPREGISTERTOY);
                        broadcast1.putExtra("result", "success");
                        sendBroadcast(broadcast1);
                    } catch (SocketTimeoutException e) {
                        if (bLog) {
                            Log.d("--sendRegisterToyBroadcast--", "SocketTimeoutException");
                        }

                        Intent broadcast2 = new Intent();
                        broadcast2.setAction(MD_ACTION_SOCKET_UDPREGISTERTOY);
                        broadcast2.putExtra("result", "fail");
                        sendBroadcast(broadcast2);
                    }
                } catch (SocketException e) {
                    e.printStackTrace();
                    if (bLog) {
                        Log.d("--sendRegisterToyBroadcast--", "SocketException");
                    }

                    Intent broadcast2 = new Intent();
                    broadcast2.setAction(MD_ACTION_SOCKET_UDPREGISTERTOY);
                    broadcast2.putExtra("result", "fail");
                    sendBroadcast(broadcast2);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    if (bLog) {
                        Log.d("--sendRegisterToyBroadcast--", "UnknownHostException");
                    }

                    Intent broadcast2 = new Intent();
                    broadcast2.setAction(MD_ACTION_SOCKET_UDPREGISTERTOY);
                    broadcast2.putExtra("result", "fail");
                    sendBroadcast(broadcast2);
                } catch (IOException e) {
                    e.printStackTrace();
                    if (bLog) {
                        Log.d("--sendRegisterToyBroadcast--", "IOException");
                    }

                    Intent broadcast2 = new Intent();
                    broadcast2.setAction(MD_ACTION_SOCKET_UDPREGISTERTOY);
                    broadcast2.putExtra("result", "fail");
                    sendBroadcast(broadcast2);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (bLog) {
                        Log.d("--sendRegisterToyBroadcast--", "Exception");
                    }

                    Intent broadcast2 = new Intent();
                    broadcast2.setAction(MD_ACTION_SOCKET_UDPREGISTERTOY);
                    broadcast2.putExtra("result", "fail");
                    sendBroadcast(broadcast2);
                } finally {
                    if (sendsocket_udpbroadcast != null) {
                        sendsocket_udpbroadcast.close();
                    }
                }
            }
        }.start();
    }

    /**
     * Fire-and-forget OTA query with a 3-second reply window. Only a reply starting with
     * "messagestatus type=OTASTATUS" produces the OTA_STATUS broadcast. A timeout or error is only
     * printed, and no failure broadcast is sent.
     */
    public void sendOTAStatusRequest(final String sendStr) {
        new Thread() {
            public void run() {
                try {
                    sendsocket_udpbroadcast = null;
                    if (sendsocket_udpbroadcast == null) {
                        sendsocket_udpbroadcast = new DatagramSocket();
                    }
                    sendsocket_udpbroadcast.setBroadcast(true);

                    byte buffer[] = sendStr.getBytes();
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length, getBroadcast(getIpAddress()), 11000);
                    sendsocket_udpbroadcast.send(packet);

                    sendsocket_udpbroadcast.setSoTimeout(3000);
                    try {
                        byte getbuf[] = new byte[1024];
                        DatagramPacket getPacket = new DatagramPacket(getbuf, getbuf.length);
                        sendsocket_udpbroadcast.receive(getPacket);

                        String str = new String(getPacket.getData(), 0, getPacket.getLength());
                        Log.e("--DevLog--", "getPacket.getAddress()=" + getPacket.getAddress() + ", getbuf=" + new String(getPacket.getData(), 0, getPacket.getLength()));
                        Log.e("--DevLog--", "str=" + str);

                        // The reply content is not passed on. The broadcast only signals that some
                        // device answered with a status line.
                        if (str.startsWith("messagestatus type=OTASTATUS")) {
                            Intent broadcast1 = new Intent();
                            broadcast1.setAction("com.solrario.android.action.OTA_STATUS");
                            sendBroadcast(broadcast1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Scans every interface and keeps the last non-loopback address on one whose display name
     * contains "wlan" or "eth0". The address may be IPv4 or IPv6, depending on which the
     * enumeration yields last. Returns null when nothing matches or when listing interfaces throws
     * SocketException.
     */
    public InetAddress getIpAddress() {
        InetAddress ipAddr = null;
        try {
            for (Enumeration<NetworkInterface> networks = NetworkInterface.getNetworkInterfaces(); networks.hasMoreElements(); ) {
                NetworkInterface singleInterface = networks.nextElement();
                Log.e("DevLog", "singleInterface.getInetAddresses()=" + singleInterface.getInetAddresses());

                for (Enumeration<InetAddress> ips = singleInterface.getInetAddresses(); ips.hasMoreElements(); ) {
                    InetAddress ip = ips.nextElement();
                    Log.e("DevLog", "singleInterface.getDisplayName()=" + singleInterface.getDisplayName());
                    if (!ip.isLoopbackAddress() && (singleInterface.getDisplayName().contains("wlan") || singleInterface.getDisplayName().contains("eth0"))) {
                        ipAddr = ip;
                    }
                }
            }
        } catch (SocketException e) {
            if (bLog) {
                Log.e(TAG, e.toString());
            }
        }
        return ipAddr;
    }

    public InetAddress getBroadcast(InetAddress inetAddr) {

        InetAddress iAddr = null;

        try {
            NetworkInterface ni = NetworkInterface.getByInetAddress(inetAddr);
            Iterator<InterfaceAddress> it = ni.getInterfaceAddresses().iterator();
            while (it.hasNext()) {
                InterfaceAddress ia = it.next();
                iAddr = ia.getBroadcast();
            }
            Log.d(TAG, "iAddr=" + iAddr);
        } catch (SocketException e) {
            e.printStackTrace();
            Log.d(TAG, "getBroadcast" + e.getMessage());
        }
        return iAddr;
    }

    /**
     * Lazily creates the shared helper with whatever context the caller passes. Later calls return
     * the same instance until logout sets it to null.
     */
    public static DatabaseHelper getDB(Context context) {
        if (db == null) {
            db = new DatabaseHelper(context);
        }
        return db;
    }

    /**
     * Both paths are made canonical, and the base ends with a separator. So
     * "<files>/receive/bob/x.mp3" passes, while "<files>/receiveX/..." or a name that climbs out
     * with ".." fails. An IOException during resolution also rejects the path.
     */
    private boolean isWithinReceiveDir(String path, String name) {
        try {
            String base = new File(getFilesDir(), "receive").getCanonicalPath() + File.separator;
            String target = new File(path, name).getCanonicalPath();
            return target.startsWith(base);
        } catch (IOException eIOE) {
            return false;
        }
    }

    /**
     * Checks every network for a connected one whose type name contains "WIFI". The result is only
     * logged; nothing else in the service uses it.
     */
    private class ConnectionChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("===ConnectionChangeReceiver===", "1");
            ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean isWiFiConnected = false;
            NetworkInfo[] netInfo = connectivity.getAllNetworkInfo();
            for (int i = 0; i < netInfo.length; i++) {
                if (netInfo[i].getTypeName().contains("WIFI") && netInfo[i].isConnected()) {
                    isWiFiConnected = true;
                    break;
                }
            }
            if (isWiFiConnected) {
                Log.d("===ConnectionChangeReceiver===", "2");
            }
        }
    }

    /**
     * Returns the text after the first "<key>" up to the next "<". For "<a><result>0</result></a>"
     * and key "result" this gives "0". An empty element gives "", and a missing key or null xml
     * gives null.
     */
    public static String xml_key_val(String xml, String key) {
        if (xml == null) return null;
        String key_start = "<" + key + ">";
        int start_index = xml.indexOf(key_start);
        if (start_index < 0) return null;
        String xml_value = xml.substring(start_index + key_start.length());
        String[] xml_value_array = xml_value.split("<");
        return xml_value_array[0];
    }

    /**
     * Blocking GET with 30-second connect and read timeouts. It returns the body as a
     * default-charset string whatever the HTTP status is, and returns null on any exception.
     * Callers must not run it on the main thread.
     */
    public static String http_get(String url_get) {
        Log.d("LogoutActivity", "GET " + url_get);
        BasicHttpParams httpclientParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpclientParams, 30000);
        HttpConnectionParams.setSoTimeout(httpclientParams, 30000);
        String response_string = null;
        try {
            HttpResponse response = new DefaultHttpClient(httpclientParams).execute(new HttpGet(url_get));
            int http_code = response.getStatusLine().getStatusCode();
            byte[] response_data = EntityUtils.toByteArray(response.getEntity());
            response_string = new String(response_data);
            Log.d("LogoutActivity", "RESPONSE code=" + http_code + " body=" + response_string);
        } catch (Exception e) {
            Log.e("LogoutActivity", "HTTP_GET", e);
        }

        return response_string;
    }

    /**
     * Single entry point for native client events. tv[0] is the type, tv[1] is value1, and value2
     * to value6 come from the odd indices 3, 5, 7, 9 and 11. Missing ones stay "". For a
     * six-element array, value2 = tv[3], value3 = tv[5], and value4 to value6 are "". The method
     * is synchronized on the service, which also blocks syncFriendInvitation and the other
     * synchronized helpers while it runs.
     */
    public synchronized void ui_event(String[] tv) {
        // A one-element array passes this guard, but tv[1] below needs at least two elements.
        if (tv == null || tv.length == 0) {
            Log.d(TAG, "ui_event tv is null or empty");
            return;
        }

        String type = tv[0];
        String value1 = tv[1];

        String value2 = "";
        if (tv.length >= 4) value2 = tv[3];

        String value3 = "";
        if (tv.length >= 6) value3 = tv[5];

        String value4 = "";
        if (tv.length >= 8) value4 = tv[7];

        String value5 = "";
        if (tv.length >= 10) value5 = tv[9];

        String value6 = "";
        if (tv.length >= 12) value6 = tv[11];

        // scans the keys for "sid"; the position found is not used
        for (int index = 0; index < tv.length && !tv[index].equals("sid"); index += 2) {
        }

        Log.e("DevLog", "onEvent type=" + type + " value1=" + value1 + " value2=" + value2 + " value3=" + value3 + " value4=" + value4 + " value5=" + value5 + " value6=" + value6);
        // Logout may have set the shared helper to null, so it is reopened before any branch uses
        // it.
        if (db == null) {
            db = new DatabaseHelper(getApplicationContext());
        }

        // Remove-then-post keeps exactly one watchdog pending. Every event, including pings and
        // unknown types, pushes the deadline 200 seconds further out.
        mHandler.removeMessages(MESSAGE_CALLBACK_CHECK);
        mHandler.sendEmptyMessageDelayed(MESSAGE_CALLBACK_CHECK, CALLBACK_CHECK_DURATION);

        // Broadcasts every state change with value1 as ONLINE_STATUS and value3 as REASON. On
        // "connected" and "disconnected", messages still being received are marked HANDLE_TIMEOUT,
        // because their transfers cannot resume.
        if ("state".equals(type)) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.solrario.android.action.XMPP_STATE");
            broadcast.putExtra("com.solrario.android.extra.ONLINE_STATUS", value1);
            broadcast.putExtra("com.solrario.android.extra.REASON", value3);

            switch (value1) {
                case "connected":
                    isConnected = true;
                    db.updateAllChatMessageHandledWhenReceiving(ChatMessage.HANDLE_TIMEOUT);
                    // The invitation check is not started here. The roster thread calls
                    // checkInvitation after merging, and its reply is routed to
                    // syncFriendInvitation by this value.
                    mEvent = Event.INIT_INVITATION_CHECK;
                    break;

                case "disconnected":
                    isConnected = false;
                    db.updateAllChatMessageHandledWhenReceiving(ChatMessage.HANDLE_TIMEOUT);
                    break;

                default:
                    isConnected = false;
                    break;
            }

            sendBroadcast(broadcast);
        } else if ("jid".equals(type)) {
        } else if ("roster".equals(type)) {
            // value1 is a comma-separated list of full jids. The merge runs on a worker thread. It
            // tries up to six times (i = 0 to 5), 800 ms apart, until the account name is known,
            // and stops after the first full pass.
            final String rosterValue = value1;
            Thread rosterThread = new Thread() {
                public void run() {
                    isGotRoster = false;
                    for (int i = 0; 5 >= i; i++) {
                        String whose = AccountService.getAccount(getApplicationContext());
                        if (whose == null || "".equals(whose)) {
                            try {
                                sleep(800);
                            } catch (InterruptedException eIE) {
                                eIE.printStackTrace();
                            }
                            continue;
                        }

                        // Parsing example: "toy01@d,alice@d,ftp1@d,alice@d" gives rosters toy01
                        // (TYPE_TOY) and alice (TYPE_FRIEND), and dolls [toy01]. The domain is cut
                        // off, "ftp" entries are skipped, and the repeated alice is dropped by the
                        // name check below.
                        String memberArray[] = rosterValue.split(",");
                        gottenRosterList = null;
                        gottenDollList = null;
                        gottenRosterList = new ArrayList<>();
                        gottenDollList = new ArrayList<>();

                        for (String name : memberArray) {
                            if (name == null || "".equals(name)) {
                                continue;
                            }

                            if (name.contains("@")) {
                                int index = name.indexOf("@");
                                name = name.substring(0, index);
                            }

                            int type = Roster.TYPE_FRIEND;
                            if (name.startsWith("toy")) {
                                type = Roster.TYPE_TOY;
                            } else if (name.startsWith("ftp")) {
                                continue;
                            }

                            // New entries start offline and owned by the current account. Presence
                            // events update the status later.
                            Roster roster = new Roster(name, D.TOY_ONLINE_STATUS_OFFLINE, whose, type);
                            boolean is_new_roster = true;
                            for (Roster r : gottenRosterList) {
                                if (roster.getName().equals(r.getName())) {
                                    is_new_roster = false;
                                }
                            }

                            if (is_new_roster) {
                                gottenRosterList.add(roster);
                                String jid = roster.getName();
                                if (jid.startsWith("toy")) {
                                    Doll doll = new Doll();
                                    doll.setJid(jid);
                                    gottenDollList.add(doll);
                                }
                            }
                        }

                        // Removes every local toy of this account that the server roster no longer
                        // lists. It notifies the toy's doll group, deletes the roster and doll
                        // rows, removes the account and the toy from the toy's chat group and
                        // resyncs it, and deletes the doll-group and direct rooms together with
                        // their messages.
                        List<Roster> myRosterList = db.getAllToyRostersByOwner(whose);
                        if (myRosterList != null) {
                            for (Roster me : myRosterList) {
                                boolean find_toy = false;
                                String name = me.getName();
                                for (Doll d : gottenDollList) {
                                    if (d.getJid().equals(me.getName())) {
                                        find_toy = true;
                                    }
                                }
                                if (!find_toy) {
                                    deleteDollGroup(name);

                                    db.deleteRosterByName(name);
                                    db.deleteDollByJid(name);

                                    ChatGroup group = db.getGroupByDoll(name);
                                    if (group != null) {
                                        String members = group.getMembers();
                                        String account = AccountService.getAccount(getApplicationContext());

                                        // Wrapping the list in commas makes the replace match
                                        // whole entries only. Example: "alice,toy01,bob" without
                                        // alice becomes ",toy01,bob,", and trimming gives
                                        // "toy01,bob". The second pass then removes toy01, leaving
                                        // "bob".
                                        members = ("," + members + ",").replace("," + account + ",", ",");
                                        members = members.replace(",,", ",");
                                        if (members.startsWith(",")) {
                                            members = members.substring(1);
                                        }
                                        if (members.endsWith(",")) {
                                            members = members.substring(0, members.length() - 1);
                                        }

                                        members = ("," + members + ",").replace("," + name + ",", ",");
                                        members = members.replace(",,", ",");
                                        if (members.startsWith(",")) {
                                            members = members.substring(1);
                                        }
                                        if (members.endsWith(",")) {
                                            members = members.substring(0, members.length() - 1);
                                        }

                                        // The display name is sent only for named groups and is
                                        // percent-encoded with Uri.encode. The receiving
                                        // "group"/"sync" branch URL-decodes it.
                                        String mDisplayName = (group.isNamed() ? group.getDisplayName() : "");
                                        mDisplayName = Uri.encode(mDisplayName);
                                        group_sync_send(group.getName(), members, mDisplayName);
                                        db.updateGroupMembers(group.getName(), members);
                                    }

                                    ChatRoom dollRoom = db.getChatRoomsByDollGroup(name);
                                    if (dollRoom != null) {
                                        int id = dollRoom.getId();
                                        db.deleteChatRoomById(id);
                                        db.deleteChatMessagesByRoomId(id);
                                    }

                                    ChatRoom room = db.getChatRoomsByWhose(name);
                                    if (room != null) {
                                        int id = room.getId();
                                        db.deleteChatRoomById(id);
                                        db.deleteChatMessagesByRoomId(id);
                                    }
                                }
                            }
                        }

                        // Upsert: unknown names are created and have their vCard requested. Names
                        // owned by another account are moved to this one and refreshed. Names with
                        // an empty display name are refreshed. The vCard reply arrives later as a
                        // "vcard_get" event.
                        for (Roster roster : gottenRosterList) {
                            String name = roster.getName();
                            Roster matchedR = db.getRosterByName(name);
                            if (matchedR == null) {
                                db.createRoster(roster);
                                vcard_get(name + "@xmpp.example");
                            } else if (!whose.equals(matchedR.getWhose())) {
                                matchedR.setWhose(whose);
                                db.updateRoster(matchedR);
                                vcard_get(name + "@xmpp.example");
                            } else {
                                if ("".equals(matchedR.getDisplayName())) {
                                    vcard_get(name + "@xmpp.example");
                                }
                            }
                        }

                        // Builds "toy01,toy02" from the doll list by appending commas and then
                        // dropping the last one. An empty roster leaves "" and skips the MAC
                        // lookup.
                        dollsJID = "";
                        for (Doll doll : gottenDollList) {
                            dollsJID += doll.getJid() + ",";
                        }

                        int length = dollsJID.length();
                        if (length > 0) {
                            dollsJID = dollsJID.substring(0, length - 1);
                            getDollMac();
                        }

                        Intent broadcast = new Intent();
                        broadcast.setAction("com.solrario.android.action.XMPP_ROSTER");
                        broadcast.putExtra("com.solrario.android.extra.MEMBERS", rosterValue);
                        sendBroadcast(broadcast);
                        // This call starts the invitation check whose reply is routed by mEvent.
                        // After a "connected" state, that sends it to syncFriendInvitation.
                        FriendsSearchActivity.checkInvitation(whose, mHandler);
                        break;
                    }

                    // Also set when all six attempts found no account. That way the "sync*"
                    // thread, which waits on this flag, does not wait forever after a roster
                    // event.
                    isGotRoster = true;
                }
            };
            rosterThread.start();
        } else if (type.equals("peer")) {
        } else if ("presence_off".equals(type)) {
            // presence_off and presence_on carry the peer jid in value1. Only peers already in the
            // roster are updated and broadcast, as offline or standby.
            if (value1 != null) {
                String whose = value1;
                String name = whose;

                if (name.contains("@")) {
                    name = name.substring(0, name.indexOf("@"));
                }

                Roster roster = db.getRosterByName(name);
                if (roster != null) {
                    String tempvalue = roster.getName();
                    db.updateRosterOnlineStatus(tempvalue, D.TOY_ONLINE_STATUS_OFFLINE);

                    Intent broadcast = new Intent("com.solrario.android.action.XMPP_DOLL_STATE");
                    broadcast.putExtra("com.solrario.android.extra.ONLINE_STATUS", D.TOY_ONLINE_STATUS_OFFLINE);
                    broadcast.putExtra("com.solrario.android.extra.JID", name);
                    sendBroadcast(broadcast);
                }
            }
        } else if ("presence_on".equals(type)) {
            if (value1 != null) {
                String whose = value1;
                String name = whose;

                if (name.contains("@")) {
                    name = name.substring(0, name.indexOf("@"));
                }

                Roster roster = db.getRosterByName(name);
                if (roster != null) {
                    String tempvalue = roster.getName();
                    db.updateRosterOnlineStatus(tempvalue, D.TOY_ONLINE_STATUS_STANDBY);

                    Intent broadcast = new Intent("com.solrario.android.action.XMPP_DOLL_STATE");
                    broadcast.putExtra("com.solrario.android.extra.ONLINE_STATUS", D.TOY_ONLINE_STATUS_STANDBY);
                    broadcast.putExtra("com.solrario.android.extra.JID", name);
                    sendBroadcast(broadcast);
                }
            }
        } else if ("presence_status_chat".equals(type)) {
            // Chat presence carries the jid in value2 and a motion flag in value1. "notmove" maps
            // to standby, and anything else maps to pickup.
            if (value2 != null) {
                String whose = value2;
                String name = whose;

                if (name.contains("@")) {
                    name = name.substring(0, name.indexOf("@"));
                }

                Roster roster = db.getRosterByName(name);
                if (roster != null) {
                    String tempvalue = roster.getName();

                    Intent broadcast = new Intent("com.solrario.android.action.XMPP_DOLL_STATE");

                    if ("notmove".equals(value1)) {
                        db.updateRosterOnlineStatus(tempvalue, D.TOY_ONLINE_STATUS_STANDBY);
                        broadcast.putExtra("com.solrario.android.extra.ONLINE_STATUS", D.TOY_ONLINE_STATUS_STANDBY);
                    } else {
                        db.updateRosterOnlineStatus(tempvalue, D.TOY_ONLINE_STATUS_PICKUP);
                        broadcast.putExtra("com.solrario.android.extra.ONLINE_STATUS", D.TOY_ONLINE_STATUS_PICKUP);
                    }
                    broadcast.putExtra("com.solrario.android.extra.JID", name);
                    sendBroadcast(broadcast);
                }
            }
        } else if ("presence_status_away".equals(type)) {
            // Away presence always maps to standby.
            if (value2 != null) {
                String whose = value2;
                String name = whose;

                if (name.contains("@")) {
                    name = name.substring(0, name.indexOf("@"));
                }

                Roster roster = db.getRosterByName(name);
                if (roster != null) {
                    String tempvalue = roster.getName();
                    db.updateRosterOnlineStatus(tempvalue, D.TOY_ONLINE_STATUS_STANDBY);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.solrario.android.action.XMPP_DOLL_STATE");
                    broadcast.putExtra("com.solrario.android.extra.ONLINE_STATUS", D.TOY_ONLINE_STATUS_STANDBY);
                    broadcast.putExtra("com.solrario.android.extra.JID", name);
                    sendBroadcast(broadcast);
                }
            }
        } else if ("message_send".equals(type)) {
            // Confirms an outgoing text. The sid is the fourth space-separated token. Because the
            // sender may not have stored the row yet, the thread looks it up at most five times,
            // 800 ms apart (about 4 seconds), and gives up silently if it never appears.
            if (value1 != null && value1.startsWith("*text-event fromwho=")) {
                String strs[] = value1.split(" ");
                final String msid = strs[3].replace("sid=", "");

                Thread msgThread = new Thread() {
                    final int LIMIT = 5;
                    int count = 0;

                    public void run() {
                        ChatMessage msg = null;
                        while (msg == null) {
                            if (count >= LIMIT) {
                                return;
                            }
                            try {
                                sleep(800);
                            } catch (InterruptedException eIE) {
                                eIE.printStackTrace();
                            }
                            msg = db.getChatMessageBySid(msid);
                            count++;
                        }

                        // HANDLE_RECEIVED here means the server accepted the message. The UI
                        // learns it through XMPP_MESSAGE_SENT.
                        db.updateChatMessageHandled(msid, ChatMessage.HANDLE_RECEIVED);

                        Intent broadcast = new Intent("com.solrario.android.action.XMPP_MESSAGE_SENT");
                        broadcast.putExtra("com.solrario.android.extra.SID", msid);
                        sendBroadcast(broadcast);
                    }
                };
                msgThread.start();
            }
        } else if ("message_recv".equals(type)) {
            // value1 is split on spaces, and the branches below take the first match in order. A
            // branch's length check guards only the token indexes that branch reads. Moving a
            // branch earlier can make it capture payloads meant for a later one.
            String strs[] = value1.split(" ");

            // A file read receipt. Token 5 is the sid and token 6 must be "event=read". The read
            // count is raised by one, and TOWHO is the reader's name before "@", or "" when value2
            // has none.
            if (strs != null && 6 <= strs.length && strs[0].equals("*file-event")
                    && strs[5].equals("event=read")) {
                final String strSid = strs[4];

                String whose = "";
                if (value2.contains("@")) {
                    int index = value2.indexOf("@");
                    whose = value2.substring(0, index);
                }
                ChatMessage chatMessage = db.getChatMessageBySid(strSid);
                if (chatMessage != null) {
                    db.updateChatMessageRead(strSid, chatMessage.getRead() + 1);
                }

                Intent broadcast = new Intent();
                broadcast.setAction("com.solrario.android.action.XMPP_MESSAGE_READ");
                broadcast.putExtra("com.solrario.android.extra.TOWHO", whose);
                broadcast.putExtra("com.solrario.android.extra.SID", strSid);
                sendBroadcast(broadcast);

            } else if (strs != null && 0 <= strs.length && strs[0].equals("*remote-setalarm")) {
                // Alarm confirmations only pass the sender jid in value2 on to the UI.
                Intent intent = new Intent();
                intent.setAction("com.solrario.android.action.XMPP_ALARM_SET");
                intent.putExtra("com.solrario.android.extra.JID", value2);
                sendBroadcast(intent);

            } else if (strs != null && 5 <= strs.length && strs[0].equals("*remote-getsleeptime")) {
                // The values are every token after the command name; "*remote-getsleeptime a b c
                // d" gives ["a","b","c","d"]. The length check requires at least four values.
                Intent intent = new Intent();
                intent.setAction("com.solrario.android.action.XMPP_SLEEP_GET");
                intent.putExtra("com.solrario.android.extra.VALUE", Arrays.copyOfRange(strs, 1, strs.length));
                sendBroadcast(intent);
            } else if (strs != null && 0 <= strs.length && strs[0].startsWith("*remote-setsleeptime")) {
                Intent intent = new Intent();
                intent.setAction("com.solrario.android.action.XMPP_SLEEP_SET");
                sendBroadcast(intent);

            } else if (strs != null && 2 <= strs.length && strs[0].equals("*remote-getvolume")) {
                Intent intent = new Intent();
                intent.setAction("com.solrario.android.action.XMPP_VOLUME_GET");
                intent.putExtra("com.solrario.android.extra.VALUE", strs[1]);
                sendBroadcast(intent);
            } else if (strs != null && 0 <= strs.length && strs[0].startsWith("*remote-setvolume")) {
                Intent intent = new Intent();
                intent.setAction("com.solrario.android.action.XMPP_VOLUME_SET");
                sendBroadcast(intent);

            } else if (strs != null && 1 <= strs.length && strs[0].equals("*remote-gethwtempbat")) {
                // With only the command token present, copyOfRange(strs, 1, 1) yields an empty
                // array instead of failing.
                Intent intent = new Intent();
                intent.setAction("com.solrario.android.action.XMPP_TEMP_BATTERY_GET");
                intent.putExtra("com.solrario.android.extra.VALUE", Arrays.copyOfRange(strs, 1, strs.length));
                sendBroadcast(intent);

            } else if (strs != null && 0 <= strs.length && strs[0].startsWith("*remote-getwifisetting")) {
                Intent intent = new Intent();
                intent.setAction("com.solrario.android.action.XMPP_WIFISETTINGS_GET");

                // Two payload forms. Example of the first:
                // "*remote-getwifisetting#A#*#_W#B#*#_W#C" gives A, B and C. The separator
                // "#*#_W#" is 6 characters long, which is where the +6 comes from, and the form
                // needs at least two separators. In the second form the value is split on "#" and
                // the leading command token is dropped.
                String[] values = new String[3];
                if (value1 != null) {
                    if (value1.contains("#*#_W#")) {
                        String tempString = value1.replace("*remote-getwifisetting#", "");

                        values[0] = tempString.substring(0, tempString.indexOf("#*#_W#"));

                        tempString = tempString.substring(tempString.indexOf("#*#_W#") + 6);
                        values[1] = tempString.substring(0, tempString.indexOf("#*#_W#"));

                        tempString = tempString.substring(tempString.indexOf("#*#_W#") + 6);
                        values[2] = tempString.substring(0);

                        intent.putExtra("com.solrario.android.extra.VALUE", values);
                        sendBroadcast(intent);
                    } else {
                        String[] tempStrArray = value1.split("#");
                        if (tempStrArray != null) {
                            intent.putExtra("com.solrario.android.extra.VALUE", Arrays.copyOfRange(tempStrArray, 1, tempStrArray.length));
                            sendBroadcast(intent);
                        }
                    }
                }
            } else if (strs != null && strs[0].startsWith("*remote-setwifisetting#")) {
                Intent intent = new Intent();
                intent.setAction("com.solrario.android.action.XMPP_WIFISETTINGS_SET");
                sendBroadcast(intent);

            } else if (strs != null && 3 <= strs.length && value1.startsWith("*dollgroup-sync-event time=")) {
                // The group name is value2 up to "@", or all of value2 when "@" is missing or
                // first.
                int index = value2.indexOf("@");
                String g_name = value2.substring(0, index <= 0 ? value2.length() : index);

                // "*dollgroup-sync-event time=T gid=toy{m1,m2}" gives temp_time "T". g_members
                // keeps the text from the space on, with "gid=" removed; any event whose list does
                // not mention this account is dropped.
                String timeMembers = value1.replace("*dollgroup-sync-event time=", "");
                String temp_time = timeMembers.substring(0, timeMembers.indexOf(" "));
                long timestamp = 0;
                String g_members = timeMembers.substring(timeMembers.indexOf(" ")).replace("gid=", "");

                g_members = g_members.contains(AccountService.getAccount(getApplicationContext())) ? g_members : null;
                if (g_members == null) {
                    return;
                }

                // Newer-wins sync. A remote timestamp above the local one replaces the members,
                // stores the time and creates a TYPE_MADE_TOY_FRIEND notice for each toy not in
                // the old list. An older remote timestamp means the local copy wins: it is sent
                // back stamped with the current time and pushed to the web service. Equal times,
                // or no local group, change nothing.
                DollGroup group = db.getDollGroupByName(g_name);
                if (group != null) {
                    timestamp = Long.parseLong(temp_time);
                    if (timestamp > group.getSyncTime()) {
                        String oldMembers = group.getMember();
                        g_members = g_members.replace("toy{", "");
                        g_members = g_members.replace("}", "");

                        String members[] = g_members.split(",");
                        for (String m : members) {
                            if (!("," + oldMembers.replace(" ", "") + ",").contains("," + m + ",") && m.startsWith("toy")) {
                                Notice notice = new Notice("", Utilities.getDateTime(),
                                        Notice.TYPE_MADE_TOY_FRIEND, group.getJid() + "," + m, true);
                                db.createNotice(notice);
                            }
                        }

                        db.updateDollGroupMembers(g_name, g_members);
                        db.updateDollGroupSyncTime(g_name, timestamp);

                        Intent broadcast = new Intent("com.solrario.android.action.XMPP_DOLLGROUP_SYNC");
                        sendBroadcast(broadcast);
                    } else if (timestamp < group.getSyncTime()) {
                        timestamp = System.currentTimeMillis();

                        message_send(value2, "*dollgroup-sync-event time=" + timestamp + " gid=toy{" + group.getMember() + "}");
                        db.updateDollGroupSyncTime(g_name, timestamp);
                        updateDollGroup(value2, group.getMember(), timestamp);
                    }
                }

            } else if (strs != null && 3 <= strs.length&& strs[0].equals("OTANOTIFY")) {
                // "OTANOTIFY <hw> <fw>" announces firmware for one hardware version. Each local
                // doll of that hardware for which Utilities.isNewerVersion(stored, announced) is
                // true gets a notice titled with its roster display name.
                String str_hw_version = strs[1];
                String str_fw_version = strs[2];

                final String PMS_NOTIFY_HAS_NOTICE = getString(R.string.notices_doll_ota_title);
                boolean has_notice = false;

                List<Doll> dolls = db.getDollsByHardware(str_hw_version);
                for (Doll d : dolls) {
                    String jid = d.getJid();
                    String fw_version = d.getFirmwareVersion();

                    if (Utilities.isNewerVersion(fw_version, str_fw_version)) {
                        Roster roster = db.getRosterByName(jid);
                        if (roster != null) {
                            Notice notice = new Notice(roster.getDisplayName() + PMS_NOTIFY_HAS_NOTICE);
                            db.createNotice(notice);
                            has_notice = true;
                        }
                    }
                }

                Intent broadcast = new Intent("com.solrario.android.action.XMPP_NOTIFY");
                broadcast.putExtra("com.solrario.android.extra.HAS_NOTICE", has_notice);
                broadcast.putExtra("com.solrario.android.extra.HW_VERSION", str_hw_version);
                broadcast.putExtra("com.solrario.android.extra.FW_VERSION", str_fw_version);
                sendBroadcast(broadcast);
            } else if (strs != null && 8 <= strs.length && value1.startsWith("messagestatus type=OTASTATUS")) {
                // Tokens 1 to 7 are key=value pairs (type, jid, state, hw, fw, cmp, isota), and
                // only the part after "=" is kept. cmp may be missing. Token 8 holds either
                // isotase or a status, and token 9 is tried for the status when token 8 gave none.
                String statusType = strs[1].split("=")[1];
                String reportedJid = strs[2].split("=")[1];
                String otaState = strs[3].split("=")[1];
                String hwVersion = strs[4].split("=")[1];
                String fwVersion = strs[5].split("=")[1];
                String cmpVersion = "";

                try {
                    cmpVersion = strs[6].split("=")[1];
                } catch (Exception eE) { }

                String isOta = strs[7].split("=")[1];
                String isOtaSe = "0";
                String progress = "";

                try {
                    if (strs[8].contains("isotase")) {
                        isOtaSe = strs[8].split("=")[1];
                    } else if (strs[8].contains("status")) {
                        progress = strs[8].split("=")[1];

                        // Status mapping, repeated below and in the OTAUPDATE branch: "start"
                        // stays "start". A value without "/", or whose part after "/" is "-1",
                        // becomes "verification" for md5start, "refreshing" for md5success, and
                        // "initial" otherwise. Any other fraction is prefixed, so "35/100" becomes
                        // "downloading35/100" and "0/-1" becomes "initial".
                        if ("start".equals(progress)) {
                            progress = "start";
                        } else if (!progress.contains("/") || "-1".equals(progress.substring(progress.indexOf("/") + 1))) {
                            if ("md5start".equals(progress)) {
                                progress = "verification";
                            } else if ("md5success".equals(progress)) {
                                progress = "refreshing";
                            } else {
                                progress = "initial";
                            }
                        } else {
                            progress = "downloading" + progress;
                        }
                    }
                } catch (Exception e) {
                }

                if ("".equals(progress)) {
                    try {
                        progress = strs[9].split("=")[1];
                        if ("start".equals(progress)) {
                            progress = "start";
                        } else if (!progress.contains("/") || "-1".equals(progress.substring(progress.indexOf("/") + 1))) {
                            if ("md5start".equals(progress)) {
                                progress = "verification";
                            } else if ("md5success".equals(progress)) {
                                progress = "refreshing";
                            } else {
                                progress = "initial";
                            }
                        } else {
                            progress = "downloading" + progress;
                        }
                    } catch (Exception e) { }
                }

                String jid = value2;
                if (jid == null) {
                    jid = "";
                }

                if (jid.contains("@")) {
                    jid = jid.substring(0, jid.indexOf("@"));
                }

                // In state "B" the toy expects an acknowledgement. For example, type OTASTATUS, hw
                // 1 and fw 2 send "OTASTATUSRECEIVED 1 2 <cmp>" back to the full jid in value2,
                // and the doll's upgrade time is recorded.
                if ("B".equals(otaState)) {
                    message_send(value2, statusType + "RECEIVED " + hwVersion + " " + fwVersion + " " + cmpVersion);
                    db.updateDollUpgradeTimeByJid(jid);
                }

                db.updateDollHwVersion(jid, hwVersion);
                db.updateDollFwVersion(jid, fwVersion);

                Intent broadcast = new Intent("com.solrario.android.action.XMPP_DOLL_OTA_STATUS");
                broadcast.putExtra("com.solrario.android.extra.OTA_STATUS", otaState);
                broadcast.putExtra("com.solrario.android.extra.HW_VERSION", hwVersion);
                broadcast.putExtra("com.solrario.android.extra.FW_VERSION", fwVersion);
                broadcast.putExtra("com.solrario.android.extra.JID", jid);
                // Any value other than "0", including an empty or missing one, is reported as
                // true.
                broadcast.putExtra("com.solrario.android.extra.IS_OTA", !"0".equals(isOta));
                broadcast.putExtra("com.solrario.android.extra.IS_OTA_SE", !"0".equals(isOtaSe));
                broadcast.putExtra("com.solrario.android.extra.PROGRESS", progress);
                sendBroadcast(broadcast);
            } else if (strs != null && 3 <= strs.length && value1.startsWith("messagestatus type=OTAUPDATE")) {
                String jid = value2;
                if (jid == null) {
                    jid = "";
                }

                if (jid.contains("@")) {
                    jid = jid.substring(0, jid.indexOf("@"));
                }

                // The third token's value is mapped with the same status rules as the OTASTATUS
                // branch.
                String rawStatus = strs[2].split("=")[1];

                String otaStatus = "";
                if ("start".equals(rawStatus)) {
                    otaStatus = "start";
                } else if (!rawStatus.contains("/") || "-1".equals(rawStatus.substring(rawStatus.indexOf("/") + 1))) {
                    if ("md5start".equals(rawStatus)) {
                        otaStatus = "verification";
                    } else if ("md5success".equals(rawStatus)) {
                        otaStatus = "refreshing";
                    } else {
                        otaStatus = "initial";
                    }
                } else {
                    otaStatus = "downloading" + rawStatus;
                }
                Log.e("DevLog", "Service OTA update status=" + otaStatus);

                Intent broadcast = new Intent("com.solrario.android.action.XMPP_DOLL_OTA_UPDATE");
                broadcast.putExtra("com.solrario.android.extra.OTA_STATUS", otaStatus);
                broadcast.putExtra("com.solrario.android.extra.JID", jid);
                sendBroadcast(broadcast);
            } else if (strs != null && 3 <= strs.length && value1.startsWith("*remote-getlanguagesetting")) {
                // The language value is simply the second space-separated word of the payload.
                String[] words = value1.split(" ");
                String strValue = words[1];

                Intent broadcast = new Intent("com.solrario.android.action.XMPP_DOLL_VOICE_GETTING");
                broadcast.putExtra("com.solrario.android.extra.DOLL_LANGUAGE", strValue);
                sendBroadcast(broadcast);
            } else if (strs != null && 3 <= strs.length && value1.startsWith("*remote-setlanguagesetting ")) {
                String jid = value2;
                if (jid == null) {
                    jid = "";
                }

                if (jid.contains("@")) {
                    jid = jid.substring(0, jid.indexOf("@"));
                }

                // The status is the value after "=" in the third token. The broadcast reuses the
                // OTA_STATUS extra key to carry it.
                String status = strs[2].split("=")[1];

                Intent broadcast = new Intent("com.solrario.android.action.XMPP_DOLL_VOICE_SETTING");
                broadcast.putExtra("com.solrario.android.extra.OTA_STATUS", status);
                broadcast.putExtra("com.solrario.android.extra.JID", jid);
                sendBroadcast(broadcast);
            } else if (strs != null && 4 <= strs.length && value1.startsWith("messagestatus type=LOGINEDSTATUS APNAME=")) {
                // Token 4 is "ACCOUNTNAME=<jid>". The broadcast JID is that value with spaces and
                // the domain removed.
                String account = strs[3];
                account = account.replace("ACCOUNTNAME=", "");
                account = account.replace(" ", "");

                if (account.contains("@")) {
                    account = account.substring(0, account.indexOf("@"));
                }

                String[] strs_type = strs[1].split("=");
                String[] strs_statesuccess = strs[2].split("=");
                String[] strs_accountname = strs[3].split("=");
                Log.e("DevLog", "strs_accountname[1]=" + strs_accountname[1]);
                Log.e("DevLog", strs_type[1] + "RECEIVED " + strs_statesuccess[1] + " " + strs_accountname[1] + " ");

                // The acknowledgement goes to the raw ACCOUNTNAME value and reads "<type>RECEIVED
                // <third-token value> <account> ", including the trailing space.
                message_send(strs_accountname[1], strs_type[1] + "RECEIVED " + strs_statesuccess[1] + " " + strs_accountname[1] + " ");

                Intent broadcast = new Intent();
                broadcast.setAction("com.solrario.android.action.XMPP_DOLL_ACTIVATED");
                broadcast.putExtra("com.solrario.android.extra.JID", account);
                sendBroadcast(broadcast);
            } else if (strs != null && 0 <= strs.length && strs[0].equals("*remote-getvolume")) {
                Log.d("!!!DevLog!!!", "strs[0]=" + strs[0] + ", strs[1]=" + strs[1]);
            } else if (strs != null && 0 <= strs.length && strs[0].equals("*remote-setvolume")) {
                Log.d("!!!DevLog!!!", "strs[0]=" + strs[0] + ", strs[1]=" + strs[1]);

            } else if ("*sync_group_invite".equals(value1)) {
                // A server-side invitation change. mEvent is set before the check, so the reply
                // stores the invitations and refreshes the UI.
                mEvent = Event.RECEIVED_FRIEND_INVITATION;
                FriendsSearchActivity.checkInvitation(AccountService.getAccount(getApplicationContext()), mHandler);
            } else if (value1 != null && value1.startsWith("*add_friend_event jid=")) {
                // The invitation notice is deleted at once. The HTTP add_friend call runs
                // asynchronously, and on success it triggers the roster request and the invitation
                // re-check.
                mEvent = Event.RECEIVE_ADD_FRIEND;
                String jid = value1.replace("*add_friend_event jid=", "");
                addFriend(jid);
                db.deleteInvitationNotice(jid);
            } else if (value1 != null && value1.startsWith("*delete_friend_event jid=")) {
                String jid = value1.replace("*delete_friend_event jid=", "");
                deleteRoster(jid);
            } else if (value1 != null && value1.startsWith("*group-del-event gid=")) {
                // Only a group known locally is removed, along with its room and the room's
                // messages. The broadcast is skipped for unknown gids.
                String gid = value1.replace("*group-del-event gid=", "");
                ChatGroup group = db.getGroupByName(gid);
                if (group != null) {
                    ChatRoom room = db.getChatRoomsByWhose(gid);
                    if (room != null) {
                        int id = room.getId();
                        db.deleteChatMessagesByRoomId(id);
                        db.deleteChatRoomById(id);
                    }
                    db.deleteGroupByName(gid);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.solrario.android.action.XMPP_GROUP_DELETE");
                    broadcast.putExtra("com.solrario.android.extra.GROUP_ID", gid);

                    sendBroadcast(broadcast);
                }
            } else if (value2 != null && value1 != null && value1.startsWith("*profile-update")) {
                // Normalizes value2 to "<name>@<server domain>" by cutting at any existing domain
                // and appending it again, then requests that vCard.
                String whose = value2;

                if (whose.contains("@xmpp.example")) {
                    String temps[] = whose.split("@xmpp.example");
                    whose = temps[0];
                }
                whose = whose + "@xmpp.example";

                vcard_get(whose);
            } else if (value1 != null && value1.startsWith("*message-event event=read sid=")) {
                // Spaces are removed from the sid. The read counter rises by one for each receipt
                // of a stored message; unknown sids are ignored.
                String sid = value1.replace("*message-event event=read sid=", "");
                sid = sid.replace(" ", "");

                ChatMessage chatMessage = db.getChatMessageBySid(sid);
                if (chatMessage != null) {
                    db.updateChatMessageRead(sid, chatMessage.getRead() + 1);
                    Intent broadcast = new Intent("com.solrario.android.action.XMPP_MESSAGE_READ");
                    broadcast.putExtra("com.solrario.android.extra.SID", sid);
                    sendBroadcast(broadcast);
                }
            } else if (strs != null && 5 <= strs.length && value1.startsWith("*text-event fromwho=")) {
                // Incoming text: tokens 2 to 4 are fromwho=, groupid= and sid=. The content is
                // everything after "content=", so it may contain spaces, and it is URL-decoded as
                // UTF-8.
                String fromwho = strs[1].replace("fromwho=", "");

                if (fromwho != null && fromwho.contains("@")) {
                    int index = fromwho.indexOf("@");
                    fromwho = fromwho.substring(0, index);
                }

                final String mmsid = strs[3].replace("sid=", "");

                String message = value1.substring(value1.indexOf("content="));
                message = message.replace("content=", "");
                try {
                    message = URLDecoder.decode(message, "UTF-8");
                } catch (UnsupportedEncodingException eUE) { /* do nothing */ }

                final String mgroup = strs[2].replace("groupid=", "");

                String groupID = "";
                ChatRoom room = null;
                String doll_jid = "";
                String member = "";
                // A group id has the form "gid{m1,m2}". If it cannot be parsed, member stays ""
                // and the membership test below fails, so the message is dropped. Messages for
                // groups that do not list this account are never stored.
                if (!"".equals(mgroup)) {
                    try {
                        groupID = mgroup.substring(0, mgroup.indexOf("{"));
                        member = mgroup.substring(mgroup.indexOf("{") + 1, mgroup.indexOf("}"));
                    } catch (Exception eE) { /* do nothing */ }

                    String account = AccountService.getAccount(getApplicationContext());
                    if (!("," + member.replace(" ", "") + ",").contains("," + account + ",")) {
                        return;
                    }

                    ChatGroup grp = db.getGroupByName(groupID);

                    String memberArray[] = member.split(",");
                    // Example: members "alice,bob", where alice is known as "Alice" and bob is
                    // unknown, gives "Alice, " plus the user's own name, "Alice, Me". bob's vCard
                    // is requested. An empty result falls back to the default_group string.
                    StringBuilder gDisplayNameSB = new StringBuilder();
                    for (String m : memberArray) {
                        Roster r = db.getRosterByName(m);
                        if (r != null) {
                            gDisplayNameSB.append(r.getDisplayName());
                            gDisplayNameSB.append(", ");
                        } else {
                            vcard_get(m + "@xmpp.example");
                        }
                    }

                    Roster r = null;

                    gDisplayNameSB.append(AccountService.getDisplayName(getApplicationContext()));
                    if (gDisplayNameSB.toString().endsWith(", ")) {
                        gDisplayNameSB = new StringBuilder(gDisplayNameSB.substring(0, gDisplayNameSB.length() - 2));
                    } else if ("".equals(gDisplayNameSB.toString())) {
                        gDisplayNameSB = new StringBuilder(getString(R.string.default_group));
                    }

                    doll_jid = getDollWithinGroup(member);
                    if (!"".equals(doll_jid)) {
                        r = db.getRosterByName(doll_jid);
                    }

                    // A group containing one of the account's toys takes that toy's name and photo
                    // and counts as named. Other new groups get the generated name and stay
                    // unnamed. An existing group that no longer lists this account makes the
                    // message be dropped.
                    if (grp == null) {
                        if (r == null) {
                            ChatGroup g = new ChatGroup(groupID, gDisplayNameSB.toString(), member, doll_jid, false);
                            db.createGroup(g);
                        } else {
                            ChatGroup g = new ChatGroup(groupID, r.getDisplayName(), r.getPhotoPath(), member, doll_jid, true);
                            db.createGroup(g);
                        }
                    } else {
                        if (("," + grp.getMembers().replace(" ", "") + ",").contains("," + AccountService.getAccount(getApplicationContext()) + ",")) {
                            grp.setMembers(member);
                            if (!grp.isNamed()) {
                                if (r == null) {
                                    grp.setDisplayName(gDisplayNameSB.toString());
                                } else {
                                    grp.setDisplayName(r.getDisplayName());
                                    grp.setNamed(true);
                                }
                            }
                            db.updateGroup(grp);
                        } else {
                            return;
                        }
                    }

                    room = db.getChatRoomsByWhose(groupID);
                } else {
                    room = db.getChatRoomsByWhose(fromwho);
                }

                // New rooms start with one notification. Existing rooms are incremented through
                // the sender or group key that matches the room lookup above.
                if (room == null) {
                    if ("".equals(groupID)) {
                        ChatRoom r = new ChatRoom(fromwho, "", 1);
                        db.createChatRoom(r);

                        vcard_get(fromwho + "@xmpp.example");
                    } else {
                        ChatRoom r = new ChatRoom(doll_jid, groupID, 1);
                        db.createChatRoom(r);
                    }
                } else {
                    int nNotifies = room.getNotify();
                    nNotifies++;
                    if ("".equals(groupID)) {
                        db.updateChatRoomNotifies(fromwho, nNotifies);
                    } else {
                        db.updateChatRoomNotifies(groupID, nNotifies);
                    }
                }

                final String mgroupid = groupID;
                final String mfromwho = fromwho;
                final String mcontent = message;
                // Inserts the message once its room exists, with up to five tries 800 ms apart.
                // tv_gid is the account for direct chats and the raw "gid{members}" string for
                // groups. After the broadcast, existing message notices with this sid are deleted;
                // when there are none and G.isChatRoomShow is false, a notification is posted
                // instead.
                Thread thread = new Thread() {
                    public void run() {
                        for (int i = 0; 5 > i; i++) {
                            ChatRoom room;
                            String tv_gid;
                            if ("".equals(mgroupid)) {
                                room = db.getChatRoomsByWhose(mfromwho);
                                if (room == null) {
                                    try {
                                        sleep(800);
                                    } catch (Exception eE) { /* do nothing */ }
                                    continue;
                                }
                                tv_gid = AccountService.getAccount(getApplicationContext());
                            } else {
                                room = db.getChatRoomsByWhose(mgroupid);
                                if (room == null) {
                                    try {
                                        sleep(800);
                                    } catch (Exception eE) { /* do nothing */ }
                                    continue;
                                }
                                tv_gid = mgroup;
                            }

                            ChatMessage chatMessage = new ChatMessage(
                                    room.getId(),
                                    mfromwho,
                                    tv_gid,
                                    mmsid,
                                    mcontent,
                                    ChatMessage.SEND_MODE_TEXT,
                                    ChatMessage.HANDLE_RECEIVED);
                            db.createChatMessage(chatMessage);

                            Intent broadcast = new Intent("com.solrario.android.action.XMPP_MESSAGE_RECEIVED");
                            broadcast.putExtra("com.solrario.android.extra.SID", mmsid);
                            sendBroadcast(broadcast);

                            List<Notice> oldNewMessageList = Utilities.getDB(getApplicationContext())
                                    .getMessageNoticesByTitle(mmsid);
                            if (oldNewMessageList.size() > 0) {
                                while (oldNewMessageList.size() > 0) {
                                    Utilities.getDB(getApplicationContext())
                                            .deleteNotice(oldNewMessageList.get(0).getId());
                                    oldNewMessageList.remove(0);
                                }
                            } else if (!G.isChatRoomShow) {
                                pushNotification(mmsid);
                            }

                            break;
                        }
                    }
                };
                thread.start();
            }
        } else if ("group".equals(type)) {
            // value2 is "gid{members}", and value3 is the percent-encoded group name. Only groups
            // listing this account are stored. Unknown members other than the account get vCard
            // requests, and the name comes from the group's own toy when there is one.
            if ("sync".equals(value1)) {
                final String members = getGroupMembers(value2);

                String whose = AccountService.getAccount(getApplicationContext());
                if (!"".equals(members) && ("," + members + ",").contains("," + whose + ",")) {
                    String g = value2.substring(0, value2.indexOf("{"));
                    String doll_jid = getDollWithinGroup(members);

                    ChatGroup grp = db.getGroupByName(g);
                    Roster r = null;
                    if (!"".equals(doll_jid)) {
                        r = db.getRosterByName(doll_jid);
                    }

                    String memberArray[] = members.split(",");

                    String temp_values = "";
                    try {
                        temp_values = URLDecoder.decode(value3, "UTF-8");
                    } catch (UnsupportedEncodingException eUE) {
                        eUE.printStackTrace();
                    }

                    for (String m : memberArray) {
                        if (db.getRosterByName(m) == null) {
                            if (!whose.equals(m)) {
                                vcard_get(m + "@xmpp.example");
                            }
                        }
                    }

                    if (grp == null) {
                        if (r == null) {
                            ChatGroup group = new ChatGroup(g, temp_values, members, doll_jid, true);
                            db.createGroup(group);
                        } else {
                            ChatGroup group = new ChatGroup(g, r.getDisplayName(), r.getPhotoPath(), members, doll_jid, true);
                            db.createGroup(group);
                        }
                    } else {
                        grp.setMembers(members);
                        if (r == null) {
                            grp.setDisplayName(temp_values);
                        } else {
                            grp.setDisplayName(r.getDisplayName());
                        }
                        db.updateGroup(grp);
                    }

                    // Groups without one of the account's toys get a room keyed by the group. A
                    // toy group reuses the toy's room and re-points it at this group when it
                    // pointed elsewhere.
                    if (r == null) {
                        ChatRoom room = db.getChatRoomsByWhose(g);
                        if (room == null) {
                            room = new ChatRoom("", g);
                            db.createChatRoom(room);
                        }
                    } else {
                        ChatRoom room = db.getChatRoomsByWhose(r.getName());
                        if (room == null) {
                            room = new ChatRoom(r.getName(), g);
                            db.createChatRoom(room);
                        } else {
                            if (!g.equals(room.getGroup())) {
                                db.updateChatRoomGroupById(room.getId(), g);
                            }
                        }
                    }

                    Intent broadcast = new Intent("com.solrario.android.action.XMPP_GROUP");
                    broadcast.putExtra("com.solrario.android.extra.GROUP_ID", g);
                    broadcast.putExtra("com.solrario.android.extra.DISPLAY_NAME", value3);
                    broadcast.putExtra("com.solrario.android.extra.MEMBERS", members);
                    sendBroadcast(broadcast);
                }
            } else if ("sync*".equals(value1)) {
                // value2 holds one "gid{members} encodedName" line per group. The thread first
                // polls every 800 ms, with no upper bound, until a roster merge has finished, so
                // names can be resolved from roster rows.
                final String mgroup = value2;
                Thread grpThread = new Thread() {
                    public void run() {
                        while (!isGotRoster) {
                            try {
                                sleep(800);
                            } catch (InterruptedException eIE) {
                                eIE.printStackTrace();
                            }
                        }

                        String groups[] = mgroup.split("\n");
                        for (String grp : groups) {
                            String g_name = null;
                            String g_members = null;
                            String temp_values;
                            boolean is_with_name;

                            String strTmp[] = grp.split(" ");
                            if (strTmp.length <= 0 || "".equals(strTmp[0])) {
                                continue;
                            }

                            g_name = strTmp[0];
                            try {
                                g_members = getGroupMembers(g_name);
                            } catch (Exception eE) {
                                continue;
                            }

                            // Skips lines whose members exclude this account and the special "toy"
                            // group, which is handled by the doll-group code.
                            if ("".equals(g_members) || !("," + g_members + ",").contains("," + AccountService.getAccount(getApplicationContext()) + ",")) {
                                continue;
                            }

                            int index = g_name.indexOf("{");
                            g_name = g_name.substring(0, index);

                            if ("toy".equals(g_name)) {
                                continue;
                            }

                            String doll_jid = getDollWithinGroup(g_members);
                            ChatGroup chat = db.getGroupByName(g_name);
                            Roster r = null;
                            if (!"".equals(doll_jid)) {
                                r = db.getRosterByName(doll_jid);
                            }

                            String memberArray[] = g_members.split(",");
                            temp_values = "";
                            // A line without a name token throws here, and the catch leaves
                            // temp_values empty. The group then takes the generated name and is
                            // treated as unnamed.
                            try {
                                temp_values = URLDecoder.decode(strTmp[1], "UTF-8");
                            } catch (Exception eE) {
                                eE.printStackTrace();
                            }

                            // A named group still refreshes vCards for unknown members and for toy
                            // members. An unnamed one builds "A, B, Me" from known display names,
                            // in the same way as the text-event branch.
                            if (temp_values != null && !"".equals(temp_values)) {
                                String whose = AccountService.getAccount(getApplicationContext());
                                for (String m : memberArray) {
                                    if (!m.equals(whose)) {
                                        Roster rr = db.getRosterByName(m);
                                        if (rr == null) {
                                            vcard_get(m + "@xmpp.example");
                                        } else if (Roster.TYPE_TOY == rr.getType()) {
                                            vcard_get(m + "@xmpp.example");
                                        }
                                    }
                                }

                                is_with_name = true;
                            } else {
                                String whose = AccountService.getAccount(getApplicationContext());
                                for (String m : memberArray) {
                                    if (!m.equals(whose)) {
                                        Roster rr = db.getRosterByName(m);
                                        if (rr != null) {
                                            temp_values += rr.getDisplayName() + ", ";
                                        } else {
                                            vcard_get(m + "@xmpp.example");
                                        }
                                    }
                                }
                                temp_values += AccountService.getDisplayName(getApplicationContext());
                                if (temp_values.endsWith(", ")) {
                                    temp_values = temp_values.substring(0, temp_values.length() - 2);
                                } else if ("".equals(temp_values)) {
                                    temp_values = getString(R.string.default_group);
                                }

                                is_with_name = false;
                            }

                            // An existing named group is renamed only by an incoming explicit
                            // name. An unnamed group takes its toy's name or the generated one.
                            // The room handling matches the "sync" branch.
                            if (chat == null) {
                                if (r == null) {
                                    ChatGroup c = new ChatGroup(g_name, temp_values, g_members, doll_jid, is_with_name);
                                    db.createGroup(c);
                                } else {
                                    ChatGroup c = new ChatGroup(g_name, r.getDisplayName(), r.getPhotoPath(), g_members, doll_jid, true);
                                    db.createGroup(c);
                                }
                            } else {
                                chat.setMembers(g_members);
                                if (chat.isNamed()) {
                                    if (is_with_name) {
                                        chat.setDisplayName(temp_values);
                                    }
                                } else {
                                    if (r == null) {
                                        chat.setDisplayName(temp_values);
                                        chat.setNamed(is_with_name);
                                    } else {
                                        chat.setDisplayName(r.getDisplayName());
                                        chat.setNamed(true);
                                    }
                                }
                                db.updateGroup(chat);
                            }

                            if (r == null) {
                                ChatRoom room = db.getChatRoomsByWhose(g_name);
                                if (room == null) {
                                    room = new ChatRoom("", g_name);
                                    db.createChatRoom(room);
                                }
                            } else {
                                ChatRoom room = db.getChatRoomsByWhose(r.getName());
                                if (room == null) {
                                    room = new ChatRoom(r.getName(), g_name);
                                    db.createChatRoom(room);
                                } else {
                                    if (!g_name.equals(room.getGroup())) {
                                        db.updateChatRoomGroupById(room.getId(), g_name);
                                    }
                                }
                            }
                        }
                    }
                };
                grpThread.start();
            }
        } else if ("ftp_send".equals(type)) {
            // Binds the sid assigned by the native client (value3, "sid_"-prefixed) to the
            // outgoing message that is being sent to value2's user with file path value1.
            if (value3 != null) {
                if (value3.startsWith("sid_")) {
                    if (value2 != null) {
                        String whose = value2;
                        if (whose.contains("@")) {
                            int index = whose.indexOf("@");
                            whose = whose.substring(0, index);
                        }

                        ChatMessage chatMessage = db.getChatMessageWhenSend(whose, value1);
                        if (chatMessage != null) {
                            db.updateChatMessageSidById(chatMessage.getId(), value3);

                            Intent broadcast = new Intent("com.solrario.android.action.XMPP_FILE");
                            broadcast.putExtra("com.solrario.android.extra.EVENT_TYPE", "ftp_send");
                            broadcast.putExtra("com.solrario.android.extra.FILE_PATH", value1);
                            broadcast.putExtra("com.solrario.android.extra.TOWHO", whose);
                            broadcast.putExtra("com.solrario.android.extra.SID", value3);

                            sendBroadcast(broadcast);
                        }
                    }
                }
            }
        } else if ("ftp_send_progress".equals(type)) {
            if (value3 != null) {
                if (value3.startsWith("sid_")) {
                    // Progress values have the form "handled/total", for example "2048/8192". Both
                    // numbers are stored and broadcast as longs.
                    String progress = value2;
                    String vs[] = progress.split("/");

                    db.updateChatMessageHandledSizeAndFileSize(value3, Long.valueOf(vs[0]), Long.valueOf(vs[1]));

                    Intent broadcast = new Intent("com.solrario.android.action.XMPP_FILE");
                    broadcast.putExtra("com.solrario.android.extra.EVENT_TYPE", "ftp_send_progress");
                    broadcast.putExtra("com.solrario.android.extra.HANDLED_SIZE", Long.valueOf(vs[0]));
                    broadcast.putExtra("com.solrario.android.extra.FILE_SIZE", Long.valueOf(vs[1]));
                    broadcast.putExtra("com.solrario.android.extra.SID", value3);

                    sendBroadcast(broadcast);
                }
            }
        } else if ("ftp_send_end".equals(type)) {
            if (value3 != null) {
                if (value3.startsWith("sid_")) {
                    if (value1 != null) {
                        // Equal halves, as in "8192/8192", mean the send completed. A shorter
                        // count marks the message HANDLE_OTHER_ERRORS, but only while it is still
                        // receiving, so an earlier final state is kept.
                        if (value1.contains("/")) {
                            String strs22[] = value1.split("/");
                            if (strs22[0].equals(strs22[1])) {
                                db.updateChatMessageHandled(value3, ChatMessage.HANDLE_RECEIVED);
                            } else {
                                ChatMessage cMsg = db.getChatMessageBySid(value3);
                                if (cMsg.getReceived() == ChatMessage.HANDLE_RECEIVING) {
                                    db.updateChatMessageHandled(value3, ChatMessage.HANDLE_OTHER_ERRORS);
                                }
                            }

                            db.updateChatMessageHandledSizeAndFileSize(value3, Long.valueOf(strs22[0]), Long.valueOf(strs22[1]));

                            Intent broadcast = new Intent("com.solrario.android.action.XMPP_FILE");
                            broadcast.putExtra("com.solrario.android.extra.EVENT_TYPE", "ftp_send_end");
                            broadcast.putExtra("com.solrario.android.extra.HANDLED_SIZE", Long.valueOf(strs22[0]));
                            broadcast.putExtra("com.solrario.android.extra.FILE_SIZE", Long.valueOf(strs22[1]));
                            broadcast.putExtra("com.solrario.android.extra.SID", value3);
                            broadcast.putExtra("com.solrario.android.extra.FILE_PATH", value4);

                            sendBroadcast(broadcast);
                        }
                    }
                }
            }
        } else if ("ftp_error".equals(type)) {
            if (value3 != null) {
                // The message is found by sid first. If that fails, it is found by a file path cut
                // from value2 at whichever comes first of "#" and ".mp3", ignoring a marker at
                // position 0. "/a/b#1.mp3" and "/a/b.mp3#x" both look up "/a/b".
                ChatMessage chatMessage = db.getChatMessageBySid(value3);

                if (chatMessage == null) {
                    if (value2 != null) {
                        String tempString = value2;

                        if (tempString.contains("#")) {
                            int index = tempString.indexOf("#");
                            int index2 = tempString.indexOf(".mp3");

                            if (index < index2) {
                                if (index <= 0) {
                                    index = index2;
                                }
                            } else {
                                if (index2 > 0) {
                                    index = index2;
                                } else {
                                    index = 0;
                                }
                            }

                            tempString = tempString.substring(0, index);
                        }

                        chatMessage = db.getChatMessageByFilePath(tempString);
                    }
                }

                if (chatMessage != null) {
                    db.updateChatMessageSidById(chatMessage.getId(), value3);

                    // The error reason in value1 maps to timeout, forbidden, or the generic error
                    // state.
                    if ("timeout".equals(value1)) {
                        chatMessage.setReceived(ChatMessage.HANDLE_TIMEOUT);
                    } else if ("forbidden".equals(value1)) {
                        chatMessage.setReceived(ChatMessage.HANDLE_FORBIDDEN);
                    } else {
                        chatMessage.setReceived(ChatMessage.HANDLE_OTHER_ERRORS);
                    }

                    db.updateChatMessageHandledById(chatMessage.getId(), chatMessage.getReceived());

                    Intent broadcast = new Intent("com.solrario.android.action.XMPP_FILE");
                    broadcast.putExtra("com.solrario.android.extra.EVENT_TYPE", "ftp_error");
                    broadcast.putExtra("com.solrario.android.extra.REASON", value1);
                    broadcast.putExtra("com.solrario.android.extra.SID", value3);

                    sendBroadcast(broadcast);
                }
            }
        } else if ("url_recv_link".equals(type)) {
            // value1 is the URL, value2 the sender jid, value3 the sid, value4 "#"-separated file
            // details, and value5 "gid{members}". Events whose sender has no "@" are ignored.
            if (value2 != null && value2.contains("@")) {
                final String fromwho = value2.substring(0, value2.indexOf("@"));
                final String mmsid = value3;
                final String murl = value1;
                final String mgroup = value5;

                ChatRoom room = null;
                String doll_name = "";
                String groupID = "";
                String members = "";
                if (value5 != null && value5.contains("{")) {
                    groupID = value5.substring(0, value5.indexOf("{"));
                    members = value5.substring(value5.indexOf("{")).replace("{", "").replace("}", "");

                    String account = AccountService.getAccount(getApplicationContext());
                    if (!("," + members.replace(" ", "") + ",").contains("," + account + ",")) {
                        return;
                    }

                    // For the "toy" group, every other member that is both in the roster and has a
                    // doll group gets its own message in its doll-group room, created if missing,
                    // and its own download. The method then returns without the normal group
                    // handling.
                    if ("toy".equals(groupID)) {
                        String[] memArray = members.split(",");
                        for (String m : memArray) {
                            if (!account.equals(m)) {
                                Roster r = db.getRosterByName(m);
                                if (r == null) {
                                    vcard_get(m + "@xmpp.example");
                                } else {
                                    DollGroup dollGroup = db.getDollGroupByName(m);
                                    if (dollGroup != null) {
                                        room = db.getChatRoomsByDollGroup(m);
                                        if (room == null) {
                                            long id = db.createChatRoomForDollGroup(new ChatRoom(m, "toy"));
                                            room = db.getChatRoom((int) id);
                                        }
                                        final int mroomid = room.getId();

                                        String url[] = value4.split("#");

                                        String mcontent;
                                        int msendmode;
                                        // Details with at least 12 "#" fields and a second field
                                        // of "1" are MP3 files. Everything else is treated as a
                                        // voice message, which changes the stored label and the
                                        // send mode.
                                        if (12 <= url.length && "1".equals(url[1])) {
                                            mcontent = getString(R.string.msg_mp3);
                                            msendmode = ChatMessage.SEND_MODE_MP3;
                                        } else {
                                            mcontent = getString(R.string.msg_voice);
                                            msendmode = ChatMessage.SEND_MODE_VOICE;
                                        }

                                        final String mgroupid = groupID;
                                        final String mtype = type;
                                        final String mmember = members;
                                        final String mfromwho = fromwho;
                                        final String mcontent2 = mcontent;
                                        final int msendmode2 = msendmode;
                                        Thread thread = new Thread() {
                                            public void run() {
                                                for (int i = 0; 5 > i; i++) {
                                                    ChatRoom room = db.getChatRoom(mroomid);
                                                    if (room == null) {
                                                        try {
                                                            sleep(100);
                                                        } catch (Exception eE) { /* do nothing */ }
                                                        continue;
                                                    }
                                                    String tv_gid = mgroup;
                                                    ChatMessage cMsg = new ChatMessage(
                                                            room.getId(),
                                                            mfromwho,
                                                            mgroup,
                                                            mmsid,
                                                            mcontent2,
                                                            msendmode2,
                                                            "",
                                                            murl);
                                                    db.createChatMessage(cMsg);

                                                    Intent broadcast = new Intent("com.solrario.android.action.XMPP_FILE");
                                                    broadcast.putExtra("com.solrario.android.extra.EVENT_TYPE", mtype);
                                                    broadcast.putExtra("com.solrario.android.extra.URL", murl);
                                                    broadcast.putExtra("com.solrario.android.extra.FROMWHO", mfromwho);
                                                    broadcast.putExtra("com.solrario.android.extra.SID", mmsid);
                                                    broadcast.putExtra("com.solrario.android.extra.TOWHO", tv_gid);
                                                    broadcast.putExtra("com.solrario.android.extra.GROUP_ID", mgroupid);
                                                    broadcast.putExtra("com.solrario.android.extra.MEMBERS", mmember);

                                                    sendBroadcast(broadcast);

                                                    List<Notice> oldNewMessageList = Utilities.getDB(getApplicationContext())
                                                            .getMessageNoticesByTitle(mmsid);
                                                    if (oldNewMessageList.size() > 0) {
                                                        while (oldNewMessageList.size() > 0) {
                                                            Utilities.getDB(getApplicationContext())
                                                                    .deleteNotice(oldNewMessageList.get(0).getId());
                                                            oldNewMessageList.remove(0);
                                                        }
                                                    } else if (!G.isChatRoomShow) {
                                                        pushNotification(mmsid);
                                                    }

                                                    // Downloads go to
                                                    // "<files>/receive/<sender>/<sid>.mp3", which
                                                    // isWithinReceiveDir accepts as long as sender and
                                                    // sid do not climb out of that folder.
                                                    String receive_dir = getFilesDir().getAbsolutePath() + "/receive/" + mfromwho + "/";
                                                    String file_name = mmsid + ".mp3";
                                                    Log.e("DevLog", "getPackageCodePath()=" + getPackageCodePath());
                                                    Log.e("DevLog", "getPackageResourcePath()=" + getPackageResourcePath());
                                                    Log.e("DevLog", "getFileStreamPath(mmsid.mp3)=" + getFileStreamPath(mmsid + ".mp3"));

                                                    Message message = mHandler.obtainMessage(MESSAGE_DOWNLOAD_FILE, new MP3DownloadThread(mfromwho, mgroupid, mmsid, murl, receive_dir, file_name));
                                                    mHandler.sendMessage(message);
                                                    break;
                                                }
                                            }
                                        };
                                        thread.start();
                                    }
                                }
                            }
                        }

                        return;
                    }

                    // Normal groups follow the same membership, naming and room rules as incoming
                    // text, except that the user's own entry is left out of the generated name.
                    ChatGroup group = db.getGroupByName(groupID);

                    String memberArray[] = members.split(",");
                    String gDisplayName = "";
                    for (String m : memberArray) {
                        if (!account.equals(m)) {
                            Roster r = db.getRosterByName(m);
                            if (r != null) {
                                gDisplayName += r.getDisplayName() + ", ";
                            } else {
                                vcard_get(m + "@xmpp.example");
                            }
                        }
                    }

                    Roster r = null;

                    gDisplayName += AccountService.getDisplayName(getApplicationContext());
                    if (gDisplayName.endsWith(", ")) {
                        gDisplayName = gDisplayName.substring(0, gDisplayName.length() - 2);
                    } else if ("".equals(gDisplayName)) {
                        gDisplayName = getString(R.string.default_group);
                    }

                    doll_name = getDollWithinGroup(members);
                    if (!"".equals(doll_name)) {
                            r = db.getRosterByName(doll_name);
                    }

                    if (group == null) {
                        if (r == null) {
                            ChatGroup g = new ChatGroup(groupID, gDisplayName, members, doll_name, false);
                            db.createGroup(g);
                        } else {
                            ChatGroup g = new ChatGroup(groupID, r.getDisplayName(), r.getPhotoPath(), members, doll_name, true);
                            db.createGroup(g);
                        }
                    } else {
                        if (("," + group.getMembers().replace(" ", "") + ",").contains("," + AccountService.getAccount(getApplicationContext()) + ",")) {
                            group.setMembers(members);
                            if (!group.isNamed()) {
                                if (r == null) {
                                    group.setDisplayName(gDisplayName);
                                } else {
                                    group.setDisplayName(r.getDisplayName());
                                    group.setNamed(true);
                                }
                            }
                            db.updateGroup(group);
                        } else {
                            return;
                        }
                    }
                    room = db.getChatRoomsByWhose(groupID);
                } else {
                    room = db.getChatRoomsByWhose(fromwho);
                }

                // A missing room is created here, keyed by the sender or by the group's toy. When
                // the toy's room already exists, it is moved to this group instead.
                if (room == null) {
                    if ("".equals(groupID)) {
                        ChatRoom r = new ChatRoom(fromwho, "");
                        long rid = db.createChatRoom(r);
                        vcard_get(fromwho + "@xmpp.example");
                        r = db.getChatRoom((int) rid);
                    } else {
                        if (db.getChatRoomsByWhose(doll_name) == null) {
                            ChatRoom r = new ChatRoom(doll_name, groupID);
                            long rid = db.createChatRoom(r);
                            r = db.getChatRoom((int) rid);
                        } else {
                            db.updateChatRoomGroup(doll_name, groupID);
                        }
                    }
                }

                String mcontent;
                int msendmode;

                String array[] = value4.split("#");
                if (12 <= array.length && "1".equals(array[1])) {
                    mcontent = getString(R.string.msg_mp3);
                    msendmode = ChatMessage.SEND_MODE_MP3;
                } else {
                    mcontent = getString(R.string.msg_voice);
                    msendmode = ChatMessage.SEND_MODE_VOICE;
                }

                final String mgroupid = groupID;
                final String mtype2 = type;
                final String mmember = members;
                final String mcontent2 = mcontent;
                final String mfromwho = fromwho;
                final int msendmode2 = msendmode;
                // Inserts the message once the room can be found, with up to five tries 100 ms
                // apart. It then broadcasts the event, handles notices or notifications as the
                // text path does, and asks mHandler to start the download.
                Thread thread2 = new Thread() {
                    public void run() {
                        for (int i = 0; 5 > i; i++) {
                            String tv_gid;
                            ChatRoom room;
                            if ("".equals(mgroupid)) {
                                room = db.getChatRoomsByWhose(mfromwho);
                                if (room == null && room == null) {
                                    try {
                                        sleep(100);
                                    } catch (Exception eE) { /* do nothing */ }
                                    continue;
                                }

                                tv_gid = AccountService.getAccount(getApplicationContext());
                                ChatMessage cmsg = new ChatMessage(
                                        room.getId(),
                                        mfromwho,
                                        tv_gid,
                                        mmsid,
                                        mcontent2,
                                        msendmode2,
                                        "",
                                        murl);
                                db.createChatMessage(cmsg);
                            } else {
                                room = db.getChatRoomsByWhose(mgroupid);
                                if (room == null) {
                                    try {
                                        sleep(100);
                                    } catch (Exception eE) { /* do nothing */ }
                                    continue;
                                }

                                tv_gid = mgroup;
                                ChatMessage cmsg = new ChatMessage(
                                        room.getId(),
                                        mfromwho,
                                        tv_gid,
                                        mmsid,
                                        mcontent2,
                                        msendmode2,
                                        "",
                                        murl);
                                db.createChatMessage(cmsg);
                            }

                            Intent broadcast = new Intent("com.solrario.android.action.XMPP_FILE");
                            broadcast.putExtra("com.solrario.android.extra.EVENT_TYPE", mtype2);
                            broadcast.putExtra("com.solrario.android.extra.URL", murl);
                            broadcast.putExtra("com.solrario.android.extra.FROMWHO", mfromwho);
                            broadcast.putExtra("com.solrario.android.extra.SID", mmsid);
                            broadcast.putExtra("com.solrario.android.extra.TOWHO", tv_gid);
                            broadcast.putExtra("com.solrario.android.extra.GROUP_ID", mgroupid);
                            broadcast.putExtra("com.solrario.android.extra.MEMBERS", mmember);

                            sendBroadcast(broadcast);

                            List<Notice> oldNewMessageList = Utilities.getDB(getApplicationContext())
                                    .getMessageNoticesByTitle(mmsid);
                            if (oldNewMessageList.size() > 0) {
                                while (oldNewMessageList.size() > 0) {
                                    Utilities.getDB(getApplicationContext())
                                            .deleteNotice(oldNewMessageList.get(0).getId());
                                    oldNewMessageList.remove(0);
                                }
                            } else if (!G.isChatRoomShow) {
                                pushNotification(mmsid);
                            }

                            String receive_dir = getFilesDir().getAbsolutePath() + "/receive/" + mfromwho + "/";
                            String file_name = mmsid + ".mp3";
                            Message message = mHandler.obtainMessage(MESSAGE_DOWNLOAD_FILE, new MP3DownloadThread(mfromwho, mgroupid, mmsid, murl, receive_dir, file_name));
                            mHandler.sendMessage(message);
                            break;
                        }
                    }
                };
                thread2.start();
            }

        } else if ("url_recv".equals(type)) {
            // A value1 ending in ".mp3" is a local file and is stored as the message's path.
            // Anything else is passed on as a URL only.
            if (value3 != null) {
                if (value3.startsWith("sid_")) {
                    Intent broadcast = new Intent("com.solrario.android.action.XMPP_FILE");
                    if (value1 != null && value1.endsWith(".mp3")) {
                        String filePath = value1;
                        db.updateChatMessageFilePath(value3, filePath);
                        broadcast.putExtra("com.solrario.android.extra.FILE_PATH", filePath);
                    } else {
                        broadcast.putExtra("com.solrario.android.extra.URL", value1);
                    }
                    broadcast.putExtra("com.solrario.android.extra.EVENT_TYPE", type);
                    broadcast.putExtra("com.solrario.android.extra.FROMWHO", value2);
                    broadcast.putExtra("com.solrario.android.extra.SID", value3);
                    broadcast.putExtra("com.solrario.android.extra.TOWHO", value4);

                    sendBroadcast(broadcast);
                }
            }
        } else if ("url_recv_progress".equals(type)) {
            if (value3 != null) {
                if (value3.startsWith("sid_")) {
                    String progress = value2;
                    String vs[] = progress.split("/");

                    db.updateChatMessageHandledSizeAndFileSize(value3, Long.valueOf(vs[0]), Long.valueOf(vs[1]));

                    Intent broadcast = new Intent("com.solrario.android.action.XMPP_FILE");
                    broadcast.putExtra("com.solrario.android.extra.EVENT_TYPE", type);
                    broadcast.putExtra("com.solrario.android.extra.PROGRESS", value2);
                    broadcast.putExtra("com.solrario.android.extra.SID", value3);

                    sendBroadcast(broadcast);
                }
            }
        } else if ("url_recv_end".equals(type)) {
            if (value3 != null) {
                if (value3.startsWith("sid_")) {
                    if (value1 != null && value1.contains("/")) {
                        String tempUrl = "";

                        // value6 may contain "url=X rest". The text between "url=" and the next
                        // space, X here, is stored as the message URL. Without a following space
                        // nothing is stored, and the broadcast URL keeps the "url=" prefix.
                        if (value6 != null && value6.contains("url=")) {
                            tempUrl = value6.substring(value6.indexOf("url="));

                            int indexNullCharacter = tempUrl.indexOf(" ");
                            if (indexNullCharacter > 0) {
                                tempUrl = tempUrl.substring(0, indexNullCharacter);
                                tempUrl = tempUrl.replace("url=", "");

                                if (!"".equals(tempUrl)) {
                                    db.updateChatMessageUrl(value3, tempUrl);
                                }
                            }
                        }

                        String progress = value1;
                        String vs[] = progress.split("/");
                        // Only a complete transfer ("n/n") marks the message received and raises
                        // the room's unread count. The count is keyed by the group id, or by the
                        // sender when there is no group.
                        if (vs[0].equals(vs[1])) {
                            db.updateChatMessageHandledSizeAndFileSize(value3, Long.valueOf(vs[0]), Long.valueOf(vs[1]));
                            db.updateChatMessageHandled(value3, ChatMessage.HANDLE_RECEIVED);

                            if (value2 != null) {
                                ChatRoom room = null;
                                String whose = value2;
                                int index = whose.indexOf("@");
                                if (-1 < index) {
                                    whose = whose.substring(0, index);
                                }

                                String groupID = "";
                                if (value5 != null && value5.contains("{")) {
                                    groupID = value5.substring(0, value5.indexOf("{"));
                                }

                                if (!"".equals(groupID)) {
                                    room = db.getChatRoomsByWhose(groupID);
                                } else {
                                    room = db.getChatRoomsByWhose(whose);
                                    groupID = whose;
                                }

                                if (room != null) {
                                    db.updateChatRoomNotifies(groupID, room.getNotify() + 1);
                                }
                            }
                        }

                        Intent broadcast = new Intent("com.solrario.android.action.XMPP_FILE");
                        broadcast.putExtra("com.solrario.android.extra.EVENT_TYPE", type);
                        broadcast.putExtra("com.solrario.android.extra.PROGRESS", value1);
                        broadcast.putExtra("com.solrario.android.extra.FROMWHO", value2);
                        broadcast.putExtra("com.solrario.android.extra.SID", value3);
                        // value4 defaults to "", so this check cannot fail on a missing value.
                        // Paths that are not MP3 are broadcast as "".
                        if (value4.endsWith(".mp3")) {
                            broadcast.putExtra("com.solrario.android.extra.FILE_PATH", value4);
                        } else {
                            broadcast.putExtra("com.solrario.android.extra.FILE_PATH", "");
                        }
                        broadcast.putExtra("com.solrario.android.extra.TOWHO", value5);
                        broadcast.putExtra("com.solrario.android.extra.URL", tempUrl);

                        sendBroadcast(broadcast);
                    }
                }
            }
        } else if (type.equals("ping_recv")) {
            // Pings need no work here beyond resetting the watchdog above.
            if (value2.equals("xmpp.example")) {
               Log.d(TAG, "ping from XMPP server, every 3 minutes");
            }
        } else if ("vcard_get".equals(type)) {
            // value1 is the jid, value2 the URL-encoded display name, and value4 a temporary photo
            // file. The photo is copied to a permanent path, and the temporary file is deleted
            // only when the copy succeeds.
            if (value1 != null && !"".equals(value1)) {
                String whose = value1;
                if (whose.contains("@")) {
                    int index = whose.indexOf("@");
                    whose = whose.substring(0, index);
                }

                String display_name = "";
                try {
                    display_name = URLDecoder.decode(value2, "UTF-8");
                }  catch (UnsupportedEncodingException eUE) {
                    /* do nothing */
                }
                String photo_path = "";
                int nRosterType = Roster.TYPE_FRIEND;

                if (whose.startsWith("toy")) {
                    nRosterType = Roster.TYPE_TOY;
                }

                String temp_values = value4;

                // For the user's own vCard the photo goes to AccountService's personal picture
                // path, and that path is reported even when no new photo came.
                if (whose.equals(AccountService.getAccount(getApplicationContext()))) {
                    String newPath = AccountService.getPersonalPicturePath(getApplicationContext());

                    if (temp_values != null && !"".equals(temp_values)) {
                        boolean isOK = Utilities.copyFile(temp_values, newPath);
                        if (isOK) {
                            Utilities.deleteFile(temp_values);
                        }
                    }

                    photo_path = newPath;
                } else {
                    Roster r = db.getRosterByName(whose);

                    String path = getFilesDir().getAbsolutePath();
                    // Photos for other users go to "<files>/md_photo_<name>.jpg", for example
                    // md_photo_bob.jpg. The path is reported as "" when there was no photo or the
                    // copy failed.
                    String newPath = path + "/" + String.format("md_photo_%s.jpg", whose);

                    Log.e("DevLog", "vcard roster=" + r);
                    if (r != null) {
                        if (temp_values != null && !"".equals(temp_values)) {
                            boolean isOK = Utilities.copyFile(temp_values, newPath);
                            if (isOK) {
                                Utilities.deleteFile(temp_values);
                                r.setPhotoPath(newPath);
                            } else {
                                newPath = "";
                            }
                        } else {
                            newPath = "";
                        }

                        photo_path = newPath;

                        if (display_name == null) {
                            r.setDisplayName("");
                        } else {
                            r.setDisplayName(display_name);
                        }

                        db.updateRoster(r);

                        boolean isGroup = false;

                        if (whose.startsWith("toy")) {
                            isGroup = true;
                        }

                        // A toy's vCard renames every group whose member string contains its name,
                        // uses the default_doll string when the name is empty, and marks the group
                        // named.
                        List<ChatGroup> mgroups = db.getAllGroups();
                        for (ChatGroup g : mgroups) {
                            if (g.getMembers().contains(whose) && isGroup) {
                                String dn = display_name;
                                if (dn == null || "".equals(dn)) {
                                    dn = getString(R.string.default_doll);
                                }
                                g.setDisplayName(dn);
                                g.setPhotoPath(photo_path);
                                g.setNamed(true);
                                db.updateGroup(g);
                            }
                        }
                    } else {
                        if (temp_values != null && !"".equals(temp_values)) {
                            boolean isOK = Utilities.copyFile(temp_values, newPath);
                            if (isOK) {
                                Utilities.deleteFile(temp_values);
                            } else {
                                newPath = "";
                            }
                        } else {
                            newPath = "";
                        }

                        photo_path = newPath;

                        db.createRoster(new Roster(whose, display_name, photo_path, nRosterType));

                        boolean isGroup = false;

                        if (whose.startsWith("toy")) {
                            isGroup = true;
                        }

                        // For a user seen here for the first time, unnamed groups containing them
                        // get ", <name>" appended to their generated name. An empty name falls
                        // back to the default_user string.
                        List<ChatGroup> mgroups = db.getAllGroups();
                        for (ChatGroup g : mgroups) {
                            if (g.getMembers().contains(whose)) {
                                if (isGroup) {
                                    String dn = display_name;
                                    if (dn == null || "".equals(dn)) {
                                        dn = getString(R.string.default_doll);
                                    }
                                    g.setDisplayName(dn);
                                    g.setPhotoPath(photo_path);
                                    g.setNamed(true);
                                    db.updateGroup(g);
                                } else {
                                    if (!g.isNamed()) {
                                        String tmps = g.getDisplayName();
                                        String dn = display_name;
                                        if (dn == null || "".equals(dn)) {
                                            dn = getString(R.string.default_user);
                                        }

                                        tmps = tmps + ", " + dn;
                                        db.updateGroupDisplayName(g.getName(), tmps);
                                    }
                                }
                            }
                        }
                    }
                }

                Intent broadcast = new Intent("com.solrario.android.action.XMPP_VCARD");
                broadcast.putExtra("com.solrario.android.extra.JID", whose);
                broadcast.putExtra("com.solrario.android.extra.DISPLAY_NAME", display_name);
                broadcast.putExtra("com.solrario.android.extra.PHOTO_PATH", photo_path);

                sendBroadcast(broadcast);
            }
        } else {
            Log.d(TAG, "unknown event type:" + type);
        }

        // After the branch work, each listener receives the event. A listener that throws is
        // removed and the size is recomputed; i is not advanced, so the same index then holds the
        // next listener.
        XMPPEventListener mListener = null;
        int size = mXMPPEventListenerList.size();
        int i = 0;
        while (i < size) {
            try {
                mListener = mXMPPEventListenerList.get(i);
                if (mListener == null) {
                    mXMPPEventListenerList.remove(i);
                } else {
                    mListener.onEvent(type, value1, value2, value3, value4, value5, value6);
                    i++;
                }
            } catch (Exception pException) {
                pException.printStackTrace();
                if (mXMPPEventListenerList != null) {
                    mXMPPEventListenerList.remove(mListener);
                    size = mXMPPEventListenerList.size();
                }
            }
        }
    }

    /**
     * Builds the notification text from the sender's display name, or default_new_friend for
     * unknown senders, and the message kind. The random id in [0, Integer.MAX_VALUE) makes it
     * unlikely that two notifications replace each other.
     */
    private void pushNotification(String sid) {
        ChatMessage chatMessage = db.getChatMessageBySid(sid);
        if (chatMessage == null) {
            return;
        }

        String whose = chatMessage.getFromWho();
        Roster roster = db.getRosterByName(whose);
        String uName = getString(R.string.default_new_friend);
        if (roster != null) {
            uName = roster.getDisplayName();
        }

        String message = "";
        switch (chatMessage.getSendMode()) {
            case ChatMessage.SEND_MODE_VOICE:
                message = uName + getString(R.string.msg_receive_voice_message);
                break;

            case ChatMessage.SEND_MODE_MP3:
                message = uName + getString(R.string.msg_receive_mp3_message);
                break;

            case ChatMessage.SEND_MODE_TEXT:
                String tempMsg = chatMessage.getMessage();

                boolean isPlainText = false;
                // Text is cut before " album" when present. When it is absent, substring throws,
                // the exception is logged, and the text stays whole. "*remote-song abc album x"
                // becomes "<children's song label> abc", joined to the sender name with a space;
                // plain text is joined with ": ".
                try {
                    tempMsg = tempMsg.substring(0, tempMsg.indexOf(" album"));
                } catch (Exception e) {
                    Log.w(TAG, "substring audiobook exception message = " + e.getMessage());
                }

                if (tempMsg.startsWith("*remote-audiobook")) {
                    tempMsg = tempMsg.replace("*remote-audiobook", getString(R.string.msg_cloud_audiobook));
                } else if (tempMsg.startsWith("*remote-song")) {
                    tempMsg = tempMsg.replace("*remote-song", getString(R.string.msg_cloud_childrensong));
                } else {
                    isPlainText = true;
                }

                message = uName + (isPlainText ? ": " : " ") + tempMsg;
                break;

            default:
                break;
        }

        int random = (int) (Math.random() * Integer.MAX_VALUE);
        MessagingService.pushNotification(getApplicationContext(), getString(R.string.app_name), message, "Message", random, chatMessage.getChatRoom());
    }

    /**
     * The three send helpers call the native client only when group is non-empty. Otherwise ret
     * stays -1 and the call is only logged.
     */
    public static void ftp_send(String path, String to, String group) {
        Log.d(TAG, "ftp_send: path=" + path + " name=" + to);
        int ret = -1;
        if (0 < group.length()) {
            ret = libxclient.xclient_ftp_send(path, to, group);
        }
        Log.d(TAG, "xclient_ftp_send: ret=" + ret);
    }

    public static void ftp_send_link(String path, String to, String group) {
        Log.d(TAG, "ftp_send: path=" + path + " name=" + to);
        int ret = -1;
        if (0 < group.length()) {
            ret = libxclient.xclient_ftp_send2(path, to, group);
        }
        Log.d(TAG, "xclient_ftp_send: ret=" + ret);
    }

    public static void alarm_send(String path, String to, String group) {
        Log.d(TAG, "ftp_send: path=" + path + " name=" + to);
        int ret = -1;
        if (0 < group.length()) {
            ret = libxclient.xclient_alarm_send(path, to, group);
        }
        Log.d(TAG, "xclient_ftp_send: ret=" + ret);
    }

    /**
     * This helper and the next three forward directly to the native client. Results, such as a
     * vCard, arrive later as events in ui_event.
     */
    public static void message_send(String to, String msg) {
        libxclient.xclient_message_send(to, msg);
    }

    public static void group_sync_send(String g_name, String members, String display_name) {
        libxclient.xclient_group_sync_send(g_name, members, display_name);
    }

    public static void group_message_send(String g_name, String msg, String sid) {
        libxclient.xclient_group_message_send(g_name, msg, sid);
    }

    public static void vcard_get(String to) {
        Log.e("DevLog", "vcard_get to=" + to);
        libxclient.xclient_vcard_get(to);
    }

    /**
     * The display name is percent-encoded before sending, matching the URLDecoder.decode used on
     * vCard replies.
     */
    public static void vcard_set_withpath(String whose, String displayName, String path) {
        String str = Uri.encode(displayName);
        libxclient.xclient_vcard_set_withpath(whose, str, path);
        Log.e("DevLog", "vcard_set_withpath to=" + whose + ", name=" + str + ", path=" + path);
    }

    /**
     * Merges the server's invitations into TYPE_FRIEND_INVITATION notices keyed by
     * "inviter,toy,gid". New keys get a notice, and every matching entry is struck from a snapshot
     * of the old notices. Whatever remains in the snapshot is deleted. Example: local A and B,
     * server B and C: C is created, B kept, A deleted. vCards are requested for unknown inviters
     * and toys.
     */
    private synchronized void syncFriendInvitation(ArrayList<FriendsSearchActivity.Invitation> friendsList) {
        List<Notice> oldInvitations = db.getInvitationNotices();

        for (FriendsSearchActivity.Invitation invitation : friendsList) {
            Roster inviter = db.getRosterByName(invitation.getInviter());
            Roster invitee = db.getRosterByName(invitation.getToyJid());

            String intent = invitation.getInviter() + "," + invitation.getToyJid() + "," + invitation.getGid();
            Notice notice = db.getInvitationNoticeByIntent(intent);

            if (inviter == null) {
                vcard_get(invitation.getInviter() + "@xmpp.example");
            }

            if (invitee == null) {
                vcard_get(invitation.getToyJid() + "@xmpp.example");
            }

            if (notice == null) {
                notice = new Notice("", Utilities.getDateTime(), Notice.TYPE_FRIEND_INVITATION, intent, true);
                db.createNotice(notice);
            } else {
                String noticeIntent = "";
                int size = oldInvitations.size();
                int i = 0;
                while (i < size) {
                    Notice n = oldInvitations.get(i);
                    noticeIntent = n.getIntent();
                    if ((noticeIntent.equals(intent))) {
                        oldInvitations.remove(i);
                        size--;
                        continue;
                    }
                    i++;
                }
            }
        }

        mEvent = Event.NONE;

        for (Notice n : oldInvitations) {
            db.deleteNotice(n);
        }
    }

    /**
     * Looks up MAC data for the given jids through the findMac2 call and upserts Doll rows by MAC.
     * New MACs are created, a MAC now under another jid is reassigned, and empty functions or
     * model are filled in. A bad entry is skipped without stopping the loop. synchronized covers
     * only creating the thread.
     */
    private synchronized void getMac(final String jids) {
        Thread macThread = new Thread() {
            public void run() {
                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("type", "findMac2"));
                params.add(new BasicNameValuePair("secret", "YOUR_SERVICE_SECRET"));
                params.add(new BasicNameValuePair("jid", jids));

                String json = Utilities.requestHttp(D.SERVICE_URL, params);

                if (json != null) {
                    JSONObject jObj;
                    String mac = null;
                    String jid = null;

                    try {
                        jObj = new JSONObject(json);
                        int result = jObj.getInt("result");
                        if (result == 0) {
                            if (db == null) {
                                db = new DatabaseHelper(getApplicationContext());
                            }

                            JSONArray JOAUser = jObj.getJSONArray("user");
                            int len = JOAUser.length();
                            for (int i = 0; i < len; i++) {
                                try {
                                    jid = ((JSONObject) JOAUser.get(i)).getString("jid");
                                    mac = ((JSONObject) JOAUser.get(i)).getString("mac");
                                    String functions = ((JSONObject) JOAUser.get(i)).getString("functions");
                                    String model = ((JSONObject) JOAUser.get(i)).getString("model");

                                    Doll doll = db.getDollByMacAddress(mac);
                                    if (doll == null) {
                                        doll = new Doll();
                                        doll.setJid(jid);
                                        doll.setMacAddress(mac);
                                        doll.setFunctions(functions);
                                        doll.setModel(model);

                                        db.createDoll(doll);
                                    } else {
                                        if (!doll.getJid().equals(jid)) {
                                            doll.setJid(jid);

                                            db.updateDollByMacAddress(doll);
                                        } else {
                                            boolean isUpdated = false;
                                            if ("".equals(doll.getFunctions())) {
                                                doll.setFunctions(functions);
                                                isUpdated = true;
                                            }

                                            if ("".equals(doll.getModel())) {
                                                doll.setModel(model);
                                                isUpdated = true;
                                            }

                                            if (isUpdated) {
                                                db.updateDollByJid(doll);
                                            }
                                        }
                                    }
                                } catch (Exception eE) {
                                    eE.printStackTrace();
                                }
                            }
                        }
                    } catch (Exception eE) {
                        eE.printStackTrace();
                    }
                }
            }
        };
        macThread.start();
    }

    /**
     * Same findMac2 lookup for the whole roster, reading dollsJID when the thread runs. Toys whose
     * functions contain "001" also start a doll-group sync. A MAC new to the database is stored
     * only when its jid is in the latest gottenDollList.
     */
    private synchronized void getDollMac() {
        Thread macThread = new Thread() {
            public void run() {
                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("type", "findMac2"));
                params.add(new BasicNameValuePair("secret", "YOUR_SERVICE_SECRET"));
                params.add(new BasicNameValuePair("jid", dollsJID));

                String json = Utilities.requestHttp(D.SERVICE_URL, params);

                if (json != null) {
                    JSONObject jObj;
                    String mac = null;
                    String jid = null;

                    try {
                        jObj = new JSONObject(json);
                        int result = jObj.getInt("result");
                        if (result == 0) {
                            if (db == null) {
                                db = new DatabaseHelper(getApplicationContext());
                            }

                            JSONArray JOAUser = jObj.getJSONArray("user");
                            int len = JOAUser.length();
                            for (int i = 0; i < len; i++) {
                                try {
                                    jid = ((JSONObject) JOAUser.get(i)).getString("jid");
                                    mac = ((JSONObject) JOAUser.get(i)).getString("mac");
                                    String functions = ((JSONObject) JOAUser.get(i)).getString("functions");
                                    String model = ((JSONObject) JOAUser.get(i)).getString("model");

                                    if (functions.contains("001")) {
                                        syncDollGroup(jid);
                                    }

                                    Doll doll = db.getDollByMacAddress(mac);
                                    if (doll == null) {
                                        if (gottenDollList != null) {
                                            for (int j = 0; j < gottenDollList.size(); j++) {
                                                Doll tempDoll = gottenDollList.get(j);
                                                if (jid.equals(tempDoll.getJid())) {
                                                    doll = tempDoll;
                                                    doll.setMacAddress(mac);
                                                    doll.setFunctions(functions);
                                                    doll.setModel(model);

                                                    db.createDoll(doll);
                                                    break;
                                                }
                                            }
                                        }
                                    } else {
                                        if (!doll.getJid().equals(jid)) {
                                            doll.setJid(jid);

                                            db.updateDollByMacAddress(doll);
                                        } else {
                                            boolean isUpdated = false;
                                            if ("".equals(doll.getFunctions())) {
                                                doll.setFunctions(functions);
                                                isUpdated = true;
                                            }

                                            if ("".equals(doll.getModel())) {
                                                doll.setModel(model);
                                                isUpdated = true;
                                            }

                                            if (isUpdated) {
                                                db.updateDollByJid(doll);
                                            }
                                        }
                                    }
                                } catch (Exception eE) {
                                    eE.printStackTrace();
                                }
                            }
                        }
                    } catch (Exception eE) {
                        eE.printStackTrace();
                    }
                }
            }
        };
        macThread.start();
    }

    /**
     * Fetches a toy's group with getToyGroup. The local group is read before the request. Missing
     * or "null" server fields return early. Otherwise a newer server timestamp replaces the local
     * members, or a new group and its doll-group room are created.
     */
    private synchronized void syncDollGroup(final String mjid) {
        Thread dollGroupThread = new Thread() {
            public void run() {
                String json;
                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("type", "getToyGroup"));
                params.add(new BasicNameValuePair("secret", "YOUR_SERVICE_SECRET"));
                params.add(new BasicNameValuePair("jid", mjid));

                json = Utilities.requestHttp(D.SERVICE_URL, params);

                if (db == null) {
                    db = new DatabaseHelper(getApplicationContext());
                }

                DollGroup dollGroup = db.getDollGroupByName(mjid);

                if (json != null) {
                    JSONObject jObj;

                    try {
                        jObj = new JSONObject(json);
                        String members = jObj.getString("toy_group");

                        String timestamp = jObj.getString("timestamp");

                        if (members == null || timestamp == null || "".equals(timestamp)
                                || "null".equals(timestamp) || "null".equals(members)) {
                            return;
                        }

                        if (dollGroup != null) {
                            long mlong = Long.parseLong(timestamp);
                            if (mlong > dollGroup.getSyncTime()) {
                                db.updateDollGroupMembers(mjid, members);
                                db.updateDollGroupSyncTime(mjid, mlong);
                            }
                        } else {
                            db.createDollGroup(new DollGroup(mjid, members, Long.parseLong(timestamp)));

                            ChatRoom dollRoom = db.getChatRoomsByDollGroup(mjid);
                            if (dollRoom == null) {
                                ChatRoom room = new ChatRoom(mjid, "toy");
                                db.createChatRoomForDollGroup(room);
                            }
                        }
                    } catch (Exception eE) {
                        eE.printStackTrace();
                    }
                }

                // Reached whenever the earlier lookup found no local group, including after a
                // failed or unparseable request. It creates a group of the account and the toy,
                // for example "alice,toy01", and the room if it is still missing.
                if (dollGroup == null) {
                    db.createDollGroup(new DollGroup(mjid, AccountService.getAccount(getApplicationContext()) + "," + mjid));

                    ChatRoom dollRoom = db.getChatRoomsByDollGroup(mjid);
                    if (dollRoom == null) {
                        ChatRoom room = new ChatRoom(mjid, "toy");
                        db.createChatRoomForDollGroup(room);
                    }
                }
            }
        };
        dollGroupThread.start();
    }

    /**
     * Pushes the local member list and timestamp to the web service with updateToyGroup. The
     * response is not examined.
     */
    private synchronized void updateDollGroup(final String mjid, final String member, final long timestamp) {
        Thread dollGroupThread = new Thread() {
            public void run() {
                String json;
                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("type", "updateToyGroup"));
                params.add(new BasicNameValuePair("secret", "YOUR_SERVICE_SECRET"));
                params.add(new BasicNameValuePair("jid", mjid));
                params.add(new BasicNameValuePair("group", member));
                params.add(new BasicNameValuePair("timestamp", String.valueOf(timestamp)));

                json = Utilities.requestHttp(D.SERVICE_URL, params);
            }
        };
        dollGroupThread.start();
    }

    /**
     * Returns the text between the first "{" and the first "}" with spaces removed: "g1{a, b}"
     * gives "a,b". Null input, missing braces, "}" before "{" or "g1{}" all give "".
     */
    private String getGroupMembers(String g) {
        String members = "";
        if (g != null) {
            int nStart = g.indexOf("{") + 1;
            int nEnd = g.indexOf("}");
            if (nStart > 0 && nStart < nEnd) {
                members = g.substring(nStart, nEnd);
                members = members.replace(" ", "");
            }
        }

        return members;
    }

    /**
     * Returns the first member starting with "toy", but only when that toy is in this account's
     * roster: "alice,toy01,bob" gives "toy01" if owned. For a toy not owned, a MAC lookup is
     * started and "" is returned.
     */
    private String getDollWithinGroup(String members) {
        String[] memdArray = members.split(",");

        String doll_jid = "";

        for (String mem : memdArray) {
            if (mem.startsWith("toy")) {
                doll_jid = mem;
                break;
            }
        }

        if (db == null) {
            db = new DatabaseHelper(getApplicationContext());
        }

        Roster rt = db.getMyRosterByName(AccountService.getAccount(getApplicationContext()), doll_jid);

        if (rt == null) {
            if (!"".equals(doll_jid)) {
                getMac(doll_jid);
            }

            return "";
        }

        return rt.getName();
    }

    /**
     * Calls add_friend for this account. On result 0 it posts the roster request and then
     * MESSAGE_ADD_FRIEND_SUCCESS. The handler's queue order makes the roster request go out before
     * the invitation re-check.
     */
    private void addFriend(String jid) {
        final String mjid = jid;
        Thread addThread = new Thread() {
            public void run() {
                List<NameValuePair> param = new ArrayList<>();

                param.add(new BasicNameValuePair("type", "add_friend"));
                param.add(new BasicNameValuePair("secret", "YOUR_SERVICE_SECRET"));
                param.add(new BasicNameValuePair("jid", AccountService.getAccount(getApplicationContext())));
                param.add(new BasicNameValuePair("friend", mjid));

                String result = Utilities.requestHttp(D.SERVICE_URL, param);
                if (result != null) {
                    try {
                        JSONObject jObj = new JSONObject(result);
                        int status = jObj.getInt("result");
                        if (0 == status) {
                            mHandler.sendMessage(mHandler.obtainMessage(D.MESSAGE_CLIENT_SEND_ROSTER_REQUEST));
                            mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_ADD_FRIEND_SUCCESS, mjid));
                        }
                    } catch (Exception eE) {
                        eE.printStackTrace();
                    }
                }
            }
        };
        addThread.start();
    }

    /**
     * Calls delete_friend. Result 0 runs the full local cleanup in deleteFriends. The
     * user-not-found result runs a lighter cleanup of roster, doll group and direct room. Any
     * other outcome changes nothing locally.
     */
    private void deleteRoster(String jid) {
        final String mjid = jid;
        Thread deleteThread = new Thread() {
            public void run() {
                List<NameValuePair> param = new ArrayList<>();

                param.add(new BasicNameValuePair("type", "delete_friend"));
                param.add(new BasicNameValuePair("secret", "YOUR_SERVICE_SECRET"));
                param.add(new BasicNameValuePair("jid", AccountService.getAccount(getApplicationContext())));
                param.add(new BasicNameValuePair("friend", mjid));

                String result = Utilities.requestHttp(D.SERVICE_URL, param);

                int status = -1;
                if (result != null) {
                    try {
                        JSONObject jObj = new JSONObject(result);
                        status = jObj.getInt("result");

                        if (0 == status) {
                            deleteFriends(mjid);
                            return;
                        }
                    } catch (Exception eE) {
                        eE.printStackTrace();
                    }
                }

                if (D.SERVICE_RESULT_ERR_USER_NOT_FOUND == status) {
                    if (db == null) {
                        db = new DatabaseHelper(getApplicationContext());
                    }

                    db.deleteRosterByName(mjid);
                    db.deleteDollGroupByJid(mjid);
                    ChatRoom room = db.getChatRoomsByWhose(mjid);
                    if (room != null) {
                        int room_id = room.getId();
                        db.deleteChatRoomByName(mjid);
                        db.deleteChatMessagesByRoomId(room_id);
                    }

                    Intent broadcast = new Intent("com.solrario.android.action.REFRESH_UI");
                    sendBroadcast(broadcast);
                }
            }
        };
        deleteThread.start();
    }

    /**
     * Runs on deleteRoster's worker thread. It notifies and removes the toy's doll group, deletes
     * the roster and doll rows, strips the account and the jid from the toy's chat group
     * (resyncing it as the roster merge does), deletes both rooms and their messages, and asks the
     * UI to refresh.
     */
    private void deleteFriends(String jid) {
        if (db == null) {
            db = new DatabaseHelper(getApplicationContext());
        }

        deleteDollGroup(jid);
        db.deleteRosterByName(jid);
        db.deleteDollByJid(jid);

        ChatGroup group = db.getGroupByDoll(jid);
        if (group != null) {
            String members = group.getMembers();
            String whose = AccountService.getAccount(getApplicationContext());

            members = ("," + members + ",").replace("," + whose + ",", ",");
            members = members.replace(",,", ",");
            if (members.startsWith(",")) {
                members = members.substring(1);
            }
            if (members.endsWith(",")) {
                members = members.substring(0, members.length() - 1);
            }

            members = ("," + members + ",").replace("," + jid + ",", ",");
            members = members.replace(",,", ",");
            if (members.startsWith(",")) {
                members = members.substring(1);
            }
            if (members.endsWith(",")) {
                members = members.substring(0, members.length() - 1);
            }

            String mDisplayName = (group.isNamed() ? group.getDisplayName() : "");
            mDisplayName = Uri.encode(mDisplayName);
            group_sync_send(group.getName(), members, mDisplayName);
            db.updateGroupMembers(group.getName(), members);
        }

        ChatRoom dollRoom = db.getChatRoomsByDollGroup(jid);
        if (dollRoom != null) {
            int id = dollRoom.getId();
            db.deleteChatRoomById(id);
            db.deleteChatMessagesByRoomId(id);
        }
        
        ChatRoom room = db.getChatRoomsByWhose(jid);
        if (room != null) {
            int id = room.getId();
            db.deleteChatRoomById(id);
            db.deleteChatMessagesByRoomId(id);
        }

        Intent broadcast = new Intent("com.solrario.android.action.REFRESH_UI");
        sendBroadcast(broadcast);
    }

    /**
     * Deletes the toy's doll group and then tells each other toy in it about the deletion. The
     * group list is read after the delete, so the removed group never counts as still containing a
     * toy. Example: group "alice,toyA,toyB" for toyA sends toyB "*dollgroup-del-event jid=toyA
     * owner=alice" when no other group holds toyB.
     */
    private void deleteDollGroup(String jid) {
        if (db == null) {
            db = new DatabaseHelper(getApplicationContext());
        }

        DollGroup dollGroup = db.getDollGroupByName(jid);
        if (dollGroup != null) {
            String group = dollGroup.getMember();

            String firmToys[] = group.split(",");
            db.deleteDollGroupByJid(jid);

            String pms = "*dollgroup-del-event jid=" + jid + " owner=";
            String whose = AccountService.getAccount(getApplicationContext());
            List<DollGroup> dollGroups = db.getAllDollGroups();

            for (String toy : firmToys) {
                if (!toy.startsWith("toy")) {
                    continue;
                }

                if (toy.equals(jid)) {
                    continue;
                }

                // true when no remaining doll group still contains this toy
                boolean isExist = true;
                for (DollGroup oGroup : dollGroups) {
                    if (("," + oGroup.getMember().replace(" ", "") + ",").contains("," + toy + ",")) {
                        isExist = false;
                        break;
                    }
                }

                if (isExist) {
                    message_send(toy + "@xmpp.example", pms + whose);
                } else {
                    message_send(toy + "@xmpp.example", pms);
                }
            }
        }
    }

    /**
     * mQuasiFriendJid must be set before the check starts, because the RECEIVE_ADD_FRIEND reply
     * branch reads it.
     */
    private void removeInvitationList(String whose, String child) {
        mQuasiFriendJid = child;
        FriendsSearchActivity.checkInvitation(whose, mHandler);
    }

    /**
     * Runs on the main thread. It turns the SIGN_IN and SIGN_OUT broadcasts into handler messages,
     * so login and logout are queued in order with all other handler work.
     */
    private class SignInOutReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.solrario.android.acion.SIGN_IN".equals(intent.getAction())) {
                Bundle bundle = intent.getExtras();
                // Absent extras default to "", and the three values are copied into a fresh Bundle
                // under the keys the login case reads.
                String server_ip = bundle.getString("serverip", "");
                String acc_name = bundle.getString("account", "");
                String acc_pass = bundle.getString("password", "");
                Message message = new Message();
                bundle = new Bundle();
                bundle.putString("serverip", server_ip);
                bundle.putString("account", acc_name);
                bundle.putString("password", acc_pass);

                message.what = D.MESSAGE_CLIENT_LOGIN_CONNECT2SERVER;
                message.setData(bundle);
                mHandler.sendMessage(message);
            } else if ("com.solrario.android.acion.SIGN_OUT".equals(intent.getAction())) {
                mHandler.sendEmptyMessage(D.MESSAGE_CLIENT_LOGOUT_UNREGISTER_CALLBACK);
            }
        }
    }
}
