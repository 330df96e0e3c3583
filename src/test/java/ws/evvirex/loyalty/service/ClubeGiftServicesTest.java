/*
 * Calls the Clube, gift and gift-statement services against the server and checks balances, stored
 * cards and sent gifts. signup, result, balance, newEmail and image come from ServerTest. The
 * callback services write their reply into an AtomicReference, which await returns, so each helper
 * gives back a plain string.
 */
package ws.evvirex.loyalty.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import ws.evvirex.core.model.Prize;
import ws.evvirex.core.service.NotificationService;
import ws.evvirex.core.service.PontuarService;
import ws.evvirex.core.service.ServerTest;
import ws.evvirex.loyalty.model.Cartao;
import ws.evvirex.loyalty.model.ExtratoGiftsModel;
import ws.evvirex.loyalty.model.ExtratoModel;

/** ClubeService, SocialGiftService, GiftExtratoService. */
public class ClubeGiftServicesTest extends ServerTest {

	@Test
	public void cardsAndPurchasesAreKept() throws Exception {
		String token = signup(newEmail()).getString("token");
		JSONArray authorizers = result(ClubeService.authorizer()).getJSONArray("authorizers");
		assertEquals("visa", authorizers.getJSONObject(0).getString("name"));
		Cartao card = new Cartao();
		card.setMonth(7);
		card.setYear(2031);
		card.setAuthorizerId(authorizers.getJSONObject(0).getInt("id"));
		// The same card with a different number is refused with -1; the second number is accepted
		// with 1.
		assertEquals(-1, result(ClubeService.saveCreditCard(token, card, "4111111111111112")).getInt("status"));
		assertEquals(1, result(ClubeService.saveCreditCard(token, card, "4111111111111111")).getInt("status"));
		JSONObject saved = result(ClubeService.getCreditCards(token)).getJSONArray("creditCards").getJSONObject(0);
		assertEquals("1111", saved.getString("cardSuffix"));
		// The suffix is the last four digits and the expiry is month then two-digit year: month 7
		// and year 2031 give "0731".
		assertEquals("0731", saved.getString("cardExpiration"));

		// Package id to quantity in insertion order: two of package 31 and one of 32.
		Map<Integer, Integer> cart = new LinkedHashMap<Integer, Integer>();
		cart.put(31, 2);
		cart.put(32, 1);
		// With the saved card, "1" is refused with -1 and "123" goes through, bringing campaign
		// 3's balance to 20.
		assertEquals(-1, result(ClubeService.buyHash(token, saved.getInt("id") + "", "1", cart)).getInt("status"));
		assertEquals(1, result(ClubeService.buyHash(token, saved.getInt("id") + "", "123", cart)).getInt("status"));
		assertEquals(20.0, balance(token, 3), 0.001);
		// A purchase with a new card adds another 20, to 40; two cards are listed afterwards, so
		// this card is kept too.
		assertEquals(1, result(ClubeService.buy(token, "5555555555554444", card, "321", cart, true)).getInt("status"));
		assertEquals(40.0, balance(token, 3), 0.001);
		JSONArray purchases = result(ClubeService.purchaseHistory(99999, token)).getJSONArray("purchaseHistory");
		// Both purchases appear; the first must total 75.0, hold 2 of its first package and be
		// cancelable.
		assertEquals(2, purchases.length());
		assertEquals(75.0, purchases.getJSONObject(0).getDouble("amount"), 0.001);
		assertEquals(2, purchases.getJSONObject(0).getJSONArray("packages").getJSONObject(0).getInt("quanitty"));
		assertTrue(purchases.getJSONObject(0).getBoolean("canBeCanceled"));

		assertEquals(2, result(ClubeService.getCreditCards(token)).getJSONArray("creditCards").length());
		// deleteCreditCard answers a string, parsed here; deleting the same id again and listing
		// with an unknown token both give -1.
		assertEquals(1, result(new JSONObject(ClubeService.deleteCreditCard(saved.getInt("id") + "", token))).getInt("status"));
		JSONArray left = result(ClubeService.getCreditCards(token)).getJSONArray("creditCards");
		assertEquals(1, left.length());
		assertEquals("4444", left.getJSONObject(0).getString("cardSuffix"));
		assertEquals(-1, result(new JSONObject(ClubeService.deleteCreditCard(saved.getInt("id") + "", token))).getInt("status"));
		assertEquals(-1, result(ClubeService.getCreditCards("0123456789abcdef0123456789abcdef")).getInt("status"));
	}

