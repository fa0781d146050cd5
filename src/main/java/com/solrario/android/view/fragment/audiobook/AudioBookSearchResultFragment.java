/*
 * Fetches from the store service the audiobooks that match a submitted keyword for one jid and
 * shows their titles in a single-choice list. A submit starts a worker thread for the HTTP request
 * and JSON parsing; the result is posted back through a Handler, and only the newest search may
 * replace the list. The book list and the adapter are refilled together in the same posted task,
 * so a list position always indexes the matching book. The host learns of a pick through
 * onAudioSelect and of the fragment leaving through onSearchResultFragmentDetach.
 */
package com.solrario.android.view.fragment.audiobook;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SearchView;

import com.solrario.android.R;
import com.solrario.android.data.D;
import com.solrario.android.model.AudioBook;
import com.solrario.android.utility.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Searches the store for audiobooks of the doll (argument "com.solrario.android.extra.JID") by a
 * typed keyword, lists their titles, and reports the one the user picks to the host activity.
 */
public class AudioBookSearchResultFragment extends Fragment {

	public interface OnFragmentInteractionListener {
		public void onAudioSelect(AudioBook selected);
		public void onSearchResultFragmentDetach();
	}

	/**
	 * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
	 * attached.
	 */
	private OnFragmentInteractionListener mListener;
	private String mJid = "";
	/**
	 * Kept in the same order as the adapter's titles; a clicked list position is used directly as
	 * an index here.
	 */
	private ArrayList<AudioBook> mAudioBooks = new ArrayList<AudioBook>();
	private ArrayAdapter<String> mAdapter;
	private ListView mListView;
	/**
	 * Created with the fragment, so it posts to the looper of the thread that creates the
	 * fragment.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Raised by each search; a result is applied only if its own number is still the latest.
	 */
	private int mSearchSeq = 0;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement the listener.
		mListener = (OnFragmentInteractionListener)activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read once at creation; every later search sends this jid.
		mJid = getArguments().getString("com.solrario.android.extra.JID");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.audiobook_search_result, container, false);

		// The single-choice row layout shows a check mark for the chosen title.
		mAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice);
		mListView = (ListView)root.findViewById(R.id.list);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mListener.onAudioSelect(mAudioBooks.get(position));
			}
		});

		final SearchView searchView = (SearchView)root.findViewById(R.id.search);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Clearing the focus closes the keyboard so the results can be seen.
				searchView.clearFocus();
				search(query);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Returning false leaves typing to SearchView's default handling; searches run
				// only on submit.
				return false;
			}
		});
		searchView.requestFocus();

		return root;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// The host is told before the reference is dropped.
		mListener.onSearchResultFragmentDetach();
		mListener = null;
	}

	// asks the store on a worker thread; the list is replaced on the main thread
	private void search(final String keyword) {
		// Example: a search for "a" gets 1 and a search for "ab" gets 2; if the answer for "a"
		// comes back last, 1 != 2 and it is thrown away.
		final int seq = ++mSearchSeq;
		new Thread() {
			@Override
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair(D.SERVICE_COMMAND_FIELD_TYPE, D.SERVICE_COMMAND_TYPE_GET_AUDIOBOOKS_BY_JID_AND_KEYWORD));
				params.add(new BasicNameValuePair(D.SERVICE_COMMAND_FIELD_JID, mJid));
				params.add(new BasicNameValuePair(D.SERVICE_COMMAND_FIELD_KEYWORD, keyword));
				// Blocking network call, which is why it runs on this worker thread.
				String response = Utilities.requestHttp(D.SERVICE_STORE_URL, params);

				final ArrayList<AudioBook> audioBooks = new ArrayList<AudioBook>();
				// A null response, a result field other than 0, or a parse error all end with an
				// empty list, and that empty list still replaces the shown results. An error
				// partway through the array keeps the books parsed before it.
				if (null != response) {
					try {
						JSONObject json = new JSONObject(response);
						if (0 == json.getInt(D.SERVICE_RESPONSE_FIELD_RESULT)) {
							JSONArray array = json.getJSONArray(D.SERVICE_RESPONSE_FIELD_AUDIO_BOOK);
							for (int i = 0; i < array.length(); i++) {
								audioBooks.add(AudioBook.fromJson((JSONObject)array.get(i)));
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Runs on the handler's thread, so reading the counter here sees the
						// latest search.
						if (seq != mSearchSeq) {
							return;
						}
						mAudioBooks.clear();
						mAudioBooks.addAll(audioBooks);
						// Clears the old check mark, since positions now refer to different books.
						mListView.clearChoices();
						mAdapter.clear();
						for (AudioBook audioBook : audioBooks) {
							mAdapter.add(audioBook.getTitle());
						}
					}
				});
			}
		}.start();
	}
}
