package com.gardezo.taxiplex.drivers;

import static org.junit.Assert.assertTrue;

import com.gardezo.taxiplex.drivers.host.Phone;

/** What a logged-in driver does in the driver-tools tests (availability, information, settings, rates, map, ads, logs). */
public final class DriverSteps {

    private DriverSteps() {
    }

    /** Logs jonas in with no open order offered, GPS kept healthy by the server's idle limit, and gives a fix. */
    public static void logInWithoutOffers(Phone phone) {
        phone.api.order("5001").addProperty("Status", "Taken");
        logInWithHealthyGps(phone);
    }

    /** Logs jonas in while the server has him carrying the passenger of order 5001: the trip resumes at Destination. */
    public static void logInCarrying(Phone phone) {
        phone.api.order("5001").addProperty("Driver", "jonas");
        phone.api.order("5001").addProperty("Status", "Carrying");
        logInWithHealthyGps(phone);
        assertTrue(phone.waitUntil(() -> MyApplication.getInstance().getCurrentOrderState() == TripStatus.Destination, 10));
    }

    /** jonas logs in with GPS kept healthy by the server's idle limit, reaches the work screen and gives a fix. */
    private static void logInWithHealthyGps(Phone phone) {
        phone.api.driver("jonas").getAsJsonObject("settings").addProperty("MaxGPSIdleSec", 3600);
        phone.logIn("jonas", "taxi123");
        boolean opened = phone.waitFor(BrowseActivity.class, 30);
        assertTrue(phone.screen(), opened);
        phone.gps(54.6872, 25.2797, 0);
    }
}
