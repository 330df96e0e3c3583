/*
 * Launches the main screen and checks its header buttons and side menu: with nobody signed in,
 * each menu item and the redeem button ask for log-in with request code 455, and once signed in
 * each opens its own screen. MENU and the screens array are matched by index, so their orders must
 * stay aligned. Menu items only react once the menu has been opened.
 */
package ws.evvirex.loyalty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import ws.evvirex.core.activity.DeslogarActivity;
import ws.evvirex.core.activity.LoginActivity;
import ws.evvirex.loyalty.activity.ExtratoActivity;
import ws.evvirex.loyalty.activity.LojasActivity;
import ws.evvirex.loyalty.activity.PerfilActivity;
import ws.evvirex.loyalty.activity.ResgateActivity;
import ws.evvirex.loyalty.activity.SocialGiftStartActivity;
import ws.evvirex.loyalty.activity.SplashActivity;

/** The launcher, started through LoyaltyApplication; jobs 36-37 and the side menu and header buttons. */
public class MainScreenTest extends AppTest {

	/**
	 * The menu items in the same order as the screens they should open in
	 * loggedInEachMenuItemAndRedeemOpenTheirScreens.
	 */
	private static final int[] MENU = { R.id.relativeLayoutExtratoSelector, R.id.relativeLayoutPerfilSelector,
			R.id.relativeLayoutLojasSelector, R.id.relativeLayoutPresentearSelector, R.id.relativeLayoutDeslogarSelector };

	@Test
	public void launcherShowsTheServersClubeCampaigns() throws Exception {
		// The test context must be the app's own Application class, so its start-up runs before
		// launch.
		assertTrue(context instanceof LoyaltyApplication);
		final SplashActivity main = launch();
		until(() -> texts(main).contains("Clube do Café"));
	}

	@Test
	public void job36_37_shareAndTheDeliverySiteSendTheirIntents() throws Exception {
		SplashActivity main = launch();
		main.findViewById(R.id.btCompartilhar).performClick();
		Intent share = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Baixe o app e participe!", share.getStringExtra(Intent.EXTRA_TEXT));

		main.findViewById(R.id.relativeLayoutDeliverySelector).performClick();
		// With the menu closed, the delivery item is ignored and starts nothing.
		assertNull("menu closed: no effect", shadowOf(main).getNextStartedActivity());
		main.findViewById(R.id.btnMenuPrincipal).performClick();
		main.findViewById(R.id.relativeLayoutDeliverySelector).performClick();
		Intent site = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("http://127.0.0.1:8089/delivery", site.getDataString());
	}

	@Test
	public void menuItemsAndRedeemAskForLogInFirst() throws Exception {
		SplashActivity main = launch();
		main.findViewById(R.id.bt_carrinho).performClick();
		// The cart button only toasts that the cart is empty and starts no screen.
		assertEquals("Seu carrinho está vazio!", ShadowToast.getTextOfLatestToast());
		main.findViewById(R.id.relativeLayoutExtratoSelector).performClick();
		assertNull("menu closed: no effect", shadowOf(main).getNextStartedActivity());
		main.findViewById(R.id.btnMenuPrincipal).performClick();
		for (int item : MENU) {
			main.findViewById(item).performClick();
			// Each item is consumed as it is checked, so the next item's start record is read
			// fresh.
			ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
			assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
			assertEquals(455, login.requestCode);
		}
		main.findViewById(R.id.btnResgateProdutos).performClick();
		// Redeem also asks for log-in with the same request code as the menu items.
		assertEquals(455, shadowOf(main).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void loggedInEachMenuItemAndRedeemOpenTheirScreens() throws Exception {
		loggedIn();
		SplashActivity main = launch();
		main.findViewById(R.id.btnMenuPrincipal).performClick();
		Class<?>[] screens = { ExtratoActivity.class, PerfilActivity.class, LojasActivity.class, SocialGiftStartActivity.class,
				DeslogarActivity.class };
		for (int i = 0; i < MENU.length; i++) {
			main.findViewById(MENU[i]).performClick();
			Activity screen = next(main);
			// MENU[i] must open screens[i].
			assertEquals(screens[i], screen.getClass());
		}
		main.findViewById(R.id.btnResgateProdutos).performClick();
		assertEquals(ResgateActivity.class, next(main).getClass());
	}
}
