/* Stand-in for Minecraft (not served by any registry): only what NIRC and the stand-in host call. */
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    /**
     * Fixed size here; the game inits screens with the scaled window size.
     */
    public static final int WIDTH = 854, HEIGHT = 480;

    public final Hud hud = new Hud();
    public Screen screen;
    private final Minecraft minecraft;

    public Gui(Minecraft minecraft) { this.minecraft = minecraft; }

    /** Opens the screen (inited with the window size), or closes the open one for null. */
    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) screen.init(minecraft, WIDTH, HEIGHT);
    }

    public static class Hud {
        private final ChatComponent chat = new ChatComponent();

        public ChatComponent getChat() { return chat; }
    }
}
