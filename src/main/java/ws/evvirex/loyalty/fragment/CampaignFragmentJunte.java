/*
 * Loads a store's campaigns from the service and pages through them, one fragment per campaign,
 * with a circle indicator. onCreateView builds the pager once and then calls actionRefresh on
 * every call. actionRefresh empties the lists, shows a progress dialog and runs a background
 * request with the saved token and storeId. onPostExecute reads "result": status 1 fills
 * campaignsList from a single object or an array and hands it to the adapter on the main thread,
 * status -10 clears the token and starts over, and any other status shows an error toast. storeId
 * must be set before onCreateView, since the adapter copies it when it is built.
 */
package ws.evvirex.loyalty.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ws.evvirex.core.activity.TermosActivity;
import ws.evvirex.core.model.Campaign;
import ws.evvirex.core.model.CampaignType;
import ws.evvirex.core.service.PontuarService;
import ws.evvirex.core.utils.EvvirexCommons;
import ws.evvirex.core.utils.InternetChecker;
import ws.evvirex.core.utils.JsonUtils;
import ws.evvirex.loyalty.R;

public class CampaignFragmentJunte extends Fragment {
	private View rootView;
	private EvvirexCommons evvirex;
	private ViewPager viewPager;
	private CampaignAdapter adapter;
	private CirclePageIndicator indicator;
	private String storeId;
	private ArrayList<Campaign> campaignsList;
	private Dialog dialog;

	public String getStoreId() {
		return storeId;
	}

	public void setStoreId(String storeId) {
		this.storeId = storeId;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onPause() {
		
		super.onPause();
	}

	@Override
	public void onResume() {
		// adapter is created in onCreateView, which runs before onResume.
		adapter.notifyDataSetChanged();
		super.onResume();
	}
	
	/**
	 * Opens the terms screen for the page currently shown; the pager position indexes
	 * campaignsList, so with no campaigns loaded, get throws.
	 */
	public void actionTermos() {
		// pegando a campanha atual
		int currentItemPosition = viewPager.getCurrentItem();
		Campaign atual = campaignsList.get(currentItemPosition);

		// criando intent
		Intent i = new Intent().setClass(getActivity(),
				TermosActivity.class);
		// criando bundle
		Bundle b = new Bundle();
		b.putString("campanha", atual.getName());
		b.putString("description", atual.getDescription());
		i.putExtras(b);
		startActivity(i);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.junte_activity_campaigns, container,
					false);
			
			viewPager = (ViewPager) rootView.findViewById(R.id.campaignsActivityPager);
			// The adapter uses the activity's fragment manager and keeps its own copy of storeId,
			// so a later setStoreId does not reach it.
			adapter = new CampaignAdapter(getActivity().getSupportFragmentManager(), storeId);
			evvirex = new EvvirexCommons(getActivity());
			campaignsList = new ArrayList<Campaign>();
			viewPager.setAdapter(adapter);
			// Keeps one page on each side of the current one alive.
			viewPager.setOffscreenPageLimit(1); // setando pages do lado

			indicator = (CirclePageIndicator) rootView.findViewById(R.id.campaignsActivityIndicator);
			indicator.setViewPager(viewPager);
			
			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				
				@Override
				public void onPageSelected(int position) {
					if(!InternetChecker.isOnline(getActivity())){
						evvirex.showToast(getResources().getString(R.string.evvirexToastInternet));
					}
				}
				
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}
				
