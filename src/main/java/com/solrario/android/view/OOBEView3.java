/*
 * Inflates the oobe_view3 layout and relays each tap on its check_bt button to every listener
 * registered with addListener, holding only the listener list and references to the inflated
 * views.
 */
package com.solrario.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.solrario.android.R;
import com.solrario.android.utility.Log;

import java.util.ArrayList;

public class OOBEView3 extends RelativeLayout{
	
	/**
	 * Per instance: a click on this instance notifies only the listeners added to it.
	 */
	private ArrayList<OOBEView3EventListener> m_listener_ary = new ArrayList<OOBEView3EventListener>();
	
	private Context m_Context = null;
	private View m_View = null;
    
	private Button m_button = null;
	
	public OOBEView3(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.isInEditMode();
		m_Context = context;
		m_View = ((LayoutInflater)m_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.oobe_view3, this);
		initView();
	}
	
	private void initView(){		
		m_button = (Button)m_View.findViewById(R.id.check_bt);
		m_button.setOnClickListener(m_click_listener);		
	}
	
	/**
	 * Assigned by its field initializer before the constructor body runs, so it is set when
	 * initView attaches it to the button.
	 */
	private OnClickListener m_click_listener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			Log.i("tester", "click");
			notifyClickEvent();			
		}
	};
	
	public static interface OOBEView3EventListener{
		public void ClickEvent();
	}
	
	/**
	 * Null is ignored and duplicates are kept, so adding one listener twice makes each click call
	 * it twice.
	 */
	public void addListener(OOBEView3EventListener listener){
		if(listener!= null){
			m_listener_ary.add(listener);
		}
	}
	
	public void removeListener(OOBEView3EventListener listener){
		if(listener!= null){
			m_listener_ary.remove(listener);
		}
	}
	
	/**
	 * Calls follow registration order.
	 */
	private void notifyClickEvent(){
		for(OOBEView3EventListener listener: m_listener_ary){
			listener.ClickEvent();
		}
	}
}
