package ws.evvirex.loyalty.util;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * One text row per option, in the order of the list, so a position indexes the same list.
 */
public class OptionsAdapter extends ArrayAdapter<String> {

	public OptionsAdapter(Context context, ArrayList<String> options) {
		super(context, android.R.layout.simple_list_item_1, options);
	}
}
