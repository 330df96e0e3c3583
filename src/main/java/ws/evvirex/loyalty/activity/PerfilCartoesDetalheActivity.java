/*
 * Shows a form for one credit card and works in two modes chosen by the fromCarrinho extra:
 * managing a card from the profile (save, update, delete) or paying the cart (security code and
 * confirm). onCreate reads the card, the mode flag and a package-quantity map from the intent
 * extras, starts loading the list of authorizers, and shows or hides buttons for the mode. The
 * brand image views act as a single-choice group; the tag of the chosen view is matched, ignoring
 * case, against authorizer names to get an authorizer id. isValid enables the confirm button and
 * guards every action. Network calls run on AsyncTask threads, and a purchase counts as successful
 * when its message is an empty string; the cart is then cleared and saved.
 */
package ws.evvirex.loyalty.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ws.evvirex.core.utils.Debug;
import ws.evvirex.core.utils.EvvirexCommons;
import ws.evvirex.core.utils.InternetChecker;
import ws.evvirex.core.utils.JsonUtils;
import ws.evvirex.core.utils.TextWatcherCreditCard;
import ws.evvirex.core.utils.Validator;
import ws.evvirex.loyalty.R;
import ws.evvirex.loyalty.model.Authorizer;
import ws.evvirex.loyalty.model.Cartao;
import ws.evvirex.loyalty.service.ClubeService;
import ws.evvirex.loyalty.util.CarrinhoManager;
import ws.evvirex.loyalty.util.CartaoManager;

public class PerfilCartoesDetalheActivity extends Activity {

