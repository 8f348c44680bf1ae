/* Stand-in for Minecraft (not served by any registry): only what NIRC and the stand-in host call. */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** A widget on a screen, drawn as [what it shows]. */
public abstract class AbstractWidget {
    protected final int x, y;

    protected AbstractWidget(int x, int y) {
        this.x = x;
        this.y = y;
    }

    protected abstract String shown();

    public void extractRenderState(GuiGraphicsExtractor ctx) {
        ctx.texts.add(new GuiGraphicsExtractor.Text(x, y, "[" + shown() + "]"));
    }
}
