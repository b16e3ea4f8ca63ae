/*
 * Sends driver messages two ways from the message screen. The default type goes to the dispatcher
 * as a DriverMessage over Rabbit, while the messageTypeEtaksi choice goes to the API over HTTP. An
 * empty message is refused with a toast and the screen stays open.
 */
package com.gardezo.taxiplex.drivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gardezo.taxiplex.drivers.host.Phone;
import com.gardezo.taxiplex.drivers.host.PhoneRunner;
import com.gardezo.taxiplex.drivers.protobuf.DriverMessageModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(PhoneRunner.class)
public class MessageActivityTest {

    private Phone phone;

    @Before
    public void launch() throws Exception {
        phone = new Phone().launch();
    }

    @After
    public void close() throws Exception {
        phone.close();
    }

    @Test
    public void aMessageGoesToTheDispatcherOverRabbitOrToTheServerOverHttpAndAnEmptyOneIsRefused() {
        phone.logIn("jonas", "taxi123");
        assertTrue(phone.waitFor(BrowseActivity.class, 20));

        phone.tap("rl_nd_message");
        assertTrue(phone.waitFor(MessageActivity.class, 5));
        phone.tapText("Send");
        assertEquals("Please write a message.", ShadowToast.getTextOfLatestToast());
        phone.type("messageText", "Stuck in traffic");
        phone.tapText("Send");
        // The screen closes as soon as Send is tapped, before the dispatcher has the message,
        // hence the wait that follows.
        assertFalse(phone.isOpen(MessageActivity.class));
        assertTrue(phone.waitUntil(() -> !phone.dispatcher.driverMessages.isEmpty(), 5));
        DriverMessageModel.DriverMessage sent = phone.dispatcher.driverMessages.get(0);
        assertEquals("Stuck in traffic", sent.getMessage());
        // 55 is jonas's driver ID as the dispatcher receives it.
        assertEquals("55", sent.getDriverID());
        assertEquals("guest", sent.getSender()); // the AMQP user of the login settings
        assertFalse(sent.getIsEmergency());
        assertEquals("Message sent.", ShadowToast.getTextOfLatestToast());

        phone.tap("rl_nd_message");
        phone.tap("messageTypeEtaksi");
        phone.type("messageText", "Please call me");
        phone.tapText("Send");
        assertTrue(phone.waitUntil(() -> !phone.isOpen(MessageActivity.class), 5));
        // A single entry shows that the first message, sent over Rabbit, never reached the API.
        assertEquals(Collections.singletonList("jonas: Please call me"), phone.api.sentMessages);
        assertEquals("Message sent.", ShadowToast.getTextOfLatestToast());
    }
}
