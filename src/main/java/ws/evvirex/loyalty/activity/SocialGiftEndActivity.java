/*
 * Shows the final step of sending a gift to a friend: the card image, the friend's picture and one
 * "quantity name" line per prize, all read from the starting intent's extras in onCreate. The user
 * accepts the terms, picks a channel with the send buttons (onClick records the choice in isSms
 * and isEmail), and then confirms. Confirming uploads the card and prizes through
 * SocialGiftService by Facebook, SMS or e-mail. A successful upload opens AlertActivity, and when
 * that returns RESULT_DID_SEND_GIFT this activity passes the result to its caller and closes.
 */
package ws.evvirex.loyalty.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.telephony.SmsManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.ArrayList;

import ws.evvirex.core.model.Prize;
import ws.evvirex.core.utils.EvvirexCommons;
import ws.evvirex.loyalty.R;
import ws.evvirex.loyalty.model.Friend;
import ws.evvirex.loyalty.service.SocialGiftService;
import ws.evvirex.loyalty.service.SocialGiftService.SocialGiftCallback;
import ws.evvirex.loyalty.view.ListDialog;
import ws.evvirex.loyalty.view.ListDialog.OnOptionSelected;

public class SocialGiftEndActivity extends FragmentActivity implements
		OnClickListener {

	/**
	 * Used both as the request code for the success alert and as the result code checked when it
	 * returns, which is then handed back to this activity's caller.
	 */
	public static final int RESULT_DID_SEND_GIFT = 234;

	private ImageView btBack, imgCartao, imgUser;
	private ImageButton btEnviarEmail, btEnviarSms, btEnviarFacebook;
	private ImageButton chkAceito, btAceito, btConfirmar;

	// envio por SMS selecionado
	boolean isSms = false;
	// envio por e-mail selecionado
	boolean isEmail = false;

	private ListView list;
	private GiftAdapter adapter;
	/**
	 * Display lines built in onCreate from prizeIdList and quantityList; GiftAdapter reads this
	 * list directly, so any change to it needs notifyDataSetChanged.
	 */
	private ArrayList<String> prizesNames;
	/**
	 * Replaced in onCreate by the list from the "prizesList" extra; it supplies the prize names
	 * for the display lines and is the list uploaded on every send path.
	 */
	private ArrayList<Prize> prizeList;

	/**
	 * Parallel arrays from the extras: entry i of quantityList is the quantity of the prize whose
	 * id is entry i of prizeIdList.
	 */
	private String[] prizeIdList, quantityList;
	private Bitmap bitmapCartao;
	/**
	 * The card image file uploaded by every send path; bitmapCartao is the same file decoded for
	 * display.
	 */
	private File bitmapCartaoFile;
	private String facebookUserId;
	private Friend friend;

	private EvvirexCommons evvirex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_social_gift_end);
		overridePendingTransition(R.anim.anim_activity_in_left,
				R.anim.anim_activity_exit_right);

		evvirex = new EvvirexCommons(this);

		btBack = (ImageView) findViewById(R.id.socialGiftEndBtMenu);
		imgCartao = (ImageView) findViewById(R.id.socialGiftEndImgCartao);
		imgUser = (ImageView) findViewById(R.id.socialGiftEndImgUser);
		list = (ListView) findViewById(R.id.socialGiftEndList);
		btAceito = (ImageButton) findViewById(R.id.socialGiftEndBtAceito);
		chkAceito = (ImageButton) findViewById(R.id.socialGiftEndBtTermos);
		btConfirmar = (ImageButton) findViewById(R.id.socialGiftEndBtConfirmar);

		// os 3 botões de enviar Sms, e-mail e facebook
		btEnviarEmail = (ImageButton) findViewById(R.id.btEnviarEmail);
		btEnviarFacebook = (ImageButton) findViewById(R.id.btEnviarFacebook);
		btEnviarSms = (ImageButton) findViewById(R.id.btEnviarSms);

		prizesNames = new ArrayList<String>();
		prizeList = new ArrayList<Prize>();

		adapter = new GiftAdapter();
		list.setAdapter(adapter);

		btBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The accept image and the terms checkbox mirror one selection state, and confirmation
		// checks only btAceito.
		btAceito.setSelected(false);
		chkAceito.setSelected(false);

		btAceito.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean aceito = !btAceito.isSelected();
				btAceito.setSelected(aceito);
				chkAceito.setSelected(aceito);
			}
		});

		chkAceito.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both listeners toggle from btAceito's state and then set both views, so the pair
				// stays in step whichever one is tapped.
				boolean aceito = !btAceito.isSelected();
				btAceito.setSelected(aceito);
				chkAceito.setSelected(aceito);
			}
		});

		btConfirmar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Nothing is sent until the terms are accepted; otherwise only a toast is shown.
				if (btAceito.isSelected()) {
					
					// para quando for SMS
					final ListDialog dialogPicker = new ListDialog();
					// isSms and isEmail are set only by the send buttons in onClick. When neither
					// was picked, a Facebook friend's gift goes through the Facebook upload below,
					// and any other friend is asked to pick SMS or e-mail.
					if(isSms){
						// Several phones open a picker and send to the chosen one, and exactly one
						// phone is used directly. A null or empty list sends nothing and shows no
						// message. The cast below requires the friend's list to be an ArrayList.
						if(friend.getPhones() != null && friend.getPhones().size() > 1){
							Bundle bnd = new Bundle();
							bnd.putString("bundle.options.selected", "Selecione um dos telefones");
							bnd.putStringArrayList("bundle.options.list", (ArrayList<String>) friend.getPhones());
							dialogPicker.setArguments(bnd);
							dialogPicker.setOnOptionSelected(new OnOptionSelected() {
								
								@Override
								public void onSelected(String selected) {
									// Every run of non-digits is removed, so "+1 (555) 010-2030"
									// becomes "15550102030".
									sendBySms(selected.replaceAll("\\D+",""));
								}
							});
							dialogPicker.show(getSupportFragmentManager(), "SocialGiftStartActivity");
						}else if(friend.getPhones() != null && friend.getPhones().size() == 1){
							sendBySms(friend.getPhones().get(0).replaceAll("\\D+",""));
						}
					}else if(isEmail){ // para quando for email
						// Same choice as for phones: a picker for several addresses, a direct send
						// for one, and nothing for none.
						if(friend.getEmails() != null && friend.getEmails().size()>1 ){
							Bundle bnd = new Bundle();
							bnd.putString("bundle.options.selected", "Selecione um dos emails");
							bnd.putStringArrayList("bundle.options.list", (ArrayList<String>) friend.getEmails());
							dialogPicker.setArguments(bnd);
							dialogPicker.setOnOptionSelected(new OnOptionSelected() {
								
								@Override
								public void onSelected(String selected) {
									sendByEmail(selected);
								}
							});
							dialogPicker.show(getSupportFragmentManager(), "SocialGiftStartActivity");
						}else if(friend.getEmails() != null && friend.getEmails().size() == 1 ){
							sendByEmail(friend.getEmails().get(0));
						}
					}else if(friend.getFacebook()){
						// Both the app session token and the stored Facebook access token are
						// sent, together with the Facebook user id from the "graph_user_uid"
						// extra.
						String token = evvirex.getProperty("token");
						String facebookToken = evvirex
								.getProperty("FBAccessTokenKey");

						// The progress dialog is dismissed in both callbacks, on success and on
						// error.
						final Dialog dialog = evvirex.showDialog();

						SocialGiftService.sendImageAndGiftsToServer(
								bitmapCartaoFile, token, facebookUserId,
								facebookToken, prizeList,
								new SocialGiftCallback() {
									@Override
									public void onSuccess(String successString) {
										dialog.dismiss();
										showSucessAlert();
									}

									@Override
									public void onError(String errorString) {
										dialog.dismiss();
										evvirex.showToast(errorString);

									}
								});
					}else{
						evvirex.showToast("Você deve escolher o envio por SMS ou e-mail");
					}
				} else {
					evvirex.showToast("Você deve aceitar os termos e condições");
				}
			}
		});

		// The starting intent must carry all of these extras; a missing extras bundle, card path
		// or friend makes onCreate throw.
		Bundle b = getIntent().getExtras();
		prizeIdList = b.getStringArray("prizeId");
		quantityList = b.getStringArray("quantity");
		facebookUserId = b.getString("graph_user_uid");
		prizeList = (ArrayList<Prize>) b.getSerializable("prizesList");
		bitmapCartao = BitmapFactory.decodeFile(b.getString("path_card_bitmap"));
		bitmapCartaoFile = new File(b.getString("path_card_bitmap"));
		friend = (Friend) b
				.getSerializable("gift.friend");

		String url = "";
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The Facebook picture is requested at 47 density-independent pixels converted to physical
		// pixels; a density of 2.0 gives 94, so the URL asks for a 94 by 94 image.
		int size = (int) (47 * metrics.density);
		if (friend.getFacebook())
			url = "https://graph.facebook.com/" + friend.getId()
					+ "/picture?width=" + size + "&height=" + size;
		else
			url = friend.getUriImage().replace("/photo", "");

		// The placeholder shows while the picture loads and is set again if loading fails; a
		// loaded picture is cropped to a circle before it is shown.
		imgUser.setImageResource(R.drawable.avatar_placeholder);
		ImageLoader.getInstance().displayImage(url, imgUser,
				new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						((ImageView) view)
								.setImageResource(R.drawable.avatar_placeholder);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						Bitmap rounded = evvirex.getCircularBitmap(loadedImage);
						((ImageView) view).setImageBitmap(rounded);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});

		imgCartao.setBackgroundDrawable(new BitmapDrawable(bitmapCartao));

		// Each prize becomes a line of quantity then name: id "7" with quantity "2", where prize 7
		// is named "Cafe", gives "2 Cafe". An id not in prizeList gives "2 ", because
		// findPrizeNameById returns an empty string. Non-numeric entries throw
		// NumberFormatException, and quantityList must be at least as long as prizeIdList.
		for (int i = 0; i < prizeIdList.length; i++) {
			int id = new Integer(prizeIdList[i]);
			int qtd = new Integer(quantityList[i]);
			String name = findPrizeNameById(id);
			prizesNames.add(qtd + " " + name);
		}
		adapter.notifyDataSetChanged();
		
		// Any exception from hiding the action bar, such as when getActionBar returns null, is
		// ignored.
		try {
			getActionBar().hide();
		} catch (Exception e) {

		}

		// Listener dos botões de e-mail, SMS e facebook
		btEnviarEmail.setOnClickListener(this);
		btEnviarSms.setOnClickListener(this);
		btEnviarFacebook.setOnClickListener(this);

		// A Facebook friend can be sent gifts only through Facebook. For anyone else, Facebook
		// stays disabled, and SMS and e-mail are enabled only when the friend has at least one
		// phone number or address.
		if (friend.getFacebook()) {
			btEnviarEmail.setEnabled(false);
			btEnviarSms.setEnabled(false);
			btEnviarFacebook.setEnabled(true);
		} else {
			btEnviarSms.setEnabled(false);
			btEnviarEmail.setEnabled(false);
			btEnviarFacebook.setEnabled(false);
			if(friend.getPhones() != null && friend.getPhones().size() > 0){
				btEnviarSms.setEnabled(true);
			}
			if(friend.getEmails() != null && friend.getEmails().size() > 0){
				btEnviarEmail.setEnabled(true);
			}
		}

	}

	/**
	 * Renders prizesNames as one bold text row per entry, reusing recycled row views.
	 */
	private class GiftAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return prizesNames.size();
		}

		@Override
		public Object getItem(int position) {
			return prizesNames.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.row_social_gift_end,
						parent, false);
			}

			String atual = (String) getItem(position);
			TextView txtName = (TextView) convertView
					.findViewById(R.id.rowSocialUserEndText);
			evvirex.setBoldFont(txtName);
			txtName.setText(atual);

			return convertView;
		}
	}

	/**
	 * Searches prizeList in order and returns the first matching name, or an empty string when no
	 * prize has the id.
	 */
	private String findPrizeNameById(int id) {
		for (Prize p : prizeList) {
			if (p.getId() == id) {
				return p.getName();
			}
		}
		return "";
	}

	/**
	 * Starts the alert for a result so that onActivityResult can close this screen once the alert
	 * reports RESULT_DID_SEND_GIFT.
	 */
	private void showSucessAlert() {
		Intent i = new Intent(this, AlertActivity.class);
		i.putExtra("ALERT_RESULT_CODE_FINISH", RESULT_DID_SEND_GIFT);
		i.putExtra("ALERT_HEADER", "Parabéns!");
		i.putExtra(
				"ALERT_CONTENT",
				"O(s) item(s) foram enviados com sucesso!\nPeça para seu presenteado baixar o aplicativo, caso não o tenha para que ele possa resgatar os produtos.");
		startActivityForResult(i, RESULT_DID_SEND_GIFT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result code leaves this screen open.
		if (resultCode == RESULT_DID_SEND_GIFT) {
			setResult(RESULT_DID_SEND_GIFT);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		// Highlights the tapped send button and resets the other buttons' backgrounds, skipping
		// disabled ones. The Facebook case changes neither flag, so a previously chosen SMS or
		// e-mail stays in effect.
		switch (v.getId()) {
		case R.id.btEnviarEmail:
			btEnviarEmail
				.setBackgroundResource(R.drawable.bt_email_enviar_h);
			if (btEnviarSms.isEnabled())
				btEnviarSms
					.setBackgroundResource(R.drawable.btsmsenviar);
			if (btEnviarFacebook.isEnabled())
				btEnviarFacebook
					.setBackgroundResource(R.drawable.btfacebookenviar);
			isEmail = true;
			isSms = false;
			break;
		case R.id.btEnviarFacebook:
			btEnviarFacebook
				.setBackgroundResource(R.drawable.bt_facebook_enviar_h);
			if (btEnviarSms.isEnabled())
				btEnviarSms
					.setBackgroundResource(R.drawable.btsmsenviar);
			if (btEnviarEmail.isEnabled())
				btEnviarEmail
					.setBackgroundResource(R.drawable.btemailenviar);
			break;
		case R.id.btEnviarSms:
			btEnviarSms
				.setBackgroundResource(R.drawable.bt_sms_enviar_h);
			if (btEnviarFacebook.isEnabled())
				btEnviarFacebook
					.setBackgroundResource(R.drawable.btfacebookenviar);
			if (btEnviarEmail.isEnabled())
				btEnviarEmail
					.setBackgroundResource(R.drawable.btemailenviar);
			isEmail = false;
			isSms = true;
			break;

		default:
			break;
		}
	}
	
	
	/**
	 * Uploads the card and prizes with a phone number and no e-mail. After the server call
	 * succeeds it shows the success alert and then sends a text message to the same number through
	 * the device's SmsManager.
	 */
	public void sendBySms(final String phone){ 
		 
		final Dialog dialog = evvirex.showDialog();
		SocialGiftService.sendImageAndRedeemEmailSms(bitmapCartaoFile, prizeList,  
				evvirex.getProperty("token"), null, phone,
				new SocialGiftCallback() {

					@Override
					public void onSuccess(String successString) {
						dialog.dismiss();
						showSucessAlert();
						// ---sends an SMS message to another device---
						Log.i("Send SMS", "");
						try {
							SmsManager smsManager = SmsManager.getDefault();
							smsManager.sendTextMessage(phone, null, "Teste sms", null,
									null);

							Toast.makeText(getApplicationContext(), "SMS sent.",
									Toast.LENGTH_LONG).show();
						} catch (Exception e) {
							Toast.makeText(getApplicationContext(),
									"SMS faild, please try again.",
									Toast.LENGTH_LONG).show();
							e.printStackTrace();
						}
					}
					
					@Override
					public void onError(String errorString) {
						dialog.dismiss();
						evvirex.showToast(errorString);

					}
				});
	}

	/**
	 * Same upload as sendBySms but with the e-mail address and no phone, and no message is sent
	 * from the device.
	 */
	public void sendByEmail(String email){ 
		final Dialog dialog = evvirex.showDialog();
		SocialGiftService.sendImageAndRedeemEmailSms(bitmapCartaoFile, prizeList,  
		evvirex.getProperty("token"), email, null,  new SocialGiftCallback() {
			@Override
			public void onSuccess(String successString) {
				dialog.dismiss();
				showSucessAlert();
			}

			@Override
			public void onError(String errorString) {
				dialog.dismiss();
				evvirex.showToast(errorString);

			}
		 });

	}

	/**
	 * Overridden so the exit animation runs for every way this screen closes, including after a
	 * successful send.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.anim_activity_enter_right,
				R.anim.anim_activity_exit_left);
	}
	
}
