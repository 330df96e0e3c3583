/*
 * Plays one buffer of 16-bit mono samples through an AudioTrack in stream mode. The constructor
 * joins the caller's player count and copies its saved volume. runShort picks the stream, builds
 * the track, sets the volume and registers a TestStatus listener. That listener's end-of-buffer
 * marker calls stop and endSound. inBackground runs on another thread: it waits until runShort
 * finishes or fails, then starts the track and writes the samples.
 */
package com.lanmetra.sdk;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

/**
 * One playback. LanmeTra.playSoundController counts live players; saved volumes are restored only
 * when it returns to 0.
 */
class NBPlay
{

	private boolean isPlaying = false;
	public boolean isRunning = false;
	private LanmeTra MainInstance;

	CustomAudioTrack audioTrack;

	private short[] music;
	private int musicLength;

	private int lastStreamVolume = 0;

	private volatile boolean isok = false;
	private volatile boolean isFailed = false;

	private int mStreamType = AudioManager.STREAM_MUSIC;
	private int vol = 100;

	private AudioManager audioManager;
	private Object mAudioFocusListener;

	public NBPlay( LanmeTra MInstance, int volume )
	{
		// A volume of 0 keeps the default 100. vol is a percentage of the stream's maximum index,
		// applied in configurePlay.
		vol = volume == 0 ? vol : volume;
		this.isok = false;
		MainInstance = MInstance;
		MainInstance.playSoundController++;
		lastStreamVolume = MainInstance.lastStreamVolume;
		audioManager = MainInstance.mAudioManager;
		LanmeTra.debug_d("play - count:" + MainInstance.playSoundController);


		// The listener exists only from Froyo on and only logs focus changes.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO )
		{
			mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener()
			{
				@Override public void onAudioFocusChange(int focusChange)
				{
					LanmeTra.debug_d("play - onAudioFocusChange:" + focusChange);
				}
			};
		}
	}

	public void runShort( int SampleRate, short[] samples , int playMode )
	{
		this.isok = false;
    

		this.isPlaying = true;

		// In mode 1 with headphones detected, output moves to the notification stream on the
		// speaker and the user is asked to unplug. Without headphones, the music stream is kept.
		// Other modes keep the stream and force full volume when headphones are on.
		if( playMode == 1 )
		{
			if( this.isHeadPhoneOn() )
			{
				LanmeTra.debug_d( ""+this.isHeadPhoneOn() );
				mStreamType = AudioManager.STREAM_NOTIFICATION;
				audioManager.setMode(AudioManager.MODE_NORMAL);
				audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
				audioManager.setSpeakerphoneOn(true);
				audioManager.setRouting(AudioManager.MODE_NORMAL, AudioManager.ROUTE_SPEAKER, AudioManager.ROUTE_ALL);

				if( this.MainInstance != null )
				{
					this.MainInstance.toastShort("Disconnect your Headphone");
				}
			}
		} else
		{
			audioManager.setMode(AudioManager.MODE_NORMAL);
			if (this.isHeadPhoneOn() == true) vol = 100;
		}

		try
		{
			audioTrack = new CustomAudioTrack( mStreamType,SampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, samples.length, AudioTrack.MODE_STREAM);
		}
		catch (Exception e)
		{
			LanmeTra.warn("play - error :" + e.getLocalizedMessage());
			this.isFailed = true;
			this.stop();
			this.endSound();
			return;
		}

		if( audioTrack.getState() != AudioTrack.STATE_INITIALIZED)
		{
			LanmeTra.warn("play - error not initialized");
			this.isFailed = true;
			this.stop();
			this.endSound();
			return;
		}

		LanmeTra.debug_d("play - 6.>" + samples.length);
		// The marker sits at samples.length frames, which for mono equals the sample count. It
		// fires once the whole buffer has played and makes TestStatus stop this player.
		audioTrack.setNotificationMarkerPosition(samples.length);
		audioTrack.setPlaybackPositionUpdateListener( new TestStatus(
				samples.length,
				this ));

		this.configurePlay();
		LanmeTra.debug_d("play - "+samples.length);
		this.music = samples;
		this.musicLength = samples.length;

		// inBackground spins until this (or isFailed, set above when the track fails) is true, so
		// it must stay last, after music and musicLength are set.
		this.isok = true;
		

		
	}

