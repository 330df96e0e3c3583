/*
 * Stand-in for Google Play services' GCM client (com.google.android.gms.gcm.GoogleCloudMessaging):
 * there is no push network here. register gives the registration id of this app and these sender
 * ids (always the same id for the same pair), refusing the main thread as GCM does; getMessageType
 * reads a received intent as GCM does.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static GoogleCloudMessaging instance;
	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (instance == null || instance.context != app) instance = new GoogleCloudMessaging(app);
		return instance;
	}

	/** Blocking, like GCM's: throws IOException("MAIN_THREAD") on the main thread. */
	public String register(String... senderIds) throws IOException {
		if (Looper.myLooper() == Looper.getMainLooper()) throw new IOException("MAIN_THREAD");
		if (senderIds.length == 0) throw new IllegalArgumentException("No senderIds");
		for (String id : senderIds) if (TextUtils.isEmpty(id)) throw new IOException("INVALID_SENDER");
		String key = context.getPackageName() + ":" + TextUtils.join(",", senderIds);
		return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
	}

	/** null for an intent GCM did not deliver; else its message_type extra, "gcm" when absent. */
	public String getMessageType(Intent intent) {
		if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) return null;
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
