/*
 * Pairs a jid with one member string and a long time value, which is given at construction or set
 * later through setSyncTime.
 */
package com.solrario.android.sqlite.model;

public class DollGroup {
	int id;
	String jid = "";
	String member = "";
	long time = 0;
	/**
	 * created_at has no initial value and stays null until setCreatedAt runs.
	 */
	String created_at;
	
	public DollGroup() {
		
	}
	
	public DollGroup(String jid, String member) {
		this.jid = jid;
		this.member = member;
		// This form records the current time in milliseconds, so objects built at different
		// moments differ here. The three-argument form takes the time as given.
		this.time = System.currentTimeMillis();
	}
	
	public DollGroup(String jid, String member, long time) {
		this.jid = jid;
		this.member = member;
		this.time = time;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public void setJid(String jid) {
		this.jid = jid;
	}
	
	public void setMember(String member) {
		this.member = member;
	}
	
	public void setSyncTime(long time) {
		this.time = time;
	}
	
	public void setCreatedAt(String created_at) {
		this.created_at = created_at;
	}
	
	public int getId() {
		return id;
	}
	
	public String getJid() {
		return jid;
	}
	
	public String getMember() {
		return member;
	}
	
	public long getSyncTime() {
		return time;
	}
	
	public String getCreatedAt() {
		return created_at;
	}
}
