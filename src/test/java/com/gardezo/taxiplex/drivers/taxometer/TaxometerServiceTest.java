package com.gardezo.taxiplex.drivers.taxometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.TextView;

import com.gardezo.taxiplex.drivers.BrowseActivity;
import com.gardezo.taxiplex.drivers.host.Phone;
import com.gardezo.taxiplex.drivers.host.PhoneRunner;
import com.gardezo.taxiplex.drivers.storage.prefs.CalculationsStore;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class TaxometerServiceTest {

    private Phone phone;

    @Before
    public void launch() throws Exception {
        phone = new Phone().launch();
    }

    @After
    public void close() throws Exception {
        phone.close();
    }

    /** Logs in with order 5001 waiting for its passenger (server settings changed first), then takes the passenger in. */
    private void rideWith(String setting, String value) {
        phone.api.driver("jonas").getAsJsonObject("settings").addProperty(setting, value);
        JsonObject order = phone.api.order("5001");
        order.addProperty("Driver", "jonas");
        order.addProperty("Status", "Arrived");
        phone.logIn("jonas", "taxi123");
        assertTrue(phone.waitFor(BrowseActivity.class, 20));
        phone.waitSeconds(1);
        phone.tap("passengerInButton");
        phone.waitSeconds(1.5);
    }

    /** A GPS fix, then a little more than the meter's one-second interval. */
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
        phone.waitSeconds(1.2);
    }

    private JsonObject stored() {
        return JsonParser.parseString(CalculationsStore.getInstance().get("5001")).getAsJsonObject();
    }

    @Test
    public void fixesDuringTheRideShowTheFareInBrowseAndPersistForTheOrder() {
        rideWith("ShowMeter", "3");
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
        // Below the minimum of 3.00 the screen shows the minimum.
        assertTrue(taxoText.getText().toString(), taxoText.getText().toString().startsWith("3.00"));
    }
}
