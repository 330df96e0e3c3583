/*
 * EditText that renders its text in a font loaded from the app's assets. Every constructor calls
 * customize, which loads the font into a static Typeface on first use and reuses it for all later
 * instances. The layout editor preview is skipped.
 */
package ws.evvirex.core.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class EditTextEvvirex extends EditText {

    public EditTextEvvirex(Context context, AttributeSet attrs) {
        super(context, attrs);

        customize(context);
    }

    public EditTextEvvirex(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        customize(context);
    }

    public EditTextEvvirex(Context context) {
        super(context);

        customize(context);
    }

    protected void customize(Context context) {
        // isInEditMode is true in the layout editor, where the font is not loaded or applied.
        if (!isInEditMode()) {
            if (mTypeface == null)
                mTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/DINNextLTPro-Regular.otf");

            setTypeface(mTypeface);

        }
    }

    /**
     * Shared by every instance and loaded once. Later fields reuse it instead of reading the asset
     * again.
     */
    private static Typeface mTypeface;

}
