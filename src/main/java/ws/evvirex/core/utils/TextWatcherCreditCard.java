package ws.evvirex.core.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Writes a card number in groups of four digits joined by "-" and detects the brand from its
 * prefix: 1 Visa, 2 Mastercard, 3 American Express, 4 Diners, 5 Discover, 6 JCB, 0 unknown.
 * getBandeira is up to date when afterTextChanged returns, so subclasses read it after super.
 */
public class TextWatcherCreditCard implements TextWatcher {

	private final EditText editText;
	private int bandeira;
	private boolean isUpdating;

	public TextWatcherCreditCard(EditText editText) {
		this.editText = editText;
	}

	public int getBandeira() {
		return bandeira;
	}

	public void setBandeira(int bandeira) {
		this.bandeira = bandeira;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (isUpdating)
			return;
		String digits = s.toString().replaceAll("[^0-9*]", ""); // a saved card shows as "************1234"
		if (digits.length() > 19)
			digits = digits.substring(0, 19);
		bandeira = detectaBandeira(digits);
		StringBuilder formatted = new StringBuilder();
		for (int i = 0; i < digits.length(); i++) {
			if (i > 0 && i % 4 == 0)
				formatted.append('-');
			formatted.append(digits.charAt(i));
		}
		if (!formatted.toString().equals(s.toString())) {
			isUpdating = true;
			s.replace(0, s.length(), formatted);
			isUpdating = false;
			editText.setSelection(s.length());
		}
	}

	private static int detectaBandeira(String d) {
		if (d.startsWith("4"))
			return 1;
		if (d.matches("(5[1-5]|222[1-9]|22[3-9]\\d|2[3-6]\\d\\d|27[01]\\d|2720).*"))
			return 2;
		if (d.matches("3[47].*"))
			return 3;
		if (d.matches("(30[0-5]|36|38).*"))
			return 4;
		if (d.matches("(6011|65|64[4-9]).*"))
			return 5;
		if (d.matches("(352[89]|35[3-8]\\d).*"))
			return 6;
		return 0;
	}
}
