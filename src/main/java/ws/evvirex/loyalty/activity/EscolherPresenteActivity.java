/*
 * Loads the user's loyalty campaigns in the background, lists each campaign that has a positive
 * balance followed by its prizes, and lets the user pick prize quantities before moving on to
 * GiftCardBuilderActivity. onCreate starts getAllItensAvailableToRedeem, whose callback posts back
 * to the main thread to dismiss the progress dialog and attach a ResgateAdapter. Cells built by
 * the adapter report picks through putToMapPrizeQtd and the selected-prize list, and read balances
 * back through getCurrentGlobalValueForCampaign. The advance button turns the picked map into
 * parallel string arrays for the next screen, and a gift-sent result from that screen is passed on
 * to this activity's caller.
 */
package ws.evvirex.loyalty.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ws.evvirex.core.model.Prize;
import ws.evvirex.core.service.PontuarService;
import ws.evvirex.core.utils.Debug;
import ws.evvirex.core.utils.EvvirexCommons;
import ws.evvirex.core.utils.InternetChecker;
import ws.evvirex.core.utils.JsonUtils;
import ws.evvirex.loyalty.R;
import ws.evvirex.loyalty.model.CampaignClube;
import ws.evvirex.loyalty.model.Friend;
import ws.evvirex.loyalty.model.PresenteCell;

public class EscolherPresenteActivity extends Activity{
						  
	/**
	 * Returned to the caller by btCompreMaisItensListener so the caller can tell a buy-more exit
	 * apart from a back press, which sets no result.
	 */
	public static final int ACTIVITY_RESULT_COMPRAR_MAIS = 335;
	
	private static EvvirexCommons evvirex;
	/**
	 * Row list as built by the background task, where each campaign object is followed directly by
	 * its Prize objects.
	 */
	private static ArrayList<Object> arrayAdapter;
	private ResgateAdapter adapter;
	
	/**
	 * Opened by getAllItensAvailableToRedeem before the task runs, because both callback branches
	 * dismiss it.
	 */
	private static Dialog dialog;
	
	private ListView listViewEscolherPresente;
	private ImageView btAvancarEscolherPresente;
	private ImageButton btCompreMaisItensEscolher;
	private ImageView btVoltarEscolherPresente;
	
	/**
	 * Filled from the campaigns response on the background thread, and forwarded to the next
	 * screen only when set.
	 */
	private String thisClientIdHex= null;
    private String graph_user_uid=null;
    private View painelNoResult;
    private View panielTexto;
    
    Friend friend;
   //guarda o saldo por IDcampanha
    private HashMap<Integer,Double> currentGlobalValues;
	
