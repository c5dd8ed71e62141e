/*
 * Keeps the account state of the whole process in static fields and talks to the account service
 * over HTTPS. initialize must run first, because it sets appContext and prefs and loads the API
 * URL, RSA public key and portal URL that every other method reads. signIn and the periodic
 * refresh both pass server replies to applyEntitlement. It verifies a signature, then sets premium
 * and its two expiry clocks and reschedules the renewal alarm. clearSession undoes that state when
 * the session ends or the server rejects it.
 */
package app.normevik;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AccountManager {
    public static String apiUrl = "";
    public static String rsaPublicKey = "";
    public static String portalUrl = "";
    public static volatile boolean initialized;
    public static volatile boolean premium;
    public static volatile boolean lifetime;
    /**
     * Wall-clock expiry of the last verified entitlement. isPremium also checks
     * entitlementDeadline, which is kept on the elapsed-realtime clock, so setting the device
     * clock back cannot extend premium.
     */
    public static volatile long entitlementExpiry;
    public static volatile long entitlementDeadline;
    public static volatile String email = "";
    public static SharedPreferences prefs;
    public static Context appContext;

    /**
     * Checks SHA256withRSA over the raw payload string with the configured key, then decodes the
     * payload as URL-safe Base64 JSON. A bad signature or bad timing throws before any static
     * field is written, so the current state stays as it was.
     */
    public static void applyEntitlement(JSONObject entitlement) throws IOException,
            InvalidKeyException, NoSuchAlgorithmException, SignatureException,
            InvalidKeySpecException, JSONException {
        String payload = entitlement.getString("payload");
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(rsaPublicKey, Base64.DEFAULT))));
        verifier.update(payload.getBytes("US-ASCII"));
        if (!verifier.verify(Base64.decode(entitlement.getString("signature"), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP))) {
            throw new IOException("Confirmação de conta inválida.");
        }
        JSONObject data = new JSONObject(new String(Base64.decode(payload, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), "UTF-8"));
        long expiry = data.getLong("expiresAt");
        long issued = data.getLong("issuedAt");
        long now = System.currentTimeMillis();
        // Reject expired entitlements, ones issued in the future and ones valid for too long.
        if (expiry <= now || issued > now + 60_000 || expiry - issued > 180_000) {
            throw new IOException("Confirmação expirada.");
        }
        entitlementExpiry = expiry;
        // Example: issuedAt = now − 10 s and expiresAt = now + 170 s pass the checks with a 180 s
        // span, and the deadline is capped at elapsedRealtime + 120 s. An expiry 50 s away gives a
        // 50 s deadline.
        entitlementDeadline = SystemClock.elapsedRealtime() + Math.min(120_000, expiry - now);
        premium = data.getBoolean("premium");
        lifetime = data.optBoolean("lifetime");
        Context context = appContext;
        long premiumUntil = data.optLong("premiumUntil");
        boolean isLifetime = lifetime;
        SharedPreferences renewal = context.getSharedPreferences("renewal", Context.MODE_PRIVATE);
        // When premiumUntil differs from the stored value, the "notified" marker is dropped so
        // that the new period can be reminded again.
        long previousUntil = renewal.getLong("until", 0L);
        renewal.edit().putLong("until", premiumUntil).putBoolean("lifetime", isLifetime).apply();
        if (previousUntil != premiumUntil) {
            renewal.edit().remove("notified").apply();
        }
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Any pending alarm is cancelled first, so at most one is scheduled. Lifetime accounts and
        // a zero premiumUntil get none.
        alarms.cancel(RenewalReceiver.alarmIntent(context));
        if (!isLifetime && premiumUntil > 0L) {
            long current = System.currentTimeMillis();
            // Remind one day before the subscription ends.
            long trigger = premiumUntil - 86_400_000L;
            // The one-day-ahead time has already passed. If "notified" already equals
            // premiumUntil, the alarm goes to premiumUntil itself, or to a day from now once that
            // has passed too. Otherwise it fires in one second. Example: premiumUntil 3 h ahead
            // and not yet notified gives trigger = now + 1000 ms. Only the local value changes;
            // prefs keep the server's figure.
            if (trigger <= current) {
                if (renewal.getLong("notified", 0L) == premiumUntil) {
                    if (premiumUntil <= current) {
                        premiumUntil = current + 86_400_000L;
                    }
                } else {
                    premiumUntil = current + 1000L;
                }
                trigger = premiumUntil;
            }
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, RenewalReceiver.alarmIntent(context));
        }
    }

    /**
     * Cancels the renewal alarm and notification 204, wipes the renewal prefs, and drops the
     * stored session and email. It keeps the "device" id, so later sign-ins reuse it.
     */
    public static void clearSession() {
        Context context = appContext;
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(RenewalReceiver.alarmIntent(context));
        context.getSharedPreferences("renewal", Context.MODE_PRIVATE).edit().clear().apply();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(204);
        prefs.edit().remove("session").remove("email").apply();
        email = "";
        premium = false;
        lifetime = false;
        entitlementExpiry = 0;
        entitlementDeadline = 0;
    }

    public static boolean isConfigured() {
        return apiUrl.startsWith("https://") && !rsaPublicKey.isEmpty();
    }

    /**
     * Runs once per process and is synchronized, so concurrent callers load the config a single
     * time. A missing or unreadable asset is ignored and leaves the URL and key empty, so
     * isConfigured stays false.
     */
    public static synchronized void initialize(Context context) {
        if (initialized) {
            return;
        }
        appContext = context.getApplicationContext();
        prefs = context.getApplicationContext().getSharedPreferences("account", Context.MODE_PRIVATE);
        try (InputStream input = context.getAssets().open("service-config.json")) {
            JSONObject config = new JSONObject(readText(input));
            // Drop one trailing slash so request paths can be appended directly.
            apiUrl = config.optString("api").replaceAll("/$", "");
            rsaPublicKey = config.optString("rsaSpki");
            portalUrl = config.optString("portal");
        } catch (Exception ignored) {
        }
        email = prefs.getString("email", "");
        initialized = true;
    }

    /**
     * Generates the AES key for GCM without padding on first use and afterwards returns the same
     * keystore entry. store.load(null) must run before the store can be queried.
     */
    public static SecretKey getOrCreateSecretKey() throws IOException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException, NoSuchProviderException,
            InvalidAlgorithmParameterException, UnrecoverableKeyException {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias("NormeVik.Account")) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(
                    "NormeVik.Account",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey("NormeVik.Account", null);
    }

    /**
     * Only checks that an encoded session is stored; the session is neither decrypted nor
     * validated.
     */
    public static boolean hasSession() {
        return !prefs.getString("session", "").isEmpty();
    }

    /**
     * Sends a device id that is created once and kept in prefs, so every sign-in from this install
     * reports the same id. The entitlement is applied before anything is stored, so a reply that
     * fails verification leaves no token or email behind.
     */
    public static void signIn(String address, String password, boolean create) throws IOException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException, NoSuchProviderException,
            InvalidAlgorithmParameterException, InvalidKeyException, SignatureException,
            UnrecoverableKeyException, InvalidKeySpecException, JSONException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String loginId = prefs.getString("device", "");
        if (loginId.isEmpty()) {
            loginId = UUID.randomUUID().toString();
            prefs.edit().putString("device", loginId).apply();
        }
        JSONObject body = new JSONObject()
                .put("email", address)
                .put("password", password)
                .put("deviceId", loginId)
                .put("platform", "android")
                .put("deviceName", Build.MANUFACTURER + " " + Build.MODEL);
        JSONObject response = sendRequest(create ? "/v1/register" : "/v1/login", "POST", body, false);
        applyEntitlement(response.getJSONObject("entitlement"));
        email = response.getString("email");
        SharedPreferences.Editor editor = prefs.edit();
        String token = response.getString("token");
        // The session token is stored encrypted with the AndroidKeyStore key, prefixed by its IV.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey());
        byte[] sealedToken = cipher.doFinal(token.getBytes("UTF-8"));
        // The keystore picks a fresh IV for each encryption, so it must be read from the cipher
        // and kept with the ciphertext. sendRequest expects it to be 12 bytes when it splits the
        // stored value.
        byte[] iv = cipher.getIV();
        byte[] encryptedSession = new byte[iv.length + sealedToken.length];
        System.arraycopy(iv, 0, encryptedSession, 0, iv.length);
        System.arraycopy(sealedToken, 0, encryptedSession, iv.length, sealedToken.length);
        editor.putString("session", Base64.encodeToString(encryptedSession, Base64.NO_WRAP))
                .putString("email", email)
                .apply();
    }

    /**
     * Needs the last entitlement to say premium, with both its wall-clock expiry and its
     * elapsed-realtime deadline still ahead. After clearSession both are 0, so this returns false.
     */
    public static boolean isPremium() {
        return premium && System.currentTimeMillis() < entitlementExpiry && SystemClock.elapsedRealtime() < entitlementDeadline;
    }

    /**
     * Caps the body at 1 MiB, checked before each chunk is written. With 1,045,000 bytes already
     * read, a further 4096-byte chunk throws. A negative count ends the loop, and closing the
     * stream is left to the caller.
     */
    public static String readText(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = input.read(buffer)) >= 0) {
            if (output.size() + count > 1024 * 1024) {
                throw new IOException("Resposta inválida");
            }
            output.write(buffer, 0, count);
        }
        return output.toString("UTF-8");
    }

    /**
     * Returns the parsed reply for 2xx statuses. Redirects are not followed, and connect and read
     * each time out after 15 s. Other statuses throw an IOException with the server's "error"
     * text, and the connection is always disconnected.
     */
    public static JSONObject sendRequest(String path, String method, JSONObject body, boolean authenticate)
            throws IOException, JSONException {
        if (!isConfigured()) {
            throw new IOException("Não foi possível acessar o serviço de contas. Tente novamente.");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(apiUrl + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(15_000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Content-Type", "application/json");
        String requestSession = authenticate ? prefs.getString("session", "") : "";
        if (!requestSession.isEmpty()) {
            String token = "";
            try {
                // The first 12 bytes are the GCM IV, and the rest is ciphertext plus a 128-bit
                // tag.
                byte[] encryptedSession = Base64.decode(prefs.getString("session", ""), Base64.DEFAULT);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, getOrCreateSecretKey(),
                        new GCMParameterSpec(128, encryptedSession, 0, 12));
                token = new String(cipher.doFinal(encryptedSession, 12, encryptedSession.length - 12), "UTF-8");
            } catch (Exception ignored) {
            }
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        try {
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes("UTF-8"));
                }
            }
            int status = connection.getResponseCode();
            JSONObject response;
            try (InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                if (input == null) {
                    throw new IOException("Não foi possível acessar sua conta.");
                }
                response = new JSONObject(readText(input));
            }
            if (status < 200 || status >= 300) {
                // The session is cleared only if this request sent it and it is still the stored
                // one, so a sign-in that finished in the meantime is not wiped.
                if (status == 401 && !requestSession.isEmpty() && requestSession.equals(prefs.getString("session", ""))) {
                    clearSession();
                }
                throw new IOException(response.optString("error", "Não foi possível concluir."));
            }
            return response;
        } finally {
            connection.disconnect();
        }
    }

}
