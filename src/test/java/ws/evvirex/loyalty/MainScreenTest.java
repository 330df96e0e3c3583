package ws.evvirex.loyalty;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ws.evvirex.loyalty.activity.SplashActivity;

/** The launcher, started through LoyaltyApplication, shows the Clube campaigns that the server holds. */
public class MainScreenTest extends AppTest {

	@Test
	public void launcherShowsTheServersClubeCampaigns() throws Exception {
		assertTrue(context instanceof LoyaltyApplication);
		final SplashActivity main = launch();
		until(() -> texts(main).contains("Clube do Café"));
	}
}
