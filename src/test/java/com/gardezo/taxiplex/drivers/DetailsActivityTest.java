/*
 * Walks the details screen through three offers held at once. It covers calling the passenger,
 * handing a map route to an outside app, a voice order's clip request, and the accept button of an
 * offer without a pickup estimate. The phone is launched fresh before the test and closed after
 * it, and OrderFlow supplies the login, the offers and the row reader.
 */
package com.gardezo.taxiplex.drivers;

import static com.gardezo.taxiplex.drivers.OrderFlow.offer;
import static com.gardezo.taxiplex.drivers.OrderFlow.rowOf;
import static com.gardezo.taxiplex.drivers.OrderFlow.rows;
import static com.gardezo.taxiplex.drivers.OrderFlow.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.gardezo.taxiplex.drivers.host.Phone;
import com.gardezo.taxiplex.drivers.host.PhoneRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class DetailsActivityTest {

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
    public void detailsGoThroughTheOffersCallThePassengerNavigateAndShowTheVoiceClip() throws Exception {
        // Set in jonas's API settings before logging in, so the value is already in place when the
        // app logs in.
        phone.api.driver("jonas").getAsJsonObject("settings").addProperty("minOrdersInListCount", 3);
        OrderFlow.logInAvailable(phone);
        // With automatic opening off, offers stay in Browse's list instead of opening the details
        // screen, so three can gather.
        PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putBoolean("OpenNewOrderAutomatically", false).commit();
        offer(phone, "5002");
        offer(phone, "5006");
        offer(phone, "5003");
        assertTrue(rows(phone).toString(), waitUntil(phone, 5, () -> rows(phone).size() == 3));

        // The row is found by its address rather than by index, so the test does not depend on the
        // order in which the offers were listed.
        phone.tapItem("orderList", rowOf(phone, "Gedimino pr. 9"));
        assertEquals("(1/3)", text("tv_u_details_orders_count"));
        phone.tap("ll_u_details_details_phone");
        // phone.external collects intents sent to other apps; its last entry is the one this tap
        // produced.
        Intent call = phone.external.get(phone.external.size() - 1);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+37063333333", call.getDataString());
        phone.tapText("Navigate");
        // Coordinates go out with seven decimals, as in 54.6870000.
        assertTrue(phone.external.get(phone.external.size() - 1).getDataString(),
                phone.external.get(phone.external.size() - 1).getDataString().startsWith("http://maps.google.com/maps?daddr=54.6870000,25.2790000"));

        phone.tap("ib_u_details_next");
        assertEquals("(2/3)", text("tv_u_details_orders_count"));
        assertTrue(text("tv_u_details_pickup").startsWith("Didzioji g. 5"));
        // a voice order: its clip was asked of the download manager (which fetches nothing here, so the clip never comes)
        assertTrue(phone.view("tv_u_details_voice_order_title").isShown());
        DownloadManager downloads = (DownloadManager) phone.app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        // Exactly one request, for the clip of order 5006, shows the voice order asked for its
        // clip once.
        assertEquals(Uri.parse("https://127.0.0.1/files/voice-5006.mp3"), shadowOf(shadowOf(downloads).getRequest(0)).getUri());
        // With no clip downloaded, the play button stays hidden.
        assertFalse(phone.view("b_u_details_voice_order").isShown());

        phone.tap("ib_u_details_next");
        assertEquals("(3/3)", text("tv_u_details_orders_count"));
        assertTrue(text("tv_u_details_pickup").startsWith("Ukmerges g. 220"));
        // an offer without an estimate to the pickup can be accepted at once
        assertEquals("Accept", text("b_u_details_accept"));
        assertTrue(phone.view("b_u_details_accept").isEnabled());

        // Going back from the last offer lands on the second.
        phone.tap("ib_u_details_prev");
        assertEquals("(2/3)", text("tv_u_details_orders_count"));
    }

    private String text(String id) {
        return ((TextView) phone.view(id)).getText().toString();
    }
}
