/*
 * Exercises the loyalty service calls end to end against the stub server that ServerTest starts,
 * each test first signing up a fresh user. The token and clientIdHex from signup feed the store,
 * campaign, code, history, notification and quiz calls. Point balances are read back through
 * ServerTest.balance, so earning and exchanging are checked by their effect. A fixed token the
 * server never issued checks the failure statuses. Code creation is callback-based, so code()
 * turns it into a blocking call through await.
 */
package ws.evvirex.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import ws.evvirex.loyalty.service.CreateCodigoNumericoService;
import ws.evvirex.loyalty.service.GetCategoryService;

/** PontuarService, GetCategoryService, CreateCodigoNumericoService, ExtratoService, NotificationService, SurveyService. */
public class LoyaltyServicesTest extends ServerTest {

	/**
	 * Well-formed 32-character hex token that no signup here returns, so calls made with it get
	 * the failure statuses asserted below.
	 */
	private static final String UNKNOWN = "0123456789abcdef0123456789abcdef";

	@Test
	public void storesCategoriesAndCampaignsWithTheBalance() throws Exception {
		JSONObject user = signup(newEmail());
		String token = user.getString("token");
		// By the distance field, the first store lies closer than 50 to these coordinates and the
		// second farther than 1000.
		JSONArray stores = result(PontuarService.stores(token, -23.5641, -46.6526)).getJSONArray("stores");
		assertEquals(3, stores.length());
		assertTrue(stores.getJSONObject(0).getDouble("distance") < 50);
		assertTrue(stores.getJSONObject(1).getDouble("distance") > 1000);
		assertEquals("Alimentação", stores.getJSONObject(0).getJSONArray("categories").getJSONObject(0).getString("name"));
		// An empty token with a campaign filter of [2] narrows the list to the single store with
		// id 2.
		JSONArray ofCampaign2 = result(PontuarService.stores("", 0, 0, new JSONArray("[2]"))).getJSONArray("stores");
		assertEquals(1, ofCampaign2.length());
		assertEquals(2, ofCampaign2.getJSONObject(0).getInt("id"));
		assertEquals(3, result(GetCategoryService.getCategories(token)).getJSONArray("storeCategories").length());

		// Campaigns at store 2 echo the caller's clientIdHex and list only campaign 2; the unknown
		// token gets -10, and with no token or store, asking by the third argument yields two
		// campaigns.
		JSONObject atStore = result(PontuarService.campaigns(token, "2", "1"));
		assertEquals(user.getString("clientIdHex"), atStore.getString("clientIdHex"));
		assertEquals(1, atStore.getJSONArray("campaigns").length());
		assertEquals(2, atStore.getJSONArray("campaigns").getJSONObject(0).getInt("id"));
		assertEquals(-10, result(PontuarService.campaigns(UNKNOWN, "2", "1")).getInt("status"));
		assertEquals(2, result(PontuarService.campaigns(null, null, "2")).getJSONArray("campaigns").length());

		// Earning 25.5 at store 2 credits campaign 2 and shows up as one purchase on the store at
		// index 1 when listed from (0, 0); an unknown client id is refused with -1.
		assertEquals(1, result(PontuarService.fakePontuar("2", user.getString("clientIdHex"), 25.5)).getInt("status"));
		assertEquals(25.5, balance(token, 2), 0.001);
		assertEquals(1, result(PontuarService.stores(token, 0, 0)).getJSONArray("stores").getJSONObject(1).getInt("userTotalPurchases"));
		assertEquals(-1, result(PontuarService.fakePontuar("2", "ffffffffffffffff", 1.0)).getInt("status"));
	}

