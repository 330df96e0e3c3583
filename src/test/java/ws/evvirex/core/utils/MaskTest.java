/*
 * Checks Mask's TextWatcher on Robolectric EditTexts, both with a single mask and with a list of
 * alternatives separated by |.
 */
package ws.evvirex.core.utils;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.widget.EditText;

@RunWith(RobolectricTestRunner.class)
public class MaskTest {

	private EditText field(String mask) {
		EditText editText = new EditText(RuntimeEnvironment.getApplication());
		// The split uses [|] because a bare | is regex alternation; a mask with alternatives goes
		// to the list overload.
		editText.addTextChangedListener(mask.contains("|")
				? Mask.insert(Arrays.asList(mask.split("[|]")), editText)
				: Mask.insert(mask, editText));
		return editText;
	}

	@Test
	public void maskFormatsTypedAndStoredDigits() {
		EditText cpf = field("###.###.###-##");
		// Seven digits fill the mask only as far as they reach, giving 529.982.2.
		cpf.append("5299822");
		assertEquals("529.982.2", cpf.getText().toString());
		cpf.append("4725");
		assertEquals("529.982.247-25", cpf.getText().toString());

		EditText data = field("##/##/####");
		data.setText("");
		data.setText("31121990");
		assertEquals("31/12/1990", data.getText().toString());

		EditText telefone = field("## ####-####|## #####-####");
		// Ten digits are formatted by the first alternative, eleven by the second.
		telefone.setText("1131234567");
		assertEquals("11 3123-4567", telefone.getText().toString());
		telefone.setText("11912345678");
		assertEquals("11 91234-5678", telefone.getText().toString());
	}
}
