/*
 * Runs the login screen, which offers login by user name and password, Facebook login, a link to
 * CadastroDinamicoActivity and a link to a forgot-password screen; every button first checks
 * connectivity. Each server reply is JSON whose result.status decides the branch: on status 1 the
 * jsonData string is parsed, flattened into the "User" SharedPreferences by putNames, a profile
 * thumbnail is fetched, the push id is sent to the backend, and the activity finishes. The
 * Facebook path runs facebookLogin, then signinFacebook, then cadastroFacebook when the server
 * asks for it, then onActivityResult, then signupFacebook. The dialog field is shared by all these
 * callbacks, and the static regid links push setup to sendRegistrationIdToBackend.
 */
package ws.evvirex.core.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ws.evvirex.core.R;
import ws.evvirex.core.model.FieldModel;
import ws.evvirex.core.service.LoginService;
import ws.evvirex.core.service.PushService;
import ws.evvirex.core.service.SignupService;
import ws.evvirex.core.utils.Debug;
import ws.evvirex.core.utils.EvvirexCommons;
import ws.evvirex.core.utils.InternetChecker;
import ws.evvirex.core.utils.JsonUtils;

/**
 * Activity whose async tasks and callbacks all report back through the shared dialog field and
 * finish() once login or signup succeeds.
 */
public class LoginActivity extends Activity {
	protected static final String TAG = "Login";
	
	/**
	 * Request codes for the two CadastroDinamicoActivity launches; onActivityResult uses them to
	 * route results, and any other code goes to the Facebook session.
	 */
	public final static int REQUEST_CODE_CADASTRO_FACEBOOK = 445;
	public final static int REQUEST_CODE_CADASTRO = 455;
	
	protected EditText txtLogin, txtPassword;
	protected ImageButton btnOk, btnForgotPassword;
	protected ImageView btnCadastro;
	protected ImageView btnFacebookLogin;
	protected Dialog dialog;
	
	/**
	 * Set in onCreate only when Play services are available.
	 */
	protected GoogleCloudMessaging gcm;
	/**
	 * Static, so the push id outlives this instance; it comes from stored data in onCreate or from
	 * registerInBackground, and sendRegistrationIdToBackend reads it.
	 */
	protected static String regid;
    protected EvvirexCommons evvirex;
    
    /**
     * Request code given to the Play services error dialog so its result returns to this activity.
     */
    protected static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    
    
