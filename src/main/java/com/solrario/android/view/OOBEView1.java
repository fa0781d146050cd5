/*
 * Inflates the oobe_view1 layout into this RelativeLayout, starts the frame animation behind
 * rock_image, and relays each tap on check_bt to the listeners registered with addListener, in the
 * order they were added.
 */
package com.solrario.android.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.solrario.android.R;
import com.solrario.android.utility.Log;

import java.util.ArrayList;

/**
 * OOBE第一個頁面
 * 由RelativeLayout繼承
 */
public class OOBEView1 extends RelativeLayout{
	
	/**
	 * Per instance: a click on this instance notifies only the listeners added to it.
	 */
	private ArrayList<OOBEView1EventListener> m_listener_ary = new ArrayList<OOBEView1EventListener>();
	
	private Context m_Context = null;
	private View m_View = null;
    
	private LinearLayout m_Rocket_Layout = null;
	private Button m_click = null;
	
	public OOBEView1(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.isInEditMode();
		m_Context = context;
		// Given a non-null root, inflate attaches the layout to this view and returns the root, so
		// m_View is this view and the lookups in initView search its new children.
		m_View = ((LayoutInflater)m_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.oobe_view1, this);
		initView();
	}
	
	private void initView(){
		m_Rocket_Layout = (LinearLayout) m_View.findViewById(R.id.rock_image);
		((AnimationDrawable)m_Rocket_Layout.getBackground()).start();
		
		
		m_click = (Button)m_View.findViewById(R.id.check_bt);
		// m_click_listener is already set here because field initializers run before the
		// constructor body.
		m_click.setOnClickListener(m_click_listener);		
	}
	
	private OnClickListener m_click_listener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			Log.i("tester", "click");
			notifyClickEvent();
			
		}
	};
	
	public static interface OOBEView1EventListener{
		public void ClickEvent();
	}
	
	public void addListener(OOBEView1EventListener listener){
		if(listener!= null){
			m_listener_ary.add(listener);
		}
	}
	
	public void removeListener(OOBEView1EventListener listener){
		if(listener!= null){
			m_listener_ary.remove(listener);
		}
	}
	
	/**
	 * A listener added twice is called twice; none may add or remove listeners inside ClickEvent,
	 * as the for-each iterator would then throw ConcurrentModificationException.
	 */
	private void notifyClickEvent(){
		for(OOBEView1EventListener listener: m_listener_ary){
			listener.ClickEvent();
		}
	}
}
