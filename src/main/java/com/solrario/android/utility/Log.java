/*
 * Mirrors the level methods of android.util.Log but forwards each message only while
 * G.isPrintingLog is set, so that one flag switches all logging on or off.
 */
package com.solrario.android.utility;

import com.solrario.android.data.G;

public class Log {
	public static void v(String tag, String msg)
	{
		if(G.isPrintingLog)
			android.util.Log.v(tag, msg);
	}

	public static void d(String tag, String msg)
	{
		if(G.isPrintingLog)
			android.util.Log.d(tag, msg);
	}

	public static void i(String tag, String msg)
	{
		if(G.isPrintingLog)
			android.util.Log.i(tag, msg);
	}


	public static void w(String tag, String msg)
	{
		if(G.isPrintingLog)
			android.util.Log.w(tag, msg);
	}


	public static void e(String tag, String msg)
	{
		if(G.isPrintingLog)
			android.util.Log.e(tag, msg);
	}

	/**
	 * The same gate applies to the variant that also logs a throwable.
	 */
	public static void e(String tag, String msg, Throwable tr)
	{
		if(G.isPrintingLog)
			android.util.Log.e(tag, msg, tr);
	}
}
