package ws.evvirex.loyalty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.StubServer;
import ws.evvirex.loyalty.activity.CarrinhoActivity;
import ws.evvirex.loyalty.activity.PerfilComprasActivity;
import ws.evvirex.loyalty.activity.PerfilRelacionamentoActivity;
import ws.evvirex.loyalty.activity.SplashActivity;
import ws.evvirex.loyalty.fragment.CampaignFragment;
import ws.evvirex.loyalty.fragment.ComprarFragment;
import ws.evvirex.loyalty.model.Cartao;
import ws.evvirex.loyalty.service.ClubeService;
import ws.evvirex.loyalty.util.CarrinhoManager;
import ws.evvirex.loyalty.util.CartaoManager;

/** Clube jobs 24–31 of gaps/jobs.md, driven from the launcher against the stub server. */
public class ClubeJobsTest extends AppTest {

	/** Job 24: the Clube tab shows the server's campaign; a tap shows its packages with prices. */
	@Test
	public void clubeTabShowsCampaignsAndPackagesWithPrices() throws Exception {
		loggedIn();
		final SplashActivity main = launch();
		until(() -> texts(main).contains("Clube do Café"));
		openPackages(main);
		assertTrue(texts(main).contains("Pacote 10 cafés\nR$ 35.00"));
		main.findViewById(R.id.fragmentPackageLayoutDesc).performClick();
		idle(100);
		assertFalse(texts(main).contains("R$ 35.00"));
	}

