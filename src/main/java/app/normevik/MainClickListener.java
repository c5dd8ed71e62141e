/*
 * Handles clicks on the main screen, with kind picking the action. Kind 0 toggles the camera, kind
 * 1 opens the account screen, and any other value asks for confirmation before forgetting the
 * paired computers.
 */
package app.normevik;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.normevik.mobile.AccountActivity;
import com.normevik.mobile.CameraService;
import com.normevik.mobile.MainActivity;

public final class MainClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;

    public MainClickListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
                MainActivity owner = activity;
        // When the service is not running, premium users start the camera and everyone else is
        // sent to the account screen. When it is running, the service is stopped and the whole
        // task is removed.
        if (!CameraService.running) {
            if (AccountManager.isPremium()) owner.startCameraIfReady();
            else owner.startActivity(new Intent(owner, AccountActivity.class));
        } else { owner.stopService(new Intent(owner, CameraService.class)); owner.finishAndRemoveTask(); }

                break;
            } case 1:
        activity.startActivity(new Intent(activity, AccountActivity.class)); break;
            default: {


            MainActivity owner = activity;
            // DialogClickListener with kind 1 runs only on the positive button, and the negative
            // button just dismisses the dialog.
            new AlertDialog.Builder(owner).setTitle("Esquecer computadores?").setMessage("A conexão atual será encerrada. Você precisará autorizar o celular novamente. Sua conta será preservada.").setNegativeButton("Voltar", null).setPositiveButton("Esquecer", new DialogClickListener(owner, 1)).show();


                break;
            }
        }
    }
}
