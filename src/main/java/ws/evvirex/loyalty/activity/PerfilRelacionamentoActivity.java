/*
 * Contact screen where the user picks a subject from a spinner and writes a message. Choosing the
 * subject whose displayed text is "Cancelamento de Compra" reveals a cancel panel and fetches the
 * last 7 days of purchases, keeping only those marked as cancelable. The panel's list shows one
 * row per package of those purchases. Each row's check toggles its whole purchase in and out of
 * listComprasSelecionadas, which the adapter reaches through the activity's getter. The dialog
 * field is set by the spinner handler and dismissed by the fetch's onPostExecute. The send button
 * checks for a non-empty message and a connection, then only shows a toast.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ws.evvirex.core.utils.EvvirexCommons;
import ws.evvirex.core.utils.InternetChecker;
import ws.evvirex.core.utils.JsonUtils;
import ws.evvirex.loyalty.R;
import ws.evvirex.loyalty.model.Compras;
import ws.evvirex.loyalty.service.ClubeService;

public class PerfilRelacionamentoActivity extends Activity {
	
	private EvvirexCommons evvirex;
	private ComprasCancelarAdapter adapter;
	private List<Compras> listCompras;
	/**
	 * Holds the purchases the user ticked for cancelling. A new empty list is made each time the
	 * cancel subject is picked, and the adapter adds to it and removes from it.
	 */
	private List<Compras> listComprasSelecionadas;
	
	private Dialog dialog;
	
	private Spinner comboAssunto;
	private ListView listComprasView;
	private ImageView btEnviar;
	private EditText txtMensagem;
	private LinearLayout layoutCancelar;
	
	private ImageView btVoltarRelacionamento;
	
	/**
	 * Used by ComprasCancelarAdapter's check buttons to reach the selection list.
	 */
	public List<Compras> getListComprasSelecionadas() {
		return listComprasSelecionadas;
	}

	public void setListComprasSelecionadas(
			List<Compras> listComprasSelecionadas) {
		this.listComprasSelecionadas = listComprasSelecionadas;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		evvirex = new EvvirexCommons(this);
		
		setContentView(R.layout.activity_perfil_relacionamento);
		
		listComprasView = (ListView) findViewById(R.id.perfilRelacList);
		comboAssunto = (Spinner) findViewById(R.id.perfilRelacSpiAssunto);
		txtMensagem = (EditText) findViewById(R.id.perfilRelacTxtMensagem);
		btEnviar = (ImageView) findViewById(R.id.perfilRelacBtEnviar);
		layoutCancelar = (LinearLayout) findViewById(R.id.perfilRelacLayoutCancelar);
		
		btVoltarRelacionamento = (ImageView) findViewById(R.id.btVoltarRelacionamento);
		
		evvirex.setDefaultFont(txtMensagem);
		
		// The cancel panel stays hidden until the cancel subject is chosen.
		layoutCancelar.setVisibility(View.GONE);
		listCompras = new ArrayList<Compras>();
		adapter = new ComprasCancelarAdapter(this, listCompras);
		listComprasView.setAdapter(adapter);
		// Fills the spinner from the relationship-subject string array, in array order.
		SpinnerArrayAdapter mySpinnerArrayAdapter = new SpinnerArrayAdapter(this, R.layout.activity_perfilrelacionamento_spinner);
		String[] assuntos = getResources().getStringArray(R.array.relacionamentoAssunto);
		for (String assunto : assuntos) {
			mySpinnerArrayAdapter.add(assunto);
		}
		mySpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		comboAssunto.setAdapter(mySpinnerArrayAdapter);
		
		comboAssunto.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {			
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				
				// The subject is matched by the selected view's text, so only a TextView row can
				// trigger the cancel panel. Android also calls this for the spinner's initial
				// selection when the screen opens.
				if (view instanceof TextView) {

		        	String texto = ((TextView)view).getText().toString();
		        	
		        	// The comparison uses the literal displayed text, so the string-array entry
		        	// must match it exactly.
		        	if("Cancelamento de Compra".equals(texto)){
		        		
		        		// Any previous ticks are discarded when the cancel subject is picked
		        		// again.
		        		listComprasSelecionadas = new ArrayList<Compras>();
		        		layoutCancelar.setVisibility(View.VISIBLE);

		        		// When offline the panel still opens but no fetch runs, so the list keeps
		        		// whatever rows it had.
		        		if (!InternetChecker.isOnline(getApplicationContext())) {
	            			evvirex.showToast(getResources().getString(R.string.evvirexToastInternet));
	        			}
	        			
	        			else {
	        				// Stored in the field so that onPostExecute can dismiss it.
	        				dialog = evvirex.showDialog();
	        	
	        				// Asks for a 7-day window and keeps only the purchases whose
	        				// isCanBeCanceled is true.
	        				refreshFromServer(7, true).execute();
	        			}
		        	} else {
		        		layoutCancelar.setVisibility(View.GONE);
		        	}
				}
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
        btVoltarRelacionamento.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.anim_activity_enter_right, R.anim.anim_activity_exit_left);
			}
		});
        
        btEnviar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// An empty message is rejected before the connection is checked.
				if(txtMensagem.getText().toString().length() == 0) {
					evvirex.showToast("Você deve escrever uma mensagem antes de enviar.");
				} else {
					if (!InternetChecker.isOnline(getApplicationContext())) {
            			evvirex.showToast("Você precisa de internet para enviar uma mensagem.");
        			}
        			
        			else {
        				evvirex.showToast("Em breve!");
        			}
				}
				
			}
		});
        
        txtMensagem.requestFocus();
	}
	
	private AsyncTask<Void, Void, String> sendMensagem ()
	{
		return new AsyncTask<Void, Void, String>(){
			
			@Override
			protected String doInBackground(Void... params) {
				
				evvirex.hideKeyboards(txtMensagem);
				
				return null;
			}
			
			@Override
			protected void onPostExecute(String msg) {
				super.onPostExecute(msg);
				
				dialog.dismiss();
				
				if(msg!=null && msg.equals("")){
					
				}
			}
		};	
	}
	
	/**
	 * Parses the reply the same way as the purchase history screen, adding a per-purchase filter
	 * when canBeCanceled is true. It returns null for every failure path, and an empty list when
	 * purchaseHistory has no string value.
	 */
	private AsyncTask<Void, Void, ArrayList<Compras>> refreshFromServer (final int daysAgo, final boolean canBeCanceled) {
		return new AsyncTask<Void, Void, ArrayList<Compras>>(){
			
			protected ArrayList<Compras> doInBackground (Void... params) {
				
				String token = evvirex.getProperty("token");
				
				JSONObject ret = ClubeService.purchaseHistory(daysAgo, token);
				
				ArrayList<Compras> listHistory = new ArrayList<Compras> ();
				
				if (ret != null) {
					JSONObject result = JsonUtils.getJsonObjForName(ret, "result", null);
					
					if(result != null && JsonUtils.getIntForName(result, "status", 999) == 1) {
						
						String hist = JsonUtils.getStringForName(result, "purchaseHistory", null);
						if (hist == null) return listHistory;
						
						JSONArray list = JsonUtils.getJsonArrForName(result, "purchaseHistory", null);
						if (list != null) {
							for (int i = 0; i < list.length(); i++) {
								try {
									JSONObject obj = list.getJSONObject(i);
									Compras atual = new Compras(obj);
									
									// With canBeCanceled false every parsed purchase is kept. With
									// true, a purchase whose flag is false is dropped silently
									// rather than logged.
									if(canBeCanceled) {
										if(atual.isCanBeCanceled()) {
											listHistory.add(atual);
										}
									} else {
										listHistory.add(atual);
									}
		                        
								} catch (JSONException e) {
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
								
								if(canBeCanceled) {
									if(atual.isCanBeCanceled()) {
										listHistory.add(atual);
									}
								} else {
									listHistory.add(atual);
								}
								return listHistory;
							}
						}
					}
				}
				return null;
			}
			
			protected void onPostExecute (ArrayList<Compras> ret) {
				super.onPostExecute(ret);
				
				// On failure only the toast appears, and the previous rows stay in the list.
				if (ret == null) {
					evvirex.showToast(getResources().getString(R.string.evvirexToastProblemas));
				}
				else {
					// Refilled in place because the adapter and its row count read this same list.
					listCompras.clear();
					listCompras.addAll(ret);

					adapter.setListCompras(listCompras);
					adapter.notifyDataSetChanged();
				}

				// Dismisses whatever dialog the field holds when the task finishes.
				dialog.dismiss();
			}
		};
	}
	
	/*---------------------------------------------
	      EVENTOS
	---------------------------------------------*/
	
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.anim_activity_enter_right, R.anim.anim_activity_exit_left);
	}
	
	/*---------------------------------------------
	      ADAPTER
	---------------------------------------------*/


	public class ComprasCancelarAdapter extends BaseAdapter {
		
		private PerfilRelacionamentoActivity activity;
		private List<Compras> listCompras;
		private LayoutInflater inflater;
		
		
		private EvvirexCommons evvirex;
		
		public List<Compras> getListCompras() {
			return listCompras;
		}
		
		public void setListCompras(List<Compras> listCompras) {
			this.listCompras = listCompras;
		}
		
		public ComprasCancelarAdapter (PerfilRelacionamentoActivity activity, List<Compras> listCompras) {
			
			this.activity = activity;
			this.listCompras = listCompras;
			
			inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			evvirex = new EvvirexCommons(this.activity);
		}
		
		// one row per package of every purchase
		@Override
		public int getCount() {
			
			// Purchases with 2 and 3 packages give 5 rows. The count is recomputed from the
			// packages on every call.
			int count = 0;
			
			for (Compras c : listCompras) {
				count += c.getPackages().size();
			}
			
			return count;
		}
		
		@Override
		public Object getItem(int position) {
			
			// Walks packages in purchase order, matching rows to getCount. With 2 and 3 packages,
			// positions 0 and 1 are the first purchase and 2 to 4 the second, so position 3
			// returns the second purchase's second package. Past the end it returns null.
			int count = 0;
			
			for (Compras c : listCompras) {
				for (Compras.Package p : c.getPackages()) {
					if (position == count) { 
						return p;
					}
					count++;
				}
			}
			
			return null;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = inflater.inflate(R.layout.row_compras_cancelar, null);
			
			TextView textTimestamp = (TextView) vi.findViewById(R.id.comprasCancelarLbTimestamp);
		    TextView textCampaigns = (TextView) vi.findViewById(R.id.comprasCancelarLbCampaigns);
		    TextView textAmount = (TextView) vi.findViewById(R.id.comprasCancelarLbAmount);
		    final ImageView comprasCancelarBtCheck = (ImageView) vi.findViewById(R.id.comprasCancelarBtCheck);
		    
		    Compras.Package packageAtual = (Compras.Package) getItem(position);
		    
		    // The row works on the purchase that owns this package, so selection and date are
		    // shared by all of that purchase's rows.
		    final Compras atual = packageAtual.getParent();
		    
		   	// The check shows the purchase's flag, so every row of one purchase shows the same
		   	// state.
		   	comprasCancelarBtCheck.setSelected(atual.isSelected());
		    comprasCancelarBtCheck.setOnClickListener(new View.OnClickListener() {				
				public void onClick(View v) {
					
					// Toggles the purchase, not this row, so it enters the list once and its
					// other package rows are redrawn with it.
					boolean isCancelar = (!atual.isSelected() ? true : false);
					
					comprasCancelarBtCheck.setSelected(isCancelar);
					atual.setSelected(isCancelar);

					if(isCancelar) {
						// The flag is read before each toggle, so this handler adds a purchase
						// only when moving from unselected to selected and never adds it twice in
						// a row.
						activity.getListComprasSelecionadas().add(atual);
					} else {
						activity.getListComprasSelecionadas().remove(atual);
					}				
					notifyDataSetChanged();
				}
			});
				    
		    evvirex.setBoldFont(textAmount);
		    
            SimpleDateFormat sdf1 = new SimpleDateFormat("dd/MM/yy HH",Locale.US);
            SimpleDateFormat sdf2 = new SimpleDateFormat("mm",Locale.US);

            if (atual.getTransactionDate() != null) {
		    	textTimestamp.setText(sdf1.format(atual.getTransactionDate())+"h"+sdf2.format(atual.getTransactionDate()));
			}

	    	// The row shows this package's total, the unit amount times the quantity, so 10.0 × 3
	    	// gives "R$ 30.00".
	    	textAmount.setText(String.format(Locale.US,"R$ %.2f",(packageAtual.getAmount() * packageAtual.getQuanitty())));
			textCampaigns.setText(packageAtual.getPackageString());
			
			return vi;
		}
	}
	
	/**
	 * Spinner adapter that applies the default font to each item view it returns.
	 */
	private class SpinnerArrayAdapter extends ArrayAdapter {
		public SpinnerArrayAdapter(Context context, int textViewResourceId) {
	        super(context, textViewResourceId);
	    }
		
		@Override
		public TextView getView(int position, View convertView, ViewGroup parent) {
			TextView v = (TextView) super.getView(position, convertView, parent);
	        // evvirex here is the outer activity's field.
	        evvirex.setDefaultFont(v);
	        return v;
		}
		
		@Override
		public TextView getDropDownView(int position, View convertView, ViewGroup parent) {
			TextView v = (TextView) super.getView(position, convertView, parent);
	        evvirex.setDefaultFont(v);
	        return v;
		}
		
	}
}
