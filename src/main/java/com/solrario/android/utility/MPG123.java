package com.solrario.android.utility;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.DecoderException;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

/**
 * IMediaDecoder on jlayer. The mp3 file is read into memory (feed appends more data) and decoded
 * one frame at a time into interleaved 16-bit samples. Positions are in seconds.
 */
public class MPG123 implements IMediaDecoder {
	private static final String TAG = "MPG123";
	// the largest possible mp3 frame in bytes
	private static final int MAX_FRAME_SIZE = 2881;

	private byte[]		mData;
	private int			mLength;
	private int			mOffset;
	private boolean		mComplete		= true;
	private Bitstream	mBitstream;
	private Decoder		mDecoder;
	private Header		mHeader;
	private int			mFrame;
	private int			mRate			= 0;
	private int			mChannels		= 0;
	private int			mBitrate		= 0;
	private float		mMsPerFrame		= 0;

	public MPG123(String mp3FilePath) {
		File file = new File(mp3FilePath);
		mData = new byte[(int) file.length()];
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			in.readFully(mData);
			in.close();
			mLength = mData.length;
		} catch (IOException e) {
			Log.e(TAG, "read " + mp3FilePath + ": " + e);
		}
		rewind();
	}

	private void rewind() {
		mOffset = 0;
		mFrame = 0;
		mHeader = null;
		mDecoder = new Decoder();
		mBitstream = new Bitstream(new InputStream() {
			@Override
			public int read() {
				return (mOffset < mLength) ? (mData[mOffset++] & 0xFF) : -1;
			}
		});
		nextHeader();
	}

	/**
	 * Reads the header of the next frame unless one is waiting. The first one sets the format.
	 */
	private Header nextHeader() {
		if (null == mHeader) {
			try {
				mHeader = mBitstream.readFrame();
			} catch (BitstreamException e) {
				Log.e(TAG, "readFrame: " + e);
			}
			if ((null != mHeader) && (0 == mRate)) {
				mRate = mHeader.frequency();
				mChannels = (Header.SINGLE_CHANNEL == mHeader.mode()) ? 1 : 2;
				mBitrate = mHeader.bitrate();
				// samples per frame: 384 for layer I, 576 for layer III below MPEG-1, else 1152
				int samples = (1 == mHeader.layer()) ? 384
						: ((3 == mHeader.layer()) && (Header.MPEG1 != mHeader.version())) ? 576 : 1152;
				mMsPerFrame = samples * 1000f / mRate;
			}
		}
		return mHeader;
	}

	public int getRate() {
		return mRate;
	}

	public int getNumChannels() {
		return mChannels;
	}

	public float getPosition() {
		return mFrame * mMsPerFrame / 1000;
	}

	public float getDuration() {
		return (0 == mBitrate) ? 0 : (mLength * 8f / mBitrate);
	}

	public synchronized void feed(byte[] data, int length) {
		if (mData.length < mLength + length) {
			byte[] grown = new byte[(mLength + length) * 2];
			System.arraycopy(mData, 0, grown, 0, mLength);
			mData = grown;
		}
		System.arraycopy(data, 0, mData, mLength, length);
		mLength += length;
		mComplete = false;
		if (0 == mRate) {
			rewind();
		}
	}

	public synchronized void completeStream() {
		mComplete = true;
	}

	public synchronized int readFrame(short[] data) {
		if ((!mComplete && (mLength - mOffset < MAX_FRAME_SIZE)) || (null == nextHeader())) {
			return mComplete ? 0 : -1;
		}
		int length = 0;
		try {
			SampleBuffer output = (SampleBuffer) mDecoder.decodeFrame(mHeader, mBitstream);
			length = output.getBufferLength();
			System.arraycopy(output.getBuffer(), 0, data, 0, length);
		} catch (DecoderException e) {
			Log.e(TAG, "decodeFrame: " + e);
		}
		mBitstream.closeFrame();
		mHeader = null;
		mFrame++;
		return length;
	}

	public synchronized boolean skipFrame() {
		if ((!mComplete && (mLength - mOffset < MAX_FRAME_SIZE)) || (null == nextHeader())) {
			return false;
		}
		mBitstream.closeFrame();
		mHeader = null;
		mFrame++;
		return true;
	}

	public synchronized boolean isStreamComplete() {
		return mComplete;
	}

	/**
	 * Moves to the frame that holds pos. Returns that frame's index, or -1 if the data ends first.
	 */
	public synchronized int seek(float pos) {
		int frame = getSeekFrameOffset(pos);
		if (frame < mFrame) {
			rewind();
		}
		while (mFrame < frame) {
			if (!skipFrame()) {
				return -1;
			}
		}
		return frame;
	}

	public int getSeekFrameOffset(float pos) {
		return (0 == mMsPerFrame) ? 0 : (int) (pos * 1000 / mMsPerFrame);
	}

	public synchronized void close() {
		try {
			mBitstream.close();
		} catch (BitstreamException e) {
			Log.e(TAG, "close: " + e);
		}
		mData = new byte[0];
		mLength = 0;
		mOffset = 0;
	}
}