	/**
	 * Switches between the empty-state panel and the instruction text, so that exactly one of the
	 * two is visible after any call.
	 */
	private void showNoResultsImg(boolean isShow){
		if(isShow){
			painelNoResult.setVisibility(View.VISIBLE);
			panielTexto.setVisibility(View.GONE);
		}else{
			painelNoResult.setVisibility(View.GONE);
			panielTexto.setVisibility(View.VISIBLE);
		}
				
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_escolher_presente); 
		overridePendingTransition(R.anim.anim_activity_in_left,R.anim.anim_activity_exit_right);	
		evvirex = new EvvirexCommons(this);
		listViewEscolherPresente = (ListView) findViewById(R.id.listViewEscolherPresente);
		currentGlobalValues = new HashMap<Integer, Double>();
		mapPrizeQtd = new HashMap<Integer, Integer>();
		btAvancarEscolherPresente  = (ImageView) findViewById(R.id.btAvancarEscolherPresente);
		btVoltarEscolherPresente = (ImageView) findViewById(R.id.btVoltarEscolherPresente);
		btCompreMaisItensEscolher = (ImageButton)findViewById(R.id.btCompreMaisItensEscolher);
		painelNoResult = findViewById(R.id.EscolherPresentePainelNoResult);
		panielTexto = findViewById(R.id.EscolherPresentePainelTexto);
		// Starts in the empty state so that no list is shown until the load finishes.
		showNoResultsImg(true);
	      graph_user_uid = getIntent().getStringExtra("graph_user_uid");
	      // The friend extra is read only when extras exist; otherwise friend stays null and is
	      // still put into the bundle as null.
	      if(getIntent().getExtras()!=null){
	    	  friend = (Friend)getIntent().getExtras().getSerializable("gift.friend");
	      }
		// The callback can run on the worker thread, so both branches post their UI work to the
		// main looper before touching the dialog or the list.
		getAllItensAvailableToRedeem(new ResgateActivity.redeemCallback(){
			public void onSucess(ArrayList<Object> array){
				arrayAdapter = array;
				Handler mHandler = new Handler(Looper.getMainLooper());
				 
					mHandler.post(new Runnable() {
		        	@Override
		        	public void run() {		        		
		        		dialog.dismiss();
			            // The resource id is not used for inflation here, because getView inflates
			            // its own layouts.
			            adapter = new ResgateAdapter(getApplicationContext(), R.id.listViewResgate, arrayAdapter);	
						listViewEscolherPresente.setAdapter(adapter);	
						if(arrayAdapter.size()>0){
							showNoResultsImg(false);
						}else{
							showNoResultsImg(true);
						}
		        		
		        		}
		        	});
				
			}
			public void onError(final String msg){
				Handler mHandler = new Handler(Looper.getMainLooper());
				 
				mHandler.post(new Runnable() {
		        	@Override
		        	public void run() {
		        		dialog.dismiss();
						evvirex.showToast(msg);
		        		}
		        	});
			}
		  
        });
		btCompreMaisItensEscolher.setOnClickListener(btCompreMaisItensListener);
		btAvancarEscolherPresente.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0){
				if(InternetChecker.isOnline(EscolherPresenteActivity.this)){
					// Picks with quantity zero are removed by putToMapPrizeQtd, so an empty map
					// means nothing was chosen.
					if(mapPrizeQtd.entrySet().size()==0){
						evvirex.showToast("Você deve escolher ao menos um item antes de resgatar.");
					}else{
						   Intent i = new Intent(EscolherPresenteActivity.this,GiftCardBuilderActivity.class);
						   Bundle b = new Bundle();
						   if(thisClientIdHex!= null)
							   b.putString("clientIdHex",thisClientIdHex);
						   // Both arrays are filled in one pass over the same entry set, so
						   // prizeId[j] and quantity[j] describe the same pick; for picks {12=2,
						   // 40=1} the next screen gets two such pairs in map iteration order.
						   String prizes[] = new String[mapPrizeQtd.keySet().size()];
						   String qtd[] = new String[mapPrizeQtd.keySet().size()];
						   
						   int j = 0;
						   for(Map.Entry<Integer,Integer> e: mapPrizeQtd.entrySet()){							   							   
							   prizes[j] =""+ String.valueOf(e.getKey());							   
							   qtd[j] =""+ String.valueOf(e.getValue());
						   j++;}
						   b.putStringArray("prizeId", prizes);
						   b.putStringArray("quantity", qtd);
						   b.putString("graph_user_uid",graph_user_uid);
						   b.putSerializable("gift.friend", friend);
						   b.putSerializable("array_prizes",arrayPrizesSelected);
						   
						   i.putExtras(b);
						   // On return, the request code is not checked; onActivityResult reacts
						   // to the result code alone.
						   startActivityForResult(i,234);
					}
				}else{
					evvirex.showToast(getResources().getString(R.string.evvirexToastInternet));																			
				}
			}
		});
		
		btVoltarEscolherPresente.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0){
				finish();
			}
		});
		
	}
	public void finish() {
        super.finish();
        overridePendingTransition(R.anim.anim_activity_enter_right,R.anim.anim_activity_exit_left);
    }
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    
	    super.onActivityResult(requestCode, resultCode, data); 
	    // When the gift was sent further down the flow, this screen closes too and passes the same
	    // result up so its caller can react.
	    if(resultCode ==SocialGiftEndActivity.RESULT_DID_SEND_GIFT ){
	    	setResult(SocialGiftEndActivity.RESULT_DID_SEND_GIFT);
			finish();
	    }
	}
	/**
	 * Leaves with ACTIVITY_RESULT_COMPRAR_MAIS so the caller can act on the buy-more choice.
	 */
	private View.OnClickListener btCompreMaisItensListener = new View.OnClickListener(){
		public void onClick(View arg0){
			setResult(ACTIVITY_RESULT_COMPRAR_MAIS);
			finish();
		}
	};
	 
	/**
	 * Maps prize id to chosen quantity; it is created in onCreate, so it must not be used before
	 * that.
	 */
	private Map<Integer,Integer>mapPrizeQtd ;
	/**
	 * A quantity of zero removes the entry instead of storing it, which keeps the map limited to
	 * real picks.
	 */
	public void putToMapPrizeQtd(int prizeId,int qtd){
		if(qtd==0){
			mapPrizeQtd.remove(prizeId);
		}else{
			mapPrizeQtd.put(prizeId, qtd);
		}
	}
	private ArrayList<Prize> arrayPrizesSelected = null;
	/**
	 * The list is created on the first add. Duplicates are kept, and removal drops only the first
	 * element that matches by equals.
	 */
	public void putPrizeToArraySelecteds(Prize pr){
		if(arrayPrizesSelected==null){
			arrayPrizesSelected = new ArrayList<Prize>();
		}
		
		arrayPrizesSelected.add(pr);
	}
	public void removePrizeArraySelected(Prize pr){
		if(arrayPrizesSelected!=null)
			arrayPrizesSelected.remove(pr);
	
	}
	//guarda o saldo por IDcampanha
	public void setCurrentGlobalValueForCampaign(int IDcampanha,double value){
		currentGlobalValues.put(IDcampanha, value);
	}
	
	//retorna saldo da campanha / valor do presente (1 se forem iguais, -1 se nao houver saldo)
	public double getCurrentGlobalValueForCampaign(int IDcampanha,double prizeValue){
		// Stays -1 when the campaign has no balance entry, because the lookup returns null,
		// unboxing it throws, and the empty catch keeps this default.
		double d= -1;
		try{
				Debug.logString(""+String.valueOf(currentGlobalValues.get(IDcampanha)));
				// A balance of 300 and a prize of 100 give 3.0, and equal values give exactly 1.
				d = (currentGlobalValues.get(IDcampanha)==prizeValue )? 1:(currentGlobalValues.get(IDcampanha)/prizeValue);
		
		}catch(Exception e){
			
		}
		
		return d;
	}
		 
		/**
		 * On every path that completes, exactly one of onError or onSucess is called, and always
		 * from the worker thread.
		 */
		public void getAllItensAvailableToRedeem(final ResgateActivity.redeemCallback callBack){
			// Shown on the calling thread before the task starts so that whichever callback runs
			// has a dialog to dismiss.
			dialog = evvirex.showDialog();
			AsyncTask<Void, Void, Void> aTask = new AsyncTask<Void, Void, Void>(){
	    		protected Void doInBackground(Void... params){
	    			// This check and every error path call back from the worker thread, so the
	    			// callback must switch threads itself, as the one in onCreate does.
	    			if(!InternetChecker.isOnline(EscolherPresenteActivity.this)){
	    				callBack.onError(getResources().getString(R.string.evvirexToastInternet));
	    			}
	    			else{    				
	    				JSONObject objRet = PontuarService.campaigns(evvirex.getProperty("token"), "", null);
	    				
	    				ArrayList<CampaignClube> campaignsList = new ArrayList<CampaignClube>();		
	    				ArrayList<Object> returnArray = new ArrayList<Object>();
	    				// A null response, a missing result, or a status other than 1 all report
	    				// the same campaign error; a missing status reads as -1 and fails the
	    				// check.
	    				if(objRet==null){
	    					callBack.onError(getResources().getString(R.string.evvirexToastErroCampanha));
	    				}else{
	    					JSONObject result = JsonUtils.getJsonObjForName(objRet, "result", null);
	    					if(result==null){
	    						callBack.onError(getResources().getString(R.string.evvirexToastErroCampanha));
	    					}else{
	    						int status = JsonUtils.getIntForName(result, "status", -1);
	    						if(status!=1){
	    							callBack.onError(getResources().getString(R.string.evvirexToastErroCampanha));
	    						}else{
	    							String clientIdHex = JsonUtils.getStringForName(result, "clientIdHex", "");
	    							thisClientIdHex = clientIdHex;
			    					// The campaigns field may hold a single object or an array;
			    					// the object form is tried first, and the array form is read
			    					// only when that lookup returns null.
			    					JSONObject campaignsSingle = JsonUtils.getJsonObjForName(result, "campaigns",null);
			    					if(campaignsSingle!=null){
				    					CampaignClube c = new CampaignClube(campaignsSingle);
				    					c.setClientIdHex(clientIdHex);
				    					campaignsList.add(c);
				    				}else{			    					
				    					JSONArray campaignsArray = JsonUtils.getJsonArrForName(result, "campaigns",null);
				    					if(campaignsArray==null){
				    						callBack.onError(getResources().getString(R.string.evvirexToastErroCampanha));
				    						return null;
				    					}else{		    					
											int totalCampaigns = campaignsArray.length();
										
											for(int i=0;i<totalCampaigns;i++){
												try{
													JSONObject obj = campaignsArray.getJSONObject(i);
													CampaignClube c = new CampaignClube(obj);
													c.setClientIdHex(clientIdHex);
													campaignsList.add(c);
												}catch(JSONException e){
													Log.e("campaigns","erro no parse do json");            							
												}
											}
				    					}
				    				}
			    				
			    				int index = 0;
			    				for(CampaignClube cl : campaignsList){		    					
			    					// The balance of every parsed campaign is recorded, even for
			    					// campaigns left out of the list, so
			    					// getCurrentGlobalValueForCampaign can answer for any of them.
			    					currentGlobalValues.put(cl.getId(), cl.getClientFreePurchasePoints());
			    					Debug.logString(""+String.valueOf(currentGlobalValues.get(cl.getId())));
			    					
			    					// Only campaigns with a positive balance are listed, each
			    					// followed by its prizes; a campaign with 0 points adds no
			    					// rows at all.
			    					if(cl.getClientFreePurchasePoints()>0){
			    						
			    					returnArray.add(index, cl);
			    					index++;
			    						for(Prize p: cl.getPrizes()){
			    							returnArray.add(index, p);
			    							index++;
			    						}				    						
			    					}
			    				}			    				
	    						// Success is reported even when no campaign qualifies, and the
	    						// empty list then brings back the empty-state panel.
	    						callBack.onSucess(returnArray);
	    						}
	    					}
	    				}
	    			}
	    			return null;
	    		}
	    	};
	    	aTask.execute();
			
		}
		
		
		 
	
	/**
	 * A campaign row renders as an empty row. Each prize row is judged against the balance of the
	 * nearest campaign above it in objs, whatever row was rendered last.
	 */
	public class ResgateAdapter extends ArrayAdapter<Object>{
		
		private ArrayList<Object> objs;
		private CampaignClube lastCampaign;
		/**
		 * One cached cell per position, so a prize row keeps the same PresenteCell, with whatever
		 * state it holds, each time it scrolls back into view; convertView is never reused.
		 */
		private PresenteCell[] arrayCells;
		
		public ResgateAdapter(Context c, int resource,ArrayList<Object> objects) {
			super(c, resource, objects);
			objs = objects;
			arrayCells = new PresenteCell[objs.size()];
			for(int i=0;i<arrayCells.length;i++)arrayCells[i]=null;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {			
			View v = null;			
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
			Object obj = objs.get(position);
			
			if(obj instanceof Prize){			
				Prize pr = (Prize)obj;
				for(int i=position-1;i>=0;i--){
					if(objs.get(i) instanceof CampaignClube){ lastCampaign = (CampaignClube)objs.get(i); break; }
				}
				if(lastCampaign != null){	//GERENCIA O PREMIO D O OBJETO					

					Debug.logString(" campaign "+lastCampaign.getName()+"  "+lastCampaign.getClientFreePurchasePoints()+"  "+pr.getPoints());
					
					// A cell is built only when the balance covers at least one unit of the prize:
					// 150 points against a 100-point prize gives 1.5 and shows the cell, while
					// against a 200-point prize it gives 0.75 and shows an empty row.
					if(lastCampaign.getClientFreePurchasePoints()>0 && lastCampaign.getClientFreePurchasePoints()/pr.getPoints()>=1){
						Debug.logString(" result  "+(lastCampaign.getClientFreePurchasePoints()/pr.getPoints()));
						
					PresenteCell cell = arrayCells[position];
					if(cell==null){
						cell = new PresenteCell(lastCampaign, pr, inflater, parent, evvirex,EscolherPresenteActivity.this);
						arrayCells[position]=cell;
					}
					
					v = cell.getView();				
					
					}else{
						v =  inflater.inflate(R.layout.row_vazio, null);	
					}
				}
				
				
			}
			else{				
				//Renderiza a campanha
				lastCampaign = (CampaignClube)obj;
				v =  inflater.inflate(R.layout.row_vazio, null);	
			}
			return v;
		}
	}
}
