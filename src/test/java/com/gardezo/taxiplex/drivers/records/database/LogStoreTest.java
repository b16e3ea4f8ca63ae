/*
 * Checks the order log lines that RemoteLogger writes into LogStore and the text commands a driver
 * types on the message screen to act on them. The first test logs lines for several orders and
 * then runs typed commands that export, clear, report Play Services and switch the verbose and
 * trace logging flags. It checks the results through exported files, toasts and the store's
 * counts. The second test opens the log screen and checks that a GPS fix appears as its newest row
 * while it is shown.
 */
package com.gardezo.taxiplex.drivers.records.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardezo.taxiplex.drivers.DriverSteps;
import com.gardezo.taxiplex.drivers.LogActivity;
import com.gardezo.taxiplex.drivers.MessageActivity;
import com.gardezo.taxiplex.drivers.MyApplication;
import com.gardezo.taxiplex.drivers.host.Phone;
import com.gardezo.taxiplex.drivers.host.PhoneRunner;
import com.gardezo.taxiplex.drivers.records.helpers.RemoteLogger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** The meters' log lines kept in LogStore, and what the driver does with them. */
@RunWith(PhoneRunner.class)
public class LogStoreTest {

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
     * Opens the message screen from rl_nd_message, types the command and taps Send; callers then
     * read the toast or flag that the command changes.
     */
    private void command(String text) {
        phone.tap("rl_nd_message");
        assertTrue(phone.front() instanceof MessageActivity);
        phone.type("messageText", text);
        phone.tapText("Send");
    }

    @Test
    public void typedCommandsExportClearAndSwitchTheMetersLogs() {
        DriverSteps.logInWithoutOffers(phone);
        LogStore store = new LogStore(phone.app);
        // the store's connection outlives an earlier test's app in this JVM: start empty, as on a new phone
        store.clearLogs(phone.app);
        RemoteLogger.getInstance().log("5001", "TGPService", "ride start");
        RemoteLogger.getInstance().log("null", "TGPService", "no order");
        RemoteLogger.getInstance().log("5001", "TGPService", "ride end");
        RemoteLogger.getInstance().log("5002", "TGPService", "other ride");
        // Each order id is listed once, in the order it was first logged, and the literal string
        // "null" counts as an id.
        assertEquals(Arrays.asList("5001", "null", "5002"), store.getOrderIds(phone.app));

        command("exportLogs");
        // The export toast is polled for up to ten seconds instead of being read at once.
        assertTrue(phone.waitUntil(() -> "Išrašai eksportuoti".equals(ShadowToast.getTextOfLatestToast()), 10));
        File[] files = new File(phone.app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "Cabora export").listFiles();
        assertEquals(2, files.length);
        // Sorting by name puts the 5001 file first; it must hold that order's two lines in the
        // order they were logged.
        Arrays.sort(files);
        assertTrue(files[0].getName().startsWith("log_5001_"));
        List<String> lines = readLines(files[0]);
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).endsWith(" TGPService: ride start") && lines.get(1).endsWith(" TGPService: ride end"));
        // After the export the store holds no order logs.
        assertEquals(0, store.getOrderLogsCount(phone.app));

        RemoteLogger.getInstance().log("5003", "TGPService", "next ride");
        command("clearLogs");
        // clearLogs empties the store, so a second export shows a different toast.
        assertEquals("Išrašai ištrinti", ShadowToast.getTextOfLatestToast());
        assertEquals(0, store.getOrderLogsCount(phone.app));
        command("exportLogs");
        assertEquals("Nėra jokių išrašų", ShadowToast.getTextOfLatestToast());

        command("isGPok");
        // isGPok puts the app's Play Services check result into the toast.
        assertEquals("GP ok = " + MyApplication.getInstance().isPlayServicesAvailable(), ShadowToast.getTextOfLatestToast());
        // The four debug commands switch the app-wide verbose and trace flags on and off in pairs.
        command("enableDebugGP");
        assertTrue(MyApplication.isVerboseLogging());
        command("disableDebugGP");
        assertFalse(MyApplication.isVerboseLogging());
        command("enableDebugNoGP");
        assertTrue(MyApplication.isTraceLogging());
        command("disableDebugNoGP");
        assertFalse(MyApplication.isTraceLogging());
    }

    @Test
    public void logScreenShowsTheGpsUpdatesWhileOpen() {
        DriverSteps.logInWithoutOffers(phone);
        // The screen is started from the application context, which Android allows only with
        // FLAG_ACTIVITY_NEW_TASK.
        phone.app.startActivity(new Intent(phone.app, LogActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        phone.settle();
        assertTrue(phone.front() instanceof LogActivity);

        // a stop after moving is always reported to the dispatcher, and to this screen
        phone.gps(54.6900, 25.2700, 8);
        phone.waitSeconds(1);
        phone.gps(54.6900, 25.2700, 0);
        LinearLayout rows = (LinearLayout) phone.view("logLayout");
        // Only the newest row is checked, because earlier rows can hold the moving fix.
        assertTrue(phone.waitUntil(() -> rows.getChildCount() > 0
                && ((TextView) rows.getChildAt(rows.getChildCount() - 1)).getText().toString().contains("Latitude: 54.69 Longtitude: 25.27 Speed: 0.0 Source: GPS"), 5));
    }

    /**
     * Rethrows the checked IOException as an AssertionError, so the test methods need no throws
     * clause.
     */
    private static List<String> readLines(File file) {
        try {
            return Files.readAllLines(file.toPath());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
