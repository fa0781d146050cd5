/*
 * Shows a pager of audio book lists for one chat room, offering two tabs or one depending on the
 * functions string of the room's doll. onCreate loads the room from the database and stores in
 * mFunctions the functions of the owner's doll or, failing that, of the first "toy" member of the
 * room's group. onViewCreated then wires the ViewPager to the inner adapter and the tab strip.
 * Both the adapter and the strip styling read mFunctions, so onCreate must run first. Each page is
 * an AudioBooksFragment built from the room id and a numeric code.
 */
package com.solrario.android.view.fragment.audiobook;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.astuetz.PagerSlidingTabStrip;
import com.astuetz.TabView;
import com.solrario.android.R;
import com.solrario.android.service.SolrarioService;
import com.solrario.android.sqlite.model.ChatGroup;
import com.solrario.android.sqlite.model.ChatRoom;
import com.solrario.android.sqlite.model.Doll;

public class AudioTabFragment extends Fragment {
	public static final String TAG = "AudioTabFragment";
	/**
	 * Pager positions that getItem uses to choose the numeric code passed to each page.
	 */
	final static int TAB_AUDIO_BOOKS = 0;
	final static int TAB_CLOUD_BOOKS = 1;
	private PagerSlidingTabStrip mTabs;
	private ViewPager mPager;
	private MyPagerAdapter mAdapter;
	/**
	 * Starts empty, so when no doll is found contains("002") is false and the single-page layout
	 * is used.
	 */
	private String mFunctions = "";
	private int mChatRoomId = -1;

	public static AudioTabFragment newInstance(final int chatRoomId) {
		final AudioTabFragment fragment = new AudioTabFragment();
		final Bundle bundle = new Bundle();
		bundle.putInt("com.solrario.android.extra.CHATROOM_ID", chatRoomId);
		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reads the id that newInstance stored, or -1 if the argument is missing.
		mChatRoomId = getArguments()
				.getInt("com.solrario.android.extra.CHATROOM_ID", -1);
		final ChatRoom chatRoom = SolrarioService.getDB(
				getActivity().getApplicationContext()).getChatRoom(mChatRoomId);
		final Doll userDoll = SolrarioService.getDB(
				getActivity().getApplicationContext()).getDollByJid(
				chatRoom.getWhose());
		if (userDoll != null) {
			mFunctions = userDoll.getFunctions();
		} else {
			final ChatGroup group = SolrarioService.getDB(
					getActivity().getApplicationContext()).getGroupByName(
					chatRoom.getGroup());
			if (group != null) {
				Doll groupDoll = SolrarioService
						.getDB(getActivity().getApplicationContext())
						.getDollByJid(
								getDollWithinMember(group.getMembers()));
				if (groupDoll != null) {
					mFunctions = groupDoll.getFunctions();
				} else {
					// Finishing the activity does not end this method: mFunctions stays empty and
					// setRetainInstance still runs.
					getActivity().finish();
				}
			} else {
				getActivity().finish();
			}
		}
		// Keeps this instance, and the mFunctions already resolved, across configuration changes,
		// so the database lookups are not repeated.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_audio_tab, container, false);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mTabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
		mPager = (ViewPager) view.findViewById(R.id.pager);
		// Uses the child fragment manager, so the page fragments belong to this fragment rather
		// than to the activity.
		mAdapter = new MyPagerAdapter(getChildFragmentManager());
		mPager.setAdapter(mAdapter);
		// 0 dip converts to 0 pixels at any density, so pages sit edge to edge.
		final int pageMargin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 0, getResources()
						.getDisplayMetrics());
		mPager.setPageMargin(pageMargin);
		mPager.setBackgroundColor(getActivity().getResources().getColor(
				R.color.home_fragment_bg_color));
		mTabs.setViewPager(mPager);
		mTabs.setDividerColorResource(R.color.transparent);
		mTabs.setIndicatorHeight(0);
		// The tab strip is only shown when the doll supports function "002"
		if (mFunctions.contains("002")) {
			mTabs.setTabPaddingLeftRight(0);
			// Density is pixels per dip, so the underline is about 1dp tall, for example 2 px at
			// density 2.0, after the cast truncates.
			mTabs.setUnderlineHeight((int) getResources().getDisplayMetrics().density);
			mTabs.setUnderlineColorResource(R.color.md_transparent_gray);
		} else {
			mTabs.setVisibility(View.GONE);
			mTabs.setUnderlineHeight(0);
		}
	}
	
	/**
	 * Returns the first comma-separated entry that begins with "toy", so "abc,toy7,toy9" gives
	 * "toy7". It returns "" when none matches, and entries are not trimmed, so " toy7" does not
	 * match.
	 */
	private String getDollWithinMember(String members) {
		String dollJid = "";
		String[] memberArray = members.split(",");
		for (String member : memberArray) {
			if (member.startsWith("toy")) {
				dollJid = member;
				break;
			}
		}
		return dollJid;
	}

	public class MyPagerAdapter extends FragmentPagerAdapter implements
			PagerSlidingTabStrip.IconTextTabProvider {

		/**
		 * Titles and icons come from parallel resource arrays. getCount follows the title array,
		 * so the icon array must have an entry at each title position.
		 */
		private String[] TITLES = null;
		private TypedArray ICONS = null;
		public MyPagerAdapter(final FragmentManager fm) {
			super(fm);
			if (mFunctions.contains("002")) {
				TITLES = getResources().getStringArray(R.array.audio_items);
				ICONS = getResources().obtainTypedArray(R.array.audio_icons);
			} else {
				TITLES = getResources().getStringArray(R.array.audio_item);
				ICONS = getResources().obtainTypedArray(R.array.audio_icon);
			}
		}

		@Override
		public int getCount() {
			return TITLES.length;
		}

		@Override
		public TabView getPageTabView(final int position) {
			TabView mTabView = new TabView(getActivity(),
					TabView.Orientation.HORIZONTAL);
			mTabView.setTitleText(TITLES[position]);
			mTabView.setTitleTextColor(getResources().getColor(
					R.color.app_main));
			// Uses resource id 0 when the icon array holds no resource at this position.
			mTabView.setIconResourceId(ICONS.getResourceId(position, 0));
			// Hides each tab to match the strip, which onViewCreated sets to GONE in the same
			// case.
			if (!mFunctions.contains("002")) {
				mTabView.setVisibility(View.GONE);
			}
			return mTabView;
		}

		/**
		 * Only with "002" does position 0 get code 257. Every other position, and every position
		 * without "002", gets 258.
		 */
		@Override
		public SherlockFragment getItem(final int position) {
			if (mFunctions.contains("002")) {

				switch (position) {
				case TAB_AUDIO_BOOKS:
					return AudioBooksFragment
							.newInstance(mChatRoomId, 257); 
				case TAB_CLOUD_BOOKS:
					return AudioBooksFragment
							.newInstance(mChatRoomId, 258);
				}
			}
			return AudioBooksFragment
					.newInstance(mChatRoomId, 258);
		}

	}

}
