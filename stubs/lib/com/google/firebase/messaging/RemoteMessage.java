// Stand-in for Firebase's RemoteMessage: the data payload of a push.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
	private final Map<String, String> mData;

	public RemoteMessage(Map<String, String> data) {
		mData = data;
	}

	public Map<String, String> getData() {
		return mData;
	}

	@Override
	public String toString() {
		return "RemoteMessage{data=" + mData + "}";
	}
}
