/*
 * Logs in, checks the unread count in the drawer, opens the inbox and its unread message, and
 * expects the stub server's copy of that message to be marked read and the unread badge to be
 * hidden after going back.
 */
package com.gardezo.taxiplex.drivers.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.gardezo.taxiplex.drivers.BrowseActivity;
import com.gardezo.taxiplex.drivers.host.Phone;
import com.gardezo.taxiplex.drivers.host.PhoneRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class MessagesActivityTest {

    private Phone phone;

    @Before
    public void launch() throws Exception {
        phone = new Phone().launch();
    }

    @After
    public void close() throws Exception {
        phone.close();
    }

    private String text(String id) {
        return ((TextView) phone.view(id)).getText().toString();
    }

    @Test
    public void theInboxOfTheLoginListsTheMessagesAndOpeningAnUnreadOneMarksItReadOnTheServer() {
        phone.logIn("jonas", "taxi123");
        assertTrue(phone.waitFor(BrowseActivity.class, 20));
        // The unread count comes from the inbox fetched at login; one of the two messages is
        // unread.
        assertEquals("1", text("tv_nd_messages_unread_count"));

        phone.tap("rl_nd_messages");
        assertTrue(phone.waitFor(MessagesActivity.class, 5));
        assertEquals("Messages: 2", text("tv_a_messages_total"));
        phone.tapText("Welcome");
        assertTrue(phone.waitFor(MessageDetailsActivity.class, 5));
        assertEquals("Welcome", text("tv_a_md_title"));
        assertEquals("Drive safely this winter.", text("tv_a_md_body"));
        // The read flag reaches the server after the details screen opens, so the server's first
        // message is polled for up to 5 seconds.
        assertTrue(phone.waitUntil(() -> phone.api.driver("jonas").getAsJsonArray("messages").get(0)
                .getAsJsonObject().get("IsRead").getAsBoolean(), 5));

        phone.back();
        assertTrue(phone.front() instanceof MessagesActivity);
        // Back on the inbox, the unread badge is hidden because no unread messages are left.
        assertFalse(phone.view("rl_nd_messages_unread_count").isShown());
    }
}
