/*
 * Drives the app's account screens end to end under Robolectric and checks toasts, the side menu's
 * label and picture, the "User" shared preferences and the server's own log-in answer. Every test
 * calls start, which keeps SplashActivity and its controller in main and ctl. menu and tap click a
 * view and return the screen that opens. back hands a finished child's result to its parent, and
 * backToMain does the same for the launcher between a pause and a resume. Tests that change
 * StubServer's fields, its running state or a system property put them back in a finally block, so
 * later tests see the defaults.
 */
package ws.evvirex.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import com.facebook.Session;

import eu.janmuller.android.simplecropimage.CropImage;

import server.StubServer;
import ws.evvirex.core.R;
import ws.evvirex.core.service.LoginService;
import ws.evvirex.core.utils.EvvirexCommons;
import ws.evvirex.loyalty.AppTest;
import ws.evvirex.loyalty.activity.PerfilActivity;
import ws.evvirex.loyalty.activity.SplashActivity;

/** Jobs 1-9 of the account: each started from the main screen's side menu, against the stub server. */
public class AccountJobsTest extends AppTest {

	/**
	 * Kept with main so that backToMain can pause and resume the launcher around a returned
	 * result. menu, menuLabel and menuPicture read main, so start must run before any of them.
	 */
	protected ActivityController<SplashActivity> ctl;
	protected SplashActivity main;

	/** The launcher, kept with its controller so that a return to it resumes it. */
	protected void start() throws Exception {
		// setup() takes the launcher through create, start and resume, so its views exist before
		// the menu button is clicked.
		ctl = Robolectric.buildActivity(SplashActivity.class).setup();
		main = ctl.get();
		idle(500);
	}

	/** Opens the side menu and taps one of its items. */
	protected <T extends Activity> T menu(int item) throws Exception {
		// The item is clicked only after the menu button and a short idle, in the order a user
		// would tap them.
		main.findViewById(R.id.btnMenuPrincipal).performClick();
		idle(300);
		main.findViewById(item).performClick();
		return next(main);
	}

	/**
	 * The generic result lets callers assign the opened screen without a cast. If the type is
	 * wrong, the ClassCastException surfaces at the caller's assignment.
	 */
	protected <T extends Activity> T tap(Activity a, int id) throws Exception {
		a.findViewById(id).performClick();
		return next(a);
	}

	/** Gives parent what the finished child answered, as the system does. */
	protected static void back(Activity parent, Activity child) throws Exception {
		// A child that is not finishing has no final result to hand over, so this fails early and
		// names the child's class.
		assertTrue(child.getClass().getSimpleName() + " still open", child.isFinishing());
		ShadowActivity c = shadowOf(child);
		// child.getIntent() is the intent the parent started, which receiveResult uses to find the
		// request code. The child's result code and data are passed on unchanged.
		shadowOf(parent).receiveResult(child.getIntent(), c.getResultCode(), c.getResultIntent());
		idle(300);
	}

	protected void backToMain(Activity child) throws Exception {
		// Pausing before the result and resuming after it follows the order the system uses when
		// the launcher returns to the front. Anything the launcher does on resume therefore sees
		// the new session, and menuLabel is read after this.
		ctl.pause();
		back(main, child);
		ctl.resume();
		idle(300);
	}

	/**
	 * Sets the text directly without key events, which is all the screens' save and log-in buttons
	 * read in these tests.
	 */
	protected static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** The text box of the dynamic form's field with that label. */
	protected static EditText field(Activity a, String label) {
		// The sign-up form and the profile form keep their field rows in different containers, so
		// the activity's type picks the container.
		ViewGroup g = (ViewGroup) a.findViewById(a instanceof CadastroDinamicoActivity ? R.id.activity_cadastro_dinamico_lyt_fields
				: R.id.activity_perfil_meusdados_dinamico_lyt_fields);
		// A row counts only if it has a text-field label whose text equals the label exactly. Rows
		// without that label view are skipped by the null check.
		for (int i = 0; i < g.getChildCount(); i++) {
			TextView l = (TextView) g.getChildAt(i).findViewById(R.id.component_field_text_textview);
			if (l != null && l.getText().toString().equals(label))
				return (EditText) g.getChildAt(i).findViewById(R.id.component_field_text_edittext);
		}
		// Failing here, naming the label, gives a clearer message than a null EditText would
		// later.
		throw new AssertionError("no field " + label);
	}

