package com.gardezo.taxiplex.drivers;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.gardezo.taxiplex.drivers.host.Phone;

/** What a logged-in driver does in the driver-tools tests (availability, information, settings, rates, map, ads, logs). */
public final class DriverSteps {

    private DriverSteps() {
    }

    /** Logs jonas in with no open order offered, GPS kept healthy by the server's idle limit, and gives a fix. */
    public static void logInWithoutOffers(Phone phone) {
        phone.api.order("5001").addProperty("Status", "Taken");
        phone.api.driver("jonas").getAsJsonObject("settings").addProperty("MaxGPSIdleSec", 3600);
        phone.logIn("jonas", "taxi123");
        assertTrue(phone.screen(), phone.waitFor(BrowseActivity.class, 30));
        phone.gps(54.6872, 25.2797, 0);
    }

    /** Waits until the condition holds, at most the given seconds. */
    public static boolean waitUntil(Phone phone, java.util.function.BooleanSupplier condition, double seconds) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            phone.waitSeconds(0.2);
        }
        return condition.getAsBoolean();
    }

    /** Taps the shown view with exactly this text (buttons without an id). */
    public static void press(Phone phone, String text) {
        View view = withText(phone.front().getWindow().getDecorView(), text);
        if (view == null) {
            throw new IllegalArgumentException("no view showing " + text);
        }
        view.performClick();
        phone.settle();
    }

    /** Taps the row at this position of a list. */
    public static void tapItem(Phone phone, String listId, int position) {
        AdapterView<?> list = (AdapterView<?>) phone.view(listId);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
        phone.settle();
    }

    private static View withText(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
