/*
 * Shows a loyalty campaign's point balance and its prizes, ordered from cheapest to costliest,
 * with each prize marked as reachable or showing how many points are still missing. newInstance
 * puts the campaign and store id into the arguments bundle, and onCreate reads them back.
 * onCreateView binds the views and then calls populateInfos and preenchePrizes, so both rely on
 * those views already being found. Tapping a row goes through the OnRowClicked callback to open
 * the prize description screen. The scoring button is either hidden by a resource flag, sends the
 * user to login, or opens EncodeActivity. All results go to the hosting activity.
 */
package ws.evvirex.loyalty.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import ws.evvirex.core.activity.EncodeActivity;
import ws.evvirex.core.activity.LoginActivity;
import ws.evvirex.core.model.Campaign;
import ws.evvirex.core.model.Prize;
import ws.evvirex.core.ui.TextViewEvvirex;
import ws.evvirex.core.utils.EvvirexCommons;
import ws.evvirex.core.utils.InternetChecker;
import ws.evvirex.loyalty.R;
import ws.evvirex.loyalty.activity.PremioDescriptionActivity;
import ws.evvirex.loyalty.util.RequestCodeJunte;

public class CampaignPointsListFragment extends Fragment {
	public static final String CURRENT_CAMPAIGN = "campaign.points.list.current";
	public static final String CURRENT_STORE_ID = "campaign.points.list.store.id";
	/**
	 * Request code for the prize description screen; it is started through getActivity(), so the
	 * result reaches the host activity and not this fragment.
	 */
	public static final int REQUEST_PREMIO_INFO = 9936;
	
	/**
	 * Stays null when no arguments were set; populateInfos and preenchePrizes then skip everything
	 * that depends on the campaign.
	 */
	Campaign mCampaign;
	String mStoreId;
	ListView prizeList;
	CampaignPointsListAdapter adapter;
	
	TextViewEvvirex campaignPointsTxtDesc;
	TextViewEvvirex campaignTxtPromoDesc;
	ImageView btPontuar;
	private EvvirexCommons evvirex;
	
	 /**
	  * The values travel in the arguments bundle, which the fragment framework restores when it
	  * recreates the fragment, so direct field assignment is not used here.
	  */
	 public static CampaignPointsListFragment newInstance(Campaign campaign, String storeId) {
		 CampaignPointsListFragment fragment = new CampaignPointsListFragment();
	        Bundle bnd = new Bundle();
	        bnd.putSerializable(CURRENT_CAMPAIGN, campaign);
	        bnd.putString(CURRENT_STORE_ID, storeId);
	        fragment.setArguments(bnd);
	        return fragment;
	    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (getArguments() != null) {
			mCampaign = (Campaign) getArguments().getSerializable(CURRENT_CAMPAIGN);
			mStoreId = getArguments().getString(CURRENT_STORE_ID);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View layout = inflater.inflate(R.layout.fragment_campaign_points_list, container, false);
		evvirex = new EvvirexCommons(getActivity());
		prizeList = (ListView) layout.findViewById(R.id.campaignPrizeList);
		campaignPointsTxtDesc = (TextViewEvvirex) layout.findViewById(R.id.campaignPointsTxtDesc);
		campaignTxtPromoDesc = (TextViewEvvirex) layout.findViewById(R.id.campaignTxtPromoDesc);
		btPontuar = (ImageView) layout.findViewById(R.id.campaignPointsBtPontuar);
		// Both calls read the view fields bound above, so they must stay after the findViewById
		// lines.
		populateInfos();
		preenchePrizes();
		return layout;
	}
	
	/**
	 * Bolds from the first occurrence of points to the end of text, e.g. "You have 12 points" with
	 * "12" bolds "12 points". Precondition: points occurs in text, because indexOf returns -1
	 * otherwise.
	 */
	public SpannableString getBoldText(String text,String points){
		int from=text.indexOf(points);
		SpannableString spannablecontent=new SpannableString(text); 
		spannablecontent.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), from, spannablecontent.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
		return spannablecontent;
	}
	
