/*
 * Shows settings items as single-line title rows, inflating a new row on every getView call. The
 * go indicator is shown only for items whose isGoEnabled returns true.
 */
package com.solrario.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solrario.android.R;
import com.solrario.android.model.SettingsItem;

import java.util.ArrayList;

public class SettingsAdapter extends BaseAdapter {
	private ArrayList<SettingsItem> settingsItems = null;
	private Context mContext;
	
	public SettingsAdapter(Context context, ArrayList<SettingsItem> items) {
		mContext = context;
		settingsItems = items;
	}

	@Override
	public int getCount() {
		return settingsItems.size();
	}

	@Override
	public Object getItem(int position) {
		return settingsItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater;
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.common_list_single_row_title_item, null);
		((TextView) rowView.findViewById(R.id.item)).setText(settingsItems.get(position).getTitle());
		
		// The row is freshly inflated on each call, so disabled items keep the layout's own
		// visibility for the go view.
		if (settingsItems.get(position).isGoEnabled()) {
			rowView.findViewById(R.id.go).setVisibility(View.VISIBLE);
		}
		
		return rowView;
	}

}
