/*
 * Shows a grid of audiobook categories for the doll tied to one chat room, and opens a chooser
 * screen when a category is tapped. onCreate turns the chat room into a doll jid and model,
 * falling back to the first group member whose jid starts with "toy". onCreateView builds the grid
 * and calls getList, which either reads the stored categories from the database or starts a worker
 * thread that fetches them from the store service and syncs the database. Both paths add items to
 * mAudioItemList, which the adapter, the worker threads and the UI all share, and they start one
 * thread per item to load its image. mRunnable, posted on mHandler, refreshes the grid and hides
 * the progress view once the list has items, and MESSAGE_ERR reports a failed fetch.
 */
package com.solrario.android.view.fragment.audiobook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.solrario.android.R;
import com.solrario.android.adapter.AudioBookFragmentAdapter;
import com.solrario.android.data.D;
import com.solrario.android.data.G;
import com.solrario.android.face.chat.AudioBookActivity;
import com.solrario.android.face.chat.AudioBookChooserActivity;
import com.solrario.android.model.CloudAudioFragmentItem;
import com.solrario.android.service.SolrarioService;
import com.solrario.android.sqlite.model.AudioBookCategory;
import com.solrario.android.sqlite.model.ChatGroup;
import com.solrario.android.sqlite.model.ChatRoom;
import com.solrario.android.sqlite.model.Doll;
import com.solrario.android.utility.Utilities;
import com.solrario.android.view.ExpandableHeightGridView;
import com.solrario.android.view.ProgressView;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The host activity must implement IOnSearchViewFocusListener, and onAttach throws otherwise; taps
 * on grid cells arrive in onItemClick because the fragment registers itself as the grid's
 * listener.
 */
public class AudioBooksFragment extends SherlockFragment implements OnItemClickListener {
    
    // interface
    public interface IOnSearchViewFocusListener {
        /**
         * Called each time the search text field gains focus; the host gets no call when focus is
         * lost.
         */
        public void onSearchViewFocus();
    }
    
    /**
     * Set in onAttach from the host activity, so it is in place before the view's focus listener
     * can fire.
     */
    private IOnSearchViewFocusListener mOnSearchViewFocusListener;
    
    private AudioBookFragmentAdapter mAdapter;
    private ExpandableHeightGridView mGridView;
    private SearchView mSearchView;
    /**
     * What-code of the message sent to mHandler when a fetch fails; arg1 carries the result value.
     */
    private final int MESSAGE_ERR = 0x0900;
    /**
     * Backing list handed to the adapter in onCreateView; worker threads add to it and clear it,
     * while the UI reads it through the adapter and mRunnable.
     */
    private ArrayList<CloudAudioFragmentItem> mAudioItemList = null;
    /**
     * Maps a category id to its seed title; it is filled in onCreate only for model MD2SEED01, so
     * for any other model it stays empty and no titles are replaced.
     */
    private HashMap<String, String> mSeedHash = new HashMap<String, String>();
    private ProgressView mProgress = null;
    
    /**
     * Jid sent to the store service; it becomes the empty string when the group has no member
     * starting with toy.
     */
    private String mJid = "";
    private String mModel = "";
    private int mChatRoomId = -1;
    // 257: built-in categories, otherwise cloud categories
    private int mType = 258;

