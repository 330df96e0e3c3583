/*
 * Drives the main screen, the notification inbox and the survey it opens against the server, and
 * checks each screen and the server's stored state. mainScreen has to run first: it logs in, keeps
 * the token, builds the main screen and holds it in main until the notification counter reads the
 * expected count. inbox taps the notifications button and keeps the for-result request in asked.
 * visualizar needs that request to hand the inbox's result back to main. cell finds a
 * notification's page by its tagged model, and onServer reads the server's copy of a notification
 * so tests can check its status.
 */
package ws.evvirex.loyalty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;
import ws.evvirex.core.activity.SurveyActivity;
import ws.evvirex.core.activity.SurveyFinishActivity;
import ws.evvirex.core.activity.SurveyReviewActivity;
import ws.evvirex.core.model.Notification;
import ws.evvirex.core.service.NotificationService;
import ws.evvirex.core.service.SurveyService;
import ws.evvirex.core.utils.NotificationManager;
import ws.evvirex.loyalty.activity.NotificationActivity;
import ws.evvirex.loyalty.activity.SplashActivity;

/** Jobs 10-12: the notification inbox, Visualizar on the main screen, and the survey it opens. */
public class NotificationJobsTest extends AppTest {

	/**
	 * Controller of the current main screen; job10 swaps in a new one after destroying the old.
	 */
	private ActivityController<SplashActivity> main;
	/**
	 * Set by mainScreen; onServer and the survey checks query the server as this user.
	 */
	private String token;
	/**
	 * Set by each inbox call; visualizar replays the result under this request's intent.
	 */
	private ShadowActivity.IntentForResult asked;

	/** A logged-in user's main screen, synced with the server's notifications (count shown). */
	private SplashActivity mainScreen(boolean brandSends, final String count) throws Exception {
		// Logging in first gives the main screen a user whose notifications it can sync.
		token = loggedIn().getString("token");
		// With brandSends the server holds six notifications and the counter must read "6";
		// without it, two and "2".
		if (brandSends)
			StubServer.sendNotifications();
		main = Robolectric.buildActivity(SplashActivity.class).setup();
		// The counter is compared as text, so count must be the exact string shown, such as "2".
		until(() -> count.equals(((TextView) main.get().findViewById(R.id.txtNotificationCounter)).getText().toString()));
		return main.get();
	}

	/** Taps the notifications button and opens the inbox. */
	private NotificationActivity inbox() throws Exception {
		View button = main.get().findViewById(R.id.btnNotificacoesPrincipal);
		// The button must be visible before the click, or the test fails here rather than on a
		// missing screen.
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		// peek leaves the request queued; its request code and intent are kept in asked for
		// visualizar.
		asked = shadowOf(main.get()).peekNextStartedActivityForResult();
		assertEquals(333, asked.requestCode);
		return next(main.get());
	}

