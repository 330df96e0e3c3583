/*
 * Loads the profile field configuration from the server, fills a header text field and a set of
 * dynamic field fragments from stored properties, and sends edits back. onCreate shows a progress
 * dialog, wires the buttons and requests the configuration; the configuration callback builds
 * fieldViews, which the save button and saveCadastro later read. Saving first validates the header
 * name and each component. saveCadastro then posts the values in the background and stores the
 * returned user data in the "User" preferences. Afterwards it either downloads the stored
 * thumbnail or uploads a picture chosen through ProfilePictureActivity. onResume shows the cached
 * profile picture.
 */
package ws.evvirex.core.activity;

import android.app.Dialog;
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
import ws.evvirex.core.service.PerfilService;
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
 * Profile form built from the server's field configuration. Field 0 appears in the header when the
 * profile image is shown and field 0 is a STRING. The other fields become dynamic components.
 */
public class PerfilDadosDinamicoActivity extends FragmentActivity {

	public static final int REQUEST_PERFIL_DADOS = 15843;
	/**
	 * Extra key under which the picture screen returns the chosen image path, read in
	 * onActivityResult.
	 */
	public static final String KEY_PROFILE_PICTURE_PATH_TO_SEND = "KEY_PROFILE_PICTURE_PATH_TO_SEND";
	public static final int REQUEST_CODE_PROFILE_PICTURE = 545;

	/**
	 * Read only when a Facebook token is stored. When it is non-null, its "name" entry overwrites
	 * the header field and locks it whenever that field's name contains "nome".
	 */
	protected Bundle bundleFacebook;
	/**
	 * Set by a successful picture pick. saveCadastro uploads it only when no thumbnail property is
	 * stored.
	 */
	private File fileToSendToServer = null;


	private ArrayList<ComponentField> fieldViews;
	private EditText txtFirst;
	private TextView lblFirst;
	private ImageView imgPerfil;
	private View lytFirst;
	private TextView lblSalvar;
	private ImageView btVoltar;
	/**
	 * Model of the header field, or null when the header is hidden. The save button uses it for
	 * validation and saveCadastro uses it as the key for the header value.
	 */
	private FieldModel fieldFirst;
	private EvvirexCommons evvirex;
	private Dialog dialog;
	private View layoutTrocarSenha;

	private boolean isFacebook;

	private void finishActivity() {
		finish();
		overridePendingTransition(
				R.anim.anim_activity_enter_right,
				R.anim.anim_activity_exit_left);
	}

	@Override
	public void onBackPressed() {
		finishActivity();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result for the picture request is handled. The path is kept for the
		// next save and is not uploaded now.
		if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_PROFILE_PICTURE) {
			String uriImage = data.getStringExtra(KEY_PROFILE_PICTURE_PATH_TO_SEND);
			fileToSendToServer = new File(uriImage);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_perfil_meusdados_dinamico);

		lytFirst = findViewById(R.id.activity_perfil_meusdados_dinamico_lyt_first);
		lblFirst = (TextView) findViewById(R.id.activity_perfil_meusdados_dinamico_lbl_first);
		txtFirst = (EditText) findViewById(R.id.activity_perfil_meusdados_dinamico_txt_first);
		imgPerfil = (ImageView) findViewById(R.id.activity_perfil_meusdados_dinamico_img_perfil);
		lblSalvar = (TextView) findViewById(R.id.activity_perfil_meusdados_dinamico_lbl_salvar);
		btVoltar = (ImageView) findViewById(R.id.activity_perfil_meusdados_dinamico_bt_voltar);
		layoutTrocarSenha = findViewById(R.id.activity_perfil_meusdados_dinamico_lyt_senha);
		
		evvirex = new EvvirexCommons(this);

		// This dialog stays up while the configuration loads, and both the success and error
		// callbacks dismiss it.
		dialog = evvirex.showDialog();

