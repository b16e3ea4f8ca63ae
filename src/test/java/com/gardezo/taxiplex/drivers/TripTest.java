/*
 * Runs a whole trip on a simulated phone against the stub server: log in with order 5001 already
 * in a given status, or accept it from an offer, then arrive, take the passenger in and complete
 * through the order summary keypad. Server settings and order fields are written into the stub's
 * JSON before login, so the app reads them there. The checks cover the status and last status
 * update the server received, the app's trip state and meter, and which browse tables are shown.
 * Launch is followed by clearing the app's singleton stores so no earlier test's orders leak in.
 */
package com.gardezo.taxiplex.drivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.gardezo.taxiplex.drivers.host.Phone;
import com.gardezo.taxiplex.drivers.host.PhoneRunner;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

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

    /** Logs in while the server holds order 5001 for jonas in this status (GetActiveOrders at login), server settings changed first (name, value, …). */
    private JsonObject logInWithOrder(String status, String... settings) {
        // Settings come in name, value pairs; an odd count would make settings[i + 1] throw.
        for (int i = 0; i < settings.length; i += 2) {
            phone.api.driver("jonas").getAsJsonObject("settings").addProperty(settings[i], settings[i + 1]);
        }
        JsonObject order = phone.api.order("5001");
        order.addProperty("Driver", "jonas");
        order.addProperty("Status", status);
        phone.logIn("jonas", "taxi123");
        // On failure, the message is a dump of the current screen.
        boolean in = phone.waitFor(BrowseActivity.class, 20);
        assertTrue(phone.screen(), in);
        // Leaves a second for the active orders fetched at login to reach the screen.
        phone.waitSeconds(1);
        return order;
    }

    /** Logs in and accepts the offered order 5001 (it opens by itself, or the driver taps it in the list), to be there in 5 minutes. */
    private JsonObject acceptOrder() {
        phone.logIn("jonas", "taxi123");
        assertTrue(phone.waitFor(BrowseActivity.class, 20));
        // The offer may open its details by itself within 3 seconds; if not, the first row of the
        // order list is clicked and the UI settled.
        if (!phone.waitFor(DetailsActivity.class, 3)) {
            ListView list = (ListView) phone.view("orderList");
            list.performItemClick(list.getChildAt(0), 0, 0);
            phone.settle();
        }
        phone.tap("b_u_details_accept");
        // This button is the 5-minute choice on the arrival time screen.
        phone.tap("Button01");
        assertTrue(phone.waitFor(BrowseActivity.class, 5));
        phone.waitSeconds(1);
        return phone.api.order("5001");
    }

    private String text(String id) {
        return ((TextView) phone.view(id)).getText().toString();
    }

    @Test
    public void driverArrivesTakesThePassengerInAndCompletesWithTheTypedPrice() {
        JsonObject order = acceptOrder();

        phone.tap("arrivedButton");
        phone.waitSeconds(2.5);
        assertEquals("Arrived", order.get("Status").getAsString());
        // Two and a half seconds have passed since arrival, so the wait timer may read 0:01 to
        // 0:03 depending on timing.
        assertTrue(text("timeWaitTxt"), text("timeWaitTxt").matches("0:0[1-3]"));

        phone.tap("passengerInButton");
        phone.waitSeconds(1.5);
        assertEquals("Carrying", order.get("Status").getAsString());
        assertTrue(phone.view("destinationTable").isShown());

        phone.tap("completeButton");
        assertEquals(OrderSummaryActivity.class, phone.front().getClass());
        // The meter shows 3.00; the driver types 3, 1, 0 for 3.10, which is less than 5 % above
        // the meter (3.15), so no confirmation is asked.
        assertEquals("3.00 EUR", text("priceText"));
        phone.tap("key3");
        phone.tap("key1");
        phone.tap("key0");
        phone.tap("keyOk");
        phone.waitSeconds(2);

        assertEquals("Completed", order.get("Status").getAsString());
        JsonObject sent = order.getAsJsonObject("LastStatusUpdate");
        // The server gets the meter's price and the typed price, each with four decimals.
        assertEquals("3.0000", sent.get("priceTotal").getAsString());
        assertEquals("3.1000", sent.get("priceInput").getAsString());
        assertTrue(sent.get("altInfo").getAsString().startsWith("v=14;nogp;"));
        assertEquals(BrowseActivity.class, phone.front().getClass());
        assertEquals(TripStatus.Empty, MyApplication.getInstance().getCurrentOrderState());
        assertTrue(!phone.view("destinationTable").isShown() && !phone.view("pickupTable").isShown());
        // what the app checks after a status request that timed out: the completed order has left the active list
        assertEquals(0, new ApiClient2(MyApplication.getInstance()).checkActiveOrders(phone.app, "5001", "Completed"));
    }

    @Test
    public void afterCompletionTheSummaryShowsTheFareAndOkClosesTheOrder() {
        // The order is already "Arrived" at login, and ShowMeter 4 is set on the server before the
        // app reads it.
        JsonObject order = logInWithOrder("Arrived", "ShowMeter", "4");
        phone.tap("passengerInButton");
        phone.waitSeconds(3);
        phone.tap("completeButton");
        // No position near the destination: the driver confirms.
        assertEquals("Complete the order?", ((TextView) phone.dialog().findViewById(android.R.id.message)).getText().toString());
        phone.choose("positive");
        phone.waitSeconds(2);

        assertEquals("Completed", order.get("Status").getAsString());
        // With ShowMeter 4 the whole paid ride, from passenger in, is billed as time.
        assertTrue(order.getAsJsonObject("LastStatusUpdate").get("paySec").getAsInt() >= 2);
        assertEquals(OrderSummaryActivity.class, phone.front().getClass());
        assertEquals("3.00 EUR", text("priceText"));
        // In this mode, the summary shows the fare without the up and down buttons, and OK alone
        // closes it.
        assertTrue(!phone.view("upButton").isShown() && !phone.view("downButton").isShown());
        phone.tap("okButton");
        assertEquals(BrowseActivity.class, phone.front().getClass());
        assertEquals(TripStatus.Empty, MyApplication.getInstance().getCurrentOrderState());
        // Closing the summary also drops order 5001's meter from the map.
        assertTrue(!MyApplication.getInstance().getNoGpCalculationsMap().containsKey("5001"));
    }

    @Test
    public void theTypedPriceIsRequiredAndOneFarFromTheMeterIsConfirmed() {
        // With ShowMeter 7, the summary starts at 0.00, so a price must be typed.
        JsonObject order = logInWithOrder("Carrying", "ShowMeter", "7");
        phone.tap("completeButton");
        assertEquals("0.00 EUR", text("priceText"));
        phone.tap("keyOk");
        // OK with nothing typed only shows a toast and stays on the summary.
        assertEquals("Please enter the price.", ShadowToast.getTextOfLatestToast());
        phone.tap("key5");
        phone.tap("key0");
        phone.tap("key0");
        phone.tap("keyOk");
        // 5.00 is more than 5 % above the meter's 3.00.
        assertEquals("5.00 EUR", ((TextView) phone.dialog().findViewById(android.R.id.message)).getText().toString());
        // Cancelling the dialog keeps the typed 5.00, so the next OK asks again, and confirming
        // sends 5.0000.
        phone.choose("negative");
        assertEquals(OrderSummaryActivity.class, phone.front().getClass());
        phone.tap("keyOk");
        phone.choose("positive");
        phone.waitSeconds(2);
        assertEquals("Completed", order.get("Status").getAsString());
        assertEquals("5.0000", order.getAsJsonObject("LastStatusUpdate").get("priceInput").getAsString());
    }

    @Test
    public void withMoreThanFourPassengersTheMinivanRateIsTakenUnlessTheOrderHasItsOwn() {
        // The order asks for 6 passengers and carries its own 1.25 per km; minivan fees of 1.10
        // are set on the server before login.
        JsonObject order = phone.api.order("5001");
        order.addProperty("Passengers", 6);
        order.addProperty("PriceKM", "1.25");
        logInWithOrder("Arrived", "CarPassengers", "7", "Companies_Price.Fee1kmCityDayMinivan", "1.10",
                "Companies_Price.Fee1kmCityNightMinivan", "1.10", "Companies_Price.Fee1kmCountryDayMinivan", "1.10",
                "Companies_Price.Fee1kmCountryNightMinivain", "1.10");
        phone.tap("passengerInButton");
        phone.waitSeconds(1.5);

        MyApplication app = MyApplication.getInstance();
        // The rate the minivan swap put aside, to restore at the next step.
        assertEquals("***", app.currentRate.getName());
        // The order's own rate is applied last, and the meter bills with it.
        assertEquals(1.25, app.getSelectedRate().getPrice(), 0);
        assertEquals(1.25, app.getCurrentNoGpCalculations().getRate().getPriceKm(), 0);
    }

    @Test
    public void anOrderTakenByAnotherDriverIsDroppedWhenArriving() {
        // The server reassigns the accepted order to another driver, so the arrived request finds
        // it is no longer this driver's.
        JsonObject order = acceptOrder();
        order.addProperty("Driver", "ruta");
        phone.tap("arrivedButton");
        phone.waitSeconds(2);

        assertEquals("The order was cancelled.", ShadowToast.getTextOfLatestToast());
        // The app removes the order locally, leaving no active orders and an empty trip state.
        assertEquals(0, MyApplication.getInstance().getActiveOrdersCount());
        assertEquals(TripStatus.Empty, MyApplication.getInstance().getCurrentOrderState());
        assertTrue(!phone.view("pickupTable").isShown() && !phone.view("arrivedTable").isShown());
    }

    @Test
    public void afterCompletionTheNextTakenOrderBecomesCurrent() {
        // Order 5008 is set up as already taken and arriving in 10 minutes from now, so completing
        // 5001 should make it current.
        JsonObject next = phone.api.order("5008");
        next.addProperty("Driver", "jonas");
        next.addProperty("Status", "Arriving");
        next.addProperty("StatusTimeStamp", "/Date(" + System.currentTimeMillis() + ")/");
        next.addProperty("MinutesToArrive", "10");
        logInWithOrder("Carrying");
        phone.tap("completeButton");
        phone.tap("key3");
        phone.tap("key0");
        phone.tap("key0");
        phone.tap("keyOk");
        phone.waitSeconds(2);

        MyApplication app = MyApplication.getInstance();
        assertEquals("5008", app.getCurrentOrderKey());
        assertEquals(TripStatus.Pickup, app.getCurrentOrderState());
        assertTrue(text("pickupAddressText").startsWith("Gedimino pr. 9"));
        // Only a few seconds pass between setting the timestamp and this check, so the countdown
        // from 10 minutes reads 9:5x.
        assertTrue(text("timeTxt"), text("timeTxt").matches("9:5\\d"));
        // The meter follows the new current order.
        assertEquals("5008", app.getCurrentNoGpCalculations().getOrderId());
    }
}
