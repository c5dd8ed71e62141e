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
        JSONObject jsonObject = payload;
        AccountActivity activityHandle = activity;
        // Kind 0 stores the subscription fields; any other kind reports the result of a payment
        // check.
        switch (kind) {
            case 0:
                // A missing status reads as "none", and a missing trialUntil or paidUntil reads as
                // 0.
                activityHandle.subscriptionStatus = jsonObject.optString("status", "none");
                activityHandle.trialEndMillis = jsonObject.optLong("trialUntil");
                activityHandle.premiumEndMillis = jsonObject.optLong("paidUntil");
                break;
            default:
                activityHandle.statusText
                        .setText(jsonObject.optString("status").equals("approved") ? "Pagamento confirmado. Acesso atualizado." : "Aguardando confirmação do Pix.");
                break;
        }
    }
}
