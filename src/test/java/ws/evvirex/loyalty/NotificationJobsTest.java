package ws.evvirex.loyalty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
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

	private ActivityController<SplashActivity> main;
	private String token;
	private ShadowActivity.IntentForResult asked;

	/** A logged-in user's main screen, synced with the server's notifications (count shown). */
	private SplashActivity mainScreen(boolean brandSends, final String count) throws Exception {
		token = loggedIn().getString("token");
		if (brandSends)
			StubServer.sendNotifications();
		main = Robolectric.buildActivity(SplashActivity.class).setup();
		until(() -> count.equals(((TextView) main.get().findViewById(R.id.txtNotificationCounter)).getText().toString()));
		return main.get();
	}

	/** Taps the notifications button and opens the inbox. */
	private NotificationActivity inbox() throws Exception {
		View button = main.get().findViewById(R.id.btnNotificacoesPrincipal);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		asked = shadowOf(main.get()).peekNextStartedActivityForResult();
		assertEquals(333, asked.requestCode);
		return next(main.get());
	}

	/** The cell of the notification with that title. */
	private static View cell(View v, String title) {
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
		cell(inbox.getWindow().getDecorView(), title).findViewById(R.id.notificationItemBtVisualizar).performClick();
		assertTrue(inbox.isFinishing());
		main.pause();
		shadowOf(main.get()).receiveResult(asked.intent, shadowOf(inbox).getResultCode(), shadowOf(inbox).getResultIntent());
		main.resume();
		idle(300);
	}

	private JSONObject onServer(String title) throws Exception {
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
		assertEquals("1/2", counter.getText().toString());
		int quizAt = new NotificationManager(context).getNotificationsNotDeleted().get(0).getContent().getTitle().equals("Quiz do Café") ? 0 : 1;
		((ViewPager) inbox.findViewById(R.id.notificationsViewPager)).setCurrentItem(quizAt, false);
		idle(200);
		assertEquals((quizAt + 1) + "/2", counter.getText().toString());

		View quiz = cell(inbox.getWindow().getDecorView(), "Quiz do Café");
		assertTrue(texts(quiz), texts(quiz).contains("Responda e ganhe pontos"));
		quiz.findViewById(R.id.notificationItemPanelSetaMais).performClick();
		assertEquals(View.VISIBLE, quiz.findViewById(R.id.notificationPanelMoreText).getVisibility());
		until(() -> onServer("Quiz do Café").getInt("status") == 2);
		assertEquals(1, onServer("Presenteie dois amigos").getInt("status"));

		inbox.findViewById(R.id.notificationsBtExcluir).performClick();
		idle(200);
		assertEquals("Notificação Responda e ganhe pontos removida.", ShadowToast.getTextOfLatestToast());
		until(() -> onServer("Quiz do Café").getInt("status") == 0);
		assertEquals("1/1", counter.getText().toString());
		assertTrue(texts(inbox), texts(inbox).contains("A marca dá um café expresso para dois amigos seus."));
	}

	@Test
	public void job11_visualizarTakesTheMainScreenToTheStoreOrCampaignItNames() throws Exception {
		final SplashActivity screen = mainScreen(true, "4");
		visualizar("Moda Jardins dá pontos em dobro");
		assertTrue(screen.findViewById(R.id.btnJunteTroqueSelector).isSelected());
		final ListView stores = screen.findViewById(R.id.pontuarList);
		until(() -> stores.getCount() == 1);
		assertTrue(texts(stores), texts(stores).contains("Moda Jardins"));

		visualizar("Clube do Café em oferta");
		assertTrue(screen.findViewById(R.id.btnClubeComprasSelector).isSelected());
		until(() -> texts(screen.findViewById(R.id.fragment_container)).contains("Clube do Café"));
	}

	@Test
	public void job12_aSurveyNotificationIsAnsweredToItsEndAndTheServerKeepsTheAnswers() throws Exception {
		mainScreen(false, "2");
		System.err.println("T1 " + System.currentTimeMillis());
		visualizar("Quiz do Café");
		System.err.println("T2 " + System.currentTimeMillis());
		final SurveyActivity survey = next(main.get());
		System.err.println("T3 " + System.currentTimeMillis());
		until(() -> texts(survey).contains("De onde vem o café expresso?"));
		System.err.println("T4 " + System.currentTimeMillis());
		survey.findViewById(R.id.fragSurveyImgConfirmar).performClick();
		System.err.println("T5 " + System.currentTimeMillis());
		assertEquals("Selecione uma resposta antes de continuar.", ShadowToast.getTextOfLatestToast());
		System.err.println("T6 " + System.currentTimeMillis());
		answer(survey, "Itália");
		System.err.println("T7 " + System.currentTimeMillis());
		until(() -> texts(survey).contains("Quantos ml tem um expresso curto?"));
		System.err.println("T8 " + System.currentTimeMillis());
		assertEquals("Resposta correta!", ShadowToast.getTextOfLatestToast());
		System.err.println("T9 " + System.currentTimeMillis());
		answer(survey, "30 ml");
		System.err.println("T10 " + System.currentTimeMillis());
		until(() -> shadowOf(survey).peekNextStartedActivity() != null);
		System.err.println("T11 " + System.currentTimeMillis());

		final SurveyFinishActivity finish = next(survey);
		System.err.println("T13 " + System.currentTimeMillis());
		String shown = texts(finish);
		System.err.println("T14 " + System.currentTimeMillis());
		assertTrue(shown, shown.contains("BARISTA NOTA 10!"));
		System.err.println("T15 " + System.currentTimeMillis());
		assertEquals(-4, SurveyService.activateQuiz(1, token).getJSONObject("result").getInt("status"));
		System.err.println("T16 " + System.currentTimeMillis());
		finish.findViewById(R.id.fragSurveyFinishImgShare).performClick();
		System.err.println("T17 " + System.currentTimeMillis());
		Intent share = shadowOf(finish).getNextStartedActivity();
		System.err.println("T18 " + System.currentTimeMillis());
		assertEquals(Intent.ACTION_SEND, share.getAction());
		System.err.println("T19 " + System.currentTimeMillis());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Quiz do Café"));
		System.err.println("T20 " + System.currentTimeMillis());

		ListView rows = finish.findViewById(R.id.fragSurveyFinishList);
		System.err.println("T22 " + System.currentTimeMillis());
		View row = rows.getAdapter().getView(1, null, rows);
		System.err.println("T23 " + System.currentTimeMillis());
		row.performClick();
		System.err.println("T24 " + System.currentTimeMillis());
		Activity review = next(finish);
		System.err.println("T25 " + System.currentTimeMillis());
		assertTrue(review instanceof SurveyReviewActivity);
		System.err.println("T26 " + System.currentTimeMillis());
		assertTrue(texts(review), texts(review).contains("Quantos ml tem um expresso curto?") && texts(review).contains("30 ml"));
		System.err.println("T27 " + System.currentTimeMillis());
	}

	private static void answer(Activity survey, String text) throws Exception {
		ListView list = survey.findViewById(R.id.fragSurveyListRespostas);
		System.err.println("T31 " + System.currentTimeMillis());
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
		System.err.println("T33 " + System.currentTimeMillis());
			if (texts(row).contains(text))
				row.findViewById(R.id.rowSurveyRoot).performClick();
		System.err.println("T35 " + System.currentTimeMillis());
		}
		survey.findViewById(R.id.fragSurveyImgConfirmar).performClick();
		System.err.println("T37 " + System.currentTimeMillis());
	}
}
