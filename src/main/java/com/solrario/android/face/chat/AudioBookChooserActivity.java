/*
 * Shows a category's audiobook albums in a center-focused horizontal list above the tracks of the
 * selected album, and returns the tapped track to the caller as two text messages in the result
 * intent. Albums (per category) and tracks (per album) are read from the local database when their
 * timestamp in shared preferences is less than a day old and the stored list is non-empty.
 * Otherwise a worker thread queries the store service, reconciles the response with the stored
 * rows by updating, creating and deleting them, and saves a new timestamp. Worker results reach
 * the views through mHandler and two refresh runnables, which re-post themselves every 800 ms
 * until their data is present. A broadcast reporting an XMPP disconnect with reason conflict
 * closes the screen.
 */
package com.solrario.android.face.chat;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.solrario.android.Manifest;
import com.solrario.android.R;
import com.solrario.android.adapter.AlbumListAdapter;
import com.solrario.android.data.D;
import com.solrario.android.data.G;
import com.solrario.android.model.AlbumItem;
import com.solrario.android.service.SolrarioService;
import com.solrario.android.sqlite.model.AudioBookAlbum;
import com.solrario.android.sqlite.model.AudioBookTrack;
import com.solrario.android.utility.Log;
import com.solrario.android.utility.Utilities;
import com.solrario.android.view.CenterFocusHorizontalListView;
import com.solrario.android.view.ProgressView;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered as the track list's click listener, but a tap only records the position; nothing is
 * returned until the submit menu item is used, and the home button returns RESULT_CANCELED.
 */
public class AudioBookChooserActivity extends SherlockFragmentActivity implements AdapterView.OnItemClickListener{
	private final String TAG = "AudioBookChooser";
	/**
	 * The only message code mHandler acts on; it triggers loading the tracks of the first album.
	 */
	private final int MESSAGE_REFRESH_LIST = 0x901;


	private XMPPBroadcastReceiver mXMPPBroadcastReceiver = new XMPPBroadcastReceiver();
	/**
	 * Backs mAlbumAdapter and is filled either on the main thread (cached path) or on a worker
	 * thread (network path); loadImage threads look an item up by the index it had when it was
	 * added.
	 */
	private ArrayList<AlbumItem> mAlbumItems = new ArrayList<AlbumItem>();
	/**
	 * The same list instance is handed to TracksAdapter, so it is cleared and refilled in place;
	 * onDestroy sets it to null, which the refresh runnable and the posted track swap both check.
	 */
	private ArrayList<TrackItem> mTrackItems = new ArrayList<TrackItem>();

	private AlbumListAdapter mAlbumAdapter = null;
	private TracksAdapter mTrackAdapter = null;

	private ImageView mRightArrow;
	private ImageView mLeftArrow;
	private CenterFocusHorizontalListView mAlbumList;
	private ListView mListView = null;
	private ProgressView mProgress = null;

	/**
	 * Index of the centered album; submitFile uses it to pick the matching photo URL from
	 * mAlbumImageUrl.
	 */
	private int mAlbumPosition;

	/**
	 * Category id from the launching intent; it keys the album query, the database lookup and the
	 * album timestamp preference.
	 */
	private String mID = "";
	/**
	 * Position of the tapped track, -1 meaning none; submit does nothing while it is -1, and
	 * selecting another album resets it.
	 */
	private int nowChosen = -1;
	/**
	 * Album whose tracks were requested last; a network result is applied only if its album still
	 * matches, so a slow reply for an earlier album cannot replace the current list.
	 */
	private String mTrackAlbumID = null;

	/**
	 * Photo URLs appended in the same order albums are added, so an album index also indexes this
	 * list.
	 */
	private ArrayList<String> mAlbumImageUrl = new ArrayList<String>();
	/**
	 * Plain row for one track; length is in seconds, as getDurationString formats it.
	 */
	private class TrackItem {

		private String title = "";
		private String url = "";
		private int length = 0;


