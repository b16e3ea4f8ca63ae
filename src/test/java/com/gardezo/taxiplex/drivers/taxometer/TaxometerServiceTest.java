package com.gardezo.taxiplex.drivers.taxometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.TextView;

import com.gardezo.taxiplex.drivers.BrowseActivity;
import com.gardezo.taxiplex.drivers.MyApplication;
import com.gardezo.taxiplex.drivers.host.Phone;
import com.gardezo.taxiplex.drivers.host.PhoneRunner;
import com.gardezo.taxiplex.drivers.storage.prefs.CalculationsStorage;
import com.gardezo.taxiplex.drivers.storage.prefs.CalculationsStore;
import com.gardezo.taxiplex.drivers.taximetergp.service.TGPService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Locale;

@RunWith(PhoneRunner.class)
public class TaxometerServiceTest {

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

    /** Logs in with order 5001 waiting for its passenger (server settings changed first: name, value, …), then takes the passenger in. */
    private void rideWith(String... settings) {
        for (int i = 0; i < settings.length; i += 2) {
            phone.api.driver("jonas").getAsJsonObject("settings").addProperty(settings[i], settings[i + 1]);
        }
        JsonObject order = phone.api.order("5001");
        order.addProperty("Driver", "jonas");
        order.addProperty("Status", "Arrived");
        phone.logIn("jonas", "taxi123");
        assertTrue(phone.waitFor(BrowseActivity.class, 20));
        phone.waitSeconds(1);
        phone.tap("passengerInButton");
        phone.waitSeconds(1.5);
    }

    /** A GPS fix, then half a second more than the one second the meter asks fixes apart. */
    private void fix(double latitude, float speed, float accuracy, float bearing) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(25.2890);
        location.setSpeed(speed);
        location.setAccuracy(accuracy);
        location.setBearing(bearing);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        phone.waitSeconds(1.5);
    }

    private JsonObject stored() {
        return JsonParser.parseString(CalculationsStore.getInstance().get("5001")).getAsJsonObject();
    }

    @Test
    public void fixesDuringTheRideShowTheFareInBrowseAndPersistForTheOrder() {
        rideWith("ShowMeter", "3", "Companies_Price.FeeMinimum", "1.00");
        // 0.00027 degrees of latitude is about 30 m: three moving fixes, two legs.
        fix(54.68400, 10, 5, 0);
        fix(54.68427, 10, 5, 0);
        fix(54.68454, 10, 5, 0);

        JsonObject meter = stored();
        assertEquals(60, meter.get("paidDistance").getAsDouble(), 1);
        double fare = meter.get("priceTotal").getAsDouble();
        assertEquals(1.50 + 0.80 * 0.060, fare, 0.03);
        TextView taxoText = (TextView) phone.view("taxoText");
        assertTrue(taxoText.isShown());
        // The fare and the rate it is billed at, as the ad screen's meter shows them.
        assertEquals(String.format(Locale.ROOT, "%.2f", fare) + "  City, day", taxoText.getText().toString());
        // Without Play services only the no-GP meter runs.
        assertNull(phone.service(TGPService.class));
        assertNull(CalculationsStorage.getInstance().get("5001"));
    }

    @Test
    public void idleIsBilledBelowTheIdleSpeedDistanceWhileMovingAndInaccurateFixesOnlyAfterAGap() {
        rideWith("ShowMeter", "3");
        fix(54.68400, 0, 5, 0);     // the first fix only seeds the meter
        fix(54.68418, 1, 5, 0);     // 20 m at 3.6 km/h, below the idle speed of 5 km/h: idle, not billed
        fix(54.68463, 10, 5, 0);    // 50 m at 36 km/h: billed, and the idle time closes
        fix(54.68508, 10, 30, 0);   // inaccurate, 1.5 s after the last good fix: dropped
        JsonObject meter = stored();
        assertEquals(meter.toString(), 50, meter.get("paidDistance").getAsDouble(), 1);
        assertEquals(70, meter.get("paidDistanceEis").getAsDouble(), 1);
        assertEquals(1, meter.get("turnCount").getAsLong());
        long idleMs = meter.get("idleTime").getAsLong();
        assertTrue(idleMs >= 3000);
        assertEquals(idleMs, meter.get("priceTime").getAsLong());
        // Start price + 0.80 a km + whole idle seconds at 1.00 per 5 minutes.
        double fare = 1.50 + 0.80 * meter.get("paidDistance").getAsDouble() / 1000 + (idleMs / 1000) * (1.00 / 300);
        assertEquals(fare, meter.get("priceTotal").getAsDouble(), 1e-6);
        // Below the minimum the screen shows the minimum of 3.00.
        assertTrue(((TextView) phone.view("taxoText")).getText().toString().startsWith("3.00"));

        phone.waitSeconds(3);       // now longer than MaxGPSIdleSec (5 s) since the last good fix
        fix(54.68553, 10, 30, 0);   // inaccurate: now taken, 100 m from the last good fix
        assertEquals(150, stored().get("paidDistance").getAsDouble(), 1);
    }
}