	private EvvirexCommons evvirex;
	private EditText txtNumero,txtMes,txtAno,txtCodigo;
	private ScrollView rootView;
	private ImageView cAmex,cAura,cDiners,cDiscovery,cElo,cJcb,cMaster,cVisa;
	private ImageView btSalvar,btExcluir,btSalvarMeusCartoes,btFecharMeusCartoes;
	private ImageButton btConfirmar;
	/**
	 * Holds the eight brand views in a fixed order; getSelectedBandeira returns the first selected
	 * one in this order, and the click handlers clear all of them before selecting one.
	 */
	private List<ImageView> cards;
	private LinearLayout layoutSalvar,layoutCodigo;
	private boolean fromCarrinho;
	private Cartao cartao;
	private TextWatcherCreditCard textWatcherCard;
	/**
	 * Set to true only when an existing card was loaded in onCreate; isValid then skips the
	 * number, expiry, brand and authorizer checks, and actionConfirmar buys by card id.
	 */
	private boolean hasCard = false;
	/**
	 * Starts empty and is replaced when the authorizer request succeeds; until then
	 * getAuthorizerIdForBandeira returns -1, so a new card fails validation with the
	 * unsupported-brand message.
	 */
	private List<Authorizer> authList;
	/**
	 * Progress dialog shared by the authorizer load and the purchase; getAuthorizers creates one
	 * only when this is null, while actionConfirmar always replaces it.
	 */
	private Dialog dialog;
	private CarrinhoManager carrinhoManager;
	private CartaoManager cartaoManager;
	/**
	 * Read from the extras and passed unchanged to both purchase calls as the quantities of the
	 * packages being bought.
	 */
	private Map<Integer, Integer> mapPackage;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		evvirex = new EvvirexCommons(this);
		carrinhoManager = CarrinhoManager.getSharedInstance(this);
		cartaoManager = CartaoManager.getSharedInstance(this);
		authList = new ArrayList<Authorizer>();
		setContentView(R.layout.activity_perfil_meuscartoes_det);
		overridePendingTransition(R.anim.anim_activity_enter_right, R.anim.anim_activity_exit_left);
		// The request starts before the extras and views are read; its result arrives later on the
		// main thread and only fills authList and dismisses the dialog.
		getAuthorizers().execute();
		Bundle b = getIntent().getExtras();
		// getExtras is used without a null check, so the launching intent must carry extras; a
		// null cartao means a new card is being entered.
		cartao = (Cartao) b.getSerializable("cartao");
		fromCarrinho = b.getBoolean("fromCarrinho");
		mapPackage = (Map<Integer, Integer>) b.getSerializable("mapPackage");
		txtNumero = (EditText) findViewById(R.id.perfilCartoesDetTxtNumeroCartao);
		txtMes = (EditText) findViewById(R.id.perfilCartoesDetTxtMes);
		txtAno = (EditText) findViewById(R.id.perfilCartoesDetTxtAno);
		txtCodigo = (EditText) findViewById(R.id.perfilCartoesDetTxtCod);
		rootView = (ScrollView) findViewById(R.id.perfilMeusCartoesDetRoot);
		cAmex = (ImageView) findViewById(R.id.perfilCartoesDetImgCAmex);
		cAura = (ImageView) findViewById(R.id.perfilCartoesDetImgCAura);
		cDiners = (ImageView) findViewById(R.id.perfilCartoesDetImgCDiners);
		cDiscovery = (ImageView) findViewById(R.id.perfilCartoesDetImgCDiscover);
		cElo = (ImageView) findViewById(R.id.perfilCartoesDetImgCElo);
		cJcb = (ImageView) findViewById(R.id.perfilCartoesDetImgCJcb);
		cMaster = (ImageView) findViewById(R.id.perfilCartoesDetImgCMastercard);
		cVisa = (ImageView) findViewById(R.id.perfilCartoesDetImgCVisa);
		// tags comparadas com os nomes dos autorizadores
		cAmex.setTag("american express");
		cAura.setTag("aura");
		cDiners.setTag("dinners");
		cDiscovery.setTag("discover");
		cElo.setTag("elo");
		cJcb.setTag("jcb");
		cMaster.setTag("mastercard");
		cVisa.setTag("visa");
		btSalvar = (ImageView) findViewById(R.id.perfilCartoesDetBtSalvar);
		btConfirmar = (ImageButton)findViewById(R.id.perfilCartoesDetBtConfirmar);
		btExcluir = (ImageView) findViewById(R.id.perfilCartoesDetBtExcluir);
		btSalvarMeusCartoes = (ImageView) findViewById(R.id.btSalvarMeusCartoes);
		btFecharMeusCartoes = (ImageView) findViewById(R.id.btFecharMeusCartoes);
		layoutSalvar = (LinearLayout) findViewById(R.id.perfilCartoesDetLayoutSalvar);
		layoutCodigo = (LinearLayout) findViewById(R.id.perfilCartoesDetLayoutCod);
		cards = new ArrayList<ImageView>();
		cards.add(cAmex);
		cards.add(cAura);
		cards.add(cDiners);
		cards.add(cDiscovery);
		cards.add(cElo);
		cards.add(cJcb);
		cards.add(cMaster);
		cards.add(cVisa);
		// After the superclass handles each change, the detected brand code is turned into a click
		// on the matching image, and the click listener does the single selection: codes 1 to 6 go
		// to Visa, Mastercard, Amex, Diners, Discover and JCB, and any other code clears every
		// image. Aura and Elo have no code here and can only be chosen by tapping. The clicks
		// change the selection only when the click listeners below were installed, which happens
		// only for a new card.
		textWatcherCard = new TextWatcherCreditCard(txtNumero){
			@Override
			public void afterTextChanged(Editable s) {
				super.afterTextChanged(s);
				int bandeira = getBandeira();
				switch(bandeira){
				case 1:
					cVisa.performClick();
					break;
				case 2:
					cMaster.performClick();
					break;
				case 3:
					cAmex.performClick();
					break;
				case 4:
					cDiners.performClick();
					break;
				case 5:
					cDiscovery.performClick();
					break;
				case 6:
					cJcb.performClick();
					break;
					default:
					for (ImageView view : cards)
						view.setSelected(false);
						break;
				}
			}
		};
		// Resulting layout: profile with a new card shows the save-to-profile button only; profile
		// with a stored card shows delete only; cart with a new card shows code, confirm and the
		// save toggle; cart with a stored card shows code and confirm. In profile mode the code
		// field is hidden, so the year field takes the Done action.
		if(!fromCarrinho){
			layoutSalvar.setVisibility(View.GONE);
			btConfirmar.setVisibility(View.GONE);
			layoutCodigo.setVisibility(View.GONE);
			txtAno.setImeOptions(EditorInfo.IME_ACTION_DONE);
		}
		if(!fromCarrinho && cartao != null){
			btSalvarMeusCartoes.setVisibility(View.GONE);
		}
		if(fromCarrinho){
			btExcluir.setVisibility(View.GONE);
			btSalvarMeusCartoes.setVisibility(View.GONE);
		}
		if(!fromCarrinho && cartao == null)
			btExcluir.setVisibility(View.GONE);
		if(fromCarrinho && cartao != null){
			layoutSalvar.setVisibility(View.GONE);
		}
		btFecharMeusCartoes.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.anim_activity_in_left , R.anim.anim_activity_exit_right);
			}
		});
		btSalvarMeusCartoes.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!InternetChecker.isOnline(PerfilCartoesDetalheActivity.this)){
					evvirex.showToast(getResources().getString(R.string.evvirexToastInternet));
					return;
				}
				// A null cartao means a new card is saved on the server; otherwise the existing
				// object is updated locally.
				if(cartao == null)
					actionSalvar();
				else
					actionUpdate();
			}
		});
		btSalvar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// btSalvar is a toggle; its selected state later tells buyWithUnregisteredCard
				// whether the card should also be stored.
				btSalvar.setSelected(!btSalvar.isSelected());
			}
		});
		btConfirmar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//Validar internet
				if(InternetChecker.isOnline(PerfilCartoesDetalheActivity.this)){
					actionConfirmar();
				} else {
					evvirex.showToast("Você deve estar conectado para confirmar a compra.");
				}
			}
		});
		btExcluir.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				actionExcluir();
			}
		});
		// Brand images can be tapped only for a new card; each tap clears all images and selects
		// the tapped one, so at most one is selected at a time.
		if (cartao == null) {
			for (ImageView iv : cards) {
				iv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						for (ImageView view : cards)
							view.setSelected(false);
						v.setSelected(true);
					}
				});
				iv.setOnFocusChangeListener(createValidateListener());
			}
		}
		// The watcher is attached only around setText, so the stored number is formatted and its
		// brand detected. setBandeira then overrides the detected code with the stored one.
		// Because no click listeners exist in this branch, the stored brand is selected directly
		// by tag. Month and year show as plain integers, so month 3 appears as "3".
		if(cartao != null){
			txtNumero.addTextChangedListener(textWatcherCard);
			txtNumero.setText(cartao.getNumber());
			txtNumero.setEnabled(false);
			txtNumero.removeTextChangedListener(textWatcherCard);
			txtAno.setText(""+cartao.getYear());
			txtAno.setEnabled(false);
			txtMes.setText(""+cartao.getMonth());
			txtMes.setEnabled(false);
			textWatcherCard.setBandeira(cartao.getBandeira());
			setSelectedBandeiraByTag(cartao.getBandeiraTag());
			hasCard = true;
		}
		// Leaving the number, month or year field revalidates without checking the code, so the
		// button can turn on before a code is typed; actionConfirmar still checks the code before
		// buying.
		txtNumero.setOnFocusChangeListener(createValidateListener());
		txtAno.setOnFocusChangeListener(createValidateListener());
		txtMes.setOnFocusChangeListener(createValidateListener());
		txtCodigo.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				boolean isValid = isValid(false, true);
				evvirex.setEnable(btConfirmar, isValid);
			}
		});
		// Below two characters nothing is re-evaluated here, so the button keeps its state until
		// focus leaves the field or the editor action fires.
		txtCodigo.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(s.length() >= 2){
					boolean isValid = isValid(false, true);
					evvirex.setEnable(btConfirmar, isValid);	
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		txtCodigo.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean isValid = isValid(false, true);
				evvirex.setEnable(btConfirmar, isValid);
				// Returning false lets the default handling of the editor action still run.
				return false;
			}
		});
		btConfirmar.setEnabled(false);
		// The button starts disabled and is held at 30% opacity by a zero-length animation whose
		// end state is kept (fillAfter).
		AlphaAnimation alpha = new AlphaAnimation(0.3f, 0.3f);
		alpha.setDuration(0);
		alpha.setFillAfter(true);
		btConfirmar.startAnimation(alpha);
		// Moves the first focus to the scroll view instead of the first text field.
		rootView.requestFocus();
		
	}
	/**
	 * Acts only when focus is lost, and skips the security-code check.
	 */
	private View.OnFocusChangeListener createValidateListener() {
		return new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					boolean isValid = isValid(false, false);
					evvirex.setEnable(btConfirmar, isValid);
				}
			}
		};
	}
	
	/**
	 * Returns the tag of the first selected view in cards order, or "" when none is selected;
	 * isValid treats "" as no brand, and getAuthorizerIdForBandeira maps it to -1.
	 */
	public String getSelectedBandeira(){
		String bandeira = "";
		for(ImageView imgView : cards){
			if(imgView.isSelected()){
				bandeira = imgView.getTag().toString();
				break;
			}
		}
		return bandeira;
	}
	
	/**
	 * Selects the first view whose tag matches ignoring case, without clearing the others; when no
	 * tag matches, nothing changes.
	 */
	public void setSelectedBandeiraByTag(String bandeiraTag){
		for(ImageView imgView : cards){
			if(imgView.getTag().toString().equalsIgnoreCase(bandeiraTag)){
				imgView.setSelected(true);
				break;
			}
		}
	}
	
	/**
	 * Removes the stored card through CartaoManager and finishes with RESULT_OK and a fromPerfil
	 * flag set to true.
	 */
	private void actionExcluir(){
		cartaoManager.removeFromCart(cartao);
		Intent i = new Intent();
		Bundle b = new Bundle();
		b.putBoolean("fromPerfil", true);
		i.putExtras(b);
		setResult(RESULT_OK, i);
		finish();
	}

	/**
	 * Returns the task without starting it, so the caller must call execute; the shared dialog is
	 * shown first. doInBackground returns null when offline.
	 */
	public AsyncTask<Void, Void, JSONObject> getAuthorizers() {
		if (dialog == null)
			dialog = evvirex.showDialog();
		AsyncTask<Void, Void, JSONObject> task = new AsyncTask<Void, Void, JSONObject>() {
			@Override
			protected JSONObject doInBackground(Void... params) {
				// Verifica se a rede esta disponivel
				if (InternetChecker.isOnline(getApplicationContext()))
					return ClubeService.authorizer();
				else
					return null;
			}

			@Override
			protected void onPostExecute(JSONObject objRet) {
				// Every failure path (no response, no result object, status other than 1, no
				// authorizers array) shows the same toast and dismisses the dialog, leaving
				// authList as it was.
				String msg = "Erro ao se comunicar com o servidor.";
				if (objRet == null) {
					evvirex.showToast(msg);
					dialog.dismiss();
				} else {
					// result
					JSONObject result = JsonUtils.getJsonObjForName(objRet, "result", null);
					if (result == null) {
						evvirex.showToast(msg);
						dialog.dismiss();
					} else {
						// status
						int status = JsonUtils.getIntForName(result, "status", -1);
						if (status != 1) {
							evvirex.showToast(msg);
							dialog.dismiss();
						} else {
							JSONArray authroziersArray = JsonUtils.getJsonArrForName(result, "authorizers", null);
							if(authroziersArray == null){
								evvirex.showToast(msg);
								dialog.dismiss();
							} else {
								// A fresh list replaces the old one, so a repeated load does not
								// duplicate entries; entries that fail to parse are logged and
								// skipped.
								authList = new ArrayList<Authorizer>();
								int totalAuthroziers = authroziersArray.length();
								for (int i = 0; i < totalAuthroziers; i++) {
									try {
										JSONObject obj = authroziersArray.getJSONObject(i);
										Authorizer authorizer = new Authorizer(obj);
										authList.add(authorizer);
									} catch (JSONException e) {
										Log.e("campaigns", "erro no parse do json");
									}
								}
								dialog.dismiss();
							}
						}
					}
				}
			}
		};
		return task;
	}
	
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.anim_activity_in_left , R.anim.anim_activity_exit_right);
	}

	/**
	 * Combines the individual checks; for a stored card only the code can fail. With showMsg set,
	 * only the first failing check is reported, in the order name, number, expiry, brand,
	 * authorizer, code. Example: a valid number and date with Elo selected, but no authorizer
	 * named "elo" in authList, gives authId -1, so validAuthorizer is false and the
	 * unsupported-brand toast appears.
	 */
	private boolean isValid(boolean showMsg,boolean validCode){
		boolean validName = true;
		boolean validNumero = true;
		boolean validVencimento = true;
		boolean validBandeira = true;
		boolean validAuthorizer = true;
		boolean validCodigo = true;
		if(!hasCard){/* Se nao tem cartao */
			// The number is checked against the brand code the watcher detected, not the brand
			// image that was tapped.
			int bandeira = textWatcherCard.getBandeira();
			validNumero = Validator.validaNumeroCartao(txtNumero.getText().toString(), bandeira);
			validVencimento = Validator.validaVencimentoCartao(txtMes.getText().toString(), txtAno.getText().toString());
			validBandeira = !getSelectedBandeira().equals("") ? true : false;
			int authId = getAuthorizerIdForBandeira(getSelectedBandeira());
			validAuthorizer = authId > 0 ? true : false;
		}
		if(validCode){
			/* Valida o codigo de seguranca quando solicitado */
			validCodigo = txtCodigo.getText().toString().length() >= 2 ? true : false;
		}
		boolean valid = validName && validNumero && validVencimento && validBandeira && validAuthorizer && validCodigo;
		if (showMsg && !valid) {
			if (!validName)
				evvirex.showToast(getResources().getString(R.string.evvirexToastInvalidName));
			else if (!validNumero)
				evvirex.showToast(getResources().getString(R.string.evvirexToastInvalidNumeroCartao));
			else if (!validVencimento)
				evvirex.showToast(getResources().getString(R.string.evvirexToastInvalidVencimentoCartao));
			else if (!validBandeira)
				evvirex.showToast("Você deve selecionar a bandeira do cartão.");
			else if(!validAuthorizer)
				evvirex.showToast("Bandeira não suportada no momento.");
			else if(!validCodigo)
				evvirex.showToast("Você deve preencher o código de segurança.");
		}
		return valid;
	}
	
	/**
	 * Hides the keyboards, validates with messages and the code, then builds a Cartao from the
	 * form and buys either with the stored card or with the typed number.
	 */
	public void actionConfirmar() {
		evvirex.hideKeyboards(txtAno,txtCodigo,txtMes,txtNumero);
		boolean valid = isValid(true, true);
		if (valid) {
			// Dashes are removed and the last four digits kept: "4111-1111-1111-1234" becomes
			// "4111111111111234", which gives the suffix "1234". This needs at least four digits,
			// which the number check before it requires.
			String cardSuffix = txtNumero.getText().toString().replace("-", "");
			cardSuffix = cardSuffix.substring(cardSuffix.length() - 4, cardSuffix.length());
			Cartao c = new Cartao();
			int authId = getAuthorizerIdForBandeira(getSelectedBandeira());
			c.setAuthorizerId(authId);
			c.setBandeiraTag(getSelectedBandeira());
			// parseInt runs only after validaVencimentoCartao accepted both fields.
			c.setMonth(Integer.parseInt(txtMes.getText().toString()));
			c.setYear(Integer.parseInt(txtAno.getText().toString()));
			c.setBandeira(textWatcherCard.getBandeira());
			c.setNumber(txtNumero.getText().toString().replace("-", ""));
			c.setCardSuffix(cardSuffix);
			// Replaces the shared dialog; both purchase paths dismiss it when they finish.
			dialog = evvirex.showDialog(100000);
			if(hasCard){
				//compra direta, por token e id do cartao
				buyWithRegisteredCard(evvirex.getProperty("token"), cartao.getCardId()+"", txtCodigo.getText().toString(), getApplicationContext(), mapPackage, new OnFinishedGettingCardsCallback() {
					@Override
					public void onSucess(final String successMessage) {
						Handler mainHandler = new Handler(Looper.getMainLooper());
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								dialog.dismiss();
								// An empty message means success: the cart is cleared and saved,
								// RESULT_OK is set, and an alert that cannot be cancelled finishes
								// the screen when OK is pressed. A null message gives a generic
								// toast, and any other message is shown as it is.
								if (successMessage != null && successMessage.equals("")) {
									carrinhoManager.removeAllFromCart();
									carrinhoManager.saveCarrinhoToFile();
									setResult(Activity.RESULT_OK);
									android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(PerfilCartoesDetalheActivity.this);
									builder.setCancelable(false);
									builder.setTitle("Sucesso");
									builder.setMessage("Compra efetuada com sucesso!");
									builder.setPositiveButton("Ok", new android.content.DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											finish();
										};
									});
									android.app.AlertDialog alert = builder.create();
									alert.show();
								} else if(successMessage == null){
									evvirex.showToast("Problemas ao efetuar compra.");
								} else {
									evvirex.showToast(successMessage);
								}								
							}
						}); 
					}
					@Override
					public void onError(final String errorMessage) {
						Handler mainHandler = new Handler(Looper.getMainLooper());
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								dialog.dismiss();
								// onError gets the same handling; buyWithRegisteredCard passes it
								// either null or the server message.
								if (errorMessage != null && errorMessage.equals("")) {
									carrinhoManager.removeAllFromCart();
									carrinhoManager.saveCarrinhoToFile();
									setResult(Activity.RESULT_OK);
									android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(PerfilCartoesDetalheActivity.this);
									builder.setCancelable(false);
									builder.setTitle("Sucesso");
									builder.setMessage("Compra efetuada com sucesso!");
									builder.setPositiveButton("Ok", new android.content.DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											finish();
										};
									});
									android.app.AlertDialog alert = builder.create();
									alert.show();
								} else if(errorMessage == null){
									evvirex.showToast("Problemas ao efetuar compra.");
								} else {
									evvirex.showToast(errorMessage);
								}															
							}
						});
					}

				});
			} else {
				// For a new card the full number without dashes, the built card and the code go to
				// a task that is started at once.
				buyWithUnregisteredCard(txtNumero.getText().toString().replace("-", ""), c, txtCodigo.getText().toString(), mapPackage).execute();
			}
		}
	}

	/**
	 * Validates without the code, recomputes the suffix on the existing cartao object, and returns
	 * RESULT_OK with fromPerfil; this method makes no server call.
	 */
	public void actionUpdate() {
		evvirex.hideKeyboards(txtAno,txtCodigo,txtMes,txtNumero);
		boolean valid = isValid(true, false);
		if (valid) {

			String cardSuffix = txtNumero.getText().toString().replace("-", "");
			cardSuffix = cardSuffix.substring(cardSuffix.length() - 4, cardSuffix.length());
			cartao.setCardSuffix(cardSuffix);
			evvirex.showToast("Cartão atualizado.");
			Intent i = new Intent();
			Bundle b = new Bundle();
			b.putBoolean("fromPerfil", true);
			i.putExtras(b);
			setResult(Activity.RESULT_OK, i);
			finish();
		}
	}
	
	/**
	 * Searches authList by name, ignoring case, and the first match wins, so a tag "visa" matches
	 * an authorizer named "VISA". It returns -1 when the list is null, the brand is "" or no name
	 * matches.
	 */
	private int getAuthorizerIdForBandeira(String bandeira){
		int ret = -1;
		if(authList == null)
			return ret;
		if(bandeira.equals(""))
			return ret;
		for(Authorizer a : authList){
			if(a.getName().equalsIgnoreCase(bandeira)){
				ret = a.getId();
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Validates without the code, builds the card from the form, and sends it with the session
	 * token to saveCreditCard on a background thread. Status 1 shows a toast and finishes with
	 * RESULT_OK; status -1 shows the server message or a default text; any other status shows the
	 * default text. When the response has no result object, nothing is shown.
	 */
	public void actionSalvar() {
		evvirex.hideKeyboards(txtAno,txtCodigo,txtMes,txtNumero);
		final boolean valid = isValid(true, false);
		if (!valid)
			return;
		String cardSuffix = txtNumero.getText().toString().replace("-","");
		cardSuffix = cardSuffix.substring(cardSuffix.length() - 4,cardSuffix.length());
		final String numCartao = txtNumero.getText().toString().replace("-","");
		final Cartao c = new Cartao();
		int authId = getAuthorizerIdForBandeira(getSelectedBandeira());
		c.setAuthorizerId(authId);
		c.setBandeiraTag(getSelectedBandeira());
		c.setMonth(Integer.parseInt(txtMes.getText().toString()));
		c.setYear(Integer.parseInt(txtAno.getText().toString()));
		c.setBandeira(textWatcherCard.getBandeira());
		c.setNumber(numCartao);
		c.setCardSuffix(cardSuffix);
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// The task has no onPostExecute, so each UI update is posted to the main looper
				// from here.
				JSONObject json = ClubeService.saveCreditCard(evvirex.getProperty("token"), c, numCartao);
				Debug.logString("json actionSalvar \n" + json);
				json = JsonUtils.getJsonObjForName(json, "result", null);
				if(json != null){
					int status = JsonUtils.getIntForName(json, "status", -555);
					if(status == 1){//success
						Handler mainHandler = new Handler(Looper.getMainLooper());
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								if (valid) {
									Cartao c = new Cartao();
									String cardSuffix = txtNumero.getText().toString().replace("-","");
									cardSuffix = cardSuffix.substring(cardSuffix.length() - 4,cardSuffix.length());
									c.setCardSuffix(cardSuffix);
									evvirex.showToast("Cartão adicionado.");
									setResult(Activity.RESULT_OK);
									finish();
								}					
							}
						});
					} else if(status == -1){// not added
						final String message = JsonUtils.getStringForName(json, "message", null);
						Handler mainHandler = new Handler(Looper.getMainLooper());
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								evvirex.showToast(message != null ? message : "O cartão não pode ser armazenado. Verifique os dados do cartão e tente novamente.");
							}
						});
					} else {
						Handler mainHandler = new Handler(Looper.getMainLooper());
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								evvirex.showToast("O cartão não pode ser armazenado. Verifique os dados do cartão e tente novamente.");
							}
						});
					}
				}
				return null;
			}
		};
		task.execute();
	}
	
	

	@Override
	protected void onResume() {
		super.onResume();
		// The watcher is added on resume and removed on pause, so it reacts only while the screen
		// is in front; the add and remove in onCreate happen before the first add here, so only
		// one copy is attached.
		txtNumero.addTextChangedListener(textWatcherCard);
		if(!InternetChecker.isOnline(this))
			evvirex.showToast(getResources().getString(R.string.evvirexToastInternet));
	}

	@Override
	protected void onPause() {
		super.onPause();
		txtNumero.removeTextChangedListener(textWatcherCard);
	}
	
	/**
	 * Callback for buyWithRegisteredCard, which calls onSucess only with "" and onError with null
	 * or a server message.
	 */
	public interface OnFinishedGettingCardsCallback {
		public void onSucess(String successMessage);
		public void onError(String errorMessage);
	}

	/**
	 * Static and not tied to the screen; it runs buyHash on a background thread and calls the
	 * callback on that thread. A null response or a missing key gives onError(null). Because
	 * "message" is read before "status", a result without a message is also reported as
	 * onError(null).
	 */
	public static void buyWithRegisteredCard(final String token,
			final String creditCardId, final String cvv, final Context context,final Map<Integer, Integer> mapPackagesQtd,final OnFinishedGettingCardsCallback callback) {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				JSONObject json = ClubeService.buyHash(token, creditCardId, cvv, mapPackagesQtd);
				Debug.logString("json buyHash" + json);
				if (json == null) {
					callback.onError(null);
					return null;
				}
				JSONObject result;
				try {
					result = json.getJSONObject("result");
					String message = result.getString("message");
					if (result.getInt("status") == 1)
						callback.onSucess("");
					else
						callback.onError(message);
				} catch (JSONException e) {
					e.printStackTrace();
					callback.onError(null);
				}
				return null;
			}
		};
		task.execute();
	}
	
	/**
	 * Returns the task without starting it. doInBackground gives "" for status 1, the server
	 * message for any other status, and null for no response or a parse error. The state of the
	 * save toggle is read here and sent to buy as the flag for storing the card.
	 */
	private AsyncTask<Void, Void, String> buyWithUnregisteredCard(final String numeroCartao,final Cartao c,final String cvv,final Map<Integer, Integer> mapPackagesQtd){
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				JSONObject ret = ClubeService.buy(evvirex.getProperty("token"), numeroCartao, c, cvv, mapPackagesQtd,btSalvar.isSelected());
				String msg = null;
				if(ret == null)
					return null;
				else{
					JSONObject result;
					try {
						result = ret.getJSONObject("result");
						msg = result.getString("message");
						if(result.getInt("status") == 1)
							msg = "";
					} catch (JSONException e) {
						e.printStackTrace();
						msg = null;
					}
				}
				return msg;
			}
			
			@Override
			protected void onPostExecute(String msg) {
				super.onPostExecute(msg);
				dialog.dismiss();
				if (msg != null && msg.equals("")) {
					if(btSalvar.isSelected())
						cartaoManager.addToCart(c);
					carrinhoManager.removeAllFromCart();
					carrinhoManager.saveCarrinhoToFile();
					setResult(Activity.RESULT_OK);
					android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(PerfilCartoesDetalheActivity.this);
					builder.setCancelable(false);
					builder.setTitle("Sucesso");
					builder.setMessage("Compra efetuada com sucesso!");
					builder.setPositiveButton("Ok", new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						};
					});
					android.app.AlertDialog alert = builder.create();
					alert.show();
				} else if(msg == null){
					evvirex.showToast("Problemas ao efetuar compra.");
				} else {
					evvirex.showToast(msg);
				}
				
			}
		};
		return task;
	}

}