	/** Job 24 from package offers: each offer shows its own campaign with just its packages. */
	@Test
	public void eachPackageOfferShowsItsCampaignWithItsPackages() throws Exception {
		loggedIn();
		final SplashActivity main = launch();
		until(() -> texts(main).contains("Clube da Lavagem"));
		ComprarFragment clube = null;
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof ComprarFragment)
				clube = (ComprarFragment) f;
		clube.filterList(new ArrayList<Integer>(Arrays.asList(41))); // as an offer's notification does
		idle(300);
		String shown = texts(main.findViewById(R.id.comprarClubePager));
		assertTrue(shown, shown.contains("Clube da Lavagem") && !shown.contains("Clube do Café"));
		clube.filterList(new ArrayList<Integer>(Arrays.asList(31)));
		idle(300);
		clube.filterList(new ArrayList<Integer>(Arrays.asList(32)));
		idle(300);
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof CampaignFragment && f.getView() != null)
				((ViewGroup) f.getView()).getChildAt(0).performClick();
		until(() -> texts(main).contains("Pacote 10 cafés\nR$ 35.00"));
		assertFalse(texts(main).contains("Pacote 5 cafés"));
	}

	/** Job 24: the app closed while the campaigns fail to load (server down) closes quietly. */
	@Test
	public void leavingWhileTheCampaignsFailToLoadIsQuiet() throws Exception {
		ActivityController<SplashActivity> main = Robolectric.buildActivity(SplashActivity.class).setup();
		idle(500);
		StubServer.stop();
		try {
			main.pause().resume(); // each return reloads the campaigns
			main.pause().stop().destroy(); // left before the failure is known
			idle(500);
		} finally {
			StubServer.start();
		}
	}

	/** Job 25: packages go into the cart; the cart shows count and total; an item is deleted. */
	@Test
	public void packagesGoInTheCartAndAnItemIsDeleted() throws Exception {
		loggedIn();
		final SplashActivity main = launch();
		until(() -> texts(main).contains("Clube do Café"));
		main.findViewById(R.id.bt_carrinho).performClick();
		assertEquals("Seu carrinho está vazio!", ShadowToast.getTextOfLatestToast());
		openPackages(main);
		buy(main, 0, 0, 1);
		assertEquals("Item adicionado ao carrinho.", ShadowToast.getTextOfLatestToast());
		assertTrue(texts(main).contains("3 itens"));
		main.findViewById(R.id.bt_carrinho).performClick();
		CarrinhoActivity cart = go(main);
		assertTrue(texts(cart).contains("Total (3 itens):\nR$ 75.00"));
		assertFalse(deleteShown(row(cart, R.id.carrinhoList, 0)));
		cart.findViewById(R.id.bt_editar_carrinho).performClick();
		assertTrue(deleteShown(row(cart, R.id.carrinhoList, 0)));
		row(cart, R.id.carrinhoList, 1).findViewById(R.id.carrinhoRowBtDelete).performClick();
		row(cart, R.id.carrinhoList, 0).findViewById(R.id.carrinhoRowBtDelete).performClick();
		idle(100);
		assertTrue(texts(cart).contains("Total (1 item):\nR$ 35.00"));
		row(cart, R.id.carrinhoList, 0).findViewById(R.id.carrinhoRowBtDelete).performClick();
		assertTrue(cart.isFinishing());
	}

	/** Job 26: the terms open from the cart, each campaign once after returns to the main screen; checkout waits for their acceptance. */
	@Test
	public void termsOpenFromTheCartAndMustBeAccepted() throws Exception {
		loggedIn();
		ActivityController<SplashActivity> main = Robolectric.buildActivity(SplashActivity.class).setup();
		for (int i = 0; i < 2; i++) { // each return reloads the campaigns
			idle(300);
			main.pause().resume();
		}
		CarrinhoActivity cart = cartWith(main.get(), 0);
		View finalizar = cart.findViewById(R.id.carrinhoBtFinalizar);
		finalizar.performClick();
		assertEquals("Você deve aceitar os termos antes de finalizar a compra.", ShadowToast.getTextOfLatestToast());
		assertFalse(finalizar.isEnabled());
		cart.findViewById(R.id.carrinhoBtTermosTexto).performClick();
		Activity termos = next(cart);
		String terms = texts(termos);
		assertTrue(terms, terms.contains("Termos e condições\nClube do Café:\nPacotes de cafés com desconto"));
		assertEquals(terms, terms.indexOf("Clube do Café:"), terms.lastIndexOf("Clube do Café:"));
		termos.findViewById(R.id.termosRootView).performClick();
		assertTrue(termos.isFinishing());
		cart.findViewById(R.id.carrinhoBtTermos).performClick();
		assertTrue(finalizar.isEnabled());
	}

	/** Job 27: checkout with a saved card and its CVV is recorded on the server and clears the cart. */
	@Test
	public void checkoutWithASavedCardAndItsCvv() throws Exception {
		String token = loggedIn().getString("token");
		ClubeService.saveCreditCard(token, visa(), "4111111111111111");
		CarrinhoActivity cart = cartWith(1);
		until(() -> CartaoManager.getSharedInstance(context).getCartList().size() == 1);
		final Activity cards = checkout(cart);
		until(() -> texts(cards).contains("Cartão de Crédito - Final 1111"));
		row(cards, R.id.perfilCartoesList, 0).performClick();
		Activity det = go(cards);
		EditText numero = (EditText) det.findViewById(R.id.perfilCartoesDetTxtNumeroCartao);
		assertEquals("****-****-****-1111", numero.getText().toString());
		assertFalse(numero.isEnabled());
		assertTrue(det.findViewById(R.id.perfilCartoesDetImgCVisa).isSelected());
		type(det, R.id.perfilCartoesDetTxtCod, "1");
		det.findViewById(R.id.perfilCartoesDetBtConfirmar).performClick();
		assertEquals("Você deve preencher o código de segurança.", ShadowToast.getTextOfLatestToast());
		type(det, R.id.perfilCartoesDetTxtCod, "123");
		confirm(det);
		assertEquals(35.0, purchases(token).getJSONObject(0).getDouble("amount"), 0.001);
		shadowOf(cards).receiveResult(shadowOf(cards).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertTrue(cards.isFinishing());
	}

	/** Job 28: checkout with a new card that is saved on the way. */
	@Test
	public void checkoutWithANewCardSavedOnTheWay() throws Exception {
		String token = loggedIn().getString("token");
		CarrinhoActivity cart = cartWith(0, 0, 1);
		Activity det = checkout(cart);
		typeCard(det, "4111111111111111", "12", "2040");
		type(det, R.id.perfilCartoesDetTxtCod, "123");
		det.findViewById(R.id.perfilCartoesDetBtSalvar).performClick();
		confirm(det);
		JSONObject p = purchases(token).getJSONObject(0);
		assertEquals(75.0, p.getDouble("amount"), 0.001);
		JSONArray lines = p.getJSONArray("packages");
		for (int i = 0; i < lines.length(); i++)
			assertEquals(lines.getJSONObject(i).getInt("packageId") == 31 ? 2 : 1, lines.getJSONObject(i).getInt("quanitty"));
		assertEquals("1111", cardsOf(token).getJSONObject(0).getString("cardSuffix"));
		shadowOf(cart).receiveResult(shadowOf(cart).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertTrue(cart.isFinishing());
	}

	/** Job 28's checks: number, expiry, brand and CVV give their messages; then an unsaved card buys. */
	@Test
	public void cardErrorsGiveTheirMessagesThenAnUnsavedCardBuys() throws Exception {
		String token = loggedIn().getString("token");
		Activity det = checkout(cartWith(0));
		View confirmar = det.findViewById(R.id.perfilCartoesDetBtConfirmar);
		type(det, R.id.perfilCartoesDetTxtCod, "123");
		String[][] cases = { { "4111111111111112", "12", "2040", "Número do cartão inválido." },
				{ "4111111111111111", "13", "2040", "Data de vencimento inválida." },
				{ "6062828888666688", "12", "2040", "Você deve selecionar a bandeira do cartão." } };
		for (String[] c : cases) {
			typeCard(det, c[0], c[1], c[2]);
			confirmar.performClick();
			assertEquals(c[0], c[3], ShadowToast.getTextOfLatestToast());
		}
		typeCard(det, "5555555555554444", "12", "2040");
		type(det, R.id.perfilCartoesDetTxtCod, "9");
		confirmar.performClick();
		assertEquals("Você deve preencher o código de segurança.", ShadowToast.getTextOfLatestToast());
		type(det, R.id.perfilCartoesDetTxtCod, "321");
		confirm(det);
		assertEquals(1, purchases(token).length());
		assertEquals(0, cardsOf(token).length());
	}

	/** Job 29: from the profile, a card is added, listed and deleted. */
	@Test
	public void cardsAreAddedListedAndDeleted() throws Exception {
		String token = loggedIn().getString("token");
		final Activity cards = go(perfil(launch()).findViewById(R.id.perfilPainel2));
		until(() -> cards.findViewById(R.id.perfilCartoesNoCard).getVisibility() == View.VISIBLE);
		cards.findViewById(R.id.perfilCartoesAddDebit).performClick();
		assertEquals("Em breve!", ShadowToast.getTextOfLatestToast());
		cards.findViewById(R.id.perfilCartoesAddCredit).performClick();
		Activity det = go(cards);
		typeCard(det, "5555555555554444", "07", "2040");
		assertEquals("5555-5555-5555-4444", ((EditText) det.findViewById(R.id.perfilCartoesDetTxtNumeroCartao)).getText().toString());
		assertTrue(det.findViewById(R.id.perfilCartoesDetImgCMastercard).isSelected());
		det.findViewById(R.id.btSalvarMeusCartoes).performClick();
		until(() -> "Cartão adicionado.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("4444", cardsOf(token).getJSONObject(0).getString("cardSuffix"));
		back(cards, det);
		until(() -> texts(cards).contains("Cartão de Crédito - Final 4444"));
		row(cards, R.id.perfilCartoesList, 0).performClick();
		det = go(cards);
		det.findViewById(R.id.perfilCartoesDetBtExcluir).performClick();
		until(() -> cardsOf(token).length() == 0);
		back(cards, det);
		until(() -> cards.findViewById(R.id.perfilCartoesNoCard).getVisibility() == View.VISIBLE);
		assertFalse(texts(cards).contains("Final 4444"));
	}

	/** Job 30: the purchase history shows the server's purchases with their status. */
	@Test
	public void purchaseHistoryShowsPurchasesWithTheirStatus() throws Exception {
		bought(loggedIn().getString("token"));
		final Activity compras = go(perfil(launch()).findViewById(R.id.perfilPainel3));
		until(() -> texts(compras).contains("(Confirmado)"));
		assertTrue(texts(compras).contains("_2x Pacote 5 cafés\n_1x Pacote 10 cafés"));
		assertTrue(texts(compras).contains("R$ 75.00"));
	}

	/** Job 30: turned off and on while its purchases load, the screen closes each loading dialog. */
	@Test
	public void purchaseHistoryResumedWhileLoadingClosesItsDialogs() throws Exception {
		bought(loggedIn().getString("token"));
		List<Runnable> held = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(held::add); // its purchases arrive only after it is turned off and on
		try {
			Robolectric.buildActivity(PerfilComprasActivity.class).setup().pause().resume();
		} finally {
			ShadowPausedAsyncTask.reset();
		}
		for (Runnable r : held)
			r.run();
		idle(300);
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse(d.isShowing());
	}

	/** Job 31: the contact form's checks; its send stays "Em breve!"; a recent purchase can be picked. */
	@Test
	public void contactFormChecksItsMessageAndListsCancellablePurchases() throws Exception {
		bought(loggedIn().getString("token"));
		final PerfilRelacionamentoActivity relac = go(perfil(launch()).findViewById(R.id.perfilPainel4));
		View enviar = relac.findViewById(R.id.perfilRelacBtEnviar);
		enviar.performClick();
		assertEquals("Você deve escrever uma mensagem antes de enviar.", ShadowToast.getTextOfLatestToast());
		type(relac, R.id.perfilRelacTxtMensagem, "Quero cancelar.");
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		enviar.performClick();
		assertEquals("Você precisa de internet para enviar uma mensagem.", ShadowToast.getTextOfLatestToast());
		shadowOf(cm).setActiveNetworkInfo(online);
		enviar.performClick();
		assertEquals("Em breve!", ShadowToast.getTextOfLatestToast());
		((Spinner) relac.findViewById(R.id.perfilRelacSpiAssunto)).setSelection(3);
		until(() -> texts(relac).contains("_2x Pacote 5 cafés"));
		row(relac, R.id.perfilRelacList, 0).findViewById(R.id.comprasCancelarBtCheck).performClick();
		assertEquals(1, relac.getListComprasSelecionadas().size());
		View other = row(relac, R.id.perfilRelacList, 1).findViewById(R.id.comprasCancelarBtCheck); // the purchase's other package
		assertTrue(other.isSelected());
		other.performClick();
		assertEquals(0, relac.getListComprasSelecionadas().size());
	}

	// ---------------------------------------------------------------- helpers

	@Before
	public void freshProcess() {
		// the app's singletons live as long as its process; each test is a new one
		ReflectionHelpers.setStaticField(CarrinhoManager.class, "sharedInstance", null);
		ReflectionHelpers.setStaticField(CartaoManager.class, "sharedInstance", null);
	}

	/** From the launcher, buys the package rows given and opens the cart. */
	private CarrinhoActivity cartWith(int... rows) throws Exception {
		return cartWith(launch(), rows);
	}

	private CarrinhoActivity cartWith(final SplashActivity main, int... rows) throws Exception {
		until(() -> texts(main).contains("Clube do Café"));
		openPackages(main);
		buy(main, rows);
		main.findViewById(R.id.bt_carrinho).performClick();
		CarrinhoActivity cart = go(main);
		idle(300);
		return cart;
	}

	/** Accepts the terms and taps Finalizar; returns the card screen that opens. */
	private <T extends Activity> T checkout(CarrinhoActivity cart) throws Exception {
		cart.findViewById(R.id.carrinhoBtTermos).performClick();
		cart.findViewById(R.id.carrinhoBtFinalizar).performClick();
		return go(cart);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void typeCard(Activity det, String number, String month, String year) throws Exception {
		type(det, R.id.perfilCartoesDetTxtNumeroCartao, number);
		type(det, R.id.perfilCartoesDetTxtMes, month);
		type(det, R.id.perfilCartoesDetTxtAno, year);
	}

	/** Taps Confirmar and waits for the success alert; its Ok closes the card screen with RESULT_OK. */
	private void confirm(Activity det) throws Exception {
		det.findViewById(R.id.perfilCartoesDetBtConfirmar).performClick();
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Compra efetuada com sucesso!".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(0, CarrinhoManager.getSharedInstance(context).getCartList().size());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(50);
		assertTrue(det.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(det).getResultCode());
	}

	/** Opens the side menu, then Perfil; returns the profile hub. */
	private Activity perfil(SplashActivity main) throws Exception {
		main.findViewById(R.id.btnMenuPrincipal).performClick();
		main.findViewById(R.id.relativeLayoutPerfilSelector).performClick();
		return go(main);
	}

	/** Taps a view and goes to the screen its activity starts. */
	@SuppressWarnings("unchecked")
	private <T extends Activity> T go(View tap) throws Exception {
		tap.performClick();
		return (T) go((Activity) tap.getContext());
	}

	/** Hands the closed screen's result back to from and resumes it, as the system does. */
	private static void back(Activity from, Activity closed) {
		Intent asked = shadowOf(from).getNextStartedActivityForResult().intent;
		shadowOf(from).receiveResult(asked, shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(from);
	}

	private static void bought(String token) {
		Map<Integer, Integer> cart = new LinkedHashMap<Integer, Integer>();
		cart.put(31, 2);
		cart.put(32, 1);
		ClubeService.buy(token, "4111111111111111", visa(), "123", cart, false);
	}

	private static Cartao visa() {
		Cartao visa = new Cartao();
		visa.setMonth(12);
		visa.setYear(2040);
		visa.setAuthorizerId(1);
		return visa;
	}

	private static JSONArray purchases(String token) throws Exception {
		return ClubeService.purchaseHistory(99999, token).getJSONObject("result").getJSONArray("purchaseHistory");
	}

	private static JSONArray cardsOf(String token) throws Exception {
		return ClubeService.getCreditCards(token).getJSONObject("result").getJSONArray("creditCards");
	}

	/** Pauses from, as the system does, and starts the screen it asked for. */
	private <T extends Activity> T go(Activity from) throws Exception {
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(from);
		return next(from);
	}

	private void openPackages(final SplashActivity main) throws Exception {
		for (Fragment f : main.getSupportFragmentManager().getFragments()) // Clube do Café's page
			if (f instanceof CampaignFragment && f.getView() != null && ((CampaignFragment) f).getCampaign().getId() == 3) {
				View v = f.getView();
				if (!v.hasOnClickListeners()) // support-v4 wraps a fragment's view
					v = ((ViewGroup) v).getChildAt(0);
				v.performClick();
				break;
			}
		until(() -> texts(main).contains("R$ 20.00"));
	}

	/** Taps the buy icon of the package rows at the given positions. */
	private void buy(Activity main, int... rows) throws Exception {
		for (int r : rows)
			row(main, R.id.packpageList, r).findViewById(R.id.packageRowImgBuy).performClick();
	}

	/** The row's delete button is in view when its margin is back to 0. */
	private static boolean deleteShown(View row) {
		return ((ViewGroup.MarginLayoutParams) row.findViewById(R.id.carrinhoRowMargem).getLayoutParams()).rightMargin == 0;
	}

	private static View row(Activity a, int list, int pos) throws Exception {
		idle(50);
		ListView lv = (ListView) a.findViewById(list);
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 800);
		return lv.getChildAt(pos - lv.getFirstVisiblePosition());
	}
}
