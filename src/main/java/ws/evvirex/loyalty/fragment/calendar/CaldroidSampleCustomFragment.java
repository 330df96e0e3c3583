/*
 * Supplies the calendar grid with the custom adapter after collecting the birthday dates of the
 * friends in users. setUsers must be called before the grid asks for an adapter.
 */
package ws.evvirex.loyalty.fragment.calendar;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ws.evvirex.loyalty.model.Amigo;

public class CaldroidSampleCustomFragment extends CaldroidFragment {
	
	private List<Amigo> users;

	public List<Amigo> getUsers() {
		return users;
	}

	public void setUsers(List<Amigo> users) {
		this.users = users;
	}

	@Override
	public CaldroidGridAdapter getNewDatesGridAdapter(int month, int year) {
		ArrayList<Date> nivers = new ArrayList<Date>();
		for(Amigo a : users) {
			Date d = a.getBirthdayDate();
			// contains uses Date.equals, so only identical instants are dropped. Two friends born
			// on the same day in different years both stay.
			if(!nivers.contains(d)) {
				nivers.add(d);
			}
		}
		
        CaldroidSampleCustomAdapter adapter = new CaldroidSampleCustomAdapter(getActivity(), month, year,
                getCaldroidData(), extraData, nivers);

        return adapter;
    }
}
