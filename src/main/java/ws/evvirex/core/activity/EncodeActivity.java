/*
 * Screen that hands a code to the store. onCreate reads the extras, fills the labels and builds
 * the code with getEncodeStr. With encodeUseFake it runs FakeTask; otherwise it creates a LanmeTra
 * and sends once. Each onSoundPlayed schedules enviarSom after PAUSA_ENTRE_SONS, so the sound
 * repeats until finishEncodeReceiver finishes the screen. onDestroy removes any pending send and
 * destroys the LanmeTra. Both receivers are registered in onResume and unregistered in onPause, so
 * broadcasts are handled only while the screen is in front.
 */
package ws.evvirex.core.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONObject;

import com.lanmetra.sdk.LanmeTra;

import ws.evvirex.core.R;
import ws.evvirex.core.service.GenericServices;
import ws.evvirex.core.service.PontuarService;
import ws.evvirex.core.utils.EvvirexCommons;
import ws.evvirex.core.utils.Http;
import ws.evvirex.core.utils.JsonUtils;
import ws.evvirex.loyalty.activity.InstantGifActivity;

/**
 * Hands the encoded content to the store: as sound through LanmeTra, repeated until the store
 * confirms ("finishEncodeReceiver"), or, with encodeUseFake, straight to the server as a store
 * would.
 */
public class EncodeActivity extends Activity {

	/**
	 * Given to LanmeTra, which passes it to the codec and to playback and recording.
	 */
	private static final int SAMPLE_RATE = 44100;
	/**
	 * Milliseconds from the end of one sound to the next send.
	 */
	private static final long PAUSA_ENTRE_SONS = 1500;

	private String encodedContent;
	private String[] quantity;
	private String[] prizeId;
	private String clientIdHex;
	private String storeId;
	private String campaignId;
	private boolean useFake;
	protected Dialog dialog;
	private EvvirexCommons evvirex;
	private LanmeTra lanmetra;
	/**
	 * Created during construction on the main thread, so it posts to the main looper.
	 */
	private final Handler handler = new Handler();

