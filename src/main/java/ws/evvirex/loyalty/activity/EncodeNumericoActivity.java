/*
 * Requests a numeric code from the server for an accumulate or exchange operation and shows it
 * with the user's name and the current time. onCreate reads the extras and builds a dash-separated
 * payload from slices of the stored token, the client id, and either the campaign id or
 * prize/quantity pairs. It then calls CreateCodigoNumericoService behind a progress dialog, and
 * the callback fills the code text or shows a toast. Two broadcast receivers, registered on resume
 * and unregistered on pause, close the screen or open InstantGifActivity.
 */
package ws.evvirex.loyalty.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONObject;

import ws.evvirex.core.service.GenericServices;
import ws.evvirex.core.utils.Debug;
import ws.evvirex.core.utils.EvvirexCommons;
import ws.evvirex.core.utils.JsonUtils;
import ws.evvirex.loyalty.R;
import ws.evvirex.loyalty.service.CreateCodigoNumericoService;

public class EncodeNumericoActivity extends Activity {

	private String encodedContent;
	private String[] quantity;
	private String[] prizeId;
	private String clientIdHex;
	private String storeId;
	private String campaignId;
	private boolean useFake;
	protected Dialog dialog;
    private TextView textViewCodigoNumerico;

	private ImageView btFecharEncodeNumerico;
	private TextView encodeNumericoLbNome;
	private TextView encodeTextDescricao;
	private TextView encodeNumericoLbData;
    private EvvirexCommons evvirex;

