/*
 * Stand-in for the Facebook SDK's Graph API requests (com.facebook.Request): the signed-in user
 * and friends come from the session's settings (see Session), never from the network. Callbacks
 * run on the main looper, as the SDK's do; a session that is not open gets null.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}

	private final Runnable call;

	private Request(Runnable call) {
		this.call = call;
	}

	public static Request newMeRequest(final Session session, final GraphUserCallback callback) {
		return new Request(new Runnable() {
			public void run() {
				JSONObject me = session.isOpened() ? session.user : null;
				callback.onCompleted(me != null ? graphUser(me) : null, new Response());
			}
		});
	}

	public static RequestAsyncTask executeMyFriendsRequestAsync(final Session session, final GraphUserListCallback callback) {
		return new Request(new Runnable() {
			public void run() {
				List<GraphUser> friends = null;
				if (session.isOpened()) {
					friends = new ArrayList<GraphUser>();
					JSONArray list = session.user.optJSONArray("friends");
					for (int i = 0; list != null && i < list.length(); i++) friends.add(graphUser(list.optJSONObject(i)));
				}
				callback.onCompleted(friends, new Response());
			}
		}).executeAsync();
	}

	public final RequestAsyncTask executeAsync() {
		new Handler(Looper.getMainLooper()).post(call);
		return new RequestAsyncTask();
	}

	private static GraphUser graphUser(final JSONObject json) {
		return new GraphUser() {
			public Object getProperty(String name) {
				return json.isNull(name) ? null : json.opt(name);
			}

			private String text(String name) {
				Object value = getProperty(name);
				return value != null ? value.toString() : null;
			}

			public String getId() {
				return text("id");
			}

			public String getName() {
				return text("name");
			}

			public String getBirthday() {
				return text("birthday");
			}
		};
	}
}
