/* Stand-in for Minecraft (not served by any registry): only what NIRC and the stand-in host call. */
package net.minecraft.client.gui;

/** A fixed-width font: 6 pixels a character. */
public class Font {
    public final int lineHeight = 9;

    public int width(String text) { return text.length() * 6; }
}
