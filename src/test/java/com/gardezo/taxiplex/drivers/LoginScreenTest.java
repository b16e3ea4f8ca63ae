/*
 * Checks two things the login screen does on its own. Switching the language saves the choice and
 * recreates the screen, and the notice after a crash appears only on the first start that follows
 * it.
 */
package com.gardezo.taxiplex.drivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.preference.PreferenceManager;

import com.gardezo.taxiplex.drivers.host.Phone;
import com.gardezo.taxiplex.drivers.host.PhoneRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class LoginScreenTest {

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
    public void chosenLanguageIsSavedAndTheLoginScreenRestartsInIt() {
        Activity before = phone.front();
        phone.tap("flagImage");
        // Choice 1 of the language dialog is the one that saves en.
        phone.choose("1");
        phone.waitSeconds(1);

        assertEquals("en", PreferenceManager.getDefaultSharedPreferences(phone.app).getString("locale", ""));
        // A different activity instance shows the screen was recreated, not just updated.
        assertNotSame(before, phone.front());
        assertEquals(LoginActivity.class, phone.front().getClass());
        assertEquals("en", phone.front().getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void afterACrashTheLoginScreenShowsTheNoticeOnce() {
        phone.crash(new IllegalStateException("a fault"));
        assertEquals(LoginActivity.class, phone.front().getClass());
        assertTrue(phone.shownTexts().contains("[tv_a_login_information] The app was restarted after an error."));

        // Launching again without a crash drops the notice, so it is shown only once.
        phone.launch();
        assertFalse(phone.shownTexts().contains("[tv_a_login_information] The app was restarted after an error."));
    }
}
