package com.lanmetra.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Looper;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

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

	/** What a listener was told. */
	private static class Heard implements LanmeTra.Listener {
		volatile byte[] data;
		public void onReceiveData(byte[] data) { this.data = data; }
		public void onSoundPlayed(int samples) {}
		public void onError(int code, String message) {}
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** The samples that the codec hands to the player for content. */
	private static short[] frame(String content) throws Exception {
		final short[][] frame = {null};
		LanmeTra lanmetra = new LanmeTra(RuntimeEnvironment.getApplication(), 8000, null) {
			@Override void runShort(short[] samples, int vol) { frame[0] = samples; }
		};
		lanmetra.send(content);
		await(() -> frame[0] != null);
		lanmetra.destroy();
		return frame[0];
	}

	/** A detector asked to run decodes the samples that the recorder has handed in. */
	@Test
	public void detectorDecodesTheSamplesTakenIn() throws Exception {
		short[] frame = frame("ab12");
		Heard heard = new Heard();
		LanmeTra lanmetra = new LanmeTra(RuntimeEnvironment.getApplication(), 8000, heard);
		try {
			Method setShort = NBRecord.class.getDeclaredMethod("setShort", short[].class, int.class, int.class);
			setShort.setAccessible(true);
			setShort.invoke(new NBRecord(8000), frame, frame.length, 1);
			NBDetect.shared().inBackground();
			await(() -> heard.data != null);
			assertArrayEquals("ab12".getBytes(StandardCharsets.UTF_8), heard.data);
		} finally {
			lanmetra.destroy();
		}
	}

	/** The first recorder's reads fail as a dead one's do; it is dropped and the next one hears the code. */
	@Test
	public void aRecorderWhoseReadsFailIsReplaced() throws Exception {
		final short[] frame = frame("ab12");
		final AudioRecord[] first = {null};
		final int[] at = {0};
		ShadowAudioRecord.setSourceProvider(record -> {
			if (first[0] == null) first[0] = record;
			return record == first[0] ? new ShadowAudioRecord.AudioRecordSource() {
				public int readInShortArray(short[] data, int offset, int size, boolean blocking) { return AudioRecord.ERROR_DEAD_OBJECT; }
			} : new ShadowAudioRecord.AudioRecordSource() {
				public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
					for (int i = 0; i < size; i++, at[0]++) data[offset + i] = at[0] < frame.length ? frame[at[0]] : 0;
					return size;
				}
			};
		});
		Heard heard = new Heard();
		LanmeTra lanmetra = new LanmeTra(RuntimeEnvironment.getApplication(), 8000, heard);
		try {
			lanmetra.startRecord();
			await(() -> heard.data != null);
			assertArrayEquals("ab12".getBytes(StandardCharsets.UTF_8), heard.data);
		} finally {
			lanmetra.destroy();
		}
	}

	/** A sample rate that the platform refuses: the track can't be made, and the player's thread ends. */
	@Test
	public void aPlayerWhoseTrackCannotBeMadeEnds() throws Exception {
		LanmeTra lanmetra = new LanmeTra(RuntimeEnvironment.getApplication(), 8000, new Heard());
		try {
			NBPlay play = new NBPlay(lanmetra, 100);
			play.runShort(1000, new short[800], 0);
			Thread thread = new Thread(play::inBackground);
			thread.setDaemon(true);
			thread.start();
			thread.join(3000);
			assertFalse(thread.isAlive());
		} finally {
			lanmetra.destroy();
		}
	}
}
