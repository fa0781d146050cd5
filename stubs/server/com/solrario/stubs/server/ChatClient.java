// Stands in for the client side of the chat link (the native xclient library's connection); used by ShadowLibxclient and by tests acting as another user.
package com.solrario.stubs.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/** One login on the chat server: commands go out as tab-separated lines, event arrays (tv) come back. */
public class ChatClient {
	public static final String[] END = new String[0];

	private final List<String[]> events = new ArrayList<>();
	private final String photoDir;
	private Socket socket;
	private PrintWriter out;
	private boolean finished;
	private int cursor;

	public ChatClient(String photoDir) {
		this.photoDir = (photoDir == null || photoDir.isEmpty()) ? System.getProperty("java.io.tmpdir") : photoDir;
	}

	/** Connects and logs in on a thread of its own; the outcome arrives as state events. */
	public ChatClient open(final String host, final int port, final String user, final String password) {
		event(new String[] {"state", "connecting"});
		new Thread("chat-client " + user) {
			public void run() {
				try {
					Socket s = new Socket(host, port);
					synchronized (ChatClient.this) {
						socket = s;
						out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
						if (finished) s.close();
					}
					send("login", user, password);
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
					String line;
					while ((line = in.readLine()) != null) {
						event(decode(line));
					}
					end("closed");
				} catch (IOException e) {
					end(String.valueOf(e.getMessage()));
				}
			}
		}.start();
		return this;
	}

	public synchronized void send(String... fields) {
		if (out != null) out.println(encode(fields));
	}

	/** Sends a local file as the server's file command. */
	public void sendFile(String path, String name, String to) {
		String data = "";
		try {
			data = Base64.getEncoder().encodeToString(Files.readAllBytes(new File(path).toPath()));
		} catch (IOException e) {
			// an unreadable file goes out empty; the server answers ftp_error
		}
		send("file", path, name, to, data);
	}

	/** Next event, blocking; END once the connection is over and its events are taken. */
	public synchronized String[] take() throws InterruptedException {
		while (cursor == events.size() && !finished) wait();
		return cursor < events.size() ? events.get(cursor++) : END;
	}

	/** Next event of this type not returned before, or null after the timeout. */
	public synchronized String[] await(String type, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			for (; cursor < events.size(); cursor++) {
				if (type.equals(events.get(cursor)[0])) return events.get(cursor++);
			}
			long left = end - System.currentTimeMillis();
			if (left <= 0) return null;
			wait(left);
		}
	}

	/** Disconnects; unless quiet, the listener still gets disconnected and finish. */
	public synchronized void close(boolean quiet) {
		if (quiet) {
			finished = true;
			cursor = events.size();
		}
		try {
			if (socket != null) socket.close();
		} catch (IOException e) {
			// already closed
		}
		end("closed");
	}

	private synchronized void end(String reason) {
		if (!finished) {
			event(new String[] {"state", "disconnected", "x", "", "reason", reason});
			event(new String[] {"state", "finish"});
		}
		finished = true;
		notifyAll();
	}

	private synchronized void event(String[] tv) {
		if (finished) return;
		if ("vcard_get".equals(tv[0]) && tv.length > 7 && !tv[7].isEmpty()) {
			File f = new File(photoDir, "vc_" + tv[1].split("@")[0] + "_" + System.nanoTime() + ".jpg");
			f.getParentFile().mkdirs();
			try (OutputStream o = new FileOutputStream(f)) {
				o.write(Base64.getDecoder().decode(tv[7]));
				tv[7] = f.getPath();
			} catch (IOException e) {
				tv[7] = "";
			}
		}
		events.add(tv);
		finished = "state".equals(tv[0]) && "finish".equals(tv[1]);
		notifyAll();
	}

	static String encode(String... fields) {
		StringBuilder b = new StringBuilder();
		for (String f : fields) {
			if (b.length() > 0) b.append('\t');
			b.append((f == null ? "" : f).replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n"));
		}
		return b.toString();
	}

	static String[] decode(String line) {
		String[] parts = line.split("\t", -1);
		for (int i = 0; i < parts.length; i++) {
			StringBuilder b = new StringBuilder();
			String p = parts[i];
			for (int j = 0; j < p.length(); j++) {
				char c = p.charAt(j);
				if (c == '\\' && j + 1 < p.length()) {
					c = p.charAt(++j);
					c = c == 't' ? '\t' : c == 'n' ? '\n' : c;
				}
				b.append(c);
			}
			parts[i] = b.toString();
		}
		return parts;
	}
}
