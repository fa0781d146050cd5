package com.solrario.android.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Shows prebuilt rows as they are; position n is rows.get(n). The same View may be listed at
 * several positions (e.g. a spacer).
 */
public class SettingsViewAdapter extends BaseAdapter {
	private ArrayList<View> mRows;
	
	public SettingsViewAdapter(ArrayList<View> rows) {
		mRows = rows;
	}

	@Override
	public int getCount() {
		return mRows.size();
	}

	@Override
	public Object getItem(int position) {
		return mRows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return mRows.get(position);
	}

}
