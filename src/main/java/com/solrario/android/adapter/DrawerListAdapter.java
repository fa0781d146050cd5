package com.solrario.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrario.android.R;
import com.solrario.android.model.DrawerItem;

import java.util.ArrayList;

public class DrawerListAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<DrawerItem> mItems;
	
	public DrawerListAdapter(Context context, ArrayList<DrawerItem> items) {
		mContext = context;
		mItems = items;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.drawer_list_item, null);
		}
		DrawerItem item = mItems.get(position);
		ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
		if (item.getIconResId() == -1) {
			icon.setVisibility(View.GONE);
		} else {
			icon.setImageResource(item.getIconResId());
			icon.setVisibility(View.VISIBLE);
		}
		((TextView) convertView.findViewById(R.id.title)).setText(item.getTitle());
		
		return convertView;
	}

}
