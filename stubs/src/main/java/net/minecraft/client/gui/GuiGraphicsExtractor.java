/* Stand-in for Minecraft (not served by any registry): only what NIRC and the stand-in host call. */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.network.chat.Component;

/** Records the text drawn and where; fills draw nothing. */
public class GuiGraphicsExtractor {
    public record Text(int x, int y, String text) {}

    public final List<Text> texts = new ArrayList<>();

    public void fill(int x1, int y1, int x2, int y2, int color) {}

    /** Like the game's font, takes § codes as formatting: they are not drawn. */
    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        texts.add(new Text(x, y, text.replaceAll("\u00a7.", "")));
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        text(font, text.getString(), x, y, color, shadow);
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color, false);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        centeredText(font, text.getString(), x, y, color);
    }

    /** The drawn text, one row a line: texts less than 4 pixels below a row's top join it, left to right. */
    public String rows() {
        List<Text> sorted = new ArrayList<>(texts);
        sorted.sort(Comparator.comparingInt(Text::y));
        StringBuilder out = new StringBuilder();
        List<Text> row = new ArrayList<>();
        for (Text t : sorted) {
            if (!row.isEmpty() && t.y() - row.get(0).y() >= 4) {
                appendRow(out, row);
                row.clear();
            }
            row.add(t);
        }
        appendRow(out, row);
        return out.toString();
    }

    private static void appendRow(StringBuilder out, List<Text> row) {
        if (row.isEmpty()) return;
        row.sort(Comparator.comparingInt(Text::x));
        out.append(String.join("  ", row.stream().map(Text::text).toList())).append('\n');
    }
}
