/*
 * Builds a signup form from a field configuration fetched through LoginCadastroService, validates
 * it, submits it, and can then take the user through phone validation. onCreate wires the buttons
 * and requests the config, and its callback fills fieldFirst and fieldViews, which the save button
 * and sendCadastro later read. Until the config arrives, fieldViews is null and saving only shows
 * an error toast. sendCadastro either returns the values to a Facebook caller or posts them
 * through SignupService, stores the returned user data in the "User" SharedPreferences and sets
 * the profile picture. When the validatePhone resource is "true" and a phone field exists,
 * ValidatePhoneActivity, validatePhoneServer and PhoneTokenActivity run in that order, and their
 * replies arrive in onActivityResult.
 */
package ws.evvirex.core.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ws.evvirex.core.R;
import ws.evvirex.core.model.FieldModel;
import ws.evvirex.core.model.FieldsConfig;
import ws.evvirex.core.service.ImageUploadService;
import ws.evvirex.core.service.LoginCadastroService;
import ws.evvirex.core.service.SignupService;
import ws.evvirex.core.ui.ComponentField;
import ws.evvirex.core.ui.ComponentFieldBoolean;
import ws.evvirex.core.ui.ComponentFieldCombo;
import ws.evvirex.core.ui.ComponentFieldGender;
import ws.evvirex.core.ui.ComponentFieldString;
import ws.evvirex.core.utils.Debug;
import ws.evvirex.core.utils.EvvirexCommons;
import ws.evvirex.core.utils.InternetChecker;
import ws.evvirex.core.utils.JsonUtils;
import ws.evvirex.core.utils.Validator;

/**
 * Signup form built from a server-side field configuration. Field 0 fills the fixed name row when
 * that row is shown, and every other field becomes a ComponentField fragment. A Facebook signup hands the collected
 * values back to the caller instead of posting them.
 */
public class CadastroDinamicoActivity extends FragmentActivity {
	
	/**
	 * Result codes sent back to the caller: 2151 after a completed signup and 2152 after the phone
	 * token step; 2152 is also the request code used to start PhoneTokenActivity.
	 */
	public static final int RESULT_CODE_CADASTRADO_SUCESSO = 2151;
	public static final int RESULT_CODE_TOKEN = 2152;
	
	/**
	 * Request codes for ProfilePictureActivity and ValidatePhoneActivity, matched in
	 * onActivityResult.
	 */
	public static final int REQUEST_CODE_PROFILE_PICTURE = 545;
	public static final int REQUEST_CODE_VALIDATE_PHONE = 546;
	
	public static final String KEY_PROFILE_PICTURE_PATH_TO_SEND = "KEY_PROFILE_PICTURE_PATH_TO_SEND";
	/**
	 * Picture picked in ProfilePictureActivity; it is uploaded after a successful signup only when
	 * no "thumbnail" property is set.
	 */
	private File fileToSendToServer = null;
	
	private EvvirexCommons evvirex;
	private Dialog dialog;
	/**
	 * The code_id from the validatePhone reply, passed on to PhoneTokenActivity.
	 */
	protected String tokenCodeId;
	/**
	 * Number sent for validation, always with a "55" prefix; set by sendCadastro from the phone
	 * field and replaced by the number returned from ValidatePhoneActivity.
	 */
	protected String phoneToValidate;
	private ImageView btFechar;
	private ImageView btSalvar;
	private ImageView imgPerfil;
	private View lytFirst;
	private TextView lblFirst;
	private EditText txtFirst;
	/**
	 * Field 0 of the config when it is a STRING shown in the name row; null whenever that row is
	 * hidden.
	 */
	private FieldModel fieldFirst;
	/**
	 * Components for the remaining fields in config order; null until the config callback
	 * succeeds.
	 */
	private ArrayList<ComponentField> fieldViews;
	
	//caso seja um cadastro de facebook, haverá um bundle
	protected Bundle bundleFacebook;
	protected boolean facebookCadastro = false;
	protected boolean hasPhone = false;
	
	
	/**
	 * overridePendingTransition is called right after finish so the back animation applies to this
	 * exit.
	 */
	private void finishActivity() {
		finish();
		overridePendingTransition(R.anim.anim_activity_back_out, R.anim.anim_activity_back_in);
	}
	
