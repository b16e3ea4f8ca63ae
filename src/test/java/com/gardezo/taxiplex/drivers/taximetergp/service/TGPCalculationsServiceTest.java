package com.gardezo.taxiplex.drivers.taximetergp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.gardezo.taxiplex.drivers.BrowseActivity;
import com.gardezo.taxiplex.drivers.MyApplication;
import com.gardezo.taxiplex.drivers.TripStatus;
import com.gardezo.taxiplex.drivers.host.Phone;
import com.gardezo.taxiplex.drivers.host.PhoneRunner;
import com.gardezo.taxiplex.drivers.storage.prefs.CalculationsStorage;
import com.gardezo.taxiplex.drivers.storage.prefs.CalculationsStore;
import com.gardezo.taxiplex.drivers.taximetergp.objects.TGPRideCalculations;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class TGPCalculationsServiceTest {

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

    /**
     * The same fix to both meters: to the no-GP meter through the phone's GPS, to the GP meter as TGPService
     * hands it on (with the last fix it took); then half a second more than the one second between fixes.
     */
    private Location fix(Location previous, double latitude, float accuracy, float bearing) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(25.2890);
        location.setSpeed(10);
        location.setAccuracy(accuracy);
        location.setBearing(bearing);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(new Location(location));
        phone.app.startService(new Intent(phone.app, TGPCalculationsService.class)
                .putExtra("current_location", new Location(location))
                .putExtra("current_best_location", previous)
                .putExtra("fee_minimum_base", 3.0)
                .putExtra("speed_for_idle", 5f)
                .putExtra("max_gps_idle_sec", 5000)
                .putExtra("is_stopped", false));
        phone.waitSeconds(1.5);
        return location;
    }

    private static JsonObject meter(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }

    @Test
    public void givenTheSameFixesTheGpMeterBillsAsTheNoGpMeter() {
        phone.api.order("5001").addProperty("Driver", "jonas");
        phone.api.order("5001").addProperty("Status", "Arrived");
        phone.logIn("jonas", "taxi123");
        assertTrue(phone.waitFor(BrowseActivity.class, 20));
        phone.waitSeconds(1);
        phone.tap("passengerInButton");
        phone.waitSeconds(1.5);
        MyApplication app = MyApplication.getInstance();
        app.restoreOrCreateGpCalculations("5001", app.getCurrentNoGpCalculations().getRate());
        // a second ride on the GP meter, 20 km on: 1.50 + 16.00 at 0.80 a km
        TGPRideCalculations other = new TGPRideCalculations(1, "5002", app.getCurrentNoGpCalculations().getRate());
        other.setRideType(TripStatus.Destination.ordinal());
        other.addPaidDistance(20000, false);
        other.addDistancePay(20000);
        app.putGpCalculations(other);

        Location last = fix(null, 54.68400, 5, 0);
        last = fix(last, 54.68445, 5, 0);      // 50 m straight on
        fix(last, 54.68490, 21, 90);           // 50 m, accuracy 21 m but turned 90 degrees: taken

        JsonObject gp = meter(CalculationsStorage.getInstance().get("5001"));
        JsonObject noGp = meter(CalculationsStore.getInstance().get("5001"));
        assertEquals(100, gp.get("paidDistance").getAsDouble(), 1);
        assertEquals(noGp.get("paidDistance").getAsDouble(), gp.get("paidDistance").getAsDouble(), 0.01);
        assertEquals(noGp.get("distancePay").getAsDouble(), gp.get("distancePay").getAsDouble(), 1e-6);
        assertEquals(1.50 + 0.08, gp.get("priceTotal").getAsDouble(), 0.01);
        // each ride's update carries its own total, not the current ride's
        double otherPay = 0;
        for (Intent sent : shadowOf(phone.app).getBroadcastIntents()) {
            if ("taxometer_update".equals(sent.getAction()) && "5002".equals(sent.getStringExtra("orderId"))) {
                otherPay = sent.getDoubleExtra("payTotal", 0);
            }
        }
        assertEquals(1.50 + 16.00, otherPay, 0.1);
    }
}
