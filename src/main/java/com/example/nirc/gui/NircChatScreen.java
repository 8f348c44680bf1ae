/*
 * Shows the tail of the bridge's chat log above an input row with back and send buttons. Enter or
 * the send button sends the input: text starting with a slash goes to the server as a command, and
 * anything else goes to the bridge as a chat line. Mouse scrolling moves a line offset that
 * rendering subtracts from the end of the log, so an offset of 0 shows the newest entries. The
 * game keeps running while the screen is open.
 */
package com.example.nirc.gui;

import com.example.nirc.NircClient;
import com.example.nirc.chat.ChatBridge;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * The NIRC chat screen.
 *
 * <p>Shows the chat log in one scrollable list and lets the user send:
 * <ul>
 *   <li>a NIRC chat line — type plain text and press Enter</li>
 *   <li>a Minecraft command — start with {@code /}</li>
 * </ul>
 */
public final class NircChatScreen extends Screen {

    /**
     * Screen that onClose returns to.
     */
    private final Screen parent;
    private EditBox inputField;

    /** Scroll offset in *visible lines* (0 == follow live). */
    private int scrollOffset = 0;

    public NircChatScreen(Screen parent) {
        super(Component.translatable("screen.nirc.chat"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        int margin = 10;
        int inputY = this.height - 30;
        // Leaves room for the two 60-wide buttons with 10-pixel gaps, e.g. with width 400 the
        // field spans 80 to 320 and send spans 330 to 390.
        this.inputField = new EditBox(this.font, margin + 70, inputY,
                this.width - margin * 2 - 140, 20,
                Component.literal("input"));
        this.inputField.setMaxLength(400);
        this.addRenderableWidget(this.inputField);

        this.addRenderableWidget(Button.builder(Component.translatable("screen.nirc.send"), b -> sendInput())
                .bounds(this.width - margin - 60, inputY, 60, 20).build());
        this.addRenderableWidget(Button.builder(Component.translatable("screen.nirc.back"), b -> onClose())
                .bounds(margin, inputY, 60, 20).build());

        this.setInitialFocus(this.inputField);
    }

    private void sendInput() {
        String text = this.inputField.getValue().trim();
        // Blank input is ignored and the field keeps its content.
        if (text.isEmpty()) return;
        if (text.startsWith("/")) {
            // Minecraft command, sent through the player's connection
            Minecraft mc = Minecraft.getInstance();
            if (mc != null && mc.player != null) {
                // The leading slash is stripped before sending; with no player the command is
                // dropped, but the field is still cleared.
                mc.player.connection.sendCommand(text.substring(1));
            }
        } else {
            NircClient.bridge().sendFromUser(text);
        }
        this.inputField.setValue("");
    }

    @Override
    public boolean keyPressed(KeyEvent input) {
        int kc = input.key();
        // GLFW key codes for Enter and keypad Enter; returning true keeps the superclass from
        // handling the key as well.
        if (kc == 257 /* ENTER */ || kc == 335 /* NUMPAD_ENTER */) {
            sendInput();
            return true;
        }
        return super.keyPressed(input);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Each step adds -verticalAmount, cut to an int and clamped at 0, e.g. -1.0 raises the
        // offset by 1 and hides one more newest line. There is no upper clamp: once the offset
        // reaches the log size, end becomes 0 and the area is empty.
        this.scrollOffset = Math.max(0, this.scrollOffset + (int) -verticalAmount);
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float partialTick) {
        // Drawn first, so the title, log and hint appear over the background and widgets.
        super.extractRenderState(ctx, mouseX, mouseY, partialTick);

        ctx.centeredText(this.font, this.title, this.width / 2, 6, 0xFFFFFF);

        List<ChatBridge.Entry> log = NircClient.bridge().snapshot();
        int areaTop    = 24;
        int areaBottom = this.height - 36;
        int lineHeight = this.font.lineHeight + 2;
        // At least one line is shown even when the window is very short.
        int visibleLines = Math.max(1, (areaBottom - areaTop) / lineHeight);

        // Show the *last* `visibleLines` entries minus scrollOffset.
        int total = log.size();
        // E.g. with 50 entries, offset 5 and 20 visible lines, end is 45 and start is 25, so
        // entries 25 to 44 are drawn.
        int end   = Math.max(0, total - scrollOffset);
        int start = Math.max(0, end - visibleLines);

        int y = areaTop;
        for (int i = start; i < end; i++) {
            ChatBridge.Entry e = log.get(i);
            // Each entry takes exactly one row; long entries are not wrapped.
            ctx.text(this.font, e.display(), 10, y, 0xE0E0E0, true);
            y += lineHeight;
        }

        // hint label below input
        ctx.text(this.font, Component.translatable("screen.nirc.send_label"),
                14, this.height - 24, 0xAAAAAA, true);
    }

    /**
     * Returning false keeps the game running behind the screen.
     */
    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void onClose() {
        // Returns to the parent screen instead of closing all screens.
        if (this.minecraft != null) this.minecraft.gui.setScreen(parent);
    }
}
