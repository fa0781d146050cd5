/*
 * Launch activity that starts the background services, listens for XMPP state and roster
 * broadcasts, and sends the user to WelcomeActivity, HomeActivity or ChatRoomActivity. The choice
 * depends on the stored password, the login state and the chat room extra. Routing runs on one
 * main-thread Handler: MESSAGE_START routes after a short delay, the receiver posts sign-in
 * outcomes, and a 45-second timeout shows a disconnected dialog. Results from child activities
 * come back through onActivityResult, which routes again, finishes, or shows a conflict dialog.
 * Worker threads copy a raw background sound once and sync the push token and notification setting
 * with the server, posting back to the handler.
 */
package com.solrario.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.solrario.android.data.D;
import com.solrario.android.data.G;
import com.solrario.android.face.HomeActivity;
import com.solrario.android.face.WelcomeActivity;
import com.solrario.android.face.chat.ChatRoomActivity;
import com.solrario.android.service.AccountService;
import com.solrario.android.service.MP3RecordingService;
import com.solrario.android.service.SolrarioService;
import com.solrario.android.utility.Log;
import com.solrario.android.utility.Utilities;
import com.solrario.android.view.SolrarioDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SolrarioManager extends SherlockFragmentActivity {

    private final String                TAG = "SolrarioManager";
    /**
     * The handler also takes D.MESSAGE_ACCOUNT_SIGNED_IN and D.MESSAGE_ACCOUNT_SIGN_IN_UNSUCCESSFULLY
     * (connection finished), which the receiver posts.
     */
    private final int                   MESSAGE_START = 0x0900;
    /**
     * Posted after MESSAGE_START, and posted again 30 to 60 seconds later by
     * getPushNotificationInfo when the server gives no answer.
     */
    private final int                   MESSAGE_GET_FCM_TOKEN = 0x0901;
    /**
     * Carries a NotificationInfo, or null, from the worker thread back to the main thread.
     */
    private final int                   MESSAGE_CHECK_FCM_TOKEN = 0x0902;
    /**
     * Shows the signed-in-by-others dialog, whose only action finishes this activity.
     */
    private final int                   MESSAGE_CONFLICT = 0x0903;
    /**
     * Sent TIMEOUT_DURATION after the splash appears, or 800 ms into onStart when a dialog could
     * not be shown earlier.
     */
    private final int                   MESSAGE_TIMEOUT = 0x0904;

    private final int                   REQUEST_WELCOME_ACTIVITY = 0;
    private final int                   REQUEST_HOME_ACTIVITY = 1;
    private final int                   REQUEST_CONTACT_ADDING_ACTIVITY = 2;

    /**
     * 45 seconds in milliseconds.
     */
    private final int                   TIMEOUT_DURATION = 45 * 1000;

    public static final String          EXTRA_LAUNCH_TYPE = "com.solrario.android.extra.LAUNCH_TYPE";
    /**
     * Result codes that HomeActivity and other children return to steer the next step; they sit
     * above Activity.RESULT_FIRST_USER, so they never clash with RESULT_OK or RESULT_CANCELED.
     */
    public static final int             RESULT_LOGOUT = 177;
    public static final int             RESULT_RESTART_ACTIVITY = 178;
    public static final int             RESULT_CONFLICT = 179;

    /**
     * One receiver instance is registered, unregistered and registered again over the activity's
     * life.
     */
    private XMPPBroadcastReceiver       mXMPPBroadcastReceiver = new XMPPBroadcastReceiver();
    private SolrarioDialog             mDialog = null;

    /**
     * -1 means the launch asked for no chat room.
     */
    private int                         mChatRoomId = -1;
    /**
     * Set on a "connected" state and cleared on "finish"; a roster broadcast counts as a sign-in
     * only while this is true.
     */
    private boolean                     isSignedIn = false;
    /**
     * True only when the last disconnect gave that exact authentication-failure reason; it decides
     * whether a "finish" state clears the password.
     */
    private boolean                     isAuthenticationFail = false;
    /**
     * Set when the disconnected dialog could not be shown; onStart then posts MESSAGE_TIMEOUT
     * again.
     */
    private boolean                     isNeedToShowDialog = false;
    /**
     * Lets MESSAGE_GET_FCM_TOKEN drop a retry that a worker thread posts after onDestroy has
     * cleared the queue.
     */
    private boolean                     isActivityDestroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        if (null != bundle) {
            // The same extra key is forwarded when HomeActivity or ChatRoomActivity is opened.
            mChatRoomId = bundle.getInt("com.solrario.android.extra.CHATROOM_ID", -1);
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Language is set from the display metrics before any layout is shown.
        Utilities.initLanguage(getApplicationContext(), metrics);

        startSolrarioService();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrario.android.action.XMPP_STATE");
        filter.addAction("com.solrario.android.action.XMPP_ROSTER");
        // With this permission argument, only senders holding C2D_MESSAGE can deliver the two
        // actions to the receiver.
        registerReceiver(mXMPPBroadcastReceiver, filter, Manifest.permission.C2D_MESSAGE, null);

        // arg1 and arg2 of -1 mean no custom animation. A sign-in that arrives within these 800 ms
        // sees this message pending and leaves the routing to it.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_START, -1, -1), 800);

        /* 初始化背景音 */
        new Thread(){
            @Override
            public void run(){
                // The copy is made only when the file is missing, so it normally happens once per
                // install.
                File file = new File(SolrarioManager.this.getApplication().getFilesDir().getAbsolutePath() + "/ghostbackground.pcm");
                if(!file.exists()){
                    InputStream is = SolrarioManager.this.getResources().openRawResource(R.raw.ghostbackground);
                    FileOutputStream fileOutputStream = null;
                    try{
                        fileOutputStream = new FileOutputStream(file);
                        byte[] buf = new byte[1024];
                        int ch = -1;
                        // Copies in 1 KB chunks until read returns -1 at the end of the stream.
                        while((ch = is.read(buf)) > 0){
                            fileOutputStream.write(buf, 0, ch);
                        }
                        is.close();
                        fileOutputStream.flush();
                        fileOutputStream.close();
                    }catch(Exception e){
                        Log.w(TAG, "background sound copy exception message = " + e.getMessage());
                        if(null != fileOutputStream){
                            try{
                                fileOutputStream.close();
                            }catch(Exception ignored){
                            }
                        }
                        // A partial file is deleted so the next launch copies again rather than
                        // keeping a truncated one.
                        file.delete();
                    }finally{
                        try{
                            // The input is closed here too so it is released when the copy throws
                            // before its own close.
                            is.close();
                        }catch(Exception ignored){
                        }
                    }
                }
            }
        }.start();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Gives the activity 800 ms after becoming visible, then shows the disconnected dialog
        // through MESSAGE_TIMEOUT.
        if (isNeedToShowDialog) {
            mHandler.sendEmptyMessageDelayed(MESSAGE_TIMEOUT, 800);
            isNeedToShowDialog = false;
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // The receiver may already be unregistered in startSolrarioActivity or on sign-in,
            // and a second unregister throws.
            unregisterReceiver(mXMPPBroadcastReceiver);
        } catch(Exception e) {
            Log.w(TAG, "onDestroy unregisterReceiver exception message = " + e.getMessage());
        }

        // Keeps a pending timeout from showing a dialog, or a token retry from running, after
        // the activity is gone.
        isActivityDestroyed = true;
        mHandler.removeMessages(MESSAGE_TIMEOUT);
        mHandler.removeMessages(MESSAGE_GET_FCM_TOKEN);

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case REQUEST_WELCOME_ACTIVITY:
                // Leaving WelcomeActivity without RESULT_OK, for example by backing out, closes
                // this launcher.
                if (Activity.RESULT_OK != resultCode) {
                    finish();
                } else if (Activity.RESULT_OK == resultCode) {
                    // The receiver was unregistered before WelcomeActivity, so it is registered
                    // again to see a sign-in that is still on its way.
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("com.solrario.android.action.XMPP_STATE");
                    filter.addAction("com.solrario.android.action.XMPP_ROSTER");
                    registerReceiver(mXMPPBroadcastReceiver, filter, Manifest.permission.C2D_MESSAGE, null);
                    // The slide animation ids ride in arg1 and arg2; MESSAGE_START redoes the
                    // token setup and routes again with the credentials WelcomeActivity left.
                    mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_START, R.anim.fadein_left, R.anim.fadeout_left));
                }
                break;
            case REQUEST_HOME_ACTIVITY:
                switch (resultCode) {
                    // Routes again with the right-hand slide animation.
                    case RESULT_LOGOUT:
                        startSolrarioActivity(R.anim.fadein_right, R.anim.fadeout_right);
                        break;
                    case RESULT_RESTART_ACTIVITY:
                        startSolrarioActivity(-1, -1);
                        break;
                    case RESULT_CONFLICT:
                        mHandler.sendEmptyMessage(MESSAGE_CONFLICT);
                        break;
                    // Any other result, including RESULT_OK and RESULT_CANCELED, finishes this
                    // activity.
                    default:
                        finish();
                }
                break;
            case REQUEST_CONTACT_ADDING_ACTIVITY:
                // A conflict is checked first; otherwise RESULT_OK routes again, RESULT_CANCELED
                // finishes, and any other code is ignored.
                if (RESULT_CONFLICT != resultCode) {
                    switch (resultCode) {
                        case Activity.RESULT_OK:
                            startSolrarioActivity(-1, -1);
                            break;
                        case Activity.RESULT_CANCELED:
                            finish();
                            break;
                        default:
                            break;
                    }
                } else {
                    mHandler.sendEmptyMessage(MESSAGE_CONFLICT);
                }
                break;
            default:
                // Any request code not listed above routes again without animation.
                startSolrarioActivity(-1, -1);
                break;
        }
    }

    /**
     * Built during construction on the main thread, so every message, including those from worker
     * threads and the receiver, runs on the main looper one at a time.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch(message.what) {
                case MESSAGE_START:
                    GoogleApiAvailability.getInstance();
                    try {
                        FirebaseApp.getApps(SolrarioManager.this.getApplicationContext());

                        // If any call in this block throws, the token is set to null and the
                        // server sync is skipped; routing below still runs.
                        G.notificationToken = FirebaseInstanceId.getInstance().getToken();
                        FirebaseMessaging.getInstance().subscribeToTopic("announcement");

                        try {
                            // The token sync starts only when Firebase setup did not throw.
                            mHandler.sendEmptyMessage(MESSAGE_GET_FCM_TOKEN);
                        } catch (Exception e) {
                            Log.w(TAG, "MESSAGE_KEY handler exception message = " + e.getMessage());
                        }
                    } catch(Exception e) {
                        G.notificationToken = null;
                    }

                    Log.e("Jonas", "G.notificationToken=" + G.notificationToken);

                    // Routing runs whatever happened to the token.
                    SolrarioManager.this.startSolrarioActivity(message.arg1, message.arg2);
                    return true;
                case MESSAGE_GET_FCM_TOKEN:
                    if (isActivityDestroyed) {
                        return true;
                    }
                    String account = AccountService.getAccount(SolrarioManager.this.getApplicationContext());
                    // With no stored account there is no sync and no retry.
                    if (null != account && !"".equals(account)) {
                        getPushNotificationInfo(account);
                    }
                    return true;
                case MESSAGE_CHECK_FCM_TOKEN:
                    // Both flags start true, so a null NotificationInfo (no usable reply) counts
                    // as in sync and nothing is sent.
                    boolean isFCMSync = true;
                    boolean isNotifyON = true;

                    NotificationInfo notificationInfo = ((NotificationInfo)message.obj);
                    if (null != notificationInfo) {
                        String fcm_token = notificationInfo.getToken();
                        String notify_status = notificationInfo.getStatus();

                        try {
                            // If the preference read throws, isNotifyON stays true.
                            isNotifyON = Utilities.getBooleanFromSharedPreferences(SolrarioManager.this.getApplicationContext(), "APP_SETTINGS", "notification");
                        } catch (Exception e) {
                            Log.w(TAG, "MESSAGE_CHECK_FCM_TOKEN exception message = " + e.getMessage());
                        }

                        // A null server token is not a mismatch. For example, server "abc" against
                        // local "xyz" marks it out of sync.
                        if (null != fcm_token && !fcm_token.equals(G.notificationToken)) {
                            isFCMSync = false;
                        }

                        // For example, with the preference false and the server holding "on",
                        // "off" differs from "on", so setPushNotificationInfo(false) runs.
                        if (!((String)(isNotifyON ? "on" : "off")).equals(notify_status)) {
                            isFCMSync = false;
                        }
                    }

                    if (!isFCMSync) {
                        // Sends the local token and setting to the server as its new state.
                        setPushNotificationInfo(isNotifyON);
                    }

                    return true;
                case MESSAGE_CONFLICT:
                    mDialog = new SolrarioDialog(SolrarioManager.this,
                            3, getString(R.string.error_signed_in_by_others), getString(R.string.error_signed_in_by_others_desc)) {
                        @Override
                        public void onLeftButtonClick() {
                            dismiss();
                            mDialog = null;
                            // Only the left button closes this dialog, since it cannot be
                            // cancelled and the right button does nothing.
                            SolrarioManager.this.finish();
                        }

                        @Override
                        public void onRightButtonClick() {
                        }
                    };
                    mDialog.setCancelable(false);
                    mDialog.show();

                    return true;
                case D.MESSAGE_ACCOUNT_SIGNED_IN: // account signed in
                    isNeedToShowDialog = false;
                    // Signed in before MESSAGE_START ran: that message opens HomeActivity itself.
                    if (mHandler.hasMessages(MESSAGE_START)) {
                        return true;
                    }

                    // Passes the launch chat room id, which is -1 when there is none.
                    Intent homeActivityIntent = new Intent(SolrarioManager.this, HomeActivity.class);
                    homeActivityIntent.putExtra("com.solrario.android.extra.CHATROOM_ID", mChatRoomId);
                    try {
                        // Unregistered before leaving so later broadcasts do not trigger routing
                        // while HomeActivity is in front; a receiver that is already unregistered
                        // only logs.
                        unregisterReceiver(mXMPPBroadcastReceiver);
                    } catch(Exception e) {
                        Log.w(TAG, "D.MESSAGE_ACCOUNT_SIGNED_IN exception message = " + e.getMessage());
                    }
                    startActivityForResult(homeActivityIntent, REQUEST_HOME_ACTIVITY);
                    overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);

                    return true;
                case D.MESSAGE_ACCOUNT_SIGN_IN_UNSUCCESSFULLY: // connection finished
                    // Only that authentication failure clears the password and goes to
                    // WelcomeActivity; any other reason leaves the screen as it is, and the
                    // timeout was already removed by the receiver.
                    if (isAuthenticationFail) {
                        // An empty password makes startSolrarioActivity choose WelcomeActivity.
                        AccountService.setPassword(SolrarioManager.this.getApplicationContext(), "");
                        // Passes 0 and 0 as animation ids; neither is -1, so
                        // overridePendingTransition(0, 0) runs and no animation is shown.
                        startSolrarioActivity(REQUEST_WELCOME_ACTIVITY, REQUEST_WELCOME_ACTIVITY);
                    }

                    return true;
                case MESSAGE_TIMEOUT:
                    // Removes duplicates, then falls through into default, so the timeout and any
                    // unknown message both show the disconnected dialog.
                    mHandler.removeMessages(MESSAGE_TIMEOUT);
                default:
                    try {
                        mDialog = new SolrarioDialog(SolrarioManager.this,
                                3, getString(R.string.common_dialog_disconnected_title), getString(R.string.common_dialog_network_back_quality)) {
                            @Override
                            public void onLeftButtonClick() {
                                dismiss();
                                mDialog = null;

                                // Kills the whole process rather than finishing this activity.
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }

                            @Override
                            public void onRightButtonClick() {
                            }
                        };
                        mDialog.setCancelable(false);
                        mDialog.show();
                    } catch(Exception e) {
                        // If building or showing the dialog throws, for example while the
                        // activity's window is not usable, onStart tries again.
                        isNeedToShowDialog = true;
                    }
            }
            return true;
        }
    });

    /**
     * Show splash view.
     */
    private void initSplashView() {
        // Replaces the content with the splash layout; shown only while waiting for a login.
        setContentView(R.layout.splash);

        // Display the version number in the splash screen.
        // The version name comes from the manifest.
        try {
            String version = getString(R.string.version) + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView)findViewById(R.id.version)).setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void startSolrarioService() {
        // Each service is started whenever routing begins; a service that is already running only
        // gets another start command.
        startService(new Intent(this, SolrarioService.class));
        startService(new Intent(this, AccountService.class));
        startService(new Intent(this, MP3RecordingService.class));
    }

    /**
     * Routes in this order: a chat room id with checkThisTop opens ChatRoomActivity; no password
     * opens WelcomeActivity; a password but no login shows the splash and waits; otherwise
     * HomeActivity opens. Animation ids of -1 keep the default transition.
     */
    private void startSolrarioActivity(int inAnimId, int outAnimId) {
        String password = AccountService.getPassword(getApplicationContext());

        // For example, a launch with chat room id 5 while this app's task holds more than one
        // activity goes straight to ChatRoomActivity.
        if(-1 != mChatRoomId && checkThisTop()) {
            Intent homeActivityIntent = new Intent(this, ChatRoomActivity.class);
            homeActivityIntent.putExtra("com.solrario.android.extra.CHATROOM_ID", mChatRoomId);
            homeActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(homeActivityIntent);
            overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
            // This activity finishes here, so no result comes back from ChatRoomActivity.
            finish();
        } else {
            Intent activityIntent;
            int requestCode = REQUEST_WELCOME_ACTIVITY;

            if (null == password || "".equals(password)) {
                activityIntent = new Intent(this, WelcomeActivity.class);

                try {
                    // The receiver is unregistered here and again below; whichever call finds it
                    // already unregistered throws, and the exception is only logged.
                    unregisterReceiver(mXMPPBroadcastReceiver);
                } catch(Exception e) {
                    Log.w(TAG, "startSolrarioActivity unregisterReceiver exception message = " + e.getMessage());
                }
            } else {
                // Password known but not logged in yet: show the splash and wait up to
                // TIMEOUT_DURATION. A roster broadcast or a "finish" state cancels the
                // timeout; otherwise the disconnected dialog appears.
                if (!AccountService.isLogin()) {
                    initSplashView();
                    mHandler.sendEmptyMessageDelayed(MESSAGE_TIMEOUT, TIMEOUT_DURATION);
                    // Returns without unregistering, so the receiver keeps listening for the
                    // sign-in or the "finish" state.
                    return;
                }

                activityIntent = new Intent(this, HomeActivity.class);
                activityIntent.putExtra("com.solrario.android.extra.CHATROOM_ID", mChatRoomId);

                requestCode = REQUEST_HOME_ACTIVITY;
            }

            // If either id is not -1, both are applied.
            if((-1 != inAnimId) || (-1 != outAnimId)) {
                overridePendingTransition(inAnimId, outAnimId);
            }

            try {
                unregisterReceiver(mXMPPBroadcastReceiver);
            } catch(Exception e) {
                Log.w(TAG, "startSolrarioActivity unregisterReceiver exception message = " + e.getMessage());
            }
            // The child's result returns to onActivityResult under this request code.
            startActivityForResult(activityIntent, requestCode);
        }
    }

    private class XMPPBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle bundle = intent.getExtras();

            // Broadcasts without extras are ignored, roster ones included.
            if (null == bundle) {
                return;
            }

            if("com.solrario.android.action.XMPP_STATE".equals(action)) {
                String status = bundle.getString("com.solrario.android.extra.ONLINE_STATUS");

                if("connected".equals(status)) {
                    isSignedIn = true;
                    isAuthenticationFail = false;
                } else if("disconnected".equals(status)) {
                    String reason = bundle.getString("com.solrario.android.extra.REASON");
                    // Needs an exact match of the reason text; any other reason clears the flag.
                    isAuthenticationFail = "Legacy client authentication failed.".equals(reason);
                } else if("finish".equals(status)) {
                    isSignedIn = false;
                    // Cancels the pending timeout; the handler then acts on isAuthenticationFail.
                    mHandler.removeMessages(MESSAGE_TIMEOUT);
                    mHandler.sendMessage(mHandler.obtainMessage(D.MESSAGE_ACCOUNT_SIGN_IN_UNSUCCESSFULLY));
                }
            } else if("com.solrario.android.action.XMPP_ROSTER".equals(action)) {
                // For example, a "connected" state followed by a roster broadcast cancels the
                // timeout and opens HomeActivity.
                if(isSignedIn) {
                    mHandler.removeMessages(MESSAGE_TIMEOUT);
                    mHandler.sendMessage(mHandler.obtainMessage(D.MESSAGE_ACCOUNT_SIGNED_IN));
                }
            }
        }
    }

    /**
     * Runs the HTTP request off the main thread and hands the outcome to the handler.
     */
    private void getPushNotificationInfo(final String jid) {
        new Thread() {
            @Override
            public void run() {
                String result = null;
                NotificationInfo notificationInfo = null;
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                // Asks the server for the device token and notification status it holds for this
                // account.
                nameValuePairs.add(new BasicNameValuePair("type", "ipushinfo"));
                nameValuePairs.add(new BasicNameValuePair("secret", "YOUR_API_SECRET"));
                nameValuePairs.add(new BasicNameValuePair("kind", "get"));
                nameValuePairs.add(new BasicNameValuePair("jid", jid));

                result = Utilities.requestHttp(D.SERVICE_URL, nameValuePairs);
                if (null != result) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // 0 means success
                        switch(jsonObject.getInt("result")) {
                            case 0:
                                notificationInfo = new NotificationInfo(jsonObject.getString("devicetoken"), jsonObject.getString("notifystatus"));
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "getPushNotificationInfo exception message = " + e.getMessage());
                    }

                    try {
                        mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_CHECK_FCM_TOKEN, notificationInfo));
                    } catch (Exception e) {
                        Log.w(TAG, "getPushNotificationInfo handler exception message = " + e.getMessage());
                    }
                } else {
                    try {
                        // With no response, retries after 30000 to 59999 ms; for example,
                        // Math.random() of 0.5 gives 30000 + 15000 = 45000 ms.
                        mHandler.sendEmptyMessageDelayed(MESSAGE_GET_FCM_TOKEN, (30000 + (int) (Math.random() * 30000f)));
                    } catch (Exception e) {
                        Log.w(TAG, "getPushNotificationInfo handler exception message = " + e.getMessage());
                    }
                }
            }
        }.start();
    }

    /**
     * Sends without reading the reply; the account and G.notificationToken are read on the worker
     * thread when the request is built.
     */
    private void setPushNotificationInfo(final boolean notify_on) {
        new Thread() {
            @Override
            public void run() {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("type", "ipushinfo"));
                nameValuePairs.add(new BasicNameValuePair("secret", "YOUR_API_SECRET"));
                nameValuePairs.add(new BasicNameValuePair("kind", "set"));
                nameValuePairs.add(new BasicNameValuePair("jid", AccountService.getAccount(SolrarioManager.this.getApplicationContext())));
                nameValuePairs.add(new BasicNameValuePair("devicetype", "1"));
                nameValuePairs.add(new BasicNameValuePair("devicetoken", G.notificationToken));
                nameValuePairs.add(new BasicNameValuePair("notifystatus", (notify_on ? "on" : "off")));

                Utilities.requestHttp(D.SERVICE_URL, nameValuePairs);
            }
        }.start();
    }

    /**
     * Holds the token and status from one server reply; both are set once in the constructor.
     */
    private class NotificationInfo {
        String token = null;
        String status = null;

        private NotificationInfo(String token, String status) {
            this.token = token;
            this.status = status;
        }

        private String getToken() {
            return this.token;
        }

        private String getStatus() {
            return this.status;
        }
    }

    private boolean checkThisTop() {
        ActivityManager activityManager = (ActivityManager)this.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);

        // Takes the first entry in the running-task list as the current task.
        ActivityManager.RunningTaskInfo info = activityManager.getRunningTasks(1).get(0);
        Log.e("Jonas", "info.numActivities=" + info.numActivities);
        // True only when the top activity belongs to this package and the task holds more than one
        // activity; with numActivities of 1, it returns false.
        if(info.topActivity!=null && info.topActivity.getPackageName().equals(this.getApplication().getPackageName()) && 1 < info.numActivities){
            return true;
        }

        return false;
    }
}
