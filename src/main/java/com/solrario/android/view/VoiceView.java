/*
 * Drives a hold-to-record voice button with a 20-second limit, plus two buttons that report the
 * current sound and play modes. A press starts a once-per-second timer loop posted on the timer
 * label; releasing inside the button, releasing outside it, or reaching the limit ends the press
 * with a different listener callback. Modes are string resource ids, so each is shown by looking
 * up its text.
 */
package com.solrario.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrario.android.R;
import com.solrario.android.utility.Utilities;

public class VoiceView extends LinearLayout {
	private final int TIMER_LIMIT_SEC = 20;
	private final String TIMER_PREFIX = "0:";
	
	//Play mode type
	public static final int PLAY_MODE_REALTIME = R.string.msg_voice_realtime;
	public static final int PLAY_MODE_SCHEDULING = R.string.msg_voice_schedule;
	public static final int PLAY_MODE_PICK_UP = R.string.msg_voice_pickup;
	public static final int PLAY_MODE_LED_NOTIFY = R.string.msg_voice_led;
	public static final int PLAY_MODE_SOUND_NOTIFY = R.string.msg_voice_sound;
	public static final int PLAY_MODE_CANCEL = R.string.common_cancel;
	//Sound mode type
	public static final int SOUND_MODE_NORMAL = R.string.msg_voice_change_normal;
	public static final int SOUND_MODE_CUTE = R.string.msg_voice_change_cute;
	public static final int SOUND_MODE_GHOST = R.string.msg_voice_change_ghost;
	public static final int SOUND_MODE_ELECTRONIC = R.string.msg_voice_change_electronic;
	public static final int SOUND_MODE_CANCEL = R.string.common_cancel;	
	
	private Context mContext = null;
	private OnVoiceEventListener mListener = null;
	private Runnable mTimerRunnable = null;
	private Runnable mHintRunnable = null;
	private View mView = null;
	
	private LinearLayout mLinearLayoutLeft = null;
	private LinearLayout mLinearLayoutRight = null;
	private TextView mTextViewVoiceChanger = null;
	private TextView mTextViewPlayHelper = null;
	private TextView mTextViewTimer = null;
	private TextView mTextViewHint = null;
	private Button mButtonRecording = null;
	private ImageButton mButtonVoiceChanger = null;
	private ImageButton mButtonPlayHelper = null;
	
	private int mPlayMode = PLAY_MODE_REALTIME;
	private int mSoundMode = SOUND_MODE_NORMAL;
	private int mTimer = 0;
	/**
	 * isAllowVoiceButtonPressing blocks a new press for 800 ms after the last accepted one;
	 * isVoiceButtonPressing is true from an accepted press until release or timeout and gates the
	 * timer loop and the up and move handling.
	 */
	private boolean isAllowVoiceButtonPressing = true;
	private boolean isVoiceButtonPressing = false;
	//Setting prefix string
	private String mPlayModePrefix = null;
	private String mSoundModePrefix = null;
	
