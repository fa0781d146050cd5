/*
 * Binds album items into list rows, each with a circular image and the album name in two text
 * views. Row 0 is the bare inflated layout with nothing bound, and row n shows item n-1, so
 * getView is offset by one against getItem. setData swaps the backing list without notifying
 * observers, so the caller must call notifyDataSetChanged.
 */
package com.solrario.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrario.android.R;
import com.solrario.android.model.AlbumItem;
import com.solrario.android.utility.Utilities;

import java.util.ArrayList;

public class AlbumListAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<AlbumItem> mItems;
	/**
	 * Set after the first album row (index 0) is bound, so the swap of its two text views'
	 * visibility happens on that first bind only.
	 */
	private boolean mInitialized = false;
	
	public AlbumListAdapter(Context c, ArrayList<AlbumItem> albums)
	{
		this.mContext = c;
		this.mItems = albums;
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
	public View getView(int position, View view, ViewGroup parent) {
		if(view == null)
		{
			final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    view = inflater.inflate(R.layout.album_list_item, null);
		}
		
		// Position 0 returns the layout as inflated or recycled, with no image or text set.
		if(position == 0)
		{
			return view;
		}
		
		int index = position - 1;
		
		Bitmap bitmap = mItems.get(index).getImage();
		
		if(bitmap == null)
		{
			// Missing album art falls back to a bundled icon, which is still cropped to a circle
			// below.
			bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.dficon_odobook);
		}
		bitmap = Utilities.getCircleImage(bitmap);
		
		ImageView imageView = (ImageView) view.findViewById(R.id.image);
		TextView textView = (TextView) view.findViewById(R.id.text);
		TextView textView2 = (TextView) view.findViewById(R.id.text2);

		imageView.setImageBitmap(bitmap);
		textView.setText(mItems.get(index).getName());
		textView2.setText(mItems.get(index).getName());
		
		if(index == 0 && mInitialized == false)
		{
			textView.setVisibility(View.INVISIBLE);
			textView2.setVisibility(View.VISIBLE);
			
			mInitialized = true;
		}
		
		return view;
	}
	
	public void setData(ArrayList<AlbumItem> items)
	{
		mItems = items;
	}
}
