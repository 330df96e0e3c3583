/*
 * Shows a list and a map of stores fetched from a server for the device position, with a delayed
 * text filter over the results. onCreate inflates both the list and the map into one content
 * layout, decides whether single-store mode applies, wires the listeners, and then calls
 * refreshList, whose AsyncTask sends a token and coordinates, parses the JSON reply into Store
 * objects and, on the UI thread, replaces storeList and filteredList. storeList holds everything
 * loaded and filteredList the subset matching the search text. refreshMap draws one marker per
 * entry of filteredList and records each Marker-to-Store pair in the shared map, which the info
 * window adapter reads to fill its popup. In multi-store mode a vertical drag on the list slides
 * the search bar in or out, and each keystroke restarts an 800 ms timer before filtering.
 */
package ws.evvirex.loyalty.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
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
import ws.evvirex.core.model.Store;
import ws.evvirex.core.model.StoreComparatorDistance;
import ws.evvirex.core.model.StoreComparatorName;
import ws.evvirex.core.service.PontuarService;
import ws.evvirex.core.utils.GPSTracker;
import ws.evvirex.core.utils.EvvirexCommons;
import ws.evvirex.core.utils.InternetChecker;
import ws.evvirex.core.utils.JsonUtils;
import ws.evvirex.loyalty.R;

public class LojasActivity extends FragmentActivity {

	public static final int REQUEST_LOJAS = 34842;

	/**
	 * Compile-time switch; the touch listener's Log.d calls run only when it is true.
	 */
	private final static boolean DEBUG = false;

	/**
	 * Taken from the intent extra, but forced to false when the singleStoreId string resource
	 * parses to 0. When true, only the map is shown, the list and toggle buttons are hidden,
	 * search is disabled and none of the list or search listeners are attached.
	 */
	private boolean isSingleStore;

	private LinearLayout layoutConteudo;
	private LinearLayout layoutBuscar;
	private ListView listView;
	private View mapView;

	private ImageButton btList;
	private ImageButton btMap;

	private ImageView imgNoResult;
	private TextView txtNoResult;

	private ImageView btnMenuLojas;

	private EditText textBuscar;

	private GoogleMap gmap;
	/**
	 * Marker-to-Store lookup, cleared and refilled by refreshMap. The same instance is handed to
	 * LojasMapAdapter in setupMap, so the info window always reads the current markers.
	 */
	private final Map<Marker, Store> map = new HashMap<Marker, Store>();

	/**
	 * Every store from the last successful fetch; sorted in place by orderList.
	 */
	private ArrayList<Store> storeList;
	private ArrayList<Store> filteredList;
	/**
	 * Replaced by a new instance on each filter, sort and refresh, bound to either storeList or
	 * filteredList.
	 */
	private LojasListAdapter adapter;

	public LojasListAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(LojasListAdapter adapter) {
		this.adapter = adapter;
	}

	/**
	 * True while the search bar is slid into view; set by the show and hide animations and cleared
	 * by hideSearchField.
	 */
	private boolean searchShowing;
	/**
	 * When true, coordinates come from the locationFakeLat and locationFakeLong string resources
	 * and gps stays null.
	 */
	private boolean locationUseFake;
	/**
	 * touchStartY == -1 means no gesture start is recorded yet. The first touch event of a gesture
	 * sets it, and ACTION_UP resets it to -1.
	 */
	private float touchStartY = -1, touchEndY;

	private GPSTracker gps;

	private EvvirexCommons evvirex;
	private boolean initOk;

