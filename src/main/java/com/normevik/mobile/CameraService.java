/*
 * The foreground service that finds the desktop, pairs with it over pinned TLS and streams the
 * camera it asks for. Its static fields tell the main screen what happens. Each start moves
 * generation on, so the threads of an earlier start stop by themselves.
 */
package com.normevik.mobile;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.display.DisplayManager;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Size;
import android.view.Display;

import app.normevik.AccountManager;
import app.normevik.CameraStateCallback;
import app.normevik.CameraTask;
import app.normevik.Desktop;
import app.normevik.ImageAvailableHandler;
import app.normevik.JpegFrame;
import app.normevik.MainThreadTask;
import app.normevik.NotificationHelper;
import app.normevik.PinnedTrustManager;
import app.normevik.PollRunnable;
import app.normevik.ServiceHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

public final class CameraService extends Service {
    /**
     * These static volatile fields outlive any instance and are read by MainActivity across
     * threads; running is cleared only in onDestroy.
     */
    public static volatile boolean running;
    public static volatile String state = "";
    public static volatile String information = "";
    public static volatile byte[] previewJpeg;
    public static volatile int previewRotation;

    /**
     * Cleared by stopStreaming and onDestroy; runSession and sendFrames check it to stop.
     */
    public volatile boolean active;
    /**
     * True from the camera request in runSession until sendFrames ends; recoverCamera ignores
     * failures while it is false.
     */
    public volatile boolean streaming;
    public volatile boolean opening;
    /**
     * Incremented on every start and on destroy; each thread carries the value it was started with
     * and stops once they differ.
     */
    public volatile int generation;
    public volatile int captureGeneration;
    /**
     * Incremented by both startCapture and stopCapture; the token given to CameraStateCallback
     * lets callbacks of an earlier open see that they are stale.
     */
    public volatile int cameraGeneration;
    public volatile Desktop connectedDesktop;
    /** Fingerprint of the last certificate PinnedTrustManager saw. */
    public volatile String pin;
    public SharedPreferences prefs;
    public Handler mainHandler;
    public Handler cameraHandler;
    public HandlerThread cameraThread;
    /**
     * The TLS socket of the current session, null outside one; closeSocket closes it from another
     * thread to make blocked reads and writes fail.
     */
    public volatile Socket socket;

    // The camera that the desktop asked for.
    public volatile String facing = "back";
    /**
     * width, height and frameLimit come from the desktop's NORMEVIK_CAMERA line and are not
     * range-checked.
     */
    public volatile int width;
    public volatile int height;
    public volatile int frameLimit;
    public int sensorOrientation;
    public boolean frontFacing;
    public CameraDevice cameraDevice;
    public CameraCaptureSession captureSession;
    public volatile ImageReader imageReader;
    public PollRunnable watchdog;
    /**
     * elapsedRealtime milliseconds of the last restart; zero means recoverCamera treats it as
     * never restarted.
     */
    public volatile long restartedAt;
    // The account and connection threads of the latest start, interrupted by onDestroy.
    private Thread accountThread;
    private Thread connectionThread;

    // Frame conversion, pacing and statistics (ImageAvailableHandler, CaptureRequestTask).
    public final AtomicReference<JpegFrame> pendingFrame = new AtomicReference<>();
    /**
     * sendFrames waits on this lock for a frame; onDestroy notifies it so the loop rechecks its
     * flags at once.
     */
    public final Object frameLock = new Object();
    public final ByteArrayOutputStream jpegBuffer = new ByteArrayOutputStream();
    public byte[] frameBuffer;
    public byte[] scratchBuffer;
    public volatile int targetFps = 30;
    public volatile int pacedFps = 30;
    /** Measured frames per second times 1000. */
    public volatile int measuredMilliFps;
    public int frameCount;
    public long fpsWindowStart;
    public long nextFrameSlot;
    public volatile double encodeNanos;
    public volatile long lastImageTime;
    public volatile long sendStartTime;
    /** Write-to-ack time of the last frame, in nanoseconds. */
    public volatile long latency;
    /** Per-frame time that the desktop reports in its ack, in nanoseconds. */
    public volatile long desktopFrameNanos;
    public volatile double measuredFps;
    public volatile double frameCredit;
    public volatile long lastFrameNanos;
    public volatile long statsStartNanos;
    public volatile int framesSent;
    public volatile int framesDropped;

