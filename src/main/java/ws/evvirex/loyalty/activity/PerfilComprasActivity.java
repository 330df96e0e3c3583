/*
 * Shows the signed-in user's purchase history as a list, with an empty-state image and text while
 * there is nothing to show. Each time the screen resumes, onResume opens a loading dialog and runs
 * refreshFromServer. The background task reads the stored token, calls
 * ClubeService.purchaseHistory and turns the JSON reply into Compras objects. On the UI thread
 * those objects are copied into listCompras. That same list instance backs ComprasAdapter, which
 * draws one row per purchase with its status, date, amount, packages and expirations.
 */
package ws.evvirex.loyalty.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ws.evvirex.core.utils.EvvirexCommons;
import ws.evvirex.core.utils.JsonUtils;
import ws.evvirex.loyalty.R;
import ws.evvirex.loyalty.model.Compras;
import ws.evvirex.loyalty.service.ClubeService;

public class PerfilComprasActivity extends Activity {
	
	private EvvirexCommons evvirex;
	private ComprasAdapter adapter;
	/**
	 * Created once in onCreate and handed to the adapter, then refilled in place by onPostExecute,
	 * so the adapter keeps reading the same instance.
	 */
	private List<Compras> listCompras;
	private Dialog dialog;
	
	private ListView listView;
	
	private ImageView btVoltarMinhasCompras;
	
	private TextView txtNoResult;
	private ImageView imgNoResult;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		evvirex = new EvvirexCommons(this);
		
		setContentView(R.layout.activity_perfil_compras);
		
		imgNoResult = (ImageView) findViewById(R.id.perfilComprasImgNoResults);
		txtNoResult = (TextView) findViewById(R.id.perfilComprasTxtNoResults);
		
		// The empty state starts visible and is hidden only when a fetch returns at least one
		// purchase.
		showNoResultsImg(true);
		
		btVoltarMinhasCompras = (ImageView) findViewById(R.id.btVoltarMinhasCompras);
		
		@SuppressWarnings("unused")
		Bundle bundle = getIntent().getExtras();
		
		listView = (ListView) findViewById(R.id.perfilComprasList);
		listCompras = new ArrayList<Compras>();
		
		adapter = new ComprasAdapter(this, listCompras);
		listView.setAdapter(adapter);
		
