package com.gardezo.taxiplex.drivers.containers;

import static com.gardezo.taxiplex.drivers.OrderFlow.offer;
import static com.gardezo.taxiplex.drivers.OrderFlow.rows;
import static com.gardezo.taxiplex.drivers.OrderFlow.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
public class OrderHolderTest {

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
    public void anOfferNotAcceptedInTimeLeavesItsDetailsAndTheListWithTheTimeoutSound() throws Exception {
        OrderFlow.logInAvailable(phone);
        phone.api.order("5002").addProperty("AcceptSeconds", 4);
        offer(phone, "5002");
        assertTrue(phone.waitFor(DetailsActivity.class, 5));
        assertTrue(phone.sounds.contains(R.raw.new_order));

        // Eight seconds covers the 4-second accept window with margin, since the window began
        // before the details screen opened.
        assertTrue(waitUntil(phone, 8, () -> phone.front() instanceof BrowseActivity));
        assertEquals(0, rows(phone).size());
        // Passing the sound list as the message shows what did play when the timeout sound is
        // missing.
        assertTrue(phone.sounds.toString(), phone.sounds.contains(R.raw.timeout));
    }
}
