/*
 * Edit field that swaps in a condensed typeface from the app's assets; each constructor runs the
 * parent's construction, then customize, which loads the font once into a static field shared by
 * every instance.
 */
package ws.evvirex.core.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

/**
 * EditText using the condensed DIN Next font.
 */
public class EditTextEvvirexCondensed extends EditTextEvvirex {
    private static Typeface mTypeface;

    public EditTextEvvirexCondensed(Context context, AttributeSet attrs) {
        super(context, attrs);
        customize(context);
    }

    public EditTextEvvirexCondensed(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        customize(context);
    }

    public EditTextEvvirexCondensed(Context context) {
        super(context);
        customize(context);
    }

    @Override
    protected void customize(Context context) {
        // Skipped in the layout editor's preview, where isInEditMode is true, so asset fonts are
        // read only on a device.
        if (!isInEditMode()) {
            if (mTypeface == null) {
                mTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/DINNextLTPro-Condensed.otf");
            }
            setTypeface(mTypeface);
        }
    }
}
