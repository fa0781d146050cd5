/*
 * Builds a hint card from the hint_view layout and keeps its title and description text views so
 * callers can fill them. The card's OK button sets this whole view to GONE; showing it again is up
 * to the caller.
 */
package com.solrario.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solrario.android.R;

/**
 * A hint card over a dimmed screen. The caller shows it and its OK button hides it again.
 */
public class HintView extends FrameLayout {

	private TextView mTitle = null;
	private TextView mDesc = null;

	public HintView(Context context, AttributeSet attrs) {
		super(context, attrs);
		View view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.hint_view, this);

		mTitle = (TextView)view.findViewById(R.id.title);
		mDesc = (TextView)view.findViewById(R.id.desc);
		view.findViewById(R.id.ok).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// GONE rather than INVISIBLE, so the hidden card takes no layout space.
				setVisibility(View.GONE);
			}
		});
	}

	public void setTitle(String title) {
		mTitle.setText(title);
	}

	public void setDesc(CharSequence desc) {
		mDesc.setText(desc);
	}
}
