/*
 * Opens the information screen from the navigation drawer and checks its three parts: balance and
 * driver data, the peak-hours table paged by ranges of days, and the orders list paged one day at
 * a time. The first test uses the stub server's driver statistics as they are. The second puts
 * seven empty days in front and adds one extra order so the paging limits and the ordering by time
 * show. openInformation waits until the balance value is visible, which the tests treat as the
 * data having loaded.
 */
package com.gardezo.taxiplex.drivers.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardezo.taxiplex.drivers.DriverSteps;
import com.gardezo.taxiplex.drivers.R;
import com.gardezo.taxiplex.drivers.host.Phone;
import com.gardezo.taxiplex.drivers.host.PhoneRunner;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

@RunWith(PhoneRunner.class)
public class InformationActivityTest {

    private Phone phone;

    @Before
    public void launch() throws Exception {
        phone = new Phone().launch();
    }

    @After
    public void close() throws Exception {
        phone.close();
    }

    private String text(String id) {
        return ((TextView) phone.view(id)).getText().toString();
    }

    private void openInformation() {
        phone.tap("rl_nd_information");
        assertTrue(phone.waitFor(InformationActivity.class, 5));
        // The balance view stays hidden until the data arrives, so its visibility is polled for up
        // to 10 seconds.
        assertTrue(phone.waitUntil(() -> phone.view("tv_a_information_balance_value").getVisibility() == View.VISIBLE, 10));
    }

    @Test
    public void showsBalanceDriverDataPeakHoursAndTheOrdersOfADay() {
        DriverSteps.logInWithoutOffers(phone);
        openInformation();

        assertEquals("25.50 EUR", text("tv_a_information_balance_value"));
        assertEquals("Jonas Petraitis (jonas)", text("tv_a_information_name"));
        assertEquals("Call name: 55", text("tv_a_information_call_name"));
        assertEquals("Toyota Prius, ABC123", text("tv_a_information_car_mmr"));
        assertTrue(text("tv_a_information_tariffs").startsWith("City, day: 0.80 EUR/km"));

        phone.tap("tv_a_information_tab_peak_hours");
        // Peak-hour rows load after the tab is opened, so the shown texts are polled until the
        // later day appears.
        assertTrue(phone.waitUntil(() -> phone.shownTexts().contains("[tv_v_i_date] 12-15 (Tuesday)"), 10));
        assertEquals("2026-12-14 - 2026-12-15", text("tv_a_information_bottom_tab_peak_hours_current"));
        assertTrue(phone.shownTexts().contains("[tv_v_i_date] 12-14 (Monday)"));
        // the hour table: on 12-15 hour 8 is a peak hour with orders, hour 9 has orders only
        ViewGroup table = (ViewGroup) ((ViewGroup) phone.view("ll_a_information_tab_peak_hours")).getChildAt(0);
        ViewGroup day = (ViewGroup) table.getChildAt(2);
        // Child 0 of a day row comes before the hour cells, so hour h sits at child 1 + h: hour 8
        // shows the peak icon, hour 9 only the data icon, and hour 10 neither.
        assertEquals(View.VISIBLE, day.getChildAt(1 + 8).findViewById(R.id.iv_v_i_data_peak).getVisibility());
        assertEquals(View.GONE, day.getChildAt(1 + 9).findViewById(R.id.iv_v_i_data_peak).getVisibility());
        assertEquals(View.VISIBLE, day.getChildAt(1 + 9).findViewById(R.id.iv_v_i_data).getVisibility());
        assertEquals(View.GONE, day.getChildAt(1 + 10).findViewById(R.id.iv_v_i_data).getVisibility());

        phone.tap("tv_a_information_tab_my_orders");
        assertEquals("2026-12-14", text("tv_a_information_bottom_tab_my_orders_current"));
        assertTrue(phone.shownTexts().contains("[tv_r_mo_pickup_address] Gedimino pr. 9"));
        // Paging forward moves the orders list by a single day.
        phone.tap("iv_a_information_bottom_tab_my_orders_next");
        assertEquals("2026-12-15", text("tv_a_information_bottom_tab_my_orders_current"));
        assertTrue(phone.shownTexts().contains("[tv_r_mo_pickup_address] Pilies g. 1"));
    }

