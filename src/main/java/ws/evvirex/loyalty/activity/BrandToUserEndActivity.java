/*
 * Final step of sending a gift. Intent extras supply the gift id, card image path, chosen friends
 * and the calling notification, and the prize name is read from that notification's JSON action.
 * The screen lists the recipients and splits them into Facebook ids and email addresses. Confirm
 * uploads everything through SocialGiftService behind a progress dialog. On success an
 * AlertActivity is opened for a result; its OK returns RESULT_DID_SEND_GIFT, which this activity
 * passes on to its own caller before closing.
 */
package ws.evvirex.loyalty.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ws.evvirex.core.model.Notification;
import ws.evvirex.core.utils.Debug;
import ws.evvirex.core.utils.EvvirexCommons;
import ws.evvirex.core.utils.JsonUtils;
import ws.evvirex.loyalty.R;
import ws.evvirex.loyalty.model.Amigo;
import ws.evvirex.loyalty.service.SocialGiftService;

public class BrandToUserEndActivity extends Activity
{

	/**
	 * Used both as the request code for the success alert and as the result handed back to the
	 * caller.
	 */
	public static final int RESULT_DID_SEND_GIFT = 234;

	private ArrayList<Amigo> listaAmigos = null;
	private File bitmapCartaoFile = null;
	private int giftId = -1;
	private String token = null;
	private String facebookToken = null;
	/**
	 * Each list stays null when no friend of that kind is chosen, and is passed to the service as
	 * null.
	 */
	private ArrayList<String> emailList = null;
	private ArrayList<String> facebookFriendUidList = null;
	private EvvirexCommons evvirex = null;
	private ImageView brandToUserEndBtFechar = null;
	private ImageView brandToUserEndBtConfirmar = null;
	private Notification callerNotification = null;
	private TextView textViewBrandToUserEndPrizeDescription = null;
	private AmigosPresenteadosAdapter adapter = null;

