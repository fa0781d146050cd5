/*
 * Holds one audiobook record, with every value kept as a string; fromJson builds it from a JSON
 * object, and it is read only through getters.
 */
package com.solrario.android.model;

public class AudioBook {
	
	/**
	 * Package-private with no setters, so outside this package only fromJson fills these fields.
	 */
	String audiobookID;
	String title;
	String category;
	String publishersID;
	String albumID;
	String language;
	String country;
	/**
	 * Price and length keep the string form they arrive in; no number parsing is done here.
	 */
	String price;
	String currency;
	String length;
	String auditionUrl;
	String audioUrl;
	String photoUrl;
	 
	public String getAudiobookID() {
		return audiobookID;
	}
	public String getTitle() {
		return title;
	}
	public String getCategory() {
		return category;
	}
	public String getPublishersID() {
		return publishersID;
	}
	public String getAlbumID() {
		return albumID;
	}
	public String getLanguage() {
		return language;
	}
	public String getCountry() {
		return country;
	}
	public String getPrice() {
		return price;
	}
	public String getCurrency() {
		return currency;
	}
	public String getLength() {
		return length;
	}
	public String getAuditionUrl() {
		return auditionUrl;
	}
	public String getAudioUrl() {
		return audioUrl;
	}
	public String getPhotoUrl() {
		return photoUrl;
	}
	/** One entry of the store's "audiobook" array; the keys are the field names. */
	public static AudioBook fromJson(org.json.JSONObject json) throws org.json.JSONException {
		// A missing optional key leaves its field null because of the null fallback. title,
		// audioUrl and photoUrl use getString instead, so if any of them is missing a
		// JSONException is thrown and no book is returned.
		AudioBook book = new AudioBook();
		book.audiobookID = json.optString("audiobookID", null);
		book.title = json.getString("title");
		book.category = json.optString("category", null);
		book.publishersID = json.optString("publishersID", null);
		book.albumID = json.optString("albumID", null);
		book.language = json.optString("language", null);
		book.country = json.optString("country", null);
		book.price = json.optString("price", null);
		book.currency = json.optString("currency", null);
		book.length = json.optString("length", null);
		book.auditionUrl = json.optString("auditionUrl", null);
		book.audioUrl = json.getString("audioUrl");
		book.photoUrl = json.getString("photoUrl");
		return book;
	}
	
	
}
