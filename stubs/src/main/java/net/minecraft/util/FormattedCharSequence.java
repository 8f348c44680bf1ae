/* Stand-in for Minecraft (not served by any registry): only what NIRC and the stand-in host call. */
package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** The characters a text box shows. */
public record FormattedCharSequence(String text) {
    /**
     * The style is dropped here; the game keeps it.
     */
    public static FormattedCharSequence forward(String text, Style style) { return new FormattedCharSequence(text); }
}