	/**
	 * The store's confirmation closes any open dialog and finishes with RESULT_OK, which ends the
	 * repeated sends through onDestroy.
	 */
	private final BroadcastReceiver finishEncodeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			EncodeActivity.this.setResult(RESULT_OK);
			finish();
		}
	};

	/**
	 * Opens InstantGifActivity with the two extras copied over; this screen stays open and keeps
	 * sending.
	 */
	private final BroadcastReceiver premioInstantaneoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Intent i = new Intent(EncodeActivity.this, InstantGifActivity.class);
			i.putExtra("STRING_INSTANT_GIFT", intent.getStringExtra("STRING_INSTANT_GIFT"));
			i.putExtra("IMAGE_INSTANT_GIFT", intent.getStringExtra("IMAGE_INSTANT_GIFT"));
			startActivity(i);
		}
	};

	private final Runnable enviarSom = new Runnable() {
		@Override
		public void run() {
			// lanmetra is null after onDestroy or a failed load, and then nothing is sent.
			if (lanmetra != null) lanmetra.send(encodedContent);
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// These registrations are paired with onPause, since unregisterReceiver throws
		// IllegalArgumentException for a receiver that is not registered.
		registerReceiver(finishEncodeReceiver, new IntentFilter("finishEncodeReceiver"));
		registerReceiver(premioInstantaneoReceiver, new IntentFilter("BROADCAST_SHOW_PREMIO_INSTANTANEO"));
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

		// parseBoolean gives true only for "true" in any case; any other text selects the sound
		// path.
		useFake = Boolean.parseBoolean(getResources().getString(R.string.encodeUseFake));
		Bundle b = getIntent().getExtras();
		clientIdHex = b.getString("clientIdHex");
		storeId = b.getString("storeId");
		campaignId = b.getString("campaignId");
		prizeId = b.getStringArray("prizeId");
		quantity = b.getStringArray("quantity");
		evvirex = new EvvirexCommons(this);

		((ImageView) findViewById(R.id.btFecharEncodeNumerico)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.encodeTextTitulo)).setText(prizeId == null ? "Pontuar" : "Resgate");
		((TextView) findViewById(R.id.encodeTextDescricao)).setText(useFake ? "Enviando o código para a loja"
				: "Aproxime o celular do caixa: o código vai por som");
		((TextView) findViewById(R.id.encodeNumericoLbNome)).setText(evvirex.getProperty("name"));
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
		((TextView) findViewById(R.id.encodeNumericoLbData)).setText(sdf.format(GregorianCalendar.getInstance().getTime()));

		// Computed before the branch because both the fake task and the sound send use it.
		encodedContent = getEncodeStr();

		if (useFake) {
			dialog = evvirex.showDialog();
			new FakeTask().execute();
		} else {
			try {
				// A LinkageError here means the native library could not be loaded; lanmetra stays
				// null, so no repeat is ever scheduled.
				lanmetra = new LanmeTra(this, SAMPLE_RATE, somListener);
				lanmetra.send(encodedContent);
			} catch (LinkageError e) {
				evvirex.showToast("Erro inesperado");
			}
		}
	}

	@Override
	protected void onDestroy() {
		// The pending send is removed before destroy, and lanmetra is nulled so callbacks posted
		// earlier stop the chain.
		handler.removeCallbacks(enviarSom);
		if (lanmetra != null) lanmetra.destroy();
		lanmetra = null;
		super.onDestroy();
	}

	/** Acumular (no prizeId) ends with the campaign; trocar with each prize and its quantity. */
	private String getEncodeStr() {
		// Keeps token characters 0-1, 8-9, 14-15 and 20-21, eight in all, so the token needs at
		// least 22 characters or substring throws. With that prefix P, clientIdHex "ff", prizeId
		// {"3","5"} and quantity {"1","2"}, the result is P + "ff-3-1-5-2-" + APPLICATION_ID;
		// quantity must be at least as long as prizeId.
		String token = evvirex.getProperty("token");
		String ret = token.substring(0, 2) + token.substring(8, 10) + token.substring(14, 16) + token.substring(20, 22);

		if (clientIdHex != null) ret += clientIdHex;
		if (prizeId == null) {
			if (campaignId != null) ret += "-" + campaignId;
		} else {
			for (int i = 0; i < prizeId.length; i++) ret += "-" + prizeId[i] + "-" + quantity[i];
		}
		return ret + "-" + GenericServices.APPLICATION_ID;
	}

	private final LanmeTra.Listener somListener = new LanmeTra.Listener() {
		@Override
		public void onReceiveData(byte[] data) {
		}

		// LanmeTra posts this to the main thread, so it runs alongside onDestroy and sees lanmetra
		// already nulled.
		@Override
		public void onSoundPlayed(int samples) {
			// repeated until the store confirms or the screen closes
			if (lanmetra != null) handler.postDelayed(enviarSom, PAUSA_ENTRE_SONS);
		}

		@Override
		public void onError(int code, String message) {
			// Only a toast; the code is not sent again from here.
			evvirex.showToast("Erro inesperado");
		}
	};

	/** Does what the store would do on hearing the code. */
	private class FakeTask extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			// Accumulation goes straight to the fake service; redemption first posts the code.
			if (prizeId == null) return PontuarService.fakePontuar(storeId, clientIdHex, 1);
			try { // the store hands the code it heard to the server, then redeems it
				new Http(GenericServices.APPLICATION_ID, GenericServices.SERVICE_ID).doPost(GenericServices.API_URL
						+ "/exchange/code", "code=" + encodedContent, Http.CHARSET, evvirex.getProperty("token"));
			} catch (IOException e) {
				// A failed post gives null, which onPostExecute shows as "Erro inesperado".
				return null;
			}
			return PontuarService.fakeTrocar(storeId, clientIdHex);
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			if (dialog != null && dialog.isShowing()) dialog.dismiss();
			// Success needs a "result" object whose "status" is above 0; a missing status counts
			// as -1, which is a failure.
			JSONObject obj = json == null ? null : JsonUtils.getJsonObjForName(json, "result", null);
			if (obj != null && JsonUtils.getIntForName(obj, "status", -1) > 0) {
				evvirex.showToast(JsonUtils.getStringForName(obj, "message", ""));
				setResult(RESULT_OK);
				finish();
			} else {
				evvirex.showToast(obj == null ? "Erro inesperado" : JsonUtils.getStringForName(obj, "message", "Erro inesperado"));
			}
		}
	}
}
