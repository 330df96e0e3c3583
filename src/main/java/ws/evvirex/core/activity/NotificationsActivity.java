/*
 * Shows the notifications the manager returns from getNotificationsNotDeleted() as pages of a
 * vertical pager, with a "current/total" counter, a close button and a delete button. The adapter
 * has no list of its own: each page and the count are read from that manager list at the moment
 * the pager asks. Deleting sends a background request to the server, sets the notification's
 * status to 0 locally, saves the manager and rebuilds the adapter so the list is read again. The
 * manager is saved to file on close, on back and on pause.
 */
package ws.evvirex.core.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import ws.evvirex.core.R;
import ws.evvirex.core.fragment.NotificationBrandCell;
import ws.evvirex.core.fragment.NotificationCell;
import ws.evvirex.core.fragment.NotificationPresenteadoCell;
import ws.evvirex.core.model.Notification;
import ws.evvirex.core.service.NotificationService;
import ws.evvirex.core.ui.VerticalViewPager;
import ws.evvirex.core.utils.EvvirexCommons;
import ws.evvirex.core.utils.InternetChecker;
import ws.evvirex.core.utils.JsonUtils;
import ws.evvirex.core.utils.NotificationManager;

public class NotificationsActivity extends FragmentActivity {
	public final static int NOTIFICATION_ACTIVITY_REQUEST_CODE = 333;
	
	private VerticalViewPager viewPager;
	private TextView txtCount;
	private ImageView btFechar, btDelete;
	private NotificationsActivity.NotificationAdapter adapter;
	
	private NotificationManager manager;
	private EvvirexCommons evvirex;
	

	@Override
	protected void onResume() {
		super.onResume();
			
			// Being offline only brings up a toast; nothing is reloaded or blocked.
			if( ! InternetChecker.isOnline(this))
				evvirex.showToast(this.getResources().getString(R.string.evvirexToastInternet));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notifications);
		
		evvirex = new EvvirexCommons(this);
		
		manager = new NotificationManager(this);
		adapter = new NotificationAdapter(getSupportFragmentManager());
		
		btFechar = (ImageView) findViewById(R.id.notificationsBtFechar);
		btDelete = (ImageView) findViewById(R.id.notificationsBtExcluir);
		txtCount = (TextView) findViewById(R.id.notificationsTxtCounter);
		
		viewPager = (VerticalViewPager) findViewById(R.id.notificationsViewPager);
		// Two pages on each side stay alive. The 80 px bottom padding with clipping off lets the
		// next page show below the current one, and the pages are spaced 40 px apart.
		viewPager.setOffscreenPageLimit(2);
		viewPager.setPadding(0, 0, 0, 80);
		viewPager.setClipToPadding(false);
		viewPager.setPageMargin(40);
		viewPager.setAdapter(adapter);
		
		viewPager.setOnPageChangeListener( new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// The counter is rebuilt from getCurrentItem on every scroll callback, so it
				// changes once the pager moves its current item; for example, the third of five
				// pages shows "3/5".
				txtCount.setText(String.format("%d/%d", viewPager.getCurrentItem()+1, adapter.getCount()));
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {}
		});
		
		
		btFechar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saving before finishing keeps the changes that the cells made through the shared
				// manager.
				manager.saveToFile();
				finish();
			}
		});
		
		txtCount.setText(String.format("%d/%d", viewPager.getCurrentItem()+1, adapter.getCount()));
		
		btDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The current pager position indexes the same list the adapter reads, so this is
				// the notification on screen.
				Notification n = manager.getNotificationsNotDeleted().get(viewPager.getCurrentItem());
				if (n != null) {
					String token = evvirex.getProperty("token");
					// The server request runs in the background and its Boolean result is not read
					// here. The local status change and save below happen whether or not the
					// request succeeds.
					markAsDeletedAsync(n, token).execute();
					n.setStatus(0);
					manager.addOrUpdate(n);
					manager.saveToFile();
					
					// Deleting the last notification closes the screen rather than leaving an
					// empty pager.
					if (manager.getNotificationsNotDeleted().size() == 0) {
						finish();
					} else {
						// Rebuild the adapter so the removed notification disappears from the pager
						adapter = new NotificationAdapter(getSupportFragmentManager());
						viewPager.setAdapter(adapter);
						txtCount.setText(String.format("%d/%d", viewPager.getCurrentItem()+1, adapter.getCount()));
					}
					
					evvirex.showToast("Notificação " + n.getContent().getPushMessage() + " removida.");
				}
				
			}
		});
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		manager.saveToFile();
		// Pausing saves and finishes, so leaving this screen for any reason ends it, and coming
		// back needs a new start.
		finish();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// super.onBackPressed() finishes the activity first, and the save runs after it.
		manager.saveToFile();
	}
	
	/**
	 * Caches one cell fragment per Notification in fragmentMap, so a repeated getItem for the same
	 * notification returns the same fragment. A new adapter starts with an empty cache.
	 */
	public class NotificationAdapter extends FragmentStatePagerAdapter {
		private HashMap<Notification, NotificationCell> fragmentMap;
		
		public NotificationAdapter(FragmentManager fm) {
			super(fm);
			fragmentMap = new HashMap<Notification, NotificationCell>();
		}
		
		@Override
		public Fragment getItem(int position) {
			
			Notification n = manager.getNotificationsNotDeleted().get(position);
			NotificationCell f = fragmentMap.get(n);
			
			if (f == null) {
				
				// BRAND_TO_USER gets a brand cell, SOCIAL_GIFT a presenteado cell, and any other
				// type a plain NotificationCell. Each cell receives the shared manager along with
				// its notification.
				switch (n.getNotificationType()) {
				
				case BRAND_TO_USER:
					f = new NotificationBrandCell(manager, n);
					fragmentMap.put(n, f);
					break;
					
				case SOCIAL_GIFT:
					f = new NotificationPresenteadoCell(manager, n);
					fragmentMap.put(n, f);
					break;
					
				default:
					f = new NotificationCell(manager, n);
					fragmentMap.put(n, f);
					break;
				}
			}
	
			return f;
		}
		
		@Override
		public int getCount() {
			List<Notification> notifs = manager.getNotificationsNotDeleted();
			return notifs.size();
		}

	}
	
	
	/**
	 * Returns an unstarted task that the caller must execute. It yields true only when the
	 * response holds a "result" object whose status is 1. A null response, no "result" object, or
	 * a missing status (read as 999) all yield false.
	 */
	public AsyncTask<Void, Void, Boolean> markAsDeletedAsync(final Notification n, final String token) {
		return new AsyncTask<Void, Void, Boolean>() {
			
			@Override
			protected Boolean doInBackground(Void... arg0) {
				JSONObject ret = NotificationService.markAsDelete(token, n.getId());
				if (ret != null) {
					JSONObject result = JsonUtils.getJsonObjForName(ret, "result", null);
					if (result != null) {
						int status = JsonUtils.getIntForName(result, "status", 999);
						if (status == 1)
							return true;
					}
				}
				return false;
			};
		};
	}
	
	public interface NotificationHandler {
		public void handleNotification();
	}
}
