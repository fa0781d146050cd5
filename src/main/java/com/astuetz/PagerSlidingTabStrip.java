package com.astuetz;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * Tab strip for a ViewPager whose adapter is an IconTextTabProvider: one TabView per page, sharing
 * the width. A tap on a tab selects its page. Under the tabs runs an underline, the current
 * page's tab gets an indicator bar, and dividers separate the tabs.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView
{
	public interface IconTextTabProvider
	{
		public TabView getPageTabView(int position);
	}

	private LinearLayout mTabsContainer = null;
	private ViewPager mPager = null;
	private Paint mPaint = new Paint();

	private int mIndicatorColor = Color.DKGRAY;
	private int mUnderlineColor = Color.LTGRAY;
	private int mDividerColor = Color.LTGRAY;
	private int mIndicatorHeight;
	private int mUnderlineHeight;
	private int mDividerWidth;
	private int mTabPadding;

	public PagerSlidingTabStrip(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setFillViewport(true);
		setWillNotDraw(false);

		float density = getResources().getDisplayMetrics().density;
		mIndicatorHeight = (int)(3 * density);
		mUnderlineHeight = (int)density;
		mDividerWidth = (int)density;
		mTabPadding = (int)(12 * density);

		mTabsContainer = new LinearLayout(context);
		addView(mTabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Builds the tabs from the pager's adapter, which must be set first.
	 */
	public void setViewPager(ViewPager pager)
	{
		mPager = pager;
		mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				invalidate();
			}
		});

		mTabsContainer.removeAllViews();
		IconTextTabProvider provider = (IconTextTabProvider)mPager.getAdapter();
		for (int i = 0; i < mPager.getAdapter().getCount(); i++)
		{
			final int position = i;
			TabView tab = provider.getPageTabView(i);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mPager.setCurrentItem(position);
				}
			});
			tab.setPadding(mTabPadding, tab.getPaddingTop(), mTabPadding, tab.getPaddingBottom());
			mTabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
		}
	}

	public void setIndicatorHeight(int indicatorHeightPx)
	{
		mIndicatorHeight = indicatorHeightPx;
		invalidate();
	}

	public void setUnderlineHeight(int underlineHeightPx)
	{
		mUnderlineHeight = underlineHeightPx;
		invalidate();
	}

	public void setUnderlineColorResource(int resId)
	{
		mUnderlineColor = getResources().getColor(resId);
		invalidate();
	}

	public void setDividerColorResource(int resId)
	{
		mDividerColor = getResources().getColor(resId);
		invalidate();
	}

	public void setTabPaddingLeftRight(int paddingPx)
	{
		mTabPadding = paddingPx;
		for (int i = 0; i < mTabsContainer.getChildCount(); i++)
		{
			View tab = mTabsContainer.getChildAt(i);
			tab.setPadding(mTabPadding, tab.getPaddingTop(), mTabPadding, tab.getPaddingBottom());
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		int count = mTabsContainer.getChildCount();
		if (null == mPager || 0 == count)
		{
			return;
		}
		int height = getHeight();

		mPaint.setColor(mUnderlineColor);
		canvas.drawRect(0, height - mUnderlineHeight, mTabsContainer.getWidth(), height, mPaint);

		View current = mTabsContainer.getChildAt(Math.min(mPager.getCurrentItem(), count - 1));
		mPaint.setColor(mIndicatorColor);
		canvas.drawRect(current.getLeft(), height - mIndicatorHeight, current.getRight(), height, mPaint);

		mPaint.setColor(mDividerColor);
		for (int i = 0; i < count - 1; i++)
		{
			View tab = mTabsContainer.getChildAt(i);
			canvas.drawRect(tab.getRight(), 0, tab.getRight() + mDividerWidth, height - mUnderlineHeight, mPaint);
		}
	}
}
