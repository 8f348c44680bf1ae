/* Stand-in for Minecraft (not served by any registry): only what NIRC and the stand-in host call. */
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.sounds.SoundManager;

/** The game client: one per run, made by the host's Main. */
public class Minecraft {
    private static Minecraft instance;

    public final Gui gui = new Gui(this);
    public final LocalPlayer player = new LocalPlayer();
    public final Font font = new Font();
    private final User user;
    private final SoundManager soundManager = new SoundManager();

    public Minecraft(User user) {
        this.user = user;
        instance = this;
    }

    public static Minecraft getInstance() { return instance; }

    /** Runs the task at once (the stand-in has no render thread). */
    public void execute(Runnable task) { task.run(); }

    public User getUser() { return user; }
    public SoundManager getSoundManager() { return soundManager; }
}
