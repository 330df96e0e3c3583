/*
 * Pins down the rules behind the loyalty tab's screens: when a points or value prize is reachable,
 * how the balance nets out earning against redeeming, how the store search and the campaign filter
 * behave, and that leaving a screen before its answer arrives breaks nothing. It reuses
 * JunteJobsTest's static helpers to open the tab and tap rows by text. The class-level screen-size
 * qualifier applies to every test here.
 */
package ws.evvirex.loyalty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ws.evvirex.loyalty.JunteJobsTest.earn;
import static ws.evvirex.loyalty.JunteJobsTest.find;
import static ws.evvirex.loyalty.JunteJobsTest.junte;
import static ws.evvirex.loyalty.JunteJobsTest.names;
import static ws.evvirex.loyalty.JunteJobsTest.redeemed;
import static ws.evvirex.loyalty.JunteJobsTest.tapRow;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import ws.evvirex.core.activity.FiltroActivity;
import ws.evvirex.loyalty.activity.SplashActivity;
import ws.evvirex.loyalty.fragment.CampaignFragmentJunte;
import ws.evvirex.loyalty.fragment.PontuarFragment;

/** The rules under the Junte & Troque screens: prize reachable or missing, the balance shown, the store search. */
@Config(qualifiers = "w360dp-h800dp")
public class JunteRulesTest extends AppTest {

	@Test
	public void aPrizeIsReachableAtItsPointsAndOtherwiseShowsWhatIsMissing() throws Exception {
		// At 5 points the expresso, which costs 5, is exactly reachable, while the Cappuccino,
		// which costs 10, still lacks 5.
		earn(loggedIn(), "1", 5);
		final SplashActivity main = junte(launch());
		tapRow(main.findViewById(R.id.pontuarList), "Café Central");
		until(() -> texts(main).contains("Você tem 5 pontos"));
		View list = main.findViewById(R.id.campaignPrizeList);
		View expresso = (View) find(list, "Café expresso").getParent().getParent();
		assertEquals(View.VISIBLE, expresso.findViewById(R.id.row_points_list_button).getVisibility());
		assertEquals(View.GONE, expresso.findViewById(R.id.row_points_list_missing_layout).getVisibility());
		assertTrue(texts(list).contains("Cappuccino\nFaltam 5 pontos"));
	}

	@Test
	public void theBalanceShownIsWhatWasEarnedLessWhatWasRedeemed() throws Exception {
		JSONObject user = loggedIn();
		// 13 earned less the 10-point Cappuccino (prize 12) leaves 3, which is 2 short of the
		// 5-point expresso.
		redeemed(user, earn(user, "1", 13), 12);
		final SplashActivity main = junte(launch());
		tapRow(main.findViewById(R.id.pontuarList), "Café Central");
		until(() -> texts(main).contains("Você tem 3 pontos"));
		assertTrue(texts(main).contains("Café expresso\nFaltam 2 pontos"));
	}

	@Test
	public void theStoreSearchMatchesNameOrAddressInAnyCaseFromTwoLetters() throws Exception {
		final SplashActivity main = junte(launch());
		final ListView list = main.findViewById(R.id.pontuarList);
		EditText buscar = main.findViewById(R.id.pontuarTextBuscar);
		// Upper case still finds the store, so matching ignores case.
		buscar.setText("MODA");
		until(() -> list.getCount() == 1);
		assertEquals("Moda Jardins\n", names(list));
		buscar.setText("paulista");
		until(() -> names(list).equals("Café Central\n"));
		// A single letter does not filter at all, so all three stores come back.
		buscar.setText("a");
		until(() -> list.getCount() == 3);
	}

