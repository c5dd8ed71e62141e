/*
 * A stand-in for the NormeVik Windows desktop program, the desktop side of protocol version 2
 * (PROTOCOL.md). It serves TLS on <bindAddress>:4175 and answers UDP discovery on port
 * 4177, pairs the phone, asks for a camera, reads frames and acks them. Robolectric tests drive it
 * through its public fields; main() runs it on 127.0.0.1 for manual checks. JDK only.
 */
package app.normevik.stubs;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Base64;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class DesktopServer {
    public static final int TCP_PORT = 4175;
    public static final int UDP_PORT = 4177;
    public static final int MAX_FRAME = 32 * 1024 * 1024;

    public final String bindAddress;
    public final String id = UUID.randomUUID().toString();
    public volatile String name = "Desktop de teste";
    /** Pairing answer: PAIRED when true, DENIED when false. */
    public volatile boolean approve = true;
    /** When true, frames are read but never acked (a stuck desktop). */
    public volatile boolean holdAcks;
    /** Camera request sent after PAIRED; changes apply to the next session. */
    public volatile String facing;
    public volatile int width;
    public volatile int height;
    public volatile int fpsLimit;

    public volatile byte[] lastJpeg;
    public volatile String lastHeader;
    public volatile String phoneName;
    public volatile String lastHelloToken;
    public final AtomicInteger frames = new AtomicInteger();
    public final AtomicInteger infoCount = new AtomicInteger();
    public final AtomicInteger helloCount = new AtomicInteger();
    public final AtomicInteger discoverCount = new AtomicInteger();
    /** Tokens this desktop issued; a HELLO with one of them gets the same token back. */
    public final Set<String> pairedTokens = ConcurrentHashMap.newKeySet();

    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    private final Set<Socket> sessions = ConcurrentHashMap.newKeySet();
    private volatile boolean running;
    private ServerSocket server;
    private DatagramSocket udp;
    private Thread acceptThread;
    private Thread udpThread;

    /** facing is "back" or "front"; fpsLimit 0 means no limit. */
    public DesktopServer(String bindAddress, String facing, int width, int height, int fpsLimit) {
        this.bindAddress = bindAddress;
        this.facing = facing;
        this.width = width;
        this.height = height;
        this.fpsLimit = fpsLimit;
    }

    public void start() throws IOException, GeneralSecurityException {
        start("desktop");
    }

    /** Serves only the key of keyAlias from the normevik.keystore PKCS12 file (password "normevik"). */
    public synchronized void start(String keyAlias) throws IOException, GeneralSecurityException {
        if (running) {
            throw new IllegalStateException("already running");
        }
        char[] password = "normevik".toCharArray();
        KeyStore all = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("normevik.keystore", "target/stub-keys.p12"))) {
            all.load(in, password);
        }
        if (!all.isKeyEntry(keyAlias)) {
            throw new KeyStoreException("no key " + keyAlias);
        }
        KeyStore one = KeyStore.getInstance("PKCS12");
        one.load(null, null);
        one.setKeyEntry(keyAlias, all.getKey(keyAlias, password), password, all.getCertificateChain(keyAlias));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(one, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        udp = null;
        server = context.getServerSocketFactory().createServerSocket();
        server.setReuseAddress(true);
        try {
            server.bind(new InetSocketAddress(InetAddress.getByName(bindAddress), TCP_PORT), 50);
            udp = new DatagramSocket(null);
            udp.setReuseAddress(true);
            udp.bind(new InetSocketAddress(InetAddress.getByName("0.0.0.0"), UDP_PORT));
        } catch (IOException e) {
            close(server);
            close(udp);
            throw e;
        }
        running = true;
        ServerSocket tcp = server;
        DatagramSocket datagrams = udp;
        acceptThread = daemon("desktop-accept", () -> acceptLoop(tcp));
        udpThread = daemon("desktop-udp", () -> udpLoop(datagrams));
    }

    /** Closes every socket and ends the threads. */
    public void stop() {
        Thread accept;
        Thread discovery;
        synchronized (this) {
            running = false;
            close(server);
            close(udp);
            accept = acceptThread;
            discovery = udpThread;
        }
        for (Socket socket : connections) {
            close(socket);
        }
        join(accept);
        join(discovery);
    }

    /** Closes the current session's socket(s) only; the server keeps listening. */
    public void disconnect() {
        for (Socket socket : sessions) {
            close(socket);
        }
    }

    private void acceptLoop(ServerSocket tcp) {
        while (running) {
            try {
                Socket socket = tcp.accept();
                connections.add(socket);
                if (!running) {
                    close(socket);
                    return;
                }
                daemon("desktop-conn", () -> handle(socket));
            } catch (IOException e) {
                if (tcp.isClosed()) {
                    return;
                }
            }
        }
    }

    private void udpLoop(DatagramSocket socket) {
        byte[] buffer = new byte[512];
        while (running) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String[] parts = new String(buffer, 0, packet.getLength(), StandardCharsets.US_ASCII).split(" ");
                if (parts.length == 2 && parts[0].equals("NORMEVIK_DISCOVER/2") && !parts[1].isEmpty()) {
                    discoverCount.incrementAndGet();
                    byte[] reply = ("NORMEVIK_HERE/2 " + parts[1] + " " + id + " " + TCP_PORT + " " + b64(name))
                            .getBytes(StandardCharsets.US_ASCII);
                    // Answered from the desktop's own address, as from a machine of its own.
                    try (DatagramSocket answer = new DatagramSocket(new InetSocketAddress(bindAddress, 0))) {
                        answer.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                    }
                }
            } catch (IOException e) {
                if (socket.isClosed()) {
                    return;
                }
            }
        }
    }

    private void handle(Socket socket) {
        try {
            socket.setSoTimeout(10000);
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            OutputStream out = socket.getOutputStream();
            String[] parts = readLine(in).split(" ", -1);
            if (parts.length == 1 && parts[0].equals("NORMEVIK_INFO/2")) {
                infoCount.incrementAndGet();
                send(out, "NORMEVIK_SERVER/2 " + id + " " + b64(name));
                return;
            }
            if (parts.length != 3 || !parts[0].equals("NORMEVIK_HELLO/2") || parts[1].isEmpty()) {
                return;
            }
            String phone = new String(Base64.getDecoder().decode(parts[2]), StandardCharsets.UTF_8);
            sessions.add(socket);
            phoneName = phone;
            lastHelloToken = parts[1];
            helloCount.incrementAndGet();
            if (!approve) {
                send(out, "NORMEVIK_DENIED/2");
                return;
            }
            String token = parts[1];
            if (!pairedTokens.contains(token)) {
                token = UUID.randomUUID().toString().replace("-", "");
                pairedTokens.add(token);
            }
            send(out, "NORMEVIK_PAIRED/2 " + token);
            send(out, "NORMEVIK_CAMERA/2 " + facing + " " + width + " " + height + " " + fpsLimit);
            socket.setSoTimeout(0);
            while (running) {
                String header = readLine(in);
                long started = System.nanoTime();
                String[] f = header.split(" ", -1);
                if (f.length != 7 || !f[0].equals("NORMEVIK_FRAME/2")) {
                    return;
                }
                for (int i = 2; i < 7; i++) {
                    Long.parseLong(f[i]);
                }
                int length = Integer.parseInt(f[1]);
                if (length < 0 || length > MAX_FRAME) {
                    return;
                }
                byte[] jpeg = new byte[length];
                in.readFully(jpeg);
                long took = System.nanoTime() - started;
                lastJpeg = jpeg;
                lastHeader = header;
                frames.incrementAndGet();
                writeOut(jpeg);
                if (!holdAcks) {
                    // The time it took to take in the frame.
                    send(out, "NORMEVIK_ACK/2 " + Math.max(1, took));
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // A malformed line, a bad number or Base64, or a network error ends this connection.
        } finally {
            sessions.remove(socket);
            connections.remove(socket);
            close(socket);
        }
    }

    private static void writeOut(byte[] jpeg) {
        String target = System.getProperty("normevik.desktop.out");
        if (target == null || target.isEmpty()) {
            return;
        }
        try {
            Path path = Paths.get(target).toAbsolutePath();
            Path temp = Files.write(path.resolveSibling(path.getFileName() + ".tmp"), jpeg);
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ignored) {
            // Only a convenience for watching the stream; the frame is kept in memory anyway.
        }
    }

    /** Reads one US-ASCII line ending in "\n" (not included); at most 1024 bytes. */
    static String readLine(InputStream in) throws IOException {
        byte[] line = new byte[1024];
        int n = 0;
        while (true) {
            int b = in.read();
            if (b < 0) {
                throw new EOFException("end of stream");
            }
            if (b == '\n') {
                return new String(line, 0, n, StandardCharsets.US_ASCII);
            }
            if (n == line.length) {
                throw new IOException("line too long");
            }
            line[n++] = (byte) b;
        }
    }

    private static void send(OutputStream out, String line) throws IOException {
        out.write((line + "\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    private static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static Thread daemon(String name, Runnable body) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static void close(AutoCloseable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception ignored) {
            // Already closed or broken; nothing else to release.
        }
    }

    private static void join(Thread thread) {
        try {
            if (thread != null && thread != Thread.currentThread()) {
                thread.join(2000);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Args (optional): facing width height fpsLimit. Binds 127.0.0.1 and prints frame counts. */
    public static void main(String[] args) throws Exception {
        DesktopServer desktop = new DesktopServer("127.0.0.1",
                args.length > 0 ? args[0] : "back",
                args.length > 1 ? Integer.parseInt(args[1]) : 1280,
                args.length > 2 ? Integer.parseInt(args[2]) : 720,
                args.length > 3 ? Integer.parseInt(args[3]) : 0);
        desktop.start();
        System.out.println("NormeVik desktop stand-in " + desktop.id + " on 127.0.0.1:" + TCP_PORT
                + ", camera " + desktop.facing + " " + desktop.width + "x" + desktop.height
                + " limit " + desktop.fpsLimit);
        while (true) {
            Thread.sleep(2000);
            System.out.println("frames " + desktop.frames.get() + " hellos " + desktop.helloCount.get()
                    + " phone " + desktop.phoneName + " last " + desktop.lastHeader);
        }
    }
}
