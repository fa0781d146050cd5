/*
 * Shows one of three progress bars from the progress_view layout, a circle and two horizontal
 * styles, plus a hint line. setProgressType picks the visible bar by hiding the other two, while
 * setProgressMax and setProgress always update both horizontal bars, so the value carries over
 * when switching between them.
 */
package com.solrario.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solrario.android.R;

/**
 * A ProgressView combines a circle , a horizontal and a hint TextView to instead loading and progress dialog.
 */
public class ProgressView extends LinearLayout {
	/**
	 * The type constants are the bars' own view ids, so a caller can pass a bar's id directly as
	 * the type.
	 */
	public static final int TYPE_CIRCLE = R.id.progress_circle;
	public static final int TYPE_HORIZONTAL_COMMON = R.id.progress_horizontal_common;
	public static final int TYPE_HORIZONTAL_CHAT = R.id.progress_horizontal_chat;
	
	private Context mContext = null;
	private View mView = null;
	
	private ProgressBar mProgressCircle = null;
	private ProgressBar mProgressHorizontalCommon = null;
	private ProgressBar mProgressHorizontalChat = null;
	private TextView mHintTextView = null;

	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mView = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.progress_view, this);		
		
		initView();
	}
	
	private void initView(){
		mProgressCircle = (ProgressBar)mView.findViewById(R.id.progress_circle);
		mProgressHorizontalCommon = (ProgressBar)mView.findViewById(R.id.progress_horizontal_common);
		mProgressHorizontalChat = (ProgressBar)mView.findViewById(R.id.progress_horizontal_chat);
		mHintTextView = (TextView)mView.findViewById(R.id.hint);
	}
	
	public void setProgressType(int type){
		switch(type){
			case TYPE_CIRCLE:
				mProgressCircle.setVisibility(View.VISIBLE);
				mProgressHorizontalCommon.setVisibility(View.GONE);
				mProgressHorizontalChat.setVisibility(View.GONE);
				break;
			case TYPE_HORIZONTAL_COMMON:
				mProgressCircle.setVisibility(View.GONE);
				// The progress drawable is loaded again from resources on each call that selects
				// this type.
				mProgressHorizontalCommon.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.common_progress_bar));
				mProgressHorizontalCommon.setVisibility(View.VISIBLE);
				mProgressHorizontalChat.setVisibility(View.GONE);
				break;
			case TYPE_HORIZONTAL_CHAT:
				mProgressCircle.setVisibility(View.GONE);
				mProgressHorizontalCommon.setVisibility(View.GONE);
				mProgressHorizontalChat.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.chat_progress_bar));
				mProgressHorizontalChat.setVisibility(View.VISIBLE);
				break;
			// Any unknown value, such as 0, falls back to the circle, the same as TYPE_CIRCLE.
			default:
				mProgressCircle.setVisibility(View.VISIBLE);
				mProgressHorizontalCommon.setVisibility(View.GONE);
				mProgressHorizontalChat.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The circle is left untouched; both horizontal bars take the max, whichever one is visible.
	 */
	public void setProgressMax(int max){
		mProgressHorizontalCommon.setMax(max);
		mProgressHorizontalChat.setMax(max);
	}
	
	/**
	 * ProgressBar clamps the value to its range, e.g. 150 with max 100 shows a full bar.
	 */
	public void setProgress(int progress){
		mProgressHorizontalCommon.setProgress(progress);
		mProgressHorizontalChat.setProgress(progress);
	}
	
	public void setHintText(String text){
		mHintTextView.setText(text);
	}
}
