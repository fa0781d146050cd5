/*
 * A horizontal scroller that lays out adapter views in one row and lets the user pick one to
 * center and highlight. setAdapter builds getCount()+1 child views, where slot 0 is a leading
 * entry that can never be selected. Touch handling turns a tap or a horizontal swipe into a
 * setSelected call. A tap uses mClickPosition, which each child's touch listener records
 * beforehand. setSelected scrolls the row, animates the text of the old and new child, and reports
 * the chosen index to the listener, so the adapter and listener must both be set before any touch.
 */
package com.solrario.android.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrario.android.R;
import com.solrario.android.adapter.AlbumListAdapter;
import com.solrario.android.utility.Log;

public class CenterFocusHorizontalListView extends HorizontalScrollView{

	private final int ONSCREEN_ALBUM_NUMBER = 3;
	private final int POSITION_DEFAULT = 1;
	private boolean mIsFirstSelect = true;

	private int mSelectedPosition = POSITION_DEFAULT;
	/**
	 * Holds the adapter count plus one, because slot 0 is the extra leading entry.
	 */
	private int mItemAmount = ONSCREEN_ALBUM_NUMBER;

	private Context mContext;
	private LinearLayout mAlbumListLayout;
	private AlbumListAdapter mAdapter = null;
	private OnSelectedListener mListener = null;
	private View[] mAlbumView;
	private int mClickPosition = 0;

	float downX,upX,downY,upY;

	public static abstract class OnSelectedListener
	{
		abstract public void onSelected(int index);
	}

	public CenterFocusHorizontalListView(Context context) {
		this(context, null);
	}

