/*
 * Applies a payment or subscription JSON payload on the UI thread. Kind 0 copies the status into
 * the activity, defaulting to "none", along with the trial and paid end times, which become 0 when
 * absent. Any other kind only reports on the status text.
 */
package app.normevik;

import com.normevik.mobile.AccountActivity;

import org.json.JSONObject;

public final class PaymentStatusRunnable implements Runnable {
    public final int kind;

    public final AccountActivity activity;

    public final JSONObject payload;

    public PaymentStatusRunnable(AccountActivity activity, JSONObject payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                activity.subscriptionStatus = payload.optString("status", "none");
                activity.trialEndMillis = payload.optLong("trialUntil");
                activity.premiumEndMillis = payload.optLong("paidUntil");
                break;
            default:
                // Any status other than exactly "approved", including a missing one, shows the
                // message that the Pix payment is still awaiting confirmation.
                activity.statusText
                        .setText(payload.optString("status").equals("approved") ? "Pagamento confirmado. Acesso atualizado." : "Aguardando confirmação do Pix.");
                break;
        }
    }
}
