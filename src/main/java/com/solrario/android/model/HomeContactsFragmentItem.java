/*
 * Holds one contact list row with an id, name, display name, image path, time, an online value and
 * an online-visibility flag.
 */
package com.solrario.android.model;

public class HomeContactsFragmentItem {

	private String id;
	private String name;
	private String displayName;
	private String imgPath;
	private String time;
	/**
	 * online starts at 3 and visibility at true unless the six-argument constructor or a setter
	 * changes them.
	 */
	private int online = 3;
	private boolean isOnlineVisible = true;

	/**
	 * Every string field stays null in this form.
	 */
	public HomeContactsFragmentItem() {

	}

	/**
	 * Nulls become "", while id and time stay null because this form does not take them.
	 */
	public HomeContactsFragmentItem(String name, String displayName, String imgPath) {

		this.name = name == null ? "" : name;
		this.displayName = displayName == null ? "" : displayName;
		this.imgPath = imgPath == null ? "" : imgPath;
	}

	/**
	 * Nulls become ""; displayName stays null in this form.
	 */
	public HomeContactsFragmentItem(String id, String name, String imgPath, String time) {

		this.id = id == null ? "" : id;
		this.name = name == null ? "" : name;
		this.imgPath = imgPath == null ? "" : imgPath;
		this.time = time == null ? "" : time;
	}

	/**
	 * Unlike the two forms above, this one stores its arguments without null checks, and
	 * displayName stays null.
	 */
	public HomeContactsFragmentItem(String id, String name, String imgPath, String time, boolean isOnlineVisbile,
			int online) {

		this.id = id;
		this.name = name;
		this.imgPath = imgPath;
		this.time = time;
		this.isOnlineVisible = isOnlineVisbile;
		this.online = online;
	}

	public String getId() {

		return id;
	}

	public String getName() {

		return name;
	}

	public String getDisplayName() {

		return displayName;
	}

	public String getImgPath() {

		return imgPath;
	}

	public String getTime() {

		return time;
	}

	public int getOnline() {

		return online;
	}

	public boolean getOnlineVisibility() {

		return isOnlineVisible;
	}

	public void setId(String id) {

		this.id = id;
	}

	public void setName(String name) {

		this.name = name;
	}

	public void setDisplayName(String displayName) {

		this.displayName = displayName;
	}

	public void setImgPath(String imgPath) {

		this.imgPath = imgPath;
	}

	public void setTime(String time) {

		this.time = time;
	}

	public void setOnline(int online) {

		this.online = online;
	}

	public void setOnlineVisibility(boolean isOnlineVisble) {

		this.isOnlineVisible = isOnlineVisble;
	}
}
