/*
 * Holds one doll's identity, version and update state, plus int flags that its setters accept
 * without range checks. The three-argument constructor sets jid and both versions. All other
 * fields keep their defaults until setters change them: status stays "initial", hasnew stays
 * HAS_NO_NEW and alertflag stays FLAG_SHOW.
 */
package com.solrario.android.sqlite.model;

public class Doll {
	public static final int FLAG_SHOW = 1; 
	public static final int FLAG_HIDE = 0;
	
	/**
	 * No field or method in this class uses the TYPE_ codes or the two prefix strings declared
	 * with them.
	 */
	public static final int TYPE_FTP = 0;
	public static final int TYPE_TOY = 1;
	public static final int TYPE_FRIEND = 2;
	
	public static final String TYPE_FTP_PREFIX = "ftp";
	public static final String TYPE_TOY_PREFIX = "toy";
	
	/**
	 * HAS_NEW is 1 and HAS_NO_NEW is 2, so 0 matches neither. Because the default is 2, a 0 can
	 * only come in through setHasNewVersion.
	 */
	public static final int HAS_NEW = 1;
	public static final int HAS_NO_NEW = 2;
	
	int id;
	String jid = "";
	String mac = "";
	String hwver = "";
	String fwver = "";
	String functions = "";
	String model = "";
	String status = "initial";
	int hasnew = HAS_NO_NEW;
	int alertflag = FLAG_SHOW;
	String cmpver = "";
	String latest = "";
	/**
	 * Unlike the other strings, created_at has no initial value, so it is null until setCreatedAt
	 * runs.
	 */
	String created_at;
	
	public Doll() {
		
	}
	
	public Doll(String jid, String hwver, String fwver) {
		this.jid = jid;
		this.hwver = hwver;
		this.fwver = fwver;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public void setJid(String jid) {
		this.jid = jid;
	}
	
	public void setMacAddress(String mac) {
		this.mac = mac;
	}
	
	public void setHardwareVersion(String hwver) {
		this.hwver = hwver;
	}
	
	public void setFirmwareVersion(String fwver) {
		this.fwver = fwver;
	}
	
	public void setFunctions(String functions) {
		this.functions = functions;
	}
	
	public void setModel(String model) {
		this.model = model;
	}
	
	public void setStatus(String status) {
		this.status = status;
	}
	
	//see Doll.HAS_* constants.
	public void setHasNewVersion(int hasnew) {
		this.hasnew = hasnew;
	}
	
	//see Doll.FLAG_* constants.
	public void setAlertFlag(int alertflag) {
		this.alertflag = alertflag;
	}
	
	public void setCMPVersion(String cmpver) {
		this.cmpver = cmpver;
	}
	
	/**
	 * Stores into latest, and the matching getter is getLatestUpdate, not getLatestFWUpdate.
	 */
	public void setLatestFWUpdate(String latest) {
		this.latest = latest;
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
	
	public String getMacAddress() {
		return mac;
	}
	
	public String getHardwareVersion() {
		return hwver;
	}
	
	public String getFirmwareVersion() {
		return fwver;
	}
	
	public String getFunctions() {
		return functions;
	}
	
	public String getModel() {
		return model;
	}
	
	public String getStatus() {
		return status;
	}
	
	//see Doll.HAS_* constants.
	public int getHasNewVersion() {
		return hasnew;
	}
	
	//see Doll.FLAG_* constants.
	public int getAlertFlag() {
		return alertflag;
	}
	
	public String getCMPVersion() {
		return cmpver;
	}
	
	public String getLatestUpdate() {
		return latest;
	}
}
