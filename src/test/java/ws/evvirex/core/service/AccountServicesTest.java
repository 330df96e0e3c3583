/*
 * Calls the account services directly against StubServer, without screens: sign-up from the served
 * form, log-in, password recovery and change, phone codes, Facebook log-in, profile updates,
 * picture uploads and push registration. Callback services write into an AtomicReference that
 * await reads, and the JSON answers go through result before status and jsonData are checked. Each
 * test uses a new e-mail from newEmail, so accounts made in one test do not clash with another's.
 */
package ws.evvirex.core.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;

import server.StubServer;
import ws.evvirex.core.model.FieldModel;
import ws.evvirex.core.model.FieldsConfig;

/** LoginCadastroService, SignupService, LoginService, PerfilService, ImageUploadService, PushService. */
public class AccountServicesTest extends ServerTest {

	@Test
	public void signupWithTheServedFormThenLogin() throws Exception {
		// Holds the callback's FieldsConfig, for await to read once it is set.
		final AtomicReference<FieldsConfig> config = new AtomicReference<FieldsConfig>();
		LoginCadastroService.getFieldsConfig(new LoginCadastroService.LoginCadastroServiceCallback() {
			public void onSucess(FieldsConfig fieldsConfig) { config.set(fieldsConfig); }
			public void onError(String message) { }
		});
		HashMap<FieldModel, String> values = new HashMap<FieldModel, String>();
		String email = newEmail();
		// Gives every served field a value: the e-mail, the password "segredo1", the name, and
		// "SP" for any other field.
		for (FieldModel f : await(config).getFields())
			values.put(f, f.getJsonName().equals("email") ? email : f.getJsonName().equals("password") ? "segredo1"
					: f.getJsonName().equals("name") ? "João Souza" : "SP");
		assertEquals("name", config.get().getFields().get(0).getJsonName());

		JSONObject signed = result(SignupService.signupDinamico(context, "reg-a", values));
		assertEquals(1, signed.getInt("status"));
		assertTrue(signed.getJSONObject("jsonData").getString("token").matches("[0-9a-f]{32}"));
		// The same values a second time get -1, because the e-mail is already taken. The first
		// answer's token is 32 lower-case hex digits.
		assertEquals(-1, result(SignupService.signupDinamico(context, "reg-a", values)).getInt("status"));

		// The e-mail in upper case still logs in, so the address is matched without regard to
		// case.
		JSONObject login = result(LoginService.makeLogin(email.toUpperCase(), "segredo1", "1.0", context));
		assertEquals(1, login.getInt("status"));
		assertEquals("João Souza", login.getJSONObject("jsonData").getString("name"));
		assertEquals("SP", login.getJSONObject("jsonData").getString("state"));
		JSONObject wrong = result(LoginService.makeLogin(email, "outra", "1.0", context));
		assertEquals(-1, wrong.getInt("status"));
		assertEquals("Usuário ou senha inválidos", wrong.getString("message"));

		final AtomicReference<String> beacon = new AtomicReference<String>();
		LoginCadastroService.getBeaconMessage(new LoginCadastroService.BeaconServiceCallback() {
			public void onSucess(String message) { beacon.set(message); }
			public void onError(String message) { }
		});
		// The beacon message must begin with "Bem-vindo".
		assertTrue(await(beacon).startsWith("Bem-vindo"));
	}

	@Test
	public void lostAndChangedPasswordsAndThePhoneCode() throws Exception {
		String email = newEmail();
		String token = signup(email).getString("token");
		String codeId = result(LoginService.sendPassword(email, context)).getJSONObject("jsonData").getString("code_id");
		String code = StubServer.sentCode(email);
		// The wrong code is "000000", or "111111" if "000000" happens to be the sent code, so it
		// always differs from the right one.
		assertEquals(-1, result(LoginService.changeLostPassword("nova123", code.equals("000000") ? "111111" : "000000", codeId, context)).getInt("status"));
		assertEquals(1, result(LoginService.changeLostPassword("nova123", code, codeId, context)).getInt("status"));
		// After the reset, only the new password logs in.
		assertEquals(-1, result(LoginService.makeLogin(email, "segredo1", "1.0", context)).getInt("status"));
		assertEquals(1, result(LoginService.makeLogin(email, "nova123", "1.0", context)).getInt("status"));

		// Changing the password checks the current one ("nova123" by now), so the first password
		// is refused with this message.
		JSONObject wrongOld = result(LoginService.changePassword("segredo1", "outra99", token, context));
		assertEquals("Senha atual incorreta", wrongOld.getString("message"));
		assertEquals(1, result(LoginService.changePassword("nova123", "outra99", token, context)).getInt("status"));
		assertEquals(1, result(LoginService.makeLogin(email, "outra99", "1.0", context)).getInt("status"));

		int phoneCodeId = result(SignupService.validatePhone("5511912345678", token)).getJSONObject("jsonData").getInt("code_id");
		// The phone code "x" is refused. The code sent to the number, with the code_id from
		// validatePhone, is accepted and stores the phone.
		assertEquals(-1, result(LoginService.sendPhoneToken("x", phoneCodeId + "", token, context)).getInt("status"));
		assertEquals(1, result(LoginService.sendPhoneToken(StubServer.sentCode("5511912345678"), phoneCodeId + "", token, context)).getInt("status"));
		assertEquals("5511912345678", result(LoginService.makeLogin(email, "outra99", "1.0", context)).getJSONObject("jsonData").getString("phone"));
	}

