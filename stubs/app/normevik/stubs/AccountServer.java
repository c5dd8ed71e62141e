// A stand-in for the NormeVik account service that the app calls, per ACCOUNT-API.md, for
// Robolectric tests and local runs: HTTPS on 127.0.0.1:8443, users and sessions in memory.
// It answers unpaid: nobody is premium, subscriptions stay "none" and Pix orders stay "pending".
// Test code may subclass it and override the protected decisions (paidUntil, pixApproved,
// entitlement, sign) to play other answers.
package app.normevik.stubs;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AccountServer {
    public static final int PORT = 8443;
    private static final char[] STORE_PASSWORD = "normevik".toCharArray();
    // PKCS#8 RSA key whose public half is the rsaSpki of the app's service config.
    private static final String SIGNING_KEY =
            "MIIEvAIBADANBgkqhkiG9w0BAQEFAASCBKYwggSiAgEAAoIBAQCTXHjOQS2OZkJZm5t4VomolXq3L7QEDDNjNmZb" +
            "daQGQRgmpP37BNgUcZnUTE9OwKkU9w5UIzhqcDqyiNp5uywRaO6eSb6I4K3KJgNSUG6Wk9fhg3kCDQH+6Z+kKSBI" +
            "kU43TPq198UT1VB8KaBOO0FhvJmSlKRIbD1Nvq06o2dLRYBfga+lDfkdIEcaWX2fQvAb7+/r6OlI7r/A/6e97jyd" +
            "nxZDtDx84QSXNT14WInetNAWAKyem1fVt1GowEAkvfF4ZF9dKv7/xyuNguyKq4qRMwXxz/wnQhVjSBv1i+IUV5La" +
            "V7qNEHWBajZDemhOpBSstnvFxwjA09O6uYC2/9CzAgMBAAECggEADJk0TtXtsiX1+DlAgnpLjJkzA6RVbJ8qaYoG" +
            "GD2nh01bZjpm6GYSnzTTJP5dLWt1STCSDglw0lDEA+2FWDDzZI2nEOtXGdazpPu4/vmXatI6+7HEz7MS/5szpdJK" +
            "S0n4+Otg59vGApsTJXpdlTKltVhtfMWuge6XEyWBI+lCdIHcZm/eX5jyJgyoB6GdmKwqgeipHoP5NhhWO55yebtL" +
            "WDBF/55xokjYYj5a6Nl8qWcj6gbq077d0BNhFGc6rhSG+8jRkojxsIoUfoFktdmjLzySck8tnpe/dbTdXcKP/kCk" +
            "eAq6pKR7+d/HUSABj+YHXKi8UfpvLiSlVQm1BHMRaQKBgQDMDHQi6wbp4g2v+tL9/BQTtOGM/D2O3pYQAsH9WSd4" +
            "2bSLopSRcCbTfGN36uWxVI5KkREsdHYaPnqMveMbvd70DZzNyISOQja8cCx/+2PV7fT3g+eI7/g62t0UTN0SzBpY" +
            "E0uSUJ2R58mBaBvoCgliPG+XU3mrL0zaDu5WB2xp5wKBgQC44Toyg4FKlP/DM173bEZWWGHQlW2AbRvEWeuxmr8h" +
            "i16heq2pGPNGBtG4EI9soBczc+aku1yXVATWeOY7DMLjRK7s8bJa7KKd9zEV67HXadJJ4I+WLdwPAnyGmjPS8iFq" +
            "z9tIkUn36msmN7069f2mNT3BXqqz2aI6+evgzFtBVQKBgE++6kCfVANiKnFFeOJ0ezA8eA4OosxMZ594RHKMPmX3" +
            "x5zu/Fte1n2+1m0Oa5iDcFzqFyklluao1mJc7/5ulU0SaN7v6AZlEFlTCcE28YyxRBTcA0g8aOovkUmWxKvNAtq7" +
            "J8TWJs7YJKOjmYx1J7ex4PbmU924TbPHNBSBMDivAoGAPjSyIzryLskRgXlwc6m/xN+6Ebelf3e2xwtGbZzWwI+n" +
            "SIgBlIrrl91FhTw1NeRrygkuSrEsB1LiydMmDCpQDK4YeWsditBiKup4XprOXN+jPO5NAcfuajJ4+cU6uLh1m/3S" +
            "F4mjLMJ4SQSqLAOG0/zICZ8zqo4IsvVSc3HvJn0CgYB/3TDGjQpp+/F3lM97awW8C82t7br57MeIW5iYBNgZEWmw" +
            "k0w+1Vk7X0IzF5G2PZQiPNrZBRRzPy3btFaVNOhL9FD2c2UQSCMmMFFuXthG7DUum9S1HFOwBnse+oqD5R9kWx44" +
            "Lds22bIo+YCJm/3draNpP55eYeW6xmjI4FZuEw==";

    private static final class User {
        final String password;
        final Map<String, String> devices = new LinkedHashMap<>(); // id -> name
        final Map<String, Order> pixByRequest = new HashMap<>();
        boolean cancelled;

        User(String password) {
            this.password = password;
        }
    }

    private record Session(String email, String deviceId) {
    }

    private record Order(String id, String email, String qrCode, String qrImage) {
    }

    private static final class Failure extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Order> orders = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private PrivateKey signingKey;
    private HttpsServer server;
    private ExecutorService executor;

    public static void main(String[] args) throws Exception {
        new AccountServer().start();
        System.out.println("Account stand-in on https://127.0.0.1:" + PORT);
    }

    public AccountServer start() throws Exception {
        signingKey = KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(Base64.getDecoder().decode(SIGNING_KEY)));
        // The keystore also holds the desktop stand-ins' keys: serve only "account".
        KeyStore all = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("normevik.keystore", "target/stub-keys.p12"))) {
            all.load(in, STORE_PASSWORD);
        }
        Key key = all.getKey("account", STORE_PASSWORD);
        Certificate[] chain = all.getCertificateChain("account");
        if (key == null || chain == null)
            throw new GeneralSecurityException("No \"account\" key in the keystore");
        KeyStore only = KeyStore.getInstance("PKCS12");
        only.load(null, null);
        only.setKeyEntry("account", key, STORE_PASSWORD, chain);
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(only, STORE_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // The decisions below answer unpaid; only test subclasses override them. They run under the
    // server's lock. pixApproved changes only the order status: the entitlement follows paidUntil.

    /** End of the paid period for this user in ms, 0 when never paid. */
    protected long paidUntil(String email) {
        return 0;
    }

    protected boolean pixApproved(String orderId) {
        return false;
    }

    protected JSONObject entitlement(String email) throws Exception {
        long now = System.currentTimeMillis(), until = paidUntil(email);
        JSONObject data = new JSONObject()
                .put("premium", until > now)
                .put("lifetime", false)
                .put("issuedAt", now)
                .put("expiresAt", now + 170_000)
                .put("premiumUntil", until);
        String payload = base64Url(data.toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("payload", payload).put("signature", sign(payload));
    }

    protected String sign(String payload) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(signingKey);
        signature.update(payload.getBytes(StandardCharsets.US_ASCII));
        return base64Url(signature.sign());
    }

    private void handle(HttpExchange exchange) {
        int status = 200;
        JSONObject reply;
        try (InputStream in = exchange.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            JSONObject body;
            try {
                body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            } catch (Exception e) {
                throw new Failure(400, "Requisição inválida.");
            }
            synchronized (this) {
                reply = route(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(), body,
                        exchange.getRequestHeaders().getFirst("Authorization"));
            }
        } catch (Failure failure) {
            status = failure.status;
            reply = error(failure.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            reply = error("Erro interno do serviço.");
        }
        try (OutputStream out = exchange.getResponseBody()) {
            byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            out.write(bytes);
        } catch (Exception e) {
            // The client went away.
        } finally {
            exchange.close();
        }
    }

    private JSONObject route(String method, String path, JSONObject body, String auth) throws Exception {
        switch (method + " " + path) {
            case "GET /v1/plan":
                return new JSONObject().put("paymentEnabled", true).put("billingMode", "monthly")
                        .put("priceCents", 1990);
            case "POST /v1/register":
                return signIn(body, true);
            case "POST /v1/login":
                return signIn(body, false);
            case "GET /v1/entitlement":
                return entitlement(session(auth).email());
            case "GET /v1/subscription":
                return subscription(session(auth).email());
            case "POST /v1/subscriptions":
                session(auth);
                if (!body.optBoolean("acceptRecurring"))
                    throw new Failure(400, "É preciso aceitar a cobrança recorrente.");
                return new JSONObject().put("authorizationUrl",
                        "https://www.mercadopago.com.br/subscriptions/checkout?preapproval_id=" + randomId());
            case "POST /v1/subscriptions/cancel": {
                String email = session(auth).email();
                if (paidUntil(email) > 0)
                    users.get(email).cancelled = true;
                return new JSONObject();
            }
            case "POST /v1/payments/pix":
                return pix(session(auth).email(), body.optString("requestId"));
            case "GET /v1/devices": {
                JSONArray devices = new JSONArray();
                for (Map.Entry<String, String> device : users.get(session(auth).email()).devices.entrySet())
                    devices.put(new JSONObject().put("id", device.getKey()).put("name", device.getValue()));
                return new JSONObject().put("devices", devices);
            }
            case "POST /v1/logout":
                session(auth);
                sessions.remove(auth.substring("Bearer ".length()));
                return new JSONObject();
        }
        String tail = lastSegment(path, "/v1/payments/");
        if (method.equals("GET") && tail != null) {
            Order order = orders.get(tail);
            String email = session(auth).email();
            if (order == null || !order.email().equals(email))
                throw new Failure(404, "Pagamento não encontrado.");
            return new JSONObject().put("status", pixApproved(order.id()) ? "approved" : "pending")
                    .put("entitlement", entitlement(email));
        }
        tail = lastSegment(path, "/v1/devices/");
        if (method.equals("DELETE") && tail != null) {
            String email = session(auth).email();
            String id = URLDecoder.decode(tail.replace("+", "%2B"), StandardCharsets.UTF_8);
            if (users.get(email).devices.remove(id) == null)
                throw new Failure(404, "Dispositivo não encontrado.");
            sessions.values().removeIf(s -> s.email().equals(email) && s.deviceId().equals(id));
            return new JSONObject();
        }
        throw new Failure(404, "Endereço não encontrado.");
    }

    private JSONObject signIn(JSONObject body, boolean create) throws Exception {
        String email = body.optString("email").trim().toLowerCase(Locale.ROOT);
        String password = body.optString("password");
        String deviceId = body.optString("deviceId");
        User user = users.get(email);
        if (create) {
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
                throw new Failure(400, "E-mail inválido.");
            int length = password.codePointCount(0, password.length());
            if (length < 12 || length > 128)
                throw new Failure(400, "A senha deve ter de 12 a 128 caracteres.");
            if (user != null)
                throw new Failure(409, "Já existe uma conta com este e-mail.");
            user = new User(password);
            users.put(email, user);
        } else if (user == null || !user.password.equals(password)) {
            throw new Failure(401, "E-mail ou senha incorretos.");
        }
        if (deviceId.isEmpty())
            throw new Failure(400, "Dispositivo inválido.");
        user.devices.put(deviceId, body.optString("deviceName", "Dispositivo"));
        String token = base64Url(bytes(32));
        sessions.put(token, new Session(email, deviceId));
        return new JSONObject().put("token", token).put("email", email).put("entitlement", entitlement(email));
    }

    private JSONObject subscription(String email) throws Exception {
        long until = paidUntil(email);
        String status = until <= 0 ? "none" : users.get(email).cancelled ? "cancelled" : "authorized";
        return new JSONObject().put("status", status).put("trialUntil", 0).put("paidUntil", Math.max(until, 0));
    }

    private JSONObject pix(String email, String requestId) throws Exception {
        if (requestId.isEmpty())
            throw new Failure(400, "Pedido de pagamento inválido.");
        User user = users.get(email);
        Order order = user.pixByRequest.get(requestId);
        if (order == null) {
            String id = randomId();
            String qrCode = pixCode(id);
            order = new Order(id, email, qrCode, qrPng(qrCode));
            user.pixByRequest.put(requestId, order);
            orders.put(id, order);
        }
        return new JSONObject().put("orderId", order.id()).put("qrCode", order.qrCode())
                .put("qrImage", order.qrImage());
    }

    // A BR Code (EMV) like the Pix "copia e cola", with the order id as txid and a CRC16 at the end.
    private static String pixCode(String orderId) {
        String account = emv("00", "br.gov.bcb.pix") + emv("01", "pix@normevik.invalid");
        String code = emv("00", "01") + emv("26", account) + emv("52", "0000") + emv("53", "986")
                + emv("54", "19.90") + emv("58", "BR") + emv("59", "NORMEVIK") + emv("60", "SAO PAULO")
                + emv("62", emv("05", orderId)) + "6304";
        int crc = 0xFFFF;
        for (byte b : code.getBytes(StandardCharsets.US_ASCII)) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++)
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return code + String.format(Locale.ROOT, "%04X", crc & 0xFFFF);
    }

    private static String emv(String id, String value) {
        return id + String.format(Locale.ROOT, "%02d", value.length()) + value;
    }

    private static String qrPng(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0);
        int scale = 4, width = matrix.getWidth(), height = matrix.getHeight();
        BufferedImage image = new BufferedImage(width * scale, height * scale, BufferedImage.TYPE_BYTE_BINARY);
        for (int y = 0; y < height * scale; y++)
            for (int x = 0; x < width * scale; x++)
                image.setRGB(x, y, matrix.get(x / scale, y / scale) ? 0xFF000000 : 0xFFFFFFFF);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }

    private Session session(String auth) throws Failure {
        Session session = auth == null || !auth.startsWith("Bearer ") ? null
                : sessions.get(auth.substring("Bearer ".length()));
        if (session == null)
            throw new Failure(401, "Sessão encerrada. Entre novamente.");
        return session;
    }

    private static String lastSegment(String path, String prefix) {
        if (!path.startsWith(prefix) || path.length() == prefix.length())
            return null;
        String tail = path.substring(prefix.length());
        return tail.contains("/") ? null : tail;
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] bytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    // 24 hex digits: fits a Pix txid and a URL path segment.
    private String randomId() {
        StringBuilder id = new StringBuilder();
        for (byte b : bytes(12))
            id.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
        return id.toString();
    }

    private static String base64Url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
