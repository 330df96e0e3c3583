/*
 * Front end to a native sound codec. The constructor starts the codec through NBLibInterface with
 * the sample rate and starts the shared NBLoopControl task once; send encodes a string as UTF-8
 * and hands the bytes to the codec. The package's other classes call back in through runShort,
 * endPlaySound, startRecord, stopRecord and the OnReceive methods. Listener callbacks are posted
 * to the main looper and read the listener when they run, so after destroy nulls it any pending
 * callbacks do nothing. The static current lets the static anErrorOccurred reach the latest
 * instance.
 */
package com.lanmetra.sdk;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.nio.charset.Charset;

/**
 * Sends data as sound. The native codec is loaded from the file named by the system property
 * "lanmetra.library", or else as the library "lanmetra".
 */
public class LanmeTra
{
	public interface Listener
	{
		void onReceiveData(byte[] data);
		/** One sound of this many samples has finished playing. */
		void onSoundPlayed(int samples);
		void onError(int code, String message);
	}

	/**
	 * Runs once at class load; a library that cannot be loaded raises an UnsatisfiedLinkError, and
	 * later uses of the class a NoClassDefFoundError, both LinkageErrors.
	 */
	static
	{
		String path = System.getProperty("lanmetra.library");
		if( path != null && path.length() > 0 ) System.load(path);
		else System.loadLibrary("lanmetra");
	}

	private static final String TAG = "LanmeTra";
	public static boolean DEBUG = false;
	static String DEVICE_MODEL = Build.MODEL;
	static String DEVICE_BRAND = Build.BRAND;
	/**
	 * The most recently constructed instance; destroy clears it only if it still points to the
	 * destroyed instance, so a newer one stays reachable.
	 */
	private static LanmeTra current = null;

	int playSoundController = 0;
	int lastStreamVolume = 0;
	int lastRingStreamVolume = 0;
	int lastNotificationStreamVolume = 0;
	int lastRingStreamMode = AudioManager.RINGER_MODE_NORMAL;
	AudioManager mAudioManager;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final NBLibInterface lib;
	private final int sampleRate;
	private Listener listener;
	/**
	 * Sample count of the latest runShort call, reported by endPlaySound.
	 */
	private int lastSamples = 0;

	public LanmeTra(Context context, int sampleRate, Listener listener)
	{
		// Only the application context is kept, and toasts posted later use it.
		this.context = context.getApplicationContext();
		this.sampleRate = sampleRate;
		this.listener = listener;
		this.mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		current = this;
		this.lib = new NBLibInterface(this);
		this.lib.libInit(sampleRate);

		// Executing an AsyncTask a second time throws IllegalStateException, hence the isExecuted
		// check before starting the shared loop.
		NBLoopControl loop = NBLoopControl.shared();
		// The loop never ends while it lives, so it must not hold the serial AsyncTask executor.
		if( !loop.isExecuted ) loop.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void send(String content)
	{
		byte[] data = content.getBytes(Charset.forName("UTF-8"));
		this.lib.libSend(data, data.length, 0, 100, this.sampleRate);
	}

	/**
	 * The listener is nulled first so callbacks already posted are dropped; then recording stops,
	 * the loop is destroyed if one exists, and the codec is reset.
	 */
	public void destroy()
	{
		this.listener = null;
		stopRecord();
		NBLoopControl loop = NBLoopControl.shared(true);
		if( loop != null ) loop.destroy();
		this.lib.libReset();
		if( current == this ) current = null;
	}

	// ------------------------------------------------------------------
	// called by the SDK classes

	void runShort(short[] samples, int vol)
	{
		// Volumes and ringer mode are snapshotted only while playSoundController is 0 or less, so
		// a later call does not overwrite the values saved earlier.
		if( this.playSoundController <= 0 && this.mAudioManager != null )
		{
			this.lastStreamVolume = this.mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			this.lastRingStreamVolume = this.mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
			this.lastNotificationStreamVolume = this.mAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
			this.lastRingStreamMode = this.mAudioManager.getRingerMode();
		}
		this.lastSamples = samples.length;
		NBPlay play = new NBPlay(this, vol);
		play.runShort(this.sampleRate, samples, 0);
		// The play is handed to the loop only when its track initialized; otherwise it is dropped
		// here.
		if( play.audioTrack != null && play.audioTrack.getState() == AudioTrack.STATE_INITIALIZED )
			NBLoopControl.shared().setPlay(play);
	}

	void endPlaySound()
	{
		NBLoopControl loop = NBLoopControl.shared(true);
		if( loop != null ) loop.setPlay(null);
		// The count is captured now because a new runShort can change lastSamples before the
		// posted runnable runs.
		this.lib.libSoundPlayed();
		final int samples = this.lastSamples;
		post(new Runnable() { public void run() { if( listener != null ) listener.onSoundPlayed(samples); } });
	}

	void startRecord()
	{
		NBLoopControl.shared().setRecord(NBRecord.shared(this.sampleRate));
	}

	void stopRecord()
	{
		if( NBRecord.shared() != null ) NBRecord.shared().stop();
		NBLoopControl loop = NBLoopControl.shared(true);
		if( loop != null ) loop.setRecord(null);
	}

	void OnReceiveData(final byte[] data)
	{
		// The data array is passed to the listener as received, on the main thread.
		post(new Runnable() { public void run() { if( listener != null ) listener.onReceiveData(data); } });
	}

	void OnReceiveError(final int code, final String message)
	{
		post(new Runnable() { public void run() { if( listener != null ) listener.onError(code, message); } });
	}

	/** No configuration file is shipped with the codec. */
	String getConfFileData()
	{
		return "";
	}

	void toastShort(final String text)
	{
		post(new Runnable() { public void run() { Toast.makeText(context, text, Toast.LENGTH_SHORT).show(); } });
	}

	private void post(Runnable r)
	{
		this.handler.post(r);
	}

	/** 1: recording failed again and again; 2: the recorder could not be made; 3: it did not initialize. */
	static void anErrorOccurred(int code)
	{
		// The error is always logged, and reported to a listener only when an instance exists.
		error("audio error " + code);
		if( current != null ) current.OnReceiveError(code, "audio error " + code);
	}

	/**
	 * The _d variants log only while DEBUG is true; warn and error always log.
	 */
	static void debug_d(String text) { if( DEBUG ) Log.d(TAG, text); }
	static void warn(String text) { Log.w(TAG, text); }
	static void warn_d(String text) { if( DEBUG ) Log.w(TAG, text); }
	static void error(String text) { Log.e(TAG, text); }
	static void error_d(String text) { if( DEBUG ) Log.e(TAG, text); }
}
