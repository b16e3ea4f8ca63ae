/*
 * Checks the two ways the app updates itself on a simulated phone. A server AppVersion that
 * triggers an update at login downloads the package named by AppUpdateURL and sends an install
 * intent. An admin message from the dispatcher posts a notification that opens the update screen,
 * whose button downloads and installs. A package the server lacks ends in a failure toast with the
 * progress dialog closed. install() and updateNotice() scan what the phone has recorded and return
 * null until the intent or notification appears, so the test polls them.
 */
package com.gardezo.taxiplex.drivers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.gardezo.taxiplex.drivers.host.Phone;
import com.gardezo.taxiplex.drivers.host.PhoneRunner;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(PhoneRunner.class)
public class UpdateActivityTest {

    private Phone phone;

    @Before
    public void launch() throws Exception {
        phone = new Phone().launch();
    }

    @After
    public void close() throws Exception {
        phone.close();
    }

    private Intent install() {
        // phone.external holds the intents the app sent outside itself; the first package install
        // intent found is returned.
        for (Intent intent : phone.external) {
            if (Intent.ACTION_INSTALL_PACKAGE.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    private StatusBarNotification updateNotice() {
        for (StatusBarNotification n : phone.notifications()) {
            // The update notice is recognised by tag "4" together with id 4.
            if ("4".equals(n.getTag()) && n.getId() == 4) {
                return n;
            }
        }
        return null;
    }

    @Test
    public void aNewerVersionAtLoginOrAnAdminUpdateDownloadsTheApkAndAsksToInstallIt() throws Exception {
        JsonObject settings = phone.api.driver("jonas").getAsJsonObject("settings");
        // With AppVersion 2, the login starts a download; set to 1 further down, the login reaches
        // the browse screen without one.
        settings.addProperty("AppVersion", 2);
        settings.addProperty("AppUpdateURL", "update.apk");
        phone.logIn("jonas", "taxi123");
        assertTrue(phone.waitUntil(() -> install() != null, 20));
        assertEquals("content://com.gardezo.taxiplex.drivers.fileprovider/files/eTaksi.apk", install().getData().toString());
        // The saved file must match the stub server's package byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/files/update.apk").toPath()),
                Files.readAllBytes(new File(phone.app.getFilesDir(), "eTaksi.apk").toPath()));

        // Cleared so that install() can only find an intent sent by the admin-message path.
        phone.external.clear();
        settings.addProperty("AppVersion", 1);
        phone.logIn("jonas", "taxi123");
        assertTrue(phone.waitFor(BrowseActivity.class, 20));
        // The package URLs are formed by swapping the API path segment of the stub's base URL for
        // the files segment.
        String files = phone.api.baseUrl().replace("/Drivers/", "/files/");
        phone.dispatcher.adminMessage("101", "A new version is ready", files + "old.apk");
        phone.dispatcher.adminMessage("101", "A new version is ready", files + "update.apk");
        assertTrue(phone.waitUntil(() -> updateNotice() != null, 5));
        phone.waitSeconds(1);
        // The notification's content PendingIntent is required to be immutable.
        assertTrue(shadowOf(updateNotice().getNotification().contentIntent).isImmutable());
        phone.tapNotification(updateNotice().getNotification());
        assertTrue(phone.waitFor(UpdateActivity.class, 5));
        phone.tapText("Download and install");
        assertTrue(phone.waitUntil(() -> install() != null, 10));
        // Once installing has started, the update notice is expected to be gone.
        assertEquals(null, updateNotice());

        // a package the server doesn't have: the progress dialog closes and the driver is told
        phone.dispatcher.adminMessage("101", "A new version is ready", files + "missing.apk");
        assertTrue(phone.waitUntil(() -> updateNotice() != null, 5));
        phone.tapNotification(updateNotice().getNotification());
        phone.tapText("Download and install");
        assertTrue(phone.waitUntil(() -> "The action was not successful.".equals(ShadowToast.getTextOfLatestToast()), 10));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
