/*
 * Lists the friends whose birthday falls in the month shown by a calendar fragment. The friend
 * list arrives as a serializable intent extra. filterList rebuilds the filtered list at startup
 * and whenever the calendar changes month, and the adapter reads only that filtered list. Each
 * row's button opens the gift chooser for that friend, and its result either passes "buy more" up
 * to the caller or just closes this screen.
 */
package ws.evvirex.loyalty.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ws.evvirex.core.utils.EvvirexCommons;
import ws.evvirex.loyalty.R;
import ws.evvirex.loyalty.fragment.calendar.CaldroidSampleCustomFragment;
import ws.evvirex.loyalty.model.Amigo;
import ws.evvirex.loyalty.model.Friend;

public class SocialGiftCalendarioActivity extends FragmentActivity  {
	private EvvirexCommons evvirex;
	private CalendarioAdapter adapter;
	private ListView listView;
	private List<Amigo> users, usersFiltered;
	private ImageView btFechar;
	private CaldroidFragment caldroidFragment;
	
	/**
	 * Reacts only to result codes, whatever the request. "Buy more" is forwarded to the caller
	 * before closing; a sent gift closes this screen without setting a result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode==EscolherPresenteActivity.ACTIVITY_RESULT_COMPRAR_MAIS){
			setResult(EscolherPresenteActivity.ACTIVITY_RESULT_COMPRAR_MAIS);
			finish();
		}
		if(resultCode==SocialGiftEndActivity.RESULT_DID_SEND_GIFT){
			finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_social_gift_calendario);
		overridePendingTransition(R.anim.anim_activity_in_left, R.anim.anim_activity_exit_right);
		evvirex = new EvvirexCommons(this);
		listView = (ListView)findViewById(R.id.activity_social_gift_calendario_list);
		btFechar = (ImageView)findViewById(R.id.activity_social_gift_calendario_bt_fechar);
		btFechar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	finish();
            }
        });
		
		SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
		
		// The starting intent must carry the friend list under "users"; the filter and the
		// calendar both read it.
		users = (List<Amigo>) getIntent().getExtras().getSerializable("users");
		Calendar hoje = Calendar.getInstance();
		// Calendar.MONTH counts from 0, which matches the Date.getMonth value that filterList
		// compares against.
		int m = hoje.get(Calendar.MONTH);
		int y = hoje.get(Calendar.YEAR);
		// Runs before the adapter is created because getCount reads usersFiltered.
		filterList(m, y);
		
		adapter = new CalendarioAdapter();
		listView.setAdapter(adapter);
		
		caldroidFragment = new CaldroidSampleCustomFragment();	
		((CaldroidSampleCustomFragment)caldroidFragment).setUsers(users);
		
        // After recreation the fragment restores its own state. On a fresh start it opens on the
        // current month with swiping on and only as many week rows as the month needs.
        if (savedInstanceState != null) {
            caldroidFragment.restoreStatesFromKey(savedInstanceState,
                    "CALDROID_SAVED_STATE");
        } else {
            Bundle args = new Bundle();
            Calendar cal = Calendar.getInstance();
            args.putInt(CaldroidFragment.MONTH, cal.get(Calendar.MONTH) + 1);
            args.putInt(CaldroidFragment.YEAR, cal.get(Calendar.YEAR));
            args.putBoolean(CaldroidFragment.ENABLE_SWIPE, true);
            args.putBoolean(CaldroidFragment.SIX_WEEKS_IN_CALENDAR, false);
            caldroidFragment.setArguments(args);
        }

        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.replace(R.id.activity_social_gift_calendario_calendar, caldroidFragment);
        t.commit();
        
        CaldroidListener listener = new CaldroidListener() {

            @Override
            public void onSelectDate(Date date, View view) {
            }

            @Override
            public void onChangeMonth(int month, int year) {
            	// Caldroid months start at 1, Date months at 0
            	filterList(month-1, year);
            	adapter.notifyDataSetChanged();
            }

            @Override
            public void onLongClickDate(Date date, View view) {
            }

            @Override
            public void onCaldroidViewCreated() {
            }

        };
        caldroidFragment.setCaldroidListener(listener);
	}
	
	/**
	 * Compares the birthday month only, so year is ignored and friends born in any year match.
	 * Each call replaces the list rather than adding to it.
	 */
	private void filterList(int month, int year){
		usersFiltered = new ArrayList<Amigo>();
		for(Amigo a : users){
			if(a.getBirthdayDate().getMonth()==month)
				usersFiltered.add(a);
		}
	}
	
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.anim_activity_enter_right, R.anim.anim_activity_exit_left);
	}
	
	/**
	 * Every method reads usersFiltered at call time, so replacing that list and calling
	 * notifyDataSetChanged updates the rows.
	 */
	public class CalendarioAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return usersFiltered.size();
		}

		@Override
		public Object getItem(int position) {
			return usersFiltered.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;

            // Recycled rows are reused, but text and listener are set again on every bind, so a
            // reused row always acts for its current friend.
            if(convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.row_calendario, parent, false);
            } else {
                view = convertView;
            }

            TextView txt = (TextView)view.findViewById(R.id.row_calendario_txt);
            ImageView btPresentear = (ImageView)view.findViewById(R.id.row_calendario_bt);
            final Amigo a = usersFiltered.get(position);
            
            // Shows the day and month in the default locale, for example "07/03 - " followed by
            // the name.
            String birthday = new SimpleDateFormat("dd/MM", Locale.getDefault()).format(a.getBirthdayDate());
            
            txt.setText(birthday+" - "+a.getName());
            
            btPresentear.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(SocialGiftCalendarioActivity.this, EscolherPresenteActivity.class);
					i.putExtra("graph_user_uid", a.getId());
					// The Friend passed along carries only the id and the Facebook flag; its other
					// three fields are null.
					i.putExtra("gift.friend", new Friend(a.getId(), a.isFacebook(), null, null, null));
					
					// Request code 335 is sent, but onActivityResult checks only the result code.
					startActivityForResult(i,335);
				}
			});
            
            return view;
		}
    }
}
