/*
 * Lets a signed-in user change their password. actionChangePassword checks the three fields and
 * connectivity locally, then changePassword sends the old and new password with the token from the
 * "User" preferences and reports the server's answer. The progress dialog opened before the task
 * is dismissed in its onPostExecute, and a status of 1 closes the screen.
 */
package ws.evvirex.core.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;

import org.json.JSONException;
import org.json.JSONObject;

import ws.evvirex.core.R;
import ws.evvirex.core.service.LoginService;
import ws.evvirex.core.utils.EvvirexCommons;
import ws.evvirex.core.utils.InternetChecker;

public class ChangePasswordActivity extends Activity{
	
	private EvvirexCommons evvirex;
	
	private EditText txtSenhaAntiga, txtSenhaNova1, txtSenhaNova2;
	private ImageButton btnChangePassword;

	private Dialog dialog;
    
    private View rootView; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);
		// Resizing keeps the fields visible above the soft keyboard.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		evvirex = new EvvirexCommons(this);
		
		txtSenhaAntiga = (EditText)findViewById(R.id.txtSenhaAntiga);
		txtSenhaNova1 = (EditText)findViewById(R.id.txtSenhaNova1);
		txtSenhaNova2 = (EditText)findViewById(R.id.txtSenhaNova2);
		btnChangePassword = (ImageButton)findViewById(R.id.btnChangePassword);
		
		rootView = findViewById(R.id.changePasswordRootView);
		
		btnChangePassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				actionChangePassword();
			}
		});
		
		evvirex.setDefaultFont(txtSenhaAntiga, txtSenhaNova1, txtSenhaNova2);
		
		// forçando o foco para o seu próprio layout
		rootView.requestFocus();
		
	}
	
	private void actionChangePassword() {
		evvirex.hideKeyboards(txtSenhaAntiga, txtSenhaNova1, txtSenhaNova2);
		
		// Checks run in order and only the first failing message is shown; an empty message means
		// all passed, e.g. matching new passwords while offline yield only the connection message.
		String message = "";
		
		String senhaAntiga = this.txtSenhaAntiga.getText().toString();
		String senhaNova1 = this.txtSenhaNova1.getText().toString();
		String senhaNova2 = this.txtSenhaNova2.getText().toString();

		if (senhaAntiga.isEmpty()) {
			message = "Preencha a senha antiga.";
		} else if (senhaNova1.isEmpty()) {
			message = "Preencha a senha nova.";
		} else if (senhaNova2.isEmpty()) {
			message = "Preencha a confirmação de senha.";
		} else if (!(senhaNova1.equals(senhaNova2))) {
			message = "Senhas novas diferentes.";
		} else if (!InternetChecker.isOnline(this)) {
			message = "Você deve estar conectado para trocar a senha.";
		}
		
		if (!message.equals("")) {
			evvirex.showToast(message);
		} else {
			this.dialog = evvirex.showDialog();
			changePassword(senhaAntiga, senhaNova1).execute();
		}
		
	}
	
	private AsyncTask<Void, Void, JSONObject> changePassword(final String passwordOld, final String passwordNew) {
		return new AsyncTask<Void, Void, JSONObject>() {
			@Override
			protected JSONObject doInBackground(Void... params) {
				SharedPreferences preferences = getSharedPreferences("User",
						Context.MODE_PRIVATE);
				// A missing token is sent as an empty string.
				final String token = preferences.getString("token", "");
				return LoginService.changePassword(passwordOld, passwordNew, token, getApplicationContext());
			}
			
			@Override
			protected void onPostExecute(JSONObject result) {
				super.onPostExecute(result);
				
				dialog.dismiss();
				
				// A null result counts as a failure, any status other than 1 shows the server
				// message, and a malformed reply is only logged, with the dialog already
				// dismissed.
				if (result != null) {
					try {
						JSONObject resultJson = result.getJSONObject("result");
						if (resultJson.getInt("status") == 1) {
							String message = "Senha alterada com sucesso.";
							evvirex.showToast(message);
							finish();
						} else {
							String message = resultJson.getString("message");
							evvirex.showToast(message);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					String message = "Erro ao alterar senha.";
					evvirex.showToast(message);
				}
				
			}
		};
	}

}