		private TrackItem(String t, String u, int l) {
			this.title = t;
			this.url = u;
			this.length = l;
		}
		
		public String getTitle() { return this.title; }
		public String getUrl() { return this.url; }
		public int getLength() { return this.length; }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		Utilities.initLanguage(getApplicationContext(), metrics);
		
		// getExtras() is null when the intent carries no extras, so this activity must be started
		// with at least one extra or this line throws.
		mID = getIntent().getExtras().getString("com.solrario.android.extra.CATEGORY_ID", "");
		
		// Views and adapters must exist before getAlbumList runs, because both its cached path and
		// its callbacks use mProgress, the adapters and the lists.
		initView();
		initActionBar();

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.solrario.android.action.XMPP_STATE");
		// Only senders holding this permission can deliver the XMPP state broadcast.
		registerReceiver(mXMPPBroadcastReceiver, filter, Manifest.permission.C2D_MESSAGE, null);
		
		getAlbumList();
	}

	@Override
	protected void onDestroy() {
		// Pending refreshes are dropped before the lists are nulled; worker threads may still
		// finish later, which is why the posted track swap checks mTrackItems for null.
		mHandler.removeCallbacks(mFreshAlbumsRunnable);
		mHandler.removeCallbacks(mFreshTracksRunnable);
		unregisterReceiver(mXMPPBroadcastReceiver);
		
		mAlbumItems = null;
		mTrackItems = null;

		mAlbumAdapter = null;
		mTrackAdapter = null;
		
		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();
		// Every close path in this class goes through finish, so each one plays this slide-out
		// transition.
		overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
	}

	@Override
	public void	onBackPressed () {
		// No result is set here, so the caller receives the platform default, RESULT_CANCELED.
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.file_chooser_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // The home button counts as cancel.
        if (item.getItemId() == android.R.id.home) {
			setResult(Activity.RESULT_CANCELED);
			finish();
			return true;
        } else if (item.getItemId() == R.id.file_chooser_submit) {
			// nowChosen indexes mTrackAdapter, which is the list shown when the track was tapped,
			// since changing album resets it to -1.
			if (nowChosen >= 0) { 
				submitFile(mTrackAdapter.getItem(nowChosen));
			}
			return true;
        }

		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View v, int position,
			long arg3) {
		// Only the position is stored; the track is sent later by the submit menu item.
		nowChosen = position;
	}

