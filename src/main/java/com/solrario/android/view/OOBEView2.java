/*
 * Inflates the oobe_view2 layout, picks the menu_image picture by the device language read once at
 * construction, and relays each tap on check_bt to the listeners registered with addListener.
 */
package com.solrario.android.view;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solrario.android.R;
import com.solrario.android.utility.Log;

import java.util.ArrayList;
import java.util.Locale;

public class OOBEView2 extends RelativeLayout{

	/**
	 * Per instance: a click on this instance notifies only the listeners added to it.
	 */
	private ArrayList<OOBEView2EventListener> m_listener_ary = new ArrayList<OOBEView2EventListener>();

	private Context m_Context = null;
	private View m_View = null;

	private Button m_click = null;


	public OOBEView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.isInEditMode();
		m_Context = context;
		// With this as root, inflate attaches the layout and returns this view, so lookups through
		// m_View reach the inflated children.
		m_View = ((LayoutInflater)m_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.oobe_view2, this);
		initView();
	}

	private void initView(){
		Configuration config = getResources().getConfiguration();
		Locale loc = config.locale;
		// getLanguage gives the lowercase language code alone, so any Russian locale such as ru_RU
		// matches "ru"; a later language change is not applied to a view that already exists.
		String currentLanguage = loc.getLanguage();

		// Russian locale uses its own menu image
		if("ru".equals(currentLanguage)){
			ImageView menuImage = (ImageView)m_View.findViewById(R.id.menu_image);
			menuImage.setImageResource(R.drawable.ck_idcard_bochi);
		}
		else {			
			ImageView menuImage = (ImageView)m_View.findViewById(R.id.menu_image);
			menuImage.setImageResource(R.drawable.ck_idcard);		
		}
		
		m_click = (Button)m_View.findViewById(R.id.check_bt);
		m_click.setOnClickListener(m_click_listener);		
	}

	private OnClickListener m_click_listener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			Log.i("tester", "click");
			notifyClickEvent();

		}
	};

	public static interface OOBEView2EventListener{
		public void ClickEvent();
	}

	public void addListener(OOBEView2EventListener listener){
		if(listener!= null){
			m_listener_ary.add(listener);
		}
	}

	/**
	 * ArrayList.remove drops only the first equal entry, so a listener added twice stays
	 * registered once.
	 */
	public void removeListener(OOBEView2EventListener listener){
		if(listener!= null){
			m_listener_ary.remove(listener);
		}
	}

	/**
	 * Listeners run in insertion order, duplicates included; adding or removing one from inside
	 * ClickEvent would make the for-each throw ConcurrentModificationException.
	 */
	private void notifyClickEvent(){
		for(OOBEView2EventListener listener: m_listener_ary){
			listener.ClickEvent();
		}
	}
}
