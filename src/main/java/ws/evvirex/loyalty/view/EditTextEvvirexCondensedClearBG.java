/*
 * Gives an EditTextEvvirex the condensed DIN Next font while leaving its background and other
 * styling as the superclass set them; each constructor calls customize after the superclass
 * constructor.
 */
package ws.evvirex.loyalty.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import ws.evvirex.core.ui.EditTextEvvirex;

/**
 * Custom EditText with the condensed DIN Next font
 */
public class EditTextEvvirexCondensedClearBG extends EditTextEvvirex {

	/**
	 * A cache separate from the one in EditTextEvvirexCondensed, so each class loads the asset
	 * once on its own.
	 */
	private static Typeface mTypeface;

	public EditTextEvvirexCondensedClearBG(Context context, AttributeSet attrs) {
		super(context, attrs);
		customize(context);
	}

	public EditTextEvvirexCondensedClearBG(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		customize(context);
	}

	public EditTextEvvirexCondensedClearBG(Context context) {
		super(context);
		customize(context);
	}

	protected void customize(Context context) {

		if (!isInEditMode()) {
			if (mTypeface == null) {
				String font = "fonts/DINNextLTPro-Condensed.otf";
				mTypeface = Typeface.createFromAsset(context.getAssets(), font);
			}
			setTypeface(mTypeface);
		}

	}
}
