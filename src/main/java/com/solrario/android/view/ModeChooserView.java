package com.solrario.android.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrario.android.R;

import java.util.ArrayList;

/**
 * A list of modes, given as string resource ids, shown at the bottom over a dimmed screen. A tap
 * on a mode reports it; a tap on the common_cancel row or outside the list cancels. The callers
 * show and hide the view.
 */
public class ModeChooserView extends FrameLayout {

	public static interface OnSelectedListener {
		public void onItemSelected(int position, int selectedStringResId, ArrayList<Integer> list);
		public void onCancelled();
	}

	private LinearLayout mListLayout = null;
	private OnSelectedListener mListener = null;

	public ModeChooserView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0x80000000);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != mListener) {
					mListener.onCancelled();
				}
			}
		});

		mListLayout = new LinearLayout(context);
		mListLayout.setOrientation(LinearLayout.VERTICAL);
		mListLayout.setBackgroundColor(Color.WHITE);
		// Taps between the rows must not reach the dimmed background.
		mListLayout.setClickable(true);
		addView(mListLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
	}

	/**
	 * The same list object is handed back by onItemSelected, so callers can tell lists apart.
	 */
	public void setList(final ArrayList<Integer> list) {
		mListLayout.removeAllViews();
		int padding = (int)(16 * getResources().getDisplayMetrics().density);

		for (int i = 0; i < list.size(); i++) {
			final int position = i;
			final int stringResId = list.get(i);
			TextView row = new TextView(getContext());
			row.setText(getContext().getString(stringResId));
			row.setTag(stringResId);
			row.setGravity(Gravity.CENTER);
			row.setTextSize(18);
			row.setTextColor(Color.BLACK);
			row.setPadding(padding, padding, padding, padding);
			row.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (null == mListener) {
						return;
					}
					if (R.string.common_cancel == stringResId) {
						mListener.onCancelled();
					} else {
						mListener.onItemSelected(position, stringResId, list);
					}
				}
			});
			mListLayout.addView(row);
		}
	}

	/**
	 * Marks the row of the given string id in the app colour; call it after setList.
	 */
	public void setSelectedMode(int stringResId) {
		for (int i = 0; i < mListLayout.getChildCount(); i++) {
			TextView row = (TextView)mListLayout.getChildAt(i);
			row.setTextColor(((Integer)row.getTag() == stringResId) ? getResources().getColor(R.color.app_main) : Color.BLACK);
		}
	}

	public void setOnSelectedListener(OnSelectedListener listener) {
		mListener = listener;
	}
}
