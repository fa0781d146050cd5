/*
 * Holds one chat list row: an id, an owner, an optional group with a member count, a display name,
 * an image path, and the last message with its time and a notify count. Six constructors fill
 * growing subsets of these. Each constructor replaces a null string with the field's "" default
 * and ignores a negative members or notify value, while the setters store whatever they are given.
 */
package com.solrario.android.model;

public class HomeChatsFragmentItem {

	/**
	 * An id of -1 marks an item built by one of the three constructors that take no id.
	 */
	private int id = -1;
	private String whose = "";
	private String group = "";
	private String displayName = "";
	private String imgPath = "";
	private String time = "";
	private String message = "";
	/**
	 * members and notify stay 0 when a constructor gets no value or a negative one.
	 */
	private int members = 0;
	private int notify = 0;

	public HomeChatsFragmentItem() {

	}

	public HomeChatsFragmentItem(String whose, String displayName, String imgPath) {

		this.whose = whose == null ? this.whose : whose;
		this.displayName = displayName == null ? this.displayName : displayName;
		this.imgPath = imgPath == null ? this.imgPath : imgPath;
	}

	public HomeChatsFragmentItem(String whose, String group, int members, String displayName, String imgPath) {

		this.whose = whose == null ? this.whose : whose;
		this.group = group == null ? this.group : group;
		// A negative count keeps the default, so members -1 gives 0, while 5 is stored as 5.
		this.members = members < 0 ? this.members : members;
		this.displayName = displayName == null ? this.displayName : displayName;
		this.imgPath = imgPath == null ? this.imgPath : imgPath;
	}

	public HomeChatsFragmentItem(int id, String whose, String displayName, String imgPath) {

		this.id = id;
		this.whose = whose == null ? this.whose : whose;
		this.displayName = displayName == null ? this.displayName : displayName;
		this.imgPath = imgPath == null ? this.imgPath : imgPath;
	}

	public HomeChatsFragmentItem(int id, String whose, String group, int members, String displayName, String imgPath) {

		this.id = id;
		this.whose = whose == null ? this.whose : whose;
		this.group = group == null ? this.group : group;
		this.members = members < 0 ? this.members : members;
		this.displayName = displayName == null ? this.displayName : displayName;
		this.imgPath = imgPath == null ? this.imgPath : imgPath;
	}

	/**
	 * Message form without a group: group stays "" and members stays 0.
	 */
	public HomeChatsFragmentItem(int id, String whose, String displayName, String imgPath, int notify,
			String message, String time) {

		this.id = id;
		this.whose = whose == null ? this.whose : whose;
		this.displayName = displayName == null ? this.displayName : displayName;
		this.imgPath = imgPath == null ? this.imgPath : imgPath;
		this.time = time == null ? this.time : time;
		this.message = message == null ? this.message : message;
		// A negative notify, for example -2, leaves 0 in place.
		this.notify = notify < 0 ? this.notify : notify;
	}

	/**
	 * The full form combines the group and message checks of the two forms above.
	 */
	public HomeChatsFragmentItem(int id, String whose, String group, int members, String displayName, String imgPath,
			int notify, String message, String time) {

		this.id = id;
		this.whose = whose == null ? this.whose : whose;
		this.group = group == null ? this.group : group;
		this.members = members < 0 ? this.members : members;
		this.displayName = displayName == null ? this.displayName : displayName;
		this.imgPath = imgPath == null ? this.imgPath : imgPath;
		this.time = time == null ? this.time : time;
		this.message = message == null ? this.message : message;
		this.notify = notify < 0 ? this.notify : notify;
	}

	public int getId() {

		return id;
	}

	public String getWhose() {

		return whose;
	}

	public String getGroup() {

		return group;
	}

	public int getMembers() {

		return members;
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

	public String getMessage() {

		return message;
	}

	public int getNotify() {

		return notify;
	}

	/**
	 * The setters make no null or negative checks, so setMembers(-1) stores -1.
	 */
	public void setId(int id) {

		this.id = id;
	}

	public void setWhose(String whose) {

		this.whose = whose;
	}

	public void setGroup(String group) {

		this.group = group;
	}

	public void setMembers(int members) {

		this.members = members;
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

	public void setMessage(String message) {

		this.message = message;
	}

	public void setNotify(int notify) {

		this.notify = notify;
	}
}
