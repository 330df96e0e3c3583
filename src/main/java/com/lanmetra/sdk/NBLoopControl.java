/*
 * Runs one background polling loop that keeps the current recorder and player going. On each pass
 * it starts a new thread for the recorder or the player when one is set and not already running.
 * It sleeps one second only while paused. setRecord and setPlay interrupt the previous thread
 * before storing a new target. destroy ends the loop, clears the static instance and tears down
 * the shared NBRecord. Repeated recorder failures, counted here and in NBRecord, drop the recorder
 * once MAX_REC_ERR_COUNT is reached.
 */
package com.lanmetra.sdk;

import android.os.AsyncTask;

class NBLoopControl extends AsyncTask<Void, Void, Void>
{
	private final int sleepBackgroundCheck = 1000;

	// static accessors
	private static NBLoopControl instance = null;

	/**
	 * Static and volatile so that setPause from any thread is seen by the loop thread.
	 * onPreExecute resets it to false each time the loop starts.
	 */
	public static volatile boolean isPaused = false;
	
	private Thread lastTTMRecordThread = null;
	private Thread lastTTMPlayThread = null;
	
	private volatile boolean isDestroy = false;
	public boolean isExecuted = false;

	private int errRecordCount = 0;
	static int errNBRecordCount = 0;
	static final int MAX_REC_ERR_COUNT = 40 ;

	/**
	 * Creating a loop while another is registered destroys the registered one first. This
	 * constructor never sets instance itself; only shared does.
	 */
	public NBLoopControl()
	{
		LanmeTra.debug_d("loop - create");
		if( instance != null )
		{
			LanmeTra.error_d("loop - loop instace wasn't null (constructor)");
			instance.destroy();
		}
	}

	@Override protected void onPreExecute()
	{
		super.onPreExecute();
		this.isExecuted = true;
		NBLoopControl.isPaused = false;
		LanmeTra.debug_d("loop - OnPreExecute");
	}

	@Override protected Void doInBackground(Void... params)
	{
		LanmeTra.debug_d("loop - doInBackground");

		while( !this.isDestroy )
		{
			// Only a paused pass (return 1) sleeps. Running passes repeat without delay and rely
			// on the isRunning flags to avoid starting duplicate threads.
			if( this.execLoop() ==  1) try { Thread.sleep( this.sleepBackgroundCheck ); } catch (InterruptedException e) {}
		}

		return null;
	}

