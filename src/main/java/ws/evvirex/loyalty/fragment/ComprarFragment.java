/*
 * Shows purchasable campaigns as swipeable pages with a dot indicator, loading them from the
 * campaigns service on a background task and saving and reloading the shopping cart through a file
 * on pause and resume. The view is inflated once and cached, so the first onCreateView builds the
 * adapter, indicator and cart label and starts the first load, while later calls only detach the
 * cached view from its old parent. onPostExecute parses the response into campaignsList and the
 * shared description text, then hands the list to the pager adapter. The three filterList
 * overloads build a new, narrower list from campaignsList and swap it into the adapter without
 * adding to or removing from campaignsList, so each filter starts from the full set of the last
 * load.
 */
package ws.evvirex.loyalty.fragment;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ws.evvirex.core.service.PontuarService;
import ws.evvirex.core.utils.Debug;
import ws.evvirex.core.utils.EvvirexCommons;
import ws.evvirex.core.utils.InternetChecker;
import ws.evvirex.core.utils.JsonUtils;
import ws.evvirex.loyalty.R;
import ws.evvirex.loyalty.activity.SplashActivity;
import ws.evvirex.loyalty.model.CampaignClube;
import ws.evvirex.loyalty.model.Package;
import ws.evvirex.loyalty.util.CarrinhoManager;

public class ComprarFragment extends Fragment {
	
	/**
	 * This is static so getCampaignDescriptions works without an instance. It is reset to empty
	 * when the view is first built and on each successful load, which appends to it. For example, a
	 * campaign named "A" with description "x" adds "A:\n" + "x" + "\n\n".
	 */
	private static String campaignDescriptions;
	
	private View rootView;
	private ViewPager viewPager;
	/**
	 * Campaigns from the last successful load. After a load the adapter holds this same list
	 * object until a filter gives it a different one.
	 */
	private ArrayList<CampaignClube> campaignsList;
	private ComprarAdapter adapter;
	private EvvirexCommons evvirex;
	private Dialog dialog;
	/**
	 * Shared cart instance, set in onCreateView, which the lifecycle runs before onResume and
	 * onPause use it.
	 */
	private CarrinhoManager carrinhoManager;
	private CirclePageIndicator indicator;
	
	public ComprarFragment() {
	 
    }
	
