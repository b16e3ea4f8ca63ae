/*
 * Tests that an installed package the app treats as forbidden takes the driver to the
 * forbidden-app screen. It covers a package present at login and one installed while the work
 * screen is open. Phone installs the package with a label, logs in and runs the looper. The
 * forbidden screen then shows the label, and its uninstall button sends a delete intent for that
 * package.
 */
package com.gardezo.taxiplex.drivers.forbidden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.gardezo.taxiplex.drivers.BrowseActivity;
import com.gardezo.taxiplex.drivers.host.Phone;
import com.gardezo.taxiplex.drivers.host.PhoneRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class ForbiddenAppTest {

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
    public void installedForbiddenAppBlocksTheDriverAfterLoginUntilUninstalled() {
        // No broker answers this driver, so the outcome does not hang on which of the dispatcher
        // connection and the forbidden check reaches the login screen first.
        phone.api.driver("jonas").getAsJsonObject("settings").addProperty("AMQPServer", "127.0.0.2");
        phone.install("com.fakegps.route", "Fake GPS");
        phone.logIn("jonas", "taxi123");
        assertTrue(phone.waitFor(ForbiddenAppActivity.class, 20));
        // Three more seconds show the screen stays in front rather than being replaced by later
        // login steps.
        phone.waitSeconds(3);
        assertEquals(ForbiddenAppActivity.class, phone.front().getClass());
        assertTrue(phone.shownTexts().contains("[text1] Fake GPS"));
        phone.tap("forbiddenAppUninstall");
        Intent uninstall = phone.external.get(phone.external.size() - 1);
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.fakegps.route", uninstall.getDataString());
    }

    @Test
    public void appInstalledAfterLoginIsFoundWhenTheWorkScreenComesBack() {
        phone.logIn("jonas", "taxi123");
        assertTrue(phone.waitFor(BrowseActivity.class, 20));
        // A 2-second wait first confirms the browse screen stays in front while nothing forbidden
        // is installed.
        phone.waitSeconds(2);
        assertEquals(BrowseActivity.class, phone.front().getClass());

        phone.install("com.fakegps.route", "Fake GPS");
        // Opening another screen and going back brings the browse screen to the front again, which
        // is when the new package is found.
        phone.tap("rl_nd_information");
        phone.back();
        phone.waitSeconds(2);
        assertEquals(ForbiddenAppActivity.class, phone.front().getClass());
    }
}
