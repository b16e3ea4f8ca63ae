/*
 * Tests the connection-status notification, which status() picks out by NOTIFICATION_ID and a null
 * tag. The first test logs in through the UI and follows the notification's title as the service
 * starts, a GPS fix arrives, availability is toggled and the app quits. The second test calls
 * setStatus directly and checks the title, text, ticker, channel and target that each status gets,
 * in front and in the background. Each test launches a fresh Phone and closes it afterwards.
 */
package com.gardezo.taxiplex.drivers.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import com.gardezo.taxiplex.drivers.BrowseActivity;
import com.gardezo.taxiplex.drivers.LoginActivity;
import com.gardezo.taxiplex.drivers.MyApplication;
import com.gardezo.taxiplex.drivers.host.Phone;
import com.gardezo.taxiplex.drivers.host.PhoneRunner;
import com.gardezo.taxiplex.drivers.rabbit.RabbitServiceNew;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class ConnectionStatusNotifierTest {

    private Phone phone;

    @Before
    public void launch() throws Exception {
        phone = new Phone().launch();
    }

    @After
    public void close() throws Exception {
        phone.close();
    }

    private Notification status() {
        for (StatusBarNotification n : phone.notifications()) {
            // The null tag keeps tagged notifications that may share the id out of the match.
            if (n.getId() == ConnectionStatusNotifier.NOTIFICATION_ID && n.getTag() == null) {
                return n.getNotification();
            }
        }
        return null;
    }

    private boolean titled(String title) {
        // This returns false while no status notification exists, so it can be polled in waitUntil
        // from the start.
        return status() != null && title.equals(status().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void theStatusNotificationFollowsTheConnectionAndTheAvailability() throws Exception {
        phone.logIn("jonas", "taxi123");
        phone.home();
        // This gives the service up to 20 seconds to exist and post its foreground notification
        // while the app is in the background.
        assertTrue(phone.waitUntil(() -> phone.service(RabbitServiceNew.class) != null
                && shadowOf(phone.service(RabbitServiceNew.class)).getLastForegroundNotification() != null, 20));
        Notification foreground = shadowOf(phone.service(RabbitServiceNew.class)).getLastForegroundNotification();
        // From Android 8 a notification on an unregistered channel is not shown, so the channel
        // must exist.
        assertNotNull(((NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(foreground.getChannelId()));
        assertTrue(shadowOf(foreground.contentIntent).isImmutable());
        phone.returnToApp();
        assertTrue(phone.waitFor(BrowseActivity.class, 5));

        assertTrue(phone.waitUntil(() -> titled("Waiting for GPS signal"), 10));
        // The fix is sent again on every poll until the title changes.
        assertTrue(phone.waitUntil(() -> {
            phone.gps(54.6872, 25.2797, 0);
            return titled("You are connected but not available");
        }, 10));
        assertEquals("Away", status().tickerText.toString());
        // Tapping rl_nd_status switches the driver to available.
        phone.tap("rl_nd_status");
        assertTrue(phone.waitUntil(() -> titled("You are online and available"), 10));
        assertTrue(shadowOf(status().contentIntent).isImmutable());

        // Quitting and confirming the dialog with positive removes the status notification.
        phone.tap("rl_nd_quit");
        phone.choose("positive");
        assertTrue(phone.waitUntil(() -> status() == null, 10));
    }

    @Test
    public void inactiveNamesTheFirstUnmetRequirementAndTheStatusRingsOnlyThenOrInTheBackground() {
        MyApplication app = MyApplication.getInstance();
        // inBackground is static, so the test sets it explicitly and puts it back to false at the
        // end.
        MyApplication.inBackground = false;
        app.vibrationEnabled = true;
        app.orderListEnabled = false;
        ConnectionStatusNotifier.setStatus(ConnectionStatusNotifier.OFFLINE, app);
        // Inactive keeps the GPS title but puts the first unmet requirement in the ticker and the
        // text. In front it still uses the ringing channel.
        ConnectionStatusNotifier.setStatus(ConnectionStatusNotifier.STATUS_INACTIVE, app);
        assertEquals("Turn off battery optimization for this app", status().tickerText.toString());
        assertEquals("Waiting for GPS signal", status().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Turn off battery optimization for this app", status().extras.getString(Notification.EXTRA_TEXT));
        assertEquals("drivers_sound", status().getChannelId());

        app.orderListEnabled = true;
        ConnectionStatusNotifier.setStatus(ConnectionStatusNotifier.ONLINE, app);
        // Online in front goes to the default channel, which does not ring.
        assertEquals("drivers_default", status().getChannelId());
        MyApplication.inBackground = true;
        ConnectionStatusNotifier.setStatus(ConnectionStatusNotifier.OFFLINE, app);
        // In the background, even offline rings, and tapping the notification opens LoginActivity.
        assertEquals("drivers_sound", status().getChannelId());
        assertEquals("You are offline", status().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(LoginActivity.class.getName(), shadowOf(status().contentIntent).getSavedIntent().getComponent().getClassName());
        MyApplication.inBackground = false;
    }
}
