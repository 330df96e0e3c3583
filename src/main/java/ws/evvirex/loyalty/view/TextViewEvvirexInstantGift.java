/*
 * Gives a TextViewEvvirex a typeface whose asset path comes from the font_condensed string
 * resource, loaded once and shared by all instances; each constructor calls format, which does
 * nothing in the layout editor preview.
 */
package ws.evvirex.loyalty.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import ws.evvirex.core.ui.TextViewEvvirex;
import ws.evvirex.loyalty.R;

public class TextViewEvvirexInstantGift extends TextViewEvvirex {

    private static Typeface mTypeface;

    public TextViewEvvirexInstantGift(Context context, AttributeSet attrs) {
        super(context, attrs);
        format(context);
    }

    public TextViewEvvirexInstantGift(Context context, AttributeSet attrs,
                                    int defStyle) {
        super(context, attrs, defStyle);
        format(context);
    }

    public TextViewEvvirexInstantGift(Context context) {
        super(context);
        format(context);
    }

    protected void format(Context context) {
        if (!isInEditMode()) {
            if (mTypeface == null) {
                // The path is read only on the first load; later instances reuse the cached
                // typeface without looking the resource up again.
                String font = context.getResources().getString(R.string.font_condensed);
                mTypeface = Typeface.createFromAsset(context.getAssets(), font);
            }

            setTypeface(mTypeface);
        }
    }
}
