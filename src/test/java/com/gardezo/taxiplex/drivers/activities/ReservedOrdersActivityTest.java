/*
 * Reserves a delayed order, then relaunches the app with its data kept, stops the stub server and
 * logs in by call sign. The failed login offers to show the reservations stored on the phone, and
 * confirming lists the reserved order on the reserved orders screen.
 */
package com.gardezo.taxiplex.drivers.activities;

import static com.gardezo.taxiplex.drivers.OrderFlow.offer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.gardezo.taxiplex.drivers.DetailsActivity;
import com.gardezo.taxiplex.drivers.OrderFlow;
import com.gardezo.taxiplex.drivers.host.Phone;
import com.gardezo.taxiplex.drivers.host.PhoneRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class ReservedOrdersActivityTest {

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
    public void reservationsStayOnThePhoneAndAreListedWhenTheNextLoginFails() throws Exception {
        OrderFlow.logInAvailable(phone);
        offer(phone, "5004");
        assertTrue(phone.waitFor(DetailsActivity.class, 5));
        phone.tap("b_u_details_accept");
        phone.choose("positive");
        // Gives the reservation time to be stored before the app is closed.
        phone.waitSeconds(2);
        // later the app is opened again at its launcher screen (same app data)
        phone.close();
        phone = new Phone().launch();
        // the server cannot be reached; the driver logs in with his call sign
        phone.api.stop();
        phone.logIn("55", "taxi123");
        phone.waitSeconds(3);
        // The expected text is the app's own string resource, filled in with a count of 1
        // reservation.
        assertEquals(phone.app.getResources().getString(com.gardezo.taxiplex.drivers.R.string.reserved_orders_unable_to_login, 1),
                shadowOf((AlertDialog) phone.dialog()).getMessage().toString());
        phone.choose("positive");
        phone.waitSeconds(1);
        assertEquals(ReservedOrdersActivity.class, phone.front().getClass());
        // On failure, the message lists every text on the screen, and any text containing the
        // reserved pickup passes.
        assertTrue(phone.shownTexts().toString(), phone.shownTexts().stream().anyMatch(t -> t.contains("Vokieciu g. 4")));
    }
}
