/*
 * Drives the minutes keypad that follows an accept or a late report, and checks what the phone's
 * API data records and what the screens show afterwards. Each test gets a freshly launched Phone
 * and closes it afterwards, and reaches work through OrderFlow.logInAvailable and dispatcher
 * offers. The first test follows one order from accept through two late reports until its timer
 * runs out. The second checks how a refused, unchanged or taken accept, and a reject, each leave
 * Browse's list.
 */
package com.gardezo.taxiplex.drivers;

import static com.gardezo.taxiplex.drivers.OrderFlow.keyIn;
import static com.gardezo.taxiplex.drivers.OrderFlow.offer;
import static com.gardezo.taxiplex.drivers.OrderFlow.rows;
import static com.gardezo.taxiplex.drivers.OrderFlow.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.gardezo.taxiplex.drivers.host.Phone;
import com.gardezo.taxiplex.drivers.host.PhoneRunner;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

@RunWith(PhoneRunner.class)
public class CustomInputActivityTest {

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
    public void acceptWithMinutesToThePickupThenReportLateUntilTheTimerEnds() throws Exception {
        OrderFlow.logInAvailable(phone);
        offer(phone, "5003");
        assertTrue(phone.waitFor(DetailsActivity.class, 5));

        phone.tap("b_u_details_accept");
        assertTrue(text("lateMsg").startsWith("In how many minutes will you reach Ukmerges g. 220"));
        keyIn(phone, "7");
        // The order is fetched once and read again after each keypad answer, so the later checks
        // rely on the API changing this same object.
        JsonObject order = phone.api.order("5003");
        assertEquals("Arriving", order.get("Status").getAsString());
        assertEquals("7", order.get("MinutesToArrive").getAsString());
        assertEquals(BrowseActivity.class, phone.front().getClass());
        assertTrue(text("pickupAddressText").startsWith("Ukmerges g. 220"));
        // The timer counts down from the keyed minutes: 7 minutes less the two seconds keyIn waits
        // reads about 6:58, hence the prefix 6:5; the timer text doubles as the failure message.
        assertTrue(text("timeTxt"), text("timeTxt").startsWith("6:5"));

        phone.tapText("Late");
        assertTrue(text("lateMsg").startsWith("How many minutes late will you be at Ukmerges g. 220"));
        keyIn(phone, "3");
        assertEquals("Late", order.get("Status").getAsString());
        assertEquals("3", order.get("MinutesToArrive").getAsString());
        // 3 late minutes count down the same way, to about 2:58.
        assertTrue(text("timeTxt"), text("timeTxt").startsWith("2:5"));

        // when the order's timer runs out, the driver is asked again how late he will be
        phone.tapText("Late");
        // Keying 0 leaves no minutes on the timer, so it runs out straight away.
        keyIn(phone, "0");
        assertEquals("0", order.get("MinutesToArrive").getAsString());
        assertEquals(CustomInputActivity.class, phone.front().getClass());
        assertTrue(text("lateMsg").startsWith("How many minutes late will you be at Ukmerges g. 220"));
    }

    @Test
    public void theServerRefusesAnAcceptOrSaysTheOrderIsGoneAndARejectStaysOnThePhone() throws Exception {
        OrderFlow.logInAvailable(phone);
        JsonObject order = phone.api.order("5003");
        // accepted already with these minutes (say, from the dispatcher's desk): nothing changes (304)
        order.addProperty("Driver", "jonas");
        order.addProperty("Status", "Arriving");
        order.addProperty("MinutesToArrive", "6");
        offer(phone, "5003");
        assertTrue(phone.waitFor(DetailsActivity.class, 5));
        phone.tap("b_u_details_accept");
        keyIn(phone, "6");
        // The API data already holds jonas, Arriving and 6, so accepting with 6 changes nothing:
        // the phone shows the generic failure toast and the offer stays listed.
        assertEquals(phone.app.getString(R.string.order_failed_error), ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows(phone).size());

        // the balance fell below the minimum (403)
        phone.api.driver("jonas").addProperty("balance", 50);
        // Row 0 is the only offer left, so the same order is tried again, now with 4 minutes.
        OrderFlow.accept(phone, 0, "4");
        assertEquals(phone.app.getString(R.string.order_insufficient_error), ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows(phone).size());

        // another driver took it (410): it leaves the list
        order.addProperty("Driver", "ruta");
        OrderFlow.accept(phone, 0, "4");
        assertEquals(phone.app.getString(R.string.order_taken_error), ShadowToast.getTextOfLatestToast());
        // Unlike the two refusals above, this answer removes the offer, leaving no rows.
        assertEquals(0, rows(phone).size());

        // a rejected offer leaves the list; the server is not told
        offer(phone, "5002");
        assertTrue(phone.waitFor(DetailsActivity.class, 5));
        phone.tap("b_u_details_drop");
        phone.choose("positive");
        phone.waitSeconds(1);
        assertEquals(BrowseActivity.class, phone.front().getClass());
        assertEquals(0, rows(phone).size());
        // The reject only removed the row: order 5002 in the API data never got a Driver field.
        assertFalse(phone.api.order("5002").has("Driver"));
    }

    /**
     * Reads a view's text by its id name; the view must be a TextView or the cast fails.
     */
    private String text(String id) {
        return ((TextView) phone.view(id)).getText().toString();
    }
}
