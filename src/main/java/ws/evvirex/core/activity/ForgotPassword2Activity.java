/*
 * Completes a lost-password reset: the user types the token received by email and the new password
 * twice, and the screen sends them along with the email and code id from its launching intent. The
 * send and resend buttons each show a progress dialog, store it in the shared dialog field, and
 * start an AsyncTask that calls LoginService off the main thread and handles the JSON reply in
 * onPostExecute. A successful change returns RESULT_OK and closes the screen, and the launching
 * screen uses that result to close itself as well.
 */
package ws.evvirex.core.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import org.json.JSONException;
import org.json.JSONObject;

import ws.evvirex.core.R;
import ws.evvirex.core.service.LoginService;
import ws.evvirex.core.utils.EvvirexCommons;
import ws.evvirex.core.utils.InternetChecker;

public class ForgotPassword2Activity extends Activity {
	
	private EvvirexCommons evvirex;
	private Dialog dialog;
	
	private String email;
	private String codeId;
	
	// componentes visuais
	private View rootView;
	private EditText txtToken;
	private EditText txtSenhaNova1;
	private EditText txtSenhaNova2;
	private ImageView btnEnviar;
	private ImageView btnReEnviar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_password_2);
		
		this.evvirex = new EvvirexCommons(this);
		
		// Resizing the window for the soft keyboard keeps the lower fields and buttons reachable
		// while typing.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); 
		
		// The launching intent must carry the extras "email" and "code_id"; both are kept for the
		// resend and change requests.
		Bundle b = getIntent().getExtras();
		this.email = b.getString("email");
		this.codeId = b.getString("code_id");

		this.rootView = this.findViewById(R.id.activityForgotPassword2RootView);
		
		this.txtToken = (EditText) this.findViewById(R.id.forgotPassTxtToken);
		this.txtSenhaNova1 = (EditText) this.findViewById(R.id.forgotPassTxtSenha1);
		this.txtSenhaNova2 = (EditText) this.findViewById(R.id.forgotPassTxtSenha2);
		this.btnEnviar = (ImageView) this.findViewById(R.id.forgotPassBtEnviar);
		this.btnReEnviar = (ImageView) this.findViewById(R.id.forgotPassBtReenviar);
				
		this.btnEnviar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				actionChangePasswordByToken();
			}
		});

		this.btnReEnviar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				actionReenviarToken();
			}
		});
		
		// estilizado padrao
		this.evvirex.setDefaultFont(this.txtToken, this.txtSenhaNova1, this.txtSenhaNova2);
		
		this.rootView.requestFocus();
	}
	
	/**
	 * Resends the token to the email from the intent; unlike the change action it runs no online
	 * check first.
	 */
	private void actionReenviarToken() {
		this.dialog = this.evvirex.showDialog();
		this.sendPassword(this.email).execute();
	}
	private AsyncTask<Void, Void, JSONObject> sendPassword(final String email) {
		return new AsyncTask<Void, Void, JSONObject>() {
			@Override
			protected JSONObject doInBackground(Void... params) {
				return LoginService.sendPassword(email, getApplicationContext());
			}

			@Override
			protected void onPostExecute(JSONObject result) {
				super.onPostExecute(result);
				if (result != null) {
					try {
						// The reply is read as {"result": {"status": ..., "message": ...}}, where
						// status 1 means success and any other status shows the server's message.
						if (result.getJSONObject("result").getInt("status") == 1) {
							evvirex.showToast(getResources().getString(R.string.evvirexToastEmailSent));
						}
						else {
							final String msg = result.getJSONObject("result").getString("message");
							evvirex.showToast(msg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					evvirex.showToast(getResources().getString(R.string.evvirexToastSenhaAlteradaNOK));
				}
				
				// This runs after the try/catch, so the dialog closes on success, on a server
				// error, on a JSON parse failure and on a null reply.
				dialog.dismiss();
			}
		};
	}
	private void actionChangePasswordByToken() {
		this.evvirex.hideKeyboards(this.txtToken, this.txtSenhaNova1, this.txtSenhaNova2);
		
		// The checks run in order and the first failure wins, so an empty string afterwards means
		// every check passed; for example, token "abc" with passwords "x" and "y" stops at the
		// mismatch message.
		String message = "";
		
		final String token = this.txtToken.getText().toString();
		final String senhaNova1 = this.txtSenhaNova1.getText().toString();
		final String senhaNova2 = this.txtSenhaNova2.getText().toString();
		
		if (token.isEmpty()) {
			message = "Preencha o token.";
		} else if (senhaNova1.isEmpty()) {
			message = "Preencha a senha nova.";
		} else if (senhaNova2.isEmpty()) {
			message = "Preencha a confirmação de senha.";
		} else if (!senhaNova1.equals(senhaNova2)) {
			message = "Senhas novas diferentes.";
		} else if (!InternetChecker.isOnline(this)) {
			message = "Você deve estar conectado para trocar a senha.";
		}
		
		if (!message.equals("")) { // erro de validacao
			this.evvirex.showToast(message);
		} else {
			this.dialog = this.evvirex.showDialog();
			this.changePasswordByToken(token, senhaNova1).execute();
		}
	}
	private AsyncTask<Void, Void, JSONObject> changePasswordByToken(final String tokenEmail,
			final String passwordNew) {
		return new AsyncTask<Void, Void, JSONObject>() {
			@Override
			protected JSONObject doInBackground(Void... params) {
				return LoginService.changeLostPassword(passwordNew, tokenEmail, codeId, getApplicationContext());
			}

			@Override
			protected void onPostExecute(JSONObject result) {
				super.onPostExecute(result);

				// Dismissing before parsing closes the dialog even when a JSONException is thrown
				// below.
				dialog.dismiss();
				
				if (result != null) {
					try {
						JSONObject resultJson = result.getJSONObject("result");
						if (resultJson.getInt("status") == 1) {
							final String message = "Senha alterada com sucesso.";
							evvirex.showToast(message);
							// RESULT_OK tells the launching screen that the password was changed.
							setResult(Activity.RESULT_OK);
							finish();
						} else {
							final String message = resultJson.getString("message");
							evvirex.showToast(message);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {

					final String message = "Erro ao alterar senha.";
					evvirex.showToast(message);
				}
			}
		};
	}
}
