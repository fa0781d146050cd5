// Stands in for a doll (the Wi-Fi device): its chat account's answers to the app's commands and its adding handshake over UDP (SimpleConfig profile on :11002, registration on :11000).
package com.solrario.stubs.server;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class Doll {
	private static final String SLOTS = ":*:_W:", FIELDS = "#*#_W#";

	public String jid, owner, mac, name = "", functions = "001", model = "MD2", factory, hw = "MD2HW01", fw = "1.0.3";
	public String languages = "en,zh", voice = "en";
	public int battery = 80, temp = 36, volume = 5;
	public String[] ssids = {"!", "!", "!"}, passwords = {"!", "!", "!"}, types = {"0", "0", "0"};
	public boolean online;
	/** Answers a voice change with status=timeout. */
	public boolean timeout;
	/** OTA state (A, or B after an update until the app acknowledges it) and progress while updating. */
	public String state = "A", progress = "";
	public String toyGroup;
	public long groupTime;
	public byte[] photo;
	private boolean configured;

	/** Answers a moment later, as a device on Wi-Fi does (screens register for the answer after asking). */
	private void reply(String to, String text) {
		later(200, () -> ChatServer.message(jid, to, text));
	}

	/** Runs later under the server's lock, unless this doll is gone by then. */
	private void later(long millis, Runnable r) {
		StubServer.timer.schedule(() -> {
			synchronized (StubServer.class) {
				if (StubServer.pairing == this || (jid != null && StubServer.dolls.get(jid) == this)) r.run();
			}
		}, millis, TimeUnit.MILLISECONDS);
	}

	private String otaStatus() {
		return "messagestatus type=OTASTATUS jid=" + jid + " state=" + state + " hw=" + hw + " fw=" + fw + " cmp=" + fw
				+ " isota=" + (progress.isEmpty() ? "0 isotase=0" : "1 isotase=0 status=" + progress);
	}

	void receive(final String from, String text) {
		String[] t = text.split(" ");
		switch (t[0]) {
		case "*remote-getvolume":
			reply(from, "*remote-getvolume " + volume);
			break;
		case "*remote-setvolume":
			volume = Integer.parseInt(t[1]);
			reply(from, "*remote-setvolume " + volume);
			break;
		case "*remote-gethwtempbat":
			reply(from, "*remote-gethwtempbat " + temp + " " + battery);
			break;
		case "*remote-getlanguagesetting":
			reply(from, "*remote-getlanguagesetting " + voice + " status=ok");
			break;
		case "*remote-setlanguagesetting": {
			final String code = t[1];
			if (timeout) {
				later(1000, () -> reply(from, "*remote-setlanguagesetting " + code + " status=timeout"));
			} else {
				later(1000, () -> reply(from, "*remote-setlanguagesetting " + code + " status=md5success"));
				later(2000, () -> {
					voice = code;
					reply(from, "*remote-setlanguagesetting " + code + " status=md5success");
				});
			}
			break;
		}
		case "*remote-getwifisetting":
			reply(from, "*remote-getwifisetting#" + String.join(SLOTS, ssids) + FIELDS + String.join(SLOTS, passwords) + FIELDS + String.join(SLOTS, types));
			break;
		case "OTASTATUS":
			reply(from, otaStatus());
			break;
		case "OTASTATUSRECEIVED":
			state = "A";
			break;
		case "OTAUPDATE": {
			long size = Long.parseLong(t[3]);
			final String version = StubServer.firmware.getOrDefault(hw, fw);
			String[] steps = {"start", size / 4 + "/" + size, size / 2 + "/" + size, size + "/" + size, "md5start", "md5success"};
			for (int i = 0; i < steps.length; i++) {
				final String step = steps[i];
				later(500 * (i + 1), () -> {
					progress = step;
					reply(from, "messagestatus type=OTAUPDATE status=" + step);
				});
			}
			later(500 * (steps.length + 1), () -> {
				fw = version;
				progress = "";
				state = "B";
				reply(from, otaStatus());
			});
			break;
		}
		case "*dollgroup-sync-event": {
			long time = Long.parseLong(t[1].substring("time=".length()));
			String members = text.substring(text.indexOf('{') + 1, text.lastIndexOf('}'));
			if (time > groupTime) {
				toyGroup = members;
				groupTime = time;
				for (String m : members.split(",")) {
					if (!m.isEmpty() && !m.equals(from) && !m.startsWith("toy")) reply(m, text);
				}
			}
			break;
		}
		default:
			if (t[0].startsWith("*remote-setwifisetting#")) {
				String[] f = text.substring("*remote-setwifisetting#".length()).split(Pattern.quote(FIELDS));
				if (f.length == 3) {
					ssids = f[0].split(Pattern.quote(SLOTS));
					passwords = f[1].split(Pattern.quote(SLOTS));
					types = f[2].split(Pattern.quote(SLOTS));
				}
				reply(from, "*remote-setwifisetting#ok");
			}
		}
	}

	void receiveFile(String from, String sid) {
		reply(from, "*file-event fromwho=" + jid + " towho=" + from + " type=file " + sid + " event=read");
	}

	/** Registered: online, seen by its owner, and telling the owner which network it joined (URL-encoded: the app splits the report on spaces). */
	private void login() {
		online = true;
		ChatServer.deliver(owner, false, "presence_on", jid + StubServer.DOMAIN);
		reply(owner, "messagestatus type=LOGINEDSTATUS APNAME=" + URLEncoder.encode(ssids[0], StandardCharsets.UTF_8) + " ACCOUNTNAME=" + jid + StubServer.DOMAIN);
	}

	/** The handshake of the doll in pairing mode; without one nothing answers. */
	static void datagram(DatagramSocket socket, DatagramPacket p) throws IOException {
		final Doll d = StubServer.pairing;
		String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
		String[] f = text.split("#");
		StubServer.log("UDP " + socket.getLocalPort() + " " + text + (d == null ? " (no doll pairing)" : ""));
		if (d == null) return;
		if ("simpleconfig".equals(f[0]) && d.jid == null && f.length > 2) {
			d.ssids[0] = URLDecoder.decode(f[1], StandardCharsets.UTF_8);
			d.passwords[0] = f[2].isEmpty() ? "!" : URLDecoder.decode(f[2], StandardCharsets.UTF_8);
			d.types[0] = f[2].isEmpty() ? "0" : "3";
			answer(socket, p, "simpleconfig-ack#" + d.mac + "#127.0.0.1");
			if (!d.configured) {
				d.configured = true;
				for (int i = 0; i < 30; i++) {
					d.later(1000 * i, () -> {
						if (d.jid == null) answer(StubServer.udpRegister, new InetSocketAddress("127.0.0.1", 11010), "toyregistering#" + d.mac + "#127.0.0.1");
					});
				}
			}
		} else if ("setregistertoy".equals(f[0]) && d.configured) {
			String[] r = text.split(Pattern.quote(FIELDS));
			if (d.jid == null && r.length >= 4) {
				d.jid = r[3];
				d.owner = r[2];
				StubServer.dolls.put(d.jid, d);
				StubServer.firmware.putIfAbsent(d.hw, d.fw);
				d.later(500, d::login);
			}
			answer(socket, p, "setregistertoy#ok");
		} else if ("getregistertoy".equals(f[0]) && d.configured) {
			answer(socket, p, "getregistertoy#127.0.0.1#" + (d.online ? "7#" + d.jid : "3#"));
		}
	}

	private static void answer(DatagramSocket socket, DatagramPacket p, String text) {
		answer(socket, (InetSocketAddress) p.getSocketAddress(), text);
	}

	private static void answer(DatagramSocket socket, InetSocketAddress to, String text) {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		try {
			socket.send(new DatagramPacket(b, b.length, to));
		} catch (IOException e) {
			StubServer.log("UDP send " + text + ": " + e);
		}
	}
}
