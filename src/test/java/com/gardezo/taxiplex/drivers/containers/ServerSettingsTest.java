/*
 * Checks the round trip of ServerSettings through a Context. Load returns null before anything is
 * saved. After a save, a fresh load returns each field set here, while the server, never set,
 * comes back null.
 */
package com.gardezo.taxiplex.drivers.containers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.gardezo.taxiplex.drivers.host.PhoneRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(PhoneRunner.class)
public class ServerSettingsTest {

    @Test
    public void nothingIsLoadedBeforeASaveAndASavedSetIsLoadedBack() {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric gives each test a fresh application, so nothing is stored yet.
        assertNull(ServerSettings.load(context));

        ServerSettings settings = new ServerSettings();
        settings.setUserID("101");
        settings.setCompanyID("7");
        settings.setRealm("/");
        settings.setCallID("55");
        settings.setGPSpeedForIdle(5);
        settings.setReceivePeakSms(true);
        settings.save(context);

        ServerSettings loaded = ServerSettings.load(context);
        assertEquals("101", loaded.getUserID());
        assertEquals("7", loaded.getCompanyID());
        assertEquals("/", loaded.getRealm());
        assertEquals("55", loaded.getCallID());
        assertNull(loaded.getServer());
        assertEquals(5, loaded.getGPSpeedForIdle());
        assertTrue(loaded.isReceivePeakSms());
    }
}