	@Test
	public void aValuePrizeWithinTheBalanceOffersTrocarAndTheOthersShowWhatIsMissing() throws Exception {
		earn(loggedIn(), "2", 35);
		final SplashActivity main = junte(launch());
		tapRow(main.findViewById(R.id.pontuarList), "Moda Jardins");
		// R$ 35.00 covers Boné at R$ 30.00 but is R$ 15.00 short of Camiseta's R$ 50.00.
		until(() -> texts(main).contains("R$ 35.00"));
		ListView list = main.findViewById(R.id.campaignValueList);
		View bone = (View) find(list, "Boné").getParent();
		assertEquals(View.VISIBLE, bone.findViewById(R.id.CampaignValueRowBtTrocar).getVisibility());
		assertTrue(texts(list).contains("Camiseta\nFaltam R$ 15.00"));
		// Position 0 holds Camiseta, so reusing Boné's row must reset both the text and the Trocar
		// state or the row would show stale content.
		View recycled = list.getAdapter().getView(0, bone, list); // Boné's row handed back for Camiseta
		assertTrue(texts(recycled), texts(recycled).contains("Camiseta\nFaltam R$ 15.00"));
	}

	@Test
	public void aCampaignsStoresAreListedWhateverTheLastSort() throws Exception {
		final SplashActivity main = junte(launch());
		final ListView list = main.findViewById(R.id.pontuarList);
		// The sort choice is static, so it is restored in the finally block to keep it from
		// leaking into other tests.
		FiltroActivity.setLastFilter(1); // nearest first
		try {
			for (Fragment f : main.getSupportFragmentManager().getFragments())
				if (f instanceof PontuarFragment) // as a Junte campaign's notification does
					((PontuarFragment) f).filterList(new JSONArray("[1]"));
			until(() -> names(list).equals("Café Central\nLava Rápido Sul\n"));
		} finally {
			FiltroActivity.setLastFilter(0);
		}
	}

	@Test
	public void leavingAStoreBeforeItsCampaignsArriveKeepsTheStores() throws Exception {
		final SplashActivity main = junte(launch());
		View row = find(main.findViewById(R.id.pontuarList), "Café Central");
		while (!row.hasOnClickListeners())
			row = (View) row.getParent();
		row.performClick();
		// Back is pressed before the store's campaigns load, and the stores list must still hold
		// all three.
		main.onBackPressed(); // before the campaigns arrive
		idle(500);
		assertEquals(3, ((ListView) main.findViewById(R.id.pontuarList)).getCount());
	}

	@Test
	public void aStoresCampaignPagerReloadsItsPointsListAndMayBeLeftOfflineWhileLoading() throws Exception {
		final SplashActivity main = launch();
		FragmentManager fm = main.getSupportFragmentManager();
		// The pager is added directly for store 1, without passing through the list.
		CampaignFragmentJunte pager = new CampaignFragmentJunte();
		pager.setStoreId("1");
		fm.beginTransaction().add(R.id.fragment_container, pager).commit();
		until(() -> texts(main).contains("CARTÃO FIDELIDADE CAFÉ"));
		pager.actionRefresh();
		idle(500);
		assertTrue(texts(main).contains("CARTÃO FIDELIDADE CAFÉ"));
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		pager.actionRefresh(); // fails offline
		fm.beginTransaction().remove(pager).commit();
		// The fragment is removed before the offline failure is reported; the test passes if the
		// late failure throws nothing.
		fm.executePendingTransactions(); // left before the failure is known
		idle(500);
	}

	@Test
	public void leavingTheAppBeforeTheStoresArriveIsQuiet() throws Exception {
		ActivityController<SplashActivity> main = Robolectric.buildActivity(SplashActivity.class).setup();
		idle(500);
		main.get().findViewById(R.id.btnJunteTroqueSelector).performClick();
		// The pause and resume make the newly shown tab request its stores.
		main.pause().resume(); // the tab is shown and asks for its stores
		main.pause().stop().destroy(); // the user leaves before they arrive
		// The test passes if the late answer reaching a destroyed screen throws nothing.
		idle(500); // their answer comes to a screen that is gone
	}
}
