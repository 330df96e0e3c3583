/*
 * Handles GCM pushes that the wakeful GcmBroadcastReceiver hands over, on the IntentService worker
 * thread. Only regular messages with non-empty extras are processed, and their jsonData extra is
 * parsed as JSON. Instant-prize pushes (action ids 3 and 5) are shown to any user. Logged-in users
 * also get point and exchange alerts, plus inbox notifications fetched from the server and stored
 * locally. Each alert becomes an in-app broadcast or toast when an activity of this app is on top
 * of the first running task, and a status-bar notification otherwise. The wake lock is released at
 * the end of handling.
 */
package ws.evvirex.loyalty.util;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ws.evvirex.core.model.Notification;
import ws.evvirex.core.service.GenericServices;
import ws.evvirex.core.service.NotificationService;
import ws.evvirex.core.utils.Debug;
import ws.evvirex.core.utils.EvvirexCommons;
import ws.evvirex.core.utils.JsonUtils;
import ws.evvirex.loyalty.R;
import ws.evvirex.loyalty.activity.InstantGifActivity;
import ws.evvirex.loyalty.activity.SplashActivity;

public class GcmIntentServiceJunte extends IntentService {
	
	/**
	 * Action of the broadcast that in-app receivers get when an instant prize arrives while the
	 * app is in front.
	 */
	public static final String BROADCAST_SHOW_PREMIO_INSTANTANEO = "BROADCAST_SHOW_PREMIO_INSTANTANEO";
	/**
	 * All three notification methods post under this one id, so a new notification replaces any
	 * earlier one still showing.
	 */
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;
	private static final String TAG = "GcmIntentService";

	/**
	 * Created when the service object is constructed on the main thread, so Runnables posted to
	 * it, such as the toast, run there and not on the worker thread.
	 */
	private Handler mHandler = new Handler();
	    
	public GcmIntentServiceJunte() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// Classifies the push. Only MESSAGE_TYPE_MESSAGE leads to any work, and send errors and
		// deleted notices fall through to releasing the wake lock.
		String messageType = gcm.getMessageType(intent);
		Debug.printStackTrace(3);
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				// send errors are ignored
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				// deleted messages are ignored

