package com.solrario.android.sqlite.model;

public class AudioBookCategory {
	int id;
	String model = "";
	String category = "";
	String name = "";
	String photo = "";
	boolean builtin = false;
	String created_at;
	
	public AudioBookCategory() {
		
	}
	
	public AudioBookCategory(String model, String category, String name, String photo, boolean builtin) {
		this.model = model;
		this.category = category;
		this.name = name;
		this.photo = photo;
		this.builtin = builtin;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public void setModel(String model) {
		this.model = model;
	}
	
	public void setCategory(String category) {
		this.category = category;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setPhoto(String photo) {
		this.photo = photo;
	}
	
	public void setBuiltIn(boolean builtin) {
		this.builtin = builtin;
	}
	
	public void setCreatedAt(String created_at) {
		this.created_at = created_at;
	}
	
	public int getId() {
		return id;
	}
	
	public String getModel() {
		return model;
	}
	
	public String getCategory() {
		return category;
	}
	
	public String getName() {
		return name;
	}
	
	public String getPhoto() {
		return photo;
	}
	
	public boolean isBuiltIn() {
		return builtin;
	}
}
