/*
 * Delivers pushes as GCM would and checks what the app shows, checks that beacons greet and bid
 * goodbye, and checks push registration at log-in. The process's importance is set through the
 * ActivityManager's running-task list: inFront puts a given screen on top, and noTask lists no
 * task at all. The app in front answers with toasts and screens; otherwise it leaves system
 * notifications. deliver drains the server's pushes for one registration id and sends each as an
 * ordered GCM broadcast. It then requires the receiver to start GcmIntentServiceJunte and runs
 * that service's handling. The task list has to be set before deliver, and the device must be
 * registered before points are earned, so the server has an id to push to.
 */
package ws.evvirex.loyalty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotification;
import org.robolectric.shadows.ShadowToast;

import org.altbeacon.beacon.BeaconManager;

import server.StubServer;
import ws.evvirex.core.activity.LoginActivity;
import ws.evvirex.core.service.PontuarService;
import ws.evvirex.core.service.PushService;
import ws.evvirex.core.utils.EvvirexCommons;
import ws.evvirex.loyalty.activity.BeaconActivity;
import ws.evvirex.loyalty.activity.EncodeNumericoActivity;
import ws.evvirex.loyalty.activity.InstantGifActivity;
import ws.evvirex.loyalty.activity.NotificationActivity;
import ws.evvirex.loyalty.activity.SplashActivity;
import ws.evvirex.loyalty.util.GcmIntentServiceJunte;

/** Jobs 13-15 and 38: pushes as GCM delivers them, beacons through the stand-in device, push registration at log-in. */
public class PushBeaconJobsTest extends AppTest {

	/**
	 * The id registered with the server by registered; deliver takes pushes under it.
	 */
	private static final String REG_ID = "aparelho-de-teste";

	/** The system reports this screen of the app on top of the running task. */
	private void inFront(Class<?> screen) {
		// Builds the component with the app's own package.
		inFront(new ComponentName(context, screen));
	}