				// If it's a regular GCM message, do some work.
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {

				Log.i(TAG, "Received: " + extras.toString());
				EvvirexCommons evvirex = new EvvirexCommons(getApplicationContext());
				
				// Logged-in users get instant prizes, point and exchange alerts and inbox fetches.
				// Users who are not logged in get only instant prizes, in the else branch.
				if (evvirex.isLogged())
				{
					
					String jsonDataStr = extras.getString("jsonData");
					
					try
					{
												
						// A malformed jsonData throws JSONException, which the catch below takes,
						// skipping the rest of this message.
						JSONObject jsonData = new JSONObject(jsonDataStr);
						Debug.logString(""+jsonData);
					
						// instant prize actions
						int actionId = JsonUtils.getIntForName(jsonData, "actionId", -1);
						// A missing actionId reads as -1, so only pushes that explicitly carry 3
						// or 5 show a prize.
						if (actionId == 3 || actionId == 5)
						{
							String titleString = JsonUtils.getStringForName(jsonData, "title", null);
							String imgURL = JsonUtils.getStringForName(jsonData, "imageURL", null);
						
							sendNotificationPremioInstananeo(titleString, imgURL, actionId);
						}
						
						//Pontuar
						String action = JsonUtils.getStringForName(jsonData, "action", "");
						// The empty-string default lets equals run safely when "action" is absent.
						// The alert text comes from the "message" extra, not from jsonData.
						if(action.equals("earpoints") || action.equals("exchange"))
						{
							String msg = extras.getString("message");
							sendNotificationPontuarTrocar(msg);
						}
					
						// Holds the id of the inbox notification to fetch. Zero, negative or
						// missing skips the server call.
						int inbox = JsonUtils.getIntForName(jsonData, "inbox", 0);
						
						if (inbox > 0)
						{
							
							// Recuperando IDs
							GenericServices.APPLICATION_ID = getString(R.string.appId);
							// These static settings are filled from resources right before the
							// network call, so the request does not rely on them having been set
							// elsewhere.
							GenericServices.SERVICE_ID = getString(R.string.serviceId);
							GenericServices.API_URL = getString(R.string.service_url);
							GenericServices.PUSH_URL = getString(R.string.push_url);
							EvvirexCommons.SENDER_ID = getString(R.string.googleId);

							// A blocking network call. It is allowed here because onHandleIntent
							// runs off the main thread.
							JSONObject ret = NotificationService.getNotification(evvirex.getProperty("token"), inbox);
							if (ret != null)
							{
								JSONObject result = JsonUtils.getJsonObjForName(ret, "result", null);
								if (result != null)
								{
									// The 999 default makes a missing status count as a failure.
									// Only status 1 goes on to store and show the notification.
									int status = JsonUtils.getIntForName(result, "status", 999);
									if (status == 1)
									{
										JSONObject obj = JsonUtils.getJsonObjForName(result, "notifications", null);
										if (obj != null)
										{
											Notification n = new Notification(obj, getApplicationContext());
											ws.evvirex.core.utils.NotificationManager not = new ws.evvirex.core.utils.NotificationManager(getApplicationContext());
											// The fetched notification is merged into the local
											// store by addOrUpdate and written to file before the
											// user is alerted.
											not.addOrUpdate(n);
											not.saveToFile();
											
											String notificationAction = JsonUtils.getStringForName(jsonData, "inboxAction", "");
											boolean pullNotification = JsonUtils.getBooleanForName(jsonData, "pullAction", false);
											String msg = extras.getString("message");
											
											sendNotificationNotification(msg, inbox, notificationAction, pullNotification);
										}
									}
								}
							}
						}
					}
					catch (JSONException e) {
						e.printStackTrace();
					}
				}
				else
				{
					Debug.logString("evvirex.isLogged() == "+evvirex.isLogged());
					String jsonDataStr = extras.getString("jsonData");

					try
					{
											
						JSONObject jsonData = new JSONObject(jsonDataStr);
						Debug.logString(""+jsonData);
					
						
						// instant prize actions
						int actionId = JsonUtils.getIntForName(jsonData, "actionId", -1);
						// Same instant-prize handling as the logged-in branch. This catch takes
						// any Exception, so a missing or malformed jsonData ends handling without
						// a log.
						if (actionId == 3 || actionId == 5)
						{
							String titleString = JsonUtils.getStringForName(jsonData, "title", null);
							String imgURL = JsonUtils.getStringForName(jsonData, "imageURL", null);
						
							sendNotificationPremioInstananeo(titleString, imgURL, actionId);
						
						}
					} catch (Exception e) {
					}
					
				
				}
			}
		}
		
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	// Put the message into a notification and post it.
	private void sendNotificationNotification(String msg, int inbox, String inboxAction, boolean pullAction) {
		// Always posts a status-bar notification, with no foreground check. The title comes from
		// the title_push resource and the body is the push message.
		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		
		CharSequence titleNotificatio = getResources().getString(R.string.title_push);
		
		android.app.Notification notification = new android.app.Notification(R.drawable.ic_launcher, titleNotificatio, System.currentTimeMillis());
		
		
		Intent notificationIntent = new Intent(this, SplashActivity.class);
		
		Bundle b = new Bundle();
		// The fromNotification flag lets SplashActivity tell that it was opened from this
		// notification.
		b.putBoolean("fromNotification", true);
	    notificationIntent.putExtras(b);
		
		// CLEAR_TOP and REORDER_TO_FRONT bring an existing SplashActivity forward instead of
		// stacking a new copy.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, Intent.FLAG_ACTIVITY_NEW_TASK);

		notification.setLatestEventInfo(getApplicationContext(), titleNotificatio, msg, contentIntent);
		// FLAG_AUTO_CANCEL removes the notification once the user taps it.
		notification.flags = android.app.Notification.DEFAULT_LIGHTS | android.app.Notification.FLAG_AUTO_CANCEL;
		mNotificationManager.notify(NOTIFICATION_ID, notification);
	}
	
	private void sendNotificationPontuarTrocar(String msg) {
				
		// The app counts as open only when the top activity of the first running task belongs to
		// this package; with no task listed it counts as closed.
		ActivityManager am = (ActivityManager) getSystemService (Context.ACTIVITY_SERVICE);
        List< ActivityManager.RunningTaskInfo > services = am.getRunningTasks(Integer.MAX_VALUE);

        boolean isActivityFound = false;
     
        // The empty check keeps get(0) from throwing when no task is listed.
        ComponentName atual = services.isEmpty() ? null : services.get(0).topActivity;
        if (atual != null && atual.getPackageName( ).toString().equalsIgnoreCase (this.getPackageName( ).toString())) {
            isActivityFound = true;
        }
     
        if(isActivityFound){
        	// The toast has to go through the main-thread handler because this code runs on the
        	// worker thread. The "finishEncodeReceiver" broadcast then tells in-app receivers that
        	// points or an exchange were registered.
        	mHandler.post(new DisplayToast(getApplicationContext(), msg));    
        	sendBroadcast(new Intent("finishEncodeReceiver"));
        }
        else
		{
        	mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			
			CharSequence titleNotification = getResources().getString(R.string.title_push);
			android.app.Notification notification = new android.app.Notification(R.drawable.ic_launcher, titleNotification, System.currentTimeMillis());
			
			Intent notificationIntent = new Intent(this, SplashActivity.class);
			
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// With request code 0 and FLAG_UPDATE_CURRENT, a matching pending intent that already
			// exists is reused and has its extras replaced.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			notification.setLatestEventInfo(getApplicationContext(), titleNotification, msg, contentIntent);
			notification.flags = android.app.Notification.DEFAULT_LIGHTS | android.app.Notification.FLAG_AUTO_CANCEL;
			mNotificationManager.notify(NOTIFICATION_ID, notification);
		}
	}
	
	/**
	 * Runnable that shows one toast message. It builds its EvvirexCommons from the context given
	 * at creation and shows the toast on whatever thread runs it, here the main thread through
	 * mHandler.
	 */
	private class DisplayToast implements Runnable{
		 
		 private String mText;
		 private EvvirexCommons evvirex;
		 
		 public DisplayToast(Context mContext, String text){
		  mText = text;
		  evvirex = new EvvirexCommons(mContext);
		 }
		 
		 public void run(){
			 evvirex.showToast(mText);
		 }

	}
	
	/**
	 * Uses the same foreground test as the point alert. In front, it broadcasts the title, image
	 * URL and action id. Otherwise it posts a notification that opens InstantGifActivity with the
	 * same three values under the same extra keys, with the title as the notification text.
	 */
	private void sendNotificationPremioInstananeo(String title, String imgUrl, int actionId) {
		
		//verifica se app esta aberto
		ActivityManager am = (ActivityManager) getSystemService (Context.ACTIVITY_SERVICE);
        List< ActivityManager.RunningTaskInfo > services = am.getRunningTasks(Integer.MAX_VALUE);

        boolean isActivityFound = false;
     
        ComponentName atual = services.isEmpty() ? null : services.get(0).topActivity;
        if (atual != null && atual.getPackageName( ).toString().equalsIgnoreCase (this.getPackageName( ).toString())) {
            isActivityFound = true;
        }
        
        //se o app estiver aberto, chama o broadcast
        if(isActivityFound) {
        	
        	Intent i = new Intent(BROADCAST_SHOW_PREMIO_INSTANTANEO);
        	i.putExtra("STRING_INSTANT_GIFT", title);
        	i.putExtra("IMAGE_INSTANT_GIFT", imgUrl);
        	i.putExtra("ACTIONID_INSTANT_GIFT", actionId);
        	sendBroadcast(i);
        	
        } else {
        
        	//se o app nao estiver aberto, chama o activity de uma notificacao
        	mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        	
        	CharSequence titleWin = getResources().getString(R.string.title_push);
        	
    		android.app.Notification notification = new android.app.Notification(R.drawable.ic_launcher, titleWin, System.currentTimeMillis());
    		
    		
    		// The extra keys match the broadcast above, so the prize screen reads the same names
    		// whether it is opened by a tap or by a receiver.
    		Intent notificationIntent = new Intent(this, InstantGifActivity.class);
    		
    		
    		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		notificationIntent.putExtra("STRING_INSTANT_GIFT", title);
    		notificationIntent.putExtra("IMAGE_INSTANT_GIFT", imgUrl);
    		notificationIntent.putExtra("ACTIONID_INSTANT_GIFT", actionId);
    		
    		// FLAG_UPDATE_CURRENT makes a reused pending intent carry this prize's title, image
    		// and action id rather than those of an earlier prize.
    		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    		
    		notification.setLatestEventInfo(getApplicationContext(), titleWin, title, contentIntent);
    		notification.flags = android.app.Notification.DEFAULT_LIGHTS | android.app.Notification.FLAG_AUTO_CANCEL;
    		mNotificationManager.notify(NOTIFICATION_ID, notification);
    		
        }
	}
}
