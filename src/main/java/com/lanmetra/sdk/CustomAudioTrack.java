/*
 * Wraps AudioTrack so that the listener's end-of-playback report fires at most once. It can fire
 * from the platform's own marker callback or from a timer thread that write starts.
 * setNotificationMarkerPosition records the marker frame, and setPlaybackPositionUpdateListener
 * records the listener and routes marker callbacks through markerReached. Both paths meet at the
 * ended flag, which is checked and set under the instance lock, so whichever path comes first
 * reports.
 */
package com.lanmetra.sdk;

import android.media.AudioTrack;

/**
 * An AudioTrack that reports its end marker once, and also by time after the written samples
 * have had time to play, for platforms that never report the marker.
 */
class CustomAudioTrack extends AudioTrack
{
	private final int sampleRate;
	/**
	 * Marker position in frames; while it is 0, write starts no timer.
	 */
	private int marker = 0;
	private OnPlaybackPositionUpdateListener listener = null;
	/**
	 * Set by the first report and never reset, so later timers or marker callbacks on this track
	 * report nothing.
	 */
	private boolean ended = false;

	CustomAudioTrack(int streamType, int sampleRateInHz, int channelConfig, int audioFormat, int bufferSizeInBytes, int mode)
	{
		super(streamType, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes, mode);
		this.sampleRate = sampleRateInHz;
	}

	@Override public int setNotificationMarkerPosition(int markerInFrames)
	{
		this.marker = markerInFrames;
		return super.setNotificationMarkerPosition(markerInFrames);
	}

	@Override public void setPlaybackPositionUpdateListener(final OnPlaybackPositionUpdateListener l)
	{
		this.listener = l;
		super.setPlaybackPositionUpdateListener(new OnPlaybackPositionUpdateListener()
		{
			// The platform callback goes through markerReached so it counts against the same
			// once-only flag as the timer; periodic notifications pass straight through.
			@Override public void onMarkerReached(AudioTrack track) { markerReached(); }
			@Override public void onPeriodicNotification(AudioTrack track) { if( l != null ) l.onPeriodicNotification(track); }
		});
	}

	private void markerReached()
	{
		synchronized( this )
		{
			// Check-and-set under the lock keeps the platform thread and a timer thread from both
			// getting past; the listener itself is called outside the lock.
			if( this.ended || this.listener == null ) return;
			this.ended = true;
		}
		this.listener.onMarkerReached(this);
	}

	@Override public int write(short[] audioData, int offsetInShorts, int sizeInShorts)
	{
		int written = super.write(audioData, offsetInShorts, sizeInShorts);

		if( this.marker > 0 && this.sampleRate > 0 )
		{
			// Expected play time of the marked frames plus half a second, e.g. marker 44100 at
			// 44100 Hz gives 1000 + 500 = 1500 ms; the 1000L makes the product long before it is
			// multiplied.
			final long wait = this.marker * 1000L / this.sampleRate + 500;
			new Thread(new Runnable() { public void run()
			{
				// An interrupted timer ends without reporting.
				try { Thread.sleep(wait); } catch (InterruptedException e) { return; }
				markerReached();
			} }).start();
		}
		return written;
	}
}
