/*
 * Edits the signed-in user's profile (name, e-mail, CPF, phone), filling the form from the "User"
 * shared preferences and sending changes to PerfilService. onCreateView builds or reuses a cached
 * view and creates the input masks. onResume attaches the masks and reloads the stored values, and
 * onPause detaches the masks, so these two must stay paired. actionSalvar validates CPF and phone,
 * then runs saveCadastro's task, which calls the service off the main thread. On success the task
 * writes name, phone and CPF back to preferences without mask punctuation.
 */
package ws.evvirex.loyalty.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import ws.evvirex.core.activity.ChangePasswordActivity;
import ws.evvirex.core.service.PerfilService;
import ws.evvirex.core.utils.EvvirexCommons;
import ws.evvirex.core.utils.InternetChecker;
import ws.evvirex.core.utils.Mask;
import ws.evvirex.core.utils.Validator;
import ws.evvirex.loyalty.R;

public class PerfilFragment extends Fragment {

	protected EvvirexCommons evvirex;
	protected EditText txtNome, txtEmail, txtCpf, txtTelefone;
	protected TextView lbAjuda, lbTrocarSenha;
	protected View layoutAjuda, layoutTrocarSenha;
	protected TextView label1,label2,label3,label4;
	protected Dialog dialog;
	protected TextWatcher maskTelefone,maskCpf;
	/**
	 * Inflated once and kept across view recreations.
	 */
	protected View view;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needed for onCreateOptionsMenu to be called for this fragment.
		setHasOptionsMenu(true);
		evvirex = new EvvirexCommons(getActivity());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		if(view == null)
		{
			view = inflater.inflate(R.layout.fragment_perfil, container, false);
		}
		else
		{
			((ViewGroup) view.getParent()).removeView(view);
		}
		
		txtNome = ((EditText)view.findViewById(R.id.txtCadastroNome));
		txtCpf = ((EditText) view.findViewById(R.id.txtCadastroCpf));
		txtEmail = ((EditText) view.findViewById(R.id.txtCadastroEmail));
		txtTelefone = ((EditText) view.findViewById(R.id.txtCadastroTelefone));
		lbAjuda = ((TextView) view.findViewById(R.id.txtCadastro5));
		lbTrocarSenha = ((TextView) view.findViewById(R.id.txtCadastro6));
		layoutAjuda = view.findViewById(R.id.cadastroLayoutAjuda);
		layoutTrocarSenha = view.findViewById(R.id.cadastroLayoutSenha);
		label1 = (TextView) view.findViewById(R.id.txtCadastro1);
		label2 = (TextView) view.findViewById(R.id.txtCadastro2);
		label3 = (TextView) view.findViewById(R.id.txtCadastro3);
		label4 = (TextView) view.findViewById(R.id.txtCadastro4);


		evvirex.setDefaultFont(txtNome, txtCpf, txtEmail, txtTelefone, lbAjuda, lbTrocarSenha,label1,label2,label4,label3);

		// The masks are built here but attached only in onResume.
		maskCpf = Mask.insert("###.###.###-##", txtCpf);
		maskTelefone = Mask.insert("## #####-####", txtTelefone);

		txtEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// Any focus change on the e-mail field, gained or lost, moves focus to the phone
				// field.
				txtTelefone.requestFocus();
			}
		});

		layoutTrocarSenha.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				actionTrocarSenha();
			}
		});

		// The help entry starts hidden, so its click handler fires only if the layout is made
		// visible.
		layoutAjuda.setVisibility(View.GONE);
		layoutAjuda.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				actionAjuda();
			}
		});
		
		return view;
	}

	@Override
	public void onResume() {

		super.onResume();
		
		String tokenGuardada = evvirex.getProperty("FBAccessTokenKey");
		// A non-empty value stored under "FBAccessTokenKey" hides the password-change entry;
		// otherwise the entry is shown.
		if(tokenGuardada != null && !tokenGuardada.isEmpty())
			layoutTrocarSenha.setVisibility(View.GONE);
		else
			layoutTrocarSenha.setVisibility(View.VISIBLE);
		
		// Added here and removed in onPause; without the removal, each resume would stack another
		// copy of the same watcher on the field.
		txtCpf.addTextChangedListener(maskCpf);
		txtTelefone.addTextChangedListener(maskTelefone);

		// Runs after the masks are attached, so the setText calls on CPF and phone pass through
		// the mask watchers.
		loadInformation();
		
		if(!InternetChecker.isOnline(getActivity()))
			evvirex.showToast(getResources().getString(R.string.evvirexToastInternet));
	}

	@Override
	public void onPause() {
		super.onPause();

		txtCpf.removeTextChangedListener(maskCpf);
		txtTelefone.removeTextChangedListener(maskTelefone);
		
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		super.onCreateOptionsMenu(menu, inflater);

		// The items are added by title only, with no item ids, so the titles are what tell them
		// apart.
		menu.add("salvar").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add("logoff").setIcon(R.drawable.btlogin).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	public void actionAjuda() {

		evvirex.showToast(getActivity().getResources().getString(R.string.evvirexToastEmBreve));
	}

	public void actionTrocarSenha() {

		Intent intent = new Intent(getActivity(), ChangePasswordActivity.class);

		startActivity(intent);
	}

	public void actionSalvar() {
		boolean verifiedCPF = true;
		boolean verifiedPhone = true;

		// parseBoolean yields true only for "true" in any letter case; any other resource value
		// skips CPF validation and leaves verifiedCPF true.
		boolean shouldValidateCpf = Boolean.parseBoolean(getResources().getString(R.string.cpfObrigatorio));

		if(shouldValidateCpf)
			verifiedCPF = Validator.validaCPF(txtCpf.getText().toString());

		verifiedPhone = Validator.validaTelefone(txtTelefone.getText().toString());

		boolean allValid = verifiedCPF && verifiedPhone;

		// When both fields fail, only the CPF message is shown.
		if(allValid)
			saveCadastro().execute();
		else if(verifiedCPF == false)
			evvirex.showToast(getActivity().getResources().getString(R.string.evvirexToastInvalidCpf));
		else if(verifiedPhone == false)
			evvirex.showToast(getActivity().getResources().getString(R.string.evvirexToastInvalidPhone));
	}

	protected void loadInformation() {

		SharedPreferences prefs = getActivity().getSharedPreferences("User", Context.MODE_PRIVATE);

		// The fields are filled only when a non-empty "token" is stored; with no token the form is
		// left as it is.
		if(prefs != null && prefs.getString("token", null) != null && !prefs.getString("token", "").equalsIgnoreCase("")) {

			txtNome.setText(prefs.getString("name", ""));
			txtEmail.setText(prefs.getString("email", ""));

			String telefone = prefs.getString("phone", "");
			txtTelefone.setText("");
			txtTelefone.setText(telefone);

			String cpf = prefs.getString("cpf", "");
			txtCpf.setText("");
			txtCpf.setText(cpf);

		}
	}

	protected AsyncTask<Void, Void, String> saveCadastro() {

		// The dialog is shown on the calling thread before the task is returned; onPostExecute
		// dismisses it.
		dialog = evvirex.showDialog();

		return new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {

				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(txtNome.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(txtCpf.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(txtTelefone.getWindowToken(), 0);

				SharedPreferences prefs = getActivity().getSharedPreferences("User", Context.MODE_PRIVATE);

				String nome = txtNome.getText().toString();
				String email = txtEmail.getText().toString();
				String cpf = txtCpf.getText().toString();
				String telefone = txtTelefone.getText().toString();

				// A missing token is sent as an empty string.
				String token = prefs.getString("token", "");

				// Result convention read by onPostExecute: null for no response or unreadable
				// JSON, "" for status 1, otherwise the server's message.
				String message = null;

				JSONObject ret = PerfilService.user(token, email, nome, cpf, telefone);
				if(ret == null)
					message = null;
				else {
					try {
						JSONObject result = ret.getJSONObject("result");
						message = result.getString("message");

						// Status 1 overrides the message, so
						// {"result":{"status":1,"message":"ok"}} yields "".
						if(result.getInt("status") == 1)
							message = "";
					} catch (JSONException e) {
						e.printStackTrace();
						message = null;
					}
				}

				return message;
			}

			@Override
			protected void onPostExecute(String msg) {
				super.onPostExecute(msg);
				dialog.dismiss();

				// Only "" counts as success; a non-empty server message is shown as an error
				// toast.
				if(msg != null && msg.equals("")) {
					//Salvando dados do usuário nas preferences.
					SharedPreferences preferences = getActivity().getSharedPreferences("User", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();

					String nome = txtNome.getText().toString();
					// Mask punctuation is stripped before storing: "123.456.789-09" becomes
					// "12345678909" and "11 98765-4321" becomes "11987654321". Only name, phone
					// and cpf are written; the e-mail is not.
					String cpf = txtCpf.getText().toString().replace("-", "").replace(".", "");
					String telefone = txtTelefone.getText().toString().replace("-", "").replace(" ", "");

					editor.putString("name", nome);
					editor.putString("phone", telefone);
					editor.putString("cpf", cpf);

					//Confirmando alterações.
					editor.commit();

					evvirex.showToast(getResources().getString(R.string.evvirexToastUpdateOK));
				} else {
					if(msg == null)
						evvirex.showToast(getResources().getString(R.string.evvirexToastUpdateNOK));
					else
						evvirex.showToast(msg);
				}
			}
		};
	}

}
