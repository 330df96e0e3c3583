/*
 * Shows the campaigns of one store as swipeable pages, loading them from PontuarService in an
 * AsyncTask and rebuilding the ViewPager adapter once they arrive. onCreateView reads the store
 * from the arguments, attaches an empty adapter and starts the first fetch through
 * actionRefreshTabsIfLogged. The fetch fills the shared campaignsList, which CampaignAdapter reads
 * for its page count and pages. A failed fetch shows a toast and pops the back stack. Certain
 * activity results from the campaign pages start another fetch, unless a caller has turned
 * shouldRefresh off.
 */
package ws.evvirex.loyalty.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ws.evvirex.core.model.Campaign;
import ws.evvirex.core.model.Store;
import ws.evvirex.core.service.PontuarService;
import ws.evvirex.core.utils.Debug;
import ws.evvirex.core.utils.EvvirexCommons;
import ws.evvirex.core.utils.InternetChecker;
import ws.evvirex.core.utils.JsonUtils;
import ws.evvirex.loyalty.R;
import ws.evvirex.loyalty.util.RequestCodeJunte;

public class CampaignsFragmentJunte extends Fragment {
    /**
     * One-shot guard: when false, the next actionRefreshTabsIfLogged call skips the fetch and sets
     * it back to true, so exactly one refresh is suppressed.
     */
    private boolean shouldRefresh = true;
    public JSONArray getCampaignFilter() {
        return campaignFilter;
    }

    public void setCampaignFilter(JSONArray campaignFilter) {
        this.campaignFilter = campaignFilter;
    }

    /**
     * Optional list of campaign ids, read and then cleared by the next successful fetch, so it
     * filters only that one load.
     */
    private JSONArray campaignFilter;

    public boolean isShouldRefresh() {
        return shouldRefresh;
    }

    public void setShouldRefresh(boolean shouldRefresh) {
        this.shouldRefresh = shouldRefresh;
    }

    private Store mCurrentStore;
	private String storeId;
	private ViewPager viewPager;
	private CampaignAdapter adapter;
	private CirclePageIndicator indicator;
	private EvvirexCommons evvirex;
	/**
	 * Progress dialog opened by getStoreInformation and dismissed by onPostExecute; a new fetch
	 * replaces the reference.
	 */
	private Dialog dialog;
	 
	 
	/**
	 * Shared between the fetch, which clears and refills it, and the adapter, which reads size and
	 * items from it.
	 */
	private ArrayList<Campaign> campaignsList;
	ImageView btInfo;
	TextView campaignTxtStoreName;

    public String getStoreId() {
        return storeId;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public CampaignsFragmentJunte() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.junte_activity_campaigns, container, false);
		
		// The arguments must be set before the view is created, since they are read without a null
		// check; "store" may be absent, which only leaves the name label empty.
		Bundle b = getArguments();
		storeId = b.getString("store_id");
		mCurrentStore = (Store) b.getSerializable("store");

		viewPager = (ViewPager) v.findViewById(R.id.campaignsActivityPager);
		indicator = (CirclePageIndicator) v.findViewById(R.id.campaignsActivityIndicator);
		
		evvirex = new EvvirexCommons(getActivity());
		campaignsList = new ArrayList<Campaign>();

