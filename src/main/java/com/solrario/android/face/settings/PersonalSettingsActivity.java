/*
 * Shows the personal settings screen as a four-row list (picture, account, display name, change
 * password), where each row opens its own flow. The picture flow runs as a chain: a button dialog
 * starts the camera or gallery, the result goes to a crop activity, the cropped bitmap is kept in
 * a field, and a network check then uploads the vCard and tells every roster contact. Results come
 * back to the UI thread through a Handler. The shared actLock flag blocks clicks, menu and key
 * input from the moment the picture flow starts until it succeeds, fails or is cancelled. A
 * broadcast receiver closes the screen when the XMPP connection drops because of a conflict.
 */
package com.solrario.android.face.settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.solrario.android.Manifest;
import com.solrario.android.R;
import com.solrario.android.adapter.SettingsViewAdapter;
import com.solrario.android.data.D;
import com.solrario.android.face.register.RegisterActivity;
import com.solrario.android.service.AccountService;
import com.solrario.android.service.SolrarioService;
import com.solrario.android.sqlite.model.Roster;
import com.solrario.android.utility.ConnectionState;
import com.solrario.android.utility.Utilities;
import com.solrario.android.view.DialogButtonsFragment;
import com.solrario.android.view.SolrarioDialog;
import com.solrario.android.view.ProgressView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Listens for clicks on its own list rows and sends each position to the matching flow in
 * onItemClick.
 */
