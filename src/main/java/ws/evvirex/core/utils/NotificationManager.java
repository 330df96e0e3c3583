/*
 * Keeps the notification list in memory, loaded from and saved to one file through EvvirexCommons.
 * Construction reads the file, treating a null result as empty, then drops expired entries and
 * saves only if any were dropped. The add, remove and update methods change the list and re-sort
 * it newest first but never write it, so callers must call saveToFile to persist.
 */
package ws.evvirex.core.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import ws.evvirex.core.model.Notification;

public class NotificationManager {

	private static final String FILENAME = "notifications.dat";

	private List<Notification> notifications;

	private EvvirexCommons evvirex;

	public NotificationManager(Context context) {
		evvirex = new EvvirexCommons(context);
		loadFromFile();
		cleanExpired();
	}
	
	private void cleanExpired(){

		ArrayList<Notification> listToRemove = new ArrayList<Notification>();
		for ( Notification n :getNotifications()) {
			// An entry expires only when it has content with an expiration date earlier than now;
			// entries lacking either are kept.
			Date now = GregorianCalendar.getInstance().getTime();
			Notification.Content c = n.getContent();
			if (c != null && c.getExpirationDate() != null
					&& c.getExpirationDate().before(now)) {
				listToRemove.add(n);
			}
		}

		// Removal runs after the scan, because removing inside the for-each over the same list
		// would throw ConcurrentModificationException.
		for ( Notification n  :listToRemove) {
			notifications.remove(n);
		}

		if (listToRemove.size() > 0) {
			saveToFile();
		}
	}

	public void loadFromFile() {
		notifications = (List<Notification>) evvirex.readObjectFromFile(FILENAME);
		if (notifications == null)
			notifications = new ArrayList<Notification>();
	}

	public void sort() {
		Collections.sort(notifications, new Comparator<Notification>() {
			@Override
			public int compare(Notification lhs, Notification rhs) {
				// Arguments are swapped so later timestamps come first: timestamps 100 and 200
				// sort as 200, 100.
				return rhs.getTimestamp().compareTo(lhs.getTimestamp());
			}
		});
	}

	public void saveToFile() {
		sort();
		evvirex.writeObjectToFile(notifications, FILENAME);
	}

	public void add(Notification notification) {
		getNotifications().add(notification);
		sort();
	}

	public void remove(Notification notification) {
		getNotifications().remove(notification);
		sort();
	}

	public void removeAll() {
		getNotifications().clear();
	}

	public int getUnreadCount() {
		int total = 0;
		for (Notification n : getNotifications()) {
			// status 1: not read
			if (n.getStatus() == 1) {
				total++;
			}
		}
		return total;
	}

	public void addOrUpdate(List<Notification> list) {

		for (Notification newNotif : list) {
			// remove drops the first element equal to newNotif by Notification.equals, so a
			// matching stored entry is replaced; an unmatched one is just appended, and sort
			// restores order.
			notifications.remove(newNotif);
			notifications.add(newNotif);
		}

		sort();
	}

	public void addOrUpdate(Notification newNotif) {

		notifications.remove(newNotif);
		notifications.add(newNotif);

		sort();
	}

	public long getLastTimestamp() {
		long last;
		if (getNotifications().size() == 0) {
			// With no notifications a fixed epoch-millisecond constant is returned instead of 0.
			last = 1356998400000l;
		} else {
			last = 0;
			for (Notification n : getNotifications()) {
				long atual = n.getTimestamp().getTime();
				if (atual > last)
					last = atual;
			}
		}
		return last;
	}

	// GETTERS AND SETTERS

	public List<Notification> getNotifications() {
		if (notifications == null)
			notifications = new ArrayList<Notification>();
		sort();
		return notifications;
	}
	
	public List<Notification> getNotificationsNotDeleted() {
		ArrayList<Notification> notificationsNotDeleted;
		if (notifications == null)
			notificationsNotDeleted = new ArrayList<Notification>();
		else{
			// Builds a fresh list in sorted order, so changes to the result leave the stored list
			// untouched.
			notificationsNotDeleted = new ArrayList<Notification>();
			sort();
			for (Notification n : notifications) {
				// status 0: deleted
				if ( n.getStatus() != 0){
					notificationsNotDeleted.add(n);
				}
			}
		}
		
		return notificationsNotDeleted;
	}

	public void setNotifications(List<Notification> list) {
		notifications = list;
	}

}
