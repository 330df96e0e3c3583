/*
 * Shows a value-based campaign: the client's balance as a currency amount and the campaign's
 * prizes, each with the amount still missing or an exchange button. The campaign and store id come
 * through setters, which must be called before onCreateView, otherwise no balance or list is
 * shown. The inflated root view is cached and reused on later onCreateView calls, and
 * updateElements rebuilds the list adapter each time. The scoring button checks connectivity, then
 * login, before opening EncodeActivity, and results go to the host activity.
 */
package ws.evvirex.loyalty.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import ws.evvirex.core.activity.EncodeActivity;
import ws.evvirex.core.activity.LoginActivity;
import ws.evvirex.core.model.Campaign;
import ws.evvirex.core.model.Prize;
import ws.evvirex.core.utils.EvvirexCommons;
import ws.evvirex.core.utils.InternetChecker;
import ws.evvirex.loyalty.R;
import ws.evvirex.loyalty.util.RequestCodeJunte;

public class CampaignValueFragment extends Fragment {

	private TextView textValue;
	private TextView textLb1;

	private ListView listView;
	private ImageButton btPontuar;

	private View rootView;
	private CampaignValueListAdapter adapter;
	private EvvirexCommons evvirex;
	private Campaign campaign;
	private String storeId;
	private TextView campaignValueCampDesc;
	private TextView txtDesc;

	public String getStoreId() {
		return storeId;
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The first call inflates and binds everything. Later calls reuse the cached view and
		// detach it from its old parent, because a view can have only one parent at a time.
		if (rootView == null) {
			rootView = inflater.inflate(
					R.layout.junte_fragment_campaign_value, container, false);
			evvirex = new EvvirexCommons(getActivity());

			textValue = (TextView) rootView
					.findViewById(R.id.campaignValueValue);
			textLb1 = (TextView) rootView.findViewById(R.id.campaignValueText1);
			listView = (ListView) rootView.findViewById(R.id.campaignValueList);
			btPontuar = (ImageButton) rootView
					.findViewById(R.id.campaignValueBtValidacao);
			campaignValueCampDesc = (TextView) rootView.findViewById(R.id.campaignValueTxtDesc);
			txtDesc = (TextView) rootView.findViewById(R.id.campaignValueTxtDesc);

			evvirex.setDefaultFont(textValue, textLb1);

			if (campaign != null){
				campaignValueCampDesc.setText(campaign.getName().toUpperCase(Locale.US));
			}

			// Any resource value other than "true" (ignoring case) leaves the button visible and
			// wired.
			boolean hidePontuarValue = Boolean.parseBoolean(getResources()
					.getString(R.string.hidePontuar));
			if (hidePontuarValue == true){
				btPontuar.setVisibility(View.GONE);
			} else {

			btPontuar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// The checks run in order: offline stops with a toast, then not logged in goes
					// to login, and only then is the encode screen opened.
					if (!InternetChecker.isOnline(getActivity()))
						evvirex.showToast(getActivity().getResources().getString(R.string.evvirexToastPontuarNotConnected));
					else if (!evvirex.checkLogged()) {
						getActivity()
								.startActivityForResult(
										new Intent().setClass(getActivity(),
												LoginActivity.class),
										RequestCodeJunte.VALUE_PT_PONTUAR_TO_LOGIN
										.getCode());
					} else {
						Intent i = new Intent().setClass(getActivity(),
								EncodeActivity.class);
						Bundle b = new Bundle();
						b.putBoolean("isJunteTheCallerAct", true);
						b.putString("clientIdHex", campaign.getClientIdHex() + "");
						b.putString("campaignId", campaign.getId() + "");
						b.putString("storeId", storeId);
						i.putExtras(b);
						getActivity()
								.startActivityForResult(
										i,
										RequestCodeJunte.VALUE_PT_PONTUAR_TO_ENCODE
										.getCode());
					}
				}
			});
			}

		} else {
			((ViewGroup) rootView.getParent()).removeView(rootView);
		}
		// Runs on every view creation, including reuse, so the balance and prize list reflect the
		// current campaign field.
		updateElements();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Warns again each time the fragment resumes while offline; evvirex was set during the
		// first onCreateView.
		if (!InternetChecker.isOnline(getActivity()))
			evvirex.showToast(getResources().getString(R.string.evvirexToastInternet));
	}

	public void updateElements() {
		if (campaign != null) {
			// Two decimals in the default locale, e.g. a balance of 12.5 gives " R$ 12.50", with a
			// comma separator under locales that use one.
			textValue.setText(String.format(" R$ %.2f",
					campaign.getClientFreePurchasePoints()));

			adapter = new CampaignValueListAdapter(getActivity(), campaign,
					storeId);
			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Lists the campaign's prizes in the order getPrizes returns them, with no sorting, and looks
	 * up the row views on every bind.
	 */
	public class CampaignValueListAdapter extends BaseAdapter {
		private ArrayList<Prize> prizesList;
		private LayoutInflater inflater;
		private EvvirexCommons evvirex;
		private Activity activity;
		private Campaign campaign;
		private String storeId;

		public CampaignValueListAdapter(Activity activity, Campaign c,
				String storeId) {
			this.activity = activity;
			this.campaign = c;
			this.storeId = storeId;
			this.prizesList = c.getPrizes();
			this.inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.evvirex = new EvvirexCommons(this.activity);
		}

		public int getCount() {
			return prizesList.size();
		}

		public Object getItem(int position) {
			return prizesList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			if (convertView == null) {
				vi = inflater.inflate(R.layout.junte_row_campaign_value, null);
			}

			LinearLayout painelDireita = (LinearLayout) vi
					.findViewById(R.id.CampaignValueRowPainelDireita);
			TextView text1 = (TextView) vi
					.findViewById(R.id.CampaignValueRowText1);
			TextView lbTitle = (TextView) vi
					.findViewById(R.id.CampaignValueRowTxtTitle);
			ImageView trocar = (ImageView) vi
					.findViewById(R.id.CampaignValueRowBtTrocar);

			evvirex.setDefaultFont(text1, lbTitle);

			Prize atual = (Prize) getItem(position);
			lbTitle.setText(atual.getName());

			// Positive when the prize costs more than the balance, e.g. a prize of 50 with a
			// balance of 32.5 gives 17.5 and "Faltam R$ 17.50". Zero or negative shows the
			// exchange button.
			double diff = atual.getPoints()
					- campaign.getClientFreePurchasePoints();
			// A recycled row gets both the panel and the button set again.
			if (diff > 0) {
				trocar.setVisibility(View.GONE);
				painelDireita.setVisibility(View.VISIBLE);
				text1.setText("Faltam " + String.format("R$ %.2f", diff));
			} else {
				painelDireita.setVisibility(View.GONE);
				trocar.setVisibility(View.VISIBLE);
			}

			return vi;
		}
	}
}
