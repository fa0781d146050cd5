/*
 * Supplies notices to a list view. A friend-invitation notice gets a newly built
 * NoticeFriendInvitationView on every call and is never recycled. Every other notice shows its
 * title in a single-line row.
 */
package com.solrario.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solrario.android.R;
import com.solrario.android.sqlite.model.Notice;
import com.solrario.android.view.NoticeFriendInvitationView;

import java.util.ArrayList;

public class HomeNoticesFragmentAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<Notice> mItems;

	public HomeNoticesFragmentAdapter(Context context, ArrayList<Notice> items) {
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
		// The row id is the position in the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows other than friend invitations reuse a plain-row convertView when one is given and
		// only rewrite the title text.
		View rowView = convertView;
		if (Notice.TYPE_FRIEND_INVITATION != mItems.get(position).getType()) {
			// A recycled invitation view is not the plain title layout, so it cannot serve here
			// and a new plain row is inflated in its place.
			if (null == rowView || rowView instanceof NoticeFriendInvitationView) {
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(
						R.layout.common_list_single_row_title_item, null);
			}

			String title = mItems.get(position).getTitle();

			((TextView) rowView.findViewById(R.id.item))
					.setText(title);
		} else {
			// Friend invitation notice
			rowView = new NoticeFriendInvitationView(mContext, mItems.get(position));
		}

		return rowView;
	}

}
