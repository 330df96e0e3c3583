/*
 * Renders each day cell of a month grid and marks days whose month and day match any date in a
 * birthday list. The fragment passes that list in. getView reuses cells through a ViewHolder kept
 * in the view's tag. It first colours days outside the shown month as inactive, then gives
 * matching days, found by isNiver, an event background and icon.
 */
package ws.evvirex.loyalty.fragment.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.roomorama.caldroid.CaldroidGridAdapter;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import ws.evvirex.loyalty.R;

public class CaldroidSampleCustomAdapter extends CaldroidGridAdapter {

    /**
     * Birthday dates. Only their month and day are read, so each one marks the same day in every
     * year.
     */
    private ArrayList<Date> nivers;
    
    public CaldroidSampleCustomAdapter(Context context, int month, int year,
            Map<String, Object> caldroidData,
            Map<String, Object> extraData, ArrayList<Date> nivers) {
        super(context, month, year, caldroidData, extraData);

        this.nivers = nivers;
    }
    
    /**
     * mes is 1-based like date4j's DateTime, while java.util.Date.getMonth() is 0-based, hence the
     * +1. Example: a Date for 5 March gives getMonth() 2, so m is 3 and it matches the cell with
     * month 3, day 5. The method returns on the first match.
     */
    private boolean isNiver(int mes, int dia){
        for(Date dt : nivers) {
            int m = dt.getMonth() + 1;
            int d = dt.getDate();
            
            if(m == mes && d == dia) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Use this viewHolder for best performance
     *
     */
    private class ViewHolder {
    	View bottomBg;
    	ImageView imgEvento;
    	View cellBg;
        TextView txtDay;
    }
    
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	ViewHolder viewHolder;
    	
    	// A new cell is inflated and its child views looked up once. A recycled cell brings its
    	// holder back through the tag.
    	if(convertView == null) {
    		convertView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.cell_calendario, null);
    		
    		viewHolder = new ViewHolder();
    		
    		viewHolder.txtDay = (TextView)convertView.findViewById(R.id.cell_calendario_txt_day);
    		viewHolder.cellBg = convertView.findViewById(R.id.cell_calendario_lyt_day);
    		viewHolder.bottomBg = convertView.findViewById(R.id.cell_calendario_lyt_bottom);
    		viewHolder.imgEvento = (ImageView)convertView.findViewById(R.id.cell_calendario_img_evento);
    		
    		convertView.setTag(viewHolder);
    	} else {
    		viewHolder = (ViewHolder)convertView.getTag();
    	}
    	
        // Clears any click listener a reused cell may still carry.
        convertView.setOnClickListener(null);
        
        DateTime dateTime = this.datetimeList.get(position);
        Resources resources = context.getResources();
        
        // month is the grid's shown month, held by the superclass. Leading and trailing days from
        // neighbouring months get the inactive colours.
        if (dateTime.getMonth() != month) {
        	// Set color of the dates in previous / next month
        	viewHolder.txtDay.setTextColor(resources.getColor(R.color.cell_calendario_txt_inactive_day));
        	viewHolder.cellBg.setBackgroundColor(resources.getColor(R.color.cell_calendario_inative_bg));
        	viewHolder.bottomBg.setBackgroundColor(resources.getColor(R.color.cell_calendario_bottom_inative_bg));
        } else {
        	viewHolder.txtDay.setTextColor(resources.getColor(R.color.cell_calendario_txt_active_day));
        	viewHolder.cellBg.setBackgroundColor(resources.getColor(R.color.cell_calendario_active_bg));
        	viewHolder.bottomBg.setBackgroundColor(resources.getColor(R.color.cell_calendario_bottom_active_bg));
        }
        
        // This runs after the colouring above so the event background overrides it, and it also
        // applies to days from neighbouring months. The else branch must hide the icon because a
        // reused cell may have shown it.
        if(isNiver(dateTime.getMonth(), dateTime.getDay())) {
        	viewHolder.imgEvento.setVisibility(View.VISIBLE);
        	viewHolder.cellBg.setBackgroundColor(resources.getColor(R.color.cell_calendario_evento_bg));
        } else {
        	viewHolder.imgEvento.setVisibility(View.GONE);
        }
        
        // Concatenating with an empty string passes text, so setText does not take the day number
        // as a resource id.
        viewHolder.txtDay.setText("" + dateTime.getDay());
        
        return convertView;
    }

}
