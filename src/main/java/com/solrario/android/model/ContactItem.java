/*
 * Holds a contact with a phone number, an optional title, JID and image, and a checked flag; two
 * items are equal when their phone numbers match.
 */
package com.solrario.android.model;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

public class ContactItem {

	private String mTitle;
	private String mJid;
	private Uri mImage;
	private String mPhone;
	private String mRawNumber;
	private boolean mIsChecked = false;

	public ContactItem(String title, String phone, Uri image) {

		mTitle = title;
		mPhone = phone;
		// The raw number starts equal to the phone; a later setPhone changes only mPhone.
		mRawNumber = phone;
		mImage = image;
	}

	/**
	 * This form leaves title and image null.
	 */
	public ContactItem(String jid, String phone) {

		mJid = jid;
		mPhone = phone;
		mRawNumber = phone;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getJID() {
		return mJid;
	}

	public Uri getImage() {
		return mImage;
	}

	public String getPhone() {
		return mPhone;
	}

	public String getRawNumber() {
		return mRawNumber;
	}

	public boolean getChecked() {
		return mIsChecked;
	}

	public void setChecked(boolean isChecked) {
		mIsChecked = isChecked;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setJID(String jid) {
		mJid = jid;
	}

	public void setImage(Uri image) {
		mImage = image;
	}

	public void setPhone(String phone) {
		mPhone = phone;
	}

	public void setRawNumber(String rawNumber) {
		mRawNumber = rawNumber;
	}

	@Override
	public boolean equals(Object obj) {

		if (obj instanceof ContactItem) {
			ContactItem other = ((ContactItem) obj);
			// Only phone numbers are compared, through PhoneNumberUtils.compare, which allows for
			// formatting differences; title, JID and checked state are ignored.
			return PhoneNumberUtils.compare(other.getPhone(), getPhone());
		} else {
			return false;
		}
	}
}
