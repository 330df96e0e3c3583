/*
 * Base for the service tests: it starts the stub server once per class, and before each test it
 * points GenericServices' static URLs and ids at the app's string resources. signup creates a user
 * whose token and clientIdHex later calls use; result unwraps the result object of any response.
 * await blocks on callback-based services by driving the Robolectric main looper, and balance
 * reads points back through the campaigns call.
 */
package ws.evvirex.core.service;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;
import ws.evvirex.loyalty.R;

/** The app's services against the stub server, with the settings the app ships. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

	/**
	 * Static counter shared across instances; combined with System.nanoTime it keeps generated
	 * emails distinct between signups.
	 */
	private static int users;
	protected final Context context = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void startServer() throws IOException {
		StubServer.start();
	}

	@Before
	public void settings() {
		// These are static fields read by every service call; resetting them before each test
		// keeps an earlier change from carrying over.
		GenericServices.API_URL = context.getString(R.string.service_url);
		GenericServices.PUSH_URL = context.getString(R.string.push_url);
		GenericServices.SURVEY_URL = context.getString(R.string.survey_url);
		GenericServices.CONTENTS_URL = context.getString(R.string.contents_url);
		GenericServices.APPLICATION_ID = context.getString(R.string.appId);
		GenericServices.SERVICE_ID = context.getString(R.string.serviceId);
	}

	protected static String newEmail() {
		return "cliente" + (++users) + "." + System.nanoTime() + "@exemplo.com.br";
	}

	/** Signs a new user up (password "segredo1") and returns result.jsonData. */
	protected JSONObject signup(String email) throws JSONException {
		return result(SignupService.signup("Maria Silva", "123.456.789-09", email, "11 98765-4321", "segredo1", context)).getJSONObject("jsonData");
	}

	protected static JSONObject result(JSONObject response) throws JSONException {
		// A null response fails with a message rather than a NullPointerException; a response
		// lacking result throws JSONException.
		assertNotNull("no answer", response);
		return response.getJSONObject("result");
	}

	/** Runs the main looper until the callback filled ref, for at most 10 s. */
	protected static <T> T await(AtomicReference<T> ref) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		// Idling lets callbacks posted to the main looper run; it checks every 10 ms until the
		// reference is set or 10000 ms have passed.
		while (ref.get() == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertNotNull("no callback", ref.get());
		return ref.get();
	}

	/** The user's free balance in a campaign, as /campaigns tells it. */
	protected static double balance(String token, int campaignId) throws JSONException {
		// Null store arguments ask for all of the user's campaigns; a campaign absent from the
		// list throws AssertionError instead of reading as 0.
		JSONArray campaigns = result(PontuarService.campaigns(token, null, null)).getJSONArray("campaigns");
		for (int i = 0; i < campaigns.length(); i++)
			if (campaigns.getJSONObject(i).getInt("id") == campaignId)
				return campaigns.getJSONObject(i).getDouble("clientFreePurchasePoints");
		throw new AssertionError("no campaign " + campaignId);
	}

	protected static File image(String name) throws IOException {
		File f = File.createTempFile(name, ".png");
		Files.write(f.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0, 1, 2, 3 });
		return f;
	}
}
