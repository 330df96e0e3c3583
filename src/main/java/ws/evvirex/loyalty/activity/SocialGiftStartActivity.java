/*
 * Builds one list of gift receivers: the Facebook friends from the Graph friends request, followed
 * by the device contacts that have an e-mail or a phone. carregar fills amigos and friends
 * together, so a row position indexes both lists. The adapter reads both for each row, and a click
 * reads friends. carregar runs when the friends request completes, or with null when opening the
 * session fails or it closes, and either path dismisses the progress dialog.
 */
package ws.evvirex.loyalty.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ws.evvirex.core.utils.EvvirexCommons;
import ws.evvirex.loyalty.R;
import ws.evvirex.loyalty.model.Amigo;
import ws.evvirex.loyalty.model.Friend;

/**
 * Start of the social gift: the Facebook friends and the device contacts to choose from, the
 * birthday calendar of the Facebook friends and the statement of the gifts sent. A chosen friend
 * goes on to EscolherPresenteActivity as "gift.friend" (and "graph_user_uid" for a Facebook friend).
 */
public class SocialGiftStartActivity extends Activity {

	private EvvirexCommons evvirex;
	/**
	 * Shown in onCreate before any loading starts and dismissed at the end of carregar.
	 */
	private Dialog dialog;
	// Parallel lists: the row shows the Amigo, the gift goes to the Friend at the same position.
	private ArrayList<Amigo> amigos = new ArrayList<Amigo>();
	private ArrayList<Friend> friends = new ArrayList<Friend>();
	private AmigosAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_social_gift_start);
		evvirex = new EvvirexCommons(this);

		ListView list = (ListView) findViewById(R.id.socialGiftStartList);
		adapter = new AmigosAdapter();
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(SocialGiftStartActivity.this, EscolherPresenteActivity.class);
				// The position indexes friends directly, because carregar adds one Friend for each
				// Amigo in the same order.
				Friend f = friends.get(position);
				i.putExtra("gift.friend", f);
				// Only Facebook friends get the uid extra; a contact's photo, phones and e-mails
				// travel inside the Friend itself.
				if (f.getFacebook())
					i.putExtra("graph_user_uid", f.getId());
				// onActivityResult ignores the request code and acts only on the result code, so
				// both screens started with 335 end up in the same handling.
				startActivityForResult(i, 335);
			}
		});

		findViewById(R.id.socialGiftStartBtBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.socialGiftStartBtCalendario).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The calendar reads every birthday, so only friends that have one go there.
				ArrayList<Amigo> users = new ArrayList<Amigo>();
				for (Amigo a : amigos) {
					// Contacts never get a birthday in carregar, and getBirthdayDate also returns
					// null when the text doesn't parse, so only Facebook friends with a readable
					// birthday pass.
					if (a.getBirthdayDate() != null)
						users.add(a);
				}
				Intent i = new Intent(SocialGiftStartActivity.this, SocialGiftCalendarioActivity.class);
				i.putExtra("users", users);
				startActivityForResult(i, 335);
			}
		});

		findViewById(R.id.socialGiftStartBtExtrato).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SocialGiftStartActivity.this, SocialGiftExtratoActivity.class));
			}
		});

		// The dialog must be up before the session work, because every path that reaches carregar
		// dismisses it.
		dialog = evvirex.showDialog();
		// The Facebook session is opened as BrandUserStartActivity opens it; without Facebook the
		// list holds the contacts only.
		Session session = Session.getActiveSession();
		// A missing or closed session is replaced with a new one built for this app id and made
		// the active one.
		if (session == null || session.getState().isClosed()) {
			session = new Session.Builder(this).setApplicationId(getString(R.string.app_id)).build();
			Session.setActiveSession(session);
		}
		if (session.isOpened()) {
			facebook(session);
		} else {
			// The callback can fire for in-between states; a state that is neither opened nor
			// closed and has no exception does nothing and leaves the dialog up.
			session.openForRead(new Session.OpenRequest(this).setCallback(new Session.StatusCallback() {
				@Override
				public void call(Session session, SessionState state, Exception exception) {
					if (session.isOpened())
						facebook(session);
					else if (exception != null || state.isClosed())
						carregar(null);
				}
			}));
		}
	}

	private void facebook(Session session) {
		// The friends come back asynchronously, and the list is passed straight to carregar, which
		// treats null as having no Facebook friends.
		Request.executeMyFriendsRequestAsync(session, new Request.GraphUserListCallback() {
			@Override
			public void onCompleted(List<GraphUser> users, Response response) {
				carregar(users);
			}
		});
	}

	/** Facebook friends first, then the device contacts with an e-mail or a phone. */
	private void carregar(List<GraphUser> usr) {
		// Both lists are cleared so that a repeated call rebuilds them instead of appending, which
		// keeps them the same length.
		amigos.clear();
		friends.clear();
		if (usr != null) {
			for (GraphUser g : usr) {
				Amigo a = new Amigo();
				a.setBirthday(g.getBirthday());
				a.setName(g.getName());
				a.setFacebook(true);
				a.setId(g.getId());
				amigos.add(a);
				// A Facebook Friend carries only its id, with no photo, phones or e-mails.
				friends.add(new Friend(g.getId(), true, null, null, null));
			}
		}

		// Insertion order sets the row order. Contacts with an e-mail come first, sorted by
		// display name, then the contacts that only have a phone, sorted the same way.
		LinkedHashMap<String, String> names = new LinkedHashMap<String, String>();
		HashMap<String, ArrayList<String>> emails = new HashMap<String, ArrayList<String>>();
		HashMap<String, ArrayList<String>> phones = new HashMap<String, ArrayList<String>>();
		// The e-mail pass must run first so that a contact's name and position come from its
		// e-mail rows.
		readContacts(Email.CONTENT_URI, Email.DATA, names, emails);
		readContacts(Phone.CONTENT_URI, Phone.NUMBER, names, phones);
		for (Map.Entry<String, String> c : names.entrySet()) {
			String id = c.getKey();
			Amigo a = new Amigo();
			a.setName(c.getValue());
			a.setId(id);
			// Only the first e-mail is set on the Amigo; a phone-only contact has none.
			if (emails.containsKey(id))
				a.setEmail(emails.get(id).get(0));
			amigos.add(a);
			// Its photo URI; SocialGiftEndActivity drops "/photo" to load it.
			String photo = ContactsContract.Contacts.CONTENT_URI + "/" + id + "/"
					+ ContactsContract.Contacts.Photo.CONTENT_DIRECTORY;
			// Every id in names has at least one non-empty e-mail or phone, so at most one of
			// these lists is null. The adapter relies on this when it falls back to phones.
			friends.add(new Friend(id, false, photo, phones.get(id), emails.get(id)));
		}
		adapter.notifyDataSetChanged();
		dialog.dismiss();
	}

	private void readContacts(Uri uri, String column, Map<String, String> names,
			Map<String, ArrayList<String>> values) {
		// Phone's CONTACT_ID and DISPLAY_NAME name the shared contact data columns, so they work
		// for the Email query too. The cursor is read by index in this projection order.
		Cursor cur = getContentResolver().query(uri, new String[] { Phone.CONTACT_ID,
				Phone.DISPLAY_NAME, column }, null, null, Phone.DISPLAY_NAME);
		if (cur == null)
			return;
		while (cur.moveToNext()) {
			String id = cur.getString(0), value = cur.getString(2);
			// Empty values are skipped, so a contact whose only e-mail or number is blank never
			// gets a name entry or a row.
			if (value == null || value.length() == 0)
				continue;
			if (!names.containsKey(id))
				names.put(id, cur.getString(1) != null ? cur.getString(1) : value);
			if (!values.containsKey(id))
				values.put(id, new ArrayList<String>());
			// Duplicates are dropped, so a number saved twice on one contact is listed once.
			if (!values.get(id).contains(value))
				values.get(id).add(value);
		}
		cur.close();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 335 ("buy more") goes on to the side menu; 234 (gift sent) ends the flow.
		if (resultCode == EscolherPresenteActivity.ACTIVITY_RESULT_COMPRAR_MAIS) {
			// The result is passed on to this activity's caller before this screen closes.
			setResult(EscolherPresenteActivity.ACTIVITY_RESULT_COMPRAR_MAIS);
			finish();
		}
		if (resultCode == SocialGiftEndActivity.RESULT_DID_SEND_GIFT) {
			finish();
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Placed after super.finish so that every exit, including the back button and both
		// results, slides the same way.
		overridePendingTransition(R.anim.anim_activity_enter_right, R.anim.anim_activity_exit_left);
	}

	private class AmigosAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return amigos.size();
		}

		@Override
		public Object getItem(int position) {
			return amigos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as it is, because every row has the same two-line layout.
			if (convertView == null)
				convertView = getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
			Amigo a = amigos.get(position);
			Friend f = friends.get(position);
			String desc;
			// A Facebook row shows "Facebook - " followed by the raw birthday, or just "Facebook".
			// A contact row shows its first e-mail, or its first phone when it has no e-mail.
			if (a.isFacebook())
				desc = a.getBirthday() != null ? "Facebook - " + a.getBirthday() : "Facebook";
			else
				desc = f.getEmails() != null ? f.getEmails().get(0) : f.getPhones().get(0);
			((TextView) convertView.findViewById(android.R.id.text1)).setText(a.getName());
			((TextView) convertView.findViewById(android.R.id.text2)).setText(desc);
			return convertView;
		}
	}
}
