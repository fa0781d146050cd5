package com.solrario.android.sqlite.model;

public class ChatRoom {
	/**
	 * These values start at 1, so 0 matches none of them. TYPE_DOLL_GROUP is 3 here but 4 in
	 * Roster, so the two sets of constants cannot be swapped.
	 */
	public static final int TYPE_SINGLE_ROSTER = 1;
	public static final int TYPE_DOLL = 2;
	public static final int TYPE_DOLL_GROUP = 3;
	public static final int TYPE_FRIENDS_GROUP = 4;
	
	int id;
	/**
	 * notify stays 0 unless the three-argument constructor or setNotify changes it.
	 */
	int notify = 0;
	String whose = "";
	String group = "";
	String created_at = "";
	
	public ChatRoom() {
		
	}
	
	public ChatRoom(String whose, String group) {
		this.whose = whose;
		this.group = group;
	}

	public ChatRoom(String whose, String group, int notify) {
		this.whose = whose;
		this.group = group;
		this.notify = notify;
	}

	public void setId(int id) {
		this.id = id;
	}
	
	public void setNotify(int notify) {
		this.notify = notify;
	}
	
	public void setWhose(String whose) {
		this.whose = whose;
	}
	
	//please check the TYPE_ constant, might be a single roster, a doll or a group
	public void setGroup(String group) {
		this.group = group;
	}
	
	public void setCreatedAt(String created_at) {
		this.created_at = created_at;
	}
	
	public int getId() {
		return id;
	}
	
	public int getNotify() {
		return notify;
	}
	
	public String getWhose() {
		return whose;
	}
	
	//please check the TYPE_ constant, might be a single roster, a doll or a group
	public String getGroup() {
		return group;
	}
	
	public String getCreatedAt() {
		return created_at;
	}
}
