/*
 * Runs the microphone-to-MP3 recorder as a bound service and passes its status messages on to
 * registered listeners. onCreate builds a RecMicToMp3 that writes recorder.mp3 under external
 * storage at 8000, and gives it the service's Handler. Status and error codes that reach that
 * Handler show a toast for errors and are then sent to every listener in the static list. Clients
 * reach the instance through ServiceBinder. Path, name, sample rate and start are refused while a
 * recording is running.
 */
package com.solrario.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.solrario.android.utility.Log;
import com.solrario.android.utility.RecMicToMp3;

import java.util.ArrayList;

public class MP3RecordingService extends Service {
	private final String TAG = "MP3RecordingService";

	/**
	 * Codes carried in Message.what: non-negative values are recorder states, negative values are
	 * errors, and ERROR_UNKNOWN is sent only to a listener whose callback threw.
	 */
	public static final int REC_STOPPED							= 0;
	public static final int REC_STARTED							= 1;
	public static final int ERROR_GET_MIN_BUFFERSIZE			= -1;
	public static final int ERROR_CREATE_FILE					= -2;
	public static final int ERROR_REC_START						= -3;
	public static final int ERROR_AUDIO_RECORD					= -4;
	public static final int ERROR_AUDIO_ENCODE					= -5;
	public static final int ERROR_WRITE_FILE					= -6;
	public static final int ERROR_CLOSE_FILE					= -7;
	public static final int ERROR_UNKNOWN						= -100;

	public static abstract class MP3RecordingListener {
		public abstract void onAction(int action);
	}

	public class ServiceBinder extends Binder {
		public MP3RecordingService getService() {
			return MP3RecordingService.this;
		}
	}

	/**
	 * Both fields are static and set in onCreate, and each onCreate replaces the list with an
	 * empty one, so registrations made before are dropped.
	 */
	private static Context 						mContext;
	private static ArrayList<MP3RecordingListener> 	mListenerList;

	private final String						MP3_RECORDER_PATH 			= Environment
																				.getExternalStorageDirectory()
																		+ "/recorder.mp3";

	private RecMicToMp3 						mRecMicToMp3;
	private IBinder 							mBinder 					= null;
	private Handler								mHandler					= null;

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mContext = this;
		mBinder = new ServiceBinder();
		// The same path string is passed as both of the first two arguments.
		mRecMicToMp3 = new RecMicToMp3(mContext, MP3_RECORDER_PATH, MP3_RECORDER_PATH, 8000);

		// The Handler must exist before initiateHandler hands it to the recorder; in the other
		// order the recorder would get null.
		initHandler();
		initiateHandler();

		mListenerList = new ArrayList<MP3RecordingListener>();
	}

	@Override
	public int onStartCommand(
		Intent		intent,
		int			flags,
		int			startId
	) {
		// START_NOT_STICKY means the system does not recreate the service after killing it.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// The recording is stopped before the Handler and Binder are released.
		stopRecording();
		mHandler = null;
		mBinder = null;
		super.onDestroy();
	}

	private void initHandler() {
		// A Handler built without a Looper uses the current thread's Looper, which is the main
		// thread here in onCreate, so toasts and listener callbacks run on it.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case ERROR_GET_MIN_BUFFERSIZE :
						Toast.makeText(	mContext,
										"It was not possible to start recording. It is possible that this terminal does not support the recording.",
										Toast.LENGTH_LONG).show();
						break;

					case ERROR_CREATE_FILE :
						Toast.makeText(mContext, "It was not possible to generate the file", Toast.LENGTH_LONG).show();
						break;

					case ERROR_REC_START :
						Toast.makeText(mContext, "It was not possible to start recording", Toast.LENGTH_LONG).show();
						break;

					case ERROR_AUDIO_RECORD :
						Toast.makeText(mContext, "Unable to record", Toast.LENGTH_LONG).show();
						break;

					case ERROR_AUDIO_ENCODE :
						Toast.makeText(mContext, "Failed to encode", Toast.LENGTH_LONG).show();
						break;

					case ERROR_WRITE_FILE :
						Toast.makeText(mContext, "Failed to write file", Toast.LENGTH_LONG).show();
						break;

					case ERROR_CLOSE_FILE :
						Toast.makeText(mContext, "Failed to close file", Toast.LENGTH_LONG).show();
						break;

					case REC_STARTED :
						break;

					case REC_STOPPED :
						break;

					// Unknown codes go to the default handling and return early, so listeners
					// never see them.
					default :
						super.handleMessage(msg);
						return;
				}

				int count 						= mListenerList.size();
				MP3RecordingListener listener 	= null;
				// the index only advances after a listener was notified successfully
				for (int i = 0; i < count;) {
					try {
						listener = mListenerList.get(i);
						if (null == listener) {
							mListenerList.remove(i);
						} else {
							listener.onAction(msg.what);
							i++;
						}
					} catch (Exception e) {
						if (null != listener) {
							try {
								listener.onAction(ERROR_UNKNOWN);
							} catch (Exception ignored) {
							}
						}
						if (null != mListenerList) {
							mListenerList.remove(listener);
							count = mListenerList.size();
						}
					}
				}
			}
		};
	}

	private void initiateHandler() {
		mRecMicToMp3.setHandle(mHandler);
	}

	public String getName() {
		return mRecMicToMp3.getName();
	}

	public String getPath() {
		return mRecMicToMp3.getPath();
	}

	public int getSampleRate() {
		return mRecMicToMp3.getSampleRate();
	}

	/**
	 * Returns true only if the values were handed over, which happens when the recorder is idle
	 * and neither string is empty.
	 */
	public boolean setPathAndName(String path, String name) {
		boolean result = false;
		if (!mRecMicToMp3.isRecording() && (!"".equals(path)) && (!"".equals(name))
		) {
			mRecMicToMp3.setPathAndName(path, name);
			result = true;
		}

		return result;
	}

	public boolean setSampleRate(int sampleRate) {
		boolean result = false;
		if (!mRecMicToMp3.isRecording()) {
			mRecMicToMp3.setSampleRate(sampleRate);
			result = true;
		}

		return result;
	}

	/**
	 * A true result only means start was called while the recorder was idle.
	 */
	public boolean startRecording(int buffersize) {
		boolean result = false;
		if (!mRecMicToMp3.isRecording()) {
			mRecMicToMp3.start(buffersize);
			result = true;
		}

		return result;
	}

	public boolean stopRecording() {
		boolean result = false;
		if (mRecMicToMp3.isRecording()) {
			mRecMicToMp3.stop();
			result = true;
		}

		return result;
	}

	public boolean isRecording() {
		return mRecMicToMp3.isRecording();
	}

	/**
	 * Null is rejected. Duplicates are accepted, so a listener added twice is notified twice per
	 * message.
	 */
	public synchronized boolean registerListener(MP3RecordingListener listener) {
		boolean result = false;

		if (null == listener) {} else if (mListenerList.add(listener)) {
			result = true;
			Log.i(TAG, "IApkInstallerListener registered.");
		}

		return result;
	}

	/**
	 * ArrayList.remove drops only the first matching entry, so each call undoes one registration.
	 */
	public synchronized boolean unregisterListener(MP3RecordingListener listener) {
		boolean result = false;

		if (null == listener) {} else if (mListenerList.remove(listener)) {
			result = true;
			Log.i(TAG, "IApkInstallerListener unregistered.");
		}

		return result;
	}
}
