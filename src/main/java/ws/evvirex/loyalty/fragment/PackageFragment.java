/*
 * Shows one campaign's name, description and package list, and lets the user put packages into a
 * shared cart. onCreateView reads the campaign from the fragment arguments and builds
 * PackageAdapter, whose buy button checks the host menu and connectivity before calling addToCart.
 * The cart lives in CarrinhoManager's shared instance. It is loaded from file in onResume and
 * saved in onPause, and each change rewrites the cart label on the host. The host must be a
 * SplashActivity, since the cart and destroy callbacks cast getActivity() to it.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import ws.evvirex.core.utils.EvvirexCommons;
import ws.evvirex.core.utils.InternetChecker;
import ws.evvirex.loyalty.R;
import ws.evvirex.loyalty.activity.SplashActivity;
import ws.evvirex.loyalty.model.CampaignClube;
import ws.evvirex.loyalty.model.Package;
import ws.evvirex.loyalty.util.CarrinhoManager;
import ws.evvirex.loyalty.util.RequestCode;

public class PackageFragment extends Fragment {

	private PackageAdapter listAdapter;
	private CampaignClube campaign;
	private TextView txtName,txtDesc;
	private EvvirexCommons evvirex;
	/**
	 * Shared cart, obtained in onCreateView; onPause and onResume use it, so it must be set there
	 * first.
	 */
	private CarrinhoManager carrinhoManager; 
	private ListView listView;
	private View layoutTxts;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		carrinhoManager.saveCarrinhoToFile();

	}
	

	@Override
	public void onResume() {
		super.onResume();
		carrinhoManager.loadCarrinhoFromFile();
	}
	
	public void createCartMenu()
	{
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The request code is used as an index into RequestCode.values(), so it must be a valid
		// ordinal of that enum or the lookup throws ArrayIndexOutOfBoundsException.
		RequestCode r = RequestCode.values()[requestCode];
		switch (r) 
		{
		case PACKAGE_TO_CARRINHO:
			if(resultCode == Activity.RESULT_OK)
			{
				// A successful return from the cart screen is passed on to the host activity as
				// RESULT_OK, and this fragment is popped off the back stack.
				getActivity().setResult(Activity.RESULT_OK);
				getActivity().getSupportFragmentManager().popBackStack();
			}
			break;
		}
	}

	public void addToCart(Package pack)
	{
		// Cart changes are ignored while the host's menu is displayed.
		if(!((SplashActivity)getActivity()).didDisplayMenu())
		{
		
			//Add to sharedInstance of cart.
			carrinhoManager.addToCart(pack);
			int size = carrinhoManager.getCartList().size(); 
			
			// The singular form is used for exactly one entry, so adding to an empty cart shows "1
			// item" and a third package shows "3 itens".
			if(size == 1)
			{
				((SplashActivity)getActivity()).setTxtCartString(size + " item");
			}
			else
			{
				((SplashActivity)getActivity()).setTxtCartString(size + " itens");
			}
			
		
		}
	}
	
	public void removeFromCart(Package pack)
	{
		if(!((SplashActivity)getActivity()).didDisplayMenu())
		{
			//Remove from sharedInstance of cart.
			carrinhoManager.removeFromCart(pack);
			int size = carrinhoManager.getCartList().size();
			// Unlike addToCart, this path can reach zero, which shows "vazio" instead of a count.
			if(size == 0)
			{
				((SplashActivity)getActivity()).setTxtCartString("vazio");
			}
			else if(size == 1)
			{
				((SplashActivity)getActivity()).setTxtCartString(size + " item");
			}
			else
			{
				((SplashActivity)getActivity()).setTxtCartString(size + " itens");
			}
			
			
		}
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		/**
		 * Inflate the layout for this fragment
		 */
		View v = inflater.inflate(R.layout.fragment_package, container, false);
		
		evvirex = new EvvirexCommons(getActivity());
		carrinhoManager = CarrinhoManager.getSharedInstance(getActivity());
		
		// Requires arguments holding a CampaignClube under "campaign"; without arguments
		// getArguments() returns null and this line fails.
		campaign = (CampaignClube) getArguments().getSerializable("campaign");
		
		listView = ((ListView) v.findViewById(R.id.packpageList));
		txtName = ((TextView) v.findViewById(R.id.fragmentPackageTxtName));
		txtDesc = ((TextView) v.findViewById(R.id.fragmentPackageTxtDesc));
		
		layoutTxts = v.findViewById(R.id.fragmentPackageLayoutDesc);

		txtName.setText(campaign.getName());
		evvirex.setBoldFont(txtName);
		txtDesc.setText(campaign.getDescription());
		
		//If the user clicks on the campaign description.
		layoutTxts.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping the description block pops the back stack, leaving the package list.
				getFragmentManager().popBackStack();	
			}
		});
		
		
		listAdapter = new PackageAdapter(this, campaign.getPackages());
		listView.setAdapter(listAdapter);
		return v;
	}
	
	@Override
	public void onDestroy() {
		// Clears the host's flag once this fragment is destroyed.
		super.onDestroy();
		((SplashActivity)getActivity()).setIsShowingPacotes(false);
	}

	public class PackageAdapter extends BaseAdapter
	{
		private PackageFragment activity;
		private ArrayList<Package> list;
		private LayoutInflater inflater;
		private EvvirexCommons evvirex;

		public PackageAdapter(PackageFragment activity, ArrayList<Package> list) {

			this.activity = activity;
			this.list = list;

			inflater = (LayoutInflater) activity.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			evvirex = new EvvirexCommons(activity.getActivity());
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids follow list order.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			// Rows are recycled, so a reused convertView skips inflation. Every child is still
			// rebound and the listener replaced, so the listener captures this position's package.
			if(convertView==null)
				vi = inflater.inflate(R.layout.row_packpage, parent, false);

			TextView txtPrice = ((TextView)vi.findViewById(R.id.packageRowTxtPrice));
			TextView txtDescription = ((TextView)vi.findViewById(R.id.packageRowTxtDescription));
			ImageView imgBuy = ((ImageView)vi.findViewById(R.id.packageRowImgBuy));

			final Package atual = (Package) getItem(position);
			evvirex.setBoldFont(txtPrice);
			// Formats with the default locale, so 19.5 prints as "R$ 19.50" or "R$ 19,50"
			// depending on the device's decimal separator.
			txtPrice.setText(String.format("R$ %.2f", atual.getCurrencyValue()));
			txtDescription.setText(atual.getName());

			imgBuy.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					//If menu is not displayed
					if(!((SplashActivity)getActivity()).didDisplayMenu())
					{
					
						if(InternetChecker.isOnline(activity.getActivity()))
						{
							evvirex.showToast("Item adicionado ao carrinho.");
							// The cart receives what clone() returns rather than the adapter's
							// list element.
							Package toAdd = atual.clone();
							activity.addToCart(toAdd);
						}
						else
						{
							evvirex.showToast("Não é possível adicionar ao carrinho sem internet.");
						}
					}
				}
			});

			return vi;
		}
	}
}
