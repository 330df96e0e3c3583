/*
 * Text view that replaces the parent's regular typeface with a condensed one, cached in its own
 * static field apart from the parent's.
 */
package ws.evvirex.core.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

/**
 * TextView using the condensed DIN Next font.
 */
public class TextViewEvvirexCondensed extends TextViewEvvirex {
    private static Typeface mTypeface;

    public TextViewEvvirexCondensed(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The parent constructor already calls format, and virtual dispatch reaches this override,
        // so the condensed font is set before this line; this second call finds the cached
        // typeface and sets it again.
        format(context);
    }

    public TextViewEvvirexCondensed(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        format(context);
    }

    public TextViewEvvirexCondensed(Context context) {
        super(context);
        format(context);
    }

    @Override
    protected void format(Context context) {
        if (!isInEditMode()) {
            if (mTypeface == null) {
                mTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/DINNextLTPro-Condensed.otf");
            }
            setTypeface(mTypeface);
        }
    }
}