    @Test
    public void peakHoursComeInDayRangesAndTheOrdersOfADayByTime() {
        JsonArray statistics = new JsonArray();
        // Adds seven empty days, numbered 7 to 13, zero-padded below 10 so that day 7 becomes
        // "07".
        for (int day = 7; day <= 13; day++) {
            statistics.add(JsonParser.parseString("{\"day\": \"2026-12-" + (day < 10 ? "0" : "") + day + "\", \"hours\": []}"));
        }
        // The server's own days follow the added seven, so index 8 is the second server day and
        // hours index 1 gets the extra order.
        statistics.addAll(phone.api.driver("jonas").getAsJsonArray("statistics"));
        statistics.get(8).getAsJsonObject().getAsJsonArray("hours").get(1).getAsJsonObject().getAsJsonArray("orders").add(JsonParser.parseString(
                "{\"pickupAddress\": \"Vokieciu g. 2\", \"destinationAddress\": \"Stoties g. 1\", \"price\": 5.0, \"commission\": 0.5, \"created\": 1797318000, \"completed\": 1797318600}"));
        phone.api.driver("jonas").add("statistics", statistics);
        DriverSteps.logInWithoutOffers(phone);
        openInformation();
        // The page size for peak hours is read from the activity itself, so the expected ranges
        // follow whatever it is.
        int peakSize = ((InformationActivity) phone.front()).getPeakSize();

        phone.tap("tv_a_information_tab_peak_hours");
        assertTrue(phone.waitUntil(() -> text("tv_a_information_bottom_tab_peak_hours_current").length() > 0, 10));
        // The first page runs from day 7 to day 6 + peakSize; with peakSize 7 that is 07 to 13,
        // and there is no earlier page to go back to.
        assertEquals("2026-12-07 - 2026-12-" + String.format("%02d", 6 + peakSize), text("tv_a_information_bottom_tab_peak_hours_current"));
        assertEquals(View.GONE, phone.view("iv_a_information_bottom_tab_peak_hours_prev").getVisibility());
        phone.tap("iv_a_information_bottom_tab_peak_hours_next");
        // The second page starts at day 7 + peakSize and is cut at the last day, 15; with peakSize
        // 7 that gives 14 to 15.
        assertEquals("2026-12-" + String.format("%02d", 7 + peakSize) + " - 2026-12-" + String.format("%02d", Math.min(15, 6 + 2 * peakSize)),
                text("tv_a_information_bottom_tab_peak_hours_current"));
        assertTrue(phone.waitUntil(() -> phone.shownTexts().contains("[tv_v_i_date] 12-15 (Tuesday)"), 10));
        phone.tap("iv_a_information_bottom_tab_peak_hours_prev");
        // Going back returns to the page that starts at the first day.
        assertTrue(text("tv_a_information_bottom_tab_peak_hours_current").startsWith("2026-12-07 - "));

        phone.tap("tv_a_information_tab_my_orders");
        assertEquals("2026-12-07", text("tv_a_information_bottom_tab_my_orders_current"));
        assertEquals("No orders in this period", text("tv_a_information_tab_my_orders_no_data"));
        // Eight taps from day 7 reach day 15, the last day with data, where the next arrow is
        // hidden.
        for (int i = 0; i < 8; i++) {
            phone.tap("iv_a_information_bottom_tab_my_orders_next");
        }
        assertEquals("2026-12-15", text("tv_a_information_bottom_tab_my_orders_current"));
        List<String> shown = phone.shownTexts();
        // The added order must be listed before the server's own order on that day, which the test
        // takes as ordering by time.
        assertTrue(shown.indexOf("[tv_r_mo_pickup_address] Vokieciu g. 2") < shown.indexOf("[tv_r_mo_pickup_address] Pilies g. 1"));
        assertEquals(View.GONE, phone.view("iv_a_information_bottom_tab_my_orders_next").getVisibility());
    }
}
