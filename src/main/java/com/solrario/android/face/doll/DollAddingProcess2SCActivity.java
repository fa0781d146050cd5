/*
 * Walks the user through confirming an SSID and password, sends them to the doll as ultrasonic
 * tone sequences and then through SCLibrary, and finally exchanges UDP messages with the doll
 * until it reports a connected state. A single Handler's message codes form the state machine;
 * each stage that does network I/O starts a thread, and that thread reports back by posting the
 * next code. The volatile flags isStartingSC and isInActivation and the shared counter
 * mUDPTimeoutCounter tell those threads when to stop, and onDestroy and the exit dialog clear
 * them. Success comes from either a status reply or an XMPP_DOLL_ACTIVATED broadcast, and both
 * lead to DollAddingProcess3Activity with a result flag.
 */
package com.solrario.android.face.doll;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.solrario.android.Manifest;
import com.solrario.android.R;
import com.solrario.android.data.D;
import com.solrario.android.data.G;
import com.solrario.android.service.AccountService;
import com.solrario.android.service.SolrarioService;
import com.solrario.android.service.WiFiService;
import com.solrario.android.sqlite.model.ChatRoom;
import com.solrario.android.sqlite.model.DollGroup;
import com.solrario.android.utility.Log;
import com.solrario.android.utility.Utilities;
import com.solrario.android.view.InertCheckBox;
import com.solrario.android.view.SolrarioDialog;
import com.solrario.android.view.ProgressView;
import com.realtek.simpleconfiglib.SCLibrary;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief: Sends the Wi-Fi settings to the doll by ultrasound and SimpleConfig, then registers the doll
 */
public class DollAddingProcess2SCActivity extends SherlockFragmentActivity implements View.OnClickListener, TextWatcher {
	 /**
	  * Static, so it is shared by every instance of this activity. The activation broadcast sets
	  * it true and confirming the Wi-Fi dialog resets it to false; while it is true,
	  * MESSAGE_ADD_DOLL_FAIL does nothing.
	  */
	 static private boolean isSucess =false;
	 
	/**
	 * Tone table indexed by symbol. Entries 0 to 15 each carry one hex digit at 16800 Hz plus 200
	 * Hz per step, so digit A (index 10) is 18800 Hz. Indices 0x10, 0x11 and 0x12 (20000, 20200
	 * and 20400 Hz) are the START, END and GAP markers declared below.
	 */
	private final double[] ULTRASONIC_FREQUENCY = { // 16.8kHz ~ 20.4kHz, 200Hz steps
		16800,17000,17200,17400,17600,17800,18000,18200,18400,18600,
		18800,19000,19200,19400,19600,19800,20000,20200,20400,
 };

	/**
	 * Handled in the same switch as the codes below. This handler is given to G.gSCLib as
	 * TreadMsgHandler in onCreate, and code 0 starts activation with the IP from the first
	 * mInfoList entry.
	 */
	private final int MESSAGE_SIMPLE_CONFIG_SUCCESS_ACK = 0x00;

	/**
	 * Handler codes for the add-doll stages. The usual order is ADD_DOLL_START, CHECK_SC (UDP
	 * listener), CHECK_US (ultrasound done, SCLibrary started), SEND_REGISTER_INFO,
	 * CHECK_MD_STATUS, then ADD_DOLL_SUCCESSFULLY or ADD_DOLL_FAIL.
	 */
	private final int MESSAGE_CHECK_SC = 0x902;
	private final int MESSAGE_CHECK_US = 0x903;
	private final int MESSAGE_SEND_REGISTER_INFO = 0x904;
	private final int MESSAGE_CHECK_MD_STATUS = 0x905;
	private final int MESSAGE_UPDATE_SSID = 0x906;
	private final int MESSAGE_ADD_DOLL_START = 0x907;
	private final int MESSAGE_ADD_DOLL_SUCCESSFULLY = 0x908;
	private final int MESSAGE_ADD_DOLL_FAIL_CHECKING = 0x909;
	private final int MESSAGE_ADD_DOLL_FAIL = 0x90A;
	/**
	 * Delay of 120000 ms, two minutes, before MESSAGE_ADD_DOLL_FAIL_CHECKING fires after the
	 * register command is sent. The same delay re-arms it after either button of the disconnected
	 * dialog.
	 */
	private final int CHECKING_DOLL_STATE_TIMEOUT_INTERVAL = 120000;
	private final int CHECKING_ROSTER_DURATION	= 30000;
	/**
	 * mPlayPWDRunnable compares this with mUSSendTimes before incrementing it. Counts 0 to 4 loop
	 * back to the ID sequence and count 5 hands over, so six full ID-SSID-password rounds play.
	 */
	private final int CHECKING_US_TIMES = 5;
	private final int MESSAGE_XMPPSTATUS_CHECKING_TIMEOUT = 40000;

	/**
	 * Receive timeout, in ms, for the SCLibrary listener socket and the base unit of its overall
	 * time limit.
	 */
	private final int LISTEN_BROADCAST_PERIOD = 5000;
	private final int CHECKING_ROSTER_TIMES = 3;
	/**
	 * Compared with mUDPTimeoutCounter in the listener, which starts at 0 and is raised after each
	 * check. Failure therefore comes on the 38th consecutive 5 s timeout, about 190 s in all.
	 */
	private final int CHECKING_SC_TIMES = 36; //3 minutes
	/**
	 * Timeout limit for the activation and status exchanges: failure comes once mUDPTimeoutCounter
	 * exceeds 45. With 5 s receive timeouts, the activation loop alone waits close to four
	 * minutes.
	 */
	private final int RESEND_TO_DOLL_TIMES = 45;

	// marks that the activity has been destroyed
	private final int LEAVED = 100;
	/**
	 * Registered in onCreate with a permission filter and unregistered in onDestroy.
	 */
	private XMPPBroadcastReceiver mXMPPBroadcastReceiver = new XMPPBroadcastReceiver();
	
	/**
	 * Destination port on the doll for both the setregistertoy and the getregistertoy requests.
	 */
	private final int ACTIVATION_PORT = 11000;
	/**
	 * Local port the SCLibrary listener binds to on all interfaces; SO_REUSEADDR is set before
	 * binding.
	 */
	private final int SC_PORT = 11010;


	//8 characters
		private final String SIMPLE_CONFIG_PIN = "16888888";

	// Profile configuration
	private final float ULTRASONIC_DURATION = (float) 0.06; // tone duration (sec)
	/**
	 * 44100 × 0.06, about 2646 samples. genTone allocates this many samples for each tone of a
	 * sequence.
	 */
	private final int ULTRASONIC_SAMPLE_RATE = 44100; // sample rate (Hz)
	private final int ULTRASONIC_NUMBER_SAMPLES = (int) (ULTRASONIC_SAMPLE_RATE * ULTRASONIC_DURATION);
	/**
	 * Per-tone time used to schedule the next playback. A sequence of n tones gets n × this many
	 * milliseconds, roughly 60 ms each.
	 */
	private final int ULTRASONIC_DURATION_MS = (int) (1000 * ULTRASONIC_DURATION); // tone duration (ms)
	// Protocol specification
	private final byte ULTRASONIC_DATA_TYPE_WIFI_SSID = 0x03;
	/**
	 * Each type code doubles as an index into ULTRASONIC_FREQUENCY for the fourth header tone, and
	 * it is also the first byte fed to the CRC.
	 */
	private final byte ULTRASONIC_DATA_TYPE_WIFI_PASSWORD = 0x04;
	private final byte ULTRASONIC_DATA_TYPE_JID_OWNER = 0x0A;
	/**
	 * Marker indices 16, 17 and 18. START and END frame a sequence, and GAP separates two
	 * identical adjacent symbols.
	 */
	private final byte ULTRASONIC_DATA_START = 0x10;
	private final byte ULTRASONIC_DATA_END = 0x11;
	private final byte ULTRASONIC_DATA_GAP = 0x12;

	/**
	 * Status value, in the third '#'-separated field of a getregistertoy reply, that counts as
	 * success.
	 */
	private final int STATUS_REGPROCESS_XMPP_CONNECTED = 7;


	/**
	 * Filled by rtk_sc_get_connected_sta_info; only the "IP" entry of the first map is read.
	 */
	private List<HashMap<String, Object>> mInfoList = new ArrayList<HashMap<String, Object>>();

	private DatagramSocket socket=null;

	// Variables
	private WiFiService mWiFiService = null;

	/**
	 * Current AudioTrack for each sequence. playSound releases the old track and stores the new
	 * one back into the matching field.
	 */
	private AudioTrack idAudioTrack = null, ssidAudioTrack = null, pwdAudioTrack = null;
	private SolrarioDialog mDialog = null;
	private LinearLayout topLayout = null;
	private InertCheckBox checkboxSC = null;
	private ImageView steps = null;
	private Button btnLeft = null, btnRight = null;
	private View line = null;
	private ProgressView progress = null;
	private TextView scText = null;
	private EditText ssidEditText = null, pwdEditText = null;
	
	/**
	 * Doll address. It is set from the SCLibrary ack or from a toyregistering packet and is the
	 * destination of every activation and status request.
	 */
	private String mIP = "";
	private String mMac = "";

