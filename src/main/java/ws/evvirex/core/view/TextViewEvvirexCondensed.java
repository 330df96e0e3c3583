/*
 * The same TextView, but with a condensed asset font. Its own static field shadows the parent's,
 * so each class caches its own font. The parent constructor already dispatches to this override,
 * so format runs twice per view, and the second call reuses the cache.
 */
package ws.evvirex.core.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

public class TextViewEvvirexCondensed extends TextViewEvvirex
{
	private static Typeface mTypeface;
	
	public TextViewEvvirexCondensed(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		format(context);
	}
	
	public TextViewEvvirexCondensed(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		format(context);
	}
	
	public TextViewEvvirexCondensed(Context context)
	{
		super(context);
		format(context);
	}
	
	@Override
	protected void format(Context context)
	{
		if( !isInEditMode() )
		{
			if( mTypeface == null )
				mTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/DINNextLTPro-Condensed.otf");

			setTypeface(mTypeface);
		}
	}
}
