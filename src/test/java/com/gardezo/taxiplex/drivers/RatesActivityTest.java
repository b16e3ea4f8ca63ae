package com.gardezo.taxiplex.drivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gardezo.taxiplex.drivers.host.Phone;
import com.gardezo.taxiplex.drivers.host.PhoneRunner;
import com.gardezo.taxiplex.drivers.protobuf.DriverUpdateMessage;
import com.gardezo.taxiplex.drivers.rabbit.RabbitServiceNew;
import com.gardezo.taxiplex.drivers.records.helpers.RateStore;
import com.gardezo.taxiplex.drivers.taxometer.TaxometerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.HashMap;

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
        RabbitServiceNew.stopRabbitService();
        phone.close();
    }

    @Test
    public void aPickedRateReachesTheRunningMeterAndTheDispatcher() throws Exception {
        DriverSteps.logInWithoutOffers(phone);
        MyApplication app = MyApplication.getInstance();

        // without an order the pick only becomes the selected rate
        phone.tapText("Rate");
        assertTrue(phone.front() instanceof RatesActivity);
        assertTrue(phone.shownTexts().contains("Countryside, day: 0.7"));
        phone.tapItem("ratesList", 0);
        assertTrue(phone.front() instanceof BrowseActivity);
        assertEquals("City, day", app.getSelectedRate().getName());
        assertNull(RateStore.getInstance().getRate("5001"));

        phone.tap("statusButton");
        phone.api.order("5001").addProperty("Status", "Open");
        phone.dispatcher.offerOrder("3", phone.api.order("5001"), new HashMap<>());
        assertTrue(phone.waitUntil(() -> app.getOrdersToShowCount() > 0, 20));
        if (!(phone.front() instanceof DetailsActivity)) {
            phone.tapItem("orderList", 0);
        }
        phone.tap("b_u_details_accept");
        phone.tap("Button01");
        assertTrue(phone.waitUntil(() -> app.getCurrentOrderState() == TripStatus.Pickup
                && phone.service(TaxometerService.class) != null && phone.front() instanceof BrowseActivity, 10));

        int published = phone.dispatcher.updates.size();
        phone.tapText("Rate");
        phone.tapItem("ratesList", 2);
        assertTrue(phone.front() instanceof BrowseActivity);
        assertEquals("Countryside, day", app.getSelectedRate().getName());
        assertEquals(0.7, app.getCurrentNoGpCalculations().getRate().getPriceKm(), 1e-9);
        assertEquals(0.7, RateStore.getInstance().getRate("5001").getPrice(), 1e-9);
        assertTrue(phone.waitUntil(() -> phone.dispatcher.updates.size() > published, 5));
        DriverUpdateMessage.DriverUpdate update = phone.dispatcher.updates.get(published);
        assertEquals("5001", update.getOrderInfo(0).getOrderID());
        assertEquals(4, update.getOrderInfo(0).getOrderStatus());
    }
}
