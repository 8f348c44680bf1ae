/*
 * Drives a one-shot connection to the chat server through a PeerClient and reports progress as a
 * Role plus a status text. join() reads host and port from system properties and credentials from
 * NircClient, then connects with auto-reconnect off. The role becomes CONNECTED only when
 * PeerClient dispatches its "__connected__" system message, and any peer disconnect returns it to
 * IDLE and clears the join request, so a dropped link stays down until join() is called again.
 * Listeners run on whichever thread caused the change.
 */
package com.example.nirc.net;

import com.example.nirc.NircClient;
import com.example.nirc.NircConfig;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Connects to the fixed IRC server in the background.
 * "Join" connects once (no auto-reconnect); "Leave" disconnects.
 */
public final class AutoConnector {

    public enum Role { IDLE, CONNECTING, CONNECTED }

    private final PeerClient peer;
    /**
     * True from join() until the next leave() or peer disconnect; isActive() reports it.
     */
    private final AtomicBoolean wantJoin = new AtomicBoolean(false);

    private volatile Role role = Role.IDLE;
    private Consumer<String> statusListener = null;
    private Consumer<Role> roleListener = null;

    public AutoConnector(PeerClient peer) {
        this.peer = peer;
        peer.onDisconnect(this::onPeerDisconnect);
        peer.addListener(m -> { if ("__connected__".equals(m.content)) setRole(Role.CONNECTED, "접속됨"); });
    }

    public Role role() { return role; }
    public boolean isActive() { return wantJoin.get(); }

    public void setStatusListener(Consumer<String> l) { this.statusListener = l; }
    public void setRoleListener(Consumer<Role> l) { this.roleListener = l; }

    public synchronized void join() {
        // A repeated join() is ignored while the peer is still connecting or connected; once the
        // peer is DISCONNECTED it connects again.
        if (wantJoin.get() && peer.state() != PeerClient.State.DISCONNECTED) return;
        wantJoin.set(true);
        kickoffConnect();
    }

    public synchronized void leave() {
        wantJoin.set(false);
        peer.disconnect();
        setRole(Role.IDLE, "대기");
    }

    private void onPeerDisconnect() {
        // 1회성 접속 — 끊기면 자동 재연결 안 함
        wantJoin.set(false);
        setRole(Role.IDLE, "연결 끊김");
    }

    private void kickoffConnect() {
        String host = System.getProperty("nirc.host", "nirc.example");
        int port = Integer.getInteger("nirc.port", 6667);
        setRole(Role.CONNECTING, "접속 중 " + host + ":" + port);
        NircConfig cfg = NircClient.config();
        String uuid = NircClient.mcUuid();
        String mcName = NircClient.mcUsername();
        peer.connect(host, port, mcName, cfg.password, uuid, mcName, false);
    }

    private void setRole(Role r, String detail) {
        Role old = this.role;
        this.role = r;
        notifyStatus(detail);
        // The role listener fires only on an actual change, while the status listener receives
        // every detail text.
        if (old != r && roleListener != null) {
            try { roleListener.accept(r); } catch (Throwable ignored) {}
        }
    }

    private void notifyStatus(String s) {
        Consumer<String> l = statusListener;
        if (l != null) { try { l.accept(s); } catch (Throwable ignored) {} }
    }
}