    /**
     * Stores both values in the arguments bundle, so they survive the fragment being recreated;
     * onCreate reads them back, with START_AS defaulting to 258 if absent.
     */
    public static AudioBooksFragment newInstance(int chatRoomId, int startAs) {
        AudioBooksFragment fragment = new AudioBooksFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("com.solrario.android.extra.CHATROOM_ID", chatRoomId);
        bundle.putInt("com.solrario.android.extra.START_AS", startAs);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mOnSearchViewFocusListener = (IOnSearchViewFocusListener)activity;
        }
        catch(ClassCastException e) {
            // Rethrowing with the activity's name makes a missing interface plain in the crash
            // message.
            throw new ClassCastException(activity.toString() + " must implement IOnSearchViewFocusListener");
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The current field value, -1, is the fallback when no chat room id was passed.
        mChatRoomId = getArguments().getInt("com.solrario.android.extra.CHATROOM_ID", mChatRoomId);
        mType = getArguments().getInt("com.solrario.android.extra.START_AS", 258);
        
        // the chat room belongs either to a doll or to a group containing one
        ChatRoom chatRoom = SolrarioService.getDB(getActivity().getApplicationContext()).getChatRoom(mChatRoomId);
        // getWhose gives the jid first tried as a doll; if no doll matches, the members of the
        // room's group are searched instead.
        mJid = chatRoom.getWhose();
        Doll doll = SolrarioService.getDB(getActivity().getApplicationContext()).getDollByJid(mJid);
        if (null == doll) {
            ChatGroup chatGroup = SolrarioService.getDB(getActivity().getApplicationContext()).getGroupByName(chatRoom.getGroup());
            if (null != chatGroup) {
                // If no member qualifies, mJid becomes the empty string.
                mJid = getDollWithinMember(chatGroup.getMembers());
                
                doll = SolrarioService.getDB(getActivity().getApplicationContext()).getDollByJid(mJid);
                if (null == doll) {
                    // finish only schedules the close and execution goes on, so the check below
                    // must still return before doll is used.
                    getActivity().finish();
                }
            }
        }
        
        // This also covers the case where no group matched; returning early leaves mModel empty
        // and the seed map unfilled.
        if (null == doll) {
            getActivity().finish();
            return;
        }
        
        // The model decides which categories are read from and written to the database.
        mModel = doll.getModel();
        
        // seed dolls use their own category titles
        if ("MD2SEED01".equals(mModel)) {
            String[] ids = getResources().getStringArray(R.array.audiobook_categories_seed_id);
            String[] names = getResources().getStringArray(R.array.audiobook_categories_seed_title);
            // The two arrays are paired by index, so entry i of the title array names id i.
            if ((null != ids) && (null != names)) {
                int count = ids.length;
                for (int i = 0; i < count; i++) {
                    mSeedHash.put(ids[i], names[i]);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.audiobook_list, container, false);
        
        mProgress = (ProgressView)root.findViewById(R.id.progress);
        mProgress.setHintText(getString(R.string.common_loading));
        
        mAudioItemList = new ArrayList<CloudAudioFragmentItem>();
        mAdapter = new AudioBookFragmentAdapter(getActivity(), mAudioItemList);
        
        mSearchView = (SearchView)root.findViewById(R.id.search);
        // Looks up the platform's own id for the SearchView's text field by name, so the text size
        // can be set on that EditText directly.
        int searchPlateId = mSearchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        EditText editText = (EditText)mSearchView.findViewById(searchPlateId);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.bookcase_searchview_text_size));
        
        // Only gaining focus is reported to the host; losing focus is ignored.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mOnSearchViewFocusListener.onSearchViewFocus();
                }
            }
        });

        // The adapter is set before getList runs, so later additions to mAudioItemList need only
        // notifyDataSetChanged, which mRunnable calls.
        mGridView = (ExpandableHeightGridView)root.findViewById(R.id.gridView);
        mGridView.requestFocus();
        mGridView.setExpanded(true);
        mGridView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        mGridView.setOnItemClickListener(this);
        
        // Stays visible until mRunnable finds items or the error message arrives.
        mProgress.setVisibility(View.VISIBLE);
        
        // getList returns at once; items arrive through the database path or through a worker
        // thread.
        getList();

        return root;
    }

    @Override
    public void onDestroy() {
        // Drops pending posts of mRunnable so it stops reposting itself; a MESSAGE_ERR message
        // already queued is not removed.
        mHandler.removeCallbacks(mRunnable);
        
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // Sets a global so the chooser screen can use the tapped category's image; it is still
            // null if that item's image thread has not finished.
            G.gCategoryImage = mAudioItemList.get(position).getImage();
            
            Intent intent = new Intent(getActivity(), AudioBookChooserActivity.class);
            // The category id comes from the tapped cell's tag, while the title comes from the
            // list entry at the same position.
            intent.putExtra("com.solrario.android.extra.CATEGORY_ID", (String)view.getTag());
            intent.putExtra("com.solrario.android.extra.ALBUM_CATEGORY", mAudioItemList.get(position).getTitle());
            // Started from the activity, so the result for REQUEST_AUDIO_CHOOSER_ACTIVITY arrives in
            // the activity's onActivityResult, not in this fragment.
            getActivity().startActivityForResult(intent, AudioBookActivity.REQUEST_AUDIO_CHOOSER_ACTIVITY);
            
            getActivity().overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
        }
        catch (Exception e) {
            // Any failure here, such as a position out of range, is only logged, and the tap does
            // nothing.
            e.printStackTrace();
        }
    }
    
    // loads the categories from the database, or from the server once a day
    private void getList() {
        // Stays 0 when the preference is missing or reading it throws, and the day check below
        // then forces a server fetch.
        long lastUpdateUtc = 0;
        try {
            lastUpdateUtc = Utilities.getLongFromSharedPreferences(getActivity().getApplicationContext(), "APP_SETTINGS", "audiobook_category_update");
        }
        catch (Exception e) {}

        try {
            long nowUtc = System.currentTimeMillis();
            // A sync is due once more than a day has passed: with the last update at T, a fetch
            // happens when now minus one day is past T, and a stored 0 always triggers one.
            if ((nowUtc - Utilities.getMillSecondsPerDay()) > lastUpdateUtc) {
                updateList(nowUtc);
            }
            else {
                List<AudioBookCategory> audioBookCategories = null;
                // mType picks the built-in or the cloud table, matching the embed flag updateList
                // sends.
                if (257 == mType) {
                	audioBookCategories = SolrarioService.getDB(getActivity().getApplicationContext()).getAllBuiltInAudioBookCategories(mModel);
                }
                else {
                	audioBookCategories = SolrarioService.getDB(getActivity().getApplicationContext()).getAllCloudAudioBookCategories(mModel);
                }
                
                // The spinner is hidden at once here because the items are already known; an empty
                // or null result falls through to a server fetch.
                if ((null != audioBookCategories) && (audioBookCategories.size() > 0)) {
                    mProgress.setVisibility(View.GONE);
                    
                    for (AudioBookCategory audioBookCategory : audioBookCategories) {
                        final String id = audioBookCategory.getCategory();
                        final String path = audioBookCategory.getPhoto();

                        // category 29 of seed dolls goes to the top
                        if ("MD2SEED01".equals(mModel) && "29".equals(id)) {
                            // Unlike buildOnList in updateList, this path moves category 29 to the
                            // front even when it has a seed title.
                            mAudioItemList.add(0, new CloudAudioFragmentItem(mModel, id, audioBookCategory.getName(), null));
                            
                            // Each item gets its own image thread, keeping file and network work
                            // off the UI thread; the item is added first so loadImage can find it
                            // by id.
                            new Thread() {
                                @Override
                                public void run() {
                                    loadImage(id, path);
                                }
                            }.start();
                        }
                        else {
	                        // ArrayList.add always returns true, so the image thread always
	                        // starts.
	                        if (mAudioItemList.add(new CloudAudioFragmentItem(mModel, id, audioBookCategory.getName(), null))) {
	                            new Thread() {
	                                @Override
	                                public void run() {
	                                    loadImage(id, path);
	                                }
	                            }.start();
	                        }
                        }
                    }
                    
                    // Removing before posting leaves at most one refresh pending.
                    mHandler.removeCallbacks(mRunnable);
                    mHandler.postDelayed(mRunnable, 800);
                }
                else {
                    updateList(nowUtc);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    // fetches the categories from the server and syncs them into the database
    private void updateList(final long nowUtc) {
        // The application context is taken on the UI thread, before the worker starts, and used
        // for the reads below.
        final Context appContext = getActivity().getApplicationContext();
        new Thread() {
            @Override
            public void run() {
                // Only a result of 0 from the server leads to the success path; every other
                // outcome ends in MESSAGE_ERR.
                int result = -1;
                
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                // embed is Y for type 257 and N otherwise, and the jid resolved in onCreate picks
                // the doll.
                params.add(new BasicNameValuePair("type", "getStoreCategoriesByJidAndEmbed"));
                params.add(new BasicNameValuePair("secret", "YOUR_STORE_SECRET"));
                params.add(new BasicNameValuePair("language", "zh"));
                params.add(new BasicNameValuePair("embed", (257 == mType)?"Y":"N"));
                params.add(new BasicNameValuePair("jid", mJid));
                // Runs synchronously on this worker thread; a null response skips straight to the
                // error message.
                String response = Utilities.requestHttp(D.SERVICE_STORE_URL, params);
                
                // The stored categories are read before parsing so that each server category can
                // be matched against them by id.
                List<AudioBookCategory> audioBookCategories = null;
                if (257 == mType) {
                    audioBookCategories = SolrarioService.getDB(appContext).getAllBuiltInAudioBookCategories(mModel);
                }
                else {
                    audioBookCategories = SolrarioService.getDB(appContext).getAllCloudAudioBookCategories(mModel);
                }
                
                if (null != response) {
                    try {
                        JSONObject json = new JSONObject(response);

                        result = json.getInt("result");
                        if (result == 0) {
                            JSONArray categories = json.getJSONArray("categories");;
                            final int number = categories.length();
                            
                            // Cleared so the list is rebuilt in server order, with category 29 of
                            // the seed model moved to the front when it has no seed title.
                            mAudioItemList.clear();
                            
                            for (int i = 0; i < number; i++) {
                                String id = "";
                                final String path;
                                // Each entry needs category_name, id and photo_url; a missing key
                                // throws, sends the whole sync to the error path and leaves rows
                                // already written in place.
                                String title = ((JSONObject)categories.get(i)).getString("category_name");
                                id = ((JSONObject)categories.get(i)).getString("id");
                                path = ((JSONObject)categories.get(i)).getString("photo_url");
                                
                                // seed dolls use their own category titles
                                if ("MD2SEED01".equals(mModel) && mSeedHash.containsKey(id)) {
                                    title = mSeedHash.get(id);
                                }
                                
                                // With stored rows, each server id is matched against them; with
                                // none, every server category is inserted.
                                if ((null != audioBookCategories) && (audioBookCategories.size() > 0)) {
                                    boolean isMatched = false;
                                    
                                    int count = audioBookCategories.size();
                                    int j = 0;
                                    // A manual index loop because matched rows are removed in
                                    // place: after remove(j) the index stays the same and count is
                                    // refreshed, so the next row is not skipped.
                                    while (j < count) {
                                        AudioBookCategory audioBookCategory = audioBookCategories.get(j);
                                        if (audioBookCategory.getCategory().equals(id)) {
                                            // A true result from buildOnList rewrites the
                                            // stored row; otherwise the stored row is rewritten only
                                            // when its title or photo path differs from the
                                            // server's.
                                            if (buildOnList(id, title, path)) {
                                                SolrarioService.getDB(getActivity().getApplicationContext()).updateAudioBookCategoryTitleAndPath(audioBookCategory.getId(), title, path);
                                            }
                                            else if (!audioBookCategory.getName().equals(title)
                                            || !audioBookCategory.getPhoto().equals(path)) {
                                                SolrarioService.getDB(getActivity().getApplicationContext()).updateAudioBookCategoryTitleAndPath(audioBookCategory.getId(), title, path);
                                            }
                                            
                                            // stored categories still left afterwards are deleted
                                            audioBookCategories.remove(j);
                                            
                                            count = audioBookCategories.size();
                                            isMatched = true;
                                            continue;
                                        }
                                        j++;
                                    }
                                    
                                    // No stored row had this id, so a new row is created; its last
                                    // argument is true unless mType is 258.
                                    if (!isMatched) {
                                        buildOnList(id, title, path);
                                        
                                        SolrarioService.getDB(getActivity().getApplicationContext()).createAudioBookCategory(new AudioBookCategory(mModel, id, title, path, (258 != mType)));
                                    }
                                }
                                else {
                                    buildOnList(id, title, path);
                                    
                                    SolrarioService.getDB(getActivity().getApplicationContext()).createAudioBookCategory(new AudioBookCategory(mModel, id, title, path, (258 != mType)));
                                }
                            }
                            
                            for (AudioBookCategory audioBookCategory : audioBookCategories) {
                                SolrarioService.getDB(getActivity().getApplicationContext()).deleteAudioBookCategoryById(audioBookCategory.getId());
                            }
                            
                            mHandler.removeCallbacks(mRunnable);
                            mHandler.postDelayed(mRunnable, 800);

                            // The timestamp is saved only on success, so a failed or partial sync
                            // is retried the next time getList runs.
                            Utilities.setValueToSharedPreferences(getActivity().getApplicationContext(), "APP_SETTINGS", "audiobook_category_update", nowUtc);

                            // Returning here skips the error message below.
                            return ;
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                
                // result stays -1 when there is no response or it can't be parsed; otherwise it
                // holds the server's nonzero result.
                Message msg = mHandler.obtainMessage(MESSAGE_ERR);
                msg.arg1 = result;
                mHandler.sendMessage(msg);
            }
            
            // adds the item and loads its image; returns true if it was put on top (category 29 of seed dolls)
            private boolean buildOnList(final String id, String title, final String path) {
                // For the seed model, id 29 goes first only when it has no seed title; a
                // seed-titled 29 is appended like any other category.
                if ("MD2SEED01".equals(mModel) && !mSeedHash.containsKey(id) && "29".equals(id)) {
                    mAudioItemList.add(0, new CloudAudioFragmentItem(mModel, id, title, null));
                    
                    new Thread() {
                        @Override
                        public void run() {
                            loadImage(id, path);
                        }
                    }.start();
                    // The return value tells the caller whether to rewrite the stored row.
                    return true;
                }
                else {
                    if (mAudioItemList.add(new CloudAudioFragmentItem(mModel, id, title, null))) {
                        new Thread() {
                            @Override
                            public void run() {
                                loadImage(id, path);
                            }
                        }.start();
                    }
                    return false;
                }
            }
        }.start();
    }

    /**
     * Bound to the looper of the thread that constructs the fragment, so messages and runnables
     * posted from worker threads run there.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGE_ERR:
                // The fetch failed: the spinner goes and the user is asked to try again.
                mProgress.setVisibility(View.GONE);
                Toast.makeText(mProgress.getContext(), R.string.error_internal_please_retry, Toast.LENGTH_SHORT).show();
                break;
            default:
                // Other messages go to the base Handler, whose handleMessage does nothing.
                superHandler(msg);
                break;
            }
        }
        
        private void superHandler(Message msg) {
            super.handleMessage(msg);
        }
    };
    
    // refreshes the grid once items are there, otherwise checks again later
    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // While the list is empty it keeps polling every 800 ms, so the spinner stays up until
            // a fetch adds items; once items exist it refreshes the adapter and redraws the
            // visible cells so that newly loaded images appear.
            if ((null != mAudioItemList) && (mAudioItemList.size() > 0)) {
                mAdapter.notifyDataSetChanged();
                mGridView.invalidateViews();
                mProgress.setVisibility(View.GONE);
            }
            else {
                mHandler.removeCallbacks(mRunnable);
                mHandler.postDelayed(mRunnable, 800);
            }
        }
    };
    
    // sets the image of the item from a local file, the file cache or a download
    private void loadImage(String categoryId, String url) {
        try {
            CloudAudioFragmentItem fragmentItem = null;
            
            // Finds the item by category id; if several items share an id, only the first gets the
            // image.
            for (CloudAudioFragmentItem item : mAudioItemList) {
                if (item.getId().equals(categoryId)) {
                    fragmentItem = item;
                    break;
                }
            }
            
            // With no matching item or a null url, nothing is loaded and no refresh is posted.
            if ((null != fragmentItem) && (null != url)) {
                // A url already under the app's files directory is a local path and is read
                // directly.
                if (url.startsWith(getActivity().getFilesDir().getAbsolutePath())) {
                    fragmentItem.setImage(Utilities.getImageByPath(url));
                }
                else {
                    // The cache name is the last path segment: for a url ending in /covers/a.png,
                    // the cached file is a.png in the files directory.
                    int fileNameBeginIndex = url.lastIndexOf("/");
                    String fileName = url.substring(fileNameBeginIndex + 1);
                    Bitmap imageFromFile = Utilities.getImageByPath(getActivity().getFilesDir().getAbsolutePath() + "/" + fileName);
                    // Not cached yet, so the image is downloaded into the files directory under
                    // the same name, where the next load finds it.
                    if (null == imageFromFile) {
                        fileNameBeginIndex = url.lastIndexOf("/");
                        String savePath = getActivity().getApplicationContext().getFilesDir().getAbsolutePath();
                        fileName = url.substring(fileNameBeginIndex + 1);
                        
                        URL serverUrl = null;
                        try {
                            serverUrl = new URL(url);
                        }
                        catch (MalformedURLException e) {
                            e.printStackTrace();
                            return ;
                        }

                        // -1 signals a failed download; the image is then read straight from the
                        // url without being cached.
                        long file_size = Utilities.downloadFile(serverUrl, savePath, fileName);
                        if (-1 != file_size) {
                            fragmentItem.setImage(Utilities.getImageByPath(new File(savePath, fileName).getPath()));
                        }
                        else {
                            fragmentItem.setImage(Utilities.getImageByUrl(url));
                        }
                    }
                    else {
                        fragmentItem.setImage(imageFromFile);
                    }
                }

                // The shorter 500 ms delay shows the new image soon, and removing first folds
                // several image threads that finish together into one refresh.
                mHandler.removeCallbacks(mRunnable);
                mHandler.postDelayed(mRunnable, 500);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    // first member whose jid starts with "toy"
    private String getDollWithinMember(String members) {
        // Returns the empty string when no member starts with toy.
        String jid = "";
        
        // members is split on commas with no trimming: "user1,toyA,toyB" gives "toyA", while a
        // member written as " toyA" after a space is not matched.
        for (String member : members.split(",")) {
            if (member.startsWith("toy")) {
                jid = member;
                break;
            }
        }
        
        return jid;
    }
}
