package com.gardezo.taxiplex.drivers.rabbit;

import static com.gardezo.taxiplex.drivers.OrderFlow.offer;
import static com.gardezo.taxiplex.drivers.OrderFlow.rows;
import static com.gardezo.taxiplex.drivers.OrderFlow.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import com.gardezo.taxiplex.drivers.DetailsActivity;
import com.gardezo.taxiplex.drivers.OrderFlow;
import com.gardezo.taxiplex.drivers.R;
import com.gardezo.taxiplex.drivers.host.Phone;
import com.gardezo.taxiplex.drivers.host.PhoneRunner;
import com.gardezo.taxiplex.drivers.systemalert.SystemAlertService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

@RunWith(PhoneRunner.class)
public class OfferedOrdersTest {

    private Phone phone;

    @Before
    public void launch() throws Exception {
        phone = new Phone().launch();
    }

    @After
    public void close() throws Exception {
        phone.close();
    }

    @Test
    public void offersShowInBrowseWithTheirValuesASoundAndTheTopRanking() throws Exception {
        OrderFlow.logInAvailable(phone);

        offer(phone, "5002", "Fare", 12, "EstimatedTravelTimeSec", 600, "Duration", 300, "OrderListMsg", "Airport");
        // the only offer opens at once
        assertTrue(phone.waitFor(DetailsActivity.class, 5));
        phone.back();
        assertTrue(rows(phone).get(0), rows(phone).get(0).startsWith("Gedimino pr. 9, Vilnius"));
        assertTrue(rows(phone).get(0), rows(phone).get(0).endsWith(" | [r=0.1 km.] [->A ~5 min.] Airport"));
        assertTrue(phone.sounds.contains(R.raw.new_order));

        // one shown offer is the minimum: the next waits until the first has been shown for the minimum time
        offer(phone, "5003", "Fare", 30, "EstimatedTravelTimeSec", 900, "Duration", 600);
        phone.waitSeconds(2);
        assertEquals(1, rows(phone).size());
        assertTrue(rows(phone).toString(), waitUntil(phone, 12, () -> rows(phone).size() == 2));
        // the better fare per hour (30 for 25 min against 12 for 15 min) is ranked first
        assertEquals(R.drawable.ic_top_1, topIcon("Ukmerges g. 220"));
        assertEquals(R.drawable.ic_top_2, topIcon("Gedimino pr. 9"));
    }

    @Test
    public void theListAddsTheNearestWaitingOfferAndKeepsToTheMaximum() throws Exception {
        phone.api.driver("jonas").getAsJsonObject("settings").addProperty("minOrderShowTime", 2);
        OrderFlow.logInAvailable(phone);
        PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putBoolean("OpenNewOrderAutomatically", false).commit();

        offer(phone, "5002");
        offer(phone, "5003");
        offer(phone, "5001");
        offer(phone, "5005");
        assertTrue(rows(phone).toString(), waitUntil(phone, 2, () -> rows(phone).size() == 1));
        // after two seconds the nearest waiting offer (Pilies g., 0.7 km) is added, then the next nearest
        assertTrue(rows(phone).toString(), waitUntil(phone, 4, () -> rows(phone).size() == 2));
        assertTrue(rows(phone).toString(), rows(phone).stream().anyMatch(r -> r.startsWith("Pilies g. 1")));
        assertTrue(rows(phone).toString(), waitUntil(phone, 4, () -> rows(phone).size() == 3));
        // an offer without an estimate to the pickup shows only its distance
        assertTrue(rows(phone).toString(), rows(phone).stream().anyMatch(r -> r.startsWith("Kalvariju g. 2") && r.endsWith(" | [r=0.9 km.]")));

        // three is the maximum: the farthest (Ukmerges g., 6.7 km) is shown in turn and taken off again
        phone.waitSeconds(5);
        List<String> shown = rows(phone);
        assertEquals(3, shown.size());
        assertTrue(shown.toString(), shown.stream().noneMatch(r -> r.startsWith("Ukmerges")));
    }

    @Test
    public void anOfferWhileTheAppIsInTheBackgroundOpensTheBubble() throws Exception {
        OrderFlow.logInAvailable(phone);
        phone.allowDrawingOverApps();
        phone.home();

        offer(phone, "5002");
        assertTrue(waitUntil(phone, 5, () -> phone.service(SystemAlertService.class) != null));

        phone.returnToApp();
        assertNull(phone.service(SystemAlertService.class));
        assertEquals(1, rows(phone).size());
    }

    /** The top-ranking icon shown in the row of the offer at this address. */
    private int topIcon(String address) {
        ListView list = (ListView) phone.view("orderList");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (rows(phone).get(i).startsWith(address)) {
                View icon = row.findViewById(R.id.iv_oi_top);
                assertEquals(View.VISIBLE, icon.getVisibility());
                assertNotNull(icon.getBackground());
                return shadowOf(icon.getBackground()).getCreatedFromResId();
            }
        }
        throw new AssertionError("no row for " + address);
    }
}
