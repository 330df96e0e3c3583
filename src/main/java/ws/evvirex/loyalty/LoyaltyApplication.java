/*
 * At process start this sets up crash reporting and the shared image loader and, when the
 * useBeacons resource is true, watches for beacons of the configured UUID. Entering the region
 * starts ranging. The first non-empty ranging while this app's activity is on top of the first
 * listed task opens BeaconActivity. Later non-empty rangings keep pushing back a timer that posts
 * a goodbye notification once beacon_bye_timeout seconds pass without a reschedule. didShowHello
 * and didshowBye are only ever set to true, so each process shows at most one hello and one bye.
 */
package ws.evvirex.loyalty;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import io.fabric.sdk.android.Fabric;

import java.util.Collection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;

import ws.evvirex.core.utils.EvvirexCommons;
import ws.evvirex.loyalty.activity.BeaconActivity;
import ws.evvirex.loyalty.activity.SplashActivity;

/**
 * Classe de entrada do aplicativo, aqui rodamos funções que supostamente devem
 * rodar apenas uma vez
 * 
 */
public class LoyaltyApplication extends Application implements BootstrapNotifier, RangeNotifier
{

	private static final String TAG = "BeaconReferenceApplication";
	/**
	 * Holds the bootstrap for the application's lifetime. Building it registers this class for the
	 * region enter and exit callbacks.
	 */
	private RegionBootstrap mRegionBootstrap;
	private BackgroundPowerSaver mBackgroundPowerSaver;
	private Region mAllBeaconsRegion;
	private BeaconManager mBeaconManager;
	private boolean didShowHello;
	private boolean didshowBye;
	private String validUUid;
	/**
	 * Seconds with no reschedule before the bye; multiplied by 1000 when scheduled.
	 */
	private int beaconByeTimeout;
	
	/**
	 * Created with the application object on the main thread, so runnables posted from the timer
	 * thread run sendByeMsg on the main thread.
	 */
	private final Handler handler = new Handler();
	private Timer timer;
	private TimerTask timerTask;
	private EvvirexCommons evvirex;
	private String uuidHello;

	@Override
	public void onCreate()
	{
		Fabric.with(this, new Crashlytics());
		
		// Boolean.parseBoolean yields true only for "true" in any letter case, so any other value
		// leaves beacons off.
		boolean useBeacons = Boolean.parseBoolean(getApplicationContext().getResources().getString(R.string.useBeacons));
		validUUid = getApplicationContext().getResources().getString(R.string.beacon_uuid);
		
		// Parsed even when beacons are off; a non-numeric resource throws NumberFormatException
		// and stops startup.
		beaconByeTimeout = Integer.parseInt(getApplicationContext().getResources().getString(R.string.beacon_bye_timeout));
		
		if( useBeacons )
		{

			
			Log.d(TAG, "onCreateBeacons. didShowHello: " + didShowHello + ". didShowBye: " + didshowBye);
			
			Identifier i = null;
			
			
			// A null identifier matches every beacon, so an empty beacon_uuid makes the region
			// cover all UUIDs.
			if( validUUid != null && !validUUid.isEmpty() )
			{	
				i = Identifier.parse(validUUid);
			}
			
			mAllBeaconsRegion = new Region("all beacons", i, null, null);
			
			mBeaconManager = org.altbeacon.beacon.BeaconManager.getInstanceForApplication(this);
			// Pause between background scans, in milliseconds.
			mBeaconManager.setBackgroundBetweenScanPeriod(5000);
			
			mBackgroundPowerSaver = new BackgroundPowerSaver(this);
			mRegionBootstrap = new RegionBootstrap(this, mAllBeaconsRegion);
			evvirex = new EvvirexCommons(this);
			
			// Registers the advertisement layout the manager uses to recognise these beacons.
			mBeaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
		}

		// Runs whether or not beacons are on. Every later displayImage call caches in memory and
		// on disk by default.
		DisplayImageOptions defaultOpts = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.build();

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
		.defaultDisplayImageOptions(defaultOpts)
		.build();
		ImageLoader.getInstance().init(config);
	
	}

