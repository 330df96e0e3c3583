/*
 * Shows the stores returned by a loyalty server as a list or as map markers, with text search,
 * category filtering and ordering. onCreateView wires the widgets, onActivityCreated attaches a
 * child SupportMapFragment, and onResume starts the first load through refreshList.
 * refreshFromServer shows a progress dialog, fetches stores on a background thread, and in
 * onPostExecute either opens a single store's campaigns or fills storeList and filteredList, hands
 * the shown list to the adapter, orders it and redraws the markers. storeList holds the full set,
 * filteredList holds the current text, id or server result, and the adapter's list is what the
 * rows and markers show. Nearly every user-facing handler does nothing while SplashActivity
 * reports its menu as showing.
 */
package ws.evvirex.loyalty.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ws.evvirex.core.activity.FiltroActivity;
import ws.evvirex.core.model.Categoria;
import ws.evvirex.core.model.Store;
import ws.evvirex.core.model.StoreComparatorDistance;
import ws.evvirex.core.model.StoreComparatorName;
import ws.evvirex.core.service.PontuarService;
import ws.evvirex.core.utils.GPSTracker;
import ws.evvirex.core.utils.EvvirexCommons;
import ws.evvirex.core.utils.InternetChecker;
import ws.evvirex.core.utils.JsonUtils;
import ws.evvirex.loyalty.R;
import ws.evvirex.loyalty.activity.FilterCategoryActivity;
import ws.evvirex.loyalty.activity.SplashActivity;

public class PontuarFragment extends Fragment {
	/**
	 * Request code for FilterCategoryActivity; onActivityResult only reads categories back when
	 * this code comes with RESULT_OK.
	 */
	private static final int ACTIVITY_FILTER_CATEGORY = 1;

	/**
	 * Holds the campaigns fragment last pushed by a list row click.
	 */
	public Fragment mCurrentFragment;
	private GPSTracker gps;
	private View view;
	private ListView listView;
	private StoreListAdapter adapter;

	/**
	 * Full set from the last load without a campaign filter; text and id filters always search
	 * this list, and orderList sorts it in place.
	 */
	private ArrayList<Store> storeList;

	private ImageView btMapaPontuar;
	private TextView txtHeader;
	private View layoutHeader;
	private View mapView;
	private ImageButton btFilter;

	private GoogleMap gmap;
	private EvvirexCommons evvirex;

	/**
	 * Links each drawn marker to its store so the marker click listener knows which store was
	 * tapped; refreshMap clears and rebuilds it together with the map.
	 */
	private final Map<Marker, Store> map = new HashMap<Marker, Store>();

	private EditText textBuscar;

	private float y1 = -1;
	private float y2;

	/**
	 * Dip values turned into negative margins that slide the search bar up out of view. At density
	 * 2.0, -35 gives (int)(-70 + 0.5) = -69 pixels.
	 */
	private final static int OFFSET_LAYOUT_BUSCAR = -35;
	private final static int BOTTOM_MARGIN = -14;

	private boolean searchShowing;

	private LinearLayout layoutBuscar;
	private ImageView imgNoResult;
	private TextView txtNoResult;

	/**
	 * java.util.Timer cannot schedule again once cancelled, so each keystroke cancels this timer
	 * and builds a new one.
	 */
	private TimerTask task;
	private Timer timerAtual = new Timer();

	/**
	 * Built on the thread that creates the fragment, the main thread; timer callbacks post through
	 * it so filterList touches views on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Progress dialog of the latest refreshFromServer call; onPostExecute and the timeout both
	 * dismiss it only while it is still showing.
	 */
	private Dialog dialog;

	/**
	 * Keeps onResume from starting an automatic load more than once; refreshList and
	 * refreshListFromMenu also set it.
	 */
	private boolean init = false;
	/**
	 * Set when a marker detail fragment is pushed, so switching back to the list pops it off the
	 * back stack.
	 */
	private boolean shouldPopBack;
	/**
	 * Lets a second marker click pop the previous detail before adding a new one, so only one
	 * marker detail sits on the stack.
	 */
	private boolean isShowingMapDetail;

	/**
	 * Read from resources in onCreateView; when true gps stays null and every location comes from
	 * the fake coordinate resources.
	 */
	private boolean locationUseFake;

	/**
	 * Last single-store fragment opened by goToStoreDetails; setShouldUpdate forwards to it and
	 * does nothing while it is null.
	 */
	private CampaignsFragmentJunte fragmentSingleStore;

	/**
	 * One-shot filters: refreshList consumes the campaign array and onPostExecute consumes the
	 * store id list, each resetting its flag after use.
	 */
	private boolean isFirstTimeFilterCampaign;
	private boolean isFirstTimeFilterStore;
	private ArrayList<Integer> firstTimeFilterStores;
	private JSONArray firstTimeFilterCampaign;

	/**
	 * Null until FilterCategoryActivity returns a selection; once set, even to an empty list, text
	 * filtering routes through updateFilter.
	 */
	private ArrayList<Categoria> categoryFilter;

