/*
 * Sends order status messages from the fake dispatcher into a logged-in, available driver's app
 * and checks what the driver then sees. Each test launches a fresh Phone, offers orders with
 * OrderFlow.offer and then sends a status code with OrderFlow.status. In these tests 2 marks an
 * offer as reserved by another driver, 3 takes it away, and 8 cancels it with a reason. When the
 * order being driven or the driver's own reservation is cancelled, a dialog appears, and it must
 * be dismissed before the pickup or reserved table hides.
 */
package com.gardezo.taxiplex.drivers.rabbit;

import static com.gardezo.taxiplex.drivers.OrderFlow.keyIn;
import static com.gardezo.taxiplex.drivers.OrderFlow.offer;
import static com.gardezo.taxiplex.drivers.OrderFlow.rows;
import static com.gardezo.taxiplex.drivers.OrderFlow.status;
import static com.gardezo.taxiplex.drivers.OrderFlow.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.gardezo.taxiplex.drivers.BrowseActivity;
import com.gardezo.taxiplex.drivers.DetailsActivity;
import com.gardezo.taxiplex.drivers.OrderFlow;
import com.gardezo.taxiplex.drivers.R;
import com.gardezo.taxiplex.drivers.host.Phone;
import com.gardezo.taxiplex.drivers.host.PhoneRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class OrderStatusMessagesTest {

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
    public void theDispatcherRemovesAndCancelsOffersAndCancelsTheOrderBeingDriven() throws Exception {
        OrderFlow.logInAvailable(phone);
        // With automatic opening turned off, new offers stay in the list instead of opening their
        // details, so the row counts can be read directly.
        PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putBoolean("OpenNewOrderAutomatically", false).commit();
        offer(phone, "5002");
        assertTrue(waitUntil(phone, 3, () -> rows(phone).size() == 1));
        // The row count is checked right after the call with no wait, so the removal must already
        // show by the time status returns.
        status(phone, "5002", 3, null);
        assertEquals(0, rows(phone).size());
        offer(phone, "5005");
        assertTrue(waitUntil(phone, 3, () -> rows(phone).size() == 1));
        // Cancelling an offer that was never accepted only takes its row off; nothing here asserts
        // that the reason is shown.
        status(phone, "5005", 8, "Passenger found another taxi");
        assertEquals(0, rows(phone).size());

        offer(phone, "5003");
        phone.waitSeconds(1);
        // Accepting the first row through OrderFlow.accept makes 5003 the order being driven,
        // which is why the pickup table is then shown.
        OrderFlow.accept(phone, 0, "7");
        assertTrue(phone.view("pickupTable").isShown());
        // Unlike an offer, a cancelled driven order raises a dialog: its message carries the
        // reason, its title starts with the pickup address, and the cancel sound plays.
        status(phone, "5003", 8, "Passenger changed plans");
        AlertDialog dialog = (AlertDialog) phone.dialog();
        assertEquals("The order was cancelled.\nReason: Passenger changed plans", shadowOf(dialog).getMessage().toString());
        assertTrue(shadowOf(dialog).getTitle().toString().startsWith("Ukmerges g. 220"));
        assertTrue(phone.sounds.contains(R.raw.cancel));
        // The pickup table hides only after the dialog's positive button is chosen.
        phone.choose("positive");
        assertFalse(phone.view("pickupTable").isShown());
    }

    @Test
    public void anOfferReservedByAnotherDriverTurnsGreyAndStaysThroughARemoval() throws Exception {
        OrderFlow.logInAvailable(phone);
        offer(phone, "5002");
        assertTrue(phone.waitFor(DetailsActivity.class, 5));

        // Status 2 arrives while the offer's details are open.
        status(phone, "5002", 2, null);
        // the reservation closes the offer's details
        assertEquals(BrowseActivity.class, phone.front().getClass());
        // The offer reserved by someone else stays in the list, and its address is drawn grey.
        assertEquals(Color.GRAY, addressColor());
        // A later removal does not take the greyed row off, so one row remains.
        status(phone, "5002", 3, null);
        assertEquals(1, rows(phone).size());
    }

    @Test
    public void theDispatcherRemovesOrCancelsTheDriversReservation() throws Exception {
        OrderFlow.logInAvailable(phone);
        reserve();
        // After this removal the driver taps resButton, and a second later Browse is in front with
        // the reserved table hidden.
        status(phone, "5004", 3, null);
        phone.tap("resButton");
        phone.waitSeconds(1);
        assertEquals(BrowseActivity.class, phone.front().getClass());
        assertFalse(phone.view("reservedTable").isShown());

        // offered anew, reserved again, then cancelled
        phone.api.order("5004").remove("Driver");
        reserve();
        status(phone, "5004", 8, "Flight cancelled");
        assertEquals("The order was cancelled.\nReason: Flight cancelled", shadowOf((AlertDialog) phone.dialog()).getMessage().toString());
        phone.choose("positive");
        assertFalse(phone.view("reservedTable").isShown());
    }

    /** The dispatcher offers the reserved order 5004 and the driver reserves it. */
    private void reserve() throws Exception {
        offer(phone, "5004");
        assertTrue(phone.waitFor(DetailsActivity.class, 5));
        // Accepting from the details and confirming the dialog reserves the order; after two
        // seconds the reserved counter must read one.
        phone.tap("b_u_details_accept");
        phone.choose("positive");
        phone.waitSeconds(2);
        assertEquals("Reserved orders: 1", ((TextView) phone.view("reservedTxt")).getText().toString());
    }

    /**
     * Builds the first row through the adapter's getView, as the list would draw it, and returns
     * its address text colour.
     */
    private int addressColor() {
        ListView list = (ListView) phone.view("orderList");
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_oi_address)).getCurrentTextColor();
    }
}
