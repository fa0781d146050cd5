/*
 * Streaming decoder contract: encoded bytes enter through feed and completeStream, and samples
 * leave through readFrame into a short buffer, with seek and position queries alongside.
 */
package com.solrario.android.utility;

public interface IMediaDecoder {
	public int getRate();
	public int getNumChannels();
	public float getPosition();
	public float getDuration();
	
	public void feed(byte[] data, int length);
	public void completeStream();
	
	public int readFrame(short[] data);
	public boolean skipFrame();
	public boolean isStreamComplete();

	public int seek(float pos);	
	public int getSeekFrameOffset(float pos);

	public void close();
}