    @Override
    public void onCreate() {
        super.onCreate();
        AccountManager.initialize(this);
        // Holds pin_ and token_ entries per desktop id and the id of the last paired desktop.
        prefs = getSharedPreferences("connection", MODE_PRIVATE);
        mainHandler = new Handler(Looper.getMainLooper());
        // startCapture, stopCapture and every camera and image callback run on this one thread, so
        // they never overlap.
        cameraThread = new HandlerThread("NormeVik camera");
        cameraThread.start();
        cameraHandler = new Handler(cameraThread.getLooper());
        // The channel must exist before onStartCommand posts the foreground notification.
        getSystemService(NotificationManager.class).createNotificationChannel(NotificationHelper.createChannel());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Tapping the notification opens MainActivity; FLAG_IMMUTABLE is required for
        // PendingIntents on recent Android versions.
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        ServiceHelper.startForeground(this, NotificationHelper.createBuilder(this)
                .setSmallIcon(R.drawable.ic_normevik)
                .setContentTitle("NormeVik")
                .setContentText("Câmera disponível para o computador.")
                .setContentIntent(open)
                .setOngoing(true)
                .build());
        running = true;
        active = true;
        // Example: a second start while the first one's threads still run moves generation from 1
        // to 2, and the old threads, holding 1, end on their next check.
        int current = ++generation;
        state = "Procurando Windows…";
        information = "";
        accountThread = new Thread(new CameraTask(this, current, 0), "NormeVik conta");
        connectionThread = new Thread(new CameraTask(this, current, 1), "NormeVik conexão");
        accountThread.start();
        connectionThread.start();
        // If the process is killed, the service is not recreated until started again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Flags and generation change before the socket closes, so a thread woken by the closed
        // socket or the notify sees that it must stop.
        running = false;
        active = false;
        streaming = false;
        generation++;
        closeSocket();
        synchronized (frameLock) {
            frameLock.notifyAll();
        }
        // Wakes them from their pauses (30 s for the entitlement refresh), so they end now.
        if (accountThread != null) {
            // Both threads are assigned together in onStartCommand, so one null check covers both.
            accountThread.interrupt();
            connectionThread.interrupt();
        }
        // Keeps a pending watchdog from firing after the service is gone.
        mainHandler.removeCallbacks(watchdog);
        // quitSafely still runs messages already queued, so this stopCapture runs before the
        // camera thread ends.
        cameraHandler.post(this::stopCapture);
        cameraThread.quitSafely();
        state = "Transmissão encerrada";
        super.onDestroy();
    }

    /** Ends streaming and the service; the message stays on the main screen. */
    public void stopStreaming(String message) {
        streaming = false;
        active = false;
        information = message;
        // Closing the socket makes a read blocked in sendFrames or runSession fail, ending the
        // session thread.
        closeSocket();
        stopSelf();
    }

    /**
     * Restarts capture after a camera failure, unless the last restart was moments ago; then the
     * camera is taken as lost and streaming stops.
     */
    public static void recoverCamera(CameraService service, String message) {
        if (!service.streaming) {
            return;
        }
        // Example: restartedAt 100000 and now 105000 gives 5000 ms, under 10000, so streaming
        // stops instead of restarting again.
        if (service.restartedAt != 0 && SystemClock.elapsedRealtime() - service.restartedAt < 10_000) {
            service.stopStreaming(message);
            return;
        }
        information = message;
        // The restart task carries the current generation, so it is ignored once a newer start or
        // destroy has moved it on.
        service.runOnCamera(new CameraTask(service, service.generation, 3));
    }

    public void runOnCamera(Runnable task) {
        cameraHandler.post(task);
    }