	public VoiceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mView = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.voice_view, this);
		initView();
	}
	
	private void initView(){
		mLinearLayoutLeft = (LinearLayout)mView.findViewById(R.id.left);
		mLinearLayoutRight = (LinearLayout)mView.findViewById(R.id.right);
		mTextViewVoiceChanger = (TextView)mView.findViewById(R.id.voice_mode);
		mTextViewPlayHelper = (TextView)mView.findViewById(R.id.play_mode);
		mTextViewTimer = (TextView)mView.findViewById(R.id.timer);
		mTextViewHint = (TextView)mView.findViewById(R.id.hint);
		mButtonRecording = (Button)mView.findViewById(R.id.voice_btn);
		mButtonVoiceChanger = (ImageButton)mView.findViewById(R.id.voice_changer);
		mButtonPlayHelper = (ImageButton)mView.findViewById(R.id.play_helper);
		
		mPlayModePrefix = mContext.getString(R.string.msg_play_mode_setting);
		mSoundModePrefix = mContext.getString(R.string.msg_voice_change_mode_setting);
		mTextViewVoiceChanger.setText(mSoundModePrefix + "\n" + mContext.getString(mSoundMode));
		mTextViewPlayHelper.setText(mPlayModePrefix + "\n" + mContext.getString(mPlayMode));

		mTimerRunnable = new Runnable(){
			@Override
			public void run() {
				// Each run first checks the press flag, so a tick still queued after a release
				// does nothing and the loop ends.
				if(isVoiceButtonPressing){
					// mTimer counts finished runs: the first run shows 0 and sets it to 1, and the
					// run that finds it at 20, about 20 seconds after the press, ends the
					// recording with onRecorded(true) instead.
					if(TIMER_LIMIT_SEC <= mTimer){
						isVoiceButtonPressing = false;
						mButtonRecording.setBackgroundResource(R.drawable.rec_ing);
						mTextViewTimer.setText("");
						mTextViewHint.setText(R.string.msg_voice_hint_start_recording);
						mTextViewHint.setTextColor(mContext.getResources().getColor(R.color.md_gray));
						if(null != mListener){
							mListener.onRecorded(true);
						}
					}
					else{
						mTextViewTimer.setText(TIMER_PREFIX+Utilities.setDecimalFormat(mTimer, "00"));						
						mTimer++;
						mTextViewTimer.postDelayed(this, 1000);
					}
				}
			}
		};
		
		mHintRunnable = new Runnable(){
			@Override
			public void run() {
				mTextViewHint.setText(R.string.msg_voice_hint_start_recording);
				mTextViewHint.setTextColor(mContext.getResources().getColor(R.color.md_gray));
			}	
		};
		
		mButtonRecording.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only one press is accepted per 800 ms; a second ACTION_DOWN inside that window
				// is consumed but ignored.
				if(MotionEvent.ACTION_DOWN == event.getAction() && isAllowVoiceButtonPressing){
					isAllowVoiceButtonPressing = false;
					isVoiceButtonPressing = true;
					mButtonRecording.setBackgroundResource(R.drawable.rec_stop);
					mButtonRecording.postDelayed(new Runnable(){
						@Override
						public void run() {
							isAllowVoiceButtonPressing = true;
						}						
					}, 800);
					mTimer = 0;
					// Removing first keeps a single timer loop even if an earlier tick is still
					// queued; both calls use mTextViewTimer, so they act on the same queue.
					mTextViewTimer.removeCallbacks(mTimerRunnable);
					mTextViewTimer.post(mTimerRunnable);
					if(null != mListener){
						mListener.onStartRecording(mPlayMode, mSoundMode);
					}
				}
				else if(MotionEvent.ACTION_UP == event.getAction() && isVoiceButtonPressing){
					isVoiceButtonPressing = false;
					mButtonRecording.setBackgroundResource(R.drawable.rec_ing);
					if(isInVoiceButton(event.getX(), event.getY())){
						mTextViewTimer.setText("");
						mTextViewHint.setText(R.string.msg_voice_hint_start_recording);
						if(null != mListener){
							mListener.onRecorded(false);
						}
					}
					else{
						mTextViewTimer.setText("");
						mTextViewHint.setText(R.string.msg_voice_hint_cancelled);
						mTextViewHint.postDelayed(mHintRunnable, 1000);
						if(null != mListener){
							mListener.onCanceled();
						}
					}
				}
				else if(MotionEvent.ACTION_MOVE == event.getAction() && isVoiceButtonPressing){
					if(isInVoiceButton(event.getX(), event.getY())){
						mTextViewHint.setText("");
						mTextViewHint.setTextColor(mContext.getResources().getColor(R.color.md_gray));
					}
					else{
						// Finger left the button: warn that releasing cancels the recording
						mTextViewHint.setText(R.string.msg_voice_hint_cancel_recording);
						mTextViewHint.setTextColor(mContext.getResources().getColor(R.color.md_red));
					}					
				}
				// Returning true consumes every event, which keeps later move and up events coming
				// to this listener and stops the Button's own touch handling.
				return true;
			}			
		});
		
		mButtonVoiceChanger.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(null != mListener){
					mListener.onSoundModeClick(mSoundMode);
				}
			}			
		});
		
		mButtonPlayHelper.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(null != mListener){
					mListener.onPlayModeClick(mPlayMode);
				}
			}			
		});		
	}
	
	/**
	 * Coordinates are relative to the button and the edges count as inside: with width 200, x =
	 * 200 is inside and x = -1 is outside; the int cast truncates toward zero, so x = -0.5 becomes
	 * 0 and still counts.
	 */
	private boolean isInVoiceButton(float xPos, float yPos){
		int x = (int)xPos;
		int y = (int)yPos;
		
		return 	(mButtonRecording.getWidth() >= x &&
				mButtonRecording.getHeight() >= y &&
				0 <= x &&
				0 <= y);
	}
	
	/**
	 * Shows text in color, an ARGB int and not a resource id, then restores the gray start hint
	 * after delay milliseconds.
	 */
	public void setHint(String text, int color, int delay){
		mTextViewHint.setText(text);
		mTextViewHint.setTextColor(color);
		mTextViewHint.postDelayed(mHintRunnable, delay);
	}
	
	/**
	 * mode must be a string resource id such as a SOUND_MODE constant, since it is passed to
	 * getString.
	 */
	public void setSoundMode(int mode){
		mSoundMode = mode;
		mTextViewVoiceChanger.setText(mSoundModePrefix + "\n" + mContext.getString(mSoundMode));
	}
	
	public void setPlayMode(int mode){
		mPlayMode = mode;
		mTextViewPlayHelper.setText(mPlayModePrefix + "\n" + mContext.getString(mPlayMode));
	}
	
	public void setSpecialButtonsVisibility(boolean visible){
		if(visible){
			mLinearLayoutLeft.setVisibility(View.VISIBLE);
			mLinearLayoutRight.setVisibility(View.VISIBLE);
		}
		else{
			mLinearLayoutLeft.setVisibility(View.GONE);
			mLinearLayoutRight.setVisibility(View.GONE);
		}
	}
		
	/**
	 * Only one listener is held; setOnVoiceEventListener replaces it and null turns callbacks off.
	 * onRecorded gets true when the 20-second limit ended the recording and false when the user
	 * released inside the button.
	 */
	public abstract static class OnVoiceEventListener{
		public abstract void onRecorded(boolean isTimeout);
		public abstract void onCanceled();
		public abstract void onSoundModeClick(int currMode);
		public abstract void onPlayModeClick(int currMode);
		public abstract void onStartRecording(int playMode, int soundMode);
	}
	
	public void setOnVoiceEventListener(OnVoiceEventListener listener){
		mListener = listener;
	}
}