	@Override
	public void onBackPressed() 
	{
		finishActivity();
	}
	
	/**
	 * Only RESULT_OK replies are handled, and leaving the phone step. A cancelled picture pick keeps
	 * any file chosen earlier.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_CODE_PROFILE_PICTURE) {
				String uriImage = data.getStringExtra(KEY_PROFILE_PICTURE_PATH_TO_SEND);
				fileToSendToServer = new File(uriImage);
			} else if (requestCode == RESULT_CODE_TOKEN) {
				setResult(RESULT_CODE_TOKEN);
				finish();
			} else if (requestCode == REQUEST_CODE_VALIDATE_PHONE) {
				// Non-digits are stripped and "55" is prefixed, e.g. "(11) 98765-4321" becomes
				// "5511987654321".
				phoneToValidate = "55" + data.getStringExtra("phone").replaceAll("\\D", "");
				validatePhoneServer().execute();
			}
		} else if (requestCode == REQUEST_CODE_VALIDATE_PHONE) {
			// Signed up already: leaving the phone step closes the form as a plain signup does.
			setResult(RESULT_CODE_CADASTRADO_SUCESSO);
			finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cadastro_dinamico);
		lytFirst = findViewById(R.id.activity_cadastro_dinamico_lyt_first);
		lblFirst = (TextView) findViewById(R.id.activity_cadastro_dinamico_lbl_first);
		txtFirst = (EditText) findViewById(R.id.activity_cadastro_dinamico_txt_first);
		imgPerfil = (ImageView) findViewById(R.id.activity_cadastro_dinamico_img_perfil);
		btSalvar = (ImageView) findViewById(R.id.activity_cadastro_dinamico_img_salvar);
		btFechar = (ImageView) findViewById(R.id.activity_cadastro_dinamico_bt_fechar);
		
		evvirex = new EvvirexCommons(this);
		// This dialog stays up until the config callback dismisses it in either branch.
		dialog = evvirex.showDialog();
		
		imgPerfil.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(CadastroDinamicoActivity.this, ProfilePictureActivity.class);
				CadastroDinamicoActivity.this.startActivityForResult(i, REQUEST_CODE_PROFILE_PICTURE);
			}
		});
		
		btFechar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishActivity();
			}
		});
		
		btSalvar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (fieldViews != null) {
					for (ComponentField cf : fieldViews) {
						if (cf instanceof ComponentFieldString) {
							evvirex.hideKeyboards(((ComponentFieldString) cf).getEditText());							
						}
					}					
				}
				
				// Validation stops at the first failure, checking the name row (if mandatory)
				// before each component in order, so errorMsg holds only that first error.
				boolean valid = true;
				String errorMsg = "";
				if (fieldFirst != null && fieldFirst.isMandatory()) {
					valid = Validator.validaNome(txtFirst.getText().toString());
					errorMsg = "Preencha nome e sobrenome.";
				}
				
				if (valid) {
					if (fieldViews != null) {
						for (ComponentField cf : fieldViews) {
							if (!cf.isValid()) {
								valid = false;
								errorMsg = cf.getValidError();
								break;
							}
						}						
					} else {
						// A null list means the config never loaded, so there is nothing valid to
						// send.
						valid = false;
						errorMsg = "Erro ao efetuar o cadastro, tente novamente!";
					}
				}
				
				if (valid) {
					if (InternetChecker.isOnline(CadastroDinamicoActivity.this)) {
						// A fresh progress dialog, dismissed in sendCadastro's onPostExecute.
						dialog = evvirex.showDialog();
						sendCadastro().execute();
					} else {
						evvirex.showToast(getResources().getString(R.string.evvirexToastInternet));
					}
				} else {
					evvirex.showToast(errorMsg);
				}
			}
		});
		
		// Any extras are kept as bundleFacebook, but facebookCadastro is set only when they carry
		// a non-empty "name".
		bundleFacebook = getIntent().getExtras();

		if (bundleFacebook != null) {
			final String name = bundleFacebook.getString("name");
			if (name != null && !name.isEmpty()) {
				facebookCadastro = true;
				evvirex.showToast("Por favor, complete seu cadastro antes de continuar.");
			}
		}
		
		// onError finishes the activity, so the form is usable only after the config loads.
		LoginCadastroService.getFieldsConfig(new LoginCadastroService.LoginCadastroServiceCallback() {
			@Override
			public void onSucess(FieldsConfig config) {
				
				if (!config.isShowProfileImage()) {
					lytFirst.setVisibility(View.GONE);
				} else {
					// A STRING field 0 fills the name row. Otherwise the row is hidden, fieldFirst
					// stays null and the loop below makes field 0 a component like the rest.
					fieldFirst = config.getFields().get(0);
					if (fieldFirst.getType().equals(FieldModel.Type.STRING)) {
						lblFirst.setText(fieldFirst.getName());
						// The Facebook name is prefilled and locked only when the label contains
						// "nome".
						if (facebookCadastro && fieldFirst.getName().toLowerCase().contains("nome")) {
							txtFirst.setText(bundleFacebook.getString("name"));
							txtFirst.setEnabled(false);
						}
					} else {
						lytFirst.setVisibility(View.GONE);
						fieldFirst = null;
					}
				}
				
				fieldViews = new ArrayList<ComponentField>();
				
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				// Starts at 1 when field 0 fills the name row; e.g. with 5 fields and a STRING
				// field 0, components are made for fields 1 to 4.
				for (int i = fieldFirst == null ? 0 : 1; i < config.getFields().size(); i ++) {
					FieldModel field = config.getFields().get(i);
					ComponentField component = null;
					
					switch (field.getType()) {
					case BOOLEAN:
						component = new ComponentFieldBoolean();
						break;
					case COMBO:
						component = new ComponentFieldCombo();
						break;
					case GENDER:
						component = new ComponentFieldGender();
						break;
					case STRING:
						component = new ComponentFieldString();
						// hasPhone opens phone validation after signup, only when the
						// validatePhone resource is "true".
						if (field.getValidation().toLowerCase().equals("phone")) hasPhone = true;
						
						// Outside a Facebook signup a STRING field gets no defaults.
						if (!facebookCadastro) break;

						// For Facebook signups, continue skips password fields entirely, so no
						// fragment is added and no value is collected for them.
						if (field.getValidation().toLowerCase().equals("password")) continue;
						
						// A non-blank Facebook email is prefilled and the field is locked.
						if (field.getValidation().toLowerCase().equals("email")) {
							
							final String email = bundleFacebook.getString("email");

							if (email != null && email.trim().length() > 0) {
								((ComponentFieldString) component).setEditTextDefaultValue(email);
								((ComponentFieldString) component).setEditTextDefaultState(false);
							}
						}
						
						break;
					}
					
					// The component is added, given its model and recorded, so fieldViews keeps
					// config order.
					transaction.add(R.id.activity_cadastro_dinamico_lyt_fields, component);
					component.setFieldModel(field);
					fieldViews.add(component);
				}
				
				// commitAllowingStateLoss lets the commit go through even when the callback
				// arrives after the activity state was saved.
				transaction.commitAllowingStateLoss();
				
				if ((dialog != null) && (dialog.isShowing())) {
					dialog.dismiss();
				}
			}
			
			@Override
			public void onError(String errorString) {
				if ((dialog != null) && (dialog.isShowing())) {
					dialog.dismiss();
				}
				evvirex.showToast(errorString);
				finish();
			}
		});
		
	}

	protected AsyncTask<Void, Void, String> sendCadastro() {
		return new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String message;
				// Keyed by FieldModel; a component returning null is left out of the map.
				HashMap<FieldModel, String> cadastroValues = new HashMap<FieldModel, String>();
				
				String firstValue = (txtFirst.getText().toString()).trim();
				
				if (firstValue.length() > 0) {
					cadastroValues.put(fieldFirst, firstValue);
				}
				
				for (ComponentField c : fieldViews) {
					String value = c.getValue();
					
					// Unlike the ValidatePhoneActivity path, the field value gets the "55" prefix
					// without its non-digits being stripped.
					if (c.getFieldModel().getValidation().equals("phone")) {
						phoneToValidate = "55" + value;
					}
					
					if (value != null) {
						cadastroValues.put(c.getFieldModel(), value);
					}
				}
				
				// Each value is copied into the incoming extras under its JSON name, and the whole
				// map is added under "fields", then returned with RESULT_OK; "facebook" tells
				// onPostExecute to show nothing.
				if (facebookCadastro) {
					final Intent retIntent = new Intent();
					
					for (FieldModel m : cadastroValues.keySet()) {
						final String key = m.getJsonName();
						final String value = cadastroValues.get(m);
						bundleFacebook.putString(key, value);
					}
					
					bundleFacebook.putSerializable("fields", cadastroValues);
					retIntent.putExtras(bundleFacebook);
					
					setResult(RESULT_OK, retIntent);
					finish();
					
					return "facebook";
				}
				
				// The reply must hold a "result" object with "status" and "message"; any failure
				// while reading it falls to the catch, which returns null.
				final JSONObject ret = SignupService.signupDinamico(getApplicationContext(), evvirex.getGCMRegistrationId(), cadastroValues);
				try {
					JSONObject result = ret.getJSONObject("result");
					Debug.logString(""+result);
					message = result.getString("message");
					int status = result.getInt("status");
					
					// A negative status returns the server message, which is shown as a toast.
					if(status < 0) {
						return message;
					} else {
						SharedPreferences preferences = CadastroDinamicoActivity.this.getSharedPreferences("User", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = preferences.edit();

						// jsonData arrives as a JSON string inside result; putNames flattens it
						// into the User preferences and FBAccessTokenKey is removed.
						String jsonDataString = JsonUtils.getStringForName(result, "jsonData", null);
						if (jsonDataString != null) {
							Debug.logString(""+jsonDataString);
							JSONObject jsonData = new JSONObject(jsonDataString);
							putNames(jsonData, editor);
							editor.remove("FBAccessTokenKey");
							editor.commit();
						}
						
						// A "thumbnail" property takes precedence over a picture the user picked.
						final String thumbNailPath = evvirex.getProperty("thumbnail", "");
						if (!thumbNailPath.equals("")) {
							// The thumbnail is downloaded on a separate task; when decoding
							// succeeds it is cropped to a circle and set as the profile picture.
							AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
								protected Bitmap doInBackground(Void[] params) {
									Bitmap bitmap = null;
									try {
										final URL url = new URL(thumbNailPath);
										final URLConnection connection = url.openConnection();
										bitmap = BitmapFactory.decodeStream((InputStream) connection.getContent());
									} catch (Exception e) {
										e.printStackTrace();
									}
									return bitmap;
								};
								
								@Override
								protected void onPostExecute(Bitmap result) {
									if (result != null) {
										Bitmap bitmap = evvirex.getCircularBitmap(result);
										evvirex.setProfilePictureBitmap(bitmap);
									}
								};
							};
							task.execute();	
						} else if (fileToSendToServer != null) {
							// The upload uses the "token" property; on success the same local file
							// is decoded, circled and set as the profile picture.
							ImageUploadService.sendProfilePictureToServer(evvirex.getProperty("token"), fileToSendToServer, 
									new ImageUploadService.ImageUploadCallback() {
								@Override
								public void onSucess(String response) {
									Debug.logString(response);
									
									BitmapFactory.Options options = new BitmapFactory.Options();
									options.inPreferredConfig = Bitmap.Config.ARGB_8888;
									Bitmap bitmap = null;
									try {
										bitmap = BitmapFactory.decodeStream(new FileInputStream(fileToSendToServer), null, options);
										bitmap = evvirex.getCircularBitmap(bitmap);
										
										evvirex.setProfilePictureBitmap(bitmap);
									} catch (FileNotFoundException e) {
										e.printStackTrace();
									}
								}
								@Override
								public void onError() {
									
								}
							});
					    }
					
						editor.commit();
						// An empty message marks success for onPostExecute.
						message = "";
					}

				} catch (Exception e1) {
					e1.printStackTrace();
					message = null;
				}
				
				return message;
			}
			
			@Override
			protected void onPostExecute(String msg) {
				// Three outcomes: "" for success, null for a failed request or parse, and any
				// other text for a server error, apart from the silent "facebook".
				super.onPostExecute(msg);
				dialog.dismiss();
				if (msg == "") {
					evvirex.showToast(getResources().getString(R.string.evvirexToastCadastroOK));
					// The phone is validated once the signup has given the user a token.
					if (Boolean.valueOf(getString(R.string.validatePhone)) && hasPhone) {
						validatePhone();
						return;
					}
					setResult(RESULT_CODE_CADASTRADO_SUCESSO);
					finish();
				} else if (msg == null) {
					evvirex.showToast(getResources().getString(R.string.evvirexToastCadastroNOK));
				} else if (!msg.equals("facebook")) {
					evvirex.showToast(msg);
				}
			}
		};
	}
	
	/**
	 * Sends phoneToValidate with the "token" property and returns "" on success, the server
	 * message on a negative status, or null when the request or parse fails.
	 */
	protected AsyncTask<Void, Void, String> validatePhoneServer() {
		return new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String message = null;
				final JSONObject ret = SignupService.validatePhone(phoneToValidate, evvirex.getProperty("token"));
				try {
					JSONObject result = ret.getJSONObject("result");
					Debug.logString(""+result);
					int status = result.getInt("status");
					if(status < 0) {
						message = result.getString("message");
					} else {
						String jsonDataString = JsonUtils.getStringForName(result, "jsonData", null);
						if (jsonDataString != null) {
							Debug.logString(""+jsonDataString);
							JSONObject jsonData = new JSONObject(jsonDataString);
							// code_id is read as an int with -1 when it is missing, so tokenCodeId
							// can be "-1".
							tokenCodeId = String.valueOf(JsonUtils.getIntForName(jsonData, "code_id", -1));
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
				dialog.dismiss();
				if (msg == "") {
					
					// PhoneTokenActivity is started with RESULT_CODE_TOKEN as its request code, so
					// its RESULT_OK reply makes onActivityResult finish with that code.
					Intent intent = new Intent(CadastroDinamicoActivity.this, PhoneTokenActivity.class);
					Bundle bnd = new Bundle();
					bnd.putString(PhoneTokenActivity.TOKEN_CODE_ID, tokenCodeId);
					bnd.putString(PhoneTokenActivity.PHONE_NUMBER, phoneToValidate);
					intent.putExtras(bnd);
					startActivityForResult(intent, RESULT_CODE_TOKEN);
				} else if (msg == null) {
					evvirex.showToast(getResources().getString(R.string.evvirexToastCadastroNOK));
				} else if (!msg.equals("facebook")) {
					evvirex.showToast(msg);
				}
			}
		};
	}
	
	public void validatePhone(){
		Intent i = new Intent(CadastroDinamicoActivity.this, ValidatePhoneActivity.class);
		startActivityForResult(i, REQUEST_CODE_VALIDATE_PHONE);
	}
	
	/**
	 * Recursively flattens a JSON object into preferences; keys inside nested objects are stored
	 * at top level, e.g. {"user":{"name":"A"}} stores name="A", and a key repeated at different
	 * depths keeps the value written last.
	 */
	private void putNames(JSONObject json,SharedPreferences.Editor editor){
		JSONArray names = json.names();
		// names() is null for an empty object
		if (names == null) {
			return;
		}
		for(int i = 0; i < names.length(); i++){
			try {
				String name = names.get(i).toString();
				JSONObject objChild = JsonUtils.getJsonObjForName(json, name, null);
				if(objChild!=null){
					putNames(objChild, editor);
				}else{
					// Non-object values are stored as text, e.g. a number 5 is stored as "5".
					String value = json.getString(name);
					editor.putString(name, value);
				}
			} catch (JSONException e) {

			}
		}
	}
}