	/**
	 * Extra passed in by the previous step. It is appended as the last field of both the
	 * registertoy command and the setregistertoy request.
	 */
	private String mTuid = null;
	/**
	 * BSSID of the phone's current network. It is read when WiFiService binds and passed to
	 * rtk_sc_set_bssid.
	 */
	private String mBSSID = null;
	/**
	 * Sent as the encryption-mode field of the registertoy command. The value 3 also causes
	 * passwords of 10 or 26 characters to be uppercased.
	 */
	private int mSecureType = 0;
	private int mDollsNumber = 0;
	private int mCheckingTimes = CHECKING_ROSTER_TIMES;
	/**
	 * Number of password playbacks so far; see CHECKING_US_TIMES.
	 */
	private int mUSSendTimes = 0;
	private int mResendTimes = RESEND_TO_DOLL_TIMES;
	/**
	 * Timeout counter shared by the UDP threads. It is reset to 0 at each stage change and set to
	 * LEAVED in onDestroy, so every limit check passes and the threads stop.
	 */
	private int mUDPTimeoutCounter = 0;
	

	/**
	 * Music-stream volume captured in onCreate. It is restored whenever ultrasound stops, because
	 * startUS raises the stream to its maximum.
	 */
	private int mOriginalVolume = 0;

	/**
	 * Tone sequences built by the gen*Frequency methods. Their lengths also set the delay before
	 * the next sequence plays.
	 */
	private double[] mIDFrequency = null, mSSIDFrequency = null, mPWDFrequency = null;

	/**
	 * 16-bit PCM renderings of the sequences. playSound tells them apart by reference to decide
	 * which AudioTrack field to update.
	 */
	private byte[] mGenIDSnd = null, mGenSSIDSnd = null, mGenPWDSnd = null; // generated tone

