/*
 * Shows a notification with the same image, title, push message, unread badge and collapsible
 * full-text panel as NotificationCell, but inflated from its own layout. Opening the panel of an
 * unread notification marks it read locally and starts the inherited server task, whose completion
 * writes the manager to file. Unlike the base cell, the view button gets its listener for every
 * notification type, with no check of the type or of the string-resource flags, and returns the
 * notification to the activity as a RESULT_OK result before finishing it.
 */
package ws.evvirex.core.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ws.evvirex.core.R;
import ws.evvirex.core.model.Notification;
import ws.evvirex.core.utils.EvvirexCommons;
import ws.evvirex.core.utils.NotificationManager;

public class NotificationPresenteadoCell extends NotificationCell {

	/** For the framework, which re-creates fragments through this constructor. */
	public NotificationPresenteadoCell() {}

	public NotificationPresenteadoCell(NotificationManager manager, Notification notification) {
	    super(manager, notification);
    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Built only on the first call; later calls detach the cached view from its former parent
		// and return it unchanged.
		if(rootView == null) {
			rootView = inflater.inflate(R.layout.notification_presenteado, container, false);
			evvirex = new EvvirexCommons(getActivity());
	
			rootView.setTag(notification);
	
			//ITEM
			img = (ImageView) rootView.findViewById(R.id.notificationItemImage);
			imgSeta = (ImageView) rootView.findViewById(R.id.notificationItemImgSeta);
			title = (TextView) rootView.findViewById(R.id.notificationItemTextTitle);
			btNaoLida = (ImageView) rootView.findViewById(R.id.notificationItemBtNaoLida);
			pushMsg = (TextView) rootView.findViewById(R.id.notificationItemTextPushMsg);

			//PANELS
			btSetaMais = (LinearLayout) rootView.findViewById(R.id.notificationItemPanelSetaMais);
			panelMoreText = (LinearLayout) rootView.findViewById(R.id.notificationPanelMoreText);

			//PANEL BIG TEXT'S
			moreText = (TextView) rootView.findViewById(R.id.notificationItemText);
			btVisualizar = (ImageView) rootView.findViewById(R.id.notificationItemBtVisualizar);

			//grab text and images content to Layout Objects
			Notification.Content content = notification.getContent();
			setImageAsync(content);
			
			title.setText(content.getTitle());

			// status 1 = unread
			if(notification.getStatus() != 1) {
				btNaoLida.setVisibility(View.INVISIBLE);
			} else {
				btNaoLida.setVisibility(View.VISIBLE);
			}
			pushMsg.setText(content.getPushMessage());

			//SETA MAIS - functions
			panelMoreText.setVisibility(View.GONE);
			btSetaMais.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					//save as read in server
					if(notification.getStatus() == 1) {
						// The local change to status 2 and addOrUpdate happen immediately, while
						// saving to file waits for the server's answer in the inherited task.
						markAsReadAsync(notification, evvirex.getProperty("token")).execute();
						btNaoLida.setVisibility(View.INVISIBLE);
						notification.setStatus(2);
						manager.addOrUpdate(notification);
					}
					
					// Toggles the full-text panel, which starts GONE, turning the arrow to 180
					// degrees when open and back to 0 when closed.
					if(panelMoreText.getVisibility() == View.GONE) {
						panelMoreText.setVisibility(View.VISIBLE);
						imgSeta.setRotation(180f);
					}
					else {
						panelMoreText.setVisibility(View.GONE);
						imgSeta.setRotation(0f);
					}
				}
			});

			//PANEL BIG TEXT'S text
			moreText.setText(content.getText());

			//when user clicks on notification VISUALIZAR return it as the activity result
			btVisualizar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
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
