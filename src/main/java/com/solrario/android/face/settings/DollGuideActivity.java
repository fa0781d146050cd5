/*
 * Runs a short guided tour of a doll's parts, with the doll drawn as a bear image. On start the
 * layout is inflated, a hand image slides up, and the five part buttons stay disabled. After 1.5 s
 * m_act1_runable swaps the sliding hand for the tappable hand and enables the buttons. Each part
 * button, or the hand, then swaps the bear picture, the title and the info text through onClick.
 * All delayed steps go through the single m_Handler on the main thread, so they touch the views
 * safely.
 */
package com.solrario.android.face.settings;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.solrario.android.R;
import com.solrario.android.utility.Utilities;

public class DollGuideActivity extends SherlockFragmentActivity
		implements View.OnClickListener{
	
	/**
	 * These are the five doll-part buttons. They start disabled in initView and are re-enabled
	 * only from m_act1_runable or m_act3_runable.
	 */
	private Button m_lh_bt = null;
	private Button m_rh_bt = null;
	private Button m_lf_bt = null;
	private Button m_rf_bt = null;
	private Button m_ns_bt = null;
	private ImageButton m_back_bt = null;

	private TextView m_title_textview = null;
	private TextView m_textview = null;
	private ImageView m_bear = null;
	private ImageView m_hand = null;
    private ImageView m_anim_hand = null;
	
	/**
	 * The Handler is created while the activity is constructed on the main thread, so its posted
	 * runnables run on the UI thread.
	 */
	Handler m_Handler = new Handler();
	/**
	 * Ends the intro animation by hiding the sliding hand and showing the tappable hand. It then
	 * enables the part buttons, so taps cannot arrive before the intro finishes.
	 */
	Runnable m_act1_runable = new Runnable() {
        @Override
        public void run() {
    		m_anim_hand.setVisibility(View.GONE);
    		m_hand.setVisibility(View.VISIBLE);
    		m_lh_bt.setEnabled(true);
    		m_rh_bt.setEnabled(true);
    		m_lf_bt.setEnabled(true);
    		m_rf_bt.setEnabled(true);
    		m_ns_bt.setEnabled(true);
        }
    };
	/**
	 * Shows the light state the same way the nose and hand taps do. It then schedules
	 * m_act3_runable 2 s later to return to the start view.
	 */
	Runnable m_act2_runable = new Runnable() {
        @Override
        public void run() {
    		m_hand.setVisibility(View.GONE);
    		m_bear.setImageResource(R.drawable.ck_doll_light);
    		m_title_textview.setText(getResources().getString(R.string.setting_doll_info6_title));
    		m_textview.setText(getResources().getString(R.string.setting_doll_info6));
    		m_textview.setVisibility(View.VISIBLE);
    		m_Handler.postDelayed(m_act3_runable, 2000);
        }
    };
    /**
     * Returns to the opening state: the original bear picture, the first title, the info text
     * hidden and the hand shown. It also re-enables all five part buttons.
     */
    Runnable m_act3_runable = new Runnable() {
        @Override
        public void run() {
    		m_hand.setVisibility(View.VISIBLE);
    		m_bear.setImageResource(R.drawable.ck_doll_original);
    		m_title_textview.setText(getResources().getString(R.string.setting_doll_info1));
    		m_textview.setVisibility(View.GONE);
    		m_lh_bt.setEnabled(true);
    		m_rh_bt.setEnabled(true);
    		m_lf_bt.setEnabled(true);
    		m_rf_bt.setEnabled(true);
    		m_ns_bt.setEnabled(true);
        }
    };
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    	
    }

	@Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * The hardware back key reports RESULT_CANCELED to the caller. It then sets the slide-out
     * transition, which must come after finish() to affect this exit, and consumes the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            setResult(RESULT_CANCELED);
            finish();
            overridePendingTransition(R.anim.fadein_right, R.anim.fadeout_right);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
	@Override
	public void onClick(View v) {
		// The info text starts hidden in initView, so any tap makes it visible. This includes a
		// tap on the back button just before finishing.
		m_textview.setVisibility(View.VISIBLE);
		switch ( v.getId() ){
		case R.id.lh_bt:
			m_hand.setVisibility(View.GONE);
			m_bear.setImageResource(R.drawable.ck_doll_family);
			m_title_textview.setText(getResources().getString(R.string.setting_doll_info3_title));
			m_textview.setText(getResources().getString(R.string.setting_doll_info3));
			
			break;
		case R.id.rh_bt:
			m_hand.setVisibility(View.GONE);
			m_bear.setImageResource(R.drawable.ck_doll_play);
			m_title_textview.setText(getResources().getString(R.string.setting_doll_info2_title));
			m_textview.setText(getResources().getString(R.string.setting_doll_info2));
			
			break;
		case R.id.lf_bt:
			m_hand.setVisibility(View.GONE);
			m_bear.setImageResource(R.drawable.ck_doll_friends);
			m_title_textview.setText(getResources().getString(R.string.setting_doll_info4_title));
			m_textview.setText(getResources().getString(R.string.setting_doll_info4));
			
			break;
		case R.id.rf_bt:
			m_hand.setVisibility(View.GONE);
			m_bear.setImageResource(R.drawable.ck_doll_setting);
			m_title_textview.setText(getResources().getString(R.string.setting_doll_info5_title));
			m_textview.setText(getResources().getString(R.string.setting_doll_info5));
			
			break;
		// The nose button and the hand image share one branch, so tapping either shows the light
		// picture and text.
		case R.id.norse_bt:
		case R.id.hand_image:
			m_hand.setVisibility(View.GONE);
			m_bear.setImageResource(R.drawable.ck_doll_light);
			m_title_textview.setText(getResources().getString(R.string.setting_doll_info6_title));
			m_textview.setText(getResources().getString(R.string.setting_doll_info6));
			
			break;
		// The back button closes the screen without setting a result or the custom exit transition
		// that the back key uses.
		case R.id.back_bt:
			finish();
			break;
		}
	}

	private void initView(){
		// The display metrics are read and passed to Utilities.initLanguage before setContentView,
		// so that call runs before any view or string in the layout is loaded.
		DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Utilities.initLanguage(getApplicationContext(), metrics);
		setContentView(R.layout.doll_guide_activity);
		
		
		m_title_textview = (TextView) findViewById(R.id.title);
		m_title_textview.setText(getResources().getString(R.string.setting_doll_info1));
		
		m_textview = (TextView) findViewById(R.id.info);
		m_textview.setVisibility(View.GONE);
		
		m_bear = (ImageView) findViewById(R.id.bear_image);
		m_hand = (ImageView) findViewById(R.id.hand_image);
		m_hand.setOnClickListener(this);
		
		// The hand's background must be an AnimationDrawable in the layout, or this cast throws.
		AnimationDrawable Anim=(AnimationDrawable) m_hand.getBackground();
		Anim.start();
	
		m_lh_bt = (Button) findViewById(R.id.lh_bt);
		m_rh_bt = (Button) findViewById(R.id.rh_bt);
		m_lf_bt = (Button) findViewById(R.id.lf_bt);
		m_rf_bt = (Button) findViewById(R.id.rf_bt);
		m_ns_bt = (Button) findViewById(R.id.norse_bt);
		m_back_bt = (ImageButton) findViewById(R.id.back_bt);
		
		m_lh_bt.setOnClickListener(this);
		m_rh_bt.setOnClickListener(this);
		m_lf_bt.setOnClickListener(this);
		m_rf_bt.setOnClickListener(this);
		m_ns_bt.setOnClickListener(this);
		m_back_bt.setOnClickListener(this);
		
		// The buttons stay disabled until m_act1_runable runs, 1500 ms after the intro animation
		// starts.
		m_lh_bt.setEnabled(false);
		m_rh_bt.setEnabled(false);
		m_lf_bt.setEnabled(false);
		m_rf_bt.setEnabled(false);
		m_ns_bt.setEnabled(false);
		

		m_anim_hand=(ImageView)findViewById(R.id.anim_image);
		Animation up_anim = AnimationUtils.loadAnimation(this, R.anim.hand_up);
		m_anim_hand.startAnimation(up_anim);
		// The 1500 ms delay sets when the buttons become usable, which is meant to match the
		// hand_up animation.
		m_Handler.postDelayed(m_act1_runable, 1500);
	}
}
