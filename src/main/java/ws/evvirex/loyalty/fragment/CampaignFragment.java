/*
 * Shows one club campaign as a page with its image, name and description, and opens a package list
 * over it when tapped. onCreateView builds the view only once and keeps it in rootView. On later
 * calls it detaches that cached view from its old parent and returns it again. setCampaign has to
 * run before the first onCreateView for the texts and image to be filled. A tap checks the host's
 * menu state, then connectivity, then login, in that order. It then fades out the description area
 * and adds a PackageFragment carrying the campaign; showBottomLayout fades the area back in.
 */
package ws.evvirex.loyalty.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import ws.evvirex.core.activity.LoginActivity;
import ws.evvirex.core.utils.Debug;
import ws.evvirex.core.utils.EvvirexCommons;
import ws.evvirex.core.utils.InternetChecker;
import ws.evvirex.loyalty.R;
import ws.evvirex.loyalty.activity.SplashActivity;
import ws.evvirex.loyalty.model.CampaignClube;

public class CampaignFragment extends Fragment {
	private View rootView;
	private ImageView imgCentral;
	private EvvirexCommons evvirex;
	private View relativeLayoutDescriptionCampaignClube;
	private TextView txtViewCampaignClubeDesc;
	private TextView txtViewCampaignClubeName;
	private CampaignClube campaign;
	
	public CampaignClube getCampaign() {
		return campaign;
	}
	
	/**
	 * Fades the description area from transparent to opaque over 500 ms, and fill-after keeps it
	 * opaque once the animation ends. It does nothing if onCreateView has not built the view yet.
	 */
	public void showBottomLayout(){
		if(relativeLayoutDescriptionCampaignClube!=null){
			// criando o alpha animation
			AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
			anim.setFillAfter(true);
			anim.setDuration(500);
			
			// setando o novo bottom layout
			relativeLayoutDescriptionCampaignClube.startAnimation(anim);
		}
	}
	
	public void setCampaign(CampaignClube campaign) {
		// The campaign is dereferenced here before being stored, so a null argument throws instead
		// of clearing the field.
		for(ws.evvirex.loyalty.model.Package p : campaign.getPackages()){
			Debug.logString("CampaignFragment packages from campaign: " + campaign.getId() + " package id: " + p.getId());
		}
		
		this.campaign = campaign;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflation, view lookups and the click listener are set up only on the first call for
		// this fragment instance.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_campaign, container,
					false);

			evvirex = new EvvirexCommons(getActivity());

			// img central
			imgCentral = (ImageView) rootView.findViewById(R.id.comprarCampaignImgCentral);

			// areas de trabalho
			relativeLayoutDescriptionCampaignClube = rootView.findViewById(R.id.relativeLayoutDescriptionCampaignClube);	
			txtViewCampaignClubeDesc = (TextView)rootView.findViewById(R.id.txtViewCampaignClubeDesc);
			txtViewCampaignClubeName = (TextView)rootView.findViewById(R.id.txtViewCampaignClubeName);
			evvirex.setBoldFont(txtViewCampaignClubeName);
			
			// Filled only if setCampaign ran before this first call; this block does not run
			// again, so a campaign set later is not shown.
			if(campaign!=null){
				// preenchendo dados da campanha
				ImageLoader.getInstance().displayImage(campaign.getImageURL(), imgCentral);
				txtViewCampaignClubeName.setText(campaign.getName());
				txtViewCampaignClubeDesc.setText(campaign.getDescription());
			}

			// colocar evento de click
			rootView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// se o menu ja foi exibido, nao faz nada
					if(!((SplashActivity)getActivity()).didDisplayMenu()){

						// verificando se tem conexao
						if(!InternetChecker.isOnline(getActivity())){
							evvirex.showToast("Você está sem conexão com a internet e não será possível efetuar sua compra.");
							return;
						}

						// verificando se esta logado
						if(!evvirex.checkLogged()){
							// caso nao seja logado, mostrando tela de logar
							Intent i = new Intent().setClass(getActivity(), LoginActivity.class);
							getActivity().startActivity(i);
							return;
						}

						// mostrando fragment de pacotes
						SplashActivity act = (SplashActivity) getActivity();
						act.setShouldBackStack(true);
						// The flag is set before the transaction so that repeated taps do not
						// stack a second package list on top of the first.
						if(!act.isShowingPacotes()){

							act.setIsShowingPacotes(true);
							PackageFragment f = new PackageFragment();

							// criando o alpha animation
							AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
							anim.setDuration(500);
							// Fill-after keeps the description area hidden until showBottomLayout
							// fades it back in.
							anim.setFillAfter(true);

							// setando o novo bottom layout
							relativeLayoutDescriptionCampaignClube.startAnimation(anim);

							// setando parametro ao fragment de pacotes
							Bundle b = new Bundle();
							// The campaign travels to the package list as a Serializable under the
							// key "campaign".
							b.putSerializable("campaign", campaign);
							f.setArguments(b);

							// fazendo transacao e add fragment
							FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
							transaction.setCustomAnimations(R.anim.anim_fragment_enter_down, R.anim.anim_fragment_stay, R.anim.anim_fragment_stay, R.anim.anim_fragment_exit_down);
							// The package list is added rather than replacing this page, which
							// stays underneath; the back-stack entry lets the back key remove it.
							transaction.add(R.id.fragment_container, f);
							transaction.addToBackStack(null);
							transaction.commit();
						}
					}
				}
			});
		} else {
			// A reused view is still attached to the previous container, and Android refuses to
			// add a view that already has a parent.
			ViewGroup parent = (ViewGroup) rootView.getParent();
			parent.removeView(rootView);
		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// evvirex is created in onCreateView, which the framework runs before onResume.
		if (!InternetChecker.isOnline(getActivity())) {
			evvirex.showToast(getResources().getString(R.string.evvirexToastInternet));
		}
	}
}
