/*
 * Describes one entry of a horizontal picture strip. Index 0 becomes the open-camera item, index 1
 * the camera-roll item, and every other index a bundled picture. The image shown and the resource
 * id both come from GiftCardBuilderActivity.imageResIds at that same index, so the index must be
 * within that array.
 */
package ws.evvirex.loyalty.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ws.evvirex.loyalty.R;
import ws.evvirex.loyalty.activity.GiftCardBuilderActivity;

public class HListViewItem
{
	public static final int ITEM_TYPE_OPEN_CAMERA = 555;
	public static final int ITEM_TYPE_CAMERA_ROLL = 556;    
	public static final int ITEM_TYPE_BUNDLED_PICTURE = 557;  
	private int thisItemType = 0;
	private int thisItemIndex = 0;
	private LayoutInflater inflater;
	public HListViewItem(int index, Context context)
	{ 
		thisItemIndex = index;
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Type depends only on the index: 0 gives 555, 1 gives 556, and 2 or higher gives 557.
		switch (thisItemIndex)
		{
		case 0 : 
			thisItemType = ITEM_TYPE_OPEN_CAMERA; 
			break;
		case 1 : 
			thisItemType = ITEM_TYPE_CAMERA_ROLL; 
			break;
		default : 
			thisItemType = ITEM_TYPE_BUNDLED_PICTURE;
		}             
	}    
	
	public int getCurrentResId()
	{ 
		return GiftCardBuilderActivity.imageResIds[thisItemIndex]; 
	}    
	
	public int getType()
	{ 
		return thisItemType; 
	}    
	
	public View getView(ViewGroup group)
	{ 
		// Inflates a fresh view on every call with no parent, so the root layout parameters from
		// the XML are not applied.
		View v = inflater.inflate(R.layout.h_list_view_item, null); 
		
		ImageView view = ((ImageView) v.findViewById(R.id.imgViewHorizontalListView));  
		
		view.setImageResource(GiftCardBuilderActivity.imageResIds[thisItemIndex]);
		return v; 
	}
}