	@Test
	public void facebookUserIsUnknownUntilSignedUp() throws Exception {
		String uid = "1000" + System.nanoTime();
		// -5 is the status for a Facebook uid the server does not know yet.
		assertEquals(-5, result(LoginService.signinFacebook("Ana", uid, "fb-access", context)).getInt("status"));
		HashMap<FieldModel, String> values = new HashMap<FieldModel, String>();
		values.put(new FieldModel(new JSONObject("{\"id\":1,\"jsonName\":\"name\",\"isJsonData\":true}")), "Ana Lima");
		values.put(new FieldModel(new JSONObject("{\"id\":2,\"jsonName\":\"email\"}")), newEmail());
		// Signing up with the uid and access token links them, so the same Facebook log-in then
		// returns the stored name.
		assertEquals(1, result(SignupService.signupDinamicoFacebook(context, "reg-fb", uid, "fb-access", values)).getInt("status"));
		JSONObject login = result(LoginService.signinFacebook("Ana", uid, "fb-access", context));
		assertEquals("Ana Lima", login.getJSONObject("jsonData").getString("name"));
	}

	@Test
	public void profileUpdateAndAvatarAreKept() throws Exception {
		String email = newEmail();
		String token = signup(email).getString("token");
		HashMap<FieldModel, String> values = new HashMap<FieldModel, String>();
		values.put(new FieldModel(new JSONObject("{\"id\":1,\"jsonName\":\"name\",\"isJsonData\":true}")), "Maria Souza Ção");
		values.put(new FieldModel(new JSONObject("{\"id\":2,\"jsonName\":\"email\"}")), email);
		assertEquals("Maria Souza Ção", result(PerfilService.userDinamico(token, values)).getJSONObject("jsonData").getString("name"));
		// An unknown token is refused with -1.
		assertEquals(-1, result(PerfilService.userDinamico("0123456789abcdef0123456789abcdef", values)).getInt("status"));
		assertEquals(1, result(PerfilService.user(token, email, "", "{}")).getInt("status")); // sex left empty

		File avatar = image("avatar");
		final AtomicReference<String> answer = new AtomicReference<String>();
		ImageUploadService.sendProfilePictureToServer(token, avatar, new ImageUploadService.ImageUploadCallback() {
			public void onSucess(String afterUpload) { answer.set(afterUpload); }
			public void onError() { answer.set("error"); }
		});
		JSONObject uploaded = result(new JSONObject(await(answer)));
		// A successful picture upload answers with status 0, not 1, and with the image's URL.
		assertEquals(0, uploaded.getInt("status"));
		try (InputStream in = new URL(uploaded.getString("imageURL")).openStream()) {
			// The bytes served at the URL must equal the uploaded file.
			assertArrayEquals(Files.readAllBytes(avatar.toPath()), in.readAllBytes());
		}
		JSONObject login = result(LoginService.makeLogin(email, "segredo1", "1.0", context)).getJSONObject("jsonData");
		assertEquals(uploaded.getString("imageURL"), login.getString("avatar"));
		// The upload sets the avatar but leaves the thumbnail empty, and the earlier name change
		// is kept.
		assertEquals("", login.getString("thumbnail"));
		assertEquals("Maria Souza Ção", login.getString("name"));

		// Cleared, so await waits for this upload's answer instead of the previous one.
		answer.set(null);
		ImageUploadService.sendPictureToServer(token, avatar, new ImageUploadService.ImageUploadCallback() {
			public void onSucess(String afterUpload) { answer.set(afterUpload); }
			public void onError() { answer.set("error"); }
		});
		try (InputStream in = new URL(result(new JSONObject(await(answer))).getString("imageURL")).openStream()) {
			assertArrayEquals(Files.readAllBytes(avatar.toPath()), in.readAllBytes());
		}

		answer.set(null);
		ImageUploadService.sendPictureToServer("unknown-token-0000000000", avatar, new ImageUploadService.ImageUploadCallback() {
			public void onSucess(String afterUpload) { answer.set(afterUpload); }
			public void onError() { answer.set("error"); }
		});
		// "error" would not parse as JSON, so this passes only if the refusal (-1) comes back
		// through onSucess.
		assertEquals(-1, result(new JSONObject(await(answer))).getInt("status"));
	}

	@Test
	public void pushesGoToTheRegisteredId() throws Exception {
		JSONObject user = signup(newEmail());
		// Registering with an unknown token fails, so no push may reach "reg-x".
		assertEquals(-1, result(PushService.register("0123456789abcdef0123456789abcdef", "reg-x")).getInt("status"));
		assertEquals(1, result(PushService.register(user.getString("token"), "reg-push")).getInt("status"));
		// Scoring 3 points for the user's clientIdHex sends one "earpoints" push to the registered
		// id, and its message mentions "3 pontos".
		assertEquals(1, result(PontuarService.fakePontuar("1", user.getString("clientIdHex"), 3.0)).getInt("status"));
		List<Map<String, String>> pushes = StubServer.takePushes("reg-push");
		assertEquals(1, pushes.size());
		assertEquals("earpoints", new JSONObject(pushes.get(0).get("jsonData")).getString("action"));
		assertTrue(pushes.get(0).get("message").contains("3 pontos"));
		assertTrue(StubServer.takePushes("reg-x").isEmpty());
	}
}
