/*
 * Drives the rate picker on a simulated phone and checks where a picked rate ends up: the app's
 * selected rate, the meter's per-km price, the per-order rate store and the last update sent to
 * the dispatcher. Each test starts a fresh phone, clears the app's static stores, and logs in
 * through a shared driver step before calling pickRate.
 */
package com.gardezo.taxiplex.drivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gardezo.taxiplex.drivers.host.Phone;
import com.gardezo.taxiplex.drivers.host.PhoneRunner;
import com.gardezo.taxiplex.drivers.protobuf.DriverUpdateMessage;
import com.gardezo.taxiplex.drivers.records.helpers.RateStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

@RunWith(PhoneRunner.class)
public class RatesActivityTest {

    private Phone phone;

    @Before
    public void launch() throws Exception {
        phone = new Phone().launch();
        // the per-order rate store outlives an earlier test's app in this JVM: start empty, as on a new phone
        MyApplication.cleanUp();
    }

    @After
    public void close() throws Exception {
        phone.close();
    }

    /** Picks the rate in this row; the dispatcher's updates published since. */
    private List<DriverUpdateMessage.DriverUpdate> pickRate(int position) {
        // The one-second wait lets the updates sent at login arrive first, so the count taken next
        // marks where this pick's own updates begin.
        phone.waitSeconds(1);
        int published = phone.dispatcher.updates.size();
        phone.tapText("Rate");
        assertTrue(phone.front() instanceof RatesActivity);
        phone.tapItem("ratesList", position);
        assertTrue(phone.front() instanceof BrowseActivity);
        // Waits up to 5 seconds for at least one new update; the returned sublist holds only what
        // came after the count.
        assertTrue(phone.waitUntil(() -> phone.dispatcher.updates.size() > published, 5));
        return phone.dispatcher.updates.subList(published, phone.dispatcher.updates.size());
    }

    @Test
    public void aRatePickedDuringTheRideReachesTheMeterTheOrderAndTheDispatcher() {
        DriverSteps.logInCarrying(phone);
        MyApplication app = MyApplication.getInstance();

        // Row 2 is expected to hold the "Countryside, day" rate at 0.7 per km, and the order the
        // carrying login leaves active is 5001.
        List<DriverUpdateMessage.DriverUpdate> updates = pickRate(2);
        assertEquals("Countryside, day", app.getSelectedRate().getName());
        assertEquals(0.7, app.getCurrentNoGpCalculations().getRate().getPriceKm(), 1e-9);
        assertEquals(0.7, RateStore.getInstance().getRate("5001").getPrice(), 1e-9);
        // The pick may send more than one update, so only the last one is checked.
        DriverUpdateMessage.DriverUpdate update = updates.get(updates.size() - 1);
        assertEquals("5001", update.getOrderInfo(0).getOrderID());
        assertEquals(6, update.getOrderInfo(0).getOrderStatus());
        assertEquals(0.7, update.getOrderInfo(0).getFee1Km(), 1e-9);
    }

    @Test
    public void withoutAnOrderThePickedRateIsOnlyTheSelectedOne() {
        DriverSteps.logInWithoutOffers(phone);
        List<DriverUpdateMessage.DriverUpdate> updates = pickRate(1);
        assertEquals("City, night", MyApplication.getInstance().getSelectedRate().getName());
        // With no order active, nothing is stored under an order id, and the update sent carries
        // no order info.
        assertNull(RateStore.getInstance().getRate("5001"));
        assertEquals(0, updates.get(updates.size() - 1).getOrderInfoCount());
    }
}
