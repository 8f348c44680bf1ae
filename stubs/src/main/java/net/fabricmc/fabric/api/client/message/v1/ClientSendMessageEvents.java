/* Stand-in for Fabric Loader / Fabric API (not served by any registry): only what NIRC and the stand-in host call. */
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;

public final class ClientSendMessageEvents {
    /** Asked before a command goes to the game server: false keeps it back. */
    public static final Event<AllowCommand> ALLOW_COMMAND = new Event<>();

    @FunctionalInterface
    public interface AllowCommand {
        boolean allowSendCommandMessage(String command);
    }
}
