/*
 * Shows a customer's stamp card for one loyalty campaign as a count line, the campaign title and a
 * grid of stamp cells derived from the campaign's prize thresholds. The host sets the campaign,
 * store id and parent before the view is created. onCreateView builds the view once and reuses it
 * afterwards, then preencheSelos fills the FlowLayout from a background task that posts each cell
 * to the main thread. The button leads to login or to EncodeActivity, both started from the host
 * activity so that it receives the results, and tapping a prize cell opens its description.
 */
package ws.evvirex.loyalty.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

import ws.evvirex.core.activity.EncodeActivity;
import ws.evvirex.core.activity.LoginActivity;
import ws.evvirex.core.model.Campaign;
import ws.evvirex.core.model.Prize;
import ws.evvirex.core.model.Store;
import ws.evvirex.core.ui.FlowLayout;
import ws.evvirex.core.utils.Debug;
import ws.evvirex.core.utils.EvvirexCommons;
import ws.evvirex.core.utils.InternetChecker;
import ws.evvirex.loyalty.R;
import ws.evvirex.loyalty.activity.PremioDescriptionActivity;
import ws.evvirex.loyalty.util.RequestCodeJunte;

public class CampaignPointsFragment extends Fragment {
	/**
	 * Request code passed to the host activity's startActivityForResult by showPremioInfo, so the
	 * host activity gets the result and this fragment's onActivityResult is not called for it.
	 */
	public static final int REQUEST_PREMIO_INFO = 9936;
	
	private Campaign campaign;
	private View rootView;
	/**
	 * Kept from the first onCreateView; createSelo inflates every cell with it, so cells can only
	 * be built after the view exists.
	 */
	private LayoutInflater inflater;
	private FlowLayout layoutSelos;
	private EvvirexCommons evvirex;
	private ImageView btPontuar;
	private TextView txtDesc;
	private String storeId;
	private Store store;
	private TextView campaignTxtPromoDesc;
	/**
	 * showPremioInfo calls setShouldRefresh(false) on it, so it must be set before any prize cell
	 * is tapped.
	 */
	private CampaignsFragmentJunte parent;
	
	public CampaignsFragmentJunte getParent() {
		return parent;
	}
	
	public void setParent(CampaignsFragmentJunte parent) {
		this.parent = parent;
	}
	
	public String getStoreId() {
		return storeId;
	}
	
	public Store getStore() {
		return store;
	}
	
	public void setStore(Store store) {
		this.store = store;
	}
	
	public void setStoreId(String storeId) {
		this.storeId = storeId;
	}
	
	public Campaign getCampaign() {
		return campaign;
	}
	