	protected static void toast(String text) throws Exception {
		try {
			// text.equals keeps waiting while there is no toast yet, since a null latest text
			// never matches.
			until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		} catch (AssertionError e) {
			// On timeout the message shows the toast that did appear, which is usually the
			// validation message that explains the failure.
			throw new AssertionError("toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	/** The sign-up form, reached from the menu's LOGIN, once the server's fields are shown. */
	protected CadastroDinamicoActivity form(LoginActivity login) throws Exception {
		final CadastroDinamicoActivity form = tap(login, R.id.imageButton2);
		// More than four rows is taken as the sign that the server's fields have been added.
		// Filling the form before then would miss the fields.
		until(() -> ((ViewGroup) form.findViewById(R.id.activity_cadastro_dinamico_lyt_fields)).getChildCount() > 4);
		return form;
	}

	/** Fills the form as a new user and saves it; returns the e-mail. */
	protected String signUp(CadastroDinamicoActivity form) throws Exception {
		// nanoTime makes each run's address new, so the server does not refuse it as a second
		// sign-up with the same e-mail.
		String email = "novo." + System.nanoTime() + "@exemplo.com.br";
		// While the picture is shown, the name goes in the separate first box rather than a field
		// row (compare nameIsAFieldOfTheFormsWhenThePictureIsHidden).
		type(form, R.id.activity_cadastro_dinamico_txt_first, "Ana Souza");
		field(form, "E-mail").setText(email);
		field(form, "Senha").setText("segredo1");
		field(form, "CPF").setText("12345678909");
		form.findViewById(R.id.activity_cadastro_dinamico_img_salvar).performClick();
		toast(context.getString(R.string.evvirexToastCadastroOK));
		return email;
	}

	/** What the server holds for these credentials (its log-in answer). */
	protected JSONObject server(String email, String senha) throws Exception {
		// Logs in afresh with an empty version string and returns only the "result" object, whose
		// status and jsonData the tests check.
		return LoginService.makeLogin(email, senha, "", context).getJSONObject("result");
	}

	protected String prop(String key) {
		// Missing keys read as "", which is what a cleared session is compared against.
		return context.getSharedPreferences("User", Context.MODE_PRIVATE).getString(key, "");
	}

	/** A user the server knows, not logged in here; returns the e-mail (password "segredo1"). */
	protected String account() throws Exception {
		String email = loggedIn().getString("email");
		// The account stays on the server. Only this device's stored user data is wiped, so the
		// app starts logged out, as the LOGIN label checks confirm.
		context.getSharedPreferences("User", Context.MODE_PRIVATE).edit().clear().commit();
		return email;
	}

	/** The side menu's picture, once it is a bitmap of that width. */
	protected Bitmap menuPicture(int width) throws Exception {
		final ImageView v = (ImageView) main.findViewById(R.id.imgViewFotoUser);
		// The instanceof check comes first, so the cast never fails. The width check waits for the
		// expected bitmap rather than any drawable.
		until(() -> v.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() == width);
		return ((BitmapDrawable) v.getDrawable()).getBitmap();
	}

	protected String menuLabel() {
		// In these tests this reads "LOGIN" when nobody is logged in and "DESLOGAR" when someone
		// is.
		return ((TextView) main.findViewById(R.id.txtViewLoginbutton)).getText().toString();
	}

	@Test
	public void signUpWithTheServersFormLogsTheUserIn() throws Exception {
		start();
		LoginActivity login = menu(R.id.relativeLayoutDeslogarSelector);
		CadastroDinamicoActivity form = form(login);
		String email = signUp(form);
		// The form hands its result to login first. Login must then be finishing, which back
		// checks inside backToMain.
		back(login, form);
		backToMain(login);
		assertEquals("DESLOGAR", menuLabel());
		assertEquals(email, prop("email"));
		// Logging in again with the same password proves the account, name and CPF were stored on
		// the server, not only locally.
		JSONObject again = server(email, "segredo1");
		assertEquals(1, again.getInt("status"));
		assertEquals("Ana Souza", again.getJSONObject("jsonData").getString("name"));
		assertEquals("12345678909", again.getJSONObject("jsonData").getString("cpf"));
	}

	/** The form's rules, one broken at a time (field, wrong value, message, right value), then all kept. */
	@Test
	public void signUpFormShowsTheFirstBrokenRule() throws Exception {
		start();
		CadastroDinamicoActivity form = form(menu(R.id.relativeLayoutDeslogarSelector));
		// Each row holds the field label (null means the first-name box), a rejected value, the
		// expected message and a value that fixes it (null leaves the rejected one). The rows
		// follow the order in which the form reports problems, and each earlier row is fixed
		// before the next save. For example, "11 9876" gives the phone message and "11 98765-4321"
		// clears it.
		String[][] rules = { { null, "Ana", "Preencha nome e sobrenome.", "Ana Souza" },
				{ "E-mail", "", "Preencha um email válido.", null },
				{ "E-mail", "ana@exemplo", "Preencha um email válido.", "ana." + System.nanoTime() + "@exemplo.com.br" },
				{ "Senha", "12345", "Preencha uma senha de pelo menos 6 dígitos.", "123456" },
				{ "Celular", "11 9876", "Preencha um telefone válido.", "11 98765-4321" },
				{ "CPF", "12345678900", "Preencha um CPF válido.", "12345678909" },
				{ "Nascimento", "31/02/1990", "Preencha uma data de nascimento válida.", "28/02/1990" } };
		for (String[] r : rules) {
			EditText box = r[0] == null ? (EditText) form.findViewById(R.id.activity_cadastro_dinamico_txt_first) : field(form, r[0]);
			box.setText(r[1]);
			// Two rows in a row expect the same e-mail message. Without the reset, the second
			// check would pass on the first row's toast.
			ShadowToast.reset();
			form.findViewById(R.id.activity_cadastro_dinamico_img_salvar).performClick();
			toast(r[2]);
			if (r[3] != null)
				box.setText(r[3]);
		}
		// All rules now hold, so the same button must lead to the success toast.
		form.findViewById(R.id.activity_cadastro_dinamico_img_salvar).performClick();
		toast(context.getString(R.string.evvirexToastCadastroOK));
	}

	@Test
	public void logInChecksTheUserFieldAndThePassword() throws Exception {
		// The account is made before start, so the launcher opens logged out.
		String email = account();
		start();
		assertEquals("LOGIN", menuLabel());
		LoginActivity login = menu(R.id.relativeLayoutDeslogarSelector);
		// An empty submit must stop at the user-field message before any password check.
		login.findViewById(R.id.btnLogin).performClick();
		toast("Você deve preencher o campo Usuário");
		// On this screen txtSenha holds the user's e-mail and txtRepeteSenha the password, as the
		// toasts above and below confirm.
		type(login, R.id.txtSenha, email);
		type(login, R.id.txtRepeteSenha, "errada");
		login.findViewById(R.id.btnLogin).performClick();
		toast("Usuário ou senha inválidos");
		type(login, R.id.txtRepeteSenha, "segredo1");
		login.findViewById(R.id.btnLogin).performClick();
		// Waits until login finishes after a good password, because back requires a finishing
		// child.
		until(login::isFinishing);
		backToMain(login);
		assertEquals("DESLOGAR", menuLabel());
		assertEquals(email, prop("email"));
	}

	@Test
	public void facebookLeadsANewUserThroughTheFormThenLogsHimIn() throws Exception {
		// A new uid for each run keeps the server from already knowing this Facebook user.
		String uid = "fb" + System.nanoTime();
		// The Facebook user is read from this system property as JSON with id, name and email. The
		// finally block clears it so other tests see no Facebook user.
		System.setProperty(Session.USER_PROPERTY, new JSONObject().put("id", uid).put("name", "Bia Lima")
				.put("email", uid + "@exemplo.com.br").toString());
		try {
			start();
			LoginActivity login = menu(R.id.relativeLayoutDeslogarSelector);
			// first as a Facebook user the server refuses: its message shows and the progress closes
			String user = System.getProperty(Session.USER_PROPERTY);
			// An empty id makes the server refuse. The test expects the server's message and a
			// closed progress dialog.
			System.setProperty(Session.USER_PROPERTY, new JSONObject(user).put("id", "").toString());
			login.findViewById(R.id.btnFacebookLogin).performClick();
			toast("Dados do Facebook ausentes");
			assertFalse(login.dialog.isShowing());
			System.setProperty(Session.USER_PROPERTY, user);
			login.findViewById(R.id.btnFacebookLogin).performClick();
			idle(500);
			// With a real id unknown to the server, the login screen opens the sign-up form
			// instead of logging in.
			final CadastroDinamicoActivity form = next(login);
			until(() -> ((ViewGroup) form.findViewById(R.id.activity_cadastro_dinamico_lyt_fields)).getChildCount() > 4);
			// The form comes pre-filled from Facebook: the name is set, the e-mail cannot be
			// edited and there is no password field. Only the CPF is left to type.
			assertEquals("Bia Lima", ((TextView) form.findViewById(R.id.activity_cadastro_dinamico_txt_first)).getText().toString());
			assertFalse(field(form, "E-mail").isEnabled());
			assertFalse(texts(form).contains("Senha"));
			field(form, "CPF").setText("12345678909");
			form.findViewById(R.id.activity_cadastro_dinamico_img_salvar).performClick();
			until(form::isFinishing);
			back(login, form);
			// Login finishes only after it gets the form's result, so the two hand-offs run in
			// this order.
			until(login::isFinishing);
			backToMain(login);
			assertEquals("DESLOGAR", menuLabel());
			assertEquals(uid + "@exemplo.com.br", prop("email"));

			// known now: the next Facebook log-in goes straight in, and brings his picture back
			context.getSharedPreferences("User", Context.MODE_PRIVATE).edit().clear().commit();
			new EvvirexCommons(context).deleteProfileImage();
			login = menu(R.id.relativeLayoutDeslogarSelector);
			login.findViewById(R.id.btnFacebookLogin).performClick();
			until(login::isFinishing);
			// RESULT_OK with the CPF in preferences shows that the known user went straight in,
			// with no form.
			assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
			assertEquals("12345678909", prop("cpf"));
			backToMain(login);
			// The menu picture must come back from the server at 96 pixels wide.
			assertEquals(96, menuPicture(96).getWidth());
		} finally {
			System.clearProperty(Session.USER_PROPERTY);
		}
	}

	@Test
	public void facebookSignUpThatGetsNoAnswerSaysSo() throws Exception {
		String uid = "fb" + System.nanoTime();
		System.setProperty(Session.USER_PROPERTY, new JSONObject().put("id", uid).put("name", "Bia Lima")
				.put("email", uid + "@exemplo.com.br").toString());
		try {
			start();
			LoginActivity login = menu(R.id.relativeLayoutDeslogarSelector);
			login.findViewById(R.id.btnFacebookLogin).performClick();
			idle(500);
			final CadastroDinamicoActivity form = next(login);
			until(() -> ((ViewGroup) form.findViewById(R.id.activity_cadastro_dinamico_lyt_fields)).getChildCount() > 4);
			// The form is saved as Facebook filled it, and it finishes on save.
			form.findViewById(R.id.activity_cadastro_dinamico_img_salvar).performClick();
			until(form::isFinishing);
			// The server stops after the form finishes but before login gets the result. Login's
			// follow-up request therefore gets no answer, which should show the failure toast and
			// close the dialog.
			StubServer.stop();
			back(login, form);
			toast(context.getString(R.string.evvirexToastCadastroNOK));
			assertFalse(login.dialog.isShowing());
		} finally {
			// The server restarts even if an assertion fails, so later tests can reach it.
			StubServer.start();
			System.clearProperty(Session.USER_PROPERTY);
		}
	}

	@Test
	public void forgottenPasswordIsChangedWithTheCodeSent() throws Exception {
		String email = account();
		start();
		LoginActivity login = menu(R.id.relativeLayoutDeslogarSelector);
		ForgotPasswordActivity forgot = tap(login, R.id.btnForgotPassword);
		// As on the login screen, txtSenha here holds the e-mail.
		type(forgot, R.id.txtSenha, email);
		forgot.findViewById(R.id.btnSendPassword).performClick();
		toast(context.getString(R.string.evvirexToastEmailSent));
		ForgotPassword2Activity step2 = next(forgot);
		// sentCode reads the code the server sent to this address, standing in for the user
		// reading the e-mail.
		type(step2, R.id.forgotPassTxtToken, StubServer.sentCode(email));
		type(step2, R.id.forgotPassTxtSenha1, "novasenha");
		type(step2, R.id.forgotPassTxtSenha2, "novasenha");
		step2.findViewById(R.id.forgotPassBtEnviar).performClick();
		toast("Senha alterada com sucesso.");
		// Step two's result must close the first step too.
		back(forgot, step2);
		assertTrue(forgot.isFinishing());
		assertEquals(1, server(email, "novasenha").getInt("status"));
		// After the change, the old password must fail (-1) and the new one succeed (1).
		assertEquals(-1, server(email, "segredo1").getInt("status"));
	}

	@Test
	@Config(qualifiers = "mcc999")
	public void phoneIsValidatedWithTheCodeTextedAfterSignUp() throws Exception {
		// The mcc999 qualifier selects resources where validatePhone is "true". This check keeps
		// the test from passing on the wrong configuration.
		assertEquals("true", context.getString(R.string.validatePhone));
		start();
		LoginActivity login = menu(R.id.relativeLayoutDeslogarSelector);
		CadastroDinamicoActivity form = form(login);
		String email = signUp(form);
		ValidatePhoneActivity phone = next(form);
		type(phone, R.id.txtPhone, "11 91234-5678");
		phone.findViewById(R.id.btnOk).performClick();
		back(form, phone);
		final PhoneTokenActivity token = next(form);
		// The typed "11 91234-5678" has to reach the server as "5511912345678", the number the
		// code is looked up by.
		type(token, R.id.txtToken, StubServer.sentCode("5511912345678"));
		token.findViewById(R.id.btnOk).performClick();
		until(token::isFinishing);
		// Results go back one level at a time: token to form, form to login, login to the
		// launcher.
		back(form, token);
		back(login, form);
		backToMain(login);
		assertEquals("DESLOGAR", menuLabel());
		JSONObject user = server(email, "segredo1").getJSONObject("jsonData");
		assertEquals("5511912345678", user.getString("phone"));
		assertEquals("Y", user.getString("phoneValidated"));
	}

	@Test
	public void logOutClearsTheSession() throws Exception {
		// The user is logged in before start, so the same menu item opens the log-out confirmation
		// instead of the login screen.
		loggedIn();
		start();
		assertEquals("DESLOGAR", menuLabel());
		DeslogarActivity confirm = menu(R.id.relativeLayoutDeslogarSelector);
		confirm.findViewById(R.id.activity_deslogar_bt_deslogar).performClick();
		backToMain(confirm);
		assertEquals("LOGIN", menuLabel());
		assertEquals("", prop("token"));
		// After log-out, the same menu item must lead to the login screen again.
		assertTrue(menu(R.id.relativeLayoutDeslogarSelector) instanceof LoginActivity);
	}

	/**
	 * Kept so a test can tap the hub's own buttons after leaving the profile form.
	 */
	protected PerfilActivity hub;

	/** The profile form, through the menu's profile hub. */
	protected PerfilDadosDinamicoActivity profile() throws Exception {
		hub = menu(R.id.relativeLayoutPerfilSelector);
		final PerfilDadosDinamicoActivity p = tap(hub, R.id.perfilPainel1);
		// As with the sign-up form, more than four rows is taken to mean the server's fields have
		// arrived.
		until(() -> ((ViewGroup) p.findViewById(R.id.activity_perfil_meusdados_dinamico_lyt_fields)).getChildCount() > 4);
		return p;
	}

	@Test
	public void profileEditIsSavedOnTheServerAndShownAgain() throws Exception {
		String email = loggedIn().getString("email");
		start();
		PerfilDadosDinamicoActivity p = profile();
		// "Maria Silva" is the name of the user loggedIn creates. Reading it shows the form loaded
		// the stored profile.
		assertEquals("Maria Silva", ((TextView) p.findViewById(R.id.activity_perfil_meusdados_dinamico_txt_first)).getText().toString());
		type(p, R.id.activity_perfil_meusdados_dinamico_txt_first, "Maria Souza");
		field(p, "Nascimento").setText("02/03/1990");
		// Finds the first view with the combo id, which in this form is the state list. The
		// selection goes by the adapter position of "SP".
		Spinner state = (Spinner) p.findViewById(R.id.component_field_combo_spinner);
		state.setSelection(((ArrayAdapter<String>) state.getAdapter()).getPosition("SP"));
		p.findViewById(R.id.activity_perfil_meusdados_dinamico_lbl_salvar).performClick();
		toast(context.getString(R.string.evvirexToastUpdateOK));
		JSONObject user = server(email, "segredo1").getJSONObject("jsonData");
		assertEquals("Maria Souza", user.getString("name"));
		assertEquals("02/03/1990", user.getString("birthday"));
		assertEquals("SP", user.getString("state"));
		// Reopening the form shows that the saved values come back from the server rather than
		// staying in the old screen.
		p = profile();
		assertEquals("Maria Souza", ((TextView) p.findViewById(R.id.activity_perfil_meusdados_dinamico_txt_first)).getText().toString());
		assertEquals("02/03/1990", field(p, "Nascimento").getText().toString());
		// The spinner's selection is read only after a further idle.
		idle(100);
		assertEquals("SP", ((Spinner) p.findViewById(R.id.component_field_combo_spinner)).getSelectedItem());
	}

	/** With the brand's form hiding the picture, the name is asked among the fields on sign-up and profile. */
	@Test
	public void nameIsAFieldOfTheFormsWhenThePictureIsHidden() throws Exception {
		// With the picture hidden, the name is asked in a "Nome completo" row instead of the
		// first-name box. The finally block turns the picture back on for other tests.
		StubServer.fields().put("showProfileImage", false);
		try {
			start();
			LoginActivity login = menu(R.id.relativeLayoutDeslogarSelector);
			CadastroDinamicoActivity form = form(login);
			String email = "novo." + System.nanoTime() + "@exemplo.com.br";
			field(form, "Nome completo").setText("Ana Souza");
			field(form, "E-mail").setText(email);
			field(form, "Senha").setText("segredo1");
			// No CPF is typed here, and sign-up still succeeds with this field list.
			form.findViewById(R.id.activity_cadastro_dinamico_img_salvar).performClick();
			toast(context.getString(R.string.evvirexToastCadastroOK));
			assertEquals("Ana Souza", server(email, "segredo1").getJSONObject("jsonData").getString("name"));
			back(login, form);
			backToMain(login);
			PerfilDadosDinamicoActivity p = profile();
			assertEquals("Ana Souza", field(p, "Nome completo").getText().toString());
			field(p, "Nome completo").setText("Ana Lima");
			p.findViewById(R.id.activity_perfil_meusdados_dinamico_lbl_salvar).performClick();
			toast(context.getString(R.string.evvirexToastUpdateOK));
			assertEquals("Ana Lima", server(email, "segredo1").getJSONObject("jsonData").getString("name"));
		} finally {
			StubServer.fields().put("showProfileImage", true);
		}
	}

	/** A brand's form that starts with a mandatory Sexo: it is asked as a field, and the name still saves. */
	@Test
	public void profileSavesWhenTheFormStartsWithAChoice() throws Exception {
		String email = loggedIn().getString("email");
		JSONArray list = StubServer.fields().getJSONArray("fields");
		// Swaps the first and sixth served fields, so a mandatory Sexo comes first and the name
		// moves to index 5. put(index, value) replaces in place, and the finally block swaps them
		// back and clears the flag.
		JSONObject name = list.getJSONObject(0), sexo = list.getJSONObject(5);
		list.put(0, sexo.put("mandatory", true)).put(5, name);
		try {
			start();
			PerfilDadosDinamicoActivity p = profile();
			p.findViewById(R.id.component_field_gender_female).performClick();
			field(p, "Nome completo").setText("Maria Souza");
			p.findViewById(R.id.activity_perfil_meusdados_dinamico_lbl_salvar).performClick();
			toast(context.getString(R.string.evvirexToastUpdateOK));
			JSONObject user = server(email, "segredo1").getJSONObject("jsonData");
			// Tapping the female option must reach the server as "F", while the moved name row
			// still saves.
			assertEquals("F", user.getString("gender"));
			assertEquals("Maria Souza", user.getString("name"));
		} finally {
			list.put(0, name).put(5, sexo.put("mandatory", false));
		}
	}

	/** Picks a w x h picture from the gallery on the profile form, crops it and saves the form. */
	protected void pickAndSave(PerfilDadosDinamicoActivity p, int w, int h) throws Exception {
		// Writes a PNG of the asked size into the cache directory, named by its width, to act as
		// the gallery's picture.
		File photo = new File(context.getCacheDir(), "galeria" + w + ".png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ProfilePictureActivity choose = tap(p, R.id.activity_perfil_meusdados_dinamico_img_perfil);
		choose.findViewById(R.id.btnEscolherGaleria).performClick();
		Intent pick = shadowOf(choose).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Answers the pick intent as the gallery would, with the file's URI as the result data.
		shadowOf(choose).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		Activity crop = next(choose);
		// The crop screen's result goes to the chooser, then the chooser's result goes to the
		// profile form, before the form is saved.
		back(choose, crop);
		back(p, choose);
		p.findViewById(R.id.activity_perfil_meusdados_dinamico_lbl_salvar).performClick();
		toast(context.getString(R.string.evvirexToastUpdateOK));
	}

	/** The picture the server keeps as this user's avatar, once it is that wide. */
	protected Bitmap avatar(String email, int width) throws Exception {
		// A one-element array lets the polling lambda hand out the decoded bitmap.
		final Bitmap[] b = new Bitmap[1];
		until(() -> {
			String url = server(email, "segredo1").getJSONObject("jsonData").getString("avatar");
			// An empty avatar URL means no picture yet. Each poll logs in again and downloads the
			// picture anew.
			b[0] = url.isEmpty() ? null : BitmapFactory.decodeStream(new URL(url).openStream());
			return b[0] != null && b[0].getWidth() == width;
		});
		return b[0];
	}

	@Test
	public void galleryPicturesAreCroppedUploadedAndShownInTheMenu() throws Exception {
		String email = loggedIn().getString("email");
		start();
		PerfilDadosDinamicoActivity p = profile();
		pickAndSave(p, 120, 60);
		// A 120 x 60 picture ends as a 60 x 60 avatar, and below a 40 x 80 one ends as 40 x 40.
		assertEquals(60, avatar(email, 60).getHeight());
		// Both saves end in the same toast, so the reset makes the second save wait for its own
		// toast.
		ShadowToast.reset();
		pickAndSave(p, 40, 80);
		assertEquals(40, avatar(email, 40).getHeight());
		// Leaves the profile form, then the hub, so the launcher shows the new picture.
		p.findViewById(R.id.activity_perfil_meusdados_dinamico_bt_voltar).performClick();
		hub.findViewById(R.id.btnMenuPerfil).performClick();
		backToMain(hub);
		assertEquals(40, menuPicture(40).getHeight());
	}

	@Test
	public void cameraPictureIsCroppedAfterTheSystemRecreatesTheScreen() throws Exception {
		loggedIn();
		start();
		PerfilDadosDinamicoActivity p = profile();
		p.findViewById(R.id.activity_perfil_meusdados_dinamico_img_perfil).performClick();
		// The chooser is built from the intent the profile form started, with its own controller,
		// so the test can recreate it.
		ActivityController<ProfilePictureActivity> choose = Robolectric.buildActivity(ProfilePictureActivity.class,
				shadowOf(p).getNextStartedActivity()).setup();
		// no media store here to take the camera's file in: its file address goes as it is
		choose.get().getApplicationInfo().targetSdkVersion = 30;
		choose.get().findViewById(R.id.btnEscolherCamera).performClick();
		Intent camera = shadowOf(choose.get()).getNextStartedActivity();
		Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		choose.recreate(); // the system reclaims the screen while the camera is in front
		shadowOf(choose.get()).receiveResult(camera, Activity.RESULT_OK, new Intent());
		// After recreation the crop screen must still get the camera's output path, so the path
		// has to survive the recreate.
		assertEquals(photo.getPath(), shadowOf(choose.get()).getNextStartedActivity().getStringExtra(CropImage.IMAGE_PATH));
	}

	@Test
	public void passwordIsChanged() throws Exception {
		String email = loggedIn().getString("email");
		start();
		// The password screen opens from a row of the profile form.
		ChangePasswordActivity change = tap(profile(), R.id.activity_perfil_meusdados_dinamico_lyt_senha);
		type(change, R.id.txtSenhaAntiga, "segredo1");
		type(change, R.id.txtSenhaNova1, "outrasenha");
		type(change, R.id.txtSenhaNova2, "outrasenha");
		change.findViewById(R.id.btnChangePassword).performClick();
		toast("Senha alterada com sucesso.");
		assertTrue(change.isFinishing());
		// The new password must log in on the server.
		assertEquals(1, server(email, "outrasenha").getInt("status"));
	}
}
