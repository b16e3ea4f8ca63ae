/*
 * Checks that the app reports driver updates to the fake dispatcher during a ride and after its
 * connection is broken. One test assigns order 5001 to the driver in the Carrying state and sends
 * a GPS fix. It then reads the newest DriverUpdate, checking position, speed, availability and the
 * order's status and fare values. The other test interrupts the service twice within its retry
 * pause and checks that a later fix still produces new updates. Stores are emptied after launch so
 * that state left by earlier tests is not read.
 */
package com.gardezo.taxiplex.drivers.rabbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gardezo.taxiplex.drivers.BrowseActivity;
import com.gardezo.taxiplex.drivers.MyApplication;
import com.gardezo.taxiplex.drivers.host.Phone;
import com.gardezo.taxiplex.drivers.host.PhoneRunner;
import com.gardezo.taxiplex.drivers.protobuf.DriverUpdateMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class RabbitServiceNewTest {

    private Phone phone;

    @Before
    public void launch() throws Exception {
        phone = new Phone().launch();
        // The stores are singletons and outlive an earlier test's app in this JVM: start empty, as on a new phone.
        MyApplication.cleanUp();
    }

    @After
    public void close() throws Exception {
        phone.close();
    }

    @Test
    public void aGpsFixDuringTheRideReachesTheDispatcherWithTheTripStatusAndFare() {
        // Both properties are set before login so the app treats 5001 as this driver's ride from
        // the start.
        phone.api.order("5001").addProperty("Driver", "jonas");
        phone.api.order("5001").addProperty("Status", "Carrying");
        phone.logIn("jonas", "taxi123");
        assertTrue(phone.waitFor(BrowseActivity.class, 20));
        phone.waitSeconds(1);

        phone.gps(54.6851, 25.2893, 8);
        phone.waitSeconds(2);

        assertTrue(phone.dispatcher.updates.size() > 0);
        // Only the last update is read, because earlier ones can come from before the fix.
        DriverUpdateMessage.DriverUpdate update = phone.dispatcher.updates.get(phone.dispatcher.updates.size() - 1);
        assertEquals("101", update.getUserID());
        assertEquals("54.6851", update.getLat());
        assertEquals(8, update.getSpeed());
        assertEquals(false, update.getIsAvailable());
        assertEquals("5001", update.getOrderInfo(0).getOrderID());
        // The order status is sent as the number 6 and the fares as doubles, compared to within
        // 1e-9.
        assertEquals(6, update.getOrderInfo(0).getOrderStatus());
        assertEquals(3.0, update.getOrderInfo(0).getPriceTotal(), 1e-9);
        assertEquals(0.8, update.getOrderInfo(0).getFee1Km(), 1e-9);
    }

    @Test
    public void theConnectionComesBackWhenInterruptedAgainDuringTheRetryPause() {
        phone.logIn("jonas", "taxi123");
        assertTrue(phone.waitFor(BrowseActivity.class, 20));
        phone.waitSeconds(1);

        RabbitServiceNew.interruptService();
        phone.waitSeconds(1);
        // The second interrupt arrives before the next connection attempt, so the test also covers
        // a break during the wait itself.
        RabbitServiceNew.interruptService();    // within the 2.5 s pause before the next attempt
        phone.waitSeconds(5);
        // The count is taken after five seconds of reconnecting, so only updates sent for the new
        // fix can raise it.
        int sent = phone.dispatcher.updates.size();
        phone.gps(54.6851, 25.2893, 8);
        phone.waitSeconds(2);

        assertTrue(phone.dispatcher.updates.size() > sent);
    }
}
