package com.solrario.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solrario.android.R;
import com.solrario.android.service.AccountService;

/**
 * The navigation drawer: a personal area (photo and display name) above the menu list. The
 * personal area is not a list header, so list positions start at 0 with the first item.
 */
public class DrawerView extends LinearLayout {

	public static abstract class OnPersonalAreaClickListener {
		public abstract void onClick();
	}

	private ImageView mPhoto = null;
	private TextView mName = null;
	private ListView mListView = null;
	private OnPersonalAreaClickListener mPersonalAreaClickListener = null;

	public DrawerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		View view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.drawer_view, this);

		mPhoto = (ImageView)view.findViewById(R.id.photo);
		mName = (TextView)view.findViewById(R.id.name);
		mListView = (ListView)view.findViewById(R.id.list);
		view.findViewById(R.id.header).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != mPersonalAreaClickListener) {
					mPersonalAreaClickListener.onClick();
				}
			}
		});

		refreshView();
	}

	/**
	 * Reloads the photo and display name of the signed-in account; defaults stand in for missing
	 * ones.
	 */
	public void refreshView() {
		Bitmap photo = AccountService.getPersonalPicture(getContext());
		if (null != photo) {
			mPhoto.setImageBitmap(photo);
		} else {
			mPhoto.setImageResource(R.drawable.dficon_user);
		}

		String name = AccountService.getDisplayName(getContext());
		mName.setText("".equals(name) ? getContext().getString(R.string.default_user) : name);
	}

	public void setAdapter(ListAdapter adapter) {
		mListView.setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mListView.setOnItemClickListener(listener);
	}

	public void setOnPersonalAreaClickListener(OnPersonalAreaClickListener listener) {
		mPersonalAreaClickListener = listener;
	}
}
