/*
 * Robolectric tests that drive the gift screens as a user would and then check toasts, the texts
 * in lists and the points balances read back from the services. Before each test two users are
 * logged in, a receiver and a sender, and the sender gets 12 points. The static contacts list,
 * read by the Contacts provider, is refilled, and the facebook.user system property gets a JSON
 * friend list whose birthdays are built from the current month. Each flow taps views, follows each
 * screen it starts with next(), waits with until() and idle(), and pairs results by hand through
 * receiveResult. The After method clears that property and the active Facebook session.
 */
package ws.evvirex.loyalty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.facebook.Session;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;

import ws.evvirex.core.service.GenericServices;
import ws.evvirex.core.service.NotificationService;
import ws.evvirex.core.service.PontuarService;
import ws.evvirex.core.utils.Http;
import ws.evvirex.loyalty.activity.AlertActivity;
import ws.evvirex.loyalty.activity.GiftCardBuilderActivity;
import ws.evvirex.loyalty.activity.SplashActivity;

/** Jobs 32–35: social gift, birthday calendar, gift statement, brand gift. */
public class GiftJobsTest extends AppTest {

	/** The device's contacts: rows of contact id, name, e-mail or phone. */
	private static final ArrayList<String[]> contacts = new ArrayList<String[]>();

	/** The device's contacts provider, answering e-mail and phone queries from contacts. */
	public static class Contacts extends ContentProvider {
		/**
		 * Returning true tells the framework that the provider was created and can answer queries.
		 */
		public boolean onCreate() { return true; }
		/**
		 * Builds a cursor with exactly the requested columns. An "emails" path yields only the
		 * entries that contain "@", and any other path yields the rest. With setUp's three
		 * entries, an e-mail query gives one row and a phone query gives two.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			// kind is "@" only for the e-mail path, so the test below keeps an entry when its own
			// "@" matches the kind of query.
			String kind = uri.getPath().endsWith("emails") ? "@" : "";
			for (String[] r : contacts)
				if (r[2].contains("@") == kind.equals("@")) {
					Object[] row = new Object[projection.length];
					for (int i = 0; i < projection.length; i++)
						row[i] = projection[i].equals("display_name") ? r[1] : projection[i].equals("data1") ? r[2] : r[0];
					c.addRow(row);
				}
			return c;
		}
		/**
		 * Only queries are answered; the remaining provider methods do nothing and return null or
		 * zero.
		 */
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** The device's media store, giving a content uri for each file that it scans. */
	public static class Media extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * Whatever the method, argument or extras, the answer carries the same content uri under
		 * EXTRA_STREAM.
		 */
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}
		/**
		 * Queries return null here; this provider only answers call.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Login results; the tests read their token, clientIdHex and email fields.
	 */
	private JSONObject receiver;
	private JSONObject sender;
	/**
	 * Taken when the test instance is made; setUp and the birthday test both take the month from
	 * it.
	 */
	private final Calendar today = Calendar.getInstance();

	@Before
	public void setUp() throws Exception {
		// The receiver's e-mail becomes a contact row, so a gift to Carla Dias by e-mail lands in
		// receiverInbox().
		receiver = loggedIn();
		sender = loggedIn();
		// Campaign 1 starts at 12 points; the balance checks below compare against this, for
		// example 12 → 7 after one Café expresso.
		PontuarService.fakePontuar("1", sender.getString("clientIdHex"), 12.0);
		// The list is static and shared by every test, so it is emptied before it is refilled.
		contacts.clear();
		contacts.add(new String[] { "7", "Carla Dias", receiver.getString("email") });
		// Carla has one e-mail and two phones under one contact id, 7. The SMS test picks the
		// second phone, which must arrive as the digits 11998765432.
		contacts.add(new String[] { "7", "Carla Dias", "(11) 91234-5678" });
		contacts.add(new String[] { "7", "Carla Dias", "11 99876-5432" });
		// Registering under com.android.contacts routes the app's contact lookups to the Contacts
		// provider above.
		Robolectric.buildContentProvider(Contacts.class).create("com.android.contacts");
		// m is 1–12 and next wraps: m = 12 gives 12 % 12 + 1 = 1, and m = 3 gives 4.
		int m = today.get(Calendar.MONTH) + 1, next = m % 12 + 1;
		// Ana's birthday has a year and Beto's has none, both in this month; Caio's is next month,
		// so he appears only after the calendar moves on.
		System.setProperty("facebook.user", new JSONObject().put("id", "500").put("name", "Maria Silva").put("friends", new JSONArray()
				.put(friend("901", "Ana Souza", String.format("%02d/15/1990", m)))
				.put(friend("902", "Beto Lima", String.format("%02d/05", m)))
				.put(friend("903", "Caio Reis", String.format("%02d/20/1988", next)))).toString());
	}

