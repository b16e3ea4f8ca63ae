/*
 * Drives the app through the Phone harness, which has a stub server and a GPS feed, to test the
 * advertising slideshow. The tests cover ad files downloaded at login, the slideshow opening once
 * the driver is available with a position, leaving it by touch, missing ad files, and the fare
 * shown during a ride. Each test gets a fresh Phone and closes it afterwards.
 */
package com.gardezo.taxiplex.drivers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.gardezo.taxiplex.drivers.host.Phone;
import com.gardezo.taxiplex.drivers.host.PhoneRunner;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.nio.file.Files;

@RunWith(PhoneRunner.class)
public class AdActivityTest {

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
     * Ads are switched on in the stub server's driver settings before login, so that the login
     * reply carries them.
     */
    private void logInWithAds() {
        JsonObject settings = phone.api.driver("jonas").getAsJsonObject("settings");
        settings.addProperty("ShowAds", 1);
        settings.addProperty("LastAdvertisementDate", "2026.12.01 10:00:00");
        DriverSteps.logInWithoutOffers(phone);
    }

    @Test
    public void adsAreDownloadedAtLoginAndShownWhileTheDriverIsIdle() throws Exception {
        logInWithAds();

        // The first ad must land in the app's files directory as 0.png, byte for byte equal to the
        // stub server's ad1.png.
        File ad = new File(phone.app.getFilesDir(), "0.png");
        assertTrue(phone.waitUntil(ad::exists, 10));
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/files/ad1.png").toPath()), Files.readAllBytes(ad.toPath()));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(phone.app);
        // 0 is the default for a missing key, so reading 5 also proves the value was written.
        assertEquals(5, prefs.getInt("ads0", 0));

        // Going available and then sending a fix is what lets the slideshow open.
        phone.tap("statusButton");
        phone.gps(54.6872, 25.2797, 8);
        assertTrue(phone.waitUntil(() -> phone.front() instanceof AdActivity, 40));

        // Wall-clock time is taken before the touch so it can serve as a lower bound for
        // NoAdsDate.
        long touched = System.currentTimeMillis();
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (10, 10) on the image is enough to leave the slideshow.
        phone.view("imageview").dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        phone.settle();
        assertTrue(phone.front() instanceof BrowseActivity);
        // With touched = 1000, NoAdsDate must be at least 16000.
        assertTrue(prefs.getLong("NoAdsDate", 0) >= touched + 15000);
    }

    @Test
    public void withoutTheAdFilesTheSlideshowClosesAndForgetsTheAdsDate() {
        logInWithAds();
        File ad = new File(phone.app.getFilesDir(), "0.png");
        assertTrue(phone.waitUntil(ad::exists, 10));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(phone.app);
        assertTrue(prefs.getLong("AdsDate", 0) > 0);
        // Deleting the file after the download leaves AdsDate set while the image is missing.
        assertTrue(ad.delete());

        phone.tap("statusButton");
        phone.gps(54.6872, 25.2797, 8);
        // The default is -1, so the wait passes only when AdsDate is actually stored as 0, not
        // when the key is gone.
        assertTrue(phone.waitUntil(() -> prefs.getLong("AdsDate", -1) == 0, 40));
        phone.settle();
        assertTrue(phone.front() instanceof BrowseActivity);
    }

    @Test
    public void atTheDestinationTheSlideshowShowsTheFare() {
        JsonObject settings = phone.api.driver("jonas").getAsJsonObject("settings");
        settings.addProperty("ShowAds", 1);
        settings.addProperty("LastAdvertisementDate", "2026.12.01 10:00:00");
        settings.addProperty("ShowMeter", 3);
        // No status tap or GPS fix is sent in this test, so reaching AdActivity depends on this
        // login step alone.
        DriverSteps.logInCarrying(phone);
        assertTrue(phone.waitUntil(() -> phone.front() instanceof AdActivity, 40));

        TextView fare = (TextView) phone.view("taxometer");
        // The fare text view is hidden outside this state, so the view must be visible here.
        assertEquals(View.VISIBLE, fare.getVisibility());
        // the ride so far, raised to the minimum fare, and the rate's name
        assertEquals("3.00  City, day", fare.getText().toString());
    }
}
