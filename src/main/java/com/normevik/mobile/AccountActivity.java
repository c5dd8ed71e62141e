/*
 * The account screen: sign in or create an account when signed out; when signed in, the plan,
 * the subscription, Mercado Pago and Pix payments, devices, the portal and log out. Account work
 * runs off the UI thread through refreshAccount.
 */
package com.normevik.mobile;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import app.normevik.AccountClickListener;
import app.normevik.AccountManager;
import app.normevik.AccountWork;
import app.normevik.AutoRenewCheckListener;
import app.normevik.PageBuilder;
import app.normevik.PaymentStatusRunnable;
import app.normevik.PollRunnable;
import app.normevik.ResultRunnable;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;

/**
 * Each button below hands AccountClickListener a fixed action index (0 to 8, in creation order),
 * and that integer is all the shared listener gets to tell the buttons apart, so renumbering here
 * changes which action a button runs.
 */
public final class AccountActivity extends Activity {
    /**
     * Its checked state is the only thing besides loading that enables subscribeButton in
     * refreshUi, and it is shown or hidden together with that button.
     */
    public CheckBox termsCheckBox;
    public TextView statusText;
    public TextView accountText;
    public TextView subscriptionText;
    /**
     * Key that describeSubscription maps to a label; it starts as "none", and any key it does not
     * know is shown raw after "Assinatura: ".
     */
    public String subscriptionStatus = "none";
    /**
     * Epoch milliseconds, like premiumEndMillis below; a value of zero or less leaves the matching
     * date line out of describeSubscription.
     */
    public long trialEndMillis;
    public long premiumEndMillis;
    /**
     * Only with a session and this flag set does refreshUi show the renewal checkbox and the
     * subscribe button.
     */
    public boolean ready;
    public String planPrice = "";
    public boolean resumed;
    /**
     * Volatile so a value written on any thread is seen by the next refreshUi on the UI thread;
     * while true, the signed-in buttons and the subscribe button are disabled.
     */
    public volatile boolean loading;
    public Handler handler;
    /**
     * onResume removes this instance from handler before posting a new one, so a resume does not
     * leave an older queued poll next to the new one.
     */
    public PollRunnable poll;
    public Button subscribeButton;
    public View[] signedOutViews;
    public Button[] signedInButtons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before refreshUi at the end, which reads AccountManager.hasSession and
        // AccountManager.email.
        AccountManager.initialize(this);
        handler = new Handler(Looper.getMainLooper());
        // Masking with UI_MODE_NIGHT_MASK isolates the night bits of uiMode, and the result picks
        // the dark or light palette for PageBuilder.
        boolean dark = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        PageBuilder page = new PageBuilder(this, dark);
        page.addHeader();
        page.addText("Minha conta", 22, false);
        accountText = page.addText("", 16, false);
        subscriptionText = page.addText("", 15, true);
        statusText = page.addText("", 14, true);
        signedOutViews = new View[]{button(page, "Entrar", true, 0), button(page, "Criar conta", false, 1)};
        // Built by hand rather than through PageBuilder, so it takes page.textColor explicitly;
        // adding it here places it between the signed-out buttons and the subscribe button.
        termsCheckBox = new CheckBox(this);
        termsCheckBox.setTextColor(page.textColor);
        termsCheckBox.setOnCheckedChangeListener(new AutoRenewCheckListener(this));
        page.content.addView(termsCheckBox);
        subscribeButton = button(page, "Assinar com Mercado Pago", true, 2);
        signedInButtons = new Button[]{
                button(page, "Pagar 30 dias com Pix", false, 3),
                button(page, "Cancelar renovação", false, 4),
                button(page, "Dispositivos", false, 5),
                button(page, "Portal da conta", false, 6),
                button(page, "Sair da conta", false, 7)};
        page.addDivider();
        // Not kept in a field because refreshUi never hides or disables it.
        button(page, "Fechar", false, 8);
        // Sets the starting visibility from the current session before the screen is first drawn.
        refreshUi();
    }

    private Button button(PageBuilder page, String text, boolean primary, int action) {
        Button button = page.addButton(text, primary);
        button.setOnClickListener(new AccountClickListener(this, action));
        return button;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        refreshUi();
        // Drops any poll still queued from an earlier resume before the new one is posted at once.
        handler.removeCallbacks(poll);
        poll = new PollRunnable(this, 0);
        handler.post(poll);
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    /** Shows the loading state and runs the work on a background thread. */
    public void refreshAccount(AccountWork work) {
        // Set, and the buttons disabled through refreshUi, before the thread starts, so a second
        // tap cannot start overlapping work.
        loading = true;
        refreshUi();
        // The work itself runs inside ResultRunnable on this new thread; this method returns at
        // once.
        new Thread(new ResultRunnable(this, work, 0), "NormeVik conta").start();
    }

    /** Reads the subscription off the UI thread and hands it to the UI thread. */
    public void loadSubscription() throws IOException, JSONException {
        // Without a session nothing is requested and nothing is posted; the request runs on the
        // calling thread and can throw, and only its result goes to the UI thread.
        if (AccountManager.hasSession()) {
            runOnUiThread(new PaymentStatusRunnable(this, AccountManager.sendRequest("/v1/subscription", "GET", null, true), 0));
        }
    }

    public void refreshUi() {
        boolean signedIn = AccountManager.hasSession();
        accountText.setText(signedIn ? "Conta: " + AccountManager.email : "Entre ou crie uma conta para usar o NormeVik.");
        subscriptionText.setText(signedIn ? describeSubscription() : "");
        subscriptionText.setVisibility(signedIn ? View.VISIBLE : View.GONE);
        for (View view : signedOutViews) {
            view.setVisibility(signedIn ? View.GONE : View.VISIBLE);
        }
        // Signed-in buttons are both shown by the session and held disabled while loading, whereas
        // signed-out views only change visibility.
        for (Button button : signedInButtons) {
            button.setVisibility(signedIn ? View.VISIBLE : View.GONE);
            button.setEnabled(!loading);
        }
        // Automatic renewal is offered only when the plan allows it.
        int offer = signedIn && ready ? View.VISIBLE : View.GONE;
        termsCheckBox.setVisibility(offer);
        subscribeButton.setVisibility(offer);
        // Unchecking the box disables the button, but only once refreshUi runs again.
        subscribeButton.setEnabled(!loading && termsCheckBox.isChecked());
    }

    /**
     * Example: status "trial" with a positive trialEndMillis and a zero premiumEndMillis gives
     * "Período de teste" followed by a line "Teste até" and the short date.
     */
    private String describeSubscription() {
        String text;
        switch (subscriptionStatus) {
            case "trial": text = "Período de teste"; break;
            case "authorized": text = "Assinatura ativa com renovação automática"; break;
            case "cancelled": text = "Renovação cancelada"; break;
            case "none": text = "Sem assinatura"; break;
            default: text = "Assinatura: " + subscriptionStatus;
        }
        // Dates always use the short Brazilian Portuguese style, whatever the device locale.
        DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT, new Locale("pt", "BR"));
        if (trialEndMillis > 0) {
            text += "\nTeste até " + format.format(new Date(trialEndMillis));
        }
        if (premiumEndMillis > 0) {
            text += "\nAcesso pago até " + format.format(new Date(premiumEndMillis));
        }
        return text;
    }
}
