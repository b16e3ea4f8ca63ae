/*
 * Walks a delayed order through reservation on a simulated phone. The offer opens the details
 * screen, and accepting shows a confirmation that names the reserved date and time, after which
 * the server's order reads "Delayed". From the reserved button on the browse screen, the driver
 * then either sets off, typing minutes to arrive on the custom input screen, or drops the
 * reservation with a reason from a list. The checks read the screen's text views and the order as
 * the stub server holds it through phone.api.
 */
package com.gardezo.taxiplex.drivers;

import static com.gardezo.taxiplex.drivers.OrderFlow.keyIn;
import static com.gardezo.taxiplex.drivers.OrderFlow.offer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import com.gardezo.taxiplex.drivers.host.Phone;
import com.gardezo.taxiplex.drivers.host.PhoneRunner;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class ReservedOrderActivityTest {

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
    public void aDelayedOrderIsReservedThenTheDriverSetsOff() throws Exception {
        OrderFlow.logInAvailable(phone);
        offer(phone, "5004");
        assertTrue(phone.waitFor(DetailsActivity.class, 5));
        assertEquals("2031.06.01", text("tv_u_details_reserved_date"));
        assertEquals("05:30:00", text("tv_u_details_reserved_time"));
        phone.tap("b_u_details_accept");
        // The confirmation text repeats the reserved date and time shown on the two views checked
        // just above.
        assertEquals("Reserve the order for 2031.06.01 05:30:00?", shadowOf((AlertDialog) phone.dialog()).getMessage().toString());
        phone.choose("positive");
        // Gives the reservation request time to reach the stub server before its order is read.
        phone.waitSeconds(2);
        // The same JSON object is checked again after later taps without being re-read, so the
        // test relies on it reflecting what the server records afterwards.
        JsonObject order = phone.api.order("5004");
        assertEquals("Delayed", order.get("Status").getAsString());
        assertEquals(BrowseActivity.class, phone.front().getClass());
        assertEquals("Reserved orders: 1", text("reservedTxt"));

        phone.tap("resButton");
        assertEquals(ReservedOrderActivity.class, phone.front().getClass());
        assertTrue(text("tv_u_details_pickup").startsWith("Vokieciu g. 4"));
        // On the reserved order's screen, the accept button is relabelled to start the drive
        // instead of reserving.
        assertEquals("Going", text("b_u_details_accept"));
        phone.tap("b_u_details_accept");
        // years ahead: asked first
        phone.choose("positive");
        phone.waitSeconds(1);
        assertEquals(CustomInputActivity.class, phone.front().getClass());
        // Typing 9 on the input screen sends it as the minutes to arrive, and the order moves from
        // "Delayed" to "DelayedArriving".
        keyIn(phone, "9");
        assertEquals("DelayedArriving", order.get("Status").getAsString());
        assertEquals("9", order.get("MinutesToArrive").getAsString());
        assertTrue(text("pickupAddressText").startsWith("Vokieciu g. 4"));
        // The only reservation is now being driven to, so the reserved table on the browse screen
        // is hidden.
        assertFalse(phone.view("reservedTable").isShown());
    }

    @Test
    public void theDriverRejectsHisReservationWithAReason() throws Exception {
        OrderFlow.logInAvailable(phone);
        offer(phone, "5004");
        assertTrue(phone.waitFor(DetailsActivity.class, 5));
        phone.tap("b_u_details_accept");
        phone.choose("positive");
        phone.waitSeconds(2);

        phone.tap("resButton");
        phone.tap("b_u_details_drop");
        assertEquals(DropOrderActivity.class, phone.front().getClass());
        // Row 3 of the reason list is expected to reach the server as the comment
        // "CanceledByClient" on the last status update.
        phone.tapItem("reasonList", 3);
        phone.choose("positive");
        phone.waitSeconds(2);
        JsonObject order = phone.api.order("5004");
        assertEquals("Canceled", order.get("Status").getAsString());
        assertEquals("CanceledByClient", order.getAsJsonObject("LastStatusUpdate").get("Comment").getAsString());
        assertEquals(BrowseActivity.class, phone.front().getClass());
        // After the drop, no reservation is left, so the reserved table is hidden again.
        assertFalse(phone.view("reservedTable").isShown());
    }

    /**
     * Reads the text shown by the view with this id; the view must be a TextView or the cast
     * fails.
     */
    private String text(String id) {
        return ((TextView) phone.view(id)).getText().toString();
    }
}
