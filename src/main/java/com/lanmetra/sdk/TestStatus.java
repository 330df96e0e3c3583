/*
 * Listens for the AudioTrack marker that NBPlay sets at the end of its buffer, then stops the
 * player and ends the sound; periodic updates are ignored.
 */
package com.lanmetra.sdk;

import android.media.AudioTrack;

class TestStatus implements AudioTrack.OnPlaybackPositionUpdateListener
{

		private NBPlay KPlaySoundInst = null;

		TestStatus(int length,NBPlay pInst )
		{
			this.KPlaySoundInst = pInst;
		}

		@Override
		public void onPeriodicNotification(AudioTrack track)
		{
		}

		@Override
		public void onMarkerReached(AudioTrack track)
		{
			LanmeTra.debug_d("play - END STOP");

			this.KPlaySoundInst.stop();
			// only to clean
			this.KPlaySoundInst.endSound();
		}
}