	@Test
	public void exchangeCodeThenStoreExchangeLandInTheHistory() throws Exception {
		JSONObject user = signup(newEmail());
		String token = user.getString("token"), hex = user.getString("clientIdHex");
		// The prefix takes characters 0–1, 8–9, 14–15 and 20–21 of the token, so for
		// 0123456789abcdef0123456789abcdef it is 0189ef45, followed by the client hex and a
		// suffix.
		String tag = token.substring(0, 2) + token.substring(8, 10) + token.substring(14, 16) + token.substring(20, 22);
		PontuarService.fakePontuar("1", hex, 12.0);
		// With 12.0 points in campaign 1, the -12-2 code is refused while the -11-2 code yields an
		// eight-digit unique number and leaves the balance at 12.0.
		assertEquals(-1, result(new JSONObject(code(token, tag + hex + "-12-2-loyalty"))).getInt("status"));
		JSONObject mapping = result(new JSONObject(code(token, tag + hex + "-11-2-loyalty")));
		assertEquals(1, mapping.getInt("status"));
		assertTrue(mapping.getJSONObject("mappingExchange").getString("uniqueNumber").matches("\\d{8}"));
		assertEquals(12.0, balance(token, 1), 0.001);
		// The exchange takes the balance from 12.0 down to 2.0, and a second exchange then returns
		// -1.
		assertEquals(1, result(PontuarService.fakeTrocar("1", hex)).getInt("status"));
		assertEquals(2.0, balance(token, 1), 0.001);
		assertEquals(-1, result(PontuarService.fakeTrocar("1", hex)).getInt("status"));
		assertEquals(-1, result(new JSONObject(code(UNKNOWN, tag + hex + "-11-1-loyalty"))).getInt("status"));

		// History lists the later exchange first (Resgate, total 2) and the earning second
		// (Acúmulo, rule 1), the earning without a prizeId.
		JSONArray history = result(ExtratoService.clientHistory(token, 0, 0)).getJSONArray("history");
		assertEquals(2, history.length());
		assertEquals("Resgate", history.getJSONObject(0).getString("actionDescription"));
		assertEquals(2, history.getJSONObject(0).getInt("total"));
		assertEquals("Acúmulo", history.getJSONObject(1).getString("actionDescription"));
		assertEquals(1, history.getJSONObject(1).getInt("campaignPurchaseRuleId"));
		assertFalse(history.getJSONObject(1).has("prizeId"));
		assertEquals(-1, result(ExtratoService.clientHistory(UNKNOWN, 7, 0)).getInt("status"));
	}

	/**
	 * Bridges the callback API to a return value: success stores the answer, error stores {} so
	 * await still returns, and result() then throws on the missing result key.
	 */
	private String code(String token, String code) throws Exception {
		final AtomicReference<String> json = new AtomicReference<String>();
		CreateCodigoNumericoService.createCodigo(new CreateCodigoNumericoService.CreateCodigoServiceCallBack() {
			public void onSucess(String answer) { json.set(answer); }
			public void onError(String message) { json.set("{}"); }
		}, token, code, -1, -1);
		return await(json);
	}

	@Test
	public void notificationsAreReadAndDeletedOnTheServer() throws Exception {
		String token = signup(newEmail()).getString("token");
		// A new user gets two notifications; after one is marked read and the other deleted,
		// getNotification reports status 2 and 0 for them.
		JSONArray list = result(NotificationService.getNotifications(token, 1356998400000L, 500)).getJSONArray("notifications");
		assertEquals(2, list.length());
		int id = list.getJSONObject(0).getInt("id"), other = list.getJSONObject(1).getInt("id");
		assertEquals(1, result(NotificationService.markAsRead(token, id)).getInt("status"));
		assertEquals(1, result(NotificationService.markAsDelete(token, other)).getInt("status"));
		assertEquals(2, result(NotificationService.getNotification(token, id)).getJSONObject("notifications").getInt("status"));
		assertEquals(0, result(NotificationService.getNotification(token, other)).getJSONObject("notifications").getInt("status"));
		assertEquals(-1, result(NotificationService.markAsRead(UNKNOWN, id)).getInt("status"));
		assertEquals(-1, result(NotificationService.getNotifications(UNKNOWN, 0, 500)).getInt("status"));
	}

	/**
	 * Quiz 1 is activated, question 1 is answered with 1 (correct, one interaction), then question
	 * 2 with 5, which ends it with status 3 and total score 1; activating again gives -4, and
	 * campaign 1 holds 2.0.
	 */
	@Test
	public void quizIsAnsweredOnceAndRewarded() throws Exception {
		String token = signup(newEmail()).getString("token");
		assertEquals("Quiz do Café", result(SurveyService.getQuiz(1)).getJSONObject("quiz").getString("name"));
		assertEquals(-1, result(SurveyService.activateQuiz(1, UNKNOWN)).getInt("status"));
		JSONObject first = result(SurveyService.activateQuiz(1, token)).getJSONObject("action");
		assertEquals(1, first.getJSONObject("question").getInt("questionId"));
		assertEquals(3, first.getJSONArray("answers").length());
		JSONObject second = result(SurveyService.answer(1, token, 1, 1)).getJSONObject("action");
		assertEquals("Resposta correta!", second.getString("feedbackMessage"));
		assertEquals(2, second.getJSONObject("question").getInt("questionId"));
		assertEquals(1, second.getInt("userInteractions"));
		JSONObject end = result(SurveyService.answer(1, token, 2, 5)).getJSONObject("action");
		assertEquals(3, end.getInt("status"));
		assertEquals(1, end.getInt("totalScore"));
		assertEquals("Bom conhecedor!", end.getString("rangeMessage"));
		assertEquals(-4, result(SurveyService.activateQuiz(1, token)).getInt("status"));
		assertEquals(2.0, balance(token, 1), 0.001);
	}
}
