/*
 * Profile screen that fills its fields from the "User" shared preferences when a token is stored
 * there, formats CPF, phone and birth date with input masks, and sends edits to the server through
 * PerfilService. The inflated view is built once in onCreateView and reused. onResume attaches the
 * mask watchers, reloads the data and locks or unlocks fields depending on a stored
 * "FBAccessTokenKey". onPause detaches the watchers. actionSalvar validates the fields, opens the
 * shared dialog and runs a background task whose onPostExecute closes that dialog, writes the
 * saved values back to preferences and reports the outcome.
 */
package ws.evvirex.core.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import ws.evvirex.core.R;
import ws.evvirex.core.activity.ChangePasswordActivity;
import ws.evvirex.core.service.PerfilService;
import ws.evvirex.core.utils.Debug;
import ws.evvirex.core.utils.EvvirexCommons;
import ws.evvirex.core.utils.InternetChecker;
import ws.evvirex.core.utils.Mask;
import ws.evvirex.core.utils.Validator;

/**
 * Profile fragment whose logoff step ends in the overridable setTabAfterLogoff hook, so subclasses
 * decide where to go after logoff.
 */
public class PerfilFragment extends Fragment {

    /**
     * Kept across onCreateView calls so field contents survive when the fragment's view is
     * recreated.
     */
    protected View view;
    protected EditText txtNome, txtCpf, txtEmail, txtTelefone;
    protected EvvirexCommons evvirex;

    /**
     * Created in onCreateView, attached in onResume and removed in onPause, so each field has one
     * watcher per resumed period.
     */
    protected TextWatcher maskCpf, maskTelefone;

    /**
     * Holds either "masculino" or "feminino". It is sent to the service and stored as "gender",
     * and loadInformation maps it back by its first letter.
     */
    private String selectedSex = "masculino";

    protected View layoutAjuda;
    protected View layoutTrocarSenha;
    protected View layoutSair;

    protected TextView lbAjuda;
    protected TextView lbTrocarSenha;

    private EditText txtNascimento;
    private TextWatcher maskNascimento;
    private Spinner spnEstado;

    protected TextView label1, label2, label3, label4;

    /**
     * Assigned in actionSalvar just before the save task runs; onPostExecute dismisses it, so the
     * task must not start without it.
     */
    protected Dialog dialog;

    protected ImageButton btSexMasc, btSexFemi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        evvirex = new EvvirexCommons(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On later calls the kept view is still attached to its old container. It is detached
        // first, because Android throws IllegalStateException when a view that already has a
        // parent is added to a new one.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_perfil, container, false);
        } else {
            ((ViewGroup) view.getParent()).removeView(view);
        }

        txtNome = (EditText) view.findViewById(R.id.txtCadastroNome);
        txtCpf = (EditText) view.findViewById(R.id.txtCadastroCpf);
        txtEmail = (EditText) view.findViewById(R.id.txtCadastroEmail);
        txtTelefone = (EditText) view.findViewById(R.id.txtCadastroTelefone);
        lbAjuda = (TextView) view.findViewById(R.id.txtCadastro5);
        lbTrocarSenha = (TextView) view.findViewById(R.id.txtCadastro6);
        layoutAjuda = view.findViewById(R.id.cadastroLayoutAjuda);
        layoutTrocarSenha = view.findViewById(R.id.cadastroLayoutSenha);
        layoutSair = view.findViewById(R.id.cadastroLayoutSairPerfil);
        label1 = (TextView) view.findViewById(R.id.txtCadastro1);
        label2 = (TextView) view.findViewById(R.id.txtCadastro2);
        label3 = (TextView) view.findViewById(R.id.txtCadastro3);
        label4 = (TextView) view.findViewById(R.id.txtCadastro4);

        txtNascimento = (EditText) view.findViewById(R.id.edtCadastroDataNascimento);
        btSexMasc = (ImageButton) view.findViewById(R.id.btCadastroMasculino);
        btSexFemi = (ImageButton) view.findViewById(R.id.btCadastroFeminino);
        spnEstado = (Spinner) view.findViewById(R.id.spinnerCadastroEstado);

