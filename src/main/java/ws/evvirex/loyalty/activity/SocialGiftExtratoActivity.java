/*
 * Loads the signed-in user's gift statement and lists each gift with the name and picture from its
 * getToClient and a count of its prizes. onCreate requests the statement from GiftExtratoService
 * with the stored token. On success the callback parses the "result" object into an ExtratoModel
 * and only then creates the adapter over its gifts, so the list stays empty until a response
 * parses. Service errors are only logged, and parse failures are dropped without any message to
 * the user.
 */
package ws.evvirex.loyalty.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import ws.evvirex.core.utils.Debug;
import ws.evvirex.core.utils.EvvirexCommons;
import ws.evvirex.loyalty.R;
import ws.evvirex.loyalty.model.ExtratoGiftsModel;
import ws.evvirex.loyalty.model.ExtratoModel;
import ws.evvirex.loyalty.model.ExtratoPrizeModel;
import ws.evvirex.loyalty.service.GiftExtratoService;
import ws.evvirex.loyalty.service.GiftExtratoService.GiftExtratoServiceCallBack;

public class SocialGiftExtratoActivity extends Activity {
	
	private EvvirexCommons evvirex;
	private ListView listView;
	private ImageView btBack;
	private List<GiftExtratoModel> listModel;
	private ArrayList<ExtratoGiftsModel> gifts;
	private GiftExtratoAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_social_gift_extrato);
		overridePendingTransition(R.anim.anim_activity_in_left,
				R.anim.anim_activity_exit_right);

		evvirex = new EvvirexCommons(this);
		listView = (ListView) findViewById(R.id.socialGiftExtratoList);
		btBack = (ImageView) findViewById(R.id.socialGiftExtratoBtBack);
		
		listModel = new ArrayList<SocialGiftExtratoActivity.GiftExtratoModel>();
		
		btBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Any exception from hiding the action bar, including a null action bar, is ignored.
		try {
			getActionBar().hide();
		} catch (Exception e) {

		}
		
		// The callback field is initialized when the activity object is constructed, so it is
		// already set when this call runs.
		GiftExtratoService.getExtrato(extratoServiceCallback, evvirex.getProperty("token"));
	}
	
	private class GiftExtratoAdapter extends ArrayAdapter<ExtratoGiftsModel>{

		public GiftExtratoAdapter(Context context, int resource,
				List<ExtratoGiftsModel> objects) {
			super(context, resource, objects);
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			
			if(convertView == null){
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.row_social_gift_extrato, parent, false);
			}
			
			ImageView img = (ImageView) convertView.findViewById(R.id.rowSocialGiftExtratoImg);
			TextView txtName = (TextView) convertView.findViewById(R.id.rowSocialGiftExtratoUserName);
			TextView txtPrizes = (TextView) convertView.findViewById(R.id.rowSocialGiftExtratoPrizes);
			ExtratoGiftsModel model = getItem(position);
			txtName.setText(model.getToClient().getName());
			
			// A thumbnail URL is loaded and cropped to a circle, while a failed load leaves
			// whatever image the row already had.
			if(model.getToClient().getThumbnail() != null){
				
				String url = model.getToClient().getThumbnail();
				ImageLoader.getInstance().displayImage(url, img, new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
					}
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {

						Bitmap rounded = evvirex.getCircularBitmap(loadedImage);
						((ImageView)view).setImageBitmap(rounded);
					}
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});
			}else{
				// A recycled row may still be loading its previous item's picture.
				ImageLoader.getInstance().cancelDisplayTask(img);
				img.setImageResource(R.drawable.boneco_perfil_p);
			}
			
			
			String prizesString = "";
			
			// A gift can hold several entries for the same prize, so entries are counted by id:
			// ids 3, 3, 5 give counts {3=2, 5=1}. Each id keeps the name of its last entry.
			HashMap<Integer, Integer> prizesQuantities = new HashMap<Integer, Integer>(); 
			HashMap<Integer, String> prizesDescription = new HashMap<Integer, String>(); 
			
			for(ExtratoPrizeModel prize : model.getPrizes() ){
				Integer prizeId = prize.getId();
				Integer prizeQtd =  prizesQuantities.get(prizeId);
				
				if(prizeQtd == null){
					prizesQuantities.put(prizeId, 1);
				}else{
					prizesQuantities.put(prizeId, ++prizeQtd);
				}
				
				prizesDescription.put(prizeId, prize.getName());
			}
			
			// HashMap iteration order is unspecified, so the lines may not follow the gift's prize
			// order. With one distinct prize the text is "Name (2)"; with more, every line, the
			// last included, ends with a comma.
			for(Integer key : prizesQuantities.keySet()){
				if(prizesQuantities.keySet().size() == 1){
					prizesString += prizesDescription.get(key) +" ("+prizesQuantities.get(key)+")\n";	
				}else{
					prizesString += prizesDescription.get(key) +" ("+prizesQuantities.get(key)+"),\n";	
				}
			}
			
			
			txtPrizes.setText(prizesString);
			
			return convertView;
		}
	}
	
	/**
	 * A successful response must be a JSON object holding a "result" object. Any exception while
	 * parsing it or building the adapter is caught and ignored, leaving the list without an
	 * adapter.
	 */
	private GiftExtratoServiceCallBack extratoServiceCallback = new GiftExtratoServiceCallBack() {
		@Override
		public void onSucess(String sucessString) {
			Debug.logString(sucessString);
			try {
				JSONObject json = new JSONObject(sucessString);
				
				ExtratoModel model = new ExtratoModel(json
						.getJSONObject("result"));
				gifts = model.getGifts();
				
				
				
				// Resource id 0 is never inflated, because getView inflates its own row layout.
				adapter = new GiftExtratoAdapter(getApplicationContext(), 0, gifts);
				listView.setAdapter(adapter);
				
				
				
			} catch (Exception e) {
			}
		}

		@Override
		public void onError(String errorString) {
			// The error is only logged; the screen shows nothing to the user.
			Debug.logString(errorString);
		}
	};
	
	
	/**
	 * getDescription builds "quantity prize - " followed by a text for status 1, -1 or 0; any
	 * other status leaves only the prefix.
	 */
	public class GiftExtratoModel implements Serializable {

		private static final long serialVersionUID = 1L;
		private String facebookId, name, prize;
		private double value;
		private int status, quantity;
		private Date expire;

		public String getFacebookId() {
			return facebookId;
		}

		public void setFacebookId(String facebookId) {
			this.facebookId = facebookId;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getPrize() {
			return prize;
		}

		public void setPrize(String prize) {
			this.prize = prize;
		}

		public double getValue() {
			return value;
		}

		public void setValue(double value) {
			this.value = value;
		}

		public int getStatus() {
			return status;
		}

		public void setStatus(int status) {
			this.status = status;
		}

		public Date getExpire() {
			return expire;
		}

		public void setExpire(Date expire) {
			this.expire = expire;
		}
		
		@SuppressWarnings("unused")
		public CharSequence getDescription(){
			
			String ret = quantity+" "+prize+" - ";
			if(status == 1){
				ret += "Faltam x dias para o resgate";
			}else if(status == -1){
				ret += "Expirou";
			}else if(status == 0){
				ret += "Resgatados";
			}
			return ret;
		}
	}
	
	/**
	 * Calls the overridden finish directly, so the back key gets the same exit animation as the
	 * on-screen back button.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * Overridden so the exit animation runs however the screen closes.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.anim_activity_enter_right,
				R.anim.anim_activity_exit_left);
	}
	

}
