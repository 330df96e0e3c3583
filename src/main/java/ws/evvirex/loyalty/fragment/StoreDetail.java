/*
 * Shows one store in a fragment. newInstance stores the Store in the arguments, and onCreateView
 * reads it back, returning the bare layout when there is none. The detail text joins the non-empty
 * description, phone and website, and is hidden when all three are empty. The route button opens a
 * maps directions URL from the tracker's position to the store. The logo stays hidden unless it
 * loads.
 */
package ws.evvirex.loyalty.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Locale;

import ws.evvirex.core.model.Store;
import ws.evvirex.core.utils.EvvirexCommons;
import ws.evvirex.core.utils.GPSTracker;
import ws.evvirex.loyalty.R;

/**
 * Information about one store, shown over its campaigns: name, address, distance, description,
 * phone and site, logo and a route button. The Store comes in the arguments under "store".
 */
public class StoreDetail extends Fragment {

	/**
	 * Set in onCreateView and read again by the route button's click listener.
	 */
	private Store store;

	public static StoreDetail newInstance(Store store) {
		StoreDetail f = new StoreDetail();
		Bundle b = new Bundle();
		b.putSerializable("store", store);
		f.setArguments(b);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_mapa_det, container, false);
		// Keeps taps from reaching the campaigns hidden underneath.
		rootView.setClickable(true);

		// Reads back the Store that newInstance put in the arguments.
		store = (Store) getArguments().getSerializable("store");
		if (store == null)
			return rootView;

		EvvirexCommons evvirex = new EvvirexCommons(getActivity());
		// Final so that the route listener reads the tracker's latitude and longitude at the
		// moment of the click.
		final GPSTracker gps = new GPSTracker(getActivity());

		TextView txtTitle = (TextView) rootView.findViewById(R.id.fragMapaDetTxtTitle);
		TextView txtAddress = (TextView) rootView.findViewById(R.id.fragMapaDetTxtAddress);
		TextView txtDetalhes = (TextView) rootView.findViewById(R.id.fragMapaDetTxtDetalhes);
		TextView txtDistancia = (TextView) rootView.findViewById(R.id.fragMapaDetTxtDistancia);
		ImageView btRota = (ImageView) rootView.findViewById(R.id.fragMapaDetBtRota);
		final ImageView logo = (ImageView) rootView.findViewById(R.id.fragMapaDetLogo);

		evvirex.setBoldFont(txtTitle);
		txtTitle.setText(store.getName());
		txtAddress.setText(store.getFormattedAddress());
		txtDistancia.setText(store.getFormattedDistance());

		StringBuilder detalhes = new StringBuilder();
		// A separator goes only between present items: with no description, phone "123" and
		// website "site", the text is "123\nsite".
		for (String s : new String[] { store.getDescription(), store.getPhone(), store.getWebsite() }) {
			if (s != null && s.length() > 0)
				detalhes.append(detalhes.length() > 0 ? "\n" : "").append(s);
		}
		txtDetalhes.setText(detalhes);
		txtDetalhes.setVisibility(detalhes.length() > 0 ? View.VISIBLE : View.GONE);

		btRota.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Locale.US keeps a decimal point in each %f, so the coordinates can't pick up a
				// comma from a locale that uses one. Each %f prints six decimals.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.US,
						"http://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f",
						gps.getLatitude(), gps.getLongitude(),
						store.getLatitude(), store.getLongitude()))));
			}
		});

		// The logo shows once it has loaded, as in MapaDetFragment.
		logo.setVisibility(View.GONE);
		// Boolean.valueOf yields true only for the text "true", in any case, so any other value of
		// the resource keeps the logo off.
		if (Boolean.valueOf(getString(R.string.showStoreLogo))
				&& store.getLogoImageURL() != null && store.getLogoImageURL().length() > 0) {
			// displayImage needs an initialised shared loader, so a default configuration is
			// applied only if nothing has initialised it yet.
			if (!ImageLoader.getInstance().isInited())
				ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(getActivity()).build());
			// Images are cached on disk and scaled exactly, and RGB_565 stores two bytes per pixel
			// with no alpha.
			DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisk(true)
					.imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).build();
			ImageLoader.getInstance().displayImage(store.getLogoImageURL(), logo, options,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							// Runs only when loading succeeds, so a failed or cancelled load
							// leaves the logo gone.
							logo.setVisibility(View.VISIBLE);
						}
					});
		}
		return rootView;
	}
}
