/*
 * Describes one notice with a title, type code, intent string, time string and visibility flag.
 * Only the five-argument constructor sets type, time and visibility. The shorter forms keep
 * TYPE_TEXT, "" and true.
 */
package com.solrario.android.sqlite.model;

public class Notice {
	/**
	 * id starts at -1 and only setId changes it, because no constructor takes an id.
	 */
	private int id = -1;
	private String title = "";
	/**
	 * This initializer can refer to TYPE_TEXT, which is declared below, because TYPE_TEXT is a
	 * static constant.
	 */
	private int type = TYPE_TEXT;
	private String intent = "";
	private String time = "";
	private boolean visible = true;
	
	public static final int TYPE_TEXT = 0;
	public static final int TYPE_FRIEND_INVITATION = 1;
	public static final int TYPE_MADE_TOY_FRIEND = 2;
	public static final int TYPE_ANNOUNCEMENT = 3;
	public static final int TYPE_MESSAGE = 4;
	
	public Notice() {
		
	}
	
	public Notice(String title) {
		this.title = title;
	}
	
	public Notice(String title, String intent) {
		this.title = title;
		this.intent = intent;
	}
	
	public Notice(String title, String time, int type, String intent, boolean visible) {
		this.title = title;
		this.time = time;
		this.type = type;
		this.intent = intent;
		this.visible = visible;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public void setIntent(String intent) {
		this.intent = intent;
	}
	
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	public void setTime(String time) {
		this.time = time;
	}
	
	public int getId() {
		return id;
	}
	
	public String getTitle() {
		return title;
	}
	
	public int getType() {
		return type;
	}
	
	public String getIntent() {
		return this.intent;
	}
	
	public boolean getVisible() {
		return visible;
	}
	
	public String getTime() {
		return time;
	}
}
