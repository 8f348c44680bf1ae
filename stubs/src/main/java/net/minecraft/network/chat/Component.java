/* Stand-in for Minecraft (not served by any registry): only what NIRC and the stand-in host call. */
package net.minecraft.network.chat;

import java.util.HashMap;
import java.util.Map;

public interface Component {
    /** The loaded language file: key to text. */
    Map<String, String> LANGUAGE = new HashMap<>();

    String getString();

    static MutableComponent empty() { return new MutableComponent(""); }
    static MutableComponent literal(String text) { return new MutableComponent(text); }
    /**
     * Resolved at creation, not when read.
     */
    static MutableComponent translatable(String key) { return new MutableComponent(LANGUAGE.getOrDefault(key, key)); }
}
