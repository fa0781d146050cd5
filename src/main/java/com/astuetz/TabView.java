/*
 * A tab item that inflates a horizontal or vertical layout into itself and exposes setters for its
 * icon, title and badge. A click listener goes to both the icon button and the whole view, and the
 * badge appears whenever text is set and leaves the layout on hideBadge.
 */
package com.astuetz;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.astuetz.pagerslidingtabstrip.R;

public class TabView extends LinearLayout
{
	private Context mContext = null;
	private View mView = null;
	private ImageButton icon = null;
	private TextView title = null;
	private TextView badge = null;

	public TabView(Context context, Orientation orientation)
	{
		super(context);
		mContext = context;

		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Starts with the horizontal layout so layoutId is definitely assigned even though the
		// switch has no default; a null orientation throws a NullPointerException at the switch.
		int layoutId = R.layout.tabview_h;
		switch(orientation)
		{
			case HORIZONTAL:
				layoutId = R.layout.tabview_h;
				break;
			case VERTICAL:
				layoutId = R.layout.tabview_v;
				break;
		}

		// Inflating with this as root attaches the layout's children to this LinearLayout and
		// returns this, so mView is the tab itself.
		mView = inflater.inflate(layoutId, this);

		icon = (ImageButton)mView.findViewById(R.id.icon);
		title = (TextView)mView.findViewById(R.id.title);
		badge = (TextView)mView.findViewById(R.id.badge);
	}
	
	@Override
	public void setOnClickListener(OnClickListener listener)
	{
		// An ImageButton takes the touches that land on it, so it gets the same listener; without
		// this, taps on the icon would not reach the listener.
		icon.setOnClickListener(listener);
		
		super.setOnClickListener(listener);
	}

	public void setIconResourceId(int resId) {
		icon.setImageResource(resId);
	}

	public void setTitleText(String value) {
		title.setText(value);
	}
	
	public void setTitleTextColor(int color) {
		title.setTextColor(color);
	}
	
	public void setBadgeText(String value)
	{
		// The badge is made visible before the text is set, so a badge hidden by hideBadge shows
		// again; GONE also gives up its space.
		badge.setVisibility(View.VISIBLE);

		badge.setText(value);
	}

	public void hideBadge()
	{
		badge.setVisibility(View.GONE);
	}

	public enum Orientation
	{
		HORIZONTAL,
		VERTICAL
	}
}
