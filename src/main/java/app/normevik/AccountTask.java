/*
 * Performs one account request, picked by kind, and passes the outcome to the UI thread as a
 * Runnable posted with runOnUiThread. Kinds 0 to 4 expect target to be the AccountActivity. Any
 * other kind expects the PollRunnable that scheduled the refresh and reads the activity from its
 * owner. Every failure from the request, the JSON parsing or the key checks leaves run() as an
 * exception for the caller to report.
 */
package app.normevik;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import com.normevik.mobile.AccountActivity;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Background account requests; {@code kind} selects the request. */
public final class AccountTask implements AccountWork {
    public final int kind;

    public final Object target;

    public AccountTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() throws IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException, JSONException {
        switch (kind) {
            case 0:
                AccountActivity activity = (AccountActivity) target;
                JSONObject pixRequestBody = new JSONObject();
                // Each run sends a fresh random requestId, so two taps make two distinct requests.
                JSONObject payment = AccountManager.sendRequest("/v1/payments/pix", "POST", pixRequestBody.put("requestId",
                                UUID.randomUUID().toString()), true);
                String orderId = payment.getString("orderId"), qrCode = payment.getString("qrCode");
                byte[] qrImageDecoded = Base64.decode(payment.getString("qrImage"), Base64.DEFAULT);
                // Reject oversized images before decoding them
                if (qrImageDecoded.length > 500000) {
                    throw new IOException("QR Code inválido");
                }
                // decodeByteArray returns null rather than throwing when the bytes are not an
                // image, which is why the null check below is needed.
                Bitmap bitmap = BitmapFactory.decodeByteArray(qrImageDecoded, 0,
                        qrImageDecoded.length);
                if (bitmap == null) {
                    throw new IOException("QR Code inválido");
                }
                // The dialog receives the bitmap, the copyable Pix code and the orderId that its
                // payment check uses later.
                activity.runOnUiThread(new PixDialogRunnable(activity, bitmap, qrCode, orderId));
                break;
            case 1:
                Activity activity2 = (AccountActivity) target;
                JSONObject subscriptionRequestBody = new JSONObject();
                JSONObject subscription = AccountManager.sendRequest(
                        "/v1/subscriptions", "POST", subscriptionRequestBody.put("acceptRecurring",
                                true), true);
                Uri authorizationUrl = Uri.parse(subscription.getString("authorizationUrl"));
                // Only open authorization pages served over HTTPS by Mercado Pago
                if (!"https".equals(authorizationUrl.getScheme()) ||
                        !"www.mercadopago.com.br".equals(authorizationUrl.getHost())) {
                    throw new IOException("Endereço de autorização inválido.");
                }
                // ResultRunnable kind 2 opens the checked address in a browser and updates the
                // status text.
                activity2.runOnUiThread(new ResultRunnable(activity2, authorizationUrl, 2));
                break;
            case 2:
                AccountActivity activity3 = (AccountActivity) target;
                // The local session is cleared even when the logout request throws. In that case
                // the exception still propagates and the logged-out status below is not shown.
                try {
                    // Without configuration or a session, no request is sent, yet the session is
                    // still cleared.
                    if (AccountManager.isConfigured() && AccountManager.hasSession()) {
                        AccountManager.sendRequest("/v1/logout", "POST", new JSONObject(), true);
                    }
                } finally {
                    AccountManager.clearSession();
                }
                activity3.runOnUiThread(new StatusRunnable(activity3, 1));
                break;
            case 3:
                AccountActivity activity4 = (AccountActivity) target;
                JSONObject deviceList = AccountManager.sendRequest("/v1/devices", "GET", null, true);
                JSONArray devices = deviceList.getJSONArray("devices");
                // names and ids are parallel arrays. Tapping list item i later deletes ids[i].
                String[] names = new String[devices.length()], ids = new String[devices.length()];
                for (int i = 0; i < devices.length(); i++) {
                    names[i] = devices.getJSONObject(i).getString("name");
                    ids[i] = devices.getJSONObject(i).getString("id");
                }
                activity4.runOnUiThread(new DeviceListDialog(activity4, names, ids));
                break;
            case 4:
                AccountActivity activity5 = (AccountActivity) target;
                // The cancel request has an empty body. The subscription is then reloaded directly
                // on this thread, not through runOnUiThread.
                AccountManager.sendRequest("/v1/subscriptions/cancel", "POST", new JSONObject(),
                        true);
                activity5.loadSubscription();
                break;
            default:
                // Only PollRunnable kind 0 creates this request, as AccountTask(this, 5), so
                // target is that runnable.
                PollRunnable refresh = (PollRunnable) target;
                AccountActivity activity6 = (AccountActivity) refresh.owner;
                JSONObject plan = AccountManager.sendRequest("/v1/plan", "GET", null, false);
                // Both conditions must hold. A missing paymentEnabled reads as false and a missing
                // billingMode reads as an empty string, and either one gives false.
                boolean ready = plan.optBoolean("paymentEnabled") && plan.optString("billingMode").equals("monthly");
                // Cents become reais through a floating division, and the pt-BR locale uses a
                // decimal comma. So priceCents 1990 gives "R$ 19,90", and a missing price gives
                // "R$ 0,00".
                String price = String.format(new Locale("pt", "BR"), "R$ %.2f", plan.optInt("priceCents") / 100.0);
                activity6.runOnUiThread(new SubscriptionTextRunnable(activity6, ready, price));
                // The text update is queued before loadSubscription runs on this thread.
                activity6.loadSubscription();
                break;
        }
    }
}
