package ws.evvirex.core.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.Collections;
import java.util.List;

/**
 * Input masks: "#" stands for one digit, any other character is written as is, e.g. "##/##/####".
 * insert returns the watcher without attaching it; the caller adds and removes it.
 */
public class Mask {

	public static String unmask(String s) {
		return s.replaceAll("[^0-9]", "");
	}

	public static TextWatcher insert(String mask, EditText editText) {
		return insert(Collections.singletonList(mask), editText);
	}

	/**
	 * With several masks, the one with the fewest "#" that still holds every digit typed is used
	 * (e.g. 8- and 9-digit phones); past all of them, the longest.
	 */
	public static TextWatcher insert(final List<String> masks, final EditText editText) {
		return new TextWatcher() {
			boolean isUpdating;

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
				String formatted = format(masks, unmask(s.toString()));
				if (!formatted.equals(s.toString())) {
					isUpdating = true;
					s.replace(0, s.length(), formatted);
					isUpdating = false;
					editText.setSelection(s.length());
				}
			}
		};
	}

	private static int places(String mask) {
		return mask.replaceAll("[^#]", "").length();
	}

	static String format(List<String> masks, String digits) {
		String mask = null;
		for (String m : masks) {
			if (mask == null || (places(mask) < digits.length() ? places(m) > places(mask)
					: places(m) >= digits.length() && places(m) < places(mask)))
				mask = m;
		}
		StringBuilder out = new StringBuilder();
		int i = 0;
		for (char c : mask.toCharArray()) {
			if (i >= digits.length())
				break;
			out.append(c == '#' ? digits.charAt(i++) : c);
		}
		return out.toString();
	}
}