				@Override
				public void onPageScrollStateChanged(int arg0) {
				}
			});
			
		} else {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			parent.removeView(rootView);
		}
		// Runs on every onCreateView, including when the cached view is reused, so returning to
		// this screen reloads the campaigns.
		actionRefresh();
		return rootView;
	}

	public void actionRefresh(){
		// zerando lista existente
		campaignsList.clear();

		// After a successful load the adapter holds this same list object, so the clear above
		// already empties it. The posted task still notifies the pager and indicator so that they
		// drop their pages.
		Handler mainHandler = new Handler(Looper.getMainLooper());
		Runnable myRunnable = new Runnable() {
			@Override
			public void run() {
				if (adapter != null) {
					adapter.getCampaignsList().clear();
					adapter.notifyDataSetChanged();
				}
				if (indicator != null) {
					indicator.notifyDataSetChanged();
				}
			}
		};
		mainHandler.post(myRunnable);
		// getStoreInformation opens the dialog as soon as it is called, so each refresh shows a
		// new dialog and replaces the dialog field.
		getStoreInformation().execute();
	}

	public AsyncTask<Void, Void, JSONObject> getStoreInformation() {

		// criando dialog
		dialog = evvirex.showDialog();

		return new AsyncTask<Void, Void, JSONObject>() {

			@Override
			protected JSONObject doInBackground(Void... params) {

				// lendo o token
				String token = evvirex.getProperty("token");

				// caso esteja online tenta, senao erro
				if (InternetChecker.isOnline(getActivity())) {
					// fazendo a requisicao das campanhas
					return PontuarService.campaigns(token, storeId, "1");
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(JSONObject objRet) {
				// The screen was left while the campaigns loaded.
				if (getActivity() == null) {
					return;
				}
				if (objRet == null) {
					evvirex.showToast(getResources().getString(R.string.evvirexToastErroCampanha));
					dialog.dismiss();
					return;
				}
				JSONObject result = JsonUtils.getJsonObjForName(objRet, "result", null);
				if (result == null) {
					evvirex.showToast(getResources().getString(R.string.evvirexToastErroCampanha));
					dialog.dismiss();
					return;
				}

				// A missing status reads as -1 and falls into the default error branch.
				int status = JsonUtils.getIntForName(result, "status", -1);
				switch (status) {
				case -10:
					// token invalido
					// apagar sharedPref do token
					evvirex.setProperty("token", "");
					dialog.dismiss();
					actionRefresh(); // tentar novamente
					return;
				case 1: // carga realizada com sucesso
					String clientIdHex = JsonUtils.getStringForName(result, "clientIdHex", "");
					campaignsList.clear();

					// When "campaigns" is a single object, the pager gets exactly one page.
					JSONObject campaignsSingle = JsonUtils.getJsonObjForName(result, "campaigns", null);
					if (campaignsSingle != null) {
						// montando o objeto Campaign
						Campaign c = new Campaign(campaignsSingle);
						c.setClientIdHex(clientIdHex);

						// adicionando a campanha na lista
						campaignsList.add(c);
					}else{
						// apenas um elemento, caso seja array, o obj eh null
						JSONArray campaignsArray = JsonUtils.getJsonArrForName(result, "campaigns", null);
						if (campaignsArray == null) {
							evvirex.showToast(getResources().getString(R.string.evvirexToastErroCampanha));
							dialog.dismiss();
							return;
						}

						// fazendo o parse das campanhas
						int totalCampaigns = campaignsArray.length();
						// An entry that fails to parse is logged and skipped, so the pager can
						// have fewer pages than the array has entries.
						for (int i = 0; i < totalCampaigns; i++) {
							try {
								JSONObject obj = campaignsArray.getJSONObject(i);
								Campaign c = new Campaign(obj);
								c.setClientIdHex(clientIdHex);

								// adicionando a campanha na lista
								campaignsList.add(c);
							} catch (JSONException e) {
								Log.e("campaigns", "erro no parse do json");
							}
						}
						try {
							dialog.dismiss();	
						} catch (Exception e) {
						}
					}

					// atualizando adapter e indicators
					Handler mainHandler = new Handler(Looper.getMainLooper());
					Runnable myRunnable = new Runnable() {
						@Override
						public void run() {
							if(!isRemoving()){
								if (adapter != null) {
									// The adapter and this fragment now share one list object.
									adapter.setCampaignsList(campaignsList);
									adapter.notifyDataSetChanged();
									// Runs after notifyDataSetChanged and pushes the new campaigns
									// into pages that were already created.
									adapter.updateCampaignsFromFragments();
								}
								if (indicator != null) {
									indicator.notifyDataSetChanged();
								}
							}
						}
					};
					mainHandler.post(myRunnable);

					dialog.dismiss();	
					return;
				default: // qualquer outro valor eh erro
					evvirex.showToast(getResources().getString(R.string.evvirexToastErroCampanha));
					dialog.dismiss();
					return;
				}
			}
		};
	}

	/**
	 * Keeps each page fragment it creates in fragmentMap by position, so getItem returns the same
	 * instance and updateCampaignsFromFragments can reach it. Entries are only added, so a
	 * position keeps its fragment across reloads.
	 */
	public class CampaignAdapter extends FragmentPagerAdapter {
		private SparseArray<Fragment> fragmentMap;
		private ArrayList<Campaign> campaignsList;
		private String storeId;
		
		public ArrayList<Campaign> getCampaignsList() {
			return campaignsList;
		}

		public void setCampaignsList(ArrayList<Campaign> campaignsList) {
			this.campaignsList = campaignsList;
		}

		public CampaignAdapter(FragmentManager fm, String storeId) {
			super(fm);
			this.storeId = storeId;
			campaignsList = new ArrayList<Campaign>();
			fragmentMap = new SparseArray<Fragment>();
		}

		/**
		 * Updates only stamp and value pages already created. Positions with no cached fragment
		 * are left for getItem, and a points list page keeps the campaign it was built with.
		 */
		public void updateCampaignsFromFragments(){
			for(int i = 0;i < campaignsList.size(); i++){
				Campaign c = campaignsList.get(i);
				if(c.getCampaignType().equals(CampaignType.POINTS) && fragmentMap.get(i) instanceof CampaignPointsFragment){
					CampaignPointsFragment f = (CampaignPointsFragment) fragmentMap.get(i);
					if(f!=null){
						f.setCampaign(c);
						f.setStoreId(storeId);
						f.preencheSelos();
					}
				}else if(c.getCampaignType().equals(CampaignType.VALUE) && fragmentMap.get(i) instanceof CampaignValueFragment){
					CampaignValueFragment f = (CampaignValueFragment) fragmentMap.get(i);
					if(f!=null){
						f.setCampaign(c);
						f.setStoreId(storeId);
						f.updateElements();
					}
				}
			}
		}

		@Override
		public Fragment getItem(int i) {
			// Reuses the fragment cached for this position; otherwise it builds one by campaign
			// type and caches it.
			Campaign c = campaignsList.get(i);
			if (c!=null) {
				Fragment frag = fragmentMap.get(i);
				if (frag != null) {
					return frag;
				}

				switch (c.getCampaignType()) {
				case POINTS:
					// The showPointsList string resource is parsed as a boolean: "true" in any
					// letter case gives the list page, and any other text gives the stamp page.
					if(Boolean.valueOf(getString(R.string.showPointsList))){
						// List de Pontos
						frag = CampaignPointsListFragment.newInstance(c, storeId);
					}else{
						// Selos de Pontos
						CampaignPointsFragment g = new CampaignPointsFragment();
						frag = g;
						g.setCampaign(c);
					}
					fragmentMap.put(i, frag);
					return frag;
				case VALUE:
					CampaignValueFragment g = new CampaignValueFragment();
					g.setCampaign(c);
					fragmentMap.put(i, g);
					frag = g;
					return frag;
				// Any other campaign type gets no fragment, and getItem returns null.
				default:
					break;
				}
			}

			return null;
		}

		@Override
		public int getCount() {
			// Zero until the first successful load hands the campaigns to the adapter.
			return campaignsList.size();
		}
	}
}
