/*
 * Builds a centered control panel where the user edits the shared network password, joins or
 * leaves the network through the auto-connector, saves settings, and asks to switch to a channel
 * with an optional password. init sizes the panel from the number of available channels, places
 * the widgets and records the row positions that extractRenderState later uses to draw labels, the
 * status dot and the channel list. tick refreshes the join button label every tick and rebuilds
 * all widgets when the channel count changes, so the panel height follows the list. Status text
 * from the auto-connector reaches the screen through a listener set in init and is drawn at the
 * panel's foot.
 */
package com.example.nirc.gui;

import com.example.nirc.NircClient;
import com.example.nirc.NircConfig;
import com.example.nirc.net.AutoConnector;
import com.example.nirc.net.PeerClient;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * The NIRC control panel.
 *
 * <p>Shows:
 * <ul>
 *   <li><b>Your name</b> — your Minecraft username (read-only)</li>
 *   <li><b>Shared password</b> — the network password</li>
 *   <li><b>Join / Leave</b> button — toggles the auto-connector</li>
 * </ul>
 *
 * Below that come the channel field, an optional channel join password and
 * the list of available channels.
 */
public final class ControlPanelScreen extends Screen {

    // ---- layout ----
    private static final int PANEL_W    = 280;
    private static final int FIELD_W    = 240;
    private static final int FIELD_H    = 22;
    private static final int ROW_GAP    = 36;
    /**
     * init recomputes this from the channel count; 260 is only the value before the first init
     * runs.
     */
    private int panelH = 260;

    // ---- colors ----
    private static final int COLOR_BG         = 0xE0101218;
    private static final int COLOR_PANEL      = 0xFF1A1E27;
    private static final int COLOR_BORDER     = 0xFF3A4055;
    private static final int COLOR_ACCENT     = 0xFF7AC9FF;
    private static final int COLOR_ACCENT_DIM = 0xFF4D7FA5;
    private static final int COLOR_LABEL      = 0xFFB0B5C0;
    private static final int COLOR_DIVIDER    = 0xFF2A2F3A;
    private static final int COLOR_OK         = 0xFF5DDB8B;
    private static final int COLOR_BAD        = 0xFFE57373;
    private static final int COLOR_WAIT       = 0xFFEFD167;

    /**
     * Screen that onClose returns to.
     */
    private final Screen parent;

    // ---- widgets ----
    private EditBox passwordField;
    private EditBox channelField;
    private EditBox channelPasswordField;
    private Button joinBtn;

    // ---- computed layout ----
    private int panelX, panelY;
    private int fieldX;
    /**
     * Row tops where labels are drawn; the row's EditBox is placed 12 pixels below its row top,
     * and the username text 14 pixels below.
     */
    private int mcNameY;
    private int passwordY;
    private int channelY;
    private int channelPwY;

    // transient status from AutoConnector
    private volatile String autoStatus = "";
    /**
     * Top and height of the channel list, which is drawn as text in extractRenderState rather than
     * as widgets.
     */
    private int channelListY;
    private int channelListH;

    public ControlPanelScreen(Screen parent) {
        super(Component.translatable("screen.nirc.control_panel"));
        this.parent = parent;
    }

    /**
     * Channel count the current layout was built for; it is -1 until the first init, and tick
     * compares against it to detect list changes.
     */
    private int lastChanCount = -1;

