package com.solrario.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.solrario.android.R;

import java.util.ArrayList;

/**
 * OOBE question page, a RelativeLayout like OOBEView1..4: the caller's text in txt_message and an
 * OK button.
 */
public class OOBEQuestionView extends RelativeLayout {

	/**
	 * Per instance: an OK on this instance notifies only the listeners added to it.
	 */
	private ArrayList<OOBE_Interface> m_listener_ary = new ArrayList<OOBE_Interface>();

	public OOBEQuestionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		View view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.oobe_question_view, this);

		view.findViewById(R.id.ok).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				for (OOBE_Interface listener : m_listener_ary) {
					listener.OkPressed();
				}
			}
		});
	}

	public static interface OOBE_Interface {
		public void OkPressed();
	}

	/**
	 * Null is ignored. Adding the same listener twice makes it fire twice per click.
	 */
	public void addListener(OOBE_Interface listener) {
		if (listener != null) {
			m_listener_ary.add(listener);
		}
	}
}
