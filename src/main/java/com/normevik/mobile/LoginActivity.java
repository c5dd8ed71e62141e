/*
 * Signs in to an account or creates one. The "create" extra opens it in create mode.
 */
package com.normevik.mobile;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.normevik.AccountManager;
import app.normevik.LoginClickListener;
import app.normevik.PageBuilder;

public final class LoginActivity extends Activity {
    public EditText emailField;
    public EditText passwordField;
    public EditText confirmField;
    public TextView statusView;
    /**
     * While true, updateUi disables all three buttons; onLoginFinished clears it.
     */
    public boolean busy;
    public boolean createMode;
    public TextView titleView;
    public TextView confirmLabel;
    public Button submitButton;
    public Button switchButton;
    public Button closeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AccountManager.initialize(this);
        // Without the extra the screen opens in sign-in mode.
        createMode = getIntent().getBooleanExtra("create", false);
        boolean dark = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        PageBuilder page = new PageBuilder(this, dark);
        page.addHeader();
        titleView = page.addText("", 22, false);
        // One masked password type is shared by the password and confirmation fields.
        int password = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        page.addText("E-mail", 14, true);
        emailField = page.addInput("E-mail", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // The 12 to 128 range is only stated in the label; nothing on this screen enforces it.
        page.addText("Senha (12 a 128 caracteres)", 14, true);
        passwordField = page.addInput("Senha", password);
        confirmLabel = page.addText("Confirme a senha", 14, true);
        confirmField = page.addInput("Confirme a senha", password);
        statusView = page.addText("", 14, true);
        submitButton = page.addButton("", true);
        // LoginClickListener tells the buttons apart only by this index: 0 submits, 1 switches
        // mode, 2 closes.
        submitButton.setOnClickListener(new LoginClickListener(this, 0));
        switchButton = page.addButton("", false);
        switchButton.setOnClickListener(new LoginClickListener(this, 1));
        closeButton = page.addButton("Fechar", false);
        closeButton.setOnClickListener(new LoginClickListener(this, 2));
        // Fills in the title and button texts left empty above and sets the confirmation's
        // visibility for the starting mode.
        updateUi();
    }

    /** Names the mode, shows the confirmation only when creating and holds the buttons while busy. */
    public void updateUi() {
        titleView.setText(createMode ? "Criar conta" : "Entrar na conta");
        int confirm = createMode ? View.VISIBLE : View.GONE;
        confirmLabel.setVisibility(confirm);
        confirmField.setVisibility(confirm);
        submitButton.setText(createMode ? "Criar conta" : "Entrar");
        // Offers the opposite mode to the one shown.
        switchButton.setText(createMode ? "Já tenho conta" : "Criar uma conta");
        submitButton.setEnabled(!busy);
        switchButton.setEnabled(!busy);
        closeButton.setEnabled(!busy);
    }

    public static void onLoginFinished(LoginActivity activity) {
        // busy is cleared even when the activity is gone, but its views are touched only while it
        // is not destroyed.
        activity.busy = false;
        if (!activity.isDestroyed()) {
            activity.updateUi();
        }
    }
}
