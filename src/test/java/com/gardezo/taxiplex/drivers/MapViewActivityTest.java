/*
 * Checks the colleagues map. After a logged-in driver opens it and the screen's LocationManager
 * gives a fix, the map should hold three taxi markers, including the driver's own position, and
 * center on that fix. The test finds the marker overlay through taxis and reads the activity's
 * private overlayItems list by reflection to compare coordinates.
 */
package com.gardezo.taxiplex.drivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.gardezo.taxiplex.drivers.host.Phone;
import com.gardezo.taxiplex.drivers.host.PhoneRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(PhoneRunner.class)
public class MapViewActivityTest {

    private Phone phone;

    @Before
    public void launch() throws Exception {
        phone = new Phone().launch();
    }

    @After
    public void close() throws Exception {
        phone.close();
    }

    /**
     * Returns the first ItemizedIconOverlay on the map, or null while none has been added yet,
     * which the wait below tolerates.
     */
    private ItemizedIconOverlay<?> taxis() {
        for (Overlay overlay : ((MapView) phone.view("mapview")).getOverlays()) {
            if (overlay instanceof ItemizedIconOverlay) {
                return (ItemizedIconOverlay<?>) overlay;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    @Test
    public void colleaguesAndTheOwnPositionAreOnTheMap() throws Exception {
        DriverSteps.logInWithoutOffers(phone);
        phone.tap("rl_nd_collegues");
        assertTrue(phone.front() instanceof MapViewActivity);

        // the map screen asks its own LocationManager for fixes
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(54.68);
        fix.setLongitude(25.29);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) phone.front().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        phone.settle();

        assertTrue(phone.waitUntil(() -> taxis() != null && taxis().size() == 3, 10));
        // what TaxiOverlay draws: the screen's item list, shared with the overlay
        Field items = MapViewActivity.class.getDeclaredField("overlayItems");
        items.setAccessible(true);
        Set<String> points = new HashSet<>();
        // Points become strings such as 54.68,25.29, so a set can check them regardless of order.
        for (OverlayItem item : (List<OverlayItem>) items.get(phone.front())) {
            points.add(item.getPoint().getLatitude() + "," + item.getPoint().getLongitude());
        }
        assertTrue(points.contains("54.68,25.29"));
        // 54.6872,25.2797 is the fix DriverSteps gave at login.
        assertTrue(points.contains("54.6872,25.2797"));
        assertTrue(points.contains("54.69,25.27"));
        MapView map = (MapView) phone.view("mapview");
        // The center must match the simulated fix within 1e-4 degrees.
        assertEquals(54.68, map.getMapCenter().getLatitude(), 1e-4);
        assertEquals(25.29, map.getMapCenter().getLongitude(), 1e-4);
    }
}
