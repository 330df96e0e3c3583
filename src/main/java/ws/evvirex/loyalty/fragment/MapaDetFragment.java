/*
 * Detail panel for one store passed in the arguments under "store", showing its name, address,
 * distance and, when enabled, a logo. Tapping the panel opens the store's campaigns fragment on
 * top of the back stack, or the login screen when no user is logged in. The route button passes
 * the current GPS position and the store's coordinates to a maps URL. The image loader is set up
 * in onCreate, before onCreateView uses it for the logo.
 */
package ws.evvirex.loyalty.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.Locale;

import ws.evvirex.core.activity.LoginActivity;
import ws.evvirex.core.model.Store;
import ws.evvirex.core.utils.GPSTracker;
import ws.evvirex.core.utils.EvvirexCommons;
import ws.evvirex.core.utils.InternetChecker;
import ws.evvirex.loyalty.R;
import ws.evvirex.loyalty.activity.SplashActivity;

public class MapaDetFragment extends Fragment {
	
	protected ImageLoaderConfiguration imageLoaderConfig;
	protected DisplayImageOptions imageLoaderOptions;

	private View rootView;
	private TextView txtTitle, txtAddress, txtDetalhes, txtDistancia;
	private ImageView btRota, fragMapaDetLogo;
	private Store store;
	private GPSTracker gps;
	private EvvirexCommons evvirex;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//universal image loader config
		imageLoaderOptions = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300)).build();
		imageLoaderConfig = new ImageLoaderConfiguration.Builder(getActivity())
				.build();

		// ImageLoader is a process-wide singleton, so it is initialised once. The configuration
		// built here goes unused when the loader was already initialised.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(imageLoaderConfig);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_mapa_det, container, false);

		evvirex = new EvvirexCommons(getActivity());

		// The caller must put a Store under "store". Without it, the text setters below throw.
		store = (Store) getArguments().getSerializable("store");
		
		gps = new GPSTracker(getActivity());

		txtTitle = (TextView) rootView.findViewById(R.id.fragMapaDetTxtTitle);
		txtAddress = (TextView) rootView.findViewById(R.id.fragMapaDetTxtAddress);
		txtDetalhes = (TextView) rootView.findViewById(R.id.fragMapaDetTxtDetalhes);
		txtDistancia = (TextView) rootView.findViewById(R.id.fragMapaDetTxtDistancia);
		btRota = (ImageView) rootView.findViewById(R.id.fragMapaDetBtRota);
		fragMapaDetLogo = (ImageView) rootView.findViewById(R.id.fragMapaDetLogo);
		
		// OnClick Listener
		rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (!InternetChecker.isOnline(getActivity())) {
					evvirex.showToast(getActivity().getResources().getString(
							R.string.evvirexToastInternet));
					return;
				}

				if (!evvirex.checkLogged()) {
					getActivity().startActivity(
							new Intent().setClass(getActivity(),
									LoginActivity.class));
				} else {
					((SplashActivity) getActivity()).setShouldBackStack(true);

					Fragment f = new CampaignsFragmentJunte();
					Bundle b = new Bundle();
					// The store goes to the next fragment both as an id string and as the
					// serialized Store.
					b.putString("store_id", store.getId() + "");
					b.putSerializable("store", store);
					f.setArguments(b);

					FragmentTransaction transaction = getActivity()
							.getSupportFragmentManager().beginTransaction();
					transaction.setCustomAnimations(R.anim.anim_activity_enter_left,
							R.anim.anim_activity_exit_right,
							R.anim.anim_activity_enter_right,
							R.anim.anim_activity_exit_left);
					// add, rather than replace, keeps this panel under the new fragment, and
					// addToBackStack lets Back remove it again.
					transaction.add(R.id.fragment_container, f);
					transaction.addToBackStack("fragment_container");
					transaction.commit();
				}
			}
		});
		
		btRota.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentMaps = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse( String.format(Locale.US,
										"http://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f",
										gps.getLatitude(), gps.getLongitude(),
										store.getLatitude(), store.getLongitude())));
				getActivity().startActivity(intentMaps);
			}
		});
		
		evvirex.setBoldFont(txtTitle);
		
		txtTitle.setText(store.getName());
		txtAddress.setText(store.getFormattedAddress());
		txtDistancia.setText(store.getFormattedDistance());
		txtDetalhes.setVisibility(View.GONE);
		
		//Logo da Store
		if (Boolean.valueOf(getString(R.string.showStoreLogo))) {
			// The logo stays hidden until an image has loaded, so a missing URL or a failed
			// download shows no empty frame.
			fragMapaDetLogo.setVisibility(View.GONE);
			
			if (store.getLogoImageURL() != null && store.getLogoImageURL().length() > 0) {
				ImageLoader.getInstance().displayImage(store.getLogoImageURL(), fragMapaDetLogo, imageLoaderOptions, new ImageLoadingListener() {
					
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						
					}
					
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						
					}
					
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						fragMapaDetLogo.setVisibility(View.VISIBLE);
					}
					
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						
					}
				});
			}
		
		} else {
			fragMapaDetLogo.setVisibility(View.GONE);
		}
		
		return rootView;
	}
}
