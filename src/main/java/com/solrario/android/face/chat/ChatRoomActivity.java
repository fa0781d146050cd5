/*
 * Runs one chat screen. It loads a chat room from the local database by the id carried in the
 * launching intent, and works out whether the room is a one-to-one, doll, doll-group or
 * friends-group conversation. It then shows the room's newest messages in a list that grows as the
 * user scrolls to the top. Text goes out as message events, voice is recorded through a bound MP3
 * recording service, and music is compressed on a worker thread before being sent; each outgoing
 * message is stored locally and appended to the shared item list. Broadcast events update items
 * matched by sid or database id. A single main-thread Handler serializes list redraws, playback
 * progress, recording timing and firmware-check results, and the worker threads report back
 * through it.
 */
package com.solrario.android.face.chat;

import android.Manifest;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.solrario.android.R;
import com.solrario.android.adapter.ChatMessageAdapter;
import com.solrario.android.data.D;
import com.solrario.android.data.G;
import com.solrario.android.face.settings.DollOTAActivity;
import com.solrario.android.model.MessageItem;
import com.solrario.android.model.OTAInfo;
import com.solrario.android.service.AccountService;
import com.solrario.android.service.MP3RecordingService;
import com.solrario.android.service.SolrarioService;
import com.solrario.android.sqlite.model.ChatGroup;
import com.solrario.android.sqlite.model.ChatMessage;
import com.solrario.android.sqlite.model.ChatRoom;
import com.solrario.android.sqlite.model.Doll;
import com.solrario.android.sqlite.model.DollGroup;
import com.solrario.android.sqlite.model.Roster;
import com.solrario.android.utility.ConnectionState;
import com.solrario.android.utility.Log;
import com.solrario.android.utility.SimpleLame;
import com.solrario.android.utility.SoftKeyboardTools;
import com.solrario.android.utility.Utilities;
import com.solrario.android.view.ModeChooserView;
import com.solrario.android.view.SolrarioDialog;
import com.solrario.android.view.OOBEView3;
import com.solrario.android.view.OOBEView4;
import com.solrario.android.view.VoiceView;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click, focus, scroll and text-change listener, so the buttons, the text
 * field and the message list all call back into this instance and share its fields.
 */
public class ChatRoomActivity extends SherlockFragmentActivity implements View.OnClickListener, View.OnFocusChangeListener, AbsListView.OnScrollListener, TextWatcher {
	/**
	 * Used when a MESSAGE_SHOW_CROUTON message arrives with arg1 of -1, so the alert stays up
	 * until MESSAGE_HIDE_CROUTON removes it.
	 */
	private final Configuration CONFIGURATION_INFINITE = new Configuration.Builder().setDuration(Configuration.DURATION_INFINITE).build();
	/**
	 * Request codes for startActivityForResult; onActivityResult handles every one of them except
	 * the doll-group members code, whose results fall to the default branch.
	 */
	private final int REQUEST_MORE_ACTIVITY = 0x0A01;
	private final int REQUEST_MUSIC_CHOOSER_ACTIVITY = 0x0A02;
	private final int REQUEST_CLOUD_ACTIVITY = 0x0A03;
	private final int REQUEST_DATE_TIME_PICKER_ACTIVITY = 0x0A04;
	private final int REQUEST_DOLLGROUP_MEMBERS_ACTIVITY = 0x0A05;
	/**
	 * Message codes for mHandler; every message is handled on the main thread.
	 */
	private final int MESSAGE_PLAYER_REFRESH_TIME = 0x0F01;
	private final int MESSAGE_CLEAR_NOTIFY = 0x0F02;
	private final int MESSAGE_PLAYER_TIMER = 0x0F03;
	private final int MESSAGE_VALID_START = 0x0F04;
	private final int MESSAGE_COMPRESSED = 0x0F05;
	private final int MESSAGE_PLAY_LIMIT_SOUND = 0x0F06;
	private final int MESSAGE_REFRESH_VIEW = 0x0F07;
	/**
	 * Both markers are negative so they cannot clash with the first-visible positions (0 or more)
	 * that onScroll also stores in mListState.
	 */
	private final int LIST_STATE_TOP = -1;
	private final int LIST_STATE_LAST = -2;
	/**
	 * The firmware-check results share the handler with the other codes; REQUEST_OTA_ACTIVITY
	 * below serves as both a handler code and a request code.
	 */
	private final int MESSAGE_GOT_DOLL_FW_VERSION = 0x0901;
	private final int MESSAGE_REFRESH_FW_VERSION = 0x0902;
	/**
	 * Delay in milliseconds between playback progress redraws, so the play icon moves about 20
	 * times a second while audio plays.
	 */
	private final int REFRESH_DURATION = 50;
	/**
	 * refreshChat waits this many milliseconds before reloading the list, so calls made close
	 * together collapse into one database read.
	 */
	private final int DELAY_MILLIS = 500;
	/**
	 * The list first loads the newest 18 messages and grows by 10 each time the user reaches the
	 * top, giving 18, 28, 38 and so on.
	 */
	private final int DEFAULT_NUMBERS = 18;
	private final int DELTA_NUMBERS = 10;
    private final int MESSAGE_ERR = 0x0900;
	/**
	 * Delay in milliseconds before a MESSAGE_ERR is queued after a doll is asked for its OTA
	 * status.
	 */
	private final int FETCHING_TIMEOUT_DURATION = 20000;
	private final int REQUEST_OTA_ACTIVITY = 0xA5;

	/**
	 * Backing list shared with mAdapter. mRunnable rebuilds it, while the send paths and the
	 * broadcast receiver append to it or patch it in place.
	 */
	private ArrayList<MessageItem> mItems = null;
	private ChatMessageAdapter mAdapter = null;
	private MP3RecordingService mMP3RecordingService = null;
	private ServiceConnection mMP3RecordingServiceConnection = null;
	/**
	 * Current send settings. Each one is copied into stored messages and into the '#'-separated
	 * suffix of outgoing file names, and they are set by the voice view callbacks or the music
	 * chooser result.
	 */
	private int mSendMode = ChatMessage.SEND_MODE_VOICE;
    private int mNotificationMode = ChatMessage.NOTIFICATION_MODE_NONE;
    private int mPlayMode = ChatMessage.PLAY_MODE_REALTIME;
    /**
     * Scheduled play time. All zero means no schedule; setReservationTime fills the fields just
     * before a scheduled send and clearReservationTime zeroes them right after.
     */
    private int mYear = 0;
    private int mMonth = 0;
    private int mDay = 0;
    private int mHh = 0;
    private int mMm = 0;
    private int mSs = 0;
    /**
     * 1 when the room has a chat group or doll group, else 0. It is written into the file-name
     * suffix and selects group addressing in the send methods.
     */
    private int mIsGroup = 0;
    private int mSoundEffect = ChatMessage.SOUND_EFFECT_NORMAL;
    /**
     * Number of newest messages mRunnable loads. Each local send or incoming message adds one, so
     * after a reload the appended item is still inside the window.
     */
    private int mItemNumbers = DEFAULT_NUMBERS;
	/**
	 * Holds LIST_STATE_TOP, LIST_STATE_LAST or the first visible position; it decides whether
	 * reloads and updates scroll to the bottom.
	 */
	private int mListState = LIST_STATE_LAST;
	private ListView mListViewMessage = null;
	/**
	 * Time captured when a recording starts. getPlayFileName rebuilds the recorded name from it,
	 * so it must be set before a scheduled voice send.
	 */
	private Time mToday;
	private VoiceView mVoiceView = null;
	private ModeChooserView mModeChooserView = null;
	private LinearLayout mLayoutFunctions = null;
	private RelativeLayout mLayoutCloud = null;
	private RelativeLayout mLayoutText = null;
	private Button mButtonVoice = null;
	private Button mButtonMusic = null;
	private Button mButtonCloud = null;
	private ImageButton mButtonSubmit = null;
	private ImageButton mButtonInfo = null;
	private EditText mEditTextMessage = null;
	private View mOOBE3 = null;
	private View mOOBE4 = null;
	private SolrarioDialog mDialog = null;
    private Crouton crouton = null;
    /**
     * targetMsg is the item that is actually playing; onPrepared copies it from nextMsg, the item
     * last tapped or long-pressed.
     */
    private MessageItem targetMsg = null;
	private MessageItem nextMsg = null;
	private MediaPlayer mMediaPlayer = null;
	private Animation fadeinUpAnimation = null;
	private Animation fadeoutDownAnimation = null;
	/**
	 * Entry lists for the mode chooser; onItemSelected compares with equals to tell which list a
	 * selection came from.
	 */
	private ArrayList<Integer> mPlayModeList = null;
	private ArrayList<Integer> mSoundModeList = null;
	/**
	 * Registered in onCreate with a permission and unregistered in onDestroy.
	 */
	private XMPPBroadcastReceiver mXMPPBroadcastReceiver = null;
	private MP3RecordingService.MP3RecordingListener mMP3RecordingListener = null;
	private ConnectionState mConnectionState = null;
	private ConnectionState.OnCheckListener mOnCheckListener = null;
	private ChatRoom mChatRoom = null;
	private ChatGroup mChatGroup = null;
	private DollGroup mDollGroup = null;
	private Roster mRoster = null;
	private Doll mDoll = null;
	/**
	 * Latest firmware information from the update service; ShowFWCheckDialog compares its version
	 * with mFWVersion.
	 */
	private OTAInfo mInfo = null;
	/**
	 * Doll JID used for OTA status requests and firmware lookups. A status broadcast is ignored
	 * unless its JID matches this value.
	 */
	private String mJID = "";
	private String mHWVersion = "";
	private String mFWVersion = "";
	/**
	 * Before a music send this is the chosen source file. sendMusic replaces it with the path of
	 * the compressed copy, which is what gets stored and shown.
	 */
	private String mSourcePath = "";
	/**
	 * Local file and size of the last finished recording, set by the recording listener and read
	 * by sendVoiceMessage.
	 */
	private String mSendFilePath = "";
	/**
	 * Last path segment of the recording service's name, which includes the '#' suffix; it is sent
	 * as the remote file name.
	 */
	private String mVoiceFileName = "";
	private String mDisplayName = "";
	private String mMessage = "";
	/**
	 * Comma-separated member list of the room's group, or empty for one-to-one rooms. Item code
	 * counts it as a group when it has more than two entries: "me,a" is not a group and "me,a,b"
	 * is.
	 */
	private String mMembers = "";
	/**
	 * Feature codes of the room's doll, passed on to the music chooser.
	 */
	private String mFunctions = "";
	/**
	 * mMembers split on commas; group text messages are sent to each entry.
	 */
	private String[] mMemberArray = null;
	private int mChatRoomId = -1;
    private int mChatType = ChatRoom.TYPE_SINGLE_ROSTER;
    private long mSendFileSize = 0;
    private int mDuration = 0;
    private int malertflag;
    /**
     * Id of the message loaded into mMediaPlayer, or -1. The progress loop looks for a visible row
     * whose position equals it.
     */
    private long mPlaybackID = -1;
	/**
	 * Set after a long press so that the item click which follows on the same id is swallowed.
	 */
	private long mLongClickID = -1;
	/**
	 * Becomes true 800 ms after a recording starts, through MESSAGE_VALID_START. A release before
	 * that counts as too short.
	 */
	private boolean isAcceptedRecording = false;
	/**
	 * Tells the recording thread to abort and the recording listener to delete the finished file.
	 * The voice callbacks read and write it while holding the activity's lock.
	 */
	private boolean isRecordingCancelled = false;
	/**
	 * Stays true until the fade-out animation ends, so the focus and connection checks know the
	 * voice view is still up.
	 */
	private boolean isVoiceViewDisplayed = false;
	/**
	 * True while the date-time picker is open for a scheduled voice message, so onPause leaves the
	 * voice view alone.
	 */
	private boolean isDateTimePicking = false;
	/**
	 * True when the room's chat group has one member or fewer; setViewEnabledState then disables
	 * all input.
	 */
	private boolean isEmptyGroup = false;
	/**
	 * False until mRunnable has run once, so the first onScroll at position 0 does not count as a
	 * pull for older messages.
	 */
	private boolean isReady = false;
	private boolean isBindMP3Service = false;
	/**
	 * Set on a touch-down in the list and cleared by any scroll state change, so only a tap, not a
	 * scroll, hides the keyboard on release.
	 */
	private boolean isListViewTouchEventHideKeyboard = false;

	private InputMethodManager imm = null;

