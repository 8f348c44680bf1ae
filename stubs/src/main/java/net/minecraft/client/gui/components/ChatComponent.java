/* Stand-in for Minecraft (not served by any registry): only what NIRC and the stand-in host call. */
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;

/** The chat HUD: prints each line and keeps it. */
public class ChatComponent {
    public final List<Component> lines = new CopyOnWriteArrayList<>();

    public void addClientSystemMessage(Component message) {
        // Never trimmed, unlike the game's history.
        lines.add(message);
        System.out.println("[chat] " + message.getString());
    }
}
