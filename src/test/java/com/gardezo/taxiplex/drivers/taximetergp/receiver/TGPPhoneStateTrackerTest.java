/*
 * Checks that switching the GPS provider off and on during a ride reaches the meter's saved state.
 * Order 5001 is given to the driver in the Carrying state before login. The provider is then
 * disabled for 1.2 seconds, and the meter's JSON for 5001 must show gpsDisabledTotal of at least
 * 1000. Stores are emptied after launch so that no earlier test's meter state is read.
 */
package com.gardezo.taxiplex.drivers.taximetergp.receiver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;

import com.gardezo.taxiplex.drivers.BrowseActivity;
import com.gardezo.taxiplex.drivers.MyApplication;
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
public class TGPPhoneStateTrackerTest {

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

    private JsonObject meter() {
        // Parses the meter's JSON saved under 5001 in the CalculationsStore singleton.
        return JsonParser.parseString(CalculationsStore.getInstance().get("5001")).getAsJsonObject();
    }

    @Test
    public void aGpsOutageDuringTheRideReachesTheMeter() {
        phone.api.order("5001").addProperty("Driver", "jonas");
        phone.api.order("5001").addProperty("Status", "Carrying");
        phone.logIn("jonas", "taxi123");
        assertTrue(phone.waitFor(BrowseActivity.class, 20));
        phone.waitSeconds(1);

        LocationManager locations = (LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // The outage lasts 1.2 seconds, while the assertion only asks for a total of at least
        // 1000.
        phone.waitSeconds(1.2);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // settle lets the provider change be delivered before the stored meter state is read.
        phone.settle();
        assertTrue(meter().toString(), meter().get("gpsDisabledTotal").getAsLong() >= 1000);
    }
}
