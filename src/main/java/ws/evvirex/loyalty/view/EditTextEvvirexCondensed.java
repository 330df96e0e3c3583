/*
 * Styles an EditTextEvvirex with a white field background, 10px side padding and 16sp vertically
 * centred text, plus the condensed DIN Next font and default edit-text colour outside the layout
 * editor; all three constructors call customize after the superclass constructor.
 */
package ws.evvirex.loyalty.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;

import ws.evvirex.core.ui.EditTextEvvirex;
import ws.evvirex.loyalty.R;

/**
 * Custom EditText with the condensed DIN Next font
 */
public class EditTextEvvirexCondensed extends EditTextEvvirex {

	/**
	 * Loaded from assets by the first instance and reused by every later instance of this class.
	 */
	private static Typeface mTypeface;

	public EditTextEvvirexCondensed(Context context, AttributeSet attrs) {
		super(context, attrs);
		customize(context);
	}

	public EditTextEvvirexCondensed(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		customize(context);
	}

	public EditTextEvvirexCondensed(Context context) {
		super(context);
		customize(context);
	}

	protected void customize(Context context) {

		// In the layout editor preview the font asset and colour are skipped, while background,
		// padding, size and gravity still apply.
		if (!isInEditMode()) {
			if (mTypeface == null) {
				String font = "fonts/DINNextLTPro-Condensed.otf";
				mTypeface = Typeface.createFromAsset(context.getAssets(), font);
			}
			setTextColor(getResources()
					.getColor(R.color.h_default_editText));
			setTypeface(mTypeface);
		}
		setBackgroundResource(R.drawable.textfield_branco);
		setPadding(10, 0, 10, 0);
		setTextSize(16);
		setGravity(Gravity.CENTER_VERTICAL);

	}
}
