/* Stand-in for Minecraft (not served by any registry): only what NIRC and the stand-in host call. */
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** A one-line text box; it shows its value through its formatters. */
public class EditBox extends AbstractWidget {
    private final List<BiFunction<String, Integer, FormattedCharSequence>> formatters = new ArrayList<>();
    private int maxLength = 32;
    private String value = "";

    /**
     * Font, size and message are ignored, unlike the game's box.
     */
    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y);
    }

    public void setMaxLength(int maxLength) { this.maxLength = maxLength; }
    public void setValue(String value) { this.value = value.length() > maxLength ? value.substring(0, maxLength) : value; }
    public String getValue() { return value; }
    public void addFormatter(BiFunction<String, Integer, FormattedCharSequence> formatter) { formatters.add(formatter); }

    @Override
    protected String shown() {
        String shown = value;
        for (BiFunction<String, Integer, FormattedCharSequence> f : formatters) shown = f.apply(shown, 0).text();
        return shown;
    }
}
