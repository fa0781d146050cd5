/*
 * Lets the user browse external storage for mp3 files, preview them, pick a play mode and return
 * the chosen file to the caller. fill() turns one folder into Option rows: sorted folders first,
 * then sorted mp3 files, headed by a ".." row except at the storage root. FileArrayAdapter draws
 * these rows. Tapping a folder row refills the list, and tapping a file row records it in
 * nowChosen. Each row's play button drives the one shared MediaPlayer through musicMap, nowPlaying
 * and playbackID. Submitting stops the preview and returns path, mode and optional reservation
 * time via setResult, with schedule mode first passing through DateTimePickerActivity.
 */
package com.solrario.android.face.chat;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrario.android.Manifest;
import com.solrario.android.R;
import com.solrario.android.data.D;
import com.solrario.android.utility.Utilities;
import com.solrario.android.view.InertCheckBox;
import com.solrario.android.view.ModeChooserView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class MusicChooserActivity extends ListActivity {
    /**
     * Play modes are string resource IDs, so one int serves as both the mode value sent back to
     * the caller and the label shown with getString.
     */
    public static final int PLAY_MODE_REALTIME = R.string.msg_mp3_realtime;
    public static final int PLAY_MODE_LED_NOTIFY = R.string.msg_mp3_led;
    public static final int PLAY_MODE_SOUND_NOTIFY = R.string.msg_mp3_sound;
    public static final int PLAY_MODE_PICK_UP = R.string.msg_mp3_pickup;
    public static final int PLAY_MODE_SCHEDULING = R.string.msg_mp3_schedule;
    public static final int PLAY_MODE_CANCEL = R.string.common_cancel;
    
    /**
     * Request code passed to startActivityForResult for the date-time picker and matched again in
     * onActivityResult.
     */
    private final int REQUEST_DATE_TIME_PICKER_ACTIVITY = 2564;
    
    /**
     * Filled only from the date-time picker's result; submitFile adds it to the result only when
     * non-null.
     */
    private String mReservationTime[];
    private final String ACCEPTED_MUSIC_EXTENSION = "mp3";
    private final int INFO_FOLDER = R.string.common_folder;
    private final int INFO_PARENT_DIRECTORY = R.string.file_chooser_parent_dir;
    /**
     * Feature string from the launching intent; initView searches it for "003" and "004" to decide
     * whether the pick-up and schedule modes are offered.
     */
    private String mFunctions;
    
    private XMPPBroadcastReceiver mXMPPBroadcastReceiver = new XMPPBroadcastReceiver();
    
    private TextView mActionBarSubmitBtn = null;
    private MediaPlayer mMediaPlayer = null;
    
    /**
     * Maps a list position to the absolute path of that row's file; filled lazily by getView as
     * rows are drawn and replaced on every fill because positions then refer to a new list.
     */
    private HashMap<Integer,String> musicMap = null;
    private ArrayList<Integer> mPlayModeList = null;
    private String mPlayModePrefix = null;
    
    /**
     * Set when the player is prepared and clamped to at least 1000 ms, so a 400 ms clip stores
     * 1000.
     */
    private int duration = 0;
    /**
     * Position of the row whose button shows the stop icon, or -1 when nothing plays; nowChosen is
     * the selected file row, or -1, and fill resets it.
     */
    private int nowPlaying = -1;
    private int nowChosen = -1;
    private int mPlayMode = PLAY_MODE_REALTIME;
    
    /**
     * Position of the row last handled by a play button; a later tap compares against it to decide
     * between switching tracks and only stopping.
     */
    private long playbackID = -1;
    
    private ImageButton mPlayHelper;
    private LinearLayout mPlayHelperLayout;
    private TextView mPlayModeTextView;
    private ModeChooserView mModeChooserView;
    
    private File          currentDir;
    private FileArrayAdapter adapter;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored, so mReservationTime keeps its earlier value and nothing
        // is submitted.
        if(RESULT_OK != resultCode) {
            return;
        }
        
        switch (requestCode) {
        case REQUEST_DATE_TIME_PICKER_ACTIVITY:
            if(data == null) {
                return;
            } else {
                mReservationTime = data.getStringArrayExtra("com.solrario.android.extra.RESCERVATION_TIME");
                // Finishes the submission the menu started; the picker is only launched when
                // nowChosen is non-negative, so it still indexes the adapter.
                submitFile(adapter.getItem(nowChosen));
            }
            break;
        default:
            break;
        }
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        Intent i = getIntent();
        if(i != null) { 
            mFunctions = i.getStringExtra("com.solrario.android.extra.DOLL_FUNCTIONS");
        }
        
        DisplayMetrics dimension = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dimension);
        Utilities.initLanguage(getApplicationContext(), dimension);
        
        setTitle(R.string.msg_mp3_pickupmusic);
        setContentView(R.layout.music_chooser);
        
        // initView reads mFunctions, so the intent extra must be read first; fill runs after
        // initMediaPlayer and creates the adapter the player's completion listener uses.
        initActionBar();
        initView();
        initMediaPlayer();
        
        // Browsing starts at the external storage root, whose name fill later compares against to
        // decide whether to add a ".." row.
        String startPath = Environment.getExternalStorageDirectory().getPath();
        
         currentDir = new File(startPath);
         fill(currentDir);
         
         IntentFilter xmppFilter = new IntentFilter();
         xmppFilter.addAction("com.solrario.android.action.XMPP_STATE");
         // Only broadcasts from senders holding this permission are delivered; the receiver is
         // unregistered in onDestroy.
         registerReceiver(mXMPPBroadcastReceiver, xmppFilter, Manifest.permission.C2D_MESSAGE, null);
    }
    
    @Override
    public void onBackPressed() {
        // Calls the overridden finish so the right-side fade transition is applied; no result is
        // set here.
        finish();
        super.onBackPressed();
    }
    
    @Override
    public void finish() {
        super.finish();
        // overridePendingTransition must follow super.finish() to apply to this exit.
        overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
        } else if(item.getItemId() == R.id.file_chooser_submit){
            // Schedule mode needs a time first, so submission continues in onActivityResult
            // instead of here.
            if(nowChosen >= 0) {
                if(mPlayMode == PLAY_MODE_SCHEDULING){
                    Intent intent = new Intent(this, DateTimePickerActivity.class);
                    startActivityForResult(intent, REQUEST_DATE_TIME_PICKER_ACTIVITY);
                    overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
                } else{
                    Option o = adapter.getItem(nowChosen);
                    submitFile(o);
                }
            } else{
                Toast.makeText(this, getString(R.string.file_chooser_no_item_select_error_message), Toast.LENGTH_SHORT).show();
            }
        
        } else {
            // Returning false lets other handlers process menu items not handled here.
            return false;
        }
        return true;
    }
    
    @Override
    protected void onDestroy() {
        unregisterReceiver(mXMPPBroadcastReceiver);
        // The player is stopped and reset only if it is playing; either way the reference is
        // dropped.
        if(mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
        }
        mMediaPlayer = null;
        currentDir = null;
        adapter = null;
        mMediaPlayer = null;
        musicMap = null;
        super.onDestroy();
    }
    
    private void initActionBar() {
        if(getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);  
            getActionBar().setHomeButtonEnabled(true);
            getActionBar().setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.actionbar_bg));
            getActionBar().setDisplayShowCustomEnabled(true);
        }
        
        View decorationView;
        
        // The submit button's listener submits directly with the current mode and does not open
        // the date-time picker, unlike the menu item.
        decorationView = LayoutInflater.from(this).inflate(R.layout.file_chooser_action_bar, null);

        mActionBarSubmitBtn = (TextView) decorationView.findViewById(R.id.file_chooser_right_title);
        mActionBarSubmitBtn.setTextColor(Color.WHITE);
        mActionBarSubmitBtn.setText(getString(R.string.file_chooser_menu_title_submit));
        mActionBarSubmitBtn.setPadding(5, 0, 5, 0);
        mActionBarSubmitBtn.setBackgroundResource(R.drawable.common_button_selector);
        mActionBarSubmitBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if(nowChosen >= 0) {
                    Option o = adapter.getItem(nowChosen);
                    submitFile(o);
                } else{
                    Toast.makeText(MusicChooserActivity.this
                            , getString(R.string.file_chooser_no_item_select_error_message)
                            , Toast.LENGTH_SHORT).show();
                }
            }
        });

    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.file_chooser_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private void initView() {
        mPlayHelperLayout = (LinearLayout) findViewById(R.id.layout_play_helper);
        mPlayHelper = (ImageButton) findViewById(R.id.play_helper);
        mPlayModeTextView = (TextView) findViewById(R.id.play_mode);
        mModeChooserView = (ModeChooserView) findViewById(R.id.mode_chooser);
        
        mPlayModePrefix = getString(R.string.msg_play_mode_setting);
        mPlayModeTextView.setText(mPlayModePrefix + "\n" + getString(mPlayMode));
        
        mPlayHelper.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hands over the mode list built at the end of initView and hides the play helper
                // while the chooser is open.
                mModeChooserView.setList(mPlayModeList);
                mModeChooserView.setVisibility(View.VISIBLE);
                setPlayHelperVisible(false);
            }
        });
        
        mModeChooserView.setOnSelectedListener(new ModeChooserView.OnSelectedListener() {

            @Override
            public void onItemSelected(int id, int string, ArrayList<Integer> modeList) {
                // The string argument is the chosen mode's string resource ID, compared later
                // against PLAY_MODE_SCHEDULING and sent back by submitFile.
                mPlayMode = string;
                mPlayModeTextView.setText(mPlayModePrefix + "\n" + getString(mPlayMode));
                mModeChooserView.setVisibility(View.GONE);
                setPlayHelperVisible(true);
            }

            @Override
            public void onCancelled() {
                mModeChooserView.setVisibility(View.GONE);
                setPlayHelperVisible(true);
            }
        });
        
        // Order shown to the user: realtime, LED, sound, then the optional pick-up and schedule
        // modes, with cancel always last.
        mPlayModeList = new ArrayList<Integer>();
        mPlayModeList.add(R.string.msg_mp3_realtime);
        mPlayModeList.add(R.string.msg_mp3_led);
        mPlayModeList.add(R.string.msg_mp3_sound);
        
        Log.d("Jordan", "add play mode list, mFunctions = " + mFunctions);
        
        // For example, a functions string of "001003" adds pick-up but not schedule.
        if(mFunctions.contains("003")) {
            mPlayModeList.add(R.string.msg_mp3_pickup);
        }
        if(mFunctions.contains("004")) {
            mPlayModeList.add(R.string.msg_mp3_schedule);
        }
        mPlayModeList.add(R.string.common_cancel);
    }
    
    private void initMediaPlayer() {
        mMediaPlayer = new MediaPlayer();
        // After a track ends, reset returns the player to idle so a new setDataSource is allowed,
        // and the redraw puts the play icon back.
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer arg0) {
                mMediaPlayer.reset();
                nowPlaying = -1;
                adapter.notifyDataSetChanged();
            }
        });
        
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer arg0) {
                // Playback starts here once the player reports prepared; the row button handler
                // only loads and prepares the track.
                mMediaPlayer.start();
                duration = mMediaPlayer.getDuration();
                duration = (1000 <= duration)? duration: 1000;
            }
        });
    }
    
    private void fill(File f) {
    	musicMap = null; 
    	musicMap = new HashMap<Integer, String>();
    	nowChosen = -1;
    	// If listFiles returns null, the for loop throws and the empty catch leaves both lists
    	// empty, so at most the ".." row is shown.
    	File[] dirs = f.listFiles();
    	
    	List<Option>dir = new ArrayList<Option>();
    	List<Option>fls = new ArrayList<Option>();
    	try{
    		for(File ff: dirs)
    		{ 
    			String fileName = ff.getName();
    			if(ff.isDirectory()) {  // Directories can contain ANY characters

    				dir.add(new Option(fileName,getString(INFO_FOLDER),ff.getAbsolutePath()));
    			} else	{  // Files NEED to contain the accepted extension

    				// The extension is the text after the last dot, lowercased, so "Live.Song.MP3"
    				// gives "mp3"; a name with no dot is compared whole.
    				String[] splitFileName = fileName.split("\\.");
    				String fileExtension = splitFileName[splitFileName.length - 1].toLowerCase();

    				if(ACCEPTED_MUSIC_EXTENSION.equals(fileExtension))
    				{
    					// Each file row's info line holds this size text, which is how getView and
    					// onListItemClick tell files from folder rows.
    					String fileSize = getString(R.string.file_chooser_file_size) + getFileSizeDisplay(ff.length());
    					fls.add(new Option(ff.getName(),""+fileSize,ff.getAbsolutePath()));
    				}
    			}
    		}
    	}catch(Exception e){}

    	// Option.compareTo sorts by name ignoring case; folders are sorted and listed before
    	// files.
    	Collections.sort(dir);
    	Collections.sort(fls);
    	dir.addAll(fls);

    	// Only the folder name is compared, so any folder named like the storage root, ignoring
    	// case, also gets no ".." row.
    	if(false == f.getName().equalsIgnoreCase(
    				Environment.getExternalStorageDirectory().getName()))
    	{
    		// Inserted at index 0 so it heads the list; its info label is what marks it as a
    		// navigation row in the click and view code.
    		dir.add(0,new Option("..", getString(INFO_PARENT_DIRECTORY), f.getParent()));
    	}
    	adapter = new FileArrayAdapter(this,R.layout.file_view,dir);
    	this.setListAdapter(adapter);
    }
    
    /**
     * Picks the largest unit the size reaches using the D.MEGA and D.KILO thresholds; sizes of 0
     * or 1 get the singular "Byte" and 2 up to below D.KILO get "Bytes".
     */
    private String getFileSizeDisplay(long size) {
    	float fileSize = 0.00f;
    	String fileSizeUnit = "";
    	if(size >= D.MEGA) {
    		fileSize = (float) size/D.MEGA;
    		fileSizeUnit = "MB";
    	} else if (size >= D.KILO) {
    		fileSize = (float) size/D.KILO;
    		fileSizeUnit = "KB";
    	} else if (size > 1) {
    		fileSize = (float) size;
    		fileSizeUnit = "Bytes";
    	} else {
    		fileSize = (float) size;
    		fileSizeUnit = "Byte";
    	}
    	return Utilities.setDecimalFormat(fileSize, "0.00") + " " + fileSizeUnit;
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	super.onListItemClick(l, v, position, id);
    	Option o = adapter.getItem(position);

    	// Rows are classed by their info label, not by checking the file system, so both folder
    	// and ".." rows navigate to their stored path.
    	if(o.getData().equalsIgnoreCase(getString(INFO_FOLDER))
    			||o.getData().equalsIgnoreCase(getString(INFO_PARENT_DIRECTORY))
    	){
    			currentDir = new File(o.getPath());
    			fill(currentDir);

    	}   else {
    		// Any other row is an mp3 file; its position is kept for submission and the list is
    		// redrawn.
    		nowChosen = position;
    		adapter.notifyDataSetChanged();

    	}
    }

    /**
     * Keeps its own reference to the row list so getItem and getView index the same list that fill
     * built.
     */
    class FileArrayAdapter extends ArrayAdapter<Option>{
    	private Context c;
    	private int id;
    	private List<Option>items;
    	public FileArrayAdapter(Context context, int textViewResourceId,List<Option> objects) {
    		super(context, textViewResourceId, objects);
    		c = context;
    		id = textViewResourceId;
    		items = objects;
    	}

    	public Option getItem(int i)
    	{
    		return items.get(i);
    	}

    	public View getView(final int position, View convertView,ViewGroup parent) {
    		View v = convertView;
    		// Reuses a recycled row view when given one and inflates the row layout only
    		// otherwise.
    		if (v == null) {
    			LayoutInflater vi = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			v = vi.inflate(id, null);
    		}
    		
    		final Option o = items.get(position);
    		if (o != null) {
    			TextView t1 = (TextView) v.findViewById(R.id.name);
    			TextView t2 = (TextView) v.findViewById(R.id.info);
    			String songName = o.getName();
                String songInfo = o.getData();
                   
    			if(t1!=null) 
    			    t1.setText(songName);
    			if(t2!=null) 
    			    t2.setText(songInfo);

    			final ImageView b = (ImageView) v.findViewById(R.id.play_pause);
    			InertCheckBox chk = (InertCheckBox)v.findViewById(R.id.checkbox);

    			// Folder and ".." rows hide the checkbox and the play button, since they cannot be
    			// played or chosen.
    			if(getString(INFO_FOLDER).equals(songInfo)
    					||(getString(INFO_PARENT_DIRECTORY).equals(songInfo))
    			) {
    				chk.setVisibility(View.INVISIBLE);
    				b.setVisibility(View.GONE);
    			} else {
    				chk.setVisibility(View.VISIBLE);
    				b.setVisibility(View.VISIBLE);
    				
    				if(position == nowPlaying)
    				    b.setImageResource(R.drawable.music_stop);
    				else
    				    b.setImageResource(R.drawable.music_play);
    				
    				// The tag carries the row position, which the click handler uses both as the
    				// musicMap key and as the playing index.
    				b.setTag(position);
    				// An entry is added only once per position; fill replaces the map when the
    				// folder changes.
    				if(musicMap!= null && !musicMap.containsKey(b.getTag()))
                        musicMap.put((Integer) b.getTag(), o.getPath());
    				
    				b.setOnClickListener(new View.OnClickListener() {
    				    @Override
    					public void onClick(View v) {
    				    	if(mMediaPlayer != null && musicMap != null) {
    				    	    String myPlay = musicMap.get(v.getTag());
    				    	    if(myPlay == null || "".equals(myPlay)) return;
    				    	    else {
    				    	        try {
    				    	            // Example: with row 3 playing, tapping row 5 stops,
    				    	            // resets, then loads row 5 and sets nowPlaying to 5, while
    				    	            // tapping row 3 again only stops it and leaves nowPlaying
    				    	            // at -1.
    				    	            if(mMediaPlayer.isPlaying()) {
    				    	                mMediaPlayer.stop();
    				    	                mMediaPlayer.reset();
    				    	                nowPlaying = -1;
    				    	                if(playbackID != (Integer)v.getTag()) {
    				    	                    mMediaPlayer.setDataSource(myPlay);
    				    	                    mMediaPlayer.prepare();
    				    	                    nowPlaying = (Integer) v.getTag();
    				    	                }
    				    	                // A full redraw is needed here because the old row's
    				    	                // stop icon must revert to play.
    				    	                adapter.notifyDataSetChanged();
    				    	            } else {
    				    	                // When idle, only this button's icon changes, so the
    				    	                // view is updated directly without a list redraw.
    				    	                nowPlaying = (Integer) v.getTag();
    				    	                mMediaPlayer.setDataSource(myPlay);
    				    	                mMediaPlayer.prepare();
    				    	                ((ImageView)v).setImageResource(R.drawable.music_stop);
    				    	            }
    				    	            
    				    	            // Recorded even after a stop, so a later tap on the same
    				    	            // row starts it fresh through the idle branch.
    				    	            playbackID = (Integer)v.getTag();
    								} catch (Exception e) {
    									e.printStackTrace();
    									// After a failed load or prepare, reset puts the player
    									// back to idle so the next tap can set a data source.
    									mMediaPlayer.reset();
    								}
    				    	    }
    				    	}
    					}
    				});
    			}
    		}
    		
    		return v;
    	}
    }

    /**
     * Stops any preview, then returns the file path, the play mode and, if present, the
     * reservation time with RESULT_OK and closes the screen.
     */
    private void submitFile(Option o) {
        if(mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
        }

        Intent i = new Intent();
        i.putExtra("com.solrario.android.extra.PATH", o.getPath());
        com.solrario.android.utility.Log.e("Robinnnnnnn", "MusicChooser o.path="+o.getPath());
        // The mode is a string resource ID matching one of the PLAY_MODE constants.
        i.putExtra("com.solrario.android.extra.PLAY_MODE", mPlayMode);
        if(mReservationTime != null) {
            i.putExtra("com.solrario.android.extra.RESCERVATION_TIME", mReservationTime);
        }
        setResult(RESULT_OK, i);

        finish();
    }
    
    /**
     * One list row: display name, an info line that is the folder label, the parent label or the
     * size text, and the absolute path, which is the parent's path for "..".
     */
    class Option implements Comparable<Option> {
    	private String name;
    	private String data;
    	private String path;

    	public Option(String n, String d, String p) {
    		name = n;
    		data = d;
    		path = p;
    	}
    	public String getName() {
    		return name;
    	}
    	public String getData() {
    		return data;
    	}
    	public String getPath() {
    		return path;
    	}
    	@Override
    	public int compareTo(Option o) {
    		if (this.name != null)
    			return this.name.toLowerCase().compareTo(o.getName().toLowerCase());
    		else
    			throw new IllegalArgumentException();
    	}
    }
    
    /**
     * Shows or hides the whole helper layout, which stays hidden while the mode chooser is open.
     */
    private void setPlayHelperVisible(boolean visible) {
        if(visible){
            mPlayHelperLayout.setVisibility(View.VISIBLE);
        } else {
            mPlayHelperLayout.setVisibility(View.GONE);
        }
    }
    
    /**
     * Closes the screen only on an XMPP state broadcast reporting "disconnected" with reason
     * "conflict"; other states are ignored and a missing reason counts as "".
     */
    private class XMPPBroadcastReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle bundle = intent.getExtras();
            if("com.solrario.android.action.XMPP_STATE".equals(action)) {
                String onlineStatus = 
                        bundle.getString(
                                "com.solrario.android.extra.ONLINE_STATUS");
                if("disconnected".equals(onlineStatus)) {
                    String reason = 
                            bundle.getString(
                                    "com.solrario.android.extra.REASON", "");
                    if("conflict".equals(reason)) {
                        MusicChooserActivity.this.finish();
                    }
                }
            }
        }
    }
}
