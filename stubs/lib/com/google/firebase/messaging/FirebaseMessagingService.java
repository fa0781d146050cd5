// Stand-in for Firebase's FirebaseMessagingService: a push is a start with the MESSAGING_EVENT intent and its data extras.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		if (!"com.google.firebase.MESSAGING_EVENT".equals(intent.getAction())) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		final Map<String, String> data = new HashMap<String, String>();
		Bundle extras = intent.getExtras();
		if (null != extras) {
			for (String key : extras.keySet()) {
				// Every extra is kept as a string, reserved ones too, unlike Firebase, whose
				// getData leaves out from and google.* keys.
				data.put(key, String.valueOf(extras.get(key)));
			}
		}
		new Thread() {
			@Override
			public void run() {
				onMessageReceived(new RemoteMessage(data));
				stopSelf(startId);
			}
		}.start();
		return START_NOT_STICKY;
	}

	public void onMessageReceived(RemoteMessage remoteMessage) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
