/*
 * Takes two orders on a simulated phone, one accepted from its details screen and one from the
 * offer list, then pages through the taken-orders screen and makes the second order current. The
 * "(n/m)" counter and the pickup text show which order the pager is on. The make-active button is
 * hidden for the order that is already current.
 */
package com.gardezo.taxiplex.drivers;

import static com.gardezo.taxiplex.drivers.OrderFlow.keyIn;
import static com.gardezo.taxiplex.drivers.OrderFlow.offer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.gardezo.taxiplex.drivers.host.Phone;
import com.gardezo.taxiplex.drivers.host.PhoneRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class TakenOrderInfoActivityTest {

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
    public void bothTakenOrdersShowAndTheNextOneBecomesCurrent() throws Exception {
        OrderFlow.logInAvailable(phone);
        offer(phone, "5003");
        assertTrue(phone.waitFor(DetailsActivity.class, 5));
        phone.tap("b_u_details_accept");
        // The first order, 5003, is accepted with 7 minutes to arrive and becomes current.
        keyIn(phone, "7");
        offer(phone, "5002");
        phone.waitSeconds(1);
        // The second offer is accepted from list row 0 with 4 minutes, so the driver then holds
        // two orders, as the button text confirms.
        OrderFlow.accept(phone, 0, "4");
        assertEquals("Orders: 2", text("infoButton"));

        phone.tap("infoButton");
        assertEquals(TakenOrderInfoActivity.class, phone.front().getClass());
        assertEquals("(1/2)", text("tv_u_details_orders_count"));
        assertTrue(text("tv_u_details_pickup").startsWith("Ukmerges g. 220"));
        // Page 1 shows the current order, so it offers no make-active button.
        assertFalse(phone.view("b_u_details_make_active").isShown());
        phone.tap("ib_u_details_next");
        assertEquals("(2/2)", text("tv_u_details_orders_count"));
        assertTrue(text("tv_u_details_pickup").startsWith("Gedimino pr. 9"));

        phone.tap("b_u_details_make_active");
        assertEquals(BrowseActivity.class, phone.front().getClass());
        assertTrue(text("pickupAddressText").startsWith("Gedimino pr. 9"));
        // The made-current order was given 4 minutes a few seconds ago, so its countdown reads
        // 3:5x; the failure message shows the actual text.
        assertTrue(text("timeTxt"), text("timeTxt").startsWith("3:5"));
    }

    /**
     * Reads the text of the view with this id; the view must be a TextView.
     */
    private String text(String id) {
        return ((TextView) phone.view(id)).getText().toString();
    }
}
