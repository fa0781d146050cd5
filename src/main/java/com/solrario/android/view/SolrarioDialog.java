package com.solrario.android.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.solrario.android.R;

/**
 * The app's message dialog: a title, a message and a left/right button pair chosen by type.
 * Type 3 shows only the left button; types 1, 2 and 4 show Cancel on the left and OK on the right,
 * type 4 (destructive or leaving actions) with the right label in red; type 0 takes the labels
 * from the caller. An empty title or message is hidden.
 * Subclasses are anonymous classes inside activities, so nothing here may be visible to their
 * bodies except the two callbacks: every member stays private or local.
 */
public abstract class SolrarioDialog extends Dialog {

	public SolrarioDialog(Context context, int type, String message) {
		this(context, type, "", message, null, null);
	}

	public SolrarioDialog(Context context, int type, String title, String message) {
		this(context, type, title, message, null, null);
	}

	public SolrarioDialog(Context context, String title, String message, String leftText, String rightText) {
		this(context, 0, title, message, leftText, rightText);
	}

	/**
	 * A null label takes the type's default.
	 */
	public SolrarioDialog(Context context, int type, String title, String message, String leftText, String rightText) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.solrario_dialog);

		TextView titleView = (TextView)findViewById(R.id.title);
		TextView messageView = (TextView)findViewById(R.id.text);
		Button left = (Button)findViewById(R.id.left);
		Button right = (Button)findViewById(R.id.right);

		titleView.setText(title);
		titleView.setVisibility((null == title || "".equals(title)) ? View.GONE : View.VISIBLE);
		messageView.setText(message);
		messageView.setVisibility((null == message || "".equals(message)) ? View.GONE : View.VISIBLE);

		left.setText((null != leftText) ? leftText : context.getString((3 == type) ? R.string.common_ok : R.string.common_cancel));
		right.setText((null != rightText) ? rightText : context.getString(R.string.common_ok));
		right.setVisibility((3 == type) ? View.GONE : View.VISIBLE);
		if (4 == type) {
			right.setTextColor(context.getResources().getColor(R.color.md_red));
		}

		left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onLeftButtonClick();
			}
		});
		right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRightButtonClick();
			}
		});
	}

	public abstract void onLeftButtonClick();

	public abstract void onRightButtonClick();
}
