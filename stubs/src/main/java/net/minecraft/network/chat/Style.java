/* Stand-in for Minecraft (not served by any registry): only what NIRC and the stand-in host call. */
package net.minecraft.network.chat;

public final class Style {
    public static final Style EMPTY = new Style();
}