	void configurePlay()
	{
		if( this.audioManager != null )
		{
			// p scales the track gain by the ratio of the chosen stream's maximum index to the
			// music stream's. Maxima of 7 and 15 give about 0.47; equal maxima give 1.
			float p = (float)this.audioManager.getStreamMaxVolume(mStreamType) / (float)this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			if( this.audioTrack != null ) audioTrack.setStereoVolume(p,p);

			// The stream index is vol percent of its maximum, rounded and kept at least 1. With a
			// maximum of 15, vol 50 gives 7.5, which rounds to 8. vol 1 gives 0.15, which rounds
			// to 0 and is raised to 1.
			float volume = ( (float)this.audioManager.getStreamMaxVolume(mStreamType)*vol)/100.0f;
			int ivol = Math.round( volume );
			if( ivol <= 0 ) ivol = 1;

			LanmeTra.debug_d("configurePlay => "+this.audioManager.getStreamMaxVolume(mStreamType)+","+vol+"/100 - "+ivol+", old:"+((this.audioManager.getStreamMaxVolume(mStreamType)*vol)/100) + " , volume:"+volume+", p:"+p);

			this.audioManager.setStreamVolume(mStreamType, ivol, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			
		}

	}
	

	void rollbackConf()
	{
		if( this.audioManager != null )
		{
			LanmeTra.debug_d("play - rollback "+this.lastStreamVolume);

			// Each stream gets back its own saved level from the caller. The ring stream also gets
			// back its ringer mode, and audio mode always returns to normal.
			if( MainInstance.playSoundController <= 0 )
			{
				LanmeTra.debug_d("play - VolumeSound back to:"+lastStreamVolume);

				if( mStreamType == AudioManager.STREAM_MUSIC ) audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, lastStreamVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
				if( mStreamType == AudioManager.STREAM_RING ) audioManager.setStreamVolume(AudioManager.STREAM_RING, MainInstance.lastRingStreamVolume, AudioManager.FLAG_ALLOW_RINGER_MODES | AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
				if( mStreamType == AudioManager.STREAM_RING ) audioManager.setRingerMode( MainInstance.lastRingStreamMode );
				if( mStreamType == AudioManager.STREAM_NOTIFICATION ) audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, MainInstance.lastNotificationStreamVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
				audioManager.setMode(AudioManager.MODE_NORMAL);
			}
		}
	}
	
	boolean isHeadPhoneOn()
	{
		boolean headPhoneOn = false;
		
		// A wired headset counts from Eclair on; otherwise Bluetooth A2DP or SCO output counts as
		// headphones.
		if( this.audioManager == null ) return false;
		
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR && audioManager.isWiredHeadsetOn())
		{
			headPhoneOn = true;
		}
		
		if(!headPhoneOn) // Look for Bluetooth if headset is not plugged in
	    {
	    	if(audioManager.isBluetoothA2dpOn())
	    	{
	    		headPhoneOn = true;
	    	}
            else if(audioManager.isBluetoothScoOn())
	    	{
	    		headPhoneOn = true;
	    	}
	    }
		
		return headPhoneOn;
	}


	public void stop()
	{
		// The isPlaying guard makes repeat calls do nothing, so the shared count drops at most
		// once per runShort.
		if( this.isPlaying == true )
		{
			this.isPlaying = false;

			MainInstance.playSoundController--;

			this.rollbackConf();

			// stop and flush are tried separately so a failure in one still lets the other run. On
			// runShort's failure paths audioTrack may be null, and that ends up in these catches.
			try {audioTrack.stop();} catch (Exception e)
			{
				LanmeTra.warn("play - erro on stop:" + e.getLocalizedMessage());
			}

			try {audioTrack.flush();} catch (Exception e)
			{
				LanmeTra.warn("play - erro on flush:" + e.getLocalizedMessage());
			}

			LanmeTra.debug_d("play - STOP");
		}
	}

	public void endSound()
	{
		MainInstance.endPlaySound();
	}

	public void onPreExecute()
	{
		LanmeTra.debug_d("play - onPreExecute");
		this.isRunning = true;

	}

	public void inBackground()
	{
		this.onPreExecute();
		LanmeTra.debug_d("play - doInBackground");

		while( !this.isok && !this.isFailed ) LanmeTra.debug_d("play - WAIT!") ;
		// A player whose track failed has already been stopped and ended by runShort.
		if( this.isFailed ) return;

		LanmeTra.debug_d("play - Play do in background");

		try
		{
			// Any exception from play or write is swallowed here; stopping the player is left to
			// the marker listener.
			this.audioTrack.play();
			this.audioTrack.write(music, 0, musicLength);

		}
		catch( Exception e )
		{
		}

		this.onPosExecute();
	}

	public void onPosExecute()
	{
		LanmeTra.debug_d("play - onPosExecute");
	}

	public void audioFocus()
	{
		if( audioManager != null )
		{
			audioManager.requestAudioFocus((AudioManager.OnAudioFocusChangeListener) mAudioFocusListener,
					AudioManager.STREAM_VOICE_CALL,
					AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

			LanmeTra.debug_d("play - GAIN AUDIOFOCUS");
		}
	}

	public void audioUnfocus()
	{
		if( audioManager != null )
		{
			audioManager.abandonAudioFocus((AudioManager.OnAudioFocusChangeListener) mAudioFocusListener);
			LanmeTra.debug_d("play - ABANDON AUDIOFOCUS");
		}
	}

}
