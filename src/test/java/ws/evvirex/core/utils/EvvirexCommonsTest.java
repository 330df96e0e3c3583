/*
 * Checks that EvvirexCommons reads and writes the User shared preferences and derives the login
 * state from the stored token.
 */
package ws.evvirex.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

@RunWith(RobolectricTestRunner.class)
public class EvvirexCommonsTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final EvvirexCommons evvirex = new EvvirexCommons(context);

	@Test
	public void propertiesLiveInTheUserPreferences() {
		// A missing key reads as an empty string by default, or as the given default such as null;
		// values written straight into the User preferences are seen at once.
		assertEquals("", evvirex.getProperty("name"));
		assertNull(evvirex.getProperty("FBAccessTokenKey", null));
		context.getSharedPreferences("User", Context.MODE_PRIVATE).edit().putString("name", "Maria").commit();
		assertEquals("Maria", evvirex.getProperty("name"));
		evvirex.setPropertyInt("survey_4", 30);
		assertEquals(30, evvirex.getPropertyInt("survey_4", 0));
		evvirex.removeProperty("survey_4");
		assertEquals(-1, evvirex.getPropertyInt("survey_4", -1));
	}

	@Test
	public void loggedInMeansANonEmptyTokenIsStored() {
		// Logged in only with a non-empty token: a new instance sees the stored token through
		// isLogged, an empty string counts as logged out, and clearProperties drops the token.
		assertFalse(evvirex.checkLogged());
		context.getSharedPreferences("User", Context.MODE_PRIVATE).edit().putString("token", "0123456789abcdef0123456789abcdef").commit();
		assertTrue(evvirex.checkLogged());
		assertTrue(new EvvirexCommons(context).isLogged());
		evvirex.setProperty("token", "");
		assertFalse(evvirex.checkLogged());
		evvirex.setProperty("token", "0123456789abcdef0123456789abcdef");
		evvirex.clearProperties();
		assertFalse(evvirex.isLogged());
	}
}
