/*
 * Gives a TextViewEvvirex the condensed DIN Next font from the app assets; each constructor calls
 * format after the superclass constructor, and format skips the font in the layout editor preview.
 */
package ws.evvirex.loyalty.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import ws.evvirex.core.ui.TextViewEvvirex;

/**
 * Custom TextView with the condensed DIN Next font
 */
public class TextViewEvvirexCondensed extends TextViewEvvirex {

    /**
     * Shared by all instances of this class and loaded on first use, so the asset is read once and
     * then reused.
     */
    private static Typeface mTypeface;

    public TextViewEvvirexCondensed(Context context, AttributeSet attrs) {
        super(context, attrs);
        format(context);
    }

    public TextViewEvvirexCondensed(Context context, AttributeSet attrs,
                                  int defStyle) {
        super(context, attrs, defStyle);
        format(context);
    }

    public TextViewEvvirexCondensed(Context context) {
        super(context);
        format(context);
    }

    protected void format(Context context) {
        if (!isInEditMode()) {
            if (mTypeface == null) {
                String font = "fonts/DINNextLTPro-Condensed.otf";
                mTypeface = Typeface.createFromAsset(context.getAssets(), font);
            }

            setTypeface(mTypeface);
        }
    }

}