	private void initActionBar() {

		// The platform action bar can be null, in which case configuration is skipped.
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			getActionBar().setHomeButtonEnabled(true);
			getActionBar().setBackgroundDrawable(
					getResources().getDrawable(R.drawable.actionbar_bg));
			getActionBar().setDisplayShowCustomEnabled(true);
		}
	}

	private void initView() {

		Intent i = getIntent();
		if (i != null) {
			// The title comes from the ALBUM_CATEGORY extra; a missing extra gives a null title.
			setTitle(i.getStringExtra("com.solrario.android.extra.ALBUM_CATEGORY"));
		}

		setContentView(R.layout.audiobook_chooser);
		
		mProgress = (ProgressView) findViewById(R.id.progress);
		mProgress.setHintText(getString(R.string.common_loading));
		// Stays visible until tracks are shown, either by the cached path in getTrackList or by
		// mFreshTracksRunnable.
		mProgress.setVisibility(View.VISIBLE);
		
		ImageView mCategoryBackground = (ImageView) findViewById(R.id.category_background);
		
		// Background is a blurred copy of the shared category image, or of a bundled drawable when
		// none is set.
		if(G.gCategoryImage != null){
			mCategoryBackground.setImageBitmap(blurBitmap(G.gCategoryImage));
		}else{
			mCategoryBackground.setImageBitmap(blurBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.dficon_odobook)));
		}
		
		mLeftArrow = (ImageView) findViewById(R.id.img_gol);
		// Both arrows start hidden; mFreshAlbumsRunnable shows the right one once more than one
		// album exists and onSelected updates both after that.
		mLeftArrow.setVisibility(View.INVISIBLE);
		mRightArrow = (ImageView) findViewById(R.id.img_gor);
		mRightArrow.setVisibility(View.INVISIBLE);

		// The adapter wraps mTrackItems itself, so later changes to that list show after
		// notifyDataSetChanged.
		mTrackAdapter = new TracksAdapter(getApplicationContext(),
				R.layout.file_view, mTrackItems);
		mListView = (ListView) findViewById(R.id.list);
		mListView.setAdapter(mTrackAdapter);
		mListView.setOnItemClickListener(this);


		// The adapter is attached to mAlbumList later by mFreshAlbumsRunnable, once albums are
		// present.
		mAlbumAdapter = new AlbumListAdapter(getApplicationContext(),
				mAlbumItems);
		mAlbumList = (CenterFocusHorizontalListView) findViewById(R.id.h_list);
		mAlbumList.setOnSelectedLisListener(new CenterFocusHorizontalListView.OnSelectedListener() {

			// Loads the tracks of the centered album and sets the arrows by position; with three
			// albums, 0 shows only the right arrow, 2 only the left, and 1 both, while a single
			// album takes the first branch.
			public void onSelected(int position) {
				mProgress.setVisibility(View.VISIBLE);
				getTrackList(mAlbumItems.get(position).getID());
				if (position == 0) {
					mLeftArrow.setVisibility(View.INVISIBLE);
					mRightArrow.setVisibility(View.VISIBLE);
				} else if (position == mAlbumItems.size() - 1) {
					mLeftArrow.setVisibility(View.VISIBLE);
					mRightArrow.setVisibility(View.INVISIBLE);
				} else {
					mLeftArrow.setVisibility(View.VISIBLE);
					mRightArrow.setVisibility(View.VISIBLE);
				}
				mAlbumPosition = position;
				// Clearing the check and nowChosen keeps a track tapped in the previous album from
				// being submitted.
				mListView.setItemChecked(-1, true);
				nowChosen = -1;
			}
		});
	}

	/**
	 * Pads single digits with a leading zero, so 7 gives "07" and 42 stays "42".
	 */
	private String twoDigitString(int number) {

		if (number == 0) {
			return "00";
		}

		if (number / 10 == 0) {
			return "0" + number;
		}

		return String.valueOf(number);
	}

	/**
	 * 回傳一個 MM:SS 的格式字串來表示播放的總長度時間
	 * 
	 * @param duration
	 *            傳入的總長度，單位是秒
	 */
	private String getDurationString(int duration) {

		int mins, secs;

		// Whole hours are dropped before splitting: 3725 s becomes 125 s, that is 2 min 5 s, shown
		// as "02 : 05".
		duration = duration % 3600;
		mins = duration / 60;
		secs = duration % 60;

		return (twoDigitString(mins) + " : " + twoDigitString(secs));
	}
	
	/**
	 * Renders each track as its title plus formatted length, hiding the play button; it keeps its
	 * own reference to the list passed to the superclass and reads counts and items from it.
	 */
	private class TracksAdapter extends ArrayAdapter<TrackItem> {

		private Context context;
		private int id;
		private ArrayList<TrackItem> items;

		private TracksAdapter(Context ctx, int it,
				ArrayList<TrackItem> objects) {
			super(ctx, it, objects);

			context = ctx;
			id = it;
			items = objects;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public TrackItem getItem(int position) {
			return (TrackItem) items.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			// Recycled rows are reused; only new rows are inflated from the layout id given to the
			// constructor.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(id, null);
			}

			TrackItem item = (TrackItem) items.get(position);
			if (item != null) {
				TextView name = (TextView) v.findViewById(R.id.name);
				TextView info = (TextView) v.findViewById(R.id.info);
				String title = ((TrackItem) item).getTitle();
				int duration = ((TrackItem) item).getLength();

				if (name != null) {
					name.setText(title);
				}

				if (info != null) {
					info.setText(getDurationString(duration));
				}

				// Unlike name and info this view is not null-checked, so the row layout must
				// contain play_pause.
				v.findViewById(R.id.play_pause).setVisibility(View.GONE);
			}

			return v;
		}

	}

	/**
	 * Builds the two result messages from the track and the current album, then closes with
	 * RESULT_OK.
	 */
	private void submitFile(TrackItem track) {
		
		Intent data = new Intent();
		
		String message1 = "";
		if (track.getUrl().startsWith("file://")) {
			message1 = "*remote-audiobook-builtin " + track.getUrl().replace("file://", "");
		} else {
			message1 = "*remote-audiobook " + track.getUrl().replace("http://", "");
			String filePath = message1.substring(message1.indexOf("/") + 1);
			message1 = message1.substring(0, message1.indexOf("/"));
			message1 += " " + filePath;
		}
		
		// Relies on mAlbumImageUrl having an entry at mAlbumPosition, that is, on the parallel
		// ordering of the two album lists.
		String message2 = "*remote-audiobook" + track.getTitle() + " " + mAlbumImageUrl.get(mAlbumPosition);
		
		data.putExtra("com.solrario.android.extra.AUDIO_MESSAGE_1", message1);
		data.putExtra("com.solrario.android.extra.AUDIO_MESSAGE_2", message2);
		
		setResult(Activity.RESULT_OK, data);
		finish();
	}
	
	@SuppressWarnings("deprecation")
	private void getAlbumList() {
		// Stays 0 when mID is blank or the preference read fails, which forces a network refresh
		// below.
		long lastTimestampMillis = 0;
		
		try {
			if (mID != null && !"".equals(mID)) {
				lastTimestampMillis = Utilities.getLongFromSharedPreferences(getApplicationContext(), "APP_SETTINGS",
						"audiobook_album_update_" + mID);
			}
		} catch (Exception ee) {
			Log.w(TAG, "getAlbumList exception message = " + ee.getMessage());
		}
		

		try {
			// already update within a day
			long newTimestampMillis = System.currentTimeMillis();
			// With stored time T, the network is used when now minus one day is later than T; T =
			// 0 therefore always takes this branch.
			if (newTimestampMillis - Utilities.getMillSecondsPerDay() > lastTimestampMillis) {
				updateAlbumList(mID, newTimestampMillis);
			} else {

				List<AudioBookAlbum> albumList = SolrarioService
						.getDB(getApplicationContext()).getAllAudioBookAlbums(mID);

				if (albumList != null && albumList.size() > 0) {

					for (AudioBookAlbum album : albumList) {

						// The index is taken before adding, so it is the position the new item
						// gets.
						final int index = mAlbumItems.size();

						final String path = album.getPhoto();
						
						Log.e(TAG, "path="+path);
						
						mAlbumImageUrl.add(path);
						
						if (mAlbumItems.add(new AlbumItem(null, album.getName(), album.getAlbum()))) {
							// Each album cover loads on its own thread.
							new Thread() {
								public void run() {
									loadImage(index, path);
								}
							}.start();
						}
					}

					// The message loads the first album's tracks; the delayed runnable attaches
					// the album adapter.
					mHandler.sendEmptyMessage(MESSAGE_REFRESH_LIST);
					mHandler.removeCallbacks(mFreshAlbumsRunnable);
					mHandler.postDelayed(mFreshAlbumsRunnable, 800);
				} else {
					// An empty cache falls back to the network even when the timestamp is fresh.
					updateAlbumList(mID, newTimestampMillis);
				}
			}
		} catch (Exception eee) {
			Log.w(TAG, "getAlbumList exception message = " + eee.getMessage());
		}
	}

	/**
	 * Runs on a worker thread; lastTimestampMillis is the time to store once the reply has been
	 * applied, and categoryID is used only for that preference key.
	 */
	private void updateAlbumList(final String categoryID,
			final long lastTimestampMillis) {

		new Thread() {

			@Override
			public void run() {

				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

				params.add(new BasicNameValuePair("type",
						"query"));
				params.add(new BasicNameValuePair("kind",
						"2"));
				params.add(new BasicNameValuePair("category", mID));
				params.add(new BasicNameValuePair(
						"country", "TW"));

				// On a null response nothing is changed, no refresh is posted and the timestamp is
				// not saved.
				String response = Utilities.requestHttp(
						D.SERVICE_STORE_URL, params);

				// Stored rows are read first so the reply can be reconciled against them.
				List<AudioBookAlbum> oldList = SolrarioService.getDB(
						getApplicationContext())
						.getAllAudioBookAlbums(mID);

				if (response != null) {
					try {
						JSONObject json = new JSONObject(response);
						int result = json.getInt("result");

						// Only a result code of 0 is applied.
						if (result == 0) {

							JSONArray array = json.getJSONArray("album");
							int length = array.length();
							// The in-memory albums are rebuilt from the reply in server order.
							mAlbumItems.clear();

							for (int i = 0; i < length; i++) {

								String id = ((JSONObject) array.get(i))
										.getString("albumID");
								String title = ((JSONObject) array.get(i))
										.getString("title");
								
								final String path = ((JSONObject) array.get(i))
										.getString("photoUrl");
								
								mAlbumImageUrl.add(path);
								
								// Each reply album is matched to a stored row by album id; matched
								// rows leave oldList, so what remains at the end are albums the
								// server no longer lists.
								if (oldList != null && oldList.size() > 0) {

									int lenOld = oldList.size();
									boolean isNew = true;

									for (int j = 0; j < lenOld; j++) {
										AudioBookAlbum oldAlbum = oldList.get(j);
										if (oldAlbum.getAlbum().equals(id)) {

											final int index = mAlbumItems.size();

											if (mAlbumItems
													.add(new AlbumItem(null, title, id))) {
												new Thread() {

													public void run() {
														loadImage(index, path);
													}
												}.start();
											}

											// The stored row is written only when its title or
											// photo URL differs from the reply.
											if (!oldAlbum.getName().equals(title)
													|| !oldAlbum.getPhoto().equals(
															path)) {
												SolrarioService
														.getDB(getApplicationContext())
														.updateAudioBookAlbumTitleAndPath(
																oldAlbum.getId(), title,
																path);
											}

											oldList.remove(j);

											lenOld = oldList.size();

											isNew = false;

											// keep scanning from the same index after the removal
											j--;
										}
									}

									// An album without a stored match is shown and inserted as a
									// new row.
									if (isNew) {
										// added a new Album
										final int index = mAlbumItems.size();
										if (mAlbumItems.add(new AlbumItem(null,
												title, id))) {

											new Thread() {
												public void run() {
													loadImage(index, path);
												}
											}.start();

											SolrarioService
													.getDB(getApplicationContext())
													.createAudioBookAlbum(
															new AudioBookAlbum(
																	mID, id,
																	title, path, ""));
										}
									}
								} else {
									// added a new Album
									final int index = mAlbumItems.size();
									Log.e("Bennnnnnnnn", "id="+id+" title="+title+" path="+path);
									if (mAlbumItems.add(new AlbumItem(null,
											title, id))) {

										new Thread() {
											public void run() {
												loadImage(index, path);
											}
										}.start();
										
										SolrarioService
												.getDB(getApplicationContext())
												.createAudioBookAlbum(
														new AudioBookAlbum(mID,
																id, title,
																path, ""));
									}
								}
							}

							// Leftover stored albums are deleted from the database.
							if (oldList != null) {
								for (AudioBookAlbum album : oldList) {
									SolrarioService
											.getDB(getApplicationContext())
											.deleteAudioBookAlbumById(album.getId());
								}
							}

							// Loads the first album's tracks and refreshes the album list without
							// the usual delay.
							mHandler.sendEmptyMessage(MESSAGE_REFRESH_LIST);
							mHandler.removeCallbacks(mFreshAlbumsRunnable);
							mHandler.post(mFreshAlbumsRunnable);

							// Saved only after the whole reply is applied; a parse error skips it,
							// so the next open queries again.
							Utilities
							.setValueToSharedPreferences(
									getApplicationContext(),
									"APP_SETTINGS",
									"audiobook_album_update_" + categoryID, lastTimestampMillis);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}
	
	@SuppressWarnings("deprecation")
	private void getTrackList(String albumID) {
		// Set before anything else so replies still pending for previously selected albums are
		// discarded.
		mTrackAlbumID = albumID;
		long lastTimestampMillis = 0;
		
		try {
			if (albumID != null && !"".equals(albumID)) {
				lastTimestampMillis = Utilities.getLongFromSharedPreferences(getApplicationContext(), "APP_SETTINGS",
						"audiobook_track_update_" + albumID);
			}
		} catch (Exception ee) {
			Log.w(TAG, "getTrackList exception message = " + ee.getMessage());
		}

		try {
			// already update within a day
			long newTimestampMillis = System.currentTimeMillis();
			// Same one-day rule as albums, tracked per album id.
			if (newTimestampMillis - Utilities.getMillSecondsPerDay() > lastTimestampMillis) {
				updateTrackList(albumID, newTimestampMillis);
			} else {
				List<AudioBookTrack> artistList = SolrarioService
						.getDB(getApplicationContext())
						.getAllAudioBookTracks(albumID);

				if (artistList != null && artistList.size() > 0) {

					// The cached path fills mTrackItems directly on the main thread and hides the
					// progress view at once.
					mProgress.setVisibility(View.GONE);

					mTrackItems.clear();

					for (AudioBookTrack album : artistList) {
						mTrackItems.add(new TrackItem(
								album.getName(),
								album.getURL(),
								album.getLength()));
					}

					mHandler.removeCallbacks(mFreshTracksRunnable);
					mHandler.postDelayed(mFreshTracksRunnable, 800);
				} else {
					// An empty cache falls back to the network.
					updateTrackList(albumID, newTimestampMillis);
				}
			}
		} catch (Exception eee) {
			Log.w(TAG, "getTrackList exception message = " + eee.getMessage());
		}
	}

	/**
	 * Runs on a worker thread with the same reconcile scheme as updateAlbumList, matching tracks
	 * by track id.
	 */
	private void updateTrackList(final String albumID,
			final long lastTimestampMillis) {

		new Thread() {

			@Override
			public void run() {

				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

				params.add(new BasicNameValuePair("type",
						"query"));
				params.add(new BasicNameValuePair("kind",
						"4"));
				params.add(new BasicNameValuePair("device",
						"app"));
				params.add(new BasicNameValuePair("album",
						albumID));

				String response = Utilities.requestHttp(
						D.SERVICE_STORE_URL, params);

				List<AudioBookTrack> oldList = SolrarioService.getDB(
						getApplicationContext())
						.getAllAudioBookTracks(albumID);

				if (response != null) {
					try {
						JSONObject json = new JSONObject(response);
						int result = json.getInt("result");

						if (result == 0) {

							JSONArray array = json.getJSONArray("audiobook");
							int length = array.length();

							// mTrackItems backs TracksAdapter, so the new tracks are collected
							// here and swapped in on the main thread.
							final ArrayList<TrackItem> newItems = new ArrayList<TrackItem>();

							for (int i = 0; i < length; i++) {

								String trackID = ((JSONObject) array.get(i))
										.getString("audiobookID");
								String title = ((JSONObject) array.get(i))
										.getString("title");
								String url = ((JSONObject) array.get(i))
										.getString("audioUrl");
								// A non-numeric length throws here; the catch below then abandons
								// the whole reply, leaving the database partly updated and the
								// timestamp unsaved.
								int len = Integer
										.valueOf(((JSONObject) array.get(i))
												.getString("length"));

								if (oldList != null && oldList.size() > 0) {

									int lenOld = oldList.size();
									boolean isNew = true;

									for (int j = 0; j < lenOld; j++) {
										AudioBookTrack oldAlbum = oldList.get(j);
										if (oldAlbum.getTrack().equals(trackID)) {

											newItems.add(new TrackItem(title,
													url, len));

											// The stored row is written only when its title or URL
											// changed.
											if (!oldAlbum.getName().equals(title)
													|| !oldAlbum.getURL().equals(
															url)) {
												SolrarioService
														.getDB(getApplicationContext())
														.updateAudioBookTrackTitleAndPath(
																oldAlbum.getId(), title,
																url);
											}

											oldList.remove(j);

											lenOld = oldList.size();

											isNew = false;

											// keep scanning from the same index after the removal
											j--;
										}
									}

									// A track without a stored match is inserted with its length.
									if (isNew) {
										// added a new Track
										newItems.add(new TrackItem(title,
												url, len));

										SolrarioService
												.getDB(getApplicationContext())
												.createAudioBookTrack(
														new AudioBookTrack(
																albumID, trackID,
																title, url, "", len));
									}
								} else {
									// added a new Track
									newItems.add(new TrackItem(title,
											url, len));

									SolrarioService.getDB(getApplicationContext())
											.createAudioBookTrack(
													new AudioBookTrack(albumID,
															trackID, title,
															url, "", len));
								}
							}

							// Stored tracks missing from the reply are deleted.
							if (oldList != null) {
								for (AudioBookTrack album : oldList) {
									SolrarioService
											.getDB(getApplicationContext())
											.deleteAudioBookTrackById(album.getId());
								}
							}

							mHandler.post(new Runnable() {
								public void run() {
									// Skipped when the activity has been destroyed or another
									// album was selected meanwhile; the database and timestamp
									// below are still updated, so the cache serves the next
									// selection.
									if (mTrackItems == null || !TextUtils.equals(albumID, mTrackAlbumID)) {
										return;
									}
									mTrackItems.clear();
									mTrackItems.addAll(newItems);
									mHandler.removeCallbacks(mFreshTracksRunnable);
									// Runs the refresh immediately instead of waiting for a
									// delayed post.
									mFreshTracksRunnable.run();
								}
							});

							Utilities
							.setValueToSharedPreferences(
									getApplicationContext(),
									"APP_SETTINGS",
									"audiobook_track_update_" + albumID, lastTimestampMillis);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	/**
	 * Created during field initialization, so it is bound to the main looper; messages and posts
	 * from worker threads run on the UI thread.
	 */
	Handler mHandler = new Handler(new Handler.Callback() {

		public boolean handleMessage(Message msg) {

			// Once albums exist, the tracks of the first album are loaded.
			if (msg.what == MESSAGE_REFRESH_LIST && mAlbumItems != null && mAlbumItems.size() > 0) {
				getTrackList(mAlbumItems.get(0).getID());
			}

			return true;
		}
	});

	/**
	 * Attaches the album data to the horizontal list, or retries every 800 ms while there are no
	 * albums; loadImage also re-posts it so covers appear as they arrive.
	 */
	Runnable mFreshAlbumsRunnable = new Runnable() {

		public void run() {

			if (mAlbumItems != null && mAlbumItems.size() > 0) {

				mAlbumAdapter.setData(mAlbumItems);
				mAlbumAdapter.notifyDataSetChanged();
				// The adapter is set again on each run, which redraws the list with any newly
				// loaded covers.
				mAlbumList.setAdapter(mAlbumAdapter);

				if (mAlbumItems.size() > 1)
					mRightArrow.setVisibility(View.VISIBLE);

				return;
			}

			mHandler.removeCallbacks(mFreshAlbumsRunnable);
			mHandler.postDelayed(mFreshAlbumsRunnable, 800);
		}
	};

	Runnable mFreshTracksRunnable = new Runnable() {

		public void run() {

			// Refreshes the list and hides the progress view, also when the album has no tracks.
			if (mTrackItems != null) {

				mTrackAdapter.notifyDataSetChanged();
				mListView.invalidateViews();

				mProgress.setVisibility(View.GONE);

				return;
			}

			// Rescheduling happens only when mTrackItems is null.
			mHandler.removeCallbacks(mFreshTracksRunnable);
			mHandler.postDelayed(mFreshTracksRunnable, 800);
		}
	};

	/**
	 * Runs on a worker thread; it looks for the cover in the app's files directory by the last
	 * path segment, downloads it there when missing, and loads it straight from the URL if that
	 * download fails.
	 */
	private void loadImage(int position, String path) {
		try {
			AlbumItem item = mAlbumItems.get(position);
			String fileName = "";
			
			if((item != null) && ( path != null)){
				// A path ending in "covers/a1.jpg" gives "a1.jpg", so two albums whose URLs share
				// a file name share one cached file.
				fileName = path.substring(path.lastIndexOf("/")+1);
				Bitmap bmp = Utilities.getImageByPath(getFilesDir().getAbsolutePath() + "/" + fileName);
				
				if(bmp == null){
					fileName = path.substring(path.lastIndexOf("/")+1);
					
					String strPath = getFilesDir().getAbsolutePath();
					URL u;
					
					try {
						u = new URL(path);
					} catch (MalformedURLException e1) {
						e1.printStackTrace();
						
						// A malformed URL leaves the item without an image and returns before
						// scheduling a refresh.
						return;
					}
					
					long flen = Utilities.downloadFile(u, strPath, fileName);
					
					// A return value of -1 is treated as a failed download.
					if (-1 != flen) {
						item.setImage(Utilities.getImageByPath(new File(strPath, fileName).getPath()));
					} else {
						item.setImage(Utilities.getImageByUrl(path));
					}
					
				}else{
					item.setImage(bmp);
				}
			}

			// Each load cancels the pending refresh and schedules another 500 ms later, so a burst
			// of loads leads to one redraw after the last.
			mHandler.removeCallbacks(mFreshAlbumsRunnable);
			mHandler.postDelayed(mFreshAlbumsRunnable, 500);
		} catch (Exception exception) {
			// Errors such as an index no longer present in mAlbumItems are only logged.
			Log.w(TAG, "loadImage exception message = " + exception.getMessage());
		}
	}
	
	/**
	 * Returns a new ARGB_8888 bitmap of the same size, blurred at RenderScript's maximum intrinsic
	 * radius of 25; the input bitmap is only read.
	 */
	public Bitmap blurBitmap(Bitmap bitmap){
 
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
 
		//Create renderscript
		RenderScript rs = RenderScript.create(getApplicationContext());
 
		//Create allocation from Bitmap
		Allocation allocationA = Allocation.createFromBitmap(rs, bitmap);
		Allocation allocationB = Allocation.createFromBitmap(rs, output);
 
		//Create script
		ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
 
		//Set blur radius (maximum 25.0)
		blurScript.setRadius(25.0f);
 
		//Set input for script
		blurScript.setInput(allocationA);
 
		//Call script for output allocation
		blurScript.forEach(allocationB);
 
		//Copy script result into bitmap
		allocationB.copyTo(output);
 
		//Destroy
		rs.destroy();
 
		return output;
	}

	private class XMPPBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			Bundle bundle = intent.getExtras();

			// 帳號在別的地方登入，客戶端會被強制離線，這時關閉此畫面
			if ("com.solrario.android.action.XMPP_STATE".equals(action)) {

				// The broadcast must carry extras, since the bundle is used without a null check.
				boolean isTerminated = "disconnected".equals(bundle
						.getString("com.solrario.android.extra.ONLINE_STATUS"));

				if (isTerminated) {

					// A missing reason defaults to "", so only an explicit conflict closes the
					// screen.
					boolean termConflict = "conflict".equals(bundle
							.getString("com.solrario.android.extra.REASON", ""));

					if (termConflict) {

						// Closing here sets no result, so the caller sees RESULT_CANCELED.
						finish();
					}
				}
			}
		}
	}
}