    /**
     * Close-button listener; it leaves the same way as the back key.
     */
    private View.OnClickListener onClickListenerClose = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			finishActivity();	
		}

	};

    @Override
    public void onBackPressed() { finishActivity(); }

    /**
     * Finishes with the reverse of the entry animation set in onCreate, for both the back key and
     * the close button.
     */
    private void finishActivity() {
        finish();
        overridePendingTransition(R.anim.anim_activity_back_out, R.anim.anim_activity_back_in);
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Built first because the click handlers and the push setup below all call into it.
        evvirex = new EvvirexCommons(this);

		
		setContentView(R.layout.activity_login);
        overridePendingTransition(R.anim.anim_activity_in_left, R.anim.anim_activity_out_left);
		// Hide the action bar
		try { getActionBar().hide(); } catch (Exception e) {}

		// login() reads txtLogin as the user name and txtPassword as the password.
		txtLogin = (EditText) findViewById(R.id.txtSenha);
		txtPassword = (EditText) findViewById(R.id.txtRepeteSenha);
		ImageView backBtn = (ImageView) findViewById(R.id.btFecharLogin);
		backBtn.setOnClickListener(onClickListenerClose);
		
		txtLogin = (EditText) findViewById(R.id.txtSenha);
		txtPassword = (EditText) findViewById(R.id.txtRepeteSenha);
		
		btnOk = (ImageButton) findViewById(R.id.btnLogin);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Offline, the button only shows a toast; no request or dialog starts.
                if ( InternetChecker.isOnline(LoginActivity.this) ) login();
                else evvirex.showToast(getResources().getString(R.string.evvirexToastInternet));
			}
		});
		
		btnCadastro = (ImageView) findViewById(R.id.imageButton2);
		btnCadastro.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                if ( InternetChecker.isOnline(LoginActivity.this) ) cadastro();
                else evvirex.showToast(getResources().getString(R.string.evvirexToastInternet));
			}
		});
		
		btnForgotPassword = (ImageButton) findViewById(R.id.btnForgotPassword);
		btnForgotPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                if ( InternetChecker.isOnline(LoginActivity.this) ) forgotPassword();
                else evvirex.showToast(getResources().getString(R.string.evvirexToastInternetEsqueciSenha));
			}
		});
		
		btnFacebookLogin = (ImageView) findViewById(R.id.btnFacebookLogin);
		btnFacebookLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                if ( InternetChecker.isOnline(LoginActivity.this) ) facebookLogin();
                else evvirex.showToast(getResources().getString(R.string.evvirexToastInternet));
			}
		});

        // Push setup: with Play services present, a stored registration id is reused, and only an
        // empty one triggers a fresh fetch in the background.
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            regid = evvirex.getRegistrationId(getApplicationContext());
            if (regid.isEmpty()) {
                registerInBackground();
            }
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }
	}

    /**
     * Returns true only when Play services report SUCCESS. A user-recoverable error shows the
     * resolution dialog, and any other error finishes the activity; both return false.
     */
    protected boolean checkPlayServices() {
        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i("TabController", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The return value is ignored; the call is made for its side effects, the error dialog or
        // finish(), each time the screen comes back.
        checkPlayServices();
    }

    /**
     * Runs on a worker thread: it fetches the id, stores it in the static regid before calling
     * sendRegistrationIdToBackend (which reads that field), and then persists it. The returned
     * message is only logged.
     */
    protected void registerInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                regid = evvirex.getGCMRegistrationId();
                String msg = "Device registered, registration ID=" + regid;
                sendRegistrationIdToBackend();
                evvirex.storeRegistrationId(LoginActivity.this, regid);
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                Log.d(TAG, msg);
            }
        }.execute(null, null, null);
    }

    /**
     * Does nothing unless evvirex.checkLogged() is true. It posts the "token" property with regid;
     * status 1 in the reply logs success and any other status logs an error, while a null reply or
     * a missing result object is ignored without a log.
     */
    protected void sendRegistrationIdToBackend() {

        if ( evvirex.checkLogged() ) {
            new AsyncTask<Void, Void, JSONObject>() {
                @Override
                protected JSONObject doInBackground(Void... params) {
                    JSONObject ret = PushService.register(evvirex.getProperty("token"), regid);
                    return ret;
                }

                @Override
                protected void onPostExecute(JSONObject msg) {
                    if ( msg != null ) {
                        JSONObject result = JsonUtils.getJsonObjForName(msg, "result", null);
                        if (result != null) {
                            int status = JsonUtils.getIntForName(result, "status", -1);
                            if ( status == 1 ) Log.d(TAG, "uniqueId registered in backend server" );
                            else Log.e(TAG, "Error registering uniqueId in backend server" );
                        }
                    }
                }
            }.execute(null, null, null);
        }
    }

    /**
     * Copies every leaf value of the JSON into the editor as a string, recursing into nested
     * objects. A nested key contributes only its leaves, so {"token":"a","user":{"name":"b"}}
     * stores token=a and name=b, and a later duplicate name overwrites an earlier one. A key whose
     * read throws is skipped.
     */
    private void putNames(JSONObject json, SharedPreferences.Editor editor) {
        JSONArray names = json.names();
        // names() is null for an empty object
        if (names == null) return;
        for (int i = 0; i < names.length(); i++) {
            try {
                String name = names.get(i).toString();
                JSONObject objChild = JsonUtils.getJsonObjForName(json, name, null);
                if ( objChild != null ) putNames(objChild, editor);
                else {
                    // getString turns non-string values into text, so a number 5 is stored as "5".
                    String value = json.getString(name);
                    editor.putString(name, value);
                }
            } catch (JSONException e) {}
        }
    }


	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Result from the Facebook variant of CadastroDinamicoActivity; its extras carry the form
        // fields, the Facebook uid and the token.
        if ( requestCode == REQUEST_CODE_CADASTRO_FACEBOOK ) {
            if ( resultCode == Activity.RESULT_OK ) {
                // Shows the progress dialog again while signupFacebook runs.
                if ( dialog != null && ! dialog.isShowing() ) dialog = evvirex.showDialog();

                Bundle b = data.getExtras();
                HashMap<FieldModel, String> fields = (HashMap<FieldModel, String>)b.getSerializable("fields");
                String uid = b.getString("uid");
                String token = b.getString("token");

                // The push id is fetched here and passed on as the apnToken argument; the task
                // then stores the user data and finishes on success.
                signupFacebook(uid, token, evvirex.getGCMRegistrationId(), fields).execute();
            } else {
                dialog.dismiss();
            }
        } else if ( requestCode == REQUEST_CODE_CADASTRO ) {
            // Either of these two result codes ends the login screen too; any other result leaves
            // the user here.
            if ( resultCode == CadastroDinamicoActivity.RESULT_CODE_CADASTRADO_SUCESSO || resultCode == CadastroDinamicoActivity.RESULT_CODE_TOKEN ) {
                if ( dialog != null && ! dialog.isShowing() ) dialog = evvirex.showDialog();
                finish();
            }
        } else {
            // Remaining codes come from the Facebook login UI; forwarding them lets the session
            // finish opening and call the StatusCallback in facebookLogin.
            if ( data != null ) Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Builds a new session and opens it for read with the given permissions and callback, but only
	 * when a cached token was loaded or login UI is allowed; otherwise it returns null and sets no
	 * active session. facebookLogin passes true, so it always opens.
	 */
	protected static Session openActiveSession(Activity activity, boolean allowLoginUI, Session.StatusCallback callback, List<String> permissions) {
	    Session.OpenRequest openRequest = new Session.OpenRequest(activity).setPermissions(permissions).setCallback(callback);
	    Session session = new Session.Builder(activity).build();
	    if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState()) || allowLoginUI) {
	        Session.setActiveSession(session);
	        session.openForRead(openRequest);
	        return session;
	    }
	    return null;
	}
	
	protected void facebookLogin() {
		Log.d("entrou facebook login","entrou facebook login");
		// Stored in the field so the session callback and the sign-in task can dismiss it later.
		dialog = evvirex.showDialog(0L);
		
		List<String> permissions = new ArrayList<String>();
	    permissions.add("email");
	    permissions.add("user_friends");
	    permissions.add("user_birthday");
		
	    openActiveSession(this, true, new Session.StatusCallback() {
	        @Override
	        public void call(final Session session, SessionState state, final Exception exception) {
		        // When the session is open, a "me" request fetches the Graph user, and its
		        // callback starts the server sign-in.
		        if (session.isOpened()) {
		        	Request.newMeRequest(session, new Request.GraphUserCallback() {
		                @Override
		                public void onCompleted(GraphUser user, Response response) {
		                    if (user != null) {
		                    	String email = null;
		                    	// Email stays null when the user has no email property; it is
		                    	// passed on that way to cadastroFacebook.
		                    	if ( user.getProperty("email") != null ) email = user.getProperty("email").toString();
		                    	signinFacebook(user.getName(), user.getId(), email, Session.getActiveSession().getAccessToken()).execute();
		                    	Log.d("login facebook", "passei pelo signin");
		                    	
		                    	// The access token is also saved under FBAccessTokenKey in the
		                    	// same "User" preferences that putNames fills.
		                    	SharedPreferences preference = getSharedPreferences("User", MODE_PRIVATE);
		                        SharedPreferences.Editor editor = preference.edit();
		                        editor.putString("FBAccessTokenKey", Session.getActiveSession().getAccessToken());
		                        editor.commit();
		                    }
		                }
		        	}).executeAsync();
		        } else {
		        	Log.e("login facebook", "erro login");
		      	}
	        	
	        	// A cancel just closes the dialog, and an authorization error also shows a toast;
	        	// other exceptions leave the dialog as it is.
	        	if ( exception instanceof FacebookOperationCanceledException ) {
	        		if ( dialog != null && dialog.isShowing() ) {
	        			dialog.dismiss();
	        		}
	        	} else if (exception instanceof FacebookAuthorizationException) {
	        		Log.i("DEBUG", exception.getMessage());
	        		evvirex.showToast("Erro na autenticacao via facebook");
	        		
	        		if ( dialog != null && dialog.isShowing() ) {
	        			dialog.dismiss();
	        		}
	        	}
	      }
	    }, permissions);
	}
	
	/**
	 * Starts the forgot-password screen without waiting for a result.
	 */
	protected void forgotPassword() {
        Intent intent = new Intent(this, ForgotPasswordActivity.class);
        startActivity(intent );
	}
	
	/**
	 * Started for a result so onActivityResult can close this screen when registration succeeds.
	 */
	protected void cadastro() {
        Intent intent = new Intent(this, CadastroDinamicoActivity.class);
        startActivityForResult(intent, REQUEST_CODE_CADASTRO);
        overridePendingTransition(R.anim.anim_activity_in_left, R.anim.anim_activity_out_left);
    }
	
	/**
	 * Hides the keyboard, then checks the user name before the password, so only the first empty
	 * field is reported; a request starts only when both are filled.
	 */
	protected void login() {
        evvirex.hideKeyboards(txtLogin, txtPassword);
        String user = txtLogin.getText().toString();
        String password = txtPassword.getText().toString();

        String message = null;
        if ( user.isEmpty() ) message = "Você deve preencher o campo Usuário";
        else if ( password.isEmpty() ) message = "Você deve preencher o campo Senha";

        if ( message != null ) evvirex.showToast(message);
        else {
            dialog = evvirex.showDialog();
            makeLogin(user, password).execute();
        }
	}
	
	/**
	 * Returns an unstarted task that the caller must execute. Status 1 follows the same success
	 * path as makeLogin, status -5 hands the same four values to cadastroFacebook, and any other
	 * status dismisses the dialog and shows the server message.
	 */
	protected AsyncTask<Void, Void, JSONObject> signinFacebook(final String name, final String uid, final String email, final String token) {
		Log.d("entrou async signing","entrou async signin");
		return new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                Log.d("entrou doback","entrou doback");
            	return LoginService.signinFacebook(name, uid, token, getApplicationContext());
            }

            @Override
            protected void onPostExecute(final JSONObject result) {
                Log.d("entrou onpost","entrou onpost");
                super.onPostExecute(result);

                try {
                    // A null reply shows a toast and closes the login screen, not just the dialog.
                    if ( result == null ) {
                        evvirex.showToast("Problemas ao realizar login.");
                        if ( dialog != null && dialog.isShowing() ) dialog.dismiss();
                        finish();
                    } else {
                        JSONObject resultJson = result.getJSONObject("result");
                        if (resultJson.getInt("status") == 1) {
                            String jsonDataString = resultJson.getString("jsonData");
                            Debug.logString("" + jsonDataString);

                            JSONObject jsonData = new JSONObject(jsonDataString);

                            SharedPreferences preference = getSharedPreferences("User", MODE_PRIVATE);
                            SharedPreferences.Editor editor = preference.edit();

                            putNames(jsonData, editor);

                            editor.commit();
                            
                            // The thumbnail URL is looked up only after this response has been
                            // stored; an empty value skips the download.
                            final String thumbNailPath = evvirex.getProperty("thumbnail", "");
                            if ( ! thumbNailPath.equals("") ) {

                                AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {

                                    @Override
                                    protected Bitmap doInBackground(Void... params) {
                                        Bitmap bitmap = null;

                                        try {
                                            URL url = new URL(thumbNailPath);
                                            URLConnection connection = url.openConnection();
                                            bitmap = BitmapFactory.decodeStream((InputStream) connection.getContent());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        return bitmap;
                                    }

                                    @Override
                                    protected void onPostExecute(Bitmap result) {
                                        if ( result != null ) {
                                            // The circular crop and the picture update run in
                                            // onPostExecute, on the UI thread.
                                            Bitmap bitmap = evvirex.getCircularBitmap(result);
                                            evvirex.setProfilePictureBitmap(bitmap);
                                        }
                                    }
                                };
                                task.execute();
                            }

                            // This call registers the push id only when evvirex.checkLogged() is
                            // true. It comes after the user data is committed so a fresh login can
                            // register.
                            sendRegistrationIdToBackend();

                            // RESULT_OK lets the activity that started this one know the login
                            // succeeded.
                            setResult(Activity.RESULT_OK);
                            if ( dialog != null && dialog.isShowing() ) dialog.dismiss();
                            finish();
                        } else if (resultJson.getInt("status") == -5) {
                            // The dialog stays open here, and onActivityResult dismisses it or
                            // reuses it when registration returns.
                            cadastroFacebook(name, uid, email, token);
                        } else {
                            if ( dialog != null && dialog.isShowing() ) dialog.dismiss();
                            String message = resultJson.getString("message");
                            evvirex.showToast(message);
                        }
                    }
                } catch (JSONException e) {
                    if ( dialog != null && dialog.isShowing() ) dialog.dismiss();
                    e.printStackTrace();
                }
            }
		};
	}
	
	/**
	 * Opens CadastroDinamicoActivity with the Facebook identity in its extras; the result comes
	 * back under REQUEST_CODE_CADASTRO_FACEBOOK.
	 */
	protected void cadastroFacebook(String name, String uid, String email, String token){
		Intent i = new Intent(this, CadastroDinamicoActivity.class);
        Bundle b = new Bundle();
        b.putString("name", name);
        b.putString("uid", uid);
        b.putString("email", email);
        b.putString("token", token);
        i.putExtras(b);
        startActivityForResult(i, REQUEST_CODE_CADASTRO_FACEBOOK);
	}

    /**
     * Returns an unstarted task that sends the form fields with the Facebook uid, token and push
     * id. On status 1 it stores jsonData through putNames, sends the push id and finishes without
     * setting a result; on any other status it shows the server message.
     */
    protected AsyncTask<Void, Void, JSONObject> signupFacebook(final String uid, final String token, final String apnToken, final HashMap<FieldModel, String> fields) {
        Log.d("entrou async signing", "entrou async signin");
        return new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                Log.d("entrou doback", "entrou doback");
                return SignupService.signupDinamicoFacebook(getApplicationContext(), apnToken, uid, token, fields);
            }

            @Override
            protected void onPostExecute(final JSONObject result) {
                Log.d("entrou onpost", "entrou onpost");
                super.onPostExecute(result);

                try {
                    // A null reply ends the task after a toast and dismissing the dialog.
                    if (result == null) {
                        evvirex.showToast(getResources().getString(R.string.evvirexToastCadastroNOK));
                        dialog.dismiss();
                        return;
                    }
                    JSONObject resultJson = result.getJSONObject("result");

                    if (resultJson.getInt("status") == 1) {
                        String jsonDataString = resultJson.getString("jsonData");
                        Debug.logString("" + jsonDataString);

                        JSONObject jsonData = new JSONObject(jsonDataString);

                        SharedPreferences preference = getSharedPreferences("User", MODE_PRIVATE);
                        SharedPreferences.Editor editor = preference.edit();

                        putNames(jsonData, editor);
                        editor.commit();

                        dialog.dismiss();
                        sendRegistrationIdToBackend();
                        finish();
                    } else {
                        String msg = resultJson.getString("message");
                        evvirex.showToast(msg);
                        dialog.dismiss();
                    }
                } catch (JSONException e) {
                    dialog.dismiss();
                    e.printStackTrace();
                }
            }
        };
    }
	
	/**
	 * Returns an unstarted task that logs in with the typed credentials and the app's versionName,
	 * which stays "" when the package lookup fails.
	 */
	protected AsyncTask<Void, Void, JSONObject> makeLogin(final String user, final String password) {
		return new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                String version = "";
                try {
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    version = pInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                return LoginService.makeLogin(user, password, version, getApplicationContext());
            }

            @Override
            protected void onPostExecute(final JSONObject result) {
                try {

                    super.onPostExecute(result);

                    // The dialog is dismissed before the reply is read, so every branch below ends
                    // without it.
                    if ( dialog != null && dialog.isShowing() ) {
                        dialog.dismiss();
                    }

                    try {
                        // A null reply throws a NullPointerException here; the outer catch logs it
                        // and no toast is shown.
                        JSONObject resultJson = result.getJSONObject("result");
                        Debug.logString("" + resultJson);
                        if (resultJson.getInt("status") == 1) {
                            String jsonDataString = resultJson.getString("jsonData");
                            Debug.logString("" + jsonDataString);

                            JSONObject jsonData = new JSONObject(jsonDataString);

                            SharedPreferences preference = getSharedPreferences("User", MODE_PRIVATE);
                            SharedPreferences.Editor editor = preference.edit();

                            putNames(jsonData, editor);
                            editor.commit();

                            final String thumbNailPath = evvirex.getProperty("thumbnail", "");
                            if (!thumbNailPath.equals("")) {

                                AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {

                                    @Override
                                    protected Bitmap doInBackground(Void... params) {
                                        Bitmap bitmap = null;

                                        try {
                                            URL url = new URL(thumbNailPath);
                                            URLConnection connection = url.openConnection();
                                            bitmap = BitmapFactory.decodeStream((InputStream) connection.getContent());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        return bitmap;
                                    }

                                    @Override
                                    protected void onPostExecute(Bitmap result) {
                                        if (result != null) {
                                            Bitmap bitmap = evvirex.getCircularBitmap(result);
                                            evvirex.setProfilePictureBitmap(bitmap);
                                        }
                                    }
                                };
                                task.execute();
                            }

                            // Same order as the Facebook sign-in: user data committed, thumbnail
                            // started, push id sent, then RESULT_OK and finish.
                            sendRegistrationIdToBackend();

                            setResult(Activity.RESULT_OK);
                            finish();
                        } else {
                            // Any status other than 1 keeps the screen open and shows the server's
                            // message.
                            String message = resultJson.getString("message");
                            evvirex.showToast(message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch ( NullPointerException e ) {
                    Debug.logException("Null pointer exception, probably due to a timeout", e);
                }
            }
		};
	}
}