	private ListView brandToUserEndList = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_brand_to_user_end);

		brandToUserEndBtFechar = (ImageView) findViewById(R.id.brandToUserEndBtFechar);
		brandToUserEndList = (ListView) findViewById(R.id.brandToUserEndList);
		brandToUserEndBtConfirmar = (ImageView) findViewById(R.id.brandToUserEndBtConfirmar);
		textViewBrandToUserEndPrizeDescription = (TextView) findViewById(R.id.textViewBrandToUserEndPrizeDescription);
		brandToUserEndList = (ListView) findViewById(R.id.brandToUserEndList);

		brandToUserEndBtConfirmar.setOnClickListener(btContinuarClickListener);

		brandToUserEndBtFechar.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		evvirex = new EvvirexCommons(this);

		token = evvirex.getProperty("token");
		facebookToken = evvirex.getProperty("FBAccessTokenKey");

		Intent i = getIntent();
		giftId = i.getIntExtra("giftId", -1);
		// The path, friend-list and notification extras are required; a missing one ends onCreate
		// with a NullPointerException, here or at its first use.
		bitmapCartaoFile = new File(i.getStringExtra("path_card_bitmap"));
		listaAmigos = (ArrayList<Amigo>) i.getSerializableExtra("listaAmigos");
		callerNotification = (Notification) i.getSerializableExtra("callerNotification");

		String jsonAction = callerNotification.getContent().getJsonAction();

		// On a JSONException the prize text keeps its layout default and only the stack trace is
		// printed.
		try
		{
			JSONObject obj = new JSONObject(jsonAction);
			Debug.logString(jsonAction);
			String prizeDescription = JsonUtils.getStringForName(obj, "prizeName", "");

			textViewBrandToUserEndPrizeDescription.setText(prizeDescription);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		// Resource 0 is never inflated, because getView supplies its own row layout.
		adapter = new AmigosPresenteadosAdapter(getApplicationContext(), 0, listaAmigos);
		brandToUserEndList.setAdapter(adapter);

		// Splits recipients by kind: Facebook friends by id, everyone else by email. Two Facebook
		// friends and one email friend give a uid list of 2 and an email list of 1.
		for (Amigo amg : listaAmigos)
		{
			if (amg.isFacebook())
			{
				if (facebookFriendUidList == null)
					facebookFriendUidList = new ArrayList<String>();

				facebookFriendUidList.add(amg.getId());
			}
			else
			{
				if (emailList == null)
					emailList = new ArrayList<String>();

				emailList.add(amg.getEmail());
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{	
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only the success alert returns this code, and it then closes this screen as well. Any
		// other return, such as a back press from the alert, leaves this screen open.
		if(resultCode == RESULT_DID_SEND_GIFT)
		{
			setResult(RESULT_DID_SEND_GIFT);
			finish();
		}	
	}
	
	private View.OnClickListener btContinuarClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			// The progress dialog stays up until one of the callbacks dismisses it.
			final Dialog dialog = evvirex.showDialog();

			// One call sends the card image, gift id, both tokens and both recipient lists.
			SocialGiftService.sendImageAndRedeemToServer(bitmapCartaoFile, giftId, token, emailList, facebookFriendUidList, facebookToken, new SocialGiftService.SocialGiftCallback()
			{

				@Override
				public void onSuccess(String successString)
				{
					dialog.dismiss();

					showSucessAlert();
				}

				@Override
				public void onError(String errorString)
				{
					dialog.dismiss();
					// The service's error text is shown in a toast and the screen stays open, so
					// confirm can be tapped again.
					evvirex.showToast(errorString);
				}
			});

		}
	};

	private void showSucessAlert()
	{
		Intent i = new Intent(this, AlertActivity.class);
		i.putExtra("ALERT_RESULT_CODE_FINISH", RESULT_DID_SEND_GIFT);
		i.putExtra("ALERT_HEADER", "Parabéns!");
		i.putExtra("ALERT_CONTENT", "O(s) item(s) foram enviados com sucesso!\nPeça para seu presenteado baixar o aplicativo, caso não o tenha para que ele possa resgatar os produtos.");

		// Started for a result so that onActivityResult can pass the success on.
		startActivityForResult(i, RESULT_DID_SEND_GIFT);
	}

	@Override
	public void finish()
	{
		super.finish();
		// The slide animation applies to every close, including the close button and the forwarded
		// success.
		overridePendingTransition(R.anim.anim_activity_enter_right, R.anim.anim_activity_exit_left);
	}

	private class AmigosPresenteadosAdapter extends ArrayAdapter<Amigo>
	{

		public AmigosPresenteadosAdapter(Context context, int resource, List<Amigo> objects)
		{
			super(context, resource, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view;

			// Rows are recycled, so each bound field is set again below to replace the previous
			// friend's data.
			if (convertView == null)
			{
				LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = li.inflate(R.layout.row_brand_to_user_end, parent, false);
			}
			else
			{
				view = convertView;
			}

			Amigo user = getItem(position);

			ImageView img = (ImageView) view.findViewById(R.id.rowBrandUserEndImgUser);
			TextView txtName = (TextView) view.findViewById(R.id.rowBrandUserEndName);
			TextView txtDesc = (TextView) view.findViewById(R.id.rowBrandUserEndDesc);

			txtName.setText(user.getName());

			// The placeholder is set first so a recycled row does not show the previous friend's
			// photo while a new one loads.
			img.setImageResource(R.drawable.boneco_perfil_p);

			if (user.isFacebook())
			{
				txtDesc.setText(user.getBirthday());

				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				// 47 dp in pixels; at density 2.0 this is 94, giving width=94&height=94 in the
				// request.
				int size = (int) (47 * metrics.density);

				String url = "https://graph.facebook.com/" + user.getId() + "/picture?width=" + size + "&height=" + size;
				ImageLoader.getInstance().displayImage(url, img, new ImageLoadingListener()
				{

					@Override
					public void onLoadingStarted(String imageUri, View view)
					{
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason)
					{
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
					{
						// The loaded photo goes through evvirex.getCircularBitmap, and that result
						// is displayed.
						Bitmap rounded = evvirex.getCircularBitmap(loadedImage);
						((ImageView) view).setImageBitmap(rounded);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view)
					{
					}
				});
			}
			else
			{
				// Stops any photo load still pending for this recycled ImageView from an earlier
				// Facebook row; otherwise it could replace the placeholder.
				ImageLoader.getInstance().cancelDisplayTask(img);
				txtDesc.setText("Enviar email para " + user.getEmail());
			}

			return view;
		}
	}
}
