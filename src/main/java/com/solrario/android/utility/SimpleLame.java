/*
 * Declares native LAME encoder entry points and adds compressMp3, which decodes a source file
 * through MPG123 into a raw PCM file on external storage and then passes that file to encode2 with
 * the decoded rate.
 */
package com.solrario.android.utility;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SimpleLame {
	public static native void init(int inSampleRate, int outChannel, int outSampleRate, int outBitrate, int quality);
	public static native int encode(short[] bufferLeft, short[] bufferRight, int samples, byte[] mp3buf);
	public static native int encode2(String aFilePath, String aDestFolder, long outSampleRate);
	public static native void convertwav2mp3();
	public static native int flush(byte[] mp3buf);
	public static native void close();
	
	public static final int LAME_PRESET_DEFAULT = 0;
	
	/**
	 * Overload that fills in a quality of 7.
	 */
	public static void init(int inSampleRate, int outChannel, int outSampleRate, int outBitrate) {
		init(inSampleRate, outChannel, outSampleRate, outBitrate, 7); 
	}
	
	public static int compressMp3(String aFilePath, String aDestFolder) {
		String filePCM = Environment.getExternalStorageDirectory() + "/";
		
		IMediaDecoder decoder = new MPG123(aFilePath);
		long rate = 44100;
		try {
			rate = decoder.getRate();
			int nChannels = decoder.getNumChannels();
			
			// Polls every 50 ms while the decoder still reports a rate of 0, refreshing the
			// channel count each time.
			while( rate == 0 ){
				Thread.sleep(50);
				rate = decoder.getRate();
				nChannels =  decoder.getNumChannels();
			}
			
			File file = new File(filePCM + "mp123.pcm");
			if(file.exists()){
				file.delete();
			}
			
			FileOutputStream fos = new FileOutputStream(file);
			try {
			
	        short[] dataPCM = new short[5000];
			while( true ) {
				int readRet = decoder.readFrame(dataPCM); 
				
				// A result of -1 with the stream unfinished means wait and retry, while 0, or -1
				// once the stream is complete, ends decoding; a positive count writes readRet*2
				// bytes, so 5000 samples give 10000 bytes.
				if(readRet == -1 && !decoder.isStreamComplete()){
					Thread.sleep(50);
					continue;
				}
				
				if(readRet == 0 ||
				   (readRet == -1 && decoder.isStreamComplete())){
					break;
				}
				
				if(readRet > 0) {
					byte[] dataByte = Utilities.shortToByte(dataPCM);
					fos.write(dataByte, 0, readRet*2);
				}
			}
			} finally {
				fos.close();
			}
			
			// For mono input the rate handed to encode2 is halved, so 44100 becomes 22050.
			if(nChannels == 1)
				rate /= 2;
			
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		decoder.close();
		return encode2(filePCM + "mp123.pcm", aDestFolder, rate);		
	}
}
