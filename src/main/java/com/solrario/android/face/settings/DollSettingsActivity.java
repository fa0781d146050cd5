/*
 * Shows the settings screen for one doll, identified by the JID extra, and builds a different list
 * depending on whether the signed-in account owns that doll's roster entry. Owners get photo,
 * name, Wi-Fi, volume, battery, voice, version, guide and remove rows; others get only the guide
 * and a leave-group button. Live values are requested from the doll as chat commands, and the
 * replies arrive as broadcasts handled by the inner receiver, which is registered in onResume and
 * unregistered in onPause. Web requests run on worker threads and report back through mHandler
 * using the MESSAGE_ codes. The photo change runs as a chain: choose source, then crop, then check
 * the connection, then save and set the vCard, then display. The actLock flag blocks input while
 * that chain or its error dialog is open.
 */
package com.solrario.android.face.settings;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.solrario.android.Manifest;
import com.solrario.android.R;
import com.solrario.android.data.D;
import com.solrario.android.service.AccountService;
import com.solrario.android.service.SolrarioService;
import com.solrario.android.sqlite.model.ChatGroup;
import com.solrario.android.sqlite.model.ChatRoom;
import com.solrario.android.sqlite.model.DollGroup;
import com.solrario.android.sqlite.model.Roster;
import com.solrario.android.utility.ConnectionState;
import com.solrario.android.utility.Utilities;
import com.solrario.android.view.DialogButtonsFragment;
import com.solrario.android.view.SolrarioDialog;
import com.solrario.android.view.ProgressView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class DollSettingsActivity extends SherlockFragmentActivity implements View.OnClickListener
{
    /**
     * Used only after a crop result, to check the network before the new photo is stored; the
     * answer arrives in onCheckListener.
     */
    private ConnectionState mConnectionState = new ConnectionState();
    /**
     * One receiver instance is created here, so the object registered in onResume is the same one
     * that onPause unregisters.
     */
    private VolBattTempBroadcastReceiver mReceiver = new VolBattTempBroadcastReceiver();

    /**
     * Holds the cropped bitmap taken from the crop result; onCheckListener saves it, and
     * MESSAGE_PHOTO_SET turns it into the circular image shown.
     */
    private Bitmap mBitMapPhoto = null;
    private LinearLayout mLinearLayoutList = null;
    private ImageView mImageViewPhoto = null;
    private TextView mTextViewDollName = null;
    private TextView mTextViewVolumeHint = null;
    private TextView mTextViewBatteryHint = null;
    private TextView mTextViewDollLanguage = null;
    /**
     * Kept as a field so setDollLanguageEnable can switch the voice row. It starts disabled and
     * gray, and while disabled it ignores taps.
     */
    private View mViewRowDollLanguage = null;
    private ProgressView mProgress = null;
    private ProgressBar mBatt = null;
    private SeekBar mVolume = null;
    private SolrarioDialog mDialog = null;
    private DialogButtonsFragment mDialogBtn = null;

    /**
     * Bare doll id with no host part; every chat command appends the host to it before sending.
     */
    private String mJID = "";
    /**
     * Group id from the extras, read only by deleteGroup on the leave-group path.
     */
    private String mGID = "";
    /**
     * Number of voice languages reported by the web service. It stays 0 when the request fails,
     * and any value of 1 or less keeps the voice row disabled.
     */
    private int mLanguageAmount = 0;
    /**
     * Set once in onCreate. It decides which rows initView builds and whether the refresh runnable
     * queries the doll.
     */
    private boolean isMyDoll = false;
    /**
     * True while the photo chain or its error dialog is active. While it is set, onClick, the
     * options menu and key presses (Back included) are consumed without effect. It is cleared on
     * cancel, on a missing camera, gallery or cropper, on an empty result, when the error dialog
     * is dismissed, and once the new photo is shown.
     */
    private boolean actLock = false;

    /**
     * Handler message codes. MESSAGE_ERR carries its error kind in arg1.
     */
    private final int MESSAGE_ERR = 0x0900;
    private final int MESSAGE_PHOTO_SET = 0x0901;
    private final int MESSAGE_LANGUAGE_GETTING_SUCCESS = 0x0902;
    private final int MESSAGE_DELETED_FRIENDS = 0x0903;

    /**
     * These indexes are stored as view tags, and onClick switches on the tag, so every view given
     * this activity as its click listener must carry one of them as an Integer.
     */
    private final int MENU_ITEM_INDEX_PICTURE = 0;
    private final int MENU_ITEM_INDEX_DISPLAY_NAME = 1;
    private final int MENU_ITEM_INDEX_WIFI_SETTINGS = 2;
    private final int MENU_ITEM_INDEX_VOICE_LANGUAGE = 3;
    private final int MENU_ITEM_INDEX_SOFTWARE_VERSION = 4;
    private final int MENU_ITEM_INDEX_DOLL_GUIDE = 5;
    private final int MENU_ITEM_INDEX_DELETE_DOLL = 6;
    private final int MENU_ITEM_INDEX_QUIT_GROUP = 7;

    /**
     * Request codes for onActivityResult. REQUEST_OTA_ACTIVITY has no case of its own there, so
     * its result falls to the default branch and goes to the superclass.
     */
    private final int REQUEST_TAKE_PICTURE_ACTIVITY = 0x0A01;
    private final int REQUEST_PICK_PICTURE_ACTIVITY = 0x0A02;
    private final int REQUEST_CROP_PICTURE_ACTIVITY = 0x0A03;
    private final int REQUEST_CHANGE_NAME_ACTIVITY = 0x0a04;
    private final int REQUEST_OTA_ACTIVITY = 165;

    /**
     * Camera output folder on external storage; pickPhoto creates it if it does not exist.
     */
    private final File PHOTO_DIR = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera");
    /**
     * File the camera is told to write to. It is saved and restored through the instance state,
     * because the activity may be recreated while the camera app is in front, and the take-picture
     * result reads it.
     */
    private File mCurrentPhotoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The pending camera file is restored first, so a take-picture result that arrives after
        // recreation can still find the photo.
        if (null != savedInstanceState && null != savedInstanceState.getString("mCurrentPhotoFile"))
        {
            mCurrentPhotoFile = new File(savedInstanceState.getString("mCurrentPhotoFile"));
        }

        // The intent must carry extras, since getExtras is dereferenced directly. A missing JID or
        // group id becomes an empty string.
        mJID = this.getIntent().getExtras().getString("com.solrario.android.extra.JID", "");
        mGID = this.getIntent().getExtras().getString("com.solrario.android.extra.GROUP_ID", "");
        // The ownership check has to come before initView, which reads isMyDoll to choose the
        // rows.
        this.isMyDoll = SolrarioService.getDB(getApplicationContext()).isOwnersRoster(mJID, AccountService.getAccount(getApplicationContext()));

        this.initView();

        // getDollLanguageAmount returns only after its HTTP request ends. So mLanguageAmount is
        // already set by the time the reply to the language query sent next is handled by the
        // receiver.
        if (isMyDoll)
        {
            this.getDollLanguageAmount();
            SolrarioService.message_send(mJID + "@xmpp.example", "*remote-getlanguagesetting");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (null != mCurrentPhotoFile)
        {
            // Same key that onCreate reads back; nothing is stored when no capture is pending.
            outState.putString("mCurrentPhotoFile", mCurrentPhotoFile.getAbsolutePath());
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Four reply actions from the doll: temperature/battery, volume set, volume get and voice
        // language.
        IntentFilter filter = new IntentFilter("com.solrario.android.action.XMPP_TEMP_BATTERY_GET");
        filter.addAction("com.solrario.android.action.XMPP_VOLUME_SET");
        filter.addAction("com.solrario.android.action.XMPP_VOLUME_GET");
        filter.addAction("com.solrario.android.action.XMPP_DOLL_VOICE_GETTING");
        // The permission argument limits delivery to senders holding that permission. The receiver
        // is live only between onResume and onPause, so replies arriving while paused are dropped.
        this.registerReceiver(this.mReceiver, filter, Manifest.permission.C2D_MESSAGE, null);
    }

    @Override
    protected void onPause()
    {
        // Must pair with the registration in onResume; unregistering a receiver that is not
        // registered throws.
        this.unregisterReceiver(this.mReceiver);

        super.onPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // While the photo chain is locked, menu items, the home button included, are consumed and
        // ignored.
        if (actLock)
        {
            return true;
        }

        switch (item.getItemId())
        {
            // Home leaves with RESULT_CANCELED and the right-slide exit animation, the same as
            // Back in onKeyDown.
            case android.R.id.home:
                this.setResult(RESULT_CANCELED);
                this.finish();
                overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);

                return true;
        }

        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Keys are swallowed while locked, so Back cannot leave in the middle of the photo chain.
        if (actLock)
        {
            return true;
        }

        if (KeyEvent.KEYCODE_BACK == keyCode)
        {
            this.setResult(RESULT_CANCELED);
            this.finish();
            overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v)
    {
        if (actLock)
        {
            return;
        }

        Intent intent;
        // The tag set in initView picks the action; a clickable view without an Integer tag would
        // fail this cast.
        switch ((Integer)v.getTag())
        {
            case MENU_ITEM_INDEX_PICTURE:
                // The lock is set once the source dialog is shown; the dialog's own buttons clear
                // it again on cancel or failure.
                this.pickPhoto();
                actLock = true;
                break;

            case MENU_ITEM_INDEX_DISPLAY_NAME:
                intent = new Intent(DollSettingsActivity.this, DisplayNameActivity.class);
                intent.putExtra("com.solrario.android.extra.START_AS", DisplayNameActivity.EXTRA_VALUE_DOLL_DISPLAY_NAME);
                intent.putExtra("com.solrario.android.extra.JID", mJID);
                intent.putExtra("com.solrario.android.extra.GROUP_ID", mGID);
                // Started for a result, because RESULT_OK from the name screen triggers a refresh
                // of the displayed name.
                startActivityForResult(intent, REQUEST_CHANGE_NAME_ACTIVITY);
                overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
                break;

            case MENU_ITEM_INDEX_WIFI_SETTINGS:
                intent = new Intent(DollSettingsActivity.this, DollWifiSettingsActivity.class);
                intent.putExtra("com.solrario.android.extra.JID", this.mJID);
                startActivity(intent);
                overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
                break;

            case MENU_ITEM_INDEX_VOICE_LANGUAGE:
                intent = new Intent(DollSettingsActivity.this, DollVoiceSettingsActivity.class);
                intent.putExtra("com.solrario.android.extra.JID", mJID);
                startActivity(intent);
                overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
                break;

            case MENU_ITEM_INDEX_SOFTWARE_VERSION:
                intent = new Intent(DollSettingsActivity.this, DollOTAActivity.class);
                intent.putExtra("com.solrario.android.extra.JID", mJID);
                // Started for a result, but onActivityResult has no special handling for this
                // code.
                startActivityForResult(intent, REQUEST_OTA_ACTIVITY);
                overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
                break;

            case MENU_ITEM_INDEX_DOLL_GUIDE:
                intent = new Intent(DollSettingsActivity.this, DollGuideActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
                break;

            case MENU_ITEM_INDEX_DELETE_DOLL:
                // Confirmation dialog. The right button confirms, the left one only closes it, and
                // the dialog cannot be cancelled any other way.
                this.mDialog = new SolrarioDialog(DollSettingsActivity.this, 4, getString(R.string.common_remove_doll), getString(R.string.common_remove_doll_desc))
                {
                    @Override
                    public void onLeftButtonClick()
                    {
                        this.dismiss();
                        mDialog = null;
                    }

                    @Override
                    public void onRightButtonClick()
                    {
                        this.dismiss();
                        mDialog = null;

                        // deleteRoster returns at once after starting its thread; the progress
                        // view stays up until mHandler gets MESSAGE_DELETED_FRIENDS or
                        // MESSAGE_ERR.
                        deleteRoster();

                        mProgress.setHintText(DollSettingsActivity.this.getString(R.string.common_removing));
                        mProgress.setVisibility(View.VISIBLE);
                    }
                };
                this.mDialog.setCancelable(false);
                this.mDialog.show();
                break;

            case MENU_ITEM_INDEX_QUIT_GROUP:
                this.mDialog = new SolrarioDialog(DollSettingsActivity.this, 4, getString(R.string.common_leave_group), getString(R.string.common_leave_group_desc))
                {
                    @Override
                    public void onLeftButtonClick()
                    {
                        this.dismiss();
                        mDialog = null;
                    }

                    @Override
                    public void onRightButtonClick()
                    {
                        this.dismiss();
                        mDialog = null;

                        // Unlike removal, leaving runs deleteGroup synchronously on the UI thread
                        // and then finishes with RESULT_OK at once, whatever happened inside.
                        deleteGroup();

                        DollSettingsActivity.this.setResult(RESULT_OK);
                        DollSettingsActivity.this.finish();
                        overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
                    }
                };
                this.mDialog.setCancelable(false);
                this.mDialog.show();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_TAKE_PICTURE_ACTIVITY:
                // The camera writes to the EXTRA_OUTPUT file, so the existence of that file shows
                // whether a photo was taken, rather than resultCode.
                if (mCurrentPhotoFile.exists())
                {
                    // 若是拍照，再开启裁剪界面
                    this.createCropIntent(Uri.fromFile(mCurrentPhotoFile));
                }
                else
                {
                    actLock = false;
                }
                break;

            case REQUEST_PICK_PICTURE_ACTIVITY:
                // A null intent means nothing was picked, and the lock is released.
                if (null != data)
                {
                    // 若是选取照片，再开启裁剪界面
                    this.createCropIntent(data.getData());
                }
                else
                {
                    actLock = false;
                }
                break;

            case REQUEST_CROP_PICTURE_ACTIVITY:
                if (data != null)
                {
                    // Because the crop request sets return-data, the cropped bitmap comes back in
                    // the "data" extra.
                    Bundle extras = data.getExtras();
                    if (extras != null)
                    {
                        mProgress.setVisibility(View.VISIBLE);
                        mBitMapPhoto = extras.getParcelable("data");
                        // The photo is stored only after the connection check reports back to
                        // onCheckListener, which keeps the progress view up until then.
                        mConnectionState.checkNetWorkConnection(getApplicationContext(), onCheckListener);
                    }
                    else
                    {
                        actLock = false;
                    }
                }
                else
                {
                    actLock = false;
                }
                break;

            case REQUEST_CHANGE_NAME_ACTIVITY:
                if(RESULT_OK == resultCode)
                {
                    // Reloads the roster so the new display name shows.
                    mHandler.post(mViewRefreshRunnable);
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private void initView()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Utilities.initLanguage(getApplicationContext(), metrics);

        this.setTitle(R.string.settings_doll_setting_title);
        this.setContentView(R.layout.chat_more_settings_list);
        // Rows are appended to this container in the order they should appear on screen.
        this.mLinearLayoutList = (LinearLayout)this.findViewById(R.id.list);

        this.mProgress = (ProgressView)this.findViewById(R.id.progress);
        this.mProgress.setHintText(this.getString(R.string.common_loading));

        LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.settings_personal_picture, null);
        this.mImageViewPhoto = (ImageView)view.findViewById(R.id.picture);
        // Only the owner's photo is clickable; for other accounts it is display only.
        if (this.isMyDoll)
        {
            this.mImageViewPhoto.setTag(MENU_ITEM_INDEX_PICTURE);
            this.mImageViewPhoto.setOnClickListener(this);
        }
        this.mLinearLayoutList.addView(view);

        view = inflater.inflate(R.layout.common_list_single_row_item, null);
        ((TextView)view.findViewById(R.id.item)).setText(R.string.settings_doll_setting_name);
        this.mTextViewDollName = ((TextView)view.findViewById(R.id.info));
        this.mLinearLayoutList.addView(view);
        
        // The owner's list is name (tappable), Wi-Fi, volume, battery, voice, version, guide and a
        // remove button. Any other account gets guide and a leave-group button.
        if (isMyDoll)
        {
            view.findViewById(R.id.go).setVisibility(View.VISIBLE);
            view.setTag(MENU_ITEM_INDEX_DISPLAY_NAME);
            view.setOnClickListener(this);

            view = inflater.inflate(R.layout.common_list_single_row_item, null);
            ((TextView)view.findViewById(R.id.item)).setText(R.string.settings_doll_setting_wifisettings);
            view.findViewById(R.id.go).setVisibility(View.VISIBLE);
            view.setTag(MENU_ITEM_INDEX_WIFI_SETTINGS);
            view.setOnClickListener(this);
            this.mLinearLayoutList.addView(view);

            view = inflater.inflate(R.layout.common_list_single_slider_progress_item, null);
            ((TextView)view.findViewById(R.id.item)).setText(R.string.settings_doll_setting_volume);
            this.mTextViewVolumeHint = (TextView)view.findViewById(R.id.default_hint);
            this.mVolume = (SeekBar)view.findViewById(R.id.seekbar);
            this.mVolume.setVisibility(View.VISIBLE);
            // Only onStopTrackingTouch acts, so one command is sent per drag, not per step.
            // Releasing at 7 sends "*remote-setvolume 7" to the doll.
            this.mVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                    String str = "*remote-setvolume " + seekBar.getProgress();
                    SolrarioService.message_send(mJID + "@xmpp.example", str);
                }
            });
            // The slider stays disabled until an XMPP_VOLUME_GET reply sets the doll's real level,
            // so no volume is sent from a default position.
            this.mVolume.setEnabled(false);
            this.mLinearLayoutList.addView(view);

            view = inflater.inflate(R.layout.common_list_single_slider_progress_item, null);
            ((TextView)view.findViewById(R.id.item)).setText(R.string.settings_doll_setting_battery);
            this.mTextViewBatteryHint = (TextView)view.findViewById(R.id.default_hint);
            this.mBatt = (ProgressBar)view.findViewById(R.id.progress);
            // Initial bar value shown until the doll's battery reply arrives.
            this.mBatt.setProgress(5);
            this.mBatt.setVisibility(View.VISIBLE);
            this.mLinearLayoutList.addView(view);

            this.mViewRowDollLanguage = inflater.inflate(R.layout.common_list_single_row_item, null);
            // Disabled and gray until the receiver sees a language reply while more than one
            // language is known.
            this.mViewRowDollLanguage.setEnabled(false);
            this.mTextViewDollLanguage = (TextView)mViewRowDollLanguage.findViewById(R.id.item);
            this.mTextViewDollLanguage.setTextColor(this.getResources().getColor(R.color.md_gray));
            this.mTextViewDollLanguage.setText(R.string.settings_doll_setting_voice);
            this.mViewRowDollLanguage.findViewById(R.id.go).setVisibility(View.VISIBLE);
            this.mViewRowDollLanguage.setTag(MENU_ITEM_INDEX_VOICE_LANGUAGE);
            this.mViewRowDollLanguage.setOnClickListener(this);
            this.mLinearLayoutList.addView(this.mViewRowDollLanguage);

            view = inflater.inflate(R.layout.common_list_single_row_item, null);
            ((TextView)view.findViewById(R.id.item)).setText(R.string.settings_doll_setting_version);
            view.findViewById(R.id.go).setVisibility(View.VISIBLE);
            view.setTag(MENU_ITEM_INDEX_SOFTWARE_VERSION);
            view.setOnClickListener(this);
            this.mLinearLayoutList.addView(view);

            view = inflater.inflate(R.layout.common_list_single_row_item, null);
            ((TextView)view.findViewById(R.id.item)).setText(R.string.settings_doll_setting_guide);
            view.findViewById(R.id.go).setVisibility(View.VISIBLE);
            view.setTag(MENU_ITEM_INDEX_DOLL_GUIDE);
            view.setOnClickListener(this);
            this.mLinearLayoutList.addView(view);

            view = inflater.inflate(R.layout.doll_delete_button, null);
            Button mRemoveFixed = (Button)view.findViewById(R.id.button);
            mRemoveFixed.setText(R.string.common_remove_doll);
            mRemoveFixed.setTag(MENU_ITEM_INDEX_DELETE_DOLL);
            mRemoveFixed.setOnClickListener(this);
            this.mLinearLayoutList.addView(view);
        }
        else
        {
            view = inflater.inflate(R.layout.common_list_single_row_item, null);
            ((TextView)view.findViewById(R.id.item)).setText(R.string.settings_doll_setting_guide);
            view.findViewById(R.id.go).setVisibility(View.VISIBLE);
            view.setTag(MENU_ITEM_INDEX_DOLL_GUIDE);
            view.setOnClickListener(this);
            this.mLinearLayoutList.addView(view);

            view = inflater.inflate(R.layout.doll_delete_button, null);
            Button mRemoveDynamic = (Button)view.findViewById(R.id.button);
            mRemoveDynamic.setText(R.string.common_leave_group);
            mRemoveDynamic.setTag(MENU_ITEM_INDEX_QUIT_GROUP);
            mRemoveDynamic.setOnClickListener(this);
            this.mLinearLayoutList.addView(view);
        }

        // Enables the home-as-up button that onOptionsItemSelected handles.
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setHomeButtonEnabled(true);
        this.getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_bg));

        // Posted rather than called directly, so the refresh runs on a later pass of the main
        // looper. It fills in the name and photo and sends the owner's status queries.
        this.mHandler.post(this.mViewRefreshRunnable);
    }

    private void pickPhoto()
    {
        ArrayList<String> list = new ArrayList<String>();
        list.add(getString(R.string.take_photo));
        list.add(getString(R.string.pick_photo));
        list.add(getString(R.string.common_cancel));
        // The dialog cannot be cancelled, so one of its three buttons has to be used. Every branch
        // dismisses it, and each branch that does not end up starting an activity clears actLock.
        this.mDialogBtn = new DialogButtonsFragment(this, list)
        {
            @Override
            public void onButtonClick(int index)
            {
                Intent intent;
                switch (index)
                {
                    case D.PHOTO_MENU_DOLL_TAKE:
                        this.dismiss();
                        mDialogBtn = null;

                        // 开启拍照界面
                        if (null != PHOTO_DIR && (PHOTO_DIR.isDirectory() || PHOTO_DIR.mkdirs()))
                        {
                            // A fresh file name for each capture, kept in the field so the result
                            // branch and the saved instance state can find it.
                            mCurrentPhotoFile = new File(PHOTO_DIR, Utilities.getPhotoFileName());
                            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // EXTRA_OUTPUT makes the camera write the image to this file instead
                            // of returning it in the result.
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCurrentPhotoFile));

                            try
                            {
                                DollSettingsActivity.this.startActivityForResult(intent, REQUEST_TAKE_PICTURE_ACTIVITY);
                                overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
                            }
                            catch (ActivityNotFoundException e)
                            {
                                // With no camera app available, the user gets a toast and the lock
                                // is released, since no result will ever come back.
                                Toast.makeText(DollSettingsActivity.this.getApplicationContext(), DollSettingsActivity.this.getString(R.string.common_do_not_find_camera), Toast.LENGTH_SHORT).show();
                                actLock = false;
                            }
                        }
                        else
                        {
                            // Reached when the camera folder neither exists nor can be created.
                            Toast.makeText(DollSettingsActivity.this.getApplicationContext(), DollSettingsActivity.this.getString(R.string.common_cannot_init_camera), Toast.LENGTH_SHORT).show();
                            actLock = false;
                        }
                        break;

                    case D.PHOTO_MENU_DOLL_PICK:
                        this.dismiss();
                        mDialogBtn = null;

                        // 开启选择照片界面
                        intent = new Intent();
                        // Any image type is offered through a chooser, and the picked content Uri
                        // is handed to the cropper.
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);

                        try
                        {
                            DollSettingsActivity.this.startActivityForResult(Intent.createChooser(intent, DollSettingsActivity.this.getString(R.string.common_chooser_pick_picture_title)), REQUEST_PICK_PICTURE_ACTIVITY);
                            overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
                        }
                        catch (ActivityNotFoundException e)
                        {
                            Toast.makeText(DollSettingsActivity.this.getApplicationContext(), DollSettingsActivity.this.getString(R.string.common_do_not_find_gallery), Toast.LENGTH_SHORT).show();
                            actLock = false;
                        }
                        break;

                    case D.PHOTO_MENU_DOLL_CANCEL:
                        this.dismiss();
                        mDialogBtn = null;
                        actLock = false;
                        break;
                }
            }
        };
        this.mDialogBtn.setCancelable(false);
        this.mDialogBtn.show();
    }

    private void createCropIntent(Uri imageCaptureUri)
    {
        // 开启裁剪界面
        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        // Both camera and gallery images pass through here, so every photo is cropped before
        // upload.
        cropIntent.setDataAndType(imageCaptureUri, "image/*");
        cropIntent.putExtra("crop", "true");
        // Requests a square crop, since aspectX equals aspectY, scaled to a 192 by 192 output
        // bitmap.
        cropIntent.putExtra("outputX", 192);
        cropIntent.putExtra("outputY", 192);
        cropIntent.putExtra("aspectX", 96);
        cropIntent.putExtra("aspectY", 96);
        cropIntent.putExtra("scale", true);
        // return-data places the bitmap in the result's extras, where the crop result branch reads
        // it.
        cropIntent.putExtra("return-data", true);
        try
        {
            this.startActivityForResult(cropIntent, REQUEST_CROP_PICTURE_ACTIVITY);
        }
        catch (ActivityNotFoundException e)
        {
            // If no activity accepts the crop action, the chain ends quietly and the lock is
            // released.
            actLock = false;
        }
    }

    private void getDollLanguageAmount()
    {
        // Android rejects network calls on the main thread, so the request runs on a worker
        // thread. join then makes this method return only after the worker ends, which holds up
        // onCreate for the length of the request.
        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("type", "getToyLanguagesByJid"));
                params.add(new BasicNameValuePair("secret", "SERVICE_SECRET_PLACEHOLDER"));
                params.add(new BasicNameValuePair("jid", mJID));

                String result = Utilities.requestHttp(D.SERVICE_URL, params);
                if (null != result)
                {
                    try
                    {
                        JSONObject obj = new JSONObject(result);
                        // A result of 0 means success. The nested "languages" string is split on
                        // commas, so "en,zh,fr" gives 3. An empty nested object leaves the count
                        // at 0, and any failure leaves it unchanged.
                        if (obj.getInt("result") == 0)
                        {
                            JSONObject languages = obj.getJSONObject("languages");
                            if (languages.length() > 0)
                            {
                                String[] lang = languages.getString("languages").split(",");
                                mLanguageAmount = lang.length;
                            }
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        };
        thread.start();
        try
        {
            // If the wait is interrupted, the method returns while the worker may still be
            // running, and mLanguageAmount may not be set yet.
            thread.join();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    private void deleteRoster()
    {
        new Thread()
        {
            @Override
            public void run()
            {
                // Stays -1 when there is no response or the JSON cannot be read; a non-zero server
                // result is passed on as it is.
                int errType = -1;
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("type", "delete_friend"));
                params.add(new BasicNameValuePair("secret", "SERVICE_SECRET_PLACEHOLDER"));
                // Removes the doll as a friend of the signed-in account on the web service.
                params.add(new BasicNameValuePair("jid", AccountService.getAccount(getApplicationContext())));
                params.add(new BasicNameValuePair("friend", mJID));

                String s = Utilities.requestHttp(D.SERVICE_URL, params);
                if (s != null)
                {
                    try
                    {
                        JSONObject obj = new JSONObject(s);
                        errType = obj.getInt("result");
                        if (0 == errType)
                        {
                            mHandler.sendEmptyMessage(MESSAGE_DELETED_FRIENDS);
                            // Success returns here, so the error message below is sent only on
                            // failure.
                            return;
                        }
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                // The error reaches MESSAGE_ERR in arg1 with the JID as obj. That handler has text
                // only for the photo error codes, so other codes show the dialog with an empty
                // body.
                Message msg = mHandler.obtainMessage(MESSAGE_ERR, mJID);
                msg.arg1 = errType;
                mHandler.sendMessage(msg);
            }
        }.start();
    }

    private void deleteDollGroup(String jid)
    {
        // The lookup is by the doll's JID; with no doll group nothing is deleted or sent.
        DollGroup dollGroup = SolrarioService.getDB(getApplicationContext()).getDollGroupByName(jid);
        if (null != dollGroup)
        {
            String[] members = dollGroup.getMember().split(",");
            // The group is deleted from the database before the remaining groups are loaded, so
            // the scan below no longer sees it.
            SolrarioService.getDB(getApplicationContext()).deleteDollGroupByJid(jid);

            // Base text is "*dollgroup-del-event jid=<jid> owner="; the account is appended only
            // for members that belong to no other group.
            String msg = String.format("*dollgroup-del-event jid=%s owner=", jid);
            String account = AccountService.getAccount(getApplicationContext());
            boolean isNotExisted = true;

            List<DollGroup> dollGroups = SolrarioService.getDB(getApplicationContext()).getAllDollGroups();
            for (String member : members)
            {
                // Only members starting with "toy" are notified, and never the deleted doll
                // itself.
                if (member.startsWith("toy") && !member.equals(jid))
                {
                    // Reset for each member. For example, with members "toyA,toyB" where another
                    // group lists "toyB, toyC", toyB is found in ",toyB,toyC," and gets the plain
                    // text, while toyA is found nowhere and gets the text with the account.
                    isNotExisted = true;
                    for (DollGroup gp : dollGroups)
                    {
                        // Members are matched as whole entries of each group's comma-separated
                        // member text.
                        if (("," + gp.getMember().replace(" ", "") + ",").contains("," + member + ","))
                        {
                            isNotExisted = false;
                            break;
                        }
                    }

                    // a doll no longer in any group is told the owner's account
                    if (isNotExisted)
                    {
                        SolrarioService.message_send(member + "@xmpp.example", msg + account);
                    }
                    else
                    {
                        SolrarioService.message_send(member + "@xmpp.example", msg);
                    }
                }
            }
        }
    }

    private boolean deleteGroup()
    {
        try
        {
            // Returns without changes when no group is stored under mGID; any exception inside is
            // caught and ignored.
            ChatGroup group = SolrarioService.getDB(getApplicationContext()).getGroupByName(mGID);
            if (null != group)
            {
                String members = group.getMembers();
                // The account is removed from the comma list, and the separators are then tidied.
                // For example "a,me,b" becomes ",a,b," and then "a,b"; "me,a" becomes ",a," and
                // then "a".
                members = ("," + members + ",").replace("," + AccountService.getAccount(getApplicationContext()) + ",", ",");
                // When the account was the only member, "me" becomes ",me," and then ",", and
                // stripping the leading comma leaves an empty list.
                members = members.replace(",,", ",");
                if (members.startsWith(","))
                    members = members.substring(1);
                if (members.endsWith(","))
                    members = members.substring(0, members.length() - 1);

                // The local database is updated first, then the trimmed member list is sent to the
                // server with group_sync_send.
                SolrarioService.getDB(getApplicationContext()).updateGroupMembers(mGID, members);
                SolrarioService.group_sync_send(mGID, members, "");

                ChatRoom room = null;
                room = SolrarioService.getDB(getApplicationContext()).getChatRoomsByWhose(mGID);
                if (null != room)
                {
                    // The room id is read before the room row is deleted, because the messages are
                    // deleted by that id.
                    int id = room.getId();
                    SolrarioService.getDB(getApplicationContext()).deleteChatRoomByName(mGID);
                    SolrarioService.getDB(getApplicationContext()).deleteChatMessagesByRoomId(id);
                }
            }
        }
        catch (Exception e)
        {
        }

        return false;
    }

    private void setDollLanguageEnable(boolean enabled)
    {
        // Enabling lets the row's click listener open the voice settings; the text color matches
        // the state, black when enabled and gray when disabled.
        this.mViewRowDollLanguage.setEnabled(enabled);
        if (enabled)
        {
            mTextViewDollLanguage.setTextColor(Color.BLACK);
        }
        else
        {
            mTextViewDollLanguage.setTextColor(this.getResources().getColor(R.color.md_gray));
        }
    }

    /**
     * Created at field initialization on the UI thread, so handleMessage runs on the main thread.
     * Worker threads and the connection listener post their results here.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MESSAGE_ERR:
                    String str = "";
                    // Only the two photo error codes map to text; any other arg1, such as -1 from
                    // deleteRoster, leaves an empty body.
                    switch (msg.arg1)
                    {
                        case D.PHOTO_ERR_ALREADY_DEFAULT:
                            str = getString(R.string.settings_picture_cannot_set_already_default_dialog_desc);
                            break;

                        case D.PHOTO_ERR_DISCONNECTED:
                            str = getString(R.string.settings_picture_cannot_set_disconnected_dialog_desc);
                            break;
                    }
                    String title = getString(R.string.settings_picture_cannot_set_dialog_title);
                    // A one-button dialog whose left button is the only way out; closing it
                    // releases the lock.
                    mDialog = new SolrarioDialog(DollSettingsActivity.this, 3, title, str)
                    {
                        @Override
                        public void onLeftButtonClick()
                        {
                            this.dismiss();
                            mDialog = null;
                            actLock = false;
                        }

                        @Override
                        public void onRightButtonClick()
                        {
                        }
                    };
                    mDialog.setCancelable(false);
                    mDialog.show();
                    mProgress.setVisibility(View.GONE);
                    break;

                case MESSAGE_PHOTO_SET:
                    // A null circular image falls back to the default icon. Either way the
                    // progress view is hidden and the photo chain is unlocked.
                    Bitmap bitmap = Utilities.getCircleImage(mBitMapPhoto);
                    if (null != bitmap)
                    {
                        mImageViewPhoto.setImageBitmap(bitmap);
                    }
                    else
                    {
                        mImageViewPhoto.setImageResource(R.drawable.dficon_modo);
                    }
                    mProgress.setVisibility(View.GONE);
                    actLock = false;
                    break;

                case MESSAGE_LANGUAGE_GETTING_SUCCESS:
                    // Sent only by the receiver, after a language reply arrives while more than
                    // one language is known.
                    setDollLanguageEnable(true);
                    break;

                case MESSAGE_DELETED_FRIENDS:
                    // The doll is sent this fixed settings command first, before any of its local
                    // records are removed.
                    SolrarioService.message_send(mJID + "@xmpp.example", "*remote-setwifisetting#!:*:_W:!:*:_W:!#*#_W#!:*:_W:!:*:_W:!#*#_W#!:*:_W:!:*:_W:!");
                    deleteDollGroup(mJID);

                    // Roster and doll rows are removed after deleteDollGroup, which reads the
                    // doll's group record before deleting it.
                    SolrarioService.getDB(getApplicationContext()).deleteRosterByName(mJID);
                    SolrarioService.getDB(getApplicationContext()).deleteDollByJid(mJID);

                    ChatGroup group = null;
                    // A chat group tied to this doll is first synced to the server with an empty
                    // member list, and then its local row is deleted.
                    group = SolrarioService.getDB(getApplicationContext()).getGroupByDoll(mJID);
                    if (group != null)
                    {
                        String name = group.getName();
                        SolrarioService.group_sync_send(name, "", "");
                        SolrarioService.getDB(getApplicationContext()).deleteGroupByName(name);
                    }

                    ChatRoom room = null;
                    // Rooms are looked up two ways, by doll group and by owner name. Each room
                    // found is deleted together with its messages by room id.
                    room = SolrarioService.getDB(getApplicationContext()).getChatRoomsByDollGroup(mJID);
                    if (null != room)
                    {
                        int roomId = room.getId();
                        SolrarioService.getDB(getApplicationContext()).deleteChatRoomById(roomId);
                        SolrarioService.getDB(getApplicationContext()).deleteChatMessagesByRoomId(roomId);
                    }
                    room = SolrarioService.getDB(getApplicationContext()).getChatRoomsByWhose(mJID);
                    if (null != room)
                    {
                        int roomId = room.getId();
                        SolrarioService.getDB(getApplicationContext()).deleteChatRoomById(roomId);
                        SolrarioService.getDB(getApplicationContext()).deleteChatMessagesByRoomId(roomId);
                    }

                    mProgress.setVisibility(View.GONE);
                    // RESULT_OK tells the caller that the doll is gone.
                    DollSettingsActivity.this.setResult(RESULT_OK);
                    DollSettingsActivity.this.finish();
                    overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
                    break;

                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    private Runnable mViewRefreshRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Only the owner asks the doll for its volume and temperature/battery; the replies
            // update the slider and bar through the receiver.
            if (isMyDoll)
            {
                SolrarioService.message_send(mJID + "@xmpp.example", "*remote-getvolume");
                SolrarioService.message_send(mJID + "@xmpp.example", "*remote-gethwtempbat");
            }

            Bitmap bmp = null;
            Roster roster = SolrarioService.getDB(getApplicationContext()).getRosterByName(mJID);
            // With no roster entry the name label is left unchanged and the default icon is shown.
            if (null != roster)
            {
                mTextViewDollName.setText(roster.getDisplayName());
                // The circular image is built from the stored photo path; a null result falls back
                // to the default icon below.
                bmp = Utilities.getCircleImage(roster.getPhotoPath());
            }

            if (null != bmp)
            {
                mImageViewPhoto.setImageBitmap(bmp);
            }
            else
            {
                mImageViewPhoto.setImageResource(R.drawable.dficon_modo);
            }

            mProgress.setVisibility(View.GONE);
        }
    };

    private class VolBattTempBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            Bundle bundle = intent.getExtras();
            if ("com.solrario.android.action.XMPP_TEMP_BATTERY_GET".equals(action))
            {
                // The battery value is the second element of the string array, parsed as the bar's
                // progress; the hint is hidden once a value arrives.
                String str = bundle.getStringArray("com.solrario.android.extra.VALUE")[1];
                mBatt.setProgress(Integer.parseInt(str));
                mTextViewBatteryHint.setVisibility(View.GONE);
            }
            else if ("com.solrario.android.action.XMPP_VOLUME_SET".equals(action))
            {
                // nothing to update
            }
            else if ("com.solrario.android.action.XMPP_VOLUME_GET".equals(action))
            {
                String str = bundle.getString("com.solrario.android.extra.VALUE");
                // The reply text is parsed as an int, so non-numeric text would throw. The first
                // valid reply enables the slider.
                mVolume.setProgress(Integer.parseInt(str));
                mVolume.setEnabled(true);

                mTextViewVolumeHint.setVisibility(View.GONE);
            }
            else if ("com.solrario.android.action.XMPP_DOLL_VOICE_GETTING".equals(action))
            {
                String language = bundle.getString("com.solrario.android.extra.DOLL_LANGUAGE", "");
                if (language == null)
                {
                    return;
                }

                // The web service count decides here: with 0 (request failed) or 1 language, the
                // row stays disabled.
                if (mLanguageAmount <= 1)
                {
                    // do nothing
                    return;
                }
                // The row is enabled on the UI thread through the handler.
                mHandler.sendEmptyMessage(MESSAGE_LANGUAGE_GETTING_SUCCESS);
            }
        }
    }

    private ConnectionState.OnCheckListener onCheckListener = new ConnectionState.OnCheckListener()
    {
        @Override
        public void onCheckedConnection(boolean result)
        {
            // When connected, the bitmap is saved as "md_photo_<jid>.jpg" in the app's files
            // directory, so JID toy123 gives files/md_photo_toy123.jpg.
            if (result)
            {
                String path;
                Roster roster = SolrarioService.getDB(getApplicationContext()).getRosterByName(mJID);
                if (null != roster)
                {
                    path = getFilesDir().getAbsolutePath() + "/" + String.format("md_photo_%s.jpg", mJID);
                    if (Utilities.saveBitmapAsFile(mBitMapPhoto, path))
                    {
                        // The vCard is set with the saved file. The roster row is rewritten only
                        // when its stored path differs, which is true only before the first save,
                        // because the path is the same for each save of this doll.
                        SolrarioService.vcard_set_withpath(mJID, roster.getDisplayName(), path);
                        if (!path.equals(roster.getPhotoPath()))
                        {
                            roster.setPhotoPath(path);
                            SolrarioService.getDB(getApplicationContext()).updateRoster(roster);
                        }
                        try
                        {
                            // Shows the new photo and releases actLock through the handler.
                            mHandler.sendEmptyMessage(MESSAGE_PHOTO_SET);
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
            else
            {
                try
                {
                    Message msg = mHandler.obtainMessage(MESSAGE_ERR);
                    // Without a connection, MESSAGE_ERR is sent with the disconnected code, which
                    // the handler turns into that dialog text.
                    msg.arg1 = D.PHOTO_ERR_DISCONNECTED;
                    mHandler.sendMessage(msg);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    };
}