public class PersonalSettingsActivity extends SherlockFragmentActivity implements
		AdapterView.OnItemClickListener {

	/**
	 * List positions; they must match the order in which initView adds the rows to mSettingItems.
	 */
	private final int MENU_ITEM_INDEX_PICTURE = 0;
	private final int MENU_ITEM_INDEX_ACCOUNT = 1;
	private final int MENU_ITEM_INDEX_DISPLAY_NAME = 2;
	private final int MENU_ITEM_INDEX_CHANGE_PWD = 3;
	/**
	 * Handler message codes; mHandler.handleMessage switches on them.
	 */
	private final int MESSAGE_ERR = 0x0900;
	private final int MESSAGE_PHOTO_SET = 0x0901;
	/**
	 * Request codes that onActivityResult uses to tell the result of each launched activity apart.
	 */
	private final int REQUEST_TAKE_PICTURE_ACTIVITY = 0x0A01;
	private final int REQUEST_PICK_PICTURE_ACTIVITY = 0x0A02;
	private final int REQUEST_CROP_PICTURE_ACTIVITY = 0x0A03;
	private final int REQUEST_CHANGE_ACCOUNT_ACTIVITY = 0x0A04;
	private final int REQUEST_CHANGE_NAME_ACTIVITY = 0x0A05;

	private final File PHOTO_DIR = new File(Environment
			.getExternalStorageDirectory() + "/DCIM/Camera");

	private ConnectionState mConnectionState = new ConnectionState();
	private XMPPBroadcastReceiver mXMPPBroadcastReceiver = new XMPPBroadcastReceiver();
	/**
	 * Target file for the camera shot; it is saved across instance state so the file is still
	 * known if the activity is recreated while the camera is open.
	 */
	private File mCurrentPhotoFile = null;
	/**
	 * Cropped photo waiting for upload; null means the default picture, which setVcard receives
	 * from onCheckListener.
	 */
	private Bitmap mBitMapPhoto = null;
	private ListView mListView = null;
	private ImageView mPhotoImageView = null;
	private TextView mAccountTextView = null;
	private TextView mDisplayNameTextView = null;
	private ProgressView mProgress = null;
	private SolrarioDialog mDialog = null;
	private DialogButtonsFragment mDialogBtn = null;

	private ArrayList<View> mSettingItems = null;
	private SettingsViewAdapter mAdapter = null;

	/**
	 * True while the picture flow is in progress; while set, list clicks, the home button and all
	 * key presses are swallowed.
	 */
	private boolean actLock = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the camera target path that onSaveInstanceState stored, so
		// REQUEST_TAKE_PICTURE_ACTIVITY can still find the file.
		if (savedInstanceState != null) {
			String photoPath = savedInstanceState.getString("mCurrentPhotoFile");
			if (photoPath != null)
				mCurrentPhotoFile = new File(photoPath);
		}
		initView();

		// Register XMPP broadcast
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.solrario.android.action.XMPP_STATE");
		// Only senders holding this permission can deliver the XMPP state broadcast; the receiver
		// is unregistered in onDestroy.
		registerReceiver(mXMPPBroadcastReceiver, filter, Manifest.permission.C2D_MESSAGE, null);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mCurrentPhotoFile != null)
			outState.putString("mCurrentPhotoFile", mCurrentPhotoFile.getAbsolutePath());
	}

	@Override
	protected void onDestroy() {
		// Unregister XMPP broadcast
		unregisterReceiver(mXMPPBroadcastReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning true marks the item as consumed, so the back or home action does nothing while
		// the picture flow runs.
		if (actLock)
			return true;

		boolean bHandled = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
			break;
		default:
			bHandled = false;
		}

		return bHandled;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (actLock)
			return true;

		// Back finishes with the right-side fade animations, the reverse of the left-side ones
		// used when child screens open.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			finish();
			overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (actLock)
			return;

		switch (position) {
		// Picture
		case MENU_ITEM_INDEX_PICTURE:
			// The lock is released by the dialog's cancel button, any launch failure, a missing
			// result, or the end of the upload.
			pickPhoto();
			actLock = true;
			break;
		// Account
		case MENU_ITEM_INDEX_ACCOUNT:
			Intent intent1 = new Intent(this, RegisterActivity.class);
			// Opens the registration screen in change-account mode; a RESULT_OK return refreshes
			// the shown values.
			intent1.putExtra("com.solrario.android.extra.START_AS", RegisterActivity.START_AS_CHANGE_ACCOUNT);
			startActivityForResult(intent1, REQUEST_CHANGE_ACCOUNT_ACTIVITY);
			overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
			break;
		// Display name
		case MENU_ITEM_INDEX_DISPLAY_NAME:
			Intent intent2 = new Intent(this, DisplayNameActivity.class);
			intent2.putExtra("com.solrario.android.extra.START_AS", DisplayNameActivity.EXTRA_VALUE_PERSONAL_DISPLAY_NAME);
			startActivityForResult(intent2, REQUEST_CHANGE_NAME_ACTIVITY);
			overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
			break;
		// Change password
		case MENU_ITEM_INDEX_CHANGE_PWD:
			startActivity(new Intent(this, PersonalChangePasswordActivity.class));
			overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Take photo result
		case REQUEST_TAKE_PICTURE_ACTIVITY:
			// A camera that returns without writing the file leaves nothing to crop, so the lock
			// is released here.
			if (mCurrentPhotoFile.exists())
				createCropIntent(Uri.fromFile(mCurrentPhotoFile));
			else
				actLock = false;
			break;
		// Pick photo result
		case REQUEST_PICK_PICTURE_ACTIVITY:
			if (data != null)
				createCropIntent(data.getData());
			else
				actLock = false;
			break;
		// Crop result
		case REQUEST_CROP_PICTURE_ACTIVITY:
			// The crop activity returns the bitmap inline in the "data" extra because
			// createCropIntent asks for return-data.
			if (data != null) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					mProgress.setVisibility(View.VISIBLE);
					mBitMapPhoto = (Bitmap) extras.getParcelable("data");
					// The upload runs only after onCheckListener reports the connection state; the
					// progress view stays visible until the handler hides it.
					mConnectionState.checkNetWorkConnection(
							getApplicationContext(), onCheckListener);
				} else
					actLock = false;
			} else
				actLock = false;
			break;
		case REQUEST_CHANGE_ACCOUNT_ACTIVITY:
		case REQUEST_CHANGE_NAME_ACTIVITY:
			// Refreshes the rows only on success; a cancelled account or name change leaves the
			// shown values as they are.
			if (Activity.RESULT_OK == resultCode)
				mHandler.post(mViewRefreshRunnable);
			break;
		default:
			// Result codes of other requests are passed to the superclass unchanged.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@SuppressWarnings("deprecation")
	private void initView() {
		// Get display metrics
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Initial language
		Utilities.initLanguage(getApplicationContext(), dm);

		setTitle(R.string.settings_personal);

		setContentView(R.layout.settings_list);

		// Initialize list view
		mSettingItems = new ArrayList<View>();

		// Picture
		LayoutInflater li = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		View pictureView = li.inflate(R.layout.settings_personal_picture,
				mListView);
		// Row order here sets the list positions: picture 0, account 1, name 2, password 3.
		mPhotoImageView = (ImageView) pictureView.findViewById(R.id.picture);
		mSettingItems.add(pictureView);

		// Account
		View accountView = li.inflate(R.layout.common_list_single_row_item,
				mListView);
		TextView titleTextView = (TextView) accountView.findViewById(R.id.item);
		titleTextView.setText(R.string.settings_personal_setting_account);
		ImageView arrowImageView = (ImageView) accountView
				.findViewById(R.id.go);
		arrowImageView.setVisibility(View.VISIBLE);
		mAccountTextView = (TextView) accountView.findViewById(R.id.info);
		mSettingItems.add(accountView);

		// Name
		View displayNameView = li.inflate(R.layout.common_list_single_row_item,
				mListView);
		TextView titleTextView2 = (TextView) displayNameView
				.findViewById(R.id.item);
		titleTextView2.setText(R.string.settings_personal_setting_name);
		ImageView arrowImageView2 = (ImageView) displayNameView
				.findViewById(R.id.go);
		arrowImageView2.setVisibility(View.VISIBLE);
		mDisplayNameTextView = (TextView) displayNameView
				.findViewById(R.id.info);
		mSettingItems.add(displayNameView);

		// Password
		View changPwdView = li.inflate(
				R.layout.common_list_single_row_title_item, mListView);
		TextView textView = (TextView) changPwdView.findViewById(R.id.item);
		textView.setText(R.string.settings_personal_setting_change_pwd);
		ImageView arrowImageView3 = (ImageView) changPwdView
				.findViewById(R.id.go);
		arrowImageView3.setVisibility(View.VISIBLE);
		mSettingItems.add(changPwdView);

		// Put views in list together
		mAdapter = new SettingsViewAdapter(mSettingItems);
		// The adapter holds the prepared row views directly, so the list shows exactly the four
		// views built above.
		mListView = (ListView) findViewById(R.id.list);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);

		mProgress = (ProgressView) findViewById(R.id.progress);

		// Set ActionBar style
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.actionbar_bg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// Posting the refresh fills the account, name and photo once the view setup has finished.
		mHandler.post(mViewRefreshRunnable);
	}

	/**
	 * Builds a modal four-button dialog; the anonymous subclass handles each choice and clears
	 * mDialogBtn after dismissing it.
	 */
	private void pickPhoto() {
		ArrayList<String> buttons = new ArrayList<String>();
		buttons.add(getString(R.string.take_photo));
		buttons.add(getString(R.string.pick_photo));
		buttons.add(getString(R.string.common_use_default));
		buttons.add(getString(R.string.common_cancel));
		mDialogBtn = new DialogButtonsFragment(this, buttons) {
			@Override
			public void onButtonClick(int which) {
				switch (which) {
				// Take photo
				case D.PHOTO_MENU_PERSONAL_TAKE:
					dismiss();
					mDialogBtn = null;
					// The directory must already exist or be created; otherwise the camera has
					// nowhere to write and the flow stops with a toast.
					if (null == PHOTO_DIR
							|| !(PHOTO_DIR.isDirectory() || PHOTO_DIR.mkdirs())) {
						Toast.makeText(
								getApplicationContext(),
								getString(R.string.common_cannot_init_camera),
								Toast.LENGTH_SHORT).show();
						actLock = false;
						return;
					}

					mCurrentPhotoFile = new File(PHOTO_DIR,
							Utilities.getPhotoFileName());

					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// The camera writes the full image to this file instead of returning it, and
					// the crop step then reads the file.
					intent.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(mCurrentPhotoFile));

					try {
						PersonalSettingsActivity.this.startActivityForResult(intent,
								REQUEST_TAKE_PICTURE_ACTIVITY);
						overridePendingTransition(R.anim.fadein_left,
								R.anim.fadeout_left);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(
								getApplicationContext(),
								getString(R.string.common_do_not_find_camera),
								Toast.LENGTH_SHORT).show();
						actLock = false;
					}
					break;
				// Pick photo
				case D.PHOTO_MENU_PERSONAL_PICK:
					dismiss();
					mDialogBtn = null;
					Intent innerIntent = new Intent();
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
						innerIntent.setType("image/*");
						innerIntent.setAction(Intent.ACTION_GET_CONTENT);
					} else {
						innerIntent.setType("image/*");
						innerIntent.setAction(Intent.ACTION_GET_CONTENT);
					}
					try {
						PersonalSettingsActivity.this.startActivityForResult(
								Intent.createChooser(
										innerIntent,
										getString(R.string.common_chooser_pick_picture_title)),
								REQUEST_PICK_PICTURE_ACTIVITY);
						overridePendingTransition(R.anim.fadein_left,
								R.anim.fadeout_left);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(
								getApplicationContext(),
								getString(R.string.common_do_not_find_gallery),
								Toast.LENGTH_SHORT).show();
						actLock = false;
					}
					break;
				// Use default photo
				case D.PHOTO_MENU_PERSONAL_USE_DEFAULT:
					dismiss();
					mDialogBtn = null;

					mProgress.setVisibility(View.VISIBLE);

					// Clear photo, delete the local file, then update the vCard
					mBitMapPhoto = null;
					// Deleting the local picture file is the sign that a custom photo existed; if
					// the delete fails, an "already default" error is shown instead of an upload.
					if (Utilities.deleteFile(AccountService
							.getPersonalPicturePath(getApplicationContext())))
						mConnectionState.checkNetWorkConnection(
								getApplicationContext(), onCheckListener);
					else {
						Message errMsg = mHandler.obtainMessage(MESSAGE_ERR);
						errMsg.arg1 = D.PHOTO_ERR_ALREADY_DEFAULT;
						mHandler.sendMessage(errMsg);
					}
					break;
				// Cancel
				case D.PHOTO_MENU_PERSONAL_CANCEL:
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

	/**
	 * Asks an external crop activity for a square picture and returns its result to
	 * onActivityResult under REQUEST_CROP_PICTURE_ACTIVITY.
	 */
	private void createCropIntent(Uri photoUri) {
		final String CROP_ACTION = "com.android.camera.action.CROP";

		Intent intent = new Intent(CROP_ACTION);
		intent.setDataAndType(photoUri, "image/*");
		intent.putExtra("crop", "true");

		// outputX & outputY define the output size
		intent.putExtra("outputX", 192);
		intent.putExtra("outputY", 192);

		// aspectX & aspectY define the aspect ratio of crop area
		intent.putExtra("aspectX", 96);
		intent.putExtra("aspectY", 96);

		intent.putExtra("scale", true);
		// The bitmap comes back in the result intent's "data" extra instead of being written to a
		// file.
		intent.putExtra("return-data", true);
		try {
			startActivityForResult(intent, REQUEST_CROP_PICTURE_ACTIVITY);
		} catch (ActivityNotFoundException e) {
			// With no crop activity installed, nothing will call back, so the lock has to be
			// released here.
			actLock = false;
		}
	}

	/**
	 * Runs on the UI thread and ends each picture upload, whether it succeeded or failed.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Reloads the picture from AccountService, not from mBitMapPhoto, so the default icon
			// appears when no stored picture exists.
			case MESSAGE_PHOTO_SET:
				Bitmap bitmap = AccountService
						.getPersonalPicture(getApplicationContext());
				if (null != bitmap)
					mPhotoImageView.setImageBitmap(bitmap);
				else
					mPhotoImageView.setImageResource(R.drawable.dficon_user);
				mProgress.setVisibility(View.GONE);
				actLock = false;
				break;
			// The error text depends on arg1; an unknown code leaves the description empty but
			// still shows the dialog.
			case MESSAGE_ERR:
				String description = "";
				switch (msg.arg1) {
				// Disconnected
				case D.PHOTO_ERR_DISCONNECTED:
					description = getString(R.string.settings_picture_cannot_set_disconnected_dialog_desc);
					break;
				// Already the default picture
				case D.PHOTO_ERR_ALREADY_DEFAULT:
					description = getString(R.string.settings_picture_cannot_set_already_default_dialog_desc);
					break;
				}
				String title = getString(R.string.settings_picture_cannot_set_dialog_title);
				mDialog = new SolrarioDialog(PersonalSettingsActivity.this,
						3, title, description) {

					@Override
					public void onLeftButtonClick() {
						this.dismiss();
						mDialog = null;
						// For errors, the lock is released only when the user dismisses this
						// dialog, not when the message arrives.
						actLock = false;
					}

					@Override
					public void onRightButtonClick() {
					}
				};
				mDialog.setCancelable(false);
				mDialog.show();
				mProgress.setVisibility(View.GONE);
				break;
			}
		}
	};

	/**
	 * Reads the current account values and fills the account, name and picture rows; used at
	 * start-up and after a child screen returns RESULT_OK.
	 */
	private Runnable mViewRefreshRunnable = new Runnable() {
		public void run() {
			String str = AccountService
					.getUniPhoneNumber(getApplicationContext());
			// Every dot becomes a space and a plus sign is put in front, so "86.1234" shows as
			// "+86 1234".
			str = str.replace(".", " ");
			str = "+" + str;
			mAccountTextView.setText(str);

			mDisplayNameTextView.setText(AccountService
					.getDisplayName(getApplicationContext()));

			Bitmap bitmap = AccountService
					.getPersonalPicture(getApplicationContext());
			if (null != bitmap)
				mPhotoImageView.setImageBitmap(bitmap);
			else
				mPhotoImageView.setImageResource(R.drawable.dficon_user);
		}
	};

	/**
	 * Called by ConnectionState once the network check is done, for both the new-photo and the
	 * use-default paths.
	 */
	private ConnectionState.OnCheckListener onCheckListener = new ConnectionState.OnCheckListener() {

		@Override
		public void onCheckedConnection(boolean bConnected) {
			if (bConnected) {
				// Sends the current display name with the new bitmap, or with null after "use
				// default".
				AccountService
						.setVcard(getApplicationContext(), AccountService
								.getDisplayName(getApplicationContext()),
								mBitMapPhoto);
				try {
					mHandler.sendMessage(mHandler
							.obtainMessage(MESSAGE_PHOTO_SET));
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Tell every roster contact that the profile changed
				Iterator iterator = SolrarioService.getDB(getApplicationContext())
						.getRosterByUser(AccountService.getAccount(getApplicationContext()))
						.iterator();
				// Each roster entry of the current account gets one message, so contacts can
				// reload this profile.
				while (iterator.hasNext()) {
					Roster roster = (Roster) iterator.next();
					SolrarioService.message_send(
							roster.getName() + "@xmpp.example",
							"*profile-update");
				}
			} else {
				try {
					// Reports the disconnect as a PHOTO_ERR_DISCONNECTED error; the dialog then
					// explains why the picture was not set.
					Message errMsg = mHandler.obtainMessage(MESSAGE_ERR);
					errMsg.arg1 = D.PHOTO_ERR_DISCONNECTED;
					mHandler.sendMessage(errMsg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Reacts to XMPP state broadcasts while the activity exists, between onCreate and onDestroy.
	 */
	private class XMPPBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			Bundle extras = intent.getExtras();
			// Only a "disconnected" status whose reason is "conflict" closes the screen; other
			// state changes are ignored.
			if ("com.solrario.android.action.XMPP_STATE".equals(action)) {
				// Disconnected reason
				if ("disconnected".equals(extras
						.getString("com.solrario.android.extra.ONLINE_STATUS"))
						&& "conflict".equals(extras.getString(
								"com.solrario.android.extra.REASON", ""))) {
					finish();
				}
			}
		}
	}
}
