package com.gardezo.taxiplex.drivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.gardezo.taxiplex.drivers.host.Phone;
import com.gardezo.taxiplex.drivers.host.PhoneRunner;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class TripTest {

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

    /** Logs in while the server holds order 5001 for jonas in this status (GetActiveOrders at login). */
    private JsonObject logInWithOrder(String status) {
        JsonObject order = phone.api.order("5001");
        order.addProperty("Driver", "jonas");
        order.addProperty("Status", status);
        order.addProperty("StatusTimeStamp", "/Date(" + System.currentTimeMillis() + ")/");
        order.addProperty("MinutesToArrive", "5");
        phone.logIn("jonas", "taxi123");
        assertTrue(phone.waitFor(BrowseActivity.class, 20));
        phone.waitSeconds(1);
        return order;
    }

    private String text(String id) {
        return ((TextView) phone.view(id)).getText().toString();
    }

    @Test
    public void driverArrivesTakesThePassengerInAndCompletesWithTheTypedPrice() {
        JsonObject order = logInWithOrder("Arriving");

        System.out.println("DBG " + phone.screen() + MyApplication.getInstance().getCurrentOrderState() + " " + MainActivity.currentState);
        phone.tap("arrivedButton");
        phone.waitSeconds(2.5);
        assertEquals("Arrived", order.get("Status").getAsString());
        assertTrue(text("timeWaitTxt"), text("timeWaitTxt").matches("0:0[1-3]"));

        phone.tap("passengerInButton");
        phone.waitSeconds(1.5);
        assertEquals("Carrying", order.get("Status").getAsString());
        assertTrue(phone.view("destinationTable").isShown());

        phone.tap("completeButton");
        assertEquals(OrderSummaryActivity.class, phone.front().getClass());
        assertEquals("3.00 EUR", text("priceText"));
        phone.tap("key3");
        phone.tap("key1");
        phone.tap("key0");
        phone.tap("keyOk");
        phone.waitSeconds(2);

        assertEquals("Completed", order.get("Status").getAsString());
        JsonObject sent = order.getAsJsonObject("LastStatusUpdate");
        assertEquals("3.0000", sent.get("priceTotal").getAsString());
        assertEquals("3.1000", sent.get("priceInput").getAsString());
        assertTrue(sent.get("altInfo").getAsString().startsWith("v=14;nogp;"));
        assertEquals(BrowseActivity.class, phone.front().getClass());
        assertEquals(TripStatus.Empty, MyApplication.getInstance().getCurrentOrderState());
        assertTrue(!phone.view("destinationTable").isShown() && !phone.view("pickupTable").isShown());
    }
}
