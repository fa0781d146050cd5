/*
 * Turns DollGroupItem entries into list rows, picking an owner row, a doll row or a section header
 * from each item's type. Every call inflates a fresh view and ignores convertView. Headers show a
 * localized label followed by the item's count. Other rows show the display name and a circular
 * photo, and each falls back to an icon when no photo loads. The JID prefix "toy" decides both the
 * row's tag and which fallback icon is used.
 */
package com.solrario.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrario.android.R;
import com.solrario.android.model.DollGroupItem;
import com.solrario.android.utility.Utilities;

import java.util.ArrayList;

public class DollGroupMemberAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<DollGroupItem> mItems;

	/**
	 * Keeps a reference to the caller's list rather than a copy, so later changes to it appear
	 * once the adapter is notified.
	 */
	public DollGroupMemberAdapter(Context context, FragmentManager fragmentManager, ArrayList<DollGroupItem> items) {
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
		// The row id is simply its position, so ids shift when items are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView;
		LayoutInflater inflater;
		
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Type 2 is the owner row, type 1 a doll row, anything else a section header
		if (2 == mItems.get(position).getType()) {
			rowView = inflater.inflate(R.layout.dollgroup_member_owner, null);
		} else if (1 == mItems.get(position).getType()) {
			rowView = inflater.inflate(R.layout.dollgroup_member_doll, null);
		} else {
			rowView = inflater.inflate(R.layout.home_contacts_list_header, null);
			// Header rows here hide the layout's top divider line.
			rowView.findViewById(R.id.top_line).setVisibility(View.GONE);
			// Only the header at position 0 gets the members label. A header at any other position
			// gets the inviting label, for example a second header placed after the member rows.
			if (0 == position) {
				((TextView) rowView.findViewById(R.id.header))
						.setText(mContext.getString(R.string.common_members) + " "
								+ mItems.get(position).getCount());
			} else {
				((TextView) rowView.findViewById(R.id.header))
						.setText(mContext.getString(R.string.common_inviting) + " "
								+ mItems.get(position).getCount());
			}

			// Headers return early and get no tag or image.
			return rowView;
		}
		
		String nickName;
		
		// The JID, not the display name, is the value tested for the "toy" prefix.
		nickName = mItems.get(position).getJID();
		if (nickName.startsWith("toy")) {
			// Only toy rows carry their item as the tag. Every other row gets an explicit null
			// tag.
			rowView.setTag(mItems.get(position));
		} else {
			rowView.setTag(null);
		}
		
		((TextView) rowView.findViewById(R.id.name))
		.setText(mItems.get(position).getDisplayName());
		
		// A null result from getCircleImage selects the toy or user placeholder icon.
		Bitmap bitmap = Utilities.getCircleImage(mItems.get(position).getPhotoPath());
		if (null == bitmap) {
			if (nickName.startsWith("toy")) {
				((ImageView) rowView.findViewById(R.id.image)).setImageResource(R.drawable.dficon_modo);
			} else {
				((ImageView) rowView.findViewById(R.id.image)).setImageResource(R.drawable.dficon_user);
			}
		} else {
			((ImageView) rowView.findViewById(R.id.image)).setImageBitmap(bitmap);
		}
			
		return rowView;
	}

}