    @Override
    protected void init() {
        NircConfig cfg = NircClient.config();

        // compute panel height based on available channels
        int chanCount = NircClient.bridge().availableChannels().size();
        // An empty list reserves 12 pixels for one notice line; otherwise 24 covers the current
        // and available headers, 11 covers each channel row, and 8 is padding, e.g. 3 channels
        // give 24 + 33 + 8 = 65.
        channelListH = chanCount == 0 ? 12 : 24 + chanCount * 11 + 8;
        int fieldsBottom = 208;
        // The fixed field block plus list and margins, e.g. with 3 channels 208 + 28 + 65 + 20 =
        // 321.
        panelH = fieldsBottom + 28 + channelListH + 20;

        panelX = (width  - PANEL_W) / 2;
        panelY = (height - panelH)   / 2;
        fieldX = panelX + 20;

        // Rows start below the title row and the divider drawn at panelY + 24.
        int y = panelY + 32;

        // MC username row (read-only label drawn later)
        mcNameY = y; y += 30;

        // Shared password
        passwordY = y;
        passwordField = makeField(fieldX, y + 12, FIELD_W, "screen.nirc.field.password", cfg.password, 64);
        // The formatter only changes how the text is drawn: each character shows as '*', while
        // getValue still returns the real text.
        passwordField.addFormatter((s, off) -> FormattedCharSequence.forward("*".repeat(s.length()), Style.EMPTY));
        addRenderableWidget(passwordField);
        y += ROW_GAP;

        // Join / Leave button
        int btnHalf = (FIELD_W - 4) / 2;
        // The two buttons split the field width with a 4-pixel gap, (240 - 4) / 2 = 118 pixels
        // each.
        joinBtn = Button.builder(joinLabel(), b -> toggleJoin())
                .bounds(fieldX, y, btnHalf, 20).build();
        addRenderableWidget(joinBtn);
        addRenderableWidget(Button.builder(Component.translatable("screen.nirc.save"), b -> saveSettings())
                .bounds(fieldX + btnHalf + 4, y, btnHalf, 20).build());
        y += 30;

        // Channel field
        channelY = y;
        // Because tick rebuilds the widgets when the channel count changes, a rebuild refills this
        // field from currentChannel and drops any unsent edit.
        channelField = makeField(fieldX, y + 12, FIELD_W, "screen.nirc.field.channel",
                NircClient.bridge().currentChannel(), 32);
        addRenderableWidget(channelField);
        y += ROW_GAP;

        // Optional channel join password
        channelPwY = y;
        // Narrowed by 70 so the 65-wide switch button fits at fieldX + FIELD_W - 65 with a 5-pixel
        // gap; it starts empty on every init.
        channelPasswordField = makeField(fieldX, y + 12, FIELD_W - 70, "screen.nirc.field.channel_password", "", 64);
        channelPasswordField.addFormatter((s, off) -> FormattedCharSequence.forward("*".repeat(s.length()), Style.EMPTY));
        addRenderableWidget(channelPasswordField);
        addRenderableWidget(Button.builder(Component.translatable("screen.nirc.switch_channel"), b -> switchChannel())
                .bounds(fieldX + FIELD_W - 65, y + 12, 65, 20).build());

        // Channel list area starts here (no widgets, just text drawn in render)
        channelListY = panelY + panelH - channelListH - 20;

        // Close button
        int closeY = channelListY - 24;
        // The close button sits 24 above the list, ending 4 pixels above it; with 3 channels,
        // channelListY = panelY + 321 - 65 - 20 = panelY + 236 and the button starts at panelY +
        // 212.
        addRenderableWidget(Button.builder(Component.translatable("screen.nirc.close"), b -> onClose())
                .bounds(fieldX, closeY, FIELD_W, 20).build());

        // The listener writes autoStatus directly; the field is volatile, so a write from any
        // thread becomes visible to rendering.
        NircClient.auto().setStatusListener(s -> autoStatus = s);
        // Recording the count here means tick only rebuilds when the list size actually changes.
        lastChanCount = chanCount;
    }

    // ---- widget helpers ----

    private EditBox makeField(int x, int y, int w, String labelKey, String initial, int max) {
        EditBox f = new EditBox(this.font, x, y, w, FIELD_H, Component.translatable(labelKey));
        // The max length is set before the value, so an initial value longer than max is cut to
        // max rather than checked against the default limit.
        f.setMaxLength(max);
        f.setValue(initial);
        return f;
    }

    // ---- join toggle ----

    private Component joinLabel() {
        // Any state other than CONNECTED or CONNECTING shows the join label.
        PeerClient.State s = NircClient.peer().state();
        return switch (s) {
            case CONNECTED  -> Component.translatable("screen.nirc.leave_network");
            case CONNECTING -> Component.translatable("screen.nirc.loading");
            default         -> Component.translatable("screen.nirc.join_network");
        };
    }

    private void toggleJoin() {
        NircConfig cfg = NircClient.config();
        AutoConnector auto = NircClient.auto();
        PeerClient.State s = NircClient.peer().state();
        // Clicks while connecting are ignored, which matches the loading label the button shows in
        // that state.
        if (s == PeerClient.State.CONNECTING) return;
        if (s == PeerClient.State.CONNECTED) {
            auto.leave();
        } else {
            // user may have changed password before clicking join
            cfg.password = passwordField.getValue();
            cfg.save();
            auto.join();
        }
    }

    // ---- save settings (no join) ----

    private void saveSettings() {
        NircConfig cfg = NircClient.config();
        cfg.password       = passwordField.getValue();
        cfg.save();
        // This literal stays on screen until the auto-connector's listener delivers a new status.
        autoStatus = "Settings saved";
    }

    // ---- channel switching ----

    private void switchChannel() {
        String name = channelField.getValue().trim();
        // A blank or whitespace-only name is ignored; the password is sent untrimmed and may be
        // empty.
        if (name.isEmpty()) return;
        String pw = channelPasswordField.getValue();
        NircClient.bridge().requestChannel(name, pw);
    }

    // ---- tick: update join button label, rebuild when the channel list changes ----

    @Override
    public void tick() {
        super.tick();
        if (joinBtn != null) {
            // The label is refreshed every tick because the peer state changes outside this
            // screen.
            joinBtn.setMessage(joinLabel());
        }
        int cur = NircClient.bridge().availableChannels().size();
        if (cur != lastChanCount) {
            // Updated before queueing, so later ticks don't queue another rebuild while this one
            // is pending; init sets it again when the rebuild runs.
            lastChanCount = cur;
            // The rebuild runs as a task queued on the client instead of inside this tick call.
            if (minecraft != null) minecraft.execute(() -> rebuildWidgets());
        }
    }

    // ---- rendering ----

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        // Dims the whole screen behind the panel.
        ctx.fill(0, 0, width, height, COLOR_BG);

