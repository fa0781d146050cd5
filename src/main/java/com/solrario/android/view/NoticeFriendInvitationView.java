/*
 * Builds one list row for an invitation notice from the notice_friend_invitation_view layout,
 * showing the notice's title. Its ok and cancel buttons pass the same notice object to the
 * context's confirm or ignore callback. The row holds no state of its own: each click handler
 * closes over the context and the notice given to the constructor.
 */
package com.solrario.android.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrario.android.R;
import com.solrario.android.sqlite.model.Notice;

/**
 * Row of an invitation notice: its title with Confirm and Ignore buttons. The buttons report the
 * notice to the context, when the context implements IOnNotificationConfirmClickListener.
 */
public class NoticeFriendInvitationView extends LinearLayout {

	/**
	 * Implemented by the activity hosting these rows; confirm and ignore each receive the notice
	 * of the row that was tapped.
	 */
	public interface IOnNotificationConfirmClickListener {
		public void onNotificationConfirmClick(Notice n);
		public void onNotificationIgnoreClick(Notice n);
	}

	public NoticeFriendInvitationView(final Context context, final Notice notice) {
		super(context);
		View view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.notice_friend_invitation_view, this);

		((TextView)view.findViewById(R.id.item)).setText(notice.getTitle());

		view.findViewById(R.id.ok).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the context does not implement the interface, the tap is silently dropped;
				// nothing is thrown or logged.
				if (context instanceof IOnNotificationConfirmClickListener) {
					((IOnNotificationConfirmClickListener)context).onNotificationConfirmClick(notice);
				}
			}
		});
		view.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (context instanceof IOnNotificationConfirmClickListener) {
					((IOnNotificationConfirmClickListener)context).onNotificationIgnoreClick(notice);
				}
			}
		});
	}
}