	/**
	 * Cancels the pending bye task and schedules a new one beaconByeTimeout seconds ahead. With a
	 * timeout of 30, the bye runs 30000 ms after the latest call. Each call creates a new daemon
	 * Timer.
	 */
	private void rescheduleTimer()
	{	
	    if (timerTask != null) 
	    {
	    	timerTask.cancel();
	    }
	    
	    timer = new Timer("beaconTimer", true);
	    timerTask = new TimerTask()
	    {

	    	public void run() 
	    	{
	    		// The timer thread hands the bye to the main-thread handler.
	    		handler.post(new Runnable()
	    		{
	    			public void run()
	    			{
	    				Log.d(TAG, "Timer bye rodou");
	    				sendByeMsg();
	    			}
	    		});
	    	}
	    };
	    
	    timer.schedule(timerTask, beaconByeTimeout*1000);

	}
	
	@Override
	public void didRangeBeaconsInRegion(Collection<Beacon> beaconCollection, Region arg1)
	{
		
		Log.d(TAG, "didRangeBeaconsInRegion");
		boolean isActivityFound = false;
		int size = beaconCollection.size();
		
		if(size > 0)
		{
			Log.d(TAG, "didRangeBeaconsInRegion. total: "+ size);
			
			for (Beacon b : beaconCollection) 
			{
				Log.d(TAG, "uuid, minor, major:" + b.getId1().toString() + " - " + b.getId2().toString() + " - " + b.getId3().toString() + "\n");
			}
			
			//RESCHEDULA O BYE CASO SEJA SETADO PARA DISPARA-LO
			if(didShowHello && !didshowBye)
				rescheduleTimer();

			// The reschedule check above runs before the hello is shown. The bye timer therefore
			// starts only at the next non-empty ranging after the hello.
			if(!didShowHello)
			{ 
				ActivityManager service = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
				List<ActivityManager.RunningTaskInfo> services = service.getRunningTasks(Integer.MAX_VALUE);
				// Only the top activity of the first running task is checked. The hello opens only
				// when it belongs to this package, and not while no task is listed.
				ComponentName atual = services.isEmpty() ? null : services.get(0).topActivity;
				
				if(atual != null && atual.getPackageName().toString().equalsIgnoreCase(getPackageName().toString()))
					isActivityFound = true;
				
				Log.d(TAG, "didRangeBeaconsInRegion. isActivityFound: "+ isActivityFound);
				
				// Shows the hello screen only if the app is in the foreground.
				if(isActivityFound) 
				{
					didShowHello = true;
					// The id of the first beacon in the collection is stored as the hello beacon.
					uuidHello =  beaconCollection.iterator().next().getId1().toString();			
					
					Intent intent = new Intent(LoyaltyApplication.this, BeaconActivity.class);
					// Required because the activity is started from the application context, not
					// from an activity.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			}
		}
	}
	
	@Override
	public void didDetermineStateForRegion(int arg0, Region arg1)
	{
		Log.d(TAG, "didDetermineStateForRegion");
	}
	
	@Override
	public void didEnterRegion(Region arg0)
	{
		try
		{
			Log.d(TAG, "didEnterRegion.  starting ranging");
			// If this throws, setRangeNotifier is skipped as well and the failure is only logged.
			mBeaconManager.startRangingBeaconsInRegion(mAllBeaconsRegion);
			mBeaconManager.setRangeNotifier(this);
		} 
		catch (RemoteException e)
		{
			Log.e(TAG, "Cannot start ranging");
		}
		
		Log.d(TAG, "didEnterRegion. didShowBeaconHello: "+ didShowHello);
	}
	
	private void sendByeMsg()
	{
		// Set first, so no later ranging reschedules the timer.
		didshowBye = true;
		
		String title_push = getApplicationContext().getResources().getString(R.string.title_push);
		
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Tick text
		Notification notification = new Notification(R.drawable.ic_launcher, title_push, System.currentTimeMillis());
		Intent notificationIntent = new Intent(LoyaltyApplication.this, SplashActivity.class);
		
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// FLAG_CANCEL_CURRENT cancels any earlier matching pending intent before this one is
		// created.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		notification.setLatestEventInfo(getApplicationContext(), title_push, "Até logo!", contentIntent);

		// Auto cancel when clicked
		notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;
		// Send notification
		mNotificationManager.notify(1, notification);	
	}
	
	@Override
	public void didExitRegion(Region arg0)
	{
		// Exiting only logs; ranging is not stopped here.
		Log.d(TAG, "didExitRegion. didshowBye: "+ didshowBye);
		
		//SÓ DÁ BYE PELA VIA TIMER
	}
}
