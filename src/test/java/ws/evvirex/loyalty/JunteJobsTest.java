/*
 * Drives the loyalty tab end to end through Robolectric and checks each screen against the
 * server's answers for three stores. The static helpers open the tab, find and tap rows by their
 * text, and read store names and map pins; JunteRulesTest reuses several of them. The server-side
 * helpers earn(), redeemed() and balance() act as the store's device with the signed-in user's
 * token, so each test can set a balance before launching and check it afterwards. A screen opened
 * for a result is built with forResult() and must later be handed back with back(), in that order.
 */
package ws.evvirex.loyalty;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import ws.evvirex.core.activity.EncodeActivity;
import ws.evvirex.core.model.Store;
import ws.evvirex.core.service.GenericServices;
import ws.evvirex.core.service.PontuarService;
import ws.evvirex.core.utils.Http;
import ws.evvirex.loyalty.activity.FilterCategoryActivity;
import ws.evvirex.loyalty.activity.SplashActivity;
import ws.evvirex.loyalty.fragment.CampaignPointsListFragment;
import ws.evvirex.loyalty.fragment.PontuarFragment;

/** Jobs 16-23: the Junte & Troque tab, its stores, campaigns, earning, redeeming, statement and the stores menu. */
public class JunteJobsTest extends AppTest {

	/** Opens the Junte tab and waits for the server's stores. */
	static SplashActivity junte(final SplashActivity main) throws Exception {
		// The tab loads its stores asynchronously, so this waits until the list holds all three
		// stores instead of reading it right after the click.
		main.findViewById(R.id.btnJunteTroqueSelector).performClick();
		idle(300);
		until(() -> ((ListView) main.findViewById(R.id.pontuarList)).getCount() == 3);
		return main;
	}