	private TimerTask task;
	/**
	 * Replaced after each cancel, because a cancelled java.util.Timer rejects any further schedule
	 * call.
	 */
	private Timer timerAtual = new Timer();
	/**
	 * Created with the activity, so posted Runnables run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private Dialog dialog;

	/**
	 * Height of the search bar in dp; the hidden position is a top margin of minus this value in
	 * pixels.
	 */
	private static final int OFFSET_LAYOUT_BUSCAR = 57;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lojas);

		evvirex = new EvvirexCommons(this);

		searchShowing = false;

		Bundle b = getIntent().getExtras();
		if (b != null) {
			isSingleStore = b.getBoolean("isSingleStore");
			// Read only when the intent has extras; Integer.parseInt throws NumberFormatException
			// if the resource is not a plain integer.
			int singleStoreId = Integer.parseInt(getResources().getString(
					R.string.singleStoreId));
			if (singleStoreId == 0) {
				isSingleStore = false; // se o id da loja estiver vazio ignora
										// =D.
			}
		}

		layoutConteudo = (LinearLayout) findViewById(R.id.lojasLayoutConteudo);
		layoutBuscar = (LinearLayout) findViewById(R.id.lojasLayoutBuscar);

		btList = (ImageButton) findViewById(R.id.lojasBtLista);
		btMap = (ImageButton) findViewById(R.id.lojasBtMapa);

		imgNoResult = (ImageView) findViewById(R.id.lojasImgNoResults);

		txtNoResult = (TextView) findViewById(R.id.lojasTxtNoResults);

		btnMenuLojas = (ImageView) findViewById(R.id.btnMenuLojas);

		showNoResultsImg(false);

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Both layouts go into the same parent; the list and map toggles only switch their
		// visibility.
		getLayoutInflater().inflate(R.layout.lojas_lista, layoutConteudo);
		getLayoutInflater().inflate(R.layout.lojas_mapa, layoutConteudo);

		mapView = layoutConteudo.findViewById(R.id.lojasMap);
		listView = (ListView) layoutConteudo.findViewById(R.id.lojasList);

		// The map is set up and its markers drawn only when initialization returned SUCCESS.
		// Otherwise setupMap and refreshMap do nothing.
		initOk = (MapsInitializer.initialize(this) == ConnectionResult.SUCCESS) ? true : false;
		// Looks up the map fragment by the same id that mapView was found with.
		gmap = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.lojasMap)).getMap();

		locationUseFake = Boolean.parseBoolean(getResources().getString(
				R.string.locationUseFake));

		if (locationUseFake) {
			gps = null;
		} else {
			gps = new GPSTracker(this);
		}

		textBuscar = (EditText) layoutBuscar.findViewById(R.id.lojasTextBuscar);

		// Must run after initOk, locationUseFake and gps are set, because it reads all three to
		// place the camera.
		setupMap();

		storeList = new ArrayList<Store>();
		filteredList = new ArrayList<Store>();

		// Starts bound to the still empty storeList; the fetch fills it later.
		adapter = new LojasListAdapter(this, storeList);
		listView.setAdapter(adapter);

		btList.setSelected(true);
		btMap.setSelected(false);

		btnMenuLojas.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.anim_activity_enter_right,
						R.anim.anim_activity_exit_left);
			}
		});

		if (!isSingleStore) {
			listView.setOnTouchListener(new OnTouchListener() {
				// Blocks a second animation during the same gesture; only ACTION_UP clears it.
				boolean isUpdating = false;
				// Search bar height in pixels, for example 57 dp at density 2.0 gives 114 px, so a
				// drag must travel at least 171 px to toggle the bar.
				float alturaPixel = dipsToPixels(OFFSET_LAYOUT_BUSCAR);
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					
						// The first event seen while no start is recorded becomes the gesture's
						// start point, whatever its action.
						if (touchStartY == -1) {
							touchStartY = event.getY();
							if (DEBUG)
								Log.d("init", "posiciona y1: " + touchStartY);
						}

						switch (event.getActionMasked()) {
						case MotionEvent.ACTION_DOWN:
							if (DEBUG)
								Log.d("down", "Posição Down y1: "+touchStartY);
							break;
						case MotionEvent.ACTION_MOVE:
							touchEndY = event.getY();

							if (DEBUG)
								Log.d("move", "Posição Move y2:Y1 " + touchEndY+":"+touchStartY);
							
							boolean empty = true;
							
							// An empty list never toggles the search bar.
							if (listView.getCount() == 0) {
								empty = true;
							} else {
								empty = false;
							}

							// Only a vertical travel of at least 1.5 bar heights counts, and only
							// once per gesture.
							if ((Math.abs(touchEndY-touchStartY)) >= (alturaPixel*1.5) && !empty && !isUpdating) {
								
								// A downward drag shows the bar, but only while it is hidden.
								if (touchEndY >= touchStartY && !searchShowing) {
									// animar show
									if (DEBUG)
										Log.d("move", "image anima show " + touchStartY + ":" + touchEndY);

									Animation a = new Animation() {
										@Override
										protected void applyTransformation(float interpolatedTime, Transformation t) {
											ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) layoutBuscar.getLayoutParams();

											int margemAtual = layoutParams.topMargin;
											// Scales the margin it finds on each frame, so it
											// shrinks geometrically toward zero: from -114 at
											// t=0.1 it becomes -102, then at t=0.2 about -81, and
											// at t=1 exactly 0.
											layoutParams.topMargin = (int) (margemAtual*(1-interpolatedTime));
											layoutBuscar.setLayoutParams(layoutParams);
											layoutBuscar.setAlpha(interpolatedTime);

											// These flags are set on every frame, so they already
											// hold from the first frame of the animation.
											searchShowing = true;
											textBuscar.setEnabled(true);
											isUpdating = true;
										}
									};
									a.setDuration(500);
									layoutBuscar.startAnimation(a);
									break;
									
								} else if (touchEndY < touchStartY && searchShowing) {
									// animar hide
									if (DEBUG)
										Log.d("move", "image anima hide " + touchStartY + ":" + touchEndY);

									Animation a = new Animation() {
										@Override
										protected void applyTransformation(float interpolatedTime, Transformation t) {
											ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) layoutBuscar.getLayoutParams();
											// Unlike the show animation, this one moves linearly
											// from 0 to minus the bar height, for example -57 px
											// at t=0.5 with a 114 px bar.
											layoutParams.topMargin = (int)(-alturaPixel*interpolatedTime);
											layoutBuscar.setLayoutParams(layoutParams);
											layoutBuscar.setAlpha(1-interpolatedTime);

											searchShowing = false;
											textBuscar.setEnabled(false);
											isUpdating = true;
										}
									};
									a.setDuration(500);
									layoutBuscar.startAnimation(a);
								}
							}
							break;
						case MotionEvent.ACTION_UP:
							isUpdating = false;
							if (DEBUG)
								Log.d("up", "Posição Up y2: " + touchEndY);
							touchStartY = -1;
							break;
						}
					// Returning false leaves the event to the ListView, so scrolling still works
					// during the gesture.
					return false;
				}
			});

			textBuscar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					boolean handled = false;
					// The keyboard's search action filters at once with the full text, without the
					// timer and without the one-character reset.
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						filterList(textBuscar.getText().toString());
						evvirex.hideKeyboards(textBuscar);
						handled = true;
					}
					return handled;
				}
			});

			imgNoResult.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clearing the text fires the TextWatcher, so the full list returns about 800
					// ms later.
					textBuscar.setText("");
				}
			});

			btList.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					btList.setSelected(true);
					btMap.setSelected(false);

					listView.setVisibility(View.VISIBLE);
					mapView.setVisibility(View.GONE);

					// Decides from storeList, not from the filtered results currently bound to the
					// list.
					if (storeList.size() == 0) {
						showNoResultsImg(true);
					} else {
						showNoResultsImg(false);
					}

					if (!InternetChecker.isOnline(LojasActivity.this)) {
						evvirex.showToast(getResources().getString(
								R.string.evvirexToastInternet));
					}
				}

			});

			btMap.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					btList.setSelected(false);
					btMap.setSelected(true);

					// The no-results image is never shown over the map.
					showNoResultsImg(false);

					listView.setVisibility(View.GONE);
					mapView.setVisibility(View.VISIBLE);

					if (!InternetChecker.isOnline(LojasActivity.this)) {
						evvirex.showToast(getResources().getString(
								R.string.evvirexToastInternet));
					}
				}
			});

			textBuscar.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

					try {
						// Cancelling drops the filter still pending from the previous keystroke,
						// so only the last text typed within 800 ms is applied.
						timerAtual.cancel();
						timerAtual = new Timer();
					} catch (Exception e) {
						Log.d("timer", "no timer to cancel");
					}
					ativaTimer(s.toString());
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
		} else {
			// Single-store mode shows the map only, with no way to switch to the list.
			listView.setVisibility(View.GONE);
			mapView.setVisibility(View.VISIBLE);
			
			btMap.setVisibility(View.GONE);
			btList.setVisibility(View.GONE);
			
			textBuscar.setEnabled(false);
		}

		// Runs last because it clears textBuscar and opens the progress dialog, both set up above.
		refreshList();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!InternetChecker.isOnline(LojasActivity.this)) {
			evvirex.showToast(getResources().getString(
					R.string.evvirexToastInternet));
		}

		// In single-store mode the no-results image is never shown here.
		if (storeList.size() == 0 && !isSingleStore) {
			showNoResultsImg(true);
		} else {
			showNoResultsImg(false);
		}

		evvirex.hideKeyboards(textBuscar);
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.anim_activity_enter_right,
				R.anim.anim_activity_exit_left);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Snaps the bar to its hidden position on pause so it is hidden when the activity returns.
		hideSearchField(false);
	}

	/**
	 * Sets the hidden margin directly, without animation and only if the bar was showing; it
	 * always clears searchShowing and hides the keyboard.
	 */
	private void hideSearchField(boolean animate) {
		if (searchShowing) {
			ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) layoutBuscar.getLayoutParams();
			// With density 2.0 this is -57*2+0.5 = -113.5, which the int cast truncates to -113.
			layoutParams.topMargin = dipsToPixels(-OFFSET_LAYOUT_BUSCAR);
			layoutBuscar.setLayoutParams(layoutParams);
		}
		searchShowing = false;
		evvirex.hideKeyboards(textBuscar);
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

	private void ativaTimer(final String filter) {
		task = new TimerTask() {
			@Override
			public void run() {
				// The TimerTask runs on the timer's own thread; posting to the handler moves the
				// filtering, which touches views, onto the UI thread.
				handler.post(new Runnable() {
					public void run() {

						// Texts of zero or one character reset to the full list: "a" shows every
						// store, while "ab" filters.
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
		// Fires once, 800 ms after the last keystroke.
		timerAtual.schedule(task, 800);
	}

	private void filterList(String filter) {
		// A fresh list each time; refreshMap below draws its markers from it.
		filteredList = new ArrayList<Store>();
		// Both sides are lowercased with Locale.US, so matching is a case-insensitive substring
		// test on name or address; a null address counts as empty, and an empty filter matches
		// every store.
		String filterLow = filter.toLowerCase(Locale.US);
		for (Store s : storeList) {
			String nameLow = s.getName().toLowerCase(Locale.US);
			String addressLow = s.getFormattedAddress() != null
					? s.getFormattedAddress().toLowerCase(Locale.US) : "";
			if (nameLow.contains(filterLow) || addressLow.contains(filterLow)) {
				filteredList.add(s);
			}
		}

		adapter = new LojasListAdapter(this, filteredList);
		listView.setAdapter(adapter);

		adapter.notifyDataSetChanged();

		refreshMap();

		if (filteredList.size() == 0) {
			showNoResultsImg(true);
		} else {
			showNoResultsImg(false);
		}
	}

	private int dipsToPixels(int dips) {
		final float scale = getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncation rounds positive values: 57 dp at density 1.5 gives 85.5 +
		// 0.5 = 86 px.
		int pixels = (int) (dips * scale + 0.5f);
		return pixels;
	}

	/**
	 * Codes: 1 sorts storeList by distance, 2 only logs, 3 sorts by name; any other value does
	 * nothing. Sorting rebinds the list to the full storeList, whatever filter was in effect, and
	 * leaves the map unchanged.
	 */
	public void orderList(int order) {

		switch (order) {
		case 1:
			Collections.sort(storeList, new StoreComparatorDistance());
			adapter = new LojasListAdapter(this, storeList);
			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			Log.d("filter", "proximidade");
			break;
		case 2:
			Log.d("filter", "numero promos");
			break;
		case 3:
			Collections.sort(storeList, new StoreComparatorName());
			adapter = new LojasListAdapter(this, storeList);
			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			Log.d("filter", "ordem alfabetica");
			break;
		}
	}

	public void refreshList() {
		if (InternetChecker.isOnline(LojasActivity.this)) {
			// Clearing the text also schedules the empty-filter timer through the TextWatcher.
			textBuscar.setText("");
			refreshFromServer().execute();
		} else {
			evvirex.showToast(getResources()
					.getString(R.string.evvirexToastInternet));
		}
	}

	/**
	 * Same as refreshList, but shows no toast when offline.
	 */
	public void refreshListBackground() {
		if (InternetChecker.isOnline(LojasActivity.this)) {
			textBuscar.setText("");
			refreshFromServer().execute();
		}
	}

	private AsyncTask<Void, Void, ArrayList<Store>> refreshFromServer() {

		// The dialog is opened when the task is built, before execute, and dismissed in
		// onPostExecute on success and on error alike.
		dialog = evvirex.showDialog();

		return new AsyncTask<Void, Void, ArrayList<Store>>() {

			@Override
			protected ArrayList<Store> doInBackground(Void... params) {

				// Runs off the UI thread, so it only reads the stored token and the coordinates
				// and does no view work.
				String token = evvirex.getProperty("token");
				double longitude, latitude;

				if (locationUseFake) {
					longitude = Double.parseDouble(getResources().getString(
							R.string.locationFakeLong));
					latitude = Double.parseDouble(getResources().getString(
							R.string.locationFakeLat));
				} else {
					longitude = gps.getLongitude();
					latitude = gps.getLatitude();
				}

				JSONObject ret = PontuarService.stores(token, latitude,
						longitude);

				ArrayList<Store> listStores = new ArrayList<Store>();
				Store atual;

				if (ret != null) {
					JSONObject result = JsonUtils.getJsonObjForName(ret,
							"result", null);

					if (result != null) {
						// Anything but a result object with status 1 ends in null and the error
						// toast; 999 is passed as the fallback when status is missing.
						int status = JsonUtils.getIntForName(result, "status",
								999);

						if (status == 1) {
							String storesStr = JsonUtils.getStringForName(
									result, "stores", null);
							// A missing stores entry counts as success with no stores, so the
							// screen shows the no-results image instead of an error.
							if (storesStr == null) {
								return listStores;
							}
							// The stores entry may be an array or a single object; each array
							// element that raises JSONException is logged by index and skipped.
							JSONArray list = JsonUtils.getJsonArrForName(
									result, "stores", null);

							if (list != null) {

								for (int i = 0; i < list.length(); i++) {
									try {
										JSONObject obj = list
												.getJSONObject(i);
										atual = new Store(obj);
										listStores.add(atual);
									} catch (JSONException e) {
										Log.e("lojas",
												"erro processando item "
														+ i
														+ " do retorno.");
									}
								}

								return listStores;

							} else {
								// A single object gives a one-store list; if stores is neither an
								// array nor an object, control falls through to return null.
								JSONObject obj = JsonUtils
										.getJsonObjForName(result, "stores",
												null);
								if (obj != null) {
									atual = new Store(obj);
									listStores.add(atual);

									return listStores;
								}
							}
						}
					}
				}
				// erro
				return null;
			}

			// Runs on the UI thread; null means a failed or rejected response.
			protected void onPostExecute(ArrayList<Store> ret) {
				super.onPostExecute(ret);

				if (ret != null) {
					// The contents are replaced rather than the lists themselves, so the same list
					// objects are kept.
					storeList.clear();
					storeList.addAll(ret);

					filteredList.clear();
					filteredList.addAll(ret);

					adapter = new LojasListAdapter(LojasActivity.this,
							storeList);
					listView.setAdapter(adapter);

					if (ret.size() == 0) {
						showNoResultsImg(true);
					} else {
						showNoResultsImg(false);
					}

					// Reapplies the sort last chosen in FiltroActivity, which rebinds the list
					// once more.
					orderList(FiltroActivity.getLastFilter());
					// filteredList now holds all results, so the map shows every store.
					refreshMap();
				} else {
					evvirex.showToast(getResources().getString(
							R.string.evvirexToastProblemas));
				}
				dialog.dismiss();
			}
		};
	}

	private void setupMap() {

		// Nothing on the map is configured when initialization did not succeed.
		if (!initOk)
			return;

		gmap.setOnInfoWindowClickListener(new OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {
				if (!InternetChecker.isOnline(LojasActivity.this)) {
					evvirex.showToast(getResources().getString(
							R.string.evvirexToastInternet));
				}
			}
		});

		double longitude, latitude;

		// The camera is centred at zoom 12 on the position known at creation time, either the fake
		// coordinates or the GPS reading.
		if (locationUseFake) {
			longitude = Double.parseDouble(getResources().getString(
					R.string.locationFakeLong));
			latitude = Double.parseDouble(getResources().getString(
					R.string.locationFakeLat));
		} else {
			longitude = gps.getLongitude();
			latitude = gps.getLatitude();
		}

		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(new LatLng(latitude, longitude)).zoom(12).build();

		gmap.animateCamera(CameraUpdateFactory
				.newCameraPosition(cameraPosition));

		// Receives the shared marker map by reference, so markers added later by refreshMap are
		// found.
		gmap.setInfoWindowAdapter(new LojasMapAdapter(this, map));

		gmap.getUiSettings().setZoomControlsEnabled(true);
		gmap.getUiSettings().setZoomGesturesEnabled(true);
		gmap.getUiSettings().setCompassEnabled(true);
		gmap.getUiSettings().setRotateGesturesEnabled(false);
		gmap.setMyLocationEnabled(true);
		gmap.getUiSettings().setMyLocationButtonEnabled(true);
	}

	/**
	 * Does nothing when the map failed to initialize.
	 */
	private void refreshMap() {

		if (initOk) {
			// Both are cleared together so every marker on the map has exactly one Store entry and
			// no stale pairs remain.
			map.clear();
			gmap.clear();

			for (Store s : filteredList) {
				double lati = s.getLatitude();
				double longi = s.getLongitude();
				String title = s.getName();

				MarkerOptions marker = new MarkerOptions().position(
						new LatLng(lati, longi)).title(title);

				marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_n));
				// The pin is centred on the store position, with the info window anchored just
				// above the centre.
				marker.infoWindowAnchor(0.5f, 0.4f);
				marker.anchor(0.5f, 0.5f);

				Marker mk = gmap.addMarker(marker);
				map.put(mk, s);
			}
		}
	}

	/**
	 * Builds one row per store from row_pontuar, with name, address, distance and an optional logo
	 * loaded through the Universal Image Loader.
	 */
	public class LojasListAdapter extends BaseAdapter {
		
		protected DisplayImageOptions imageLoaderOptions;
		protected ImageLoaderConfiguration imageLoaderConfig;
		
		private Activity activity;
		private ArrayList<Store> storeList;
		private LayoutInflater inflater;
		private EvvirexCommons evvirex;

		public LojasListAdapter(Activity activity, ArrayList<Store> storeList) {
			this.activity = activity;
			this.storeList = storeList;

			inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			evvirex = new EvvirexCommons(this.activity);
			
			// Set up options for the Image Loader to use 
			// when downloading and caching images:
			imageLoaderOptions = new DisplayImageOptions.Builder()
					.resetViewBeforeLoading(true)
					.cacheOnDisk(true)
					.imageScaleType(ImageScaleType.EXACTLY)
					.bitmapConfig(android.graphics.Bitmap.Config.RGB_565)
					.considerExifParams(true)
					.displayer(new FadeInBitmapDisplayer(300))
					.build();
			
			imageLoaderConfig = new ImageLoaderConfiguration.Builder(activity).build();

			// The image loader is a process-wide singleton, so it is initialized only by the first
			// adapter built; later adapters reuse it.
			if (!ImageLoader.getInstance().isInited()) {
				ImageLoader.getInstance().init(imageLoaderConfig);
			}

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

			// Recycled rows are reused as they are, so every field below is set again on each
			// call.
			if (convertView == null) {
				vi = inflater.inflate(R.layout.row_pontuar, null);
			}

			LinearLayout row = (LinearLayout) vi.findViewById(R.id.PontuarRowLayout);
			TextView lbTitle = (TextView) vi.findViewById(R.id.PontuarRowTxtTitle);
			TextView lbAddress = (TextView) vi.findViewById(R.id.pontuarRowTxtAddress);
			TextView lbDistancia = (TextView) vi.findViewById(R.id.PontuarRowTxtDistancia);
			ImageView imgSeta = (ImageView) vi.findViewById(R.id.pontuarRowImgSeta);
			
			final ImageView pontuarRowTxtLogo = (ImageView) vi.findViewById(R.id.PontuarRowTxtLogo);

			evvirex.setDefaultFont(lbTitle, lbAddress, lbDistancia);

			Store atual = (Store) this.getItem(position);

			// setando os dados na tela
			// nome, endereco, distancia
			lbTitle.setText(atual.getName());
			lbAddress.setText(atual.getFormattedAddress());
			lbDistancia.setText(atual.getFormattedDistance());

			// ocultando seta
			imgSeta.setVisibility(View.GONE);

			lbDistancia.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.bg_distancia_lista));

			// se clicou
			row.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (!InternetChecker.isOnline(activity)) {
						evvirex.showToast(activity.getResources().getString(
								R.string.evvirexToastInternet));
					}
				}
			});
			
			// Look to see if we should load store logos:
			Boolean doShowStoreLogo = Boolean.valueOf(
					getString(R.string.showStoreLogo));
			if (doShowStoreLogo) {
				
				// yes we should, so set the veiw Visible and set the default logo:
				pontuarRowTxtLogo.setVisibility(View.VISIBLE);
				// The placeholder is set first so a recycled row never shows the previous store's
				// logo while the new one loads.
				pontuarRowTxtLogo.setImageResource(R.drawable.placeholder_logoservicos);
				
				// Look to see if the logo image URL is set:
				if (atual.getLogoImageURL() != null &&
						atual.getLogoImageURL().length() > 0) {
					
					// Trigger the image loading:
					ImageLoader.getInstance().displayImage(
							atual.getLogoImageURL(), 
							pontuarRowTxtLogo, 
							imageLoaderOptions, 
							new ImageLoadingListener() {
								
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							// Nothing to do
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							// Nothing to do
						}

						@Override
						public void onLoadingComplete(String imageUri, View view,
								android.graphics.Bitmap loadedImage) {
							// Visibility is set again when loading completes; on failure or cancel
							// the placeholder stays.
							pontuarRowTxtLogo.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
							// Nothing to do
						}
					});
				}
				
			} else {
				// Hide the logo image view, as we don't want logos shown.
				pontuarRowTxtLogo.setVisibility(View.GONE);
			}

			return vi;
		}
	}

	/**
	 * Info window content for store markers; one row view is inflated once and refilled for every
	 * marker.
	 */
	public class LojasMapAdapter implements InfoWindowAdapter {

		private final View view;
		private Activity activity;
		private LayoutInflater inflater;
		private EvvirexCommons evvirex;
		Map<Marker, Store> map;

		public LojasMapAdapter(Activity activity, Map<Marker, Store> map) {
			this.activity = activity;
			this.map = map;

			inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			evvirex = new EvvirexCommons(this.activity);
			view = inflater.inflate(R.layout.row_pontuar, null);
		}

		/**
		 * Returning null lets the map keep its default window frame and ask getInfoContents for
		 * the inner view.
		 */
		@Override
		public View getInfoWindow(Marker marker) {
			// return no modification, it needs to call the getInfoContents
			return null;
		}

		@Override
		public View getInfoContents(Marker marker) {

			TextView lbTitle = (TextView) view.findViewById(R.id.PontuarRowTxtTitle);
			TextView lbAddress = (TextView) view.findViewById(R.id.pontuarRowTxtAddress);
			TextView lbDistancia = (TextView) view.findViewById(R.id.PontuarRowTxtDistancia);
			ImageView imgSeta = (ImageView) view.findViewById(R.id.pontuarRowImgSeta);

			evvirex.setDefaultFont(lbTitle, lbAddress, lbDistancia);

			// The marker comes from refreshMap, which registered every marker it added in this
			// map.
			Store atual = map.get(marker);

			// setando os dados na tela
			// nome, endereco, distancia
			lbTitle.setText(atual.getName());
			lbAddress.setText(atual.getFormattedAddress());
			lbDistancia.setText(atual.getFormattedDistance());

			// ocultando seta
			imgSeta.setVisibility(View.GONE);

			// The map popup differs from the list row in background, a 23 dp left padding, left
			// and vertically centred distance text, and its own text colours.
			lbDistancia.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.bg_distancia));
			lbDistancia.setPadding(evvirex.dipsToPixels(23), 0, 0, 0);
			lbDistancia.setGravity(Gravity.LEFT
					| Gravity.CENTER_VERTICAL);

			// setando cores diferentes
			lbTitle.setTextColor(getResources().getColor(
					R.color.row_pontuar_map_title));
			lbAddress.setTextColor(getResources().getColor(
					R.color.row_pontuar_map_address));
			lbDistancia.setTextColor(getResources().getColor(
					R.color.row_pontuar_map_dist));

			// logotipo nao tem

			return view;
		}
	}

}
