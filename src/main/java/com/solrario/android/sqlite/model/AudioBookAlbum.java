package com.solrario.android.sqlite.model;

public class AudioBookAlbum {
	int id;
	String category = "";
	String album = "";
	String name = "";
	String photo = "";
	String note = "";
	String created_at;
	
	public AudioBookAlbum() {
		
	}
	
	public AudioBookAlbum(String category, String album, String name, String photo, String note) {
		this.category = category;
		this.album = album;
		this.name = name;
		this.photo = photo;
		this.note = note;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public void setCategory(String category) {
		this.category = category;
	}
	
	public void setAlbum(String album) {
		this.album = album;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setPhoto(String photo) {
		this.photo = photo;
	}
	
	public void setNote(String note) {
		this.note = note;
	}
	
	public void setCreatedAt(String created_at) {
		this.created_at = created_at;
	}
	
	public int getId() {
		return id;
	}
	
	public String getCategory() {
		return category;
	}
	
	public String getAlbum() {
		return album;
	}
	
	public String getName() {
		return name;
	}
	
	public String getPhoto() {
		return photo;
	}
	
	public String getNote() {
		return note;
	}
}
