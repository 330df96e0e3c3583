package ws.evvirex.loyalty;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.StubServer;
import ws.evvirex.core.service.GenericServices;
import ws.evvirex.core.service.SignupService;
import ws.evvirex.loyalty.activity.SplashActivity;

/** The app as a user meets it: the launcher against the stub server, screens read and tapped. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	private static int users;
	protected final Context context = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void startServer() throws IOException {
		StubServer.start();
	}

	/** Starts the launcher as the system does and waits for its first answers. */
	protected SplashActivity launch() throws Exception {
		SplashActivity main = Robolectric.buildActivity(SplashActivity.class).setup().get();
		idle(500);
		return main;
	}

	/** Starts the screen that from asked for last, as the system would, and returns it. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T next(Activity from) throws Exception {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started", i);
		Class<T> c = (Class<T>) Class.forName(i.getComponent().getClassName());
		ActivityController<T> ctl = Robolectric.buildActivity(c, i).setup();
		idle(300);
		return ctl.get();
	}

	/** Runs the main looper (and so the answers of AsyncTasks) for about ms milliseconds. */
	protected static void idle(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until cond holds, for at most 10 s. */
	protected static void until(Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!cond.call() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("timed out", cond.call());
	}

	/** All the texts that a view tree shows, one per line. */
	protected static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), sb);
	}

	protected static String texts(Activity a) {
		return texts(a.getWindow().getDecorView());
	}

	/** Signs a new user up on the server (password "segredo1") and keeps its data as the log-in does. */
	protected JSONObject loggedIn() throws Exception {
		GenericServices.API_URL = context.getString(R.string.service_url);
		GenericServices.APPLICATION_ID = context.getString(R.string.appId);
		GenericServices.SERVICE_ID = context.getString(R.string.serviceId);
		String email = "cliente" + (++users) + "." + System.nanoTime() + "@exemplo.com.br";
		JSONObject data = SignupService.signup("Maria Silva", "123.456.789-09", email, "11 98765-4321", "segredo1", context)
				.getJSONObject("result").getJSONObject("jsonData");
		SharedPreferences.Editor e = context.getSharedPreferences("User", Context.MODE_PRIVATE).edit();
		for (Iterator<String> k = data.keys(); k.hasNext();) {
			String key = k.next();
			e.putString(key, data.getString(key));
		}
		e.commit();
		return data;
	}
}