		btVoltarMinhasCompras.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
	    		// Called right after finish so the closing screen uses these slide animations
	    		// instead of the default ones.
	    		overridePendingTransition(R.anim.anim_activity_enter_right, R.anim.anim_activity_exit_left);
			}
		});
	}
	
	/**
	 * The image and the text always change visibility together.
	 */
	private void showNoResultsImg (boolean show) {
		if (show) {
			imgNoResult.setVisibility(View.VISIBLE);
			txtNoResult.setVisibility(View.VISIBLE);
		}
		else {
			imgNoResult.setVisibility(View.GONE);
			txtNoResult.setVisibility(View.GONE);
		}
	}
	
	/*---------------------------------------------
	      EVENTOS
	---------------------------------------------*/
	
	@Override
	public void onBackPressed() {
		// The back key closes the screen with the same animations as the back button.
		finish();
		overridePendingTransition(R.anim.anim_activity_enter_right, R.anim.anim_activity_exit_left);
	}
	
	@Override
	protected void onResume () {
		super.onResume();
		
		// A loading dialog opens before each fetch, and that fetch's onPostExecute dismisses it on
		// both the success and the failure branch.
		this.dialog = evvirex.showDialog();

		// Runs on every resume, so returning to this screen always reloads the history from the
		// server.
		refreshFromServer().execute();
	}
	
	/*---------------------------------------------
	      TAREFAS ASCINCRONAS
	---------------------------------------------*/
	
	private AsyncTask<Void, Void, ArrayList<Compras>> refreshFromServer () {
		// The dialog opened for this fetch, kept apart from the one a later onResume opens.
		final Dialog dialog = this.dialog;
		return new AsyncTask<Void, Void, ArrayList<Compras>>(){
			
			protected ArrayList<Compras> doInBackground (Void... params) {
				
				// The stored session token is sent with the request; the reply decides what an
				// absent or stale token yields.
				String token = evvirex.getProperty("token");
				
				// The 99999 window is passed as the same argument the relationship screen sends as
				// daysAgo, asking for the widest history.
				JSONObject ret = ClubeService.purchaseHistory(99999, token);
				
				ArrayList<Compras> listHistory = new ArrayList<Compras> ();
				
				if (ret != null) {
					// A null reply skips to the final return null, which onPostExecute reports as
					// a problem.
					JSONObject result = JsonUtils.getJsonObjForName(ret, "result", null);
					
					// Uses 999 as the default when status is missing, so a reply without a status
					// is handled as a failure like any status other than 1.
					if(result != null && JsonUtils.getIntForName(result, "status", 999) == 1) {
						
						String hist = JsonUtils.getStringForName(result, "purchaseHistory", null);
						// When purchaseHistory has no string value, the call still succeeds but
						// with an empty list, so the empty state shows and no error toast appears.
						if (hist == null) return listHistory;
						
						JSONArray list = JsonUtils.getJsonArrForName(result, "purchaseHistory", null);
						if (list != null) {
							for (int i = 0; i < list.length(); i++) {
								try {
									JSONObject obj = list.getJSONObject(i);
									Compras atual = new Compras(obj);
									listHistory.add(atual);
		                        
								} catch (JSONException e) {
									// A malformed entry is logged with its index and skipped. The
									// other entries are still listed, so three entries with one
									// bad one give two rows.
									Log.e("purchaseHistory", "erro processando item "+i+" do retorno.");
									continue;
								}
							}
							return listHistory;
						} else {
							// single purchase comes as an object instead of an array
							JSONObject obj = JsonUtils.getJsonObjForName(result, "purchaseHistory", null);
							if (obj != null) {
								Compras atual = new Compras(obj);
								listHistory.add(atual);
								return listHistory;
							}
						}
					}
				}
				// Reached on a null reply, a missing result object, a status other than 1, or a
				// purchaseHistory that is neither an array nor an object.
				return null;
			}
			
			protected void onPostExecute (ArrayList<Compras> ret) {
				super.onPostExecute(ret);
				
				// On failure the toast shows and the empty state returns, but listCompras keeps
				// its previous rows.
				if (ret == null) {
					evvirex.showToast(getResources().getString(R.string.evvirexToastProblemas));
					showNoResultsImg(true);
				}
				else {
					// Cleared and refilled in place rather than replaced, because the adapter
					// holds a reference to this list.
					listCompras.clear();
					listCompras.addAll(ret);
					if(ret.size() > 0)
						showNoResultsImg(false);
					else
						showNoResultsImg(true);
					
					// Passes the same list the adapter already holds; notifyDataSetChanged is what
					// makes the ListView redraw.
					adapter.setListCompras(listCompras);
					adapter.notifyDataSetChanged();
				}

				// Dismisses the dialog captured when this task was built, on both branches above.
				dialog.dismiss();
			}
		};
	}
	
	/*---------------------------------------------
	      ADAPTER
	---------------------------------------------*/
	
	public class ComprasAdapter extends BaseAdapter {
		
		private PerfilComprasActivity activity;
		private List<Compras> listCompras;
		private LayoutInflater inflater;
		
		private EvvirexCommons evvirex;
		
		public List<Compras> getListCompras() {
			return listCompras;
		}
		
		public void setListCompras(List<Compras> listCompras) {
			this.listCompras = listCompras;
		}
		
		public ComprasAdapter (PerfilComprasActivity activity, List<Compras> listCompras) {
			
			this.activity = activity;
			this.listCompras = listCompras;
			
			inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			evvirex = new EvvirexCommons(this.activity);
		}
		
		@Override
		public int getCount() {
			return listCompras.size();
		}
		
		@Override
		public Object getItem(int position) {
			return listCompras.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call and convertView is not reused.
			View vi = inflater.inflate(R.layout.row_compras, null);
			
			TextView textTimestamp = (TextView) vi.findViewById(R.id.comprasLbTimestamp);
		    TextView textStatus = (TextView) vi.findViewById(R.id.comprasLbStatus);
		    TextView textCampaigns = (TextView) vi.findViewById(R.id.comprasLbCampaigns);
		    TextView textAmount = (TextView) vi.findViewById(R.id.comprasLbAmount);
		    TextView textExpire = (TextView) vi.findViewById(R.id.comprasLbExpire);
		    TextView textExpiraEm = (TextView) vi.findViewById(R.id.comprasLbExiraEm);
				    
		    evvirex.setBoldFont(textAmount);

		    Compras atual = listCompras.get(position);
		    
		    // Statuses 0, 2 and 3 hide both expiration views; only status 1 keeps them. Any other
		    // status value leaves the status label as the layout defines it.
		    if (atual.getStatus() == 0) {
		    	textStatus.setText("(Inválido)");
		    	textStatus.setTextColor(activity.getResources().getColor(R.color.activity_perfil_compras_status_invalido));
			    textExpiraEm.setVisibility(View.GONE);
			    textExpire.setVisibility(View.GONE);
		    }

		    else if (atual.getStatus() == 1) {
		    	textStatus.setText("(Confirmado)");
		    	textStatus.setTextColor(activity.getResources().getColor(R.color.activity_perfil_compras_status_confirmado));
		    }
		    
		    else if (atual.getStatus() == 2) {
		    	textStatus.setText("(Pendente)");
		    	textStatus.setTextColor(activity.getResources().getColor(R.color.activity_perfil_compras_status_pendente));
			    textExpiraEm.setVisibility(View.GONE);
			    textExpire.setVisibility(View.GONE);
		    }

		    else if (atual.getStatus() == 3) {
		    	textStatus.setText("(Rejeitado)");
		    	textStatus.setTextColor(activity.getResources().getColor(R.color.activity_perfil_compras_status_rejeitado));
			    textExpiraEm.setVisibility(View.GONE);
			    textExpire.setVisibility(View.GONE);
		    }

            // The hour and minute are formatted separately so the letter h can be placed between
            // them. A purchase at 14:07 ends in "14h07" after the day, month and two-digit year.
            SimpleDateFormat sdf1 = new SimpleDateFormat("dd/MM/yy HH",Locale.US);
            SimpleDateFormat sdf2 = new SimpleDateFormat("mm",Locale.US);

            // Without a transaction date the timestamp label keeps its layout text.
            if (atual.getTransactionDate() != null) {
		    	textTimestamp.setText(sdf1.format(atual.getTransactionDate())+"h"+sdf2.format(atual.getTransactionDate()));
			}

	    	// Locale.US forces a point as the decimal separator, so 12.5 becomes "R$ 12.50".
	    	textAmount.setText(String.format(Locale.US,"R$ %.2f",atual.getTotalAmount()));
			textCampaigns.setText(atual.getPackagesText());
			textExpire.setText(atual.getExpirationsText());
			
			return vi;
		}
	}
}