	/**
	 * Dismisses the progress dialog first so it isn't left attached to a finishing activity.
	 */
	private final BroadcastReceiver finishEncodeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			finish();
		}
	};

	/**
	 * Forwards the gift title and image URL unchanged to InstantGifActivity.
	 */
	private final BroadcastReceiver premioInstantaneoReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String title = intent.getStringExtra("STRING_INSTANT_GIFT");
			String imgUrl = intent.getStringExtra("IMAGE_INSTANT_GIFT");

			Intent i = new Intent(EncodeNumericoActivity.this,
					InstantGifActivity.class);
			i.putExtra("STRING_INSTANT_GIFT", title);
			i.putExtra("IMAGE_INSTANT_GIFT", imgUrl);
			startActivity(i);
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Each registration is paired with an unregister in onPause, so both receivers fire only
		// while the screen is in front.
		registerReceiver(finishEncodeReceiver, new IntentFilter(
				"finishEncodeReceiver"));
		registerReceiver(premioInstantaneoReceiver, new IntentFilter(
				"BROADCAST_SHOW_PREMIO_INSTANTANEO"));
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(finishEncodeReceiver);
		unregisterReceiver(premioInstantaneoReceiver);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_encode_numerico);

		registerReceiver(finishEncodeReceiver, new IntentFilter(
				"finishEncodeReceiver"));

		// Boolean.parseBoolean yields true only for "true" in any letter case; any other resource
		// text gives false.
		useFake = Boolean.parseBoolean(getResources().getString(
				R.string.encodeUseFake));
		// The launching Intent must carry extras; otherwise getExtras returns null and the next
		// line throws.
		Bundle b = getIntent().getExtras();
		clientIdHex = b.getString("clientIdHex");
		storeId = b.getString("storeId");
		campaignId = b.getString("campaignId");
		prizeId = b.getStringArray("prizeId");
		quantity = b.getStringArray("quantity");
        
        btFecharEncodeNumerico    = (ImageView) findViewById(R.id.btFecharEncodeNumerico);
        encodeTextDescricao       = (TextView) findViewById(R.id.encodeTextDescricao);
        encodeNumericoLbNome      = (TextView) findViewById(R.id.encodeNumericoLbNome);
        encodeNumericoLbData      = (TextView) findViewById(R.id.encodeNumericoLbData);
        textViewCodigoNumerico      = (TextView) findViewById(R.id.textViewCodigoNumerico);
        evvirex = new EvvirexCommons(this);
		
        btFecharEncodeNumerico.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				finish();
			}});
		
		encodeNumericoLbNome.setText(evvirex.getProperty("name"));
        // Locale.US keeps the digits ASCII; the time shown is when the screen was created.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
        encodeNumericoLbData.setText(sdf.format(GregorianCalendar.getInstance().getTime()));
        
		// A missing prizeId array selects the accumulate payload; any array, even an empty one,
		// selects the exchange payload.
		if (prizeId == null) {
		    encodedContent = getAcumularEncodeStr();
		} else {
            encodedContent = getTrocarEncodeStr();
		}
        
        dialog = evvirex.showDialog();
        CreateCodigoNumericoService.createCodigo(callbackService, evvirex.getProperty("token"), encodedContent, -1, -1);
	}
	
	/**
	 * The token must be at least 22 characters or substring throws. The token
	 * "0123456789abcdefghijklmn" gives "0189efkl"; client id "1F" and campaign "7" then make
	 * "0189efkl1F-7-" followed by APPLICATION_ID. The client id is appended with no separator.
	 */
	private String getAcumularEncodeStr(){
        String ret = "";
        
        String token = evvirex.getProperty("token");
        ret += token.substring(0, 2);
        ret += token.substring(8, 10);
        ret += token.substring(14, 16);
        ret += token.substring(20, 22);
        
        if (clientIdHex != null) {
            ret += clientIdHex;
        }
        if (campaignId != null) {
            ret += "-";
            ret += campaignId;
        }
        
        ret += "-";
        ret += GenericServices.APPLICATION_ID;
        
        return ret;
	}
	
    /**
     * Uses the same token prefix and client id as the accumulate payload, then adds a
     * "-prize-quantity" pair for each prize. prizeId {"3","5"} with quantity {"1","2"} adds
     * "-3-1-5-2" before "-" and APPLICATION_ID; quantity needs at least as many entries as
     * prizeId.
     */
    private String getTrocarEncodeStr(){
        String ret = "";
        
        String token = evvirex.getProperty("token");
        ret += token.substring(0, 2);
        ret += token.substring(8, 10);
        ret += token.substring(14, 16);
        ret += token.substring(20, 22);
        
        if (clientIdHex != null) {
            ret += clientIdHex;
        }
        
        for (int i = 0; i < prizeId.length; i++) {
            ret += "-";
            ret += prizeId[i];
            
            ret += "-";
            ret += quantity[i];
        }    
        
        ret += "-";
        ret += GenericServices.APPLICATION_ID;
        
        return ret;
    }
    
    private CreateCodigoNumericoService.CreateCodigoServiceCallBack callbackService = new CreateCodigoNumericoService.CreateCodigoServiceCallBack(){

        @Override
        public void onSucess(String sucessString) {
            
            // The dialog is dismissed before parsing, so it closes whatever the response holds.
            dialog.dismiss();
            
            Debug.logString(sucessString);
            
            try {
                // Success needs result.status above zero, with the code at
                // result.mappingExchange.uniqueNumber. A status of zero or below, or a missing one
                // (read as -1), shows result.message or the generic error. A missing result or
                // unparsable text shows the generic error.
                JSONObject obj = JsonUtils.getJsonObjForName(new JSONObject(sucessString), "result", null);
                if(obj != null){
                    if(JsonUtils.getIntForName(obj, "status", -1) > 0){
                        
                        String codNum = JsonUtils.getStringForName(JsonUtils.getJsonObjForName(obj, "mappingExchange", null), "uniqueNumber", "");
                        textViewCodigoNumerico.setText(codNum);
                        
                    }else{
                        String statusMessage = JsonUtils.getStringForName(obj, "message", "Erro inesperado");
                        evvirex.showToast(statusMessage);
                    }
                }
                else{
                    evvirex.showToast("Erro inesperado");
                }
            } catch (Exception e) {
                Debug.logException("Erro inesperado Exception", e);
                evvirex.showToast("Erro inesperado");
            }
            
        }

        @Override
        public void onError(String errorString) {
            
            // Failures are only logged; no message reaches the user and the code field is not
            // filled.
            dialog.dismiss();
            
            Debug.logString(errorString);
            
        }
        
    };
}
