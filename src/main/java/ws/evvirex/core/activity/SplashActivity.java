/*
 * Abstract splash screen: onCreate calls the subclass hooks in order, first
 * setupMainActivityAfterSplash, then setupServerIds, then setTxtTarget once txtTarget is bound.
 * After 2.5 seconds it finishes itself and starts the activity class stored in clazz.
 */
package ws.evvirex.core.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import ws.evvirex.core.R;

public abstract class SplashActivity extends Activity {

	protected TextView txtTarget;
	
	private Class<?> clazz;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_splash);
		
		// Runs before the timer is scheduled, so a subclass that calls setClazz here has set the
		// target before the task reads it.
		setupMainActivityAfterSplash();
		setupServerIds();
		
		txtTarget = (TextView) findViewById(R.id.splashTxtTarget);
		// Called after txtTarget is looked up, so the subclass can write to it.
		setTxtTarget();
		
		TimerTask task = new TimerTask() {				
			@Override
			public void run() {
				// Runs on the Timer's own thread, not the main thread.
				finish();
				// Intent to start the configured main screen
	            Intent hackbookIntent = new Intent().setClass(
	                    SplashActivity.this, clazz);
	            // Starting Main Screen and finishing Splash Screen Activity
	            startActivity(hackbookIntent);
			}
		};
		Timer t = new Timer();
		// One-shot delay of 2500 ms.
		t.schedule(task, 2500);

	}
	
	public Class<?> getClazz() {
		return clazz;
	}

	public void setClazz(Class<?> clazz) {
		this.clazz = clazz;
	}

	public abstract void setupMainActivityAfterSplash();

	public abstract void setupServerIds();

	public abstract void setTxtTarget();

}