	@Test
	public void giftsMovePointsToTheFriendAndShowInTheSentList() throws Exception {
		JSONObject sender = signup(newEmail());
		String token = sender.getString("token"), friendEmail = newEmail();
		String friendToken = signup(friendEmail).getString("token");
		// Twelve points at store 1 pay for two prizes 11 worth 10 in total: the sender keeps 12 -
		// 10 = 2 and the friend receives 10.
		PontuarService.fakePontuar("1", sender.getString("clientIdHex"), 12.0);
		Prize expresso = new Prize(new JSONObject("{\"id\":11}"));

		assertEquals("Sucesso, presente enviado!", send(token, Arrays.asList(expresso, expresso), friendEmail));
		assertEquals(2.0, balance(token, 1), 0.001);
		assertEquals(10.0, balance(friendToken, 1), 0.001);
		JSONArray inbox = result(NotificationService.getNotifications(friendToken, 0, 500)).getJSONArray("notifications");
		// The friend's newest notification is the SOCIAL_GIFT one.
		assertEquals("SOCIAL_GIFT", inbox.getJSONObject(inbox.length() - 1).getString("type"));
		// A number without "@" goes out as a phone; the server's status -2 ends up in the error
		// message.
		assertEquals("Erro ao enviar presente, status: -2", send(token, Arrays.asList(expresso), "11987654321"));

		JSONObject brand = result(NotificationService.getNotifications(token, 0, 500)).getJSONArray("notifications").getJSONObject(0);
		// The brand's notification carries a JSON string whose giftId is the gift to hand on.
		int giftId = new JSONObject(brand.getJSONObject("content").getString("jsonAction")).getInt("giftId");
		assertEquals("Sucesso, presente enviado!", redeem(token, giftId, newEmail(), "1000200030004000"));

		ArrayList<ExtratoGiftsModel> sent = sentGifts(token);
		// Three gifts are listed newest first: the brand's gift from redeem at 0 and the first
		// two-prize send at 2.
		assertEquals(3, sent.size());
		assertEquals("Amigo do Facebook", sent.get(0).getToClient().getName());
		assertEquals("Maria Silva", sent.get(2).getToClient().getName());
		assertEquals(2, sent.get(2).getPrizes().size());
		assertEquals("Café expresso", sent.get(2).getPrizes().get(0).getName());
	}

	/** Recipients reach the server as typed: a phone with "+" and an e-mail with "&", sent or given with the brand's gift. */
	@Test
	public void giftRecipientsArriveAsTyped() throws Exception {
		JSONObject sender = signup(newEmail());
		// The "&" in the e-mail and the "+" in the phone must reach the server unaltered.
		String token = sender.getString("token"), friend = "ana&bia." + newEmail();
		PontuarService.fakePontuar("1", sender.getString("clientIdHex"), 10.0);
		Prize expresso = new Prize(new JSONObject("{\"id\":11}"));
		assertEquals("Sucesso, presente enviado!", send(token, Arrays.asList(expresso), "+5511912345678"));
		assertEquals("Sucesso, presente enviado!", send(token, Arrays.asList(expresso), friend));
		JSONObject brand = result(NotificationService.getNotifications(token, 0, 500)).getJSONArray("notifications").getJSONObject(0);
		int giftId = new JSONObject(brand.getJSONObject("content").getString("jsonAction")).getInt("giftId");
		assertEquals("Sucesso, presente enviado!", redeem(token, giftId, friend));

		ArrayList<ExtratoGiftsModel> sent = sentGifts(token);
		// Newest first: the redeemed gift and the e-mail send both name friend, and the phone send
		// comes last.
		assertEquals(friend, sent.get(0).getToClient().getName());
		assertEquals(friend, sent.get(1).getToClient().getName());
		assertEquals("+5511912345678", sent.get(2).getToClient().getName());
	}

	/** The brand's gift giftId handed on to the e-mail and, when given, the Facebook friends. */
	private String redeem(String token, int giftId, String email, String... facebookUids) throws Exception {
		// Both callbacks set the same reference, so the result is the success or the error
		// message; with no uids the Facebook list is empty.
		final AtomicReference<String> answer = new AtomicReference<String>();
		SocialGiftService.sendImageAndRedeemToServer(image("card"), giftId, token, new ArrayList<String>(Arrays.asList(email)),
				new ArrayList<String>(Arrays.asList(facebookUids)), "fb", new SocialGiftService.SocialGiftCallback() {
					public void onSuccess(String message) { answer.set(message); }
					public void onError(String errorMessage) { answer.set(errorMessage); }
				});
		return await(answer);
	}

	private ArrayList<ExtratoGiftsModel> sentGifts(String token) throws Exception {
		final AtomicReference<String> json = new AtomicReference<String>();
		// Only a successful reply fills json; its result object is read into ExtratoModel to get
		// the sent gifts.
		GiftExtratoService.getExtrato(new GiftExtratoService.GiftExtratoServiceCallBack() {
			public void onSucess(String body) { json.set(body); }
			public void onError(String message) { }
		}, token);
		return new ExtratoModel(new JSONObject(await(json)).getJSONObject("result")).getGifts();
	}

	private String send(String token, java.util.List<Prize> prizes, String to) throws Exception {
		final AtomicReference<String> answer = new AtomicReference<String>();
		// A recipient containing "@" goes as the e-mail with a null phone; any other, such as
		// "+5511912345678", goes as the phone with a null e-mail.
		SocialGiftService.sendImageAndRedeemEmailSms(image("card"), prizes, token, to.contains("@") ? to : null,
				to.contains("@") ? null : to, new SocialGiftService.SocialGiftCallback() {
					public void onSuccess(String message) { answer.set(message); }
					public void onError(String errorMessage) { answer.set(errorMessage); }
				});
		return await(answer);
	}
}
