package com.solrario.android.utility;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import com.solrario.android.R;
import com.solrario.android.data.D;
import com.solrario.android.service.MP3RecordingService;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records the microphone (mono, 16-bit) to files/voice_magic_source.pcm, applies the voice effect
 * chosen in start(), then encodes the PCM to the mp3 at the path. Status codes of
 * MP3RecordingService go to the handler; the mp3 is complete before REC_STOPPED is sent.
 */
public class RecMicToMp3 {
	private static final String TAG = "RecMicToMp3";

	private Context				mContext;
	private String				mPath;
	private String				mName;
	private int					mSampleRate;
	private Handler				mHandler		= null;
	private volatile boolean	mIsRecording	= false;
	private volatile boolean	mIsStopping		= false;

	public RecMicToMp3(Context context, String path, String name, int sampleRate) {
		mContext = context;
		mPath = path;
		mName = name;
		mSampleRate = sampleRate;
	}

	public void setHandle(Handler handler) {
		mHandler = handler;
	}

	public String getName() {
		return mName;
	}

	public String getPath() {
		return mPath;
	}

	public int getSampleRate() {
		return mSampleRate;
	}

	public void setPathAndName(String path, String name) {
		mPath = path;
		mName = name;
	}

	public void setSampleRate(int sampleRate) {
		mSampleRate = sampleRate;
	}

	/**
	 * soundMode is the R.string.msg_voice_change_* id of the effect. isRecording() stays true
	 * until the mp3 is written or an error code is sent.
	 */
	public void start(final int soundMode) {
		mIsRecording = true;
		mIsStopping = false;

		new Thread() {
			@Override
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
				finish(record(soundMode));
			}
		}.start();
	}

	public void stop() {
		mIsStopping = true;
	}

	public boolean isRecording() {
		return mIsRecording;
	}

	private void finish(int status) {
		mIsRecording = false;
		mHandler.sendEmptyMessage(status);
	}

	private int record(int soundMode) {
		String dir = mContext.getFilesDir().getAbsolutePath() + "/";
		String source = dir + D.VOICE_FILE_VOICE_MAGIC_SOURCE;
		String target = dir + D.VOICE_FILE_VOICE_MAGIC_TARGET;

		int minBufferSize = AudioRecord.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		if (minBufferSize < 0) {
			return MP3RecordingService.ERROR_GET_MIN_BUFFERSIZE;
		}

		FileOutputStream pcm = null;
		FileOutputStream mp3;
		try {
			pcm = new FileOutputStream(source);
			mp3 = new FileOutputStream(mPath);
		} catch (IOException e) {
			Log.e(TAG, "create file: " + e);
			closeQuietly(pcm);
			return MP3RecordingService.ERROR_CREATE_FILE;
		}

		AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 2);
		try {
			audioRecord.startRecording();
		} catch (IllegalStateException e) {
			audioRecord.release();
			closeQuietly(pcm);
			closeQuietly(mp3);
			return MP3RecordingService.ERROR_REC_START;
		}
		if (AudioRecord.RECORDSTATE_RECORDING != audioRecord.getRecordingState()) {
			audioRecord.release();
			closeQuietly(pcm);
			closeQuietly(mp3);
			return MP3RecordingService.ERROR_REC_START;
		}
		mHandler.sendEmptyMessage(MP3RecordingService.REC_STARTED);

		// minBufferSize is in bytes, so this reads half of the recorder's buffer at a time
		short[] buffer = new short[minBufferSize / 2];
		int status = MP3RecordingService.REC_STOPPED;
		while (!mIsStopping && MP3RecordingService.REC_STOPPED == status) {
			int readSize = audioRecord.read(buffer, 0, buffer.length);
			if (readSize < 0) {
				status = MP3RecordingService.ERROR_AUDIO_RECORD;
			} else {
				try {
					pcm.write(Utilities.shortToByte(buffer), 0, readSize * 2);
				} catch (IOException e) {
					status = MP3RecordingService.ERROR_WRITE_FILE;
				}
			}
		}
		audioRecord.stop();
		audioRecord.release();
		try {
			pcm.close();
		} catch (IOException e) {
			closeQuietly(mp3);
			return MP3RecordingService.ERROR_CLOSE_FILE;
		}
		if (MP3RecordingService.REC_STOPPED != status) {
			closeQuietly(mp3);
			return status;
		}

		int result = 0;
		switch (soundMode) {
			case R.string.msg_voice_change_electronic :
				result = VoiceMagic.RobotEffect(source, target);
				source = target;
				break;
			case R.string.msg_voice_change_ghost :
				result = VoiceMagic.Ghost(source, target, dir + D.VOICE_FILE_GHOST_BACKGROUD);
				source = target;
				break;
			case R.string.msg_voice_change_cute :
				result = VoiceMagic.PitchCtrl(source, target);
				source = target;
				break;
			default :
				break;
		}
		if (0 != result) {
			closeQuietly(mp3);
			return MP3RecordingService.ERROR_AUDIO_ENCODE;
		}
		return encode(source, mp3);
	}

	private int encode(String source, FileOutputStream mp3) {
		byte[] pcmBuffer = new byte[mSampleRate * 2];
		short[] samples = new short[mSampleRate];
		// LAME asks for 1.25 times the samples plus 7200 bytes
		byte[] mp3Buffer = new byte[(int) (1.25 * mSampleRate) + 7200];
		int status = MP3RecordingService.REC_STOPPED;

		SimpleLame.init(mSampleRate, 1, mSampleRate, 32);
		try {
			FileInputStream in = new FileInputStream(source);
			int readSize;
			while (MP3RecordingService.REC_STOPPED == status && 0 < (readSize = in.read(pcmBuffer))) {
				int count = readSize / 2;
				ByteBuffer.wrap(pcmBuffer, 0, count * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples, 0, count);
				int encResult = SimpleLame.encode(samples, samples, count, mp3Buffer);
				if (encResult < 0) {
					status = MP3RecordingService.ERROR_AUDIO_ENCODE;
				} else {
					status = write(mp3, mp3Buffer, encResult);
				}
			}
			in.close();
		} catch (IOException e) {
			status = MP3RecordingService.ERROR_AUDIO_ENCODE;
		}
		if (MP3RecordingService.REC_STOPPED == status) {
			int flushResult = SimpleLame.flush(mp3Buffer);
			status = (flushResult < 0) ? MP3RecordingService.ERROR_AUDIO_ENCODE : write(mp3, mp3Buffer, flushResult);
		}
		SimpleLame.close();
		try {
			mp3.close();
		} catch (IOException e) {
			return MP3RecordingService.ERROR_CLOSE_FILE;
		}
		return status;
	}

	private int write(FileOutputStream out, byte[] data, int length) {
		try {
			out.write(data, 0, length);
		} catch (IOException e) {
			return MP3RecordingService.ERROR_WRITE_FILE;
		}
		return MP3RecordingService.REC_STOPPED;
	}

	private static void closeQuietly(FileOutputStream out) {
		if (out == null) {
			return;
		}
		try {
			out.close();
		} catch (IOException e) {
			Log.e(TAG, "close file: " + e);
		}
	}
}
