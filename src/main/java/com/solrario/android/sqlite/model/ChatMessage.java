/*
 * Carries one chat message's values together with the int codes its fields can take: handling
 * states, send modes, notification, play mode and sound effect. Each of the three constructors
 * fills a different set of fields: media settings with file size, a sid with a received value, or
 * a file path with a url. Every field a constructor does not set keeps its default. Setters and
 * getters copy values in and out without checking that an int matches any declared code.
 */
package com.solrario.android.sqlite.model;

public class ChatMessage {
	/**
	 * The handling codes run from 0 to 4, and no code in this class assigns one of them to a
	 * field.
	 */
	public static final int HANDLE_RECEIVING = 0;
	public static final int HANDLE_RECEIVED = 1;
	public static final int HANDLE_TIMEOUT = 2;
	public static final int HANDLE_FORBIDDEN = 3;
	public static final int HANDLE_OTHER_ERRORS = 4;

	public static final int SEND_MODE_VOICE = 0;
	public static final int SEND_MODE_MP3 = 1;
	public static final int SEND_MODE_TEXT = 2;
	public static final int SEND_MODE_AUDIOBOOK = 3;

	/**
	 * These command strings begin with an asterisk, and nothing in this class compares message
	 * against them.
	 */
	public static final String COMMAND_AUDIO_BOOK = "*remote-audiobook";
	public static final String COMMAND_CHILDREN_SONG = "*remote-song";

	public static final int NOTIFICATION_MODE_NONE = 0;
	public static final int NOTIFICATION_MODE_LED = 1;
	public static final int NOTIFICATION_MODE_SOUND = 2;

	public static final int PLAY_MODE_REALTIME = 0;
	public static final int PLAY_MODE_G_SENSOR = 1;
	public static final int PLAY_MODE_SCHEDULE = 2;

	/**
	 * Sound effects step by 10 (0, 10, 20, 30) rather than by 1, so they cannot serve directly as
	 * indices 0 to 3.
	 */
	public static final int SOUND_EFFECT_NORMAL = 0;
	public static final int SOUND_EFFECT_ELECTRONIC = 10;
	public static final int SOUND_EFFECT_GHOST = 20;
	public static final int SOUND_EFFECT_CUTE = 30;

	/**
	 * id and chatroom start at -1, so an id or room that was never set can be told apart from a
	 * real one, as long as real values are never negative.
	 */
	int id = -1;
	int chatroom = -1;
	String fromwho = "";
	String towho = "";
	String sid = "";
	String message = "";
	/**
	 * Each default equals the first constant of its group, so a message built with no arguments is
	 * voice mode, with no notification, realtime play and normal sound.
	 */
	int sendmode = SEND_MODE_VOICE;
	int notificationmode = NOTIFICATION_MODE_NONE;
	int playmode = PLAY_MODE_REALTIME;
	int soundeffect = SOUND_EFFECT_NORMAL;
	/**
	 * read, played and received are ints, not booleans, and the class stores any int it is given
	 * without limiting it to 0 or 1.
	 */
	int read = 0;
	int played = 0;
	int received = 0;
	/**
	 * filesize and handledsize are longs, so they can hold values beyond Integer.MAX_VALUE. The
	 * class never compares the two, so handledsize can exceed filesize. No constructor sets
	 * handledsize; only setHandledSize changes it.
	 */
	long filesize = 0;
	long handledsize = 0;
	String filepath = "";
	String url = "";
	String created_at = "";

	public ChatMessage() {

	}

	/**
	 * This is the only constructor that sets notification mode, play mode, sound effect and file
	 * size. It leaves sid, url, read, played, received and handledsize at their defaults.
	 */
	public ChatMessage(int chatroom, String fromwho, String towho, String message, int sendmode, int notificationmode, int playmode, int soundeffect, long filesize, String filepath) {
		this.chatroom = chatroom;
		this.fromwho = fromwho;
		this.towho = towho;
		this.message = message;
		this.sendmode = sendmode;
		this.notificationmode = notificationmode;
		this.playmode = playmode;
		this.soundeffect = soundeffect;
		this.filesize = filesize;
		this.filepath = filepath;
	}

	/**
	 * Leaves filepath and url empty and the media modes at their defaults, and it is the only
	 * constructor that sets received.
	 */
	public ChatMessage(int chatroom, String fromwho, String towho, String sid, String message, int sendmode, int received) {
		this.chatroom = chatroom;
		this.fromwho = fromwho;
		this.towho = towho;
		this.sid = sid;
		this.message = message;
		this.sendmode = sendmode;
		this.received = received;
	}

	/**
	 * Sets both filepath and url but leaves filesize and handledsize at 0.
	 */
	public ChatMessage(int chatroom, String fromwho, String towho, String sid, String message, int sendmode, String filepath, String url) {
		this.chatroom = chatroom;
		this.fromwho = fromwho;
		this.towho = towho;
		this.sid = sid;
		this.message = message;
		this.sendmode = sendmode;
		this.filepath = filepath;
		this.url = url;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setChatRoom(int chatroom) {
		this.chatroom = chatroom;
	}

	public void setFromWho(String fromwho) {
		this.fromwho = fromwho;
	}

	public void setToWho(String towho) {
		this.towho = towho;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setSendMode(int sendmode) {
		this.sendmode = sendmode;
	}

	public void setNotificationMode(int notificationmode) {
		this.notificationmode = notificationmode;
	}

	public void setPlayMode(int playmode) {
		this.playmode = playmode;
	}

	public void setSoundEffect(int soundeffect) {
		this.soundeffect = soundeffect;
	}

	public void setRead(int read) {
		this.read = read;
	}

	public void setPlayed(int played) {
		this.played = played;
	}

	public void setReceived(int received) {
		this.received = received;
	}

	public void setFileSize(long filesize) {
		this.filesize = filesize;
	}

	public void setHandledSize(long handledsize) {
		this.handledsize = handledsize;
	}

	public void setFilePath(String filepath) {
		this.filepath = filepath;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * created_at starts as "" and changes only here, because no constructor sets it.
	 */
	public void setCreatedAt(String created_at) {
		this.created_at = created_at;
	}

	public int getId() {
		return id;
	}

	public int getChatRoom() {
		return chatroom;
	}

	public String getFromWho() {
		return fromwho;
	}

	public String getToWho() {
		return towho;
	}

	public String getSid() {
		return sid;
	}

	public String getMessage() {
		return message;
	}

	public int getSendMode() {
		return sendmode;
	}

	public int getNotificationMode() {
		return notificationmode;
	}

	public int getPlayMode() {
		return playmode;
	}

	public int getSoundEffect() {
		return soundeffect;
	}

	public int getRead() {
		return read;
	}

	public int getPlayed() {
		return played;
	}

	public int getReceived() {
		return received;
	}

	public long getFileSize() {
		return filesize;
	}

	public long getHandledSize() {
		return handledsize;
	}

	public String getFilePath() {
		return filepath;
	}

	public String getUrl() {
		return url;
	}

	public String getCreatedAt() {
		return created_at;
	}
}
