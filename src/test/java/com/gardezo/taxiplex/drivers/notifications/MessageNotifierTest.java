/*
 * Tests how dispatcher messages reach a logged-in driver. While the app is in front, a message
 * shows in the rl_v_m panel over the screen. In the background, simple and emergency messages
 * become tagged notifications with ids 1 and 2, each text ending in a running count of its kind.
 * Before each test the static counters are reset, a Phone is launched and logged in, and
 * BrowseActivity is awaited; the Phone is closed afterwards. The second test checks that a
 * confirmed logout command replaces the RabbitServiceNew session.
 */
package com.gardezo.taxiplex.drivers.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gardezo.taxiplex.drivers.BrowseActivity;
import com.gardezo.taxiplex.drivers.MessageBodyActivity;
import com.gardezo.taxiplex.drivers.R;
import com.gardezo.taxiplex.drivers.host.Phone;
import com.gardezo.taxiplex.drivers.host.PhoneRunner;
import com.gardezo.taxiplex.drivers.rabbit.RabbitServiceNew;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class MessageNotifierTest {

    private Phone phone;

    @Before
    public void launch() throws Exception {
        MessageNotifier.simpleCount = 0; // static: a fresh process starts at 0
        MessageNotifier.emergencyCount = 0;
        phone = new Phone().launch();
        phone.logIn("jonas", "taxi123");
        assertTrue(phone.waitFor(BrowseActivity.class, 20));
    }

    @After
    public void close() throws Exception {
        phone.close();
    }

    private StatusBarNotification notification(int id) {
        for (StatusBarNotification n : phone.notifications()) {
            // Only tagged notifications match, which leaves out the untagged connection-status
            // notification.
            if (n.getId() == id && n.getTag() != null) {
                return n;
            }
        }
        return null;
    }

    @Test
    public void aMessageShowsOverTheScreenInFrontAndAsNotificationsInTheBackgroundEachKindWithItsIdAndCount() throws Exception {
        phone.dispatcher.message("101", "Dispatcher", "Hello driver", false, null);
        assertTrue(phone.waitUntil(() -> phone.front().findViewById(R.id.rl_v_m).isShown(), 5));
        assertEquals("Dispatcher", ((TextView) phone.view("tv_v_m_title")).getText().toString());
        assertEquals("Hello driver", ((TextView) phone.view("tv_v_m_message")).getText().toString());
        phone.tap("tv_v_m_confirm");
        assertFalse(phone.view("rl_v_m").isShown());

        phone.home();
        phone.dispatcher.message("101", "Dispatcher", "Road closed", true, null);
        phone.dispatcher.message("101", "Dispatcher", "Fuel is cheaper today", false, null);
        phone.dispatcher.message("101", "Dispatcher", "Rain tonight", false, null);
        // The wait ends once the simple count reaches 2. The message shown in front was not
        // counted, so the emergency text ends in 1 and the simple text in 2.
        assertTrue(phone.waitUntil(() -> notification(1) != null && notification(2) != null
                && notification(1).getNotification().extras.getString(Notification.EXTRA_TEXT).endsWith(" 2"), 5));
        Notification emergency = notification(2).getNotification();
        Notification simple = notification(1).getNotification();
        assertEquals("You have a new message from the dispatcher 1", emergency.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("You have a new message from the dispatcher 2", simple.extras.getString(Notification.EXTRA_TEXT));
        // FLAG_NO_CLEAR keeps the emergency from being swiped away, while the simple one can be.
        assertTrue((emergency.flags & Notification.FLAG_NO_CLEAR) != 0);
        // from Android 8 the channel's sound is what plays: the emergency's channel has one
        assertNotNull(phone.app.getSystemService(NotificationManager.class).getNotificationChannel(emergency.getChannelId()).getSound());
        assertFalse((simple.flags & Notification.FLAG_NO_CLEAR) != 0);
        assertTrue(shadowOf(simple.contentIntent).isImmutable());

        // Opening the simple notification clears id 1 and leaves the emergency notification
        // unchanged.
        phone.tapNotification(simple);
        assertTrue(phone.waitFor(MessageBodyActivity.class, 5));
        ListView list = (ListView) phone.view("messageList");
        assertEquals(3, list.getCount()); // the one shown over the screen too
        assertEquals(null, notification(1));
        assertEquals(emergency, notification(2).getNotification());
        phone.back();
        // The emergency opens a list of only itself and clears id 2.
        phone.tapNotification(emergency);
        assertEquals(1, ((ListView) phone.view("messageList")).getCount());
        assertEquals(null, notification(2));
    }

    @Test
    public void theLogoutCommandLogsOutAndInAgainAfterTheMessageInFront() throws Exception {
        // The current service is kept so the test can later tell a new session from this one.
        Service session = phone.service(RabbitServiceNew.class);
        phone.dispatcher.message("101", "Dispatcher", "Your shift is over", false, "logout");
        assertTrue(phone.waitUntil(() -> phone.front().findViewById(R.id.rl_v_m).isShown(), 5));
        phone.tap("tv_v_m_confirm");
        // A different service instance shows that the app logged out and logged in again.
        assertTrue(phone.waitUntil(() -> phone.service(RabbitServiceNew.class) != null && phone.service(RabbitServiceNew.class) != session, 20));
        assertTrue(phone.waitFor(BrowseActivity.class, 20));
    }
}
