/*
 * Checks the floating bubble that appears over other apps when an order is offered while the app
 * is in the background. Setup allows drawing overlays, marks order 5001 Taken, logs in and taps
 * rl_nd_status before each test. offer copies 5001 under a new id and sends it through the fake
 * dispatcher. A drag of the bubble onto itself acts as a tap: it removes the bubble and opens that
 * order's details. Dragging it onto the bottom strip removes the bubble and stops its service.
 */
package com.gardezo.taxiplex.drivers.systemalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.gardezo.taxiplex.drivers.BrowseActivity;
import com.gardezo.taxiplex.drivers.DetailsActivity;
import com.gardezo.taxiplex.drivers.host.Phone;
import com.gardezo.taxiplex.drivers.host.PhoneRunner;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowSettings;

import java.util.HashMap;

@RunWith(PhoneRunner.class)
public class SystemAlertServiceTest {

    private Phone phone;

    @Before
    public void launch() throws Exception {
        phone = new Phone().launch();
        ShadowSettings.setCanDrawOverlays(true);
        phone.api.order("5001").addProperty("Status", "Taken");
        phone.logIn("jonas", "taxi123");
        assertTrue(phone.waitFor(BrowseActivity.class, 20));
        phone.tap("rl_nd_status");
        phone.waitSeconds(1);
    }

    @After
    public void close() throws Exception {
        phone.close();
    }

    private View bubble() {
        // Returns null when no window holds the bubble layout, which is how the tests see that it
        // is gone.
        return phone.windowView("layout_system_alert_rl");
    }

    private void offer(String orderId) throws Exception {
        // deepCopy leaves the fixture 5001 unchanged while the copy gets its own id.
        JsonObject order = phone.api.order("5001").deepCopy();
        order.addProperty("OrderIDString", orderId);
        phone.dispatcher.offerOrder("3", order, new HashMap<>());
    }

    @Test
    public void aNewOrderInTheBackgroundShowsTheBubbleWhoseTapOpensTheOrder() throws Exception {
        phone.home();
        offer("5002");
        assertTrue(phone.waitUntil(() -> bubble() != null, 5));
        // Dropping the bubble where it started counts as a tap.
        phone.drag(bubble(), bubble());
        assertNull(bubble());
        assertTrue(phone.waitFor(DetailsActivity.class, 5));
        assertEquals("5002", phone.front().getIntent().getStringExtra("ORDER_KEY"));
    }

    @Test
    public void draggingTheBubbleOntoTheBottomStripRemovesIt() throws Exception {
        phone.home();
        offer("5002");
        assertTrue(phone.waitUntil(() -> bubble() != null, 5));
        phone.drag(bubble(), phone.windowView("layout_system_alert_remove_fl_button_container"));
        assertNull(bubble());
        assertNull(phone.service(SystemAlertService.class));
    }
}
