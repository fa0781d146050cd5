package com.solrario.android.sqlite.model;

public class AudioBookTrack {
	int id;
	String album = "";
	String track = "";
	String name = "";
	String url = "";
	String audition = "";
	int length;
	String created_at;
	
	public AudioBookTrack() {
		
	}
	
	public AudioBookTrack(String album, String track, String name, String url, String audition, int length) {
		this.album = album;
		this.track = track;
		this.name = name;
		this.url = url;
		this.audition = audition;
		this.length = length;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public void setAlbum(String album) {
		this.album = album;
	}
	
	public void setTrack(String track) {
		this.track = track;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setURL(String url) {
		this.url = url;
	}
	
	public void setAudition(String audition) {
		this.audition = audition;
	}
	
	public void setLength(int length) {
		this.length = length;
	}
	
	public void setCreatedAt(String created_at) {
		this.created_at = created_at;
	}
	
	public int getId() {
		return id;
	}
	
	public String getAlbum() {
		return album;
	}
	
	public String getTrack() {
		return track;
	}
	
	public String getName() {
		return name;
	}
	
	public String getURL() {
		return url;
	}
	
	public String getAudition() {
		return audition;
	}
	
	public int getLength() {
		return length;
	}
}
