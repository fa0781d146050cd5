/*
 * Holds one selectable member entry: a jid, display name, photo path and numeric type, plus a
 * checked flag that only setChecked changes after construction.
 */
package com.solrario.android.model;

public class MemberItem {
	private String displayname = "";
	
	private String jid = "";
	
	private String photopath = "";
	
	/**
	 * Stays 2 with the no-argument constructor; the four-argument constructor overwrites it.
	 */
	private int type = 2;
	
	/**
	 * Neither constructor sets this, so every new item starts unchecked.
	 */
	private boolean ischecked = false;
	
	public MemberItem(){
		
	}
	
	/**
	 * A null argument replaces the empty-string default, so getters can then return null.
	 */
	public MemberItem(String jid, String display, String photo, int type){		
		this.jid = jid;
		this.displayname = display;
		this.photopath = photo;
		this.type = type;
	}
	
	public String getJID(){
		return this.jid;
	}
	
	public String getDisplayName(){
		return this.displayname;
	}
	
	public String getPhotoPath(){
		return this.photopath;
	}
	
	public int getType(){
		return this.type;
	}
	
	public boolean isChecked(){
		return this.ischecked;
	}
	
	public void setJID(String v){
		this.jid = v;
	}
	
	public void setDisplayName(String v){
		this.displayname = v;
	}
	
	public void setPhotoPath(String v){
		this.photopath = v;
	}
	
	public void setType(int v){
		this.type = v;
	}	
	
	public void setChecked(boolean v){
		this.ischecked = v;
	}
}