	private boolean isSelected = false;
	/**
	 * True while the SCLibrary listener should keep receiving. It is volatile because worker
	 * threads read it while the handler, the receiver and the exit dialog clear it.
	 */
	private volatile boolean isStartingSC = false;
	/**
	 * True while the activation loop should keep resending. Whichever path first learns the doll's
	 * IP sets it, and the ack path checks it so activation starts only once.
	 */
	private volatile boolean isInActivation = false;
	/**
	 * Runs each stage on the handler's looper. Stages that do network I/O start a thread that
	 * later posts the next code, and returning true marks every message as handled.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			Log.e("DollSC","msg.what="+msg.what);
			switch (msg.what) {
			// Skipped once the UDP listener has already moved to activation, so only the first
			// path to learn the IP starts it.
			case MESSAGE_SIMPLE_CONFIG_SUCCESS_ACK:
				if(!isInActivation)
				{
				G.gSCLib.rtk_sc_stop();
				// Expects at least one connected-station entry; the first entry's IP becomes the
				// activation target.
				G.gSCLib.rtk_sc_get_connected_sta_info(mInfoList);
				Log.e("DollSC", "CfgSuccessACK MAC="
						+ mInfoList.get(0).get("MAC").toString());
				Log.e("DollSC", "CfgSuccessACK IP="
						+ mInfoList.get(0).get("IP").toString());
				mIP = mInfoList.get(0).get("IP").toString();

				// Resets the counter for the new stage and clears isStartingSC so the listener
				// thread leaves its loop at its next check.
				mUDPTimeoutCounter = 0;
				isInActivation = true;
				isStartingSC = false;
				mHandler.sendEmptyMessage(MESSAGE_SEND_REGISTER_INFO);
				}
				break;
			// The ultrasound rounds are finished. Any queued playback is cancelled and the volume
			// restored before SCLibrary takes over.
			case MESSAGE_CHECK_US:
				mHandler.removeCallbacks(mPlayIDRunnable);
				mHandler.removeCallbacks(mPlaySSIDRunnable);
				mHandler.removeCallbacks(mPlayPWDRunnable);

				AudioManager amBack = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				amBack.setStreamVolume(AudioManager.STREAM_MUSIC, mOriginalVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);


				// Runs on the handler's thread, including its wait of up to about one second for a
				// Wi-Fi IP.
				startSC();
								
				break;
			
			// Listens for a doll packet on SC_PORT. The listener is only set up while activation
			// has not yet begun.
			case MESSAGE_CHECK_SC:
				new Thread() {
					public void run() {
						DatagramSocket socket = null;
						try {
							if(!isInActivation)
							{
								// A socket created with a null address is unbound, so address
								// reuse can be enabled before bind is called.
								socket = new DatagramSocket(null);
								socket.setReuseAddress(true);
								socket.bind(new InetSocketAddress(InetAddress.getByName("0.0.0.0"),SC_PORT));
										
								// Each receive waits 5 s. A timeout only raises the counter, so
								// the loop gets to re-check isStartingSC.
								socket.setSoTimeout(LISTEN_BROADCAST_PERIOD);
								while (isStartingSC) {
									try {

										byte[] buf = new byte[1024];
									    DatagramPacket packet = new DatagramPacket(buf, buf.length);
									    socket.receive(packet);
									    String strReturn=new String(packet.getData(), 0, packet.getLength());
									    // The payload is split on '#'. If the first field is
									    // toyregistering and there are at least three fields, the
									    // third field becomes mIP; any other payload leaves mIP as
									    // it was.
									    String[] strarray=strReturn.split("\\#");
									    
									    // Re-checked after the blocking receive, so a packet that
									    // arrives after the user left or after the ack path took
									    // over is dropped.
									    if(!isStartingSC)
									    	break;
									    if(3<=strarray.length)
										{
											if("toyregistering".equals(strarray[0]))
											{
												mIP=strarray[2];
											}
										}
									  Log.e("DollSC", "MESSAGE_CHECK_SC getHostName()=" + packet.getAddress().getHostName() );
									  Log.e("DollSC", "MESSAGE_CHECK_SC getHostAddress()=" + packet.getAddress().getHostAddress() );
									  Log.e("DollSC", "MESSAGE_CHECK_SC getData()=" + strReturn );
									   
									    // Any received packet ends SCLibrary sending and moves on
									    // to activation with whatever mIP then holds.
									    G.gSCLib.rtk_sc_stop();
									    
									    isStartingSC = false;
										mUDPTimeoutCounter = 0;
										isInActivation = true;

										mHandler.sendEmptyMessage(MESSAGE_SEND_REGISTER_INFO);
									}
									catch(SocketTimeoutException e)
									{
										e.printStackTrace();
										// Failure is posted only once the limit is passed and the
										// counter is not LEAVED; at LEAVED the loop just stops.
										if(CHECKING_SC_TIMES < mUDPTimeoutCounter)
										{
											isStartingSC = false;
											if(LEAVED != mUDPTimeoutCounter)
											{
												mHandler.sendEmptyMessage(MESSAGE_ADD_DOLL_FAIL);
											}
										}
										
										mUDPTimeoutCounter++;
									
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (socket != null)
								socket.close();
						}
					}
				}.start();

				break;
			// Ultrasound is cancelled and the volume restored here as well, because this stage can
			// be reached from the listener before MESSAGE_CHECK_US arrives.
			case MESSAGE_SEND_REGISTER_INFO:
				mHandler.removeMessages(MESSAGE_CHECK_US);
				mHandler.removeCallbacks(mPlayIDRunnable);
				mHandler.removeCallbacks(mPlaySSIDRunnable);
				mHandler.removeCallbacks(mPlayPWDRunnable);

				AudioManager amRestore = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				amRestore.setStreamVolume(AudioManager.STREAM_MUSIC, mOriginalVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

				progress.setHintText(getString(R.string.doll_adding_hint_wait_doll));

				new Thread() {
					public void run() {
						DatagramSocket socket = null;
						try {
							// Uses an unbound socket that sends setregistertoy to
							// mIP:ACTIVATION_PORT and waits 5 s for any reply.
							socket = new DatagramSocket();
							socket.setBroadcast(true);

							socket.setSoTimeout(5000);

							Log.e("DollSC", "MESSAGE_SEND_REGISTER_INFO isStartingSC="+isInActivation);
							while (isInActivation) {

								// Sent on every pass, so the doll receives a repeat every 5 s
								// until it answers or the limit is reached.
								sendActivationRequest(socket);
									try {
	
										byte[] buf = new byte[1024];
										DatagramPacket packet = new DatagramPacket(buf, buf.length);
									    socket.receive(packet);
									    String strReturn=new String(packet.getData(), 0, packet.getLength());
										
										Log.e("DollSC", "MESSAGE_SEND_REGISTER_INFO getHostName()=" + packet.getAddress().getHostName() );
										Log.e("DollSC", "MESSAGE_SEND_REGISTER_INFO getHostAddress()=" + packet.getAddress().getHostAddress() );
										Log.e("DollSC", "MESSAGE_SEND_REGISTER_INFO getData()=" + strReturn );
										
										// Any reply counts as the doll's acknowledgement. The loop
										// ends and status polling starts 5 s later.
										isInActivation = false;
										Log.e("DollSC", "11111111" );
										mUDPTimeoutCounter = 0;
										Log.e("DollSC", "22222222" );
	
										mHandler.sendEmptyMessageDelayed(MESSAGE_CHECK_MD_STATUS,5000);
										Log.e("DollSC", "33333333" );
									}
									catch(SocketTimeoutException e)
									{
										e.printStackTrace();
										
										// More than 45 consecutive timeouts end activation with a
										// failure.
										if(RESEND_TO_DOLL_TIMES < mUDPTimeoutCounter)
										{
											isInActivation = false;
											mHandler.sendEmptyMessage(MESSAGE_ADD_DOLL_FAIL);
										}
										
										mUDPTimeoutCounter++;
	
									}
								}
						}
						catch (Exception e) {
							Log.e("DollSC","MESSAGE_SEND_REGISTER_INFO exception");
							e.printStackTrace();
						}
						finally {
							if (socket != null)
								socket.close();
						}
					}
				}.start();
				break;
			// Each message sends one status request and does one 5 s receive. The thread re-posts
			// this code with a 5 s delay to keep polling, and removing pending copies first keeps
			// polls from stacking.
			case MESSAGE_CHECK_MD_STATUS:
				mHandler.removeMessages(MESSAGE_CHECK_MD_STATUS);

				new Thread() {
					public void run() {
						DatagramSocket socket = null;
						try {
							socket = new DatagramSocket();
							socket.setBroadcast(true);
							socket.setSoTimeout(5000);

								sendStatusRequest(socket);
									try {
	
										byte[] buf = new byte[1024];
										DatagramPacket packet = new DatagramPacket(buf, buf.length);
									    socket.receive(packet);
									    String strReturn=new String(packet.getData(), 0, packet.getLength());
										
										Log.e("DollSC","packet.getAddress().getHostName()=" + packet.getAddress().getHostName() );
										Log.e("DollSC","packet.getAddress().getHostAddress()=" + packet.getAddress().getHostAddress() );
										Log.e("DollSC", "packet.getData()=" + strReturn );
									
										String[] strarray=strReturn.split("\\#");
									    
									    // Replies with fewer than three fields are polled again
									    // without touching the counter.
									    if(3<=strarray.length)
										{
									    	int intStatus=Integer.valueOf(strarray[2]);
											Log.e("DollSC","strarray[2]="+strarray[2]);
											try {
												if(STATUS_REGPROCESS_XMPP_CONNECTED == intStatus)
												{
													// On status 7, the fourth field (or an empty string
													// when it is missing) is passed on as the doll JID.
													// Returning here ends polling.
													mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_ADD_DOLL_SUCCESSFULLY,(3<strarray.length?strarray[3]:"")));
													return;
												}
												else
												{
													
													// Any other status counts like a timeout toward the
													// limit of 45.
													if(RESEND_TO_DOLL_TIMES < mUDPTimeoutCounter)
													{
														if(LEAVED != mUDPTimeoutCounter)
														{
															mHandler.sendEmptyMessage(MESSAGE_ADD_DOLL_FAIL);
														}
														return;
													}
													
													mUDPTimeoutCounter++;
												}
	
											}
											catch(Exception e)
											{
												e.printStackTrace();
											}
	
										}
										
										// Reached after a handled reply that was not final; polls
										// again in 5 s.
										mHandler.sendEmptyMessageDelayed(MESSAGE_CHECK_MD_STATUS,5000);
	
									}
									catch(SocketTimeoutException e)
									{
										e.printStackTrace();
										
										if(RESEND_TO_DOLL_TIMES < mUDPTimeoutCounter)
										{
											if(LEAVED != mUDPTimeoutCounter)
											{
												mHandler.sendEmptyMessage(MESSAGE_ADD_DOLL_FAIL);
											}
											return;
										}
										
										mUDPTimeoutCounter++;
										
										mHandler.sendEmptyMessageDelayed(MESSAGE_CHECK_MD_STATUS,5000);
	
									}
						}
						catch (Exception e) {
							Log.e("DollSC","MESSAGE_CHECK_MD_STATUS exception");
							e.printStackTrace();
						}
						finally {
							if (socket != null)
								socket.close();
						}
					}
				}.start();
				break;
			// Starts ultrasound, sends the register command through SolrarioService and starts the
			// UDP listener. SCLibrary itself only starts later, on MESSAGE_CHECK_US.
			case MESSAGE_ADD_DOLL_START:
				startUS();
				// Must be true before MESSAGE_CHECK_SC is handled, or its listener loop would exit
				// at once.
				isStartingSC = true;

				progress.setHintText(getString(R.string.doll_adding_hint_send_wifi));
				progress.setVisibility(View.VISIBLE);
				lockAllViews(true);
				
				sendActivationInfoToDoll();
				
				mUDPTimeoutCounter = 0;
				
				mHandler.sendEmptyMessage(MESSAGE_CHECK_SC);
				break;
			// Cancels pending failure checks, opens step 3 with result true and the JID, fetches
			// the doll's functions when the JID is known, then closes this step.
			case MESSAGE_ADD_DOLL_SUCCESSFULLY:
				try {
					mHandler.removeMessages(MESSAGE_ADD_DOLL_FAIL_CHECKING);
					mHandler.removeMessages(MESSAGE_ADD_DOLL_FAIL);
					Intent i = new Intent(DollAddingProcess2SCActivity.this, DollAddingProcess3Activity.class);
					i.putExtra("com.solrario.android.extra.ADDING_DOLL_RESULT", true);
					
					// msg.obj is null when no object was attached. An empty JID skips the function
					// lookup.
					String mjid=((String)msg.obj==null?"":(String)msg.obj);
					i.putExtra("com.solrario.android.extra.JID", mjid);
					
					startActivity(i);
					overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
					
					// Fetch the doll's functions from the server
					if(!"".equals(mjid))
						getFunctions(mjid);
					
					finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// Fires two minutes after the register command. With a server connection it means
			// failure; without one the user is told, and either button re-arms the check for
			// another two minutes.
			case MESSAGE_ADD_DOLL_FAIL_CHECKING:
				Log.e("DollSC","over timeout goto MESSAGE_ADD_DOLL_FAIL_CHECKING getting roster");
				mHandler.removeMessages(MESSAGE_ADD_DOLL_FAIL_CHECKING);
				if(SolrarioService.isConnectedToServer())
				{
					mHandler.sendEmptyMessage(MESSAGE_ADD_DOLL_FAIL);
				}
				else
				{
					String title = getString(R.string.common_dialog_disconnected_title);
					String message = getString(R.string.common_dialog_disconnected_desc);
					String left = getString(R.string.common_settings);
					String right = getString(R.string.common_ok);
					mDialog = new SolrarioDialog(DollAddingProcess2SCActivity.this, title, message, left, right) {
						@Override
						public void onLeftButtonClick() {
							dismiss();
							mDialog = null;

							Intent myIntent = new Intent(Settings.ACTION_SETTINGS);
							startActivity(myIntent);

							mHandler.sendEmptyMessageDelayed(MESSAGE_ADD_DOLL_FAIL_CHECKING,CHECKING_DOLL_STATE_TIMEOUT_INTERVAL);
						}

						@Override
						public void onRightButtonClick() {
							dismiss();
							mDialog = null;
							mHandler.sendEmptyMessageDelayed(MESSAGE_ADD_DOLL_FAIL_CHECKING,CHECKING_DOLL_STATE_TIMEOUT_INTERVAL);
						}
					};
					mDialog.setCancelable(false);
					mDialog.show();
				}
				break;
			// Removes queued duplicates so step 3 opens only once.
			case MESSAGE_ADD_DOLL_FAIL:
				mHandler.removeMessages(MESSAGE_ADD_DOLL_FAIL);
				mHandler.removeMessages(MESSAGE_ADD_DOLL_FAIL_CHECKING);

				// A success already seen through the broadcast suppresses the failure screen.
				if(isSucess)
					return true;
				Intent i = new Intent(DollAddingProcess2SCActivity.this, DollAddingProcess3Activity.class);
				i.putExtra("com.solrario.android.extra.ADDING_DOLL_RESULT", false);
				startActivity(i);
				overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);

				finish();
				break;
			}

			return true;
		}
	});

	/**
	 * Keeps the service's Messenger. While it is null, sendActivationInfoToDoll cannot send the
	 * register command and shows the abort dialog instead.
	 */
	private ServiceConnection mSolrarioServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			SolrarioService.ServiceBinder binder = (SolrarioService.ServiceBinder) service;
			mSolrarioMessemger = binder.getMessenger();
		}

		public void onServiceDisconnected(ComponentName className) {
			unbindService(this);
			mSolrarioMessemger = null;
		}
	};
	private Messenger mSolrarioMessemger = null;

	/**
	 * On connect, fills the SSID from the current network and the password saved under that SSID
	 * in APP_SETTINGS. With no SSID, the SSID field takes focus instead.
	 */
	private ServiceConnection mWiFiServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			WiFiService.ServiceBinder binder = (WiFiService.ServiceBinder) service;
			mWiFiService = binder.getService();

			String ssid = WiFiService.getCurrentSsid(getApplicationContext());
			mBSSID = WiFiService.getCurrentBssid(getApplicationContext());

			String pwd = "";
			if (ssid == null || "".equals(ssid)) {
				ssidEditText.requestFocus();
			} else {
				ssidEditText.setText(ssid);

				try
				{
					pwd = Utilities.getStringFromSharedPreferences(getApplicationContext(),"APP_SETTINGS", ssid);
					pwdEditText.setText(pwd);
				}
				catch(Exception e)
				{
					// If reading the saved password throws, an empty password is stored under this
					// SSID.
					Utilities.setValueToSharedPreferences(getApplicationContext(),"APP_SETTINGS", ssid, pwd);
				}

				pwdEditText.requestFocus();
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			unbindService(this);
		}
	};

	/**
	 * The ultrasound chain plays ID, then SSID, then password. Each runnable schedules the next
	 * after its own sequence's tone count × ULTRASONIC_DURATION_MS, so an 11-tone SSID sequence
	 * delays the password by 11 tone slots.
	 */
	private Runnable mPlayIDRunnable = new Runnable() {
		@Override
		public void run() {
			playSound(idAudioTrack, mGenIDSnd);

			mHandler.postDelayed(mPlaySSIDRunnable, mIDFrequency.length * ULTRASONIC_DURATION_MS);
		}
	};

	private Runnable mPlaySSIDRunnable = new Runnable() {
		@Override
		public void run() {
			playSound(ssidAudioTrack, mGenSSIDSnd);

			mHandler.postDelayed(mPlayPWDRunnable, mSSIDFrequency.length * ULTRASONIC_DURATION_MS);
		}
	};

	private Runnable mPlayPWDRunnable = new Runnable() {
		@Override
		public void run() {
			playSound(pwdAudioTrack, mGenPWDSnd);

			// After the sixth password playback, the chain hands over to MESSAGE_CHECK_US instead
			// of looping back to the ID sequence.
			if (CHECKING_US_TIMES <= mUSSendTimes) {
				mHandler.sendEmptyMessageDelayed(MESSAGE_CHECK_US, mPWDFrequency.length * ULTRASONIC_DURATION_MS);
			} else {
				mHandler.postDelayed(mPlayIDRunnable, mPWDFrequency.length * ULTRASONIC_DURATION_MS);
			}
			mUSSendTimes++;
		}
	};

	/**
	 * Reads the TUID extra, binds services, registers the receiver, records the music volume
	 * before startUS changes it, and runs the gSCLib setup calls with this handler.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initView();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Intent i = getIntent();
		mTuid = i.getStringExtra("com.solrario.android.extra.TUID");

		// Flags 0 means the service is not created by this bind. The Messenger arrives only if
		// SolrarioService is already running.
		bindService(new Intent(this, SolrarioService.class), mSolrarioServiceConnection, 0);

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.solrario.android.action.XMPP_DOLL_ACTIVATED");
		filter.addAction("com.solrario.android.action.XMPP_DOLL_STATE");
		filter.addAction("com.solrario.android.action.XMPP_ROSTER");

		// Passing the app's C2D_MESSAGE permission limits delivery to senders that hold it.
		registerReceiver(mXMPPBroadcastReceiver, filter, Manifest.permission.C2D_MESSAGE, null);

		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mOriginalVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);

		G.gSCLib.rtk_sc_init();
		G.gSCLib.TreadMsgHandler = mHandler;
		G.gSCLib.WifiInit(this);
		G.gSCLib.WifiStartScan();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Wi-Fi details are fetched only on devices below Android O, when there is no LocationManager,
	 * or when GPS is on, and then only once location permission is granted. With GPS off on
	 * Android O and later, nothing is bound.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || lm == null || lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			if (checkPermission()) {
				Intent i = new Intent(DollAddingProcess2SCActivity.this, WiFiService.class);
				startService(i);
				bindService(i, mWiFiServiceConnection, 0);
			}
		}
	}

	/**
	 * The unbind is wrapped because the WiFiService connection is bound only when onResume's
	 * checks passed, and unbinding an unbound connection throws.
	 */
	@Override
	protected void onPause() {
		try {
			unbindService(mWiFiServiceConnection);
			mWiFiService = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onPause();
	}

	/**
	 * Stops further tone playback when the activity leaves the screen. UDP threads and queued
	 * stage messages keep running.
	 */
	@Override
	protected void onStop() {
		mHandler.removeMessages(MESSAGE_CHECK_US);
		mHandler.removeCallbacks(mPlayIDRunnable);
		mHandler.removeCallbacks(mPlaySSIDRunnable);
		mHandler.removeCallbacks(mPlayPWDRunnable);

		super.onStop();
	}

	/**
	 * Putting LEAVED in the counter and clearing the flags lets worker threads end without posting
	 * a failure. Queued stage messages are then dropped before SolrarioService is unbound.
	 */
	@Override
	protected void onDestroy() {
		mUDPTimeoutCounter = LEAVED;
		isInActivation = false;
		isStartingSC = false;
		G.gSCLib.rtk_sc_exit();

		unregisterReceiver(mXMPPBroadcastReceiver);

		mHandler.removeMessages(MESSAGE_ADD_DOLL_START);
		mHandler.removeMessages(MESSAGE_ADD_DOLL_FAIL);
		mHandler.removeMessages(MESSAGE_ADD_DOLL_FAIL_CHECKING);
		mHandler.removeMessages(MESSAGE_CHECK_MD_STATUS);
		

		if (mSolrarioServiceConnection != null) {
			unbindService(mSolrarioServiceConnection);
			mSolrarioServiceConnection = null;
			mSolrarioMessemger = null;
		}

		super.onDestroy();
	}

	/**
	 * Checks only the first permission, and only on Android O and later. A grant binds
	 * WiFiService; a denial records denied_location so that checkPermission explains next time.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// askPermission
		if (permissions.length > 0 && grantResults.length > 0 && "android.permission.ACCESS_COARSE_LOCATION".equals(permissions[0]) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Intent i = new Intent(DollAddingProcess2SCActivity.this, WiFiService.class);
				startService(i);
				bindService(i, mWiFiServiceConnection, 0);
			} else {
				boolean isLocationDenied = false;
				try
				{
					isLocationDenied = Utilities.getBooleanFromSharedPreferences(getApplicationContext(),"APP_SETTINGS", "denied_location");
				}
				catch (Exception e) {
					e.printStackTrace();
				}

				if (!isLocationDenied) {
					Utilities.setValueToSharedPreferences(getApplicationContext(),"APP_SETTINGS", "denied_location", true);
				}
			}
		}
	}

	/**
	 * Back does not leave directly; it asks for confirmation through the same dialog as the left
	 * button.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			showExitDialog();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Next stays disabled until the SSID field has at least one character. The password may stay
	 * empty.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		if (ssidEditText.getText().toString().length() > 0) {
			btnRight.setEnabled(true);
		} else {
			btnRight.setEnabled(false);
		}
	}

	/**
	 * Next opens a confirmation dialog showing the SSID and the password, or the open-network
	 * label when the password is empty.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.simple_config:
			if (checkboxSC.isChecked()) {
				checkboxSC.setChecked(false);
				scText.setTextColor(getApplicationContext().getResources().getColor(R.color.md_gray));
			} else {
				checkboxSC.setChecked(true);
				scText.setTextColor(getApplicationContext().getResources().getColor(R.color.md_darkgray));
			}
			break;
		case R.id.left:
			showExitDialog();
			break;
		case R.id.right:
			isSelected = true;
			String msg = String.format(getString(R.string.doll_adding_dialog_confirm_wifi_setting_desc),
					ssidEditText.getText().toString(),
					"".equals(pwdEditText.getText().toString()) ? getString(R.string.doll_adding_process_wifi_password_open)
							: pwdEditText.getText().toString());
			
			mDialog = new SolrarioDialog(DollAddingProcess2SCActivity.this, 2,
					getString(R.string.doll_adding_dialog_confirm_wifi_setting_title), msg) {
				@Override
				public void onLeftButtonClick() {
					dismiss();
					mDialog = null;
				}

				@Override
				public void onRightButtonClick() {
					dismiss();
					mDialog = null;
					// Confirming clears the static success flag from any earlier attempt, starts
					// the process, and saves the password under the SSID key for next time.
					isSucess=false;
					mHandler.sendEmptyMessage(MESSAGE_ADD_DOLL_START);
					Utilities.setValueToSharedPreferences(getApplicationContext(),"APP_SETTINGS",
							ssidEditText.getText().toString(),pwdEditText.getText().toString());

				}
			};
			mDialog.setCancelable(false);
			mDialog.show();
			break;
		}
	}

	/**
	 * Inflates the step-2 content into top_layout of the shared adding layout. The SSID and
	 * password fields are only looked up after that inflation.
	 */
	private void initView() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Utilities.initLanguage(getApplicationContext(), metrics);

		setContentView(R.layout.doll_adding_activity);

		topLayout = (LinearLayout) findViewById(R.id.top_layout);
		steps = (ImageView) findViewById(R.id.steps);
		btnLeft = (Button) findViewById(R.id.left);
		btnRight = (Button) findViewById(R.id.right);
		line = findViewById(R.id.middle_line);
		progress = (ProgressView) findViewById(R.id.progress);

		steps.setImageResource(R.drawable.stp2);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.doll_adding_process2, topLayout);

		TextView title = (TextView) view.findViewById(R.id.title);
		title.setText(R.string.doll_adding_process_wifi_setting_title_text);

		TextView desc = (TextView) view.findViewById(R.id.desc);
		desc.setText(R.string.doll_adding_process_wifi_setting_title_desc);

		View scLayout = view.findViewById(R.id.simple_config);
		scLayout.setOnClickListener(this);

		checkboxSC = (InertCheckBox) view.findViewById(R.id.checkbox);
		checkboxSC.setChecked(false);

		scText = (TextView) view.findViewById(R.id.sc);

		btnRight.setText(R.string.common_next);
		btnLeft.setEnabled(true);
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(this);
		btnRight.setOnClickListener(this);

		line.setVisibility(View.VISIBLE);

		ssidEditText = (EditText) topLayout.findViewById(R.id.ssid);
		ssidEditText.setFocusable(true);
		ssidEditText.addTextChangedListener(this);
		pwdEditText = (EditText) topLayout.findViewById(R.id.wifi_password);
		pwdEditText.setFocusable(true);
	}

	/**
	 * Locking disables Next and both text fields while the doll is being added.
	 */
	private void lockAllViews(boolean lock) {
		btnRight.setEnabled(!lock);
		ssidEditText.setEnabled(!lock);
		pwdEditText.setEnabled(!lock);
	}

	/**
	 * Confirming abort undoes the process in order: the doll connection and recovery state on
	 * WiFiService, then tone playback and volume, then the UDP loop flags and rtk_sc_stop, and
	 * finally finishes the activity.
	 */
	private void showExitDialog() {
		mDialog = new SolrarioDialog(DollAddingProcess2SCActivity.this, getString(R.string.doll_adding_dialog_confirm_abort_title_text),
				getString(R.string.doll_adding_dialog_confirm_abort_text), getString(R.string.common_cancel),
				getString(R.string.doll_adding_dialog_confirm_abort_button)) {
			@Override
			public void onLeftButtonClick() {
				dismiss();
				mDialog = null;
			}

			@Override
			public void onRightButtonClick() {
				if (mWiFiService != null) {
					mWiFiService.removeDollConnection();
					mWiFiService.setRecoveryState();
				}

				mHandler.removeMessages(MESSAGE_CHECK_US);
				mHandler.removeCallbacks(mPlayIDRunnable);
				mHandler.removeCallbacks(mPlaySSIDRunnable);
				mHandler.removeCallbacks(mPlayPWDRunnable);

				AudioManager amBack = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				amBack.setStreamVolume(AudioManager.STREAM_MUSIC, mOriginalVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

				dismiss();
				mDialog = null;

				isStartingSC = false;
				isInActivation = false;
				// 关闭
				G.gSCLib.rtk_sc_stop();
				
				finish();
				overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
			}
		};
		mDialog.setCancelable(false);
		mDialog.show();
	}

	private void sendActivationInfoToDoll() {
		// Cleared first, so sending again does not leave two failure checks queued.
		mHandler.removeMessages(MESSAGE_ADD_DOLL_FAIL_CHECKING);
		if (mSolrarioMessemger != null) {
			progress.setHintText(getString(R.string.doll_adding_hint_send_wifi));
			progress.setVisibility(View.VISIBLE);
			lockAllViews(true);

			Message msg = new Message();
			Bundle data = new Bundle();
			String encMode = String.valueOf(mSecureType);
			String wifiPwd=pwdEditText.getText().toString();
			//强制使用大写密码
			if(3==mSecureType)
			{
				// Only passwords of exactly 10 or 26 characters are uppercased, e.g. abcdef0123
				// becomes ABCDEF0123; other lengths are sent as typed.
				int paswordLen=wifiPwd.length();
				if(10==paswordLen || 26==paswordLen)
					wifiPwd=wifiPwd.toUpperCase();
			}
			
			Log.e("DollSC","set to doll password length="+wifiPwd.length());
			
			// The command is split by '#': registertoy, the SSID and the password each followed by
			// :!:!, the mode followed by :0:0, then D.SERVER_IP, the account and mTuid. For
			// example, SSID home, password pw1 and mode 0 start as
			// registertoy#home:!:!#pw1:!:!#0:0:0#.
			data.putString("cmd", "registertoy#"
					+ ssidEditText.getText().toString() + ":!:!#" + wifiPwd + ":!:!#" + encMode
					+ ":0:0#" + D.SERVER_IP + "#"
					+ AccountService.getAccount(getApplicationContext()) + "#" + mTuid);
			msg.what = D.MESSAGE_CLIENT_SEND_REGISTERTOY;
			msg.setData(data);
			try {
				mSolrarioMessemger.send(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Queues the server-connection check two minutes after the send.
			mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_ADD_DOLL_FAIL_CHECKING), CHECKING_DOLL_STATE_TIMEOUT_INTERVAL);
		} else {
			// Without the service Messenger, the dialog's only working button abandons the
			// process; the other button does nothing.
			mDialog = new SolrarioDialog(DollAddingProcess2SCActivity.this, 3,
					getString(R.string.doll_adding_dialog_confirm_abort_title_text),
					getString(R.string.doll_adding_dialog_confirm_abort_desc)) {
				@Override
				public void onLeftButtonClick() {
					if (mWiFiService != null) {
						mWiFiService.removeDollConnection();
						mWiFiService.setRecoveryState();
					}

					dismiss();
					mDialog = null;

					finish();
					overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
				}

				@Override
				public void onRightButtonClick() {

				}
			};
			mDialog.setCancelable(false);
			mDialog.show();
		}
	}

	/**
	 * Raises the music stream to its maximum and builds all three sequences on a background
	 * thread. It then posts the first runnable to the handler, so playback always starts with the
	 * ID sequence.
	 */
	private void startUS() {
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int maxvolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, maxvolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

		new Thread() {
			public void run() {
				genIDFrequency();
				genSSIDFrequency();
				genPWDFrequency();

				mHandler.post(mPlayIDRunnable);
			}
		}.start();
	}

	/**
	 * Encodes the account as a tone sequence with type JID_OWNER. The digits are a 3-digit
	 * zero-padded country code followed by the phone number, passed through
	 * Utilities.scrambleAData and laid out like the SSID sequence.
	 */
	private void genIDFrequency() {
		String countryCode = String.format(Locale.getDefault(), "%03d",
				Integer.valueOf(AccountService.getCountryCode(getApplicationContext())));
		String phone = AccountService.getPhone(getApplicationContext());
		
		// Drops one leading 0, then prefixes 0 to an even-length number. Three country digits plus
		// an odd-length phone give an even digit count for hexStringToByteArray; e.g. 086 and
		// 12345678 become 086012345678.
		if("0".equals(phone.subSequence(0, 1)))
		{
			phone = phone.substring(1);
		}
		
		if ((phone.length() % 2) == 0) {
			phone = "0" + phone;
		}

		String accountAllData = countryCode + phone;
		String accountAllDataScrambled = Utilities.scrambleAData(accountAllData);
		byte[] data = Utilities.hexStringToByteArray(accountAllDataScrambled);

		int counter_same_two_continuous_byte = 0;
		// length is the index of the last hex digit. The loop counts adjacent equal pairs, and
		// each pair needs one gap tone.
		int length = accountAllDataScrambled.length() - 1;

		for (int i = 0; i < length; ++i) {
			if (accountAllDataScrambled.charAt(i) == accountAllDataScrambled.charAt(i + 1)) {
				counter_same_two_continuous_byte++;
			}
		}

		boolean same_user_jid = false;
		// Converts a hex character to its digit. Characters 0 to 9 just subtract '0'; A to F give
		// 17 to 22 that way and are recomputed as 10 to 15.
		int server_code_int = accountAllDataScrambled.charAt(0) - '0';
		if (10 < server_code_int) { // Hex code
			server_code_int = accountAllDataScrambled.charAt(0) - 'A' + 10;
		}
		// If the first digit equals the type code, it would follow an identical type tone, so a
		// gap slot is reserved.
		if (server_code_int == ULTRASONIC_DATA_TYPE_JID_OWNER) {
			same_user_jid = true;
			++counter_same_two_continuous_byte;
		}

		byte[] real_crc = new byte[1];
		// The CRC input is the type byte followed by the data bytes, and the CRC is sent as two
		// hex digits.
		byte[] data_for_crc = new byte[1 + data.length];

		int idx = 0;
		data_for_crc[idx] = (byte) (ULTRASONIC_DATA_TYPE_JID_OWNER & 0xFF);
		idx++;

		for (int i = 1; i <= data.length; i++) {
			data_for_crc[idx] = data[i - 1];
			idx++;
		}
		real_crc[0] = (byte) (Utilities.genCRC8(data_for_crc));
		String crc_str = Utilities.byteArrayToHex(real_crc);

		boolean same_crc_first_byte = false;
		// If the last data digit equals the first CRC digit, a gap goes between them.
		if (accountAllDataScrambled.charAt(length) == crc_str.charAt(0)) {
			same_crc_first_byte = true;
			++counter_same_two_continuous_byte;
		}

		boolean same_two_crc_byte = false;
		// Two equal CRC digits also get a gap between them.
		if (crc_str.charAt(0) == crc_str.charAt(1)) {
			same_two_crc_byte = true;
			++counter_same_two_continuous_byte;
		}

		// One slot per hex digit, plus 4 header tones, 2 CRC tones, 1 END tone and one slot per
		// gap counted above.
		mIDFrequency = new double[accountAllDataScrambled.length() + 4 + 2 + 1 + counter_same_two_continuous_byte];
		int position = 0;
		// 固定 4 byte header
		mIDFrequency[position++] = ULTRASONIC_FREQUENCY[ULTRASONIC_DATA_END]; // [0]
		// The header is END, START, the index-0 tone and the type tone, in that order.
		mIDFrequency[position++] = ULTRASONIC_FREQUENCY[ULTRASONIC_DATA_START];
		mIDFrequency[position++] = ULTRASONIC_FREQUENCY[0];
		mIDFrequency[position++] = ULTRASONIC_FREQUENCY[ULTRASONIC_DATA_TYPE_JID_OWNER]; // [3]

		if (same_user_jid) {
			mIDFrequency[position++] = ULTRASONIC_FREQUENCY[ULTRASONIC_DATA_GAP];
		}

		// Assign trailer data code and insert gaps
		for (int i = 0; i < length; ++i) {
			// position advances only when a gap is inserted, and the loop index supplies the digit
			// offset. Each digit goes to position + i, with any gap right after it.
			server_code_int = accountAllDataScrambled.charAt(i) - '0';
			if (10 < server_code_int) { // Hex code
				server_code_int = accountAllDataScrambled.charAt(i) - 'A' + 10;
			}
			mIDFrequency[position + i] = ULTRASONIC_FREQUENCY[server_code_int];
			if (accountAllDataScrambled.charAt(i) == accountAllDataScrambled.charAt(i + 1)) {
				mIDFrequency[position + i + 1] = ULTRASONIC_FREQUENCY[ULTRASONIC_DATA_GAP];
				position++;
			}
		}
		// After the loop, position + length is the slot for the last digit, which has no following
		// digit to compare with.
		position = position + length;

		if (10 < (server_code_int = accountAllDataScrambled.charAt(length) - '0')) { // Hex code
			server_code_int = accountAllDataScrambled.charAt(length) - 'A' + 10;
		}
		mIDFrequency[position] = ULTRASONIC_FREQUENCY[server_code_int];

		// position is now the last data slot. The CRC digits, any gaps and END follow at position
		// + 1, + 2 and + 3.
		if (same_crc_first_byte) {
			mIDFrequency[position + 1] = ULTRASONIC_FREQUENCY[ULTRASONIC_DATA_GAP];
			position++;
		}

		// Send CRC byte & gap

		server_code_int = crc_str.charAt(0) - '0';
		if (10 < server_code_int) { // Hex code
			server_code_int = crc_str.charAt(0) - 'A' + 10;
		}
		mIDFrequency[position + 1] = ULTRASONIC_FREQUENCY[server_code_int];

		if (same_two_crc_byte) {
			mIDFrequency[position + 2] = ULTRASONIC_FREQUENCY[ULTRASONIC_DATA_GAP];
			position++;
		}

		server_code_int = crc_str.charAt(1) - '0';
		if (10 < server_code_int) { // Hex code
			server_code_int = crc_str.charAt(1) - 'A' + 10;
		}
		mIDFrequency[position + 2] = ULTRASONIC_FREQUENCY[server_code_int];

		mIDFrequency[position + 3] = ULTRASONIC_FREQUENCY[ULTRASONIC_DATA_END];

		mGenIDSnd = genTone(mIDFrequency);
	}

	/**
	 * Builds the SSID frame. For SSID ab, the hex is 6162 and length is 3, with no equal pairs and
	 * a first digit other than 3. If the CRC digits differ and the first is not 2, the frame has
	 * 11 slots: header 0 to 3, digits 6, 1, 6 at 4 to 6, digit 2 at 7, CRC at 8 and 9, END at 10.
	 */
	private void genSSIDFrequency() {
		byte[] ssid = ssidEditText.getText().toString().getBytes();
		String strSSID=Utilities.byteArrayToHex(ssid);

		int counter_same_two_continuous_byte = 0;
		int length = strSSID.length() - 1;

		for (int i = 0; i < length; ++i) {
			if (strSSID.charAt(i) == strSSID.charAt(i + 1)) {
				counter_same_two_continuous_byte++;
			}
		}

		boolean data_is_ssid_type = false;
		int server_code_int = strSSID.charAt(0) - '0';
		if (10 < server_code_int) { // Hex code
			server_code_int = strSSID.charAt(0) - 'A' + 10;
		}
		// The SSID type is 3, so an SSID starting with any byte from 0x30 to 0x3F (e.g. a digit)
		// needs a gap after the type tone.
		if (server_code_int == ULTRASONIC_DATA_TYPE_WIFI_SSID) {
			data_is_ssid_type = true;
			++counter_same_two_continuous_byte;
		}

		byte[] real_crc = new byte[1];
		byte[] data_for_crc = new byte[1 + ssid.length];

		int idx = 0;
		data_for_crc[idx] = (byte) (ULTRASONIC_DATA_TYPE_WIFI_SSID & 0xFF);
		idx++;

		for (int i = 1; i <= ssid.length; i++) {
			data_for_crc[idx] = ssid[i - 1];
			idx++;
		}

		real_crc[0] = (byte) (Utilities.genCRC8(data_for_crc));
		String crc_str = Utilities.byteArrayToHex(real_crc);

		boolean same_crc_first_byte = false;
		if (strSSID.charAt(length) == crc_str.charAt(0)) {
			same_crc_first_byte = true;
			++counter_same_two_continuous_byte;
		}

		boolean same_two_crc_byte = false;
		if (crc_str.charAt(0) == crc_str.charAt(1)) {
			same_two_crc_byte = true;
			++counter_same_two_continuous_byte;
		}

		mSSIDFrequency = new double[strSSID.length() + 4 + 2 + 1 + counter_same_two_continuous_byte];

		int position = 0;
		// 固定 4 byte header
		mSSIDFrequency[position++] = ULTRASONIC_FREQUENCY[ULTRASONIC_DATA_END]; // [0]
		mSSIDFrequency[position++] = ULTRASONIC_FREQUENCY[ULTRASONIC_DATA_START];
		mSSIDFrequency[position++] = ULTRASONIC_FREQUENCY[0];
		mSSIDFrequency[position++] = ULTRASONIC_FREQUENCY[ULTRASONIC_DATA_TYPE_WIFI_SSID]; // [3]

		if (data_is_ssid_type) {
			mSSIDFrequency[position++] = ULTRASONIC_FREQUENCY[ULTRASONIC_DATA_GAP];
		}

		// Assign trailer data code and insert gaps
		for (int i = 0; i < length; ++i) {
			server_code_int = strSSID.charAt(i) - '0';
			if (10 < server_code_int) { // Hex code
				server_code_int = strSSID.charAt(i) - 'A' + 10;
			}
			mSSIDFrequency[position + i] = ULTRASONIC_FREQUENCY[server_code_int];
			if (strSSID.charAt(i) == strSSID.charAt(i + 1)) {
				mSSIDFrequency[position + i + 1] = ULTRASONIC_FREQUENCY[ULTRASONIC_DATA_GAP];
				position++;
			}
		}
		position = position + length;

		if (10 < (server_code_int = strSSID.charAt(length) - '0')) { // Hex code
			server_code_int = strSSID.charAt(length) - 'A' + 10;
		}
		mSSIDFrequency[position] = ULTRASONIC_FREQUENCY[server_code_int];

		if (same_crc_first_byte) {
			mSSIDFrequency[position + 1] = ULTRASONIC_FREQUENCY[ULTRASONIC_DATA_GAP];
			position++;
		}

		// Send CRC byte & gap

		server_code_int = crc_str.charAt(0) - '0';
		if (10 < server_code_int) { // Hex code
			server_code_int = crc_str.charAt(0) - 'A' + 10;
		}
		mSSIDFrequency[position + 1] = ULTRASONIC_FREQUENCY[server_code_int];

		if (same_two_crc_byte) {
			mSSIDFrequency[position + 2] = ULTRASONIC_FREQUENCY[ULTRASONIC_DATA_GAP];
			position++;
		}

		server_code_int = crc_str.charAt(1) - '0';
		if (10 < server_code_int) { // Hex code
			server_code_int = crc_str.charAt(1) - 'A' + 10;
		}
		mSSIDFrequency[position + 2] = ULTRASONIC_FREQUENCY[server_code_int];

		mSSIDFrequency[position + 3] = ULTRASONIC_FREQUENCY[ULTRASONIC_DATA_END];

		mGenSSIDSnd = genTone(mSSIDFrequency);
	}

	/**
	 * Uses the same layout as the SSID frame with type 4. When the hex text is empty, length is -1
	 * and only the CRC of the type byte is sent.
	 */
	private void genPWDFrequency() {
		byte[] pwd = pwdEditText.getText().toString().getBytes();
		String strPWD=Utilities.byteArrayToHex(pwd);


		int counter_same_two_continuous_byte = 0;
		int length = strPWD.length() - 1;

		// Each data-dependent step is guarded by 0 < length, so an empty password skips the digit
		// loop, the first-digit check and the last-digit check.
		if(0<length)
		{
			for (int i = 0; i < length; ++i) {
				if (strPWD.charAt(i) == strPWD.charAt(i + 1)) {
					counter_same_two_continuous_byte++;
				}
			}
		}

		boolean data_is_pwd_type = false;
		if(0<length)
		{
			int server_code_int = strPWD.charAt(0) - '0';
			if (10 < server_code_int) { // Hex code
				server_code_int = strPWD.charAt(0) - 'A' + 10;
			}
			if (server_code_int == ULTRASONIC_DATA_TYPE_WIFI_PASSWORD) {
				data_is_pwd_type = true;
				++counter_same_two_continuous_byte;
			}
		}

		byte[] real_crc = new byte[1];
		byte[] data_for_crc = new byte[1 + pwd.length];

		int idx = 0;
		data_for_crc[idx] = (byte) (ULTRASONIC_DATA_TYPE_WIFI_PASSWORD & 0xFF);
		idx++;

		if(0<length)
		{
			for (int i = 1; i <= pwd.length; i++) {
				data_for_crc[idx] = pwd[i - 1];
				idx++;
			}
		}

		real_crc[0] = (byte) (Utilities.genCRC8(data_for_crc));
		String crc_str = Utilities.byteArrayToHex(real_crc);

		boolean same_crc_first_byte = false;
		if(0<length)
		{
			if (strPWD.charAt(length) == crc_str.charAt(0)) {
				same_crc_first_byte = true;
				++counter_same_two_continuous_byte;
			}
		}

		boolean same_two_crc_byte = false;
		if (crc_str.charAt(0) == crc_str.charAt(1)) {
			same_two_crc_byte = true;
			++counter_same_two_continuous_byte;
		}

		mPWDFrequency = new double[strPWD.length() + 4 + 2 + 1 + counter_same_two_continuous_byte];

		int position = 0;
		// 固定 4 byte header
		mPWDFrequency[position++] = ULTRASONIC_FREQUENCY[ULTRASONIC_DATA_END]; // [0]
		mPWDFrequency[position++] = ULTRASONIC_FREQUENCY[ULTRASONIC_DATA_START];
		mPWDFrequency[position++] = ULTRASONIC_FREQUENCY[0];
		mPWDFrequency[position++] = ULTRASONIC_FREQUENCY[ULTRASONIC_DATA_TYPE_WIFI_PASSWORD]; // [3]

		if (data_is_pwd_type) {
			mPWDFrequency[position++] = ULTRASONIC_FREQUENCY[ULTRASONIC_DATA_GAP];
		}

		// Assign trailer data code and insert gaps
		if(0<length)
		{
			for (int i = 0; i < length; ++i) {
				int server_code_int = strPWD.charAt(i) - '0';
				if (10 < server_code_int) { // Hex code
					server_code_int = strPWD.charAt(i) - 'A' + 10;
				}
				mPWDFrequency[position + i] = ULTRASONIC_FREQUENCY[server_code_int];
				if (strPWD.charAt(i) == strPWD.charAt(i + 1)) {
					mPWDFrequency[position + i + 1] = ULTRASONIC_FREQUENCY[ULTRASONIC_DATA_GAP];
					position++;
				}
			}
		}
		// With an empty password, -1 moves position from 4 back to 3. The CRC then lands at 4 and
		// 5 and END at 6 of a 7-slot array, shifted by one when the CRC digits are equal.
		position = position + length;

		// Declared here because the earlier variables of this name were scoped to their blocks.
		int server_code_int;
		if(0<length)
		{
			if (10 < (server_code_int = strPWD.charAt(length) - '0')) { // Hex code
				server_code_int = strPWD.charAt(length) - 'A' + 10;
			}
			mPWDFrequency[position] = ULTRASONIC_FREQUENCY[server_code_int];

			if (same_crc_first_byte) {
				mPWDFrequency[position + 1] = ULTRASONIC_FREQUENCY[ULTRASONIC_DATA_GAP];
				position++;
			}
		}

		// Send CRC byte & gap

		server_code_int = crc_str.charAt(0) - '0';
		if (10 < server_code_int) { // Hex code
			server_code_int = crc_str.charAt(0) - 'A' + 10;
		}
		mPWDFrequency[position + 1] = ULTRASONIC_FREQUENCY[server_code_int];

		if (same_two_crc_byte) {
			mPWDFrequency[position + 2] = ULTRASONIC_FREQUENCY[ULTRASONIC_DATA_GAP];
			position++;
		}

		server_code_int = crc_str.charAt(1) - '0';
		if (10 < server_code_int) { // Hex code
			server_code_int = crc_str.charAt(1) - 'A' + 10;
		}
		mPWDFrequency[position + 2] = ULTRASONIC_FREQUENCY[server_code_int];

		mPWDFrequency[position + 3] = ULTRASONIC_FREQUENCY[ULTRASONIC_DATA_END];

		mGenPWDSnd = genTone(mPWDFrequency);
	}

	/**
	 * Renders each frequency as ULTRASONIC_NUMBER_SAMPLES samples with a fade-in over the first
	 * fifth and a fade-out over the last fifth. The samples are then packed as 16-bit
	 * little-endian PCM, two bytes each; an empty sequence returns null.
	 */
	private byte[] genTone(double hzFreq[]){
		if(hzFreq.length <= 0){
			return null;
		}

		// fill out the array according to # freq
		double sample[] = new double[ULTRASONIC_NUMBER_SAMPLES * hzFreq.length];

		// fill out the array
		int offset = 0;
		for (double freqHz : hzFreq){
			int freqHzInt = Double.valueOf(freqHz).intValue();
			for ( int i = 0 ; i < ULTRASONIC_NUMBER_SAMPLES ; ++i )
			{
				// The phase of sample i is 2π·i·f/44100. The frequency is cut to an int first,
				// which changes nothing for the whole-hertz table values.
				double raw = Math.sin(2 * Math.PI * i / ((double) ULTRASONIC_SAMPLE_RATE/freqHzInt));
				// Ramp length is NUMBER_SAMPLES/5 in integer division, about 529 samples; e.g.
				// sample 264 of a tone is scaled by about one half.
				if(i < ULTRASONIC_NUMBER_SAMPLES/5){
					// sin_raw * [0.0, 1.0]
					sample[offset + i] =  raw * i / (ULTRASONIC_NUMBER_SAMPLES/5);
				} else if(i > ULTRASONIC_NUMBER_SAMPLES - ULTRASONIC_NUMBER_SAMPLES/5) {
					// sin_raw * [1.0, 0.0]
					sample[offset + i] = raw * (ULTRASONIC_NUMBER_SAMPLES - i) / (ULTRASONIC_NUMBER_SAMPLES/5);
				} else {
					sample[offset + i] = raw;
				}
			}
			offset += ULTRASONIC_NUMBER_SAMPLES;
		}

		// convert to 16 bit pcm sound array
		// assumes the sample buffer is normalized.
		byte[] generatedSnd = new byte[2*sample.length];
		int idx = 0;

		for (double dVal : sample) {
			// scale to maximum amplitude
			short val = (short) ((dVal * 32767));
			// in 16 bit wav PCM, first byte is the low order byte
			generatedSnd[idx++] = (byte) (val & 0xFF);
			// Masking and then shifting gives the high byte; e.g. -1 (0xFFFF) yields the bytes
			// 0xFF, 0xFF.
			generatedSnd[idx++] = (byte) ((val & 0xFF00) >>> 8);
		}
		return generatedSnd;
	}

	/**
	 * The parameter holds a copy of the field's reference, so assigning a new track to it would
	 * not update the field. The identity of the buffer chooses which field receives the new track.
	 */
	private void playSound(AudioTrack audioTrack, byte[] generatedSnd){
		if (audioTrack != null) {
			audioTrack.release();
		}

		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, ULTRASONIC_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, generatedSnd.length, AudioTrack.MODE_STATIC);
		if (generatedSnd == mGenIDSnd) {
			idAudioTrack = audioTrack;
		} else if (generatedSnd == mGenSSIDSnd) {
			ssidAudioTrack = audioTrack;
		} else if (generatedSnd == mGenPWDSnd) {
			pwdAudioTrack = audioTrack;
		}

		// A static-mode track needs the whole buffer written before play. play is skipped if the
		// track failed to initialise.
		audioTrack.write(generatedSnd, 0, generatedSnd.length);

		if (AudioTrack.STATE_INITIALIZED == audioTrack.getState()) {
			audioTrack.play();
		}
	}

	/**
	 * Although onCreate registers three actions, only XMPP_DOLL_ACTIVATED is acted on. It cancels
	 * every pending stage and both UDP loops, and sets isSucess so any later failure message is
	 * ignored.
	 */
	private class XMPPBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			String action = intent.getAction();
			Bundle bundle = intent.getExtras();

			if("com.solrario.android.action.XMPP_DOLL_ACTIVATED".equals(action))
			{
				mHandler.removeMessages(MESSAGE_CHECK_SC);
				mHandler.removeMessages(MESSAGE_ADD_DOLL_FAIL);
				mHandler.removeMessages(MESSAGE_ADD_DOLL_FAIL_CHECKING);
				mHandler.removeCallbacks(mPlayIDRunnable);
				mHandler.removeCallbacks(mPlaySSIDRunnable);
				mHandler.removeCallbacks(mPlayPWDRunnable);
				
				isStartingSC = false;
				isInActivation=false;
				
				isSucess = true;
				// The JID defaults to an empty string, which makes the success handler skip the
				// function lookup.
				String jid = bundle.getString("com.solrario.android.extra.JID", "");
				
				mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_ADD_DOLL_SUCCESSFULLY,jid));
			}
		}
	}

	/**
	 * Runs an HTTP lookup on a background thread using only the application context, so it can
	 * complete after this activity has finished.
	 */
	private void getFunctions(String mjid) {

		new Thread() {
			public void run() {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("type", "getToyFunctionsByJid"));
				nameValuePairs.add(new BasicNameValuePair("secret", "YOUR_API_SECRET"));
				nameValuePairs.add(new BasicNameValuePair("jid", mjid));

				String result = Utilities.requestHttp(D.SERVICE_URL, nameValuePairs);
				if (result != null) {
					try {
						JSONObject jo = new JSONObject(result);
						// Only result code 0 is processed. Any other code, a null response or a
						// JSON error leaves the local database unchanged.
						int resultCode = jo.getInt("result");
						if (resultCode == 0) {
							JSONArray ja = jo.getJSONArray("functions");
							if (ja.length() > 0) {
								String jid = ((JSONObject) ja.get(0)).getString("jid");

								// Only the first returned entry is examined, and it must belong to
								// the JID that was asked for.
								if (!mjid.equals(jid)) {
									// We don't care it, we asked only one doll which is mjid
									return;
								}

								String functions = ((JSONObject) ja.get(0)).getString("functions");
								// For a functions string containing 001, a DollGroup named after
								// the JID (members: the JID and the account, comma-separated) and
								// a toy ChatRoom are created unless they already exist.
								if (functions != null && functions.contains("001")) {
									// Create a DollGroup for the doll
									DollGroup dg = SolrarioService.getDB(getApplicationContext()).getDollGroupByName(jid);
									if (dg == null) {
										dg = new DollGroup(jid, jid + "," + AccountService.getAccount(getApplicationContext()), 0);
										SolrarioService.getDB(getApplicationContext()).createDollGroup(dg);
									}

									ChatRoom cr = SolrarioService.getDB(getApplicationContext()).getChatRoomsByDollGroup(jid);
									if (cr == null) {
										cr = new ChatRoom(jid, "toy");
										SolrarioService.getDB(getApplicationContext()).createChatRoomForDollGroup(cr);
									}
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	/**
	 * The request separates the doll IP, D.SERVER_IP, the account and mTuid with *#_W# markers,
	 * and it goes directly to mIP on ACTIVATION_PORT.
	 */
	private void sendActivationRequest(DatagramSocket mSocket) throws IOException {

		String data="setregistertoy#"+mIP+"#*#_W#"+D.SERVER_IP+"#*#_W#"+ AccountService.getAccount(getApplicationContext()) + "#*#_W#" + mTuid;
		byte[] buf = data.getBytes();
		DatagramPacket packet;

		packet = new DatagramPacket(buf, buf.length, InetAddress.getByName(mIP), ACTIVATION_PORT);
		mSocket.send(packet);
	}

	/**
	 * Asks the doll at mIP for its registration status. The third '#' field of the reply holds the
	 * status code.
	 */
	private void sendStatusRequest(DatagramSocket mSocket) throws IOException {
		String data="getregistertoy#"+mIP;
		byte[] buf = data.getBytes();
		DatagramPacket packet;

		packet = new DatagramPacket(buf, buf.length, InetAddress.getByName(mIP), ACTIVATION_PORT);
		mSocket.send(packet);
	}

	/**
	 * Returns true when coarse location is granted or the device is older than Android O.
	 * Otherwise it requests the permission, or shows a dialog after a recorded denial, and returns
	 * false so that binding waits for onRequestPermissionsResult or a later onResume.
	 */
	private boolean checkPermission() {
		if (ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			
			
			boolean isLocationDenied = false;
			try
			{
				isLocationDenied = Utilities.getBooleanFromSharedPreferences(getApplicationContext(),"APP_SETTINGS", "denied_location");
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			if (isLocationDenied) {
				// After a recorded denial, a false rationale result means the system prompt will
				// not appear again. The dialog's settings button opens the app's details page, and
				// cancel leaves this step.
				if (!shouldShowRequestPermissionRationale("android.permission.ACCESS_COARSE_LOCATION")) {
					// denied permanently && no rationale
					mDialog = new SolrarioDialog(DollAddingProcess2SCActivity.this, "",
							getString(R.string.doll_adding_dialog_setting_wifi_location_permission_denied),
							getString(R.string.common_settings), getString(R.string.common_cancel)) {
						@Override
						public void onLeftButtonClick() {
							dismiss();
							mDialog = null;

							Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							Uri uri = Uri.fromParts("package", getPackageName(), null);
							intent.setData(uri);
							startActivity(intent);
							overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
						}

						@Override
						public void onRightButtonClick() {
							dismiss();
							mDialog = null;

							finish();
							overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
						}
					};
					mDialog.setCancelable(false);
					mDialog.show();
				}
				else
				{
					// denied in one but not for all
					mDialog = new SolrarioDialog(DollAddingProcess2SCActivity.this, "",
							getString(R.string.doll_adding_dialog_setting_wifi_location_permission_request),
							getString(R.string.common_settings), getString(R.string.common_cancel)) {
						// This dialog's settings button asks for the permission again through the
						// system prompt; it does not open settings.
						@Override
						public void onLeftButtonClick() {
							dismiss();
							mDialog = null;
							ActivityCompat.requestPermissions(DollAddingProcess2SCActivity.this, new String[] { "android.permission.ACCESS_COARSE_LOCATION" }, 0);
						}

						@Override
						public void onRightButtonClick() {
							dismiss();
							mDialog = null;
							
							finish();
							overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
						}
					};
					mDialog.setCancelable(false);
					mDialog.show();
				}
			}
			else {
				// With no recorded denial, the system prompt is shown directly; its answer arrives
				// in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[] { "android.permission.ACCESS_COARSE_LOCATION" }, 0);
			}

			// Returns false in every not-granted case, so the caller does not bind WiFiService
			// yet.
			return false;
		}

		return true;
	}
	
	/**
	 * Sets SCLibrary's static timing and waits for a Wi-Fi IP. It then passes PIN, BSSID, SSID,
	 * password and IP to G.gSCLib in that order before building the profile and starting.
	 */
	private void startSC()
	{
		// Allows 120 s of sending with one profile round, a 50 ms profile interval and one copy of
		// each packet. The 0 ms packet interval may be raised per device later.
		SCLibrary.TotalConfigTimeMs = 120000;
		SCLibrary.OldModeConfigTimeMs = 120000;

		SCLibrary.ProfileSendRounds = 1;
		SCLibrary.ProfileSendTimeIntervalMs = 50;
		SCLibrary.PacketSendTimeIntervalMs = 0;
		SCLibrary.EachPacketSendCounts = 1;
		
		int wifiIP = G.gSCLib.WifiGetIpInt();

		// Polls up to 10 times, 100 ms apart, while the IP reads 0, about one second at most. A
		// still-zero IP is passed on as it is.
		int counter = 10;
		while (true) {
			if (counter <= 0) {
				break;
			}
			if (wifiIP == 0) {
				wifiIP = G.gSCLib.WifiGetIpInt();
			} else {
				break;
			}
			counter--;

			// sleep 100ms
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		Log.e("DollSC", "wifiIP=" + wifiIP);

		// 重置SDK状态
		G.gSCLib.rtk_sc_reset();
		// 设置PIN码
		G.gSCLib.rtk_sc_set_pin(SIMPLE_CONFIG_PIN);
		G.gSCLib.rtk_sc_set_bssid(mBSSID);
		// 设置路由器SSID
		G.gSCLib.rtk_sc_set_ssid(ssidEditText.getText().toString());
		// 设置路由器密码 如果路由器为不加密模式，设置为""
		G.gSCLib.rtk_sc_set_password(pwdEditText.getText().toString());
		// 设置IP
		G.gSCLib.rtk_sc_set_ip(wifiIP);

		// 生成Profile
		G.gSCLib.rtk_sc_build_profile();

		// Applied after the profile is built and before rtk_sc_start, so it overrides the 0 ms
		// packet interval set above.
		handleSCException();
		// 开启配置
		G.gSCLib.rtk_sc_start();

		Log.e("DollSC", "BSSID=" + mBSSID + " SSID=" + ssidEditText.getText().toString());
	}
	
	/**
	 * Raises the packet interval to 10 ms or 5 ms for a few specific manufacturer and model
	 * strings; every other device keeps 0 ms. Manufacturers match ignoring case, while models
	 * match either exactly or by substring.
	 */
	private void handleSCException()
	{
		Log.e("DollSC", "Build.MANUFACTURER="+Build.MANUFACTURER+", Build.MODEL="+Build.MODEL);
		if(Build.MANUFACTURER.equalsIgnoreCase("Samsung"))
		{
			if(Build.MODEL.equalsIgnoreCase("G9008"))
			{
				SCLibrary.PacketSendTimeIntervalMs = 10;
			}
			else if(Build.MODEL.contains("SM-G9208"))
			{
				SCLibrary.PacketSendTimeIntervalMs = 10;
			}
			else if(Build.MODEL.contains("N900"))
			{
				SCLibrary.PacketSendTimeIntervalMs = 5;
			}
			else if(Build.MODEL.contains("SM-N910U"))
			{
				SCLibrary.PacketSendTimeIntervalMs = 5;
			}
		}
		else if(Build.MANUFACTURER.equalsIgnoreCase("Xiaomi"))
		{
			if(Build.MODEL.equalsIgnoreCase("MI 4W"))
			{
				SCLibrary.PacketSendTimeIntervalMs = 5;
			}
		}
		else if(Build.MANUFACTURER.equalsIgnoreCase("Sony"))
		{
			if(Build.MODEL.indexOf("Xperia")>0)
			{
				SCLibrary.PacketSendTimeIntervalMs = 5;
			}
		}
	}
}
