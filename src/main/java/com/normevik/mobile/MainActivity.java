/*
 * The launcher screen: checks access on open, starts and stops the camera service, shows its
 * status and a preview of the frames it sends, and offers the account and connection options.
 */
package com.normevik.mobile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.normevik.AccountManager;
import app.normevik.EntitlementTask;
import app.normevik.MainClickListener;
import app.normevik.NotificationHelper;
import app.normevik.PageBuilder;
import app.normevik.PollRunnable;
import app.normevik.ToggleOptionsListener;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
    public Handler mainHandler;
    /**
     * One worker thread, so access checks run off the UI thread one at a time; onDestroy shuts it
     * down.
     */
    public ExecutorService executor;
    public boolean resumed;
    /**
     * Incremented on every pause, never reset in this class.
     */
    public int pauseCount;
    public boolean pending;
    public byte[] frameBuffer;
    public ImageView previewView;
    public Button accountButton;
    public TextView statusText;
    public TextView messageText;
    /**
     * Set when camera permission is refused and cleared by startCamera; while set and the account
     * is premium, onResume skips the access check.
     */
    public String errorMessage;
    /**
     * Keeps onResume from queueing a second access check while one is running.
     */
    public boolean checkingAccess;
    public PollRunnable poll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AccountManager.initialize(this);
        mainHandler = new Handler(Looper.getMainLooper());
        executor = Executors.newSingleThreadExecutor();
        boolean dark = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        PageBuilder page = new PageBuilder(this, dark);
        page.addHeader();
        // Starts from the service's static status strings, which stay set after the service stops.
        statusText = page.addText(CameraService.state, 20, false);
        messageText = page.addText(CameraService.information, 15, true);
        previewView = new ImageView(this);
        previewView.setAdjustViewBounds(true);
        page.content.addView(previewView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        accountButton = page.addButton("Minha conta e assinatura", true);
        // MainClickListener tells the buttons apart by index only: 0, 1 and 2 here.
        accountButton.setOnClickListener(new MainClickListener(this, 0));
        page.addButton("Minha conta", false).setOnClickListener(new MainClickListener(this, 1));
        page.addDivider();
        Button options = page.addButton("Opções de conexão", false);
        Button forget = page.addButton("Esquecer computadores", false);
        forget.setOnClickListener(new MainClickListener(this, 2));
        // The options group holds the buttons that only some users need; it starts hidden.
        LinearLayout group = new LinearLayout(this);
        group.setOrientation(LinearLayout.VERTICAL);
        group.setVisibility(View.GONE);
        // Moved out of the page into the hidden group, keeping its layout params, so toggling the
        // group shows or hides it.
        page.content.removeView(forget);
        group.addView(forget, forget.getLayoutParams());
        page.content.addView(group);
        options.setOnClickListener(new ToggleOptionsListener(group, options));
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Replaces any poll still queued from an earlier resume before posting the new one at
        // once.
        mainHandler.removeCallbacks(poll);
        poll = new PollRunnable(this, 2);
        mainHandler.post(poll);
        // After a refused camera permission only the main button asks again, while access holds.
        if (!CameraService.running && !checkingAccess && (errorMessage == null || !AccountManager.isPremium())) {
            checkingAccess = true;
            // Written to the service's static fields, so the shared status shows the check under
            // way.
            CameraService.state = "Verificando acesso…";
            CameraService.information = "";
            executor.execute(new EntitlementTask(this, 1));
        }
    }

    @Override
    protected void onPause() {
        resumed = false;
        pauseCount++;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Lets a running access check finish but refuses new ones.
        executor.shutdown();
        super.onDestroy();
    }

    /** Starts the camera service, unless it runs, for a premium account once the camera (and, from Android 13, notifications) may be used. */
    public void startCameraIfReady() {
        // Nothing happens without premium access or while the service already runs.
        if (!AccountManager.isPremium() || CameraService.running) return;
        // POST_NOTIFICATIONS exists only from Android 13 (TIRAMISU), so older versions ask for the
        // camera alone.
        String[] needed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? new String[]{Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS}
                : new String[]{Manifest.permission.CAMERA};
        for (String permission : needed) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                // One missing permission asks for the whole list again and defers the start to
                // onRequestPermissionsResult.
                requestPermissions(needed, 1);
                return;
            }
        }
        startCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Notifications are optional; the camera is not.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            CameraService.state = "Câmera não permitida";
            errorMessage = "Permita o acesso à câmera para transmitir para o computador.";
        }
    }

    private void startCamera() {
        // Clearing the message lets onResume check access again later.
        errorMessage = null;
        NotificationHelper.startService(this, new Intent(this, CameraService.class));
    }
}