	@After
	public void signOutOfFacebook() {
		// Without this reset the next test could start already signed in to Facebook.
		System.clearProperty("facebook.user");
		Session.setActiveSession(null);
	}

	private static JSONObject friend(String id, String name, String birthday) throws Exception {
		return new JSONObject().put("id", id).put("name", name).put("birthday", birthday);
	}

	@Test
	public void job32_giftByEmailWithBundledCard() throws Exception {
		// Full e-mail flow: pick the contact, choose prizes, pick a stock card, then send.
		Activity start = giftStart();
		tapRow(start, R.id.socialGiftStartList, "Carla Dias");
		Activity escolher = prizes(start);
		tap(escolher, R.id.btAvancarEscolherPresente);
		assertEquals("Você deve escolher ao menos um item antes de resgatar.", ShadowToast.getTextOfLatestToast());
		// The third tap is refused with the cap toast, so after one minus the end screen lists a
		// single Café expresso.
		for (int i = 0; i < 3; i++)
			tap(row(escolher, "Café expresso"), R.id.rowPresenteBtMais);
		assertEquals("Número máximo de itens atingido", ShadowToast.getTextOfLatestToast());
		tap(row(escolher, "Café expresso"), R.id.rowPresenteBtMenos);
		tap(escolher, R.id.btAvancarEscolherPresente);
		Activity builder = next(escolher);
		// Strip position 2 is a stock card and shows card_big_1; positions 0 and 1 open the camera
		// and the gallery.
		pickCard(builder, 2);
		ImageView card = (ImageView) builder.findViewById(R.id.imgViewSelectedCard);
		assertEquals(R.drawable.card_big_1, shadowOf(card.getDrawable()).getCreatedFromResId());
		Activity end = cardDone(builder);
		assertTrue(texts(end).contains("1 Café expresso"));
		sendAndSeeAlert(end, R.id.btEnviarEmail, false);

		// The balance drops from 12 to 7 for the one café sent.
		assertEquals(7.0, balance(sender.getString("token"), 1), 0.001);
		JSONArray inbox = receiverInbox();
		// The newest notification in the receiver's inbox must be the gift.
		assertEquals("SOCIAL_GIFT", inbox.getJSONObject(inbox.length() - 1).getString("type"));
	}

