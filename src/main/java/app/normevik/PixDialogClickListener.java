/*
 * Serves the two action buttons of the Pix dialog built by PixDialogRunnable. Kind 0 puts text,
 * which holds the Pix code, on the clipboard as plain text. Any other kind treats text as the
 * orderId and starts PaymentFetchTask. As with any AlertDialog button, the dialog closes after
 * either click, so the payment check reports its result in the account screen's status text.
 */
package app.normevik;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;

import com.normevik.mobile.AccountActivity;

public final class PixDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;

    public final AccountActivity activity;

    public final String text;

    public PixDialogClickListener(AccountActivity activity, String text, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                ClipboardManager clipboard =
                        (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                // The label "Pix NormeVik" is only a description; the text copied is the Pix code
                // itself.
                clipboard.setPrimaryClip(ClipData.newPlainText("Pix NormeVik", text));
                break;
            default:
                activity.refreshAccount(new PaymentFetchTask(activity, text));
                break;
        }
    }
}
