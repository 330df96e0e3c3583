/*
 * Bridges the native library and Java. The native methods are calls into the library, and the
 * static ndk* methods are callbacks from it that forward to the one LanmeTra stored by the
 * constructor. The data, error and sample callbacks each hand their arguments to a new thread, so
 * the native caller returns without waiting for the Java handler.
 */
package com.lanmetra.sdk;

class NBLibInterface
{
	/**
	 * Static so the static callbacks can reach it. Each construction replaces it, and an instance
	 * must be constructed before any callback arrives.
	 */
	private static LanmeTra pCaller = null;

	NBLibInterface(LanmeTra pNearByte)
	{
		pCaller = pNearByte;
	}

	native void libInit(int iSampleRate);
	native void libReset();
	native void libSetAskTimeout(int iSeconds);
	native void libSend(byte[] pcBytes, int iLen, int iType, int iVol, int iSampleRate);
	native int  libRegisterKey(String pwsKey, int iKey,String pKey);
	native void libSoundPlayed();


	static void ndkOnReceiveData(byte[] pcBytes) {  final byte[] _data = pcBytes;
		new Thread(new Runnable() { public void run() { pCaller.OnReceiveData(_data); } }).start(); }
	static void ndkOnReceiveError(int iError, String pwsError) {  final int _error = iError; final String _message = pwsError;
		new Thread(new Runnable() { public void run() { pCaller.OnReceiveError(_error,_message); } }).start(); }

	static String ndkGetDeviceModel() { return LanmeTra.DEVICE_MODEL; }
	static String ndkGetDeviceBrand() { return LanmeTra.DEVICE_BRAND; }

	static void ndkStopRecord() { pCaller.stopRecord(); }
	static void ndkStartRecord() { pCaller.startRecord(); }

	static void setShortAndPlay(short[] pcSamples,int iVol)
	{
		final short[] _samples = pcSamples;
		final int _vol = iVol;
		new Thread(new Runnable() { public void run() { pCaller.runShort(_samples,_vol); } }).start();
	}

	static String ndkGetConfFileData() { return pCaller.getConfFileData(); }

}
