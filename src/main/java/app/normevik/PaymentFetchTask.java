/*
 * Checks one Pix order. It fetches the payment by orderId, applies the returned entitlement,
 * reloads the subscription and then shows whether the payment is approved. If the response has no
 * entitlement object, getJSONObject throws JSONException before anything is applied or shown, and
 * the error goes to the caller.
 */
package app.normevik;

import com.normevik.mobile.AccountActivity;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;

import org.json.JSONException;
import org.json.JSONObject;

public final class PaymentFetchTask implements AccountWork {
    public final AccountActivity activity;

    public final String orderId;

    public PaymentFetchTask(AccountActivity activity, String orderId) {
        this.activity = activity;
        this.orderId = orderId;
    }

    @Override
    public final void run() throws IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException, JSONException {
        JSONObject payment = AccountManager.sendRequest("/v1/payments/" + orderId, "GET", null, true);
        AccountManager.applyEntitlement(payment.getJSONObject("entitlement"));
        activity.loadSubscription();
        activity.runOnUiThread(new PaymentStatusRunnable(activity, payment, 1));
    }
}
