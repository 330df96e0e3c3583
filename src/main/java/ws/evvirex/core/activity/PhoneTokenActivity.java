/*
 * Shows a screen where the user types a token sent to their phone and checks it with the server.
 * The caller passes a code id and a phone number as Intent extras. OK runs a background send of
 * the typed token with the code id; on success the screen finishes with RESULT_OK. Resend asks the
 * server to validate the phone again, and the background task may replace codeId, which a later
 * send then uses. Each button shows the progress dialog before starting its task, and that task's
 * onPostExecute dismisses it.
 */
package ws.evvirex.core.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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
import ws.evvirex.core.service.SignupService;
import ws.evvirex.core.utils.Debug;
import ws.evvirex.core.utils.EvvirexCommons;
import ws.evvirex.core.utils.InternetChecker;
import ws.evvirex.core.utils.JsonUtils;

public class PhoneTokenActivity extends Activity implements View.OnClickListener {

  /**
   * Extra keys the caller must put on the starting Intent; without extras both codeId and
   * phoneNumber stay null.
   */
  public final static String TOKEN_CODE_ID = "token.code.id";
  public final static String PHONE_NUMBER = "phone.number";

  /**
   * Starts as the extra value; a successful resend overwrites it with the new code_id, so later
   * sends use the latest id.
   */
  String codeId;
  String phoneNumber;

  private ImageButton btnResendToken;
  private ImageButton btnOk;
  private View rootView;
  private EditText txtToken;

  /**
   * Holds the dialog from the most recent showDialog call, which is the one each task's
   * onPostExecute dismisses.
   */
  private Dialog dialog;

  private EvvirexCommons evvirex;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_phone_token);

    evvirex = new EvvirexCommons(this);

    // Resize mode shrinks the layout when the keyboard opens, so the buttons stay reachable.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

    txtToken = (EditText) findViewById(ws.evvirex.core.R.id.txtToken);
    rootView = findViewById(R.id.activityForgotPasswordRootView);
    btnResendToken = (ImageButton) findViewById(R.id.btnResendToken);
    btnOk = (ImageButton) findViewById(R.id.btnOk);
    btnResendToken.setOnClickListener(this);
    btnOk.setOnClickListener(this);

    Bundle extra = getIntent().getExtras();
    if (extra != null) {
      codeId = extra.getString(TOKEN_CODE_ID);
      phoneNumber = extra.getString(PHONE_NUMBER);
    }

    // Gives initial focus to the root view instead of the token field.
    rootView.requestFocus();
  }

  /**
   * Steps run in this order: hide the keyboard, check connectivity, reject an empty token, then
   * show the dialog and start the send. A failed check shows a toast and opens no dialog.
   */
  private void btnSendToken() {
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(txtToken.getWindowToken(), 0);

    if (!InternetChecker.isOnline(PhoneTokenActivity.this)) {
      evvirex.showToast(getResources().getString(ws.evvirex.core.R.string.evvirexToastInternetTrocarSenha));
    } else if (txtToken.getText().toString().length() <= 0) {
      evvirex.showToast("Por favor informe o token.");
    } else {
      dialog = evvirex.showDialog();
      sendToken().execute();
    }
  }

  /**
   * Builds a new task on each call, because an AsyncTask instance can be executed only once.
   */
  private AsyncTask<Void, Void, JSONObject> sendToken() {
    return new AsyncTask<Void, Void, JSONObject>() {

      @Override
      protected JSONObject doInBackground(Void... params) {
        // Sends the typed token, the current codeId and the stored "token" property.
        return LoginService.sendPhoneToken(txtToken.getText().toString(), codeId, evvirex.getProperty("token"), getApplicationContext());
      }

      @Override
      protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);
        if (result != null) {
          try {
            JSONObject resultJson = result.getJSONObject("result");
            // Status 1 is success; any other status shows the server's message. A missing key
            // makes getJSONObject or getInt throw, so the catch logs it, shows no toast, and the
            // dialog is still dismissed below.
            if (resultJson != null && resultJson.getInt("status") == 1) {
              setResult(RESULT_OK);
              finish();
            } else {
              String msg = result.getJSONObject("result").getString("message");
              evvirex.showToast(msg);
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }
        } else {
          // A null result from the service gets a generic failure toast.
          evvirex.showToast(getResources().getString(ws.evvirex.core.R.string.evvirexToastSenhaAlteradaNOK));
        }
        dialog.dismiss();
      }

    };
  }

  /**
   * Encodes the outcome as a string: null means the call or its parsing failed, "" means the token
   * was resent, and any other text is a server message to show.
   */
  protected AsyncTask<Void, Void, String> resendToken() {
    return new AsyncTask<Void, Void, String>() {

      @Override
      protected String doInBackground(Void... params) {
        String message = null;
        JSONObject ret = SignupService.validatePhone(phoneNumber, evvirex.getProperty("token"));
        try {
          JSONObject result = ret.getJSONObject("result");
          Debug.logString("" + result);
          int status = result.getInt("status");
          // A negative status returns the server message at once; codeId is left unchanged.
          if (status < 0) {
            return result.getString("message");
          } else {
            // jsonData holds JSON as a string, so it is read as text and parsed a second time.
            String jsonDataString = JsonUtils.getStringForName(result, "jsonData", null);
            if (jsonDataString != null) {
              Debug.logString("" + jsonDataString);
              JSONObject jsonData = new JSONObject(jsonDataString);
              // For jsonData {"code_id":42}, codeId becomes "42"; if code_id is missing, the
              // default gives "-1".
              codeId = "" + JsonUtils.getIntForName(jsonData, "code_id", -1);
            }
            message = "";
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
        return message;
      }

      @Override
      protected void onPostExecute(String msg) {
        super.onPostExecute(msg);
        // The dialog is dismissed before any toast, whatever the outcome.
        dialog.dismiss();
        // An empty message means the token was resent successfully
        if (msg != "") {
          if (msg == null) {
            evvirex.showToast(getResources().getString(ws.evvirex.core.R.string.evvirexToastCadastroNOK));
          } else if (!msg.equals("facebook")) {
            evvirex.showToast(msg);
          }
        }
      }
    };
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A screen started with request code 1 that returns RESULT_OK ends this one with RESULT_OK
    // too, passing success back to the caller.
    if (requestCode == 1 && resultCode == RESULT_OK) {
      setResult(RESULT_OK);
      finish();
    }
  }

  @Override
  public void onClick(View view) {
    int id = view.getId();
    if (id == R.id.btnResendToken) {
      // Resend shows the dialog and starts at once, with no connectivity check; OK runs its checks
      // in btnSendToken first.
      dialog = evvirex.showDialog();
      resendToken().execute();
    } else if (id == R.id.btnOk) {
      btnSendToken();
    }
  }

}
