/*
 * Stand-in for the real nirc-server (not to be had here): a plain TLS chat server that speaks the
 * client's protocol, one JSON object a line, with the key of the pinned certificate. In the same process,
 * a stand-in for the sign-in service's join endpoint on port + 1.
 */
package com.example.nircserver;

import com.example.nirc.net.Message;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public final class NircServer {

    private static final char[] KEY_PASSWORD = "nirc-stand-in".toCharArray();

    private final String password;
    /** Channel name to its password ("" for none); the first is where users land. */
    private final Map<String, String> channels = new LinkedHashMap<>();
    private final List<Conn> conns = new CopyOnWriteArrayList<>();
    /** Sign-ins recorded by the join endpoint: profile id (no dashes) to server id. */
    private final Map<String, String> joins = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final SSLServerSocket server;
    private final HttpServer session;

    /** Usage: {@code <port> <shared password> <channel>[:<password>]...} */
    public static void main(String[] args) throws Exception {
        NircServer s = new NircServer(Integer.parseInt(args[0]), args[1], Arrays.copyOfRange(args, 2, args.length));
        System.out.println("nirc stand-in server on port " + s.port() + ", sign-in stand-in on " + (s.port() + 1));
        s.run();
    }

    public NircServer(int port, String password, String... channelSpecs) throws Exception {
        this.password = password;
        for (String spec : channelSpecs) {
            String[] p = spec.split(":", 2);
            channels.put(p[0], p.length > 1 ? p[1] : "");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = NircServer.class.getResourceAsStream("/nirc-server.p12")) {
            ks.load(in, KEY_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEY_PASSWORD);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        try {
            session = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port() + 1), 0);
        } catch (Exception e) {
            server.close();
            throw e;
        }
        // Unlike the sign-in service, which refuses a join whose accessToken is not valid, this
        // stub records any request and always answers 204.
        session.createContext("/session/minecraft/join", ex -> {
            JsonObject body = JsonParser.parseString(
                    new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            joins.put(body.get("selectedProfile").getAsString(), body.get("serverId").getAsString());
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        session.start();
    }

    public int port() { return server.getLocalPort(); }

    /** Accepts players until closed. */
    public void run() {
        try {
            while (true) {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "nirc-server-conn");
                t.setDaemon(true);
                t.start();
            }
        } catch (Exception e) {
            session.stop(0);
        }
    }

    public void close() throws Exception { server.close(); }

    private void serve(Socket socket) {
        Conn c = null;
        try (socket) {
            c = new Conn(new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8)));
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                System.out.println("<- " + line);
                if (!handle(c, Message.fromJson(line))) break;
            }
        } catch (Exception e) {
            System.out.println("connection ended: " + e);
        } finally {
            if (conns.remove(c)) toChannel(c.channel, Message.leave(c.name));
        }
    }

    /** Acts on one message; false closes the connection. */
    private boolean handle(Conn c, Message m) {
        switch (m.type) {
            case Message.TYPE_HELLO -> {
                if (!m.content.equals(password)) {
                    c.send(system("Wrong password"));
                    return false;
                }
                c.name = m.user;
                c.mcName = m.mcName;
                if (!m.uuid.isEmpty()) {
                    c.serverId = Long.toHexString(random.nextLong());
                    c.send(message(Message.TYPE_AUTH_CHALLENGE, c.serverId));
                }
                c.send(message(Message.TYPE_CHANNEL_LIST, String.join(",", channels.keySet())));
                c.channel = channels.keySet().iterator().next();
                c.send(message(Message.TYPE_CURRENT_CHANNEL, c.channel));
                toChannel(c.channel, Message.join(c.name));
                conns.add(c);
                c.send(Message.ping());
            }
            case Message.TYPE_CHAT -> toChannel(c.channel, Message.chat(c.name, m.content));
            case Message.TYPE_JOIN_CHANNEL -> {
                String[] p = m.content.split("\t", 2);
                String want = channels.get(p[0]);
                if (want == null) {
                    c.send(system("No such channel"));
                } else if (!want.isEmpty() && !want.equals(p.length > 1 ? p[1] : "")) {
                    c.send(system("Wrong channel password"));
                } else {
                    conns.remove(c);
                    toChannel(c.channel, Message.leave(c.name));
                    toChannel(p[0], Message.join(c.name));
                    c.channel = p[0];
                    conns.add(c);
                    c.send(message(Message.TYPE_CURRENT_CHANNEL, c.channel));
                }
            }
            case Message.TYPE_USER_LIST_REQUEST -> c.send(message(Message.TYPE_USER_LIST, String.join(",",
                    conns.stream().filter(o -> o.channel.equals(c.channel)).map(o -> o.name).toList())));
            case Message.TYPE_ADMIN_CMD -> {
                if (m.content.startsWith("announce ")) {
                    Message announce = Message.chat("SYSTEM", m.content.substring("announce ".length()));
                    conns.forEach(o -> o.send(announce));
                } else {
                    c.send(system("Unknown admin command"));
                }
            }
            case Message.TYPE_AUTH_RESPONSE -> c.send(system(!c.serverId.isEmpty()
                    && c.serverId.equals(joins.get(m.uuid.replace("-", "")))
                    ? "Authenticated as " + c.mcName : "Not authenticated"));
            case Message.TYPE_PING -> c.send(Message.pong());
            default -> { }
        }
        return true;
    }

    /** Sends to everyone in the channel. */
    private void toChannel(String channel, Message m) {
        for (Conn o : conns) if (o.channel.equals(channel)) o.send(m);
    }

    private static Message message(String type, String content) {
        return new Message("", type, "", content, System.currentTimeMillis());
    }

    private static Message system(String text) { return message("system", text); }

    private static final class Conn {
        final PrintWriter out;
        volatile String name = "", mcName = "", channel = "", serverId = "";

        Conn(PrintWriter out) { this.out = out; }

        void send(Message m) {
            synchronized (out) {
                out.print(m.toJson() + "\n");
                out.flush();
            }
        }
    }
}
