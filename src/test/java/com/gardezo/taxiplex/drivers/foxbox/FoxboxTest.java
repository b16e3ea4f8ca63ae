/*
 * Tests topping up from the information screen, where the bank-link button opens a dialog asking
 * for an amount. An amount of 5 is refused with a toast and the screen stays. An accepted 50 opens
 * the Foxbox screen, whose web view posts the amount and username. PostingWebView is registered as
 * the web view shadow so the posted URL and body can be read back.
 */
package com.gardezo.taxiplex.drivers.foxbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.gardezo.taxiplex.drivers.BrowseActivity;
import com.gardezo.taxiplex.drivers.R;
import com.gardezo.taxiplex.drivers.activities.InformationActivity;
import com.gardezo.taxiplex.drivers.host.Phone;
import com.gardezo.taxiplex.drivers.host.PhoneRunner;
import com.gardezo.taxiplex.drivers.host.PostingWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

@RunWith(PhoneRunner.class)
@Config(shadows = PostingWebView.class)
public class FoxboxTest {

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
    public void driverTopsUpFromInformationWithAnAmountFrom10To1000() {
        phone.logIn("jonas", "taxi123");
        assertTrue(phone.waitFor(BrowseActivity.class, 20));
        phone.tap("rl_nd_information");
        assertEquals(InformationActivity.class, phone.front().getClass());

        phone.tap("b_a_information_bottom_mi_bank_link");
        phone.typeInDialog("5");
        phone.choose("positive");
        // A second of looper time lets the toast appear before it is read.
        phone.waitSeconds(1);
        assertEquals("Bloga suma", ShadowToast.getTextOfLatestToast());
        assertEquals(InformationActivity.class, phone.front().getClass());

        phone.tap("b_a_information_bottom_mi_bank_link");
        phone.typeInDialog("50");
        phone.choose("positive");
        assertEquals(FoxboxActivity.class, phone.front().getClass());
        // Shadow.extract returns the PostingWebView shadow registered in Config, which records
        // what the page posted.
        PostingWebView page = Shadow.extract((WebView) phone.front().findViewById(R.id.webview));
        assertEquals("https://api.taxi-operator.example/foxtransfers/", page.getPostedUrl());
        // The body is form-encoded with the typed 50 first, then the username used at login.
        assertEquals("amount=50&username=jonas", new String(page.getPostedData(), StandardCharsets.UTF_8));
    }
}