    /** Opens the camera of the asked facing at the asked size; runs on the camera thread. */
    public void startCapture() {
        try {
            CameraManager manager = getSystemService(CameraManager.class);
            // Any value other than "front" asks for a back camera.
            int wanted = "front".equals(facing) ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
            String cameraId = null;
            CameraCharacteristics characteristics = null;
            // Takes the first camera in list order whose lens faces the wanted way.
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics candidate = manager.getCameraCharacteristics(id);
                Integer lens = candidate.get(CameraCharacteristics.LENS_FACING);
                if (lens != null && lens == wanted) {
                    cameraId = id;
                    characteristics = candidate;
                    break;
                }
            }
            if (cameraId == null) {
                mainHandler.post(new MainThreadTask(this, 2));
                return;
            }
            Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            // A missing sensor orientation counts as 0 degrees in computeDisplayRotation.
            sensorOrientation = orientation == null ? 0 : orientation;
            frontFacing = wanted == CameraCharacteristics.LENS_FACING_FRONT;
            // Taken before openCamera, so a later stopCapture or startCapture makes this open's
            // callbacks stale.
            int token = ++cameraGeneration;
            // Up to three YUV_420_888 images at the desktop's requested size can be held at once.
            imageReader = ImageReader.newInstance(width, height, ImageFormat.YUV_420_888, 3);
            imageReader.setOnImageAvailableListener(new ImageAvailableHandler(this), cameraHandler);
            opening = true;
            // Starts the time since the last image at the open, before any frame arrives.
            lastImageTime = SystemClock.elapsedRealtime();
            manager.openCamera(cameraId, new CameraStateCallback(this, token, characteristics, new Size(width, height)), cameraHandler);
            // Replaces any earlier watchdog with one posted 1500 ms from now.
            mainHandler.removeCallbacks(watchdog);
            watchdog = new PollRunnable(this, 1);
            mainHandler.postDelayed(watchdog, 1500);
        } catch (Exception e) {
            stopStreaming("Falha ao abrir a câmera: " + e.getMessage());
        }
    }

    /** Closes session, device and reader; callbacks of the closed camera become stale. */
    public void stopCapture() {
        // Incremented first, so callbacks still queued for this camera already see a stale token.
        cameraGeneration++;
        opening = false;
        lastImageTime = 0;
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }

    /** Clockwise rotation that makes the frame upright for the current display rotation. */
    public int computeDisplayRotation() {
        Display display = getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
        // getRotation gives 0 to 3 quarter turns; multiplied by 90 it becomes degrees.
        int degrees = display == null ? 0 : display.getRotation() * 90;
        // Example: a back sensor at 90 with the display at 90 gives (90 - 90 + 360) % 360 = 0; a
        // front sensor at 270 with the display at 90 gives (270 + 90) % 360 = 0. Adding 360 keeps
        // the back-camera value from going negative.
        return frontFacing ? (sensorOrientation + degrees) % 360 : (sensorOrientation - degrees + 360) % 360;
    }

    /** Makes the TLS client socket over socket, trusting only what PinnedTrustManager accepts. */
    public Socket wrapSocket(Socket socket, String pin) throws IOException, GeneralSecurityException {
        SSLContext context = SSLContext.getInstance("TLS");
        // No key managers, so no client certificate is offered; all trust decisions go to
        // PinnedTrustManager with the saved pin, which is null for a desktop not yet paired.
        context.init(null, new TrustManager[]{new PinnedTrustManager(this, pin)}, null);
        // The final true makes closing the TLS socket close raw too.
        SSLSocket channel = (SSLSocket) context.getSocketFactory().createSocket(socket,
                socket.getInetAddress().getHostAddress(), socket.getPort(), true);
        try {
            // Handshaking here makes a refused certificate fail now rather than at the first
            // write.
            channel.startHandshake();
        } catch (SSLException e) {
            // The TLS provider wraps PinnedTrustManager's refusal; its own message is the one to show.
            Throwable cause = e;
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            // Example: a CertificateException wrapped in SSL exceptions becomes an
            // SSLHandshakeException with its own message; any other root cause rethrows the
            // original.
            throw cause instanceof CertificateException ? new SSLHandshakeException(cause.getMessage()) : e;
        }
        return channel;
    }

    /** Reads one US-ASCII line without its "\n"; fails at end of stream or past 1024 bytes. */
    public static String readLine(InputStream input) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int value;
        while ((value = input.read()) != '\n') {
            if (value < 0) {
                throw new IOException("O computador encerrou a conexão.");
            }
            // Checked before each write, so a line of exactly 1024 bytes is returned and the
            // 1025th byte without a newline fails.
            if (line.size() >= 1024) {
                throw new IOException("Resposta inválida do computador.");
            }
            line.write(value);
        }
        return line.toString("US-ASCII");
    }

    /**
     * Pairs with the desktop, opens the camera it asks for and sends frames until streaming stops
     * or the generation changes. Network errors are thrown to CameraTask.
     */
    public void runSession(Desktop desktop, int generation) throws IOException, GeneralSecurityException, InterruptedException {
        state = "Conectando a " + desktop.name + "…";
        // Try-with-resources closes raw, and with it the TLS socket, on every exit.
        try (Socket raw = new Socket()) {
            // Three-second connect timeout on port 4175; no read timeout is set, so later reads
            // wait until data, close or error.
            raw.connect(new InetSocketAddress(desktop.address, 4175), 3000);
            raw.setTcpNoDelay(true);
            Socket channel = wrapSocket(raw, prefs.getString("pin_" + desktop.id, null));
            // Published so closeSocket can break this session from another thread.
            socket = channel;
            // A stop or newer start during connect or handshake ends the session before anything
            // is sent.
            if (!active || generation != this.generation) {
                return;
            }
            InputStream input = new BufferedInputStream(channel.getInputStream());
            OutputStream output = new BufferedOutputStream(channel.getOutputStream(), 65536);
            // Base64 keeps the spaces of the device name from splitting the hello line's fields.
            String phone = Base64.encodeToString((Build.MANUFACTURER + " " + Build.MODEL).getBytes("UTF-8"), Base64.NO_WRAP);
            // The saved token, or "-" when none, goes with the hello; the desktop answers only
            // after its user decides, so the read below can wait long.
            output.write(("NORMEVIK_HELLO/2 " + prefs.getString("token_" + desktop.id, "-") + " " + phone + "\n").getBytes("US-ASCII"));
            output.flush();
            state = "Autorize este celular no computador";
            String[] reply = readLine(input).split(" ");
            // Checked before the field count, so a denial is recognized whatever follows it.
            if (reply[0].equals("NORMEVIK_DENIED/2")) {
                throw new IOException("O computador recusou este celular. Autorize o pareamento no NormeVik do computador.");
            }
            if (reply.length != 2 || !reply[0].equals("NORMEVIK_PAIRED/2")) {
                throw new IOException("Resposta inválida do computador.");
            }
            // The pin recorded during the handshake and the new token are saved only after a
            // successful pairing.
            prefs.edit().putString("pin_" + desktop.id, pin).putString("token_" + desktop.id, reply[1])
                    .putString("desktop", desktop.id).apply();
            connectedDesktop = desktop;
            state = "Conectado a " + desktop.name;
            // Example: "NORMEVIK_CAMERA/2 front 1280 720 30" gives facing front, a 1280 by 720
            // capture and frameLimit 30; a non-numeric field raises NumberFormatException, turned
            // into IOException below.
            String[] camera = readLine(input).split(" ");
            if (camera.length != 5 || !camera[0].equals("NORMEVIK_CAMERA/2")) {
                throw new IOException("Resposta inválida do computador.");
            }
            facing = camera[1];
            width = Integer.parseInt(camera[2]);
            height = Integer.parseInt(camera[3]);
            frameLimit = Integer.parseInt(camera[4]);
            state = "Transmitindo para " + desktop.name;
            // A frame left from the previous session is not this camera's.
            pendingFrame.set(null);
            // Set before the capture task is posted, so camera failures during the open reach
            // recoverCamera.
            streaming = true;
            runOnCamera(new CameraTask(this, ++captureGeneration, 2));
            try {
                sendFrames(input, output, generation);
            } finally {
                streaming = false;
                sendStartTime = 0;
                runOnCamera(this::stopCapture);
            }
        } catch (NumberFormatException e) {
            throw new IOException("Resposta inválida do computador.");
        } finally {
            // Cleared on every exit, so closeSocket never closes a socket of an ended session.
            socket = null;
        }
    }

    /** Sends the newest frame and waits for its ack before the next one. */
    public void sendFrames(InputStream input, OutputStream output, int generation) throws IOException, InterruptedException {
        while (streaming && active && generation == this.generation) {
            JpegFrame frame = pendingFrame.getAndSet(null);
            if (frame == null) {
                synchronized (frameLock) {
                    // Rechecked under the lock so a frame arriving after getAndSet is not waited
                    // past; the 500 ms bound makes the loop recheck its flags even without a
                    // notify.
                    if (pendingFrame.get() == null) {
                        frameLock.wait(500);
                    }
                }
                continue;
            }
            long started = SystemClock.elapsedRealtimeNanos();
            // Two clocks: nanoseconds for latency here, and milliseconds in sendStartTime, which
            // is zero whenever no frame awaits its ack.
            sendStartTime = SystemClock.elapsedRealtime();
            // Header line fields: byte length, rotation, target fps, fps, measured fps times 1000
            // and timestamp; the JPEG bytes follow raw.
            output.write(("NORMEVIK_FRAME/2 " + frame.data.length + " " + frame.rotation + " " + frame.targetFps + " "
                    + frame.fps + " " + frame.measuredFps + " " + frame.timestampNanos + "\n").getBytes("US-ASCII"));
            output.write(frame.data);
            output.flush();
            // Blocking for the ack keeps at most one frame in flight; newer frames meanwhile
            // replace each other in pendingFrame.
            String[] ack = readLine(input).split(" ");
            if (ack.length != 2 || !ack[0].equals("NORMEVIK_ACK/2")) {
                throw new IOException("Resposta inválida do computador.");
            }
            sendStartTime = 0;
            latency = SystemClock.elapsedRealtimeNanos() - started;
            // A non-numeric ack time throws NumberFormatException, which runSession turns into an
            // IOException.
            desktopFrameNanos = Long.parseLong(ack[1]);
            lastFrameNanos = frame.timestampNanos;
            framesSent++;
        }
    }

    private void closeSocket() {
        // Read once into a local because runSession's finally may clear the field at the same
        // moment.
        Socket current = socket;
        if (current != null) {
            try {
                current.close();
            } catch (IOException ignored) {
            }
        }
    }
}