	/** The cell of the notification with that title. */
	private static View cell(View v, String title) {
		// A view matches only if its tag is a Notification with that exact title; the search is
		// depth first, returns the first match and gives null when none matches.
		if (v.getTag() instanceof Notification && ((Notification) v.getTag()).getContent().getTitle().equals(title))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View c = cell(((ViewGroup) v).getChildAt(i), title);
				if (c != null)
					return c;
			}
		return null;
	}

	/** Taps Visualizar on a notification and hands the inbox's answer back to the main screen. */
	private void visualizar(String title) throws Exception {
		NotificationActivity inbox = inbox();
		// The pager page is picked by the title's index in the not-deleted list, so both must list
		// notifications in the same order; an absent title leaves the page unchanged.
		List<Notification> all = new NotificationManager(context).getNotificationsNotDeleted();
		for (int i = 0; i < all.size(); i++)
			if (all.get(i).getContent().getTitle().equals(title))
				((ViewPager) inbox.findViewById(R.id.notificationsViewPager)).setCurrentItem(i, false);
		// Waiting lets the pager lay out the chosen page before its button is searched.
		idle(200);
		cell(inbox.getWindow().getDecorView(), title).findViewById(R.id.notificationItemBtVisualizar).performClick();
		// Tapping Visualizar must finish the inbox; its result code and intent are then read back
		// from it.
		assertTrue(inbox.isFinishing());
		// The main screen is paused, given the result under the original request intent and
		// resumed, the order a device follows when a started screen returns.
		main.pause();
		shadowOf(main.get()).receiveResult(asked.intent, shadowOf(inbox).getResultCode(), shadowOf(inbox).getResultIntent());
		main.resume();
		idle(300);
	}

	private JSONObject onServer(String title) throws Exception {
		// Reads up to 500 notifications from offset 0 and returns the first with that title, or
		// null.
		JSONArray all = NotificationService.getNotifications(token, 0, 500).getJSONObject("result").getJSONArray("notifications");
		for (int i = 0; i < all.length(); i++)
			if (all.getJSONObject(i).getJSONObject("content").getString("title").equals(title))
				return all.getJSONObject(i);
		return null;
	}

	@Test
	public void job10_inboxShowsTheServersNotificationsAndReadsAndDeletesThem() throws Exception {
		mainScreen(false, "2");
		final NotificationActivity inbox = inbox();
		final TextView counter = inbox.findViewById(R.id.notificationsTxtCounter);
		// The counter reads position/total, starting at "1/2".
		assertEquals("1/2", counter.getText().toString());
		// If the first not-deleted notification is the quiz, quizAt is 0; otherwise 1, and the
		// counter must then read "2/2".
		int quizAt = new NotificationManager(context).getNotificationsNotDeleted().get(0).getContent().getTitle().equals("Quiz do Café") ? 0 : 1;
		((ViewPager) inbox.findViewById(R.id.notificationsViewPager)).setCurrentItem(quizAt, false);
		idle(200);
		assertEquals((quizAt + 1) + "/2", counter.getText().toString());

		View quiz = cell(inbox.getWindow().getDecorView(), "Quiz do Café");
		assertTrue(texts(quiz), texts(quiz).contains("Responda e ganhe pontos"));
		quiz.findViewById(R.id.notificationItemPanelSetaMais).performClick();
		assertEquals(View.VISIBLE, quiz.findViewById(R.id.notificationPanelMoreText).getVisibility());
		// Expanding the quiz reads it: its server status must reach 2, the unread count must drop
		// to 1 and the other notification must stay at status 1.
		until(() -> onServer("Quiz do Café").getInt("status") == 2);
		// the server's answer has reached the inbox (it saves the read) before the delete
		until(() -> new NotificationManager(context).getUnreadCount() == 1);
		assertEquals(1, onServer("Presenteie dois amigos").getInt("status"));

		// Delete acts on the page shown, the quiz: the toast names it, its server status becomes 0
		// and the counter drops to "1/1".
		inbox.findViewById(R.id.notificationsBtExcluir).performClick();
		idle(200);
		assertEquals("Notificação Responda e ganhe pontos removida.", ShadowToast.getTextOfLatestToast());
		until(() -> onServer("Quiz do Café").getInt("status") == 0);
		assertEquals("1/1", counter.getText().toString());
		assertTrue(texts(inbox), texts(inbox).contains("A marca dá um café expresso para dois amigos seus."));

		// the brand's console sends four at once: reading the first and swiping on keeps each page in place
		inbox.finish();
		// The old main screen is destroyed so a fresh one syncs the four new notifications: 1 left
		// unread plus 4 gives 5.
		main.pause().stop().destroy();
		StubServer.sendNotifications();
		main = Robolectric.buildActivity(SplashActivity.class).setup();
		until(() -> new NotificationManager(context).getUnreadCount() == 5);
		final NotificationActivity again = inbox();
		final ViewPager pager = again.findViewById(R.id.notificationsViewPager);
		String first = new NotificationManager(context).getNotificationsNotDeleted().get(0).getContent().getTitle();
		cell(again.getWindow().getDecorView(), first).findViewById(R.id.notificationItemPanelSetaMais).performClick();
		// Reading the first of the five drops the unread count to 4.
		until(() -> new NotificationManager(context).getUnreadCount() == 4);
		// i from 1 to 8 shows pages 1, 2, 3, 4 and then 8-i, that is 3, 2, 1, 0, so the swipes end
		// on the first page and the counter must read "1/5".
		for (int i = 1; i < 9; i++) {
			pager.setCurrentItem(i < 5 ? i : 8 - i, true);
			idle(300);
		}
		assertEquals("1/5", ((TextView) again.findViewById(R.id.notificationsTxtCounter)).getText().toString());
	}

	@Test
	public void job10_inboxTurnedKeepsItsNotifications() throws Exception {
		mainScreen(false, "2");
		main.get().findViewById(R.id.btnNotificacoesPrincipal).performClick();
		// The inbox gets its own controller from the started intent so it can be recreated, as on
		// a turn.
		ActivityController<NotificationActivity> inbox = Robolectric.buildActivity(NotificationActivity.class,
				shadowOf(main.get()).getNextStartedActivity()).setup();
		idle(300);
		inbox.recreate();
		idle(300);
		String shown = texts(inbox.get());
		// Both notifications must still be shown after the recreate.
		assertTrue(shown, shown.contains("Responda e ganhe pontos") && shown.contains("A marca dá um café expresso para dois amigos seus."));
	}

	@Test
	public void job11_visualizarTakesTheMainScreenToTheStoreOrCampaignItNames() throws Exception {
		final SplashActivity screen = mainScreen(true, "6");
		visualizar("Moda Jardins dá pontos em dobro");
		// A store promotion selects the Junte tab and narrows the store list to that one store.
		assertTrue(screen.findViewById(R.id.btnJunteTroqueSelector).isSelected());
		final ListView stores = screen.findViewById(R.id.pontuarList);
		until(() -> stores.getCount() == 1);
		assertTrue(texts(stores), texts(stores).contains("Moda Jardins"));

		visualizar("Cartão Fidelidade Café");
		until(() -> stores.getCount() == 2);
		// The card campaign lists its two stores, in this order.
		assertEquals("Café Central\nLava Rápido Sul\n", JunteJobsTest.names(stores));

		final ViewPager clube = screen.findViewById(R.id.comprarClubePager);
		// Each offer must select the Clube tab and leave exactly one campaign in its pager.
		for (String offer : new String[] { "Clube do Café em oferta", "Pacote 10 cafés em oferta" }) {
			visualizar(offer);
			assertTrue(screen.findViewById(R.id.btnClubeComprasSelector).isSelected());
			until(() -> texts(screen.findViewById(R.id.fragment_container)).contains("Clube do Café"));
			assertEquals(offer, 1, clube.getAdapter().getCount()); // the other campaign left out
		}
	}

	@Test
	public void job12_aSurveyNotificationIsAnsweredToItsEndAndTheServerKeepsTheAnswers() throws Exception {
		mainScreen(false, "2");
		visualizar("Quiz do Café");
		// As on a phone: the survey's loading task runs once the screen is set up.
		final List<Runnable> held = new ArrayList<>();
		final List<Throwable> uncaught = new ArrayList<>();
		Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		final SurveyActivity survey;
		try {
			survey = next(main.get());
			// The executor is reset before the held tasks run on their own threads, so later tasks
			// use the default one.
			ShadowPausedAsyncTask.reset();
			for (Runnable r : held)
				new Thread(r).start();
			until(() -> texts(survey).contains("De onde vem o café expresso?"));
			until(() -> ((ImageView) survey.findViewById(R.id.activity_survey_img_bg)).getDrawable() instanceof BitmapDrawable);
			idle(300);
			// The failure message lists any exception the loading threads threw.
			assertEquals(String.valueOf(uncaught), 0, uncaught.size());
			assertTrue(texts(survey), texts(survey).contains("Itália") && texts(survey).contains("Brasil"));
		} finally {
			ShadowPausedAsyncTask.reset();
			Thread.setDefaultUncaughtExceptionHandler(was);
		}
		survey.findViewById(R.id.fragSurveyImgConfirmar).performClick();
		// Confirming with no answer chosen only shows the warning toast.
		assertEquals("Selecione uma resposta antes de continuar.", ShadowToast.getTextOfLatestToast());
		answer(survey, "Itália");
		until(() -> texts(survey).contains("Quantos ml tem um expresso curto?"));
		assertEquals("Resposta correta!", ShadowToast.getTextOfLatestToast());
		answer(survey, "30 ml");
		// After the second answer the survey must start its finish screen.
		until(() -> shadowOf(survey).peekNextStartedActivity() != null);

		final SurveyFinishActivity finish = next(survey);
		String shown = texts(finish);
		assertTrue(shown, shown.contains("BARISTA NOTA 10!") && shown.contains("Você acertou 2 das 2 questões!"));
		// The server must answer -4 when the finished quiz is activated again.
		assertEquals(-4, SurveyService.activateQuiz(1, token).getJSONObject("result").getInt("status"));
		finish.findViewById(R.id.fragSurveyFinishImgShare).performClick();
		Intent share = shadowOf(finish).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Quiz do Café"));

		ListView rows = finish.findViewById(R.id.fragSurveyFinishList);
		// Row 1 is built through the adapter; tapping it must open the review with the second
		// question and its answer.
		View row = rows.getAdapter().getView(1, null, rows);
		row.performClick();
		Activity review = next(finish);
		assertTrue(review instanceof SurveyReviewActivity);
		assertTrue(texts(review), texts(review).contains("Quantos ml tem um expresso curto?") && texts(review).contains("30 ml"));
	}

	@Test
	public void job12_aSurveyOpenedOfflineCanBeLeftAndGivingUpStopsItsCountdown() throws Exception {
		mainScreen(false, "2");
		visualizar("Quiz do Café");
		// The survey's intent is kept so it can be opened again once the network is back.
		Intent asked = shadowOf(main.get()).peekNextStartedActivity();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network the survey opens offline and must still close on back; the saved
		// network is restored below.
		shadowOf(cm).setActiveNetworkInfo(null);
		SurveyActivity offline = next(main.get());
		offline.onBackPressed();
		assertTrue(offline.isFinishing());

		shadowOf(cm).setActiveNetworkInfo(network);
		final SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class, asked).setup().get();
		until(() -> texts(survey).contains("De onde vem o café expresso?"));
		// Only the title is set, so the survey has to recognise this item by its title.
		RoboMenuItem desistir = new RoboMenuItem();
		desistir.setTitle("Desistir");
		survey.onOptionsItemSelected(desistir);
		assertTrue(survey.isFinishing());
		SeekBar countdown = survey.findViewById(R.id.fragSurveySeekbar);
		int at = countdown.getProgress();
		idle(2500);
		// The seekbar must keep its progress across 2500 ms of idling once the survey is given up.
		assertEquals(at, countdown.getProgress());
	}

	/**
	 * Builds every row through the adapter rather than reading on-screen children and taps each
	 * row containing the text, so several matches are all tapped; with none, confirm is tapped
	 * with no choice.
	 */
	private static void answer(Activity survey, String text) throws Exception {
		ListView list = survey.findViewById(R.id.fragSurveyListRespostas);
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (texts(row).contains(text))
				row.findViewById(R.id.rowSurveyRoot).performClick();
		}
		survey.findViewById(R.id.fragSurveyImgConfirmar).performClick();
	}
}
