package com.gardezo.taxiplex.drivers.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.preference.PreferenceManager;

import com.gardezo.taxiplex.drivers.BrowseActivity;
import com.gardezo.taxiplex.drivers.DriverSteps;
import com.gardezo.taxiplex.drivers.host.Phone;
import com.gardezo.taxiplex.drivers.host.PhoneRunner;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class SettingsActivityTest {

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
     * Read again on every call, so polling it inside waitUntil sees values the app sends later.
     */
    private JsonObject serverState() {
        return phone.api.driver("jonas").getAsJsonObject("state");
    }

    private void save() {
        // Save returns to the browse screen; waiting up to 10 seconds for it lets settings finish
        // before any assertion.
        phone.tap("b_a_settings_bottom_ts_save");
        assertTrue(phone.waitUntil(() -> phone.front() instanceof BrowseActivity, 10));
    }

    private CheckBox checkBox(String id) {
        return (CheckBox) phone.view(id);
    }

    @Test
    public void editedPhoneNumbersAndSwitchesAreSavedToTheServer() {
        DriverSteps.logInWithoutOffers(phone);
        phone.tap("rl_nd_settings");
        assertTrue(phone.front() instanceof SettingsActivity);
        // Starting unchecked means the single tap on its row below checks it, which the stored
        // value 1 confirms.
        assertFalse(checkBox("cb_a_settings_show_meter").isChecked());

        phone.type("et_a_settings_phone_number", "+37069999999");
        phone.tap("ll_a_settings_show_meter");
        phone.tap("ll_a_settings_open_new_order_automatically");
        save();

        assertTrue(phone.waitUntil(() -> serverState().has("PhoneNumber"), 10));
        assertEquals("+37069999999", serverState().get("PhoneNumber").getAsString());
        // Values this test did not type are asserted too, so the save must send them alongside the
        // edited number.
        assertEquals("+37060000002", serverState().get("PhoneNumberPrivate").getAsString());
        assertEquals("ABC123", serverState().get("CarRegId").getAsString());
        assertTrue(serverState().get("CC").getAsBoolean());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(phone.app);
        assertEquals(1, prefs.getInt("meterCheckboxInt", 0));
        // The default true makes this fail if the key was never written, so the tap must have
        // stored false.
        assertFalse(prefs.getBoolean("OpenNewOrderAutomatically", true));
    }

    @Test
    public void cardPaymentIsOnlySwitchedOffAndOneNavigationAppIsChosen() {
        // Two installed navigation packages make the screen list two rows, and the assertions
        // expect the first installed at row 0.
        for (String app : new String[] {"com.google.android.apps.maps", "com.waze"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = app;
            shadowOf(phone.app.getPackageManager()).installPackage(info);
        }
        DriverSteps.logInWithoutOffers(phone);
        phone.tap("rl_nd_settings");

        LinearLayout apps = (LinearLayout) phone.view("ll_a_settings_navigation_apps");
        assertEquals(2, apps.getChildCount());
        CheckBox maps = apps.getChildAt(0).findViewById(com.gardezo.taxiplex.drivers.R.id.cb_r_installed_navigation_app);
        CheckBox waze = apps.getChildAt(1).findViewById(com.gardezo.taxiplex.drivers.R.id.cb_r_installed_navigation_app);
        // With nothing chosen yet, the first row starts checked.
        assertTrue(maps.isChecked());
        // Clicking the second row moves the check to it; unchecking the chosen box directly is
        // undone, so one app stays chosen.
        apps.getChildAt(1).performClick();
        assertTrue(waze.isChecked());
        assertFalse(maps.isChecked());
        waze.setChecked(false);
        assertTrue(waze.isChecked());

        phone.tap("ll_a_settings_cc");
        assertFalse(checkBox("cb_a_settings_cc").isChecked());
        save();
        // Choosing the second row stores 1 under this key.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(phone.app).getInt("selected_navigation_app_tag", 0));
        assertTrue(phone.waitUntil(() -> serverState().has("CC") && !serverState().get("CC").getAsBoolean(), 10));

        // Reopened after the switch-off, the box is disabled. Tapping its row leaves it unchecked
        // and instead opens a web page, read as the newest external intent.
        phone.tap("rl_nd_settings");
        assertFalse(checkBox("cb_a_settings_cc").isEnabled());
        phone.tap("ll_a_settings_cc");
        assertFalse(checkBox("cb_a_settings_cc").isChecked());
        Intent opened = phone.external.get(phone.external.size() - 1);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://taxi-service.example/informacija/atsiskaitymas-mokejimo-kortelemis/", opened.getDataString());
    }
}
