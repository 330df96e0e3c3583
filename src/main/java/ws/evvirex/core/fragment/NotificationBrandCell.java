/*
 * Shows one notification as a compact card with only its image, its push message in bold and a
 * view button, reusing the fields, constructors, image loading and mark-as-read task of
 * NotificationCell. Tapping the button starts the server mark-as-read task, then hands the
 * notification back to the hosting activity as a RESULT_OK result and finishes that activity. The
 * title, unread badge, arrow and expandable panel fields are not bound by this cell.
 */
package ws.evvirex.core.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ws.evvirex.core.R;
import ws.evvirex.core.model.Notification;
import ws.evvirex.core.utils.EvvirexCommons;
import ws.evvirex.core.utils.NotificationManager;

public class NotificationBrandCell extends NotificationCell {

	/** For the framework, which re-creates fragments through this constructor. */
	public NotificationBrandCell() {}

	/**
	 * NotificationCell keeps both values and also stores the notification in the arguments, so it
	 * can be restored after re-creation.
	 */
	public NotificationBrandCell(NotificationManager manager, Notification notification) {
	    super(manager, notification);
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is built once and cached in rootView; on a repeat call the same view is
		// detached from its old parent, because a view can have only one parent and the returned
		// view is attached again.
		if(rootView == null) {
			rootView = inflater.inflate(R.layout.notification_presente, container, false);
			evvirex = new EvvirexCommons(getActivity());
	
			rootView.setTag(notification);
	
			//ITEM
			img = (ImageView) rootView.findViewById(R.id.notificationBrandImage);
			pushMsg = (TextView) rootView.findViewById(R.id.notificationBrandTextPushMsg);

			//PANEL BIG TEXT'S
			btVisualizar = (ImageView) rootView.findViewById(R.id.notificationBrandBtVisualizar);

			evvirex.setBoldFont(pushMsg);
			
			//grab text and images content to Layout Objects
			Notification.Content content = notification.getContent();
			pushMsg.setText(content.getPushMessage());
			setImageAsync(content);

			//BUTTONS FUNCTION
			//visualizar notificacao
			btVisualizar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//save as read in server
					markAsReadAsync(notification, evvirex.getProperty("token")).execute();
					Bundle b = new Bundle();
					b.putSerializable("notification", notification);

					Intent i = new Intent();
					i.putExtras(b);
					getActivity().setResult(Activity.RESULT_OK, i);
					getActivity().finish();
				}
			});
		} else {
			((ViewGroup)rootView.getParent()).removeView(rootView);
		}
		return rootView;
	}
}
