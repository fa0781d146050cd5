// Stands in for the native xclient library behind utility.libxclient: its native methods are a client of the stub chat server on port 5222.
package com.solrario.stubs.shadows;

import com.solrario.android.utility.libxclient;
import com.solrario.stubs.server.ChatClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

@Implements(libxclient.class)
public class ShadowLibxclient {
	private static ChatClient client;
	private static Thread eventThread;

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected static void xclient_init(String server, String username, String password, String resource) {
		synchronized (ShadowLibxclient.class) {
			if (client != null) client.close(true);
			client = new ChatClient(resource).open(server, 5222, username.split("@")[0], password);
			ShadowLibxclient.class.notifyAll();
		}
	}

	@Implementation
	protected static void xclient_fin() {
		ChatClient c = client;
		if (c != null) c.close(false);
	}

	@Implementation
	protected static void xclient_event_init() {
		eventThread = Thread.currentThread();
	}

	/** Hands the next event to libxclient.xclient_event; non-zero once the connection is over. */
	@Implementation
	protected static int xclient_event_wait() {
		try {
			ChatClient c;
			synchronized (ShadowLibxclient.class) {
				while ((c = client) == null) {
					if (eventThread != Thread.currentThread()) return 1;
					ShadowLibxclient.class.wait(100);
				}
			}
			String[] tv = c.take();
			if (tv == ChatClient.END) {
				synchronized (ShadowLibxclient.class) {
					if (client == c) client = null;
				}
				return 1;
			}
			libxclient.xclient_event(tv);
			return 0;
		} catch (InterruptedException e) {
			return 1;
		}
	}

	@Implementation
	protected static void xclient_event_fin() {
	}

	private static void send(String... fields) {
		ChatClient c = client;
		if (c != null) c.send(fields);
	}

	@Implementation
	protected static void xclient_message_send(String to, String msg) {
		send("msg", to, msg);
	}

	@Implementation
	protected static void xclient_group_sync_send(String gid, String members, String name) {
		send("group", gid, members, name);
	}

	/** Called with (local file, name with metadata, recipient or "gid{members}"). */
	@Implementation
	protected static int xclient_ftp_send(String path, String name, String to) {
		ChatClient c = client;
		if (c != null) c.sendFile(path, name, to);
		return 0;
	}

	@Implementation
	protected static int xclient_ftp_send2(String path, String name, String to) {
		return xclient_ftp_send(path, name, to);
	}

	@Implementation
	protected static void xclient_vcard_get(String jid) {
		send("vcard_get", jid);
	}

	/** Called with (jid, or "" for oneself; URL-encoded name; photo path, which may not exist). */
	@Implementation
	protected static int xclient_vcard_set_withpath(String jid, String name, String path) {
		String photo = "";
		try {
			photo = Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(path)));
		} catch (Exception e) {
			// no photo
		}
		send("vcard_set", jid, name, photo);
		return 0;
	}

	@Implementation
	protected static int xclient_iq_get_roster_send() {
		send("roster");
		return 0;
	}

	/** Closes the session without events and lets the next test log in (libxclient.bInside). */
	@Resetter
	public static void reset() {
		Thread t;
		synchronized (ShadowLibxclient.class) {
			if (client != null) client.close(true);
			client = null;
			t = eventThread;
			eventThread = null;
		}
		if (t != null) {
			try {
				t.join(2000);
			} catch (InterruptedException e) {
				// go on
			}
		}
		libxclient.bInside = false;
	}
}
