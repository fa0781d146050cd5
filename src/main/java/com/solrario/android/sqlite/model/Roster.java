/*
 * Holds one roster entry: a name, display name, photo path, type code, owner string, online status
 * int and resource string. The first constructor sets name, online status, owner and type. The
 * second sets name, display name, photo and type. Every other field keeps its default until a
 * setter runs, and type codes are never checked.
 */
package com.solrario.android.sqlite.model;

public class Roster {
	int id = -1;
	String name = "";
	String displayname = "";
	String photo = "";
	/**
	 * type has no initializer, so a Roster built with no arguments has type 0, which equals
	 * TYPE_ME.
	 */
	int type;
	String whose = "";
	/**
	 * The online status defaults to 3, and the second constructor does not set it, so entries
	 * built that way keep 3.
	 */
	int onlinestatus = 3;
	String created_at = "";
	/**
	 * resource changes only through setResource, because neither constructor takes it.
	 */
	String resource = "";
	
	public static final int TYPE_ME = 0;
	public static final int TYPE_TOY = 1;
	public static final int TYPE_FRIEND = 2;
	public static final int TYPE_GROUP = 3;
	public static final int TYPE_DOLL_GROUP = 4;
	/**
	 * TYPE_MY_TOY is 9, outside the 0 to 4 run of the other codes, so a range test such as type <=
	 * TYPE_DOLL_GROUP would exclude it.
	 */
	public static final int TYPE_MY_TOY = 9;
	
	public static final String TYPE_FTP_PREFIX = "ftp";
	public static final String TYPE_TOY_PREFIX = "toy";
	
	public Roster() {
		
	}
	
	public Roster(String name, int onlinestatus, String whose, int type) {
		this.name = name;
		this.onlinestatus = onlinestatus;
		this.whose = whose;
		this.type = type;
	}
	
	public Roster(String name, String displayname, String photo, int type) {
		this.name = name;
		this.displayname = displayname;
		this.photo = photo;
		this.type = type;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setDisplayName(String displayname) {
		this.displayname = displayname;
	}
	
	public void setPhotoPath(String photo) {
		this.photo = photo;
	}
	
	//please check the TYPE_ constant, might be a single roster, a doll or a group
	public void setType(int type) {
		this.type = type;
	}
	
	public void setOnlineStatus(int onlinestatus) {
		this.onlinestatus = onlinestatus;
	}
	
	public void setWhose(String whose) {
		this.whose = whose;
	}
	
	public void setCreatedAt(String created_at) {
		this.created_at = created_at;
	}
	
	public void setResource(String resource) {
		this.resource = resource;
	}
	
	public int getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	public String getDisplayName() {
		return displayname;
	}
	
	public String getPhotoPath() {
		return photo;
	}
	
	//please check the TYPE_ constant, might be a single roster, a doll or a group
	public int getType() {
		return type;
	}
	
	public int getOnlineStatus() {
		return onlinestatus;
	}
	
	public String getWhose() {
		return whose;
	}
	
	public String getResource() {
		return resource;
	}
}
