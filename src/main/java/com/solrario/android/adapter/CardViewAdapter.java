package com.solrario.android.adapter;

import android.view.View;

import java.util.ArrayList;

/**
 * Shows prebuilt card views as they are, like SettingsViewAdapter.
 */
public class CardViewAdapter extends SettingsViewAdapter {
	
	public CardViewAdapter(ArrayList<View> cards) {
		super(cards);
	}

}
