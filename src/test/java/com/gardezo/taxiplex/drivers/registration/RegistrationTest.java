/*
 * Covers driver registration, from the login screen's register link through the form and camera
 * screens to the return to login. One test follows the link into the in-app web page. It checks
 * that a link stays in the WebView and that a page's image input is answered through a content
 * picker. Another accepts the licence, fills the form, uploads a document photo and ends at login.
 * The third continues an unfinished registration by its id and checks that server fields and newly
 * typed ones come back.
 */
package com.gardezo.taxiplex.drivers.registration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Spinner;

import androidx.preference.PreferenceManager;

import com.gardezo.taxiplex.drivers.LoginActivity;
import com.gardezo.taxiplex.drivers.host.Phone;
import com.gardezo.taxiplex.drivers.host.PhoneRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

@RunWith(PhoneRunner.class)
public class RegistrationTest {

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
    public void registerLinkOpensTheRegistrationPageWithLinksAndFileUploadInTheApp() {
        phone.tap("register_button");
        WebView page = ((RegistrationWebViewActivity) phone.front()).webView;
        // The first page loaded is the registration address configured in the app.
        assertEquals("https://drivers-registration.example", shadowOf(page).getLastLoadedUrl());

        // shouldOverrideUrlLoading returns true and the same view then loads the link, so
        // navigation stays inside the app.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://drivers-registration.example/form"));
        assertEquals("https://drivers-registration.example/form", shadowOf(page).getLastLoadedUrl());

        // A one-slot array lets the lambda hand the chosen URIs back out, because a captured local
        // must be effectively final.
        Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> fileInput = uris -> chosen[0] = uris;
        // Returning true means the app takes the file chooser; it then starts an
        // ACTION_GET_CONTENT intent, which phone.external records.
        assertTrue(shadowOf(page).getWebChromeClient().onShowFileChooser(page, fileInput, new ImageChooser()));
        phone.settle();
        assertEquals(Intent.ACTION_GET_CONTENT, phone.external.get(phone.external.size() - 1).getAction());
        // The picked content URI must reach the page's callback as a one-element array.
        phone.answer(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/photo/7")));
        assertArrayEquals(new Uri[] {Uri.parse("content://media/photo/7")}, chosen[0]);
    }

    @Test
    public void newDriverAcceptsTheLicenceRegistersAndUploadsADocumentPhoto() {
        phone.start(new Intent(phone.app, LicenceActivity.class));
        // Next stays disabled until accept_licence is tapped.
        assertFalse(phone.view("next_button").isEnabled());
        phone.tap("accept_licence");
        phone.tap("next_button");
        assertEquals(FormActivity.class, phone.front().getClass());
        // Every form field is filled before Next; the camera screen that follows receives the new
        // RegistrationID in its intent.
        fill("name", "Ieva", "surname", "Petraite", "personalNumber", "49001010000", "address", "Pilies g. 3",
                "phone", "+37064444444", "carNo", "DEF456", "carDate", "2020", "docNo", "LT777", "doc1No", "B888",
                "carMark", "Toyota", "carModel", "Corolla", "passengers", "4", "district", "Old Town", "referral", "Jonas", "notes", "Evenings");
        phone.tap("next_button");
        phone.waitFor(CustomCameraActivity.class, 10);
        String id = phone.front().getIntent().getStringExtra("RegistrationID");

        phone.tap("photoButton");
        // The camera result carries a 40x30 bitmap in the "data" extra. Two seconds later the fake
        // API must hold a non-empty upload named by the registration id and the document name.
        phone.answer(Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        phone.waitSeconds(2);
        assertTrue(phone.api.uploads.get(id + "/Driving licence") > 0);
        assertEquals("Dokumentas įkeltas sėkmingai", ShadowToast.getTextOfLatestToast());

        // Going back and on again reuses the same RegistrationID instead of creating a new
        // registration.
        phone.back();
        phone.tap("next_button");
        phone.waitFor(CustomCameraActivity.class, 10);
        assertEquals(id, phone.front().getIntent().getStringExtra("RegistrationID"));
        // Finishing from the camera screen and confirming the dialog returns to login and removes
        // RegistrationID from the default preferences.
        phone.tap("next_button");
        phone.choose("positive");
        phone.waitSeconds(1);
        assertEquals(LoginActivity.class, phone.front().getClass());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(phone.app).contains("RegistrationID"));
    }

    @Test
    public void unfinishedRegistrationContinuesWithItsFieldsAndKeepsTheReferral() {
        // Continuing R-2 fetches its stored fields from the fake API and shows them, including the
        // referral.
        phone.start(new Intent(phone.app, ContinueRegistrationActivity.class).putExtra("RegistrationID", "R-2"));
        phone.tap("continue_button");
        phone.waitSeconds(2);
        assertTrue(phone.shownTexts().contains("[name] Petras"));
        assertTrue(phone.shownTexts().contains("[referral] Ona Kazlauskiene"));
        assertEquals(0, ((Spinner) phone.view("carColor")).getSelectedItemPosition());

        // Name and referral are left untyped, so the values shown later must come from the server.
        fill("personalNumber", "38001010000", "address", "Vokieciu g. 2", "carNo", "GHI789", "carDate", "2017",
                "docNo", "LT555", "doc1No", "B666", "carMark", "Skoda", "carModel", "Superb", "passengers", "4", "district", "Old Town", "notes", "-");
        phone.tap("next_button");
        phone.waitFor(CustomCameraActivity.class, 10);
        // Opening the same registration again shows the newly typed car make, while the server's
        // referral is kept.
        phone.start(new Intent(phone.app, ContinueRegistrationActivity.class).putExtra("RegistrationID", "R-2"));
        phone.tap("continue_button");
        phone.waitSeconds(2);
        assertTrue(phone.shownTexts().contains("[carMark] Skoda"));
        assertTrue(phone.shownTexts().contains("[referral] Ona Kazlauskiene"));
    }

    /**
     * Expects an even number of arguments that alternate view id and text, and types each pair in
     * turn.
     */
    private void fill(String... idsAndTexts) {
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            phone.type(idsAndTexts[i], idsAndTexts[i + 1]);
        }
    }

    /** What a page's image file input asks the app for. */
    private static class ImageChooser extends WebChromeClient.FileChooserParams {
        @Override
        public int getMode() {
            // A single-file request, as a plain image input gives.
            return MODE_OPEN;
        }

        @Override
        public String[] getAcceptTypes() {
            return new String[] {"image/*"};
        }

        @Override
        public boolean isCaptureEnabled() {
            return false;
        }

        @Override
        public CharSequence getTitle() {
            return null;
        }

        @Override
        public String getFilenameHint() {
            return null;
        }

        @Override
        public Intent createIntent() {
            // Asks for any image through GET_CONTENT, matching the accept types above.
            return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        }
    }
}
