/*
 * Tests the driver's availability switch end to end. After each toggle, five things must agree:
 * the stub server's state, the app's isAvailable preference, the status notification, the browse
 * screen's background tint and its caption. The second test offers the same order twice from
 * different GPS positions. Only the missed offer near the pickup may turn the driver offline.
 */
package com.gardezo.taxiplex.drivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.gardezo.taxiplex.drivers.host.Phone;
import com.gardezo.taxiplex.drivers.host.PhoneRunner;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.HashMap;

@RunWith(PhoneRunner.class)
public class AvailabilityTest {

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
     * A missing IsAvailable counts as unavailable, so this is false until the server records the
     * first toggle.
     */
    private boolean availableOnServer() {
        JsonObject state = phone.api.driver("jonas").getAsJsonObject("state");
        return state.has("IsAvailable") && state.get("IsAvailable").getAsBoolean();
    }

    /**
     * Reads the notification posted with no tag and id 2 through the Robolectric shadow. It
     * returns null until that notification exists.
     */
    private String statusNotification() {
        NotificationManager manager = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = org.robolectric.Shadows.shadowOf(manager).getNotification(null, 2);
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TITLE);
    }

    /**
     * The screen state is checked through the colour of the PorterDuff filter on the background
     * image: argb(96, 0, 0, 0) when available and argb(94, 255, 210, 0) when not.
     */
    private int tint() {
        return ((PorterDuffColorFilter) ((ImageView) phone.view("browseBackground")).getDrawable().getColorFilter()).getColor();
    }

    @Test
    public void statusButtonAndDrawerTurnTheDriverOnAndOff() {
        DriverSteps.logInWithoutOffers(phone);
        assertTrue(phone.waitUntil(() -> "You are connected but not available".equals(statusNotification()), 10));

        // The driver goes available through the status button and goes offline through the drawer
        // row below, so both controls are covered.
        phone.tap("statusButton");
        assertTrue(phone.waitUntil(this::availableOnServer, 10));
        // the app flips its own flag when the server's answer comes back, a moment after the server has it
        assertTrue(phone.waitUntil(() -> PreferenceManager.getDefaultSharedPreferences(phone.app).getBoolean("isAvailable", false), 10));
        assertTrue(phone.waitUntil(() -> "You are online and available".equals(statusNotification()), 10));
        assertEquals(Color.argb(96, 0, 0, 0), tint());
        assertEquals("Waiting for orders", ((TextView) phone.view("waitingForOrderTxt")).getText().toString());

        phone.tap("rl_nd_status");
        assertTrue(phone.waitUntil(() -> !availableOnServer(), 10));
        // The default is true, so the wait passes only once false is actually stored.
        assertTrue(phone.waitUntil(() -> !PreferenceManager.getDefaultSharedPreferences(phone.app).getBoolean("isAvailable", true), 10));
        assertTrue(phone.waitUntil(() -> "You are connected but not available".equals(statusNotification()), 10));
        assertEquals(Color.argb(94, 255, 210, 0), tint());
        assertEquals("You are not available", ((TextView) phone.view("waitingForOrderTxt")).getText().toString());
    }

    @Test
    public void aMissedNearOrderTurnsTheAvailableDriverOffline() throws Exception {
        DriverSteps.logInWithoutOffers(phone);
        phone.tap("statusButton");
        assertTrue(phone.waitUntil(this::availableOnServer, 10));

        // 7 km from the pickup: the order times out unanswered and the driver stays available
        phone.gps(54.75, 25.28, 0);
        // Both offers reuse this one order object, with id 5001, on the same dispatcher channel.
        JsonObject order = phone.api.order("5001");
        order.addProperty("Status", "Open");
        order.addProperty("AcceptSeconds", 22);
        phone.dispatcher.offerOrder("3", order, new HashMap<>());
        MyApplication app = MyApplication.getInstance();
        // First the offer must appear in the app, then it must be gone unanswered within the
        // second wait.
        assertTrue(phone.waitUntil(() -> app.getOrderFromAll("5001") != null, 10));
        assertTrue(phone.waitUntil(() -> app.getOrderFromAll("5001") == null, 30));
        // This is checked at once rather than waited for, because the missed far offer must leave
        // availability unchanged.
        assertTrue(availableOnServer());

        // 400 m from the pickup: missing it turns the driver offline
        phone.gps(54.6872, 25.2797, 0);
        order.addProperty("Status", "Open");
        order.addProperty("AcceptSeconds", 25);
        phone.dispatcher.offerOrder("3", order, new HashMap<>());

        // The server must show the driver offline without any tap from the test.
        assertTrue(phone.waitUntil(() -> !availableOnServer(), 40));
        // Unlike in the toggle test, the app flag is read once without waiting, right after the
        // server shows the driver offline.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(phone.app).getBoolean("isAvailable", true));
    }
}
