package com.solrario.android.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A Dialog (not a fragment) showing an optional title and message over a vertical stack of
 * buttons, one per label. A tap reports the label's index; the subclass dismisses the dialog.
 * Subclasses are anonymous classes inside activities, so every member stays private or local.
 */
public abstract class DialogButtonsFragment extends Dialog {

	public DialogButtonsFragment(Context context, ArrayList<String> labels) {
		this(context, "", "", labels);
	}

	public DialogButtonsFragment(Context context, String title, String message, ArrayList<String> labels) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		int padding = (int)(16 * context.getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(padding, padding, padding, padding);
		layout.setMinimumWidth(padding * 17);

		for (String text : new String[] { title, message }) {
			if (null != text && !"".equals(text)) {
				TextView textView = new TextView(context);
				textView.setText(text);
				textView.setPadding(0, 0, 0, padding / 2);
				layout.addView(textView);
			}
		}

		for (int i = 0; i < labels.size(); i++) {
			final int index = i;
			Button button = new Button(context);
			button.setText(labels.get(i));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onButtonClick(index);
				}
			});
			layout.addView(button, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}

		setContentView(layout);
	}

	public abstract void onButtonClick(int index);
}
