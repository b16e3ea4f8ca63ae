/*
 * Checks the reason screen reached from Drop. Dropping an accepted order cancels it with the
 * chosen reason, while rejecting a further offer records its reason and leaves the accepted trip
 * running. Both tests first accept order 5003 with 7 minutes to the pickup, on a phone launched
 * fresh and closed after each test.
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
public class DropOrderActivityTest {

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
    public void theDriverDropsHisOrderWithAReason() throws Exception {
        OrderFlow.logInAvailable(phone);
        offer(phone, "5003");
        assertTrue(phone.waitFor(DetailsActivity.class, 5));
        phone.tap("b_u_details_accept");
        keyIn(phone, "7");

        phone.tapText("Drop");
        // The third reason is picked; the API later records it as the comment BadAddress.
        phone.tapItem("reasonList", 2);
        assertEquals("Drop this order?", shadowOf((AlertDialog) phone.dialog()).getMessage().toString());
        phone.choose("positive");
        // The two-second wait gives the cancel time to reach the API data before it is read.
        phone.waitSeconds(2);
        JsonObject order = phone.api.order("5003");
        assertEquals("Canceled", order.get("Status").getAsString());
        assertEquals("BadAddress", order.getAsJsonObject("LastStatusUpdate").get("Comment").getAsString());
        assertEquals(BrowseActivity.class, phone.front().getClass());
        // With the order canceled, Browse no longer shows the pickup panel.
        assertFalse(phone.view("pickupTable").isShown());
    }

    @Test
    public void rejectingAVoiceOfferWithAReasonKeepsTheTrip() throws Exception {
        OrderFlow.logInAvailable(phone);
        offer(phone, "5003");
        assertTrue(phone.waitFor(DetailsActivity.class, 5));
        phone.tap("b_u_details_accept");
        keyIn(phone, "7");

        offer(phone, "5007");
        // The one-second wait lets offer 5007 reach Browse's list, where it is the only row.
        phone.waitSeconds(1);
        phone.tapItem("orderList", 0);
        phone.tap("b_u_details_drop");
        assertEquals(DropOrderActivity.class, phone.front().getClass());
        // For an offer the first reason reads Fake order, and the API receives it as
        // rejectFakeOrder.
        assertEquals("Fake order", OrderFlow.text(phone, "reasonList", 0));
        phone.tapItem("reasonList", 0);
        phone.choose("positive");
        phone.waitSeconds(2);
        assertEquals("rejectFakeOrder", phone.api.order("5007").getAsJsonObject("LastStatusUpdate").get("Comment").getAsString());
        assertEquals(0, OrderFlow.rows(phone).size());
        // the order being driven to is still there
        assertTrue(phone.view("pickupTable").isShown());
        assertTrue(((TextView) phone.view("pickupAddressText")).getText().toString().startsWith("Ukmerges g. 220"));
        assertEquals("Arriving", phone.api.order("5003").get("Status").getAsString());
    }
}
