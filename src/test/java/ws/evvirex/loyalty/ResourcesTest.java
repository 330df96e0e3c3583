/*
 * Inflates several layouts to check that they yield the project's own views, and reads string
 * settings with the same parsers the app uses.
 */
package ws.evvirex.loyalty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ws.evvirex.core.ui.EditTextEvvirex;
import ws.evvirex.core.ui.FlowLayout;
import ws.evvirex.core.ui.TextViewEvvirex;
import ws.evvirex.core.ui.VerticalViewPager;
import ws.evvirex.loyalty.view.HorizontalListView;

/** The resources that the code inflates and parses. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private View inflate(int layout) {
        // A null parent inflates the layout's root on its own and returns it.
        return LayoutInflater.from(context).inflate(layout, null);
    }

    @Test
    public void layoutsInflateWithTheProjectsOwnViews() {
        TextViewEvvirex title = (TextViewEvvirex) inflate(R.layout.row_campaign_points_list_adapter).findViewById(R.id.row_points_list_title);
        // The custom text view must come with a typeface.
        assertNotNull(title.getTypeface());
        assertTrue(inflate(R.layout.activity_filter_category).findViewById(R.id.filterTextBuscar) instanceof EditTextEvvirex);
        assertTrue(inflate(R.layout.junte_fragment_campaign_points).findViewById(R.id.CampaignPointsPainelSelos) instanceof FlowLayout);
        assertTrue(inflate(R.layout.activity_notifications).findViewById(R.id.notificationsViewPager) instanceof VerticalViewPager);
        assertTrue(inflate(R.layout.activity_card_builder).findViewById(R.id.horizontalListView) instanceof HorizontalListView);
    }

    @Test
    public void settingsParseAsTheCodeReadsThem() {
        // parseInt and parseDouble throw on malformed values, so an unparsable setting fails the
        // test even with no value asserted.
        Integer.parseInt(context.getString(R.string.beacon_bye_timeout));
        assertEquals(-1, Integer.parseInt(context.getString(R.string.singleStoreId)));
        Double.parseDouble(context.getString(R.string.locationFakeLat));
        assertTrue(Boolean.parseBoolean(context.getString(R.string.encodeUseFake)));
        // The service URL must point at the local host, where the tests' server listens.
        assertTrue(context.getString(R.string.service_url).startsWith("http://127.0.0.1:"));
    }
}
