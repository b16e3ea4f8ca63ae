/*
 * Tests the push service through Phone: it is started with the messaging event intent so Phone
 * creates it, then its callbacks are called directly. Two messages, one with a JSON msg and one
 * whose msg is not JSON, must leave no notification. A new token is stored as not yet sent. An
 * empty token afterwards changes neither the stored token nor the sent flag.
 */
package com.gardezo.taxiplex.drivers.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.gardezo.taxiplex.drivers.host.Phone;
import com.gardezo.taxiplex.drivers.host.PhoneRunner;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Collections;

@RunWith(PhoneRunner.class)
public class FcmServiceTest {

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
    public void aPushIsOnlyReadAndANewTokenIsKeptAsNotYetSent() {
        phone.app.startService(new Intent("com.google.firebase.MESSAGING_EVENT").setClass(phone.app, FcmService.class));
        // Settling runs Phone's lifecycle pass, which creates the started service so service() can
        // return it next.
        phone.settle();
        FcmService fcm = (FcmService) phone.service(FcmService.class);
        fcm.onMessageReceived(new RemoteMessage("42", Collections.singletonMap("msg", "{\"lt\":\"Labas\"}"), "Hello"));
        fcm.onMessageReceived(new RemoteMessage("42", Collections.singletonMap("msg", "not json {"), null));
        assertEquals(0, phone.notifications().length);

        fcm.onNewToken("token-1");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(phone.app);
        assertEquals("token-1", prefs.getString("fcm_token", null));
        // The default true makes this fail unless false was written.
        assertFalse(prefs.getBoolean("fcm_token_sent", true));
        // Marking the token sent first shows that the empty token below leaves the flag alone
        // rather than resetting it.
        prefs.edit().putBoolean("fcm_token_sent", true).apply();
        fcm.onNewToken("");
        assertEquals("token-1", prefs.getString("fcm_token", null));
        assertTrue(prefs.getBoolean("fcm_token_sent", false));
    }
}
