/*
 * Holds one list entry with a JID, parent id, display name, photo path, type, count and three
 * flags. Each of the four constructors sets a different subset of these.
 */
package com.solrario.android.model;

public class DollGroupItem {

	private String jid = "";
	private String parentid = "";
	private String displayname = "";
	private String photopath = "";
	/**
	 * Every constructor sets type, so this default of 2 never outlasts construction.
	 */
	private int type = 2;
	/**
	 * Only the (type, count) constructor sets count; the others leave it at 0.
	 */
	private int count = 0;
	/**
	 * enabled true, checked false and supported false hold unless the eight-argument constructor
	 * or a setter changes them.
	 */
	private boolean enabled = true;
	private boolean checked = false;
	private boolean supported = false;

	/**
	 * This form leaves all four strings as "".
	 */
	public DollGroupItem(int type, int count) {
		super();
		this.type = type;
		this.count = count;
	}

	/**
	 * Arguments are stored without null checks, so a null replaces the "" default; parentid stays
	 * "" in this form.
	 */
	public DollGroupItem(String jid, String displayname, String photopath, int type) {
		super();
		this.jid = jid;
		this.displayname = displayname;
		this.photopath = photopath;
		this.type = type;
	}

	public DollGroupItem(String jid, String parentid, String displayname, String photopath, int type) {
		super();
		this.jid = jid;
		this.parentid = parentid;
		this.displayname = displayname;
		this.photopath = photopath;
		this.type = type;
	}

	public DollGroupItem(String jid, String parentid, String displayname, String photopath, int type, boolean enabled,
			boolean checked, boolean supported) {
		super();
		this.jid = jid;
		this.parentid = parentid;
		this.displayname = displayname;
		this.photopath = photopath;
		this.type = type;
		this.enabled = enabled;
		this.checked = checked;
		this.supported = supported;
	}

	public String getJID() {
		return jid;
	}

	public String getParentID() {
		return parentid;
	}

	public String getDisplayName() {
		return displayname;
	}

	public String getPhotoPath() {
		return photopath;
	}

	public int getType() {
		return type;
	}

	public int getCount() {
		return count;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isChecked() {
		return checked;
	}

	public boolean isSupported() {
		return supported;
	}

	public void setJID(String jid) {
		this.jid = jid;
	}

	public void setParentID(String parentid) {
		this.parentid = parentid;
	}

	public void setDisplayName(String displayname) {
		this.displayname = displayname;
	}

	public void setPhotoPath(String photopath) {
		this.photopath = photopath;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public void setSupported(boolean supported) {
		this.supported = supported;
	}
}
