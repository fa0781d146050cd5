/*
 * Entry screen that offers login or registration. Each button starts the matching activity for a
 * result, and RESULT_OK from either one closes this screen with RESULT_OK. Login can instead
 * return RESULT_START_REGISTER_FROM_LOGIN, which opens registration directly. actLock ignores
 * further clicks until the screen resumes.
 */
package com.solrario.android.face;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.solrario.android.R;
import com.solrario.android.face.register.RegisterActivity;
import com.solrario.android.utility.Log;
import com.solrario.android.utility.Utilities;

public class WelcomeActivity extends SherlockFragmentActivity implements View.OnClickListener {

	/**
	 * Request codes that onActivityResult uses to tell which screen returned.
	 */
	private final int ACTIVITY_ID_REGISTER = 1;
	private final int ACTIVITY_ID_LOGIN = 2;
	
	/**
	 * Public result code that the login screen returns to ask for registration instead.
	 */
	public static final int RESULT_START_REGISTER_FROM_LOGIN = 2;
	
	private Button mLoginButton = null;
	private Button mRegisterButton = null;
	
	/**
	 * Set on the first click and cleared in onResume, so a double tap launches only one activity.
	 */
	private boolean actLock = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initView();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		actLock = false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Intent intent;

		switch(requestCode) {
		case ACTIVITY_ID_REGISTER:
			// Registration success is passed on to this screen's caller, and the screen closes.
			// Any other result keeps the welcome screen open.
			if (RESULT_OK == resultCode) {
				setResult(RESULT_OK);
				finish();
			}
			
			break;
		case ACTIVITY_ID_LOGIN:
			if (RESULT_OK == resultCode) {
				setResult(RESULT_OK);
				
				Log.e("DevLog", "Welcome ACTIVITY_ID_LOGIN RESULT_OK");
				
				finish();
			} else if (RESULT_START_REGISTER_FROM_LOGIN == resultCode) {
				// Uses the register request code, so the outcome of this registration is handled
				// by the ACTIVITY_ID_REGISTER branch.
				intent = new Intent(WelcomeActivity.this, RegisterActivity.class);
        		intent.putExtra("com.solrario.android.extra.START_AS", RegisterActivity.START_AS_REGISTER);
				startActivityForResult(intent, ACTIVITY_ID_REGISTER);
				overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
			}
			
			break;
		}
	}
	
	@Override
	public void onClick(View v) {
		Intent intent;
		
		if (actLock) {
			return;
		}
		
		actLock = true;
		switch (v.getId()) {
		case R.id.login:
			intent = new Intent(WelcomeActivity.this, LoginActivity.class);
    		intent.putExtra("com.solrario.android.extra.START_AS", LoginActivity.EXTRA_START_FROM_WELCOME);
			startActivityForResult(intent, ACTIVITY_ID_LOGIN);
			overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
			break;
		case R.id.register:
			intent = new Intent(WelcomeActivity.this, RegisterActivity.class);
    		intent.putExtra("com.solrario.android.extra.START_AS", RegisterActivity.START_AS_REGISTER);
			startActivityForResult(intent, ACTIVITY_ID_REGISTER);
			overridePendingTransition(R.anim.fadein_left, R.anim.fadeout_left);
			break;
		// Only the login and register buttons get this listener here. Any other id cancels the
		// screen and closes it.
		default:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}
	
	private void initView() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		Utilities.initLanguage(getApplicationContext(), dm);
		
		setContentView(R.layout.welcome);
		
		mLoginButton = (Button) findViewById(R.id.login);
		mRegisterButton = (Button) findViewById(R.id.register);
		
		mLoginButton.setOnClickListener(WelcomeActivity.this);
		mRegisterButton.setOnClickListener(WelcomeActivity.this);
	}
}
