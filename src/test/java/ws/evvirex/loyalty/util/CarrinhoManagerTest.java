/*
 * Checks that two clones of one campaign package become separate cart lines: both count under
 * package id 7, removing one leaves the other itself in the cart, and its 19.9 price survives a
 * save and reload.
 */
package ws.evvirex.loyalty.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ws.evvirex.loyalty.model.CampaignClube;
import ws.evvirex.loyalty.model.Package;

@RunWith(RobolectricTestRunner.class)
public class CarrinhoManagerTest {

	@Test
	public void eachAddedCloneIsAnOwnCartLine() throws Exception {
		CampaignClube campaign = new CampaignClube(new JSONObject(
				"{\"id\":4,\"typeId\":2,\"packages\":[{\"id\":7,\"name\":\"Combo\",\"currencyValue\":19.9}]}"));
		Package offered = campaign.getPackages().get(0);
		CarrinhoManager cart = CarrinhoManager.getSharedInstance(RuntimeEnvironment.getApplication());
		// The cart is a shared instance, so it is emptied first to keep earlier tests' lines out
		// of the counts.
		cart.removeAllFromCart();

		Package first = offered.clone();
		Package second = offered.clone();
		cart.addToCart(first);
		cart.addToCart(second);
		assertNotSame(offered, first);
		assertEquals(Collections.singletonMap(7, 2), cart.getPackagesQtdMap());

		// Both lines share id 7, yet removing second leaves first by identity.
		cart.removeFromCart(second);
		assertEquals(1, cart.getCartList().size());
		assertSame(first, cart.getCartList().get(0));
		assertEquals(Collections.singletonMap(7, 1), cart.getPackagesQtdMap());
		cart.saveCarrinhoToFile();
		cart.loadCarrinhoFromFile();
		assertEquals(19.9, cart.getCartList().get(0).getCurrencyValue(), 0.001);
	}
}
