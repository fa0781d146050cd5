/*
 * Process-wide mutable state kept in public static fields that any code can read or change. It
 * holds a logging flag, two tokens, one SCLibrary instance, a category image, audio and song item
 * lists, and a chat-room visibility flag.
 */
package com.solrario.android.data;

import android.graphics.Bitmap;

import com.solrario.android.model.CloudAudioFragmentItem;
import com.realtek.simpleconfiglib.SCLibrary;

import java.util.ArrayList;

public class G {
	public static boolean isPrintingLog = true;
	public static String tokenRegister = null;
	public static String notificationToken = null;

	/**
	 * Created once when G is first loaded and shared by every caller.
	 */
	public static SCLibrary gSCLib = new SCLibrary();
	
	public static Bitmap gCategoryImage = null;
	
	public static ArrayList<CloudAudioFragmentItem> gAudioItems = null;
	public static ArrayList<CloudAudioFragmentItem> gSongItems = null;
	
	public static boolean isChatRoomShow = false;
}
