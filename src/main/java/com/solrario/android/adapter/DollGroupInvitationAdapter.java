/*
 * Shows doll-group invitation candidates as an expandable list: each parent is an owner, and its
 * children are the entries mapped under the parent's JID. A child row with an empty name takes its
 * name and photo from the roster database and writes them back into the item. Child rows show a
 * disabled overlay when the item is not enabled, and a check box only for supported items. The
 * enabled state also decides whether a child can be selected. Ids are plain positions, so
 * hasStableIds reports false.
 */
package com.solrario.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrario.android.R;
import com.solrario.android.model.DollGroupItem;
import com.solrario.android.service.SolrarioService;
import com.solrario.android.sqlite.model.Roster;
import com.solrario.android.utility.Utilities;
import com.solrario.android.view.InertCheckBox;

import java.util.ArrayList;
import java.util.HashMap;

public class DollGroupInvitationAdapter extends BaseExpandableListAdapter {
	private Context mContext;
	private ArrayList<DollGroupItem> mParents;
	/**
	 * Children keyed by the parent's JID.
	 */
	private HashMap<String,ArrayList<DollGroupItem>> mChildren;
	
	public DollGroupInvitationAdapter(Context c, ArrayList<DollGroupItem> parents, HashMap<String, ArrayList<DollGroupItem>> children)
	{
		this.mContext = c;
		this.mParents = parents;
		this.mChildren = children;
	}
	
	@Override
	public int getGroupCount() {
		return mParents.size();
	}

	@Override
	public int getChildrenCount(int groupPosition)
	{
		// A parent without a map entry reports 0 children.
		ArrayList<DollGroupItem> items = mChildren.get(mParents.get(groupPosition).getJID());
		
		if(items != null)
		{
			return items.size();
		}

		return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mParents.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mChildren.get(mParents.get(groupPosition).getJID()).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {

		if(view == null)
		{
			view = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dollgroup_member_owner, null);
		}

		DollGroupItem item = mParents.get(groupPosition);

		((TextView) view.findViewById(R.id.name)).setText(item.getDisplayName());
		Bitmap bitmap = Utilities.getCircleImage(item.getPhotoPath());

		if(bitmap == null)
		{
			((ImageView) view.findViewById(R.id.image)).setImageResource(R.drawable.dficon_user);
		}
		else ((ImageView) view.findViewById(R.id.image)).setImageBitmap(bitmap);

		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {

		if(view == null)
		{
			view = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dollgroup_member_doll, null);
		}

		DollGroupItem item = mChildren.get(mParents.get(groupPosition).getJID()).get(childPosition);

		String name = item.getDisplayName();
		String photo = item.getPhotoPath();

		// An empty display name means the contact is not in the address book, so the name and
		// photo are looked up in the roster by JID. They are saved on the item, so later binds
		// skip the lookup. If no roster row exists, the empty name is shown.
		if("".equals(name)) {
			// 好友不存在通訊錄，故從db查出
			Roster r = SolrarioService.getDB(mContext).getRosterByName(item.getJID());
			if (r != null) {
				name = r.getDisplayName();
				photo = r.getPhotoPath();

				item.setDisplayName(name);
				item.setPhotoPath(photo);
			}
		}

		((TextView) view.findViewById(R.id.name)).setText(name);
		Bitmap bitmap = Utilities.getCircleImage(photo);

		// Without a photo, JIDs starting with "toy" get one bundled icon and all others the user
		// icon.
		if(bitmap == null)
		{
			if(item.getJID().startsWith("toy"))
				((ImageView) view.findViewById(R.id.image)).setImageResource(R.drawable.dficon_modo);
			else((ImageView) view.findViewById(R.id.image)).setImageResource(R.drawable.dficon_user);
		}
		else ((ImageView) view.findViewById(R.id.image)).setImageBitmap(bitmap);

		View disabled = view.findViewById(R.id.disabled);
		InertCheckBox check = (InertCheckBox) view.findViewById(R.id.checkbox);

		if(item.isEnabled())
			disabled.setVisibility(View.GONE);
		else disabled.setVisibility(View.VISIBLE);
		
		// Unsupported items hide the check box. Only supported items set its checked state, taken
		// from the item.
		if(item.isSupported())
		{
			check.setVisibility(View.VISIBLE);
			
			if(item.isChecked())
				check.setChecked(true);
			else check.setChecked(false);
		}
		else check.setVisibility(View.GONE);

		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Children that are not enabled cannot be selected, which matches the overlay shown on
		// them.
		return mChildren.get(mParents.get(groupPosition).getJID()).get(childPosition).isEnabled();
	}
}
