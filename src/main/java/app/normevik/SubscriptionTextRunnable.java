/*
 * Stores the plan state from AccountTask's plan refresh on the account screen and rewrites the
 * terms box text with the formatted monthly price. The planPrice saved here is also the price
 * shown in the Pix dialog.
 */
package app.normevik;

import com.normevik.mobile.AccountActivity;

public final class SubscriptionTextRunnable implements Runnable {
    public final boolean autoRenew;

    public final AccountActivity activity;

    public final String priceText;

    public SubscriptionTextRunnable(AccountActivity activity, boolean autoRenew, String priceText)
    {
        this.activity = activity;
        this.autoRenew = autoRenew;
        this.priceText = priceText;
    }

    @Override
    public final void run() {
        activity.ready = autoRenew;
        activity.planPrice = priceText;
        activity.termsCheckBox.setText(
                "Autorizo " + activity.planPrice + "/mês após o teste, com renovação automática no Mercado Pago até cancelamento.");
    }
}
