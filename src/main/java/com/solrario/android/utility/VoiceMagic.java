/*
 * Native effect routines, each taking source and target strings and returning an int.
 */
package com.solrario.android.utility;

public class VoiceMagic {
	public static native int PitchCtrl(String source, String target);
	public static native int RobotEffect(String source, String target);
	public static native int Ghost(String source, String target, String levelInput);
}
