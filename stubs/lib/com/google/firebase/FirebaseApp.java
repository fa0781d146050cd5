// Stand-in for Firebase's FirebaseApp: no Firebase project is configured here, so no app is initialised.
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FirebaseApp {
	public static List<FirebaseApp> getApps(Context context) {
		return new ArrayList<FirebaseApp>();
	}
}