        View storeNameLayout = v.findViewById(R.id.campaignTxtStoreNameLayout);
        // The string resource is parsed as a boolean, so any value other than "true" (ignoring
        // case) hides the store name row and its info button.
        if ( (Boolean.valueOf(getString(R.string.showStoreNameDetail))) ) {
            storeNameLayout.setVisibility(View.VISIBLE);

            btInfo = (ImageView) v.findViewById(R.id.campaignTxtStoreInfo);
            campaignTxtStoreName = (TextView) v.findViewById(R.id.campaignTxtStoreName);
            if ( mCurrentStore != null )
                campaignTxtStoreName.setText( mCurrentStore.getName() );

            btInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    android.util.Log.i("DEBUG", "btInfo.setOnClickListener");
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

                    StoreDetail mCurrentFragment = StoreDetail.newInstance(mCurrentStore);
                    transaction.setCustomAnimations(R.anim.anim_activity_enter_right, R.anim.anim_activity_exit_left,
                            R.anim.anim_activity_enter_left, R.anim.anim_activity_exit_right);

                    // Hiding rather than replacing keeps this fragment and its loaded pages alive,
                    // so going back from StoreDetail shows them again without a new fetch.
                    transaction.hide(CampaignsFragmentJunte.this);
                    transaction.add(R.id.fragment_container, mCurrentFragment);
                    transaction.addToBackStack("fragment_container");
                    transaction.commit();
                }
            });

        }else{
            storeNameLayout.setVisibility(View.GONE);
        }

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Only a warning: the page still changes even when offline.
				if(!InternetChecker.isOnline(getActivity())){
					evvirex.showToast(getResources().getString(R.string.evvirexToastInternet));
                }
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		
		// This first adapter sees an empty list and shows no pages until the fetch below fills
		// campaignsList. The pages live in this fragment's own manager, so they go with it.
		adapter = new CampaignAdapter(getActivity(), getChildFragmentManager());
		viewPager.setAdapter(adapter);

		indicator.setViewPager(viewPager);

		// Starts the first load; with shouldRefresh already false it is skipped and the flag is
		// reset instead.
		actionRefreshTabsIfLogged();

		return v;
	}

	/**
	 * Builds the pages from campaignsList by position, so a fresh adapter must be set after the
	 * list changes, as the refresh callback does.
	 */
	public class CampaignAdapter extends FragmentStatePagerAdapter {
		
		Context mContext;
		/**
		 * Caches each page by position; since every refresh creates a new adapter, this cache only
		 * lives until the next successful fetch.
		 */
		private SparseArray<Fragment> fragmentMap = new SparseArray<Fragment>();
		
		public CampaignAdapter(Context context, FragmentManager fm) {
			super(fm);
			mContext = context;
		}

		@Override
		public Fragment getItem(int i) {
			Campaign c = campaignsList.get(i);
			if(c != null){
				Fragment frag = fragmentMap.get(i);
				if(frag != null){
					return frag;
				}
				
				// Only POINTS and VALUE produce a page; any other type leaves frag null, and null
				// is returned for that position.
				switch (c.getCampaignType()) {
				case POINTS:

                    // The resource decides between the list form of the points campaign and the
                    // single-campaign form, which also receives this fragment as its parent and
                    // the current store.
                    if(Boolean.valueOf(mContext.getString(R.string.showPointsList))) {
                        Fragment f = CampaignPointsListFragment.newInstance(c, storeId);
                        fragmentMap.put(i, f);
                        frag = f;

                    }else{
                        CampaignPointsFragment f = new CampaignPointsFragment();
                        f.setCampaign(c);
                        f.setParent(CampaignsFragmentJunte.this);
                        f.setStore(mCurrentStore);
                        f.setStoreId(storeId);
                        fragmentMap.put(i, f);
                        frag = f;

                    }
					break;

				case VALUE:
					CampaignValueFragment g = new CampaignValueFragment();
					g.setCampaign(c);
					g.setStoreId(storeId);
					fragmentMap.put(i, g);
					frag = g;
					break;
				}
				
				return frag;
			}
			return null;
		}

		@Override
		public int getCount() {
			// Empty until a fetch succeeds, so the pager shows no pages before then.
			return campaignsList.size();
		}
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Each request code started from the campaign pages maps to a constant; the grouped cases
		// below refresh whatever the result code.
		RequestCodeJunte r = RequestCodeJunte.findRequestCodeById(requestCode);
		
		switch (r) {
		case POINTS_BT_PONTUAR_TO_LOGIN:
		case VALUE_PT_PONTUAR_TO_LOGIN:
		case POINTS_BT_PONTUAR_TO_ENCODE:
		case VALUE_PT_PONTUAR_TO_ENCODE:
		case POINTS_ADAPT_TROCAR_TO_TROCAR_QTD_ACT:
		case POINTS_ADAPT_TROCAR_TO_ENCODE:
		case VALUE_ADAPT_TROCAR_TO_ENCODE:
			
			actionRefreshTabsIfLogged();
			break;
			
		case VALUE_ADAPT_TROCAR_TO_TROCAR_QTD_ACT:
			// A cancelled return does not trigger a refresh.
			if(resultCode != Activity.RESULT_CANCELED){
				actionRefreshTabsIfLogged();
			}
			break;
			
		// Same rule as the value exchange case: only a non-cancelled return reloads.
		case POINTS_BT_TROCAR_TO_CAMPAIGN_POINTS_ACT:
			if(resultCode != Activity.RESULT_CANCELED){
				actionRefreshTabsIfLogged();
			}
			break;

		default:
			break;
		}
		
	}

	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Called on creation and after activity results; on success the pager is rebuilt so it picks
	 * up the refilled campaignsList.
	 */
	private void actionRefreshTabsIfLogged() {
		if (shouldRefresh) {
			getStoreInformation(new RefreshCallback() {

				@Override
				public void onSucess() {
					// A new adapter, instead of notifying the old one, drops the cached pages so
					// each campaign gets a fresh fragment.
					adapter = new CampaignAdapter(
							getActivity(),
							getChildFragmentManager());

					viewPager.setAdapter(adapter);
					viewPager.setFitsSystemWindows(true);
					// Keeps up to two pages on each side of the current one alive.
					viewPager.setOffscreenPageLimit(2);

					indicator.setViewPager(viewPager);

					adapter.notifyDataSetChanged();
					indicator.notifyDataSetChanged();
				}

				// Not called by getStoreInformation; every failure there is handled inside the
				// task.
				@Override
				public void onError() {

                }
			}).execute();
		} else {
			shouldRefresh = true;
		}
	}

	public interface RefreshCallback {
		void onSucess();

		void onError();
	}
	
	/**
	 * The progress dialog opens here, before the task runs, and every path in onPostExecute
	 * dismisses it while the screen is still shown. The task is returned unstarted, so the caller
	 * must execute it.
	 */
	private AsyncTask<Void, Void, JSONObject> getStoreInformation(
			final RefreshCallback callBack) {
		dialog = evvirex.showDialog();
		return new AsyncTask<Void, Void, JSONObject>() {
			@Override
			protected JSONObject doInBackground(Void... params) {
				//Recuperar as campanhas da loja escolhida pelo store_id
				JSONObject objRet = null;
				// The token is read and sent even when empty; the server decides whether it is
				// accepted.
				String token = evvirex.getProperty("token");
				
				// When offline, null is returned without a request, which onPostExecute treats as
				// a failed load.
				if( InternetChecker.isOnline(getActivity()) ){
					objRet = PontuarService.campaigns(token, storeId, "1");
				}
				
				return objRet;
			}
			
			@Override
			protected void onPostExecute(JSONObject objRet) {

				// The screen was left while the campaigns loaded.
				if (getActivity() == null) {
					return;
				}

				// Each failure branch follows the same steps: toast, dismiss the dialog, then pop
				// the back stack to leave this screen.
				if (objRet == null) {
						evvirex.showToast(getResources().getString(R.string.evvirexToastErroCampanha));
						dialog.dismiss();

						getActivity().getSupportFragmentManager().popBackStack();

                } else {

					JSONObject result = JsonUtils.getJsonObjForName(objRet,
							"result", null);
					
					if(result != null){
						int status = -1;
						status = JsonUtils.getIntForName(result, "status", status);

						// Any status other than 1, including a missing one (left at -1), counts as
						// a failure.
						if(status == 1){

							String clientIdHex = JsonUtils.getStringForName(
									result, "clientIdHex", "");
							
							ArrayList<Integer> campaignsFilterIds = null;


                            // Entries that cannot be read as ints are logged and skipped. For
                            // example, a filter of [3, "x", 7] keeps ids 3 and 7. Clearing the
                            // field afterwards means the next fetch shows every campaign.
                            if(campaignFilter != null){

                                campaignsFilterIds = new ArrayList<Integer>();

								for (int i = 0; i < campaignFilter.length(); i++) {
									try {
										int campaignId = campaignFilter.getInt(i);
										campaignsFilterIds.add(campaignId);

									} catch (Exception e) {
										Debug.logException("erro", e);
                                    }
                                }

                                // Zera o filtro
                                campaignFilter = null;
                            }
							
							// The old list is cleared before parsing, so a later failure leaves it
							// empty.
							campaignsList.clear();
							
							JSONObject campaignsSingle = JsonUtils.getJsonObjForName(
									result, "campaigns", null);
							
							// The server may send "campaigns" as one object or as an array; the
							// object form is tried first.
							if (campaignsSingle != null) {
								
								Campaign c = new Campaign(campaignsSingle);

                                c.setClientIdHex(clientIdHex);

								// Valida filtro de campanhas
								if(campaignsFilterIds == null){
									// A campaign is kept when there is no filter or when its id is
									// listed. For example, with filter [3, 7] and campaigns 3 and
									// 5, only 3 is kept.
									campaignsList.add(c);
                                }else if(campaignsFilterIds != null && campaignsFilterIds.contains(c.getId())){
									campaignsList.add(c);
                                }

                            } else {
								// Se não achar o objeto, vai procurar lista de
								// campanha
								JSONArray campaignsArray = JsonUtils
										.getJsonArrForName(result, "campaigns",
												null);
								
								if (campaignsArray != null) {
									
									for (int i = 0, len = campaignsArray
											.length(); i < len; i++) {
										// A bad entry is logged and skipped; the other campaigns
										// are still loaded.
										try {
											JSONObject obj = campaignsArray
													.getJSONObject(i);

                                            Campaign c = new Campaign(obj);
                                            c.setClientIdHex(clientIdHex);

                                            // Valida filtro de campanhas
                                            if(campaignsFilterIds == null){
												campaignsList.add(c);
                                            }else if(campaignsFilterIds != null && campaignsFilterIds.contains(c.getId())){
												campaignsList.add(c);
                                            }

                                        } catch (JSONException e) {
											Log.e("campaigns",
													"erro no parse do json");
                                        }
                                    }
                                } else {
									// Neither an object nor an array under "campaigns" is treated
									// as a failure, and the return skips the success callback.
									evvirex.showToast(getResources()
											.getString(R.string.evvirexToastErroCampanha));
									dialog.dismiss();

									getActivity().getSupportFragmentManager()
											.popBackStack();

                                    return;
                                }
                            }

							// The callback runs even when the filter removed every campaign, which
							// gives a pager with no pages.
							callBack.onSucess();

							dialog.dismiss();


                        }else{// Status != 1

							evvirex.showToast(getResources().getString(R.string.evvirexToastErroCampanha));
							dialog.dismiss();

							getActivity().getSupportFragmentManager().popBackStack();
                        }

                    }else{// Objeto inválido

						evvirex.showToast(getResources().getString(R.string.evvirexToastErroCampanha));
						dialog.dismiss();

						getActivity().getSupportFragmentManager().popBackStack();
                    }




                }

			}
		};
	}

}