		imgPerfil.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(PerfilDadosDinamicoActivity.this, ProfilePictureActivity.class);
				startActivityForResult(i, REQUEST_CODE_PROFILE_PICTURE);
			}
		});

		btVoltar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finishActivity();
			}
		});

		lblSalvar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Keyboards of the string components are hidden before validation, so any error
				// toast is not covered by one.
				for (ComponentField field : fieldViews) {

					if (field instanceof ComponentFieldString) {
						evvirex.hideKeyboards(((ComponentFieldString) field).getEditText());
					}

				}

				boolean valid = true;
				String errorMsg = "";

				// The header name is checked only when its field is mandatory; an optional header
				// is not validated.
				if (fieldFirst != null && fieldFirst.isMandatory()) {

					valid = Validator.validaNome(txtFirst.getText().toString());
					errorMsg = "Preencha nome e sobrenome.";

				}

				if (valid) {
					// The first invalid component stops the loop, so only its error message is
					// shown.
					for (ComponentField field : fieldViews) {
						if (!field.isValid()) {
							valid = false;
							errorMsg = field.getValidError();
							break;
						}
					}
				}

				if (valid) {

					if (InternetChecker.isOnline(PerfilDadosDinamicoActivity.this)) {
						// A new dialog replaces the reference, and saveCadastro's onPostExecute
						// dismisses it.
						dialog = evvirex.showDialog();
						saveCadastro().execute();
					} else
						evvirex.showToast(getResources().getString(R.string.evvirexToastInternet));

				} else {
					evvirex.showToast(errorMsg);
				}
			}
		});
		
		String tokenGuardada = evvirex.getProperty("FBAccessTokenKey");
		
		// Password change is only offered to users not logged in through Facebook
		isFacebook = !tokenGuardada.isEmpty();
		if(!isFacebook) {
			layoutTrocarSenha.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					actionTrocarSenha();
				}
			});
		} else {
			layoutTrocarSenha.setVisibility(View.GONE);
		}

		LoginCadastroService.getFieldsConfig(new LoginCadastroService.LoginCadastroServiceCallback() {

			public void onSucess(FieldsConfig fieldsCadastro) {

				if (fieldsCadastro.isShowProfileImage()) {

					// When the profile image is hidden or field 0 is not a STRING, fieldFirst stays
					// null, the header is hidden and the loop below makes field 0 a component.
					fieldFirst = fieldsCadastro.getFields().get(0);

					if (fieldFirst.getType().equals(FieldModel.Type.STRING)) {
						lblFirst.setText(fieldFirst.getName());
						txtFirst.setText(evvirex.getProperty(fieldFirst.getJsonName()));
						
						if (isFacebook && bundleFacebook != null) {
							if (fieldFirst.getName().toLowerCase().contains("nome")) {
								txtFirst.setText(bundleFacebook.getString("name"));
								txtFirst.setEnabled(false);
							}
						}	
					} else {
						lytFirst.setVisibility(View.GONE);
						fieldFirst = null;
					}

				} else {
					lytFirst.setVisibility(View.GONE);
				}

				// fieldViews is created here, once the configuration has arrived.
				fieldViews = new ArrayList<ComponentField>();

				ComponentField componentField;
				FieldModel fieldModel;
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

				// The first field is shown in the header if it fills it, the rest become dynamic components
				final int start = fieldFirst == null ? 0 : 1;
				for (int i = start; i < fieldsCadastro.getFields().size(); i++) {

					fieldModel = fieldsCadastro.getFields().get(i);
					componentField = null;

					switch (fieldModel.getType()) {

					case BOOLEAN:
						componentField = new ComponentFieldBoolean();
						break;
					case COMBO:
						componentField = new ComponentFieldCombo();
						break;
					case GENDER:
						componentField = new ComponentFieldGender();
						break;
					case STRING:
						componentField = new ComponentFieldString();
						if (fieldModel.getValidation().toLowerCase().equals("email"))
							((ComponentFieldString) componentField)
									.setEditTextDefaultState(false);
						// Password fields skip the transaction and fieldViews through continue, so
						// they never appear here; passwords change through ChangePasswordActivity
						// instead. For example, five fields with a header and one password field
						// give three components.
						if (fieldModel.getValidation().toLowerCase().equals("password")) {
							continue;
						}
						break;

					}

					// The fragment is added first; its model, type and stored value are set before
					// the transaction commits.
					transaction.add(R.id.activity_perfil_meusdados_dinamico_lyt_fields,
							componentField);

					componentField.setFieldModel(fieldModel);
					componentField.setType(ComponentField.TYPE_PERFIL);

					// Each component starts from the property stored under its field's JSON name.
					componentField.setValue(evvirex.getProperty(fieldModel.getJsonName()));

					fieldViews.add(componentField);
				}

				// commitAllowingStateLoss lets the fragments be added even if the callback arrives
				// after the activity's state was saved.
				transaction.commitAllowingStateLoss();

				if (dialog != null && dialog.isShowing())
					dialog.dismiss();

			}

			public void onError(String errorString) {

				if (dialog != null && dialog.isShowing())
					dialog.dismiss();

				evvirex.showToast(errorString);

				// A failed configuration load shows the error and closes the screen.
				finish();
			}
		});

	}

	private void actionTrocarSenha() {
		Intent intent = new Intent(this, ChangePasswordActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();

		Bitmap profilePic = evvirex.getProfilePictureBitmap();
		if (profilePic != null) {
			imgPerfil.setImageBitmap(profilePic);
		}
	}

	/**
	 * Returns an unstarted task. Its result is "" when the server status is not -1, the server
	 * message when it is -1, and null on any exception. A null response from userDinamico also
	 * gives null, because ret.getJSONObject then throws inside the try.
	 */
	protected AsyncTask<Void, Void, String> saveCadastro() {

		return new AsyncTask<Void, Void, String>() {

			@Override
			protected java.lang.String doInBackground(Void... params) {

				// The header value is added only when it is non-blank after trimming, and
				// components whose value is null are left out.
				HashMap<FieldModel, String> cadastroValues = new HashMap<FieldModel, String>();


				String firstValue = txtFirst.getText().toString().trim();
				if (firstValue.length() > 0)
					cadastroValues.put(fieldFirst, firstValue);

				for (ComponentField c : fieldViews) {

					String value = c.getValue();

					if (value != null)
						cadastroValues.put(c.getFieldModel(), value);

				}

				String token = evvirex.getProperty("token");

				JSONObject ret = PerfilService.userDinamico(token, cadastroValues);

				JSONObject result;
				String message = null;
				int status;

				try {

					result = ret.getJSONObject("result");
					Debug.logString("" + result);
					message = result.getString("message");
					status = result.getInt("status");

					if (status != -1) {

						// jsonData comes back as a string holding JSON, so it is parsed a second
						// time here.
						String jsonDataString = result.getString("jsonData");
						Debug.logString("" + jsonDataString);

						JSONObject jsonData;
						jsonData = new JSONObject(jsonDataString);

						SharedPreferences preferences = getSharedPreferences("User", MODE_PRIVATE);
						SharedPreferences.Editor editor = preferences.edit();

						putNames(jsonData, editor);

						editor.commit();

						// A stored thumbnail URL takes priority; the picked file is uploaded only
						// when this property is empty.
						String thumbNailPath = evvirex.getProperty(
								"thumbnail", "");
						if (!thumbNailPath.equals("")) {
							// A nested task downloads and decodes the thumbnail. Any exception
							// yields a null bitmap, and then nothing is cached. A successful
							// download is cropped to a circle and stored as the profile picture.
							AsyncTask<Void, Void, Bitmap> downloadAndSaveImage = new AsyncTask<Void, Void, Bitmap>() {

								@Override
								protected android.graphics.Bitmap doInBackground(Void... webImage) {

									Bitmap bitmap = null;
									try {
										URL url = new URL(thumbNailPath);
										URLConnection connection;
										connection = url.openConnection();

										bitmap = BitmapFactory.decodeStream((InputStream) connection.getContent());

									} catch (Exception e) {
										e.printStackTrace();
									}

									return bitmap;

								};

								@Override
								protected void onPostExecute(Bitmap result) {

									if (result != null) {
										result = evvirex.getCircularBitmap(result);
										evvirex.setProfilePictureBitmap(result);
									}

								}

							};

							downloadAndSaveImage.execute();

						} else if (fileToSendToServer != null) {
							// On a successful upload the local file is decoded as ARGB_8888,
							// cropped to a circle and cached. A failed upload leaves the cached
							// picture unchanged.
							ImageUploadService.sendProfilePictureToServer(
									evvirex.getProperty("token"),
									fileToSendToServer,
									new ImageUploadService.ImageUploadCallback() {
										@Override
										public void onSucess(String path) {
											Debug.logString(path);

											BitmapFactory.Options options = new BitmapFactory.Options();
											options.inPreferredConfig = Bitmap.Config.ARGB_8888;

											try {
												Bitmap bitmap = BitmapFactory.decodeStream(
														new FileInputStream(fileToSendToServer),
														null, options);
												bitmap = evvirex.getCircularBitmap(bitmap);
												evvirex.setProfilePictureBitmap(bitmap);
											} catch (FileNotFoundException e1) {
												e1.printStackTrace();
											}
										}

										@Override
										public void onError() {
										}
									});

						}

						editor.commit();

						// Clearing the message marks success, which onPostExecute turns into the
						// OK toast.
						message = "";

					}
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}

				return message;
			}

			@Override
			protected void onPostExecute(java.lang.String result) {

				super.onPostExecute(result);
				dialog.dismiss();
				// "" shows the OK toast, null shows the failure toast, and any other text (the
				// server's message for status -1) is shown as it is.
				if (result != null && result.equals(""))
					evvirex.showToast(getResources().getString(R.string.evvirexToastUpdateOK));
				else if (result == null)
					evvirex.showToast(getResources().getString(R.string.evvirexToastUpdateNOK));
				else
					evvirex.showToast(result);

			}

		};

	}

	// Stores every leaf value of the JSON tree as a string preference, nested objects are flattened
	private void putNames(JSONObject json, SharedPreferences.Editor editor) {

		JSONArray names = json.names();
		// names() is null for an empty object
		if (names == null)
			return;
		for (int i = 0; i < names.length(); i++) {
			try {
				String name = names.get(i).toString();
				// Nested objects are walked and only their leaves are stored. For example,
				// {"user":{"name":"A"},"id":7} stores name="A" and id="7", and no key "user".
				// Leaves with the same name in different branches overwrite each other.
				JSONObject objChild = JsonUtils.getJsonObjForName(json, name, null);
				if (objChild != null) {
					putNames(objChild, editor);
				} else {
					String value = json.getString(name);
					editor.putString(name, value);
				}
			} catch (JSONException e) {
				// A name whose value cannot be read as a string is skipped, and the remaining
				// names are still stored.
				continue;
			}
		}


	}

}
