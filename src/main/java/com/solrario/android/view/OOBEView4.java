/*
 * Inflates the oobe_view4 layout, relays check_bt taps to registered listeners, and renders the
 * setting_group_info text with two inline icons. The icons are placed by laying ImageSpans over
 * the "$s" and "$p" marks in the string, so those mark characters are drawn as pictures instead of
 * as text.
 */
package com.solrario.android.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrario.android.R;
import com.solrario.android.utility.Log;

import java.util.ArrayList;

public class OOBEView4 extends RelativeLayout{
	
	private ArrayList<OOBEView4EventListener> m_listener_ary = new ArrayList<OOBEView4EventListener>();
	
	private Context m_Context = null;
	private View m_View = null;
    
	private Button m_button = null;
	private final String SETTING_ICON_MARK = "$s";
	private final String DEFAULT_ICON_MARK = "$p";
	
	public OOBEView4(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.isInEditMode();
		m_Context = context;
		m_View = ((LayoutInflater)m_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.oobe_view4, this);
		initView();
	}
	
	private void initView(){		
		m_button = (Button)m_View.findViewById(R.id.check_bt);
		m_button.setOnClickListener(m_click_listener);
		
		//Replace $s amd $p to icons
		TextView infoText = (TextView)m_View.findViewById(R.id.info_text);
		String s = m_Context.getString(R.string.setting_group_info);
		SpannableString ss = new SpannableString(s);
				
		Drawable setting_icon = getResources().getDrawable(R.drawable.ck_chatroom_icon_setting);
		// ImageSpan draws the drawable at its bounds, and a drawable starts with empty bounds, so
		// without this the icon would have no size and not show.
		setting_icon.setBounds(0, 0, setting_icon.getIntrinsicWidth(), setting_icon.getIntrinsicHeight());
	    ImageSpan span1 = new ImageSpan(setting_icon, ImageSpan.ALIGN_BASELINE);
	    // indexOf finds only the first "$s"; the span covers that mark's two characters, e.g. for
	    // "Tap $s to edit" pos1 is 4 and the span covers indexes 4 to 6, end exclusive. The
	    // resource text must contain the mark, since indexOf returns -1 when it is absent.
	    int pos1 = s.indexOf(SETTING_ICON_MARK);           
	    ss.setSpan(span1, pos1, pos1 + 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
	    
	    Drawable default_icon = getResources().getDrawable(R.drawable.ck_chatroom_icon_df);
	    default_icon.setBounds(0, 0, default_icon.getIntrinsicWidth(), default_icon.getIntrinsicHeight());
	    ImageSpan span2 = new ImageSpan(default_icon, ImageSpan.ALIGN_BASELINE);
	    // Same placement for "$p", again first occurrence only.
	    int pos2 = s.indexOf(DEFAULT_ICON_MARK);	    
	    ss.setSpan(span2, pos2, pos2 + 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
	    
	    // Setting the SpannableString, not s, keeps the spans so the icons appear.
	    infoText.setText(ss);	
	}
	
	private OnClickListener m_click_listener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			Log.i("tester", "click");
			notifyClickEvent();			
		}
	};
	
	public static interface OOBEView4EventListener{
		public void ClickEvent();
	}
	
	public void addListener(OOBEView4EventListener listener){
		if(listener!= null){
			m_listener_ary.add(listener);
		}
	}
	
	public void removeListener(OOBEView4EventListener listener){
		if(listener!= null){
			m_listener_ary.remove(listener);
		}
	}
	
	private void notifyClickEvent(){
		for(OOBEView4EventListener listener: m_listener_ary){
			listener.ClickEvent();
		}
	}
}
