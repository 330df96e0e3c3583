/*
 * Shows one notification in a list as a fragment with image, title, push message, an unread badge
 * and a collapsible panel holding the full text and a view button. The creator passes a
 * NotificationManager and the notification, which is also saved in the arguments so onCreate can
 * restore it after the framework re-creates the fragment. Opening the panel of an unread
 * notification marks it read locally and starts markAsReadAsync, whose task saves the manager to
 * file once the server confirms. The view button, when shown, returns the notification to the
 * hosting activity as its result and finishes the activity.
 */
package ws.evvirex.core.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

import ws.evvirex.core.R;
import ws.evvirex.core.model.Notification;
import ws.evvirex.core.service.NotificationService;
import ws.evvirex.core.utils.EvvirexCommons;
import ws.evvirex.core.utils.JsonUtils;
import ws.evvirex.core.utils.NotificationManager;

public class NotificationCell extends Fragment {

	protected ViewGroup parentView;
	/**
	 * Cached after the first onCreateView so later calls reuse the same view tree instead of
	 * inflating again.
	 */
	protected View rootView;
	//PANELS
	protected LinearLayout btSetaMais;
	protected LinearLayout panelMoreText;
	//ITEM OBJECTS
	protected ImageView img;
	protected TextView title;
	protected ImageView btNaoLida;
	protected ImageView imgSeta;
	protected TextView pushMsg;

	//PANEL BIG TEXT'S
	protected TextView moreText;
	protected ImageView btVisualizar;

	protected EvvirexCommons evvirex;
	protected NotificationManager manager;
	/**
	 * Shared with the click handlers and with markAsReadAsync, which change its status in place;
	 * it is also set as the tag of rootView.
	 */
	protected Notification notification;
	
	/**
	 * The framework re-creates fragments through this constructor; onCreate then takes the
	 * notification back from the arguments and a manager over the saved list.
	 */
	public NotificationCell() {}
	
	public NotificationCell(NotificationManager manager, Notification notification) {
		this.manager = manager;
		this.notification = notification;
		Bundle args = new Bundle();
		// Stored under the key "notification" so onCreate can read it back when the fragment was
		// built through the no-argument constructor.
		args.putSerializable("notification", notification);
		setArguments(args);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A null notification means the framework re-created the fragment through the no-argument
		// constructor; the manager is then built anew from the activity instead of being taken
		// from the creator.
		if(notification == null) {
			notification = (Notification) getArguments().getSerializable("notification");
			manager = new NotificationManager(getActivity());
		}
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates and binds only once; on a repeat call the cached view is removed from its
		// previous parent so the returned view can be attached to the new container.
		if(rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_notification_item, container, false);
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
						markAsReadAsync(notification, evvirex.getProperty("token")).execute();
						btNaoLida.setVisibility(View.INVISIBLE);
						notification.setStatus(2);
						manager.addOrUpdate(notification);
					}
					
					// The panel starts GONE, so the first tap opens it and turns the arrow 180
					// degrees, and the next tap closes it and turns it back to 0.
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

			//Showing buttons or not based on wether they should or not
			boolean shouldStores = Boolean.parseBoolean(getResources().getString(R.string.showNotifsStoresVisualizarBtn));
			boolean shouldCampaings = Boolean.parseBoolean(getResources().getString(R.string.showNotifsCampaignsVisualizarBtn));
			
			// The first matching branch hides the button and leaves it without a listener;
			// TEXT_ONLY is hidden whatever the flags, while a CAMPAIGN_JUNTE notification is
			// hidden when the campaigns flag is false and otherwise falls to the last branch and
			// gets the listener.
			if(notification.getNotificationType().equals(Notification.NotificationType.TEXT_ONLY)) {
				btVisualizar.setVisibility(View.GONE);
			}
			else if(!shouldStores && notification.getNotificationType().equals(Notification.NotificationType.STORES)) {
				btVisualizar.setVisibility(View.GONE);
			}
			else if(!shouldCampaings && notification.getNotificationType().equals(Notification.NotificationType.CAMPAIGN)) {
				btVisualizar.setVisibility(View.GONE);
			}
			else if(!shouldCampaings && notification.getNotificationType().equals(Notification.NotificationType.CAMPAIGN_CLUBE)) {
				btVisualizar.setVisibility(View.GONE);
			}
			else if(!shouldCampaings && notification.getNotificationType().equals(Notification.NotificationType.CAMPAIGN_JUNTE)) {
				btVisualizar.setVisibility(View.GONE);
			}
			else {
				//when user clicks on notification VISUALIZAR return it as the activity result
				btVisualizar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle b = new Bundle();
						b.putSerializable("notification", notification);

						Intent i = new Intent();
						i.putExtras(b);

						// The result Intent carries the notification under the same "notification"
						// key that is used for the fragment arguments.
						getActivity().setResult(Activity.RESULT_OK, i);
						getActivity().finish();
					}
				});
			}			
		} else {
			((ViewGroup)rootView.getParent()).removeView(rootView);
		}
		return rootView;
	}
	
	/**
	 * Removes the opening and closing bracket-quote pairs of the JSON array text, so ["a.png"]
	 * becomes a.png, then hands that string to the shared ImageLoader to fill img, which must
	 * already be bound.
	 */
	protected void setImageAsync(Notification.Content content) {
		String urlImgStr = content.getJsonImages();
		urlImgStr = urlImgStr.replace("[\"", "");
		urlImgStr = urlImgStr.replace("\"]", "");
		ImageLoader.getInstance().displayImage(urlImgStr, img);
	}
	
	/**
	 * Returns an unstarted task, so each caller must call execute(); the network call runs in
	 * doInBackground and its outcome is applied on the main thread in onPostExecute.
	 */
	public AsyncTask<Void, Void, Boolean> markAsReadAsync(final Notification n, final String token){
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				// Success needs a non-null response holding a "result" object whose "status" is 1;
				// a missing status reads as 999, and every other outcome leaves this false.
				boolean result = false;
				JSONObject ret = NotificationService.markAsRead(token, n.getId());
				if(ret !=null) {
					JSONObject o = JsonUtils.getJsonObjForName(ret, "result", null);
					if(o != null) {
						int status = JsonUtils.getIntForName(o, "status", 999);
						if(status == 1) {
							result = true;
						}
					}
				}
				return result;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				// On success the notification is set to read (2), merged into the fragment's
				// manager and the manager written to file; on failure nothing is changed here.
				if(result != null && result == true) {
					n.setStatus(2);
					manager.addOrUpdate(n);
					manager.saveToFile();
				}
			}
		};
		
		return task;
	}
}
