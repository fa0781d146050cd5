// Stands in for the chat (XMPP) server on 127.0.0.1:5222, speaking a line protocol with ChatClient: logins, rosters, vCards, presence, messages, group sync and file transfer.
package com.solrario.stubs.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.solrario.stubs.server.StubServer.DOMAIN;
import static com.solrario.stubs.server.StubServer.accounts;
import static com.solrario.stubs.server.StubServer.dolls;
import static com.solrario.stubs.server.StubServer.local;

class ChatServer {
	static final Map<String, Session> sessions = new HashMap<>();
	static final Map<String, List<String[]>> offline = new HashMap<>();

	static void start() throws IOException {
		final ServerSocket s = new ServerSocket();
		s.setReuseAddress(true);
		s.bind(new InetSocketAddress("127.0.0.1", 5222));
		Thread t = new Thread("stub-chat-accept") {
			public void run() {
				while (true) {
					try {
						new Session(s.accept()).start();
					} catch (IOException e) {
						StubServer.log("chat accept: " + e);
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	static void reset() {
		for (Session s : new ArrayList<>(sessions.values())) s.close();
		sessions.clear();
		offline.clear();
	}

	/** The server's keepalive: the app signs in again after 200 s without an event. */
	static void ping() {
		synchronized (StubServer.class) {
			for (Session s : sessions.values()) s.send("ping_recv", "", "from", "xmpp.example");
		}
	}

	/** To the account's session; kept for its next login when it is offline and queue is set. */
	static void deliver(String to, boolean queue, String... tv) {
		Session s = sessions.get(to);
		if (s != null) {
			s.send(tv);
		} else if (queue && accounts.containsKey(to)) {
			offline.computeIfAbsent(to, k -> new ArrayList<>()).add(tv);
		}
	}

	/** A message as a user sends it: echoed to the sender, then routed. */
	static void send(String from, String to, String text) {
		deliver(from, false, "message_send", text, "to", local(to) + DOMAIN);
		message(from, local(to), text);
	}

	static void message(String from, String to, String text) {
		StubServer.record(to, from, text);
		Doll d = dolls.get(to);
		if (d != null) {
			d.receive(from, text);
		} else {
			deliver(to, true, "message_recv", text, "from", from + DOMAIN);
		}
	}

	/** An upload: progress to the sender, the link to each recipient; "gid{members}" means every member but the sender. */
	static void file(String from, String path, String name, String to, byte[] data) {
		String sid = StubServer.newSid(from);
		String group = to.contains("{") ? to : "";
		String[] members = group.isEmpty() ? new String[] {local(to)} : to.substring(to.indexOf('{') + 1, to.indexOf('}')).split(",");
		List<String> targets = new ArrayList<>();
		for (String m : members) {
			if (!m.equals(from) && (accounts.containsKey(m) || dolls.containsKey(m))) targets.add(m);
		}
		deliver(from, false, "ftp_send", path, "to", to, "sid", sid);
		if (data.length == 0 || targets.isEmpty()) {
			deliver(from, false, "ftp_error", data.length == 0 ? "failed" : "forbidden", "file", name, "sid", sid);
			return;
		}
		String url = "http://" + StubServer.HOST + ":9090/files/" + sid + ".mp3";
		StubServer.files.put("/files/" + sid + ".mp3", data);
		int n = data.length;
		deliver(from, false, "ftp_send_progress", "", "progress", n / 2 + "/" + n, "sid", sid);
		deliver(from, false, "ftp_send_end", n + "/" + n, "to", to, "sid", sid, "path", path);
		for (String t : targets) {
			StubServer.record(t, from, "file " + name + " " + url);
			if (dolls.containsKey(t)) {
				dolls.get(t).receiveFile(from, sid);
			} else {
				deliver(t, true, "url_recv_link", url, "from", from + DOMAIN, "sid", sid, "file", name, "group", group);
			}
		}
	}

	/** Stores the group and sends it to its human members but the sender; no members removes it. */
	static void group(String from, String gid, String members, String name) {
		if (members.isEmpty()) {
			StubServer.groups.remove(gid);
		} else {
			StubServer.groups.put(gid, new String[] {members, name});
		}
		for (String m : members.split(",")) {
			if (!m.isEmpty() && !m.equals(from) && !m.startsWith("toy")) {
				deliver(m, true, "group", "sync", "gid", gid + "{" + members + "}", "name", name);
			}
		}
	}

	static void presence(String jid, String type) {
		for (String f : accounts.get(jid).friends) deliver(f, false, type, jid + DOMAIN);
	}

	static class Session extends Thread {
		private final Socket socket;
		private final PrintWriter out;
		String jid;

		Session(Socket socket) throws IOException {
			super("stub-chat-session");
			setDaemon(true);
			this.socket = socket;
			out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
		}

		synchronized void send(String... tv) {
			out.println(ChatClient.encode(tv));
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}

		public void run() {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				String line;
				while ((line = in.readLine()) != null) {
					String[] c = ChatClient.decode(line);
					if (!"login".equals(c[0])) StubServer.log("chat " + jid + ": " + (line.length() > 160 ? line.substring(0, 160) + "…" : line));
					synchronized (StubServer.class) {
						try {
							if ("login".equals(c[0])) {
								login(local(c[1]), c[2]);
							} else if (jid != null) {
								command(c);
							}
						} catch (RuntimeException e) {
							StubServer.log("chat: " + line + ": " + e);
						}
					}
				}
			} catch (IOException e) {
				// connection gone
			}
			synchronized (StubServer.class) {
				if (jid != null && sessions.get(jid) == this) {
					sessions.remove(jid);
					presence(jid, "presence_off");
				}
			}
			close();
		}

		private void login(String user, String password) {
			StubServer.Account a = StubServer.byLogin(user);
			if (a == null || !a.activated || !a.password.equals(password)) {
				StubServer.log("chat login refused: " + user);
				send("state", "disconnected", "x", "", "reason", "Legacy client authentication failed.");
				send("state", "finish");
				close();
				return;
			}
			jid = a.jid;
			Session old = sessions.put(jid, this);
			if (old != null) {
				old.jid = null;
				old.send("state", "disconnected", "x", "", "reason", "conflict");
				old.send("state", "finish");
				old.close();
			}
			StubServer.log("chat login: " + jid);
			send("state", "connected");
			roster();
			for (String r : StubServer.roster(jid)) {
				boolean online = dolls.containsKey(r) ? dolls.get(r).online : sessions.containsKey(r);
				if (online) send("presence_on", r + DOMAIN);
			}
			presence(jid, "presence_on");
			StringBuilder list = new StringBuilder();
			for (Map.Entry<String, String[]> g : StubServer.groups.entrySet()) {
				if (("," + g.getValue()[0] + ",").contains("," + jid + ",")) {
					list.append(list.length() == 0 ? "" : "\n").append(g.getKey()).append('{').append(g.getValue()[0]).append("} ").append(g.getValue()[1]);
				}
			}
			send("group", "sync*", "list", list.toString());
			List<String[]> queued = offline.remove(jid);
			if (queued != null) {
				for (String[] tv : queued) send(tv);
			}
		}

		private void roster() {
			StringBuilder b = new StringBuilder();
			for (String r : StubServer.roster(jid)) b.append(b.length() == 0 ? "" : ",").append(r).append(DOMAIN);
			send("roster", b.toString());
		}

		private void command(String[] c) {
			switch (c[0]) {
			case "msg":
				ChatServer.send(jid, c[1], c[2]);
				break;
			case "group":
				group(jid, c[1], c[2], c[3]);
				break;
			case "file":
				file(jid, c[1], c[2], c[3], Base64.getDecoder().decode(c[4]));
				break;
			case "roster":
				roster();
				break;
			case "vcard_get": {
				String who = local(c[1]), name = "";
				byte[] photo = null;
				if (accounts.containsKey(who)) {
					name = accounts.get(who).name;
					photo = accounts.get(who).photo;
				} else if (dolls.containsKey(who)) {
					name = dolls.get(who).name;
					photo = dolls.get(who).photo;
				}
				send("vcard_get", who + DOMAIN, "name", name, "url", "", "path", photo == null ? "" : Base64.getEncoder().encodeToString(photo));
				break;
			}
			case "vcard_set": {
				String who = c[1].isEmpty() ? jid : local(c[1]);
				byte[] photo = c[3].isEmpty() ? null : Base64.getDecoder().decode(c[3]);
				if (accounts.containsKey(who)) {
					accounts.get(who).name = c[2];
					accounts.get(who).photo = photo;
				} else if (dolls.containsKey(who)) {
					dolls.get(who).name = c[2];
					dolls.get(who).photo = photo;
				}
				if (photo != null) StubServer.files.put("/files/vcard/" + who + ".jpg", photo);
				break;
			}
			default:
				StubServer.log("chat: unknown command " + c[0]);
			}
		}
	}
}
