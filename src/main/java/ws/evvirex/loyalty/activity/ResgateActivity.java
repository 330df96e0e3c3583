/*
 * Shows the prizes a client can redeem. A background task fetches the client's campaigns and
 * flattens them into one list, with each campaign header followed by its prizes sorted by points.
 * It hands that list to a callback, which posts to the main thread to dismiss the loading dialog
 * and build the adapter. The public setters hold the chosen quantity per prize and the free points
 * per campaign, and each row cell receives this activity. The redeem button packs the chosen
 * prizes into parallel string arrays and starts an encode screen for a result. When that screen
 * returns, its result is passed on and this screen closes.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ws.evvirex.core.activity.EncodeActivity;
import ws.evvirex.core.model.Prize;
import ws.evvirex.core.service.PontuarService;
import ws.evvirex.core.utils.Debug;
import ws.evvirex.core.utils.EvvirexCommons;
import ws.evvirex.core.utils.InternetChecker;
import ws.evvirex.core.utils.JsonUtils;
import ws.evvirex.loyalty.R;
import ws.evvirex.loyalty.model.CampaignClube;
import ws.evvirex.loyalty.model.ResgateCell;

public class ResgateActivity extends Activity {
    public final static int REQUEST_RESGATE = 49532;
    
    // key = id da campanha, value = pontos livres do cliente na campanha
    private HashMap<Integer, Double> currentGlobalValues;
    
    /**
     * These fields are static, so each new instance of this activity replaces the values any
     * earlier instance set.
     */
    private static EvvirexCommons evvirex;
    /**
     * The dialog is opened in getAllItensAvailableToRedeem and dismissed by whichever callback
     * runs, always on the main thread.
     */
    private static Dialog dialog;
    private ListView prizeListView;
    /**
     * Holds the flattened list, with CampaignClube headers and Prize rows mixed in display order.
     */
    private static ArrayList<Object> arrayAdapter;
    private ResgateAdapter adapter;
    private int totalItensToRetrieve = 0;
    /**
     * Set by the background task from the response; stays null until a fetch reaches a status of
     * 1, and it is forwarded to the encode screen only when non-null.
     */
    private String thisClientIdHex = null;
    /**
     * Read once in onCreate; it hides both the redeem button and the button panel inside each
     * prize row.
     */
    private boolean hideResgatar;
    private ImageView bt_efetuarresgate, btFecharResgate;
    /**
     * Maps prize id to chosen quantity. Zero quantities are removed, so its size is the number of
     * prizes actually chosen.
     */
    private Map<Integer,Integer> mapPrizeQtd;
    private View noResultsView;

    private void showNoResultsImg(boolean show){
    	if(show) noResultsView.setVisibility(View.VISIBLE);
    	   else noResultsView.setVisibility(View.GONE);
    }
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resgate);
        overridePendingTransition(R.anim.anim_activity_enter_down, R.anim.anim_activity_stay_down);
        evvirex = new EvvirexCommons(this);
        prizeListView = (ListView) findViewById(R.id.listViewResgate);
        noResultsView = findViewById(R.id.activity_resgate_noresult);
        currentGlobalValues = new HashMap<Integer, Double>();
        mapPrizeQtd = new HashMap<Integer, Integer>();
        
        bt_efetuarresgate = (ImageView) findViewById(R.id.bt_efetuarresgate);
        btFecharResgate = (ImageView) findViewById(R.id.btFecharResgate);
        
		// Both callbacks are invoked from doInBackground on a worker thread, so each posts its
		// view work to the main looper.
		getAllItensAvailableToRedeem(new redeemCallback(){
			
			@Override
			public void onSucess(ArrayList<Object> array) {
				// Stored before posting because the runnable reads the field, not the parameter.
				arrayAdapter = array;
				Handler mHandler = new Handler(Looper.getMainLooper());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                    	dialog.dismiss();
                    	adapter = new ResgateAdapter(getApplicationContext(), R.id.listViewResgate, arrayAdapter);
                    	// An empty list still gets an adapter, but the placeholder view is shown
                    	// instead of an empty list.
                    	if(arrayAdapter!=null && arrayAdapter.size()>0) showNoResultsImg(false);
                    	else showNoResultsImg(true);
            			prizeListView.setAdapter(adapter);
                    }
                });
			}

			@Override
			public void onError(final String msg) {
				Handler mHandler = new Handler(Looper.getMainLooper());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        evvirex.showToast(msg);
                        showNoResultsImg(true);
                    }
                });
			}
			
		});
		
        // Boolean.parseBoolean gives true only for "true" in any case, so the button stays visible
        // for any other value of the resource.
        hideResgatar = Boolean.parseBoolean( getResources().getString(R.string.hideResgatar) );
        if(hideResgatar){
            bt_efetuarresgate.setVisibility(View.GONE);
        } else {
            bt_efetuarresgate.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    if (!InternetChecker.isOnline(ResgateActivity.this)) {
                        evvirex.showToast(getResources().getString(R.string.evvirexToastInternet));
                    } else {
                        // An empty map means no prize has a nonzero quantity, so there is nothing
                        // to send.
                        if(mapPrizeQtd.entrySet().size()==0){
                    	   evvirex.showToast("Você deve escolher ao menos um item antes de resgatar.");
                        } else {
                    	   // A string resource picks the encode screen: the numeric one when it
                    	   // reads "true", otherwise EncodeActivity.
                    	   boolean numerico = Boolean.parseBoolean(getString(R.string.useNumericEncoding)); 
                           Intent i = null; 
                           if(numerico){
                        	  i = new Intent(ResgateActivity.this, EncodeNumericoActivity.class); 
                           }else{
                        	  i = new Intent(ResgateActivity.this, EncodeActivity.class);
                           }
                           Bundle b = new Bundle();
                           b.putBoolean("calledFromResgate", true);
                           if(thisClientIdHex != null) b.putString("clientIdHex", thisClientIdHex);                           
                           
                           // The two arrays are parallel, with the same index tying a prize id to
                           // its quantity. For example, {12=2, 40=1} gives prizeId ["12","40"] and
                           // quantity ["2","1"], in HashMap iteration order.
                           String[] prizes = new String[mapPrizeQtd.keySet().size()], qtd = new String[mapPrizeQtd.keySet().size()];
                           int j = 0;
                           for(Map.Entry<Integer,Integer> e : mapPrizeQtd.entrySet()){
                        	 prizes[j] = "" +  String.valueOf(e.getKey());
                        	 qtd[j] = "" + String.valueOf(e.getValue());
                        	 j++;
                           }
                           
                           b.putStringArray("prizeId", prizes);
                           b.putStringArray("quantity", qtd);
                           
                           i.putExtras(b);
                           // 432 is the request code that onActivityResult matches.
                           startActivityForResult(i, 432);
                        }
                    }
                }
                
            });
        }
        
        btFecharResgate.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
        	
        });
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Only the encode screen's result is handled: its code and data go back to whoever started
    	// this activity, which then closes. Results for other request codes are ignored.
    	if(requestCode==432){
			setResult(resultCode);
			setResult(resultCode, data);
			finish();
			overridePendingTransition(R.anim.anim_activity_replace_down, R.anim.anim_activity_exit_down);
		}
    }
    
	/**
	 * A quantity of 0 deletes the entry instead of storing it, so the map never holds zero counts;
	 * any other value, negative included, is stored.
	 */
	public void putToMapPrizeQtd(int id, int value){
		if(value==0) mapPrizeQtd.remove(id);
		else mapPrizeQtd.put(id, value);
	}
    
    public void setCurrentGlobalValueForCampaign(int campaignId, double value){
        this.currentGlobalValues.put(campaignId, value);
    }
    
    /**
     * The campaign must already be stored; otherwise get returns null and unboxing throws
     * NullPointerException.
     */
    public double getCurrentGlobalValueForCampaign(int campaignId){
        return currentGlobalValues.get(campaignId).doubleValue();
    }
    
    protected void onPause() {
        super.onPause();
    }
    
    protected void onResume() {
        super.onResume();
    }
    
    /**
     * Every close, from the close button or after a result, goes through here and plays the
     * slide-down exit animation.
     */
    public void finish() {
    	super.finish();
		overridePendingTransition(R.anim.anim_activity_stay_down, R.anim.anim_activity_exit_down);
    }
    
    /**
     * Renders campaign entries as section headers and Prize entries as ResgateCell views; other
     * types yield a null view.
     */
    public class ResgateAdapter extends ArrayAdapter<Object> {
    	private boolean showHeaderLoja = false; //if true, use the name from field "store" instead of the campaign name.
    	private ArrayList<Object> objs;
        /**
         * Caches one cell per position, so a prize row reuses its view instead of building a new
         * one each time it scrolls back in. Header positions stay null.
         */
        private ResgateCell[] arrayCells;
        /**
         * Updated whenever a header row is rendered and passed to prize cells that are created
         * after it.
         */
        private CampaignClube lastCampaign;
        
        /**
         *  recebe todo o resultado do JSON que pegamos antes de carregar a tela
         * @param c
         * @param resource
         * @param objects
         */
        public ResgateAdapter(Context c, int resource, ArrayList<Object> objects) {
            super(c, resource, objects);
            this.objs = objects;
            arrayCells = new ResgateCell[objs.size()];
            for (int i = 0; i < arrayCells.length; i++)
                arrayCells[i] = null;
            
            showHeaderLoja = Boolean.valueOf(c.getString(R.string.resgateHeaderLoja));
        }
  
        /**
         * convertView is not used. Headers are inflated on every call, and prize rows come from
         * the per-position cache.
         */
        public View getView(int position, View convertView, ViewGroup parent) {            
            View v = null;
            LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            
            Object obj = objs.get(position);
            
            if(obj instanceof CampaignClube){
            	CampaignClube clu = (CampaignClube)obj;
            	lastCampaign = clu;
            	v = inflater.inflate(R.layout.row_resgatar_section, parent, false);
            	TextView txt = (TextView) v.findViewById(R.id.txtViewRowSectionJunte);
            	// The header shows either the campaign name or its store's name, depending on the
            	// resource flag, uppercased in both cases.
            	boolean resgateHeaderLoja = Boolean.parseBoolean(getResources().getString(R.string.resgateHeaderLoja));
            	if(!resgateHeaderLoja)
            		txt.setText(clu.getName().toUpperCase());
            	else
            		txt.setText(clu.getStores().getName().toUpperCase());
            }   
            
            else if(obj instanceof Prize){
            	Prize pr = (Prize)obj;
            	ResgateCell cell = arrayCells[position];
            	if (cell == null) {
                    cell = new ResgateCell(lastCampaign, pr, inflater, parent, evvirex, ResgateActivity.this);
                    arrayCells[position] = cell;
                }
            	v = cell.getView();
            	
                // The panel is looked up by id and hidden only if the row layout contains it.
                if ( hideResgatar ) {
                    View pnlBotoes = v.findViewById(R.id.resgate_pnl_botoes);
                    if ( pnlBotoes != null ) {
                        pnlBotoes.setVisibility(View.GONE);
                    }
                }
            }
            return v;
        }
    }
    
    public void addProdutoToResgateArray(HashMap<String, String> produto) {
    }
    
    /**
     * Opens the dialog and then runs the task. Each path through doInBackground ends in exactly
     * one call, either onError or onSucess.
     */
    public void getAllItensAvailableToRedeem(redeemCallback callBack){
    	dialog = evvirex.showDialog();
    	
        AsyncTask<Void, Void, Void> aTask = new AsyncTask<Void, Void, Void>() {
	        @Override
	        protected Void doInBackground(Void... params) {
	        	if(InternetChecker.isOnline(ResgateActivity.this)) {
	        		// With store headers enabled, the request passes store id "-1"; otherwise it
	        		// passes an empty string.
	        		boolean resgateHeaderLoja = Boolean.parseBoolean(getResources().getString(R.string.resgateHeaderLoja));
	        		String storeIdRequest = "";
	        		if(resgateHeaderLoja){
	        			storeIdRequest = "-1";
	        		}
	        		
	                JSONObject objRet = PontuarService.campaigns(evvirex.getProperty("token"), storeIdRequest , null);
	                ArrayList<CampaignClube> campaignsList = new ArrayList<CampaignClube>();
	                ArrayList<Object> returnArray = new ArrayList<Object>();
	                if(objRet == null) {
	                	callBack.onError(getResources().getString(R.string.evvirexToastErroCampanha));
	                } else {
	                	JSONObject result = JsonUtils.getJsonObjForName(objRet, "result", null);
	                    if(result == null){
	                    	callBack.onError(getResources().getString(R.string.evvirexToastErroCampanha));
	                    } else {
	                    	// A missing status defaults to -1; only a status of 1 counts as
	                    	// success.
	                    	int status = JsonUtils.getIntForName(result, "status", -1);
	                    	if(status != 1){
	                    		callBack.onError(getResources().getString(R.string.evvirexToastErroCampanha));
	                    	}else{
	                    		String clientIdHex = JsonUtils.getStringForName(result, "clientIdHex","");
		                    	thisClientIdHex = clientIdHex;
		                    	
		                    	// "campaigns" may come as a single object or as an array. The
		                    	// object form is tried first, and the array form is used when the
		                    	// object form is absent.
		                    	JSONObject campaignsSingle = JsonUtils.getJsonObjForName(result, "campaigns", null);
		                    	if(campaignsSingle!=null){
		                    		//apenas uma campanha
		                    		CampaignClube c = new CampaignClube(campaignsSingle);
		                    		c.setClientIdHex(clientIdHex);
		                    		campaignsList.add(c);
		                    	} else {
		                        	JSONArray campaignsArray = JsonUtils.getJsonArrForName(result, "campaigns", null);
		                        	if(campaignsArray == null){
		                        		//houve um problema, campaigns ausente
		                        		callBack.onError(getResources().getString(R.string.evvirexToastErroCampanha));
		                        		return null;
		                        	} else {
		                        		int totalCampaigns = campaignsArray.length();
		                        		for(int i = 0;i<totalCampaigns; i++){
		                        			// A malformed entry is logged and skipped, and the
		                        			// remaining campaigns are still listed.
		                        			try{
			    	    		            	JSONObject obj = campaignsArray.getJSONObject(i);
			    	    		            	CampaignClube c = new CampaignClube(obj);
			    	    		            	c.setClientIdHex(clientIdHex);
			    	    		            	
			    	    		            	campaignsList.add(c);
			    	    		            } catch (JSONException e) {
			    	    		                Log.e("campaigns","erro no parse do json");
			    	    		                continue;
			    	    		            }	
		                        		}	
		                        	}
		                    	}
		                    	
		                    	// index is always the list's current size, so items are appended
		                    	// in order. For example, campaign A with prizes costing 50 and 10,
		                    	// then B with a prize costing 30, gives [A, 10, 50, B, 30].
		                    	int index = 0;
			                    for(CampaignClube cl : campaignsList){
			                    	// Free points are recorded for every parsed campaign,
			                    	// including ones that are not listed.
			                    	currentGlobalValues.put(cl.getId(), cl.getClientFreePurchasePoints());
			                    	
			                    	Debug.logString(""+currentGlobalValues.get(cl.getId()));
			                		// A campaign is listed only if it has at least one prize and
			                		// its free points are above 0.
			                		if(cl.getPrizes().size()>0&&cl.getClientFreePurchasePoints()>0){
			                			returnArray.add(index, cl);
			                			index++;
			                			ArrayList<Prize> prizes = cl.getPrizes();
			                			// Sorts the list returned by getPrizes in place, in
			                			// ascending order of points.
			                			Collections.sort(prizes, new Comparator<Prize>() {
			                			    @Override
			                			    public int compare(Prize lhs, Prize rhs) {
			                			        Double l = lhs.getPoints();
			                			        Double r = rhs.getPoints();
			                			        return l.compareTo(r);
			                			    }
			                			});	
			                			
			                			for(Prize p : prizes){
			                				returnArray.add(index, p);
			                				index++;
			                			}
			                		}
			                	}
			                    
			                    // The list can be empty here when no campaign qualifies, and the
			                    // UI then shows the placeholder.
			                    callBack.onSucess(returnArray);
	                    	}
	                   
	                    }//fim do else de verificacao de p q vinha null no result

	                }//fim do else de verificao de p q vinha null
	            } else {
	            	callBack.onError(getResources().getString(R.string.evvirexToastInternet));
	            } //fim else de verificacao de internet
	        	return null;
	        }
        };
        aTask.execute();
    }
    
    /**
     * Both methods are called on the background thread, so implementations must move any view work
     * to the main thread.
     */
    public interface redeemCallback {
    	public void onSucess(ArrayList<Object> array);
    	public void onError(String msg);
    }
}
