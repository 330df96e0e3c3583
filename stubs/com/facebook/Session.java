/*
 * Stand-in for the Facebook SDK 3.x sign-in service (com.facebook.Session): there is no Facebook
 * here. The user that signs in comes from the run's or the test's settings, in the system property
 * "facebook.user" (Session.USER_PROPERTY), which holds the user as JSON:
 *   {"id": "...", "name": "...", "email": "...", "birthday": "MM/dd/yyyy",
 *    "friends": [{"id": "...", "name": "...", "birthday": "MM/dd/yyyy"}, ...]}
 * A run passes it with -Dfacebook.user=..., a test with System.setProperty before the login.
 * With the property unset, opening ends as a login the user cancelled
 * (FacebookOperationCanceledException); a JSON {"error": "message"}, or JSON that does not parse,
 * ends as a refused authorization (FacebookAuthorizationException). openForRead calls back on the
 * main looper, as the SDK does: first OPENING, then OPENED or CLOSED_LOGIN_FAILED. The access
 * token is a fresh random one for each login.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Session {

	public static final String USER_PROPERTY = "facebook.user";

	private static Session activeSession;
	private SessionState state = SessionState.CREATED;
	private String accessToken;
	JSONObject user;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public final void openForRead(OpenRequest openRequest) {
		state = SessionState.OPENING;
		change(openRequest.callback, SessionState.OPENING, null, null);
		String setting = System.getProperty(USER_PROPERTY);
		JSONObject signedIn = null;
		Exception exception = new FacebookOperationCanceledException("User canceled log in.");
		if (setting != null) {
			try {
				JSONObject json = new JSONObject(setting);
				if (json.has("error")) exception = new FacebookAuthorizationException(json.getString("error"));
				else {
					signedIn = json;
					exception = null;
				}
			} catch (JSONException e) {
				exception = new FacebookAuthorizationException(e.getMessage());
			}
		}
		change(openRequest.callback, signedIn != null ? SessionState.OPENED : SessionState.CLOSED_LOGIN_FAILED, signedIn, exception);
	}

	private void change(final StatusCallback callback, final SessionState next, final JSONObject signedIn, final Exception exception) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				state = next;
				user = signedIn;
				accessToken = signedIn != null ? UUID.randomUUID().toString() : null;
				if (callback != null) callback.call(Session.this, next, exception);
			}
		});
	}

	/** The login needs no activity here, so no result is the session's. */
	public final boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public final boolean isOpened() {
		return state.isOpened();
	}

	public final SessionState getState() {
		return state;
	}

	public final String getAccessToken() {
		return accessToken;
	}

	public final void closeAndClearTokenInformation() {
		state = SessionState.CLOSED;
		accessToken = null;
		user = null;
	}

	public static final class Builder {

		public Builder(Context context) {
		}

		public Builder setApplicationId(String applicationId) {
			return this;
		}

		public Session build() {
			return new Session();
		}
	}

	public static final class OpenRequest {

		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}

		public OpenRequest setCallback(StatusCallback statusCallback) {
			callback = statusCallback;
			return this;
		}
	}
}