	/**
	 * The room id must be read before initView, because initModeChooserView loads the room to
	 * build its play-mode list. The recording service is started and then bound, so the binding
	 * (flags 0, no auto-create) attaches to the instance that startService created;
	 * mMP3RecordingService stays null until onServiceConnected runs.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra leaves the id at -1.
		Intent intent = getIntent();
		if (null != intent) {
			mChatRoomId = intent.getIntExtra("com.solrario.android.extra.CHATROOM_ID", -1);
		}

		mConnectionState = new ConnectionState();
		initOnCheckListener();
		initMediaPlayer();
		initView();
		initAnimation();
		initMP3RecordingListener();
		initMP3ServiceConnection();
		Intent MP3ServiceIntent = new Intent(ChatRoomActivity.this, MP3RecordingService.class);
		startService(MP3ServiceIntent);
		bindService(MP3ServiceIntent, mMP3RecordingServiceConnection, 0);

		mXMPPBroadcastReceiver = new XMPPBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.solrario.android.action.XMPP_MESSAGE_READ");
		intentFilter.addAction("com.solrario.android.action.XMPP_MESSAGE_SENT");
		intentFilter.addAction("com.solrario.android.action.XMPP_MESSAGE_RECEIVED");
		intentFilter.addAction("com.solrario.android.action.XMPP_FILE");
		intentFilter.addAction("com.solrario.android.action.XMPP_STATE");
		intentFilter.addAction("com.solrario.android.action.XMPP_DOLL_OTA_STATUS");
		// The receiver only gets broadcasts from senders that hold this app's C2D_MESSAGE
		// permission, and it runs on the main thread.
		registerReceiver(mXMPPBroadcastReceiver, intentFilter, com.solrario.android.Manifest.permission.C2D_MESSAGE, null);
	}

	/**
	 * Reloads on every return to the screen. refreshChat runs first because checkGuide reads the
	 * mChatType that it sets.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		refreshChat();
		checkGuide();
	}

	/**
	 * The connection check reports to mOnCheckListener. Afterwards every notification this app
	 * posted is cancelled, since the user is now looking at the chat.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mConnectionState.checkNetWorkConnection(getApplicationContext(), mOnCheckListener);
		setViewEnabledState();
		G.isChatRoomShow = true;

		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (null != notificationManager) {
			notificationManager.cancelAll();
		}
	}

	/**
	 * Stops any recording with the cancel flag set, so the recording listener deletes the file
	 * instead of sending it. It also stops playback and closes the voice and mode overlays.
	 */
	@Override
	protected void onPause() {
		G.isChatRoomShow = false;

		if (null != mMP3RecordingService) {
			if (mMP3RecordingService.isRecording()) {
				// Must be set before stopRecording, because the service's finished callback checks
				// it to decide between deleting and sending.
				isRecordingCancelled = true;
				mMP3RecordingService.stopRecording();
			}
		}

		if ( (null != mMediaPlayer) && (mMediaPlayer.isPlaying()) ) {
			mMediaPlayer.stop();
        	mMediaPlayer.reset();
		}
		
		// Skipped while the date-time picker is open, because the scheduled voice send is still in
		// progress.
		if ( (null != mVoiceView) && (mVoiceView.isShown()) && (!isDateTimePicking) ) {
			mVoiceView.startAnimation(fadeoutDownAnimation);
			mButtonVoice.setEnabled(true);
		}

		if ( (null != mModeChooserView) && (mModeChooserView.isShown()) ) {
			mModeChooserView.setVisibility(View.GONE);
		}

		// hide the crouton
		mHandler.sendMessage(mHandler.obtainMessage(D.MESSAGE_HIDE_CROUTON));

		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Pending reloads and handler messages are removed before the player is released, so none of
	 * them touches a released player. The recording listener is unregistered before the service
	 * stops itself, and unbinding happens only when bound, with any failure just logged.
	 */
	@Override
	protected void onDestroy() {
		unregisterReceiver(mXMPPBroadcastReceiver);
		mXMPPBroadcastReceiver = null;
		mHandler.removeCallbacks(mRunnable);
		mHandler.removeMessages(MESSAGE_CLEAR_NOTIFY);
		mHandler.removeMessages(MESSAGE_PLAYER_REFRESH_TIME);
		if (null != mMediaPlayer) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		if (null != mVoiceView) {
			mVoiceView.setOnVoiceEventListener(null);
		}
		if (null != mMP3RecordingService) {
			mMP3RecordingService.unregisterListener(mMP3RecordingListener);
			mMP3RecordingService.stopSelf();
			mMP3RecordingService = null;
			mMP3RecordingListener = null;
		}
		if (null != mMP3RecordingServiceConnection) {
			if (isBindMP3Service) {
				try {
					unbindService(mMP3RecordingServiceConnection);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				isBindMP3Service = false;
			}
			mMP3RecordingServiceConnection = null;
		}
		mConnectionState = null;
		mOnCheckListener = null;
		super.onDestroy();
	}

	/**
	 * The activity can be reused for another room: the new id is read and the room reloaded.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (null != intent) {
			mChatRoomId = intent.getIntExtra("com.solrario.android.extra.CHATROOM_ID", -1);
		}
		refreshChat();
	}

	/**
	 * Each case works on the room, modes and reservation fields shared with the send methods; the
	 * reservation is always cleared after a scheduled send so later messages go out unscheduled.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        // The members screen may return a different room id, so the room is reloaded with whatever
        // id comes back.
        case REQUEST_MORE_ACTIVITY: {
            if (RESULT_OK == resultCode) {
            	if (null != data) {
            		mChatRoomId = data.getIntExtra("com.solrario.android.extra.CHATROOM_ID", -1);
            	}
            	refreshChat();
            }
            break;
        }
        case REQUEST_MUSIC_CHOOSER_ACTIVITY: {
            if ((RESULT_OK == resultCode) && (null != data)) {
				// Maps the chosen music option to a notification and play mode; for example
				// msg_mp3_sound gives NOTIFICATION_MODE_SOUND with PLAY_MODE_G_SENSOR. An unknown
				// value keeps the previous modes.
				switch (data.getIntExtra("com.solrario.android.extra.PLAY_MODE", 0)) {
				case R.string.msg_mp3_led: {
					mNotificationMode = ChatMessage.NOTIFICATION_MODE_LED;
					mPlayMode = ChatMessage.PLAY_MODE_G_SENSOR;
					break;
				}
				case R.string.msg_mp3_sound: {
					mNotificationMode = ChatMessage.NOTIFICATION_MODE_SOUND;
					mPlayMode = ChatMessage.PLAY_MODE_G_SENSOR;
					break;
				}
				case R.string.msg_mp3_realtime: {
					mNotificationMode = ChatMessage.NOTIFICATION_MODE_NONE;
					mPlayMode = ChatMessage.PLAY_MODE_REALTIME;
					break;
				}
				case R.string.msg_mp3_pickup: {
					mNotificationMode = ChatMessage.NOTIFICATION_MODE_NONE;
					mPlayMode = ChatMessage.PLAY_MODE_G_SENSOR;
					break;
				}
				case R.string.msg_mp3_schedule: {
					mNotificationMode = ChatMessage.NOTIFICATION_MODE_NONE;
					mPlayMode = ChatMessage.PLAY_MODE_SCHEDULE;
					break;
				}
				default:
					break;
				}
                mSourcePath = data.getStringExtra("com.solrario.android.extra.PATH");
                Log.e("ChatDebug", "mSourcePath=" + mSourcePath);
                // The reservation must be set before sendMusic because it encodes mYear through
                // mSs into the file-name suffix. The send mode is then reset to voice and the time
                // cleared. If no reservation array comes back, nothing is sent.
                if (mPlayMode == ChatMessage.PLAY_MODE_SCHEDULE) {   // scheduled playback
                    String[] reserve_time = data.getStringArrayExtra("com.solrario.android.extra.RESCERVATION_TIME"); // reservation time
                    if (null == reserve_time) {
                        break;
                    }
                    setReservationTime(reserve_time);
                    sendMusic();
                    mSendMode = ChatMessage.SEND_MODE_VOICE;
                    clearReservationTime();
                } else {
                    sendMusic();
                }
            }
            break;
        }
        // The result carries two strings. The first goes raw to the doll with the new sid
        // appended, and the second is sent as an ordinary text message under the same sid.
        case REQUEST_CLOUD_ACTIVITY: {
            if (RESULT_OK == resultCode) {
                String message1 = data.getExtras().getString("com.solrario.android.extra.AUDIO_MESSAGE_1", "");
            	mMessage = data.getExtras().getString("com.solrario.android.extra.AUDIO_MESSAGE_2", "");
				String sid = generateSid();
				if (!"".equals(message1)) {
					String towho = "";
					// In a friends group that has a doll member, the doll is cut out of the member
					// list: for "alice,toy12,bob" the substring from "toy" is "toy12,bob", the
					// comma at index 5 trims it to "toy12", and a doll listed last keeps the whole
					// remainder.
					if ((ChatRoom.TYPE_FRIENDS_GROUP == mChatType) && (null != mMembers) && (mMembers.contains("toy"))) {
						towho = mMembers.substring(mMembers.indexOf("toy"));
						int comma = towho.indexOf(",");
						if (0 < comma) {
							towho = towho.substring(0, comma);
						}
					} else {
						towho = mChatRoom.getWhose();
					}
					SolrarioService.message_send(towho + "@xmpp.example", message1 + " " + sid);
				}
				// sendTextMessage reads mMessage, so it is cleared only after the call.
				sendTextMessage(sid);
				mMessage = "";
            }
            break;
        }
        // Handles the picker opened for a scheduled voice or music send. Music is compressed and
        // sent again with the chosen time. For voice, the recorded file stays at mSendFilePath and
        // only the name sent with it is rebuilt by getPlayFileName, so that it carries the chosen
        // time.
        case REQUEST_DATE_TIME_PICKER_ACTIVITY: {
        	isDateTimePicking = false;
            if ((RESULT_OK == resultCode) && (null != data)) {
                String[] reserve_time = data.getStringArrayExtra("com.solrario.android.extra.RESCERVATION_TIME"); // reservation time
                if (null == reserve_time) {
                    break;
                }
                setReservationTime(reserve_time);
                mNotificationMode = ChatMessage.NOTIFICATION_MODE_NONE;
				if (mSendMode == ChatMessage.SEND_MODE_MP3) {
                  sendMusic();
                  mSendMode = ChatMessage.SEND_MODE_VOICE;
                }else if (mSendMode == ChatMessage.SEND_MODE_VOICE) {
                    sendVoiceMessage(getPlayFileName());
                }
                clearReservationTime();
            }
            break;
        }

        default:
            break;
        }
    }

	/**
	 * The grant result is not inspected. Clearing the cancel flag makes sure the user's next press
	 * of the record button is not discarded; the press that asked for permission did not record.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		isRecordingCancelled = false;
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.message_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Home closes the chat with a slide-out. "More" opens the members screen, and only when the
	 * server connection is up.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
			break;
		case R.id.more: {
			if (!SolrarioService.isConnectedToServer()) {
				break;
			}
			// An empty group lets the members screen open only if the group's name contains the
			// user's own account name.
			if ( (isEmptyGroup) && ((null == mChatGroup) || (!mChatGroup.getName().contains(AccountService.getAccount(getApplicationContext())))) ) {
				break;
			}
			int requestCode = REQUEST_MORE_ACTIVITY;
			Intent intent;
			// Doll-group rooms get their own members screen and request code.
			if (ChatRoom.TYPE_DOLL_GROUP == mChatType) {
				intent = new Intent(this, DollGroupMembersActivity.class);
				requestCode = REQUEST_DOLLGROUP_MEMBERS_ACTIVITY;
			} else {
				intent = new Intent(this, GroupMembersActivity.class);
			}
			intent.putExtra("com.solrario.android.extra.CHATROOM_ID", mChatRoomId);
			startActivityForResult(intent, requestCode);
			overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
			break;
		}
		default:
			return false;
		}
		return true;
	}

	/**
	 * Back closes the innermost overlay first: the voice view, then the mode chooser (restoring
	 * the voice view in voice mode and resetting the send mode to voice). Only when neither is
	 * shown does it close the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ( (mVoiceView.isShown()) && (KeyEvent.KEYCODE_BACK == keyCode) ) {
			mVoiceView.startAnimation(fadeoutDownAnimation);
			mButtonVoice.setEnabled(true);
			return true;
		}
		if ( (null != mModeChooserView) && (mModeChooserView.isShown()) && (KeyEvent.KEYCODE_BACK == keyCode) ) {
			if(mSendMode == ChatMessage.SEND_MODE_VOICE){
				mVoiceView.setVisibility(View.VISIBLE);
			}
			mModeChooserView.setVisibility(View.GONE);
			mSendMode = ChatMessage.SEND_MODE_VOICE;
			return true;
		}
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			finish();
			overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Dispatches clicks for the buttons, the text field and the guide button registered in
	 * initView.
	 */
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		switch (viewId) {
		// Shows the recording panel and enables only the music button.
		case R.id.btnVoice: {
			mModeChooserView.setVisibility(View.GONE);
			mVoiceView.setVisibility(View.VISIBLE);
			mVoiceView.startAnimation(fadeinUpAnimation);
			mButtonVoice.setEnabled(false);
			mButtonMusic.setEnabled(true);
			// Taking focus away from the text field while it cannot be focused means that a later
			// tap on it gains focus again and fires onFocusChange, which fades this panel back
			// out.
			mEditTextMessage.setFocusable(false);
			mEditTextMessage.clearFocus();
    		mEditTextMessage.setFocusable(true);
			mButtonVoice.requestFocus();
			isVoiceViewDisplayed = true;
			mSendMode = ChatMessage.SEND_MODE_VOICE;
			break;
		}
		// Opens the music chooser only if storage permission is already granted; otherwise a
		// permission request is made and the user has to tap again.
		case R.id.btnMusic: {
			if (checkStoragePermission()) {
				mButtonMusic.setEnabled(false);
				mSendMode = ChatMessage.SEND_MODE_MP3;
				Intent intent = new Intent(getApplicationContext(), MusicChooserActivity.class);
				intent.putExtra("com.solrario.android.extra.DOLL_FUNCTIONS", mFunctions);
				startActivityForResult(intent, REQUEST_MUSIC_CHOOSER_ACTIVITY);
				overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
			}
			break;
		}
		// The audiobook screen is aimed at the room's own JID when that is a known doll. Otherwise
		// it gets the first doll member of the room's group.
		case R.id.btnAudiobook: {
			mButtonVoice.setEnabled(true);
			mButtonMusic.setEnabled(true);
			Intent intent = new Intent(this, AudioBookActivity.class);
			intent.putExtra("com.solrario.android.extra.CHATROOM_ID", mChatRoomId);

			Doll doll = SolrarioService.getDB(getApplicationContext()).getDollByJid(mChatRoom.getWhose());
			if(doll == null){				
				intent.putExtra("com.solrario.android.extra.JID", getDollWithinMember(SolrarioService.getDB(getApplicationContext()).getGroupByName(mChatRoom.getGroup()).getMembers()));
			}else{
				intent.putExtra("com.solrario.android.extra.JID", mChatRoom.getWhose());
			}

			startActivityForResult(intent, REQUEST_CLOUD_ACTIVITY);
			overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
			break;
		}
		// After sending, the field is emptied (which disables submit through afterTextChanged) and
		// the list is scrolled to the bottom and redrawn.
		case R.id.submit: {
			sendTextMessage(generateSid());
			mEditTextMessage.setText("");
			mListViewMessage.setSelection(mAdapter.getCount());
			mHandler.sendMessage(mHandler.obtainMessage(D.MESSAGE_UPDATE_VIEW));
			break;
		}
		// Shows the guide that matches the room type, the same one checkGuide picks.
		case R.id.info: {
			mButtonInfo.setVisibility(View.GONE);
			if (ChatRoom.TYPE_DOLL_GROUP == mChatType) {
				mOOBE4.setVisibility(View.VISIBLE);
			} else {
				mOOBE3.setVisibility(View.VISIBLE);
			}
			break;
		}
		// The result receiver runs on mHandler once the keyboard request completes and scrolls to
		// the last row, whatever result code comes back.
		case R.id.input: {
			mEditTextMessage.requestFocusFromTouch();
			imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			SoftKeyboardTools.showKeyboard(ChatRoomActivity.this, mEditTextMessage);
			imm.showSoftInput(v, 0, new ResultReceiver(mHandler) {
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					mListViewMessage.setSelection( (mListViewMessage.getCount() - 1) );
				}
			});
			break;
		}
		default:
			break;
		}
	}

