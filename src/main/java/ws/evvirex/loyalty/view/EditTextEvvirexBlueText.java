/*
 * Styles an EditTextEvvirex with the registration field background, dark blue 16sp text and
 * vertically centred content; each constructor runs the superclass constructor, then customize.
 */
package ws.evvirex.loyalty.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import ws.evvirex.core.ui.EditTextEvvirex;
import ws.evvirex.loyalty.R;

/**
 * EditText with dark blue text on the registration text field background.
 */
public class EditTextEvvirexBlueText extends EditTextEvvirex {

	public EditTextEvvirexBlueText(Context context, AttributeSet attrs) {
		super(context, attrs);
		customize(context);
	}

	public EditTextEvvirexBlueText(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		customize(context);
	}

	public EditTextEvvirexBlueText(Context context) {
		super(context);
		customize(context);
	}

	protected void customize(Context context) {
		// The base styling runs first, so the background, colour, size and gravity set below
		// replace whatever it applied.
		super.customize(context);
		setBackgroundResource(R.drawable.cadastrotextfield);
		setTextColor(getResources().getColor(R.color.h_cores_azul_escuro));
		setTextSize(16);
		setGravity(Gravity.CENTER_VERTICAL);
	}

}
