/*
 * A mutable holder for a chat group's values: constructors fill most fields at once, setters and
 * getters read and write them one at a time, and nothing checks or changes a value on the way
 * through. String fields start as empty strings and id starts as 0 until a caller sets them.
 */
package com.solrario.android.sqlite.model;

public class ChatGroup {
	int id;
	String name = "";
	String displayname = "";
	String photo = "";
	String members = "";
	String doll = "";
	String created_at = "";
	/**
	 * Stays false unless a constructor or setNamed sets it, and every constructor that sets a
	 * string field also takes this flag.
	 */
	boolean named = false;
	
	public ChatGroup() {
		
	}
	
	/**
	 * Sets every field except id and created_at, which keep 0 and the empty string until their
	 * setters run.
	 */
	public ChatGroup(String name, String displayname, String photo, String members, String doll, boolean named) {
		this.name = name;
		this.displayname = displayname;
		this.photo = photo;
		this.members = members;
		this.doll = doll;
		this.named = named;
	}
	
	/**
	 * Works like the six-argument form but leaves photo as the empty string, so getPhotoPath
	 * returns "" rather than null for groups built this way.
	 */
	public ChatGroup(String name, String displayname, String members, String doll, boolean named) {
		this.name = name;
		this.displayname = displayname;
		this.members = members;
		this.doll = doll;
		this.named = named;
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
	
	public void setMembers(String members) {
		this.members = members;
	}
	
	public void setDoll(String doll) {
		this.doll = doll;
	}
	
	public void setNamed(boolean named) {
		this.named = named;
	}
	
	public void setCreatedAt(String created_at) {
		this.created_at = created_at;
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
	
	public String getMembers() {
		return members;
	}
	
	public String getDoll() {
		return doll;
	}
	
	public boolean isNamed() {
		return named;
	}
}
