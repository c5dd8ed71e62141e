/*
 * Drives the account screen under Robolectric against the account server that TestHost.reset
 * installs, covering the signed-out buttons, the plan text, subscribing, Pix payment, cancelling
 * renewal, removing a device, the portal link and log-out. Most tests go through openSignedIn,
 * which resets the server with a paid or unpaid account, signs in and waits until the screen is
 * ready and its first refresh is over. Actions that reach the server run asynchronously, so tests
 * wait for activity.loading to clear before reading status text. Dialog button clicks go through
 * click, which runs them on the main looper. TestHost.server is static state shared with the other
 * test classes.
 */
package app.normevik;

import static app.normevik.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import app.normevik.stubs.AccountServer;

import com.normevik.mobile.AccountActivity;
import com.normevik.mobile.LoginActivity;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {
    /**
     * Runs once after every test of the class. The server sits in a static field shared with other
     * test classes, so it is stopped and the field is nulled rather than left pointing at a
     * stopped server.
     */
    @AfterClass
    public static void stop() {
        TestHost.server.stop();
        TestHost.server = null;
    }

    /** Opens the screen signed in and waits for its first account refresh to end. */
    private static AccountActivity openSignedIn(AccountServer account) throws Exception {
        // The reset comes before signIn so the session is created against the account this test
        // asked for.
        TestHost.reset(account);
        TestHost.signIn();
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // Waiting for both flags keeps assertions from reading text that the first refresh could
        // still overwrite.
        waitFor(() -> activity.ready && !activity.loading);
        return activity;
    }

    /** Clicks a button of the latest dialog and runs the click it posts. */
    private static void click(AlertDialog dialog, int button) {
        // performClick hands the dialog's listener to the main looper, and idling the looper runs
        // it before the test goes on.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signedOutButtonsOpenTheLoginScreen() throws Exception {
        // No signIn here, so the screen opens in its signed-out state.
        TestHost.reset(new TestHost.Unpaid());
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // Index 0 signs in and index 1 creates an account. Both start LoginActivity and differ
        // only in the create extra.
        activity.signedOutViews[0].performClick();
        Intent signIn = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), signIn.getComponent().getClassName());
        // getBooleanExtra with default false also passes when the extra is missing entirely.
        assertFalse(signIn.getBooleanExtra("create", false));
        activity.signedOutViews[1].performClick();
        Intent create = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), create.getComponent().getClassName());
        assertTrue(create.getBooleanExtra("create", false));
    }

    @Test
    public void signedInShowsThePlanPriceAndSubscription() throws Exception {
        AccountActivity activity = openSignedIn(new TestHost.Unpaid());
        // AccountManager.email holds the address that signIn used, so the expected text is built
        // from it.
        assertEquals("Conta: " + AccountManager.email, activity.accountText.getText().toString());
        assertTrue(activity.termsCheckBox.getText().toString().contains("Autorizo R$ 19,90/mês"));
        assertEquals("Sem assinatura", activity.subscriptionText.getText().toString());
        assertEquals(View.VISIBLE, activity.subscribeButton.getVisibility());
    }

    @Test
    public void subscribeNeedsTheTermsBoxThenOpensMercadoPago() throws Exception {
        // The first click comes with the terms box unchecked. It must not start a request, so
        // loading stays false, and it must not open a page even after the main looper has run.
        AccountActivity activity = openSignedIn(new TestHost.Unpaid());
        activity.subscribeButton.performClick();
        assertFalse(activity.loading);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.termsCheckBox.setChecked(true);
        // Checking the box must leave the button enabled for the second click.
        assertTrue(activity.subscribeButton.isEnabled());
        activity.subscribeButton.performClick();
        // Once loading clears, the activity has started a view intent for the checkout address the
        // server returned.
        waitFor(() -> !activity.loading);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The data string doubles as the failure message, so a wrong address shows up in the
        // report.
        assertTrue(page.getDataString(), page.getDataString().startsWith("https://www.mercadopago.com.br/"));
    }

    @Test
    public void pixShowsTheQrCodeCopiesItAndChecksThePayment() throws Exception {
        AccountActivity activity = openSignedIn(new TestHost.Unpaid());
        // signedInButtons[0] asks for a Pix charge, and the dialog appears only after the server
        // answers.
        activity.signedInButtons[0].performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !activity.loading);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's view is a ScrollView holding one LinearLayout, with the QR image at child 1
        // and the code field at child 2. These indexes must follow the layout the activity builds.
        LinearLayout layout = (LinearLayout) ((ScrollView) shadowOf(dialog).getView()).getChildAt(0);
        BitmapDrawable qr = (BitmapDrawable) ((ImageView) layout.getChildAt(1)).getDrawable();
        assertTrue(qr.getBitmap().getWidth() > 0);
        String code = ((EditText) layout.getChildAt(2)).getText().toString();
        // Only a fixed prefix and the Pix identifier are checked, not the whole payload.
        assertTrue(code, code.startsWith("000201") && code.contains("br.gov.bcb.pix"));
        // The positive button copies the code, so the clipboard's first item must equal the text
        // the dialog shows.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The neutral button asks the server about the payment. For an unpaid account it stays
        // pending.
        click(dialog, AlertDialog.BUTTON_NEUTRAL);
        waitFor(() -> !activity.loading);
        assertEquals("Aguardando confirmação do Pix.", activity.statusText.getText().toString());
    }

    @Test
    public void cancelRenewalAsksFirstThenCancels() throws Exception {
        // A paid account's first refresh already reports the subscription as authorized.
        AccountActivity activity = openSignedIn(new TestHost.Paid());
        assertEquals("authorized", activity.subscriptionStatus);
        // signedInButtons[1] only opens a confirmation dialog. Nothing is sent until it is
        // accepted, so loading is still false.
        activity.signedInButtons[1].performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.loading);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> !activity.loading);
        assertEquals("cancelled", activity.subscriptionStatus);
        assertTrue(activity.subscriptionText.getText().toString().startsWith("Renovação cancelada"));
    }

    @Test
    public void removingThisDeviceEndsTheSession() throws Exception {
        AccountActivity activity = openSignedIn(new TestHost.Unpaid());
        // A screen closed before the list arrives shows none.
        ActivityController<AccountActivity> closed = Robolectric.buildActivity(AccountActivity.class).setup();
        // The second screen's own first refresh must end before its button is clicked.
        waitFor(() -> !closed.get().loading);
        closed.get().signedInButtons[2].performClick();
        closed.pause().stop().destroy();
        // Waiting again lets the request started before destroy complete, so its late answer has
        // its chance to show a dialog.
        waitFor(() -> !closed.get().loading);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        activity.signedInButtons[2].performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !activity.loading);
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] names = shadowOf(list).getItems();
        // Only this phone is registered, and its name is Build.MANUFACTURER and Build.MODEL joined
        // by a space.
        assertEquals(1, names.length);
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, names[0].toString());
        // Picking the device opens a second confirmation dialog, distinct from the list.
        shadowOf(list).clickOnItem(0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm != list && confirm.isShowing());
        click(confirm, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> !activity.loading);
        assertEquals("Dispositivo removido da conta.", activity.statusText.getText().toString());
        // The server ended this phone's session: the next call is refused and ends it here too.
        activity.signedInButtons[2].performClick();
        waitFor(() -> !activity.loading);
        assertEquals("Sessão encerrada. Entre novamente.", activity.statusText.getText().toString());
        // Losing the session also switches the screen back to its signed-out views.
        assertFalse(AccountManager.hasSession());
        assertEquals(View.VISIBLE, activity.signedOutViews[0].getVisibility());
    }

    @Test
    public void portalOpensInTheBrowser() throws Exception {
        AccountActivity activity = openSignedIn(new TestHost.Unpaid());
        // Index 3 opens the portal. The intent is read right after the click with no wait, because
        // this path does not go through loading.
        activity.signedInButtons[3].performClick();
        Intent portal = shadowOf(activity).getNextStartedActivity();
        assertNotNull(portal);
        assertEquals(Intent.ACTION_VIEW, portal.getAction());
        assertEquals(Uri.parse(AccountManager.portalUrl), portal.getData());
    }

    @Test
    public void logOutClearsTheSession() throws Exception {
        AccountActivity activity = openSignedIn(new TestHost.Unpaid());
        // Index 4 logs out. After loading clears, the session is gone and the signed-out views are
        // visible again.
        activity.signedInButtons[4].performClick();
        waitFor(() -> !activity.loading);
        assertEquals("Você saiu da conta.", activity.statusText.getText().toString());
        assertFalse(AccountManager.hasSession());
        assertEquals(View.VISIBLE, activity.signedOutViews[0].getVisibility());
    }
}
