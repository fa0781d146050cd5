package com.solrario.android.model;

import android.graphics.Bitmap;

public class AlbumItem {
	private Bitmap image;
	private String name;
	private String id;
	
	public AlbumItem(Bitmap image, String name, String id) {
		this.image = image;
		this.name = name;
		this.id = id;
	}
	
	public Bitmap getImage() {
		return image;
	}
	
	public String getName() {
		return name;
	}
	
	public String getID() {
		return id;
	}
	
	public void setImage(Bitmap image) {
		this.image = image;
	}
}
