package com.lanmetra.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LanmeTraTest {

	/** send -> native libSend -> setShortAndPlay -> NBPlay on the loop -> end marker -> TestStatus -> libSoundPlayed. */
	@Test
	public void sentContentIsPlayedAndEnds() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		final int[] played = {-1};
		LanmeTra lanmetra = new LanmeTra(context, 8000, new LanmeTra.Listener() {
			public void onReceiveData(byte[] data) {}
			public void onSoundPlayed(int samples) { played[0] = samples; }
			public void onError(int code, String message) {}
		});
		try {
			lanmetra.send("ab12cd34-7-1");
			for (long end = System.currentTimeMillis() + 10000; played[0] < 0 && System.currentTimeMillis() < end; ) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			// 64 lead samples, then sync, two length bytes and 12 payload bytes of 8 bits x 32 samples
			assertEquals(64 + (3 + 12) * 8 * 32, played[0]);
			// the player raised the music volume while playing and put it back at its end
			assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		} finally {
			lanmetra.destroy();
		}
	}
}
