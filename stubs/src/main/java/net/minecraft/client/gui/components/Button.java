/* Stand-in for Minecraft (not served by any registry): only what NIRC and the stand-in host call. */
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/**
 * A pressable labelled button whose builder's bounds keeps only x and y, dropping width and
 * height, which set the button's size in Minecraft.
 */
public class Button extends AbstractWidget {
    public interface OnPress { void onPress(Button button); }

    private final OnPress onPress;
    private Component message;

    private Button(int x, int y, Component message, OnPress onPress) {
        super(x, y);
        this.message = message;
        this.onPress = onPress;
    }

    public static Builder builder(Component message, OnPress onPress) { return new Builder(message, onPress); }

    public void setMessage(Component message) { this.message = message; }
    public Component getMessage() { return message; }
    public void onPress() { onPress.onPress(this); }

    @Override
    protected String shown() { return message.getString(); }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x, y;

        private Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder bounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            return this;
        }

        public Button build() { return new Button(x, y, message, onPress); }
    }
}