	private int execLoop()
	{
		if( this.isDestroy ) return 2;

		// While paused, the recorder's flags are cleared and its thread interrupted, so NBRecord's
		// read loop exits. After unpausing, isRunning is false and a fresh recorder thread is
		// started.
		if( NBLoopControl.isPaused )
		{
			if (mTTMRecord != null)
			{
				NBRecord.shared().isRecording = false;
				NBRecord.shared().isRunning = false;

				if (this.lastTTMRecordThread != null)
				{
					try { this.lastTTMRecordThread.interrupt(); }
					catch (Exception e) { LanmeTra.warn_d("loop - Thread::stop(); //record (1)");}
					this.lastTTMRecordThread = null;
				}
			}
			if( !this.isDestroy ) return 1;
			else return 2;
		}

		try
		{

			// Once errNBRecordCount reaches the limit and the recorder is idle, the recorder is
			// dropped and both counters reset. No new recording threads start until setRecord
			// supplies another.
			if ( mTTMRecord != null && !mTTMRecord.isRunning && errNBRecordCount >= MAX_REC_ERR_COUNT)
			{
				mTTMRecord = null;
				NBRecord.shared().destroy();
				errRecordCount = 0;
				errNBRecordCount = 0;

			}
			else if (mTTMRecord != null && !mTTMRecord.isRunning )
			{
				// Set on the loop thread before the worker starts, so the next pass does not spawn
				// a second worker.
				NBRecord.shared().isRunning = true;

				this.lastTTMRecordThread = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							if( mTTMRecord != null ) NBRecord.shared().inBackground();
							// A pass that returns normally resets this count, so only back-to-back
							// exceptions reach the limit and call anErrorOccurred(1).
							errRecordCount = 0;
						}
						catch (Exception e)
						{
							errRecordCount++;

							if( errRecordCount >= MAX_REC_ERR_COUNT )
							{
								mTTMRecord = null;
								NBRecord.shared().destroy();
								errRecordCount = 0;
								errNBRecordCount = 0;

								LanmeTra.anErrorOccurred(1);
							}

							LanmeTra.error_d("loop - Error on record." + e.getLocalizedMessage());
						}
					}
				});
				this.lastTTMRecordThread.start();
			}
		}
		catch( NullPointerException ignored )
		{
			LanmeTra.warn_d("loop - NullPointerException on record");
		}


		try
		{

			if (mTTMPlay != null && !mTTMPlay.isRunning)
			{
				// Set here, before the worker runs, so the very next pass already sees the player
				// as running.
				mTTMPlay.isRunning = true;

				this.lastTTMPlayThread = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							if( mTTMPlay != null )mTTMPlay.inBackground();
						}
						catch (Exception e)
						{
							LanmeTra.error("loop - Error on play." + e.getLocalizedMessage());
						}
					}
				});
				this.lastTTMPlayThread.start();
			}
		}
		catch( NullPointerException ignored )
		{
			LanmeTra.warn_d("loop - NullPointerException on play");
		}

		return 0;
	}

	@Override protected void onPostExecute(Void result)
	{
		super.onPostExecute(result);
		LanmeTra.debug_d("loop - OnPostExecute");
	}

	public static NBLoopControl shared() { return NBLoopControl.shared(false); }
	public static NBLoopControl shared( boolean _no_create_ )
	{
		if( instance ==  null && !_no_create_ ) instance = new NBLoopControl();
		return instance;
	}

	public void destroy()
	{
		mRunnableOnDestroy.run();

		if( NBRecord.shared() != null )
		{
			LanmeTra.warn_d("loop - stop record on destroy");

			// destroy the current recording
			NBRecord.shared().destroy();
			this.mTTMRecord = null;
		}
	}

	private Runnable mRunnableOnDestroy = new Runnable()
	{
		@Override public void run()
		{
			LanmeTra.debug_d("loop - onDestroy");
			NBLoopControl.this.isDestroy = true;
			// cancel(true) interrupts the doInBackground thread, and isDestroy ends its while
			// loop.
			NBLoopControl.this.cancel(true);
			NBLoopControl.instance = null;
		}

	};


	private volatile NBRecord mTTMRecord = null;
	private volatile NBPlay mTTMPlay = null;


	public void setRecord(NBRecord ttmRecord)
	{
		if( this.lastTTMRecordThread != null )
		{
			try
			{
				this.lastTTMRecordThread.interrupt();
			} catch (Exception e)  {LanmeTra.warn_d("loop - Thread::stop(); //record (2)");}

			this.lastTTMRecordThread = null;
		}
		this.mTTMRecord = ttmRecord;
	}

	public void setPlay(NBPlay ttmPlay)
	{
		if( this.lastTTMPlayThread != null )
		{
			try
			{
				this.lastTTMPlayThread.interrupt();
			} catch( UnsupportedOperationException ex) {LanmeTra.warn_d("loop - Thread::stop(); //play UNSUPPORTEDOPERATION");}
				catch (Exception e) { LanmeTra.warn_d("loop - Thread::stop(); //play"); }

			this.lastTTMPlayThread = null;
		}
		this.mTTMPlay = ttmPlay;
	}

	public void setPause(boolean paused)
	{
		NBLoopControl.isPaused = paused;
		LanmeTra.debug_d("loop - Update status to " + (NBLoopControl.isPaused ? "pause" : "resume") );
	}


}