	/**
	 * True when the shown result came from a campaign array or a store id list; an empty or failed
	 * load then adds an extra toast.
	 */
	private boolean filteredByNotification;
	/**
	 * Null until the first load or filter; afterwards holds the text, id or latest server result
	 * that updateFilter narrows further.
	 */
	private ArrayList<Store> filteredList;

	public boolean isFirstTimeFilterCampaign() {
		return isFirstTimeFilterCampaign;
	}

	public void setFirstTimeFilterCampaign(boolean isFirstTimeFilterCampaign) {
		this.isFirstTimeFilterCampaign = isFirstTimeFilterCampaign;
	}

	public boolean isFirstTimeFilterStore() {
		return isFirstTimeFilterStore;
	}

	public void setFirstTimeFilterStore(boolean isFirstTimeFilterStore) {
		this.isFirstTimeFilterStore = isFirstTimeFilterStore;
	}

	public ArrayList<Integer> getFirstTimeFilterStores() {
		return firstTimeFilterStores;
	}

	public void setFirstTimeFilterStores(ArrayList<Integer> firstTimeFilterStores) {
		this.firstTimeFilterStores = firstTimeFilterStores;
	}

	public JSONArray getFirstTimeFilterCampaign() {
		return firstTimeFilterCampaign;
	}

	public void setFirstTimeFilterCampaign(JSONArray firstTimeFilterCampaign) {
		this.firstTimeFilterCampaign = firstTimeFilterCampaign;
	}

	public boolean isShowingMapDetail() {
		return isShowingMapDetail;
	}

	public void setShowingMapDetail(boolean isShowingMapDetail) {
		this.isShowingMapDetail = isShowingMapDetail;
	}

	public StoreListAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(StoreListAdapter adapter) {
		this.adapter = adapter;
	}

	public boolean isFilteredByNotification() {
		return filteredByNotification;
	}

	public void setFilteredByNotification(boolean filteredByNotification) {
		this.filteredByNotification = filteredByNotification;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Pan mode keeps the layout size fixed when the keyboard opens, so the list and search bar
		// are moved instead of resized.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		MapsInitializer.initialize(getActivity().getApplicationContext());
	}

	@Override
	public void onResume() {
		super.onResume();
		// The map fragment may not yet have a map when onActivityCreated runs, so the lookup is
		// retried on each resume until gmap is set.
		setUpMapIfNeeded();
		if (!InternetChecker.isOnline(getActivity())) {
			evvirex.showToast(getResources().getString(R.string.evvirexToastInternet));
		}

		// When the onlyJunte resource is true, onResume never starts a load on its own.
		boolean onlyJunte = Boolean.parseBoolean(getString(R.string.onlyJunte));
		if (!init && !onlyJunte) {
			init = true;
			refreshList();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d("Debug", "onPause: ");
		// Collapses the search bar so it is hidden when the fragment comes back.
		hideSearchField(false);
	}

	private void setUpMapIfNeeded() {
		MapsInitializer.initialize(getActivity().getApplicationContext());
		// gmap is fetched and configured only once; getMap can return null before the map is
		// ready, which leaves gmap null and lets a later call try again.
		if (gmap == null && supportMapFragment != null) {
			gmap = supportMapFragment.getMap();
			setupMap();
		}
	}

	private void hideSearchField(boolean animate) {
		if (searchShowing) {
			// Negative margins pull the bar above its slot, alpha 0 hides it, and disabling the
			// field stops it taking input while hidden.
			float alturaPixel = dipsToPixels(OFFSET_LAYOUT_BUSCAR);
			float bottomMargin = dipsToPixels(BOTTOM_MARGIN);
			ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) layoutBuscar.getLayoutParams();
			layoutParams.topMargin = (int) alturaPixel;
			layoutParams.bottomMargin = (int) bottomMargin;
			layoutBuscar.setLayoutParams(layoutParams);
			layoutBuscar.setAlpha(0);
			textBuscar.setEnabled(false);
			searchShowing = false;
			evvirex.hideKeyboards(textBuscar);
		}
	}

