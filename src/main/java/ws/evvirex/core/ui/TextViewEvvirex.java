/*
 * Text view that applies a regular-weight typeface from the app's assets, loading it once into a
 * static field and reusing it for every later instance.
 */
package ws.evvirex.core.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView using the regular DIN Next font.
 */
public class TextViewEvvirex extends TextView {
    private static Typeface mTypeface;

    public TextViewEvvirex(Context context, AttributeSet attrs) {
        super(context, attrs);
        format(context);
    }

    public TextViewEvvirex(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        format(context);
    }

    public TextViewEvvirex(Context context) {
        super(context);
        format(context);
    }

    /**
     * Overridable hook run from each constructor; outside edit mode it creates the typeface on
     * first use, so later views skip the asset read.
     */
    protected void format(Context context) {
        if (!isInEditMode()) {
            if (mTypeface == null) {
                mTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/DINNextLTPro-Regular.otf");
            }
            setTypeface(mTypeface);
        }
    }
}