	public static String getCampaignDescriptions() {
		return campaignDescriptions;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Writes the cart on every pause so that onResume can read it back.
		carrinhoManager.saveCarrinhoToFile();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloads the cart that onPause saved before the screen is shown again.
		carrinhoManager.loadCarrinhoFromFile();
		if (!InternetChecker.isOnline(getActivity())) {
			evvirex.showToast(getResources().getString(R.string.evvirexToastInternet));
		}
	}
	  
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The cached view keeps its pager and pages on a return from the back stack, and no new
		// load is started then.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_clube_comprar, container, false);
			viewPager = (ViewPager)rootView.findViewById(R.id.comprarClubePager);
			if (carrinhoManager == null)
				carrinhoManager = CarrinhoManager.getSharedInstance(getActivity());
			// One item takes the singular label: 1 gives "1 item", while 0 or 3 give "0 itens" or
			// "3 itens".
			int size = carrinhoManager.getCartList().size();
			if (size == 1)
				((SplashActivity)getActivity()).setTxtCartString(size + " item");
			else
				((SplashActivity)getActivity()).setTxtCartString(size + " itens");
			campaignDescriptions="";
			evvirex = new EvvirexCommons(getActivity());
			adapter = new ComprarAdapter(getActivity().getSupportFragmentManager());
			viewPager.setAdapter(adapter);
			campaignsList = new ArrayList<CampaignClube>();
			indicator = (CirclePageIndicator)rootView.findViewById(R.id.comprarClubeIndicator);
			// The adapter is set on the pager first because the indicator reads the pager's
			// adapter when it is bound.
			indicator.setViewPager(viewPager);
			// The first load starts only after campaignsList, the adapter and the indicator exist,
			// since onPostExecute writes to all three.
			actionRefresh();
		} else {
			//remove o root view da hierarquia atual
            ViewGroup parent = (ViewGroup)rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
		}
		return rootView;
	}
	
	public void actionRefresh() {
		// When offline, only a toast is shown and the current pages stay as they are.
		if (InternetChecker.isOnline(getActivity()))
			getStoreInformation().execute();
		else evvirex.showToast(getResources().getString(R.string.evvirexToastInternet));
	}
	
	/**
	 * Returns a task that has not been started, so the caller must call execute. The loading
	 * dialog is created once and reused by later refreshes. Every path through onPostExecute
	 * dismisses it while the screen is still shown.
	 */
	public AsyncTask<Void, Void, JSONObject> getStoreInformation() {
		if (dialog == null)
			dialog = evvirex.showDialog();
		AsyncTask<Void, Void, JSONObject> task = new AsyncTask<Void, Void, JSONObject>() {
			
			@Override
			protected JSONObject doInBackground(Void... params) {
				// rec stays null when the device is offline at run time, and onPostExecute treats
				// that as a load error.
				JSONObject rec = null;
				if (InternetChecker.isOnline(getActivity())) 
					rec = PontuarService.campaigns("", "", "2");
				return rec;
			}
			
			
			@Override
			protected void onPostExecute(JSONObject objRet) {
				// The screen was left while the campaigns loaded.
				if (getActivity() == null) {
					return;
				}
				// Each failure (no response, no result object, a status other than 1, or campaigns
				// that are neither an object nor an array) shows the same error toast and leaves
				// the current pages.
				if (objRet == null) {
					evvirex.showToast(
							getResources().getString(R.string.evvirexToastErroCampanha));
					dialog.dismiss();
				} else {
					JSONObject result = JsonUtils.getJsonObjForName(objRet, "result", null);
					if (result == null) {
						evvirex.showToast(
								getResources().getString(R.string.evvirexToastErroCampanha));
						dialog.dismiss();
					} else {
						int status = JsonUtils.getIntForName(result, "status", -1);
						if (status != 1) {
							evvirex.showToast(
									getResources().getString(R.string.evvirexToastErroCampanha));
							dialog.dismiss();
						} else {
							ArrayList<CampaignClube> list =  new ArrayList<CampaignClube>();
							// The service may send campaigns as a single object or as an array.
							// The object form is tried first and gives a list with one page.
							JSONObject campaignsSingle = JsonUtils.getJsonObjForName(result, "campaigns", null);
							if (campaignsSingle != null) {
								CampaignClube c = new CampaignClube(campaignsSingle);
								list.add(c);
							} else {
								JSONArray campaignsArray = JsonUtils.getJsonArrForName(result, "campaigns", null);
								if (campaignsArray == null) {
									evvirex.showToast(
											getResources().getString(R.string.evvirexToastErroCampanha));
									dialog.dismiss();
									return;
								} else {
									int totalCampaigns = campaignsArray.length();
									// An element that fails to parse is logged and skipped. For
									// example, 3 entries with one bad entry give 2 pages.
									for (int i = 0; i < totalCampaigns; i++) {
										try {
											JSONObject obj = campaignsArray.getJSONObject(i);
											CampaignClube c = new CampaignClube(obj);
											list.add(c);
										} catch (JSONException e) {
											Log.e("campaigns", "erro no parse do json");
										}
									}
								}
							}
							

							//incrementar array list de campanhas
							campaignsList.clear();
							campaignDescriptions = "";
							// The list is refilled in place rather than replaced, so any holder of
							// campaignsList sees the new campaigns. An empty array clears all
							// pages without an error toast.
							campaignsList.addAll(list);
							for (CampaignClube cc : list) {
								String desc = cc.getName() + ":\n";
								desc+=cc.getDescription();
								campaignDescriptions+=desc + "\n\n";
							}
							//refresh no adapter de campanhas
							Handler mainHandler = new Handler(Looper.getMainLooper());
							// onPostExecute already runs on the main thread, so posting defers the
							// adapter update to a later message, after dialog.dismiss below.
							mainHandler.post(new Runnable() {
								
								@Override
								public void run() {
									adapter.setCampaignsList(campaignsList);
									adapter.notifyDataSetChanged();
									indicator.notifyDataSetChanged();
								}
							});
							dialog.dismiss();
						}
					}
				}
			}
        };
        return task;
	}
	
	
	
	/**
	 * Builds one CampaignFragment for each campaign in lstCmp and records each in fragmentMap by
	 * position, so showBottomLayout can reach the pages built so far.
	 */
	public class ComprarAdapter extends FragmentStatePagerAdapter {
		
		/**
		 * Replaced by reference through setCampaignsList, not copied. Every caller here follows
		 * that with notifyDataSetChanged so the pager rebuilds.
		 */
		private ArrayList<CampaignClube> lstCmp = new ArrayList<CampaignClube>();
		
		protected SparseArray<Fragment> fragmentMap = new SparseArray<Fragment>();
		
		public ArrayList<CampaignClube> getCampaignsList() {
			return lstCmp;
		}
		
		public void setCampaignsList(ArrayList<CampaignClube> campaignsList) {
			this.lstCmp = campaignsList;
		}
		
		public ComprarAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			Fragment fragment;
			CampaignClube c = lstCmp.get(i);
			if (c != null) {
				fragment = new CampaignFragment();
				((CampaignFragment)fragment).setCampaign(c);
				// A later getItem for the same position overwrites the entry, so the map holds the
				// newest fragment for each position.
				fragmentMap.put(i, fragment);
			} else
				fragment = null;
			return fragment;
		}

		@Override
		public int getCount() {
			return lstCmp.size();
		}

		// Pages are built again after a filter or a load, so none keeps an earlier campaign.
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
		
	}
	
	/**
	 * Copy of one campaign's packages with a linear search by id, used by the package filter.
	 */
	private class ImprovedArrayList extends ArrayList<Package> {
		
		private static final long serialVersionUID = 1L;
		
		/**
		 * Returns the first package whose id matches, or null. With duplicate ids, only the first
		 * is found.
		 */
		public Package containsObjectWithId(int id) {
			Iterator<Package> iterator = iterator();
			while (iterator.hasNext()) {
				Package p = iterator.next();
				Debug.logString("pac: " + p.getId() + " id: " + id);
				if (p.getId() == id) 
					return p;
			}
			return null;
		}
		
		public ImprovedArrayList(ArrayList<Package> arr) {
			for (Package p : arr) 
				add(p);
		}
		
	}
	
	/**
	 * Keeps each campaign whose id equals campaignId. If none match, the pager is left as it was
	 * rather than emptied.
	 */
	public void filterList(int campaignId) {
		ArrayList<CampaignClube> filteredList = new ArrayList<CampaignClube>(); 
		for (CampaignClube c : campaignsList) {
			if (c.getId() == campaignId) {
				filteredList.add(c);
			}
		}
		if (filteredList.size() > 0) {
			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.post(new Runnable() {
				
				@Override
				public void run() {
					adapter.setCampaignsList(filteredList);
					adapter.notifyDataSetChanged();
					indicator.notifyDataSetChanged();
				}
			});
		}
	}
	
	/**
	 * A campaign is added once for each matching entry, so [5, 5] gives two pages for campaign 5.
	 * Entries that can't be read as an int are logged and skipped.
	 */
	public void filterList(JSONArray campaigns) {
		ArrayList<CampaignClube> filteredList = new ArrayList<CampaignClube>(); 
		for (CampaignClube c : campaignsList) {
			for (int i=0; i<campaigns.length(); i++) {
				try {
					int campaignId = campaigns.getInt(i);
					if (c.getId() == campaignId) {
						filteredList.add(c);
					}
				} catch (JSONException e) {
					Debug.logException("error", e);
				}
			}
		}
		if (filteredList.size() > 0) {
			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.post(new Runnable() {
				
				@Override
				public void run() {
					adapter.setCampaignsList(filteredList);
					adapter.notifyDataSetChanged();
					indicator.notifyDataSetChanged();
				}
			});
		}
	}
	/**
	 * Builds clones of the campaigns that hold only the listed packages, in the order of
	 * packagesToFilter, and drops campaigns left with no package. For example, ids [7, 2] against
	 * packages 2, 7 and 9 give a clone with packages 7 then 2, and an id listed twice adds that
	 * package twice.
	 */
	public void filterList(ArrayList<Integer> packagesToFilter) {
		ArrayList<CampaignClube> filteredList = new ArrayList<CampaignClube>(); 
		for (CampaignClube c : campaignsList) {
			ArrayList<Package> newPackages = new ArrayList<Package>();
			ImprovedArrayList campaignPackages = new ImprovedArrayList(c.getPackages());
			for (int i : packagesToFilter) {
				Package filtered = campaignPackages.containsObjectWithId(i);
				if (filtered != null) { 
					Debug.logString("filtered id: " + filtered.getId());
					newPackages.add(filtered);
				}
			}
			if (newPackages.size() <= 0)
				continue;
			else {
				CampaignClube temp = c.clone();
				temp.setPackages(newPackages);
				filteredList.add(temp);
				for (Package p : temp.getPackages())
					Debug.logString("packages from campaign: " + temp.getId() + " package id: " + p.getId());
			}
		}
		if (filteredList.size() > 0) {
			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.post(new Runnable() {
				
				@Override
				public void run() {
					adapter.setCampaignsList(filteredList);
					adapter.notifyDataSetChanged();
					indicator.notifyDataSetChanged();
				}
			});
		}
	}
	
	/**
	 * Reaches pages through fragmentMap, which holds the latest fragment built for each position.
	 */
	public void showBottomLayout() {
		for (int i=0; i<adapter.fragmentMap.size(); i++) {
			CampaignFragment cf = (CampaignFragment)adapter.fragmentMap.valueAt(i);
			if (cf != null) {
				cf.showBottomLayout();
			}
		}
	}
	
}
