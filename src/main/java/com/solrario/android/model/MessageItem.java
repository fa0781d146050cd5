/*
 * Carries one message's data: identifiers, sender fields, handled and total byte counts, three int
 * status counters, a local path, a remote URL, a timestamp and a caption. Values arrive through
 * the seventeen-argument constructor or one setter at a time. Nothing is validated or derived, so
 * callers must keep related fields consistent. An optional Drawable is attached separately and
 * never by a constructor.
 */
package com.solrario.android.model;

import android.graphics.drawable.Drawable;

public class MessageItem {
	/**
	 * Starts at -1 unless the full constructor or setId supplies a value.
	 */
	private int id = -1;

	private boolean left = true;
	
	private boolean group = false;

	private String sid = "";

	private String datetime = "";

	private String caption = "";

	private String jid = "";

	private String name = "";

	private String photo = "";

	private int sendmode = 0;

	private int received = 0;
	
	private int read = 0;

	private int played = 0;

	/**
	 * Both sizes are longs, so counts beyond the int range fit. Nothing here ties handledsize to
	 * filesize; a caller can compute a fraction such as 512 of 2048 giving 25%.
	 */
	private long handledsize = 0L;

	private long filesize = 0L;

	/**
	 * These two have no initializer, so unlike the string fields above they are null until the
	 * constructor or a setter assigns them.
	 */
	private String path;
	
	private String url;
	
	/**
	 * Only setAlbumDrawable assigns this and only getmAlbumDrawable reads it; both constructors
	 * leave it null.
	 */
	private Drawable mAlbumDrawable; 

	public MessageItem() {

	}

	/**
	 * Argument order differs from field order: localpath and remoteurl come before datetime and
	 * caption, and send_mode is last. Neighbours of the same type, such as received, read and
	 * played, swap without any compile error.
	 */
	public MessageItem(int id, boolean left, boolean group, String sid, String jid, String name, String photo, long handledsize, long filesize, int received, int read, int played, String localpath, String remoteurl, String datetime, String caption, int send_mode) {
		this.id = id;
		this.left = left;
		this.group = group;
		this.sid = sid;
		this.jid = jid;
		this.name = name;
		this.photo = photo;
		this.handledsize = handledsize;
		this.filesize = filesize;
		this.received = received;
		this.read = read;
		this.played = played;
		this.path = localpath;
		this.url = remoteurl;
		this.datetime = datetime;
		this.caption = caption;
		this.sendmode = send_mode;
	}

	public int getId() {
		return this.id;
	}

	public boolean getLeft() {
		return left;
	}
	
	public boolean isGroup(){
		return group;
	}

	public String getSid() {
		return sid;
	}

	public String getJid() {
		return jid;
	}

	public String getName() {
		return name;
	}

	public String getPhoto() {
		return photo;
	}

	public long getHandledsize() {
		return handledsize;
	}

	public long getFilesize() {
		return filesize;
	}

	public int getReceived() {
		return received;
	}
	
	public int getRead() {
		return read;
	}
	
	public int getPlayed() {
		return played;
	}

	public String getPath() {
		return path;
	}

	public String getURL() {
		return url;
	}

	public String getDatetime() {
		return datetime;
	}

	public String getCaption() {
		return caption;
	}
	
	public int getSendMode(){
		return this.sendmode;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setLeft(boolean left) {
		this.left = left;
	}
	
	public void setGroup(boolean group){
		this.group = group;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public void setHandledsize(long handledsize) {
		this.handledsize = handledsize;
	}

	public void setFilesize(long filesize) {
		this.filesize = filesize;
	}

	public void setReceived(int received) {
		this.received = received;
	}
	
	public void setRead(int read) {
		this.read = read;
	}
	
	public void setPlayed(int played) {
		this.played = played;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setURL(String url) {
		this.url = url;
	}

	public void setDatetime(String datetime) {
		this.datetime = datetime;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}
	
	public void setSendMode(int mode){
		this.sendmode = mode;
	}

	public Drawable getmAlbumDrawable() {
		return mAlbumDrawable;
	}

	public void setAlbumDrawable(Drawable mAlbumDrawable) {
		this.mAlbumDrawable = mAlbumDrawable;
	}	
}
