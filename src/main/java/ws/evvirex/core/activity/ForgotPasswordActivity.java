/*
 * First step of a lost-password reset: it checks connectivity and the typed email, then asks
 * LoginService in an AsyncTask to send a token to that address. On a reply with status 1 it reads
 * the code id from the reply's jsonData object and opens ForgotPassword2Activity with the email
 * and code id, using request code 1. When that screen reports RESULT_OK, onActivityResult finishes
 * this one too, so both screens close after a successful change.
 */
package ws.evvirex.core.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import org.json.JSONException;
import org.json.JSONObject;

import ws.evvirex.core.R;
import ws.evvirex.core.service.LoginService;
import ws.evvirex.core.utils.EvvirexCommons;
import ws.evvirex.core.utils.InternetChecker;
import ws.evvirex.core.utils.JsonUtils;
import ws.evvirex.core.utils.Validator;

public class ForgotPasswordActivity extends Activity {
	// services
	private EvvirexCommons evvirex;
	
	// componentes visuais
	private View rootView;
	private EditText txtEmail;
	private ImageButton btnSendPassword;
	private Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_password);
		
		// services
		this.evvirex = new EvvirexCommons(this);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); 
		this.txtEmail = (EditText) this.findViewById(R.id.txtSenha);
		this.rootView = this.findViewById(R.id.activityForgotPasswordRootView);
		this.btnSendPassword = (ImageButton) this.findViewById(R.id.btnSendPassword);
		this.btnSendPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnSendPasswordPressed();
			}
		});
		
		this.rootView.requestFocus();
	}
	
	private void btnSendPasswordPressed() {
		// esconde teclado
		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(this.txtEmail.getWindowToken(), 0);		
		
		// verifica informacoes preenchidas
		final String email = this.txtEmail.getText().toString();
		final boolean emailValid = Validator.validaEmail(email);
				
		// Connectivity is tested before the email format, so an offline user sees the internet
		// message even when the email is invalid.
		if (!InternetChecker.isOnline(this)) { // sem internet
			this.evvirex.showToast(
					this.getResources().getString(R.string.evvirexToastInternetTrocarSenha));
		} else if (!emailValid) {
			this.evvirex.showToast("Email inválido.");
		} 
		else { // dialogo de enviando e post
			this.dialog = this.evvirex.showDialog();
			this.sendPassword(email).execute();
		}
	}
	private AsyncTask<Void, Void, JSONObject> sendPassword(final String email) {
		return new AsyncTask<Void, Void, JSONObject>() {
			@Override
			protected JSONObject doInBackground(Void... params) {
				// Sends the text of the email field and passes the JSON reply, or null, to
				// onPostExecute on the main thread.
				return LoginService .sendPassword(txtEmail.getText().toString(), getApplicationContext());
			}

			@Override
			protected void onPostExecute(JSONObject result) {
				super.onPostExecute(result);
				if (result != null) {
					try {
						JSONObject resultJson = result.getJSONObject("result");
						if (resultJson != null) {
							if (resultJson.getInt("status") == 1) {
								evvirex.showToast(getResources().getString(R.string.evvirexToastEmailSent));

								Intent i = new Intent().setClass(ForgotPasswordActivity.this,
										ForgotPassword2Activity.class);
								Bundle b = new Bundle();
								b.putString("email", txtEmail.getText().toString());
								// code_id must sit inside result.jsonData, because
								// ForgotPassword2Activity needs it together with the email to
								// submit the new password.
								b.putString("code_id", JsonUtils.getJsonObjForName(resultJson, "jsonData", null)
										.getString("code_id"));
								i.putExtras(b);
								// onActivityResult matches request code 1, and this screen stays
								// open underneath so the user can return to it.
								startActivityForResult(i, 1);
							}
							else {
								final String msg = result.getJSONObject("result").getString("message");
								evvirex.showToast(msg);
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					evvirex.showToast(getResources().getString(R.string.evvirexToastSenhaAlteradaNOK));
				}
				
				// This line is reached after the try/catch on every path, so the progress dialog
				// closes even after a JSON parse failure.
				dialog.dismiss();
			}
		};
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK from request 1 closes this screen; backing out of the second screen
		// leaves this one open for another try.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			this.finish();
		}
	}
}
