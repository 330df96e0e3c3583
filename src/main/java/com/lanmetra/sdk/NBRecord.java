/*
 * Wraps one AudioRecord capture as a process-wide instance made by shared(rate), recording mono
 * 16-bit. inBackground runs on a thread the loop owns. It creates the recorder, then repeatedly
 * reads a buffer, hands it to the native setShort and runs the shared detector. This continues
 * until isRecording is cleared or the instance is destroyed. Setup failures raise the loop's
 * errNBRecordCount and report an error when it hits the limit. Afterwards cancel releases the
 * recorder and clears the running flags so the loop can start another pass.
 */
package com.lanmetra.sdk;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

// wrapper of AudioRecord to control
class NBRecord
{
	public static boolean DEBUG_MODE  = false;

	// ##############################################
	// objects
	private static final String DEBUG_TAG = "NBRecord";
	private static NBRecord instance = null;

	// ##############################################
	// AudioRecord properties
	private int minBuffSize;
	/**
	 * A rate of 0 or below is replaced by 8000 in the constructor.
	 */
	public int aRateHz; // defaults to 8KHz

	private final int aChannel = AudioFormat.CHANNEL_IN_MONO; // mono not stereo
	private final int aEncode  = AudioFormat.ENCODING_PCM_16BIT; // 16 bits
	private final int aSource  = MediaRecorder.AudioSource.DEFAULT;


	private AudioRecord record = null;

	// -----------------------------------------------------------
	// controls
	public boolean feed = true;
	public boolean isRecording = false;
	public boolean recordingError = false;
	public boolean isRunning = false;

	private NBDetect	mDetect = NBDetect.shared();

	public boolean isDestroy = false;
	private int countSize = 0;

	public NBRecord(final int SampleRate)
	{
		LanmeTra.debug_d("record - create");
		this.aRateHz = SampleRate;

		// check the rate hz...
		this.aRateHz = this.aRateHz > 0 ? this.aRateHz : 8000;

		// This is the platform minimum buffer size for this format, in bytes. The same number is
		// used as the count of shorts read on each pass.
		this.minBuffSize = AudioRecord.getMinBufferSize( this.aRateHz , this.aChannel, this.aEncode )*1;

	}

	// stop the recording
	void cancel()
	{
		LanmeTra.debug_d("record - cancel()");

		// Stop and release are tried separately so release still runs if stop throws. The fields
		// are reset even when no initialized recorder exists.
		if( this.record != null && this.record.getState() == AudioRecord.STATE_INITIALIZED )
		{
			LanmeTra.debug_d("record - cancel() -> rec not null");

			try
			{
				if( this.record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING )
				{
					this.record.stop();
					LanmeTra.debug_d("record - cancel() -> rec was recording");
				}
			} catch (Exception e) {LanmeTra.error_d("record - error trying stop() , " + e.getLocalizedMessage());}

			
			try
			{
				this.record.release();
			} catch (Exception e) {LanmeTra.error_d("record - error trying release() , " + e.getLocalizedMessage());}
		}
		this.record = null;
		this.isRecording = false;
		this.isRunning = false;
	}

	public void inBackground()
	{
		this.isRunning = true;

		// A failed setup is cancelled at once, which clears isRunning so the loop can retry on a
		// later pass.
		if( !this.onPreExecute() ) this.cancel();
		else
		{
			LanmeTra.debug_d("record - [INIT]:doInBackground");

			try
			{
				this.record.startRecording();
				LanmeTra.debug_d("record - in thread record " + record.getState());
			}
			catch (Exception e)
			{
				LanmeTra.error_d("record - erro on startRecording(): " + e.getLocalizedMessage());
				this.cancel();
			}

			short[] pcmk = new short[this.minBuffSize];

			// Ends when pause or stop clears isRecording, when destroy sets isDestroy, or after a
			// failed read.
			while( this.isRecording && !this.isDestroy)
			{
				int bufferReadResult = record.read(pcmk, 0, minBuffSize);

				// A zero-length read or an error code ends recording; each other read goes to the
				// native side first, then detection runs on this same thread before the next read.
				if( bufferReadResult <= 0 )
				{
					LanmeTra.debug_d("record - recording error");
					this.isRecording = false;
					this.recordingError = true;
				}
				else
				{
					this.setShort( pcmk, bufferReadResult, 1 );
					mDetect.detect();
				}
			}

			LanmeTra.debug_d( "record - RECORD.stop" );

			try {this.record.stop();} catch (Exception ignored) {}

			this.onPostExecute();
		}
	}

	private boolean onPreExecute()
	{
		LanmeTra.debug_d("record - [INIT]:onPreExecute");

		try
		{
			if( this.record != null )
			{
				LanmeTra.warn_d("record - record wasn't null");
				if (this.record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
				{
					this.record.stop();
				}
				this.record.release();
			}

			this.record = new AudioRecord(this.aSource, this.aRateHz, this.aChannel, this.aEncode, this.minBuffSize);

			if( this.record.getState() == AudioRecord.STATE_UNINITIALIZED )
			{
				LanmeTra.error_d("record - !!!! UNINITIALIZED");
				NBLoopControl.errNBRecordCount++;
				// Using == means the error is reported as the counter reaches the limit, not again
				// on later failures before a reset.
				if( NBLoopControl.errNBRecordCount == NBLoopControl.MAX_REC_ERR_COUNT )
				{
					LanmeTra.anErrorOccurred(3);
				}

				return false;
			}
		}
		catch( Exception e )
		{
			LanmeTra.error_d("record - Exception '"+e.getLocalizedMessage()+"' , "+NBLoopControl.errNBRecordCount);
			NBLoopControl.errNBRecordCount++;
			if( NBLoopControl.errNBRecordCount == NBLoopControl.MAX_REC_ERR_COUNT )
			{
				LanmeTra.anErrorOccurred(2);
			}
			return false;
		}

		this.isRecording = true;

		return true;
	}

	private native void setShort(short[] samples, int length, int channels);

	private void onPostExecute()
	{
		LanmeTra.debug_d("record - [INIT]:onPostExecute");

		if (this.recordingError)
		{
			LanmeTra.debug_d("record - RECORDING ERROR");
		}

		// A destroyed instance was already cancelled by destroy, so cancel is skipped.
		if( !this.isDestroy ) this.cancel();
	}

	public void stop()
	{
		// Unregisters the instance and ends its read loop without releasing the recorder here;
		// onPostExecute cancels it once the loop exits.
		NBRecord.instance = null;
		this.isRecording = false;
	}

	public void destroy()
	{
		LanmeTra.debug_d("record - destroy");
		NBRecord.instance.isDestroy = true;
		NBRecord.instance.cancel();
		NBRecord.instance = null;
	}

	public static NBRecord shared()
	{
		return NBRecord.instance;
	}

	synchronized public static NBRecord shared( final int SampleRate )
	{
		// Synchronized so threads calling at the same time share one instance. The rate is used
		// only when the instance is created.
		if( NBRecord.instance == null ) NBRecord.instance = new NBRecord(SampleRate);

		return NBRecord.instance;
	}
	
}
