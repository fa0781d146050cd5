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
		View row = mRows.get(position);
		// A view can have one parent only, so a row listed again (a repeated spacer) is shown at
		// its later positions as an empty view of its height.
		if (mRows.indexOf(row) != position) {
			row = new View(parent.getContext());
			row.setMinimumHeight(mRows.get(position).getMinimumHeight());
		}
		return row;
	}

}