        // panel
        ctx.fill(panelX, panelY, panelX + PANEL_W, panelY + panelH, COLOR_PANEL);
        // Four 1-pixel edges form the border; the accent fill below then overdraws the top 3
        // pixels.
        ctx.fill(panelX, panelY, panelX + PANEL_W, panelY + 1,          COLOR_BORDER);
        ctx.fill(panelX, panelY + panelH - 1, panelX + PANEL_W, panelY + panelH, COLOR_BORDER);
        ctx.fill(panelX, panelY, panelX + 1, panelY + panelH,           COLOR_BORDER);
        ctx.fill(panelX + PANEL_W - 1, panelY, panelX + PANEL_W, panelY + panelH, COLOR_BORDER);
        ctx.fill(panelX, panelY, panelX + PANEL_W, panelY + 3,           COLOR_ACCENT);

        // title row
        ctx.text(this.font,
                Component.literal("NIRC").withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD),
                panelX + 12, panelY + 12, 0xFFFFFFFF, false);
        ctx.text(this.font,
                Component.translatable("screen.nirc.control_panel"),
                panelX + 50, panelY + 13, COLOR_LABEL, false);

        PeerClient.State pstate = NircClient.peer().state();
        // Green for connected, yellow while connecting, red for every other state.
        int dotColor = switch (pstate) {
            case CONNECTED  -> COLOR_OK;
            case CONNECTING -> COLOR_WAIT;
            default         -> COLOR_BAD;
        };
        int dotX = panelX + PANEL_W - 16, dotY = panelY + 14;
        ctx.fill(dotX, dotY, dotX + 6, dotY + 6, dotColor);
        String statusShort = switch (pstate) {
            case CONNECTED -> "online";
            case CONNECTING -> "...";
            default -> "offline";
        };
        // Right-aligned so the text ends 4 pixels left of the status dot.
        ctx.text(this.font, statusShort, dotX - this.font.width(statusShort) - 4, panelY + 13, COLOR_LABEL, false);

        // Divider under the title row.
        ctx.fill(panelX + 8, panelY + 24, panelX + PANEL_W - 8, panelY + 25, COLOR_DIVIDER);

        // MC username
        label(ctx, "screen.nirc.field.user", mcNameY);
        String mcName = NircClient.mcUsername();
        // A null or empty username shows "(offline)".
        ctx.text(this.font, Component.literal(mcName != null && !mcName.isEmpty() ? mcName : "(offline)").withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD),
                fieldX, mcNameY + 14, 0xFFFFFFFF, false);

        // password label
        label(ctx, "screen.nirc.field.password", passwordY);

        // Divider 8 pixels above the channel row separates the network settings from the channel
        // settings.
        ctx.fill(panelX + 8, channelY - 8, panelX + PANEL_W - 8, channelY - 7, COLOR_DIVIDER);
        label(ctx, "screen.nirc.field.channel", channelY);
        label(ctx, "screen.nirc.field.channel_password", channelPwY);

        // channel list
        List<String> chans = NircClient.bridge().availableChannels();
        String curr = NircClient.bridge().currentChannel();
        int listY = channelListY;
        // With no channels, only the notice line is drawn, matching the 12 pixels reserved in
        // init.
        if (chans.isEmpty()) {
            ctx.text(this.font, Component.translatable("screen.nirc.channels_unavailable"), fieldX, listY, COLOR_ACCENT_DIM, false);
        } else {
            // Current channel label in accent color
            ctx.text(this.font, Component.literal(Component.translatable("screen.nirc.current_label").getString() + " #" + (curr.isEmpty() ? "-" : curr)), fieldX, listY, COLOR_ACCENT, false);
            // Available list below
            ctx.text(this.font, Component.translatable("screen.nirc.available_label"), fieldX, listY + 12, COLOR_LABEL, false);
            // Rows step by 11 pixels, matching the per-channel height used to size the panel in
            // init.
            int rowY = listY + 24;
            for (String c : chans) {
                // The current channel is highlighted green and the others are dimmed.
                int color = c.equals(curr) ? COLOR_OK : COLOR_ACCENT_DIM;
                ctx.text(this.font, Component.literal("  #" + c), fieldX, rowY, color, false);
                rowY += 11;
            }
        }

        // auto-status bar
        if (!autoStatus.isEmpty()) {
            // Drawn 12 pixels above the panel bottom, inside the 20-pixel margin left below the
            // list.
            ctx.centeredText(this.font, autoStatus, panelX + PANEL_W / 2, panelY + panelH - 12, 0xFF888888);
        }

        // Widgets are drawn by the superclass call last, so they sit on top of the panel fills and
        // text.
        super.extractRenderState(ctx, mouseX, mouseY, delta);
    }

    /**
     * Draws a translated label in the field column at a row top.
     */
    private void label(GuiGraphicsExtractor ctx, String key, int rowY) {
        ctx.text(this.font, Component.translatable(key), fieldX, rowY, COLOR_LABEL, false);
    }

    @Override
    public void onClose() {
        // Returns to the parent screen instead of closing all screens.
        if (minecraft != null) minecraft.gui.setScreen(parent);
    }
}
