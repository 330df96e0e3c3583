package ws.evvirex.loyalty;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ws.evvirex.core.utils.TextWatcherCreditCard;

/**
 * The card rules of the Clube checkout that its screens lean on. The number and expiry checks
 * are in ValidatorTest; the cart's count, total and quantities in ClubeJobsTest and
 * CarrinhoManagerTest.
 */
@RunWith(RobolectricTestRunner.class)
public class ClubeRulesTest {

	/** Brand codes as the card screen maps them to icons: 1 Visa … 6 JCB, 0 none (pick by hand). */
	@Test
	public void brandIsDetectedFromThePrefixAndTheNumberGrouped() {
		EditText field = new EditText(RuntimeEnvironment.getApplication());
		TextWatcherCreditCard watcher = new TextWatcherCreditCard(field);
		field.addTextChangedListener(watcher);
		String[][] cases = { { "4111111111111111", "1" }, { "5555555555554444", "2" }, { "2221000000000009", "2" },
				{ "378282246310005", "3" }, { "30569309025904", "4" }, { "36", "4" }, { "6011111111111117", "5" },
				{ "65", "5" }, { "3530111333300000", "6" }, { "6362970000457013", "0" }, { "6062828888666688", "0" },
				{ "2720999", "2" }, { "2721", "0" } };
		for (String[] c : cases) {
			field.setText(c[0]);
			assertEquals(c[0], Integer.parseInt(c[1]), watcher.getBandeira());
		}
		field.setText("4111 1111 1111 1111 2222");
		assertEquals("4111-1111-1111-1111-222", field.getText().toString());
		field.setText("************1111");
		assertEquals("****-****-****-1111", field.getText().toString());
	}
}
