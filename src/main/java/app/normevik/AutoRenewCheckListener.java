/*
 * Re-renders the account screen through refreshUi whenever its box is checked or unchecked. The
 * listener passes along neither the box nor its new state.
 */
package app.normevik;

import android.widget.CompoundButton;

import com.normevik.mobile.AccountActivity;

public final class AutoRenewCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final AccountActivity activity;

    public AutoRenewCheckListener(AccountActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.refreshUi();
    }
}