	public void populateInfos() {
		if (mCampaign != null) {
			// The cast drops any fraction, so a balance of 7.9 is shown and compared as 7.
			int points = (int) mCampaign.getClientFreePurchasePoints();
			
			SpannableString text;
			
			// Zero uses the plain no-points message without bold; one and more pick the singular
			// or plural resource, formatted with the count, and bold the count onward.
			if(points == 0){
				text = new SpannableString(getString(R.string.campaign_points_list_nopoints_desc));
				campaignPointsTxtDesc.setText(text);
			} else if(points == 1) {
				text = new SpannableString(getString(R.string.campaign_points_list_point_desc,points));
				campaignPointsTxtDesc.setText(getBoldText(text.toString(),String.valueOf(points)));
			} else {
				text = new SpannableString(getString(R.string.campaign_points_list_points_desc,points));
				campaignPointsTxtDesc.setText(getBoldText(text.toString(),String.valueOf(points)));
			}
			
			// Upper-casing with Locale.US keeps the result independent of the device language, for
			// example of Turkish dotted and dotless i rules.
			campaignTxtPromoDesc.setText(mCampaign.getName().toUpperCase(Locale.US));
		}
		// Boolean.parseBoolean treats anything except "true" (ignoring case) as false, so the
		// button is shown unless the resource says true.
		boolean hidePontuar= Boolean.parseBoolean(getResources().getString(R.string.hidePontuar));
		if(hidePontuar){
			btPontuar.setVisibility(View.GONE);
		}else{
			btPontuar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!evvirex.checkLogged()) {
						getActivity().startActivityForResult(
								new Intent().setClass(getActivity(), LoginActivity.class),
								RequestCodeJunte.POINTS_BT_PONTUAR_TO_LOGIN.getCode());
					} else {
						 // Being offline only shows a toast; the code does not return, so
						 // EncodeActivity is still started below.
						 if (!InternetChecker.isOnline(getActivity())) {
							 evvirex.showToast(getActivity().getResources().getString(R.string.evvirexToastInternet));
						}
							Intent i = new Intent().setClass(
									getActivity(), EncodeActivity.class);
							
							Bundle b = new Bundle();
							b.putBoolean("isJunteTheCallerAct", true);
							// The "" + concatenation turns whatever getClientIdHex and getId
							// return into text for the string extras.
							b.putString("clientIdHex", "" + mCampaign.getClientIdHex());
							b.putString("campaignId", "" + mCampaign.getId());
							b.putString("storeId", mStoreId);
							i.putExtras(b);
							
							getActivity().startActivityForResult(i,
									RequestCodeJunte.POINTS_BT_PONTUAR_TO_ENCODE.getCode());
					}
				}
			});
		}
	}
	
	/**
	 * Sorts the campaign's prizes by cost and tags each one TYPE_OK when the truncated balance
	 * reaches its cost, TYPE_MISSING otherwise. For example, a balance of 7 with prizes costing 5,
	 * 7 and 10 gives OK, OK and MISSING.
	 */
	public void preenchePrizes() {
		if (mCampaign != null) {
			int actualPoints = (int) mCampaign.getClientFreePurchasePoints();
			List<CampaignPointsListItem> listItems = new ArrayList<CampaignPointsListFragment.CampaignPointsListItem>();
			
			// Sorts in place the list that getPrizes returns, so the campaign sees the new order
			// as well.
			Collections.sort(mCampaign.getPrizes(), new Comparator<Prize>() {
				@Override
				public int compare(Prize p1, Prize p2) {
					return Double.compare(p1.getPoints(), p2.getPoints());
				}
			});
			
			for (Prize p : mCampaign.getPrizes()) {
				if (actualPoints >= p.getPoints()) {
					listItems.add(new CampaignPointsListItem(CampaignPointsListAdapter.TYPE_OK, p, actualPoints));
				} else {
					listItems.add(new CampaignPointsListItem(CampaignPointsListAdapter.TYPE_MISSING, p, actualPoints));
				}
			}
			
			// A new adapter is built on each call, and every row click is routed to showPremioInfo
			// with the prize name and description.
			adapter = new CampaignPointsListAdapter(getActivity(), listItems, new OnRowClicked() {
				@Override
				public void rowClicked(String premio, String description) {
					showPremioInfo(premio, description);
					
				}
			});
			
			prizeList.setAdapter(adapter);
		}
	}
	
	/**
	 * Passes the prize name and description as "name" and "description" extras.
	 */
	private void showPremioInfo(String premio, String premioDescription) {
		Intent i = new Intent(getActivity(),
				PremioDescriptionActivity.class);
		
		Bundle b = new Bundle();
		
		b.putString("name", premio);
		b.putString("description", premioDescription);
		
		i.putExtras(b);
		getActivity().startActivityForResult(i,
				REQUEST_PREMIO_INFO);
	}
	
	/* === INTERNAL CLASSES === */
	public class CampaignPointsListItem {
		/**
		 * One of the adapter's TYPE_OK or TYPE_MISSING constants, fixed when the list is built.
		 */
		int type;
		public int getType() {
			return type;
		}
		public void setType(int type) {
			this.type = type;
		}
		public Prize getPrize() {
			return prize;
		}
		public void setPrize(Prize prize) {
			this.prize = prize;
		}
		public double getTotalPoints() {
			return totalPoints;
		}
		public void setTotalPoints(double totalPoints) {
			this.totalPoints = totalPoints;
		}
		Prize prize;
		/**
		 * The client's balance when the list was built; getView subtracts it from the prize cost.
		 */
		double totalPoints;
		
		public CampaignPointsListItem(int type, Prize prize, double totalPoints) {
			this.type = type;
			this.prize = prize;
			this.totalPoints = totalPoints;
		}
		
		public CampaignPointsListItem() {
		}
	}
	
	/**
	 * Renders CampaignPointsListItem rows using a ViewHolder cached in each view's tag; item ids
	 * are simply positions.
	 */
	public class CampaignPointsListAdapter extends BaseAdapter {
		public static final int TYPE_OK = 0;
		public static final int TYPE_MISSING = 1;
		
		private List<CampaignPointsListItem> items;
		Context mContext;
		OnRowClicked onRowClicked;
		
		public CampaignPointsListAdapter(Context context, List<CampaignPointsListItem> items, OnRowClicked onRowClicked) {
			mContext = context;
			this.items = items;
			this.onRowClicked = onRowClicked;
		}
		
		@Override
		public int getCount() {
			return items.size();
		}
		
		@Override
		public Object getItem(int position) {
			return items.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final CampaignPointsListItem item = items.get(position); 
			ViewHolder holder;
			View view = convertView;
			
			if (view == null) {
				LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				// Inflated with a null parent, so root layout parameters from the row XML are not
				// applied.
				view = inflater.inflate(R.layout.row_campaign_points_list_adapter, null);
				holder = new ViewHolder();
				
				holder.missingPointsLayout = (LinearLayout) view.findViewById(R.id.row_points_list_missing_layout);
				holder.title = (TextViewEvvirex) view.findViewById(R.id.row_points_list_title);
				holder.missingPoints = (TextViewEvvirex) view.findViewById(R.id.row_points_list_missing);
				holder.claim = (ImageView) view.findViewById(R.id.row_points_list_button);
				
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			
			holder.title.setText(item.getPrize().getName());
			
			// Each branch sets both the button and the missing panel, so a recycled row never
			// keeps the visibility left by its previous item.
			if (item.getType() == TYPE_MISSING) {
				holder.claim.setVisibility(View.GONE);
				holder.missingPointsLayout.setVisibility(View.VISIBLE);
				
				// Cost minus balance, truncated, e.g. a prize of 10 with a balance of 7 gives 3.
				int missing = (int) (item.getPrize().getPoints() - item.getTotalPoints());
				String missingStr = mContext.getString(R.string.campaign_points_list_missing, missing);
				
				// Exactly one missing point replaces the formatted text with the singular
				// resource.
				if(missing == 1){
					missingStr = mContext.getString(R.string.campaign_points_list_missing_point);
				}
				
				holder.missingPoints.setText(missingStr);
			} else {
				holder.claim.setVisibility(View.VISIBLE);
				holder.missingPointsLayout.setVisibility(View.GONE);
			}
			
			// A new listener is set on every bind, so a recycled view always reports the item it
			// currently shows.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onRowClicked != null) {
						onRowClicked.rowClicked(item.getPrize().getName(), item.getPrize().getDescription());
					}
				}
			});
			
			return view;
		}

		private class ViewHolder {
			TextViewEvvirex title;
			TextViewEvvirex missingPoints;
			ImageView claim;
			LinearLayout missingPointsLayout;
		};
	}
	
	public interface OnRowClicked {
		public void rowClicked(String Premio, String description);
	}
}
