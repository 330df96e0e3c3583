/*
 * Keeps one shared detector and runs its native detect routine through inBackground, which logs
 * instead of rethrowing any exception.
 */
package com.lanmetra.sdk;

import android.util.Log;

class NBDetect
{
	private static NBDetect instance = null;
	public boolean detecting = true;

	public static NBDetect shared()
	{
		if( instance == null ) instance = new NBDetect();
		return instance;
	}

	public boolean isRunning = false;
	private boolean isDetecting = false;

	/**
	 * A call made while a detect is still in progress only logs a warning. The flag is cleared
	 * after the catch, so a detect that throws does not block later calls.
	 */
	public void inBackground()
	{
		if( this.isDetecting ) LanmeTra.warn("detect - OVERFLOW PREVENTED");
		else
		{
			this.isDetecting = true;

			try
			{
				this.detect();
			}
			catch (Exception e)
			{
				LanmeTra.error("detect - error on detect : " + e.getLocalizedMessage() + " - " + e.getCause());
			}

			this.isDetecting = false;
		}


	}


	static public void debug(String text)
	{
		Log.d("DETECT",text);
	}


	native void detect();
}
