/*
 * Covers logging in. A good login opens Browse, starts the Rabbit service and toasts the balance,
 * and permissions refused once are asked for again on the next try. A wrong password or a low
 * balance keeps the login screen, with a toast naming the cause. Each test runs on a freshly
 * launched phone.
 */
package com.gardezo.taxiplex.drivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.gardezo.taxiplex.drivers.host.Phone;
import com.gardezo.taxiplex.drivers.host.PhoneRunner;
import com.gardezo.taxiplex.drivers.rabbit.RabbitServiceNew;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

@RunWith(PhoneRunner.class)
public class LoginTest {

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
    public void driverLogsInAndBrowseOpensWithTheBalance() {
        phone.logIn("jonas", "taxi123");

        assertTrue(phone.waitFor(BrowseActivity.class, 20));
        assertNotNull(phone.service(RabbitServiceNew.class));
        assertEquals("Balance: 25.5", ShadowToast.getTextOfLatestToast());
        // lastLogin shows the API received the username jonas.
        assertEquals("jonas", phone.api.lastLogin);
    }

    @Test
    public void permissionsDeniedOnceAreAskedForAgainAtTheNextLogin() {
        phone.type("txt_username", "jonas");
        phone.type("txt_password", "taxi123");
        phone.tap("login_button");
        // Typing and tapping by hand instead of using logIn lets the test refuse the permission
        // request.
        phone.answerPermissions(false);
        assertEquals("The app needs all requested permissions to work.", ShadowToast.getTextOfLatestToast());

        phone.logIn("jonas", "taxi123");
        assertTrue(phone.waitFor(BrowseActivity.class, 20));
    }

    @Test
    public void wrongPasswordOrLowBalanceKeepsTheLoginScreenWithTheReason() {
        phone.logIn("jonas", "wrong");
        phone.waitSeconds(3);
        assertEquals(LoginActivity.class, phone.front().getClass());
        assertEquals("Wrong username or password.", ShadowToast.getTextOfLatestToast());

        // ruta's password is right, so only the balance is left to refuse the login.
        phone.logIn("ruta", "taxi456");
        phone.waitSeconds(3);
        assertEquals(LoginActivity.class, phone.front().getClass());
        assertEquals("Your balance is too low to log in.", ShadowToast.getTextOfLatestToast());
    }
}