	private void showNoResultsImg(boolean show) {
		if (show) {
			imgNoResult.setVisibility(View.VISIBLE);
			txtNoResult.setVisibility(View.VISIBLE);
		} else {
			imgNoResult.setVisibility(View.GONE);
			txtNoResult.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes and cancelled results fall through to super only; a valid selection
		// replaces categoryFilter and is applied at once.
		if (requestCode == ACTIVITY_FILTER_CATEGORY) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					if (data.getExtras() != null) {
						categoryFilter = (ArrayList<Categoria>) data.getExtras().getSerializable("return.categories");
						updateFilter();
					}
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is kept across onCreateView calls, but storeList and the adapter are
		// rebuilt below, so the rows start empty until the next load.
		if (view == null) {
			view = inflater.inflate(R.layout.junte_fragment_pontuar, container, false);
		}

		evvirex = new EvvirexCommons(getActivity());

		searchShowing = false;

		layoutBuscar = (LinearLayout) view.findViewById(R.id.pontuarLayoutBuscar);
		// Stays hidden until a load with more than one store succeeds, and goToStoreDetails hides
		// it again.
		layoutBuscar.setVisibility(View.GONE);

		imgNoResult = (ImageView) view.findViewById(R.id.pontuarImgNoResults);
		txtNoResult = (TextView) view.findViewById(R.id.pontuarTxtNoResults);

		btMapaPontuar = (ImageView) view.findViewById(R.id.btMapaPontuar);
		txtHeader = (TextView) view.findViewById(R.id.textViewHeaderClubeComprar);
		layoutHeader = view.findViewById(R.id.relativeLayoutHeaderJuntePontuar);
		btFilter = (ImageButton) view.findViewById(R.id.pontuarLayoutBtFiltrar);
		
		if (Boolean.valueOf(getString(R.string.showFilter))) {
			btFilter.setVisibility(View.VISIBLE);
			btFilter.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent filterIntent = new Intent(getActivity(), FilterCategoryActivity.class);
					Bundle bundle = new Bundle();
					// Sends the current selection, possibly null, so the filter screen can start
					// from it; the answer arrives in onActivityResult.
					bundle.putSerializable("categories.selected", PontuarFragment.this.categoryFilter);
					filterIntent.putExtras(bundle);
					startActivityForResult(filterIntent, ACTIVITY_FILTER_CATEGORY);
				}
			});
		} else {
			btFilter.setVisibility(View.GONE);
		}

		showNoResultsImg(false);

		mapView = view.findViewById(R.id.pontuarMap);
		listView = (ListView) view.findViewById(R.id.pontuarList);
		mapView.setVisibility(View.GONE);

		locationUseFake = Boolean.parseBoolean(getActivity().getResources().getString(R.string.locationUseFake));
		if (locationUseFake) {
			gps = null;
		} else {
			gps = new GPSTracker(getActivity());
		}

		textBuscar = (EditText) layoutBuscar.findViewById(R.id.pontuarTextBuscar);

		storeList = new ArrayList<Store>();
		adapter = new StoreListAdapter(getActivity(), storeList);
		listView.setAdapter(adapter);
		btMapaPontuar.setSelected(false);

		textBuscar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the search key of the keyboard runs a filter, and only while the menu is
				// closed; other actions are left to the system.
				if (!((SplashActivity) getActivity()).isMenuShowing())
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						filterList(textBuscar.getText().toString());
						evvirex.hideKeyboards(textBuscar);
						handled = true;
					}
				return handled;
			}
		});

		// Tapping the no-results image clears the search text and reloads from the server.
		imgNoResult.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!((SplashActivity) getActivity()).isMenuShowing()) {
					textBuscar.setText("");
					refreshList();
				}
			}
		});

		btMapaPontuar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!((SplashActivity) getActivity()).isMenuShowing()) {
					// Selected means the map is showing. Going back to the list pops a pushed
					// marker detail and shows the no-results image when filteredList is null or
					// empty.
					if (btMapaPontuar.isSelected()) {
						btMapaPontuar.setSelected(!btMapaPontuar.isSelected());
						listView.setVisibility(View.VISIBLE);
						mapView.setVisibility(View.GONE);

						if (shouldPopBack) {
							getActivity().getSupportFragmentManager().popBackStack();
							shouldPopBack = false;
						}
						
						if (filteredList != null && filteredList.size() != 0) {
							showNoResultsImg(false);
						} else {
							showNoResultsImg(true);
						}

						if (!InternetChecker.isOnline(getActivity())) {
							evvirex.showToast(getActivity().getResources().getString(R.string.evvirexToastInternet));
						}
					} else {
						// Going to the map hides the search bar and the no-results image; the
						// markers already reflect the adapter's list.
						btMapaPontuar.setSelected(!btMapaPontuar.isSelected());
						hideSearchField(false);
						mapView.setVisibility(View.VISIBLE);
						showNoResultsImg(false);
						listView.setVisibility(View.GONE);

						if (!InternetChecker.isOnline(getActivity())) {
							evvirex.showToast(getActivity().getResources().getString(R.string.evvirexToastInternet));
						}
					}
				}
			}
		});

		textBuscar.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (!((SplashActivity) getActivity()).isMenuShowing()) {
					// Only non-empty text restarts the wait; deleting all text schedules nothing,
					// so the last filter stays applied.
					if (s.length() > 0) {
						try {
							// Restarting the timer on every keystroke means only text left
							// unchanged for 800 ms is filtered.
							timerAtual.cancel();
							timerAtual = new Timer();
						} catch (Exception e) {
							Log.d("timer", "no timer to cancel");
						}
						ativaTimer(s.toString());
					}
				}
			}
		});

		view.requestFocus();
		return view;
	}
	
	SupportMapFragment supportMapFragment;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		FragmentManager fm = getChildFragmentManager();
		// Reuses a map fragment already held by the child manager, otherwise creates and adds one;
		// setUpMapIfNeeded then tries to fetch its map.
		supportMapFragment = (SupportMapFragment) fm.findFragmentById(R.id.pontuarMap);
		if (supportMapFragment == null) {
			supportMapFragment = SupportMapFragment.newInstance();
			fm.beginTransaction().replace(R.id.pontuarMap, supportMapFragment).commit();
		}
		setUpMapIfNeeded();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.d("Debug", "onDestroyView: ");
		// Removes the child map fragment with the view; allowing state loss keeps the commit from
		// throwing if the activity state was already saved.
		if (supportMapFragment != null)
			getChildFragmentManager().beginTransaction().remove(supportMapFragment).commitAllowingStateLoss();
	}

	/**
	 * Schedules one filter 800 ms later and posts it to the main thread. A single character counts
	 * as no filter: typing "a" runs filterList("") and shows every store.
	 */
	private void ativaTimer(final String filter) {
		task = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						if (filter.length() <= 1) {
							filterList("");
						} else {
							filterList(filter);
						}
						Log.d("Debug", "Timer ativado: " + filter);
					}
				});
			}
		};
		timerAtual.schedule(task, 800);
	}
	
	/**
	 * Narrows the current text or id result (or the full list before the first load) to the
	 * selected categories. A null or empty selection passes the list through unchanged. A store in
	 * several selected categories is added once. Matching relies on Categoria equality.
	 */
	public void updateFilter() {
		if (!((SplashActivity) getActivity()).isMenuShowing()) {
			ArrayList<Store> storeFiltered = new ArrayList<Store>();
			ArrayList<Store> toFilter;
			// Category filtering works on top of the current text or id result when there is one,
			// otherwise on the full list.
			if (filteredList != null) {
				toFilter = filteredList;
			} else {
				toFilter = storeList;
			}

			if (categoryFilter != null && categoryFilter.size() > 0) {
				for (Categoria cat : categoryFilter) {
					for (Store s : toFilter) {
						if (s.getCategorias().contains(cat) && !storeFiltered.contains(s)) {
							storeFiltered.add(s);
						}
					}
				}
			} else {
				// With no selection the same list object goes to the adapter, so later changes to
				// filteredList also change what is shown.
				storeFiltered = toFilter;
			}

			adapter.setStoreList(storeFiltered);
			// Markers are rebuilt from the adapter's list, so the map shows exactly the filtered
			// stores.
			refreshMap();

			if (storeFiltered.size() == 0) {
				showNoResultsImg(true);
			} else {
				showNoResultsImg(false);
			}
		}
	}

	private void filterList(String filter) {
		if (!((SplashActivity) getActivity()).isMenuShowing()) {
			filteredList = new ArrayList<Store>();
			// Lowercasing with a fixed locale keeps matching the same on every device. An empty
			// filter matches every store because any string contains "", and a null address falls
			// back to "" so only the name can match.
			String filterLow = filter.toLowerCase(Locale.US);
			for (Store s : storeList) {
				String nameLow = s.getName().toLowerCase(Locale.US);
				String address = s.getFormattedAddress();
				String addressLow = address != null ? address.toLowerCase(Locale.US) : "";
				if (nameLow.contains(filterLow) || addressLow.contains(filterLow)) {
					filteredList.add(s);
				}
			}
			// When a category selection exists, updateFilter reads the new filteredList and
			// narrows it, and it also updates the adapter, map and no-results image.
			if (categoryFilter != null) {
				updateFilter();
			} else {
				adapter.setStoreList(filteredList);
				refreshMap();

				if (filteredList.size() == 0) {
					showNoResultsImg(true);
				} else {
					showNoResultsImg(false);
				}
			}
		}
	}

	/**
	 * Filters on the server by campaign; the task runs with a non-null array, so its result is
	 * shown without replacing storeList.
	 */
	public void filterList(JSONArray campaigns) {
		if (getActivity() != null) {
			if (!((SplashActivity) getActivity()).isMenuShowing()) {
				filteredByNotification = true;
				refreshFromServer(campaigns).execute();
			}
		}
	}

	/**
	 * Keeps the stores of storeList whose id appears in the given list; a store already added is
	 * skipped, based on Store equality.
	 */
	public void filterList(ArrayList<Integer> stores) {
		if (!((SplashActivity) getActivity()).isMenuShowing()) {
			filteredByNotification = true;
			filteredList = new ArrayList<Store>();
			for (Store s : storeList) {
				// getId is compared against the Integer list through boxing, so the list must hold
				// the same numeric ids.
				if (stores.contains(s.getId()) && !filteredList.contains(s)) {
					filteredList.add(s);
				}
			}
			adapter.setStoreList(filteredList);
			refreshMap();

			if (filteredList.size() == 0) {
				showNoResultsImg(true);
			} else {
				showNoResultsImg(false);
			}
		}
	}

	/**
	 * Adds 0.5 and truncates toward zero: 10 dips at density 1.5 gives (int)15.5 = 15, and -35 at
	 * 1.5 gives (int)-52.0 = -52.
	 */
	private int dipsToPixels(int dips) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (dips * scale + 0.5f);
	}

	/**
	 * Codes: 1 sorts by distance, 3 by name. 2 and any other value leave the order untouched.
	 * storeList and the list shown are sorted in place and a new adapter over the list shown
	 * replaces the field.
	 */
	public void orderList(int orderCode) {
		if (!((SplashActivity) getActivity()).isMenuShowing()) {
			switch (orderCode) {
			case 1:
				Collections.sort(storeList, new StoreComparatorDistance());
				// Before any filtering the adapter's list is storeList itself, so both sorts then
				// run on the same object.
				Collections.sort(adapter.getStoreList(), new StoreComparatorDistance());
				// The new adapter keeps the sorted list but starts with an empty views cache, and
				// it replaces the field other methods use.
				adapter = new StoreListAdapter(getActivity(), adapter.getStoreList());
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				Log.d("filter", "proximidade");
				break;
			case 3:
				Collections.sort(storeList, new StoreComparatorName());
				Collections.sort(adapter.getStoreList(), new StoreComparatorName());
				adapter = new StoreListAdapter(getActivity(), adapter.getStoreList());
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				Log.d("filter", "ordem alfabetica");
				break;
			case 2:
				Log.d("filter", "numero promos");
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Clearing the text fires onTextChanged with length 0, which schedules no filter, so the
	 * reload is not overwritten by a pending search.
	 */
	public void refreshList() {
		if (!((SplashActivity) getActivity()).isMenuShowing()) {
			filteredByNotification = false;
			if (InternetChecker.isOnline(getActivity())) {
				textBuscar.setText("");
				// A pending first-time campaign filter is used for this one load and then dropped;
				// later loads fetch all stores.
				if (isFirstTimeFilterCampaign) {
					refreshFromServer(firstTimeFilterCampaign).execute();
					isFirstTimeFilterCampaign = false;
				} else {
					refreshFromServer(null).execute();
				}
				init = true;
			} else {
				evvirex.showToast(getActivity().getResources().getString(R.string.evvirexToastInternet));
			}
		}
	}

	/**
	 * Same steps as refreshList without the menu check, so the reload also runs while the menu is
	 * open.
	 */
	public void refreshListFromMenu() {
		filteredByNotification = false;
		if (InternetChecker.isOnline(getActivity())) {
			textBuscar.setText("");
			if (isFirstTimeFilterCampaign) {
				refreshFromServer(firstTimeFilterCampaign).execute();
				isFirstTimeFilterCampaign = false;
			} else {
				refreshFromServer(null).execute();
			}
			init = true;
		} else {
			evvirex.showToast(getActivity().getResources().getString(R.string.evvirexToastInternet));
		}
	}

	/**
	 * Reloads all stores without the pending first-time campaign filter and without touching init.
	 */
	public void refreshListBackground() {

		if (InternetChecker.isOnline(getActivity())
				&& !((SplashActivity) getActivity()).isMenuShowing()) {
			textBuscar.setText("");
			filteredByNotification = false;
			refreshFromServer(null).execute();
		}

	}

	/**
	 * After time milliseconds, if the dialog is still up, it shows a timeout toast, dismisses the
	 * dialog and shows the no-results image. The Handler is bound to the caller's thread, so this
	 * must be called on a thread with a Looper.
	 */
	public void timerDelayRemoveDialog(long time, final Dialog d) {
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				if (d != null && d.isShowing()) {
					evvirex.showToast("Tempo de espera excedido. Tente novamente mais tarde!");
					d.dismiss();
					showNoResultsImg(true);
				}
			}
		}, time);
	}

	/**
	 * Shows the dialog and starts the 20000 ms timeout right away, so it must run on the main
	 * thread. The caller runs the returned task with execute.
	 */
	private AsyncTask<Void, Void, ArrayList<Store>> refreshFromServer(final JSONArray campaigns) {
		dialog = evvirex.getDialog(0);
		timerDelayRemoveDialog(20000, dialog);
		dialog.show();

		return new AsyncTask<Void, Void, ArrayList<Store>>() {
			@Override
			protected ArrayList<Store> doInBackground(Void... params) {
				ArrayList<Store> list = null;
				// A negative singleStoreId resource means multi-store mode. Otherwise no request
				// is made and one Store carrying only the id is returned, which onPostExecute
				// opens directly.
				int singleStoreId = Integer.parseInt(getResources().getString(R.string.singleStoreId));

				if (singleStoreId < 0) {
					final String token = evvirex.getProperty("token");

					double longitude;
					double latitude;
					if (locationUseFake) {
						longitude = Double.parseDouble(getActivity().getResources().getString(R.string.locationFakeLong));
						latitude = Double.parseDouble(getActivity().getResources().getString(R.string.locationFakeLat));
					} else {
						longitude = gps.getLongitude();
						latitude = gps.getLatitude();
					}

					JSONObject ret;
					// A campaign array selects the service overload that asks only for the stores
					// of those campaigns.
					if (campaigns != null) {
						ret = PontuarService.stores(token, latitude, longitude, campaigns);
					} else {
						ret = PontuarService.stores(token, latitude, longitude);
					}
					// Null means failure and empty means no stores. The stores value may be an
					// array, giving one Store per item, or a single object, giving a list of one.
					list = new ArrayList<Store>();
					if (ret != null) {
						final JSONObject result = JsonUtils.getJsonObjForName(ret, "result", null);
						if (result != null) {
							final int status = JsonUtils.getIntForName(result, "status", 999);
							if (status == 1) {
								final String storesStr = JsonUtils.getStringForName(result, "stores", null);
								// When that lookup gives null the call counts as a success with no
								// stores, not as a failure.
								if (storesStr == null) {
									return list;
								}
								final JSONArray storesArr = JsonUtils.getJsonArrForName(result, "stores", null);
								if (storesArr != null) {
									for (int i = 0; i < storesArr.length(); i++) {
										try {
											final JSONObject obj = storesArr.getJSONObject(i);
											final Store atual = new Store(obj);
											list.add(atual);
										} catch (final JSONException e) {
											Log.e("pontuar", "erro processando item " + i + " do retorno.");
										}
									}
									return list;
								} else {
									final JSONObject obj = JsonUtils.getJsonObjForName(result, "stores", null);
									if (obj != null) {
										final Store atual = new Store(obj);
										list.add(atual);
										return list;
									}
								}
							}
						}
					}
					// Reached when the response or its result object is missing, the status is not
					// 1, or stores is neither an array nor an object.
					list = null;
				} else {
					final Store s = new Store(null);
					s.setId(singleStoreId);
					list = new ArrayList<Store>();
					list.add(s);
				}

				return list;
			}
			
			@Override
			protected void onPostExecute(ArrayList<Store> ret) {
				super.onPostExecute(ret);

				// The screen was left while the stores loaded.
				if (getActivity() == null) {
					return;
				}

				// Three outcomes: failure toast, a direct jump to the only store, or filling the
				// list.
				if (ret == null) {
					evvirex.showToast(getActivity().getResources().getString(R.string.evvirexToastProblemas));
				} else if (ret.size() == 1) {
					// Exactly one store opens its campaigns at once, with the campaign filter
					// passed along, whether it came from the server or from singleStoreId.
					goToStoreDetails(ret.get(0).getId(), ret.get(0), campaigns);
					((SplashActivity) getActivity()).setShouldBackStack(true);
					((SplashActivity) getActivity()).setSingleStore(true);
					showNoResultsImg(false);
				} else {
					txtHeader.setVisibility(View.VISIBLE);
					layoutHeader.setVisibility(View.VISIBLE);
					layoutBuscar.setVisibility(View.VISIBLE);
					// A campaign-filtered result is shown but does not replace storeList, so a
					// later text search still covers every store.
					if (campaigns == null) {
						storeList.clear();
						storeList.addAll(ret);
					}
					if (filteredList == null) {
						filteredList = new ArrayList<Store>();
					}
					filteredList.clear();
					// The one-shot store id filter runs over storeList, not over ret, and does the
					// adapter, map and no-results updates itself.
					if (isFirstTimeFilterStore) {
						isFirstTimeFilterStore = false;
						filterList(firstTimeFilterStores);
					} else {
						filteredList.addAll(ret);
						// Clears the adapter's views cache before it is handed the new list.
						adapter.getViews().clear();
						adapter.setStoreList(filteredList);

						if (ret.size() == 0) {
							showNoResultsImg(true);
						} else {
							showNoResultsImg(false);
						}
						// orderList re-sorts storeList and filteredList, and the list keeps
						// showing filteredList.
						orderList(FiltroActivity.getLastFilter());
						refreshMap();
					}
				}

				// Dismissing here keeps the 20 s timeout from firing its toast later, since it
				// checks isShowing first.
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}

				// A failed or empty result gets this extra toast only when the load came from a
				// campaign or store id filter.
				if (ret == null || ret.size() == 0) {
					if (filteredByNotification) {
						evvirex.showToast("Ops! Essa promoção não está mais disponível.");
					}
				}

			}
		};
	}

	/**
	 * Centres the camera at zoom 12 on the fake or GPS location and sets up marker clicks and map
	 * controls; it does nothing while gmap is null.
	 */
	private void setupMap() {
		if (gmap != null) {
			final double longitude;
			final double latitude;

			if (locationUseFake) {
				longitude = Double.parseDouble(getActivity().getResources().getString(R.string.locationFakeLong));
				latitude = Double.parseDouble(getActivity().getResources().getString(R.string.locationFakeLat));
			} else {
				longitude = gps.getLongitude();
				latitude = gps.getLatitude();
			}

			final CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(latitude, longitude))
					.zoom(12).build();
			gmap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

			gmap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

				@Override
				public boolean onMarkerClick(Marker marker) {
					// Pops the detail of the previous marker so only one marker detail is on the
					// stack.
					if (isShowingMapDetail) {
						getActivity().getSupportFragmentManager().popBackStack();
						isShowingMapDetail = false;
					}
					final Store atual = map.get(marker);
					final Fragment detail = new MapaDetFragment();
					final Bundle args = new Bundle();
					args.putSerializable("store", atual);
					detail.setArguments(args);

					final FragmentTransaction transaction = getActivity().getSupportFragmentManager()
							.beginTransaction();
					transaction.setCustomAnimations(R.anim.anim_activity_enter_down, R.anim.anim_activity_stay_down,
							R.anim.anim_activity_stay_down, R.anim.anim_activity_exit_down);
					transaction.add(R.id.fragment_container, detail);
					transaction.addToBackStack("fragment_container");
					shouldPopBack = true;
					transaction.commit();
					isShowingMapDetail = true;
					// Returning false lets the map still run its default marker handling, moving
					// the camera and opening the info window.
					return false;
				}
			});

			// A null adapter makes the map use its default info window, which shows the marker
			// title.
			gmap.setInfoWindowAdapter(null);
			gmap.getUiSettings().setZoomControlsEnabled(true);
			gmap.getUiSettings().setZoomGesturesEnabled(true);
			gmap.getUiSettings().setCompassEnabled(true);
			gmap.getUiSettings().setRotateGesturesEnabled(false);
			gmap.setMyLocationEnabled(true);
			gmap.getUiSettings().setMyLocationButtonEnabled(true);
		}
	}

	private void refreshMap() {
		if (gmap != null) {
			// The marker map and the drawn markers are cleared together so every marker on the map
			// has its store entry.
			map.clear();
			gmap.clear();
			for (Store s : adapter.getStoreList()) {
				final double lati = s.getLatitude();
				final double longi = s.getLongitude();
				final String title = s.getName();

				final MarkerOptions marker = new MarkerOptions().position(new LatLng(lati, longi)).title(title);
				marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_n));
				// Centres the pin image and its info window on the store's coordinates.
				marker.infoWindowAnchor(0.5F, 0.4F);
				marker.anchor(0.5F, 0.5F);

				final Marker mk = gmap.addMarker(marker);
				map.put(mk, s);
			}
		}
	}

	public void setShouldUpdate(boolean shouldUpdate) {
		if (fragmentSingleStore != null) {
			fragmentSingleStore.setShouldRefresh(shouldUpdate);
		}
	}

	/**
	 * Hides the search bar and pushes CampaignsFragmentJunte with the store id as a string, the
	 * Store and the campaign filter. Allowing state loss lets it commit from onPostExecute after
	 * the activity saved its state.
	 */
	private void goToStoreDetails(final int storeId, final Store store, JSONArray campaigns) {
		if (getActivity() != null) {
			((SplashActivity) getActivity()).setShouldBackStack(true);
			layoutBuscar.setVisibility(View.GONE);
			fragmentSingleStore = new CampaignsFragmentJunte();
			fragmentSingleStore.setCampaignFilter(campaigns);
			Bundle args = new Bundle();
			args.putString("store_id", "" + storeId);
			args.putSerializable("store", store);
			fragmentSingleStore.setArguments(args);

			FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
			transaction.setCustomAnimations(R.anim.anim_activity_enter_left, R.anim.anim_activity_exit_right,
					R.anim.anim_activity_enter_right, R.anim.anim_activity_exit_left);
			transaction.add(R.id.fragment_container, fragmentSingleStore);
			transaction.addToBackStack("fragment_container");
			transaction.commitAllowingStateLoss();
		}
	}

	/**
	 * Adapter over a store list held by reference, not copied; setStoreList swaps the reference
	 * and redraws. Rows reuse a ViewHolder kept in the view tag, and the constructor sets up the
	 * shared ImageLoader.
	 */
	public class StoreListAdapter extends BaseAdapter {

		private SparseArray<View> views = new SparseArray<View>();
		private LayoutInflater inflater;
		private ArrayList<Store> storeList;
		private FragmentActivity activity;
		private EvvirexCommons evvirex;

		class ViewHolder {
			LinearLayout row;
			TextView lbTitle;
			TextView lbAddress;
			TextView lbDistancia;
			ImageView pontuarRowTxtLogo;
		}

		protected DisplayImageOptions imageLoaderOptions;
		protected ImageLoaderConfiguration imageLoaderConfig;

		public StoreListAdapter(FragmentActivity activity, ArrayList<Store> storeList) {
			super();
			this.activity = activity;
			this.storeList = storeList;
			inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			evvirex = new EvvirexCommons(this.activity);
			// Resetting before load keeps a recycled row from showing the previous store's logo;
			// images are disk cached, decoded as RGB_565 and faded in over 300 ms.
			imageLoaderOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheOnDisk(true)
					.imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
					.displayer(new FadeInBitmapDisplayer(300)).build();
			imageLoaderConfig = new ImageLoaderConfiguration.Builder(activity).build();
			// The ImageLoader singleton is set up only once; adapters created later reuse the
			// first configuration.
			if (!ImageLoader.getInstance().isInited()) {
				ImageLoader.getInstance().init(imageLoaderConfig);
			}
		}

		public SparseArray<View> getViews() {
			return views;
		}

		public void setViews(SparseArray<View> views) {
			this.views = views;
		}

		public ArrayList<Store> getStoreList() {
			return storeList;
		}

		public void setStoreList(ArrayList<Store> storeList) {
			this.storeList = storeList;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return storeList.size();
		}

		@Override
		public Object getItem(int position) {
			return storeList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			final ViewHolder holder;
			
			// Inflates and looks up the row widgets only for a new view; a recycled view brings
			// its holder back through the tag.
			if (vi == null) {
				vi = inflater.inflate(R.layout.junte_row_pontuar, null);
				holder = new ViewHolder();
				holder.row = (LinearLayout) vi.findViewById(R.id.PontuarRowLayout);
				holder.lbTitle = (TextView) vi.findViewById(R.id.PontuarRowTxtTitle);
				holder.lbAddress = (TextView) vi.findViewById(R.id.pontuarRowTxtAddress);
				holder.lbDistancia = (TextView) vi.findViewById(R.id.PontuarRowTxtDistancia);
				holder.pontuarRowTxtLogo = (ImageView) vi.findViewById(R.id.PontuarRowTxtLogo);
				vi.setTag(holder);
			} else {
				holder = (ViewHolder) vi.getTag();
			}
			
			evvirex.setDefaultFont(holder.lbAddress, holder.lbDistancia);
			evvirex.setBoldFont(holder.lbTitle);

			final Store atual = (Store) getItem(position);
			holder.lbTitle.setText(atual.getName());
			holder.lbAddress.setText(atual.getFormattedAddress());
			holder.lbDistancia.setText(atual.getFormattedDistance());
			evvirex.checkLogged();

			if (atual.getUserTotalPurchases() > 0) {
				
			}

			// The listener is set again on every bind so it captures the store now shown in the
			// row.
			holder.row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					if (!InternetChecker.isOnline(activity)) {
						evvirex.showToast(activity.getResources().getString(R.string.evvirexToastInternet));
					} else {
						((SplashActivity) getActivity()).setShouldBackStack(true);
						mCurrentFragment = new CampaignsFragmentJunte();
						Bundle args = new Bundle();
						args.putString("store_id", "" + atual.getId());
						args.putSerializable("store", atual);
						mCurrentFragment.setArguments(args);

						FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
						transaction.setCustomAnimations(R.anim.anim_activity_enter_left,
								R.anim.anim_activity_exit_right, R.anim.anim_activity_enter_right, R.anim.anim_activity_exit_left);
						transaction.hide(PontuarFragment.this);
						transaction.add(R.id.fragment_container, mCurrentFragment);
						transaction.addToBackStack("fragment_container");
						transaction.commit();
					}
				}
			});

			if (Boolean.valueOf(getString(R.string.showStoreLogo))) {
				holder.pontuarRowTxtLogo.setVisibility(View.VISIBLE);
				// The placeholder stays when the logo URL is null or empty, or until the download
				// completes.
				holder.pontuarRowTxtLogo.setImageResource(R.drawable.placeholder_logoservicos);
				if (atual.getLogoImageURL() != null && atual.getLogoImageURL().length() > 0) {
					ImageLoader.getInstance().displayImage(atual.getLogoImageURL(), holder.pontuarRowTxtLogo,
							imageLoaderOptions, new ImageLoadingListener() {
								
								@Override
								public void onLoadingStarted(String imageUri, View view) {
									
								}
								
								@Override
								public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
									
								}
								
								@Override
								public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
									holder.pontuarRowTxtLogo.setVisibility(View.VISIBLE);
								}
								
								@Override
								public void onLoadingCancelled(String imageUri, View view) {
									
								}
							});
				}
			} else {
				holder.pontuarRowTxtLogo.setVisibility(View.GONE);
			}

			return vi;
		}
	}

	/**
	 * Info window adapter that fills one row view, inflated once, for every marker, using the
	 * store looked up in the shared marker map. getInfoWindow returns null so the map draws its
	 * default frame around getInfoContents.
	 */
	public class StoreMapAdapter implements GoogleMap.InfoWindowAdapter {
		private Activity activity;
		private LayoutInflater inflater;
		private final View view;
		private EvvirexCommons evvirex;

		Map<Marker, Store> map;

		public StoreMapAdapter(Activity activity, Map<Marker, Store> map) {
			super();
			this.activity = activity;
			this.map = map;
			inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			evvirex = new EvvirexCommons(this.activity);
			view = inflater.inflate(R.layout.junte_row_pontuar, null);
		}

		@Override
		public View getInfoContents(Marker marker) {
			final LinearLayout row = (LinearLayout) view.findViewById(R.id.PontuarRowLayout);

			final TextView lbTitle = (TextView) view.findViewById(R.id.PontuarRowTxtTitle);
			final TextView lbAddress = (TextView) view.findViewById(R.id.pontuarRowTxtAddress);
			final TextView lbDistancia = (TextView) view.findViewById(R.id.PontuarRowTxtDistancia);

			row.setBackgroundResource(R.drawable.rounded_corner_map_popover);

			evvirex.setDefaultFont(lbTitle, lbAddress, lbDistancia);

			final Store atual = map.get(marker);
			lbTitle.setText(atual.getName());
			lbAddress.setText(atual.getFormattedAddress());
			lbDistancia.setText(atual.getFormattedDistance());

			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!InternetChecker.isOnline(getActivity())) {
						evvirex.showToast(getActivity().getResources().getString(R.string.evvirexToastInternet));
					} else {
						// Opens the store with no campaign filter, the same way the single-store
						// load does.
						goToStoreDetails(atual.getId(), atual, null);
					}
				}
			});

			return view;
		}

		@Override
		public View getInfoWindow(Marker arg0) {
			return null;
		}
	}
}
