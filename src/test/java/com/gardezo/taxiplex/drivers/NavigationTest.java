/*
 * Checks which outside app gets the route. Google Maps is used by default, Waze once it is chosen
 * and installed, and any app that takes geo: addresses when neither is there. With the passenger
 * aboard, the route leads to the destination. navigate taps the pickup row and returns the one
 * intent that tap produced.
 */
package com.gardezo.taxiplex.drivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import androidx.preference.PreferenceManager;

import com.gardezo.taxiplex.drivers.host.Phone;
import com.gardezo.taxiplex.drivers.host.PhoneRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.HashMap;

@RunWith(PhoneRunner.class)
public class NavigationTest {

    private Phone phone;

    @Before
    public void launch() throws Exception {
        phone = new Phone().launch();
    }

    @After
    public void close() throws Exception {
        phone.close();
    }

    private Intent navigate() {
        // Counting before the tap proves exactly one intent was sent, and picks it out at index
        // before.
        int before = phone.external.size();
        phone.tap("rl_u_details_pickup");
        assertEquals(before + 1, phone.external.size());
        return phone.external.get(before);
    }

    @Test
    public void navigateToThePickupWithTheChosenAppOrTheGeoFallback() throws Exception {
        DriverSteps.logInWithoutOffers(phone);
        phone.tap("statusButton");
        // 5001 was set to Taken for the login; reopening it lets the dispatcher offer it to
        // district 3.
        phone.api.order("5001").addProperty("Status", "Open");
        phone.dispatcher.offerOrder("3", phone.api.order("5001"), new HashMap<>());
        assertTrue(phone.waitUntil(() -> MyApplication.getInstance().getOrdersToShowCount() > 0, 20));
        // The offer may open the details screen by itself; if it does not, the first row is opened
        // by hand.
        if (!(phone.front() instanceof DetailsActivity)) {
            phone.tapItem("orderList", 0);
        }

        Intent maps = navigate();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("com.google.android.apps.maps", maps.getComponent().getPackageName());
        // The address follows the coordinates, URL-encoded, so spaces become %20.
        assertTrue(maps.getDataString().startsWith("http://maps.google.com/maps?daddr=54.6840000,25.2890000 (Pilies%20g.%201"));

        PackageInfo waze = new PackageInfo();
        waze.packageName = "com.waze";
        shadowOf(phone.app.getPackageManager()).installPackage(waze);
        // Tag 1 chooses Waze, which now exists in the package manager.
        PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putInt("selected_navigation_app_tag", 1).commit();
        assertEquals("waze://?ll=54.6840000,25.2890000&navigate=yes", navigate().getDataString());

        // the chosen app gone and Google Maps absent: any app that takes geo: addresses
        shadowOf(phone.app.getPackageManager()).removePackage("com.waze");
        ComponentName geoApp = new ComponentName("org.example.maps", "org.example.maps.Map");
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        shadowOf(phone.app.getPackageManager()).addActivityIfNotPresent(geoApp);
        shadowOf(phone.app.getPackageManager()).addIntentFilterForActivity(geoApp, geo);
        // With checkActivities on, Robolectric fails a startActivity that no known activity can
        // take, so the geo intent must resolve to the app added here.
        shadowOf(phone.app).checkActivities(true);
        assertTrue(navigate().getDataString().startsWith("geo:0,0?q=54.6840000,25.2890000(Pilies%20g.%201"));
    }

    @Test
    public void withThePassengerInTheDriverIsSentToTheDestination() {
        // logInCarrying waits until the trip is at Destination, so Navigate targets the drop-off
        // of order 5001.
        DriverSteps.logInCarrying(phone);
        int before = phone.external.size();
        phone.tapText("Navigate");
        assertEquals(before + 1, phone.external.size());
        assertTrue(phone.external.get(before).getDataString().startsWith("http://maps.google.com/maps?daddr=54.6370000,25.2860000 (Rodunios%20kelias%2010"));
    }
}