	/**
	 * Joins the name of each row's Store with a newline after each one, so a three-store list
	 * reads "A\nB\nC\n"; every item must be a Store or the cast throws.
	 */
	static String names(ListView l) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < l.getCount(); i++)
			sb.append(((Store) l.getItemAtPosition(i)).getName()).append('\n');
		return sb.toString();
	}

	/** The view under root showing text, or null. */
	static View find(View root, String text) {
		// Only exact text equality matches, so a row whose text merely contains the string is not
		// found.
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text))
			return root;
		// Searches depth first in child order and returns the first match, so when two rows show
		// the same text the one higher in the tree wins.
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = find(((ViewGroup) root).getChildAt(i), text);
				if (v != null)
					return v;
			}
		return null;
	}

	/** Taps the store row (or prize row) showing text. */
	static void tapRow(View list, String text) throws Exception {
		View v = find(list, text);
		assertNotNull(text, v);
		// The matched text view is usually nested inside the row layout, so this climbs the
		// parents until it reaches the view that has the click listener; some ancestor must have
		// one.
		while (!v.hasOnClickListeners())
			v = (View) v.getParent();
		v.performClick();
		idle(300);
	}

	/** Earns points at a store as the store's device would, for the user signed in. */
	static String earn(JSONObject user, String storeId, double points) throws Exception {
		// The campaigns call for this store returns the user's clientIdHex, which the store's
		// earning call needs; it is returned so that a later redeemed() or fakePontuar() can use
		// the same id.
		String hex = PontuarService.campaigns(user.getString("token"), storeId, "1").getJSONObject("result").getString("clientIdHex");
		assertEquals(1, PontuarService.fakePontuar(storeId, hex, points).getJSONObject("result").getInt("status"));
		return hex;
	}

	/** Redeems one prize at store 1 as the store would: the code the app shows, then the store's call. */
	static void redeemed(JSONObject user, String hex, int prizeId) throws Exception {
		// The token must be at least 22 characters long, because the code takes the character
		// pairs at indices 0-1, 8-9, 14-15 and 20-21 and then appends the hex id, the prize id and
		// "-1-loyalty".
		String t = user.getString("token");
		new Http(GenericServices.APPLICATION_ID, GenericServices.SERVICE_ID).doPost(GenericServices.API_URL + "/exchange/code", "code="
				+ t.substring(0, 2) + t.substring(8, 10) + t.substring(14, 16) + t.substring(20, 22) + hex + "-" + prizeId + "-1-loyalty",
				Http.CHARSET, t);
		// The code is posted first, and then the store's redeem call must report status 1.
		assertEquals(1, PontuarService.fakeTrocar("1", hex).getJSONObject("result").getInt("status"));
	}

	/**
	 * Reads clientFreePurchasePoints from the first campaign only, so a store with several
	 * campaigns reports just that one.
	 */
	static double balance(JSONObject user, String storeId) throws Exception {
		return PontuarService.campaigns(user.getString("token"), storeId, "1").getJSONObject("result").getJSONArray("campaigns")
				.getJSONObject(0).getDouble("clientFreePurchasePoints");
	}

	static GoogleMap map(FragmentActivity a, int id) {
		// On the tab, the map lives inside PontuarFragment's child fragments, so the first
		// PontuarFragment found is used; other screens hold the map fragment directly, which is
		// why the activity's own manager is the fallback.
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (f instanceof PontuarFragment)
				return ((SupportMapFragment) f.getChildFragmentManager().findFragmentById(id)).getMap();
		return ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(id)).getMap();
	}

	/** Starts the screen that from asked for with a result (back() hands its result to from). */
	protected <T extends Activity> T forResult(Activity from) throws Exception {
		// Only peeks at the pending start, leaving the record in place so that back() can consume
		// it later and deliver the result to the same request.
		Intent i = shadowOf(from).peekNextStartedActivityForResult().intent;
		@SuppressWarnings("unchecked")
		Class<T> c = (Class<T>) Class.forName(i.getComponent().getClassName());
		// setup() drives the activity through create, start and resume with the very intent the
		// app sent, so its extras reach it as they would on a device.
		T a = Robolectric.buildActivity(c, i).setup().get();
		idle(300);
		return a;
	}

	static void back(Activity from, Activity done) throws Exception {
		ShadowActivity s = shadowOf(done);
		// Consumes the start record left by forResult() and replays it with the result code and
		// intent that done set, as the system would when done finishes.
		ShadowActivity.IntentForResult r = shadowOf(from).getNextStartedActivityForResult();
		shadowOf(from).receiveResult(r.intent, s.getResultCode(), s.getResultIntent());
		idle(500);
	}

	@Test
	public void job16_junteTabListsStoresNearestFirstSearchesAndShowsTheMap() throws Exception {
		final SplashActivity main = junte(launch());
		final ListView list = main.findViewById(R.id.pontuarList);
		// Expected nearest first: Café Central, then Moda Jardins, then Lava Rápido Sul.
		assertEquals("Café Central\nModa Jardins\nLava Rápido Sul\n", names(list));
		((EditText) main.findViewById(R.id.pontuarTextBuscar)).setText("ibirapuera");
		until(() -> list.getCount() == 1);
		assertEquals("Lava Rápido Sul\n", names(list));
		((EditText) main.findViewById(R.id.pontuarTextBuscar)).setText("padaria");
		until(() -> main.findViewById(R.id.pontuarImgNoResults).getVisibility() == View.VISIBLE);
		// Tapping the no-results image brings back the full list of three.
		main.findViewById(R.id.pontuarImgNoResults).performClick();
		until(() -> list.getCount() == 3);
		main.findViewById(R.id.btMapaPontuar).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.pontuarMap).getVisibility());
		assertEquals(3, map(main, R.id.pontuarMap).getMarkers().size());
	}

	@Test
	public void job17_categoryFilterKeepsEachStoreOfTheChosenCategoriesOnceInListAndMap() throws Exception {
		final SplashActivity main = junte(launch());
		main.findViewById(R.id.pontuarLayoutBtFiltrar).performClick();
		final Activity filter = forResult(main);
		// The filter screen loads its categories asynchronously, so this waits for the last
		// expected one before tapping any rows.
		until(() -> find(filter.findViewById(R.id.categoryList), "Serviços") != null);
		tapRow(filter.findViewById(R.id.categoryList), "Alimentação");
		tapRow(filter.findViewById(R.id.categoryList), "Serviços");
		filter.findViewById(R.id.filterApply).performClick();
		// Apply only sets the result; back() carries it into the main screen, which must then drop
		// Moda Jardins from both the list and the pins.
		back(main, filter);
		assertEquals("Café Central\nLava Rápido Sul\n", names((ListView) main.findViewById(R.id.pontuarList)));
		main.findViewById(R.id.btMapaPontuar).performClick();
		StringBuilder pins = new StringBuilder();
		for (Marker m : map(main, R.id.pontuarMap).getMarkers())
			pins.append(m.getTitle()).append('\n');
		assertEquals("Café Central\nLava Rápido Sul\n", pins.toString());
		// a search that no store of those categories matches lists none
		((EditText) main.findViewById(R.id.pontuarTextBuscar)).setText("padaria");
		until(() -> ((ListView) main.findViewById(R.id.pontuarList)).getCount() == 0);
	}

	@Test
	public void job17_filterClearedBeforeItsCategoriesArriveStillListsThem() throws Exception {
		final SplashActivity main = junte(launch());
		main.findViewById(R.id.pontuarLayoutBtFiltrar).performClick();
		List<Runnable> held = new ArrayList<>();
		// Start-ups of the filter screen's AsyncTask are collected here instead of run, so Limpar
		// is tapped while the categories are still pending.
		ShadowPausedAsyncTask.overrideExecutor(held::add); // its categories arrive only after the tap
		final Activity filter;
		try {
			filter = Robolectric.buildActivity(FilterCategoryActivity.class, shadowOf(main).peekNextStartedActivityForResult().intent)
					.setup().get();
			filter.findViewById(R.id.filterLimpar).performClick();
		} finally {
			// Restores the normal executor even if setup throws, so that later tests are not left
			// with held tasks.
			ShadowPausedAsyncTask.reset();
		}
		// Runs the held loads only after the clear, so the list must still fill in when the answer
		// comes late.
		for (Runnable r : held)
			r.run();
		until(() -> find(filter.findViewById(R.id.categoryList), "Serviços") != null);
	}

	@Test
	public void job18_mapCardShowsTheStoreAndTheRouteThenItsCampaignsAndDetails() throws Exception {
		loggedIn();
		final SplashActivity main = junte(launch());
		main.findViewById(R.id.btMapaPontuar).performClick();
		GoogleMap m = map(main, R.id.pontuarMap);
		// Marker 0 is Café Central, the nearest store, matching the first row of the list.
		m.clickMarker(m.getMarkers().get(0));
		idle(300);
		String shown = texts(main);
		assertTrue(shown, shown.contains("Café Central\nAv. Paulista 1000 - SP\n2.5 km"));
		main.findViewById(R.id.fragMapaDetBtRota).performClick();
		Intent route = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, route.getAction());
		// The route intent ends in the store's latitude and longitude with six decimals each.
		assertTrue(route.getDataString(), route.getDataString().endsWith("&daddr=-23.564000,-46.652500"));
		View card = main.findViewById(R.id.fragMapaDetTxtTitle);
		// The title sits inside the card, so the walk climbs to the clickable ancestor just as
		// tapRow() does.
		while (!card.hasOnClickListeners())
			card = (View) card.getParent();
		card.performClick();
		until(() -> texts(main).contains("CARTÃO FIDELIDADE CAFÉ"));
		main.findViewById(R.id.campaignTxtStoreInfo).performClick();
		idle(300);
		// The store info adds the category and the phone below the name, the address and the
		// distance.
		assertTrue(texts(main).contains("Café Central\nAv. Paulista 1000 - SP\n2.5 km\nCafés e lanches\n1133334444"));
	}

	@Test
	@Config(qualifiers = "w360dp-h800dp")
	public void job19_storeCampaignsShowTheBalanceAsAListAndAsValueAndThePrize() throws Exception {
		JSONObject user = loggedIn();
		// Store 1 counts points and store 2 counts value, so the test can check both kinds of
		// page.
		earn(user, "1", 7);
		earn(user, "2", 20);
		final SplashActivity main = junte(launch());
		tapRow(main.findViewById(R.id.pontuarList), "Café Central");
		until(() -> texts(main).contains("Você tem 7 pontos"));
		// With 7 points, "Faltam 3 pontos" means the Cappuccino costs 10.
		assertTrue(texts(main).contains("Cappuccino\nFaltam 3 pontos"));
		tapRow(main.findViewById(R.id.campaignPrizeList), "Café expresso");
		Activity prize = forResult(main);
		assertTrue(texts(prize).contains("Café expresso"));
		prize.findViewById(R.id.premioDescBtFechar).performClick();
		assertTrue(prize.isFinishing());
		// After Back, no CampaignPointsListFragment may remain, or the next store would open on
		// top of the stale pages.
		main.onBackPressed();
		idle(300);
		for (Fragment f : main.getSupportFragmentManager().getFragments()) // the store's pages left with it
			assertFalse(String.valueOf(f), f instanceof CampaignPointsListFragment);
		tapRow(main.findViewById(R.id.pontuarList), "Moda Jardins");
		// With R$ 20.00, Boné lacks R$ 10.00, so it costs R$ 30.00.
		until(() -> texts(main).contains("Boné\nFaltam R$ 10.00"));
		assertTrue(texts(main).contains("R$ 20.00"));
	}

	@Test
	@Config(qualifiers = "mcc999")
	public void job19_stampCardShowsTheStamps() throws Exception {
		JSONObject user = loggedIn();
		earn(user, "1", 7);
		final SplashActivity main = junte(launch());
		tapRow(main.findViewById(R.id.pontuarList), "Café Central");
		until(() -> texts(main).contains("VOCÊ TEM 7 SELOS"));
	}

	@Test
	public void job20_pontuarEarnsAPointAndTheCampaignShowsTheNewBalance() throws Exception {
		JSONObject user = loggedIn();
		earn(user, "1", 4);
		final SplashActivity main = junte(launch());
		tapRow(main.findViewById(R.id.pontuarList), "Café Central");
		until(() -> texts(main).contains("Você tem 4 pontos"));
		main.findViewById(R.id.campaignPointsBtPontuar).performClick();
		final EncodeActivity encode = forResult(main);
		// This screen finishes by itself once the code has been sent, with no store device
		// involved.
		until(encode::isFinishing);
		assertTrue(texts(encode), texts(encode).startsWith("Fechar\nPontuar\nEnviando o código para a loja\n"));
		assertEquals("Pontos creditados", ShadowToast.getTextOfLatestToast());
		// The server now holds 4 + 1 = 5, and the page shows it only after back() returns the
		// result.
		assertEquals(5, balance(user, "1"), 0);
		back(main, encode);
		until(() -> texts(main).contains("Você tem 5 pontos"));
	}

	@Test
	public void job20_pontuarOnAValuePageEarnsAtItsStore() throws Exception {
		JSONObject user = loggedIn();
		earn(user, "2", 20);
		final SplashActivity main = junte(launch());
		tapRow(main.findViewById(R.id.pontuarList), "Moda Jardins");
		until(() -> texts(main).contains("R$ 20.00"));
		main.findViewById(R.id.campaignValueBtValidacao).performClick();
		final EncodeActivity encode = forResult(main);
		until(encode::isFinishing);
		// The value page earns at its own store, so store 2 goes from 20 to 21.
		assertEquals(21, balance(user, "2"), 0);
		back(main, encode);
		until(() -> texts(main).contains("R$ 21.00"));
	}

	/** The music volume, set low so that the sound SDK is seen raising it while it plays a code. */
	private AudioManager lowVolume() {
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Flag 0 sets the volume without showing any volume UI; 3 is below the maximum, so a later
		// rise to the maximum can be observed.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		return audio;
	}

	@Test
	@Config(qualifiers = "mcc999")
	public void job20_withAStoreDevicePontuarPlaysTheCodeUntilTheStoreConfirms() throws Exception {
		JSONObject user = loggedIn();
		String hex = earn(user, "1", 4);
		final SplashActivity main = junte(launch());
		tapRow(main.findViewById(R.id.pontuarList), "Café Central");
		until(() -> texts(main).contains("VOCÊ TEM 4 SELOS"));
		final AudioManager audio = lowVolume();
		main.findViewById(R.id.campaignPointsBtPontuar).performClick();
		final EncodeActivity encode = forResult(main);
		// The store id travels as a string extra, and here it must be store 1's.
		assertEquals("1", encode.getIntent().getStringExtra("storeId"));
		// the sound SDK raises the music volume while it plays the code
		until(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		// Nothing is credited while the code is only playing: the balance stays at 4 until the
		// store reports.
		assertEquals(4, balance(user, "1"), 0);
		PontuarService.fakePontuar("1", hex, 1); // the store heard it
		context.sendBroadcast(new Intent("finishEncodeReceiver")); // its push, with the app in front
		// The broadcast alone is what closes the screen here; the page shows 5 stamps only after
		// back().
		until(encode::isFinishing);
		back(main, encode);
		until(() -> texts(main).contains("VOCÊ TEM 5 SELOS"));
	}

	/** Opens the redeem screen with the user's prizes. */
	private Activity resgate(SplashActivity main) throws Exception {
		main.findViewById(R.id.btnResgateProdutos).performClick();
		final Activity r = forResult(main);
		// Waits for a prize the server lists, because the redeem screen loads its prizes
		// asynchronously.
		until(() -> texts(r).contains("Café expresso"));
		return r;
	}

	@Test
	public void job21_redeemOpenedOfflineSaysThereIsNoInternet() throws Exception {
		loggedIn();
		final SplashActivity main = launch();
		main.findViewById(R.id.btnResgateProdutos).performClick();
		// The network is cut after the tap but before forResult() builds the screen, so the
		// screen's own load is the one that finds itself offline.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Activity r = forResult(main);
		assertEquals(context.getString(R.string.evvirexToastInternet), ShadowToast.getTextOfLatestToast());
		// No loading dialog may stay open after the failure.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.VISIBLE, r.findViewById(R.id.activity_resgate_noresult).getVisibility());
	}

	@Test
	public void job21_redeemByNumericCodeShowsTheServersNumberAndGuardsTheChoice() throws Exception {
		JSONObject user = loggedIn();
		String hex = earn(user, "1", 7);
		final SplashActivity main = launch();
		final Activity r = resgate(main);
		r.findViewById(R.id.bt_efetuarresgate).performClick();
		assertEquals("Você deve escolher ao menos um item antes de resgatar.", ShadowToast.getTextOfLatestToast());
		// The prize text sits two levels below the row that holds the plus button.
		View mais = ((View) find(r.findViewById(R.id.listViewResgate), "Café expresso").getParent().getParent())
				.findViewById(R.id.junteRowResgatarBtMais);
		mais.performClick();
		// With 7 points and the expresso at 5, the second tap is refused with the max-items toast,
		// so only one expresso is chosen.
		mais.performClick();
		assertEquals("Número máximo de itens atingido", ShadowToast.getTextOfLatestToast());
		r.findViewById(R.id.bt_efetuarresgate).performClick();
		final Activity code = forResult(r);
		// Waits until the server's number arrives and shows as exactly eight digits.
		until(() -> ((TextView) code.findViewById(R.id.textViewCodigoNumerico)).getText().toString().matches("\\d{8}"));
		// the store types the number in: the server redeems the prize chosen
		assertEquals(1, PontuarService.fakeTrocar("1", hex).getJSONObject("result").getInt("status"));
		// Redeeming one expresso leaves 7 - 5 = 2.
		assertEquals(2, balance(user, "1"), 0);
	}

	@Test
	@Config(qualifiers = "mcc999")
	public void job21_redeemBySoundPlaysTheChosenPrizeUntilTheStoreConfirms() throws Exception {
		JSONObject user = loggedIn();
		String hex = earn(user, "1", 12);
		final SplashActivity main = launch();
		final Activity r = resgate(main);
		((View) find(r.findViewById(R.id.listViewResgate), "Cappuccino").getParent().getParent())
				.findViewById(R.id.junteRowResgatarBtMais).performClick();
		final AudioManager audio = lowVolume();
		r.findViewById(R.id.bt_efetuarresgate).performClick();
		final EncodeActivity encode = forResult(r);
		// The chosen prize's id is passed as a one-element string array.
		assertArrayEquals(new String[] { "12" }, encode.getIntent().getStringArrayExtra("prizeId"));
		assertTrue(texts(encode), texts(encode).startsWith("Fechar\nResgate\nAproxime o celular do caixa: o código vai por som\n"));
		until(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		// Playing the code changes nothing on the server: all 12 points remain until the store
		// redeems.
		assertEquals(12, balance(user, "1"), 0);
		redeemed(user, hex, 12); // the store heard it
		context.sendBroadcast(new Intent("finishEncodeReceiver")); // its push, with the app in front
		until(encode::isFinishing);
		// Prize 12 is the Cappuccino at 10 points, so 12 - 10 = 2 remain.
		assertEquals(2, balance(user, "1"), 0);
	}

	@Test
	public void job22_statementListsEarningAndRedeemingForEachPeriod() throws Exception {
		JSONObject user = loggedIn();
		String hex = earn(user, "1", 7);
		// One earning and one redeem give each period something of both kinds to list.
		redeemed(user, hex, 11);
		final SplashActivity main = launch();
		main.findViewById(R.id.btnMenuPrincipal).performClick();
		main.findViewById(R.id.relativeLayoutExtratoSelector).performClick();
		final Activity extrato = forResult(main);
		for (int bt : new int[] { R.id.extratoBtHoje, R.id.extratoBtSemana, R.id.extratoBt1Mes, R.id.extratoBt3Meses }) {
			extrato.findViewById(bt).performClick();
			// Each period button loads with a dialog, so the check waits for that dialog to close
			// before reading the rows.
			until(() -> !ShadowDialog.getLatestDialog().isShowing());
			assertTrue(texts(extrato).contains("Acúmulo") && texts(extrato).contains("Resgate"));
		}
	}

	@Test
	public void job23_storesMenuShowsListAndMap() throws Exception {
		loggedIn();
		final SplashActivity main = launch();
		main.findViewById(R.id.btnMenuPrincipal).performClick();
		main.findViewById(R.id.relativeLayoutLojasSelector).performClick();
		final FragmentActivity lojas = forResult(main);
		// The stores screen is reached from the side menu and lists the same three stores, nearest
		// first, as the tab does.
		until(() -> ((ListView) lojas.findViewById(R.id.lojasList)).getCount() == 3);
		assertEquals("Café Central\nModa Jardins\nLava Rápido Sul\n", names((ListView) lojas.findViewById(R.id.lojasList)));
		lojas.findViewById(R.id.lojasBtMapa).performClick();
		assertEquals(View.VISIBLE, lojas.findViewById(R.id.lojasMap).getVisibility());
		assertEquals(3, map(lojas, R.id.lojasMap).getMarkers().size());
	}
}