	/** The system lists no task of the app, as newer ones do for a process started in the background. */
	private void noTask() {
		// An empty task list; the tests below expect it to be treated like the background.
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.<ActivityManager.RunningTaskInfo>asList());
	}

	private void inFront(ComponentName screen) {
		// A single task whose top activity is the given screen.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = screen;
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
	}

	/** GCM hands what the server pushed to regId to the app's receiver, whose service the system then runs. */
	private void deliver(String regId) throws Exception {
		List<Map<String, String>> pushes = StubServer.takePushes(regId);
		// Fails when the server queued no push for that id, so a flow that pushed nothing cannot
		// pass.
		assertFalse("nothing pushed", pushes.isEmpty());
		for (Map<String, String> push : pushes) {
			// Every payload entry becomes a string extra, as GCM hands them to the receiver.
			Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE");
			for (Map.Entry<String, String> e : push.entrySet())
				gcm.putExtra(e.getKey(), e.getValue());
			context.sendOrderedBroadcast(gcm, null);
			idle(50);
			// The receiver's broadcast must have started GcmIntentServiceJunte, which Robolectric
			// does not run on its own.
			Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			assertEquals(GcmIntentServiceJunte.class.getName(), service.getComponent().getClassName());
			// handleIntent runs the service's work synchronously, so its toasts, screens and
			// notifications exist when deliver returns.
			Robolectric.buildIntentService(GcmIntentServiceJunte.class, service).create().handleIntent();
			idle(100);
		}
	}

	/** A logged-in user on the main screen whose device the server knows by REG_ID. */
	private JSONObject registered(SplashActivity[] main) throws Exception {
		JSONObject user = loggedIn();
		main[0] = launch();
		// The server must accept REG_ID for this user with status 1.
		assertEquals(1, PushService.register(user.getString("token"), REG_ID).getJSONObject("result").getInt("status"));
		return user;
	}

	@Test
	public void job38_logInSendsTheDevicesRegistrationIdToTheServer() throws Exception {
		JSONObject user = loggedIn();
		// Clearing the "User" preferences makes the app start logged out.
		context.getSharedPreferences("User", Context.MODE_PRIVATE).edit().clear().commit();
		SplashActivity main = launch();
		main.findViewById(R.id.btnMenuPrincipal).performClick();
		main.findViewById(R.id.relativeLayoutExtratoSelector).performClick();
		LoginActivity login = next(main);
		((EditText) login.findViewById(R.id.txtSenha)).setText(user.getString("email"));
		((EditText) login.findViewById(R.id.txtRepeteSenha)).setText("segredo1");
		login.findViewById(R.id.btnLogin).performClick();
		until(() -> login.isFinishing());
		final String regId = new EvvirexCommons(context).getRegistrationId(context);
		// Logging in must have stored a registration id.
		assertFalse(regId.isEmpty());
		idle(500);
		PontuarService.fakePontuar("1", user.getString("clientIdHex"), 1);
		// A point earned afterwards has to produce exactly one push under the stored id, proving
		// the server knows it.
		assertEquals(1, StubServer.takePushes(regId).size());
	}

	@Test
	public void job13_aPushedInstantPrizeOpensItsScreen() throws Exception {
		SplashActivity[] main = new SplashActivity[1];
		JSONObject user = registered(main);
		// Five one-point purchases at store 1 lead to the instant prize checked below.
		for (int i = 0; i < 5; i++)
			PontuarService.fakePontuar("1", user.getString("clientIdHex"), 1);
		inFront(SplashActivity.class);
		deliver(REG_ID);
		assertEquals("Você ganhou 1 pontos em Café Central", ShadowToast.getTextOfLatestToast());
		until(() -> shadowOf(main[0]).peekNextStartedActivityForResult() != null);
		// With the main screen in front, the push shows a toast and the prize screen is started
		// for result.
		InstantGifActivity prize = next(main[0]);
		assertEquals("http://127.0.0.1:8089/files/paodequeijo.png", prize.getIntent().getStringExtra("IMAGE_INSTANT_GIFT"));
		ImageView parabens = prize.findViewById(R.id.imgGiftParabens);
		// The in-front prize uses the parabens drawable; the background points prize below uses
		// parabens_pontos.
		assertEquals(R.drawable.parabens, shadowOf(parabens.getDrawable()).getCreatedFromResId());
		until(() -> ((ImageView) prize.findViewById(R.id.imgViewGiftImage)).getDrawable() != null);
		prize.findViewById(R.id.btn_ok_gift).performClick();
		assertTrue(prize.isFinishing());
	}

	@Test
	public void job13_inTheBackgroundThePointsKindOfPrizeIsTheNotificationLeft() throws Exception {
		JSONObject user = registered(new SplashActivity[1]);
		for (int i = 0; i < 2; i++)
			PontuarService.fakePontuar("2", user.getString("clientIdHex"), 10);
		// The launcher on top means the app is in the background, so the push must leave exactly
		// one notification.
		inFront(new ComponentName("com.android.launcher", "com.android.launcher.Launcher"));
		deliver(REG_ID);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).size());
		// The notification's pending intent must open the prize screen.
		Intent open = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals(InstantGifActivity.class.getName(), open.getComponent().getClassName());
		InstantGifActivity prize = Robolectric.buildActivity(InstantGifActivity.class, open).setup().get();
		ImageView parabens = prize.findViewById(R.id.imgGiftParabens);
		assertEquals(R.drawable.parabens_pontos, shadowOf(parabens.getDrawable()).getCreatedFromResId());
		assertTrue(texts(prize), texts(prize).contains("Parabéns pelas suas compras na Moda Jardins!"));
	}

	@Test
	public void job13_withNoTaskOfTheAppListedThePushesLeaveTheirNotification() throws Exception {
		JSONObject user = registered(new SplashActivity[1]);
		for (int i = 0; i < 2; i++)
			PontuarService.fakePontuar("2", user.getString("clientIdHex"), 10);
		noTask();
		deliver(REG_ID);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent open = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals(InstantGifActivity.class.getName(), open.getComponent().getClassName());
	}

	@Test
	public void job10_anInboxPushIsKeptAndItsNotificationOpensTheInbox() throws Exception {
		registered(new SplashActivity[1]);
		StubServer.sendNotifications();
		inFront(SplashActivity.class);
		deliver(REG_ID);
		// The inbox push makes the app store all six notifications as unread.
		assertEquals(6, new ws.evvirex.core.utils.NotificationManager(context).getUnreadCount());
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		android.app.Notification shown = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("O Pacote 10 cafés do Clube do Café está em oferta.", shadowOf(shown).getContentText().toString());
		Intent open = shadowOf(shown.contentIntent).getSavedIntent();
		// Opening the notification's intent on a new main screen must start the inbox for result.
		SplashActivity main = Robolectric.buildActivity(SplashActivity.class, open).setup().get();
		until(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		assertEquals(NotificationActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void job15_aPointsPushShowsItsMessageAndClosesTheEncodeScreen() throws Exception {
		SplashActivity[] main = new SplashActivity[1];
		JSONObject user = registered(main);
		Intent i = new Intent(context, EncodeNumericoActivity.class).putExtra("clientIdHex", user.getString("clientIdHex"))
				.putExtra("storeId", "1").putExtra("campaignId", "1");
		EncodeNumericoActivity encode = Robolectric.buildActivity(EncodeNumericoActivity.class, i).setup().get();
		idle(300);
		PontuarService.fakePontuar("2", user.getString("clientIdHex"), 4);
		inFront(EncodeNumericoActivity.class);
		deliver(REG_ID);
		assertEquals("Você ganhou 4 pontos em Moda Jardins", ShadowToast.getTextOfLatestToast());
		// A points push with the encode screen on top shows the toast and finishes that screen.
		assertTrue(encode.isFinishing());
	}

	@Test
	public void job14_aBeaconInRangeSaysHelloAndAfterTheTimeoutGoodbye() throws Exception {
		loggedIn();
		launch();
		inFront(SplashActivity.class);
		BeaconManager.enter("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6", "1", "2");
		// Entering the beacon's region with the main screen in front starts the greeting screen
		// directly.
		Intent hello = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(BeaconActivity.class.getName(), hello.getComponent().getClassName());
		BeaconActivity screen = Robolectric.buildActivity(BeaconActivity.class, hello).setup().get();
		String shown = texts(screen);
		assertTrue(shown, shown.contains("Olá, MARIA SILVA!") && shown.contains("Bem-vindo! Pontue aqui na loja e ganhe prêmios."));

		// Entering and then leaving starts the goodbye timeout, and no notification may exist
		// after 25000 ms; the goodbye must then appear within the polling.
		BeaconManager.enter("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6", "1", "2");
		BeaconManager.leave("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6", "1", "2");
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		idle(25000);
		assertEquals(0, shadowOf(nm).size());
		until(() -> shadowOf(nm).size() == 1);
		ShadowNotification bye = shadowOf(shadowOf(nm).getAllNotifications().get(0));
		assertEquals("Até logo!", bye.getContentText().toString());
	}

	@Test
	public void job14_aBeaconMetWithNoTaskOfTheAppListedSaysHelloOnceTheAppIsOpen() throws Exception {
		loggedIn();
		noTask();
		BeaconManager.enter("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6", "1", "2");
		// With no task listed, entering starts no screen; after launch, entering again must start
		// the greeting.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		launch();
		inFront(SplashActivity.class);
		BeaconManager.enter("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6", "1", "2");
		Intent hello = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(BeaconActivity.class.getName(), hello.getComponent().getClassName());
	}
}
