/*
 * Stand-in for the sound SDK's native library (the codec behind com.lanmetra.sdk), which can't be
 * had here. It is a plain JNI library built by the Maven build with gcc for the host JVM.
 *
 * Send: libSend turns the bytes into 16-bit PCM with a simple two-tone code and hands the samples
 * back through NBLibInterface.setShortAndPlay. A frame is LEAD silent samples, then the bytes
 * 0xA5, length high, length low and the payload, each bit MSB first as BIT samples of a square
 * wave: period 8 samples for 1, period 16 for 0.
 * Receive: NBRecord.setShort buffers the microphone samples and NBDetect.detect decodes the same
 * code, handing each whole frame to NBLibInterface.ndkOnReceiveData.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define LEAD 64
#define BIT 32
#define AMP 12000
#define SYNC 0xA5
#define BUF (1 << 18)

static int sampleRate = 8000;
static volatile int sending = 0;
static short buf[BUF];
static int used = 0;
/* buf and used are shared by the record thread (setShort, detect) and libReset, called on destroy. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void putByte(short *s, int b)
{
	for (int k = 7; k >= 0; k--, s += BIT) {
		int half = ((b >> k) & 1) ? 4 : 8;
		for (int j = 0; j < BIT; j++) s[j] = ((j / half) % 2) ? -AMP : AMP;
	}
}

JNIEXPORT void JNICALL Java_com_lanmetra_sdk_NBLibInterface_libInit(JNIEnv *env, jobject self, jint rate)
{
	if (rate > 0) sampleRate = rate;
}

JNIEXPORT void JNICALL Java_com_lanmetra_sdk_NBLibInterface_libReset(JNIEnv *env, jobject self)
{
	sending = 0;
	pthread_mutex_lock(&lock);
	used = 0;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_lanmetra_sdk_NBLibInterface_libSetAskTimeout(JNIEnv *env, jobject self, jint seconds)
{
}

/* The SDK's licence key: this stand-in can check none, so it refuses every key. */
JNIEXPORT jint JNICALL Java_com_lanmetra_sdk_NBLibInterface_libRegisterKey(JNIEnv *env, jobject self, jstring wsKey, jint key, jstring pKey)
{
	return -1;
}

JNIEXPORT void JNICALL Java_com_lanmetra_sdk_NBLibInterface_libSoundPlayed(JNIEnv *env, jobject self)
{
	sending = 0;
}

JNIEXPORT void JNICALL Java_com_lanmetra_sdk_NBLibInterface_libSend(JNIEnv *env, jobject self, jbyteArray bytes, jint len, jint type, jint vol, jint rate)
{
	if (len < 0 || len > 0xFFFF || len > (*env)->GetArrayLength(env, bytes)) return;
	if (rate > 0) sampleRate = rate;
	int n = LEAD + (3 + len) * 8 * BIT;
	short *s = calloc(n, sizeof(short));
	jbyte *b = (*env)->GetByteArrayElements(env, bytes, NULL);
	short *p = s + LEAD;
	putByte(p, SYNC); p += 8 * BIT;
	putByte(p, (len >> 8) & 0xFF); p += 8 * BIT;
	putByte(p, len & 0xFF); p += 8 * BIT;
	for (int i = 0; i < len; i++, p += 8 * BIT) putByte(p, b[i] & 0xFF);
	(*env)->ReleaseByteArrayElements(env, bytes, b, JNI_ABORT);

	jshortArray out = (*env)->NewShortArray(env, n);
	(*env)->SetShortArrayRegion(env, out, 0, n, s);
	free(s);
	sending = 1;
	jclass c = (*env)->GetObjectClass(env, self);
	jmethodID m = (*env)->GetStaticMethodID(env, c, "setShortAndPlay", "([SI)V");
	if (m) (*env)->CallStaticVoidMethod(env, c, m, out, vol);
}

JNIEXPORT void JNICALL Java_com_lanmetra_sdk_NBRecord_setShort(JNIEnv *env, jobject self, jshortArray pcm, jint len, jint channels)
{
	if (len > (*env)->GetArrayLength(env, pcm)) len = (*env)->GetArrayLength(env, pcm);
	if (len <= 0) return;
	if (len > BUF) len = BUF;
	pthread_mutex_lock(&lock);
	if (used + len > BUF) {
		int drop = used + len - BUF;
		memmove(buf, buf + drop, (used - drop) * sizeof(short));
		used -= drop;
	}
	(*env)->GetShortArrayRegion(env, pcm, 0, len, buf + used);
	used += len;
	pthread_mutex_unlock(&lock);
}

/* The byte whose bits start at sample at, or -1 when the samples are not all there. */
static int getByte(int at)
{
	if (at + 8 * BIT > used) return -1;
	int b = 0;
	for (int k = 0; k < 8; k++) {
		int changes = 0;
		short *s = buf + at + k * BIT;
		for (int j = 1; j < BIT; j++) changes += (s[j] >= 0) != (s[j - 1] >= 0);
		b = (b << 1) | (changes >= 5);
	}
	return b;
}

JNIEXPORT void JNICALL Java_com_lanmetra_sdk_NBDetect_detect(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	for (;;) {
		int start = 0;
		while (start < used && abs(buf[start]) < AMP / 2) start++;
		if (start > 0) {
			memmove(buf, buf + start, (used - start) * sizeof(short));
			used -= start;
		}
		int sync = getByte(0), hi = getByte(8 * BIT), lo = getByte(16 * BIT);
		if (sync < 0 || hi < 0 || lo < 0) break;
		int len = (hi << 8) | lo, end = (3 + len) * 8 * BIT;
		if (sync != SYNC) end = 1;
		else if (end > used) break;
		else {
			jbyteArray data = (*env)->NewByteArray(env, len);
			for (int i = 0; i < len; i++) {
				jbyte v = (jbyte) getByte((3 + i) * 8 * BIT);
				(*env)->SetByteArrayRegion(env, data, i, 1, &v);
			}
			jclass c = (*env)->FindClass(env, "com/lanmetra/sdk/NBLibInterface");
			jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "ndkOnReceiveData", "([B)V") : NULL;
			if (m) (*env)->CallStaticVoidMethod(env, c, m, data);
			if ((*env)->ExceptionCheck(env)) break;
		}
		memmove(buf, buf + end, (used - end) * sizeof(short));
		used -= end;
	}
	pthread_mutex_unlock(&lock);
}
