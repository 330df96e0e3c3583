/*
 * A TextView that draws its text in a regular font loaded from the app's assets. Every constructor
 * calls format, which loads the font once into a static field and reuses it for all later
 * instances.
 */
package ws.evvirex.core.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewEvvirex extends TextView
{
	private static Typeface mTypeface;
	
	public TextViewEvvirex(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		format(context);
	}
	
	public TextViewEvvirex(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		format(context);
	}
	
	public TextViewEvvirex(Context context)
	{
		super(context);
		format(context);
	}
	
	
	protected void format(Context context)
	{
		// The layout editor preview skips loading the asset and keeps the default font.
		if( !isInEditMode() )
		{
			if( mTypeface == null )
				mTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/DINNextLTPro-Regular.otf");

			setTypeface(mTypeface);
		}
	}
}
