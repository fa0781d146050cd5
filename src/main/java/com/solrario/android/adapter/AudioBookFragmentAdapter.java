/*
 * Binds cloud audio fragment items into list rows that show a circular image and a title. Recycled
 * views are reused, and every field is bound again on each call.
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
import com.solrario.android.model.CloudAudioFragmentItem;
import com.solrario.android.utility.Utilities;

import java.util.ArrayList;

public class AudioBookFragmentAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<CloudAudioFragmentItem> mItems;

	public AudioBookFragmentAdapter(Context c, ArrayList<CloudAudioFragmentItem> itemFragments)
	{
		this.mContext = c;
		this.mItems = itemFragments;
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
		    view = inflater.inflate(R.layout.audio_category_item, null);
		}
		
		String id = mItems.get(position).getId();
		Bitmap bitmap = mItems.get(position).getImage();
		String item = mItems.get(position).getTitle();
		
		if(bitmap == null)
		{
			// A null image falls back to a bundled icon before the circular crop.
			bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.dficon_odobook);
		}
		bitmap = Utilities.getCircleImage(bitmap);
		
		ImageView imageView = (ImageView) view.findViewById(R.id.image);
		TextView textView = (TextView) view.findViewById(R.id.item);

		imageView.setImageBitmap(bitmap);
		textView.setText(item);
		
		// Tagging the row with the item's id lets a listener read it from the clicked view,
		// without looking the item up by position.
		view.setTag(id);
		
		return view;
	}
}
