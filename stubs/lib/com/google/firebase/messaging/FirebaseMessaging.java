// Stand-in for Firebase's FirebaseMessaging: there is no push server here, so topics go nowhere.
package com.google.firebase.messaging;

public class FirebaseMessaging {
	private static final FirebaseMessaging sInstance = new FirebaseMessaging();

	public static FirebaseMessaging getInstance() {
		return sInstance;
	}

	public void subscribeToTopic(String topic) {
	}
}
