package ws.evvirex.loyalty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ws.evvirex.loyalty.JunteJobsTest.earn;
import static ws.evvirex.loyalty.JunteJobsTest.find;
import static ws.evvirex.loyalty.JunteJobsTest.junte;
import static ws.evvirex.loyalty.JunteJobsTest.names;
import static ws.evvirex.loyalty.JunteJobsTest.redeemed;
import static ws.evvirex.loyalty.JunteJobsTest.tapRow;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import ws.evvirex.loyalty.activity.SplashActivity;

/** The rules under the Junte & Troque screens: prize reachable or missing, the balance shown, the store search. */
@Config(qualifiers = "w360dp-h800dp")
public class JunteRulesTest extends AppTest {

	@Test
	public void aPrizeIsReachableAtItsPointsAndOtherwiseShowsWhatIsMissing() throws Exception {
		earn(loggedIn(), "1", 5);
		final SplashActivity main = junte(launch());
		tapRow(main.findViewById(R.id.pontuarList), "Café Central");
		until(() -> texts(main).contains("Você tem 5 pontos"));
		View list = main.findViewById(R.id.campaignPrizeList);
		View expresso = (View) find(list, "Café expresso").getParent().getParent();
		assertEquals(View.VISIBLE, expresso.findViewById(R.id.row_points_list_button).getVisibility());
		assertEquals(View.GONE, expresso.findViewById(R.id.row_points_list_missing_layout).getVisibility());
		assertTrue(texts(list).contains("Cappuccino\nFaltam 5 pontos"));
	}

	@Test
	public void theBalanceShownIsWhatWasEarnedLessWhatWasRedeemed() throws Exception {
		JSONObject user = loggedIn();
		redeemed(user, earn(user, "1", 13), 12);
		final SplashActivity main = junte(launch());
		tapRow(main.findViewById(R.id.pontuarList), "Café Central");
		until(() -> texts(main).contains("Você tem 3 pontos"));
		assertTrue(texts(main).contains("Café expresso\nFaltam 2 pontos"));
	}

	@Test
	public void theStoreSearchMatchesNameOrAddressInAnyCaseFromTwoLetters() throws Exception {
		final SplashActivity main = junte(launch());
		final ListView list = main.findViewById(R.id.pontuarList);
		EditText buscar = main.findViewById(R.id.pontuarTextBuscar);
		buscar.setText("MODA");
		until(() -> list.getCount() == 1);
		assertEquals("Moda Jardins\n", names(list));
		buscar.setText("paulista");
		until(() -> names(list).equals("Café Central\n"));
		buscar.setText("a");
		until(() -> list.getCount() == 3);
	}
}