	public CenterFocusHorizontalListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.horizontalScrollViewStyle);
	}

	public CenterFocusHorizontalListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		setLayoutParams(new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setHorizontalScrollBarEnabled(false);  
		setVerticalScrollBarEnabled(false);


		mAlbumView = new View[ONSCREEN_ALBUM_NUMBER];

		mAlbumListLayout  = new LinearLayout(context);
		mAlbumListLayout.setLayoutParams(new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		this.addView(mAlbumListLayout);
	}

	public void setSelected(int position)
	{
		Log.d("Robin", "setSelected(), position ======"+position);
		/*scroll*/
		//forbid first and last to select.
		if (position==0) 
			return;
		if (position>=mItemAmount) 
			return;
		if (mAlbumView[position]==null) 
			return;

		if (position==mSelectedPosition) 
			return;

		// Because position 0 has already returned and mSelectedPosition is always at least 1, this
		// is true exactly when position > mSelectedPosition; for example, going from 2 to 3 is
		// forward and going from 2 to 1 is not.
		boolean forward = (position>mSelectedPosition && position>POSITION_DEFAULT) || !(position < mSelectedPosition && position>0);

		TextView currentChildTextViewCn = (TextView)mAlbumListLayout.getChildAt(mSelectedPosition).findViewById(R.id.text);
		TextView currentChildTextViewEn = (TextView)mAlbumListLayout.getChildAt(mSelectedPosition).findViewById(R.id.text2);

		// On the first selection only, the current child shows its text view and hides text2.
		if (mIsFirstSelect){
			currentChildTextViewCn.setVisibility(TextView.VISIBLE);
			currentChildTextViewEn.setVisibility(TextView.INVISIBLE);
			mIsFirstSelect = false;
		}

		// Centers the target child; for example, a child spanning 300 to 500 in a 600-wide view
		// gives 400 - 300 = 100.
		int scrollX = (mAlbumListLayout.getChildAt(position).getLeft()+mAlbumListLayout.getChildAt(position).getRight())/2 - getWidth()/2;

		/*add animation*/
		ObjectAnimator animatorScrollX = ObjectAnimator.ofInt(mAlbumListLayout, "scrollX", scrollX);
		animatorScrollX.setDuration(200);
		animatorScrollX.start();


		if (forward ) {
			TextView newChildTextViewCn = (TextView)mAlbumListLayout.getChildAt(position).findViewById(R.id.text);
			TextView newChildTextViewEn = (TextView)mAlbumListLayout.getChildAt(position).findViewById(R.id.text2);
			// Animation Start
			{

				AnimationSet as = new AnimationSet(false);
				// Slides the new child's text across to where text2 starts and down 50 px while it
				// grows; fillAfter keeps it there after the animation.
				TranslateAnimation ta = new TranslateAnimation(0, newChildTextViewEn.getLeft()-newChildTextViewCn.getLeft(), 0, 50);

				ta.setDuration(200);

				ScaleAnimation sa = new ScaleAnimation((float)1,(float)1.125,(float)1,(float)1.125); // X Y axis is equal
				sa.setDuration(200);

				as.addAnimation(ta);
				as.addAnimation(sa);

				as.setFillAfter(true);

				newChildTextViewCn.startAnimation(as);

			}
			// Animation End
			// Animation Start
			{

				// Forward case: the old child's text jumps to text2's offset and slides up from 50
				// to 0, undoing the earlier shift vertically only.
				TranslateAnimation ta = new TranslateAnimation(0, currentChildTextViewEn.getLeft()-currentChildTextViewCn.getLeft(), 50, 0);
				ta.setDuration(200);

				AnimationSet as = new AnimationSet(false);
				as.addAnimation(ta);
				as.setFillAfter(true);

				currentChildTextViewCn.startAnimation(as);

			}

		}
		else
		{

			TextView newChildTextViewCn = (TextView)mAlbumListLayout.getChildAt(position).findViewById(R.id.text);
			TextView newChildTextViewEn = (TextView)mAlbumListLayout.getChildAt(position).findViewById(R.id.text2);

			// Animation Start
			{

				AnimationSet as = new AnimationSet(false);
				TranslateAnimation ta = new TranslateAnimation(0, newChildTextViewEn.getLeft()-newChildTextViewCn.getLeft(), 0, 50);

				ta.setDuration(200);

				ScaleAnimation sa = new ScaleAnimation((float)1,(float)1.125,(float)1,(float)1.125); // X Y axis is equal
				sa.setDuration(200);

				as.addAnimation(ta);
				as.addAnimation(sa);

				as.setFillAfter(true);

				newChildTextViewCn.startAnimation(as);

			}
			// Animation End
			// Animation Start
			{

				// Backward case: the old child's text slides from text2's offset back to 0 while
				// rising from 50 to 0.
				TranslateAnimation ta = new TranslateAnimation(currentChildTextViewEn.getLeft()-currentChildTextViewCn.getLeft(),0,50, 0);
				ta.setDuration(200);

				AnimationSet as = new AnimationSet(false);
				as.addAnimation(ta);
				as.setFillAfter(true);

				currentChildTextViewCn.startAnimation(as);

			}
		}

		/*update content*/	
		mListener.onSelected(position-1);

		// This is updated last because the animations above still read the previous selection's
		// child.
		mSelectedPosition = position;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// ACTION_MOVE is consumed without calling super, so HorizontalScrollView's own drag
		// scrolling never runs; the row moves only through setSelected.
		switch (event.getAction()){
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			return true;

		case MotionEvent.ACTION_UP:
			upX = event.getX();
			upY = event.getY();

			// An exact zero horizontal move counts as a tap on the child last recorded by its
			// touch listener.
			if (upX==downX){
				setSelected(mClickPosition);
			}
			else{
				float deltaX = (float) Math.abs(upX - downX);
				float deltaY = (float) Math.abs(upY - downY);

				// This is the swipe angle from horizontal, in degrees. dx 30 and dy 40 give about
				// 53, which is treated as vertical and ignored; dx 40 and dy 30 give about 37,
				// which is horizontal.
				int angle = Math.round( (float) (Math.asin( deltaY / Math.sqrt( (deltaX*deltaX + deltaY*deltaY) ) ) / Math.PI * 180) );

				if  ( (upY < downY)  && (angle>45)){
					// vertical swipe up, ignored
				}
				else if ((upY > downY) && (angle>45)){
					// vertical swipe down, ignored
				}
				else if (upX < downX && angle <=45) {
					// A swipe to the left advances to the next slot, and setSelected discards it
					// past the end.
					setSelected(mSelectedPosition+1);
				}
				else if (upX > downX && angle <=45) {
					setSelected(mSelectedPosition-1);
				}
			}

			return true;
		case MotionEvent.ACTION_MOVE:
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}

	private int getScreenWidth(Context act){
		// Returns the default display's width in pixels.
		WindowManager wm = (WindowManager) act .getSystemService(Context.WINDOW_SERVICE);
		Point size = new Point();
		wm.getDefaultDisplay().getSize(size);
		return size.x;
	}



	/**
	 * The adapter's getView is called with indices 0 through getCount(), so it must provide one
	 * view more than its count.
	 */
	public void setAdapter(AlbumListAdapter adapter) {
		if (adapter==null) return;
		// The same adapter with an unchanged count reuses each existing view as convertView. No
		// views are added because they are already in the layout.
		if (adapter.equals(mAdapter) && adapter.getCount()+1 == mItemAmount)
		{
			// same adapter: refresh the existing item views in place
			for (int i=0;i<mItemAmount;i++){
				mAlbumView[i] = adapter.getView(i, mAlbumView[i], mAlbumListLayout);
				mAlbumView[i].setTag(Integer.valueOf(i));
				mAlbumView[i].setOnTouchListener(new OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent motionEvent) {
						mClickPosition = (Integer)v.getTag();
						return false;
					}
				});
			}
		}
		else
		{
			mAdapter = adapter;
			mItemAmount = mAdapter.getCount()+1;
			mAlbumView = new View[mItemAmount];
			mAlbumListLayout.removeAllViews();
			for (int i=0;i<mItemAmount;i++){
				mAlbumView[i] = mAdapter.getView(i, null, mAlbumListLayout);
				mAlbumListLayout.addView(mAlbumView[i]);
				// Slot 0 gets no tag or listener, so a tap on it reuses the previous
				// mClickPosition.
				if (i != 0)
				{
					mAlbumView[i].setTag(Integer.valueOf(i));
					mAlbumView[i].setOnTouchListener(new OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent motionEvent) {
							// Returning false only records the touched slot and leaves the event
							// to continue to normal handling.
							mClickPosition = (Integer)v.getTag();
							return false;
						}
					});
				}
			}

			int itemWidth = (int)getResources().getDimension(R.dimen.audio_album_width);
			// Centers slot 1 against the screen width rather than this view's width; for example,
			// an item width of 200 on a 1080 screen gives 300 - 540 = -240.
			int scrollX = itemWidth*1+itemWidth/2 - getScreenWidth(mContext)/2;
			mAlbumListLayout.scrollTo(scrollX, 0);

		}
	}

	/**
	 * setSelected calls this listener without a null check, so it must be set before any selection
	 * happens.
	 */
	public void setOnSelectedLisListener(OnSelectedListener listener)
	{
		this.mListener = listener;
	}
}
