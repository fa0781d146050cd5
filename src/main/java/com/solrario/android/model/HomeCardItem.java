/*
 * Holds one home card: a JID, two group ids, a display name, an image path, a time, an online
 * value, two unread counts and an online-visibility flag.
 */
package com.solrario.android.model;

public class HomeCardItem {

	private String jid = "";
	private String gid = "";
	private String dgid = "";
	private String displayName;
	private String imgPath;
	private long time = 0;
	/**
	 * online starts at 3 and the unread counts at 0 unless a constructor or setter supplies them.
	 */
	private int online = 3;
	private int family_unread = 0;
	private int frined_unread = 0;
	private boolean isOnlineVisible = true;

	/**
	 * Leaves displayName and imgPath null; jid, gid and dgid stay "".
	 */
	public HomeCardItem() {

	}

	/**
	 * Stores its arguments unchecked; gid and dgid stay "", displayName stays null and both unread
	 * counts stay 0.
	 */
	public HomeCardItem(String jid, String imgPath, long time, boolean isOnlineVisbile, int online) {

		this.jid = jid;
		this.imgPath = imgPath;
		this.time = time;
		this.isOnlineVisible = isOnlineVisbile;
		this.online = online;
	}

	public HomeCardItem(String jid, String gid, String dgid, String displayName, String imgPath, int online,
			int family_unread, int frined_unread) {

		// Each null string becomes "", so this form never yields a null string from a getter; time
		// stays 0 and online visibility stays true.
		this.jid = jid == null ? "" : jid;
		this.gid = gid == null ? "" : gid;
		this.dgid = dgid == null ? "" : dgid;
		this.displayName = displayName == null ? "" : displayName;
		this.imgPath = imgPath == null ? "" : imgPath;
		this.online = online;
		this.family_unread = family_unread;
		this.frined_unread = frined_unread;
	}

	public String getJid() {

		return jid;
	}

	public String getGid() {

		return gid;
	}

	public String getDGid() {

		return dgid;
	}

	public String getDisplayName() {

		return displayName;
	}

	public String getImgPath() {

		return imgPath;
	}

	public long getTime() {

		return time;
	}

	public int getOnline() {

		return online;
	}

	public int getFamilyUnreadQuantity() {

		return family_unread;
	}

	public int getFriendUnreadQuantity() {

		return frined_unread;
	}

	public boolean getOnlineVisibility() {

		return isOnlineVisible;
	}

	/**
	 * The setters store values as given, including null.
	 */
	public void setJid(String jid) {

		this.jid = jid;
	}

	public void setGid(String gid) {

		this.gid = gid;
	}

	public void setDGid(String dgid) {

		this.dgid = dgid;
	}

	public void setDisplayName(String displayName) {

		this.displayName = displayName;
	}

	public void setImgPath(String imgPath) {

		this.imgPath = imgPath;
	}

	public void setTime(long time) {

		this.time = time;
	}

	public void setOnline(int online) {

		this.online = online;
	}

	public void setFamilyUnreadQuantity(int family_unread) {

		this.family_unread = family_unread;
	}

	public void setFriendUnreadQuantity(int frined_unread) {

		this.frined_unread = frined_unread;
	}

	public void setOnlineVisibility(boolean isOnlineVisble) {

		this.isOnlineVisible = isOnlineVisble;
	}
}
