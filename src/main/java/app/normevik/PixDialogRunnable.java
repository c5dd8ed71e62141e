/*
 * Builds and shows the Pix payment dialog on the UI thread. The dialog holds a notice with the
 * plan price, the QR image and the Pix code in a read-only field, stacked in a vertical layout
 * inside a ScrollView. Its buttons copy the code, start a payment check for the order, or close
 * the dialog. Nothing is shown when the activity is already destroyed.
 */
package app.normevik;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.normevik.mobile.AccountActivity;

public final class PixDialogRunnable implements Runnable {
    public final AccountActivity activity;

    public final Bitmap qrBitmap;

    public final String qrCode, orderId;

    public PixDialogRunnable(AccountActivity activity, Bitmap qrBitmap, String qrCode, String orderId) {
        this.activity = activity;
        this.qrBitmap = qrBitmap;
        this.qrCode = qrCode;
        this.orderId = orderId;
    }

    @Override
    public final void run() {
        if (!activity.isDestroyed()) {
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            // Padding values are raw pixels, not density-independent units.
            layout.setPadding(24, 24, 24, 24);
            TextView text = new TextView(activity);
            // planPrice is whatever SubscriptionTextRunnable last stored on the activity.
            text.setText("Pix manual: " + activity.planPrice + " por 30 dias. Sem renovação automática. QR Code válido por 30 minutos.");
            layout.addView(text);
            ImageView image = new ImageView(activity);
            image.setImageBitmap(qrBitmap);
            // The image fills the width at a fixed height of 600 pixels, and adjustViewBounds lets
            // the view keep the bitmap's aspect ratio.
            image.setAdjustViewBounds(true);
            layout.addView(
                    image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 600));
            // Read-only field so the Pix code can be selected
            EditText code = new EditText(activity);
            code.setText(qrCode);
            code.setKeyListener(null);
            layout.addView(code);
            // The ScrollView lets the stacked content scroll when it is taller than the space the
            // dialog gives it.
            ScrollView scrollView = new ScrollView(activity);
            scrollView.addView(layout);
            new AlertDialog.Builder(activity).setTitle("NormeVik — Pix").setView(scrollView)
                    .setPositiveButton("Copiar Pix",
                            new PixDialogClickListener(
                                    activity, qrCode, 0))
                    .setNeutralButton("Verificar pagamento",
                            new PixDialogClickListener(
                                    activity, orderId, 1))
                    .setNegativeButton("Fechar", null).show();
        }
    }
}
