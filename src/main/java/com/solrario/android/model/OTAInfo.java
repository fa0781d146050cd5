/*
 * Stores seven values supplied together at construction: hardware and firmware version strings, an
 * MD5 string, an IP, a URL, a note and a size. Each is exposed through a getter, and there are no
 * setters.
 */
package com.solrario.android.model;

public class OTAInfo {
	/**
	 * Fields have package access, so other classes in this package can read or reassign them
	 * directly, bypassing the getters.
	 */
	String hwver;
	String fwver;
	String md5;
	String ip;
	String url;
	String note;
	long size;

	public OTAInfo(String hwver, String fwver, String md5, String ip, String url, String note, long size) {
		this.hwver = hwver;
		this.fwver = fwver;
		this.md5 = md5;
		this.ip = ip;
		this.url = url;
		this.note = note;
		this.size = size;
	}

	public String getHardWareVersion() {
		return this.hwver;
	}

	public String getFirmWareVersion() {
		return this.fwver;
	}

	public String getMD5() {
		return this.md5;
	}

	public String getIP() {
		return this.ip;
	}

	public String getURL() {
		return this.url;
	}

	public String getNote() {
		return this.note;
	}

	public long getSize() {
		return this.size;
	}
}