	/**
	 * A text field gaining focus while the voice panel is up fades the panel out and re-enables
	 * the voice button.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			if (isVoiceViewDisplayed) {
				mVoiceView.startAnimation(fadeoutDownAnimation);
				mButtonVoice.setEnabled(true);
			}
		}
	}

	/**
	 * A fling while already at the top loads 10 more messages. Any scroll state change also clears
	 * the hide-keyboard flag, so releasing after a scroll keeps the keyboard up.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		isListViewTouchEventHideKeyboard = false;
		if ( (LIST_STATE_TOP == mListState) && (SCROLL_STATE_FLING == scrollState) ) {
			mItemNumbers += DELTA_NUMBERS;
			refreshChat();
		}
	}

	/**
	 * Reaching position 0 after the first load switches the state to TOP and loads 10 more, once
	 * per arrival at the top. Before the first load the list counts as at the bottom. The list is
	 * also at the bottom when the last row is visible: for example 28 rows, first 20 and 8
	 * visible.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Position 0 before the first load is just the empty or short list, so it is treated as
		// the bottom.
		if (0 == firstVisibleItem) {
			if (isReady) {
				if (LIST_STATE_TOP != mListState) {
					mListState = LIST_STATE_TOP;
					mItemNumbers += DELTA_NUMBERS;
					refreshChat();
				}
			} else {
				mListState = LIST_STATE_LAST;
			}
		} else if (totalItemCount == (firstVisibleItem + visibleItemCount)) {
			mListState = LIST_STATE_LAST;
		} else {
			// Any middle position is stored as is, which stops reloads and updates from jumping to
			// the bottom.
			mListState = firstVisibleItem;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	/**
	 * Keeps mMessage in step with the field; submit is enabled only while it holds at least one
	 * character.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		mMessage = mEditTextMessage.getText().toString();
		if (0 < mMessage.length()) {
			mButtonSubmit.setEnabled(true);
		} else {
			mButtonSubmit.setEnabled(false);
		}
	}

	/**
	 * The language is set up before setContentView so the layout inflates with the chosen locale.
	 * The voice view and mode chooser are set up last because their listeners use the buttons
	 * found here.
	 */
	private void initView() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Utilities.initLanguage(getApplicationContext(), dm);
		setContentView(R.layout.chat);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_bg));

		mItems = new ArrayList<MessageItem>();
		mAdapter = new ChatMessageAdapter(this, mItems);
		mAdapter.setOnItemClickListener(new MessageClickListener());
		mAdapter.setOnItemLongClickListener(new MessageLongClickListener());
		mListViewMessage = (ListView) findViewById(R.id.chat_list);
		mListViewMessage.setAdapter(mAdapter);
		mListViewMessage.setDivider(null);
		// Returning false lets the list still handle scrolling and item clicks. A touch-down arms
		// the keyboard hide, and release or an outside touch carries it out unless a scroll
		// cleared it in between.
		mListViewMessage.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						Log.d("ListViewTouchEvent", "ListViewTouchEvent ACTION_DOWN" );
						isListViewTouchEventHideKeyboard = true;
						break;

					case MotionEvent.ACTION_UP:
						Log.d("ListViewTouchEvent", "ListViewTouchEvent ACTION_UP " );
						checkListViewMotionForHideKeyboard();
						break;

					case MotionEvent.ACTION_OUTSIDE:
						Log.d("ListViewTouchEvent", "ListViewTouchEvent ACTION_OUTSIDE " );
						checkListViewMotionForHideKeyboard();
						break;
				}
				return false;
			}
		});

		mListViewMessage.setOnScrollListener(this);

		mLayoutFunctions = (LinearLayout) findViewById(R.id.functions);
		mLayoutCloud = (RelativeLayout) findViewById(R.id.cloud);
		mLayoutText = (RelativeLayout) findViewById(R.id.text);
		mButtonVoice = (Button) findViewById(R.id.btnVoice);
		mButtonVoice.setOnClickListener(this);
		mButtonMusic = (Button) findViewById(R.id.btnMusic);
		mButtonMusic.setOnClickListener(this);
		mButtonCloud = (Button) findViewById(R.id.btnAudiobook);
		mButtonCloud.setOnClickListener(this);
		mEditTextMessage = (EditText) findViewById(R.id.input);
		mEditTextMessage.addTextChangedListener(this);
		mEditTextMessage.setOnFocusChangeListener(this);
		mEditTextMessage.setOnClickListener(this);
		mButtonSubmit = (ImageButton) findViewById(R.id.submit);
		mButtonSubmit.setOnClickListener(this);
		mButtonSubmit.setEnabled(false);

		// Dismissing a guide stores its flag in the app settings and brings the info button back,
		// so checkGuide does not show it again.
		mOOBE3 = findViewById(R.id.oobe3);
		((OOBEView3) mOOBE3).addListener(new OOBEView3.OOBEView3EventListener() {
			@Override
			public void ClickEvent() {
				mOOBE3.setVisibility(View.GONE);
				mButtonInfo.setVisibility(View.VISIBLE);
				Utilities.setValueToSharedPreferences(getApplicationContext(), "APP_SETTINGS", "guide_03", true);
			}
		});

		mOOBE4 = findViewById(R.id.oobe4);
		((OOBEView4) mOOBE4).addListener(new OOBEView4.OOBEView4EventListener() {
			@Override
			public void ClickEvent() {
				mOOBE4.setVisibility(View.GONE);
				mButtonInfo.setVisibility(View.VISIBLE);
				Utilities.setValueToSharedPreferences(getApplicationContext(), "APP_SETTINGS", "guide_04", true);
			}
		});

		mButtonInfo = (ImageButton) findViewById(R.id.info);
		mButtonInfo.setOnClickListener(this);

		// initModeChooserView loads the chat room from mChatRoomId, so this needs the id already
		// read in onCreate.
		initVoiceView();
		initModeChooserView();
	}

	/**
	 * The value read is discarded: the guide for the room type is shown only when reading its
	 * settings flag throws. Otherwise the info button is shown.
	 */
	private void checkGuide() {
		if (ChatRoom.TYPE_DOLL_GROUP == mChatType) {
			try {
				Utilities.getBooleanFromSharedPreferences(getApplicationContext(), "APP_SETTINGS", "guide_04");
			} catch (Exception e) {
				mOOBE4.setVisibility(View.VISIBLE);
				return;
			}
		} else {
			try {
				Utilities.getBooleanFromSharedPreferences(getApplicationContext(), "APP_SETTINGS", "guide_03");
			} catch (Exception e) {
				mOOBE3.setVisibility(View.VISIBLE);
				return;
			}
		}
		mButtonInfo.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the keyboard only if the touch-down was not followed by a scroll, and always disarms
	 * the flag.
	 */
	private void checkListViewMotionForHideKeyboard(){
		if (isListViewTouchEventHideKeyboard) {
			SoftKeyboardTools.hideKeyboard(ChatRoomActivity.this, mEditTextMessage);
		}
		isListViewTouchEventHideKeyboard = false;
	}

	/**
	 * The voice view reports press, release and cancel of the record button, along with
	 * mode-button clicks. The start, stop and cancel paths share isRecordingCancelled and
	 * isAcceptedRecording under the activity's lock.
	 */
	private void initVoiceView() {
		mVoiceView = (VoiceView) findViewById(R.id.voice_view);
		mVoiceView.setOnVoiceEventListener(new VoiceView.OnVoiceEventListener() {
 			// Needs recording permission and an idle service. A worker thread waits 340 ms before
 			// starting, so a release or cancel inside that window sets the flag and the thread
 			// returns without recording.
 			@Override
			public void onStartRecording(final int rPlayMode, final int rSoundMode) {
				Log.e("ChatDebug", "111111");
				if (checkRecordingPermission()) {
					Log.e("ChatDebug", "222222");
					if (!mMP3RecordingService.isRecording()) {
						Log.e("ChatDebug", "333333");
						ChatRoomActivity.playSound(getApplicationContext(), R.raw.click);
						new Thread() {
						@Override
						public void run() {
							Log.e("ChatDebug", "444444" + " isRecordingCancelled=" + isRecordingCancelled);
							try {
								sleep(340);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// Holds the same lock as onRecorded and onCanceled, so a release
							// cannot slip in between the cancel check and startRecording.
							synchronized (ChatRoomActivity.this) {
							if (isRecordingCancelled) {
								isRecordingCancelled = false;
								return;
							}
							isRecordingCancelled = false;
							mSendMode = ChatMessage.SEND_MODE_VOICE;
							// Maps the voice play option to modes, as the music chooser result
							// does; an unknown id keeps the previous values.
							switch (rPlayMode) {
								case R.string.msg_voice_led: {
									mNotificationMode = ChatMessage.NOTIFICATION_MODE_LED;
									mPlayMode = ChatMessage.PLAY_MODE_G_SENSOR;
									break;
								}
								case R.string.msg_voice_sound: {
									mNotificationMode = ChatMessage.NOTIFICATION_MODE_SOUND;
									mPlayMode = ChatMessage.PLAY_MODE_G_SENSOR;
									break;
								}
								case R.string.msg_voice_realtime: {
									mNotificationMode = ChatMessage.NOTIFICATION_MODE_NONE;
									mPlayMode = ChatMessage.PLAY_MODE_REALTIME;
									break;
								}
								case R.string.msg_voice_pickup: {
									mNotificationMode = ChatMessage.NOTIFICATION_MODE_NONE;
									mPlayMode = ChatMessage.PLAY_MODE_G_SENSOR;
									break;
								}
								case R.string.msg_voice_schedule: {
									mNotificationMode = ChatMessage.NOTIFICATION_MODE_NONE;
									mPlayMode = ChatMessage.PLAY_MODE_SCHEDULE;
									break;
								}
								default:
									break;
							}
							// Maps the voice-changer option to the sound effect stored with the
							// message; the raw option id is also passed to startRecording.
							switch (rSoundMode) {
								case R.string.msg_voice_change_normal: {
									mSoundEffect = ChatMessage.SOUND_EFFECT_NORMAL;
									break;
								}
								case R.string.msg_voice_change_electronic: {
									mSoundEffect = ChatMessage.SOUND_EFFECT_ELECTRONIC;
									break;
								}
								case R.string.msg_voice_change_ghost: {
									mSoundEffect = ChatMessage.SOUND_EFFECT_GHOST;
									break;
								}
								case R.string.msg_voice_change_cute: {
									mSoundEffect = ChatMessage.SOUND_EFFECT_CUTE;
									break;
								}
								default:
									break;
							}
							// The file names come from the current local time; the year is cut to
							// two digits and the month shifted from 0-based to 1-based.
							mToday = new Time(Time.getCurrentTimezone());
							mToday.setToNow();
							// Suffix of '#'-separated fields: send, notification and play mode,
							// reservation year (two digits), month, day, hour, minute, second, the
							// group flag and a trailing 0. With no reservation the six time fields
							// are all 0.
							String nameadditional = "#" + mSendMode + "#" + mNotificationMode + "#" + mPlayMode + "#" + (mYear % 100)
									+ "#" + mMonth + "#" + mDay + "#" + mHh + "#" + mMm + "#" + mSs + "#" + mIsGroup + "#" + 0 + "#";

							Log.e("ChatDebug", "555555 nameadditional=" + nameadditional);
							String path = getFilesDir().getAbsolutePath() + "/";
							// Local file the service writes, for example
							// recordto_YY-1-3-2_9-5-7.mp3 for 9:05:07 on day 3 of the first month,
							// weekday 2. Fields are not zero-padded.
							String name = path + "recordto_" + ((mToday.year) % 100) + "-" + (mToday.month + 1) + "-"
									+ mToday.monthDay + "-" + mToday.weekDay + "_" + mToday.hour + "-"
									+ mToday.minute + "-" + mToday.second + ".mp3";
							// Same name with the mode suffix before ".mp3"; the listener later
							// sends its last path segment as the remote name.
							String namefile = path + "recordto_" + ((mToday.year) % 100) + "-" + (mToday.month + 1) + "-"
									+ mToday.monthDay + "-" + mToday.weekDay + "_" + mToday.hour + "-"
									+ mToday.minute + "-" + mToday.second + nameadditional + ".mp3";
							Log.e("ChatDebug", "path=" + name);
							Log.e("ChatDebug", "name=" + namefile);

							mMP3RecordingService.setPathAndName(name, namefile);
							mMP3RecordingService.startRecording(rSoundMode);
							// Marks the recording as long enough after 800 ms; onRecorded and
							// onCanceled remove this message if the button comes up sooner.
							mHandler.sendEmptyMessageDelayed(MESSAGE_VALID_START, 800);
							}
						}
						}.start();
					}
				}
			}

			// A release within 800 ms of starting sets the cancel flag and shows the too-short
			// hint for 1.5 s before stopping, so the listener deletes the file. A release before
			// the service even started does the same, which makes the waiting thread give up.
			// Otherwise stopRecording lets the finished file be sent.
			@Override
			public void onRecorded(boolean playLimitSound) {
				synchronized (ChatRoomActivity.this) {
				Log.e("ChatDebug", "onRecorded mMP3RecordingService.isRecording()=" + mMP3RecordingService.isRecording() + " isAcceptedRecording=" + isAcceptedRecording);
				if (mMP3RecordingService.isRecording()) {
					if (!isAcceptedRecording) {
						isRecordingCancelled = true;
						mVoiceView.setHint(getString(R.string.msg_voice_hint_too_short), getResources().getColor(R.color.md_red), 1500);
					}
					mMP3RecordingService.stopRecording();
				} else {
					isRecordingCancelled = true;
					mVoiceView.setHint(getString(R.string.msg_voice_hint_too_short), getResources().getColor(R.color.md_red), 1500);
				}
				mHandler.removeMessages(MESSAGE_VALID_START);
				isAcceptedRecording = false;
				// The limit sound is delayed by 800 ms.
				if (playLimitSound) {
					mHandler.sendEmptyMessageDelayed(MESSAGE_PLAY_LIMIT_SOUND, 800);
				}
				}
			}

			// Cancels whether or not recording has begun: the flag stops both a pending start and
			// the sending of a finished file.
			@Override
			public void onCanceled() {
				synchronized (ChatRoomActivity.this) {
				mHandler.removeMessages(MESSAGE_VALID_START);
				isAcceptedRecording = false;
				isRecordingCancelled = true;
				if (mMP3RecordingService.isRecording()) {
					mMP3RecordingService.stopRecording();
				}
				}
			}

			// Both mode buttons swap the voice panel for the chooser filled with the matching
			// list; onItemSelected or onCancelled swaps back.
			@Override
			public void onPlayModeClick(int currentMode) {
				mModeChooserView.setList(mPlayModeList);
				mModeChooserView.setSelectedMode(currentMode);
				mModeChooserView.setVisibility(View.VISIBLE);
				mVoiceView.setVisibility(View.GONE);
			}

			@Override
			public void onSoundModeClick(int currntMode) {
				mModeChooserView.setList(mSoundModeList);
	            mModeChooserView.setSelectedMode(currntMode);
	            mModeChooserView.setVisibility(View.VISIBLE);
	            mVoiceView.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Returns true only if recording permission is already granted. Otherwise it asks for it
	 * (request code 0) and returns false, and the user has to press again.
	 */
	public boolean checkRecordingPermission() {
		int result = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO);
		boolean isPermission = false;
		if (result != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions( this, new String[] {Manifest.permission.RECORD_AUDIO}, 0 );
		} else {
			isPermission = true;
		}
		return isPermission;
	}

	/**
	 * Same pattern for external storage, which the music chooser needs.
	 */
	public boolean checkStoragePermission() {
		int result = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
		boolean isPermission = false;
		if (result != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions( this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0 );
		} else {
			isPermission = true;
		}
		return isPermission;
	}

	/**
	 * Builds both chooser lists. The play list always has realtime, LED and sound, plus pickup or
	 * schedule when the target doll's feature string contains "003" or "004", and ends with
	 * cancel. For example a feature string "001,003" adds only pickup.
	 */
	private void initModeChooserView() {
		mModeChooserView = (ModeChooserView) findViewById(R.id.mode_chooser);
		mModeChooserView.setOnSelectedListener(new ModeChooserView.OnSelectedListener() {
			// In MP3 mode any selection leads on to the music chooser. In voice mode the chosen
			// entry is applied to whichever list it came from and the voice panel comes back.
			@Override
			public void onItemSelected(int position, int selectedMode, ArrayList<Integer> selectedList) {
				if (mSendMode == ChatMessage.SEND_MODE_MP3) {
					SoftKeyboardTools.hideKeyboard(ChatRoomActivity.this, mEditTextMessage);
					mVoiceView.setVisibility(View.GONE);
					mButtonVoice.setEnabled(true);
					Intent intent = new Intent(getApplicationContext(), MusicChooserActivity.class);
					intent.putExtra("com.solrario.android.extra.DOLL_FUNCTIONS", mFunctions);
					startActivityForResult(intent, REQUEST_MUSIC_CHOOSER_ACTIVITY);
					overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
				} else if (mSendMode == ChatMessage.SEND_MODE_VOICE) {
					if (mPlayModeList.equals(selectedList)) {
						mVoiceView.setPlayMode(selectedMode);
					} else if (mSoundModeList.equals(selectedList)) {
						mVoiceView.setSoundMode(selectedMode);
					}
					mVoiceView.setVisibility(View.VISIBLE);
				}
				mModeChooserView.setVisibility(View.GONE);
			}
			// Backing out of the chooser restores the panel for the current mode and always resets
			// the send mode to voice.
			@Override
			public void onCancelled() {
				if(mSendMode == ChatMessage.SEND_MODE_VOICE){
					mVoiceView.setVisibility(View.VISIBLE);
				}else if(ChatMessage.SEND_MODE_MP3==mSendMode){
					mButtonMusic.setEnabled(true);
				}
				mModeChooserView.setVisibility(View.GONE);
				mSendMode = ChatMessage.SEND_MODE_VOICE;
			}
		});
		mPlayModeList = new ArrayList<Integer>();
		mSoundModeList = new ArrayList<Integer>();
		mPlayModeList.add(R.string.msg_voice_realtime);
		mPlayModeList.add(R.string.msg_voice_led);
		mPlayModeList.add(R.string.msg_voice_sound);
		// The room is loaded here too because this runs from initView, before refreshChat first
		// sets mChatRoom.
		mChatRoom = SolrarioService.getDB(getApplicationContext()).getChatRoom(mChatRoomId);
		String whose = mChatRoom.getWhose();
		
		// A room without its own JID takes the first doll member of its group, or empty if there
		// is none.
		if("".equals(whose)){
			ChatGroup group = SolrarioService.getDB(getApplicationContext()).getGroupByName(mChatRoom.getGroup());			
			whose = getDollWithinMember(group.getMembers());
		}
		
		if (!"".equals(whose)) {
			Doll doll = SolrarioService.getDB(getApplicationContext()).getDollByJid(whose);
			if (null != doll) {
				mFunctions = doll.getFunctions();
				if (mFunctions.contains("003")) {
					mPlayModeList.add(R.string.msg_voice_pickup);
				}
				if (mFunctions.contains("004")) {
					mPlayModeList.add(R.string.msg_voice_schedule);
				}
			}
		}
		mPlayModeList.add(R.string.common_cancel);
		mSoundModeList.add(R.string.msg_voice_change_normal);
		mSoundModeList.add(R.string.msg_voice_change_electronic);
		mSoundModeList.add(R.string.msg_voice_change_ghost);
		mSoundModeList.add(R.string.msg_voice_change_cute);
		mSoundModeList.add(R.string.common_cancel);
	}

	/**
	 * Both animations scroll the list to its end when they finish. Only the fade-out hides the
	 * voice view and clears isVoiceViewDisplayed, so the flag stays true until the panel is really
	 * gone.
	 */
	private void initAnimation() {
		fadeinUpAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein_up);
		fadeoutDownAnimation = AnimationUtils.loadAnimation(this, R.anim.fadeout_down);
		fadeinUpAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				mListViewMessage.setSelection(mAdapter.getCount());
			}
		});
		fadeoutDownAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				mListViewMessage.setSelection(mAdapter.getCount());
				mVoiceView.setVisibility(View.GONE);
				isVoiceViewDisplayed = false;
			}
		});
	}

	/**
	 * Stores and shows the music message at once and compresses the source on a worker thread;
	 * MESSAGE_COMPRESSED then either sends the link or marks the stored message as failed. When
	 * offline, only the cannot-send dialog is shown.
	 */
	private void sendMusic() {
        Time today = new Time(Time.getCurrentTimezone());
        today.setToNow();	
        // Remote file name is the account name, an underscore and the current epoch milliseconds,
        // with ".mp3".
        final String namefile = AccountService.getAccount(getApplicationContext()) + "_" + System.currentTimeMillis() + ".mp3";
        final String path = getFilesDir().getAbsolutePath() + "/" + namefile;
        // The source is captured before mSourcePath is overwritten with the compressed file's
        // path, which is the path stored with the message.
        final String source = mSourcePath;
        mSourcePath = path;
		Log.e("ChatDebug", "name=" + namefile);
		Log.d("[Date]+[Time]", ((today.year) % 100) + "/" + (today.month + 1) + "/" + today.monthDay + " (" + today.weekDay + ") " + today.hour + ":" + today.minute + ":" + today.second);
		// Carried to ftp_send_link as one string: the remote file name, the send time in the same
		// unpadded layout as voice names, then the '#' mode and reservation suffix.
		final String nameadditional = namefile + "_" + ((today.year) % 100) + "-" + (today.month + 1) + "-" + today.monthDay + "-" + today.weekDay + "_" + today.hour + "-" + today.minute + "-" + today.second
											  + "#" + mSendMode + "#" + mNotificationMode + "#" + mPlayMode + "#" + (mYear % 100) + "#" + mMonth + "#" + mDay + "#" + mHh + "#" + mMm + "#" + mSs + "#" + mIsGroup + "#" + 0 + "#";
		Log.e("ChatDebug", "ChatDebug nameadditional=" + nameadditional);
		
		if (SolrarioService.isConnectedToServer()) {
	        final String username = AccountService.getAccount(getApplicationContext());
	        final String displayname = AccountService.getDisplayName(getApplicationContext());
	        final String picturepath = AccountService.getPersonalPicturePath(getApplicationContext());
	        final String message = getString(R.string.msg_mp3);
	        String towho = mChatRoom.getWhose();
	        String fullid = towho + "@xmpp.example";
	        // Group rooms address "group{members}" both as the stored recipient and as the send
	        // target.
	        if (1 == mIsGroup) {
	        	fullid = mChatRoom.getGroup() + "{" + mMembers + "}";
	        	towho = fullid;
	        }
			// The file name without ".mp3" is what the failure path passes to
			// getChatMessageByFilePath.
			final MusicMsgInfo info = new MusicMsgInfo(path, namefile.substring(0, namefile.indexOf(".mp3")), fullid, nameadditional);
			new Thread() {
	           @Override
	           public void run() {
	        	   // A result of 0 means success to the MESSAGE_COMPRESSED handler; any other
	        	   // value marks the message as failed.
	        	   int result = SimpleLame.compressMp3(source, path);
	        	   Message msg = mHandler.obtainMessage(MESSAGE_COMPRESSED);
	        	   msg.arg1 = result;
	        	   msg.obj = info;
	        	   mHandler.sendMessage(msg);
	           }
			}.start();
	        
	        // The message row is created right away, while compression may still be running on the
	        // worker thread.
	        long id = SolrarioService.getDB(getApplicationContext()).createChatMessage(
	        		new ChatMessage(mChatRoomId, username, towho, message, mSendMode, mNotificationMode, mPlayMode, mSoundEffect, mSendFileSize, mSourcePath));
	        Log.e("ChatDebug", "sendMusic mSourcePath=" + mSourcePath);
	        boolean isGroup = (2 < mMembers.split(",").length);
	        mItems.add(new MessageItem((int) id, false, isGroup, "", username, displayname, picturepath, 0, 0, 0, 0, 0, mSourcePath, "", Utilities.getDateTime(), message, mSendMode));
	        // Keeps the new item inside the load window on the next reload.
	        mItemNumbers++;
	        mHandler.sendMessage(mHandler.obtainMessage(D.MESSAGE_UPDATE_VIEW));
		} else {
			// "cannot send" dialog
			Message msg = mHandler.obtainMessage(D.MESSAGE_SHOW_DIALOG);
			// arg1 of 1 selects the music cannot-send title and text in the dialog.
			msg.arg1 = 1;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * An empty group disables every input. Otherwise the inputs follow the server connection, and
	 * submit additionally needs typed text.
	 */
	private void setViewEnabledState() {
		if (isEmptyGroup) {
			mButtonVoice.setEnabled(false);
			mButtonMusic.setEnabled(false);
			mButtonCloud.setEnabled(false);

			mButtonSubmit.setEnabled(false);
			mEditTextMessage.setEnabled(false);
		} else {
			boolean isConnected = SolrarioService.isConnectedToServer();
			mButtonVoice.setEnabled(isConnected);
			mButtonMusic.setEnabled(isConnected);
			mButtonCloud.setEnabled(isConnected);

			if ( ((null != mMessage) && (0 < mMessage.length())) && (isConnected) ) {
				mButtonSubmit.setEnabled(true);
			} else {
				mButtonSubmit.setEnabled(false);
			}
			mEditTextMessage.setEnabled(isConnected);
			// When the connection drops, an open voice panel is faded out.
			if ( (!isConnected) && (isVoiceViewDisplayed) ) {
				mVoiceView.startAnimation(fadeoutDownAnimation);
			}
		}
	}

	/**
	 * Reloads the room and works out its type. With a chat group the room is a doll room if its
	 * JID is a roster entry, otherwise a friends group. A doll group whose group name starts with
	 * "toy" makes a doll group. Anything else is one-to-one: doll if the JID starts with "toy",
	 * else a single roster.
	 */
	private void refreshChat() {
		mChatRoom = SolrarioService.getDB(getApplicationContext()).getChatRoom(mChatRoomId);
		mRoster = SolrarioService.getDB(getApplicationContext()).getRosterByName(mChatRoom.getWhose());
		Log.e("ChatDebug", "mRoster=" + mRoster);
		mChatGroup = SolrarioService.getDB(getApplicationContext()).getGroupByName(mChatRoom.getGroup());
		mDollGroup = SolrarioService.getDB(getApplicationContext()).getDollGroupByName(mChatRoom.getWhose());
		if (null != mChatGroup) {
			mIsGroup = 1;
			mMembers = mChatGroup.getMembers();
			mMemberArray = mMembers.split(",");
			// A group whose split gives one entry or none counts as empty; for example "me" alone
			// gives 1.
			isEmptyGroup = (1 >= mMemberArray.length);
			if (null != mRoster) {
				mChatType = ChatRoom.TYPE_DOLL;
				mDisplayName = mRoster.getDisplayName();
			} else {
				mChatType = ChatRoom.TYPE_FRIENDS_GROUP;
				mDisplayName = mChatGroup.getDisplayName();
			}
		} else if ((null != mDollGroup) && (mChatRoom.getGroup().startsWith("toy"))) {
			mIsGroup = 1;
			mMembers = mDollGroup.getMember();
			mMemberArray = mMembers.split(",");
			mChatType = ChatRoom.TYPE_DOLL_GROUP;
			if (null != mRoster) {
				mDisplayName = mRoster.getDisplayName();
			}
		} else {
			// One-to-one rooms clear the member list, so the item code sees "".split(",") as one
			// entry and never a group.
			mIsGroup = 0;
			mMembers = "";
			isEmptyGroup = false;
			if (mChatRoom.getWhose().startsWith("toy")) {
				mChatType = ChatRoom.TYPE_DOLL;
			} else {
				mChatType = ChatRoom.TYPE_SINGLE_ROSTER;
			}
			if (null != mRoster) {
				mDisplayName = mRoster.getDisplayName();
			} else {
				mDisplayName = getString(R.string.default_user);
			}
		}

		// Picks the display name fallback and which input areas show for each type; the delayed
		// reload then sets the title from mDisplayName.
		switch (mChatType) {
		case ChatRoom.TYPE_SINGLE_ROSTER: {
			if ("".equals(mDisplayName)) {
				mDisplayName = getString(R.string.default_doll);
			}
			mLayoutCloud.setVisibility(View.GONE);
			mLayoutText.setVisibility(View.VISIBLE);
			mVoiceView.setSpecialButtonsVisibility(false);
			break;
		}
		// Doll rooms show the cloud row. The text row appears only when the room's group has more
		// than two members.
		case ChatRoom.TYPE_DOLL: {
			Doll doll = SolrarioService.getDB(getApplicationContext()).getDollByJid(mChatRoom.getWhose());
			if (null == doll) {
				mFunctions = "";
			} else {
				mFunctions = doll.getFunctions();
			}
			Log.e("ChatDebug", "mFunctions=" + mFunctions);
			if ("".equals(mDisplayName)) {
				mDisplayName = getString(R.string.default_user);
			}
			if (null == G.gAudioItems) {
				G.gAudioItems = new ArrayList<>();
			}
			if (null == G.gSongItems) {
				G.gSongItems = new ArrayList<>();
			}
			mLayoutCloud.setVisibility(View.VISIBLE);
			if (null == mChatGroup) {
				mLayoutText.setVisibility(View.GONE);
			} else if (2 >= mChatGroup.getMembers().split(",").length) {
				mLayoutText.setVisibility(View.GONE);
			} else {
				mLayoutText.setVisibility(View.VISIBLE);
			}
			mVoiceView.setSpecialButtonsVisibility(true);
			break;
		}
		// Doll-group rooms hide the whole functions bar.
		case ChatRoom.TYPE_DOLL_GROUP: {
			if ("".equals(mDisplayName)) {
				mDisplayName = getString(R.string.default_doll);
			}
			mLayoutFunctions.setVisibility(View.GONE);
			break;
		}
		case ChatRoom.TYPE_FRIENDS_GROUP: {
			// A friends group with no members, or with only the user, is titled with the no-member
			// text instead of its name.
			if ( (!"".equals(mMembers)) && (!AccountService.getAccount(getApplicationContext()).equals(mMembers)) ) {
				if ("".equals(mDisplayName)) {
					mDisplayName = getString(R.string.default_group);
				}
			} else {
				mDisplayName = getString(R.string.home_chat_no_member);
			}
			mLayoutText.setVisibility(View.VISIBLE);
			// The cloud row and the voice view's special buttons appear only if some member name
			// contains "toy".
			if ( (null != mMembers) && (mMembers.contains("toy")) ) {
				if (null == G.gAudioItems) {
					G.gAudioItems = new ArrayList<>();
				}
				if (null == G.gSongItems) {
					G.gSongItems = new ArrayList<>();
				}
				mLayoutCloud.setVisibility(View.VISIBLE);
				mVoiceView.setSpecialButtonsVisibility(true);
			} else {
				mLayoutCloud.setVisibility(View.GONE);
				mVoiceView.setSpecialButtonsVisibility(false);
			}
			break;
		}
		default:
			break;
		}
		// Debounced, so the several refreshChat calls that come with lifecycle and connection
		// events cause a single reload.
		delayedRefresh(DELAY_MILLIS);
	}

    /**
     * When the network is up and the room is a doll, the doll is asked for its OTA status and a
     * timeout message is queued; the reply comes back as an XMPP_DOLL_OTA_STATUS broadcast. When
     * it is down, an alert that stays until hidden is shown.
     */
    private void initOnCheckListener() {
		mOnCheckListener = new ConnectionState.OnCheckListener() {
			@Override
			public void onCheckedConnection(boolean connectType) {
				if (connectType) {
					if (mChatType == ChatRoom.TYPE_DOLL) {
						if (SolrarioService.isConnectedToServer()) {
							// A doll room whose JID has no roster entry gets no status request.
							if (mRoster == null) {
								return;
							}
							mJID = mRoster.getName();
							SolrarioService.message_send(mJID + "@xmpp.example", "OTASTATUS " + mJID);
							try {
								Message msg = mHandler.obtainMessage(MESSAGE_ERR);
								msg.arg1 = D.SERVICE_RESULT_INTERNAL_ERR_TIMEOUT;
								mHandler.sendMessageDelayed(msg, FETCHING_TIMEOUT_DURATION);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				} else {
					try {
						// show the crouton
						mHandler.sendMessage(mHandler.obtainMessage(D.MESSAGE_SHOW_CROUTON, -1, 0, getString(R.string.error_server_disconnected)));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
    }

	/**
	 * The tag is worked out but not used; every notification of this app is cancelled.
	 */
	protected void clearNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String tag = "";
        switch (mChatType) {
        case ChatRoom.TYPE_FRIENDS_GROUP: {
        	tag = mChatRoom.getGroup();
        	break;
        }
        case ChatRoom.TYPE_DOLL:
        case ChatRoom.TYPE_SINGLE_ROSTER: {
            tag = mChatRoom.getWhose();
        	break;
        }
        default:
        	break;
        }
        // messages are posted under the tag "Message" with random ids, so none can be picked out
        notificationManager.cancelAll();
    }

	/**
	 * Only status 0 is handled, when the service has finished a recording. The file is located in
	 * the app's files directory by the last segment of the service's path.
	 */
	private void initMP3RecordingListener() {
		mMP3RecordingListener = new MP3RecordingService.MP3RecordingListener() {
			@Override
			public void onAction(int status) {
				switch (status) {
				case 0: {
					// For ".../files/recordto_YY-1-3-2_9-5-7.mp3" the last segment is
					// "recordto_YY-1-3-2_9-5-7.mp3". The name segment is the same plus the '#'
					// suffix.
					String pathfile[] = mMP3RecordingService.getPath().split("/");
					String pathfilename = pathfile[pathfile.length - 1];

					String namefile[] = mMP3RecordingService.getName().split("/");
					String namefilename = namefile[namefile.length - 1];
					mVoiceFileName = namefilename;
					Log.e("ChatDebug", "namenamename=" + namefilename);

					String path = getFilesDir().getAbsolutePath() + "/";
					File f = new File(path, pathfilename);
					// If the recording file is missing, a retry toast is shown and nothing is
					// sent.
					if (!f.exists()) {
						Toast.makeText(getApplicationContext(), getString(R.string.error_recording_fail) + " " + getString(R.string.error_please_retry), Toast.LENGTH_LONG).show();
						break;
					}
					mSendFilePath = f.getAbsolutePath();
					mSendFileSize = f.length();

					// A cancelled or too-short recording is deleted, and the flag is cleared once
					// the delete succeeds.
					if (isRecordingCancelled) {
						if (f.delete()) {
							isRecordingCancelled = false;
							break;
						}
					}

					// Scheduled voice messages wait for the date-time picker, whose result sends
					// them; the recorded name is passed to the picker.
					if (ChatMessage.PLAY_MODE_SCHEDULE == mPlayMode) {
						isDateTimePicking = true;
						mVoiceView.setVisibility(View.GONE);
						mButtonVoice.setEnabled(true);
						Intent intent = new Intent(ChatRoomActivity.this, DateTimePickerActivity.class);
						intent.putExtra("com.solrario.android.extra.START_AS", 0);
						intent.putExtra("com.solrario.android.extra.PATH", namefilename);
						startActivityForResult(intent, REQUEST_DATE_TIME_PICKER_ACTIVITY);
						overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
					} else {
						// Sends now under the suffixed name; the flag is cleared here as well.
						sendVoiceMessage(mVoiceFileName);
						isRecordingCancelled = false;
					}
					break;
				}
				default:
					break;
				}
			}
		};
	}

	private void initMP3ServiceConnection() {
	    mMP3RecordingServiceConnection = new ServiceConnection() {
	        // Registers the recording listener as soon as the binder arrives; until then
	        // mMP3RecordingService is null.
	        @Override
	        public void onServiceConnected( ComponentName className, IBinder service ) {
	        	MP3RecordingService.ServiceBinder serviceBinder = (MP3RecordingService.ServiceBinder) service;
	        	mMP3RecordingService = serviceBinder.getService();
	        	mMP3RecordingService.registerListener(mMP3RecordingListener);
	        	isBindMP3Service = true;
	        }

	        // Drops the reference and binding when the service's process goes away.
	        @Override
	        public void onServiceDisconnected(ComponentName className) {
	        	unbindService(this);
	        	isBindMP3Service = false;
	        	mMP3RecordingService = null;
	        }
	    };
	}

	/**
	 * Carries the compressed file's path, the base file name, the recipient and the suffix string
	 * from the compression thread to the handler through msg.obj.
	 */
	private class MusicMsgInfo {
		private String path = "";
		private String filename = "";
		private String towho = "";
		private String additional = "";

		private MusicMsgInfo(String path, String filename, String towho, String additional) {
			this.path = path;
			this.filename = filename;
			this.towho = towho;
			this.additional = additional;
		}
		
		private String getPath() {
			return path;
		}

		private String getFileName() {
			return filename;
		}

		private String getToWho() {
			return towho;
		}

		private String getAdditional() {
			return additional;
		}
	}

	/**
	 * Only one crouton exists at a time: while one is showing, new messages are dropped until
	 * MESSAGE_HIDE_CROUTON clears the field. viewGroupId is used only when default_container is
	 * false.
	 */
	private void showCrouton(int viewGroupId, String msg, Style style, Configuration configuration, Boolean infinite, Boolean default_container) {
        if (null != crouton) {
            return;
        }
        if (default_container) {
            crouton = Crouton.makeText(ChatRoomActivity.this, msg, style);
        } else {
            crouton = Crouton.makeText(ChatRoomActivity.this, msg, style, viewGroupId);
        }
        crouton.setConfiguration(infinite ? CONFIGURATION_INFINITE : configuration).show();
    }

	/**
	 * Created on the main thread with the activity, so every message and the posted mRunnable run
	 * on the UI thread, including those sent from the worker threads.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Moves the play icon of the visible row whose position equals mPlaybackID in
			// proportion to playback. For example, 2500 ms into 10000 ms with a 200 px maximum
			// puts it 50 px in.
			case MESSAGE_PLAYER_TIMER: {
				int firstItem = mListViewMessage.getFirstVisiblePosition();
				int lastItem =  mListViewMessage.getLastVisiblePosition();
				int duration = mMediaPlayer.getCurrentPosition();
				ImageView player = null;
				RelativeLayout.LayoutParams params = null;
				for (int i = firstItem; i <= lastItem; i++) {
					if (mPlaybackID == i) {
						player = (ImageView) mListViewMessage.getChildAt(i - firstItem).findViewById(R.id.play);
						params = (RelativeLayout.LayoutParams) player.getLayoutParams();
						// Past the end, or once mDuration has been zeroed, the icon goes back to
						// the start and to the play image.
						if (duration <= mDuration) {
							params.leftMargin = (int) (((float) duration / mDuration) * getResources().getDimension(R.dimen.chat_play_image_max_mp3_progress));
							if (0 == mDuration) {
								player.setImageResource(R.drawable.dialog_iconplay);
							} else {
								player.setImageResource(R.drawable.dialog_iconstop);
							}
						} else {
							params.leftMargin = 0;
							player.setImageResource(R.drawable.dialog_iconplay);
						}
						player.setLayoutParams(params);
						break;
					}
				}
				break;
			}
			// Reschedules itself every REFRESH_DURATION while the player runs. After playback
			// stops it ticks once more and zeroes mDuration, so the last redraw shows the play
			// icon.
			case MESSAGE_PLAYER_REFRESH_TIME: {
				removeMessages(MESSAGE_PLAYER_REFRESH_TIME);
				if ( (null == mMediaPlayer) || (!mMediaPlayer.isPlaying()) ) {
					if (0 < mDuration) {
						sendMessageDelayed(obtainMessage(MESSAGE_PLAYER_REFRESH_TIME), REFRESH_DURATION);
						mDuration = 0;
					}
				} else {
					sendMessageDelayed(obtainMessage(MESSAGE_PLAYER_REFRESH_TIME), REFRESH_DURATION);
				}
				sendEmptyMessage(MESSAGE_PLAYER_TIMER);
				break;
			}
			// The recording has lasted long enough to be kept.
			case MESSAGE_VALID_START: {
	        	isAcceptedRecording = true;
				break;
			}
			case MESSAGE_CLEAR_NOTIFY: {
				Log.e("ChatDebug", "receive MESSAGE_CLEAR_NOTIFY");
				clearNotification();
				break;
			}
			case D.MESSAGE_SHOW_DIALOG: { // "cannot send" dialog
				String title = "";
				String des = "";
				// Only arg1 of 1 fills the title and text; any other value gives an empty dialog.
				if ( (0 == msg.arg1) || (1 != msg.arg1) ) {
					title = "";
				} else {
					title = getString(R.string.msg_mp3_cannot_send_title);
					des = getString(R.string.msg_mp3_cannot_send_des);
				}
				mDialog = new SolrarioDialog(ChatRoomActivity.this, 3, title, des) {
					@Override
					public void onLeftButtonClick() {
						dismiss();
						mDialog = null;
					}

					@Override
					public void onRightButtonClick() {}
				};
				mDialog.setCancelable(false);
				mDialog.show();
				break;
			}
			// On success the compressed file is sent as a link. On failure the stored message and
			// its list item are marked HANDLE_OTHER_ERRORS, and an ftp_error event with a new sid
			// is broadcast.
			case MESSAGE_COMPRESSED: {
				MusicMsgInfo info = (MusicMsgInfo) msg.obj;
				if (0 == msg.arg1) {
					Log.e("ChatDebug", "MESSAGE_COMPRESSED info.getPath()=" + info.getPath());
					SolrarioService.ftp_send_link(info.getPath(), info.getAdditional(), info.getToWho());
				} else {
					// Looks the message up by the base file name kept in MusicMsgInfo.
					ChatMessage message = SolrarioService.getDB(getApplicationContext()).getChatMessageByFilePath(info.getFileName());
					if (null != message) {
						message.setReceived(ChatMessage.HANDLE_OTHER_ERRORS);
						SolrarioService.getDB(getApplicationContext()).updateChatMessageHandledById(message.getId(), message.getReceived());
						for (MessageItem i : mItems) {
							if (i.getId() == message.getId()) {
								i.setReceived(message.getReceived());
								break;
							}
						}
						mHandler.sendMessage(mHandler.obtainMessage(D.MESSAGE_UPDATE_VIEW));
					}
					Intent intent = new Intent("com.solrario.android.action.XMPP_FILE");
					intent.putExtra("com.solrario.android.extra.EVENT_TYPE", "ftp_error");
					intent.putExtra("com.solrario.android.extra.REASON", "");
					intent.putExtra("com.solrario.android.extra.SID", generateSid());
					sendBroadcast(intent);
				}
				break;
			}
			case MESSAGE_PLAY_LIMIT_SOUND: {
				playSound(getApplicationContext(), R.raw.limit);
				break;
			}
			// Redraws rows, for example after playback ends or another item is tapped.
			case MESSAGE_REFRESH_VIEW: {
				mAdapter.notifyDataSetChanged();
				break;
			}
            // arg1 of -1 makes the alert stay until it is hidden.
            case D.MESSAGE_SHOW_CROUTON: { // show the crouton
                String message = (String) msg.obj;
                if (null != message) {
		        	showCrouton(0, message, Style.ALERT, Configuration.DEFAULT, -1 == msg.arg1 ? true : false, true);
                }
                break;
            }
            // Clearing the field lets showCrouton display the next alert.
            case D.MESSAGE_HIDE_CROUTON: { // hide the crouton
                if (null != crouton) {
                    crouton.hide();
                    crouton = null;
                }
                break;
            }
			// Redraws the rows, stays at the bottom only if the user was already there, and clears
			// notifications one second later.
			case D.MESSAGE_UPDATE_VIEW: { // redraw the list, then clear notifications
				mListViewMessage.invalidateViews();
				if (LIST_STATE_LAST == mListState) {
					mListViewMessage.setSelection(mAdapter.getCount() - 1);
				}
				mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_CLEAR_NOTIFY), 1000);
				break;
			}
			// The firmware lookup succeeded; the dialog decides whether an update prompt is due.
			case MESSAGE_GOT_DOLL_FW_VERSION: {
				ShowFWCheckDialog();
				break;
			}
			case MESSAGE_REFRESH_FW_VERSION: {
				getDollFWVersion();
				break;
			}
			// Opens the OTA screen for the current doll.
			case REQUEST_OTA_ACTIVITY: {
				Intent fw_update = new Intent(ChatRoomActivity.this, DollOTAActivity.class);
				fw_update.putExtra("com.solrario.android.extra.JID", mJID);
				startActivityForResult(fw_update, REQUEST_OTA_ACTIVITY);
				overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
				break;
			}
			case D.MESSAGE_FINISH_ACTIVITY: { // close the chat room
				finish();
				break;
			}
			default:
				super.handleMessage(msg);
			}
		}
	};

	/**
	 * Rebuilds mItems from the database: the newest mItemNumbers messages of the room, each with
	 * the name and picture of the user or the sender's roster entry. Unread messages addressed to
	 * the user or the group are then marked read and acknowledged. The room's notification count
	 * is reset and isReady is set.
	 */
	Runnable mRunnable = new Runnable() {
		public void run() {
			getSupportActionBar().setTitle(mDisplayName);
			// Cleared and refilled on the main thread, where the adapter reads it.
			mItems.clear();
			String self = AccountService.getAccount(getApplicationContext());
	        Log.d("=====", "db.getAllVoiceMessages() -> db.getVoiceMessageCount()=" + SolrarioService.getDB(getApplicationContext()).getChatMessageCount());
			for (ChatMessage chatMessage: SolrarioService.getDB(getApplicationContext()).getTopChatMessagesByRoomId(mChatRoomId, mItemNumbers)) {
				String from_who = chatMessage.getFromWho();
				String from_name = "";
				String picture_path = "";
				boolean isOther = true;
				// Messages from the user's own account are shown as outgoing with the account's
				// name and picture. Senders with no roster entry get empty strings.
				if (self.equals(from_who)) {
					isOther = false;	
					from_name = AccountService.getDisplayName(getApplicationContext());
					picture_path = AccountService.getPersonalPicturePath(getApplicationContext());
				} else {
					Roster roster = SolrarioService.getDB(getApplicationContext()).getRosterByName(from_who);
					if (null != roster) {
						picture_path = roster.getPhotoPath();
						from_name = roster.getDisplayName();
					}
				}
				boolean isGroup = (2 < mMembers.split(",").length);
				mItems.add(new MessageItem(chatMessage.getId(), isOther, isGroup, chatMessage.getSid(), chatMessage.getFromWho(), from_name, picture_path,
						chatMessage.getHandledSize(), chatMessage.getFileSize(), chatMessage.getReceived(), chatMessage.getRead(), chatMessage.getPlayed(),
						chatMessage.getFilePath(), chatMessage.getUrl(), chatMessage.getCreatedAt(), chatMessage.getMessage(), chatMessage.getSendMode()));
		    }
            for (ChatMessage chatMessage : SolrarioService.getDB(getApplicationContext()).getAllChatMessagesByRoomIdWithUnread(mChatRoomId, self)) {
            	// Group messages are addressed as "group{members}", so the prefix check matches
            	// them for this room's group.
            	if ( (chatMessage.getToWho().equals(AccountService.getAccount(getApplicationContext()))) || (chatMessage.getToWho().startsWith(mChatRoom.getGroup())) ) {
	                SolrarioService.getDB(getApplicationContext()).updateChatMessageRead(chatMessage.getSid(), 1);
	                SolrarioService.message_send(chatMessage.getFromWho() + "@xmpp.example", "*message-event event=read sid=" + chatMessage.getSid());
            	}
            }
			mAdapter.notifyDataSetChanged();
			// Only scrolls to the end if the user was at the bottom; reading older messages keeps
			// the position.
			if (LIST_STATE_LAST == mListState) {
				mListViewMessage.setSelection(mAdapter.getCount());
			}
			SolrarioService.getDB(getApplicationContext()).updateChatRoomNotifies(mChatRoomId, 0);
			// From now on, reaching the top loads older messages.
			isReady = true;
		}
	};

	/**
	 * Any pending reload is dropped before the new one is posted, so only the last call within the
	 * delay runs.
	 */
	private void delayedRefresh(int delay) {
		mHandler.removeCallbacks(mRunnable);
		mHandler.postDelayed(mRunnable, delay);
	}

	/**
	 * Handles chat events for this room on the main thread. Items are found by sid, or by database
	 * id when they were created before a sid was known, and then patched from the database and
	 * redrawn.
	 */
	private class XMPPBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle bundle = intent.getExtras();
			// A read receipt copies the stored read and received state onto the matching item; an
			// unknown sid is ignored.
			if ("com.solrario.android.action.XMPP_MESSAGE_READ".equals(action)) {
				String sid = bundle.getString("com.solrario.android.extra.SID");
				MessageItem item = null;
				for (MessageItem i : mItems) {
					if ( i.getSid().equals(sid) ) {
						item = i;
						break;
					}
		    	}
				if (null != item) {
					ChatMessage message = SolrarioService.getDB(getApplicationContext()).getChatMessageBySid(sid);
					if (null != message) {
						item.setRead(message.getRead());
						item.setReceived(message.getReceived());
						mHandler.sendMessage(mHandler.obtainMessage(D.MESSAGE_UPDATE_VIEW));
					}
				}
			} else if ("com.solrario.android.action.XMPP_MESSAGE_SENT".equals(action)) {
				// Delivery confirmations for other rooms or unknown sids are ignored.
				String sid = bundle.getString("com.solrario.android.extra.SID");
				ChatMessage storedMessage = SolrarioService.getDB(getApplicationContext()).getChatMessageBySid(sid);
				if ((null == storedMessage) || (storedMessage.getChatRoom() != mChatRoomId)) {
					return;
				}
				MessageItem storedItem = null;
				for (MessageItem i : mItems) {
					if ( i.getSid().equals(sid) ) {
						storedItem = i;
						break;
					}
		    	}
				if (null != storedItem) {
					storedItem.setReceived(storedMessage.getReceived());
					mHandler.sendMessage(mHandler.obtainMessage(D.MESSAGE_UPDATE_VIEW));
				}
			} else if ("com.solrario.android.action.XMPP_MESSAGE_RECEIVED".equals(action)) {
				// Incoming text is appended as an other-party text item. The sender gets a read
				// receipt and the message is marked read at once, since the chat is open.
				String sid = bundle.getString("com.solrario.android.extra.SID");
				ChatMessage chatMessage = SolrarioService.getDB(getApplicationContext()).getChatMessageBySid(sid);
				if ((null == chatMessage) || (chatMessage.getChatRoom() != mChatRoomId)) {
					return;
				}
				String sender = chatMessage.getFromWho();
				String sender_name = "";
				String picture_path = "";
				Roster roster = SolrarioService.getDB(getApplicationContext()).getRosterByName(sender);
				if (null != roster) {
					sender_name = roster.getDisplayName();
					picture_path = roster.getPhotoPath();
				}
				boolean isGroup = (2 < mMembers.split(",").length);
				mItems.add(new MessageItem(chatMessage.getId(), true, isGroup, sid, sender, sender_name, picture_path, 0, 0, chatMessage.getReceived(), 0, 0, "", "", chatMessage.getCreatedAt(), chatMessage.getMessage(), ChatMessage.SEND_MODE_TEXT));
				// Keeps the new item within the window used by the next reload.
				mItemNumbers++;
				SolrarioService.message_send(sender + "@xmpp.example", "*message-event event=read sid=" + sid);
				SolrarioService.getDB(getApplicationContext()).updateChatMessageRead(sid, 1);
				mHandler.sendMessage(mHandler.obtainMessage(D.MESSAGE_UPDATE_VIEW));
				SolrarioService.getDB(getApplicationContext()).updateChatRoomNotifies(mChatRoomId, 0);
			} else if ("com.solrario.android.action.XMPP_FILE".equals(action)) {
				// Every file event first checks that the sid belongs to a stored message of this
				// room.
				String event_type = bundle.getString("com.solrario.android.extra.EVENT_TYPE");
				String sid = bundle.getString("com.solrario.android.extra.SID");
				ChatMessage storedMessage = SolrarioService.getDB(getApplicationContext()).getChatMessageBySid(sid);
				if ((null == storedMessage) || (storedMessage.getChatRoom() != mChatRoomId)) {
					return;
				}

				// Outgoing voice and music items are created with an empty sid, so they are
				// matched by database id and given the transfer's sid here.
				if ("ftp_send".equals(event_type)) {
					ChatMessage chatMessage = SolrarioService.getDB(getApplicationContext()).getChatMessageBySid(sid);
					MessageItem item = null;
					for (MessageItem i : mItems) {
						if (i.getId() == chatMessage.getId()) {
							item = i;
							break;
						}
			    	}
					if (null != item) {
						item.setSid(sid);
						mHandler.sendMessage(mHandler.obtainMessage(D.MESSAGE_UPDATE_VIEW));
					}
				} else if ("ftp_send_progress".equals(event_type)) {
					// Progress updates the transferred and total byte counts shown on the item.
					MessageItem item = null;
					for (MessageItem i : mItems) {
						if ( i.getSid().equals(sid) ) {
							item = i;
							break;
						}
			    	}
					if (null != item) {
						item.setHandledsize(bundle.getLong("com.solrario.android.extra.HANDLED_SIZE", 0));
						item.setFilesize(bundle.getLong("com.solrario.android.extra.FILE_SIZE", 0));
						mHandler.sendMessage(mHandler.obtainMessage(D.MESSAGE_UPDATE_VIEW));
					}
				} else if ("ftp_send_end".equals(event_type)) {
					// At the end the item is marked received only if a positive byte count was
					// fully transferred: 4096 of 4096 counts, 0 of 0 does not.
					MessageItem item = null;
					for (MessageItem i : mItems) {
						if ( i.getSid().equals(sid) ) {
							item = i;
							break;
						}
			    	}
					if (null != item) {
						long handledSize = bundle.getLong("com.solrario.android.extra.HANDLED_SIZE", 0);
						long fileSize = bundle.getLong("com.solrario.android.extra.FILE_SIZE", 0);
						if ((0 < handledSize) && (handledSize == fileSize)) {
							item.setReceived(ChatMessage.HANDLE_RECEIVED);
						}
						item.setHandledsize(handledSize);
						item.setFilesize(fileSize);
						mHandler.sendMessage(mHandler.obtainMessage(D.MESSAGE_UPDATE_VIEW));
					}
				} else if ("url_recv_link".equals(event_type)) {
					// An incoming file link is appended as a new item and acknowledged as read.
					ChatMessage message = SolrarioService.getDB(getApplicationContext()).getChatMessageBySid(sid);
					if (null == message) {
						return;
					}
					String picture_path = "";
					String from_name = "";
					Roster sender = SolrarioService.getDB(getApplicationContext()).getRosterByName(message.getFromWho());
					if (null != sender) {
						picture_path = sender.getPhotoPath();
						from_name = sender.getDisplayName();
					}
					boolean isGroup = (2 < mMembers.split(",").length);
					mItems.add(new MessageItem(message.getId(), true, isGroup, sid, message.getFromWho(), from_name, picture_path,
							message.getHandledSize(), message.getFileSize(), message.getReceived(), message.getRead(), message.getPlayed(),
							message.getFilePath(), message.getUrl(), message.getCreatedAt(), message.getMessage(), message.getSendMode()));
					mItemNumbers++;
					SolrarioService.message_send(message.getFromWho() + "@xmpp.example", "*message-event event=read sid=" + message.getSid());
					SolrarioService.getDB(getApplicationContext()).updateChatMessageRead(sid, 1);
					mHandler.sendMessage(mHandler.obtainMessage(D.MESSAGE_UPDATE_VIEW));
				} else if ("url_recv_end".equals(event_type)) {
					// The finished download fills in the item's local path, URL and received
					// state.
					MessageItem item = null;
					for (MessageItem i : mItems) {
						if ( i.getSid().equals(sid) ) {
							item = i;
							break;
						}
			    	}
					if (null != item) {
						ChatMessage message = SolrarioService.getDB(getApplicationContext()).getChatMessageBySid(sid);
						if (null == message) {
							return;
						}
						item.setPath(message.getFilePath());
						item.setURL(message.getUrl());
						item.setReceived(message.getReceived());
						mHandler.sendMessage(mHandler.obtainMessage(D.MESSAGE_UPDATE_VIEW));
						SolrarioService.getDB(getApplicationContext()).updateChatRoomNotifies(mChatRoomId, 0);
					}
				} else if ("ftp_error".equals(event_type)) {
					// A failed transfer copies the stored received state onto the item found by
					// database id.
					ChatMessage chatMessage = SolrarioService.getDB(getApplicationContext()).getChatMessageBySid(sid);
					if (null == chatMessage) {
						return;
					}

					MessageItem storedItem = null;
					for (MessageItem i : mItems) {
						if ( i.getId() == chatMessage.getId() ) {
							storedItem = i;
							break;
						}
			    	}
					if (null != storedItem) {
						storedItem.setReceived(chatMessage.getReceived());
						mHandler.sendMessage(mHandler.obtainMessage(D.MESSAGE_UPDATE_VIEW));
					}
				}
			} else if ("com.solrario.android.action.XMPP_STATE".equals(action)) {
				// A disconnect caused by a conflict closes the chat. Any other disconnect or
				// reconnect updates the inputs and reloads, and a reconnect also hides the alert.
				String online_status = bundle.getString("com.solrario.android.extra.ONLINE_STATUS");
				if ("disconnected".equals(online_status)) {
					if ("conflict".equals(bundle.getString("com.solrario.android.extra.REASON", ""))) {
						finish();
					} else {
						setViewEnabledState();
						refreshChat();
					}
				} else if ("connected".equals(online_status)) {
					setViewEnabledState();
					refreshChat();
					mHandler.sendMessage(mHandler.obtainMessage(D.MESSAGE_HIDE_CROUTON));
				}
			} else if ("com.solrario.android.action.XMPP_DOLL_OTA_STATUS".equals(action)) {
				// Accepted only for the doll asked in initOnCheckListener and only with a
				// non-empty JID. The reported version is kept and then compared with the latest
				// from the update service.
				String jid = bundle.getString("com.solrario.android.extra.JID", "");
				if (!jid.equals(mJID)) {
					return;
				}
				if ("".equals(jid)) {
					return;
				}
				mFWVersion = bundle.getString("com.solrario.android.extra.FW_VERSION", "");
				getDollFWVersion();
			}
		}
	}

	/**
	 * Sends mMessage as a text event, stores it and appends it to the list. The user's own account
	 * is excluded and members starting with "toy" get no event. A one-to-one doll room sends
	 * nothing and is stored with sendok 1.
	 */
	private void sendTextMessage(String sid) {
		mSendMode = ChatMessage.SEND_MODE_TEXT; //  text message

        String message = mMessage;
		if (null != message) {
			// Removing the space leaves "*remote-audiobook". Messages with that prefix have the
			// server's http prefix stripped before sending.
			String remote_audiobook_header = "*remote-audiobook ";
			remote_audiobook_header = remote_audiobook_header.replace(" ", "");
			if (message.startsWith(remote_audiobook_header)) {
				message = message.replace("http://" + D.SERVER_IP + "/", "");
			}
		}
		// The content is URL-encoded so that spaces inside it stay apart from the event's
		// space-separated fields.
		message = Uri.encode(message);
        String towho = mChatRoom.getWhose();
		boolean isGroup = (2 < mMembers.split(",").length);
		int sendok = 0;
        if (!isGroup) {
            String event = String.format("*text-event fromwho=%s groupid=%s sid=%s content=%s", AccountService.getAccount(getApplicationContext()), "", sid, message);
            if (!mChatRoom.getWhose().startsWith("toy")) {
                SolrarioService.message_send(mChatRoom.getWhose() + "@xmpp.example", event);
            } else {
                sendok = 1;
            }
        } else {
            towho = mChatRoom.getGroup() + "{" + mMembers + "}";
            String event = String.format("*text-event fromwho=%s groupid=%s sid=%s content=%s", AccountService.getAccount(getApplicationContext()), towho, sid, message);
            // With no member array the method returns before storing or showing anything.
            if (null == mMemberArray) {
				return;
			}
			for (String m : mMemberArray) {
				if (null == m) {
					continue;
				}
				if (!(AccountService.getAccount(getApplicationContext()).equals(m)) && !(m.startsWith("toy"))) {
					SolrarioService.message_send(m + "@xmpp.example", event);
				}
			}
        }

        String content = mMessage;
        String url = "";
        String url_feature = "http://" + D.SERVER_IP + "/";
        String token[] = mMessage.split(" ");
        int last = token.length - 1;
		if ((0 < last) && (token[last].contains(url_feature))) {
            url = token[last];
            content = mMessage.split(Pattern.quote(url))[0];
        }
        ChatMessage chatMessage = new ChatMessage(mChatRoom.getId(), AccountService.getAccount(getApplicationContext()), towho, sid, content, mSendMode, sendok);
		chatMessage.setUrl(url);
        SolrarioService.getDB(getApplicationContext()).createChatMessage(chatMessage);
        // Re-read by sid to get the database id that the list item needs.
        chatMessage = SolrarioService.getDB(getApplicationContext()).getChatMessageBySid(sid);
        Log.e("ChatDebug", "sid=" + sid + " msg=" + chatMessage);

        mItems.add(new MessageItem(chatMessage.getId(), false, isGroup, sid, AccountService.getAccount(getApplicationContext()), AccountService.getDisplayName(getApplicationContext()),
        		AccountService.getPersonalPicturePath(getApplicationContext()), 0, 0, sendok, 0, 0, "", url, Utilities.getDateTime(), content, mSendMode));
        mItemNumbers++;
	}

	/**
	 * Does nothing while offline. Otherwise it stores the voice message and sends the local file
	 * under the given remote name to the room's JID or to "group{members}".
	 */
	private void sendVoiceMessage(String name) {
		if (!SolrarioService.isConnectedToServer()) {
			return;
		}
		String username = AccountService.getAccount(getApplicationContext());
		String displayname = AccountService.getDisplayName(getApplicationContext());
		String picturepath = AccountService.getPersonalPicturePath(getApplicationContext());
		String message = getString(R.string.msg_voice);
		String towho = mChatRoom.getWhose();
		String fullid = mChatRoom.getWhose() + "@xmpp.example";
		if (1 == mIsGroup) {
			towho = mChatRoom.getGroup() + "{" + mMembers + "}";
			fullid = towho;
		}
		
		long id = SolrarioService.getDB(getApplicationContext()).createChatMessage(new ChatMessage(mChatRoomId, username, towho, message, mSendMode, mNotificationMode, mPlayMode, mSoundEffect, mSendFileSize, mSendFilePath));
		SolrarioService.ftp_send(mSendFilePath, name, fullid);

		boolean isGroup = (2 < mMembers.split(",").length);
		mItems.add(new MessageItem((int) id, false, isGroup, "", username, displayname, picturepath, 0, 0, 0, 0, 0, mSendFilePath, "", Utilities.getDateTime(), message, mSendMode));
		mItemNumbers++;
		mHandler.sendMessage(mHandler.obtainMessage(D.MESSAGE_UPDATE_VIEW));
	}

	/**
	 * Sid built from the account name and the current epoch milliseconds; read receipts and file
	 * events use it to find messages.
	 */
	private String generateSid() {
		return "sid_" + AccountService.getAccount(getApplicationContext()) + "_" + System.currentTimeMillis();
	}

	/**
	 * Rebuilds the recorded file's name without its directory from mToday and the current modes,
	 * so a reservation set after recording ends up in the suffix.
	 */
	private String getPlayFileName() {
		String nameadditional = "#" + mSendMode + "#" + mNotificationMode + "#" + mPlayMode + "#" + (mYear % 100)
				+ "#" + mMonth + "#" + mDay + "#" + mHh + "#" + mMm + "#" + mSs + "#" + mIsGroup + "#" + 0 + "#";

		String namefile = "recordto_" + ((mToday.year) % 100) + "-" + (mToday.month + 1) + "-"
				+ mToday.monthDay + "-" + mToday.weekDay + "_" + mToday.hour + "-"
				+ mToday.minute + "-" + mToday.second + nameadditional + ".mp3";
		return namefile;
	}

	/**
	 * Array order is year, month, day, hour, minute, second. Integer.valueOf throws on non-numeric
	 * text, and only the last two digits of the year are encoded.
	 */
	private void setReservationTime(String[] reservation) {
		mYear = Integer.valueOf(reservation[0]);
		mMonth = Integer.valueOf(reservation[1]);
		mDay = Integer.valueOf(reservation[2]);
		mHh = Integer.valueOf(reservation[3]);
		mMm = Integer.valueOf(reservation[4]);
		mSs = Integer.valueOf(reservation[5]);
	}

	private void clearReservationTime() {
		mYear = 0;
		mMonth = 0;
		mDay = 0;
		mHh = 0;
		mMm = 0;
		mSs = 0;
	}

	/**
	 * Each call creates its own player for the raw resource and releases it when playback
	 * completes.
	 */
	public static void playSound(Context context, int rawID) {
        MediaPlayer player = MediaPlayer.create(context, rawID);
        player.start();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer player) {
                player.release();
            }
        });
	}

	/**
	 * Tapping a voice or music item toggles playback. A playing item tapped again stops. Any other
	 * tap loads the item, from its local file or, if that fails, by streaming its URL while a copy
	 * downloads to the same place. prepare() blocks, and onPrepared starts playback.
	 */
	private class MessageClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {
			try {
				// Swallows the click delivered after a long press on the same item.
				if (mLongClickID == id) {
					mLongClickID = -1;
					return;
				}
				Log.e("ChatDebug", "onItemClick position=" + position + " id=" + id);
				SoftKeyboardTools.hideKeyboard(ChatRoomActivity.this, mEditTextMessage);
				mEditTextMessage.setFocusable(false);
				mEditTextMessage.clearFocus();
				mEditTextMessage.setFocusable(true);
				nextMsg = mItems.get(position);
				// Text items have nothing to play.
				if (ChatMessage.SEND_MODE_TEXT == nextMsg.getSendMode()) {
					return;
				}

				mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_REFRESH_VIEW));
				mDuration = 0;
				if (null != mMediaPlayer) {
					// Splits the stored path into directory and file name for the download:
					// "/dir/a.mp3" gives "/dir/" and "a.mp3".
					String strPath = nextMsg.getPath();
					int endIndex = strPath.lastIndexOf("/")+1;
					final String path = strPath.substring(0, endIndex);
					final String namefile = strPath.substring(endIndex, strPath.length());
					if (mMediaPlayer.isPlaying()) {
						mMediaPlayer.stop();
						mMediaPlayer.reset();
						// When the playing item is tapped again it stays stopped; mPlaybackID
						// keeps its id, so the next tap goes through the not-playing branch and
						// starts it again.
						if (mPlaybackID != id) {
			            	try {
			            		mMediaPlayer.setDataSource(strPath);
							} catch (Exception e) {
								// An unusable local file is deleted and downloaded again in the
								// background, while the player streams the URL.
								try {
									File file = new File(strPath);
				                	if (file.exists()) {
				                		file.delete();
				                	}
								} catch (Exception ex) {
									ex.printStackTrace();
								}
								final String strURL = nextMsg.getURL();
								new Thread() {
									@Override
									public void run() {
										URL url = null;
										try {
											url = new URL(strURL);
										} catch (MalformedURLException e) {
											e.printStackTrace();
											return;
										}
										Utilities.downloadFile(url, path, namefile);
									}
								}.start();
			            		try {
			            			mMediaPlayer.setDataSource(strURL);
			            		} catch (Exception ex) {
			            			ex.printStackTrace();
			            			return;
			            		}
							}
			            	mMediaPlayer.prepare();
						}
					} else {
		            	try {
		            		mMediaPlayer.setDataSource(strPath);
		            	} catch (Exception e) {
		            		try {
			                	File file = new File(strPath);
			                	if (file.exists()) {
			                		file.delete();
			                	}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
		            		final String strURL = nextMsg.getURL();
		            		new Thread() {
		            			@Override
		            			public void run() {
		            				URL url = null;
		            				try {
		            					url = new URL(strURL);
		            				} catch (MalformedURLException e) {
		            					e.printStackTrace();
		            					return;
		            				}
		            				Utilities.downloadFile(url, path, namefile);
		            			}
		            		}.start();
		            		try {
		            			mMediaPlayer.setDataSource(strURL);
		            		} catch (Exception ex) {
		            			ex.printStackTrace();
		            			return;
		            		}
						}
		            	mMediaPlayer.prepare();
					}
					// Set only when a player exists; the progress loop uses it to find the row.
					mPlaybackID = id;
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
				// A player left in the wrong state is reset so the next tap can load a source
				// again.
				mMediaPlayer.reset();
			} catch (IOException e) {
				e.printStackTrace();
				mMediaPlayer.reset();
			}
		}
	}

	/**
	 * Asks to delete the item unless audio is playing. Returning false in that case lets the
	 * normal click happen instead.
	 */
	private class MessageLongClickListener implements AdapterView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(final AdapterView<?> parent, View view, int position, long id) {
			try {
				Log.e("ChatDebug", "onItemLongClick position=" + position + " id=" + id);
				if ( (null != mMediaPlayer) && (mMediaPlayer.isPlaying()) ) {
					return false;
				}
				SoftKeyboardTools.hideKeyboard(ChatRoomActivity.this, mEditTextMessage);
				mEditTextMessage.setFocusable(false);
				mEditTextMessage.clearFocus();
				mEditTextMessage.setFocusable(true);
				nextMsg = mItems.get(position);

				mDialog = new SolrarioDialog(ChatRoomActivity.this, "", getString(R.string.home_chat_dialog_delete_desc), getString(R.string.common_cancel), getString(R.string.common_delete)) {
					@Override
					public void onLeftButtonClick() {
						dismiss();
						mDialog = null;
					}
					// Deletes the local file if there is one, then the database row and the list
					// item.
					@Override
					public void onRightButtonClick() {
                    	File file = new File(nextMsg.getPath());
                    	if (file.exists()) {
							try {
	                    		file.delete();
							} catch (Exception ex) {
								ex.printStackTrace();
							}
                    	}
						SolrarioService.getDB(getApplicationContext()).deleteChatMessage(nextMsg.getId());
						mItems.remove(nextMsg);
						mAdapter.notifyDataSetChanged();
						dismiss();
						mDialog = null;
					}
				};
				mDialog.setCancelable(false);
				mDialog.show();
				// Makes the click that follows this long press be ignored.
				mLongClickID = id;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			return true;
		}
	}

	/**
	 * One player is shared by all items. Completion resets it and starts the progress ticks that
	 * return the icon to play.
	 */
	private void initMediaPlayer() {
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				mMediaPlayer.reset();
				mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_REFRESH_VIEW));
				mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_PLAYER_REFRESH_TIME));
			}
		});
		// Starts playback, marks the message played in the database and in the list, and starts
		// the progress loop.
		mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				mMediaPlayer.start();
				targetMsg = nextMsg;
				if (null != targetMsg) {
					SolrarioService.getDB(getApplicationContext()).updateChatMessagePlayed(targetMsg.getSid(), 1);
					targetMsg.setPlayed(1);
				}
				mDuration = mMediaPlayer.getDuration();
				// The duration used for progress is at least 1000 ms, so a 400 ms clip is drawn as
				// 1000 ms.
				mDuration = (1000 <= mDuration ? mDuration : 1000);
				mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_PLAYER_REFRESH_TIME));
			}
		});
	}
	/**
	 * Reads the hardware version and alert flag of the doll for mJID, then asks the update service
	 * on a worker thread for the latest firmware. The request carries type, secret, hardware and
	 * JID fields.
	 */
	private void getDollFWVersion(){
		mDoll = getDoll();
		if (null == mDoll) {
			return;
		}
		mJID = mDoll.getJid();
		mHWVersion = mDoll.getHardwareVersion();
		malertflag = mDoll.getAlertFlag();
		new Thread(){
			public void run() {
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("type", "ota"));
				params.add(new BasicNameValuePair("secret", "YOUR_SERVICE_SECRET"));
				params.add(new BasicNameValuePair("hw", mHWVersion));
				params.add(new BasicNameValuePair("jid", mJID));
				// A result of 0 stores the firmware details and posts MESSAGE_GOT_DOLL_FW_VERSION.
				// Otherwise MESSAGE_ERR carries the result code, or -1 if there was no response or
				// the JSON did not parse.
				String result = Utilities.requestHttp(D.SERVICE_URL, params);
				Message message = null;
				int ret = -1;
				if(null != result){
					try {
						JSONObject object = new JSONObject(result);
						ret = object.getInt("result");
						if(ret == 0 ){
							mInfo = new OTAInfo(object.getString("hw"), object.getString("version"), object.getString("md5"), object.getString("ip"), object.getString("url"), object.getString("note"),object.getLong("size"));
							message = mHandler.obtainMessage(MESSAGE_GOT_DOLL_FW_VERSION);
							mHandler.sendMessage(message);
							return;
						}
					}catch (JSONException e) {
						e.printStackTrace();
					}
				}
				message = mHandler.obtainMessage(MESSAGE_ERR);
				message.arg1 = ret;
				mHandler.sendMessage(message);
			}
		}.start();
	}
	/**
	 * Prompts for an update only if the doll's alert flag equals Doll.FLAG_SHOW and the server's
	 * version is newer than the one the doll reported.
	 */
	private void ShowFWCheckDialog() {
		if (null == mFWVersion) {
			return;
		}
		if (null == mInfo) {
			return;
		}
		if (null == mInfo.getFirmWareVersion()) {
			return;
		}
		if( (malertflag == Doll.FLAG_SHOW) && (Utilities.isNewerVersion(mFWVersion, mInfo.getFirmWareVersion())) ){
            mDoll = getDoll();
            // The alert flag is set to 0 so the same doll is not prompted again, and the reported
            // version is stored.
            SolrarioService.getDB(getApplicationContext()).updateDollAlertFlagByJid(mDoll.getJid(), 0);
            SolrarioService.getDB(getApplicationContext()).updateDollCMPVersionByJid(mDoll.getJid(), mFWVersion);
			String title = getString(R.string.doll_ota_dialog_gostarting_title);
			String msg = String.format(getString(R.string.doll_ota_dialog_gostarting_desc), mInfo.getFirmWareVersion());
			String args1 = getString(R.string.doll_ota_trylater_button_text);
			String args2 = getString(R.string.doll_ota_goupdate_button_text);
			mDialog = new SolrarioDialog(ChatRoomActivity.this, title, msg, args1, args2) {
				@Override
				public void onLeftButtonClick() {
					dismiss();
					mDialog = null;
				}
				
				// Starts the OTA screen with request code 0, which onActivityResult does not
				// handle.
				@Override
				public void onRightButtonClick() {
					Intent fw_update = new Intent(getApplicationContext(), DollOTAActivity.class);
					fw_update.putExtra("com.solrario.android.extra.JID", mJID);
					startActivityForResult(fw_update, 0);
					dismiss();
					mDialog = null;
				}
			};
			mDialog.setCancelable(false);
            // If the dialog cannot be shown at this point in the lifecycle, the exception is
            // logged and nothing else happens.
            try{
            	getSupportFragmentManager().beginTransaction().commitAllowingStateLoss();
            	mDialog.show();
            } catch (IllegalStateException e) {
            	Log.i("OtaDebug", e.getMessage());
            }
		}
	}

	/**
	 * Null when mJID is not a known doll.
	 */
	private Doll getDoll() {
		return SolrarioService.getDB(getApplicationContext()).getDollByJid(mJID);
	}

	/**
	 * Returns the first member starting with "toy", or empty: "me,toy7,toy9" gives "toy7".
	 */
	private String getDollWithinMember(String members){
		String who = "";
		for(String member:members.split(",")){
			if(member.startsWith("toy")){
				who = member;
				break;
			}
		}
		return who;
	}
}
