/* Stand-in for Minecraft (not served by any registry): only what NIRC and the stand-in host call. */
package net.minecraft.client.multiplayer;

import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;

/** The player's connection to the game server. */
public class ClientPacketListener {
    /** Fabric's ALLOW_COMMAND handlers first; a command none of them takes goes to the game server. */
    public void sendCommand(String command) {
        // No MODIFY_COMMAND step, unlike Fabric API.
        for (ClientSendMessageEvents.AllowCommand handler : ClientSendMessageEvents.ALLOW_COMMAND.handlers()) {
            if (!handler.allowSendCommandMessage(command)) return;
        }
        System.out.println("[server] /" + command);
    }
}
