/*
 * Lets the user pick exactly as many recipients as the gift's point count and then hands them to
 * the gift-card builder. onCreate reads a Notification extra, takes giftPoints and giftId from its
 * JSON action, and opens or reuses a Facebook session. Once the session is open, facebook() loads
 * friends asynchronously and appends de-duplicated email contacts from getNameEmailDetails.
 * BrandUserAdapter shows filteredUsers and keeps the picks in its own selected list. Search typing
 * is debounced through a Timer and Handler into filterList, and a sent-gift result from the next
 * screen is passed back while this screen closes.
 */
package ws.evvirex.loyalty.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.Session.OpenRequest;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import ws.evvirex.core.model.Notification;
import ws.evvirex.core.utils.Debug;
import ws.evvirex.core.utils.EvvirexCommons;
import ws.evvirex.core.utils.InternetChecker;
import ws.evvirex.core.utils.JsonUtils;
import ws.evvirex.loyalty.R;
import ws.evvirex.loyalty.model.Amigo;

public class BrandUserStartActivity extends Activity {

	private TextView txtDesc;
	private ImageButton btPresentear;
	private ListView list;
	private EditText txtBuscar;
	/**
	 * Full list: Facebook friends first, then email contacts. The facebook() callback replaces it
	 * rather than clearing it.
	 */
	private List<Amigo> users;
	/**
	 * What the adapter displays. After loading it is the same list object as users, until
	 * filterList swaps in a new list.
	 */
	private List<Amigo> filteredUsers;
	private BrandUserAdapter adapter;
	private EvvirexCommons evvirex;
	private Notification notification;
	/**
	 * Number of recipients that must be chosen. It stays 0 if the JSON action can't be parsed.
	 */
	private int giftPoints;
	private int giftId;
	/**
	 * Replaced on every keystroke, because a cancelled Timer refuses further schedule calls.
	 */
	private Timer timerAtual = new Timer();
	/**
	 * Created on the UI thread, so posted work runs where the adapter may be touched.
	 */
	private final Handler handler = new Handler();
	private TimerTask task;
	private ImageView btnMenuBrandToUserStart;