	@Test
	public void job32_giftBySmsWithCroppedGalleryImage() throws Exception {
		// Adds 80 points in campaign 2; Boné plus Camiseta use them all, so the balance ends at 0.
		PontuarService.fakePontuar("2", sender.getString("clientIdHex"), 80.0);
		Activity start = giftStart();
		tapRow(start, R.id.socialGiftStartList, "Carla Dias");
		Activity escolher = prizes(start);
		tap(row(escolher, "Boné"), R.id.rowPresenteBtMais);
		tap(row(escolher, "Camiseta"), R.id.rowPresenteBtMais);
		assertEquals("1", ((TextView) row(escolher, "Camiseta").findViewById(R.id.rowPresenteTxtCount)).getText().toString());
		tap(escolher, R.id.btAvancarEscolherPresente);
		Activity builder = next(escolher);
		pickCard(builder, 1);
		// Position 1 asks the gallery for a picture with ACTION_PICK.
		Intent pick = shadowOf(builder).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File photo = new File(context.getCacheDir(), "foto.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// The picked image is an 80×40 PNG written to the cache directory.
			Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(builder).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		// The crop intent is only peeked, so next() can still open it and its result can be paired
		// with this intent.
		Intent cropIntent = shadowOf(builder).peekNextStartedActivityForResult().intent;
		Activity crop = next(builder);
		shadowOf(builder).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
		Bitmap shown = ((BitmapDrawable) ((ImageView) builder.findViewById(R.id.imgViewSelectedCard)).getDrawable()).getBitmap();
		// An 80×40 picture comes back as 40×40, cropped to a square of the shorter side.
		assertEquals(40, shown.getWidth());
		assertEquals(40, shown.getHeight());
		Activity end = cardDone(builder);
		sendAndSeeAlert(end, R.id.btEnviarSms, true);
		// The second phone offered, "11 99876-5432", is sent to as digits only.
		assertEquals("11998765432", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals(0.0, balance(sender.getString("token"), 2), 0.001);
	}

	@Test
	public void job33_calendarLeadsToAFacebookGift() throws Exception {
		Activity start = giftStart();
		// The calendar screen lists Facebook friends' birthdays; tapping Ana's row leads on to the
		// prize list.
		tap(start, R.id.socialGiftStartBtCalendario);
		Activity cal = next(start);
		tapRow(cal, R.id.activity_social_gift_calendario_list, "Ana Souza");
		Activity escolher = prizes(cal);
		tap(row(escolher, "Cappuccino"), R.id.rowPresenteBtMais);
		tap(escolher, R.id.btAvancarEscolherPresente);
		Activity builder = next(escolher);
		pickCard(builder, 3);
		Activity end = cardDone(builder);
		// A Facebook friend can't be reached by e-mail, so that button is off.
		assertFalse(end.findViewById(R.id.btEnviarEmail).isEnabled());
		sendAndSeeAlert(end, R.id.btEnviarFacebook, false);
		// One Cappuccino takes campaign 1 from 12 to 2.
		assertEquals(2.0, balance(sender.getString("token"), 1), 0.001);
	}

	@Test
	public void birthdaysMatchOnMonthAndDayOfAnyYear() throws Exception {
		Activity start = giftStart();
		tap(start, R.id.socialGiftStartBtCalendario);
		Activity cal = next(start);
		// Locale.US keeps the zero-padded month in plain ASCII digits.
		String mm = String.format(Locale.US, "%02d", today.get(Calendar.MONTH) + 1);
		String list = rows(cal, R.id.activity_social_gift_calendario_list);
		// Rows read "dd/MM - name" whether or not the birthday carries a year.
		assertTrue(list, list.contains("15/" + mm + " - Ana Souza") && list.contains("05/" + mm + " - Beto Lima"));
		assertFalse(list.contains("Caio"));
		// Only days 5 and 15 of this month carry the mark.
		assertEquals("[5, 15]", marks(cal, today.get(Calendar.MONTH) + 1));
		((CaldroidFragment) ((FragmentActivity) cal).getSupportFragmentManager()
				.findFragmentById(R.id.activity_social_gift_calendario_calendar)).nextMonth();
		// Gives the calendar time to redraw the next month before its list is read.
		idle(300);
		assertTrue(rows(cal, R.id.activity_social_gift_calendario_list).contains("Caio Reis"));
	}

	@Test
	public void job34_statementListsSentGifts() throws Exception {
		// Sends prize 11 twice in one request straight through the API; the statement then shows
		// it once with the count 2.
		new Http(GenericServices.APPLICATION_ID, GenericServices.SERVICE_ID).doPost(GenericServices.API_URL + "/gift/send",
				"imageURL=x&email=" + receiver.getString("email") + "&prizeId=11&prizeId=11", Http.CHARSET, sender.getString("token"));
		Activity start = giftStart();
		tap(start, R.id.socialGiftStartBtExtrato);
		final Activity extrato = next(start);
		// Polls until the statement list has loaded from the server.
		until(() -> rows(extrato, R.id.socialGiftExtratoList).contains("Maria Silva\nCafé expresso (2)"));
	}

	@Test
	public void job35_brandGiftGoesToTheChosenFriends() throws Exception {
		// A controller is kept so the main screen can be paused and resumed around the result
		// below.
		ActivityController<SplashActivity> ctl = Robolectric.buildActivity(SplashActivity.class).setup();
		SplashActivity main = ctl.get();
		idle(500);
		tap(main, R.id.btnNotificacoesPrincipal);
		// Peeked, not taken, so next() still opens the notifications screen and its result can be
		// paired later.
		Intent toNotifs = shadowOf(main).peekNextStartedActivityForResult().intent;
		final Activity notifs = next(main);
		// find() returns the button only once it is shown, so this waits for the brand
		// notification to be drawn.
		until(() -> find(notifs.getWindow().getDecorView(), R.id.notificationBrandBtVisualizar) != null);
		find(notifs.getWindow().getDecorView(), R.id.notificationBrandBtVisualizar).performClick();
		// The result is delivered while the main screen is paused and then it resumes; after that
		// it starts the brand screen.
		ctl.pause();
		shadowOf(main).receiveResult(toNotifs, shadowOf(notifs).getResultCode(), shadowOf(notifs).getResultIntent());
		ctl.resume();
		idle(300);
		final Activity brand = next(main);
		until(() -> rows(brand, R.id.brandUserStartList).contains("Carla Dias"));
		tapRow(brand, R.id.brandUserStartList, "Carla Dias");
		tap(brand, R.id.brandUserStartBtPresentear);
		// One friend is too few: this flow needs two chosen before it goes on.
		assertEquals("Selecione 2 amigos para continuar.", ShadowToast.getTextOfLatestToast());
		tapRow(brand, R.id.brandUserStartList, "Ana Souza");
		tap(brand, R.id.brandUserStartBtPresentear);
		Activity builder = next(brand);
		pickCard(builder, 2);
		Activity end = cardDone(builder);
		tap(end, R.id.brandToUserEndBtConfirmar);
		alert(end);
		// The /gifts call returns one gift for each of the two friends.
		JSONArray gifts = result(new JSONObject(http("/gifts"))).getJSONArray("gifts");
		assertEquals(2, gifts.length());
		JSONArray inbox = receiverInbox();
		assertEquals("SOCIAL_GIFT", inbox.getJSONObject(inbox.length() - 1).getString("type"));
	}

	@Test
	public void prizesOpenedOfflineSayThereIsNoInternet() throws Exception {
		Activity start = giftStart();
		tapRow(start, R.id.socialGiftStartList, "Carla Dias");
		// The network is dropped after the contact is chosen but before the prize screen opens.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		next(start);
		assertEquals(context.getString(R.string.evvirexToastInternet), ShadowToast.getTextOfLatestToast());
		// The prize screen shows the no-internet toast, and the latest dialog is not left showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void prizeRowsDrawnOutOfOrderKeepTheirCampaignsBalance() throws Exception {
		// Campaign 2 holds only 4 points, while campaign 1 has 12.
		PontuarService.fakePontuar("2", sender.getString("clientIdHex"), 4.0);
		Activity start = giftStart();
		tapRow(start, R.id.socialGiftStartList, "Carla Dias");
		// Each row is drawn with no reused view, in order, as scrolling down would draw them.
		ListView list = (ListView) prizes(start).findViewById(R.id.listViewEscolherPresente);
		for (int i = 0; i < list.getCount(); i++) // scrolled down to Moda em Dobro (4 points)...
			list.getAdapter().getView(i, null, list);
		assertTrue(texts(list.getAdapter().getView(2, null, list)).contains("Cappuccino")); // ...and up to the café's (12)
	}

	@Test
	public void contactGiftWaitsForSmsOrEmail() throws Exception {
		Activity start = giftStart();
		tapRow(start, R.id.socialGiftStartList, "Carla Dias");
		Activity escolher = prizes(start);
		tap(row(escolher, "Café expresso"), R.id.rowPresenteBtMais);
		tap(escolher, R.id.btAvancarEscolherPresente);
		Activity builder = next(escolher);
		pickCard(builder, 2);
		Activity end = cardDone(builder);
		// Terms are accepted but no channel is chosen, so confirming must stop with a toast.
		tap(end, R.id.socialGiftEndBtAceito);
		tap(end, R.id.socialGiftEndBtConfirmar);
		idle(500);
		assertEquals("Você deve escolher o envio por SMS ou e-mail", ShadowToast.getTextOfLatestToast());
		// Nothing is spent: campaign 1 stays at 12.
		assertEquals(12.0, balance(sender.getString("token"), 1), 0.001);
	}

	@Test
	public void cameraShotIsCroppedAfterTheCardScreenWasRecreated() throws Exception {
		Activity start = giftStart();
		tapRow(start, R.id.socialGiftStartList, "Carla Dias");
		Activity escolher = prizes(start);
		tap(row(escolher, "Café expresso"), R.id.rowPresenteBtMais);
		tap(escolher, R.id.btAvancarEscolherPresente);
		// Built from the intent that the prize screen started, through a controller, so the screen
		// can be recreated later.
		ActivityController<GiftCardBuilderActivity> ctl = Robolectric.buildActivity(GiftCardBuilderActivity.class,
				shadowOf(escolher).getNextStartedActivity()).setup();
		// The Media provider answers the media store's calls while the camera flow runs.
		Robolectric.buildContentProvider(Media.class).create(MediaStore.AUTHORITY);
		// Position 0 starts the camera.
		pickCard(ctl.get(), 0);
		Intent camera = shadowOf(ctl.get()).getNextStartedActivityForResult().intent;
		Activity builder = ctl.recreate().get(); // the system dropped the screen while the camera ran
		// The camera returns no data intent; the app must use its own file path.
		shadowOf(builder).receiveResult(camera, Activity.RESULT_OK, null);
		String shot = shadowOf(builder).getNextStartedActivityForResult().intent.getStringExtra("image-path");
		// The crop screen gets a path in the EvvirexCardCamera folder, so the path survived the
		// recreation.
		assertTrue(shot, shot.contains("/EvvirexCardCamera/IMG_"));
	}

	@Test
	public void statementRowReusedForAGiftWithoutPictureKeepsTheDefault() throws Exception {
		Http http = new Http(GenericServices.APPLICATION_ID, GenericServices.SERVICE_ID);
		// nanoTime makes the e-mail unique for each run. Ana gets Facebook id 901, which matches
		// the friend set up in setUp.
		http.doPost(GenericServices.API_URL + "/signupFacebook", "uid=901&auth_token=t&name=Ana+Souza&email=ana." + System.nanoTime()
				+ "@exemplo.com.br", Http.CHARSET, null);
		// Two gifts are sent, one to Ana by Facebook id and one to the receiver by e-mail, so the
		// statement has two rows.
		for (String to : new String[] { "facebookUID=901", "email=" + receiver.getString("email") })
			http.doPost(GenericServices.API_URL + "/gift/send", "imageURL=x&prizeId=11&" + to, Http.CHARSET, sender.getString("token"));
		Activity start = giftStart();
		tap(start, R.id.socialGiftStartBtExtrato);
		final Activity extrato = next(start);
		until(() -> rows(extrato, R.id.socialGiftExtratoList).contains("Ana Souza"));
		ListView list = (ListView) extrato.findViewById(R.id.socialGiftExtratoList);
		// The server's order isn't fixed, so Ana's row index is found first.
		int ana = texts(list.getAdapter().getView(0, null, list)).contains("Ana Souza") ? 0 : 1;
		idle(1000);
		// Emptying the memory cache makes Ana's picture load again, so a load is still running
		// when her row is reused.
		ImageLoader.getInstance().clearMemoryCache();
		View row = list.getAdapter().getView(ana, null, list); // Ana's picture starts loading...
		list.getAdapter().getView(1 - ana, row, list); // ...and the row is reused for Maria, who has none
		idle(1000);
		ImageView img = (ImageView) row.findViewById(R.id.rowSocialGiftExtratoImg);
		// The late picture must not land in Maria's row, which keeps the default profile drawable.
		assertEquals(R.drawable.boneco_perfil_p, shadowOf(img.getDrawable()).getCreatedFromResId());
	}

	// ------------------------------------------------------------------ helpers

	/** The main screen's side menu, then Presentear; the start screen once its friends are listed. */
	private Activity giftStart() throws Exception {
		// Opens the main screen, opens the side menu, and waits for it before tapping Presentear.
		SplashActivity main = launch();
		tap(main, R.id.btnMenuPrincipal);
		idle(300);
		tap(main, R.id.relativeLayoutPresentearSelector);
		final Activity start = next(main);
		// The friend list fills in later, so this polls until Carla Dias is shown.
		until(() -> rows(start, R.id.socialGiftStartList).contains("Carla Dias"));
		return start;
	}

	/**
	 * Opens the prize screen and waits until it has loaded the Café expresso row.
	 */
	private Activity prizes(Activity from) throws Exception {
		final Activity escolher = next(from);
		until(() -> texts(escolher).contains("Café expresso"));
		return escolher;
	}

	/**
	 * getChildAt reaches only cards that are laid out, so position means the visible slot; the
	 * short idle lets the choice take effect.
	 */
	private void pickCard(Activity builder, int position) throws Exception {
		AdapterView<?> strip = (AdapterView<?>) builder.findViewById(R.id.horizontalListView);
		strip.getChildAt(position).performClick();
		idle(100);
	}

	/**
	 * Advances from the card screen and returns the end screen it starts.
	 */
	private Activity cardDone(Activity builder) throws Exception {
		tap(builder, R.id.btAvancarCardBuilder);
		return next(builder);
	}

	/** Picks the channel, accepts the terms, confirms (and the second of the phones offered) and waits for the alert. */
	private void sendAndSeeAlert(Activity end, int channel, boolean secondPhone) throws Exception {
		// Confirming before the terms are accepted must give the terms toast; only the second
		// confirm goes through.
		tap(end, channel);
		tap(end, R.id.socialGiftEndBtConfirmar);
		assertEquals("Você deve aceitar os termos e condições", ShadowToast.getTextOfLatestToast());
		tap(end, R.id.socialGiftEndBtAceito);
		tap(end, R.id.socialGiftEndBtConfirmar);
		if (secondPhone) {
			idle(200);
			// The phone choice dialog is found under the tag "SocialGiftStartActivity" and must
			// offer both of Carla's phones.
			DialogFragment d = (DialogFragment) ((FragmentActivity) end).getSupportFragmentManager().findFragmentByTag("SocialGiftStartActivity");
			ListView options = (ListView) d.getDialog().findViewById(R.id.options_list);
			assertEquals(2, options.getAdapter().getCount());
			options.performItemClick(null, 1, 1);
		}
		alert(end);
	}

	/**
	 * Polls until the next screen started for a result is AlertActivity. Peeking twice guards
	 * against the null seen before anything has started.
	 */
	private void alert(final Activity end) throws Exception {
		until(() -> {
			Intent i = shadowOf(end).peekNextStartedActivityForResult() == null ? null
					: shadowOf(end).peekNextStartedActivityForResult().intent;
			return i != null && i.getComponent().getClassName().equals(AlertActivity.class.getName());
		});
		Intent toAlert = shadowOf(end).peekNextStartedActivityForResult().intent;
		Activity alert = next(end);
		assertTrue(texts(alert).contains("Parabéns!"));
		tap(alert, R.id.btnOkAlert);
		// Feeds the alert's result back; the end screen must then finish with result code 234.
		shadowOf(end).receiveResult(toAlert, shadowOf(alert).getResultCode(), null);
		assertEquals(234, shadowOf(end).getResultCode());
		assertTrue(end.isFinishing());
	}

	/**
	 * Each tap is followed by 50 ms of idling so posted work runs before the next step.
	 */
	private static void tap(Activity a, int id) throws Exception {
		a.findViewById(id).performClick();
		idle(50);
	}

	private static void tap(View row, int id) throws Exception {
		row.findViewById(id).performClick();
		idle(50);
	}

	/** Taps the list's row that shows text, as the list's adapter makes it (the row may lie below the fold). */
	private static void tapRow(Activity a, int listId, String text) throws Exception {
		ListView list = (ListView) a.findViewById(listId);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (!texts(row).contains(text))
				continue;
			if (list.getOnItemClickListener() != null)
				list.performItemClick(row, i, i);
			else if (row.findViewById(R.id.row_calendario_bt) != null)
				row.findViewById(R.id.row_calendario_bt).performClick();
			else
				row.performClick();
			idle(50);
			return;
		}
		throw new AssertionError("no row " + text);
	}

	/** What every row of the list shows. */
	private static String rows(Activity a, int listId) {
		// Joins every row's texts into one string.
		ListView list = (ListView) a.findViewById(listId);
		StringBuilder sb = new StringBuilder();
		// A list with no adapter yet gives an empty string, so until() can poll it safely.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			sb.append(texts(list.getAdapter().getView(i, null, list)));
		return sb.toString();
	}

	/**
	 * Unlike tapRow, only laid-out children are searched: the returned row's own buttons are
	 * tapped, so it must be the one on screen.
	 */
	private static View row(Activity a, String title) {
		ListView list = (ListView) a.findViewById(R.id.listViewEscolherPresente);
		for (int i = 0; i < list.getChildCount(); i++)
			if (texts(list.getChildAt(i)).contains(title))
				return list.getChildAt(i);
		throw new AssertionError("no row " + title);
	}

	private static View find(View v, int id) {
		// Gives the view only while it is shown; otherwise null.
		return v.findViewById(id) != null && v.findViewById(id).isShown() ? v.findViewById(id) : null;
	}

	/** The days of the shown month that carry the birthday mark, one cell reused for each day as the grid does. */
	private static String marks(Activity cal, int month) {
		// Cell 15 sits in a page's third week and so belongs to that page's own month; it picks
		// the pager page that shows month.
		ArrayList<Integer> days = new ArrayList<Integer>();
		for (CaldroidGridAdapter g : ((CaldroidFragment) ((FragmentActivity) cal).getSupportFragmentManager()
				.findFragmentById(R.id.activity_social_gift_calendario_calendar)).getDatePagerAdapters())
			if (g.getDatetimeList().get(15).getMonth() == month) {
				// One cell is passed back as the reused view for every day, and each day whose
				// event image is visible is recorded.
				View cell = null;
				for (int i = 0; i < g.getCount(); i++)
					if ((cell = g.getView(i, cell, null)).findViewById(R.id.cell_calendario_img_evento).getVisibility() == View.VISIBLE)
						days.add(g.getDatetimeList().get(i).getDay());
			}
		return days.toString();
	}

	/**
	 * Returns the free purchase points of the campaign with that id, or -1 when the sender has no
	 * such campaign.
	 */
	private double balance(String token, int campaign) throws Exception {
		JSONArray cs = result(PontuarService.campaigns(token, "", null)).getJSONArray("campaigns");
		for (int i = 0; i < cs.length(); i++)
			if (cs.getJSONObject(i).getInt("id") == campaign)
				return cs.getJSONObject(i).getDouble("clientFreePurchasePoints");
		return -1;
	}

	/**
	 * The receiver's notifications as the service returns them for arguments 0 and 500.
	 */
	private JSONArray receiverInbox() throws Exception {
		return result(NotificationService.getNotifications(receiver.getString("token"), 0, 500)).getJSONArray("notifications");
	}

	/**
	 * Fails the test on a null response, then unwraps its "result" object.
	 */
	private static JSONObject result(JSONObject o) throws Exception {
		assertNotNull(o);
		return o.getJSONObject("result");
	}

	/**
	 * A GET on the API path with the sender's token in the header, returning the raw body.
	 */
	private String http(String path) throws Exception {
		return new Http(GenericServices.APPLICATION_ID, GenericServices.SERVICE_ID)
				.doGetWithTokenOnHeader(GenericServices.API_URL + path, sender.getString("token"));
	}
}
