/*
 * Collects a display name, a password and an optional profile photo during registration, then sets
 * the password on the server and signs in. Text edits refresh the cached fields and the OK button.
 * OK validates the password, checks the network and starts a worker thread whose outcome comes
 * back through mHandler as message codes. After the password is set, the handler logs in and arms
 * a 30-second error timeout; an XMPP roster broadcast that arrives first saves the vCard and
 * finishes with RESULT_OK. The actLock flag is shared by all these paths and blocks input while a
 * dialog, child activity or request is pending.
 */
package com.solrario.android.face.register;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.solrario.android.Manifest;
import com.solrario.android.R;
import com.solrario.android.data.D;
import com.solrario.android.service.AccountService;
import com.solrario.android.utility.ConnectionState;
import com.solrario.android.utility.Utilities;
import com.solrario.android.view.DialogButtonsFragment;
import com.solrario.android.view.SolrarioDialog;
import com.solrario.android.view.ProgressView;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.LifecycleCallback;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterPersonalDataActivity extends SherlockFragmentActivity implements View.OnClickListener, TextWatcher {

	public static final String INTENT_EXTRA_REGISTRATION_COUNTRY_CODE = "com.solrario.android.extra.REGISTRATION_COUNTRY_CODE";
	public static final String INTENT_EXTRA_REGISTRATION_PHONE = "com.solrario.android.extra.REGISTRATION_PHONE";
	public static final String INTENT_EXTRA_PASSWORD = "com.solrario.android.extra.PASSWORD";	
	
	/**
	 * Folder that camera shots are written to, resolved from the external storage root when the
	 * activity instance is built.
	 */
	private final File PHOTO_DIR = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera");
	
	/**
	 * Handler message codes. MESSAGE_ERR carries a result code in arg1, and the other three move
	 * the sign-up flow forward one step each.
	 */
	private final int MESSAGE_ERR = 	0x900;
	private final int MESSAGE_START_SETTING = 0x901;
	private final int MESSAGE_SET_PASSWORD = 0x902;
	private final int MESSAGE_SIGNED_IN = 	0x903;
	/**
	 * Request codes that onActivityResult uses to route the take, pick and crop results.
	 */
	private final int REQUEST_TAKE_PICTURE_ACTIVITY = 0xA01;
	private final int REQUEST_PICK_PICTURE_ACTIVITY = 0xA02;
	private final int REQUEST_CROP_PICTURE_ACTIVITY = 0xA03;
	/**
	 * A password shorter than this is rejected when OK is pressed; for example, a 5-character
	 * password fails.
	 */
	private final int MIN_PASSWORD_SIZE = 6;
	/**
	 * Delay in milliseconds, 30 000, between the login call and the posted timeout error.
	 */
	private final int TIMEOUT_DURATION = 30*1000;
	
	
	/**
	 * Registered in onCreate and unregistered in onDestroy, so broadcasts reach it only while the
	 * activity exists.
	 */
	private XMPPBroadcastReceiver mXMPPBroadcastReceiver = new XMPPBroadcastReceiver();
	private ConnectionState mConnectionState = new ConnectionState();
	
	private Button mBtnOK = null;
	private Button mBtnPhoto = null;
	private EditText mEditTextName = null;
	private EditText mEditTextPwd = null;
	private EditText mEditTextPwdConfirm = null;
	private ImageView mImagePhoto = null;
	private ProgressView mProgress = null;
	private SolrarioDialog mDialog = null;
	private DialogButtonsFragment mDialogBtn = null;
	/**
	 * Target file for the camera app; saved in onSaveInstanceState so the path survives recreation
	 * while the camera is in front.
	 */
	private File mCurrentPhotoFile = null;
	/**
	 * Latest cropped photo. It stays null until a crop returns a bitmap, and it is passed to
	 * setVcard when the roster arrives.
	 */
	private Bitmap bmp = null;
	
	/**
	 * Copies of the three edit texts, refreshed in afterTextChanged and read by onClick and
	 * setPassword.
	 */
	private String name = "";
	private String password = "";
	private String passowrdConfirm = "";
	private String countryCode = "";
	private String cellphone = "";
	/**
	 * Busy flag. While it is true, clicks, the back key and the home button are swallowed; each
	 * async path clears it when it ends.
	 */
	private boolean actLock = false;
	
	/**
	 * Language code read in onCreate; name filtering in afterTextChanged only runs when it is
	 * "ru".
	 */
	private String mLanguage = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the camera target path so that REQUEST_TAKE_PICTURE_ACTIVITY can still find the
		// file after the activity is recreated.
		if(savedInstanceState != null && savedInstanceState.getString("mCurrentPhotoFile") != null){
			mCurrentPhotoFile = new File(savedInstanceState.getString("mCurrentPhotoFile"));
		}
		// Country code and phone number come from the launching intent and default to "";
		// setPassword and the login both use them.
		countryCode = getIntent().getExtras().getString("com.solrario.android.extra.COUNTRY_CODE","");
		cellphone = getIntent().getExtras().getString("com.solrario.android.extra.PHONE","");
		initView();
	    // The first update pass shows the default picture, because bmp is still null, and clears
	    // actLock.
	    mHandler.sendMessage(mHandler.obtainMessage(D.MESSAGE_UPDATE_VIEW));
	    
	    // init broadcast system
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.solrario.android.action.XMPP_STATE");
		filter.addAction("com.solrario.android.action.XMPP_ROSTER");
		// Only senders that hold this permission can deliver these two actions to the receiver.
		registerReceiver(mXMPPBroadcastReceiver, filter, Manifest.permission.C2D_MESSAGE, null);
		mLanguage = getResources().getConfiguration().locale.getLanguage();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(mCurrentPhotoFile != null){
			outState.putString("mCurrentPhotoFile", mCurrentPhotoFile.getAbsolutePath());
		}
	}
	
	@Override
	protected void onDestroy() {
		// Drops a pending error or timeout message so the handler does not open a dialog after the
		// activity is gone.
		mHandler.removeMessages(MESSAGE_ERR);
		unregisterReceiver(mXMPPBroadcastReceiver);
		super.onDestroy();
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each branch goes on by whether the expected output is present; a branch that does not
		// start the next step clears actLock.
		switch(requestCode)
		{
		case REQUEST_TAKE_PICTURE_ACTIVITY:
			// The camera was told to write to mCurrentPhotoFile, so the file existing means a shot
			// was taken and it goes on to cropping.
			if(mCurrentPhotoFile.exists()){
				createCropIntent(Uri.fromFile(mCurrentPhotoFile));
			}else{
				actLock = false;
			}
			break;
		case REQUEST_PICK_PICTURE_ACTIVITY:
			if(null != data){
				createCropIntent(data.getData());
			}else{
				actLock = false;
			}
			break;
		case REQUEST_CROP_PICTURE_ACTIVITY:
			if(null != data){		
				Bundle extras = data.getExtras();
			    if (null != extras) {
			        // The crop returns its bitmap under "data" because createCropIntent asks for
			        // return-data. The picture is shown only if saving it succeeds.
			        bmp = extras.getParcelable("data");
        			if(null != bmp && AccountService.savePersonalPicture(getApplicationContext(),bmp)){
        				mImagePhoto.setImageBitmap(Utilities.getCircleImage(bmp));
						mBtnPhoto.setBackgroundColor(getResources().getColor(R.color.transparent));
					}
			    }
			}
			// Released whatever the crop produced, since no further step follows.
			actLock = false;
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// While busy, the home press is consumed without acting.
		if(actLock){
			return true;
		}
		switch(item.getItemId()){
			case android.R.id.home:
				showExitDialog();
				return true;
		}
		return false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is swallowed while busy; otherwise it asks for confirmation instead of
		// leaving directly.
		if(actLock){
			return true;
		}
		if(KeyEvent.KEYCODE_BACK == keyCode){
			showExitDialog();
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	public void onClick(View v) {
		if(actLock){
			return;
		}
		switch(v.getId()){
			case R.id.ok_button:
				// Locked before validation. On a validation failure the crouton's onRemoved
				// releases it; on success it stays held until the handler shows an error dialog or
				// the activity finishes.
				actLock = true;
				// The checks run in order: length first, then match. For example, "abc12" fails
				// the length rule even if the confirmation matches.
				if(MIN_PASSWORD_SIZE > password.length()){
					showCrouton(0,getString(R.string.register_err_password_length_rule),Style.ALERT,Configuration.DEFAULT,false,true);
				}else if(false == password.equals(passowrdConfirm)){
					showCrouton(0,getString(R.string.register_err_password_not_match_confirm),Style.ALERT,Configuration.DEFAULT,false,true);
				}else{
					// Disables editing and shows progress while the network check runs; its result
					// arrives in onCheckListener.
					lockAllView(true);
					mProgress.setVisibility(View.VISIBLE);
					mConnectionState.checkNetWorkConnection(getApplicationContext(), onCheckListener);
				}
				break;
			case R.id.picture_btn:
				actLock = true;
				// Released by the dialog's cancel entry, by a failed launch, or in
				// onActivityResult.
				pickPhoto();
				break;
		}
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,int after) {	
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {		
		// One watcher serves all three fields, so every edit re-reads all of them.
		name = mEditTextName.getText().toString();
		password = mEditTextPwd.getText().toString();
		passowrdConfirm = mEditTextPwdConfirm.getText().toString();
		// OK is enabled only when all three fields are non-empty; length and match are checked
		// later, on click.
		if(0 < name.length() && 0 < password.length() && 0 < passowrdConfirm.length()){
			mBtnOK.setEnabled(true);
		}else{
			mBtnOK.setEnabled(false);
		}
		if(false == "ru".equals(mLanguage)){
			return;
		}
		String tmp = Utilities.filterSpecialCharacters(name);
		if(false == name.equals(tmp)){
			// setText re-enters this method through the watcher; the equality check stops the loop
			// once the text is unchanged, and setSelection keeps the cursor at the end.
			mEditTextName.setText(tmp);
			mEditTextName.setSelection(tmp.length());
		}	
	}
	
	private void initView()
	{
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);					
		// Display metrics are passed to Utilities.initLanguage before the title and layout are
		// set.
		Utilities.initLanguage(getApplicationContext(), dm);
		setTitle(R.string.register_personal_data_title_text);
		setContentView(R.layout.register_personal_data_activity);
		mImagePhoto = (ImageView) findViewById(R.id.photo);
		mEditTextName = (EditText) findViewById(R.id.name);
		mEditTextPwd = (EditText) findViewById(R.id.password);
		mEditTextPwdConfirm = (EditText) findViewById(R.id.password_confirm);
		mBtnOK = (Button) findViewById(R.id.ok_button);
		mBtnPhoto = (Button) findViewById(R.id.picture_btn);
		mProgress = (ProgressView) findViewById(R.id.progress);
		
		// Gives both password fields the default typeface so they match the name field.
		mEditTextPwd.setTypeface(Typeface.DEFAULT);
		mEditTextPwdConfirm.setTypeface(Typeface.DEFAULT);
		mEditTextName.addTextChangedListener(this);
		mEditTextPwd.addTextChangedListener(this);
		mEditTextPwdConfirm.addTextChangedListener(this);
		mBtnPhoto.setOnClickListener(this);
		mBtnOK.setOnClickListener(this);
		// Enables the up affordance, whose press arrives as android.R.id.home in
		// onOptionsItemSelected.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);  
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_bg));
	}
	
	/**
	 * Only the text fields are toggled; the OK and photo buttons are guarded by actLock instead.
	 */
	private void lockAllView(boolean lock)
	{
		if(lock){
			mEditTextName.setEnabled(false);
			mEditTextPwd.setEnabled(false);
			mEditTextPwdConfirm.setEnabled(false);
		}else{
			mEditTextName.setEnabled(true);
			mEditTextPwd.setEnabled(true);
			mEditTextPwdConfirm.setEnabled(true);
		}
	}
		
	/**
	 * Confirms leaving: the left button just closes the dialog, the right one finishes with
	 * RESULT_CANCELED. It is not cancelable, so only the buttons close it.
	 */
	private void showExitDialog(){
		mDialog = new SolrarioDialog(this, 
			getString(R.string.register_dialog_confirm_abort_title_text), 
			getString(R.string.register_dialog_confirm_abort_text), 
			getString(R.string.common_cancel),
			getString(R.string.register_dialog_confirm_abort_button) 
			){
			@Override
			public void onLeftButtonClick() {
				dismiss();
				mDialog = null;
			}
			@Override
			public void onRightButtonClick() {
				dismiss();
				mDialog = null;
				setResult(Activity.RESULT_CANCELED);
				RegisterPersonalDataActivity.this.finish();
				overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
			}
		};
		mDialog.setCancelable(false);
		mDialog.show();
	}
	
	/**
	 * displayByText picks a plain text crouton; otherwise the crouton is attached to the view
	 * LayoutId. onRemoved releases actLock, so input stays blocked until the message disappears.
	 */
	private void showCrouton(int LayoutId,String text,Style style,Configuration config,Boolean displayByLayoutID,Boolean displayByText){
	    Crouton c = null;
	    if(displayByText){
	    	c = Crouton.makeText(RegisterPersonalDataActivity.this,text,style).setConfiguration(config);
	    }else{
	    	c = Crouton.makeText(RegisterPersonalDataActivity.this,text,style,LayoutId).setConfiguration(config);
	    }
	    c.setLifecycleCallback(new LifecycleCallback() {
			@Override
			public void onDisplayed() {
			}
			@Override
			public void onRemoved() {
				actLock = false;
			}
		});
	    c.show();
	}
	
	private void pickPhoto(){
		ArrayList<String> dialog_context = new ArrayList<String>();
		dialog_context.add(getString(R.string.take_photo));
		dialog_context.add(getString(R.string.pick_photo));
		dialog_context.add(getString(R.string.common_cancel));	
		// The tapped index is matched against the photo menu constants; each entry dismisses the
		// dialog and clears mDialogBtn.
		mDialogBtn = new DialogButtonsFragment(this , dialog_context) {
			@Override
			public void onButtonClick(int index) {
				switch(index){
					case D.PHOTO_MENU_REGISTRATION_TAKE: //take photo
						dismiss();
						mDialogBtn = null;
						// The camera folder must already exist or be created here; otherwise an
						// error toast shows and the lock is released.
						if(null != PHOTO_DIR && (PHOTO_DIR.isDirectory() || PHOTO_DIR.mkdirs())){
							mCurrentPhotoFile = new File(PHOTO_DIR, Utilities.getPhotoFileName());
							Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							// With EXTRA_OUTPUT the camera writes the full image to this file, and
							// onActivityResult checks that file.
							i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCurrentPhotoFile));
							try{
								RegisterPersonalDataActivity.this.startActivityForResult(i, REQUEST_TAKE_PICTURE_ACTIVITY);
								overridePendingTransition(R.anim.fadein_left,R.anim.fadeout_left);
							}catch (ActivityNotFoundException anf) {
								Toast.makeText(getApplicationContext(), getString(R.string.common_do_not_find_camera),Toast.LENGTH_SHORT).show();
								actLock = false;
							}	
						}else{
							Toast.makeText(getApplicationContext(), getString(R.string.common_cannot_init_camera),Toast.LENGTH_SHORT).show();
							actLock = false;
						}
						break;
					case D.PHOTO_MENU_REGISTRATION_PICK: //pick photo
						dismiss();
						mDialogBtn = null;
						Intent i = new Intent();
						i.setType("image/*");
						i.setAction(Intent.ACTION_GET_CONTENT);
						try{
							RegisterPersonalDataActivity.this.startActivityForResult(Intent.createChooser(i, getString(R.string.common_chooser_pick_picture_title)), REQUEST_PICK_PICTURE_ACTIVITY);
							overridePendingTransition(R.anim.fadein_left,R.anim.fadeout_left);
						}catch (ActivityNotFoundException anf) {
							Toast.makeText(getApplicationContext(), getString(R.string.common_do_not_find_gallery),Toast.LENGTH_SHORT).show();
							actLock = false;
						}	
						break;
					case D.PHOTO_MENU_REGISTRATION_CANCEL://cancel dialog
						dismiss();
						mDialogBtn = null;
						actLock = false;
						break;
				}
			}
		};
		mDialogBtn.setCancelable(false);
		mDialogBtn.show();
	}
	
	private void createCropIntent(Uri photo)
	{
		// Requests a square 192x192 crop: aspect 96:96 is 1:1, and return-data puts the bitmap
		// into the result extras. If no crop activity exists, the photo is dropped and the lock is
		// released.
		final int REQUEST_CROP_PIC = REQUEST_CROP_PICTURE_ACTIVITY;
		Intent cropIntent = new Intent("com.android.camera.action.CROP");
	    cropIntent.setDataAndType(photo, "image/*");
	    cropIntent.putExtra("crop", "true");
	    cropIntent.putExtra("outputX", 192);
	    cropIntent.putExtra("outputY", 192);
	    cropIntent.putExtra("aspectX", 48*2);
	    cropIntent.putExtra("aspectY", 48*2);
	    cropIntent.putExtra("scale", true);
	    cropIntent.putExtra("return-data", true);
	    try{
	    	startActivityForResult(cropIntent, REQUEST_CROP_PIC);
	    }catch (ActivityNotFoundException anf) {
	    	actLock = false;
	    }
	}
	
		
	private void setPassword()
	{
		// The network call runs on a worker thread because Android forbids network access on the
		// main thread; results reach the UI only through mHandler.
		new Thread() {
			@Override public void run() {
				List<BasicNameValuePair>  nameValuePairs = new ArrayList<BasicNameValuePair>();
				JSONObject jObject = null;
				nameValuePairs.add(new BasicNameValuePair("type","changepwd"));
				// The form sends the changepwd type, a fixed secret, the username built from
				// country code and phone, and the new password.
				nameValuePairs.add(new BasicNameValuePair("secret","YOUR_USER_SERVICE_SECRET"));
				nameValuePairs.add(new BasicNameValuePair("username",AccountService.getUniPhoneNumber(countryCode,cellphone)));
				nameValuePairs.add(new BasicNameValuePair("newpwd",password));
				String response = Utilities.requestHttp(D.SERVICE_URL, nameValuePairs);	
				// Result stays -1 when there is no response or no parsable result. Only 0 counts
				// as success; for example, {"result":-2} posts MESSAGE_ERR with arg1 -2.
				int result = -1;
				if(null != response){
					try {
						jObject = new JSONObject(response);
						result = jObject.getInt("result");
						if(0 == result){
							mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_SET_PASSWORD));
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				Message msg = mHandler.obtainMessage(MESSAGE_ERR);
				msg.arg1 =result;	
				mHandler.sendMessage(msg);
				return;
	        }
	    }.start();
	}
		
	/**
	 * Created in a field initializer, so it binds to the main looper and all its UI work runs on
	 * the main thread.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what)
			{	
				case MESSAGE_ERR:
			   		// Clears any other queued error, such as a pending timeout, so only one dialog
			   		// appears.
			   		removeMessages(MESSAGE_ERR);
			   		int result = msg.arg1;
			   		mProgress.setVisibility(View.GONE);
			   		switch(result){
						// Single-button dialog; its left button re-enables input.
						case -2:
							String title = getString(R.string.settings_picture_cannot_set_dialog_title);
							String text = getString(R.string.settings_picture_cannot_set_already_default_dialog_desc);
							mDialog = new SolrarioDialog(RegisterPersonalDataActivity.this, 3, title, text){
								@Override
								public void onLeftButtonClick() {
									dismiss();
									mDialog = null;
									actLock = false;
									lockAllView(false);
								}
								@Override
								public void onRightButtonClick() {
								}
							};
							mDialog.setCancelable(false);
							mDialog.show();
							break;
						// Any other code, including -1, disconnected and timeout, shows the
						// disconnected dialog. Both buttons unlock input, and the left one also
						// opens system settings.
						default:
							mDialog = new SolrarioDialog(RegisterPersonalDataActivity.this, 
									0,
									getString(R.string.common_dialog_disconnected_title), 
									getString(R.string.common_dialog_disconnected_desc), 
									getString(R.string.common_settings), 
									getString(R.string.common_ok) ){
								@Override
								public void onLeftButtonClick() {
									dismiss();
									mDialog = null;
									actLock = false;
									lockAllView(false);
									Intent i = new Intent(Settings.ACTION_SETTINGS);
									startActivity(i);		
								}	
								@Override
								public void onRightButtonClick() {
									dismiss();
									mDialog = null;	
									actLock = false;
									lockAllView(false);
								}
							};
							mDialog.setCancelable(false);
					    	mDialog.show();
							break;
			   		}
					break;
				case MESSAGE_START_SETTING:
					// Reached only after the network check reports a connection.
					setPassword();
					break;
				case MESSAGE_SET_PASSWORD:
					{
						// Success of the login shows up as the roster broadcast. Until then, this
						// delayed MESSAGE_ERR serves as the timeout; finishing the activity runs
						// onDestroy, which removes it.
						AccountService.login(getApplicationContext(), countryCode, cellphone, password);
						Message m = mHandler.obtainMessage(MESSAGE_ERR);
						m.arg1 = D.SERVICE_RESULT_INTERNAL_ERR_TIMEOUT;
						mHandler.sendMessageDelayed(m, TIMEOUT_DURATION);	
					}	
					break;
				case MESSAGE_SIGNED_IN:
					// finish() leads to onDestroy, which removes the still-pending timeout
					// message.
					setResult(Activity.RESULT_OK);
					RegisterPersonalDataActivity.this.finish();
					break;
				case D.MESSAGE_UPDATE_VIEW:
					// refresh the displayed profile picture
					if(null == bmp)
					{
						mImagePhoto.setImageResource(R.drawable.dficon_user);
					}
					else
					{
						mImagePhoto.setImageBitmap(Utilities.getCircleImage(bmp));			
					}
					actLock = false;
					break;
			}
		}
	};
	
	/**
	 * Either outcome is posted through mHandler, so the follow-up runs on the main thread
	 * whichever thread calls back.
	 */
	private ConnectionState.OnCheckListener onCheckListener = new ConnectionState.OnCheckListener() {
		@Override
		public void onCheckedConnection(boolean connected) {
			try {
				if(connected){
					mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_START_SETTING));	
				}else{
					Message m = mHandler.obtainMessage(MESSAGE_ERR);
					m.arg1 = D.SERVICE_RESULT_INTERNAL_ERR_DISCONNECTED;
					mHandler.sendMessage(m);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}
	};
	
	
	/**
	 * Ignores intents without extras. A roster broadcast is taken as proof of sign-in.
	 */
	private class XMPPBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			Bundle bundle = intent.getExtras();
			if(null == bundle){
				return;
			}
			if("com.solrario.android.action.XMPP_STATE".equals(action))
			{
				String XMPPState = bundle.getString("com.solrario.android.extra.ONLINE_STATUS");
				if("disconnected".equals(XMPPState))
				{
					
				}
				else if("connected".equals(XMPPState))
				{
				}
			}
			else if("com.solrario.android.action.XMPP_ROSTER".equals(action))
			{
				// Publishes the chosen name and photo as the vCard before signalling that the
				// activity can finish.
				AccountService.setVcard(getApplicationContext(), name, bmp);
				mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_SIGNED_IN));
			}
		}
	}
	

}