        // Font failures are ignored so the screen still builds with default fonts.
        try {
            evvirex.setDefaultFont(txtNome, txtCpf, txtEmail, txtTelefone, lbAjuda, lbTrocarSenha, label1, label2, label4, label3);
        } catch (Exception e) {
        }

        // The watchers are only built here; onResume attaches them to their fields.
        maskCpf = Mask.insert("###.###.###-##", txtCpf);
        maskTelefone = Mask.insert("## #####-####", txtTelefone);
        maskNascimento = Mask.insert("##/##/####", txtNascimento);

        btSexMasc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSexo(true);
            }
        });

        btSexFemi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSexo(false);
            }
        });

        layoutAjuda.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionAjuda();
            }
        });

        layoutSair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionSair();
            }
        });

        // onResume calls loadInformation too, so on first display the fields are filled twice from
        // the same preferences.
        loadInformation();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Treats a null or empty value as "no Facebook login". The check further down runs
        // afterwards and sets the final visibility of the change-password row.
        String tokenGuardada = evvirex.getProperty("FBAccessTokenKey");
        if (tokenGuardada != null && !tokenGuardada.isEmpty()) {
            layoutTrocarSenha.setVisibility(View.GONE);
        } else {
            layoutTrocarSenha.setVisibility(View.VISIBLE);
        }

        // Added here and removed in onPause so repeated resumes do not stack duplicate mask
        // watchers on the same field.
        txtCpf.addTextChangedListener(maskCpf);
        txtTelefone.addTextChangedListener(maskTelefone);
        loadInformation();

        // Being offline only shows a toast. The fields are still filled from local preferences.
        if (!InternetChecker.isOnline(getActivity())) {
            evvirex.showToast(getResources().getString(R.string.evvirexToastInternet));
        }

        txtNascimento.addTextChangedListener(maskNascimento);

        // Here any non-null stored value counts as a Facebook login, and name, CPF and email are
        // then locked.
        boolean FBTokenSaved = (evvirex.getProperty("FBAccessTokenKey", null) == null) ? false : true;

        if (FBTokenSaved) {
            txtNome.setEnabled(false);
            txtCpf.setEnabled(false);
            txtEmail.setEnabled(false);
            layoutTrocarSenha.setVisibility(View.GONE);
            layoutAjuda.setVisibility(View.VISIBLE);
        } else {
            txtNome.setEnabled(true);
            txtCpf.setEnabled(true);
            // Email is disabled in both branches, so the user can never edit it here.
            txtEmail.setEnabled(false);
            layoutTrocarSenha.setVisibility(View.VISIBLE);

            // Whenever email gains or loses focus, focus moves on to the phone field.
            txtEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    txtTelefone.requestFocus();
                }
            });

            layoutTrocarSenha.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    actionTrocarSenha();
                }
            });

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        txtCpf.removeTextChangedListener(maskCpf);
        txtTelefone.removeTextChangedListener(maskTelefone);
        txtNascimento.removeTextChangedListener(maskNascimento);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Adds a single always-visible "salvar" action to the toolbar.
        menu.add("salvar").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    public void actionAjuda() {
        evvirex.showToast(getActivity().getResources().getString(R.string.evvirexToastEmBreve));
    }

    /**
     * Asks for confirmation first. Only the positive button clears both stored keys to empty
     * strings and then calls the subclass hook.
     */
    public void actionSair() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        alertDialog.setTitle("Logoff");
        alertDialog.setMessage("Deseja realmente deslogar?");

        alertDialog.setPositiveButton("Logoff", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                evvirex.setProperty("token", "");
                evvirex.setProperty("FBAccessTokenKey", "");
                setTabAfterLogoff();
            }
        });

        // Setting Negative "NO" Button
        alertDialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * Runs right after the tokens are cleared on logoff confirmation.
     */
    protected void setTabAfterLogoff() {
        // Hook for subclasses; does nothing by default
    }

    public void actionTrocarSenha() {
        Intent intent = new Intent(getActivity(), ChangePasswordActivity.class);
        startActivity(intent);
    }

    /**
     * CPF is checked only when the cpfObrigatorio resource parses as true; parseBoolean ignores
     * case and yields false for any other text. Birth date is optional, so an empty field counts
     * as valid. Phone and name are always required.
     */
    public void actionSalvar() {

        boolean cpfValido = true;
        boolean cpfObrigatorio = Boolean.parseBoolean(getResources().getString(R.string.cpfObrigatorio));
        if (cpfObrigatorio) {
            cpfValido = Validator.validaCPF(txtCpf.getText().toString());
        }

        boolean telefoneValido = Validator.validaTelefone(txtTelefone.getText().toString());
        boolean nomeValido = Validator.validaNome(txtNome.getText().toString());

        boolean dataNascimentoValida = true;
        if (!txtNascimento.getText().toString().equalsIgnoreCase("")) {
            dataNascimentoValida = Validator.validaData(txtNascimento.getText().toString());
        }

        boolean dadosValidos;

        dadosValidos = (cpfValido && telefoneValido && nomeValido && dataNascimentoValida) ? true : false;

        // Errors are reported one at a time in the order CPF, phone, name, date. For example, with
        // both phone and name invalid, only the phone toast appears and only the phone field gets
        // focus.
        if (dadosValidos) {
            // The dialog is stored before execute so onPostExecute can dismiss it.
            dialog = evvirex.showDialog();
            saveCadastro().execute();
        } else {
            if (!cpfValido) {
                evvirex.showToast(getActivity().getResources().getString(R.string.evvirexToastInvalidCpf));
                txtCpf.requestFocus();
            } else if (!telefoneValido) {
                evvirex.showToast(getActivity().getResources().getString(R.string.evvirexToastInvalidPhone));
                txtTelefone.requestFocus();
            } else if (!nomeValido) {
                evvirex.showToast(getResources().getString(R.string.evvirexToastInvalidName));
                txtNome.requestFocus();
            } else if (!dataNascimentoValida) {
                evvirex.showToast(getResources().getString(R.string.evvirexToastInvalidNascimento));
                txtNascimento.requestFocus();
            }
        }
    }

    /**
     * Returns a fresh task on each call, because an AsyncTask instance can be executed only once.
     */
    protected AsyncTask<Void, Void, String> saveCadastro() {
        return new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Hides the keyboard for the three editable text fields before the request is
                // sent.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                imm.hideSoftInputFromWindow(txtNome.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(txtCpf.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(txtTelefone.getWindowToken(), 0);

                JSONObject ret = null;
                String message = null;

                SharedPreferences prefs = getActivity().getSharedPreferences("User", Context.MODE_PRIVATE);

                String nome = txtNome.getText().toString();
                String email = txtEmail.getText().toString();
                String cpf = txtCpf.getText().toString();
                String telefone = txtTelefone.getText().toString();
                // The session token comes from the "User" preferences; if none is stored, an empty
                // string is sent.
                String token = prefs.getString("token", "");

                String dtNascimento = txtNascimento.getText().toString();

                String estado = (String) spnEstado.getSelectedItem();

                // The returned message encodes the outcome: null means the request or parsing
                // failed, "" means success, and any other text is the server's error message.
                ret = PerfilService.user(token, email, nome, cpf, telefone, selectedSex, dtNascimento, estado);

                int status = 0;

                // Example: {"result":{"status":1,"message":"ok"}} returns "". With status 0 and
                // message "x", "x" is shown to the user. A missing "result", "message" or "status"
                // raises JSONException, which returns null.
                if (ret == null) {
                    message = null;
                } else {

                    try {
                        JSONObject result = ret.getJSONObject("result");
                        message = result.getString("message");
                        status = result.getInt("status");

                        if (status == 1) {
                            message = "";
                        }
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

                // Success path. It runs only when doInBackground saw status 1.
                if (msg != null && msg.equals("")) {

                    // The kept view's context stays valid after the user has left the screen,
                    // when getActivity() is already null.
                    SharedPreferences preferences = view.getContext().getSharedPreferences("User", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();

                    String nome = txtNome.getText().toString();
                    // Mask characters are stripped before storing. For example, "123.456.789-01"
                    // becomes "12345678901" and "11 91234-5678" becomes "11912345678". Email is
                    // not written back.
                    String cpf = txtCpf.getText().toString().replace("-", "").replace(".", "");
                    String telefone = txtTelefone.getText().toString().replace("-", "").replace(" ", "");

                    String dtNascimento = txtNascimento.getText().toString();
                    String estado = (String) spnEstado.getSelectedItem();

                    editor.putString("name", nome);
                    editor.putString("phone", telefone);
                    editor.putString("cpf", cpf);
                    editor.putString("birthday", dtNascimento);
                    editor.putString("state", estado);
                    editor.putString("gender", selectedSex);
                    editor.commit();

                    evvirex.showToast(view.getResources().getString(R.string.evvirexToastUpdateOK));

                } else if (msg == null) {
                    // A null message (no response or unreadable JSON) shows the generic
                    // update-failure toast.
                    evvirex.showToast(view.getResources().getString(R.string.evvirexToastUpdateNOK));
                } else {
                    evvirex.showToast(msg);
                }
            }

        };
    }

    /**
     * Fields are filled only when a non-empty token is stored; otherwise they keep whatever they
     * already show.
     */
    protected void loadInformation() {
        SharedPreferences prefs = getActivity().getSharedPreferences("User", Context.MODE_PRIVATE);

        if (prefs != null && prefs.getString("token", null) != null && !prefs.getString("token", "").equalsIgnoreCase("")) {
            txtNome.setText(prefs.getString("name", ""));
            txtEmail.setText(prefs.getString("email", ""));

            String telefone = prefs.getString("phone", "");
            txtTelefone.setText("");
            txtTelefone.setText(telefone);

            String cpf = prefs.getString("cpf", "");
            txtCpf.setText("");
            txtCpf.setText(cpf);
        }

        if (prefs != null && prefs.getString("token", null) != null && !prefs.getString("token", "").equalsIgnoreCase("")) {
            txtNascimento.setText(prefs.getString("birthday", ""));
            String estado = prefs.getString("state", "");
            // Unknown or empty states resolve to index 0 through getSpnStateIndex, so the spinner
            // falls back to its first entry.
            spnEstado.setSelection(getSpnStateIndex(estado));

            // Defaults to "m" when absent. Any value whose first letter is m or M selects male,
            // and anything else selects female. An empty stored string makes substring(0, 1) throw
            // StringIndexOutOfBoundsException.
            String gender = prefs.getString("gender", "m");

            if (gender.substring(0, 1).equalsIgnoreCase("m")) {
                setSexo(true);
            } else {
                setSexo(false);
            }
        }

    }

    /**
     * Linear, case-insensitive search over the listaEstados array. It returns the first match's
     * index, or 0 when nothing matches.
     */
    private int getSpnStateIndex(String valueToFind) {
        String[] states = getResources().getStringArray(R.array.listaEstados);

        // Concatenating the array logs its object identity, not its entries.
        Debug.logString("" + states);
        Debug.logString("" + valueToFind);

        for (int i = 0; i < states.length; i++) {
            String currentString = states[i];
            Debug.logString("currentString : " + currentString + "  i: " + i);
            if (currentString.equalsIgnoreCase(valueToFind)) {

                return i;
            }
        }
        return 0;
    }

    /**
     * Keeps the two buttons' selected states mutually exclusive and in step with selectedSex,
     * which actionSalvar's task and onPostExecute read.
     */
    public void setSexo(boolean masc) {
        if (masc) {
            btSexMasc.setSelected(true);
            btSexFemi.setSelected(false);
            selectedSex = "masculino";
        } else {
            btSexMasc.setSelected(false);
            btSexFemi.setSelected(true);
            selectedSex = "feminino";
        }
    }
}
