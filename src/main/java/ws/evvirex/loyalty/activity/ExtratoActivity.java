/*
 * Shows the client's history entries for a chosen period and reloads them from the server each
 * time one of four period buttons is tapped. refreshList checks connectivity and then runs a fresh
 * task from refreshFromServer. That task shows a progress dialog, fetches and parses the history
 * off the main thread, and in onPostExecute copies the rows into historyList and attaches a new
 * HistoryAdapter. The adapter reads historyList directly, and currentFilter carries the selected
 * period from the button handlers to the request.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ws.evvirex.core.model.History;
import ws.evvirex.core.service.ExtratoService;
import ws.evvirex.core.utils.EvvirexCommons;
import ws.evvirex.core.utils.InternetChecker;
import ws.evvirex.core.utils.JsonUtils;
import ws.evvirex.loyalty.R;

public class ExtratoActivity extends Activity{

	public final static int REQUEST_EXTRATO= 44326;
	
	private EvvirexCommons evvirex;
	private HistoryAdapter adapter;
	
	private ListView list;
	private ImageButton bt1Dia, bt1Semana,bt1Mes,bt3Meses;
	private ArrayList<History> historyList;
	private Dialog dialog;
	private View noResults;
	private ImageView btnMenuExtrato;
	/**
	 * Called after every load outcome so the empty-state view matches the list.
	 */
	private void showNoResults(boolean isShow){
		if(isShow)
			noResults.setVisibility(View.VISIBLE);
		else
			noResults.setVisibility(View.GONE);
	}
	
	
	/**
	 * Period value sent to ExtratoService.clientHistory; the buttons set it to 0, 7, 30 or 90, and
	 * 0 matches the today button that is selected at start.
	 */
	private int currentFilter = 0;
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_extrato);
		
		evvirex = new EvvirexCommons(this);
		
		list = (ListView) findViewById(R.id.extratoList);
		bt1Dia = (ImageButton) findViewById(R.id.extratoBtHoje);
		bt1Semana = (ImageButton) findViewById(R.id.extratoBtSemana);
		bt1Mes = (ImageButton) findViewById(R.id.extratoBt1Mes);
		bt3Meses = (ImageButton) findViewById(R.id.extratoBt3Meses);
		btnMenuExtrato = (ImageView) findViewById(R.id.btnMenuExtrato);
		
		noResults = findViewById(R.id.extratoNoResults);
		
		btnMenuExtrato.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.anim_activity_enter_right,R.anim.anim_activity_exit_left);
			}
		});
		
		historyList = new ArrayList<History>();
		adapter = new HistoryAdapter();
		list.setAdapter(adapter);		
		
		// The first load uses currentFilter 0, which matches the today button selected just below.
		refreshList();		
		bt1Dia.setSelected(true);
		bt1Semana.setSelected(false);
		bt1Mes.setSelected(false);
		bt3Meses.setSelected(false);
		
		// Each button sets the filter and the selection state first and refreshes last, so the
		// request uses the new period.
		bt1Dia.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				currentFilter = 0;
				bt1Dia.setSelected(true);
				bt1Semana.setSelected(false);
				bt1Mes.setSelected(false);
				bt3Meses.setSelected(false);
				
				
				refreshList();
				
			}
		});
		
		bt1Semana.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				currentFilter = 7;
				bt1Dia.setSelected(false);
				bt1Semana.setSelected(true);
				bt1Mes.setSelected(false);
				bt3Meses.setSelected(false);
				
				refreshList();
				
			}
		});
		
		bt1Mes.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				currentFilter = 30;
				bt1Dia.setSelected(false);
				bt1Semana.setSelected(false);
				bt1Mes.setSelected(true);
				bt3Meses.setSelected(false);
				
								
				refreshList();
				
			}
		});
		
		
		bt3Meses.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
		
				currentFilter = 90;
				bt1Dia.setSelected(false);
				bt1Semana.setSelected(false);
				bt1Mes.setSelected(false);
				bt3Meses.setSelected(true);

				refreshList();
				
			}
		});

	}

	@Override
	public void onResume(){
		super.onResume();

		
		// Only warns when offline; the list is not reloaded on resume.
		if(!InternetChecker.isOnline(this)){
			evvirex.showToast(getResources().getString(R.string.evvirexToastInternet));
		}
		
	}
	
	/**
	 * Works like refreshList but stays silent when offline; the progress dialog still appears when
	 * it does load.
	 */
	public void refreshListBackground(){
		if(!InternetChecker.isOnline(this)){
			
		}else{
		// Fica quetinho, nao perturba  o usuário ; 
			refreshFromServer().execute();
		}
		
	}
	public void refreshList(){
		
		if(!InternetChecker.isOnline(this)){
			evvirex.showToast(getResources().getString(R.string.evvirexToastInternet));
		}else{
			refreshFromServer().execute();
		}
		
	}

	public void onBackPressed(){

		finish();
		overridePendingTransition(
				R.anim.anim_activity_enter_right, 
				R.anim.anim_activity_exit_left);

	}
	
	
	/**
	 * Builds a new task on each call because an AsyncTask can be executed only once. It also shows
	 * the dialog right away, so the returned task has to be executed for onPostExecute to dismiss
	 * it.
	 */
	private AsyncTask<Void, Void, ArrayList<History>> refreshFromServer(){
		
		dialog = evvirex.showDialog();
		return new AsyncTask<Void, Void, ArrayList<History>>(){
			@Override
			protected ArrayList<History> doInBackground(Void... params) {
				String token = evvirex.getProperty("token");
				JSONObject ret = ExtratoService.clientHistory(token, currentFilter, 0);
				ArrayList<History> listHistory = new ArrayList<History>();
				if(ret!=null){
					JSONObject result = JsonUtils.getJsonObjForName(ret, "result", null);
					if(result != null){
						// A missing status falls back to 999, which fails the check and ends in
						// the null return.
						int status = JsonUtils.getIntForName(result, "status", 999);
						if(status == 1){
							String hist = JsonUtils.getStringForName(result, "history", null);
							// When the string lookup for history gives null, an empty list comes
							// back, and onPostExecute shows it as no results rather than as an
							// error.
							if(hist == null){
								return listHistory;
							}
							else{
								// History may be an array or a single object; the array is tried
								// first, and array items that fail to parse are logged and
								// skipped.
								JSONArray list = JsonUtils.getJsonArrForName(result, "history", null);
								if(list!=null){

									for(int i=0;i<list.length();i++){
										try {
											JSONObject obj = list.getJSONObject(i);
											History atual = new History(obj);
											listHistory.add(atual);
										} catch (JSONException e) {
											Log.e("extrato", "erro processando item "+ i +" do retorno.");								
										}
									}
									return listHistory;
								}else{
									JSONObject obj = JsonUtils.getJsonObjForName(result, "history", null);
									if(obj!=null){
										History atual = new History(obj);
										listHistory.add(atual);
										return listHistory;
									}							
								}
							}
						}				
					}
				}
				// Null means the response or its status was unusable, and it makes onPostExecute
				// show the problems toast.
				return null;
			}

			@Override
			protected void onPostExecute(ArrayList<History> ret) {
				super.onPostExecute(ret);
				// A null result shows the problems toast and the empty-state view and leaves
				// historyList unchanged.
				if(ret == null){
					evvirex.showToast(getResources().getString(R.string.evvirexToastProblemas));
					showNoResults(true);
				}
				else{
					historyList.clear();
					historyList.addAll(ret);
					adapter = new HistoryAdapter();
					list.setAdapter(adapter);
					if(ret.size()>0){
						showNoResults(false);
					}else{
						showNoResults(true);
					}
				}
				// The dialog is dismissed on every path, after the list has been updated.
				dialog.dismiss();
			}
		};

	}

	public class HistoryAdapter extends BaseAdapter{				
		private LayoutInflater inflater;
		public HistoryAdapter(){			
			inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		public int getCount() {
			return historyList.size();
		}
		public Object getItem(int position) {

			return historyList.get(position);
		}
		public long getItemId(int position) {
			return position;
		}
		/**
		 * Reuses convertView when one is given and fills all five text fields each time, so no
		 * value from a previous row remains.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			if(convertView==null){
				vi = inflater.inflate(R.layout.row_extrato, null);
			}

			vi.setOnClickListener(null);			

			TextView title = (TextView)vi.findViewById(R.id.row_extrato_title);
			TextView timestamp = (TextView)vi.findViewById(R.id.row_extrato_timestamp);
			TextView description = (TextView)vi.findViewById(R.id.row_extrato_description);
			TextView amount = (TextView)vi.findViewById(R.id.row_extrato_amount);
			TextView type = (TextView)vi.findViewById(R.id.row_extrato_type);

			History atual = (History) getItem(position);
			
			title.setText(atual.getTermDescription());
			timestamp.setText(atual.getTimestampDesc());
			description.setText(atual.getCampaignName());
			amount.setText(atual.getPointsDesc3());
			type.setText(atual.getActionDescription());


			return vi;
		}    	
	}

}
