/*
 * Holds one list item with an id, title and image, plus either a parent or a category and
 * language. Empty strings, 0 and a null image are the defaults.
 */
package com.solrario.android.model;

import android.graphics.Bitmap;

public class CloudAudioFragmentItem {

	private String parent = "";
	private String id = "";
	private String title = "";
	private int category = 0;
	private String language = "";
	private Bitmap image = null;

	public CloudAudioFragmentItem(String parent, String id, String title, Bitmap image) {
		super();
		// A null argument keeps the field's default, so new CloudAudioFragmentItem(null, "7", "T",
		// null) gives parent "", id "7" and no image; with this constructor, category stays 0 and
		// language stays "".
		this.parent = parent == null ? this.parent : parent;
		this.id = id == null ? this.id : id;
		this.title = title == null ? this.title : title;
		this.image = image == null ? this.image : image;
	}

	/**
	 * This form never sets parent, which stays "".
	 */
	public CloudAudioFragmentItem(String id, String title, int category, String language, Bitmap image) {
		super();
		this.id = id == null ? this.id : id;
		this.title = title == null ? this.title : title;
		this.language = language == null ? this.language : language;
		this.image = image == null ? this.image : image;
		this.category = category;
	}

	public String getParent() {
		return parent;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getLanguage() {
		return language;
	}

	public Bitmap getImage() {
		return image;
	}

	public int getCategory() {
		return category;
	}

	/**
	 * Unlike the constructors, the setters store null as given.
	 */
	public void setParent(String parent) {
		this.parent = parent;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}

	public void setCategory(int category) {
		this.category = category;
	}

}
