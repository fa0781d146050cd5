// Stands in for the native LAME library behind SimpleLame; encodes real mp3 with jump3r, the Java
// port of LAME. Like the native library it keeps one encoder, set up by init.
package com.solrario.stubs.shadows;

import com.solrario.android.utility.SimpleLame;

import de.sciss.jump3r.lowlevel.LameEncoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.sound.sampled.AudioFormat;

@Implements(SimpleLame.class)
public class ShadowSimpleLame {
	private static LameEncoder encoder;
	private static int channels;

	@Implementation
	protected static void init(int inSampleRate, int outChannel, int outSampleRate, int outBitrate, int quality) {
		channels = outChannel;
		encoder = new LameEncoder(pcm(inSampleRate, outChannel), outBitrate,
				(1 == outChannel) ? LameEncoder.CHANNEL_MODE_MONO : LameEncoder.CHANNEL_MODE_JOINT_STEREO, quality, false);
		encoder.setTargetFormat(pcm(outSampleRate, outChannel));
	}

	/** Interleaves left and right (right only when init was given two channels). */
	@Implementation
	protected static int encode(short[] bufferLeft, short[] bufferRight, int samples, byte[] mp3buf) {
		byte[] data = new byte[samples * channels * 2];
		for (int i = 0; i < samples; i++) {
			for (int c = 0; c < channels; c++) {
				short s = (0 == c) ? bufferLeft[i] : bufferRight[i];
				data[(i * channels + c) * 2] = (byte) s;
				data[(i * channels + c) * 2 + 1] = (byte) (s >> 8);
			}
		}
		try {
			return encoder.encodeBuffer(data, 0, data.length, mp3buf);
		} catch (ArrayIndexOutOfBoundsException e) {
			return -1;
		}
	}

	/**
	 * Encodes a raw 16-bit little-endian PCM file read as two interleaved channels at
	 * outSampleRate (compressMp3 halves the rate of a mono file for this). 0 on success.
	 */
	@Implementation
	protected static int encode2(String aFilePath, String aDestFolder, long outSampleRate) {
		try {
			byte[] data = Files.readAllBytes(Paths.get(aFilePath));
			LameEncoder lame = new LameEncoder(pcm((int) outSampleRate, 2));
			byte[] mp3 = new byte[data.length / 2 + 8192];
			FileOutputStream out = new FileOutputStream(aDestFolder);
			out.write(mp3, 0, lame.encodeBuffer(data, 0, data.length - data.length % 4, mp3));
			out.write(mp3, 0, lame.encodeFinish(mp3));
			lame.close();
			out.close();
			return 0;
		} catch (IOException | RuntimeException e) {
			return -1;
		}
	}

	@Implementation
	protected static int flush(byte[] mp3buf) {
		return encoder.encodeFinish(mp3buf);
	}

	@Implementation
	protected static void close() {
		encoder.close();
		encoder = null;
	}

	private static AudioFormat pcm(int sampleRate, int channels) {
		return new AudioFormat(sampleRate, 16, channels, true, false);
	}
}
