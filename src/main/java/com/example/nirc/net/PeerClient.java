/*
 * Client side of the chat protocol over a TLS socket that trusts only a certificate bundled in the
 * resources. connect() stores the endpoint and credentials and starts a daemon thread in
 * runConnection, which opens the socket, announces "__connected__" to listeners, sends a hello,
 * then reads one JSON message per line until the stream ends. Pings, pongs and auth challenges are
 * handled here and every other message goes to the registered listeners; on exit the disconnect
 * callbacks run and, if enabled, a backoff reconnect is scheduled. The sending methods drop their
 * message unless the state is CONNECTED.
 */
package com.example.nirc.net;

import com.example.nirc.NircClient;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Line-delimited JSON client speaking to a remote nirc-server.
 * - Writes one JSON object per line (UTF-8) to the server socket.
 * - Reads one JSON object per line, dispatches to listeners.
 * - Optional auto-reconnect with exponential backoff when autoReconnect=true.
 */
public final class PeerClient {

    public enum State { DISCONNECTED, CONNECTING, CONNECTED }

    /**
     * Copy-on-write lists let listeners and callbacks be added or removed while the connection
     * thread iterates them.
     */
    private final CopyOnWriteArrayList<Consumer<Message>> listeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<Runnable> disconnectCallbacks = new CopyOnWriteArrayList<>();

    /**
     * These fields are volatile because callers write them while the connection, reconnect and
     * session-server threads read them.
     */
    private volatile State state = State.DISCONNECTED;
    private volatile String userName = "";
    private volatile String password = "";
    private volatile String userUuid = "";       // Mojang UUID — empty if unauthenticated
    private volatile String hostAddress = "";
    private volatile int hostPort = 0;
    private volatile boolean autoReconnect = false;
    private volatile int reconnectDelayMs = 1000;

    /**
     * Assigned under this object's lock in runConnection and cleared by closeSocket; sendRaw reads
     * out once into a local before writing.
     */
    private Socket socket;
    private PrintWriter out;

    public State state() { return state; }
    public String userName() { return userName; }

    public void addListener(Consumer<Message> l) { listeners.add(l); }
    public void removeListener(Consumer<Message> l) { listeners.remove(l); }
    public void onDisconnect(Runnable r) { disconnectCallbacks.add(r); }

    private volatile String mcName = "";

    /**
     * disconnect() closes any current socket before the new settings are stored; the backoff delay
     * restarts at 1000 ms for this connection.
     */
    public synchronized void connect(String host, int port, String user, String password, String uuid, String mcName, boolean autoReconnect) {
        disconnect();
        this.hostAddress = host;
        this.hostPort = port;
        this.userName = user;
        this.password = password == null ? "" : password;
        this.userUuid = uuid == null ? "" : uuid;
        this.mcName = mcName == null ? "" : mcName;
        this.autoReconnect = autoReconnect;
        this.reconnectDelayMs = 1000;
        startConnectThread();
    }

    public synchronized void disconnect() {
        // Clearing autoReconnect first keeps a pending reconnect sleeper from starting a new
        // attempt. Closing the socket ends the reader's readLine, so the disconnect callbacks
        // still run on the connection thread.
        autoReconnect = false;
        closeSocket();
        state = State.DISCONNECTED;
    }

    public synchronized void sendChat(String text) {
        if (state != State.CONNECTED) return;
        sendRaw(Message.chat(userName, text).toJson());
    }

    /**
     * Request to join a channel.
     */
    public synchronized void requestChannel(String channelName, String chanPassword) {
        if (state != State.CONNECTED) return;
        // content = "chanName" or "chanName\tpassword" when a password is needed
        String content = (chanPassword != null && !chanPassword.isEmpty())
                ? channelName + "\t" + chanPassword : channelName;
        // Example: channel "lobby" with password "pw" goes out as content "lobby\tpw"; a null or
        // empty password sends just "lobby".
        sendRaw(new Message(UUID.randomUUID().toString().substring(0, 8),
                Message.TYPE_JOIN_CHANNEL, userName, content, System.currentTimeMillis())
                .toJson());
    }