	// Runs the filter on the UI thread 800 ms after the last keystroke
	private void ativaTimer(final String filter) {
		task = new TimerTask() {

			@Override
			public void run() {

				handler.post(new Runnable() {

					public void run() {

						// Zero or one character shows everything, since every string contains "".
						// Typing "a" lists all users, while "an" filters.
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

		// Fires once, 800 ms after the last scheduling.
		timerAtual.schedule(task, 800);

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restores the flag that facebook() clears once the friends request starts.
		pendingRequest = savedInstanceState.getBoolean(PENDING_REQUEST_BUNDLE_KEY, pendingRequest);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save any critical state that allows continuation of the app
		outState.putBoolean(PENDING_REQUEST_BUNDLE_KEY, pendingRequest);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_brand_to_user_start);

		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		overridePendingTransition(R.anim.anim_activity_in_left, R.anim.anim_activity_out_left);

		evvirex = new EvvirexCommons(this);

		txtBuscar = (EditText) findViewById(R.id.brandUserStartTxtBusca);
		txtDesc = (TextView) findViewById(R.id.brandUserStartTxtDesc);
		list = (ListView) findViewById(R.id.brandUserStartList);
		btPresentear = (ImageButton) findViewById(R.id.brandUserStartBtPresentear);
		btnMenuBrandToUserStart = (ImageView) findViewById(R.id.btnMenuBrandToUserStart);

		// The launching intent must carry a serializable Notification under "notification".
		notification = (Notification) getIntent().getExtras().getSerializable("notification");
		JSONObject jsonAction;
		try {
			jsonAction = new JSONObject(notification.getContent().getJsonAction());
			giftPoints = jsonAction.getInt("giftPoints");
			giftId = jsonAction.getInt("giftId");
			// Fills the layout's "%d" placeholder with the point count. For example, 3 turns "%d"
			// into "3".
			txtDesc.setText(txtDesc.getText().toString().replace("%d", "" + giftPoints));
		} catch (JSONException e) {
		}

		users = new ArrayList<Amigo>();
		filteredUsers = new ArrayList<Amigo>();
		// Starts empty because filteredUsers is empty until the Facebook callback runs.
		adapter = new BrandUserAdapter();

		list.setAdapter(adapter);

		txtBuscar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The search key filters right away with the raw text, so unlike the timer path a
				// single character does filter.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					filterList(txtBuscar.getText().toString());
					evvirex.hideKeyboards(txtBuscar);
					return true;
				} else {
					return false;
				}
			}
		});

		final String jsonActionString = notification.getContent().getJsonAction();
		try {
			JSONObject jsonObj = new JSONObject(jsonActionString);
			Debug.logString(jsonActionString);
			JsonUtils.getStringForName(jsonObj, "", null);
		} catch (Exception e) {

		}

		txtBuscar.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				try {
					// Drops the pending filter, so only the latest text is applied after the
					// pause.
					timerAtual.cancel();
					timerAtual = new Timer();
				} catch (Exception e) {
					Log.d("timer", "no timer to cancel");
				}
				ativaTimer(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// The loading dialog stays up until the friends callback dismisses it.
		dialog = evvirex.showDialog();

		session = createSession();
		// An already open session fetches at once. Otherwise the read request's callback fetches
		// once the state becomes opened.
		if (session.isOpened()) {
			facebook();
		} else {
			StatusCallback callback = new StatusCallback() {

				@Override
				public void call(Session session, SessionState state, Exception exception) {

					if (exception != null) {
						Log.e("facebook", exception.toString());
					} else {
						if (session.isOpened()) {
							facebook();
						}
					}
				}

			};
			pendingRequest = true;
			List<String> permissions = new ArrayList<String>();
			permissions.add("email");
			permissions.add("user_friends");
			permissions.add("user_birthday");
			session.openForRead(new OpenRequest(this).setCallback(callback));
		}

		btPresentear.setOnClickListener(btPresentearClickListener);

		btnMenuBrandToUserStart.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				BrandUserStartActivity.this.finish();
			}
		});

		try {
			getActionBar().hide();
		} catch (Exception e) {

		}
	}

	@Override
	public void finish() {
		super.finish();

		overridePendingTransition(R.anim.anim_activity_enter_right, R.anim.anim_activity_exit_left);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == BrandToUserEndActivity.RESULT_DID_SEND_GIFT) {
			setResult(BrandToUserEndActivity.RESULT_DID_SEND_GIFT);
			finish();
		}
	}

	/**
	 * Rows are recycled, so per-row state comes from selected and user, never from the view.
	 */
	private class BrandUserAdapter extends BaseAdapter {

		/**
		 * Picked recipients in tap order. This same list object is sent to the gift builder.
		 */
		private ArrayList<Amigo> selected;

		public BrandUserAdapter() {
			selected = new ArrayList<Amigo>();
		}

		@Override
		public int getCount() {
			return filteredUsers.size();
		}

		@Override
		public Object getItem(int position) {
			return filteredUsers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public ArrayList<Amigo> getSelected() {
			return this.selected;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// A recycled row is reused as is, so every widget is reset below.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.row_brand_user_start, parent, false);
			}

			final Amigo user = (Amigo) getItem(position);
			final ImageView img = (ImageView) view.findViewById(R.id.rowBrandUserImgUser);
			TextView txtName = (TextView) view.findViewById(R.id.rowBrandUserName);
			final TextView txtDesc = (TextView) view.findViewById(R.id.rowBrandUserDesc);
			final ImageButton btCheck = (ImageButton) view.findViewById(R.id.rowBrandUserBtCheck);

			txtName.setText(user.getName());
			// The placeholder goes in first so a recycled row doesn't keep the previous person's
			// photo while loading.
			img.setImageResource(R.drawable.boneco_perfil_p);

			// Check state is rebuilt from selected on each bind, because a scrolled-back row may
			// be a different view.
			if (selected.contains(user)) {
				btCheck.setSelected(true);
			} else {
				btCheck.setSelected(false);
			}

			view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					final boolean newState = !btCheck.isSelected();
					// win is true once giftPoints recipients are held. Adding is then refused,
					// while unchecking is always allowed. With giftPoints 2 and two picked,
					// tapping a third row does nothing, but tapping a picked row removes it.
					final boolean win = selected.size() == giftPoints;
					if (newState && !win) {
						selected.add(user);
						btCheck.setSelected(newState);
					}
					if (!newState) {
						selected.remove(user);
						btCheck.setSelected(newState);
					}
				}
			});

			if (user.isFacebook()) {
				txtDesc.setText(user.getBirthday());

				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				// The picture size is 47 dp in pixels. At density 2.0 it is 94, so the URL asks
				// for 94x94.
				final int size = (int) (47 * metrics.density);
				final String url = "https://graph.facebook.com/" + user.getId() + "/picture?" + "width=" + size + "&height=" + size;
				ImageLoader.getInstance().displayImage(url, img, new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						// The downloaded photo is cropped to a circle before display.
						Bitmap bmp = evvirex.getCircularBitmap(loadedImage);
						((ImageView) view).setImageBitmap(bmp);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});
			} else {
				// Stops any photo load still bound to this recycled ImageView, so it can't
				// overwrite the placeholder on an email row.
				ImageLoader.getInstance().cancelDisplayTask(img);
				txtDesc.setText("Enviar email para " + user.getEmail());
			}

			return view;
		}

	}

	private OnClickListener btPresentearClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Debug.logString(adapter.getSelected().size() + "  " + giftPoints);
			if (InternetChecker.isOnline(getApplicationContext())) {
				// Proceeds only when the pick count equals giftPoints exactly. Fewer shows the
				// toast.
				if (adapter.getSelected().size() == giftPoints) {
					Intent i = new Intent(BrandUserStartActivity.this, GiftCardBuilderActivity.class);
					Bundle b = new Bundle();
					b.putBoolean("isBrandToUser", true);
					b.putSerializable("users", adapter.getSelected());
					b.putInt("giftId", giftId);
					b.putSerializable("callerNotification", notification);
					i.putExtras(b);
					// onActivityResult checks only the result code, not 234.
					startActivityForResult(i, 234);

				} else {
					evvirex.showToast("Selecione " + giftPoints + " amigos para continuar.");
				}
			} else {
				evvirex.showToast(getResources().getString(R.string.evvirexToastInternet));
			}
		}
	};

	private void filterList(String filter) {

		// A new list, so filteredUsers stops sharing the users list object.
		filteredUsers = new ArrayList<Amigo>();

		filter = filter.toLowerCase(Locale.US);

		for (Amigo a : users) {
			String nameLow = a.getName().toLowerCase(Locale.US);
			// Facebook entries have no email set here. A null becomes "", so they match on name
			// only.
			String emailLow = a.getEmail();

			if (emailLow != null) {
				emailLow = emailLow.toLowerCase(Locale.US);
			} else {
				emailLow = "";
			}

			// Case-insensitive substring test on name or email. For example, filter "Ana" becomes
			// "ana" and matches "Mariana".
			if (nameLow.contains(filter) || emailLow.contains(filter)) {
				filteredUsers.add(a);
			}

		}

		adapter.notifyDataSetChanged();
	}

	private void getNameEmailDetails() {

		HashSet<String> emlRecsHS = new HashSet<String>();
		ContentResolver cr = getContentResolver();
		// Columns are read by position below: 1 is display name, 3 is email address.
		String[] PROJECTION = new String[] { ContactsContract.RawContacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_ID,
				ContactsContract.CommonDataKinds.Email.DATA, ContactsContract.CommonDataKinds.Photo.CONTACT_ID };
		// Names without "@" sort first, then by name, then by email ignoring case.
		String order = "CASE WHEN " + ContactsContract.Contacts.DISPLAY_NAME + " NOT LIKE '%@%' THEN 1 ELSE 2 END, " + ContactsContract.Contacts.DISPLAY_NAME
				+ ", " + ContactsContract.CommonDataKinds.Email.DATA + " COLLATE NOCASE";
		// Skips rows whose email is empty.
		String filter = ContactsContract.CommonDataKinds.Email.DATA + " NOT LIKE ''";
		Cursor cur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, PROJECTION, filter, null, order);
		if (cur.moveToFirst()) {
			do {
				// Rows are appended straight to users, after the Facebook friends.
				String name = cur.getString(1);
				String emlAddr = cur.getString(3);
				// keep unique only
				if (emlRecsHS.add(emlAddr.toLowerCase())) {

					Amigo a = new Amigo();
					a.setName(name);
					a.setEmail(emlAddr);
					// The email also serves as the id for contact entries.
					a.setId(emlAddr);
					users.add(a);
				}
			} while (cur.moveToNext());
		}

		cur.close();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.anim_activity_back_out, R.anim.anim_activity_back_in);
	}

	// Facebook

	private static final String PENDING_REQUEST_BUNDLE_KEY = "com.facebook.samples.graphapi:PendingRequest";
	private Session session;
	private boolean pendingRequest;
	private Dialog dialog;

	/**
	 * Reuses the active session unless none exists or it is closed. In that case it builds one
	 * with the app_id resource and registers it as active.
	 */
	private Session createSession() {

		Session activeSession = Session.getActiveSession();
		if (activeSession == null || activeSession.getState().isClosed()) {
			activeSession = new Session.Builder(BrandUserStartActivity.this).setApplicationId(getResources().getString(R.string.app_id)).build();
			Session.setActiveSession(activeSession);
		}
		return activeSession;
	}

	public void facebook() {
		pendingRequest = false;

		// The callback runs when the friends request completes and rebuilds the whole list.
		Request.executeMyFriendsRequestAsync(session, new Request.GraphUserListCallback() {

			@Override
			public void onCompleted(List<GraphUser> usr, Response response) {

				// A fresh list, so a second fetch doesn't duplicate entries.
				users = new ArrayList<Amigo>();

				if (usr != null) {
					for (GraphUser g : usr) {
						Amigo a = new Amigo();
						a.setBirthday(g.getBirthday());
						a.setName(g.getName());
						a.setFacebook(true);
						a.setId(g.getId());
						users.add(a);
					}
				}

				// Contacts are added even when the friends result is null.
				getNameEmailDetails();
				// Shows the unfiltered list, sharing the same object as users.
				filteredUsers = users;
				adapter.notifyDataSetChanged();
				// Closes the dialog opened in onCreate.
				dialog.dismiss();
			}
		});

	}
}
