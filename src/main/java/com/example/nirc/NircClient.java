package com.example.nirc;

import com.example.nirc.chat.ChatBridge;
import com.example.nirc.gui.ControlPanelScreen;
import com.example.nirc.gui.NircChatScreen;
import com.example.nirc.net.AutoConnector;
import com.example.nirc.net.PeerClient;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Fabric client entrypoint: wires the peer, the chat bridge, the connector and the commands. */
public final class NircClient implements ClientModInitializer {

    public static final Logger LOGGER = LoggerFactory.getLogger("nirc");

    private static NircConfig config;
    private static PeerClient peer;
    private static ChatBridge bridge;
    private static AutoConnector auto;

    public static NircConfig config() { return config; }
    public static PeerClient peer() { return peer; }
    public static ChatBridge bridge() { return bridge; }
    public static AutoConnector auto() { return auto; }

    public static String mcUsername() { return Minecraft.getInstance().getUser().getName(); }
    public static String mcUuid() { return Minecraft.getInstance().getUser().getProfileId().toString(); }
    public static String mcAccessToken() { return Minecraft.getInstance().getUser().getAccessToken(); }

    @Override
    public void onInitializeClient() {
        // The config loads first and the peer is made next, since the bridge and the connector are
        // both built on that one peer.
        config = NircConfig.load();
        peer = new PeerClient();
        bridge = new ChatBridge(peer);
        bridge.install();
        auto = new AutoConnector(peer);
        ClientSendMessageEvents.ALLOW_COMMAND.register(NircClient::onCommand);
    }

    /** Returns false for a command NIRC handled, true to let it through to the game server. */
    private static boolean onCommand(String command) {
        // The command comes without its slash. A limit of 3 keeps the admin text whole: "n admin
        // announce Server restarts soon" gives n, admin and "announce Server restarts soon".
        String[] parts = command.trim().split("\\s+", 3);
        // Only a bare "nirc" opens the panel. "nirc" with arguments is not "n" either, so it goes
        // on to the game server.
        if (parts[0].equals("nirc") && parts.length == 1) {
            open(new ControlPanelScreen(null));
        } else if (!parts[0].equals("n")) {
            return true;
        } else if (parts.length == 1) {
            open(new NircChatScreen(null));
        } else if (parts[1].equals("list")) {
            int page = 1;
            // A page that is not a number, such as "two", leaves page 1.
            try { if (parts.length == 3) page = Integer.parseInt(parts[2].trim()); } catch (NumberFormatException ignored) {}
            bridge.requestUserList(page);
        } else if (parts[1].equals("admin") && parts.length == 3) {
            peer.sendAdminCmd(parts[2]);
        } else {
            return true;
        }
        return false;
    }

    private static void open(Screen screen) {
        Minecraft mc = Minecraft.getInstance();
        // Screen changes go through execute so they run on the client thread.
        mc.execute(() -> mc.gui.setScreen(screen));
    }
}