    /**
     * Server asked us to authenticate via Yggdrasil (Mojang sessionserver).
     * We compute the call on a background thread and reply with auth_response.
     */
    private void handleAuthChallenge(String serverId) {
        // This notice is only dispatched to local listeners and never sent to the server.
        dispatch(new Message("", "system", "",
                "Authenticating with Mojang...", System.currentTimeMillis()));
        // The HTTP call runs on its own daemon thread so the reader loop keeps answering pings
        // while it waits up to 5 s to connect and 5 s to read.
        Thread t = new Thread(() -> {
            try {
                String accessToken = NircClient.mcAccessToken();
                // The session server takes the profile UUID without hyphens; a missing token or
                // empty userUuid ends here with only a local notice and no auth_response.
                String uuidStr = userUuid.replace("-", "");
                if (accessToken == null || accessToken.isEmpty() || uuidStr.isEmpty()) {
                    NircClient.LOGGER.warn("Cannot complete Yggdrasil — missing access token or UUID");
                    dispatch(new Message("", "system", "",
                            "Yggdrasil: missing access token (offline mode?)",
                            System.currentTimeMillis()));
                    return;
                }
                JsonObject body = new JsonObject();
                body.addProperty("accessToken", accessToken);
                body.addProperty("selectedProfile", uuidStr);
                body.addProperty("serverId", serverId);
                HttpURLConnection conn = (HttpURLConnection)
                        new URL(System.getProperty("nirc.sessionServer", "https://sessionserver.mojang.com") + "/session/minecraft/join").openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("User-Agent", "nirc-client");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                int code = conn.getResponseCode();
                NircClient.LOGGER.info("Mojang join response: {}", code);
                if (code != 204) {
                    dispatch(new Message("", "system", "",
                            "Mojang join failed (HTTP " + code + ")",
                            System.currentTimeMillis()));
                }
                // The auth_response has empty content and carries userUuid in its uuid field.
                sendRaw(new Message(UUID.randomUUID().toString().substring(0, 8),
                        Message.TYPE_AUTH_RESPONSE, userName, "",
                        System.currentTimeMillis(), userUuid).toJson());
            } catch (Exception e) {
                // Any failure in building or sending the request is reported locally and no
                // auth_response is sent.
                NircClient.LOGGER.warn("Yggdrasil call failed", e);
                dispatch(new Message("", "system", "",
                        "Yggdrasil call failed: " + e.getMessage(),
                        System.currentTimeMillis()));
            }
        }, "nirc-yggdrasil");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Send an admin command line to the server.
     */
    public synchronized void sendAdminCmd(String cmdLine) {
        if (state != State.CONNECTED) return;
        // Admin commands carry userUuid, unlike the chat, channel and user-list requests.
        sendRaw(new Message(UUID.randomUUID().toString().substring(0, 8),
                Message.TYPE_ADMIN_CMD, userName, cmdLine,
                System.currentTimeMillis(), userUuid).toJson());
    }

    /**
     * Ask the server for the current channel's user list.
     */
    public synchronized void requestUserList() {
        if (state != State.CONNECTED) return;
        sendRaw(new Message(UUID.randomUUID().toString().substring(0, 8),
                Message.TYPE_USER_LIST_REQUEST, userName, "",
                System.currentTimeMillis()).toJson());
    }

    private void startConnectThread() {
        // State becomes CONNECTING before the thread starts, so AutoConnector.join() and the
        // reconnect check see the pending attempt at once.
        state = State.CONNECTING;
        Thread t = new Thread(this::runConnection, "nirc-peer-client");
        t.setDaemon(true);
        t.start();
    }

    private void runConnection() {
        boolean wasConnected = false;
        String errorMsg = null;
        try {
            // Socket and TLS setup failures arrive as IOException and jump to the catch with
            // wasConnected still false.
            Socket s = createClientSocket();
            s.setKeepAlive(true);
            // Publishing socket and writer under the same lock the synchronized senders and
            // disconnect hold means those methods see both set together.
            synchronized (this) {
                this.socket = s;
                this.out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), false);
            }
            state = State.CONNECTED;
            // A successful connect resets the backoff, so the next drop retries after 1000 ms
            // again.
            reconnectDelayMs = 1000;
            // From here a failure no longer produces a "Connect failed" notice; AutoConnector
            // switches to CONNECTED on the "__connected__" message dispatched next, before the
            // hello is sent.
            wasConnected = true;

            // Let listeners know the connection is up
            dispatch(new Message("", "system", "", "__connected__",
                    System.currentTimeMillis()));

            // Send hello with credentials and client info
            sendRaw(new Message(UUID.randomUUID().toString().substring(0, 8),
                    Message.TYPE_HELLO, userName, password, System.currentTimeMillis(),
                    userUuid, mcName, "0.1.2").toJson());

            BufferedReader in = new BufferedReader(
                    new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;
            // readLine returns null when the server closes the stream, ending the loop normally; a
            // closed or reset socket throws IOException instead.
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) continue;
                // A malformed line, such as non-JSON text or a non-numeric ts, is logged and
                // skipped without dropping the connection.
                try {
                    Message msg = Message.fromJson(line);
                    // Ping is answered on the reader thread and never reaches listeners; incoming
                    // pongs are dropped the same way.
                    if (Message.TYPE_PING.equals(msg.type)) {
                        sendRaw(Message.pong().toJson());
                        continue;
                    }
                    if (Message.TYPE_PONG.equals(msg.type)) continue;
                    // The challenge content is the server id passed to the session-server join
                    // call.
                    if (Message.TYPE_AUTH_CHALLENGE.equals(msg.type)) {
                        handleAuthChallenge(msg.content);
                        continue;
                    }
                    dispatch(msg);
                } catch (RuntimeException ex) {
                    NircClient.LOGGER.warn("Bad message from host: {}", line);
                }
            }
        } catch (IOException e) {
            // errorMsg is used only for the connect-failure notice below; an error after
            // connecting is just logged.
            errorMsg = friendlyError(e);
            NircClient.LOGGER.warn("Peer client error: {}", e.toString());
        } finally {
            // Cleanup runs on every exit: end of stream, IOException, or an unchecked exception
            // escaping the loop.
            closeSocket();
            state = State.DISCONNECTED;
            for (Runnable r : disconnectCallbacks) {
                // Each callback is isolated so one failing callback cannot stop the others or the
                // reconnect below.
                try { r.run(); } catch (Throwable ignored) {}
            }
            if (!wasConnected && errorMsg != null) {
                // Connection never came up: report why
                dispatch(new Message("", "system", "",
                        "Connect failed: " + errorMsg, System.currentTimeMillis()));
            }
            if (autoReconnect) scheduleReconnect();
        }
    }

    /** Convert low-level IOException/TLS errors into a one-line, human-friendly message. */
    private static String friendlyError(Throwable e) {
        // Walks to the deepest cause; the self-reference test stops the loop on an exception that
        // names itself as its cause.
        Throwable root = e;
        while (root.getCause() != null && root != root.getCause()) root = root.getCause();
        String cls = root.getClass().getSimpleName();
        String msg = root.getMessage() == null ? "" : root.getMessage();

        // Tests go from most to least specific, so a handshake or certificate failure is reported
        // before the general SSL case; e.g. a root CertPathValidatorException gives the
        // certificate message.
        if (e instanceof SSLHandshakeException
                || root instanceof SSLHandshakeException
                || cls.contains("CertPath")
                || msg.contains("certificate")) {
            return "TLS handshake failed — server certificate mismatch (mod may need update)";
        }
        if (e instanceof SSLException
                || root instanceof SSLException
                || cls.startsWith("SSL")) {
            return "TLS error: " + msg;
        }
        if (e instanceof SocketTimeoutException
                || root instanceof SocketTimeoutException) {
            return "Connection timed out";
        }
        if (e instanceof ConnectException
                || root instanceof ConnectException) {
            return "Connection refused (server down or unreachable)";
        }
        if (e instanceof UnknownHostException
                || root instanceof UnknownHostException) {
            return "Unknown host: " + msg;
        }
        // Reset and broken-pipe cases are recognised only from the root message text.
        if (msg.contains("Connection reset") || msg.contains("Broken pipe")) {
            return "Server dropped connection";
        }
        // Fallback is the root message, or its simple class name when that message is empty.
        return msg.isEmpty() ? cls : msg;
    }

    private static volatile SSLContext pinnedSslContext;

    /** Load the pinned server certificate from mod resources via keystore. */
    private static SSLContext getPinnedContext() throws Exception {
        // Double-checked lazy init on the volatile field: the context is built once per class load
        // and shared by every PeerClient instance.
        if (pinnedSslContext != null) return pinnedSslContext;
        synchronized (PeerClient.class) {
            if (pinnedSslContext != null) return pinnedSslContext;
            // The trust store holds only the bundled certificate, so handshakes succeed only for
            // server chains that validate against it; a missing resource raises IOException.
            try (InputStream certIn = PeerClient.class.getResourceAsStream("/nirc-server.crt")) {
                if (certIn == null) throw new IOException("Pinned cert not found in resources");
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                X509Certificate pinned = (X509Certificate) cf.generateCertificate(certIn);
                KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
                // load(null, null) initialises an empty keystore, which must happen before
                // setCertificateEntry can be called.
                ks.load(null, null);
                ks.setCertificateEntry("nirc", pinned);
                TrustManagerFactory tmf = TrustManagerFactory
                        .getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(ks);
                SSLContext ctx = SSLContext.getInstance("TLSv1.2");
                ctx.init(null, tmf.getTrustManagers(), new SecureRandom());
                pinnedSslContext = ctx;
                return ctx;
            }
        }
    }

    private Socket createClientSocket() throws IOException {
        try {
            SSLContext ctx = getPinnedContext();
            SSLSocket sock = (SSLSocket)
                    ctx.getSocketFactory().createSocket();
            // 5000 ms connect timeout; startHandshake forces the TLS handshake now so certificate
            // errors surface here rather than on the first write.
            sock.connect(new InetSocketAddress(hostAddress, hostPort), 5000);
            sock.startHandshake();
            return sock;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("TLS handshake failed: " + e.getMessage(), e);
        }
    }

    private void scheduleReconnect() {
        int delay = reconnectDelayMs;
        // Each call doubles the next delay up to 15000 ms: 1000, 2000, 4000, 8000, then 15000
        // because 16000 is capped.
        reconnectDelayMs = Math.min(reconnectDelayMs * 2, 15000);
        Thread t = new Thread(() -> {
            try { Thread.sleep(delay); } catch (InterruptedException ignored) { return; }
            // After the sleep the attempt is skipped if autoReconnect was cleared or another
            // connect already moved the state away from DISCONNECTED.
            if (autoReconnect && state == State.DISCONNECTED) {
                startConnectThread();
            }
        }, "nirc-peer-reconnect");
        t.setDaemon(true);
        t.start();
    }

    private void sendRaw(String json) {
        // Reading the field once means a concurrent closeSocket cannot null it between the check
        // and the write.
        PrintWriter w = this.out;
        if (w == null) return;
        // Locking the writer keeps lines from callers, the reader's pong and the session-server
        // thread from interleaving; PrintWriter does not throw on write errors, so a dead socket
        // is noticed by the reader.
        synchronized (w) {
            w.print(json + "\n");
            w.flush();
        }
    }

    private void closeSocket() {
        // Each close is guarded separately so a failure closing out still closes socket; nulling
        // the fields turns later sendRaw calls into no-ops.
        try { if (out != null) out.close(); } catch (Throwable ignored) {}
        try { if (socket != null) socket.close(); } catch (Throwable ignored) {}
        out = null;
        socket = null;
    }

    private void dispatch(Message msg) {
        // Listeners run on the calling thread, the connection thread for server messages or the
        // session-server thread for auth notices; an exception is logged and the remaining
        // listeners still run.
        for (Consumer<Message> l : listeners) {
            try { l.accept(msg); } catch (Throwable t) { NircClient.LOGGER.warn("listener error", t); }
        }
    }
}
