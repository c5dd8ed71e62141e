/*
 * Exercises the login screen and AccountManager sign-in against the account server that
 * TestHost.reset installs. It covers account creation and a later sign-in, a wrong password, local
 * validation and mode switching, and the refusal of an entitlement with a bad signature. submit
 * opens the screen with the create extra, fills the three fields and presses submit. Valid input
 * starts an asynchronous call, so tests wait for the screen to finish or for busy to clear.
 * AccountManager keeps the session in static state, which reset and each sign-in change.
 */
package app.normevik;

import static app.normevik.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.view.View;

import com.normevik.mobile.LoginActivity;

import java.io.IOException;
import java.security.KeyStore;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @AfterClass
    public static void stop() {
        TestHost.server.stop();
        TestHost.server = null;
    }

    private static LoginActivity submit(boolean create, String email, String password, String confirm) {
        // The confirmation field is filled even in sign-in mode, where it is hidden, and tests
        // pass an empty string there.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("create", create);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        activity.emailField.setText(email);
        activity.passwordField.setText(password);
        activity.confirmField.setText(confirm);
        activity.submitButton.performClick();
        return activity;
    }

    @Test
    public void createsAnAccountSignsInAgainAndShowsTheServiceError() throws Exception {
        TestHost.reset(new TestHost.Unpaid());
        LoginActivity created = submit(true, "bia@example.com", "senha-segura-123", "senha-segura-123");
        // Right after the click, the call is in flight: busy is set and the button is disabled
        // against a second submit.
        assertTrue(created.busy);
        assertFalse(created.submitButton.isEnabled());
        // A successful create signs in and finishes the screen.
        waitFor(created::isFinishing);
        assertTrue(AccountManager.hasSession());
        assertEquals("bia@example.com", AccountManager.email);
        // Later authenticated calls open the stored session with the keystore key; without that
        // key it cannot be read, the service refuses the call and the session ends.
        AccountManager.sendRequest("/v1/devices", "GET", null, true);
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        keys.deleteEntry("NormeVik.Account");
        try {
            AccountManager.sendRequest("/v1/devices", "GET", null, true);
            fail();
        } catch (IOException expected) {
            assertFalse(AccountManager.hasSession());
        }

        // Signing in again creates a new session and finishes that screen.
        waitFor(submit(false, "bia@example.com", "senha-segura-123", "")::isFinishing);
        assertTrue(AccountManager.hasSession());

        LoginActivity wrong = submit(false, "bia@example.com", "senha-errada-1234", "");
        // A wrong password clears busy, shows the error and keeps the screen open with submit
        // enabled for another try.
        waitFor(() -> !wrong.busy);
        assertEquals("E-mail ou senha incorretos.", wrong.statusView.getText().toString());
        assertFalse(wrong.isFinishing());
        assertTrue(wrong.submitButton.isEnabled());
    }

    @Test
    public void validatesBeforeCallingTheServiceAndSwitchesMode() throws Exception {
        TestHost.reset(new TestHost.Unpaid());
        // Each of these fails locally before any call. The first is an address with no domain, and
        // the next two are passwords of 5 and 129 characters, outside the 12 to 128 range.
        assertEquals("Informe um e-mail válido.", submit(false, "bia@", "senha-segura-123", "").statusView.getText().toString());
        assertEquals("Use uma senha de 12 a 128 caracteres.", submit(false, "bia@example.com", "curta", "").statusView.getText().toString());
        assertEquals("Use uma senha de 12 a 128 caracteres.", submit(false, "bia@example.com", "x".repeat(129), "").statusView.getText().toString());
        LoginActivity mismatch = submit(true, "bia@example.com", "senha-segura-123", "senha-segura-124");
        assertEquals("As senhas precisam ser iguais.", mismatch.statusView.getText().toString());
        // busy stays false, so the mismatch never reached the service.
        assertFalse(mismatch.busy);

        assertEquals(View.VISIBLE, mismatch.confirmField.getVisibility());
        // Switching to sign-in hides the confirmation field and clears the password.
        mismatch.switchButton.performClick();
        assertEquals(View.GONE, mismatch.confirmField.getVisibility());
        assertEquals("", mismatch.passwordField.getText().toString());
        mismatch.closeButton.performClick();
        assertTrue(mismatch.isFinishing());
    }

    @Test
    public void anEntitlementWithABadSignatureLeavesNoSession() throws Exception {
        TestHost.reset(new TestHost.Unpaid() {
            @Override
            protected JSONObject entitlement(String email) throws Exception {
                JSONObject signed = super.entitlement(email);
                // The signature is made over the payload with one character added, so it no longer
                // matches the payload that is returned.
                return signed.put("signature", sign(signed.getString("payload") + "x"));
            }
        });
        try {
            // Calling AccountManager.signIn directly exposes the IOException and its message.
            AccountManager.signIn("caio@example.com", "senha-segura-123", true);
            fail();
        } catch (IOException expected) {
            assertEquals("Confirmação de conta inválida.", expected.getMessage());
        }
        // The refused sign-in stores no session and does not set email to the rejected address.
        assertFalse(AccountManager.hasSession());
        assertNotEquals("caio@example.com", AccountManager.email);
    }
}
