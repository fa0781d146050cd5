// Stands in for the native voice effect library behind VoiceMagic: a higher, a robot and a ghost voice
// in Java on raw 16-bit little-endian mono PCM files. Each returns 0, or -1 when a file cannot be read or written.
package com.solrario.stubs.shadows;

import com.solrario.android.utility.VoiceMagic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

@Implements(VoiceMagic.class)
public class ShadowVoiceMagic {
	// grain of the pitch shift, delay of the robot's comb and of the ghost's echo, in samples
	private static final int GRAIN = 512;
	private static final int ROBOT_PERIOD = 80;
	private static final int ECHO_DELAY = 2400;

	/** A higher voice (a fifth up) at the same length. */
	@Implementation
	protected static int PitchCtrl(String source, String target) {
		try {
			write(target, pitch(read(source), 1.5));
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	/** Ring modulation followed by a resonant comb: a buzzing, metallic voice. */
	@Implementation
	protected static int RobotEffect(String source, String target) {
		try {
			short[] in = read(source);
			double[] out = new double[in.length];
			for (int i = 0; i < in.length; i++) {
				out[i] = 0.7 * in[i] * Math.sin(2 * Math.PI * i / ROBOT_PERIOD);
				if (i >= ROBOT_PERIOD) {
					out[i] += 0.5 * out[i - ROBOT_PERIOD];
				}
			}
			write(target, out);
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	/** A lower voice with a long echo, mixed with the background file levelInput (looped). */
	@Implementation
	protected static int Ghost(String source, String target, String levelInput) {
		try {
			double[] out = pitch(read(source), 0.8);
			short[] background = read(levelInput);
			for (int i = 0; i < out.length; i++) {
				if (i >= ECHO_DELAY) {
					out[i] += 0.5 * out[i - ECHO_DELAY];
				}
			}
			for (int i = 0; (background.length > 0) && (i < out.length); i++) {
				out[i] = 0.7 * out[i] + 0.5 * background[i % background.length];
			}
			write(target, out);
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	/**
	 * Shifts the pitch by factor and keeps the length: each Hann-windowed grain, half a grain apart,
	 * is read factor times faster from where it starts.
	 */
	private static double[] pitch(short[] in, double factor) {
		double[] out = new double[in.length];
		for (int start = 0; start < in.length; start += GRAIN / 2) {
			for (int i = 0; (i < GRAIN) && (start + i < in.length); i++) {
				double position = start + i * factor;
				int k = (int) position;
				if (k + 1 >= in.length) {
					break;
				}
				double sample = in[k] + (in[k + 1] - in[k]) * (position - k);
				out[start + i] += sample * (0.5 - 0.5 * Math.cos(2 * Math.PI * i / GRAIN));
			}
		}
		return out;
	}

	private static short[] read(String path) throws IOException {
		byte[] data = Files.readAllBytes(Paths.get(path));
		short[] samples = new short[data.length / 2];
		ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
		return samples;
	}

	private static void write(String path, double[] samples) throws IOException {
		ByteBuffer data = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (double sample : samples) {
			data.putShort((short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample)));
		}
		Files.write(Paths.get(path), data.array());
	}
}