	public void setCampaign(Campaign campaign) {
		this.campaign = campaign;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The view is built only on the first call; later calls return the same rootView, detached
		// first from its old parent because a view may belong to one parent at a time.
		if (rootView == null) {
			this.inflater = inflater;
			rootView = inflater.inflate(
					R.layout.junte_fragment_campaign_points, container, false);

			evvirex = new EvvirexCommons(getActivity());
			
			layoutSelos = (FlowLayout) rootView.findViewById(R.id.CampaignPointsPainelSelos);
			btPontuar =  (ImageView) rootView.findViewById(R.id.campaignPointsBtPontuar);
			txtDesc = (TextView) rootView.findViewById(R.id.campaignPointsTxtDesc);
			campaignTxtPromoDesc = (TextView) rootView.findViewById(R.id.campaignTxtPromoDesc);
			// With no campaign the texts keep their layout defaults and preencheSelos adds no
			// cells.
			if (campaign != null) {
				// Points are a double: 0 and 1 are matched exactly, and other values print with no
				// decimals, so 3.0 gives "VOCÊ TEM 3 SELOS" and %.0f rounds 2.6 to 3.
				double selos = campaign.getClientFreePurchasePoints();
				if (selos == 0)
					txtDesc.setText("VOCÊ NÃO POSSUI SELOS");
				else if (selos == 1)
					txtDesc.setText("VOCÊ TEM 1 SELO");
				else
					txtDesc.setText(String.format("VOCÊ TEM %.0f SELOS",
							selos));
				campaignTxtPromoDesc.setText(campaign.getName().toUpperCase(Locale.US));
			}
			preencheSelos();	
			
			// parseBoolean is true only for the text "true" in any case; any other resource value
			// leaves the button visible.
			boolean hidePontuar = Boolean.parseBoolean(getResources().getString(R.string.hidePontuar));
			if(hidePontuar)
				btPontuar.setVisibility(View.GONE);
			
			else
				btPontuar.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						
						// Not logged in goes to LoginActivity; only logged-in users reach the
						// encode path below.
						if(!evvirex.checkLogged()){
							CampaignPointsFragment.this.getActivity().startActivityForResult(
							new Intent().setClass(CampaignPointsFragment.this.getActivity(), LoginActivity.class),
							RequestCodeJunte.POINTS_BT_PONTUAR_TO_LOGIN.getCode());
						} else {
						//check active connection
						if(!InternetChecker.isOnline(CampaignPointsFragment.this.getActivity()))
							evvirex.showToast(CampaignPointsFragment.this.getActivity().getResources().getString(R.string.evvirexToastInternet));
						
						//start EncodeActivity
						Intent i = new Intent().setClass(CampaignPointsFragment.this.getActivity(), EncodeActivity.class);
						Bundle b = new Bundle();
						
						b.putBoolean("isJunteTheCallerAct", true);
						// Concatenating with "" turns the ids into strings, so a null id arrives
						// as the text "null".
						b.putString("clientIdHex", "" + CampaignPointsFragment.this.campaign.getClientIdHex());
						b.putString("campaignId", "" + CampaignPointsFragment.this.campaign.getId());
						b.putString("storeId", CampaignPointsFragment.this.storeId);
						i.putExtras(b);
						CampaignPointsFragment.this.getActivity().startActivityForResult(i,
								RequestCodeJunte.POINTS_BT_PONTUAR_TO_ENCODE.getCode());
						}
					}
				});
		} else if (rootView.getParent() != null) {
			((ViewGroup) rootView.getParent()).removeView(rootView);
		}
		return rootView;
	}
	
	/**
	 * Needs a non-null campaign and a created view; unlike onCreateView it words the count in
	 * "PONTOS" and shows the campaign description rather than its name.
	 */
	public void refreshView() {
		layoutSelos.removeAllViewsInLayout();
		layoutSelos.removeAllViews();
		double selos = campaign.getClientFreePurchasePoints();
		if (selos == 0)
			txtDesc.setText("VOCÊ NÃO POSSUI PONTOS");
		else if (selos == 1)
			txtDesc.setText("VOCÊ TEM 1 PONTO");
		else
			txtDesc.setText(String.format("VOCÊ TEM %.0f PONTOS",
					selos));
		campaignTxtPromoDesc.setText(campaign.getDescription().toUpperCase(Locale.US));
		preencheSelos();
	}	
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the offline toast can appear each time the fragment returns to
		// the foreground.
		if(!InternetChecker.isOnline(getActivity()))
			evvirex.showToast(getResources().getString(R.string.evvirexToastInternet));
	}

	/**
	 * Draws one cell per point up to the biggest prize, then one extra cell per point beyond it;
	 * does nothing without a campaign.
	 */
	public void preencheSelos() {	
		if(campaign!=null){
			layoutSelos.removeAllViewsInLayout();
			layoutSelos.removeAllViews();
			 // This clear is queued on the main looper before the task starts, so it runs ahead of
			 // every cell the task posts and no leftover cells remain in the grid.
			 new Handler(Looper.getMainLooper()).post(new Runnable() {
	                @Override
	                public void run() {
	                	layoutSelos.removeAllViewsInLayout();
	        			layoutSelos.removeAllViews();
	                }
			    });
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void> () {

				@Override
				protected Void doInBackground(Void... params) {
					// Both values are truncated to int. Example: biggest prize 10, client 4,
					// prizes at 5 and 10 give cells 1 to 4 as SELO_OK, 5 as SELO_VAZIO_PREMIO, 6
					// to 9 as SELO_VAZIO and 10 as SELO_VAZIO_PREMIO.
					int minSelos = (int) campaign.getBiggestPrize().getPoints();
					int actualPoints = (int) campaign.getClientFreePurchasePoints();
					int i;
					for (i = 1; i <= minSelos; i++) {
						// The four branches below cover every pairing of having enough points and
						// having a prize at this point.
						boolean hasEnough = i<=actualPoints;
						final Prize p = campaign.getPrizeByPoints(i);
						boolean hasPrize = (p!=null);
						if (hasEnough && !hasPrize) {
							// The loop variable keeps changing, so each runnable needs its own
							// final copy of the number.
							final int iterator = i;
							 
							// Views are added on the main thread; posts to one looper run in
							// order, so the cells appear in point order.
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									layoutSelos.addView(createSelo(SeloType.SELO_OK, "", "" + iterator, ""));
								}
							});
						} else if (hasEnough && hasPrize) {
							final int iterator = i;
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									layoutSelos.addView(createSelo(SeloType.SELO_OK_PREMIO, p.getName(), "" + iterator, p.getDescription()));
								}
							});
						} else if (!hasEnough && !hasPrize) {
							final int iterator = i;
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									layoutSelos.addView(createSelo(SeloType.SELO_VAZIO, "", "" + iterator, ""));
								}
							});
						} else if (!hasEnough && hasPrize) {
							final int iterator = i;
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									layoutSelos.addView(createSelo(SeloType.SELO_VAZIO_PREMIO, p.getName(), "" + iterator, p.getDescription()));
								}
							});
						}
					}
					// After the loop i equals minSelos + 1, so extra cells continue the numbering:
					// biggest prize 10 and 12 points add cells 11 and 12.
					int diff = actualPoints-minSelos;
					while (diff>0) {
						final int iterator = i;
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								layoutSelos.addView(createSelo(SeloType.SELO_EXTRA, "", "" + iterator, ""));
							}
						});
						i++;
						diff--;
					}
					return null;
				} 
			};
			
			task.execute();
		}
	}
		
	/**
	 * Blocks the parent's refresh and then opens the prize name and description through the host
	 * activity.
	 */
	private void showPremioInfo(String premio, String premioDescription) {
		parent.setShouldRefresh(false);
		Intent i = new Intent(getActivity(), PremioDescriptionActivity.class);
		Bundle b = new Bundle();
		b.putString("name", premio);
		b.putString("description", premioDescription);
		i.putExtras(b);
		getActivity().startActivityForResult(i, REQUEST_PREMIO_INFO);
	}

	/**
	 * Achieved or empty point, each with or without a prize, plus points held beyond the biggest
	 * prize.
	 */
	public enum SeloType {
		SELO_OK, SELO_VAZIO,
		SELO_OK_PREMIO, SELO_VAZIO_PREMIO,
		SELO_EXTRA
	}
	
	/**
	 * Inflated without a parent; the caller attaches it with addView. Any exception while styling
	 * is logged and the cell is still returned as far as it was styled.
	 */
	private RelativeLayout createSelo(SeloType type, final String premio, String number, final String premioDescription) {
		RelativeLayout selo = (RelativeLayout) inflater.inflate(R.layout.cell_pontuar_points, null);
		ImageView img = (ImageView) selo.findViewById(R.id.cellPontuarImg);
		TextView txtPremio = (TextView) selo.findViewById(R.id.cellPontuarTextPremio);
		TextView txtNumber = (TextView) selo.findViewById(R.id.cellPontuarTextNumber);
		evvirex.setCondensedFont(txtPremio, txtNumber);
		
		try {			
			switch (type) {
			case SELO_OK:
				img.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.selo_medio));
				txtPremio.setVisibility(View.GONE);
				txtNumber.setText(number);
				txtNumber.setTextColor(getActivity().getResources().getColor(R.color.junte_fragment_campaign_points_numero_ok));
				break;
			case SELO_OK_PREMIO:
				img.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.selo_premio_ok));
				txtPremio.setText(premio.toUpperCase(Locale.US));
				txtPremio.setTextColor(getActivity().getResources().getColor(R.color.junte_fragment_campaign_points_selo_ok));
				txtPremio.setTextSize(TypedValue.COMPLEX_UNIT_SP, getSize(premio));
				txtNumber.setVisibility(View.GONE);
				
				// Only prize cells react to taps, and only on the image.
				img.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						showPremioInfo(premio, premioDescription);
					}
				});
				
				break;
			case SELO_VAZIO:
				img.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.selo_vazio));
				txtPremio.setVisibility(View.GONE);
				txtNumber.setText(number);
				txtNumber.setTextColor(getActivity().getResources().getColor(R.color.junte_fragment_campaign_points_numero_nok));
				break;
			case SELO_VAZIO_PREMIO:
				img.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.selo_premio_falta));
				txtPremio.setText(premio.toUpperCase(Locale.US));
				txtPremio.setTextColor(getActivity().getResources().getColor(R.color.junte_fragment_campaign_points_selo_nok));
				txtPremio.setTextSize(TypedValue.COMPLEX_UNIT_SP, getSize(premio));
				txtNumber.setVisibility(View.GONE);
				
				img.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						showPremioInfo(premio, premioDescription);
					}
				});
				
				break;
			case SELO_EXTRA:
				img.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.selo_medio));
				txtNumber.setText(number);
				txtNumber.setTextColor(getActivity().getResources().getColor(R.color.junte_fragment_campaign_points_numero_ok));
				break;
			}
		} catch (Exception e) {
			Debug.logException("", e);
		}		
		return selo;
	}
	
	/**
	 * Picks a text size in sp from the longest word of the prize name so that long words fit in
	 * the cell.
	 */
	private int getSize(String text){
		String[] words = text.split(" ");
		int biggestWordlen = -1;
		for (String w : words) {
			int lenAtual = w.length();  
			// Ties also update, which changes nothing because the length is the same.
			if(lenAtual>=biggestWordlen)
				biggestWordlen = lenAtual;
		}
		
		//8 - 15, 9-14, 10-14, 11 - 13, 12 - 13
		
		int i = 12;
		
		// Example: "CAFE GRATIS" has longest word 4 and gets 15; a 12-letter word gets 13; 13
		// letters or more keep 12. An empty name yields one empty word of length 0, so 15.
		if(biggestWordlen<=8)
			i = 15;
		else if(biggestWordlen<=10)
			i = 14;
		else if(biggestWordlen<=12)
			i = 13;
		
		return i;
	}
}
